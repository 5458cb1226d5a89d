/*
 * Fills a route marker's info window from the Vehicle stored as that marker's tag, showing status,
 * date and time, GPS text, address and speed.
 */
package com.weltavan.admin.losgemelosperu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.example.admin.gpsrojasperu.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.weltavan.admin.losgemelos2019.Vehicle;

public class RouteInfoWindowGoogleMap implements GoogleMap.InfoWindowAdapter {

    private Context context;

    public RouteInfoWindowGoogleMap(Context ctx) {
        context = ctx;
    }

    @Override
    public View getInfoContents(Marker marker) {

        // The context must be an Activity, because its inflater is used; the layout is inflated
        // anew on each call.
        View view = ((Activity) context).getLayoutInflater().inflate(
                R.layout.route_info_window, null);
        TextView status_txt = view.findViewById(R.id.status_txt);
        TextView date_txt = view.findViewById(R.id.date_txt);
        TextView gps_txt = view.findViewById(R.id.gps_txt);
        TextView address_txt = view.findViewById(R.id.address_txt);
        TextView speed_txt = view.findViewById(R.id.speed_txt);

        // The tag must be a Vehicle with non-null date, time and speed, since concat is called on
        // them; for example, speed "45" shows as "45 KMH".
        Vehicle dts = (Vehicle) marker.getTag();

        status_txt.setText(dts.getStatus());
        date_txt.setText(dts.getDate().concat(" ").concat(dts.getTime()).concat(" [GMT]"));
        speed_txt.setText(dts.getSpeed().concat(" KMH"));
        address_txt.setText(dts.getAddress());
        gps_txt.setText(dts.getGps());

        return view;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame and makes it call getInfoContents
        // for the contents.
        return null;
    }

}

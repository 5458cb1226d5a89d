/*
 * Fills the route_info_window layout for a marker from the Vehicle stored as its tag, showing
 * status, date and time with " [GMT]", speed with " KMH", address and gps text. Because
 * getInfoWindow returns null, Maps keeps its default frame and asks getInfoContents for the body.
 */
package com.weltavan.admin.losgemelos2019;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.example.admin.gpsrojasperu.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class RouteInfoWindowGoogleMap implements GoogleMap.InfoWindowAdapter {

    private Context context;

    /**
     * The context must be an Activity, since getInfoContents casts it to get the layout inflater.
     */
    public RouteInfoWindowGoogleMap(Context context){
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        View view = ((Activity)context).getLayoutInflater()
                .inflate(R.layout.route_info_window, null);

        TextView status = view.findViewById(R.id.status_txt);
        TextView date = view.findViewById(R.id.date_txt);
        TextView gps = view.findViewById(R.id.gps_txt);
        TextView location = view.findViewById(R.id.address_txt);
        TextView speed = view.findViewById(R.id.speed_txt);

        // Markers that use this adapter must carry a Vehicle tag whose date, time and speed are
        // set, because concat is called on them.
        Vehicle myinfo = (Vehicle)marker.getTag();
        status.setText(myinfo.getStatus());
        // For example, date "D" and time "T" show as "D T [GMT]", and speed "45" shows as "45
        // KMH".
        date.setText(myinfo.getDate().concat(" ").concat(myinfo.getTime()).concat(" [GMT]"));
        speed.setText(myinfo.getSpeed().concat(" KMH"));
        location.setText(myinfo.getAddress());
        gps.setText(myinfo.getGps());

        return view;
    }

}

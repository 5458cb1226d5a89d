/*
 * Builds the contents of a map info window from the Vehicle stored as the marker's tag, filling in
 * status, date and time, GPS text, address and speed.
 */
package com.weltavan.admin.gpsrojasperu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.weltavan.admin.losgemelos2019.Vehicle;

public class RouteInfoWindowGoogleMap implements  GoogleMap.InfoWindowAdapter {


    private Context context;

    public RouteInfoWindowGoogleMap(Context ctx){
        context = ctx;
    }

    /**
     * Returning null keeps the map's default window frame, so getInfoContents supplies only what
     * goes inside it.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }



    @Override
    public View getInfoContents(Marker marker) {

        // The context must be an Activity because its layout inflater is used. The marker's tag
        // must be a Vehicle whose date, time and speed are not null, because they are
        // concatenated.
        View view = ((Activity)context).getLayoutInflater().inflate(R.layout.route_info_window, null);

        TextView status = view.findViewById(R.id.status_txt);
        TextView date= view.findViewById(R.id.date_txt);
        TextView gps= view.findViewById(R.id.gps_txt);
        TextView location= view.findViewById(R.id.address_txt);
        TextView speed= view.findViewById(R.id.speed_txt);



        Vehicle vehicle = (Vehicle) marker.getTag();

        status.setText(vehicle.getStatus());
        // Date and time are joined with a space and suffixed with [GMT]; speed gets a KMH suffix.
        date.setText(vehicle.getDate().concat(" ").concat(vehicle.getTime()).concat(" [GMT]"));
        speed.setText(vehicle.getSpeed().concat(" KMH"));
        location.setText(vehicle.getAddress());
        gps.setText(vehicle.getGps());



        return view;
    }
}

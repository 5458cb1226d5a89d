/*
 * Fills a map marker's info window from the Vehicle stored as the marker's tag: plate, date and
 * time, speed, address, driver name, and the driver photo or a default icon. Because getInfoWindow
 * returns null, the map keeps its default window frame and puts the view from getInfoContents
 * inside it. That method inflates a fresh layout on each call.
 */
package com.weltavan.admin.losgemelos2019;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import com.example.admin.gpsrojasperu.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;

public class CustomInfoWindowGoogleMap implements GoogleMap.InfoWindowAdapter {

    private Context context;

    public CustomInfoWindowGoogleMap(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoContents(Marker marker) {

        // The context must be an Activity. The layout is inflated with no parent because the map
        // takes the returned view.
        View view = ((Activity)context).getLayoutInflater()
                .inflate(R.layout.info_window, null);

        TextView carName = view.findViewById(R.id.car_name_txt);
        TextView dateTime = view.findViewById(R.id.date_txt);
        TextView speed = view.findViewById(R.id.speed_txt);
        TextView address = view.findViewById(R.id.address_txt);
        TextView driverName = view.findViewById(R.id.driver_txt);
        AppCompatImageView driverImg = view.findViewById(R.id.right_icon_img);

        // Every marker using this adapter must carry a Vehicle tag; with a null tag the first
        // getter call fails.
        Vehicle vehicle = (Vehicle)marker.getTag();

        carName.setText("Plate: " +vehicle.getPlaca());
        dateTime.setText("Date: "+vehicle.getDate()+" "+vehicle.getTime());
        speed.setText("Speed: "+vehicle.getSpeed());
        address.setText("Address: "+vehicle.getAddress());
        driverName.setText("Name: "+vehicle.getConductor());
        // The photo path is parsed as a Uri, and either image is resized to 75 by 75 pixels.
        if(vehicle.getFotoconductor() == null)
        {
            Picasso.with(context).load(R.drawable.person_icon)
                    .resize(75, 75)
                    .into(driverImg);
        } else {
            Picasso.with(context).load(Uri.parse(vehicle.getFotoconductor()))
                    .resize(75, 75)
                    .into(driverImg);
        }

        return view;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}

/*
 * Binds a list of Vehicle position records to RecyclerView rows; each row shows the one plate
 * given to the constructor plus that record's date, time, speed and address. Tapping a row goes
 * from the holder's click handler to a listener that opens the matching marker's info window on
 * the hosting TrackActivity's map and animates the camera to that point. showPopup fills a
 * separately inflated info-window layout with a record's status, timestamp, speed, address and GPS
 * text and shows it in a PopupWindow near an anchor view.
 */
package com.weltavan.admin.losgemelos2019;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.admin.gpsrojasperu.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.List;

public class TableAdapter extends RecyclerView.Adapter<TableAdapter.MyViewHolder> {

    /**
     * The caller's list itself is kept, not a copy; its positions must line up with the
     * TrackActivity's markers and Allmaplist.
     */
    private List<Vehicle> info_windows;
    private Context mContext;
    /**
     * These views and view belong to the popup layout, which setup_popup_window re-inflates each
     * time a row holder is created, so showPopup fills the most recently inflated one.
     */
    TextView status;
    TextView date;
    TextView gps;
    View view;
    TextView speed;
    TextView address;
    private String plate;
    /**
     * Shared by all holders: each bind replaces it, and a click on any row calls whichever
     * listener was set last, passing that row's own position.
     */
    protected ItemListener mListener;

    private void setup_popup_window() {
        LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view = inflater.inflate(R.layout.route_info_window, null);
        this.status = this.view.findViewById(R.id.status_txt);
        this.date = this.view.findViewById(R.id.date_txt);
        this.gps = view.findViewById(R.id.gps_txt);
        this.address = this.view.findViewById(R.id.address_txt);
        this.speed = this.view.findViewById(R.id.speed_txt);
    }

    public TableAdapter(Context mContext, ArrayList<Vehicle> mResults, String plate) {
        this.mContext = mContext;
        this.info_windows = mResults;
        this.plate = plate;
    }

    public interface ItemListener {
        void onItemClick(View v, int position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.table_layout, viewGroup, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        Vehicle result = info_windows.get(i);
        // Every row shows the same plate, the one passed to the constructor, not a value from the
        // record.
        myViewHolder.plate.setText(plate);
        myViewHolder.date.setText(result.getDate());
        myViewHolder.time.setText(result.getTime());
        myViewHolder.speed.setText(result.getSpeed());
        myViewHolder.address.setText(result.getAddress());
        // The listener requires mContext to be a TrackActivity. It opens the marker at the clicked
        // position, sets a 900 px top padding so the camera centre falls lower on the map, then
        // animates to the same index in Allmaplist at zoom 18.
        myViewHolder.setItemClickListener(new ItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                ((TrackActivity) mContext).markers.get(position).showInfoWindow();
                ((TrackActivity) mContext).googleMap.setPadding(0, 900, 0, 0);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .zoom(18)
                        .target(((TrackActivity) mContext).Allmaplist.get(position))
                        .build();
                ((TrackActivity) mContext).googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
    }

    @SuppressLint("NewApi")
    public void showPopup(View anchor, int position) {

        // Requires at least one holder to have been created, since status and the other popup
        // views are assigned only in setup_popup_window.
        status.setText(info_windows.get(position).getStatus());
        // Date and time are joined with a space and tagged [GMT]; speed gets a KMH suffix, so 45
        // shows as 45 KMH.
        date.setText(info_windows.get(position).getDate().concat(" ").concat(info_windows.get(position).getTime()).concat(" [GMT]"));
        speed.setText(info_windows.get(position).getSpeed().concat(" KMH"));
        address.setText(info_windows.get(position).getAddress());
        gps.setText(info_windows.get(position).getGps());

        // The popup wraps its content in both directions, and true makes it focusable.
        final PopupWindow mypopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Set an elevation value for popup window
        // Call requires API level 21
        mypopupWindow.setElevation(10.0f);

        // The popup is offset 250 px right and 800 px up from the anchor's default drop-down
        // position below its bottom-left corner.
        mypopupWindow.showAsDropDown(anchor, 250, -800);
        // Tapping anywhere on the popup's content closes it.
        mypopupWindow.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dismiss the popup window
                mypopupWindow.dismiss();
            }
        });

    }

    @Override
    public int getItemCount() {
        return info_windows.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener {
        private final TextView plate;
        private final TextView date;
        private final TextView time;
        private final TextView speed;
        private final TextView address;

        public MyViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            plate = itemView.findViewById(R.id.plate);
            date = itemView.findViewById(R.id.date);
            time = itemView.findViewById(R.id.time);
            speed = itemView.findViewById(R.id.speed);
            address = itemView.findViewById(R.id.address);
            // Each holder creation re-inflates the popup view shared through the adapter's fields.
            setup_popup_window();
        }

        public void setItemClickListener(ItemListener itemClickListener) {

            mListener = itemClickListener;
        }


        @Override
        public void onClick(View view) {
            if (mListener != null) {
                // getLayoutPosition gives the row's current laid-out position, which the listener
                // uses as the index into the TrackActivity lists.
                mListener.onItemClick(view, getLayoutPosition());
            }
        }
    }
}

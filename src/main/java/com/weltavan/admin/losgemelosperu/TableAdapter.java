/*
 * Binds a list of Vehicle fixes into table_layout rows. Each row shows the constructor's plate
 * together with that fix's date, time, speed and address. Tapping a row makes the adapter's one
 * ItemListener act on the host TrackActivity: it shows the info window of the marker with the same
 * index and flies the camera to the matching Allmaplist point. For that to work, the host must be
 * a TrackActivity, and its markers and Allmaplist must follow this list's order and length.
 */
package com.weltavan.admin.losgemelosperu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.admin.gpsrojasperu.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.weltavan.admin.losgemelos2019.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class TableAdapter extends RecyclerView.Adapter<TableAdapter.MyViewHolder> {

    /**
     * Stored as the caller's own list, not a copy, so item count and binds follow changes the
     * caller makes.
     */
    private List<Vehicle> info_windows;
    private Context mContext;
    /**
     * Shared by all rows; each Vehicle's own placa is ignored here.
     */
    private String plate;
    protected ItemListener mListener;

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
        myViewHolder.plate.setText(plate);
        myViewHolder.date.setText(result.getDate());
        myViewHolder.time.setText(result.getTime());
        myViewHolder.speed.setText(result.getSpeed());
        myViewHolder.address.setText(result.getAddress());
        // Every bind overwrites the adapter-wide mListener, so one listener serves all rows. That
        // is enough because it depends only on the position passed to it.
        myViewHolder.setItemClickListener(new ItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                ((TrackActivity) mContext).markers.get(position).showInfoWindow();
                ((TrackActivity) mContext).googleMap.setPadding(0, 900, 0, 0);
                // Targets the tapped index at zoom 18. The 900 px top padding set just before
                // centres the point in the map area below that band.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .zoom(18)
                        .target(((TrackActivity) mContext).Allmaplist.get(position))
                        .build();
                ((TrackActivity) mContext).googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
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
        }

        public void setItemClickListener(ItemListener itemClickListener) {

            mListener = itemClickListener;
        }


        @Override
        public void onClick(View view) {
            if (mListener != null) {
                // getLayoutPosition gives the row's index in the last layout, which the listener
                // uses for both markers and Allmaplist.
                mListener.onItemClick(view, getLayoutPosition());
            }
        }
    }
}

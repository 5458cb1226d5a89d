/*
 * Shows the vehicle list as rows with plate, make and model, date and time, speed, address, and
 * two Picasso images. A row tap starts MapsActivity and finishes the host. A long press on any row
 * switches the whole list into selection mode: every row gets a checkbox, ticked vehicles collect
 * in checked_list, and the host's get_all button is enabled only while that list is non-empty. The
 * host must be a VehicleListActivity, because the long-press and checkbox handlers cast to it to
 * reach get_all, mHandler and mStatusChecker.
 */
package com.weltavan.admin.losgemelos2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.example.admin.gpsrojasperu.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class VehicleListAdapter extends RecyclerView.Adapter<VehicleListAdapter.MyViewHolder> {

    /**
     * This belongs to the adapter, so each bind replaces the one listener that every holder calls.
     * It works because the listener reads only the position it is handed.
     */
    protected ItemListener mListener;
    private Context mContext;
    private List<Vehicle> vehicle_list;

    /**
     * Read on every bind to decide whether the checkbox is shown or hidden; the long-press handler
     * turns it on.
     */
    public boolean show_checkbox = false;
    /**
     * Vehicle keeps Object's equals, so membership is by identity. A row stays ticked only while
     * the adapter's list holds the same Vehicle instances.
     */
    public List<Vehicle> checked_list = new ArrayList<>();

    public VehicleListAdapter(Context mContext, List<Vehicle> vehicle_list)
    {
        this.mContext = mContext;
        this.vehicle_list = vehicle_list;
    }

    @Override
    public VehicleListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_list_items,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VehicleListAdapter.MyViewHolder holder, final int position) {
        final Vehicle vehicle = vehicle_list.get(position);
        // Plain string concatenation: placa ABC123, marca X and modelo Y give "ABC123 X Y". A null
        // field shows up as the word null.
        holder.vehicle_name.setText(vehicle.getPlaca()+" "+vehicle.getMarca()+" "+vehicle.getModelo());

        holder.date.setText(vehicle.getDate()+" "+vehicle.getTime());
        holder.speed.setText(vehicle.getSpeed());
        holder.address.setText(vehicle.getAddress());

        // A non-null photo location goes to Picasso unchanged, and null falls back to the bundled
        // drawable. fit() waits until the view has been measured and then scales the image to its
        // size.
        if(vehicle.getFotoconductor() != null)
        {
            Picasso.with(mContext)
                    .load(vehicle.getFotoconductor())
                    .fit()
                    .into(holder.person_image);
        } else {
            Picasso.with(mContext)
                    .load(R.drawable.person_icon)
                    .fit()
                    .into(holder.person_image);
        }

        if(vehicle.getIcono() != null)
        {
            Picasso.with(mContext)
                    .load(vehicle.getIcono())
                    .fit()
                    .into(holder.vehicle_icon);
        } else {
            Picasso.with(mContext)
                    .load(R.drawable.car)
                    .fit()
                    .into(holder.vehicle_icon);
        }

        if(show_checkbox)
        {
            holder.checkbox.setVisibility(View.VISIBLE);
            // a recycled row shows its own vehicle's check, without telling the old listener
            holder.checkbox.setOnCheckedChangeListener(null);
            holder.checkbox.setChecked(checked_list.contains(vehicle));
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(holder.checkbox.isChecked())
                    {
                        // Checking adds the vehicle and unchecking removes one occurrence of it. A
                        // rebind sets the box while no listener is attached, so only the user's
                        // toggles reach this code.
                        checked_list.add(vehicle_list.get(position));
                    } else {
                        checked_list.remove(vehicle_list.get(position));
                    }

                    ((VehicleListActivity)mContext).get_all.setEnabled(checked_list.size() != 0);
                }
            });

        } else {
            // GONE also frees the space the box would take outside selection mode.
            holder.checkbox.setVisibility(View.GONE);
        }

        holder.setItemClickListener(new ItemListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // Sends the tapped vehicle's fields as separate extras, joining the name and the
                // date-time the same way the row shows them, with item set to single. The host
                // then finishes, so it is not left under the map.
                Intent vehicle_map = new Intent(mContext, MapsActivity.class);
                vehicle_map.putExtra("tracking_id", vehicle_list.get(pos).getTracking_id());
                vehicle_map.putExtra("vehicle_name", vehicle_list.get(pos).getPlaca()+" "+vehicle_list.get(pos).getMarca()+" "+vehicle_list.get(pos).getModelo());
                vehicle_map.putExtra("date", vehicle_list.get(pos).getDate()+" "+vehicle_list.get(pos).getTime());
                vehicle_map.putExtra("speed", vehicle_list.get(pos).getSpeed());
                vehicle_map.putExtra("address", vehicle_list.get(pos).getAddress());
                vehicle_map.putExtra("person_pic", vehicle_list.get(pos).getFotoconductor());
                vehicle_map.putExtra("vehicle_pic", vehicle_list.get(pos).getIcono());
                vehicle_map.putExtra("driver_name", vehicle_list.get(pos).getConductor());
                vehicle_map.putExtra("item", "single");
                mContext.startActivity(vehicle_map);
                ((Activity)mContext).finish();
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Turns on selection mode for all rows. It disables get_all until something is
                // ticked, relabels it, and removes any pending mStatusChecker posts from the
                // host's mHandler.
                show_checkbox = true;
                ((VehicleListActivity)mContext).get_all.setEnabled(false);
                ((VehicleListActivity)mContext).get_all.setText("Ver seleccionado");
                ((VehicleListActivity)mContext).mHandler.removeCallbacks(((VehicleListActivity)mContext).mStatusChecker);
                // Rebinds every visible row so the checkboxes appear at once.
                VehicleListAdapter.this.notifyDataSetChanged();
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return vehicle_list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final TextView vehicle_name, date, speed, address;
        private final AppCompatImageView person_image, vehicle_icon;
        private final CheckBox checkbox;
        public MyViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            vehicle_name = itemView.findViewById(R.id.car_name_txt);
            date = itemView.findViewById(R.id.date_txt);
            speed = itemView.findViewById(R.id.speed_txt);
            address = itemView.findViewById(R.id.address_txt);
            person_image = itemView.findViewById(R.id.right_icon_img);
            vehicle_icon = itemView.findViewById(R.id.left_icon_img);
            checkbox = itemView.findViewById(R.id.checkbox);
        }

        @Override
        public void onClick(View v) {
            if(mListener != null)
            {
                // The row's place in the latest layout, used as the index into vehicle_list.
                mListener.onItemClick(v, getLayoutPosition());
            }
        }

        public void setItemClickListener(VehicleListAdapter.ItemListener itemListener)
        {
            mListener = itemListener;
        }
    }

    public interface ItemListener
    {
        public void onItemClick(View v, int pos);
    }
}

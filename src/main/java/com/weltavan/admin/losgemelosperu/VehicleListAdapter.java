/*
 * Binds a list of vehicles to RecyclerView rows, each showing a name, date and time, speed,
 * address, and two Picasso-loaded images with drawable fallbacks. Tapping a row starts
 * MapsActivity with that vehicle's fields as extras and finishes the current activity. A long
 * press turns on selection mode: it disables and relabels the host's get_all button, removes
 * mStatusChecker from mHandler, and rebinds every row with a checkbox. Checked vehicles build up
 * in checked_list. The context must be a VehicleListActivity for the casts used here.
 */
package com.weltavan.admin.losgemelosperu;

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
import com.weltavan.admin.losgemelos2019.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class VehicleListAdapter extends RecyclerView.Adapter<VehicleListAdapter.MyViewHolder> {

    /**
     * Starts false and is only ever set to true, by a long press; once set, every later bind shows
     * the checkbox.
     */
    public boolean show_checkbox=false;
    /**
     * Public so the host can read the selection; contains and remove compare entries with
     * Vehicle's equals.
     */
    public List<Vehicle> checked_list = new ArrayList<>();

    /**
     * This field belongs to the adapter, not to a holder, so all holders share it and each bind
     * replaces it; whichever listener was set last handles clicks on every row.
     */
    protected ItemListener mListener;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private final TextView vehicle_name, date, speed, address;
        private final AppCompatImageView person_image, vehicle_icon;
        private final CheckBox checkbox;

        public MyViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            vehicle_name = view.findViewById(R.id.car_name_txt);
            date = view.findViewById(R.id.date_txt);
            speed = view.findViewById(R.id.speed_txt);
            address = view.findViewById(R.id.address_txt);
            person_image = view.findViewById(R.id.right_icon_img);
            vehicle_icon = view.findViewById(R.id.left_icon_img);
            // The checkbox id comes from the design support library's R, not the app's R.
            checkbox = view.findViewById(android.support.design.R.id.checkbox);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The current layout position is passed in, so the listener looks up the vehicle
                // at click time instead of using a value captured at bind time.
                mListener.onItemClick(v, getLayoutPosition());
            }
        }

        public void setItemClickListener(ItemListener itemListener) {
            mListener = itemListener;
        }

    }

    public interface ItemListener {
        void onItemClick(View view, int position);
    }

    private List<Vehicle> vehicle_list;

    private Context mContext;
    public VehicleListAdapter(Context context, List<Vehicle> vehicle_list) {
        mContext = context;
        this.vehicle_list = vehicle_list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vehicle_list_items, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Vehicle vehicle = vehicle_list.get(position);
        // The three fields are joined by single spaces; the same format is used for the
        // vehicle_name extra below.
        holder.vehicle_name.setText(vehicle.getPlaca()+" "+vehicle.getMarca()+" "+vehicle.getModelo());
        holder.date.setText(vehicle.getDate()+ " "+ vehicle.getTime());
        holder.speed.setText(vehicle.getSpeed());
        holder.address.setText(vehicle.getAddress());
        // Without a photo, the fallback drawable is loaded, so a recycled row never keeps the
        // previous vehicle's picture.
        if (vehicle.getFotoconductor()!=null){
            Picasso.with(mContext)
                    .load(vehicle.getFotoconductor())
                    .fit()
                    .into(holder.person_image);
        }
        else
            Picasso.with(mContext)
                    .load(R.drawable.person_icon)
                    .fit()
                    .into(holder.person_image);

        if (vehicle.getIcono()!=null){
            Picasso.with(mContext)
                    .load(vehicle.getIcono())
                    .fit()
                    .into(holder.vehicle_icon);
        }
        else
            Picasso.with(mContext)
                    .load(R.drawable.car)
                    .fit()
                    .into(holder.vehicle_icon);

        if (show_checkbox){
            holder.checkbox.setVisibility(View.VISIBLE);
            // A recycled row shows its own vehicle's check, without telling the old listener.
            holder.checkbox.setOnCheckedChangeListener(null);
            // The check state comes from checked_list, not from the recycled view, so scrolling
            // keeps each vehicle's selection.
            holder.checkbox.setChecked(checked_list.contains(vehicle));
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // position is the value captured at bind time; the vehicle at that index is
                    // added to or removed from the selection.
                    if(holder.checkbox.isChecked()){
                        checked_list.add(vehicle_list.get(position));
                    }
                    else
                        checked_list.remove(vehicle_list.get(position));
                    // The button is enabled while at least one vehicle is checked.
                    ((VehicleListActivity)mContext).get_all.setEnabled(checked_list.size()!=0);
                }
            });
        }
        else
            holder.checkbox.setVisibility(View.GONE);

        holder.setItemClickListener(new ItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent i = new Intent(mContext, MapsActivity.class);
                // These extra keys are what MapsActivity receives; "item" set to "single" marks a
                // single-vehicle view.
                i.putExtra("tracking_id", vehicle_list.get(position).getTracking_id());
                i.putExtra("vehicle_name", vehicle_list.get(position).getPlaca()+" "+vehicle_list.get(position).getMarca()+" "+vehicle_list.get(position).getModelo());
                i.putExtra("date", vehicle_list.get(position).getDate()+" "+vehicle_list.get(position).getTime());
                i.putExtra("speed", vehicle_list.get(position).getSpeed());
                i.putExtra("address", vehicle_list.get(position).getAddress());
                i.putExtra("person_pic", vehicle_list.get(position).getFotoconductor());
                i.putExtra("vehicle_pic", vehicle_list.get(position).getIcono());
                i.putExtra("driver_name", vehicle_list.get(position).getConductor());
                i.putExtra("item", "single");
                // The list activity is finished right after the map activity starts.
                mContext.startActivity(i);
                ((Activity) mContext).finish();
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The host's button stays disabled until the first checkbox is checked, which
                // re-enables it in the change listener above.
                show_checkbox=true;
                ((VehicleListActivity)mContext).get_all.setEnabled(false);
                ((VehicleListActivity)mContext).get_all.setText("Ver seleccionado");
                ((VehicleListActivity)mContext).mHandler.removeCallbacks(((VehicleListActivity)mContext).mStatusChecker);
                // All rows are rebound so each one shows its checkbox, not just the row that was
                // long-pressed.
                notifyDataSetChanged();
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the list the adapter was built with, so later changes to that list show up here.
        return vehicle_list.size();
    }
}

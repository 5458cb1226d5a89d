/*
 * Lists the company's vehicles, fetched by get_vehicles and parsed in parse_data, in a
 * RecyclerView, and fetches them again every mInterval milliseconds through mHandler and
 * mStatusChecker. Typing in the search view filters by plate or brand prefix and pauses that
 * refresh until the query is empty again; onPause stops it and onResume restarts it. Once a
 * successful answer arrives, a button opens MapsActivity with either every vehicle or only the
 * checked ones. vehicleArrayList is shared by the adapter, the filter and the parser, so it is
 * cleared and refilled in place rather than replaced.
 */
package com.weltavan.admin.losgemelosperu;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.admin.gpsrojasperu.R;
import com.weltavan.admin.losgemelos2019.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    VehicleListAdapter listingAdapter;
/**
 * Holds the vehicles matching the current query; rebuilt on every keystroke.
 */
public ArrayList<Vehicle>searchlist=new ArrayList<>();
    /**
     * Last search text; non-empty means a filter is active and the timer is not restarted.
     */
    private String query = "";
    private RequestQueue queue;
    private ProgressDialog pd;
    private SharedPreferences pref;
    private String company;
/**
 * Prefix joined to the driver photo file name sent by the server.
 */
String image_url = "http://203.0.113.20/fleet/admin/files/";
    public ArrayList<Vehicle>vehicleArrayList;
    /**
     * Eight compass points, 45 degrees apart, indexed by create_marker_image.
     */
    String [] HEADING={"n","ne","e","es","s","sw","w","wn"};
    public Button get_all;
  // for refreshing data
public Handler mHandler;
    /**
     * 30 * 1000 ms is 30 seconds between refreshes.
     */
    private int mInterval = 30 * 1000;// delay for refreshing

// refresh data runnable
    public Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(VehicleListActivity.this,"Refreshing Vehicle data",Toast.LENGTH_SHORT).show();
            vehicleArrayList.clear();
            listingAdapter.notifyDataSetChanged();
            get_vehicles();

            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_list);
        get_all = findViewById(R.id.view_all_btn);
        recyclerView = findViewById(R.id.vehicle_list);
        vehicleArrayList = new ArrayList<>();
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter shares vehicleArrayList, so parse_data updates it through
        // notifyDataSetChanged unless a search has swapped in another adapter.
        listingAdapter  = new VehicleListAdapter(this, vehicleArrayList);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(listingAdapter);
        // handler for periodic refresh
mHandler = new Handler();
        pref =getSharedPreferences("MyPref", MODE_PRIVATE);
        get_all.setVisibility(View.GONE);
        // One queue serves every refresh and is stopped in onDestroy.
        queue = Volley.newRequestQueue(this);
        // get data from server
        get_vehicles();
        // start repeating task
        startRepeatingTask();
    }
    /**
     * Schedules the next run one full interval later, so onCreate's own fetch is not repeated at
     * once.
     */
    void startRepeatingTask() {
        mHandler.postDelayed(mStatusChecker, mInterval);
    }

/**************************************function to get data from server************************************************************************************/
    private void get_vehicles() {
        // A refresh can start while the previous dialog is showing; closing it first keeps only
        // one on screen.
        if (pd != null) {
            pd.dismiss();
        }
        pd = new ProgressDialog(this,R.style.MyAlertDialogStyle);
        pd.setMessage("Carga del vehículo......");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        String url ="http://203.0.113.10/tracking/MobileServiceXXXX.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parse_data(response);

            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (pd != null) {
                            pd.dismiss();
                        }
                        Toast.makeText(VehicleListActivity.this, "No Server Response", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("company", pref.getString("empresa", null));
                params.put("action", "get_vehicles");

                return params;
            }
        };
        // Volley delivers the answer or error on the main thread, so parse_data can touch views.
        queue.add(request);
    }
/***************************function to get vehicle data from server*********************************************/
    private void parse_data(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            String res = jObj.getString("success");

            if (res.equals("1")){
                // The button appears only after a successful answer, and its listener is set again
                // on every refresh, replacing the previous one.
                get_all.setVisibility(View.VISIBLE);
                get_all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =new Intent(v.getContext(),MapsActivity.class);
                        // Reads listingAdapter at click time, so after a search it is the filtered
                        // list's adapter whose checked_list counts; an empty one sends every
                        // vehicle with item "all".
                        if (listingAdapter.checked_list.size() == 0) {
                            intent.putExtra("item","all");
                            intent.putParcelableArrayListExtra("vehicle_list", vehicleArrayList);

                        }else {
                            intent.putExtra("item","selected");
                            intent.putParcelableArrayListExtra("vehicle_list", (ArrayList<? extends Parcelable>) listingAdapter.checked_list);

                        }
                        startActivity(intent);
                        // This activity closes once the map is started.
                        finish();
                    }
                });

                JSONArray jsonArray = jObj.getJSONArray("conductores");
                // Cleared before filling so a refresh replaces entries instead of appending to
                // them.
                vehicleArrayList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String plate = object.getString("placa");
                    String marca = object.getString("marca");
                    String modelo = object.getString("modelo");
                    String date = object.getString("date");
                    String speed = object.getString("speed");
                    String time = object.getString("time");
                    String address = object.getString("address");
                    String fotoconductor = object.getString("fotoconductor");
                    String icon = object.getString("icono");
                    String orientation = object.getString("orientation");
                    String tracking_id = object.getString("idtracker");
                    String conductor = object.getString("conductor");
                    String tipotracker = object.getString("tipotracker");
                    String simcard_num = object.getString("numchip");
                   // An empty photo name gives null; otherwise the name is appended to image_url.
                   String driver_photo = (!fotoconductor.equals("") && fotoconductor != null ? image_url +fotoconductor: null);
                    // google maps icons
                    String icon_name=(icon.equals("") || icon == null ? null : create_marker_image(icon,speed,orientation));

                    Vehicle vehicle_data = new Vehicle();
                    vehicle_data.setPlaca(plate);
                    vehicle_data.setMarca(marca);
                    vehicle_data.setModelo(modelo);
                    vehicle_data.setDate(date);
                    vehicle_data.setSpeed(speed);
                    vehicle_data.setAddress(address);
                    vehicle_data.setTime(time);
                    vehicle_data.setFotoconductor(driver_photo);
                    vehicle_data.setIcono(icon_name);
                    vehicle_data.setTracking_id(tracking_id);
                    vehicle_data.setConductor(conductor);
                    vehicle_data.setTipotracker(tipotracker);
                    vehicle_data.setNumchip(simcard_num);
                    vehicleArrayList.add(vehicle_data);
                }
                listingAdapter.notifyDataSetChanged();
                // Re-runs the active filter on the new data, since the search adapter shows
                // searchlist built from the old list.
                if (!query.isEmpty()) {
                    onQueryTextChange(query);
                }
            }
            // The dialog closes whether or not success was "1".
            if(pd != null) {
                pd.dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listingAdapter.notifyDataSetChanged();
            if(pd != null) {
                pd.dismiss();
            }
        }
    }
/**
 * Builds an icon URL from the icon name, a colour and a heading suffix: speed under 5 gives "r",
 * else "g"; a positive orientation is rounded to the nearest 45 degrees and wrapped into HEADING.
 * E.g. icon "truck", speed 12, orientation 100: 100/45 is 2.22, rounds to 2, giving "e", so the
 * file is truck-g-e.png; orientation 350 rounds to 8, which wraps to 0, "n".
 */
public String create_marker_image(String icon,String speed ,String orientation){
        String direction ="";
        // Non-numeric text counts as 0, so a missing speed gives the "r" colour and a missing
        // orientation no heading suffix.
        float speed_value = !isnumber(speed)? 0: Float.parseFloat(speed);
        float orientation_value = !isnumber(orientation)? 0: Float.parseFloat(orientation);
        icon = (icon.equalsIgnoreCase("oss") ? "car" :icon);
        String color = (speed_value <5 ? "r" : "g");
        if (orientation_value >0){
            int number = (int) (Math.round(orientation_value / 45.0)%8);
            direction = "-"+HEADING[number];
        }
        String result="";
        // Zero orientation with speed above 3 forces the north-facing green icon, e.g. speed 4
        // gives -g-n although the colour rule alone would give r.
        if (orientation_value == 0 && speed_value > 3){
            result = "http://203.0.113.20/fleet/realtime/iconos/icons/"+icon+"-g-n.png";
        }else {
            result = "http://203.0.113.20/fleet/realtime/iconos/icons/"+icon+"-"+color+direction+".png";
        }
    return result;
}

    /**
     * Accepts an optional minus, digits, and an optional dot followed by digits: "12" and "-3.5"
     * pass, "3.", ".5" and "" fail.
     */
    private boolean isnumber(String value) {
        // to check if string is number
        String regex = "^(?:(?:\\-{1})?\\d+(?:\\.{1}\\d+)?)$";
        return value.matches(regex);
    }

    /**********************************************Handle Menu options***************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        getMenuInflater().inflate(R.menu.menu, menu);
        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
        // The search field starts expanded instead of as an icon.
        search.setIconifiedByDefault(false);
        search.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A manual refresh empties the list first, so the view is blank until the answer arrives.
        if (id == R.id.refresh) {
            vehicleArrayList.clear();
            listingAdapter.notifyDataSetChanged();
            get_vehicles();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

/************************************function to search vehicle as user types***********************************************************************************/
    @Override
    public boolean onQueryTextChange(String query) {
        this.query = query;
        // Stops the timer so a refresh does not clear the list under an active search.
        mHandler.removeCallbacks(mStatusChecker);
        int textlength = query.length();

        searchlist.clear();
        for (int i=0; i < vehicleArrayList.size(); i++) {
            String plate = vehicleArrayList.get(i).getPlaca();
            String brand = vehicleArrayList.get(i).getMarca();
            // match the typed prefix against brand or plate
            if ((textlength <= brand.length() && query.equalsIgnoreCase(brand.substring(0, textlength)))
                    || (textlength <= plate.length() && query.equalsIgnoreCase(plate.substring(0, textlength)))) {
                searchlist.add(vehicleArrayList.get(i));
            }
        }
        // an empty search shows the whole list again, which the refresh keeps up to date
        listingAdapter = new VehicleListAdapter(this, query.isEmpty() ? vehicleArrayList : searchlist);
        recyclerView.setAdapter(listingAdapter);
        listingAdapter.notifyDataSetChanged();
        if (query.isEmpty()) {
            // Restarted only for an empty query, when the full list is shown again.
            startRepeatingTask();
        }
        return true;

    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submission to the SearchView's default handling; filtering
        // already happens on each keystroke.
        return false;
    }
    @Override
    public void onPause() {
        super.onPause();
        // stop task when stop running
        mHandler.removeCallbacks(mStatusChecker);
        if(pd != null) {
            pd.dismiss();
        }
        // Null makes the later null checks skip the dialog until get_vehicles creates a new one.
        pd = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the refresh that onPause stopped runs again, unless a search or a selection holds it
        if (query.isEmpty() && !listingAdapter.show_checkbox) {
            // Removing first keeps at most one pending run on the handler.
            mHandler.removeCallbacks(mStatusChecker);
            startRepeatingTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared queue so it dispatches no further requests for this activity.
        queue.stop();
    }

    /****************************************Intercept back press****************************************/
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When checkboxes are showing, the activity is relaunched with its own intent, so onCreate
        // builds a new list and adapter.
        if(listingAdapter.show_checkbox){
            finish();
            startActivity(getIntent());
        }
    }
}

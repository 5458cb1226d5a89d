/*
 * Lists the company's vehicles with their latest position, speed and driver, and refreshes them
 * from the web service every 30 seconds. get_vehicles posts the company and action through one
 * shared Volley queue. parse_data rebuilds vehicleArrayList, builds a marker icon URL per vehicle
 * with create_marker_image plus a driver photo URL, and arms the button that opens MapsActivity
 * with all or the checked vehicles. A search filters by plate or brand prefix and pauses the timed
 * refresh until it is cleared; onPause stops the refresh and onResume restarts it.
 */
package com.weltavan.admin.gpsrojasperu;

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
import com.weltavan.admin.losgemelos2019.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SharedPreferences pref;
    private String company;
    public Button get_all;
    private ProgressDialog pd;
    /**
     * Backing list of the adapter made in onCreate; cleared and refilled in place so that adapter
     * sees each refresh.
     */
    public ArrayList<Vehicle> vehicleArrayList;
    VehicleListAdapter listingAdapter;

    /**
     * Filtered vehicles for a non-empty search, rebuilt on each change of the query.
     */
    public ArrayList<Vehicle> searchlist = new ArrayList<Vehicle>();
    /**
     * Last search text; while non-empty the timed refresh stays paused, and the search is
     * reapplied after each reload.
     */
    private String query = "";
    private RequestQueue queue;
    String image_url = "http://203.0.113.10/gps2017/administrac/files/";
    /**
     * Eight compass suffixes, one per 45 degrees starting at north, indexed by
     * create_marker_image.
     */
    String[] HEADING = {"n", "ne", "e", "es", "s", "sw", "w", "wn"};


    public Handler mHandler;
    /**
     * Refresh period in milliseconds, 30 seconds.
     */
    private int mInterval = 30000;

    /**
     * Empties the list at once, so it is blank until the new response arrives, then fetches again
     * and reposts itself, so the refresh continues until its callbacks are removed.
     */
    public Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {

            Toast.makeText(VehicleListActivity.this, "Refreshing Vehicle data", Toast.LENGTH_SHORT).show();
            vehicleArrayList.clear();
            listingAdapter.notifyDataSetChanged();
            get_vehicles();


            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    void startRepeatingTask() {
        // onQueryTextChange and onResume remove pending runs before calling this, so only one
        // refresh stays queued.
        mHandler.postDelayed(mStatusChecker, mInterval);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_list);
        get_all = findViewById(R.id.view_all_btn);
        recyclerView = findViewById(R.id.vehicle_list);

        vehicleArrayList = new ArrayList<Vehicle>();

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        listingAdapter = new VehicleListAdapter(VehicleListActivity.this, vehicleArrayList);
        recyclerView.addItemDecoration(new DividerItemDecoration(VehicleListActivity.this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(listingAdapter);
        // Created on the main thread, so the refresh runs where views can be updated.
        mHandler = new Handler();

        pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        // The map button appears only after a successful response.
        get_all.setVisibility(View.GONE);
        // One queue for the activity's whole life, stopped in onDestroy.
        queue = Volley.newRequestQueue(this);


        get_vehicles();

        startRepeatingTask();
    }


    private void get_vehicles() {
        // A dialog still open from an earlier request is closed so that only one shows.
        if (pd != null) {
            pd.dismiss();
        }
        pd = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pd.setMessage("Carga del vehículo......");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        StringRequest req = new StringRequest(Request.Method.POST, "http://203.0.113.10/ws2019/MobileServiceXXXX.php", new Response.Listener<String>() {


            @Override
            public void onResponse(String response) {

                parse_data(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // pd is null after onPause, and this check skips the dismiss then.
                if (pd != null) {
                    pd.dismiss();
                }

                Toast.makeText(VehicleListActivity.this, "No Server Response", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<String, String>();


                // The company saved under "empresa", or null when none was saved.
                param.put("company", pref.getString("empresa", null));
                param.put("action", "get_vehicles");


                return param;
            }
        };
        queue.add(req);

    }


    /**
     * Runs on the main thread from Volley. With success "1", replaces the list contents with one
     * Vehicle per "conductores" entry; any other value leaves the list as it was. A JSONException
     * partway keeps the entries already added, still refreshes the view and closes the dialog.
     */
    private void parse_data(String response) {
        try {
            String icon, orientation;
            JSONObject jResponse = new JSONObject(response);

            if (jResponse.getString("success").equals("1")) {

                get_all.setVisibility(View.VISIBLE);

                // Set again on each successful response, replacing the earlier listener. Opens the
                // map with the checked vehicles, or with all of them when none is checked; the
                // "item" extra tells which. This activity then finishes.
                get_all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent mapIntent = new Intent(v.getContext(), MapsActivity.class);
                        if(listingAdapter.checked_list.size() == 0){
                            mapIntent.putExtra("item", "all");
                            mapIntent.putParcelableArrayListExtra("vehicle_list", vehicleArrayList);
                        }
                        else{
                            mapIntent.putExtra("item", "selected");
                            mapIntent.putParcelableArrayListExtra("vehicle_list", (ArrayList<? extends Parcelable>) listingAdapter.checked_list);
                        }
                        startActivity(mapIntent);
                        VehicleListActivity.this.finish();


                    }
                });

                JSONArray conductores = jResponse.getJSONArray("conductores");
                // Cleared here as well, so the list is replaced rather than appended to, whichever
                // call fetched it.
                vehicleArrayList.clear();
                for (int i = 0; i < conductores.length(); i++) {
                    JSONObject job = conductores.getJSONObject(i);
                    String placa = job.getString("placa");
                    String marca = job.getString("marca");
                    String modelo = job.getString("modelo");
                    String date = job.getString("date");
                    String speed = job.getString("speed");
                    String time = job.getString("time");
                    String address = job.getString("address");
                    String foto_conductor = job.getString("fotoconductor");
                    icon = job.getString("icono");
                    orientation = job.getString("orientation");
                    String tracking_id = job.getString("idtracker");
                    String conductor = job.getString("conductor");
                    String tipotracker = job.getString("tipotracker");
                    String numchip = job.getString("numchip");

                    String marker = null;
                    // A vehicle with an empty icon name keeps a null icono.
                    if (!(icon.equals("")) && icon != null) {
                        marker = create_marker_image(icon, speed, orientation);
                    }
                    String driver_photo = null;
                    if (!(foto_conductor.equals("")) && foto_conductor != null) {
                        // The photo URL is the fixed folder plus the file name; an empty name
                        // leaves it null.
                        driver_photo = image_url + foto_conductor;
                    }

                    Vehicle vehicle_info = new Vehicle();
                    vehicle_info.setPlaca(placa);
                    vehicle_info.setMarca(marca);
                    vehicle_info.setModelo(modelo);
                    vehicle_info.setDate(date);
                    vehicle_info.setSpeed(speed);
                    vehicle_info.setAddress(address);
                    vehicle_info.setTime(time);
                    vehicle_info.setFotoconductor(driver_photo);
                    vehicle_info.setIcono(marker);
                    vehicle_info.setTracking_id(tracking_id);
                    vehicle_info.setConductor(conductor);
                    vehicle_info.setTipotracker(tipotracker);
                    vehicle_info.setNumchip(numchip);

                    vehicleArrayList.add(vehicle_info);

                }
                listingAdapter.notifyDataSetChanged();
                // An active search is run again over the new data, which also rebuilds the adapter
                // on searchlist.
                if (!query.isEmpty()) {
                    onQueryTextChange(query);
                }
            }

            if (pd != null) {
                pd.dismiss();
            }


        } catch (JSONException e) {
            e.printStackTrace();
            listingAdapter.notifyDataSetChanged();
            if (pd != null) {
                pd.dismiss();
            }
        }

    }

    /**
     * Builds the icon URL from the icon name, a colour letter and a heading. Speed under 5 gives
     * "r", otherwise "g". A positive orientation is rounded to the nearest 45 degrees and reduced
     * mod 8, so 338 and above wraps to "n". Speed 40 with orientation 100 gives 100/45 = 2.22,
     * rounded to 2, so icon OSS yields car-g-e.png. Non-numeric speed or orientation counts as 0.
     */
    public String create_marker_image(String icon, String speed_text, String orientation_text) {

        String direction = "";
        float speed = isnumber(speed_text) ? Float.parseFloat(speed_text) : 0;
        float orientation;
        if(!(isnumber(orientation_text))){

            orientation = 0;
        }
        else{

            orientation = Float.parseFloat(orientation_text);
        }

        if (icon.equalsIgnoreCase("OSS")) {
            icon = "car";
        }
        String sign = "g";
        if (speed < 5) {
            sign = "r";
        }
        if (orientation > 0) {
            int i = (int) Math.round(orientation / 45.0);
            i = i % 8;
            direction = "-" + HEADING[i];
        }
        String fmarker = "http://203.0.113.10/gps2017/redvial/realtime2/iconos/icons/" + icon + "-" + sign + direction + ".png";
        // A moving vehicle with orientation exactly 0 gets the g-n icon, so speed 4, which chose
        // "r" above, ends as car-g-n.png.
        if (orientation == 0 && speed > 3) {
            fmarker = "http://203.0.113.10/gps2017/redvial/realtime2/iconos/icons/" + icon + "-g-n.png";
        }

        return fmarker;
    }

    /**
     * Accepts an optional minus, digits and an optional dot followed by digits: "12" and "-3.5"
     * pass, while ".5", "5.", "+2" and "1e3" fail and count as 0 in create_marker_image.
     */
    private boolean isnumber(String str) {
        Pattern pattern = Pattern.compile("^(?:(?:\\-{1})?\\d+(?:\\.{1}\\d+)?)$");
        Matcher matcher = pattern.matcher(str);
        if(matcher.matches()){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        //Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Uses this activity's searchable configuration; text changes go to onQueryTextChange.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);



        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clears and reloads at once without touching the timer, so the next timed refresh keeps
        // its schedule.
        switch (item.getItemId()) {
            case R.id.refresh:
                vehicleArrayList.clear();
                listingAdapter.notifyDataSetChanged();
                get_vehicles();

                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering happens as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Here is where we are going to implement the filter logic
        query = newText;
        // The timed refresh stops while a search is typed; cleared text restarts it below, and
        // removing first keeps a single pending run.
        mHandler.removeCallbacks(mStatusChecker);


        int textlength = newText.length();
        searchlist.clear();
        for (int i = 0; i < vehicleArrayList.size(); i++) {

            // A vehicle matches when the text is a case-insensitive prefix of its plate or brand,
            // so "ab" matches plate "ABC123". The length checks keep substring in range, and a
            // query longer than both matches nothing.
            String placa = vehicleArrayList.get(i).getPlaca();

            String marca = vehicleArrayList.get(i).getMarca();

            // prefix match on brand or plate
            if ((textlength <= marca.length() && newText.equalsIgnoreCase(marca.substring(0, textlength)))
                    || (textlength <= placa.length() && newText.equalsIgnoreCase(placa.substring(0, textlength)))) {
                searchlist.add(vehicleArrayList.get(i));

            }

        }

        // an empty search shows the whole list again, which the refresh keeps up to date
        listingAdapter = new VehicleListAdapter(VehicleListActivity.this, newText.isEmpty() ? vehicleArrayList : searchlist);
        recyclerView.setAdapter(listingAdapter);
        listingAdapter.notifyDataSetChanged();  // data set changed
        if (newText.isEmpty()) {
            startRepeatingTask();
        }


        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timed refresh and closes the dialog; pd is set to null so later dismiss checks
        // skip it.
        mHandler.removeCallbacks(mStatusChecker);

        if(pd != null) {
            pd.dismiss();
        }
        pd = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the refresh that onPause stopped runs again, unless a search or a selection holds it
        if (query.isEmpty() && !listingAdapter.show_checkbox) {
            // Removing first keeps a single pending refresh.
            mHandler.removeCallbacks(mStatusChecker);
            startRepeatingTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers when the activity ends.
        queue.stop();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // In checkbox mode the activity finishes and starts a fresh instance from its own intent,
        // which loads the list anew.
        if(listingAdapter.show_checkbox){
            finish();
            startActivity(getIntent());
        }
    }
}

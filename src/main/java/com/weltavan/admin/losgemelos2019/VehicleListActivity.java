/*
 * Lists the company's vehicles with their latest reported data and refreshes them every 30
 * seconds. The user can filter the list by plate or brand prefix and open a map of all or only the
 * checked vehicles. get_vehicles posts through one shared Volley queue, and parse_data rebuilds
 * vehicleArrayList, builds each icon address and enables the map button. A Handler runnable
 * repeats the fetch; it is held while a search is active or the screen is paused, and restarted
 * when the search is emptied or the screen resumes.
 */
package com.weltavan.admin.losgemelos2019;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{
    /**
     * Filled in place by parse_data. The unfiltered adapter shares this list, so clearing it
     * empties the view until the next reply arrives.
     */
    public ArrayList<Vehicle> vehicleArrayList;
    private String company;
    private LinearLayoutManager layoutManager;
    public Button get_all;
    private ProgressDialog pd;
    private SharedPreferences pref;
    VehicleListAdapter listingAdapter;
    private RecyclerView recyclerView;
    /**
     * Matches for the current search, rebuilt on every query change.
     */
    public ArrayList<Vehicle> searchlist = new ArrayList<>();
    /**
     * Last search text. When it is non-empty, the periodic refresh stays off and parse_data
     * reapplies the filter to fresh data.
     */
    private String query = "";
    private RequestQueue queue;
    String image_url = "http://203.0.113.20/fleet/admin/files/";
    /**
     * Compass sectors clockwise from north in 45-degree steps, indexed by the sector number
     * computed in create_marker_image.
     */
    String[] HEADING = {"n", "ne", "e", "es", "s", "sw", "w", "wn"};
    private int mInterval = 30000; // refresh every 30 seconds
    public Handler mHandler;

    /**
     * Clears the list, refetches it and posts itself again, so once started it repeats every
     * mInterval ms until removeCallbacks stops it.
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
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_list);
        get_all = findViewById(R.id.view_all_btn);
        recyclerView = findViewById(R.id.vehicle_list);
        vehicleArrayList = new ArrayList<>();
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        listingAdapter = new VehicleListAdapter(VehicleListActivity.this, vehicleArrayList);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(listingAdapter);
        mHandler = new Handler();
        pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        get_all.setVisibility(View.GONE);
        queue = Volley.newRequestQueue(this);
        get_vehicles();
        startRepeatingTask();
    }
    /**
     * Posts a single delayed run that then keeps itself going. onResume and onQueryTextChange
     * remove any pending run first, so two chains never overlap.
     */
    void startRepeatingTask() {
        mHandler.postDelayed(mStatusChecker, mInterval);
    }
    /**
     * Closes any dialog left from an earlier fetch before showing a new one, so overlapping
     * refreshes leave a single dialog. It posts the company and action through the shared queue
     * and hands the reply to parse_data.
     */
    private void get_vehicles(){
        if (pd != null)
            pd.dismiss();
        pd = new ProgressDialog(VehicleListActivity.this, R.style.MyAlertDialogStyle);
        pd.setMessage("Carga del vehículo......");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10/tracking/MobileServiceXXXX.php", new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        parse_data(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (pd != null)
                            pd.dismiss();
                        Toast.makeText(VehicleListActivity.this,"No Server Response",Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("company",pref.getString("empresa",null));
                params.put("action","get_vehicles");
                return params;
            }
        };
        queue.add(postRequest);
    }
    /**
     * On success, enables the map button and replaces the list with the reply's "conductores"
     * entries; otherwise the list stays as it is. The dialog is closed on every path, and pd may
     * already be null after onPause.
     */
    private void parse_data(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            if (jObj.getString("success").equals("1"))
            {
                get_all.setVisibility(View.VISIBLE);
                get_all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {


                        // With nothing checked, the whole list is sent as "all"; otherwise only
                        // the checked vehicles are sent as "selected". This screen then closes so
                        // the map replaces it.
                        Intent intent = new Intent(v.getContext(), MapsActivity.class);

                        if(listingAdapter.checked_list.size() == 0){
                            intent.putExtra("item" ,"all");
                            intent.putParcelableArrayListExtra("vehicle_list", vehicleArrayList);
                        }else{
                            intent.putExtra("item" ,"selected");
                            intent.putParcelableArrayListExtra("vehicle_list", (ArrayList<? extends Parcelable>) listingAdapter.checked_list);
                        }
                        startActivity(intent);
                        finish();
                    }
                });
                JSONArray array = jObj.getJSONArray("conductores");
                vehicleArrayList.clear();
                for(int i=0; i<array.length(); i++)
                {
                    JSONObject obj = array.getJSONObject(i);
                    String placa = obj.getString("placa");
                    String marca = obj.getString("marca");
                    String modelo = obj.getString("modelo");
                    String date = obj.getString("date");
                    String speed = obj.getString("speed");
                    String time = obj.getString("time");
                    String address = obj.getString("address");
                    String fotoconductor = obj.getString("fotoconductor");
                    String icono = obj.getString("icono");
                    String orientation = obj.getString("orientation");
                    String tracking_id = obj.getString("idtracker");
                    String conductor = obj.getString("conductor");
                    String tipotracker = obj.getString("tipotracker");
                    String numchip = obj.getString("numchip");
                    // An icon address is built only when the server names an icon. An empty photo
                    // becomes null, and any other photo name is appended to the image base
                    // address.
                    String image = null;
                    if (icono != null && !icono.equals(""))
                        image = create_marker_image(icono, speed, orientation);
                    if(fotoconductor == null || fotoconductor.equals("") ){
                        fotoconductor = null;
                    }else{
                        fotoconductor = image_url+fotoconductor;
                    }
                    Vehicle temp = new Vehicle();
                    temp.setPlaca(placa);
                    temp.setMarca(marca);
                    temp.setModelo(modelo);
                    temp.setDate(date);
                    temp.setSpeed(speed);
                    temp.setAddress(address);
                    temp.setTime(time);
                    temp.setFotoconductor(fotoconductor);
                    temp.setIcono(image);
                    temp.setTracking_id(tracking_id);
                    temp.setConductor(conductor);
                    temp.setTipotracker(tipotracker);
                    temp.setNumchip(numchip);
                    vehicleArrayList.add(temp);
                }
                listingAdapter.notifyDataSetChanged();
                // A refresh arriving during a search rebuilds the filtered adapter from the new
                // data.
                if (!query.isEmpty())
                    onQueryTextChange(query);
            }
            if (pd != null)
                pd.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
            listingAdapter.notifyDataSetChanged();
            if (pd != null)
                pd.dismiss();
        }
    }
    /**
     * Builds a marker icon address from the icon name, a status letter and a heading suffix. A
     * speed under 5 gives "r", otherwise "g", and a positive orientation adds a sector. For
     * example, speed 40 and orientation 100 give 100/45 = 2.22, rounded to 2, so the status is
     * "g-e". Values that aren't plain numbers count as 0, and a negative orientation adds no
     * sector.
     */
    public String create_marker_image(String img,String speed_text,String orientation_text){
        int heading = 0;
        String status = "";
        float speed = isnumber(speed_text) ? Float.parseFloat(speed_text) : 0.f;
        float orientation;
        if (!isnumber(orientation_text))
            orientation = 0.f;
        else
            orientation = Float.parseFloat(orientation_text);
        if (img.equalsIgnoreCase("oss"))
            img = "car";
        if (speed < 5.f)
            status="r";
        else
            status = "g";
        if (orientation > 0)
        {
            // map the heading in degrees to one of the eight compass sectors
            heading = (int) (Math.round(orientation / 45.0) % 8);
            // Rounding can reach 8 near 360 degrees, e.g. 350/45 = 7.78 rounds to 8; modulo 8
            // wraps that to sector 0, "n".
            status+="-"+HEADING[heading];
        }
        // An orientation of exactly 0 with speed above 3 takes the "-g-n" icon, so speed 4 with
        // orientation 0 shows "g" although the status letter would be "r".
        if ((orientation == 0) && speed >3)
            return "http://203.0.113.20/fleet/redvial/realtime2/iconos/icons/"+img+"-g-n.png";
        else
            return "http://203.0.113.20/fleet/redvial/realtime2/iconos/icons/"+img+"-"+status+".png";

    }
    /**
     * Accepts an optional minus sign, digits and an optional fraction with at least one digit.
     * "12.5" and "-3" pass; "", ".5", "1." and "1e3" do not.
     */
    private boolean isnumber(String variable){
        return variable.matches("^(?:(?:\\-{1})?\\d+(?:\\.{1}\\d+)?)$");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Associate searchable configuration with the SearchView

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);



        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            // Manual refresh; the periodic refresh is left as it is.
            case R.id.refresh:
                vehicleArrayList.clear();
                listingAdapter.notifyDataSetChanged();
                get_vehicles();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        query = s;
        mHandler.removeCallbacks(mStatusChecker);
        int textlength = s.length();
        searchlist.clear();

        for (int i = 0; i < vehicleArrayList.size(); i++) {
            String key = vehicleArrayList.get(i).getPlaca();
            String marca = vehicleArrayList.get(i).getMarca();
            if (textlength <= marca.length() || textlength <= key.length()) {
                if ((textlength <= marca.length() && s.equalsIgnoreCase((String) marca.subSequence(0, textlength)))
                        || (textlength <= key.length() && s.equalsIgnoreCase((String) key.subSequence(0, textlength)))) {
                    searchlist.add(vehicleArrayList.get(i));
                }
            }
        }
        // an empty search shows the whole list again, which the refresh keeps up to date
        listingAdapter = new VehicleListAdapter(VehicleListActivity.this, s.isEmpty() ? vehicleArrayList : searchlist);
        recyclerView.setAdapter(listingAdapter);
        listingAdapter.notifyDataSetChanged();
        if (s.isEmpty())
            startRepeatingTask();


        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mStatusChecker);
        if (pd != null)
            pd.dismiss();
        pd = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        // the refresh that onPause stopped runs again, unless a search or a selection holds it
        if (query.isEmpty() && !listingAdapter.show_checkbox) {
            mHandler.removeCallbacks(mStatusChecker);
            startRepeatingTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.stop();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        if (listingAdapter.show_checkbox) {
            finish();
            startActivity(getIntent());
        }
    }
}

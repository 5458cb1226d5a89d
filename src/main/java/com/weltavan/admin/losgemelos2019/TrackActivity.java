/*
 * Shows one vehicle's route for one day on a Google map and in a table. On start, a Volley request
 * loads the company's vehicles into a plate spinner. Choosing a plate runs Get_All_Markers, which
 * posts the tracker id and the date from a background thread and fills two index-aligned lists of
 * points and point details. Those lists are then handed to plot_markers on the UI thread. Each
 * load first clears the previous points, markers and camera bounds. One shared progress dialog is
 * opened by the vehicle request and closed when the first route is drawn or found empty.
 */
package com.weltavan.admin.losgemelos2019;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.admin.gpsrojasperu.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the date button's click listener, the map-ready callback and the
 * info-window click listener for the map it hosts.
 */
public class TrackActivity extends AppCompatActivity implements View.OnClickListener,OnMapReadyCallback,GoogleMap.OnInfoWindowClickListener {
    public GoogleMap googleMap;
    private LinearLayout labels;
    /**
     * Vehicles in server order. A spinner position is used directly as an index into this list,
     * because addvalues builds the plate list in the same order.
     */
    private ArrayList<Vehicle> vehicle_list = new ArrayList<>();
    private Spinner platesSpinner;
    /**
     * Shared by get_vehicles, Get_All_Markers and plot_markers; whichever step finishes a load
     * dismisses it.
     */
    private ProgressDialog pd;
    private SharedPreferences pref;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TableAdapter listingAdapter;
    private List<Polyline> polylines = new ArrayList<>();
    MarkerOptions start_marker, end_marker;
    public int mYear,mMonth,mDay;
    public AppCompatTextView date_txt;
    private Button date;
    /**
     * False until the first route load ends. While it is false, Get_All_Markers reuses the dialog
     * that get_vehicles left open instead of opening a second one.
     */
    Boolean first_run = false;
    /**
     * Collects every plotted point so the camera can frame the whole route. It is replaced with an
     * empty builder before each load, so an earlier route's points don't widen the frame.
     */
    LatLngBounds.Builder  builder = new LatLngBounds.Builder();
    String url = "http://203.0.113.10/tracking/draw.php";
    private String line = null;
    private String result = null;
    /**
     * Route points in server order with repeated positions dropped. Entry i pairs with entry i of
     * info_windows, which plot_markers relies on when tagging markers.
     */
    public ArrayList<LatLng> Allmaplist = new ArrayList<>();
    private ArrayList<Vehicle> info_windows = new ArrayList<>();
    public ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Set only when the server reports success with an empty data array, and cleared when it
     * returns points.
     */
    private boolean no_data = false;
    /**
     * Spinner position captured on the UI thread in onPreExecute, so the background request reads
     * this field rather than the spinner.
     */
    int pos;
    Marker m = null;
    public Boolean item_clicked = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);
        platesSpinner = findViewById(R.id.plates);
        recyclerView = findViewById(R.id.markers_rv);
        labels = findViewById(R.id.relativeLayout1);
        labels.setVisibility(View.GONE);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        // The dialog this shows stays open through the first route load, or until the vehicle
        // reply fails or has no vehicles.
        get_vehicles();
    }
    /**
     * Fills the spinner with plates in vehicle_list order and wires every selection to reload the
     * route. It then sets up the table under the selected plate and sets the date to today. It is
     * called only after at least one vehicle was parsed, so the spinner has a selected item below.
     */
    private void addvalues() {


        List<String> placas = new ArrayList<>();

        for (int i = 0; i < vehicle_list.size(); i++) {
            placas.add(vehicle_list.get(i).getPlaca());
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, placas);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        platesSpinner.setAdapter(adapter);

        platesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection starts from an empty map so the previous route's markers and line
                // don't remain.
                googleMap.clear();
                labels.setVisibility(View.GONE);
                googleMap.setPadding(0, 0, 0, 0);
                new Get_All_Markers().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter shares the info_windows list; onPostExecute later replaces it with a new
        // adapter after each load.
        listingAdapter = new TableAdapter(this, info_windows, platesSpinner.getSelectedItem().toString());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(listingAdapter);
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added: March is 2 here and becomes 3, the
        // month number sent to the server.
        mMonth = c.get(Calendar.MONTH) + 1;
        mDay = c.get(Calendar.DAY_OF_MONTH);

        date_txt = findViewById(R.id.date_txt);
        date = findViewById(R.id.btn_date);
        date.setOnClickListener(this);
        // Shown without zero padding, e.g. day 5 of month 3 appears as 5/3/ followed by the year.
        date_txt.setText(mDay + "/" + mMonth + "/" + mYear);

    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        marker.hideInfoWindow();
    }
    /**
     * Draws the route. The first point gets a green marker, each middle point a yellow one and the
     * last a red one, each tagged with the Vehicle at the same index for its info window. A red
     * line then joins all points, and the camera frames their bounds with 200 px padding. Requires
     * a non-empty waypoints list and an info_windows list of the same length; with a single point
     * the loop is skipped and the start and end markers sit on the same spot.
     */
    private void plot_markers(ArrayList<LatLng> waypoints,ArrayList<Vehicle> info_windows) {
        LatLng start = new LatLng(waypoints.get(0).latitude,waypoints.get(0).longitude);
        start_marker = new MarkerOptions();
        start_marker.position(start);
        start_marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        m = googleMap.addMarker(start_marker);
        markers.add(m);
        RouteInfoWindowGoogleMap startInfoWindow = new RouteInfoWindowGoogleMap(this);
        googleMap.setInfoWindowAdapter(startInfoWindow);
        m.setTag(info_windows.get(0));
        builder.include(waypoints.get(0));
        // Runs from index 1 to size-2, leaving both ends to the start and end markers; with two
        // points no yellow marker is drawn.
        for (int i = 1 ; i < waypoints.size()-1;i++){
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
            options.position(waypoints.get(i));
            builder.include(waypoints.get(i));
            m = googleMap.addMarker(options);
            RouteInfoWindowGoogleMap waypointInfoWindow = new RouteInfoWindowGoogleMap(this);
            googleMap.setInfoWindowAdapter(waypointInfoWindow);
            m.setTag(info_windows.get(i));
            markers.add(m);
        }
        LatLng end = new LatLng(waypoints.get(waypoints.size()-1).latitude,waypoints.get(waypoints.size()-1).longitude);
        end_marker = new MarkerOptions();
        end_marker.position(end);
        end_marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        m = googleMap.addMarker(end_marker);
        markers.add(m);
        RouteInfoWindowGoogleMap endInfoWindow = new RouteInfoWindowGoogleMap(this);
        googleMap.setInfoWindowAdapter(endInfoWindow);
        m.setTag(info_windows.get(info_windows.size()-1));
        builder.include(waypoints.get(waypoints.size()-1));
        // Only the end marker is captured, so a tap on the map hides that marker's info window.
        final Marker finalM = m;
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                finalM.hideInfoWindow();
            }
        });
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.parseColor("#D50000"));
        polylineOptions.width(10);
        polylineOptions.addAll(waypoints);
        googleMap.addPolyline(polylineOptions);
        // The route is drawn, so the dialog opened by get_vehicles or onPreExecute closes here.
        pd.dismiss();
        LatLngBounds bounds = builder.build();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
    }
    /**
     * Loads the selected vehicle's points for the chosen date off the UI thread. onPreExecute
     * resets the shared state, doInBackground fills Allmaplist and info_windows, and onPostExecute
     * shows the table and either plots the route or reports no data.
     */
    public class Get_All_Markers extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            getmarkersFromServer();
            return null;
        }
        @Override
        protected void onPreExecute() {
            pos = platesSpinner.getSelectedItemPosition();
            // a plate or a day shows only its own points; the table lets go of them while they load
            info_windows.clear();
            Allmaplist.clear();
            markers.clear();
            builder = new LatLngBounds.Builder();
            recyclerView.setAdapter(null);
            // On the first run the dialog from get_vehicles is still showing, so a new one is
            // created only for later loads.
            if (first_run){
                pd = new ProgressDialog(TrackActivity.this, R.style.MyAlertDialogStyle);
                pd.setMessage("por favor espera......");
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setIndeterminate(true);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // the table shows the loaded points, under that plate
            listingAdapter = new TableAdapter(TrackActivity.this, info_windows, platesSpinner.getSelectedItem().toString());
            recyclerView.setAdapter(listingAdapter);
            // Allmaplist is also empty when the request failed or success was not "1", so those
            // cases report "No data found" too.
            if (no_data || Allmaplist.isEmpty()){
                pd.dismiss();
                Toast.makeText(TrackActivity.this,"No data found",Toast.LENGTH_SHORT).show();
            }else{
                labels.setVisibility(View.VISIBLE);
                listingAdapter.notifyDataSetChanged();
                plot_markers(Allmaplist,info_windows);
            }
            // From here on, each load opens its own progress dialog.
            first_run = true;
           }
    }

    /**
     * Posts the tracker id of vehicle_list entry pos and the date as year-month-day without zero
     * padding (month 3, day 5 give the year followed by -3-5). It reads the whole reply as
     * ISO-8859-1 text, then parses each "data" entry into Allmaplist and info_windows. It runs on
     * the background thread and writes only the lists that onPreExecute cleared.
     */
    public void getmarkersFromServer(){
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("device", vehicle_list.get(pos).getTracking_id()));
            nameValuePairs.add(new BasicNameValuePair("start_date", mYear + "-" + mMonth + "-" + mDay));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        } catch (Exception e) {
            Log.e("0Map", e.toString());
            // no answer: the last route's answer must not stand for this one
            return;
        }
        // A reply that isn't JSON, or lacks "success" or a field, is printed and leaves whatever
        // points were parsed before the error.
        try {
            JSONObject jObj = new JSONObject(result);
            if (jObj.getString("success").equals("1"))
            {
                JSONArray array = jObj.getJSONArray("data");
                if (array.length() !=0){
                    no_data = false;
                    for(int i=0; i<array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String latx = obj.getString("latx");
                        String longt = obj.getString("longt");
                        String status = obj.getString("status");
                        String date = obj.getString("date");
                        String speed = obj.getString("speed");
                        String address = obj.getString("address");
                        String time = obj.getString("time");
                        LatLng point = new LatLng(Double.parseDouble(latx), Double.parseDouble(longt));
                        // LatLng compares by latitude and longitude, so a position reported
                        // several times keeps only its first report's details. Both lists grow
                        // together and stay aligned.
                        if (!Allmaplist.contains(point))
                        {
                            Vehicle temp = new Vehicle();
                            temp.setStatus(status);
                            temp.setDate(date);
                            temp.setSpeed(speed);
                            temp.setAddress(address);
                            temp.setTime(time);
                            temp.setGps(latx.concat(" / ").concat(longt));
                            Allmaplist.add(point);
                            info_windows.add(temp);
                        }
                    }
                }else{
                    no_data = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The date button opens the date picker dialog fragment.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_date){
            DialogFragment newFragment = new MyDatePickerFragment();
            newFragment.show(getSupportFragmentManager(), "date picker");
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setOnInfoWindowClickListener(this);
    }
    /**
     * Shows the progress dialog and posts the company from preferences with action get_vehicles.
     * Volley delivers the reply on the main thread to parse_vehicle_data; on a network error it
     * closes the dialog and shows a toast.
     */
    private void get_vehicles(){

        pd = new ProgressDialog(TrackActivity.this, R.style.MyAlertDialogStyle);
        pd.setMessage("por favor espera......");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10/tracking/MobileServiceXXXX.php", new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        parse_vehicle_data(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.dismiss();
                        Toast.makeText(TrackActivity.this,"No Server Response",Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                // The company is stored under "empresa"; when it is absent, null is sent.
                params.put("company",pref.getString("empresa",null));
                params.put("action","get_vehicles");
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(postRequest);
    }
    /**
     * Appends each "conductores" entry's plate and tracker id to vehicle_list. A reply whose
     * success is not "1" adds nothing and ends in the empty case below.
     */
    private void parse_vehicle_data(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            if (jObj.getString("success").equals("1"))
            {
                JSONArray array = jObj.getJSONArray("conductores");
                for(int i=0; i<array.length(); i++)
                {
                    JSONObject obj = array.getJSONObject(i);
                    String placa = obj.getString("placa");
                    String id = obj.getString("idtracker");
                    Vehicle temp = new Vehicle();
                    temp.setPlaca(placa);
                    temp.setTracking_id(id);
                    vehicle_list.add(temp);
                }

            }
            // without vehicles there is no plate to choose, nor a route to wait for
            if (vehicle_list.isEmpty()) {
                pd.dismiss();
            } else {
                addvalues();
            }
        } catch (JSONException e) {
            // On malformed JSON the dialog is closed and the spinner stays unfilled, even if some
            // entries were already added.
            e.printStackTrace();
            pd.dismiss();
        }
    }

}

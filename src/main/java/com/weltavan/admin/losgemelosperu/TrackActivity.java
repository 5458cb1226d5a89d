/*
 * Shows one day's route for a vehicle picked by plate. onCreate asks the server for the company's
 * vehicles, parse_vehicle_data fills the plate spinner through addvalues, and each spinner
 * selection runs Get_All_Markers. That task resets the shared lists on the main thread, posts
 * device and date in getmarkersFromServer off the main thread, then hands the points to the table
 * adapter and to plot_markers back on the main thread. Allmaplist and info_windows are filled and
 * cleared together, so index i of one belongs with index i of the other. One ProgressDialog field
 * is reused: the one opened by get_vehicles stays up until the first route has loaded, and later
 * loads open their own.
 */
package com.weltavan.admin.losgemelosperu;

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
import com.weltavan.admin.losgemelos2019.Vehicle;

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
 * Acts as its own click listener for the date button, map-ready callback and info-window click
 * handler.
 */
public class TrackActivity extends AppCompatActivity implements
        View.OnClickListener ,OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener{

    private Spinner platesSpinner; // for spinner data
    private ArrayList<Vehicle> vehicle_list = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TableAdapter listingAdapter;
    private List<Polyline> polylines = new ArrayList<>();
    private LinearLayout labels; // label layout
    private ProgressDialog pd; // for showing progress
    private SharedPreferences pref;
    public AppCompatTextView date_txt; // for date display
    public   int mYear,mMonth,mDay;
    private Button date; // for date click
    // for updating marker
    Boolean first_run=false;
    /**
     * Collects every plotted point so the camera can fit the route; replaced with a fresh builder
     * before each load so the previous route does not widen the bounds.
     */
    LatLngBounds.Builder builder = new LatLngBounds.Builder();

    // request to server variables
    String url = "http://203.0.113.10/tracking/draw.php";
    /**
     * Both fields are written and read only inside getmarkersFromServer, on the background thread.
     */
    private String line = null;
    private String result = null;
    public GoogleMap googleMap;
    public ArrayList<LatLng> Allmaplist = new ArrayList<>();// hold lat long for plotting on map
    private ArrayList<Vehicle> info_windows = new ArrayList<>(); // Hold data for info windows

    public ArrayList<Marker> markers = new ArrayList<>();
    MarkerOptions start_marker,end_marker;
    /**
     * Spinner position captured on the main thread in onPreExecute, so the background request
     * reads a fixed vehicle.
     */
    int pos;
    /**
     * Set from the server's answer; onPostExecute also checks Allmaplist, because a failed request
     * or a non-success answer leaves this flag as the previous load set it.
     */
    private boolean no_data = false;
    Marker currentMarker=null;
    public Boolean item_clicked = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);

        platesSpinner = findViewById(R.id.plates);
        recyclerView = findViewById(R.id.markers_rv);
        labels = findViewById(R.id.relativeLayout1);
        // Hidden until a route with at least one point is plotted.
        labels.setVisibility(View.GONE);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady stores the map once it is available.
        mapFragment.getMapAsync(this);
        pref = getSharedPreferences("MyPref", MODE_PRIVATE);

        // The vehicle request starts here; its answer fills the spinner, which then triggers the
        // first route load.
        get_vehicles();
    }


    /**
     * Called only when vehicle_list has at least one entry, so the spinner has a selected item
     * when the table adapter is built below.
     */
    private void addvalues(){
        List<String> list = new ArrayList<String>();
        for ( int i= 0; i< vehicle_list.size(); i++) {
            list.add(vehicle_list.get(i).getPlaca());
        }
        // attaching data adapter to spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting the adapter selects the first plate; the spinner reports that initial selection
        // to the listener below once laid out, which starts the first route load without user
        // action.
        platesSpinner.setAdapter(dataAdapter);

        platesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Removes the previous route's markers and polyline before the new one is fetched.
                googleMap.clear();
                labels.setVisibility(View.GONE);
                googleMap.setPadding(0, 0, 0, 0);
                new Get_All_Markers().execute();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //recycler view setup
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Built with the selected plate; replaced on every route load in onPostExecute.
        listingAdapter = new TableAdapter(this,info_windows,platesSpinner.getSelectedItem().toString());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(listingAdapter);

        // Get Current Date
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        // Calendar months count from 0, so adding 1 gives the calendar month, e.g. 0 becomes 1;
        // the same number is shown and sent to the server.
        mMonth = c.get(Calendar.MONTH)+1;
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // initialize components
        date_txt = findViewById(R.id.date_txt);
        date = findViewById(R.id.btn_date);
        // listeners
        date.setOnClickListener(this);
        //set date text
        date_txt.setText(mDay+"/"+mMonth+"/"+mYear);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Clicking an info window only closes it.
        marker.hideInfoWindow();
    }
    /**
     * Draws a green marker at the first point, yellow markers at each point in between and a red
     * one at the last, tags each with the Vehicle at the same index of window_list, then joins all
     * points with a polyline and fits the camera. Needs a non-empty list; with one point the green
     * and red markers share that point, and with two the middle loop does not run.
     */
    private void plot_markers(ArrayList<LatLng> mapping_list, ArrayList<Vehicle> window_list) {
        // plot first marker
        double latitude = mapping_list.get(0).latitude;
        double longitude = mapping_list.get(0).longitude;
        LatLng start_point = new LatLng(latitude, longitude);
        //create marker with custom icon.
        start_marker = new MarkerOptions();
        // setting the position to the marker
        start_marker.position(start_point);
        // changing marker icon
        start_marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        // adding marker
        currentMarker = googleMap.addMarker(start_marker.position(start_point));
        markers.add(currentMarker);
        RouteInfoWindowGoogleMap myWindowAdapter = new RouteInfoWindowGoogleMap(this);
        // The map holds one info window adapter, so each later call below replaces it with another
        // instance of the same class.
        googleMap.setInfoWindowAdapter(myWindowAdapter);
        Vehicle point = window_list.get(0);
        currentMarker.setTag(point);
        // include in camera bounds
        builder.include(mapping_list.get(0));

        // Runs from the second point to the one before last, e.g. indexes 1 to 3 for five points;
        // the ends get their own colours.
        for (int i=1;i<mapping_list.size()-1;i++){
            //create marker with custom icon.
            MarkerOptions markerOptions = new MarkerOptions();
            // changing marker icon
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
            // setting the position to the marker
            markerOptions.position(mapping_list.get(i));
            // include in camera bounds
            builder.include(mapping_list.get(i));

            // adding marker
            currentMarker =googleMap.addMarker(markerOptions.position(mapping_list.get(i)));
            myWindowAdapter = new RouteInfoWindowGoogleMap(this);
            googleMap.setInfoWindowAdapter(myWindowAdapter);
            Vehicle point_data = window_list.get(i);
            currentMarker.setTag(point_data);
            markers.add(currentMarker);
        }
        // plot last marker
        double end_latitude = mapping_list.get(mapping_list.size()-1).latitude;
        double end_longitude = mapping_list.get(mapping_list.size()-1).longitude;
        LatLng end_point = new LatLng(end_latitude, end_longitude);

        //create marker with custom icon.
        end_marker = new MarkerOptions();
        // setting the position to the marker
        end_marker.position(end_point);
        // changing marker icon
        end_marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        // adding marker
        currentMarker = googleMap.addMarker(end_marker.position(end_point));
        markers.add(currentMarker);
        myWindowAdapter = new RouteInfoWindowGoogleMap(this);
        googleMap.setInfoWindowAdapter(myWindowAdapter);
        // The last Vehicle matches the last point because both lists are filled in step.
        Vehicle point_data = window_list.get(window_list.size()-1);
        currentMarker.setTag(point_data);

        // include in camera bounds
        builder.include(mapping_list.get(mapping_list.size()-1));
        // Only the red end marker is captured, so a map click hides that marker's info window.
        final Marker finalM = currentMarker;
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                finalM.hideInfoWindow();
            }
        });
        // draw polyline

        PolylineOptions polylineoptions = new PolylineOptions();
        // Points are joined in the order the server sent them, 10 screen pixels wide.
        polylineoptions.color(Color.parseColor("#D50000"));
        polylineoptions.width(10);
        polylineoptions.addAll(mapping_list);
        googleMap.addPolyline(polylineoptions);
        // Closes whichever dialog this load used: the one from get_vehicles on the first load, a
        // new one afterwards.
        pd.dismiss();
        LatLngBounds bounds = builder.build();
        // Fits every included point with 200 pixels of padding on each side.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
    }
    // get data points from server
    public void getmarkersFromServer() {
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("device",vehicle_list.get(pos).getTracking_id()));
            // The date goes out as year-month-day without padding, e.g. month 3 and day 7 end with
            // -3-7.
            nameValuePairs.add(new BasicNameValuePair("start_date",mYear+"-"+mMonth+"-"+mDay));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();


        } catch (Exception e) {
            Log.e("0Map", e.toString());
            // no answer: the last route's answer must not stand for this one
            return;
        }
        try {
            JSONObject jObj = new JSONObject(result);
            String res = jObj.getString("success");

            // Any other success value leaves the lists empty and no_data untouched, so
            // onPostExecute reports no data through its isEmpty check.
            if (res.equals("1")){
                JSONArray jsonArray = jObj.getJSONArray("data");
                if(jsonArray.length()!=0) {
                    no_data=false;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        // data fetching variables
                        String lat = object.getString("latx");
                        String longt = object.getString("longt");
                        String status = object.getString("status");
                        String date = object.getString("date");
                        String speed = object.getString("speed");
                        String address = object.getString("address");
                        String time = object.getString("time");

                        // lat long for plotting
                        double dlat = Double.parseDouble(lat);
                        double dlong = Double.parseDouble(longt);
                        LatLng mark = new LatLng(dlat, dlong);
                        // LatLng compares by latitude and longitude, so a repeated position is
                        // dropped together with its details, which keeps both lists the same
                        // length; e.g. three readings at one parked spot give one marker.
                        if (Allmaplist.contains(mark) != true) {
                            // set data in vehicle object
                            Vehicle data = new Vehicle();
                            data.setStatus(status);
                            data.setDate(date);
                            data.setSpeed(speed);
                            data.setAddress(address);
                            data.setTime(time);
                            // Joins the raw strings, e.g. "1.5" and "2.5" become "1.5 / 2.5".
                            data.setGps(lat.concat(" / ").concat(longt));
                            // add in arraylists
                            Allmaplist.add(new LatLng(dlat, dlong));
                            info_windows.add(data);
                        }
                    }
                }else {
                    no_data=true;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /********************************* get data from server*****************************************************/
    public  class Get_All_Markers extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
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
            // On the first load the dialog from get_vehicles is still showing, so a new one is
            // only created for later loads.
            if (first_run) {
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
            // Both checks are needed: no_data covers an empty data array, isEmpty covers a failed
            // request or a non-success answer.
            if(no_data || Allmaplist.isEmpty()){
                pd.dismiss();
                Toast.makeText(TrackActivity.this,"No data found",Toast.LENGTH_SHORT).show();
            }else {
                labels.setVisibility(View.VISIBLE);
                listingAdapter.notifyDataSetChanged();
                plot_markers(Allmaplist, info_windows);
            }
            // From here on each load opens and closes its own dialog.
            first_run=true;
        }
    }


    /***************************************** Click listener********************************************/
    @Override
    public void onClick(View view) {

        // Opens the date picker; this method does not reload the route itself.
        if (view.getId() == R.id.btn_date) {
            DialogFragment newFragment = new MyDatePickerFragment();
            newFragment.show(getSupportFragmentManager(), "date picker");
        }
    }


    @Override
    public void onMapReady(GoogleMap map) {
        // Stored for the spinner listener and plot_markers, which use it after this callback.
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setOnInfoWindowClickListener(this);
    }

    /****************************************server call*********************************************/
    private void get_vehicles() {
        pd = new ProgressDialog(this,R.style.MyAlertDialogStyle);
        pd.setMessage("por favor espera......");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        String url ="http://203.0.113.10/tracking/MobileServiceXXXX.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parse_vehicle_data(response);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.dismiss();
                        Toast.makeText(TrackActivity.this, "No Server Response", Toast.LENGTH_SHORT).show();

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The company comes from the "empresa" preference, null when it is not stored.
                params.put("company", pref.getString("empresa", null));
                params.put("action", "get_vehicles");
                return params;
            }
        };
        // A new queue is created for this single request.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(request);
    }
    /**
     * Appends one Vehicle per entry of the "conductores" array, with its plate and tracker id;
     * vehicle_list is not cleared first, as this runs once per onCreate.
     */
    private void parse_vehicle_data(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            String res = jObj.getString("success");

            if (res.equals("1")) {
                JSONArray plate_array = jObj.getJSONArray("conductores");
                for (int j = 0; j < plate_array.length(); j++) {
                    JSONObject object = plate_array.getJSONObject(j);
                    String plate = object.getString("placa");
                    String tracking_id = object.getString("idtracker");
                    Vehicle vehicle_data = new Vehicle();
                    vehicle_data.setPlaca(plate);
                    vehicle_data.setTracking_id(tracking_id);
                    vehicle_list.add(vehicle_data);
                }
            }
            // without vehicles there is no plate to choose, nor a route to wait for
            if (vehicle_list.isEmpty()) {
                pd.dismiss();
            } else {
                // The dialog stays open here; the first route load dismisses it.
                addvalues();
            }
        } catch (JSONException e) {
            // A malformed answer closes the dialog and leaves the spinner empty.
            e.printStackTrace();
            pd.dismiss();
        }
    }

}

/*
 * Shows one vehicle's recorded route for a chosen day on a Google map, with a table of its points.
 * On create it fetches the company's vehicles and fills a plate spinner, and each selection runs
 * Get_All_Markers. That task reads the spinner position on the UI thread and posts the tracker id
 * and date from a background thread. It fills Allmaplist and info_windows in step, one Vehicle per
 * distinct point. Back on the UI thread it rebuilds the table and, when points exist, draws start,
 * middle and end markers joined by a polyline and fits the camera to them. The progress dialog in
 * pd spans each load.
 */
package com.weltavan.admin.gpsrojasperu;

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
 * Acts as the map's ready callback, the date button's click listener and the info window click
 * listener.
 */
public class TrackActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    private ArrayList<Vehicle> vehicle_list = new ArrayList<>();
    private Spinner platesSpinner;
    private SharedPreferences pref;
    private ProgressDialog pd;
    private List<Polyline> polylines = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayout labels;
    private LinearLayoutManager layoutManager;
    private TableAdapter listingAdapter;
    /**
     * False until the first route load finishes; while false, Get_All_Markers reuses the dialog
     * that get_vehicles opened instead of opening its own.
     */
    Boolean first_run = false;
    /**
     * Collects every plotted point so the camera can fit them all; replaced with an empty builder
     * before each load so an earlier route does not widen the bounds.
     */
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    String url = "http://203.0.113.10/ws2019/draw.php";
    public GoogleMap googleMap;
    /**
     * Written on the background thread by getmarkersFromServer; result holds the whole response
     * body that the JSON parse then reads.
     */
    private String line = null;
    private String result = null;
    /**
     * Route points in server order without repeats; entry i matches info_windows entry i, which
     * plot_markers relies on when tagging markers.
     */
    public ArrayList<LatLng> Allmaplist = new ArrayList<LatLng>();
    private ArrayList<Vehicle> info_windows = new ArrayList<Vehicle>();
    public ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Set true when the server answers success with an empty data array and false when it sends
     * points; a failed request leaves it unchanged.
     */
    private boolean no_data = false;
    MarkerOptions start_marker;
    MarkerOptions end_marker;
    Marker currentMarker = null;
    /**
     * Spinner position captured on the UI thread in onPreExecute and read on the worker thread to
     * pick the vehicle.
     */
    int pos;
    private Button date;
    public AppCompatTextView date_txt;
    /**
     * Day sent to the server and shown; mMonth holds the 1-based month, unlike Calendar.MONTH.
     */
    public int mDay;
    public int mMonth;
    public int mYear;
    public Boolean item_clicked = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);
        platesSpinner = findViewById(R.id.plates);
        recyclerView = findViewById(R.id.markers_rv);
        labels = findViewById(R.id.relativeLayout1);
        // Labels stay hidden until a route with points is drawn.
        labels.setVisibility(View.GONE);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // googleMap stays null until onMapReady runs, and the spinner listener and plot_markers
        // both use it.
        mapFragment.getMapAsync(this);
        pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        get_vehicles();

    }

    /**
     * Called only with a non-empty vehicle_list; the spinner lists plates in vehicle_list order,
     * so a spinner position is also an index into vehicle_list.
     */
    private void addvalues() {
        List<String> list = new ArrayList<String>();
        int i = 0;
        while (i < vehicle_list.size()) {

            list.add(vehicle_list.get(i).getPlaca());
            i++;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        platesSpinner.setAdapter(dataAdapter);
        // A Spinner also reports its initial selection, so the first plate's route loads without a
        // tap, still under the dialog opened by get_vehicles.
        platesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection starts from an empty map with no padding and hidden labels; the
                // point lists are emptied in onPreExecute.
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
        // getSelectedItem is non-null here because the adapter was just given at least one plate.
        listingAdapter = new TableAdapter(this, info_windows, platesSpinner.getSelectedItem().toString());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(listingAdapter);

        Calendar c = Calendar.getInstance();

        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        // Calendar.MONTH counts from 0, so March gives 2 and this makes it 3, the form sent in
        // start_date.
        mMonth = mMonth+1;
        mDay = c.get(Calendar.DAY_OF_MONTH);

        date_txt = findViewById(R.id.date_txt);
        date = findViewById(R.id.btn_date);
        date.setOnClickListener(this);
        // Shown day first, without zero padding.
        date_txt.setText(mDay+"/"+mMonth+"/"+mYear);
    }


    @Override
    public void onInfoWindowClick(Marker marker) {

        // A tap on an open info window only closes it.
        marker.hideInfoWindow();

    }

    /**
     * Needs at least one point, since it reads index 0 and the last index directly; onPostExecute
     * calls it only when Allmaplist is non-empty. With one point the start and end markers sit on
     * the same spot; with n points, n-2 yellow markers lie between them.
     */
    private void plot_markers(ArrayList<LatLng> all_points, ArrayList<Vehicle> all_info) {

        LatLng start_point = new LatLng(all_points.get(0).latitude, all_points.get(0).longitude);
        start_marker = new MarkerOptions();
        start_marker.position(start_point);
        start_marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

        currentMarker = googleMap.addMarker(start_marker);
        markers.add(currentMarker);
        // The map uses one info window adapter for all its markers; each marker's tag carries the
        // Vehicle whose details it shows.
        RouteInfoWindowGoogleMap adapter = new RouteInfoWindowGoogleMap(this);
        googleMap.setInfoWindowAdapter(adapter);

        currentMarker.setTag(all_info.get(0));
        builder.include(all_points.get(0));


        // Skips the first and last points, which get their own green and red markers.
        for (int j = 1; j < all_points.size() - 1; j++) {
            MarkerOptions marker = new MarkerOptions();

            marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
            marker.position(all_points.get(j));
            builder.include(all_points.get(j));

            currentMarker = googleMap.addMarker(marker);
            adapter = new RouteInfoWindowGoogleMap(this);
            googleMap.setInfoWindowAdapter(adapter);
            currentMarker.setTag(all_info.get(j));
            markers.add(currentMarker);
        }


        LatLng end_point = new LatLng(all_points.get(all_points.size() - 1).latitude, all_points.get(all_points.size() - 1).longitude);

        end_marker = new MarkerOptions();
        end_marker.position(end_point);
        end_marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));

        currentMarker = googleMap.addMarker(end_marker);
        markers.add(currentMarker);
        adapter = new RouteInfoWindowGoogleMap(this);
        googleMap.setInfoWindowAdapter(adapter);
        currentMarker.setTag(all_info.get(all_info.size() - 1));

        builder.include(all_points.get(all_points.size() - 1));

        // Final copy for the listener: a later tap on the map closes the end marker's info window.
        final Marker lastMarker = currentMarker;
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                lastMarker.hideInfoWindow();
            }
        });


        // The line joins all points in server order, with repeated positions already dropped.
        PolylineOptions polyoption = new PolylineOptions();
        polyoption.color(Color.parseColor("#D50000"));
        polyoption.width(10);
        polyoption.addAll(all_points);
        googleMap.addPolyline(polyoption);
        // Dismissed here rather than in onPostExecute, so the dialog stays up until drawing is
        // done.
        pd.dismiss();

        // the include method will calculate the min and max bound.
        LatLngBounds bounds = builder.build();
        // Bounds span every included point; 200 is the padding in pixels around them.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));


    }

    @Override
    public void onClick(View v) {

        // Only the date button is wired to this listener; the picker is shown under the tag "date
        // picker".
        if (v.getId() == R.id.btn_date) {
            DialogFragment newFragment = new MyDatePickerFragment();
            newFragment.show(getSupportFragmentManager(), "date picker");
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept for the spinner listener and plot_markers.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.setOnInfoWindowClickListener(this);

    }


    /**
     * Opens the dialog that stays up through the first route load, then posts the company and
     * action with Volley. Volley delivers responses on the main thread, so the parse can touch
     * views.
     */
    private void get_vehicles() {
        pd = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pd.setMessage("por favor espera......");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        StringRequest req = new StringRequest(Request.Method.POST, "http://203.0.113.10/ws2019/MobileServiceXXXX.php", new Response.Listener<String>() {


            @Override
            public void onResponse(String response) {

                parse_vehicle_data(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network or server error the dialog closes and the spinner stays empty.
                pd.dismiss();

                Toast.makeText(TrackActivity.this, "No Server Response", Toast.LENGTH_SHORT).show();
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
        // A new request queue is created for this single request.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(req);

    }


    /**
     * Adds one Vehicle with plate and tracker id per "conductores" entry, but only when success is
     * "1". A missing key or malformed body throws JSONException, which closes the dialog; entries
     * added before the failing one remain and the spinner is not filled.
     */
    private void parse_vehicle_data(String response) {
        try {
            JSONObject jResponse = new JSONObject(response);

            if (jResponse.getString("success").equals("1")) {


                JSONArray conductores = jResponse.getJSONArray("conductores");
                for (int i = 0; i < conductores.length(); i++) {
                    JSONObject job = conductores.getJSONObject(i);
                    String placa = job.getString("placa");
                    String tracking_id = job.getString("idtracker");

                    Vehicle vehicle = new Vehicle();
                    vehicle.setPlaca(placa);
                    vehicle.setTracking_id(tracking_id);
                    vehicle_list.add(vehicle);

                }

            }
            // without vehicles there is no plate to choose, nor a route to wait for
            if (vehicle_list.isEmpty()) {
                pd.dismiss();
            } else {
                addvalues();
            }


        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }

    }

    /**
     * AsyncTask for all markers
     */

    public class Get_All_Markers extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on a worker thread and touches no views; its results land in the shared lists that
         * onPostExecute reads after it returns.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            getmarkersFromServer();
            return null;
        }

        @Override
        protected void onPreExecute() {

            // Read here because spinner state belongs to the UI thread; getmarkersFromServer uses
            // pos later.
            pos = platesSpinner.getSelectedItemPosition();
            // a plate or a day shows only its own points; the table lets go of them while they load
            info_windows.clear();
            Allmaplist.clear();
            markers.clear();
            builder = new LatLngBounds.Builder();
            recyclerView.setAdapter(null);
            // After the first load, each load opens its own dialog, which plot_markers or the
            // no-data branch closes.
            if(first_run) {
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
        protected void onPostExecute(Void v) // the result parameter of the doInBackground method is passed here as the v
        {
            super.onPostExecute(v);
            // the table shows the loaded points, under that plate
            listingAdapter = new TableAdapter(TrackActivity.this, info_windows, platesSpinner.getSelectedItem().toString());
            recyclerView.setAdapter(listingAdapter);

            // Empty covers an empty data array, a success value other than "1" and a failed
            // request, since onPreExecute cleared the lists.
            if (no_data || Allmaplist.isEmpty()) {
                pd.dismiss();
                Toast.makeText(TrackActivity.this, "No data found", Toast.LENGTH_SHORT).show();

            } else {

                labels.setVisibility(View.VISIBLE);
                listingAdapter.notifyDataSetChanged();
                // plot_markers dismisses the dialog once the route is drawn.
                plot_markers(Allmaplist, info_windows);


            }
            // From now on each load opens its own dialog.
            first_run = true;

        }

    }


    /**
     * Runs on the worker thread. Posts the selected vehicle's tracker id and start_date as
     * year-month-day without padding, so month 3 and day 5 end in "-3-5", then reads the whole
     * body as ISO-8859-1 text into result.
     */
    public void getmarkersFromServer() {

        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url); // make sure the url is correct.
            //add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("device", vehicle_list.get(pos).getTracking_id()));
            nameValuePairs.add(new BasicNameValuePair("start_date", mYear + "-" + mMonth + "-" + mDay));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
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
            // Only success "1" is read; any other value leaves the lists empty and no_data as it
            // was.
            JSONObject js = new JSONObject(result);

            if (js.getString("success").equals("1")) {

                JSONArray data = js.getJSONArray("data");

                if (data.length() != 0) {
                    no_data = false;
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject job = data.getJSONObject(i);
                        String latx = job.getString("latx");
                        String longt = job.getString("longt");
                        String status = job.getString("status");
                        String date = job.getString("date");
                        String speed = job.getString("speed");
                        String address = job.getString("address");
                        String time = job.getString("time");


                        // Coordinates arrive as strings and are parsed to doubles.
                        final LatLng lat_lng = new LatLng(Double.parseDouble(latx), Double.parseDouble(longt));


                        // LatLng equality compares latitude and longitude, so a position repeated
                        // anywhere in the day is kept once, with the details of its first
                        // appearance. Both lists are appended together so their indexes stay
                        // matched. contains scans the list, so the check grows with the number of
                        // points.
                        if (!(Allmaplist.contains(lat_lng))) {
                            Vehicle vehicle_info = new Vehicle();
                            vehicle_info.setStatus(status);
                            vehicle_info.setDate(date);
                            vehicle_info.setSpeed(speed);
                            vehicle_info.setAddress(address);
                            vehicle_info.setTime(time);
                            // Shown as the latitude and longitude text exactly as received, joined
                            // by " / ".
                            vehicle_info.setGps(latx.concat(" / ").concat(longt));
                            Allmaplist.add(lat_lng);
                            info_windows.add(vehicle_info);
                        }


                    }
                } else {
                    no_data = true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}

/*
 * Shows the last reported GPS position of one vehicle, or of a list of vehicles, on a Google map
 * and refreshes it every 40 seconds. onCreate reads the vehicle details and the item mode from the
 * launching intent, fills the map-type spinner and asks for the map. onMapReady wires the spinner
 * and starts the refresh loop. Each refresh clears the map, then either posts one Volley request
 * handled by parse_data or runs Get_All_Vehicles, whose background pass fetches every vehicle in
 * turn and hands three parallel lists to plot_markers. The loop is a Handler runnable that reposts
 * itself, is removed in onPause and onBackPressed, and is posted again in onResume.
 */
package com.weltavan.admin.losgemelosperu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.admin.gpsrojasperu.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.weltavan.admin.losgemelos2019.CustomInfoWindowGoogleMap;
import com.weltavan.admin.losgemelos2019.Vehicle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap map;
    /**
     * Endpoint for both fetch paths; each request to it posts the tracker id, the action and the
     * company name read from the saved preferences.
     */
    String url = "http://203.0.113.10/gps/MobileServiceXXXX.php";
    private SharedPreferences pref;
    private GoogleApiClient googleApiClient;
    private SupportMapFragment mapFragment;
    /**
     * Single-vehicle details copied from the intent in onCreate; item selects the refresh mode and
     * must be non-null once the map is ready, because every refresh calls equals on it.
     */
    private String tracking_id, vehicle_name, address, person, vehicle, speed,
            driver, item, date;
    /**
     * One progress dialog shared by both fetch paths; each fetch creates a new one and stores it
     * here, and the end of that fetch dismisses whichever dialog is current.
     */
    private ProgressDialog pd;
    private ArrayList<Vehicle> vehicle_list;
    private Spinner mapSpinner;
    private static final String TAG = MapsActivity.class.getSimpleName();
    /**
     * Last marker added to the map; parse_data's delayed icon swap and its click handler read this
     * field when they run, not when they were created.
     */
    Marker m;
    /********* For intervaled tasks **********/
    private Handler mHandler;
    private int mInterval = 40000; // 40 seconds

    /**
     * Collects every plotted point for the camera fit in plot_markers;
     * Get_All_Vehicles.onPreExecute puts in a fresh builder so that positions from earlier
     * refreshes do not widen the bounds.
     */
    LatLngBounds.Builder bld = new LatLngBounds.Builder();
    LatLngBounds bounds = null;
    Double pos_lat = null, pos_lon = null;
    /**
     * Scratch fields for getPositionsFromServer: line holds each line as it is read, and result
     * holds the whole body of the latest successful response.
     */
    String result = null;
    String line = null;
    /**
     * Parallel lists filled together by getPositionsFromServer, one entry per location, so index k
     * in each list describes the same marker; markers holds null where an icon download failed.
     */
    public ArrayList<LatLng> Allmaplist = new ArrayList<LatLng>();
    private ArrayList<Vehicle> info_windows = new ArrayList<Vehicle>();
    private ArrayList<Bitmap> markers = new ArrayList<Bitmap>();
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        tracking_id = getIntent().getStringExtra("tracking_id");
        pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        vehicle_name = getIntent().getStringExtra("vehicle_name");
        address = getIntent().getStringExtra("address");
        person = getIntent().getStringExtra("person_pic");
        vehicle = getIntent().getStringExtra("vehicle_pic");
        driver = getIntent().getStringExtra("driver_name");
        item = getIntent().getStringExtra("item");
        // Vehicles iterated by the all and selected modes, so this extra must be present whenever
        // item is one of those modes.
        vehicle_list = getIntent().getParcelableArrayListExtra("vehicle_list");
        mapSpinner = findViewById(R.id.mapviews);
        addvalues();
        mHandler = new Handler();
        // One Volley queue for the activity's lifetime, stopped in onDestroy.
        queue = Volley.newRequestQueue(this);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Spinner wiring and the first refresh wait for onMapReady, since both need map to be set.
        mapFragment.getMapAsync(this);


    }

    private void addvalues() {
        // Spinner labels; onMapReady matches them case-insensitively, so renaming one here needs
        // the same change there. STREET selects the terrain map type.
        String[] map_types = new String[]{"NORMAL", "HYBRID",
                "SATELLITE", "STREET"};

        ArrayAdapter mapAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, map_types);
        mapAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapSpinner.setAdapter(mapAdapter);
    }

    /**
     * Refresh step run by the Handler. It clears all markers, starts a fetch for the current mode
     * and reposts itself, so it runs every mInterval ms until it is removed. Any mode other than
     * all, single or selected just leaves the map empty until the next run.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(MapsActivity.this, "Refreshing map",
                    Toast.LENGTH_SHORT).show();
            map.clear();
            if (item.equals("all")) {
                new Get_All_Vehicles().execute();
            } else if (item.equals("single")) {
                getlocation();
            } else if (item.equals("selected")) {
                new Get_All_Vehicles().execute();
            }
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    /**
     * Does the same work as mStatusChecker but runs it at once, so the first positions appear
     * immediately and the periodic run starts 40 s later.
     */
    void startRepeatingTask() {
        map.clear();
        if (item.equals("all")) {
            new Get_All_Vehicles().execute();
        } else if (item.equals("single")) {
            getlocation();
        } else if (item.equals("selected")) {
            new Get_All_Vehicles().execute();
        }
        mHandler.postDelayed(mStatusChecker, mInterval);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady()");
        this.map = googleMap;
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.map.getUiSettings().setZoomControlsEnabled(false);
        this.map.getUiSettings().setZoomGesturesEnabled(true);
        this.map.getUiSettings().setCompassEnabled(false);
        // The listener is registered only after map exists, since each choice calls setMapType on
        // it.
        mapSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        String map_type = parent.getItemAtPosition(position)
                                .toString();
                        if (map_type.equalsIgnoreCase("NORMAL")) {
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        }
                        if (map_type.equalsIgnoreCase("HYBRID")) {
                            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        }
                        if (map_type.equalsIgnoreCase("SATELLITE")) {
                            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        }
                        if (map_type.equalsIgnoreCase("STREET")) {
                            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
        // The refresh loop first starts here, once map is non-null.
        startRepeatingTask();
    }

    // This function gets the vehicle name and vehicle id and add marker to map
    MarkerOptions markerOptions;

    /**
     * Fetches the single vehicle's last position with a Volley form POST. Volley delivers the
     * answer on the main thread to parse_data; an error dismisses the dialog and shows the error
     * text. The dialog is built after the request is queued, and both outcomes dismiss it.
     */
    private void getlocation() {

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parse_data(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(MapsActivity.this, error.toString(),
                        Toast.LENGTH_SHORT).show();
            }
        }) {

            // Pass Your Parameters here
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("idtracker", tracking_id);
                params.put("action", "last_position");
                // The company value comes from the "empresa" preference, or null if it was never
                // saved.
                params.put("company", pref.getString("empresa", null));
                return params;
            }

        };
        queue.add(request);

        pd = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pd.setMessage("Mapa de carga....... ");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
    }

    /**
     * Parses the last-position answer. Only when success equals the string "1" does it walk
     * locations, placing one marker per entry at the raw coordinates and animating the camera to
     * zoom 16 on it, so with several entries the camera ends on the last one. A JSONException
     * skips plotting and still dismisses the dialog.
     */
    private void parse_data(String response) {
        try {
            JSONObject jObject = new JSONObject(response);

            if (jObject.getString("success").equals("1")) {
                JSONArray jArray = jObject.getJSONArray("locations");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject loc = jArray.getJSONObject(i);

                    String latitude = loc.getString("-latx");
                    String longitude = loc.getString("-longt");
                    String date = loc.getString("date"); // date
                    String time = loc.getString("time"); // time
                    String speed = loc.getString("speed"); // speed

                    // plot markesr here
                    Double pos_lat = Double.parseDouble(latitude);
                    Double pos_lon = Double.parseDouble(longitude);

                    // the negated values are not used; coordinates keep their sign
                    if (pos_lat < 0) {
                        Double.valueOf(pos_lat * (-1));
                    }
                    if (pos_lon < 0) {
                        Double.valueOf(pos_lon * (-1));
                    }

                    LatLng latlong = new LatLng(pos_lat, pos_lon);
                    markerOptions = new MarkerOptions();
                    markerOptions.position(latlong);

                    // With no picture URL, the bundled car drawable is scaled to 100 by 80 px; for
                    // example, a 200 by 160 bitmap gets scale factors 0.5 and 0.5.
                    if (vehicle == null) {
                        Bitmap icon = BitmapFactory.decodeResource(
                                getResources(),
                                R.drawable.car);
                        int width = icon.getWidth();
                        int height = icon.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postScale((float) 100 / width, (float) 80
                                / height);
                        Bitmap resizedBitmap = Bitmap.createBitmap(icon, 0, 0,
                                width, height, matrix, true);
                        markerOptions.icon(BitmapDescriptorFactory
                                .fromBitmap(resizedBitmap));
                    } else {
                        // the picture loads off the main thread and then replaces the default pin
                        new AsyncTask<Void, Void, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(Void... params) {
                                // On IOException bmp stays null, so onPostExecute leaves the
                                // current icon unchanged.
                                Bitmap bmp = null;
                                try {
                                    URL url = new URL(vehicle);
                                    bmp = BitmapFactory.decodeStream(url
                                            .openConnection().getInputStream());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return bmp;
                            }

                            @Override
                            protected void onPostExecute(Bitmap bmp) {
                                if (bmp != null) {
                                    m.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
                                }
                            }
                        }.execute();
                    }
                    // Adding the marker also stores it in m, which the icon download and the click
                    // handler later read.
                    m = map.addMarker(markerOptions);
                    CustomInfoWindowGoogleMap customInfoWindow = new CustomInfoWindowGoogleMap(
                            MapsActivity.this);
                    // A new adapter object is installed on each pass, replacing the previous one
                    // for every marker on the map.
                    map.setInfoWindowAdapter(customInfoWindow);
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .zoom(16).target(latlong).build();
                    map.animateCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));
                    // The click listener covers the whole map, so each location replaces it and
                    // the last one set handles every marker click. It fills a Vehicle from the
                    // intent details plus this entry's speed, time and date, tags m with it and
                    // shows that window. Returning true suppresses the map's default click
                    // behaviour.
                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            Vehicle veh_dts = new Vehicle();
                            veh_dts.setPlaca(vehicle_name);
                            veh_dts.setSpeed(speed);
                            veh_dts.setTime(time);
                            veh_dts.setDate(date);
                            veh_dts.setAddress(address);
                            veh_dts.setFotoconductor(person);
                            veh_dts.setConductor(driver);
                            m.setTag(veh_dts);
                            m.showInfoWindow();
                            return true;
                        }

                    });
                }
            }
            if (pd != null) {
                pd.dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (pd != null) {
                pd.dismiss();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending refresh; a fetch that is already running still completes.
        mHandler.removeCallbacks(mStatusChecker);
    }

    @Override
    public void onResume() {
        super.onResume();
        // the refresh that onPause stopped runs again once the map is there
        if (map != null) {
            // The first resume happens before onMapReady, while map is null, so only
            // startRepeatingTask starts the loop then; later resumes schedule the next run 40 s
            // out.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads of the queue created in onCreate.
        queue.stop();
    }

    // This will plot all markers and will be called from below thread
    private void plot_markers(ArrayList<LatLng> points, ArrayList<Vehicle> details, ArrayList<Bitmap> marker_icon) {
        // Reads the three lists by the same index, so they must have equal length;
        // getPositionsFromServer keeps that true by adding to all three for each location.
        for (int k = 0; k < points.size(); k++) {
            markerOptions = new MarkerOptions();
            // a vehicle whose icon did not load keeps the default pin
            if (marker_icon.get(k) != null) {
                markerOptions
                        .icon(BitmapDescriptorFactory
                                .fromBitmap(marker_icon
                                        .get(k)));
            }
            markerOptions.position(points.get(k));
            // Each point is also fed to the bounds builder that onPreExecute reset.
            bld.include(points.get(k));
            m = map.addMarker(markerOptions);
            CustomInfoWindowGoogleMap customInfoWindow = new CustomInfoWindowGoogleMap(
                    MapsActivity.this);
            map.setInfoWindowAdapter(customInfoWindow);
            m.setTag(details.get(k));

            // Google Maps shows only one info window at a time, so after the loop only the last
            // marker's window stays open.
            m.showInfoWindow();
        }

        // building bounds without any included point throws
        if (!points.isEmpty()) {
            LatLngBounds bounds = bld.build();
            // The 200 px padding keeps markers at the edge away from the screen border.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
        }
    }

    /**
     * Execute thread starts here
     */

    public void getPositionsFromServer() {
        // Runs on the Get_All_Vehicles background thread. For each vehicle in list order it makes
        // a blocking form POST, reads the whole body as ISO-8859-1 text, parses it and appends one
        // entry per location to the three shared lists. A network failure skips that vehicle; a
        // JSON error drops that vehicle's remaining locations.
        HttpResponse response;

        for (int i = 0; i < vehicle_list.size(); i++) {
            try {
                // Each vehicle gets a new client, and the requests run one after another, so total
                // time grows with the size of the list.
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("idtracker", vehicle_list.get(i).getTracking_id()));
                nameValuePairs.add(new BasicNameValuePair("action", "last_position"));
                nameValuePairs.add(new BasicNameValuePair("company", pref.getString("empresa", null)));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = client.execute(post);

                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();

            } catch (Exception e) {
                Log.e("0Map", e.toString());
                // no answer for this vehicle: the last one's answer must not stand for it
                continue;
            }

            try {
                JSONObject jObject = new JSONObject(result);
                if (jObject.getString("success").equals("1")) {
                    JSONArray jArray = jObject.getJSONArray("locations");
                    for (int l = 0; l < jArray.length(); l++) {
                        JSONObject loc = jArray.getJSONObject(l);

                        String latitude = loc.getString("-latx");
                        String longitude = loc.getString("-longt");
                        String date = loc.getString("date"); // date
                        String time = loc.getString("time"); // time
                        String speed = loc.getString("speed"); // speed

                        Double lat = Double.parseDouble(latitude);
                        Double lon = Double.parseDouble(longitude);

                        if (lat < 0) {
                            pos_lat = lat * (-1);
                        }
                        if (lon < 0) {
                            pos_lon = lon * (-1);
                        }

                        // The marker uses the unmodified, signed coordinates.
                        LatLng latlong = new LatLng(lat, lon);

                        // Store vehicle details in an array
                        Vehicle veh_dts = new Vehicle();
                        // The title joins placa, marca and modelo with single spaces; for example,
                        // parts "A", "B" and "C" give "A B C".
                        veh_dts.setPlaca(vehicle_list.get(i).getPlaca()+" "+
                                vehicle_list.get(i).getMarca()+" "+
                                vehicle_list.get(i).getModelo());
                        veh_dts.setSpeed(speed);
                        veh_dts.setDate(date);
                        veh_dts.setTime(time);
                        veh_dts.setAddress(vehicle_list.get(i).getAddress());
                        veh_dts.setFotoconductor(vehicle_list.get(i).getFotoconductor());
                        veh_dts.setConductor(vehicle_list.get(i).getConductor());

                        Bitmap bmp = null;
                        // With no icon URL, the car drawable is scaled to 100 by 80 px as in
                        // parse_data. Otherwise the icon is downloaded here on the background
                        // thread and stays null on IOException.
                        if (vehicle_list.get(i).getIcono() == null) {
                            Bitmap icon = BitmapFactory
                                    .decodeResource(
                                            getResources(),
                                            R.drawable.car);
                            int width = icon.getWidth();
                            int height = icon.getHeight();
                            Matrix matrix = new Matrix();
                            matrix.postScale((float) 100 / width,
                                    (float) 80 / height);
                            bmp = Bitmap.createBitmap(icon, 0, 0, width,
                                    height, matrix, true);
                        } else {
                            try {
                                URL url = new URL(vehicle_list.get(i).getIcono());
                                bmp = BitmapFactory
                                        .decodeStream(url
                                                .openConnection()
                                                .getInputStream());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // All three lists grow together, so plot_markers can pair them by index.
                        Allmaplist.add(latlong);
                        info_windows.add(veh_dts);
                        markers.add(bmp);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background fetch for the all and selected modes. onPreExecute and onPostExecute run on the
     * main thread, so the shared lists are cleared and read there, while doInBackground fills them
     * in between.
     */
    private class Get_All_Vehicles extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            getPositionsFromServer();
            return null;
        }

        @Override
        protected void onPreExecute() {
            // each refresh plots only the positions it fetched
            Allmaplist.clear();
            info_windows.clear();
            markers.clear();
            bld = new LatLngBounds.Builder();
            pd = new ProgressDialog(MapsActivity.this, R.style.MyAlertDialogStyle);
            pd.setMessage("Mapa de carga..... ");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setIndeterminate(true);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before plotting, and markers are drawn from whatever the
            // background pass collected, which may be nothing.
            if (pd != null) {
                pd.dismiss();
            }
            plot_markers(Allmaplist, info_windows, markers);
        }

    }

    @Override
    public void onBackPressed() {
        // Besides going back, this removes the pending refresh and the dialog, then opens
        // VehicleListActivity and finishes this activity.
        super.onBackPressed();
        /******** Destroy handlers ********/
        mHandler.removeCallbacks(mStatusChecker);
        if (pd != null)
            pd.dismiss();
        pd = null;
        Intent back = new Intent(MapsActivity.this, VehicleListActivity.class);
        startActivity(back);
        finish();
    }

}

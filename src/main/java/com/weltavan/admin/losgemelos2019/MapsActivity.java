/*
 * Shows the last reported GPS positions of one vehicle or of a list of vehicles on a Google map,
 * and redraws them every 40 seconds. The launching Intent picks the mode through "item" and
 * supplies either one tracking id with its display texts, or a parcelable vehicle list. Once
 * onMapReady runs, startRepeatingTask clears the map and starts a fetch, then schedules
 * mStatusChecker, which repeats that step on mHandler. For one vehicle, getlocation sends a Volley
 * POST and parse_data draws the answer. For a list, Get_All_Vehicles runs getPositionsFromServer
 * off the main thread to fill three index-aligned lists, then plot_markers draws them and fits the
 * camera. onPause and onBackPressed remove the pending refresh, and onResume schedules it again.
 */
package com.weltavan.admin.losgemelos2019;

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
import com.google.android.gms.maps.CameraUpdate;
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
    private static final String TAG = MapsActivity.class.getSimpleName();
    /**
     * Endpoint that both fetch paths POST to; every request sends the form fields idtracker,
     * action=last_position and company.
     */
    String url = "http://203.0.113.10/fleet/MobileServiceXXXX.php";

    private GoogleMap map;
    private GoogleApiClient googleApiClient;
    private SupportMapFragment mapFragment;
    private Spinner mapSpinner;
    MarkerOptions markerOptions;


    /**
     * Time interval in milliseconds between map refreshes
     */
    private int mInterval = 40000;
    /**
     * Created in onCreate on the main thread, so mStatusChecker runs there, where the map may be
     * changed.
     */
    private Handler mHandler;
    /**
     * Shared progress dialog: each fetch replaces it with a new one, and the response paths
     * dismiss whichever dialog the field holds at that moment.
     */
    private ProgressDialog pd;
    /**
     * Most recently added marker; the icon download and the click listener in parse_data act on
     * this field, not on the marker they were created for.
     */
    Marker marker;
    private String tracking_id;
    private String item;
    private ArrayList<Vehicle> vehicle_list;
    /**
     * Collects every plotted position so plot_markers can fit the camera; Get_All_Vehicles
     * replaces it at the start of each run.
     */
    LatLngBounds.Builder bld = new LatLngBounds.Builder();
    LatLngBounds bounds = null;

    Double pos_lat = null;
    Double pos_lon = null;
    /**
     * Response body of the latest request in getPositionsFromServer; line holds the reader's
     * current line while the body is read.
     */
    String result = null;
    String line = null;
    /**
     * Index-aligned with info_windows and markers: entry i of each describes the same location.
     * They are filled on the background thread and read by plot_markers after the task finishes.
     */
    public ArrayList<LatLng> Allmaplist = new ArrayList<>();
    private ArrayList<Vehicle> info_windows = new ArrayList<>();
    private ArrayList<Bitmap> markers = new ArrayList<>();

    private String speed;
    private String date;
    private String vehicle_name;
    private String address;
    private String person;
    private String vehicle;
    private String driver;
    private SharedPreferences pref;
    private RequestQueue queue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // tracking_id and the display strings below serve the single-vehicle mode; vehicle_pic,
        // when present, is a URL that the marker icon is downloaded from.
        tracking_id = getIntent().getStringExtra("tracking_id");
        pref = getSharedPreferences("MyPref",MODE_PRIVATE);
        vehicle_name = getIntent().getStringExtra("vehicle_name");
        address = getIntent().getStringExtra("address");
        person = getIntent().getStringExtra("person_pic");
        vehicle = getIntent().getStringExtra("vehicle_pic");
        driver = getIntent().getStringExtra("driver_name");

        // Mode switch compared against "all", "single" and "selected"; "all" and "selected" both
        // fetch every entry of vehicle_list.
        item = getIntent().getStringExtra("item");
        vehicle_list = getIntent().getParcelableArrayListExtra("vehicle_list");

        mapSpinner = findViewById(R.id.mapviews);
        // Runs after mapSpinner is found, because it sets that spinner's adapter.
        addvalues();

        mHandler = new Handler();
        queue = Volley.newRequestQueue(this);

        // Nothing is fetched until onMapReady, because every fetch path draws on map.
        SupportMapFragment mapFragment =
                (SupportMapFragment)getSupportFragmentManager()
                        .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * The labels must match the strings compared in onItemSelected; "STREET" selects the terrain
     * map type.
     */
    private void addvalues() {
        // Spinner Drop down elements
        String names[] = {"NORMAL", "HYBRID", "SATELLITE", "STREET"};

        // Creating adapter for spinner
        ArrayAdapter<String> mapAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);

        // Drop down layout style - list view with radio button
        mapAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mapSpinner.setAdapter(mapAdapter);
    }

    /**
     * Each run clears the markers, starts one fetch for the current mode and schedules itself
     * again, so it repeats every mInterval until removeCallbacks is called.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(MapsActivity.this, "Refreshing map", Toast.LENGTH_SHORT).show();
            // The fetch below is asynchronous, so the map stays empty until its response is drawn.
            map.clear();
            if(item.equals("all")){
                new Get_All_Vehicles().execute();
            }else if(item.equals("single")){
                getlocation();
            }else if(item.equals("selected")){
                new Get_All_Vehicles().execute();
            }

            // Scheduled whether or not the fetch just started has finished.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

     /**
      * Same step as one run of mStatusChecker, without the toast; it is called from onMapReady so
      * the first positions appear at once instead of after 40 s.
      */
     void startRepeatingTask() {
        map.clear();
         if(item.equals("all")){
             new Get_All_Vehicles().execute();
         }else if(item.equals("single")){
             getlocation();
         }else if(item.equals("selected")){
             new Get_All_Vehicles().execute();
         }
        mHandler.postDelayed(mStatusChecker, mInterval);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady()");
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(false);

        // Attached here rather than in onCreate because the handler calls map.setMapType, and map
        // is only assigned in this method.
        mapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Chosen by label text; for example, picking "HYBRID" matches only the second test
                // and sets MAP_TYPE_HYBRID.
                String map_type = parent.getItemAtPosition(position).toString();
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
         startRepeatingTask();
    }

    /**
     * POSTs the last-position request for tracking_id. Volley delivers the callbacks on the main
     * thread after this method returns, so pd is already assigned when parse_data or the error
     * listener dismisses it.
     */
    private void getlocation() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parse_data(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(MapsActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("idtracker", tracking_id);
                params.put("action", "last_position");
                // Company code from the "empresa" preference, or null when it was never stored.
                params.put("company",pref.getString("empresa",null));

                return params;
            }
        };
        queue.add(stringRequest);

        /*Progress Dialog*/
        pd = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pd.setMessage("Mapa de carga....... ");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
    }

    /**
     * Expects {"success":"1","locations":[...]}. It adds one marker per location and animates the
     * camera to each one in turn, so with several locations the view and the marker field end on
     * the last one. Any other success value only dismisses the dialog.
     */
    private void parse_data(String data) {
        try {
            JSONObject jObj = new JSONObject(data);
            if (jObj.getString("success").equals("1")) {
                JSONArray posarray = jObj.getJSONArray("locations");
                for (int i = 0; i < posarray.length(); i++) {
                    JSONObject posobject = posarray.getJSONObject(i);
                    String lat = posobject.getString("-latx");
                    String lon = posobject.getString("-longt");
                    String date = posobject.getString("date");
                    String time = posobject.getString("time");
                    String speed = posobject.getString("speed");

                    Double pos_lat = Double.parseDouble(lat);
                    Double pos_lon = Double.parseDouble(lon);
                    if (pos_lat < 0) {
                        double rev_lat = pos_lat * -1;
                    }
                    if (pos_lon < 0) {
                        double rev_lon = pos_lon * -1;
                    }
                    LatLng mypos = new LatLng(pos_lat, pos_lon);
                    markerOptions = new MarkerOptions();
                    markerOptions.position(mypos);
                    // Without a vehicle_pic URL, the bundled car drawable is scaled for the
                    // marker.
                    if (vehicle == null) {
                        Bitmap bitmap;
                        int width, height;
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car);
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                        Matrix matrix = new Matrix();
                        int newWidth = 100;
                        int newHeight = 80;
                        // Scale factors that bring any source image to 100x80 px; for example, a
                        // 200x160 drawable gives 0.5 and 0.5.
                        float scaleWidth = ((float) newWidth) / width;
                        float scaleHeight = ((float) newHeight) / height;
                        matrix.postScale(scaleWidth, scaleHeight);
                        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                width, height, matrix, true);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap));

                    } else {
                        // the picture loads off the main thread and then replaces the default pin
                        new AsyncTask<Void, Void, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(Void... voids) {
                                Bitmap bitmap = null;
                                try {
                                    // Runs on a worker thread; an IOException leaves bitmap null,
                                    // and onPostExecute then keeps the pin.
                                    URL url = new URL(vehicle);
                                    InputStream inputStream = url.openConnection().getInputStream();
                                    bitmap = BitmapFactory.decodeStream(inputStream);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return bitmap;
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                if (bitmap != null) {
                                    // Reads the marker field when the download ends, so the icon
                                    // goes on whatever marker it holds at that time.
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                }
                            }
                        }.execute();
                    }

                    // With a picture URL, the marker first shows the default pin until the
                    // download replaces its icon.
                    marker = map.addMarker(markerOptions);
                    // The map keeps a single adapter, so each call replaces the one set before.
                    CustomInfoWindowGoogleMap customInfoWindow = new CustomInfoWindowGoogleMap(this);
                    map.setInfoWindowAdapter(customInfoWindow);

                    // Centres on this location at zoom 16, street level.
                    CameraPosition cameraPosition = new CameraPosition.Builder().zoom(16).target(mypos).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    // Builds the window data from this location's speed, date and time and the
                    // Intent's texts, tags it on the marker field and opens its window. Returning
                    // true stops the map's default click handling.
                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            Vehicle vehicle = new Vehicle();
                            vehicle.setPlaca(vehicle_name);
                            vehicle.setSpeed(speed);
                            vehicle.setTime(time);
                            vehicle.setDate(date);
                            vehicle.setAddress(address);
                            vehicle.setFotoconductor(person);
                            vehicle.setConductor(driver);
                            MapsActivity.this.marker.setTag(vehicle);
                            MapsActivity.this.marker.showInfoWindow();
                            return true;
                        }
                    });
                }

            }
            // Reached after all markers are added, and also when success is not "1".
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
        // Only the scheduled refresh is removed; a request already sent still delivers its
        // response.
        mHandler.removeCallbacks(mStatusChecker);
    }

    @Override
    public void onResume() {
        super.onResume();
        // the refresh that onPause stopped runs again once the map is there
        if (map != null) {
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this activity's Volley queue so no further queued requests are dispatched.
        queue.stop();
    }

    /*Adding markers to the google map*/
    private void plot_markers(ArrayList<LatLng> All_list, ArrayList<Vehicle> infowindows, ArrayList<Bitmap> markerslist) {
        // Guards bld.build(), which throws when no point has been included, for example when every
        // request failed.
        if (All_list.size() > 0) {
            for (int i = 0; i < All_list.size(); i++) {
                markerOptions = new MarkerOptions();
                // a vehicle whose icon did not load keeps the default pin
                if (markerslist.get(i) != null) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerslist.get(i)));
                }
                markerOptions.position(All_list.get(i));

                bld.include(All_list.get(i));

                marker = map.addMarker(markerOptions);
                CustomInfoWindowGoogleMap customInfoWindow = new CustomInfoWindowGoogleMap(this);
                map.setInfoWindowAdapter(customInfoWindow);

                marker.setTag(infowindows.get(i));
                marker.showInfoWindow();
            }

            LatLngBounds bounds = bld.build();
            CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds, 200);
            map.animateCamera(camera);
        }

    }

    /*AsycnTask*/
    private class Get_All_Vehicles extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // each refresh plots only the positions it fetched
            Allmaplist.clear();
            info_windows.clear();
            markers.clear();
            bld = new LatLngBounds.Builder();

            // Created here, on the main thread, before the blocking requests start.
            pd = new ProgressDialog(MapsActivity.this, R.style.MyAlertDialogStyle);
            pd.setMessage("Mapa de carga..... ");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setIndeterminate(true);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
           getPositionsFromServer();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd != null) {
                pd.dismiss();
            }
            // Plotted after the dialog closes; an empty result draws nothing and leaves the camera
            // where it was.
            plot_markers(Allmaplist, info_windows,markers);
        }
    }

    /*Connection establishment and retrieving the data from the server*/
    public void getPositionsFromServer() {
        for (int j = 0; j < vehicle_list.size(); j++) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new BasicNameValuePair("idtracker", vehicle_list.get(j).getTracking_id()));
                params.add(new BasicNameValuePair("action", "last_position"));
                params.add(new BasicNameValuePair("company",pref.getString("empresa",null)));
                httpPost.setEntity(new UrlEncodedFormEntity(params));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpentity = httpResponse.getEntity();
                InputStream is = httpentity.getContent();
                // The 8-character reader buffer only limits each read; lines are rejoined with
                // "\n", so the parsed JSON is unchanged.
                BufferedReader read = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder strings = new StringBuilder();
                while ((line = read.readLine()) != null) {
                    strings.append(line + "\n");
                }
                is.close();
                result = strings.toString();
            } catch (Exception e) {
                Log.e("0Map", e.toString());
                // no answer for this vehicle: the last one's answer must not stand for it
                continue;
            }

            try {
                // Same response shape as in parse_data.
                JSONObject jObj = new JSONObject(result);
                if (jObj.getString("success").equals("1")) {
                    JSONArray posarray = jObj.getJSONArray("locations");
                    for (int i = 0; i < posarray.length(); i++) {
                        JSONObject posobject = posarray.getJSONObject(i);
                        String lat = posobject.getString("-latx");
                        String lon = posobject.getString("-longt");
                        String date = posobject.getString("date");
                        String time = posobject.getString("time");
                        String speed = posobject.getString("speed");

                        Double pos_lat = Double.parseDouble(lat);
                        Double pos_lon = Double.parseDouble(lon);
                        if (pos_lat < 0) {
                            this.pos_lat = pos_lat * -1;
                        }
                        if (pos_lon  < 0) {
                            this.pos_lon = pos_lon*-1;
                        }
                        LatLng mypos = new LatLng(pos_lat, pos_lon);
                        Vehicle mapinfo = new Vehicle();
                        // Window title joins getPlaca, getMarca and getModelo with single spaces.
                        mapinfo.setPlaca(vehicle_list.get(j).getPlaca() + " " + vehicle_list.get(j).getMarca() + " " + vehicle_list.get(j).getModelo());
                        mapinfo.setSpeed(speed);
                        mapinfo.setDate(date);
                        mapinfo.setTime(time);
                        mapinfo.setAddress(vehicle_list.get(j).getAddress());
                        mapinfo.setFotoconductor(vehicle_list.get(j).getFotoconductor());
                        mapinfo.setConductor(vehicle_list.get(j).getConductor());

                        Bitmap bitmap = null;
                        // The icon URL is downloaded here, on the worker thread; an IOException
                        // leaves bitmap null.
                        if (vehicle_list.get(j).getIcono() != null) {
                            try {
                                URL url = new URL(vehicle_list.get(j).getIcono());
                                InputStream inputStream = url.openConnection().getInputStream();
                                bitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            int width, height;
                             bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car);
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();
                            Matrix matrix = new Matrix();
                            // Default car icon scaled to 100x80 px, as in parse_data.
                            int newWidth = 100;
                            int newHeight = 80;
                            float scaleWidth = ((float) newWidth) / width;
                            float scaleHeight = ((float) newHeight) / height;
                            matrix.postScale(scaleWidth, scaleHeight);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                    width, height, matrix, true);
                        }
                        // The three lists are appended together, a null bitmap included, so index
                        // i stays aligned across them.
                        Allmaplist.add(mypos);
                        info_windows.add(mapinfo);
                        markers.add(bitmap);
                    }
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mHandler.removeCallbacks(mStatusChecker);
        if (pd != null) {
            pd.dismiss();
        }
        // Cleared so the null checks in parse_data and onPostExecute skip the closed dialog.
        pd = null;
        startActivity(new Intent(MapsActivity.this,VehicleListActivity.class));
        finish();
    }
}

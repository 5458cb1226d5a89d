/*
 * Shows the latest tracker positions on a map and redraws them every 40 seconds while the screen
 * is in front. The "item" extra from the launching intent picks the mode. "single" posts one
 * tracker id with Volley and draws its marker through parse_data. "all" and "selected" run
 * Get_All_Vehicles, which posts each id in vehicle_list from a background thread, fills three
 * parallel lists and hands them to plot_markers on the main thread. Every refresh begins by
 * clearing the map, so the cycle starts only from onMapReady; onPause removes the pending refresh,
 * and onResume reposts it once the map exists.
 */
package com.weltavan.admin.gpsrojasperu;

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

public class MapsActivity extends AppCompatActivity  implements OnMapReadyCallback {

    /**
     * Most recently added marker. The delayed icon download and the click listener in parse_data
     * both act on whatever marker this field holds when they run, not on a marker captured when
     * they were created.
     */
    Marker m;
    /**
     * Endpoint that both the Volley request and the HttpClient loop post their form parameters to.
     */
    String url = "http://203.0.113.10/ws/MobileServiceXXXX.php";
    private GoogleMap map;
    private GoogleApiClient googleApiClient;
    private SupportMapFragment mapFragment;
    MarkerOptions markerOptions;
    /**
     * Vehicles passed in the intent. In the "all" and "selected" modes, each entry supplies the
     * tracker id to query and the label, address, driver and icon shown for its positions.
     */
    private ArrayList<Vehicle> vehicle_list;
    private Spinner mapSpinner;
    private static final String TAG =
            MapsActivity.class.getSimpleName();
    private Handler mHandler;
    /**
     * Delay between refreshes in milliseconds, so 40000 gives one refresh every 40 seconds.
     */
    private int mInterval = 40000;
    private SharedPreferences pref;
    private String tracking_id;
    /**
     * Collects every plotted position so plot_markers can fit the camera to them. It is replaced
     * with a fresh builder before each multi-vehicle fetch, so positions from earlier refreshes do
     * not widen the bounds.
     */
    LatLngBounds.Builder bld = new LatLngBounds.Builder();
    LatLngBounds bounds = null;
    /**
     * Loading dialog shared by both fetch paths. Each fetch replaces it with a new dialog, and the
     * path that finishes dismisses whatever this field holds at that moment.
     */
    private ProgressDialog pd;
    Double pos_lat = null, pos_lon = null;
    private String address, vehicle_name, person, vehicle, driver, item;
    private String date, speed;
    /**
     * Scratch fields for getPositionsFromServer; result is reassigned, or set to null on failure,
     * for every vehicle before that vehicle is parsed.
     */
    String result = null;
    String line = null;
    /**
     * Parallel lists filled in the background by getPositionsFromServer. Index i of Allmaplist,
     * info_windows and markers all describe the same reported position, and a null bitmap means no
     * icon could be loaded for it.
     */
    public ArrayList<LatLng> Allmaplist = new ArrayList<LatLng>();
    private ArrayList<Vehicle> info_windows = new ArrayList<Vehicle>();
    private ArrayList<Bitmap> markers = new ArrayList<Bitmap>();
    private RequestQueue queue;

    /**
     * Runs on the main thread through mHandler. It clears the map, starts the fetch that matches
     * the mode and then reposts itself, so refreshing repeats until onPause or onBackPressed
     * removes it. A mode other than the three listed fetches nothing but still reschedules.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {


            Toast.makeText(MapsActivity.this, "Refreshing map", Toast.LENGTH_SHORT).show();
            map.clear();
            if (item.equals("all")) {
                new Get_All_Vehicles().execute();

            } else if (item.equals("single")) {
                getlocation();

            } else if (item.equals("selected")) {
                new Get_All_Vehicles().execute();
            }
            // Posting here, before the fetch completes, times the next refresh from the start of
            // this one, not from when its markers appear.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Tracker id sent by the single mode request.
        tracking_id = getIntent().getStringExtra("tracking_id");
        pref = getSharedPreferences("MyPref", MODE_PRIVATE);

        vehicle_name = getIntent().getStringExtra("vehicle_name");
        address = getIntent().getStringExtra("address");
        person = getIntent().getStringExtra("person_pic");
        vehicle = getIntent().getStringExtra("vehicle_pic");

        driver = getIntent().getStringExtra("driver_name");

        // Mode read by every refresh: "single", "all" or "selected".
        item = getIntent().getStringExtra("item");

        // Read by getPositionsFromServer on a background thread; nothing in this class changes it
        // after this point.
        vehicle_list = getIntent().getParcelableArrayListExtra("vehicle_list");
        mapSpinner = findViewById(R.id.mapviews);
        addvalues();


        // Created on the main thread, so every posted refresh runs there and may touch the map and
        // dialogs directly. The map fragment later reports back through onMapReady, which is what
        // starts the refresh cycle.
        mHandler = new Handler();
        // Queue for the single mode request; it is stopped in onDestroy.
        queue = Volley.newRequestQueue(this);


        ((SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);


    }


    /**
     * Fills the map type spinner with four labels. onMapReady matches these same strings to map
     * types, so renaming a label here needs the same change there.
     */
    private void addvalues() {

        String[] arraySpinner = new String[]{
                "NORMAL", "HYBRID", "SATELLITE", "STREET"
        };
        ArrayAdapter<String> mapAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arraySpinner);
        mapAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapSpinner.setAdapter(mapAdapter);


    }

    /**
     * Runs the first refresh at once, then hands over to mStatusChecker after mInterval. It needs
     * map to be set, which is why only onMapReady calls it.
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
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        mapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                String selectedItem = parent.getItemAtPosition(position).toString();
                if (selectedItem.equalsIgnoreCase("NORMAL")) {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                if (selectedItem.equalsIgnoreCase("HYBRID")) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                if (selectedItem.equalsIgnoreCase("SATELLITE")) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                // The STREET label selects the terrain map type.
                if (selectedItem.equalsIgnoreCase("STREET")) {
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
     * Posts the single tracker's id with Volley. The response goes to parse_data; a failure
     * dismisses the dialog and shows the error text in a toast.
     */
    private void getlocation() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                {


                    parse_data(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //displaying the error in toast if occurrs
                pd.dismiss();
                Toast.makeText(MapsActivity.this,
                        error.toString(),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("idtracker", tracking_id);
                params.put("action", "last_position");
                // The company value comes from the saved preference and is null when that key was
                // never stored.
                params.put("company", pref.getString("empresa", null));
                return params;
            }

        };
        queue.add(stringRequest);

        // The dialog is created after the request is queued. Volley delivers callbacks on the main
        // thread, which is busy running this method, so pd is set before either listener can run.
        pd = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pd.setMessage("Mapa de carga....... ");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();

    }


    /**
     * Expects an object whose success field is the string "1" and whose locations array holds
     * entries with latitude, longitude, date, time and speed strings; any other success value
     * draws nothing. Each entry gets a marker, and the camera, the info window adapter and the
     * click listener are set again for each one. So the last entry decides where the camera stops
     * and what a click shows.
     */
    private void parse_data(String response) {
        try {
            JSONObject json = new JSONObject(response);


            if (json.getString("success").equals("1")) {
                JSONArray jsonArray = json.getJSONArray("locations");


                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json_objects = jsonArray.getJSONObject(i);


                    String latitude = json_objects.getString("-latx");
                    String longitude = json_objects.getString("-longt");
                    String date = json_objects.getString("date");
                    String time = json_objects.getString("time");
                    String speed = json_objects.getString("speed");
                    Double latDouble = Double.parseDouble(latitude);
                    Double longDouble = Double.parseDouble(longitude);
                    if (latDouble < 0) {
                        pos_lat = latDouble * (-1);
                    }
                    if (longDouble < 0) {
                        pos_lon = longDouble * (-1);
                    }

                    LatLng position = new LatLng(latDouble, longDouble);
                    markerOptions = new MarkerOptions();
                    markerOptions.position(position);
                    // Without a vehicle picture URL, the bundled car drawable is scaled to 100 by
                    // 80 pixels. For example, a 200 by 160 source gives a factor of 0.5 on both
                    // axes.
                    if (vehicle==null) {
                        Bitmap icon = null;

                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.car);

                        int width = icon.getWidth();
                        int height = icon.getHeight();
                        int newWidth = 100;
                        int newHeight = 80;

                        Matrix matrix = new Matrix();
                        float scaleWidth = ((float) newWidth) / width;
                        float scaleHeight = ((float) newHeight) / height;
                        matrix.postScale(scaleWidth, scaleHeight);

                        Bitmap resized = Bitmap.createBitmap(icon, 0, 0, width, height, matrix, true);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resized));


                    } else {
                        // the picture loads off the main thread and then replaces the default pin
                        new AsyncTask<Void, Void, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(Void... params) {
                                Bitmap bitmap = null;
                                try {
                                    URL url = new URL(vehicle);
                                    bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return bitmap;
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                // onPostExecute runs after parse_data has returned, so m then
                                // holds the last marker added. A failed download leaves the bitmap
                                // null, and the marker keeps the default pin.
                                if (bitmap != null) {
                                    m.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                }
                            }
                        }.execute();
                    }
                    m = map.addMarker(markerOptions);
                    CustomInfoWindowGoogleMap customInfoWindow = new CustomInfoWindowGoogleMap(this);
                    map.setInfoWindowAdapter(customInfoWindow);

                    // Zoom 16 centred on this entry. With several entries, the animation for the
                    // last one is where the camera ends.
                    CameraPosition cameraPosition = new CameraPosition.Builder().zoom(16).target(position).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    // Setting a listener replaces the previous one, so the listener from the last
                    // entry handles clicks on any marker. It builds a Vehicle from the intent
                    // extras plus that entry's date, time and speed, tags m with it and opens m's
                    // window.
                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {




                                Vehicle info_window = new Vehicle();
                                info_window.setPlaca(vehicle_name);
                                info_window.setSpeed(speed);
                                info_window.setTime(time);
                                info_window.setDate(date);
                                info_window.setAddress(address);
                                info_window.setFotoconductor(person);
                                info_window.setConductor(driver);
                                m.setTag(info_window);
                                m.showInfoWindow();



                            // Returning true consumes the click, so the map's default handling of
                            // the click is skipped.
                            return true;
                        }
                    });


                }

            }
            // The dialog is dismissed whether or not success was "1"; the catch below does the
            // same when the JSON cannot be parsed.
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
        // Removes the pending refresh so no new one starts while the screen is hidden; a fetch
        // already under way is not cancelled here.
        mHandler.removeCallbacks(mStatusChecker);
    }

    @Override
    public void onResume() {
        super.onResume();
        // the refresh that onPause stopped runs again once the map is there
        if (map != null) {
            // On the first resume map is still null, so onMapReady alone starts the chain and only
            // one chain is ever queued.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Volley dispatchers, so requests still waiting in the queue are no longer
        // processed.
        queue.stop();
    }


    /**
     * Multi-vehicle fetch. onPreExecute resets the shared lists and shows the dialog on the main
     * thread, doInBackground fills the lists off the main thread, and onPostExecute draws them.
     * This order means the lists are not read while they are being filled.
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

            // pd may have been set to null by onBackPressed, hence the check.
            if (pd!=null) {
                pd.dismiss();
            }
            plot_markers(Allmaplist, info_windows,markers);
        }
    }

    /**
     * Adds one marker per position. Each marker uses the bitmap at the same index, or the default
     * pin when that bitmap is null, and is tagged with the matching Vehicle for its info window.
     * The camera is then fitted around all positions with 200 pixels of padding. The map shows one
     * info window at a time, so the window opened for the last marker is the one left open.
     */
    private void plot_markers(ArrayList<LatLng> maplist, ArrayList<Vehicle> info_windows, ArrayList<Bitmap> markers) {


        for (int i = 0; i < maplist.size(); i++) {
            markerOptions = new MarkerOptions();
            // a vehicle whose icon did not load keeps the default pin
            if (markers.get(i) != null) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markers.get(i)));
            }
            markerOptions.position(maplist.get(i));
            bld.include(maplist.get(i));
            m = map.addMarker(markerOptions);
            CustomInfoWindowGoogleMap customInfoWindow = new CustomInfoWindowGoogleMap(MapsActivity.this);
            map.setInfoWindowAdapter(customInfoWindow);

            m.setTag(info_windows.get(i));
            m.showInfoWindow();



        }
        // building bounds without any included point throws
        if (!maplist.isEmpty()) {
            LatLngBounds bounds = bld.build();
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
        }

    }


    /**
     * Runs on the Get_All_Vehicles background thread and makes one blocking form post per vehicle,
     * using the same parameters as the single mode request. A vehicle whose request throws is
     * skipped, and a response that is not valid JSON is logged and skipped. Only responses with
     * success "1" add entries to the three parallel lists.
     */
    public void getPositionsFromServer() {
        for (int i = 0; i < vehicle_list.size(); i++) {

            //http post
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("idtracker", vehicle_list.get(i).getTracking_id()));
                nameValuePairs.add(new BasicNameValuePair("action", "last_position"));
                nameValuePairs.add(new BasicNameValuePair("company", pref.getString("empresa", null)));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));


                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();

                //convert response to string
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                // The body is read line by line as ISO-8859-1 text, each line followed by a
                // newline, and the whole text is then parsed as JSON.
                StringBuilder sbo = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    sbo.append(line + "\n");
                }
                is.close();
                result = sbo.toString();
            } catch (Exception e) {
                Log.e("0Map", e.toString());
                result = null;
            }
            // no response has been received for this vehicle
            if (result == null) {
                continue;
            }
            //parsing data
            try {
                JSONObject json = new JSONObject(result);
                {
                    if (json.getString("success").equals("1")) {
                        JSONArray jsonArray = json.getJSONArray("locations");


                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject json_objects = jsonArray.getJSONObject(j);
                            String latitude = json_objects.getString("-latx");

                            String longitude = json_objects.getString("-longt");
                            String date = json_objects.getString("date");
                            String time = json_objects.getString("time");
                            String speed = json_objects.getString("speed");
                            Double latDouble = Double.parseDouble(latitude);
                            Double longDouble = Double.parseDouble(longitude);
                            if (latDouble < 0) {
                                pos_lat = latDouble * (-1);
                            }
                            if (longDouble < 0) {
                                pos_lon = longDouble * (-1);
                            }

                            LatLng position = new LatLng(latDouble, longDouble);
                            Vehicle info_window = new Vehicle();
                            // Joins getPlaca, getMarca and getModelo with single spaces, so the
                            // parts "P", "M" and "N" give "P M N".
                            info_window.setPlaca(vehicle_list.get(i).getPlaca() + " " + vehicle_list.get(i).getMarca() + " " + vehicle_list.get(i).getModelo());
                            info_window.setSpeed(speed);
                            info_window.setDate(date);
                            info_window.setTime(time);
                            info_window.setAddress(vehicle_list.get(i).getAddress());
                            info_window.setFotoconductor(vehicle_list.get(i).getFotoconductor());
                            info_window.setConductor(vehicle_list.get(i).getConductor());

                            Bitmap bitmap = null;
                            // When the vehicle has no icon URL, the same scaled car drawable as in
                            // single mode is used. Otherwise the icon is downloaded here on the
                            // background thread, and bitmap stays null if the download throws.
                            if (vehicle_list.get(i).getIcono() == null) {
                                Bitmap icon = null;

                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.car);

                                int width = icon.getWidth();
                                int height = icon.getHeight();
                                int newWidth = 100;
                                int newHeight = 80;

                                Matrix matrix = new Matrix();
                                float scaleWidth = ((float) newWidth) / width;
                                float scaleHeight = ((float) newHeight) / height;
                                matrix.postScale(scaleWidth, scaleHeight);

                                bitmap = Bitmap.createBitmap(icon, 0, 0, width, height, matrix, true);

                            } else {
                                try {
                                    URL url = new URL(vehicle_list.get(i).getIcono());
                                    bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // All three lists are appended together for each position so their
                            // indexes stay aligned for plot_markers.
                            Allmaplist.add(position);

                            info_windows.add(info_window);
                            markers.add(bitmap);
                        }


                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }


    }





    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Removes the pending refresh right away rather than leaving it until onPause.
        mHandler.removeCallbacks(mStatusChecker);
        if (pd != null) {
            pd.dismiss();
        }
        pd = null;

        // Opens the vehicle list screen explicitly and then finishes this activity.
        Intent listIntent = new Intent(this, VehicleListActivity.class);
        startActivity(listIntent);
        finish();

    }

}

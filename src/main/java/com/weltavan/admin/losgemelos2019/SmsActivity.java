/*
 * Lets the user pick a vehicle by plate and text it a command chosen from a list the server
 * supplies. On creation it posts the saved company to a vehicle endpoint, parses the answer into
 * vehicle_list and fills the plates spinner. Each plate selection posts that vehicle's tipotracker
 * to a second endpoint, and the returned command strings fill the commands spinner. The send
 * button sends the selected command by SmsManager to the selected vehicle's numchip. Both requests
 * share one ProgressDialog field, pd, and first_run decides whether a commands request opens a new
 * dialog or reuses the one already showing for the vehicle load.
 */
package com.weltavan.admin.losgemelos2019;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.SEND_SMS;

public class SmsActivity extends AppCompatActivity {

    private Spinner platesSpinner, commandsSpinner;
    private Button send;
    private ProgressDialog pd;
    /**
     * Index of the plate chosen when commands were last requested; it indexes vehicle_list both
     * for the tipotracker parameter and for the number the SMS goes to.
     */
    int pos;
    private ArrayList<Vehicle> vehicle_list = new ArrayList<>();
    ArrayAdapter<String> commands_adp;
    /**
     * Backing list of the commands spinner; it is cleared on every plate selection and refilled by
     * parse_data before a new adapter is built around it.
     */
    List<String> commands = new ArrayList<>();
    private SharedPreferences pref;
    /**
     * False until the first commands response has been handled, so the automatic first selection
     * reuses the dialog opened by get_vehicles instead of opening a second one.
     */
    Boolean first_run = false;
    private RequestQueue queue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        platesSpinner = findViewById(R.id.plates);
        commandsSpinner = findViewById(R.id.commands);
        send = findViewById(R.id.btn_send);

        pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        // One request queue serves the whole life of the activity and is stopped in onDestroy.
        queue = Volley.newRequestQueue(this);

        // Loading starts before the permission check, so the vehicle request runs whether or not
        // SMS permission is granted later.
        get_vehicles();

        // Below Android M the permission is granted at install time, so the runtime request is
        // made only from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(SEND_SMS) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The request code is not checked and only the first permission's result is looked at, so
        // any permission request from this activity ends in the same toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers empty results
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "granted", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "not granted", Toast.LENGTH_SHORT).show();
        }
    }

    private void addvalues() {
        // Plates are copied in vehicle_list order, so a spinner position is also an index into
        // vehicle_list.
        List<String> plates = new ArrayList<String>();
        for (int i = 0; i < vehicle_list.size(); i++) {
            plates.add(vehicle_list.get(i).getPlaca());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, plates);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Setting a non-empty adapter makes the spinner select position 0 and fire onItemSelected,
        // which starts the first commands request without any user action.
        platesSpinner.setAdapter(dataAdapter);
        platesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The list is emptied before the request, so parse_data appends only this
                // vehicle's commands to it.
                commands.clear();
                get_commands();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void get_commands() {

        // On the first run the dialog from get_vehicles is still showing and parse_data will
        // dismiss it; later selections open a fresh dialog into the shared pd field.
        if (first_run) {
            pd = new ProgressDialog(this, R.style.MyAlertDialogStyle);
            pd.setMessage("por favor espera......");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setIndeterminate(true);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        // Captured now; getParams and the send button later read this field, not the spinner.
        pos = platesSpinner.getSelectedItemPosition();

        StringRequest request = new StringRequest(Request.Method.POST, "http://203.0.113.10/app/sms.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                parse_data(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the dialog closes and first_run keeps its value, so if this was the
                // first request the next selection again opens no dialog of its own.
                pd.dismiss();
                Toast.makeText(SmsActivity.this, "No Server Response", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                // The vehicle's tipotracker is the only parameter sent, so the command list
                // depends on the tracker type alone.
                parameters.put("tipotracker", vehicle_list.get(pos).getTipotracker());
                return parameters;
            }
        };
        queue.add(request);
    }

    private void parse_data(String s) {
        try {
            JSONObject object = new JSONObject(s);
            // A success value other than "1" adds nothing and leaves the spinner's adapter as it
            // was, though the dialog still closes below.
            if (object.getString("success").equals("1")) {
                JSONArray array = object.getJSONArray("data");
                if (array.length() != 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject data = array.getJSONObject(i);
                        String command = data.getString("command");
                        commands.add(command);
                    }
                    addcommands();
                } else {
                    // An empty array still rebuilds the adapter around the now-empty list, so the
                    // previous vehicle's commands disappear and send does nothing.
                    addcommands();
                    Toast.makeText(this, "No commands found", Toast.LENGTH_SHORT).show();
                }
            }
            // Reached on both branches of the success check, so the dialog closes and first_run
            // flips even when the server reports failure.
            pd.dismiss();
            first_run = true;
        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
            first_run = true;
        }

    }

    private void addcommands() {
        // Every successful response sets a new adapter and a new send listener; the listener reads
        // pos and the spinner's current item only at click time.
        commands_adp = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, commands);
        commands_adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        commandsSpinner.setAdapter(commands_adp);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no commands loaded, the click is ignored silently.
                if (commands.size() != 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                SmsManager smsManager = SmsManager.getDefault();
                                // The selected command text goes as the SMS body to the vehicle's
                                // numchip; the three nulls mean no service centre and no sent or
                                // delivery callbacks.
                                String message = commandsSpinner.getSelectedItem().toString();
                                smsManager.sendTextMessage(vehicle_list.get(pos).getNumchip(), null, message, null, null);
                                Toast.makeText(getApplicationContext(), "Message sent to " + vehicle_list.get(pos).getNumchip(), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else
                            Toast.makeText(getApplicationContext(), "Permission not granted", Toast.LENGTH_SHORT).show();
                    } else {
                        // Before M no runtime check is needed, so the same send runs directly.
                        try {
                            SmsManager smsManager = SmsManager.getDefault();
                            String message = commandsSpinner.getSelectedItem().toString();
                            smsManager.sendTextMessage(vehicle_list.get(pos).getNumchip(), null, message, null, null);
                            Toast.makeText(getApplicationContext(), "Message sent to " + vehicle_list.get(pos).getNumchip(), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Both callbacks are empty; the chosen command is read from the spinner only when send is
        // clicked.
        commandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void get_vehicles() {
        // This dialog stays up through the first commands request and is closed by parse_data, by
        // the error listener, or when no vehicles arrive.
        pd = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pd.setMessage("por favor espera......");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        StringRequest request = new StringRequest(Request.Method.POST, "http://203.0.113.10/app/MobileServiceXXXX.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                parse_vehicle_data(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pd.dismiss();
                Toast.makeText(SmsActivity.this, "No Server Response", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                // The company is read from the MyPref preferences under the key empresa; if that
                // key is absent, null goes into the map.
                parameters.put("company", pref.getString("empresa", null));
                parameters.put("action", "get_vehicles");
                return parameters;
            }
        };
        queue.add(request);
    }

    private void parse_vehicle_data(String s) {
        try {
            JSONObject object = new JSONObject(s);
            // Each entry of conductores becomes one Vehicle holding its plate, tracker type and
            // SIM number, appended to vehicle_list in response order.
            if (object.getString("success").equals("1")) {
                JSONArray array = object.getJSONArray("conductores");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject data = array.getJSONObject(i);
                    String plate = data.getString("placa");
                    String tipotracker = data.getString("tipotracker");
                    String num_chip = data.getString("numchip");

                    Vehicle vehicle = new Vehicle();

                    vehicle.setPlaca(plate);
                    vehicle.setTipotracker(tipotracker);
                    vehicle.setNumchip(num_chip);

                    vehicle_list.add(vehicle);
                }
            }
            // Called even when success is not "1", which leaves an empty plates spinner in that
            // case.
            addvalues();
            // without vehicles no plate is chosen, so no commands answer would end the wait
            if (vehicle_list.isEmpty()) {
                pd.dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers, so no further requests are processed after the activity
        // is gone.
        queue.stop();
    }
}

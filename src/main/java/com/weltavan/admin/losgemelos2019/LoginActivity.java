/*
 * Signs a user in against a remote service and remembers the session. On start, a stored "login"
 * flag of true sends the user straight to HomeActivity. Otherwise the button checks both fields,
 * posts them with Volley as form parameters, and parse_data reads the JSON reply. Only a reply
 * with success "1" and message "user authenticated" stores the flag and the "empresa" value in
 * "MyPref" and opens HomeActivity. The progress dialog is dismissed on every reply and on network
 * errors.
 */
package com.weltavan.admin.losgemelos2019;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.admin.gpsrojasperu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText username, password;
    private Button login;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private ProgressDialog pd;
    private RequestQueue rq;
    /**
     * Every login request is a POST to this address, with the operation named by the action
     * parameter.
     */
    String url = "http://203.0.113.10/tracker/MobileServiceXXXX.php";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_login);

        username = findViewById(R.id.username_edt);
        password = findViewById(R.id.password_edt);
        login = findViewById(R.id.login_btn);

        pref = getSharedPreferences("MyPref",MODE_PRIVATE);
        editor = pref.edit();

        // Defaults to false when the key is missing, for example on a first run or after
        // HomeActivity has cleared the preferences.
        boolean state = pref.getBoolean("login", false);

        // finish() does not end onCreate, so the setup below still runs; this keeps rq non-null
        // for the stop call in onDestroy.
        if(state)
        {
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            finish();
        }

        pd = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        rq = Volley.newRequestQueue(this);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks run before the combined test, so an empty username and an empty
                // password each get an error mark. The request goes out only when both fields have
                // text.
                if(username.getText().toString().isEmpty())
                {
                    username.setError("Please enter username");
                }
                if(password.getText().toString().isEmpty())
                {
                    password.setError("Please enter password");
                }
                if(!username.getText().toString().isEmpty() &&! password.getText().toString().isEmpty())
                {
                    send_data_to_server();
                }
            }
        });
    }

    private void send_data_to_server()
    {
        // The dialog cannot be closed by touching outside it; it stays up until a reply or an
        // error arrives.
        pd.setMessage("Firma.....");
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parse_data(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(LoginActivity.this, "No Server Response", Toast.LENGTH_LONG).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("user", username.getText().toString());
                param.put("password", password.getText().toString());
                param.put("action", "auth_user");
                return param;
            }
        };
        rq.add(request);
    }

    private void parse_data(String response)
    {
        try {
            // getString throws JSONException when a key is missing, which leads to the catch block
            // and the same failure toast. "empresa" is only read when success is "1".
            JSONObject object = new JSONObject(response);
            String success = object.getString("success");
            String message = object.getString("message");
            if(success.equals("1"))
            {
                String empresa = object.getString("empresa");
                // With success "1" but a different message, nothing is stored, no screen opens and
                // no toast shows; only the dialog closes.
                if(message.equals("user authenticated"))
                {
                    editor.putBoolean("login",true);
                    editor.putString("empresa", empresa);
                    editor.commit();

                    Intent home = new Intent(LoginActivity.this, HomeActivity.class);
                    startActivity(home);
                    finish();
                }
            } else {
                Toast.makeText(this, "Could not sign in", Toast.LENGTH_SHORT).show();
            }
            pd.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
            Toast.makeText(this, "Could not sign in", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatch threads when the activity goes away, so no queued request is
        // processed after that.
        rq.stop();
    }
}

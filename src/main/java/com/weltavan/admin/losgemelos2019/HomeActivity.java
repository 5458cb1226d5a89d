/*
 * Home menu with four tappable panels: three open the vehicle list, track and SMS screens on top
 * of this one, and the fourth logs out. Logging out clears every key in the "MyPref" preferences,
 * which LoginActivity reads to decide whether to skip its form. It then opens LoginActivity and
 * finishes this activity.
 */
package com.weltavan.admin.losgemelos2019;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.example.admin.gpsrojasperu.R;

public class HomeActivity extends AppCompatActivity {

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // This is the same preferences file and mode that LoginActivity uses, so clearing it here
        // removes the "login" flag and the "empresa" value stored there.
        pref = getSharedPreferences("MyPref",MODE_PRIVATE);
        editor = pref.edit();

        LinearLayout upper = findViewById(R.id.upper_ll);
        LinearLayout second = findViewById(R.id.sec_ll);
        LinearLayout third = findViewById(R.id.third_ll);
        LinearLayout lower = findViewById(R.id.lower_ll);

        upper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent vehicle_list = new Intent(v.getContext(), VehicleListActivity.class);
                startActivity(vehicle_list);
            }
        });

        second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent track = new Intent(v.getContext(), TrackActivity.class);
                startActivity(track);
            }
        });

        third.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sms = new Intent(v.getContext(), SmsActivity.class);
                startActivity(sms);
            }
        });

        lower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the flag is already gone when LoginActivity
                // checks it in onCreate. finish keeps home off the back stack.
                editor.clear();
                editor.commit();

                Intent login = new Intent(v.getContext(), LoginActivity.class);
                startActivity(login);
                finish();
            }
        });
    }
}

/*
 * Signs in by writing login and empresa into MyPref, then taps the home screen's four tiles in
 * order and checks which activity each one starts. The last tile starts LoginActivity, finishes
 * home and leaves MyPref empty.
 */
package com.weltavan.admin.losgemelos2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.example.admin.gpsrojasperu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Each call takes one started intent off the shadow's queue, so each tile's result is read
     * straight after its click.
     */
    private static String opens(HomeActivity home, int tile) {
        home.findViewById(tile).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tilesOpenTheScreensAndTheLastSignsOut() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putBoolean("login", true).putString("empresa", "ACME").commit();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

        assertEquals(VehicleListActivity.class.getName(), opens(home, R.id.upper_ll));
        assertEquals(TrackActivity.class.getName(), opens(home, R.id.sec_ll));
        assertEquals(SmsActivity.class.getName(), opens(home, R.id.third_ll));
        assertEquals(LoginActivity.class.getName(), opens(home, R.id.lower_ll));
        assertTrue(home.isFinishing());
        assertTrue(app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}

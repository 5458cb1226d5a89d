/*
 * Supplies the parameter rows that let one test class run against the list, map and track
 * activities of each of the three packages, and keeps those classes for subclasses to build.
 */
package com.weltavan.admin;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.robolectric.ParameterizedRobolectricTestRunner;

/** A screen the three packages share: each test runs once per package, on that package's activities. */
public abstract class FleetActivityTest extends ServerTestSupport {
    /**
     * The activity classes of the package under test, used to build screens and to check which
     * screen an intent starts.
     */
    protected final Class<? extends Activity> listClass;
    protected final Class<? extends Activity> mapsClass;
    protected final Class<? extends Activity> trackClass;

    /**
     * The runner passes each row's four values in order. fleet is not stored; it serves only as
     * the test name through {0}.
     */
    protected FleetActivityTest(String fleet, Class<? extends Activity> listClass, Class<? extends Activity> mapsClass,
            Class<? extends Activity> trackClass) {
        this.listClass = listClass;
        this.mapsClass = mapsClass;
        this.trackClass = trackClass;
    }

    /** One row per package: its name, VehicleListActivity, MapsActivity and TrackActivity. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> fleets() {
        // Row order must match the constructor: the name, then the list, map and track classes. A
        // new package needs its own row here.
        return Arrays.asList(
                new Object[]{"losgemelos2019", com.weltavan.admin.losgemelos2019.VehicleListActivity.class,
                        com.weltavan.admin.losgemelos2019.MapsActivity.class,
                        com.weltavan.admin.losgemelos2019.TrackActivity.class},
                new Object[]{"gpsrojasperu", com.weltavan.admin.gpsrojasperu.VehicleListActivity.class,
                        com.weltavan.admin.gpsrojasperu.MapsActivity.class,
                        com.weltavan.admin.gpsrojasperu.TrackActivity.class},
                new Object[]{"losgemelosperu", com.weltavan.admin.losgemelosperu.VehicleListActivity.class,
                        com.weltavan.admin.losgemelosperu.MapsActivity.class,
                        com.weltavan.admin.losgemelosperu.TrackActivity.class});
    }
}

/*
 * Drives the track screen under Robolectric, once for each fleet parameter set handed to the
 * constructor. The @Before step signs in as ACME, opens the activity and waits until the map
 * callback has run and both the table and the map show four points; every test relies on that. The
 * helpers read the map fragment's root view: each child whose tag is a Marker or Polyline counts
 * as drawn, so route() and markers() follow child order. The tests then check pins, the line, the
 * camera, row text and info windows, or change the plate, the day or the server and wait with
 * idleUntil before asserting.
 */
package com.weltavan.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.admin.gpsrojasperu.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The route of a day, in each package. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackActivityTest extends FleetActivityTest {
    /**
     * Expected points in drawing order; List.equals compares LatLng element by element, so order
     * matters as much as position.
     */
    private static final List<LatLng> ABC123_TODAY = Arrays.asList(new LatLng(-12.046374, -77.042793),
            new LatLng(-12.0552, -77.0365), new LatLng(-12.0718, -77.0332), new LatLng(-12.0905, -77.0289));
    private static final List<LatLng> ABC123_YESTERDAY = Arrays.asList(new LatLng(-12.1208, -77.0297),
            new LatLng(-12.1045, -77.035), new LatLng(-12.087, -77.05));
    private static final List<LatLng> BCD234_TODAY = Arrays.asList(new LatLng(-12.0621, -77.1123),
            new LatLng(-12.0615, -77.1189));

    /**
     * Set by openTodaysRoute; map is assigned only inside the getMapAsync callback, so it stays
     * null until the looper runs that callback.
     */
    private Activity track;
    private GoogleMap map;
    private Spinner plates;
    private RecyclerView table;

    public TrackActivityTest(String fleet, Class<? extends Activity> listClass, Class<? extends Activity> mapsClass,
            Class<? extends Activity> trackClass) {
        super(fleet, listClass, mapsClass, trackClass);
    }

    @Before
    public void openTodaysRoute() {
        signedIn("ACME");
        track = Robolectric.setupActivity(trackClass);
        ((SupportMapFragment) ((FragmentActivity) track).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map = googleMap);
        plates = track.findViewById(R.id.plates);
        table = track.findViewById(R.id.markers_rv);
        // The map callback, the table rows and the markers each arrive asynchronously, so all
        // three must hold before any test reads map, table or area().
        assertTrue(idleUntil(() -> map != null && table.getChildCount() == 4 && markers().size() == 4));
    }

    private ViewGroup area() {
        // The map fragment's root view; drawn pins, lines and info-window views all appear as its
        // children.
        return (ViewGroup) ((FragmentActivity) track).getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /**
     * Re-reads area() on each call, so the result reflects the latest redraw, such as after a
     * plate or day change.
     */
    private List<View> drawn(Class<?> kind) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < area().getChildCount(); i++) {
            if (kind.isInstance(area().getChildAt(i).getTag())) {
                views.add(area().getChildAt(i));
            }
        }
        return views;
    }

    private List<Marker> markers() {
        List<Marker> markers = new ArrayList<>();
        for (View view : drawn(Marker.class)) {
            markers.add((Marker) view.getTag());
        }
        return markers;
    }

    private List<LatLng> route() {
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : markers()) {
            positions.add(marker.getPosition());
        }
        return positions;
    }

    /**
     * Reads the pixel at (0, 0) of the marker view's bitmap and converts it to HSV; element 0 is
     * the hue in degrees, which callers compare with a tolerance of 1.
     */
    private float hue(int marker) {
        Bitmap pin = ((BitmapDrawable) ((ImageView) drawn(Marker.class).get(marker)).getDrawable()).getBitmap();
        float[] hsv = new float[3];
        Color.colorToHSV(pin.getPixel(0, 0), hsv);
        return hsv[0];
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static LatLng centre(List<LatLng> points) {
        // The bounds start at inverted extremes so the first point sets all four; an empty list
        // gives (0, 0). For BCD234_TODAY the latitude is (-12.0621 + -12.0615) / 2 = -12.0618 and
        // the longitude is (-77.1123 + -77.1189) / 2 = -77.1156.
        double south = 90, north = -90, west = 180, east = -180;
        for (LatLng p : points) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            west = Math.min(west, p.longitude);
            east = Math.max(east, p.longitude);
        }
        return new LatLng((south + north) / 2, (west + east) / 2);
    }

    /**
     * Checks that the camera target lies within 1e-9 degrees of the expected point on each axis.
     */
    private void assertCameraOn(LatLng expected) {
        assertEquals(expected.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(expected.longitude, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void drawsThePlatesRouteOfTheDay() {
        // The spinner holds three plates, with ABC123 selected first.
        assertEquals(3, plates.getCount());
        assertEquals("ABC123", plates.getSelectedItem());
        assertEquals(ABC123_TODAY, route());
        // The hue runs by position: green for the first pin, yellow for the middle ones and red
        // for the last.
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, hue(0), 1f);
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, hue(1), 1f);
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, hue(2), 1f);
        assertEquals(BitmapDescriptorFactory.HUE_RED, hue(3), 1f);
        List<View> lines = drawn(Polyline.class);
        assertEquals(1, lines.size());
        assertEquals(ABC123_TODAY, ((Polyline) lines.get(0).getTag()).getPoints());
        // With the whole route shown, the camera sits on the midpoint of its bounding box rather
        // than on any one point.
        assertCameraOn(centre(ABC123_TODAY));

        // Row 2 matches ABC123_TODAY.get(2); its info window further down prints those coordinates
        // to six decimals.
        View row = table.getChildAt(2);
        assertEquals("ABC123", text(row, R.id.plate));
        assertEquals(LocalDate.now().toString(), text(row, R.id.date));
        assertEquals("08:40:00", text(row, R.id.time));
        assertEquals("48", text(row, R.id.speed));
        assertEquals("Av. Arequipa 1500, Lince", text(row, R.id.address));

        // Tapping a row shows that marker's info window and moves the camera to the point at zoom
        // 18.
        row.performClick();
        assertTrue(markers().get(2).isInfoWindowShown());
        // The info-window text is looked up inside area(), because the window is drawn as a child
        // of the map view.
        assertEquals("Encendido", text(area(), R.id.status_txt));
        assertEquals(LocalDate.now() + " 08:40:00 [GMT]", text(area(), R.id.date_txt));
        assertEquals("48 KMH", text(area(), R.id.speed_txt));
        assertEquals("-12.071800 / -77.033200", text(area(), R.id.gps_txt));
        assertEquals(ABC123_TODAY.get(2), map.getCameraPosition().target);
        assertEquals(18f, map.getCameraPosition().zoom, 0f);

        table.getChildAt(3).performClick();
        assertTrue(markers().get(3).isInfoWindowShown());
        // A tap on the map area hides whichever info window is open.
        area().performClick();
        assertFalse(markers().get(3).isInfoWindowShown());

        // A new plate reloads the route; the wait needs both the table and the map to shrink to
        // BCD234's two points.
        plates.setSelection(1);
        assertTrue(idleUntil(() -> table.getChildCount() == 2 && markers().size() == 2));
        assertEquals(BCD234_TODAY, route());
        assertEquals("BCD234", text(table.getChildAt(0), R.id.plate));
        assertCameraOn(centre(BCD234_TODAY));
    }

    /**
     * Opens the date dialog and checks that it starts on today's day of month, then sets the day
     * and confirms it. The month is passed minus one because DatePickerDialog counts months from
     * zero; the final idle lets the confirm handler run.
     */
    private void pickDay(LocalDate day) {
        track.findViewById(R.id.btn_date).performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(LocalDate.now().getDayOfMonth(), picker.getDatePicker().getDayOfMonth());
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPickedDayShowsThatDaysRoute() {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        pickDay(yesterday);
        // The label shows day/month/year with no zero padding, built here from the same three
        // numbers.
        assertEquals(yesterday.getDayOfMonth() + "/" + yesterday.getMonthValue() + "/" + yesterday.getYear(),
                text(track.getWindow().getDecorView(), R.id.date_txt));
        assertTrue(idleUntil(() -> table.getChildCount() == 3 && markers().size() == 3));
        assertEquals(ABC123_YESTERDAY, route());
        assertEquals(ABC123_YESTERDAY, ((Polyline) drawn(Polyline.class).get(0).getTag()).getPoints());
        assertEquals("07:30:00", text(table.getChildAt(1), R.id.time));
        assertCameraOn(centre(ABC123_YESTERDAY));
    }

    /**
     * With the server cut, a switch of plate must clear ABC123's markers rather than leave them
     * drawn, and must not leave a dialog open.
     */
    @Test
    public void aRouteThatFailsToLoadLeavesNoOldRoute() throws IOException {
        cutOffServer();
        plates.setSelection(1);
        assertTrue(idleUntil(() -> "No data found".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, markers().size());
        assertFalse(dialogShown());
    }

    @Test
    public void aCompanyWithoutVehiclesLetsGoOfTheScreen() {
        signedIn("NOBODY");
        Robolectric.setupActivity(trackClass);
        assertTrue(idleUntil(() -> !dialogShown()));
    }

    @Test
    public void aDayWithoutPointsSaysSo() {
        // A day ten days back has no points on the test server, so a toast is expected and the map
        // stays empty.
        pickDay(LocalDate.now().minusDays(10));
        assertTrue(idleUntil(() -> "No data found".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, markers().size());
    }
}

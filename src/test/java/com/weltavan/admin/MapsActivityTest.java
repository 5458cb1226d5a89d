/*
 * Drives each package's MapsActivity the way a user reaches it. It signs in, opens the vehicle
 * list, taps a row or the view-all button, passes the resulting intent through a parcel, and waits
 * for the GoogleMap. Markers are found as child views of the map fragment's view whose tag is a
 * Marker, so tests can click them, read their colour from the drawn bitmap, and read the info
 * window's texts. The cases cover one vehicle, all vehicles, pictures that fail to load, a cut-off
 * server, a paused refresh, the map type spinner and the back key.
 */
package com.weltavan.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.admin.gpsrojasperu.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.weltavan.admin.losgemelos2019.Vehicle;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The live map, opened from each package's vehicle list. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapsActivityTest extends FleetActivityTest {
    /**
     * The positions the server gives the three vehicles. Tests compare them with marker positions
     * and camera targets by exact equality.
     */
    private static final LatLng ABC123 = new LatLng(-12.0905, -77.0289);
    private static final LatLng BCD234 = new LatLng(-12.0615, -77.1189);
    private static final LatLng TAB777 = new LatLng(-12.1652, -76.9754);

    /**
     * The pixel colour of ABC123's marker once its icon has loaded; the default pin gives
     * Color.RED instead.
     */
    private static final int MOVING_ICON = 0xFF388E3C;
    /**
     * A picture location that never yields an image, so the marker must keep the default pin.
     */
    private static final String MISSING_PICTURE = "http://203.0.113.20/fleet/missing.png";

    private ActivityController<? extends Activity> list;
    private ActivityController<? extends Activity> mapsController;
    private Activity maps;
    private GoogleMap map;

    public MapsActivityTest(String fleet, Class<? extends Activity> listClass, Class<? extends Activity> mapsClass,
            Class<? extends Activity> trackClass) {
        super(fleet, listClass, mapsClass, trackClass);
    }

    /**
     * setup() takes the list through create, start, resume and visible. Waiting for rows 0 and 2
     * ensures at least three rows are bound before any test taps.
     */
    @Before
    public void openTheList() {
        signedIn("ACME");
        list = Robolectric.buildActivity(listClass).setup();
        assertTrue(idleUntil(() -> row(0) != null && row(2) != null));
    }

    /**
     * This is a child index, not an adapter position; the two agree here because nothing scrolls
     * the list.
     */
    private View row(int position) {
        return ((ViewGroup) list.get().findViewById(R.id.vehicle_list)).getChildAt(position);
    }

    /** Opens the map the list asked for, once tapping the given view there. */
    private void openMapFrom(View tapped) {
        tapped.performClick();
        Intent intent = nextStarted(list);
        assertEquals(mapsClass.getName(), intent.getComponent().getClassName());
        openMap(intent);
    }

    private void openMap(Intent intent) {
        // map is set by the async callback, so a test that opens a second map must first reset it
        // to null, or the wait below would pass at once.
        mapsController = Robolectric.buildActivity(mapsClass, intent).setup();
        maps = mapsController.get();
        ((SupportMapFragment) ((FragmentActivity) maps).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map = googleMap);
        assertTrue(idleUntil(() -> map != null));
    }

    private ViewGroup area() {
        return (ViewGroup) ((FragmentActivity) maps).getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    private List<View> markerViews() {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < area().getChildCount(); i++) {
            if (area().getChildAt(i).getTag() instanceof Marker) {
                views.add(area().getChildAt(i));
            }
        }
        return views;
    }

    private View markerAt(LatLng position) {
        for (View view : markerViews()) {
            if (((Marker) view.getTag()).getPosition().equals(position)) {
                return view;
            }
        }
        throw new AssertionError("no marker at " + position);
    }

    /** The colour a marker shows: the server's icons are one colour each, the default pin is red. */
    private static int colour(View marker) {
        return ((BitmapDrawable) ((ImageView) marker).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private String shownPlate() {
        return ((TextView) area().findViewById(R.id.car_name_txt)).getText().toString();
    }

    @Test
    public void aRowTapShowsThatVehicleWithItsInfoWindow() {
        // Expects one marker, with the camera on ABC123 at zoom 16. The colour wait lets the icon
        // load before the click. The date line expects today's date with the time 09:00:00.
        openMapFrom(row(0));
        assertTrue(idleUntil(() -> markerViews().size() == 1));
        assertEquals(ABC123, map.getCameraPosition().target);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        assertTrue(idleUntil(() -> colour(markerAt(ABC123)) == MOVING_ICON));
        Marker marker = (Marker) markerAt(ABC123).getTag();
        markerAt(ABC123).performClick();
        assertTrue(marker.isInfoWindowShown());
        assertEquals("Plate: ABC123 Toyota Hilux", shownPlate());
        assertEquals("Date: " + LocalDate.now() + " 09:00:00",
                ((TextView) area().findViewById(R.id.date_txt)).getText().toString());
        assertEquals("Speed: 52", ((TextView) area().findViewById(R.id.speed_txt)).getText().toString());
        assertEquals("Address: Av. Arequipa 3200, San Isidro",
                ((TextView) area().findViewById(R.id.address_txt)).getText().toString());
        assertEquals("Name: Juan Perez", ((TextView) area().findViewById(R.id.driver_txt)).getText().toString());
    }

    @Test
    public void viewAllShowsEveryVehicleFittedAndRefreshes() {
        openMapFrom(list.get().findViewById(R.id.view_all_btn));
        assertTrue(idleUntil(() -> markerViews().size() == 3));
        LatLng target = map.getCameraPosition().target;
        // The camera centres on the bounds of the three markers. For longitude, BCD234 is westmost
        // and TAB777 eastmost: (-77.1189 + -76.9754) / 2 = -77.04715. For latitude, TAB777 at
        // -12.1652 and BCD234 at -12.0615 give -12.11335. ABC123 lies inside the bounds and
        // changes nothing.
        assertEquals((BCD234.longitude + TAB777.longitude) / 2, target.longitude, 1e-9);
        assertEquals((TAB777.latitude + BCD234.latitude) / 2, target.latitude, 1e-9);
        markerAt(BCD234).performClick();
        assertEquals("Plate: BCD234 Nissan Frontier", shownPlate());
        markerAt(TAB777).performClick();
        assertEquals("Plate: TAB777 Hyundai H1", shownPlate());
        markerAt(ABC123).performClick();
        assertEquals("Plate: ABC123 Toyota Hilux", shownPlate());

        // Forty seconds of looper time must bring at least one refresh, shown by its toast.
        // Afterwards the map must hold exactly three markers again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("Refreshing map", ShadowToast.getTextOfLatestToast());
        assertTrue(idleUntil(() -> markerViews().size() > 0));
        assertEquals(3, markerViews().size());
    }

    @Test
    public void aPictureThatDoesNotLoadLeavesTheDefaultPin() {
        Intent single = new Intent(list.get(), mapsClass).putExtra("item", "single")
                .putExtra("tracking_id", "861001").putExtra("vehicle_pic", MISSING_PICTURE);
        openMap(single);
        assertTrue(idleUntil(() -> markerViews().size() == 1 && !dialogShown()));
        // Half a second of real time gives a late image callback the chance to recolour the pin
        // before the check.
        long later = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > later);
        assertEquals(ABC123, ((Marker) markerViews().get(0).getTag()).getPosition());
        assertEquals(Color.RED, colour(markerViews().get(0)));

        Vehicle vehicle = new Vehicle();
        vehicle.setTracking_id("861002");
        vehicle.setIcono(MISSING_PICTURE);
        // Cleared so that openMap waits for the new map.
        map = null;
        // Copies single's extras, so tracking_id and vehicle_pic stay. It then replaces item and
        // adds a one-vehicle list, whose marker must land on BCD234.
        openMap(new Intent(single).putExtra("item", "selected")
                .putParcelableArrayListExtra("vehicle_list", new ArrayList<>(Arrays.asList(vehicle))));
        assertTrue(idleUntil(() -> markerViews().size() == 1 && !dialogShown()));
        assertEquals(BCD234, ((Marker) markerViews().get(0).getTag()).getPosition());
        assertEquals(Color.RED, colour(markerViews().get(0)));
    }

    @Test
    public void withoutTheServerViewAllShowsNothingAndLetsGo() throws IOException {
        // The server is cut off before the tap, so the view-all request fails. The progress dialog
        // must still close, and no marker may appear.
        cutOffServer();
        openMapFrom(list.get().findViewById(R.id.view_all_btn));
        assertTrue(idleUntil(() -> !dialogShown()));
        assertEquals(0, markerViews().size());
    }

    @Test
    public void aPausedMapStopsRefreshingUntilItIsBack() {
        openMapFrom(row(0));
        assertTrue(idleUntil(() -> markerViews().size() == 1 && !dialogShown()));
        mapsController.pause();
        int before = server.requests().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(before, server.requests().size());

        // Volley runs four threads per started queue. An equal count after resume and a refresh
        // shows that resuming left no extra queue running.
        long threads = volleyThreads();
        mapsController.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("Refreshing map", ShadowToast.getTextOfLatestToast());
        assertTrue(idleUntil(() -> markerViews().size() == 1 && !dialogShown()));
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void theSpinnerSetsTheMapType() {
        openMapFrom(row(1));
        Spinner types = maps.findViewById(R.id.mapviews);
        int[] expected = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE,
                GoogleMap.MAP_TYPE_TERRAIN};
        // Walks from the last item down so every setSelection is a change; selecting index 0 first
        // would match the spinner's starting selection and fire no callback. Indexes 0 to 3 map to
        // normal, hybrid, satellite and terrain.
        for (int i = expected.length - 1; i >= 0; i--) {
            types.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[i], map.getMapType());
        }
    }

    @Test
    public void backReturnsToTheList() {
        openMapFrom(row(2));
        // The back key must both finish the map and start the list activity again.
        maps.onBackPressed();
        assertTrue(maps.isFinishing());
        assertEquals(listClass.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
    }
}

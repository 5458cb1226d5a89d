/*
 * Exercises the vehicle list screen for each fleet parameter set: ACME's three rows with their
 * text and images, a refresh every 30 seconds and from the menu, pausing and resuming, search
 * filtering, row taps and long-press selection that start the maps screen, and icon naming. The
 * controller kept from @Before lets tests pause, resume and read the intents the activity starts.
 * Some checks reach listClass by reflection through the public field vehicleArrayList and the
 * public method create_marker_image, so each package must keep those names public. Timed refreshes
 * are driven by moving main-looper time forward with idleFor.
 */
package com.weltavan.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.example.admin.gpsrojasperu.R;
import com.weltavan.admin.losgemelos2019.Vehicle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** The vehicle list, and the rules it rests on, in each package. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class VehicleListActivityTest extends FleetActivityTest {
    /**
     * Kept so tests can call pause() and resume() and hand it to nextStarted.
     */
    private ActivityController<? extends Activity> controller;
    private Activity list;
    private RecyclerView rows;

    public VehicleListActivityTest(String fleet, Class<? extends Activity> listClass, Class<? extends Activity> mapsClass,
            Class<? extends Activity> trackClass) {
        super(fleet, listClass, mapsClass, trackClass);
    }

    @Before
    public void openTheList() {
        signedIn("ACME");
        controller = Robolectric.buildActivity(listClass).setup();
        list = controller.get();
        rows = list.findViewById(R.id.vehicle_list);
        // All three ACME vehicles must be laid out before any test reads a row.
        assertTrue(idleUntil(() -> rows.getChildCount() == 3));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound view, so this
        // throws for rows that are not laid out; the long-press test waits for a non-null holder
        // first.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Robolectric's description of the bitmap an image view shows: a server's 24 x 24 PNG, or the resource. */
    private String image(int row, int id) {
        return shadowOf(((BitmapDrawable) ((ImageView) row(row).findViewById(id)).getDrawable()).getBitmap())
                .getDescription();
    }

    /**
     * Images load asynchronously, so this reports true only once both icon views in each of the
     * three rows hold a drawable.
     */
    private boolean imagesShown() {
        for (int i = 0; i < 3; i++) {
            for (int id : new int[]{R.id.left_icon_img, R.id.right_icon_img}) {
                if (((ImageView) row(i).findViewById(id)).getDrawable() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<Vehicle> vehicles() throws ReflectiveOperationException {
        return (List<Vehicle>) listClass.getField("vehicleArrayList").get(list);
    }

    /**
     * Depth-first walk of the view tree that returns the first SearchView it meets, or null; the
     * loop condition keeps plain views from being cast.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void showsEachVehicleOfTheCompanyWithItsImages() throws ReflectiveOperationException {
        View abc = row(0);
        assertEquals("ABC123 Toyota Hilux", text(abc, R.id.car_name_txt));
        assertEquals(LocalDate.now() + " 09:00:00", text(abc, R.id.date_txt));
        assertEquals("52", text(abc, R.id.speed_txt));
        assertEquals("Av. Arequipa 3200, San Isidro", text(abc, R.id.address_txt));
        assertEquals("BCD234 Nissan Frontier", text(row(1), R.id.car_name_txt));
        assertEquals("TAB777 Hyundai H1", text(row(2), R.id.car_name_txt));

        List<Vehicle> vehicles = vehicles();
        // Vehicles 0 and 2 carry server image URLs, while vehicle 1 has null for both, so its row
        // falls back to the car and person_icon resources.
        assertTrue(vehicles.get(0).getFotoconductor().endsWith("/files/juan.jpg"));
        assertTrue(vehicles.get(0).getIcono().endsWith("/icons/truck-g-e.png"));
        assertEquals(null, vehicles.get(1).getFotoconductor());
        assertEquals(null, vehicles.get(1).getIcono());
        assertTrue(idleUntil(this::imagesShown));
        for (int i : new int[]{0, 2}) {
            assertTrue(image(i, R.id.left_icon_img).contains("width 24 and height 24"));
            assertTrue(image(i, R.id.right_icon_img).contains("width 24 and height 24"));
        }
        assertTrue(image(1, R.id.left_icon_img).contains("drawable/car"));
        assertTrue(image(1, R.id.right_icon_img).contains("drawable/person_icon"));
    }

    /** A finger held on the row past the long-press time, then lifted. */
    private void longPress(View row) {
        // Presses 5 pixels inside the row's top-left corner, advances the looper one second to
        // pass the long-press timeout, then lifts with the same down time so both events form one
        // gesture.
        long down = SystemClock.uptimeMillis();
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshesEveryThirtySecondsAndFromTheMenu() {
        // The Volley thread count is recorded so that two refreshes can be checked not to leave
        // extra threads behind.
        long threads = volleyThreads();
        int before = server.requests().size();
        // Thirty seconds of looper time fire one timed refresh: a toast, then exactly one
        // get_vehicles request after the baseline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Refreshing Vehicle data", ShadowToast.getTextOfLatestToast());
        assertTrue(idleUntil(() -> server.requests().stream().skip(before)
                .filter(r -> r.contains("action=get_vehicles")).count() == 1 && rows.getAdapter().getItemCount() == 3));
        // A menu refresh adds a second get_vehicles request on top of the timed one.
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertTrue(idleUntil(() -> server.requests().stream().skip(before)
                .filter(r -> r.contains("action=get_vehicles")).count() == 2 && rows.getAdapter().getItemCount() == 3));
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void aPauseHoldsTheRefreshUntilTheListIsBackAndAFailureMeanwhileIsTold() throws IOException {
        // A refresh is started against a cut server and the list is paused at once; the failure
        // toast must still appear while paused.
        cutOffServer();
        shadowOf(list).clickMenuItem(R.id.refresh);
        controller.pause();
        assertTrue(idleUntil(() -> "No Server Response".equals(ShadowToast.getTextOfLatestToast())));
        reconnectServer();
        // While paused, 30 seconds pass with no new refresh toast, so the timer is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("No Server Response", ShadowToast.getTextOfLatestToast());

        // Resuming restarts the timer, and the next 30 seconds bring a refresh that fills the
        // three rows again.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Refreshing Vehicle data", ShadowToast.getTextOfLatestToast());
        assertTrue(idleUntil(() -> rows.getChildCount() == 3));
    }

    @Test
    public void aRowTapOpensItsMap() {
        // A plain tap finishes the list and starts the maps screen with item=single and that
        // vehicle's tracking id and name.
        row(1).performClick();
        assertTrue(list.isFinishing());
        Intent intent = nextStarted(controller);
        assertEquals(mapsClass.getName(), intent.getComponent().getClassName());
        assertEquals("single", intent.getStringExtra("item"));
        assertEquals("861002", intent.getStringExtra("tracking_id"));
        assertEquals("BCD234 Nissan Frontier", intent.getStringExtra("vehicle_name"));
    }

    @Test
    public void searchKeepsVehiclesWhosePlateOrBrandStartsWithTheText() {
        SearchView search = searchView(list.getWindow().getDecorView());
        // Each case is a query and the plates expected, joined by spaces. A plate or brand prefix
        // matches in either case: "T" keeps TAB777 by its plate and ABC123 by its brand, "Hil"
        // matches nothing, and an empty query restores all three.
        String[][] cases = {{"ab", "ABC123"}, {"T", "ABC123 TAB777"}, {"nis", "BCD234"}, {"Hil", ""}, {"", "ABC123 BCD234 TAB777"}};
        for (String[] c : cases) {
            search.setQuery(c[0], false);
            // The wait is not asserted; a mismatch shows up in the comparison below, which carries
            // the query as its message.
            idleUntil(() -> rows.getChildCount() == rows.getAdapter().getItemCount());
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                shown.append(i == 0 ? "" : " ").append(text(row(i), R.id.car_name_txt).split(" ")[0]);
            }
            assertEquals(c[0], c[1], shown.toString());
        }
    }

    @Test
    public void aSearchShowsRefreshedDataAndEndingItRestartsTheRefresh() throws IOException {
        SearchView search = searchView(list.getWindow().getDecorView());
        search.setQuery("ab", false);
        assertTrue(idleUntil(() -> rows.getChildCount() == 1));
        // A temporary copy of the server's data file gains a newer position line for 861001, with
        // a new address.
        Path moved = Files.createTempFile("tracking-data", ".txt");
        Files.writeString(moved, Files.readString(Path.of(TrackingServer.DEFAULT_DATA_FILE))
                + "position|861001|0|09:30:00|-12.1100|-77.0270|40|Encendido|Av. Arequipa 4500, Miraflores\n");
        // A second server reads the copy; http.proxyPort is set to its port before the menu
        // refresh so the filtered row can show the new address.
        TrackingServer later = TrackingServer.start(0, moved.toString());
        try {
            System.setProperty("http.proxyPort", String.valueOf(later.port()));
            shadowOf(list).clickMenuItem(R.id.refresh);
            assertTrue(idleUntil(() -> rows.getChildCount() == 1
                    && "Av. Arequipa 4500, Miraflores".equals(text(rows.getChildAt(0), R.id.address_txt))));

            // Clearing the search brings back all three rows and lets the 30-second timer fire
            // again.
            search.setQuery("", false);
            assertTrue(idleUntil(() -> rows.getChildCount() == 3));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals("Refreshing Vehicle data", ShadowToast.getTextOfLatestToast());
            assertTrue(idleUntil(() -> rows.getChildCount() == 3));
        } finally {
            // Runs even when an assertion fails, so the second server stops and the temporary file
            // is removed.
            later.stop();
            Files.delete(moved);
        }
    }

    @Test
    public void aLongPressSelectsVehiclesToShowOnTheMap() {
        Button viewAll = list.findViewById(R.id.view_all_btn);
        assertEquals(View.VISIBLE, viewAll.getVisibility());
        // A long press enters selection mode without opening the map; checkboxes appear, and the
        // button reads "Ver seleccionado" and stays disabled until a box is checked.
        longPress(row(0));
        assertFalse(list.isFinishing());
        assertTrue(idleUntil(() -> rows.findViewHolderForAdapterPosition(2) != null
                && row(2).findViewById(R.id.checkbox).getVisibility() == View.VISIBLE));
        assertEquals("Ver seleccionado", viewAll.getText().toString());
        assertFalse(viewAll.isEnabled());
        ((CheckBox) row(1).findViewById(R.id.checkbox)).setChecked(true);
        assertTrue(viewAll.isEnabled());
        // a row's view recycled for another vehicle shows that vehicle's own check
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(1);
        CheckBox box = holder.itemView.findViewById(R.id.checkbox);
        ((RecyclerView.Adapter) rows.getAdapter()).bindViewHolder(holder, 2);
        assertFalse(box.isChecked());
        ((RecyclerView.Adapter) rows.getAdapter()).bindViewHolder(holder, 1);
        assertTrue(box.isChecked());

        // The button starts the maps screen with item=selected and a parcelable list of only the
        // checked vehicle; the joined string checks that every field comes through the parcel.
        viewAll.performClick();
        Intent intent = nextStarted(controller);
        assertEquals(mapsClass.getName(), intent.getComponent().getClassName());
        assertEquals("selected", intent.getStringExtra("item"));
        List<Vehicle> chosen = intent.getParcelableArrayListExtra("vehicle_list");
        assertEquals(1, chosen.size());
        assertEquals("861002", chosen.get(0).getTracking_id());
        assertEquals("BCD234 Nissan Frontier " + LocalDate.now() + " 10:30:00 2 Av. Oscar R. Benavides 4800, Callao"
                        + " Ana Ruiz GT06 999333444",
                String.join(" ", chosen.get(0).getPlaca(), chosen.get(0).getMarca(), chosen.get(0).getModelo(),
                        chosen.get(0).getDate(), chosen.get(0).getTime(), chosen.get(0).getSpeed(),
                        chosen.get(0).getAddress(),
                        chosen.get(0).getConductor(), chosen.get(0).getTipotracker(), chosen.get(0).getNumchip()));
    }

    @Test
    public void backLeavesSelectionMode() {
        // A long click enters selection mode; back then finishes the list and starts the list
        // activity again instead of leaving the screen.
        row(0).performLongClick();
        list.onBackPressed();
        assertTrue(list.isFinishing());
        assertEquals(listClass.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void iconNamesFollowSpeedAndHeading() throws ReflectiveOperationException {
        // Each case gives type, speed, heading and the icon name expected: "oss" maps to car, some
        // names carry a heading letter, and others end after the colour letter, including a
        // heading that is not a number and an empty speed.
        String[][] cases = {{"truck", "52", "90", "truck-g-e"}, {"truck", "4.9", "10", "truck-r-n"},
                {"oss", "0", "200", "car-r-s"}, {"bus", "10", "350", "bus-g-n"}, {"bus", "4", "0", "bus-g-n"},
                {"bus", "2", "0", "bus-r"}, {"bus", "2", "north", "bus-r"}, {"bus", "", "0", "bus-r"}};
        for (String[] c : cases) {
            // Called by reflection on the live activity; the URL must end in /icons/<name>.png.
            String url = (String) listClass.getMethod("create_marker_image", String.class, String.class, String.class)
                    .invoke(list, c[0], c[1], c[2]);
            assertTrue(url, url.startsWith("http://203.0.113.") && url.endsWith("/icons/" + c[3] + ".png"));
        }
    }
}

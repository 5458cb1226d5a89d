package com.weltavan.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.android.volley.NetworkDispatcher;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import trackingserver.TrackingServer;

/** Starts the stand-in tracking server and points the app's HTTP at it through the JVM's proxy setting. */
public abstract class ServerTestSupport {
    protected static TrackingServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = TrackingServer.start(0, TrackingServer.DEFAULT_DATA_FILE);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Proxy proxy = ProxySelector.getDefault().select(URI.create("http://203.0.113.10/")).get(0);
        assertEquals(InetSocketAddress.createUnresolved("127.0.0.1", server.port()), proxy.address());
    }

    /**
     * Picasso's singleton outlives Robolectric's reset of the loopers after each test, so an image load cut off
     * there would hold every later load of the same image: each test starts with a new one.
     */
    @Before
    public void freshPicasso() throws ReflectiveOperationException {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Points the app's HTTP at a port where nothing listens, until the test ends. */
    protected static void cutOffServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    @After
    public void reconnectServer() {
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** Whether the latest dialog, such as a screen's progress dialog, still shows. */
    protected static boolean dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** How many Volley network threads are running, four for each request queue started and not stopped. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The intent the given activity started, as the platform hands it on: parcelled, with the starter paused,
     * stopped and destroyed when it finished itself.
     */
    protected static Intent nextStarted(ActivityController<? extends Activity> starter) {
        Intent started = shadowOf(starter.get()).getNextStartedActivity();
        if (starter.get().isFinishing()) {
            starter.pause().stop().destroy();
        }
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        delivered.setExtrasClassLoader(ServerTestSupport.class.getClassLoader());
        return delivered;
    }

    /** What a sign-in stores for the given company. */
    protected static void signedIn(String company) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putBoolean("login", true).putString("empresa", company).commit();
    }

    /** Runs the main looper, letting 50 ms pass each round, until done holds (at most 10 s of real time). */
    protected static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }
}

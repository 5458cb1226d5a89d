package com.weltavan.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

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

    @AfterClass
    public static void stopServer() {
        server.stop();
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

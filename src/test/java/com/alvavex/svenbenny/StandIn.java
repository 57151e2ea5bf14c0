package com.alvavex.svenbenny;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.FulfillmentBackend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tests' stand-in backend on the port that R.string.service_plus_url names. */
public final class StandIn {
    private static FulfillmentBackend backend;

    /**
     * Synchronized, so two threads can't both start a server on the same port.
     */
    public static synchronized FulfillmentBackend backend() throws IOException {
        if (backend == null) {
            backend = FulfillmentBackend.start(FulfillmentBackend.PORT, new File("stubs/backend/data"));
        }
        return backend;
    }

    /** Stops the stand-in, as when the device is offline; backend() starts it again. */
    public static synchronized void stop() {
        backend.stop();
        backend = null;
    }

    /** Signs in on the stand-in's account form and returns the session token it hands out. */
    public static String login(String user, String password) throws IOException {
        backend();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + FulfillmentBackend.PORT + "/account/login").openConnection();
        // Redirects are not followed, so the Location header of the login answer can be read. Its
        // last path segment is the token: /session/abc gives abc.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        String location = c.getHeaderField("Location");
        return location.substring(location.lastIndexOf('/') + 1);
    }

    /** Runs the main looper until the condition holds, as the device would while the network answers. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 seconds after the call; after that the assertion fails the test with
        // "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs every task queued on the main looper before the condition is checked, so
            // even a condition that already holds drains the pending work once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets background threads, such as the ones handling network answers, post
            // their results.
            Thread.sleep(10);
        }
    }
}

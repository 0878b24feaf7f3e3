package com.altarel.mobile.android.rbtplus.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.Supplier;

import rbtstub.StubServer;
import unnamed.ApiUrls;

/**
 * The backend stand-in on the port that the app's setting names (R.string.entry_url_default), and waiting for
 * replies on the main looper. -Drbtstub.port=N runs it on another port and points the app's base URL there, so that
 * two test runs on one machine don't meet.
 */
public final class StandIn {

    private StandIn() {
    }

    public static StubServer start() {
        int port = Integer.getInteger("rbtstub.port", StubServer.DEFAULT_PORT);
        try {
            StubServer server = StubServer.start(port);
            if (port != StubServer.DEFAULT_PORT) {
                ApiUrls.baseUrl = server.baseUrl();
            }
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the value is there, as the app's UI thread would, for at most 20 s. */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("no result within 20 s");
        return null;
    }
}

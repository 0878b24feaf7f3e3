package com.altarel.mobile.android.rbtplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.android.volley.Request;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rbtstub.StubServer;
import unnamed.AnalyticsTracker;
import unnamed.ApiUrls;
import unnamed.AuthenticatedProtobufRequest;
import unnamed.RemoteConfigResponse.ConfigEntry;
import unnamed.RemoteConfigResponse.ConfigPayload;

/** The Application as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class RbtPlusApplicationTest {

    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
    }

    @Test
    public void requestEnqueuedByTheApplicationReachesTheStandInAndItsReplyComesBack() {
        server.setConfig("default.vcode", "4711");
        AtomicReference<ConfigPayload> reply = new AtomicReference<>();
        // The error listener throws, so a failed request ends the test with an error instead of
        // leaving await to run out its 60 s.
        RbtPlusApplication.instance.enqueueRequest(new AuthenticatedProtobufRequest<>(Request.Method.GET,
                ApiUrls.baseUrl + "/config/client/default", ConfigPayload.parser(), error -> {
                    throw new AssertionError(error);
                }, reply::set));

        // await runs the main looper until the reply listener has stored the payload.
        ConfigPayload config = StandIn.await(reply::get);
        String vcode = null;
        // The payload is a list of key/value entries; the last entry with the key wins, and vcode
        // stays null if the key is missing.
        for (ConfigEntry entry : config.entries) {
            if ("default.vcode".equals(entry.key)) {
                vcode = entry.value;
            }
        }
        assertEquals("4711", vcode);
    }

    @Test
    public void trackingPopupIsRequiredUntilShownOrWhenTheUserOptedOut() {
        RbtPlusApplication app = RbtPlusApplication.instance;
        assertTrue(AnalyticsTracker.instance.isTrackingPopupRequired());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("trackingSettings.popUp.shown", true).commit();
        // The second onCreate only reruns the app's own start-up, which makes the tracker read the
        // preference just written.
        app.onCreate();
        assertFalse(AnalyticsTracker.instance.isTrackingPopupRequired());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("analytics.userOptedOut", true).commit();
        app.onCreate();
        // Opting out makes the popup required again, even though it was already marked shown.
        assertTrue(AnalyticsTracker.instance.isTrackingPopupRequired());
    }
}

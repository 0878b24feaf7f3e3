/*
 * Sends the Play store's INSTALL_REFERRER broadcast to the app's manifest receiver and checks what
 * it stores and reports. A referrer with utm keys is kept as given in gaInstallData, its non-empty
 * utm_source and utm_medium values go to referralSource, and the install report the StubServer
 * logs carries them as referralSource and referralMedium. An empty referrer, or an intent with
 * another action, must store nothing and schedule no install_tracker_work.
 */
package com.altarel.mobile.android.analytics.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.WorkManager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import rbtstub.StubServer;

/** The Play store's INSTALL_REFERRER broadcast, delivered to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class ReferralReceiverTest {

    private StubServer server;

    @Before
    public void startStandIn() {
        // A static field, so it is set back before each test.
        InstallTracker.lastScheduleTime = 0;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        server = StandIn.start();
        StandIn.loadConfig();
    }

    @Test
    public void referrerIsForwardedAndItsUtmKeysAreStoredAndReported() throws Exception {
        Context app = RbtPlusApplication.instance;
        // URL-encoded, it reads utm_source=play&utm_medium=banner&utm_term=&other=x: two utm keys
        // with values, one empty utm key and one key that is not a utm key.
        String referrer = "utm_source%3Dplay%26utm_medium%3Dbanner%26utm_term%3D%26other%3Dx";
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
        // Delivers the broadcast to the receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The referrer is stored still encoded, exactly as it came in the extra.
        assertEquals(referrer, app.getSharedPreferences("gaInstallData", 0).getString("referrer", null));
        SharedPreferences prefs = app.getSharedPreferences("referralSource", 0);
        assertEquals("play", prefs.getString("utm_source", null));
        assertEquals("banner", prefs.getString("utm_medium", null));
        // Neither the empty utm_term nor the non-utm key is stored.
        assertFalse(prefs.contains("utm_term") || prefs.contains("other"));
        StandIn.await(() -> {
            // The report goes out from scheduled work, so the clock is moved on in 100 ms steps
            // until the log has an entry.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !server.installLog().isEmpty();
        });
        assertEquals("play", server.installLog().get(0).params().get("referralSource"));
        assertEquals("banner", server.installLog().get(0).params().get("referralMedium"));
    }

    @Test
    public void anEmptyReferrerOrAnotherActionStoresNothing() throws Exception {
        Context app = RbtPlusApplication.instance;
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", ""));
        // Calls the receiver directly, past the manifest's action filter, to show that the
        // receiver itself ignores another action.
        new ReferralReceiver().onReceive(app, new Intent("other").putExtra("referrer", "utm_source=x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("referralSource", 0).getAll().isEmpty());
        // Nothing was stored, and no install work was scheduled either.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("install_tracker_work").get().isEmpty());
    }
}

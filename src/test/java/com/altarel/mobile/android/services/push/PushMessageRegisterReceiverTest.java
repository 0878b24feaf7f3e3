/*
 * Sends a registration broadcast carrying a push token straight to PushMessageRegisterReceiver and
 * checks its two effects. Apptentive must receive the token with its own push provider, and unique
 * work named install_tracker_work must be enqueued.
 */
package com.altarel.mobile.android.services.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkManager;

import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.apptentive.android.sdk.Apptentive;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Pushwoosh's registration broadcast to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageRegisterReceiverTest {
    @Test
    public void theTokenGoesToApptentiveAndInstallTrackingIsScheduled() throws Exception {
        // lastScheduleTime is static and can carry over from earlier tests. Resetting it to 0 and
        // moving the clock a minute forward puts the current time past it.
        InstallTracker.lastScheduleTime = 0;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        StandIn.start();
        StandIn.loadConfig();
        Context app = RbtPlusApplication.instance;
        app.sendBroadcast(new Intent().setClass(app, PushMessageRegisterReceiver.class).putExtra("REGISTER_EVENT", "push-token-1"));
        // Runs the main looper so the broadcast is delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("push-token-1", Apptentive.getPushToken());
        assertEquals(Apptentive.PUSH_PROVIDER_APPTENTIVE, Apptentive.getPushProvider());
        // The future from getWorkInfosForUniqueWork is waited on with get(), and a non-empty list
        // means the work was enqueued.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("install_tracker_work").get().isEmpty());
    }
}

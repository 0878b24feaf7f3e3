/*
 * Sends GCM-shaped broadcasts to the app and checks how the service started for them routes each
 * message. receive() broadcasts the RECEIVE intent to the app's own package and idles the main
 * looper so the manifest receiver starts a service. It then checks that the start resolves to
 * GcmReceiverService and runs that service by hand. A message with an apptentive extra must become
 * a local notification plus pending Apptentive push data, and any other message must be forwarded
 * to Pushwoosh's GCMListenerService.
 */
package com.altarel.mobile.android.services.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity;
import com.apptentive.android.sdk.Apptentive;
import com.pushwoosh.GCMListenerService;
import com.vodafone.android.app.rbt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** A GCM message, taken by the manifest's GcmReceiver and handled by the service it starts. */
@RunWith(RobolectricTestRunner.class)
public class GcmReceiverServiceTest {

    private final Context app = RbtPlusApplication.instance;

    @Test
    public void apptentivePushBecomesANotificationAndAnyOtherGoesToPushwoosh() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        receive(new Intent().putExtra("apptentive", "{\"conversation\":1}").putExtra("gcm.notification.body", "We answered you"));
        Notification n = shadowOf(nm).getNotification(R.id.notification_apptentive);
        assertEquals(app.getString(R.string.apptentive_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("We answered you", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens SplashActivity, read from the PendingIntent's saved
        // intent.
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("{\"conversation\":1}", Apptentive.getPendingPushData());
        // The wake lock taken while the message was handled must be released by now.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The Apptentive message is not forwarded, so no further service was started.
        assertNull(shadowOf(RbtPlusApplication.instance).getNextStartedService());

        receive(new Intent().putExtra("pw_msg", "1").putExtra("title", "New tones"));
        Intent forwarded = shadowOf(RbtPlusApplication.instance).getNextStartedService();
        assertEquals(GCMListenerService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("New tones", forwarded.getStringExtra("title"));
        // The forwarded message adds no notification of its own, and only the Apptentive one
        // remains.
        assertEquals(1, shadowOf(nm).size());
    }

    /** Delivers the message as GCM does, then runs the service that GcmReceiver started for it. */
    private void receive(Intent message) {
        shadowOf(RbtPlusApplication.instance).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        // The broadcast reaches its receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(RbtPlusApplication.instance).getNextStartedService();
        // Resolving the started intent through the package manager checks the manifest mapping,
        // not only the intent's contents.
        String service = app.getPackageManager().resolveService(start, 0).serviceInfo.name;
        assertEquals(GcmReceiverService.class.getName(), service);
        // Robolectric runs no started service by itself, so the service is created and given the
        // intent here with startId 1.
        Robolectric.buildService(GcmReceiverService.class, start).create().startCommand(0, 1);
    }
}

/*
 * Sends boot broadcasts to the app and follows the unique preinstall_work that they enqueue in
 * WorkManager. The first test keeps the network down so the work stays ENQUEUED, and checks that a
 * second boot action adds no second work and that the work needs a connected network. The second
 * test gives the work a validated network and StubServer config with a one-hour cool-down. It then
 * expects the first run to enqueue a second run, that run to post the configured notification
 * opening SplashActivity, and a later boot to post nothing more. The engagement value stored in
 * referralSource is checked after each stage.
 */
package com.altarel.mobile.android.rbtplus.services.preinstall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import rbtstub.StubServer;

/** The boot broadcast enqueues the preinstall worker, which posts the reminder after the cool-down. */
@RunWith(RobolectricTestRunner.class)
// the worker reads the device's clock, which the test moves on (Robolectric shows it only to instrumented classes)
@Config(instrumentedPackages = {"com.altarel.mobile.android.rbtplus.services.preinstall", "androidx.work"})
public class PreinstallServiceTest {

    private StubServer server;
    // The application object, whose SharedPreferences and system services every check reads.
    private final Context app = RbtPlusApplication.instance;

    @Before
    public void startStandIn() {
        // A static field, so it is set back before each test.
        InstallTracker.lastScheduleTime = 0;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        server = StandIn.start();
    }

    @Test
    public void bootEnqueuesThePreinstallWorkOnceToRunWithANetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is disconnected, so the network constraint keeps the work from
        // running and it stays ENQUEUED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        boot(Intent.ACTION_BOOT_COMPLETED);
        WorkInfo first = work();
        boot("android.intent.action.QUICKBOOT_POWERON");
        // The QUICKBOOT_POWERON broadcast finds the unique work already there and leaves the
        // single entry in place.
        assertEquals(List.of(first.getId()), works().stream().map(WorkInfo::getId).toList());
        assertEquals(WorkInfo.State.ENQUEUED, work().getState());
        // WorkManager's Room database is read off the main thread, where Room refuses queries by
        // default.
        assertEquals(NetworkType.CONNECTED, CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                .workSpecDao().getWorkSpec(first.getId().toString()).constraints.getRequiredNetworkType()).get());
    }

    @Test
    public void afterTheCoolDownTheConfiguredNotificationIsPostedOnceAndOpensSplash() throws Exception {
        server.setConfig("preinstall.notification.title", "Your ringback tone");
        server.setConfig("preinstall.notification.text", "Callers hear music");
        server.setConfig("preinstall.notification.long.text", "Pick what your callers hear");
        // An ISO-8601 duration of one hour; the clock is moved on by exactly that much further
        // down.
        server.setConfig("preinstall.wait.time.before.notification.cannotCheckSimCard", "PT1H");
        // a working network (WorkManager's CONNECTED needs it validated)
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = new NetworkCapabilities(cm.getNetworkCapabilities(cm.getActiveNetwork()));
        // The capabilities are copied and VALIDATED is added, because a network that is up but not
        // validated does not meet CONNECTED.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        boot(Intent.ACTION_BOOT_COMPLETED);
        WorkInfo first = work();
        // the first run starts the cool-down and runs again when it is over
        WorkInfo waiting = StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return works().stream().filter(w -> !w.getId().equals(first.getId())).findFirst().orElse(null);
        });
        assertEquals(WorkInfo.State.ENQUEUED, waiting.getState());
        // The value stored when the cool-down starts, before any notification is posted.
        assertEquals(3500, engagement());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        // Moves the clock past the one-hour cool-down so the queued run may start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        Notification n = StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
        });
        assertEquals("Your ringback tone", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pick what your callers hear", n.extras.getString(Notification.EXTRA_BIG_TEXT));
        // The saved intent is the one the notification's PendingIntent would launch.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.altarel.mobile.android.rbtplus.PREINSTALL_NOTIFICATION", open.getAction());
        StandIn.await(() -> work().getState() == WorkInfo.State.SUCCEEDED);
        // Posting the notification changes the stored value from 3500 to 8000.
        assertEquals(8000, engagement());

        // shown once: a later boot finds the flag and only records it
        boot(Intent.ACTION_BOOT_COMPLETED);
        // Waits for the run of the new boot, whose id differs from the cool-down run, to succeed.
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !work().getId().equals(waiting.getId()) && work().getState() == WorkInfo.State.SUCCEEDED;
        });
        assertEquals(1, shadowOf(nm).size());
        // The later boot posts no second notification and leaves the stored value at 8000.
        assertEquals(8000, engagement());
    }

    private int engagement() {
        // -1 means the value was never stored.
        return app.getSharedPreferences("referralSource", 0).getInt("engagement.engagementNotification", -1);
    }

    private void boot(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // Delivers the broadcast to the manifest receiver, which enqueues the work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WorkInfo work() {
        // The first entry under the unique name; this throws while nothing has been enqueued yet.
        return works().get(0);
    }

    private List<WorkInfo> works() {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("preinstall_work").get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

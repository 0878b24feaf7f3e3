/*
 * Runs InstallTracker's reporting worker under WorkManager in Robolectric and reads the install
 * reports the StubServer logged. Each round records or changes something, waits in finishedWork
 * for a new run of the unique install_tracker_work to succeed, then checks the log. The test
 * expects one report after engagement, none when nothing changed, and a second report, sent with
 * the logged-in number and the push id and keeping the same report id, once a login and a push id
 * arrive.
 */
package com.altarel.mobile.android.analytics.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity.SplashEvent;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import rbtstub.Backend.InstallEvent;
import rbtstub.StubServer;
import unnamed.ProfileManager;

/** The install tracker's worker under WorkManager, reporting to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackerTest {

    /**
     * The number the session logs in with; the second report must carry it.
     */
    private static final String MSISDN = "491701234567";

    private StubServer server;

    @Before
    public void startStandIn() {
        // a fresh app process on a phone that has been on for a while
        InstallTracker.lastScheduleTime = 0;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // The server started here is the one whose installLog the assertions read.
        server = StandIn.start();
        StandIn.loadConfig();
    }

    @Test
    public void engagementIsReportedOnceUntilTheReportedValuesChange() {
        Context app = RbtPlusApplication.instance;
        // Both events are recorded before any run, so the single report carries the value left
        // after both.
        InstallTracker.recordEngagement(app, SplashEvent.FETCHING_PROFILE);
        InstallTracker.recordEngagement(app, SplashEvent.UPGRADE_DIALOG);
        // With null as the previous id, any finished run counts.
        UUID first = finishedWork(null);
        List<InstallEvent> log = server.installLog();
        assertEquals(1, log.size());
        // Sent before any login, so the report carries no number.
        assertNull(log.get(0).msisdn());
        assertEquals("1250", log.get(0).params().get("engagementStartup"));
        assertEquals("3.39", log.get(0).params().get("appVersion"));

        // nothing changed: the worker runs and sends nothing
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // Schedules a run by hand; finishedWork(first) then waits for a run whose id differs from
        // the first one.
        InstallTracker.scheduleWork();
        UUID second = finishedWork(first);
        assertEquals(1, server.installLog().size());

        // logged in, with a push id: sent again, through the authenticated endpoint
        StandIn.login(server, MSISDN);
        AtomicReference<Object> profile = new AtomicReference<>();
        // The same setter takes the success and the error result, so the await below ends on
        // either outcome.
        ProfileManager.fetchProfile(profile::set, profile::set);
        StandIn.await(profile::get);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // No scheduleWork call follows: saving a new push id is what starts the run that
        // finishedWork(second) waits for.
        InstallTracker.savePushId("push-id-1");
        finishedWork(second);
        log = server.installLog();
        assertEquals(2, log.size());
        assertEquals(MSISDN, log.get(1).msisdn());
        assertEquals("push-id-1", log.get(1).params().get("pushId"));
        // Both reports carry the same id.
        assertEquals(log.get(0).id(), log.get(1).id());
    }

    /**
     * Runs the main looper until the tracker's work (other than the previous) is done, its clock going forward while
     * the work waits for its start delay (not while it runs: the profile it reads would age).
     */
    private static UUID finishedWork(UUID previous) {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand the WorkInfo out.
        WorkInfo[] work = new WorkInfo[1];
        StandIn.await(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(RbtPlusApplication.instance)
                        .getWorkInfosForUniqueWork("install_tracker_work").get();
                work[0] = infos.isEmpty() ? null : infos.get(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The clock moves only while there is no new run yet or the run still waits for its
            // start delay; a running worker is not idled.
            if (work[0] == null || work[0].getId().equals(previous) || work[0].getState() == WorkInfo.State.ENQUEUED) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // isFinished also holds for FAILED and CANCELLED, which is why the state is checked
            // for SUCCEEDED afterwards.
            return work[0] != null && !work[0].getId().equals(previous) && work[0].getState().isFinished();
        });
        assertEquals(WorkInfo.State.SUCCEEDED, work[0].getState());
        assertNotEquals(previous, work[0].getId());
        return work[0].getId();
    }
}

/*
 * Launches the launcher activity against the stub server and checks which screen, dialog or error
 * view the start-up sequence ends on. Each test first seeds the server's config and the
 * subscriber's status, then launches the activity with launch(). runUntil then steps the main
 * looper forward 100 ms at a time until a permission request, a tagged dialog fragment or a
 * started activity appears. dialog and click look up dialogs by fragment tag, so the tag strings
 * must match the ones the activity uses. returningUser marks the first-start popups as answered
 * and grants the contacts permission, so those steps do not hold up later launches.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.work.WorkManager;

import com.airbnb.lottie.LottieAnimationView;
import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import rbtstub.Backend.Status;
import rbtstub.StubServer;
import unnamed.ApiUrls;
import unnamed.RemoteConfig;
import unnamed.StartupFragment;
import zendesk.core.Zendesk;

/** The launcher's splash, the start-up steps and where the profile leads. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String MSISDN = "491701234567";

    private StubServer server;

    @Before
    public void startStandIn() {
        // a fresh app process on a phone that has been on for a while
        InstallTracker.lastScheduleTime = 0;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        server = StandIn.start();
    }

    @Test
    public void newUserGoesThroughTheStartupStepsToTheIntroPage() throws Exception {
        // The app reads config only after fetching it during start-up, so these values must be on
        // the server before launch.
        server.setConfig("pin.num.digits", "6");
        server.setConfig("zendesk.enabled", "true");
        SplashActivity splash = launch();

        // The contacts permission request is the first blocking step for a new user.
        runUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest ask = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_CONTACTS}, ask.requestedPermissions);
        // Robolectric does not answer permission prompts itself. The test grants the permission on
        // the shadow and then calls onRequestPermissionsResult by hand with the same request code.
        shadowOf(RbtPlusApplication.instance).grantPermissions(READ_CONTACTS);
        splash.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Each first-start popup is awaited by its tag and then accepted with the positive button.
        click(splash, "trackingSettingsFragment", DialogInterface.BUTTON_POSITIVE);
        click(splash, "notificationSettingsFragment", DialogInterface.BUTTON_POSITIVE);

        Intent intro = started(splash);
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/pages/intro/welcome?version=6", intro.getStringExtra("webView.url.extra"));
        assertTrue(splash.isFinishing());
        // The splash must stay up for at least 500 ms from its startTime. The 100 ms looper steps
        // in runUntil move the clock forward, so this can hold.
        assertTrue(SystemClock.uptimeMillis() - splash.startTime >= 500);
        // Lottie parses the animation on its own threads and hands it over on the main looper
        StandIn.await(() -> ((LottieAnimationView) splash.findViewById(R.id.animation_splash_screen)).getComposition());
        // These are side effects of start-up: the fetched config is cached, preferences are
        // written, install-tracker work is enqueued, and Zendesk is initialised because
        // zendesk.enabled was set to true.
        assertEquals(6, (int) RemoteConfig.pinNumDigits.get());
        assertEquals(2000, RbtPlusApplication.instance.getSharedPreferences("referralSource", 0).getInt("engagement.engagementStartup", 0));
        // get() blocks on WorkManager's future, and a non-empty list means the unique work was
        // enqueued.
        assertFalse(WorkManager.getInstance(RbtPlusApplication.instance).getWorkInfosForUniqueWork("install_tracker_work").get().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("analytics.userOptedOut", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("playInstallReferrerDataReceived", false));
        assertTrue(Zendesk.INSTANCE.isInitialized());
    }

    @Test
    public void storedSubscriberGoesHome() {
        returningUser(Status.ACTIVE);
        SplashActivity splash = launch();

        // With the contacts permission already granted and the popups marked as shown, the first
        // activity the splash starts is the next screen.
        Intent home = started(splash);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("LAUNCHED_BY_SPLASH_SCREEN", false));
        // Here the splash is not expected to be finishing yet; it is flagged to finish when it
        // stops.
        assertTrue(splash.finishOnStop);
        // One launch in a fresh test process counts as exactly one app start.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(splash).getInt("nr.of.app.start.times", 0));
    }

    @Test
    public void withoutLoginTheConfigAndTheLaunchChooseOnboardingAnonymousHomeOrLogin() {
        // No login, so the outcome depends only on the config values set below.
        returningUser(null);
        server.setConfig("onboarding.quick.promotion.name", "onboarding");
        // A non-empty onboarding promotion name sends a logged-out user to onboarding.
        assertEquals(OnboardingFlowActivity.class.getName(), started(launch()).getComponent().getClassName());

        // An empty promotion name turns onboarding off, and anonymous browsing then sends the user
        // to home.
        server.setConfig("onboarding.quick.promotion.name", "");
        server.setConfig("homepage.allowAnonymousBrowsing", "true");
        assertEquals(HomeActivity.class.getName(), started(launch()).getComponent().getClassName());

        // a deep link forwarded by the switchboard needs a login first; the config now leaves the setting out
        server.setConfig("homepage.allowAnonymousBrowsing", null);
        // The splash receives the target screen in the forwardIntent extra.
        Intent forwarded = new Intent(Intent.ACTION_MAIN).putExtra("forwardIntent", new Intent(RbtPlusApplication.instance, HomeActivity.class));
        Intent login = started(Robolectric.buildActivity(SplashActivity.class, forwarded).setup().get());
        assertEquals(AuthenticationActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is started with a LOGIN action rather than only by component.
        assertEquals("com.altarel.mobile.android.rbtplus.LOGIN", login.getAction());
        // a new process reads the stored config: the setting that the last config left out has its default
        RemoteConfig.cachedConfig = null;
        RemoteConfig.homepageAllowAnonymousBrowsing.loaded = false;
        // The last config left the setting out, so get() returns its default, which is false.
        assertFalse(RemoteConfig.homepageAllowAnonymousBrowsing.get());
    }

    @Test
    public void blockingProfilesStopAtTheirPopup() {
        returningUser(Status.ACTIVE);
        // Each row pairs a Status enum name with the tag of the popup that status should stop at.
        String[][] cases = {{"AWAITING_ACTIVATION", "awaitingActivationPopup"},
                {"AWAITING_DEACTIVATION", "reactivationPopupAwaitingActivation"},
                {"CONTRACT_SUSPENDED", "contractSuspendedPopup"}, {"SUSPENDED", "reactivationPopupSuspended"}};
        for (String[] c : cases) {
            // Status.valueOf throws for an unknown name, so the strings must match the enum
            // constants exactly.
            server.setStatus(MSISDN, Status.valueOf(c[0]));
            // Each launch is a new activity instance, and dialog waits until the popup with that
            // tag has a dialog.
            dialog(launch(), c[1]);
        }
        // reactivating a suspended subscription is a payment, which the stand-in refuses unless a test approves it
        SplashActivity suspended = launch();
        click(suspended, "reactivationPopupSuspended", DialogInterface.BUTTON_POSITIVE);
        dialog(suspended, "reactivationFailedPopup");
        // The refused reactivation leaves no payment on the server.
        assertTrue(server.payments(MSISDN).isEmpty());

        server.setStatus(MSISDN, Status.ACTIVE);
        // Setting the first flag alone leads to the corporate popup. The flag is cleared again
        // before the partner case so the two popups do not overlap.
        server.setFlags(MSISDN, true, null, null, null);
        dialog(launch(), "corporatePopup");
        server.setFlags(MSISDN, false, null, null, null);
        // A partner id the app does not accept blocks at the invalid-partner popup.
        server.backend().subscriber(MSISDN).partnerId = "another-operator";
        dialog(launch(), "invalidPartnerPopup");
    }

    @Test
    public void updateDialogsFollowTheConfiguredVersions() {
        returningUser(null);
        // Setting only the recommended version code gives the optional form of the update dialog.
        server.setConfig("recommended.version.code", "20031040");
        SplashActivity first = launch();
        AlertDialog optional = dialog(first, "dialog.updateApp");
        CheckBox dontAskAgain = optional.findViewById(R.id.update_check_box);
        // Ticking the checkbox and declining lets the flow go on to the intro page, and the choice
        // is kept for later launches.
        dontAskAgain.setChecked(true);
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(IntroActivity.class.getName(), started(first).getComponent().getClassName());

        SplashActivity second = launch();
        // started() runs the looper until the intro page opens, so by then an update dialog would
        // already have been added if one were coming.
        started(second);
        assertNull(second.getSupportFragmentManager().findFragmentByTag("dialog.updateApp"));

        // A minimal version code makes the update mandatory. The checkbox is hidden, and declining
        // closes the app without starting any screen.
        server.setConfig("minimal.version.code", "20031040");
        SplashActivity third = launch();
        AlertDialog mandatory = dialog(third, "dialog.updateApp");
        assertEquals(View.GONE, mandatory.findViewById(R.id.update_check_box).getVisibility());
        mandatory.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil(third::isFinishing);
        assertNull(shadowOf(third).getNextStartedActivity());
    }

    @Test
    public void failedConfigFetchShowsTheErrorViewAndRetryFetchesAgain() {
        returningUser(null);
        // With the server stopped before launch, the config fetch fails.
        server.stop();
        SplashActivity splash = launch();
        StartupFragment startup = (StartupFragment) splash.getSupportFragmentManager().findFragmentByTag("startup.fragment");
        // Child 1 of the content flipper is the error view.
        runUntil(() -> startup.contentFlipper.getDisplayedChild() == 1);
        assertEquals(View.VISIBLE, startup.contentFlipper.errorViewHolder.retryButton.getVisibility());

        // A new server is started before the retry, so the second fetch succeeds and start-up goes
        // on to the intro page.
        server = StandIn.start();
        startup.contentFlipper.errorViewHolder.retryButton.performClick();
        assertEquals(IntroActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    /** The contacts permission granted and the first-start popups answered before; logged in with that status. */
    private void returningUser(Status status) {
        shadowOf(RbtPlusApplication.instance).grantPermissions(READ_CONTACTS);
        // commit() writes the preferences synchronously, so they are in place before the next
        // launch reads them.
        PreferenceManager.getDefaultSharedPreferences(RbtPlusApplication.instance).edit()
                .putBoolean("trackingSettings.popUp.shown", true).putBoolean("notificationSettings.popUp.shown", true).commit();
        if (status != null) {
            StandIn.login(server, MSISDN);
            server.setStatus(MSISDN, status);
        }
    }

    /** The launcher's intent, as the home screen sends it. */
    private static SplashActivity launch() {
        // The ACTION_MAIN intent with the LAUNCHER category and the app's package is what the home
        // screen sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RbtPlusApplication.instance.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Runs the main looper, its clock going forward, until the condition holds. */
    private static void runUntil(BooleanSupplier condition) {
        // StandIn.await repeats the lambda until it returns true. Each pass idles the main looper
        // for 100 ms of clock time, so delayed posts and timeouts also run.
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The next activity the screen starts (the system's permission prompt aside). */
    private static Intent started(SplashActivity splash) {
        // A one-element array lets the lambda hand the intent back out.
        Intent[] next = new Intent[1];
        runUntil(() -> {
            next[0] = shadowOf(splash).getNextStartedActivity();
            // getNextStartedActivity removes each intent it returns, so intents without a
            // component, such as the permission prompt, are used up and skipped.
            return next[0] != null && next[0].getComponent() != null;
        });
        return next[0];
    }

    private static AlertDialog dialog(SplashActivity splash, String tag) {
        // Waits for both the fragment and its dialog, because the dialog is created after the
        // fragment is added.
        runUntil(() -> splash.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        // The cast assumes every dialog these tests look up is an AlertDialog.
        return (AlertDialog) ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void click(SplashActivity splash, String tag, int button) {
        dialog(splash, tag).getButton(button).performClick();
    }
}

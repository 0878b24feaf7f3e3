/*
 * Runs the start screen: it hosts StartupFragment, keeps the time the screen first appeared and
 * helps that fragment hold the splash for a minimum duration before moving on. waitForSplash
 * records a startup step with the install tracker and then runs or delays the given work.
 * playSplashAnimation plays the closing animation, whose listener receives the runnable for the
 * next step. startTime is kept in saved state so the minimum time counts from the first creation,
 * and finishOnStop lets callers have the activity finish once it is stopped.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.services.preinstall.PreinstallService;
import com.vodafone.android.app.rbt.R;

import unnamed.ActivityViews;
import unnamed.AnalyticsTracker;
import unnamed.AnimationState;
import unnamed.BaseActivity;
import unnamed.BaseFragment;
import unnamed.DelayedRunner;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import unnamed.OnceRunnable;
import unnamed.SplashAnimationListener;
import unnamed.StartupFragment;

public class SplashActivity extends BaseActivity {

    // Startup steps reported to the install tracker; the number is the reported value
    public enum SplashEvent implements InstallTracker.EngagementSource {

        FETCHING_CLIENT_CONFIG(900),
        END_OF_LIFE_DIALOG_OPTIONAL(950),
        REQUESTING_PERMISSIONS(1000),
        SDK_INITIALIZATION(1100),
        UPGRADE_DIALOG(1150),
        TRACKING_SETTINGS_DIALOG(1160),
        NOTIFICATION_SETTING_DIALOG(1170),
        FETCHING_PROFILE(1250),
        QUICK_ONBOARDING_WAITING_FOR_SPLASH(1300),
        QUICK_ONBOARDING(1310),
        QUICK_ONBOARDING_TONE_SELECTED(1320),
        HOME_SCREEN_ANONYMOUS_WAITING_FOR_SPLASH_TIMEOUT(1490),
        HOME_SCREEN_ANONYMOUS(1500),
        INTRO_PAGE_SHOWN_UNAUTHENTICATED_WAITING_FOR_SPLASH_TIMEOUT(1990),
        INTRO_PAGE_SHOWN_UNAUTHENTICATED(2000),
        PROFILE_RECEIVED_WRONG_OPERATOR(3000),
        PROFILE_RECEIVED_CORPORATE(3001),
        PROFILE_RECEIVED_CONTRACT_SUSPENDED(3002),
        PROFILE_RECEIVED_ALERT_WAITING_ACTIVATION(4000),
        PROFILE_RECEIVED_ALERT_WAITING_DEACTIVATION(4001),
        PROFILE_RECEIVED_ALERT_SUSPENDED(4002),
        INTRO_PAGE_SHOWN_AUTHENTICATED_WAITING_FOR_SPLASH_TIMEOUT(4990),
        INTRO_PAGE_SHOWN_AUTHENTICATED(5000),
        ACTIVATION_STARTED(5500),
        ACTIVATION_ALERT_GENERAL_ERROR(5600),
        ACTIVATION_ALERT_NOT_FREE_TRIAL_ENTITLED(5601),
        ACTIVATION_ALERT_WRONG_OPERATOR(5602),
        ACTIVATION_ALERT_BUSINESS_ERROR(5603),
        ACTIVATION_ALERT_ALREADY_ACTIVE(5700),
        PROFILE_RECEIVED_OK(6000),
        HOME_SCREEN_SHOWN(7000),
        END_OF_LIFE_DIALOG_MANDATORY(8000),
        ;

        public final int value;

        SplashEvent(final int value) {

            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        @Override
        public String getEngagementKey() {
            // Shared by every constant, so all steps are reported under one key and differ only in
            // their value.
            return "engagementStartup";
        }
    }

    /**
     * Uptime in milliseconds at first creation; SystemClock.uptimeMillis does not advance in deep
     * sleep, so elapsed splash time is measured on that clock.
     */
    public long startTime;
    /**
     * When set, onStop finishes the activity instead of leaving it stopped.
     */
    public boolean finishOnStop = false;

    public static void playSplashAnimation(BaseFragment fragment, Runnable startActivityRunner) {
        AnimationState animationState = new AnimationState();

        LottieAnimationView lottieAnim = ActivityViews.getView(fragment.requireActivity(), R.id.animation_splash_screen);
        lottieAnim.setAnimation(R.raw.circle_expand_white);
        // Starts from frame 600 and plays once, since a repeat count of 0 means no repeats.
        lottieAnim.setFrame(600);
        lottieAnim.setRepeatCount(0);
        lottieAnim.playAnimation();

        // The listener gets the animation state, the fragment and the runnable that starts the
        // next activity.
        SplashAnimationListener splashAnimationListener = new SplashAnimationListener(animationState, fragment, startActivityRunner);
        lottieAnim.addAnimatorListener(splashAnimationListener);
    }

    public void waitForSplash(Runnable runnable, SplashEvent kindOfEvent, BaseFragment fragment) {
        InstallTracker.recordEngagement(this, kindOfEvent);

        // The work is wrapped in an OnceRunnable tied to the fragment, and that wrapper is what
        // gets run now or posted.
        Runnable onceRunnable = new OnceRunnable(fragment, runnable);

        final long elapsedTime = SystemClock.uptimeMillis() - startTime;
        // For example, with a minimum of 2000 ms and 500 ms elapsed the work is posted 1500 ms
        // later; at 2000 ms or more elapsed it runs at once.
        final long remainingSplashTime = getResources().getInteger(R.integer.minimum_splash_screen_ms) - elapsedTime;

        // Wait out the rest of the minimum splash duration, unless the fragment's runner is already stopped
        if (remainingSplashTime > 0L) {
            final DelayedRunner runner = fragment.runner;
            if (!runner.stopped) {
                // The handler is created on first use and reused for later posts; new Handler()
                // binds to the calling thread's looper.
                if (runner.handler == null) {
                    runner.handler = new Handler();
                }
                // When the delay ends, the work goes through runner.execute rather than being run
                // directly.
                runner.handler.postDelayed(() -> runner.execute(onceRunnable), remainingSplashTime);
            }
        } else {
            onceRunnable.run();
        }
    }

    @Override public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restoring the saved time keeps a rotation from restarting the minimum splash duration.
        if (savedInstanceState != null && savedInstanceState.containsKey("startingTime")) {

            startTime = savedInstanceState.getLong("startingTime");

        } else {

            startTime = SystemClock.uptimeMillis();
        }

        prepareWindow();

        setContentView(R.layout.activity_fragment_container_no_drawer);

        // A launch from the preinstall notification records the click as an engagement step and as
        // an analytics event, initializing analytics first when it is not yet initialized.
        if ("com.altarel.mobile.android.rbtplus.PREINSTALL_NOTIFICATION"
                .equals(getIntent().getAction())) {
            InstallTracker.recordEngagement(this, PreinstallService.PreinstallStep.NOTIFICATION_CLICKED);

            if (!AnalyticsTracker.getInstance().isInitialized()) {
                AnalyticsTracker.getInstance().initialize(this, getString(R.string.tracker_preinstall_notification));
            }
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_preinstall_notification_click_event);
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final String currentFragmentTag = "startup.fragment";
        Fragment currentFragment;

        currentFragment = fragmentManager.findFragmentByTag(currentFragmentTag);

        // The startup fragment is added only on first creation; after recreation the tagged one is
        // reused.
        if (currentFragment == null) {

            currentFragment = new StartupFragment();

            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.fragment_container, currentFragment, currentFragmentTag);
            fragmentTransaction.commit();
        }
    }

    @Override public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putLong("startingTime", startTime);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (finishOnStop) {
            finish();
        }
    }
}

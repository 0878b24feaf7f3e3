/*
 * Main screen, reached from the splash screen or from elsewhere in the app. onCreate resets the
 * application's subscribe step, counts the instance and adds HomeFragment once. On a splash launch
 * it runs a shared-element logo transition whose listener classes receive the views that the
 * static animateReveal and animateShrink work on; otherwise it adds a view-less
 * ShareTheJoyFragment. onActivityResult sends tones returned for request codes 100, 151, 101 and
 * 102 to the personal tone list, the direct-assign screen or the karaoke contest. onPause and
 * onTouchEvent together can relaunch the activity without the splash flag.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import unnamed.ActivityViews;
import unnamed.DrawerActivity;
import unnamed.HomeFragment;
import unnamed.HomeLayoutListener;
import unnamed.HomeTransitionListener;
import unnamed.Models;
import unnamed.PromotionPopupFragment;
import unnamed.ProfileUtils;
import unnamed.RemoteConfig;
import unnamed.RevealAnimatorListener;
import unnamed.ShareTheJoyFragment;
import unnamed.ShrinkAnimatorListener;

/**
 * The main screen displayed in the application.
 *     contains the HomeFragment fragment
 */
public class HomeActivity
        extends DrawerActivity {
    /**
     * Static, so one count is shared by every instance in the process. onCreate increments it and
     * onDestroy decrements it.
     */
    public static int instanceCount = 0; // number of live instances of this activity
    /**
     * Static flag set true by onCreate. onTouchEvent ignores touches until it is set.
     */
    public static boolean created = false;

    /**
     * Copied from the LAUNCHED_BY_SPLASH_SCREEN extra in onCreate. It picks the transition branch
     * there and gates the relaunch in onTouchEvent; onNewIntent does not update it.
     */
    public boolean launchedBySplash = false;
    /**
     * Cleared by the first touch event after a pause that is not ACTION_CANCEL. After that,
     * onTouchEvent can no longer relaunch this instance.
     */
    public boolean shouldRelaunch = true;
    /**
     * This class sets it only in onPause, which arms the touch handling in onTouchEvent.
     */
    public boolean paused = false;

    public static Intent createIntent(final Context context) {
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("sourceIsGlobal", true);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Clears the application-wide subscribe step, which IntroActivity and its flows set,
        // before the base class's onCreate runs.
        RbtPlusApplication.instance.subscribeStep = RbtPlusApplication.SubscribeStep.NONE;

        super.onCreate(savedInstanceState);

        instanceCount++;
        created = true;

        launchedBySplash = getIntent().getBooleanExtra("LAUNCHED_BY_SPLASH_SCREEN", false);

        {
            setContentView(R.layout.activity_fragment_container_home_vfde);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // One transaction gathers both optional fragment adds. It is committed only if it
            // ended up with an operation.
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (fragmentManager.findFragmentByTag("home") == null) {
                transaction.add(R.id.fragment_container, new HomeFragment(), "home");
            }


            // created was set true just above, so in practice this branch depends only on
            // launchedBySplash.
            if (created && launchedBySplash) {
                final View toView = ActivityViews.requireViewById(this, R.id.static_circle_logo_next);
                final View decorView = ActivityViews.requireViewById(this, R.id.drawer_layout);

                toView.setVisibility(View.VISIBLE);

                ViewTreeObserver vto = decorView.getViewTreeObserver();
                // The global-layout listener gets the activity, the drawer root and the logo view,
                // the same kinds of arguments animateReveal takes, and is attached after the
                // action bar is hidden.
                hideActionBar();
                vto.addOnGlobalLayoutListener(new HomeLayoutListener(this, decorView, toView));

                Window window = getWindow();
                Transition enterTransition = window.getSharedElementEnterTransition();
                enterTransition.addTarget(R.id.static_circle_logo_next);
                // The shared-element enter transition targets only the logo view. It lasts 1150
                // ms, the same duration animateReveal uses.
                enterTransition.setDuration(1150);

                enterTransition.addListener(new HomeTransitionListener(this, toView));
            } else {
                // ShareTheJoyFragment is added without a container, so it has no place in the
                // layout. It is skipped entirely on splash launches.
                if (fragmentManager.findFragmentByTag("shareTheJoy") == null) {
                    transaction.add(new ShareTheJoyFragment(), "shareTheJoy");
                }
            }

            // When both fragments were restored, nothing was added and the empty transaction is
            // not committed.
            if (!transaction.isEmpty()) {
                transaction.commit();
            }
        }

        setupNavigation(
                NavigationMode.DRAWER_MENU,
                true,
                getText(R.string.actionbar_home_title));

        // Runs on every onCreate, recreation included.
        InstallTracker.recordEngagement(this, SplashActivity.SplashEvent.HOME_SCREEN_ANONYMOUS);
    }

    /**
     * Reveals listenerView as a circle centred on referenceView's centre in parent coordinates.
     * For example, a reference at x=100, y=200 with a size of 80x80 gives a centre of (140, 240).
     * The radius runs from 300 px to half the listener view's diagonal: for 1080x1920 that is
     * hypot about 2202.9, halved to about 1101.4. When half the diagonal is under 300, the circle
     * shrinks instead of growing.
     */
    public static void animateReveal(
            final HomeActivity activity,
            final View listenerView,
            final View referenceView) {
        int centerX = referenceView.getWidth() / 2;
        int centerY = referenceView.getHeight() / 2;
        float finalRadius = ((float) Math.hypot(listenerView.getWidth(), listenerView.getHeight()) / 2);
        Animator anim = ViewAnimationUtils.createCircularReveal(listenerView,
                (int) (referenceView.getX() + centerX),
                (int) (referenceView.getY() + centerY),
                300.0F,
                finalRadius);

        // The view is made visible before the animation starts. RevealAnimatorListener receives
        // the activity and both views so it can act when the animation ends.
        listenerView.setVisibility(View.VISIBLE);
        anim.addListener(new RevealAnimatorListener(activity, referenceView, listenerView));
        anim.setDuration(1150);
        anim.start();
    }

    /**
     * Scales listenerView from full size to 60% on both axes over 400 ms. ShrinkAnimatorListener
     * receives the activity and the view for the animation's end.
     */
    public static void animateShrink(
            final HomeActivity activity,
            final View listenerView) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator shrink = ObjectAnimator.ofPropertyValuesHolder(listenerView,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.6f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.6f));
        shrink.setDuration(400);
        animatorSet.play(shrink);
        animatorSet.addListener(new ShrinkAnimatorListener(activity, listenerView));
        animatorSet.start();
    }

    @Override
    public void onDestroy() {
        // Balances the increment in onCreate, so instanceCount tracks instances that are created
        // and not yet destroyed.
        instanceCount--;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only these four request codes carry a tone back; any other code is ignored. Within them,
        // any result other than RESULT_OK is ignored too.
        switch (requestCode) {
            case 100:
            case 151:
            case 101:
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    // The tone comes back as bytes under "ugc" and is parsed once for all four
                    // request codes before the inner switch picks a destination.
                    Models.Tone igt = ProfileUtils.parseTone(data.getByteArrayExtra("ugc"));
                    // Codes 151 and 102 lead to the same direct-assign screen.
                    switch (requestCode) {
                        case 100:
                            ProfileUtils.addPersonalTone(HomeActivity.this, igt);
                            break;
                        case 151:
                            startActivity(IgtDirectAssignActivity.createIntent(this, igt));
                            break;
                        case 101:
                            String contestBaseUrl = RemoteConfig.karaokeContestBaseUrl.getString();
                            // When the remote-configured contest base URL is empty, a long toast
                            // is shown instead of opening the contest screen.
                            if (TextUtils.isEmpty(contestBaseUrl)) {
                                Toast.makeText(this, R.string.karaoke_contest_no_contest_toast, Toast.LENGTH_LONG).show();
                            } else {
                                KaraokeContestActivity.start(HomeActivity.this, igt, data.getStringExtra(
                                        "ugcUserName"));
                            }
                            break;
                        case 102:
                            startActivity(IgtDirectAssignActivity.createIntent(this, igt));
                            break;
                        default:
                            // Unreachable, because the outer switch lets only these four codes
                            // reach this point.
                            throw new AssertionError();
                    }
                }
                break;
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent means later getIntent calls, in onBackPressed and in
        // onTouchEvent, see the newest intent.
        setIntent(intent);

        // The promotion popup opens only when the new intent carries a popup id.
        if (intent.hasExtra("promotionPopupId")) {
            PromotionPopupFragment.showPromotionFragment(this, intent.getStringExtra("promotionPopupId"));
        }
    }

    @Override
    public void onBackPressed() {
        // This reads the current intent rather than launchedBySplash, so an intent delivered
        // through onNewIntent changes the choice. finishAffinity also finishes the activities
        // below this one in the task that share its affinity; finish closes only this one.
        if (getIntent().getBooleanExtra("LAUNCHED_BY_SPLASH_SCREEN", false)) {
            finishAffinity();
        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Relaunch happens only for an ACTION_CANCEL arriving after a pause, before any other
        // touch. For example, paused and then CANCEL leads to a relaunch; paused, then DOWN, then
        // CANCEL does not, because DOWN already cleared shouldRelaunch.
        if (!created) {
            return false;
        }

        if (!paused) {
            return false;
        }

        int action = event.getAction();

        if (action != MotionEvent.ACTION_CANCEL) {
            shouldRelaunch = false;
        }

        if (launchedBySplash && shouldRelaunch) {
            final Intent intent = getIntent();
            // The relaunch reuses the current intent with the splash flag set to false. NEW_TASK
            // together with CLEAR_TASK replaces the whole task, so the fresh HomeActivity takes
            // the non-splash branch, and overridePendingTransition(0, 0) removes the switch
            // animation.
            intent.putExtra("LAUNCHED_BY_SPLASH_SCREEN", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        // Touches are never consumed here, whether or not a relaunch happened.
        return false;
    }
}

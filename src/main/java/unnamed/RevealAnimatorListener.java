/*
 * Finishes the circular reveal of the home screen from the splash logo, and is registered on the
 * reveal animator. Either end or cancel leads to finishReveal, which the done flag lets run only
 * once. It shows the revealed content, hides the logo and resets it, and then, only while the
 * activity is still alive, restores the action bar and offers the promotion popup.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;

/**
 * End of the circular reveal with which the home screen grows out of the splash logo: the logo
 * that stood in for the splash is removed, the action bar (hidden while the screen was revealed)
 * comes back, and the home promotion popup gets its chance to show.
 */
public class RevealAnimatorListener extends AnimatorListenerAdapter {
    /**
     * Used only after the animation, to check whether the activity is alive and to reach its
     * action bar and popup.
     */
    public final HomeActivity activity;
    /** The splash logo the reveal started from. */
    public final View logoView;
    /** The revealed content. */
    public final View revealedView;
    /**
     * Starts false and is set on the first call to finishReveal, so any later end or cancel
     * callback does nothing.
     */
    public boolean done;

    public RevealAnimatorListener(HomeActivity activity, View logoView, View revealedView) {
        this.activity = activity;
        this.logoView = logoView;
        this.revealedView = revealedView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        finishReveal();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        finishReveal();
    }

    /** Runs once, whether the reveal ended or was cancelled. */
    public final void finishReveal() {
        // Animator.cancel() calls onAnimationCancel and then onAnimationEnd, so without this flag
        // a cancelled reveal would run all of this twice.
        if (done) {
            return;
        }
        done = true;

        revealedView.setVisibility(View.VISIBLE);
        // Stops any animation still running on the logo, so it cannot change alpha or scale again
        // after the reset below.
        logoView.animate().cancel();
        logoView.setVisibility(View.GONE);
        // Reset for the next time the view is shown.
        logoView.setAlpha(1f);
        logoView.setScaleX(1f);
        logoView.setScaleY(1f);

        // The view work above is always done, but the action bar and popup steps are skipped for
        // an activity that is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.show();
        }

        PromotionPopupFragment.showIfNeeded(activity);
    }
}

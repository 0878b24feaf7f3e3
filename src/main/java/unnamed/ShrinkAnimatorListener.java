/*
 * Waits for the logo shrink animation to end, then fades the logo view to transparent over
 * FADE_DURATION_MS.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;

/**
 * End of the shrink of the splash logo on the home screen: the shrunken logo fades out while the
 * reveal of the home content finishes around it.
 */
public class ShrinkAnimatorListener extends AnimatorListenerAdapter {
    /** Duration of the fade that follows the shrink, in ms. */
    public static final long FADE_DURATION_MS = 500;

    public final HomeActivity activity;
    /** The shrunken logo. */
    public final View logoView;

    public ShrinkAnimatorListener(HomeActivity activity, View logoView) {
        this.activity = activity;
        this.logoView = logoView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // No fade when the activity is finishing or the logo is no longer visible, so a logo
        // hidden elsewhere is not animated again.
        if (activity.isFinishing() || logoView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only alpha changes, so after the fade the view is still VISIBLE, at zero alpha.
        logoView.animate().alpha(0f).setDuration(FADE_DURATION_MS).start();
    }
}

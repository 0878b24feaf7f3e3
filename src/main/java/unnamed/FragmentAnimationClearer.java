/*
 * Resets a fragment's animation state: it detaches the animating-away view and clears that view's
 * animation, then drops any animator.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class FragmentAnimationClearer implements CancelableSignal.OnCancelListener {
    public final Fragment fragment;

    public FragmentAnimationClearer(Fragment fragment) {
        this.fragment = fragment;
    }

    public void clearAnimatingAway() {
        if (this.fragment.getAnimatingAway() != null) {
            // The view is read first because the fragment's reference to it is reset before its
            // animation is cleared.
            View animatingAway = this.fragment.getAnimatingAway();
            this.fragment.setAnimatingAway(null);
            animatingAway.clearAnimation();
        }
        this.fragment.setAnimator(null);
    }
}

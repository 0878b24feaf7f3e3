/*
 * Listens for a fragment's exit animation and, once it ends, reports the fragment and its
 * cancelable operation to the transition callback; start and repeat events are ignored.
 */
package unnamed;

import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

public final class FragmentAnimationListener implements Animation.AnimationListener {

    public final ViewGroup container;
    public final Fragment fragment;
    public final CancelableSignal operation;
    public final FragmentTransitionUtils.TransitionCallback callback;

    public FragmentAnimationListener(ViewGroup container, Fragment fragment, FragmentTransitionUtils.TransitionCallback callback, CancelableSignal operation) {
        this.container = container;
        this.fragment = fragment;
        this.callback = callback;
        this.operation = operation;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Posting defers the check to a later pass on the container's thread; clearing the
        // animating-away marker before notifying means a second end event finds null and does
        // nothing.
        container.post(new Runnable() {
            @Override
            public void run() {
                if (fragment.getAnimatingAway() != null) {
                    fragment.setAnimatingAway(null);
                    ((FragmentStateController.AnimationCallback) callback).onAnimationFinished(fragment, operation);
                }
            }
        });
    }
}

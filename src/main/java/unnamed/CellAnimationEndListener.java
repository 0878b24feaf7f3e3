/*
 * Listens for the end of a fragment's animator. It finishes the container's pending view
 * transition on the view. Once the view has left the container, it hands the fragment and the
 * shared cancel signal to the callback.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public final class CellAnimationEndListener extends AnimatorListenerAdapter {

    public final ViewGroup container;
    public final View view;
    public final Fragment fragment;
    public final FragmentTransitionUtils.TransitionCallback callback;
    public final CancelableSignal state;

    public CellAnimationEndListener(ViewGroup container, View view, Fragment fragment,
                                    FragmentTransitionUtils.TransitionCallback callback, CancelableSignal state) {
        this.container = container;
        this.view = view;
        this.fragment = fragment;
        this.callback = callback;
        this.state = state;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        container.endViewTransition(view);
        Animator animator = fragment.getAnimator();
        fragment.setAnimator(null);
        // The animator is read and then cleared, so a repeated end event sees null and skips the
        // callback. A view that is still a child of the container also skips it. The callback must
        // be a FragmentAnimationHost.EndCallback, or the cast throws.
        if (animator != null && container.indexOfChild(view) < 0) {
            ((FragmentAnimationHost.EndCallback) callback).onComplete(fragment, state);
        }
    }
}

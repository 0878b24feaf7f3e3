/*
 * When a fragment's view animation ends, it ends the container's view transition and hides the
 * view if the fragment is hidden.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FragmentTransitionListener extends AnimatorListenerAdapter {
    public final ViewGroup container;
    public final View view;
    public final Fragment fragment;

    public FragmentTransitionListener(FragmentTransactionRunner fragmentManager, ViewGroup container, View view, Fragment fragment) {
        this.container = container;
        this.view = view;
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.container.endViewTransition(this.view);
        // Removing itself means the listener fires only once, even if the same animator is started
        // again.
        animation.removeListener(this);
        Fragment f = this.fragment;
        View v = f.mView;
        // A fragment hidden during the animation stayed visible while it ran; it only becomes GONE
        // now, and only if it still has a view.
        if (v != null && f.mHidden) {
            v.setVisibility(View.GONE);
        }
    }
}

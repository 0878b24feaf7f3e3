/*
 * Finishes a fragment transition step: it captures the shared elements for the entering and
 * exiting fragments, then points the transition's epicenter at a view if one was given.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.Fragment;

public final class TransitionCompletion implements Runnable {
    public final Fragment inFragment;
    public final Fragment outFragment;
    public final boolean isPop;
    public final SharedElementMap sharedElements;
    public final View epicenterView;
    public final TransitionImpl transitionImpl;
    public final Rect epicenter;

    public TransitionCompletion(Fragment fragment, Fragment fragment2, boolean z, SharedElementMap sharedElementMap, View view, TransitionImpl transitionImpl, Rect rect) {
        this.inFragment = fragment;
        this.outFragment = fragment2;
        this.isPop = z;
        this.sharedElements = sharedElementMap;
        this.epicenterView = view;
        this.transitionImpl = transitionImpl;
        this.epicenter = rect;
    }

    @Override
    public void run() {
        // Shared elements are captured before the epicenter is set, with the false flag passed
        // through to captureSharedElements.
        FragmentTransitionUtils.captureSharedElements(this.inFragment, this.outFragment, this.isPop, this.sharedElements, false);
        View view = this.epicenterView;
        // Without an epicenter view the transition's epicenter is left as it was, and the rect is
        // used only together with the view.
        if (view != null) {
            this.transitionImpl.setEpicenter(view, this.epicenter);
        }
    }
}

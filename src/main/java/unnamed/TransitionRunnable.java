/*
 * Deferred step of a fragment transition that, when run, finishes the entering side: it captures
 * the entering fragment's shared elements, adds them to the shared-element targets, notifies the
 * fragments' shared element callbacks, and points the transition at the final targets and
 * epicenter. Everything it needs is held in final fields set at construction.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public final class TransitionRunnable implements Runnable {

    public final ArrayList enteringViews;
    public final FragmentTransitionUtils.TransitionOptions callback;
    public final ArrayList sharedElementTargets;
    public final View enteringView;
    public final Fragment inFragment;
    public final Fragment outFragment;
    public final boolean isPop;
    public final SharedElementMap sharedElements;
    public final Object transition;
    public final Object overlapTransition;
    public final Rect epicenter;
    public final TransitionImpl transitionImpl;

    public TransitionRunnable(TransitionImpl transitionImpl, SharedElementMap sharedElements, Object transition, FragmentTransitionUtils.TransitionOptions callback, ArrayList sharedElementTargets, View enteringView, Fragment inFragment, Fragment outFragment, boolean isPop, ArrayList enteringViews, Object overlapTransition, Rect epicenter) {
        this.transitionImpl = transitionImpl;
        this.sharedElements = sharedElements;
        this.transition = transition;
        this.callback = callback;
        this.sharedElementTargets = sharedElementTargets;
        this.enteringView = enteringView;
        this.inFragment = inFragment;
        this.outFragment = outFragment;
        this.isPop = isPop;
        this.enteringViews = enteringViews;
        this.overlapTransition = overlapTransition;
        this.epicenter = epicenter;
    }

    @Override
    public final void run() {
        // A null result means no shared elements were captured; then neither they nor enteringView
        // are added to the targets.
        SharedElementMap<String, View> inSharedElements = FragmentTransitionUtils.captureSharedElements(transitionImpl, sharedElements, transition, callback);
        if (inSharedElements != null) {
            sharedElementTargets.addAll(inSharedElements.values());
            sharedElementTargets.add(enteringView);
        }
        // Called even when nothing was captured, with false as the final flag.
        FragmentTransitionUtils.notifySharedElementCallback(inFragment, outFragment, isPop, inSharedElements, false);
        // With no transition there are no targets to replace and no epicenter to set.
        if (transition != null) {
            transitionImpl.replaceTargets(transition, enteringViews, sharedElementTargets);
            // The epicenter is set only when a view is found; otherwise the transition keeps
            // whatever epicenter it already had.
            View epicenterView = FragmentTransitionUtils.findEpicenterView(inSharedElements, callback, overlapTransition, isPop);
            if (epicenterView != null) {
                transitionImpl.setEpicenter(epicenterView, epicenter);
            }
        }
    }
}

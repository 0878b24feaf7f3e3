/*
 * Wraps an animation so that a parent's view transition stays open while the animation runs, then
 * ends it with endViewTransition(). getTransformation() sets keepRunning on every frame and, when
 * the inner animation ends, schedules run() for the next pre-draw. run() reposts itself while
 * frames keep arriving or until the animation finishes, and otherwise ends the transition.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

public class ViewTransitionAnimationSet extends AnimationSet implements Runnable {
    public boolean finished;
    public boolean viewTransitionEnded;
    public boolean keepRunning = true;
    public final ViewGroup parent;
    public final View view;

    public ViewTransitionAnimationSet(Animation animation, ViewGroup parent, View view) {
        // false keeps the wrapped animation's own interpolator instead of sharing the set's.
        super(false);
        this.parent = parent;
        this.view = view;
        this.addAnimation(animation);
        // Posting at once starts the liveness check. For example, if no frame is ever drawn, the
        // first run() clears keepRunning and reposts, and the second run() ends the transition.
        this.parent.post(this);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation transformation) {
        this.keepRunning = true;
        if(this.finished) {
            // After finishing, this keeps returning true until run() has ended the transition, so
            // the animation counts as running until then.
            return !this.viewTransitionEnded;
        } else {
            if(!super.getTransformation(currentTime, transformation)) {
                this.finished = true;
                ViewGroupUtils.addOneShotPreDrawListener(this.parent, this);
            }

            return true;
        }
    }

    @Override
    public void run() {
        // A frame seen since the last run() means the animation is still being drawn, so the check
        // is posted again.
        if(!this.finished && this.keepRunning) {
            this.keepRunning = false;
            this.parent.post(this);
        } else {
            this.parent.endViewTransition(this.view);
            this.viewTransitionEnded = true;
        }

    }

    @Override
    public boolean getTransformation(long currentTime, Transformation transformation, float scale) {
        this.keepRunning = true;
        if(this.finished) {
            return !this.viewTransitionEnded;
        } else {
            if(!super.getTransformation(currentTime, transformation, scale)) {
                this.finished = true;
                ViewGroupUtils.addOneShotPreDrawListener(this.parent, this);
            }

            return true;
        }
    }
}

/*
 * Bridges a splash animator's lifecycle to a deferred action. Start, cancel and end are recorded
 * as flags on the shared AnimationState. On end, the action is wrapped in OnceRunnable and handed
 * to the fragment's runner, but only if dispatchOnce on that state allows it.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Listener of the splash animation. When the animation ends (or is cancelled), it hands the
 * waiting action (for example starting the next screen) to the fragment's runner, which runs it
 * only while the fragment is resumed; the shared AnimationState makes sure this happens once.
 */
public final class SplashAnimationListener extends AnimatorListenerAdapter {
    public final AnimationState animationState;
    public final BaseFragment fragment;
    public final Runnable action;

    public SplashAnimationListener(AnimationState animationState, BaseFragment fragment, Runnable action) {
        this.animationState = animationState;
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        animationState.started = true;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        animationState.cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animationState.ended = true;
        // Android calls onAnimationEnd after onAnimationCancel as well, so a cancelled splash also
        // reaches this dispatch.
        if (animationState.dispatchOnce()) {
            fragment.runner.execute(new OnceRunnable(fragment, action));
        }
    }
}

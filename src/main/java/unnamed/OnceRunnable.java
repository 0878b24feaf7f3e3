/*
 * Wraps a step so that it runs at most once, and only while its fragment is attached to an
 * activity that is not finishing.
 */
package unnamed;

import androidx.fragment.app.FragmentActivity;

/**
 * Runs a step of a fragment (such as leaving the splash screen) at most once, and only while the
 * fragment is still added to a live activity; a later or second run does nothing. The splash
 * screen schedules the same step from a timer and from the animation, so either may come first.
 */
public final class OnceRunnable implements Runnable {
    public final BaseFragment fragment;
    public final Runnable runnable;
    public boolean done;

    public OnceRunnable(BaseFragment fragment, Runnable runnable) {
        this.fragment = fragment;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (done) {
            return;
        }
        FragmentActivity activity = fragment.getActivity();
        if (!fragment.isAdded() || activity == null || activity.isFinishing()) {
            return;
        }
        // The flag is set only when the step actually runs, so a call that arrived while the
        // fragment was detached leaves a later call free to run it.
        done = true;
        runnable.run();
    }
}

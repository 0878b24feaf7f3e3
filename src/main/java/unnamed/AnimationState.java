/*
 * Flag holder for one run of the splash animation. dispatchOnce is the guard that lets only its
 * first caller hand on the waiting action.
 */
package unnamed;

/**
 * State of one run of the splash animation (SplashActivity.playSplashAnimation), shared by its
 * listener: whether the animation has started, ended or been cancelled, and whether the action
 * waiting for it has been handed on, so that action is started once only.
 */
public final class AnimationState {
    public boolean started;
    public boolean ended;
    public boolean cancelled;
    /**
     * Set when the waiting action was handed to the fragment's runner.
     */
    public boolean actionDispatched;

    /**
     * Marks the waiting action as handed on; returns false when it already was.
     */
    public synchronized boolean dispatchOnce() {
        // synchronized makes the check and the set one atomic step, so when two threads call this,
        // only one of them gets true.
        if (actionDispatched) {
            return false;
        }
        actionDispatched = true;
        return true;
    }
}

/*
 * Implements each transition callback as an empty method; a subclass can override just the events
 * it handles.
 */
package unnamed;

public class EmptyTransitionListener implements Transition2.TransitionListener {
    @Override
    public void onCancel(Transition2 transition) {
    }

    @Override
    public void onEnd(Transition2 transition) {
    }

    @Override
    public void onStart(Transition2 transition) {
    }
}

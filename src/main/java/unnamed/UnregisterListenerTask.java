/*
 * When executed, a task that removes the stored ConnectionResult key from the manager's registry.
 * The annotation marks execute as needing mLock held by its caller.
 */
package unnamed;

import javax.annotation.concurrent.GuardedBy;

public final class UnregisterListenerTask extends BaseTask {
    public final ListenerManager manager;
    public final ConnectionResult request;

    public UnregisterListenerTask(ListenerManager manager, TaskParams params, ConnectionResult listenerKey) {
        super(params);
        this.manager = manager;
        this.request = listenerKey;
    }

    @Override
    @GuardedBy("mLock")
    public final void execute() {
        this.manager.registry.unregister(this.request);
    }
}

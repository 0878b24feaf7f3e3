/*
 * Runs GacManager work on the given looper's thread. Message 1 carries a GacMessage that runs
 * under the manager's lock, and only if the manager is still in the state the message targets.
 * Message 2 rethrows its RuntimeException on this thread, and any other id is logged and dropped.
 */
package unnamed;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

public final class GacStateHandler extends Handler2 {
    public final GacManager stateManager;

    public GacStateHandler(GacManager stateManagerParam, Looper looper) {
        super(looper);
        stateManager = stateManagerParam;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                GacMessage result = (GacMessage) msg.obj;
                GacManager manager = stateManager;
                // The state check and execute() share one hold of the lock, and the finally block
                // releases it on the early return as well.
                manager.lock.lock();
                try {
                    // only run if the manager is still in the state the message was posted for
                    if (manager.currentState != result.targetState) {
                        return;
                    }
                    result.execute();
                } finally {
                    manager.lock.unlock();
                }
                break;
            case 2:
                // msg.obj must be a RuntimeException here, otherwise the cast fails with a
                // ClassCastException.
                throw (RuntimeException) msg.obj;
            default:
                Log.w("GACStateManager", "Unknown message id: " + msg.what);
                break;
        }
    }
}

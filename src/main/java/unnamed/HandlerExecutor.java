/*
 * Executor that posts each runnable to a handler built on the given looper, so tasks run later on
 * that looper's thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Looper looper) {
        this.handler = new LooperHandler(looper);
    }

    @Override
    public void execute(Runnable runnable) {
        this.handler.post(runnable);
    }
}

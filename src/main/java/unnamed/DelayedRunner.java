/*
 * An Executor that gates Runnables on the lifecycle of its owner, which must call resume, pause
 * and stop from the matching callbacks. execute hops to the main thread through the handler when
 * called from elsewhere, then either runs the work at once or queues it in pending. resume drains
 * that queue in order, and stop clears it and cancels everything posted to the handler, delayed
 * work included.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Runs work for a screen (activity or fragment) on the main thread, but only while the screen is
 * resumed: work posted while it is paused waits until it resumes, and work posted after it is
 * gone (stopped) is dropped. Request callbacks go through it (see {@link CallbackWrapper}), so a
 * reply never touches a screen that cannot show it.
 */
public class DelayedRunner implements Executor {
    /** The main-thread handler; created on first use when not set. */
    public Handler handler;
    /** Set once the owner is destroyed; from then on nothing runs. */
    public boolean stopped;
    /** True between the owner's onResume and onPause. */
    public boolean resumed;

    /**
     * Touched only on the main thread, because execute reposts calls from other threads before
     * using it.
     */
    public final List<Runnable> pending = new ArrayList<Runnable>();

    @Override
    public void execute(final Runnable runnable) {
        if (runnable == null || stopped) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    // Back on the main thread, stopped and resumed are checked as they are then,
                    // not as they were when the work was posted.
                    execute(runnable);
                }
            });
            return;
        }
        if (!resumed) {
            pending.add(runnable);
            return;
        }
        runnable.run();
    }

    /** The owner resumed: runs the work that waited, in order. */
    public void resume() {
        if (stopped) {
            return;
        }
        resumed = true;
        // resumed is checked on each round, so a task that pauses the owner leaves the rest
        // queued; work queued during the drain runs in the same loop.
        while (resumed && !pending.isEmpty()) {
            Runnable next = pending.remove(0);
            next.run();
        }
    }

    public void pause() {
        resumed = false;
    }

    /** The owner is gone: drops waiting work and refuses new work. */
    public void stop() {
        stopped = true;
        resumed = false;
        pending.clear();
        if (handler != null) {
            // Removes reposted and delayed work as well, so nothing already waiting in the handler
            // runs after stop.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** Runs the work after a delay, through this runner. */
    public void executeDelayed(final Runnable runnable, long delayMillis) {
        // The delay counts from now; if the owner is paused when it ends, the work waits in
        // pending.
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                execute(runnable);
            }
        }, delayMillis);
    }
}

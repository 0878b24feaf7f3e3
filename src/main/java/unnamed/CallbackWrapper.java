/*
 * Wraps a success listener and an error listener so that each reply reaches them through an
 * Executor instead of directly from the request. Both callbacks build a Runnable and hand it to
 * deliver.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.Executor;

/**
 * Hands a request's reply to the real listeners through a screen's runner ({@link DelayedRunner}),
 * so the reply is delivered only while the screen is resumed and dropped once it is gone. Either
 * listener may be null; a null runner delivers at once.
 */
public class CallbackWrapper<T> implements Response.Listener<T>, Response.ErrorListener {
    public final Executor runner;
    public final Response.Listener<T> listener;
    public final Response.ErrorListener errorListener;

    public CallbackWrapper(Executor runner, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this.runner = runner;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /** An error listener that reports through the runner. */
    public static <T> CallbackWrapper<T> wrap(Executor runner, Response.ErrorListener errorListener) {
        // With no success listener, successful responses are dropped and only errors reach the
        // caller.
        return new CallbackWrapper<T>(runner, null, errorListener);
    }

    @Override
    public void onResponse(final T response) {
        // A missing listener drops the reply before anything is queued.
        if (listener == null) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(response);
            }
        });
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        if (errorListener == null) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                errorListener.onErrorResponse(error);
            }
        });
    }

    private void deliver(Runnable runnable) {
        // Without a runner the listener runs immediately, on the thread that delivered the reply.
        if (runner == null) {
            runnable.run();
        } else {
            // The runner decides when, and whether, the listener runs.
            runner.execute(runnable);
        }
    }
}

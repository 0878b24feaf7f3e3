/*
 * Delivers typeface lookup outcomes through a Handler, using the main looper when no handler is
 * given. postTypefaceResult calls the subclass's onTypefaceRetrieved on the handler's thread.
 * postFailure posts a runnable that does nothing, so the failure code is dropped.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

public abstract class TypefaceResultCallback {
    public abstract void onTypefaceRetrieved(Typeface typeface);

    public final void postFailure(final int i, Handler handler) {
        // With a null handler, the posted work runs on the main thread rather than on the caller's
        // thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Failures are not reported to subclasses
            }
        });
    }

    public final void postTypefaceResult(final Typeface typeface, Handler handler) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                TypefaceResultCallback.this.onTypefaceRetrieved(typeface);
            }
        });
    }
}

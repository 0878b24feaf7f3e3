/*
 * Performs a one-time cancellation that notifies a listener and an Android CancellationSignal, and
 * marks while that is in progress so other threads can wait on this object.
 */
package unnamed;

import android.os.CancellationSignal;

public final class CancelableSignal {
    public Object cancellationSignal;

    public boolean canceled;

    public boolean cancelling;

    public OnCancelListener onCancelListener;

    /**
     * Cancels the operation and signals the cancellation listener.
     */
    public void cancel() {

        final OnCancelListener listener;
        final Object cancellationSignalObj;
        // The flags are flipped and the targets copied under the lock, so only the first caller
        // goes on; the callbacks then run outside the lock.
        synchronized (this) {
            if (canceled) {
                return;
            }
            canceled = true;
            cancelling = true;
            listener = onCancelListener;
            cancellationSignalObj = cancellationSignal;
        }

        try {
            if (listener != null) {
                // Any listener that is not a FragmentAnimationClearer throws ClassCastException
                // here.
                FragmentAnimationClearer fragmentAnimationClearer = (FragmentAnimationClearer) listener;
                fragmentAnimationClearer.clearAnimatingAway();
            }
            if (cancellationSignalObj != null) {
                ((android.os.CancellationSignal) cancellationSignalObj).cancel();
            }
        } finally {
            // This runs in finally even if a callback throws, and notifyAll wakes any thread
            // waiting for cancelling to clear.
            synchronized (this) {
                cancelling = false;
                notifyAll();
            }
        }
    }

    public interface OnCancelListener {
    }
}

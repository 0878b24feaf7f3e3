package unnamed;

import com.google.android.gms.common.api.Status;

/**
 * An object of this type represents a pending result that will be delivered at some future point
 * in time.
 * @param <R> the type of result provided to ResultCallbacks
 */
public abstract class PendingResult<R extends Result> {

    /**
     * Sets the {@link ResultCallback} that receives the result.
     */
    public abstract void setResultCallback(ResultCallback<? super R> resultCallback);

    /**
     * Listener that receives a {@link Status}.
     */
    public interface StatusListener {
        void onComplete(Status status);
    }

}

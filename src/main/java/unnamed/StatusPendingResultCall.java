/*
 * Wraps an API request so a queued call can run it against a connected client and route failures
 * back to it. runMethod runs the request with the record's client and turns any RuntimeException
 * into a failed Status, while setFailedResult passes a status straight through. addResultCallback
 * records the request in the tracker with the flag and attaches a TrackedResultListener.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.api.Status;

public final class StatusPendingResultCall<A extends ApiRequest<? extends ApiResult, GmsApi.AnyClient>> extends
        ApiCallback {
    public final A pendingResult;

    public StatusPendingResultCall(int i, A apiRequest) {
        super(i);
        pendingResult = apiRequest;
    }

    @Override
    public final void setFailedResult(Status status) {
        pendingResult.setFailedResult(status);
    }

    @Override
    public final void runMethod(ApiManager.ClientRecord<?> clientRecord) {
        try {
            pendingResult.run(clientRecord.client);
        } catch (RuntimeException e) {
            notifyException(e);
        }

    }

    @Override
    public final void addResultCallback(PendingResultTracker tracker, boolean resultFlag) {
        tracker.pendingResults.put(pendingResult, Boolean.valueOf(resultFlag));
        TrackedResultListener listener = new TrackedResultListener(tracker, pendingResult);
        A result = pendingResult;
        if (result != null) {
            Preconditions.checkArgument(true, "Callback cannot be null.");
            // The readiness check and the listener registration happen under the request's lock. A
            // listener is either called now with the ready result or queued in result.e.
            synchronized (result.a) {
                if (result.isReady()) {
                    listener.onComplete(result.i);
                } else {
                    result.e.add(listener);
                }
            }

        } else {
            throw null;
        }
    }

    @Override
    public final void notifyException(RuntimeException runtimeException) {
        String simpleName = runtimeException.getClass().getSimpleName();
        String localizedMessage = runtimeException.getLocalizedMessage();
        String valueOf = String.valueOf(simpleName);
        String valueOf2 = String.valueOf(localizedMessage);
        StringBuilder sb = new StringBuilder(valueOf2.length() + valueOf.length() + 2);
        sb.append(valueOf);
        sb.append(": ");
        sb.append(valueOf2);
        // Fails with status code 10 and a message of the form "SimpleName: message", e.g.
        // "IllegalStateException: not connected". A null message reads as "null".
        pendingResult.setFailedResult(new Status(10, sb.toString()));
    }
}

/*
 * Collects one connection result per API key and completes a single future once every key has
 * reported. The constructor seeds a null entry per API, and each recordResult call stores the
 * result and message and counts down. At zero, the future fails with an AvailabilityException over
 * all results if any failed, else succeeds with the messages.
 */
package unnamed;

import java.util.Map;

public final class ApiResultCollector {
    public final ArrayMap<ApiKey<?>, ConnectionResult> results = new ArrayMap<>();
    public final ArrayMap<ApiKey<?>, String> messages = new ArrayMap<>();
    public final TaskCompletionSource<Map<ApiKey<?>, String>> resultFuture = new TaskCompletionSource<>();
    public int pendingCount;
    public boolean hasFailure = false;

    public ApiResultCollector(Iterable<? extends GoogleApi<?>> apis) {
        for(GoogleApi<?> api : apis){

            results.put(api.getApiKey(), null);
        }
        // Counted from the key set, so APIs sharing a key count once: three APIs with two distinct
        // keys give 2.
        pendingCount = results.keySet().size();
    }

    public final void recordResult(ApiKey<?> key, ConnectionResult result, String message) {
        results.put(key, result);
        messages.put(key, message);
        --pendingCount;
        // Any result whose isSuccess() is false marks the whole set as failed.
        if (!result.isSuccess()) {
            this.hasFailure = true;
        }

        if (pendingCount == 0) {
            if (hasFailure) {
                AvailabilityException exception = new AvailabilityException(results);
                resultFuture.setException(exception);
                return;
            }
            resultFuture.setResult(messages);
        }

    }
}

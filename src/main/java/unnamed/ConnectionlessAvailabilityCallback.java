/*
 * Applies the outcome of an availability check to a ConnectionCoordinator while holding its lock.
 * Each client key gets a ConnectionResult and a failure result is picked from them. The
 * coordinator then either updates scopes and flushes its queue, or stops connecting and reports
 * the failure, and threads waiting on owner.condition are woken.
 */
package unnamed;

import android.util.Log;

import java.util.Map;

public final class ConnectionlessAvailabilityCallback implements OnCompleteListener<Map<ApiKey<?>, String>> {
	public final ConnectionCoordinator owner;

	public ConnectionlessAvailabilityCallback(ConnectionCoordinator owner, SignInSettings signInSettings) {
		this.owner = owner;
	}

	@Override
	public final void onComplete(Task<Map<ApiKey<?>, String>> task) {
		owner.lock.lock();
		try {
			// A result that arrives after connecting was cleared is dropped, and finally still
			// releases the lock.
			if (!owner.connecting) {
				return;
			}
			if (task.isSuccessful()) {
				owner.connectionResults = new ArrayMap(owner.clientsByKey.size());
				for (ApiConnection client : owner.clientsByKey.values()) {
					owner.connectionResults.put(client.key, ConnectionResult.RESULT_SUCCESS);
				}
			} else if (task.getException() instanceof AvailabilityException) {
				AvailabilityException exception = (AvailabilityException)task.getException();
				// With partial sign-in, results that isRecoverableFailure accepts are stored as
				// ConnectionResult(16) instead of the original result.
				if (owner.hasPartialSignIn) {
					owner.connectionResults = new ArrayMap(owner.clientsByKey.size());
					for (ApiConnection client2 : owner.clientsByKey.values()) {
						ApiKey apiKey = client2.key;
						ConnectionResult result = exception.getConnectionResult(client2);
						if (ConnectionCoordinator.isRecoverableFailure(owner, client2, result)) {
							owner.connectionResults.put(apiKey, new ConnectionResult(16));
						} else {
							owner.connectionResults.put(apiKey, result);
						}
					}
				} else {
					// Without partial sign-in, the exception's own result map is used as is.
					owner.connectionResults = exception.results;
				}
				owner.failureResult = ConnectionCoordinator.pickFailureResult(owner);
			} else {
				Log.e("ConnectionlessGAC", "Unexpected availability exception", task.getException());

				owner.connectionResults = new ArrayMap(owner.clientsByKey.size());
				owner.failureResult = new ConnectionResult(8);
			}
			// pendingResults are applied last, so they replace entries with the same key, and the
			// failure result is picked again from the merged map.
			if (owner.pendingResults != null) {
				owner.connectionResults.putAll(owner.pendingResults);
				owner.failureResult = ConnectionCoordinator.pickFailureResult(owner);
			}
			if (owner.failureResult == null) {
				ConnectionCoordinator.updateRequiredScopes(owner);
				ConnectionCoordinator.flushQueue(owner);
			} else {
				owner.connecting = false;
				owner.clientSettings.reportFailure(owner.failureResult);
			}
			owner.condition.signalAll();
		} finally {
			owner.lock.unlock();
		}
	}
}

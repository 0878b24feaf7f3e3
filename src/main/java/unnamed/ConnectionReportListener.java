/*
 * Receives the outcome of a service binding attempt and passes it to a session presenter held only
 * weakly, so a presenter that has already been collected is ignored. Under the presenter's lock it
 * acts only at step 0: a failed result goes to handleFailure with this listener's api and preserve
 * flag, and proceed then runs if canProceed allows.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;
import android.os.Looper;

import java.lang.ref.WeakReference;

public final class ConnectionReportListener
		implements ApiClient.ServiceBindingListener {

	public final WeakReference<SessionPresenter> clientRef;
	public final Api<?> api;
	public final boolean preserve;

	public ConnectionReportListener(SessionPresenter client, Api<?> api, boolean preserveConfirmation) {
		this.clientRef = new WeakReference<>(client);
		this.api = api;
		this.preserve = preserveConfirmation;
	}

	@Override
	public final void onServiceBinding(ConnectionResult connectionResult) {
		SessionPresenter client = this.clientRef.get();
		if (client == null) {
			return;
		}
		Preconditions.checkState(Looper.myLooper() == client.host.apiClient.looper,
				"onReportServiceBinding must be called on the GoogleApiClient handler thread");
		client.lock.lock();
		try {
			if (!client.isAtStep(0)) {
				return;
			}
			if (!connectionResult.isSuccess()) {
				client.handleFailure(connectionResult, this.api, this.preserve);
			}
			// This is checked after a failure too, so the presenter alone decides whether to
			// continue.
			if (client.canProceed()) {
				client.proceed();
			}
		} finally {
			client.lock.unlock();
		}
	}
}

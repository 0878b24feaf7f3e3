/*
 * Defers handing a connection result to a client record's deliverResult until this task runs, on
 * whatever thread runs it.
 */
package unnamed;

public final class ResultDeliveryRunnable implements Runnable {
	public final ApiManager.ClientRecord callback;
	public final ConnectionResult result;

	public ResultDeliveryRunnable(ApiManager.ClientRecord callback, ConnectionResult result) {
		this.callback = callback;
		this.result = result;
	}

	@Override
	public final void run() {
		callback.deliverResult(this.result);
	}
}

/*
 * The session state used while a connection is being set up. connect() builds and starts a
 * SessionPresenter under the owner's lock, then wakes threads waiting on the owner's condition.
 * Requests that arrive in this state are queued on owner.state.requests, while execute() refuses
 * them with IllegalStateException. start() disconnects every client and clears the pending keys.
 * The callbacks for connected, suspended and failed do nothing here.
 */
package unnamed;

import android.os.Bundle;

import java.util.Collections;

public final class ConnectingState implements TaskParams {
   public final SessionState owner;

   public ConnectingState(SessionState owner) {
      this.owner = owner;
   }

   @Override
   public final void connect() {
      owner.lock.lock();

      try {
         // The presenter is given the owner's shared lock and clock, so it works under the same
         // locking as this state.
         owner.presenter = new SessionPresenter(owner, owner.settings, owner.callbacks, owner.looper, owner.listeners, owner.lock, owner.clock);
         owner.presenter.start();
         // This is called while the lock is held, which signalAll requires of a Condition.
         owner.condition.signalAll();
      } finally {
         owner.lock.unlock();
      }

   }

   @Override
   public final <A extends Api.ApiOptions, T extends ApiRequest<? extends ApiResult, A>> T execute(T request) {
      throw new IllegalStateException("GoogleApiClient is not connected yet.");
   }

   @Override
   public final <A extends Api.ApiOptions, R extends ApiResult, T extends ApiRequest<R, A>> T enqueue(T request) {
      // The request is returned unchanged so callers can chain on it once it runs later.
      owner.state.requests.add(request);
      return request;
   }

   @Override
   public final void start() {
      for (Api.Client client : this.owner.clients.values()) {
         client.disconnect();
      }

      // An empty set means no client keys are awaited after the disconnects.
      this.owner.state.pendingKeys = Collections.emptySet();
   }

   @Override
   public final boolean isConnecting() {
      return true;
   }

   @Override
   public final void onConnected(Bundle bundle) {
   }

   @Override
   public final void onConnectionSuspended(int cause) {
   }

   @Override
   public final void onConnectionFailed(ConnectionResult result, Api<?> api, boolean optional) {
   }
}

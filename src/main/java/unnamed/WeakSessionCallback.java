/*
 * Forwards a request result to a SessionPresenter that is held only weakly. If the presenter has
 * already been collected, the result is dropped. Otherwise the request and the presenter, passed
 * twice, are wrapped as message what=1 on the presenter state's handler, which runs on that
 * handler's thread.
 */
package unnamed;

import android.os.Message;

import java.lang.ref.WeakReference;

public final class WeakSessionCallback extends ResultCallback2 {
    /**
     * A weak reference, so a pending callback does not keep the presenter alive.
     */
    public final WeakReference<SessionPresenter> presenterRef;

    public WeakSessionCallback(SessionPresenter presenter) {
        presenterRef = new WeakReference<>(presenter);
    }

    @Override
    public final void onResult(Request request) {
        SessionPresenter detailPresenter = presenterRef.get();
        if (detailPresenter != null) {
            SessionState sessionState = detailPresenter.state;
            SessionRequest sessionRequest = new SessionRequest(detailPresenter, detailPresenter, request);
            Message message = sessionState.handler.obtainMessage(1, sessionRequest);
            sessionState.handler.sendMessage(message);
        }
    }
}

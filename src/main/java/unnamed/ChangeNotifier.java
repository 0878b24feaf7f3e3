/*
 * Forwards progress-change callbacks to the owner's handler as message 1 carrying the changed
 * flag, so they are handled on that handler's thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

public final class ChangeNotifier implements ProgressSource.ProgressListener {
	public final ApiManager owner;

	public ChangeNotifier(ApiManager owner) {
		this.owner = owner;
	}

	@Override
	public final void onChanged(boolean valueChanged) {
		Handler handler = this.owner.handler;
		Message msg = handler.obtainMessage(1, valueChanged);
		handler.sendMessage(msg);
	}
}

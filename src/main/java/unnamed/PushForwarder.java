/*
 * Forwards one push intent by starting the service it names as a wakeful service and reports
 * whether a service was found, logging a failure instead of throwing.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Hands a push message that the app does not handle itself on to the push SDK's listener service
 * (GcmReceiverService). The message is started as a wakeful service, so the device stays awake
 * until that service has taken it and released the wake lock.
 */
public final class PushForwarder {

    private PushForwarder() {
    }

    /**
     * Starts the service the intent names. Returns false when no such service exists; the
     * message is then dropped and logged.
     */
    public static boolean forward(Context context, Intent intent) {
        ComponentName started = WakefulBroadcastReceiver.startWakefulService(context, intent);
        // A null component means no service matched the intent, so the message goes nowhere.
        if (started == null) {
            Logger.logException(new IllegalStateException("No service to forward the push message to: " + intent.getComponent()));
            return false;
        }
        return true;
    }
}

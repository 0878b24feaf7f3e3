/*
 * Handles the SMS Retriever result broadcast. On success it uses extractCode to pull a PIN of
 * RemoteConfig.pinNumDigits digits out of the message text and passes it to the listener. On
 * timeout it tells the listener that no SMS came; any other status is ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the PIN SMS through the Play services SMS Retriever (action
 * com.google.android.gms.auth.api.phone.SMS_RETRIEVED, registered while a PIN request is pending)
 * and hands the PIN it finds in the message to the login screen.
 */
public class SmsRetrieverReceiver extends BroadcastReceiver {

    /** Told about the PIN found in the retrieved SMS. */
    public interface SmsCodeListener {
        void onSmsCodeReceived(String code);

        /** The retriever gave up waiting (after about five minutes) without an SMS. */
        default void onSmsRetrievalTimeout() {
        }
    }

    public final SmsCodeListener listener;

    public SmsRetrieverReceiver(SmsCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and other actions are dropped before any extras are read.
        if (intent == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        final Object status = extras.get(SmsRetriever.EXTRA_STATUS);
        // A missing extra, or one that is not a Status, is treated as success, so the message text
        // is still examined.
        final int statusCode = status instanceof Status ? ((Status) status).getStatusCode() : CommonStatusCodes.SUCCESS;

        if (statusCode == CommonStatusCodes.SUCCESS) {
            final String code = extractCode(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE), RemoteConfig.pinNumDigits.getValue());
            // Nothing is reported when no matching digit run is found or there is no listener.
            if (code != null && listener != null) {
                listener.onSmsCodeReceived(code);
            }
        } else if (statusCode == CommonStatusCodes.TIMEOUT && listener != null) {
            listener.onSmsRetrievalTimeout();
        }
    }

    /**
     * Finds the PIN in the SMS text: the first run of exactly the given number of digits (the app
     * hash that ends a retriever SMS is not a digit run of its own). Returns null if there is
     * none.
     */
    public static String extractCode(String message, int digits) {
        if (message == null || digits <= 0) {
            return null;
        }
        // The lookarounds require the run to have no digit on either side. With 4 digits, "PIN
        // 1234." gives "1234", but "123456" gives nothing, since it contains no 4-digit run that
        // stands alone. The pattern is compiled on each call because the digit count can differ.
        final Matcher matcher = Pattern.compile("(?<!\\d)\\d{" + digits + "}(?!\\d)").matcher(message);
        return matcher.find() ? matcher.group() : null;
    }
}

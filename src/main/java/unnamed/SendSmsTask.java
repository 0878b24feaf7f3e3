/*
 * Builds the message text once and sends it as a multipart SMS to each copied contact on a
 * background thread. Any runtime failure is returned as the task's result. onPostExecute turns
 * that result into a success or error call on a callback made from the tracker with the same
 * contact list.
 */
package unnamed;

import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the "listen to my ringback tone" SMS to each chosen caller, off the main thread. The
 * outcome is reported through the tracker's {@link SmsSendTracker.SmsSendCallback}: a toast, and
 * on failure the contacts are dropped from the resend throttle so they can be sent to again.
 */
public class SendSmsTask extends AsyncTask<Void, Void, Exception> {

    public final SmsSendTracker tracker;
    public final String rbtNumber;
    public final List<ContactTiles.ContactInfo> contacts;

    /**
     * rbtNumber is the user's own number, named in the text so callers know whom to call; it may be
     * null.
     */
    public SendSmsTask(SmsSendTracker tracker, String rbtNumber, List<ContactTiles.ContactInfo> contacts) {
        this.tracker = tracker;
        this.rbtNumber = rbtNumber;
        // Copied, so a later change of the caller's list does not change what is sent.
        this.contacts = new ArrayList<>(contacts);
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        RbtPlusApplication app = RbtPlusApplication.instance;
        // Example: a null or empty rbtNumber picks the plain text; any other value is filled into
        // the text that names the number.
        String text = TextUtils.isEmpty(rbtNumber)
                ? app.getString(R.string.settings_send_sms_text)
                : app.getString(R.string.settings_send_sms_text_with_number, rbtNumber);
        try {
            SmsManager smsManager = SmsManager.getDefault();
            for (ContactTiles.ContactInfo contact : contacts) {
                // divideMessage splits the text into parts that each fit one SMS. No sent or
                // delivery intents are passed, so only a thrown exception counts as a failure.
                ArrayList<String> parts = smsManager.divideMessage(text);
                smsManager.sendMultipartTextMessage(contact.number, null, parts, null, null);
            }
            return null;
        } catch (RuntimeException e) {
            // For example a missing SEND_SMS permission, or no telephony on the device.
            Logger.logException(e);
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception failure) {
        // onPostExecute runs on the main thread. The callback is built from the tracker and gets
        // the copied list, so it sees exactly the contacts the loop used.
        SmsSendTracker.SmsSendCallback callback = tracker.new SmsSendCallback(contacts);
        if (failure == null) {
            callback.onResponse(null);
        } else {
            // The exception is wrapped in a VolleyError, so the same callback type serves both
            // network replies and this task.
            callback.onErrorResponse(new VolleyError(failure));
        }
    }
}

package unnamed;

import android.widget.Toast;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.vodafone.android.app.rbt.R;

import java.util.HashMap;
import java.util.List;

public class SmsSendTracker {

    public static SmsSendTracker instance;
    /**
     * The time of the last send per contact, which the send dialog checks before sending again.
     * Keyed by the contact's number; entries are removed for every contact of a failed send.
     */
    public final HashMap<String, Long> lastSentTimes = new HashMap<>();

    public final class SmsSendCallback implements Response.Listener, Response.ErrorListener {

        public final List<ContactTiles.ContactInfo> items;

        public SmsSendCallback(List<ContactTiles.ContactInfo> items) {this.items = items;}

        @Override
        public void onResponse(Object response) {
            Toast.makeText(RbtPlusApplication.instance, R.string.settings_send_sms_success_toast, Toast.LENGTH_SHORT).show();

            // The event value is the number of contacts in this send.
            AnalyticsTracker.getInstance().trackEventWithValue(R.string.tracker_settings_send_sms_event, this.items.size());
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // On failure, every contact in this send is removed from lastSentTimes.
            for (ContactTiles.ContactInfo item : this.items) {
                SmsSendTracker.this.lastSentTimes.remove(item.number);
            }

            Toast.makeText(RbtPlusApplication.instance, R.string.settings_send_sms_failed_toast, Toast.LENGTH_SHORT).show();
        }
    }
}

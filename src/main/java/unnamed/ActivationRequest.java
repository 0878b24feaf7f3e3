/*
 * Holds one pending profile choice and, when activate runs, turns it into a single settings
 * request. The request saves a caller-specific setting when the profile has selections, or the
 * default setting otherwise. The parameters come from the chosen detail and go out through
 * ProfileManager.requestProfileUpdate. The success listener and the error listener each report
 * through the callback.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import unnamed.CallerSettings.CallerSetting;
import unnamed.CallerSettings.CallerSettingDetail;
import unnamed.CallerSettings.Selection;

/**
 * The settings a user chose before subscribing (the "dummy" profile: a tone and greeting for one
 * caller or for everyone), waiting to be applied once the subscription exists. {@link #activate}
 * saves that one setting on the server (POST /authenticated/settings/&lt;key&gt;/set, as the
 * settings screens do) and reports the outcome to the callback.
 */
public class ActivationRequest {

    /** Told whether the chosen setting was saved. */
    public interface Callback {
        void onResult(boolean success);
    }

    /** The profile holding the chosen setting (its first selection, or else its default). */
    public CallerSetting profile;
    /** False when the current profile already has the setting, so nothing has to be saved. */
    public final boolean shouldActivate;
    /** True when the setting was adapted to the current profile before saving. */
    public final boolean upload;
    public final Callback callback;

    public ActivationRequest(CallerSetting profile, boolean shouldActivate, boolean upload, Callback callback) {
        this.profile = profile;
        this.shouldActivate = shouldActivate;
        this.upload = upload;
        this.callback = callback;
    }

    /** Saves the chosen setting; the callback gets the outcome. */
    public void activate() {
        // A null profile reports failure at once and sends nothing. The callback is dereferenced
        // on every path, so it must be non-null.
        if (profile == null) {
            callback.onResult(false);
            return;
        }

        final Map<String, String> params = new HashMap<>();
        final String key;
        final CallerSettingDetail detail;
        // Only the first selection is sent. Any further selections in the profile are ignored
        // here.
        if (profile.getSelectionCount() > 0) {
            final Selection selection = profile.getSelection(0);
            detail = selection.detail;
            key = "caller";
            params.put("callerMsisdn", selection.caller.msisdn);
            // A null or empty caller name falls back to the number, so callerName is filled
            // whenever the msisdn is.
            params.put("callerName", TextUtils.isEmpty(selection.caller.name) ? selection.caller.msisdn : selection.caller.name);
        } else {
            detail = profile.defaultDetail;
            key = "default";
        }
        params.put("rbtId", ProfileUtils.getRbtId(detail.toneDetail));
        // Without a tone id, the literal NONE is sent as igtId.
        params.put("igtId", detail.hasToneId() ? detail.toneId : "NONE");

        final Response.Listener<SetResponse.SetResult> onSaved =
                result -> callback.onResult(result != null && result.status == SetResponse.ResponseStatus.SUCCESS);
        final Response.ErrorListener onFailed = (VolleyError error) -> {
            Logger.logException(error);
            callback.onResult(false);
        };
        // The error listener is passed before the success listener.
        ProfileManager.requestProfileUpdate(ApiUrls.settingsUrl(key), onFailed, onSaved, params);
    }
}

/*
 * Handles the result of connecting to the Play install-referrer service. On OK it reads the
 * referrer string and parses it into key/value pairs. When there are any pairs, it saves them and
 * schedules InstallTracker work, then ends the connection and marks the referrer handled in the
 * preferences. An unsupported or unavailable service is also marked handled, while any other
 * status leaves it unmarked. Exceptions in the OK path are logged, not thrown.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import com.altarel.mobile.android.analytics.install.InstallTracker;

import java.util.List;

public final class InstallReferrerCallback implements InstallReferrerStateListener {
    public final InstallReferrerClient referrerClient;
    public final Context context;
    public final SharedPreferences preferences;


    public InstallReferrerCallback(InstallReferrerClient referrerClient, Context context, SharedPreferences sharedPreferences) {
        this.referrerClient = referrerClient;
        this.context = context;
        preferences = sharedPreferences;
    }

    public void onInstallReferrerSetupFinished(int setupStatus) {
        switch (setupStatus) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                    // An empty referrer breaks out before endConnection and before marking, so the
                    // referrer stays unmarked.
                    if (TextUtils.isEmpty(referrer)) {
                        break;
                    }
                    // Saving and scheduling happen only for a non-empty pair list, but the
                    // referrer is marked handled either way.
                    List<Pair<String, String>> refParams = ReferrerUtils.parseReferrer(referrer);

                    if (!refParams.isEmpty()) {
                        ReferrerUtils.saveReferrerParams(context, refParams);
                        InstallTracker.scheduleWork();
                    }

                    // End connection when data has loaded
                    // Clearing the connection makes a repeated teardown skip unbindService.
                    referrerClient.endConnection();

                    // Marking comes last, so an exception in any earlier step leaves the referrer
                    // unmarked.
                    ReferrerUtils.markReferrerHandled(preferences);
                } catch (Exception e) {
                    Logger.logException(e);
                }
                break;
            // When the service can't provide a referrer, it is marked handled so that it isn't
            // requested again.
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                ReferrerUtils.markReferrerHandled(preferences);
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                ReferrerUtils.markReferrerHandled(preferences);
                break;
            // Any other status leaves the referrer unmarked.
            default:
                break;
        }
    }

    /**
     * The connection to the Play store's referrer service was lost before the setup finished; the
     * referrer stays unmarked, so the next start reads it again.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}

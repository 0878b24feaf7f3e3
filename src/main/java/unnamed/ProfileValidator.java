/*
 * Decides whether a caller profile may be used: a null profile fails, a profile passes when either
 * side names no partner, and otherwise the configured partner id must equal the profile's.
 */
package unnamed;

import android.text.TextUtils;

/**
 * Checks at startup (UserProfileFragment) that the caller profile belongs to the operator
 * partner this app is configured for (remote config "partnerId"). A profile of another partner
 * gets the exit-only "invalid partner" popup.
 */
public final class ProfileValidator {

    private ProfileValidator() {
    }

    /**
     * False for a missing profile and for a profile that names a partner other than the
     * configured one. Without a configured partner, or when the profile names none, the profile
     * is accepted.
     */
    public static boolean isValid(CallerSettings.CallerSetting profile) {
        if (profile == null) {
            return false;
        }
        String configuredPartner = RemoteConfig.partnerId.getString();
        if (TextUtils.isEmpty(configuredPartner) || TextUtils.isEmpty(profile.partnerId)) {
            return true;
        }
        // Exact, case-sensitive match: configured "p1" with profile "P1" gives false.
        return configuredPartner.equals(profile.partnerId);
    }
}

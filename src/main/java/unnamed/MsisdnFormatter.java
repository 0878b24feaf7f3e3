/*
 * Turns a stored subscriber number into display form. It strips every non-digit, removes the
 * remotely configured country code from the front and splits the rest after the network prefix. It
 * keeps no state and reads the country code again on every call.
 */
package unnamed;

import android.text.TextUtils;

/**
 * Formats a subscriber number (MSISDN, digits with the country code in front, as the server
 * stores it) for display: "49176123456" becomes "+49 176 123456". Numbers without the configured
 * country code are shown as they are.
 */
public final class MsisdnFormatter {
    /** Digits of the national number shown as the first group (the network prefix). */
    public static final int PREFIX_GROUP_LENGTH = 3;

    private MsisdnFormatter() {
    }

    public static String format(String msisdn) {
        if (TextUtils.isEmpty(msisdn)) {
            return "";
        }
        // Spaces, a leading plus and other separators are dropped, so "+49 176-123456" is handled
        // like "49176123456".
        final String digits = msisdn.trim().replaceAll("[^\\d]", "");
        final String countryCode = RemoteConfig.countryCode.getValue();
        if (digits.isEmpty() || TextUtils.isEmpty(countryCode) || !digits.startsWith(countryCode)
                || digits.length() <= countryCode.length()) {
            return msisdn.trim();
        }
        final String national = digits.substring(countryCode.length());
        final StringBuilder sb = new StringBuilder("+").append(countryCode).append(' ');
        // The prefix is split off only when more than one digit follows it: a national part "1761"
        // stays whole, while "17612" becomes "176 12".
        if (national.length() > PREFIX_GROUP_LENGTH + 1) {
            sb.append(national, 0, PREFIX_GROUP_LENGTH).append(' ').append(national.substring(PREFIX_GROUP_LENGTH));
        } else {
            sb.append(national);
        }
        return sb.toString();
    }
}

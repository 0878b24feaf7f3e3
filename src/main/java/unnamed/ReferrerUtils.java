/*
 * Turns a raw install referrer string into ordered key/value pairs, writes only the UTM keys among
 * them to the "referralSource" preferences file, and sets a boolean in a given preferences object
 * so the referrer is processed once. The pairs parseReferrer returns are the input
 * saveReferrerParams filters; all methods are static and keep no state.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for the Play install referrer read at startup (InstallReferrerCallback): parsing the
 * referrer into key/value pairs, storing its UTM keys in the "referralSource" preferences that
 * InstallTracker reports, and marking the referrer as handled so it is read only once.
 */
public final class ReferrerUtils {
    /** The referrer keys that are stored; any other key is dropped. */
    public static final List<String> UTM_KEYS = Arrays.asList("utm_source", "utm_campaign", "utm_medium", "utm_term", "utm_content");

    /** Default-preferences flag that StartupFragment checks before reading the referrer. */
    public static final String KEY_REFERRER_HANDLED = "playInstallReferrerDataReceived";

    private ReferrerUtils() {
    }

    /**
     * Splits a referrer such as "utm_source=x&utm_medium=y" into pairs, in order. The whole
     * referrer is URL-decoded first, so an encoded "utm_source%3Dx%26utm_medium%3Dy" gives the
     * same pairs. Parts that are not exactly key=value, or whose trimmed key or value is empty,
     * are skipped; an empty or null referrer gives an empty list.
     */
    public static List<Pair<String, String>> parseReferrer(String referrer) throws UnsupportedEncodingException {
        List<Pair<String, String>> pairs = new ArrayList<>();
        if (TextUtils.isEmpty(referrer)) {
            return pairs;
        }
        // Decoding before splitting means an encoded "%26" or "%3D" inside a value also becomes a
        // separator, and "+" becomes a space before trimming; a malformed escape throws
        // IllegalArgumentException.
        String decoded = URLDecoder.decode(referrer, "UTF-8");
        for (String part : decoded.split("&")) {
            // split drops trailing empty strings, so "a=" gives one part and "a=b=c" three; both
            // are skipped by the length check.
            String[] pair = part.split("=");
            if (pair.length == 2) {
                String key = pair[0].trim();
                String value = pair[1].trim();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    pairs.add(Pair.create(key, value));
                }
            }
        }
        return pairs;
    }

    /**
     * Stores the UTM pairs in the "referralSource" preferences; other keys are ignored and a
     * repeated key keeps its last value.
     */
    public static void saveReferrerParams(Context context, List<Pair<String, String>> pairs) {
        SharedPreferences.Editor editor = context.getSharedPreferences("referralSource", Context.MODE_PRIVATE).edit();
        for (Pair<String, String> pair : pairs) {
            // Matching is exact and case-sensitive: "UTM_SOURCE" is not stored.
            if (UTM_KEYS.contains(pair.first)) {
                editor.putString(pair.first, pair.second);
            }
        }
        // apply writes in the background and reports no failure, so the values may not be on disk
        // when this returns.
        editor.apply();
    }

    /** Records that the install referrer was read, so later starts skip it. */
    public static void markReferrerHandled(SharedPreferences preferences) {
        preferences.edit().putBoolean(KEY_REFERRER_HANDLED, true).apply();
    }
}

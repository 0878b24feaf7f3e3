/*
 * Checks a log tag at construction: a null value or one longer than 23 characters is rejected with
 * an exception, and nothing is stored.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;

public final class LogTag {

    public LogTag(String value) {
        Preconditions.checkNotNull(value, "log tag cannot be null");
        boolean isValid = value.length() <= 23;
        Object[] formatArgs = {value, 23};
        if (isValid) {
            return;
        }
        throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", formatArgs));
    }
}

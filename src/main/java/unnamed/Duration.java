/*
 * Turns a configured duration into one long count of milliseconds and adds it to or subtracts it
 * from points in time. The text form goes through the static parse(), and both constructors leave
 * value and millis holding the same number. Instances never change after construction, and
 * equality and hashing use only that number.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time in milliseconds, as the remote-config durations give it: either a plain number
 * of milliseconds ("300") or an ISO-8601 period such as "P10D", "PT12H" or "P1DT30M" (a year is
 * 365 days, a month 30 days). A text that is neither throws IllegalArgumentException.
 */
public final class Duration {
    public static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
    private static final Pattern ISO_PATTERN = Pattern.compile(
            "P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?",
            Pattern.CASE_INSENSITIVE);
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /** The length in milliseconds. */
    public final long value;

    /** The same length, under the name the send-throttle uses. */
    public final long millis;

    public Duration(long millis) {
        this.value = millis;
        this.millis = millis;
    }

    public Duration(String text) {
        this.value = parse(text);
        this.millis = value;
    }

    public static long parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("no duration");
        }
        String trimmed = text.trim();
        // Bare digits are taken as milliseconds, not seconds: "300" is 300 ms. Too many digits for
        // a long makes parseLong throw NumberFormatException, which is itself an
        // IllegalArgumentException.
        if (NUMBER_PATTERN.matcher(trimmed).matches()) {
            return Long.parseLong(trimmed);
        }
        Matcher m = ISO_PATTERN.matcher(trimmed);
        // Every part of the pattern is optional, so it also matches "P" and "PT". The length check
        // rejects "P", and the trailing-T check rejects "PT" and "P1DT". Upper-casing first
        // catches "p1dt" too, because the pattern is case-insensitive.
        if (!m.matches() || trimmed.length() < 2 || trimmed.toUpperCase().endsWith("T")) {
            throw new IllegalArgumentException("not a duration: " + text);
        }
        // Each present group is multiplied by its unit and summed. For example, "P1DT30M" gives
        // 86,400,000 + 1,800,000 = 88,200,000 ms.
        long millis = 0;
        millis += part(m.group(1)) * 365 * DAY;
        millis += part(m.group(2)) * 30 * DAY;
        millis += part(m.group(3)) * 7 * DAY;
        millis += part(m.group(4)) * DAY;
        millis += part(m.group(5)) * HOUR;
        millis += part(m.group(6)) * MINUTE;
        if (m.group(7) != null) {
            // Only seconds may have a fraction: "PT1.5S" gives 1,500 ms, and "PT0.0005S" rounds to
            // 1 ms.
            millis += Math.round(Double.parseDouble(m.group(7)) * SECOND);
        }
        return millis;
    }

    private static long part(String group) {
        return group == null ? 0 : Long.parseLong(group);
    }

    /**
     * The time this duration before (before = true) or after the given time.
     */
    /** Same as {@link #getMillis(long, boolean)}, the name the tone page uses. */
    public long addTo(long time, boolean before) {
        return getMillis(time, before);
    }

    public long getMillis(long time, boolean before) {
        // For time 10,000 and value 3,000, before gives 7,000 and after gives 13,000.
        return before ? time - value : time + value;
    }

    /** The time at which this duration, counted from the given start, is over. */
    public long waitUntil(long start) {
        return start + value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Duration && ((Duration) o).value == value;
    }

    @Override
    public int hashCode() {
        // This folds the two halves of the long, like Long.hashCode, so equal values always hash
        // alike.
        return (int) (value ^ (value >>> 32));
    }

    @Override
    public String toString() {
        return value + "ms";
    }
}

/*
 * Static-only comparison helper for references that may be null.
 */
package unnamed;

/**
 * Null-safe equality of two objects: both null, or equal by {@link Object#equals}.
 */
public final class EqualityHelper {

    private EqualityHelper() {
    }

    public static boolean equal(Object a, Object b) {
        // The == test covers two nulls and the same object. A null a with a non-null b gives false
        // without calling equals.
        return a == b || (a != null && a.equals(b));
    }
}

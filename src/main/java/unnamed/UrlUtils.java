/*
 * Stateless helpers for joining URL parts, finding where members of a set sit in a list, and grid
 * and paging arithmetic.
 */
package unnamed;

import java.util.List;
import java.util.Set;

/**
 * Small helpers for URLs, list positions and paging.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Joins a base URL and a path with exactly one slash between them. A null base gives the path.
     */
    public static String join(String base, String path) {
        // An empty base also yields the path, and a null path passes through unchanged.
        if (base == null || base.isEmpty()) {
            return path;
        }
        if (path == null || path.isEmpty()) {
            return base;
        }
        boolean baseSlash = base.endsWith("/");
        boolean pathSlash = path.startsWith("/");
        // Example: "a/" and "/b" drop one slash to give "a/b", "a" and "b" gain one, and with a
        // slash on one side only, it is kept.
        if (baseSlash && pathSlash) {
            return base + path.substring(1);
        }
        if (!baseSlash && !pathSlash) {
            return base + "/" + path;
        }
        return base + path;
    }

    /** Index of the first item that the set contains, or -1. */
    public static <T> int firstIndexIn(List<T> items, Set<T> set) {
        for (int i = 0; i < items.size(); i++) {
            if (set.contains(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the last item that the set contains, or -1. */
    public static <T> int lastIndexIn(List<T> items, Set<T> set) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (set.contains(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Rows of square tiles needed for the count in the given number of columns (at least 1). */
    public static int squareHeight(int count, int columns) {
        if (columns <= 0) {
            // Without positive columns, each item takes a row.
            return Math.max(1, count);
        }
        // Ceiling division: 7 items in 3 columns give (7+2)/3 = 3 rows, and 0 items still give 1.
        return Math.max(1, (count + columns - 1) / columns);
    }

    /** The number of complete pages among the loaded items, i.e. the index of the next page to load (0-based). */
    public static int getPageIndex(int loadedCount, int pageSize) {
        if (pageSize <= 0) {
            return 0;
        }
        // Integer division: 45 loaded with pages of 20 gives 2, so the partial page is requested
        // again.
        return loadedCount / pageSize;
    }
}

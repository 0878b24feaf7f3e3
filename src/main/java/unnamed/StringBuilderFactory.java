/*
 * Static helpers that join strings through a StringBuilder; the two-argument concat delegates to
 * the varargs one with a fresh builder.
 */
package unnamed;

/**
 * Concatenation helpers: each appends the parts to the builder (or to a new one) and returns the
 * text.
 */
public final class StringBuilderFactory {
    private StringBuilderFactory() {
    }

    /**
     * Parts are appended in argument order to the caller's builder, which keeps the text
     * afterwards; StringBuilder appends a null part as "null".
     */
    public static String concat(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static String concat(String first, String second) {
        return concat(new StringBuilder(), first, second);
    }

    public static StringBuilder createBuilder(String start) {
        return new StringBuilder(start);
    }
}

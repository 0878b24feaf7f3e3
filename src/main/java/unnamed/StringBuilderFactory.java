package unnamed;

/**
 * Concatenation helpers: each appends the parts to the builder (or to a new one) and returns the
 * text.
 */
public final class StringBuilderFactory {
    private StringBuilderFactory() {
    }

    public static String concat(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static String concat(String first, String second) {
        return concat(new StringBuilder(), first, second);
    }

    public static String append(StringBuilder builder, String... parts) {
        return concat(builder, parts);
    }

    public static String appendAll(StringBuilder builder, String... parts) {
        return concat(builder, parts);
    }

    public static String build(StringBuilder builder, String... parts) {
        return concat(builder, parts);
    }

    public static String join(StringBuilder builder, String... parts) {
        return concat(builder, parts);
    }

    public static StringBuilder createBuilder(String start) {
        return new StringBuilder(start);
    }
}

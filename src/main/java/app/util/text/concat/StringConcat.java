package app.util.text.concat;

/**
 * Joins the parts of a log message (texts, values, exceptions) into one string. Every name the code
 * calls (also under the former StrBuilder) is one join.
 */
public final class StringConcat {

    private StringConcat() {
    }

    public static String join(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static StringBuilder startBuilder(Object... parts) {
        return new StringBuilder(join(parts));
    }

    public static StringBuilder newBuilder(Object... parts) {
        return startBuilder(parts);
    }

    public static String joinObject(Object... parts) { return join(parts); }
    public static String joinError(Object... parts) { return join(parts); }
    public static String joinException(Object... parts) { return join(parts); }
    public static String joinArgs(Object... parts) { return join(parts); }
    public static String joinWithError(Object... parts) { return join(parts); }
    public static String joinWithException(Object... parts) { return join(parts); }
    public static String build(Object... parts) { return join(parts); }
    public static String concat(Object... parts) { return join(parts); }
    public static String concatAlt(Object... parts) { return join(parts); }
    public static String concatDetail(Object... parts) { return join(parts); }
    public static String describeError(Object... parts) { return join(parts); }
    public static String describeErrorAlt(Object... parts) { return join(parts); }
}

// Stand-in for the SDK's string-building helpers.
package app.text;

public final class StringHelper {
    private StringHelper() {}

    public static String join(String prefix, int value) {
        return prefix + value;
    }

    public static String finish(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}

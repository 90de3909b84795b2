// Stand-in for the Play services argument checks.
package checks;

public final class Preconditions {
    private Preconditions() {}

    public static String checkNotEmpty(String value, Object message) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException(String.valueOf(message));
        return value;
    }
}

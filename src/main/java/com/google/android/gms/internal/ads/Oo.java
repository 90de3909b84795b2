package com.google.android.gms.internal.ads;

/** Small string building helper. */
public final class Oo {
    private Oo() {}

    // Appends the text and then the number to the builder and returns the whole text.
    public static String j(StringBuilder builder, String text, int number) {
        builder.append(text);
        builder.append(number);
        return builder.toString();
    }
}

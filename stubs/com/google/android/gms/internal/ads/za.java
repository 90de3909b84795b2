// Stand-in for the ads SDK's flag definitions: each flag has a default value.
package com.google.android.gms.internal.ads;

public final class za {
    /** Whether network availability events reach the network listener. */
    public static final za C = new za(Boolean.TRUE);

    public final Object defaultValue;

    public za(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}

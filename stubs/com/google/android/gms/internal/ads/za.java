// Stand-in for the ads SDK's flag definitions: each flag has a key and a default value.
package com.google.android.gms.internal.ads;

public final class za {
    /** Whether network availability events reach the network listener. */
    public static final za C = new za("network_listener_events", Boolean.TRUE);

    public final String key;
    public final Object defaultValue;

    public za(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}

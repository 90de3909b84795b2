// Stand-in for UMP's form error: its message (the code is not kept).
package com.google.android.gms.internal.consent_sdk;

public final class o0_2 extends Exception {
    public o0_2(String message, int code) {
        super(message);
    }

    /** The error as the dismissed listener receives it. */
    public o0_2 a() {
        return this;
    }
}

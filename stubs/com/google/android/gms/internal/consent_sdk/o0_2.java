// Stand-in for UMP's form error: a message and a code.
package com.google.android.gms.internal.consent_sdk;

public final class o0_2 extends Exception {
    public final int code;

    public o0_2(String message, int code) {
        super(message);
        this.code = code;
    }

    /** The error as the dismissed listener receives it. */
    public o0_2 a() {
        return this;
    }
}

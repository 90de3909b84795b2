// Stand-in for the ads SDK's player event value: one event code.
package com.google.android.gms.internal.ads;

public final class h7 {
    public final int a;

    public h7(int code) {
        a = code;
    }
}

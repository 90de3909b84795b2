// Stand-in for the ads SDK's broadcast change listener: told that a watched broadcast arrived.
package com.google.android.gms.internal.ads;

public interface N7 {
    void c();
}

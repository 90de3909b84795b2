// Stand-in for the ads SDK's network observer: told when a network becomes available or is lost.
package com.google.android.gms.internal.ads;

public interface Gw {
    void b(boolean available);
}

// Stand-in for the ads SDK's network listener: told when a network becomes available or is lost.
package com.google.android.gms.internal.ads;

public interface Aw {
    void a(boolean available);
}

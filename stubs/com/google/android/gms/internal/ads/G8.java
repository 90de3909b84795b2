// Stand-in for the ads SDK's state listener: told the new state code of a watched broadcast.
package com.google.android.gms.internal.ads;

public interface G8 {
    void d(int state);
}

// Stand-in for the ads SDK's network info holder: the capabilities of the current network, null when lost.
package com.google.android.gms.internal.ads;

import android.net.NetworkCapabilities;

public final class y7 {
    public NetworkCapabilities i;
}

// Stand-in for the ads SDK's network state: the current network and its capabilities, written under its lock.
package com.google.android.gms.internal.ads;

import android.net.Network;
import android.net.NetworkCapabilities;

public final class CB {
    public NetworkCapabilities c;
    public Network d;
}

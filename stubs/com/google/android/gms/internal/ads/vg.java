// Stand-in for the ads SDK's connectivity monitor: whether a network is available.
package com.google.android.gms.internal.ads;

import java.util.concurrent.atomic.AtomicBoolean;

public final class vg {
    public final AtomicBoolean p = new AtomicBoolean();
}

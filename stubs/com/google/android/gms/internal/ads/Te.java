// Stand-in for the ads SDK player's audio capabilities receiver owner: keeps the current capabilities.
package com.google.android.gms.internal.ads;

import android.media.AudioDeviceInfo;

public class Te {
    /** The player's audio attributes. */
    public rk r_2;
    /** The device the audio is routed to, if known. */
    public AudioDeviceInfo q;
    private TP capabilities = TP.PCM_STEREO;

    public final synchronized TP j() {
        return capabilities;
    }

    public synchronized void k(TP newCapabilities) {
        if (newCapabilities != null) capabilities = newCapabilities;
    }
}

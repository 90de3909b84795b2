// Stand-in for the ads SDK player's audio attributes value.
package com.google.android.gms.internal.ads;

import android.media.AudioAttributes;

public final class rk {
    public final AudioAttributes a;

    public rk(AudioAttributes attributes) {
        a = attributes;
    }
}

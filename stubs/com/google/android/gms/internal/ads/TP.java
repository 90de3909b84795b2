// Stand-in for the ads SDK player's audio capabilities: plain stereo PCM, or those an HDMI plug announces.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public final class TP {
    public static final TP PCM_STEREO = new TP();

    // Reads the capabilities an HDMI plug broadcast announces; an unplugged or silent output
    // takes plain stereo PCM, any other broadcast keeps the current ones.
    public static TP a(Context context, Intent intent, rk attributes, AudioDeviceInfo routedDevice, TP current) {
        if (intent == null || !AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(intent.getAction())) {
            return current == null ? PCM_STEREO : current;
        }
        if (intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0 || intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS) == null) return PCM_STEREO;
        return new TP();
    }
}

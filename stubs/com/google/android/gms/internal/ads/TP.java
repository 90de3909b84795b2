// Stand-in for the ads SDK player's audio capabilities: the encodings and channel count the output accepts.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;

public final class TP {
    public static final TP PCM_STEREO = new TP(new int[]{AudioFormat.ENCODING_PCM_16BIT}, 2);

    public final int[] encodings;
    public final int maxChannels;

    public TP(int[] encodings, int maxChannels) {
        this.encodings = encodings;
        this.maxChannels = maxChannels;
    }

    // Reads the capabilities an HDMI plug broadcast announces; an unplugged or silent output
    // takes plain stereo PCM, any other broadcast keeps the current ones.
    public static TP a(Context context, Intent intent, rk attributes, AudioDeviceInfo routedDevice, TP current) {
        if (intent == null || !AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(intent.getAction())) {
            return current == null ? PCM_STEREO : current;
        }
        int[] found = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        if (intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0 || found == null) return PCM_STEREO;
        return new TP(found, intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2));
    }
}

// Stand-in for the ads SDK's audio-becoming-noisy listener: told when the output falls back to the speaker.
package com.google.android.gms.internal.ads;

public interface Bu {
    void g(h7 event);
}

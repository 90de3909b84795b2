// Stand-in for the ads SDK's audio-focus owner that hands a noisy-audio listener to its receiver.
package com.google.android.gms.internal.ads;

public interface Sc {
}

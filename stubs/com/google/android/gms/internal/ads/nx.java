// Stand-in for the ads SDK's screen-state monitor: one instance holding whether the screen is off or locked.
package com.google.android.gms.internal.ads;

public final class nx {
    public static final nx d = new nx();

    /** The screen is off. */
    public boolean b;
    /** The device is locked. */
    public boolean c;

    /** Hears the screen state; nothing here acts on it. */
    public void a(boolean screenOff, boolean locked) {
    }
}

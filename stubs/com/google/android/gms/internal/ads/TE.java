// Stand-in for the small task runnable behind constraint trackers; kind 7 tells a listener snapshot the tracker's state.
package com.google.android.gms.internal.ads;

import java.util.List;

import app.constraints.ConstraintTracker;
import listeners.ConstraintListener;

public final class TE implements Runnable {
    public final Object a;
    public final List b;
    public final int kind;
    public final boolean c;

    public TE(Object a, List b, int kind, boolean c) {
        this.a = a;
        this.b = b;
        this.kind = kind;
        this.c = c;
    }

    @Override
    public void run() {
        if (kind == 7) {
            Object state = ((ConstraintTracker) a).state;
            for (Object listener : b) ((ConstraintListener) listener).onConstraintChanged(state);
        }
    }
}

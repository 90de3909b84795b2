// Stand-in for the ads SDK's small task runnable; kind 16 hands a receiver's broadcast to its Vr.
package com.google.android.gms.internal.ads;

import android.content.Context;

import app.constraints.DispatchReceiver;

public final class fi implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public fi(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        if (kind == 16) {
            ((Vr) ((DispatchReceiver) a).target).b((Context) b);
        }
    }
}

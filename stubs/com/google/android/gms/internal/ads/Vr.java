// Stand-in for the ads SDK's broadcast handler that works off the main thread on its own executor.
package com.google.android.gms.internal.ads;

import android.content.Context;

import java.util.concurrent.Executor;

public abstract class Vr {
    public final Executor a;

    protected Vr(Executor executor) {
        a = executor;
    }

    // Runs on the executor for each broadcast received.
    public abstract void b(Context context);
}

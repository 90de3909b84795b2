// Stand-in for UMP's component graph: one per application, holding the providers of consent info, forms and executors.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class b_2 {
    private static b_2 current;

    /** Provides the application context. */
    public final z2 b;
    /** Provides the background executor the consent loads run on. */
    public final c3 c;
    /** Provides the main-thread executor. */
    public final c3 d;
    /** Provides the form source (p_2). */
    public final c3 e;
    /** Provides the SharedPreferences where the consent answer is kept. */
    public final c3 f;
    /** Provides the form request history (A_2). */
    public final c3 g;
    /** Provides the consent information (a1_2). */
    public final c3 h;
    public final f_2 i;

    private b_2(Context app) {
        b = new z2(9, app);
        c = new z2(9, Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "ump-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        d = new z2(9, (Executor) F_2.a::post);
        f = new z2(9, app.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE));
        g = new z2(9, new A_2());
        i = new f_2();
        e = new z2(9, new p_2(new z2(9, new c_2(this)), c));
        h = new z2(9, new a1_2(this, (p_2) e.d()));
    }

    /** The graph of the context's application, built on first use. */
    public static synchronized b_2 o(Context context) {
        Context app = context.getApplicationContext();
        if (current == null || current.b.d() != app) current = new b_2(app);
        return current;
    }
}

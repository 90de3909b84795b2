// Stand-in for UMP's consent form source: the form data of the last update and the form loaded from it.
package com.google.android.gms.internal.consent_sdk;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public final class p_2 {
    /** Provides the component (c_2). */
    public final c3 a;
    public final Executor b;
    public final AtomicReference<q_2> c = new AtomicReference<>();
    public final AtomicReference<k_2> d = new AtomicReference<>();

    p_2(c3 component, Executor background) {
        a = component;
        b = background;
    }
}

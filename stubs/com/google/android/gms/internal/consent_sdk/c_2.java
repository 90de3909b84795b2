// Stand-in for UMP's form component: reaches the graph the forms are built from.
package com.google.android.gms.internal.consent_sdk;

public final class c_2 {
    public final b_2 a;

    c_2(b_2 graph) {
        a = graph;
    }
}

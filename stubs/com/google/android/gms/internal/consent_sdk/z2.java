// Stand-in for UMP's small providers and listeners: 3 form-dismissed listener, 8 bound later, 9 a fixed value.
package com.google.android.gms.internal.consent_sdk;

import app.ads.StateCallback;

public final class z2 extends c3 {
    public final int kind;
    public final Object value;
    /** The provider a kind 8 provider hands on to, bound once. */
    public c3 i;

    public z2(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public z2(int kind) {
        this(kind, null);
    }

    @Override
    public Object d() {
        switch (kind) {
            case 8:
                if (i == null) throw new IllegalStateException();
                return i.d();
            default:
                return value;
        }
    }

    /** Kind 3: the form could not be shown; the dismissed callback still runs. */
    public void c(o0_2 error) {
        ((StateCallback) value).refreshConsent();
    }
}

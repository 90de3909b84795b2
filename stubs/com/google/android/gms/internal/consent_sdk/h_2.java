// Stand-in for UMP's form source task: kind 1 loads the next form from the current form data.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

public final class h_2 implements Runnable {
    public final int kind;
    public final p_2 forms;

    public h_2(int kind, p_2 forms) {
        this.kind = kind;
        this.forms = forms;
    }

    @Override
    public void run() {
        Context context = (Context) ((c_2) forms.a.d()).a.b.d();
        forms.d.set(forms.c.get() == null ? null : new k_2(context));
    }
}

// Stand-in for UMP's consent form builder: provides a new form on the application context.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

public final class l_2 extends c3 {
    private final z2 context;

    public l_2(z2 context, c3 uiExecutor, c3 webView, c3 background, z2 formData, o_2 factory, c3 history) {
        this.context = context;
    }

    @Override
    public Object d() {
        return new k_2((Context) context.d());
    }
}

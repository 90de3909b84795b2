// Stand-in for UMP's form-dismissed report: runs the callback (the code saying why no form was shown is not kept).
package com.google.android.gms.internal.consent_sdk;

import app.ads.StateCallback;

public final class n_2 implements Runnable {
    public final StateCallback callback;

    public n_2(StateCallback callback, int code) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.refreshConsent();
    }
}

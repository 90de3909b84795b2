// Stand-in for UMP's form-dismissed report: runs the callback; the code says why no form was shown (0 none at all).
package com.google.android.gms.internal.consent_sdk;

import app.ads.StateCallback;

public final class n_2 implements Runnable {
    public final StateCallback callback;
    public final int code;

    public n_2(StateCallback callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void run() {
        callback.refreshConsent();
    }
}

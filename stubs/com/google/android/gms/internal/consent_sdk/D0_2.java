// Stand-in for UMP's retry listener: a retried update, whatever its outcome, is no longer in flight.
package com.google.android.gms.internal.consent_sdk;

public final class D0_2 implements listeners.ReadyCallback, listeners.ErrorCallback {
    public final a1_2 info;

    public D0_2(a1_2 info) {
        this.info = info;
    }

    @Override
    public void onReady() {
        done();
    }

    @Override
    public void onFailed() {
        done();
    }

    private void done() {
        synchronized (info.e) {
            info.h = false;
        }
    }
}

// Stand-in for UMP's consent form: a plain dialog; closing it records the user's answer (status 3) and runs the callback.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import app.ads.StateCallback;

public final class k_2 {
    public final Context context;
    /** Set when the form is shown as soon as it is built. */
    public boolean n;

    public k_2(Context context) {
        this.context = context;
    }

    /** Shows the privacy options form. */
    public void a(Activity activity, StateCallback callback) {
        show(activity, callback);
    }

    /** Shows the consent form on the request's activity; with no usable activity the dismissed listener hears why. */
    public void b(o_2 request, z2 dismissed) {
        Activity activity = (Activity) request.a;
        if (activity.isFinishing() || activity.isDestroyed()) {
            dismissed.c(new o0_2("The activity is not available.", 1).a());
            return;
        }
        show(activity, (StateCallback) request.b);
    }

    private void show(Activity activity, StateCallback callback) {
        a1_2 info = (a1_2) b_2.o(context).h.d();
        new AlertDialog.Builder(activity)
                .setTitle("Privacy options")
                .setMessage("Ad consent form (stand-in)")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    info.saveStatus(3);
                    callback.refreshConsent();
                })
                .show();
    }
}

// Stand-in for UMP's form requests: (activity, callback) a form to show there; (web view, config) a form factory.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;

import app.ads.StateCallback;

public final class o_2 {
    public final Object a;
    public final Object b;

    public o_2(Activity activity, StateCallback callback) {
        a = activity;
        b = callback;
    }

    public o_2(c3 webView, app.ads.client.ConsentFormConfig config) {
        a = webView;
        b = config;
    }
}

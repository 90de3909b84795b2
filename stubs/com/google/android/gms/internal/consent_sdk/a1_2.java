// Stand-in for UMP's ConsentInformation: consent status 0 unknown, 1 not required, 2 required, 3 obtained; the update request.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.concurrent.Executor;

public final class a1_2 {
    public final b_2 b;
    public final p_2 c;
    public final Object e = new Object();
    /** A retried update is in flight. */
    public boolean h;
    /** The parameters of the last update request. */
    public consent.AdRequest i;
    private volatile int status;
    private volatile boolean updateCalled;

    a1_2(b_2 graph, p_2 forms) {
        b = graph;
        c = forms;
        status = ((SharedPreferences) graph.f.d()).getInt("status", 0);
    }

    /** Ads may be requested when consent is not required or has been given. */
    public boolean a() {
        int current = status;
        return current == 1 || current == 3;
    }

    public int b() {
        return status;
    }

    /** Requests a consent information update; the answer comes back on the main thread. */
    public void c(Activity activity, consent.AdRequest request, listeners.ReadyCallback ready, listeners.ErrorCallback error) {
        updateCalled = true;
        i = request;
        ((Executor) b.c).execute(new loaders.ConsentLoadTask(b, activity, request, ready, error, 0));
    }

    /** Whether an update has been requested. */
    public boolean d() {
        return updateCalled;
    }

    /** Applies a loaded status. */
    public void applyStatus(int value) {
        status = value;
    }

    /** Keeps the answer the user gave in a form. */
    public void saveStatus(int value) {
        status = value;
        ((SharedPreferences) b.f.d()).edit().putInt("status", value).apply();
    }
}

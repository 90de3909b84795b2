// Stand-in for UMP's consent information load: reads the kept answer (none kept: consent not required) and reports on the main thread.
package loaders;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.internal.consent_sdk.F_2;
import com.google.android.gms.internal.consent_sdk.a1_2;
import com.google.android.gms.internal.consent_sdk.b_2;
import com.google.android.gms.internal.consent_sdk.h_2;
import com.google.android.gms.internal.consent_sdk.p_2;
import com.google.android.gms.internal.consent_sdk.q_2;

public final class ConsentLoadTask implements Runnable {
    public final b_2 graph;
    public final Activity activity;
    public final consent.AdRequest request;
    public final listeners.ReadyCallback ready;
    public final listeners.ErrorCallback error;
    public final int kind;

    public ConsentLoadTask(b_2 graph, Activity activity, consent.AdRequest request, listeners.ReadyCallback ready, listeners.ErrorCallback error, int kind) {
        this.graph = graph;
        this.activity = activity;
        this.request = request;
        this.ready = ready;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Unlike UMP, which asks its server, the status comes only from the kept answer.
        int status = ((SharedPreferences) graph.f.d()).getInt("status", 1);
        p_2 forms = (p_2) graph.e.d();
        // A form can be shown only where consent matters.
        forms.c.set(status == 1 ? null : new q_2());
        new h_2(1, forms).run();
        a1_2 info = (a1_2) graph.h.d();
        F_2.a.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                error.onFailed();
                return;
            }
            info.applyStatus(status);
            ready.onReady();
        });
    }
}

// Stand-in for Firebase Cloud Messaging's entry point: one per app instance, its auto-init flag, and the task topic operations wait on.
package com.google.firebase.messaging;

import appinit.AppInstance;
import tasks.PlayTask;

public class FirebaseMessaging {
    public final AppInstance a;
    /** Completes with this messaging once it is ready; topic operations are queued on it. */
    public final PlayTask i = new PlayTask();

    private FirebaseMessaging(AppInstance app) {
        this.a = app;
    }

    public static synchronized FirebaseMessaging getInstance(AppInstance app) {
        app.ensureActive();
        FirebaseMessaging messaging = (FirebaseMessaging) app.components.get(FirebaseMessaging.class);
        if (messaging == null) {
            messaging = new FirebaseMessaging(app);
            app.components.put(FirebaseMessaging.class, messaging);
            messaging.i.setResult(messaging);
        }
        return messaging;
    }

    /** Sets auto-init: the stored flag wins over the manifest value. */
    public void f(boolean enabled) {
        a.ensureActive();
        a.context.getSharedPreferences("com.google.firebase.messaging", 0).edit().putBoolean("auto_init", enabled).apply();
    }
}

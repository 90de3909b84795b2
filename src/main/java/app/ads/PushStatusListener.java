/*
 * Uses a context for two callers: the offline manifest asks isAllowedLink whether an article link
 * is cached, and the task callback e stores the value of task.j() with a matching status message
 * in preferences, then calls SubscriptionSync.
 */
package app.ads;

import android.content.Context;

import ma.nabaa.android.MainActivity;

// Records the push subscription result; also answers the offline manifest's link checks.
public final class PushStatusListener implements o1.c_2 {
    public final int kind;
    public final Context context;
    public PushStatusListener(Context context, int kind) { this.kind = kind; this.context = context; }
    /**
     * Every kind value gives the same OfflineStore cache check.
     */
    public boolean isAllowedLink(String link) {
        switch (kind) {
            case 0:
                return OfflineStore.isArticleCached(context, link);
            default:
                return OfflineStore.isArticleCached(context, link);
        }
    }
    @Override public void e(tasks.PlayTask task) {
        boolean ready = task.j();
        MainActivity.getPrefs(context).edit().putBoolean("push_ready", ready)
                .putString("push_status", ready ? "تم ربط التنبيهات المباشرة بالجريدة." : "تعذر الاشتراك المباشر؛ تحقق من خدمات Google والاتصال.").apply();
        SubscriptionSync.notifyNewsUpdated(context);
    }
}

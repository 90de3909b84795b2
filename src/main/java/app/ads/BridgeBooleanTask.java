/*
 * Applies one boolean setting from the bridge to the activity. actionId 0 saves the notifications
 * preference, then updates the permission, sync, monitor service, news job and reported state.
 * actionId 1 sets or clears the keep-screen-on window flag. Any other value saves the dark
 * preference and applies the theme at once. The value and the action are fixed at construction,
 * and run reads only holder.activity.
 */
package app.ads;

import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.NewsMonitorService;

// Runs one of the bridge's on/off settings, chosen by actionId.
public final class BridgeBooleanTask implements Runnable
{
    public final int actionId;
    public final WebAppBridge holder;
    public final boolean enabled;

    public BridgeBooleanTask(WebAppBridge holder, boolean enabled, int actionId) {
        this.actionId = actionId;
        this.holder = holder;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean z = this.enabled;
        int i = this.actionId;
        if (i == 0) {
            MainActivity activity = this.holder.activity;
            activity.getSharedPreferences("nabaa", 0).edit().putBoolean("notifications", z).apply();
            // When enabling on API 33 or later without the POST_NOTIFICATIONS grant, the method
            // requests it with code 91 and returns. The preference is already saved, but the sync,
            // service stop, job scheduling and state report below are skipped on this path.
            if (z && Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 91);
                return;
            }
            SubscriptionSync.requestSync(activity, true);
            if (!z) {
                activity.stopService(new Intent(activity, NewsMonitorService.class));
            }
            MainActivity.scheduleNewsJob(activity);
            if (activity.resumed) {
                CacheDatabase.areNotificationsEnabled(activity);
            }
            activity.sendMonitorState();
        } else if (i == 1) {
            MainActivity activity = this.holder.activity;
            // The flag keeps the screen on. It is set only while the activity is resumed, and
            // cleared otherwise.
            if (z && activity.resumed) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            MainActivity activity = this.holder.activity;
            MainActivity.getPrefs(activity).edit().putBoolean("dark", z).apply();
            activity.applyTheme(z);
        }
    }
}

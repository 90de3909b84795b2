/*
 * Dispatches a numbered action from the bridge against holder.activity: opening system settings
 * screens, the home role request and the ringtone picker, update checks, offline download and
 * cleanup, sync, and a sample notification. Each branch of run handles one actionId, and any id
 * not matched falls through to the breaking channel's settings. Some branches post follow-up work
 * to the activity's mainHandler: JsEvalTask carries a result message back, and action 4 posts a
 * new BridgeTask with id 17 after clearing the busy flag. Failures to start an intent are caught
 * and either ignored or answered with a fallback screen or a toast.
 */
package app.ads;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.imagecache.StartupSoundPlayer;
import p.RoleHelper;
import ma.nabaa.android.AppDrawerActivity;
import ma.nabaa.android.MainActivity;
import ma.nabaa.android.UpdateInstall69;

import org.json.JSONArray;
import org.json.JSONObject;

// Runs one of the bridge's UI actions, chosen by actionId.
public final class BridgeTask implements Runnable
{
    public final int actionId;
    public final WebAppBridge holder;

    public BridgeTask(WebAppBridge holder, int actionId) {
        this.actionId = actionId;
        this.holder = holder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.actionId;
        if (i == 0) {
            MainActivity activity = this.holder.activity;
            PackageManager packageManager = activity.getPackageManager();
            // The NabaaHome component is enabled before either screen opens. DONT_KILL_APP keeps
            // this change from killing the running process.
            packageManager.setComponentEnabledSetting(new ComponentName(activity, activity.getPackageName() + ".NabaaHome"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            Intent intent = new Intent("android.settings.HOME_SETTINGS");
            try {
                // On API 29 or later, if the home role exists and is not yet held, the role
                // request starts with code 94 and the method returns. Otherwise, and on older
                // versions, the home settings screen opens.
                if (Build.VERSION.SDK_INT >= 29) {
                    RoleManager roleManager = (RoleManager) activity.getSystemService("role");
                    if (roleManager != null && RoleHelper.isHomeRoleAvailable(roleManager) && !RoleHelper.isHomeRoleHeld(roleManager)) {
                        activity.startActivityForResult(RoleHelper.createHomeRoleRequestIntent(roleManager), 94);
                        return;
                    }
                }
                activity.startActivity(intent);
                return;
            } catch (Exception unused) {
                try {
                    activity.startActivity(new Intent("android.settings.SETTINGS"));
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
        } else if (i == 17) {
            MainActivity activity = this.holder.activity;
            // Starts the pending sync only when one was requested and the activity is not stopped.
            // Action 4 posts this id after it clears the busy flag.
            if (!activity.stopped && activity.syncRequested) {
                activity.startPendingSync();
            }
        } else if (i == 18) {
            Activity activity = this.holder.activity;
            try {
                // Opens the ringtone picker for type 2, the notification type, with request code
                // 93 and silent hidden. The saved sound_uri is preselected, or the default
                // notification sound when none is saved.
                activity.startActivityForResult(new Intent("android.intent.action.RINGTONE_PICKER")
                        .putExtra("android.intent.extra.ringtone.TYPE", 2)
                        .putExtra("android.intent.extra.ringtone.TITLE", "\u0646\u063a\u0645\u0629 \u0623\u062e\u0628\u0627\u0631 \u0627\u0644\u0648\u0627\u062d\u0629")
                        .putExtra("android.intent.extra.ringtone.SHOW_SILENT", false)
                        .putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(MainActivity.getPrefs(activity).getString("sound_uri", RingtoneManager.getDefaultUri(2).toString()))), 93);
            } catch (Exception unused) {
                // Reached when no activity can handle the picker; a toast is shown instead.
                Toast.makeText(activity, "\u064a\u0645\u0643\u0646 \u0627\u062e\u062a\u064a\u0627\u0631 \u0627\u0644\u0646\u063a\u0645\u0629 \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a", 1).show();
            }
        } else if (i == 5) {
            MainActivity activity = this.holder.activity;
            // The prompt is tried at most once while the permission54_requested preference
            // persists. The flag is set even when no prompt is needed, below API 33 or when
            // already granted. Sync and job scheduling run on every call.
            if (!MainActivity.getPrefs(activity).getBoolean("permission54_requested", false)) {
                MainActivity.getPrefs(activity).edit().putBoolean("permission54_requested", true).apply();
                if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 91);
                }
            }
            SubscriptionSync.requestSync(activity, true);
            MainActivity.scheduleNewsJob(activity);
        } else if (i == 16) {
            WebAppBridge bridge = this.holder;
            Context context = bridge.activity;
            // The id returned by ensureChannel is passed as the channel to show on API 26 or
            // later. Older versions get the app details screen, and a failed launch is ignored.
            String ensureChannel = NewsNotifier.ensureChannel(context, "emergency");
            Intent intent;
            if (Build.VERSION.SDK_INT >= 26) {
                intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", bridge.activity.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", ensureChannel);
            } else {
                intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + bridge.activity.getPackageName()));
            }
            try {
                bridge.activity.startActivity(intent);
            } catch (Exception unused) {
            }
        } else if (i == 12) {
            Context context = this.holder.activity;
            context.startActivity(new Intent(context, AppDrawerActivity.class));
        } else if (i == 11) {
            // splashScreen may be null, in which case no sound plays.
            StartupSoundPlayer startupSoundPlayer = this.holder.activity.splashScreen;
            if (startupSoundPlayer != null) {
                startupSoundPlayer.playStartupSound();
            }
        } else if (i == 3) {
            MainActivity activity = this.holder.activity;
            Handler handler = activity.mainHandler;
            try {
                // downloadOfflinePosts runs on the calling thread, and its returned text is posted
                // to the main thread through JsEvalTask with mode 2. On an exception, one of two
                // fixed messages is posted instead, chosen by isOnUnmeteredWifi.
                handler.post(new JsEvalTask(activity, OfflineStore.downloadOfflinePosts(activity), 2));
                return;
            } catch (Exception e) {
                String offlineDownloadMessage = OfflineStore.isOnUnmeteredWifi(activity) ? "تعذر إكمال التنزيل؛ بقي ما حُفظ بنجاح." : "اتصل بواي فاي غير محدود لتنزيل الأخبار.";
                handler.post(new JsEvalTask(activity, offlineDownloadMessage, 2));
                return;
            }
        } else {
            if (i == 7) {
                // Actions 7 and 8 hand off entirely to UpdateManager.
                UpdateManager.openStorePage(this.holder.activity);
                return;
            } else if (i == 8) {
                UpdateManager.openUpdate(this.holder.activity);
                return;
            } else if (i == 15) {
                WebAppBridge bridge = this.holder;
                try {
                    bridge.activity.startActivity(new Intent("android.settings.HOME_SETTINGS"));
                } catch (Exception unused) {
                }
            } else if (i == 6) {
                WebAppBridge bridge = this.holder;
                Context context = bridge.activity;
                // API 26 and later open the app's notification settings; older versions open the
                // app details screen. A failed launch is ignored.
                Intent intent = Build.VERSION.SDK_INT >= 26 ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()) : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.getPackageName()));
                try {
                    bridge.activity.startActivity(intent);
                } catch (Exception unused) {
                }
            } else if (i == 1) {
                this.holder.activity.openEditorsApp();
            } else if (i == 13) {
                Context context = this.holder.activity;
                try {
                    // Tries the battery optimization list first, then the app details screen, and
                    // gives up silently if both fail.
                    context.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                } catch (Exception unused) {
                    try {
                        context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.getPackageName())));
                    } catch (Exception ignored) {
                    }
                }
            } else if (i == 9) {
                MainActivity activity = this.holder.activity;
                // Sideloaded installs use UpdateManager's own check. Store installs use the
                // registered InAppUpdater, with lastUpdateCheck cleared to 0 before
                // requestUpdate(false). Nothing happens when no instance is registered.
                if (UpdateManager.isSideloaded(activity)) {
                    UpdateManager.checkForUpdates(activity, true, false, null);
                } else {
                    InAppUpdater inAppUpdater = (InAppUpdater) InAppUpdater.currentInstance.get();
                    if (inAppUpdater != null) {
                        inAppUpdater.lastUpdateCheck = 0L;
                        inAppUpdater.requestUpdate(false);
                    }
                }
            } else if (i == 14) {
                Activity activity = this.holder.activity;
                // Store installs check for an in-app update that is already downloaded. Sideloaded
                // installs open UpdateInstall69 instead.
                if (!UpdateManager.isSideloaded(activity)) {
                    InAppUpdater.checkDownloadedUpdate(activity);
                } else {
                    activity.startActivity(new Intent(activity, UpdateInstall69.class));
                }
            } else if (i == 2) {
                final WebAppBridge bridge = this.holder;
                MainActivity activity = bridge.activity;
                // Collects the file names to keep, post-<id>.json, for each object in the saved
                // collection. An entry without an id maps to post-0.json, since optInt defaults to
                // 0. Unreadable saved data leaves the set empty, so every offline file is then
                // deleted.
                HashSet<String> hashSet = new HashSet<>();
                try {
                    JSONArray jSONArray = new JSONArray(ContentUtils.readCollection(activity, "saved"));
                    for (int index = 0; index < jSONArray.length(); index++) {
                        JSONObject optJSONObject = jSONArray.optJSONObject(index);
                        if (optJSONObject != null) {
                            hashSet.add("post-" + optJSONObject.optInt("id") + ".json");
                        }
                    }
                } catch (Exception unused) {
                }
                // Keep only the offline files of saved posts.
                synchronized (OfflineStore.class) {
                    // Listing and deleting hold the OfflineStore class lock, so this cannot
                    // interleave with other code that locks the same class. listFiles returns null
                    // when the directory is missing or unreadable, and then nothing is deleted.
                    File[] listFiles = OfflineStore.offlineDir(activity).listFiles();
                    if (listFiles != null) {
                        for (File file : listFiles) {
                            if (!hashSet.contains(file.getName())) {
                                file.delete();
                            }
                        }
                    }
                }
                // The confirmation is posted to the main thread through JsEvalTask, however many
                // files were deleted.
                activity.mainHandler.post(new JsEvalTask(activity, "تم مسح التنزيلات؛ بقيت المحفوظات والإعدادات.", 2));
            } else if (i == 4) {
                final WebAppBridge bridge = this.holder;
                final MainActivity activity = bridge.activity;
                final Handler handler = activity.mainHandler;
                final AtomicBoolean atomicBoolean = activity.busy;
                try {
                    // The finally block resets busy and posts action 17 even when AppState.sync
                    // throws. This way a requested sync can still start afterwards.
                    AppState.sync(activity);
                } finally {
                    atomicBoolean.set(false);
                    handler.post(new BridgeTask(bridge, 17));
                }
            } else if (i == 19) {
                Context context = this.holder.activity;
                // The sample is sent only when notifications are enabled; otherwise a toast is
                // shown. It uses post id 0 and the fixed notification id 19286, so each test
                // replaces the previous sample instead of stacking. Build or post failures are
                // ignored.
                if (CacheDatabase.areNotificationsEnabled(context)) {
                    try {
                        JSONObject samplePost = new JSONObject().put("id", 0)
                                .put("title", new JSONObject().put("rendered", "\u0647\u0643\u0630\u0627 \u0633\u064a\u0638\u0647\u0631 \u0627\u0644\u062e\u0628\u0631 \u0627\u0644\u062c\u062f\u064a\u062f \u0628\u0635\u0648\u062a \u0648\u0628\u0627\u0646\u0631 \u0623\u0639\u0644\u0649 \u0627\u0644\u0634\u0627\u0634\u0629"))
                                .put("link", "https://news.example/");
                        ((NotificationManager) context.getSystemService("notification")).notify(19286, NewsNotifier.buildNotification(context, samplePost, true).build());
                    } catch (Exception unused) {
                    }
                } else {
                    Toast.makeText(context, "\u0641\u0639\u0651\u0644 \u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0623\u0648\u0644\u0627\u064b \u0648\u0627\u0633\u0645\u062d \u0628\u0647\u0627 \u0645\u0646 \u0627\u0644\u0647\u0627\u062a\u0641", 1).show();
                }
            } else if (i == 10) {
                synchronized (OfflineStore.class) {
                }
            } else {
                // Every actionId not matched above lands here. It opens the breaking channel's
                // settings on API 26 or later, or the app details screen on older versions, and
                // ignores a failed launch.
                Context context = this.holder.activity;
                String breakingChannel = NewsNotifier.ensureChannel(context, "breaking");
                Intent intent = Build.VERSION.SDK_INT >= 26 ? new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", breakingChannel) : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.getPackageName()));
                try {
                    context.startActivity(intent);
                } catch (Exception unused) {
                }
            }
        }
    }
}

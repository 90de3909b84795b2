/*
 * Runs one of two background jobs, chosen by which constructor set mode. Mode 0 checks the calling
 * uid, records that proxy notification setup ran, turns the notification delegate on or off
 * according to enabled, and completes the TaskCompletionSource on every path. Mode 1 reads update
 * and release objects from the cached apps/reader entry and hands them, with the update info and
 * the enabled flag, to an UpdateTask on the updater's UI thread.
 */
package app.imagecache;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import org.json.JSONObject;

import app.ads.CacheDatabase;
import app.ads.InAppUpdater;
import app.ads.UpdateTask;
import app.compat.NotificationDelegates;
import playupdate.AppUpdateInfo;
import app.prefs.PreferenceHelper;
import tasks.TaskCompletionSource;

public final class UpdateWorker implements Runnable {
    /**
     * 0 for the notification-delegate job, 1 for the update lookup; privateContext and
     * privateCallback change type with it.
     */
    public final int mode;
    public final Object privateCallback;
    public final boolean enabled;
    public final Object privateContext;

    public UpdateWorker(Context context, boolean enabled, TaskCompletionSource completionSource) {
        this.mode = 0;
        this.privateContext = context;
        this.enabled = enabled;
        this.privateCallback = completionSource;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Context context = (Context) this.privateContext;
                TaskCompletionSource completionSource = (TaskCompletionSource) this.privateCallback;
                try {
                    // A calling uid other than the app's own logs an error and returns, and the
                    // finally block still sets the result.
                    if (Binder.getCallingUid() != context.getApplicationInfo().uid) {
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.getPackageName());
                        return;
                    }
                    // apply writes the flag asynchronously, before the delegate is changed.
                    SharedPreferences.Editor editor = PreferenceHelper.getPreferences(context).edit();
                    editor.putBoolean("proxy_notification_initialized", true);
                    editor.apply();
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    if (this.enabled) {
                        NotificationDelegates.enableProxy(notificationManager);
                    } else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                        NotificationDelegates.disableProxy(notificationManager);
                    }
                } finally {
                    // Completes with null even when the uid check fails or an exception
                    // propagates, so waiters are never left pending.
                    completionSource.setResult(null);
                }
                return;
            }
            default: {
                InAppUpdater updater = (InAppUpdater) this.privateContext;
                AppUpdateInfo updateInfo = (AppUpdateInfo) this.privateCallback;
                JSONObject update = new JSONObject();
                JSONObject release = new JSONObject();
                try {
                    JSONObject request = new JSONObject();
                    JSONObject reader = null;
                    // Queries the cache for apps with a null second argument and an empty request
                    // object.
                    Object response = CacheDatabase.query("apps", null, request);
                    if (response instanceof JSONObject) {
                        JSONObject apps = ((JSONObject) response).optJSONObject("apps");
                        if (apps != null) {
                            reader = apps.optJSONObject("reader");
                        }
                        if (reader != null) {
                            // optJSONObject returns null for a missing key, so update or release
                            // can become null here instead of keeping the empty defaults.
                            update = reader.optJSONObject("update");
                            release = reader.optJSONObject("release");
                        }
                    }
                } catch (Exception e) {
                    // A failed lookup keeps the values read so far.
                }
                // Runs even after a failed lookup, passing the empty objects or whatever was read
                // before the failure.
                updater.activity.runOnUiThread(new UpdateTask(updater, update, release, updateInfo, this.enabled));
                return;
            }
        }
    }

    public UpdateWorker(InAppUpdater updater, AppUpdateInfo updateInfo, boolean enabled) {
        this.mode = 1;
        this.privateContext = updater;
        this.privateCallback = updateInfo;
        this.enabled = enabled;
    }
}

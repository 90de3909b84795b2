/*
 * Exposes methods that JavaScript in MainActivity's WebView can call; these calls arrive on a
 * background thread, not the UI thread. Most methods only check argument sizes and values and then
 * hand the work to a task object. Each task is posted to the activity's main handler for UI work,
 * or run on its worker pool or single executor for disk and network work. Each task class receives
 * this bridge plus an integer mode, and that number, not the bridge method's name, selects what
 * the task does. Some methods answer at once from preferences, CacheDatabase, OfflineStore,
 * UpdateManager or NewsReadDatabase. The cache write and the offline state read hold class-level
 * locks while they touch files.
 */
package app.ads;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import app.control.ControlTask;
import app.imagecache.ImageCache;
import app.imagecache.TaskRunnable;
import ma.nabaa.android.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebAppBridge {
    /**
     * Supplies the handlers, executors, preferences and helpers every call goes through; the
     * bridge keeps no other state.
     */
    public final MainActivity activity;

    public WebAppBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void notifications(boolean enabled) {
        // Mode 0 of BridgeBooleanTask carries this flag; keepScreen posts mode 1 and theme mode 2
        // with the same task class.
        activity.mainHandler.post(new BridgeBooleanTask(this, enabled, 0));
    }

    @JavascriptInterface
    public boolean notificationSetting() {
        // Answered synchronously on the JavaScript thread, while the setter above defers its
        // change to the main thread.
        return CacheDatabase.isNotificationOn(activity);
    }

    @JavascriptInterface
    public void notificationSettings() {
        activity.mainHandler.post(new BridgeTask(this, 6));
    }

    @JavascriptInterface
    public void youtube(String url) {
        activity.mainHandler.post(new BridgeCallTask(this, url, 0));
    }

    @JavascriptInterface
    public void editors() {
        activity.mainHandler.post(new BridgeTask(this, 1));
    }

    @JavascriptInterface
    public void companyContact(String type) {
        activity.mainHandler.post(new BridgeCallTask(this, type, 1));
    }

    @JavascriptInterface
    public void apps() {
        activity.mainHandler.post(new BridgeTask(this, 12));
    }

    @JavascriptInterface
    public void batterySettings() {
        activity.mainHandler.post(new BridgeTask(this, 13));
    }

    @JavascriptInterface
    public void openUpdate(String url) {
        activity.mainHandler.post(new BridgeCallTask(this, url, 2));
    }

    @JavascriptInterface
    public void homeSettings() {
        activity.mainHandler.post(new BridgeTask(this, 15));
    }

    @JavascriptInterface
    public void checkUpdates75() {
        activity.mainHandler.post(new BridgeTask(this, 9));
    }

    @JavascriptInterface
    public void openPlayStore75() {
        activity.mainHandler.post(new BridgeTask(this, 7));
    }

    @JavascriptInterface
    public void openUpdateFallback75() {
        activity.mainHandler.post(new BridgeTask(this, 8));
    }

    @JavascriptInterface
    public void prepareUpdate69() {
        // Unlike the neighbouring update calls, this runs directly on the calling JavaScript
        // thread instead of being posted.
        UpdateManager.checkForUpdates(activity, true, true, null);
    }

    @JavascriptInterface
    public void installUpdate69() {
        activity.mainHandler.post(new BridgeTask(this, 14));
    }

    @JavascriptInterface
    public void updateAutomatic69(boolean enabled) {
        Context context = activity;
        // Stored under "automatic" in UpdateManager.PREFS; apply() writes to disk later, but the
        // new value is readable from the preferences at once.
        context.getSharedPreferences(UpdateManager.PREFS, 0).edit().putBoolean("automatic", enabled).apply();
        if (enabled) {
            // Enabling both schedules the background job and starts one check right away with both
            // flags false.
            UpdateManager.scheduleBackgroundCheck(context);
            UpdateManager.checkForUpdates(context, false, false, null);
        } else {
            // getSystemService may return null, so cancel is only attempted when a scheduler
            // exists.
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler != null) {
                // The same job id UpdateManager schedules the update job under.
                scheduler.cancel(UpdateManager.JOB);
            }
        }
        // Sent in both branches, so receivers learn of the change whether it was switched on or
        // off.
        UpdateManager.sendUpdateBroadcast(context);
    }

    @JavascriptInterface
    public String appInfo() {
        // A constant string; it does not read the installed package's version, so it stays as
        // written whatever build is running.
        return "{\"package\":\"ma.nabaa.android\",\"code\":75,\"version\":\"5.18.0\"}";
    }

    @JavascriptInterface
    public String updateInfo69() {
        return UpdateManager.getStatus(activity).toString();
    }

    @JavascriptInterface
    public void enableNews54() {
        activity.mainHandler.post(new BridgeTask(this, 5));
    }

    @JavascriptInterface
    public void setStartupSound(boolean enabled) {
        MainActivity.getPrefs(activity).edit().putBoolean("startup_sound", enabled).apply();
    }

    @JavascriptInterface
    public boolean startupSound() {
        return MainActivity.getPrefs(activity).getBoolean("startup_sound", true);
    }

    @JavascriptInterface
    public void previewStartupSound() {
        activity.mainHandler.post(new BridgeTask(this, 11));
    }

    @JavascriptInterface
    public void emergencySoundSettings67() {
        activity.mainHandler.post(new BridgeTask(this, 16));
    }

    @JavascriptInterface
    public String cacheRead63(String collection) {
        return ContentUtils.readCollection(activity, collection);
    }

    @JavascriptInterface
    public boolean cacheWrite63(String collection, String json) {
        Context context = activity;
        // Holding the ContentUtils class lock keeps two concurrent writes from sharing the same
        // temp file.
        synchronized (ContentUtils.class) {
            // Only the collections "saved" and "recent" are accepted, which limits the file name
            // below to two forms; a null json is also refused.
            if (!"saved".equals(collection) && !"recent".equals(collection) || json == null) {
                return false;
            }
            File filesDir = context.getFilesDir();
            // Needs free space of three bytes per character plus 16 MiB. For example, a
            // 1,000,000-character json needs 3,000,000 + 16,777,216 = 19,777,216 bytes. With less
            // space, the method drops to the final return false.
            if (filesDir.getUsableSpace() >= json.length() * 3L + 16777216L) {
                File file = new File(filesDir, "collection63-" + collection + ".json");
                File tempFile = new File(file.getPath() + ".tmp");
                try {
                    JSONArray items = new JSONArray(json);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        // Only entries that are objects with a "content" object are stored
                        // offline; all other entries are written as they came.
                        if (item != null && item.optJSONObject("content") != null) {
                            // Each stored post gets a fresh empty JSONArray and false.
                            OfflineStore.processPost(context, item.toString(), new JSONArray(), false);
                            // Posts stored offline are kept in the collection without their body.
                            if (!OfflineStore.readPostJson(context, item.optInt("id")).isEmpty()) {
                                item.remove("content");
                                item.remove("excerpt");
                            }
                        }
                    }
                    // Write to a temporary file first, then move it over the collection file.
                    try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                        stream.write(items.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // When the rename fails, control falls through to deleting the temp file and
                    // returning false, the same path a parse or write exception takes.
                    if (tempFile.renameTo(file)) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
                tempFile.delete();
                return false;
            }
        }
        return false;
    }

    @JavascriptInterface
    public void checkImages63(String urls) {
        // Null or longer than 20,000 characters is dropped silently; the page gets no reply either
        // way.
        if (urls == null || urls.length() > 20_000) {
            return;
        }
        // Runs on the worker pool rather than the main handler, as BridgeCallTask mode 5.
        activity.workerPool.execute(new BridgeCallTask(this, urls, 5));
    }

    @JavascriptInterface
    public void configureOffline(String json) {
        try {
            // Oversized or null settings are ignored before any preference changes, so an earlier
            // configuration stays in place.
            if (json == null || json.length() > 3_000) {
                return;
            }
            JSONObject c = new JSONObject(json);
            // Only "auto" and "count" come from the input; offline_images is always true and
            // offline_mb always 0. Count is clamped to 5..50 with a default of 20: 3 becomes 5, 80
            // becomes 50, and a missing count gives 20.
            activity.getSharedPreferences("nabaa", 0).edit()
                    .putBoolean("offline_auto", c.optBoolean("auto", false))
                    .putBoolean("offline_images", true)
                    .putInt("offline_mb", 0)
                    .putInt("offline_count", Math.max(5, Math.min(50, c.optInt("count", 20))))
                    .apply();
            // The job is scheduled after the edit is applied, then BridgeTask mode 10 runs on the
            // worker pool.
            OfflineStore.scheduleOfflineJob(activity);
            activity.workerPool.execute(new BridgeTask(this, 10));
        } catch (Exception ignored) {
            // Malformed settings are ignored.
        }
    }

    @JavascriptInterface
    public void downloadOffline() {
        activity.workerPool.execute(new BridgeTask(this, 3));
    }

    @JavascriptInterface
    public void clearOffline() {
        activity.workerPool.execute(new BridgeTask(this, 2));
    }

    @JavascriptInterface
    public String featureState() {
        JSONObject state;
        // The directory listing and file reads happen while holding the OfflineStore class lock.
        synchronized (OfflineStore.class) {
            state = new JSONObject();
            try {
                JSONArray articles = new JSONArray();
                File[] files = OfflineStore.offlineDir(activity).listFiles();
                long bytes = 0L;
                if (files != null) {
                    for (File file : files) {
                        // Sizes are summed for every file in the directory, not only the .json
                        // ones.
                        bytes += file.length();
                        if (file.getName().endsWith(".json")) {
                            try {
                                // A file that fails to parse is left out of articles, but its
                                // length is already counted in bytes.
                                JSONObject article = new JSONObject(OfflineStore.readFileText(file));
                                article.remove("content");
                                article.remove("excerpt");
                                articles.put(article);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // If anything above throws, state may be empty or partly filled, and the
                // preference fields below are still added.
                state.put("bytes", bytes).put("articles", articles).put("wifi", OfflineStore.isOnUnmeteredWifi(activity));
            } catch (Exception ignored) {
            }
        }
        // Preferences are read outside the lock; a failure part way leaves whichever keys were
        // already put.
        try {
            // count_set tells whether offline_count was ever saved, because count alone shows 20
            // both when unset and when set to 20.
            state.put("count_set", MainActivity.getPrefs(activity).contains("offline_count"))
                    .put("auto", MainActivity.getPrefs(activity).getBoolean("offline_auto", false))
                    .put("images", true)
                    .put("max_mb", MainActivity.getPrefs(activity).getInt("offline_mb", 0))
                    .put("count", MainActivity.getPrefs(activity).getInt("offline_count", 20))
                    .put("image_cache_bytes", ImageCache.sizeOf((File) CacheDatabase.getImageCache(activity).directory));
        } catch (Exception ignored) {
        }
        return state.toString();
    }

    @JavascriptInterface
    public String readOffline(int id) {
        return OfflineStore.readPostJson(activity, id);
    }

    @JavascriptInterface
    public void share(String title, String url) {
        // The call is ignored unless the title is at most 2,000 characters, the url is at most
        // 8,192, and the url starts with the fixed https prefix.
        if (title != null && url != null && title.length() <= 2_000 && url.length() <= 8_192
                && url.startsWith("https://news.example/")) {
            activity.mainHandler.post(new BridgeActionTask(this, title, url, 1));
        }
    }

    @JavascriptInterface
    public void social(String network, String url, boolean forApp) {
        // Unless NewsNotifier accepts the network and url pair, nothing is posted; the forApp
        // argument is not used.
        if (NewsNotifier.isSocialLink(network, url)) {
            activity.mainHandler.post(new BridgeActionTask(this, network, url, 4));
        }
    }

    @JavascriptInterface
    public void open(String url) {
        activity.mainHandler.post(new BridgeCallTask(this, url, 4));
    }

    @JavascriptInterface
    public void portal(String name, String url) {
        activity.mainHandler.post(new BridgeActionTask(this, name, url, 0));
    }

    @JavascriptInterface
    public boolean hasInitialLink() {
        Intent intent = activity.getIntent();
        // True only for a VIEW intent whose data string normalises to a non-empty link.
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && !NewsNotifier.normalizeNabaaUrl(intent.getDataString()).isEmpty();
    }

    @JavascriptInterface
    public String peekNews() {
        // busy acts as a one-holder flag: the caller that flips it from false to true queues
        // BridgeTask mode 4 on the worker pool.
        if (activity.busy.compareAndSet(false, true)) {
            try {
                activity.workerPool.execute(new BridgeTask(this, 4));
            } catch (Exception ex) {
                // If the pool rejects the task, the flag is released so a later call can start a
                // sync.
                activity.busy.set(false);
            }
        } else {
            // Refused while one runs: BridgeTask 17 starts it once the running one ends.
            activity.syncRequested = true;
        }
        // Returns the stored snapshot at once without waiting for the sync; "[]" is returned until
        // one has been saved.
        return activity.getSharedPreferences("nabaa", 0).getString("latest_snapshot", "[]");
    }

    @JavascriptInterface
    public String alertHistory() {
        return activity.getSharedPreferences("nabaa", 0).getString("alert_history", "[]");
    }

    @JavascriptInterface
    public void watchVideo(String url, String title) {
        // The title may be at most 1,000 characters; the url must pass OfflineStore's https check.
        if (OfflineStore.isSafeHttpsUrl(url) && title != null && title.length() <= 1_000) {
            activity.mainHandler.post(new BridgeActionTask(this, url, title, 5));
        }
    }

    @JavascriptInterface
    public boolean alertsRead67(String payload) {
        try {
            // Payloads longer than 70,000 characters, and those that fail to parse or sync, give
            // false.
            if (payload == null || payload.length() > 70_000) {
                return false;
            }
            NewsReadDatabase.syncAlerts(activity, new JSONObject(payload));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public String alertsStatus67(String payload) {
        try {
            if (payload == null || payload.length() > 70_000) {
                return "[]";
            }
            JSONArray alerts = new JSONArray(payload);
            JSONArray states = new JSONArray();
            NewsReadDatabase database = NewsReadDatabase.getInstance(activity);
            // At most 300 entries are checked. The result holds one boolean per checked entry in
            // the same order, so a 500-item input yields 300 booleans.
            for (int i = 0; i < alerts.length() && i < 300; i++) {
                JSONObject alert = alerts.optJSONObject(i);
                boolean read = false;
                // A non-object entry is reported as false, which keeps the positions aligned with
                // the input.
                if (alert != null) {
                    int id = alert.optInt("id");
                    read = database.isArticleSeen(alert.optString("notification_id"), id);
                }
                states.put(read);
            }
            return states.toString();
        } catch (Exception ignored) {
            return "[]";
        }
    }

    @JavascriptInterface
    public String deviceSettings() {
        return CacheDatabase.getDeviceSettings(activity).toString();
    }

    @JavascriptInterface
    public void voice(String id, String text, double rate) {
        MediaController speechManager = activity.speechManager;
        // The rate is narrowed from double to float, and the command runs on the speech manager's
        // handler, not the main one.
        speechManager.handler.post(new SpeechCommand(speechManager, (float) rate, id, text));
    }

    @JavascriptInterface
    public void printArticle(String html, String title) {
        MediaController speechManager = activity.speechManager;
        speechManager.handler.post(new TaskRunnable(6, speechManager, html, title));
    }

    @JavascriptInterface
    public void pickSound() {
        activity.mainHandler.post(new BridgeTask(this, 18));
    }

    @JavascriptInterface
    public void testNotification() {
        activity.mainHandler.post(new BridgeTask(this, 19));
    }

    @JavascriptInterface
    public void breakingSoundSettings() {
        activity.mainHandler.post(new BridgeTask(this, 20));
    }

    @JavascriptInterface
    public void configureMonitor(String json) {
        activity.mainHandler.post(new BridgeCallTask(this, json, 6));
    }

    @JavascriptInterface
    public void theme(boolean dark) {
        activity.mainHandler.post(new BridgeBooleanTask(this, dark, 2));
    }

    @JavascriptInterface
    public void localAction(String action, String url) {
        // Dropped when action is null or longer than 20 characters, or url is longer than 100; a
        // null url is allowed.
        if (action == null || action.length() > 20 || url != null && url.length() > 100) {
            return;
        }
        activity.mainHandler.post(new BridgeActionTask(this, action, url, 2));
    }

    @JavascriptInterface
    public void localAlerts64(String action, String payload) {
        // matches() requires the whole action to equal one of the four words; the payload may be
        // null or at most 500 characters.
        if (action == null || !action.matches("save|exact|permission|test")
                || payload != null && payload.length() > 500) {
            return;
        }
        activity.mainHandler.post(new BridgeActionTask(this, action, payload, 3));
    }

    @JavascriptInterface
    public String localState() {
        return activity.locationHelper == null ? "{}" : activity.locationHelper.buildStatus().toString();
    }

    @JavascriptInterface
    public void reconcileUrgent(String payload) {
        if (payload != null && payload.length() <= 15_000) {
            activity.workerPool.execute(new BridgeCallTask(this, payload, 3));
        }
    }

    @JavascriptInterface
    public void keepScreen(boolean enabled) {
        activity.mainHandler.post(new BridgeBooleanTask(this, enabled, 1));
    }

    @JavascriptInterface
    public void fetch(String path, int requestId) {
        // An invalid path gets an immediate failure reply for requestId, so the page's pending
        // request still completes.
        if (!ContentUtils.isValidApiPath(path)) {
            MainActivity.sendNabaaResponse(activity, requestId, false, "", "تعذر تحميل هذا المحتوى");
            return;
        }
        activity.workerPool.execute(new DispatchTask(requestId, 2, this, path));
    }

    @JavascriptInterface
    public void control(String action, String payload, int requestId) {
        // action must equal one of the listed names exactly. The payload limit is 700,000
        // characters for "application" and 50,000 for every other action. A call that fails these
        // checks returns with no reply.
        if (action == null || !action.matches("sync-head|sync-delta|sync-posts|sync-check|config|live|team|privacy|apps|link|bootstrap|events|forget|application|application-track|application-policy")
                || payload == null || payload.length() > ("application".equals(action) ? 700_000 : 50_000)) {
            return;
        }
        // "events" needs metrics_consent; without it the reply is a failure with code 403. After
        // these checks, "live" runs on singleExecutor and every other action runs on workerPool.
        if (action.equals("events") && !activity.getSharedPreferences("nabaa", 0).getBoolean("metrics_consent", false)) {
            MainActivity.sendNccResponse(activity, requestId, false, null, 403);
            return;
        }
        (action.equals("live") ? activity.singleExecutor : activity.workerPool)
                .execute(new ControlTask(this, payload, action, requestId));
    }

    @JavascriptInterface
    public void metricsConsent(boolean accepted) {
        MainActivity.getPrefs(activity).edit().putBoolean("metrics_consent", accepted).apply();
    }

    @JavascriptInterface
    public void media(String type, String urls) {
        // Only "image" and "video" pass; urls is forwarded unchecked as BridgeActionTask mode 7.
        if (!"image".equals(type) && !"video".equals(type)) {
            return;
        }
        activity.mainHandler.post(new BridgeActionTask(this, type, urls, 7));
    }

    @JavascriptInterface
    public void storeOffline(String url, String record) {
        // The url may be up to 2,000,000 characters and the record up to 15,000; the work then
        // runs on the worker pool.
        if (url == null || record == null || url.length() > 2_000_000 || record.length() > 15_000) {
            return;
        }
        activity.workerPool.execute(new BridgeActionTask(this, url, record, 6));
    }

    @JavascriptInterface
    public void adsConfig(String json) {
        AdConsentBridge overlayManager = activity.overlayManager;
        // Ignored when there is no overlay manager. Config JSON may be up to 2,500 characters,
        // while the geometry call below allows 5,000.
        if (overlayManager != null && json != null && json.length() <= 2_500) {
            overlayManager.mainHandler.post(new AdConfigTask(overlayManager, json, 0));
        }
    }

    @JavascriptInterface
    public void adsGeometry(String json) {
        AdConsentBridge overlayManager = activity.overlayManager;
        if (overlayManager != null && json != null && json.length() <= 5_000) {
            overlayManager.mainHandler.post(new AdConfigTask(overlayManager, json, 1));
        }
    }

    @JavascriptInterface
    public void adPrivacy() {
        AdConsentBridge overlayManager = activity.overlayManager;
        if (overlayManager != null) {
            overlayManager.mainHandler.post(new SetupTask(overlayManager, 2));
        }
    }

    @JavascriptInterface
    public void homeMode() {
        activity.mainHandler.post(new BridgeTask(this, 0));
    }

    @JavascriptInterface
    public int initialArticle() {
        // Returns 0 when there is no intent or it carries no article_id extra.
        return activity.getIntent() == null ? 0 : activity.getIntent().getIntExtra("article_id", 0);
    }

}

package app.ads;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.imagecache.ImageCache;
import ma.nabaa.android.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The notification settings and monitor state kept in the "nabaa" preferences, the checks on ids
 * and releases, the one image cache, and the site's control API.
 */
public abstract class CacheDatabase {
    // The switches the monitor settings page may change, with the defaults NabaaApp writes once.
    public static final String[] SWITCHES = {"urgent", "regular", "fast", "quiet", "sound", "vibrate", "keep", "preview"};
    /**
     * Set only through getImageCache, whose class lock keeps a second instance from being built.
     */
    public static ImageCache imageCache;

    public static SharedPreferences prefs(Context context) { return MainActivity.getPrefs(context); }

    /** The user's notifications switch (on unless turned off). */
    public static boolean isNotificationOn(Context context) { return prefs(context).getBoolean("notifications", true); }

    /** News alerts are wanted: the switch is on and at least one kind of news (urgent or regular) is chosen. */
    public static boolean isNewsEnabled(Context context) {
        SharedPreferences prefs = prefs(context);
        // Both kinds default to on, so a fresh install counts as enabled while the switch is on.
        return isNotificationOn(context) && (prefs.getBoolean("urgent", true) || prefs.getBoolean("regular", true));
    }

    /** Any notification may be shown: the switch is on and the system allows the app to post. */
    public static boolean areNotificationsEnabled(Context context) {
        return isNotificationOn(context) && PrayerAlerts.notificationsAllowed(context);
    }

    /**
     * True when news notifications can be delivered; when they cannot, the periodic news job
     * (19283) is cancelled, as there is nothing for it to do.
     */
    public static boolean ensureActive(Context context) {
        boolean active = NotificationGate.canNotify(context);
        if (!active) {
            try {
                JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // The periodic news job's id. Cancelling a job that is not scheduled does nothing.
                if (scheduler != null) scheduler.cancel(19283);
            } catch (Exception ignored) {}
        }
        return active;
    }

    /** The state window.NabaaMonitorState receives. */
    public static JSONObject loadState(Context context) {
        SharedPreferences prefs = prefs(context);
        JSONObject state = new JSONObject();
        try {
            state.put("notifications", isNotificationOn(context))
                    .put("permission", PrayerAlerts.notificationsAllowed(context))
                    .put("active", NotificationGate.canNotify(context));
            // Defaults: fast, quiet and keep are off, and the other switches are on.
            for (String key : SWITCHES) state.put(key, prefs.getBoolean(key, !"fast".equals(key) && !"quiet".equals(key) && !"keep".equals(key)));
            state.put("categories", PrayerAlerts.toJsonArray(prefs.getString("notification_categories", "[]")))
                    .put("sound_label", prefs.getString("sound_label", ""))
                    .put("sound_custom", prefs.contains("sound_uri"))
                    .put("push_ready", prefs.getBoolean("push_ready", false))
                    .put("push_status", prefs.getString("push_status", ""))
                    .put("last_check", prefs.getLong("last_check", 0))
                    .put("monitor_limited", prefs.getBoolean("monitor_limited", false))
                    .put("metrics_consent", prefs.getBoolean("metrics_consent", false));
        } catch (JSONException ignored) {}
        return state;
    }

    /**
     * Saves the monitor settings sent by the page: only known switches (booleans) and
     * "categories" (numeric ids). Anything malformed throws and nothing is saved.
     */
    public static void saveMonitorSettings(Context context, String json) throws JSONException {
        JSONObject settings = new JSONObject(json);
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : SWITCHES) {
            // Switches absent from the message keep their stored value.
            if (!settings.has(key)) continue;
            Object value = settings.get(key);
            // A string such as "true" is rejected. The editor is applied only at the end, so a
            // throw saves nothing.
            if (!(value instanceof Boolean)) throw new JSONException(key);
            editor.putBoolean(key, (Boolean) value);
        }
        if (settings.has("categories")) {
            JSONArray categories = settings.getJSONArray("categories");
            JSONArray kept = new JSONArray();
            for (int index = 0; index < categories.length(); index++) {
                Object value = categories.get(index);
                if (!(value instanceof Number)) throw new JSONException("category");
                // intValue truncates, so 3.7 is stored as 3.
                kept.put(((Number) value).intValue());
            }
            editor.putString("notification_categories", kept.toString());
        }
        // A turned-off fast mode also clears the note that the system limited the monitor.
        if (settings.has("fast") && !settings.getBoolean("fast")) editor.remove("monitor_limited");
        // apply writes in the background, but later reads in this process already see the new
        // values.
        editor.apply();
    }

    /** What the phone allows the app: notifications, channels, exact alarms, battery and background limits. */
    public static JSONObject getDeviceSettings(Context context) {
        JSONObject settings = new JSONObject();
        try {
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            settings.put("notifications", PrayerAlerts.notificationsAllowed(context))
                    .put("permission", Build.VERSION.SDK_INT < 33 || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0);
            JSONObject channels = new JSONObject();
            if (Build.VERSION.SDK_INT >= 26 && notifications != null)
                for (NotificationChannel channel : notifications.getNotificationChannels()) channels.put(channel.getId(), channel.getImportance());
            settings.put("channels", channels);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Below API 31, exact alarms need no special permission.
            settings.put("exact_alarms", Build.VERSION.SDK_INT < 31 || (alarms != null && alarms.canScheduleExactAlarms()));
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            settings.put("battery_unrestricted", power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
            ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            settings.put("background_restricted", Build.VERSION.SDK_INT >= 28 && activities != null && activities.isBackgroundRestricted());
        } catch (Exception ignored) {}
        return settings;
    }

    /** An image link the page may ask about: a safe https link that normalizes. */
    public static boolean isValidId(String id) {
        // Links over 4096 characters are refused before any parsing.
        return id != null && id.length() <= 4096 && OfflineStore.isSafeHttpsUrl(id) && !ImageCache.normalizeUrl(id).isEmpty();
    }

    /**
     * A release may be offered only for this package, with a positive code, an https .apk link
     * on the portal host, a 64-hex SHA-256 and a size from 100 KB to 150 MB.
     */
    public static boolean isValidRelease(String packageName, long code, String url, String sha256, long size) {
        // The size range is 100,000 bytes to 157,286,400 bytes (150 MiB). The hex digest may be in
        // either case.
        return "ma.nabaa.android".equals(packageName) && code > 0 && !PrayerAlerts.sanitizeApkUrl(url).isEmpty()
                && sha256 != null && sha256.matches("(?i)[a-f0-9]{64}") && size >= 100_000 && size <= 150L * 1024 * 1024;
    }

    /** The one image cache, under files/images63. */
    public static synchronized ImageCache getImageCache(Context context) {
        // The application context is used so the cache holds no activity.
        if (imageCache == null) imageCache = new ImageCache(new File(context.getApplicationContext().getFilesDir(), "images63"));
        return imageCache;
    }

    /**
     * POSTs payload to the site's control API route /news-control/v1/{action} and returns the
     * JSON value of the reply. With status given, status[0] receives the HTTP code and an error
     * reply's JSON is returned; without it, any status but 2xx throws.
     */
    public static Object query(String action, int[] status, JSONObject payload) throws IOException, JSONException {
        // A null payload is sent as "{}".
        byte[] body = (payload == null ? new JSONObject() : payload).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(AppApi.apiUrl("/news-control/v1/" + action)).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // A fixed length sends the body with a Content-Length header instead of chunked
            // encoding.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int code = connection.getResponseCode();
            // The code is reported before the success check, so a caller passing status sees it
            // even for an error reply.
            if (status != null) status[0] = code;
            boolean success = code >= 200 && code <= 299;
            if (!success && status == null) throw new IOException("HTTP " + code);
            InputStream input = success ? connection.getInputStream() : connection.getErrorStream();
            // An error reply may have no body stream; that gives JSON null.
            if (input == null) return JSONObject.NULL;
            String text = new String(AppApi.readAll(input), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return JSONObject.NULL;
            try {
                return new JSONTokener(text).nextValue();
            } catch (JSONException e) {
                // A malformed success reply throws. A malformed error reply gives JSON null, so
                // the code in status[0] still reaches the caller.
                if (success) throw e;
                return JSONObject.NULL;
            }
        } finally {
            // Disconnect runs even when writing or reading throws.
            connection.disconnect();
        }
    }
}

package app.ads;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small content rules: saved collections, API paths, video ids, downloads, prayer reminders and weather changes. */
public abstract class ContentUtils {
    // Reminders are planned for the next 48 hours, at most 24 of them.
    public static final long PLAN_WINDOW = 48 * 60 * 60_000L, BEFORE = 5 * 60_000L;
    public static final int PLAN_MAX = 24;

    /** The JSON of collection63-<name>.json ("saved" or "recent" only), or "[]" when missing or unreadable. */
    public static String readCollection(Context context, String name) {
        // Only these two names are accepted, so the name can never point at another file.
        if (!"saved".equals(name) && !"recent".equals(name)) return "[]";
        // Reads of the collection files take the ContentUtils class lock.
        synchronized (ContentUtils.class) {
            try {
                File file = new File(context.getFilesDir(), "collection63-" + name + ".json");
                if (!file.isFile()) return "[]";
                String text = OfflineStore.readFileText(file);
                // Only a JSON array is handed back, so the page never receives anything else.
                return new JSONArray(text).toString();
            } catch (Exception ignored) {
                return "[]";
            }
        }
    }

    /**
     * A REST path the page may fetch: /wp/v2/<route>[/<id>] with an optional query of plain
     * characters, at most 2048 chars, no "..", no fragment.
     */
    public static boolean isValidApiPath(String path) {
        return path != null && path.length() <= 2048 && !path.contains("..")
                && path.matches("/wp/v2/[a-z][a-z0-9_-]{0,40}(/[0-9]{1,12})?(\\?[A-Za-z0-9_.,:%=&+*\\[\\]-]*)?");
    }

    /** The 11-character video id of a YouTube link (watch, youtu.be, embed, shorts, live), or "". */
    public static String extractYoutubeId(String url) {
        try {
            if (!OfflineStore.isSafeHttpsUrl(url)) return "";
            URI uri = new URI(url);
            // A link without a host throws here and ends in "".
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            String id = "";
            if (host.equals("youtu.be")) id = path.length() > 1 ? path.substring(1) : "";
            else if (host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("m.youtube.com") || host.equals("www.youtube-nocookie.com") || host.equals("youtube-nocookie.com")) {
                // On /watch, the id comes from the v parameter.
                if (path.equals("/watch")) id = NewsNotifier.getQueryParam(uri, "v");
                else for (String prefix : new String[]{"/embed/", "/shorts/", "/live/", "/v/"})
                    if (path.startsWith(prefix)) { id = path.substring(prefix.length()); break; }
            }
            int slash = id.indexOf('/');
            // Anything after the id is cut, e.g. "/embed/<id>/extra" keeps only <id>.
            if (slash >= 0) id = id.substring(0, slash);
            // Only exactly 11 characters of letters, digits, "_" and "-" are accepted.
            return id.matches("[A-Za-z0-9_-]{11}") ? id : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Hands an own-site .apk link to the system download manager, saved under Downloads. */
    public static void downloadApk(Activity activity, String url) {
        try {
            // The file name is guessed from the link, with the .apk MIME type as a hint.
            String name = URLUtil.guessFileName(url, null, "application/vnd.android.package-archive");
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // A missing download service or a rejected link throws and ends in the failure toast.
            manager.enqueue(new DownloadManager.Request(Uri.parse(url))
                    .setMimeType("application/vnd.android.package-archive")
                    .setTitle(name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name));
            Toast.makeText(activity, "بدأ تنزيل الملف؛ تابعه من الإشعارات.", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
            Toast.makeText(activity, "تعذر بدء التنزيل.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the update download the page offers: an https .apk link on the portal host opens in
     * the browser; anything else goes to the update page (UpdateManager.openUpdate).
     */
    public static void openUpdateDownload(Activity activity, String url) {
        String safe = PrayerAlerts.sanitizeApkUrl(url);
        if (safe.isEmpty()) { UpdateManager.openUpdate(activity); return; }
        try {
            // BROWSABLE limits the choice to apps that open web links.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(safe)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception ignored) {
            Toast.makeText(activity, "لا يوجد متصفح لفتح رابط التحديث.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The reminder plan: for each prayer but Sunrise ahead of now and within 48 hours, a "before"
     * reminder five minutes ahead (when before is on) and a "due" one at the time (when due is
     * on). Each is {id, kind, key, name, at, prayer_at, place}; ids are unique, the plan is in time
     * order and holds at most 24.
     */
    public static JSONArray buildPrayerReminders(JSONArray prayers, String place, boolean before, boolean due, long now) throws JSONException {
        ArrayList<JSONObject> plan = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < prayers.length(); index++) {
            JSONObject prayer = prayers.optJSONObject(index);
            if (prayer == null) continue;
            String key = prayer.optString("key");
            long at = prayer.optLong("at");
            // A prayer exactly 48 hours ahead is still planned. Prayers at or before now are not.
            if ("Sunrise".equals(key) || key.isEmpty() || at <= now || at - now > PLAN_WINDOW) continue;
            String name = prayer.optString("name", key);
            // The before reminder is skipped once its time has passed, e.g. a prayer three minutes
            // away gets only a due one. ids.add drops a prayer listed twice.
            if (before && at - BEFORE > now && ids.add("before-" + key + "-" + at))
                plan.add(new JSONObject().put("id", "before-" + key + "-" + at).put("kind", "before").put("key", key).put("name", name).put("at", at - BEFORE).put("prayer_at", at).put("place", place));
            if (due && ids.add("due-" + key + "-" + at))
                plan.add(new JSONObject().put("id", "due-" + key + "-" + at).put("kind", "due").put("key", key).put("name", name).put("at", at).put("prayer_at", at).put("place", place));
        }
        // Sorting by time ascending before the cap means the 24 kept are the earliest.
        Collections.sort(plan, Comparator.comparingLong(new TimestampExtractor()));
        JSONArray result = new JSONArray();
        for (JSONObject reminder : plan) { if (result.length() >= PLAN_MAX) break; result.put(reminder); }
        return result;
    }

    /**
     * Of two weather readings, the one read later ("at", then "cached_at"); a reading without a
     * time does not count. Null when neither counts.
     */
    public static JSONObject pickNewerCache(JSONObject previous, JSONObject fresh, long now) {
        boolean previousOk = previous != null && previous.optLong("at") > 0;
        boolean freshOk = fresh != null && fresh.optLong("at") > 0;
        // A reading without a positive "at" never wins.
        if (!previousOk) return freshOk ? fresh : null;
        if (!freshOk) return previous;
        // Readings with the same "at" are told apart by "cached_at", and a full tie returns fresh.
        if (previous.optLong("at") != fresh.optLong("at")) return previous.optLong("at") > fresh.optLong("at") ? previous : fresh;
        return previous.optLong("cached_at") > fresh.optLong("cached_at") ? previous : fresh;
    }

    /** A reading fit to compare: read at most six hours ago and fetched at most three hours ago. */
    public static boolean isFreshCache(JSONObject weather, long now) {
        if (weather == null) return false;
        long at = weather.optLong("at"), fetched = weather.optLong("cached_at", at);
        // 21,600,000 ms is six hours and 10,800,000 ms is three. Without cached_at, the reading
        // time counts as the fetch time.
        return at > 0 && now - at <= 21_600_000L && now - fetched <= 10_800_000L;
    }

    /** Only what weather-change alerts compare: temperature, symbol, wind, rain and the reading time. */
    public static JSONObject sanitizeWeather(JSONObject weather) throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : new String[]{"temperature", "symbol", "wind_kmh", "rain_mm"}) if (weather.has(key)) result.put(key, weather.get(key));
        // A missing "at" is stored as 0.
        return result.put("at", weather.optLong("at"));
    }

    /** The sky group of a MET Norway symbol: storm, snow, rain, fog, cloud or clear. */
    public static String skyOf(String symbol) {
        // Order matters: "rainshowersandthunder" is storm, not rain. Only "fog" itself is fog, and
        // only symbols starting with "cloudy" are cloud, so "partlycloudy_day" is clear.
        return symbol.contains("thunder") ? "storm" : symbol.contains("snow") || symbol.contains("sleet") ? "snow" : symbol.contains("rain") ? "rain" : symbol.equals("fog") ? "fog" : symbol.startsWith("cloudy") ? "cloud" : "clear";
    }

    /**
     * The changes worth an alert between the baseline and the next reading: temperature moved by
     * 4 °C or more, the sky group changed to or from rain, snow, storm or fog, wind crossing
     * 40 km/h. An empty baseline gives none (it only becomes the baseline).
     */
    public static JSONArray buildWeatherChanges(JSONObject baseline, JSONObject next) {
        JSONArray changes = new JSONArray();
        if (baseline == null || next == null || !baseline.has("temperature") || !next.has("temperature")) return changes;
        double before = baseline.optDouble("temperature"), after = next.optDouble("temperature");
        // The 4 °C step is inclusive, e.g. 18 to 22 counts.
        if (Math.abs(after - before) >= 4) changes.put((after > before ? "ارتفاع الحرارة إلى " : "انخفاض الحرارة إلى ") + OfflineStore.formatOneDecimal(after) + "° بعد " + OfflineStore.formatOneDecimal(before) + "°");
        String skyBefore = skyOf(baseline.optString("symbol")), skyAfter = skyOf(next.optString("symbol"));
        // A change between clear and cloud alone is not reported.
        if (!skyBefore.equals(skyAfter) && !(isCalm(skyBefore) && isCalm(skyAfter))) changes.put("الحالة الآن: " + skyLabel(skyAfter) + " بعد " + skyLabel(skyBefore));
        double windBefore = baseline.optDouble("wind_kmh", 0), windAfter = next.optDouble("wind_kmh", 0);
        // A missing wind value counts as 0. Only crossing 40 km/h in either direction is reported,
        // not staying above it.
        if (windBefore < 40 && windAfter >= 40) changes.put("رياح قوية بسرعة " + Math.round(windAfter) + " كم/س");
        else if (windBefore >= 40 && windAfter < 40) changes.put("هدوء الرياح إلى " + Math.round(windAfter) + " كم/س");
        return changes;
    }

    public static boolean isCalm(String sky) { return "clear".equals(sky) || "cloud".equals(sky); }

    public static String skyLabel(String sky) {
        return "storm".equals(sky) ? "عواصف رعدية" : "snow".equals(sky) ? "ثلوج" : "rain".equals(sky) ? "أمطار" : "fog".equals(sky) ? "ضباب" : "cloud".equals(sky) ? "غائم" : "صحو";
    }

    /** "HH:mm" of a time in the phone's zone. */
    public static String clock(long at) {
        // SimpleDateFormat uses the default zone, and Locale.ROOT keeps Latin digits.
        return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(at));
    }
}

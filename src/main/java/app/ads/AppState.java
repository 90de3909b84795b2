package app.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import ma.nabaa.android.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The news state kept in the "nabaa" preferences: latest_snapshot (the newest posts, newest
 * first, each with "id", "notification_id" and "at"), last_check (time of the last successful
 * fetch) and alert_history (what was notified, with "received"). Fetches, merges and
 * notifications run under one lock.
 */
public abstract class AppState {
    public static final Object LOCK = new Object();
    public static final String POSTS = "/wp/v2/posts?per_page=20&_embed=author&_fields=id,date,date_gmt,modified,modified_gmt,title,excerpt,link,author,categories,_embedded,nabaa_image,nabaa_video,nabaa_alert_level&orderby=date&order=desc";
    public static final int SNAPSHOT_MAX = 30, HISTORY_MAX = 100, NOTIFY_MAX = 5;
    // A post published up to six hours before the last check still counts as new when it first appears.
    public static final long GRACE = 6 * 60 * 60_000L;
    public static volatile ThrottleState current = new ThrottleState();

    /** peekNews: refresh in the background of the page; the page hears of it through NEWS_UPDATED. */
    public static void sync(MainActivity activity) {
        refresh(activity);
    }

    /** The periodic news job: refresh only while news notifications can be delivered. */
    public static void runNewsJob(Context service) {
        if (CacheDatabase.ensureActive(service)) refresh(service);
    }

    /**
     * Fetches the newest posts, keeps the snapshot and last_check, notifies posts that are new
     * since the last check (never on the first check, at most five) and broadcasts NEWS_UPDATED.
     * Returns false when the fetch failed.
     */
    public static boolean refresh(Context context) {
        long now = System.currentTimeMillis();
        JSONArray posts;
        // The fetch runs outside the lock, so a push arriving meanwhile is not held up.
        try {
            posts = new JSONArray(AppApi.fetchApiJson(POSTS));
        } catch (Exception e) {
            // A failed fetch leaves the snapshot and last_check as they were, so the next
            // successful check still compares against them.
            return false;
        }
        synchronized (LOCK) {
            SharedPreferences prefs = MainActivity.getPrefs(context);
            ArrayList<JSONObject> fresh = new ArrayList<>();
            ArrayList<TimedId> timed = new ArrayList<>();
            // At most 50 entries are read, whatever the server returns. Entries that compact
            // rejects are skipped.
            for (int index = 0; index < posts.length() && index < 50; index++) {
                JSONObject item = compact(posts.optJSONObject(index));
                if (item == null) continue;
                fresh.add(item);
                timed.add(new TimedId(item.optInt("id"), item.optLong("at")));
            }
            JSONArray previous = PrayerAlerts.toJsonArray(prefs.getString("latest_snapshot", "[]"));
            LinkedHashSet<Integer> known = new LinkedHashSet<>();
            for (int index = 0; index < previous.length(); index++) {
                JSONObject item = previous.optJSONObject(index);
                if (item != null && item.optInt("id") > 0) known.add(item.optInt("id"));
            }
            long lastCheck = prefs.getLong("last_check", 0);
            // The last argument is false when there was no earlier check or the snapshot has no
            // usable ids. This is the first-check case the method doc describes.
            ArrayList<Integer> newIds = OfflineStore.collectIds(timed, known, lastCheck - GRACE, lastCheck > 0 && !known.isEmpty());
            JSONArray history = PrayerAlerts.toJsonArray(prefs.getString("alert_history", "[]"));
            ArrayList<JSONObject> notify = new ArrayList<>();
            // When notifications cannot be delivered, nothing is notified. These posts still enter
            // the snapshot and are known at the next check.
            if (NotificationGate.canNotify(context)) for (JSONObject item : fresh) {
                // Posts are taken in the order the API returned them, which the query asks to be
                // newest first.
                if (notify.size() >= NOTIFY_MAX) break;
                if (newIds.contains(item.optInt("id")) && isWanted(prefs, item)) notify.add(item);
            }
            for (JSONObject item : notify) history = addHistory(history, item, now);
            // commit writes synchronously, so the snapshot and history are stored before any
            // notification is shown or NEWS_UPDATED is sent.
            prefs.edit().putString("latest_snapshot", mergeSnapshot(previous, fresh).toString())
                    .putString("alert_history", history.toString())
                    .putLong("last_check", now).commit();
            for (JSONObject item : notify) NewsNotifier.showNotification(context, item);
            context.sendBroadcast(new Intent("ma.nabaa.android.NEWS_UPDATED").setPackage(context.getPackageName()));
            return true;
        }
    }

    /**
     * Merges pushed articles (id 1 or more) into the snapshot and records alert, when given, in
     * the alert history; breaking alerts with id 0 only reach the history.
     */
    public static void addArticles(Context context, List<JSONObject> articles, JSONObject alert) {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            SharedPreferences prefs = MainActivity.getPrefs(context);
            ArrayList<JSONObject> fresh = new ArrayList<>();
            try {
                for (JSONObject article : articles) {
                    // Id 0 (breaking alerts) and entries without an id never enter the snapshot.
                    if (article == null || article.optInt("id") < 1) continue;
                    // The article is copied through its JSON text so that "at" is not added to the
                    // caller's object.
                    JSONObject item = new JSONObject(article.toString());
                    // The publication time is used when it parses, else the arrival time.
                    if (item.optLong("at") <= 0) { long at = timeOf(item); item.put("at", at > 0 ? at : now); }
                    fresh.add(item);
                }
                JSONArray history = PrayerAlerts.toJsonArray(prefs.getString("alert_history", "[]"));
                if (alert != null) history = addHistory(history, alert, now);
                prefs.edit().putString("latest_snapshot", mergeSnapshot(PrayerAlerts.toJsonArray(prefs.getString("latest_snapshot", "[]")), fresh).toString())
                        .putString("alert_history", history.toString()).commit();
            } catch (JSONException ignored) {}
        }
    }

    /** The snapshot form of a REST post, or null for a post without id or own-site link. */
    public static JSONObject compact(JSONObject post) {
        if (post == null || post.optInt("id") < 1 || !OfflineStore.isOwnSiteUrl(post.optString("link"))) return null;
        try {
            JSONObject item = new JSONObject();
            // Only these keys are kept; other fields of the REST post are dropped.
            for (String key : new String[]{"id", "date", "date_gmt", "modified_gmt", "title", "excerpt", "link", "categories", "nabaa_image", "nabaa_video", "expires_at"})
                if (post.has(key)) item.put(key, post.get(key));
            // alert_level is preferred over nabaa_alert_level when both are present.
            String level = NewsNotifier.normalizeAlertLevel(post.optString("alert_level", post.optString("nabaa_alert_level")), post.optBoolean("urgent"));
            return item.put("author_name", NewsNotifier.getAuthorName(post)).put("alert_level", level)
                    .put("urgent", NewsNotifier.isUrgentLevel(level)).put("notification_id", "post-" + post.optInt("id")).put("at", timeOf(post));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Publication time: date_gmt read as UTC, else date when it carries an offset, else 0. */
    public static long timeOf(JSONObject post) {
        String gmt = post.optString("date_gmt");
        // date_gmt carries no zone, so "Z" is appended to read it as UTC. A value with fractions
        // or a zone does not match and falls through to date.
        if (gmt.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}")) return PrayerAlerts.parseIsoTime(gmt + "Z");
        return PrayerAlerts.parseIsoTime(post.optString("date"));
    }

    /** Urgent posts need the "urgent" switch, others "regular" and, when categories are chosen, one of them. */
    public static boolean isWanted(SharedPreferences prefs, JSONObject item) {
        // Urgent posts ignore the regular switch and the category choice.
        if (item.optBoolean("urgent")) return prefs.getBoolean("urgent", true);
        if (!prefs.getBoolean("regular", true)) return false;
        JSONArray chosen = PrayerAlerts.toJsonArray(prefs.getString("notification_categories", "[]"));
        if (chosen.length() == 0) return true;
        JSONArray categories = item.optJSONArray("categories");
        if (categories != null) for (int i = 0; i < categories.length(); i++) for (int j = 0; j < chosen.length(); j++)
            if (categories.optInt(i, -1) == chosen.optInt(j, -2)) return true;
        return false;
    }

    /** New items replace old ones with the same id; newest "at" first, at most SNAPSHOT_MAX. */
    public static JSONArray mergeSnapshot(JSONArray previous, List<JSONObject> fresh) {
        LinkedHashMap<Integer, JSONObject> byId = new LinkedHashMap<>();
        for (int index = 0; index < previous.length(); index++) {
            JSONObject item = previous.optJSONObject(index);
            // Stored items without a positive id are dropped.
            if (item != null && item.optInt("id") > 0) byId.put(item.optInt("id"), item);
        }
        // A fresh item whose id is already stored replaces the stored one.
        for (JSONObject item : fresh) byId.put(item.optInt("id"), item);
        ArrayList<JSONObject> items = new ArrayList<>(byId.values());
        // Collections.sort is stable, so items with equal times keep their map order.
        Collections.sort(items, Comparator.comparingLong(new TimestampExtractor()).reversed());
        JSONArray result = new JSONArray();
        // Only the first 30 after sorting remain.
        for (JSONObject item : items) { if (result.length() >= SNAPSHOT_MAX) break; result.put(item); }
        return result;
    }

    /**
     * Adds an alert (keyed by its notification key; a repeat replaces the older entry), then
     * sorts urgent unexpired alerts first, newest received next, and keeps HISTORY_MAX.
     */
    public static JSONArray addHistory(JSONArray history, JSONObject article, long now) {
        String key = NewsNotifier.getNotificationKey(article);
        ArrayList<JSONObject> entries = new ArrayList<>();
        for (int index = 0; index < history.length(); index++) {
            JSONObject entry = history.optJSONObject(index);
            // Null entries and older entries with the same key are dropped.
            if (entry != null && !key.equals(entry.optString("notification_id"))) entries.add(entry);
        }
        try {
            String level = NewsNotifier.normalizeAlertLevel(article.optString("alert_level", article.optString("nabaa_alert_level")), article.optBoolean("urgent"));
            entries.add(new JSONObject().put("id", article.optInt("id")).put("notification_id", key)
                    .put("title", NewsNotifier.getTitle(article)).put("link", article.optString("link"))
                    .put("alert_level", level).put("urgent", NewsNotifier.isUrgentLevel(level))
                    .put("expires_at", article.optString("expires_at")).put("at", article.optLong("at", now)).put("received", now));
        } catch (JSONException ignored) {}
        Collections.sort(entries, new UrgentFirstComparator(now));
        JSONArray result = new JSONArray();
        // Only the first 100 after sorting remain.
        for (JSONObject entry : entries) { if (result.length() >= HISTORY_MAX) break; result.put(entry); }
        return result;
    }
}

/*
 * Builds and posts the app's news notifications from article or alert JSON, and checks links tied
 * to the site. showNotification is the entry point: it checks NotificationGate and the read
 * database, claims the item's key through claimDelivery so each key posts once, then posts what
 * buildNotification produces, using the key as tag and 19284 as id. buildNotification picks the
 * level, gets a channel from ensureChannel and attaches content and share intents.
 * cancelStaleBreaking later removes breaking notifications whose key has left the feed. The other
 * helpers parse titles, authors, query parameters, site and social links, and a weather forecast
 * series.
 */
package app.ads;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.TextUtils;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TreeMap;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.NotificationExpiryReceiver;
import ma.nabaa.android.R;

import notify.ChannelSetup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewsNotifier {
    private static final String ROOT = "https://nabaa.ma";
    /**
     * The link must pass OfflineStore's https check and have a path longer than "/", and its host
     * must exactly match a listed host for the given kind; any other kind gives false, and a null
     * host throws and is caught as false.
     */
    public static boolean isSocialLink(String k, String u) {
        if (!OfflineStore.isSafeHttpsUrl(u)) return false;
        try { URI x = new URI(u);
            String h = x.getHost().toLowerCase(Locale.ROOT);
            if (x.getPath() == null || x.getPath().length() < 2) return false;
            return "facebook".equals(k) ? h.equals("facebook.com") || h.equals("www.facebook.com") || h.equals("web.facebook.com") || h.equals("m.facebook.com")
                    : "youtube".equals(k) ? h.equals("youtube.com") || h.equals("www.youtube.com") || h.equals("m.youtube.com") : false;
        } catch (Exception e) { return false; }
    }
    /**
     * The first embedded author's name is preferred; if any step of that path is missing, the
     * exception falls back to the flat author_name field and then to "".
     */
    public static String getAuthorName(JSONObject p) {
        try { return p.getJSONObject("_embedded").getJSONArray("author").getJSONObject(0).optString("name", ""); }
        catch (Exception e) { return p.optString("author_name", ""); }
    }
    public static String ensureChannel(Context c, String lvl) {
        // Each named level has its own fixed channel id; any other value, including normal and
        // null, uses the all-news channel.
        String id = "important".equals(lvl) ? "nabaa_important_v67" : "breaking".equals(lvl) ? "nabaa_breaking_normal_v67" : "emergency".equals(lvl) ? "nabaa_emergency_v67" : "nabaa_all_news_v54";
        boolean emg = "emergency".equals(lvl);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists does not change settings the user has
            // modified, so the sound, vibration and light set here take effect when the channel is
            // first created.
            ChannelSetup.prepare(); NotificationChannel ch = new NotificationChannel(id, getAlertLabel(lvl) + " · النبأ المغربية", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(emg ? "خبر مستعجل بصوت مطوّل. يتحكم الهاتف في الصوت وعدم الإزعاج." : "تنبيه بصوت الإشعارات العادي.");
            ch.enableVibration(true); ch.setVibrationPattern(emg ? new long[]{0, 400, 150, 400, 150, 600} : new long[]{0, 180, 90, 180});
            ch.enableLights(emg); ch.setLightColor("important".equals(lvl) ? -15061 : isUrgentLevel(lvl) ? -4058588 : -15457477);
            ch.setSound(emg ? getEmergencySoundUri(c) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
        return id;
    }
    // Merges the current key list with the legacy id list, keeps the newest 400 keys and saves synchronously.
    public static synchronized boolean claimDelivery(Context c, JSONObject p) {
        // post-0 is the key of an item with no valid notification_id and an id that is missing or
        // 0, so such items are never delivered.
        String k = getNotificationKey(p); if (k.equals("post-0")) return false;
        SharedPreferences prefs = c.getSharedPreferences("nabaa", 0); LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (String x : prefs.getString("delivered_keys54", "").split(",")) if (!x.isEmpty()) keys.add(x);
        // Numeric entries of delivered_ids are read as post-<id> keys, so an id recorded there
        // also blocks the matching article.
        for (String x : prefs.getString("delivered_ids", "").split(",")) if (x.matches("[0-9]+")) keys.add("post-" + x);
        if (keys.contains(k)) return false;
        // LinkedHashSet keeps insertion order, so removing the iterator's head drops the oldest
        // key; e.g. at 401 keys the first one read is removed.
        keys.add(k); while (keys.size() > 400) keys.remove(keys.iterator().next());
        // commit writes before returning, and the method is synchronized, so two concurrent calls
        // in this process for the same key cannot both return true.
        prefs.edit().putString("delivered_keys54", TextUtils.join(",", keys)).commit(); return true;
    }
    public static boolean isAdminUrl(String u) {
        try { String n = normalizeNabaaUrl(u); if (n.isEmpty()) return false; URI x = new URI(n);
            return x.getPath().equalsIgnoreCase("/wp-admin") || x.getPath().toLowerCase(Locale.ROOT).startsWith("/wp-admin/") || getQueryParam(x, "nabaa_editor").equals("1"); }
        catch (Exception e) { return false; }
    }
    public static Notification.Builder buildNotification(Context c, JSONObject p, boolean test) {
        SharedPreferences prefs = c.getSharedPreferences("nabaa", 0);
        String title = getTitle(p), author = getAuthorName(p);
        int articleId = p.optInt("id", 0);
        // The top-level alert_level field takes precedence, and nabaa_alert_level is read only
        // when alert_level is absent.
        String lvl = normalizeAlertLevel(p.optString("alert_level", p.optString("nabaa_alert_level")), p.optBoolean("urgent", false));
        // emg covers both breaking and emergency, while the emergency sound, lights and channel
        // are keyed to emergency alone.
        boolean emg = isUrgentLevel(lvl);
        String channel = ensureChannel(c, lvl);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, channel) : new Notification.Builder(c);
        // The same isDueAfter result sets the sort key, ongoing and auto-cancel together, so an
        // item sorted first is also ongoing and is not cancelled on tap; visibility follows the
        // preview preference, which defaults to public.
        b.setSmallIcon(R.drawable.ic_notification).setContentTitle(test ? "تجربة تنبيهات النبأ المغربية" :
                        (!"normal".equals(lvl) ? getAlertLabel(lvl) + " · النبأ المغربية" : "النبأ المغربية")).setContentText(title)
                .setStyle(new Notification.BigTextStyle().bigText(title + (author.isEmpty() ? "" : "\nبقلم: " + author)))
                .setSubText(author.isEmpty() ? "خبر جديد" : author)
                .setContentIntent(buildContentIntent(c, p))
                .setCategory(Notification.CATEGORY_RECOMMENDATION).setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis()).setShowWhen(true)
                .setVisibility(prefs.getBoolean("preview", true) ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_PRIVATE)
                .setSortKey(PrayerAlerts.isDueAfter(emg, p.optString("expires_at"), System.currentTimeMillis()) ? "0-urgent" : "1-news")
                .setOngoing(PrayerAlerts.isDueAfter(emg, p.optString("expires_at"), System.currentTimeMillis()))
                .setAutoCancel(!PrayerAlerts.isDueAfter(emg, p.optString("expires_at"), System.currentTimeMillis()))
                .setColor("important".equals(lvl) ? -15061 : isUrgentLevel(lvl) ? -4058588 : -15457477);
        Bundle bundleExtra = new Bundle();
        bundleExtra.putInt("nabaa_article67", articleId);
        b.addExtras(bundleExtra);
        // Before Android 8 the builder's lights are used; on newer versions the channel's light
        // setting applies instead.
        if ("emergency".equals(lvl)) b.setLights(0xffff0000, 900, 1500);
        // Request code id + 40000 keeps each article's share intent distinct from others and from
        // the content intent, which uses code 0; an alert without an article id uses its key's hash.
        PendingIntent share = PendingIntent.getActivity(c, articleId > 0 ? articleId + 40000 : getNotificationKey(p).hashCode(),
                Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, title + "\n" + p.optString("link", ROOT + "/")), "مشاركة الخبر")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The read action reuses buildContentIntent, so the action and a tap on the notification
        // open the same screen.
        b.addAction(new Notification.Action.Builder(null, "قراءة الخبر", buildContentIntent(c, p)).build())
         .addAction(new Notification.Action.Builder(null, "مشاركة", share).build());
        // Before Android 8 the sound and vibration are set on each notification, and only there
        // does the vibrate preference apply; on newer versions the channel decides.
        if (Build.VERSION.SDK_INT < 26) {
            b.setSound("emergency".equals(lvl) ? getEmergencySoundUri(c) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (prefs.getBoolean("vibrate", true)) b.setVibrate(new long[]{0, 200, 100, 200});
        }
        // parseIsoTime of a missing expires_at gives a time not after now in practice, so
        // remaining is then not positive and no timeout is set.
        long remaining = PrayerAlerts.parseIsoTime(p.optString("expires_at")) - System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= 26 && remaining > 0) b.setTimeoutAfter(remaining);
        return b;
    }
    // Unknown levels become breaking when the urgent flag is set, otherwise normal.
    public static String normalizeAlertLevel(String s, boolean urgent) {
        return "normal".equals(s) || "important".equals(s) || "breaking".equals(s) || "emergency".equals(s) ? s : urgent ? "breaking" : "normal";
    }
    public static String getAlertLabel(String lvl) {
        // Any level other than the three named ones, including normal, gets the generic new-news
        // label.
        return "important".equals(lvl) ? "مهم" : "breaking".equals(lvl) ? "عاجل" : "emergency".equals(lvl) ? "مستعجل" : "خبر جديد";
    }
    public static PendingIntent buildContentIntent(Context c, JSONObject p) {
        Intent i = new Intent(c, MainActivity.class)
                .putExtra("notification_key67", getNotificationKey(p))
                .setData(Uri.parse("nabaa://notification/" + getNotificationKey(p)))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Articles with a positive id open by id; alerts without one pass their title and link
        // instead.
        if (p.optInt("id") > 0) i.putExtra("article_id", p.optInt("id")); else i.putExtra("breaking_title", getTitle(p)).putExtra("breaking_url", p.optString("link"));
        // All content intents use request code 0, but each carries a data URI built from its key,
        // so PendingIntents for different keys stay separate instead of FLAG_UPDATE_CURRENT
        // overwriting one another's extras.
        return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    // Returns "" when the parameter is missing or appears more than once.
    public static String getQueryParam(URI u, String name) {
        try { String found = null;
            // A missing query is read as empty, giving one empty pair and so "". Names and values
            // are URL-decoded, so "%6Eabaa_editor" matches nabaa_editor and "+" becomes a space.
            for (String pair : (u.getRawQuery() == null ? "" : u.getRawQuery()).split("&")) {
                String[] x = pair.split("=", 2);
                if (URLDecoder.decode(x[0], "UTF-8").equals(name)) {
                    // e.g. url=a&url=b returns "" as soon as the second url is seen, so a repeated
                    // parameter yields no value.
                    if (found != null) return "";
                    found = x.length == 2 ? URLDecoder.decode(x[1], "UTF-8") : "";
                }
            }
            return found == null ? "" : found;
        } catch (Exception e) { return ""; }
    }
    public static String getTitle(JSONObject p) {
        // The rendered title of a post object is preferred over a plain title string; HTML tags
        // and entities become text, and the default applies only when the field is missing.
        return Html.fromHtml(p.optJSONObject("title") != null ? p.optJSONObject("title").optString("rendered", "خبر جديد") : p.optString("title", "خبر جديد"),
                Html.FROM_HTML_MODE_COMPACT).toString();
    }
    public static synchronized void showNotification(Context c, JSONObject p) {
        if (!NotificationGate.canNotify(c)) return;
        NewsReadDatabase store = NewsReadDatabase.getInstance(c);
        int articleId = p.optInt("id");
        // The short circuit means claimDelivery runs only for unseen items, so a seen article does
        // not take a slot in the delivered-key list.
        if (store.isArticleSeen(getNotificationKey(p), articleId) || !claimDelivery(c, p)) return;
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(getNotificationKey(p), 19284, buildNotification(c, p, false).build());
        long expiresAt = PrayerAlerts.parseIsoTime(p.optString("expires_at"));
        // Before Android 8 there is no notification timeout, so an alarm removes the notification on expiry.
        if (Build.VERSION.SDK_INT < 26 && expiresAt > System.currentTimeMillis())
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, expiresAt, PendingIntent.getBroadcast(c, 0,
                    new Intent(c, NotificationExpiryReceiver.class).setData(Uri.parse("nabaa://expire/" + getNotificationKey(p))).putExtra("tag", getNotificationKey(p)),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    public static void cancelStaleBreaking(Context c, JSONArray feed) {
        HashSet<String> fresh = new HashSet<>();
        // Only the first 100 feed entries count as fresh, so a breaking notification whose key
        // appears later in the feed is still cancelled.
        for (int i = 0; i < feed.length() && i < 100; i++) fresh.add(feed.optString(i));
        // Only notifications with id 19284 and a breaking- tag are checked, so post- notifications
        // are never removed here.
        for (StatusBarNotification n : ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
            if (n.getId() == 19284 && n.getTag() != null && n.getTag().startsWith("breaking-") && !fresh.contains(n.getTag()))
                ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(n.getTag(), 19284);
    }
    public static Uri getEmergencySoundUri(Context c) {
        // The resource is named by its entry name rather than its numeric id in the
        // android.resource URI.
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/" +
                c.getResources().getResourceEntryName(R.raw.breaking_news));
    }
    public static String getNotificationKey(JSONObject p) {
        String k = p.optString("notification_id", "");
        // A notification_id is kept only as post-<digits> or breaking-<digits>-<16 to 64 lowercase
        // hex>; anything else, including uppercase hex, falls back to post-<id>, e.g. post-0 when
        // id is missing.
        return k.matches("(?:post-[0-9]+|breaking-[0-9]+-[a-f0-9]{16,64})")
                ? k : "post-" + p.optInt("id");
    }
    // Accepts nabaa://open?url=... and links on the site's own host, always returned as https.
    public static String normalizeNabaaUrl(String raw) {
        try {
            // Overlong input and any control character or backslash give "" before parsing.
            if (raw == null || raw.length() > 8192 || raw.matches("(?s).*[\\p{Cntrl}\\\\].*")) return "";
            URI u = new URI(raw);
            if ("nabaa".equalsIgnoreCase(u.getScheme())) {
                // An app link must have host open and no user info or port. Its url parameter, or
                // the home page when that is absent or repeated, then goes through the same host
                // check below, so an app link cannot lead off the site.
                if (!"open".equals(u.getHost()) || u.getUserInfo() != null || u.getPort() != -1)
                    return "";
                String embedded = getQueryParam(u, "url");
                u = new URI(embedded.isEmpty() ? ROOT + "/" : embedded);
            }
            return !("https".equalsIgnoreCase(u.getScheme()) || "http".equalsIgnoreCase(u.getScheme())) || u.getHost() == null || !(u.getHost().equalsIgnoreCase("nabaa.ma") || u.getHost().equalsIgnoreCase("www.nabaa.ma")) || u.getUserInfo() != null || (u.getPort() != -1 && u.getPort() != 443)
                    ? "" : ROOT + (u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath()) + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
        } catch (Exception e) { return ""; }
    }
    public static JSONArray buildTemperatureSeries(JSONObject met, long now) throws JSONException {
        JSONObject props = met == null ? null : met.optJSONObject("properties");
        JSONObject meta = props == null ? null : props.optJSONObject("meta");
        JSONObject units = meta == null ? null : meta.optJSONObject("units");
        JSONArray series = props == null ? null : props.optJSONArray("timeseries");
        JSONArray out = new JSONArray();
        // An empty array is returned unless the forecast reports air temperature in celsius, so
        // other units are never mixed in.
        if (series == null || units == null || !"celsius".equals(units.optString("air_temperature"))) return out;
        TreeMap<Long, JSONObject> prepared = new TreeMap<>();
        // At most the first 1000 entries are read; the TreeMap orders points by time and keeps
        // only the last entry for a repeated time.
        for (int i = 0; i < Math.min(series.length(), 1000); i++) {
            JSONObject entry = series.optJSONObject(i);
            if (entry == null) continue;
            long at = PrayerAlerts.parseIsoTime(entry.optString("time"));
            if (at < now - 3600000L || at > now + 518400000L) continue; // past hour through six days ahead
            JSONObject data = entry.optJSONObject("data"), instant = data == null ? null : data.optJSONObject("instant");
            JSONObject details = instant == null ? null : instant.optJSONObject("details");
            double temp = details == null ? Double.NaN : details.optDouble("air_temperature", Double.NaN);
            // NaN, infinite and readings outside -90 to 65 are skipped.
            if (!Double.isFinite(temp) || temp < -90 || temp > 65) continue;
            String symbol = "";
            // The symbol comes from the shortest window that has a valid code; e.g. no
            // next_1_hours but "cloudy" under next_6_hours gives "cloudy". data cannot be null
            // here, because a null data leaves temp NaN and the entry is skipped above.
            for (String key : new String[]{"next_1_hours", "next_6_hours", "next_12_hours"}) {
                JSONObject block = data.optJSONObject(key), summary = block == null ? null : block.optJSONObject("summary");
                symbol = summary == null ? "" : summary.optString("symbol_code");
                if (symbol.matches("[a-z0-9_]{1,80}")) break;
                symbol = "";
            }
            prepared.put(at, new JSONObject().put("at", at).put("temperature", temp).put("symbol", symbol));
        }
        // The output holds at most 160 points, earliest first.
        for (JSONObject point : prepared.values()) { out.put(point); if (out.length() == 160) break; }
        return out;
    }
    public static boolean isUrgentLevel(String lvl) {
        return "breaking".equals(lvl) || "emergency".equals(lvl);
    }
}

package app.ads;

import static org.junit.Assert.*;
import static ma.nabaa.android.Pages.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.NewsMonitorService;
import ma.nabaa.android.Pages;
import ma.nabaa.android.Pages.Scripts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import site.SiteHost;

/** Fetch, peekNews, control, notification settings, read state; NewsNotifier and NewsReadDatabase rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Scripts.class)
public class NewsTest {
    /**
     * Breaking ids end in these 16 hex digits. NCC is the prefix of control answers.
     */
    static final String HEX = "0123456789abcdef", NCC = "window.NccResponse&&window.NccResponse(";
    Application app;
    MainActivity activity;
    WebAppBridge bridge;
    NotificationManager notes;


    @Before
    public void setUp() throws Exception {
        Pages.site();
        // Both are static, so they are reset for each test to reopen the database and let the
        // startup sync run again.
        NewsReadDatabase.instance = null;
        SubscriptionSync.lastSyncTime = 0;
        app = RuntimeEnvironment.getApplication();
        notes = app.getSystemService(NotificationManager.class);
        // Granted before the activity is built, so startup sees notifications allowed.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pages.finish(activity.webView);
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("NabaaNative");
        // Waits for the startup sync, so its requests and scripts don't mix with the test's; then
        // clears them.
        until(() -> !SubscriptionSync.syncRunning.get() && SubscriptionSync.lastSyncTime > 0);
        ShadowLooper.idleMainLooper();
        Scripts.sent.clear();
    }

    @Test
    public void fetchAnswersEachRequestOnce() throws Exception {
        SiteHost.addPost(post(501, now(), false));
        bridge.fetch("/wp/v2/posts/501", 7);
        JSONObject ok = response("window.NabaaResponse(7,");
        assertTrue(ok.getBoolean("ok"));
        assertEquals(501, ok.getJSONObject("data").getInt("id"));
        // A path with ".." is answered with ok false.
        bridge.fetch("/wp/v2/../users", 8);
        assertFalse(response("window.NabaaResponse(8,").getBoolean("ok"));
        bridge.fetch("/wp/v2/posts/999", 9);
        assertFalse(response("window.NabaaResponse(9,").getString("error").isEmpty());
        // Gives any late second answer for 9 time to arrive before counting.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Scripts.sent.stream().filter(s -> s.startsWith("window.NabaaResponse(9,")).count());
    }

    @Test
    public void peekNewsGivesTheSnapshotAndRefreshesIt() throws Exception {
        long start = System.currentTimeMillis();
        // The snapshot is an hour old and the last check a minute old.
        String old = "[{\"id\":1,\"notification_id\":\"post-1\",\"at\":" + (start - 3_600_000) + "}]";
        prefs().edit().putString("latest_snapshot", old).putLong("last_check", start - 60_000).commit();
        SiteHost.addPost(post(2, now(), true));
        // The stored snapshot is returned at once; the refresh runs after.
        assertEquals(old, bridge.peekNews());
        bridge.peekNews(); // while the first runs: remembered, run after it
        assertTrue(activity.syncRequested);
        script("window.NabaaBackground([{\"id\":2,");
        // Two list fetches: the first refresh and the one remembered while it ran.
        until(() -> !activity.busy.get() && !activity.syncRequested && postFetches() == 2);
        assertTrue(prefs().getString("latest_snapshot", "").contains("\"id\":1"));
        assertTrue(prefs().getLong("last_check", 0) >= start);
        assertEquals(1, active());
        assertEquals("post-2", tag());
        assertEquals("nabaa_breaking_normal_v67", notes.getActiveNotifications()[0].getNotification().getChannelId());
        assertTrue(prefs().getString("alert_history", "").contains("post-2"));
    }

    @Test
    public void controlPostsToTheSiteAndAnswersThePage() throws Exception {
        String site = "https://news.example/index.php?rest_route=%2Fnews-control%2Fv1%2F";
        SiteHost.put(site + "config", "{\"live\":true}");
        SiteHost.put(site + "team", 500, "application/json", "{\"code\":\"down\"}".getBytes());
        bridge.control("config", "{\"v\":1}", 11);
        // Each answer carries ok, the HTTP status and the parsed body.
        assertEquals("{\"ok\":true,\"status\":200,\"data\":{\"live\":true}}", response(NCC + "11,").toString());
        assertTrue(SiteHost.requests().contains("POST news.example/index.php?rest_route=%2Fnews-control%2Fv1%2Fconfig {\"v\":1}"));
        bridge.control("team", "{}", 12);
        assertEquals("{\"ok\":false,\"status\":500,\"data\":{\"code\":\"down\"}}", response(NCC + "12,").toString());
        bridge.control("events", "{}", 13);
        // Events are refused with 403 before metrics consent, and nothing is sent.
        assertEquals(403, response(NCC + "13,").getInt("status"));
        bridge.control("nope", "{}", 14);
        // Neither the unknown route nor the 50 000-character body reaches the site; only config,
        // team and the later events call do.
        bridge.control("config", "{\"x\":\"" + new String(new char[50_000]).replace('\0', 'a') + "\"}", 15);
        bridge.metricsConsent(true);
        bridge.control("events", "{}", 16);
        // After consent the call goes out; the host has no route for it, so the page gets 404.
        assertEquals(404, response(NCC + "16,").getInt("status"));
        assertEquals(3, SiteHost.requests().stream().filter(r -> r.matches(".*v1%2F(config|team|events|nope) .*")).count());
    }

    @Test
    public void notificationSettingsFollowThePage() throws Exception {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        bridge.notifications(false);
        // Turning off tells the page, cancels job 19283 and stops the monitor service.
        assertTrue(script("window.NabaaMonitorState(").contains("\"notifications\":false"));
        assertFalse(bridge.notificationSetting());
        assertNull(jobs.getPendingJob(19283));
        assertEquals(NewsMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // While off, a test alert only shows a toast.
        bridge.testNotification();
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(notes).getNotification(19286));

        // Denied so that enabling asks again, with code 91, and records that it asked.
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        bridge.notifications(true);
        bridge.enableNews54();
        ShadowLooper.idleMainLooper();
        assertEquals(91, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(prefs().getBoolean("permission54_requested", false));
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(91, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
        assertTrue(bridge.notificationSetting());
        assertNotNull(jobs.getPendingJob(19283));
        bridge.testNotification();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(notes).getNotification(19286));

        Scripts.sent.clear();
        bridge.configureMonitor("{\"fast\":true,\"regular\":false,\"categories\":[4,9]}");
        assertTrue(script("window.NabaaMonitorState({").contains("\"fast\":true"));
        assertEquals("[4,9]", prefs().getString("notification_categories", ""));
        // A change with quiet is refused as a whole: a toast, and fast stays true.
        bridge.configureMonitor("{\"fast\":false,\"quiet\":1}");
        ShadowLooper.idleMainLooper();
        assertEquals("تعذر حفظ هذه الإعدادات", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("fast", false));
        assertTrue(new JSONObject(bridge.deviceSettings()).getBoolean("notifications"));

        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started(bridge::notificationSettings).getAction());
        assertEquals("nabaa_breaking_normal_v67", started(bridge::breakingSoundSettings).getStringExtra("android.provider.extra.CHANNEL_ID"));
        assertEquals("nabaa_emergency_v67", started(bridge::emergencySoundSettings67).getStringExtra("android.provider.extra.CHANNEL_ID"));
        Intent picker = started(bridge::pickSound);
        // The sound picker is started for a result with code 93.
        assertEquals(93, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), prefs().getString("sound_uri", ""));
        assertFalse(prefs().getString("sound_label", "").isEmpty());
    }

    @Test
    public void readMarksCancelSeenAlerts() throws Exception {
        String breaking = "breaking-3-" + HEX;
        NewsNotifier.showNotification(activity, post(5, now(), false));
        // A breaking alert with no article id, marked urgent.
        NewsNotifier.showNotification(activity, new JSONObject().put("notification_id", breaking).put("title", "a").put("urgent", true));
        NewsNotifier.showNotification(activity, new JSONObject().put("notification_id", "breaking-4-" + HEX).put("title", "b"));
        assertEquals(3, active());
        // Breaking alerts without an article id each keep their own share text.
        for (android.service.notification.StatusBarNotification n : notes.getActiveNotifications())
            if (breaking.equals(n.getTag())) assertTrue(((Intent) shadowOf(n.getNotification().actions[1].actionIntent).getSavedIntent()
                    .getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("a\n"));
        // The history ties article 5 to its post-5 notification.
        prefs().edit().putString("alert_history", "[{\"id\":5,\"notification_id\":\"post-5\",\"received\":1}]").commit();
        assertEquals(prefs().getString("alert_history", ""), bridge.alertHistory());
        shadowOf(app).clearBroadcastIntents();
        // Marking 5 read cancels post-5 and broadcasts NEWS_UPDATED.
        assertTrue(bridge.alertsRead67("{\"items\":[{\"id\":5}]}"));
        assertFalse(bridge.alertsRead67("not json"));
        assertEquals(2, active());
        assertEquals("ma.nabaa.android.NEWS_UPDATED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // One answer per entry, in order; a bare number is not an object and reads false.
        assertEquals("[true,false,false]", bridge.alertsStatus67("[{\"id\":5},{\"notification_id\":\"" + breaking + "\"},3]"));
        // Urgent alerts not in the list are cancelled, so breaking-4 goes and breaking-3 stays.
        bridge.reconcileUrgent("[\"" + breaking + "\"]");
        until(() -> active() == 1);
        assertEquals(breaking, tag());
        NewsNotifier.showNotification(activity, post(6, now(), false));
        prefs().edit().putString("latest_snapshot", "[{\"id\":6}]")
                .putString("alert_history", "[{\"notification_id\":\"" + breaking + "\",\"received\":1}]").commit();
        // "all" clears every alert in the snapshot and history, here post-6 and breaking-3.
        assertTrue(bridge.alertsRead67("{\"all\":true}"));
        assertEquals(0, active());
    }

    @Test
    public void notifierKeysLevelsAndClaims() throws Exception {
        String breaking = "breaking-12-" + HEX;
        assertEquals(breaking, NewsNotifier.getNotificationKey(new JSONObject().put("notification_id", breaking).put("id", 3)));
        // Without a 16-hex suffix the breaking id is not used; the key falls back to post-<id>.
        assertEquals("post-3", NewsNotifier.getNotificationKey(new JSONObject().put("notification_id", "breaking-12-XYZ").put("id", 3)));
        assertEquals("emergency", NewsNotifier.normalizeAlertLevel("emergency", false));
        // An unknown level becomes breaking when urgent and normal otherwise.
        assertEquals("breaking", NewsNotifier.normalizeAlertLevel("loud", true));
        assertEquals("normal", NewsNotifier.normalizeAlertLevel(null, false));
        // "x9" is not read as 9, so 9 is still unclaimed.
        prefs().edit().putString("delivered_ids", "8,x9").commit();
        assertFalse(NewsNotifier.claimDelivery(activity, new JSONObject()));
        assertFalse(NewsNotifier.claimDelivery(activity, new JSONObject().put("id", 8)));
        assertTrue(NewsNotifier.claimDelivery(activity, new JSONObject().put("id", 9)));
        // A second claim for the same id fails.
        assertFalse(NewsNotifier.claimDelivery(activity, new JSONObject().put("id", 9)));
        // 420 newer claims push 9 out of the remembered ids, so it can be claimed again.
        for (int id = 100; id < 520; id++) NewsNotifier.claimDelivery(activity, new JSONObject().put("id", id));
        assertTrue(NewsNotifier.claimDelivery(activity, new JSONObject().put("id", 9)));
        // A read article is not shown, and a shown one is not shown twice.
        NewsReadDatabase.syncAlerts(activity, new JSONObject().put("items", new JSONArray().put(new JSONObject().put("id", 40))));
        NewsNotifier.showNotification(activity, post(40, now(), false));
        // Emergency with an expiry goes to the emergency channel, is ongoing and times out.
        NewsNotifier.showNotification(activity, post(41, now(), false).put("alert_level", "emergency").put("expires_at", "2099-01-01T00:00:00Z"));
        assertEquals("post-41", tag());
        android.app.Notification shown = notes.getActiveNotifications()[0].getNotification();
        assertEquals("nabaa_emergency_v67", shown.getChannelId());
        assertTrue(shown.getTimeoutAfter() > 0 && (shown.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        notes.cancelAll();
        // A shown article is not shown again, even after its notification is cancelled.
        NewsNotifier.showNotification(activity, post(41, now(), false));
        assertEquals(0, active());
    }

    @Test
    public void readDatabaseUpgradeKeepsBreakingMarks() throws Exception {
        NewsReadDatabase.instance = null;
        // Deleted so a version-1 file can be built by hand before the helper opens it.
        app.deleteDatabase("news_read67.db");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("news_read67.db"), null);
        v1.execSQL("CREATE TABLE articles(id INTEGER PRIMARY KEY,at INTEGER NOT NULL)");
        v1.execSQL("CREATE TABLE events(key TEXT PRIMARY KEY,at INTEGER NOT NULL)");
        v1.execSQL("INSERT INTO events VALUES('breaking-7-" + HEX + "',1),('post-2',1)");
        v1.setVersion(1);
        v1.close();
        NewsReadDatabase store = NewsReadDatabase.getInstance(app);
        // A key whose hex part begins with the stored 16 digits counts as seen after the upgrade.
        assertTrue(store.isArticleSeen("breaking-7-" + HEX + HEX, 0));
        assertFalse(store.isArticleSeen("breaking-8-" + HEX, 0));
        assertTrue(store.isArticleSeen("post-2", 0));
        assertFalse(store.isArticleSeen("post-3", 0) || store.isArticleSeen("other", 0));
    }

    SharedPreferences prefs() { return MainActivity.getPrefs(activity); }

    int active() { return shadowOf(notes).getActiveNotifications().length; }

    String tag() { return shadowOf(notes).getActiveNotifications()[0].getTag(); }

    /**
     * Idles so a startActivity posted to the main looper has run.
     */
    Intent started(Runnable call) {
        call.run();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * date and date_gmt are the same UTC time with no offset.
     */
    public static JSONObject post(int id, String gmt, boolean urgent) throws Exception {
        return new JSONObject().put("id", id).put("date", gmt).put("date_gmt", gmt).put("urgent", urgent)
                .put("link", "https://news.example/p/" + id + "/").put("title", new JSONObject().put("rendered", "خبر " + id));
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static long postFetches() {
        try {
            // Counts the post list requests of 20 per page.
            return SiteHost.requests().stream().filter(r -> r.contains("wp%2Fv2%2Fposts&per_page=20")).count();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject response(String prefix) throws Exception {
        String script = script(prefix);
        // Removes the prefix and the closing parenthesis of the call, leaving the JSON argument.
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    /** Waits until the page was sent a script starting with prefix, and returns the latest such. */
    static String script(String prefix) {
        until(() -> Pages.last(prefix) != null);
        return Pages.last(prefix);
    }
}

package ma.nabaa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import app.ads.DispatchTask;
import app.ads.NewsTest;
import app.ads.NewsReadDatabase;
import app.ads.SubscriptionSync;
import appinit.AppInstance;
import push.PushMessage;
import topics.TopicSubscription;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import site.SiteHost;

/** Push messages, the push config, the background jobs and the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The push config address. requests("news-push") counts how many times it has been fetched.
     */
    static final String PUSH = "https://news.example/index.php?rest_route=%2Fnews-push%2Fv1%2Fconfig";
    static final String OPTIONS = "{\"applicationId\":\"1:123456:android:ab\",\"apiKey\":\"key\",\"senderId\":\"123456\",\"projectId\":\"nabaa-news\"}";
    /**
     * Sixteen lowercase hex characters. A breaking notification_id ends with it; the bad list
     * swaps in "XYZ" to show that a non-hex ending is dropped.
     */
    static final String HEX = "0123456789abcdef";
    Application app;
    SharedPreferences prefs;
    NotificationManager notes;

    @Before
    public void setUp() throws Exception {
        // Static state outlives a test. So every test starts with an empty site, no read database,
        // no last sync, no push app and no topics.
        SiteHost.install();
        SiteHost.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = MainActivity.getPrefs(app);
        notes = app.getSystemService(NotificationManager.class);
        // On Android 13 and later, notifications need this permission.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        NewsReadDatabase.instance = null;
        SubscriptionSync.lastSyncTime = 0;
        // Throws when there is no push app yet, which is the state wanted.
        try { AppInstance.getInstance().delete(); } catch (IllegalStateException none) { }
        TopicSubscription.subscribed.clear();
    }

    @Test
    public void messagingServiceStoresNotifiesAndBroadcasts() throws Exception {
        NabaaMessagingService service = Robolectric.buildService(NabaaMessagingService.class).create().get();
        PushMessage post = message("id", "900", "title", "<b>خبر</b>", "link", "https://news.example/p/900/", "categories", "[3]", "author", "كاتب");
        // The first delivery of a post is stored and notified. Its tag is "post-" plus the id.
        service.c(post);
        assertEquals("post-900", notes.getActiveNotifications()[0].getTag());
        notes.cancelAll();
        // The same id a second time is not notified again, even after the first notification was
        // cleared.
        service.c(post);
        assertEquals(0, notes.getActiveNotifications().length);
        assertTrue(prefs.getString("latest_snapshot", "").contains("\"id\":900"));
        service.c(message("type", "breaking", "notification_id", "breaking-5-" + HEX, "title", "عاجل", "link", "https://news.example/"));
        assertEquals("breaking-5-" + HEX, notes.getActiveNotifications()[0].getTag());
        // Two entries, for the post and the breaking alert. The repeated post adds none.
        JSONArray history = new JSONArray(prefs.getString("alert_history", "[]"));
        assertEquals(2, history.length());
        // A breaking alert has no post id, so it must not be stored as post 0.
        assertFalse(prefs.getString("latest_snapshot", "").contains("\"id\":0"));
        // Three: each of the three news messages broadcasts, including the repeated post.
        assertEquals(3, broadcasts("ma.nabaa.android.NEWS_UPDATED"));
        // The seq 9007199254740991 is 2^53 - 1, the largest one kept. The bad list shows 2^53 is
        // dropped.
        service.c(message("type", "content_sync", "schema", "1", "epoch", "0a1b2c3d-0000-4000-8000-00000000abcd", "seq", "9007199254740991"));
        assertEquals(1, broadcasts("ma.nabaa.android.CONTENT75"));
        service.d();
        // Waits until exactly one config fetch has gone out and the sync has stopped.
        Pages.until(() -> requests("news-push") == 1 && !SubscriptionSync.syncRunning.get());
    }

    @Test
    public void messageChecksDropBadPushes() throws Exception {
        NabaaMessagingService service = Robolectric.buildService(NabaaMessagingService.class).create().get();
        // ok is a minimal valid post. sync lacks only its seq value.
        String ok = "title=t|link=https://news.example/p/1/", sync = "type=content_sync|schema=1|epoch=0a1b2c3d-0000-4000-8000-00000000abcd|seq=";
        // Each entry must be dropped. In order: non-numeric id; zero id; negative id; empty title;
        // 1501-char title; foreign host; http link; non-hex suffix; past expiry; 101 categories;
        // 301-char author; schema 2; short epoch group; seq 2^53; seq -1.
        String[] bad = {"id=x|" + ok, "id=0|" + ok, "type=breaking|id=-1|notification_id=breaking-1-" + HEX + "|" + ok,
                "id=1|title=|link=https://news.example/p/1/", "id=1|link=https://news.example/p/1/|title=" + new String(new char[1501]).replace('\0', 'x'),
                "id=1|title=t|link=https://evil.example/p/1/", "id=1|title=t|link=http://news.example/p/1/",
                "type=breaking|notification_id=breaking-1-XYZ|" + ok, "id=1|expires_at=2020-01-01T00:00:00Z|" + ok,
                "id=1|categories=" + new JSONArray(new int[101]) + "|" + ok, "id=1|" + ok + "|author=" + new String(new char[301]).replace('\0', 'a'),
                sync.replace("schema=1", "schema=2") + "1", sync.replace("0a1b2c3d", "0a1b2c3") + "1", sync + "9007199254740992", sync + "-1"};
        // The -1 limit keeps a trailing empty value, so "title=" yields a key with "" instead of
        // an odd pair count.
        for (String data : bad) service.c(message(data.split("[|=]", -1)));
        assertEquals(0, notes.getActiveNotifications().length);
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
        assertEquals("[]", prefs.getString("latest_snapshot", "[]"));
        service.c(message(("id=1|" + ok).split("[|=]")));
        assertEquals(1, notes.getActiveNotifications().length);
        // With notifications switched off, a valid new post posts nothing.
        prefs.edit().putBoolean("notifications", false).commit();
        service.c(message(("id=2|" + ok).split("[|=]")));
        assertEquals(1, notes.getActiveNotifications().length);
    }

    @Test
    public void pushConfigFollowsTheSite() throws Exception {
        // The site has no push config yet, so the sync ends with a failure status.
        SubscriptionSync.requestSync(app, false);
        Pages.until(() -> !prefs.getString("push_status", "").isEmpty() && !SubscriptionSync.syncRunning.get());
        assertTrue(prefs.getString("push_status", "").startsWith("تعذر ربط"));

        SiteHost.put(PUSH, "{\"enabled\":true,\"options\":" + OPTIONS + "}");
        SubscriptionSync.requestSync(app, false);
        Thread.sleep(100);
        assertEquals(1, requests("news-push")); // a failed attempt also holds the next one for a minute
        // A forced request skips the one-minute hold.
        SubscriptionSync.requestSync(app, true);
        Pages.until(() -> prefs.getBoolean("push_ready", false));
        assertEquals("nabaa-news", AppInstance.getInstance().options.projectId);
        // The options are kept in JSONObject.toString form, so the comparison uses the same form.
        assertEquals(new JSONObject(OPTIONS).toString(), prefs.getString("push_options", ""));
        assertTrue(TopicSubscription.subscribed.contains("nabaa_news") && TopicSubscription.subscribed.contains("nabaa_content75"));

        Pages.until(() -> !SubscriptionSync.syncRunning.get());
        SiteHost.put(PUSH, "{\"enabled\":false}");
        SubscriptionSync.requestSync(app, false);
        Thread.sleep(100);
        // Still two: the forced fetch was the second. This non-forced request is held after a
        // success just as after a failure.
        assertEquals(2, requests("news-push"));
        SubscriptionSync.requestSync(app, true);
        Pages.until(() -> !prefs.getBoolean("push_ready", true) && !SubscriptionSync.syncRunning.get());
        assertFalse(prefs.contains("push_options"));
        // Runs posted main-thread work before checking that both topics are gone.
        ShadowLooper.idleMainLooper();
        assertTrue(TopicSubscription.subscribed.isEmpty());
    }

    @Test
    public void backgroundJobsRunAndStop() throws Exception {
        SiteHost.addPost(NewsTest.post(70, "2026-12-01T10:00:00", false));
        NewsJobService job = Robolectric.buildService(NewsJobService.class).create().get();
        // true means the work goes on in the background and the job is finished later.
        assertTrue(job.onStartJob(null));
        Pages.until(() -> shadowOf(job).getIsJobFinished());
        assertTrue(prefs.getString("latest_snapshot", "").contains("\"id\":70"));
        NewsJobService stale = Robolectric.buildService(NewsJobService.class).create().get();
        // A task carrying run 1 while the counter is at 2 must not finish the job.
        stale.runCounter.set(2);
        new DispatchTask(1, 3, stale, null).run();
        assertFalse(shadowOf(stale).getIsJobFinished());
        MainActivity.scheduleNewsJob(app);
        prefs.edit().putBoolean("notifications", false).commit();
        // With notifications off, the job declines to run and its schedule (id 19283) is
        // cancelled.
        assertFalse(stale.onStartJob(null));
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(19283));

        prefs.edit().putBoolean("fast", true).commit();
        NewsMonitorService monitor = Robolectric.buildService(NewsMonitorService.class, new Intent("ma.nabaa.android.STOP_MONITOR"))
                .create().startCommand(0, 1).get();
        assertFalse(prefs.getBoolean("fast", true));
        assertTrue(shadowOf(monitor).isStoppedBySelf());

        Notification note = new Notification.Builder(app, "nabaa_all_news_v54").setSmallIcon(R.drawable.ic_notification).build();
        notes.notify("post-3", 19284, note);
        notes.notify("post-3x", 19284, note);
        // "post-3x" is ignored, while "post-3" removes only the notification with that exact tag,
        // though both share id 19284.
        new NotificationExpiryReceiver().onReceive(app, new Intent().putExtra("tag", "post-3x"));
        assertEquals(2, notes.getActiveNotifications().length);
        new NotificationExpiryReceiver().onReceive(app, new Intent().putExtra("tag", "post-3"));
        assertEquals("post-3x", notes.getActiveNotifications()[0].getTag());
        assertEquals(1, notes.getActiveNotifications().length);
    }

    @Test
    public void appSetsDefaultsOnceAndStartsPush() throws Exception {
        NabaaApp nabaa = (NabaaApp) app;
        // The prefs start empty except for stored options, so the push app is built from them
        // without a fetch.
        prefs.edit().clear().putString("push_options", OPTIONS).commit();
        nabaa.onCreate();
        // The defaults are regular and urgent on, fast off.
        assertTrue(prefs.getBoolean("regular", false) && prefs.getBoolean("urgent", false) && !prefs.getBoolean("fast", true));
        assertEquals("nabaa-news", AppInstance.getInstance().options.projectId);
        prefs.edit().putBoolean("regular", false).commit();
        // A second start keeps the user's choice instead of resetting it.
        nabaa.onCreate();
        assertFalse(prefs.getBoolean("regular", true));
    }

    /**
     * Takes key, value, key, value... A duplicate key keeps the last value. An odd count throws.
     */
    static PushMessage message(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return new PushMessage(data);
    }

    /**
     * Counts every intent sent through the application, as Robolectric records them.
     */
    long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    /**
     * Counts the recorded site requests whose text contains part.
     */
    static long requests(String part) {
        try {
            return SiteHost.requests().stream().filter(r -> r.contains(part)).count();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

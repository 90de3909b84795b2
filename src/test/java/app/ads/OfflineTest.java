package app.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.OfflineJob;
import ma.nabaa.android.Pages;
import site.SiteHost;

/** The offline-reading jobs of the page bridge and the offline job, run through the app's own code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pages.Scripts.class)
public class OfflineTest {
    /**
     * A tiny JPEG/JFIF header served for every test image. Its length is what the cache reports as
     * stored bytes.
     */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0};
    static final String UP = "https://news.example/up/";

    Application app;
    MainActivity activity;
    WebAppBridge bridge;

    @Before
    public void setUp() throws Exception {
        Pages.site();
        // The image cache is static, so it is reset before each test.
        CacheDatabase.imageCache = null;
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tests call the same object the page reaches as NabaaNative.
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("NabaaNative");
        Pages.finish(activity.webView);
    }

    /**
     * Replaces the active network's capabilities. Downloads in these tests need Wi-Fi and the
     * not-metered capability together.
     */
    static void network(boolean wifi, boolean unmetered) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        else shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
    }

    /** A site post whose cover and one body image are served by the site. */
    static JSONObject post(int id, String date) throws Exception {
        SiteHost.put(UP + "cover-" + id + ".jpg", 200, "image/jpeg", JPEG);
        SiteHost.put(UP + "body-" + id + "-1200.jpg", 200, "image/jpeg", JPEG);
        return new JSONObject().put("id", id).put("date", date).put("link", "https://news.example/2026/12/12/p" + id + "/")
                .put("title", new JSONObject().put("rendered", "خبر " + id))
                .put("excerpt", new JSONObject().put("rendered", "<p>موجز</p>"))
                .put("nabaa_image", new JSONObject().put("reader_url", UP + "cover-" + id + ".jpg").put("revision", "0123456789abcdef"))
                .put("content", new JSONObject().put("rendered", "<p>نص</p><img srcset=\"/up/body-" + id + "-300.jpg 300w, /up/body-"
                        + id + "-1200.jpg 1200w\" src=\"/up/body-" + id + ".jpg\" alt=\"صورة\">"));
    }

    /**
     * Prefixes of the scripts the bridge sends to the page. The latest such script carries the
     * result.
     */
    static final String DONE = "window.NccOfflineDone&&window.NccOfflineDone(";
    static final String IMAGE = "window.N63Local&&window.N63Local({\"kind\":\"image63\"";

    /** The latest script the page was sent that starts with prefix, or "". */
    static String last(String prefix) {
        String script = Pages.last(prefix);
        return script == null ? "" : script;
    }

    static long siteRequests(String part) throws Exception {
        return SiteHost.requests().stream().filter(line -> line.contains(part)).count();
    }

    File offline(String name) {
        return new File(OfflineStore.offlineDir(app), name);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("nabaa", 0);
    }

    /**
     * count is clamped into 5..50, so 99 becomes 50 and 1 becomes 5. images stays on even when
     * false is sent, max_mb 300 is stored as 0, and job 19511 exists only while auto is on.
     */
    @Test
    public void configureOfflineSavesClampedSettingsAndSchedulesTheJob() {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        bridge.configureOffline("{\"auto\":true,\"count\":99,\"images\":false,\"max_mb\":300}");
        assertTrue(prefs().getBoolean("offline_auto", false));
        assertEquals(50, prefs().getInt("offline_count", 0));
        assertTrue(prefs().getBoolean("offline_images", false));
        assertEquals(0, prefs().getInt("offline_mb", -1));
        assertNotNull(jobs.getPendingJob(19511));

        bridge.configureOffline("{\"auto\":false,\"count\":1}");
        assertEquals(5, prefs().getInt("offline_count", 0));
        assertNull(jobs.getPendingJob(19511));

        // A truncated payload and one padded past the size limit both change nothing. The settings
        // from the previous call remain.
        bridge.configureOffline("{\"auto\":true,");
        bridge.configureOffline("{\"auto\":true,\"count\":30,\"pad\":\"" + new String(new char[3000]).replace('\0', 'x') + "\"}");
        assertFalse(prefs().getBoolean("offline_auto", true));
        assertEquals(5, prefs().getInt("offline_count", 0));
        assertNull(jobs.getPendingJob(19511));
    }

    /**
     * Six posts dated the 11th to the 16th with count 5. Only the five newest are saved, so post-1
     * never is, and 5 posts with 2 images each give 10 images.
     */
    @Test
    public void downloadOfflineSavesTheNewestPostsOnlyOnUnmeteredWifi() throws Exception {
        for (int id = 1; id <= 6; id++) SiteHost.addPost(post(id, "2026-12-1" + id + "T08:00:00"));
        prefs().edit().putInt("offline_count", 5).apply();

        // On metered cellular the page is asked to join unmetered Wi-Fi, and no post list is
        // requested.
        network(false, false);
        bridge.downloadOffline();
        Pages.until(() -> !last(DONE).isEmpty());
        assertTrue(last(DONE).contains("اتصل بواي فاي غير محدود لتنزيل الأخبار."));
        assertEquals(0, siteRequests("per_page="));

        network(true, true);
        bridge.downloadOffline();
        Pages.until(() -> last(DONE).contains("حُفظ"));
        assertTrue(last(DONE), last(DONE).contains("حُفظ 5 مقال و10 صورة. الصور متاحة مع المقالات دون إنترنت."));
        // Exactly one list request goes out, sized by offline_count.
        assertEquals(1, siteRequests("per_page=5&"));
        assertFalse(offline("post-1.json").exists());
        JSONObject saved = new JSONObject(bridge.readOffline(6));
        JSONObject manifest = saved.getJSONObject("_offline72");
        assertTrue(manifest.getBoolean("complete"));
        assertEquals(2, manifest.getInt("downloaded"));
        // The cover URL had no rev parameter, so the revision is simply appended.
        assertEquals(UP + "cover-6.jpg?rev=0123456789abcdef", manifest.getString("featured"));
        assertTrue(saved.getJSONObject("content").getString("rendered").contains("<img src=\"" + UP + "body-6-1200.jpg\" alt=\"صورة\" loading=\"lazy\">"));
        assertNotNull(CacheDatabase.getImageCache(app).find(UP + "body-6-1200.jpg"));
    }

    /**
     * Only post files named by the saved collection survive. post-8 and the img file are removed.
     */
    @Test
    public void clearOfflineKeepsOnlyTheSavedCollectionsPosts() throws Exception {
        for (String name : new String[]{"post-7.json", "post-8.json", "img-ab.jpg"}) Files.write(offline(name).toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(app.getFilesDir(), "collection63-saved.json").toPath(), "[{\"id\":7}]".getBytes(StandardCharsets.UTF_8));
        bridge.clearOffline();
        Pages.until(() -> !last(DONE).isEmpty());
        assertTrue(last(DONE).contains("تم مسح التنزيلات؛ بقيت المحفوظات والإعدادات."));
        assertEquals("[\"post-7.json\"]", new JSONArray(OfflineStore.offlineDir(app).list()).toString());
    }

    /**
     * bytes is the post file size, and articles carry only id and title. With no count set, the
     * default of 20 is reported.
     */
    @Test
    public void featureStateAndReadOfflineReportWhatIsStored() throws Exception {
        network(true, true);
        JSONObject stored = new JSONObject().put("id", 5).put("title", new JSONObject().put("rendered", "t"))
                .put("content", new JSONObject().put("rendered", "<p>body</p>")).put("excerpt", new JSONObject().put("rendered", "e"));
        OfflineStore.writePostFile(app, stored);
        CacheDatabase.getImageCache(app).save(UP + "x.jpg", JPEG);

        JSONObject state = new JSONObject(bridge.featureState());
        assertEquals(offline("post-5.json").length(), state.getLong("bytes"));
        assertEquals("{\"id\":5,\"title\":{\"rendered\":\"t\"}}", state.getJSONArray("articles").getJSONObject(0).toString());
        assertTrue(state.getBoolean("wifi"));
        assertFalse(state.getBoolean("count_set"));
        assertEquals(20, state.getInt("count"));
        assertEquals(0, state.getInt("max_mb"));
        assertEquals(JPEG.length, state.getLong("image_cache_bytes"));

        // The stored text comes back unchanged. An unknown id or id 0 gives "".
        assertEquals(stored.toString(), bridge.readOffline(5));
        assertEquals("", bridge.readOffline(6));
        assertEquals("", bridge.readOffline(0));
    }

    /**
     * The 15,000-character image list adds nothing. The second call's relative path resolves
     * against the site, giving cover, body and extra, which is 3.
     */
    @Test
    public void storeOfflineProcessesTheRecordWithTheGivenImages() throws Exception {
        network(true, true);
        SiteHost.put(UP + "extra.png", 200, "image/png", JPEG);
        JSONObject record = post(9, "2026-12-12T08:00:00");
        bridge.storeOffline(record.toString(), new JSONArray().put(new String(new char[15_000]).replace('\0', 'x')).toString());
        bridge.storeOffline(record.toString(), "[\"/up/extra.png\"]");
        Pages.until(() -> bridge.readOffline(9).contains("\"complete\":true"));
        JSONObject manifest = new JSONObject(bridge.readOffline(9)).getJSONObject("_offline72");
        assertEquals(3, manifest.getInt("expected"));
        assertEquals(3, manifest.getInt("downloaded"));
        assertNotNull(CacheDatabase.getImageCache(app).find(UP + "extra.png"));
        // The page's WebView gets the cached copy; an image the cache lacks loads from the network.
        assertArrayEquals(JPEG, Pages.serve(activity.webView, UP + "extra.png").getData().readAllBytes());
        assertNull(Pages.serve(activity.webView, UP + "missing.png"));
    }

    /**
     * Writing the saved collection strips content and excerpt and moves the body into the post's
     * offline file. The first 9 characters are the paragraph, ahead of the rewritten image.
     */
    @Test
    public void cacheWrite63MovesBodiesOfflineAndCacheRead63ReadsTheCollection() throws Exception {
        JSONArray items = new JSONArray().put(post(11, "2026-12-12T08:00:00")).put(new JSONObject().put("id", 12).put("title", "t"));
        assertTrue(bridge.cacheWrite63("saved", items.toString()));
        JSONArray saved = new JSONArray(bridge.cacheRead63("saved"));
        assertEquals(2, saved.length());
        assertFalse(saved.getJSONObject(0).has("content"));
        assertFalse(saved.getJSONObject(0).has("excerpt"));
        assertEquals("<p>نص</p>", new JSONObject(bridge.readOffline(11)).getJSONObject("content").getString("rendered").substring(0, 9));

        // Malformed input is refused and the previous collection is kept. Names other than "saved"
        // are refused, and unwritten collections read as "[]".
        assertFalse(bridge.cacheWrite63("saved", "[{\"id\":1,"));
        assertEquals(saved.toString(), bridge.cacheRead63("saved"));
        assertFalse(bridge.cacheWrite63("other", "[]"));
        assertEquals("[]", bridge.cacheRead63("other"));
        assertEquals("[]", bridge.cacheRead63("recent"));
    }

    /**
     * 61 URLs go in, but only the first 60 are checked. The http URL is skipped, and late.jpg, the
     * 61st, is never requested, so 59 requests reach the site.
     */
    @Test
    public void checkImages63ChecksAtMostSixtyEntriesAndTellsThePage() throws Exception {
        SiteHost.put(UP + "seen.jpg", 200, "image/jpeg", JPEG);
        JSONArray urls = new JSONArray().put("http://news.example/up/plain.jpg").put(UP + "page.jpg");
        for (int i = 0; i < 57; i++) urls.put(UP + "gone-" + i + ".jpg");
        urls.put(UP + "seen.jpg").put(UP + "late.jpg");

        // A list over the size limit is dropped without any request.
        bridge.checkImages63(new JSONArray().put(new String(new char[20_000]).replace('\0', 'x')).toString());
        bridge.checkImages63(urls.toString());
        Pages.until(() -> last(IMAGE).contains("seen.jpg"));
        JSONObject last = new JSONObject(last(IMAGE).replaceAll("^window.N63Local&&window.N63Local\\((.*)\\)$", "$1"));
        // JSONObject escapes "/" as "\/" when serialized, so the escapes are undone before
        // comparing.
        assertEquals("{\"kind\":\"image63\",\"url\":\"" + UP + "seen.jpg\",\"cached\":true,\"bytes\":" + JPEG.length + "}", last.toString().replace("\\/", "/"));
        assertEquals(59, siteRequests("news.example/up/"));
        // Gives any stray request time to arrive before asserting that none did.
        Thread.sleep(100);
        assertEquals(0, siteRequests("late.jpg") + siteRequests("plain.jpg"));
    }

    /**
     * Without offline_auto the job finishes without requesting the post list. With it, the job
     * saves the post and finishes without asking to be rescheduled.
     */
    @Test
    public void offlineJobDownloadsWhenAutoAndAlwaysFinishes() throws Exception {
        network(true, true);
        SiteHost.addPost(post(21, "2026-12-12T08:00:00"));
        OfflineJob idle = Robolectric.buildService(OfflineJob.class).create().get();
        idle.onStartJob(null);
        Pages.until(() -> shadowOf(idle).getIsJobFinished());
        assertEquals(0, siteRequests("per_page="));

        prefs().edit().putBoolean("offline_auto", true).apply();
        OfflineJob job = Robolectric.buildService(OfflineJob.class).create().get();
        job.onStartJob(null);
        Pages.until(() -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(bridge.readOffline(21).contains("\"complete\":true"));
    }
}

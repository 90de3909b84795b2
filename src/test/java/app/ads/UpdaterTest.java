package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.Pages;
import ma.nabaa.android.UpdateInstall69;
import ma.nabaa.android.UpdateJob69;
import ma.nabaa.android.UpdateResult69;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import site.SiteHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pages.Scripts.class)
public class UpdaterTest {
    static final String APPS = "https://news.example/index.php?rest_route=%2Fnews-control%2Fv1%2Fapps";
    static final String APK = "https://portal.example/apps/nabaa-76.apk";
    static final String READER = "https://portal.example/?portal_app=reader";
    Application app;
    SigningInfo signing;
    byte[] apk;
    String sha;

    @Before
    public void setUp() throws Exception {
        Pages.site();
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test, so each test starts with no check running, no
        // pending confirmation and nothing paused.
        UpdateManager.checking.set(false);
        UpdateManager.pendingIntent = null;
        UpdateManager.paused = false;
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        signing = new SigningInfo();
        // The installed app and every archive() package share this one SigningInfo, so the
        // downloaded release's signer matches the installed one.
        shadowOf(signing).setSignatures(new Signature[] {new Signature("30820102")});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        // An APK is a zip: a manifest entry and an incompressible dex, past the 100 KB floor.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write("<manifest package=\"ma.nabaa.android\"/>".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("classes.dex"));
            byte[] dex = new byte[120_000];
            // A fixed seed gives the same bytes, and so the same sha, on every run. Random bytes
            // do not compress, so the zip stays above 120_000 bytes.
            new Random(76).nextBytes(dex);
            out.write(dex);
        }
        apk = zip.toByteArray();
        sha = sha(apk);
    }

    // ---- jobs ----

    @Test
    public void pageReadsAppInfoAndStatusAndHearsEachUpdate() throws Exception {
        // A fresh "checked" time keeps the resume check from reading the manifest, which is why
        // the read count stays 0.
        recentlyChecked();
        MainActivity activity = open();
        WebAppBridge bridge = bridge(activity);
        JSONObject info = new JSONObject(bridge.appInfo());
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(installed.getLongVersionCode() + "/" + installed.versionName, info.getInt("code") + "/" + info.getString("version"));
        JSONObject status = new JSONObject(bridge.updateInfo69());
        assertTrue(status.getBoolean("direct"));
        assertEquals("idle", status.getString("phase"));
        assertFalse(status.getBoolean("available"));
        UpdateManager.setPhase(app, "waiting_wifi", "w");
        settle();
        String script = lastUpdate();
        assertTrue(script, script.startsWith("window.N69Update&&window.N69Update({"));
        assertTrue(script, script.contains("\"phase\":\"waiting_wifi\""));
        assertEquals(0, manifestReads());
    }

    @Test
    public void checksStoreAndNoticeOnceThenPrepareDownloadsAndVerifies() throws Exception {
        manifest(76, APK, "ma.nabaa.android", true);
        archive(76, "7.6");
        MainActivity activity = open(); // the resume check, on the default metered network
        settle();
        assertEquals(1, manifestReads());
        assertEquals("waiting_wifi", phase());
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notices).size());
        notices.cancelAll();

        WebAppBridge bridge = bridge(activity);
        // A manual check reads the manifest even within the 15-minute window, but a release it has
        // already noticed is not noticed again.
        bridge.checkUpdates75();
        settle();
        assertEquals(2, manifestReads());
        assertEquals(0, shadowOf(notices).size()); // noticed once per release
        assertEquals("waiting_wifi", phase());
        assertFalse(UpdateManager.isDownloaded(app));

        // Preparing downloads even on the metered network that held the automatic check at
        // waiting_wifi.
        bridge.prepareUpdate69();
        settle();
        JSONObject status = new JSONObject(bridge.updateInfo69());
        assertEquals("ready", status.getString("phase"));
        assertTrue(status.getBoolean("ready"));
        assertEquals("7.6", status.getString("version"));
        assertEquals(76, status.getLong("code"));
        assertTrue(SiteHost.requests().contains("GET portal.example/apps/nabaa-76.apk"));
    }

    @Test
    public void automaticSwitchKeepsPrefJobAndPageInStep() throws Exception {
        recentlyChecked();
        MainActivity activity = open();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // 6901 is the id of the periodic update job. It exists only while automatic updates are
        // on.
        assertNotNull(jobs.getPendingJob(6901));
        WebAppBridge bridge = bridge(activity);
        bridge.updateAutomatic69(false);
        settle();
        assertFalse(UpdateManager.getPrefs(app).getBoolean("automatic", true));
        assertNull(jobs.getPendingJob(6901));
        assertTrue(lastUpdate().contains("\"enabled\":false"));
        bridge.updateAutomatic69(true);
        settle();
        assertNotNull(jobs.getPendingJob(6901));
        assertTrue(lastUpdate().contains("\"enabled\":true"));
    }

    @Test
    public void installScreenDownloadsThenAsksPermissionThenInstalls() throws Exception {
        manifest(76, APK, "ma.nabaa.android", true);
        archive(76, "7.6");
        recentlyChecked();
        MainActivity activity = open();
        bridge(activity).installUpdate69();
        // Only the main looper runs here; the install screen has to start before any worker task
        // does.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateInstall69.class.getName(), next.getComponent().getClassName());
        UpdateInstall69 screen = Robolectric.buildActivity(UpdateInstall69.class, next).setup().get();
        assertEquals("تحميل التحديث الآن", screen.actionButton.getText().toString());

        screen.actionButton.performClick(); // download (forced, manual), the screen refreshes on UPDATE69
        // Settled twice so that work queued by the first round's broadcasts also runs before the
        // phase is read.
        settle();
        settle();
        assertEquals("ready", phase());
        assertTrue(screen.versionView.getText().toString().contains("7.6"));
        assertEquals("السماح بتثبيت التحديث", screen.actionButton.getText().toString());

        screen.actionButton.performClick(); // permission
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null); // install
        // Waiting for the worker without idling the main looper holds back the installer's own
        // answer, so the phase is still "installing".
        UpdateManager.worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
        assertEquals("installing", phase());
        int session = UpdateManager.getPrefs(app).getInt("session", -1);
        assertNotNull(app.getPackageManager().getPackageInstaller().getSessionInfo(session));

        // Children 4 and 5 of the screen's column are the reader-page link and the return to the
        // newspaper. Reordering the layout changes these indexes.
        ViewGroup column = (ViewGroup) ((ScrollView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        column.getChildAt(4).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://portal.example/reader/", page.getDataString());
        column.getChildAt(5).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void installResultIsTakenOnlyForTheStoredSession() throws Exception {
        manifest(76, APK, "ma.nabaa.android", true);
        archive(76, "7.6");
        check(true, true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateManager.startInstallSession(app);
        int session = UpdateManager.getPrefs(app).getInt("session", -1);
        String nonce = UpdateManager.getPrefs(app).getString("session_nonce", "");

        // A result for another session id, or for the right id with another nonce, must leave the
        // phase unchanged.
        new UpdateResult69().onReceive(app, result(session + 1, nonce, PackageInstaller.STATUS_SUCCESS));
        new UpdateResult69().onReceive(app, result(session, "other", PackageInstaller.STATUS_SUCCESS));
        assertEquals("installing", phase());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new UpdateResult69().onReceive(app, result(session, nonce, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("confirmation", phase());
        assertEquals(confirm.getAction(), UpdateManager.pendingIntent.getAction());

        // Robolectric's installer answers each commit at once, through the session's PendingIntent, with no status.
        ShadowLooper.idleMainLooper();
        // The status-less answer ends the session: the phase turns to error and the stored id goes
        // back to -1.
        assertEquals("error", phase());
        assertEquals(-1, UpdateManager.getPrefs(app).getInt("session", -1));

        UpdateManager.startInstallSession(app);
        int second = UpdateManager.getPrefs(app).getInt("session", -1);
        String nonce2 = UpdateManager.getPrefs(app).getString("session_nonce", "");
        new UpdateResult69().onReceive(app, result(second, nonce2, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("ready", phase()); // the verified file stays for another try
        UpdateManager.startInstallSession(app);
        int third = UpdateManager.getPrefs(app).getInt("session", -1);
        new UpdateResult69().onReceive(app, result(third, UpdateManager.getPrefs(app).getString("session_nonce", ""), PackageInstaller.STATUS_SUCCESS));
        assertEquals("installed", phase());
        assertNull(UpdateManager.getStoredRelease(app));
        assertFalse(UpdateManager.getReleaseFile(app, release(76)).exists());
        ShadowLooper.idleMainLooper(); // the ended sessions' late answers change nothing
        assertEquals("installed", phase());
    }

    @Test
    public void updateJobChecksDownloadsOnWifiThenFinishes() throws Exception {
        manifest(76, APK, "ma.nabaa.android", true);
        archive(76, "7.6");
        // The app's resume check on a metered network notices the release; then the app is left.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        settle();
        assertEquals("waiting_wifi", phase());
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        notices.cancelAll();
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network lets the job download the release that the metered check held
        // back.
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UpdateJob69 job = Robolectric.setupService(UpdateJob69.class);
        // true means the job keeps running in the background. It must then finish by itself and
        // ask for no reschedule.
        assertTrue(job.onStartJob(null));
        settle();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals("ready", phase());
        assertEquals(1, shadowOf(notices).size()); // the finished download is noticed while the app is not in front
    }

    @Test
    public void linksOpenOnlySafeApksAndStoreInstallsGoToPlay() throws Exception {
        recentlyChecked();
        MainActivity activity = open();
        WebAppBridge bridge = bridge(activity);
        String store = "https://play.google.com/store/apps/details?id=ma.nabaa.android";
        // An APK on the portal opens as given, query included. An APK from another host opens the
        // reader page instead.
        assertEquals(APK + "?v=76", opened(activity, () -> bridge.openUpdate(APK + "?v=76")));
        assertEquals(READER, opened(activity, () -> bridge.openUpdate("https://news.example/nabaa.apk")));
        assertEquals(READER, opened(activity, bridge::openUpdateFallback75));
        assertEquals(store, opened(activity, bridge::openPlayStore75));

        // Once Play is the installer, direct updates are off and every update path leads to the
        // store page.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertFalse(new JSONObject(bridge.updateInfo69()).getBoolean("direct"));
        assertEquals(store, opened(activity, bridge::openUpdateFallback75));
        assertEquals(store, opened(activity, bridge::installUpdate69)); // no Play update in hand
        // Without a direct update in hand, the install screen closes as soon as it opens.
        assertTrue(Robolectric.buildActivity(UpdateInstall69.class).setup().get().isFinishing());
    }

    // ---- rules ----

    @Test
    public void manifestOutcomesShowInThePhase() throws Exception {
        check(true, true); // no manifest served
        assertEquals("error", phase());

        manifest(76, APK, "ma.nabaa.android", true);
        archive(76, "7.6");
        check(true, true);
        assertEquals("ready", phase());
        manifest(75, APK, "ma.nabaa.android", true); // not newer
        check(true, true);
        assertEquals("idle", phase());
        assertNull(UpdateManager.getStoredRelease(app));
        assertFalse(UpdateManager.getReleaseFile(app, release(76)).exists());

        manifest(76, APK, "ma.nabaa.android", true);
        check(true, true);
        manifest(76, APK, "ma.nabaa.android", false); // policy disabled
        check(true, true);
        assertEquals("idle", phase());
        assertFalse(UpdateManager.getReleaseFile(app, release(76)).exists());

        manifest(76, APK, "ma.nabaa.reader", true); // the manifest names another app
        check(true, true);
        assertEquals("error", phase());
        manifest(76, "https://news.example/apps/nabaa-76.apk", "ma.nabaa.android", true); // off the portal
        check(true, true);
        assertEquals("error", phase());
        assertNull(UpdateManager.getStoredRelease(app));

        // The manifest sends this hash in upper case; isValidRelease is given the lower-case form.
        String hash = sha;
        assertTrue(CacheDatabase.isValidRelease("ma.nabaa.android", 76, APK, hash, 100_000));
        // Each row breaks one rule: another package, code 0, plain http, a non-.apk path, an
        // explicit port, a 63-character hash, a size 1 byte under 100_000, and 1 byte over 150 MiB
        // (157_286_401).
        for (Object[] bad : new Object[][] {{"ma.other", 76L, APK, hash, 100_000L}, {"ma.nabaa.android", 0L, APK, hash, 100_000L},
                {"ma.nabaa.android", 76L, "http://portal.example/a.apk", hash, 100_000L}, {"ma.nabaa.android", 76L, "https://portal.example/a.zip", hash, 100_000L},
                {"ma.nabaa.android", 76L, "https://portal.example:8443/a.apk", hash, 100_000L}, {"ma.nabaa.android", 76L, APK, hash.substring(1), 100_000L},
                {"ma.nabaa.android", 76L, APK, hash, 99_999L}, {"ma.nabaa.android", 76L, APK, hash, 150L * 1024 * 1024 + 1}}) {
            assertFalse(Arrays.toString(bad), CacheDatabase.isValidRelease((String) bad[0], (Long) bad[1], (String) bad[2], (String) bad[3], (Long) bad[4]));
        }
    }

    @Test
    public void downloadFollowsOnlySafeRedirectsAndChecksEveryByte() throws Exception {
        String moved = "https://portal.example/get/nabaa.apk";
        manifest(76, moved, "ma.nabaa.android", true);
        archive(76, "7.6");
        // A relative Location resolves against the redirecting host, here the portal.
        SiteHost.put(moved, 302, "text/plain", new byte[0], "Location: /apps/nabaa-76.apk");
        check(true, true);
        assertEquals("ready", phase());

        String[] offsite = {"Location: https://news.example/nabaa.apk", "Location: " + moved};
        for (String location : offsite) { // a host off the portal, then a loop past four hops
            // Clearing first keeps the earlier good download from hiding a failed one.
            UpdateManager.clearDownloads(app);
            SiteHost.put(moved, 302, "text/plain", new byte[0], location);
            check(true, true);
            assertEquals(location, "error", phase());
            assertFalse(UpdateManager.isDownloaded(app));
        }

        SiteHost.put(moved, 302, "text/plain", new byte[0], "Location: " + APK);
        byte[] tampered = apk.clone();
        // A single flipped bit and a file one byte short must both fail the hash, and no partial
        // file may stay in the release directory.
        tampered[tampered.length / 2] ^= 1;
        for (byte[] served : new byte[][] {tampered, Arrays.copyOf(apk, apk.length - 1)}) {
            SiteHost.put(APK, 200, "application/vnd.android.package-archive", served);
            check(true, true);
            assertEquals("error", phase());
            assertEquals(0, UpdateManager.getReleaseFile(app, release(76)).getParentFile().list().length);
        }

        SiteHost.put(APK, 200, "application/vnd.android.package-archive", apk);
        archive(76, "7.5"); // the archive says another version than the manifest
        check(true, true);
        assertEquals("error", phase());
        assertFalse(UpdateManager.isDownloaded(app));
    }

    @Test
    public void manifestIsReadAtMostEvery15MinutesUnlessForced() throws Exception {
        manifest(76, APK, "ma.nabaa.android", true);
        // With no stored "checked" time the first check reads the manifest. The second falls
        // inside the window and does not.
        check(false, false);
        check(false, false);
        assertEquals(1, manifestReads());
        check(true, false);
        assertEquals(2, manifestReads());
        long checked = UpdateManager.getPrefs(app).getLong("checked", 0);
        // One minute short of RECENT ago is still recent. Exactly RECENT ago is old enough to read
        // again.
        UpdateManager.getPrefs(app).edit().putLong("checked", checked - UpdateManager.RECENT + 60_000).apply();
        check(false, false);
        assertEquals(2, manifestReads());
        UpdateManager.getPrefs(app).edit().putLong("checked", checked - UpdateManager.RECENT).apply();
        check(false, false);
        assertEquals(3, manifestReads());
    }

    // ---- helpers ----

    /** The newspaper, started and its page loaded; waits until the start's push sync has ended and its broadcast landed. */
    MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pages.finish(activity.webView);
        Pages.until(() -> !SubscriptionSync.syncRunning.get());
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The last status the page was sent; startup broadcasts may send other scripts after it. */
    static String lastUpdate() {
        String last = Pages.last("window.N69Update");
        return last == null ? "" : last;
    }

    static String opened(Activity activity, Runnable call) {
        call.run();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    static WebAppBridge bridge(MainActivity activity) {
        // The bridge is the object the page reaches under the name NabaaNative.
        return (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("NabaaNative");
    }

    void recentlyChecked() {
        UpdateManager.getPrefs(app).edit().putLong("checked", System.currentTimeMillis()).apply();
    }

    void check(boolean force, boolean manual) throws Exception {
        UpdateManager.checkForUpdates(app, force, manual, null);
        settle();
    }

    /** Runs what the main thread has, waits for the update worker to drain, then delivers its broadcasts. */
    static void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        // Waits at most 20 seconds; a worker that has not drained by then fails the test.
        UpdateManager.worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    String phase() {
        return UpdateManager.getPrefs(app).getString("phase", "");
    }

    int manifestReads() throws Exception {
        return (int) SiteHost.requests().stream().filter(line -> line.startsWith("POST " + APPS.substring(8))).count();
    }

    void manifest(long code, String url, String pkg, boolean enabled) throws Exception {
        // The version is always "7.6", whatever the code, and the size is the real APK length, so
        // only the arguments vary between calls.
        JSONObject release = new JSONObject().put("code", code).put("version", "7.6").put("url", url)
                .put("sha256", sha.toUpperCase(Locale.ROOT)).put("size", apk.length).put("notes", "إصلاحات");
        JSONObject reader = new JSONObject().put("package", pkg).put("release", release)
                .put("update", new JSONObject().put("enabled", enabled).put("fallback_url", "https://portal.example/reader/"));
        SiteHost.put(APPS, new JSONObject().put("apps", new JSONObject().put("reader", reader)).toString());
        SiteHost.put(APK, 200, "application/vnd.android.package-archive", apk);
    }

    JSONObject release(long code) throws Exception {
        return new JSONObject().put("code", code).put("sha256", sha);
    }

    /** What Android's parser reads from the release file once it lies at its final path. */
    void archive(long code, String version) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "ma.nabaa.android";
        info.versionName = version;
        info.setLongVersionCode(code);
        info.applicationInfo = new ApplicationInfo();
        info.signingInfo = signing;
        // The archive info is tied to the release file's final path, so the parser only sees it
        // once the download has been moved there.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(UpdateManager.getReleaseFile(app, release(code)).getPath(), info);
    }

    static Intent result(int session, String nonce, int status) {
        // The session id travels twice: once in the app's own extras alongside the nonce, and once
        // in the installer's EXTRA_SESSION_ID.
        return new Intent("ma.nabaa.android.UPDATE_RESULT69").putExtra("session69", session).putExtra("nonce69", nonce)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    static String sha(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // & 255 makes each byte unsigned and %02x keeps leading zeros, giving 64 lower-case hex
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }
}

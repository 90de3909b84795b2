package ma.nabaa.android;

import static ma.nabaa.android.Pages.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import site.SiteHost;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private static final String VOICE_PRINT = "https://news.example/wp-admin/admin-post.php?action=sabaa_voice_print&id=7";

    @Before
    public void host() throws Exception {
        SiteHost.install();
        SiteHost.clear();
    }

    static PortalActivity portal(Intent extras) {
        return Robolectric.buildActivity(PortalActivity.class, extras).setup().get();
    }

    static PortalActivity portal(String url) {
        return portal(new Intent().putExtra("url", url).putExtra("title", "الصفحة"));
    }

    private static ViewGroup bar(PortalActivity activity) {
        return (ViewGroup) activity.rootLayout.getChildAt(0);
    }

    @Test
    public void portalOpensSafePagesAndDrivesItsBar() throws Exception {
        // An http start URL is refused and the screen closes.
        assertTrue(portal("http://news.example/").isFinishing());
        String join = "https://portal.example/join?tab=register";
        PortalActivity activity = portal(new Intent().putExtra("url", join).putExtra("title", "انضم"));
        assertEquals(join, shadowOf(activity.webView).getLastLoadedUrl());
        Pages.finish(activity.webView, join);
        // The title shows the given title, with the page's host on a second line.
        assertEquals("انضم\nportal.example", activity.titleView.getText().toString());
        // Button 3 stays hidden on ordinary pages and only appears for the voice print action.
        assertEquals(View.GONE, bar(activity).getChildAt(3).getVisibility());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("tab-register"));
        // The check script answering "true" clears registerTab.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.registerTab);
        bar(activity).getChildAt(2).performClick();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        // Back: fullscreen video first, then history, then the screen closes.
        AtomicBoolean hidden = new AtomicBoolean();
        shadowOf(activity.webView).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden.set(true));
        assertEquals(View.GONE, activity.rootLayout.getVisibility());
        // While a custom view is showing, button 0 hides it first and brings the layout back.
        bar(activity).getChildAt(0).performClick();
        assertTrue(hidden.get());
        assertEquals(View.VISIBLE, activity.rootLayout.getVisibility());
        shadowOf(activity.webView).setCanGoBack(true);
        activity.backCallback.onBackInvoked();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.backCallback.onBackInvoked();
        assertTrue(activity.isFinishing());

        PortalActivity printable = portal(VOICE_PRINT);
        Pages.finish(printable.webView, VOICE_PRINT);
        assertEquals(View.VISIBLE, bar(printable).getChildAt(3).getVisibility());
        bar(printable).getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        // Printing must finish without raising any toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        PortalActivity channel = portal(new Intent().putExtra("url", "https://m.youtube.com/@news").putExtra("social_provider", "youtube"));
        // The last child of the root opens the channel link outside the app.
        channel.rootLayout.getChildAt(channel.rootLayout.getChildCount() - 1).performClick();
        assertEquals("https://m.youtube.com/@news", shadowOf(channel).getNextStartedActivity().getDataString());
        bar(channel).getChildAt(4).performClick();
        assertTrue(channel.isFinishing());
    }

    @Test
    public void handleUrlKeepsPagesInsideAndSendsOtherLinksWhereTheyBelong() throws Exception {
        // Reader pages (sv_reader=1) keep navigation within the site: other hosts are consumed
        // with a toast, while the www form of the host still loads.
        PortalActivity reader = portal("https://news.example/post/1?sv_reader=1");
        assertTrue(PortalActivity.handleUrl(reader, "https://other.example/"));
        until(() -> "لا يمكن الخروج من نطاق الصدى في صوت القارئ.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PortalActivity.handleUrl(reader, "https://www.news.example/post/2"));

        PortalActivity activity = portal("https://portal.example/");
        // false means the WebView loads the link itself.
        assertFalse(PortalActivity.handleUrl(activity, "https://other.example/"));
        // An app link to nabaa.ma relaunches this app's own package.
        assertTrue(PortalActivity.handleUrl(activity, "nabaa://open?url=https%3A%2F%2Fnabaa.ma%2Fp%2F9"));
        assertEquals(activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getPackage());
        // A link to any other host is consumed without starting anything; the next started intent
        // is the editors app's.
        assertTrue(PortalActivity.handleUrl(activity, "nabaa://open?url=https%3A%2F%2Fevil.example%2F"));
        assertTrue(PortalActivity.handleUrl(activity, "nabaaeditors://open?post=3"));
        assertEquals("ma.nabaa.editors", shadowOf(activity).getNextStartedActivity().getPackage());
        // With unresolvable intents now failing, the editors link falls back to loading the site
        // with nabaa_app=editors.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(PortalActivity.handleUrl(activity, "nabaaeditors://open?post=3"));
        assertEquals("https://news.example/?nabaa_app=editors", shadowOf(activity.webView).getLastLoadedUrl());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // An APK on the site host goes to DownloadManager even with an upper-case extension; from
        // another host it is not handled.
        assertTrue(PortalActivity.handleUrl(activity, "https://news.example/files/App.APK"));
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertFalse(PortalActivity.handleUrl(activity, "https://other.example/app.apk"));
        assertTrue(PortalActivity.handleUrl(activity, "tel:+212600000000"));
        assertEquals("tel:+212600000000", shadowOf(activity).getNextStartedActivity().getDataString());
        // javascript: links and links on a non-default port are consumed, and nothing is started
        // for them.
        for (String dropped : new String[]{"javascript:alert(1)", "https://news.example:8443/"}) {
            assertTrue(dropped, PortalActivity.handleUrl(activity, dropped));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A file provider of another app; "missing" paths cannot be opened. */
    public static final class OtherFiles extends ContentProvider {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Paths containing "missing" cannot be opened, which stands for an unreadable pick.
            if (uri.getPath().contains("missing")) throw new FileNotFoundException();
            File file = new File(getContext().getCacheDir(), "picked");
            // An empty file is created so a real read-only descriptor can be returned.
            try { file.createNewFile(); } catch (java.io.IOException e) { throw new FileNotFoundException(); }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Installs a package with the given uid that exports OtherFiles under the given authority.
     */
    private static void provider(String authority, String pkg, int uid) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.uid = uid;
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = pkg;
        info.name = OtherFiles.class.getName();
        info.exported = true;
        info.applicationInfo = app;
        PackageInfo pack = new PackageInfo();
        pack.packageName = pkg;
        pack.applicationInfo = app;
        pack.providers = new ProviderInfo[]{info};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pack);
        Robolectric.buildContentProvider(OtherFiles.class).create(info);
    }

    private static Intent clip(ClipData items) {
        Intent data = new Intent();
        data.setClipData(items);
        return data;
    }

    private static Uri[] pick(PortalActivity activity, int result, Intent data) {
        // Starts as an empty array, so a missing callback can be told apart from a null answer.
        AtomicReference<Uri[]> answer = new AtomicReference<>(new Uri[0]);
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, answer::set, null));
        // 52 is the request code for the chooser; the same code is used to deliver the result.
        assertEquals(52, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(52, result, data);
        // The callback is cleared after every result, accepted or not.
        assertNull(activity.filePathCallback);
        return answer.get();
    }

    @Test
    public void fileChooserAcceptsOnlyReadableContentOfOtherApps() throws Exception {
        provider("docs.other", "com.other.docs", 20001);
        // This provider shares the app's own uid; picks from it are refused.
        provider("same.uid", "com.other.shared", RuntimeEnvironment.getApplication().getApplicationInfo().uid);
        PortalActivity activity = portal("https://portal.example/form");
        Uri good = Uri.parse("content://docs.other/a.pdf");
        assertArrayEquals(new Uri[]{good}, pick(activity, Activity.RESULT_OK, new Intent().setData(good)));
        ClipData two = ClipData.newRawUri("", good);
        two.addItem(new ClipData.Item(Uri.parse("content://docs.other/b.pdf")));
        assertEquals(2, pick(activity, Activity.RESULT_OK, clip(two)).length);

        // Two items are accepted but seventeen (good plus 16) are refused, so the limit lies
        // between them.
        ClipData many = ClipData.newRawUri("", good);
        for (int i = 0; i < 16; i++) many.addItem(new ClipData.Item(Uri.parse("content://docs.other/" + i)));
        // Refused in turn: too many items, no data, a file URI, an unknown authority, the same
        // uid, and an unreadable file.
        for (Intent refused : new Intent[]{clip(many), new Intent(),
                new Intent().setData(Uri.parse("file:///sdcard/a.pdf")), new Intent().setData(Uri.parse("content://unknown.example/a")),
                new Intent().setData(Uri.parse("content://same.uid/a")),
                new Intent().setData(Uri.parse("content://docs.other/missing"))}) {
            assertNull(String.valueOf(refused.getData()), pick(activity, Activity.RESULT_OK, refused));
        }
        // A cancelled pick answers null even when data is present.
        assertNull(pick(activity, Activity.RESULT_CANCELED, new Intent().setData(good)));
    }

    @Test
    public void downloadsComeOnlyFromTheSiteOneAtATime() throws Exception {
        SiteHost.put("https://news.example/files/report.pdf", 200, "application/pdf", "%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        SiteHost.put("https://news.example/files/table.csv", 200, "text/csv; charset=utf-8", "a,b\n".getBytes(StandardCharsets.UTF_8));
        SiteHost.put("https://news.example/files/gone.pdf", 404, "text/html", new byte[0]);
        PortalActivity activity = portal("https://news.example/files/");
        DownloadListener downloads = shadowOf(activity.webView).getDownloadListener();
        // A download from another host is refused with a toast.
        downloads.onDownloadStart("https://other.example/report.pdf", "ua", null, "application/pdf", 10);
        assertEquals("التنزيل متاح من نطاق الجريدة الآمن فقط.", ShadowToast.getTextOfLatestToast());

        downloads.onDownloadStart("https://news.example/files/report.pdf", "ua", null, "application/pdf", 10);
        // The repeated start must not fetch again; only one report.pdf request is logged at the
        // end.
        downloads.onDownloadStart("https://news.example/files/report.pdf", "ua", null, "application/pdf", 10);
        AtomicReference<Intent> viewer = new AtomicReference<>();
        // getNextStartedActivity consumes each intent, so the first non-null one is kept.
        until(() -> viewer.updateAndGet(i -> i != null ? i : shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(DocumentActivity.class.getName(), viewer.get().getComponent().getClassName());
        // exitPending is cleared once the download has been handled.
        until(() -> !activity.exitPending);

        // A CSV is not shown in the viewer but saved through request 53, named from the content
        // disposition.
        downloads.onDownloadStart("https://news.example/files/table.csv", "ua", "attachment; filename=table.csv", "text/csv", 8);
        AtomicReference<ShadowActivity.IntentForResult> save = new AtomicReference<>();
        // Other started results are skipped until the one with request code 53 appears.
        until(() -> save.updateAndGet(i -> i != null && i.requestCode == 53 ? i : shadowOf(activity).getNextStartedActivityForResult()) != null
                && save.get().requestCode == 53);
        // The charset is stripped from the served type.
        assertEquals("text/csv", save.get().intent.getType());
        assertEquals("table.csv", save.get().intent.getStringExtra(Intent.EXTRA_TITLE));
        // cameraFile holds the temporary download and must be gone after saving.
        File temp = activity.cameraFile;
        Uri target = Uri.parse("content://saves/table.csv");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, copy);
        activity.onActivityResult(53, Activity.RESULT_OK, new Intent().setData(target));
        until(() -> "تم حفظ المستند.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("a,b\n", copy.toString("UTF-8"));
        assertFalse(temp.exists());
        assertEquals(1, SiteHost.requests().stream().filter(line -> line.contains("report.pdf")).count());

        // Failures toast and leave no temporary file behind.
        downloads.onDownloadStart("https://news.example/files/table.csv", "ua", null, "text/csv", 8);
        until(() -> activity.cameraFile != null);
        File cancelled = activity.cameraFile;
        // Cancelling the save also deletes the temporary file.
        activity.onActivityResult(53, Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.exists());
        until(() -> !activity.exitPending);
        // A failed download must leave the cache dir with the same number of files.
        int files = activity.getCacheDir().list().length;
        downloads.onDownloadStart("https://news.example/files/gone.pdf", "ua", null, "application/pdf", 0);
        until(() -> "تعذر تحميل المستند، أو تجاوز حجمه 20MB.".equals(ShadowToast.getTextOfLatestToast()) && !activity.exitPending);
        assertEquals(files, activity.getCacheDir().list().length);
    }
}

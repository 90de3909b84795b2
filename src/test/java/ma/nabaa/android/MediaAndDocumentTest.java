package ma.nabaa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ma.nabaa.android.Pages.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ads.ContentUtils;
import app.ads.DispatchTask;

@RunWith(RobolectricTestRunner.class)
public class MediaAndDocumentTest {

    /** A small real PDF: one page per height, 200 points wide. */
    static File writePdf(File file, int... heights) throws IOException {
        StringBuilder kids = new StringBuilder(), pages = new StringBuilder();
        for (int i = 0; i < heights.length; i++) {
            // Page objects are numbered from 3 because 1 is the catalog and 2 the page tree;
            // heights 400, 300 give Kids "3 0 R 4 0 R ".
            kids.append(i + 3).append(" 0 R ");
            pages.append(i + 3).append(" 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 ").append(heights[i]).append("]>>endobj\n");
        }
        // No cross-reference table is written, so byte offsets never matter; PdfiumShadow only
        // scans the text for MediaBox entries.
        Files.write(file.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[" + kids
                + "]/Count " + heights.length + ">>endobj\n" + pages + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /**
     * Robolectric has no pdfium (PdfRenderer and PdfDocument are native), so this stands in for the
     * platform renderer: it reads the page boxes of the file and paints a rendered page blue.
     */
    @Implements(PdfRenderer.class)
    public static class PdfiumShadow {
        final List<int[]> sizes = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // ISO-8859-1 maps every byte to one char, so any file decodes without error and the
            // regex sees the raw bytes.
            String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            // Only boxes starting at "0 0" with whole-number sizes are counted as pages.
            Matcher box = Pattern.compile("/MediaBox\\[0 0 (\\d+) (\\d+)\\]").matcher(text);
            while (box.find()) sizes.add(new int[]{Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2))});
            // A file with the header but no page box fails here too; the broken.tmp case in the
            // test relies on that.
            if (!text.startsWith("%PDF-") || sizes.isEmpty()) throw new IOException("not a PDF");
        }

        @Implementation protected int getPageCount() { return sizes.size(); }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Page is built without running its constructor, so its size can only reach it through
            // PageShadow.
            PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
            ((PageShadow) Shadow.extract(page)).size = sizes.get(index);
            return page;
        }

        @Implementation protected void close() {}
    }

    @Implements(className = "android.graphics.pdf.PdfRenderer$Page")
    public static class PageShadow {
        int[] size;

        @Implementation protected int getWidth() { return size[0]; }
        @Implementation protected int getHeight() { return size[1]; }
        /**
         * Clip and transform are ignored: every rendered page is solid 0xFF336699, which the pixel
         * check reads back.
         */
        @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) { bitmap.eraseColor(0xFF336699); }
        @Implementation protected void close() {}
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Bitmap shown(DocumentActivity document) {
        // Null until the first render has been shown; the test waits on that.
        return document.pageView.getDrawable() == null ? null : ((BitmapDrawable) document.pageView.getDrawable()).getBitmap();
    }

    @Test
    @Config(shadows = {PdfiumShadow.class, PageShadow.class})
    public void documentShowsPagesAndSavesACopy() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The file is placed in the cache dir because the viewer deletes it once closed, while a
        // file outside the cache dir is refused.
        File pdf = writePdf(new File(cache, "folio-doc52-test.tmp"), 400, 300);
        long size = pdf.length();
        ActivityController<DocumentActivity> controller = Robolectric.buildActivity(DocumentActivity.class,
                new Intent().putExtra("path", pdf.getPath())).setup();
        DocumentActivity document = controller.get();
        until(() -> shown(document) != null);
        assertEquals("1 / 2", document.pageLabel.getText().toString());
        Bitmap first = shown(document);
        assertEquals(0xFF336699, first.getPixel(1, 1));
        // The first page is 200 by 400, a ratio of 2.0; the second page is 200 by 300, giving 1.5.
        assertEquals(2.0, first.getHeight() / (double) first.getWidth(), 0.02);
        // The bar is the first child of the page view's grandparent; here child 3 steps to the
        // next page, 4 saves and 0 closes.
        ViewGroup bar = (ViewGroup) ((ViewGroup) document.pageView.getParent().getParent()).getChildAt(0);
        bar.getChildAt(3).performClick();
        // The second click lands on the last page and must not move past it, so the label stays "2
        // / 2".
        bar.getChildAt(3).performClick();
        assertEquals("2 / 2", document.pageLabel.getText().toString());
        // This is an identity check: a new bitmap has to replace the first one.
        until(() -> shown(document) != first);
        assertEquals(1.5, shown(document).getHeight() / (double) shown(document).getWidth(), 0.02);
        Bitmap stale = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A task whose sequence number is older than renderSeq must recycle its bitmap instead of
        // showing it.
        new DispatchTask(document.renderSeq - 1, 1, document, stale).run();
        assertTrue(stale.isRecycled());

        bar.getChildAt(4).performClick();
        ShadowActivity.IntentForResult save = shadowOf(document).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals(DocumentActivity.SAVE_REQUEST, save.requestCode);
        Uri good = Uri.parse("content://saves/copy.pdf");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(document.getContentResolver()).registerOutputStream(good, copy);
        // The result is delivered directly, without going through the platform's result dispatch.
        document.onActivityResult(DocumentActivity.SAVE_REQUEST, Activity.RESULT_OK, new Intent().setData(good));
        until(() -> "تم حفظ نسخة من المستند.".equals(ShadowToast.getTextOfLatestToast()));
        // The saved copy must be byte for byte as long as the source file.
        assertEquals(size, copy.size());
        Uri full = Uri.parse("content://saves/full.pdf");
        shadowOf(document.getContentResolver()).registerOutputStream(full, new OutputStream() {
            // Every write fails, so the save must end in the failure toast rather than throw.
            @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
        });
        document.onActivityResult(DocumentActivity.SAVE_REQUEST, Activity.RESULT_OK, new Intent().setData(full));
        until(() -> "تعذر حفظ نسخة المستند.".equals(ShadowToast.getTextOfLatestToast()));

        bar.getChildAt(0).performClick();
        controller.destroy();
        // The temporary PDF is deleted off the main thread after destroy, so the test polls for
        // it.
        until(() -> !pdf.exists());

        File outside = writePdf(new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.pdf"), 100);
        // A path outside the cache dir makes the viewer finish at once.
        assertTrue(start(DocumentActivity.class, new Intent().putExtra("path", outside.getPath())).isFinishing());
        File broken = new File(cache, "broken.tmp");
        Files.write(broken.toPath(), "%PDF-1.4 not really".getBytes(StandardCharsets.US_ASCII));
        // The shadow throws for this file, so the viewer finishes, shows a toast and deletes the
        // file.
        assertTrue(start(DocumentActivity.class, new Intent().putExtra("path", broken.getPath())).isFinishing());
        assertEquals("تعذر فتح المستند.", ShadowToast.getTextOfLatestToast());
        assertFalse(broken.exists());
    }

    private static MediaActivity media(String kind, String url) {
        return start(MediaActivity.class, new Intent().putExtra("kind", kind).putExtra("url", url));
    }

    private static String page(MediaActivity activity) {
        return shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void mediaViewerShowsImagesAndVideosAndClosesOnAnythingElse() throws Exception {
        MediaActivity image = media("image", "https://news.example/a.jpg?w=1&h=2");
        // The ampersand inside the attribute must reach the page as "&amp;".
        assertTrue(page(image).contains("<img alt='' src=\"https://news.example/a.jpg?w=1&amp;h=2\""));
        assertFalse(image.webView.getSettings().getJavaScriptEnabled());
        assertTrue(page(media("video", "https://vimeo.com/channels/staff/123456789")).contains("src=\"https://player.vimeo.com/video/123456789?autoplay=1\""));
        // The upper-case extension is still accepted as a direct video file.
        assertTrue(page(media("video", "https://news.example/v/clip.WEBM")).contains("<video src=\"https://news.example/v/clip.WEBM\""));
        // A plain page, the two-digit Vimeo id and an http link are all refused, and the screen
        // closes.
        assertTrue(media("video", "https://news.example/v/page.html").isFinishing());
        assertTrue(media("video", "https://vimeo.com/12").isFinishing());
        assertTrue(media("video", "http://news.example/v/clip.mp4").isFinishing());

        MediaActivity youtube = media("video", "https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=3");
        // The t parameter is dropped and the player is loaded from the nocookie host.
        assertTrue(page(youtube).contains("src=\"https://www.youtube-nocookie.com/embed/dQw4w9WgXcQ?playsinline=1&autoplay=1\""));
        int children = youtube.rootLayout.getChildCount();
        // The second-to-last child of the root opens the YouTube app with the bare watch link.
        youtube.rootLayout.getChildAt(children - 2).performClick();
        Intent app = shadowOf(youtube).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", app.getDataString());
        assertEquals("com.google.android.youtube", app.getPackage());

        // The credit opens the about dialog, whose buttons reach the phone and e-mail apps.
        youtube.rootLayout.getChildAt(children - 1).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The dialog button's click is delivered through the main looper, so idle it before
        // reading the started intent.
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_DIAL, shadowOf(youtube).getNextStartedActivity().getAction());
        youtube.rootLayout.getChildAt(children - 1).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("mailto", shadowOf(youtube).getNextStartedActivity().getData().getScheme());

        AtomicBoolean hidden = new AtomicBoolean();
        shadowOf(youtube.webView).getWebChromeClient().onShowCustomView(new View(youtube), () -> hidden.set(true));
        // Showing a fullscreen custom view hides the normal layout.
        assertEquals(View.GONE, youtube.rootLayout.getVisibility());
        // The first back only hides the custom view; the second one closes the screen.
        youtube.backInvokedCallback.onBackInvoked();
        assertTrue(hidden.get());
        assertFalse(youtube.isFinishing());
        youtube.backInvokedCallback.onBackInvoked();
        assertTrue(youtube.isFinishing());
    }

    @Test
    public void youtubeIdsAreFoundInEveryLinkForm() {
        String id = "dQw4w9WgXcQ";
        // One link per path: youtu.be with a trailing part, /watch's v (on a mixed-case host), a path prefix.
        for (String link : new String[]{"https://youtu.be/" + id + "/x?t=1", "https://M.YouTube.com/watch?feature=a&v=" + id,
                "https://youtube.com/embed/" + id}) {
            // The link is passed as the assertion message, so a failure names the form that broke.
            assertEquals(link, id, ContentUtils.extractYoutubeId(link));
        }
        for (String link : new String[]{"http://youtu.be/" + id, "https://youtu.be/", "https://www.youtube.com/watch?v=" + id + "x",
                "https://www.youtube.com/channel/" + id, "https://youtube.com.evil.example/embed/" + id, null}) {
            // String.valueOf keeps the message non-null for the null link.
            assertEquals(String.valueOf(link), "", ContentUtils.extractYoutubeId(link));
        }
    }

    @Test
    public void htmlEscapeKeepsAttributesClosed() {
        // An existing "&amp;" is escaped again and the single quote is left as it is, so
        // attributes must be double-quoted, as the img tag is.
        assertEquals("a&amp;amp;b&quot;&lt;i&gt;'", MediaActivity.escapeHtml("a&amp;b\"<i>'"));
    }
}

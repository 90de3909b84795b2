package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.imagecache.ImageCache;

/** The rules offline reading rests on: image choice, entities, cover revision, the version merge and the caps. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRulesTest {
    /**
     * Relative image paths in the post bodies resolve against this link, so "f.jpg" becomes LINK +
     * "f.jpg" while "/up/..." resolves against the host.
     */
    static final String LINK = "https://news.example/2026/12/12/p/";
    Application app;

    @Before
    public void setUp() {
        // The image cache is held in a static field, so it is cleared to make each test build a
        // fresh one for this test's application.
        CacheDatabase.imageCache = null;
        app = RuntimeEnvironment.getApplication();
    }

    JSONObject process(JSONObject post) throws Exception {
        return OfflineStore.processPost(app, post.toString(), new JSONArray(), false);
    }

    static JSONObject post(int id, String html) throws Exception {
        return new JSONObject().put("id", id).put("link", LINK).put("content", new JSONObject().put("rendered", html));
    }

    @Test
    public void bodyImagesTakeTheBestSourceAndDecodedAttributes() throws Exception {
        // Width candidates lose above a limit between 1700 and 2000 wherever they stand: 1200w
        // beats 300w and 2000w, and 1700w beats 2400w. data-srcset outranks srcset, data-src
        // outranks src, the fragment is dropped, and "$1 \" must come through literally.
        String html = "<img srcset=\"/up/a-300.jpg 300w, /up/a-1200.jpg 1200w, /up/a-2000.jpg 2000w\" src=\"/up/a.jpg\" alt=\"A &amp; B\" width=\"640\" height=\"auto\" class=\"wp\">"
                + "<img data-srcset=\"/up/b-2x.jpg 2x, /up/b-3x.jpg 3x\" srcset=\"/up/c.jpg 100w\">"
                + "<img srcset=\"/up/d-2400.jpg 2400w, /up/d-1700.jpg 1700w\">"
                + "<img data-src=\"/up/e.jpg?w=1&#038;h=2#top\" src=\"/up/blank.gif\">"
                + "<picture><source srcset=\"/up/f.webp\"><img src='f.jpg' alt='$1 \\'></picture>";
        JSONObject saved = process(post(1, html));
        // Only src, alt and width survive, so height="auto", class and picture sources are gone. A
        // missing alt becomes "", and every image gains loading="lazy".
        assertEquals("<img src=\"https://news.example/up/a-1200.jpg\" alt=\"A &amp; B\" width=\"640\" loading=\"lazy\">"
                + "<img src=\"https://news.example/up/b-2x.jpg\" alt=\"\" loading=\"lazy\">"
                + "<img src=\"https://news.example/up/d-1700.jpg\" alt=\"\" loading=\"lazy\">"
                + "<img src=\"https://news.example/up/e.jpg?w=1&amp;h=2\" alt=\"\" loading=\"lazy\">"
                + "<picture><img src=\"" + LINK + "f.jpg\" alt=\"$1 \\\" loading=\"lazy\"></picture>",
                saved.getJSONObject("content").getString("rendered"));
        // Nothing is cached yet, so all five images are missing and listed in body order. The
        // stored URL is decoded, with "&" rather than "&amp;".
        JSONObject manifest = saved.getJSONObject("_offline72");
        assertEquals(5, manifest.getInt("expected"));
        assertEquals("https://news.example/up/e.jpg?w=1&h=2", manifest.getJSONArray("missing").getString(3));
        assertFalse(manifest.getBoolean("complete"));
        assertFalse(manifest.has("featured"));

        // 1114112 is one past the highest Unicode code point, and 99999999999 overflows an int, so
        // both stay as written.
        assertEquals("A&\"'\u00e9&#1114112;&#99999999999;", HtmlUtils.decodeEntities("&#x41;&amp;&quot;&#039;&#233;&#1114112;&#99999999999;"));
        // Decoding is a single pass: "&amp;#60;" yields "&#60;", not "<".
        assertEquals("&#60; &amp;", HtmlUtils.decodeEntities("&amp;#60; &#38;amp;"));
    }

    @Test
    public void coverComesFromTheReaderImageWithItsRevisionElseFromFeaturedSizes() throws Exception {
        // A hex revision removes every existing rev parameter, keeps the others in order and
        // appends rev at the end.
        JSONObject post = post(2, "<p>x</p>").put("nabaa_image",
                new JSONObject().put("reader_url", "/up/cover.jpg?rev=old&w=2&rev=older").put("revision", "0123456789abcdef"));
        assertEquals("https://news.example/up/cover.jpg?w=2&rev=0123456789abcdef",
                process(post).getJSONObject("_offline72").getJSONArray("missing").getString(0));

        // A revision that is not hex leaves the reader URL exactly as given, old rev parameters
        // included.
        post.getJSONObject("nabaa_image").put("revision", "NOT-HEX-REVISION");
        assertEquals("https://news.example/up/cover.jpg?rev=old&w=2&rev=older",
                process(post).getJSONObject("_offline72").getJSONArray("missing").getString(0));

        // Among featured sizes, large beats medium and an empty source_url is passed over. Without
        // media_details the full source_url is used.
        JSONObject sizes = new JSONObject().put("medium", new JSONObject().put("source_url", "/up/m.jpg"))
                .put("large", new JSONObject().put("source_url", "/up/l.jpg")).put("nabaa-reader", new JSONObject().put("source_url", ""));
        JSONObject featured = new JSONObject().put("source_url", "/up/full.jpg").put("media_details", new JSONObject().put("sizes", sizes));
        post.remove("nabaa_image");
        post.put("_embedded", new JSONObject().put("wp:featuredmedia", new JSONArray().put(featured)));
        assertEquals("https://news.example/up/l.jpg", process(post).getJSONObject("_offline72").getJSONArray("missing").getString(0));
        featured.remove("media_details");
        assertEquals("https://news.example/up/full.jpg", process(post).getJSONObject("_offline72").getJSONArray("missing").getString(0));

        // The body has no images, so caching the cover alone makes the post complete and records
        // it as featured.
        CacheDatabase.getImageCache(app).save("https://news.example/up/full.jpg", OfflineTest.JPEG);
        JSONObject manifest = process(post).getJSONObject("_offline72");
        assertTrue(manifest.getBoolean("complete"));
        assertEquals("https://news.example/up/full.jpg", manifest.getString("featured"));
    }

    @Test
    public void anIncompleteFreshCopyNeverReplacesACompleteOne() throws Exception {
        // An incomplete copy never replaces a complete body. Its version, modified_gmt and title
        // are still kept under _latest75, in that order.
        JSONObject complete = post(3, "<p>full</p>").put("_offline72", new JSONObject().put("complete", true));
        OfflineStore.mergeLatestVersion(app, complete);
        JSONObject title = new JSONObject().put("rendered", "new");
        OfflineStore.mergeLatestVersion(app, post(3, "<p>partial</p>").put("ncc_version75", "v2").put("modified_gmt", "2026-12-12T10:00:00")
                .put("title", title).put("_offline72", new JSONObject().put("complete", false)));
        JSONObject kept = new JSONObject(OfflineStore.readPostJson(app, 3));
        assertEquals("<p>full</p>", kept.getJSONObject("content").getString("rendered"));
        assertEquals("{\"version\":\"v2\",\"modified_gmt\":\"2026-12-12T10:00:00\",\"title\":{\"rendered\":\"new\"}}", kept.getJSONObject("_latest75").toString());

        // A newer complete copy replaces the body and drops _latest75. An incomplete copy may
        // replace another incomplete one.
        OfflineStore.mergeLatestVersion(app, post(3, "<p>newer</p>").put("_offline72", new JSONObject().put("complete", true)));
        assertFalse(new JSONObject(OfflineStore.readPostJson(app, 3)).has("_latest75"));
        OfflineStore.mergeLatestVersion(app, post(30, "<p>partial</p>").put("_offline72", new JSONObject().put("complete", false)));
        OfflineStore.mergeLatestVersion(app, post(30, "<p>again</p>").put("_offline72", new JSONObject().put("complete", false)));
        assertEquals("<p>again</p>", new JSONObject(OfflineStore.readPostJson(app, 30)).getJSONObject("content").getString("rendered"));
    }

    @Test
    public void storageAndSizeCapsHold() throws Exception {
        // Just over three million characters is past the write cap. The write must throw and leave
        // no partial post-4.json behind.
        String big = new String(new char[3_000_001]).replace('\0', 'x');
        try {
            OfflineStore.writePostFile(app, new JSONObject().put("id", 4).put("text", big));
            throw new AssertionError("an oversized post was written");
        } catch (IOException expected) {
            assertFalse(new File(OfflineStore.offlineDir(app), "post-4.json").exists());
        }
        // A file that size placed on disk directly reads back as "".
        Files.write(new File(OfflineStore.offlineDir(app), "post-4.json").toPath(), big.getBytes("UTF-8"));
        assertEquals("", OfflineStore.readPostJson(app, 4));

        // A body over two million characters, a link on another host and an id of 0 are each
        // refused. None of them leaves a file, so post-4.json stays the only entry.
        assertNull(OfflineStore.processPost(app, post(5, big.substring(0, 2_000_001)).toString(), new JSONArray(), false));
        assertNull(process(post(5, "<p>x</p>").put("link", "https://elsewhere.example/p/")));
        assertNull(process(post(5, "<p>x</p>").put("id", 0)));
        assertEquals(1, OfflineStore.offlineDir(app).list().length);

        ImageCache cache = CacheDatabase.getImageCache(app);
        // The image cache takes only https URLs without user info. Host case and fragments do not
        // change the key, and an explicit port is not a valid id.
        assertNull(cache.save("http://news.example/up/plain.jpg", OfflineTest.JPEG));
        assertNull(cache.save("https://user@news.example/up/u.jpg", OfflineTest.JPEG));
        assertEquals(cache.save("https://NEWS.example/up/a.jpg#frag", OfflineTest.JPEG), cache.find("https://news.example/up/a.jpg"));
        assertFalse(CacheDatabase.isValidId("https://news.example:8443/up/a.jpg"));
    }
}

package ma.nabaa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import site.SiteHost;

/** handleIntent: every kind of intent the main screen is opened with, at start and through onNewIntent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pages.Scripts.class)
public class IntentHandlingTest {
    /**
     * The toast text expected whenever a link is refused.
     */
    static final String REFUSED = "تعذر فتح هذا الرابط داخل التطبيق.";


    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Pages.site();
        app = RuntimeEnvironment.getApplication();
    }

    Intent main() {
        return new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class);
    }

    Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity.class);
    }

    /**
     * setup() takes the screen through create, start and resume. The page counts as loaded only
     * after load().
     */
    void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Reporting the page as finished releases any intent that was held until load.
     */
    void load() {
        Pages.finish(activity.webView);
    }

    /**
     * Delivers the intent as Android does to the running singleTask screen; returns the scripts of handleIntent's
     * kinds it sent (the pause/resume and news broadcasts send their own state scripts around them).
     */
    List<String> deliver(Intent intent) {
        Pages.Scripts.sent.clear();
        controller.newIntent(intent);
        List<String> sent = new ArrayList<>(Pages.Scripts.sent);
        // Only scripts that begin with one of handleIntent's entry points are kept. (?s) lets the
        // dot match across newlines in multi-line scripts.
        sent.removeIf(script -> !script.matches("(?s)window\\.(N64Open|N67OpenNotice|N55OpenLink|openPostById|openMonitorSettings|route)\\b.*"));
        return sent;
    }

    static List<String> one(String script) {
        List<String> list = new ArrayList<>();
        list.add(script);
        return list;
    }

    @Test
    public void anIntentBeforeThePageWaitsForItAndActsOnce() {
        start(main().putExtra("article_id", 7));
        // An intent arriving before load replaces the screen's intent and sends nothing yet.
        controller.newIntent(main().putExtra("breaking_title", "عاجل"));
        assertFalse(Pages.Scripts.sent.stream().anyMatch(s -> s.contains("N67OpenNotice")));
        assertTrue(activity.getIntent().hasExtra("breaking_title"));

        // Loading acts on the pending intent exactly once and strips its extra. A later
        // handleIntent or a pause/resume therefore does not open it again.
        load();
        assertTrue(activity.pageLoaded);
        assertEquals(1, Pages.Scripts.sent.stream()
                .filter(s -> s.equals("window.N67OpenNotice&&window.N67OpenNotice(\"\",\"عاجل\",\"\")")).count());
        assertFalse(activity.getIntent().hasExtra("breaking_title"));
        Pages.Scripts.sent.clear();
        activity.handleIntent();
        controller.pause().resume();
        assertFalse(Pages.Scripts.sent.stream().anyMatch(s -> s.contains("N67OpenNotice")));
    }

    @Test
    public void eachIntentKindReachesThePage() {
        start(main());
        load();
        assertEquals(one("window.N64Open&&window.N64Open(\"weather\")"),
                deliver(main().putExtra("open_context64", "weather")));
        // Quotes in the title are escaped as a JSON string, so the title cannot close the script
        // argument.
        assertEquals(one("window.N67OpenNotice&&window.N67OpenNotice(\"breaking-1-k\",\"خبر \\\"عاجل\\\"\"," + JSONObject.quote("https://nabaa.ma/a") + ")"),
                deliver(main().putExtra("breaking_title", "خبر \"عاجل\"")
                        .putExtra("breaking_url", "https://nabaa.ma/a").putExtra("notification_key67", "breaking-1-k")));
        assertEquals(one("window.openPostById(5)"), deliver(main().putExtra("article_id", 5)));
        // An article_id of 0 counts as no article, so open_monitor is used instead.
        assertEquals(one("window.openMonitorSettings()"),
                deliver(main().putExtra("article_id", 0).putExtra("open_monitor", true)));
        // A negative id is ignored as well, and the home category routes to home.
        assertEquals(one("window.route('home')"),
                deliver(main().putExtra("article_id", -3).addCategory(Intent.CATEGORY_HOME)));
        // A plain main intent sends no script.
        assertEquals(new ArrayList<String>(), deliver(main()));
    }

    @Test
    public void anUnknownContextOpensPrayer() {
        start(main());
        load();
        // An unrecognised context value is never placed in the script. It is replaced by "prayer",
        // and the extra is removed.
        assertEquals(one("window.N64Open&&window.N64Open(\"prayer\")"),
                deliver(main().putExtra("open_context64", "weather');alert(1)//")));
        assertFalse(activity.getIntent().hasExtra("open_context64"));
    }

    @Test
    public void viewLinksGoToTheArticleTheEditorsThePortalOrTheToast() {
        start(main());
        load();
        assertEquals(one("window.N55OpenLink&&window.N55OpenLink(" + JSONObject.quote("https://nabaa.ma/2024/05/story") + ")"),
                deliver(view("https://www.nabaa.ma/2024/05/story#top")));
        assertNull(activity.getIntent().getData());
        // The custom scheme carries the article link percent-encoded in its url parameter.
        assertEquals(one("window.N55OpenLink&&window.N55OpenLink(" + JSONObject.quote("https://nabaa.ma/a?p=1") + ")"),
                deliver(view("nabaa://open?url=https%3A%2F%2Fnabaa.ma%2Fa%3Fp%3D1")));

        // Admin paths are handed to the editors package and never reach the page.
        assertTrue(deliver(view("https://nabaa.ma/wp-admin/post.php?post=3")).isEmpty());
        Intent editors = shadowOf(activity).getNextStartedActivity();
        assertEquals("ma.nabaa.editors", editors.getPackage());

        // This query opens the portal screen with the full link unchanged.
        assertTrue(deliver(view("https://nabaa.ma/apps/?nabaa_app=1")).isEmpty());
        Intent portal = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortalActivity.class.getName(), portal.getComponent().getClassName());
        assertEquals("https://nabaa.ma/apps/?nabaa_app=1", portal.getStringExtra("url"));

        // A foreign host gets only the refusal toast, and nothing is started.
        assertTrue(deliver(view("https://other.example/2024/05/story")).isEmpty());
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksRefusedBySafeArticleUrlNeverReachThePage() {
        start(main());
        load();
        // These are refused even in upper case, as are an explicit port, user info in the
        // authority, and a custom-scheme host other than "open".
        String[] refused = {
                "https://nabaa.ma/WP-content/uploads/a.pdf",
                "https://nabaa.ma/files/nabaa.APK",
                "https://nabaa.ma/?rest_route=/wp/v2/users",
                "https://nabaa.ma:8443/2024/05/story",
                "https://user@nabaa.ma/2024/05/story",
                "nabaa://elsewhere?url=https%3A%2F%2Fnabaa.ma%2Fa",
        };
        for (String link : refused) {
            // The toast is reset before each link, so a refusal is checked for that link alone.
            ShadowToast.reset();
            assertEquals(link, new ArrayList<String>(), deliver(view(link)));
            assertEquals(link, REFUSED, ShadowToast.getTextOfLatestToast());
        }
    }
}

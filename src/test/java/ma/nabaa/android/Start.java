package ma.nabaa.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import site.SiteHost;

/** The start: launches the app as Android would, under Robolectric, and prints what its screen holds. */
public final class Start {
    /**
     * Runs Screen under JUnitCore so Robolectric's runner sets up the Android environment. The
     * exit code is 0 only if it passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void start() throws Exception {
            SiteHost.install();
            // The path is relative, so this must run from the project root.
            JSONArray posts = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/site/posts.json")), StandardCharsets.UTF_8));
            for (int i = 0; i < posts.length(); i++) SiteHost.addPost(posts.getJSONObject(i));

            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // Robolectric's WebView only records the URL, so the page is fetched through Pages.
            String url = shadowOf(activity.webView).getLastLoadedUrl();
            WebResourceResponse page = Pages.serve(activity.webView, url);
            String html = MainActivityStartTest.read(page.getData());
            System.out.println("started: " + activity.getComponentName().flattenToShortString());
            System.out.println("screen at start:");
            print(activity.rootLayout, "  ");
            System.out.println("page: " + url + " -> " + page.getMimeType() + ", " + html.length() + " chars, title "
                    + html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
            Pages.finish(activity.webView, url);
            // Lets delayed main-thread work, such as the splash, run for one second.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println("page loaded: " + activity.pageLoaded);
            System.out.println("screen after the splash:");
            print(activity.rootLayout, "  ");
            // The page asks for the news on load; the bridge answers with the snapshot and refreshes it from the site.
            app.ads.WebAppBridge bridge = (app.ads.WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("NabaaNative");
            bridge.peekNews();
            // Waits up to 100 × 50 ms = 5 s for the refresh to record its check time.
            for (int i = 0; i < 100 && MainActivity.getPrefs(activity).getLong("last_check", 0) == 0; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            JSONArray news = new JSONArray(bridge.peekNews());
            System.out.println("headlines (" + news.length() + "):");
            // A post without a title object throws here; a missing "rendered" prints an empty
            // line.
            for (int i = 0; i < news.length(); i++) System.out.println("  " + news.getJSONObject(i).getJSONObject("title").optString("rendered"));
        }

        private static void print(View view, String indent) {
            // Only TextViews show text. "(hidden)" covers both INVISIBLE and GONE.
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + text
                    + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

package ma.nabaa.android;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import site.SiteHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Drives a WebView's own client the way the WebView engine would, which Robolectric does not run. */
public final class Pages {
    /**
     * Holds only static helpers; no instances.
     */
    private Pages() {}

    /** Keeps every script the page is sent, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Synchronized so it can be filled and read from different threads; iterating still needs
         * the lock, as last() holds it.
         */
        public static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            sent.add(script);
            // Calling super keeps Robolectric's own last-script and callback records, which the
            // tests also read.
            super.evaluateJavascript(script, callback);
        }
    }

    public static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";

    /** A fresh site whose push config is reachable and disabled, so the start's push sync ends at once. */
    public static void site() throws java.io.IOException {
        SiteHost.install();
        SiteHost.clear();
        // The key is the rest route exactly as the app requests it, with its slashes
        // percent-encoded.
        SiteHost.put("https://news.example/index.php?rest_route=%2Fnews-push%2Fv1%2Fconfig", "{\"enabled\":false}");
        // Scripts from an earlier test would otherwise match last().
        Scripts.sent.clear();
    }

    /** Runs the main looper, then checks, until the app's background work makes the condition hold; fails after 10 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Posted work runs before every check, so callbacks queued by background threads are
            // seen.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                // A short pause lets background threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than a silent early return.
                throw new AssertionError(e);
            }
        }
    }

    /** The latest script recorded by Scripts that starts with prefix, or null. */
    public static String last(String prefix) {
        synchronized (Scripts.sent) {
            // Searched newest first, so the latest matching script wins.
            for (int i = Scripts.sent.size() - 1; i >= 0; i--) {
                if (Scripts.sent.get(i).startsWith(prefix)) return Scripts.sent.get(i);
            }
        }
        return null;
    }

    /** The index page finished loading, as the engine reports it. */
    public static void finish(WebView view) {
        finish(view, INDEX);
    }

    public static WebResourceResponse serve(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url));
    }

    static void finish(WebView view, String url) {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // The request looks like a user-initiated main-frame GET with no headers.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

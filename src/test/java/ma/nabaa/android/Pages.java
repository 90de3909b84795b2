package ma.nabaa.android;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

/** Drives a WebView's own client the way the WebView engine would, which Robolectric does not run. */
final class Pages {
    private Pages() {}

    static WebResourceResponse serve(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url));
    }

    static void finish(WebView view, String url) {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

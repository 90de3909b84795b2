package app.ads;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import ma.nabaa.android.MainActivity;

/**
 * MainActivity's WebViewClient (kind 3). The page lives at https://appassets.androidplatform.net/assets/
 * and is served from the app's assets, an image the offline cache holds from its file; every other
 * navigation of the main frame leaves through MainActivity.openExternalLink.
 */
public final class MainPageClient extends WebViewClient {
    public static final String ASSET_ROOT = "https://appassets.androidplatform.net/assets/";
    public final int kind;
    public final MainActivity activity;

    public MainPageClient(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // The asset host and cached images are answered here; the rest loads as the WebView would load it.
        if (!"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost())) return cachedImage(request);
        String path = uri.getPath();
        // Anything outside /assets/, or a path climbing out of it, gets the empty answer as a 404.
        if (path == null || !path.startsWith("/assets/") || path.length() == 8 || path.contains("..") || path.contains("//")) return notFound();
        // 8 is the length of "/assets/", so "/assets/css/a.css" opens the asset "css/a.css".
        String name = path.substring(8);
        try {
            // A missing asset throws here and is answered as a 404 by the catch below.
            InputStream stream = activity.getAssets().open(name);
            String type = mimeType(name);
            // A charset is named only for text-like types: "text/html" gets UTF-8, while images
            // get none.
            return new WebResourceResponse(type, type.startsWith("text/") || type.endsWith("json")
                    || type.endsWith("javascript") || type.endsWith("+xml") ? "UTF-8" : null, stream);
        } catch (Exception e) {
            return notFound();
        }
    }

    private WebResourceResponse cachedImage(WebResourceRequest request) {
        // Only GET requests are looked up in the image cache. A null answer lets the WebView fetch
        // the URL itself.
        File file = "GET".equals(request.getMethod()) ? CacheDatabase.getImageCache(activity).find(request.getUrl().toString()) : null;
        try {
            // String.valueOf turns a URL without a last segment into "null", so mimeType never
            // gets a null name.
            return file == null ? null : new WebResourceResponse(mimeType(String.valueOf(request.getUrl().getLastPathSegment())), null, new FileInputStream(file));
        } catch (IOException e) {
            // A file that cannot be opened after the lookup also falls back to the WebView's own
            // load.
            return null;
        }
    }

    private WebResourceResponse notFound() {
        WebResourceResponse response = MainActivity.emptyResponse(activity);
        response.setStatusCodeAndReasonPhrase(404, "Not Found");
        return response;
    }

    // The type by file extension; unknown extensions are plain bytes.
    public static String mimeType(String name) {
        // The type is guessed from the name alone, for example "index.html" gives "text/html".
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Frames inside the page keep their own navigation; only the page itself is guarded.
        return request.isForMainFrame() && leavesPage(request.getUrl().toString());
    }

    private boolean leavesPage(String url) {
        // Only URLs under the asset root stay in the WebView; a null URL also goes to
        // openExternalLink.
        if (url != null && url.startsWith(ASSET_ROOT)) return false;
        MainActivity.openExternalLink(activity, url);
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Pages outside the asset root, or a load finishing after destroy, never set pageLoaded.
        if (activity.destroyed || url == null || !url.startsWith(ASSET_ROOT)) return;
        // The page is ready: what waited for it (a pending intent, the state pushes) runs now.
        activity.pageLoaded = true;
        activity.handleIntent();
        activity.sendMonitorState();
        activity.sendBackgroundState();
    }
}

package app.ads;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.imagecache.TaskRunnable;

/** The print view's client: once the article has loaded, printing is posted (TaskRunnable's default case). */
public final class PrintPageClient extends WebViewClient {
    public final MediaController controller;
    public final String title;

    public PrintPageClient(MediaController controller, String title) {
        this.controller = controller;
        this.title = title;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The printed copy never navigates.
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Every finished load posts one task with this view and title, so printing starts after
        // onPageFinished has returned.
        controller.handler.post(new TaskRunnable(7, this, view, title));
    }
}

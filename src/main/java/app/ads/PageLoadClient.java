package app.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ma.nabaa.android.MediaActivity;
import ma.nabaa.android.PortalActivity;

/**
 * WebViewClient of the media viewer (kind 0, target is the info text) and of the portal (kind 1,
 * target is the print button).
 */
public final class PageLoadClient extends WebViewClient {
    public final Activity activity;
    public final View target;
    public final int kind;

    public PageLoadClient(Activity activity, View target, int kind) {
        this.activity = activity;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Embedded frames keep their own navigation.
        return request.isForMainFrame() && overrides(request.getUrl().toString());
    }

    // The media page is a fixed document and never navigates; the portal asks handleUrl.
    private boolean overrides(String url) {
        // For kind 0 every main-frame navigation is blocked, so the media page stays on its
        // document.
        return kind == 0 || PortalActivity.handleUrl((PortalActivity) activity, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The media screen has no bar to update when a load starts.
        if (kind == 0) return;
        PortalActivity portal = (PortalActivity) activity;
        if (portal.progressBar != null) {
            portal.progressBar.setProgress(0);
            portal.progressBar.setVisibility(View.VISIBLE);
        }
        // The bar is updated at start and again at finish, since a redirect can change the URL in
        // between.
        showPage(portal, url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (kind == 0) {
            MediaActivity media = (MediaActivity) activity;
            if (media.progressBar != null) media.progressBar.setVisibility(View.GONE);
            return;
        }
        PortalActivity portal = (PortalActivity) activity;
        if (portal.progressBar != null) portal.progressBar.setVisibility(View.GONE);
        showPage(portal, url);
        // A join link asked for the register tab: the page opens it, and says true once done.
        if (portal.registerTab) {
            // The script returns false when no register tab is found, and the result goes to
            // JsValueCallback kind 1.
            view.evaluateJavascript("(function(){var t=document.querySelector('[data-tab=\"register\"],a[href*=\"tab=register\"],a[href$=\"#tab-register\"],#tab-register');"
                    + "if(!t)return false;t.click();return true;})()", new JsValueCallback(1, this));
        }
    }

    // Title and host in the bar; the print button only on voice-print pages.
    private void showPage(PortalActivity portal, String url) {
        if (portal.titleView != null) portal.titleView.setText(PortalActivity.portalTitle(portal, url));
        // For the portal the target is the print button, shown only on voice-print pages.
        target.setVisibility(PortalActivity.isVoicePrintPost(url) ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed subresources such as images are ignored; only a failed page shows a message.
        if (!request.isForMainFrame()) return;
        if (kind == 0) {
            MediaActivity media = (MediaActivity) activity;
            if (media.progressBar != null) media.progressBar.setVisibility(View.GONE);
            ((TextView) target).setText("تعذر تحميل المقطع؛ تحقق من الاتصال أو افتحه على YouTube.");
            // The info text is replaced by the error and made visible even if it was hidden.
            target.setVisibility(View.VISIBLE);
        } else {
            PortalActivity portal = (PortalActivity) activity;
            if (portal.progressBar != null) portal.progressBar.setVisibility(View.GONE);
            portal.showMessage("تعذر تحميل الصفحة؛ تحقق من الاتصال ثم اضغط تحديث.");
        }
    }
}

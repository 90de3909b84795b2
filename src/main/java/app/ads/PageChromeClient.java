package app.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.MediaActivity;
import ma.nabaa.android.PortalActivity;

/**
 * The WebChromeClient of the three web screens, by kind: 1 MainActivity, 2 MediaActivity,
 * 3 PortalActivity. File chooser (Main 96, Portal 52), fullscreen video (Media, Portal), progress
 * (Media, Portal), the Portal title and the JS dialogs.
 */
public final class PageChromeClient extends WebChromeClient {
    public final Activity activity;
    public final int kind;

    public PageChromeClient(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Returning false tells the WebView no chooser was shown. The media screen never takes
        // files.
        if (kind == 2 || activity.isFinishing()) return false;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        String[] types = params == null ? null : params.getAcceptTypes();
        String type = types != null && types.length == 1 && types[0] != null && types[0].contains("/") ? types[0] : "*/*";
        intent.setType(type);
        // With several accepted types, the list goes along as EXTRA_MIME_TYPES so the picker can
        // still narrow the choice.
        if (type.equals("*/*") && types != null && types.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        // The main page takes one file; the portal may take several (up to 16, checked on return).
        boolean multiple = kind == 3 && params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        try {
            if (kind == 1) {
                MainActivity main = (MainActivity) activity;
                // A chooser still waiting is answered first, since the WebView expects one answer each.
                if (main.filePathCallback != null) main.filePathCallback.onReceiveValue(null);
                main.filePathCallback = callback;
                main.startActivityForResult(intent, 96);
            } else {
                PortalActivity portal = (PortalActivity) activity;
                if (portal.filePathCallback != null) portal.filePathCallback.onReceiveValue(null);
                portal.filePathCallback = callback;
                portal.startActivityForResult(intent, 52);
            }
            return true;
        } catch (Exception e) {
            // If no picker could start, the stored callback is dropped and false hands the request
            // back to the WebView.
            if (kind == 1) ((MainActivity) activity).filePathCallback = null;
            else ((PortalActivity) activity).filePathCallback = null;
            return false;
        }
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        // Only the media and portal screens play video fullscreen; one custom view at a time.
        boolean busy = kind == 2 ? ((MediaActivity) activity).customView != null
                : kind != 3 || ((PortalActivity) activity).customView != null;
        if (busy || activity.isFinishing()) {
            // A refused view is reported as hidden at once, so the page does not stay in
            // fullscreen state.
            callback.onCustomViewHidden();
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The video is laid over the whole content, and the page's root is hidden below it.
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (kind == 2) {
            MediaActivity media = (MediaActivity) activity;
            media.customView = view;
            media.customViewCallback = callback;
            media.rootLayout.setVisibility(View.GONE);
        } else {
            PortalActivity portal = (PortalActivity) activity;
            portal.customView = view;
            portal.customViewCallback = callback;
            portal.rootLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onHideCustomView() {
        // Kind 1 never took a custom view, so there is nothing to hide.
        if (kind == 2) ((MediaActivity) activity).hideCustomView();
        else if (kind == 3) ((PortalActivity) activity).hideCustomView();
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        if (kind == 2) {
            MediaActivity media = (MediaActivity) activity;
            // The media screen only shows or hides its bar; the portal also sets the bar's value.
            if (media.progressBar != null) media.progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
        } else if (kind == 3) {
            PortalActivity portal = (PortalActivity) activity;
            if (portal.progressBar == null) return;
            portal.progressBar.setProgress(progress);
            portal.progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public final void onReceivedTitle(WebView view, String title) {
        if (kind == 3) {
            PortalActivity portal = (PortalActivity) activity;
            // The bar shows portalTitle of the current URL, not the title the page sends.
            if (portal.titleView != null) portal.titleView.setText(PortalActivity.portalTitle(portal, view.getUrl()));
        }
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return showDialog(message, result, false);
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return showDialog(message, result, true);
    }

    // Every dialog ends in confirm or cancel, so the page's script never waits forever.
    private boolean showDialog(String message, JsResult result, boolean confirm) {
        // A dialog cannot show on a closing activity, so the script gets a cancel instead.
        if (activity.isFinishing() || activity.isDestroyed()) {
            result.cancel();
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message == null ? "" : message)
                .setPositiveButton("حسناً", new JsResultClickListener(result, 0))
                .setOnCancelListener(new JsResultCancelListener(result));
        if (confirm) builder.setNegativeButton("إلغاء", new JsResultClickListener(result, 1));
        builder.show();
        return true;
    }
}

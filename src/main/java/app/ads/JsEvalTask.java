/*
 * Each run reads the activity's destroyed flag and webView when it runs, not when the task was
 * built, so a task queued before teardown does nothing. Every evaluation passes a null callback,
 * so the page's return values are discarded.
 */
package app.ads;

import android.webkit.WebView;

import ma.nabaa.android.MainActivity;

import org.json.JSONObject;

/* Evaluates one script per mode, skipping a destroyed activity or a missing WebView: modes 0 and 1 evaluate the script as is, mode 2 passes it to window.NccOfflineDone, and other modes pass it to window.N63ImageChanged while the page is loaded. */
public final class JsEvalTask implements Runnable {
    /**
     * 0 and 1 treat script as code; any other value treats it as data passed to a page function.
     */
    public final int mode;
    public final MainActivity activity;
    public final String script;

    public JsEvalTask(MainActivity activity, String script, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.script = script;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                // Checking destroyed before touching the WebView keeps a queued task from
                // evaluating into a torn-down activity.
                if (!activity.destroyed) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                }
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                if (!activity.destroyed) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                }
                break;
            }
            case 2: {
                MainActivity activity = this.activity;
                if (!activity.destroyed) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        webView.evaluateJavascript(
                                "window.NccOfflineDone&&window.NccOfflineDone(" + JSONObject.quote(script) + ")",
                                null);
                    }
                }
                break;
            }
            default: {
                MainActivity activity = this.activity;
                // This mode also needs pageLoaded, so image changes reported before the page
                // finishes loading are dropped, not queued.
                if (activity.pageLoaded && !activity.destroyed) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        webView.evaluateJavascript(
                                "window.N63ImageChanged&&window.N63ImageChanged(" + JSONObject.quote(script) + ")",
                                null);
                    }
                }
                break;
            }
        }
    }
}

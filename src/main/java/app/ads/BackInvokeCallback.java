package app.ads;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.MediaActivity;
import ma.nabaa.android.PortalActivity;

/* Back callback for three activities, selected by "kind": (0) MainActivity asks the page's back handler once the page is loaded, otherwise moves the task to the back; (1) MediaActivity closes the custom view or finishes; (2) PortalActivity.handleBack. */
public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final int kind;
    public final Activity activity;

    public BackInvokeCallback(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.activity;
                // Before the page loads there is no back handler to call, so the app goes to the
                // background instead.
                if (!activity.pageLoaded) {
                    activity.moveTaskToBack(true);
                } else {
                    // The result is handled by JsValueCallback mode 0, which backgrounds the app
                    // unless the page returns "true".
                    activity.webView.evaluateJavascript("window.handleAndroidBack()", new JsValueCallback(0, activity));
                }
                break;
            }
            case 1: {
                MediaActivity activity = (MediaActivity) this.activity;
                // While a custom view is shown, back first leaves that view instead of closing the
                // activity.
                if (activity.customView != null) {
                    activity.hideCustomView();
                } else {
                    activity.finish();
                }
                break;
            }
            default: {
                ((PortalActivity) activity).handleBack();
                break;
            }
        }
    }
}

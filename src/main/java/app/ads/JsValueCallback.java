package app.ads;

import android.app.Activity;
import android.webkit.ValueCallback;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.PortalActivity;

/* Receives evaluateJavascript results, selected by mode: mode 0 moves MainActivity's task to the back unless the page handled the back press ("true"); other modes clear PortalActivity.registerTab when the page returns "true". */
public final class JsValueCallback implements ValueCallback {
    public final int mode;
    public final Object target;

    public JsValueCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onReceiveValue(Object result) {
        switch (mode) {
            case 0: {
                Activity activity = (MainActivity) target;
                // The script result arrives as JSON text, so a boolean true is the string "true";
                // null or any other value counts as not handled.
                if (!"true".equals((String) result)) {
                    activity.moveTaskToBack(true);
                }
                break;
            }
            default: {
                // In this mode the target is a PageLoadClient, not an activity.
                PageLoadClient client = (PageLoadClient) target;
                if ("true".equals((String) result)) {
                    ((PortalActivity) client.activity).registerTab = false;
                }
                break;
            }
        }
    }
}

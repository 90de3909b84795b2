/*
 * Cancels the waiting WebView JavaScript dialog result when its Android dialog is cancelled, so
 * the page gets an answer.
 */
package app.ads;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener{
    public final JsResult result;
    public JsResultCancelListener(JsResult result){this.result=result;}
    @Override public final void onCancel(DialogInterface dialog){result.cancel();}
}

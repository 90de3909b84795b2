/*
 * Answers a WebView JavaScript dialog from a dialog button: a listener built with which 0
 * confirms, and any other value cancels, whatever button id arrives.
 */
package app.ads;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener{
    public final int which;public final JsResult result;
    public JsResultClickListener(JsResult result,int which){this.which=which;this.result=result;}
    @Override public final void onClick(DialogInterface dialog,int id){if(which==0)result.confirm();else result.cancel();}
}

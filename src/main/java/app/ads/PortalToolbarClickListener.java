/*
 * Toolbar click handler whose action code selects printing, back navigation, closing the activity
 * or reloading the page.
 */
package app.ads;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;

import ma.nabaa.android.PortalActivity;

public final class PortalToolbarClickListener implements View.OnClickListener{
    public final int action;public final PortalActivity activity;
    public PortalToolbarClickListener(PortalActivity activity,int action){this.action=action;this.activity=activity;}
    @Override public final void onClick(View view){
        switch(action){
            // Printing is offered only for pages that isVoicePrintPost accepts; it prints on A4 and
            // shows a toast on failure.
            case 0: if(activity.webView!=null&&PortalActivity.isVoicePrintPost(activity.webView.getUrl())){try{PrintManager manager=(PrintManager)activity.getSystemService(Context.PRINT_SERVICE);if(manager!=null)manager.print("Daily-Regional-Press-File",activity.webView.createPrintDocumentAdapter("Daily-Regional-Press-File"),new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());}catch(Exception ignored){activity.showMessage("تعذرت الطباعة. استخدم المتصفح لحفظ PDF.");}}break;
            case 1: activity.handleBack();break;
            case 2: activity.finish();break;
            // Any code other than 0, 1 or 2 reloads the WebView.
            default: activity.webView.reload();break;
        }
    }
}

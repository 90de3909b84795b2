/*
 * Click handler whose behaviour is set by an action code fixed at construction, with the payload
 * cast to match: a ResolveInfo to launch another app, or a String otherwise.
 */
package app.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import ma.nabaa.android.MediaActivity;
import ma.nabaa.android.PortalActivity;

public final class ActivityClickListener implements View.OnClickListener{
    public final int action;public final Activity activity;public final Object payload;
    public ActivityClickListener(Activity activity,Object payload,int action){this.action=action;this.activity=activity;this.payload=payload;}
    @Override public final void onClick(View view){
        switch(action){
            // Action 0 starts the resolved launcher activity in a new task, and any launch failure
            // is swallowed without a message.
            case 0: try{activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(((ResolveInfo)payload).activityInfo.packageName,((ResolveInfo)payload).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));}catch(Exception ignored){}break;
            case 1: MediaActivity.openInYouTube((MediaActivity)activity,(String)payload);break;
            // Any code other than 0 or 1 opens the payload as a browsable URL, and on failure the
            // host activity is cast to PortalActivity to show the message.
            default: try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse((String)payload)).addCategory(Intent.CATEGORY_BROWSABLE));}catch(Exception ignored){((PortalActivity)activity).showMessage("لا يوجد تطبيق مناسب لفتح الرابط.");}break;
        }
    }
}

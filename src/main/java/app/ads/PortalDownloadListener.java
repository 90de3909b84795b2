/*
 * Handles WebView download requests: it checks the URL with OfflineStore.isOwnSiteUrl, rejects
 * other URLs with a message, and otherwise passes the URL and a guessed file name to a background
 * task on the activity's executor.
 */
package app.ads;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import app.imagecache.TaskRunnable;

import ma.nabaa.android.PortalActivity;

public final class PortalDownloadListener implements DownloadListener{
    public final PortalActivity activity;
    public PortalDownloadListener(PortalActivity activity){this.activity=activity;}
    @Override public final void onDownloadStart(String url,String userAgent,String contentDisposition,String mimeType,long length){
        String name=URLUtil.guessFileName(url,contentDisposition,mimeType);
        if(!OfflineStore.isOwnSiteUrl(url)){activity.showMessage("التنزيل متاح من نطاق الجريدة الآمن فقط.");return;}
        // Setting exitPending before queuing blocks further downloads while it stays set, and none
        // starts while cameraFile is held.
        if(!activity.exitPending&&activity.cameraFile==null){activity.exitPending=true;activity.showMessage("جارٍ تجهيز المستند…");activity.executor.execute(new TaskRunnable(4,activity,url,name));}
    }
}

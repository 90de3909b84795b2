/*
 * Connects a WebView page to ad consent state and to native banner views. The constructor adds a
 * full-size FrameLayout to the given parent for banners and reads consent information through the
 * consent SDK's internal classes. initAdsIfConsented checks the lifecycle flags and consent, then
 * either tells the page that ads are on or off through pushAdsEnabled, or starts a one-time
 * background setup. Banners are kept by key in insertion order in adViews.
 */
package app.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.internal.consent_sdk.a1_2;
import com.google.android.gms.internal.consent_sdk.c3;

import java.util.LinkedHashMap;

import ma.nabaa.android.MainActivity;

import admob.AdBannerView;

public final class AdConsentBridge{
    public final MainActivity activity;
    /**
     * Bound to the main looper, so work posted to it runs on the UI thread whichever thread posts
     * it.
     */
    public final Handler mainHandler=new Handler(Looper.getMainLooper());
    public final a1_2 consentInfo;
    public final WebView webView;
    public final FrameLayout container;
    public final LinkedHashMap<String,AdBannerView>adViews=new LinkedHashMap<>();
    public boolean ready,destroyed,adsAllowed,initStarted,hasLoaded,loading;
    public boolean firstRun=true;
    public String lastSentValue="";

    public AdConsentBridge(MainActivity activity,WebView webView,FrameLayout parent){
        this.activity=activity;
        this.webView=webView;
        container=new FrameLayout(activity);
        parent.addView(container,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        consentInfo=(a1_2)((c3)com.google.android.gms.internal.consent_sdk.b_2.o(activity).h).d();
    }

    public final void pushAdsEnabled(boolean enabled){
        if(destroyed)return;
        String value=Boolean.toString(enabled);
        // The enabled flag is only sent to the page when it changes; the privacy flag every time.
        if(!lastSentValue.equals(value)){
            lastSentValue=value;
            webView.evaluateJavascript("window.N54AdsEnabled&&window.N54AdsEnabled("+enabled+")",null);
        }
        webView.evaluateJavascript("window.N54AdPrivacy&&window.N54AdPrivacy("+(consentInfo.b()==3)+")",null);
    }

    /**
     * Only visible banners are hidden and paused, so calling this twice pauses each banner
     * once.
     */
    public final void hideAdViews(){for(AdBannerView adView:adViews.values())if(adView.getVisibility()==View.VISIBLE){adView.setVisibility(View.GONE);adView.pause();}}

    public final void initAdsIfConsented(){
        // The bridge must not be destroyed, must be marked ready, and consentInfo.a() must return
        // true; otherwise the page is told that ads are off.
        if(destroyed||!ready||!consentInfo.a()){pushAdsEnabled(false);return;}
        if(adsAllowed){pushAdsEnabled(true);return;}
        // initStarted is never reset here, so a second call while setup runs, or after it finishes
        // without adsAllowed set, does nothing.
        if(initStarted)return;
        initStarted=true;
        // Ad initialisation runs once, on its own background thread.
        new Thread(new SetupTask(this,3),"daily-ad-init").start();
    }
}

/*
 * Hosts an in-app browser screen that loads an HTTPS address taken from the launching intent,
 * under a toolbar and a thin progress bar. Other activities start it through openPortal. onCreate
 * closes at once for any address that fails isSafeHttpsUrl; otherwise it derives readerMode and
 * registerTab from the address, builds the views and hands page, chrome and download events to
 * helper listeners that hold this activity. Static helpers such as handleUrl and portalTitle work
 * on the public fields. File picks and camera captures come back through onActivityResult under
 * request codes 52 and 53, and captured images are processed on the single-thread executor.
 */
package ma.nabaa.android;

import app.imagecache.TaskRunnable;
import app.runtime.TaskRunner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ads.PageChromeClient;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ads.ActivityClickListener;
import app.ads.BackInvokeCallback;
import app.ads.ContentUtils;
import app.ads.InsetsListener;
import app.ads.NewsNotifier;
import app.ads.OfflineStore;
import app.ads.PageLoadClient;
import app.ads.PortalDownloadListener;
import app.ads.PortalToolbarClickListener;
import app.ads.PrayerAlerts;

public final class PortalActivity extends Activity {
    public static final int CLASS_ID;
    public LinearLayout rootLayout;
    public WebView webView;
    public ProgressBar progressBar;
    public TextView titleView;
    /**
     * True only when the start address is on the own site and carries sv_reader=1 or
     * sv_portal=reader; handleUrl then refuses outside sites.
     */
    public boolean readerMode;
    public boolean registerTab;
    /**
     * Pending file-chooser callback, answered with the checked URIs in onActivityResult, or with
     * null in onDestroy if still pending.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Temporary capture target; a successful code 53 result hands it to an executor task, and
     * otherwise it is deleted in onActivityResult or onDestroy.
     */
    public File cameraFile;
    /**
     * Non-null while a page element is shown full screen; handleBack and hideCustomView check it
     * before anything else.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * One worker thread, so queued image tasks run one at a time in order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile boolean exitPending;
    /**
     * Kept so onDestroy can unregister the same instance registered on API 33 and later.
     */
    public BackInvokeCallback backCallback;

    static {
        CLASS_ID = 0;
    }

    /**
     * Does nothing, and reports nothing, when the address fails isSafeHttpsUrl; the title extra is
     * later read by portalTitle.
     */
    public static void openPortal(Activity source, String rawUrl, String title) {
        if (OfflineStore.isSafeHttpsUrl(rawUrl)) source.startActivity(new Intent(source, PortalActivity.class).putExtra("url", rawUrl).putExtra("title", title));
    }

    /**
     * Builds the two-line toolbar text: the intent title cut to 70 characters (a 100-character
     * title keeps its first 70), or a fixed default when there is no title, then the URL host, or
     * an empty second line when there is no host. Any exception while parsing yields a one-line
     * fallback.
     */
    public static String portalTitle(PortalActivity activity, String url) {
        try {
            String host = Uri.parse(url).getHost();
            String title = activity.getIntent().getStringExtra("title");
            return (title == null ? "جريدة الصدى اليومية" : title.substring(0, Math.min(70, title.length()))) + "\n" + (host == null ? "" : host);
        } catch (Exception ignored) {
            return "الصدى اليومية";
        }
    }

    /**
     * Returns false only for an address that passes isSafeHttpsUrl and is not claimed by an
     * earlier branch, leaving it to load normally; every other address returns true, with tel and
     * mailto passed to an outside app and all other schemes dropped.
     */
    public static boolean handleUrl(PortalActivity activity, String url) {
        // Reader mode keeps browsing on the own site: an outside HTTPS address shows a message
        // instead of loading.
        if (activity.readerMode && OfflineStore.isSafeHttpsUrl(url) && !OfflineStore.isOwnSiteUrl(url)) {
            activity.showMessage("لا يمكن الخروج من نطاق الصدى في صوت القارئ.");
            return true;
        }
        try {
            Uri uri = Uri.parse(url);
            // App deep links are kept inside this package, and only when normalizeNabaaUrl resolves
            // them to a non-empty target.
            if ("nabaa".equals(uri.getScheme()) && !NewsNotifier.normalizeNabaaUrl(url).isEmpty()) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName()));
                return true;
            }
            // Editor links go to the separate editors package; when no activity handles them, the
            // WebView loads a web fallback page, and either way the link is consumed.
            if ("nabaaeditors".equals(uri.getScheme()) && "open".equals(uri.getHost())) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("ma.nabaa.editors"));
                } catch (ActivityNotFoundException e) {
                    activity.webView.loadUrl("https://news.example/?nabaa_app=editors");
                }
                return true;
            }
            // Own-site links whose path ends in .apk, in any letter case, go to the APK downloader
            // instead of the WebView.
            if (OfflineStore.isOwnSiteUrl(url) && uri.getPath() != null && uri.getPath().toLowerCase(Locale.ROOT).endsWith(".apk")) {
                ContentUtils.downloadApk(activity, url);
                return true;
            }
        } catch (Exception ignored) {
        }
        // A parse failure in the branches above falls through to here, so such an address can
        // still load if it passes isSafeHttpsUrl.
        if (OfflineStore.isSafeHttpsUrl(url)) return false;
        try {
            Uri uri = Uri.parse(url);
            // Only phone and mail links leave the app; a missing handler throws, the exception is
            // caught, and the link is still reported as handled.
            if ("tel".equals(uri.getScheme()) || "mailto".equals(uri.getScheme())) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * True only for own-site requests to a path ending in admin-post.php whose action parameter is
     * exactly sabaa_voice_print; malformed URLs give false.
     */
    public static boolean isVoicePrintPost(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (OfflineStore.isOwnSiteUrl(url) && "sabaa_voice_print".equals(uri.getQueryParameter("action")) && uri.getPath() != null && uri.getPath().endsWith("admin-post.php")) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        String requestedUrl = getIntent().getStringExtra("url");
        // Set before the URL check below, so it is computed even when the activity then finishes;
        // it needs both isJoinUrl and a register-tab marker in the address.
        registerTab = PrayerAlerts.isJoinUrl(requestedUrl) && registerJoinRequested(requestedUrl);
        if (!OfflineStore.isSafeHttpsUrl(requestedUrl)) {
            finish();
            return;
        }
        try {
            Uri requested = Uri.parse(requestedUrl);
            // Any parse error below leaves reader mode off.
            readerMode = OfflineStore.isOwnSiteUrl(requestedUrl) && ("1".equals(requested.getQueryParameter("sv_reader")) || "reader".equals(requested.getQueryParameter("sv_portal")));
        } catch (Exception ignored) {
            readerMode = false;
        }
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(0xFFFFFFFF);
        rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(3));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(5), dp(3), dp(5), dp(3));
        Button back = createButton("رجوع");
        Button close = createButton("إغلاق");
        Button refresh = createButton("تحديث");
        Button print = createButton("حفظ PDF");
        // Starts hidden; the same button is passed to PageLoadClient below.
        print.setVisibility(View.GONE);
        titleView = new TextView(this);
        titleView.setTextSize(12);
        titleView.setTextColor(0xFF25334A);
        titleView.setMaxLines(2);
        titleView.setPadding(dp(7), 0, dp(7), 0);
        bar.addView(back);
        // Zero width with weight 1 lets the title take all the room the buttons leave.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(refresh);
        bar.addView(print);
        bar.addView(close);
        rootLayout.addView(bar);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        rootLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " NabaaPortal/5.5");
        // File URLs are blocked while content URIs stay readable, and mixed HTTP content is never
        // loaded.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(true);
        // Multiple windows are supported, but scripts cannot open them without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Follows the system font scale as a percent clamped to 80..200: fontScale 1.3 gives 130,
        // 0.7 gives 80 and 2.5 gives 200.
        int systemTextScale = Math.max(80, Math.min(200, Math.round(getResources().getConfiguration().fontScale * 100)));
        settings.setTextZoom(systemTextScale);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        // Safe Browsing settings need API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= 26) settings.setSafeBrowsingEnabled(true);
        webView.setWebViewClient(new PageLoadClient(this, print, 1));
        webView.setWebChromeClient(new PageChromeClient(this, 3));
        webView.setDownloadListener(new PortalDownloadListener(this));
        rootLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView brand = new TextView(this);
        brand.setText("ORBIT PRESS");
        brand.setTextSize(9);
        brand.setLetterSpacing(.16f);
        brand.setTextColor(0xFF8B9099);
        brand.setGravity(Gravity.CENTER);
        brand.setPadding(0, dp(8), 0, dp(8));
        rootLayout.addView(brand);
        String providerUrl = getIntent().getStringExtra("social_provider");
        if (NewsNotifier.isSocialLink(providerUrl, requestedUrl)) {
            // Only an exact match on the first provider string picks its label; any other value
            // gets the second label.
            Button social = createButton("فتح في " + ("facebook".equals(providerUrl) ? "Facebook" : "YouTube") + " لإتمام الدخول أو المتابعة");
            social.setOnClickListener(new ActivityClickListener(this, requestedUrl, 2));
            rootLayout.addView(social);
        }
        setContentView(rootLayout);
        // Insets are requested again now that the root is the content view, so its insets listener
        // runs.
        rootLayout.requestApplyInsets();

        back.setOnClickListener(new PortalToolbarClickListener(this, 1));
        close.setOnClickListener(new PortalToolbarClickListener(this, 2));
        refresh.setOnClickListener(new PortalToolbarClickListener(this, 3));
        // All four toolbar buttons share one listener class, told apart by the numeric code.
        print.setOnClickListener(new PortalToolbarClickListener(this, 0));

        // The first load starts only after every client and listener is attached.
        webView.loadUrl(requestedUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later back gestures arrive through this callback; older versions go
            // through onBackPressed.
            backCallback = new BackInvokeCallback(this, 2);
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
    }

    @Override public final void onBackPressed() {
        handleBack();
    }

    /**
     * Back first closes a full-screen view, then steps back in WebView history, and closes the
     * activity only when neither applies.
     */
    public final void handleBack() {
        if (customView != null) hideCustomView();
        else if (webView.canGoBack()) webView.goBack();
        else finish();
    }

    public final void hideCustomView() {
        if (customView == null) return;
        ((ViewGroup) customView.getParent()).removeView(customView);
        customView = null;
        rootLayout.setVisibility(View.VISIBLE);
        // The callback is told once and then dropped, and customView is already null, so a second
        // call returns early.
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    @Override public final void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override public final void onPause() {
        // The WebView is paused before super.onPause, mirroring onResume, which resumes it after
        // super.onResume.
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override public final void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        // Answering null releases a chooser request that never got a result.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        // A capture that never returned leaves its temp file to delete here.
        if (cameraFile != null) cameraFile.delete();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        // shutdown lets tasks already queued finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 52 is the file chooser: the callback gets the checked URIs or null, and the field
        // is cleared in every case.
        if (requestCode == 52) {
            if (filePathCallback != null) filePathCallback.onReceiveValue(pickedUris(resultCode, data));
            filePathCallback = null;
            return;
        }
        if (requestCode == 53) {
            // The field is cleared before the task is queued, so onDestroy will not delete a file
            // the task still uses; a cancelled or empty result deletes the file right away.
            File target = cameraFile;
            if (target != null) {
                cameraFile = null;
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    executor.execute(new TaskRunnable(5, this, target, data.getData()));
                    return;
                }
                target.delete();
            }
        }
    }

    // Accepts only readable content:// URIs served by other apps' providers; null rejects the whole pick.
    private Uri[] pickedUris(int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) return null;
        // A LinkedHashSet drops duplicate URIs but keeps the pick order.
        Set<Uri> uris = new LinkedHashSet<>();
        if (data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            // More than 16 items rejects the whole selection rather than trimming it.
            if (clipData.getItemCount() > 16) return null;
            for (int index = 0; index < clipData.getItemCount(); index++) uris.add(clipData.getItemAt(index).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) return null;
        try {
            for (Uri uri : uris) {
                if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null) return null;
                ProviderInfo info = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
                if (info == null) return null;
                ApplicationInfo owner = info.applicationInfo;
                // Since && binds tighter than ||, a URI is rejected when its provider has no
                // owner, belongs to this app's uid or package, or is both unexported and not
                // granted read access to this process.
                if (owner == null || owner.uid == getApplicationInfo().uid || getPackageName().equals(info.packageName)
                        || checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED && !info.exported) {
                    return null;
                }
                // Opening and at once closing a read descriptor shows the URI can be read now; a
                // null descriptor or any exception rejects the whole pick.
                try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
                    if (descriptor == null) return null;
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return uris.toArray(new Uri[0]);
    }

    /**
     * True when the fragment is exactly tab-register or the raw query holds an exact tab=register
     * pair: ?a=1&tab=register matches, while tab=register2 and percent-encoded forms do not;
     * unparseable values give false.
     */
    private static boolean registerJoinRequested(String value) {
        try {
            java.net.URI uri = new java.net.URI(value);
            String rawQuery = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            return "tab-register".equals(uri.getFragment()) || Arrays.asList(rawQuery.split("&")).contains("tab=register");
        } catch (Exception ignored) {
            return false;
        }
    }

    public final Button createButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setMinWidth(dp(50));
        return button;
    }

    /**
     * Converts density-independent units to pixels, rounding: at density 2.75, dp(3) is 8.25 and
     * becomes 8.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Posting through runOnUiThread lets this be called from any thread.
     */
    public final void showMessage(String message) {
        runOnUiThread(new TaskRunner(12, this, message));
    }

}

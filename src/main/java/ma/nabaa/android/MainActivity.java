/*
 * Hosts the app's web interface in a WebView loaded from bundled assets and wires native helpers
 * around it: in-app updates, location and prayer data, ad banners, speech, a splash screen,
 * broadcast receivers and periodic background jobs. onCreate builds the view tree and the helpers.
 * onDestroy sets destroyed first, then releases each helper, the receiver, the WebView and both
 * executors. Incoming intents, permission results and activity results become JavaScript calls on
 * the page, and most of them wait until pageLoaded is true. The static response helpers build JSON
 * on any thread and post the script to the main thread through mainHandler.
 */
package ma.nabaa.android;

import app.constraints.DispatchReceiver;

import app.imagecache.StartupSoundPlayer;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.MainPageClient;
import app.ads.PageChromeClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import admob.AdBannerView;

import org.json.JSONObject;
import org.json.JSONTokener;

import compat.WindowInsetsHelper;

import playupdate.PlayUpdateManager;
import playupdate.UpdateListenerRegistry;

import app.ads.AdConsentBridge;
import app.ads.AppState;
import app.ads.BackInvokeCallback;
import app.ads.BridgeTask;
import app.ads.CacheDatabase;
import app.ads.DataRefresher;
import app.ads.InAppUpdater;
import app.ads.InsetsListener;
import app.ads.JsEvalTask;
import app.ads.JsValueCallback;
import app.ads.JsonPostCallback;
import app.ads.MediaController;
import app.ads.NewsNotifier;
import app.ads.OfflineStore;
import app.ads.PrayerAlerts;
import app.ads.SubscriptionSync;
import app.ads.SpeechCommand;
import app.ads.ThrottleState;
import app.ads.UpdateHolder;
import app.ads.UpdateManager;
import app.ads.ViewRemovalTask;
import app.ads.WebAppBridge;

public class MainActivity extends Activity {

    /**
     * Built in onCreate with a JsonPostCallback. onResume calls start; onPause clears running,
     * bumps generation and stops location updates; onDestroy closes it.
     */
    public DataRefresher locationHelper;

    // Lifecycle work is gated behind pageLoaded; the destroyed flag stops
    // late callbacks.
    public boolean pageLoaded;
    public boolean destroyed;
    /**
     * True between onResume and onPause. After a notification permission result, it decides
     * whether CacheDatabase.isNewsEnabled is called.
     */
    public boolean resumed;
    // stopped: between onStop and onStart. syncRequested: a peekNews came while another was running.
    public boolean stopped;
    public volatile boolean syncRequested;

    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered on API 33+.
     */
    public BackInvokeCallback onBackCallback;
    /**
     * Keeps ad banners in adViews and adds them over rootLayout. onResume and onPause toggle
     * firstRun and visibility; onDestroy removes and destroys every banner.
     */
    public AdConsentBridge overlayManager;

    /**
     * Listens for the four app actions registered in onCreate. onDestroy unregisters it and
     * ignores the exception if it was never registered.
     */
    public final DispatchReceiver updateReceiver = new DispatchReceiver(8, this);
    /**
     * Null when UpdateManager.isSideloaded is true, so every use checks for null first.
     */
    public InAppUpdater appUpdateManager;
    /**
     * Pending file-chooser callback. It is answered once, with a content Uri from request 96 or
     * null, and then cleared; onDestroy answers null if it is still pending.
     */
    public ValueCallback filePathCallback;

    public static final int noFlags;
    /**
     * Guards the refresh task: startPendingSync claims it with compareAndSet so only one caller at
     * a time submits the task, and releases it if submission fails.
     */
    public final AtomicBoolean busy = new AtomicBoolean();
    public MediaController speechManager;
    public StartupSoundPlayer splashScreen;

    /**
     * Three worker threads for bridge tasks. Both executors are shut down with shutdownNow in
     * onDestroy, so later submissions throw; startPendingSync catches that.
     */
    public final ExecutorService workerPool = Executors.newFixedThreadPool(3);
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set to null in onDestroy, which is why methods that can run late check it for null or check
     * destroyed.
     */
    public WebView webView;

    /**
     * Bound to the main looper so worker threads can hand evaluateJavascript back to the UI
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FrameLayout rootLayout;

    static {
        noFlags = 0;
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        ExecutorService updateExecutor = InAppUpdater.updateExecutor;
        // A sideloaded install gets no in-app updater; onResume, onActivityResult and onDestroy
        // all accept null here.
        appUpdateManager = UpdateManager.isSideloaded(this) ? null : new InAppUpdater(this);

        rootLayout = new FrameLayout(this);
        // Edge-to-edge drawing is enabled only on API 30+. The insets listener on rootLayout is
        // run again by requestApplyInsets at the end of onCreate, after the content view is
        // attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.enableEdgeToEdge(getWindow());
        }
        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(1));
        webView = new WebView(this);
        speechManager = new MediaController(this, webView);
        locationHelper = new DataRefresher(this, this, new JsonPostCallback(this));
        // One-time migration of the offline size setting.
        if (!getPrefs(this).getBoolean("unlimited63", false)) {
            // Both values go in one apply, so the reset to 0 runs once and does not undo a later
            // user choice of offline_mb.
            getPrefs(this).edit().putInt("offline_mb", 0).putBoolean("unlimited63", true).apply();
        }

        webView.setBackgroundColor(Color.WHITE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Follow the system font scale, clamped to 80-200%.
        int appTextPercent = Math.max(80, Math.min(
                200, Math.round(getResources().getConfiguration().fontScale * 100f)));
        // For example, fontScale 1.3 gives 130. A scale of 2.5 gives 250, which is clamped to 200,
        // and 0.7 gives 70, which becomes 80.
        settings.setTextZoom(appTextPercent);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        WebView.setWebContentsDebuggingEnabled(false);
        // Page script reaches the bridge as NabaaNative. onDestroy removes the same name before it
        // destroys the WebView.
        webView.addJavascriptInterface(new WebAppBridge(this), "NabaaNative");
        webView.setWebChromeClient(new PageChromeClient(this, 1));
        webView.setWebViewClient(new MainPageClient(3, this));
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(rootLayout);
        // The ad bridge gets both the WebView and rootLayout so it can place banner views over the
        // page.
        overlayManager = new AdConsentBridge(this, webView, rootLayout);
        splashScreen = new StartupSoundPlayer(this);
        ViewGroup splashParent = rootLayout;
        // The splash is built only on a fresh start; when the activity is recreated with saved
        // state, it is skipped.
        boolean freshStart = state == null;
        Handler splashHandler = (Handler) splashScreen.handler;
        Context splashContext = (MainActivity) splashScreen.activity;
        if (freshStart) {
            LinearLayout layout = new LinearLayout(splashContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setBackgroundColor(Color.rgb(247, 248, 250));
            // The text lines are laid out right to left and use a typeface loaded from the app's
            // assets.
            layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            Typeface typeface = Typeface.createFromAsset(splashContext.getAssets(), "brand/arabic.ttf");
            layout.addView(splashScreen.createTextView("صحيفة الأفق", 27, -15127744, typeface));
            layout.addView(splashScreen.createTextView("الأفق اليقين", 19, -5953470, typeface));
            TextView publisherLabel = splashScreen.createTextView("HORIZON PRESS", 10, -8944749, Typeface.DEFAULT);
            publisherLabel.setLetterSpacing(0.18f);
            layout.addView(publisherLabel);
            splashScreen.splashView = layout;
            splashParent.addView(layout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The splash is removed after 650 ms. onDestroy clears this handler in case the
            // activity ends before then.
            splashHandler.postDelayed(new ViewRemovalTask(splashScreen, 0), 650L);
            // The flag is stored before the second task is posted, so that task is queued only on
            // the first fresh start that finds the flag unset.
            if (!splashContext.getSharedPreferences("nabaa", 0).getBoolean("launch_sound_seen53", false)) {
                splashContext.getSharedPreferences("nabaa", 0).edit().putBoolean("launch_sound_seen53", true).apply();
                splashHandler.postDelayed(new ViewRemovalTask(splashScreen, 1), 120L);
            }
        }
        // The stored dark preference is applied before the page loads, so the root and system bars
        // are coloured from the start.
        applyTheme(getPrefs(this).getBoolean("dark", false));

        // Loads the bundled index page from the https appassets origin.
        webView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        rootLayout.requestApplyInsets();

        // On API 33+, back navigation goes through BackInvokeCallback; older versions use
        // onBackPressed below.
        if (Build.VERSION.SDK_INT >= 33) {
            onBackCallback = new BackInvokeCallback(this, 0);
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackCallback);
        }
        // RECEIVER_NOT_EXPORTED exists from API 33 and limits these actions to this app. Both
        // branches register the same four actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            IntentFilter filter = new IntentFilter("ma.nabaa.android.NEWS_UPDATED");
            filter.addAction("ma.nabaa.LOCAL_CONTEXT64");
            filter.addAction("ma.nabaa.android.UPDATE69");
            filter.addAction("ma.nabaa.android.CONTENT75");
            registerReceiver(updateReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else {
            IntentFilter filter = new IntentFilter("ma.nabaa.android.NEWS_UPDATED");
            filter.addAction("ma.nabaa.LOCAL_CONTEXT64");
            filter.addAction("ma.nabaa.android.UPDATE69");
            filter.addAction("ma.nabaa.android.CONTENT75");
            registerReceiver(updateReceiver, filter);
        }
        // scheduleNewsJob either replaces or cancels job 19283, so calling it on every create does
        // not stack jobs.
        scheduleNewsJob(this);
        OfflineStore.scheduleOfflineJob(this);
    }

    // Mark the activity destroyed first so late callbacks are ignored.
    @Override public final void onDestroy() {
        destroyed = true;
        // The install listener is unregistered while holding the manager lock and then the
        // registry lock, in that order. A null listener throws instead of being skipped.
        if (appUpdateManager != null) {
            appUpdateManager.disabled = true;
            PlayUpdateManager playManager = appUpdateManager.updateManager;
            UpdateHolder installListener = appUpdateManager.updateListener;
            synchronized (playManager) {
                UpdateListenerRegistry registry = playManager.registry;
                synchronized (registry) {
                    registry.logger.log("unregisterListener");
                    if (installListener == null) {
                        throw new NullPointerException("Unregistered Play Core listener should not be null.");
                    }
                    registry.listeners.remove(installListener);
                    registry.refreshRegistration();
                }
            }
            // The static currentInstance is cleared only if it still points at this activity's
            // updater, so an updater from a newer activity stays in place.
            if (InAppUpdater.currentInstance.get() == appUpdateManager) {
                InAppUpdater.currentInstance.clear();
            }
        }
        if (locationHelper != null) locationHelper.close();
        if (overlayManager != null) {
            overlayManager.destroyed = true;
            // Each banner is detached from the container before destroy. The map is then cleared
            // so it holds no destroyed views.
            LinkedHashMap banners = overlayManager.adViews;
            Iterator iterator = banners.values().iterator();
            while (iterator.hasNext()) {
                AdBannerView banner = (AdBannerView) iterator.next();
                overlayManager.container.removeView(banner);
                banner.destroy();
            }
            banners.clear();
        }
        if (splashScreen != null) {
            // Pending splash tasks are dropped first, so the delayed removal and the second task
            // cannot run after the activity is destroyed.
            splashScreen.destroyed = true;
            ((Handler) splashScreen.handler).removeCallbacksAndMessages(null);
            splashScreen.cancelAnimations();
            View splashView = (LinearLayout) splashScreen.splashView;
            // The view is removed only while it is still attached to a FrameLayout, and the
            // reference is then cleared.
            if (splashView != null && splashView.getParent() instanceof FrameLayout) {
                ((FrameLayout) ((LinearLayout) splashScreen.splashView).getParent())
                        .removeView((LinearLayout) splashScreen.splashView);
                splashScreen.splashView = null;
            }
        }
        if (speechManager != null) {
            // The speech helper is marked destroyed and paused and its generation is advanced.
            // Then TTS is stopped and shut down, and the secondary WebView is destroyed and
            // cleared.
            speechManager.destroyed = true;
            speechManager.generation++;
            speechManager.paused = true;
            TextToSpeech tts = speechManager.tts;
            if (tts != null) {
                tts.stop();
                speechManager.tts.shutdown();
            }
            WebView playerView = speechManager.secondaryWebView;
            if (playerView != null) {
                playerView.destroy();
                speechManager.secondaryWebView = null;
            }
        }
        // unregisterReceiver throws if the receiver is not registered; the exception is swallowed
        // so teardown continues.
        try { unregisterReceiver(updateReceiver); } catch (Exception ignored) {}
        if (Build.VERSION.SDK_INT >= 33 && onBackCallback != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackCallback);
        if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
        if (webView != null) {
            // The interface is removed, the view is detached and loading is stopped before
            // destroy. The field is then nulled, which the webView null checks elsewhere rely on.
            webView.removeJavascriptInterface("NabaaNative");
            rootLayout.removeView(webView);
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        // shutdownNow interrupts running tasks and drops queued ones; anything submitted
        // afterwards is rejected.
        workerPool.shutdownNow();
        singleExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleIntent always reads getIntent(), so the new intent has to be stored first.
        setIntent(intent);
        handleIntent();
    }

    /**
     * Returns the normalized URL if it may open inside the page, or "" if it is refused. Refused
     * cases are an empty normalization, admin URLs, paths under /wp-, .apk or .aab files,
     * rest_route or nabaa_app query parameters, and any exception, including a null path from an
     * opaque URI. Example: a path ending /File.APK is lowercased to /file.apk and rejected.
     */
    private String safeArticleUrl(String rawUrl) {
        try {
            String normalized = NewsNotifier.normalizeNabaaUrl(rawUrl);
            if (normalized.isEmpty() || NewsNotifier.isAdminUrl(normalized)) return "";
            URI uri = new URI(normalized);
            String path = uri.getPath().toLowerCase(Locale.ROOT);
            if (path.startsWith("/wp-")
                    || path.matches(".*\\.(apk|aab)$")
                    || Uri.parse(normalized).getQueryParameterNames().contains("rest_route")
                    || Uri.parse(normalized).getQueryParameterNames().contains("nabaa_app")) {
                return "";
            }
            return normalized;
        } catch (Exception ignored) {
            return "";
        }
    }

    @Override public final void onStart() {
        super.onStart();
        stopped = false;
        // A refresh asked for while the screen was stopped runs now.
        if (syncRequested) startPendingSync();
    }

    @Override public final void onStop() {
        stopped = true;
        super.onStop();
    }

    /** Runs the refresh refused while another was running (BridgeTask 4, which then posts 17). */
    public final void startPendingSync() {
        // When the activity is destroyed or busy is already held, this returns without clearing
        // syncRequested, so the request stays pending for a later onStart.
        if (destroyed || !busy.compareAndSet(false, true)) return;
        syncRequested = false;
        try {
            workerPool.execute(new BridgeTask(new WebAppBridge(this), 4));
        } catch (Exception e) {
            // If the shut-down pool rejects the task, busy is released so a later request can
            // start.
            busy.set(false);
        }
    }

    /**
     * Tries the editors package's deep link first. If no activity handles it, the editor portal
     * page opens in PortalActivity.
     */
    public final void openEditorsApp() {
        Intent editorIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("nabaaeditors://open?tab=overview"))
                .setPackage("ma.nabaa.editors");
        try {
            startActivity(editorIntent);
        } catch (ActivityNotFoundException ignored) {
            PortalActivity.openPortal(this,
                    "https://newspaper.example/?nabaa_editor=1",
                    "غرفة تحرير الأفق");
        }
    }

    /**
     * Does nothing until the page has loaded. Branches are checked in order: open_context64, then
     * ACTION_VIEW data, then breaking-notice extras, then article_id, open_monitor and the home
     * category. The first match runs, and each branch removes what it consumed so the same intent
     * is not handled twice.
     */
    public final void handleIntent() {
        Intent intent = getIntent();
        if (!pageLoaded || intent == null) return;
        if (intent.hasExtra("open_context64")) {
            if (locationHelper != null) {
                locationHelper.restoreState();
                locationHelper.publishState();
            }
            String context = intent.getStringExtra("open_context64");
            intent.removeExtra("open_context64");
            // Any value other than weather or settings, including null, becomes prayer.
            if (!"weather".equals(context) && !"settings".equals(context)) context = "prayer";
            // JSONObject.quote turns the value into a quoted, escaped string literal before it is
            // placed in the script.
            webView.evaluateJavascript("window.N64Open&&window.N64Open(" +
                    JSONObject.quote(context) + ")", null);
            return;
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            String rawUrl = intent.getDataString();
            String safeUrl = safeArticleUrl(rawUrl);
            // The data is cleared at once so this link is handled only once.
            intent.setData(null);
            // Admin links go to the editors app even though safeArticleUrl refuses them. Other
            // refused links open in the portal only if their normalized form has a nabaa_app
            // parameter; any remaining link shows a toast.
            if (NewsNotifier.isAdminUrl(rawUrl)) {
                openEditorsApp();
            }
            else if (!safeUrl.isEmpty()) webView.evaluateJavascript("window.N55OpenLink&&window.N55OpenLink(" +
                    JSONObject.quote(safeUrl) + ")", null);
            else if (!NewsNotifier.normalizeNabaaUrl(rawUrl).isEmpty()
                    && Uri.parse(NewsNotifier.normalizeNabaaUrl(rawUrl)).getQueryParameter("nabaa_app") != null)
                PortalActivity.openPortal(this,
                        NewsNotifier.normalizeNabaaUrl(rawUrl),
                        "تطبيقات صحيفة الأفق");
            else Toast.makeText(this,
                        "تعذر فتح هذا الرابط داخل التطبيق.",
                        Toast.LENGTH_SHORT).show();
            return;
        }
        if (intent.hasExtra("breaking_title")) {
            String title = intent.getStringExtra("breaking_title");
            String url = intent.getStringExtra("breaking_url");
            intent.removeExtra("breaking_title");
            intent.removeExtra("breaking_url");
            // Missing values are sent as empty strings, so the script always gets three string
            // arguments.
            String key = intent.getStringExtra("notification_key67");
            intent.removeExtra("notification_key67");
            webView.evaluateJavascript("window.N67OpenNotice&&window.N67OpenNotice(" +
                    JSONObject.quote(key == null ? "" : key) + "," +
                    JSONObject.quote(title == null ? "" : title) + "," +
                    JSONObject.quote(url == null ? "" : url) + ")", null);
            return;
        }
        // The default is 0 when the extra is absent, and only positive ids open a post. The int is
        // placed in the script unquoted.
        int articleId = intent.getIntExtra("article_id", 0);
        intent.removeExtra("article_id");
        if (articleId > 0) {
            webView.evaluateJavascript("window.openPostById(" + articleId + ")", null);
        } else if (intent.getBooleanExtra("open_monitor", false)) {
            intent.removeExtra("open_monitor");
            webView.evaluateJavascript("window.openMonitorSettings()", null);
        }
        else if (intent.hasCategory(Intent.CATEGORY_HOME))
            webView.evaluateJavascript("window.route('home')", null);
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        // UpdateManager.paused is true while the activity is in the foreground, and onPause sets
        // it back to false.
        UpdateManager.paused = true;
        UpdateManager.scheduleBackgroundCheck(this);
        UpdateManager.checkForUpdates(this, false, false, null);
        if (appUpdateManager != null) appUpdateManager.requestUpdate(false);
        if (locationHelper != null) locationHelper.start();
        if (overlayManager != null) {
            // Ads are pushed as enabled only when both adsAllowed and ready are true.
            overlayManager.firstRun = true;
            overlayManager.pushAdsEnabled(overlayManager.adsAllowed && overlayManager.ready);
        }
        SubscriptionSync.requestSync(this, false);
        if (webView != null) webView.onResume();
        if (resumed) CacheDatabase.isNewsEnabled(this);
        // Page state is pushed only after the page has loaded. The && guards skip page functions
        // that are not defined.
        if (pageLoaded) {
            sendMonitorState();
            sendBackgroundState();
            webView.evaluateJavascript(
                    "window.NccForeground&&window.NccForeground(true);window.appResume&&window.appResume()", null);
        }
    }

    @Override public final void onPause() {
        resumed = false;
        UpdateManager.paused = false;
        if (locationHelper != null) {
            // onResume restarts the helper by calling start.
            locationHelper.running = false;
            locationHelper.generation += 1L;
            locationHelper.stopLocationUpdates();
        }
        if (overlayManager != null) {
            overlayManager.firstRun = false;
            overlayManager.hideAdViews();
        }
        if (splashScreen != null) splashScreen.cancelAnimations();
        if (speechManager != null) {
            float speechRate = speechManager.rate;
            // Pause is posted to the speech handler with the current rate instead of running
            // directly.
            speechManager.handler.post(new SpeechCommand(speechManager, speechRate, "pause", ""));
        }
        if (webView != null && pageLoaded)
            webView.evaluateJavascript("window.NccForeground&&window.NccForeground(false)", null);
        // The keep-screen-on flag is cleared whenever the activity leaves the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Request 640 reschedules alarms and republishes location state. Request 630 is handled
        // only when the helper is enabled: with permission it requests a location, otherwise it
        // publishes a message suggesting a manual city choice.
        if (requestCode == 640) { PrayerAlerts.rescheduleAlarms(this, true); if (locationHelper != null) locationHelper.publishState(); }
        if (requestCode == 630) {
            if (locationHelper == null || !locationHelper.isEnabled()) return;
            if (locationHelper.hasLocationPermission()) locationHelper.requestLocation(false);
            else {
                locationHelper.errorMessage = "يمكنك اختيار المدينة يدوياً عند عدم السماح بالموقع.";
                locationHelper.publishState();
            }
        }
        else if (requestCode == 91) {
            // An empty grants array, as when the request is cancelled, counts as denied.
            boolean allowed = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
            // The stored flag then drives the sync, scheduleNewsJob (which schedules or cancels
            // from isNewsEnabled) and the monitor state sent to the page.
            getPrefs(this).edit().putBoolean("notifications", allowed).apply();
            SubscriptionSync.requestSync(this, true);
            scheduleNewsJob(this);
            if (resumed) CacheDatabase.isNewsEnabled(this);
            sendMonitorState();
            if (!allowed) Toast.makeText(this,
                    "يمكنك السماح بالتنبيهات من إعدادات الهاتف",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override public final void onBackPressed() {
        // Before the page loads, back moves the task to the background instead of finishing. After
        // that, the page answers through handleAndroidBack and JsValueCallback handles the answer.
        if (!pageLoaded) { moveTaskToBack(true); return; }
        webView.evaluateJavascript("window.handleAndroidBack()", new JsValueCallback(0, this));
    }

    public final void sendBackgroundState() {
        if (!pageLoaded || destroyed || webView == null) return;
        ThrottleState throttle = AppState.current;
        // latest_snapshot is inserted into the script unquoted, and its default is an empty JSON
        // array, so the stored value must be valid JSON.
        webView.evaluateJavascript(
                "window.NabaaBackground(" + getPrefs(this).getString("latest_snapshot", "[]") + ")", null);
    }

    public final void sendMonitorState() {
        // The sync is requested even when the page is not ready; only the script call is skipped.
        SubscriptionSync.requestSync(this, false);
        if (!pageLoaded || destroyed || webView == null) return;
        webView.evaluateJavascript("window.NabaaMonitorState(" + CacheDatabase.loadState(this).toString() + ")", null);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 7501 is the update flow; any result other than OK reports the update as still
        // available.
        if (appUpdateManager != null && requestCode == 7501 && resultCode != Activity.RESULT_OK)
            appUpdateManager.broadcastState("available",
                    "لم يكتمل تحديث Google Play. يمكنك المتابعة لاحقاً.", true);
        if (requestCode == 96 && filePathCallback != null) {
            // Only a content Uri from an OK result is passed on. A cancel, missing data or any
            // other scheme gives null.
            Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            filePathCallback.onReceiveValue(uri != null && "content".equals(uri.getScheme())
                    ? new Uri[]{uri} : null);
            filePathCallback = null;
        }
        if (requestCode == 93 && resultCode == RESULT_OK && data != null) {
            // Request 93 stores the picked ringtone Uri and its title, or a fallback label when
            // RingtoneManager returns no Ringtone.
            Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (picked != null) {
                Ringtone r = RingtoneManager.getRingtone(this, picked);
                getPrefs(this).edit().putString("sound_uri", picked.toString())
                        .putString("sound_label", r == null ? "نغمة مخصصة" : r.getTitle(this)).apply();
            }
        }
        if (pageLoaded) sendMonitorState();
    }

    /**
     * Builds {ok, data} with value parsed as JSON, or {ok:false, error}. If value fails to parse,
     * including when it is null or empty, the result becomes a generic error. Example: id 4 with
     * value "[1,2]" gives window.NabaaResponse(4,{"ok":true,"data":[1,2]}). The script is posted
     * to the main thread, so a worker can call this.
     */
    public static void sendNabaaResponse(MainActivity a, int id, boolean ok, String value, String error) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", ok);
            if (ok) result.put("data", new JSONTokener(value).nextValue());
            else result.put("error", error);
        }
        catch (Exception e) {
            try { result = new JSONObject().put("ok", false)
                    .put("error", "تعذرت قراءة الأخبار؛ أعد المحاولة"); }
            catch (Exception ignored) {}
        }
        String script = "window.NabaaResponse(" + id + "," + result.toString() + ")";
        a.mainHandler.post(new JsEvalTask(a, script, 1));
    }

    /**
     * A null value becomes JSON null, and any other value goes into data as given. Like
     * sendNabaaResponse, the script is posted to the main thread, and the && guard skips it if the
     * page has no NccResponse.
     */
    public static void sendNccResponse(MainActivity a, int id, boolean ok, Object value, int status) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", ok).put("status", status).put("data", value == null ? JSONObject.NULL : value);
        } catch (Exception ignored) {}
        String script = "window.NccResponse&&window.NccResponse(" + id + "," + result + ")";
        a.mainHandler.post(new JsEvalTask(a, script, 0));
    }

    /**
     * Each call builds a new zero-length stream, because a response body can be read only once.
     */
    public static WebResourceResponse emptyResponse(MainActivity a) {
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    public final void applyTheme(boolean dark) {
        // Dark mode uses a dark colour for the root and both system bars. Light mode uses white
        // with dark bar icons.
        int color = Color.parseColor(dark ? "#131c2d" : "#ffffff");
        rootLayout.setBackgroundColor(color);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
        // API 30+ sets bar appearance through the insets controller. Older versions use visibility
        // flags and add the light navigation flag only from API 26, where it exists.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) WindowInsetsHelper.setLightBars(c, dark ? 0 :
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            int flags = dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !dark)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * All preferences share one private file; the splash code reads the same file with mode 0,
     * which is the value of MODE_PRIVATE.
     */
    public static SharedPreferences getPrefs(Context c) { return c.getSharedPreferences("nabaa", MODE_PRIVATE); }

    public static void scheduleNewsJob(Context c) {
        JobScheduler scheduler = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // When news monitoring is off, cancel the periodic job.
        if (!CacheDatabase.isNewsEnabled(c)) {
            scheduler.cancel(19283);
            return;
        }
        // Job 19283 runs every 15 minutes on any network and is kept across reboots. Scheduling
        // again with the same id replaces the existing job.
        scheduler.schedule(new JobInfo.Builder(19283,
                new ComponentName(c, NewsJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build());
    }

    public static void openExternalLink(MainActivity a, String raw) {
        // Null input or input over 8192 characters is ignored. Only https, http, mailto and tel
        // pass, compared case-insensitively, so TEL:123 counts as tel. https opens in
        // PortalActivity, http is dropped, and mailto and tel go to an external browsable handler.
        // A missing handler is caught and shown as a toast.
        if (raw == null || raw.length() > 8192) return;
        try {
            Uri uri = Uri.parse(raw);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !scheme.equals("http")
                    && !scheme.equals("mailto") && !scheme.equals("tel")) return;
            if (scheme.equals("https")) {
                Activity source = a;
                PortalActivity.openPortal(source, raw, "صحيفة الأفق");
                return;
            }
            if (scheme.equals("http")) return;
            a.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception ignored) {
            Toast.makeText(a, "لا يوجد تطبيق مناسب لفتح هذا الرابط", Toast.LENGTH_SHORT).show();
        }
    }

}

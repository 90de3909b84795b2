package ma.nabaa.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ads.InAppUpdater;
import app.ads.WebAppBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import site.SiteHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pages.Scripts.class)
public class MainScreenTest {
    /**
     * A mask of both light-bar appearance bits. They are cleared in the dark theme and set in the
     * light one.
     */
    static final int LIGHT_BARS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebAppBridge bridge;
    /**
     * Every MediaPlayer created during a test, in creation order, used to count the sounds played.
     */
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Pages.site();
        app = RuntimeEnvironment.getApplication();
        // Every source reports a 300 ms duration and a 10 ms preparation delay. One second of
        // idling therefore plays a sound to its end, and 50 ms leaves it still playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // The media shadow's provider and listener are static, so they are reset to keep them out
        // of other tests.
        ShadowMediaPlayer.resetStaticState();
    }

    void start(Intent intent, boolean load) {
        // Window focus is given as a device would give it after resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        activity = controller.get();
        // The device's media volume is audible (Robolectric starts it at 0).
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The bridge is the object the page reaches as NabaaNative.
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("NabaaNative");
        if (load) Pages.finish(activity.webView);
    }

    void start(boolean load) {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), load);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    String lastScript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void backMovesTheTaskBeforeLoadAndAsksThePageAfter() {
        start(false);
        // Before load, back moves the task to the back without asking the page.
        activity.onBackCallback.onBackInvoked();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        start(true);
        activity.onBackCallback.onBackInvoked();
        // After load, back asks the page. "true" means the page handled it and the task stays.
        assertEquals("window.handleAndroidBack()", lastScript());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // onBackPressed follows the same path. A "null" answer counts as not handled, so the task
        // moves back.
        activity.onBackPressed();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void themeStoresDarkAndColoursTheWindow() {
        start(true);
        bridge.theme(true);
        idle();
        assertTrue(MainActivity.getPrefs(activity).getBoolean("dark", false));
        // The dark theme colours the status bar, the navigation bar and the root background with
        // the same value.
        int dark = Color.parseColor("#131c2d");
        assertEquals(dark, activity.getWindow().getStatusBarColor());
        assertEquals(dark, activity.getWindow().getNavigationBarColor());
        assertEquals(dark, ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
        // In the dark theme both light-bar bits are cleared.
        assertEquals(0, activity.getWindow().getInsetsController().getSystemBarsAppearance() & LIGHT_BARS);
        bridge.theme(false);
        idle();
        assertFalse(MainActivity.getPrefs(activity).getBoolean("dark", true));
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(LIGHT_BARS, activity.getWindow().getInsetsController().getSystemBarsAppearance() & LIGHT_BARS);
    }

    @Test
    public void keepScreenHoldsOnlyWhileResumed() {
        start(true);
        bridge.keepScreen(true);
        idle();
        assertTrue(keptOn());
        // Pausing drops the keep-screen-on flag, and a request made while paused is ignored.
        controller.pause();
        assertFalse(keptOn());
        bridge.keepScreen(true);
        idle();
        assertFalse(keptOn());
        controller.resume();
        // After resume the flag can be set again, and false clears it.
        bridge.keepScreen(true);
        idle();
        bridge.keepScreen(false);
        idle();
        assertFalse(keptOn());
    }

    boolean keptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startupSoundSettingAndPreview() {
        start(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The launch sound of the first start played; a later start stays quiet.
        assertEquals(1, players.size());
        // Played to its end and released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // This flag records that the launch sound has played once, so the second start creates no
        // player.
        assertTrue(MainActivity.getPrefs(activity).getBoolean("launch_sound_seen53", false));
        start(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, players.size());

        assertTrue(bridge.startupSound());
        // The preview plays regardless of that flag. After 50 ms it is still playing its 300 ms
        // sound.
        bridge.previewStartupSound();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());

        // With the setting off, the preview creates no player.
        bridge.setStartupSound(false);
        assertFalse(bridge.startupSound());
        bridge.previewStartupSound();
        idle();
        assertEquals(2, players.size());

        bridge.setStartupSound(true);
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // A silent ringer or zero media volume each skip the preview.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        bridge.previewStartupSound();
        idle();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        bridge.previewStartupSound();
        idle();
        assertEquals(2, players.size());
    }

    @Test
    public void homeModeEnablesTheHomeAliasAndAsksForTheRole() {
        start(true);
        ComponentName home = new ComponentName(activity, "ma.nabaa.android.NabaaHome");
        RoleManager roles = activity.getSystemService(RoleManager.class);
        // With the home role available but not held, home mode enables the alias and asks for the
        // role with request code 94.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        bridge.homeMode();
        idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(home));
        assertEquals(94, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Once the role is held, home mode opens the home settings instead.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
        bridge.homeMode();
        idle();
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        bridge.homeSettings();
        idle();
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        bridge.batterySettings();
        idle();
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void editorsOpenTheEditorsAppElseThePortal() {
        start(true);
        // With checkActivities on, an intent no installed app can resolve throws. The editors
        // intent then fails, and the portal opens with the editor query.
        shadowOf(app).checkActivities(true);
        bridge.editors();
        idle();
        Intent portal = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortalActivity.class.getName(), portal.getComponent().getClassName());
        assertTrue(portal.getStringExtra("url").contains("nabaa_editor=1"));

        // With checking off, the intent to the editors package starts with its deep link.
        shadowOf(app).checkActivities(false);
        bridge.editors();
        idle();
        Intent editors = shadowOf(activity).getNextStartedActivity();
        assertEquals("ma.nabaa.editors", editors.getPackage());
        assertEquals("nabaaeditors://open?tab=overview", editors.getDataString());
    }

    @Test
    public void companyContactDialsOrMailsAndIgnoresOtherKinds() {
        start(true);
        // "phone" dials and "email" composes mail. Any other kind starts nothing and shows no
        // toast.
        bridge.companyContact("phone");
        idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        bridge.companyContact("email");
        idle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        bridge.companyContact("fax");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void initialLinkAndArticleComeFromTheStartingIntent() {
        // A link on the site's host with an article_id gives both initial values. A foreign link
        // is not an initial link, and without the extra the article is 0.
        start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://nabaa.ma/2024/05/story"))
                .setClass(app, MainActivity.class).putExtra("article_id", 42), false);
        assertTrue(bridge.hasInitialLink());
        assertEquals(42, bridge.initialArticle());

        start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://other.example/x"))
                .setClass(app, MainActivity.class), false);
        assertFalse(bridge.hasInitialLink());
        assertEquals(0, bridge.initialArticle());
        start(false);
        assertFalse(bridge.hasInitialLink());
    }

    @Test
    public void lifecycleTellsThePageAndTearsDown() {
        start(true);
        // Pausing and resuming each tell the page. Resume also calls appResume.
        controller.pause();
        assertEquals("window.NccForeground&&window.NccForeground(false)", Pages.last("window.NccForeground"));
        controller.resume();
        assertEquals("window.NccForeground&&window.NccForeground(true);window.appResume&&window.appResume()",
                Pages.last("window.NccForeground"));

        android.webkit.WebView view = activity.webView;
        // Destroying releases the WebView and its bridge, shuts the worker pool down and
        // unregisters the update receiver.
        controller.pause().stop().destroy();
        assertTrue(activity.destroyed);
        assertNull(activity.webView);
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(shadowOf(view).getJavascriptInterface("NabaaNative"));
        assertTrue(activity.workerPool.isShutdown());
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver == activity.updateReceiver));

        // Installed from Google Play: the in-app updater is torn down as well.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        // With this install source the screen creates an updater. Destroying disables it and
        // clears the static current instance.
        start(true);
        InAppUpdater updater = activity.appUpdateManager;
        assertNotNull(updater);
        controller.pause().stop().destroy();
        assertTrue(updater.disabled);
        assertNull(InAppUpdater.currentInstance.get());
        assertNull(activity.webView);
    }

    @Test
    public void pageClientServesOnlyAssetsAndSendsLeavingLinksOut() throws Exception {
        start(true);
        WebView view = activity.webView;
        // A missing asset, a path outside /assets/ and a dot-dot path each get an empty 404, with
        // no fallback to the index.
        for (String url : new String[]{Pages.INDEX.replace("index.html", "missing.js"),
                "https://appassets.androidplatform.net/res/index.html", Pages.INDEX.replace("index.html", "brand/../index.html")}) {
            WebResourceResponse response = Pages.serve(view, url);
            assertEquals(url, 404, response.getStatusCode());
            assertEquals(url, "", MainActivityStartTest.read(response.getData()));
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A link within the page stays in the WebView. A foreign link is consumed and opened in
        // the portal screen.
        assertFalse(client.shouldOverrideUrlLoading(view, Pages.request(Pages.INDEX + "#news")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, Pages.request("https://other.example/story")));
        Intent portal = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortalActivity.class.getName(), portal.getComponent().getClassName());
        assertEquals("https://other.example/story", portal.getStringExtra("url"));
    }

    @Test
    public void chromeClientPicksAFileAndAnswersJsDialogs() {
        start(true);
        WebView view = activity.webView;
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        // The chooser uses request code 96. Its result reaches the callback once, as an array of
        // the picked uri.
        assertTrue(chrome.onShowFileChooser(view, picked::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(96, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri file = Uri.parse("content://files/photo.jpg");
        activity.onActivityResult(96, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, picked.size());
        assertArrayEquals(new Uri[]{file}, picked.get(0));

        List<Boolean> answers = new ArrayList<>();
        // Pressing OK on an alert confirms it with true.
        JsResult alertResult = new JsResult(result -> answers.add(result.getResult()));
        assertTrue(chrome.onJsAlert(view, Pages.INDEX, "تنبيه", alertResult));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تنبيه", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(true), answers);
        // Robolectric's JsResult records a cancel instead of passing it on.
        JsResult confirmResult = new JsResult(result -> answers.add(result.getResult()));
        assertTrue(chrome.onJsConfirm(view, Pages.INDEX, "متأكد؟", confirmResult));
        // The negative button cancels the confirm, while the alert's result stays uncancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(confirmResult).wasCancelled());
        assertFalse(shadowOf(alertResult).wasCancelled());
    }
}

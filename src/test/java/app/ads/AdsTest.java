package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import admob.AdBannerView;
import ma.nabaa.android.MainActivity;
import ma.nabaa.android.Pages;
import site.SiteHost;

/**
 * Robolectric tests of the ad overlay, driven through the NabaaNative bridge on a 360x640 dp xhdpi
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AdsTest.SizedWebView.class)
public class AdsTest {
    /** Robolectric's WebView keeps no frame; the engine's takes the place its parent lays it out in. Records scripts too. */
    @Implements(WebView.class)
    public static class SizedWebView extends Pages.Scripts {
        /**
         * The real WebView that the shadowed calls run on.
         */
        @RealObject WebView view;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            ReflectionHelpers.setField(view, "mLeft", left);
            ReflectionHelpers.setField(view, "mTop", top);
            ReflectionHelpers.setField(view, "mRight", right);
            ReflectionHelpers.setField(view, "mBottom", bottom);
            return true;
        }
    }

    /**
     * A unit id in the slot format; a banner uses it only when test mode is off.
     */
    static final String UNIT = "ca-app-pub-1234567890123456/1234567890";
    /**
     * The sample unit that replaces a slot's own unit in test mode.
     */
    static final String TEST_UNIT = "ca-app-pub-3940256099942544/6300978111";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebAppBridge bridge;
    private AdConsentBridge ads;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a fresh site and no scripts left over from an earlier test.
        SiteHost.install();
        SiteHost.clear();
        Pages.Scripts.sent.clear();
    }

    /** Starts the screen with the consent answer the UMP stand-in keeps (0 unknown, 1 not required, 3 obtained). */
    private void start(int consentStatus) {
        // commit, not apply, so the status is written before the activity reads it during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE)
                .edit().putInt("status", consentStatus).commit();
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The bridge the page reaches as NabaaNative.
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("NabaaNative");
        ads = activity.overlayManager;
    }

    private String lastScript() {
        // Only the latest script is kept, so asserts check the last message sent to the page.
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private void enableAds() throws InterruptedException {
        bridge.adsConfig("{\"enabled\":true,\"test\":true,\"app_id\":\"x\"}");
        // adsAllowed turns true asynchronously, so Pages.until waits for it.
        Pages.until(() -> ads.adsAllowed);
    }

    private static String slot(String key, String unit, double x, double y, double width, double height) {
        // Slot coordinates are in viewport units, and doubles print as decimals, for example
        // 320.0.
        return "{\"key\":\"" + key + "\",\"unit\":\"" + unit + "\",\"x\":" + x + ",\"y\":" + y
                + ",\"width\":" + width + ",\"height\":" + height + "}";
    }

    private void geometry(double viewportWidth, String... slots) {
        // Idles the main looper, so the layout is applied before the asserts run.
        bridge.adsGeometry("{\"viewport\":{\"width\":" + viewportWidth + "},\"slots\":[" + String.join(",", slots) + "]}");
        ShadowLooper.idleMainLooper();
    }

    private boolean shown(String key) {
        AdBannerView banner = ads.adViews.get(key);
        // A banner counts as shown only when it is present, visible and not paused.
        return banner != null && banner.getVisibility() == View.VISIBLE && !banner.paused;
    }

    @Test
    public void adsConfigAsksConsentOnceStartsAdsAndTellsThePage() throws Exception {
        // Status 1: consent not required, so ads start without a form.
        start(1);
        enableAds();
        assertEquals("true", ads.lastSentValue);
        // The privacy flag is false here, where consent was not required, and true once consent
        // was obtained (see the consent test).
        assertEquals("window.N54AdPrivacy&&window.N54AdPrivacy(false)", lastScript());

        // A second config does not restart the SDK; the page still hears the privacy flag.
        bridge.adsConfig("{\"enabled\":true,\"test\":true}");
        ShadowLooper.idleMainLooper();
        assertFalse(ads.initStarted);
        assertEquals("window.N54AdPrivacy&&window.N54AdPrivacy(false)", lastScript());

        // Without test mode the slot's own unit replaces the sample one.
        geometry(360, slot("top", UNIT, 0, 40, 320, 50));
        assertTrue(shown("top"));
        // Test mode off, while ads stay enabled.
        bridge.adsConfig("{\"enabled\":true,\"test\":false}");
        ShadowLooper.idleMainLooper();
        assertEquals("true", ads.lastSentValue);
        geometry(360, slot("top", UNIT, 0, 40, 320, 50));
        // The slot's unit is used because test mode is off.
        assertEquals(UNIT, ads.adViews.get("top").getAdUnitId());

        // Ads disabled, or a broken config, turns ads off and hides the banners.
        bridge.adsConfig("{\"enabled\":false,\"test\":false}");
        ShadowLooper.idleMainLooper();
        assertEquals("false", ads.lastSentValue);
        assertFalse(shown("top"));
        // A disabled banner is paused and stays in adViews.
        assertTrue(ads.adViews.get("top").paused);

        enableAds();
        assertEquals("true", ads.lastSentValue);
        // Malformed JSON: ready drops and the page hears false.
        bridge.adsConfig("{enabled");
        ShadowLooper.idleMainLooper();
        assertFalse(ads.ready);
        assertEquals("false", ads.lastSentValue);
    }

    @Test
    public void adsGeometryPlacesBannersInThePageScaleAndKeepsAtMostFour() throws Exception {
        start(1);
        enableAds();
        int width = activity.webView.getWidth();
        // 360 dp at density 2 gives 720 px.
        assertEquals(720, width);
        // Viewport 360 over a 720 px view: scale 2; a banner is 320x50 dp = 640x100 px at density 2.
        geometry(360, slot("top", UNIT, 0, 40, 320, 50), slot("mid", UNIT, 10, 300, 330, 60));
        AdBannerView top = ads.adViews.get("top");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) top.getLayoutParams();
        // Positions scale as well: y 40 in the viewport becomes a top margin of 80 px.
        assertEquals(Arrays.asList(640, 100, 0, 80), Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));
        assertEquals(TEST_UNIT, top.getAdUnitId());
        // Banners are children of the overlay container, not of the WebView.
        assertSame(ads.container, top.getParent());
        assertTrue(shown("top") && shown("mid"));
        // The banner's load reaches the page as an event.
        assertEquals("window.N54AdEvent&&window.N54AdEvent(\"loaded\",\"mid\")", lastScript());
        // A click is reported to the page as "clicked" with the banner's key.
        top.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("window.N54AdEvent&&window.N54AdEvent(\"clicked\",\"top\")", lastScript());

        // A viewport outside 200..4000 leaves the layout as it is.
        geometry(100, slot("other", UNIT, 0, 0, 320, 50));
        assertTrue(shown("top") && shown("mid"));
        assertNull(ads.adViews.get("other"));

        // Slot checks: bad key, bad unit, too small, outside the view, no position; only two slots read.
        geometry(360, slot("bad key", UNIT, 0, 0, 320, 50), slot("u", "ca-app-pub-1/2", 0, 0, 320, 50),
                slot("c", UNIT, 0, 0, 320, 50));
        geometry(360, slot("small", UNIT, 0, 0, 310, 50), slot("wide", UNIT, 50, 0, 320, 50));
        geometry(360, "{\"key\":\"nopos\",\"unit\":\"" + UNIT + "\",\"width\":320,\"height\":50}");
        // None of the rejected slots created a banner; keys keep their insertion order.
        assertEquals(Arrays.asList("top", "mid"), new ArrayList<>(ads.adViews.keySet()));
        // Banners left out of a layout are hidden and paused, not dropped.
        assertFalse(shown("top") || shown("mid"));

        // At most four banners are kept: the oldest go first.
        geometry(360, slot("a", UNIT, 0, 0, 320, 50), slot("b", UNIT, 0, 100, 320, 50));
        // c and d make six keys, so top and mid, the oldest, are destroyed and detached.
        geometry(360, slot("c", UNIT, 0, 0, 320, 50), slot("d", UNIT, 0, 100, 320, 50));
        assertEquals(Arrays.asList("a", "b", "c", "d"), new ArrayList<>(ads.adViews.keySet()));
        assertTrue(top.destroyed);
        assertNull(top.getParent());
        // Only the four kept banners remain in the container.
        assertEquals(4, ads.container.getChildCount());
    }

    @Test
    public void requiredConsentShowsTheFormAndAdPrivacyTheOptionsFormOnlyOnceConsentWasObtained() throws Exception {
        // Consent required and not given: the consent form is shown, ads wait for its answer and there are no options yet.
        start(2);
        bridge.adsConfig("{\"enabled\":true,\"test\":true}");
        Pages.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // While the consent form is open, adPrivacy opens no second dialog.
        bridge.adPrivacy();
        ShadowLooper.idleMainLooper();
        assertSame(form, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ads.adsAllowed);
        assertEquals("false", ads.lastSentValue);

        // The answer given in the form starts the ads; the options form can then be shown again.
        form.dismiss();
        Pages.until(() -> ads.adsAllowed);
        assertEquals("window.N54AdPrivacy&&window.N54AdPrivacy(true)", lastScript());
        bridge.adPrivacy();
        // Waits for a dialog other than the consent form, which is the options form.
        Pages.until(() -> ShadowAlertDialog.getLatestAlertDialog() != form);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(options.isShowing());
        options.dismiss();
        ShadowLooper.idleMainLooper();
        // Closing the options form keeps ads allowed and the flag true.
        assertTrue(ads.adsAllowed);
        assertEquals("window.N54AdPrivacy&&window.N54AdPrivacy(true)", lastScript());
    }

    @Test
    public void pauseHidesResumeAllowsAgainAndDestroyReleasesEveryBanner() throws Exception {
        start(1);
        enableAds();
        geometry(360, slot("top", UNIT, 0, 40, 320, 50), slot("mid", UNIT, 0, 300, 320, 50));
        AdBannerView top = ads.adViews.get("top");
        AdBannerView mid = ads.adViews.get("mid");

        controller.pause();
        // Pausing the screen pauses every banner and hides it with GONE.
        assertTrue(top.paused && mid.paused);
        assertEquals(View.GONE, top.getVisibility());
        // While the screen is paused a layout places nothing.
        geometry(360, slot("top", UNIT, 0, 40, 320, 50));
        assertFalse(shown("top"));

        controller.resume();
        // The resume is handled on the main looper before a layout is accepted again.
        ShadowLooper.idleMainLooper();
        geometry(360, slot("top", UNIT, 0, 40, 320, 50));
        assertTrue(shown("top"));

        // pause, stop, then destroy, in the order the system uses.
        controller.pause().stop().destroy();
        // destroy releases every banner and empties both the container and adViews.
        assertTrue(top.destroyed && mid.destroyed);
        assertEquals(0, ads.container.getChildCount());
        assertTrue(ads.adViews.isEmpty());
    }
}

package app.ads;

import static app.ads.Providers.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ma.nabaa.android.Pages.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.imagecache.ImageCache;
import ma.nabaa.android.MainActivity;
import ma.nabaa.android.Pages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import site.SiteHost;

/** The page's location, weather, prayer and marine requests through NabaaNative. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocalContextTest.Places.class, Pages.Scripts.class})
public class LocalContextTest {
    /** Answers the test sets (Robolectric's ShadowGeocoder keeps them per Geocoder, and the app makes its own). */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static because the app builds its own Geocoder instances; start() resets it so one
         * test's addresses never reach the next.
         */
        static List<Address> answer = new ArrayList<>();
        @Implementation protected static boolean isPresent() { return true; }
        /**
         * Ignores the coordinates, the name and max, and returns whatever the test put in answer.
         */
        @Implementation protected List<Address> getFromLocation(double latitude, double longitude, int max) { return answer; }
        @Implementation protected List<Address> getFromLocationName(String name, int max) { return answer; }
    }

    Application app;
    MainActivity activity;
    WebAppBridge bridge;
    SharedPreferences local, alerts;

    @Before
    public void start() throws Exception {
        Pages.site();
        Places.answer = new ArrayList<>();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pages.finish(activity.webView);
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("NabaaNative");
        // Holds enabled, lat, lon, city, country and mode, all as strings; lat and lon are kept to
        // two decimals.
        local = app.getSharedPreferences("local_context63", 0);
        alerts = PrayerAlerts.alertPrefs(app);
    }

    JSONObject state() {
        try { return new JSONObject(bridge.localState()); } catch (org.json.JSONException error) { throw new AssertionError(error); }
    }

    // Leaves out the news site's own traffic, which runs alongside; equal counts before and after
    // mean no provider was asked.
    static long providerCalls(List<String> requests) {
        return requests.stream().filter(line -> !line.contains(" news.example/")).count();
    }

    static List<Address> mohammedia() {
        Address address = new Address(new Locale("ar"));
        address.setLatitude(33.6866);
        address.setLongitude(-7.3831);
        address.setLocality("المحمدية");
        address.setCountryCode("MA");
        return Collections.singletonList(address);
    }

    // The fix's age is now minus at. A one-minute-old fix is used as it is, and a 31-minute-old
    // one is not.
    static Location fix(double latitude, double longitude, long at) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(at);
        return location;
    }

    // Bridge calls post their work to the main looper, so it is idled before any assertion reads
    // the result.
    void alerts64(String action, String payload) {
        bridge.localAlerts64(action, payload);
        ShadowLooper.idleMainLooper();
    }

    JSONObject weatherCache() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(weatherFile().toPath()), StandardCharsets.UTF_8));
    }

    // The file name is the SHA-256 of the stored "lat,lon" strings, so it must match the
    // two-decimal values exactly: 33.6866 is saved as "33.69".
    File weatherFile() {
        return new File(app.getFilesDir(), "context63/weather-" + ImageCache.sha256Hex("33.69,-7.38".getBytes(StandardCharsets.UTF_8)) + ".json");
    }

    void placeMohammedia() {
        // commit() writes at once, so the place is saved before the bridge reads it.
        local.edit().putBoolean("enabled", true).putString("lat", "33.69").putString("lon", "-7.38")
                .putString("city", "المحمدية").putString("country", "").putString("mode", "manual").commit();
    }

    @Test
    public void autoAsksPermissionThenLocatesNamesTheCityOrTimesOut() throws Exception {
        bridge.localAction("auto", null);
        ShadowLooper.idleMainLooper();
        // Without the permission, the first "auto" only asks for it, with request code 630.
        assertEquals(630, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        long now = System.currentTimeMillis();
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(33.6866, -7.3831, now - 60_000));
        Places.answer = mohammedia();
        // Cleared so only scripts sent after this action can satisfy the wait below.
        Pages.Scripts.sent.clear();
        bridge.localAction("auto", null);
        until(() -> "المحمدية".equals(local.getString("city", "")));
        // The fix at 33.6866,-7.3831 is saved rounded as 33.69,-7.38, with the country taken from
        // the address.
        assertEquals("33.69,-7.38,MA,auto", local.getString("lat", "") + "," + local.getString("lon", "") + ","
                + local.getString("country", "") + "," + local.getString("mode", ""));
        // The page is told of the located city.
        until(() -> String.valueOf(Pages.last("window.N63Local&&window.N63Local({")).contains("\"city\":\"المحمدية\""));

        // An old fix: one update is asked for, and after 15 s without it the page is told to type the city.
        Location old = fix(34.0209, -6.8416, now - 31 * 60_000);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
        // The provider must be on for a fresh update to be requested.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        bridge.localAction("auto", null);
        ShadowLooper.idleMainLooper();
        // Until the 15 s run out, the error field holds the in-progress message.
        assertEquals("جارٍ تحديد المدينة…", state().getString("error"));
        // Moves the clock 15 s on without delivering any update.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("تعذّر تحديد المدينة الآن. يمكنك كتابتها يدوياً.", state().getString("error"));
    }

    @Test
    public void cityIsGeocodedAndSavedOrNotFoundAndDisableClearsAll() throws Exception {
        Places.answer = mohammedia();
        // Places ignores the typed name, so the saved city is the geocoded locality and not this
        // padded text.
        bridge.localAction("city", " المحمدية، المغرب ");
        // The refresh the saved city starts ends first, so its result can't overwrite the next error.
        until(() -> "manual".equals(local.getString("mode", "")) && activity.locationHelper.lastRequestAt > 0 && !activity.locationHelper.busy);
        assertEquals("33.69,-7.38,المحمدية,MA", local.getString("lat", "") + "," + local.getString("lon", "") + ","
                + local.getString("city", "") + "," + local.getString("country", ""));

        // An empty answer means not found; the earlier place stays saved.
        Places.answer = new ArrayList<>();
        bridge.localAction("city", "مدينة لا توجد");
        until(() -> state().optString("error").startsWith("لم نعثر على المدينة"));
        assertEquals("33.69", local.getString("lat", ""));
        long generation = activity.locationHelper.generation;
        // After trimming, " x " starts no lookup, so the generation stays the same.
        bridge.localAction("city", " x ");
        ShadowLooper.idleMainLooper();
        assertEquals(generation, activity.locationHelper.generation);

        // Disabling also switches off alerts and drops the stored weather baseline.
        alerts.edit().putBoolean("master", true).putString("weather_base", "{}").commit();
        bridge.localAction("disable", null);
        ShadowLooper.idleMainLooper();
        assertTrue(local.getAll().isEmpty());
        assertEquals("false|", state().getBoolean("enabled") + "|" + state().getString("city"));
        assertFalse(alerts.getBoolean("master", true));
        assertFalse(alerts.contains("weather_base"));
    }

    @Test
    public void refreshFetchesWeatherPrayersAndMarineAndCachesThem() throws Exception {
        long now = System.currentTimeMillis();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar.MONTH starts at 0, so December gives "2026/12"; the month is not zero-padded.
        String thisMonth = utc.get(Calendar.YEAR) + "/" + (utc.get(Calendar.MONTH) + 1);
        SiteHost.put(Providers.ALADHAN + thisMonth, new JSONObject().put("code", 200).put("data", new JSONArray().put(Providers.aladhanDay(now))).toString());
        // The Last-Modified value is stored as "last" in the weather cache.
        SiteHost.put(Providers.MET, 200, "application/json", Providers.met(now, 14, "rain", 3).getBytes(StandardCharsets.UTF_8),
                "Last-Modified: Sat, 12 Dec 2026 10:00:00 GMT");
        // The grid longitude uses the 0..360 form: -7.38 becomes 352.62, and 352.5 is the nearest
        // point.
        SiteHost.put(Providers.PACIOOS, Providers.erddap(now, new double[][]{{33.5, 352.5, 1.5}}));
        placeMohammedia();

        bridge.localAction("refresh", null);
        until(() -> !activity.locationHelper.busy && state().optJSONObject("marine") != null
                && "ready".equals(state().optJSONObject("marine").optString("status")));
        JSONObject state = state();
        JSONObject weather = state.getJSONObject("weather");
        assertEquals(14.0, weather.getDouble("temperature"), 0.001);
        assertEquals("rain", weather.getString("symbol"));
        assertTrue(weather.getJSONArray("forecast71").length() >= 7);
        assertEquals(6, state.getJSONArray("prayers").length());
        assertEquals("Africa/Casablanca|Morocco", state.getString("zone") + "|" + state.getString("method"));
        // base is now rounded down to a 3 h UTC slot. At 13:20, for example, base is 12:00; 80 min
        // to it beats 100 min to 15:00, so 1.5 is expected.
        long base = now / (3 * HOUR) * 3 * HOUR;
        assertEquals(now - base <= base + 3 * HOUR - now ? 1.5 : 1.6, state.getJSONObject("marine").getDouble("height"), 0.001);
        List<String> requests = SiteHost.requests();
        String query = "?latitude=33.69&longitude=-7.38&iso8601=true&method=21";
        assertTrue(requests.toString(), requests.contains("GET api.aladhan.com/v1/calendar/" + thisMonth + query));
        assertTrue(requests.contains("GET api.met.no/weatherapi/locationforecast/2.0/compact?lat=33.69&lon=-7.38"));
        assertEquals("Sat, 12 Dec 2026 10:00:00 GMT", weatherCache().getString("last"));

        // At most every 30 s; after that, fresh caches answer without asking the providers.
        bridge.localAction("refresh", null);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.locationHelper.busy);
        // Moving the last request back 31 s clears the 30 s limit without waiting.
        activity.locationHelper.lastRequestAt -= 31_000;
        long before = activity.locationHelper.lastRequestAt;
        bridge.localAction("refresh", null);
        until(() -> activity.locationHelper.lastRequestAt > before);
        assertEquals(providerCalls(requests), providerCalls(SiteHost.requests()));

        // An expired cache asks with If-Modified-Since; a 304 keeps the cached reading.
        Files.write(weatherFile().toPath(), weatherCache().put("expires", 0).toString().getBytes(StandardCharsets.UTF_8));
        // From now on MET answers 304 with an empty body.
        SiteHost.put(Providers.MET, 304, "application/json", new byte[0]);
        activity.locationHelper.lastRequestAt -= 31_000;
        long second = activity.locationHelper.lastRequestAt;
        bridge.localAction("refresh", null);
        until(() -> activity.locationHelper.lastRequestAt > second);
        // Exactly one new provider request, the weather one; prayers and marine still come from
        // their caches.
        assertEquals(providerCalls(requests) + 1, providerCalls(SiteHost.requests()));
        assertEquals(14.0, state().getJSONObject("weather").getDouble("temperature"), 0.001);
        // A 304 moves the cache expiry past the test's start again.
        assertTrue(weatherCache().getLong("expires") > now);
    }

    @Test
    public void alertSettingsSaveExactPermissionAndTest() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Turning alerts on with no place chosen is refused with a toast.
        alerts64("save", "{\"master\":true}");
        assertEquals("اختر المدينة أولاً من إعدادات الموقع.", ShadowToast.getTextOfLatestToast());
        assertFalse(alerts.getBoolean("master", false));

        placeMohammedia();
        // This baseline should be dropped when the settings are saved.
        alerts.edit().putString("weather_base", "{\"temperature\":9}").putString("weather_place", "33.69,-7.38").commit();
        alerts64("save", "{\"master\":true,\"before\":false}");
        assertTrue(alerts.getBoolean("master", false));
        assertFalse(alerts.getBoolean("before", true));
        assertFalse(alerts.contains("weather_base"));
        // Turning alerts on asks for the notification permission with request code 640.
        assertEquals(640, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity).clearNextStartedActivities();
        alerts64("permission", null);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        alerts64("exact", null);
        assertEquals("package:ma.nabaa.android", shadowOf(activity).getNextStartedActivity().getDataString());

        alerts64("test", null);
        // Without POST_NOTIFICATIONS a test alert only shows a toast.
        assertEquals("اسمح بالإشعارات من إعدادات الهاتف أولاً.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alerts64("test", null);
        assertNotNull(shadowOf(notifications).getNotification(64004));
        alerts64("save", "{\"due\":true}");
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(64001));
    }
}

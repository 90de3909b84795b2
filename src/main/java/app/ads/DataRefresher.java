/*
 * Holds location-based weather, prayer-time and marine state in volatile fields, restores it from
 * the persisted snapshot at construction and refreshes it from network providers on a single
 * background thread. Location comes from a recent last-known fix, a single network update or a
 * manual choice, and is saved to preferences. The stored "lat,lon" key decides whether a finished
 * fetch still belongs to the current place before its result is kept. Downloads go through
 * fetchJson, which reuses unexpired cache files and sends conditional requests. Status changes go
 * through publishState, which persists a snapshot, posts weather-change notifications, reschedules
 * alarms and hands a status payload to the main thread.
 */
package app.ads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import app.imagecache.ImageCache;
import app.runtime.TaskRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ma.nabaa.android.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Location-based weather, prayer-time and marine state, refreshed on a background executor. */
public final class DataRefresher implements AutoCloseable {
    public final Context context;
    public final SharedPreferences prefs;
    public final File cacheDir;
    /**
     * One worker thread, so queued refresh and geocode tasks run one after another; close shuts it
     * down with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used to deliver status payloads and the delayed task that follows a
     * location request.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final JsonResultListener listener;
    public final Activity activity;
    /**
     * start sets running to true and close sets it to false, and closed is set only by close; most
     * entry points return early unless running is true and closed is false.
     */
    public volatile boolean running;
    public volatile boolean closed;
    /**
     * scheduleRefresh sets busy and queues nothing while it is true; the flag is also reported as
     * "busy" in the status.
     */
    public volatile boolean busy;
    /**
     * close increments generation, and applyLocation passes the value it read to the
     * reverse-geocode task as a token.
     */
    public volatile long generation;
    /**
     * scheduleRefresh skips calls made within 30 seconds of this time; saveManualLocation resets
     * it to 0 when the location key changes.
     */
    public volatile long lastRequestAt;
    public volatile String errorMessage = "";
    public volatile JSONArray prayers = new JSONArray();
    public volatile JSONObject weather, marine;
    public volatile String zone = "";
    public volatile String method = "";
    public LocationUpdateListener locationListener;

    /**
     * Rejects NaN and infinities as well as out-of-range values, so a latitude of 91.0 or a
     * longitude of -180.5 fails.
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
            && latitude >= -90.0 && latitude <= 90.0
            && longitude >= -180.0 && longitude <= 180.0;
    }

    public boolean isEnabled() { return prefs.getBoolean("enabled", false); }
    public boolean hasLocationPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The application context is stored so the refresher does not hold the caller's context, while
     * the activity is still needed for permission requests and the location manager; restoreState
     * runs last because it fills the fields declared above.
     */
    public DataRefresher(Context context, MainActivity activity, JsonResultListener listener) {
        this.context = context.getApplicationContext();
        this.activity = activity;
        this.listener = listener;
        prefs = this.context.getSharedPreferences("local_context63", Context.MODE_PRIVATE);
        cacheDir = new File(this.context.getFilesDir(), "context63");
        cacheDir.mkdirs();
        restoreState();
    }

    /**
     * A snapshot without "place" counts as never saved, and the current fields are left unchanged.
     * Weather older than 21,600,000 ms (six hours) by its "at" stamp is dropped, and marine is
     * reduced to the hourly height nearest to now, or set to null if that fails.
     */
    public void restoreState() {
        JSONObject snapshot = PrayerAlerts.loadSnapshot(context);
        if (!snapshot.has("place")) return;
        weather = snapshot.optJSONObject("weather");
        try { marine = OfflineStore.nearestHourlyHeight(snapshot.optJSONObject("marine"), System.currentTimeMillis()); } catch (Exception ignored) { marine = null; }
        if (weather != null && System.currentTimeMillis() - weather.optLong("at") > 21_600_000L) weather = null;
        JSONArray saved = snapshot.optJSONArray("prayers");
        prayers = saved == null ? new JSONArray() : saved;
        zone = snapshot.optString("zone");
        method = snapshot.optString("method");
    }
    /**
     * Joins the stored strings, for example "33.57,-7.59"; with nothing stored the key is just
     * ",".
     */
    public String locationKey() { return prefs.getString("lat", "") + "," + prefs.getString("lon", ""); }

    /**
     * Works on a cache object holding "raw" (the parsed body), "expires", "last" (the
     * Last-Modified header) and "fetched". A cache with a raw body and a future expiry is returned
     * without any network access.
     */
    public JSONObject fetchJson(String url, JSONObject cache, long ttl, String userAgent) throws IOException, JSONException {
        long now = System.currentTimeMillis();
        // Checked before the cache lookup, so a stopped or closed refresher performs no work even
        // when a fresh cache exists.
        if (!running || closed) throw new InterruptedIOException();
        if (cache.optJSONObject("raw") != null && cache.optLong("expires") > now) return cache;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so any 3xx reply falls through to the non-200
            // IOException below.
            connection.setConnectTimeout(7000); connection.setReadTimeout(9000); connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", userAgent);
            // An empty "last" sends no condition, and the server is expected to answer with a full
            // body.
            if (!cache.optString("last").isEmpty()) connection.setRequestProperty("If-Modified-Since", cache.optString("last"));
            int code = connection.getResponseCode();
            // A 304 reply reuses and mutates the given cache, but only if it still has a raw body.
            // The expiry is the later of now plus 60 s and the Expires header, or now plus ttl
            // when that header is absent, so an Expires date in the past still gives 60 s of
            // reuse.
            if (code == 304 && cache.optJSONObject("raw") != null) return cache.put("expires", Math.max(now + 60_000, connection.getHeaderFieldDate("Expires", now + ttl))).put("fetched", now);
            if (code != 200) throw new IOException("Provider unavailable");
            // The 2,000,000-byte limit is enforced on the declared length here and again while
            // streaming, because the declared length can be missing (-1) or wrong.
            if (connection.getContentLengthLong() > 2_000_000) throw new IOException();
            try (InputStream input = connection.getInputStream(); java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (output.size() + read > 2_000_000) throw new IOException();
                    output.write(buffer, 0, read);
                }
                // Returns a new cache object rather than the one passed in; a missing
                // Last-Modified header is stored as "", so the next request sends no
                // If-Modified-Since.
                return new JSONObject().put("raw", new JSONObject(output.toString("UTF-8"))).put("expires", Math.max(now + 60_000, connection.getHeaderFieldDate("Expires", now + ttl))).put("last", Optional.ofNullable(connection.getHeaderField("Last-Modified")).orElse("")).put("fetched", now);
            }
        } finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * running is set first because restoreState and the following checks depend on it. An
     * automatic location request happens only in "auto" mode, with permission granted, and when
     * the last stored fix is more than 15 minutes old.
     */
    public void start() {
        running = true; restoreState(); PrayerAlerts.rescheduleAlarms(context, false); publishState();
        if (isEnabled()) { scheduleRefresh(); if ("auto".equals(prefs.getString("mode", "auto")) && hasLocationPermission() && System.currentTimeMillis() - prefs.getLong("located", 0) > 15 * 60_000) requestLocation(false); }
    }

    @Override
    public void close() { closed = true; running = false; generation++; stopLocationUpdates(); executor.shutdownNow(); }

    /**
     * Without permission, the permission prompt (request code 630) is shown only for a
     * user-initiated call. Otherwise the newest last-known fix from the network and passive
     * providers is used if it is under 30 minutes old. If not, a single network update is
     * requested and a delayed task is posted 15 s later.
     */
    public void requestLocation(boolean userInitiated) {
        if (!running || closed || activity == null) return;
        if (!hasLocationPermission()) {
            if (userInitiated) activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 630);
            return;
        }
        // Removes any earlier pending listener, so at most one single-update request is
        // outstanding.
        stopLocationUpdates();
        try {
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Location cached = null;
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                try { Location candidate = manager.getLastKnownLocation(provider); if (candidate != null && (cached == null || candidate.getTime() > cached.getTime())) cached = candidate; } catch (Exception ignored) {}
            }
            if (cached != null && System.currentTimeMillis() - cached.getTime() < 30 * 60_000) { applyLocation(cached); return; }
            // With the network provider off, only an error message is published and nothing is
            // requested.
            if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { errorMessage = "فعّل تحديد الموقع أو اختر المدينة يدوياً."; publishState(); return; }
            locationListener = new LocationUpdateListener(this);
            manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
            errorMessage = "جارٍ تحديد المدينة…"; publishState();
            handler.postDelayed(new WeatherUpdateTask(this, 1), 15_000);
        } catch (Exception error) { errorMessage = "تعذّر تحديد المدينة. اخترها يدوياً."; publishState(); }
    }

    /**
     * Provider errors are swallowed, and the field is cleared in every case so the same listener
     * is never removed twice.
     */
    public void stopLocationUpdates() {
        if (locationListener != null) {
            try { ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener); } catch (Exception ignored) {}
            locationListener = null;
        }
    }

    /**
     * Coordinates are rounded to two decimals, so 33.5731 becomes 33.57. The generation token is
     * read before saving, and the reverse-geocode task receives the rounded values.
     */
    public void applyLocation(Location location) {
        if (!running || closed || !isEnabled()) return;
        long token = generation;
        double latitude = Math.round(location.getLatitude() * 100.0) / 100.0;
        double longitude = Math.round(location.getLongitude() * 100.0) / 100.0;
        if (!isValidCoordinate(latitude, longitude)) return;
        saveManualLocation(latitude, longitude, "موقعك الحالي", "", "auto");
        executor.execute(new ReverseGeocodeTask(this, latitude, longitude, token));
    }

    /**
     * Locale.ROOT guarantees a '.' decimal separator, so splitting on ',' always yields exactly
     * two parts; for example 33.5731,-7.5898 gives "33.57" and "-7.59". Saving also turns the
     * feature on.
     */
    public void saveManualLocation(double latitude, double longitude, String city, String country, String mode) {
        String oldKey = locationKey();
        String[] parts = String.format(Locale.ROOT, "%.2f,%.2f", latitude, longitude).split(",");
        prefs.edit().putBoolean("enabled", true).putString("lat", parts[0]).putString("lon", parts[1])
            .putString("city", city).putString("country", country).putString("mode", mode)
            .putLong("located", System.currentTimeMillis()).apply();
        // Only a changed key clears derived data and the throttle, so re-saving the same place
        // keeps the current weather and prayers.
        if (!oldKey.equals(locationKey())) { lastRequestAt = 0; weather = null; marine = null; prayers = new JSONArray(); zone = ""; method = ""; }
        errorMessage = ""; publishState();
    }

    public void scheduleRefresh() {
        // Requires the feature to be enabled, the refresher to be running and not closed, a stored
        // latitude, no queued run, and at least 30 s since lastRequestAt.
        if (!isEnabled() || closed || !running || prefs.getString("lat", "").isEmpty() || busy || System.currentTimeMillis() - lastRequestAt < 30_000) return;
        busy = true; executor.execute(new WeatherUpdateTask(this, 0));
    }

    /**
     * Runs under PrayerAlerts.LOCK, and only when the master alert preference is on. A missing or
     * unparsable latitude throws, the remaining steps are skipped, and the catch falls through to
     * the final publish.
     */
    public void refreshAll() {
        synchronized (PrayerAlerts.LOCK) {
        if (!isEnabled() || closed || !PrayerAlerts.alertPrefs(context).getBoolean("master", false)) return;
        try {
            String key = locationKey();
            double latitude = Double.parseDouble(prefs.getString("lat", ""));
            double longitude = Double.parseDouble(prefs.getString("lon", ""));
            if (!isValidCoordinate(latitude, longitude)) return;
            if (PrayerAlerts.alertPrefs(context).getBoolean("weather", true)) refreshWeather(key, latitude, longitude);
            if (running && !closed && (PrayerAlerts.alertPrefs(context).getBoolean("before", true)
                    || PrayerAlerts.alertPrefs(context).getBoolean("due", true))) {
                refreshPrayers(key, latitude, longitude);
            }
        } catch (Exception ignored) {}
        if (!closed) publishState();
        }
    }

    /**
     * The cache file name is the SHA-256 of the location key, so each place has its own file; its
     * freshness lifetime is one hour.
     */
    public void refreshWeather(String key, double latitude, double longitude) {
        String filename = "weather-" + ImageCache.sha256Hex(key.getBytes(java.nio.charset.StandardCharsets.UTF_8)) + ".json";
        JSONObject cache = readCache(filename);
        try {
            cache = fetchJson("https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=" + latitude + "&lon=" + longitude, cache, 3_600_000L, "NabaaAndroid/5.18.0 (support@mail.example)");
            // The cache is written only if the location has not changed during the request, so a
            // slow reply cannot overwrite the new place's file.
            if (isEnabled() && key.equals(locationKey())) writeCache(filename, cache);
        } catch (Exception ignored) {}
        try {
            JSONObject raw = cache.optJSONObject("raw");
            // A failed fetch leaves the previously read cache in place, so an older raw forecast
            // is still summarized when the network is down.
            if (isEnabled() && !closed && key.equals(locationKey())) {
                weather = raw == null ? null : PrayerAlerts.buildWeatherSummary(raw, System.currentTimeMillis());
                if (weather != null) weather.put("cached_at", cache.optLong("fetched")).put("forecast71", NewsNotifier.buildTemperatureSeries(raw, System.currentTimeMillis()));
                publishState();
            }
        } catch (Exception ignored) {}
    }

    public void refreshPrayers(String key, double latitude, double longitude) {
        // The month list always holds the current UTC month. From day 27 on it also holds the next
        // month, and on day 1 the previous one, so the 28th yields the current and next months.
        Calendar cursor = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ArrayList<Calendar> months = new ArrayList<>(); months.add((Calendar) cursor.clone());
        if (cursor.get(Calendar.DAY_OF_MONTH) > 26) { Calendar next = (Calendar) cursor.clone(); next.add(Calendar.MONTH, 1); months.add(next); }
        if (cursor.get(Calendar.DAY_OF_MONTH) < 2) { Calendar previous = (Calendar) cursor.clone(); previous.add(Calendar.MONTH, -1); months.add(previous); }
        JSONArray aggregated = new JSONArray(); String nextZone = "", nextMethod = "";
        // Moroccan locations (stored country, or coordinates inside Morocco when no country is known) use method 21.
        boolean morocco = "MA".equals(prefs.getString("country", "")) || (prefs.getString("country", "").isEmpty() && latitude >= 20 && latitude <= 37 && longitude >= -18 && longitude <= -1);
        for (Calendar month : months) {
            int year = month.get(Calendar.YEAR), number = month.get(Calendar.MONTH) + 1;
            // One cache file per location, method choice and month.
            String cacheKey = "prayer-" + ImageCache.sha256Hex((key + "|" + morocco).getBytes(java.nio.charset.StandardCharsets.UTF_8))
                + "-" + year + "-" + number + ".json";
            JSONObject cache = readCache(cacheKey);
            try {
                String url = "https://api.aladhan.com/v1/calendar/" + year + "/" + number + "?latitude=" + latitude + "&longitude=" + longitude + "&iso8601=true" + (morocco ? "&method=21" : "");
                cache = fetchJson(url, cache, 86_400_000L, "NabaaAndroid/5.18.0 (support@mail.example)");
                if (isEnabled() && key.equals(locationKey())) writeCache(cacheKey, cache);
            } catch (Exception ignored) {}
            try {
                JSONObject raw = cache.optJSONObject("raw"); if (raw == null) continue;
                JSONArray extracted = PrayerAlerts.extractMonthPrayers(raw, year, number);
                for (int i = 0; i < extracted.length(); i++) aggregated.put(extracted.getJSONObject(i));
                JSONArray data = raw.optJSONArray("data");
                if (data != null && data.length() > 0) {
                    JSONObject meta = data.getJSONObject(0).optJSONObject("meta");
                    // Zone and method are taken from whichever processed month last supplied
                    // metadata.
                    if (meta != null) { nextZone = meta.optString("timezone", ""); JSONObject method = meta.optJSONObject("method"); if (method != null) nextMethod = method.optString("name", ""); }
                }
            } catch (Exception ignored) {}
        }
        // The error is cleared only when weather exists and at least one non-Sunrise prayer lies
        // in the future; otherwise the "some data unavailable" message is set.
        if (isEnabled() && !closed && key.equals(locationKey())) { prayers = aggregated; zone = nextZone; method = nextMethod; if (weather != null) { long now = System.currentTimeMillis(); JSONObject nextPrayer = null; long nextTime = Long.MAX_VALUE; for (int i = 0; i < prayers.length(); i++) { JSONObject prayer = prayers.optJSONObject(i); if (prayer == null || "Sunrise".equals(prayer.optString("key"))) continue; long time = prayer.optLong("at"); if (time > now && time < nextTime) { nextTime = time; nextPrayer = prayer; } } if (nextPrayer == null) errorMessage = "بعض البيانات غير متاحة الآن. حاول التحديث عند عودة الاتصال."; else errorMessage = ""; } else errorMessage = "بعض البيانات غير متاحة الآن. حاول التحديث عند عودة الاتصال."; publishState(); }
    }

    /**
     * Handles at most two URL slices. Each slice tries the primary provider and then the fallback,
     * both against the same cache file, and keeps the stored cache if both fail. The run returns
     * without publishing as soon as the location changes or the refresher stops.
     */
    public void refreshMarine(String key, double latitude, double longitude) {
        try {
            ArrayList<String> primaryUrls = OfflineStore.buildWaveUrls("https://coastwatch.pfeg.noaa.gov/erddap/griddap/NWW3_Global_Best.json", latitude, longitude, System.currentTimeMillis());
            ArrayList<String> fallbackUrls = OfflineStore.buildWaveUrls("https://pae-paha.pacioos.hawaii.edu/erddap/griddap/ww3_global.json", latitude, longitude, System.currentTimeMillis());
            ArrayList<JSONObject> tables = new ArrayList<>(); long oldestFreshness = Long.MAX_VALUE;
            for (int i = 0; i < primaryUrls.size() && i < 2; i++) {
                if (!isEnabled() || closed || !running || !key.equals(locationKey())) return;
                String cacheName = "marine71-" + ImageCache.sha256Hex(key.getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "-" + i + ".json";
                JSONObject cache = readCache(cacheName); JSONObject forecast = null;
                try {
                    // Try the preferred and fallback slice independently.
                    // A failed provider response must not prevent the other
                    // from being used; otherwise the stored cache is kept.
                    try {
                        forecast = fetchJson(primaryUrls.get(i), cache, 10_800_000L, "NabaaAndroid/5.18.0");
                        // A reply without a valid table is turned into an exception so that the
                        // fallback provider is tried.
                        if (OfflineStore.validTable(forecast.optJSONObject("raw")) == null) throw new IOException("Marine data unavailable");
                    } catch (Exception primaryError) {
                        forecast = fetchJson(fallbackUrls.get(i), cache, 10_800_000L, "NabaaAndroid/5.18.0");
                        if (OfflineStore.validTable(forecast.optJSONObject("raw")) == null) forecast = null;
                    }
                    if (forecast != null) cache = forecast;
                } catch (Exception ignored) {}
                if (!isEnabled() || closed || !key.equals(locationKey())) return;
                JSONObject raw = cache.optJSONObject("raw");
                // The stored expiry is capped at three hours from now, even when a provider's
                // Expires header is later. oldestFreshness keeps the earliest fetch time among the
                // tables used.
                if (OfflineStore.validTable(raw) != null) { cache.put("expires", Math.min(cache.optLong("expires"), System.currentTimeMillis() + 10_800_000L)); writeCache(cacheName, cache); tables.add(raw); oldestFreshness = Math.min(oldestFreshness, cache.optLong("fetched")); }
            }
            // With no usable table, the result reports "coverage" when no primary URL was built,
            // otherwise "provider".
            JSONObject result = tables.isEmpty()
                ? OfflineStore.unavailableResult(primaryUrls.isEmpty() ? "coverage" : "provider")
                : OfflineStore.nearestSeaForecast(OfflineStore.mergeTables(tables), System.currentTimeMillis(), latitude, longitude);
            if (oldestFreshness != Long.MAX_VALUE) result.put("cached_at", oldestFreshness);
            if (isEnabled() && !closed && key.equals(locationKey())) { marine = result; publishState(); }
        } catch (Exception ignored) {}
    }

    public JSONObject readCache(String name) {
        // Any read or parse error gives an empty object, which fetchJson treats as having no
        // cache.
        try { return new JSONObject(OfflineStore.readFileText(new File(cacheDir, name))); } catch (Exception error) { return new JSONObject(); }
    }
    public void writeCache(String name, JSONObject payload) {
        // Writes to a ".tmp" file and renames it over the target; if the rename fails the
        // temporary file is deleted and the old file is kept.
        try { File destination = new File(cacheDir, name); File temporary = new File(destination.getPath() + ".tmp"); try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); } if (!temporary.renameTo(destination)) temporary.delete(); } catch (Exception ignored) {}
    }
    /**
     * Null weather or marine becomes JSONObject.NULL, so both keys are always present in the
     * status object.
     */
    public synchronized JSONObject buildStatus() {
        JSONObject status = new JSONObject();
        try { status.put("enabled", isEnabled()).put("mode", prefs.getString("mode", "auto")).put("city", prefs.getString("city", "")).put("zone", zone).put("method", method).put("weather", weather == null ? JSONObject.NULL : weather).put("prayers", prayers).put("marine", marine == null ? JSONObject.NULL : marine).put("error", errorMessage).put("busy", busy).put("permission", hasLocationPermission()).put("alerts", PrayerAlerts.alertStatus(context)); } catch (Exception ignored) {}
        return status;
    }
    /**
     * Under the PrayerAlerts class lock: with no location set, a disabled refresher also clears
     * master, the weather baseline and the snapshot. Otherwise the payload, without "alerts" and
     * tagged with the place, is persisted with the newer of the old and new weather. Fresh weather
     * is compared with the baseline stored for the same place, or an empty one after a move.
     * Changes are notified only when master and weather alerts are on. Finally the weather field
     * is reloaded from the snapshot and the payload is posted to the main thread.
     */
    public void publishState() { final JSONObject payload = buildStatus(); Context appContext = context; synchronized (PrayerAlerts.class) { SharedPreferences alerts = PrayerAlerts.alertPrefs(appContext); boolean configured = PrayerAlerts.isLocationSet(appContext); if (!configured) { if (!appContext.getSharedPreferences("local_context63", Context.MODE_PRIVATE).getBoolean("enabled", false)) alerts.edit().putBoolean("master", false).remove("weather_base").remove("weather_place").remove("snapshot").apply(); PrayerAlerts.rescheduleAlarms(appContext, false); } else { String currentPlace = PrayerAlerts.currentLocationKey(appContext); try { JSONObject persisted = new JSONObject(payload.toString()); persisted.remove("alerts"); persisted.put("place", currentPlace); JSONObject previous = PrayerAlerts.loadSnapshot(appContext).optJSONObject("weather"); Object newerCache = ContentUtils.pickNewerCache(previous, persisted.optJSONObject("weather"), System.currentTimeMillis()); persisted.put("weather", newerCache == null ? JSONObject.NULL : newerCache); alerts.edit().putString("snapshot", persisted.toString()).apply(); JSONObject freshWeather = persisted.optJSONObject("weather"); if (ContentUtils.isFreshCache(freshWeather, System.currentTimeMillis())) { JSONObject next = ContentUtils.sanitizeWeather(freshWeather); JSONObject baseline; if (currentPlace.equals(alerts.getString("weather_place", ""))) { try { baseline = new JSONObject(alerts.getString("weather_base", "{}")); } catch (Exception ignored) { baseline = new JSONObject(); } } else baseline = new JSONObject(); JSONArray changes = ContentUtils.buildWeatherChanges(baseline, next); if (alerts.getBoolean("master", false) && alerts.getBoolean("weather", true) && changes.length() > 0) { StringBuilder body = new StringBuilder(); for (int index = 0; index < changes.length(); index++) body.append(index > 0 ? "\n" : "").append(changes.getString(index)); PrayerAlerts.postNotification(appContext, "nabaa_weather_changes64", 64003, "تغيّر الطقس · " + persisted.optString("city", "مدينتك"), body.toString(), "weather"); } alerts.edit().putString("weather_base", next.toString()).putString("weather_place", currentPlace).putLong("checked", System.currentTimeMillis()).apply(); } } catch (Exception ignored) {} PrayerAlerts.rescheduleAlarms(appContext, false); } } JSONObject persisted = PrayerAlerts.loadSnapshot(context); if (persisted.has("weather")) { weather = persisted.optJSONObject("weather"); try { payload.put("weather", weather == null ? JSONObject.NULL : weather); } catch (Exception ignored) {} } try { payload.put("alerts", PrayerAlerts.alertStatus(context)); } catch (Exception ignored) {} handler.post(new TaskRunner(9, this, payload)); }
}

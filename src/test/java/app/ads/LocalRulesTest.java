package app.ads;

import static app.ads.Providers.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prayer days, the weather summary, the wave grid and sea height, and the reminder plan. */
@RunWith(RobolectricTestRunner.class)
public class LocalRulesTest {
    /**
     * A fixed instant keeps the hour flooring and the reminder offsets the same on every run.
     */
    static final long NOON = PrayerAlerts.parseIsoTime("2026-12-12T12:00:00Z");

    /**
     * A null time leaves that key out. A value containing "T" is used as it is; anything else
     * becomes that day's time at +01:00. Index i fills PRAYER_KEYS[i].
     */
    static JSONObject day(int month, int date, String... times) throws Exception {
        JSONObject timings = new JSONObject();
        for (int i = 0; i < times.length; i++) {
            if (times[i] != null) timings.put(PrayerAlerts.PRAYER_KEYS[i], times[i].contains("T") ? times[i]
                    : String.format("2026-%02d-%02dT%s:00+01:00", month, date, times[i]));
        }
        return new JSONObject().put("timings", timings).put("date", new JSONObject().put("gregorian",
                new JSONObject().put("year", "2026").put("month", new JSONObject().put("number", month))));
    }

    @Test
    public void prayerDaysAreKeptOnlyWhenWholeAndInOrder() throws Exception {
        // Only the 12th survives, and its missing second time is allowed. Each other day differs
        // in one way: the 13th has its fourth time before its third, the 14th has a suffix after a
        // time, the 15th's last time falls on the 17th, and 30 Nov is in another month.
        JSONObject calendar = new JSONObject().put("data", new JSONArray()
                .put(day(12, 12, "06:40", null, "13:30", "16:10", "18:30", "19:50"))
                .put(day(12, 13, "06:41", "08:10", "13:30", "12:00", "18:31", "19:51"))
                .put(day(12, 14, "06:41 (+01)", "08:10", "13:30", "16:11", "18:31", "19:51"))
                .put(day(12, 15, "06:42", "08:11", "13:31", "16:12", "18:32", "2026-12-17T19:52:00+01:00"))
                .put(day(11, 30, "06:30", "08:00", "13:25", "16:05", "18:28", "19:48")));
        JSONArray prayers = PrayerAlerts.extractMonthPrayers(calendar, 2026, 12);
        assertEquals(5, prayers.length());
        assertEquals("Isha|العشاء", prayers.getJSONObject(4).getString("key") + "|" + prayers.getJSONObject(4).getString("name"));
        assertEquals(PrayerAlerts.parseIsoTime("2026-12-12T06:40:00+01:00"), prayers.getJSONObject(0).getLong("at"));
    }

    static JSONObject reading(long at, double temperature, String symbol) throws Exception {
        JSONObject data = new JSONObject().put("instant", new JSONObject().put("details", new JSONObject().put("air_temperature", temperature)));
        // A null symbol leaves next_6_hours out.
        if (symbol != null) data.put("next_6_hours", new JSONObject().put("summary", new JSONObject().put("symbol_code", symbol)));
        return new JSONObject().put("time", Providers.iso(at, "UTC")).put("data", data);
    }

    static JSONObject series(JSONObject... readings) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject reading : readings) list.put(reading);
        return new JSONObject().put("properties", new JSONObject().put("timeseries", list));
    }

    @Test
    public void weatherSummaryTakesTheLatestReadingOfTheLastSixHours() throws Exception {
        List<JSONObject> readings = new ArrayList<>();
        readings.add(reading(NOON - 7 * HOUR, 5, "clearsky_day"));
        readings.add(reading(NOON - 2 * HOUR, 10, "cloudy"));
        // Nine hourly readings after noon at 11..19 degrees; the third one has no symbol.
        for (int i = 1; i <= 9; i++) readings.add(reading(NOON + i * HOUR, 10 + i, i == 3 ? null : "rain"));
        JSONObject summary = PrayerAlerts.buildWeatherSummary(series(readings.toArray(new JSONObject[0])), NOON);
        // The summary comes from the reading 2 h before noon. The one 7 h before is outside the
        // six hours.
        assertEquals(10.0, summary.getDouble("temperature"), 0.001);
        assertEquals("cloudy", summary.getString("symbol"));
        JSONArray hours = summary.getJSONArray("hours");
        assertEquals(6, hours.length());
        assertEquals("", hours.getJSONObject(2).getString("symbol"));

        assertNull(PrayerAlerts.buildWeatherSummary(series(reading(NOON - 7 * HOUR, 5, "clearsky_day")), NOON));
        // The latest reading in the window has no symbol, so there is no summary, even though an
        // older one has a symbol.
        assertNull(PrayerAlerts.buildWeatherSummary(series(reading(NOON - 3 * HOUR, 5, "clearsky_day"), reading(NOON - HOUR, 6, null)), NOON));
        // A 70 degree reading gives no summary.
        assertNull(PrayerAlerts.buildWeatherSummary(series(reading(NOON - HOUR, 70, "clearsky_day")), NOON));
    }

    /** The grid part of each wave query, after the time (floored to 3 h) and depth. */
    static List<String> grids(double latitude, double longitude) throws Exception {
        List<String> grids = new ArrayList<>();
        // NOON + 2 h 25 min is floored to 12:00, as the asserted prefix shows.
        for (String url : OfflineStore.buildWaveUrls(Providers.PACIOOS, latitude, longitude, NOON + 2 * HOUR + 25 * 60_000)) {
            assertTrue(url, url.startsWith(Providers.PACIOOS + "?Thgt%5B%282026-12-12T12%3A00%3A00Z%29%3A3%3A%28last%29%5D%5B%280.0%29%5D%5B"));
            // Decodes the URL and cuts everything up to the depth, leaving the latitude and
            // longitude ranges.
            grids.add(URLDecoder.decode(url, "UTF-8").replaceFirst(".*\\[\\(0\\.0\\)\\]", ""));
        }
        return grids;
    }

    @Test
    public void waveUrlsSnapToTheGridAndWrapTheSeam() throws Exception {
        // The point snaps to the nearest 0.5 degree (33.5, 352.5) and the box spans 1 degree on
        // each side.
        assertEquals(List.of("[(32.5):1:(34.5)][(351.5):1:(353.5)]"), grids(33.69, -7.38));
        // 359.8 snaps to 0.0, so -1..1 is split at the seam; 360 is left out because 0.0 covers
        // it.
        assertEquals(List.of("[(34.0):1:(36.0)][(0.0):1:(1.0)]", "[(34.0):1:(36.0)][(359.0):1:(359.5)]"), grids(35, -0.2));
        // 359.4 snaps to 359.5, so 358.5..360.5 becomes 358.5..359.5 plus 0..0.5.
        assertEquals(List.of("[(34.0):1:(36.0)][(358.5):1:(359.5)]", "[(34.0):1:(36.0)][(0.0):1:(0.5)]"), grids(35, -0.6));
        // Latitude 77.3 snaps to 77.5, and the range is capped at 77.5 at the top.
        assertEquals(List.of("[(76.5):1:(77.5)][(9.0):1:(11.0)]"), grids(77.3, 10));
        // At latitude 78 there is no query at all.
        assertTrue(grids(78, 10).isEmpty());
        assertTrue(OfflineStore.buildWaveUrls("https://example.com/erddap/griddap/ww3_global.json", 35, 10, NOON).isEmpty());
    }

    @Test
    public void seaHeightComesFromTheNearestGridPointAndHour() throws Exception {
        JSONObject table = new JSONObject(Providers.erddap(NOON, new double[][]{{33.5, 352.5, 1.2}, {34.0, 352.5, 2.0}, {36.5, 352.5, 3.0}}));
        // Longitude -7.5 is 352.5. The point at 34.0 is 0.1 degree away (about 11 km), nearer than
        // 33.5.
        JSONObject sea = OfflineStore.nearestSeaForecast(table, NOON + HOUR, 33.9, -7.5);
        assertEquals("ready|34.0", sea.getString("status") + "|" + sea.getDouble("latitude"));
        // The longitude comes back in the -180..180 form.
        assertEquals("-7.5|11", sea.getDouble("longitude") + "|" + sea.getLong("distance_km"));
        assertEquals(2.0, sea.getDouble("height"), 0.001);

        JSONObject far = OfflineStore.nearestSeaForecast(table, NOON, 20, -30);
        assertEquals("unavailable|no_nearby_sea", far.getString("status") + "|" + far.getString("reason"));
        // The only hour is 4 h before now, so the result is expired rather than ready.
        JSONObject old = OfflineStore.nearestHourlyHeight(new JSONObject().put("status", "ready")
                .put("hours", new JSONArray().put(new JSONObject().put("at", NOON - 4 * HOUR).put("height", 1.0))), NOON);
        assertEquals("unavailable|expired", old.getString("status") + "|" + old.getString("reason"));
    }

    @Test
    public void reminderPlanHoldsTheNext48HoursInOrder() throws Exception {
        // Sunrise gets no reminder, and the repeated Dhuhr counts once. Fajr in 3 min gets only
        // its due reminder, since the one 5 min before is already past. Asr at 49 h and the past
        // Isha are left out.
        JSONArray prayers = new JSONArray()
                .put(new JSONObject().put("key", "Sunrise").put("at", NOON + HOUR))
                .put(new JSONObject().put("key", "Dhuhr").put("name", "الظهر").put("at", NOON + 2 * HOUR))
                .put(new JSONObject().put("key", "Fajr").put("name", "الفجر").put("at", NOON + 3 * 60_000))
                .put(new JSONObject().put("key", "Dhuhr").put("name", "الظهر").put("at", NOON + 2 * HOUR))
                .put(new JSONObject().put("key", "Asr").put("at", NOON + 49 * HOUR))
                .put(new JSONObject().put("key", "Isha").put("at", NOON - HOUR));
        JSONArray plan = ContentUtils.buildPrayerReminders(prayers, "33.69,-7.38", true, true, NOON);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < plan.length(); i++) ids.add(plan.getJSONObject(i).getString("id") + "@" + (plan.getJSONObject(i).getLong("at") - NOON) / 60_000);
        long dhuhr = NOON + 2 * HOUR, fajr = NOON + 3 * 60_000;
        // Ids read kind-key-time, in time order; each before reminder is 5 min ahead of its due
        // one.
        assertEquals(List.of("due-Fajr-" + fajr + "@3", "before-Dhuhr-" + dhuhr + "@115", "due-Dhuhr-" + dhuhr + "@120"), ids);
        assertEquals("33.69,-7.38|الظهر|" + dhuhr, plan.getJSONObject(1).getString("place") + "|"
                + plan.getJSONObject(1).getString("name") + "|" + plan.getJSONObject(1).getLong("prayer_at"));
        // With before reminders off and 30 min later, Fajr has passed and only Dhuhr's due
        // reminder is left.
        assertEquals(1, ContentUtils.buildPrayerReminders(prayers, "", false, true, NOON + 30 * 60_000).length());

        JSONArray many = new JSONArray();
        // 40 hourly prayers would give 80 reminders; the plan keeps the first 24, starting 5 min
        // before the first prayer.
        for (int i = 1; i <= 40; i++) many.put(new JSONObject().put("key", "Dhuhr").put("at", NOON + i * HOUR));
        JSONArray capped = ContentUtils.buildPrayerReminders(many, "", true, true, NOON);
        assertEquals(24, capped.length());
        assertEquals(NOON + HOUR - 5 * 60_000, capped.getJSONObject(0).getLong("at"));
    }
}

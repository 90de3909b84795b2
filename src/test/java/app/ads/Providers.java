package app.ads;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** The providers' answers in their own formats (MET Norway compact, Aladhan calendar, ERDDAP griddap). */
public final class Providers {
    public static final String MET = "https://api.met.no/weatherapi/locationforecast/2.0/compact";
    public static final String ALADHAN = "https://api.aladhan.com/v1/calendar/";
    public static final String PACIOOS = "https://pae-paha.pacioos.hawaii.edu/erddap/griddap/ww3_global.json";
    public static final long HOUR = 3_600_000L;

    private Providers() {}

    /**
     * Locale.ROOT keeps the digits independent of the default locale, and XXX prints the zone
     * offset, for example "Z" in UTC and "+01:00" for GMT+01:00.
     */
    public static String iso(long at, String zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(at));
    }

    /** Hourly readings from the hour before now: the first at temperature/symbol/wind, then one degree warmer each hour. */
    public static String met(long now, double temperature, String symbol, double windMs) throws Exception {
        JSONArray series = new JSONArray();
        for (int i = 0; i < 8; i++) {
            // Truncating to whole hours in UTC anchors the series: with now at 01:30 (5_400_000)
            // the first reading is at 01:00 (3_600_000), then 02:00 and so on for eight hours.
            long at = now / HOUR * HOUR + i * HOUR;
            series.put(new JSONObject().put("time", iso(at, "UTC")).put("data", new JSONObject()
                    .put("instant", new JSONObject().put("details", new JSONObject().put("air_temperature", temperature + i)
                            .put("wind_speed", windMs).put("relative_humidity", 60).put("cloud_area_fraction", 20)))
                    .put("next_1_hours", new JSONObject().put("summary", new JSONObject().put("symbol_code", symbol))
                            .put("details", new JSONObject().put("precipitation_amount", 0.4)))));
        }
        return new JSONObject().put("type", "Feature").put("properties", new JSONObject()
                .put("meta", new JSONObject().put("units", new JSONObject().put("air_temperature", "celsius")))
                .put("timeseries", series)).toString();
    }

    /** A calendar answer holding one day whose prayers start an hour from start, one hour apart. */
    public static JSONObject aladhanDay(long start) throws Exception {
        // Year and month come from start read in UTC, so a start near midnight can name a
        // different month than the +01:00 timings do.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(start);
        JSONObject timings = new JSONObject();
        // The timings follow the order of PRAYER_KEYS: the i-th prayer lies i + 1 hours after
        // start, with a +01:00 offset.
        for (int i = 0; i < PrayerAlerts.PRAYER_KEYS.length; i++) {
            timings.put(PrayerAlerts.PRAYER_KEYS[i], iso(start + (i + 1) * HOUR, "GMT+01:00"));
        }
        return new JSONObject().put("timings", timings)
                .put("date", new JSONObject().put("gregorian", new JSONObject().put("year", String.valueOf(day.get(Calendar.YEAR)))
                        .put("month", new JSONObject().put("number", day.get(Calendar.MONTH) + 1))))
                .put("meta", new JSONObject().put("timezone", "Africa/Casablanca")
                        .put("method", new JSONObject().put("name", "Morocco")));
    }

    /** A griddap table of wave heights: rows of {lat, lon(0..360), height} at each 3-hour step from now's. */
    public static String erddap(long now, double[][] points) throws Exception {
        JSONArray rows = new JSONArray();
        for (int step = 0; step < 3; step++) {
            for (double[] p : points) {
                // Steps are truncated to the 3-hour grid in UTC: with now at 07:20 the rows are at
                // 06:00, 09:00 and 12:00. Depth is always 0.0, and each step adds 0.1 m to the
                // point's height.
                rows.put(new JSONArray().put(iso(now / (3 * HOUR) * 3 * HOUR + step * 3 * HOUR, "UTC"))
                        .put(0.0).put(p[0]).put(p[1]).put(p[2] + step / 10.0));
            }
        }
        return new JSONObject().put("table", new JSONObject()
                .put("columnNames", new JSONArray("[\"time\",\"depth\",\"latitude\",\"longitude\",\"Thgt\"]"))
                .put("columnUnits", new JSONArray("[\"UTC\",\"m\",\"degrees_north\",\"degrees_east\",\"meters\"]"))
                .put("rows", rows)).toString();
    }
}

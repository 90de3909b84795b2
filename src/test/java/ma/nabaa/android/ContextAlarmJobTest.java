package ma.nabaa.android;

import static app.ads.Providers.HOUR;
import static ma.nabaa.android.Pages.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import app.ads.DataRefresher;
import app.ads.DispatchTask;
import app.ads.PrayerAlerts;
import app.ads.Providers;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import site.SiteHost;

/** Prayer alarms, the background job and weather-change alerts. */
@RunWith(RobolectricTestRunner.class)
public class ContextAlarmJobTest {
    Application app;
    SharedPreferences alerts;
    NotificationManager notifications;
    long now;

    /**
     * Every test starts with the location context enabled at a fixed place, notification
     * permission granted and the master prayer-alert switch on, so alarms and alerts are able to
     * post.
     */
    @Before
    public void place() throws Exception {
        SiteHost.install();
        SiteHost.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.getSharedPreferences("local_context63", 0).edit().putBoolean("enabled", true).putString("lat", "33.69")
                .putString("lon", "-7.38").putString("city", "المحمدية").putString("country", "MA").commit();
        alerts = PrayerAlerts.alertPrefs(app);
        alerts.edit().putBoolean("master", true).commit();
        notifications = app.getSystemService(NotificationManager.class);
        now = System.currentTimeMillis();
    }

    static JSONObject prayer(String key, String name, long at) throws Exception {
        return new JSONObject().put("key", key).put("name", name).put("at", at);
    }

    /**
     * Reads the event64 extra of every scheduled alarm and sorts the values, so assertions do not
     * depend on the order alarms were set.
     */
    List<String> alarmIds() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .map(alarm -> shadowOf(alarm.operation).getSavedIntent().getStringExtra("event64")).sorted().collect(Collectors.toList());
    }

    @Test
    public void alarmsFollowThePlanAndFireTheirReminder() throws Exception {
        // Dhuhr is 5.5 minutes away, so its reminder five minutes earlier falls 30 seconds from
        // now and is still in the future. Asr is three hours away.
        long dhuhr = now + 5 * 60_000 + 30_000, asr = now + 3 * HOUR;
        JSONArray prayers = new JSONArray().put(prayer("Sunrise", "الشروق", now + HOUR))
                .put(prayer("Dhuhr", "الظهر", dhuhr)).put(prayer("Asr", "العصر", asr));
        alerts.edit().putString("snapshot", new JSONObject().put("place", "33.69,-7.38").put("prayers", prayers).toString()).commit();
        PrayerAlerts.rescheduleAlarms(app, false);
        // Sunrise gets no alarm. Each other prayer gets a "before" and a "due" alarm, keyed by its
        // exact time.
        assertEquals(List.of("before-Asr-" + asr, "before-Dhuhr-" + dhuhr, "due-Asr-" + asr, "due-Dhuhr-" + dhuhr), alarmIds());
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The earliest alarm is Dhuhr's reminder: dhuhr minus 300000 ms.
        assertEquals(dhuhr - 5 * 60_000, first.triggerAtTime);

        // Passing the alarm's own saved intent fires the reminder the same way the alarm would.
        new ContextAlarm64().onReceive(app, shadowOf(first.operation).getSavedIntent());
        Notification before = shadowOf(notifications).getNotification(64001);
        assertEquals("اقترب موعد صلاة الظهر", before.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(before.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("prayer", tap.getStringExtra("open_context64"));
        // A reminder not yet due posts nothing.
        new ContextAlarm64().onReceive(app, new Intent("ma.nabaa.PRAYER64").putExtra("event64", "due-Asr-" + asr));
        assertNull(shadowOf(notifications).getNotification(64002));

        // Asr is removed from the snapshot. Rescheduling must then cancel its two alarms, not
        // merely leave them in place.
        prayers.remove(2);
        alerts.edit().putString("snapshot", new JSONObject().put("place", "33.69,-7.38").put("prayers", prayers).toString()).commit();
        PrayerAlerts.rescheduleAlarms(app, false);
        assertEquals(List.of("before-Dhuhr-" + dhuhr, "due-Dhuhr-" + dhuhr), alarmIds());
    }

    /**
     * Serves one weather reading and the prayer calendar for the current UTC month. Calendar.MONTH
     * is zero-based, so a month index of 4 builds a path ending in "/5".
     */
    void serveProviders(double temperature, String symbol, double windMs) throws Exception {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SiteHost.put(Providers.MET, Providers.met(now, temperature, symbol, windMs));
        SiteHost.put(Providers.ALADHAN + utc.get(Calendar.YEAR) + "/" + (utc.get(Calendar.MONTH) + 1),
                new JSONObject().put("data", new JSONArray().put(Providers.aladhanDay(now))).toString());
    }

    /**
     * onStartJob must return true, meaning the work goes on after it returns. The helper then
     * waits until the job reports that it has finished.
     */
    ContextJob64 runJob() throws Exception {
        ContextJob64 job = Robolectric.buildService(ContextJob64.class).create().get();
        assertTrue(job.onStartJob(null));
        until(() -> shadowOf(job).getIsJobFinished());
        return job;
    }

    @Test
    public void periodicJobRefreshesWithoutPageAndFinishesOnlyItsRun() throws Exception {
        serveProviders(21, "clearsky_day", 2);
        ContextJob64 job = runJob();
        // Once its run has finished, the job holds no refresher.
        assertNull(job.runner);
        JSONObject snapshot = PrayerAlerts.loadSnapshot(app);
        assertEquals(21.0, snapshot.getJSONObject("weather").getDouble("temperature"), 0.001);
        assertEquals(6, snapshot.getJSONArray("prayers").length());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("ma.nabaa.LOCAL_CONTEXT64", sent.get(sent.size() - 1).getAction());
        // The served day yields six prayer times in the snapshot and ten planned alarms.
        assertEquals(10, PrayerAlerts.toJsonArray(alerts.getString("plan", "[]")).length());

        // A superseded run neither refreshes, tells anyone nor closes the current run's refresher.
        int count = sent.size();
        // A live refresher is put in place as the current run's. The task carries the previous
        // generation, so it is stale and must leave that refresher open.
        DataRefresher live = job.runner = new DataRefresher(app, null, null);
        new DispatchTask(job.generation.get() - 1, 0, job, null).run();
        assertEquals(count, shadowOf(app).getBroadcastIntents().size());
        assertTrue(job.runner == live && !live.closed);
    }

    @Test
    public void aChangedReadingAlertsOnceAndBecomesTheBaseline() throws Exception {
        // The baseline is stored for the same place as the configured location, so the new reading
        // is compared against it.
        alerts.edit().putString("weather_place", "33.69,-7.38")
                .putString("weather_base", "{\"temperature\":12,\"symbol\":\"clearsky_day\",\"wind_kmh\":7,\"at\":1}").commit();
        serveProviders(17, "rain", 12);
        runJob();
        Notification change = shadowOf(notifications).getNotification(64003);
        assertEquals("تغيّر الطقس · المحمدية", change.extras.getString(Notification.EXTRA_TITLE));
        // Wind is served in m/s and shown in km/h: 12 × 3.6 = 43.2, displayed as 43. The
        // baseline's wind_kmh is already in km/h.
        assertEquals("ارتفاع الحرارة إلى 17.0° بعد 12.0°\nالحالة الآن: أمطار بعد صحو\nرياح قوية بسرعة 43 كم/س",
                change.extras.getString(Notification.EXTRA_TEXT));
        // The reading that raised the alert becomes the new baseline.
        assertEquals(17.0, new JSONObject(alerts.getString("weather_base", "{}")).getDouble("temperature"), 0.001);

        notifications.cancelAll();
        // A second run with the same reading finds no change, so no weather-change alert is posted
        // again.
        runJob();
        assertFalse(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> n.extras.getString(Notification.EXTRA_TITLE).startsWith("تغيّر")));
    }
}

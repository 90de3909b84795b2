/*
 * Keeps local prayer-time and weather alerts for one saved location. Settings, the last plan and a
 * per-location snapshot live in one private preferences file, and rescheduleAlarms turns them into
 * system alarms plus a periodic background job. saveSettings writes the user's toggles, recreates
 * the channels and forces a reschedule. The parsing helpers reduce a monthly prayer-times response
 * and a weather timeseries to compact JSON with epoch-millisecond times from parseIsoTime. The URL
 * helpers accept only https links to the portal host. The static synchronized methods share the
 * class lock, so loading a snapshot and rescheduling never run on two threads at once.
 */
package app.ads;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.net.URI;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import ma.nabaa.android.ContextAlarm64;
import ma.nabaa.android.ContextJob64;
import ma.nabaa.android.MainActivity;
import ma.nabaa.android.R;
import notify.ChannelSetup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PrayerAlerts {

  /**
   * Every reminder alarm uses request code 64000. The per-prayer data URI is what keeps their
   * PendingIntents distinct, so cancelling one id leaves the others set, and FLAG_UPDATE_CURRENT
   * refreshes the extras of an existing one.
   */
  public static PendingIntent buildPrayerIntent(Context context, String prayer) {
    Intent intent = new Intent(context, ContextAlarm64.class)
        .setAction("ma.nabaa.PRAYER64")
        .setData(Uri.parse("nabaa://prayer64/" + prayer))
        .putExtra("event64", prayer);
    return PendingIntent.getBroadcast(context, 64000,
        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

              public static final Object LOCK = new Object();
              public static final String[] PRAYER_KEYS = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
              public static final String[] PRAYER_NAMES_AR = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

              /**
               * Returns false when disabled or when the time cannot be parsed, because
               * parseIsoTime then returns 0, which is not after any positive now.
               */
              public static boolean isDueAfter(boolean enabled, String at, long now) {
                return enabled && PrayerAlerts.parseIsoTime(at) > now;
              }

              /**
               * Returns the ASCII form of an https link to the portal host whose path ends in
               * .apk, ignoring case; otherwise it returns an empty string. For example, a path
               * ending in app.APK passes, while the same link with port 8443 or a #fragment is
               * rejected.
               */
              public static String sanitizeApkUrl(String raw) {
                // Null or oversized input is refused before URI parsing is attempted.
                if (raw == null || raw.length() > 4096) {
                  return "";
                }
                try {
                  URI parsed = new URI(raw);
                  String host = parsed.getHost();
                  String path = parsed.getPath();
                  // User info, any explicit port other than 443, and fragments are all rejected; a
                  // query string is allowed.
                  if ("https".equalsIgnoreCase(parsed.getScheme())
                      && host != null && (host.equalsIgnoreCase("portal.example")
                      || host.equalsIgnoreCase("www.portal.example"))
                      && parsed.getRawUserInfo() == null
                      && (parsed.getPort() == -1 || parsed.getPort() == 443)
                      && parsed.getRawFragment() == null
                      && path != null && path.toLowerCase(Locale.ROOT).endsWith(".apk")) {
                    return parsed.toASCIIString();
                  }
                } catch (Exception ignored) { }
                return "";
              }

              /**
               * Any parse failure yields an empty array, so callers can iterate without null
               * checks.
               */
              public static JSONArray toJsonArray(String raw) {
                try {
                  return new JSONArray(raw);
                } catch (Exception ignored) {
                  return new JSONArray();
                }
              }

              /**
               * On API 33+ without the permission, the system prompt is shown the first time, or
               * again when Android says a rationale is due. Every other case opens the
               * notification settings screen instead, including older APIs and an already granted
               * permission.
               */
              public static void requestNotificationAccess(Activity activity) {
                if (Build.VERSION.SDK_INT >= 33
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                  SharedPreferences preferences =
                      activity.getSharedPreferences("local_alerts64", Activity.MODE_PRIVATE);
                  // The permission_requested flag marks the first prompt. Once it is set and no
                  // rationale is due, the prompt would no longer appear, so the settings screen is
                  // used.
                  if (!preferences.getBoolean("permission_requested", false)
                      || activity.shouldShowRequestPermissionRationale(
                          Manifest.permission.POST_NOTIFICATIONS)) {
                    // The flag is saved before the request so that a later call takes the settings
                    // path if the user denies the prompt for good. Results arrive under request
                    // code 640.
                    preferences.edit().putBoolean("permission_requested", true).apply();
                    activity.requestPermissions(
                        new String[] {Manifest.permission.POST_NOTIFICATIONS}, 640);
                    return;
                  }
                }
                // Fall back to the system settings screen when the runtime prompt is not shown.
                try {
                  // API 26+ has a per-app notification settings screen; older versions get the app
                  // details screen.
                  activity.startActivity(Build.VERSION.SDK_INT >= 26
                      ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                      : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                          Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception ignored) {
                  // This is a second attempt with the app details screen when the first intent
                  // cannot be started; if that also fails, nothing is shown.
                  try {
                    activity.startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
                  } catch (Exception ignoredToo) { }
                }
              }

              /**
               * The lock here is the same class lock that rescheduleAlarms holds, so a snapshot is
               * never read while a reschedule is running on another thread.
               */
              public static synchronized JSONObject loadSnapshot(Context context) {
                JSONObject snapshot;
                try {
                  // Missing or malformed JSON falls back to an empty object, which then fails the
                  // place check below.
                  snapshot = new JSONObject(alertPrefs(context).getString("snapshot", "{}"));
                } catch (Exception ignored) {
                  snapshot = new JSONObject();
                }
                // A snapshot saved for another location is discarded.
                return currentLocationKey(context).equals(snapshot.optString("place"))
                    ? snapshot : new JSONObject();
              }

              /**
               * Builds three channels: reminders five minutes before, prayer due, and weather
               * changes. Only the due channel gets high importance, and weather does not vibrate.
               * Calling this repeatedly is harmless because Android keeps the importance of an
               * existing channel, which is why postNotification calls it before every post.
               */
              public static void createNotificationChannels(Context context) {
                if (Build.VERSION.SDK_INT < 26) return;
                String[] ids = {
                    "nabaa_prayer_before64", "nabaa_prayer_due64", "nabaa_weather_changes64"};
                for (String id : ids) {
                  String name = "nabaa_prayer_before64".equals(id) ? "الصلاة · قبل الموعد بخمس دقائق"
                      : "nabaa_prayer_due64".equals(id) ? "الصلاة · دخول الوقت"
                          : "الطقس · تغيّر الحالة والحرارة";
                  ChannelSetup.prepare();
                  NotificationChannel c = new NotificationChannel(
                      id, name,
                      "nabaa_prayer_due64".equals(id) ? NotificationManager.IMPORTANCE_HIGH
                          : NotificationManager.IMPORTANCE_DEFAULT);
                  c.setDescription("nabaa_weather_changes64".equals(id)
                      ? "تغيّر بيانات المدينة المختارة، مستقلة عن إشعارات الأخبار"
                      : "تذكير بمواقيت الصلاة المحفوظة على الهاتف");
                  c.enableVibration(!"nabaa_weather_changes64".equals(id));
                  c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                  context.getSystemService(NotificationManager.class).createNotificationChannel(c);
                }
              }

              /**
               * Only the keys master, before, due and weather are read; a key absent from the
               * input keeps its stored value. For example, an input setting before to false
               * changes only before, then clears the signature and forces a reschedule.
               */
              public static void saveSettings(Activity activity, String json) {
                JSONObject next;
                try {
                  next = new JSONObject(json);
                } catch (Exception ignored) {
                  next = new JSONObject();
                }
                SharedPreferences p = activity.getSharedPreferences("local_alerts64", Activity.MODE_PRIVATE);
                SharedPreferences.Editor e = p.edit();
                String[] keys = {"master", "before", "due", "weather"};
                for (String k : keys) {
                  if (!next.has(k)) continue;
                  Object value = next.opt(k);
                  // A present but non-boolean value ends the whole save. The editor is never
                  // applied, so even keys already put in the loop are discarded.
                  if (!(value instanceof Boolean)) return;
                  e.putBoolean(k, (Boolean) value);
                }
                // Turning master on without a chosen city shows a toast and saves nothing.
                if (next.optBoolean("master") && !isLocationSet(activity)) {
                  Toast.makeText(activity, "اختر المدينة أولاً من إعدادات الموقع.",
                      Toast.LENGTH_LONG).show();
                  return;
                }
                // Removing the signature makes the next unforced reschedule rebuild alarms even if
                // the plan is unchanged.
                e.remove("signature");
                // The stored weather base and place are cleared whenever master or weather appears
                // in the input, even if the value is unchanged.
                if (next.has("master") || next.has("weather")) {
                  e.remove("weather_base").remove("weather_place");
                }
                // apply() updates the in-memory preferences at once, so rescheduleAlarms below
                // reads the new toggles.
                e.apply();
                createNotificationChannels(activity);
                rescheduleAlarms(activity, true);
                // The permission request is made only after saving, and only when the stored
                // master flag is on.
                if (p.getBoolean("master", false) && Build.VERSION.SDK_INT >= 33
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                  requestNotificationAccess(activity);
                }
              }

  /**
   * A location counts as set only when the context store is enabled and holds a latitude.
   */
  public static boolean isLocationSet(Context context) {
    return context.getSharedPreferences("local_context63", Context.MODE_PRIVATE)
        .getBoolean("enabled", false)
        && !context.getSharedPreferences("local_context63", Context.MODE_PRIVATE).getString("lat", "").isEmpty();
  }

              /**
               * Copies one numeric field, multiplied by scale, only when it is finite and within 0
               * to maxValue before scaling. For example, wind_speed 10 with scale 3.6 becomes 36,
               * while 130 exceeds the cap of 120 and is left out.
               */
              public static void copyScaled(JSONObject target, JSONObject details, String from,
                  String to, double scale, double maxValue) throws JSONException {
                double value = details.optDouble(from, Double.NaN);
                if (Double.isFinite(value) && value >= 0 && value <= maxValue) {
                  target.put(to, value * scale);
                }
              }

              /**
               * Both the API 33+ runtime permission and the app-level notification toggle must
               * allow posting.
               */
              public static boolean notificationsAllowed(Context context) {
                return (Build.VERSION.SDK_INT < 33
                    || context.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED)
                    && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
              }

  /**
   * Request code 640 is shared by all kinds; the per-kind data URI keeps them distinct. CLEAR_TOP
   * with SINGLE_TOP brings back an existing MainActivity and delivers the kind through its new
   * intent.
   */
  public static PendingIntent buildContextIntent(Context context, String kind) {
    return PendingIntent.getActivity(context, 640,
          new Intent(context, MainActivity.class)
            .setData(Uri.parse("nabaa://context/".concat(kind)))
            .putExtra("open_context64", kind)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

              /**
               * Accepts only https links on the portal host with no user info, port 443 or none,
               * and a path of exactly /join, /join/ or /join/index.php. A null, unparseable or
               * hostless input returns false.
               */
              public static boolean isJoinUrl(String raw) {
                try {
                  URI u = new URI(raw);
                  if (!"https".equalsIgnoreCase(u.getScheme())
                      || (!"portal.example".equalsIgnoreCase(u.getHost())
                      && !"www.portal.example".equalsIgnoreCase(u.getHost()))
                      || u.getUserInfo() != null
                      || (u.getPort() != -1 && u.getPort() != 443)) return false;
                  String p = u.getPath();
                  return "/join".equals(p) || "/join/".equals(p) || "/join/index.php".equals(p);
                } catch (Exception ignored) { return false; }
              }

              /**
               * Unlike sanitizeApkUrl, every rejection returns the default reader address instead
               * of an empty string.
               */
              public static String sanitizeReaderUrl(String raw) {
                if (raw == null || raw.length() > 4096) {
                  return "https://portal.example/?portal_app=reader";
                }
                try {
                  URI parsed = new URI(raw);
                  String host = parsed.getHost();
                  String path = parsed.getPath();
                  // Because && binds tighter than ||, a null path passes. Otherwise the path must
                  // avoid .., backslashes and the three wp- prefixes, so for example /wp-admin/x
                  // falls back to the default.
                  if ("https".equalsIgnoreCase(parsed.getScheme())
                      && host != null && (host.equalsIgnoreCase("portal.example")
                      || host.equalsIgnoreCase("www.portal.example"))
                      && parsed.getRawUserInfo() == null
                      && (parsed.getPort() == -1 || parsed.getPort() == 443)
                      && parsed.getRawFragment() == null
                      && (path == null || !path.contains("..")
                      && !path.contains("\\")
                      && !path.startsWith("/wp-admin")
                      && !path.startsWith("/wp-json")
                      && !path.startsWith("/wp-login"))) {
                    return parsed.toASCIIString();
                  }
                } catch (Exception ignored) { }
                return "https://portal.example/?portal_app=reader";
              }

              /**
               * The key is the raw stored latitude and longitude joined by a comma. It must match
               * the place saved in a snapshot for loadSnapshot to use that snapshot.
               */
              public static String currentLocationKey(Context context) {
                return context.getSharedPreferences("local_context63",
                    Context.MODE_PRIVATE).getString("lat", "") + "," + context.getSharedPreferences("local_context63",
                    Context.MODE_PRIVATE).getString("lon", "");
              }

              /**
               * Returns false without posting when notifications are not allowed, the channel has
               * been set to no importance, or the post throws a SecurityException. Otherwise it
               * returns true. A later post with the same id replaces this one, and a tap opens
               * MainActivity with place as the context kind.
               */
              public static boolean postNotification(Context context, String channel, int id,
                  String title, String body, String place) {
                if (!notificationsAllowed(context)) return false;
                createNotificationChannels(context);
                // This check catches a channel the user has switched off, which Android would
                // otherwise silently drop.
                if (Build.VERSION.SDK_INT >= 26
                    && context.getSystemService(NotificationManager.class)
                        .getNotificationChannel(channel).getImportance()
                        == NotificationManager.IMPORTANCE_NONE) return false;
                try {
                  Notification.Builder b = Build.VERSION.SDK_INT >= 26
                      ? new Notification.Builder(context, channel) : new Notification.Builder(context);
                  b.setSmallIcon(R.drawable.ic_stat_nabaa)
                      .setContentTitle(title).setContentText(body)
                      .setStyle(new Notification.BigTextStyle().bigText(body))
                      .setContentIntent(buildContextIntent(context, place))
                      .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC)
                      .setCategory("nabaa_weather_changes64".equals(channel)
                          ? Notification.CATEGORY_STATUS : Notification.CATEGORY_REMINDER)
                      .setPriority("nabaa_prayer_due64".equals(channel)
                          ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
                      .setShowWhen(true);
                  // Before API 26 there are no channels, so sound and vibration are requested per
                  // notification.
                  if (Build.VERSION.SDK_INT < 26) {
                    b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                  }
                  context.getSystemService(NotificationManager.class).notify(id, b.build());
                  return true;
                } catch (SecurityException e) { return false; }
              }

              /**
               * Returns a flat array of {key, name, at} entries for every day in the target
               * Gregorian year and month whose times pass the checks, in the order the days and
               * prayers appear. A day missing its date, month or timings block is skipped.
               */
              public static JSONArray extractMonthPrayers(JSONObject root, int targetYear,
                  int targetMonth) throws JSONException {
                JSONArray days = root.optJSONArray("data");
                JSONArray result = new JSONArray();
                if (days == null) return result;
                for (int i = 0; i < days.length(); i++) {
                  JSONObject day = days.optJSONObject(i);
                  if (day == null) continue;
                  JSONObject date = day.optJSONObject("date");
                  JSONObject gregorian = date == null ? null : date.optJSONObject("gregorian");
                  JSONObject month = gregorian == null ? null : gregorian.optJSONObject("month");
                  JSONObject t = day.optJSONObject("timings");
                  // The month is compared by its number field, 1 to 12, as the response gives it.
                  if (gregorian == null || month == null || t == null
                      || gregorian.optInt("year") != targetYear
                      || month.optInt("number") != targetMonth) continue;
                  JSONArray validPrayers = new JSONArray();
                  long previous = 0;
                  boolean contiguousDay = true;
                  // A day is kept only if its times are strictly increasing and within a day of each other.
                  for (int j = 0; j < PRAYER_KEYS.length; j++) {
                    long at = parseIsoTime(t.optString(PRAYER_KEYS[j]));
                    // Only Sunrise may be absent or unparseable; it is skipped and the ordering
                    // check continues from Fajr.
                    if ("Sunrise".equals(PRAYER_KEYS[j]) && at <= 0) continue;
                    // Because && binds tighter than ||, the gap limit applies only after the first
                    // accepted time. Any other unparseable time gives 0, which is not after
                    // previous, so the whole day is dropped. For example, a Maghrib at or before
                    // Asr also drops the day.
                    if (at <= previous || at - previous > 86_400_000L
                        && previous != 0) { contiguousDay = false; break; }
                    validPrayers.put(new JSONObject()
                        .put("key", PRAYER_KEYS[j]).put("name", PRAYER_NAMES_AR[j]).put("at", at));
                    previous = at;
                  }
                  // Entries are added only after the whole day has passed, so a rejected day
                  // contributes nothing.
                  if (contiguousDay) {
                    for (int j = 0; j < validPrayers.length(); j++) {
                      result.put(validPrayers.getJSONObject(j));
                    }
                  }
                }
                return result;
              }

  /**
   * The other methods in this file that open local_alerts64 by name refer to this same file.
   */
  public static SharedPreferences alertPrefs(Context context) {
    return context.getSharedPreferences("local_alerts64", Context.MODE_PRIVATE);
  }

              /**
               * Computes the current reminder plan and re-arms alarms only when forced or when the
               * plan signature changed. In either case it then starts or cancels the periodic job.
               */
              public static synchronized void rescheduleAlarms(Context context, boolean force) {
                SharedPreferences preferences = alertPrefs(context);
                JSONArray reminders = new JSONArray();
                JSONArray oldPlan = toJsonArray(preferences.getString("plan", "[]"));
                boolean enabled = isLocationSet(context)
                    && preferences.getBoolean("master", false);
                // Exact alarms are always available below API 31; from 31 they depend on the user
                // granting alarm access.
                boolean exact = Build.VERSION.SDK_INT < 31
                    || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
                JSONObject snapshot = loadSnapshot(context);
                if (enabled) {
                  try {
                    // The reminders stay empty when alerts are off, notifications are blocked or
                    // building throws. The later cancel step then clears every previously planned
                    // alarm.
                    if (notificationsAllowed(context)) reminders =
                        ContentUtils.buildPrayerReminders(
                            snapshot.optJSONArray("prayers") == null ? new JSONArray()
                                : snapshot.getJSONArray("prayers"),
                            currentLocationKey(context),
                            preferences.getBoolean("before", true),
                            preferences.getBoolean("due", true),
                            System.currentTimeMillis());
                  } catch (Exception ignored) { }
                }
                // Alarms are rebuilt only when forced or when the plan or exact-alarm access changed.
                String signature = reminders.toString() + "|" + exact;
                AlarmManager alarms = context.getSystemService(AlarmManager.class);
                // On a forced run every old alarm is cancelled. Otherwise only ids missing from
                // the new plan are cancelled, and surviving ids are simply set again with their
                // new times.
                if (force || !signature.equals(preferences.getString("signature", ""))) {
                  HashSet<String> newIds = new HashSet<>();
                  for (int i = 0; i < reminders.length(); i++) newIds.add(reminders.optJSONObject(i).optString("id"));
                  for (int i = 0; i < oldPlan.length(); i++) {
                    JSONObject old = oldPlan.optJSONObject(i);
                    if (old != null && (force || !newIds.contains(old.optString("id")))) {
                      alarms.cancel(buildPrayerIntent(context, old.optString("id")));
                    }
                  }
                  for (int i = 0; i < reminders.length(); i++) {
                    JSONObject r = reminders.optJSONObject(i);
                    if (r == null) continue;
                    PendingIntent pi = buildPrayerIntent(context, r.optString("id"));
                    long at = r.optLong("at");
                    try {
                      // setAlarmClock also shows the upcoming alarm in the system UI, which opens
                      // the prayer context when tapped. Without exact access, an inexact alarm
                      // that may fire in Doze is used instead.
                      if (exact) alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(
                          at, buildContextIntent(context, "prayer")), pi);
                      else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                    } catch (SecurityException e) {
                      // Exact access can be revoked between the check and this call, so the
                      // inexact alarm is the fallback.
                      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                    }
                  }
                  // Merge history, previous and new plan, keeping unique entries not older than ten minutes.
                  long now = System.currentTimeMillis();
                  JSONArray history = toJsonArray(preferences.getString("registry", "[]"));
                  JSONArray[] sources = {history, oldPlan, reminders};
                  JSONArray next = new JSONArray();
                  HashSet<String> seen = new HashSet<>();
                  // Sources are read in the order history, old plan, new plan, and seen.add keeps
                  // the first entry for an id. A stored registry entry therefore wins over a newer
                  // plan entry with the same id.
                  for (JSONArray source : sources) for (int i = 0; i < source.length(); i++) {
                    JSONObject item = source.optJSONObject(i);
                    // Entries without prayer_at read as 0 and are dropped. For example, with now
                    // at T, an entry at T minus 5 minutes is kept and one at T minus 15 minutes is
                    // not.
                    if (item != null && item.optLong("prayer_at") > now - 600_000L
                        && seen.add(item.optString("id"))) next.put(item);
                  }
                  preferences.edit().putString("registry", next.toString())
                      .putString("plan", reminders.toString())
                      .putString("signature", signature).apply();
                }
                JobScheduler scheduler = context.getSystemService(JobScheduler.class);
                // By precedence, the job is cancelled when alerts are off, notifications are
                // blocked, or all three of weather, before and due are off.
                if (!enabled || !notificationsAllowed(context)
                    || !preferences.getBoolean("weather", true)
                        && !preferences.getBoolean("before", true)
                        && !preferences.getBoolean("due", true)) {
                  scheduler.cancel(64001);
                } else if (scheduler.getPendingJob(64001) == null) {
                  // The job is scheduled only when none is pending, so repeated calls do not
                  // restart its period. It runs every 15 minutes with a 5-minute flex window,
                  // needs any network and survives reboots.
                  scheduler.schedule(new JobInfo.Builder(
                      64001,
                      new ComponentName(context,
                          ContextJob64.class))
                      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                      .setPeriodic(900_000L, 300_000L)
                      .setPersisted(true).build());
                }
              }

              /**
               * The defaults match those used by rescheduleAlarms: master off, the other toggles
               * on. If a put throws, the partly filled object is still returned.
               */
              public static JSONObject alertStatus(Context context) {
                SharedPreferences preferences = alertPrefs(context);
                JSONObject status = new JSONObject();
                try {
                  status.put("master", preferences.getBoolean("master", false))
                      .put("before", preferences.getBoolean("before", true))
                      .put("due", preferences.getBoolean("due", true))
                      .put("weather", preferences.getBoolean("weather", true))
                      .put("notifications", notificationsAllowed(context))
                      .put("exact", Build.VERSION.SDK_INT < 31
                          || context.getSystemService(AlarmManager.class).canScheduleExactAlarms())
                      .put("planned", toJsonArray(preferences.getString("plan", "[]")).length())
                      .put("last_check", preferences.getLong("checked", 0));
                } catch (Exception ignored) { }
                return status;
              }

              /**
               * Returns epoch milliseconds, or 0 for null, empty, over-long or unparseable input.
               */
              public static long parseIsoTime(String raw) {
                if (raw == null || raw.isEmpty() || raw.length() > 40) return 0;
                // Seconds are required, milliseconds are optional, and the offset may be Z or a
                // form such as +01:00. A new SimpleDateFormat is made each time because instances
                // are not thread-safe.
                String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};
                for (String pattern : patterns) try {
                  SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                  format.setLenient(false);
                  ParsePosition position = new ParsePosition(0);
                  Date parsed = format.parse(raw, position);
                  // The whole string must be consumed. Trailing text makes this pattern fail, and
                  // the next pattern is tried.
                  if (parsed != null && position.getIndex() == raw.length()) return parsed.getTime();
                } catch (Exception ignored) { }
                return 0;
              }

              /**
               * Returns null unless there is a usable current reading. Otherwise it returns
               * temperature, symbol, reading time, source, the optional humidity, wind, cloud and
               * rain fields, and up to six upcoming hours.
               */
              public static JSONObject buildWeatherSummary(JSONObject root, long now)
                  throws JSONException {
                JSONArray series = root.optJSONObject("properties") == null ? null
                    : root.getJSONObject("properties").optJSONArray("timeseries");
                if (series == null) return null;
                // Pick the latest entry not after now; it must be at most six hours old.
                JSONObject bestPayload = null;
                long bestAt = 0;
                for (int i = 0; i < series.length(); i++) {
                  JSONObject item = series.optJSONObject(i);
                  if (item == null) continue;
                  long at = parseIsoTime(item.optString("time"));
                  // Future entries are skipped. Requiring strictly later times keeps the first of
                  // equal timestamps and skips unparseable times, which are 0.
                  if (at > now || at <= bestAt) continue;
                  bestAt = at;
                  bestPayload = item;
                }
                // 21,600,000 ms is six hours, so a reading seven hours old gives null.
                if (bestPayload == null || now - bestAt > 21_600_000L) return null;
                JSONObject payload = bestPayload.optJSONObject("data");
                JSONObject instant = payload == null ? null : payload.optJSONObject("instant");
                JSONObject details = instant == null ? null : instant.optJSONObject("details");
                if (details == null) return null;
                double temperature = details.optDouble("air_temperature", Double.NaN);
                // Temperatures outside -90 to 65 are rejected as implausible.
                if (!Double.isFinite(temperature) || temperature < -90 || temperature > 65) return null;
                String symbol = "";
                String[] ranges = {"next_1_hours", "next_6_hours", "next_12_hours"};
                for (String range : ranges) {
                  JSONObject period = payload == null ? null : payload.optJSONObject(range);
                  JSONObject summary = period == null ? null : period.optJSONObject("summary");
                  if (summary != null && !summary.optString("symbol_code").isEmpty()) {
                    symbol = summary.optString("symbol_code");
                    break;
                  }
                }
                // This also rejects an empty symbol, so the current reading must have a summary
                // code in one of the three ranges.
                if (!symbol.matches("[a-z0-9_]{1,80}")) return null;
                JSONObject compact = new JSONObject()
                    .put("temperature", temperature)
                    .put("symbol", symbol)
                    .put("at", bestAt)
                    .put("source", "MET Norway");
                JSONObject current = payload == null ? null : payload.optJSONObject("instant");
                JSONObject currentDetails = current == null ? null : current.optJSONObject("details");
                if (currentDetails != null) {
                  copyScaled(compact, currentDetails, "relative_humidity", "humidity", 1, 100);
                  // wind_speed is multiplied by 3.6, so 5 m/s becomes 18 km/h. Readings above 120
                  // before scaling are left out.
                  copyScaled(compact, currentDetails, "wind_speed", "wind_kmh", 3.6, 120);
                  copyScaled(compact, currentDetails, "cloud_area_fraction", "cloud", 1, 100);
                  JSONObject rainPeriod = payload.optJSONObject("next_1_hours");
                  JSONObject rainDetails = rainPeriod == null ? null : rainPeriod.optJSONObject("details");
                  if (rainDetails != null) {
                    copyScaled(compact, rainDetails, "precipitation_amount", "rain_mm", 1, 500);
                  }
                }
                // Up to six forecast entries within the next eight hours.
                JSONArray hourly = new JSONArray();
                // Entries are taken in array order, not sorted by time, and the scan stops at six.
                for (int i = 0; i < series.length() && hourly.length() < 6; i++) {
                  JSONObject item = series.optJSONObject(i);
                  if (item == null) continue;
                  long at = parseIsoTime(item.optString("time"));
                  // Only times strictly after now and up to 28,800,000 ms, which is eight hours,
                  // ahead qualify.
                  if (at <= now || at > now + 28_800_000L) continue;
                  JSONObject itemPayload = item.optJSONObject("data");
                  JSONObject itemInstant = itemPayload == null ? null : itemPayload.optJSONObject("instant");
                  JSONObject itemDetails = itemInstant == null ? null : itemInstant.optJSONObject("details");
                  double itemTemperature = itemDetails == null ? Double.NaN
                      : itemDetails.optDouble("air_temperature", Double.NaN);
                  // Entries without a finite temperature are skipped. Unlike the current reading,
                  // an hour may keep an empty symbol.
                  if (!Double.isFinite(itemTemperature)) continue;
                  String itemSymbol = "";
                  for (String range : ranges) {
                    JSONObject period =
                        itemPayload == null ? null : itemPayload.optJSONObject(range);
                    JSONObject summary = period == null ? null : period.optJSONObject("summary");
                    if (summary != null && !summary.optString("symbol_code").isEmpty()) {
                      itemSymbol = summary.optString("symbol_code");
                      break;
                    }
                  }
                  hourly.put(new JSONObject()
                      .put("at", at).put("temperature", itemTemperature).put("symbol", itemSymbol));
                }
                return compact.put("hours", hourly);
              }
            }

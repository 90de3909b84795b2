package ma.nabaa.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ads.ContentUtils;
import app.ads.PrayerAlerts;

/**
 * A prayer reminder alarm. The reminder is looked up by its id in the plan and the registry;
 * it is shown only while alerts and its kind are on, for the current place, and not more than
 * ten minutes late. A tap opens the prayer context. The next alarms are then planned.
 */
public final class ContextAlarm64 extends BroadcastReceiver {
    /**
     * Ten minutes in milliseconds; a reminder handled later than at + LATE is not shown.
     */
    public static final long LATE = 600_000L;

    @Override public final void onReceive(Context context, Intent intent) {
        // Only this action is handled. The reminder id comes in the event64 extra.
        if (!"ma.nabaa.PRAYER64".equals(intent.getAction())) return;
        String id = intent.getStringExtra("event64");
        if (id == null) return;
        // Locks on PrayerAlerts.class, so this lookup does not interleave with other code holding
        // the same lock.
        synchronized (PrayerAlerts.class) {
            JSONObject reminder = find(context, id);
            SharedPreferences alerts = PrayerAlerts.alertPrefs(context);
            long now = System.currentTimeMillis();
            // master defaults to off. The window runs from one minute before at to ten minutes
            // after it: for at 12:00:00, that is 11:59:00 through 12:10:00.
            if (reminder != null && alerts.getBoolean("master", false) && PrayerAlerts.isLocationSet(context)
                    && PrayerAlerts.currentLocationKey(context).equals(reminder.optString("place"))
                    && now >= reminder.optLong("at") - 60_000L && now - reminder.optLong("at") <= LATE) {
                boolean before = "before".equals(reminder.optString("kind"));
                String name = reminder.optString("name");
                // The before and due switches default to on, so only master has to be enabled.
                if (before ? alerts.getBoolean("before", true) : alerts.getBoolean("due", true)) {
                    if (before) PrayerAlerts.postNotification(context, "nabaa_prayer_before64", 64001, "اقترب موعد صلاة " + name, "يحين وقت " + name + " بعد خمس دقائق، الساعة " + ContentUtils.clock(reminder.optLong("prayer_at")) + ".", "prayer");
                    else PrayerAlerts.postNotification(context, "nabaa_prayer_due64", 64002, "حان وقت صلاة " + name, "دخل وقت " + name + "، الساعة " + ContentUtils.clock(reminder.optLong("prayer_at")) + ".", "prayer");
                }
            }
        }
        // The plan moves on past the reminder that just fired.
        PrayerAlerts.rescheduleAlarms(context, false);
    }

    public static JSONObject find(Context context, String id) {
        SharedPreferences alerts = PrayerAlerts.alertPrefs(context);
        // The plan is searched before the registry; the first item with this id wins.
        for (String list : new String[]{"plan", "registry"}) {
            // A missing list reads as "[]", which contributes no items.
            JSONArray items = PrayerAlerts.toJsonArray(alerts.getString(list, "[]"));
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                // Entries that are not JSON objects are skipped.
                if (item != null && id.equals(item.optString("id"))) return item;
            }
        }
        return null;
    }
}

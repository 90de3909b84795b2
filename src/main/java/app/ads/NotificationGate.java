package app.ads;

import android.content.Context;

/** The gate every news notification passes: news alerts wanted and the system lets the app post. */
public abstract class NotificationGate {
    public static boolean canNotify(Context context) {
        // Both must hold. When news is off, the system permission is not checked at all.
        return CacheDatabase.isNewsEnabled(context) && PrayerAlerts.notificationsAllowed(context);
    }
}

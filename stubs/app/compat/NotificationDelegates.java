// Stand-in for Firebase Messaging's proxy-notification helper: hands posting of this app's notifications to Play services, or takes it back.
package app.compat;

import android.app.NotificationManager;

public final class NotificationDelegates {
    private NotificationDelegates() {}

    public static void enableProxy(NotificationManager manager) {
        manager.setNotificationDelegate("com.google.android.gms");
    }

    public static void disableProxy(NotificationManager manager) {
        manager.setNotificationDelegate(null);
    }
}

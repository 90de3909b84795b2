package notify;

import android.os.Build;

/** Common step before a notification channel is built (NewsNotifier, PrayerAlerts, UpdateManager). */
public final class ChannelSetup {
    private ChannelSetup() {}

    // Channels exist only from API 26; callers check the version first, and a call on an older
    // device fails here instead of inside the platform.
    public static void prepare() {
        // On API 25 or lower this throws before any channel class is touched.
        if (Build.VERSION.SDK_INT < 26) throw new IllegalStateException("notification channels need API 26");
    }
}

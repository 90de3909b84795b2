package com.google.android.gms.internal.ads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebSettings;

/**
 * Platform calls of API 26 and later, kept apart so older devices never load them; every caller
 * checks Build.VERSION before calling.
 */
public final class Cg {
    /** Channel of the app-update notice (UpdateManager.showUpdateNotification). */
    public static final String UPDATE_CHANNEL = "nabaa_updates69";

    private Cg() {}

    // API 26: the app-update notice's builder, on the update channel.
    public static Notification.Builder b(Context context) {
        return new Notification.Builder(context, UPDATE_CHANNEL);
    }

    // API 26: a notification builder posting on the given channel.
    public static Notification.Builder c(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    // API 26: the app-update channel, at the default importance.
    public static NotificationChannel d() {
        return new NotificationChannel(UPDATE_CHANNEL, "تحديثات التطبيق", NotificationManager.IMPORTANCE_DEFAULT);
    }

    // API 26: a news channel; news alerts are posted at high priority, so the channel is high.
    public static NotificationChannel e(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    // API 26: a channel of the given importance.
    public static NotificationChannel f(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    // API 26: news channels vibrate (their pattern is set next).
    public static void A(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    // API 26: prayer and weather notices are public, so their channels show them on the lock
    // screen as well.
    public static void n(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    // API 26: the notification is withdrawn after the given milliseconds.
    public static Notification.Builder m(Notification.Builder builder, long durationMs) {
        return builder.setTimeoutAfter(durationMs);
    }

    // API 26: the update job waits while the battery is low.
    public static JobInfo.Builder g(JobInfo.Builder builder) {
        return builder.setRequiresBatteryNotLow(true);
    }

    // API 26: the update job waits while storage is low (it downloads an APK).
    public static JobInfo.Builder t(JobInfo.Builder builder) {
        return builder.setRequiresStorageNotLow(true);
    }

    // API 26: pages are checked against Safe Browsing.
    public static void v(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }

    // API 33: registers a receiver for the app's own broadcasts, not exported to other apps
    // (MainActivity).
    public static Intent w(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    // API 33: the same unexported registration for UpdateInstall69.
    public static Intent x(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}

/*
 * Handles one start command and stops itself at once. A stop action turns the fast preference off,
 * while any other start only calls CacheDatabase.ensureActive. Neither path asks to be restarted,
 * and on destruction the service schedules the news job.
 */
package ma.nabaa.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.ads.CacheDatabase;

public class NewsMonitorService extends Service {
 public static final int DEFAULT_FLAG=0;
public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(); public final Object lock = new Object();
 @Override public final int onStartCommand(Intent intent, int flags, int startId) {
  if (intent != null && "ma.nabaa.android.STOP_MONITOR".equals(intent.getAction())) {
   MainActivity.getPrefs(this).edit().putBoolean("fast", false).apply(); stopSelf(); return START_NOT_STICKY;
  }
  CacheDatabase.ensureActive(this); stopSelf(); return START_NOT_STICKY;
 }
 /**
  * When the system ends the service for running too long, monitor_limited is recorded before
  * stopping.
  */
 @Override public final void onTimeout(int startId, int type) {
  MainActivity.getPrefs(this).edit().putBoolean("monitor_limited", true).apply();
  CacheDatabase.ensureActive(this);
  stopSelf();
 }
 @Override public final IBinder onBind(Intent intent) { return null; }
 @Override public final void onTaskRemoved(Intent rootIntent) {}
 /**
  * The empty synchronized block waits until no thread holds lock before the notification is
  * removed and the job is scheduled.
  */
 @Override public final void onDestroy() { executor.shutdownNow(); synchronized(lock){} stopForeground(STOP_FOREGROUND_REMOVE); MainActivity.scheduleNewsJob(this); super.onDestroy(); }
}

/*
 * Prepares app-wide state at process start: it seeds notification preferences on first run,
 * initialises Firebase from stored push options while holding the SubscriptionSync class lock, and
 * registers an ActivityTracker for activity lifecycle events.
 */
package ma.nabaa.android;

import android.app.Application;
import android.content.SharedPreferences;

import org.json.JSONObject;

import app.ads.ActivityTracker;
import app.ads.SubscriptionSync;

public final class NabaaApp extends Application {
 @Override public final void onCreate() {
  super.onCreate();
  int flags = MainActivity.noFlags;
  SharedPreferences prefs = getSharedPreferences("nabaa", MODE_PRIVATE);
  // The policy54 flag records that defaults were written. Until it is set, notifications and most
  // alert types start on and fast, quiet and keep start off; once it is set, later launches leave
  // the user's values alone.
  if (!prefs.getBoolean("policy54", false)) prefs.edit().putBoolean("policy54", true).putBoolean("notifications", true).putBoolean("urgent", true).putBoolean("regular", true).putBoolean("fast", false).putBoolean("quiet", false).putBoolean("sound", true).putBoolean("vibrate", true).putBoolean("keep", false).putString("notification_categories", "[]").apply();
  // Firebase setup is serialized on SubscriptionSync; bad stored push options JSON is ignored so app
  // start does not fail.
  synchronized (SubscriptionSync.class) {
   try {
    SubscriptionSync.initFirebase(this, new JSONObject(getSharedPreferences("nabaa", MODE_PRIVATE).getString("push_options", "{}")));
   } catch (Exception ignored) {}
  }
  registerActivityLifecycleCallbacks(new ActivityTracker(this));
 }
}

/*
 * Cancels a news notification named by its tag when this broadcast arrives.
 */
package ma.nabaa.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NotificationExpiryReceiver extends BroadcastReceiver {
 @Override public final void onReceive(Context context, Intent intent) {
  String tag = intent.getStringExtra("tag");
  // Only tags in the post-<id> or breaking-<number>-<hex> formats are accepted, and cancel needs
  // both the tag and the id 19284 to match.
  if (tag != null && tag.matches("(?:post-[0-9]+|breaking-[0-9]+-[a-f0-9]{16,64})")) ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, 19284);
 }
}

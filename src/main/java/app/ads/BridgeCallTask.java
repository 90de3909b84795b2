/*
 * Runs one bridge call carrying a single string payload, dispatching on kind to static helpers or
 * MainActivity with the bridge's activity as context. Parse and launch failures are swallowed,
 * except in the settings branch, which reports them with a toast.
 */
package app.ads;

import android.content.Intent;
import android.widget.Toast;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.MediaActivity;
import ma.nabaa.android.NewsMonitorService;

import org.json.JSONArray;

/* One Runnable for several WebAppBridge actions, selected by kind: (0) open in YouTube, (1) open a contact action, (2) open an update download, (3) cancel stale breaking notifications, (4) open an external link, (5) add up to 60 valid article ids to the cache, and other kinds save the monitor settings, stop the monitor service and reschedule the news job. */
public final class BridgeCallTask implements Runnable {
    /**
     * 0 to 5 pick a named action; any other value saves the news monitor settings.
     */
    public final int kind;
    public final WebAppBridge bridge;
    public final String payload;

    public BridgeCallTask(WebAppBridge bridge, String payload, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String value = payload;
        WebAppBridge bridge = this.bridge;
        switch (kind) {
            case 0:
                MediaActivity.openInYouTube(bridge.activity, value);
                break;
            case 1:
                OfflineStore.openContact(bridge.activity, value);
                break;
            case 2:
                ContentUtils.openUpdateDownload(bridge.activity, value);
                break;
            case 3:
                // Malformed JSON makes cancellation a no-op.
                try { NewsNotifier.cancelStaleBreaking(bridge.activity, new JSONArray(value)); } catch (Exception ignored) {}
                break;
            case 4:
                MainActivity.openExternalLink(bridge.activity, value);
                break;
            case 5: {
                int checked = 0;
                MainActivity activity = bridge.activity;
                try {
                    JSONArray array = new JSONArray(value);
                    // Only the first 60 entries are examined, so a 100-id list covers indices 0 to
                    // 59; invalid ids are skipped but still count toward the 60.
                    int count = Math.min(60, array.length());
                    while (checked < count) {
                        String id = array.optString(checked);
                        if (CacheDatabase.isValidId(id)) {
                            // Each accepted id gets its own JsonPostCallback, so each result is
                            // posted to the main handler separately.
                            CacheDatabase.getImageCache(activity).addEntry(id, true, new JsonPostCallback(activity));
                        }
                        checked++;
                    }
                } catch (Exception ignored) {}
                break;
            }
            default: {
                MainActivity activity = bridge.activity;
                try {
                    // Settings are saved first, so a failure skips stopping the service and
                    // rescheduling the job and shows the toast instead; the state is sent to the
                    // page last.
                    CacheDatabase.saveMonitorSettings(activity, value);
                    activity.stopService(new Intent(activity, NewsMonitorService.class));
                    MainActivity.scheduleNewsJob(activity);
                    activity.sendMonitorState();
                } catch (Exception e) {
                    Toast.makeText(activity, "تعذر حفظ هذه الإعدادات", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}

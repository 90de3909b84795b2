// Stand-in for Play Core's update info: what the Play Store reports about an available update of this app.
package playupdate;

import android.app.PendingIntent;

public class AppUpdateInfo {
    public int availableVersionCode;
    /** 1 none, 2 available, 3 an update flow already in progress */
    public int availability;
    /** 11 downloaded */
    public int installStatus;
    public int priority;
    /** Set once the flow of this info was started: an info starts its flow only once. */
    public boolean launched;
    /** The flow intents the Play Store allows: 1 immediate, 0 flexible. */
    public PendingIntent immediateIntent, flexibleIntent;

    public PendingIntent getPendingIntent(UpdateFlowOptions options) {
        return options.type == 1 ? immediateIntent : options.type == 0 ? flexibleIntent : null;
    }
}

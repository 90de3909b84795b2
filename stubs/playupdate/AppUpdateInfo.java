// Stand-in for Play Core's update info: what the Play Store reports about an available update of this app.
package playupdate;

import android.app.PendingIntent;

public class AppUpdateInfo {
    public final int availableVersionCode;
    /** 1 none, 2 available, 3 an update flow already in progress */
    public final int availability;
    /** 11 downloaded */
    public final int installStatus;
    public final int priority;
    /** Set once the flow of this info was started: an info starts its flow only once. */
    public boolean launched;
    private final PendingIntent immediateIntent;
    private final PendingIntent flexibleIntent;

    public AppUpdateInfo(int availableVersionCode, int availability, int installStatus, int priority,
                         PendingIntent immediateIntent, PendingIntent flexibleIntent) {
        this.availableVersionCode = availableVersionCode;
        this.availability = availability;
        this.installStatus = installStatus;
        this.priority = priority;
        this.immediateIntent = immediateIntent;
        this.flexibleIntent = flexibleIntent;
    }

    /** The intent that starts the flow of the options' type (1 immediate, 0 flexible), or null when Play does not allow it. */
    public PendingIntent getPendingIntent(UpdateFlowOptions options) {
        if (options == null) return null;
        return options.type == 1 ? immediateIntent : options.type == 0 ? flexibleIntent : null;
    }
}

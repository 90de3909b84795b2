// Stand-in for Firebase's heartbeat controller: the context and persistence key it stores under.
package app.heartbeat;

import android.content.Context;

public final class HeartbeatController {
    public final Context context;
    public final String persistenceKey;

    public HeartbeatController(Context context, String persistenceKey) {
        this.context = context;
        this.persistenceKey = persistenceKey;
    }
}

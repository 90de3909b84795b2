// Stand-in for Play Core's app update manager: the update service and the install-state listener registry of one app.
package playupdate;

import android.content.Context;

public class PlayUpdateManager {
    public final Context context;
    public final UpdateService service;
    public final UpdateListenerRegistry registry;

    public PlayUpdateManager(Context context, UpdateService service, UpdateListenerRegistry registry) {
        this.context = context;
        this.service = service;
        this.registry = registry;
    }
}

// Stand-in for Play Core's manager provider: builds the update manager on first use and then returns the same one.
package playupdate;

import android.content.Context;

import appcontext.UpdateContext;

public class ManagerProvider {
    private final UpdateContext context;
    private PlayUpdateManager manager;

    public ManagerProvider(UpdateContext context) {
        this.context = context;
    }

    public synchronized Object get() {
        if (manager == null) {
            Context app = context.context;
            manager = new PlayUpdateManager(app, new UpdateService(), new UpdateListenerRegistry(app));
        }
        return manager;
    }
}

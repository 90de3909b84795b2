// Stand-in for Play Core's update client: provides the app's one update manager.
package playupdate;

import appcontext.UpdateContext;

public class PlayCoreClient {
    public final ManagerProvider managerProvider;

    public PlayCoreClient(UpdateContext context) {
        this.managerProvider = new ManagerProvider(context);
    }
}

// Stand-in for Play Core's update service: its connection to the Play Store. No Play Store is here, so no
// binder is ever bound and callers fail their requests with error -9.
package playupdate;

import app.ads.task.PlayCoreLogger;
import playbinder.UpdateBinder;

public class UpdateService {
    public static final PlayCoreLogger logger = new PlayCoreLogger("UpdateService");
    /** The bound Play Store service; null while none is reachable. */
    public UpdateBinder binder;
}

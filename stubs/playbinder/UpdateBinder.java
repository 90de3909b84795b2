// Stand-in for Play Core's connection to the Play Store update service: requests run on its own handler thread.
package playbinder;

import android.os.Handler;
import android.os.HandlerThread;

public class UpdateBinder {
    private Handler handler;

    public synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("UpdateBinder", 10);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}

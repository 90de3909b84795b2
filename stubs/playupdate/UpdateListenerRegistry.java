// Stand-in for Play Core's install-state listener registry: while it has listeners it receives the Play Store's
// install status broadcasts (app.constraints.DispatchReceiver branch 7 hands them to the listeners).
package playupdate;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import app.ads.task.PlayCoreLogger;
import app.constraints.DispatchReceiver;

public class UpdateListenerRegistry {
    public final PlayCoreLogger logger = new PlayCoreLogger("UpdateListenerRegistry");
    public final Set<Object> listeners = new HashSet<>();
    private final Context context;
    private final IntentFilter filter = new IntentFilter("ma.nabaa.android.INSTALL_STATUS");
    private DispatchReceiver receiver;

    public UpdateListenerRegistry(Context context) {
        this.context = context;
    }

    /** Registers the receiver when the first listener arrives and unregisters it when the last one leaves. */
    public synchronized void refreshRegistration() {
        if (!listeners.isEmpty() && receiver == null) {
            receiver = new DispatchReceiver(7, this);
            // The status comes from the Play Store, another app, so the receiver is exported.
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            else context.registerReceiver(receiver, filter);
        } else if (listeners.isEmpty() && receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}

// Stand-in for the in-process broadcast manager: receivers and their filters, held weakly.
package broadcast;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.WeakHashMap;

public final class LocalBroadcaster {
    public final WeakHashMap<BroadcastReceiver, IntentFilter> receivers = new WeakHashMap<>();
}

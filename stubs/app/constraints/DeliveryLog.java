// Stand-in for the background work library's network state tracker: whether a network with internet is up.
package app.constraints;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import logging.Logger;
import tasks.TaskExecutor;

public class DeliveryLog extends ConstraintTracker {
    public static final String TAG = Logger.makeTag("NetworkStateTracker");

    private final ConnectivityManager connectivity;
    private final NetworkCallbackDispatcher callback = new NetworkCallbackDispatcher(0, this);

    public DeliveryLog(Context context, TaskExecutor executor) {
        super(context, executor);
        connectivity = appContext.getSystemService(ConnectivityManager.class);
    }

    // True when the active network offers internet.
    public Boolean readNetworkState() {
        Network network = connectivity == null ? null : connectivity.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : connectivity.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public Object readValue() {
        return readNetworkState();
    }

    @Override
    public void startTracking() {
        connectivity.registerDefaultNetworkCallback(callback);
    }

    @Override
    public void stopTracking() {
        connectivity.unregisterNetworkCallback(callback);
    }
}

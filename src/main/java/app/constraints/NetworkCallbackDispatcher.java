/*
 * Adapts ConnectivityManager network callbacks to handlers chosen by type: onAvailable and onLost
 * pass a connected flag or clear stored data, and onCapabilitiesChanged stores or re-reads
 * capabilities. Type 0 refreshes a DeliveryLog's state, types 1 and 5 keep network data in target
 * fields under a lock, and 2 to 4 toggle a flag or call with a boolean. A type with no branch for
 * a callback falls back to the base NetworkCallback.
 */
package app.constraints;

import logging.Logger;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.google.android.gms.internal.ads.Aw;
import com.google.android.gms.internal.ads.CB;
import com.google.android.gms.internal.ads.Gw;
import com.google.android.gms.internal.ads.vg;
import com.google.android.gms.internal.ads.y7;
import com.google.android.gms.internal.ads.za;

import java.util.Objects;

import client.ClientConfig;

/**
 * Network callback that dispatches to one of several handlers;
 * {@code type} selects the handler and the kind of {@code target}.
 */
public final class NetworkCallbackDispatcher extends ConnectivityManager.NetworkCallback {

    public final int type;
    public final Object target;

    /**
     * Type 0 expects a DeliveryLog, 1 a y7, 5 or above a CB; the typed constructors below cover 2
     * to 4 and reject a null target with NullPointerException.
     */
    public NetworkCallbackDispatcher(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    public NetworkCallbackDispatcher(vg monitor) {
        type = 2;
        Objects.requireNonNull(monitor);
        target = monitor;
    }

    public NetworkCallbackDispatcher(Aw listener) {
        type = 3;
        Objects.requireNonNull(listener);
        target = listener;
    }

    public NetworkCallbackDispatcher(Gw observer) {
        type = 4;
        Objects.requireNonNull(observer);
        target = observer;
    }

    @Override
    public void onAvailable(Network network) {
        switch (type) {
            case 2:
                ((vg) target).p.set(true);
                return;
            case 3:
                Aw networkListener = (Aw) target;
                networkListener.getClass();
                // The listener is told only while the flag ClientConfig reads for za.C is true;
                // otherwise the event is dropped.
                if (((Boolean) ClientConfig.instance.flags.a(za.C)).booleanValue()) {
                    networkListener.a(true);
                    return;
                }
                return;
            case 4:
                ((Gw) target).b(true);
                return;
            default:
                // Types 0, 1, 5 and any unknown type have no availability handling here.
                super.onAvailable(network);
                return;
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (type) {
            case 0:
                Logger.get().debug(DeliveryLog.TAG, "Network connection lost");
                DeliveryLog tracker = (DeliveryLog) target;
                // The state is read afresh from readNetworkState and handed to setState rather
                // than assumed to be disconnected.
                tracker.setState(tracker.readNetworkState());
                return;
            case 1:
                // Locks on the y7 class, the same lock onCapabilitiesChanged uses, so clearing and
                // storing i cannot interleave.
                synchronized (y7.class) {
                    y7 holder = (y7) target;
                    holder.i = null;
                }
                return;
            case 2:
                ((vg) target).p.set(false);
                return;
            case 3:
                Aw networkListener = (Aw) target;
                networkListener.getClass();
                if (((Boolean) ClientConfig.instance.flags.a(za.C)).booleanValue()) {
                    networkListener.a(false);
                    return;
                }
                return;
            case 4:
                ((Gw) target).b(false);
                return;
            default:
                CB networkState = (CB) target;
                synchronized (networkState) {
                    // Fields are cleared only when the lost network is the one stored in d, so
                    // losing another network keeps the current record.
                    if (network.equals(networkState.d)) {
                        networkState.d = null;
                        networkState.c = null;
                    }
                }
                return;
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        switch (type) {
            case 0:
                Logger.get().debug(DeliveryLog.TAG, "Network capabilities changed: " + networkCapabilities);
                DeliveryLog tracker = (DeliveryLog) target;
                tracker.setState(tracker.readNetworkState());
                return;
            case 1:
                synchronized (y7.class) {
                    ((y7) target).i = networkCapabilities;
                }
                return;
            case 5:
                CB networkState = (CB) target;
                synchronized (networkState) {
                    // Network and capabilities are set together under the same lock onLost clears
                    // them with, keeping the pair consistent.
                    networkState.d = network;
                    networkState.c = networkCapabilities;
                }
                return;
            default:
                // Types 2 to 4 do not track capabilities.
                super.onCapabilitiesChanged(network, networkCapabilities);
                return;
        }
    }
}

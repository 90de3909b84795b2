/*
 * Passes the platform location callback on to DataRefresher: each fix ends the pending updates and
 * is then applied.
 */
package app.ads;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/* Receives a location fix: it stops the pending updates and hands the location to applyLocation. */
public final class LocationUpdateListener implements LocationListener {
    public final DataRefresher manager;

    public LocationUpdateListener(DataRefresher manager) {
        this.manager = manager;
    }

    @Override
    public final void onLocationChanged(Location newLocation) {
        DataRefresher manager = this.manager;
        manager.stopLocationUpdates();
        manager.applyLocation(newLocation);
    }

    /**
     * Provider and status changes are ignored here, so only a delivered fix moves the request
     * forward.
     */
    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}

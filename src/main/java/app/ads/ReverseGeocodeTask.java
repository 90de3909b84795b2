/*
 * Fills in a readable place name for coordinates DataRefresher already holds, using a geocoder in
 * the Arabic locale. It writes the name to the shared prefs and publishes the state; failures
 * leave the name unset and raise no error.
 */
package app.ads;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

/* Reverse-geocodes the coordinates and, while the request number and coordinate key still match, stores the city and country; it always schedules the next refresh at the end. */
public final class ReverseGeocodeTask implements Runnable {
    public final DataRefresher manager;
    public final double latitude;
    public final double longitude;
    /**
     * The generation value when the request was made; used with the coordinate key to drop results
     * for a location that has since changed.
     */
    public final long requestId;

    public ReverseGeocodeTask(DataRefresher manager, double latitude, double longitude, long requestId) {
        this.manager = manager;
        this.latitude = latitude;
        this.longitude = longitude;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        DataRefresher manager = this.manager;
        double latitude = this.latitude;
        double longitude = this.longitude;
        long requestId = this.requestId;
        try {
            if (Geocoder.isPresent()) {
                List<Address> addresses = new Geocoder(manager.context, new Locale("ar")).getFromLocation(latitude, longitude, 1);
                // Both guards must pass: generation still matches, and locationKey equals these
                // coordinates at two decimals, e.g. 33.6862,-7.3829 gives "33.69,-7.38".
                if (addresses != null && !addresses.isEmpty() && requestId == manager.generation && manager.locationKey().equals(String.format(Locale.ROOT, "%.2f,%.2f", latitude, longitude))) {
                    Address address = addresses.get(0);
                    // The name falls back from locality to sub-admin area to admin area, then to a
                    // fixed current-location label.
                    String name = address.getLocality();
                    if (name == null) {
                        name = address.getSubAdminArea();
                    }
                    if (name == null) {
                        name = address.getAdminArea();
                    }
                    manager.prefs.edit()
                            .putString("city", name == null ? "موقعك الحالي" : name)
                            .putString("country", address.getCountryCode() == null ? "" : address.getCountryCode())
                            .apply();
                    manager.publishState();
                }
            }
        } catch (Exception ignored) {
            // The city name is optional; the refresh below still runs.
        }
        // Sits outside the try, so weather data is refreshed even when the geocoder is absent,
        // fails, or returns a stale result.
        manager.scheduleRefresh();
    }
}

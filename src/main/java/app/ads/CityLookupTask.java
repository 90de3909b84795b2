/*
 * Runs on DataRefresher's executor after the tracker's city command and turns a typed name into
 * rounded coordinates. It reads generation, running and closed from the shared manager, and on
 * success saves the manual location and schedules a weather refresh.
 */
package app.ads;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/* Forward-geocodes the typed city and, while the request number still matches, saves it as the manual location; any lookup or validity failure shows the "city not found" error message. */
public final class CityLookupTask implements Runnable {
    public final DataRefresher manager;
    public final String cityName;
    /**
     * The generation value when the request was made; a mismatch later means a newer command
     * superseded this lookup.
     */
    public final long requestId;

    public CityLookupTask(DataRefresher manager, String cityName, long requestId) {
        this.manager = manager;
        this.cityName = cityName;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        DataRefresher manager = this.manager;
        String cityName = this.cityName;
        long requestId = this.requestId;
        try {
            // A missing geocoder is treated like an empty result, so both end in the not-found
            // message.
            if (!Geocoder.isPresent()) {
                throw new IOException();
            }
            List<Address> addresses = new Geocoder(manager.context, new Locale("ar")).getFromLocationName(cityName, 1);
            if (addresses == null || addresses.isEmpty()) {
                throw new IOException();
            }
            // A stale or stopped request skips saving and shows no message, while the failures
            // above still report not found.
            if (requestId == manager.generation && manager.running && !manager.closed) {
                Address address = addresses.get(0);
                // Coordinates are rounded to two decimals, e.g. 33.6862 becomes 33.69; a rounded
                // pair that fails isValidCoordinate is treated as not found.
                double latitude = Math.round(address.getLatitude() * 100.0) / 100.0;
                double longitude = Math.round(address.getLongitude() * 100.0) / 100.0;
                if (!DataRefresher.isValidCoordinate(latitude, longitude)) {
                    throw new IOException();
                }
                // The name falls back from locality to sub-admin area and finally to the text the
                // user typed.
                String name = address.getLocality();
                if (name == null) {
                    name = address.getSubAdminArea();
                }
                manager.saveManualLocation(
                        latitude,
                        longitude,
                        name == null ? cityName : name,
                        address.getCountryCode() == null ? "" : address.getCountryCode(),
                        "manual");
                manager.scheduleRefresh();
            }
        } catch (Exception e) {
            // Any exception, including one from saving or scheduling, lands here and shows the
            // not-found message.
            manager.errorMessage = "لم نعثر على المدينة. اكتب اسمها مع البلد، مثل: المحمدية، المغرب.";
            manager.publishState();
        }
    }
}

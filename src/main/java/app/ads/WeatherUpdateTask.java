/*
 * Runs DataRefresher's refresh and location-timeout steps as Runnables, reading and writing its
 * shared fields directly. The refresh path rechecks running and closed between steps, so a stop
 * during one network refresh skips the later ones.
 */
package app.ads;

/* Mode 0 reloads weather, prayer times and marine data for the saved coordinates, holding PrayerAlerts.LOCK around the weather and prayer refresh. Other modes handle the location timeout: they stop the pending updates and publish the "type the city manually" error state. */
public final class WeatherUpdateTask implements Runnable {
    /**
     * 0 refreshes the data; any other value handles the location timeout.
     */
    public final int action;
    public final DataRefresher weatherManager;

    public WeatherUpdateTask(DataRefresher weatherManager, int action) {
        this.action = action;
        this.weatherManager = weatherManager;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                DataRefresher weatherManager = this.weatherManager;
                // The key is read once before any work and passed unchanged to every refresh step.
                String requestKey = weatherManager.locationKey();
                try {
                    if (weatherManager.running && !weatherManager.closed) {
                        // Missing coordinates default to an empty string, which parseDouble
                        // rejects, so an unset location ends in the error message below.
                        double lat = Double.parseDouble(weatherManager.prefs.getString("lat", ""));
                        double lon = Double.parseDouble(weatherManager.prefs.getString("lon", ""));
                        if (DataRefresher.isValidCoordinate(lat, lon)) {
                            // Weather and prayers update together under PrayerAlerts.LOCK; marine
                            // data is fetched after the lock is released.
                            synchronized (PrayerAlerts.LOCK) {
                                weatherManager.refreshWeather(requestKey, lat, lon);
                                if (weatherManager.running && !weatherManager.closed) {
                                    weatherManager.refreshPrayers(requestKey, lat, lon);
                                }
                            }
                            if (weatherManager.running && !weatherManager.closed) {
                                weatherManager.refreshMarine(requestKey, lat, lon);
                            }
                        }
                    }
                } catch (Exception e) {
                    weatherManager.errorMessage = "تعذّر تحديث الطقس أو المواقيت. تُعرض البيانات المحفوظة المتاحة.";
                } finally {
                    // The finally block clears busy, stamps lastRequestAt and publishes on every
                    // path, including failures and runs that refreshed nothing.
                    weatherManager.busy = false;
                    weatherManager.lastRequestAt = System.currentTimeMillis();
                    weatherManager.publishState();
                }
                break;
            }
            default: {
                DataRefresher weatherManager = this.weatherManager;
                // Acts only while a location listener is still set; otherwise nothing is stopped
                // or published.
                if (weatherManager.locationListener != null) {
                    weatherManager.stopLocationUpdates();
                    weatherManager.errorMessage = "تعذّر تحديد المدينة الآن. يمكنك كتابتها يدوياً.";
                    weatherManager.publishState();
                }
                break;
            }
        }
    }
}

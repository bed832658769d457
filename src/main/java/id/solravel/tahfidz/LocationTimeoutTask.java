/*
 * Timeout half of a one-shot location request. It shares the done flag with
 * SingleLocationListener, and whichever runs first stops updates and replies through kirimBalas.
 */
package id.solravel.tahfidz;

import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LocationTimeoutTask implements Runnable {
    public final MainActivity.JembatanLokasi bridge;
    public final AtomicBoolean done;
    public final LocationManager locationManager;
    public final SingleLocationListener listener;
    public final Location lastLocation;

    public LocationTimeoutTask(MainActivity.JembatanLokasi bridge, AtomicBoolean done,
                               LocationManager locationManager, SingleLocationListener listener,
                               Location lastLocation) {
        this.bridge = bridge;
        this.done = done;
        this.locationManager = locationManager;
        this.listener = listener;
        this.lastLocation = lastLocation;
    }

    @Override
    public final void run() {
        // compareAndSet lets only one side reply; if the listener already delivered a fix, this
        // run does nothing.
        if (done.compareAndSet(false, true)) {
            try {
                locationManager.removeUpdates(listener);
            } catch (Exception ignored) {
            }
            Location fallback = lastLocation;
            // A stored last location is sent with no error; without one, null goes out with the
            // error "waktu_habis".
            String galat = (fallback == null) ? "waktu_habis" : null;
            bridge.kirimBalas(fallback, galat);
        }
    }
}

/*
 * Listener half of a one-shot location request. It shares the done flag with LocationTimeoutTask,
 * so only the first fix or the timeout produces a reply.
 */
package id.solravel.tahfidz;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SingleLocationListener implements LocationListener {
    public final MainActivity.JembatanLokasi bridge;
    public final AtomicBoolean done;
    public final LocationManager locationManager;

    public SingleLocationListener(MainActivity.JembatanLokasi bridge, AtomicBoolean done,
                                  LocationManager locationManager) {
        this.bridge = bridge;
        this.done = done;
        this.locationManager = locationManager;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Fixes arriving after the first one, or after the timeout fired, find the flag already
        // true and are ignored.
        if (done.compareAndSet(false, true)) {
            try {
                // Unregisters itself so updates end after one reply; a removal failure is ignored
                // and the reply still goes out.
                locationManager.removeUpdates(this);
            } catch (Exception ignored) {
            }
            bridge.kirimBalas(location, null);
        }
    }

    /**
     * Status and provider events are empty and do not affect the pending request.
     */
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }
}

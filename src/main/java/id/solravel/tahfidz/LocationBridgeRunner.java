/*
 * Runnable whose only work is calling mulaiCariLokasi on the held JembatanLokasi, so that call can
 * be posted to another thread or queue.
 */
package id.solravel.tahfidz;

/**
 * Runnable yang menjalankan JembatanLokasi.mulaiCariLokasi.
 */
public final class LocationBridgeRunner implements Runnable {
    public final MainActivity.JembatanLokasi locationBridge;

    public LocationBridgeRunner(MainActivity.JembatanLokasi locationBridge) {
        this.locationBridge = locationBridge;
    }

    @Override
    public final void run() {
        locationBridge.mulaiCariLokasi();
    }
}

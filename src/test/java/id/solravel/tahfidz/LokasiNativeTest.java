/*
 * Robolectric tests for the LokasiNative JavaScript interface of MainActivity. minta answers by
 * calling window.__terimaLokasiNative with latitude, longitude and an error code. A last fix 10
 * minutes old is answered at once. One 60 minutes old waits for a new fix, and if none arrives
 * within 20 seconds the old fix is answered. Missing permission, disabled providers and a refused
 * GPS request each answer with an error code and no coordinates.
 */
package id.solravel.tahfidz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LokasiNativeTest {
    private final MainActivity activity = App.start();
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    private final MainActivity.JembatanLokasi lokasiNative = (MainActivity.JembatanLokasi)
            shadowOf(App.webView(activity)).getJavascriptInterface("LokasiNative");

    private static String fix(String args) {
        // Builds the exact script minta should evaluate. The guard skips the call when the page
        // has not defined the callback.
        return "window.__terimaLokasiNative && window.__terimaLokasiNative(" + args + ")";
    }

    private Location location(String provider, double lat, long ageMinutes) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        // Longitude is always latitude plus one, so a fix at -6.5 is answered as -6.5,-5.5.
        l.setLongitude(lat + 1);
        // The fix is backdated by ageMinutes to probe the freshness cutoff.
        l.setTime(System.currentTimeMillis() - ageMinutes * 60_000L);
        return l;
    }

    private String answer() {
        shadowOf(Looper.getMainLooper()).idle();
        // Runs queued main-looper work, then returns the last script the WebView evaluated.
        return shadowOf(App.webView(activity)).getLastEvaluatedJavascript();
    }

    private void setUp(boolean permitted, boolean providers, Location last) {
        if (permitted) {
            shadowOf(activity.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, providers);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, providers);
        // The passive provider is turned off on every setUp, so only GPS and network can be
        // enabled.
        locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        if (last != null) locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
    }

    @Test
    public void freshLastFixIsAnsweredAtOnce() {
        setUp(true, true, location(LocationManager.GPS_PROVIDER, -6.5, 10));
        lokasiNative.minta();
        // A fix 10 minutes old is answered at once with a null error code.
        assertEquals(fix("-6.5,-5.5,null"), answer());
    }

    @Test
    public void oldFixWaitsForNewFixAndAnswersOnce() {
        setUp(true, true, location(LocationManager.GPS_PROVIDER, 1.0, 60));
        lokasiNative.minta();
        locations.simulateLocation(location(LocationManager.GPS_PROVIDER, 3.0, 0));
        // The fix 60 minutes old is not answered at once; the new fix at 3.0 is answered instead.
        assertEquals(fix("3.0,4.0,null"), answer());
        App.webView(activity).evaluateJavascript("sudah", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // The marker script is still the last one after 21 seconds, so the timeout did not answer
        // a second time.
        assertEquals("sudah", answer());
    }

    @Test
    public void timeoutFallsBackToOldFixOrWaktuHabis() {
        setUp(true, true, location(LocationManager.GPS_PROVIDER, 1.0, 60));
        lokasiNative.minta();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // With no new fix after 20 seconds, the old fix 1.0,2.0 is answered.
        assertEquals(fix("1.0,2.0,null"), answer());

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        lokasiNative.minta();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // With no last fix at all, the timeout answers waktu_habis.
        assertEquals(fix("null,null,\"waktu_habis\""), answer());
    }

    @Test
    public void noPermissionOrNoProviderIsReported() {
        setUp(false, true, null);
        lokasiNative.minta();
        // Without location permission, the answer is izin.
        assertEquals(fix("null,null,\"izin\""), answer());

        setUp(true, false, null);
        lokasiNative.minta();
        // With permission but GPS and network both off, the answer is layanan_mati.
        assertEquals(fix("null,null,\"layanan_mati\""), answer());
    }

    /** GPS refused, as with only approximate location granted. */
    @Implements(LocationManager.class)
    public static class GpsRefused extends ShadowLocationManager {
        @Implementation
        protected void requestLocationUpdates(String provider, long minTime, float minDistance,
                                              LocationListener listener, Looper looper) {
            // Only GPS requests are refused; network requests go on to the normal shadow.
            if (LocationManager.GPS_PROVIDER.equals(provider)) throw new SecurityException();
            super.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
        }
    }

    @Test
    @Config(shadows = GpsRefused.class)
    public void refusedGpsLeavesNoNetworkUpdates() {
        setUp(true, true, null);
        lokasiNative.minta();
        assertEquals(fix("null,null,\"izin\""), answer());
        // Once GPS is refused, no listener remains registered, network included, and the answer is
        // izin.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}

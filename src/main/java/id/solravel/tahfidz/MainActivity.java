/*
 * Hosts the Capacitor web app and connects its WebView to native features. onCreate registers two
 * native plugins, installs WebPermissionClient and exposes JembatanLokasi as window.LokasiNative.
 * A pending web microphone request (izinTertunda) or geolocation callback (geoCallback with
 * geoOrigin) is read, cleared and answered in onRequestPermissionsResult according to the request
 * code. A location request from the page runs on the UI thread. It returns a recent last-known fix
 * at once; otherwise it registers network and GPS updates and posts a 20-second timeout task.
 * Answers reach the page through kirimBalas as a call to window.__terimaLokasiNative.
 */
package id.solravel.tahfidz;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.a_2;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {

    // Kode permintaan izin yang dikelola di sisi native (mikrofon dan lokasi).
    static final int KODE_IZIN_MIC = 9021;
    /**
     * Results for these two codes are consumed here and never passed to BridgeActivity; every
     * other code is forwarded.
     */
    static final int KODE_IZIN_LOKASI = 9022;

    /**
     * WebView microphone request waiting for the Android permission result; the KODE_IZIN_MIC
     * branch reads and clears it.
     */
    public PermissionRequest izinTertunda;

    // Plugin native didaftarkan manual sebelum super.onCreate.
    @Override
    public void onCreate(Bundle simpananAwal) {
        // Capacitor builds its bridge from the registered plugins during super.onCreate, so
        // registration must happen first.
        this.registerPlugin(AudioLatarPlugin.class);
        this.registerPlugin(PengingatSholatPlugin.class);
        super.onCreate(simpananAwal);
        a_2.k(this.getBridge().getWebView());
        // WebChromeClient khusus meneruskan permintaan izin mikrofon dan lokasi
        // dari WebView ke izin Android.
        this.getBridge().getWebView().setWebChromeClient(new WebPermissionClient(this));
        // Failure to add the interface is swallowed, so the page must cope with
        // window.LokasiNative being absent.
        try
        {
            this.getBridge().getWebView().addJavascriptInterface(new JembatanLokasi(), "LokasiNative");
        }
        catch(Exception ig)
        {
        }
    }

    @Override
    public void onRequestPermissionsResult(int kode, String[] izin, int[] hasil) {
        if (kode == KODE_IZIN_MIC) {
            // The field is cleared before use, so a repeated result cannot grant or deny the same
            // request twice.
            PermissionRequest req = izinTertunda;
            izinTertunda = null;
            if (req == null) return;
            // An empty result array, as when the dialog is dismissed, counts as a refusal.
            boolean lulus = hasil.length > 0 && hasil[0] == PackageManager.PERMISSION_GRANTED;
            if (lulus) {
                // Only audio capture is granted, whatever other resources the web request listed.
                req.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            } else {
                req.deny();
            }
            return;
        }
        if (kode == KODE_IZIN_LOKASI) {
            GeolocationPermissions.Callback cb = geoCallback;
            String origin = geoOrigin;
            geoCallback = null;
            geoOrigin = null;
            if (cb != null) {
                boolean lulus = hasil.length > 0 && hasil[0] == PackageManager.PERMISSION_GRANTED;
                // Passing false for retain means the WebView does not remember the decision, so
                // the page is asked again on its next request.
                cb.invoke(origin, lulus, false);
            }
            return;
        }
        super.onRequestPermissionsResult(kode, izin, hasil);
    }

    /**
     * Geolocation callback and origin kept until the KODE_IZIN_LOKASI result arrives; both are
     * cleared after a single use.
     */
    public GeolocationPermissions.Callback geoCallback;
    public String geoOrigin;

    // ============================================================
    // Lokasi untuk fitur "Sholat di Sekitar Saya".
    //
    // Diambil langsung dari LocationManager bawaan Android, lalu dikirim ke
    // sisi web lewat JembatanLokasi (window.LokasiNative).
    // ============================================================

    public class JembatanLokasi {
        /**
         * Gives the helper tasks built from this bridge access to the outer activity.
         */
        public final MainActivity mainActivity = MainActivity.this;

        @JavascriptInterface
        public void minta() {
            runOnUiThread(new LocationBridgeRunner(this));
        }

        void mulaiCariLokasi() {
            // Only coarse location is required; without it the page gets the error code "izin".
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                kirimBalas(null, "izin");
                return;
            }

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                kirimBalas(null, "tidak_ada_layanan");
                return;
            }

            try {
                // Pilih lokasi terakhir yang paling baru di antara semua provider;
                // hanya dipakai langsung kalau masih segar.
                Location terakhir = null;
                // getProviders(true) lists only enabled providers.
                for (String p : lm.getProviders(true)) {
                    Location lk = lm.getLastKnownLocation(p);
                    if (lk == null) continue;
                    // The newest fix wins. For example, a network fix from 10 minutes ago beats a
                    // GPS fix from 2 hours ago.
                    if (terakhir == null || lk.getTime() > terakhir.getTime()) terakhir = lk;
                }
                // Batas segar 30 menit.
                final long BATAS_SEGAR_MS = 30L * 60L * 1000L;
                // The limit is 1,800,000 ms. A fix 29 minutes old is returned directly; one 31
                // minutes old triggers a live request but is still passed to the timeout task.
                if (terakhir != null && (System.currentTimeMillis() - terakhir.getTime()) < BATAS_SEGAR_MS) {
                    kirimBalas(terakhir, null);
                    return;
                }

                // One listener instance, this done flag and the LocationManager are shared by both
                // provider registrations and by the timeout task posted below.
                final AtomicBoolean sudahSelesai = new AtomicBoolean(false);
                final Handler penanda = new Handler(Looper.getMainLooper());
                final SingleLocationListener[] pendengar = new SingleLocationListener[1];
                pendengar[0] = new SingleLocationListener(this, sudahSelesai, lm);

                boolean adaProvider = false;
                try {
                    if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // A minimum time and distance of 0 request every update, and callbacks run
                        // on the main looper.
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f,
                                pendengar[0], Looper.getMainLooper());
                        adaProvider = true;
                    }
                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f,
                                pendengar[0], Looper.getMainLooper());
                        adaProvider = true;
                    }
                } catch (SecurityException se) {
                    // A provider registered before the refusal is removed, so no fix follows.
                    try { lm.removeUpdates(pendengar[0]); } catch (Exception ignored) {}
                    kirimBalas(null, "izin");
                    return;
                }

                if (!adaProvider) {
                    // If no provider is enabled, any stale last fix is returned as a success; only
                    // when none exists does the page get "layanan_mati".
                    kirimBalas(terakhir, terakhir != null ? null : "layanan_mati");
                    return;
                }

                // Batas tunggu 20 detik untuk fix baru; lokasi terakhir ikut
                // diserahkan ke tugas batas waktu.
                penanda.postDelayed(new LocationTimeoutTask(this, sudahSelesai, lm, pendengar[0], terakhir), 20000);
            } catch (SecurityException se) {
                kirimBalas(null, "izin");
            }
        }

        /**
         * Builds one JavaScript call. A fix at -6.2, 106.8 becomes (-6.2,106.8,null), and an error
         * "izin" becomes (null,null,"izin"). The leading existence test avoids an error when the
         * page has not defined the receiver.
         */
        void kirimBalas(Location loc, String kode) {
            final String js;
            if (loc != null) {
                js = "window.__terimaLokasiNative && window.__terimaLokasiNative("
                        + loc.getLatitude() + "," + loc.getLongitude() + ",null)";
            } else {
                js = "window.__terimaLokasiNative && window.__terimaLokasiNative(null,null,"
                        + jsonTeks(kode) + ")";
            }
            // WebView JavaScript evaluation has to happen on the UI thread, hence the hand-off to
            // JavascriptEvalTask.
            runOnUiThread(new JavascriptEvalTask(this, js));
        }

        private String jsonTeks(String s) {
            if (s == null) return "null";
            // Backslashes are escaped before quotes so the added escape characters are not
            // doubled. For example, a"b becomes "a\"b", and a null code becomes the JavaScript
            // literal null.
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
    }
}

/*
 * WebChromeClient linking WebView permission prompts to Android runtime permissions for
 * MainActivity. When RECORD_AUDIO is already held, an audio request goes to a UiRunnable on the UI
 * thread. Otherwise the request is stored in izinTertunda and RECORD_AUDIO is requested with
 * KODE_IZIN_MIC. Geolocation prompts follow the same pattern with geoOrigin, geoCallback and
 * KODE_IZIN_LOKASI.
 */
package id.solravel.tahfidz;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ui.UiRunnable;

public final class WebPermissionClient extends WebChromeClient {
    public final MainActivity activity;

    public WebPermissionClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPermissionRequest(final PermissionRequest request) {
        boolean audio = false;
        for (String res : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                audio = true;
                break;
            }
        }
        // A request with no audio-capture resource, such as camera only, is denied outright; a
        // mixed request that includes audio continues.
        if (!audio) {
            request.deny();
            return;
        }
        MainActivity a = this.activity;
        if (ContextCompat.checkSelfPermission(a, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            a.runOnUiThread(new UiRunnable(8, request));
        } else {
            // One pending request is stored, and a newer unanswered request overwrites an older
            // one.
            a.izinTertunda = request;
            ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.RECORD_AUDIO},
                    MainActivity.KODE_IZIN_MIC);
        }
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest request) {
        MainActivity a = this.activity;
        // The field is cleared only when it holds the cancelled request, so a newer pending
        // request survives.
        if (a.izinTertunda == request) a.izinTertunda = null;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin,
                                                         GeolocationPermissions.Callback callback) {
        MainActivity a = this.activity;
        if (ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Allows the origin with retain set to false, so the decision is not remembered
            // between prompts.
            callback.invoke(origin, true, false);
        } else {
            a.geoOrigin = origin;
            a.geoCallback = callback;
            ActivityCompat.requestPermissions(a,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.KODE_IZIN_LOKASI);
        }
    }
}

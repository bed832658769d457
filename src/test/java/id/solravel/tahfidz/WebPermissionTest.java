/*
 * Checks how the WebView's chrome client answers page permission and geolocation prompts, together
 * with MainActivity.onRequestPermissionsResult. The client is read from the shadow WebView of a
 * freshly started activity. Pages asking for the microphone are granted at once when RECORD_AUDIO
 * is held, otherwise the request is parked while the activity asks with code 9021. Geolocation
 * asks with code 9022 unless coarse location is held.
 */
package id.solravel.tahfidz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebPermissionTest {
    private final MainActivity activity = App.start();
    private final WebChromeClient client = shadowOf(App.webView(activity)).getWebChromeClient();
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    /** A page's request that records how it was answered. */
    static final class Request extends PermissionRequest {
        /**
         * The resources array is kept as passed so getResources returns exactly what the page
         * asked for.
         */
        final String[] resources;
        /**
         * answer starts empty and each grant or deny appends to it, so an empty string means
         * unanswered and a doubled answer would show as joined text.
         */
        String answer = "";
        Request(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer += "grant:" + String.join(",", granted); }
        @Override public void deny() { answer += "deny"; }
    }

    @Test
    public void microphoneIsGrantedAtOnceWhenHeld() {
        // With RECORD_AUDIO already held, the request is granted immediately without a permission
        // dialog.
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        Request r = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        client.onPermissionRequest(r);
        assertEquals("grant:" + PermissionRequest.RESOURCE_AUDIO_CAPTURE, r.answer);
    }

    @Test
    public void microphoneIsAskedForAndAnsweredOnceFromTheResult() {
        // A video and audio request triggers a RECORD_AUDIO request with code 9021; the granted
        // result answers with audio only, and a later denied result changes nothing, so the first
        // result consumes the parked request.
        Request r = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        client.onPermissionRequest(r);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9021, asked.requestCode);
        assertArrayEquals(MIC, asked.requestedPermissions);
        activity.onRequestPermissionsResult(9021, MIC, GRANTED);
        activity.onRequestPermissionsResult(9021, MIC, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("grant:" + PermissionRequest.RESOURCE_AUDIO_CAPTURE, r.answer);

        Request interrupted = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        client.onPermissionRequest(interrupted);
        // An empty results array, as from an interrupted dialog, makes the parked request be
        // denied.
        activity.onRequestPermissionsResult(9021, MIC, new int[0]);
        assertEquals("deny", interrupted.answer);
    }

    @Test
    public void requestsWithoutMicrophoneAreDeniedAndCancelledOnesCleared() {
        // A request without audio capture is denied at once.
        Request camera = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        client.onPermissionRequest(camera);
        assertEquals("deny", camera.answer);

        Request cancelled = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        client.onPermissionRequest(cancelled);
        // Cancelling clears the activity's izinTertunda, so a later granted result leaves the
        // cancelled request unanswered.
        client.onPermissionRequestCanceled(cancelled);
        assertNull(activity.izinTertunda);
        activity.onRequestPermissionsResult(9021, MIC, GRANTED);
        assertEquals("", cancelled.answer);
    }

    @Test
    public void geolocationIsAllowedWithCoarseLocationElseAskedFor() {
        StringBuilder answers = new StringBuilder();
        GeolocationPermissions.Callback callback =
                (origin, allow, retain) -> answers.append(origin).append(allow).append(retain).append(';');
        // Without coarse location the prompt triggers a request with code 9022, and the granted
        // result calls back with allow true and retain false.
        client.onGeolocationPermissionsShowPrompt("https://a", callback);
        assertEquals(9022, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(9022, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, GRANTED);
        // Once coarse location is held, the second origin is answered at once, giving both
        // callbacks allowed and not retained.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        client.onGeolocationPermissionsShowPrompt("https://b", callback);
        assertEquals("https://atruefalse;https://btruefalse;", answers.toString());
    }
}

/*
 * Starts the app through App.start and checks the bridge and WebView wiring: the bridge must
 * return the AudioLatar and PengingatSholat plugins, the WebView's chrome client must be a
 * WebPermissionClient, and its LokasiNative JavaScript interface must be a
 * MainActivity.JembatanLokasi.
 */
package id.solravel.tahfidz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBringsUpBridgeWithPluginsAndWebViewHooks() {
        MainActivity activity = App.start();
        assertNotNull(activity.getBridge().getPlugin("AudioLatar"));
        assertNotNull(activity.getBridge().getPlugin("PengingatSholat"));
        assertTrue(shadowOf(App.webView(activity)).getWebChromeClient() instanceof WebPermissionClient);
        assertTrue(shadowOf(App.webView(activity)).getJavascriptInterface("LokasiNative")
                instanceof MainActivity.JembatanLokasi);
    }
}

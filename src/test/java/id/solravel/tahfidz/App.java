/*
 * A test helper that launches MainActivity under Robolectric and calls its Capacitor plugins with
 * the same bridge message the page posts. call gives each request a new callback id, posts it to
 * the androidBridge handler, then polls the WebView's last evaluated script until that script
 * carries the same id. data wraps call: it fails the test unless the answer succeeded, and
 * otherwise returns its data object.
 */
package id.solravel.tahfidz;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and calls its plugins as the web page does. */
final class App {
    /**
     * Static, so ids keep rising across calls and tests in one JVM, and each answer can be matched
     * to its own request.
     */
    private static int callbackId;

    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** The call's result: {"success":..., "data":{...} or "error":{...}}. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options)
            throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        String marker = "\"callbackId\":\"" + id + "\"";
        // Up to 500 rounds of idling plus a 10 ms sleep, about 5 seconds, before giving up.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            if (js != null && js.contains(marker)) {
                // Cuts from the first { to the last } to drop the script text around the result
                // object.
                return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer from " + plugin + "." + method);
    }

    static JSONObject data(MainActivity activity, String plugin, String method, String options)
            throws Exception {
        JSONObject result = call(activity, plugin, method, options);
        if (!result.optBoolean("success")) throw new AssertionError(result.toString());
        // A successful answer with no data gives an empty object, so callers can read optional
        // fields without null checks.
        return result.optJSONObject("data") != null ? result.getJSONObject("data") : new JSONObject();
    }
}

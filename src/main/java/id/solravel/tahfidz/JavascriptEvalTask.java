/*
 * Runnable that evaluates its stored script in the WebView reached through the bridge's activity.
 * It passes a null result callback, so nothing is returned, and any exception is discarded.
 */
package id.solravel.tahfidz;

public final class JavascriptEvalTask implements Runnable {
    public final MainActivity.JembatanLokasi bridge;
    public final String script;

    public JavascriptEvalTask(MainActivity.JembatanLokasi bridge, String script) {
        this.bridge = bridge;
        this.script = script;
    }

    @Override
    public final void run() {
        try {
            bridge.mainActivity.getBridge().getWebView().evaluateJavascript(script, null);
        } catch (Exception ignored) {
        }
    }
}

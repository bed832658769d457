/*
 * Replaces ServiceWorkerController.getInstance for Robolectric with an anonymous controller whose
 * settings getter returns null and whose client setter ignores its argument, so any code that
 * fetches the controller and sets a client on it completes.
 */
package id.solravel.tahfidz;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host stand-in: Robolectric has no WebView provider, whose controller the bridge asks for. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}

/*
 * Capacitor plugin "AudioLatar" that lets the web layer start and stop AudioService by sending
 * intents with its start and stop actions. mulai resolves with ok and, on failure, the exception
 * message as pesan. berhenti always resolves with ok true.
 */
package id.solravel.tahfidz;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AudioLatar")
public class AudioLatarPlugin extends Plugin {
    /**
     * pesan is omitted when null, so a success result carries only ok.
     */
    private JSObject hasil(boolean ok, String pesan) {
        JSObject o = new JSObject();
        o.put("ok", ok);
        if (pesan != null) o.put("pesan", pesan);
        return o;
    }

    @PluginMethod
    public void mulai(PluginCall call) {
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("id.solravel.tahfidz.MULAI_AUDIO");
        // Title and body fall back to the default texts when the caller leaves them out.
        i.putExtra("judul", call.getString("judul", "Murottal berjalan"));
        i.putExtra("isi", call.getString("isi", "Ketuk untuk kembali ke mushaf"));
        try {
            // API 26 and later start it with startForegroundService. A failure resolves with ok
            // false instead of rejecting, so the caller has to check ok.
            if (Build.VERSION.SDK_INT >= 26) {
                getContext().startForegroundService(i);
            } else {
                getContext().startService(i);
            }
            call.resolve(hasil(true, null));
        } catch (Exception e) {
            call.resolve(hasil(false, e.getMessage()));
        }
    }

    @PluginMethod
    public void berhenti(PluginCall call) {
        Intent i = new Intent(getContext(), AudioService.class);
        i.setAction("id.solravel.tahfidz.BERHENTI_AUDIO");
        // A failure to deliver the stop intent is ignored, and the call resolves as successful
        // anyway.
        try {
            getContext().startService(i);
        } catch (Exception ignored) {
        }
        call.resolve(hasil(true, null));
    }
}

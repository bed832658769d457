/*
 * Capacitor plugin that exposes prayer-reminder operations to JavaScript and returns results
 * through call.resolve or call.reject. Plan storage, scheduling, display and history go to static
 * PengingatSholatInti methods. Tone preview, settings screens and permission checks use Android
 * APIs directly. Plans come in through pasangRencana, are summarized by statusRencana, and are
 * replaced with an empty array by batalkanRencana after cancelling. One static Ringtone, shared
 * across plugin instances, holds the preview that cobaNada starts and hentikanNada stops.
 */
package id.solravel.tahfidz;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Antarmuka tipis ke {@link PengingatSholatInti}: menerima rencana pengingat dari JS
 * dan meneruskannya ke sisi native.
 */
@CapacitorPlugin(name = "PengingatSholat")
public class PengingatSholatPlugin extends Plugin {

    /**
     * Only echoed back to JS by siapkanChannel; buatChannel does not receive this name.
     */
    private static final String CHANNEL = "sholat_alarm_v2";
    /**
     * tutup cancels only a notification posted under this id.
     */
    private static final int ID_NOTIF = 70501;

    /**
     * Runs at the start of pasangRencana, ujiLatarBelakang and siapkanChannel, so a channel exists
     * before anything is scheduled.
     */
    private void buatChannel() { PengingatSholatInti.buatChannel(getContext()); }

    /** Nada sisi-Java (RingtoneManager) untuk uji nada di pengaturan. */
    private static Ringtone contoh;

    /**
     * Stops and drops the held preview. Stop errors are ignored and the field is cleared
     * regardless, so the next preview starts from null.
     */
    private static void hentikanContohNada() {
        if (contoh != null) {
            try {
                if (contoh.isPlaying()) contoh.stop();
            } catch (Exception ignored) {}
            contoh = null;
        }
    }

    /** Pasang rencana notifikasi. */
    @PluginMethod
    public void pasangRencana(PluginCall call) {
        buatChannel();
        JSONArray arr = call.getArray("rencana");
        JSONArray rencana = new JSONArray();
        // Only JSONObject entries are copied; numbers, strings, nulls and unreadable items are
        // dropped. A missing "rencana" stores an empty array.
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    Object o = arr.get(i);
                    if (o instanceof JSONObject) rencana.put(o);
                } catch (Exception ignored) {}
            }
        }
        // JS gets both the number of entries handed over (tersimpan) and the count returned by
        // simpanRencana (terpasang), so the two can be compared.
        int dipasang = PengingatSholatInti.simpanRencana(getContext(), rencana);

        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("tersimpan", rencana.length());
        res.put("terpasang", dipasang);
        call.resolve(res);
    }

    /** Kelayakan & status rencana tersimpan. */
    @PluginMethod
    public void statusRencana(PluginCall call) {
        JSONArray rencana = PengingatSholatInti.bacaRencana(getContext());
        long sekarang = System.currentTimeMillis();
        int akanDatang = 0;
        long berikutnya = 0;
        // Counts future "pada" times and keeps the smallest. With now 1000 and pada 500, 3000,
        // 2000, akanDatang is 2 and berikutnya is 2000. Non-object entries are skipped, and a
        // missing pada reads as 0, which never counts.
        for (int i = 0; i < rencana.length(); i++) {
            JSONObject it = rencana.optJSONObject(i);
            if (it == null) continue;
            long p = it.optLong("pada", 0);
            if (p > sekarang) {
                akanDatang++;
                // berikutnya stays 0 when nothing is upcoming, so 0 also means none.
                if (berikutnya == 0 || p < berikutnya) berikutnya = p;
            }
        }
        JSObject res = new JSObject();
        res.put("tersimpan", rencana.length());
        res.put("akanDatang", akanDatang);
        res.put("berikutnya", berikutnya);
        // canScheduleExactAlarms exists from API 31; older versions and a missing AlarmManager
        // report true.
        boolean exact = true;
        if (Build.VERSION.SDK_INT >= 31) {
            AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            if (am != null) exact = am.canScheduleExactAlarms();
        }
        res.put("alarmTepat", exact);
        res.put("izinLayarPenuh", PengingatSholatInti.izinLayarPenuh(getContext()));
        call.resolve(res);
    }

    /** Batal semua pengingat terjadwal & bersihkan rencana tersimpan. */
    @PluginMethod
    public void batalkanRencana(PluginCall call) {
        // Cancels first, then stores an empty array as the plan through the same call
        // pasangRencana uses.
        PengingatSholatInti.batalkanSemua(getContext());
        PengingatSholatInti.simpanRencana(getContext(), new JSONArray());
        call.resolve();
    }

    /** Uji pasang satu pengingat fiktif (5–120 dtk ke depan). */
    @PluginMethod
    public void ujiLatarBelakang(PluginCall call) {
        buatChannel();
        // Seconds are clamped to 5–120: 2 becomes 5, 300 becomes 120, and an absent value stays
        // 10.
        int detik = 10;
        Integer diminta = call.getInt("detik", 10);
        if (diminta != null) {
            detik = Math.max(5, Math.min(120, diminta));
        }
        // 1000L keeps the arithmetic in long milliseconds; 10 seconds puts pada 10000 ms after
        // now.
        long pada = System.currentTimeMillis() + 1000L * detik;

        JSONObject a = new JSONObject();
        try {
            // Every test entry carries the same fixed ID_UJI id.
            a.put("id", PengingatSholatInti.ID_UJI);
            a.put("pada", pada);
            a.put("nama", call.getString("nama", "Uji alarm"));
            a.put("jam", call.getString("jam", "--:--"));
            a.put("pesan", call.getString("pesan", "Uji alarm latar belakang — bukan waktu sholat"));
            a.put("aksi", call.getString("aksi", "alarm"));
            a.put("popup", call.getString("popup", "teks"));
            Boolean getar = call.getBoolean("getar", true);
            // A null from getBoolean falls back to true.
            a.put("getar", getar != null ? getar : true);
            a.put("halaman", 0);
        } catch (Exception e) {
            call.reject("Data uji tidak sah");
            return;
        }

        // ok reflects pasangSatuUji's result, while pada and detik echo the clamped schedule.
        boolean terpasang = PengingatSholatInti.pasangSatuUji(getContext(), a);
        JSObject res = new JSObject();
        res.put("ok", terpasang);
        res.put("pada", pada);
        res.put("detik", detik);
        call.resolve(res);
    }

    /** Status izin yang berpengaruh ke pemunculan pop-up. */
    @PluginMethod
    public void periksaIzin(PluginCall call) {
        JSObject res = new JSObject();
        // canUseFullScreenIntent exists from API 34; older versions and a missing
        // NotificationManager report true.
        boolean fsi = true;
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) fsi = nm.canUseFullScreenIntent();
        }
        res.put("layarPenuh", fsi);
        res.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(res);
    }

    /** Pastikan channel sudah dibuat. */
    @PluginMethod
    public void siapkanChannel(PluginCall call) {
        buatChannel();
        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("channel", CHANNEL);
        call.resolve(res);
    }

    /** Ringkasan status pengingat dari sisi native. */
    @PluginMethod
    public void diagnosa(PluginCall call) {
        // Missing keys take defaults: 0 for times and counts, empty strings, true for both
        // full-screen flags and false for terakhirActivity.
        JSONObject t = PengingatSholatInti.diagnosa(getContext());
        JSObject res = new JSObject();
        res.put("terakhirPada", t.optLong("terakhirPada", 0));
        res.put("terakhirNama", t.optString("terakhirNama", ""));
        res.put("terakhirFsi", t.optBoolean("terakhirFsi", true));
        res.put("terakhirActivity", t.optBoolean("terakhirActivity", false));
        res.put("jumlahBunyi", t.optInt("jumlahBunyi", 0));
        res.put("izinLayarPenuh", t.optBoolean("izinLayarPenuh", true));
        // Tahap alarm terakhir.
        res.put("tahap", t.optString("tahap", ""));
        res.put("tahapKet", t.optString("tahapKet", ""));
        res.put("tahapPada", t.optLong("tahapPada", 0));
        res.put("sdk", Build.VERSION.SDK_INT);
        // dibatasiBaterai is true only when PowerManager exists and the app is not exempt from
        // battery optimization; an exception leaves it false.
        boolean dibatasi = false;
        try {
            PowerManager pm = (PowerManager) getContext()
                    .getSystemService(Context.POWER_SERVICE);
            dibatasi = pm != null && !pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception ignored) {}
        res.put("dibatasiBaterai", dibatasi);
        call.resolve(res);
    }

    /** Buka layar pengaturan sistem sesuai jenis izin. Fallback ke pengaturan notifikasi. */
    @PluginMethod
    public void bukaPengaturan(PluginCall call) {
        String jenis = call.getString("jenis", "notifikasi");
        String pkg = getContext().getPackageName();
        // Candidates are tried in order until one starts. The jenis-specific screen comes first
        // when the SDK allows it, then the app notification settings, then the app details page.
        ArrayList<Intent> cand = new ArrayList<>();
        // An unknown jenis or an older SDK adds nothing specific, so the list starts at the
        // notification settings.
        if ("layarPenuh".equals(jenis) && Build.VERSION.SDK_INT >= 34) {
            cand.add(new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT").setData(Uri.parse("package:" + pkg)));
        } else if ("alarmTepat".equals(jenis) && Build.VERSION.SDK_INT >= 31) {
            cand.add(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).setData(Uri.parse("package:" + pkg)));
        } else if ("baterai".equals(jenis)) {
            cand.add(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
        Intent appNotif = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        appNotif.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
        cand.add(appNotif);
        cand.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + pkg)));

        for (Intent c : cand) {
            try {
                // NEW_TASK lets startActivity work from a context that is not an Activity.
                c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When no activity handles the intent startActivity throws, and the catch moves on
                // to the next candidate.
                getContext().startActivity(c);
                JSObject res = new JSObject();
                res.put("ok", true);
                res.put("aksi", c.getAction());
                call.resolve(res);
                return;
            } catch (Exception ignored) {
                // berikutnya
            }
        }
        // Reached only after every candidate failed to start.
        call.reject("Tidak ada halaman pengaturan yang bisa dibuka");
    }

    /** Putar contoh nada dari RingtoneManager sistem. */
    @PluginMethod
    public void cobaNada(PluginCall call) {
        String uri = call.getString("uri", "");
        // Any earlier preview stops first, even when the new uri is empty or fails, so at most one
        // preview plays.
        hentikanContohNada();
        JSObject res = new JSObject();
        try {
            if (uri == null || uri.isEmpty()) {
                res.put("ok", false);
                res.put("alasan", "uri kosong");
                call.resolve(res);
                return;
            }
            // getRingtone returns null for a uri it cannot open, and that case is reported as
            // "nada tidak dapat dibuka".
            contoh = RingtoneManager.getRingtone(getContext(), Uri.parse(uri));
            if (contoh == null) {
                res.put("ok", false);
                res.put("alasan", "nada tidak dapat dibuka");
                call.resolve(res);
                return;
            }
            // Alarm usage plays the preview on the alarm audio stream, as an alarm would sound.
            contoh.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            contoh.play();
            res.put("ok", true);
        } catch (Exception e) {
            res.put("ok", false);
            // Failures report only the exception's simple class name as alasan.
            res.put("alasan", e.getClass().getSimpleName());
        }
        call.resolve(res);
    }

    /** Hentikan contoh nada yang sedang berbunyi. */
    @PluginMethod
    public void hentikanNada(PluginCall call) {
        hentikanContohNada();
        JSObject res = new JSObject();
        res.put("ok", true);
        call.resolve(res);
    }

    /** Daftar nada alarm/dering/notifikasi yang ada di perangkat (untuk pilihan suara). */
    @PluginMethod
    public void daftarNada(PluginCall call) {
        JSONArray out = new JSArray();
        // Alarm, ringtone and notification lists are merged; label[i] pairs with tipe[i] and
        // prefixes each name.
        int[] tipe = new int[] { RingtoneManager.TYPE_ALARM,
                RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION };
        String[] label = new String[] { "Alarm", "Dering", "Notifikasi" };
        // A uri already listed under an earlier type is skipped, so a tone found in several types
        // appears once, under the first label.
        HashSet<String> lihat = new HashSet<>();
        for (int i = 0; i < tipe.length; i++) {
            Cursor cur = null;
            // A failure inside one type skips the rest of that type only; tones already added stay
            // in the list.
            try {
                RingtoneManager rm = new RingtoneManager(getContext());
                rm.setType(tipe[i]);
                cur = rm.getCursor();
                while (cur != null && cur.moveToNext()) {
                    // getRingtoneUri takes the cursor position of the current row.
                    Uri u = rm.getRingtoneUri(cur.getPosition());
                    if (u == null) continue;
                    String s = u.toString();
                    if (!lihat.add(s)) continue;
                    JSObject o = new JSObject();
                    // Column 1 of the RingtoneManager cursor is the tone title.
                    o.put("nama", label[i] + " " + cur.getString(1));
                    o.put("uri", s);
                    out.put(o);
                }
            } catch (Exception ignored) {
                // lewati tipe ini
            } finally {
                // The cursor is closed in every case, including after an exception.
                if (cur != null) try { cur.close(); } catch (Exception e) {}
            }
        }
        JSObject res = new JSObject();
        res.put("nada", out);
        res.put("jumlah", out.length());
        call.resolve(res);
    }

    /** Bunyikan & tampilkan pop-up langsung. */
    @PluginMethod
    public void tampilkan(PluginCall call) {
        JSONObject data = new JSONObject();
        try {
            data.put("nama", call.getString("nama", "Waktu sholat"));
            data.put("jam", call.getString("jam", "--:--"));
            data.put("pesan", call.getString("pesan", ""));
            data.put("aksi", call.getString("aksi", "alarm"));
            data.put("popup", call.getString("popup", "teks"));
            // JSONObject.put with a null value removes the key, so an absent mushaf leaves no
            // entry.
            data.put("mushaf", call.getString("mushaf", null));
            Boolean getar = call.getBoolean("getar", true);
            data.put("getar", getar != null ? getar : true);
            Integer halaman = call.getInt("halaman", 0);
            data.put("halaman", halaman != null ? halaman : 0);
        } catch (Exception e) {
            call.reject("Data pengingat tidak sah");
            return;
        }
        // Nothing is scheduled here; the data goes directly to PengingatSholatInti.tampilkan.
        PengingatSholatInti.tampilkan(getContext(), data);

        JSObject res = new JSObject();
        res.put("ok", true);
        call.resolve(res);
    }

    /** Tutup pengingat yang sedang tampil. */
    @PluginMethod
    public void tutup(PluginCall call) {
        NotificationManager nm =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager is ignored, and the call still resolves.
        if (nm != null) nm.cancel(ID_NOTIF);
        call.resolve();
    }

    /** Halaman Mushaf yang diminta dibuka dari layar alarm. */
    @PluginMethod
    public void ambilPermintaanBuka(PluginCall call) {
        JSObject res = new JSObject();
        res.put("halaman", PengingatSholatInti.ambilBuka(getContext()));
        call.resolve(res);
    }

    /** Halaman alarm terakhir yang ditampilkan. */
    @PluginMethod
    public void ambilTampilTerakhir(PluginCall call) {
        JSONObject t = PengingatSholatInti.tampilTerakhir(getContext());
        JSObject res = new JSObject();
        // Missing fields default to 0, an empty string and 0.
        res.put("halaman", t.optInt("halaman", 0));
        res.put("sumberHal", t.optString("sumberHal", ""));
        res.put("pada", t.optLong("pada", 0));
        call.resolve(res);
    }
}

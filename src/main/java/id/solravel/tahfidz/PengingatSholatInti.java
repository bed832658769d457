/*
 * Static core of the prayer-time reminder. It stores a JSON plan of alarm items, each with an id,
 * a trigger time "pada" in epoch milliseconds and display fields, in device-protected
 * SharedPreferences. pasangTerdekat arms up to 12 upcoming items as exact AlarmManager broadcasts
 * keyed by id. When an id fires, jalankanAlarm looks the item up, shows it unless it is more than
 * 15 minutes late, and then re-arms, so the next alarms are armed after each firing. tampilkan
 * prefers AlarmSholatService and falls back to a full-screen notification. Each step writes
 * diagnostic keys to the same preferences, which diagnosa and tampilTerakhir read back.
 */
package id.solravel.tahfidz;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PengingatSholatInti {
    /**
     * Static members only; the class is never instantiated.
     */
    private PengingatSholatInti() {}

    /**
     * Channel settings are fixed once the system creates the channel, so buatChannel leaves an
     * existing channel unchanged.
     */
    static final String CHANNEL = "sholat_alarm_v2";
    /**
     * Also serves as the request code of the notification's content PendingIntent.
     */
    public static final int ID_NOTIF = 70501;
    // Id khusus alarm uji; alarm uji yang belum lewat dipertahankan saat
    // rencana disimpan ulang.
    static final int ID_UJI = 8990;
    private static final String PREF = "hss_pengingat_sholat";
    private static final String K_BUNYI_PADA = "bunyi_pada";
    private static final String K_BUNYI_NAMA = "bunyi_nama";
    private static final String K_BUNYI_FSI = "bunyi_fsi";
    private static final String K_BUNYI_ACT = "bunyi_activity";
    private static final String K_BUNYI_JUMLAH = "bunyi_jumlah";
    private static final String K_HAL_TAMPIL = "tampil_halaman";
    private static final String K_HAL_SUMBER = "tampil_sumber";
    private static final String K_HAL_PADA = "tampil_pada";
    private static final String K_BUKA_HAL = "buka_halaman";

    /**
     * Fills "mushaf" in place with a local image path when it is JSON null, missing or empty and
     * "halaman" is positive, so the path travels inside item.toString() to the service. On any
     * error the item stays unchanged.
     */
    private static void lengkapiMushaf(Context ctx, JSONObject item) {
        try {
            String mushaf = item.isNull("mushaf") ? null : item.optString("mushaf", null);
            if (mushaf == null || mushaf.isEmpty()) {
                int halaman = item.optInt("halaman", 0);
                if (halaman > 0) {
                    String cache = cariGambar(ctx, halaman);
                    if (cache != null) item.put("mushaf", cache);
                }
            }
        } catch (Exception ignored) {}
    }

    // Android 14 (API 34) ke atas: cek apakah notifikasi layar penuh diizinkan.
    public static boolean izinLayarPenuh(Context ctx) {
        // Before API 34 no separate grant is needed, so the method reports true; a null manager or
        // an exception also counts as allowed.
        if (Build.VERSION.SDK_INT < 34) return true;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm == null || nm.canUseFullScreenIntent();
        } catch (Exception e) {
            return true;
        }
    }

    // Membuka layar alarm langsung; popup "diam" tidak membuka apa pun.
    public static boolean cobaBukaLayarPenuh(Context ctx, JSONObject item) {
        // Popup "diam" counts as success without launching anything; a missing popup defaults to
        // "teks".
        if ("diam".equals(item.optString("popup", "teks"))) return true;
        try {
            // A launch refused by the system throws, and the caller records the resulting false as
            // the activity flag.
            ctx.startActivity(intentLayarPenuh(ctx, item));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // === DIAGNOSA ===
    // Jejak yang dicatat:
    //   - bunyi    : alarm berdering
    //   - fsi      : apakah izin layar penuh ada saat berdering
    //   - activity : apakah layar alarm berhasil dibuka
    //   - tahap    : persinggahan terakhir yang dilewati alarm
    // =============================================================

    public static void catatBunyi(Context ctx, JSONObject item, boolean layarPenuhBerhasil) {
        try {
            boolean izinLayarPenuh = izinLayarPenuh(ctx);
            SharedPreferences sp = prefs(ctx);
            // commit() writes synchronously, so the record survives even if the process dies right
            // after the alarm.
            sp.edit()
                    .putLong(K_BUNYI_PADA, System.currentTimeMillis())
                    .putString(K_BUNYI_NAMA, item.optString("nama", ""))
                    .putBoolean(K_BUNYI_FSI, izinLayarPenuh)
                    .putBoolean(K_BUNYI_ACT, layarPenuhBerhasil)
                    .putInt(K_BUNYI_JUMLAH, sp.getInt(K_BUNYI_JUMLAH, 0) + 1)
                    .commit();
        } catch (Exception ignored) {}
    }

    private static final String K_TAHAP = "tahap";
    private static final String K_TAHAP_KET = "tahap_ket";
    private static final String K_TAHAP_PADA = "tahap_pada";

    /**
     * Only the latest stage is kept, each call overwriting the previous one; a null note is stored
     * as "".
     */
    public static void catatTahap(Context ctx, String tahap, String ket) {
        try {
            SharedPreferences p = prefs(ctx);
            p.edit()
                    .putString(K_TAHAP, tahap)
                    .putString(K_TAHAP_KET, ket != null ? ket : "")
                    .putLong(K_TAHAP_PADA, System.currentTimeMillis())
                    .commit();
        } catch (Exception ignored) {}
    }

    // Ringkasan jejak alarm terakhir.
    public static JSONObject diagnosa(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            SharedPreferences p = prefs(ctx);
            // Defaults describe an alarm that never rang: time 0, no name, full-screen permission
            // true, activity false, count 0.
            o.put("terakhirPada", p.getLong(K_BUNYI_PADA, 0));
            o.put("terakhirNama", p.getString(K_BUNYI_NAMA, ""));
            o.put("terakhirFsi", p.getBoolean(K_BUNYI_FSI, true));
            o.put("terakhirActivity", p.getBoolean(K_BUNYI_ACT, false));
            o.put("jumlahBunyi", p.getInt(K_BUNYI_JUMLAH, 0));
            o.put("izinLayarPenuh", izinLayarPenuh(ctx));
            o.put("tahap", p.getString(K_TAHAP, ""));
            o.put("tahapKet", p.getString(K_TAHAP_KET, ""));
            o.put("tahapPada", p.getLong(K_TAHAP_PADA, 0));
        } catch (Exception ignored) {}
        return o;
    }

    // === JEJAK HALAMAN YANG DITAMPILKAN ALARM ===
    private static void catatTampil(Context ctx, JSONObject item) {
        // Items without a positive page leave the previous record in place.
        int halaman = item.optInt("halaman", 0);
        if (halaman <= 0) return;
        try {
            prefs(ctx).edit()
                    .putInt(K_HAL_TAMPIL, halaman)
                    .putString(K_HAL_SUMBER, item.optString("sumberHal", ""))
                    .putLong(K_HAL_PADA, System.currentTimeMillis())
                    .commit();
        } catch (Exception ignored) {}
    }

    public static JSONObject tampilTerakhir(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            SharedPreferences p = prefs(ctx);
            o.put("halaman", p.getInt(K_HAL_TAMPIL, 0));
            o.put("sumberHal", p.getString(K_HAL_SUMBER, ""));
            o.put("pada", p.getLong(K_HAL_PADA, 0));
        } catch (Exception ignored) {}
        return o;
    }

    // === TITIPAN HALAMAN MUSHAF UNTUK DIBUKA ===
    public static void titipBuka(Context ctx, int halaman) {
        if (halaman <= 0) return;
        try {
            prefs(ctx).edit().putInt(K_BUKA_HAL, halaman).commit();
        } catch (Exception ignored) {}
    }

    // Ambil lalu hapus halaman titipan.
    public static int ambilBuka(Context ctx) {
        try {
            SharedPreferences p = prefs(ctx);
            int h = p.getInt(K_BUKA_HAL, 0);
            if (h > 0) p.edit().remove(K_BUKA_HAL).commit();
            return h;
        } catch (Exception e) {
            return 0;
        }
    }

    // Alarm yang telat lebih dari 15 menit tidak ditampilkan lagi.
    private static final long BASI_MS = 15L * 60L * 1000L;

    // Cari gambar halaman mushaf di berkas lokal atau di cache alarm.
    private static String cariGambar(Context ctx, int halaman) {
        // Page 7 gives "QK_007.webp"; pages of 1000 or more simply get more digits.
        String nama = String.format(java.util.Locale.US, "QK_%03d.webp", halaman);
        File[] kandidat = new File[] {
                new File(new File(ctx.getFilesDir(), "mushaf"), nama),
                new File(ctx.getCacheDir(), "alarm_" + nama)
        };
        for (File f : kandidat) {
            // The files/mushaf copy is checked before the cache copy, and files of 2048 bytes or
            // less are skipped as unusable.
            if (f.isFile() && f.length() > 2048) return f.getAbsolutePath();
        }
        return null;
    }

    // Penyimpanan terlindungi perangkat: tetap bisa dibaca sebelum perangkat
    // dibuka kuncinya setelah boot.
    private static Context ctxSimpanan(Context ctx) {
        // Device-protected storage exists from API 24; if it cannot be created, ordinary storage
        // is used. Every read and write goes through prefs, so all callers share one store.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Context c = ctx.createDeviceProtectedStorageContext();
                if (c != null) return c;
            } catch (Exception ignored) {}
        }
        return ctx;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctxSimpanan(ctx).getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void jalankanAlarm(Context ctx, int id) {
        // Recorded before any work, so the stage trail shows the receiver was reached even if a
        // later step fails.
        catatTahap(ctx, "receiver", "id=" + id);
        try {
            JSONArray rencana = bacaRencana(ctx);
            JSONObject item = null;
            for (int i = 0; i < rencana.length(); i++) {
                JSONObject a = rencana.optJSONObject(i);
                if (a != null && a.optInt("id", -1) == id) {
                    item = a;
                    break;
                }
            }
            if (item == null) {
                catatTahap(ctx, "tak_ditemukan", "id=" + id + " rencana=" + rencana.length());
            } else {
                // A missing "pada" reads as 0, making the delay huge, so the item is treated as
                // stale. For an alarm due at 05:00, a firing at 05:10 (600,000 ms) is shown, while
                // one at 05:20 (1,200,000 ms) is logged as "telat 20 menit".
                long telat = System.currentTimeMillis() - item.optLong("pada", 0);
                if (telat <= BASI_MS) {
                    tampilkan(ctx, item);
                    catatTampil(ctx, item);
                } else {
                    catatTahap(ctx, "basi", "telat " + telat / 60000L + " menit");
                }
            }
        } catch (Exception e) {
            catatTahap(ctx, "galat", e.getClass().getSimpleName());
        }
        // Sits outside the try, so the remaining alarms are re-armed even when this one was
        // missing, stale or failed.
        pasangTerdekat(ctx);
    }

    /**
     * Replaces any earlier entry with id ID_UJI by the given item, saves the plan and arms the
     * broadcast under request code and id ID_UJI, whatever id the item itself carries.
     */
    public static boolean pasangSatuUji(Context ctx, JSONObject item) {
        try {
            JSONArray lama = bacaRencana(ctx);
            JSONArray simpan = new JSONArray();
            for (int i = 0; i < lama.length(); i++) {
                JSONObject a = lama.optJSONObject(i);
                if (a == null || a.optInt("id", -1) == ID_UJI) continue;
                simpan.put(a);
            }
            simpan.put(item);
            // The plan is saved before arming; if AlarmManager is unavailable the method returns
            // false, but the item stays in the plan.
            prefs(ctx).edit().putString(K_RENCANA, simpan.toString()).commit();
            AlarmManager al = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (al == null) return false;
            setTepat(al, item.optLong("pada", 0), tujuan(ctx, ID_UJI));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void setTepat(AlarmManager al, long pukul, PendingIntent tujuan) {
        try {
            // On API 31+ without the exact-alarm permission, the inexact variant is used, and the
            // system may deliver it later; a SecurityException falls back the same way.
            if (Build.VERSION.SDK_INT >= 31 && !al.canScheduleExactAlarms()) {
                al.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pukul, tujuan);
            } else {
                al.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pukul, tujuan);
            }
        } catch (SecurityException e) {
            al.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pukul, tujuan);
        }
    }

    private static final String K_RENCANA = "rencana";
    // Rencana yang sudah lewat lebih dari 6 jam dibuang.
    private static final long BUANG_MS = 6L * 60L * 60L * 1000L;
    // Paling banyak 12 alarm dipasang sekaligus.
    private static final int MAKS_TERPASANG = 12;

    // Memasang alarm terdekat yang masih akan datang (paling banyak
    // MAKS_TERPASANG) dan menyimpan ulang rencana tanpa yang sudah terlalu lama lewat.
    public static int pasangTerdekat(Context ctx) {
        JSONArray rencana = bacaRencana(ctx);
        long sekarang = System.currentTimeMillis(), basi = sekarang - BUANG_MS;
        JSONArray bertahan = new JSONArray();
        ArrayList<JSONObject> aktif = new ArrayList<>();
        for (int i = 0; i < rencana.length(); i++) {
            JSONObject a = rencana.optJSONObject(i);
            if (a == null) continue;
            long pukul = a.optLong("pada", 0);
            // With now at 12:00, an item due at 07:00 is kept but not armed, so a late broadcast
            // can still find it, while one due at 05:30 (over 6 hours ago) is dropped from the
            // plan.
            if (pukul <= 0 || pukul < basi) continue; // dibuang
            bertahan.put(a);
            if (pukul > sekarang) aktif.add(a);
        }
        // aktif is ordered by SortKeyComparator before the cap is applied, so that order alone
        // decides which items get armed.
        Collections.sort(aktif, new SortKeyComparator(0));
        AlarmManager al = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        int terpasang = 0;
        if (al != null) {
            // With 30 upcoming items, 12 are armed now; later calls after each firing arm the
            // rest.
            int batas = Math.min(aktif.size(), MAKS_TERPASANG);
            for (int i = 0; i < batas; i++) {
                JSONObject a = aktif.get(i);
                // Re-arming an id replaces its earlier alarm, because AlarmManager treats
                // PendingIntents with the same request code and data as equal.
                setTepat(al, a.optLong("pada", 0), tujuan(ctx, a.optInt("id", 0)));
                terpasang++;
            }
        }
        try {
            // Saving the pruned plan is what removes items older than 6 hours; the return value is
            // 0 when AlarmManager is unavailable.
            prefs(ctx).edit().putString(K_RENCANA, bertahan.toString()).commit();
        } catch (Exception ignored) {}
        return terpasang;
    }

    public static JSONArray bacaRencana(Context ctx) {
        try {
            // A missing or unparsable plan yields an empty array instead of an exception.
            String teks = prefs(ctx).getString(K_RENCANA, "[]");
            return new JSONArray(teks != null ? teks : "[]");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Cancels the alarms of stored items only; the plan itself stays, so a later pasangTerdekat
     * arms them again.
     */
    public static void batalkanSemua(Context ctx) {
        AlarmManager al = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (al == null) return;
        JSONArray rencana = bacaRencana(ctx);
        for (int i = 0; i < rencana.length(); i++) {
            JSONObject a = rencana.optJSONObject(i);
            if (a == null) continue;
            try {
                al.cancel(tujuan(ctx, a.optInt("id", 0)));
            } catch (Exception ignored) {}
        }
    }

    private static PendingIntent tujuan(Context ctx, int id) {
        Intent i = new Intent(ctx, PengingatSholatReceiver.class);
        i.setAction("id.solravel.tahfidz.ALARM_SHOLAT");
        i.putExtra("id", id);
        // Uri-nya berbeda per id supaya Android TIDAK menganggap alarm-alarm ini
        // tujuan yang sama.
        i.setData(Uri.parse("hsstahfizh://sholat/" + id));
        int jenis = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ctx, id, i, jenis);
    }

    /**
     * The caller's array is changed in place: a test alarm still in the future is appended to it,
     * while a past one is dropped.
     */
    public static int simpanRencana(Context ctx, JSONArray rencana) {
        try {
            // Alarm uji yang belum lewat tetap dibawa ke rencana baru.
            JSONArray lama = bacaRencana(ctx);
            long sekarang = System.currentTimeMillis();
            for (int i = 0; i < lama.length(); i++) {
                JSONObject a = lama.optJSONObject(i);
                if (a != null && a.optInt("id", -1) == ID_UJI && a.optLong("pada", 0) > sekarang) {
                    rencana.put(a);
                }
            }
        } catch (Exception ignored) {}
        prefs(ctx).edit().putString(K_RENCANA, rencana.toString()).commit();
        // Returns the number of alarms armed from the saved plan.
        return pasangTerdekat(ctx);
    }

    public static void tampilkan(Context ctx, JSONObject item) {
        buatChannel(ctx);
        // Runs before serialization so the service receives the image path.
        lengkapiMushaf(ctx, item);
        try {
            Intent svc = new Intent(ctx, AlarmSholatService.class);
            svc.setAction("id.solravel.tahfidz.ALARM_MULAI");
            svc.putExtra("item", item.toString());
            // The method returns once the service has started; the notification fallback runs only
            // if starting throws, for example when a background start is refused.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
            else ctx.startService(svc);
            return;
        } catch (Exception e) {
            catatTahap(ctx, "galat_fgs", e.getClass().getSimpleName());
        }

        // Cadangan bila service tidak bisa dijalankan: notifikasi langsung.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fallback always uses ID_NOTIF, so a newer fallback replaces an older one.
        if (nm != null) nm.notify(ID_NOTIF, bangunNotifikasi(ctx, item));
        catatBunyi(ctx, item, cobaBukaLayarPenuh(ctx, item));
    }

    private static Intent intentLayarPenuh(Context ctx, JSONObject item) {
        String mushaf = item.isNull("mushaf") ? null : item.optString("mushaf", null);
        // An empty path is passed as a null extra, the same as an absent one.
        if (mushaf != null && mushaf.isEmpty()) mushaf = null;
        Intent i = new Intent(ctx, AlarmSholatActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("nama", item.optString("nama", "Waktu sholat"));
        i.putExtra("jam", item.optString("jam", "--:--"));
        i.putExtra("pesan", item.optString("pesan", ""));
        i.putExtra("aksi", item.optString("aksi", "alarm"));
        i.putExtra("mushaf", mushaf);
        i.putExtra("getar", item.optBoolean("getar", true));
        i.putExtra("halaman", item.optInt("halaman", 0));
        return i;
    }

    public static Notification bangunNotifikasi(Context ctx, JSONObject item) {
        buatChannel(ctx);
        String nama = item.optString("nama", "Waktu sholat");
        String jam = item.optString("jam", "--:--");
        String pesan = item.optString("pesan", "");
        int jenis = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // A fixed request code with UPDATE_CURRENT means the extras of the latest item overwrite
        // the earlier ones.
        PendingIntent buka = PendingIntent.getActivity(ctx, ID_NOTIF, intentLayarPenuh(ctx, item), jenis);

        // Notifikasi berkategori alarm dengan fullScreenIntent.
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(ctx, CHANNEL);
        } else {
            // Below API 26 there is no channel, so priority and defaults set the alert level here.
            b = new Notification.Builder(ctx);
            b.setPriority(Notification.PRIORITY_MAX);
            b.setDefaults(Notification.DEFAULT_ALL);
        }
        b.setContentTitle(nama)
                .setContentText(!pesan.isEmpty() ? pesan : jam)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setAutoCancel(true)
                .setOngoing(false)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(buka);

        // Layar penuh hanya diminta kalau popup bukan "diam".
        if (!"diam".equals(item.optString("popup", "teks"))) {
            // The same PendingIntent serves both the tap on the notification and the full-screen
            // launch.
            b.setFullScreenIntent(buka, true);
        }
        return b.build();
    }

    public static void buatChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel c = nm.getNotificationChannel(CHANNEL);
        if (c != null) return;
        com.capacitorjs.plugins.localnotifications.a_2.s();
        // Channel alarm: penting, seperti PRIORITY_MAX di cabang lama.
        NotificationChannel kanal = new NotificationChannel(CHANNEL,
                ctx.getString(R.string.pengingat_sholat_channel_name), NotificationManager.IMPORTANCE_HIGH);
        kanal.setDescription(ctx.getString(R.string.pengingat_sholat_channel_description));
        kanal.enableVibration(true);
        // Pattern in ms: wait 0, vibrate 700, pause 600, vibrate 700.
        kanal.setVibrationPattern(new long[]{0, 700, 600, 700});
        kanal.enableLights(true);
        kanal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        kanal.setBypassDnd(true);
        // Uses the alarm ringtone with alarm usage, so it follows the alarm volume; a null URI
        // leaves the channel's default sound.
        Uri suaraUjung = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (suaraUjung != null) {
            kanal.setSound(suaraUjung, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        }
        nm.createNotificationChannel(kanal);
    }
}

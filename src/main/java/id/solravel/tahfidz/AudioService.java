/*
 * Keeps a foreground service running while murottal audio plays in the background. A start intent
 * posts an ongoing, silent notification and takes a partial CPU wake lock. An ACTION_BERHENTI
 * intent releases the lock, removes the notification and stops the service. On API 26+ a
 * low-importance channel is created the first time a notification is needed, and tapping the
 * notification reopens MainActivity. The wake lock field is the only state shared between the
 * start path, the stop path and onDestroy.
 */
package id.solravel.tahfidz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

public class AudioService extends Service {

    public static final String ACTION_MULAI = "id.solravel.tahfidz.MULAI_AUDIO";
    public static final String ACTION_BERHENTI = "id.solravel.tahfidz.BERHENTI_AUDIO";
    public static final String CHANNEL_ID = "hss_murottal";
    /**
     * Optional string extras of a start intent that override the default notification title and
     * text; a missing extra keeps the default.
     */
    public static final String EXTRA_JUDUL = "judul";
    public static final String EXTRA_ISI = "isi";

    private static final int ID_NOTIF = 4711;

    /**
     * Null whenever no lock is owned; ambilKunci sets it and lepasKunci clears it.
     */
    private PowerManager.WakeLock kunciCpu;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding yields no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates the sticky service after killing it; that
        // case falls through to the start path with the default texts.
        String aksi = intent != null ? intent.getAction() : null;

        // The stop action is checked first, so a stop request never posts the notification or
        // takes the lock.
        if (ACTION_BERHENTI.equals(aksi)) {
            lepasKunci();
            stopForeground(true);
            stopSelf();
            // NOT_STICKY keeps the system from recreating a service that was stopped on purpose.
            return START_NOT_STICKY;
        }

        String judul = "Murottal berjalan";
        String isi = "Ketuk untuk kembali ke mushaf";
        if (intent != null) {
            if (intent.getStringExtra(EXTRA_JUDUL) != null) judul = intent.getStringExtra(EXTRA_JUDUL);
            if (intent.getStringExtra(EXTRA_ISI) != null) isi = intent.getStringExtra(EXTRA_ISI);
        }

        // On API 26+ the notification names CHANNEL_ID, so the channel has to exist before
        // startForeground posts it.
        buatSaluran();
        // Service WAJIB muncul ke foreground dalam hitungan detik, kalau tidak
        // sistem menghentikannya dengan galat.
        startForeground(ID_NOTIF, buatNotifikasi(judul, isi));
        ambilKunci();
        // STICKY asks the system to restart the service if it is killed; the restart arrives with
        // a null intent and shows the default texts.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Also frees the lock when the service is destroyed without a stop intent.
        lepasKunci();
        super.onDestroy();
    }

    private Notification buatNotifikasi(String judul, String isi) {
        // Ketuk notifikasi → kembali ke aplikasi.
        Intent buka = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one on top
        // of it.
        buka.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is reused for every call, so UPDATE_CURRENT keeps a single PendingIntent;
        // IMMUTABLE is required when targeting API 31+.
        int jenisBuka = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent intBuka = PendingIntent.getActivity(this, 0, buka, jenisBuka);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID);
        b.setContentTitle(judul);
        b.setContentText(isi);
        b.setSmallIcon(android.R.drawable.ic_media_play);
        b.setContentIntent(intBuka);
        // Ongoing prevents swiping the notification away while the service runs, and silent
        // suppresses sound on each re-post.
        b.setOngoing(true);
        b.setSilent(true);
        b.setPriority(Notification.PRIORITY_LOW);
        b.setCategory(Notification.CATEGORY_SERVICE);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        return b.build();
    }

    private void buatSaluran() {
        // Notification channels exist only from API 26; on older releases the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel sal = nm.getNotificationChannel(CHANNEL_ID);
        // An existing channel is left untouched, so the settings below apply only when the channel
        // is first created.
        if (sal != null) return;
        // Channel murottal: senyap dan berprioritas rendah, seperti notifikasinya.
        sal = new NotificationChannel(CHANNEL_ID, "Murottal", NotificationManager.IMPORTANCE_LOW);
        sal.setDescription("Murottal yang diputar di latar belakang");
        sal.setSound(null, null);
        sal.enableVibration(false);
        sal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(sal);
    }

    private void ambilKunci() {
        // Repeated start intents reuse the held lock instead of creating another one.
        if (kunciCpu != null && kunciCpu.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        kunciCpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HSSTahfizh::murottal");
        // With reference counting off, a single release frees the lock however many times it was
        // acquired.
        kunciCpu.setReferenceCounted(false);
        // The timeout is 3 × 60 × 60 × 1000 = 10,800,000 ms, after which the lock lapses even if
        // no stop intent arrives.
        kunciCpu.acquire(3 * 60 * 60 * 1000L); // pengaman 3 jam; lepas saat berhenti
    }

    private void lepasKunci() {
        // The timeout may already have released the lock, hence the isHeld check; nulling the
        // field makes the next start build a fresh lock.
        if (kunciCpu != null && kunciCpu.isHeld()) kunciCpu.release();
        kunciCpu = null;
    }
}

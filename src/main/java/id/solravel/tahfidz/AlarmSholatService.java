/*
 * Foreground service that rings a prayer-time alarm for at most three minutes. A start intent
 * carries the alarm as a JSON string. onStartCommand builds the notification and promotes the
 * service to foreground, posting a plain notification if that throws. It then takes a partial wake
 * lock, starts vibration and sound as the item asks, and schedules hentikanDiri. The stop action
 * sent by hentikanLayanan, the timer and onTimeout all end in hentikanDiri, which releases the
 * player, vibrator, wake lock and foreground state; onDestroy releases the same resources.
 */
package id.solravel.tahfidz;

import api.ForegroundStarter;

import compat.ForegroundStopper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONObject;

public class AlarmSholatService extends Service {
    /**
     * Intent action that makes onStartCommand shut everything down instead of ringing.
     */
    static final String AKSI_HENTI = "id.solravel.tahfidz.ALARM_HENTI";
    static final String AKSI_MULAI = "id.solravel.tahfidz.ALARM_MULAI";
    static final String EX_ITEM = "item";
    /**
     * Three minutes (180000 ms), used for the wake lock timeout and the auto-stop delay.
     */
    private static final long BATAS_MS = 3 * 60 * 1000;
    private final Handler jaga = new Handler(Looper.getMainLooper());
    private MediaPlayer pemutar;
    private Vibrator penggetar;
    private PowerManager.WakeLock wakeLock;

    /**
     * Sends the stop action through startService instead of stopping the service directly, so
     * cleanup runs in hentikanDiri; any exception is swallowed.
     */
    public static void hentikanLayanan(Context ctx) {
        try {
            Intent b = new Intent(ctx, AlarmSholatService.class);
            b.setAction(AKSI_HENTI);
            ctx.startService(b);
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request returns before any notification, sound or vibration starts.
        if (intent != null && AKSI_HENTI.equals(intent.getAction())) {
            hentikanDiri();
            return START_NOT_STICKY;
        }
        JSONObject item;
        try {
            // A null intent parses "{}", so every default applies; a string that fails to parse
            // stops the service at once.
            item = new JSONObject(intent != null ? intent.getStringExtra(EX_ITEM) : "{}");
        } catch (Exception e) {
            hentikanDiri();
            return START_NOT_STICKY;
        }
        String nada = item.optString(AlarmSholatActivity.EX_AKSI, "alarm");
        boolean getar = item.optBoolean(AlarmSholatActivity.EX_GETAR, true);
        Notification notif = PengingatSholatInti.bangunNotifikasi(this, item);
        try {
            // API 34 and later go through ForegroundStarter; older versions call startForeground
            // with the shared notification id.
            if (Build.VERSION.SDK_INT >= 34) {
                ForegroundStarter.start(this, notif);
            } else {
                startForeground(PengingatSholatInti.ID_NOTIF, notif);
            }
        } catch (Exception e) {
            // If promotion throws, the notification is still posted under the same id, the
            // exception class is recorded through catatTahap, and the alarm carries on.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(PengingatSholatInti.ID_NOTIF, notif);
            PengingatSholatInti.catatTahap(this, "galat_fgs", e.getClass().getSimpleName());
        }
        PengingatSholatInti.catatTahap(this, "layanan", "jalan");

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            try {
                // A partial lock keeps the CPU running for the sound and the timer while the
                // screen is off; the timeout makes it expire after BATAS_MS.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hsstahfizh:alarmLayanan");
                wakeLock.acquire(BATAS_MS);
            } catch (Exception ignored) {
            }
        }

        if (getar) mulaiGetar();
        boolean senyap = "senyap".equals(nada) || "diam".equals(nada);
        if (!senyap) mulaiSuara(nada);

        // The result of cobaBukaLayarPenuh is passed to catatBunyi together with the item.
        PengingatSholatInti.catatBunyi(this, item, PengingatSholatInti.cobaBukaLayarPenuh(this, item));

        // Stops everything after BATAS_MS, whatever the tone's length.
        jaga.postDelayed(this::hentikanDiri, BATAS_MS);
        // NOT_STICKY: the system does not recreate the service after killing it unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    private void mulaiSuara(String nada) {
        // A tone still looping from an earlier start is released before it is replaced.
        lepasPemutar();
        try {
            pemutar = new MediaPlayer();
            pemutar.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // The bundled adzan plays once; every other tone loops until the player is stopped.
            if ("adzan".equals(nada)) {
                AssetFileDescriptor af =
                        getAssets().openFd("public/audio/adzan.mp3");
                pemutar.setDataSource(af.getFileDescriptor(), af.getStartOffset(), af.getLength());
                af.close();
                pemutar.setLooping(false);
            } else {
                Uri sumber = null;
                boolean terpakai = false;
                if (nada != null && nada.startsWith("content://")) {
                    try {
                        sumber = Uri.parse(nada);
                        pemutar.setDataSource(this, sumber);
                        terpakai = true;
                    } catch (Exception e) {
                        PengingatSholatInti.catatTahap(this, "nada_gagal",
                                e.getClass().getSimpleName());
                        try { pemutar.release(); } catch (Exception ignored) {}
                        pemutar = new MediaPlayer();
                        pemutar.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                    }
                }
                if (!terpakai) {
                    // Falls back to the default alarm URI, then to the notification URI when no
                    // alarm tone is set; any exception here reaches the outer catch, which
                    // releases the player.
                    sumber = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    if (sumber == null) {
                        sumber = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                    pemutar.setDataSource(this, sumber);
                }
                pemutar.setLooping(true);
            }
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // A muted alarm stream is raised to half its maximum using integer division, e.g. max
            // 7 gives 3. If a SecurityException is thrown, it is ignored and the stream stays
            // muted.
            if (am != null && am.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                try { am.setStreamVolume(AudioManager.STREAM_ALARM, max / 2, 0); }
                catch (SecurityException ignored) {}
            }
            // prepare runs synchronously. A failure in setup, prepare or start ends in
            // lepasPemutar, so pemutar is null afterwards.
            pemutar.prepare();
            pemutar.start();
        } catch (Exception ignored) {
            lepasPemutar();
        }
    }

    private void mulaiGetar() {
        try {
            penggetar = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (penggetar != null && penggetar.hasVibrator()) {
                // Waveform of 0 ms wait, 700 ms vibrate and 600 ms pause; repeat index 0 loops it
                // until cancel is called.
                long[] pola = {0, 700, 600};
                if (Build.VERSION.SDK_INT >= 26) {
                    penggetar.vibrate(VibrationEffect.createWaveform(pola, 0));
                } else {
                    penggetar.vibrate(pola, 0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns at once when there is no player, so it can be called more than once; stop and
     * release errors are swallowed and the field is always cleared.
     */
    private void lepasPemutar() {
        if (pemutar == null) return;
        try { if (pemutar.isPlaying()) pemutar.stop(); } catch (Exception ignored) {}
        try { pemutar.release(); } catch (Exception ignored) {}
        pemutar = null;
    }

    private void hentikanDiri() {
        // The timer is cleared first so it cannot call back after shutdown. stopSelf then leads to
        // onDestroy, which finds the fields already null.
        jaga.removeCallbacksAndMessages(null);
        lepasPemutar();
        if (penggetar != null) {
            try { penggetar.cancel(); } catch (Exception ignored) {}
            penggetar = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        wakeLock = null;
        try { ForegroundStopper.stop(this); } catch (Exception ignored) {}
        stopSelf();
    }

    @Override
    public void onTimeout(int startId) {
        hentikanDiri();
    }

    @Override
    public void onDestroy() {
        // Repeats hentikanDiri's releases, minus the foreground stop and stopSelf, for when the
        // system destroys the service without a stop request.
        jaga.removeCallbacksAndMessages(null);
        lepasPemutar();
        if (penggetar != null) {
            try { penggetar.cancel(); } catch (Exception ignored) {}
            penggetar = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        wakeLock = null;
        super.onDestroy();
    }
}

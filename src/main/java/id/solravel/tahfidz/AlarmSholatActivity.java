/*
 * Full-screen prayer-time alarm screen shown over the lock screen. onCreate wakes the display,
 * asks to dismiss the keyguard, holds a screen wake lock for at most three minutes, and fills the
 * views from intent extras. If the mushaf extra decodes to a bitmap, the page image is shown in a
 * light layout; otherwise a button opens MainActivity at the given page. The dismiss button, the
 * mushaf button and the three-minute timer all go through tutup, which stops AlarmSholatService,
 * cancels the timer, releases the wake lock and finishes. onStop and onDestroy release the same
 * resources without stopping the service.
 */
package id.solravel.tahfidz;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AlarmSholatActivity extends AppCompatActivity {
    public static final String EX_NAMA = "nama";
    public static final String EX_JAM = "jam";
    public static final String EX_PESAN = "pesan";
    public static final String EX_MUSHAF = "mushaf";
    public static final String EX_GETAR = "getar";
    public static final String EX_HAL = "halaman";
    public static final String EX_AKSI = "aksi";
    /**
     * Three minutes in milliseconds (3 × 60 × 1000 = 180000), used both as the wake lock timeout
     * and the auto-close delay.
     */
    private static final long BATAS_MS = 3 * 60 * 1000;
    /**
     * Main-thread handler that holds the auto-close callback; every cleanup path clears it so the
     * timer cannot call tutup after the screen is gone.
     */
    private final Handler jaga = new Handler(Looper.getMainLooper());
    /**
     * Null when PowerManager is unavailable or after release; isHeld is checked before each
     * release.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate(Bundle awal) {
        super.onCreate(awal);
        // API 27 and later use the activity-level lock-screen calls and ask the keyguard to
        // dismiss; older versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {});
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // Keeps the screen on while the window is visible, apart from the wake lock's time limit.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. The timed acquire makes
            // the lock expire after BATAS_MS even if no cleanup runs, and an exception from
            // acquire is swallowed so the screen still appears.
            wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "hsstahfizh:alarmSholat");
            try {
                wakeLock.acquire(BATAS_MS);
            } catch (Exception ignored) {
            }
        }

        setContentView(R.layout.activity_alarm);

        Intent in = getIntent();
        // Missing or empty extras fall back to defaults; e.g. with no "jam" extra the time shows
        // "--:--".
        String nama = teks(in, EX_NAMA, "Waktu sholat");
        String jam = teks(in, EX_JAM, "--:--");
        String pesan = teks(in, EX_PESAN, "");
        String aksi = teks(in, EX_AKSI, "alarm");
        String mushaf = in != null ? in.getStringExtra(EX_MUSHAF) : null;
        // Vibration counts as on when there is no intent or the extra is absent.
        boolean getar = in == null || in.getBooleanExtra(EX_GETAR, true);
        // 0 means no page; only a positive value is added as an extra for MainActivity.
        final int halaman = in != null ? in.getIntExtra(EX_HAL, 0) : 0;

        ((TextView) findViewById(R.id.alarmNama)).setText(nama);
        ((TextView) findViewById(R.id.alarmJam)).setText(jam);
        TextView tvPesan = findViewById(R.id.alarmPesan);
        tvPesan.setText(pesan);


        // bacaGambar returns null on any failure, so an unreadable source falls through to the
        // button branch.
        Bitmap gbr = mushaf != null ? bacaGambar(mushaf) : null;
        if (gbr != null) {
            ImageView iv = findViewById(R.id.alarmMushaf);
            iv.setImageBitmap(gbr);
            iv.setVisibility(android.view.View.VISIBLE);
            // With a page image, the background and text take light-theme colours, the card moves
            // to top centre with a 12-pixel top margin, the text shrinks and the message is
            // hidden.
            findViewById(android.R.id.content).setBackgroundColor(0xFFFCFAF5);
            ((TextView) findViewById(R.id.alarmJam)).setTextColor(0xFF1C2A21);
            ((TextView) findViewById(R.id.alarmNama)).setTextColor(0xFF14593A);
            final android.view.View kartu = findViewById(R.id.alarmKartu);
            // The card's layout params must be FrameLayout params for this cast to succeed.
            android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) kartu.getLayoutParams();
            lp.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP;
            lp.topMargin = 12;
            kartu.setLayoutParams(lp);
            ((TextView) findViewById(R.id.alarmJam)).setTextSize(24f);
            ((TextView) findViewById(R.id.alarmNama)).setTextSize(17f);
            tvPesan.setVisibility(android.view.View.GONE);
        } else {
            Button mushafBtn = findViewById(R.id.alarmMushafBtn);
            mushafBtn.setVisibility(android.view.View.VISIBLE);
            // The app is opened before tutup, so MainActivity is launched before this activity
            // finishes.
            mushafBtn.setOnClickListener(v -> {
                bukaAplikasi(halaman);
                tutup();
            });
        }

        findViewById(R.id.alarmMatikan).setOnClickListener(v -> tutup());

        // Closes the screen after BATAS_MS if the user does nothing; hentikan, onStop and
        // onDestroy cancel it.
        jaga.postDelayed(() -> tutup(), BATAS_MS);
    }

    /**
     * Returns asal when the intent is null or the extra is missing or empty.
     */
    private String teks(Intent in, String kunci, String asal) {
        if (in == null) return asal;
        String nilai = in.getStringExtra(kunci);
        return nilai == null || nilai.isEmpty() ? asal : nilai;
    }

    /**
     * Reads from the APK assets when sumber starts with "assets/", stripping that 7-character
     * prefix (e.g. "assets/p1.png" opens "p1.png"); otherwise it decodes sumber as a file path.
     */
    private Bitmap bacaGambar(String sumber) {
        try {
            Bitmap b;
            if (sumber.startsWith("assets/")) {
                try (java.io.InputStream st = getAssets().open(sumber.substring(7))) {
                    b = BitmapFactory.decodeStream(st);
                }
            } else {
                b = BitmapFactory.decodeFile(sumber);
            }
            if (b == null) return null;
            // Opaque images are returned as they are. Images with alpha are drawn onto a new
            // bitmap filled with the screen's cream colour, so transparent areas match the
            // background, and the decoded original is recycled.
            if (!b.hasAlpha()) return b;
            Bitmap kertas = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(kertas);
            c.drawColor(0xFFFCFAF5);
            c.drawBitmap(b, 0, 0, null);
            b.recycle();
            return kertas;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Hands the page to PengingatSholatInti.titipBuka and also adds it as an extra when positive.
     * SINGLE_TOP reuses a MainActivity already on top, and any failure is ignored so tutup still
     * runs afterwards.
     */
    private void bukaAplikasi(int halaman) {
        try {
            PengingatSholatInti.titipBuka(getApplicationContext(), halaman);
            Intent buka = new Intent(this, MainActivity.class);
            buka.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (halaman > 0) buka.putExtra("bukaHalaman", halaman);
            startActivity(buka);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the alarm service before finishing, so sound and vibration end along with the screen.
     */
    private void tutup() {
        hentikan();
        finish();
    }

    /**
     * Sends the stop action to AlarmSholatService, then clears the timer and releases the wake
     * lock. Setting the field to null makes the later checks in onStop and onDestroy skip a second
     * release.
     */
    private void hentikan() {
        AlarmSholatService.hentikanLayanan(getApplicationContext());
        jaga.removeCallbacksAndMessages(null);
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
        }
        wakeLock = null;
    }

    @Override
    public void onDestroy() {
        // Releases the timer and wake lock but does not stop the service, which ends through its
        // own timer.
        jaga.removeCallbacksAndMessages(null);
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
        }
        wakeLock = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Jendela alarm hanya untuk tampilan depan: saat tak terlihat, lepas wake lock lalu tutup.
        jaga.removeCallbacksAndMessages(null);
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
        }
        wakeLock = null;
        // Finishing here means the alarm screen is never resumed once it leaves the foreground.
        // The service is not stopped, so its sound continues until the service stops itself.
        finish();
    }
}

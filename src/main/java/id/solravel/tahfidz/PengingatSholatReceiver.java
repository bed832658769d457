/*
 * Receives the alarm broadcast, reads its int extra "id" and passes it with the application
 * context to PengingatSholatInti.jalankanAlarm.
 */
package id.solravel.tahfidz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast alarm sholat: ambil id, delegasikan ke {@link PengingatSholatInti}.
 */
public class PengingatSholatReceiver extends BroadcastReceiver {

    public static final String AKSI = "id.solravel.tahfidz.ALARM_SHOLAT";

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent != null ? intent.getIntExtra("id", -1) : -1;
        // A null intent or a missing extra yields -1, and any negative id is dropped, so ids must
        // be zero or more.
        if (id < 0) return;
        PengingatSholatInti.jalankanAlarm(context.getApplicationContext(), id);
    }
}

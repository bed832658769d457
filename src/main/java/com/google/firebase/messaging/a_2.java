package com.google.firebase.messaging;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.VibrationEffect;
import android.webkit.WebView;

import id.solravel.tahfidz.AudioService;
import id.solravel.tahfidz.PengingatSholatInti;

/**
 * Panggilan API 26+ yang dipisah dari pemanggilnya; cabang else di pemanggil adalah jalur lama.
 */
public final class a_2 {
    private a_2() {}

    public static Notification.Builder a(Context ctx) {
        return new Notification.Builder(ctx, PengingatSholatInti.CHANNEL);
    }

    // Channel murottal: senyap dan berprioritas rendah, seperti notifikasinya.
    public static NotificationChannel b() {
        return new NotificationChannel(AudioService.CHANNEL_ID, "Murottal", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel c(NotificationManager nm) {
        return nm.getNotificationChannel(AudioService.CHANNEL_ID);
    }

    public static VibrationEffect e(long[] pola) {
        return VibrationEffect.createWaveform(pola, 0);
    }

    public static void f(KeyguardManager km, Activity activity) {
        km.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {});
    }

    public static void g(NotificationChannel kanal) {
        kanal.setDescription("Murottal yang diputar di latar belakang");
    }

    public static void i(Context ctx, Intent intent) {
        ctx.startForegroundService(intent);
    }

    // The files give this call no behaviour, so it has none.
    public static void k(WebView webView) {
    }

    public static NotificationChannel l(NotificationManager nm) {
        return nm.getNotificationChannel(PengingatSholatInti.CHANNEL);
    }

    // Channel alarm: penting, seperti PRIORITY_MAX di cabang lama.
    public static NotificationChannel m(String nama) {
        return new NotificationChannel(PengingatSholatInti.CHANNEL, nama, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void n(NotificationChannel kanal) {
        kanal.setSound(null, null);
    }

    public static void o(NotificationChannel kanal) {
        kanal.enableVibration(false);
    }

    public static void p(NotificationChannel kanal) {
        kanal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void q(NotificationChannel kanal) {
        kanal.enableVibration(true);
    }

    public static void r(NotificationChannel kanal) {
        kanal.enableLights(true);
    }

    public static void s(NotificationChannel kanal) {
        kanal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void t(NotificationChannel kanal) {
        kanal.setBypassDnd(true);
    }
}

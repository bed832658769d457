package com.google.android.gms.dynamite;

import android.app.Activity;

/**
 * Panggilan API 27+ untuk layar alarm; cabang else di pemanggil memakai flag jendela.
 */
public final class a_2 {
    private a_2() {}

    public static void c(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void d(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}

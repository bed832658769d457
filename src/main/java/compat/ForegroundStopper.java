package compat;

import android.app.Service;

public final class ForegroundStopper {
    private ForegroundStopper() {}

    /**
     * Leaves the foreground and removes the notification.
     */
    public static void stop(Service service) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }
}

package api;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import id.solravel.tahfidz.PengingatSholatInti;

/**
 * API 34+: the alarm runs as a short foreground service, whose timeout is the service's onTimeout.
 */
public final class ForegroundStarter {
    private ForegroundStarter() {}

    public static void start(Service service, Notification notif) {
        service.startForeground(PengingatSholatInti.ID_NOTIF, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
    }
}

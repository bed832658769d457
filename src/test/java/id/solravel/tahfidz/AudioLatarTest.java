/*
 * Robolectric tests for the AudioLatar plugin and AudioService. mulai sends ACTION_MULAI. The
 * service then goes to the foreground with an ongoing notification on a low-importance channel and
 * holds a wake lock until berhenti sends ACTION_BERHENTI. The tests also check the default title
 * and text when the options, or the whole intent, are missing. They check that a refused
 * foreground start still resolves successfully, reporting ok false and the exception's message.
 */
package id.solravel.tahfidz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AudioLatarTest {
    @Test
    public void mulaiRunsSilentOngoingForegroundServiceUntilBerhenti() throws Exception {
        MainActivity activity = App.start();
        // The plugin only sends the start request; the test itself runs the service with that
        // intent.
        assertTrue(App.data(activity, "AudioLatar", "mulai", "{\"judul\":\"Al-Mulk\",\"isi\":\"Ayat 1\"}").getBoolean("ok"));
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AudioService.ACTION_MULAI, start.getAction());
        // The controller is kept so the later stop reaches this same service instance.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Al-Mulk", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ayat 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AudioService.CHANNEL_ID, n.getChannelId());
        // The notification is ongoing, so it cannot be swiped away, and GROUP_ALERT_SUMMARY keeps
        // it from alerting; the test relies on this for silence.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.GROUP_ALERT_SUMMARY, n.getGroupAlertBehavior());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The channel's low importance is checked on the system NotificationManager, not on the
        // notification itself.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(AudioService.CHANNEL_ID).getImportance());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is held once the service has started.
        assertTrue(lock.isHeld());

        assertTrue(App.data(activity, "AudioLatar", "berhenti", "{}").getBoolean("ok"));
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AudioService.ACTION_BERHENTI, stop.getAction());
        // The stop intent is delivered to the same controller with startId 2, which releases the
        // lock taken at start.
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void missingTitleAndTextFallBackToDefaults() throws Exception {
        MainActivity activity = App.start();
        App.data(activity, "AudioLatar", "mulai", "{}");
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("Murottal berjalan", start.getStringExtra("judul"));
        // The plugin fills in these defaults before it sends the intent.
        assertEquals("Ketuk untuk kembali ke mushaf", start.getStringExtra("isi"));
        // A restart after a kill brings no intent: the service shows the same defaults.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // A null intent is passed straight to onStartCommand with startId 1.
        service.onStartCommand(null, 0, 1);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Murottal berjalan", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    @Config(shadows = RefusingStart.class)
    public void startThatThrowsResolvesNotOk() throws Exception {
        // The plugin catches the start exception and resolves with ok false rather than rejecting,
        // so App.data does not fail.
        JSONObject res = App.data(App.start(), "AudioLatar", "mulai", "{}");
        assertFalse(res.getBoolean("ok"));
        assertEquals("tidak boleh dari latar", res.getString("pesan"));
    }

    /** A host that refuses foreground starts, as Android 12+ does from the background. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class RefusingStart extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            // Every foreground start in this test throws with this message, which the plugin
            // returns as pesan.
            throw new IllegalStateException("tidak boleh dari latar");
        }
    }
}

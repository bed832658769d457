/*
 * Robolectric tests for the alarm, driven through the PengingatSholat plugin the way the page
 * calls it through App. They cover arming a plan with pasangRencana on AlarmManager. They check
 * how a broadcast to PengingatSholatReceiver, on time or late, either starts AlarmSholatService or
 * records in diagnosa why it did not. They also check what a ringing service shows, plays and
 * vibrates, and how the AlarmSholatActivity screen stops it. Every media player is captured as it
 * is created, so a test can check its data source and state.
 */
package id.solravel.tahfidz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Each test launches MainActivity, bringing up the bridge that every plugin call goes through.
     */
    private final MainActivity activity = App.start();
    private final Application app = activity.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final List<MediaPlayer> players = new ArrayList<>();

    {
        // Every media source reports a duration of 1000 ms and no preparation delay, so any tone
        // URI can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Players are kept in creation order, so players.get(0) is the first tone created in a
        // test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Builds the JSON for one plan item. extra is spliced in before the closing brace, so it must
     * be empty or start with a comma.
     */
    private static String item(int id, long pada, String extra) {
        return "{\"id\":" + id + ",\"pada\":" + pada + ",\"nama\":\"Isya\",\"jam\":\"19:05\"" + extra + "}";
    }

    /**
     * Finds the scheduled alarm whose PendingIntent carries the given id extra, or returns null if
     * none is armed.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(int id) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1) == id) return a;
        }
        return null;
    }

    private JSONObject diagnosa() throws Exception {
        return App.data(activity, "PengingatSholat", "diagnosa", "{}");
    }

    /** Rings through the plugin's tampilkan, as the page or the alarm does, and runs the service it starts. */
    private AlarmSholatService ring(String options) throws Exception {
        App.data(activity, "PengingatSholat", "tampilkan", options);
        Intent start = shadowOf(app).getNextStartedService();
        // Runs create and then onStartCommand, with startId 1, on the intent the plugin has just
        // started.
        return Robolectric.buildService(AlarmSholatService.class, start).create().startCommand(0, 1).get();
    }

    @Test
    public void armedAlarmRingsItsItemAndRearmsTheNext() throws Exception {
        long now = System.currentTimeMillis();
        // Arms two items: id 1 a minute ahead with halaman 7, and id 2 an hour ahead.
        App.data(activity, "PengingatSholat", "pasangRencana", "{\"rencana\":["
                + item(1, now + 60_000, ",\"halaman\":7") + "," + item(2, now + 3_600_000, "") + "]}");
        // Item 2's alarm is cancelled first, so finding it armed again later proves that ringing
        // item 1 re-armed it.
        app.getSystemService(AlarmManager.class).cancel(alarmFor(2).operation);
        alarms.fireAlarm(alarmFor(1));
        // Idling the main looper delivers the fired broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(1, new JSONObject(service.getStringExtra("item")).getInt("id"));
        assertNotNull(alarmFor(2));
        // The ring stored item 1's halaman, and ambilTampilTerakhir hands it back to the page.
        assertEquals(7, App.data(activity, "PengingatSholat", "ambilTampilTerakhir", "{}").getInt("halaman"));
    }

    @Test
    public void lateUnknownOrMissingIdsRingNothing() throws Exception {
        // Item 3 was due 16 minutes ago.
        App.data(activity, "PengingatSholat", "pasangRencana",
                "{\"rencana\":[" + item(3, System.currentTimeMillis() - 16 * 60_000, "") + "]}");
        // Delivered late, as after the device slept through it.
        app.sendBroadcast(new Intent(app, PengingatSholatReceiver.class).putExtra("id", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // Rung that late, no service starts and diagnosa records tahap basi.
        assertEquals("basi", diagnosa().getString("tahap"));

        app.sendBroadcast(new Intent(app, PengingatSholatReceiver.class).putExtra("id", 99));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(app, PengingatSholatReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the unknown id 99 nor the broadcast with no id rings anything; both end as
        // tak_ditemukan.
        assertEquals("tak_ditemukan", diagnosa().getString("tahap"));
        // After both broadcasts, the recorded detail still names id 99 against a plan of one item.
        assertEquals("id=99 rencana=1", diagnosa().getString("tahapKet"));
    }

    @Test
    public void ringingShowsAlarmNotificationWithSoundVibrationAndScreenUntilStopped() throws Exception {
        String tone = "content://media/internal/audio/media/3";
        // A content URI given in aksi becomes the player's data source.
        AlarmSholatService service = ring("{\"nama\":\"Isya\",\"aksi\":\"" + tone + "\"}");
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The foreground notification uses id 70501 on the alarm channel and carries a full-screen
        // intent.
        assertEquals(70501, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(PengingatSholatInti.CHANNEL, n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(app, Uri.parse(tone)), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Ringing also launches AlarmSholatActivity directly.
        assertEquals(AlarmSholatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Isya", diagnosa().getString("terakhirNama"));
        // jumlahBunyi is 1 after this first ring.
        assertEquals(1, diagnosa().getInt("jumlahBunyi"));
        // A second alarm while the first still rings takes over its tone.
        service.onStartCommand(new Intent(app, AlarmSholatService.class).putExtra("item", "{}"), 0, 2);
        // The second start command releases the first player, which reaches END.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // AKSI_HENTI releases the second player, stops the vibration, leaves the foreground and
        // stops the service.
        service.onStartCommand(new Intent(app, AlarmSholatService.class).setAction(AlarmSholatService.AKSI_HENTI), 0, 3);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void toneAndPopupChoices() throws Exception {
        ring("{}");
        // With no aksi, the default alarm ringtone is used.
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                shadowOf(players.get(0)).getDataSource());
        AlarmSholatService adzan = ring("{\"aksi\":\"adzan\"}");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
        // aksi adzan starts a player that plays once, not looping.
        assertFalse(players.get(1).isLooping());
        // Calling onTimeout makes the service stop itself.
        adzan.onTimeout(1);
        assertTrue(shadowOf(adzan).isStoppedBySelf());
        // Earlier screen launches are cleared so the next check sees only this ring's launch.
        shadowOf(app).clearNextStartedActivities();
        ring("{\"aksi\":\"senyap\",\"popup\":\"diam\",\"getar\":false}");
        // aksi senyap creates no third player, and popup diam launches no screen.
        assertEquals(2, players.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alarmScreenShowsItemAndItsMushafButtonOpensThePage() throws Exception {
        // halaman 12 in the item is what makes the screen's mushaf button visible.
        ring("{\"nama\":\"Subuh\",\"jam\":\"04:30\",\"halaman\":12}");
        Intent screen = shadowOf(app).getNextStartedActivity();
        AlarmSholatActivity alarm = Robolectric.buildActivity(AlarmSholatActivity.class, screen).setup().get();
        assertEquals("Subuh", ((TextView) alarm.findViewById(R.id.alarmNama)).getText().toString());
        assertEquals("04:30", ((TextView) alarm.findViewById(R.id.alarmJam)).getText().toString());
        View button = alarm.findViewById(R.id.alarmMushafBtn);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Started services are cleared so the next one found is the stop request sent by the
        // click.
        shadowOf(app).clearStartedServices();
        button.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The click opens MainActivity with bukaHalaman 12, sends AKSI_HENTI to the service and
        // finishes the screen.
        assertEquals(12, open.getIntExtra("bukaHalaman", 0));
        assertEquals(AlarmSholatService.AKSI_HENTI, shadowOf(app).getNextStartedService().getAction());
        assertTrue(alarm.isFinishing());
        assertEquals(12, App.data(activity, "PengingatSholat", "ambilPermintaanBuka", "{}").getInt("halaman"));
        // ambilPermintaanBuka hands the request over once; a second call gives halaman 0.
        assertEquals(0, App.data(activity, "PengingatSholat", "ambilPermintaanBuka", "{}").getInt("halaman"));
    }

    @Test
    public void mushafImageReplacesMessageAndMatikanStops() throws Exception {
        // Writes a small 20 by 30 PNG into the cache for the mushaf extra to point at.
        File page = new File(app.getCacheDir(), "halaman.png");
        try (FileOutputStream out = new FileOutputStream(page)) {
            Bitmap.createBitmap(20, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent screen = new Intent(app, AlarmSholatActivity.class).putExtra("pesan", "Baca").putExtra("mushaf", page.getPath());
        AlarmSholatActivity alarm = Robolectric.buildActivity(AlarmSholatActivity.class, screen).setup().get();
        // With no nama extra, the title falls back to Waktu sholat.
        assertEquals("Waktu sholat", ((TextView) alarm.findViewById(R.id.alarmNama)).getText().toString());
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.alarmMushaf).getVisibility());
        // Showing the image hides both the message and the mushaf button, and the root view has no
        // background.
        assertEquals(View.GONE, alarm.findViewById(R.id.alarmPesan).getVisibility());
        assertEquals(View.GONE, alarm.findViewById(R.id.alarmMushafBtn).getVisibility());
        assertNull(((ViewGroup) alarm.findViewById(android.R.id.content)).getChildAt(0).getBackground());
        // alarmMatikan finishes the screen and sends AKSI_HENTI to the service.
        alarm.findViewById(R.id.alarmMatikan).performClick();
        assertTrue(alarm.isFinishing());
        assertEquals(AlarmSholatService.AKSI_HENTI, shadowOf(app).getNextStartedService().getAction());
    }}

/*
 * Drives the PengingatSholat bridge plugin by method name with JSON options and checks the results
 * against Robolectric's shadow alarm manager, notification manager, package manager, content
 * provider and media player. JUnit builds a new instance for each test, so every test gets a
 * freshly started activity and its own `now`, read once at construction. Plans are built as
 * offsets from that `now`, which makes times such as the next alarm exactly predictable. armedIds
 * turns whatever alarms are scheduled into the set of plan ids they carry.
 */
package id.solravel.tahfidz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PengingatSholatTest {
    private final MainActivity activity = App.start();
    private final Application app = activity.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final long now = System.currentTimeMillis();

    /**
     * Passes the method name and options string through App.data for the plugin named
     * PengingatSholat and returns the JSON object it yields, so each test reads the plugin's reply
     * fields directly.
     */
    private JSONObject data(String method, String options) throws Exception {
        return App.data(activity, "PengingatSholat", method, options);
    }

    /**
     * Reads the int extra "id" from the intent saved in each scheduled alarm's PendingIntent, with
     * -1 for an alarm that lacks it; the TreeSet drops duplicates and sorts, so size() counts
     * distinct ids and last() is the largest.
     */
    private TreeSet<Integer> armedIds() {
        TreeSet<Integer> ids = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            ids.add(shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1));
        }
        return ids;
    }

    @Test
    public void planArmsTheTwelveNearestReportsAndCancels() throws Exception {
        // Sixteen entries go in: a plain string, id 50 seven hours in the past, then ids 14 down
        // to 1 at now plus that many minutes, so the list is deliberately not in time order.
        StringBuilder plan = new StringBuilder("{\"rencana\":[\"bukan objek\",{\"id\":50,\"pada\":" + (now - 7 * 3_600_000L) + "}");
        for (int i = 14; i >= 1; i--) plan.append(",{\"id\":").append(i).append(",\"pada\":").append(now + i * 60_000L).append('}');
        JSONObject saved = data("pasangRencana", plan + "]}");
        // The reply counts 15 stored but only 12 armed; twelve distinct armed ids with 12 as the
        // largest means ids 13, 14 and 50 stay unarmed and 1 to 12, the soonest, are armed.
        assertEquals(15, saved.getInt("tersimpan"));
        assertEquals(12, saved.getInt("terpasang"));
        assertEquals(12, alarms.getScheduledAlarms().size());
        assertEquals(12, armedIds().size());
        assertEquals(Integer.valueOf(12), armedIds().last());

        // Status then reports 14 stored and 14 upcoming, and the next time is now + 60000, the id
        // 1 entry one minute ahead.
        JSONObject status = data("statusRencana", "{}");
        assertEquals(14, status.getInt("tersimpan"));
        assertEquals(14, status.getInt("akanDatang"));
        assertEquals(now + 60_000L, status.getLong("berikutnya"));
        // alarmTepat must mirror AlarmManager.canScheduleExactAlarms, and the reply must at least
        // carry an izinLayarPenuh key.
        assertEquals(app.getSystemService(AlarmManager.class).canScheduleExactAlarms(), status.getBoolean("alarmTepat"));
        assertTrue(status.has("izinLayarPenuh"));

        // batalkanRencana must empty both the scheduled alarms and the stored plan, which status
        // then reports as 0.
        data("batalkanRencana", "{}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, data("statusRencana", "{}").getInt("tersimpan"));
    }

    @Test
    public void alarmsAreExactOnlyWhenAllowedAndMissingPlanIsEmpty() throws Exception {
        String one = "{\"rencana\":[{\"id\":1,\"pada\":" + (now + 60_000L) + "}]}";
        // The same one-entry plan is armed twice: with exact alarms allowed Robolectric records a
        // WINDOW_EXACT alarm, and with them denied a WINDOW_HEURISTIC one, so the plugin picks the
        // alarm call from the permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        data("pasangRencana", one);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.peekNextScheduledAlarm().getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        data("pasangRencana", one);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.peekNextScheduledAlarm().getWindowLengthMs());
        // Options with no rencana array store nothing and report 0.
        assertEquals(0, data("pasangRencana", "{}").getInt("tersimpan"));
    }

    @Test
    public void testAlarmIsClampedAndKeptAcrossNewPlans() throws Exception {
        // ujiLatarBelakang clamps the delay: 2 seconds becomes 5 and 300 becomes 120, and the
        // scheduled trigger time equals the pada value it reports.
        JSONObject uji = data("ujiLatarBelakang", "{\"detik\":2}");
        assertEquals(5, uji.getInt("detik"));
        assertTrue(uji.getBoolean("ok"));
        assertEquals(uji.getLong("pada"), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(120, data("ujiLatarBelakang", "{\"detik\":300}").getInt("detik"));
        // A new one-entry plan does not remove the test alarm: status counts 2 stored and ID_UJI
        // is still among the armed ids.
        data("pasangRencana", "{\"rencana\":[{\"id\":1,\"pada\":" + (now + 3_600_000L) + "}]}");
        assertEquals(2, data("statusRencana", "{}").getInt("tersimpan"));
        assertTrue(armedIds().contains(PengingatSholatInti.ID_UJI));
    }

    @Test
    public void tutupDismissesOnlyTheAlarmNotification() throws Exception {
        // The same notification is posted under ids 70501 and 1; after tutup only id 1 remains, so
        // tutup cancels just the 70501 id and leaves other notifications alone.
        Notification n = new Notification.Builder(app, "lain").setSmallIcon(android.R.drawable.ic_popup_reminder).build();
        notifications.notify(70501, n);
        notifications.notify(1, n);
        data("tutup", "{}");
        assertEquals(1, shadowOf(notifications).size());
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void diagnosticsPermissionsAndChannel() throws Exception {
        // A fresh app reports no tones played (jumlahBunyi 0), SDK 35, the level the test runs at,
        // and dibatasiBaterai true.
        JSONObject d = data("diagnosa", "{}");
        assertEquals(0, d.getInt("jumlahBunyi"));
        assertEquals(35, d.getInt("sdk"));
        assertTrue(d.getBoolean("dibatasiBaterai"));
        assertEquals(35, data("periksaIzin", "{}").getInt("sdk"));
        // siapkanChannel must create the CHANNEL channel with the name and description from string
        // resources and IMPORTANCE_HIGH.
        assertEquals(PengingatSholatInti.CHANNEL, data("siapkanChannel", "{}").getString("channel"));
        NotificationChannel channel = notifications.getNotificationChannel(PengingatSholatInti.CHANNEL);
        assertEquals(app.getString(R.string.pengingat_sholat_channel_name), channel.getName().toString());
        assertEquals(app.getString(R.string.pengingat_sholat_channel_description), channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void settingsPageFallsBackToTheFirstThatStarts() throws Exception {
        // Without activity checking, Robolectric's startActivity accepts any intent, so each jenis
        // reports its first-choice action and unknown kinds such as "lain" get the app
        // notification settings.
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", data("bukaPengaturan", "{\"jenis\":\"layarPenuh\"}").getString("aksi"));
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, data("bukaPengaturan", "{\"jenis\":\"alarmTepat\"}").getString("aksi"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, data("bukaPengaturan", "{\"jenis\":\"baterai\"}").getString("aksi"));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, data("bukaPengaturan", "{\"jenis\":\"lain\"}").getString("aksi"));

        // With checkActivities(true), starting an intent that no activity resolves throws, so
        // every candidate page fails and the call returns an error with this message.
        shadowOf(app).checkActivities(true);
        assertEquals("Tidak ada halaman pengaturan yang bisa dibuka",
                App.call(activity, "PengingatSholat", "bukaPengaturan", "{\"jenis\":\"baterai\"}").getJSONObject("error").getString("message"));
        // Registering a resolver for the application details page with this package's URI lets
        // that fallback start, so baterai now ends on ACTION_APPLICATION_DETAILS_SETTINGS.
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "com.android.settings.AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + app.getPackageName())), details);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, data("bukaPengaturan", "{\"jenis\":\"baterai\"}").getString("aksi"));
    }

    @Test
    public void tonesAreListedOncePreviewedAndStopped() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        // Only two tones come back although the provider serves both rows for any internal query,
        // so duplicates are merged; the first is named "Alarm Fajar" from title "Fajar", and the
        // second's uri ends in its _id 2 though its uri column is null.
        JSONObject list = data("daftarNada", "{}");
        assertEquals(2, list.getInt("jumlah"));
        JSONArray tones = list.getJSONArray("nada");
        assertEquals("Alarm Fajar", tones.getJSONObject(0).getString("nama"));
        assertEquals("content://media/internal/audio/media/2", tones.getJSONObject(1).getString("uri"));

        // Gives every data source a 1000 ms duration and no preparation delay so the shadow
        // MediaPlayer can prepare and play the preview.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(data("cobaNada", "{\"uri\":\"content://media/internal/audio/media/1\"}").getBoolean("ok"));
        // An empty uri is refused with ok false and the reason "uri kosong" instead of being
        // played.
        JSONObject empty = data("cobaNada", "{\"uri\":\"\"}");
        assertFalse(empty.getBoolean("ok"));
        assertEquals("uri kosong", empty.getString("alasan"));
        assertTrue(data("hentikanNada", "{}").getBoolean("ok"));
    }

    /** The host's media store: two internal tones, which every tone type lists. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Rows come only for paths under /internal, so external-storage queries return an empty
         * cursor and the tone count stays at 2.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "uri", "title_key"});
            if (uri.getPath().startsWith("/internal")) {
                c.addRow(new Object[] {1, "Fajar", null, "fajar"});
                c.addRow(new Object[] {2, "Subuh", null, "subuh"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}

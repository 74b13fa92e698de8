/*
 * Robolectric tests of three background paths started through the page bridge. bridge.nazorat
 * schedules an alarm whose receiver NazoratQabul posts notification 77 with an SMS intent.
 * bridge.yaqin starts the Yaqin service, which notifies places near each location fix and polls a
 * server for fresh-bread entries. Each test launches MainActivity afresh, takes the bridge from
 * the activity's provider, and reads results from the shadow NotificationManager. Nearby
 * notifications use the hash of the place or entry id as their id.
 */
package uz.jizzax.sayohat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import app.nearby.JsBridge;

/** The return-time alarm, the nearby places service and the fresh bread watcher. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The shadow of this application records started and stopped services and granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private JsBridge bridge;
    private ShadowNotificationManager notes;

    @Before public void launch() throws Exception {
        activity = Start.launch();
        bridge = activity.bridge.get();
        notes = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Speed is set only when positive, so a zero leaves the fix with no speed at all.
     */
    private static Location at(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        if (speed > 0) l.setSpeed(speed);
        return l;
    }

    private void fix(Location l) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Listener work posted to the main looper must run before the test looks for
        // notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bridge call, then the system starting the service it asked for. */
    private Yaqin startNearby(String setting) {
        // Fine location is granted first, so the service started below runs with location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bridge.yaqin(true, setting);
        // Robolectric only records the start request, so the test checks that it targets Yaqin,
        // then builds the service from that intent and runs onCreate and onStartCommand itself.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(Yaqin.class.getName(), svc.getComponent().getClassName());
        return Robolectric.buildService(Yaqin.class, svc).create().startCommand(0, 1).get();
    }

    private static String tap(Notification n) {
        // The page a notification opens travels as the "ekran" extra of its saved content intent.
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ekran");
    }

    private static String text(Notification n, String key) { return n.extras.getCharSequence(key).toString(); }

    @Test public void returnAlarmPostsSmsNotificationOnce() {
        long vaqt = System.currentTimeMillis() + 30_000;
        // The phone list is a JSON array, and scheduling also asks for notification permission.
        bridge.nazorat(vaqt, "[\"+998 90 111-22-33\",\"+998901234567\"]");
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set for exactly the time passed in.
        assertEquals(vaqt, alarm.getTriggerAtMs());
        // The last known GPS fix, set before the alarm fires, is what goes into the message.
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, at(40.1158, 67.8422, 0));

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notes.getNotification(77);
        Intent sms = shadowOf(n.contentIntent).getSavedIntent();
        // Spaces and dashes are stripped, and the numbers are joined with ';' into one smsto
        // address.
        assertEquals("smsto:+998901112233;+998901234567", sms.getData().toString());
        // Coordinates are printed with five decimals, so 40.1158 becomes 40.11580.
        assertTrue(sms.getStringExtra("sms_body").contains("40.11580,67.84220"));

        app.getSystemService(NotificationManager.class).cancelAll();
        // Run again after the notification was cleared, the receiver posts nothing, so one alarm
        // gives one notification.
        new NazoratQabul().onReceive(app, new Intent());
        assertNull(notes.getNotification(77));
    }

    @Test public void returnAlarmSmsKeepsDotDecimalsInCommaLocales() {
        Locale before = Locale.getDefault();
        // Russian formats decimals with a comma, which would break both the coordinate pair and
        // the map query.
        Locale.setDefault(Locale.forLanguageTag("ru-RU"));
        try {
            bridge.nazorat(System.currentTimeMillis() + 30_000, "[\"1\"]");
            shadowOf(app.getSystemService(LocationManager.class))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, at(40.1158, 67.8422, 0));
            // The receiver runs here 30 s before the set time and still posts, while 120 s before
            // (next test) it does not.
            new NazoratQabul().onReceive(app, new Intent());
            String body = shadowOf(notes.getNotification(77).contentIntent).getSavedIntent().getStringExtra("sms_body");
            assertTrue(body, body.contains("40.11580,67.84220 https://maps.google.com/?q=40.11580,67.84220"));
        } finally {
            // The default locale is restored so that later tests are unaffected.
            Locale.setDefault(before);
        }
    }

    @Test public void returnAlarmEarlyOrCancelledDoesNothing() {
        bridge.nazorat(System.currentTimeMillis() + 120_000, "[\"1\"]");
        new NazoratQabul().onReceive(app, new Intent());
        assertNull(notes.getNotification(77));
        // A time of 0 cancels: no alarm stays scheduled, and a later receive posts nothing.
        bridge.nazorat(0, "[\"1\"]");
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        new NazoratQabul().onReceive(app, new Intent());
        assertNull(notes.getNotification(77));
    }

    @Test public void nearbyServiceNotifiesNearestPlaceOncePerDay() {
        // With an empty "jim" and no "ovqat" flag, the service loads no places of type "ovqat".
        Yaqin service = startNearby("{\"jim\":\"\"}");
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // The ongoing foreground notification opens the main page.
        assertEquals("ekran/Main.dc.html", tap(ongoing));
        assertFalse(service.places.stream().anyMatch(p -> p.type.equals("ovqat")));

        // A fix about 10 m from the place triggers its notification, whose text is the type label
        // and the distance in metres.
        fix(at(40.1161, 67.8421, 0));
        Notification n = notes.getNotification("juma-masjid".hashCode());
        assertEquals("Jizzax Juma masjidi", text(n, Notification.EXTRA_TITLE));
        assertEquals("Ziyoratgoh \u00b7 10 m", text(n, Notification.EXTRA_TEXT));
        assertEquals("ekran/Joy-Kartochka.dc.html?id=juma-masjid", tap(n));

        app.getSystemService(NotificationManager.class).cancelAll();
        // The same fix again posts nothing, because the place was already notified.
        service.onLocationChanged(at(40.1161, 67.8421, 0));
        assertNull(notes.getNotification("juma-masjid".hashCode()));

        bridge.yaqin(false, "{}");
        // yaqin(false) asks the system to stop the service.
        assertEquals(Yaqin.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void nearbyRadiusGrowsWithSpeedQuietHoursWaitAndLanguageFollows() {
        // Texts saved for language "ru" translate the type label in the notification.
        bridge.tilMatn("ru", "{\"Tarixiy joy\":\"Историческое место\"}");
        // With "jim" set to "0-24" and "ovqat" on, places of that type are loaded but
        // notifications are held back.
        Yaqin service = startNearby("{\"jim\":\"0-24\",\"ovqat\":true}");
        assertTrue(service.places.stream().anyMatch(p -> p.type.equals("ovqat")));
        Location near = at(40.047, 67.7, 10);
        fix(near);
        assertNull(notes.getNotification("temur-darvozasi".hashCode()));

        // A stored setting changed without a restart takes effect on the next fix, so the service
        // rereads it.
        app.getSharedPreferences("sozlama", 0).edit().putString("yaqin_sozlama", "{\"jim\":\"\"}").commit();
        service.onLocationChanged(at(40.047, 67.7, 0));
        // At rest, the place 3 km away stays outside the radius.
        assertNull(notes.getNotification("temur-darvozasi".hashCode()));
        service.onLocationChanged(near);
        // Moving at 10 m/s widens the radius enough to include it.
        Notification n = notes.getNotification("temur-darvozasi".hashCode());
        assertEquals("Ворота Тамерлана", text(n, Notification.EXTRA_TITLE));
        // 3.0 km at 10 m/s is 300 s, shown as 5 minutes.
        assertEquals("Историческое место \u00b7 3.0 km \u00b7 5 daqiqada", text(n, Notification.EXTRA_TEXT));
    }

    /** The only slow test: the watcher's first poll comes 180 s after the service starts. */
    @Test(timeout = 260_000)
    public void freshBreadIsNotifiedOnceWithinItsRadius() throws Exception {
        // Two entries: the first is about 100 m from the fix with radius 1, the second about 9 km
        // north with radius 0.5.
        File data = File.createTempFile("tandir", ".json");
        Files.writeString(data.toPath(), "{\"tandir\":["
                + "{\"id\":1,\"taom\":\"Non\",\"nom\":\"Oqtepa tandiri\",\"lat\":40.1167,\"lon\":67.8422,\"radius\":1,\"joy_id\":\"somsa-bozor\"},"
                + "{\"id\":2,\"taom\":\"Somsa\",\"nom\":\"Uzoq\",\"lat\":40.2,\"lon\":67.8422,\"radius\":0.5,\"bid\":\"b2\"}]}");
        // TandirServer gets the data file's path, and its first output line is the URL passed as
        // the "server" setting.
        Process server = new ProcessBuilder("java", "stubs/TandirServer.java", "0", data.getPath()).start();
        try {
            String url = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
            startNearby("{\"ovqat\":true,\"jim\":\"\",\"server\":\"" + url + "\"}");
            // The loop below polls once a second, and the test timeout bounds the wait for the
            // watcher's first poll.
            fix(at(40.1158, 67.8422, 0));
            while (notes.getNotification("t1".hashCode()) == null) Thread.sleep(1000);
            Notification n = notes.getNotification("t1".hashCode());
            // 0.0009 degrees of latitude, about 100 m, appears in the title; only entry 1 lies
            // within its radius.
            assertEquals("Issiq non \u2014 100 m narida", text(n, Notification.EXTRA_TITLE));
            assertEquals("Oqtepa tandiri \u00b7 hozir tandirdan chiqdi", text(n, Notification.EXTRA_TEXT));
            // A tap opens the food page for the entry's joy_id.
            assertEquals("ekran/Ovqat-Joy.dc.html?id=somsa-bozor", tap(n));
            assertNull(notes.getNotification("t2".hashCode()));
            // Notified entries are recorded in "yaqin_tarix" under "t" plus their id.
            assertNotNull(app.getSharedPreferences("yaqin_tarix", 0).getAll().get("t1"));
        } finally {
            // The server process is killed even when an assertion fails.
            server.destroy();
        }
    }
}

/*
 * Runs as a foreground service that watches the device location and posts a notification when it
 * comes near a listed place. On start it shows an ongoing status notification and loads places
 * from a bundled JSON asset, filtered by category and language settings. It then registers for GPS
 * and network fixes and starts one watcher thread. Each fix passes through onLocationChanged,
 * which picks the nearest place within its category radius. Per-place history and a quiet-hours
 * window then decide whether a notification is actually shown.
 */
package uz.jizzax.sayohat;

import helpers.AppUtils;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.TextStreamsKt;
import kotlin.math.MathKt;
import kotlin.text.Charsets;

import app.text.TextUtils;

import app.nearby.Place;
import app.nearby.NearbyOvenWatcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Yaqin-joylar: fondagi manzil kuzatuvi.
 * Foydalanuvchi diqqatga sazovor joyga yaqinlashganda xabarnoma beradi.
 */
public final class Yaqin extends Service implements LocationListener {

    /**
     * Started at most once per service instance, because onStartCommand only creates a thread
     * while this is still null.
     */
    public Thread watcherThread;
    /**
     * Volatile, so any thread reading it sees the most recent fix stored by onLocationChanged.
     */
    public volatile Location lastLocation;
    /**
     * Replaced as a whole once the asset loads; while it stays empty, every onStartCommand retries
     * the load.
     */
    public List<Place> places = Collections.emptyList();

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent i, int f, int s) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("kuzatuv",
            AppUtils.localized(this, "Kuzatuv"), NotificationManager.IMPORTANCE_MIN));
        nm.createNotificationChannel(new NotificationChannel("yaqin",
            AppUtils.localized(this, "Yaqin joylar"), NotificationManager.IMPORTANCE_HIGH));

        Notification n = new Notification.Builder(this, "kuzatuv")
            .setSmallIcon(R.drawable.belgi_kichik)
            .setContentTitle(AppUtils.localized(this, "Yaqin joylar kuzatilmoqda"))
            .setContentText(AppUtils.localized(this, "Diqqatga sazovor joyga yaqinlashsangiz, xabar beramiz"))
            .setContentIntent(buildContentIntent(0, "Main.dc.html"))
            .setOngoing(true)
            .build();
        // On API 29 and later the location service type is declared. Any failure stops the service
        // and returns START_NOT_STICKY so the system does not restart it.
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
                startForeground(1, n);
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }

        if (places.isEmpty()) {
            String cfg = getSharedPreferences("sozlama", MODE_PRIVATE).getString("yaqin_sozlama", "{}");
            JSONObject sozlama;
            try { sozlama = new JSONObject(cfg != null ? cfg : "{}"); } catch (Exception e) { sozlama = new JSONObject(); }
            Set<String> ruxsat = new java.util.LinkedHashSet<>(
                java.util.Arrays.asList("tarix", "tabiat", "korish", "ziyorat"));
            // The "ovqat" category is only added when the "ovqat" setting is true; the other four
            // are always allowed.
            if (sozlama.optBoolean("ovqat", false)) ruxsat.add("ovqat");
            String til = getSharedPreferences("sozlama", MODE_PRIVATE).getString("til", "uz");
            if (til == null) til = "uz";
            // Picks the name field from the language: "uz" gives "nom", "ru" gives "ru", and
            // anything else gives "en". A blank localized name falls back to "nom".
            String k = "uz".equals(til) ? "nom" : "ru".equals(til) ? "ru" : "en";
            try {
                InputStream is = getAssets().open("veb/data/joylar.json");
                JSONObject per = new JSONObject(
                    TextStreamsKt.readText(new BufferedReader(new InputStreamReader(is, Charsets.UTF_8), 8192)));
                JSONArray joy = per.getJSONArray("joylar");
                List<Place> ro = new ArrayList<>();
                for (int j = 0; j < joy.length(); j++) {
                    JSONObject o = joy.getJSONObject(j);
                    String nom = o.optString(k);
                    if (TextUtils.isBlank(nom)) nom = o.optString("nom");
                    // A place is kept only if its type is allowed, its name is not blank and "lat"
                    // exists. "id", "tur" and "lon" are read with get methods that throw when a
                    // key is missing, which aborts the whole load.
                    Place m = ruxsat.contains(o.optString("tur")) && !TextUtils.isBlank(nom) && o.has("lat")
                        ? new Place(o.getString("id"), nom, o.getString("tur"),
                            o.getDouble("lat"), o.getDouble("lon"))
                        : null;
                    if (m != null) ro.add(m);
                }
                places = ro;
            } catch (Exception e) { throw rethrow(e); }
        }

        // GPS fixes are requested every 15 s or 60 m, and network fixes every 30 s or 100 m. Both
        // providers can be registered at once, and both feed the same listener.
        LocationManager lm = getSystemService(LocationManager.class);
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000L, 60F, this);
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000L, 100F, this);
        } catch (SecurityException e) { stopSelf(); }

        Thread th = watcherThread;
        if (th == null) {
            th = new Thread(new NearbyOvenWatcher(1, this));
            th.setDaemon(true);
            th.start();
            watcherThread = th;
        }
        return START_STICKY;
    }

    public static final int DEFAULT_FLAGS = 0;

    /**
     * The request code keeps each place's PendingIntent separate. With FLAG_UPDATE_CURRENT, a
     * shared request code would overwrite the "ekran" extra of the earlier intent.
     */
    public final PendingIntent buildContentIntent(int requestCode, String target) {
        return PendingIntent.getActivity(this, requestCode,
            new Intent(this, MainActivity.class)
                .putExtra("ekran", "ekran/" + target)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onLocationChanged(Location l) {
        lastLocation = l;
        // Above 8 m/s every radius is multiplied by 2.5, so at speed a "tarix" place triggers at
        // 5000 m instead of 2000 m.
        boolean tez = l.hasSpeed() && l.getSpeed() > 8;
        double koef = tez ? 2.5 : 1.0;
        Pair<Place, Float> best = null;
        for (Place p : places) {
            double chegara;
            switch (p.type) {
                case "tarix": chegara = 2000; break;
                case "tabiat": chegara = 4000; break;
                case "ovqat": chegara = 400; break;
                case "korish": chegara = 2500; break;
                default: chegara = 1200;
            }
            chegara *= koef;
            float[] dist = new float[1];
            Location.distanceBetween(l.getLatitude(), l.getLongitude(), p.lat, p.lon, dist);
            // Keeps the single nearest place inside its own radius. Because the comparison is
            // strict, a tie keeps the place that came earlier in the list.
            if (dist[0] <= chegara && (best == null || dist[0] < best.getSecond())) best = new Pair<>(p, dist[0]);
        }
        if (best == null) return;
        Place p = best.getFirst();
        float d = best.getSecond();
        long now = System.currentTimeMillis();
        SharedPreferences tarix = getSharedPreferences("yaqin_tarix", MODE_PRIVATE);
        // A missing entry reads as 0, so a place never notified before always passes. After that,
        // each place id is notified at most once per 24 hours.
        if (now - tarix.getLong(p.id, 0) < 86400_000L) return;
        if (isQuietHours()) return;
        // The timestamp is saved only after the quiet-hours check, so a fix suppressed during
        // quiet hours does not use up the place's daily slot.
        tarix.edit().putLong(p.id, now).apply();

        // Under 1 km the distance is rounded to tens of metres, so 734.6 becomes 73.46, rounds to
        // 73 and shows "730 m". At 1530 m it is formatted as "1.5 km".
        String masofa = d < 1000 ? MathKt.roundToInt(d / 10) * 10 + " m"
            : TextUtils.normalize(String.format("%.1f km", d / 1000));
        String daqiqa = "";
        if (tez && l.getSpeed() > 0) {
            // The minutes are only shown when moving fast and are at least 1. For example, 3000 m
            // at 10 m/s gives 300 s, which shows as 5 minutes.
            int min = Math.max(1, MathKt.roundToInt(d / l.getSpeed() / 60));
            daqiqa = " \u00b7 " + min + " " + matn("daqiqada", "daqiqada");
        }
        Map<String, String> tars = MapsKt.mapOf(new Pair("tarix", "Tarixiy joy"), new Pair("tabiat", "Tabiat"), new Pair("korish", "Ko\u02bbrishga arziydi"), new Pair("ziyorat", "Ziyoratgoh"), new Pair("ovqat", "Ovqat"));
        // An unknown type gets an empty label. A known type's label can be replaced by an entry in
        // the stored "matn" texts.
        String tur = tars.get(p.type);
        if (tur == null) tur = "";
        else tur = matn(tur, tur);
        Notification n = new Notification.Builder(this, "yaqin")
            .setSmallIcon(R.drawable.belgi_kichik)
            .setContentTitle(p.name)
            .setContentText(tur + " \u00b7 " + masofa + daqiqa)
            .setAutoCancel(true)
            .setContentIntent(buildContentIntent(p.id.hashCode(),
                "Joy-Kartochka.dc.html?id=" + p.id))
            .build();
        // Using the place id hash as the notification id makes a newer alert for the same place
        // replace the older one.
        getSystemService(NotificationManager.class).notify(p.id.hashCode(), n);
    }

    /**
     * Looks up key in the JSON stored under "matn". A missing setting, malformed JSON, or a
     * missing or blank value all return fallback.
     */
    private String matn(String key, String fallback) {
        String result = fallback;
        String string = getSharedPreferences("sozlama", MODE_PRIVATE).getString("matn", null);
        if (string != null) {
            try {
                String value = new JSONObject(string).optString(key, fallback);
                if (!TextUtils.isBlank(value)) result = value;
            } catch (Exception ignored) {}
        }
        return result;
    }

    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
    @Override public void onStatusChanged(String p, int s, Bundle b) {}

    @Override
    public void onDestroy() {
        // Unregisters this listener from both providers registered in onStartCommand.
        getSystemService(LocationManager.class).removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Reads "jim" as "start-end" hours. Exactly two integers must parse; otherwise, including an
     * empty or missing setting, it returns false. With "9-17", 12:00 is quiet and 17:00 is not;
     * with "22-7", both 23:00 and 06:00 are quiet.
     */
    public final boolean isQuietHours() {
        String cfg = getSharedPreferences("sozlama", MODE_PRIVATE).getString("yaqin_sozlama", "{}");
        if (cfg == null) return false;
        String jim = "";
        try { jim = new JSONObject(cfg).optString("jim", ""); } catch (Exception ignored) {}
        String[] candidateWindow = jim.split("-");
        java.util.ArrayList<Integer> parsed = new java.util.ArrayList<>();
        for (String part : candidateWindow) {
            String hour = trimSpaces(part);
            try { parsed.add(Integer.parseInt(hour)); } catch (NumberFormatException ignored) {}
        }
        if (parsed.size() != 2) return false;
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        int jimB = parsed.get(0), yorq = parsed.get(1);
        // Jim vaqti yarim tundan o‘tishi mumkin (masalan 22-7).
        if (jimB > yorq) return hour >= jimB || hour < yorq;
        else return hour >= jimB && hour < yorq;
    }

    /**
     * Strips both whitespace and Unicode space characters from each end, so no-break spaces around
     * an hour are removed as well.
     */
    private static String trimSpaces(String s) {
        int start = 0, end = s.length();
        while (start < end && isSpace(s.charAt(start))) start++;
        while (end > start && isSpace(s.charAt(end - 1))) end--;
        return s.substring(start, end);
    }

    private static boolean isSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Handles the return-deadline broadcast. It stays silent unless a deadline is stored and at most
 * one minute away or already past. It then collects the newest last-known location from three
 * providers, builds an SMS text with coordinates and a map link, and addresses it to the stored
 * contacts. The deadline is cleared so it fires once. A high-importance notification is posted,
 * and tapping it opens the SMS app with the text filled in, so nothing is sent automatically.
 */
package uz.jizzax.sayohat;

import helpers.AppUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Qaytish vaqtiga 1 daqiqa qolganda joyni yig'adi,
 * yaqinlarning telefoniga qo'lda jo'natadigan SMS tayyorlay turib BILDIRISHNOMA qiladi
 * (ruxsatsiz avto-SMS yo'q). Bosilganda SMS dasturi ochiladi.
 */
public final class NazoratQabul extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        var p = c.getSharedPreferences("nazorat", Context.MODE_PRIVATE);
        long vaqt = p.getLong("vaqt", 0);
        // Zero means no deadline is set or it has already fired. With vaqt = 1,000,000 ms, the
        // check passes from 940,000 ms onward.
        if (vaqt <= 0 || System.currentTimeMillis() < vaqt - 60_000) return;   // bosh yoki erta — jimgina

        // yaqinlarni o'qish (JSON massiv → "raqam1;raqam2")
        JSONArray tel;
        // A missing or malformed "tel" value becomes an empty list, which leaves the SMS with no
        // recipient.
        try { tel = new JSONArray(p.getString("tel", "[]")); } catch (Exception e) { tel = new JSONArray(); }

        Location oxirgi = null;
        try {
            var lm = c.getSystemService(LocationManager.class);
            Location eng = null;
            for (var provayder : java.util.Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
                var l = lm.getLastKnownLocation(provayder);
                // The fix with the latest timestamp wins among GPS, network and passive providers,
                // whichever are non-null.
                if (l != null && (eng == null || l.getTime() > eng.getTime())) eng = l;
            }
            oxirgi = eng;
        } catch (SecurityException ignored) { /* joylashuv ruxsati yo'q — joysiz SMS */ }
        String joy = oxirgi == null
            ? "aniqlanmadi"
            : java.lang.String.format(java.util.Locale.ROOT, "%.5f,%.5f https://maps.google.com/?q=%.5f,%.5f",
                oxirgi.getLatitude(), oxirgi.getLongitude(), oxirgi.getLatitude(), oxirgi.getLongitude());

        String matn = AppUtils.localized(c, "Qaytish vaqti o\u02bbtdi, men hali qaytmadim. Oxirgi joyim:") + " " + joy + " — " + AppUtils.localized(c, "Jizzax ilovasi");

        // Telefonlarni ALOHIDA o‘qib “;” bilan birlashtiramiz — har biridan faqat raqamlar va "+" qoladi
        StringBuilder raqamlar = new StringBuilder();
        try {
            for (int idx = 0; idx < tel.length(); idx++) {
                if (idx > 0) raqamlar.append(';');
                String raqam = tel.getString(idx);
                for (int k = 0; k < raqam.length(); k++) {
                    char belgi = raqam.charAt(k);
                    // Spaces, brackets and dashes are dropped, so "+1 (23) 4-5" becomes "+12345".
                    // An entry with no digits still adds a separator.
                    if (Character.isDigit(belgi) || belgi == '+') raqamlar.append(belgi);
                }
            }
        } catch (JSONException e) {
            // A bad entry is rethrown unchecked. Since this happens before the deadline is
            // cleared, that deadline stays set.
            throw new RuntimeException(e);
        }
        var sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + raqamlar))
            .putExtra("sms_body", matn)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with this request
        // code, so the newest text and numbers are the ones used.
        var pi = PendingIntent.getActivity(c, 78, sms,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        p.edit().putLong("vaqt", 0).apply();   // bir marta — foydalanuvchi qaytguncha qayta yubormasin

        // Ruxsatsiz avto-SMS yo'q — inson bosganda ochiladigan bildirishnoma
        var nm = c.getSystemService(NotificationManager.class);
        // Creating the channel again with the same id does not reset settings the user has
        // changed. The fixed notification id 77 replaces an older alert instead of stacking a
        // second one.
        nm.createNotificationChannel(new NotificationChannel("nazorat", AppUtils.localized(c, "Qaytish nazorati"), NotificationManager.IMPORTANCE_HIGH));
        try { nm.notify(77, new Notification.Builder(c, "nazorat")
            .setSmallIcon(R.drawable.belgi_kichik).setCategory(Notification.CATEGORY_ALARM)
            .setContentTitle(AppUtils.localized(c, "Qaytish vaqti o\u02bbtdi"))
            .setContentText(AppUtils.localized(c, "Bosing — yaqinlaringizga oxirgi joyingizni SMS qiling"))
            .setContentIntent(pi).setAutoCancel(true).build()); } catch (Exception ignored) {}
    }
}

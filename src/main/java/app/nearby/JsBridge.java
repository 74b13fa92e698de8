/*
 * Exposes device features to page JavaScript through @JavascriptInterface methods: speech through
 * a lazily created TextToSpeech, alarms, dialing, SMS, sharing, a lock-screen notification, saving
 * images, QR decoding and vibration. Each method that opens another app builds an Intent and hands
 * it to startIntent, which posts the work to the UI thread. Settings are written to the "sozlama"
 * and "nazorat" SharedPreferences files. The tts and ready fields are shared state between calls:
 * gapir creates the engine on its first call and speaks only while ready is true.
 */
package app.nearby;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

import app.text.TextUtils;

import uz.jizzax.sayohat.MainActivity;
import uz.jizzax.sayohat.NazoratQabul;
import uz.jizzax.sayohat.R;
import uz.jizzax.sayohat.Yaqin;

/** Veb sahifa uchun JavaScript interfeysi. */
public final class JsBridge {
    public final MainActivity activity;
    /**
     * Null until the first gapir call; ovozTezlik and jim do nothing while it is null.
     */
    public TextToSpeech tts;
    /**
     * Gates speaking: while false, gapir returns false without speaking once the engine exists.
     */
    public boolean ready;

    public JsBridge(MainActivity activity) { this.activity = activity; }

    /** Intent UI oqimida ishga tushiriladi. */
    public final void startIntent(Intent intent) {
        // JavascriptInterface methods run on a WebView background thread, so the intent is wrapped
        // in a DelayedTask with 0 and posted to the UI thread.
        activity.runOnUiThread(new DelayedTask(this, intent, 0));
    }

    @JavascriptInterface public String versiya() { return "2.0.1"; }

    @JavascriptInterface
    public void ovozTezlik(double tez) { if (tts != null) tts.setSpeechRate((float) tez); }

    /** Matnni tanlangan tilda ovoz bilan o'qiydi. */
    @JavascriptInterface
    public boolean gapir(String matn, String til) {
        Locale loc;
        // Any code not listed, such as "de", falls back to Uzbek; a null til throws
        // NullPointerException from the string switch.
        switch (til) {
            case "ru": loc = new Locale("ru"); break;
            case "en": loc = Locale.ENGLISH; break;
            case "tr": loc = new Locale("tr"); break;
            case "ar": loc = new Locale("ar"); break;
            case "zh": loc = Locale.CHINESE; break;
            default:   loc = new Locale("uz"); break;
        }
        if (tts == null) {
            // TTS birinchi chaqiruvda yaratiladi
            tts = new TextToSpeech(activity, new TtsInitListener(this, matn, til));
            return true;
        }
        if (!ready) return false;
        // isLanguageAvailable returns 0, 1 or 2 when the language is usable and a negative code
        // when data is missing or unsupported.
        if (tts.isLanguageAvailable(loc) >= 0) {
            tts.setLanguage(loc);
            // QUEUE_FLUSH drops anything still queued; the millisecond timestamp gives each
            // utterance its own id.
            tts.speak(matn, TextToSpeech.QUEUE_FLUSH, null, "gid" + System.currentTimeMillis());
            return true;
        }
        // The page learns about an unsupported language through the "ovoz" event with value "yoq".
        activity.dispatchEvent("ovoz", "yoq");
        return false;
    }

    @JavascriptInterface
    public void jim() { if (tts != null) tts.stop(); }

    // navigator — manzilni xarita ilovasida ochadi
    @JavascriptInterface
    public void navigator(double lat, double lng, String nom) {
        // Builds a geo URI with a labelled query, e.g. 40.1, 67.8, "Bozor" gives
        // geo:40.1,67.8?q=40.1,67.8(Bozor); Uri.encode escapes spaces and brackets in the label.
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + Uri.encode(nom) + ")"));
        startIntent(i);
    }

    // nazorat — berilgan vaqtga signal qo'yadi (0 yoki kam bo'lsa bekor qiladi); telefonlar saqlanadi
    @JavascriptInterface
    public void nazorat(double vaqt, String telefonlar) {
        // Only when setting an alarm on API 33+ without notification permission is
        // NearbyOvenWatcher with 0 posted to the UI thread; cancelling never triggers it.
        if (vaqt > 0 && Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            activity.runOnUiThread(new NearbyOvenWatcher(0, this));
        // vaqt is an absolute wall-clock time in epoch milliseconds, as RTC_WAKEUP expects, not a
        // delay; the fraction is truncated.
        long vaqtMs = (long) vaqt;
        AlarmManager am = activity.getSystemService(AlarmManager.class);
        // Request code 7 with the same target makes every call resolve to one PendingIntent, so
        // FLAG_UPDATE_CURRENT replaces it and cancel matches the alarm set earlier.
        PendingIntent pi = PendingIntent.getBroadcast(activity, 7, new Intent(activity, NazoratQabul.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Stored before scheduling, so a cancel also records the zero or negative time together
        // with the numbers.
        activity.getSharedPreferences("nazorat", Context.MODE_PRIVATE).edit()
                .putLong("vaqt", vaqtMs).putString("tel", telefonlar).apply();
        if (vaqtMs <= 0) am.cancel(pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, vaqtMs, pi);
    }

    // qongiroq — raqamni terish oynasida ochadi (ACTION_DIAL)
    @JavascriptInterface
    public void qongiroq(String tel) throws IOException {
        // Keeps only digits and '+', e.g. "+998 (90) 123-45-67" becomes "+998901234567"; an empty
        // result still opens the dialer with no number.
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < tel.length(); i++) {
            char c = tel.charAt(i);
            if (Character.isDigit(c) || c == '+') digits.append(c);
        }
        startIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + digits)));
    }

    // sms — SMS ilovasini tayyor matn bilan ochadi
    @JavascriptInterface
    public void sms(String tel, String matn) throws IOException {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < tel.length(); i++) {
            char c = tel.charAt(i);
            if (Character.isDigit(c) || c == '+') digits.append(c);
        }
        // smsto: with the sms_body extra fills in recipient and text, and the user still has to
        // press send.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + digits))
                .putExtra("sms_body", matn);
        startIntent(i);
    }

    // ruxsatlar — ruxsatlar holatini JSON ko'rinishida qaytaradi
    @JavascriptInterface
    public String ruxsatlar() throws JSONException {
        // Returns an object with four boolean keys: joy, bildirish, kamera and yaqin.
        org.json.JSONObject o = new org.json.JSONObject()
                .put("joy", activity.hasLocationPermission())
                .put("bildirish", Build.VERSION.SDK_INT < 33
                        || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                .put("kamera", activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                .put("yaqin", activity.getSharedPreferences("sozlama", Context.MODE_PRIVATE).getBoolean("yaqin", false));
        return o.toString();
    }

    @JavascriptInterface
    public void ruxsatSora(String tur) {
        // ruxsatSora and nutq use two ActionTask constructors that differ only in argument order:
        // (this, tur) versus (til, this).
        activity.runOnUiThread(new ActionTask(this, tur));
    }

    @JavascriptInterface
    public void nutq(String til) {
        activity.runOnUiThread(new ActionTask(til, this));
    }

    // yaqin — Yaqin xizmati yoqiladi/o'chiriladi; sozlama ham saqlanadi
    @JavascriptInterface
    public void yaqin(boolean yoq, String sozlamaJson) {
        // The choice is saved even when the service cannot start, so a stored true can coexist
        // with a stopped service.
        activity.getSharedPreferences("sozlama", Context.MODE_PRIVATE).edit()
                .putBoolean("yaqin", yoq).putString("yaqin_sozlama", sozlamaJson).apply();
        Intent svc = new Intent(activity, Yaqin.class);
        // Starts the foreground service only when enabled and location is granted; in every other
        // case, including enabled without permission, it is stopped.
        if (yoq && activity.hasLocationPermission()) activity.startForegroundService(svc);
        else activity.stopService(svc);
    }

    // ulash — matnni tizim ulashish oynasi orqali yuboradi
    @JavascriptInterface
    public void ulash(String matn) {
        // The chooser has a null title, so the system default heading is shown.
        Intent i = Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, matn),
                null);
        startIntent(i);
    }

    // tilMatn — tanlangan til va matnlarni sozlamalarda saqlaydi
    @JavascriptInterface
    public void tilMatn(String til, String matnlarJson) {
        activity.getSharedPreferences("sozlama", Context.MODE_PRIVATE).edit()
                .putString("til", til).putString("matn", matnlarJson).apply();
    }

    // tibbiy — qulflangan ekranda ham ko'rinadigan doimiy bildirishnoma (bo'sh matn uni o'chiradi)
    @JavascriptInterface
    public void tibbiy(String sarlavha, String matn) {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // A blank text removes notification 91 instead of posting one.
        if (TextUtils.isBlank(matn)) {
            nm.cancel(91);
            return;
        }
        // The channel is created on every call; re-creating an existing id only updates its name,
        // so sarlavha also becomes the channel's visible name.
        NotificationChannel ch = new NotificationChannel("tibbiy", sarlavha,
                NotificationManager.IMPORTANCE_LOW);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
        Notification n = new Notification.Builder(activity, "tibbiy")
                .setSmallIcon(R.drawable.belgi_kichik)
                .setContentTitle(sarlavha)
                .setContentText(matn)
                .setStyle(new Notification.BigTextStyle().bigText(matn))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // A SecurityException from notify, such as when posting is not allowed, is swallowed and
        // the call returns silently.
        try { nm.notify(91, n); } catch (SecurityException ignored) { }
    }

    // rasmUlash — rasmni keshga yozib, tizim ulashish oynasini ochadi
    @JavascriptInterface
    public void rasmUlash(String dataUrl, String matn) throws IOException, IllegalAccessException,
            InvocationTargetException {
        // Decodes the Base64 text that TextUtils.afterComma extracts from the data URL.
        byte[] png = android.util.Base64.decode(
                TextUtils.afterComma(dataUrl), android.util.Base64.DEFAULT);
        File dir = new File(activity.getCacheDir(), "surat");
        dir.mkdirs();
        // Every share overwrites the same cache file, so a second call replaces the image an
        // earlier chooser still points at.
        File f = new File(dir, "safar.png");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(png); }
        // The authority must equal packageName + ".fayllar" as declared for the FileProvider, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fayllar", f);
        Intent i = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, matn)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null);
        startIntent(i);
    }

    // rasmSaqla — rasmni MediaStore orqali 'Pictures/Jizzax'ga saqlaydi; muvaffaqiyatni qaytaradi
    @JavascriptInterface
    public boolean rasmSaqla(String dataUrl, String nom) {
        try {
            byte[] png = android.util.Base64.decode(
                    TextUtils.afterComma(dataUrl), android.util.Base64.DEFAULT);
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, nom);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH exists only from API 29; older versions save to the default images
            // location.
            if (Build.VERSION.SDK_INT >= 29)
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Jizzax");
            android.net.Uri uri = activity.getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                out.write(png);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Rasmdan QR matnini o'qiydi; o'qilmasa bo'sh satr qaytaradi. */
    @JavascriptInterface
    public String qrOqi(String dataUrl) {
        try {
            byte[] png = android.util.Base64.decode(
                    TextUtils.afterComma(dataUrl), android.util.Base64.DEFAULT);
            android.graphics.BitmapFactory.Options o =
                    new android.graphics.BitmapFactory.Options();
            o.inSampleSize = 1;
            // decodeByteArray returns null for unreadable bytes, and the resulting
            // NullPointerException lands in the outer catch, returning "".
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length, o);
            if (b.getWidth() > 1600) { // katta rasm 1600 piksel kenglikka kichraytiriladi
                // Keeps the aspect ratio; multiplying before dividing keeps integer precision,
                // e.g. 4000x3000 becomes 1600x1200.
                int h = b.getHeight() * 1600 / b.getWidth();
                b = android.graphics.Bitmap.createScaledBitmap(b, 1600, h, true);
            }
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            RGBLuminanceSource src = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
            Map<DecodeHintType, Object> hints = new LinkedHashMap<>();
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // TRY_HARDER trades speed for accuracy, and limiting formats to QR_CODE skips other
            // barcode readers.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            String natija;
            try {
                natija = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(src)), hints).getText();
            } catch (Exception e) {
                // ikkinchi urinish boshqa binarizator bilan
                natija = new MultiFormatReader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(src)), hints).getText();
            }
            return natija != null ? natija : "";
        } catch (Exception e) {
            return "";
        }
    }

    // tebran — 10..800 ms oralig'ida tebranadi
    @JavascriptInterface
    public void tebran(int ms) {
        Vibrator v = activity.getSystemService(Vibrator.class);
        if (v == null) return;
        // Clamps to 10..800 ms, e.g. 5 becomes 10, 1000 becomes 800, 300 stays 300.
        long m = ms < 10 ? 10 : ms > 800 ? 800 : ms;
        v.vibrate(VibrationEffect.createOneShot(m, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    // tashqi — havolani tashqi ilovada ochadi
    @JavascriptInterface
    public void tashqi(String url) {
        // Any URI scheme is accepted and handed to whichever app handles ACTION_VIEW for it.
        startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}

/*
 * Robolectric tests that call JsBridge methods as the page would and check the effects: intents
 * started, permissions asked, notifications posted and events sent back. The bridge answers the
 * page by evaluating a window CustomEvent script in the WebView, so most checks compare the last
 * evaluated script with what event builds. Each test launches MainActivity afresh and gets the
 * bridge from the activity's provider.
 */
package uz.jizzax.sayohat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.nearby.JsBridge;
import helpers.AppUtils;

/** The calls of Ilova on the activity's own bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private JsBridge bridge;

    @Before public void launch() throws Exception {
        activity = Start.launch();
        bridge = activity.bridge.get();
    }

    /**
     * The bridge talks back by evaluating script, so the last evaluated string is its latest
     * event.
     */
    private String lastEvent() { return shadowOf(activity.getWebView()).getLastEvaluatedJavascript(); }

    private static String event(String name, String detail) {
        // Matches the activity's event script only for details without quotes or newlines, which
        // would be escaped.
        return "window.dispatchEvent(new CustomEvent(\"" + name + "\",{detail:\"" + detail + "\"}))";
    }

    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    /**
     * Turns a bitmap into the PNG data URL form the page sends for images.
     */
    private static String png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test public void versiya() {
        assertEquals("2.0.1", bridge.versiya());
        // The provider hands out one bridge per activity.
        assertEquals(bridge, activity.bridge.get());
    }

    @Test public void speechOutSpeaksAfterInitAndReportsEnd() {
        // Only English is made available, so "uz" below is refused.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        assertTrue(bridge.gapir("Hello", "en"));
        TextToSpeech tts = bridge.tts;
        // Speaking waits for engine init, and firing init by hand releases the queued text with
        // its language.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hello", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.ENGLISH, shadowOf(tts).getCurrentLanguage());
        // The end-of-speech event reaches the page through the main looper.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(lastEvent().startsWith("window.dispatchEvent(new CustomEvent(\"ovoz_tugadi\""));
        // A rate change and then a stop; the stop must leave the engine stopped.
        bridge.ovozTezlik(1.5);
        bridge.jim();
        assertTrue(shadowOf(tts).isStopped());

        // An unavailable language returns false and tells the page with an "ovoz" event whose
        // detail is "yoq".
        assertFalse(bridge.gapir("Salom", "uz"));
        assertEquals(event("ovoz", "yoq"), lastEvent());
    }

    @Test public void speechEngineFailureTellsThePage() {
        bridge.gapir("Salom", "uz");
        // An engine init failure is reported at once, and later speech requests are refused.
        shadowOf(bridge.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(event("ovoz", "yoq"), lastEvent());
        assertFalse(bridge.gapir("Salom", "uz"));
    }

    @Test public void speechInResultCancelAndNoRecogniser() {
        bridge.nutq("ru");
        // The recognizer is started for a result, and "ru" becomes "ru-RU".
        Intent rec = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, rec.getAction());
        assertEquals("ru-RU", rec.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Request code 5 with several alternatives, of which only the first reaches the page.
        activity.onActivityResult(5, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("salom", "x"))));
        assertEquals(event("nutq", "salom"), lastEvent());
        activity.onActivityResult(5, Activity.RESULT_CANCELED, null);
        // Cancel sends "nutq_xato" with an empty detail.
        assertEquals(event("nutq_xato", ""), lastEvent());

        // From here startActivity throws for intents that nothing resolves, so the error event
        // carries a message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.nutq("xx");
        assertEquals(event("nutq_xato", "Telefonda ovoz tanish xizmati yo\u02bbq"), lastEvent());
    }

    @Test public void permissionsReportAndAsk() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        JSONObject r = new JSONObject(bridge.ruxsatlar());
        // Keys come in a fixed order; only camera is granted and the rest are false.
        assertEquals("{\"joy\":false,\"bildirish\":false,\"kamera\":true,\"yaqin\":false}", r.toString());
        bridge.ruxsatSora("joy");
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The answer under request code 3 sends a "ruxsat" event.
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        assertEquals(event("ruxsat", ""), lastEvent());
        // An unknown name comes straight back in a "ruxsat" event.
        bridge.ruxsatSora("boshqa");
        assertEquals(event("ruxsat", "boshqa"), lastEvent());
    }

    @Test public void intentsCarryTheirDataAndMissingAppGivesXato() throws Exception {
        bridge.navigator(40.1, 67.8, "Temur (darvoza)");
        // The label goes in parentheses after the coordinates, with its space percent-encoded and
        // its own parentheses kept.
        assertEquals("geo:40.1,67.8?q=40.1,67.8(Temur%20(darvoza))", started().getData().toString());
        bridge.qongiroq("+998 (90) 123-45-67");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only the plus sign and digits survive, and ACTION_DIAL opens the dialer without placing
        // the call.
        assertEquals("tel:+998901234567", dial.getData().toString());
        bridge.sms("+998 90 1", "Salom");
        Intent sms = started();
        // SMS numbers get the same stripping, and the text goes in sms_body.
        assertEquals("smsto:+998901", sms.getData().toString());
        assertEquals("Salom", sms.getStringExtra("sms_body"));
        bridge.ulash("Jizzax");
        // Sharing wraps the send intent in a chooser, so the text sits in the inner intent.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Jizzax", share.getStringExtra(Intent.EXTRA_TEXT));
        bridge.tashqi("https://example.org/");
        assertEquals(Uri.parse("https://example.org/"), started().getData());

        // With unresolvable intents throwing, a failed start becomes an "xato" event instead of a
        // crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.tashqi("https://example.org/");
        assertEquals(event("xato", "ilova topilmadi"), lastEvent());
    }

    @Test public void vibrationIsClamped() {
        Vibrator v = activity.getSystemService(Vibrator.class);
        // Durations are clamped to 10..800 ms: 5 becomes 10, 2000 becomes 800, and 300 stays.
        bridge.tebran(5);
        assertEquals(10, shadowOf(v).getMilliseconds());
        bridge.tebran(2000);
        assertEquals(800, shadowOf(v).getMilliseconds());
        bridge.tebran(300);
        assertEquals(300, shadowOf(v).getMilliseconds());
    }

    @Test public void savedTextsAreWhatNotificationsUse() {
        // tilMatn stores the language code and the JSON text map that notifications read.
        bridge.tilMatn("ru", "{\"Yaqin joylar\":\"Рядом\",\"Tabiat\":\" \"}");
        assertEquals("ru", activity.getSharedPreferences("sozlama", 0).getString("til", null));
        assertEquals("Рядом", AppUtils.localized(activity, "Yaqin joylar"));
        // A blank translation and a missing key both give back the key.
        assertEquals("Tabiat", AppUtils.localized(activity, "Tabiat"));
        assertEquals("Ovqat", AppUtils.localized(activity, "Ovqat"));
    }

    @Test public void medicalNotificationPostsAndBlankRemovesIt() {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        bridge.tibbiy("Tibbiy", "Qon guruhi II+");
        // Id 91, shown in full on the lock screen and ongoing, so it cannot be swiped away.
        Notification n = shadowOf(nm).getNotification(91);
        assertEquals("Qon guruhi II+", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Whitespace-only text removes the notification.
        bridge.tibbiy("Tibbiy", "  ");
        assertNull(shadowOf(nm).getNotification(91));
    }

    @Test public void imagesShareSaveAndQr() throws Exception {
        // ZXing's writer makes the 200x200 module matrix, painted black on white pixel for pixel.
        BitMatrix m = new QRCodeWriter().encode("Jizzax 2026", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        String qr = png(b);
        assertEquals("Jizzax 2026", bridge.qrOqi(qr));
        // An image without a code and undecodable base64 both give an empty string.
        assertEquals("", bridge.qrOqi(png(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888))));
        assertEquals("", bridge.qrOqi("data:image/png;base64,@@"));

        // rasmUlash stores the decoded PNG behind the app's file provider and shares its content
        // URI.
        bridge.rasmUlash(qr, "Jizzax");
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("uz.jizzax.sayohat.fayllar", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The shared file holds exactly the bytes after the data URL's comma.
            assertArrayEquals(Base64.decode(qr.substring(qr.indexOf(',') + 1), Base64.DEFAULT), in.readAllBytes());
        }

        assertTrue(bridge.rasmSaqla(qr, "jizzax.png"));
        // A null image is refused with false.
        assertFalse(bridge.rasmSaqla(null, "x.png"));
    }
}

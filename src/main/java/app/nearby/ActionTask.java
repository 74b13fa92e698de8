/*
 * Runs one of two actions on the MainActivity held by a JsBridge, and the constructor used decides
 * which. Kind 0 maps value to a list of Android permissions: it requests them, or, if the list is
 * empty, it dispatches a "ruxsat" event carrying value at once. Any other kind starts the system
 * speech-recognition activity with a locale picked from value. Outcomes reach the activity through
 * dispatchEvent or through its own result callbacks under request codes 3 and 5.
 */
package app.nearby;

import android.content.Intent;
import android.os.Build;

import uz.jizzax.sayohat.MainActivity;

/**
 * JS ko'prigidan kelgan ikki amal: 0 — ruxsat so'rash,
 * 1 — nutqni tanish oynasini ochish.
 */
public final class ActionTask implements Runnable {
    public final JsBridge owner;
    public final String value;
    /**
     * Only the constructors set this, to 0 or 1, and run treats every value other than 0 as speech
     * recognition.
     */
    public final int kind;
    /**
     * The bridge-first argument order selects kind 0, where value names a permission group.
     */
    public ActionTask(JsBridge owner, String value) {
        this.kind = 0;
        this.owner = owner;
        this.value = value;
    }
    /**
     * The string-first argument order selects kind 1, where value is a language code for the
     * recognizer.
     */
    public ActionTask(String value, JsBridge owner) {
        this.kind = 1;
        this.value = value;
        this.owner = owner;
    }
    @Override
    public final void run() {
        MainActivity activity = owner.activity;
        switch (kind) {
            case 0:
                String[] perms;
                // satr bo'yicha tanlash: avval hashCode, keyin equals
                switch (value.hashCode()) {
                    // Each case confirms the match with equals, because different strings can
                    // share a hash code, and a string that only collides falls back to the empty
                    // array.
                    case 1599115798:
                        if (value.equals("bildirish")) {
                            // The notification permission is requested only from API level 33. On
                            // older devices the list stays empty, so the event is dispatched
                            // directly.
                            if (Build.VERSION.SDK_INT >= 33) {
                                perms = new String[] {"android.permission.POST_NOTIFICATIONS"};
                            } else {
                                perms = new String[] {};}
                        } else {
                            perms = new String[] {};}
                        break;
                    case 105428:
                        if (value.equals("joy")) {
                            perms = new String[] {
                                    "android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.ACCESS_COARSE_LOCATION"
                            };
                        } else {
                            perms = new String[] {};}
                        break;
                    case -1138718691:
                        if (value.equals("kamera")) {
                            perms = new String[]{"android.permission.CAMERA"};
                        } else {
                            perms = new String[]{};}
                        break;
                    default:
                        perms = new String[]{};}
                // An empty list covers unknown names, the notification case below API 33 and
                // hash-only matches. For example, value "xyz" requests nothing and dispatches
                // "ruxsat" with "xyz".
                if (perms.length == 0) {
                    activity.dispatchEvent("ruxsat", value);
                }else {
                    activity.requestPermissions(perms, 3);}
                break;
            default:
                String til = this.value;
                Intent i = new Intent("android.speech.action.RECOGNIZE_SPEECH").putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                // Any code that does not match falls back to uz-UZ, and equals is case-sensitive,
                // so "en" gives en-US while "EN" or "fr" gives uz-UZ.
                String lang;
                // satr bo'yicha tanlash: avval hashCode, keyin equals
                switch (til.hashCode()) {
                    case 3651:
                        if (til.equals("ru")) {
                            lang = "ru-RU";
                        } else {
                            lang = "uz-UZ";}
                        break;
                    case 3241:
                        if (til.equals("en")) {
                            lang = "en-US";
                        } else {
                            lang = "uz-UZ";}
                        break;
                    case 3121:
                        if (til.equals("ar")) {
                            lang = "ar-SA";
                        } else {
                            lang = "uz-UZ";}
                        break;
                    case 3710:
                        if (til.equals("tr")) {
                            lang = "tr-TR";
                        } else {
                            lang = "uz-UZ";}
                        break;
                    case 3886:
                        if (til.equals("zh")) {
                            lang = "zh-CN";
                        } else {
                            lang = "uz-UZ";}
                        break;
                    default:
                        lang = "uz-UZ";}
                i = i.putExtra("android.speech.extra.LANGUAGE", lang)
                    .putExtra("android.speech.extra.PROMPT", "Gapiring\u2026");
                // startActivityForResult throws when no activity handles the recognize action. The
                // catch turns that into a "nutq_xato" event so run still completes.
                try {
                    activity.startActivityForResult(i, 5);
                } catch (Exception e) {
                    // qurilmada ovoz tanish xizmati yo'q bo'lishi mumkin
                    activity.dispatchEvent("nutq_xato", "Telefonda ovoz tanish xizmati yo\u02bbq");}
                break;}}}

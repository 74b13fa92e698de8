/*
 * Looks up a display text in the JSON map stored under "matn" in the "sozlama" preferences,
 * falling back to the text itself.
 */
package helpers;

import android.content.Context;

import org.json.JSONObject;

import app.text.TextUtils;

public abstract class AppUtils {
    /** The text saved by JsBridge.tilMatn under this text as key, when present and not blank; else the text. */
    public static String localized(Context c, String text) {
        String matn = c.getSharedPreferences("sozlama", Context.MODE_PRIVATE).getString("matn", null);
        if (matn == null) return text;
        // Malformed stored JSON throws here, and the catch returns the text unchanged.
        try {
            String value = new JSONObject(matn).optString(text, text);
            return TextUtils.isBlank(value) ? text : value;
        } catch (Exception e) { return text; }
    }
}

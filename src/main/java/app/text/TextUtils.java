/*
 * Static string helpers for blank checks, decimal commas, data URLs and number parsing that never
 * throws.
 */
package app.text;

public abstract class TextUtils {
    /**
     * Null, empty and whitespace-only strings all count as blank; null is checked first so trim
     * never sees it.
     */
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /** A decimal comma becomes a point, so "2,3 km" reads "2.3 km" in any locale. */
    public static String normalize(String s) { return s.replace(',', '.'); }

    /** The part of a data URL after its first comma. */
    public static String afterComma(String dataUrl) { return dataUrl.substring(dataUrl.indexOf(',') + 1); }

    /** The number, or null when it is not one. */
    public static Long parseLongOrNull(String s) {
        // Long.parseLong also throws NumberFormatException for null, so null input yields null as
        // well.
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return null; }
    }
}

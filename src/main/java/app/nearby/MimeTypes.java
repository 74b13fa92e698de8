/*
 * Maps file extensions, written lowercase and without the dot, to MIME type strings. Lookup is by
 * exact key, so "jpeg" or "PNG" returns null and only the thirteen listed extensions resolve.
 */
package app.nearby;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.Map;

/**
 * MIME turlarini fayl kengaytmasi bo'yicha aniqlaydi.
 */
public abstract class MimeTypes {
    /**
     * Both tile formats get binary types here, and pmtiles uses the generic octet-stream type.
     */
    public static final Map<String, String>  MIME_TYPES =
        MapsKt.mapOf(
            new Pair<>("html", "text/html"),
            new Pair<>("js", "text/javascript"),
            new Pair<>("css", "text/css"),
            new Pair<>("json", "application/json"),
            new Pair<>("svg", "image/svg+xml"),
            new Pair<>("png", "image/png"),
            new Pair<>("jpg", "image/jpeg"),
            new Pair<>("webp", "image/webp"),
            new Pair<>("woff2", "font/woff2"),
            new Pair<>("pbf", "application/x-protobuf"),
            new Pair<>("pmtiles", "application/octet-stream"),
            new Pair<>("mp3", "audio/mpeg"),
            new Pair<>("ogg", "audio/ogg")
        );
}

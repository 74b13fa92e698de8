/*
 * WebViewClient that serves the "ilova.local" host from the app's "veb" asset folder and sends
 * navigation to other hosts to external apps. Requests go through path normalisation, MIME lookup
 * by file extension, then either a whole-asset stream or, for .pmtiles files, a byte slice chosen
 * by the o and l query parameters. Any failure while opening or reading becomes a 404 plain-text
 * response instead of an exception.
 */
package app.nearby;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.text.TextUtils;
import uz.jizzax.sayohat.MainActivity;

public final class LocalAssetWebClient extends WebViewClient {
    public final MainActivity activity;

    public LocalAssetWebClient(MainActivity activity) { this.activity = activity; }

    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        // Faqat ilova.local manzilini "veb" assetlaridan beramiz; qolganlari oddiy tarmoqdan yuklanadi.
        if (!("ilova.local".equals(r.getUrl().getHost()))) return null;
        String yol = r.getUrl().getEncodedPath();
        if (yol == null) yol = "/";
        // A directory path gets index.html, e.g. "/xarita/" becomes "/xarita/index.html" and
        // finally "veb/xarita/index.html".
        if (yol.endsWith("/")) yol += "index.html";
        String fayl;
        try {
            // URLDecoder '+' ni bo'sh joyga aylantirmasligi uchun
            fayl = "veb" + URLDecoder.decode(yol.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
        int ip = fayl.lastIndexOf('.');
        String kengaytma = ip == -1 ? "" : fayl.substring(ip + 1).toLowerCase(Locale.ROOT);
        String tur = MimeTypes.MIME_TYPES.get(kengaytma);
        // Extensions missing from MimeTypes.MIME_TYPES, or no extension at all, are served as
        // generic binary.
        if (tur == null) tur = "application/octet-stream";
        Map<String, String> sarlavha = new LinkedHashMap<>();
        sarlavha.put("Access-Control-Allow-Origin", "*");
        sarlavha.put("Cache-Control", "no-cache");
        try {
            InputStream in;
            // pmtiles: ?o=<boshlanish>&l=<uzunlik> berilsa, faqat so'ralgan bo'lak qaytariladi
            Long off = r.getUrl().getQueryParameter("o") != null ? TextUtils.parseLongOrNull(r.getUrl().getQueryParameter("o")) : null;
            // Each parameter is parsed only when present; a missing or unparsable value leaves it
            // null, which later selects the whole-file response.
            Long len = r.getUrl().getQueryParameter("l") != null ? TextUtils.parseLongOrNull(r.getUrl().getQueryParameter("l")) : null;
            if (!kengaytma.equals("pmtiles")) {
                in = activity.getAssets().open(fayl);
                return new WebResourceResponse(tur, tur.startsWith("text") || tur.endsWith("json") ? "utf-8" : null, 200, "OK", sarlavha, in);
            }
            // openFd works only for assets stored uncompressed in the APK; otherwise it throws and
            // the catch answers 404.
            AssetFileDescriptor afd = activity.getAssets().openFd(fayl);
            long uzunlik = afd.getLength();
            // Missing, negative, out-of-range or non-positive values fall back to streaming the
            // whole file.
            if (off == null || len == null || off < 0 || off >= uzunlik || len <= 0) {
                return new WebResourceResponse(tur, null, 200, "OK", sarlavha, afd.createInputStream());
            }
            // Cuts the slice at end of file: length 1000, o=900, l=500 gives n=100.
            int n = (int) Math.min(len, uzunlik - off);
            byte[] b = new byte[n];
            try (afd; FileInputStream f = new FileInputStream(afd.getFileDescriptor())) {
                // The descriptor belongs to the whole APK, so the asset's start offset must be
                // added to reach byte off of the file.
                f.getChannel().position(afd.getStartOffset() + off);
                // read may return fewer bytes than asked, so it loops until n bytes are read or
                // end of stream.
                for (int read = 0; read < n; ) { int k = f.read(b, read, n - read); if (k < 0) break; read += k; }
            }
            sarlavha.put("Content-Length", String.valueOf(n));
            return new WebResourceResponse(tur, null, 200, "OK", sarlavha, new java.io.ByteArrayInputStream(b));
        } catch (Exception e) {
            // The body names the asset path that failed, e.g. "yo'q: veb/x.js".
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", sarlavha,
                    new java.io.ByteArrayInputStream(("yo'q: " + fayl).getBytes(StandardCharsets.UTF_8)));
        }
    }

    // ilova.local sahifalari WebView ichida qoladi, boshqa havolalar tashqi ilovada ochiladi
    @Override public boolean shouldOverrideUrlLoading(android.webkit.WebView v, WebResourceRequest r) {
        // Returning false keeps the navigation inside the WebView.
        if ("ilova.local".equals(r.getUrl().getHost())) return false;
        // Failures such as no app handling the URL are ignored, and returning true still cancels
        // the load in the WebView.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl())); } catch (Exception ignored) { }
        return true;
    }
}

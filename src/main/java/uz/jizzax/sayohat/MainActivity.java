/*
 * Runs the app as a single full-screen WebView that loads its pages from a fixed local origin,
 * choosing the page from the "ekran" intent extra. Activity callbacks are turned into named events
 * for the page through dispatchEvent: speech results, permission results, resume, and back presses
 * routed into page script. The activity also keeps the pending WebView requests that outlive a
 * callback, which are the file chooser callback, the camera output URI and a geolocation prompt.
 * Each of these is completed and cleared when the matching result arrives.
 */
package uz.jizzax.sayohat;

import base.BridgeProvider;
import kotlin.Pair;

import app.nearby.ActivityHolder;
import app.nearby.BackPressCallback;
import app.nearby.DelayedTask;
import app.nearby.DispatchEventTask;
import app.nearby.LocalAssetWebClient;
import web.LocalWebChromeClient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;

public final class MainActivity extends Activity {

    public static final int DEFAULT_ID = 0;

    public WebView webView;
    /**
     * The bridge object is exposed to page script under the name "Ilova" in onCreate.
     */
    public final BridgeProvider bridge = new BridgeProvider(new ActivityHolder(this));
    /**
     * This is the single pending file chooser request. It is cleared before it is answered, so
     * each request gets exactly one reply.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * This is the fallback result when the chooser returns neither data nor clip data.
     */
    public Uri cameraImageUri;
    /**
     * This holds the origin and callback of a geolocation prompt that waits for the system
     * permission dialog.
     */
    public Pair<String, GeolocationPermissions.Callback> geoPermissionRequest;

    public WebView getWebView() {
        return webView;
    }

    public boolean hasLocationPermission() {
        // Either fine or coarse location is enough to count as granted.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** WebView-ga signal yuboradi */
    public void dispatchEvent(String nom, String qiymat) {
        // The event is posted to the UI thread, so bridge calls from other threads can use it,
        // because WebView has to be touched on the UI thread.
        runOnUiThread(new DispatchEventTask(this, nom, qiymat));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ── Tizim oynalari shaffof va o‘qi to‘q ──
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        new DelayedTask(this, this, 1).run(); // profil o‘rnatish 5–6 s dan keyin
        WebView.setWebContentsDebuggingEnabled(false);

        webView = new WebView(this);
        WebSettings s = getWebView().getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);          // avtoplay uchun
        s.setTextZoom(100);                                    // tizim "shrift kattaroq" ni bekor qiladi
        // File and content access are turned off. Pages are reached only through the fixed origin
        // and the web client set below.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        getWebView().setHorizontalScrollBarEnabled(false);
        getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);

        getWebView().setBackgroundColor(Color.WHITE);
        getWebView().setWebViewClient(new LocalAssetWebClient(this));
        getWebView().setWebChromeClient(new LocalWebChromeClient(this));
        getWebView().addJavascriptInterface(bridge.get(), "Ilova");

        setContentView(getWebView());
        Intent intent = getIntent();
        // Without an "ekran" extra, the start page is index.html.
        String ekran = intent == null ? null : intent.getStringExtra("ekran");
        getWebView().loadUrl("https://ilova.local/" + (ekran == null ? "index.html" : ekran));
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Intentda "ekran" berilgan bo‘lsa, o‘sha sahifani ochish
        if (i.getStringExtra("ekran") != null) getWebView().loadUrl("https://ilova.local/" + i.getStringExtra("ekran"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 5 always sends one event: the first recognised phrase, or "nutq_xato" when the
        // user cancels or the list is empty.
        if (requestCode == 5) {
            ArrayList<String> m = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String matn = m == null || m.isEmpty() ? null : m.get(0);
            if (resultCode == RESULT_OK && matn != null) dispatchEvent("nutq", matn);
            else dispatchEvent("nutq_xato", "");
            return;
        }
        if (requestCode != 2 || fileChooserCallback == null) return;
        ValueCallback<Uri[]> cb = fileChooserCallback;
        fileChooserCallback = null;
        // A cancelled chooser still gets null, because WebView needs every chooser callback
        // answered before it will open another chooser.
        if (resultCode != RESULT_OK) { cb.onReceiveValue(null); return; }
        Uri uri = data == null ? null : data.getData();
        if (uri == null && data != null && data.getClipData() != null && data.getClipData().getItemAt(0) != null)
            uri = data.getClipData().getItemAt(0).getUri();
        if (uri == null) uri = cameraImageUri;
        cb.onReceiveValue(uri == null ? null : new Uri[]{uri});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] p, int[] n) {
        if (geoPermissionRequest != null) {
            // The page is told whatever is granted now, and the answer is not retained, so the
            // origin is asked again next time.
            geoPermissionRequest.getSecond().invoke(geoPermissionRequest.getFirst(), hasLocationPermission(), false);
            geoPermissionRequest = null;
        }
        // This fires for every request code, so the page has to check the permission state again
        // itself.
        dispatchEvent("ruxsat", "");
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchEvent("qaytdi", "");
    }
    @Override public void onBackPressed() {
        // orqaga: sahifada DC.orqaga bo‘lsa, uni chaqiradi

        getWebView().evaluateJavascript("(window.DC&&DC.orqaga)?DC.orqaga():false", new BackPressCallback(this));
    }
}

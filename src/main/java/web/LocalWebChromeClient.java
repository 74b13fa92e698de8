/*
 * Routes the WebView's file-input and geolocation prompts to MainActivity, parking each pending
 * callback in an activity field so the activity's result handlers can answer it later. File input
 * opens a system chooser with the page's own picker plus a camera capture into a new cache file.
 */
package web;

import kotlin.Pair;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;

import uz.jizzax.sayohat.MainActivity;

/** Fayl tanlash (kamera bilan) va joylashuv so'rovini faoliyatga ulaydi. */
public final class LocalWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public LocalWebChromeClient(MainActivity activity) { this.activity = activity; }

    // Request code 2: MainActivity.onActivityResult hands back the picked file, the photo or null.
    @Override
    public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // WebView waits for every chooser callback, so a still-pending earlier one is answered
        // with null before it is replaced.
        if (activity.fileChooserCallback != null) activity.fileChooserCallback.onReceiveValue(null);
        activity.fileChooserCallback = callback;
        try {
            File photo = File.createTempFile("kamera", ".jpg", activity.getCacheDir());
            // The camera writes to this content URI, and the activity keeps it to hand back when
            // the result comes without data.
            activity.cameraImageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fayllar", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, activity.cameraImageUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooser = Intent.createChooser(params.createIntent(), null)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            activity.startActivityForResult(chooser, 2);
        } catch (Exception e) {
            // On any failure the callback is cleared and answered with null, so the page's input
            // is not left waiting.
            activity.fileChooserCallback = null;
            callback.onReceiveValue(null);
        }
        // True tells WebView the app handles the chooser, even after a failure, because the
        // callback has already been answered.
        return true;
    }

    // Without permission MainActivity.onRequestPermissionsResult answers the kept request.
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (activity.hasLocationPermission()) {
            // Allow, without retaining the grant for later prompts.
            callback.invoke(origin, true, false);
            return;
        }
        activity.geoPermissionRequest = new Pair<>(origin, callback);
        // Request code 1 ties the system's answer back to the kept request.
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }
}

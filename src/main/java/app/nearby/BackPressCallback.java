/*
 * Handles a string result for back navigation: the exact string "true" means the page already
 * handled the press; anything else walks the WebView history back, or closes the activity when
 * there is no history left.
 */
package app.nearby;

import android.webkit.ValueCallback;

import uz.jizzax.sayohat.MainActivity;

public final class BackPressCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public BackPressCallback(MainActivity activity) { this.activity = activity; }
    @Override public void onReceiveValue(String javob) {
        // Only the exact string "true" stops here; null or any other text falls through to native
        // back handling.
        if ("true".equals(javob)) return;
        if (activity.getWebView().canGoBack()) activity.getWebView().goBack();
        else activity.finish(); // orqaga yo'l yo'q — ilovadan chiq
    }
}

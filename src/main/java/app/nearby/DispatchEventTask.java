/*
 * Runnable that fires a browser CustomEvent in the activity's WebView, meant to be posted to the
 * UI thread, where WebView calls must run.
 */
package app.nearby;

import org.json.JSONObject;

import uz.jizzax.sayohat.MainActivity;

/** Veb oynasiga CustomEvent uzatadi. */
public final class DispatchEventTask implements Runnable {
    public final MainActivity activity; public final String nom, qiymat;
    public DispatchEventTask(MainActivity activity, String nom, String qiymat) {
        this.activity = activity; this.nom = nom; this.qiymat = qiymat;
    }
    @Override public void run() {
        // JSONObject.quote turns both values into escaped JavaScript string literals, so detail is
        // always a string; e.g. nom "ovoz", qiymat "yoq" gives window.dispatchEvent(new
        // CustomEvent("ovoz",{detail:"yoq"})).
        activity.getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent(" +
                JSONObject.quote(nom) + ",{detail:" + JSONObject.quote(qiymat) + "}))", null);
    }
}

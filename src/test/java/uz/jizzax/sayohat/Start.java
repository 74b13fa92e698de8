/*
 * Runs MainActivity as a console program: main hands this class to JUnit, and run launches the
 * activity, prints the start URL and the head of the page the WebView client serves for it, then
 * turns each line of standard input into a call on the bridge. The first word of a line picks a
 * JavaScript-exposed JsBridge method with as many parameters as there are remaining words, which
 * are converted to its parameter types, and the result or thrown cause is printed. After launch
 * and after every line, report settles the main looper, answers the app's requests, and prints and
 * drains what piled up. The captured scripts, the notifications already printed and the permission
 * request already answered carry over between reports, so each report prints only what is new.
 */
package uz.jizzax.sayohat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import app.nearby.JsBridge;

/**
 * The start (not a test): Robolectric, the app's host, launches MainActivity from the manifest's
 * launcher intent, then reads bridge calls from standard input, one a line ({@code method arg…};
 * an argument with spaces in JSON quotes), and plays the device's part: the speech engine starts
 * (English and Russian voices), the user allows what is asked, services start, the device stands
 * in Jizzakh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PageScripts.class)
public class Start {

    /**
     * The exit status is 0 only when run finished without failure; each failure's full stack trace
     * goes to stdout first.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1); // the service's watcher thread would keep the host up
    }

    /** Records every script the app runs in the page: the events it sends. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        /**
         * Static, so report can reach the scripts of every WebView without holding a shadow;
         * report prints and clears it each time, so a batch holds only the scripts run since the
         * previous report.
         */
        public static final List<String> sent = new ArrayList<>();
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            sent.add(script);
            // Passing on to ShadowWebView keeps its own bookkeeping of evaluated scripts working
            // alongside this list.
            super.evaluateJavascript(script, callback);
        }
    }

    /** A GET of the url, as WebView hands it to its client. */
    public static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        // A fixed main-frame GET with no headers, no gesture and no redirect, so a client that
        // branches on headers sees an empty map.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** MainActivity as the launcher starts it. */
    public static MainActivity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so a missing launcher entry fails here with a
        // NullPointerException, and a launcher activity of another class fails the cast below.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(main, launch).setup().get();
    }

    /**
     * Notifications already printed; getAllNotifications returns every still-posted one on each
     * report, so this keeps a notification from printing twice.
     */
    private final Set<Notification> shown = new HashSet<>();
    /**
     * The shadow keeps returning the last request made, so comparing against the one already
     * granted stops it being granted and dispatched again on every report.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        MainActivity activity = launch();
        String url = shadowOf(activity.getWebView()).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        WebResourceResponse r = shadowOf(activity.getWebView()).getWebViewClient()
                .shouldInterceptRequest(activity.getWebView(), request(url));
        // Only the first 120 bytes are read and newlines are flattened to keep this on one line; a
        // cut through a multi-byte character decodes as a replacement character. A null response
        // here would end the run.
        byte[] head = r.getData().readNBytes(120);
        System.out.println("served: " + r.getStatusCode() + " " + r.getMimeType() + " "
                + new String(head, StandardCharsets.UTF_8).replace("\n", " ") + "…");
        // Registered before the first report completes speech init, so both locales are reported
        // available when the app asks.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        // Taken once after setup; every call below goes to this instance.
        JsBridge bridge = activity.bridge.get();
        // The first report shows what the app did on start-up before any input is read.
        report(activity);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            List<String> words = new ArrayList<>();
            // A word is a run of quoted strings and unquoted non-space characters, so the line
            // speak "hello world" 3 gives speak, hello world and 3. Only a word that is one quoted
            // string as a whole is decoded as JSON, so its escapes are undone and its quotes
            // dropped; a"b c" stays as typed, and a lone unclosed quote is skipped.
            Matcher m = Pattern.compile("(?:\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s\"])+").matcher(line);
            while (m.find()) words.add(m.group().matches("\"(?:[^\"\\\\]|\\\\.)*\"") ? new JSONArray("[" + m.group() + "]").getString(0) : m.group());
            if (words.isEmpty()) continue;
            Method call = null;
            // Only annotated methods can be called, as from a page; if two overloads share a name
            // and a parameter count, the last one getMethods lists wins.
            for (Method c : JsBridge.class.getMethods())
                if (c.isAnnotationPresent(JavascriptInterface.class) && c.getName().equals(words.get(0))
                        && c.getParameterCount() == words.size() - 1) call = c;
            if (call == null) { System.out.println("? no such call: " + line); continue; }
            Object[] args = new Object[call.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> t = call.getParameterTypes()[i];
                String w = words.get(i + 1);
                // Boolean.valueOf gives false for anything but true in any case; a word that is
                // not a number throws NumberFormatException, which is not caught and ends the run.
                // Any other parameter type gets the word as a String.
                args[i] = t == int.class ? Integer.valueOf(w) : t == double.class ? Double.valueOf(w)
                        : t == boolean.class ? Boolean.valueOf(w) : w;
            }
            Object result;
            // An exception thrown inside the bridge method is printed as the result instead of
            // ending the loop.
            try { result = call.invoke(bridge, args); } catch (InvocationTargetException e) { result = e.getCause(); }
            // A call to a non-void method prints two lines, e.g. > count 3 and then = 4; a void
            // call prints only the first.
            System.out.println("> " + line + (call.getReturnType() == void.class ? "" : "\n= " + result));
            report(activity);
        }
    }

    /** The device's part, then what the app did: events, activities, services, notifications. */
    private void report(MainActivity activity) {
        Application app = RuntimeEnvironment.getApplication();
        // Work the last call posted to the main thread must run before its effects are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = activity.bridge.get().tts;
        // Delivers a successful init on every report until the bridge's ready flag is set.
        if (tts != null && !activity.bridge.get().ready) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        if (tts != null && shadowOf(tts).getLastSpokenText() != null) {
            System.out.println("spoken: " + shadowOf(tts).getLastSpokenText());
            // Cleared so the same utterance is not printed again; only the last one spoken since
            // the previous report shows.
            shadowOf(tts).clearLastSpokenText();
        }
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        if (ask != null && ask != answered) {
            answered = ask;
            System.out.println("permission allowed: " + String.join(", ", ask.requestedPermissions));
            shadowOf(app).grantPermissions(ask.requestedPermissions);
            // This result code routes to the activity's permission-result handling; new int[n] is
            // all zeros, PackageManager.PERMISSION_GRANTED for every name asked.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", ask.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[ask.requestedPermissions.length]));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("activity: " + i.toUri(0));
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + i.getComponent().getClassName());
            // Only a started Yaqin is actually created and started (flags 0, start id 1); other
            // services are just printed.
            if (i.getComponent().getClassName().equals(Yaqin.class.getName())) {
                Robolectric.buildService(Yaqin.class, i).create().startCommand(0, 1);
                Location here = new Location(LocationManager.GPS_PROVIDER);
                here.setLatitude(40.1158);
                here.setLongitude(67.8422);
                // Stamped with the current time so the simulated fix is recent when the app reads
                // it.
                here.setTime(System.currentTimeMillis());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) System.out.println("service stopped: " + i.getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
        // Only the earliest alarm fires, once it is due by the wall clock; a later one waits for a
        // report after its time.
        if (due != null && due.getTriggerAtMs() <= System.currentTimeMillis()) {
            System.out.println("alarm fired");
            alarms.fireAlarm(due);
        }
        // Runs what the permission result, service start, location fix and alarm posted, before
        // scripts and notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (String s : PageScripts.sent) System.out.println("page <- " + s);
        PageScripts.sent.clear();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (!shown.add(n)) continue;
            // A notification without a content intent prints no tap part.
            Intent tap = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (tap == null ? "" : " | tap: " + tap.toUri(0)));
        }
    }
}

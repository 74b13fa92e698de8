/*
 * Robolectric tests of MainActivity as a page shell: the launcher page, asset serving through the
 * WebViewClient's request interception, pages opened from notification intents, link routing, the
 * back key, events sent to the page, and the WebChromeClient's file-input and geolocation prompts.
 * Requests built by Start.request go straight to the clients the WebView holds, and results are
 * read from the WebView shadow.
 */
package uz.jizzax.sayohat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.nearby.BackPressCallback;

/** The page shell: start, serving, notifications' pages, links, back, events, file input, geolocation. */
@RunWith(RobolectricTestRunner.class)
public class PageShellTest {
    private MainActivity activity;
    private WebView web;

    @Before public void launch() throws Exception {
        activity = Start.launch();
        web = activity.getWebView();
    }

    private WebResourceResponse get(String url) {
        // Calls the installed client's interceptor directly, as the WebView would for that URL.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Start.request(url));
    }

    private static String body(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void launcherOpensStartPageServedFromAssets() throws Exception {
        // Launch loads index.html from the app's own host.
        assertEquals("https://ilova.local/index.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse r = get("https://ilova.local/index.html");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        // Every served file allows any origin and is sent no-cache.
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(r).contains("Ilova."));
    }

    @Test public void servesTypesMissingFilesOtherHostsAndPmtilesRanges() throws Exception {
        WebResourceResponse json = get("https://ilova.local/data/joylar.json");
        assertEquals("application/json", json.getMimeType());
        // .json is served as application/json in UTF-8.
        assertEquals("utf-8", json.getEncoding());
        WebResourceResponse missing = get("https://ilova.local/yoq/sahifa.html");
        assertEquals(404, missing.getStatusCode());
        // A missing file answers 404 with its asset path under veb/ in the body.
        assertEquals("yo'q: veb/yoq/sahifa.html", body(missing));
        // Other hosts get null, which leaves the WebView to fetch them itself.
        assertNull(get("https://example.org/index.html"));
        // The test .pmtiles file is the 20 characters 0-9a-j; o is the byte offset and l the
        // length, so o=5 l=5 gives 56789.
        assertEquals("56789", body(get("https://ilova.local/data/sinov.pmtiles?o=5&l=5")));
        // A length past the end is cut short, so o=16 gives the last four bytes.
        assertEquals("ghij", body(get("https://ilova.local/data/sinov.pmtiles?o=16&l=50")));
        // A non-numeric offset, or none at all, serves the whole file.
        assertEquals("0123456789abcdefghij", body(get("https://ilova.local/data/sinov.pmtiles?o=x&l=5")));
        assertEquals("0123456789abcdefghij", body(get("https://ilova.local/data/sinov.pmtiles")));
    }

    @Test public void notificationPageLoadsInRunningActivity() {
        // An "ekran" extra on the launch intent is loaded relative to the app's host instead of
        // index.html.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ekran", "ekran/Main.dc.html");
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("https://ilova.local/ekran/Main.dc.html", shadowOf(opened.getWebView()).getLastLoadedUrl());

        // A running activity also loads the page named by a new intent's extra.
        activity.onNewIntent(new Intent().putExtra("ekran", "ekran/Joy-Kartochka.dc.html?id=orda"));
        assertEquals("https://ilova.local/ekran/Joy-Kartochka.dc.html?id=orda", shadowOf(web).getLastLoadedUrl());
        // An intent without the extra leaves the current page in place.
        activity.onNewIntent(new Intent());
        assertEquals("https://ilova.local/ekran/Joy-Kartochka.dc.html?id=orda", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void ownLinksStayOthersOpenOutside() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Own-host links return false, so the WebView loads them.
        assertEquals(false, client.shouldOverrideUrlLoading(web, Start.request("https://ilova.local/ekran/Main.dc.html")));
        // Other links are taken over and opened by an outside activity with that URI.
        assertTrue(client.shouldOverrideUrlLoading(web, Start.request("https://example.org/a")));
        assertEquals(Uri.parse("https://example.org/a"), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Even when nothing can open the link, it is still claimed and nothing throws.
        assertTrue(client.shouldOverrideUrlLoading(web, Start.request("https://example.org/b")));
    }

    @Test public void backAsksPageThenHistoryThenCloses() {
        activity.onBackPressed();
        // Back first asks the page's DC.orqaga hook, if present, and the answer arrives through a
        // BackPressCallback.
        assertEquals("(window.DC&&DC.orqaga)?DC.orqaga():false", shadowOf(web).getLastEvaluatedJavascript());
        BackPressCallback back = (BackPressCallback) shadowOf(web).getLastEvaluatedJavascriptCallback();
        // "true" means the page handled back, so history is untouched.
        back.onReceiveValue("true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(true);
        // "false" with history goes back one step.
        back.onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // A null result with no history finishes the activity.
        back.onReceiveValue(null);
        assertTrue(activity.isFinishing());
    }

    @Test public void eventsReachThePageAndResumeSendsQaytdi() {
        activity.dispatchEvent("nutq", "a \"b\"\n");
        // Quotes and newlines in the detail are backslash-escaped inside the JS string.
        assertEquals("window.dispatchEvent(new CustomEvent(\"nutq\",{detail:\"a \\\"b\\\"\\n\"}))",
                shadowOf(web).getLastEvaluatedJavascript());
        activity.onResume();
        // Every resume sends "qaytdi" with an empty detail.
        assertEquals("window.dispatchEvent(new CustomEvent(\"qaytdi\",{detail:\"\"}))",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void fileInputOffersCameraAndHandsBackTheFile() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // True means the client took charge of answering the callback.
        assertTrue(chrome.onShowFileChooser(web, answers::add, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The page's own picker is the chooser's main intent, and the camera is an extra initial
        // choice.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the URI the activity keeps for the result.
        assertEquals(activity.cameraImageUri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Request code 2 with data hands back the picked URI.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) answers.get(0));

        chrome.onShowFileChooser(web, answers::add, params);
        // OK without data means the camera was used, so its kept URI is handed back.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{activity.cameraImageUri}, (Uri[]) answers.get(1));

        chrome.onShowFileChooser(web, answers::add, params);
        // Opening a second chooser answers the first with null.
        chrome.onShowFileChooser(web, answers::add, params);
        assertNull(answers.get(2));
        // Cancel answers the pending callback with null.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));
    }

    @Test public void geolocationPromptFollowsLocationPermission() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<String> allowed = new ArrayList<>();
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> allowed.add(origin + " " + allow + " " + retain);
        chrome.onGeolocationPermissionsShowPrompt("https://ilova.local", cb);
        // Without location permission the prompt stays unanswered while the system is asked.
        assertTrue(allowed.isEmpty());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result under request code 1, now with permission granted, answers the kept prompt as
        // allowed and not retained.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("[https://ilova.local true false]", allowed.toString());
        chrome.onGeolocationPermissionsShowPrompt("https://ilova.local", cb);
        // With permission already granted, a new prompt is answered at once.
        assertEquals(2, allowed.size());
    }
}

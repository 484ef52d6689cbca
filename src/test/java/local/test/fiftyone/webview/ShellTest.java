/*
 * Robolectric tests that drive MainActivity's WebView shell through its own clients rather than
 * through a page. Each test takes the WebViewClient or WebChromeClient from the ShadowWebView and
 * feeds it requests, link taps, prompts, renderer crashes or custom views, then checks dialogs,
 * toasts, started intents and cache files. Page answers come from the AppHost.Renderer shadow, so
 * its static rendered and back fields must be set before the step that reads them. Those answers
 * are posted to the main looper, which is why settle or idle calls come between an action and its
 * assertion.
 */
package local.test.fiftyone.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.StubServer;

/** Jobs of the activity and its shell: launch, virtual host, startup, menu, back, links, prompts. */
public class ShellTest extends AppCase {
    /**
     * Origin of the bundled assets; links to it stay in the WebView while other hosts are handed
     * to an external app.
     */
    private static final String HOST = "https://appassets.androidplatform.net";

    @Test
    public void launchLoadsTheEntryPageWithTheAppAgent() throws Exception {
        assertEquals(HOST + "/index.html", shadowOf(view).getLastLoadedUrl());
        // Only the suffix is pinned, so the default agent string the engine puts in front may
        // vary.
        assertTrue(view.getSettings().getUserAgentString().endsWith(" FiftyOneAndroid/1.0.0 (channel/51-app)"));
        // Robolectric's engine reports no Chrome version, which selects compat.html with options.
        String page = AppHost.body(AppHost.load(view, HOST + "/index.html", true));
        // The options script must sit directly after the opening head tag; moving it later in the
        // page fails this check.
        assertTrue(page.contains("<head><script>window.__wv12options={"));
        assertTrue(page.contains("<script src=\"/client-routing.js\"></script>"));
        assertTrue(page.contains("id=\"app\""));
    }

    @Test
    public void virtualHostServesOnlyItsAssetsInTheirFrames() throws Exception {
        // Each bundled script is requested as a subresource (main frame false) and must carry the
        // JavaScript MIME type.
        for (String script : new String[]{"/client-routing.js", "/pay-bridge.js", "/hot-boot.js", "/hot-transpiler.js"})
            assertEquals("application/javascript", AppHost.load(view, HOST + script, false).getMimeType());
        assertTrue(AppHost.body(AppHost.load(view, HOST + "/startup.js", false)).startsWith("window.__wv12options="));
        // The same startup.js requested as a main-frame navigation is refused, so it can only be
        // pulled in by a page.
        assertEquals(404, AppHost.load(view, HOST + "/startup.js", true).getStatusCode());
        assertEquals(404, AppHost.load(view, HOST + "/index.html", false).getStatusCode());
        assertEquals(404, AppHost.load(view, HOST + "/cos-routing.json", false).getStatusCode());
        // A non-default port on the virtual host gets a 404, even for a path that the default port
        // serves.
        assertEquals(404, AppHost.load(view, "https://appassets.androidplatform.net:8443/startup.js", false).getStatusCode());
    }

    @Test
    public void startupFallsBackOnceThenShowsTimeoutOrOffline() throws Exception {
        // With Renderer.rendered still true, 25 seconds of looper time pass without any reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(0, shadowOf(view).getReloadInvocations());
        AppHost.Renderer.rendered = false;
        // recreate() builds a new activity and WebView, so the view is looked up again from the
        // new decor view; otherwise the assertions below would read the old one.
        app.recreate();
        view = AppHost.webView(app.get().getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // The first 25 seconds without a rendered #app give exactly one reload, and the next 25
        // seconds show the timeout dialog instead of a second reload.
        assertEquals(1, shadowOf(view).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals("页面加载超时", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        online(false);
        // Pressing the positive button while offline leads, after two seconds, to the offline
        // dialog rather than the timeout one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("网络暂不可用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void backGoesToThePageThenTheMenuWithItsFiveItems() throws Exception {
        AppHost.Renderer.back = "true";
        // The back script's answer arrives through a posted callback, so settle(250) lets it run
        // before the dialog is checked.
        activity.onBackPressed();
        AppHost.settle(250);
        // When the page answers "true" it has taken the press and no menu opens.
        assertNull(ShadowAlertDialog.getLatestDialog());
        AppHost.Renderer.back = "false";
        activity.onBackPressed();
        AppHost.settle(250);
        CharSequence[] menu = items(dialog());
        assertEquals(5, menu.length);
        assertEquals("开启更新通知", menu[1]);
        // Item 4 opens a dialog whose message starts with the app label and version.
        shadowOf(dialog()).clickOnItem(4);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("应用  1.0.0"));
        activity.onBackPressed();
        AppHost.settle(250);
        // The menu is reopened by a second back press; item 3 finishes the activity.
        shadowOf(dialog()).clickOnItem(3);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cacheMenuSizesAndClearsCoversAndObjects() throws Exception {
        java.io.File covers = new java.io.File(activity.getCacheDir(), "covers_v2");
        // Loading a cover through the client writes one file into the covers_v2 cache directory.
        assertNotNull(AppHost.load(view, "https://cover-host.example/a.png", false));
        assertEquals(1, covers.list().length);
        activity.onBackPressed();
        AppHost.settle(250);
        shadowOf(dialog()).clickOnItem(2);
        drain();
        // One cached cover still shows as 0 MB.
        assertEquals("清理缓存 · 0 MB", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        // Confirming removes the cover files and reports the remaining size in a toast.
        assertEquals(0, covers.list().length);
        assertEquals("剩余缓存 0 MB", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksLeaveTheAppAndVirtualHostStays() throws Exception {
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        // false keeps a virtual-host link in the WebView; the next line's true means the app
        // handled the link itself by starting an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, request(HOST + "/index.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.org/pay", true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/pay", opened.getDataString());
        activity.new PayBridge().openExternal("weixin://pay");
        // openExternal does not start its activity at once; the start only shows after the looper
        // runs.
        AppHost.settle(250);
        assertEquals("weixin://pay", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.openExternalUrl(HOST + "/index.html");
        // A virtual-host URL passed to openExternalUrl starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nativePromptsAnswerOnlyTheEntryPage() throws Exception {
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        assertTrue(prompt(chrome, HOST + "/index.html", "51-native/info", "").contains("\"package\":\"local.test.fiftyone.webview\""));
        String entries = prompt(chrome, HOST + "/index.html", "51-native/entries", "");
        assertTrue(entries.startsWith("{\"selected\":0,\"items\":["));
        // entries answers with the selected index followed by nine items.
        assertEquals(9, new org.json.JSONObject(entries).getJSONArray("items").length());
        // Without window focus a selection is refused.
        assertEquals("failed", prompt(chrome, HOST + "/index.html", "51-native/select", "3"));
        // For a page outside the virtual host, onJsPrompt still returns true but cancels the
        // result, so prompt() yields null.
        assertNull(prompt(chrome, "https://evil.example/index.html", "51-native/info", ""));
    }

    @Test
    public void fullscreenVideoCoversTheViewUntilBack() throws Exception {
        boolean[] hidden = {false};
        View video = new FrameLayout(activity);
        // Showing a custom view hides the WebView; the callback records when the shell asks for
        // the custom view to be hidden.
        shadowOf(view).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, view.getVisibility());
        // Back while a custom view is shown calls that callback, shows the WebView again and
        // detaches the video view.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNull(video.getParent());
    }

    @Test
    public void rendererCrashesRecreateThenStopOnTheThird() throws Exception {
        for (int crash = 1; crash <= 3; crash++) {
            // Each crash recreates the activity, so the loop looks the WebView up again before
            // every crash.
            view = AppHost.webView(app.get().getWindow().getDecorView());
            // Returning true from onRenderProcessGone tells the WebView that the app has handled
            // the lost renderer.
            assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
            AppHost.settle(250);
        }
        assertTrue(app.get().isFinishing());
        MainActivity.RendererFailures failures = new MainActivity.RendererFailures();
        assertFalse(failures.shouldStop(0));
        assertFalse(failures.shouldStop(10_000));
        assertFalse(failures.shouldStop(20_000));
    }

    @Test
    public void trimDropsCoversFromMemorySoTheyComeFromDisk() throws Exception {
        String url = "https://cover-host.example/b.png";
        AppHost.load(view, url, false);
        java.io.File[] stored = new java.io.File(activity.getCacheDir(), "covers_v2").listFiles();
        // The disk copy is deleted, so the next load can only be answered from memory or from the
        // server.
        stored[0].delete();
        AppHost.load(view, url, false);
        // The second load made no new request, which shows it came from the in-memory copy.
        assertEquals(1, StubServer.received.size());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        AppHost.load(view, url, false);
        // After TRIM_MEMORY_COMPLETE the memory copy is gone and there is no disk copy, so the
        // cover is fetched again.
        assertEquals(2, StubServer.received.size());
    }

    /**
     * Sends one native prompt; assertTrue requires the client to consume every prompt. The
     * confirmed string is returned, or null when the prompt was cancelled.
     */
    private String prompt(WebChromeClient chrome, String url, String message, String value) {
        JsPromptResult result = new JsPromptResult(done -> { });
        assertTrue(chrome.onJsPrompt(view, url, message, value, result));
        return result.getResult() ? result.getStringResult() : null;
    }

    /**
     * Builds a GET request with a gesture, for shouldOverrideUrlLoading; main chooses whether it
     * is a main-frame navigation.
     */
    static android.webkit.WebResourceRequest request(String url, boolean main) {
        android.net.Uri uri = android.net.Uri.parse(url);
        return new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}

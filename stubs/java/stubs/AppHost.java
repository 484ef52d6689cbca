/*
 * Stand-in for the Android host and the WebView's renderer, for the start command: it starts the
 * stand-in servers, launches MainActivity from its launcher alias under Robolectric with the app's
 * own manifest, resources and assets, makes the requests a WebView makes for the entry page, lets
 * the app run its startup, then serves a tampered signature and prints what the app did and what
 * the servers received. Renderer answers the app's evaluateJavascript calls as a page would: the
 * #app probe with whether the page rendered, __wv12.take() with four counters, the back script with
 * whether the page took the press, others with null.
 * Run with: mvn -q test-compile exec:exec@start
 */
package stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import local.test.fiftyone.webview.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = AppHost.Renderer.class)
public class AppHost {
    public static final String PACKAGE = "local.test.fiftyone.webview";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        public static volatile boolean rendered = true;
        /** What the page's own back handling answers: "true" when it took the back press. */
        public static volatile String back = "false";

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (callback == null) return;
            String value = script.contains("getElementById('app')") ? String.valueOf(rendered)
                    : script.contains("__wv12.take()") ? "[60,1000,1,0]"
                    : script.contains("__FIFTYONE_HANDLE_BACK__") ? back : "null";
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(PACKAGE, PACKAGE + ".Entry51_0"));
    }

    public static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Asks the app's WebViewClient for a URL as the WebView would, GET unless a method is given.
     */
    public static WebResourceResponse load(WebView view, String url, boolean mainFrame, String... method) {
        Uri uri = Uri.parse(url);
        return Shadows.shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method.length > 0 ? method[0] : "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    public static String body(WebResourceResponse response) throws Exception {
        try (InputStream input = response.getData()) {
            return new String(input.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs the main looper in steps while the app's background threads work.
     */
    public static void settle(long millis) throws Exception {
        for (long spent = 0; spent < millis; spent += 250) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }

    @Test
    public void start() throws Exception {
        StubServer.start();
        org.robolectric.android.controller.ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity activity = app.get();
        WebView view = webView(activity.getWindow().getDecorView());
        say("started " + activity.getClass().getSimpleName() + " from " + activity.getComponentName().getShortClassName() + ", loading "
                + Shadows.shadowOf(view).getLastLoadedUrl() + " as " + view.getSettings().getUserAgentString());
        String[][] page = {{"https://appassets.androidplatform.net/index.html", "main"},
                {"https://appassets.androidplatform.net/client-routing.js", ""},
                {"https://appassets.androidplatform.net/startup.js", ""},
                {"https://appassets.androidplatform.net/pay-bridge.js", ""},
                {"https://cos-a.example/film-app/index.js", ""},
                {"https://cos-a.example/film-app/current.json", ""},
                {"https://cover-host.example/covers/1.png", ""},
                {"https://appassets.androidplatform.net/missing.js", ""}};
        for (String[] request : page) {
            WebResourceResponse response = load(view, request[0], !request[1].isEmpty());
            say(request[0] + " -> " + (response == null ? "left to the WebView" : response.getStatusCode() + " "
                    + response.getMimeType() + ", " + (response.getData() == null ? 0 : body(response).length()) + " bytes"));
        }
        settle(9000);
        Context context = activity.getApplicationContext();
        say("policy kept: " + context.getSharedPreferences("android-policy", 0).getString("signed", "(none)"));
        say("activation: " + context.getSharedPreferences("activation_v1", 0).getAll());
        say("health: " + context.getSharedPreferences("health12", 0).getAll());
        StubServer.tamper = true;
        StubServer.revision = 2;
        app.newIntent(new Intent("apk-updates"));
        settle(4000);
        say("after a tampered revision 2 was served, the policy kept is still: "
                + context.getSharedPreferences("android-policy", 0).getString("signed", "(none)").replaceAll(".*\\\\\"revision\\\\\":(\\d+).*", "revision $1"));
        StubServer.received.forEach(line -> System.out.println("[stand-in received] "
                + (line.length() > 200 ? line.substring(0, 200) + "..." : line)));
        activity.finish();
    }
}

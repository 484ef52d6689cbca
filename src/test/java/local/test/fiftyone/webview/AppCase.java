package local.test.fiftyone.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.AppHost;
import stubs.StubServer;

/** Starts the stand-ins and the app from its launcher alias, as the start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    ActivityController<MainActivity> app;
    MainActivity activity;
    WebView view;

    @Before
    public void launch() throws Exception {
        StubServer.start();
        StubServer.code = 1;
        StubServer.revision = 1;
        StubServer.tamper = false;
        StubServer.down.clear();
        AppHost.Renderer.rendered = true;
        AppHost.Renderer.back = "false";
        online(true);
        app = Robolectric.buildActivity(MainActivity.class, AppHost.launcher()).setup();
        activity = app.get();
        view = AppHost.webView(activity.getWindow().getDecorView());
        drain();
        StubServer.received.clear();
    }

    static void online(boolean value) {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (value) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
    }

    /** Waits for the app's worker threads, then runs what they posted to the main thread. */
    static void drain() throws Exception {
        for (int round = 0; round < 3; round++) {
            RemotePolicy.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            RemotePolicy.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            AppHost.settle(250);
        }
    }

    static boolean received(String prefix) {
        return StubServer.received.stream().anyMatch(line -> line.startsWith(prefix));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static CharSequence[] items(AlertDialog dialog) {
        return shadowOf(dialog).getItems();
    }
}

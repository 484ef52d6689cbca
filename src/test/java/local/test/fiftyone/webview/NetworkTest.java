package local.test.fiftyone.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.StubServer;

/** Jobs that talk to the stand-in servers: COS, bridge, live, covers, policy, uploads, updates, TLS. */
public class NetworkTest extends AppCase {

    @Test
    public void cosServesTheAppFromTheStandbyWhenThePrimaryIsDown() throws Exception {
        StubServer.down.add("cos-a.example");
        WebResourceResponse index = AppHost.load(view, "https://cos-a.example/film-app/index.js", false);
        assertEquals(200, index.getStatusCode());
        assertTrue(AppHost.body(index).contains("/film-app/current.json"));
        assertTrue(received("GET cos-b.example/film-app/index.js"));
        WebResourceResponse pointer = AppHost.load(view, "https://cos-a.example/film-app/current.json", false);
        assertTrue(AppHost.body(pointer).contains("\"sha256\""));
        // Origins the manifest does not name, and other methods, are left to the WebView.
        assertNull(AppHost.load(view, "https://cos-c.example/film-app/index.js", false));
        assertNull(AppHost.load(view, "https://cos-a.example/film-app/index.js", false, "POST"));
    }

    @Test
    public void cosWithoutRouteApisServesThePointerFromItsFirstOrigin() throws Exception {
        SignedFetcher routes = new SignedFetcher(new JSONObject().put("publicKey", "").put("scope", "51-webview-v1")
                .put("revision", 0).put("origins", new JSONArray().put("https://cos-a.example")).put("notices", new JSONArray())
                .toString(), "", Health::fetch, value -> { }, RemotePolicy.alternateKey());
        assertEquals("https://cos-a.example", routes.currentOrigin());
        assertTrue(new String(routes.fetchCurrent("https://cos-a.example")).contains("\"sha256\""));
    }

    @Test
    public void cosRollsBackOnceToTheLastConfirmedShell() throws Exception {
        android.net.Uri index = android.net.Uri.parse("https://cos-a.example/film-app/index.js");
        android.net.Uri pointer = android.net.Uri.parse("https://cos-a.example/film-app/current.json");
        CosCacheInterceptor good = new CosCacheInterceptor(activity, false);
        good.maybeIntercept(index, "GET");
        String confirmed = AppHost.body(good.maybeIntercept(pointer, "GET"));
        good.confirm();
        assertFalse(good.rollback());
        drain();
        CosCacheInterceptor next = new CosCacheInterceptor(activity, false);
        next.maybeIntercept(index, "GET");
        assertNotEquals(confirmed, AppHost.body(next.maybeIntercept(pointer, "GET")));
        assertTrue(next.rollback());
        assertFalse(next.rollback());
        StubServer.down.add("cos-a.example");
        StubServer.down.add("cos-b.example");
        assertEquals(confirmed, AppHost.body(next.maybeIntercept(pointer, "GET")));
        assertTrue(AppHost.body(next.maybeIntercept(index, "GET")).contains("current.json"));
    }

    @Test
    public void hotCacheBridgeStagesAndCommitsReleases() throws Exception {
        CosCacheInterceptor.HotCacheBridge bridge =
                (CosCacheInterceptor.HotCacheBridge) new CosCacheInterceptor(activity, true).bridge();
        assertEquals("relay.example", bridge.roomRelay());
        assertTrue(bridge.clientRoutes().contains("api-primary.example"));
        assertFalse(bridge.putFile("r1", "notes.txt", "x"));
        assertFalse(bridge.commitRelease("r1"));
        assertTrue(bridge.putFile("r1", "index.js", "console.log(1)"));
        assertTrue(bridge.commitRelease("r1"));
        assertEquals("r1", bridge.getActiveRelease());
        assertFalse(bridge.hasRelease("../r1"));
        assertEquals("{\"a\":1}", bridge.decryptCosEnvelope("{\"a\":1}", "", ""));
    }

    @Test
    public void liveStreamsGoThroughTheRelayOnly() throws Exception {
        LiveStreamInterceptor live = new LiveStreamInterceptor();
        WebResourceResponse playlist = live.maybeIntercept(ShellTest.request("https://relay.example/live/room1.m3u8", false));
        assertEquals(200, playlist.getStatusCode());
        assertTrue(AppHost.body(playlist).startsWith("#EXTM3U"));
        assertNull(live.maybeIntercept(ShellTest.request("https://other.example/live/room1.m3u8", false)));
        assertNull(live.maybeIntercept(ShellTest.request("https://relay.example/live/a/../b.m3u8", false)));
        LiveStreamInterceptor.warm();
        waitFor(() -> received("HEAD relay.example/healthz"));
    }

    @Test
    public void coversComeOnceFromTrustedHostsThenFromDisk() throws Exception {
        String url = "https://cover-host.example/c/1.jpg";
        assertEquals("image/jpeg", AppHost.load(view, url, false).getMimeType());
        CoverInterceptor fresh = new CoverInterceptor(activity);
        assertEquals(200, fresh.maybeIntercept(android.net.Uri.parse(url), "GET").getStatusCode());
        assertEquals(1, StubServer.received.size());
        assertEquals(200, AppHost.load(view, "https://relay.example/v1/image/room-7-snapshot", false).getStatusCode());
        assertNull(AppHost.load(view, "https://xcover-host.example/1.jpg", false));
        assertNull(AppHost.load(view, "https://cover-host.example/page.html", false));
        assertEquals(2, StubServer.received.size());
    }

    @Test
    public void policyAndNoticesNeedTheKeyScopeRevisionAndTime() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        RemotePolicy.applyPolicy(StubServer.policy(now).text, false);
        StubServer.tamper = true;
        assertThrows(SecurityException.class, () -> RemotePolicy.applyPolicy(StubServer.policy(now).text, false));
        StubServer.tamper = false;
        assertThrows(SecurityException.class, () -> RemotePolicy.applyPolicy(StubServer.signed(StubServer.obj(
                "scope", "51-android-policy-v1", "revision", 0)).text, false));
        assertThrows(SecurityException.class, () -> RemotePolicy.applyPolicy(StubServer.signed(StubServer.obj(
                "scope", "51-android-notice-v1", "revision", 5)).text, false));
        assertTrue(RemotePolicy.applyNotice(notice(now - 60, now + 600, "api-primary.example"), false));
        assertFalse(RemotePolicy.applyNotice(notice(now - 7200, now - 60, "api-primary.example"), false));
        assertFalse(RemotePolicy.applyNotice(notice(now - 60, now + 200_000, "api-primary.example"), false));
        assertFalse(RemotePolicy.applyNotice(notice(now - 60, now + 600, "localhost"), false));
        assertTrue(RemotePolicy.isTrustedHost("a.cover-host.example"));
        assertFalse(RemotePolicy.isTrustedHost("xcover-host.example"));
        assertThrows(SecurityException.class, () -> RemotePolicy.openConnection("https://api-primary.example:8443/"));
    }

    private static String notice(long issued, long expires, String host) throws Exception {
        return StubServer.signed(StubServer.obj("scope", "51-android-notice-v1", "issued", issued, "expires", expires,
                "serial", 1, "apiHosts", StubServer.arr(host), "policy", StubServer.policy(issued))).text;
    }

    @Test
    public void healthSendsEachSnapshotOnce() throws Exception {
        Health.add("frame", 5);
        Health.persist(true);
        Health.flush();
        drain();
        assertTrue(received("POST api-primary.example/api/v1/app/health"));
        StubServer.received.clear();
        Health.flush();
        drain();
        assertFalse(received("POST"));
    }

    @Test
    public void healthSendsAnEarlierDaysUnacknowledgedRecordBeforeTodays() throws Exception {
        Field data = Health.class.getDeclaredField("data");
        Field day = Health.class.getDeclaredField("dayNumber");
        data.setAccessible(true);
        day.setAccessible(true);
        data.set(null, new JSONObject().put("day", "20000101").put("id", "earlier").put("version", "1.0.0").put("seq", 2));
        day.setLong(null, 0L);
        Health.add("frame", 5);
        Health.persist(true);
        Health.flush();
        drain();
        assertTrue(received("POST api-primary.example/api/v1/app/health {\"day\":\"20000101\",\"id\":\"earlier\""));
        assertTrue(StubServer.received.stream().anyMatch(line -> line.contains("/health") && line.contains("\"frame\":5")));
    }

    @Test
    public void activationPostsOnceAndSchedulesARetryWhenNoHostAnswers() throws Exception {
        Field finished = ActivationJob.class.getDeclaredField("finished");
        finished.setAccessible(true);
        finished.set(null, false);
        activity.getSharedPreferences("activation_v1", 0).edit().clear().commit();
        StubServer.down.add("api-primary.example");
        StubServer.down.add("api-backup.example");
        ActivationJob.onForeground(activity.getApplicationContext());
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        waitFor(() -> jobs.getPendingJob(510019) != null && received("POST api-backup.example/api/v1/app/activation"));
        Thread.sleep(500);
        StubServer.down.clear();
        ActivationJob.onForeground(activity.getApplicationContext());
        waitFor(() -> activity.getSharedPreferences("activation_v1", 0).getBoolean("accepted", false));
        assertTrue(received("POST api-primary.example/api/v1/app/activation {\"installationId\""));
        assertNull(jobs.getPendingJob(510019));
    }

    @Test
    public void upgradeEventsAreQueuedOnceAndSent() throws Exception {
        Context context = activity.getApplicationContext();
        context.getSharedPreferences("activation_v1", 0).edit().putString("localId", "install-1").commit();
        JSONObject server = new JSONObject().put("code", 5).put("version", "1.0.5");
        UpgradeEvents.mark(context, server, "received");
        waitFor(() -> received("POST api-primary.example/api/v1/app/upgrade"));
        assertTrue(StubServer.received.stream().anyMatch(line -> line.contains("\"stage\":\"received\"") && line.contains("\"code\":5")));
        StubServer.received.clear();
        UpgradeEvents.mark(context, server, "received");
        UpgradeEvents.mark(context, new JSONObject().put("code", 1).put("version", "1.0.1"), "received");
        assertFalse(UpgradeEvents.pending(context));
        assertTrue(UpgradeEvents.advanced(0, "1.2", 0, "1.3", 1, 2));
        assertFalse(UpgradeEvents.advanced(0, "", 0, "1.3", 1, 2));
    }

    @Test
    public void updateCheckDownloadsAndReachesTheInstallerSession() throws Exception {
        activity.getSharedPreferences("activation_v1", 0).edit().putString("localId", "install-2").commit();
        StubServer.code = 2;
        activity.onBackPressed();
        AppHost.settle(250);
        shadowOf(dialog()).clickOnItem(0);
        drain();
        assertEquals("发现新版本 1.0.2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        assertTrue(received("GET api-primary.example/api/v1/app/apk"));
        assertTrue(new File(activity.getFilesDir(), "update.apk").length() > 0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        waitFor(() -> received("POST api-primary.example/api/v1/app/upgrade") );
        assertTrue(StubServer.received.stream().anyMatch(line -> line.contains("\"stage\":\"downloaded\"")));
        StubServer.code = 1;
        app.newIntent(new Intent("apk-updates"));
        drain();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longBackgroundStayChecksAgain() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        drain();
        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        StubServer.received.clear();
        app.restart().resume();
        activity.onWindowFocusChanged(true);
        drain();
        assertTrue(received("GET api-primary.example/api/v1/app/policy"));
    }

    @Test
    public void toggleAsksForNotificationsThenSchedulesAndCancelsTheJob() throws Exception {
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        UpdateFlow flow = new UpdateFlow(activity);
        flow.toggle();
        assertEquals(512, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        flow.toggle();
        assertTrue(RemotePolicy.prefs.getBoolean("notify", false));
        assertEquals(21600000L, jobs.getPendingJob(UpdateJob.ID).getIntervalMillis());
        flow.toggle();
        assertNull(jobs.getPendingJob(UpdateJob.ID));
        assertFalse(RemotePolicy.prefs.getBoolean("notify", true));
    }

    @Test
    public void updateJobNotifiesANewerReleaseOnce() throws Exception {
        StubServer.code = 3;
        RemotePolicy.prefs.edit().putBoolean("notify", true).putInt("notified", 0).commit();
        try {
            UpdateJob job = Robolectric.setupService(UpdateJob.class);
            job.onStartJob(null);
            drain();
            Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(UpdateJob.ID);
            assertEquals("发现新版本 1.0.3", shadowOf(shown).getContentTitle());
            assertEquals("apk-updates", shadowOf(shown.contentIntent).getSavedIntent().getAction());
            assertEquals(3, RemotePolicy.prefs.getInt("notified", 0));
        } finally {
            RemotePolicy.prefs.edit().putBoolean("notify", false).commit();
        }
    }

    @Test
    public void tlsDefaultTrustsTheSystemRootsAndTheBundledOnes() throws Exception {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        TlsCompat.installAndPrewarm(activity);
        drain();
        assertNotEquals(before, HttpsURLConnection.getDefaultSSLSocketFactory());
        java.security.cert.X509Certificate root = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory
                .getInstance("X.509").generateCertificate(activity.getResources().openRawResource(R.raw.isrg_root_x1));
        assertTrue(root.getSubjectX500Principal().getName().contains("ISRG Root X1"));
        assertEquals(-1, activity.getResources().openRawResource(R.raw.isrg_root_ye).read());
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api-backup.example/api/v1/app/policy").openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}

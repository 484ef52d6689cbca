/*
 * Supervises WebView startup and offers the app menu. begin opens a numbered attempt and schedules
 * an offline check, a DOM probe and a 24 s timeout. probe repeats until the app root renders, then
 * records boot metrics and starts a 30 s metrics poll. timeout falls back once, by recreating the
 * activity or by rolling resources back and reloading, and shows the offline dialog after that. A
 * network callback and resume retry from that dialog, and entry and startup build the streams that
 * inject startup scripts into the page.
 */
package local.test.fiftyone.webview;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Shell {
    private final MainActivity activity;
    private final WebView webView;
    private final CosCacheInterceptor cos;
    private final CoverInterceptor covers;
    private final UpdateFlow updates;
    private final ConnectivityManager network;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poller;
    private final Runnable reconnected;
    private long started = SystemClock.elapsedRealtime();
    private volatile long cacheSize;
    private AlertDialog offline;
    /**
     * Bumped by each begin. Delayed callbacks carry the value they were scheduled with and do
     * nothing once it changes, so a reload discards the previous attempt's probe, timeout and
     * offline check.
     */
    private int generation;
    private boolean ready, retried, dead, paused;
    /**
     * When true, probe skips cos.confirm after a successful load. It is set from the rollback
     * result in timeout and cleared by retry.
     */
    volatile boolean bundled;
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        // Posted to the main handler so that state is only touched there. The pending recover is
        // removed first, so bursts of availability events within 750 ms collapse into one call.
        @Override public void onAvailable(Network value) { handler.post(() -> { if (!dead) { handler.removeCallbacks(reconnected); handler.postDelayed(reconnected, 750); } }); }
    };

    Shell(MainActivity activity, WebView webView, CosCacheInterceptor cos, CoverInterceptor covers, UpdateFlow updates) {
        this.activity = activity;
        this.webView = webView;
        this.cos = cos;
        this.covers = covers;
        this.updates = updates;
        poller = this::poll;
        reconnected = this::recover;
        network = activity.getSystemService(ConnectivityManager.class);
        // If registration fails, the shell still works but no longer reacts to the network
        // returning.
        try { network.registerDefaultNetworkCallback(callback); } catch (Exception ignored) {}
        begin();
    }

    private void begin() {
        ready = false;
        int value = ++generation;
        // Timeline per attempt: probe at 300 ms, offline check at 1800 ms, timeout at 24000 ms.
        handler.postDelayed(() -> { if (!dead && generation == value && !online() && (offline == null || !offline.isShowing())) showOffline(); }, 1800);
        handler.postDelayed(() -> probe(value), 300);
        handler.postDelayed(() -> timeout(value), 24000);
    }

    private void probe(int value) {
        if (dead || ready || value != generation) return;
        // Evaluates to true only when #app has child elements and a nonzero rendered height. The
        // callback receives that value as the string "true".
        webView.evaluateJavascript("(function(){var a=document.getElementById('app');return !!(a&&a.childElementCount&&a.getBoundingClientRect().height>0)})()", result -> {
            if (dead || value != generation || ready) return;
            if ("true".equals(result)) {
                ready = true;
                if (offline != null && online()) offline.dismiss();
                if (!bundled) cos.confirm();
                // The local holds the elapsed milliseconds since started, which is reset by retry.
                long readyMs = SystemClock.elapsedRealtime() - started;
                Health.add("start", 1);
                Health.add("bootMs", readyMs);
                Log.i("51Boot", "readyMs=" + readyMs + " fallback=" + retried);
                Health.persist(false);
                // Removing any pending poller before calling poll keeps exactly one 30 s loop
                // running.
                handler.removeCallbacks(poller);
                poll();
                return;
            }
            handler.postDelayed(() -> probe(value), 350);
        });
    }

    private void timeout(int value) {
        if (dead || ready || value != generation || activity.isFinishing()) return;
        // A second timeout, or no connectivity, ends in the dialog instead of another fallback.
        if (retried || !online()) {
            showOffline();
            return;
        }
        retried = true;
        Health.add("fallback", 1);
        // If resources are rejected, the activity is recreated. Otherwise bundled becomes true
        // when rollback returns false, and the same page is reloaded under a new generation.
        if (cos.rejectResources()) { activity.recreate(); return; }
        bundled = !cos.rollback();
        begin();
        webView.reload();
    }

    private void showOffline() {
        // Guards against stacking a second dialog while one is showing.
        if (dead || activity.isFinishing() || offline != null && offline.isShowing()) return;
        offline = new AlertDialog.Builder(activity)
            .setTitle(online() ? "页面加载超时" : "网络暂不可用")
            .setMessage("请检查网络，连接恢复后将自动重试。")
            .setCancelable(false)
            .setPositiveButton("重新加载", (dialog, which) -> retry())
            .setNegativeButton("退出", (dialog, which) -> activity.finish())
            .show();
    }

    private void retry() {
        if (dead) return;
        if (offline != null) offline.dismiss();
        // Resets the timing and the fallback flag, so the next attempt is timed fresh and may fall
        // back once again.
        started = SystemClock.elapsedRealtime();
        retried = false;
        bundled = false;
        begin();
        webView.reload();
    }

    private void recover() {
        // Paused or offline states are ignored. The next availability event or resume triggers
        // recovery instead.
        if (dead || paused || !online()) return;
        if (offline != null && offline.isShowing()) retry();
        else if (ready) {
            Health.flush();
            ActivationJob.onForeground(activity.getApplicationContext());
            webView.evaluateJavascript("window.dispatchEvent(new Event('wv51-network'))", null);
        }
    }

    private void poll() {
        if (dead) return;
        if (!paused) collect();
        // Reschedules itself even while paused and collects only when not paused. close removes
        // the loop.
        handler.postDelayed(poller, 30000);
    }

    private void collect() {
        webView.evaluateJavascript("window.__wv12&&window.__wv12.take()", value -> {
            try {
                JSONArray values = new JSONArray(value);
                String[] keys = {"frame", "frameMs", "stall", "playError"};
                // The hook returns four counters in the listed key order. Missing entries read as
                // 0, and each value is capped at 86400000. A non-array result throws inside the
                // try, and the persist still runs.
                for (int i = 0; i < keys.length; i++) Health.add(keys[i], Math.min(86400000, values.optInt(i)));
            } catch (Exception ignored) {}
            Health.persist(false);
        });
    }

    void pause() {
        paused = true;
        webView.evaluateJavascript("window.__wv12&&window.__wv12.pause()", null);
        // Collects once more on pause so counters gathered before pausing are recorded.
        collect();
    }

    void resume() {
        paused = false;
        if (offline != null && offline.isShowing() && online()) retry();
        Health.flush();
        webView.evaluateJavascript("window.__wv12&&window.__wv12.wake()", null);
    }

    void close() {
        dead = true;
        handler.removeCallbacksAndMessages(null);
        if (offline != null) offline.dismiss();
        try { network.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
    }

    private boolean online() {
        NetworkCapabilities value = network.getNetworkCapabilities(network.getActiveNetwork());
        return value != null && value.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    InputStream entry(String file) throws IOException {
        InputStream original = activity.getAssets().open(file);
        byte[] data = new byte[256];
        // Only the first 256 bytes are read and patched; readFully throws if the asset is shorter.
        // The rest of the stream follows unchanged. ISO-8859-1 maps each byte to one char, so the
        // round trip keeps every byte.
        new DataInputStream(original).readFully(data);
        String html = new String(data, "ISO-8859-1").replace("<head>", "<head><script src=\"/client-routing.js\"></script>");
        if ("compat.html".equals(file)) {
            // Escaping <, U+2028 and U+2029 keeps the JSON from closing the script tag or breaking
            // the JavaScript line. Its UTF-8 bytes are then carried as Latin-1 chars, so they are
            // written out unchanged.
            String script = "<script>" + startupOptions().replace("<", "\\u003c").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "</script>";
            // Inserted after the routing tag was added, so the result reads
            // <head><script>options</script><script src="/client-routing.js">.
            html = html.replace("<head>", "<head>" + new String(script.getBytes("UTF-8"), "ISO-8859-1"));
        }
        return new SequenceInputStream(new ByteArrayInputStream(html.getBytes("ISO-8859-1")), original);
    }

    private String startupOptions() {
        JSONObject policy = RemotePolicy.getPolicy();
        JSONObject value = new JSONObject();
        try {
            value.put("splash", policy.optString("splash"))
                .put("image", policy.optString("image"))
                .put("firstLaunch", !policy.has("revision") && !policy.has("image"));
        } catch (Exception ignored) {}
        return "window.__wv12options=" + value + ";\n";
    }

    InputStream startup() throws IOException {
        // The same options assignment is prepended to startup.js, so it runs before that script's
        // own code.
        return new SequenceInputStream(
            new ByteArrayInputStream(startupOptions().getBytes("UTF-8")),
            activity.getAssets().open("startup.js")
        );
    }

    void menu() {
        String notify = RemotePolicy.prefs.getBoolean("notify", false) ? "关闭更新通知" : "开启更新通知";
        new AlertDialog.Builder(activity)
            .setTitle("51 短剧")
            .setItems(new String[]{"检查更新", notify, "管理缓存", "退出应用", "版本信息"}, (dialog, which) -> {
                if (which == 0) updates.check(true);
                if (which == 1) updates.toggle();
                // Directory sizes are computed on the executor, and the dialog is posted back to
                // the main thread, where it is dropped if the shell was closed.
                if (which == 2) RemotePolicy.executor.execute(() -> {
                    long size = cache(false) / 1048576;
                    handler.post(() -> {
                        if (dead || activity.isFinishing()) return;
                        new AlertDialog.Builder(activity).setTitle("清理缓存 · " + size + " MB")
                            .setMessage("仅清理封面和静态资源，保留账号与离线版本。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("清理", (clear, value) -> { covers.trim(true); RemotePolicy.executor.execute(() -> { cache(true); handler.post(() -> { if (!dead) Toast.makeText(activity, "剩余缓存 " + cacheSize + " MB", Toast.LENGTH_SHORT).show(); }); }); })
                            .show();
                    });
                });
                if (which == 3) activity.finish();
                if (which == 4) {
                    try {
                        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                        new AlertDialog.Builder(activity).setTitle("版本信息")
                            .setMessage("应用  " + version + "\n资源  " + cos.release() + "\n配置  " + RemotePolicy.getPolicy().optLong("revision"))
                            .setPositiveButton("关闭", null).show();
                    } catch (Exception ignored) {}
                }
            })
            .setNegativeButton("返回", null)
            .show();
    }

    // Sums (and optionally deletes) the cover and static resource caches; returns bytes, keeps the size in MB.
    private long cache(boolean clear) {
        long total = 0;
        for (String name : new String[]{"covers_v2", "cos_immutable_v1"}) {
            File[] files = new File(activity.getCacheDir(), name).listFiles();
            if (files == null) continue;
            for (File item : files) {
                if (item.isFile() && !item.getName().endsWith(".tmp")) {
                    // Files that are kept, or that fail to delete, still count. Example: three 2
                    // MB files with one failed delete give a total of 2097152 bytes and a
                    // cacheSize of 2.
                    if (!clear || !item.delete()) total += item.length();
                }
            }
        }
        cacheSize = total / 1048576;
        return total;
    }
}

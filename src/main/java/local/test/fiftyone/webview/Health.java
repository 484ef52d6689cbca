/*
 * Keeps a per-day JSON record of counters in SharedPreferences and periodically uploads a copy
 * through RemotePolicy. add and fetch increment counters in the current record. persist bumps a
 * sequence number, saves the record and, at most every 15 seconds, calls flush. flush sends a
 * snapshot in the background and stores the acknowledged id and sequence so the same snapshot is
 * not sent twice. init must run first; until it succeeds, every other entry point returns without
 * doing anything.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

final class Health {
    /**
     * Current record; roll replaces it with a fresh object when the GMT+8 day or the app version
     * changes.
     */
    private static JSONObject data;
    private static long dayNumber;
    /**
     * Elapsed-realtime of the last flush that persist started; 0 means none yet, so the first
     * persist always flushes.
     */
    private static long last;
    private static PackageInfo info;
    /**
     * True while an upload is in flight, so flush never starts a second one concurrently.
     */
    private static boolean sending;
    private static SharedPreferences store;

    /**
     * Rolls first so counts land in today's record; sums are capped at 864,000,000, e.g.
     * 863,999,990 plus 20 stores 864,000,000.
     */
    static synchronized void add(String field, long amount) {
        if (store == null || amount <= 0L) return;
        try {
            roll();
            data.put(field, Math.min(864_000_000L, data.optLong(field) + amount));
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts netOk or netFail and rethrows failures; netMs is added in finally for both, though a
     * 0 ms duration adds nothing because add ignores it.
     */
    static byte[] fetch(String url, int limit) throws Exception {
        long started = SystemClock.elapsedRealtime();
        try {
            byte[] bytes = SignedFetcher.download(url, limit);
            add("netOk", 1);
            return bytes;
        } catch (Exception error) {
            add("netFail", 1);
            throw error;
        } finally {
            add("netMs", SystemClock.elapsedRealtime() - started);
        }
    }

    static synchronized void flush() {
        if (store == null || sending || data == null) return;
        try {
            // Shifts UTC by eight hours before dividing, so the day changes at midnight GMT+8:
            // 57,600,000 ms (16:00 UTC) gives day 1.
            long day = (System.currentTimeMillis() + 28_800_000L) / 86_400_000L;
            if (dayNumber != day) roll();
            // A record that roll set aside unacknowledged is sent before the current one.
            String unsent = store.getString("unsent", null);
            JSONObject record = unsent == null ? data : new JSONObject(unsent);
            long seq = record.optLong("seq");
            String id = record.optString("id");
            // Nothing is sent before the first persist (seq 0), or when this id was already
            // acknowledged at this seq or later; a set-aside record in that state is dropped and
            // the current one is checked instead.
            if (seq <= 0
                    || (id.equals(store.getString("ackId", ""))
                    && store.getLong("ackSeq", 0L) >= seq)) {
                if (unsent != null) {
                    store.edit().remove("unsent").apply();
                    flush();
                }
                return;
            }
            // The copy lets the worker send without holding the lock while other threads keep
            // mutating data.
            JSONObject payload = new JSONObject(record.toString());
            sending = true;
            RemotePolicy.executor.execute(() -> {
                boolean ok;
                try {
                    ok = RemotePolicy.checkReachable(payload);
                } catch (Throwable error) {
                    synchronized (Health.class) {
                        sending = false;
                    }
                    throw error;
                }
                synchronized (Health.class) {
                    if (ok) store.edit().putString("ackId", id).putLong("ackSeq", seq).apply();
                    sending = false;
                    // After a set-aside record, or if persist advanced seq during the upload, the
                    // next snapshot is sent at once; failures wait for the next throttled persist.
                    if (ok && (unsent != null || data.optLong("seq") > seq)) flush();
                }
            });
        } catch (Exception ignored) {
            // Resets the flag if scheduling failed after it was set.
            sending = false;
        }
    }

    static synchronized void init(Context context) {
        if (store != null) return;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            store = context.getSharedPreferences("health12", Context.MODE_PRIVATE);
            data = new JSONObject(store.getString("counts", "{}"));
            // A crash handler is installed only when a default handler already exists; it counts
            // the crash and commits before delegating.
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            if (previous != null) {
                Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                    try {
                        add("crash", 1);
                        // Synchronous commit because the process is about to end; forced saves
                        // never flush.
                        persist(true);
                    } finally {
                        previous.uncaughtException(thread, error);
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    static synchronized void persist(boolean force) {
        if (store == null) return;
        try {
            roll();
            // Every save bumps seq, which is how flush recognises an unsent snapshot.
            data.put("seq", data.optLong("seq") + 1);
            SharedPreferences.Editor editor = store.edit().putString("counts", data.toString());
            if (force) {
                editor.commit();
                return;
            }
            editor.apply();
            long now = SystemClock.elapsedRealtime();
            if (last != 0L && now - last < 15_000L) return;
            last = now;
            flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * A record loaded after restart is kept when its day string and version still match, so counts
     * continue. A new record gets a fresh id, so acknowledgements for the old one cannot suppress
     * it.
     */
    private static void roll() throws Exception {
        long now = System.currentTimeMillis();
        long day = (now + 28_800_000L) / 86_400_000L;
        if (dayNumber == day) return;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String today = format.format(new Date(now));
        if (!today.equals(data.optString("day")) || !info.versionName.equals(data.optString("version"))) {
            // A saved record is set aside for flush, which drops it once acknowledged.
            if (data.optLong("seq") > 0) store.edit().putString("unsent", data.toString()).apply();
            String model = ("" + Build.MODEL).replaceAll("[^a-zA-Z0-9 ._+-]", "_");
            data = new JSONObject()
                    .put("day", today)
                    .put("id", UUID.randomUUID().toString().replace("-", ""))
                    .put("version", info.versionName)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("model", model.isEmpty() ? "other" : model.substring(0, Math.min(42, model.length())));
            // Marks an upgrade when the app was updated (not first installed) on the current GMT+8
            // day.
            if (info.lastUpdateTime > info.firstInstallTime
                    && (info.lastUpdateTime + 28_800_000L) / 86_400_000L == day) {
                data.put("upgrade", 1);
            }
        }
        // Set even when the record is kept, so later calls that day skip the date formatting.
        dayNumber = day;
    }
}

/*
 * Keeps a small queue of upgrade events in its own preferences file and sends them with
 * ActivationJob.post. onLaunch compares the installed version with the last one seen and queues an
 * 'installed' event when it moved forward. mark queues stages such as 'received' or 'downloaded'
 * for a server version above the installed one. Entries are stored as 'pending.<code>.<stage>' and
 * turn into 'sent.<code>.<stage>' flags once posted, which stops the same stage from being queued
 * twice. flush walks the queue and reports whether it is now empty.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.Map;

import org.json.JSONObject;

final class UpgradeEvents {
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("upgrade_events_v1", Context.MODE_PRIVATE);
    }

    /**
     * Returns early when the installed code equals the stored one, so only the first launch after
     * a version change does any work. Synchronized with mark so their edits to the store happen
     * one at a time.
     */
    static synchronized void onLaunch(Context context) {
        try {
            SharedPreferences store = store(context);
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            int lastCode = store.getInt("code", 0);
            if (lastCode == info.versionCode) return;
            String lastVersion = store.getString("version", "");
            // With no stored code, the prior version name is read from a 'counts' JSON in another
            // preferences file, so an update can still be detected while this store is empty.
            if (lastCode == 0) {
                try { lastVersion = new JSONObject(context
                        .getSharedPreferences("health12", Context.MODE_PRIVATE)
                        .getString("counts", "{}")).optString("version", ""); }
                catch (Exception ignored) { }
            }
            boolean advanced = advanced(lastCode, lastVersion, info.versionCode, info.versionName,
                    info.firstInstallTime, info.lastUpdateTime);
            SharedPreferences.Editor editor = store.edit();
            if (advanced) {
                // 'in_app' only when mark recorded a download of exactly this code; 'download' is
                // removed below, so the tag applies to one install.
                String source = store.getInt("download", 0) == info.versionCode ? "in_app"
                        : "unknown";
                editor.putString("pending." + info.versionCode + ".installed",
                        event(context, "installed", info.versionCode, info.versionName,
                                lastCode, lastVersion, source));
            }
            // Sent flags are removed on every version change; their keys carry the code, so this
            // discards flags of earlier versions.
            for (String key : store.getAll().keySet()) {
                if (key.startsWith("sent.")) editor.remove(key);
            }
            // commit writes synchronously, so the new code is stored before the upload starts.
            editor.putInt("code", info.versionCode).putString("version", info.versionName)
                    .remove("download").commit();
            if (advanced) ActivationJob.flushUpgrades(context.getApplicationContext());
        } catch (Exception ignored) { }
    }

    /**
     * Ignores server codes at or below the installed one and any stage already queued or sent for
     * that code. For example, installed code 40 with server code 42 and stage 'received' queues
     * key 'pending.42.received'.
     */
    static synchronized void mark(
            Context context, JSONObject server, String stage) {
        try {
            SharedPreferences store = store(context);
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            int code = server.getInt("code");
            String key = code + "." + stage;
            if (code <= info.versionCode || store.contains("sent." + key)
                    || store.contains("pending." + key)) return;
            SharedPreferences.Editor editor = store.edit();
            // Remembered so onLaunch can tag the later install of this code as 'in_app'.
            if (stage.equals("downloaded")) editor.putInt("download", code);
            editor.putString("pending." + key,
                    event(context, stage, code, server.getString("version"),
                            info.versionCode, info.versionName, "in_app")).commit();
            ActivationJob.flushUpgrades(context.getApplicationContext());
        } catch (Exception ignored) { }
    }

    /**
     * Returns true at once when nothing is queued, without initialising RemotePolicy. For each
     * pending entry, hosts are tried in collectHosts order. The loop breaks after the first host
     * whose post returns without throwing, whether or not it accepted the event, so a refused
     * event waits for the next flush. Only an exception moves on to the next host.
     */
    static boolean flush(Context context) {
        try {
            if (!pending(context)) return true;
            RemotePolicy.init(context);
            SharedPreferences store = store(context);
            for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
                String key = entry.getKey();
                if (!key.startsWith("pending.")) continue;
                for (String host : RemotePolicy.collectHosts()) {
                    try {
                        if (ActivationJob.post(host, String.valueOf(entry.getValue()),
                                "upgrade")) {
                            // Replaces the pending entry with its sent flag in a single commit.
                            store.edit().remove(key).putBoolean(
                                    "sent." + key.substring("pending.".length()), true)
                                    .commit();
                        }
                        break;
                    } catch (Exception ignored) { }
                }
            }
            return !pending(context);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean pending(Context context) {
        for (String key : store(context).getAll().keySet()) {
            if (key.startsWith("pending.")) return true;
        }
        return false;
    }

    /**
     * Serialises one event as JSON. Throws when activation_v1 holds no install id; in onLaunch
     * this skips the commit, so the stored code stays unchanged and the check repeats on the next
     * launch.
     */
    private static String event(
            Context context, String stage, int code, String version,
            int previousCode, String previousVersion, String source) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(
                "activation_v1", Context.MODE_PRIVATE);
        String installationId = preferences.getString("localId", "");
        if (installationId.isEmpty()) throw new IllegalStateException("missing install id");
        return new JSONObject()
                .put("installationId", installationId)
                .put("stage", stage)
                .put("code", code)
                .put("build", version)
                .put("previousCode", previousCode)
                .put("previous", previousVersion)
                .put("source", source)
                .put("at", System.currentTimeMillis())
                .toString();
    }

    /**
     * With a stored code, any higher installed code counts as an advance. Without one, the package
     * must have been updated after install and a known prior version name must differ. For
     * example, lastCode 0, lastVersion '1.2', version '1.3' and lastUpdateTime above
     * firstInstallTime gives true.
     */
    static boolean advanced(int lastCode, String lastVersion, int code, String version,
                            long firstInstallTime, long lastUpdateTime) {
        if (lastCode > 0) return code > lastCode;
        return lastUpdateTime > firstInstallTime && !lastVersion.isEmpty() &&
                !lastVersion.equals(version);
    }
}

/*
 * Describes this installation. init reads the package data once per process: info is the JSON
 * text the page gets for the 51-native/info prompt (package, versionName, versionCode and the
 * installer package as the PackageManager reports it), and id is a random installation id kept in
 * the app's own preferences (activation_v1, localId), so it stays the same on every start.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

import org.json.JSONObject;

final class InstallSource {
    static volatile String info = "{}";
    /**
     * Null until init has read or stored the id; ActivationJob then makes its own.
     */
    static volatile String id;

    static synchronized void init(Context context) {
        if (id != null) return;
        try {
            // Kept where ActivationJob and UpgradeEvents read the installation id.
            SharedPreferences prefs = context.getSharedPreferences("activation_v1", Context.MODE_PRIVATE);
            String saved = prefs.getString("localId", "");
            if (saved.isEmpty()) {
                saved = UUID.randomUUID().toString();
                if (!prefs.edit().putString("localId", saved).commit()) return;
            }
            PackageManager pm = context.getPackageManager();
            String name = context.getPackageName();
            PackageInfo pkg = pm.getPackageInfo(name, 0);
            String installer = null;
            try {
                installer = Build.VERSION.SDK_INT >= 30
                        ? pm.getInstallSourceInfo(name).getInstallingPackageName()
                        : pm.getInstallerPackageName(name);
            } catch (Exception unknown) {
                // Reported as empty when the system does not know who installed the app.
            }
            info = new JSONObject()
                    .put("package", name)
                    .put("versionName", pkg.versionName)
                    .put("versionCode", pkg.versionCode)
                    .put("installer", installer == null ? "" : installer)
                    .toString();
            id = saved;
        } catch (Exception ignored) {
        }
    }
}

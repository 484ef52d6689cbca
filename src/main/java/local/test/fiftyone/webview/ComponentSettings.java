/*
 * Wraps the PackageManager.ComponentEnabledSetting constructor in a static factory that passes
 * component, state and flags through unchanged.
 */
package local.test.fiftyone.webview;

import android.content.ComponentName;
import android.content.pm.PackageManager;

public final class ComponentSettings {
    public static PackageManager.ComponentEnabledSetting newComponentSetting(
            ComponentName componentName, int state, int flags) {
        return new PackageManager.ComponentEnabledSetting(componentName, state, flags);
    }
}

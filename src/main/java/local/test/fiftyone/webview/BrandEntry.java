/*
 * Lets a web page pick one of nine launcher entry components and read their labels and icons. list
 * draws each entry's icon into a 120 by 120 PNG data URI, caches the resulting array, and reports
 * which index is currently the only enabled entry. select enables the chosen entry and disables
 * the others, with one batched call on API 33 and newer or separate calls before that. It then
 * reads the states back to confirm the change and, on older versions, tries to restore the
 * previous choice.
 */
package local.test.fiftyone.webview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrandEntry {
    /**
     * Entries are named Entry51_0 through Entry51_8, and the [0-8] pattern in select depends on
     * this count.
     */
    static final int COUNT = 9;
    private final Activity activity;
    private final PackageManager pm;
    /**
     * Built once on the first successful list call; only the selected value is recomputed on each
     * call.
     */
    private JSONArray choices;

    BrandEntry(Activity activity) {
        this.activity = activity;
        pm = activity.getPackageManager();
    }

    String list() {
        try {
            if (choices == null) {
                JSONArray items = new JSONArray();
                for (int i = 0; i < COUNT; i++) {
                    // MATCH_DISABLED_COMPONENTS is needed because all but one entry are normally
                    // disabled.
                    ActivityInfo info = pm.getActivityInfo(component(i), PackageManager.MATCH_DISABLED_COMPONENTS);
                    Drawable image = activity.getDrawable(info.icon);
                    Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
                    image.setBounds(0, 0, 120, 120);
                    image.draw(new Canvas(bitmap));
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, data);
                    // The bitmap is freed right after compression, since only the PNG bytes are
                    // kept.
                    bitmap.recycle();
                    items.put(new JSONObject()
                            .put("name", info.loadLabel(pm).toString())
                            .put("icon", "data:image/png;base64," + Base64.encodeToString(
                                    data.toByteArray(),
                                    Base64.NO_WRAP)));
                }
                choices = items;
            }
            return new JSONObject()
                    .put("selected", current())
                    .put("items", choices)
                    .toString();
        } catch (Exception ignored) {
            // Any failure, such as an icon that cannot be loaded, returns an empty object and
            // leaves the cache unset, so the next call tries again.
            return "{}";
        }
    }

    boolean select(String value) {
        // Accepts only a single digit from 0 to 8, and only while the activity has window focus.
        if (!activity.hasWindowFocus() || value == null || !value.matches("[0-8]")) return false;
        int target = value.charAt(0) - '0';
        int previous = current();
        if (target == previous) return true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Atomic.set(this, target);
            else setLegacy(target);
            // Success is judged by reading the component states again, not by the call returning
            // without error.
            if (current() == target) return true;
        } catch (RuntimeException ignored) {
        }
        // Rolls back only on the older path, where a partial update can leave several entries
        // enabled; previous is -1 when the state was already unclear, and then nothing is
        // restored.
        if (previous >= 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            try {
                setLegacy(previous);
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }

    // Index of the single enabled entry, or -1 when none or several are enabled.
    private int current() {
        int current = -1;
        for (int i = 0; i < COUNT; i++) {
            if (!enabled(i)) continue;
            if (current != -1) return -1;
            current = i;
        }
        return current;
    }

    private boolean enabled(int index) {
        int state = pm.getComponentEnabledSetting(component(index));
        // Entry 0 also counts when its setting is DEFAULT, so before any change has been made it
        // is the entry reported as current.
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || index == 0 && state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    private void setLegacy(int selected) {
        // The target is enabled first so that at least one entry stays enabled while the others
        // are switched off.
        pm.setComponentEnabledSetting(
                component(selected),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        for (int i = 0; i < COUNT; i++) {
            if (i != selected && enabled(i)) {
                pm.setComponentEnabledSetting(
                        component(i),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    private ComponentName component(int index) {
        return new ComponentName(activity, activity.getPackageName() + ".Entry51_" + index);
    }

    // Switches all entries in a single call on API 33+.
    private static class Atomic {
        static void set(BrandEntry entry, int selected) {
            ArrayList<PackageManager.ComponentEnabledSetting> settings = new ArrayList<>();
            for (int i = 0; i < COUNT; i++) {
                EmptyActions.noop();
                settings.add(ComponentSettings.newComponentSetting(
                        entry.component(i),
                        i == selected
                                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP));
            }
            // The whole list of nine settings is applied in one call.
            entry.pm.setComponentEnabledSettings(settings);
        }
    }
}

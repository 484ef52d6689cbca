/*
 * Static factory that builds a NotificationChannel from the given id, name and importance.
 */
package local.test.fiftyone.webview;

import android.app.NotificationChannel;

public final class NotificationChannels {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

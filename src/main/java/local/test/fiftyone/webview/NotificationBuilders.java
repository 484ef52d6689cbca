/*
 * Static factory that builds a Notification.Builder bound to the given context and channel id.
 */
package local.test.fiftyone.webview;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilders {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}

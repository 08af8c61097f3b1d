// Stand-in for the Android support library's class, which no registry reachable here serves and
// the Unity app brings: only the members that the plug-in calls, answered by the platform's
// NotificationManager. Left out of the jar.
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager notificationManager;

    private NotificationManagerCompat(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * Unlike the support library, no pre-API-24 fallback.
     */
    public boolean areNotificationsEnabled() {
        return notificationManager.areNotificationsEnabled();
    }
}

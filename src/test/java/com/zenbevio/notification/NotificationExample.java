package com.zenbevio.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * The example: it plays Unity's part, as a game script would, and prints what Android then
 * holds. Not a test; run it with: mvn -q test -Dtest=NotificationExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {

    @Test
    public void run() throws Exception {
        // Unity starts the game's activity, which becomes UnityPlayer.currentActivity.
        Robolectric.buildActivity(UnityMainActivity.class).setup();
        // The plug-in reads UnityPlayer.currentActivity, so the activity has to be built before
        // any UnityNotification call.
        Context context = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only the hour and minute reach the plug-in; at 23:30 this passes 0 and 30.
        Calendar inAnHour = Calendar.getInstance();
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        int hour = inAnHour.get(Calendar.HOUR_OF_DAY);
        int minute = inAnHour.get(Calendar.MINUTE);

        // A daily reminder.
        UnityNotification.SetNotification(1, 0, hour, minute, -1, "Daily reward", "Your chest is ready", "Chest ready", "daily_reward");
        // getNextScheduledAlarm takes the alarm off the shadow's schedule, as a real alarm leaves
        // it once it goes off; the repeat is read below with peek, which leaves it in place.
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        System.out.println("alarm 1 set for " + new Date(alarm.triggerAtTime));
        // Sent at once, an hour before its time.
        fire(alarm);

        // The notification is posted under the id given to SetNotification.
        Notification notification = shadowOf(notificationManager).getNotification(1);
        System.out.println("posted notification 1: title \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                + "\", text \"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\"");
        // Fired here an hour early, so the repeat lands at the next hour:minute from now, which is
        // today; fired at its time, it lands on the next day.
        System.out.println("alarm 1 set again for " + new Date(shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime));

        // The player taps it: the game's activity starts with the notification's intent.
        notification.contentIntent.send();
        Intent opened = shadowOf(UnityPlayer.currentActivity.getApplication()).getNextStartedActivity();
        // Robolectric only records a started activity; building one with that intent makes it
        // UnityPlayer.currentActivity, which GetIntent reads.
        Robolectric.buildActivity(UnityMainActivity.class, opened).setup();
        System.out.println("tap opens " + opened.getComponent().getClassName()
                + ", GetIntent(\"notification_source\") = " + UnityNotification.GetIntent("notification_source"));
        UnityNotification.ClearIntent();
        // Without this the daily repeat of alarm 1 stays scheduled and could be the alarm taken
        // below for notification 2.
        UnityNotification.CancelNotification(1);

        // An item's picture, saved by the game.
        File image = new File(context.getFilesDir(), "sword.png");
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 90, 200));
        try (FileOutputStream out = new FileOutputStream(image)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The draw-overlays grant is the user's, made in the settings screen that OpenSettings
        // opens; Robolectric's setting stands in for it here.
        ShadowSettings.setCanDrawOverlays(true);
        // A repeat of 0 is a one-shot; the text colour needs the leading '#'.
        UnityNotification.SetNotificationWithImage(2, 0, hour, minute, 0, "Sale", "The sword is half price", "", image.getPath(), "#1565C0", "sale");
        alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        System.out.println("alarm 2 set for " + new Date(alarm.triggerAtTime));
        fire(alarm);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // The activity's own window is a DecorView, a subclass, so the class is compared
            // exactly.
            if (view.getClass() == FrameLayout.class) {
                FrameLayout overlay = (FrameLayout) view;
                WindowManager.LayoutParams window = (WindowManager.LayoutParams) overlay.getLayoutParams();
                System.out.println("overlay window: full width, " + window.height + " px high at y " + window.y
                        + ", text \"" + ((TextView) overlay.getChildAt(2)).getText() + "\"");
            }
        }
        // While the overlay is shown nothing is posted, so this prints false.
        System.out.println("notification 2 in the status bar: " + (shadowOf(notificationManager).getNotification(2) != null));
        UnityNotification.CleanAllNotifications();
    }

    private static void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // The broadcast waits on the main looper; idling delivers it to the receiver before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Robolectric tests that drive UnityNotification's public static methods the way Unity would, then
 * read back the Android state they leave through Robolectric shadows: the alarm schedule, the
 * posted notifications, the overlay windows and the activities started. setUp runs before each
 * test and fills the shared fields, including one captured Calendar from which every hour, minute
 * and expected trigger time is derived. Alarms never fire by themselves here; a test fires them
 * with fireNextAlarm, which sends the alarm's PendingIntent and drains the main looper, so
 * anything a test checks after firing has already been processed. Helpers build on each other:
 * showOverlay schedules, fires and returns the single overlay window that the touch and click
 * tests then act on.
 */
package com.zenbevio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each job of ../shared/jobs.md as Unity and Android start it: the stand-in UnityMainActivity
 * makes itself UnityPlayer.currentActivity, the public static methods are called, and an alarm
 * fires by sending its PendingIntent, which the manifest's receiver gets.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {

    /**
     * An asset path passed as-is as the image in most overlay tests, where it yields an overlay;
     * one test copies the asset into the files directory instead, so a plain file path is checked
     * too.
     */
    private static final String ITEM_IMAGE = "AppYeast/UnityNotification/image_close.png";

    /**
     * Set fresh by setUp for each test.
     */
    private Application app;
    /** Read once, so that a test's hours and minutes and its expected times agree. */
    private Calendar now;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        // Runs the activity through onCreate before any plug-in call, so
        // UnityPlayer.currentActivity is already set when the plug-in methods are called.
        Robolectric.buildActivity(UnityMainActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        // Every time helper derives from this single reading, so a test's arguments and its
        // expected trigger time cannot drift apart.
        now = Calendar.getInstance();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Calendar in(int minutes) {
        // Cloned so that now stays unchanged; Calendar.add carries over hours and days, so with
        // now at 23:30, in(60) is 00:30 on the next day.
        Calendar calendar = (Calendar) now.clone();
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    /** The start of the minute that lies the given minutes from now, plus days. */
    private long minuteFromNow(int minutes, int days) {
        Calendar calendar = in(minutes);
        // The plug-in is only given an hour and a minute, so the expected trigger drops seconds
        // and milliseconds: with now at 10:15:42.300, minuteFromNow(60, 0) is 11:15:00.000 today
        // and minuteFromNow(60, 2) is the same time two days later.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTimeInMillis();
    }

    /**
     * With now at 10:15, hourIn(60) is 11 and minuteIn(60) is 15.
     */
    private int hourIn(int minutes) {
        return in(minutes).get(Calendar.HOUR_OF_DAY);
    }

    private int minuteIn(int minutes) {
        return in(minutes).get(Calendar.MINUTE);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    /**
     * The Intent stored in the alarm's PendingIntent, which carries the extras the plug-in
     * attached, such as title, notification_source and repeat_time.
     */
    private static Intent extras(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** As AlarmManager does at the trigger time: the alarm leaves the schedule, its intent is sent. */
    private void fireNextAlarm() throws Exception {
        // Robolectric does not wait for the trigger time; the alarm is sent at once, whatever time
        // it was set for.
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        alarm.operation.send();
        // Draining the main looper delivers the broadcast, so the receiver has already run when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void schedule(int id, String source) {
        // One hour ahead with 0 days; the fifth argument 0 makes a one-shot alarm, while the -1 in
        // the repeat test makes a daily one.
        UnityNotification.SetNotification(id, 0, hourIn(60), minuteIn(60), 0, "Title " + id, "Message " + id, "Ticker", source);
    }

    private void scheduleWithImage(String image, String textColor) {
        // Id 7 and source "overlay" are fixed; the overlay tests look up notification 7 and expect
        // the "overlay" source on a tap.
        UnityNotification.SetNotificationWithImage(7, 0, hourIn(60), minuteIn(60), 0, "Title", "Message", "", image, textColor, "overlay");
    }

    private List<FrameLayout> overlays() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<FrameLayout> overlays = new ArrayList<>();
        // getViews lists every view added to the window manager, the activity's window included.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // The activity's own window is a DecorView, a subclass.
            if (view.getClass() == FrameLayout.class) {
                overlays.add((FrameLayout) view);
            }
        }
        return overlays;
    }

    /**
     * Asserts exactly one overlay, so a test that calls this twice must clean up in between, as
     * the text-colour checks do with CleanAllNotifications.
     */
    private FrameLayout showOverlay(String image, String textColor) throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        scheduleWithImage(image, textColor);
        fireNextAlarm();
        assertEquals(1, overlays().size());
        return overlays().get(0);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime; the event goes straight to the
        // view, with coordinates in the view's own space.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private Intent nextStartedActivity() {
        // Returns and removes the next recorded start, or null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The id doubles as the PendingIntent's request code; a window length of 0 means an exact
     * alarm.
     */
    @Test
    public void scheduleSetsAnExactWakeUpAlarmUnderTheId() {
        UnityNotification.SetNotification(3, 0, hourIn(60), minuteIn(60), 0, "Title", "Message", "Ticker", "daily");

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(minuteFromNow(60, 0), alarm.triggerAtTime);
        assertEquals(0, alarm.getWindowLengthMs());
        assertEquals(3, shadowOf(alarm.operation).getRequestCode());
        assertEquals("daily", extras(alarm).getStringExtra("notification_source"));
    }

    /**
     * With now at 10:15:42, a 10:16 target lies only 18 s away, so ids 1 and 3 fire at 10:16
     * tomorrow.
     */
    @Test
    public void fireTimeFollowsAfterDaysAndTheOneMinuteRule() {
        // The next minute is less than a minute away, so it moves to tomorrow.
        UnityNotification.SetNotification(1, 0, hourIn(1), minuteIn(1), 0, "T", "M", "", "s");
        // A positive day count is added as given: id 2 fires three days ahead, with no extra day
        // for the one-minute rule.
        UnityNotification.SetNotification(2, 3, hourIn(1), minuteIn(1), 0, "T", "M", "", "s");
        // A negative day count lands on the same time as 0 days.
        UnityNotification.SetNotification(3, -2, hourIn(1), minuteIn(1), 0, "T", "M", "", "s");
        // The same id again replaces the pending alarm and its extras.
        UnityNotification.SetNotification(1, 0, hourIn(1), minuteIn(1), 0, "Later", "M", "", "s");

        // Three alarms, not four, because the second call for id 1 replaced the first.
        assertEquals(3, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            int id = shadowOf(alarm.operation).getRequestCode();
            long expected = id == 2 ? minuteFromNow(1, 3) : minuteFromNow(1, 1);
            assertEquals("id " + id, expected, alarm.triggerAtTime);
            if (id == 1) {
                assertEquals("Later", extras(alarm).getStringExtra("title"));
            }
        }
    }

    /**
     * The source string travels from the alarm into the posted notification and on into the intent
     * its tap sends.
     */
    @Test
    public void firedAlarmPostsTheNotificationWhoseTapOpensTheGame() throws Exception {
        schedule(4, "daily_reward");
        fireNextAlarm();

        Notification notification = shadowOf(notificationManager).getNotification(4);
        assertNotNull(notification);
        assertEquals("Title 4", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message 4", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", notification.tickerText.toString());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
        // Auto-cancel removes the notification from the status bar when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        notification.contentIntent.send();
        Intent opened = nextStartedActivity();
        assertEquals(UnityMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("daily_reward", opened.getStringExtra("notification_source"));

        // An empty ticker is left out.
        UnityNotification.SetNotification(5, 0, hourIn(60), minuteIn(60), 0, "Title", "Message", "", "s");
        fireNextAlarm();
        assertNull(shadowOf(notificationManager).getNotification(5).tickerText);
        // A later notification leaves the earlier one's tap its own source.
        notification.contentIntent.send();
        // Notification 5 was posted after 4, yet 4's tap intent still carries "daily_reward", so
        // each id's tap keeps its own extras.
        assertEquals("daily_reward", nextStartedActivity().getStringExtra("notification_source"));
    }

    /**
     * The current minute has already begun, so the alarm is set for tomorrow, but fireNextAlarm
     * sends it right away.
     */
    @Test
    public void repeatingNotificationIsSetAgainForTheNextDayAndOneShotIsNot() throws Exception {
        // Fired in the minute it was set for, as the alarm does.
        UnityNotification.SetNotification(6, 0, hourIn(0), minuteIn(0), -1, "Title", "Message", "", "s");
        fireNextAlarm();

        assertNotNull(shadowOf(notificationManager).getNotification(6));
        assertEquals(1, alarms().size());
        // Fired in its own minute, the repeat lands on the same minute tomorrow; the example run,
        // firing an hour early, sees it land later today.
        assertEquals(minuteFromNow(0, 1), alarms().get(0).triggerAtTime);
        // The -1 argument is stored as a one-day interval in the alarm's extras.
        assertEquals(AlarmManager.INTERVAL_DAY, extras(alarms().get(0)).getLongExtra("repeat_time", 0));

        // Cancelling 6 clears its re-set alarm, so the emptiness check below covers only the
        // one-shot id 8.
        UnityNotification.CancelNotification(6);
        UnityNotification.SetNotification(8, 0, hourIn(0), minuteIn(0), 0, "Title", "Message", "", "s");
        fireNextAlarm();

        assertNotNull(shadowOf(notificationManager).getNotification(8));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void imageNotificationShowsAnOverlayInsteadOfTheStatusBar() throws Exception {
        File image = new File(app.getFilesDir(), "item.png");
        // Copied from the assets into a real file, so the overlay also loads from an ordinary
        // filesystem path.
        java.nio.file.Files.copy(app.getAssets().open(ITEM_IMAGE), image.toPath());
        FrameLayout overlay = showOverlay(image.getPath(), "#ff0000");

        // While the overlay is shown, nothing is posted to the status bar.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.width);
        assertEquals(0, window.y);
        // Child order: 0 is the background that takes touches, 1 the item image, 2 the message, 3
        // the close button.
        assertTrue(overlay.getChildAt(0) instanceof ImageView);
        assertNotNull(((ImageView) overlay.getChildAt(1)).getDrawable());
        TextView text = (TextView) overlay.getChildAt(2);
        assertEquals("Message", text.getText().toString());
        // The message is a Spanned string with a bold StyleSpan, not a bold typeface on the
        // TextView.
        StyleSpan[] bold = ((Spanned) text.getText()).getSpans(0, text.length(), StyleSpan.class);
        assertEquals(android.graphics.Typeface.BOLD, bold[0].getStyle());
        // "#ff0000" parses to Color.RED.
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertTrue(overlay.getChildAt(3) instanceof Button);
    }

    @Test
    public void overlayFallsBackToTheStatusBarAndKeepsTheDefaultTextColour() throws Exception {
        // Without the draw-overlays grant.
        ShadowSettings.setCanDrawOverlays(false);
        // Without the grant the notification is posted to the status bar and no window is added.
        scheduleWithImage(ITEM_IMAGE, "#ff0000");
        fireNextAlarm();
        assertNotNull(shadowOf(notificationManager).getNotification(7));
        assertTrue(overlays().isEmpty());

        // With an image that does not load.
        notificationManager.cancelAll();
        ShadowSettings.setCanDrawOverlays(true);
        // A file that does not exist gives the status-bar notification too; the earlier one was
        // removed by cancelAll, so this one is new.
        scheduleWithImage(new File(app.getFilesDir(), "missing.png").getPath(), "");
        fireNextAlarm();
        assertNotNull(shadowOf(notificationManager).getNotification(7));
        assertTrue(overlays().isEmpty());

        // A new TextView's colour is the default the overlay should keep when the colour string
        // gives none.
        int defaultColour = new TextView(app).getCurrentTextColor();
        // An empty string, the text "null" and a hex value without '#' all leave the default
        // colour; CleanAllNotifications between them removes the previous overlay so showOverlay
        // again finds exactly one.
        assertEquals(defaultColour, ((TextView) showOverlay(ITEM_IMAGE, "").getChildAt(2)).getCurrentTextColor());
        UnityNotification.CleanAllNotifications();
        assertEquals(defaultColour, ((TextView) showOverlay(ITEM_IMAGE, "null").getChildAt(2)).getCurrentTextColor());
        UnityNotification.CleanAllNotifications();
        assertEquals(defaultColour, ((TextView) showOverlay(ITEM_IMAGE, "ff0000").getChildAt(2)).getCurrentTextColor());
    }

    /**
     * A 10 px move in x and in y between down and up still counts as a tap.
     */
    @Test
    public void tapOnTheOverlayOpensTheGameAndRemovesIt() throws Exception {
        View background = showOverlay(ITEM_IMAGE, "").getChildAt(0);
        touch(background, MotionEvent.ACTION_DOWN, 100, 50);
        touch(background, MotionEvent.ACTION_MOVE, 110, 60);
        touch(background, MotionEvent.ACTION_UP, 110, 60);

        Intent opened = nextStartedActivity();
        assertEquals(UnityMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("overlay", opened.getStringExtra("notification_source"));
        assertTrue(overlays().isEmpty());
    }

    /**
     * An 11 px vertical move counts as a drag: the window's y grows by the same 11 px and no
     * activity starts.
     */
    @Test
    public void dragMovesTheOverlayAndCloseRemovesIt() throws Exception {
        FrameLayout overlay = showOverlay(ITEM_IMAGE, "");
        View background = overlay.getChildAt(0);
        touch(background, MotionEvent.ACTION_DOWN, 100, 50);
        touch(background, MotionEvent.ACTION_MOVE, 100, 61);
        touch(background, MotionEvent.ACTION_UP, 100, 61);

        assertNull(nextStartedActivity());
        assertEquals(11, ((WindowManager.LayoutParams) overlay.getLayoutParams()).y);
        assertEquals(1, overlays().size());

        overlay.getChildAt(3).performClick();
        assertTrue(overlays().isEmpty());
        // Cleaning again after the close button has removed the overlay leaves nothing and does
        // not fail.
        UnityNotification.CleanAllNotifications();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void cancelRemovesOnlyThatIdsAlarm() {
        schedule(1, "a");
        schedule(2, "b");

        UnityNotification.CancelNotification(1);

        assertEquals(1, alarms().size());
        assertEquals(2, shadowOf(alarms().get(0).operation).getRequestCode());
    }

    @Test
    public void cleanRemovesOneNotificationAndCleanAllRemovesEverything() throws Exception {
        schedule(1, "a");
        fireNextAlarm();
        schedule(2, "b");
        fireNextAlarm();
        showOverlay(ITEM_IMAGE, "");

        // CleanNotification clears only the posted status-bar entry for that id.
        UnityNotification.CleanNotification(1);
        assertNull(shadowOf(notificationManager).getNotification(1));
        assertNotNull(shadowOf(notificationManager).getNotification(2));

        // Clears every posted notification and removes the overlay window as well.
        UnityNotification.CleanAllNotifications();
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void getIntentReadsTheSourceOfTheTapAndClearIntentEmptiesIt() throws Exception {
        schedule(4, "daily_reward");
        fireNextAlarm();
        shadowOf(notificationManager).getNotification(4).contentIntent.send();
        // The activity built from the tap intent becomes the current activity, and GetIntent reads
        // its extras.
        Robolectric.buildActivity(UnityMainActivity.class, nextStartedActivity()).setup();

        assertEquals("daily_reward", UnityNotification.GetIntent("notification_source"));
        UnityNotification.ClearIntent();
        assertNull(UnityNotification.GetIntent("notification_source"));
    }

    @Test
    public void areNotificationsEnabledFollowsTheUsersChoice() {
        // Robolectric reports notifications as enabled until the test turns them off.
        assertTrue(UnityNotification.AreNotificationsEnabled());
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(UnityNotification.AreNotificationsEnabled());
    }

    @Test
    public void openNotificationSettingsOpensTheAppsNotificationSettings() {
        UnityNotification.OpenNotificationSettings();

        Intent opened = nextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        // The plug-in passes the package name and uid as the extras "app_package" and "app_uid".
        assertEquals(app.getPackageName(), opened.getStringExtra("app_package"));
        assertEquals(app.getApplicationInfo().uid, opened.getIntExtra("app_uid", -1));
    }

    @Test
    public void openNotificationSettingsFallsBackToTheAppDetails() {
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new android.content.pm.ActivityInfo();
        resolveInfo.activityInfo.packageName = "com.android.settings";
        resolveInfo.activityInfo.name = "AppDetails";
        // Only the app-details intent resolves to an activity; with checkActivities on, starting
        // the notification-settings intent fails, so the recorded start is the fallback.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, resolveInfo);
        shadowOf(app).checkActivities(true);

        UnityNotification.OpenNotificationSettings();

        Intent opened = nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals(details.getData(), opened.getData());
    }

    @Test
    public void openSettingsOpensTheAppDetails() {
        UnityNotification.OpenSettings();

        Intent opened = nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The details screen is targeted by a "package:" URI carrying the app's own package name.
        assertEquals("package:" + app.getPackageName(), opened.getData().toString());
    }
}

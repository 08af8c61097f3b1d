/*
 * Schedules local notifications with AlarmManager and shows them when the alarm broadcast comes
 * back to this same receiver. The static SetNotification entry points work out the next fire time
 * and put every display value into the broadcast Intent as extras. onReceive reads those extras
 * back and re-arms the alarm when a repeat value was stored. It then either shows a floating
 * overlay window with an image, bold message text and a close button, or posts an ordinary
 * status-bar notification. The remaining static methods cancel alarms, clear shown notifications
 * and overlays, read or reset the launch Intent's extras and open settings pages, while a static
 * list and static drag fields keep state across calls.
 */
package com.zenbevio.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Receiver named by every alarm Intent built here; the alarm id doubles as the PendingIntent
 * request code and the NotificationManager id.
 */
public class UnityNotification extends BroadcastReceiver {

    /**
     * Overlay layouts currently added to the WindowManager, so CleanAllNotifications can remove
     * them; null until the first overlay is shown.
     */
    private static List<FrameLayout> notifyLayouts;

    public static void SetNotification(int id, int afterDays, int fireHour, int fireMinute, long repeatTime, String title, String message, String ticker, String source) {
        SetNotification(UnityPlayer.currentActivity, id, afterDays, fireHour, fireMinute, repeatTime, title, message, ticker, "", "", source);
    }

    public static void SetNotificationWithImage(int id, int afterDays, int fireHour, int fireMinute, long repeatTime, String title, String message, String ticker, String notificationImage, String textColor, String source) {
        SetNotification(UnityPlayer.currentActivity, id, afterDays, fireHour, fireMinute, repeatTime, title, message, ticker, notificationImage, textColor, source);
    }

    /**
     * A negative afterDays counts as zero. The fire time is today at fireHour:fireMinute plus
     * afterDays, moved one more day ahead when it falls less than a minute from now. For example,
     * at 10:00 with afterDays 0 and 9:30, the time has passed and it becomes tomorrow at 9:30; at
     * 10:00 with afterDays 2 and 20:00 it becomes the day after tomorrow at 20:00.
     */
    private static void SetNotification(Context context, int id, int afterDays, int fireHour, int fireMinute, long repeatTime, String title, String message, String ticker, String notificationImage, String textColor, String notificationSource) {
        int days = 0;

        if (afterDays >= 0) {
            days = afterDays;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, fireHour);
        calendar.set(Calendar.MINUTE, fireMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, days);

        long currentTime = System.currentTimeMillis();
        if (calendar.getTimeInMillis() < currentTime + DateUtils.MINUTE_IN_MILLIS) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        Intent notificationIntent = new Intent(context, UnityNotification.class);
        notificationIntent.putExtra("ticker", ticker);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("notification_image", notificationImage);
        notificationIntent.putExtra("text_color", textColor);
        notificationIntent.putExtra("notification_source", notificationSource);
        notificationIntent.putExtra("id", id);

        // A negative repeatTime becomes one day and zero leaves the extra out. onReceive only
        // re-arms when this extra is positive, and it re-arms for the next fireHour:fireMinute, so
        // the stored value itself decides only whether the alarm repeats.
        if (repeatTime < 0) {
            repeatTime = AlarmManager.INTERVAL_DAY;
        }

        if (repeatTime > 0) {
            notificationIntent.putExtra("repeat_time", repeatTime);
        }

        // Hour and minute travel with the Intent because onReceive needs them to compute the next
        // occurrence when it re-arms.
        notificationIntent.putExtra("fire_hour", fireHour);
        notificationIntent.putExtra("fire_minute", fireMinute);

        SetNotification(context, calendar, id, notificationIntent);
    }

    /**
     * Picks the alarm call by API level: before KitKat set() is used, from KitKat setExact() gives
     * exact timing, and from M setExactAndAllowWhileIdle() also fires during Doze. With request
     * code id and FLAG_UPDATE_CURRENT, scheduling the same id again matches the existing
     * PendingIntent, replaces its extras and moves its alarm.
     */
    private static void SetNotification(Context context, Calendar calendar, int id, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        } else if (SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Rebuilds a PendingIntent with the same component and request code as SetNotification.
     * PendingIntent matching ignores extras, so this finds the scheduled alarm and cancels it. A
     * notification that is already showing stays up; CleanNotification removes that.
     */
    public static void CancelNotification(int id) {
        Activity activity = UnityPlayer.currentActivity;

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, UnityNotification.class);
        PendingIntent sender = PendingIntent.getBroadcast(activity, id, intent, 0);
        alarmManager.cancel(sender);
    }

    public static void CleanNotification(int id) {
        NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Removes every status-bar notification of the app, then removes each tracked overlay that is
     * still attached to a window (non-null parent). A failure to remove one overlay is logged and
     * does not stop the others.
     */
    public static void CleanAllNotifications() {
        NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        if (notifyLayouts == null || notifyLayouts.isEmpty()) {
            return;
        }

        WindowManager windowManager = (WindowManager) UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        for (FrameLayout notifyFrameLayout : notifyLayouts) {
            if (notifyFrameLayout == null || notifyFrameLayout.getParent() == null) {
                continue;
            }

            try {
                windowManager.removeView(notifyFrameLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a string extra from the activity's current Intent, such as the notification_source
     * that onReceive puts on the Intent that launches the app. It returns null when the extra is
     * absent.
     */
    public static String GetIntent(String key) {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = activity.getIntent();
        return intent.getStringExtra(key);
    }

    /**
     * Replaces the activity's Intent with an empty one, so later GetIntent calls return null
     * instead of reporting the same notification source again.
     */
    public static void ClearIntent() {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent();
        activity.setIntent(intent);
    }

    public static boolean AreNotificationsEnabled() {
        return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
    }

    /**
     * If no activity handles the notification-settings action, startActivity throws and the catch
     * opens the app details page instead.
     */
    public static void OpenNotificationSettings() {
        try {
            // Open the app's notification settings page:
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", UnityPlayer.currentActivity.getPackageName());
            intent.putExtra("app_uid", UnityPlayer.currentActivity.getApplicationInfo().uid);
            UnityPlayer.currentActivity.startActivity(intent);
        } catch (Exception e) {
            // Fall back to the app details page:
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
            intent.setData(uri);
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    public static void OpenSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
    @Override
    public void onReceive(Context context, Intent intent) {

        // Reads back the extras that SetNotification stored. id defaults to 0 and repeat_time
        // defaults to 0, which means no re-arm.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String ticker = intent.getStringExtra("ticker");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        String source = intent.getStringExtra("notification_source");
        String imageUrl = intent.getStringExtra("notification_image");
        String textColor = intent.getStringExtra("text_color");
        int id = intent.getIntExtra("id", 0);

        // Re-arming with afterDays 0 at fire time lands on today's time, which is less than a
        // minute from now, so the alarm normally moves to the same time tomorrow.
        long repeatTime = intent.getLongExtra("repeat_time", 0);
        if (repeatTime > 0) {
            int fireHour = intent.getIntExtra("fire_hour", 0);
            int fireMinute = intent.getIntExtra("fire_minute", 0);

            SetNotification(context, id, 0, fireHour, fireMinute, repeatTime, title, message, ticker, imageUrl, textColor, source);
        }

        // Resolves the launch activity by class name at runtime. If the class is missing,
        // notifyIntent is left as an empty Intent with no target component.
        Class<?> cls = null;
        String mainActivityName = "com.unity3d.player.UnityMainActivity";

        try {
            cls = Class.forName(mainActivityName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        final Intent notifyIntent = cls == null ? new Intent() : new Intent(context, cls);
        // The source travels to the launched activity, where GetIntent("notification_source") can
        // read it.
        notifyIntent.putExtra("notification_source", source);

        // The overlay path runs only when an image path is given, overlays are allowed (always
        // before M, from M only with canDrawOverlays) and the image decodes. Otherwise control
        // falls through to the status-bar notification.
        if (!IsNullOrEmpty(imageUrl)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
                Bitmap bitmap = GetBitmap(imageUrl, context);
                if (bitmap != null) {
                    final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    float windowWidth = metrics.widthPixels;

                    final FrameLayout notifyLayout = new FrameLayout(context);

                    ImageView bgImageView = new ImageView(context);
                    Bitmap bgBitmap = GetBitmapFromAssets("AppYeast/UnityNotification/image_bg.png", context);

                    // The background is scaled to the full screen width, and every other element
                    // is scaled by the same factor. For example, a 1080 px screen and a 540x200
                    // background give a scale of 2 and a 1080x400 background.
                    float bgScale = windowWidth / bgBitmap.getWidth();

                    bgImageView.setImageBitmap(bgBitmap);
                    bgImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    FrameLayout.LayoutParams bgLayoutParams = new FrameLayout.LayoutParams((int) (bgBitmap.getWidth() * bgScale), (int) (bgBitmap.getHeight() * bgScale), Gravity.CENTER);
                    notifyLayout.addView(bgImageView, bgLayoutParams);

                    // The background's scaled size sets the overlay's size, and the window height
                    // below uses the same value.
                    int windowFrameLayoutWidth = bgLayoutParams.width;
                    int windowFrameLayoutHeight = bgLayoutParams.height;

                    {
                        ImageView imageView = new ImageView(context);
                        imageView.setImageBitmap(bitmap);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (bitmap.getWidth() * bgScale), (int) (bitmap.getHeight() * bgScale), Gravity.TOP | Gravity.LEFT);
                        // Centres the image in the left half of the screen; for example, with a
                        // 1080 px width and a 300 px wide image the margin is (540-300)/2 = 120.
                        // The top margin centres it in the space below a 30dp top band: with
                        // height 400, 30dp = 60 px and image 200, it is (400-60-200)/2+60 = 130.
                        layoutParams.leftMargin = (int) (((windowWidth / 2) - layoutParams.width) / 2);
                        layoutParams.topMargin = (int) (windowFrameLayoutHeight - ConvertDpToPixel(30, context) - layoutParams.height) / 2 + (int) ConvertDpToPixel(30, context);
                        notifyLayout.addView(imageView, layoutParams);
                    }

                    {
                        TextView textView = new TextView(context);
                        if (!IsNullOrEmpty(textColor)) {
                            // parseColor throws IllegalArgumentException for a string it cannot
                            // parse, such as a missing '#'; the text then keeps its default colour.
                            try {
                                textView.setTextColor(Color.parseColor(textColor));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                        // The message is wrapped in bold tags and parsed as HTML, so any markup
                        // inside the message is interpreted too.
                        textView.setText(Html.fromHtml(String.format("<b>%s</b>", message)));
                        textView.setTextSize(18);

                        // The text fills the right half of the overlay, starting 40dp from the
                        // top, with its height reduced by the 30dp band.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(windowFrameLayoutWidth / 2, windowFrameLayoutHeight - (int) ConvertDpToPixel(30, context), Gravity.TOP | Gravity.RIGHT);
                        layoutParams.rightMargin = (int) ConvertDpToPixel(5, context);
                        layoutParams.topMargin = (int) ConvertDpToPixel(40, context);
                        notifyLayout.addView(textView, layoutParams);
                    }

                    {
                        Button button = new Button(context);
                        Bitmap closeBitmap = GetBitmapFromAssets("AppYeast/UnityNotification/image_close.png", context);
                        // The same asset is loaded twice: as a Drawable for the button face and as
                        // a Bitmap, only to size the button with bgScale.
                        Drawable buttonDrawable = GetDrawableFromAssets("AppYeast/UnityNotification/image_close.png", context);
                        button.setBackground(buttonDrawable);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closing detaches the window and untracks it, so
                                // CleanAllNotifications does not try to remove it again.
                                windowManager.removeView(notifyLayout);
                                RemoveFrameLayout(notifyLayout);
                            }
                        });
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (closeBitmap.getWidth() * bgScale), (int) (closeBitmap.getHeight() * bgScale), Gravity.TOP | Gravity.RIGHT);
                        layoutParams.topMargin = (int) ConvertDpToPixel(5, context);
                        layoutParams.rightMargin = (int) ConvertDpToPixel(5, context);
                        notifyLayout.addView(button, layoutParams);
                    }

                    // The overlay spans the full width and is as tall as the scaled background.
                    // TYPE_SYSTEM_ALERT requires the overlay permission checked above,
                    // FLAG_NOT_FOCUSABLE sends key input to the windows underneath, and
                    // TRANSLUCENT lets transparent pixels show through.
                    final WindowManager.LayoutParams notifyLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, windowFrameLayoutHeight,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                    notifyLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    notifyLayoutParams.x = 0;
                    notifyLayoutParams.y = 0;

                    bgImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    // Drag vertically to move the overlay; a tap without movement opens the app
                    bgImageView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // Drag state lives in static fields, so all overlays share one gesture
                            // at a time; each new press resets it.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                dragDownY = dragLastY = (int) event.getRawY();
                                dragDownX = dragLastX = (int) event.getRawX();
                                dragIsMove = false;
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                int y = (int) event.getRawY();
                                int x = (int) event.getRawX();

                                final int dragThreshold = 10;

                                int dy = y - dragLastY;
                                int dx = x - dragLastX;

                                // A move of more than 10 px on either axis counts as a drag and
                                // cancels the tap. Only a vertical step over 10 px moves the
                                // window: with the last Y at 100 and the new Y at 115, y grows by
                                // 15.
                                if (Math.abs(dx) > dragThreshold || Math.abs(dy) > dragThreshold) {
                                    dragIsMove = true;
                                    dragLastY = y;
                                    dragLastX = x;

                                    if (Math.abs(dy) > dragThreshold) {
                                        notifyLayoutParams.y += dy;
                                        windowManager.updateViewLayout(notifyLayout, notifyLayoutParams);
                                    }
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (!dragIsMove) {
                                    // NEW_TASK is needed because the activity is started from a
                                    // receiver context rather than an activity.
                                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(notifyIntent);
                                    windowManager.removeView(notifyLayout);
                                    RemoveFrameLayout(notifyLayout);
                                }
                            }
                            // Returning true consumes every event, so the view's own touch and
                            // click handling never runs.
                            return true;
                        }
                    });

                    windowManager.addView(notifyLayout, notifyLayoutParams);
                    // Tracking happens after addView, so only overlays that were actually attached
                    // are recorded.
                    AddFrameLayout(notifyLayout);

                    // The overlay makes no sound of its own, so the default notification ringtone
                    // is played by hand; any failure is logged and the overlay stays up.
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(context, notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Returning here skips the status-bar notification, so the user sees only one
                    // of the two forms.
                    return;
                }
            }
        }

        // The request code is the notification id, so each notification's tap keeps its own
        // notification_source; FLAG_UPDATE_CURRENT swaps the extras when the same id posts again.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping opens notifyIntent, and auto-cancel dismisses the notification on that tap.
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(contentIntent)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(message);

        PackageManager pm = context.getPackageManager();
        try {
            // The small icon is the application's own icon. If the package lookup fails, the
            // method returns and no notification is posted.
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int icon = appInfo.icon;
            builder.setSmallIcon(icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        Resources res = context.getResources();
        // The large icon is looked up by the drawable name app_icon in the app's package.
        builder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier("app_icon", "drawable", context.getPackageName())));

        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Notification notification = builder.getNotification();
        // Posting with an id already shown replaces that notification, and CleanNotification(id)
        // removes it.
        notificationManager.notify(id, notification);
    }

    /**
     * Lazily creates the list and ignores a layout that is already tracked, so each overlay
     * appears at most once.
     */
    private static void AddFrameLayout(FrameLayout frameLayout) {
        if (notifyLayouts == null) {
            notifyLayouts = new ArrayList<>();
        }

        if (!notifyLayouts.contains(frameLayout)) {
            notifyLayouts.add(frameLayout);
        }
    }

    private static void RemoveFrameLayout(FrameLayout frameLayout) {
        if (notifyLayouts == null) {
            return;
        }

        if (notifyLayouts.contains(frameLayout)) {
            notifyLayouts.remove(frameLayout);
        }
    }

    /**
     * Paths with the same prefix as the bundled overlay images are read from the APK assets; any
     * other string is opened as a file path.
     */
    private static Bitmap GetBitmap(String url, Context context) {
        return url.startsWith("AppYeast")
                ? GetBitmapFromAssets(url, context)
                : GetBitmapFromInternalStorage(url);
    }

    /**
     * Returns null and logs under the tag "unity" when the file cannot be opened or read.
     * decodeStream also yields null for data that is not an image.
     */
    private static Bitmap GetBitmapFromInternalStorage(String iconPath) {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            File f = new File(iconPath);
            inputStream = new FileInputStream(f);

            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception e) {
            Log.e("unity", "GetBitmapFromInternalStorage File does not exist! " + iconPath);
        }
        return bitmap;
    }

    // 从assets中读取图片
    private static Bitmap GetBitmapFromAssets(String fileName, Context context){
        // Returns null when the asset is missing or unreadable; the error is logged under the tag
        // "unity".
        Bitmap image = null;
        try{
            AssetManager am = context.getAssets();
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch(Exception e){
            Log.e("unity", "GetBitmapFromAssets File does not exist! " + fileName);
        }
        return image;
    }

    // 从assets中读取图片
    private static Drawable GetDrawableFromAssets(String fileName, Context context){
        // Same lookup as GetBitmapFromAssets, but it builds a Drawable so the asset can serve as a
        // view background.
        Drawable drawable = null;
        try{
            AssetManager am = context.getAssets();
            InputStream is = am.open(fileName);
            drawable = Drawable.createFromStream(is, null);
            is.close();
        }
        catch(Exception e){
            Log.e("unity", "GetDrawableFromAssets File does not exist! " + fileName);
        }
        return drawable;
    }

    private static float ConvertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline; for example, 30dp at 320 dpi is 60 px.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    private static boolean IsNullOrEmpty(String s) {
        // The literal text "null" also counts as empty, so such a value never selects the overlay
        // path or a text colour.
        return s == null || s.isEmpty() || s.equals("null");
    }

    /**
     * Shared drag state: the last* values are where the window was last moved from, and dragIsMove
     * decides on release whether the gesture was a tap.
     */
    private static int dragDownY = 0;
    private static int dragLastY = 0;

    private static int dragDownX = 0;
    private static int dragLastX = 0;

    private static boolean dragIsMove = false;
    private static WindowManager windowManager;
}

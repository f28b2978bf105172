/*
 * Schedules local notifications from Unity through AlarmManager and shows them when the alarm
 * fires. SetNotification clears any alarm already set for the id, makes sure the notification
 * channel exists, then sets an RTC_WAKEUP alarm whose broadcast intent carries title, message, id
 * and bundle back to this receiver. onReceive reads those extras, builds a notification whose tap
 * opens LocalNotificationLauncher with the same id, and posts it under that id, so a later
 * notification with the same id replaces the shown one. The static methods need
 * UnityPlayer.currentActivity to be set, while onReceive uses only the context it is given.
 */
package games.loop.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.unity3d.player.UnityPlayer;

public class LocalNotification extends BroadcastReceiver
{
    /**
     * Channel id used both for the channel and for the builder in onReceive; PushNotification uses
     * the same string, so both kinds of notification share one channel and its settings.
     */
    private static String channel = "loop_games";
    /**
     * Android reads this as a pattern of wait then vibrate: 500 ms of silence, then 500 ms of
     * vibration.
     */
    private static long[] vibration = { 500, 500 };
    /**
     * Does nothing below API 26, where channels do not exist. It runs on every schedule, and the
     * platform treats creating an existing channel id as an update of its name and description
     * rather than a second channel.
     */
    private static void CreateNotificationChannel()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }
        Activity a = UnityPlayer.currentActivity;
        NotificationManager nm = (NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel c = new NotificationChannel(channel, "Game Studio", NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription("We make good casual games.");
        c.enableLights(true);
        c.setLightColor(Color.BLUE);
        c.enableVibration(true);
        c.setVibrationPattern(vibration);
        nm.createNotificationChannel(c);
    }

    /**
     * delayMillis is counted from now, so 60000 fires about a minute after the call; the id serves
     * as the alarm's request code and as the shown notification's id.
     */
    public static void SetNotification(String bundle, int id, long delayMillis, String title, String text)
    {
        // Clears any earlier alarm with this id before the new one is set.
        CancelPendingNotification(id);
        CreateNotificationChannel();

        Activity a = UnityPlayer.currentActivity;
        Intent intent = new Intent(a, LocalNotification.class);
        intent.putExtra("title", title);
        intent.putExtra("message", text);
        intent.putExtra("id", id);
        intent.putExtra("bundle", bundle);
        AlarmManager manager = (AlarmManager)a.getSystemService(Context.ALARM_SERVICE);
        // Intent extras do not count when PendingIntents are matched, so the request code id is
        // what keeps alarms apart; the same id reuses one PendingIntent and FLAG_UPDATE_CURRENT
        // swaps in the new extras.
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, PendingIntent.getBroadcast(a, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing id reads as 0.
        int id = intent.getIntExtra("id", 0);
        String bundle = intent.getStringExtra("bundle");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        Boolean vibrate = true;

        // Setup
        Resources r = context.getResources();
        Intent notificationIntent = new Intent(context, LocalNotificationLauncher.class);
        notificationIntent.putExtra("id", id);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);
        // The id is the request code, so each notification's tap hands the launcher its own id.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setContentIntent(notificationPendingIntent).setAutoCancel(true).setContentTitle(title).setContentText(message).setTicker(message);
        // Resources are looked up by name at runtime; getIdentifier returns 0 when the name is not
        // found in the app package.
        int iconId = r.getIdentifier("ic_stat_small_icon", "drawable", context.getPackageName());
        builder.setSmallIcon(iconId);
        Bitmap largeIcon = BitmapFactory.decodeResource(r, r.getIdentifier("icon_notification", "mipmap", context.getPackageName()));
        builder.setLargeIcon(largeIcon);
        if (vibrate) builder.setVibrate(vibration);
        // Blue light, 3000 ms on and 3000 ms off.
        if (vibrate) builder.setLights(Color.BLUE, 3000, 3000);

        // The custom layout is applied only from API 26 on; older versions show the standard title
        // and text set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Custom layout for the notification content
            RemoteViews contentView = new RemoteViews(context.getPackageName(), r.getIdentifier("loop_notification", "layout", context.getPackageName()));
            contentView.setTextViewText(r.getIdentifier("loop_notification_text", "id", context.getPackageName()), message);
            contentView.setTextViewText(r.getIdentifier("notif_title", "id", context.getPackageName()), title);
            builder.setCustomContentView(contentView);

        }

        // Send the notification
        nm.notify(id, builder.build());
    }

    /**
     * Rebuilds an Intent for the same receiver with the same request code, which matches the
     * PendingIntent from SetNotification because extras are ignored in the match. It stops only
     * the pending alarm and leaves an already shown notification in place.
     */
    public static void CancelPendingNotification(int notificationId)
    {
        Activity a = UnityPlayer.currentActivity;
        AlarmManager manager = (AlarmManager)a.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(a, LocalNotification.class);
        manager.cancel(PendingIntent.getBroadcast(a, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}

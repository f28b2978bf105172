/*
 * Turns a Firebase push message into a notification. onMessageReceived passes the "message" and
 * "title" data fields to sendNotification, which fills a custom layout and sets a tap action that
 * opens the Unity activity, found by class name; if that class is absent, nothing is shown. Below
 * API 26 it fills a plain Notification with default lights, vibration and sound; from API 26 on it
 * first makes sure the channel exists and uses Notification.Builder. Each notification is posted
 * with id 0, so a new push replaces the one shown before.
 */
package games.loop.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushNotification extends FirebaseMessagingService
{
    /**
     * Same id as LocalNotification's channel, so both share one channel's settings.
     */
    private static String channel = "loop_games";
    private static long[] vibration = { 500, 500 };

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Reads only the data payload; a missing key gives null text in the layout.
        sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("title"));
    }

    private void sendNotification(String messageBody, String titleBody)
    {
        // Dynamically set the launch class
        Class<?> launchClass = null;
        try
        {
            launchClass = Class.forName("com.google.firebase.MessagingUnityPlayerActivity");
        }
        catch (ClassNotFoundException e)
        {}

        if (launchClass == null) return;

        // Setup
        Resources r = getResources();
        Intent intent = new Intent(this, launchClass);
        // If the activity is already in its task, the activities above it are cleared rather than
        // a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT: the tap intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        int iconId = r.getIdentifier("ic_stat_small_icon", "drawable", getPackageName());

        RemoteViews contentView = new RemoteViews(getPackageName(), r.getIdentifier("loop_notification", "layout", getPackageName()));
        contentView.setTextViewText(r.getIdentifier("loop_notification_text", "id", getPackageName()), messageBody);
        contentView.setTextViewText(r.getIdentifier("notif_title", "id", getPackageName()), titleBody);

        // Notify
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Icon, ticker text and a timestamp of 0.
            Notification notification = new Notification(iconId, messageBody, 0);
            notification.contentView = contentView;
            notification.contentIntent = pendingIntent;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notificationManager.notify(0, notification);
        }
        else
        {
            // API 26 requires channels for notifications
            CreateNotificationChannel();

            notificationManager.notify(0, new Notification.Builder(this, channel).setAutoCancel(true)
                    .setSmallIcon(iconId)
                    .setCustomContentView(contentView)
                    .setContentIntent(pendingIntent)
                    .build());
        }
    }

    /**
     * The channel is created only from API 26 on; creating the same id again updates its name and
     * description rather than adding a second channel.
     */
    private void CreateNotificationChannel()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel c = new NotificationChannel(channel, "Game Studio", NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription("We make good casual games.");
        c.enableLights(true);
        c.setLightColor(Color.BLUE);
        c.enableVibration(true);
        c.setVibrationPattern(vibration);
        nm.createNotificationChannel(c);
    }
}

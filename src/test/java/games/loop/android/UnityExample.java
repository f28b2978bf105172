package games.loop.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;

import example.tracker.TrackerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start, not a test: does what a game's scripts do with the plugin, under Robolectric as the
 * Android host, and prints each step. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    @Test
    public void run() throws Exception
    {
        TrackerServer tracker = new TrackerServer();
        System.setProperty("loop.tracker", tracker.url());
        Activity game = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        LoopManagerTest.installPlayServices(game);

        // The game's scripts start the tracker client and wait for InitializeCallback.
        LoopManager loop = new LoopManager(game, "LoopManager", "DEMO", "");
        LoopManagerTest.awaitRequest(tracker, "/audience/fcm.php", 1);
        System.out.println("Unity reads token " + LoopManager.getFCMToken() + " and locale " + LoopManager.getLocale());
        loop.SendAdClick("unityads", "level_end");
        LoopManagerTest.awaitRequest(tracker, "/audience/adclick.php", 1);
        System.out.println("Tracker keeps tokens " + tracker.tokens);

        // A reminder for later, and a second one that the game takes back.
        LocalNotification.SetNotification(game.getPackageName(), 1, 3600000, "Daily reward", "Your reward is ready");
        LocalNotification.SetNotification(game.getPackageName(), 2, 7200000, "Cancelled", "Never shown");
        LocalNotification.CancelPendingNotification(2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager)game.getSystemService(Context.ALARM_SERVICE));
        System.out.println("Alarms pending: " + alarms.getScheduledAlarms().size());

        // Android fires the alarm, and the player taps the notification.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager)game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(1);
        System.out.println("Posted notification 1: " + NotificationTest.shown(game, posted));
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        Activity launcher = Robolectric.buildActivity(LocalNotificationLauncher.class, tapped).create().get();
        System.out.println("The tap started " + shadowOf(launcher).getNextStartedActivity().getComponent().getClassName()
                + "; Unity reads notificationId " + LocalNotificationLauncher.notificationId);

        // Firebase delivers a push message.
        Bundle data = new Bundle();
        data.putString("title", "New levels");
        data.putString("message", "Ten new levels are out");
        Robolectric.buildService(PushNotification.class).create().get().onMessageReceived(new RemoteMessage(data));
        System.out.println("Posted notification 0: " + NotificationTest.shown(game, shadowOf(notifications).getNotification(0)));
        tracker.stop();
    }
}

/*
 * Checks LocalNotification's scheduling and cancelling, the posting of a notification when its
 * alarm fires, LocalNotificationLauncher's handling of a tap and PushNotification's handling of a
 * Firebase message, through Robolectric's shadows of AlarmManager and NotificationManager. Each
 * test calls a static LocalNotification entry point or the push service, then reads the result
 * from the shadows. shown turns a posted notification's custom view into "title|text", so one
 * assertion covers both fields. Tests idle the main looper after firing an alarm so the broadcast
 * it sends is handled before they look for the notification.
 */
package games.loop.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;

import games.loop.android.unity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    private Activity activity;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp()
    {
        // The game's main activity makes itself UnityPlayer.currentActivity, as in a game.
        activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        notifications = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists the alarms scheduled so far and can fire one.
        alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** The title and text that a notification's custom view shows. */
    static String shown(Activity activity, Notification notification)
    {
        // apply inflates the RemoteViews into a real view; the FrameLayout serves only as its
        // parent.
        View view = notification.contentView.apply(activity, new FrameLayout(activity));
        // The title's id is looked up by name at run time, the text's through R; the result is,
        // for example, "Come back|Your game is waiting".
        String title = ((TextView)view.findViewById(id(activity, "notif_title"))).getText().toString();
        return title + "|" + ((TextView)view.findViewById(R.id.loop_notification_text)).getText();
    }

    private static int id(Activity activity, String name)
    {
        // getIdentifier returns 0 when no id has that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires()
    {
        long now = System.currentTimeMillis();
        LocalNotification.SetNotification("games.loop", 7, 60000, "Old title", "Old text");
        // The second call with the same id 7 replaces the first: one alarm remains, and the posted
        // text is the second pair.
        LocalNotification.SetNotification("games.loop", 7, 60000, "Come back", "Your game is waiting");

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The 5-second tolerance around now plus the 60000 ms delay covers the time between
        // reading now and scheduling.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 5000);
        assertNotNull(notifications.getNotificationChannel("loop_games"));

        alarms.fireAlarm(alarm);
        // Runs the broadcast that firing the alarm sent, which posts notification 7.
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Come back|Your game is waiting", shown(activity, posted));
        assertEquals(R.drawable.ic_stat_small_icon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
    }

    @Test
    public void cancelledNotificationLeavesNoAlarm()
    {
        LocalNotification.SetNotification("games.loop", 3, 60000, "Title", "Text");
        LocalNotification.SetNotification("games.loop", 4, 60000, "Title", "Text");
        LocalNotification.CancelPendingNotification(3);

        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm's PendingIntent request code is the notification id, so the one left after
        // cancelling 3 is 4.
        assertEquals(4, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
    }

    @Test
    public void tappedNotificationRecordsItsIdAndOpensTheGame()
    {
        // A delay of 0 still goes through an alarm, which the test fires itself.
        LocalNotification.SetNotification("games.loop", 9, 0, "Title", "Text");
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The notification's contentIntent targets LocalNotificationLauncher rather than the
        // game's activity.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(9).contentIntent).getSavedIntent();
        assertEquals(LocalNotificationLauncher.class.getName(), tapped.getComponent().getClassName());

        // Creating the launcher with the tapped intent stores its id extra in the static
        // notificationId and starts the main activity.
        Activity launcher = Robolectric.buildActivity(LocalNotificationLauncher.class, tapped).create().get();
        assertEquals(9, LocalNotificationLauncher.notificationId);
        assertEquals(MessagingUnityPlayerActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // An intent without the id extra gives 0.
        Robolectric.buildActivity(LocalNotificationLauncher.class).create();
        // notificationId is static, so this second create overwrites the 9 from above.
        assertEquals(0, LocalNotificationLauncher.notificationId);
    }

    @Test
    public void pushMessageIsShownAndOpensTheGame()
    {
        Bundle data = new Bundle();
        data.putString("title", "News");
        data.putString("message", "A new level is out");
        PushNotification service = Robolectric.buildService(PushNotification.class).create().get();
        // onMessageReceived is called directly; the bundle's title and message keys become the
        // view's text, and the notification is posted under id 0.
        service.onMessageReceived(new RemoteMessage(data));

        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("News|A new level is out", shown(activity, posted));
        Intent opened = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MessagingUnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
    }
}

/*
 * Handles the tap on a local notification: stores its id in the static notificationId for other
 * code to read, then starts the game activity by class name.
 */
package games.loop.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LocalNotificationLauncher extends Activity
{
    static public int notificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        notificationId = getIntent().getIntExtra("id", 0);

        // Launch the main app
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), "com.google.firebase.MessagingUnityPlayerActivity");
        startActivity(intent);
    }
}

package de.elvovo.navigator.bodenseenavigator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.elvovo.navigator.bodenseenavigator.main_activity.MainActivity;

/**
 * Posts one storm-warning notification per incoming message that carries a notification part. The
 * region keyword decides the notification id.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d("FirebaseMessage", "Message data payload: " + remoteMessage.b());
        if(remoteMessage.b().size() > 0)
            Log.d("FirebaseMessage", "Message data payload: " + remoteMessage.b());
        // Messages with only a data payload are logged and never shown to the user.
        if(remoteMessage.c() != null)
        {
            Log.d("FirebaseMessage", "Message Notification Body: " + remoteMessage.c().b);
            // "west" is tested before "mitte", so a text containing both gets id 3. Each keyword
            // maps to a fixed id, so a new warning replaces the previous one with the same id
            // instead of stacking.
            if(remoteMessage.c().a.contains("west"))
            {
                showStormWarning(remoteMessage.c(), 3);
            }
            else if(remoteMessage.c().a.contains("mitte"))
            {
                showStormWarning(remoteMessage.c(), 2);
            }
            else
            {
                showStormWarning(remoteMessage.c(), 1);
            }
        }
    }

    /**
     * The id is passed to NotificationManager.notify, so posting again with the same id replaces
     * that notification.
     */
    public final void showStormWarning(RemoteMessage.Notification notification, int id)
    {
        // On Android 8 and later the notification only appears if a channel with this id exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), "Sturmwarnungen");
        builder.a(true);
        builder.N.icon = R.drawable.bodensee;
        // Vibration patterns alternate off and on durations: no delay, then 500 ms of vibration.
        builder.N.vibrate = new long[]{0, 500};
        builder.N.ledARGB = Color.BLUE;
        builder.N.ledOnMS = 3000;
        builder.N.ledOffMS = 3000;
        // lights are only shown when both on and off durations are set
        int showLights = builder.N.ledOnMS == 0 || builder.N.ledOffMS == 0 ? 0 : Notification.FLAG_SHOW_LIGHTS;
        // Because & binds tighter than |, every other flag is kept, and only FLAG_SHOW_LIGHTS is
        // set or cleared according to showLights.
        builder.N.flags = showLights | builder.N.flags & ~Notification.FLAG_SHOW_LIGHTS;
        builder.a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.c(notification.a);
        builder.b(notification.b);
        // Request code 0 with FLAG_UPDATE_CURRENT means every warning shares one PendingIntent,
        // and all of them open MainActivity.
        builder.f = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getBaseContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // If the service lookup returns null, nothing is posted.
        if(notificationManager != null)
            notificationManager.notify(id, builder.a());
    }
}

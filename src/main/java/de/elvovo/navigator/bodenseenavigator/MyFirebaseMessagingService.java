/*
 * Receives Firebase Cloud Messaging messages and turns any that carry a notification part into a
 * local storm-warning notification on the "Sturmwarnungen" channel. onMessageReceived logs the
 * data payload, picks a notification id from the title text and hands the notification to
 * showStormWarning, which builds and posts it. Warnings that get the same id replace each other in
 * the status bar.
 */
package de.elvovo.navigator.bodenseenavigator;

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

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d("FirebaseMessage", "Message data payload: " + remoteMessage.getData());
        if(remoteMessage.getData().size() > 0)
            Log.d("FirebaseMessage", "Message data payload: " + remoteMessage.getData());
        if(remoteMessage.getNotification() != null)
        {
            Log.d("FirebaseMessage", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // "west" is tested before "mitte", so a title containing both gets id 3. A null title
            // or any other title falls through to id 1.
            if(remoteMessage.getNotification().getTitle() != null && remoteMessage.getNotification().getTitle().contains("west"))
            {
                showStormWarning(remoteMessage.getNotification(), 3);
            }
            else if(remoteMessage.getNotification().getTitle() != null && remoteMessage.getNotification().getTitle().contains("mitte"))
            {
                showStormWarning(remoteMessage.getNotification(), 2);
            }
            else
            {
                showStormWarning(remoteMessage.getNotification(), 1);
            }
        }
    }

    /**
     * The id is passed straight to NotificationManager.notify, so a new warning with the same id
     * replaces the one already shown instead of stacking.
     */
    public final void showStormWarning(RemoteMessage.Notification notification, int id)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), "Sturmwarnungen");
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.bodensee);
        // Vibration pattern: wait 0 ms, then vibrate 500 ms.
        builder.setVibrate(new long[]{0, 500});
        // LED colour blue, 3000 ms on and 3000 ms off.
        builder.setLights(Color.BLUE, 3000, 3000);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentTitle(notification.getTitle());
        builder.setContentText(notification.getBody());
        // Request code 0 plus FLAG_UPDATE_CURRENT means every warning shares one PendingIntent to
        // MainActivity, updated in place on each call.
        builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, new Intent(getBaseContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // If getSystemService returns null, the notification is built but never posted.
        if(notificationManager != null)
            notificationManager.notify(id, builder.build());
    }
}

/*
 * Tests the launcher and the storm warning messaging service. They check the channel the main
 * screen creates, how notification messages are posted with their ids and titles, that data-only
 * messages post nothing, and that the main screen applies and clears a pending map move. message
 * builds a RemoteMessage from the bundle keys the messaging library reads for a notification
 * message. title reads a posted notification's title back by id.
 */
package de.elvovo.navigator.bodenseenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import de.elvovo.navigator.bodenseenavigator.main_activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    public final Context context = RuntimeEnvironment.getApplication();
    public final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    public static RemoteMessage message(String title)
    {
        Bundle bundle = new Bundle();
        // gcm.n.e marks the bundle as a notification message, and its title and body go in
        // gcm.n.title and gcm.n.body.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", "Sturm ab 18 Uhr");
        return new RemoteMessage(bundle);
    }

    public String title(int id)
    {
        return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void stormWarningShowsTheMessageAndOpensTheMainScreen()
    {
        // Starting the main screen creates the channel that the warnings are posted in.
        Robolectric.setupActivity(MainActivity.class);
        assertNotNull(notifications.getNotificationChannel("Sturmwarnungen"));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("Bodensee west"));
        // The first warning is posted under id 3.
        Notification warning = shadowOf(notifications).getNotification(3);
        assertEquals("Sturm ab 18 Uhr", warning.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Sturmwarnungen", warning.getChannelId());
        // Tapping the warning opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(warning.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Bodensee west", title(3));

        // The asserts below pin the ids: after mitte and a message without a title, id 1 has no
        // title, and ost then takes id 1 while mitte keeps 2.
        service.onMessageReceived(message("Bodensee mitte"));
        service.onMessageReceived(message(null));
        assertNull(title(1));
        service.onMessageReceived(message("Bodensee ost"));
        assertEquals("Bodensee mitte", title(2));
        assertEquals("Bodensee ost", title(1));
    }

    @Test
    public void dataOnlyMessagePostsNoWarning()
    {
        Bundle bundle = new Bundle();
        bundle.putString("region", "west");
        // A bundle without gcm.n.e is a data message, so no notification is posted.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void mainScreenMovesTheMapToTheWrittenPosition()
    {
        // commit writes synchronously, so the values are in place when the activity resumes.
        context.getSharedPreferences("app.example.navigator.map", Context.MODE_PRIVATE).edit()
                .putString("latitude", "47.5").putString("longitude", "9.6").putString("zoom", "17").commit();
        context.getSharedPreferences("app.example.navigator.event", Context.MODE_PRIVATE).edit().putBoolean("moveToMap", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Karte (Platzhalter): 47.5, 9.6, Zoom 17", activity.map.getText().toString());
        // true as the default makes a missing flag fail the check; the flag is cleared, so a later
        // resume leaves the map alone.
        assertFalse(context.getSharedPreferences("app.example.navigator.event", Context.MODE_PRIVATE).getBoolean("moveToMap", true));
    }
}

/*
 * Tests the harbour details screen against a local server that is started before each test and
 * stopped after it. They cover server and kept data, sections, action buttons, dialogs, error
 * reports and depth uploads. start only creates the screen, while open also waits for every
 * network result. Stopping the server inside a test makes the next request fail, while harbours
 * stored by an earlier open in the same test stay kept.
 */
package de.elvovo.navigator.bodenseenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.lake.navigator.shared.common.WaterDepthLoader;

import com.sun.net.httpserver.HttpServer;

import de.elvovo.navigator.bodenseenavigator.harbour_details.HarbourDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import server.LakeServer;

@RunWith(RobolectricTestRunner.class)
public class HarbourDetailsTest
{
    public HttpServer server;

    @Before
    public void startServer() throws Exception
    {
        // Each test gets its own server on the fixed port, so a test that stops it leaves the next
        // one unaffected.
        server = LakeServer.start(LakeServer.PORT);
    }

    @After
    public void stopServer()
    {
        // A delay of 0 closes the port at once so the next test can bind it again.
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, or fails after five seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException
    {
        // Each round sleeps so background threads can progress, then idles the main looper so
        // results they posted, such as onPostExecute, run; a condition that already holds skips
        // the loop.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking again after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    public static HarbourDetails start(int id)
    {
        // The id extra is a short, the type harbour ids have.
        Intent intent = new Intent().putExtra("id", (short) id).putExtra("harbour", "Hafen").putExtra("city", "Ort");
        // setup runs create, start and resume, so loading has begun when this returns.
        return Robolectric.buildActivity(HarbourDetails.class, intent).setup().get();
    }

    /** Opens a harbour and waits for the lake level and the air view, which follows the server's data. */
    public static HarbourDetails open(int id) throws InterruptedException
    {
        HarbourDetails activity = start(id);
        // The loader fetches the image only after the server's harbour data, so a bitmap
        // background together with a level offset of 35 means the harbour, the image and the level
        // have all arrived.
        until(() -> activity.waterDepthData.offset == 35 && activity.findViewById(R.id.topBarImages).getBackground() instanceof BitmapDrawable);
        return activity;
    }

    public static String text(HarbourDetails activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void harbourFromTheServerIsShown() throws Exception
    {
        HarbourDetails activity = open(1);
        assertEquals("Gondelhafen Lindau", activity.getTitle().toString());
        assertEquals("Einfahrt wird ausgebaggert", text(activity, R.id.harbourAlertMessageText));
        assertEquals("12 Gastplätze", text(activity, R.id.txtGaeste));
        assertEquals("Altstadt und Bahnhof nah", text(activity, R.id.txtUmgebung));
        assertEquals("Von Süden, rote Tonne lassen", text(activity, R.id.txtAnsteuerung));
        assertEquals("Ruhiger Stadthafen", text(activity, R.id.txtCharakter));
        assertEquals(3, activity.facilitiesList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.gasStationTitle.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtOfflineData).getVisibility());
    }

    @Test
    public void emptyFieldsOfflineDataAndMissingHarbour() throws Exception
    {
        // Harbour 2 lacks most texts: the guest section shows a fallback line and the other empty
        // sections are hidden.
        HarbourDetails activity = open(2);
        assertEquals("Keine Daten vorhanden", text(activity, R.id.txtGaeste));
        assertEquals(View.GONE, activity.alertLayout.getVisibility());
        assertEquals(View.GONE, activity.environmentTitle.getVisibility());
        assertEquals(View.GONE, activity.mooringTitle.getVisibility());
        assertEquals(View.GONE, activity.gasStationTitle.getVisibility());
        assertEquals(View.GONE, activity.characterText.getVisibility());

        // the kept harbour is shown with the "offline data from" line
        server.stop(0);
        // With the server stopped, harbour 2 is found kept from open(2) above, so only the kept
        // copy can be shown.
        HarbourDetails offline = start(2);
        until(() -> offline.findViewById(R.id.txtOfflineData).getVisibility() == View.VISIBLE);
        assertTrue(text(offline, R.id.txtOfflineData).startsWith("Offline-Daten vom "));
        assertEquals("Seglerhafen Wasserburg", offline.getTitle().toString());

        // nothing kept: a toast, and the screen closes
        HarbourDetails nothing = start(1);
        // Harbour 1 was never loaded in this test, so nothing is kept and the screen closes with
        // the no-connection toast.
        until(nothing::isFinishing);
        assertEquals("Keine Internetverbindung", ShadowToast.getTextOfLatestToast());

        // An activity built with no intent extras closes at once.
        assertTrue(Robolectric.buildActivity(HarbourDetails.class).setup().get().isFinishing());
    }

    /**
     * Makes every inflate call with these arguments throw, so the screen's handling of a failed
     * layout can be checked.
     */
    @Implements(LayoutInflater.class)
    public static class ShadowFailingInflater
    {
        @Implementation
        protected View inflate(int resource, ViewGroup root, boolean attachToRoot)
        {
            throw new InflateException();
        }
    }

    @Test
    @Config(shadows = ShadowFailingInflater.class)
    public void layoutThatFailsToInflateClosesTheScreen()
    {
        // Only create is run, since the failure happens while the layout is inflated.
        assertTrue(Robolectric.buildActivity(HarbourDetails.class).create().get().isFinishing());
    }

    @Test
    public void depthsPlusLakeLevelWithTheDateLine() throws Exception
    {
        HarbourDetails activity = open(1);
        // Each depth is a line with two decimals and m; the first also shows its month and year
        // after two em spaces, the second has no date.
        assertEquals("Hafeneinfahrt\n1.58m \u2003\u2003(05/2025)\n2.85m\n", activity.depthText.getText().toString());
        assertEquals("Wasserstand vom 01.06.2026. Alle Angaben ohne Gewähr.", activity.depthDateInfo.getText().toString());
        // A level dated at the shadowed current time switches the date line to its today form.
        activity.onWaterDepthLoaded(new WaterDepthLoader(0, new Date(ShadowSystem.currentTimeMillis())));
        assertEquals("Wasserstand von heute. Alle Angaben ohne Gewähr.", activity.depthDateInfo.getText().toString());
        // Harbour 2 has no depths, so the fallback text stands in place of the list.
        assertEquals("Keine Wassertiefen vorhanden", open(2).depthText.getText().toString());
    }

    @Test
    public void sectionTitleOpensItClosesTheOpenOneAndScrollsToIt() throws Exception
    {
        HarbourDetails activity = open(1);
        View guests = activity.findViewById(R.id.txtGaeste), depthTitle = activity.findViewById(R.id.titleTiefe);
        // Opening the guests section and then the depth section checks that only one section is
        // open at a time.
        activity.findViewById(R.id.titleGaeste).performClick();
        assertEquals(View.VISIBLE, guests.getVisibility());
        depthTitle.performClick();
        assertEquals(View.GONE, guests.getVisibility());
        assertEquals(View.VISIBLE, activity.depthDateInfo.getVisibility());
        assertEquals(View.VISIBLE, activity.depthAddInfo.getVisibility());
        // The scroll is posted, so the looper is idled before checking that it reached the depth
        // title's top.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(depthTitle.getTop(), activity.findViewById(R.id.scrollHarbourDetails).getScrollY());
        // A second click on the open title closes it.
        depthTitle.performClick();
        assertEquals(View.GONE, activity.depthText.getVisibility());
    }

    @Test
    public void callWebsiteShareAndShowOnMap() throws Exception
    {
        HarbourDetails activity = open(1);
        activity.findViewById(R.id.buCall).performClick();
        assertEquals("tel:+49 8382 0000", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.buWeb).performClick();
        assertEquals("https://hafen.example", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.buShare).performClick();
        // The share intent is wrapped in a chooser, so the real intent is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://navigator.example/teilen?id=1", share.getStringExtra(Intent.EXTRA_TEXT));
        // Show on map writes the position and the moveToMap flag that MainActivity reads on
        // resume, then closes the screen.
        activity.findViewById(R.id.buMap).performClick();
        assertEquals("47.5446", activity.getSharedPreferences("app.example.navigator.map", Context.MODE_PRIVATE).getString("latitude", null));
        assertTrue(activity.getSharedPreferences("app.example.navigator.event", Context.MODE_PRIVATE).getBoolean("moveToMap", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownPhoneWebsiteAndPositionSaySo() throws Exception
    {
        HarbourDetails activity = open(2);
        // Each row pairs a button with the snackbar text it shows when harbour 2 lacks that value.
        int[][] buttons = {{R.id.buCall, R.string.text_no_known_phone_number}, {R.id.buWeb, R.string.text_no_known_website}, {R.id.buMap, R.string.text_no_known_location}};
        for (int[] button : buttons)
        {
            activity.findViewById(button[0]).performClick();
            // Advancing the main looper's clock lets the snackbar's posted work run before its
            // text is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(activity.getString(button[1]), text(activity, com.google.android.material.R.id.snackbar_text));
        }
        // No button started an activity, and the screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gasStationDialogShowsThePrice() throws Exception
    {
        open(1).gasStationTitle.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The stored cents are divided by 100 for display, here 1.89.
        assertEquals("Benzin: 1.89 € pro Liter", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button has no listener, so pressing it only dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reportErrorOpensAMailWithHarbourAndText() throws Exception
    {
        HarbourDetails activity = open(1);
        // Idling lets the fragment transaction run, so the dialog found by its tag has a view.
        shadowOf(activity).clickMenuItem(R.id.action_harbour_contact);
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ReportErrorDialog")).getView();
        ((EditText) dialog.findViewById(R.id.txtReportError)).setText("Tonne fehlt");
        dialog.findViewById(R.id.buSend).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:fehler@navigator.example", mail.getDataString());
        assertEquals("Fehler: Gondelhafen Lindau", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Tonne fehlt", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The depth dialog's EditText is the only child of its custom view container; the wait ends on
     * the first toast, whether success or failure.
     */
    public static void enterDepth(HarbourDetails activity, String depth) throws InterruptedException
    {
        activity.depthAddInfo.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(depth);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void ownDepthIsSentAndListedOnTheNextLoad() throws Exception
    {
        // 1,8 is sent as 1.8, and the next load lists 2.15, which is 1.8 plus the 0.35 m of the 35
        // cm level offset that open waits for.
        enterDepth(open(1), "1,8");
        assertEquals("Messung gesendet", ShadowToast.getTextOfLatestToast());
        assertTrue(open(1).depthText.getText().toString().contains("\n2.15m"));
    }

    @Test
    public void invalidDepthOrNoConnectionSendsNothing() throws Exception
    {
        HarbourDetails activity = open(2);
        // An empty entry fails to parse, so only the invalid-entry toast appears and nothing is
        // sent.
        enterDepth(activity, "");
        assertEquals("Bitte eine Tiefe in Metern eingeben", ShadowToast.getTextOfLatestToast());
        // Resetting the toasts means the next enterDepth waits for the new toast rather than this
        // one.
        ShadowToast.reset();
        server.stop(0);
        // With the server stopped, the upload fails and its toast reports no connection.
        enterDepth(activity, "2");
        assertEquals("Keine Internetverbindung", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upArrowClosesTheScreen()
    {
        HarbourDetails activity = start(1);
        // The home item is the action bar's up arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}

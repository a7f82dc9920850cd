/*
 * When clicked, shows a dialog with a decimal number field. On Send, the entry is parsed and
 * posted in the background to the server's depth path with the loaded harbour's id, and a toast
 * reports whether it went through.
 */
package app.lake.navigator.shared.details;

import android.content.Context;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.lake.navigator.shared.common.HarbourLoader;

import de.elvovo.navigator.bodenseenavigator.R;
import de.elvovo.navigator.bodenseenavigator.harbour_details.HarbourDetails;

import java.io.IOException;

/**
 * Asks for an own depth measurement in metres and sends it with the harbour's id to the server.
 */
public class AddDepthClickListener implements View.OnClickListener
{
    public final HarbourDetails activity;

    public AddDepthClickListener(HarbourDetails activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The lambda reads the field only when Send is pressed; Cancel has no listener and only
        // closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.text_depth_in_metres)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send, (dialog, which) -> send(input.getText().toString()))
                .show();
    }

    public final void send(String entry)
    {
        final float depth;
        try
        {
            // Every comma becomes a dot, so 1,8 parses as 1.8; parseFloat also trims surrounding
            // whitespace.
            depth = Float.parseFloat(entry.replace(',', '.'));
        }
        catch (NumberFormatException e)
        {
            // an empty or non-numeric entry sends nothing
            Toast.makeText(activity, R.string.text_depth_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // The application context outlives the activity, so the result toast can still show after
        // the screen closes.
        final Context context = activity.getApplicationContext();
        // The float is printed by concatenation, so 1.8 is sent as depth=1.8 and a whole 2 as
        // depth=2.0.
        final String path = "depth?id=" + activity.harbour.id + "&depth=" + depth;
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    // The reply is read only to complete the request and is then dropped; any
                    // IOException, an error status included, counts as not sent.
                    HarbourLoader.read(HarbourLoader.open(context, "POST", path));
                    return true;
                }
                catch (IOException e)
                {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean sent)
            {
                Toast.makeText(context, sent ? R.string.text_depth_sent : R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

/*
 * Inflates the report layout, where Cancel dismisses and Send opens a mail. The mail's subject is
 * formatted from harbourName and city, and its body is the typed text. Both fields are read when
 * Send is pressed, so they must be set before that.
 */
package app.lake.navigator.shared.details;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import de.elvovo.navigator.bodenseenavigator.R;

/**
 * Lets the user describe what is wrong with a harbour's data and sends it by mail.
 */
public class ReportErrorDialog extends DialogFragment
{
    public String harbourName, city;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.dialog_report_error, container, false);
        getDialog().setTitle(R.string.action_harbour_contact);
        view.findViewById(R.id.buCancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.buSend).setOnClickListener(v ->
        {
            // ACTION_SENDTO with a mailto URI offers only apps that handle mail addresses.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.report_error_mail)));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_error_subject, harbourName, city));
            intent.putExtra(Intent.EXTRA_TEXT, ((EditText) view.findViewById(R.id.txtReportError)).getText().toString());
            // The dialog is dismissed right after the mail app is started, so the typed text is
            // not kept.
            startActivity(intent);
            dismiss();
        });
        return view;
    }
}

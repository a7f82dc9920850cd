package app.lake.navigator.shared.common;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.elvovo.navigator.bodenseenavigator.R;

/**
 * Shows a harbour's gas station price, given in euro cents per litre, and closes on its button.
 */
public class GasStationDialog extends AlertDialog
{
    public GasStationDialog(Context context, short price)
    {
        super(context);
        setTitle(R.string.title_gas_station);
        setMessage(context.getString(R.string.text_gas_station_price, price / 100f));
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
    }
}

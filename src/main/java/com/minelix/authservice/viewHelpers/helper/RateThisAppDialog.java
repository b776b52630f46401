/*
 * Asks the user to rate the app with three buttons and reports the choice to the hosting activity
 * as a number: 2 for rate now, 1 for remind later and 0 for no thanks. The activity is cast to
 * RateThisAppDialogInterface in onAttach. Each button dismisses the fragment after reporting.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.view.ContextThemeWrapper;

import com.minelix.authservice.R;

public class RateThisAppDialog extends DialogFragment
{
    public interface RateThisAppDialogInterface
    {
        void rateThisAppDialogButtonClicked( int button );
    }

    private RateThisAppDialogInterface rateThisAppDialogInterface;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // If the cast fails, the trace is printed and the field is left null.
            rateThisAppDialogInterface = (RateThisAppDialogInterface) activity;
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void show(Context context, FragmentManager fragmentManager)
    {
        final RateThisAppDialog rateDlg = new RateThisAppDialog();
        rateDlg.show(fragmentManager, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Context ctx = getActivity();

        // Wrapping the activity context applies AlertDialogTheme to this dialog only.
        return new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AlertDialogTheme))
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_body)
                .setPositiveButton(R.string.rate_dialog_rate_now_text, (dialog, which) ->
                {
                    rateThisAppDialogInterface.rateThisAppDialogButtonClicked( 2 );
                    dismiss();
                })
                .setNeutralButton(R.string.rate_dialog_remind_later_text, (dialog, which) ->
                {
                    rateThisAppDialogInterface.rateThisAppDialogButtonClicked( 1 );
                    dismiss();
                })
                .setNegativeButton(R.string.rate_dialog_no_thanks_text, (dialog, which) ->
                {
                    rateThisAppDialogInterface.rateThisAppDialogButtonClicked( 0 );
                    dismiss();
                })
                .create();
    }
}

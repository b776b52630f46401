/*
 * Shows a titled list with two choices for the account image, pick from a list or choose another,
 * and passes the tapped row index (0 or 1) to the host activity through ChangeIconDialogInterface.
 * The dialog has no buttons; tapping a row closes it and fires the callback. The host activity
 * must implement the interface, because onAttach casts it and the item handler calls it.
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
import com.minelix.authservice.helpers.SharedPrefsHelper;

public class ChangeIconDialog extends DialogFragment {

    private static SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();
    private int buttonType;

    public interface ChangeIconDialogInterface {
        void changeIconDialogListItemClicked(int listItemIndex);
    }

    private ChangeIconDialogInterface changeIconDialogInterface;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            changeIconDialogInterface = (ChangeIconDialogInterface) activity;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void show(Context ctx, FragmentManager fragmentManager) {

        ChangeIconDialog dialog = new ChangeIconDialog();
        dialog.show(fragmentManager, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The row order fixes the index sent to the callback: 0 for pick-from-list and 1 for
        // choose-other.
        String[] LIST_ITEMS = new String[]{getString(R.string.dialog_account_image_option_pick_from_list), getString(R.string.dialog_account_image_option_choose_other)};
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogTheme));
        builder.setTitle(R.string.change_icon_dialog_title);
        builder.setItems(LIST_ITEMS, (dialog, which) -> changeIconDialogInterface.changeIconDialogListItemClicked(which));


        return builder.create();
    }
}

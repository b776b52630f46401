/*
 * Builds single-choice alert dialogs styled for the app's current theme and passes the chosen row
 * index to a caller-supplied callback when Select is pressed. getDialogTheme is also static so
 * other code can get a themed builder without an instance.
 */
package com.minelix.authservice.helpers;

import android.app.AlertDialog;
import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;

public class MultipleChoiceDialogHelper {

    private final MultipleChoiceItemSelected multipleChoiceItemSelected;
    private final Context context;

    public MultipleChoiceDialogHelper(Context context, MultipleChoiceItemSelected multipleChoiceItemSelected) {
        this.context = context;
        this.multipleChoiceItemSelected = multipleChoiceItemSelected;
    }

    public static AlertDialog.Builder getDialogTheme(Context context) {

        AlertDialog.Builder dialogTheme;

        // The stored theme number is compared with the ordinal of LIGHT. Any other value, dark or
        // unknown, gets the dark dialog style.
        int currentTheme = new AppDefaultHelper(context).getThemeType();

        // theme type 1 is the light theme
        if (currentTheme == ApplicationSettings.Themes.LIGHT.ordinal()) {
            dialogTheme = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogTheme));
        } else {
            dialogTheme = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogThemeDark));
        }

        return dialogTheme;
    }

    public AlertDialog getDialog(String[] stringArrayResource, String dialogTitle) {

        AlertDialog.Builder builder = getDialogTheme(context);
        builder.setTitle(dialogTitle);

        // A one-element array lets the click lambda update the choice. It starts at -1 and no row
        // is preselected, so pressing Select without tapping a row reports -1.
        final int[] selectedItem = {-1};
        builder.setSingleChoiceItems(stringArrayResource, -1, (dialogInterface, i) -> selectedItem[0] = i);

        // The callback runs only on Select. Cancel just dismisses the dialog and reports nothing.
        builder.setPositiveButton("Select", (dialog, which) -> multipleChoiceItemSelected.selectedItemPosition(selectedItem[0]));
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });

        return builder.create();
    }

    public interface MultipleChoiceItemSelected {
        void selectedItemPosition(int itemPosition);
    }
}

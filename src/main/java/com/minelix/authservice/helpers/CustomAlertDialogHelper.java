/*
 * Builds a single AlertDialog around the given view in the constructor, so showCustomDialog and
 * closeCustomDialog always act on that same dialog instance.
 */
package com.minelix.authservice.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class CustomAlertDialogHelper {
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;
    private Context context;

    public  CustomAlertDialogHelper(Context context, View view) {
        this.context = context;
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(view);
        alertDialog = dialogBuilder.create();
    }

    public void showCustomDialog() {
            alertDialog.show();
    }


    /**
     * With a null parent, the layout parameters of the XML root are not applied, and the returned
     * view is not attached to any parent.
     */
    public static View inflateCustomView(Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
    }

    public void closeCustomDialog() {
            alertDialog.dismiss();
    }
}

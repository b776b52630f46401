/*
 * Wraps an AlertDialog with a custom layout that guides the user toward turning on auto sync. The
 * constructor builds the dialog straight away, and showDialog only displays it. Both actions write
 * false to the AUTO_SYNC_ENABLE_GUIDE preference, so the guide counts as handled whichever one is
 * chosen. Cancel also dismisses the dialog, while Continue hands control to the caller's
 * continueCallback.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.SharedPrefsHelper;

public class ShowEnableAutoSyncModal {

    public interface EnableAutoSyncDialogInterface {
        void continueCallback();
    }

    private Context context;
    private AlertDialog alertDialog;
    private SharedPrefsHelper sharedPrefsHelper;

    private TextView textViewContinue;
    private EnableAutoSyncDialogInterface enableAutoSyncDialogInterface;
    private TextView textViewCancel;


    public ShowEnableAutoSyncModal(Context context, EnableAutoSyncDialogInterface enableAutoSyncDialogInterface) {
        this.context = context;
        sharedPrefsHelper = new SharedPrefsHelper();
        // The click handlers read alertDialog and enableAutoSyncDialogInterface only when a tap
        // arrives. Assigning them after createDialog returns therefore still works, because no
        // click can occur during construction.
        alertDialog = createDialog();
        this.enableAutoSyncDialogInterface = enableAutoSyncDialogInterface;
    }

    private AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The layout is inflated with no parent and then handed to the builder, which supplies the
        // dialog window around it.
        View view = inflater.inflate(R.layout.enable_auto_sync_dialog, null);

        builder.setView(view);

        //init views
        initViews(view);

        // initViews must run first, because these listeners attach to the two TextViews it finds
        // in the inflated layout.
        textViewCancel.setOnClickListener(v -> {
            alertDialog.dismiss();
            sharedPrefsHelper.setSharePrefs(context, "AUTO_SYNC_ENABLE_GUIDE", false);
        });

        textViewContinue.setOnClickListener(v -> {
            sharedPrefsHelper.setSharePrefs(context, "AUTO_SYNC_ENABLE_GUIDE", false);
            enableAutoSyncDialogInterface.continueCallback();
        });

        return builder.create();
    }

    public void showDialog() {
        alertDialog.show();
    }

    private void initViews(View view) {
        textViewContinue = view.findViewById(R.id.continue_action);
        textViewCancel = view.findViewById(R.id.cancel_action);
        sharedPrefsHelper = new SharedPrefsHelper();
    }

}

/*
 * Shows a password prompt with three actions: use the typed password once, set it as default after
 * validation, or cancel. Both submit actions pass the typed text to EncryptionDialogInterface and
 * increase a static retry counter. The title shows that count, and showDialog() refuses to display
 * the dialog once the count passes 3. Neither submit action dismisses the dialog; the caller can
 * close it through dismiss(). The data string is only stored and returned by getData().
 */
package com.minelix.authservice.viewHelpers.helper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.StringHelper;

public class EncryptionSinglePasswordDialogHelper {

    private Context context;
    private AlertDialog alertDialog;

    private TextView useOnceTextView;
    private TextView setDefaultTextView;
    private TextView cancelTextView;
    private TextView dialogTitle;
    private String data;
    private EditText editText;
    private EncryptionDialogInterface encryptionDialogInterface;
    /**
     * Static, so retries add up across every instance until showDialog() resets the count.
     */
    private static int counter = 0;

    public EncryptionSinglePasswordDialogHelper(Context context, String data, EncryptionDialogInterface encryptionDialogInterface) {
        this.context = context;
        // createDialog() runs before data and the listener are assigned. This works because the
        // click handlers read encryptionDialogInterface only when they are clicked.
        alertDialog = createDialog();
        this.data = data;
        this.encryptionDialogInterface = encryptionDialogInterface;
    }

    private AlertDialog createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_single_password, null);

        builder.setView(dialogView);
        initViews(dialogView);

        useOnceTextView.setOnClickListener(v -> {
            counter++;
            encryptionDialogInterface.useOnceMethodCallback(editText.getText().toString());
        });

        setDefaultTextView.setOnClickListener(v -> {

            String password = editText.getText().toString();

            // Set-default needs an empty validator message, while use-once passes the text through
            // unchecked.
            if ((StringHelper.passwordValidator(password)).length() > 0) {
                editText.setError(StringHelper.passwordValidator(password));
            } else {
                counter++;
                encryptionDialogInterface.setAsDefaultCallback(editText.getText().toString());

            }
        });

        // The title shows the counter's value at construction time: with counter 2, it reads the
        // title string followed by " (Retry 2/3)".
        if (counter == 0) {
            dialogTitle.setText(context.getString(R.string.incorrect_password_dialog_title_string));
        } else {
            dialogTitle.setText(context.getString(R.string.incorrect_password_dialog_title_string) + " (Retry " + counter + "/3)");
        }

        cancelTextView.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        return builder.create();

    }

    private void initViews(View dialogView) {

        useOnceTextView = dialogView.findViewById(R.id.single_password_textview_set_once);
        setDefaultTextView = dialogView.findViewById(R.id.single_password_button_continue);
        editText = dialogView.findViewById(R.id.single_password_edit_text);
        cancelTextView = dialogView.findViewById(R.id.single_password_button_cancel);
        dialogTitle = dialogView.findViewById(R.id.simple_password_title);
    }

    public void showDialog() {

        // With counter 4 (four submissions), this call resets the counter to 0 and shows a toast
        // instead of the dialog, so the next call shows the dialog again.
        if (counter > 3) {
            counter = 0;
            ToastMaker.showToast(context, "Maximum retry limit reached, please try again.");
        } else {
            alertDialog.show();
        }
    }

    public void dismiss() {
        alertDialog.dismiss();
    }

    public interface EncryptionDialogInterface {
        void useOnceMethodCallback(String password);

        void setAsDefaultCallback(String password);
    }

    public String getData() {
        return data;
    }
}

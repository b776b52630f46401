/*
 * Builds a dialog where the user enters and confirms a new encryption key, checks it, and stores
 * it in shared preferences under "DEFAULT_ENCRYPTION_KEY". The constructor loads the current key
 * and builds the dialog once; showDialog() only displays it. Continue runs confirmNewPasswords(),
 * and on success it shows a "Saved" toast, dismisses the dialog and calls encryptionSaved(true,
 * callbackArgs) on the caller's DialogSubmittedInterface. Cancel only dismisses. Both fields show
 * validation errors as the user types.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.helpers.GetAppPassword;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.viewHelpers.interfaces.DialogSubmittedInterface;

public class EncryptionKeyDialogHelper {

    private Context context;
    private AlertDialog alertDialog;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private TextView dialogHeading;
    private TextView continueTextView;
    private TextView cancelText;
    private SharedPrefsHelper sharedPrefsHelper;
    private DialogSubmittedInterface dialogSubmittedInterface;
    private String defaultEncryptionKey;
    /**
     * Passed back unchanged in encryptionSaved; the two-argument constructor leaves it at 0.
     */
    private int callbackArgs;

    public EncryptionKeyDialogHelper(Context context, DialogSubmittedInterface dialogSubmittedInterface, int callbackArgs) {
        this.context = context;
        this.dialogSubmittedInterface = dialogSubmittedInterface;
        this.callbackArgs = callbackArgs;
        sharedPrefsHelper = new SharedPrefsHelper();
        // Must run before createDialog(), which reads defaultEncryptionKey through
        // isDefaultEncryption() to choose the heading.
        defaultEncryptionKey = getDefaultEncryptionKey();
        alertDialog = createDialog();
    }

    public EncryptionKeyDialogHelper(Context context, DialogSubmittedInterface dialogSubmittedInterface) {
        this.context = context;
        this.dialogSubmittedInterface = dialogSubmittedInterface;
        sharedPrefsHelper = new SharedPrefsHelper();
        defaultEncryptionKey = getDefaultEncryptionKey();
        alertDialog = createDialog();
    }

    private AlertDialog createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_default_encryption_key, null);

        builder.setView(dialogView);
        initViews(dialogView);

        if (!isDefaultEncryption()) {
            dialogHeading.setText("Reset Key");
        }

        // The listener reads the alertDialog field at click time, after the constructor has
        // assigned it from createDialog()'s return value.
        continueTextView.setOnClickListener(v -> {

            if (confirmNewPasswords()) {
                ToastMaker.showToast(context, "Saved");
                alertDialog.dismiss();
                dialogSubmittedInterface.encryptionSaved(true, callbackArgs);
            }
        });

        cancelText.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        editTextOnChange(newPasswordInput);
        editTextOnChange(confirmPasswordInput);

        return builder.create();

    }

    private boolean confirmNewPasswords() {
        String newPassword = newPasswordInput.getText().toString();
        String confirmNewPassword = confirmPasswordInput.getText().toString();

        // The match check comes first, so a mismatched pair marks both fields and skips
        // validation. A matching pair is saved only when passwordValidator returns an empty
        // message; otherwise that message is set on the new-password field and false is returned.
        if (newPassword.equals(confirmNewPassword)) {
            if ((StringHelper.passwordValidator(newPassword)).length() == 0) {
                // The key is stored here, before the continue handler dismisses the dialog and
                // calls encryptionSaved.
                sharedPrefsHelper.setSharePrefs(context, "DEFAULT_ENCRYPTION_KEY", newPassword);
                return true;
            } else {
                newPasswordInput.setError(StringHelper.passwordValidator(newPassword));
            }
        } else {
            newPasswordInput.setError("Confirm and new password are not same");
            confirmPasswordInput.setError("Confirm and new password are not same");
        }
        return false;
    }

    private boolean isDefaultEncryption() {

        if (defaultEncryptionKey.equals(ApplicationSettings.PASSWORD[0])) {
            return true;
        }
        return false;
    }

    public void showDialog() {
        alertDialog.show();
    }

    private void initViews(View dialogView) {

        newPasswordInput = dialogView.findViewById(R.id.encryption_key_new_password);
        confirmPasswordInput = dialogView.findViewById(R.id.encryption_key_confirm_new_password);
        continueTextView = dialogView.findViewById(R.id.continue_action);
        cancelText = dialogView.findViewById(R.id.cancel_action);
        dialogHeading = dialogView.findViewById(R.id.encryption_key_heading);

    }

    private void showHideView(View view) {

        view.setVisibility(View.VISIBLE);

    }

    /**
     * Both text callbacks run the same check, so each edit sets the validator's message as the
     * field error whenever that message is non-empty. A valid value adds no error.
     */
    private void editTextOnChange(EditText editText) {

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((StringHelper.passwordValidator(s.toString())).length() > 0) {
                    editText.setError(StringHelper.passwordValidator(s.toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if ((StringHelper.passwordValidator(s.toString())).length() > 0) {
                    editText.setError(StringHelper.passwordValidator(s.toString()));
                }
            }
        });
    }

    /**
     * Read only once, in the constructor, so a later change to the stored key does not update the
     * heading of a dialog that is already built.
     */
    private String getDefaultEncryptionKey() {
        return GetAppPassword.getPassword(context);
    }
}

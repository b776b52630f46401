/*
 * Shows a full-screen dialog of four one-digit fields and checks their joined text against the
 * stored APP_SECURITY_PIN preference. Text watchers move focus forward and fire checkPin when the
 * last field gets a character, and the proceed button calls it too. A short PIN shows a message
 * inside the dialog, and a wrong one also clears the fields. The host activity hears the result
 * through EnterPinOverlayDialogInterface, and the back button and the Back key both reach
 * backBtnClicked.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.SharedPrefsHelper;

/**
 * Full-screen overlay asking for the app's 4-digit PIN (pref APP_SECURITY_PIN). A match dismisses
 * it and calls verified(); Back or the back button calls enterPinOverlayDialogBackBtnClicked().
 */
public class EnterPinOverlayDialog extends DialogFragment {

    public interface EnterPinOverlayDialogInterface {
        void enterPinOverlayDialogBackBtnClicked();

        void verified();
    }

    private EnterPinOverlayDialogInterface enterPinOverlayDialogInterface;
    private EditText[] pinEditTexts;
    private TextView toastMsgTextView;

    public EnterPinOverlayDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface leaves the field null after the printed
            // trace; both callbacks check it.
            enterPinOverlayDialogInterface = (EnterPinOverlayDialogInterface) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.enter_pin_overlay_dialog, null);

        // Field order here is digit order: the watchers use the index to find the next field, and
        // checkPin joins the texts in this order.
        pinEditTexts = new EditText[]{
                view.findViewById(R.id.enter_pin_dialog_edit_text_1),
                view.findViewById(R.id.enter_pin_dialog_edit_text_2),
                view.findViewById(R.id.enter_pin_dialog_edit_text_3),
                view.findViewById(R.id.enter_pin_dialog_edit_text_4)};
        toastMsgTextView = view.findViewById(R.id.enter_pin_dialog_toast_msg_text_view);
        toastMsgTextView.setVisibility(View.GONE);

        // Each digit moves the focus on; the fourth one checks the PIN
        for (int i = 0; i < pinEditTexts.length; i++) {
            // Copied to a final local so each anonymous watcher keeps its own field position.
            final int index = i;
            pinEditTexts[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Emptied fields do nothing, so clearPin setting each one to "" neither moves
                    // focus nor runs the check.
                    if (s.length() == 0) {
                        return;
                    }
                    // With four fields, a character in positions 0 to 2 focuses the next field,
                    // and a character in position 3 runs the check.
                    if (index < pinEditTexts.length - 1) {
                        pinEditTexts[index + 1].requestFocus();
                    } else {
                        checkPin();
                    }
                }
            });
        }

        view.findViewById(R.id.enter_pin_dialog_proceed_btn).setOnClickListener(v -> checkPin());
        view.findViewById(R.id.enter_pin_dialog_clear_contents_button).setOnClickListener(v -> clearPin());
        view.findViewById(R.id.enter_pin_dialog_back_btn).setOnClickListener(v -> {
            dismiss();
            backBtnClicked();
        });

        Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogStyle);
        dialog.setContentView(view);
        // Only Back (onCancel) or the back button close it
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        backBtnClicked();
    }

    private void backBtnClicked() {
        if (enterPinOverlayDialogInterface != null) {
            enterPinOverlayDialogInterface.enterPinOverlayDialogBackBtnClicked();
        }
    }

    private void checkPin() {
        StringBuilder pin = new StringBuilder();
        for (EditText editText : pinEditTexts) {
            pin.append(editText.getText().toString().trim());
        }

        // Counts all characters after trimming each field, so three filled fields give length 3
        // and only the prompt for a valid PIN appears.
        if (pin.length() != 4) {
            placeToastMessage(getString(R.string.enter_valid_pin));
            return;
        }

        String storedPin = (String) new SharedPrefsHelper().getSharedPrefs(getActivity(), "APP_SECURITY_PIN", "");
        // Plain string equality with the saved preference value; on a match the dialog closes
        // before verified() reaches the host.
        if (pin.toString().equals(storedPin)) {
            dismiss();
            if (enterPinOverlayDialogInterface != null) {
                enterPinOverlayDialogInterface.verified();
            }
        } else {
            // Clearing comes before the message because clearPin hides the message view; the
            // reverse order would hide the failure text at once.
            clearPin();
            placeToastMessage(getString(R.string.authentication_failed_msg));
        }
    }

    private void clearPin() {
        for (EditText editText : pinEditTexts) {
            editText.setText("");
        }
        pinEditTexts[0].requestFocus();
        toastMsgTextView.setVisibility(View.GONE);
    }

    private void placeToastMessage(String msgString) {
        toastMsgTextView.setText(msgString);
        toastMsgTextView.setVisibility(View.VISIBLE);
    }
}

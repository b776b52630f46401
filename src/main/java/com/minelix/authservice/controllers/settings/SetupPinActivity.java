package com.minelix.authservice.controllers.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.viewHelpers.helper.SetupPinDialog;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;

/**
 * Sets a 4-digit PIN as the app's security method. The PIN is typed twice; when both match, a
 * dialog confirms that it replaces the previous credentials, and only its type 2 / action 2 reply
 * saves the setting and returns to settings.
 */
public class SetupPinActivity extends BaseActivity implements View.OnClickListener,
        SetupPinDialog.SetupPinDialogInterface {

    private Context context;
    private SharedPrefsHelper sharedPrefsHelper;
    private ToastMaker toastMaker;
    private EditText pinEditText;
    private TextView headingTextView;
    // The first entry, kept until the second one is checked against it
    private String firstPin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(new AppDefaultHelper(this).setAppTheme());
        setContentView(R.layout.activity_setup_pin);

        // Init toolbar
        Toolbar toolbar = findViewById(R.id.activity_setup_pin_toolbar);
        setSupportActionBar(toolbar);

        context = this;
        sharedPrefsHelper = new SharedPrefsHelper();
        toastMaker = new ToastMaker(context);

        ImageView closeImageView = findViewById(R.id.activity_setup_pin_toolbar_close_button);
        closeImageView.setOnClickListener(this);
        ImageView checkImageView = findViewById(R.id.activity_setup_pin_toolbar_check_button);
        checkImageView.setOnClickListener(this);

        headingTextView = findViewById(R.id.activity_setup_pin_main_wrapper_heading);
        pinEditText = findViewById(R.id.pinview);
    }

    /**
     * First entry: keep it and ask again. Second entry: compare, then confirm with the dialog.
     */
    private void checkPin() {
        String pin = pinEditText.getText().toString().trim();

        if (!pin.matches("[0-9]{4}")) {
            toastMaker.makeToast(getString(R.string.enter_valid_pin), Toast.LENGTH_SHORT);
            return;
        }

        if (firstPin.length() == 0) {
            firstPin = pin;
            pinEditText.setText("");
            headingTextView.setText(R.string.confirm_string);
        } else if (firstPin.equals(pin)) {
            toastMaker.makeToast(getString(R.string.pins_match), Toast.LENGTH_SHORT);
            launchSetupPinDialog(getString(R.string.replace_previous_credentials_dialog_title),
                    getString(R.string.replace_previous_credentials_dialog_message),
                    getString(R.string.replace_previous_credentials_dialog_positive_btn),
                    getString(R.string.replace_previous_credentials_dialog_negative_btn));
        } else {
            // Start again from the first entry
            toastMaker.makeToast(getString(R.string.pins_not_match), Toast.LENGTH_SHORT);
            firstPin = "";
            pinEditText.setText("");
            headingTextView.setText(R.string.setup_pin_activity_disclaimer_title);
        }
    }

    private void launchSetupPinDialog(String title, String message, String positiveBtnText, String negativeBtnText) {
        SetupPinDialog dialog = new SetupPinDialog();
        Bundle args = new Bundle();
        // TYPE 2 must match case 2 in setupPinDialogButtonClicked
        args.putInt("TYPE", 2);
        args.putString("DIALOG_TITLE", title);
        args.putString("DIALOG_MESSAGE", message);
        args.putString("DIALOG_POSITIVE_BTN", positiveBtnText);
        args.putString("DIALOG_NEGATIVE_BTN", negativeBtnText);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * On true, returns SECURITY_TYPE 0 and stores PIN-only settings. On false, returns
     * RESULT_CANCELED. Either way, it goes back to GeneralSettingsActivity.
     */
    private void goBack(boolean status) {
        Intent intent = new Intent();
        if (status) {
            intent.putExtra("SECURITY_TYPE", 0);
            setResult(RESULT_OK, intent);
            saveSecurityParams();
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        gotoMain();
    }

    private void saveSecurityParams() {
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_SET", true);
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_IS_PIN", true);
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_IS_FINGERPRINT", false);
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_PIN", firstPin);
    }

    private void gotoMain() {
        // A new settings screen (CLEAR_TOP) shows the stored security state
        Intent intent = new Intent(context, GeneralSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_setup_pin_toolbar_close_button:
                goBack(false);
                break;
            case R.id.activity_setup_pin_toolbar_check_button:
                checkPin();
                break;
            default:
                break;
        }
    }

    @Override
    public void setupPinDialogButtonClicked(int type, int action) {
        // Only type 2 / action 2 saves; the negative button leaves the screen as it is
        if (type == 2 && action == 2) {
            goBack(true);
        }
    }
}

/*
 * Collects a contact request through name, email and message fields plus a query type spinner, and
 * hands it to the user's email app. On submit, the fields are checked in the order name, email,
 * message, and only the first failure is reported by toast. A valid form becomes a mailto intent
 * whose subject is tagged with the query type and whose body lists the fields, plus an order id
 * when the purchase preferences allow. The toolbar back button and the system back key both return
 * to HomeActivity.
 */
package com.minelix.authservice.controllers.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.viewHelpers.helper.CustomTextViewOpenSansBold;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.Objects;

public class WriteToUsActivity extends BaseActivity implements View.OnClickListener {
    // creates a new form for help

    private EditText nameEditText;
    private EditText emailEditText;
    private EditText messageEditText;

    private ToastMaker toastMaker;
    private StringHelper stringHelper;

    private MaterialSpinner spinner;
    /**
     * Matches the first spinner item, so a form sent without touching the spinner is still tagged
     * "Question".
     */
    private String queryType = "Question";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDefaultHelper defaultHelper = new AppDefaultHelper(this);
        setTheme(defaultHelper.setAppTheme());
        setContentView(R.layout.activity_write_to_us);
        Toolbar toolbar = findViewById(R.id.activity_write_to_us_toolbar);
        setSupportActionBar(toolbar);

        stringHelper = new StringHelper();
        toastMaker = new ToastMaker(this);

        ImageView backButton = findViewById(R.id.activity_write_to_us_toolbar_back_button);

        nameEditText = findViewById(R.id.write_to_us_form_name_edit_text);
        emailEditText = findViewById(R.id.write_to_us_form_email_edit_text);
        messageEditText = findViewById(R.id.write_to_us_form_message_edit_text);

        CustomTextViewOpenSansBold submitButton = findViewById(R.id.write_to_us_submit_btn);

        spinner = findViewById(R.id.spinner);

        setSpinnerItems();


        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    private void setSpinnerItems() {
        // The selected item's text replaces queryType and later ends up in the mail subject.
        spinner.setItems("Question", "Suggestion", "Report Bug", "Other");
        spinner.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) ->
                queryType = item);
    }

    /**
     * ACTION_SENDTO with a mailto uri limits the choice to email apps. FLAG_ACTIVITY_NEW_TASK is
     * set because the intent is started from the application context rather than from this
     * activity.
     */
    public void launchMailIntent(String name, String senderEmail, String message, String queryType) {
        // email intent to launch user's email app
        try {
            Intent intent= new Intent(Intent.ACTION_SENDTO);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Fields are separated by blank lines; for example, an empty order gives "From:
            // X\n\nEmail: y\n\nMessage: z\n\n".
            String emailBody = "From: " + name
                    + "\n\n" + "Email: " + senderEmail
                    + "\n\n" + "Message: " + message
                    + "\n\n";


            SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();
            String purchaseOrderFlag = sharedPrefsHelper.getSharedPrefs(this, "PURCHASE_ORDER_FLAG", "").toString();
            Boolean purchaseFlag = (Boolean) sharedPrefsHelper.getSharedPrefs(this, "PURCHASE_FLAG", false);
            // The order id is appended only when PURCHASE_ORDER_FLAG holds a valid string and
            // PURCHASE_FLAG is true.
            if (StringHelper.isValidString(purchaseOrderFlag) && purchaseFlag) {
                emailBody = emailBody + "Order Id: " + purchaseOrderFlag;
            }

            // cc is left empty, and the body is passed through Uri.encode so its newlines survive
            // inside the mailto query.
            intent.setData(Uri.parse("mailto:" + getApplicationContext().getResources().getString(R.string.write_to_us_email_address)
                    + "?cc=" + ""
                    + "&subject=" + Uri.encode(getApplicationContext().getResources().getString(R.string.write_to_us_email_subject)) + "[" + queryType + "]"
                    + "&body=" + Uri.encode(emailBody)));
            getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // e.g. no mail app: the message was not sent
            toastMaker.errorToast();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_write_to_us_toolbar_back_button:
                gotoMain();
                break;

            case R.id.write_to_us_submit_btn:

                // Trimming makes whitespace-only input fail the checks below.
                String providedName = Objects.requireNonNull(nameEditText.getText()).toString().trim();
                String providedEmail = Objects.requireNonNull(emailEditText.getText()).toString().trim();
                String providedMessage = Objects.requireNonNull(messageEditText.getText()).toString().trim();

                // The else-if chain stops at the first invalid field, so a single toast is shown
                // for each submit.
                if(!stringHelper.isValidString(providedName)) {
                    toastMaker.makeToast(getApplicationContext().getString(R.string.write_to_us_invalid_name_error_string), Toast.LENGTH_SHORT);
                }else if(!stringHelper.isValidEmail(providedEmail)) {
                    toastMaker.makeToast(getApplicationContext().getString(R.string.write_to_us_invalid_email_error_string), Toast.LENGTH_SHORT);
                }else if(!stringHelper.isValidString(providedMessage)) {
                    toastMaker.makeToast(getApplicationContext().getString(R.string.write_to_us_invalid_message_error_string), Toast.LENGTH_SHORT);
                } else {
                    launchMailIntent(providedName, providedEmail, providedMessage, queryType);
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        gotoMain();
    }

    /**
     * Like the toolbar back button, this clears any activities above an existing HomeActivity and
     * finishes the form, discarding what was typed.
     */
    private void gotoMain() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}

/*
 * Opens the user's email app with prefilled messages to the support address taken from resources.
 * One kind is a contact message and the other a bug report that adds device model, SDK level, app
 * version and a stack trace. reportBugDialog builds a confirmation dialog whose Report Bug button
 * calls reportBug. Any failure while building or starting the intent, such as no app handling
 * mailto, is caught and printed, so nothing opens and callers are not told.
 */
package com.minelix.authservice.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.minelix.authservice.R;

public class SendEmailHelper {

    Context context;

    public SendEmailHelper(Context context) {
        this.context = context;
    }

    /**
     * ACTION_SENDTO with a mailto URI offers only email apps. The reason is added, encoded, in
     * brackets after the encoded subject.
     */
    public void launchMailIntent(String name, String email, String subject, String reason) {

        try {

            Intent intent;
            intent = new Intent(Intent.ACTION_SENDTO);

            // The subject argument becomes the "Message" line. A null argument makes concat throw,
            // which is caught, and no email app opens.
            String emailMessage = "From: ".concat(name)
                    .concat("\n\n")
                    .concat("Email: ").concat(email)
                    .concat("\n\n")
                    .concat("Message: ").concat(subject);

            // Each text part is Uri.encode'd so spaces, newlines, '&' and '?' inside it cannot
            // break the query. The cc parameter is left empty.
            String uriString = "mailto:"
                    + context.getString(R.string.write_to_us_email_address)
                    + "?cc=&subject="
                    + Uri.encode(context.getString(R.string.write_to_us_email_subject))
                    + "[" + Uri.encode(reason) + "]"
                    + "&body="
                    + Uri.encode(emailMessage);

            intent.setData(Uri.parse(uriString));

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportBug(String stackTrace) {

        try {
            Intent intent;
            intent = new Intent(Intent.ACTION_SENDTO);

            PackageInfo pInfo;
            // Flags of 0 ask only for basic package info, which is enough for the version fields.
            // A NameNotFoundException is caught with the rest.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            int versionCode;
            versionCode = pInfo.versionCode;
            String versionName = pInfo.versionName;

            String emailMessage = "Hello," +
                    "\n\n" +
                    "--- Please enter any custom message below ---" +
                    "\nI came across an issue while using the TOTP Authenticator app. Hope this gets resolved soon.\n\n" +
                    "--- Please don't edit anything below this line, to help us serve you better --- \n\n"
                    .concat("Device Name:" + Build.MODEL + "\n")
                    .concat("System Version:" + Build.VERSION.SDK_INT + "\n")
                    .concat("App Version:" + versionCode + "\n")
                    .concat("Version Name:" + versionName + "\n")
                    .concat("BUG:" + "\n" + stackTrace);

            // Same layout as the contact mail, but with the bug subject and no reason in brackets.
            String uriString = "mailto:"
                    + context.getString(R.string.write_to_us_email_address)
                    + "?cc=&subject="
                    + Uri.encode(context.getString(R.string.bug_email_subject))
                    + "&body="
                    + Uri.encode(emailMessage);

            intent.setData(Uri.parse(uriString));

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the builder unshown, so the caller must create and show the dialog.
     */
    public AlertDialog.Builder reportBugDialog(Exception e) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.report_bug_title);

        StringBuilder stringBuilder = new StringBuilder();

        // The trace is the current thread's stack when the dialog is built, not the exception's
        // own stack. Only getMessage() comes from e, and each frame is wrapped in newlines.
        if (Thread.currentThread().getStackTrace().length > 0) {

            for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                stringBuilder.append("\n");
                stringBuilder.append(element.toString());
                stringBuilder.append("\n");
            }
        }

        builder.setMessage(R.string.report_bug_alert_message)
                .setPositiveButton("Report Bug", (dialog, id) -> {
                    // A null exception message shows up as the text "null" in front of the trace.
                    reportBug(e.getMessage() + stringBuilder);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    // User cancelled the dialog
                });

        return builder;
    }
}

package com.minelix.authservice.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.view.ContextThemeWrapper;

import com.minelix.authservice.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.DriveScopes;

/**
 * Google sign-in for Drive sync and the browser extension. It starts no activity itself: signIn
 * hands the sign-in Intent to the caller, which starts it for a result.
 */
public class GoogleSignInHelper {

    public interface GoogleSignInInterface {
        void googleSignInCallback(Intent intent);

        void googleSignOutCallback();
    }

    private Context context;
    private GoogleSignInInterface googleSignInInterface;

    public GoogleSignInHelper(Context context, GoogleSignInInterface googleSignInInterface) {
        this.context = context;
        this.googleSignInInterface = googleSignInInterface;
    }

    /**
     * Asks for the e-mail, an ID token (Firebase sign-in needs it) and the Drive file scope.
     */
    private GoogleSignInClient getClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
        return GoogleSignIn.getClient(context, gso);
    }

    public void signIn() {
        googleSignInInterface.googleSignInCallback(getClient().getSignInIntent());
    }

    /**
     * Asks the user to confirm signing out of the account shown; Continue signs out. Only reachable
     * while the screen shows its logout button, so the account is signed in.
     */
    public void logOutDialog(Activity activity, GoogleSignInAccount account) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogTheme));
        builder.setMessage(
                "You logged in as "
                        + account.getEmail()
                        + ". \n" + "Do you wish to logout?");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Continue",
                (dialog, id) -> signOut());

        builder.setNegativeButton(
                "Cancel",
                (dialog, id) -> dialog.cancel());

        builder.create().show();
    }

    public void signOut() {
        getClient().signOut().addOnCompleteListener(task -> googleSignInInterface.googleSignOutCallback());
    }
}

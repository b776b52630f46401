// Stand-in for Google Sign-In (play-services-auth, com.google.android.gms.auth.api.signin): the
// real one talks to Google Play services, which is absent here. Signing in picks an account with
// the platform's account chooser; signing out forgets it.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /**
     * The platform's chooser of Google accounts. Its result goes to
     * GoogleSignIn.getSignedInAccountFromIntent.
     */
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{GoogleSignIn.GOOGLE_ACCOUNT_TYPE},
                null, null, null, null);
    }

    /**
     * Forgets the last signed-in account; the Task has already succeeded.
     */
    public Task<Void> signOut() {
        GoogleSignIn.forgetAccount();
        return Tasks.forResult(null);
    }

    /**
     * The same as signOut here: no access was granted beyond the sign-in itself.
     */
    public Task<Void> revokeAccess() {
        GoogleSignIn.forgetAccount();
        return Tasks.forResult(null);
    }
}

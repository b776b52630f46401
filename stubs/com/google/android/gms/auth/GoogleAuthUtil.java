// Stand-in for Google auth (play-services-auth-base, com.google.android.gms.auth): the real one
// talks to Google Play services, which is absent here. The served GoogleAccountCredential gets its
// access tokens here: there is one for the account signed in through the GoogleSignIn stand-in, and
// none for any other.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {

    private static final String ACCESS_TOKEN_PREFIX = "standin-access-token:";

    private GoogleAuthUtil() {
    }

    /**
     * An access token naming the account, when it is the signed-in one; GoogleAuthException
     * otherwise. The scope is not checked.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || accountName == null || !accountName.equals(account.getEmail())) {
            throw new GoogleAuthException("Account is not signed in: " + accountName);
        }
        return ACCESS_TOKEN_PREFIX + accountName;
    }

    /**
     * Tokens are not cached here, so there is nothing to clear.
     */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}

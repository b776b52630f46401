// Stand-in for Google Sign-In (play-services-auth, com.google.android.gms.auth.api.signin): the
// real one talks to Google Play services, which is absent here. The account is picked with the
// platform's account chooser and kept as the last signed-in account in this stand-in's own
// SharedPreferences file. GoogleSignInAccount and GoogleSignInOptions come from the served
// play-services-base.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

public final class GoogleSignIn {

    static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** The ID token of an account is this prefix followed by its email. */
    static final String ID_TOKEN_PREFIX = "standin-id-token:";

    private static final String PREFS_NAME = "google_sign_in_standin";
    private static final String KEY_ACCOUNT_NAME = "account_name";

    // The application context of the latest call that brought one, so that
    // getSignedInAccountFromIntent (which gets none) can store the account.
    private static Context appContext;
    // An account picked before any context was known, stored as soon as one is.
    private static String unsavedAccountName;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        remember(context);
        return new GoogleSignInClient();
    }

    /**
     * The account last picked and not signed out since, or null.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        remember(context);
        SharedPreferences prefs = prefs();
        String name = prefs != null ? prefs.getString(KEY_ACCOUNT_NAME, null) : unsavedAccountName;
        return name == null || name.isEmpty() ? null : accountFor(name);
    }

    /**
     * Reads the account chosen in the account chooser (KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE
     * extras), keeps it as the last signed-in account and returns a successful Task. A missing
     * result, a missing name or an account that is not a Google one gives a failed Task with an
     * ApiException.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String type = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        if (name == null || name.isEmpty() || (type != null && !GOOGLE_ACCOUNT_TYPE.equals(type))) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "No Google account was chosen")));
        }
        saveAccountName(name);
        return Tasks.forResult(accountFor(name));
    }

    private static synchronized void remember(Context context) {
        if (context == null) {
            return;
        }
        Context application = context.getApplicationContext();
        appContext = application != null ? application : context;
        if (unsavedAccountName != null) {
            saveAccountName(unsavedAccountName);
        }
    }

    private static synchronized void saveAccountName(String name) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_ACCOUNT_NAME, name).commit();
            unsavedAccountName = null;
        } else {
            unsavedAccountName = name;
        }
    }

    static synchronized void forgetAccount() {
        unsavedAccountName = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(KEY_ACCOUNT_NAME).commit();
        }
    }

    private static SharedPreferences prefs() {
        return appContext == null ? null : appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Builds the served account object: email and account name are the picked name, the ID token
    // names it, the id is a hash of it, and it does not expire. zaa is the served class's public
    // factory (id, idToken, email, displayName, givenName, familyName, photoUrl, expiry in
    // seconds, obfuscated id, granted scopes).
    private static GoogleSignInAccount accountFor(String email) {
        String id = Hashing.sha256().hashString(email, StandardCharsets.UTF_8).toString();
        return GoogleSignInAccount.zaa(id, ID_TOKEN_PREFIX + email, email, null, null, null, null,
                Long.MAX_VALUE, id, new HashSet<Scope>());
    }
}

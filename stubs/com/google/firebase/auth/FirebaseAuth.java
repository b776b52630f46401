// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves:
// signing in with the ID token of the GoogleSignIn stand-in makes that account the current user,
// kept across restarts in this stand-in's own SharedPreferences file.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {

    // ID tokens made by the GoogleSignIn stand-in are this prefix followed by the email.
    private static final String ID_TOKEN_PREFIX = "standin-id-token:";
    private static final String PREFS_NAME = "firebase_auth_standin";
    private static final String KEY_EMAIL = "email";

    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    /**
     * The one instance. It works in the context of the default FirebaseApp, and throws
     * IllegalStateException while that is not initialised.
     */
    public static synchronized FirebaseAuth getInstance() {
        findContext();
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * The signed-in user, or null.
     */
    public FirebaseUser getCurrentUser() {
        String email = prefs().getString(KEY_EMAIL, null);
        return email == null ? null : new FirebaseUser(email, Hashing.sha256().hashString(email, StandardCharsets.UTF_8).toString());
    }

    /**
     * Succeeds for an ID token of the GoogleSignIn stand-in, whose account becomes the current
     * user; fails for any other credential. The Task is already complete.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String idToken = credential == null ? null : credential.getIdToken();
        if (idToken == null || !idToken.startsWith(ID_TOKEN_PREFIX)
                || idToken.length() == ID_TOKEN_PREFIX.length()) {
            return Tasks.forException(new IllegalArgumentException("The ID token is not one of a signed-in Google account"));
        }
        String email = idToken.substring(ID_TOKEN_PREFIX.length());
        if (!prefs().edit().putString(KEY_EMAIL, email).commit()) {
            return Tasks.forException(new IllegalStateException("The signed-in user could not be stored"));
        }
        return Tasks.forResult(new AuthResult() {
        });
    }

    public void signOut() {
        prefs().edit().remove(KEY_EMAIL).commit();
    }

    // Read on every call, so that a new Application (as in each Robolectric test) is followed.
    private static SharedPreferences prefs() {
        return findContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static Context findContext() {
        return FirebaseApp.getInstance().getApplicationContext();
    }
}

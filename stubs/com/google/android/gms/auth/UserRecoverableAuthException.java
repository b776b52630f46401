// Stand-in for Google auth (play-services-auth-base, com.google.android.gms.auth): the real one
// talks to Google Play services, which is absent here. The served GoogleAccountCredential links
// against this class; the stand-in GoogleAuthUtil never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The screen that lets the user fix the problem. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}

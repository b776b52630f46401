// Stand-in for Google auth (play-services-auth-base, com.google.android.gms.auth): the real one
// talks to Google Play services, which is absent here. Thrown when no token can be given; the
// served GoogleAccountCredential wraps it in an IOException.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}

// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves: makes
// a credential from a Google ID token. The access token is not needed.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}

// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves: a
// credential carries the Google ID token it was made from.
package com.google.firebase.auth;

public class AuthCredential {

    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    String getIdToken() {
        return idToken;
    }
}

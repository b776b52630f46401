// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves: the
// signed-in user, known by email, with a uid derived from it.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String email;
    private final String uid;

    FirebaseUser(String email, String uid) {
        this.email = email;
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    /** SHA-256 of the email, in hex: the same for the same account on every run. */
    public String getUid() {
        return uid;
    }
}

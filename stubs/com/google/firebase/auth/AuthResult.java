// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves: the
// result of a sign-in. The callers only check that the sign-in succeeded.
package com.google.firebase.auth;

public interface AuthResult {
}

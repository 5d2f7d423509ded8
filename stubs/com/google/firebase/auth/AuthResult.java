// Stand-in for Firebase Authentication's AuthResult (firebase-auth): the result of a successful
// sign-in.
package com.google.firebase.auth;

public interface AuthResult {
}

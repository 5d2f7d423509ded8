// Stand-in for Firebase Authentication's FirebaseAuthInvalidCredentialsException (firebase-auth):
// a wrong phone number, verification id or SMS code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(detailMessage);
    }
}

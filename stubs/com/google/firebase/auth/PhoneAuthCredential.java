// Stand-in for Firebase Authentication's PhoneAuthCredential (firebase-auth): a verification id
// with the SMS code entered for it.
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}

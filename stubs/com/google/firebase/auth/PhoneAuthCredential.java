package com.google.firebase.auth;

/** Stand-in for Firebase Auth's PhoneAuthCredential: a verification id with the code typed for it (stubs/, see README). */
public class PhoneAuthCredential extends AuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}

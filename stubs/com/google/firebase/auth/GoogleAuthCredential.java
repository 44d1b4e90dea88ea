package com.google.firebase.auth;

/** Stand-in for Firebase Auth's GoogleAuthCredential: the id token of one Google account (stubs/, see README). */
public class GoogleAuthCredential extends AuthCredential {

    final String idToken;

    GoogleAuthCredential(String idToken) {
        this.idToken = idToken;
    }
}

package com.google.firebase.auth;

/** Stand-in for Firebase Auth's AuthCredential: the base of the credentials that sign a user in (stubs/, see README). */
public abstract class AuthCredential {

    AuthCredential() {
    }
}

package com.google.firebase.auth;

/** Stand-in for Firebase Auth's AuthResult: the result of a sign-in (stubs/, see README). */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}

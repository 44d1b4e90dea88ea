package com.google.firebase.auth;

/** Stand-in for Firebase Auth's GoogleAuthProvider: makes the credential of a Google account (stubs/, see README). */
public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /** The access token is not used. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new GoogleAuthCredential(idToken);
    }
}

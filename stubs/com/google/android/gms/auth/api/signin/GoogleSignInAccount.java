package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount: a signed-in Google account. Its id token is
 * the account's name, since the Firebase Auth stand-in treats an id token as one Google account's
 * identity; its email is that name too. Each is null when it was not requested (stubs/, see README).
 */
public class GoogleSignInAccount {

    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}

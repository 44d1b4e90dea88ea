package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount: a signed-in Google account. Its id token is
 * the account's name, since the Firebase Auth stand-in treats an id token as one Google account's
 * identity; its email is that name too, or null when the email was not requested (stubs/, see README).
 */
public class GoogleSignInAccount {

    private final String name;
    private final boolean email;

    GoogleSignInAccount(String name, boolean email) {
        this.name = name;
        this.email = email;
    }

    public String getEmail() {
        return email ? name : null;
    }

    public String getIdToken() {
        return name;
    }
}

package com.google.android.gms.auth.api.signin;

import android.app.Activity;

/** Stand-in for Google Sign-In's GoogleSignIn: hands out clients (stubs/, see README). */
public class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }
}

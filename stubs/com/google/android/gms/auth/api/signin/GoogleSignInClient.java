package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient: its sign-in intent opens the stand-in account
 * picker, {@link GoogleSignInActivity}, with what the options request (stubs/, see README).
 */
public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, GoogleSignInActivity.class)
                .putExtra(GoogleSignInActivity.EXTRA_EMAIL, options.requestEmail)
                .putExtra(GoogleSignInActivity.EXTRA_ID_TOKEN, options.serverClientId != null && !options.serverClientId.isEmpty());
    }
}

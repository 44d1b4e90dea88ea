package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's GoogleSignIn: hands out clients and reads the account that the
 * sign-in activity returns, failing as cancelled where it returns none (stubs/, see README).
 */
public class GoogleSignIn {

    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        String name = data == null ? null : data.getStringExtra(GoogleSignInActivity.EXTRA_ACCOUNT);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(
                data.getBooleanExtra(GoogleSignInActivity.EXTRA_EMAIL, false) ? name : null,
                data.getBooleanExtra(GoogleSignInActivity.EXTRA_ID_TOKEN, false) ? name : null));
    }
}

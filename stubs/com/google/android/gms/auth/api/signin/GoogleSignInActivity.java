package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the Google Sign-In service's account picker (stubs/, see README): lists the device's
 * Google accounts ("com.google" in AccountManager), one button each, and a Cancel. A tap returns
 * RESULT_OK with that account and the request's extras (read by
 * {@link GoogleSignIn#getSignedInAccountFromIntent}); Cancel or back returns RESULT_CANCELED.
 * Needs the manifest entry {@code <activity android:name="com.google.android.gms.auth.api.signin.GoogleSignInActivity" />}.
 */
public class GoogleSignInActivity extends Activity {

    static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.Account";
    static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.Email";
    static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.IdToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText("Choose an account");
        title.setTextSize(20);
        root.addView(title);
        for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
            Button button = new Button(this);
            button.setText(account.name);
            button.setOnClickListener(v -> {
                setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra(EXTRA_ACCOUNT, account.name));
                finish();
            });
            root.addView(button);
        }
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        root.addView(cancel);
        setContentView(root);
    }
}

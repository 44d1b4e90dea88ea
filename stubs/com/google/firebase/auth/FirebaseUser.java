package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/** Stand-in for Firebase Auth's FirebaseUser: the signed-in user's uid and phone number, linking a Google account and deleting the user (stubs/, see README). */
public class FirebaseUser {

    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** Deletes this user (and its email account and Google accounts, if any) and signs it out; the task always succeeds. */
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().deleteUser(this);
    }

    /** Binds the credential's Google account to this user; fails when it is bound to another user. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().linkGoogle(this, (GoogleAuthCredential) credential);
    }
}

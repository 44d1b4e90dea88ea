package com.google.firebase.auth;

/** Stand-in for Firebase Auth's FirebaseUser: the signed-in user's uid and phone number (stubs/, see README). */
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
}

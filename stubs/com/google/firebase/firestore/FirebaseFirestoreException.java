package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/** Stand-in for Firebase Firestore's FirebaseFirestoreException: a failed write, e.g. "NOT_FOUND: No document to update: path" (stubs/, see README). */
public class FirebaseFirestoreException extends FirebaseException {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}

package com.google.firebase;

/** Stand-in for Firebase's FirebaseException: the base checked exception of the Firebase stand-ins (stubs/, see README). */
public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }

    public FirebaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

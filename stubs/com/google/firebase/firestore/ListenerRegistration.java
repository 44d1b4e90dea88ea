package com.google.firebase.firestore;

/** Stand-in for Firebase Firestore's ListenerRegistration: stops a snapshot listener (stubs/, see README). */
public interface ListenerRegistration {
    void remove();
}

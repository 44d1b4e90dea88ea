package com.google.firebase.firestore;

/** Stand-in for Firebase Firestore's EventListener: receives snapshots from addSnapshotListener (stubs/, see README). */
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}

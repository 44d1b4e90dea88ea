package com.google.firebase.firestore;

import java.util.Map;

/** Stand-in for Firebase Firestore's QueryDocumentSnapshot: a document that a query returned, so it always exists (stubs/, see README). */
public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(Map<String, Object> data) {
        super(data);
    }
}

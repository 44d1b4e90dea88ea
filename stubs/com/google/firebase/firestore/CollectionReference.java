package com.google.firebase.firestore;

import java.security.SecureRandom;

/** Stand-in for Firebase Firestore's CollectionReference: a query over all documents of one collection path (stubs/, see README). */
public class CollectionReference extends Query {

    private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(String path) {
        super(path, null);
    }

    /** A reference to a new document with an automatic id of 20 random letters and digits. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARACTERS.charAt(RANDOM.nextInt(ID_CHARACTERS.length())));
        }
        return document(id.toString());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(collectionPath + "/" + documentPath);
    }
}

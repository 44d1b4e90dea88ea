package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Firebase Firestore's Transaction: reads the committed state and collects writes that commit together when the function returns (stubs/, see README). */
public class Transaction {

    /** The work of a transaction; throwing makes the transaction write nothing and fail. */
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final List<Store.Write> writes = new ArrayList<>();

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return new DocumentSnapshot(Store.read(documentRef.path));
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        writes.add(Store.set(documentRef, data));
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        writes.add(Store.update(documentRef, field, value, moreFieldsAndValues));
        return this;
    }

    public Transaction delete(DocumentReference documentRef) {
        writes.add(Store.delete(documentRef));
        return this;
    }
}

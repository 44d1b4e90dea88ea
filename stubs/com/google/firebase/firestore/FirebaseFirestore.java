package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/** Stand-in for Firebase Firestore's FirebaseFirestore: entry point to a process-wide in-memory document store (stubs/, see README). */
public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    /** All documents of every collection, at any depth, whose id is collectionId. */
    public Query collectionGroup(String collectionId) {
        return new Query(null, collectionId);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    /**
     * Runs the function at once, then commits its writes; the Task holds its result or the exception it threw.
     * As in Firestore, snapshot listeners hear of the writes after the Task's listeners (one main-loop turn later).
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        Transaction transaction = new Transaction();
        try {
            TResult result = updateFunction.apply(transaction);
            Store.commit(transaction.writes, true);
            return Store.done(result);
        } catch (Exception e) {
            return Store.failed(e);
        }
    }
}

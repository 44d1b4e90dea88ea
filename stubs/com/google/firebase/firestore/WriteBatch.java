package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Firebase Firestore's WriteBatch: writes that the in-memory store applies together on commit (stubs/, see README). */
public class WriteBatch {

    private final List<Store.Write> writes = new ArrayList<>();

    WriteBatch() {
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        writes.add(Store.set(documentRef, data));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        writes.add(Store.update(documentRef, field, value, moreFieldsAndValues));
        return this;
    }

    public WriteBatch delete(DocumentReference documentRef) {
        writes.add(Store.delete(documentRef));
        return this;
    }

    /** Applies all writes, or none when an update finds no document (the Task then fails with NOT_FOUND). */
    public Task<Void> commit() {
        return Store.commitTask(writes);
    }
}

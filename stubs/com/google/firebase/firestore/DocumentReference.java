package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.Collections;

/** Stand-in for Firebase Firestore's DocumentReference: the path of one document in the in-memory store (stubs/, see README). */
public class DocumentReference {

    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Store.done(new DocumentSnapshot(Store.read(path)));
    }

    /** Replaces the whole document with the object's fields (a POJO or a map). */
    public Task<Void> set(Object data) {
        return Store.commitTask(Collections.singletonList(Store.set(this, data)));
    }

    /** Changes the named fields (dotted paths allowed); fails with NOT_FOUND when the document does not exist. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return Store.commitTask(Collections.singletonList(Store.update(this, field, value, moreFieldsAndValues)));
    }

    public Task<Void> delete() {
        return Store.commitTask(Collections.singletonList(Store.delete(this)));
    }

    /** Sends the document's current state to the listener on the main Looper, then again after each write to it. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return Store.listen(this, null, listener);
    }
}

package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the Firebase Firestore stand-in (stubs/, see README): the process-wide in-memory
 * documents, keyed by path ("masters/id/database/notes"), the atomic commit of a list of writes
 * and the snapshot listeners it notifies on the main Looper.
 */
final class Store {

    static final Object LOCK = new Object();
    static final TreeMap<String, Map<String, Object>> DOCUMENTS = new TreeMap<>();
    private static final List<Registration> LISTENERS = new ArrayList<>();

    enum Kind { SET, UPDATE, DELETE }

    /** One write of a transaction or batch; data is the stored form (for UPDATE: field path to value). */
    static final class Write {
        final Kind kind;
        final String path;
        final Map<String, Object> data;

        Write(Kind kind, String path, Map<String, Object> data) {
            this.kind = kind;
            this.path = path;
            this.data = data;
        }
    }

    /** A write setting the whole document to the object's fields. */
    @SuppressWarnings("unchecked")
    static Write set(DocumentReference document, Object data) {
        Object stored = Mapper.toStore(data);
        if (!(stored instanceof Map)) {
            throw new IllegalArgumentException("Invalid document data: " + data);
        }
        return new Write(Kind.SET, document.path, (Map<String, Object>) stored);
    }

    /** A write changing the named fields (dotted paths) of an existing document. */
    static Write update(DocumentReference document, String field, Object value, Object... more) {
        if (more.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value for the last field");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(field, Mapper.toStore(value));
        for (int i = 0; i < more.length; i += 2) {
            fields.put((String) more[i], Mapper.toStore(more[i + 1]));
        }
        return new Write(Kind.UPDATE, document.path, fields);
    }

    static Write delete(DocumentReference document) {
        return new Write(Kind.DELETE, document.path, null);
    }

    /** A copy of the stored document, or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> read(String path) {
        synchronized (LOCK) {
            return (Map<String, Object>) Mapper.copy(DOCUMENTS.get(path));
        }
    }

    /** Applies all writes or, when an update finds no document, none of them; later: see deliver. */
    @SuppressWarnings("unchecked")
    static void commit(List<Write> writes, boolean later) throws FirebaseFirestoreException {
        synchronized (LOCK) {
            Map<String, Map<String, Object>> changed = new LinkedHashMap<>();
            for (Write write : writes) {
                Map<String, Object> current = changed.containsKey(write.path) ? changed.get(write.path)
                        : (Map<String, Object>) Mapper.copy(DOCUMENTS.get(write.path));
                if (write.kind == Kind.SET) {
                    current = (Map<String, Object>) Mapper.resolve(write.data, null);
                } else if (write.kind == Kind.DELETE) {
                    current = null;
                } else if (current == null) {
                    throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + write.path);
                } else {
                    for (Map.Entry<String, Object> entry : write.data.entrySet()) {
                        Object old = Mapper.getField(current, entry.getKey());
                        Mapper.setField(current, entry.getKey(), Mapper.resolve(entry.getValue(), old));
                    }
                }
                changed.put(write.path, current);
            }
            Map<String, Map<String, Object>> before = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> entry : changed.entrySet()) {
                before.put(entry.getKey(), entry.getValue() == null ? DOCUMENTS.remove(entry.getKey())
                        : DOCUMENTS.put(entry.getKey(), entry.getValue()));
            }
            for (Registration registration : LISTENERS) {
                for (String path : changed.keySet()) {
                    if (registration.affectedBy(path, before.get(path), changed.get(path))) {
                        registration.deliver(later);
                        break;
                    }
                }
            }
        }
    }

    /** Runs the writes and returns a Task completed with null, or failed with the commit's exception. */
    static Task<Void> commitTask(List<Write> writes) {
        try {
            commit(writes, false);
            return done(null);
        } catch (FirebaseFirestoreException e) {
            return failed(e);
        }
    }

    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    static <T> Task<T> failed(Exception exception) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(exception);
        return source.getTask();
    }

    /** Registers a listener on a document (query null) or a query, and sends it the current state. */
    @SuppressWarnings("unchecked")
    static ListenerRegistration listen(DocumentReference document, Query query, EventListener<?> listener) {
        Registration registration = new Registration(document, query, (EventListener<Object>) listener);
        synchronized (LOCK) {
            LISTENERS.add(registration);
            registration.deliver(false);
        }
        return registration;
    }

    private static final class Registration implements ListenerRegistration {
        private final DocumentReference document;
        private final Query query;
        private final EventListener<Object> listener;
        private volatile boolean removed;

        Registration(DocumentReference document, Query query, EventListener<Object> listener) {
            this.document = document;
            this.query = query;
            this.listener = listener;
        }

        boolean affectedBy(String path, Map<String, Object> before, Map<String, Object> after) {
            if (document != null) {
                return document.path.equals(path);
            }
            return query.inScope(path) && (query.matches(before) || query.matches(after));
        }

        /** Posts the current state (taken now, under the lock) to the main Looper; later: one turn later, after what is posted meanwhile. */
        void deliver(boolean later) {
            Object snapshot = document != null ? new DocumentSnapshot(read(document.path))
                    : query.snapshot();
            Handler main = new Handler(Looper.getMainLooper());
            Runnable event = () -> {
                if (!removed) {
                    listener.onEvent(snapshot, null);
                }
            };
            main.post(later ? () -> main.post(event) : event);
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (LOCK) {
                LISTENERS.remove(this);
            }
        }
    }
}

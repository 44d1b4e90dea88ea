package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Firebase Firestore's Query: filters and a limit over a collection or collection group of the in-memory store (stubs/, see README). */
public class Query {

    private record Filter(String operator, String field, Object value) {
    }

    /** The collection's path, or null for a collection group query. */
    final String collectionPath;
    private final String collectionGroupId;
    private final List<Filter> filters;
    private final long limit;

    Query(String collectionPath, String collectionGroupId) {
        this(collectionPath, collectionGroupId, new ArrayList<>(), Long.MAX_VALUE);
    }

    private Query(String collectionPath, String collectionGroupId, List<Filter> filters, long limit) {
        this.collectionPath = collectionPath;
        this.collectionGroupId = collectionGroupId;
        this.filters = filters;
        this.limit = limit;
    }

    /** Documents whose field equals the value (numbers compared by value, objects by their mapped fields). */
    public Query whereEqualTo(String field, Object value) {
        return where("==", field, Mapper.toStore(value));
    }

    /** Documents whose field equals one of the values. */
    public Query whereIn(String field, List<? extends Object> values) {
        return where("in", field, Mapper.toStore(values));
    }

    /** Documents whose array field has an element equal to the value. */
    public Query whereArrayContains(String field, Object value) {
        return where("array-contains", field, Mapper.toStore(value));
    }

    public Query limit(long limit) {
        return new Query(collectionPath, collectionGroupId, filters, limit);
    }

    public Task<QuerySnapshot> get() {
        return Store.done(snapshot());
    }

    /** Sends the current results to the listener on the main Looper, then again after each write to a matching document. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return Store.listen(null, this, listener);
    }

    private Query where(String operator, String field, Object value) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(operator, field, value));
        return new Query(collectionPath, collectionGroupId, more, limit);
    }

    /** Whether the document path is in this query's collection (or in a collection with the group's id). */
    boolean inScope(String documentPath) {
        String parent = documentPath.substring(0, documentPath.lastIndexOf('/'));
        return collectionGroupId == null ? parent.equals(collectionPath)
                : parent.substring(parent.lastIndexOf('/') + 1).equals(collectionGroupId);
    }

    /** Whether the document data (null when it does not exist) passes every filter. */
    boolean matches(Map<String, Object> data) {
        if (data == null) {
            return false;
        }
        for (Filter filter : filters) {
            Object value = Mapper.getField(data, filter.field());
            boolean match = switch (filter.operator()) {
                case "==" -> value != Mapper.MISSING && Mapper.same(value, filter.value());
                case "in" -> value != Mapper.MISSING && FieldValue.contains((List<?>) filter.value(), value);
                default -> value instanceof List && FieldValue.contains((List<?>) value, filter.value());
            };
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /** The matching documents in path order, up to the limit. */
    @SuppressWarnings("unchecked")
    QuerySnapshot snapshot() {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        synchronized (Store.LOCK) {
            for (Map.Entry<String, Map<String, Object>> entry : Store.DOCUMENTS.entrySet()) {
                if (documents.size() < limit && inScope(entry.getKey()) && matches(entry.getValue())) {
                    documents.add(new QueryDocumentSnapshot((Map<String, Object>) Mapper.copy(entry.getValue())));
                }
            }
        }
        return new QuerySnapshot(documents);
    }
}

package com.google.firebase.firestore;

import java.util.Date;
import java.util.Map;

/** Stand-in for Firebase Firestore's DocumentSnapshot: a copy of one document of the in-memory store as it was when read (stubs/, see README). */
public class DocumentSnapshot {

    /** How a pending server timestamp is read; the store sets server timestamps at once, so all behave the same. */
    public enum ServerTimestampBehavior { ESTIMATE }

    private final Map<String, Object> data;

    /** data is a private copy of the document, or null when it does not exist. */
    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getString(String field) {
        Object value = data == null ? null : Mapper.getField(data, field);
        return value == Mapper.MISSING ? null : (String) value;
    }

    /** The field's Date; server timestamps are set when the write commits, so the behavior does not matter. */
    public Date getDate(String field, ServerTimestampBehavior behavior) {
        Object value = data == null ? null : Mapper.getField(data, field);
        return value == Mapper.MISSING || value == null ? null : new Date(((Date) value).getTime());
    }

    /** The document mapped onto a new instance of the class through its setters and public fields, or null when it does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : valueType.cast(Mapper.fromStore(data, valueType));
    }

    /** A copy of the document's fields, or null when it does not exist. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) Mapper.copy(data);
    }
}

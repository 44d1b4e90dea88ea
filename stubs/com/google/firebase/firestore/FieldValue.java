package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stand-in for Firebase Firestore's FieldValue: array and timestamp changes applied by the in-memory store when a write commits (stubs/, see README). */
public final class FieldValue {

    private enum Kind { ARRAY_UNION, ARRAY_REMOVE, SERVER_TIMESTAMP }

    private final Kind kind;
    private final List<Object> elements;

    private FieldValue(Kind kind, Object[] elements) {
        this.kind = kind;
        this.elements = new ArrayList<>();
        for (Object element : elements) {
            this.elements.add(Mapper.toStore(element));
        }
    }

    /** Adds each element not already in the array (compared by stored value); a missing or non-array field becomes an array. */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, elements);
    }

    /** Removes every array element equal (by stored value) to one of the elements. */
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(Kind.ARRAY_REMOVE, elements);
    }

    /** The time the write commits. */
    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP, new Object[0]);
    }

    /** The new field value given the current one (null when the field is missing). */
    Object apply(Object current) {
        if (kind == Kind.SERVER_TIMESTAMP) {
            return new Date();
        }
        List<Object> result = new ArrayList<>();
        if (current instanceof List) {
            for (Object old : (List<?>) current) {
                if (kind == Kind.ARRAY_UNION || !contains(elements, old)) {
                    result.add(Mapper.copy(old));
                }
            }
        }
        if (kind == Kind.ARRAY_UNION) {
            for (Object element : elements) {
                if (!contains(result, element)) {
                    result.add(Mapper.copy(element));
                }
            }
        }
        return result;
    }

    static boolean contains(List<?> list, Object value) {
        for (Object element : list) {
            if (Mapper.same(element, value)) {
                return true;
            }
        }
        return false;
    }
}

package com.sollatix.checkinbeauty.firestore;

import java.util.List;

/**
 * A month notes document, id "monthYear": the notes of one month of a master's schedule.
 */
public class FirestoreMonthNotes {

    private String id;
    private long startOfMonth;
    private List<FirestoreNote> notes;

    public FirestoreMonthNotes() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getStartOfMonth() {
        return startOfMonth;
    }

    public void setStartOfMonth(long startOfMonth) {
        this.startOfMonth = startOfMonth;
    }

    public List<FirestoreNote> getNotes() {
        return notes;
    }

    public void setNotes(List<FirestoreNote> notes) {
        this.notes = notes;
    }
}

/*
 * Holds one reminder entry that pairs an int note id with a time kept as text. It has an empty
 * constructor and a two-argument constructor that sets both fields.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A note in the "notes" list of a master reminder.
 */
public class FirestoreReminderNote {

    private int noteId;
    private String time;

    /**
     * Leaves noteId at 0 and time null until the setters run, so a caller must not read them
     * before filling them.
     */
    public FirestoreReminderNote() {

    }

    public FirestoreReminderNote(int noteId, String time) {
        this.noteId = noteId;
        this.time = time;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}

package com.sollatix.checkinbeauty.firestore;

/**
 * A note in the "notes" list of a master's month notes document, with the client it was made for.
 */
public class FirestoreNote {

    private int noteId;
    private String clientId;
    private long timestamp;
    private String time;

    public FirestoreNote() {

    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}

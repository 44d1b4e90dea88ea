package com.sollatix.checkinbeauty.firestore;

/**
 * An appointment in the "appointments" array of a client document: the master and note it belongs to
 * and when it takes place.
 */
public class FirestoreAppointment {

    private String masterId;
    private int noteId;
    private long timestamp;
    private String time;
    private String date;

    public FirestoreAppointment() {

    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}

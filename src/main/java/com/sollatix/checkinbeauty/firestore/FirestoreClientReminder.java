/*
 * Holder for one reminder: four Strings, an int and a Date, with plain accessors and an empty
 * constructor.
 */
package com.sollatix.checkinbeauty.firestore;

import java.util.Date;

/**
 * A reminder for a client about an appointment, sent at its timestamp (documents in
 * "clients-reminders-2" and "clients-reminders-26").
 */
public class FirestoreClientReminder {

    private String id;
    private String clientId;
    private String masterId;
    /**
     * clientId, masterId and noteId together name one booking: FirestoreAppointment carries
     * masterId and noteId, and FirestoreNote carries noteId and clientId. noteId is a primitive
     * int, so an unset one reads as 0, not null.
     */
    private int noteId;
    private String time;
    /**
     * A java.util.Date here, whereas FirestoreAppointment and FirestoreNote keep their timestamps
     * as long.
     */
    private Date timestamp;

    public FirestoreClientReminder() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}

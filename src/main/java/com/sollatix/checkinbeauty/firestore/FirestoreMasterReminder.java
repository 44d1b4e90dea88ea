/*
 * Holder for one master reminder: four Strings, a Date and a list of FirestoreReminderNote, with
 * plain accessors and an empty constructor.
 */
package com.sollatix.checkinbeauty.firestore;

import java.util.Date;
import java.util.List;

/**
 * A reminder document in "masters-reminders": the notes of one master's day that are reminded about
 * together at its timestamp.
 */
public class FirestoreMasterReminder {

    private String id;
    /**
     * One masterId covers the whole reminder, while each note sits in the list below.
     */
    private String masterId;
    /**
     * date and time are Strings kept next to the Date timestamp; nothing here keeps the three
     * consistent.
     */
    private String date;
    private String time;
    private Date timestamp;
    /**
     * Null until set; the getter returns the stored list itself rather than a copy.
     */
    private List<FirestoreReminderNote> notes;

    public FirestoreMasterReminder() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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

    public List<FirestoreReminderNote> getNotes() {
        return notes;
    }

    public void setNotes(List<FirestoreReminderNote> notes) {
        this.notes = notes;
    }
}

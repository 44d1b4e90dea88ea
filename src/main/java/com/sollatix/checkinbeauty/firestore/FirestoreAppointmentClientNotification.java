/*
 * A plain holder with four String fields, each with a getter and setter and no checks, plus an
 * empty constructor so it can be built first and filled afterwards.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A notification in a client's "appointments" subcollection telling the client a master booked them.
 */
public class FirestoreAppointmentClientNotification {

    private String id;
    private String masterName;
    private String time;
    /**
     * Held as a String, unlike the Date timestamp of the reminder classes and the long one in
     * FirestoreAppointment.
     */
    private String timestamp;

    public FirestoreAppointmentClientNotification() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}

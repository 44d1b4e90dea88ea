/*
 * Carries one transfer notice as six String fields: an id, a master name, the old and new time,
 * and the old and new timestamp. Each field has a plain getter and setter.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A notification in a client's "transfers" subcollection telling the client an appointment was moved
 * to a new time.
 */
public class FirestoreTransferClientNotification {

    private String id;
    private String masterName;
    /**
     * Time and timeNew, like timestamp and timestampNew, form old/new pairs set separately;
     * nothing here checks that both halves are filled.
     */
    private String time;
    private String timeNew;
    /**
     * The timestamps here are Strings rather than longs, so ordering or arithmetic on them needs
     * parsing first.
     */
    private String timestamp;
    private String timestampNew;

    /**
     * Every field starts null.
     */
    public FirestoreTransferClientNotification() {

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

    public String getTimeNew() {
        return timeNew;
    }

    public void setTimeNew(String timeNew) {
        this.timeNew = timeNew;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestampNew() {
        return timestampNew;
    }

    public void setTimestampNew(String timestampNew) {
        this.timestampNew = timestampNew;
    }
}

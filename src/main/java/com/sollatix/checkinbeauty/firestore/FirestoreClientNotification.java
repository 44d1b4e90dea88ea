/*
 * Nine String fields with one accessor pair each and no logic. One class covers every notification
 * kind, and the kinds are told apart only by the type field.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A notification for a client about a salon master's appointment: booked, cancelled or transferred
 * (with the old and new time and date).
 */
public class FirestoreClientNotification {

    /**
     * A plain String set by callers; this class never generates it.
     */
    private String id;
    /**
     * A free String: nothing here limits its values or ties it to which fields are set.
     */
    private String type;
    private String masterName;
    private String time;
    private String date;
    /**
     * Dates and times are Strings in both the single fields and the From/To fields, so nothing
     * here compares or orders them.
     */
    private String timeFrom;
    private String timeTo;
    private String dateFrom;
    private String dateTo;

    /**
     * Empty, so every field stays null until its setter runs.
     */
    public FirestoreClientNotification() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }
}

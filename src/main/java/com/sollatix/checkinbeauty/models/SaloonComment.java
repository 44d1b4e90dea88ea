/*
 * Plain bean with a no-argument constructor and a getter and setter for every field, so a comment
 * can be filled field by field.
 */
package com.sollatix.checkinbeauty.models;

/**
 * A note comment in a saloon client's comment history, with its date, timestamp and master.
 */
public class SaloonComment {

    /**
     * date is text and timestamp a long; nothing in this class keeps the two in step, so the
     * caller must set both.
     */
    private String date;
    private String comment;
    private String masterName;
    private long timestamp;

    public SaloonComment() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}

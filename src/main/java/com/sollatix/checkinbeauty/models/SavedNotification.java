/*
 * Plain bean with a no-argument constructor and setters for its five fields, filled one column at
 * a time.
 */
package com.sollatix.checkinbeauty.models;

/**
 * A notification as the notification table stores it: id, timestamp, title, message and read flag.
 */
public class SavedNotification {

    private int id;
    /**
     * The timestamp is an int, unlike the long timestamps of the other models, so it has only int
     * range.
     */
    private int timestamp;
    private String title;
    private String message;
    /**
     * read is stored as an int rather than a boolean, so any int value passes through unchanged.
     */
    private int read;

    public SavedNotification() {

    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getRead() {
        return read;
    }
}

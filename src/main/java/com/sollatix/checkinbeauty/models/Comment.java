package com.sollatix.checkinbeauty.models;

/**
 * A note comment in a client's comment history, with the note's date.
 */
public class Comment {

    private String date;
    private String comment;

    public Comment() {
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDate() {
        return date;
    }

    public String getComment() {
        return comment;
    }
}

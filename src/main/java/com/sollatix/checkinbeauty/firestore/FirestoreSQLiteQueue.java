/*
 * Carries one queue row with an id, an int client id and a comment, and stores each value without
 * checks.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A row of the SQLite "queue" table (the waiting list).
 */
public class FirestoreSQLiteQueue {

    private int id;
    /**
     * Defaults to 0 and is not checked against any client row here.
     */
    private int clientId;
    private String comment;

    public FirestoreSQLiteQueue() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}

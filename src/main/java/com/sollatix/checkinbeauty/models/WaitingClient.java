/*
 * Plain bean with a no-argument constructor and a getter and setter for every field, filled field
 * by field.
 */
package com.sollatix.checkinbeauty.models;

/**
 * An entry of the waiting list: entry id, client, comment and the client's group.
 */
public class WaitingClient {

    /**
     * id is the waiting-list entry's own id, distinct from the clientId of the client it names.
     */
    private int id;
    private int clientId;
    private String comment;
    /**
     * The client is known both by the numeric clientId and by the clientFirestoreId text, and
     * nothing here requires both to be set.
     */
    private String clientFirestoreId;
    private String clientName;
    /**
     * The group fields are named without the client prefix that the other models use.
     */
    private String groupName;
    private int groupColor;

    public WaitingClient() {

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

    public String getClientFirestoreId() {
        return clientFirestoreId;
    }

    public void setClientFirestoreId(String clientFirestoreId) {
        this.clientFirestoreId = clientFirestoreId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getGroupColor() {
        return groupColor;
    }

    public void setGroupColor(int groupColor) {
        this.groupColor = groupColor;
    }
}

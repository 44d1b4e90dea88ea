/*
 * Carries one client choice as flat fields set one at a time, with getters that return them
 * unchanged. Fields left unset stay 0 or null.
 */
package com.sollatix.checkinbeauty.models;

/**
 * A client offered for a note or a merge: client ids, name, phone number and the client's group.
 */
public class ClientToNote {

    private int clientId;
    /**
     * clientId and clientFirestoreId are stored separately; setting one never fills the other.
     */
    private String clientFirestoreId;
    private String clientName;
    private String clientPhoneNumber;
    /**
     * Group name and colour are copied in as plain values, so later changes to the group itself do
     * not reach this object.
     */
    private String clientGroupName;
    private int clientGroupColor;

    public ClientToNote() {

    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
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

    public void setClientPhoneNumber(String clientPhoneNumber) {
        this.clientPhoneNumber = clientPhoneNumber;
    }

    public void setClientGroupName(String clientGroupName) {
        this.clientGroupName = clientGroupName;
    }

    public void setClientGroupColor(int clientGroupColor) {
        this.clientGroupColor = clientGroupColor;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientFirestoreId() {
        return clientFirestoreId;
    }

    public String getClientPhoneNumber() {
        return clientPhoneNumber;
    }

    public String getClientGroupName() {
        return clientGroupName;
    }

    public int getClientGroupColor() {
        return clientGroupColor;
    }
}

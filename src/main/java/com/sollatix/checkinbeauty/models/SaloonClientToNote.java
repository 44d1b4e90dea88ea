/*
 * Plain bean with a no-argument constructor and a getter and setter per field, filled one field at
 * a time. It pairs the owning master's id and name with the client's two ids, phone number and
 * group.
 */
package com.sollatix.checkinbeauty.models;

/**
 * A client of some saloon master offered in the client picker of a new saloon note.
 */
public class SaloonClientToNote {

    private String masterId;
    private String masterName;
    /**
     * A client is identified two ways, by clientId as an int and by clientFirestoreId as text;
     * nothing here requires both to be set.
     */
    private int clientId;
    private String clientFirestoreId;
    private String clientName;
    /**
     * The phone number is held as text, so leading zeros and a plus sign are kept.
     */
    private String clientPhoneNumber;
    private String clientGroupName;
    /**
     * The group colour is an int code kept beside clientGroupName.
     */
    private int clientGroupColor;

    public SaloonClientToNote() {
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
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

    public String getClientPhoneNumber() {
        return clientPhoneNumber;
    }

    public void setClientPhoneNumber(String clientPhoneNumber) {
        this.clientPhoneNumber = clientPhoneNumber;
    }

    public String getClientGroupName() {
        return clientGroupName;
    }

    public void setClientGroupName(String clientGroupName) {
        this.clientGroupName = clientGroupName;
    }

    public int getClientGroupColor() {
        return clientGroupColor;
    }

    public void setClientGroupColor(int clientGroupColor) {
        this.clientGroupColor = clientGroupColor;
    }
}

/*
 * Carries one salon notification as a flat set of optional fields: a text id and salon id, a type
 * string, a recipient token, a platform flag, and a run of name, note, income, transfer and
 * permission details. Every field except android is a String, and no setter checks its value.
 * Which fields are filled for a given type is left to the code that builds or reads the object.
 * Any field never set stays null, and android stays false.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A notification stored for salon members: a master joining or leaving, changed permissions, or an
 * appointment added, transferred or changed in a master's schedule.
 */
public class FirestoreSaloonNotification {

    private String id;
    private String saloonId;
    /**
     * Type is free text, and nothing here restricts it to a fixed set, so a misspelt type is
     * stored as given.
     */
    private String type;
    private String fcmToken;
    /**
     * The getter is isAndroid, so under JavaBean naming the property is android, not isAndroid;
     * renaming the getter changes that name.
     */
    private boolean android;
    private String editorName;
    private String holderName;
    private String clientName;
    private String noteDate;
    private String noteTime;
    private String noteServices;
    /**
     * Income values are text, so comparing or summing them needs parsing first; an empty or
     * non-numeric string is stored without complaint.
     */
    private String income;
    private String incomeFrom;
    private String incomeTo;
    /**
     * The transfer source and target are each split into separate date and time strings that are
     * set independently, so one half can be filled while the other is null.
     */
    private String transferFromDate;
    private String transferFromTime;
    private String transferToDate;
    private String transferToTime;
    /**
     * Permissions are held as a single String; nothing here parses or splits it.
     */
    private String permissions;

    /**
     * Creates an instance with every String null and android false.
     */
    public FirestoreSaloonNotification() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSaloonId() {
        return saloonId;
    }

    public void setSaloonId(String saloonId) {
        this.saloonId = saloonId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public boolean isAndroid() {
        return android;
    }

    public void setAndroid(boolean android) {
        this.android = android;
    }

    public String getEditorName() {
        return editorName;
    }

    public void setEditorName(String editorName) {
        this.editorName = editorName;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getNoteDate() {
        return noteDate;
    }

    public void setNoteDate(String noteDate) {
        this.noteDate = noteDate;
    }

    public String getNoteTime() {
        return noteTime;
    }

    public void setNoteTime(String noteTime) {
        this.noteTime = noteTime;
    }

    public String getNoteServices() {
        return noteServices;
    }

    public void setNoteServices(String noteServices) {
        this.noteServices = noteServices;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public String getIncomeFrom() {
        return incomeFrom;
    }

    public void setIncomeFrom(String incomeFrom) {
        this.incomeFrom = incomeFrom;
    }

    public String getIncomeTo() {
        return incomeTo;
    }

    public void setIncomeTo(String incomeTo) {
        this.incomeTo = incomeTo;
    }

    public String getTransferFromDate() {
        return transferFromDate;
    }

    public void setTransferFromDate(String transferFromDate) {
        this.transferFromDate = transferFromDate;
    }

    public String getTransferFromTime() {
        return transferFromTime;
    }

    public void setTransferFromTime(String transferFromTime) {
        this.transferFromTime = transferFromTime;
    }

    public String getTransferToDate() {
        return transferToDate;
    }

    public void setTransferToDate(String transferToDate) {
        this.transferToDate = transferToDate;
    }

    public String getTransferToTime() {
        return transferToTime;
    }

    public void setTransferToTime(String transferToTime) {
        this.transferToTime = transferToTime;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }
}

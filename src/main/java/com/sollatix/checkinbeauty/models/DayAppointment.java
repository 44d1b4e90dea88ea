/*
 * Holds one appointment row of a day's schedule, joining the note, its master, its client with the
 * client's group and its services into flat fields. Callers fill it through setters after the
 * no-argument constructor and read it back through getters that return each value as stored. Unset
 * ints stay 0, strings null and clientDeleted false.
 */
package com.sollatix.checkinbeauty.models;

import java.util.List;

/**
 * A client appointment of one day in the master's schedule; sort is the time as HHmm.
 */
public class DayAppointment {

    /**
     * noteId ties the row back to its note; it stays 0 until setNoteId is called.
     */
    private int noteId;
    /**
     * noteTime and noteServiceTime are separate strings; nothing here relates one to the other or
     * parses either.
     */
    private String noteTime;
    private String noteServiceTime;
    /**
     * clientId and clientFirestoreId are kept side by side with no check that they name the same
     * client.
     */
    private int clientId;
    /**
     * Set separately from noteTime, so the caller must keep the two in step; as ints, 915 sorts
     * before 1030 and 1400, which is what getSort offers for ordering the day.
     */
    private int sort;
    private String masterName;
    /**
     * masterName and masterFirestoreId are plain strings set apart, so one may be filled while the
     * other stays null.
     */
    private String masterFirestoreId;
    private String clientFirestoreId;
    private String clientName;
    private String clientPhoneNumber;
    /**
     * Copied from the client as a flag; rows of deleted clients are kept, and readers must check
     * isClientDeleted to treat them apart.
     */
    private boolean clientDeleted;
    private String clientGroupName;
    private int clientGroupColor;
    /**
     * Stores the list passed to setServices by reference, so changes made to that list after the
     * call show through getServices.
     */
    private List<Service> services;

    public DayAppointment() {
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public void setNoteTime(String noteTime) {
        this.noteTime = noteTime;
    }

    public void setNoteServiceTime(String noteServiceTime) {
        this.noteServiceTime = noteServiceTime;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public void setMasterFirestoreId(String masterFirestoreId) {
        this.masterFirestoreId = masterFirestoreId;
    }

    public void setClientFirestoreId(String clientFirestoreId) {
        this.clientFirestoreId = clientFirestoreId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientPhoneNumber(String clientPhoneNumber) {
        this.clientPhoneNumber = clientPhoneNumber;
    }

    public void setClientDeleted(boolean clientDeleted) {
        this.clientDeleted = clientDeleted;
    }

    public void setClientGroupName(String clientGroupName) {
        this.clientGroupName = clientGroupName;
    }

    public void setClientGroupColor(int clientGroupColor) {
        this.clientGroupColor = clientGroupColor;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public int getNoteId() {
        return noteId;
    }

    public String getNoteTime() {
        return noteTime;
    }

    public String getNoteServiceTime() {
        return noteServiceTime;
    }

    public int getClientId() {
        return clientId;
    }

    public String getMasterName() {
        return masterName;
    }

    public String getMasterFirestoreId() {
        return masterFirestoreId;
    }

    public String getClientFirestoreId() {
        return clientFirestoreId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientPhoneNumber() {
        return clientPhoneNumber;
    }

    public boolean isClientDeleted() {
        return clientDeleted;
    }

    public String getClientGroupName() {
        return clientGroupName;
    }

    public int getClientGroupColor() {
        return clientGroupColor;
    }

    public List<Service> getServices() {
        return services;
    }
}

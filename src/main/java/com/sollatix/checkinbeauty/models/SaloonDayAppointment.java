/*
 * Plain bean with a no-argument constructor and setters for every field, joining in one schedule
 * row a note's times, its client with group and social handles, the master and the chosen
 * services.
 */
package com.sollatix.checkinbeauty.models;

import java.util.List;

/**
 * A client appointment of one day in a saloon master's schedule; sort is the time as HHmm.
 */
public class SaloonDayAppointment {

    private int noteId;
    private String noteTime;
    /**
     * The service time is text, like noteTime, and this class neither parses nor checks either of
     * them.
     */
    private String noteServiceTime;
    private int clientId;
    /**
     * clientFirestoreId is text beside the numeric clientId, so a client can be known by either
     * key.
     */
    private String clientFirestoreId;
    /**
     * HHmm packed into an int: 09:30 gives 930 and 14:05 gives 1405, so ordering by this number
     * orders the day, while noteTime keeps the time as text.
     */
    private int sort;
    private String masterFirestoreId;
    private String masterName;
    private String clientName;
    private String clientPhoneNumber;
    /**
     * A flag beside the client fields; the client's name and number are stored whether or not it
     * is set.
     */
    private boolean clientDeleted;
    private String clientGroupName;
    private int clientGroupColor;
    /**
     * The setter stores the given list itself, not a copy, so later changes to that list show
     * through getServices.
     */
    private List<Service> services;
    /**
     * The social handles are plain text, and empty or null values are not checked here.
     */
    private String telegram;
    private String facebook;
    private String instagram;

    public SaloonDayAppointment() {
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public String getNoteTime() {
        return noteTime;
    }

    public void setNoteTime(String noteTime) {
        this.noteTime = noteTime;
    }

    public String getNoteServiceTime() {
        return noteServiceTime;
    }

    public void setNoteServiceTime(String noteServiceTime) {
        this.noteServiceTime = noteServiceTime;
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

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getMasterFirestoreId() {
        return masterFirestoreId;
    }

    public void setMasterFirestoreId(String masterFirestoreId) {
        this.masterFirestoreId = masterFirestoreId;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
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

    public boolean isClientDeleted() {
        return clientDeleted;
    }

    public void setClientDeleted(boolean clientDeleted) {
        this.clientDeleted = clientDeleted;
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

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public String getTelegram() {
        return telegram;
    }

    public void setTelegram(String telegram) {
        this.telegram = telegram;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getInstagram() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }
}

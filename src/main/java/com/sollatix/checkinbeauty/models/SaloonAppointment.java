/*
 * Holds one past note of a client for the history list: its time, comment, money values, master
 * and attached photos and services. Callers fill it through setters after the empty constructor.
 * Fields left unset stay 0, null or, for the long timestamp, 0.
 */
package com.sollatix.checkinbeauty.models;

import java.util.List;

/**
 * A past note of a client with a saloon master, shown in the client's appointment history with its
 * master, photos and services.
 */
public class SaloonAppointment {

    /**
     * noteId stays 0 until setNoteId is called.
     */
    private int noteId;
    /**
     * timestamp is a long kept apart from the text time and monthYear; nothing here derives one
     * from another, so each must be set.
     */
    private long timestamp;
    private String time;
    private String comment;
    /**
     * An int rather than a boolean; nothing here limits its values.
     */
    private int personalEvent;
    /**
     * income, tips and expenses are independent ints, stored as given with no check for negatives.
     */
    private int income;
    private int tips;
    private int expenses;
    /**
     * masterId and masterName are set separately with no check that they belong together.
     */
    private String masterId;
    private String masterName;
    /**
     * A text label stored as given; nothing here builds it from timestamp.
     */
    private String monthYear;
    /**
     * photos and services hold the lists passed to their setters by reference, so later edits to
     * those lists show through the getters.
     */
    private List<Photo> photos;
    private List<Service> services;

    public SaloonAppointment() {

    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getPersonalEvent() {
        return personalEvent;
    }

    public void setPersonalEvent(int personalEvent) {
        this.personalEvent = personalEvent;
    }

    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public int getTips() {
        return tips;
    }

    public void setTips(int tips) {
        this.tips = tips;
    }

    public int getExpenses() {
        return expenses;
    }

    public void setExpenses(int expenses) {
        this.expenses = expenses;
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

    public void setMonthYear(String monthYear) {
        this.monthYear = monthYear;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }
}

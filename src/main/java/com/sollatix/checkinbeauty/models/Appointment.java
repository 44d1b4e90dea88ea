/*
 * Collects one client note's details for the history list: its time, money values, owning master,
 * month key, photos and services. Every accessor is plain field access with no checks, so a field
 * left unset keeps its default of 0 or null.
 */
package com.sollatix.checkinbeauty.models;

import java.util.List;

/**
 * A past or future note of a client, listed in the client's appointment history.
 */
public class Appointment {

    private int noteId;
    /**
     * Kept as a long beside the separate time string; nothing here keeps the two in agreement.
     */
    private long timestamp;
    private String time;
    private String comment;
    private int personalEvent;
    private int income;
    /**
     * Income, tips and expenses are three separate ints that this class never combines, so any
     * total or profit must be worked out by the reader.
     */
    private int tips;
    private int expenses;
    private String masterFirestoreId;
    private String monthYear;
    /**
     * Both lists stay null until their setters run. The setters keep the caller's own list
     * objects, so later edits to those lists show here.
     */
    private List<Photo> photos;
    private List<Service> services;

    public Appointment() {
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

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPersonalEvent(int personalEvent) {
        this.personalEvent = personalEvent;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public void setTips(int tips) {
        this.tips = tips;
    }

    public void setExpenses(int expenses) {
        this.expenses = expenses;
    }

    public void setMasterFirestoreId(String masterFirestoreId) {
        this.masterFirestoreId = masterFirestoreId;
    }

    public void setMonthYear(String monthYear) {
        this.monthYear = monthYear;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public int getNoteId() {
        return noteId;
    }

    public String getComment() {
        return comment;
    }

    public int getPersonalEvent() {
        return personalEvent;
    }

    public int getIncome() {
        return income;
    }

    public int getTips() {
        return tips;
    }

    public int getExpenses() {
        return expenses;
    }

    public String getMasterFirestoreId() {
        return masterFirestoreId;
    }

    public String getMonthYear() {
        return monthYear;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public List<Service> getServices() {
        return services;
    }
}

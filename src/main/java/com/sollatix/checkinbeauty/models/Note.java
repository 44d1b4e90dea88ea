/*
 * Holds one note of the schedule with its money values, its client and its attached photos and
 * services. Callers fill it through setters after the empty constructor and read it through
 * getters that return each value or reference as stored. Unset ints stay 0, the long timestamp 0
 * and strings and lists null.
 */
package com.sollatix.checkinbeauty.models;

import java.util.List;

/**
 * A note of the schedule, as the note table stores it, with its client, photos and services. sort is
 * the time as a number, for ordering.
 */
public class Note {

    private int id;
    /**
     * timestamp is a long kept apart from the text fields time and date; nothing here derives one
     * from another.
     */
    private long timestamp;
    private String time;
    private String date;
    /**
     * clientId and the client object are set separately, so nothing checks that client.getId()
     * equals clientId.
     */
    private int clientId;
    private String serviceTime;
    private String comment;
    /**
     * An int rather than a boolean; nothing here limits it to 0 or 1.
     */
    private int personalEvent;
    /**
     * income, tips and expenses are independent ints, stored without any check for negatives.
     */
    private int income;
    private int tips;
    private int expenses;
    private String masterFirestoreId;
    private Client client;
    /**
     * photos and services keep the lists passed to their setters by reference, not copies.
     */
    private List<Photo> photos;
    private List<Service> services;
    /**
     * Set apart from time, so the caller keeps them in step; as ints 930 orders before 1045 and
     * 1600 without parsing any text.
     */
    private int sort;

    public Note() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(String serviceTime) {
        this.serviceTime = serviceTime;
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

    public void setMasterFirestoreId(String masterFirestoreId) {
        this.masterFirestoreId = masterFirestoreId;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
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

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}

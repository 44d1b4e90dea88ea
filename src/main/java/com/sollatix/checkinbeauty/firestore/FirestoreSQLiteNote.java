/*
 * Carries one note row that mixes a long timestamp, a text time and date, a client id and int
 * money fields. Every value is stored as given through its setter.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A row of the SQLite "note" table.
 */
public class FirestoreSQLiteNote {

    private int id;
    /**
     * The long timestamp and the text time and date are set separately, so nothing keeps them
     * consistent with each other.
     */
    private long timestamp;
    private String time;
    private String date;
    /**
     * An int client id that is 0 when unset; nothing here checks it against the client list.
     */
    private int clientId;
    /**
     * The service time is text, unlike the int money fields below it.
     */
    private String serviceTime;
    private String comment;
    /**
     * An int rather than a boolean, so any value is accepted; nothing here limits it to 0 and 1.
     */
    private int personalEvent;
    /**
     * Income, tips and expenses are separate ints that default to 0, so an unset value cannot be
     * told apart from a real zero.
     */
    private int income;
    private int tips;
    private int expenses;

    public FirestoreSQLiteNote() {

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
}

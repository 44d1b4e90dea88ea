/*
 * Bundles the table copies into one object: a text id plus one list per table, each typed by the
 * matching row class of this package. A caller builds it with the empty constructor and fills each
 * list through its setter. The getters hand back the same list objects rather than copies. Nothing
 * here links rows across lists, so ids such as a note's clientId are not checked against the
 * client list.
 */
package com.sollatix.checkinbeauty.firestore;

import java.util.List;

/**
 * A copy of all tables of the local SQLite database, uploaded as one document for moving the data to
 * iOS.
 */
public class FirestoreSQLiteDatabase {

    /**
     * This is the only text id among these classes, where the row classes use int ids; it stays
     * null until setId runs.
     */
    private String id;
    /**
     * Each list field is null until its setter runs, so a reader must handle null as well as an
     * empty list.
     */
    private List<FirestoreSQLiteNote> note;
    private List<FirestoreSQLiteClient> client;
    private List<FirestoreSQLiteClientGroup> clientGroup;
    private List<FirestoreSQLiteService> service;
    private List<FirestoreSQLiteWeekend> weekend;
    private List<FirestoreSQLiteQueue> queue;
    private List<FirestoreSQLiteCategoryIncome> categoryIncome;
    private List<FirestoreSQLiteIncome> income;
    private List<FirestoreSQLiteCategoryExpense> categoryExpense;
    private List<FirestoreSQLiteExpense> expense;
    private List<FirestoreSQLiteSelectedService> selectedService;
    private List<FirestoreSQLitePhoto> photo;

    /**
     * Leaves id and all twelve lists null.
     */
    public FirestoreSQLiteDatabase() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the stored list itself, so edits made through it change this object; every list
     * getter works this way.
     */
    public List<FirestoreSQLiteNote> getNote() {
        return note;
    }

    /**
     * Stores the reference as given without copying, so later changes to the caller's list show up
     * here; the other list setters behave the same.
     */
    public void setNote(List<FirestoreSQLiteNote> note) {
        this.note = note;
    }

    public List<FirestoreSQLiteClient> getClient() {
        return client;
    }

    public void setClient(List<FirestoreSQLiteClient> client) {
        this.client = client;
    }

    public List<FirestoreSQLiteClientGroup> getClientGroup() {
        return clientGroup;
    }

    public void setClientGroup(List<FirestoreSQLiteClientGroup> clientGroup) {
        this.clientGroup = clientGroup;
    }

    public List<FirestoreSQLiteService> getService() {
        return service;
    }

    public void setService(List<FirestoreSQLiteService> service) {
        this.service = service;
    }

    public List<FirestoreSQLiteWeekend> getWeekend() {
        return weekend;
    }

    public void setWeekend(List<FirestoreSQLiteWeekend> weekend) {
        this.weekend = weekend;
    }

    public List<FirestoreSQLiteQueue> getQueue() {
        return queue;
    }

    public void setQueue(List<FirestoreSQLiteQueue> queue) {
        this.queue = queue;
    }

    public List<FirestoreSQLiteCategoryIncome> getCategoryIncome() {
        return categoryIncome;
    }

    public void setCategoryIncome(List<FirestoreSQLiteCategoryIncome> categoryIncome) {
        this.categoryIncome = categoryIncome;
    }

    public List<FirestoreSQLiteIncome> getIncome() {
        return income;
    }

    public void setIncome(List<FirestoreSQLiteIncome> income) {
        this.income = income;
    }

    public List<FirestoreSQLiteCategoryExpense> getCategoryExpense() {
        return categoryExpense;
    }

    public void setCategoryExpense(List<FirestoreSQLiteCategoryExpense> categoryExpense) {
        this.categoryExpense = categoryExpense;
    }

    public List<FirestoreSQLiteExpense> getExpense() {
        return expense;
    }

    public void setExpense(List<FirestoreSQLiteExpense> expense) {
        this.expense = expense;
    }

    public List<FirestoreSQLiteSelectedService> getSelectedService() {
        return selectedService;
    }

    public void setSelectedService(List<FirestoreSQLiteSelectedService> selectedService) {
        this.selectedService = selectedService;
    }

    public List<FirestoreSQLitePhoto> getPhoto() {
        return photo;
    }

    public void setPhoto(List<FirestoreSQLitePhoto> photo) {
        this.photo = photo;
    }
}

/*
 * Carries one weekend row: an int id and a date kept as text, with no parsing or format check.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A row of the SQLite "weekend" table.
 */
public class FirestoreSQLiteWeekend {

    private int id;
    private String date;

    /**
     * Both fields start unset.
     */
    public FirestoreSQLiteWeekend() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}

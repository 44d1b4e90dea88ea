/*
 * Carries one service row: an id, a name, a time kept as text and an int price.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A row of the SQLite "service" table.
 */
public class FirestoreSQLiteService {

    private int id;
    private String name;
    private String time;
    /**
     * Time is a String, so any format is kept; the price below is an int with no unit or range
     * check.
     */
    private int price;

    /**
     * Fields start at 0 or null.
     */
    public FirestoreSQLiteService() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}

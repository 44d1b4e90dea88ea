/*
 * Carries one client-group row: an int id, a name and an int colour. Its setters store values
 * unchecked.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A row of the SQLite "client_group" table.
 */
public class FirestoreSQLiteClientGroup {

    private int id;
    private String name;
    private int color;

    /**
     * Fields stay 0 or null until set.
     */
    public FirestoreSQLiteClientGroup() {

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

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}

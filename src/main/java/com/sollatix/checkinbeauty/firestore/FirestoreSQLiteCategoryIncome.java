/*
 * Carries one income-category row as plain fields with getters and setters, and stores each value
 * as given without validation.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A row of the SQLite "category_income" table.
 */
public class FirestoreSQLiteCategoryIncome {

    private int id;
    private String name;
    private String description;
    /**
     * Icon and colour are bare ints with no range check here, so any int is accepted.
     */
    private int icon;
    private int color;

    /**
     * With no other constructor, each field starts at 0 or null until its setter is called.
     */
    public FirestoreSQLiteCategoryIncome() {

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}

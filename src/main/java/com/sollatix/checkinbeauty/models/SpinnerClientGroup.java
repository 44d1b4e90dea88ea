package com.sollatix.checkinbeauty.models;

/**
 * One client group as an item of the group spinner: its id, name and colour.
 */
public class SpinnerClientGroup {

    private int id;
    private String name;
    private int color;

    public SpinnerClientGroup() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }
}

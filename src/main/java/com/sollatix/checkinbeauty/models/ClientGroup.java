package com.sollatix.checkinbeauty.models;

/**
 * A client group: id, name and color index, as the client_group table stores it.
 */
public class ClientGroup {

    private int id;
    private String name;
    private int color;

    public ClientGroup() {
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

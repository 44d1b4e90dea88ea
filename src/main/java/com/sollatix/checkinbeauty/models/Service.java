package com.sollatix.checkinbeauty.models;

/**
 * A service of the master's price list, as the services table of check_in_beauty.db stores it:
 * id, name, duration text and price. selected marks it picked in a list.
 */
public class Service {

    private int id;
    private String name;
    private String time;
    private int price;
    private boolean selected;

    public Service() {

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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

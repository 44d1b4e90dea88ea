/*
 * Describes one finance category together with the totals of its entries, filled through setters
 * with getters returning each value as stored. Fields left unset stay 0 or null.
 */
package com.sollatix.checkinbeauty.models;

/**
 * An additional income or expense category with the sum and count of its entries.
 */
public class FinanceCategory {

    private int id;
    private String name;
    private String description;
    /**
     * icon and color are plain int indexes stored as given, with no range check.
     */
    private int icon;
    private int color;
    /**
     * sum and count are set independently; nothing here derives one from the other or checks that
     * count is above 0.
     */
    private int sum;
    private int count;

    public FinanceCategory() {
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

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

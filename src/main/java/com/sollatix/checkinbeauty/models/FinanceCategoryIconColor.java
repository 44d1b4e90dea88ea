package com.sollatix.checkinbeauty.models;

/**
 * One icon choice of a finance category: the icon number (0 to 23), the colour number and
 * whether it is the selected one.
 */
public class FinanceCategoryIconColor {

    private int icon;
    private int color;
    private boolean selected;

    public FinanceCategoryIconColor(int icon, int color, boolean selected) {
        this.icon = icon;
        this.color = color;
        this.selected = selected;
    }

    public int getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

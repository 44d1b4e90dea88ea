package com.sollatix.checkinbeauty.models;

/**
 * A note time of a day, as text and as a number with the colon removed, for ordering.
 */
public class NoteSortTime {

    private String time;
    private int timeInt;

    public NoteSortTime() {

    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getTimeInt() {
        return timeInt;
    }

    public void setTimeInt(int timeInt) {
        this.timeInt = timeInt;
    }
}

package com.sollatix.checkinbeauty;

/**
 * One past visit of a client in the history list: the formatted visit date, the event details
 * written for that visit, and monthName, a drawable resource id for the month background of the
 * date (not a month number).
 */
public class HistoryEventDetails {

    private String date;
    private String eventDetails;
    private int monthName;

    public HistoryEventDetails(String date, String eventDetails, int monthName) {
        this.date = date;
        this.eventDetails = eventDetails;
        this.monthName = monthName;
    }

    // date
    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }

    // event details
    public String getEventDetails() {
        return eventDetails;
    }

    // month name
    public int getMonthName() {
        return monthName;
    }
    public void setMonthName(int monthName) {
        this.monthName = monthName;
    }
}

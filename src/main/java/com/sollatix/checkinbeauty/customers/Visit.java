/*
 * Holds one visit as VisitsAdapter shows it: the formatted date, income, time text, and in
 * monthName the drawable resource id for the date background rather than a name.
 */
package com.sollatix.checkinbeauty.customers;

public class Visit {


    private String date;
    private long income;
    private int monthName;
    private String time;

    public Visit(String date, long income, int monthName, String time) {

        this.date = date;
        this.income = income;
        this.monthName = monthName;
        this.time = time;
    }

    public void setMonthName(int monthName) {
        this.monthName = monthName;
    }

    public int getMonthName() {
        return monthName;
    }

    public String getDate() {
        return date;
    }

    public long getIncome() {
        return income;
    }

    public String getTime() {
        return time;
    }
}

package com.sollatix.checkinbeauty.income;

/**
 * Row data for one month of profit. monthName holds the drawable resource id that the adapter sets
 * as the date background; monthNumber ("01".."12") and yearNumber are the text MonthlyProfitDialog
 * matches against strftime output.
 */
public class MonthlyProfit {
    private String date;
    /**
     * The profit is kept as text and shown exactly as stored.
     */
    private String profit;
    private int monthName;
    private String monthNumber;
    private String yearNumber;

    public MonthlyProfit(String date, String profit, int monthName, String monthNumber, String yearNumber) {
        this.date = date;
        this.profit = profit;
        this.monthName = monthName;
        this.monthNumber = monthNumber;
        this.yearNumber = yearNumber;
    }

    // date
    public String getDate() {
        return date;
    }

    // profit
    public String getProfit() {
        return profit;
    }

    // month name
    public int getMonthName() {
        return monthName;
    }

    // month number
    public String getMonthNumber() {
        return monthNumber;
    }

    // year number
    public String getYearNumber() {
        return yearNumber;
    }
}

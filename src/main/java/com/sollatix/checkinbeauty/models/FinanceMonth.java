package com.sollatix.checkinbeauty.models;

/**
 * A row of the finance result list: a year header (year set, monthName empty) or a month
 * with its sum over [startOfMonth, endOfMonth).
 */
public class FinanceMonth {

    private String year;
    private String monthName;
    private int sum;
    private long startOfMonth;
    private long endOfMonth;

    public FinanceMonth() {
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonthName() {
        return monthName;
    }

    public void setMonthName(String monthName) {
        this.monthName = monthName;
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public long getStartOfMonth() {
        return startOfMonth;
    }

    public void setStartOfMonth(long startOfMonth) {
        this.startOfMonth = startOfMonth;
    }

    public long getEndOfMonth() {
        return endOfMonth;
    }

    public void setEndOfMonth(long endOfMonth) {
        this.endOfMonth = endOfMonth;
    }
}

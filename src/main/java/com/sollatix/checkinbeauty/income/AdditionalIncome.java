package com.sollatix.checkinbeauty.income;

/**
 * Row data for an extra income. monthName and category hold drawable resource ids that the
 * adapter sets as backgrounds, not month numbers.
 */
public class AdditionalIncome {
    private String date;
    /**
     * The amount is kept as text and shown exactly as stored.
     */
    private String additionalIncome;
    private String id;
    private int monthName;
    private int category;

    public AdditionalIncome(String date, String additionalIncome, String id, int monthName, int category) {
        this.date = date;
        this.additionalIncome = additionalIncome;
        this.id = id;
        this.monthName = monthName;
        this.category = category;
    }

    // date
    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }

    // additionalIncome
    public String getAdditionalIncome() {
        return additionalIncome;
    }
    public void setAdditionalIncome(String additionalIncome) {
        this.additionalIncome = additionalIncome;
    }

    // id
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    // month name
    public int getMonthName() {
        return monthName;
    }
    public void setMonthName(int monthName) {
        this.monthName = monthName;
    }

    // category
    public int getCategory() {
        return category;
    }
    public void setCategory(int category) {
        this.category = category;
    }
}

/*
 * Plain data holder for one expense entry, read by AdditionalExpensesAdapter to fill a list row.
 * The date, amount and id are kept as display strings. monthName and category are ints that the
 * adapter passes to setBackgroundResource, so they must hold drawable resource ids rather than
 * month numbers or category indices.
 */
package com.sollatix.checkinbeauty.income;

public class AdditionalExpenses {
    private String date;
    private String additionalExpenses;
    private String id;
    private int monthName;
    private int category;

    /**
     * Arguments come in the order date, amount text, id, month drawable, category drawable; no
     * value is checked.
     */
    public AdditionalExpenses(String date, String additionalExpenses, String id, int monthName, int category) {
        this.date = date;
        this.additionalExpenses = additionalExpenses;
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

    // additionalExpenses
    public String getAdditionalExpenses() {
        return additionalExpenses;
    }
    public void setAdditionalExpenses(String additionalExpenses) {
        this.additionalExpenses = additionalExpenses;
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

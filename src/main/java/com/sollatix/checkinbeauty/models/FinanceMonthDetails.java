/*
 * Holds the totals of one month, which can only be filled by passing all nine values to the full
 * constructor; no setters exist, so the object does not change after construction. The empty
 * constructor leaves every total at 0.
 */
package com.sollatix.checkinbeauty.models;

/**
 * Totals of one month for the finance details dialog: appointments, empty seats, averages
 * and sums of incomes, tips, expenses and additional incomes and expenses.
 */
public class FinanceMonthDetails {

    private int appointments;
    private int emptySeats;
    /**
     * The averages are stored as given, not computed here from incomes, tips and appointments.
     */
    private int averageIncome;
    private int averageTips;
    private int incomes;
    private int tips;
    private int expenses;
    private int additionalIncomes;
    private int additionalExpenses;

    public FinanceMonthDetails() {
    }

    /**
     * All nine parameters are ints, so their order is the only guard: passing tips where incomes
     * belongs compiles and silently mislabels both sums.
     */
    public FinanceMonthDetails(int appointments, int emptySeats, int averageIncome, int averageTips, int incomes, int tips, int expenses, int additionalIncomes, int additionalExpenses) {
        this.appointments = appointments;
        this.emptySeats = emptySeats;
        this.averageIncome = averageIncome;
        this.averageTips = averageTips;
        this.incomes = incomes;
        this.tips = tips;
        this.expenses = expenses;
        this.additionalIncomes = additionalIncomes;
        this.additionalExpenses = additionalExpenses;
    }

    public int getAppointments() {
        return appointments;
    }

    public int getEmptySeats() {
        return emptySeats;
    }

    public int getAverageIncome() {
        return averageIncome;
    }

    public int getAverageTips() {
        return averageTips;
    }

    public int getIncomes() {
        return incomes;
    }

    public int getTips() {
        return tips;
    }

    public int getExpenses() {
        return expenses;
    }

    public int getAdditionalIncomes() {
        return additionalIncomes;
    }

    public int getAdditionalExpenses() {
        return additionalExpenses;
    }
}

/*
 * Holds one day's three totals, either passed together to the three-argument constructor or set
 * one by one after the empty one, which leaves all three at 0.
 */
package com.sollatix.checkinbeauty.models;

/**
 * The sums of income, tips and expenses of the notes of one day.
 */
public class DayFinance {

    private int income;
    private int tips;
    private int expenses;

    public DayFinance() {

    }

    /**
     * All three parameters are ints in the order income, tips, expenses; swapping two compiles
     * without error and files the sums under the wrong names.
     */
    public DayFinance(int income, int tips, int expenses) {
        this.income = income;
        this.tips = tips;
        this.expenses = expenses;
    }

    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public int getTips() {
        return tips;
    }

    public void setTips(int tips) {
        this.tips = tips;
    }

    public int getExpenses() {
        return expenses;
    }

    public void setExpenses(int expenses) {
        this.expenses = expenses;
    }
}

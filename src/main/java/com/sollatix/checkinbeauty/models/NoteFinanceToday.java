package com.sollatix.checkinbeauty.models;

/**
 * Today's totals of income, tips and expenses over the notes.
 */
public class NoteFinanceToday {

    private int income;
    private int tips;
    private int expenses;

    public NoteFinanceToday() {
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public void setTips(int tips) {
        this.tips = tips;
    }

    public void setExpenses(int expenses) {
        this.expenses = expenses;
    }
}

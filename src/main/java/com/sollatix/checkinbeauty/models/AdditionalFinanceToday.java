package com.sollatix.checkinbeauty.models;

/**
 * The sums of additional income and additional expenses of one day.
 */
public class AdditionalFinanceToday {

    private int additionalIncome;
    private int additionalExpenses;

    public AdditionalFinanceToday() {

    }

    public void setAdditionalIncome(int additionalIncome) {
        this.additionalIncome = additionalIncome;
    }

    public void setAdditionalExpenses(int additionalExpenses) {
        this.additionalExpenses = additionalExpenses;
    }
}

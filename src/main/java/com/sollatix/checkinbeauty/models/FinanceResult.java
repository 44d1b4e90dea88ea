/*
 * Bundles five lists of per-note and additional entries, passed together to the full constructor
 * and read back by getters. There are no setters, and the empty constructor leaves every list
 * null, so readers must handle null.
 */
package com.sollatix.checkinbeauty.models;

import java.util.List;

/**
 * The lists the finance results screens total by month: note income, tips and expenses, and
 * additional income and expenses.
 */
public class FinanceResult {

    /**
     * Each field keeps the reference handed to the constructor, so changes to those lists
     * afterwards show through the getters.
     */
    private List<IncomeResult> incomeResults;
    private List<TipsResult> tipsResults;
    private List<ExpenseResult> expenseResults;
    private List<AdditionalIncomeResult> additionalIncomeResults;
    private List<AdditionalExpenseResult> additionalExpenseResults;

    public FinanceResult() {

    }

    /**
     * Each parameter has its own element type, so passing the lists in the wrong order fails to
     * compile rather than mixing them up.
     */
    public FinanceResult(List<IncomeResult> incomeResults, List<TipsResult> tipsResults, List<ExpenseResult> expenseResults, List<AdditionalIncomeResult> additionalIncomeResults, List<AdditionalExpenseResult> additionalExpenseResults) {
        this.incomeResults = incomeResults;
        this.tipsResults = tipsResults;
        this.expenseResults = expenseResults;
        this.additionalIncomeResults = additionalIncomeResults;
        this.additionalExpenseResults = additionalExpenseResults;
    }

    public List<IncomeResult> getIncomeResults() {
        return incomeResults;
    }

    public List<TipsResult> getTipsResults() {
        return tipsResults;
    }

    public List<ExpenseResult> getExpenseResults() {
        return expenseResults;
    }

    public List<AdditionalIncomeResult> getAdditionalIncomeResults() {
        return additionalIncomeResults;
    }

    public List<AdditionalExpenseResult> getAdditionalExpenseResults() {
        return additionalExpenseResults;
    }
}

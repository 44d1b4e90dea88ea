/*
 * Pairs one master's id and name with that master's incomes, expenses, income categories and
 * expense categories. The six-argument constructor is the only way to build it. That constructor
 * and every setter store values as given, so each getter returns the same list object it received,
 * and changes made through it are seen by every holder of that list.
 */
package com.sollatix.checkinbeauty.migrated.model;

import java.util.List;

@SuppressWarnings("unused")
public class SaloonMasterFinance {

    private String masterId;
    private String masterName;

    private List<IncomeMigrated> incomes;
    private List<ExpenseMigrated> expenses;
    private List<IncomeCategoryMigrated> incomeCategories;
    private List<ExpenseCategoryMigrated> expenseCategories;

    /**
     * The argument order is id, name, incomes, expenses, income categories, expense categories.
     * The four lists have distinct element types, so passing two of them in the wrong places does
     * not compile, while swapping the two strings does.
     */
    public SaloonMasterFinance(String masterId, String masterName, List<IncomeMigrated> incomes, List<ExpenseMigrated> expenses, List<IncomeCategoryMigrated> incomeCategories, List<ExpenseCategoryMigrated> expenseCategories) {
        this.masterId = masterId;
        this.masterName = masterName;
        this.incomes = incomes;
        this.expenses = expenses;
        this.incomeCategories = incomeCategories;
        this.expenseCategories = expenseCategories;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public List<IncomeMigrated> getIncomes() {
        return incomes;
    }

    public void setIncomes(List<IncomeMigrated> incomes) {
        this.incomes = incomes;
    }

    public List<ExpenseMigrated> getExpenses() {
        return expenses;
    }

    public void setExpenses(List<ExpenseMigrated> expenses) {
        this.expenses = expenses;
    }

    public List<IncomeCategoryMigrated> getIncomeCategories() {
        return incomeCategories;
    }

    public void setIncomeCategories(List<IncomeCategoryMigrated> incomeCategories) {
        this.incomeCategories = incomeCategories;
    }

    public List<ExpenseCategoryMigrated> getExpenseCategories() {
        return expenseCategories;
    }

    public void setExpenseCategories(List<ExpenseCategoryMigrated> expenseCategories) {
        this.expenseCategories = expenseCategories;
    }
}

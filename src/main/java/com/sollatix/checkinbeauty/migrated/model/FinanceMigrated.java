/*
 * Bundles one master's incomes, expenses and their two category lists with four last-id counters,
 * a masterId and a type string. Every constructor argument and setter value is stored as given,
 * and every getter returns the stored value. Lists are therefore shared with whoever passed them
 * in, not copied. Nothing here relates the counters to the list contents or checks for null.
 */
package com.sollatix.checkinbeauty.migrated.model;

import java.util.List;

/**
 * Declares a no-argument constructor alongside the full one, so an instance can also be filled
 * field by field through the setters.
 */
@SuppressWarnings("unused")
public class FinanceMigrated {

    private int incomeLastId;
    private int expenseLastId;
    private int incomeCategoryLastId;
    private int expenseCategoryLastId;

    private String masterId;
    private String type;

    private List<IncomeMigrated> incomes;
    private List<ExpenseMigrated> expenses;
    private List<IncomeCategoryMigrated> incomeCategories;
    private List<ExpenseCategoryMigrated> expenseCategories;

    /**
     * Leaves the four counters at 0 and the strings and lists null.
     */
    public FinanceMigrated() {

    }

    /**
     * The four int counters come first, in the order income, expense, income category, expense
     * category; swapping two of them compiles without complaint. The two category lists differ in
     * element type, so swapping those does not compile.
     */
    public FinanceMigrated(int incomeLastId, int expenseLastId, int incomeCategoryLastId, int expenseCategoryLastId, String masterId, String type, List<IncomeMigrated> incomes, List<ExpenseMigrated> expenses, List<IncomeCategoryMigrated> incomeCategories, List<ExpenseCategoryMigrated> expenseCategories) {
        this.incomeLastId = incomeLastId;
        this.expenseLastId = expenseLastId;
        this.incomeCategoryLastId = incomeCategoryLastId;
        this.expenseCategoryLastId = expenseCategoryLastId;
        this.masterId = masterId;
        this.type = type;
        this.incomes = incomes;
        this.expenses = expenses;
        this.incomeCategories = incomeCategories;
        this.expenseCategories = expenseCategories;
    }

    public int getIncomeLastId() {
        return incomeLastId;
    }

    public void setIncomeLastId(int incomeLastId) {
        this.incomeLastId = incomeLastId;
    }

    public int getExpenseLastId() {
        return expenseLastId;
    }

    public void setExpenseLastId(int expenseLastId) {
        this.expenseLastId = expenseLastId;
    }

    public int getIncomeCategoryLastId() {
        return incomeCategoryLastId;
    }

    public void setIncomeCategoryLastId(int incomeCategoryLastId) {
        this.incomeCategoryLastId = incomeCategoryLastId;
    }

    public int getExpenseCategoryLastId() {
        return expenseCategoryLastId;
    }

    public void setExpenseCategoryLastId(int expenseCategoryLastId) {
        this.expenseCategoryLastId = expenseCategoryLastId;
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

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

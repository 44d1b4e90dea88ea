package com.sollatix.checkinbeauty.models;

/**
 * Expenses of one note for the finance result: note timestamp and amount.
 */
public class ExpenseResult {

    private long timestamp;
    private int amount;

    public ExpenseResult() {
    }

    public ExpenseResult(long timestamp, int amount) {
        this.timestamp = timestamp;
        this.amount = amount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getAmount() {
        return amount;
    }
}

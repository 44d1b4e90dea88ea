package com.sollatix.checkinbeauty.models;

/**
 * One additional expense for the finance result: its timestamp and amount.
 */
public class AdditionalExpenseResult {

    private long timestamp;
    private int amount;

    public AdditionalExpenseResult() {
    }

    public AdditionalExpenseResult(long timestamp, int amount) {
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

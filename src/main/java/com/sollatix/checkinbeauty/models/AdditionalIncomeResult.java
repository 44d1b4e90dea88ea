package com.sollatix.checkinbeauty.models;

/**
 * One additional income entry for the finance results: its timestamp and amount.
 */
public class AdditionalIncomeResult {

    private long timestamp;
    private int amount;

    public AdditionalIncomeResult() {

    }

    public AdditionalIncomeResult(long timestamp, int amount) {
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

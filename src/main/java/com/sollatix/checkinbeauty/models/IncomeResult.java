package com.sollatix.checkinbeauty.models;

/**
 * The income of one note for the finance results: its timestamp and amount.
 */
public class IncomeResult {

    private long timestamp;
    private int amount;

    public IncomeResult() {

    }

    public IncomeResult(long timestamp, int amount) {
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

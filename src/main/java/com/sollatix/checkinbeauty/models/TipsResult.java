package com.sollatix.checkinbeauty.models;

/**
 * Tips of one note for the finance result: note timestamp and amount.
 */
public class TipsResult {

    private long timestamp;
    private int amount;

    public TipsResult() {
    }

    public TipsResult(long timestamp, int amount) {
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

/*
 * A plain holder with a getter and a setter per field and no checks. The empty constructor leaves
 * the numbers at 0 and the comment null until the setters run.
 */
package com.sollatix.checkinbeauty.models;

/**
 * An additional income or expense entry of a finance category, as the income and expense tables store it.
 */
public class AdditionalFinance {

    private int id;
    /**
     * Links the entry to a category by number only; nothing here checks that such a category
     * exists.
     */
    private int categoryId;
    private long timestamp;
    /**
     * Stored as given, with no sign or range check, so a zero or negative amount is kept
     * unchanged.
     */
    private int amount;
    private String comment;

    public AdditionalFinance() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}

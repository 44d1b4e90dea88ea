/*
 * Carries one expense row: an id, a category id, a long timestamp, an int amount and a comment.
 * All fields are settable without checks.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A row of the SQLite "expense" table.
 */
public class FirestoreSQLiteExpense {

    private int id;
    /**
     * A plain int; nothing here checks it against a category row.
     */
    private int categoryId;
    /**
     * The timestamp is a long and the amount an int; nothing here fixes the timestamp's unit or
     * the amount's scale.
     */
    private long timestamp;
    private int amount;
    private String comment;

    public FirestoreSQLiteExpense() {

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

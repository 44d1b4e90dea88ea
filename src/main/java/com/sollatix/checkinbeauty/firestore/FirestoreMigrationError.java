package com.sollatix.checkinbeauty.firestore;

/**
 * An error that stopped a master's database migration, stored under "errors".
 */
public class FirestoreMigrationError {

    private String masterId;
    private String message;

    public FirestoreMigrationError() {

    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

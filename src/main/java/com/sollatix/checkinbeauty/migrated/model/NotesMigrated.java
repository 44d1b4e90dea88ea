/*
 * Holds a notes document's last note id with its master id and type, each filled through its
 * setter after the empty constructor.
 */
package com.sollatix.checkinbeauty.migrated.model;

/**
 * A master's notes document (masters/{id}/database/notes), holding the last note id.
 */
@SuppressWarnings("unused")
public class NotesMigrated {

    /**
     * Starts at 0 under the empty constructor, and nothing in this class increments or checks it.
     */
    private int lastId;
    private String masterId;
    private String type;

    public NotesMigrated() {

    }

    public int getLastId() {
        return lastId;
    }

    public void setLastId(int lastId) {
        this.lastId = lastId;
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

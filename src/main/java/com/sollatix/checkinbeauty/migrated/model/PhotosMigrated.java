/*
 * Holds the photos document: the list of note photos, the last photo id, the master id and the
 * type, each filled through its setter.
 */
package com.sollatix.checkinbeauty.migrated.model;

import java.util.List;

/**
 * A master's photos document (masters/{id}/database/photos): the note photos and the last photo
 * id.
 */
@SuppressWarnings("unused")
public class PhotosMigrated {

    private int lastId;
    private String masterId;
    private String type;
    /**
     * Stays null until setPhotos runs. getPhotos hands back that same list object, so edits made
     * through it change this document's list directly.
     */
    private List<PhotoMigrated> photos;

    public PhotosMigrated() {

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

    public List<PhotoMigrated> getPhotos() {
        return photos;
    }

    public void setPhotos(List<PhotoMigrated> photos) {
        this.photos = photos;
    }
}

/*
 * Pairs one saloon master's id and name with that master's note photos. All are given at
 * construction and can be replaced through setters.
 */
package com.sollatix.checkinbeauty.migrated.model;

import java.util.List;

/**
 * One saloon master's note photos.
 */
@SuppressWarnings("unused")
public class SaloonMasterPhotos {

    private String masterId;
    private String masterName;
    /**
     * Kept as the caller's own list object with no copy or null check, so both sides see any later
     * edits to it.
     */
    private List<PhotoMigrated> photos;

    public SaloonMasterPhotos(String masterId, String masterName, List<PhotoMigrated> photos) {
        this.masterId = masterId;
        this.masterName = masterName;
        this.photos = photos;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public List<PhotoMigrated> getPhotos() {
        return photos;
    }

    public void setPhotos(List<PhotoMigrated> photos) {
        this.photos = photos;
    }
}

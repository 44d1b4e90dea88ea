/*
 * Holds one master chip's identity and display data, fixed at construction, plus a selection flag
 * that callers can change later.
 */
package com.sollatix.checkinbeauty.migrated.model;

/**
 * A master chip on the saloon finance screen; selected chips choose whose finance is shown.
 */
public class FinanceMaster {

    private String id;
    private String name;
    private String speciality;
    private String thumbnailToken;
    /**
     * This is the only field with a setter, so changing the name, speciality or thumbnail means
     * building a new instance.
     */
    private boolean selected;

    public FinanceMaster(String id, String name, String speciality, String thumbnailToken, boolean selected) {
        this.id = id;
        this.name = name;
        this.speciality = speciality;
        this.thumbnailToken = thumbnailToken;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSpeciality() {
        return speciality;
    }

    public String getThumbnailToken() {
        return thumbnailToken;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

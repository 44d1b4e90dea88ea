/*
 * Stores a masterId with two flags, one for viewing and one for editing other schedules. With no
 * declared constructor, both flags start false and masterId starts null until set.
 */
package com.sollatix.checkinbeauty.migrated.model;

@SuppressWarnings("unused")
public class SaloonPermissions {

    private String masterId;

    private boolean viewOtherSchedule;
    private boolean editOtherSchedule;

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public boolean isViewOtherSchedule() {
        return viewOtherSchedule;
    }

    public void setViewOtherSchedule(boolean viewOtherSchedule) {
        this.viewOtherSchedule = viewOtherSchedule;
    }

    public boolean isEditOtherSchedule() {
        return editOtherSchedule;
    }

    public void setEditOtherSchedule(boolean editOtherSchedule) {
        this.editOtherSchedule = editOtherSchedule;
    }

}

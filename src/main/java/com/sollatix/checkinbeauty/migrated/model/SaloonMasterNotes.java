/*
 * Groups one saloon master's id and name with that master's month-notes list. All three are set in
 * the constructor and can be replaced through setters.
 */
package com.sollatix.checkinbeauty.migrated.model;

import java.util.List;

/**
 * One saloon master's loaded months of notes.
 */
@SuppressWarnings("unused")
public class SaloonMasterNotes {

    private String masterId;
    private String masterName;
    /**
     * Stored by reference exactly as passed to the constructor or setter, so later changes the
     * caller makes to that list show up here too. Null is accepted.
     */
    private List<MonthNotesMigrated> monthNotes;

    public SaloonMasterNotes(String masterId, String masterName, List<MonthNotesMigrated> monthNotes) {
        this.masterId = masterId;
        this.masterName = masterName;
        this.monthNotes = monthNotes;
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

    public List<MonthNotesMigrated> getMonthNotes() {
        return monthNotes;
    }

    public void setMonthNotes(List<MonthNotesMigrated> monthNotes) {
        this.monthNotes = monthNotes;
    }
}

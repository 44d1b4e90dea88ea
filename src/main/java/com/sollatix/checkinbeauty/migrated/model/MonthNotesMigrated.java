/*
 * Holds one month's notes, master reminders, client reminders and a list of weekend strings, keyed
 * by an id string and a masterId, with startOfMonth kept as a long. No constructor is declared, so
 * only the implicit no-argument one exists. Every field is null or 0 until its setter runs, and
 * each getter returns the stored object itself.
 */
package com.sollatix.checkinbeauty.migrated.model;

import java.util.List;

@SuppressWarnings("unused")
public class MonthNotesMigrated {

    private String id;
    private String masterId;

    /**
     * Stored and returned as given; nothing here derives it from the notes or checks it.
     */
    private long startOfMonth;

    private List<NoteMigrated> notes;
    private List<MasterReminderMigrated> masterReminders;
    private List<String> weekends;

    private List<ClientReminderMigrated> clientReminders;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getStartOfMonth() {
        return startOfMonth;
    }

    public void setStartOfMonth(long startOfMonth) {
        this.startOfMonth = startOfMonth;
    }

    public List<NoteMigrated> getNotes() {
        return notes;
    }

    public void setNotes(List<NoteMigrated> notes) {
        this.notes = notes;
    }

    public List<MasterReminderMigrated> getMasterReminders() {
        return masterReminders;
    }

    public void setMasterReminders(List<MasterReminderMigrated> masterReminders) {
        this.masterReminders = masterReminders;
    }

    public List<String> getWeekends() {
        return weekends;
    }

    public void setWeekends(List<String> weekends) {
        this.weekends = weekends;
    }

    public List<ClientReminderMigrated> getClientReminders() {
        return clientReminders;
    }

    public void setClientReminders(List<ClientReminderMigrated> clientReminders) {
        this.clientReminders = clientReminders;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

}

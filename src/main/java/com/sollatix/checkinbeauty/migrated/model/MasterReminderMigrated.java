package com.sollatix.checkinbeauty.migrated.model;

/**
 * A master reminder of a month: a = date, b = id of its reminder document.
 */
@SuppressWarnings("unused")
public class MasterReminderMigrated {

    private String a;
    private String b;

    public MasterReminderMigrated() {

    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }
}

package com.sollatix.checkinbeauty.migrated.model;

/**
 * A client reminder of a month: a = note id, b and c = ids of its clients-reminders-2 and clients-
 * reminders-26 documents (empty when none).
 */
@SuppressWarnings("unused")
public class ClientReminderMigrated {

    private int a;
    private String b;
    private String c;

    public ClientReminderMigrated() {

    }

    public int getA() {
        return a;
    }

    public void setA(int a) {
        this.a = a;
    }

    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }
}

package com.sollatix.checkinbeauty.migrated.model;

/**
 * A service picked for a note, in the services document: a = id, b = service id, c = note id.
 */
@SuppressWarnings("unused")
public class SelectedServiceMigrated {

    private int a;
    private int b;
    private int c;

    public SelectedServiceMigrated() {

    }

    public int getA() {
        return a;
    }

    public void setA(int a) {
        this.a = a;
    }

    public int getB() {
        return b;
    }

    public void setB(int b) {
        this.b = b;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }
}

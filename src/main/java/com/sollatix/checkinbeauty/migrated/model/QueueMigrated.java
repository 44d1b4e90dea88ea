package com.sollatix.checkinbeauty.migrated.model;

/**
 * A waiting-list entry in the clients document: a = id, b = client id, c = comment.
 */
@SuppressWarnings("unused")
public class QueueMigrated {

    private int a;
    private int b;
    private String c;

    public QueueMigrated() {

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

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }
}

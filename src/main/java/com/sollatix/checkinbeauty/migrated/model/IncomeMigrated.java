package com.sollatix.checkinbeauty.migrated.model;

/**
 * An additional income in the finance document: a = id, b = category id, c = timestamp, d =
 * amount, e = comment.
 */
@SuppressWarnings("unused")
public class IncomeMigrated {

    private int a;
    private int b;
    private long c;
    private int d;
    private String e;

    public IncomeMigrated() {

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

    public long getC() {
        return c;
    }

    public void setC(long c) {
        this.c = c;
    }

    public int getD() {
        return d;
    }

    public void setD(int d) {
        this.d = d;
    }

    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }
}

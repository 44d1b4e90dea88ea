package com.sollatix.checkinbeauty.migrated.model;

/**
 * A note photo in the photos document: a = id, b = note id, c = photo path base, d and e = photo
 * and thumbnail tokens.
 */
@SuppressWarnings("unused")
public class PhotoMigrated {

    private int a;
    private int b;
    private String c;
    private String d;
    private String e;

    public PhotoMigrated() {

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

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }
}

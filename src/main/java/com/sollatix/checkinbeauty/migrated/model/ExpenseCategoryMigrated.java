package com.sollatix.checkinbeauty.migrated.model;

/**
 * An expense category in the finance document: a = id, b = name, c = description, d = icon, e =
 * colour.
 */
@SuppressWarnings("unused")
public class ExpenseCategoryMigrated {

    private int a;
    private String b;
    private String c;
    private int d;
    private int e;

    public ExpenseCategoryMigrated() {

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

    public int getD() {
        return d;
    }

    public void setD(int d) {
        this.d = d;
    }

    public int getE() {
        return e;
    }

    public void setE(int e) {
        this.e = e;
    }
}

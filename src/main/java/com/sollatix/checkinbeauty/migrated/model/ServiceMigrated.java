package com.sollatix.checkinbeauty.migrated.model;

/**
 * A service of the price list in the services document: a = id, b = name, c = time, d = price.
 */
@SuppressWarnings("unused")
public class ServiceMigrated {

    private int a;
    private String b;
    private String c;
    private int d;

    public ServiceMigrated() {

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
}

package com.sollatix.checkinbeauty.migrated.model;

/**
 * A client group in the clients document: a = id, b = name, c = colour.
 */
@SuppressWarnings("unused")
public class ClientGroupMigrated {

    private int a;
    private String b;
    private int c;

    public ClientGroupMigrated() {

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

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }
}

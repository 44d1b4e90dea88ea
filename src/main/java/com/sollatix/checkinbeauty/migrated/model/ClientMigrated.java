/*
 * Carries one client under single-letter property names: two ints, ten Strings and a boolean. Each
 * has a plain getter and setter with no checks.
 */
package com.sollatix.checkinbeauty.migrated.model;

/**
 * A client in the clients document: a = id, b = group id, c = Firestore id, d = name, e = phone, f
 * = comment, g..i = Instagram, Facebook, Telegram, j = photo path base, k and l = photo and
 * thumbnail tokens, m = deleted.
 */
@SuppressWarnings("unused")
public class ClientMigrated {

    /**
     * Under JavaBean naming, a getter such as getA gives the property a, so renaming a field's
     * getter or setter changes the property name.
     */
    private int a;
    private int b;
    private String c;
    private String d;
    private String e;
    private String f;
    private String g;
    private String h;
    private String i;
    private String j;
    /**
     * The fields k and l are set independently, so either may be null while the other is set.
     */
    private String k;
    private String l;
    /**
     * The boolean uses isM, which still yields the property m; it defaults to false.
     */
    private boolean m;

    /**
     * Ints start at 0, Strings at null and m at false.
     */
    public ClientMigrated() {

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

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getG() {
        return g;
    }

    public void setG(String g) {
        this.g = g;
    }

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getI() {
        return i;
    }

    public void setI(String i) {
        this.i = i;
    }

    public String getJ() {
        return j;
    }

    public void setJ(String j) {
        this.j = j;
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public boolean isM() {
        return m;
    }

    public void setM(boolean m) {
        this.m = m;
    }
}

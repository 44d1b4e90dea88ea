/*
 * Holds one service with an int id, a name, a time as text and an int price. It can be built empty
 * and filled through setters, or set in one step by the four-argument constructor.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A service as it is stored in the "services" list of a masters document in Firestore.
 */
public class FirestoreService {

    private int id;
    private String name;
    private String time;
    private int price;

    /**
     * Leaves id and price at 0, and name and time null.
     */
    public FirestoreService() {

    }

    /**
     * Arguments go in field order id, name, time, price; swapping name and time still compiles,
     * since both are Strings.
     */
    public FirestoreService(int id, String name, String time, int price) {
        this.id = id;
        this.name = name;
        this.time = time;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}

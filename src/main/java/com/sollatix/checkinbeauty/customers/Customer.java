/*
 * Plain data holder for one customer row: a name and phone, plus an optional display value and an
 * int that date rows use as a drawable.
 */
package com.sollatix.checkinbeauty.customers;

public class Customer {

    public String name, value, phone;
    /**
     * CustomerAdapter passes this to setBackgroundResource, so it holds a resource ID; it stays 0
     * when a shorter constructor is used.
     */
    public int monthName;

    Customer(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    Customer(String name, String value, String phone) {
        this.name = name;
        this.value = value;
        this.phone = phone;
    }

    Customer(String name, String value, int monthName, String phone){
        this.name = name;
        this.value = value;
        this.monthName = monthName;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public int getMonthName() {
        return monthName;
    }
}

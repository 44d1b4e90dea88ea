package com.sollatix.checkinbeauty.models;

/**
 * A phone contact to import as a client: name and phone number.
 */
public class ContactToSave {

    private String name;
    private String phoneNumber;

    public ContactToSave() {
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}

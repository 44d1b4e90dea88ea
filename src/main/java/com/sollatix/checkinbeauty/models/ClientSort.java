/*
 * Carries one row of the clients list as plain fields that callers set one by one, with getters
 * returning them as stored. Unset numbers stay 0 and unset strings null, so a row sorted before it
 * is filled orders as zero income, tips, appointments and timestamp.
 */
package com.sollatix.checkinbeauty.models;

/**
 * A client row of the clients list with the values it can be sorted by: income, tips,
 * number of appointments and last appointment.
 */
public class ClientSort {

    private int id;
    private String clientFirestoreId;
    private String name;
    private String phoneNumber;
    /**
     * groupName and groupColor are kept as two flat values rather than a ClientGroup, so each must
     * be set for a row to carry its group.
     */
    private String groupName;
    private int groupColor;
    /**
     * income, tips and appointments are int totals taken as given; a comparator can order rows
     * straight from their getters.
     */
    private int income;
    private int tips;
    private int appointments;
    /**
     * timestamp is a long kept apart from the text lastAppointment; nothing derives one from the
     * other, so code that sets one must set the other to keep ordering and display in agreement.
     */
    private long timestamp;
    private String lastAppointment;

    public ClientSort() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setClientFirestoreId(String clientFirestoreId) {
        this.clientFirestoreId = clientFirestoreId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupColor(int groupColor) {
        this.groupColor = groupColor;
    }

    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public int getTips() {
        return tips;
    }

    public void setTips(int tips) {
        this.tips = tips;
    }

    public int getAppointments() {
        return appointments;
    }

    public void setAppointments(int appointments) {
        this.appointments = appointments;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLastAppointment(String lastAppointment) {
        this.lastAppointment = lastAppointment;
    }

    public int getId() {
        return id;
    }

    public String getClientFirestoreId() {
        return clientFirestoreId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getGroupColor() {
        return groupColor;
    }

    public String getLastAppointment() {
        return lastAppointment;
    }
}

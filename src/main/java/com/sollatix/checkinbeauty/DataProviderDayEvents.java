package com.sollatix.checkinbeauty;

/**
 * One appointment row of the day dialog: time, client name, service, phone and the day's date as
 * shown in the dialog title. AdapterDayEvents reads it to fill a row and to build SMS and WhatsApp
 * reminders.
 */
public class DataProviderDayEvents {
    private String time;
    private String name;
    private String service;
    private String phone;
    private String date;

    public DataProviderDayEvents(String time, String name, String service, String phone, String date) {
        this.time = time;
        this.name = name;
        this.service = service;
        this.phone = phone;
        this.date = date;
    }

    // time
    public String getTime() {
        return time;
    }

    // name
    public String getName() {
        return name;
    }

    // service
    public String getService() {
        return service;
    }

    // phone
    public String getPhone() {
        return phone;
    }

    // date
    public String getDate() {
        return date;
    }
}

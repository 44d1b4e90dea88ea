/*
 * Holds one master's profile, notification and settings values as plain properties, each with a
 * getter and a setter and no validation. The empty constructor leaves strings null, booleans false
 * and the reminder time 0. A reader must therefore handle those defaults for any field its source
 * did not set.
 */
package com.sollatix.checkinbeauty.migrated.model;

/**
 * A master of the saloon, as the saloon screens list it and read its settings.
 */
@SuppressWarnings("unused")
public class SaloonMaster {

    private String id;
    private String name;
    private String speciality;
    private String thumbnailToken;
    /**
     * Stays null when unset, and the class offers no check for a missing token.
     */
    private String fcmToken;
    private boolean android;
    private String currency;
    private boolean reminders;
    /**
     * A plain int with no unit or range enforced here. Because 0 is both the default and a
     * storable value, an unset time cannot be told apart from a zero one.
     */
    private int remindersTime;
    /**
     * Kept as a raw string; no parsing or validation of the zone happens in this class.
     */
    private String timeZone;
    private boolean subsActive;
    private boolean online;

    public SaloonMaster() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public String getThumbnailToken() {
        return thumbnailToken;
    }

    public void setThumbnailToken(String thumbnailToken) {
        this.thumbnailToken = thumbnailToken;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public boolean isAndroid() {
        return android;
    }

    public void setAndroid(boolean android) {
        this.android = android;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isReminders() {
        return reminders;
    }

    public void setReminders(boolean reminders) {
        this.reminders = reminders;
    }

    public int getRemindersTime() {
        return remindersTime;
    }

    public void setRemindersTime(int remindersTime) {
        this.remindersTime = remindersTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isSubsActive() {
        return subsActive;
    }

    public void setSubsActive(boolean subsActive) {
        this.subsActive = subsActive;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}

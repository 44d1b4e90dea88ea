/*
 * Flat holder for one master record with twenty-six fields, each behind a getter and setter
 * (is-prefixed for booleans), and no logic. Primitive fields start as false or 0 and object fields
 * as null, so a record missing a field reads as those defaults.
 */
package com.sollatix.checkinbeauty.firestore;

import java.util.Date;
import java.util.List;

/**
 * A master document in the "masters" collection: account, subscription, reminder and online booking
 * settings.
 */
public class FirestoreMaster {

    /**
     * id and authId are separate Strings; nothing here keeps them equal or related.
     */
    private String id;
    private String authId;
    private String name;
    /**
     * number is a String, so leading zeros or symbols are kept as given.
     */
    private String number;
    private String email;
    private String speciality;
    /**
     * promocode is stored as given; this class does not check it.
     */
    private String promocode;
    private String photoToken;
    private String thumbnailToken;
    /**
     * The photo, thumbnail and fcm tokens are plain Strings with no format check.
     */
    private String fcmToken;
    /**
     * android, apple, crypto and google are four independent flags; nothing in this class stops
     * more than one of them from being true.
     */
    private boolean android;
    private boolean apple;
    private boolean crypto;
    private boolean google;
    /**
     * trialBasic and trialPremium are independent of each other and of subsType.
     */
    private boolean trialBasic;
    private boolean trialPremium;
    /**
     * An int whose values this class does not define; it is 0 when never set.
     */
    private int subsType;
    /**
     * expired and dumped are Date objects stored and returned as the same reference, so changing
     * the returned Date changes this record.
     */
    private Date expired;
    private boolean online;
    /**
     * Null unless set, so callers should expect either a list or null; the getter returns the
     * stored list itself.
     */
    private List<String> onlineDisabled;
    private boolean reminders;
    /**
     * remindersTime is an int with no unit or range enforced here, and it is kept whether or not
     * reminders is true.
     */
    private int remindersTime;
    private Date dumped;
    /**
     * dbToken and dbMigrated are independent: setting one never changes the other.
     */
    private String dbToken;
    private boolean dbMigrated;
    /**
     * saloonId is a String and stays null until set.
     */
    private String saloonId;

    public FirestoreMaster() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public String getPromocode() {
        return promocode;
    }

    public void setPromocode(String promocode) {
        this.promocode = promocode;
    }

    public String getPhotoToken() {
        return photoToken;
    }

    public void setPhotoToken(String photoToken) {
        this.photoToken = photoToken;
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

    public boolean isApple() {
        return apple;
    }

    public void setApple(boolean apple) {
        this.apple = apple;
    }

    public boolean isCrypto() {
        return crypto;
    }

    public void setCrypto(boolean crypto) {
        this.crypto = crypto;
    }

    public boolean isGoogle() {
        return google;
    }

    public void setGoogle(boolean google) {
        this.google = google;
    }

    public boolean isTrialBasic() {
        return trialBasic;
    }

    public void setTrialBasic(boolean trialBasic) {
        this.trialBasic = trialBasic;
    }

    public boolean isTrialPremium() {
        return trialPremium;
    }

    public void setTrialPremium(boolean trialPremium) {
        this.trialPremium = trialPremium;
    }

    public int getSubsType() {
        return subsType;
    }

    public void setSubsType(int subsType) {
        this.subsType = subsType;
    }

    public Date getExpired() {
        return expired;
    }

    public void setExpired(Date expired) {
        this.expired = expired;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public List<String> getOnlineDisabled() {
        return onlineDisabled;
    }

    public void setOnlineDisabled(List<String> onlineDisabled) {
        this.onlineDisabled = onlineDisabled;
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

    public Date getDumped() {
        return dumped;
    }

    public void setDumped(Date dumped) {
        this.dumped = dumped;
    }

    public String getDbToken() {
        return dbToken;
    }

    public void setDbToken(String dbToken) {
        this.dbToken = dbToken;
    }

    public boolean isDbMigrated() {
        return dbMigrated;
    }

    public void setDbMigrated(boolean dbMigrated) {
        this.dbMigrated = dbMigrated;
    }

    public String getSaloonId() {
        return saloonId;
    }

    public void setSaloonId(String saloonId) {
        this.saloonId = saloonId;
    }
}

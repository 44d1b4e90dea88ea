/*
 * Holds one client of a saloon master, with the same client fields as a plain client plus the
 * master's id and name. Callers fill it through setters after the empty constructor and read it
 * through getters that return each value as stored. Fields left unset stay 0, null or false.
 */
package com.sollatix.checkinbeauty.models;

/**
 * A client of a saloon master, with the master's id and name and the client's group.
 */
public class SaloonClient {

    /**
     * id and firestoreId are separate keys; setting one never fills the other.
     */
    private int id;
    /**
     * Stored apart from clientGroup, so nothing keeps it equal to that group's id; changing one
     * means changing both.
     */
    private int groupId;
    private String firestoreId;
    private String name;
    private String phoneNumber;
    /**
     * comment and the three social fields are plain strings stored as given, with no check on
     * their form.
     */
    private String comment;
    private String instagram;
    private String facebook;
    private String telegram;
    /**
     * Only a flag: setting it true removes nothing, so readers check isDeleted to treat such
     * clients apart.
     */
    private boolean deleted;
    /**
     * photoPath and thumbnailPath are set one at a time, so one may be filled while the other
     * stays null.
     */
    private String photoPath;
    private String thumbnailPath;
    /**
     * masterId and masterName are independent strings; neither is looked up from the other.
     */
    private String masterId;
    private String masterName;
    /**
     * Holds the very object passed to setClientGroup, not a copy, so later changes to that group
     * show through getClientGroup.
     */
    private ClientGroup clientGroup;

    public SaloonClient() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getFirestoreId() {
        return firestoreId;
    }

    public void setFirestoreId(String firestoreId) {
        this.firestoreId = firestoreId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getInstagram() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getTelegram() {
        return telegram;
    }

    public void setTelegram(String telegram) {
        this.telegram = telegram;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public ClientGroup getClientGroup() {
        return clientGroup;
    }

    public void setClientGroup(ClientGroup clientGroup) {
        this.clientGroup = clientGroup;
    }
}

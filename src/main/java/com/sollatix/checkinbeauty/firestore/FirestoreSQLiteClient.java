/*
 * Carries one client row as mutable fields: two int keys and nine text fields. Each field has a
 * getter and setter pair that stores values without checks.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A row of the SQLite "client" table.
 */
public class FirestoreSQLiteClient {

    private int id;
    /**
     * Holds a group id as an int; it defaults to 0, and nothing here checks it against any group
     * row.
     */
    private int group;
    /**
     * Kept beside the int id, so a client carries two identifiers; nothing here ties one to the
     * other.
     */
    private String firestoreId;
    private String name;
    /**
     * The phone number is text, so leading zeros or a plus sign are kept as typed.
     */
    private String phoneNumber;
    private String comment;
    private String instagram;
    private String facebook;
    private String telegram;
    /**
     * The photo and thumbnail paths are separate strings set independently, so one may be null
     * while the other is set.
     */
    private String photoPath;
    private String thumbnailPath;

    /**
     * Every int field starts at 0 and every String at null.
     */
    public FirestoreSQLiteClient() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The getter is named getGroup, so under JavaBean naming the property is called group.
     */
    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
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

    public String getPhotoPath() {
        return photoPath;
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
}

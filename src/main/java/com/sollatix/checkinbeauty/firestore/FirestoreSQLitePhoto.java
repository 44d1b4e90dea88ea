/*
 * Carries one photo row: its own id, an int note id, and the photo and thumbnail paths as text.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * A row of the SQLite "photo" table: a note's photo and its thumbnail.
 */
public class FirestoreSQLitePhoto {

    private int id;
    /**
     * An int link to a note; several photo rows may hold the same noteId, since nothing here
     * enforces uniqueness.
     */
    private int noteId;
    private String photoPath;
    private String thumbnailPath;

    /**
     * All fields start at 0 or null.
     */
    public FirestoreSQLitePhoto() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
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

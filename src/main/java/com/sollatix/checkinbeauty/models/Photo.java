package com.sollatix.checkinbeauty.models;

/**
 * A photo of a note: ids of the photo and its note, and the paths of the image and its thumbnail.
 */
public class Photo {

    private int id;
    private int noteId;
    private String photoPath;
    private String thumbnailPath;

    public Photo() {

    }

    public Photo(int id, int noteId, String photoPath, String thumbnailPath) {
        this.id = id;
        this.noteId = noteId;
        this.photoPath = photoPath;
        this.thumbnailPath = thumbnailPath;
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

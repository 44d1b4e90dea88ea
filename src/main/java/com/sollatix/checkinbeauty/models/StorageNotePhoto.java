/*
 * Plain bean with a no-argument constructor and setters for every field. It has getters for the
 * id, both paths, the timestamp, the time and the client name.
 */
package com.sollatix.checkinbeauty.models;

/**
 * A note photo listed in the storage settings, with its note's time and the note's client.
 */
public class StorageNotePhoto {

    private int id;
    /**
     * noteId ties the photo to its note, while id is the photo's own id.
     */
    private int noteId;
    /**
     * Two paths are kept, one for the full photo and one for a thumbnail, each set as text on its
     * own.
     */
    private String photoPath;
    private String thumbnailPath;
    /**
     * The note's timestamp as a long and its time as text are both copied here, and nothing keeps
     * them in step.
     */
    private long timestamp;
    private String time;
    private int clientId;
    /**
     * The client and group fields are carried flat on the photo, not as a nested client object.
     */
    private String clientFirestoreId;
    private String clientName;
    private String clientGroupName;
    private int clientGroupColor;

    public StorageNotePhoto() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setClientFirestoreId(String clientFirestoreId) {
        this.clientFirestoreId = clientFirestoreId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientGroupName(String clientGroupName) {
        this.clientGroupName = clientGroupName;
    }

    public void setClientGroupColor(int clientGroupColor) {
        this.clientGroupColor = clientGroupColor;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTime() {
        return time;
    }

    public String getClientName() {
        return clientName;
    }
}

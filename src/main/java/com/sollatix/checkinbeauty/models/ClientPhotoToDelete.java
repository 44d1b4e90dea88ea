package com.sollatix.checkinbeauty.models;

/**
 * Storage paths of a client's personal photo and thumbnail.
 */
public class ClientPhotoToDelete {

    private String photoPath;
    private String thumbnailPath;

    public ClientPhotoToDelete() {
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}

package com.sollatix.checkinbeauty.models;

import java.util.List;

/**
 * The files to delete with a client: the photos of the client's notes and the client's own photo and
 * thumbnail paths.
 */
public class ClientDataToDelete {

    private List<Photo> photos;
    private String photoPath;
    private String thumbnailPath;

    public ClientDataToDelete() {

    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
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

/*
 * Carries the photos document together with loading and error flags, so a holder can report the
 * data and its load state in one object. All three are supplied to the constructor, and each can
 * be changed through its setter.
 */
package com.sollatix.checkinbeauty.migrated.shared;

import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;

/**
 * The master's photos document, with loading and error flags, published to the screens through
 * UserModel and SelectedMasterModel.
 */
public class PhotosModel {
    private boolean loading;
    private boolean error;
    /**
     * Set independently of the flags, so it may be null or hold old data while the loading or
     * error flag is true.
     */
    private PhotosMigrated photosMigrated;

    public PhotosModel(boolean loading, boolean error, PhotosMigrated photosMigrated) {
        this.loading = loading;
        this.error = error;
        this.photosMigrated = photosMigrated;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public PhotosMigrated getPhotosMigrated() {
        return photosMigrated;
    }

    public void setPhotosMigrated(PhotosMigrated photosMigrated) {
        this.photosMigrated = photosMigrated;
    }
}

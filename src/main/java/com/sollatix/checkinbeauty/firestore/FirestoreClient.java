/*
 * Holder for one client record: three String fields, one list of FirestoreAppointment, and an
 * empty constructor. The accessors neither copy nor check values.
 */
package com.sollatix.checkinbeauty.firestore;

import java.util.List;

/**
 * A client document in the "clients" collection: its photo tokens and the appointments masters booked
 * for it.
 */
public class FirestoreClient {

    private String id;
    /**
     * Paired with thumbnailToken, as in FirestoreMaster.
     */
    private String photoToken;
    private String thumbnailToken;
    /**
     * Null until setAppointments is called. The getter hands back the stored list itself, so
     * changes made to it show up in this object.
     */
    private List<FirestoreAppointment> appointments;

    public FirestoreClient() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public List<FirestoreAppointment> getAppointments() {
        return appointments;
    }

    public void setAppointments(List<FirestoreAppointment> appointments) {
        this.appointments = appointments;
    }
}

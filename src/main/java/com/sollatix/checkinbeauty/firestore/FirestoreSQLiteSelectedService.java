package com.sollatix.checkinbeauty.firestore;

/**
 * A row of the SQLite "selected_service" table: a service chosen for a note.
 */
public class FirestoreSQLiteSelectedService {

    private int id;
    private int noteId;
    private int serviceId;

    public FirestoreSQLiteSelectedService() {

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

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }
}

/*
 * Mutable holder that bundles five related models (notes, clients, services, photos, finance) so
 * they can be passed together as the single LiveData value in SharedSelectedMaster. The
 * constructor sets all five, and each has a plain getter and setter; no field is checked for null
 * or copied.
 */
package com.sollatix.checkinbeauty.shared;

import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;

public class SelectedMasterModel {
    private NotesModel notesModel;
    private ClientsModel clientsModel;
    private ServicesModel servicesModel;
    private PhotosModel photosModel;
    private FinanceModel financeModel;

    /**
     * Takes the same kinds of parts UserModel holds, minus its master, saloon and saloon-masters
     * parts; each reference is stored as given, so the objects are shared with the caller.
     */
    public SelectedMasterModel(NotesModel notesModel, ClientsModel clientsModel, ServicesModel servicesModel, PhotosModel photosModel, FinanceModel financeModel) {
        this.notesModel = notesModel;
        this.clientsModel = clientsModel;
        this.servicesModel = servicesModel;
        this.photosModel = photosModel;
        this.financeModel = financeModel;
    }

    public NotesModel getNotesModel() {
        return notesModel;
    }

    public void setNotesModel(NotesModel notesModel) {
        this.notesModel = notesModel;
    }

    public ClientsModel getClientsModel() {
        return clientsModel;
    }

    public void setClientsModel(ClientsModel clientsModel) {
        this.clientsModel = clientsModel;
    }

    public ServicesModel getServicesModel() {
        return servicesModel;
    }

    public void setServicesModel(ServicesModel servicesModel) {
        this.servicesModel = servicesModel;
    }

    public PhotosModel getPhotosModel() {
        return photosModel;
    }

    public void setPhotosModel(PhotosModel photosModel) {
        this.photosModel = photosModel;
    }

    public FinanceModel getFinanceModel() {
        return financeModel;
    }

    public void setFinanceModel(FinanceModel financeModel) {
        this.financeModel = financeModel;
    }
}

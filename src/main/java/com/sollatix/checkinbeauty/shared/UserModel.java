/*
 * Mutable holder that groups eight separate models, from MasterModel to SaloonMastersModel, so a
 * user's data can travel as the single LiveData value in SharedUser. The constructor sets every
 * field, and each field has a plain getter and setter. There are no null checks and nothing is
 * copied, so every holder of a UserModel shares the same inner objects and sees changes made
 * through any setter.
 */
package com.sollatix.checkinbeauty.shared;

import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;

public class UserModel {
    private MasterModel masterModel;
    private NotesModel notesModel;
    private ClientsModel clientsModel;
    private ServicesModel servicesModel;
    private PhotosModel photosModel;
    private FinanceModel financeModel;
    private SaloonModel saloonModel;
    private SaloonMastersModel saloonMastersModel;

    /**
     * Parameters follow field order; each reference is stored as given, and null is accepted for
     * any part, showing up only when a getter's result is used.
     */
    public UserModel(MasterModel masterModel, NotesModel notesModel, ClientsModel clientsModel, ServicesModel servicesModel, PhotosModel photosModel, FinanceModel financeModel, SaloonModel saloonModel, SaloonMastersModel saloonMastersModel) {
        this.masterModel = masterModel;
        this.notesModel = notesModel;
        this.clientsModel = clientsModel;
        this.servicesModel = servicesModel;
        this.photosModel = photosModel;
        this.financeModel = financeModel;
        this.saloonModel = saloonModel;
        this.saloonMastersModel = saloonMastersModel;
    }

    public MasterModel getMasterModel() {
        return masterModel;
    }

    /**
     * Replacing a part through a setter does not notify SharedUser observers, because LiveData
     * only signals when setUserModel is called again with a value.
     */
    public void setMasterModel(MasterModel masterModel) {
        this.masterModel = masterModel;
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

    public SaloonModel getSaloonModel() {
        return saloonModel;
    }

    public void setSaloonModel(SaloonModel saloonModel) {
        this.saloonModel = saloonModel;
    }

    public SaloonMastersModel getSaloonMastersModel() {
        return saloonMastersModel;
    }

    public void setSaloonMastersModel(SaloonMastersModel saloonMastersModel) {
        this.saloonMastersModel = saloonMastersModel;
    }
}

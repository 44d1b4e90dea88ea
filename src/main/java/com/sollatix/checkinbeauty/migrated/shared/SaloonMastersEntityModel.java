/*
 * Keeps five independent lists, all set in one constructor call and each replaceable on its own
 * through its setter. No shown code keeps the lists the same length or in the same master order.
 * Pairing one master's notes with that master's photos therefore means matching master ids, not
 * list positions. Each list is stored and returned as the object passed in, never copied.
 */
package com.sollatix.checkinbeauty.migrated.shared;

import com.sollatix.checkinbeauty.migrated.model.SaloonMasterClients;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterFinance;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterPhotos;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterServices;

import java.util.List;

/**
 * Month notes, clients, services, photos and finance of the saloon masters, one list per kind
 * with entries tagged by master id, shared through SharedSaloonMastersEntity.
 */
public class SaloonMastersEntityModel {
    /**
     * Each entry is a SaloonMasterNotes that itself holds a list of month documents, so this field
     * nests one list inside another.
     */
    private List<SaloonMasterNotes> monthNotes;
    private List<SaloonMasterClients> clients;
    private List<SaloonMasterServices> services;
    private List<SaloonMasterPhotos> photos;
    private List<SaloonMasterFinance> finance;

    /**
     * Stores the five references as given, with no copy or null check. Passing null for one kind
     * leaves that kind's getter returning null.
     */
    public SaloonMastersEntityModel(List<SaloonMasterNotes> monthNotes, List<SaloonMasterClients> clients, List<SaloonMasterServices> services, List<SaloonMasterPhotos> photos, List<SaloonMasterFinance> finance) {
        this.monthNotes = monthNotes;
        this.clients = clients;
        this.services = services;
        this.photos = photos;
        this.finance = finance;
    }

    public List<SaloonMasterNotes> getMonthNotes() {
        return monthNotes;
    }

    public void setMonthNotes(List<SaloonMasterNotes> monthNotes) {
        this.monthNotes = monthNotes;
    }

    public List<SaloonMasterClients> getClients() {
        return clients;
    }

    public void setClients(List<SaloonMasterClients> clients) {
        this.clients = clients;
    }

    public List<SaloonMasterServices> getServices() {
        return services;
    }

    public void setServices(List<SaloonMasterServices> services) {
        this.services = services;
    }

    public List<SaloonMasterPhotos> getPhotos() {
        return photos;
    }

    public void setPhotos(List<SaloonMasterPhotos> photos) {
        this.photos = photos;
    }

    public List<SaloonMasterFinance> getFinance() {
        return finance;
    }

    public void setFinance(List<SaloonMasterFinance> finance) {
        this.finance = finance;
    }
}

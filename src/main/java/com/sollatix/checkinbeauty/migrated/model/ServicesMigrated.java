/*
 * Holds a services document as two lists, the price-list services and the services picked for
 * notes, each with its own last-id counter, plus the master id and type. The counters are separate
 * fields, so changing one never moves the other.
 */
package com.sollatix.checkinbeauty.migrated.model;

import java.util.List;

/**
 * A master's services document (masters/{id}/database/services): the price list, the services
 * picked for notes and the last id of each.
 */
@SuppressWarnings("unused")
public class ServicesMigrated {

    private int serviceLastId;
    /**
     * Nothing here keeps either counter in line with the size or contents of its list.
     */
    private int selectedServiceLastId;
    private String masterId;
    private String type;
    /**
     * Both lists start null under the empty constructor. The setters store, and the getters
     * return, the very objects passed in.
     */
    private List<ServiceMigrated> services;
    private List<SelectedServiceMigrated> selectedServices;

    public ServicesMigrated() {

    }

    public int getServiceLastId() {
        return serviceLastId;
    }

    public void setServiceLastId(int serviceLastId) {
        this.serviceLastId = serviceLastId;
    }

    public int getSelectedServiceLastId() {
        return selectedServiceLastId;
    }

    public void setSelectedServiceLastId(int selectedServiceLastId) {
        this.selectedServiceLastId = selectedServiceLastId;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ServiceMigrated> getServices() {
        return services;
    }

    public void setServices(List<ServiceMigrated> services) {
        this.services = services;
    }

    public List<SelectedServiceMigrated> getSelectedServices() {
        return selectedServices;
    }

    public void setSelectedServices(List<SelectedServiceMigrated> selectedServices) {
        this.selectedServices = selectedServices;
    }
}

/*
 * Pairs one master's id and name with that master's services and a separate list of selected
 * services. It is built only through its four-argument constructor. Values are stored and returned
 * by reference without checks, so nothing here keeps selectedServices consistent with services.
 */
package com.sollatix.checkinbeauty.migrated.model;

import java.util.List;

@SuppressWarnings("unused")
public class SaloonMasterServices {

    private String masterId;
    private String masterName;

    private List<ServiceMigrated> services;
    private List<SelectedServiceMigrated> selectedServices;

    /**
     * Either list may be passed as null; nothing here replaces null with an empty list.
     */
    public SaloonMasterServices(String masterId, String masterName, List<ServiceMigrated> services, List<SelectedServiceMigrated> selectedServices) {
        this.masterId = masterId;
        this.masterName = masterName;
        this.services = services;
        this.selectedServices = selectedServices;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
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

/*
 * Pairs one master's id and name with that master's client list and client groups. Only the
 * four-argument constructor is declared, so there is no no-argument constructor. Values are stored
 * and returned as given, lists included.
 */
package com.sollatix.checkinbeauty.migrated.model;

import java.util.List;

@SuppressWarnings("unused")
public class SaloonMasterClients {

    private String masterId;
    private String masterName;

    /**
     * Held by reference; the getter returns the same list object that the constructor or setter
     * received.
     */
    private List<ClientMigrated> clients;
    private List<ClientGroupMigrated> groups;

    public SaloonMasterClients(String masterId, String masterName, List<ClientMigrated> clients, List<ClientGroupMigrated> groups) {
        this.masterId = masterId;
        this.masterName = masterName;
        this.clients = clients;
        this.groups = groups;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public List<ClientMigrated> getClients() {
        return clients;
    }

    public void setClients(List<ClientMigrated> clients) {
        this.clients = clients;
    }

    public List<ClientGroupMigrated> getGroups() {
        return groups;
    }

    public void setGroups(List<ClientGroupMigrated> groups) {
        this.groups = groups;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

}

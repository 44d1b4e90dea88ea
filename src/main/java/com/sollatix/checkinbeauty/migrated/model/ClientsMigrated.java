/*
 * Bundles one master's client records, client groups and queue entries with three last-id
 * counters, a masterId and a type string. It holds no logic: the full constructor and each setter
 * store the given value, and each getter returns it. The lists handed in are the same objects
 * handed back, and nothing checks the counters against the list contents.
 */
package com.sollatix.checkinbeauty.migrated.model;

import java.util.List;

/**
 * Until the full constructor or a setter assigns them, the int fields stay 0 and the strings and
 * lists stay null.
 */
public class ClientsMigrated {

    private int clientLastId;
    private int groupLastId;
    private int queueLastId;

    private String masterId;
    private String type;

    private List<ClientMigrated> clients;
    private List<ClientGroupMigrated> groups;
    private List<QueueMigrated> queue;

    /**
     * Leaves every field at its default, so getClients, getGroups and getQueue return null until
     * their setters run.
     */
    public ClientsMigrated() {

    }

    /**
     * The three int counters come first, in the order client, group, queue; swapping two of them
     * still compiles.
     */
    public ClientsMigrated(int clientLastId, int groupLastId, int queueLastId, String masterId, String type, List<ClientMigrated> clients, List<ClientGroupMigrated> groups, List<QueueMigrated> queue) {
        this.clientLastId = clientLastId;
        this.groupLastId = groupLastId;
        this.queueLastId = queueLastId;
        this.masterId = masterId;
        this.type = type;
        this.clients = clients;
        this.groups = groups;
        this.queue = queue;
    }

    public int getClientLastId() {
        return clientLastId;
    }

    public void setClientLastId(int clientLastId) {
        this.clientLastId = clientLastId;
    }

    public int getGroupLastId() {
        return groupLastId;
    }

    public void setGroupLastId(int groupLastId) {
        this.groupLastId = groupLastId;
    }

    public int getQueueLastId() {
        return queueLastId;
    }

    public void setQueueLastId(int queueLastId) {
        this.queueLastId = queueLastId;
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

    public List<QueueMigrated> getQueue() {
        return queue;
    }

    public void setQueue(List<QueueMigrated> queue) {
        this.queue = queue;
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
}

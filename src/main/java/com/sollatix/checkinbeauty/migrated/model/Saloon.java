/*
 * Holds one saloon's id, name and owner id, plus a list of permission entries, each read and
 * written through a getter and setter pair.
 */
package com.sollatix.checkinbeauty.migrated.model;

import java.util.List;

/**
 * A saloon document: its owner and the permissions the owner gives the other masters.
 */
@SuppressWarnings("unused")
public class Saloon {

    private String id;
    private String name;
    private String ownerId;
    /**
     * Null until setPermissions is called. The getter returns the stored list itself rather than a
     * copy, so every caller shares one list.
     */
    private List<SaloonPermissions> permissions;

    public Saloon() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public List<SaloonPermissions> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<SaloonPermissions> permissions) {
        this.permissions = permissions;
    }
}

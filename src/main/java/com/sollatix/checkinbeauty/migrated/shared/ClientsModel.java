/*
 * Wraps the clients document with two flags, so a reader can tell a load in progress or a failed
 * load from a finished one. All three values come from the constructor, and each can be changed
 * later through its setter.
 */
package com.sollatix.checkinbeauty.migrated.shared;

import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;

/**
 * The master's clients document, with loading and error flags, published to the screens through
 * UserModel and SelectedMasterModel.
 */
public class ClientsModel {
    private boolean loading;
    private boolean error;
    /**
     * Nothing here ties this field to the flags, so it can be null or stale whatever the loading
     * and error flags say.
     */
    private ClientsMigrated clientsMigrated;

    public ClientsModel(boolean loading, boolean error, ClientsMigrated clientsMigrated) {
        this.loading = loading;
        this.error = error;
        this.clientsMigrated = clientsMigrated;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public ClientsMigrated getClientsMigrated() {
        return clientsMigrated;
    }

    public void setClientsMigrated(ClientsMigrated clientsMigrated) {
        this.clientsMigrated = clientsMigrated;
    }
}

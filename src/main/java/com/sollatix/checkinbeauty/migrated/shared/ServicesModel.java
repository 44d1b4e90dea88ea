/*
 * Carries the services document with loading and error flags in one object. All three are passed
 * to the constructor, and each can be changed later through its setter.
 */
package com.sollatix.checkinbeauty.migrated.shared;

import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;

/**
 * The master's services document, with loading and error flags, published to the screens through
 * UserModel and SelectedMasterModel.
 */
public class ServicesModel {
    private boolean loading;
    private boolean error;
    /**
     * Independent of the flags: setting the error flag does not clear it, so a document and an
     * error flag of true can be held together.
     */
    private ServicesMigrated servicesMigrated;

    public ServicesModel(boolean loading, boolean error, ServicesMigrated servicesMigrated) {
        this.loading = loading;
        this.error = error;
        this.servicesMigrated = servicesMigrated;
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

    public ServicesMigrated getServicesMigrated() {
        return servicesMigrated;
    }

    public void setServicesMigrated(ServicesMigrated servicesMigrated) {
        this.servicesMigrated = servicesMigrated;
    }
}

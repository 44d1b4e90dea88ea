/*
 * Carries the list of saloon masters with loading and error flags. Each value is given to the
 * constructor and can be replaced independently through a setter.
 */
package com.sollatix.checkinbeauty.migrated.shared;

import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;

import java.util.List;

/**
 * The masters of the master's saloon, with loading and error flags, published to the screens
 * through UserModel.
 */
public class SaloonMastersModel {
    private boolean loading;
    private boolean error;
    /**
     * The list object passed in is kept and returned unchanged. It may be null or empty, and
     * neither case is tied to the loading or error flags here.
     */
    private List<SaloonMaster> saloonMasters;

    public SaloonMastersModel(boolean loading, boolean error, List<SaloonMaster> saloonMasters) {
        this.loading = loading;
        this.error = error;
        this.saloonMasters = saloonMasters;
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

    public List<SaloonMaster> getSaloonMasters() {
        return saloonMasters;
    }

    public void setSaloonMasters(List<SaloonMaster> saloonMasters) {
        this.saloonMasters = saloonMasters;
    }
}

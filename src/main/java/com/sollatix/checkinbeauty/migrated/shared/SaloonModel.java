/*
 * Carries a single saloon document with loading and error flags. All three are given to the
 * constructor, and each can be replaced through its own setter.
 */
package com.sollatix.checkinbeauty.migrated.shared;

import com.sollatix.checkinbeauty.migrated.model.Saloon;

/**
 * The master's saloon document, with loading and error flags, published to the screens through
 * UserModel.
 */
public class SaloonModel {
    private boolean loading;
    private boolean error;
    /**
     * Nothing here links this field to the flags, so it can be null while both flags are false.
     */
    private Saloon saloon;

    public SaloonModel(boolean loading, boolean error, Saloon saloon) {
        this.loading = loading;
        this.error = error;
        this.saloon = saloon;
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

    public Saloon getSaloon() {
        return saloon;
    }

    public void setSaloon(Saloon saloon) {
        this.saloon = saloon;
    }
}

/*
 * Carries the finance document alongside loading and error flags, so one object reports both the
 * data and its load state. Each value is set in the constructor and can be replaced through its
 * own setter.
 */
package com.sollatix.checkinbeauty.migrated.shared;

import com.sollatix.checkinbeauty.migrated.model.FinanceMigrated;

/**
 * The master's finance document, with loading and error flags, published to the screens through
 * UserModel and SelectedMasterModel.
 */
public class FinanceModel {
    private boolean loading;
    private boolean error;
    /**
     * No rule here links this field to the flags, so a non-null document and an error flag of true
     * can exist together.
     */
    private FinanceMigrated financeMigrated;

    public FinanceModel(boolean loading, boolean error, FinanceMigrated financeMigrated) {
        this.loading = loading;
        this.error = error;
        this.financeMigrated = financeMigrated;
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

    public FinanceMigrated getFinanceMigrated() {
        return financeMigrated;
    }

    public void setFinanceMigrated(FinanceMigrated financeMigrated) {
        this.financeMigrated = financeMigrated;
    }
}

/*
 * Carries the list of month-notes documents alongside loading and error flags. All three are given
 * to the constructor, and each can be replaced through a setter.
 */
package com.sollatix.checkinbeauty.migrated.shared;

import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;

import java.util.List;

/**
 * The master's month-notes documents, with loading and error flags, published to the screens
 * through UserModel and SelectedMasterModel.
 */
public class NotesModel {
    private boolean loading;
    private boolean error;
    /**
     * Held as the exact list passed in, with no copy, null check or sorting. Nothing ties its
     * contents to the loading or error flags, so a reader should check those flags rather than
     * infer state from whether the list is empty.
     */
    private List<MonthNotesMigrated> monthNotesMigrated;

    public NotesModel(boolean loading, boolean error, List<MonthNotesMigrated> monthNotesMigrated) {
        this.loading = loading;
        this.error = error;
        this.monthNotesMigrated = monthNotesMigrated;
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

    public List<MonthNotesMigrated> getMonthNotesMigrated() {
        return monthNotesMigrated;
    }

    public void setMonthNotesMigrated(List<MonthNotesMigrated> monthNotesMigrated) {
        this.monthNotesMigrated = monthNotesMigrated;
    }
}

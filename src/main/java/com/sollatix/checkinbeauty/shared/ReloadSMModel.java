/*
 * Mutable value holder that gathers, in one object, the settings for two operations: copying a
 * schedule (a date plus a list of times) and transferring a note (its id, client identifiers,
 * source date and time values, selected service ids and client name). It holds no logic: the
 * constructor sets every field, and each field has a plain getter and setter. Instances travel as
 * the value of the LiveData in SharedReloadSM, so one part of the app can build one and another
 * can observe it.
 */
package com.sollatix.checkinbeauty.shared;

import java.util.List;

public class ReloadSMModel {
    /**
     * The On and Off flags for each mode are separate booleans. Nothing in this class keeps them
     * from both being true or both false, so readers must check each flag they care about.
     */
    private boolean copyScheduleModeOn, copyScheduleModeOff, transferNoteDeleteEmptySeat,
            transferNoteModeOn, transferNoteModeOff;
    /**
     * Both ids are plain int values that the constructor always assigns, so any number here,
     * including 0, comes from the caller; this class gives no value a special meaning.
     */
    private int transferNoteId, transferNoteClientPersonalId;
    /**
     * Kept as a long alongside the String date and time fields below; the class does not check
     * that they describe the same moment.
     */
    private long transferNoteTimestampFrom;
    /**
     * All date and time values are stored as String in whatever format the caller supplies; no
     * parsing or validation happens here.
     */
    private String copyScheduleDate, transferNoteClientFirestoreId, transferNoteTime,
            transferNoteTimeFrom, transferNoteDateFrom, transferNoteMonthYearFrom, transferNoteClientName;
    /**
     * Both lists are stored by reference exactly as passed, so a caller that later changes its
     * list also changes what this object returns; either may be null.
     */
    private List<String> timesForCopySchedule;
    private List<Integer> transferNoteSelectedServicesIds;

    /**
     * Parameter order differs from field order, and neighbouring parameters often share a type
     * (three booleans in a row, then five Strings in a row). Swapping two of them compiles without
     * error, so match each argument to its parameter name when calling.
     */
    public ReloadSMModel(boolean copyScheduleModeOn, boolean copyScheduleModeOff, String copyScheduleDate, List<String> timesForCopySchedule,
                         boolean transferNoteDeleteEmptySeat, boolean transferNoteModeOn, boolean transferNoteModeOff, int transferNoteId, int transferNoteClientPersonalId, long transferNoteTimestampFrom,
                         String transferNoteClientFirestoreId, String transferNoteTime, String transferNoteTimeFrom, String transferNoteDateFrom, String transferNoteMonthYearFrom,
                         List<Integer> transferNoteSelectedServicesIds, String transferNoteClientName) {
        this.copyScheduleModeOn = copyScheduleModeOn;
        this.copyScheduleModeOff = copyScheduleModeOff;
        this.copyScheduleDate = copyScheduleDate;
        this.timesForCopySchedule = timesForCopySchedule;
        this.transferNoteDeleteEmptySeat = transferNoteDeleteEmptySeat;
        this.transferNoteModeOn = transferNoteModeOn;
        this.transferNoteModeOff = transferNoteModeOff;
        this.transferNoteId = transferNoteId;
        this.transferNoteClientPersonalId = transferNoteClientPersonalId;
        this.transferNoteTimestampFrom = transferNoteTimestampFrom;
        this.transferNoteClientFirestoreId = transferNoteClientFirestoreId;
        this.transferNoteTime = transferNoteTime;
        this.transferNoteTimeFrom = transferNoteTimeFrom;
        this.transferNoteDateFrom = transferNoteDateFrom;
        this.transferNoteMonthYearFrom = transferNoteMonthYearFrom;
        this.transferNoteSelectedServicesIds = transferNoteSelectedServicesIds;
        this.transferNoteClientName = transferNoteClientName;
    }

    public boolean isCopyScheduleModeOn() {
        return copyScheduleModeOn;
    }

    public void setCopyScheduleModeOn(boolean copyScheduleModeOn) {
        this.copyScheduleModeOn = copyScheduleModeOn;
    }

    public boolean isCopyScheduleModeOff() {
        return copyScheduleModeOff;
    }

    public void setCopyScheduleModeOff(boolean copyScheduleModeOff) {
        this.copyScheduleModeOff = copyScheduleModeOff;
    }

    public String getCopyScheduleDate() {
        return copyScheduleDate;
    }

    public void setCopyScheduleDate(String copyScheduleDate) {
        this.copyScheduleDate = copyScheduleDate;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by every holder of this
     * object.
     */
    public List<String> getTimesForCopySchedule() {
        return timesForCopySchedule;
    }

    public void setTimesForCopySchedule(List<String> timesForCopySchedule) {
        this.timesForCopySchedule = timesForCopySchedule;
    }

    public boolean isTransferNoteDeleteEmptySeat() {
        return transferNoteDeleteEmptySeat;
    }

    public void setTransferNoteDeleteEmptySeat(boolean transferNoteDeleteEmptySeat) {
        this.transferNoteDeleteEmptySeat = transferNoteDeleteEmptySeat;
    }

    public boolean isTransferNoteModeOn() {
        return transferNoteModeOn;
    }

    public void setTransferNoteModeOn(boolean transferNoteModeOn) {
        this.transferNoteModeOn = transferNoteModeOn;
    }

    public int getTransferNoteId() {
        return transferNoteId;
    }

    public void setTransferNoteId(int transferNoteId) {
        this.transferNoteId = transferNoteId;
    }

    public int getTransferNoteClientPersonalId() {
        return transferNoteClientPersonalId;
    }

    public void setTransferNoteClientPersonalId(int transferNoteClientPersonalId) {
        this.transferNoteClientPersonalId = transferNoteClientPersonalId;
    }

    public String getTransferNoteClientFirestoreId() {
        return transferNoteClientFirestoreId;
    }

    public void setTransferNoteClientFirestoreId(String transferNoteClientFirestoreId) {
        this.transferNoteClientFirestoreId = transferNoteClientFirestoreId;
    }

    public String getTransferNoteTime() {
        return transferNoteTime;
    }

    public void setTransferNoteTime(String transferNoteTime) {
        this.transferNoteTime = transferNoteTime;
    }

    public String getTransferNoteDateFrom() {
        return transferNoteDateFrom;
    }

    public void setTransferNoteDateFrom(String transferNoteDateFrom) {
        this.transferNoteDateFrom = transferNoteDateFrom;
    }

    public String getTransferNoteMonthYearFrom() {
        return transferNoteMonthYearFrom;
    }

    public void setTransferNoteMonthYearFrom(String transferNoteMonthYearFrom) {
        this.transferNoteMonthYearFrom = transferNoteMonthYearFrom;
    }

    public String getTransferNoteTimeFrom() {
        return transferNoteTimeFrom;
    }

    public void setTransferNoteTimeFrom(String transferNoteTimeFrom) {
        this.transferNoteTimeFrom = transferNoteTimeFrom;
    }

    public boolean isTransferNoteModeOff() {
        return transferNoteModeOff;
    }

    public void setTransferNoteModeOff(boolean transferNoteModeOff) {
        this.transferNoteModeOff = transferNoteModeOff;
    }

    public long getTransferNoteTimestampFrom() {
        return transferNoteTimestampFrom;
    }

    public void setTransferNoteTimestampFrom(long transferNoteTimestampFrom) {
        this.transferNoteTimestampFrom = transferNoteTimestampFrom;
    }

    /**
     * As with the schedule times, this is the same list given to the constructor or setter, not a
     * copy.
     */
    public List<Integer> getTransferNoteSelectedServicesIds() {
        return transferNoteSelectedServicesIds;
    }

    public void setTransferNoteSelectedServicesIds(List<Integer> transferNoteSelectedServicesIds) {
        this.transferNoteSelectedServicesIds = transferNoteSelectedServicesIds;
    }

    public String getTransferNoteClientName() {
        return transferNoteClientName;
    }

    public void setTransferNoteClientName(String transferNoteClientName) {
        this.transferNoteClientName = transferNoteClientName;
    }
}

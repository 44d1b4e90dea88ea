/*
 * Mutable bag of request flags and the data each request carries, with no logic: every setter
 * stores its argument and every getter returns its field. Flags start false and numbers start at
 * 0, while strings and lists start null, so only a set flag shows that its companion fields hold
 * real data. Fields group by request: copy schedule, transfer note, note from waiting list,
 * weekend add and cancel, photo selection and appointments history. Lists are kept by reference,
 * so later changes by the caller show through the model.
 */
package com.sollatix.checkinbeauty.shared;

import com.sollatix.checkinbeauty.models.Photo;

import java.util.List;

/**
 * One-shot requests passed through SharedReload: screens set a flag (reload a list, navigate, show ads,
 * enter copy-schedule, transfer-note or note-from-waiting-list mode) with its data, and the receiver
 * clears the flag after acting on it.
 */
public class ReloadModel {
    /**
     * Thirteen request flags; a flag set true stays true until some caller sets it false, since
     * nothing here resets it.
     */
    private boolean reloadClients, reloadServices, reloadStorageNotePhoto,
            reloadAppointmentsHistory, navigateToAppointmentsHistory, navigateToSubscriptions,
            monthNotes, showAds, updateQueue, copyScheduleModeOn, transferNoteModeOn,
            transferNoteDeleteEmptySeat, noteFromWaitingListModeOn;
    /**
     * 0 is both the default and a possible id or position, so these values mean something only
     * while their request flag is set.
     */
    private int appointmentsHistoryClientId, positionToAddWeekend, positionToCancelWeekend,
            selectedPhotoPosition, transferNoteId, transferPersonalClientId, noteFromWaitingListId,
            noteFromWaitingListClientId;
    /**
     * A long, unlike the string date and time fields of the same transfer request.
     */
    private long transferTimestampFrom;
    /**
     * Null until set; the date and time strings are stored as given, with no parsing or format
     * check.
     */
    private String copyScheduleDate, dateToAddWeekend, dateToCancelWeekend, transferNoteTime,
            transferTimeFrom, transferDateFrom, transferMonthYearFrom, transferClientFirestoreId,
            transferClientName, noteFromWaitingListComment, noteFromWaitingListClientFirestoreId,
            noteFromWaitingListClientName;
    /**
     * Held by reference, not copied.
     */
    private List<String> timesForCopySchedule;
    private List<Integer> transferSelectedServicesIds;
    private List<Photo> photos;

    /**
     * Leaves every field at its default, so one instance can be reused by setting only the fields
     * a request needs.
     */
    public ReloadModel() {
    }

    public boolean isReloadClients() {
        return reloadClients;
    }

    /**
     * Changing a flag does not notify anyone by itself; observers of SharedReload run only when
     * the model is passed to setReloadModel.
     */
    public void setReloadClients(boolean reloadClients) {
        this.reloadClients = reloadClients;
    }

    public boolean isReloadServices() {
        return reloadServices;
    }

    public void setReloadServices(boolean reloadServices) {
        this.reloadServices = reloadServices;
    }

    public boolean isReloadStorageNotePhoto() {
        return reloadStorageNotePhoto;
    }

    public void setReloadStorageNotePhoto(boolean reloadStorageNotePhoto) {
        this.reloadStorageNotePhoto = reloadStorageNotePhoto;
    }

    public boolean isReloadAppointmentsHistory() {
        return reloadAppointmentsHistory;
    }

    public void setReloadAppointmentsHistory(boolean reloadAppointmentsHistory) {
        this.reloadAppointmentsHistory = reloadAppointmentsHistory;
    }

    public boolean isNavigateToAppointmentsHistory() {
        return navigateToAppointmentsHistory;
    }

    public void setNavigateToAppointmentsHistory(boolean navigateToAppointmentsHistory) {
        this.navigateToAppointmentsHistory = navigateToAppointmentsHistory;
    }

    public boolean isNavigateToSubscriptions() {
        return navigateToSubscriptions;
    }

    public void setNavigateToSubscriptions(boolean navigateToSubscriptions) {
        this.navigateToSubscriptions = navigateToSubscriptions;
    }

    public boolean isMonthNotes() {
        return monthNotes;
    }

    public void setMonthNotes(boolean monthNotes) {
        this.monthNotes = monthNotes;
    }

    public boolean isShowAds() {
        return showAds;
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    public boolean isUpdateQueue() {
        return updateQueue;
    }

    public void setUpdateQueue(boolean updateQueue) {
        this.updateQueue = updateQueue;
    }

    public boolean isCopyScheduleModeOn() {
        return copyScheduleModeOn;
    }

    /**
     * Copy-schedule request: this flag goes with copyScheduleDate and timesForCopySchedule.
     */
    public void setCopyScheduleModeOn(boolean copyScheduleModeOn) {
        this.copyScheduleModeOn = copyScheduleModeOn;
    }

    public boolean isTransferNoteModeOn() {
        return transferNoteModeOn;
    }

    /**
     * Transfer request: this flag goes with the transfer id, client, time, date, month-year,
     * timestamp and selected-services fields.
     */
    public void setTransferNoteModeOn(boolean transferNoteModeOn) {
        this.transferNoteModeOn = transferNoteModeOn;
    }

    public boolean isTransferNoteDeleteEmptySeat() {
        return transferNoteDeleteEmptySeat;
    }

    /**
     * Separate from transferNoteModeOn; setting one leaves the other as it was.
     */
    public void setTransferNoteDeleteEmptySeat(boolean transferNoteDeleteEmptySeat) {
        this.transferNoteDeleteEmptySeat = transferNoteDeleteEmptySeat;
    }

    public boolean isNoteFromWaitingListModeOn() {
        return noteFromWaitingListModeOn;
    }

    /**
     * Waiting-list request: this flag goes with the noteFromWaitingList id, client id, client
     * Firestore id, name and comment.
     */
    public void setNoteFromWaitingListModeOn(boolean noteFromWaitingListModeOn) {
        this.noteFromWaitingListModeOn = noteFromWaitingListModeOn;
    }

    public int getAppointmentsHistoryClientId() {
        return appointmentsHistoryClientId;
    }

    /**
     * Read together with the reload and navigate appointment-history flags.
     */
    public void setAppointmentsHistoryClientId(int appointmentsHistoryClientId) {
        this.appointmentsHistoryClientId = appointmentsHistoryClientId;
    }

    public int getPositionToAddWeekend() {
        return positionToAddWeekend;
    }

    /**
     * Adding and cancelling a weekend each have their own position and date pair, so both requests
     * can be stored at once.
     */
    public void setPositionToAddWeekend(int positionToAddWeekend) {
        this.positionToAddWeekend = positionToAddWeekend;
    }

    public int getPositionToCancelWeekend() {
        return positionToCancelWeekend;
    }

    public void setPositionToCancelWeekend(int positionToCancelWeekend) {
        this.positionToCancelWeekend = positionToCancelWeekend;
    }

    public int getSelectedPhotoPosition() {
        return selectedPhotoPosition;
    }

    /**
     * Index into the photos list; nothing here checks it against the list's size, and 0 is the
     * default.
     */
    public void setSelectedPhotoPosition(int selectedPhotoPosition) {
        this.selectedPhotoPosition = selectedPhotoPosition;
    }

    public int getTransferNoteId() {
        return transferNoteId;
    }

    public void setTransferNoteId(int transferNoteId) {
        this.transferNoteId = transferNoteId;
    }

    public int getTransferPersonalClientId() {
        return transferPersonalClientId;
    }

    public void setTransferPersonalClientId(int transferPersonalClientId) {
        this.transferPersonalClientId = transferPersonalClientId;
    }

    public int getNoteFromWaitingListId() {
        return noteFromWaitingListId;
    }

    public void setNoteFromWaitingListId(int noteFromWaitingListId) {
        this.noteFromWaitingListId = noteFromWaitingListId;
    }

    public int getNoteFromWaitingListClientId() {
        return noteFromWaitingListClientId;
    }

    public void setNoteFromWaitingListClientId(int noteFromWaitingListClientId) {
        this.noteFromWaitingListClientId = noteFromWaitingListClientId;
    }

    public void setTransferTimestampFrom(long transferTimestampFrom) {
        this.transferTimestampFrom = transferTimestampFrom;
    }

    public String getCopyScheduleDate() {
        return copyScheduleDate;
    }

    /**
     * Stored verbatim; no date format is enforced.
     */
    public void setCopyScheduleDate(String copyScheduleDate) {
        this.copyScheduleDate = copyScheduleDate;
    }

    public String getDateToAddWeekend() {
        return dateToAddWeekend;
    }

    public void setDateToAddWeekend(String dateToAddWeekend) {
        this.dateToAddWeekend = dateToAddWeekend;
    }

    public String getDateToCancelWeekend() {
        return dateToCancelWeekend;
    }

    public void setDateToCancelWeekend(String dateToCancelWeekend) {
        this.dateToCancelWeekend = dateToCancelWeekend;
    }

    public String getTransferNoteTime() {
        return transferNoteTime;
    }

    public void setTransferNoteTime(String transferNoteTime) {
        this.transferNoteTime = transferNoteTime;
    }

    public void setTransferTimeFrom(String transferTimeFrom) {
        this.transferTimeFrom = transferTimeFrom;
    }

    public String getTransferDateFrom() {
        return transferDateFrom;
    }

    /**
     * Set alongside transferMonthYearFrom and transferTimeFrom; each is a separate string, and
     * none is derived from transferTimestampFrom.
     */
    public void setTransferDateFrom(String transferDateFrom) {
        this.transferDateFrom = transferDateFrom;
    }

    public String getTransferMonthYearFrom() {
        return transferMonthYearFrom;
    }

    public void setTransferMonthYearFrom(String transferMonthYearFrom) {
        this.transferMonthYearFrom = transferMonthYearFrom;
    }

    public void setTransferClientFirestoreId(String transferClientFirestoreId) {
        this.transferClientFirestoreId = transferClientFirestoreId;
    }

    public String getTransferClientName() {
        return transferClientName;
    }

    public void setTransferClientName(String transferClientName) {
        this.transferClientName = transferClientName;
    }

    public String getNoteFromWaitingListComment() {
        return noteFromWaitingListComment;
    }

    public void setNoteFromWaitingListComment(String noteFromWaitingListComment) {
        this.noteFromWaitingListComment = noteFromWaitingListComment;
    }

    public String getNoteFromWaitingListClientFirestoreId() {
        return noteFromWaitingListClientFirestoreId;
    }

    public void setNoteFromWaitingListClientFirestoreId(String noteFromWaitingListClientFirestoreId) {
        this.noteFromWaitingListClientFirestoreId = noteFromWaitingListClientFirestoreId;
    }

    public String getNoteFromWaitingListClientName() {
        return noteFromWaitingListClientName;
    }

    public void setNoteFromWaitingListClientName(String noteFromWaitingListClientName) {
        this.noteFromWaitingListClientName = noteFromWaitingListClientName;
    }

    public List<String> getTimesForCopySchedule() {
        return timesForCopySchedule;
    }

    /**
     * The caller's list itself is stored, so changes the caller makes afterwards show through
     * getTimesForCopySchedule.
     */
    public void setTimesForCopySchedule(List<String> timesForCopySchedule) {
        this.timesForCopySchedule = timesForCopySchedule;
    }

    /**
     * Kept by reference like the other lists; null until set.
     */
    public void setTransferSelectedServicesIds(List<Integer> transferSelectedServicesIds) {
        this.transferSelectedServicesIds = transferSelectedServicesIds;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * Stored by reference; pairs with selectedPhotoPosition.
     */
    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }
}

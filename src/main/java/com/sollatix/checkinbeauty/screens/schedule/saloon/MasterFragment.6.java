package com.sollatix.checkinbeauty.screens.schedule.saloon;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointment;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.firestore.FirestoreClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreReminderNote;
import com.sollatix.checkinbeauty.firestore.FirestoreSaloonNotification;
import com.sollatix.checkinbeauty.migrated.model.ClientReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.MasterReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.NotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.shared.MasterModel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment for a saloon master's schedule. transferNoteOnDay moves one note to a new date and time
 * in a single Firestore transaction. It keeps the master reminders, the client's appointments and
 * the client reminders in step, and writes notifications for the client, the master and, when
 * needed, the saloon owner.
 */
public class MasterFragment extends Fragment {
private Context context;
private FirebaseFirestore firebaseFirestore;
private MasterModel mMasterModel;
private SaloonMastersModel mSaloonMastersModel;
private SaloonModel mSaloonModel;
private ServicesModel mServicesModel;
private SharedPreferences sharedPreferencesMaster;
private String masterId = "";
private String masterName = "";
private String masterTimeZone = "";
private boolean edit = false;
/**
 * Lead value passed to Utils for master reminders, refreshed from the saloon masters entry at each
 * transfer.
 */
private int masterRemindersTime = 0;
/**
 * Firestore reads and writes counted for the last transfer, added to the stored totals on success.
 */
private int reads = 0;
private int writes = 0;
/**
 * Set inside the transaction function and read in its success listener.
 */
private boolean noteTransferChangeError = false;
private boolean noteTransferIsExists = false;
private boolean masterIsReminders = false;
/**
 * Id of the month document that receives a moved note.
 */
private String currentMonthYear = "";

/**
 * Moves the note clickedNoteId from its old timestamp, time and date to the new ones. The "from"
 * values must be those shown to the user, since they are checked against the stored note.
 * clickedNoteFirestoreClientId is empty for notes without a Firestore client. isDeleteEmptySeat
 * decides whether the old slot is dropped or kept as an empty note.
 */
private void transferNoteOnDay(int clickedNoteId, String clickedNoteTimeFrom, long clickedNoteTimestampFrom,
                               String clickedNoteDateFrom, String clickedNoteDayString, int clickedNoteClientId,
                               long newNoteTimestamp, String transferredNoteTime, String transferredNoteDateString,
                               String clickedNoteFirestoreClientId, boolean isDeleteEmptySeat,
                               List<Integer> clickedNoteServices, String clickedNoteClientName) {
    showLoading();
    // Reset before the transaction because the success listener reads these fields. The
    // transaction function can run again when a read document changes before commit. These are not
    // reset between attempts, so the counts can include earlier attempts.
    reads = 0;
    writes = 0;
    noteTransferChangeError = false;
    noteTransferIsExists = false;
    // The edited master's reminder settings are refreshed from the saloon masters list before
    // every transfer. The last matching entry wins; if masterId is not listed, the values from the
    // previous call stay.
    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
            masterIsReminders = mSaloonMastersModel.getSaloonMasters().get(i).isReminders();
            masterRemindersTime = mSaloonMastersModel.getSaloonMasters().get(i).getRemindersTime();
            masterTimeZone = mSaloonMastersModel.getSaloonMasters().get(i).getTimeZone();
        }
    }
    // isCurrentMasterEditor: the signed-in master owns the saloon. isCurrentMasterMaster: the
    // master whose schedule is edited owns the saloon.
    final boolean isCurrentMasterEditor = mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId());
    final boolean isCurrentMasterMaster = masterId.equals(mSaloonModel.getSaloon().getOwnerId());

    String fcmToken = "";
    boolean isAndroid = false;
    String saloonFcmToken = "";
    boolean isSaloonAndroid = false;
    // Token and platform stay empty and false when no entry matches.
    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
            fcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
            isAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
        }
        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
            saloonFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
            isSaloonAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
        }
    }
    // Builds the note's service names, one per line, in the note's order. Example: services [3,
    // 5], where 3 is "Cut" and 5 is "Color", give "Cut\nColor\n". An empty list gives "", and ids
    // not found in the services list add nothing.
    StringBuilder noteServicesBuilder = new StringBuilder();
    if (clickedNoteServices.size() > 0) {
        for (int i = 0; i < clickedNoteServices.size(); i++) {
            for (int s = 0; s < mServicesModel.getServicesMigrated().getServices().size(); s++) {
                if (clickedNoteServices.get(i) == mServicesModel.getServicesMigrated().getServices().get(s).getA()) {
                    noteServicesBuilder.append(mServicesModel.getServicesMigrated().getServices().get(s).getB()).append("\n");
                }
            }
        }
    }
    final String noteServices = noteServicesBuilder.toString();


    // Holds lastId, the counter for note ids in this master's notes.
    DocumentReference notesSettingsRef = firebaseFirestore.collection("masters").document(masterId)
            .collection("database").document("notes");

    // Source month document, keyed by clickedNoteDayString, holding notes, masterReminders and
    // clientReminders.
    DocumentReference monthNotesRef = firebaseFirestore.collection("masters").document(masterId)
            .collection("database").document("notes")
            .collection("notes").document(clickedNoteDayString);

    // Target month document. The moved note, a new master-reminder index entry and moved
    // client-reminder entries always land in the document named by currentMonthYear: when
    // clickedNoteDayString equals it, monthNotesRef points to the same path. So currentMonthYear
    // must already name the month document of transferredNoteDateString when this method is
    // called.
    DocumentReference monthTransferredNoteRef = firebaseFirestore.collection("masters").document(masterId)
            .collection("database").document("notes")
            .collection("notes").document(currentMonthYear);

    // Final copies so the anonymous transaction function can capture them.
    final String finalFcmToken = fcmToken;
    final boolean finalIsAndroid = isAndroid;
    final String finalSaloonFcmToken = saloonFcmToken;
    final boolean finalIsSaloonAndroid = isSaloonAndroid;

    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
        @Override
        public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {

            // All three base documents are read before anything else. Every later transaction.get
            // sits ahead of the first write on its path, because Firestore requires reads to come
            // before writes inside a transaction. When the clicked note's month is also
            // currentMonthYear, these are two snapshots of the same document.
            DocumentSnapshot notesSnapshot = transaction.get(notesSettingsRef);
            DocumentSnapshot monthNotesSnapshot = transaction.get(monthNotesRef);
            DocumentSnapshot transferredMonthNotesSnapshot = transaction.get(monthTransferredNoteRef);
            MonthNotesMigrated monthNotes = monthNotesSnapshot.toObject(MonthNotesMigrated.class);
            MonthNotesMigrated transferredMonthNotes = transferredMonthNotesSnapshot.toObject(MonthNotesMigrated.class);
            NotesMigrated mNotesMigrated = notesSnapshot.toObject(NotesMigrated.class);
            // reads and writes only feed the usage statistics kept in SharedPreferences; they do
            // not change what is written.
            reads = reads + 3;

            // If any of the three documents is missing, nothing is written and
            // noteTransferIsExists stays false, which leads to the not-exists alert.
            if (monthNotes != null && transferredMonthNotes != null && mNotesMigrated != null) {

                // newId is computed for every matching note but used only when the empty slot is
                // kept.
                int newId = mNotesMigrated.getLastId() + 1;

                // Every note with the clicked id is examined. noteTransferIsExists is set for any
                // id match, whether or not the note was changed.
                for (int i = 0; i < monthNotes.getNotes().size(); i++) {
                    if (monthNotes.getNotes().get(i).getA() == clickedNoteId) {

                        // The note is moved only if everything the caller saw still matches the
                        // stored note: client id, Firestore client id, timestamp, time and date.
                        // Any difference means the note changed after it was shown. Then nothing
                        // is written, and the change-error alert is shown instead.
                        if (monthNotes.getNotes().get(i).getE() == clickedNoteClientId &&
                                monthNotes.getNotes().get(i).getF().equals(clickedNoteFirestoreClientId) &&
                                monthNotes.getNotes().get(i).getB() == clickedNoteTimestampFrom &&
                                monthNotes.getNotes().get(i).getC().equals(clickedNoteTimeFrom) &&
                                monthNotes.getNotes().get(i).getD().equals(clickedNoteDateFrom)) {

                            // arrayRemove matches whole elements, so the exact value read in this
                            // transaction is kept for the removal below. A rebuilt copy would have
                            // to equal it field by field.
                            NoteMigrated lastNoteValue = monthNotes.getNotes().get(i);
                            // The moved note keeps its id A and every other field; only B, C and D
                            // take the new timestamp, time and date. Master reminders, client
                            // appointments and client reminders find the note by this unchanged
                            // id.
                            NoteMigrated updatedNote = new NoteMigrated();
                            updatedNote.setA(monthNotes.getNotes().get(i).getA());
                            updatedNote.setB(newNoteTimestamp);
                            updatedNote.setC(transferredNoteTime);
                            updatedNote.setD(transferredNoteDateString);
                            updatedNote.setE(monthNotes.getNotes().get(i).getE());
                            updatedNote.setF(monthNotes.getNotes().get(i).getF());
                            updatedNote.setG(monthNotes.getNotes().get(i).getG());
                            updatedNote.setH(monthNotes.getNotes().get(i).isH());
                            updatedNote.setI(monthNotes.getNotes().get(i).getI());
                            updatedNote.setJ(monthNotes.getNotes().get(i).getJ());
                            updatedNote.setK(monthNotes.getNotes().get(i).getK());
                            updatedNote.setL(monthNotes.getNotes().get(i).getL());
                            updatedNote.setM(monthNotes.getNotes().get(i).getM());
                            updatedNote.setN(monthNotes.getNotes().get(i).getN());

                            // Only a note linked to a Firestore client (non-empty F) goes through
                            // the client document. In this branch, the following are written only
                            // when the client document exists and one of its appointments matches
                            // the note: the moved note, the master reminders, the appointment
                            // change, the client notification and the client reminders.
                            if (clickedNoteFirestoreClientId.length() > 0) {
                                DocumentReference clientRef = firebaseFirestore.collection("clients").document(clickedNoteFirestoreClientId);
                                DocumentSnapshot clientSnapshot = transaction.get(clientRef);
                                reads = reads + 1;
                                FirestoreClient mFirestoreClient = clientSnapshot.toObject(FirestoreClient.class);
                                if (mFirestoreClient != null) {

                                    for (int c = 0; c < mFirestoreClient.getAppointments().size(); c++) {
                                        // The appointment is matched on note id, master id and the
                                        // old timestamp, time and date, the same values already
                                        // checked on the note.
                                        if (mFirestoreClient.getAppointments().get(c).getNoteId() == clickedNoteId &&
                                        mFirestoreClient.getAppointments().get(c).getMasterId().equals(masterId)
                                        && mFirestoreClient.getAppointments().get(c).getTimestamp() == clickedNoteTimestampFrom
                                                && mFirestoreClient.getAppointments().get(c).getTime().equals(clickedNoteTimeFrom)
                                                && mFirestoreClient.getAppointments().get(c).getDate().equals(clickedNoteDateFrom)) {

                                            // Kept as read, for arrayRemove, which needs an
                                            // element equal to the stored one.
                                            FirestoreAppointment lastAppointment = mFirestoreClient.getAppointments().get(c);

                                            // Only master id, note id and the new timestamp, time
                                            // and date are set on the new appointment.
                                            FirestoreAppointment newAppointment = new FirestoreAppointment();
                                            newAppointment.setMasterId(mFirestoreClient.getAppointments().get(c).getMasterId());
                                            newAppointment.setNoteId(mFirestoreClient.getAppointments().get(c).getNoteId());
                                            newAppointment.setTimestamp(newNoteTimestamp);
                                            newAppointment.setTime(transferredNoteTime);
                                            newAppointment.setDate(transferredNoteDateString);

                                            String newMasterReminderId = "";
                                            if (masterIsReminders) {

                                                String currentMasterReminderId = "";
                                                // The last entry whose date A equals the old note's
                                                // date wins. An empty id means the old day has no
                                                // reminder, and the other branch then only adds one
                                                // for the new day.
                                                for (int o = 0; o < monthNotes.getMasterReminders().size(); o++) {

                                                    //dayOfNote equals reminderDay
                                                    if (monthNotes.getMasterReminders().get(o).getA().equals(clickedNoteDateFrom)) {
                                                        currentMasterReminderId = monthNotes.getMasterReminders().get(o).getB();
                                                    }
                                                }
                                                if (currentMasterReminderId.length() > 0) {
                                                    DocumentReference masterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                            .document(currentMasterReminderId);
                                                    // The old day's reminder is read here, before any
                                                    // write on this path, although it is used only
                                                    // further down. Firestore transactions reject a read
                                                    // issued after a write, and the new day's reminder
                                                    // may be written just below. Any new transaction.get
                                                    // in this method has to stay above the first update
                                                    // or set of its path.
                                                    DocumentSnapshot masterReminderDocumentSnapshot = transaction.get(masterReminderRef);
                                                    reads = reads + 1;
                                                    FirestoreMasterReminder mFirestoreMasterReminder = masterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);


                                                    // When createRemind returns false for the new time,
                                                    // nothing is added for the new day, but the note is
                                                    // still taken out of the old day's reminder below.
                                                    if (Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime)) {
                                                        //ADD BELL FOR NEW NOTE
                                                        String transferredNoteReminderId = "";
                                                        for (int d = 0; d < transferredMonthNotes.getMasterReminders().size(); d++) {

                                                            //dayOfNote equals reminderDay
                                                            if (transferredMonthNotes.getMasterReminders().get(d).getA().equals(transferredNoteDateString)) {
                                                                transferredNoteReminderId = transferredMonthNotes.getMasterReminders().get(d).getB();
                                                            }
                                                        }
                                                        if (transferredNoteReminderId.length() > 0) {
                                                            DocumentReference transferredMasterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                                    .document(transferredNoteReminderId);
                                                            DocumentSnapshot transferredMasterReminderDocumentSnapshot = transaction.get(transferredMasterReminderRef);
                                                            reads = reads + 1;
                                                            FirestoreMasterReminder transferredFirestoreMasterReminder = transferredMasterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);
                                                            if (transferredFirestoreMasterReminder != null) {

                                                                List<FirestoreReminderNote> transferredMasterReminderNotes = transferredFirestoreMasterReminder.getNotes();
                                                                // The new day already has a reminder, so the moved
                                                                // note is appended to its notes and the whole list
                                                                // is written back; no new index entry is needed.
                                                                transferredMasterReminderNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), transferredNoteTime));

                                                                List<String> transferredNoteReminderNoteTimes = new ArrayList<>();
                                                                for (int p = 0; p < transferredMasterReminderNotes.size(); p++) {
                                                                    transferredNoteReminderNoteTimes.add(transferredMasterReminderNotes.get(p).getTime());
                                                                }
                                                                // Times are sorted as strings, so get(0) is the
                                                                // alphabetically first time. For zero-padded values
                                                                // such as "09:30" and "14:00" that is the earliest
                                                                // of the day, but an unpadded "9:30" would sort
                                                                // after "14:00". The list is never empty here
                                                                // because the note was just added to it.
                                                                transferredNoteReminderNoteTimes.sort(new Comparator<String>() {
                                                                    @Override
                                                                    public int compare(String lhs, String rhs) {
                                                                        return lhs.compareToIgnoreCase(rhs);
                                                                    }
                                                                });
                                                                // The reminder's time and timestamp follow the
                                                                // earliest note time of that day, with the master's
                                                                // lead value masterRemindersTime.
                                                                String transferredNoteReminderLatestTime = transferredNoteReminderNoteTimes.get(0);
                                                                writes = writes + 1;
                                                                transaction.update(transferredMasterReminderRef,
                                                                        "notes", transferredMasterReminderNotes,
                                                                        "time", transferredNoteReminderLatestTime,
                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(transferredNoteReminderLatestTime, transferredNoteDateString,
                                                                                masterTimeZone, masterRemindersTime));
                                                            }
                                                        } else {
                                                            // document() creates the id on the client without a
                                                            // round trip. The same id can then go into the
                                                            // reminder itself and into the month index entry
                                                            // written further down.
                                                            DocumentReference newReminderRef = firebaseFirestore.collection("masters-reminders").document();
                                                            List<FirestoreReminderNote> firestoreReminderNotesTransferred = new ArrayList<>();
                                                            FirestoreReminderNote newReminderNoteTransferred = new FirestoreReminderNote();
                                                            newReminderNoteTransferred.setNoteId(monthNotes.getNotes().get(i).getA());
                                                            newReminderNoteTransferred.setTime(transferredNoteTime);
                                                            firestoreReminderNotesTransferred.add(newReminderNoteTransferred);
                                                            FirestoreMasterReminder firestoreMasterReminderTransferred = new FirestoreMasterReminder();
                                                            firestoreMasterReminderTransferred.setId(newReminderRef.getId());
                                                            firestoreMasterReminderTransferred.setMasterId(masterId);
                                                            firestoreMasterReminderTransferred.setTime(transferredNoteTime);
                                                            firestoreMasterReminderTransferred.setDate(transferredNoteDateString);
                                                            firestoreMasterReminderTransferred.setTimestamp(Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime));
                                                            firestoreMasterReminderTransferred.setNotes(firestoreReminderNotesTransferred);
                                                            // newMasterReminderId stays empty unless a new
                                                            // reminder document is created. Appending to an
                                                            // existing reminder needs no new entry in the month
                                                            // document.
                                                            newMasterReminderId = newReminderRef.getId();
                                                            transaction.set(newReminderRef, firestoreMasterReminderTransferred);
                                                            writes = writes + 1;
                                                        }
                                                    } else {
                                                        Log.d("FS", "to late for remind");
                                                    }


                                                    // Removes the note from the old day's reminder. If
                                                    // other notes remain, time and timestamp are
                                                    // recomputed from the earliest remaining one. If
                                                    // none remain, the reminder document is deleted and
                                                    // its date and id entry is dropped from the source
                                                    // month's masterReminders. A missing reminder
                                                    // document leaves both untouched.
                                                    if (mFirestoreMasterReminder != null) {

                                                        List<FirestoreReminderNote> firestoreReminderNotes = mFirestoreMasterReminder.getNotes();
                                                        FirestoreReminderNote reminderNote = null;
                                                        for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                            if (firestoreReminderNotes.get(j).getNoteId() == clickedNoteId) {
                                                                reminderNote = firestoreReminderNotes.get(j);
                                                            }
                                                        }
                                                        if (reminderNote != null) {
                                                            firestoreReminderNotes.remove(reminderNote);
                                                        }

                                                        if (firestoreReminderNotes.size() > 0) {

                                                            //reminder to database (notes remaining) 1 write
                                                            List<String> reminderNoteTimes = new ArrayList<>();
                                                            for (int n = 0; n < firestoreReminderNotes.size(); n++) {
                                                                reminderNoteTimes.add(firestoreReminderNotes.get(n).getTime());
                                                            }
                                                            // Same string order as above: the earliest of the
                                                            // remaining times becomes the reminder's time for
                                                            // the old date.
                                                            reminderNoteTimes.sort(new Comparator<String>() {
                                                                @Override
                                                                public int compare(String lhs, String rhs) {
                                                                    return lhs.compareToIgnoreCase(rhs);
                                                                }
                                                            });
                                                            String latestTimeInReminder = reminderNoteTimes.get(0);
                                                            writes = writes + 1;
                                                            transaction.update(masterReminderRef, "notes", firestoreReminderNotes,
                                                                    "time", latestTimeInReminder,
                                                                    "timestamp", Utils.getFirestoreRemindersTimestamp(latestTimeInReminder, clickedNoteDateFrom,
                                                                            masterTimeZone, masterRemindersTime));

                                                        } else {
                                                            transaction.delete(masterReminderRef);
                                                            // Every index entry for the old date is removed.
                                                            // arrayRemove needs the exact stored entry, so
                                                            // entries come from the snapshot read in this
                                                            // transaction.
                                                            List<MasterReminderMigrated> masterReminders = monthNotes.getMasterReminders();
                                                            for (int l = 0; l < masterReminders.size(); l++) {
                                                                if (masterReminders.get(l).getA().equals(clickedNoteDateFrom)) {
                                                                    writes = writes + 1;
                                                                    transaction.update(monthNotesRef, "masterReminders", FieldValue.arrayRemove(masterReminders.get(l)));
                                                                }
                                                            }
                                                        }
                                                    }

                                                } else {
                                                    // The old day has no reminder here; only the new
                                                    // day's reminder is added or extended.
                                                    if (Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime)) {
                                                        //ADD BELL FOR NEW NOTE
                                                        String transferredNoteReminderId = "";
                                                        for (int d = 0; d < transferredMonthNotes.getMasterReminders().size(); d++) {

                                                            //dayOfNote equals reminderDay
                                                            if (transferredMonthNotes.getMasterReminders().get(d).getA().equals(transferredNoteDateString)) {
                                                                transferredNoteReminderId = transferredMonthNotes.getMasterReminders().get(d).getB();
                                                            }
                                                        }
                                                        if (transferredNoteReminderId.length() > 0) {
                                                            DocumentReference transferredMasterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                                    .document(transferredNoteReminderId);
                                                            DocumentSnapshot transferredMasterReminderDocumentSnapshot = transaction.get(transferredMasterReminderRef);
                                                            reads = reads + 1;
                                                            FirestoreMasterReminder transferredFirestoreMasterReminder = transferredMasterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);
                                                            if (transferredFirestoreMasterReminder != null) {

                                                                List<FirestoreReminderNote> transferredMasterReminderNotes = transferredFirestoreMasterReminder.getNotes();
                                                                transferredMasterReminderNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), transferredNoteTime));

                                                                List<String> transferredNoteReminderNoteTimes = new ArrayList<>();
                                                                for (int p = 0; p < transferredMasterReminderNotes.size(); p++) {
                                                                    transferredNoteReminderNoteTimes.add(transferredMasterReminderNotes.get(p).getTime());
                                                                }
                                                                // String sort again; get(0) is the earliest only for
                                                                // zero-padded times.
                                                                transferredNoteReminderNoteTimes.sort(new Comparator<String>() {
                                                                    @Override
                                                                    public int compare(String lhs, String rhs) {
                                                                        return lhs.compareToIgnoreCase(rhs);
                                                                    }
                                                                });
                                                                String transferredNoteReminderLatestTime = transferredNoteReminderNoteTimes.get(0);
                                                                writes = writes + 1;
                                                                transaction.update(transferredMasterReminderRef,
                                                                        "notes", transferredMasterReminderNotes,
                                                                        "time", transferredNoteReminderLatestTime,
                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(transferredNoteReminderLatestTime, transferredNoteDateString,
                                                                                masterTimeZone, masterRemindersTime));
                                                            }
                                                        } else {
                                                            DocumentReference newReminderRef = firebaseFirestore.collection("masters-reminders").document();
                                                            List<FirestoreReminderNote> firestoreReminderNotesTransferred = new ArrayList<>();
                                                            FirestoreReminderNote newReminderNoteTransferred = new FirestoreReminderNote();
                                                            newReminderNoteTransferred.setNoteId(monthNotes.getNotes().get(i).getA());
                                                            newReminderNoteTransferred.setTime(transferredNoteTime);
                                                            firestoreReminderNotesTransferred.add(newReminderNoteTransferred);
                                                            FirestoreMasterReminder firestoreMasterReminderTransferred = new FirestoreMasterReminder();
                                                            firestoreMasterReminderTransferred.setId(newReminderRef.getId());
                                                            firestoreMasterReminderTransferred.setMasterId(masterId);
                                                            firestoreMasterReminderTransferred.setTime(transferredNoteTime);
                                                            firestoreMasterReminderTransferred.setDate(transferredNoteDateString);
                                                            firestoreMasterReminderTransferred.setTimestamp(Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime));
                                                            firestoreMasterReminderTransferred.setNotes(firestoreReminderNotesTransferred);
                                                            newMasterReminderId = newReminderRef.getId();
                                                            transaction.set(newReminderRef, firestoreMasterReminderTransferred);
                                                            writes = writes + 1;
                                                        }
                                                    } else {
                                                        Log.d("FS", "to late for remind");
                                                    }
                                                }
                                            }
                                            // A new reminder document needs its date and id entry
                                            // in the target month's masterReminders. It is sent in
                                            // the same update as the moved note, so both fields
                                            // change together.
                                            if (newMasterReminderId.length() > 0) {

                                                //write work notes with new notes and reminders to database 1 write



                                                MasterReminderMigrated newMasterReminderMigrated = new MasterReminderMigrated();
                                                newMasterReminderMigrated.setA(transferredNoteDateString);
                                                newMasterReminderMigrated.setB(newMasterReminderId);

                                                // Both branches write the document named by
                                                // currentMonthYear; when the two month keys are
                                                // equal, monthNotesRef is that document.
                                                if (clickedNoteDayString.equals(currentMonthYear)) {
                                                    writes = writes + 1;
                                                    transaction.update(monthNotesRef,
                                                                    "notes", FieldValue.arrayUnion(updatedNote),
                                                                    "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                                                } else {
                                                    writes = writes + 1;
                                                    transaction.update(monthTransferredNoteRef,
                                                                    "notes", FieldValue.arrayUnion(updatedNote),
                                                                    "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                                                }
                                            } else {
                                                //WITHOUT REMINDER
                                                if (clickedNoteDayString.equals(currentMonthYear)) {
                                                    writes = writes + 1;
                                                    transaction.update(monthNotesRef,"notes", FieldValue.arrayUnion(updatedNote));
                                                } else {
                                                    writes = writes + 1;
                                                    transaction.update(monthTransferredNoteRef,"notes", FieldValue.arrayUnion(updatedNote));
                                                }
                                            }

                                            //write
                                            transaction.update(clientRef, "appointments", FieldValue.arrayRemove(lastAppointment));
                                            //write
                                            transaction.update(clientRef, "appointments", FieldValue.arrayUnion(newAppointment));
                                            //new client notification 1 write
                                            DocumentReference newClientNotificationRef = firebaseFirestore.collection("clients")
                                                    .document(clickedNoteFirestoreClientId)
                                                    .collection("fcm").document();
                                            // A "transfer" notification with the old and new date
                                            // and time is written under the client's fcm
                                            // subcollection with an auto id. The count of three
                                            // below covers the two appointment updates and this
                                            // set.
                                            FirestoreClientNotification mFirestoreClientNotification = new FirestoreClientNotification();
                                            mFirestoreClientNotification.setType("transfer");
                                            mFirestoreClientNotification.setId(newClientNotificationRef.getId());
                                            mFirestoreClientNotification.setMasterName(masterName);
                                            mFirestoreClientNotification.setTimeFrom(clickedNoteTimeFrom);
                                            mFirestoreClientNotification.setTimeTo(transferredNoteTime);
                                            mFirestoreClientNotification.setDateFrom(clickedNoteDateFrom);
                                            mFirestoreClientNotification.setDateTo(transferredNoteDateString);
                                            transaction.set(newClientNotificationRef, mFirestoreClientNotification);
                                            writes = writes + 3;




                                            // Client reminder entries: A is the note id, B the
                                            // document id in clients-reminders-2, C the document
                                            // id in clients-reminders-26, and an empty B or C
                                            // means no such document. Each existing document is
                                            // either moved to the new time or deleted.
                                            if (monthNotes.getClientReminders().size() > 0) {

                                                for (int u = 0; u < monthNotes.getClientReminders().size(); u++) {
                                                    if (monthNotes.getClientReminders().get(u).getA() == clickedNoteId) {
                                                        boolean deletedShortReminderDocument = false;
                                                        boolean deletedLongReminderDocument = false;
                                                        //short remind document -------------------------------------------------------------------------------------------------
                                                        if (monthNotes.getClientReminders().get(u).getB().length() > 0) {

                                                            DocumentReference clientRemindersRefShort = firebaseFirestore.collection("clients-reminders-2")
                                                                    .document(monthNotes.getClientReminders().get(u).getB());

                                                            // createRemind with lead value 120 decides whether
                                                            // the short reminder can still be set for the new
                                                            // time. If not, its document is deleted; otherwise
                                                            // its timestamp and time follow the new note time.
                                                            if (!Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, 120)) {
                                                                transaction.delete(clientRemindersRefShort);
                                                                deletedShortReminderDocument = true;
                                                            } else {
                                                                //write
                                                                writes = writes + 1;
                                                                transaction.update(clientRemindersRefShort, "timestamp",
                                                                        Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, 120),
                                                                        "time", transferredNoteTime);
                                                            }
                                                        }
                                                        //long remind document -------------------------------------------------------------------------------------------------
                                                        if (monthNotes.getClientReminders().get(u).getC().length() > 0) {

                                                            DocumentReference clientRemindersRefLong = firebaseFirestore.collection("clients-reminders-26")
                                                                    .document(monthNotes.getClientReminders().get(u).getC());


                                                            // Same rule for the long reminder, with lead value
                                                            // 1560.
                                                            if (!Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, 1560)) {
                                                                transaction.delete(clientRemindersRefLong);
                                                                deletedLongReminderDocument = true;
                                                            } else {
                                                                transaction.update(clientRemindersRefLong, "timestamp",
                                                                        Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, 1560),
                                                                        "time", transferredNoteTime);
                                                                //write
                                                                writes = writes + 1;
                                                            }
                                                        }
                                                        //only the short reminder document was deleted
                                                        if (deletedShortReminderDocument && !deletedLongReminderDocument) {
                                                            // The month entry is then rewritten to match: a
                                                            // deleted document's id becomes empty, the entry is
                                                            // dropped when both are deleted, and an unchanged
                                                            // entry moves only when the target month differs.
                                                            // The old entry is removed from the source month
                                                            // before the new one is added, because the two may
                                                            // be the same document.
                                                            ClientReminderMigrated lastClientReminderMigrated = monthNotes.getClientReminders().get(u);
                                                            ClientReminderMigrated newClientReminderMigrated = new ClientReminderMigrated();

                                                            newClientReminderMigrated.setA(monthNotes.getClientReminders().get(u).getA());
                                                            newClientReminderMigrated.setB("");
                                                            newClientReminderMigrated.setC(monthNotes.getClientReminders().get(u).getC());
                                                            writes = writes + 1;
                                                            transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayRemove(lastClientReminderMigrated));

                                                            if (clickedNoteDayString.equals(currentMonthYear)) {
                                                                writes = writes + 1;
                                                                transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                            } else {
                                                                writes = writes + 1;
                                                                transaction.update(monthTransferredNoteRef, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                            }



                                                            Log.d("FS", "reminder document id changed 2");
                                                        }
                                                        else if (!deletedShortReminderDocument && deletedLongReminderDocument) {
                                                            // Mirror of the case above, with C cleared and B
                                                            // kept.
                                                            ClientReminderMigrated lastClientReminderMigrated = monthNotes.getClientReminders().get(u);
                                                            ClientReminderMigrated newClientReminderMigrated = new ClientReminderMigrated();
                                                            newClientReminderMigrated.setA(monthNotes.getClientReminders().get(u).getA());
                                                            newClientReminderMigrated.setB(monthNotes.getClientReminders().get(u).getB());
                                                            newClientReminderMigrated.setC("");
                                                            writes = writes + 1;
                                                            transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayRemove(lastClientReminderMigrated));

                                                            if (clickedNoteDayString.equals(currentMonthYear)) {
                                                                writes = writes + 1;
                                                                transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                            } else {
                                                                writes = writes + 1;
                                                                transaction.update(monthTransferredNoteRef, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                            }
                                                            Log.d("FS", "reminder document id changed 26");

                                                        } else if (deletedShortReminderDocument && deletedLongReminderDocument) {
                                                            //both reminder documents deleted
                                                            writes = writes + 1;
                                                            // With both reminder documents gone, the entry is
                                                            // removed and nothing is added to the target month.
                                                            transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayRemove(monthNotes.getClientReminders().get(u)));
                                                            Log.d("FS", "reminder document id deleted");
                                                        } else {
                                                            //nothing was deleted, move the reminder to the target month if needed
                                                            if (!clickedNoteDayString.equals(currentMonthYear)) {
                                                                writes = writes + 2;
                                                                transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayRemove(monthNotes.getClientReminders().get(u)));
                                                                transaction.update(monthTransferredNoteRef, "clientReminders", FieldValue.arrayUnion(monthNotes.getClientReminders().get(u)));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                //reminder -----------------------------------------------------------------------------------
                                String newMasterReminderId = "";
                                // Note without a Firestore client: the same master-reminder
                                // handling as in the client branch, then the moved note is
                                // written. No client appointments, client notification or client
                                // reminders are touched.
                                if (masterIsReminders) {

                                    String currentMasterReminderId = "";
                                    for (int o = 0; o < monthNotes.getMasterReminders().size(); o++) {

                                        //dayOfNote equals reminderDay
                                        if (monthNotes.getMasterReminders().get(o).getA().equals(clickedNoteDateFrom)) {
                                            currentMasterReminderId = monthNotes.getMasterReminders().get(o).getB();
                                        }
                                    }
                                    // Same reads-before-writes order as in the client branch: the
                                    // old day's reminder is fetched before the new day's reminder
                                    // is updated or created.
                                    if (currentMasterReminderId.length() > 0) {
                                        DocumentReference masterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                .document(currentMasterReminderId);
                                        DocumentSnapshot masterReminderDocumentSnapshot = transaction.get(masterReminderRef);
                                        reads = reads + 1;
                                        FirestoreMasterReminder mFirestoreMasterReminder = masterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);


                                        // Same flow as in the client branch: append to the new
                                        // day's reminder or create one, then take the note out of
                                        // the old day's reminder.
                                        if (Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime)) {

                                            //ADD BELL FOR NEW NOTE
                                            String transferredNoteReminderId = "";
                                            for (int d = 0; d < transferredMonthNotes.getMasterReminders().size(); d++) {

                                                //dayOfNote equals reminderDay
                                                if (transferredMonthNotes.getMasterReminders().get(d).getA().equals(transferredNoteDateString)) {
                                                    transferredNoteReminderId = transferredMonthNotes.getMasterReminders().get(d).getB();
                                                }
                                            }
                                            if (transferredNoteReminderId.length() > 0) {
                                                DocumentReference transferredMasterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                        .document(transferredNoteReminderId);
                                                DocumentSnapshot transferredMasterReminderDocumentSnapshot = transaction.get(transferredMasterReminderRef);
                                                reads = reads + 1;
                                                FirestoreMasterReminder transferredFirestoreMasterReminder = transferredMasterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);
                                                if (transferredFirestoreMasterReminder != null) {

                                                    List<FirestoreReminderNote> transferredMasterReminderNotes = transferredFirestoreMasterReminder.getNotes();
                                                    transferredMasterReminderNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), transferredNoteTime));

                                                    List<String> transferredNoteReminderNoteTimes = new ArrayList<>();
                                                    for (int p = 0; p < transferredMasterReminderNotes.size(); p++) {
                                                        transferredNoteReminderNoteTimes.add(transferredMasterReminderNotes.get(p).getTime());
                                                    }
                                                    // String sort again; get(0) is the earliest only for
                                                    // zero-padded times.
                                                    transferredNoteReminderNoteTimes.sort(new Comparator<String>() {
                                                        @Override
                                                        public int compare(String lhs, String rhs) {
                                                            return lhs.compareToIgnoreCase(rhs);
                                                        }
                                                    });
                                                    String transferredNoteReminderLatestTime = transferredNoteReminderNoteTimes.get(0);
                                                    writes = writes + 1;
                                                    transaction.update(transferredMasterReminderRef,
                                                            "notes", transferredMasterReminderNotes,
                                                            "time", transferredNoteReminderLatestTime,
                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(transferredNoteReminderLatestTime, transferredNoteDateString,
                                                                    masterTimeZone, masterRemindersTime));
                                                }
                                            } else {
                                                DocumentReference newReminderRef = firebaseFirestore.collection("masters-reminders").document();
                                                List<FirestoreReminderNote> firestoreReminderNotesTransferred = new ArrayList<>();
                                                FirestoreReminderNote newReminderNoteTransferred = new FirestoreReminderNote();
                                                newReminderNoteTransferred.setNoteId(monthNotes.getNotes().get(i).getA());
                                                newReminderNoteTransferred.setTime(transferredNoteTime);
                                                firestoreReminderNotesTransferred.add(newReminderNoteTransferred);
                                                FirestoreMasterReminder firestoreMasterReminderTransferred = new FirestoreMasterReminder();
                                                firestoreMasterReminderTransferred.setId(newReminderRef.getId());
                                                firestoreMasterReminderTransferred.setMasterId(masterId);
                                                firestoreMasterReminderTransferred.setTime(transferredNoteTime);
                                                firestoreMasterReminderTransferred.setDate(transferredNoteDateString);
                                                firestoreMasterReminderTransferred.setTimestamp(Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime));
                                                firestoreMasterReminderTransferred.setNotes(firestoreReminderNotesTransferred);
                                                newMasterReminderId = newReminderRef.getId();
                                                transaction.set(newReminderRef, firestoreMasterReminderTransferred);
                                                writes = writes + 1;
                                            }
                                        } else {
                                            Log.d("FS", "to late for remind");
                                        }

                                        if (mFirestoreMasterReminder != null) {

                                            List<FirestoreReminderNote> firestoreReminderNotes = mFirestoreMasterReminder.getNotes();
                                            FirestoreReminderNote reminderNote = null;
                                            for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                if (firestoreReminderNotes.get(j).getNoteId() == clickedNoteId) {
                                                    reminderNote = firestoreReminderNotes.get(j);
                                                }
                                            }
                                            if (reminderNote != null) {
                                                firestoreReminderNotes.remove(reminderNote);
                                            }

                                            // Remaining notes keep the old day's reminder alive
                                            // with a recomputed time; with none left, the reminder
                                            // and its index entry go.
                                            if (firestoreReminderNotes.size() > 0) {

                                                //reminder to database (notes remaining) 1 write
                                                List<String> reminderNoteTimes = new ArrayList<>();
                                                for (int n = 0; n < firestoreReminderNotes.size(); n++) {
                                                    reminderNoteTimes.add(firestoreReminderNotes.get(n).getTime());
                                                }
                                                reminderNoteTimes.sort(new Comparator<String>() {
                                                    @Override
                                                    public int compare(String lhs, String rhs) {
                                                        return lhs.compareToIgnoreCase(rhs);
                                                    }
                                                });
                                                String latestTimeInReminder = reminderNoteTimes.get(0);
                                                writes = writes + 1;
                                                transaction.update(masterReminderRef, "notes", firestoreReminderNotes,
                                                        "time", latestTimeInReminder,
                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(latestTimeInReminder, clickedNoteDateFrom,
                                                                masterTimeZone, masterRemindersTime));

                                            } else {
                                                transaction.delete(masterReminderRef);
                                                List<MasterReminderMigrated> masterReminders = monthNotes.getMasterReminders();
                                                for (int l = 0; l < masterReminders.size(); l++) {
                                                    if (masterReminders.get(l).getA().equals(clickedNoteDateFrom)) {
                                                        writes = writes + 1;
                                                        transaction.update(monthNotesRef, "masterReminders", FieldValue.arrayRemove(masterReminders.get(l)));
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // The old day has no reminder; only the new day's reminder
                                        // is added or extended.
                                        if (Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime)) {
                                            //ADD BELL FOR NEW NOTE
                                            String transferredNoteReminderId = "";
                                            for (int d = 0; d < transferredMonthNotes.getMasterReminders().size(); d++) {

                                                //dayOfNote equals reminderDay
                                                if (transferredMonthNotes.getMasterReminders().get(d).getA().equals(transferredNoteDateString)) {
                                                    transferredNoteReminderId = transferredMonthNotes.getMasterReminders().get(d).getB();
                                                }
                                            }
                                            if (transferredNoteReminderId.length() > 0) {
                                                DocumentReference transferredMasterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                        .document(transferredNoteReminderId);
                                                DocumentSnapshot transferredMasterReminderDocumentSnapshot = transaction.get(transferredMasterReminderRef);
                                                reads = reads + 1;
                                                FirestoreMasterReminder transferredFirestoreMasterReminder = transferredMasterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);
                                                if (transferredFirestoreMasterReminder != null) {

                                                    List<FirestoreReminderNote> transferredMasterReminderNotes = transferredFirestoreMasterReminder.getNotes();
                                                    transferredMasterReminderNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), transferredNoteTime));

                                                    List<String> transferredNoteReminderNoteTimes = new ArrayList<>();
                                                    for (int p = 0; p < transferredMasterReminderNotes.size(); p++) {
                                                        transferredNoteReminderNoteTimes.add(transferredMasterReminderNotes.get(p).getTime());
                                                    }
                                                    // String sort again; get(0) is the earliest only for
                                                    // zero-padded times.
                                                    transferredNoteReminderNoteTimes.sort(new Comparator<String>() {
                                                        @Override
                                                        public int compare(String lhs, String rhs) {
                                                            return lhs.compareToIgnoreCase(rhs);
                                                        }
                                                    });
                                                    String transferredNoteReminderLatestTime = transferredNoteReminderNoteTimes.get(0);
                                                    writes = writes + 1;
                                                    transaction.update(transferredMasterReminderRef,
                                                            "notes", transferredMasterReminderNotes,
                                                            "time", transferredNoteReminderLatestTime,
                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(transferredNoteReminderLatestTime, transferredNoteDateString,
                                                                    masterTimeZone, masterRemindersTime));
                                                }
                                            } else {
                                                DocumentReference newReminderRef = firebaseFirestore.collection("masters-reminders").document();
                                                List<FirestoreReminderNote> firestoreReminderNotesTransferred = new ArrayList<>();
                                                FirestoreReminderNote newReminderNoteTransferred = new FirestoreReminderNote();
                                                newReminderNoteTransferred.setNoteId(monthNotes.getNotes().get(i).getA());
                                                newReminderNoteTransferred.setTime(transferredNoteTime);
                                                firestoreReminderNotesTransferred.add(newReminderNoteTransferred);
                                                FirestoreMasterReminder firestoreMasterReminderTransferred = new FirestoreMasterReminder();
                                                firestoreMasterReminderTransferred.setId(newReminderRef.getId());
                                                firestoreMasterReminderTransferred.setMasterId(masterId);
                                                firestoreMasterReminderTransferred.setTime(transferredNoteTime);
                                                firestoreMasterReminderTransferred.setDate(transferredNoteDateString);
                                                firestoreMasterReminderTransferred.setTimestamp(Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime));
                                                firestoreMasterReminderTransferred.setNotes(firestoreReminderNotesTransferred);
                                                newMasterReminderId = newReminderRef.getId();
                                                transaction.set(newReminderRef, firestoreMasterReminderTransferred);
                                                writes = writes + 1;
                                            }
                                        } else {
                                            Log.d("FS", "to late for remind");
                                        }
                                    }
                                }


                                // Same write as in the client branch: the moved note, plus the
                                // index entry when a new reminder document was created.
                                if (newMasterReminderId.length() > 0) {

                                    //write work notes with new notes and reminders to database 1 write



                                    MasterReminderMigrated newMasterReminderMigrated = new MasterReminderMigrated();
                                    newMasterReminderMigrated.setA(transferredNoteDateString);
                                    newMasterReminderMigrated.setB(newMasterReminderId);

                                    if (clickedNoteDayString.equals(currentMonthYear)) {
                                        writes = writes + 1;
                                        transaction.update(monthNotesRef,
                                                "notes", FieldValue.arrayUnion(updatedNote),
                                                "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                                    } else {
                                        writes = writes + 1;
                                        transaction.update(monthTransferredNoteRef,
                                                "notes", FieldValue.arrayUnion(updatedNote),
                                                "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                                    }
                                } else {
                                    //WITHOUT REMINDER
                                    if (clickedNoteDayString.equals(currentMonthYear)) {
                                        writes = writes + 1;
                                        transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(updatedNote));
                                    } else {
                                        writes = writes + 1;
                                        transaction.update(monthTransferredNoteRef, "notes", FieldValue.arrayUnion(updatedNote));
                                    }
                                }
                            }
                            //delete
                            transaction.update(monthNotesRef, "notes", FieldValue.arrayRemove(lastNoteValue));
                            writes = writes + 1;
                            // Unless the caller asks to drop it, the old slot stays as an empty
                            // note. It keeps the old timestamp, time, date and H, clears the
                            // client and other fields, and gets a fresh id. Example: lastId 41
                            // gives the empty note id 42, and lastId is stored as 42. The fresh id
                            // keeps the empty slot apart from the moved note, which still uses
                            // clickedNoteId.
                            if (!isDeleteEmptySeat) {
                                NoteMigrated updatedEmptyNote = new NoteMigrated();
                                updatedEmptyNote.setA(newId);
                                updatedEmptyNote.setB(monthNotes.getNotes().get(i).getB());
                                updatedEmptyNote.setC(monthNotes.getNotes().get(i).getC());
                                updatedEmptyNote.setD(monthNotes.getNotes().get(i).getD());
                                updatedEmptyNote.setE(0);
                                updatedEmptyNote.setF("");
                                updatedEmptyNote.setG("");
                                updatedEmptyNote.setH(monthNotes.getNotes().get(i).isH());
                                updatedEmptyNote.setI("");
                                updatedEmptyNote.setJ("");
                                updatedEmptyNote.setK(0);
                                updatedEmptyNote.setL(0);
                                updatedEmptyNote.setM(0);
                                updatedEmptyNote.setN(0);
                                writes = writes + 2;
                                transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(updatedEmptyNote));
                                // lastId advances only when an empty note actually takes newId.
                                transaction.update(notesSettingsRef, "lastId", newId);
                            }
                            //fcm saloon notification for the selected master
                            DocumentReference newFcmRef = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                            FirestoreSaloonNotification fn = new FirestoreSaloonNotification();
                            fn.setId(newFcmRef.getId());
                            fn.setSaloonId(mSaloonModel.getSaloon().getId());
                            fn.setType("new_transfer_for_you");
                            fn.setFcmToken(finalFcmToken);
                            fn.setAndroid(finalIsAndroid);
                            fn.setEditorName(mMasterModel.getName());
                            fn.setClientName(clickedNoteClientName);
                            fn.setTransferFromDate(clickedNoteDateFrom);
                            fn.setTransferFromTime(clickedNoteTimeFrom);
                            fn.setTransferToDate(transferredNoteDateString);
                            fn.setTransferToTime(transferredNoteTime);
                            fn.setNoteServices(noteServices);
                            transaction.set(newFcmRef, fn);
                            writes = writes + 1;
                            //notify the saloon owner when neither editor nor selected master is the owner
                            if (!isCurrentMasterEditor && !isCurrentMasterMaster) {

                                DocumentReference newSaloonFcmRef = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                                FirestoreSaloonNotification saloonFn = new FirestoreSaloonNotification();
                                saloonFn.setId(newSaloonFcmRef.getId());
                                saloonFn.setSaloonId(mSaloonModel.getSaloon().getId());
                                saloonFn.setType("new_transfer_in_master");
                                saloonFn.setFcmToken(finalSaloonFcmToken);
                                saloonFn.setAndroid(finalIsSaloonAndroid);
                                saloonFn.setEditorName(mMasterModel.getName());
                                saloonFn.setHolderName(masterName);
                                saloonFn.setClientName(clickedNoteClientName);
                                saloonFn.setTransferFromDate(clickedNoteDateFrom);
                                saloonFn.setTransferFromTime(clickedNoteTimeFrom);
                                saloonFn.setTransferToDate(transferredNoteDateString);
                                saloonFn.setTransferToTime(transferredNoteTime);
                                saloonFn.setNoteServices(noteServices);
                                transaction.set(newSaloonFcmRef, saloonFn);
                                writes = writes + 1;
                            }
                        }
                        else {
                            // A changed note gets no writes at all; the flag turns the success
                            // callback into the change-error alert.
                            Log.d("FS", "ERROR: NOTE WAS CHANGED");
                            noteTransferChangeError = true;
                        }
                        Log.d("FS", "NOTE IS EXISTS");
                        noteTransferIsExists = true;
                    }
                }
            }
            // The result is unused; the outcome reaches the listeners through the flag fields.
            return null;
        }
    }).addOnSuccessListener(new OnSuccessListener<Void>() {
        @Override
        public void onSuccess(Void aVoid) {
            Log.d("FS", "Transaction success!");
            hideLoading();
            cancelTransferNoteState();
            // A missing document, or no note with the clicked id, gives the not-exists alert. A
            // matching but changed note gives the change-error alert. A completed transfer shows
            // no alert.
            if (noteTransferIsExists) {
                if (noteTransferChangeError) {
                    noteTransferChangeError = false;
                    showAlertNoteChangeError();
                }
            } else {
                showAlertNoteNotExistsError();
            }
            // The counts are added to the running totals only on success; a failed transaction
            // records nothing.
            int editorReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", editorReads + reads).apply();
            int editorWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", editorWrites + writes).apply();
        }
    }).addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            Log.d("FS", "Transaction failure.", e);
            // Loading and transfer mode end on failure too. A failed Firestore transaction commits
            // none of its writes, so the schedule stays as it was.
            hideLoading();
            cancelTransferNoteState();
            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
        }
    });
}
}

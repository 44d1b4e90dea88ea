package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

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
import com.sollatix.checkinbeauty.migrated.model.SelectedServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.shared.MasterModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog that saves edits to a saloon master's client note. A save can move the note's time within
 * the same day and update its services, comment and money fields. In one Firestore transaction it
 * also keeps reminders, the client's appointment and notifications in step.
 */
public class NoteClientSMDialogFragment extends DialogFragment {


    private Context context;
    private SharedPreferences sharedPreferencesMaster;
    private FirebaseFirestore firebaseFirestore;
    private ServicesModel mServicesModel;
    private MasterModel mMasterModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonModel mSaloonModel;
    /**
     * Catalog service ids chosen in the dialog, matched against each service's A.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private boolean noteChangeError = false;
    private boolean noteIsExists = false;
    private boolean masterIsReminders = false;
    private String date = "";
    /**
     * Time of the note when loaded. It must still match the stored note for a save to go through,
     * and it differs from selectedTime when the note is moved.
     */
    private String savedTime = "";
    private String selectedTime = "";
    private String clientFirestoreId = "";
    private String clientName = "";
    private String masterName = "";
    private String masterId = "";
    private String monthYear = "";
    private String currency = "USD";
    private String serviceTime = "00:00";
    private String masterTimeZone = "";
    private int noteId = 0;
    private int clientId = 0;
    private int masterRemindersTime = 0;
    /**
     * Income when loaded; compared with income to decide whether the owner is notified.
     */
    private int savedIncome = 0;
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;
    private int personalEvent = 0;
    /**
     * Firestore reads and writes counted during one save and added to the stored statistics on
     * success.
     */
    private int reads = 0;
    private int writes = 0;
    private long timestamp = 0;


    private void updateNote(String noteComment, String oneServiceText) {

        // Paired with hideLoading in both the success and failure listeners.
        showLoading();
        // These fields outlive one call, so they are cleared before each save; the listeners read
        // them afterwards.
        reads = 0;
        writes = 0;
        noteChangeError = false;
        noteIsExists = false;

        boolean ownerIsEditor = mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId());
        // Owner roles decide which saloon notifications go out. The owner gets a copy of a
        // transfer only when neither editing nor holding the note, and income notices go only to
        // the owner and only when someone else edits.
        boolean ownerIsSelectedMaster = masterId.equals(mSaloonModel.getSaloon().getOwnerId());
        String masterFcmToken = "";
        String ownerFcmToken = "";
        boolean masterIsAndroid = false;
        boolean ownerIsAndroid = false;
        // Looks up the push token and platform of the note's master and of the owner. Anyone
        // missing from the list keeps an empty token and false.
        for  (int i1 = 0; i1 < mSaloonMastersModel.getSaloonMasters().size(); i1++) {
            if (mSaloonMastersModel.getSaloonMasters().get(i1).getId().equals(masterId)) {
                masterFcmToken = mSaloonMastersModel.getSaloonMasters().get(i1).getFcmToken();
                masterIsAndroid = mSaloonMastersModel.getSaloonMasters().get(i1).isAndroid();
            }
            if (mSaloonMastersModel.getSaloonMasters().get(i1).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                ownerFcmToken = mSaloonMastersModel.getSaloonMasters().get(i1).getFcmToken();
                ownerIsAndroid = mSaloonMastersModel.getSaloonMasters().get(i1).isAndroid();
            }
        }

        StringBuilder builderForNoteServices = new StringBuilder();
        // Builds the services text shown in notifications: the free-text service first, then each
        // chosen catalog service by name, one per line. Example: free text "Trim" with chosen ids
        // 3 and 5 named "Cut" and "Color" gives "Trim\nCut\nColor". An id not in the catalog adds
        // no name.
        if (oneServiceText.length() > 0 || selectedServicesIds.size() > 0) {
            if (oneServiceText.length() > 0) {
                builderForNoteServices.append(oneServiceText).append("\n");
            }
            if (selectedServicesIds.size() > 0) {
                for (int i = 0; i < selectedServicesIds.size(); i++) {
                    for (int i1 = 0; i1 < mServicesModel.getServicesMigrated().getServices().size(); i1++) {
                        if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(i1).getA()) {
                            builderForNoteServices.append(mServicesModel.getServicesMigrated().getServices().get(i1).getB());
                            if (i < selectedServicesIds.size() - 1) {
                                builderForNoteServices.append("\n");
                            }
                        }
                    }
                }
            }
        }
        String noteServices = builderForNoteServices.toString();

        DocumentReference draRefServices = firebaseFirestore.collection("masters").document(masterId)
                .collection("database").document("services");

        // The month document is keyed by monthYear, so the note is looked for only in that month's
        // document.
        DocumentReference draRefMonthNotes = firebaseFirestore.collection("masters").document(masterId)
                .collection("database").document("notes")
                .collection("notes").document(monthYear);

        // An anonymous class can capture only effectively final locals. The tokens and platform
        // flags are reassigned in the loop above, so copies are taken here.
        boolean finalOwnerIsEditor = ownerIsEditor;
        boolean finalOwnerIsSelectedMaster = ownerIsSelectedMaster;
        String finalMasterFcmToken = masterFcmToken;
        boolean finalMasterIsAndroid = masterIsAndroid;
        String finalOwnerFcmToken = ownerFcmToken;
        boolean finalOwnerIsAndroid = ownerIsAndroid;
        // Firestore may run this function again if a document it read changes before commit, and
        // only the final run's writes are applied. Within a run every read must come before the
        // first write, which is why the client and reminder documents are fetched ahead of any
        // update, set or delete below.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                DocumentSnapshot snapshotMonthNotes = transaction.get(draRefMonthNotes);
                DocumentSnapshot snapshotServices = transaction.get(draRefServices);

                // toObject yields null when the month document does not exist. Nothing is then
                // written, and the success listener shows the note-not-found alert.
                MonthNotesMigrated monthNotes = snapshotMonthNotes.toObject(MonthNotesMigrated.class);
                // Without a services document, the service bookkeeping further down is skipped
                // while the note itself is still updated.
                ServicesMigrated masterServices = snapshotServices.toObject(ServicesMigrated.class);

                reads+=2;
                if (monthNotes != null) {
                    for (int i = 0; i < monthNotes.getNotes().size(); i++) {
                        if (monthNotes.getNotes().get(i).getA() == noteId) {
                            // The note is found by id, but it is edited only if client, timestamp,
                            // time and date still equal what this dialog loaded. Otherwise the
                            // stored note was changed meanwhile, nothing is written, and the user
                            // gets the note-changed alert.
                            if (monthNotes.getNotes().get(i).getE() == clientId
                                    && monthNotes.getNotes().get(i).getF().equals(clientFirestoreId)
                                    && monthNotes.getNotes().get(i).getB() == timestamp
                                    && monthNotes.getNotes().get(i).getC().equals(savedTime)
                                    && monthNotes.getNotes().get(i).getD().equals(date)) {

                                NoteMigrated updatedNote = monthNotes.getNotes().get(i);
                                // Only C, I, J and K to N take the dialog's values. Everything
                                // else, including id, timestamp, date, client fields, G and H, is
                                // copied from the stored note, so the date never changes and a
                                // transfer stays within the same day.
                                NoteMigrated correctedNote = new NoteMigrated();
                                correctedNote.setA(monthNotes.getNotes().get(i).getA());
                                correctedNote.setB(monthNotes.getNotes().get(i).getB());
                                correctedNote.setC(selectedTime);
                                correctedNote.setD(monthNotes.getNotes().get(i).getD());
                                correctedNote.setE(monthNotes.getNotes().get(i).getE());
                                correctedNote.setF(monthNotes.getNotes().get(i).getF());
                                correctedNote.setG(monthNotes.getNotes().get(i).getG());
                                correctedNote.setH(monthNotes.getNotes().get(i).isH());
                                correctedNote.setI(serviceTime);
                                correctedNote.setJ(noteComment);
                                correctedNote.setK(personalEvent);
                                correctedNote.setL(income);
                                correctedNote.setM(tips);
                                correctedNote.setN(expenses);

                                // A non-empty clientFirestoreId links the note to a client
                                // document, whose appointment, notification and reminders must
                                // follow a time change. Without it, only the master reminder and
                                // the month notes are touched.
                                if (clientFirestoreId.length() > 0) {
                                    // Nothing outside the month notes changes for the client
                                    // unless the time moved.
                                    if (!savedTime.equals(selectedTime)) {

                                        DocumentReference draRefClient = firebaseFirestore.collection("clients").document(clientFirestoreId);
                                        DocumentSnapshot snapshotClient = transaction.get(draRefClient);
                                        reads++;
                                        FirestoreClient client = snapshotClient.toObject(FirestoreClient.class);
                                        if (client != null) {
                                            for (int i2 = 0; i2 < client.getAppointments().size(); i2++) {
                                                // The appointment is matched on the same values that
                                                // identified the note. If none matches, or the
                                                // client document is missing, the master reminder,
                                                // appointment and client reminders stay as they
                                                // were, while the note is still replaced further
                                                // down.
                                                if (client.getAppointments().get(i2).getNoteId() == noteId
                                                        && client.getAppointments().get(i2).getMasterId().equals(masterId)
                                                        && client.getAppointments().get(i2).getTimestamp() == timestamp
                                                        && client.getAppointments().get(i2).getTime().equals(savedTime)
                                                        && client.getAppointments().get(i2).getDate().equals(date)) {

                                                    FirestoreAppointment updatedAppointment = client.getAppointments().get(i2);
                                                    FirestoreAppointment correctedAppointment = new FirestoreAppointment();
                                                    correctedAppointment.setMasterId(client.getAppointments().get(i2).getMasterId());
                                                    correctedAppointment.setNoteId(client.getAppointments().get(i2).getNoteId());
                                                    correctedAppointment.setTimestamp(timestamp);
                                                    correctedAppointment.setTime(selectedTime);
                                                    correctedAppointment.setDate(date);

                                                    // Stays empty unless a new reminder document is
                                                    // created. An existing reminder is already listed in
                                                    // masterReminders for this date, so only a new id
                                                    // needs adding there.
                                                    String finalReminderId = "";
                                                    if (masterIsReminders) {
                                                        // When Utils.createRemind returns false, no master
                                                        // reminder is created or updated, and any reminder
                                                        // document for this date keeps the note at its old
                                                        // time.
                                                        boolean canRemind = Utils.createRemind(selectedTime, date, masterTimeZone, masterRemindersTime);
                                                        if (canRemind) {
                                                            String foundReminderId = "";
                                                            // One reminder document per date is expected; if
                                                            // several entries share the date, the last one found
                                                            // is used.
                                                            for (int i3 = 0; i3 < monthNotes.getMasterReminders().size(); i3++) {
                                                                if (monthNotes.getMasterReminders().get(i3).getA().equals(date)) {
                                                                    foundReminderId = monthNotes.getMasterReminders().get(i3).getB();
                                                                }
                                                            }

                                                            if (foundReminderId.length() > 0) {
                                                                DocumentReference draRefReminder = firebaseFirestore.collection("masters-reminders").document(foundReminderId);
                                                                DocumentSnapshot snapshotReminder = transaction.get(draRefReminder);
                                                                reads++;
                                                                FirestoreMasterReminder masterReminder = snapshotReminder.toObject(FirestoreMasterReminder.class);
                                                                if (masterReminder != null) {
                                                                    List<FirestoreReminderNote> listNotes = masterReminder.getNotes();
                                                                    boolean noteExists = false;
                                                                    // A note already listed gets its new time; otherwise
                                                                    // it is appended, so each note appears at most once
                                                                    // as long as that held before.
                                                                    for (int i4 = 0; i4 < listNotes.size(); i4++) {
                                                                        if (listNotes.get(i4).getNoteId() == noteId) {
                                                                            listNotes.get(i4).setTime(selectedTime);
                                                                            noteExists = true;
                                                                        }
                                                                    }
                                                                    if (!noteExists) {
                                                                        listNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), selectedTime));
                                                                    }
                                                                    List<String> timeList = new ArrayList<>();
                                                                    for (int i4 = 0; i4 < listNotes.size(); i4++) {
                                                                        timeList.add(listNotes.get(i4).getTime());
                                                                    }
                                                                    // Times are compared as text. This orders them
                                                                    // correctly only for same-width, zero-padded values:
                                                                    // "09:30" sorts before "14:00", but "9:30" would
                                                                    // sort after it. The list is never empty here, since
                                                                    // this note was just updated or added.
                                                                    timeList.sort(new Comparator<String>() {
                                                                        @Override
                                                                        public int compare(String s1, String s2) {
                                                                            return s1.compareToIgnoreCase(s2);
                                                                        }
                                                                    });
                                                                    // the earliest note time of the day drives the reminder
                                                                    String finalRemindTime = timeList.get(0);
                                                                    writes++;
                                                                    // The timestamp is recomputed from finalRemindTime
                                                                    // rather than selectedTime, so moving a later note
                                                                    // does not shift a reminder already set for an
                                                                    // earlier one.
                                                                    transaction.update(draRefReminder, "notes", listNotes,
                                                                            "time", finalRemindTime, "timestamp",
                                                                            Utils.getFirestoreRemindersTimestamp(finalRemindTime, date, masterTimeZone, masterRemindersTime));
                                                                }
                                                            } else {
                                                                // document() with no path makes a new id on the
                                                                // device, so the id can go into the reminder itself
                                                                // and into masterReminders within the same
                                                                // transaction.
                                                                DocumentReference createdDraRefReminders = firebaseFirestore.collection("masters-reminders").document();
                                                                List<FirestoreReminderNote> listNotes = new ArrayList<>();
                                                                FirestoreReminderNote newNote = new FirestoreReminderNote();
                                                                newNote.setNoteId(monthNotes.getNotes().get(i).getA());
                                                                newNote.setTime(selectedTime);
                                                                listNotes.add(newNote);
                                                                FirestoreMasterReminder createdReminder = new FirestoreMasterReminder();
                                                                createdReminder.setId(createdDraRefReminders.getId());
                                                                createdReminder.setMasterId(masterId);
                                                                createdReminder.setTime(selectedTime);
                                                                createdReminder.setDate(date);
                                                                createdReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, masterRemindersTime));
                                                                createdReminder.setNotes(listNotes);
                                                                finalReminderId = createdDraRefReminders.getId();
                                                                transaction.set(createdDraRefReminders, createdReminder);
                                                                writes++;
                                                            }
                                                        } else {
                                                            Log.d("FS", "to late for remind");
                                                        }
                                                    }
                                                    if (finalReminderId.length() > 0) {
                                                        MasterReminderMigrated newMasterReminder = new MasterReminderMigrated();
                                                        newMasterReminder.setA(date);
                                                        newMasterReminder.setB(finalReminderId);
                                                        writes++;
                                                        // One update call sets both arrays and is counted as
                                                        // one write.
                                                        transaction.update(draRefMonthNotes, "notes", FieldValue.arrayUnion(correctedNote),
                                                                "masterReminders", FieldValue.arrayUnion(newMasterReminder));
                                                    } else {
                                                        writes++;
                                                        transaction.update(draRefMonthNotes, "notes", FieldValue.arrayUnion(correctedNote));
                                                    }

                                                    // The appointment is swapped like the note. Removal
                                                    // needs the exact stored value, so
                                                    // updatedAppointment is the object from the
                                                    // snapshot.
                                                    transaction.update(draRefClient, "appointments", FieldValue.arrayRemove(updatedAppointment));
                                                    transaction.update(draRefClient, "appointments", FieldValue.arrayUnion(correctedAppointment));

                                                    // Each client notification is a new document under
                                                    // the client's fcm subcollection; its generated id
                                                    // is also stored inside it.
                                                    DocumentReference draRefNotification = firebaseFirestore.collection("clients").document(clientFirestoreId).collection("fcm").document();
                                                    FirestoreClientNotification notification = new FirestoreClientNotification();
                                                    notification.setType("transfer");
                                                    notification.setId(draRefNotification.getId());
                                                    notification.setMasterName(masterName);
                                                    notification.setTimeFrom(savedTime);
                                                    notification.setTimeTo(selectedTime);
                                                    notification.setDateFrom(date);
                                                    notification.setDateTo(date);
                                                    transaction.set(draRefNotification, notification);
                                                    // Counts the two appointment updates and the client
                                                    // notification.
                                                    writes += 3;


                                                    // Each client reminder entry ties a note id to two
                                                    // reminder document ids: B in clients-reminders-2
                                                    // and C in clients-reminders-26. An empty id means
                                                    // that reminder does not exist.
                                                    if (monthNotes.getClientReminders().size() > 0) {
                                                        for (int i3 = 0; i3 < monthNotes.getClientReminders().size(); i3++) {
                                                            if (monthNotes.getClientReminders().get(i3).getA() == noteId) {

                                                                boolean deletedHourReminder = false;
                                                                boolean deletedDayReminder = false;

                                                                if (monthNotes.getClientReminders().get(i3).getB().length() > 0) {
                                                                    DocumentReference draRefHourReminder = firebaseFirestore.collection("clients-reminders-2")
                                                                            .document(monthNotes.getClientReminders().get(i3).getB());
                                                                    // A reminder that can still be sent for the new time
                                                                    // is moved; one that can no longer be sent is
                                                                    // deleted.
                                                                    boolean canRemindClient = Utils.createRemind(selectedTime, date, masterTimeZone, 120);
                                                                    if (!canRemindClient) {
                                                                        deletedHourReminder = true;
                                                                        transaction.delete(draRefHourReminder);
                                                                    } else {
                                                                        deletedHourReminder = false;
                                                                        transaction.update(draRefHourReminder, "timestamp",
                                                                                Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 120), "time", selectedTime);
                                                                        writes++;
                                                                    }
                                                                }

                                                                if (monthNotes.getClientReminders().get(i3).getC().length() > 0) {
                                                                    DocumentReference draRefDayReminder26 = firebaseFirestore.collection("clients-reminders-26")
                                                                            .document(monthNotes.getClientReminders().get(i3).getC());
                                                                    boolean canRemindClient = Utils.createRemind(selectedTime, date, masterTimeZone, 1560);
                                                                    if (!canRemindClient) {
                                                                        deletedDayReminder = true;
                                                                        transaction.delete(draRefDayReminder26);
                                                                    } else {
                                                                        deletedDayReminder = false;
                                                                        transaction.update(draRefDayReminder26, "timestamp",
                                                                                Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 1560), "time", selectedTime);
                                                                        writes++;
                                                                    }
                                                                }

                                                                // The month document keeps ids only of reminders
                                                                // that still exist. A single deleted one has its id
                                                                // cleared, two deleted drop the whole entry, and
                                                                // with none deleted the entry stays as is because
                                                                // the ids do not change.
                                                                if (deletedHourReminder && !deletedDayReminder) {
                                                                    ClientReminderMigrated currentClientReminder = monthNotes.getClientReminders().get(i3);
                                                                    ClientReminderMigrated newClientReminder = new ClientReminderMigrated();
                                                                    newClientReminder.setA(monthNotes.getClientReminders().get(i3).getA());
                                                                    newClientReminder.setB("");
                                                                    newClientReminder.setC(monthNotes.getClientReminders().get(i3).getC());
                                                                    // The entry is replaced by removing the exact stored
                                                                    // value and adding a copy with the cleared id.
                                                                    transaction.update(draRefMonthNotes, "clientReminders", FieldValue.arrayRemove(currentClientReminder));
                                                                    transaction.update(draRefMonthNotes, "clientReminders", FieldValue.arrayUnion(newClientReminder));
                                                                    writes += 2;
                                                                    Log.d("FS", "reminder document id changed 2");
                                                                } else if (!deletedHourReminder && deletedDayReminder) {
                                                                    ClientReminderMigrated currentClientReminder = monthNotes.getClientReminders().get(i3);
                                                                    ClientReminderMigrated newClientReminder = new ClientReminderMigrated();
                                                                    newClientReminder.setA(monthNotes.getClientReminders().get(i3).getA());
                                                                    newClientReminder.setB(monthNotes.getClientReminders().get(i3).getB());
                                                                    newClientReminder.setC("");
                                                                    transaction.update(draRefMonthNotes, "clientReminders", FieldValue.arrayRemove(currentClientReminder));
                                                                    transaction.update(draRefMonthNotes, "clientReminders", FieldValue.arrayUnion(newClientReminder));
                                                                    writes += 2;
                                                                    Log.d("FS", "reminder document id changed 26");
                                                                } else if (deletedHourReminder && deletedDayReminder) {
                                                                    ClientReminderMigrated currentClientReminder = monthNotes.getClientReminders().get(i3);
                                                                    transaction.update(draRefMonthNotes, "clientReminders", FieldValue.arrayRemove(currentClientReminder));
                                                                    writes++;
                                                                    Log.d("FS", "reminder document id deleted");
                                                                }

                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }


                                    }
                                } else {
                                    // No linked client: only the master reminder and the month
                                    // notes follow the time change.
                                    if (!savedTime.equals(selectedTime)) {
                                        String finalReminderId = "";
                                        if (masterIsReminders) {
                                            boolean canRemind = Utils.createRemind(selectedTime, date, masterTimeZone, masterRemindersTime);
                                            if (canRemind) {
                                                String foundReminderId = "";
                                                for (int i2 = 0; i2 < monthNotes.getMasterReminders().size(); i2++) {
                                                    if (monthNotes.getMasterReminders().get(i2).getA().equals(date)) {
                                                        foundReminderId = monthNotes.getMasterReminders().get(i2).getB();
                                                    }
                                                }

                                                if (foundReminderId.length() > 0) {
                                                    DocumentReference draRefReminder = firebaseFirestore.collection("masters-reminders").document(foundReminderId);
                                                    DocumentSnapshot snapshotReminder = transaction.get(draRefReminder);
                                                    reads++;
                                                    FirestoreMasterReminder masterReminder = snapshotReminder.toObject(FirestoreMasterReminder.class);
                                                    if (masterReminder != null) {
                                                        List<FirestoreReminderNote> listNotes = masterReminder.getNotes();
                                                        boolean noteExists = false;
                                                        for (int i3 = 0; i3 < listNotes.size(); i3++) {
                                                            if (listNotes.get(i3).getNoteId() == noteId) {
                                                                listNotes.get(i3).setTime(selectedTime);
                                                                noteExists = true;
                                                            }
                                                        }
                                                        if (!noteExists) {
                                                            listNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), selectedTime));
                                                        }
                                                        List<String> timeList = new ArrayList<>();
                                                        for (int i3 = 0; i3 < listNotes.size(); i3++) {
                                                            timeList.add(listNotes.get(i3).getTime());
                                                        }
                                                        timeList.sort(new Comparator<String>() {
                                                            @Override
                                                            public int compare(String s1, String s2) {
                                                                return s1.compareToIgnoreCase(s2);
                                                            }
                                                        });
                                                        // the earliest note time of the day drives the reminder
                                                        String finalRemindTime = timeList.get(0);
                                                        writes++;
                                                        // The timestamp is recomputed from finalRemindTime
                                                        // rather than selectedTime, so moving a later note
                                                        // does not shift a reminder already set for an
                                                        // earlier one.
                                                        transaction.update(draRefReminder, "notes", listNotes,
                                                                "time", finalRemindTime, "timestamp",
                                                                Utils.getFirestoreRemindersTimestamp(finalRemindTime, date, masterTimeZone, masterRemindersTime));
                                                    }
                                                } else {
                                                    DocumentReference createdDraRefReminders = firebaseFirestore.collection("masters-reminders").document();
                                                    List<FirestoreReminderNote> listNotes = new ArrayList<>();
                                                    FirestoreReminderNote newNote = new FirestoreReminderNote();
                                                    newNote.setNoteId(monthNotes.getNotes().get(i).getA());
                                                    newNote.setTime(selectedTime);
                                                    listNotes.add(newNote);
                                                    FirestoreMasterReminder createdReminder = new FirestoreMasterReminder();
                                                    createdReminder.setId(createdDraRefReminders.getId());
                                                    createdReminder.setMasterId(masterId);
                                                    createdReminder.setTime(selectedTime);
                                                    createdReminder.setDate(date);
                                                    createdReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, masterRemindersTime));
                                                    createdReminder.setNotes(listNotes);
                                                    finalReminderId = createdDraRefReminders.getId();
                                                    transaction.set(createdDraRefReminders, createdReminder);
                                                    writes++;
                                                }
                                            } else {
                                                Log.d("FS", "to late for remind");
                                            }
                                        }

                                        if (finalReminderId.length() > 0) {
                                            MasterReminderMigrated newMasterReminder = new MasterReminderMigrated();
                                            newMasterReminder.setA(date);
                                            newMasterReminder.setB(finalReminderId);
                                            writes++;
                                            transaction.update(draRefMonthNotes, "notes", FieldValue.arrayUnion(correctedNote),
                                                    "masterReminders", FieldValue.arrayUnion(newMasterReminder));
                                        } else {
                                            writes++;
                                            transaction.update(draRefMonthNotes, "notes", FieldValue.arrayUnion(correctedNote));
                                        }
                                    }
                                }

                                // Chosen services are recorded as selected-service rows tied to
                                // the note. New rows take consecutive ids after
                                // selectedServiceLastId, and a free-text service first becomes a
                                // catalog service with id serviceLastId + 1. Example:
                                // selectedServiceLastId 40 and two chosen services give rows 41
                                // and 42; a free-text service then takes row 43, and
                                // selectedServiceLastId is written as the highest id used.
                                if (oneServiceText.length() > 0 || selectedServicesIds.size() > 0) {
                                    if (masterServices != null) {
                                        if (selectedServicesIds.size() > 0) {
                                            int firstSelectedServiceId = masterServices.getSelectedServiceLastId()+1;
                                            List<SelectedServiceMigrated> selectedServicesList = new ArrayList<>();
                                            for (int i2 = 0; i2 < selectedServicesIds.size(); i2++) {
                                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                selectedService.setA(firstSelectedServiceId + i2);
                                                selectedService.setB(selectedServicesIds.get(i2));
                                                // The note's A equals noteId here, so new rows point
                                                // at the same note that old rows are matched by
                                                // below.
                                                selectedService.setC(monthNotes.getNotes().get(i).getA());
                                                selectedServicesList.add(selectedService);
                                            }
                                            int finalSelectedId = firstSelectedServiceId + selectedServicesList.size()-1;
                                            if (oneServiceText.length() > 0) {
                                                int oneSelectedId = (finalSelectedId + 1);
                                                int oneServiceId = masterServices.getServiceLastId() + 1;
                                                ServiceMigrated oneService = new ServiceMigrated();
                                                oneService.setA(oneServiceId);
                                                oneService.setB(oneServiceText);
                                                oneService.setC("");
                                                oneService.setD(0);
                                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                selectedService.setA(oneSelectedId);
                                                selectedService.setB(oneServiceId);
                                                selectedService.setC(monthNotes.getNotes().get(i).getA());
                                                selectedServicesList.add(selectedService);
                                                writes++;
                                                transaction.update(draRefServices, "serviceLastId", oneServiceId,
                                                        "services", FieldValue.arrayUnion(oneService),
                                                        "selectedServiceLastId", oneSelectedId, "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                            } else {
                                                writes++;
                                                transaction.update(draRefServices, "selectedServiceLastId", finalSelectedId,
                                                        "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                            }
                                        } else {
                                            // Free text only: one new catalog service and one
                                            // selected row, each taking the next id of its own
                                            // counter.
                                            int firstServiceId = masterServices.getServiceLastId() + 1;
                                            ServiceMigrated oneService = new ServiceMigrated();
                                            oneService.setA(firstServiceId);
                                            oneService.setB(oneServiceText);
                                            oneService.setC("");
                                            oneService.setD(0);
                                            int firstSelectedServiceId = masterServices.getSelectedServiceLastId() + 1;
                                            SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                            selectedService.setA(firstSelectedServiceId);
                                            selectedService.setB(firstServiceId);
                                            selectedService.setC(monthNotes.getNotes().get(i).getA());
                                            writes++;
                                            transaction.update(draRefServices, "serviceLastId", firstServiceId,
                                                    "services", FieldValue.arrayUnion(oneService),
                                                    "selectedServiceLastId", firstSelectedServiceId, "selectedServices", FieldValue.arrayUnion(selectedService));
                                        }
                                        // The note's previous rows are matched in masterServices,
                                        // the snapshot read before this transaction, so only rows
                                        // that existed before are removed. The new rows carry
                                        // fresh ids and never equal a stored value, so this
                                        // removal cannot take them out.
                                        List<SelectedServiceMigrated> currentSelectedServices = new ArrayList<>();
                                        for (int i2 = 0; i2 < masterServices.getSelectedServices().size(); i2++) {
                                            if (masterServices.getSelectedServices().get(i2).getC() == noteId) {
                                                currentSelectedServices.add(masterServices.getSelectedServices().get(i2));
                                            }
                                        }
                                        if (currentSelectedServices.size() > 0) {
                                            writes++;
                                            transaction.update(draRefServices, "selectedServices", FieldValue.arrayRemove(currentSelectedServices.toArray()));
                                        }
                                    }
                                } else {
                                    // No services chosen: the note's old rows are only removed.
                                    if (masterServices != null) {
                                        List<SelectedServiceMigrated> currentSelectedServices = new ArrayList<>();
                                        for (int i2 = 0; i2 < masterServices.getSelectedServices().size(); i2++) {
                                            if (masterServices.getSelectedServices().get(i2).getC() == noteId) {
                                                currentSelectedServices.add(masterServices.getSelectedServices().get(i2));
                                            }
                                        }
                                        if (currentSelectedServices.size() > 0) {
                                            writes++;
                                            transaction.update(draRefServices, "selectedServices", FieldValue.arrayRemove(currentSelectedServices.toArray()));
                                        }
                                    }
                                }

                                // The note is replaced by removing the stored value and then
                                // adding the edited one. arrayRemove matches only an element equal
                                // in every field, so updatedNote must stay the object taken from
                                // the snapshot. When the time changed, correctedNote was already
                                // added above; arrayUnion skips a value already present, so no
                                // duplicate appears.
                                transaction.update(draRefMonthNotes, "notes", FieldValue.arrayRemove(updatedNote));
                                transaction.update(draRefMonthNotes, "notes", FieldValue.arrayUnion(correctedNote));



                                writes+=2;

                                // The note's master is notified of every transfer. The owner is
                                // notified separately further down, only as a third party.
                                if (!savedTime.equals(selectedTime)) {
                                    DocumentReference draRefNotification = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                            .collection("fcm").document();
                                    FirestoreSaloonNotification notification = new FirestoreSaloonNotification();
                                    notification.setId(draRefNotification.getId());
                                    notification.setSaloonId(mSaloonModel.getSaloon().getId());
                                    notification.setType("new_transfer_for_you");
                                    notification.setFcmToken(finalMasterFcmToken);
                                    notification.setAndroid(finalMasterIsAndroid);
                                    notification.setEditorName(mMasterModel.getName());
                                    notification.setClientName(clientName);
                                    notification.setTransferFromDate(date);
                                    notification.setTransferFromTime(savedTime);
                                    notification.setTransferToDate(date);
                                    notification.setTransferToTime(selectedTime);
                                    notification.setNoteServices(noteServices);
                                    transaction.set(draRefNotification, notification);
                                    writes++;

                                    // Skipped when the owner is the editor or holds the note, so
                                    // the owner never gets two transfer notices for one edit.
                                    if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster) {
                                        DocumentReference draRefNotification2 = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification2 = new FirestoreSaloonNotification();
                                        notification2.setId(draRefNotification2.getId());
                                        notification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification2.setType("new_transfer_in_master");
                                        notification2.setFcmToken(finalOwnerFcmToken);
                                        notification2.setAndroid(finalOwnerIsAndroid);
                                        notification2.setEditorName(mMasterModel.getName());
                                        notification2.setHolderName(masterName);
                                        notification2.setClientName(clientName);
                                        notification2.setTransferFromDate(date);
                                        notification2.setTransferFromTime(savedTime);
                                        notification2.setTransferToDate(date);
                                        notification2.setTransferToTime(selectedTime);
                                        notification2.setNoteServices(noteServices);
                                        transaction.set(draRefNotification2, notification2);
                                        writes++;
                                    }
                                }

                                // Income notices go to the owner only, and only when the amount
                                // changed. A change from zero counts as new income; a change from
                                // a positive amount counts as changed income. A negative
                                // savedIncome sends nothing, and nothing is sent when the owner
                                // made the edit.
                                if (savedIncome == 0 && savedIncome != income) {
                                    if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster) {
                                        // The amount is shown as the text from Utils.getCurrency,
                                        // a space, and the whole number.
                                        String saveIncome = Utils.getCurrency(currency, context) + " " + income;

                                        DocumentReference draRefNotification2 = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification2 = new FirestoreSaloonNotification();
                                        notification2.setId(draRefNotification2.getId());
                                        notification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification2.setType("new_income_in_master");
                                        notification2.setFcmToken(finalOwnerFcmToken);
                                        notification2.setAndroid(finalOwnerIsAndroid);
                                        notification2.setEditorName(mMasterModel.getName());
                                        notification2.setHolderName(masterName);
                                        notification2.setClientName(clientName);
                                        notification2.setNoteServices(noteServices);
                                        notification2.setNoteDate(date);
                                        notification2.setNoteTime(savedTime);
                                        notification2.setIncome(saveIncome);
                                        transaction.set(draRefNotification2, notification2);
                                        writes++;
                                    } else if (!finalOwnerIsEditor && finalOwnerIsSelectedMaster) {
                                        String saveIncome = Utils.getCurrency(currency, context) + " " + income;

                                        DocumentReference draRefNotification2 = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification2 = new FirestoreSaloonNotification();
                                        notification2.setId(draRefNotification2.getId());
                                        notification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification2.setType("new_income_for_you");
                                        notification2.setFcmToken(finalOwnerFcmToken);
                                        notification2.setAndroid(finalOwnerIsAndroid);
                                        notification2.setEditorName(mMasterModel.getName());
                                        notification2.setClientName(clientName);
                                        notification2.setNoteServices(noteServices);
                                        notification2.setNoteDate(date);
                                        notification2.setNoteTime(savedTime);
                                        notification2.setIncome(saveIncome);
                                        transaction.set(draRefNotification2, notification2);
                                        writes++;
                                    }
                                } else if (savedIncome > 0 && savedIncome != income) {
                                    if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster) {
                                        String from = Utils.getCurrency(currency, context) + " " + savedIncome;
                                        String to = Utils.getCurrency(currency, context) + " " + income;

                                        DocumentReference draRefNotification2 = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification2 = new FirestoreSaloonNotification();
                                        notification2.setId(draRefNotification2.getId());
                                        notification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification2.setType("changed_income_in_master");
                                        notification2.setFcmToken(finalOwnerFcmToken);
                                        notification2.setAndroid(finalOwnerIsAndroid);
                                        notification2.setEditorName(mMasterModel.getName());
                                        notification2.setHolderName(masterName);
                                        notification2.setClientName(clientName);
                                        notification2.setNoteServices(noteServices);
                                        notification2.setNoteDate(date);
                                        notification2.setNoteTime(savedTime);
                                        notification2.setIncomeFrom(from);
                                        notification2.setIncomeTo(to);
                                        transaction.set(draRefNotification2, notification2);
                                        writes++;
                                    } else if (!finalOwnerIsEditor && finalOwnerIsSelectedMaster) {
                                        String from = Utils.getCurrency(currency, context) + " " + savedIncome;
                                        String to = Utils.getCurrency(currency, context) + " " + income;

                                        DocumentReference draRefNotification2 = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification2 = new FirestoreSaloonNotification();
                                        notification2.setId(draRefNotification2.getId());
                                        notification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification2.setType("changed_income_for_you");
                                        notification2.setFcmToken(finalOwnerFcmToken);
                                        notification2.setAndroid(finalOwnerIsAndroid);
                                        notification2.setEditorName(mMasterModel.getName());
                                        notification2.setClientName(clientName);
                                        notification2.setNoteServices(noteServices);
                                        notification2.setNoteDate(date);
                                        notification2.setNoteTime(savedTime);
                                        notification2.setIncomeFrom(from);
                                        notification2.setIncomeTo(to);
                                        transaction.set(draRefNotification2, notification2);
                                        writes++;
                                    }
                                }

                            } else {
                                Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                noteChangeError = true;
                            }
                            Log.d("FS", "NOTE IS EXISTS");
                            // Set for both outcomes above, so noteIsExists only separates a
                            // missing note from a changed one. The success listener checks it
                            // before noteChangeError.
                            noteIsExists = true;
                        }
                    }
                }
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Runs whenever the function returned, including when nothing was written. The
                // flags set inside decide between closing the dialog and showing an alert.
                Log.d("FS", "Transaction success!");
                hideLoading();
                if (noteIsExists) {
                    if (noteChangeError) {
                        noteChangeError = false;
                        showAlertNoteChangeError(false);
                    } else {
                        dismiss();
                    }
                } else {
                    showAlertNoteNotExistsError(false);
                }
                // The read and write counts are added to running totals kept in preferences, only
                // after a successful commit. A failed attempt leaves the totals unchanged.
                int reads2 = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + reads2).apply();
                int writes2 = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writes + writes2).apply();
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Nothing was committed; the dialog stays open so the save can be tried again.
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });
    }


}

package com.sollatix.checkinbeauty.screens.schedule.note;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;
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
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.shared.MasterModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog for editing a client note. savedTime is the time stored on the note, and selectedTime is
 * the time being saved in its place.
 */
public class NoteClientDialogFragment extends DialogFragment {

    private Context context;
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesMaster;

    private MasterModel mMasterModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    private NotesModel mNotesModel;
    private ServicesModel mServicesModel;

    private Note note;

    private long timestamp = 0;

    private int noteId = 0;
    private int clientId = 0;
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;
    private int personalEvent = 0;
    private int reads = 0;
    private int writes = 0;
    private int savedIncome = 0;

    private boolean timeError = false;
    private boolean noteChangeError = false;
    private boolean noteIsExists = false;

    private List<Integer> selectedServicesIds = new ArrayList<>();

    private String date = "";
    private String clientName = "";
    private String savedTime = "";
    private String selectedTime = "";
    private String clientFirestoreId = "";
    private String monthYear = "";
    private String currency = "USD";
    private String serviceTime = "00:00";

    /**
     * Updates a stored note inside one Firestore transaction. It rewrites the note in the month
     * document and updates selected services, and, when the time changed, moves the client's
     * appointment and reminders and the master reminder. A master who is not the owner of their
     * saloon also triggers saloon notifications. The outcome is reported through noteIsExists and
     * noteChangeError.
     */
    private void updateNote(String oldComment, String newService){
        showLoading();
        // The counters and flags are reset on every call because the transaction callbacks read
        // them after it finishes.
        reads = 0;
        writes = 0;
        noteChangeError = false;
        noteIsExists = false;

        boolean isOwnerMasterAndroid = false;
        boolean isSaloonOwnerMasterExists = false;
        String saloonOwnerFcmToken = "";
        String noteServices = "";

        // Saloon notifications apply only to a master who belongs to a saloon and is not its
        // owner. The owner's token and platform come from the last matching entry in the masters
        // list, and stay "" and false if the owner is not listed.
        if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0 && !mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
            isSaloonOwnerMasterExists = true;

            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                    saloonOwnerFcmToken = mSaloonMastersModel.getSaloonMasters().get(j).getFcmToken();
                    isOwnerMasterAndroid = mSaloonMastersModel.getSaloonMasters().get(j).isAndroid();
                }
            }

            StringBuilder sb = new StringBuilder();

            // The services text lists the typed-in service first, then the names of the selected
            // services, one per line. For example, "Nails" plus selected "Cut" and "Dye" gives
            // "Nails\nCut\nDye".
            if (newService.length() > 0 || selectedServicesIds.size() > 0) {
                if (newService.length() > 0) {
                    sb.append(newService).append("\n");
                }
                if (selectedServicesIds.size() > 0) {
                    for (int j = 0; j < selectedServicesIds.size(); j++) {
                        for (int g = 0; g < mServicesModel.getServicesMigrated().getServices().size(); g++) {
                            if (selectedServicesIds.get(j) == mServicesModel.getServicesMigrated().getServices().get(g).getA()) {
                                sb.append(mServicesModel.getServicesMigrated().getServices().get(g).getB());
                                // No separator follows the last selected id, so the text has no
                                // trailing newline when that service is found.
                                if (j < selectedServicesIds.size() - 1) {
                                    sb.append("\n");
                                }
                            }
                        }
                    }
                }
            }
            noteServices = sb.toString();
        }

        DocumentReference documentReferenceServices = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("services");

        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("notes")
                .collection("notes").document(monthYear);

        // Effectively final copies are needed so the anonymous transaction function can capture
        // these locals.
        boolean finalIsSaloonOwnerMasterExists = isSaloonOwnerMasterExists;
        String finalSaloonOwnerFcmToken = saloonOwnerFcmToken;
        boolean finalIsOwnerMasterAndroid = isOwnerMasterAndroid;
        String finalNoteServices = noteServices;

        // Firestore may run this function more than once when a document it read changes before
        // commit, so every field it sets or increments (reads, writes, noteIsExists,
        // noteChangeError) is touched once per attempt, and only the last attempt's writes are
        // committed.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                    @Override
                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                        // Both documents are read up front, before any write. toObject gives null
                        // for a missing document. A missing month document means nothing is
                        // written and noteIsExists stays false.
                        DocumentSnapshot monthaNotesDocumentSnapshot = transaction.get(documentReferenceMonthNotes);
                        DocumentSnapshot serviceDocumentSnapshot = transaction.get(documentReferenceServices);
                        MonthNotesMigrated monthNotesMigrated = monthaNotesDocumentSnapshot.toObject(MonthNotesMigrated.class);
                        ServicesMigrated servicesMigrated = serviceDocumentSnapshot.toObject(ServicesMigrated.class);

                        // Counts the two documents read above, for the statistics saved on
                        // success.
                        reads += 2;

                        if (monthNotesMigrated != null) {
                            for (int i = 0; i < monthNotesMigrated.getNotes().size(); i++) {
                                if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {
                                    // The stored note must still match every value this dialog
                                    // loaded (id, client, timestamp, saved time, date). Any
                                    // difference means the note was changed since it was opened,
                                    // and nothing is written for it.
                                    if (monthNotesMigrated.getNotes().get(i).getE() == clientId && monthNotesMigrated.getNotes().get(i).getF().equals( clientFirestoreId) && monthNotesMigrated.getNotes().get(i).getB() == timestamp && monthNotesMigrated.getNotes().get(i).getC().equals( savedTime) && monthNotesMigrated.getNotes().get(i).getD().equals( date)) {

                                        NoteMigrated noteMigratedOld = monthNotesMigrated.getNotes().get(i);

                                        NoteMigrated noteMigratedNew = new NoteMigrated();
                                        noteMigratedNew.setA(monthNotesMigrated.getNotes().get(i).getA());
                                        noteMigratedNew.setB(monthNotesMigrated.getNotes().get(i).getB());
                                        noteMigratedNew.setC(selectedTime);
                                        noteMigratedNew.setD(monthNotesMigrated.getNotes().get(i).getD());
                                        noteMigratedNew.setE(monthNotesMigrated.getNotes().get(i).getE());
                                        noteMigratedNew.setF(monthNotesMigrated.getNotes().get(i).getF());
                                        noteMigratedNew.setG(monthNotesMigrated.getNotes().get(i).getG());
                                        noteMigratedNew.setH(monthNotesMigrated.getNotes().get(i).isH());
                                        noteMigratedNew.setI(serviceTime);
                                        noteMigratedNew.setJ(oldComment);
                                        noteMigratedNew.setK(personalEvent);
                                        noteMigratedNew.setL(income);
                                        noteMigratedNew.setM(tips);
                                        noteMigratedNew.setN(expenses);

                                        // An empty clientFirestoreId means the note has no client
                                        // document to update.
                                        if (clientFirestoreId.length() > 0) {
                                            // The client's side (appointment, notification,
                                            // reminders) changes only when the time itself
                                            // changed. Edits to income, comment and other fields
                                            // stay within this master's documents.
                                            if (!savedTime.equals(selectedTime)) {
                                                DocumentReference documentReferenceClient = firebaseFirestore.collection("clients").document(clientFirestoreId);
                                                // This read must come before any transaction write
                                                // on this path, because Firestore rejects reads
                                                // issued after a write in the same transaction. The
                                                // reminder branch below only reads before it writes.
                                                DocumentSnapshot clientDocumentSnapshot = transaction.get(documentReferenceClient);
                                                reads += 1;
                                                FirestoreClient firestoreClient = clientDocumentSnapshot.toObject(FirestoreClient.class);

                                                if (firestoreClient != null) {
                                                    for (int g = 0; g < firestoreClient.getAppointments().size(); g++) {
                                                        // The appointment is matched on note id, master,
                                                        // timestamp, saved time and date. If none matches,
                                                        // the client document is left unchanged and no
                                                        // client notification is sent.
                                                        if (firestoreClient.getAppointments().get(g).getNoteId() == noteId && firestoreClient.getAppointments().get(g).getMasterId().equals(mMasterModel.getId()) && (firestoreClient.getAppointments().get(g).getTimestamp() == timestamp && firestoreClient.getAppointments().get(g).getTime().equals(savedTime) && firestoreClient.getAppointments().get(g).getDate().equals(date))) {
                                                            FirestoreAppointment appointmentOld = firestoreClient.getAppointments().get(g);

                                                            FirestoreAppointment appointmentNew = new FirestoreAppointment();
                                                            appointmentNew.setMasterId(firestoreClient.getAppointments().get(g).getMasterId());
                                                            appointmentNew.setNoteId(firestoreClient.getAppointments().get(g).getNoteId());
                                                            appointmentNew.setTimestamp(timestamp);
                                                            appointmentNew.setTime(selectedTime);
                                                            appointmentNew.setDate(date);

                                                            String documentReminderId = "";

                                                            // Master reminders are touched only when there is no
                                                            // time error, reminders are enabled, and the notes
                                                            // model is present. Otherwise the note itself is
                                                            // still updated below.
                                                            if (!timeError && mMasterModel.isReminders() && mNotesModel != null) {
                                                                if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                                                    String masterReminderId = "";

                                                                    // If several entries exist for this date, the last
                                                                    // one wins. An empty result means no reminder
                                                                    // document exists yet for the day.
                                                                    for (int j = 0; j < monthNotesMigrated.getMasterReminders().size(); j++) {
                                                                        if (monthNotesMigrated.getMasterReminders().get(j).getA().equals(date)) {
                                                                            masterReminderId = monthNotesMigrated.getMasterReminders().get(j).getB();
                                                                        }
                                                                    }
                                                                    // There is no reminder for this date yet, so a new
                                                                    // document is created with an auto id that lists
                                                                    // only this note.
                                                                    if (masterReminderId.length() <= 0) {
                                                                        //NEED ADD REMINDERS
                                                                        DocumentReference docRef = firebaseFirestore.collection("masters-reminders").document();

                                                                        List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();

                                                                        FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                                        // A new reminder lists just this note, at its new
                                                                        // time.
                                                                        firestoreReminderNote.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                                                        firestoreReminderNote.setTime(selectedTime);
                                                                        firestoreReminderNotes.add(firestoreReminderNote);

                                                                        FirestoreMasterReminder masterReminderNew = new FirestoreMasterReminder();
                                                                        masterReminderNew.setId(docRef.getId());
                                                                        masterReminderNew.setMasterId(mMasterModel.getId());
                                                                        masterReminderNew.setTime(selectedTime);
                                                                        masterReminderNew.setDate(date);
                                                                        masterReminderNew.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                                        masterReminderNew.setNotes(firestoreReminderNotes);

                                                                        documentReminderId = docRef.getId();
                                                                        transaction.set(docRef, masterReminderNew);
                                                                        writes += 1;
                                                                    } else {
                                                                        //NEED UPDATE REMINDERS, EDIT TIME

                                                                        DocumentReference docRef = firebaseFirestore.collection("masters-reminders").document(masterReminderId);
                                                                        // This read also has to precede this path's writes.
                                                                        // The set at the new-reminder branch is in the other
                                                                        // arm, so it never runs before this get.
                                                                        DocumentSnapshot documentSnapshot = transaction.get(docRef);
                                                                        reads += 1;

                                                                        FirestoreMasterReminder firestoreMasterReminder = documentSnapshot.toObject(FirestoreMasterReminder.class);

                                                                        if (firestoreMasterReminder != null) {
                                                                            List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();

                                                                            boolean noteTimeExists = false;

                                                                            for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                                                if (firestoreReminderNotes.get(j).getNoteId() == noteId) {
                                                                                    firestoreReminderNotes.get(j).setTime(selectedTime);
                                                                                    noteTimeExists = true;
                                                                                }
                                                                            }

                                                                            // A note missing from an existing reminder is
                                                                            // appended so that its time is taken into account
                                                                            // when choosing the earliest time.
                                                                            if (!noteTimeExists) {
                                                                                firestoreReminderNotes.add(new FirestoreReminderNote(monthNotesMigrated.getNotes().get(i).getA(), selectedTime));
                                                                            }

                                                                            List<String> timeStrings = new ArrayList<>();
                                                                            for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                                                timeStrings.add(firestoreReminderNotes.get(j).getTime());
                                                                            }

                                                                            // Times sort as plain strings. This gives
                                                                            // chronological order only for zero-padded "HH:mm"
                                                                            // values; for example "14:00" and "09:30" sort to
                                                                            // "09:30" first. The earliest time then drives the
                                                                            // reminder's time and timestamp.
                                                                            timeStrings.sort(new Comparator<String>() {
                                                                                @Override
                                                                                public int compare(String s1, String s2) {
                                                                                    return s1.compareToIgnoreCase(s2);
                                                                                }
                                                                            });

                                                                            // The list is never empty here, because this note is
                                                                            // either already in it or was added just above.
                                                                            String firstTime = timeStrings.get(0);

                                                                            writes += 1;
                                                                            // The whole notes list is written back, replacing
                                                                            // the stored array with the copy that was edited in
                                                                            // memory.
                                                                            transaction.update(docRef,
                                                                                    "notes", firestoreReminderNotes,
                                                                                    "time", firstTime,
                                                                                    "timestamp", Utils.getFirestoreRemindersTimestamp(firstTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())
                                                                            );
                                                                        }
                                                                    }
                                                                } else {
                                                                    Log.d("FS", "to late for remind");
                                                                }
                                                            }


                                                            // Only a newly created master reminder is recorded
                                                            // in masterReminders. An existing one found for this
                                                            // date is already listed there.
                                                            if (documentReminderId.length() > 0) {
                                                                MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                                                                masterReminderMigrated.setA(date);
                                                                masterReminderMigrated.setB(documentReminderId);

                                                                writes += 1;
                                                                transaction.update(documentReferenceMonthNotes,
                                                                        "notes", FieldValue.arrayUnion(noteMigratedNew),
                                                                        "masterReminders", FieldValue.arrayUnion(masterReminderMigrated)
                                                                );
                                                            } else {
                                                                writes += 1;
                                                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(noteMigratedNew));
                                                            }

                                                            // The appointment moves to the new time through the
                                                            // same remove-then-union replacement, so
                                                            // appointmentOld must equal the stored element
                                                            // exactly.
                                                            transaction.update(documentReferenceClient, "appointments", FieldValue.arrayRemove(appointmentOld));
                                                            transaction.update(documentReferenceClient, "appointments", FieldValue.arrayUnion(appointmentNew));

                                                            // An auto-id document under the client's fcm
                                                            // collection carries a "transfer" notification from
                                                            // the saved time to the new one on the same date.
                                                            DocumentReference clientFcmDocRef = firebaseFirestore.collection("clients").document(clientFirestoreId).collection("fcm").document();
                                                            FirestoreClientNotification firestoreClientNotification = new FirestoreClientNotification();
                                                            firestoreClientNotification.setType("transfer");
                                                            firestoreClientNotification.setId(clientFcmDocRef.getId());
                                                            firestoreClientNotification.setMasterName(mMasterModel.getName());
                                                            firestoreClientNotification.setTimeFrom(savedTime);
                                                            firestoreClientNotification.setTimeTo(selectedTime);
                                                            firestoreClientNotification.setDateFrom(date);
                                                            firestoreClientNotification.setDateTo(date);

                                                            transaction.set(clientFcmDocRef, firestoreClientNotification);

                                                            // This counts the two appointment updates and the
                                                            // notification document.
                                                            writes += 3;

                                                            //checking reminders
                                                            if (monthNotesMigrated.getClientReminders().size() > 0) {
                                                                for (int j = 0; j < monthNotesMigrated.getClientReminders().size(); j++) {
                                                                    if (monthNotesMigrated.getClientReminders().get(j).getA() == noteId) {
                                                                        boolean deleteFirstReminder = false;
                                                                        boolean deleteSecondReminder = false;

                                                                        if (monthNotesMigrated.getClientReminders().get(j).getB().length() > 0) {
                                                                            DocumentReference clientReminderDocRef = firebaseFirestore.collection("clients-reminders-2").document(monthNotesMigrated.getClientReminders().get(j).getB());

                                                                            // When createRemind says it is too late for this
                                                                            // value, the reminder document is deleted. Otherwise
                                                                            // it is moved to the new time and its timestamp is
                                                                            // recomputed with the same value.
                                                                            if (!Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 120)) {
                                                                                //DELETE REMINDER
                                                                                transaction.delete(clientReminderDocRef);
                                                                                deleteFirstReminder = true;
                                                                            } else {
                                                                                //UPDATE REMINDER
                                                                                transaction.update(clientReminderDocRef,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 120),
                                                                                        "time", selectedTime
                                                                                );
                                                                                writes += 1;
                                                                            }
                                                                        }

                                                                        if (monthNotesMigrated.getClientReminders().get(j).getC().length() > 0) {
                                                                            DocumentReference clientReminderDocRef = firebaseFirestore.collection("clients-reminders-26").document(monthNotesMigrated.getClientReminders().get(j).getC());

                                                                            // The second reminder document follows the same rule
                                                                            // as the first, using 1560 in place of 120.
                                                                            if (!Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 1560)) {
                                                                                //DELETE REMINDER
                                                                                transaction.delete(clientReminderDocRef);
                                                                                deleteSecondReminder = true;
                                                                            } else {
                                                                                //UPDATE REMINDER
                                                                                transaction.update(clientReminderDocRef,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 1560),
                                                                                        "time", selectedTime
                                                                                );
                                                                                writes += 1;
                                                                            }
                                                                        }

                                                                        // Each client reminder entry is rewritten to match
                                                                        // what happened to its two documents. A deleted
                                                                        // document's id is blanked, both deleted removes the
                                                                        // entry, and neither deleted leaves the entry as it
                                                                        // is.
                                                                        if (deleteFirstReminder && !deleteSecondReminder) {
                                                                            ClientReminderMigrated clientReminderMigratedOld = monthNotesMigrated.getClientReminders().get(j);

                                                                            ClientReminderMigrated clientReminderMigratedNew = new ClientReminderMigrated();
                                                                            clientReminderMigratedNew.setA(monthNotesMigrated.getClientReminders().get(j).getA());
                                                                            clientReminderMigratedNew.setB("");
                                                                            clientReminderMigratedNew.setC(monthNotesMigrated.getClientReminders().get(j).getC());

                                                                            // This is the same remove-then-union replacement
                                                                            // used for notes. clientReminderMigratedOld must be
                                                                            // the exact snapshot element for arrayRemove to
                                                                            // match it.
                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigratedOld));
                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(clientReminderMigratedNew));
                                                                            Log.d("FS", "reminder document id changed 2");
                                                                            writes += 2;
                                                                        } else if (!deleteFirstReminder && deleteSecondReminder) {
                                                                            ClientReminderMigrated clientReminderMigratedOld = monthNotesMigrated.getClientReminders().get(j);

                                                                            ClientReminderMigrated clientReminderMigratedNew = new ClientReminderMigrated();
                                                                            clientReminderMigratedNew.setA(monthNotesMigrated.getClientReminders().get(j).getA());
                                                                            clientReminderMigratedNew.setB(monthNotesMigrated.getClientReminders().get(j).getB());
                                                                            clientReminderMigratedNew.setC("");

                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigratedOld));
                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(clientReminderMigratedNew));
                                                                            writes += 2;
                                                                            Log.d("FS", "reminder document id changed 26");
                                                                        } else if (deleteFirstReminder && deleteSecondReminder) {
                                                                            ClientReminderMigrated clientReminderMigratedOld = monthNotesMigrated.getClientReminders().get(j);
                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigratedOld));
                                                                            Log.d("FS", "reminder document id deleted");
                                                                            writes += 2;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Without a linked client document, only the master
                                            // reminder and month notes are updated for a time
                                            // change.
                                            if (!savedTime.equals(selectedTime)) {
                                                String documentReminderId = "";

                                                if (!timeError && mMasterModel.isReminders() && mNotesModel != null) {
                                                    if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                                        String masterReminderId = "";

                                                        for (int j = 0; j < monthNotesMigrated.getMasterReminders().size(); j++) {
                                                            if (monthNotesMigrated.getMasterReminders().get(j).getA().equals(date)) {
                                                                masterReminderId = monthNotesMigrated.getMasterReminders().get(j).getB();
                                                            }
                                                        }
                                                        if (masterReminderId.length() <= 0) {
                                                            //NEED ADD REMINDERS
                                                            DocumentReference docRef = firebaseFirestore.collection("masters-reminders").document();

                                                            List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();

                                                            FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                            firestoreReminderNote.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                                            firestoreReminderNote.setTime(selectedTime);
                                                            firestoreReminderNotes.add(firestoreReminderNote);

                                                            FirestoreMasterReminder masterReminderNew = new FirestoreMasterReminder();
                                                            masterReminderNew.setId(docRef.getId());
                                                            masterReminderNew.setMasterId(mMasterModel.getId());
                                                            masterReminderNew.setTime(selectedTime);
                                                            masterReminderNew.setDate(date);
                                                            masterReminderNew.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                            masterReminderNew.setNotes(firestoreReminderNotes);

                                                            documentReminderId = docRef.getId();
                                                            transaction.set(docRef, masterReminderNew);
                                                            writes += 1;
                                                        } else {
                                                            //NEED UPDATE REMINDERS, EDIT TIME

                                                            DocumentReference docRef = firebaseFirestore.collection("masters-reminders").document(masterReminderId);
                                                            DocumentSnapshot documentSnapshot = transaction.get(docRef);
                                                            reads += 1;

                                                            FirestoreMasterReminder firestoreMasterReminder = documentSnapshot.toObject(FirestoreMasterReminder.class);

                                                            if (firestoreMasterReminder != null) {
                                                                List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();

                                                                boolean noteTimeExists = false;

                                                                for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                                    if (firestoreReminderNotes.get(j).getNoteId() == noteId) {
                                                                        firestoreReminderNotes.get(j).setTime(selectedTime);
                                                                        noteTimeExists = true;
                                                                    }
                                                                }

                                                                if (!noteTimeExists) {
                                                                    firestoreReminderNotes.add(new FirestoreReminderNote(monthNotesMigrated.getNotes().get(i).getA(), selectedTime));
                                                                }

                                                                List<String> timeStrings = new ArrayList<>();
                                                                for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                                    timeStrings.add(firestoreReminderNotes.get(j).getTime());
                                                                }

                                                                timeStrings.sort(new Comparator<String>() {
                                                                    @Override
                                                                    public int compare(String s1, String s2) {
                                                                        return s1.compareToIgnoreCase(s2);
                                                                    }
                                                                });

                                                                String firstTime = timeStrings.get(0);

                                                                writes += 1;
                                                                transaction.update(docRef,
                                                                        "notes", firestoreReminderNotes,
                                                                        "time", firstTime,
                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(firstTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())
                                                                );
                                                            }
                                                        }
                                                    } else {
                                                        Log.d("FS", "to late for remind");
                                                    }
                                                }

                                                if (documentReminderId.length() > 0) {
                                                    MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                                                    masterReminderMigrated.setA(date);
                                                    masterReminderMigrated.setB(documentReminderId);

                                                    writes += 1;
                                                    transaction.update(documentReferenceMonthNotes,
                                                            "notes", FieldValue.arrayUnion(noteMigratedNew),
                                                            "masterReminders", FieldValue.arrayUnion(masterReminderMigrated)
                                                    );
                                                } else {
                                                    writes += 1;
                                                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(noteMigratedNew));
                                                }
                                            }
                                        }

                                        // With neither a typed-in service nor any selection, the
                                        // note ends up with no selected services: every entry
                                        // linked to noteId is removed.
                                        if (newService.length() <= 0 && selectedServicesIds.size() <= 0) {
                                            if (servicesMigrated != null) {
                                                List<SelectedServiceMigrated> selectedServiceMigrateds = new ArrayList<>();

                                                for (int j = 0; j < servicesMigrated.getSelectedServices().size(); j++) {
                                                    if (servicesMigrated.getSelectedServices().get(j).getC() == noteId) {
                                                        selectedServiceMigrateds.add(servicesMigrated.getSelectedServices().get(j));
                                                    }
                                                }

                                                // arrayRemove is called only when something matches,
                                                // so no empty update is written.
                                                if (selectedServiceMigrateds.size() > 0) {
                                                    writes += 1;
                                                    transaction.update(documentReferenceServices, "selectedServices", FieldValue.arrayRemove(selectedServiceMigrateds.toArray()));
                                                }
                                            }
                                        } else {
                                            if (servicesMigrated != null) {
                                                if (selectedServicesIds.size() > 0) {
                                                    //new selected services exists
                                                    int selectedServiceLastIdNew = servicesMigrated.getSelectedServiceLastId() + 1;

                                                    List<SelectedServiceMigrated> selectedServiceMigratedListNew = new ArrayList<>();

                                                    for (int j = 0; j < selectedServicesIds.size(); j++) {
                                                        SelectedServiceMigrated selectedServiceMigrated = new SelectedServiceMigrated();
                                                        selectedServiceMigrated.setA(selectedServiceLastIdNew + j);
                                                        selectedServiceMigrated.setB(selectedServicesIds.get(j));
                                                        selectedServiceMigrated.setC(monthNotesMigrated.getNotes().get(i).getA());
                                                        selectedServiceMigratedListNew.add(selectedServiceMigrated);
                                                    }

                                                    // This makes the counter the last id actually used.
                                                    // In the example, 11 + (3 - 1) = 13, which is what
                                                    // gets stored as selectedServiceLastId.
                                                    selectedServiceLastIdNew += selectedServiceMigratedListNew.size() - 1;

                                                    if (newService.length() > 0) {
                                                        int newServiceId = servicesMigrated.getServiceLastId() + 1;
                                                        ServiceMigrated serviceMigratedNew = new ServiceMigrated();
                                                        serviceMigratedNew.setA(newServiceId);
                                                        serviceMigratedNew.setB(newService);
                                                        serviceMigratedNew.setC("");
                                                        serviceMigratedNew.setD(0);

                                                        // The entry for the typed-in service takes the next
                                                        // id after the selected ones; in the example that is
                                                        // 14, and 14 becomes the stored last id.
                                                        selectedServiceLastIdNew += 1;
                                                        SelectedServiceMigrated selectedServiceMigrated = new SelectedServiceMigrated();
                                                        selectedServiceMigrated.setA(selectedServiceLastIdNew);
                                                        selectedServiceMigrated.setB(newServiceId);
                                                        selectedServiceMigrated.setC(monthNotesMigrated.getNotes().get(i).getA());

                                                        selectedServiceMigratedListNew.add(selectedServiceMigrated);

                                                        writes += 1;
                                                        transaction.update(documentReferenceServices,
                                                                "serviceLastId", newServiceId,
                                                                "services", FieldValue.arrayUnion(serviceMigratedNew),
                                                                "selectedServiceLastId", selectedServiceLastIdNew,
                                                                "selectedServices", FieldValue.arrayUnion(selectedServiceMigratedListNew.toArray())
                                                        );
                                                    } else {
                                                        writes += 1;
                                                        transaction.update(documentReferenceServices,
                                                                "selectedServiceLastId", selectedServiceLastIdNew,
                                                                "selectedServices", FieldValue.arrayUnion(selectedServiceMigratedListNew.toArray())
                                                        );
                                                    }
                                                } else {
                                                    //new selected services not exist
                                                    int serviceLastIdNew = servicesMigrated.getServiceLastId() + 1;
                                                    int selectedServiceLastIdNew = servicesMigrated.getSelectedServiceLastId() + 1;

                                                    ServiceMigrated serviceMigrated = new ServiceMigrated();
                                                    serviceMigrated.setA(serviceLastIdNew);
                                                    serviceMigrated.setB(newService);
                                                    serviceMigrated.setC("");
                                                    serviceMigrated.setD(0);

                                                    SelectedServiceMigrated selectedServiceMigrated =  new SelectedServiceMigrated();
                                                    selectedServiceMigrated.setA(selectedServiceLastIdNew);
                                                    selectedServiceMigrated.setB(serviceLastIdNew);
                                                    selectedServiceMigrated.setC(monthNotesMigrated.getNotes().get(i).getA());

                                                    writes += 1;
                                                    transaction.update(documentReferenceServices,
                                                            "serviceLastId", serviceLastIdNew,
                                                            "services", FieldValue.arrayUnion(serviceMigrated),
                                                            "selectedServiceLastId", selectedServiceLastIdNew,
                                                            "selectedServices", FieldValue.arrayUnion(selectedServiceMigrated)
                                                    );
                                                }

                                                // Old selections for this note are removed after the
                                                // new ones are added. They come from the snapshot
                                                // taken before this update, so the freshly numbered
                                                // entries never match and stay in place.
                                                List<SelectedServiceMigrated> selectedServiceMigrateds = new ArrayList<>();

                                                for (int j = 0; j < servicesMigrated.getSelectedServices().size(); j++) {
                                                    if (servicesMigrated.getSelectedServices().get(j).getC() == noteId) {
                                                        selectedServiceMigrateds.add(servicesMigrated.getSelectedServices().get(j));
                                                    }
                                                }

                                                if (selectedServiceMigrateds.size() > 0) {
                                                    writes += 1;
                                                    transaction.update(documentReferenceServices, "selectedServices", FieldValue.arrayRemove(selectedServiceMigrateds.toArray()));
                                                }
                                            }
                                        }

                                        // Replacing an array element takes two steps: arrayRemove
                                        // drops only an element equal in every field to
                                        // noteMigratedOld, which comes straight from the snapshot,
                                        // and arrayUnion then adds the new one. Keep remove before
                                        // union; the reverse order would drop the new element
                                        // whenever it equals the old one.
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(noteMigratedOld));
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(noteMigratedNew));
                                        writes += 2;

                                        // The saloon owner is notified of a time change and of an
                                        // income change separately, each in its own fcm document
                                        // with an auto id.
                                        if (finalIsSaloonOwnerMasterExists) {
                                            if (!savedTime.equals(selectedTime)) {
                                                DocumentReference fcmDocRef = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                        .collection("fcm").document();
                                                FirestoreSaloonNotification saloonNotification = new FirestoreSaloonNotification();
                                                saloonNotification.setId(fcmDocRef.getId());
                                                saloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                                saloonNotification.setType("new_transfer_in_master_self");
                                                saloonNotification.setFcmToken(finalSaloonOwnerFcmToken);
                                                saloonNotification.setAndroid(finalIsOwnerMasterAndroid);
                                                saloonNotification.setHolderName(mMasterModel.getName());
                                                saloonNotification.setClientName(clientName);
                                                saloonNotification.setTransferFromDate(date);
                                                saloonNotification.setTransferFromTime(savedTime);
                                                saloonNotification.setTransferToDate(date);
                                                saloonNotification.setTransferToTime(selectedTime);
                                                saloonNotification.setNoteServices(finalNoteServices);

                                                transaction.set(fcmDocRef, saloonNotification);
                                                writes += 1;
                                            }

                                            // Income going from 0 to any other value counts as new
                                            // income. Going from a positive value to a different
                                            // one counts as changed income. A negative saved
                                            // income sends neither.
                                            if (savedIncome == 0 && savedIncome != income) {
                                                String selectedIncome = Utils.getCurrency(currency, context) + " " + income;

                                                DocumentReference fcmDocRef = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                        .collection("fcm").document();
                                                FirestoreSaloonNotification saloonNotification = new FirestoreSaloonNotification();
                                                saloonNotification.setId(fcmDocRef.getId());
                                                saloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                                saloonNotification.setType("new_income_in_master_self");
                                                saloonNotification.setFcmToken(finalSaloonOwnerFcmToken);
                                                saloonNotification.setAndroid(finalIsOwnerMasterAndroid);
                                                saloonNotification.setHolderName(mMasterModel.getName());
                                                saloonNotification.setClientName(clientName);
                                                saloonNotification.setNoteServices(finalNoteServices);
                                                saloonNotification.setNoteDate(date);
                                                saloonNotification.setNoteTime(savedTime);
                                                saloonNotification.setIncome(selectedIncome);

                                                transaction.set(fcmDocRef, saloonNotification);
                                                writes += 1;
                                            } else if (savedIncome > 0 && savedIncome != income) {
                                                String selectedSavedIncome = Utils.getCurrency(currency, context) + " " + savedIncome;
                                                String selectedIncome = Utils.getCurrency(currency, context) + " " + income;

                                                DocumentReference fcmDocRef = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                        .collection("fcm").document();
                                                FirestoreSaloonNotification saloonNotification = new FirestoreSaloonNotification();
                                                saloonNotification.setId(fcmDocRef.getId());
                                                saloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                                saloonNotification.setType("changed_income_in_master_self");
                                                saloonNotification.setFcmToken(finalSaloonOwnerFcmToken);
                                                saloonNotification.setAndroid(finalIsOwnerMasterAndroid);
                                                saloonNotification.setHolderName(mMasterModel.getName());
                                                saloonNotification.setClientName(clientName);
                                                saloonNotification.setNoteServices(finalNoteServices);
                                                saloonNotification.setNoteDate(date);
                                                saloonNotification.setNoteTime(savedTime);
                                                saloonNotification.setIncomeFrom(selectedSavedIncome);
                                                saloonNotification.setIncomeTo(selectedIncome);

                                                transaction.set(fcmDocRef, saloonNotification);
                                                writes += 1;
                                            }
                                        }
                                    } else {
                                        // noteIsExists is still set below, so the success callback
                                        // shows the change-error alert rather than the not-exists
                                        // alert.
                                        Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                        noteChangeError = true;
                                    }
                                    Log.d("FS", "NOTE IS EXISTS");
                                    noteIsExists = true;
                                }
                            }
                        }
                        return null;
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("FS", "Transaction success!");
                        hideLoading();

                        // The success callback runs even when the transaction wrote nothing, so
                        // the two flags decide which outcome the user sees.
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

                        //statistics
                        int statisticReadsLast = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + statisticReadsLast).apply();

                        int statisticWritesLast = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writes + statisticWritesLast).apply();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("FS", "Transaction failure.", e);
                        hideLoading();
                        // Failure leaves the dialog open and records no statistics.
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                    }
                });
    }
}

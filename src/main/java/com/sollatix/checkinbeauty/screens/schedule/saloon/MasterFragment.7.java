package com.sollatix.checkinbeauty.screens.schedule.saloon;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;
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
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.shared.MasterModel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MasterFragment extends Fragment {
    //context, views and other
    private Context context;
    private SharedPreferences sharedPreferencesMaster;
    private FirebaseFirestore firebaseFirestore;

    private MasterModel mMasterModel;
    private String masterId = "";
    private String masterName = "";

    //models
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    private ServicesModel mServicesModel;

    //data
    private boolean edit = false;
    private String currentMonthYear = "";
    private String masterTimeZone = "";
    private int masterRemindersTime = 0;

    private int reads = 0;
    private int writes = 0;
    private boolean noteTransferChangeError = false;
    private boolean noteTransferIsExists = false;

    private boolean masterIsReminders = false;

    /**
     * Moves note noteIdFirst from its slot in monthYearFrom onto the empty note noteIdSecond in
     * the month currently shown, all in one Firestore transaction. Before writing, the caller's
     * view of both notes is checked against stored data. With the note it moves the client's
     * appointment and reminders and the master's reminders. It also queues notifications for the
     * client, a saloon notification with the master's token, and in some cases one with the
     * owner's token. If deleteNoteTransfer is false, an empty note is left in the old slot.
     */
    private void transferNoteOnNote(int noteIdFirst, String timeFrom, long timestampFrom,
                                    String dateFrom, String monthYearFrom, int clientIdFirst, long timestampTo, String timeTo, String dateTo,
                                    String clientFirestoreId, boolean deleteNoteTransfer, int noteIdSecond, List<Integer> selectedServicesIds,
                                    String clientName) {
        showLoading();

        // Counters restart at zero for each call. They reach the stored stats only in the success
        // listener.
        reads = 0;
        writes = 0;

        // Both flags are set inside apply and read in the success listener. They must start false
        // so that a missing note is reported.
        noteTransferChangeError = false;
        noteTransferIsExists = false;

        // Reminder settings for masterId come from the saloon's master list, and the last matching
        // entry wins. If nothing matches, the fields keep the values they held before this call.
        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                masterIsReminders = mSaloonMastersModel.getSaloonMasters().get(i).isReminders();
                masterRemindersTime = mSaloonMastersModel.getSaloonMasters().get(i).getRemindersTime();
                masterTimeZone = mSaloonMastersModel.getSaloonMasters().get(i).getTimeZone();
            }
        }

        // isEditor compares mMasterModel's id with the saloon's owner id; isOwner compares
        // masterId with it. Both only decide whether the owner notification is added.
        boolean isEditor = mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId());
        boolean isOwner = masterId.equals(mSaloonModel.getSaloon().getOwnerId());

        boolean masterFcmIsAndroid = false;
        boolean ownerFcmIsAndroid = false;

        String masterToken = "";
        String ownerToken = "";

        // Token and platform for masterId and for the owner come from the same list. An absent
        // entry leaves an empty token and false.
        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                masterToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                masterFcmIsAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }

            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                ownerToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                ownerFcmIsAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
        }

        // Each selected service name is followed by "\n", so a non-empty result ends with a
        // newline. Ids with no matching service add nothing, and an empty selection gives "".
        // Example: ids 3 and 7, whose B values are "Cut" and "Color", give "Cut\nColor\n".
        StringBuilder serviceNames = new StringBuilder();

        if (selectedServicesIds.size() > 0) {
            for (int i = 0; i < selectedServicesIds.size(); i++) {
                for (int j = 0; j < mServicesModel.getServicesMigrated().getServices().size(); j++) {
                    if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(j).getA()) {
                        serviceNames.append(mServicesModel.getServicesMigrated().getServices().get(j).getB()).append("\n");
                    }
                }
            }
        }

        String selectedServices = serviceNames.toString();

        // The notes document holds lastId. Each month document holds notes, masterReminders and
        // clientReminders for the month named by its id.
        final DocumentReference documentReferenceNotes = firebaseFirestore.collection("masters")
                .document(masterId).collection("database").document("notes");
        final DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                .document(masterId).collection("database").document("notes")
                .collection("notes").document(monthYearFrom);
        // The target note is looked up in the month currently shown (currentMonthYear), not in a
        // month taken from dateTo. When monthYearFrom equals currentMonthYear, this reference and
        // documentReferenceMonthNotes name the same document.
        final DocumentReference documentReferenceMonthNotesTo = firebaseFirestore.collection("masters")
                .document(masterId).collection("database").document("notes")
                .collection("notes").document(currentMonthYear);

        // The anonymous transaction class can capture only effectively final locals, so the
        // tokens, platforms and services string are copied into finals.
        final String finalMasterToken = masterToken;
        final boolean finalMasterFcmIsAndroid = masterFcmIsAndroid;

        final String finalOwnerToken = ownerToken;
        final boolean finalOwnerFcmIsAndroid = ownerFcmIsAndroid;

        final String finalSelectedServices = selectedServices;

        // Everything apply decides must come from the snapshots it reads itself. Firestore may run
        // apply again when a document it read changes before commit, and only the writes queued by
        // the last run are committed. Fields such as reads, writes and the two flags are changed
        // on every run.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                // Firestore needs every transaction.get of a run to come before its first update,
                // set or delete. Any new get added below has to be placed ahead of the first write
                // on its path.
                DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                DocumentSnapshot documentSnapshotFrom = transaction.get(documentReferenceMonthNotes);
                DocumentSnapshot documentSnapshotTo = transaction.get(documentReferenceMonthNotesTo);

                MonthNotesMigrated monthNotesFrom = documentSnapshotFrom.toObject(MonthNotesMigrated.class);
                MonthNotesMigrated monthNotesTo = documentSnapshotTo.toObject(MonthNotesMigrated.class);
                NotesMigrated notesMasterMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);

                // reads and writes only feed the stats kept in shared preferences and limit
                // nothing.
                reads += 3;

                // A missing month document or notes document gives null here. Then nothing is
                // written and noteTransferIsExists stays false.
                if (monthNotesFrom != null && monthNotesTo != null && notesMasterMigrated != null) {
                    // Id for the empty note left in the source slot. It is read from the snapshot,
                    // so a rerun of apply sees the current lastId. Example: lastId 41 gives 42,
                    // and 42 is then written back as lastId.
                    int newNoteId = notesMasterMigrated.getLastId() + 1;

                    for (int i = 0; i < monthNotesFrom.getNotes().size(); i++) {
                        if (monthNotesFrom.getNotes().get(i).getA() == noteIdFirst) {

                            // The source note must still hold the client, timestamp, time and date
                            // the caller passed in. Any difference means the stored schedule
                            // changed since the caller read it. Then nothing is written and
                            // noteTransferChangeError is set.
                            if (monthNotesFrom.getNotes().get(i).getE() == clientIdFirst
                                    && monthNotesFrom.getNotes().get(i).getF().equals(clientFirestoreId)
                                    && monthNotesFrom.getNotes().get(i).getB() == timestampFrom
                                    && monthNotesFrom.getNotes().get(i).getC().equals(timeFrom)
                                    && monthNotesFrom.getNotes().get(i).getD().equals(dateFrom)) {

                                for (int j = 0; j < monthNotesTo.getNotes().size(); j++) {
                                    if (monthNotesTo.getNotes().get(j).getA() == noteIdSecond) {

                                        // The target must still be an empty note (E is 0, F and G
                                        // are empty) at the expected timestamp, time and date.
                                        // Otherwise nothing is written and the change alert
                                        // follows.
                                        if (monthNotesTo.getNotes().get(j).getE() == 0
                                                && monthNotesTo.getNotes().get(j).getF().equals("")
                                                && monthNotesTo.getNotes().get(j).getG().equals("")
                                                && monthNotesTo.getNotes().get(j).getB() == timestampTo
                                                && monthNotesTo.getNotes().get(j).getC().equals(timeTo)
                                                && monthNotesTo.getNotes().get(j).getD().equals(dateTo)) {

                                            // Kept so that arrayRemove can take out the source
                                            // entry later, which it does only for an element equal
                                            // in every field.
                                            final NoteMigrated oldNoteData = monthNotesFrom.getNotes().get(i);

                                            // The moved note keeps every field of the source,
                                            // including A. Only B, C and D are replaced, by
                                            // timestampTo, timeTo and dateTo.
                                            NoteMigrated newNoteData = new NoteMigrated();
                                            newNoteData.setA(monthNotesFrom.getNotes().get(i).getA());
                                            newNoteData.setB(timestampTo);
                                            newNoteData.setC(timeTo);
                                            newNoteData.setD(dateTo);
                                            newNoteData.setE(monthNotesFrom.getNotes().get(i).getE());
                                            newNoteData.setF(monthNotesFrom.getNotes().get(i).getF());
                                            newNoteData.setG(monthNotesFrom.getNotes().get(i).getG());
                                            newNoteData.setH(monthNotesFrom.getNotes().get(i).isH());
                                            newNoteData.setI(monthNotesFrom.getNotes().get(i).getI());
                                            newNoteData.setJ(monthNotesFrom.getNotes().get(i).getJ());
                                            newNoteData.setK(monthNotesFrom.getNotes().get(i).getK());
                                            newNoteData.setL(monthNotesFrom.getNotes().get(i).getL());
                                            newNoteData.setM(monthNotesFrom.getNotes().get(i).getM());
                                            newNoteData.setN(monthNotesFrom.getNotes().get(i).getN());

                                            // A non-empty clientFirestoreId means the client has a
                                            // document under clients. In this branch the moved
                                            // note is added only after that document exists and a
                                            // matching appointment is found.
                                            if (clientFirestoreId.length() > 0) {
                                                final DocumentReference documentReferenceClient = firebaseFirestore.collection("clients")
                                                        .document(clientFirestoreId);
                                                // This get, and the reminder gets below it, come
                                                // before the first write on this path.
                                                DocumentSnapshot documentSnapshotClient = transaction.get(documentReferenceClient);

                                                reads += 1;

                                                FirestoreClient firestoreClient = documentSnapshotClient.toObject(FirestoreClient.class);

                                                if (firestoreClient != null) {
                                                    for (int k = 0; k < firestoreClient.getAppointments().size(); k++) {
                                                        // The appointment must match the note, this master,
                                                        // and the old timestamp, time and date. These are
                                                        // the same values checked on the note itself.
                                                        if (firestoreClient.getAppointments().get(k).getNoteId() == noteIdFirst
                                                                && firestoreClient.getAppointments().get(k).getMasterId().equals(masterId)
                                                                && firestoreClient.getAppointments().get(k).getTimestamp() == timestampFrom
                                                                && firestoreClient.getAppointments().get(k).getTime().equals(timeFrom)
                                                                && firestoreClient.getAppointments().get(k).getDate().equals(dateFrom)) {

                                                            // Appointments are replaced by value. The old
                                                            // element comes out, and a copy with the new
                                                            // timestamp, time and date goes in.
                                                            FirestoreAppointment oldAppointment = firestoreClient.getAppointments().get(k);

                                                            FirestoreAppointment newAppointment = new FirestoreAppointment();
                                                            newAppointment.setMasterId(firestoreClient.getAppointments().get(k).getMasterId());
                                                            newAppointment.setNoteId(firestoreClient.getAppointments().get(k).getNoteId());
                                                            newAppointment.setTimestamp(timestampTo);
                                                            newAppointment.setTime(timeTo);
                                                            newAppointment.setDate(dateTo);

                                                            // Stays empty unless a new master reminder document
                                                            // is created below.
                                                            String docId = "";

                                                            // masterIsReminders, masterRemindersTime and
                                                            // masterTimeZone come from the saloon master list
                                                            // read before the transaction, not from a snapshot.
                                                            if (masterIsReminders) {
                                                                String oldReminderId = "";

                                                                // Master reminders are kept per date. The
                                                                // masterReminders entry whose A equals dateFrom
                                                                // gives, in B, the id of the reminder document that
                                                                // lists this note. With several entries for one
                                                                // date, the last one wins.
                                                                for (int masterReminderCount = 0; masterReminderCount < monthNotesFrom.getMasterReminders().size(); masterReminderCount++) {
                                                                    if (monthNotesFrom.getMasterReminders().get(masterReminderCount).getA().equals(dateFrom)) {
                                                                        oldReminderId = monthNotesFrom.getMasterReminders().get(masterReminderCount).getB();
                                                                    }
                                                                }

                                                                // With no entry for dateFrom there is no old
                                                                // reminder to take the note out of, so only the
                                                                // target date is handled.
                                                                if (oldReminderId.length() > 0) {
                                                                    DocumentReference documentReferenceReminder = firebaseFirestore.collection("masters-reminders")
                                                                            .document(oldReminderId);
                                                                    DocumentSnapshot documentSnapshotReminder = transaction.get(documentReferenceReminder);

                                                                    reads += 1;

                                                                    FirestoreMasterReminder firestoreMasterReminder = documentSnapshotReminder.toObject(FirestoreMasterReminder.class);

                                                                    // createRemind decides whether the new time still
                                                                    // gets a master reminder. When it returns false, the
                                                                    // only reminder work left is removing the note from
                                                                    // the old reminder below.
                                                                    if (Utils.createRemind(timeTo, dateTo, masterTimeZone, masterRemindersTime)) {
                                                                        String reminderId = "";

                                                                        for (int masterReminderCount = 0; masterReminderCount < monthNotesTo.getMasterReminders().size(); masterReminderCount++) {
                                                                            if (monthNotesTo.getMasterReminders().get(masterReminderCount).getA().equals(dateTo)) {
                                                                                reminderId = monthNotesTo.getMasterReminders().get(masterReminderCount).getB();
                                                                            }
                                                                        }

                                                                        // An existing reminder document for dateTo gets this
                                                                        // note added to it. Otherwise a new reminder
                                                                        // document is created holding this note alone.
                                                                        if (reminderId.length() > 0) {
                                                                            DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                                    .document(reminderId);
                                                                            DocumentSnapshot documentSnapshotMasterReminder = transaction.get(docRefMasterReminder);

                                                                            reads += 1;

                                                                            FirestoreMasterReminder firestoreMasterReminderTo = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                                                            // A listed id whose document no longer exists is
                                                                            // skipped, and no replacement reminder is created
                                                                            // for it.
                                                                            if (firestoreMasterReminderTo != null) {
                                                                                List<FirestoreReminderNote> notesList = firestoreMasterReminderTo.getNotes();
                                                                                // The reminder stores the source note's A together
                                                                                // with timeTo. That same value is searched as
                                                                                // noteIdFirst when the note leaves the old reminder.
                                                                                notesList.add(new FirestoreReminderNote(monthNotesFrom.getNotes().get(i).getA(), timeTo));

                                                                                List<String> timeList = new ArrayList<>();

                                                                                for (int q = 0; q < notesList.size(); q++) {
                                                                                    final String timeForNewRemind = notesList.get(q).getTime();
                                                                                    timeList.add(timeForNewRemind);
                                                                                }

                                                                                // The reminder's time is the first of its note times
                                                                                // after a case-insensitive text sort. That is the
                                                                                // earliest time only when all times share one width.
                                                                                // For example, "09:15" sorts before "10:30" and is
                                                                                // chosen.
                                                                                timeList.sort(new Comparator<String>() {
                                                                                    @Override
                                                                                    public int compare(String s1, String s2) {
                                                                                        return s1.compareToIgnoreCase(s2);
                                                                                    }
                                                                                });

                                                                                // The list holds at least the note just added, so
                                                                                // index 0 always exists here.
                                                                                final String finalTime = timeList.get(0);

                                                                                writes += 1;
                                                                                // notes, time and timestamp go in one update, so the
                                                                                // stored timestamp is computed from the very time
                                                                                // stored beside it.
                                                                                transaction.update(docRefMasterReminder,
                                                                                        "notes", notesList,
                                                                                        "time", finalTime,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateTo, masterTimeZone, masterRemindersTime));
                                                                            }
                                                                        } else {
                                                                            // document() without a path creates a new id on the
                                                                            // client. The id is known before the write, so it
                                                                            // can be stored inside the reminder and in
                                                                            // masterReminders.
                                                                            DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                                    .document();

                                                                            List<FirestoreReminderNote> notesList = new ArrayList<>();

                                                                            FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                                            firestoreReminderNote.setNoteId(monthNotesFrom.getNotes().get(i).getA());
                                                                            firestoreReminderNote.setTime(timeTo);

                                                                            notesList.add(firestoreReminderNote);

                                                                            FirestoreMasterReminder firestoreMasterReminderToCreate = new FirestoreMasterReminder();
                                                                            firestoreMasterReminderToCreate.setId(docRefMasterReminder.getId());
                                                                            firestoreMasterReminderToCreate.setMasterId(masterId);
                                                                            firestoreMasterReminderToCreate.setTime(timeTo);
                                                                            firestoreMasterReminderToCreate.setDate(dateTo);
                                                                            firestoreMasterReminderToCreate.setTimestamp(Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, masterRemindersTime));
                                                                            firestoreMasterReminderToCreate.setNotes(notesList);

                                                                            // A non-empty docId tells the code below to add a
                                                                            // dateTo entry to masterReminders.
                                                                            docId = docRefMasterReminder.getId();

                                                                            transaction.set(docRefMasterReminder, firestoreMasterReminderToCreate);

                                                                            writes += 1;
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "to late for remind");
                                                                    }

                                                                    // Taking the note out of the old reminder runs
                                                                    // whether or not a reminder was made for the new
                                                                    // time.
                                                                    if (firestoreMasterReminder != null) {
                                                                        List<FirestoreReminderNote> notesList = firestoreMasterReminder.getNotes();

                                                                        FirestoreReminderNote noteToDelete = null;

                                                                        // Notes are matched by noteId alone. If several
                                                                        // match, only the last one is removed.
                                                                        for (int q = 0; q < notesList.size(); q++) {
                                                                            if (notesList.get(q).getNoteId() == noteIdFirst) {
                                                                                noteToDelete = notesList.get(q);
                                                                            }
                                                                        }

                                                                        if (noteToDelete != null) {
                                                                            notesList.remove(noteToDelete);
                                                                        }

                                                                        // The remaining notes keep the old reminder alive,
                                                                        // with its time moved to their earliest. Its
                                                                        // timestamp is computed from dateFrom because that
                                                                        // reminder still belongs to the old date.
                                                                        if (notesList.size() > 0) {
                                                                            List<String> timeList = new ArrayList<>();

                                                                            for (int q = 0; q < notesList.size(); q++) {
                                                                                final String timeForNewRemind = notesList.get(q).getTime();
                                                                                timeList.add(timeForNewRemind);
                                                                            }

                                                                            timeList.sort(new Comparator<String>() {
                                                                                @Override
                                                                                public int compare(String s1, String s2) {
                                                                                    return s1.compareToIgnoreCase(s2);
                                                                                }
                                                                            });

                                                                            final String finalTime = timeList.get(0);

                                                                            writes += 1;
                                                                            transaction.update(documentReferenceReminder,
                                                                                    "notes", notesList,
                                                                                    "time", finalTime,
                                                                                    "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateFrom, masterTimeZone, masterRemindersTime));
                                                                        } else {
                                                                            // The note was the last one, so the reminder
                                                                            // document is deleted. Its masterReminders entry for
                                                                            // dateFrom is removed from the source month by full
                                                                            // value.
                                                                            transaction.delete(documentReferenceReminder);

                                                                            List<MasterReminderMigrated> masterReminderList = monthNotesFrom.getMasterReminders();
                                                                            for (int n = 0; n < masterReminderList.size(); n++) {
                                                                                if (masterReminderList.get(n).getA().equals(dateFrom)) {
                                                                                    writes += 1;
                                                                                    transaction.update(documentReferenceMonthNotes, "masterReminders",
                                                                                            FieldValue.arrayRemove(masterReminderList.get(n)));
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    // Same target handling as above, for a note whose
                                                                    // old date had no master reminder listed.
                                                                    if (Utils.createRemind(timeTo, dateTo, masterTimeZone, masterRemindersTime)) {
                                                                        String reminderId = "";

                                                                        for (int masterReminderCount = 0; masterReminderCount < monthNotesTo.getMasterReminders().size(); masterReminderCount++) {
                                                                            if (monthNotesTo.getMasterReminders().get(masterReminderCount).getA().equals(dateTo)) {
                                                                                reminderId = monthNotesTo.getMasterReminders().get(masterReminderCount).getB();
                                                                            }
                                                                        }

                                                                        if (reminderId.length() > 0) {
                                                                            DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                                    .document(reminderId);
                                                                            DocumentSnapshot documentSnapshotMasterReminder = transaction.get(docRefMasterReminder);

                                                                            reads += 1;

                                                                            FirestoreMasterReminder firestoreMasterReminderTo = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                                                            if (firestoreMasterReminderTo != null) {
                                                                                List<FirestoreReminderNote> notesList = firestoreMasterReminderTo.getNotes();
                                                                                notesList.add(new FirestoreReminderNote(monthNotesFrom.getNotes().get(i).getA(), timeTo));

                                                                                List<String> timeList = new ArrayList<>();

                                                                                for (int q = 0; q < notesList.size(); q++) {
                                                                                    final String timeForNewRemind = notesList.get(q).getTime();
                                                                                    timeList.add(timeForNewRemind);
                                                                                }

                                                                                timeList.sort(new Comparator<String>() {
                                                                                    @Override
                                                                                    public int compare(String s1, String s2) {
                                                                                        return s1.compareToIgnoreCase(s2);
                                                                                    }
                                                                                });

                                                                                final String finalTime = timeList.get(0);

                                                                                writes += 1;
                                                                                transaction.update(docRefMasterReminder,
                                                                                        "notes", notesList,
                                                                                        "time", finalTime,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateTo, masterTimeZone, masterRemindersTime));
                                                                            }
                                                                        } else {
                                                                            DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                                    .document();

                                                                            List<FirestoreReminderNote> notesList = new ArrayList<>();

                                                                            FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                                            firestoreReminderNote.setNoteId(monthNotesFrom.getNotes().get(i).getA());
                                                                            firestoreReminderNote.setTime(timeTo);

                                                                            notesList.add(firestoreReminderNote);

                                                                            FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                                                            firestoreMasterReminder.setId(docRefMasterReminder.getId());
                                                                            firestoreMasterReminder.setMasterId(masterId);
                                                                            firestoreMasterReminder.setTime(timeTo);
                                                                            firestoreMasterReminder.setDate(dateTo);
                                                                            firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, masterRemindersTime));
                                                                            firestoreMasterReminder.setNotes(notesList);

                                                                            docId = docRefMasterReminder.getId();

                                                                            transaction.set(docRefMasterReminder, firestoreMasterReminder);

                                                                            writes += 1;
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "to late for remind");
                                                                    }
                                                                }
                                                            }

                                                            MasterReminderMigrated masterReminderMigrated;

                                                            // docId is non-empty only when a new master reminder
                                                            // document was created for dateTo. Only then does
                                                            // the target month gain a masterReminders entry,
                                                            // together with the note; a reminder that already
                                                            // existed for dateTo is already listed.
                                                            if (docId.length() > 0) {
                                                                masterReminderMigrated = new MasterReminderMigrated();
                                                                masterReminderMigrated.setA(dateTo);
                                                                masterReminderMigrated.setB(docId);

                                                                // When source and target month are one document, the
                                                                // note is added through documentReferenceMonthNotes;
                                                                // both references lead to the same path in that
                                                                // case.
                                                                if (monthYearFrom.equals(currentMonthYear)) {
                                                                    writes += 1;
                                                                    transaction.update(documentReferenceMonthNotes, "notes",
                                                                            FieldValue.arrayUnion(newNoteData),
                                                                            "masterReminders",
                                                                            FieldValue.arrayUnion(masterReminderMigrated));
                                                                } else {
                                                                    writes += 1;
                                                                    transaction.update(documentReferenceMonthNotesTo, "notes",
                                                                            FieldValue.arrayUnion(newNoteData),
                                                                            "masterReminders",
                                                                            FieldValue.arrayUnion(masterReminderMigrated));
                                                                }
                                                            } else {
                                                                if (monthYearFrom.equals(currentMonthYear)) {
                                                                    writes += 1;
                                                                    transaction.update(documentReferenceMonthNotes, "notes",
                                                                            FieldValue.arrayUnion(newNoteData));
                                                                } else {
                                                                    writes += 1;
                                                                    transaction.update(documentReferenceMonthNotesTo, "notes",
                                                                            FieldValue.arrayUnion(newNoteData));
                                                                }
                                                            }

                                                            // Both updates go to the client document and apply
                                                            // in order, so the old element is removed before the
                                                            // new one is added.
                                                            transaction.update(documentReferenceClient, "appointments", FieldValue.arrayRemove(oldAppointment));
                                                            transaction.update(documentReferenceClient, "appointments", FieldValue.arrayUnion(newAppointment));

                                                            // Each transfer gets its own document under the
                                                            // client's fcm collection. It has type "transfer",
                                                            // both dates and both times, and its own generated
                                                            // id inside it.
                                                            final DocumentReference firestoreClientFcm = firebaseFirestore.collection("clients")
                                                                    .document(clientFirestoreId).collection("fcm").document();

                                                            FirestoreClientNotification firestoreFcmMessage = new FirestoreClientNotification();
                                                            firestoreFcmMessage.setType("transfer");
                                                            firestoreFcmMessage.setId(firestoreClientFcm.getId());
                                                            firestoreFcmMessage.setMasterName(masterName);
                                                            firestoreFcmMessage.setTimeFrom(timeFrom);
                                                            firestoreFcmMessage.setTimeTo(timeTo);
                                                            firestoreFcmMessage.setDateFrom(dateFrom);
                                                            firestoreFcmMessage.setDateTo(dateTo);

                                                            transaction.set(firestoreClientFcm, firestoreFcmMessage);

                                                            // Counts the two appointment updates and the
                                                            // notification set.
                                                            writes += 3;

                                                            // A clientReminders entry belongs to this note when
                                                            // its A equals noteIdFirst. The moved note keeps
                                                            // that A, so the entry stays valid after the move. B
                                                            // and C are ids of documents in clients-reminders-2
                                                            // and clients-reminders-26; an empty id means there
                                                            // is no document in that collection.
                                                            if (monthNotesFrom.getClientReminders().size() > 0) {
                                                                for (int j2 = 0; j2 < monthNotesFrom.getClientReminders().size(); j2++) {
                                                                    if (monthNotesFrom.getClientReminders().get(j2).getA() == noteIdFirst) {
                                                                        boolean needClearReminder_ReminderId = false;
                                                                        boolean needClearReminder_ReminderId2 = false;

                                                                        if (monthNotesFrom.getClientReminders().get(j2).getB().length() > 0) {
                                                                            final DocumentReference documentReferenceReminder = firebaseFirestore.collection("clients-reminders-2")
                                                                                    .document(monthNotesFrom.getClientReminders().get(j2).getB());

                                                                            // Each collection uses one offset for both
                                                                            // createRemind and getFirestoreRemindersTimestamp:
                                                                            // 120 here and 26 * 60 for clients-reminders-26. The
                                                                            // two must stay equal. When createRemind returns
                                                                            // false, the document is deleted and its id is
                                                                            // cleared from the entry.
                                                                            if (!Utils.createRemind(timeTo, dateTo, masterTimeZone, 120)) {
                                                                                transaction.delete(documentReferenceReminder);
                                                                                needClearReminder_ReminderId = true;
                                                                            } else {
                                                                                writes += 1;
                                                                                transaction.update(documentReferenceReminder,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, 120),
                                                                                        "time", timeTo);
                                                                            }
                                                                        }

                                                                        if (monthNotesFrom.getClientReminders().get(j2).getC().length() > 0) {
                                                                            final DocumentReference documentReferenceReminder = firebaseFirestore.collection("clients-reminders-26")
                                                                                    .document(monthNotesFrom.getClientReminders().get(j2).getC());

                                                                            if (!Utils.createRemind(timeTo, dateTo, masterTimeZone, 26 * 60)) {
                                                                                transaction.delete(documentReferenceReminder);
                                                                                needClearReminder_ReminderId2 = true;
                                                                            } else {
                                                                                transaction.update(documentReferenceReminder,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, 26 * 60),
                                                                                        "time", timeTo);

                                                                                writes += 1;
                                                                            }
                                                                        }

                                                                        // The entry is rewritten by value. The old element
                                                                        // leaves the source month, and a copy with the
                                                                        // deleted id blanked goes into the target month (the
                                                                        // same document when the months match).
                                                                        if (needClearReminder_ReminderId && !needClearReminder_ReminderId2) {
                                                                            final ClientReminderMigrated oldReminderMigrated = monthNotesFrom.getClientReminders().get(j2);
                                                                            final ClientReminderMigrated newReminderMigrated = new ClientReminderMigrated();
                                                                            newReminderMigrated.setA(monthNotesFrom.getClientReminders().get(j2).getA());
                                                                            newReminderMigrated.setB("");
                                                                            newReminderMigrated.setC(monthNotesFrom.getClientReminders().get(j2).getC());

                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                    FieldValue.arrayRemove(oldReminderMigrated));

                                                                            writes += 1;

                                                                            if (monthYearFrom.equals(currentMonthYear)) {
                                                                                writes += 1;
                                                                                transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                        FieldValue.arrayUnion(newReminderMigrated));
                                                                            } else {
                                                                                writes += 1;
                                                                                transaction.update(documentReferenceMonthNotesTo, "clientReminders",
                                                                                        FieldValue.arrayUnion(newReminderMigrated));
                                                                            }

                                                                            Log.d("FS", "reminder document id changed 2");
                                                                        } else if (!needClearReminder_ReminderId && needClearReminder_ReminderId2) {
                                                                            // Same rewrite as above, with C blanked instead of
                                                                            // B.
                                                                            final ClientReminderMigrated oldReminderMigrated = monthNotesFrom.getClientReminders().get(j2);
                                                                            final ClientReminderMigrated newReminderMigrated = new ClientReminderMigrated();
                                                                            newReminderMigrated.setA(monthNotesFrom.getClientReminders().get(j2).getA());
                                                                            newReminderMigrated.setB(monthNotesFrom.getClientReminders().get(j2).getB());
                                                                            newReminderMigrated.setC("");

                                                                            writes += 1;

                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                    FieldValue.arrayRemove(oldReminderMigrated));

                                                                            if (monthYearFrom.equals(currentMonthYear)) {
                                                                                writes += 1;
                                                                                transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                        FieldValue.arrayUnion(newReminderMigrated));
                                                                            } else {
                                                                                writes += 1;
                                                                                transaction.update(documentReferenceMonthNotesTo, "clientReminders",
                                                                                        FieldValue.arrayUnion(newReminderMigrated));
                                                                            }

                                                                            Log.d("FS", "reminder document id changed 26");
                                                                        } else if (needClearReminder_ReminderId && needClearReminder_ReminderId2) {
                                                                            // Both reminder documents were deleted, so the entry
                                                                            // is dropped with no replacement.
                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                    FieldValue.arrayRemove(monthNotesFrom.getClientReminders().get(j2)));

                                                                            Log.d("FS", "reminder document id deleted");

                                                                            writes += 1;
                                                                        } else {
                                                                            // No id was cleared, so the entry only has to follow
                                                                            // the note into another month. Within one month it
                                                                            // is already correct.
                                                                            if (!monthYearFrom.equals(currentMonthYear)) {
                                                                                writes += 2;

                                                                                transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                        FieldValue.arrayRemove(monthNotesFrom.getClientReminders().get(j2)));
                                                                                transaction.update(documentReferenceMonthNotesTo, "clientReminders",
                                                                                        FieldValue.arrayUnion(monthNotesFrom.getClientReminders().get(j2)));
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // The client has no Firestore document. Master
                                                // reminders and the note move work as in the branch
                                                // above, but there is no appointment, client
                                                // notification or client reminder to update. Here
                                                // the moved note is added whatever the reminder
                                                // outcome.
                                                String docId = "";

                                                if (masterIsReminders) {
                                                    String oldReminderId = "";

                                                    for (int masterReminderCount = 0; masterReminderCount < monthNotesFrom.getMasterReminders().size(); masterReminderCount++) {
                                                        if (monthNotesFrom.getMasterReminders().get(masterReminderCount).getA().equals(dateFrom)) {
                                                            oldReminderId = monthNotesFrom.getMasterReminders().get(masterReminderCount).getB();
                                                        }
                                                    }

                                                    // Same old-reminder lookup by dateFrom as in the
                                                    // client branch.
                                                    if (oldReminderId.length() > 0) {
                                                        DocumentReference documentReferenceReminder = firebaseFirestore.collection("masters-reminders")
                                                                .document(oldReminderId);
                                                        DocumentSnapshot documentSnapshotReminder = transaction.get(documentReferenceReminder);

                                                        reads += 1;

                                                        FirestoreMasterReminder firestoreMasterReminder = documentSnapshotReminder.toObject(FirestoreMasterReminder.class);

                                                        if (Utils.createRemind(timeTo, dateTo, masterTimeZone, masterRemindersTime)) {
                                                            String reminderId = "";

                                                            for (int masterReminderCount = 0; masterReminderCount < monthNotesTo.getMasterReminders().size(); masterReminderCount++) {
                                                                if (monthNotesTo.getMasterReminders().get(masterReminderCount).getA().equals(dateTo)) {
                                                                    reminderId = monthNotesTo.getMasterReminders().get(masterReminderCount).getB();
                                                                }
                                                            }

                                                            if (reminderId.length() > 0) {
                                                                DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                        .document(reminderId);
                                                                DocumentSnapshot documentSnapshotMasterReminder = transaction.get(docRefMasterReminder);

                                                                reads += 1;

                                                                FirestoreMasterReminder firestoreMasterReminderTo = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                                                if (firestoreMasterReminderTo != null) {
                                                                    List<FirestoreReminderNote> notesList = firestoreMasterReminderTo.getNotes();
                                                                    notesList.add(new FirestoreReminderNote(monthNotesFrom.getNotes().get(i).getA(), timeTo));

                                                                    List<String> timeList = new ArrayList<>();

                                                                    for (int q = 0; q < notesList.size(); q++) {
                                                                        final String timeForNewRemind = notesList.get(q).getTime();
                                                                        timeList.add(timeForNewRemind);
                                                                    }

                                                                    timeList.sort(new Comparator<String>() {
                                                                        @Override
                                                                        public int compare(String s1, String s2) {
                                                                            return s1.compareToIgnoreCase(s2);
                                                                        }
                                                                    });

                                                                    final String finalTime = timeList.get(0);

                                                                    writes += 1;
                                                                    transaction.update(docRefMasterReminder,
                                                                            "notes", notesList,
                                                                            "time", finalTime,
                                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateTo, masterTimeZone, masterRemindersTime));
                                                                }
                                                            } else {
                                                                DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                        .document();

                                                                List<FirestoreReminderNote> notesList = new ArrayList<>();

                                                                FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                                firestoreReminderNote.setNoteId(monthNotesFrom.getNotes().get(i).getA());
                                                                firestoreReminderNote.setTime(timeTo);

                                                                notesList.add(firestoreReminderNote);

                                                                FirestoreMasterReminder firestoreMasterReminderToCreate = new FirestoreMasterReminder();
                                                                firestoreMasterReminderToCreate.setId(docRefMasterReminder.getId());
                                                                firestoreMasterReminderToCreate.setMasterId(masterId);
                                                                firestoreMasterReminderToCreate.setTime(timeTo);
                                                                firestoreMasterReminderToCreate.setDate(dateTo);
                                                                firestoreMasterReminderToCreate.setTimestamp(Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, masterRemindersTime));
                                                                firestoreMasterReminderToCreate.setNotes(notesList);

                                                                docId = docRefMasterReminder.getId();

                                                                transaction.set(docRefMasterReminder, firestoreMasterReminderToCreate);

                                                                writes += 1;
                                                            }
                                                        } else {
                                                            Log.d("FS", "to late for remind");
                                                        }

                                                        // Same removal from the old reminder as in the
                                                        // client branch: the reminder is shrunk, or deleted
                                                        // together with its masterReminders entry when it
                                                        // becomes empty.
                                                        if (firestoreMasterReminder != null) {
                                                            List<FirestoreReminderNote> notesList = firestoreMasterReminder.getNotes();

                                                            FirestoreReminderNote noteToDelete = null;

                                                            for (int q = 0; q < notesList.size(); q++) {
                                                                if (notesList.get(q).getNoteId() == noteIdFirst) {
                                                                    noteToDelete = notesList.get(q);
                                                                }
                                                            }

                                                            if (noteToDelete != null) {
                                                                notesList.remove(noteToDelete);
                                                            }

                                                            if (notesList.size() > 0) {
                                                                List<String> timeList = new ArrayList<>();

                                                                for (int q = 0; q < notesList.size(); q++) {
                                                                    final String timeForNewRemind = notesList.get(q).getTime();
                                                                    timeList.add(timeForNewRemind);
                                                                }

                                                                timeList.sort(new Comparator<String>() {
                                                                    @Override
                                                                    public int compare(String s1, String s2) {
                                                                        return s1.compareToIgnoreCase(s2);
                                                                    }
                                                                });

                                                                final String finalTime = timeList.get(0);

                                                                writes += 1;
                                                                transaction.update(documentReferenceReminder,
                                                                        "notes", notesList,
                                                                        "time", finalTime,
                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateFrom, masterTimeZone, masterRemindersTime));
                                                            } else {
                                                                transaction.delete(documentReferenceReminder);

                                                                List<MasterReminderMigrated> masterReminderList = monthNotesFrom.getMasterReminders();
                                                                for (int n = 0; n < masterReminderList.size(); n++) {
                                                                    if (masterReminderList.get(n).getA().equals(dateFrom)) {
                                                                        writes += 1;
                                                                        transaction.update(documentReferenceMonthNotes, "masterReminders",
                                                                                FieldValue.arrayRemove(masterReminderList.get(n)));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // Same target-date handling for a note whose old
                                                        // date had no master reminder.
                                                        if (Utils.createRemind(timeTo, dateTo, masterTimeZone, masterRemindersTime)) {
                                                            String reminderId = "";

                                                            for (int masterReminderCount = 0; masterReminderCount < monthNotesTo.getMasterReminders().size(); masterReminderCount++) {
                                                                if (monthNotesTo.getMasterReminders().get(masterReminderCount).getA().equals(dateTo)) {
                                                                    reminderId = monthNotesTo.getMasterReminders().get(masterReminderCount).getB();
                                                                }
                                                            }

                                                            if (reminderId.length() > 0) {
                                                                DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                        .document(reminderId);
                                                                DocumentSnapshot documentSnapshotMasterReminder = transaction.get(docRefMasterReminder);

                                                                reads += 1;

                                                                FirestoreMasterReminder firestoreMasterReminderTo = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                                                if (firestoreMasterReminderTo != null) {
                                                                    List<FirestoreReminderNote> notesList = firestoreMasterReminderTo.getNotes();
                                                                    notesList.add(new FirestoreReminderNote(monthNotesFrom.getNotes().get(i).getA(), timeTo));

                                                                    List<String> timeList = new ArrayList<>();

                                                                    for (int q = 0; q < notesList.size(); q++) {
                                                                        final String timeForNewRemind = notesList.get(q).getTime();
                                                                        timeList.add(timeForNewRemind);
                                                                    }

                                                                    timeList.sort(new Comparator<String>() {
                                                                        @Override
                                                                        public int compare(String s1, String s2) {
                                                                            return s1.compareToIgnoreCase(s2);
                                                                        }
                                                                    });

                                                                    final String finalTime = timeList.get(0);

                                                                    writes += 1;
                                                                    transaction.update(docRefMasterReminder,
                                                                            "notes", notesList,
                                                                            "time", finalTime,
                                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateTo, masterTimeZone, masterRemindersTime));
                                                                }
                                                            } else {
                                                                DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                        .document();

                                                                List<FirestoreReminderNote> notesList = new ArrayList<>();

                                                                FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                                firestoreReminderNote.setNoteId(monthNotesFrom.getNotes().get(i).getA());
                                                                firestoreReminderNote.setTime(timeTo);

                                                                notesList.add(firestoreReminderNote);

                                                                FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                                                firestoreMasterReminder.setId(docRefMasterReminder.getId());
                                                                firestoreMasterReminder.setMasterId(masterId);
                                                                firestoreMasterReminder.setTime(timeTo);
                                                                firestoreMasterReminder.setDate(dateTo);
                                                                firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, masterRemindersTime));
                                                                firestoreMasterReminder.setNotes(notesList);

                                                                docId = docRefMasterReminder.getId();

                                                                transaction.set(docRefMasterReminder, firestoreMasterReminder);

                                                                writes += 1;
                                                            }
                                                        } else {
                                                            Log.d("FS", "to late for remind");
                                                        }
                                                    }
                                                }

                                                MasterReminderMigrated masterReminderMigrated;

                                                // The target month gains a masterReminders entry
                                                // only when a new reminder document was created.
                                                if (docId.length() > 0) {
                                                    masterReminderMigrated = new MasterReminderMigrated();
                                                    masterReminderMigrated.setA(dateTo);
                                                    masterReminderMigrated.setB(docId);

                                                    if (monthYearFrom.equals(currentMonthYear)) {
                                                        writes += 1;
                                                        transaction.update(documentReferenceMonthNotes, "notes",
                                                                FieldValue.arrayUnion(newNoteData),
                                                                "masterReminders",
                                                                FieldValue.arrayUnion(masterReminderMigrated));
                                                    } else {
                                                        writes += 1;
                                                        transaction.update(documentReferenceMonthNotesTo, "notes",
                                                                FieldValue.arrayUnion(newNoteData),
                                                                "masterReminders",
                                                                FieldValue.arrayUnion(masterReminderMigrated));
                                                    }
                                                } else {
                                                    if (monthYearFrom.equals(currentMonthYear)) {
                                                        writes += 1;
                                                        transaction.update(documentReferenceMonthNotes, "notes",
                                                                FieldValue.arrayUnion(newNoteData));
                                                    } else {
                                                        writes += 1;
                                                        transaction.update(documentReferenceMonthNotesTo, "notes",
                                                                FieldValue.arrayUnion(newNoteData));
                                                    }
                                                }
                                            }

                                            // The old entries are removed after the moved note was
                                            // added. Updates queued for one document apply in the
                                            // order given. arrayRemove matches whole elements, so
                                            // removing oldNoteData leaves newNoteData in place as
                                            // long as B, C or D differ between source and target.
                                            writes += 2;

                                            transaction.update(documentReferenceMonthNotes, "notes",
                                                    FieldValue.arrayRemove(oldNoteData));
                                            // The empty target note is removed by its full value,
                                            // as read in this run. A field change made by someone
                                            // else would make the check above fail first.
                                            transaction.update(documentReferenceMonthNotesTo, "notes",
                                                    FieldValue.arrayRemove(monthNotesTo.getNotes().get(j)));

                                            // Unless deleteNoteTransfer is set, the source slot is
                                            // refilled with an empty note under the new id. It
                                            // keeps the source's B, C, D and H, has E set to 0,
                                            // and every other field is empty or 0.
                                            if (!deleteNoteTransfer) {
                                                NoteMigrated newDragNote = new NoteMigrated();
                                                newDragNote.setA(newNoteId);
                                                newDragNote.setB(monthNotesFrom.getNotes().get(i).getB());
                                                newDragNote.setC(monthNotesFrom.getNotes().get(i).getC());
                                                newDragNote.setD(monthNotesFrom.getNotes().get(i).getD());
                                                newDragNote.setE(0);
                                                newDragNote.setF("");
                                                newDragNote.setG("");
                                                newDragNote.setH(monthNotesFrom.getNotes().get(i).isH());
                                                newDragNote.setI("");
                                                newDragNote.setJ("");
                                                newDragNote.setK(0);
                                                newDragNote.setL(0);
                                                newDragNote.setM(0);
                                                newDragNote.setN(0);

                                                transaction.update(documentReferenceMonthNotes, "notes",
                                                        FieldValue.arrayUnion(newDragNote));

                                                // Written only together with the empty note. The
                                                // notes document's lastId then equals the id just
                                                // used.
                                                transaction.update(documentReferenceNotes, "lastId", newNoteId);

                                                writes += 2;
                                            }

                                            // Saloon notification of type "new_transfer_for_you".
                                            // It carries the schedule master's token
                                            // (finalMasterToken) and the services string. It is
                                            // written for every transfer that passed both checks,
                                            // with or without a client document.
                                            final DocumentReference firestoreMasterFcm = firebaseFirestore.collection("saloons")
                                                    .document(mSaloonModel.getSaloon().getId()).collection("fcm").document();

                                            FirestoreSaloonNotification firestoreFcmMessageOwner = new FirestoreSaloonNotification();

                                            firestoreFcmMessageOwner.setId(firestoreMasterFcm.getId());
                                            firestoreFcmMessageOwner.setSaloonId(mSaloonModel.getSaloon().getId());
                                            firestoreFcmMessageOwner.setType("new_transfer_for_you");
                                            firestoreFcmMessageOwner.setFcmToken(finalMasterToken);
                                            firestoreFcmMessageOwner.setAndroid(finalMasterFcmIsAndroid);
                                            firestoreFcmMessageOwner.setEditorName(mMasterModel.getName());
                                            firestoreFcmMessageOwner.setClientName(clientName);
                                            firestoreFcmMessageOwner.setTransferFromDate(dateFrom);
                                            firestoreFcmMessageOwner.setTransferFromTime(timeFrom);
                                            firestoreFcmMessageOwner.setTransferToDate(dateTo);
                                            firestoreFcmMessageOwner.setTransferToTime(timeTo);
                                            firestoreFcmMessageOwner.setNoteServices(finalSelectedServices);

                                            transaction.set(firestoreMasterFcm, firestoreFcmMessageOwner);

                                            writes += 1;

                                            // The owner gets a second notification only when
                                            // neither mMasterModel nor masterId is the saloon's
                                            // owner id.
                                            if (!isEditor && !isOwner) {
                                                //send data to owner
                                                final DocumentReference firestoreOwnerFcm = firebaseFirestore.collection("saloons")
                                                        .document(mSaloonModel.getSaloon().getId()).collection("fcm").document();

                                                FirestoreSaloonNotification firestoreFcmMessageMaster = new FirestoreSaloonNotification();

                                                firestoreFcmMessageMaster.setId(firestoreOwnerFcm.getId());
                                                firestoreFcmMessageMaster.setSaloonId(mSaloonModel.getSaloon().getId());
                                                firestoreFcmMessageMaster.setType("new_transfer_in_master");
                                                firestoreFcmMessageMaster.setFcmToken(finalOwnerToken);
                                                firestoreFcmMessageMaster.setAndroid(finalOwnerFcmIsAndroid);
                                                firestoreFcmMessageMaster.setEditorName(mMasterModel.getName());
                                                firestoreFcmMessageMaster.setHolderName(masterName);
                                                firestoreFcmMessageMaster.setClientName(clientName);
                                                firestoreFcmMessageMaster.setTransferFromDate(dateFrom);
                                                firestoreFcmMessageMaster.setTransferFromTime(timeFrom);
                                                firestoreFcmMessageMaster.setTransferToDate(dateTo);
                                                firestoreFcmMessageMaster.setTransferToTime(timeTo);
                                                firestoreFcmMessageMaster.setNoteServices(finalSelectedServices);

                                                transaction.set(firestoreOwnerFcm, firestoreFcmMessageMaster);

                                                writes += 1;
                                            }
                                        } else {
                                            Log.d("FS", "ERROR: NOTE TO WAS CHANGED");
                                            noteTransferChangeError = true;
                                        }

                                        // Reaching this point means the source note was found too,
                                        // so this sets the same flag as the outer branch.
                                        Log.d("FS", "NOTE TO IS EXISTS");
                                        noteTransferIsExists = true;
                                    }
                                }
                            } else {
                                // The source changed, so no write is queued and the success
                                // listener shows the change alert.
                                Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                noteTransferChangeError = true;
                            }

                            // Set whenever a note whose A equals noteIdFirst exists in the source
                            // month, whether or not it matched. It stays false when a month
                            // document or the notes document is missing, or when no such note
                            // exists; the success listener then shows the not-exists alert. If the
                            // source note exists but the target month has no note whose A equals
                            // noteIdSecond, neither flag signals a problem, the transaction
                            // commits no writes and no alert is shown.
                            Log.d("FS", "NOTE IS EXISTS");
                            noteTransferIsExists = true;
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
                cancelTransferNoteState();

                // A missing source note takes precedence over a change error. The transfer state
                // is cancelled before either alert appears.
                if (!noteTransferIsExists) {
                    showAlertNoteNotExistsError();
                } else {
                    if (noteTransferChangeError) {
                        noteTransferChangeError = false;
                        showAlertNoteChangeError();
                    }
                }

                // Stored totals grow by this call's counts. A failed transaction adds nothing.
                int readsResult = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0) + reads;
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", readsResult).apply();

                int writesResult = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0) + writes;
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writesResult).apply();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Any failure, including an exception thrown inside apply, ends in the same
                // generic toast. The transfer state is cancelled just as on success.
                Log.d("FS", "Transaction failure.", e);

                hideLoading();
                cancelTransferNoteState();

                Toast.makeText(
                        context,
                        context.getString(R.string.toast_error_occurred),
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }
}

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
import com.sollatix.checkinbeauty.firestore.FirestoreClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreClientReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreReminderNote;
import com.sollatix.checkinbeauty.firestore.FirestoreSaloonNotification;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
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
 * Dialog that saves a master's changes to one note of the month's notes document. Every Firestore
 * change is made in a single transaction, and each change happens only if the stored note still
 * matches what the dialog loaded.
 */
public class NoteEmptyDialogFragment extends DialogFragment {
    private Context context;
    private Note note;
    private FirebaseFirestore firebaseFirestore;
    private MasterModel mMasterModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonModel mSaloonModel;
    private NotesModel mNotesModel;
    private ServicesModel mServicesModel;
    private SharedPreferences sharedPreferencesMaster;

    /**
     * reads and writes count the Firestore operations of one save. They are added to the totals in
     * shared preferences when the transaction succeeds.
     */
    private int noteId = 0, selectedClientId = 0, personalEvent = 0, income = 0, tips = 0,
            expenses = 0, reads = 0, writes = 0;
    /**
     * timestamp, savedTime and date hold the note's B, C and D as the dialog loaded them. The
     * transaction compares them with the stored note to detect a concurrent change.
     */
    private long timestamp = 0;
    private boolean onlineState = false, timeError = false, noteChangeError = false, noteIsExists = false;
    private String date = "", savedTime = "", selectedTime = "", clientFirestoreId = "", monthYear = "",
            selectedClientName = "", serviceTime = "00:00";
    /**
     * The services picked in the dialog. Each id is linked to the note as a new selected-service
     * entry in the services document.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();

    /**
     * Saves the note in one of three ways. With isNewClient, a client is created and linked to the
     * note. With selectedClientId above 0, an existing client is linked. Otherwise no client is
     * involved and only time, online state, service time and personal event change. newService,
     * when not empty, is also added as a new service.
     */
    private void updateNote(boolean isNewClient, String clientName, String clientPhone,
                            String clientComment, String noteComment, String newService) {
        showLoading();
        // These counters and flags are fields because the transaction function writes them and the
        // success listener reads them afterwards. They are reset here so that a previous save's
        // result does not carry over.
        reads = 0;
        writes = 0;

        noteChangeError = false;
        noteIsExists = false;
        boolean updateFcmToOwner = false, ownerFcmTokenIsAndroid = false;
        String ownerFcmToken = "", noteServices = "";

        // A saloon master who is not the owner notifies the owner about the appointment
        if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0
                && !mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId())) {

            updateFcmToOwner = true;

            // If several masters match the owner id, the last one wins. If none matches, the token
            // stays empty and isAndroid stays false, and the notification below is still written
            // with those values.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                    ownerFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                    ownerFcmTokenIsAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
                }
            }

            // This text is built only for the owner notification. Otherwise noteServices stays "".
            // For example, newService "Cut" with two selected ids whose B values are "Dye" and
            // "Wash" gives "Cut\nDye\nWash". newService is always followed by a newline.
            StringBuilder stringBuilder = new StringBuilder();
            if (newService.length() > 0 || selectedServicesIds.size() > 0) {
                if (newService.length() > 0) {
                    stringBuilder.append(newService).append("\n");
                }
                if (selectedServicesIds.size() > 0) {
                    for (int i = 0; i < selectedServicesIds.size(); i++) {
                        for (int j = 0; j < mServicesModel.getServicesMigrated().getServices().size(); j++) {
                            if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(j).getA()) {
                                stringBuilder.append(mServicesModel.getServicesMigrated().getServices().get(j).getB());
                                // The newline is added only between selected services, so no
                                // newline follows the last one.
                                if (i < selectedServicesIds.size() - 1) {
                                    stringBuilder.append("\n");
                                }
                            }
                        }
                    }
                }
            }
            noteServices = stringBuilder.toString();
        }

        // All three documents live under the current master. monthYear selects the per-month notes
        // document that holds the note.
        DocumentReference documentReferenceClients = firebaseFirestore
                .collection("masters").document(mMasterModel.getId())
                .collection("database").document("clients");

        DocumentReference documentReferenceServices = firebaseFirestore
                .collection("masters").document(mMasterModel.getId())
                .collection("database").document("services");

        DocumentReference documentReferenceMonthNotes = firebaseFirestore
                .collection("masters").document(mMasterModel.getId())
                .collection("database").document("notes")
                .collection("notes").document(monthYear);

        // An anonymous class can only capture effectively final locals, and these four are
        // reassigned above, so final copies are made.
        boolean finalUpdateFcmToOwner = updateFcmToOwner;
        String finalOwnerFcmToken = ownerFcmToken;
        boolean finalOwnerFcmTokenIsAndroid = ownerFcmTokenIsAndroid;
        String finalNoteServices = noteServices;
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                // Firestore requires every read in a transaction to come before its first write.
                // Each branch therefore does all its get calls, including the reminder read below,
                // before any update or set.
                if (isNewClient) {
                    DocumentSnapshot clientsSnapshot = transaction.get(documentReferenceClients);
                    DocumentSnapshot monthNotesSnapshot = transaction.get(documentReferenceMonthNotes);
                    DocumentSnapshot servicesSnapshot = transaction.get(documentReferenceServices);

                    ClientsMigrated clientMigrateds = clientsSnapshot.toObject(ClientsMigrated.class);
                    MonthNotesMigrated monthNotesMigrated = monthNotesSnapshot.toObject(MonthNotesMigrated.class);
                    ServicesMigrated servicesMigrateds = servicesSnapshot.toObject(ServicesMigrated.class);

                    reads = reads + 3;
                    if (clientMigrateds != null && monthNotesMigrated != null) {
                        // Only a note whose A equals noteId is handled. If none matches, or a
                        // needed document is missing, noteIsExists stays false and the not-found
                        // alert is shown.
                        for (int i = 0; i < monthNotesMigrated.getNotes().size(); i++) {
                            if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {
                                // The note is only updated if nobody changed it since it was loaded
                                if (monthNotesMigrated.getNotes().get(i).getE() == 0
                                        && monthNotesMigrated.getNotes().get(i).getF().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getG().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getB() == timestamp
                                        && monthNotesMigrated.getNotes().get(i).getC().equals(savedTime)
                                        && monthNotesMigrated.getNotes().get(i).getD().equals(date)) {

                                    // The new client takes clientLastId + 1. For example,
                                    // clientLastId 41 gives 42, and 42 is written back as
                                    // clientLastId. Because the clients document was read in this
                                    // transaction, Firestore retries the transaction if another
                                    // writer changes it before commit.
                                    int lastClientId = clientMigrateds.getClientLastId() + 1;
                                    ClientMigrated clientMigrated = new ClientMigrated();
                                    clientMigrated.setA(lastClientId);
                                    clientMigrated.setB(1);
                                    clientMigrated.setC("");
                                    clientMigrated.setD(clientName);
                                    clientMigrated.setE(clientPhone);
                                    clientMigrated.setF(clientComment);
                                    clientMigrated.setG("");
                                    clientMigrated.setH("");
                                    clientMigrated.setI("");
                                    clientMigrated.setJ("");
                                    clientMigrated.setK("");
                                    clientMigrated.setL("");
                                    clientMigrated.setM(false);

                                    NoteMigrated oldNote = monthNotesMigrated.getNotes().get(i);

                                    NoteMigrated newNote = new NoteMigrated();
                                    newNote.setA(monthNotesMigrated.getNotes().get(i).getA());
                                    newNote.setB(monthNotesMigrated.getNotes().get(i).getB());
                                    newNote.setC(selectedTime);
                                    newNote.setD(date);
                                    newNote.setE(lastClientId);
                                    newNote.setF("");
                                    newNote.setG("");
                                    newNote.setH(false);
                                    newNote.setI(serviceTime);
                                    newNote.setJ(noteComment);
                                    newNote.setK(personalEvent);
                                    newNote.setL(income);
                                    newNote.setM(tips);
                                    newNote.setN(expenses);

                                    String masterReminder = "";
                                    // A master reminder is created only when the master has
                                    // reminders enabled and mNotesModel is not null. When
                                    // Utils.createRemind returns false, only a log line is written
                                    // and the note is saved without a reminder.
                                    if (mMasterModel.isReminders() && mNotesModel != null) {
                                        if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                            String reminderId = "";
                                            // masterReminders maps a date (A) to a reminder
                                            // document id (B). If several entries have the same
                                            // date, the last one wins.
                                            for (int i1 = 0; i1 < monthNotesMigrated.getMasterReminders().size(); i1++) {
                                                if (monthNotesMigrated.getMasterReminders().get(i1).getA().equals(date)) {
                                                    reminderId = monthNotesMigrated.getMasterReminders().get(i1).getB();
                                                }
                                            }
                                            if (reminderId.length() > 0) {
                                                DocumentReference documentReference = firebaseFirestore
                                                        .collection("masters-reminders").document(reminderId);
                                                // This read still precedes every write in the
                                                // transaction, so it keeps the reads-before-writes
                                                // order.
                                                DocumentSnapshot snapshot = transaction.get(documentReference);
                                                reads = reads + 1;

                                                FirestoreMasterReminder firestoreMasterReminder = snapshot.toObject(FirestoreMasterReminder.class);
                                                // If the reminder document no longer exists, nothing
                                                // is written for it. masterReminder stays empty, so
                                                // only the note itself is updated below.
                                                if (firestoreMasterReminder != null) {
                                                    List<FirestoreReminderNote> reminderNoteList = firestoreMasterReminder.getNotes();
                                                    reminderNoteList.add(new FirestoreReminderNote(monthNotesMigrated.getNotes().get(i).getA(), selectedTime));

                                                    List<String> timeList = new ArrayList<>();
                                                    for (int i1 = 0; i1 < reminderNoteList.size(); i1++) {
                                                        timeList.add(reminderNoteList.get(i1).getTime());
                                                    }
                                                    // The reminder keeps the earliest time among its
                                                    // notes. For example, "14:00", "09:30" and "08:15"
                                                    // sort to "08:15" first. String order matches clock
                                                    // order only while times are zero-padded "HH:mm".
                                                    timeList.sort(new Comparator<String>() {
                                                        @Override
                                                        public int compare(String lhs, String rhs) {
                                                            return lhs.compareToIgnoreCase(rhs);
                                                        }
                                                    });

                                                    // The list is never empty here because this note's
                                                    // entry was just added.
                                                    String time = timeList.get(0);

                                                    writes = writes + 1;
                                                    // The whole notes list replaces the stored field.
                                                    // time and timestamp are recomputed from the
                                                    // earliest time, not from selectedTime.
                                                    transaction.update(documentReference, "notes", reminderNoteList,
                                                            "time", time, "timestamp", Utils.getFirestoreRemindersTimestamp(time, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                }
                                            } else {
                                                // document() with no path creates a new id on the
                                                // client. The id can therefore be stored inside the
                                                // reminder and in masterReminders before the commit.
                                                DocumentReference documentReference = firebaseFirestore
                                                        .collection("masters-reminders").document();

                                                List<FirestoreReminderNote> reminderNotes = new ArrayList<>();
                                                FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                firestoreReminderNote.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                                firestoreReminderNote.setTime(selectedTime);
                                                reminderNotes.add(firestoreReminderNote);

                                                FirestoreMasterReminder masterReminder1 = new FirestoreMasterReminder();
                                                masterReminder1.setId(documentReference.getId());
                                                masterReminder1.setMasterId(mMasterModel.getId());
                                                masterReminder1.setTime(selectedTime);
                                                masterReminder1.setDate(date);
                                                masterReminder1.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                masterReminder1.setNotes(reminderNotes);

                                                masterReminder = documentReference.getId();
                                                transaction.set(documentReference, masterReminder1);
                                                writes = writes + 1;
                                            }
                                        } else {
                                            Log.d("FS", "to late for remind");
                                        }
                                    }

                                    // masterReminder is non-empty only when a new reminder
                                    // document was created above. Only then is the date-to-id pair
                                    // added, and the lookup above uses it to reuse this reminder
                                    // for later notes on the same date.
                                    if (masterReminder.length() > 0) {
                                        MasterReminderMigrated reminderMigrated = new MasterReminderMigrated();
                                        reminderMigrated.setA(date);
                                        reminderMigrated.setB(masterReminder);
                                        writes = writes + 1;
                                        // The stored note is replaced by adding newNote here and
                                        // removing oldNote further down. arrayRemove drops only an
                                        // element equal to oldNote as it was read. newNote always
                                        // differs from it, because its E is lastClientId while the
                                        // guard required E == 0, so the later remove cannot take
                                        // the new entry with it.
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote),
                                                "masterReminders", FieldValue.arrayUnion(reminderMigrated));
                                    } else {
                                        writes = writes + 1;
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                                    }

                                    if (newService.length() > 0 || selectedServicesIds.size() > 0) {
                                        if (servicesMigrateds != null) {
                                            if (selectedServicesIds.size() > 0) {

                                                // Selected-service ids are handed out consecutively
                                                // after selectedServiceLastId. For example, with
                                                // selectedServiceLastId 10 and three selected ids,
                                                // the entries get 11, 12 and 13, and
                                                // lastSelectedServiceId becomes 11 + 3 - 1 = 13.
                                                int lastSelectedServiceId = servicesMigrateds.getSelectedServiceLastId() + 1;

                                                List<SelectedServiceMigrated> selectedServices = new ArrayList<>();

                                                for (int j = 0; j < selectedServicesIds.size(); j++) {
                                                    SelectedServiceMigrated selectedServices1 = new SelectedServiceMigrated();
                                                    selectedServices1.setA(lastSelectedServiceId + j);
                                                    selectedServices1.setB(selectedServicesIds.get(j));
                                                    selectedServices1.setC(monthNotesMigrated.getNotes().get(i).getA());
                                                    selectedServices.add(selectedServices1);
                                                }

                                                lastSelectedServiceId = lastSelectedServiceId + selectedServices.size() - 1;

                                                if (newService.length() > 0) {
                                                    // The new service takes serviceLastId + 1, and its
                                                    // selected-service entry takes the id after the last
                                                    // one above. In the example, that is 14, which is
                                                    // then written as selectedServiceLastId.
                                                    int serviceLastId = servicesMigrateds.getServiceLastId() + 1;

                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(newService);
                                                    service.setC("");
                                                    service.setD(0);

                                                    lastSelectedServiceId = lastSelectedServiceId + 1;

                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(lastSelectedServiceId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(monthNotesMigrated.getNotes().get(i).getA());
                                                    selectedServices.add(selectedService);

                                                    writes = writes + 1;
                                                    // toArray() is passed as varargs, so each
                                                    // SelectedServiceMigrated becomes its own array
                                                    // element rather than one nested list.
                                                    transaction.update(documentReferenceServices, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", lastSelectedServiceId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                } else {
                                                    writes = writes + 1;
                                                    transaction.update(documentReferenceServices, "selectedServiceLastId", lastSelectedServiceId,
                                                            "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                }
                                            } else {
                                                if (newService.length() > 0) {
                                                    int serviceLastId = servicesMigrateds.getServiceLastId() + 1;

                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(newService);
                                                    service.setC("");
                                                    service.setD(0);

                                                    // Without selected services, the new service's entry
                                                    // alone takes selectedServiceLastId + 1. For
                                                    // example, 10 gives 11, which is written back.
                                                    int selectedServiceLastId = servicesMigrateds.getSelectedServiceLastId() + 1;
                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(selectedServiceLastId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(monthNotesMigrated.getNotes().get(i).getA());

                                                    writes = writes + 1;
                                                    transaction.update(documentReferenceServices, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", selectedServiceLastId, "selectedServices", FieldValue.arrayUnion(selectedService));
                                                }
                                            }
                                        }
                                    }

                                    // oldNote is the exact object read in this transaction, so the
                                    // remove matches the stored element.
                                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(oldNote));
                                    transaction.update(documentReferenceClients, "clientLastId", lastClientId, "clients", FieldValue.arrayUnion(clientMigrated));
                                    writes = writes + 2;

                                    // The owner notification is written in the same transaction.
                                    // It therefore exists only if the note update commits.
                                    if (finalUpdateFcmToOwner) {
                                        DocumentReference reference = firebaseFirestore
                                                .collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification = new FirestoreSaloonNotification();
                                        notification.setId(reference.getId());
                                        notification.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification.setType("new_appointment_in_master_self");
                                        notification.setFcmToken(finalOwnerFcmToken);
                                        notification.setAndroid(finalOwnerFcmTokenIsAndroid);
                                        notification.setHolderName(mMasterModel.getName());
                                        // The new client's name comes from the dialog input. The
                                        // existing-client branch uses selectedClientName instead.
                                        notification.setClientName(clientName);
                                        notification.setNoteDate(date);
                                        notification.setNoteTime(selectedTime);
                                        notification.setNoteServices(finalNoteServices);
                                        transaction.set(reference, notification);
                                        writes = writes + 1;
                                    }
                                } else {
                                    Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                    noteChangeError = true;
                                }
                                // noteIsExists is set even when the guard failed. The success
                                // listener then shows the change alert rather than the not-found
                                // alert.
                                Log.d("FS", "NOTE IS EXISTS");
                                noteIsExists = true;
                            }
                        }
                    }
                } else if (selectedClientId > 0) {
                    DocumentSnapshot monthNotesSnapshot = transaction.get(documentReferenceMonthNotes);
                    DocumentSnapshot servicesSnapshot = transaction.get(documentReferenceServices);

                    MonthNotesMigrated monthNotesMigrated = monthNotesSnapshot.toObject(MonthNotesMigrated.class);
                    ServicesMigrated servicesMigrateds = servicesSnapshot.toObject(ServicesMigrated.class);

                    reads = reads + 2;
                    if (monthNotesMigrated != null) {
                        for (int i = 0; i < monthNotesMigrated.getNotes().size(); i++) {
                            if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {
                                // Same guard as for a new client: the note must still have E 0,
                                // empty F and G, and B, C and D equal to timestamp, savedTime and
                                // date.
                                if (monthNotesMigrated.getNotes().get(i).getE() == 0
                                        && monthNotesMigrated.getNotes().get(i).getF().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getG().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getB() == timestamp
                                        && monthNotesMigrated.getNotes().get(i).getC().equals(savedTime)
                                        && monthNotesMigrated.getNotes().get(i).getD().equals(date)) {

                                    NoteMigrated oldNote = monthNotesMigrated.getNotes().get(i);

                                    NoteMigrated newNote = new NoteMigrated();
                                    newNote.setA(monthNotesMigrated.getNotes().get(i).getA());
                                    newNote.setB(monthNotesMigrated.getNotes().get(i).getB());
                                    newNote.setC(selectedTime);
                                    newNote.setD(monthNotesMigrated.getNotes().get(i).getD());
                                    newNote.setE(selectedClientId);
                                    newNote.setF(clientFirestoreId);
                                    newNote.setG("");
                                    // H is true exactly when the linked client has a Firestore id.
                                    if  (clientFirestoreId.length() > 0) {
                                        newNote.setH(true);
                                    } else {
                                        newNote.setH(false);
                                    }
                                    newNote.setI(serviceTime);
                                    newNote.setJ(noteComment);
                                    newNote.setK(personalEvent);
                                    newNote.setL(income);
                                    newNote.setM(tips);
                                    newNote.setN(expenses);

                                    String masterReminder = "";
                                    // This branch also skips the master reminder when timeError is
                                    // set.
                                    if (!timeError && mMasterModel.isReminders() && mNotesModel != null) {
                                        if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                            String reminderId = "";
                                            for (int i1 = 0; i1 < monthNotesMigrated.getMasterReminders().size(); i1++) {
                                                if (monthNotesMigrated.getMasterReminders().get(i1).getA().equals(date)) {
                                                    reminderId = monthNotesMigrated.getMasterReminders().get(i1).getB();
                                                }
                                            }
                                            if (reminderId.length() > 0) {
                                                DocumentReference documentReference = firebaseFirestore
                                                        .collection("masters-reminders").document(reminderId);
                                                DocumentSnapshot snapshot = transaction.get(documentReference);
                                                reads = reads + 1;

                                                FirestoreMasterReminder firestoreMasterReminder = snapshot.toObject(FirestoreMasterReminder.class);
                                                if (firestoreMasterReminder != null) {
                                                    List<FirestoreReminderNote> reminderNoteList = firestoreMasterReminder.getNotes();
                                                    reminderNoteList.add(new FirestoreReminderNote(monthNotesMigrated.getNotes().get(i).getA(), selectedTime));

                                                    List<String> timeList = new ArrayList<>();
                                                    for (int i1 = 0; i1 < reminderNoteList.size(); i1++) {
                                                        timeList.add(reminderNoteList.get(i1).getTime());
                                                    }
                                                    timeList.sort(new Comparator<String>() {
                                                        @Override
                                                        public int compare(String lhs, String rhs) {
                                                            return lhs.compareToIgnoreCase(rhs);
                                                        }
                                                    });

                                                    String time = timeList.get(0);

                                                    writes = writes + 1;
                                                    transaction.update(documentReference, "notes", reminderNoteList,
                                                            "time", time, "timestamp", Utils.getFirestoreRemindersTimestamp(time, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                }
                                            } else {
                                                DocumentReference documentReference = firebaseFirestore
                                                        .collection("masters-reminders").document();

                                                List<FirestoreReminderNote> reminderNotes = new ArrayList<>();
                                                FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                firestoreReminderNote.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                                firestoreReminderNote.setTime(selectedTime);
                                                reminderNotes.add(firestoreReminderNote);

                                                FirestoreMasterReminder masterReminder1 = new FirestoreMasterReminder();
                                                masterReminder1.setId(documentReference.getId());
                                                masterReminder1.setMasterId(mMasterModel.getId());
                                                masterReminder1.setTime(selectedTime);
                                                masterReminder1.setDate(date);
                                                masterReminder1.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                masterReminder1.setNotes(reminderNotes);

                                                masterReminder = documentReference.getId();
                                                transaction.set(documentReference, masterReminder1);
                                                writes = writes + 1;
                                            }
                                        } else {
                                            Log.d("FS", "to late for remind");
                                        }
                                    }

                                    if (masterReminder.length() > 0) {
                                        MasterReminderMigrated reminderMigrated = new MasterReminderMigrated();
                                        reminderMigrated.setA(date);
                                        reminderMigrated.setB(masterReminder);
                                        writes = writes + 1;
                                        // newNote has E = selectedClientId, which is above 0,
                                        // while the guard required oldNote's E to be 0. The union
                                        // and the later remove therefore never cancel each other.
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote),
                                                "masterReminders", FieldValue.arrayUnion(reminderMigrated));
                                    } else {
                                        writes = writes + 1;
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                                    }

                                    if (newService.length() > 0 || selectedServicesIds.size() > 0) {
                                        if (servicesMigrateds != null) {
                                            if (selectedServicesIds.size() > 0) {

                                                int lastSelectedServiceId = servicesMigrateds.getSelectedServiceLastId() + 1;

                                                List<SelectedServiceMigrated> selectedServices = new ArrayList<>();

                                                for (int j = 0; j < selectedServicesIds.size(); j++) {
                                                    SelectedServiceMigrated selectedServices1 = new SelectedServiceMigrated();
                                                    selectedServices1.setA(lastSelectedServiceId + j);
                                                    selectedServices1.setB(selectedServicesIds.get(j));
                                                    selectedServices1.setC(monthNotesMigrated.getNotes().get(i).getA());
                                                    selectedServices.add(selectedServices1);
                                                }

                                                lastSelectedServiceId = lastSelectedServiceId + selectedServices.size() - 1;

                                                if (newService.length() > 0) {
                                                    int serviceLastId = servicesMigrateds.getServiceLastId() + 1;

                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(newService);
                                                    service.setC("");
                                                    service.setD(0);

                                                    lastSelectedServiceId = lastSelectedServiceId + 1;

                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(lastSelectedServiceId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(monthNotesMigrated.getNotes().get(i).getA());
                                                    selectedServices.add(selectedService);

                                                    writes = writes + 1;
                                                    transaction.update(documentReferenceServices, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", lastSelectedServiceId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                } else {
                                                    writes = writes + 1;
                                                    transaction.update(documentReferenceServices, "selectedServiceLastId", lastSelectedServiceId,
                                                            "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                }
                                            } else {
                                                if (newService.length() > 0) {
                                                    int serviceLastId = servicesMigrateds.getServiceLastId() + 1;

                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(newService);
                                                    service.setC("");
                                                    service.setD(0);

                                                    int selectedServiceLastId = servicesMigrateds.getSelectedServiceLastId() + 1;
                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(selectedServiceLastId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(monthNotesMigrated.getNotes().get(i).getA());

                                                    writes = writes + 1;
                                                    transaction.update(documentReferenceServices, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", selectedServiceLastId, "selectedServices", FieldValue.arrayUnion(selectedService));
                                                }
                                            }
                                        }
                                    }

                                    // Only a client with a Firestore id gets data written here.
                                    // The appointment is added to the client's appointments, a
                                    // notification goes into the client's fcm subcollection, and
                                    // reminders are created.
                                    if (clientFirestoreId.length() > 0) {
                                        DocumentReference reference = firebaseFirestore
                                                .collection("clients").document(clientFirestoreId)
                                                .collection("fcm").document();
                                        DocumentReference documentReferenceClientReminderTo = firebaseFirestore
                                                .collection("clients-reminders-26").document();
                                        DocumentReference documentReferenceClientReminderFrom = firebaseFirestore
                                                .collection("clients-reminders-2").document();
                                        DocumentReference documentReferenceClient = firebaseFirestore
                                                .collection("clients").document(clientFirestoreId);

                                        FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
                                        firestoreAppointment.setMasterId(mMasterModel.getId());
                                        firestoreAppointment.setNoteId(noteId);
                                        firestoreAppointment.setTimestamp(timestamp);
                                        firestoreAppointment.setTime(selectedTime);
                                        firestoreAppointment.setDate(date);
                                        writes = writes + 1;
                                        transaction.update(documentReferenceClient, "appointments",
                                                FieldValue.arrayUnion(firestoreAppointment));

                                        FirestoreClientNotification firestoreClientNotification = new FirestoreClientNotification();
                                        firestoreClientNotification.setType("appointment");
                                        firestoreClientNotification.setId(reference.getId());
                                        firestoreClientNotification.setMasterName(mMasterModel.getName());
                                        firestoreClientNotification.setTime(selectedTime);
                                        firestoreClientNotification.setDate(date);
                                        writes = writes + 1;
                                        transaction.set(reference, firestoreClientNotification);

                                        String reminderFromId = "";
                                        // Each client reminder is written only if
                                        // Utils.createRemind accepts the value passed for it.
                                        // Otherwise its id stays empty.
                                        if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 120)) {
                                            FirestoreClientReminder reminder = new FirestoreClientReminder();
                                            reminder.setId(documentReferenceClientReminderFrom.getId());
                                            reminder.setClientId(clientFirestoreId);
                                            reminder.setMasterId(mMasterModel.getId());
                                            reminder.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                            reminder.setTime(selectedTime);
                                            reminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 120));
                                            transaction.set(documentReferenceClientReminderFrom, reminder);
                                            reminderFromId = documentReferenceClientReminderFrom.getId();
                                            writes = writes + 1;
                                        }

                                        String reminderToId = "";
                                        if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 1560)) {
                                            FirestoreClientReminder reminder = new FirestoreClientReminder();
                                            reminder.setId(documentReferenceClientReminderTo.getId());
                                            reminder.setClientId(clientFirestoreId);
                                            reminder.setMasterId(mMasterModel.getId());
                                            reminder.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                            reminder.setTime(selectedTime);
                                            reminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 1560));
                                            transaction.set(documentReferenceClientReminderTo, reminder);
                                            reminderToId = documentReferenceClientReminderTo.getId();
                                            writes = writes + 1;
                                        }

                                        // The entry links noteId to both reminder ids, and an
                                        // empty id marks a reminder that was skipped. Nothing is
                                        // written when both were skipped.
                                        if (reminderFromId.length() > 0 || reminderToId.length() > 0) {
                                            ClientReminderMigrated reminderMigrated = new ClientReminderMigrated();
                                            reminderMigrated.setA(noteId);
                                            reminderMigrated.setB(reminderFromId);
                                            reminderMigrated.setC(reminderToId);
                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(reminderMigrated));
                                            writes = writes + 1;
                                        }
                                    }

                                    // The remove comes after the union above. Both run on the same
                                    // document in one transaction and are applied in order.
                                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(oldNote));
                                    writes = writes + 1;

                                    // Same owner notification as for a new client, but with the
                                    // existing client's name.
                                    if (finalUpdateFcmToOwner) {
                                        DocumentReference reference = firebaseFirestore
                                                .collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification = new FirestoreSaloonNotification();
                                        notification.setId(reference.getId());
                                        notification.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification.setType("new_appointment_in_master_self");
                                        notification.setFcmToken(finalOwnerFcmToken);
                                        notification.setAndroid(finalOwnerFcmTokenIsAndroid);
                                        notification.setHolderName(mMasterModel.getName());
                                        notification.setClientName(selectedClientName);
                                        notification.setNoteDate(date);
                                        notification.setNoteTime(selectedTime);
                                        notification.setNoteServices(finalNoteServices);
                                        transaction.set(reference, notification);
                                        writes = writes + 1;
                                    }
                                } else {
                                    Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                    noteChangeError = true;
                                }
                                Log.d("FS", "NOTE IS EXISTS");
                                noteIsExists = true;
                            }
                        }
                    }
                } else {
                    DocumentSnapshot monthNotesSnapshot = transaction.get(documentReferenceMonthNotes);
                    MonthNotesMigrated monthNotesMigrated = monthNotesSnapshot.toObject(MonthNotesMigrated.class);

                    reads = reads + 1;
                    if (monthNotesMigrated != null) {
                        for (int i = 0; i < monthNotesMigrated.getNotes().size(); i++) {
                            if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {
                                // The same guard applies: E 0, empty F and G, and B, C and D
                                // unchanged since loading.
                                if (monthNotesMigrated.getNotes().get(i).getE() == 0
                                        && monthNotesMigrated.getNotes().get(i).getF().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getG().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getB() == timestamp
                                        && monthNotesMigrated.getNotes().get(i).getC().equals(savedTime)
                                        && monthNotesMigrated.getNotes().get(i).getD().equals(date)) {

                                    // The note is rewritten only when time, online state, service
                                    // time or personal event differ from the stored note.
                                    // Otherwise nothing is written, but noteIsExists is still set,
                                    // so the dialog closes as on success.
                                    if (!selectedTime.equals(monthNotesMigrated.getNotes().get(i).getC())
                                            || onlineState != (monthNotesMigrated.getNotes().get(i).isH())
                                            || !serviceTime.equals(monthNotesMigrated.getNotes().get(i).getI())
                                            || personalEvent != (monthNotesMigrated.getNotes().get(i).getK())) {
                                        NoteMigrated oldNote = monthNotesMigrated.getNotes().get(i);

                                        NoteMigrated newNote = new NoteMigrated();
                                        newNote.setA(monthNotesMigrated.getNotes().get(i).getA());
                                        newNote.setB(monthNotesMigrated.getNotes().get(i).getB());
                                        newNote.setC(selectedTime);
                                        newNote.setD(monthNotesMigrated.getNotes().get(i).getD());
                                        newNote.setE(0);
                                        newNote.setF("");
                                        newNote.setG("");
                                        newNote.setH(onlineState);
                                        newNote.setI(serviceTime);
                                        // J, L, M and N are kept from the stored note.
                                        // noteComment, income, tips and expenses are not used in
                                        // this branch.
                                        newNote.setJ(monthNotesMigrated.getNotes().get(i).getJ());
                                        newNote.setK(personalEvent);
                                        newNote.setL(monthNotesMigrated.getNotes().get(i).getL());
                                        newNote.setM(monthNotesMigrated.getNotes().get(i).getM());
                                        newNote.setN(monthNotesMigrated.getNotes().get(i).getN());

                                        // The remove runs before the union on the same document,
                                        // so the array ends with newNote in place of oldNote.
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(oldNote));
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                                        writes = writes + 2;
                                    }
                                } else {
                                    Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                    noteChangeError = true;
                                }
                                Log.d("FS", "NOTE IS EXISTS");
                                noteIsExists = true;
                            }
                        }
                    }
                }

                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d("FS", "Transaction success!");
                hideLoading();
                // The flags were set by the transaction function. A missing note shows the
                // not-found alert, and a changed note shows the change alert and keeps the dialog
                // open.
                if (noteIsExists) {
                    if (noteChangeError) {
                        // The flag is cleared before the alert, so a later save starts without it.
                        noteChangeError = false;
                        showAlertNoteChangeError(false);
                    } else {
                        dismiss();
                    }
                } else {
                    showAlertNoteNotExistsError(false);
                }
                // The totals default to 0 when missing. This save's reads and writes are added to
                // them.
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0)
                        + reads).apply();
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0)
                        + writes).apply();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                // On failure, nothing from this save is committed and the flags are not checked.
                // Only a toast is shown.
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });
    }

}

package com.sollatix.checkinbeauty.screens.schedule.addNote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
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
import com.sollatix.checkinbeauty.migrated.model.NotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.SelectedServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.shared.MasterModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog that saves a new schedule note for the master. The fields hold the chosen date, time,
 * client and services that createNote writes.
 */
public class AddNoteDialogFragment extends DialogFragment {

    private Context context;
    private Handler handlerCircleLoading;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesMaster;
    /**
     * Per-save counts of Firestore reads and writes. They are reset at the start of createNote and
     * added to the stored statistics on success.
     */
    private int reads = 0;
    private int writes = 0;
    private String serviceTime = "00:00";
    private NotesModel mNotesModel;
    private SaloonModel mSaloonModel;
    private MasterModel mMasterModel;
    private ServicesModel mServicesModel;
    private SaloonMastersModel mSaloonMastersModel;
    private long timestamp = 0L;
    /**
     * Zero means no existing client is selected. createNote then saves a note without a client
     * unless a new client is created.
     */
    private int selectedClientId = 0;
    private int personalEvent = 0;
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;
    private boolean onlineCreate = false;
    private String date = "";
    private String selectedTime = "";
    private String selectedClientName = "";
    private String monthYear = "";
    /**
     * Empty when the selected client has no Firestore id. A non-empty value turns on the
     * appointment, notification and client reminder writes.
     */
    private String clientFirestoreId = "";
    private List<Integer> selectedServicesIds = new ArrayList<>();

    // Saves a new note in one Firestore transaction, together with its reminders, services and the owner notification
    private void createNote(boolean createClient, String clientName, String clientPhoneNumber, String clientComment, String noteComment, String newServiceName) {

        // The spinner is scheduled before the counters are reset and the transaction starts. Both
        // result listeners hide it.
        showLoading();
        reads = 0;
        writes = 0;

        boolean fcmSendToOwner = false;
        boolean fcmStatusAndroid = false;
        String ownerFcmToken = "";
        String notificationNoteServices = "";
        // No owner notification is sent when the master has no saloon or is the saloon owner. The
        // null and empty checks come first, so mSaloonModel is read only when a saloon id is
        // present.
        if (mMasterModel.getSaloonId() == null || mMasterModel.getSaloonId().length() <= 0 || mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId()))
            fcmSendToOwner = false;
        else {
            fcmSendToOwner = true;
            // Takes the owner's FCM token and platform from the saloon master list; the last
            // matching entry wins. If the owner is not in the list, the token stays "" and the
            // platform flag stays false, but the notification document is still written.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                    ownerFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                    fcmStatusAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
                }
            }

            // Builds the service text for the owner notification: the new service name first, then
            // the chosen service names separated by newlines. For example, a new service "A" with
            // selected services X and Y gives "A\nX\nY".
            StringBuilder notificationNoteServicesSb = new StringBuilder();
            if (newServiceName.length() > 0 || selectedServicesIds.size() > 0) {
                if (newServiceName.length() > 0) {
                    notificationNoteServicesSb.append(newServiceName);
                    notificationNoteServicesSb.append("\n");
                }
                if (selectedServicesIds.size() > 0) {
                    for (int i = 0; i < selectedServicesIds.size(); i++) {
                        for (int j = 0; j < mServicesModel.getServicesMigrated().getServices().size(); j++) {
                            if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(j).getA()) {
                                notificationNoteServicesSb.append(mServicesModel.getServicesMigrated().getServices().get(j).getB());
                                if (i < selectedServicesIds.size() - 1)
                                    notificationNoteServicesSb.append("\n");
                            }
                        }
                    }
                }
            }
            notificationNoteServices = notificationNoteServicesSb.toString();
        }

        // Reference to ClientsMigrated document
        DocumentReference documentReferenceClients = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("clients");

        // Reference to ServicesMigrated document
        DocumentReference documentReferenceServices = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("services");

        // Reference to NotesMigrated document
        DocumentReference documentReferenceNotes = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("notes");

        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("notes")
                .collection("notes").document(monthYear);

        // The anonymous transaction function can only capture effectively final locals. The
        // originals are reassigned above, so final copies are taken here.
        final boolean finalFcmSendToOwner = fcmSendToOwner;
        final String finalOwnerFcmToken = ownerFcmToken;
        final boolean finalFcmStatusAndroid = fcmStatusAndroid;
        final String finalNotificationNoteServices = notificationNoteServices;

        // Create document in firebase
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                // This path also adds a new client record, so it reads the clients document as
                // well as notes, services and the month document.
                if (createClient) {

                    DocumentSnapshot documentSnapshotClient = transaction.get(documentReferenceClients);
                    DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                    DocumentSnapshot documentSnapshotServices = transaction.get(documentReferenceServices);
                    DocumentSnapshot documentSnapshotMonthNotes = transaction.get(documentReferenceMonthNotes);

                    ClientsMigrated clientsMigrated = documentSnapshotClient.toObject(ClientsMigrated.class);
                    NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);
                    ServicesMigrated servicesMigrated = documentSnapshotServices.toObject(ServicesMigrated.class);
                    MonthNotesMigrated monthNotesMigrated = documentSnapshotMonthNotes.toObject(MonthNotesMigrated.class);

                    reads = reads + 3;

                    // If any of these documents is missing, no write is issued. The transaction
                    // still succeeds, and the success listener dismisses the dialog.
                    if (clientsMigrated != null && notesMigrated != null && monthNotesMigrated != null) {
                        // The client id is clientLastId + 1, and clientLastId is written back in
                        // the same transaction. Two concurrent creates therefore conflict and
                        // retry instead of both taking the same id.
                        int clientIdInt = clientsMigrated.getClientLastId() + 1;
                        ClientMigrated newClientMigrated = new ClientMigrated();
                        newClientMigrated.setA(clientIdInt);
                        newClientMigrated.setB(1);
                        newClientMigrated.setC("");
                        newClientMigrated.setD(clientName);
                        newClientMigrated.setE(clientPhoneNumber);
                        newClientMigrated.setF(clientComment);
                        newClientMigrated.setG("");
                        newClientMigrated.setH("");
                        newClientMigrated.setI("");
                        newClientMigrated.setJ("");
                        newClientMigrated.setK("");
                        newClientMigrated.setL("");
                        newClientMigrated.setM(false);

                        // The note id is lastId + 1 from the notes document, and lastId is updated
                        // to it at the end of this path. The same id also tags the reminder
                        // entries and selected services below.
                        int noteIdInt = notesMigrated.getLastId() + 1;
                        NoteMigrated newNoteMigrated = new NoteMigrated();
                        newNoteMigrated.setA(noteIdInt);
                        newNoteMigrated.setB(timestamp);
                        newNoteMigrated.setC(selectedTime);
                        newNoteMigrated.setD(date);
                        newNoteMigrated.setE(clientIdInt);
                        newNoteMigrated.setF("");
                        newNoteMigrated.setG("");
                        newNoteMigrated.setH(false);
                        newNoteMigrated.setI(serviceTime);
                        newNoteMigrated.setJ(noteComment);
                        newNoteMigrated.setK(personalEvent);
                        newNoteMigrated.setL(income);
                        newNoteMigrated.setM(tips);
                        newNoteMigrated.setN(expenses);

                        String masterReminderId = "";

                        if (mMasterModel.isReminders() && mNotesModel != null) {
                            // When Utils.createRemind returns false, the note is still saved, just
                            // without a master reminder.
                            if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                // Find masterReminder with date
                                String masterReminderDocumentId = "";

                                // Looks up the reminder document already registered for this date
                                // in the month document. If several entries match, the last one
                                // wins. An empty result means a new reminder document is created.
                                for (int i = 0; i < monthNotesMigrated.getMasterReminders().size(); i++) {
                                    if (monthNotesMigrated.getMasterReminders().get(i).getA().equals(date))
                                        masterReminderDocumentId = monthNotesMigrated.getMasterReminders().get(i).getB();
                                }

                                // If masterReminder don't exist
                                if (masterReminderDocumentId.length() <= 0) {

                                    // Reference to document masters-reminders
                                    DocumentReference documentReference = firebaseFirestore.collection("masters-reminders").document();

                                    // Create firebase notes array
                                    List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();
                                    FirestoreReminderNote newFirestoreReminderNote = new FirestoreReminderNote();
                                    newFirestoreReminderNote.setNoteId(noteIdInt);
                                    newFirestoreReminderNote.setTime(selectedTime);
                                    firestoreReminderNotes.add(newFirestoreReminderNote);

                                    FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                    firestoreMasterReminder.setId(documentReference.getId());
                                    firestoreMasterReminder.setMasterId(mMasterModel.getId());
                                    firestoreMasterReminder.setTime(selectedTime);
                                    firestoreMasterReminder.setDate(date);
                                    firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                    firestoreMasterReminder.setNotes(firestoreReminderNotes);

                                    // masterReminderId is set only when a new day reminder is
                                    // created. The existing-reminder branch leaves it empty, so
                                    // the month document gets no second masterReminders entry for
                                    // the same date.
                                    masterReminderId = documentReference.getId();

                                    transaction.set(documentReference, firestoreMasterReminder);

                                    writes++;
                                } else { // If masterReminder exist
                                    // Reference to document masters-reminders
                                    DocumentReference documentReference = firebaseFirestore.collection("masters-reminders").document(masterReminderDocumentId);

                                    // Firestore transactions require every read to come before any
                                    // write. This get runs before any write is issued in this
                                    // path, so it must stay ahead of the set/update calls below.
                                    DocumentSnapshot documentSnapshot = transaction.get(documentReference);

                                    reads++;

                                    FirestoreMasterReminder firestoreMasterReminder = documentSnapshot.toObject(FirestoreMasterReminder.class);

                                    if (firestoreMasterReminder != null) {
                                        List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();
                                        FirestoreReminderNote newFirestoreReminderNote = new FirestoreReminderNote(noteIdInt, selectedTime);
                                        firestoreReminderNotes.add(newFirestoreReminderNote);

                                        List<String> times = new ArrayList<>();

                                        for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                            times.add(firestoreReminderNotes.get(i).getTime());
                                        }

                                        // Times are compared as text and ignoring case, so this is
                                        // chronological only when every time is zero-padded
                                        // "HH:mm". For example, ["14:30", "09:00", "11:15"] puts
                                        // "09:00" first, while "9:00" would sort after "10:00".
                                        // The list is never empty here because the new note's time
                                        // was just added.
                                        times.sort(new Comparator<String>() {
                                            @Override
                                            public int compare(String o1, String o2) {
                                                return o1.compareToIgnoreCase(o2);
                                            }
                                        });

                                        // The shared day reminder is moved to the earliest note
                                        // time of that day, and its timestamp is recomputed from
                                        // that time, so it fires for the first appointment.
                                        transaction.update(documentReference,
                                                "notes", firestoreReminderNotes,
                                                "time", times.get(0),
                                                "timestamp", Utils.getFirestoreRemindersTimestamp(times.get(0), date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())
                                        );

                                        writes++;
                                    }
                                }
                            } else {
                                Log.d("FS", "to late for remind");
                            }
                        }

                        if (masterReminderId.length() > 0) {
                            MasterReminderMigrated newMasterReminderMigrated = new MasterReminderMigrated();
                            newMasterReminderMigrated.setA(date);
                            newMasterReminderMigrated.setB(masterReminderId);

                            writes++;

                            // The new note carries a fresh id, so arrayUnion always appends it.
                            // The month document gets a masterReminders entry only when a reminder
                            // document was created above.
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNoteMigrated), "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                        } else {
                            writes++;
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNoteMigrated));
                        }

                        // Add or update service, add selectedServices to note
                        if ((newServiceName.length() > 0 || selectedServicesIds.size() > 0) && servicesMigrated != null) {
                            // If same services if enter
                            if (selectedServicesIds.size() > 0) {
                                // Create new SelectedServices
                                int selectServiceId = servicesMigrated.getSelectedServiceLastId() + 1;
                                List<SelectedServiceMigrated> newSelectedServices = new ArrayList<>();
                                for (int ss = 0; ss < selectedServicesIds.size(); ss++) {
                                    SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                    newSelectedServiceMigrated.setA(selectServiceId + ss);
                                    newSelectedServiceMigrated.setB(selectedServicesIds.get(ss));
                                    newSelectedServiceMigrated.setC(noteIdInt);
                                    newSelectedServices.add(newSelectedServiceMigrated);
                                }
                                // After the loop selectServiceId points at the last id used. For
                                // example, with selectedServiceLastId 10 and three selected
                                // services, the entries get 11, 12 and 13, and this line makes it
                                // 11 + 3 - 1 = 13. A new service entry then takes 14, and that
                                // value is stored as selectedServiceLastId.
                                selectServiceId += newSelectedServices.size() - 1;
                                // If new Service is enter
                                if (newServiceName.length() > 0) {
                                    // The new service id is serviceLastId + 1, stored back as
                                    // serviceLastId in the same update.
                                    int idRandom = servicesMigrated.getServiceLastId() + 1;
                                    ServiceMigrated newServicesMigrated = new ServiceMigrated();
                                    newServicesMigrated.setA(idRandom);
                                    newServicesMigrated.setB(newServiceName);
                                    newServicesMigrated.setC("");
                                    newServicesMigrated.setD(0);
                                    selectServiceId++;
                                    SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                    newSelectedServiceMigrated.setA(selectServiceId);
                                    newSelectedServiceMigrated.setB(idRandom);
                                    newSelectedServiceMigrated.setC(noteIdInt);
                                    newSelectedServices.add(newSelectedServiceMigrated);

                                    writes++;

                                    // toArray() makes arrayUnion receive each selected service as
                                    // its own vararg element. Passing the List itself would add
                                    // one element holding the whole list.
                                    transaction.update(documentReferenceServices, "serviceLastId", idRandom
                                            , "services", FieldValue.arrayUnion(newServicesMigrated)
                                            , "selectedServiceLastId", selectServiceId
                                            , "selectedServices", FieldValue.arrayUnion(newSelectedServices.toArray())
                                    );
                                } else {
                                    writes++;
                                    transaction.update(documentReferenceServices, "selectedServiceLastId", selectServiceId
                                            , "selectedServices", FieldValue.arrayUnion(newSelectedServices.toArray())
                                    );
                                }
                            } else if (newServiceName.length() > 0) {
                                // Add new Service
                                int idRandom = servicesMigrated.getServiceLastId() + 1;
                                ServiceMigrated newServicesMigrated = new ServiceMigrated();
                                newServicesMigrated.setA(idRandom);
                                newServicesMigrated.setB(newServiceName);
                                newServicesMigrated.setC("");
                                newServicesMigrated.setD(0);
                                // Add selectedService
                                int selectServiceId = servicesMigrated.getSelectedServiceLastId() + 1;
                                SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                newSelectedServiceMigrated.setA(selectServiceId);
                                newSelectedServiceMigrated.setB(idRandom);
                                newSelectedServiceMigrated.setC(noteIdInt);

                                writes++;
                                transaction.update(documentReferenceServices, "serviceLastId", idRandom
                                        , "services", FieldValue.arrayUnion(newServicesMigrated)
                                        , "selectedServiceLastId", selectServiceId
                                        , "selectedServices", FieldValue.arrayUnion(newSelectedServiceMigrated)
                                );
                            }
                        }

                        // Update lastId and clientLastId
                        transaction.update(documentReferenceNotes, "lastId", noteIdInt);

                        // Stores the new client and advances clientLastId in one update, so the id
                        // counter and the list stay in step.
                        transaction.update(documentReferenceClients, "clientLastId", clientIdInt, "clients", FieldValue.arrayUnion(newClientMigrated));

                        writes = writes + 2;

                        // The owner notification is a new document with a generated id under the
                        // saloon's fcm collection, written in the same transaction as the note.
                        if (finalFcmSendToOwner) {
                            DocumentReference documentReferenceOwnerFcm = firebaseFirestore.collection("saloons")
                                    .document(mSaloonModel.getSaloon().getId())
                                    .collection("fcm").document();

                            FirestoreSaloonNotification clientFcm = new FirestoreSaloonNotification();
                            clientFcm.setId(documentReferenceOwnerFcm.getId());
                            clientFcm.setSaloonId(mSaloonModel.getSaloon().getId());
                            clientFcm.setType("new_appointment_in_master_self");
                            clientFcm.setFcmToken(finalOwnerFcmToken);
                            clientFcm.setAndroid(finalFcmStatusAndroid);
                            clientFcm.setHolderName(mMasterModel.getName());
                            clientFcm.setClientName(clientName);
                            clientFcm.setNoteDate(date);
                            clientFcm.setNoteTime(selectedTime);
                            clientFcm.setNoteServices(finalNotificationNoteServices);

                            transaction.set(documentReferenceOwnerFcm, clientFcm);

                            writes++;
                        }

                    }

                } else {

                    // A positive selectedClientId means an existing client is attached. Zero takes
                    // the branch for a note without a client.
                    if (selectedClientId > 0) {

                        DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                        DocumentSnapshot documentSnapshotServices = transaction.get(documentReferenceServices);
                        // The month document is read here so its masterReminders can be searched,
                        // and so a missing month document stops the writes below.
                        DocumentSnapshot documentSnapshotMonthNotes = transaction.get(documentReferenceMonthNotes);

                        NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);
                        ServicesMigrated servicesMigrated = documentSnapshotServices.toObject(ServicesMigrated.class);
                        MonthNotesMigrated monthNotesMigrated = documentSnapshotMonthNotes.toObject(MonthNotesMigrated.class);

                        reads = reads + 2;

                        if (notesMigrated != null && monthNotesMigrated != null) {
                            int noteIdInt = notesMigrated.getLastId() + 1;
                            NoteMigrated newNoteMigrated = new NoteMigrated();
                            newNoteMigrated.setA(noteIdInt);
                            newNoteMigrated.setB(timestamp);
                            newNoteMigrated.setC(selectedTime);
                            newNoteMigrated.setD(date);
                            newNoteMigrated.setE(selectedClientId);
                            newNoteMigrated.setF(clientFirestoreId);
                            newNoteMigrated.setG("");
                            // A note is flagged true in H only when its client has a Firestore id.
                            if (clientFirestoreId.length() > 0)
                                newNoteMigrated.setH(true);
                            else
                                newNoteMigrated.setH(false);
                            newNoteMigrated.setI(serviceTime);
                            newNoteMigrated.setJ(noteComment);
                            newNoteMigrated.setK(personalEvent);
                            newNoteMigrated.setL(income);
                            newNoteMigrated.setM(tips);
                            newNoteMigrated.setN(expenses);

                            String masterReminderId = "";

                            if (mMasterModel.isReminders() && mNotesModel != null) {
                                if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                    // Find masterReminder with date
                                    String masterReminderDocumentId = "";

                                    for (int i = 0; i < monthNotesMigrated.getMasterReminders().size(); i++) {
                                        if (monthNotesMigrated.getMasterReminders().get(i).getA().equals(date))
                                            masterReminderDocumentId = monthNotesMigrated.getMasterReminders().get(i).getB();
                                    }

                                    // If masterReminder don't exist
                                    if (masterReminderDocumentId.length() <= 0) {

                                        // Reference to document masters-reminders
                                        DocumentReference documentReference = firebaseFirestore.collection("masters-reminders").document();

                                        // Create firebase notes array
                                        List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();
                                        FirestoreReminderNote newFirestoreReminderNote = new FirestoreReminderNote();
                                        newFirestoreReminderNote.setNoteId(noteIdInt);
                                        newFirestoreReminderNote.setTime(selectedTime);
                                        firestoreReminderNotes.add(newFirestoreReminderNote);

                                        FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                        firestoreMasterReminder.setId(documentReference.getId());
                                        firestoreMasterReminder.setMasterId(mMasterModel.getId());
                                        firestoreMasterReminder.setTime(selectedTime);
                                        firestoreMasterReminder.setDate(date);
                                        firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                        firestoreMasterReminder.setNotes(firestoreReminderNotes);

                                        masterReminderId = documentReference.getId();

                                        transaction.set(documentReference, firestoreMasterReminder);

                                        writes++;
                                    } else { // if  masterReminder exist
                                        // Reference to document masters-reminders
                                        DocumentReference documentReference = firebaseFirestore.collection("masters-reminders").document(masterReminderDocumentId);

                                        DocumentSnapshot documentSnapshot = transaction.get(documentReference);

                                        reads++;

                                        FirestoreMasterReminder firestoreMasterReminder = documentSnapshot.toObject(FirestoreMasterReminder.class);

                                        if (firestoreMasterReminder != null) {
                                            List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();
                                            FirestoreReminderNote newFirestoreReminderNote = new FirestoreReminderNote(noteIdInt, selectedTime);
                                            firestoreReminderNotes.add(newFirestoreReminderNote);

                                            List<String> times = new ArrayList<>();

                                            for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                                times.add(firestoreReminderNotes.get(i).getTime());
                                            }

                                            times.sort(new Comparator<String>() {
                                                @Override
                                                public int compare(String o1, String o2) {
                                                    return o1.compareToIgnoreCase(o2);
                                                }
                                            });

                                            writes++;

                                            transaction.update(documentReference,
                                                    "notes", firestoreReminderNotes,
                                                    "time", times.get(0),
                                                    "timestamp", Utils.getFirestoreRemindersTimestamp(times.get(0), date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())
                                            );
                                        }
                                    }
                                } else {
                                    Log.d("FS", "to late for remind");
                                }
                            }

                            if (masterReminderId.length() > 0) {
                                MasterReminderMigrated newMasterReminderMigrated = new MasterReminderMigrated();
                                newMasterReminderMigrated.setA(date);
                                newMasterReminderMigrated.setB(masterReminderId);

                                writes++;

                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNoteMigrated), "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                            } else {
                                writes++;
                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNoteMigrated));
                            }

                            // Add or update service, add selectedServices to note
                            if ((newServiceName.length() > 0 || selectedServicesIds.size() > 0) && servicesMigrated != null) {
                                // If same services if enter
                                if (selectedServicesIds.size() > 0) {
                                    // Create new SelectedServices
                                    int selectServiceId = servicesMigrated.getSelectedServiceLastId() + 1;
                                    List<SelectedServiceMigrated> newSelectedServices = new ArrayList<>();
                                    for (int ss = 0; ss < selectedServicesIds.size(); ss++) {
                                        SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                        newSelectedServiceMigrated.setA(selectServiceId + ss);
                                        newSelectedServiceMigrated.setB(selectedServicesIds.get(ss));
                                        newSelectedServiceMigrated.setC(noteIdInt);
                                        newSelectedServices.add(newSelectedServiceMigrated);
                                    }
                                    selectServiceId += newSelectedServices.size() - 1;
                                    // If new Service is enter
                                    if (newServiceName.length() > 0) {
                                        int idRandom = servicesMigrated.getServiceLastId() + 1;
                                        ServiceMigrated newServiceMigrated = new ServiceMigrated();
                                        newServiceMigrated.setA(idRandom);
                                        newServiceMigrated.setB(newServiceName);
                                        newServiceMigrated.setC("");
                                        newServiceMigrated.setD(0);
                                        selectServiceId++;
                                        SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                        newSelectedServiceMigrated.setA(selectServiceId);
                                        newSelectedServiceMigrated.setB(idRandom);
                                        newSelectedServiceMigrated.setC(noteIdInt);
                                        newSelectedServices.add(newSelectedServiceMigrated);

                                        writes++;

                                        transaction.update(documentReferenceServices, "serviceLastId", idRandom
                                                , "services", FieldValue.arrayUnion(newServiceMigrated)
                                                , "selectedServiceLastId", selectServiceId
                                                , "selectedServices", FieldValue.arrayUnion(newSelectedServices.toArray())
                                        );
                                    } else {
                                        writes++;

                                        transaction.update(documentReferenceServices, "selectedServiceLastId", selectServiceId
                                                , "selectedServices", FieldValue.arrayUnion(newSelectedServices.toArray())
                                        );
                                    }
                                } else { // Only if new Service is enter
                                    // Add new Service
                                    int idRandom = servicesMigrated.getServiceLastId() + 1;
                                    ServiceMigrated newServiceMigrated = new ServiceMigrated();
                                    newServiceMigrated.setA(idRandom);
                                    newServiceMigrated.setB(newServiceName);
                                    newServiceMigrated.setC("");
                                    newServiceMigrated.setD(0);
                                    // Add selectedService
                                    int selectServiceId = servicesMigrated.getSelectedServiceLastId() + 1;
                                    SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                    newSelectedServiceMigrated.setA(selectServiceId);
                                    newSelectedServiceMigrated.setB(idRandom);
                                    newSelectedServiceMigrated.setC(noteIdInt);

                                    writes++;
                                    transaction.update(documentReferenceServices, "serviceLastId", idRandom
                                            , "services", FieldValue.arrayUnion(newServiceMigrated)
                                            , "selectedServiceLastId", selectServiceId
                                            , "selectedServices", FieldValue.arrayUnion(newSelectedServiceMigrated)
                                    );
                                }
                            }

                            // Only clients with a Firestore id get an appointment entry, an in-app
                            // notification and client reminders.
                            if (clientFirestoreId.length() > 0) {
                                DocumentReference documentReferenceClient = firebaseFirestore.collection("clients")
                                        .document(clientFirestoreId)
                                        .collection("fcm").document();

                                // document() with no argument generates the id locally without a
                                // network call. These references are made up front, and each is
                                // used only if its reminder is written.
                                DocumentReference documentReferenceClientReminder = firebaseFirestore.collection("clients-reminders-2").document();
                                DocumentReference documentReferenceClientReminder24 = firebaseFirestore.collection("clients-reminders-26").document();

                                DocumentReference documentReferenceClientFirestore = firebaseFirestore.collection("clients").document(clientFirestoreId);

                                FirestoreAppointment firestoreAppointment = new FirestoreAppointment();

                                firestoreAppointment.setMasterId(mMasterModel.getId());
                                firestoreAppointment.setNoteId(noteIdInt);
                                firestoreAppointment.setTimestamp(timestamp);
                                firestoreAppointment.setTime(selectedTime);
                                firestoreAppointment.setDate(date);

                                writes++;

                                transaction.update(documentReferenceClientFirestore, "appointments", FieldValue.arrayUnion(firestoreAppointment));

                                // Notification to client
                                FirestoreClientNotification firestoreClientNotification = new FirestoreClientNotification();
                                firestoreClientNotification.setType("appointment");
                                firestoreClientNotification.setId(documentReferenceClient.getId());
                                firestoreClientNotification.setMasterName(mMasterModel.getName());
                                firestoreClientNotification.setTime(selectedTime);
                                firestoreClientNotification.setDate(date);

                                writes++;

                                transaction.set(documentReferenceClient, firestoreClientNotification);

                                String firestoreHourReminderId = "";
                                String firestoreHourReminderId24 = "";

                                // Each client reminder is written only when Utils.createRemind
                                // accepts its offset. Each offset pairs with its own collection
                                // and with the same offset in the timestamp call.
                                if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 120)) {
                                    FirestoreClientReminder firestoreClientReminder = new FirestoreClientReminder();
                                    firestoreClientReminder.setId(documentReferenceClientReminder.getId());
                                    firestoreClientReminder.setClientId(clientFirestoreId);
                                    firestoreClientReminder.setMasterId(mMasterModel.getId());
                                    firestoreClientReminder.setNoteId(noteIdInt);
                                    firestoreClientReminder.setTime(selectedTime);
                                    firestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 120));

                                    writes++;

                                    transaction.set(documentReferenceClientReminder, firestoreClientReminder);

                                    firestoreHourReminderId = documentReferenceClientReminder.getId();
                                }

                                if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 1560)) {
                                    FirestoreClientReminder firestoreClientReminder24 = new FirestoreClientReminder();
                                    firestoreClientReminder24.setId(documentReferenceClientReminder24.getId());
                                    firestoreClientReminder24.setClientId(clientFirestoreId);
                                    firestoreClientReminder24.setMasterId(mMasterModel.getId());
                                    firestoreClientReminder24.setNoteId(noteIdInt);
                                    firestoreClientReminder24.setTime(selectedTime);
                                    firestoreClientReminder24.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 1560));

                                    transaction.set(documentReferenceClientReminder24, firestoreClientReminder24);

                                    writes++;

                                    firestoreHourReminderId24 = documentReferenceClientReminder24.getId();
                                }

                                // Links the note id to whichever client reminder ids were created.
                                // The one not created stays "" in its slot.
                                if (firestoreHourReminderId.length() > 0 || firestoreHourReminderId24.length() > 0) {
                                    ClientReminderMigrated clientReminderMigrated = new ClientReminderMigrated();
                                    clientReminderMigrated.setA(noteIdInt); // noteId
                                    clientReminderMigrated.setB(firestoreHourReminderId);
                                    clientReminderMigrated.setC(firestoreHourReminderId24);

                                    transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(clientReminderMigrated));

                                    writes++;
                                }
                            }

                            // Update lastId
                            transaction.update(documentReferenceNotes, "lastId", noteIdInt);

                            writes++;

                            if (finalFcmSendToOwner) {
                                DocumentReference documentReferenceOwnerFcm = firebaseFirestore.collection("saloons")
                                        .document(mSaloonModel.getSaloon().getId())
                                        .collection("fcm").document();

                                FirestoreSaloonNotification clientFcm = new FirestoreSaloonNotification();
                                clientFcm.setId(documentReferenceOwnerFcm.getId());
                                clientFcm.setSaloonId(mSaloonModel.getSaloon().getId());
                                clientFcm.setType("new_appointment_in_master_self");
                                clientFcm.setFcmToken(finalOwnerFcmToken);
                                clientFcm.setAndroid(finalFcmStatusAndroid);
                                clientFcm.setHolderName(mMasterModel.getName());
                                clientFcm.setClientName(selectedClientName);
                                clientFcm.setNoteDate(date);
                                clientFcm.setNoteTime(selectedTime);
                                clientFcm.setNoteServices(finalNotificationNoteServices);

                                transaction.set(documentReferenceOwnerFcm, clientFcm);

                                writes++;
                            }
                        }

                    } else { // Note without a client
                        // Only the notes document is read here. The month document is updated
                        // without a prior read, and Firestore fails an update on a missing
                        // document, so the failure listener runs if it does not exist yet.
                        DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);

                        reads++;

                        NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);

                        if (notesMigrated != null) {
                            int noteIdInt = notesMigrated.getLastId() + 1;
                            NoteMigrated newNoteMigrated = new NoteMigrated();
                            newNoteMigrated.setA(noteIdInt);
                            newNoteMigrated.setB(timestamp);
                            newNoteMigrated.setC(selectedTime);
                            newNoteMigrated.setD(date);
                            newNoteMigrated.setE(selectedClientId);
                            newNoteMigrated.setF(clientFirestoreId);
                            newNoteMigrated.setG("");
                            // In this branch H takes onlineCreate directly instead of being
                            // derived from clientFirestoreId.
                            newNoteMigrated.setH(onlineCreate);
                            newNoteMigrated.setI(serviceTime);
                            newNoteMigrated.setJ(noteComment);
                            newNoteMigrated.setK(personalEvent);
                            newNoteMigrated.setL(income);
                            newNoteMigrated.setM(tips);
                            newNoteMigrated.setN(expenses);

                            // No services, reminders or owner notification are written for a note
                            // without a client.
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNoteMigrated));
                            transaction.update(documentReferenceNotes, "lastId", noteIdInt);

                            writes = writes + 2;
                        }
                    }

                }

                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FS", "Transaction success!");
                // Adds this call's read and write tallies to the running totals kept in the
                // master's preferences. This runs only after a successful commit.
                int oldReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", oldReads + reads).apply();
                int oldWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", oldWrites + writes).apply();
                hideLoading();
                // The dialog closes only on success. On failure it stays open with its input so
                // the note can be saved again.
                dismiss();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                // Only the spinner is hidden and a toast shown; nothing was written, because a
                // failed transaction commits none of its writes.
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * The spinner appears only after 300 ms, so a fast transaction never flashes it. new Handler()
     * binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    private void showLoading() {
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, 300);
    }

    private void hideLoading() {
        // Removing all pending callbacks cancels a spinner that has not appeared yet, so a result
        // within 300 ms shows nothing.
        if (handlerCircleLoading != null)
            handlerCircleLoading.removeCallbacksAndMessages(null);

        // The null checks let this run even if the progress dialog was never created.
        if (alertDialogProgressCircle != null)
            alertDialogProgressCircle.dismiss();
    }



}

package com.sollatix.checkinbeauty.screens.schedule.saloon.addNote;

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
import com.sollatix.checkinbeauty.migrated.model.NotesMigrated;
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
 * A dialog that creates an appointment note for a selected salon master in a single Firestore
 * transaction. It can also add a new client, a new service, a master reminder, client reminders
 * and staff notification documents.
 */
public class AddNoteSMDialogFragment extends DialogFragment {
    /**
     * Read only on the personal-event / no-client path.
     */
    private boolean onlineCreate = false;
    private boolean masterIsReminders = false;
    private Context context;
    private SharedPreferences sharedPreferencesMaster;
    /**
     * Stored on the note as it is, and also on the client appointment.
     */
    private long timestamp = 0;
    private int masterRemindersTime = 0, income = 0, tips = 0, expenses = 0, selectedClientId = 0, personalEvent = 0,
            reads = 0, writes = 0;
    private MasterModel mMasterModel;
    private SaloonModel mSaloonModel;
    private ServicesModel mServicesModel;
    private FirebaseFirestore firebaseFirestore;
    private String date = "",
            masterId = "",
            masterName = "",
            selectedTime = "",
            monthYear = "",
            serviceTime = "00:00",
            clientFirestoreId = "",
            selectedClientName = "",
            selectedClientMasterId = "",
            masterTimeZone = "";
    private SaloonMastersModel mSaloonMastersModel;
    private List<Integer> selectedServicesIds = new ArrayList<>();


    /**
     * There are three paths. If createClient is set, a new client is created. Otherwise, if
     * selectedClientId is greater than 0, the note goes to an existing client. Otherwise the note
     * is a personal event or has no client. newServiceName "" means no new service. clientName,
     * clientPhoneNumber and clientComment are used only on the createClient path.
     */
    private void createNote(boolean createClient, String clientName, String clientPhoneNumber, String clientComment, String noteComment, String newServiceName){
        showLoading();
        // The counters are reset on each call. They reach the stored statistics only in the
        // success listener.
        reads = 0;
        writes = 0;
        // исполнитель (тот кто создает запись) является ВЛАДЕЛЬЦЕМ?
        boolean finalOwnerIsEditor = mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId());
        // исполнитель (тот кто создает запись) является МАСТЕРОМ КОТОРЫЙ ВЫБРАН при создании записи?
        boolean finalOwnerIsSelectedMaster = masterId.equals(mSaloonModel.getSaloon().getOwnerId());
        // получение fcm токена сотрудника которому создается запись для оповещения
        String masterFcmToken = "";
        boolean masterAndroid = false;
        // получение fcm токена мастера красоты (владельца)
        String ownerFcmToken = "";
        boolean ownerAndroid = false;
        // Looks up the push token and platform for the selected master and for the owner. If
        // either is not in the list, its token stays "" and its flag stays false, and the
        // notification is still written with those values.
        for(int i=0; i<mSaloonMastersModel.getSaloonMasters().size(); i++){
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)){
                masterFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                masterAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())){
                ownerFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                ownerAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
        }
        // Builds the services text used in the staff notifications. The new service name comes
        // first, then the catalog names of the selected IDs, one per line. Example: new name "A"
        // plus two selected services "B" and "C" gives "A\nB\nC". A selected ID that is not in the
        // catalog adds nothing.
        StringBuilder sb = new StringBuilder();
        if (newServiceName.length()>0 || selectedServicesIds.size()>0){
            if (newServiceName.length()>0) {
                sb.append(newServiceName).append("\n");
            }
            if (selectedServicesIds.size()>0){
                for (int i=0; i<selectedServicesIds.size(); i++){
                    for (int n=0; n< mServicesModel.getServicesMigrated().getServices().size(); n++){
                        if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(n).getA()){
                            sb.append(mServicesModel.getServicesMigrated().getServices().get(n).getB());
                            if (i < selectedServicesIds.size()-1){
                                sb.append("\n");
                            }
                        }
                    }
                }
            }
        }
        String noteServices = sb.toString();
        // Every document here sits under masters/{masterId}/database for the selected master, not
        // the editor. monthYear picks the month document that receives the note.
        DocumentReference documentReferenceClients = firebaseFirestore.collection("masters").document(masterId).collection("database").document("clients");
        DocumentReference documentReferenceServices = firebaseFirestore.collection("masters").document(masterId).collection("database").document("services");
        DocumentReference documentReferenceNotes = firebaseFirestore.collection("masters").document(masterId).collection("database").document("notes");
        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(masterId).collection("database").document("notes").collection("notes").document(monthYear);
        // An anonymous inner class can capture only effectively final locals. The token and flag
        // variables are reassigned in the loop, so these copies are needed.
        String finalMasterFcmToken = masterFcmToken;
        boolean finalMasterAndroid = masterAndroid;
        String finalOwnerFcmToken = ownerFcmToken;
        boolean finalOwnerAndroid = ownerAndroid;
        // Firestore may run this function again if a document it read changes before commit. Each
        // new ID is read from a lastId counter and written back in the same transaction, so two
        // people creating notes at once cannot both get the same note, client or service ID.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                if (createClient){
                    DocumentSnapshot documentSnapshotClients = transaction.get(documentReferenceClients);
                    DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                    DocumentSnapshot documentSnapshotServices = transaction.get(documentReferenceServices);
                    DocumentSnapshot documentSnapshotMonthNotes = transaction.get(documentReferenceMonthNotes);
                    ClientsMigrated clientsMigrated = documentSnapshotClients.toObject(ClientsMigrated.class);
                    NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);
                    ServicesMigrated servicesMigrated = documentSnapshotServices.toObject(ServicesMigrated.class);
                    MonthNotesMigrated monthNotesMigrated = documentSnapshotMonthNotes.toObject(MonthNotesMigrated.class);
                    reads = reads + 4;
                    // The clients, notes and month documents must all exist. If any is missing,
                    // nothing is written, the transaction commits with no changes and the success
                    // listener still closes the dialog. servicesMigrated may be null; the note is
                    // then saved without service links.
                    if (clientsMigrated != null && notesMigrated != null && monthNotesMigrated != null){
                        // создается новый клиент
                        int newClientId = clientsMigrated.getClientLastId()+1;
                        ClientMigrated newClient = new ClientMigrated();
                        newClient.setA(newClientId);
                        newClient.setB(1);
                        newClient.setC("");
                        newClient.setD(clientName);
                        newClient.setE(clientPhoneNumber);
                        newClient.setF(clientComment);
                        newClient.setG("");
                        newClient.setH("");
                        newClient.setI("");
                        newClient.setJ("");
                        newClient.setK("");
                        newClient.setL("");
                        newClient.setM(false);
                        // создается новая запись
                        int newNoteId = notesMigrated.getLastId()+1;
                        NoteMigrated newNote = new NoteMigrated();
                        newNote.setA(newNoteId);
                        newNote.setB(timestamp);
                        newNote.setC(selectedTime);
                        newNote.setD(date);
                        newNote.setE(newClientId);
                        newNote.setF("");
                        newNote.setG("");
                        newNote.setH(false);
                        newNote.setI(serviceTime);
                        newNote.setJ(noteComment);
                        newNote.setK(personalEvent);
                        newNote.setL(income);
                        newNote.setM(tips);
                        newNote.setN(expenses);
                        String masterReminderId = "";
                        if (masterIsReminders){
                            // A master reminder is written only when masterIsReminders is set and
                            // Utils.createRemind returns true. Otherwise the note is saved without
                            // a reminder and only a log line is written.
                            if (Utils.createRemind(selectedTime, date, masterTimeZone, masterRemindersTime)){
                                DocumentReference reminderFSDocRef;
                                String masterReminderFSId = "";
                                // All of the master's notes on one date share a single
                                // masters-reminders document. The month document's masterReminders
                                // list links a date to that document's id. The loop does not stop
                                // at the first match, so if several entries match, the last one
                                // wins.
                                for (int i2=0; i2<monthNotesMigrated.getMasterReminders().size(); i2++){
                                    if (monthNotesMigrated.getMasterReminders().get(i2).getA().equals(date)){
                                        masterReminderFSId = monthNotesMigrated.getMasterReminders().get(i2).getB();
                                    }
                                }
                                if (masterReminderFSId.length()>0){
                                    reminderFSDocRef = firebaseFirestore.collection("masters-reminders").document(masterReminderFSId);
                                    // Firestore requires every read in a transaction to come
                                    // before the first write. In this branch nothing has been
                                    // written yet at this point, so no update or set may be moved
                                    // above this get.
                                    DocumentSnapshot reminderFSDoc = transaction.get(reminderFSDocRef);
                                    reads = reads + 1;
                                    FirestoreMasterReminder masterReminderMigrated = reminderFSDoc.toObject(FirestoreMasterReminder.class);
                                    // If the linked reminder document no longer exists, no
                                    // reminder is written. masterReminderId stays empty, so no new
                                    // link is added either.
                                    if (masterReminderMigrated != null){
                                        List<FirestoreReminderNote> notes = masterReminderMigrated.getNotes();
                                        notes.add(new FirestoreReminderNote(newNoteId, selectedTime));
                                        // найти время первого напоминания и заменить в основном reminder
                                        List<String> nullList = new ArrayList<>();
                                        for (FirestoreReminderNote remindNote : notes){
                                            nullList.add(remindNote.getTime());
                                        }
                                        // The earliest time is found by string order. That matches
                                        // clock order only for fixed-width times: "09:30" sorts
                                        // before "14:00", but "9:30" would sort after it. The day
                                        // reminder's time and timestamp are then reset to that
                                        // earliest note.
                                        nullList.sort(new Comparator<String>() {
                                            @Override
                                            public int compare(String lhs, String rhs) {
                                                return lhs.compareToIgnoreCase(rhs);
                                            }
                                        });
                                        String time = nullList.get(0);

                                        writes = writes + 1;
                                        transaction.update(reminderFSDocRef, "notes", notes, "time", time, "timestamp", Utils.getFirestoreRemindersTimestamp(time, date, masterTimeZone, masterRemindersTime));
                                    }
                                }else {
                                    // For a new day reminder, the reminder time is this note's
                                    // time, because this is the only note on it.
                                    reminderFSDocRef = firebaseFirestore.collection("masters-reminders").document();
                                    List<FirestoreReminderNote> notes = new ArrayList<>();
                                    notes.add(new FirestoreReminderNote(newNoteId, selectedTime));
                                    FirestoreMasterReminder masterReminderMigrated = new FirestoreMasterReminder();
                                    masterReminderMigrated.setId(reminderFSDocRef.getId());
                                    masterReminderMigrated.setMasterId(masterId);
                                    masterReminderMigrated.setTime(selectedTime);
                                    masterReminderMigrated.setDate(date);
                                    masterReminderMigrated.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, masterRemindersTime));
                                    masterReminderMigrated.setNotes(notes);
                                    masterReminderId = reminderFSDocRef.getId();
                                    transaction.set(reminderFSDocRef, masterReminderMigrated);
                                    writes = writes + 1;
                                }
                            }else {
                                Log.d("FS", "to late for remind");
                            }
                        }
                        // masterReminderId is filled only when a new reminder document was
                        // created. An existing day reminder is already linked, so in that case
                        // only the note is appended.
                        if (masterReminderId.length()>0){
                            MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                            masterReminderMigrated.setA(date);
                            masterReminderMigrated.setB(masterReminderId);
                            writes = writes + 1;
                            // arrayUnion adds only values not already in the array. The fresh note
                            // ID keeps each new element distinct.
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote), "masterReminders", FieldValue.arrayUnion(masterReminderMigrated));
                        }else {
                            writes = writes + 1;
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                        }

                        // проверка есть ли услуги И если есть услуги есть записть в базе услуг
                        if ((newServiceName.length()>0 || selectedServicesIds.size()>0) && servicesMigrated != null){
                            if (selectedServicesIds.size()>0){ // добавление выбраных услуг
                                // Links to selected services take IDs that follow on from
                                // selectedServiceLastId. Example: last ID 10 with three selected
                                // services gives 11, 12 and 13, and lastId becomes 13. If a new
                                // service is added, its link takes 14, and 14 is stored as the new
                                // last ID.
                                int firstId = servicesMigrated.getSelectedServiceLastId()+1;
                                List<SelectedServiceMigrated> selectedServicesList = new ArrayList<>();
                                for (int i = 0; i<selectedServicesIds.size(); i++){
                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                    selectedService.setA(firstId+i);
                                    selectedService.setB(selectedServicesIds.get(i));
                                    selectedService.setC(newNoteId);
                                    selectedServicesList.add(selectedService);
                                }
                                int lastId = firstId+selectedServicesList.size()-1;
                                if (newServiceName.length()>0){ // добавление новой услуги
                                    // The new service takes serviceLastId+1 and is linked to the
                                    // note as well. Both counters and both arrays change in this
                                    // one update.
                                    int newServiceId = servicesMigrated.getServiceLastId()+1;
                                    ServiceMigrated newService = new ServiceMigrated();
                                    newService.setA(newServiceId);
                                    newService.setB(newServiceName);
                                    newService.setC("");
                                    newService.setD(0);
                                    int newLastId = lastId+1;
                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                    selectedService.setA(newLastId);
                                    selectedService.setB(newServiceId);
                                    selectedService.setC(newNoteId);
                                    selectedServicesList.add(selectedService);
                                    writes = writes + 1;
                                    transaction.update(documentReferenceServices, "serviceLastId", newServiceId,"services",FieldValue.arrayUnion(newService), "selectedServiceLastId", newLastId, "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                }else { // сохранение выбрцнных услуг, без новой услуги
                                    writes = writes + 1;
                                    transaction.update(documentReferenceServices, "selectedServiceLastId", lastId, "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                }
                            }else if (newServiceName.length()>0){ // если только новая услуга
                                int newServiceId = servicesMigrated.getServiceLastId()+1;
                                ServiceMigrated newService = new ServiceMigrated();
                                newService.setA(newServiceId);
                                newService.setB(newServiceName);
                                newService.setC("");
                                newService.setD(0);
                                // With only a new service, its single link takes
                                // selectedServiceLastId+1, for example 10 becomes 11.
                                int firstId = servicesMigrated.getSelectedServiceLastId()+1;
                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                selectedService.setA(firstId);
                                selectedService.setB(newServiceId);
                                selectedService.setC(newNoteId);
                                writes = writes + 1;
                                transaction.update(documentReferenceServices, "serviceLastId", newServiceId,"services",FieldValue.arrayUnion(newService), "selectedServiceLastId", firstId, "selectedServices", FieldValue.arrayUnion(selectedService));
                            }
                        }

                        // Writes inside a transaction commit together, so their order among
                        // themselves does not matter.
                        transaction.update(documentReferenceNotes, "lastId", newNoteId);
                        transaction.update(documentReferenceClients, "clientLastId", newClientId, "clients", FieldValue.arrayUnion(newClient));
                        // оповещение сотруднику
                        DocumentReference notificationDocumentReferenceMaster = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                        FirestoreSaloonNotification saloonNotificationMaster = new FirestoreSaloonNotification();
                        saloonNotificationMaster.setId(notificationDocumentReferenceMaster.getId());
                        saloonNotificationMaster.setSaloonId(mSaloonModel.getSaloon().getId());
                        saloonNotificationMaster.setType("new_appointment_for_you");
                        saloonNotificationMaster.setFcmToken(finalMasterFcmToken);
                        saloonNotificationMaster.setAndroid(finalMasterAndroid);
                        saloonNotificationMaster.setEditorName(mMasterModel.getName());
                        saloonNotificationMaster.setClientName(clientName);
                        saloonNotificationMaster.setNoteDate(date);
                        saloonNotificationMaster.setNoteTime(selectedTime);
                        saloonNotificationMaster.setNoteServices(noteServices);
                        transaction.set(notificationDocumentReferenceMaster, saloonNotificationMaster);
                        // Counts this set together with the two updates above it.
                        writes = writes + 3;
                        // если владелец не исполнитель и не выбранный мастер, то оповестить и его
                        if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster){
                            // The owner gets a second notification of a different type only when
                            // the owner is neither the editor nor the selected master. This way
                            // the owner never receives two notifications for one note.
                            DocumentReference notificationDocumentReferenceOwner = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                            FirestoreSaloonNotification saloonNotificationOwner = new FirestoreSaloonNotification();
                            saloonNotificationOwner.setId(notificationDocumentReferenceOwner.getId());
                            saloonNotificationOwner.setSaloonId(mSaloonModel.getSaloon().getId());
                            saloonNotificationOwner.setType("new_appointment_in_master");
                            saloonNotificationOwner.setFcmToken(finalOwnerFcmToken);
                            saloonNotificationOwner.setAndroid(finalOwnerAndroid);
                            saloonNotificationOwner.setEditorName(mMasterModel.getName());
                            saloonNotificationOwner.setHolderName(masterName);
                            saloonNotificationOwner.setClientName(clientName);
                            saloonNotificationOwner.setNoteDate(date);
                            saloonNotificationOwner.setNoteTime(selectedTime);
                            saloonNotificationOwner.setNoteServices(noteServices);
                            transaction.set(notificationDocumentReferenceOwner, saloonNotificationOwner);
                            writes = writes + 1;
                        }
                    }
                }else if (selectedClientId>0){
                    // создается новая запись
                    DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                    DocumentSnapshot documentSnapshotServices = transaction.get(documentReferenceServices);
                    DocumentSnapshot documentSnapshotMonthNotes = transaction.get(documentReferenceMonthNotes);
                    NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);
                    ServicesMigrated servicesMigrated = documentSnapshotServices.toObject(ServicesMigrated.class);
                    MonthNotesMigrated monthNotesMigrated = documentSnapshotMonthNotes.toObject(MonthNotesMigrated.class);
                    reads = reads + 2;
                    if (notesMigrated != null && monthNotesMigrated != null){
                        int newNoteId = notesMigrated.getLastId()+1;
                        NoteMigrated newNote = new NoteMigrated();
                        newNote.setA(newNoteId);
                        newNote.setB(timestamp);
                        newNote.setC(selectedTime);
                        newNote.setD(date);
                        newNote.setE(selectedClientId);
                        newNote.setF(clientFirestoreId);
                        // selectedClientMasterId is stored only when it is non-empty and differs
                        // from masterId. Otherwise an empty string is stored.
                        if (selectedClientMasterId.length()>0){
                            if (selectedClientMasterId.equals(masterId)){
                                newNote.setG("");
                            }else {
                                newNote.setG(selectedClientMasterId);
                            }
                        }else {
                            newNote.setG("");
                        }
                        // setH gets true exactly when clientFirestoreId is non-empty.
                        if (clientFirestoreId.length()>0){
                            newNote.setH(true);
                        }else {
                            newNote.setH(false);
                        }
                        newNote.setI(serviceTime);
                        newNote.setJ(noteComment);
                        newNote.setK(personalEvent);
                        newNote.setL(income);
                        newNote.setM(tips);
                        newNote.setN(expenses);
                        String masterReminderId = "";
                        if (masterIsReminders){
                            if (Utils.createRemind(selectedTime, date, masterTimeZone, masterRemindersTime)){
                                DocumentReference reminderFSDocRef;
                                String masterReminderFSId = "";
                                for (int i2=0; i2<monthNotesMigrated.getMasterReminders().size(); i2++){
                                    if (monthNotesMigrated.getMasterReminders().get(i2).getA().equals(date)){
                                        masterReminderFSId = monthNotesMigrated.getMasterReminders().get(i2).getB();
                                    }
                                }
                                if (masterReminderFSId.length()>0){
                                    reminderFSDocRef = firebaseFirestore.collection("masters-reminders").document(masterReminderFSId);
                                    // As in the new-client path, this read has to stay ahead of
                                    // every write in the transaction.
                                    DocumentSnapshot reminderFSDoc = transaction.get(reminderFSDocRef);
                                    reads = reads + 1;
                                    FirestoreMasterReminder masterReminderMigrated = reminderFSDoc.toObject(FirestoreMasterReminder.class);
                                    if (masterReminderMigrated != null){
                                        List<FirestoreReminderNote> notes = masterReminderMigrated.getNotes();
                                        notes.add(new FirestoreReminderNote(newNoteId, selectedTime));
                                        List<String> nullList = new ArrayList<>();
                                        for (FirestoreReminderNote remindNote : notes){
                                            nullList.add(remindNote.getTime());
                                        }
                                        nullList.sort(new Comparator<String>() {
                                            @Override
                                            public int compare(String lhs, String rhs) {
                                                return lhs.compareToIgnoreCase(rhs);
                                            }
                                        });
                                        String time = nullList.get(0);
                                        writes = writes + 1;
                                        transaction.update(reminderFSDocRef, "notes", notes, "time", time, "timestamp", Utils.getFirestoreRemindersTimestamp(time, date, masterTimeZone, masterRemindersTime));
                                    }
                                }else {
                                    reminderFSDocRef = firebaseFirestore.collection("masters-reminders").document();
                                    List<FirestoreReminderNote> notes = new ArrayList<>();
                                    notes.add(new FirestoreReminderNote(newNoteId, selectedTime));
                                    FirestoreMasterReminder masterReminderMigrated = new FirestoreMasterReminder();
                                    masterReminderMigrated.setId(reminderFSDocRef.getId());
                                    masterReminderMigrated.setMasterId(masterId);
                                    masterReminderMigrated. setTime(selectedTime);
                                    masterReminderMigrated.setDate(date);
                                    masterReminderMigrated.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, masterRemindersTime));
                                    masterReminderMigrated.setNotes(notes);
                                    masterReminderId = reminderFSDocRef.getId();
                                    transaction.set(reminderFSDocRef, masterReminderMigrated);
                                    writes = writes + 1;
                                }
                            }else {
                                Log.d("FS", "to late for remind");
                            }
                        }
                        if (masterReminderId.length()>0){
                            MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                            masterReminderMigrated.setA(date);
                            masterReminderMigrated.setB(masterReminderId);
                            writes = writes + 1;
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote), "masterReminders", FieldValue.arrayUnion(masterReminderMigrated));
                        }else {
                            writes = writes + 1;
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                        }
                        // проверка есть ли услуги И если есть услуги есть записть в базе услуг
                        if ((newServiceName.length()>0 || selectedServicesIds.size()>0) && servicesMigrated != null){
                            if (selectedServicesIds.size()>0){ // добавление выбраных услуг
                                // Same ID numbering as in the new-client path. Example: last ID 10
                                // with two selected services gives 11 and 12.
                                int firstId = servicesMigrated.getSelectedServiceLastId()+1;
                                List<SelectedServiceMigrated> selectedServicesList = new ArrayList<>();
                                for (int i = 0; i<selectedServicesIds.size(); i++){
                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                    selectedService.setA(firstId+i);
                                    selectedService.setB(selectedServicesIds.get(i));
                                    selectedService.setC(newNoteId);
                                    selectedServicesList.add(selectedService);
                                }
                                int lastId = firstId+selectedServicesList.size()-1;
                                if (newServiceName.length()>0){ // добавление новой услуги
                                    int newServiceId = servicesMigrated.getServiceLastId()+1;
                                    ServiceMigrated newService = new ServiceMigrated();
                                    newService.setA(newServiceId);
                                    newService.setB(newServiceName);
                                    newService.setC("");
                                    newService.setD(0);
                                    int newLastId = lastId+1;
                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                    selectedService.setA(newLastId);
                                    selectedService.setB(newServiceId);
                                    selectedService.setC(newNoteId);
                                    selectedServicesList.add(selectedService);
                                    writes = writes + 1;
                                    transaction.update(documentReferenceServices, "serviceLastId", newServiceId,"services",FieldValue.arrayUnion(newService), "selectedServiceLastId", newLastId, "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                }else { // сохранение выбрцнных услуг, без новой услуги
                                    writes = writes + 1;
                                    transaction.update(documentReferenceServices, "selectedServiceLastId", lastId, "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                }
                            }else { // если только новая услуга
                                int newServiceId = servicesMigrated.getServiceLastId()+1;
                                ServiceMigrated newService = new ServiceMigrated();
                                newService.setA(newServiceId);
                                newService.setB(newServiceName);
                                newService.setC("");
                                newService.setD(0);
                                int firstId = servicesMigrated.getSelectedServiceLastId()+1;
                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                selectedService.setA(firstId);
                                selectedService.setB(newServiceId);
                                selectedService.setC(newNoteId);
                                writes = writes + 1;
                                transaction.update(documentReferenceServices, "serviceLastId", newServiceId,"services",FieldValue.arrayUnion(newService), "selectedServiceLastId", firstId, "selectedServices", FieldValue.arrayUnion(selectedService));
                            }
                        }
                        // Client-side writes happen only when the client has a Firestore id. They
                        // are: the appointment appended to clients/{id}, a notification document,
                        // and up to two reminders.
                        if (clientFirestoreId.length()>0){ // если клиент есть в клиент бд
                            // оповещение клиенту
                            DocumentReference notificationDocumentReference = firebaseFirestore.collection("clients").document(clientFirestoreId).collection("fcm").document();
                            // Calling document() with no argument only makes an ID locally. These
                            // references are written only if their reminder is created below.
                            DocumentReference remindersDocumentReference_2 = firebaseFirestore.collection("clients-reminders-2").document();
                            DocumentReference remindersDocumentReference_26 = firebaseFirestore.collection("clients-reminders-26").document();
                            FirestoreClientNotification clientNotification = new FirestoreClientNotification();
                            DocumentReference reference = firebaseFirestore.collection("clients").document(clientFirestoreId);
                            FirestoreAppointment appointment = new FirestoreAppointment();
                            appointment.setMasterId(masterId);
                            appointment.setNoteId(newNoteId);
                            appointment.setTimestamp(timestamp);
                            appointment.setTime(selectedTime);
                            appointment.setDate(date);
                            writes = writes + 1;
                            transaction.update(reference, "appointments", FieldValue.arrayUnion(appointment));
                            clientNotification.setType("appointment");
                            clientNotification.setId(notificationDocumentReference.getId());
                            clientNotification.setMasterName(masterName);
                            clientNotification.setTime(selectedTime);
                            clientNotification.setDate(date);
                            writes = writes + 1;
                            transaction.set(notificationDocumentReference, clientNotification);
                            String remindersDocumentReferenceId_2 = "";
                            String remindersDocumentReferenceId_26 = "";
                            // The two client reminders are independent, so either one may be
                            // created without the other.
                            if (Utils.createRemind(selectedTime, date, masterTimeZone, 120)){
                                FirestoreClientReminder remindClient = new FirestoreClientReminder();
                                remindClient.setId(remindersDocumentReference_2.getId());
                                remindClient.setClientId(clientFirestoreId);
                                remindClient.setMasterId(masterId);
                                remindClient.setNoteId(newNoteId);
                                remindClient.setTime(selectedTime);
                                remindClient.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 120));
                                transaction.set(remindersDocumentReference_2, remindClient);
                                writes = writes + 1;
                                remindersDocumentReferenceId_2 = remindersDocumentReference_2.getId();
                            }
                            if (Utils.createRemind(selectedTime, date, masterTimeZone, 1560)){
                                FirestoreClientReminder remindClient = new FirestoreClientReminder();
                                remindClient.setId(remindersDocumentReference_26.getId());
                                remindClient.setClientId(clientFirestoreId);
                                remindClient.setMasterId(masterId);
                                remindClient.setNoteId(newNoteId);
                                remindClient.setTime(selectedTime);
                                remindClient.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 1560));
                                transaction.set(remindersDocumentReference_26, remindClient);
                                writes = writes + 1;
                                remindersDocumentReferenceId_26 = remindersDocumentReference_26.getId();
                            }
                            // The month entry holds both reminder IDs, with "" for a skipped one.
                            // No entry is added when both are skipped.
                            if (remindersDocumentReferenceId_2.length()>0 || remindersDocumentReferenceId_26.length()>0){
                                ClientReminderMigrated monthNoteClientRemind = new ClientReminderMigrated();
                                monthNoteClientRemind.setA(newNoteId);
                                monthNoteClientRemind.setB(remindersDocumentReferenceId_2);
                                monthNoteClientRemind.setC(remindersDocumentReferenceId_26);
                                writes = writes + 1;
                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(monthNoteClientRemind));
                            }
                        }
                        transaction.update(documentReferenceNotes, "lastId", newNoteId);
                        writes = writes + 1;
                        // оповещение сотруднику
                        DocumentReference notificationDocumentReferenceMaster = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                        FirestoreSaloonNotification saloonNotificationMaster = new FirestoreSaloonNotification();
                        saloonNotificationMaster.setId(notificationDocumentReferenceMaster.getId());
                        saloonNotificationMaster.setSaloonId(mSaloonModel.getSaloon().getId());
                        saloonNotificationMaster.setType("new_appointment_for_you");
                        saloonNotificationMaster.setFcmToken(finalMasterFcmToken);
                        saloonNotificationMaster.setAndroid(finalMasterAndroid);
                        saloonNotificationMaster.setEditorName(mMasterModel.getName());
                        saloonNotificationMaster.setClientName(selectedClientName);
                        saloonNotificationMaster.setNoteDate(date);
                        saloonNotificationMaster.setNoteTime(selectedTime);
                        saloonNotificationMaster.setNoteServices(noteServices);
                        transaction.set(notificationDocumentReferenceMaster, saloonNotificationMaster);
                        writes = writes + 1;
                        // если владелец не исполнитель и не выбранный мастер, то оповестить и его
                        if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster){
                            // The same owner rule as in the new-client path: at most one
                            // notification goes to the owner.
                            DocumentReference notificationDocumentReferenceOwner = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                            FirestoreSaloonNotification saloonNotificationOwner = new FirestoreSaloonNotification();
                            saloonNotificationOwner.setId(notificationDocumentReferenceOwner.getId());
                            saloonNotificationOwner.setSaloonId(mSaloonModel.getSaloon().getId());
                            saloonNotificationOwner.setType("new_appointment_in_master");
                            saloonNotificationOwner.setFcmToken(finalOwnerFcmToken);
                            saloonNotificationOwner.setAndroid(finalOwnerAndroid);
                            saloonNotificationOwner.setEditorName(mMasterModel.getName());
                            saloonNotificationOwner.setHolderName(masterName);
                            saloonNotificationOwner.setClientName(selectedClientName);
                            saloonNotificationOwner.setNoteDate(date);
                            saloonNotificationOwner.setNoteTime(selectedTime);
                            saloonNotificationOwner.setNoteServices(noteServices);
                            transaction.set(notificationDocumentReferenceOwner, saloonNotificationOwner);
                            writes = writes + 1;
                        }
                    }
                }else { // созданеи личного события или пока не выбран клиент (дата привязана)
                    // создается новая запись
                    DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                    NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);
                    reads = reads + 1;
                    if (notesMigrated!=null){
                        int newNoteId = notesMigrated.getLastId()+1;
                        NoteMigrated newNote = new NoteMigrated();
                        newNote.setA(newNoteId);
                        newNote.setB(timestamp);
                        newNote.setC(selectedTime);
                        newNote.setD(date);
                        // In this path selectedClientId is zero or negative.
                        newNote.setE(selectedClientId);
                        newNote.setF(clientFirestoreId);
                        newNote.setG("");
                        // Here onlineCreate is stored instead of a flag derived from
                        // clientFirestoreId.
                        newNote.setH(onlineCreate);
                        newNote.setI(serviceTime);
                        newNote.setJ(noteComment);
                        newNote.setK(personalEvent);
                        newNote.setL(income);
                        newNote.setM(tips);
                        newNote.setN(expenses);
                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                        transaction.update(documentReferenceNotes, "lastId", newNoteId);
                        writes = writes + 2;
                    }
                }
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.d("FS", "Transaction success!");
                hideLoading();
                dismiss();
                // The statistics add up across calls in SharedPreferences. They are updated only
                // after a commit, so a failed transaction adds nothing.
                int spReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", spReads+reads).apply();
                int spWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", spWrites+writes).apply();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The dialog is not dismissed on failure, so the entered data stays on screen.
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });
    }
}

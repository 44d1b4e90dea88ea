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
 * Dialog for a schedule note with no client yet (E 0, F and G empty). All of its saving goes
 * through one Firestore transaction in updateNote.
 */
public class NoteEmptySMDialogFragment extends DialogFragment {
    private MasterModel mMasterModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    private NotesModel mNotesModel;
    private ServicesModel mServicesModel;
    private FirebaseFirestore firebaseFirestore;
    private Context context;
    private SharedPreferences sharedPreferencesMaster;
    private String clientFirestoreId = "";
    private String selectedTime = "";
    private long timestamp = 0;
    private String date = "";
    private int masterRemindersTime = 0;
    private String masterTimeZone = "";
    private String savedTime = "";
    private String selectedClientName = "";
    private String selectedClientMasterId = "";
    private int selectedClientId = 0;
    private boolean onlineState = false;
    private boolean noteIsExists = false;
    private boolean noteChangeError = false;
    private Note note;
    private boolean masterIsReminders = false;
    private String masterId = "";
    private String monthYear = "";
    private String serviceTime = "00:00";
    private int noteId = 0;
    private int personalEvent = 0;
    private int reads = 0;
    private int writes = 0;
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private String masterName = "";

    // Saves the empty note in a transaction: with a new client, with a selected client, or with changed time/state only.
    private void updateNote(boolean saveClient, String name, String phone, String masterComment, String noteComment, String otherServices) {
        // There are three paths: saveClient creates a client, selectedClientId above 0 attaches an
        // existing one, and otherwise only time, online state, service time and the personal mark
        // change. Each path first confirms the stored note is unchanged before writing.
        showLoading();
        // Counters and flags are reset before each save, so a previous attempt's outcome cannot
        // decide which alert this one shows.
        reads = 0;
        writes = 0;
        noteChangeError = false;
        noteIsExists = false;
        boolean editorIsOwner = false, masterChecIsOwner = false, masterAndroid = false, ownerAndroid = false;
        if (mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
            editorIsOwner = true;
        }
        if (masterId.equals(mSaloonModel.getSaloon().getOwnerId())) {
            masterChecIsOwner = true;
        }
        String masterFcmToken = "", ownerFcmToken = "";
        // One pass over the saloon masters picks up both the note master's and the owner's token.
        // If either is not in the list, its token stays "" and its android flag false, and the
        // notification is still written with those values.
        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                masterFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                masterAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                ownerFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                ownerAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
        }
        // These effectively final copies are what the anonymous Transaction.Function below is
        // allowed to capture.
        boolean finalEditorIsOwner = editorIsOwner;
        boolean finalOwnerChecIsOwner = masterChecIsOwner;
        String finalMasterFcmToken = masterFcmToken;
        boolean finalMasterAndroid = masterAndroid;
        String finalOwnerFcmToken = ownerFcmToken;
        boolean finalOwnerAndroid = ownerAndroid;
        StringBuilder serviceBuilder = new StringBuilder();
        String finalServices;
        // This builds the service text carried by the notifications: typed other services first,
        // then the names of the selected services found in the local model, one per line. With
        // other "Nails" and ids naming "Cut" and "Dye", the result is "Nails\nCut\nDye". An id not
        // present in the model contributes no name.
        if (otherServices.length() > 0 || selectedServicesIds.size() > 0) {
            if (otherServices.length() > 0) {
                serviceBuilder.append(otherServices).append("\n");
            }
            if (selectedServicesIds.size() > 0) {
                for (int i = 0; i < selectedServicesIds.size(); i++) {
                    for (int k = 0; k < mServicesModel.getServicesMigrated().getServices().size(); k++) {
                        if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(k).getA()) {
                            serviceBuilder.append(mServicesModel.getServicesMigrated().getServices().get(k).getB());
                            if (i < selectedServicesIds.size() - 1) {
                                serviceBuilder.append("\n");
                            }
                        }
                    }
                }
            }
        }
        finalServices = serviceBuilder.toString();
        // All three documents live under masters/{masterId}/database. The month notes document is
        // keyed by monthYear, so noteId is searched for only within that month.
        final DocumentReference clientsRef = firebaseFirestore.collection("masters").document(masterId).
                collection("database").document("clients");
        final DocumentReference servicesRef = firebaseFirestore.collection("masters").document(masterId).
                collection("database").document("services");
        final DocumentReference monthNotesRef = firebaseFirestore.collection("masters").document(masterId).
                collection("database").document("notes").
                collection("notes").document(monthYear);
        // Firestore may call apply again if a read document changes before commit. Every write is
        // rebuilt from the fresh snapshot on each run.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                // With saveClient, a new client is created from name, phone and masterComment, and
                // the note is pointed at it.
                if (saveClient) {
                    DocumentSnapshot savedClientsSnapshot = transaction.get(clientsRef);
                    DocumentSnapshot savedMonthNotesSnapshot = transaction.get(monthNotesRef);
                    DocumentSnapshot savedServicesSnapshot = transaction.get(servicesRef);
                    ClientsMigrated savedClients = savedClientsSnapshot.toObject(ClientsMigrated.class);
                    MonthNotesMigrated savedMonthNotes = savedMonthNotesSnapshot.toObject(MonthNotesMigrated.class);
                    ServicesMigrated savedServices = savedServicesSnapshot.toObject(ServicesMigrated.class);
                    reads = reads + 3;
                    // Both the clients document and the month notes document must exist. If either
                    // is missing, nothing at all is written and the not-exists alert follows. The
                    // services document may be absent, and then only the service writes are
                    // skipped.
                    if (savedClients != null && savedMonthNotes != null) {
                        for (int i = 0; i < savedMonthNotes.getNotes().size(); i++) {
                            if (savedMonthNotes.getNotes().get(i).getA() == noteId) {
                                // The note is rewritten only if it still has the values the dialog
                                // opened with: E 0, F and G empty, B equal to timestamp, C equal
                                // to savedTime and D equal to date. Any difference means another
                                // edit was committed first. In that case nothing is written, and
                                // noteChangeError makes the success listener show the conflict
                                // alert instead of dismissing.
                                if (savedMonthNotes.getNotes().get(i).getE() == 0 && savedMonthNotes.getNotes().get(i).getF().equals("")
                                        && savedMonthNotes.getNotes().get(i).getG().equals("")
                                        && savedMonthNotes.getNotes().get(i).getB() == timestamp
                                        && savedMonthNotes.getNotes().get(i).getC().equals(savedTime)
                                        && savedMonthNotes.getNotes().get(i).getD().equals(date)) {
//                                    create new client, rewrite note with it and add services and references
                                    int clientLastId = savedClients.getClientLastId() + 1;
                                    ClientMigrated client = new ClientMigrated();
                                    client.setA(clientLastId);
                                    client.setB(1);
                                    client.setC("");
                                    client.setD(name);
                                    client.setE(phone);
                                    client.setF(masterComment);
                                    client.setG("");
                                    client.setH("");
                                    client.setI("");
                                    client.setJ("");
                                    client.setK("");
                                    client.setL("");
                                    client.setM(false);
                                    NoteMigrated oldNote = savedMonthNotes.getNotes().get(i);
                                    NoteMigrated newNote = new NoteMigrated();
                                    newNote.setA(savedMonthNotes.getNotes().get(i).getA());
                                    newNote.setB(savedMonthNotes.getNotes().get(i).getB());
                                    newNote.setC(selectedTime);
                                    newNote.setD(date);
                                    // The rewritten note keeps A and B from the stored note, takes
                                    // the selected time and date, and points at the new client
                                    // through E. F and G stay empty.
                                    newNote.setE(clientLastId);
                                    newNote.setF("");
                                    newNote.setG("");
                                    newNote.setH(false);
                                    newNote.setI(serviceTime);
                                    newNote.setJ(noteComment);
                                    newNote.setK(personalEvent);
                                    newNote.setL(income);
                                    newNote.setM(tips);
                                    newNote.setN(expenses);
                                    String remindId = "";
//                                    master reminders
                                    if (masterIsReminders && mNotesModel != null) { // add master reminder here
                                        // When createRemind returns false, no master reminder is
                                        // created or updated, remindId stays empty, and only the
                                        // note itself is written to the month document.
                                        if (Utils.createRemind(selectedTime, date, masterTimeZone, masterRemindersTime)) {
                                            String masterRemindId = "";
                                            // This finds the reminder already referenced for this
                                            // date in the month document. If several entries share
                                            // the date, the last one wins. An empty result means a
                                            // new reminder document is needed.
                                            for (int k = 0; k < savedMonthNotes.getMasterReminders().size(); k++) {
                                                if (savedMonthNotes.getMasterReminders().get(k).getA().equals(date)) {
                                                    masterRemindId = savedMonthNotes.getMasterReminders().get(k).getB();
                                                }
                                            }
                                            if (masterRemindId.length() <= 0) {
//                                            create new master reminder
                                                String mastersFRId = firebaseFirestore.collection("masters-reminders").document().getId();
                                                DocumentReference masterRemRef = firebaseFirestore.collection("masters-reminders").document(mastersFRId);
                                                List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();
                                                FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                firestoreReminderNote.setNoteId(savedMonthNotes.getNotes().get(i).getA());
                                                firestoreReminderNote.setTime(selectedTime);
                                                firestoreReminderNotes.add(firestoreReminderNote);

                                                FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                                firestoreMasterReminder.setId(mastersFRId);
                                                firestoreMasterReminder.setMasterId(masterId);
                                                firestoreMasterReminder.setTime(selectedTime);
                                                firestoreMasterReminder.setDate(date);
                                                firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, masterRemindersTime));
                                                firestoreMasterReminder.setNotes(firestoreReminderNotes);

                                                // remindId is set only when a new reminder document
                                                // is created. Only then does the month document get
                                                // a new masterReminders entry pairing the date with
                                                // the id. An existing reminder is already referenced
                                                // there, so it is only updated.
                                                remindId = masterRemRef.getId();

                                                transaction.set(masterRemRef, firestoreMasterReminder);
                                                writes++;
                                            } else {
//                                            update exist master reminder
                                                DocumentReference masterRemRef = firebaseFirestore.collection("masters-reminders").document(masterRemindId);
                                                // This read has to stay ahead of every
                                                // transaction.set and transaction.update in apply,
                                                // because Firestore transactions reject a read
                                                // issued after a write. At this point only the three
                                                // documents above have been read and nothing has
                                                // been queued yet.
                                                DocumentSnapshot savedMasterRemindersSnapshot = transaction.get(masterRemRef);
                                                reads++;
                                                FirestoreMasterReminder firestoreMasterReminderUpdate = savedMasterRemindersSnapshot.toObject(FirestoreMasterReminder.class);
                                                // If the referenced reminder document no longer
                                                // exists, toObject returns null. The note is then
                                                // saved without any reminder entry or new reference.
                                                if (firestoreMasterReminderUpdate != null) {
                                                    List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminderUpdate.getNotes();
                                                    firestoreReminderNotes.add(new FirestoreReminderNote(savedMonthNotes.getNotes().get(i).getA(), selectedTime));

                                                    List<String> list = new ArrayList<>();
                                                    for (int k = 0; k < firestoreReminderNotes.size(); k++) {
                                                        list.add(firestoreReminderNotes.get(k).getTime());
                                                    }
                                                    Comparator<String> compareReverseTime = new Comparator<String>() {
                                                        @Override
                                                        public int compare(String o1, String o2) {
                                                            return o1.compareToIgnoreCase(o2);
                                                        }
                                                    };
                                                    // This sorts in ascending case-insensitive order, so
                                                    // list.get(0) is the earliest time among all notes
                                                    // on this reminder, including the note just
                                                    // appended. The reminder's time and timestamp move
                                                    // to that earliest time. This equals clock order
                                                    // only while times are fixed-width strings such as
                                                    // "09:30"; "9:30" would sort after "14:00".
                                                    list.sort(compareReverseTime);
                                                    // The list is never empty here, because the current
                                                    // note was appended just above.
                                                    String firstTime = list.get(0);
                                                    writes++;
                                                    transaction.update(masterRemRef,
                                                            "notes", firestoreReminderNotes,
                                                            "time", firstTime,
                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(firstTime, date, masterTimeZone, masterRemindersTime));
                                                }
                                            }
                                        } else {
                                            Log.d("FS", "to late for remind");
                                        }
                                    }
//                                    references to note
                                    if (remindId.length() > 0) {
                                        MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                                        masterReminderMigrated.setA(date);
                                        masterReminderMigrated.setB(remindId);
                                        writes++;
                                        transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(newNote),
                                                "masterReminders", FieldValue.arrayUnion(masterReminderMigrated));
                                    } else {
                                        writes++;
                                        transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(newNote));
                                    }
                                    if ((otherServices.length() > 0 || selectedServicesIds.size() > 0) && savedServices != null) {
//                                        create selected services
                                        if (selectedServicesIds.size() > 0) { // add selected services
                                            // Selected services get consecutive ids starting at
                                            // selectedServiceLastId + 1. With a stored last id of
                                            // 10 and three selected ids, they get 11, 12 and 13,
                                            // and lastSelectedServiceId is 13. A typed other
                                            // service then becomes selected service 14, and 14 is
                                            // what gets written back as selectedServiceLastId.
                                            int firstSelectedServiceId = savedServices.getSelectedServiceLastId() + 1;
                                            List<SelectedServiceMigrated> selectedServices = new ArrayList<>();
                                            for (int k = 0; k < selectedServicesIds.size(); k++) {
                                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                selectedService.setA(firstSelectedServiceId + k);
                                                selectedService.setB(selectedServicesIds.get(k));
                                                selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                selectedServices.add(selectedService);
                                            }
                                            int lastSelectedServiceId = firstSelectedServiceId + selectedServices.size() - 1;
                                            if (otherServices.length() > 0) { // add other service
                                                // The typed text becomes a new service with id
                                                // serviceLastId + 1, C "" and D 0. It is linked to
                                                // the note through an extra selected-service entry
                                                // whose B is that new service id.
                                                int serviceLastId = savedServices.getServiceLastId() + 1;
                                                ServiceMigrated service = new ServiceMigrated();
                                                service.setA(serviceLastId);
                                                service.setB(otherServices);
                                                service.setC("");
                                                service.setD(0);
                                                int selectedServiceOtherId = lastSelectedServiceId + 1;
                                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                selectedService.setA(selectedServiceOtherId);
                                                selectedService.setB(serviceLastId);
                                                selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                selectedServices.add(selectedService);
                                                writes++;
                                                transaction.update(servicesRef,
                                                        "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                        "selectedServiceLastId", selectedServiceOtherId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                            } else {
                                                writes++;
                                                transaction.update(servicesRef,
                                                        "selectedServiceLastId", lastSelectedServiceId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                            }
                                        } else {
                                            if (otherServices.length() > 0) { // add other service
                                                int serviceLastId = savedServices.getServiceLastId() + 1;
                                                ServiceMigrated service = new ServiceMigrated();
                                                service.setA(serviceLastId);
                                                service.setB(otherServices);
                                                service.setC("");
                                                service.setD(0);
                                                // With no selected ids, the other service's
                                                // selected-service entry takes selectedServiceLastId
                                                // + 1 directly, so a stored 10 gives 11, and 11 is
                                                // written back.
                                                int selectedServiceOtherId = savedServices.getSelectedServiceLastId() + 1;
                                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                selectedService.setA(selectedServiceOtherId);
                                                selectedService.setB(serviceLastId);
                                                selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                writes++;
                                                transaction.update(servicesRef,
                                                        "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                        "selectedServiceLastId", selectedServiceOtherId, "selectedServices", FieldValue.arrayUnion(selectedService));
                                            }
                                        }
                                    }
                                    // The new note was added with arrayUnion above, and the stored
                                    // one is removed here. Both changes commit together.
                                    // arrayRemove drops only elements equal in every field, so
                                    // oldNote has to be the exact object read from the snapshot.
                                    // Adding first is harmless because newNote gets E =
                                    // clientLastId, at least 1, while the matched note has E 0, so
                                    // the two never compare equal.
                                    transaction.update(monthNotesRef, "notes", FieldValue.arrayRemove(oldNote));
                                    transaction.update(clientsRef, "clientLastId", clientLastId, "clients", FieldValue.arrayUnion(client));
//                                    add fcm
                                    DocumentReference notifyRef = firebaseFirestore.collection("saloons")
                                            .document(mSaloonModel.getSaloon().getId())
                                            .collection("fcm")
                                            .document();
//                                    add fcm notification for selected master
                                    FirestoreSaloonNotification firestoreSaloonNotification = new FirestoreSaloonNotification();
                                    firestoreSaloonNotification.setId(notifyRef.getId());
                                    firestoreSaloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                    firestoreSaloonNotification.setType("new_appointment_for_you");
                                    firestoreSaloonNotification.setFcmToken(finalMasterFcmToken);
                                    firestoreSaloonNotification.setAndroid(finalMasterAndroid);
                                    firestoreSaloonNotification.setEditorName(mMasterModel.getName());
                                    firestoreSaloonNotification.setClientName(name);
                                    firestoreSaloonNotification.setNoteDate(date);
                                    firestoreSaloonNotification.setNoteTime(selectedTime);
                                    firestoreSaloonNotification.setNoteServices(finalServices);
                                    transaction.set(notifyRef, firestoreSaloonNotification);
                                    // This count covers the notification write together with the
                                    // note removal and the clients update queued just above.
                                    writes += 3;
                                    // The owner gets a second notification only when neither the
                                    // editor nor the note's master is the owner. If the editor is
                                    // the owner, the owner made the change; if the master is the
                                    // owner, the owner already received the first notification.
                                    if (!finalEditorIsOwner && !finalOwnerChecIsOwner) {
                                        DocumentReference notifyOwnerRef = firebaseFirestore.collection("saloons")
                                                .document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm")
                                                .document();
//                                        add fcm notification for owner
                                        FirestoreSaloonNotification firestoreSaloonNotification2 = new FirestoreSaloonNotification();
                                        firestoreSaloonNotification2.setId(notifyOwnerRef.getId());
                                        firestoreSaloonNotification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        firestoreSaloonNotification2.setType("new_appointment_in_master");
                                        firestoreSaloonNotification2.setFcmToken(finalOwnerFcmToken);
                                        firestoreSaloonNotification2.setAndroid(finalOwnerAndroid);
                                        firestoreSaloonNotification2.setEditorName(mMasterModel.getName());
                                        firestoreSaloonNotification2.setHolderName(masterName);
                                        firestoreSaloonNotification2.setClientName(name);
                                        firestoreSaloonNotification2.setNoteDate(date);
                                        firestoreSaloonNotification2.setNoteTime(selectedTime);
                                        firestoreSaloonNotification2.setNoteServices(finalServices);
                                        transaction.set(notifyOwnerRef, firestoreSaloonNotification2);
                                        writes++;
                                    }
                                } else {
                                    Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                    noteChangeError = true;
                                }
                                // noteIsExists is set whether or not the check above passed.
                                // Together with noteChangeError it lets onSuccess tell a changed
                                // note from a missing one. When no note in the month matches
                                // noteId, both flags stay false and the not-exists alert is shown.
                                Log.d("FS", "NOTE IS EXISTS");
                                noteIsExists = true;
                            }
                        }
                    }
                } else {
                    // A selectedClientId above 0 attaches an existing client. The clients document
                    // is neither read nor written on this path, so only two reads are counted.
                    if (selectedClientId > 0) { // rewrite note with selected client
                        DocumentSnapshot savedMonthNotesSnapshot = transaction.get(monthNotesRef);
                        DocumentSnapshot savedServicesSnapshot = transaction.get(servicesRef);
                        MonthNotesMigrated savedMonthNotes = savedMonthNotesSnapshot.toObject(MonthNotesMigrated.class);
                        ServicesMigrated savedServices = savedServicesSnapshot.toObject(ServicesMigrated.class);
                        reads = reads + 2;
                        if (savedMonthNotes != null) {
                            for (int i = 0; i < savedMonthNotes.getNotes().size(); i++) {
                                if (savedMonthNotes.getNotes().get(i).getA() == noteId) {
                                    if (savedMonthNotes.getNotes().get(i).getE() == 0
                                            && savedMonthNotes.getNotes().get(i).getF().equals("")
                                            && savedMonthNotes.getNotes().get(i).getG().equals("")
                                            && savedMonthNotes.getNotes().get(i).getB() == timestamp
                                            && savedMonthNotes.getNotes().get(i).getC().equals(savedTime)
                                            && savedMonthNotes.getNotes().get(i).getD().equals(date)) {
//                                    rewrite note with selected client and add services and references
                                        NoteMigrated oldNote = savedMonthNotes.getNotes().get(i);
                                        NoteMigrated newNote = new NoteMigrated();
                                        newNote.setA(savedMonthNotes.getNotes().get(i).getA());
                                        newNote.setB(savedMonthNotes.getNotes().get(i).getB());
                                        newNote.setC(selectedTime);
                                        newNote.setD(savedMonthNotes.getNotes().get(i).getD());
                                        newNote.setE(selectedClientId);
                                        newNote.setF(clientFirestoreId);
                                        // G receives selectedClientMasterId only when the client
                                        // belongs to a different master than masterId. The same
                                        // master, or no master id, leaves G "".
                                        if (selectedClientMasterId.length() > 0) {
                                            if (selectedClientMasterId.equals(masterId)) {
                                                newNote.setG("");
                                            } else {
                                                newNote.setG(selectedClientMasterId);
                                            }
                                        } else {
                                            newNote.setG("");
                                        }
                                        // H is true exactly when the client has a
                                        // clientFirestoreId.
                                        if (clientFirestoreId.length() > 0) {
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
                                        String remindId = "";
//                                        master reminders
                                        if (masterIsReminders && mNotesModel != null) { // add master reminder here
                                            if (Utils.createRemind(selectedTime, date,
                                                    masterTimeZone, masterRemindersTime)) {
                                                String masterRemindId = "";
                                                for (int k = 0; k < savedMonthNotes.getMasterReminders().size(); k++) {
                                                    if (savedMonthNotes.getMasterReminders().get(k).getA().equals(date)) {
                                                        masterRemindId = savedMonthNotes.getMasterReminders().get(k).getB();
                                                    }
                                                }
                                                if (masterRemindId.length() > 0) {
//                                            master reminder exist
                                                    DocumentReference masterRemRef = firebaseFirestore
                                                            .collection("masters-reminders")
                                                            .document(masterRemindId);
                                                    // Same ordering rule as in the new-client path: this
                                                    // reminder read has to come before the first write
                                                    // queued in apply. Moving any set or update above it
                                                    // would make the transaction fail.
                                                    DocumentSnapshot savedMasterRemindersSnapshot = transaction.get(masterRemRef);
                                                    reads++;
                                                    FirestoreMasterReminder firestoreMasterReminderUpdate = savedMasterRemindersSnapshot.toObject(FirestoreMasterReminder.class);
                                                    if (firestoreMasterReminderUpdate != null) {
                                                        List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminderUpdate.getNotes();
                                                        firestoreReminderNotes.add(new FirestoreReminderNote(savedMonthNotes.getNotes().get(i).getA(), selectedTime));

                                                        List<String> list = new ArrayList<>();
                                                        for (int k = 0; k < firestoreReminderNotes.size(); k++) {
                                                            list.add(firestoreReminderNotes.get(k).getTime());
                                                        }
                                                        Comparator<String> compareReverseTime = new Comparator<String>() {
                                                            @Override
                                                            public int compare(String o1, String o2) {
                                                                return o1.compareToIgnoreCase(o2);
                                                            }
                                                        };
                                                        list.sort(compareReverseTime);
                                                        String firstTime = list.get(0);
                                                        writes++;
                                                        transaction.update(masterRemRef,
                                                                "notes", firestoreReminderNotes,
                                                                "time", firstTime, "timestamp",
                                                                Utils.getFirestoreRemindersTimestamp(
                                                                        firstTime, date, masterTimeZone, masterRemindersTime));
                                                    }
                                                } else {
//                                            master reminder not exist, create
                                                    String mastersFRId = firebaseFirestore
                                                            .collection("masters-reminders")
                                                            .document()
                                                            .getId();
                                                    DocumentReference masterRemRef = firebaseFirestore
                                                            .collection("masters-reminders")
                                                            .document(mastersFRId);
                                                    List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();
                                                    FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                    firestoreReminderNote.setNoteId(savedMonthNotes.getNotes().get(i).getA());
                                                    firestoreReminderNote.setTime(selectedTime);
                                                    firestoreReminderNotes.add(firestoreReminderNote);

                                                    FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                                    firestoreMasterReminder.setId(mastersFRId);
                                                    firestoreMasterReminder.setMasterId(masterId);
                                                    firestoreMasterReminder.setTime(selectedTime);
                                                    firestoreMasterReminder.setDate(date);
                                                    firestoreMasterReminder.setTimestamp(
                                                            Utils.getFirestoreRemindersTimestamp(
                                                                    selectedTime, date, masterTimeZone, masterRemindersTime));
                                                    firestoreMasterReminder.setNotes(firestoreReminderNotes);

                                                    remindId = masterRemRef.getId();

                                                    transaction.set(masterRemRef, firestoreMasterReminder);
                                                    writes++;
                                                }
                                            } else {
                                                Log.d("FS", "to late for remind");
                                            }
                                        }
//                                        references to note
                                        if (remindId.length() > 0) {
                                            MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                                            masterReminderMigrated.setA(date);
                                            masterReminderMigrated.setB(remindId);
                                            writes++;
                                            transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(newNote),
                                                    "masterReminders", FieldValue.arrayUnion(masterReminderMigrated));
                                        } else {
                                            writes++;
                                            transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(newNote));
                                        }
                                        if ((otherServices.length() > 0 || selectedServicesIds.size() > 0) && savedServices != null) {
//                                        create selected services
                                            if (selectedServicesIds.size() > 0) { // add selected services
                                                // Same numbering as in the new-client path: ids run
                                                // on from selectedServiceLastId, and the other
                                                // service, if any, takes the next one after the last
                                                // selected id.
                                                int firstSelectedServiceId = savedServices.getSelectedServiceLastId() + 1;
                                                List<SelectedServiceMigrated> selectedServices = new ArrayList<>();
                                                for (int k = 0; k < selectedServicesIds.size(); k++) {
                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(firstSelectedServiceId + k);
                                                    selectedService.setB(selectedServicesIds.get(k));
                                                    selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                    selectedServices.add(selectedService);
                                                }
                                                int lastSelectedServiceId = firstSelectedServiceId + selectedServices.size() - 1;
                                                if (otherServices.length() > 0) { // add other service
                                                    int serviceLastId = savedServices.getServiceLastId() + 1;
                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(otherServices);
                                                    service.setC("");
                                                    service.setD(0);
                                                    int selectedServiceOtherId = lastSelectedServiceId + 1;
                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(selectedServiceOtherId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                    selectedServices.add(selectedService);
                                                    writes++;
                                                    transaction.update(servicesRef,
                                                            "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", selectedServiceOtherId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                } else {
                                                    writes++;
                                                    transaction.update(servicesRef,
                                                            "selectedServiceLastId", lastSelectedServiceId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                }
                                            } else {
                                                if (otherServices.length() > 0) { // add other service
                                                    int serviceLastId = savedServices.getServiceLastId() + 1;
                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(otherServices);
                                                    service.setC("");
                                                    service.setD(0);
                                                    int selectedServiceOtherId = savedServices.getSelectedServiceLastId() + 1;
                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(selectedServiceOtherId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                    writes++;
                                                    transaction.update(servicesRef,
                                                            "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", selectedServiceOtherId, "selectedServices", FieldValue.arrayUnion(selectedService));
                                                }
                                            }
                                        }
                                        // The extra writes here happen only for a client with a
                                        // clientFirestoreId. The note is appended to that client's
                                        // appointments, a notification goes into its fcm
                                        // subcollection, and up to two reminders are created.
                                        if (clientFirestoreId.length() > 0) {
//                                    add fcm to client
                                            DocumentReference fcmRef = firebaseFirestore.collection("clients")
                                                    .document(clientFirestoreId)
                                                    .collection("fcm")
                                                    .document();
//                                        add client reminders to firestore
                                            DocumentReference clientRemindRef2 = firebaseFirestore.collection("clients-reminders-2")
                                                    .document();
                                            DocumentReference clientRemindRef26 = firebaseFirestore.collection("clients-reminders-26")
                                                    .document();
//                                        add note ref to client
                                            DocumentReference clientRef = firebaseFirestore.collection("clients")
                                                    .document(clientFirestoreId);
                                            FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
                                            firestoreAppointment.setMasterId(masterId);
                                            firestoreAppointment.setNoteId(noteId);
                                            // timestamp equals the stored note's B here, as the
                                            // match check above guarantees.
                                            firestoreAppointment.setTimestamp(timestamp);
                                            firestoreAppointment.setTime(selectedTime);
                                            firestoreAppointment.setDate(date);
                                            writes++;
                                            transaction.update(clientRef, "appointments", FieldValue.arrayUnion(firestoreAppointment));
//                                            add fcm for client
                                            FirestoreClientNotification firestoreClientNotification = new FirestoreClientNotification();
                                            firestoreClientNotification.setType("appointment");
                                            firestoreClientNotification.setId(fcmRef.getId());
                                            firestoreClientNotification.setMasterName(masterName);
                                            firestoreClientNotification.setTime(selectedTime);
                                            firestoreClientNotification.setDate(date);
                                            writes++;
                                            transaction.set(fcmRef, firestoreClientNotification);
                                            String clientRemindRef2Id = "";
                                            // The offsets 120 and 26 * 60 = 1560 go in the same
                                            // argument slot as masterRemindersTime and pair with
                                            // the collections suffixed -2 and -26. Each reminder
                                            // is created only when createRemind accepts its own
                                            // offset, so one can exist without the other.
                                            if (Utils.createRemind(selectedTime, date, masterTimeZone, 120)) {
                                                FirestoreClientReminder firestoreClientReminder = new FirestoreClientReminder();
                                                firestoreClientReminder.setId(clientRemindRef2.getId());
                                                firestoreClientReminder.setClientId(clientFirestoreId);
                                                firestoreClientReminder.setMasterId(masterId);
                                                firestoreClientReminder.setNoteId(savedMonthNotes.getNotes().get(i).getA());
                                                firestoreClientReminder.setTime(selectedTime);
                                                firestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 120));

                                                clientRemindRef2Id = clientRemindRef2.getId();

                                                transaction.set(clientRemindRef2, firestoreClientReminder);
                                                writes++;
                                            }

                                            String clientRemindRef26Id = "";
                                            if (Utils.createRemind(selectedTime, date, masterTimeZone, 26 * 60)) {
                                                FirestoreClientReminder firestoreClientReminder = new FirestoreClientReminder();
                                                firestoreClientReminder.setId(clientRemindRef26.getId());
                                                firestoreClientReminder.setClientId(clientFirestoreId);
                                                firestoreClientReminder.setMasterId(masterId);
                                                firestoreClientReminder.setNoteId(savedMonthNotes.getNotes().get(i).getA());
                                                firestoreClientReminder.setTime(selectedTime);
                                                firestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 26 * 60));

                                                clientRemindRef26Id = clientRemindRef26.getId();

                                                transaction.set(clientRemindRef26, firestoreClientReminder);
                                                writes++;
                                            }
                                            // One entry per note in clientReminders holds both
                                            // reminder ids. An empty string stands for the
                                            // reminder that was not created, and no entry is
                                            // written when neither was created.
                                            if (clientRemindRef2Id.length() > 0 || clientRemindRef26Id.length() > 0) {
                                                ClientReminderMigrated clientReminderMigrated = new ClientReminderMigrated();
                                                clientReminderMigrated.setA(noteId);
                                                clientReminderMigrated.setB(clientRemindRef2Id);
                                                clientReminderMigrated.setC(clientRemindRef26Id);
                                                transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayUnion(clientReminderMigrated));
                                                writes++;
                                            }
                                        }
                                        // The stored note is removed after newNote was added
                                        // above. The pair cannot collide because newNote has E =
                                        // selectedClientId, which is above 0, while the matched
                                        // note has E 0. oldNote must stay the snapshot object, or
                                        // arrayRemove will match nothing and both versions will
                                        // remain in the array.
                                        transaction.update(monthNotesRef, "notes", FieldValue.arrayRemove(oldNote));
//                                    add fcm
                                        DocumentReference notifyRef = firebaseFirestore.collection("saloons")
                                                .document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm")
                                                .document();
//                                    add fcm notification for selected master
                                        FirestoreSaloonNotification firestoreSaloonNotification = new FirestoreSaloonNotification();
                                        firestoreSaloonNotification.setId(notifyRef.getId());
                                        firestoreSaloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                        firestoreSaloonNotification.setType("new_appointment_for_you");
                                        firestoreSaloonNotification.setFcmToken(finalMasterFcmToken);
                                        firestoreSaloonNotification.setAndroid(finalMasterAndroid);
                                        firestoreSaloonNotification.setEditorName(mMasterModel.getName());
                                        firestoreSaloonNotification.setClientName(selectedClientName);
                                        firestoreSaloonNotification.setNoteDate(date);
                                        firestoreSaloonNotification.setNoteTime(selectedTime);
                                        firestoreSaloonNotification.setNoteServices(finalServices);
                                        transaction.set(notifyRef, firestoreSaloonNotification);
                                        writes += 3;
                                        if (!finalEditorIsOwner && !finalOwnerChecIsOwner) {
                                            DocumentReference notifyOwnerRef = firebaseFirestore.collection("saloons")
                                                    .document(mSaloonModel.getSaloon().getId())
                                                    .collection("fcm")
                                                    .document();
//                                        add fcm notification for owner
                                            FirestoreSaloonNotification firestoreSaloonNotification2 = new FirestoreSaloonNotification();
                                            firestoreSaloonNotification2.setId(notifyOwnerRef.getId());
                                            firestoreSaloonNotification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                            firestoreSaloonNotification2.setType("new_appointment_in_master");
                                            firestoreSaloonNotification2.setFcmToken(finalOwnerFcmToken);
                                            firestoreSaloonNotification2.setAndroid(finalOwnerAndroid);
                                            firestoreSaloonNotification2.setEditorName(mMasterModel.getName());
                                            firestoreSaloonNotification2.setHolderName(masterName);
                                            firestoreSaloonNotification2.setClientName(selectedClientName);
                                            firestoreSaloonNotification2.setNoteDate(date);
                                            firestoreSaloonNotification2.setNoteTime(selectedTime);
                                            firestoreSaloonNotification2.setNoteServices(finalServices);
                                            transaction.set(notifyOwnerRef, firestoreSaloonNotification2);
                                            writes++;
                                        }
                                        writes++;
                                    } else {
                                        Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                        noteChangeError = true;
                                    }
                                    Log.d("FS", "NOTE IS EXISTS");
                                    noteIsExists = true;
                                }
                            }
                        }
                    } else { // update time, online state, service time and personal mark
                        DocumentSnapshot savedMonthNotesSnapshot = transaction.get(monthNotesRef);
                        MonthNotesMigrated savedMonthNotes = savedMonthNotesSnapshot.toObject(MonthNotesMigrated.class);
                        reads++;
                        if (savedMonthNotes != null) {
                            for (int i = 0; i < savedMonthNotes.getNotes().size(); i++) {
                                if (savedMonthNotes.getNotes().get(i).getA() == noteId) {
                                    if (savedMonthNotes.getNotes().get(i).getE() == 0
                                            && savedMonthNotes.getNotes().get(i).getF().equals("")
                                            && savedMonthNotes.getNotes().get(i).getG().equals("")
                                            && savedMonthNotes.getNotes().get(i).getB() == timestamp
                                            && savedMonthNotes.getNotes().get(i).getC().equals(savedTime)
                                            && savedMonthNotes.getNotes().get(i).getD().equals(date)) {
                                        // When nothing differs, no write is made. noteIsExists is
                                        // still set, so the dialog simply dismisses.
                                        if (selectedTime.equals(savedMonthNotes.getNotes().get(i).getC()) &&
                                                onlineState == savedMonthNotes.getNotes().get(i).isH() &&
                                                serviceTime.equals(savedMonthNotes.getNotes().get(i).getI()) &&
                                                personalEvent == savedMonthNotes.getNotes().get(i).getK()) {
//                                        nothing to change
                                        } else {
                                            NoteMigrated oldNote = savedMonthNotes.getNotes().get(i);
                                            NoteMigrated newNote = new NoteMigrated();
                                            newNote.setA(savedMonthNotes.getNotes().get(i).getA());
                                            newNote.setB(savedMonthNotes.getNotes().get(i).getB());
                                            newNote.setC(selectedTime);
                                            newNote.setD(savedMonthNotes.getNotes().get(i).getD());
                                            newNote.setE(0);
                                            newNote.setF("");
                                            newNote.setG("");
                                            newNote.setH(onlineState);
                                            newNote.setI(serviceTime);
                                            newNote.setJ(savedMonthNotes.getNotes().get(i).getJ());
                                            newNote.setK(personalEvent);
                                            newNote.setL(savedMonthNotes.getNotes().get(i).getL());
                                            newNote.setM(savedMonthNotes.getNotes().get(i).getM());
                                            newNote.setN(savedMonthNotes.getNotes().get(i).getN());
                                            transaction.update(monthNotesRef, "notes", FieldValue.arrayRemove(oldNote));
                                            transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(newNote));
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
                }
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FS", "Transaction success!");
                hideLoading();
                // The flags reflect the run of apply that was committed. A note that changed
                // underneath keeps the dialog open with the conflict alert.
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
                // Read and write counts from this save are added to the running totals kept in
                // SharedPreferences. This happens only on success, so a failed transaction adds
                // nothing.
                int spReads = sharedPreferencesMaster.getInt(
                        "sp_master_last_stat_reads", 0);
                sharedPreferencesMaster.edit().putInt(
                        "sp_master_last_stat_reads", reads + spReads).apply();
                int spWrites = sharedPreferencesMaster.getInt(
                        "sp_master_last_stat_writes", 0);
                sharedPreferencesMaster.edit().putInt(
                        "sp_master_last_stat_writes", writes + spWrites).apply();
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "Transaction failure.", e);
                        hideLoading();
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                    }
                });
    }

}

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
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SelectedServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.shared.MasterModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NoteClientDialogFragment extends DialogFragment {

    private SharedPreferences sharedPreferencesMaster;

    private MasterModel mMasterModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    private FirebaseFirestore firebaseFirestore;

    private Note note;
    private Context context;

    private long timestamp = 0;
    private int noteId = 0;
    private int clientId = 0;
    private int personalEvent = 0;
    private int reads = 0;
    private int writes = 0;
    private boolean noteChangeError = false;
    private boolean noteIsExists = false;

    private String date = "";
    private String clientName = "";
    private String savedTime = "";
    private String selectedTime = "";
    private String clientFirestoreId = "";
    private String monthYear = "";

    /**
     * Removes the client appointment behind the current note in one Firestore transaction. When
     * deleteNote is true the note itself is deleted. Otherwise it is replaced by a copy with the
     * client data cleared and selectedTime applied. The counters and flags are reset here and
     * filled in by the transaction body for the success handler.
     */
    private void removeAppointment(boolean deleteNote) {
        showLoading();
        reads = 0;
        writes = 0;
        noteChangeError = false;
        noteIsExists = false;

        // A saloon master who is not the owner notifies the owner about the cancellation
        boolean fcm = false;
        boolean android = false;
        String fcmToken = "";
        // Owner notification applies only when the master belongs to a saloon and is not its
        // owner. If several saloon masters match the owner id, the last match supplies the token;
        // if none match, the token stays empty and android false while fcm is still true.
        if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0 && !mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
            fcm = true;
            for (int j=0; j<mSaloonMastersModel.getSaloonMasters().size(); j++) {
                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                    fcmToken = mSaloonMastersModel.getSaloonMasters().get(j).getFcmToken();
                    android = mSaloonMastersModel.getSaloonMasters().get(j).isAndroid();
                }
            }
        }

        // Final copies so the anonymous transaction function can capture them.
        final boolean finalFcm = fcm;
        final String finalFcmToken = fcmToken;
        final boolean finalAndroid = android;

        final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("photos");

        final DocumentReference documentReferenceServices = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("services");
        // The month notes document is named by monthYear and holds notes, masterReminders and
        // clientReminders for that month.
        final DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("notes").collection("notes").document(monthYear);

        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                // Firestore requires every read in a transaction to come before its first write,
                // so the month notes and services are both read up front. The client, reminder and
                // photos reads below also happen before any write on their branch; moving a get
                // after an update or set makes the transaction fail.
                DocumentSnapshot snapshotMonthNotes = transaction.get(documentReferenceMonthNotes);
                DocumentSnapshot snapshotServices = transaction.get(documentReferenceServices);
                MonthNotesMigrated monthNotesMigrated = snapshotMonthNotes.toObject(MonthNotesMigrated.class);
                ServicesMigrated servicesMigrated = snapshotServices.toObject(ServicesMigrated.class);
                // Counts the two reads above. These counters feed the usage totals saved after a
                // successful commit.
                reads = reads + 2;

                // A missing month document, or one without this note id, leaves noteIsExists
                // false. The success handler then reports that the note no longer exists.
                if (monthNotesMigrated != null) {
                    for (int i=0; i<monthNotesMigrated.getNotes().size(); i++) {
                        if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {

                            // The stored note must still match every value this dialog loaded:
                            // client id, client document id, timestamp, saved time and date. Any
                            // difference means the note was edited elsewhere, so nothing is
                            // written and only noteChangeError is set.
                            if (monthNotesMigrated.getNotes().get(i).getE() == clientId && monthNotesMigrated.getNotes().get(i).getF().equals(clientFirestoreId) && monthNotesMigrated.getNotes().get(i).getB() == timestamp && monthNotesMigrated.getNotes().get(i).getC().equals(savedTime) && monthNotesMigrated.getNotes().get(i).getD().equals(date)) {

                                // New note
                                NoteMigrated noteMigrated = monthNotesMigrated.getNotes().get(i);
                                // Replacement note used when the note is kept: id, timestamp, date
                                // and H are carried over, the time becomes selectedTime, K becomes
                                // personalEvent, and the client fields E, F, G, I, J, L, M and N
                                // are cleared.
                                NoteMigrated newNote = new NoteMigrated();
                                newNote.setA(monthNotesMigrated.getNotes().get(i).getA());
                                newNote.setB(monthNotesMigrated.getNotes().get(i).getB());
                                newNote.setC(selectedTime);
                                newNote.setD(monthNotesMigrated.getNotes().get(i).getD());
                                newNote.setE(0);
                                newNote.setF("");
                                newNote.setG("");
                                newNote.setH(monthNotesMigrated.getNotes().get(i).isH());
                                newNote.setI("");
                                newNote.setJ("");
                                newNote.setK(personalEvent);
                                newNote.setL(0);
                                newNote.setM(0);
                                newNote.setN(0);

                                // An empty clientFirestoreId means the note has no client
                                // document. The else branch then handles only the master reminder
                                // and photos, with no appointment removal and no client
                                // notification.
                                if (clientFirestoreId.length() > 0) {

                                    DocumentReference documentReferenceClient = firebaseFirestore.collection("clients").document(clientFirestoreId);
                                    DocumentSnapshot snapshot = transaction.get(documentReferenceClient);
                                    reads++;

                                    FirestoreClient client = snapshot.toObject(FirestoreClient.class);

                                    if (client != null) {

                                        for (int j=0; j<client.getAppointments().size(); j++) {

                                            // An appointment belongs to this note only if note id,
                                            // master id, timestamp, time and date all match.
                                            if (client.getAppointments().get(j).getNoteId() == noteId && client.getAppointments().get(j).getMasterId().equals(mMasterModel.getId()) && client.getAppointments().get(j).getTimestamp() == timestamp && client.getAppointments().get(j).getTime().equals(savedTime) && client.getAppointments().get(j).getDate().equals(date)) {

                                                FirestoreAppointment appointment =  client.getAppointments().get(j);

                                                String masterReminderFirestoreId = "";
                                                // The master reminder is looked up by date; if
                                                // several entries share the date, the last one wins.
                                                // An empty id means no reminder document exists for
                                                // that day, and only photos are cleaned up.
                                                for (int k=0; k<monthNotesMigrated.getMasterReminders().size(); k++) {
                                                    if (monthNotesMigrated.getMasterReminders().get(k).getA().equals(date)) {
                                                        masterReminderFirestoreId = monthNotesMigrated.getMasterReminders().get(k).getB();
                                                    }
                                                }
                                                if (masterReminderFirestoreId.length() > 0) {

                                                    DocumentReference documentReferenceMasterReminders = firebaseFirestore.collection("masters-reminders").document(masterReminderFirestoreId);
                                                    DocumentSnapshot snapshotMasterReminders = transaction.get(documentReferenceMasterReminders);
                                                    reads++;

                                                    FirestoreMasterReminder firestoreMasterReminder = snapshotMasterReminders.toObject(FirestoreMasterReminder.class);

                                                    if (firestoreMasterReminder != null) {

                                                        // The photos document is read only when the note has
                                                        // photos. This read still comes before the first
                                                        // write on this branch.
                                                        if (note.getPhotos().size() > 0) {

                                                            DocumentSnapshot snapshot1 = transaction.get(documentReferencePhotos);
                                                            reads++;
                                                            PhotosMigrated photosMigrated = snapshot1.toObject(PhotosMigrated.class);

                                                            if (photosMigrated != null) {
                                                                List<PhotoMigrated> photosMigratedToRemove = new ArrayList<>();
                                                                for (int z=0; z<photosMigrated.getPhotos().size(); z++) {
                                                                    if (photosMigrated.getPhotos().get(z).getB() == noteId) {
                                                                        photosMigratedToRemove.add(photosMigrated.getPhotos().get(z));
                                                                    }
                                                                }
                                                                writes++;
                                                                // Every photo tagged with this note id is removed in
                                                                // one arrayRemove. If none matched, the update
                                                                // carries an empty list.
                                                                transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(photosMigratedToRemove.toArray()));
                                                            }
                                                        }

                                                        List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();

                                                        FirestoreReminderNote firestoreReminderNoteToRemove = null;
                                                        for (int k=0; k<firestoreReminderNotes.size(); k++) {
                                                            if (firestoreReminderNotes.get(k).getNoteId() == noteId) {
                                                                firestoreReminderNoteToRemove = firestoreReminderNotes.get(k);
                                                            }
                                                        }
                                                        if (firestoreReminderNoteToRemove != null) {
                                                            firestoreReminderNotes.remove(firestoreReminderNoteToRemove);
                                                        }

                                                        // The reminder document stays while other notes
                                                        // remain. Its time becomes the earliest remaining
                                                        // time and its timestamp is recomputed from it.
                                                        if (firestoreReminderNotes.size() > 0) {

                                                            List<String> remaindersTimes = new ArrayList<>();

                                                            for (int d=0; d<firestoreReminderNotes.size(); d++) {
                                                                remaindersTimes.add(firestoreReminderNotes.get(d).getTime());
                                                            }

                                                            // This is a plain string sort, so it is
                                                            // chronological only when all times share one
                                                            // zero-padded format. For example, "09:30" sorts
                                                            // before "14:00", but "9:30" would sort after
                                                            // "14:00".
                                                            remaindersTimes.sort(new Comparator<String>() {
                                                                @Override
                                                                public int compare(String o1, String o2) {
                                                                    return o1.compareToIgnoreCase(o2);
                                                                }
                                                            });
                                                            String firstTime = remaindersTimes.get(0);

                                                            writes++;
                                                            transaction.update(documentReferenceMasterReminders, "notes", firestoreReminderNotes, "time", firstTime, "timestamp", Utils.getFirestoreRemindersTimestamp(firstTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                        } else {

                                                            // No notes remain for this date, so the reminder
                                                            // document is deleted. Its date entry is also
                                                            // dropped from masterReminders so later lookups by
                                                            // date no longer point at a removed document.
                                                            transaction.delete(documentReferenceMasterReminders);

                                                            List<MasterReminderMigrated> masterReminderMigratedList = monthNotesMigrated.getMasterReminders();

                                                            for (int d=0; d<masterReminderMigratedList.size(); d++) {
                                                                if (masterReminderMigratedList.get(d).getA().equals(date)) {
                                                                    writes++;
                                                                    transaction.update(documentReferenceMonthNotes, "masterReminders", FieldValue.arrayRemove(masterReminderMigratedList.get(d)));
                                                                }
                                                            }
                                                        }
                                                    }

                                                } else {
                                                    if (note.getPhotos().size() > 0) {

                                                        DocumentSnapshot snapshot1 = transaction.get(documentReferencePhotos);
                                                        reads++;
                                                        PhotosMigrated photosMigrated = snapshot1.toObject(PhotosMigrated.class);

                                                        if (photosMigrated != null) {
                                                            List<PhotoMigrated> photosMigratedToRemove = new ArrayList<>();
                                                            for (int z=0; z<photosMigrated.getPhotos().size(); z++) {
                                                                if (photosMigrated.getPhotos().get(z).getB() == noteId) {
                                                                    photosMigratedToRemove.add(photosMigrated.getPhotos().get(z));
                                                                }
                                                            }
                                                            writes++;
                                                            transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(photosMigratedToRemove.toArray()));
                                                        }
                                                    }
                                                }

                                                // The appointment object is the one read from the
                                                // client document, so arrayRemove matches it by full
                                                // value.
                                                transaction.update(documentReferenceClient, "appointments", FieldValue.arrayRemove(appointment));


                                                // document() with no id creates a new random id on
                                                // the device. That lets the notification store its
                                                // own id before the transaction writes it.
                                                DocumentReference documentReferenceClientFcm = firebaseFirestore.collection("clients").document(clientFirestoreId).collection("fcm").document();
                                                FirestoreClientNotification clientNotification = new FirestoreClientNotification();
                                                clientNotification.setType("cancellation");
                                                clientNotification.setId(documentReferenceClientFcm.getId());
                                                clientNotification.setMasterName(mMasterModel.getName());
                                                clientNotification.setTime(savedTime);
                                                clientNotification.setDate(date);
                                                transaction.set(documentReferenceClientFcm, clientNotification);

                                                // Counts the appointment removal and the
                                                // notification set above.
                                                writes = writes + 2;

                                                // Each client reminder entry holds two document ids:
                                                // B in clients-reminders-2 and C in
                                                // clients-reminders-26, where an empty string means
                                                // none. Only entries for this note are touched.
                                                if (monthNotesMigrated.getClientReminders().size() > 0) {
                                                    for (int k=0; k<monthNotesMigrated.getClientReminders().size(); k++) {
                                                        if (monthNotesMigrated.getClientReminders().get(k).getA() == noteId) {
                                                            boolean client_2_isDeleted = false;
                                                            boolean client_26_isDeleted = false;
                                                            if (monthNotesMigrated.getClientReminders().get(k).getB().length() > 0) {
                                                                transaction.delete(firebaseFirestore.collection("clients-reminders-2").document(monthNotesMigrated.getClientReminders().get(k).getB()));
                                                                client_2_isDeleted = true;
                                                            }
                                                            if (monthNotesMigrated.getClientReminders().get(k).getC().length() > 0) {
                                                                transaction.delete(firebaseFirestore.collection("clients-reminders-26").document(monthNotesMigrated.getClientReminders().get(k).getC()));
                                                                client_26_isDeleted = true;
                                                            }
                                                            // Only the B document was deleted, so the entry is
                                                            // replaced by a copy with B cleared and C kept. The
                                                            // arrayRemove and arrayUnion on the same field are
                                                            // applied in order within the commit.
                                                            if (client_2_isDeleted && !client_26_isDeleted) {
                                                                ClientReminderMigrated clientReminderMigrated = monthNotesMigrated.getClientReminders().get(k);
                                                                ClientReminderMigrated newClientReminderMigrated = new ClientReminderMigrated();
                                                                newClientReminderMigrated.setA(monthNotesMigrated.getClientReminders().get(k).getA());
                                                                newClientReminderMigrated.setB("");
                                                                newClientReminderMigrated.setC(monthNotesMigrated.getClientReminders().get(k).getC());
                                                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigrated));
                                                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                                Log.d("FS", "reminder document id changed 2");
                                                                writes = writes + 2;
                                                            } else if (!client_2_isDeleted && client_26_isDeleted) {
                                                                ClientReminderMigrated clientReminderMigrated = monthNotesMigrated.getClientReminders().get(k);
                                                                ClientReminderMigrated newClientReminderMigrated = new ClientReminderMigrated();
                                                                newClientReminderMigrated.setA(monthNotesMigrated.getClientReminders().get(k).getA());
                                                                newClientReminderMigrated.setB(monthNotesMigrated.getClientReminders().get(k).getB());
                                                                newClientReminderMigrated.setC("");
                                                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigrated));
                                                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                                Log.d("FS", "reminder document id changed 26");
                                                                writes = writes + 2;
                                                            } else if (client_2_isDeleted && client_26_isDeleted) {
                                                                ClientReminderMigrated clientReminderMigrated = monthNotesMigrated.getClientReminders().get(k);
                                                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigrated));
                                                                writes++;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                } else {

                                    String masterReminderFirestoreId = "";
                                    for (int j=0; j<monthNotesMigrated.getMasterReminders().size(); j++) {
                                        if (monthNotesMigrated.getMasterReminders().get(j).getA().equals(date)) {
                                            masterReminderFirestoreId = monthNotesMigrated.getMasterReminders().get(j).getB();
                                        }
                                    }
                                    if (masterReminderFirestoreId.length() > 0) {

                                        DocumentReference documentReferenceMasterReminders = firebaseFirestore.collection("masters-reminders").document(masterReminderFirestoreId);
                                        DocumentSnapshot snapshotMasterReminders = transaction.get(documentReferenceMasterReminders);
                                        reads++;

                                        FirestoreMasterReminder firestoreMasterReminder = snapshotMasterReminders.toObject(FirestoreMasterReminder.class);

                                        if (firestoreMasterReminder != null) {

                                            if (note.getPhotos().size() > 0) {

                                                DocumentSnapshot snapshot1 = transaction.get(documentReferencePhotos);
                                                reads++;
                                                PhotosMigrated photosMigrated = snapshot1.toObject(PhotosMigrated.class);

                                                if (photosMigrated != null) {
                                                    List<PhotoMigrated> photosMigratedToRemove = new ArrayList<>();
                                                    for (int z=0; z<photosMigrated.getPhotos().size(); z++) {
                                                        if (photosMigrated.getPhotos().get(z).getB() == noteId) {
                                                            photosMigratedToRemove.add(photosMigrated.getPhotos().get(z));
                                                        }
                                                    }
                                                    writes++;
                                                    transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(photosMigratedToRemove.toArray()));
                                                }
                                            }

                                            List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();

                                            FirestoreReminderNote firestoreReminderNoteToRemove = null;
                                            for (int j=0; j<firestoreReminderNotes.size(); j++) {
                                                if (firestoreReminderNotes.get(j).getNoteId() == noteId) {
                                                    firestoreReminderNoteToRemove = firestoreReminderNotes.get(j);
                                                }
                                            }
                                            if (firestoreReminderNoteToRemove != null) {
                                                firestoreReminderNotes.remove(firestoreReminderNoteToRemove);
                                            }

                                            if (firestoreReminderNotes.size() > 0) {

                                                List<String> remaindersTimes = new ArrayList<>();

                                                for (int d=0; d<firestoreReminderNotes.size(); d++) {
                                                    remaindersTimes.add(firestoreReminderNotes.get(d).getTime());
                                                }

                                                remaindersTimes.sort(new Comparator<String>() {
                                                    @Override
                                                    public int compare(String o1, String o2) {
                                                        return o1.compareToIgnoreCase(o2);
                                                    }
                                                });
                                                String firstTime = remaindersTimes.get(0);

                                                writes++;
                                                transaction.update(documentReferenceMasterReminders, "notes", firestoreReminderNotes, "time", firstTime, "timestamp", Utils.getFirestoreRemindersTimestamp(firstTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                            } else {

                                                transaction.delete(documentReferenceMasterReminders);

                                                List<MasterReminderMigrated> masterReminderMigratedList = monthNotesMigrated.getMasterReminders();

                                                for (int d=0; d<masterReminderMigratedList.size(); d++) {
                                                    if (masterReminderMigratedList.get(d).getA().equals(date)) {
                                                        writes++;
                                                        transaction.update(documentReferenceMonthNotes, "masterReminders", FieldValue.arrayRemove(masterReminderMigratedList.get(d)));
                                                    }
                                                }
                                            }
                                        }

                                    } else {
                                        if (note.getPhotos().size() > 0) {

                                            DocumentSnapshot snapshot1 = transaction.get(documentReferencePhotos);
                                            reads++;
                                            PhotosMigrated photosMigrated = snapshot1.toObject(PhotosMigrated.class);

                                            if (photosMigrated != null) {
                                                List<PhotoMigrated> photosMigratedToRemove = new ArrayList<>();
                                                for (int z=0; z<photosMigrated.getPhotos().size(); z++) {
                                                    if (photosMigrated.getPhotos().get(z).getB() == noteId) {
                                                        photosMigratedToRemove.add(photosMigrated.getPhotos().get(z));
                                                    }
                                                }
                                                writes++;
                                                transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(photosMigratedToRemove.toArray()));
                                            }
                                        }
                                    }
                                }


                                // Selected services tagged with this note id are removed. The
                                // update is skipped when none match, so no empty write is issued.
                                if (servicesMigrated != null) {
                                    List<SelectedServiceMigrated> selectedServicesToRemove = new ArrayList<>();
                                    for (int j=0; j<servicesMigrated.getSelectedServices().size(); j++) {
                                        if (servicesMigrated.getSelectedServices().get(j).getC() == noteId) {
                                            selectedServicesToRemove.add(servicesMigrated.getSelectedServices().get(j));
                                        }
                                    }
                                    if (selectedServicesToRemove.size() > 0) {
                                        writes++;
                                        transaction.update(documentReferenceServices, "selectedServices", FieldValue.arrayRemove(selectedServicesToRemove.toArray()));
                                    }
                                }

                                // The old note is always removed. When the note is kept, the
                                // replacement is added as a separate array element rather than
                                // edited in place.
                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(noteMigrated));
                                writes++;

                                if (!deleteNote) {
                                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                                    writes++;
                                }


                                // Only a saloon master who is not the owner reaches this. The
                                // notification carries the owner's token and platform found before
                                // the transaction started.
                                if (finalFcm) {
                                    DocumentReference documentReferenceSaloonFcm = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();

                                    FirestoreSaloonNotification saloonNotification = new FirestoreSaloonNotification();

                                    saloonNotification.setId(documentReferenceSaloonFcm.getId());
                                    saloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                    saloonNotification.setType("appointment_cancelled_for_master_self");
                                    saloonNotification.setFcmToken(finalFcmToken);
                                    saloonNotification.setAndroid(finalAndroid);
                                    saloonNotification.setHolderName(mMasterModel.getName());
                                    saloonNotification.setClientName(clientName);
                                    saloonNotification.setNoteDate(date);
                                    saloonNotification.setNoteTime(savedTime);

                                    transaction.set(documentReferenceSaloonFcm, saloonNotification);

                                    writes++;
                                }

                            } else {
                                // This path issues no writes, so the transaction commits an empty
                                // change. The success handler then shows the change alert because
                                // noteIsExists is still set below.
                                Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                noteChangeError = true;
                            }
                            // Set for any note whose id matched, whether or not its fields
                            // matched. The success handler therefore checks noteChangeError before
                            // treating the removal as done.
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
                // The follow-up steps run only after the commit succeeded. deletePhoto and dismiss
                // are reached only when the note existed and still matched.
                if (noteIsExists) {
                    if (noteChangeError) {
                        noteChangeError = false;
                        showAlertNoteChangeError(false);
                    } else {

                        deletePhoto();

                        dismiss();
                    }
                } else {
                    showAlertNoteNotExistsError(false);
                }
                // The read and write counts are added to running totals in preferences. This
                // happens on success only, so a failed transaction records nothing.
                int statsReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statsReads + reads).apply();
                int statsWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", statsWrites + writes).apply();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                // On failure the dialog stays open and only a generic error toast is shown.
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });
    }
}

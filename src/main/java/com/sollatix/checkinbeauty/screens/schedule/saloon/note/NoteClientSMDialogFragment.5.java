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
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.SelectedServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.models.SaloonNote;
import com.sollatix.checkinbeauty.shared.MasterModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog for a saloon schedule note that holds a client appointment. removeAppointment clears or
 * deletes that appointment in one Firestore transaction. The transaction touches the master's
 * month notes, the client document, the reminders, the photos and the services.
 */
public class NoteClientSMDialogFragment extends DialogFragment {

    private MasterModel mMasterModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;



    private FirebaseFirestore firebaseFirestore;
    private Context context;
    private SharedPreferences sharedPreferencesMaster;
    private SaloonNote saloonNote;

    private boolean noteChangeError = false;
    private boolean noteIsExists = false;
    private String date = "";
    private String savedTime = "";
    private String selectedTime = "";
    private String clientFirestoreId = "";
    private String clientName = "";
    private String masterName = "";
    private String masterId = "";
    private String monthYear = "";
    private String masterTimeZone = "";
    private int noteId = 0;
    private int clientId = 0;
    private int masterRemindersTime = 0;
    private int personalEvent = 0;
    private int reads = 0;
    private int writes = 0;
    private long timestamp = 0L;


    /**
     * delete == true removes the note from the month notes entirely. delete == false keeps the
     * note at selectedTime with its client fields blanked, so the slot stays on the schedule. In
     * both cases the client appointment, reminders, photos and selected services tied to noteId
     * are removed.
     */
    private void removeAppointment(boolean delete) {

        showLoading();
        // These fields outlive a single call and are read again in onSuccess, so they are reset
        // before each run.
        reads = 0;
        writes = 0;
        noteChangeError = false;
        noteIsExists = false;

        //OWNER-EDITOR
        boolean finalOwnerIsEditor = mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId());

        //OWNER-MASTER
        boolean finalOwnerIsSelectedMaster = masterId.equals(mSaloonModel.getSaloon().getOwnerId());

        //FCM
        boolean ownerAndroid = false;
        boolean masterAndroid = false;
        String fcmOwnerToken = "";
        String fcmMasterToken = "";
        // If no saloon master matches an id, its token stays "" and its android flag stays false.
        // The notifications are then built with those values.
        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                fcmMasterToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                masterAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                fcmOwnerToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                ownerAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
        }

        final DocumentReference photosReference = firebaseFirestore.collection("masters")
                .document(masterId).collection("database").document("photos");
        final DocumentReference servicesReference = firebaseFirestore.collection("masters")
                .document(masterId).collection("database").document("services");
        final DocumentReference monthNotesReference = firebaseFirestore.collection("masters")
                .document(masterId)
                .collection("database")
                .document("notes")
                .collection("notes")
                .document(monthYear);

        // Copies into effectively final locals, because the anonymous Transaction.Function can
        // only capture those, and the loop above reassigns the originals.
        String finalFcmMasterToken = fcmMasterToken;
        boolean finalMasterAndroid = masterAndroid;
        String finalFcmOwnerToken = fcmOwnerToken;
        boolean finalOwnerAndroid = ownerAndroid;
        // Firestore may run apply more than once if a document it read changes before commit.
        // Every decision inside is therefore taken from snapshots read in this same attempt.
        // Firestore also requires every transaction.get to come before the first write of an
        // attempt. Each path below keeps its gets above its first update, set or delete, so any
        // new read has to be placed there too.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                    @Override
                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {

                        DocumentSnapshot monthNotesSnapshot = transaction.get(monthNotesReference);
                        DocumentSnapshot servicesSnapshot = transaction.get(servicesReference);

                        // A missing month notes document gives null. noteIsExists then stays
                        // false, and the user gets the "note does not exist" alert.
                        MonthNotesMigrated monthNotes = monthNotesSnapshot.toObject(MonthNotesMigrated.class);
                        ServicesMigrated services = servicesSnapshot.toObject(ServicesMigrated.class);

                        // Counts the month notes and services reads above. The totals are added to
                        // the statistics in onSuccess.
                        reads = reads + 2;

                        if (monthNotes != null) {
                            for (int i = 0; i < monthNotes.getNotes().size(); i++) {
                                // The note is located by id alone. The fuller comparison below
                                // then tells whether it still matches what the dialog loaded.
                                if (monthNotes.getNotes().get(i).getA() == noteId) {

                                    // All of these stored values must equal the ones the dialog
                                    // opened with. If any differs, the note was edited elsewhere
                                    // in the meantime, so nothing is written and noteChangeError
                                    // is raised instead.
                                    if (monthNotes.getNotes().get(i).getE() == clientId &&
                                            monthNotes.getNotes().get(i).getF().equals(clientFirestoreId) &&
                                            monthNotes.getNotes().get(i).getB() == timestamp &&
                                            monthNotes.getNotes().get(i).getC().equals(savedTime) &&
                                            monthNotes.getNotes().get(i).getD().equals(date)) {

                                        // oldNote is the exact element from the snapshot.
                                        // arrayRemove matches whole elements, so only this
                                        // unmodified object will find the stored entry.
                                        NoteMigrated oldNote;
                                        oldNote = monthNotes.getNotes().get(i);

                                        /*
                                        * NEW NOTE
                                        * */
                                        NoteMigrated newNote = new NoteMigrated();

                                        //ID
                                        newNote.setA(monthNotes.getNotes().get(i).getA());

                                        //timestamp
                                        newNote.setB(monthNotes.getNotes().get(i).getB());

                                        //selected time
                                        newNote.setC(selectedTime);

                                        //date
                                        newNote.setD(monthNotes.getNotes().get(i).getD());

                                        //client Id
                                        newNote.setE(0);

                                        //client firestore Id
                                        newNote.setF("");

                                        newNote.setG("");

                                        newNote.setH(monthNotes.getNotes().get(i).isH());

                                        newNote.setI("");

                                        newNote.setJ("");

                                        //personal event Yes/No
                                        newNote.setK(personalEvent);

                                        newNote.setL(0);

                                        newNote.setM(0);

                                        newNote.setN(0);

                                        /*
                                        * REMOVE CLIENT APPOINTMENT, MASTER REMINDER AND PHOTOS
                                        * */
                                        if (clientFirestoreId.length() > 0) {

                                            //GET CLIENT DOCUMENT
                                            final DocumentReference clientDocRef = firebaseFirestore.collection("clients").document(clientFirestoreId);
                                            // The client document is read only when the note names
                                            // a client. This read stays ahead of every write in
                                            // this path.
                                            DocumentSnapshot clientSnapshot = transaction.get(clientDocRef);
                                            reads = reads + 1;

                                            /*
                                             * GET CLIENT
                                             * */
                                            FirestoreClient client = clientSnapshot.toObject(FirestoreClient.class);

                                            if (client != null) {

                                                for (int j = 0; j < client.getAppointments().size(); j++) {

                                                    // An appointment counts only if all five values
                                                    // match the note as loaded. Master reminder, photo,
                                                    // client reminder and notification work all happen
                                                    // only inside this match. A client without a
                                                    // matching appointment leaves those untouched.
                                                    if (client.getAppointments().get(j).getNoteId() == noteId &&
                                                            client.getAppointments().get(j).getMasterId().equals(masterId) &&
                                                            client.getAppointments().get(j).getTimestamp() == timestamp &&
                                                            client.getAppointments().get(j).getTime().equals(savedTime) &&
                                                            client.getAppointments().get(j).getDate().equals(date)) {

                                                        FirestoreAppointment appointment = client.getAppointments().get(j);

                                                        String masterReminderId = "";

                                                        // The loop does not stop at the first hit. If
                                                        // several master reminders share this date, the last
                                                        // one's id is used.
                                                        for (int l = 0; l < monthNotes.getMasterReminders().size(); l++) {
                                                            if (monthNotes.getMasterReminders().get(l).getA().equals(date)) {
                                                                masterReminderId = monthNotes.getMasterReminders().get(l).getB();
                                                            }
                                                        }

                                                        if (masterReminderId.length() > 0) {

                                                            //DELETE NOTE FROM (MASTER REMINDER)
                                                            final DocumentReference masterReminderRef = firebaseFirestore.collection("masters-reminders").document(masterReminderId);
                                                            DocumentSnapshot masterReminderSnapshot = transaction.get(masterReminderRef);
                                                            reads = reads + 1;

                                                            FirestoreMasterReminder masterReminder = masterReminderSnapshot.toObject(FirestoreMasterReminder.class);

                                                            // A master reminder id that points to a missing
                                                            // document skips the reminder update. It also skips
                                                            // the photo removal nested under it.
                                                            if (masterReminder != null) {


                                                                /*
                                                                * DELETE PHOTOS
                                                                * */
                                                                if (saloonNote.getPhotos().size() > 0) {

                                                                    DocumentSnapshot photosSnapshot = transaction.get(photosReference);
                                                                    reads = reads + 1;

                                                                    PhotosMigrated photos = photosSnapshot.toObject(PhotosMigrated.class);

                                                                    if (photos != null) {

                                                                        List<PhotoMigrated> photosList = new ArrayList<PhotoMigrated>();

                                                                        for (int k = 0; k < photos.getPhotos().size(); k++) {

                                                                            // Collects every stored photo whose B is this
                                                                            // noteId. They are all removed in one arrayRemove.
                                                                            // The elements come straight from the snapshot, so
                                                                            // they match the stored ones exactly.
                                                                            if (photos.getPhotos().get(k).getB() == noteId) {
                                                                                photosList.add(photos.getPhotos().get(k));
                                                                            }

                                                                        }

                                                                        writes = writes + 1;
                                                                        transaction.update(photosReference, "photos", FieldValue.arrayRemove(photosList.toArray()));
                                                                    }

                                                                }


                                                                // Removing this note from the reminder's list. What
                                                                // remains decides whether the reminder is rewritten
                                                                // or deleted.
                                                                List<FirestoreReminderNote> notes = masterReminder.getNotes();
                                                                FirestoreReminderNote reminderNote = null;

                                                                for (int k = 0; k < notes.size(); k++) {
                                                                    if (notes.get(k).getNoteId() == noteId) {
                                                                        reminderNote = notes.get(k);
                                                                    }
                                                                }

                                                                if (reminderNote != null) {
                                                                    notes.remove(reminderNote);
                                                                }


                                                                // The earliest remaining time becomes the reminder
                                                                // time. Times are compared as text, which gives the
                                                                // earliest only for a shared zero-padded format. For
                                                                // example, "09:30" and "14:00" yield "09:30".
                                                                if (notes.size() > 0) {
                                                                    List<String> time = new ArrayList<>();

                                                                    for (int k = 0; k < notes.size(); k++) {
                                                                        time.add(notes.get(k).getTime());
                                                                    }

                                                                    time.sort(new Comparator<String>() {
                                                                        @Override
                                                                        public int compare(String lhs, String rhs) {
                                                                            return lhs.compareToIgnoreCase(rhs);
                                                                        }
                                                                    });

                                                                    writes = writes + 1;
                                                                    // notes, time and timestamp are written together so
                                                                    // the reminder never points at a time that is no
                                                                    // longer in its list. The timestamp is recomputed
                                                                    // from the new earliest time, the date,
                                                                    // masterTimeZone and masterRemindersTime.
                                                                    transaction.update(masterReminderRef,
                                                                            "notes", notes,
                                                                            "time", time.get(0),
                                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(time.get(0), date, masterTimeZone, masterRemindersTime));

                                                                } else {

                                                                    // This note was the reminder's last one, so the
                                                                    // reminder document goes. Every masterReminders
                                                                    // entry for this date is also removed from the month
                                                                    // notes, so none still refers to the deleted id.
                                                                    transaction.delete(masterReminderRef);

                                                                    List<MasterReminderMigrated> monthNotesMasterReminder = monthNotes.getMasterReminders();
                                                                    for (int m = 0; m < monthNotesMasterReminder.size(); m++) {
                                                                        if (monthNotesMasterReminder.get(m).getA().equals(date)) {
                                                                            writes = writes + 1;
                                                                            transaction.update(monthNotesReference, "masterReminders", FieldValue.arrayRemove(monthNotesMasterReminder.get(m)));
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                        } else {
                                                            /*
                                                             * DELETE PHOTOS
                                                             * */
                                                            if (saloonNote.getPhotos().size() > 0) {

                                                                DocumentSnapshot photosSnapshot = transaction.get(photosReference);
                                                                reads = reads + 1;

                                                                PhotosMigrated photos = photosSnapshot.toObject(PhotosMigrated.class);

                                                                if (photos != null) {

                                                                    List<PhotoMigrated> photosList = new ArrayList<PhotoMigrated>();

                                                                    for (int k = 0; k < photos.getPhotos().size(); k++) {

                                                                        if (photos.getPhotos().get(k).getB() == noteId) {
                                                                            photosList.add(photos.getPhotos().get(k));
                                                                        }

                                                                    }

                                                                    writes = writes + 1;
                                                                    transaction.update(photosReference, "photos", FieldValue.arrayRemove(photosList.toArray()));
                                                                }

                                                            }
                                                        }

                                                        /*
                                                         * DELETE APPOINTMENT FROM CLIENT
                                                         * */
                                                        transaction.update(clientDocRef, "appointments", FieldValue.arrayRemove(appointment));
                                                        writes = writes + 1;

                                                        /*
                                                        * CREATE CLIENT NOTIFICATION
                                                        * */
                                                        final DocumentReference notificationsClientDocRef = firebaseFirestore
                                                                .collection("clients")
                                                                .document(clientFirestoreId)
                                                                .collection("fcm")
                                                                .document();
                                                        FirestoreClientNotification notification = new FirestoreClientNotification();
                                                        notification.setType("cancellation");
                                                        notification.setId(notificationsClientDocRef.getId());
                                                        notification.setMasterName(masterName);
                                                        notification.setTime(savedTime);
                                                        notification.setDate(date);
                                                        transaction.set(notificationsClientDocRef, notification);
                                                        writes = writes + 1;

                                                        // Client reminders are cleared only on this path,
                                                        // where a matching client appointment was found.
                                                        if (monthNotes.getClientReminders().size() > 0) {

                                                            for (int k = 0; k < monthNotes.getClientReminders().size(); k++) {

                                                                if (monthNotes.getClientReminders().get(k).getA() == noteId) {

                                                                    int one = 0;
                                                                    int four = 0;

                                                                    //CHECK AND DELETE REFERENCES
                                                                    if (monthNotes.getClientReminders().get(k).getB().length() > 0) {
                                                                        transaction.delete(firebaseFirestore.collection("clients-reminders-2").document(monthNotes.getClientReminders().get(k).getB()));
                                                                        one = one + 1;
                                                                    }

                                                                    if (monthNotes.getClientReminders().get(k).getC().length() > 0) {
                                                                        transaction.delete(firebaseFirestore.collection("clients-reminders-26").document(monthNotes.getClientReminders().get(k).getC()));
                                                                        four = four + 1;
                                                                    }


                                                                    //Clear the ids of deleted reminder documents, drop the entry when both are gone
                                                                    if (one != 0 && four == 0) {

                                                                        ClientReminderMigrated oldClientReminder = monthNotes.getClientReminders().get(k);
                                                                        ClientReminderMigrated newClientReminder = new ClientReminderMigrated();

                                                                        newClientReminder.setA(monthNotes.getClientReminders().get(k).getA());
                                                                        newClientReminder.setB("");
                                                                        newClientReminder.setC(monthNotes.getClientReminders().get(k).getC());


                                                                        // Replacing an array element means removing the old
                                                                        // one and adding the new one. The removal has to run
                                                                        // first: if the two entries were equal, the reverse
                                                                        // order would leave the array without the entry.
                                                                        transaction.update(monthNotesReference,
                                                                                "clientReminders",
                                                                                FieldValue.arrayRemove(oldClientReminder));

                                                                        transaction.update(monthNotesReference,
                                                                                "clientReminders",
                                                                                FieldValue.arrayUnion(newClientReminder));

                                                                        writes = writes + 2;
                                                                        Log.d("FS", "reminder document id changed 2");

                                                                    } else if (one == 0 && four != 0) {

                                                                        ClientReminderMigrated oldClientReminder = monthNotes.getClientReminders().get(k);
                                                                        ClientReminderMigrated newClientReminder = new ClientReminderMigrated();

                                                                        newClientReminder.setA(monthNotes.getClientReminders().get(k).getA());
                                                                        newClientReminder.setB(monthNotes.getClientReminders().get(k).getB());
                                                                        newClientReminder.setC("");


                                                                        transaction.update(monthNotesReference,
                                                                                "clientReminders",
                                                                                FieldValue.arrayRemove(oldClientReminder));

                                                                        transaction.update(monthNotesReference,
                                                                                "clientReminders",
                                                                                FieldValue.arrayUnion(newClientReminder));

                                                                        writes = writes + 2;
                                                                        Log.d("FS", "reminder document id changed 26");

                                                                    } else if (one != 0 && four != 0) {

                                                                        ClientReminderMigrated oldClientReminder = monthNotes.getClientReminders().get(k);

                                                                        transaction.update(monthNotesReference,
                                                                                "clientReminders",
                                                                                FieldValue.arrayRemove(oldClientReminder));

                                                                        writes = writes + 1;
                                                                    }

                                                                }

                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                        } else {

                                            String masterReminderId = "";

                                            // As in the client path, the last master reminder with
                                            // this date wins.
                                            for (int l = 0; l < monthNotes.getMasterReminders().size(); l++) {
                                                if (monthNotes.getMasterReminders().get(l).getA().equals(date)) {
                                                    masterReminderId = monthNotes.getMasterReminders().get(l).getB();
                                                }
                                            }

                                            if (masterReminderId.length() > 0) {

                                                //DELETE NOTE FROM (MASTER REMINDER)
                                                final DocumentReference masterReminderRef = firebaseFirestore.collection("masters-reminders").document(masterReminderId);
                                                DocumentSnapshot masterReminderSnapshot = transaction.get(masterReminderRef);
                                                reads = reads + 1;

                                                FirestoreMasterReminder masterReminder = masterReminderSnapshot.toObject(FirestoreMasterReminder.class);

                                                if (masterReminder != null) {


                                                    /*
                                                     * DELETE PHOTOS
                                                     * */
                                                    if (saloonNote.getPhotos().size() > 0) {

                                                        DocumentSnapshot photosSnapshot = transaction.get(photosReference);
                                                        reads = reads + 1;

                                                        PhotosMigrated photos = photosSnapshot.toObject(PhotosMigrated.class);

                                                        if (photos != null) {

                                                            List<PhotoMigrated> photosList = new ArrayList<PhotoMigrated>();

                                                            for (int k = 0; k < photos.getPhotos().size(); k++) {

                                                                if (photos.getPhotos().get(k).getB() == noteId) {
                                                                    photosList.add(photos.getPhotos().get(k));
                                                                }

                                                            }

                                                            writes = writes + 1;
                                                            transaction.update(photosReference, "photos", FieldValue.arrayRemove(photosList.toArray()));
                                                        }

                                                    }


                                                    List<FirestoreReminderNote> notes = masterReminder.getNotes();
                                                    FirestoreReminderNote reminderNote = null;

                                                    for (int k = 0; k < notes.size(); k++) {
                                                        if (notes.get(k).getNoteId() == noteId) {
                                                            reminderNote = notes.get(k);
                                                        }
                                                    }

                                                    if (reminderNote != null) {
                                                        notes.remove(reminderNote);
                                                    }


                                                    // Same earliest-time rule: zero-padded times compare
                                                    // correctly as text.
                                                    if (notes.size() > 0) {
                                                        List<String> time = new ArrayList<>();

                                                        for (int k = 0; k < notes.size(); k++) {
                                                            time.add(notes.get(k).getTime());
                                                        }

                                                        time.sort(new Comparator<String>() {
                                                            @Override
                                                            public int compare(String lhs, String rhs) {
                                                                return lhs.compareToIgnoreCase(rhs);
                                                            }
                                                        });

                                                        writes = writes + 1;
                                                        transaction.update(masterReminderRef,
                                                                "notes", notes,
                                                                "time", time.get(0),
                                                                "timestamp", Utils.getFirestoreRemindersTimestamp(time.get(0), date, masterTimeZone, masterRemindersTime));

                                                    } else {

                                                        // Last note on the reminder, so the reminder
                                                        // document and its date entry in masterReminders are
                                                        // removed together.
                                                        transaction.delete(masterReminderRef);

                                                        List<MasterReminderMigrated> monthNotesMasterReminder = monthNotes.getMasterReminders();
                                                        for (int m = 0; m < monthNotesMasterReminder.size(); m++) {
                                                            if (monthNotesMasterReminder.get(m).getA().equals(date)) {
                                                                writes = writes + 1;
                                                                transaction.update(monthNotesReference, "masterReminders", FieldValue.arrayRemove(monthNotesMasterReminder.get(m)));
                                                            }
                                                        }
                                                    }
                                                }

                                            } else {
                                                /*
                                                 * DELETE PHOTOS
                                                 * */
                                                if (saloonNote.getPhotos().size() > 0) {

                                                    DocumentSnapshot photosSnapshot = transaction.get(photosReference);
                                                    reads = reads + 1;

                                                    PhotosMigrated photos = photosSnapshot.toObject(PhotosMigrated.class);

                                                    if (photos != null) {

                                                        List<PhotoMigrated> photosList = new ArrayList<PhotoMigrated>();

                                                        for (int k = 0; k < photos.getPhotos().size(); k++) {

                                                            if (photos.getPhotos().get(k).getB() == noteId) {
                                                                photosList.add(photos.getPhotos().get(k));
                                                            }

                                                        }

                                                        writes = writes + 1;
                                                        transaction.update(photosReference, "photos", FieldValue.arrayRemove(photosList.toArray()));
                                                    }

                                                }
                                            }

                                        }



                                        /*
                                         * DELETE SERVICES
                                         * */

                                        if (services != null) {

                                            //REMOVE NOTE SELECTED SERVICE FROM EXISTED NOTE (DELETE-UPDATE)
                                            List<SelectedServiceMigrated> oldSelectedServicesList = new ArrayList<>();
                                            for (int k = 0; k < services.getSelectedServices().size(); k++) {
                                                if (services.getSelectedServices().get(k).getC() == noteId) {
                                                    oldSelectedServicesList.add(services.getSelectedServices().get(k));
                                                }
                                            }
                                            // arrayRemove is issued only when at least one
                                            // selected service carries this noteId. Notes without
                                            // services add no write.
                                            if (oldSelectedServicesList.size() > 0) {
                                                writes = writes + 1;
                                                transaction.update(servicesReference, "selectedServices", FieldValue.arrayRemove(oldSelectedServicesList.toArray()));
                                            }

                                        }


                                        /*
                                         * SAVE NEW NOTE (DELETE-UPDATE)
                                         * */
                                        transaction.update(monthNotesReference, "notes", FieldValue.arrayRemove(oldNote));
                                        writes = writes + 1;

                                        if (!delete) {

                                            transaction.update(monthNotesReference, "notes", FieldValue.arrayUnion(newNote));
                                            writes = writes + 1;
                                        }

                                        /*
                                         * CREATE FCM - SALOON (APPOINTMENT_CANCELLED_FOR_YOU)
                                         * */
                                        final DocumentReference notificationsSaloonDocRef = firebaseFirestore
                                                .collection("saloons")
                                                .document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm")
                                                .document();
                                        FirestoreSaloonNotification notification = new FirestoreSaloonNotification();
                                        notification.setId(notificationsSaloonDocRef.getId());
                                        notification.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification.setType("appointment_cancelled_for_you");
                                        notification.setFcmToken(finalFcmMasterToken);
                                        notification.setAndroid(finalMasterAndroid);
                                        notification.setEditorName(mMasterModel.getName());
                                        notification.setClientName(clientName);
                                        notification.setNoteDate(date);
                                        notification.setNoteTime(savedTime);
                                        transaction.set(notificationsSaloonDocRef, notification);
                                        writes = writes + 1;


                                        /*
                                        * CREATE FCM - MASTER (APPOINTMENT_CANCELLED_FOR_MASTER)
                                        * */
                                        if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster) {

                                            final DocumentReference notificationOwnerDocRef = firebaseFirestore
                                                    .collection("saloons")
                                                    .document(mSaloonModel.getSaloon().getId())
                                                    .collection("fcm")
                                                    .document();
                                            FirestoreSaloonNotification notificationOwner = new FirestoreSaloonNotification();
                                            notificationOwner.setId(notificationOwnerDocRef.getId());
                                            notificationOwner.setSaloonId(mSaloonModel.getSaloon().getId());
                                            notificationOwner.setType("appointment_cancelled_for_master");
                                            notificationOwner.setFcmToken(finalFcmOwnerToken);
                                            notificationOwner.setAndroid(finalOwnerAndroid);
                                            notificationOwner.setEditorName(mMasterModel.getName());
                                            notificationOwner.setHolderName(masterName);
                                            notificationOwner.setClientName(clientName);
                                            notificationOwner.setNoteDate(date);
                                            notificationOwner.setNoteTime(savedTime);
                                            transaction.set(notificationOwnerDocRef, notificationOwner);
                                            writes = writes + 1;

                                        }

                                    } else {
                                        // Nothing is written in this attempt. The user is shown
                                        // the change alert after the commit.
                                        Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                        noteChangeError = true;
                                    }

                                    Log.d("FS", "NOTE IS EXISTS");
                                    // Set whenever the id matched, even if the note had changed.
                                    // onSuccess checks noteChangeError inside this case.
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

                        // Three outcomes: the note is missing, the note was changed elsewhere, or
                        // it was removed. Only the last runs deletePhoto() and closes the dialog.
                        if (noteIsExists) {
                            if (noteChangeError) {
                                // Cleared before the alert so a later attempt from the same dialog
                                // starts clean.
                                noteChangeError = false;
                                showAlertNoteChangeError(false);
                            } else {
                                deletePhoto();
                                dismiss();
                            }
                        } else {
                            showAlertNoteNotExistsError(false);
                        }


                        /*
                        * SET STATISTICS
                        * */
                        int saloonReadsLastStat = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", (saloonReadsLastStat + reads)).apply();

                        int saloonWritesLastStat = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", (saloonWritesLastStat + writes)).apply();

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The failure path changes no flag or statistic. The dialog stays open
                        // with the loading state hidden.
                        Log.d("FS", "Transaction failure.", e);
                        hideLoading();
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                    }
                });
    }

}

package com.sollatix.checkinbeauty.screens.schedule.addNote;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointment;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointmentClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreClientReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreReminderNote;
import com.sollatix.checkinbeauty.shared.MasterModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog that books a note and writes the Firestore records for its master and client reminders
 * and the client's notification.
 */
public class AddNoteDialogFragment extends DialogFragment {
    private FirebaseFirestore firebaseFirestore;

    private MasterModel mMasterModel;
    private long timestamp = 0;

    private boolean timeError = false;
    private String selectedTime = "";
    private String clientFirestoreId = "";

    /**
     * Adds this note to the master's reminder document for the given date, creating the document
     * if none exists. A failure is only logged and never retried.
     */
    private void addMasterReminder(String selectedTime, String selectedDate, long timestamp, int dbItemId) {
        // Master reminders are written only without a time error, for a signed-in master with an
        // active subscription of type 2 and reminders enabled.
        if (!timeError && mMasterModel.isAuth() && mMasterModel.isSubsActive()
                && mMasterModel.getSubsType() == 2
                && mMasterModel.isReminders()) {

            // Skips the write when the reminder moment, set by the master's reminder lead, has
            // already passed.
            if (System.currentTimeMillis() <
                    Utils.getRemindersTimestampOld(selectedTime, timestamp, mMasterModel.getRemindersTime())) {

                // Assumes at most one reminder document per master and date. Only the first match
                // is read.
                firebaseFirestore.collection("masters-reminders")
                        .whereEqualTo("masterId", mMasterModel.getId())
                        .whereEqualTo("date", selectedDate)
                        .limit(1)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (task.getResult().isEmpty()) {
                                        Log.d("FS", "queryMasterReminder task.getResult() is empty, create new reminder");

                                        List<FirestoreReminderNote> reminderNotes = new ArrayList<>();

                                        FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                        firestoreReminderNote.setNoteId(dbItemId);
                                        firestoreReminderNote.setTime(selectedTime);

                                        reminderNotes.add(firestoreReminderNote);


                                        // The generated ID is also stored inside the document,
                                        // because the update branch finds the document again by
                                        // that field.
                                        DocumentReference reminderDoc =
                                                firebaseFirestore.collection("masters-reminders").document();

                                        FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                        firestoreMasterReminder.setId(reminderDoc.getId());
                                        firestoreMasterReminder.setMasterId(mMasterModel.getId());
                                        firestoreMasterReminder.setTime(selectedTime);
                                        firestoreMasterReminder.setDate(selectedDate);
                                        firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestampOld(
                                                selectedTime, timestamp, mMasterModel.getRemindersTime()));
                                        firestoreMasterReminder.setNotes(reminderNotes);

                                        reminderDoc.set(firestoreMasterReminder)
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        Log.d("FS", "addMasterReminder onSuccess");
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        Log.d("FS", "addMasterReminder onFailure");
                                                    }
                                                });
                                    } else {
                                        Log.d("FS", "queryMasterReminder task.getResult() not empty, update reminder");
                                        // Loops at most once, because the query is limited to one
                                        // result.
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            FirestoreMasterReminder firestoreMasterReminder =
                                                    document.toObject(FirestoreMasterReminder.class);

                                            // Documents without a stored ID cannot be addressed,
                                            // so they are left unchanged.
                                            if (firestoreMasterReminder.getId() != null) {
                                                DocumentReference documentReferenceMasterReminder =
                                                        firebaseFirestore.collection("masters-reminders")
                                                                .document(firestoreMasterReminder.getId());

                                                // The document is read again inside the transaction.
                                                // Firestore reruns the function if the document
                                                // changes before commit, so a note added at the same
                                                // time is not overwritten.
                                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                    @Nullable
                                                    @Override
                                                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                        FirestoreMasterReminder fMR = transaction.get(documentReferenceMasterReminder)
                                                                .toObject(FirestoreMasterReminder.class);

                                                        // If the document was deleted after the query,
                                                        // nothing is written and no new document is created.
                                                        if (fMR != null) {
                                                            List<FirestoreReminderNote> reminderNotes = fMR.getNotes();

                                                            reminderNotes.add(new FirestoreReminderNote(dbItemId, selectedTime));

                                                            // Sorts the time strings, not Date values. This
                                                            // gives clock order only if every time has the same
                                                            // zero-padded form, e.g. "09:30" before "14:00".
                                                            // With "9:30", "14:00" would sort first.
                                                            List<String> sortedRemindersTime = new ArrayList<>();
                                                            for (int i = 0; i < reminderNotes.size(); i++) {
                                                                sortedRemindersTime.add(reminderNotes.get(i).getTime());
                                                            }

                                                            sortedRemindersTime.sort(new Comparator<String>() {
                                                                @Override
                                                                public int compare(String o1, String o2) {
                                                                    return o1.compareToIgnoreCase(o2);
                                                                }
                                                            });

                                                            // Earliest note time of the day drives the reminder
                                                            String minTime = sortedRemindersTime.get(0);

                                                            // The reminder moment is recomputed from the
                                                            // earliest time. A note earlier than the current
                                                            // minimum moves the whole day's reminder earlier.
                                                            transaction.update(documentReferenceMasterReminder,
                                                                    "notes", reminderNotes,
                                                                    "time", minTime,
                                                                    "timestamp", Utils.getFirestoreRemindersTimestampOld(
                                                                            minTime, timestamp, mMasterModel.getRemindersTime()));
                                                        }
                                                        return null;
                                                    }
                                                })
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                Log.d("FS", "transaction update timestamp onSuccess");
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                Log.d("FS", "transaction update timestamp onFailure");
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                } else {
                                    Log.d("FS", "queryMasterReminder task not successful");
                                }
                            }
                        });
            } else {
                Log.d("FS", "to late for remind");
            }
        }
    }

    /**
     * Reads the time, date timestamp and client ID from the fields, not from parameters. They must
     * be set before this is called.
     */
    private void addClientAppointmentRemindersAndNotify(int dbItemId) {
        // A batch commits all its writes or none. If one write fails, none of the appointment, the
        // notification or the reminders is saved.
        WriteBatch batch = firebaseFirestore.batch();

        DocumentReference clientDoc = firebaseFirestore
                .collection("clients")
                .document(clientFirestoreId);

        FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
        firestoreAppointment.setMasterId(mMasterModel.getId());
        firestoreAppointment.setNoteId(dbItemId);
        firestoreAppointment.setTimestamp(timestamp);
        firestoreAppointment.setTime(selectedTime);

        // update requires the client document to exist. If it is missing, the whole batch fails.
        // arrayUnion skips an element equal to one already in the array, so an identical
        // appointment is not added twice.
        batch.update(clientDoc, "appointments", FieldValue.arrayUnion(firestoreAppointment));

        //Add notify for client
        DocumentReference notifyDoc = firebaseFirestore
                .collection("clients")
                .document(clientFirestoreId)
                .collection("appointments")
                .document();

        // Each notification gets its own generated document in the client's appointments
        // subcollection.
        FirestoreAppointmentClientNotification firestoreAppointmentClientNotification =
                new FirestoreAppointmentClientNotification();
        firestoreAppointmentClientNotification.setId(notifyDoc.getId());
        firestoreAppointmentClientNotification.setMasterName(mMasterModel.getName());
        firestoreAppointmentClientNotification.setTime(selectedTime);
        // Stored as a string here, unlike the numeric timestamp in the appointment.
        firestoreAppointmentClientNotification.setTimestamp(String.valueOf(timestamp));

        batch.set(notifyDoc, firestoreAppointmentClientNotification);

        //Add 2 hours reminder
        if (System.currentTimeMillis() <
                Utils.getRemindersTimestampOld(selectedTime, timestamp, 120)) {
            // The lead is 120 minutes, i.e. 2 hours. For a booking made less than 2 hours ahead,
            // this reminder is skipped.
            DocumentReference reminder2hDoc = firebaseFirestore
                    .collection("clients-reminders-2")
                    .document();

            FirestoreClientReminder firestoreClientReminder = new FirestoreClientReminder();
            firestoreClientReminder.setId(reminder2hDoc.getId());
            firestoreClientReminder.setClientId(clientFirestoreId);
            firestoreClientReminder.setMasterId(mMasterModel.getId());
            firestoreClientReminder.setNoteId(dbItemId);
            firestoreClientReminder.setTime(selectedTime);
            firestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestampOld(
                    selectedTime, timestamp, 120));

            batch.set(reminder2hDoc, firestoreClientReminder);

        }

        //Add 26 hours reminder
        if (System.currentTimeMillis() <
                Utils.getRemindersTimestampOld(selectedTime, timestamp, 1560)) {
            // The lead is 1560 minutes, i.e. 26 × 60, so 26 hours. Each lead has its own
            // collection, and a booking made less than 26 hours ahead gets only the 2-hour
            // reminder.
            DocumentReference reminder26hDoc = firebaseFirestore
                    .collection("clients-reminders-26")
                    .document();

            FirestoreClientReminder firestoreClientReminder = new FirestoreClientReminder();
            firestoreClientReminder.setId(reminder26hDoc.getId());
            firestoreClientReminder.setClientId(clientFirestoreId);
            firestoreClientReminder.setMasterId(mMasterModel.getId());
            firestoreClientReminder.setNoteId(dbItemId);
            firestoreClientReminder.setTime(selectedTime);
            firestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestampOld(
                    selectedTime, timestamp, 1560));

            batch.set(reminder26hDoc, firestoreClientReminder);

        }

        // Either result is only logged, so a failed commit leaves no trace for the client.
        batch.commit()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("FS", "addClientRemindersAndNotify onSuccess");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "addClientRemindersAndNotify onFailure");
                    }
                });
    }
}

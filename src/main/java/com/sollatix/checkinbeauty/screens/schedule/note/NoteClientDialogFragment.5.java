package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointment;
import com.sollatix.checkinbeauty.firestore.FirestoreCancellationClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreClientReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for a schedule note that has a client attached. startAlertRemoveClient() asks for
 * confirmation and then detaches the client, locally and, depending on the master's state, in
 * Firestore.
 */
public class NoteClientDialogFragment extends DialogFragment {
    private Context context;
    private AlertDialog alertDialogConfirmRemoveClient;
    /**
     * Shared by both confirm buttons, so a tap on Yes within 250 ms of a tap on No (or the
     * reverse) is ignored too.
     */
    private long timeButtonClick = 0;
    private SQLiteDatabase sqLiteDatabase;
    private Note note;
    private ReloadModel mReloadModel;
    private MasterModel mMasterModel;
    /**
     * timestamp and noteId together identify the note. Firestore entries are matched on both
     * fields, never on noteId alone.
     */
    private long timestamp = 0;
    private int noteId = 0;
    private int personalEvent = 0;
    /**
     * Decides whether the legacy path must update Firestore before touching SQLite, or may update
     * SQLite alone.
     */
    private boolean savedOnlineState = false;
    /**
     * Set only after a successful removal has pushed a ReloadModel to sharedReload.
     */
    private boolean setReloadModel = false;
    private SharedReload sharedReload;
    /**
     * Copied into the replacement note, the appointment and the cancellation. It must equal the
     * stored value, or arrayRemove will not match.
     */
    private String savedTime = "";
    /**
     * An empty value means there is no Firestore client id. The online legacy path refuses to run
     * in that case.
     */
    private String clientFirestoreId = "";

    private FirebaseFirestore firebaseFirestore;
    private Handler handlerCircleLoading;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    /**
     * Document id of the month document under masters/{id}/notes that holds this note.
     */
    private String monthYear = "";

    /**
     * Shows the confirm dialog. On Yes, the path depends on the master model: migrated masters go
     * through removeAppointment(false). Legacy masters that are online with a saved online note
     * update Firestore first and then SQLite. All others update SQLite first and then, if
     * authenticated, Firestore in the background.
     */
    private void startAlertRemoveClient() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The root is null because the AlertDialog owns the view once setView is called.
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewQuestion.setText(context.getString(R.string.dialog_confirm_question_remove_client));

        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);

        builder.setView(view);
        alertDialogConfirmRemoveClient = builder.create();
        // Lets the layout's own background show. requireNonNull throws if the dialog has no
        // window.
        Objects.requireNonNull(alertDialogConfirmRemoveClient.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmRemoveClient.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ignore rapid repeated clicks
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogConfirmRemoveClient.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore rapid repeated clicks
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Checked before every branch, so a removal that would only touch SQLite is also
                // blocked while offline.
                boolean connected = Utils.isNetworkAvailable(context);
                if (!connected) {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet),
                            Toast.LENGTH_LONG).show();
                } else {
                    // With no master model the tap does nothing at all: no toast and the dialog
                    // stays open.
                    if (mMasterModel != null) {
                        if (!mMasterModel.isLoading()) {
                            if (mMasterModel.isDbMigrated()) {

                                // Migrated masters need an active subscription of type 2. Everyone
                                // else is sent to the subscription prompt.
                                if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                    alertDialogConfirmRemoveClient.dismiss();
                                    // The confirm dialog is dismissed before
                                    // removeAppointment(false) starts, so a failure there no
                                    // longer shows it.
                                    removeAppointment(false);

                                } else {
                                    startAlertNoSubscription();
                                }

                            } else {
                                // Legacy data path. It goes online only when every one of these
                                // holds, including a non-empty master id.
                                if (mMasterModel.isOnline() && mMasterModel.isSubsActive()
                                        && mMasterModel.getSubsType() == 2
                                        && mMasterModel.getId().length() > 0) {

                                    if (savedOnlineState) {
                                        // Without a Firestore client id the remote records cannot
                                        // be found. The user gets the update error and nothing
                                        // changes.
                                        if (clientFirestoreId.length() > 0) {

                                            // The spinner appears only if the transaction takes
                                            // longer than 300 ms. Both result callbacks cancel the
                                            // pending show.
                                            handlerCircleLoading = new Handler();
                                            handlerCircleLoading.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    alertDialogProgressCircle.show();
                                                }
                                            }, 300);

                                            final DocumentReference documentReferenceMonthNotes =
                                                    firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                                            .collection("notes").document(monthYear);

                                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                @Override
                                                public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                    // Firestore may rerun apply() on contention. The
                                                    // body therefore only reads and writes through the
                                                    // transaction and keeps no other side effects.
                                                    DocumentSnapshot snapshot = transaction.get(documentReferenceMonthNotes);
                                                    FirestoreMonthNotes firestoreMonthNotes = snapshot.toObject(FirestoreMonthNotes.class);

                                                    // A missing month document gives null. No writes
                                                    // happen, but the transaction still succeeds and the
                                                    // success path runs.
                                                    if (firestoreMonthNotes != null) {
                                                        List<FirestoreNote> firestoreNoteList = firestoreMonthNotes.getNotes();

                                                        // There is no break, so every entry with the same
                                                        // timestamp and noteId is replaced.
                                                        for (int i = 0; i < firestoreNoteList.size(); i++) {
                                                            if (firestoreNoteList.get(i).getTimestamp() == timestamp &&
                                                                    firestoreNoteList.get(i).getNoteId() == noteId) {

                                                                // The replacement keeps only noteId, time and
                                                                // timestamp and clears clientId. Any other field the
                                                                // stored note had is not carried over.
                                                                FirestoreNote firestoreNote = new FirestoreNote();
                                                                firestoreNote.setNoteId(noteId);
                                                                firestoreNote.setClientId("");
                                                                firestoreNote.setTime(savedTime);
                                                                firestoreNote.setTimestamp(timestamp);

                                                                // arrayRemove matches the whole element, so the
                                                                // element read from the snapshot is removed, not a
                                                                // rebuilt one. The union then adds the client-less
                                                                // copy.
                                                                transaction.update(documentReferenceMonthNotes, "notes",
                                                                        FieldValue.arrayRemove(firestoreNoteList.get(i)));
                                                                transaction.update(documentReferenceMonthNotes, "notes",
                                                                        FieldValue.arrayUnion(firestoreNote));
                                                            }
                                                        }
                                                    }

                                                    return null;
                                                }
                                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void unused) {
                                                    Log.d("FS", "Transaction success!");

                                                    // Stops a still-pending delayed show so the spinner
                                                    // cannot pop up after completion.
                                                    if (handlerCircleLoading != null) {
                                                        handlerCircleLoading.removeCallbacksAndMessages(null);
                                                    }
                                                    if (alertDialogProgressCircle != null) {
                                                        alertDialogProgressCircle.dismiss();
                                                    }

                                                    // These client-side writes run outside the
                                                    // transaction, after it has committed. Their results
                                                    // are ignored, so a failure here leaves the note
                                                    // already detached in the month document.
                                                    DocumentReference docRef = firebaseFirestore.collection("clients")
                                                            .document(clientFirestoreId);

                                                    FirestoreAppointment appointment = new FirestoreAppointment();
                                                    appointment.setMasterId(mMasterModel.getId());
                                                    appointment.setNoteId(noteId);
                                                    appointment.setTimestamp(timestamp);
                                                    appointment.setTime(savedTime);

                                                    // The entry is removed only if masterId, noteId,
                                                    // timestamp and time all equal the stored
                                                    // appointment exactly.
                                                    docRef.update("appointments", FieldValue.arrayRemove(appointment))
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                }
                                                            });

                                                    // document() with no argument creates a new random
                                                    // id locally, before anything is written.
                                                    DocumentReference docRef2 = firebaseFirestore.collection("clients")
                                                            .document(clientFirestoreId)
                                                            .collection("cancellations").document();

                                                    FirestoreCancellationClientNotification notification1 =
                                                            new FirestoreCancellationClientNotification();

                                                    // The generated id is also stored inside the
                                                    // notification, so the document carries its own id.
                                                    notification1.setId(docRef2.getId());
                                                    notification1.setMasterName(mMasterModel.getName());
                                                    notification1.setTime(savedTime);
                                                    // Stored as a string here, while the note and the
                                                    // appointment store the timestamp as a number.
                                                    notification1.setTimestamp(String.valueOf(timestamp));

                                                    docRef2.set(notification1)
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                }
                                                            });

                                                    // limit(1) means at most one matching reminder is
                                                    // deleted from this collection, even if several
                                                    // match.
                                                    firebaseFirestore.collection("clients-reminders-2")
                                                            .whereEqualTo("noteId", noteId)
                                                            .whereEqualTo("clientId", clientFirestoreId)
                                                            .limit(1)
                                                            .get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task5) {
                                                                    if (task5.isSuccessful()) {
                                                                        if (!task5.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document5 : task5.getResult()) {
                                                                                FirestoreClientReminder reminder =
                                                                                        document5.toObject(FirestoreClientReminder.class);
                                                                                // The document is addressed by the reminder's own id
                                                                                // field, not by the snapshot id. Reminders without
                                                                                // that field are skipped.
                                                                                if (reminder.getId() != null) {

                                                                                    DocumentReference doc =
                                                                                            firebaseFirestore.collection("clients-reminders-2")
                                                                                                    .document(reminder.getId());

                                                                                    doc.delete()
                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                @Override
                                                                                                public void onSuccess(Void unused) {
                                                                                                    Log.d("FS", "delete clientReminder2 onSuccess");
                                                                                                }
                                                                                            })
                                                                                            .addOnFailureListener(new OnFailureListener() {
                                                                                                @Override
                                                                                                public void onFailure(@NonNull Exception e) {
                                                                                                    Log.d("FS", "delete clientReminder2 onFailure");
                                                                                                }
                                                                                            });
                                                                                }
                                                                            }
                                                                        } else {
                                                                            Log.d("FS", "queryClientReminder2 onComplete " +
                                                                                    "task result is empty");
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "queryClientReminder2 onComplete " +
                                                                                "task not successful");
                                                                    }
                                                                }
                                                            });

                                                    // Same lookup and delete as above, for the second
                                                    // reminder collection.
                                                    firebaseFirestore.collection("clients-reminders-26")
                                                            .whereEqualTo("noteId", noteId)
                                                            .whereEqualTo("clientId", clientFirestoreId)
                                                            .limit(1)
                                                            .get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task6) {
                                                                    if (task6.isSuccessful()) {
                                                                        if (!task6.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document6 : task6.getResult()) {
                                                                                FirestoreClientReminder reminder =
                                                                                        document6.toObject(FirestoreClientReminder.class);
                                                                                if (reminder.getId() != null) {

                                                                                    DocumentReference doc =
                                                                                            firebaseFirestore.collection("clients-reminders-26")
                                                                                                    .document(reminder.getId());

                                                                                    doc.delete()
                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                @Override
                                                                                                public void onSuccess(Void unused) {
                                                                                                    Log.d("FS", "delete clientReminder26 onSuccess");
                                                                                                }
                                                                                            })
                                                                                            .addOnFailureListener(new OnFailureListener() {
                                                                                                @Override
                                                                                                public void onFailure(@NonNull Exception e) {
                                                                                                    Log.d("FS", "delete clientReminder26 onFailure");
                                                                                                }
                                                                                            });
                                                                                }
                                                                            }
                                                                        } else {
                                                                            Log.d("FS", "queryClientReminder26 onComplete " +
                                                                                    "task result is empty");
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "queryClientReminder26 onComplete " +
                                                                                "task not successful");
                                                                    }
                                                                }
                                                            });

                                                    // In this path it runs before the SQLite result is
                                                    // known, so it runs even if the local update then
                                                    // fails.
                                                    removeMasterReminder();

                                                    // SQLite changes only after the remote transaction
                                                    // has succeeded. Because of this order, the local
                                                    // note keeps its client if Firestore fails.
                                                    boolean updated = SQLiteHelper.getInstance(context).removeClientFromNote(sqLiteDatabase,
                                                            noteId, personalEvent);
                                                    // On failure the Firestore side has already been
                                                    // changed and the dialog stays open with an error.
                                                    if (updated) {
                                                        alertDialogConfirmRemoveClient.dismiss();

                                                        mReloadModel.setMonthNotes(true);
                                                        mReloadModel.setShowAds(true);
                                                        sharedReload.setReloadModel(mReloadModel);
                                                        setReloadModel = true;
                                                        // Done before dismiss(), while the fragment is still
                                                        // attached.
                                                        deletePhoto();
                                                        dismiss();

                                                    } else {
                                                        Toast.makeText(context, context.getString(R.string.toast_error_update_note),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                // Nothing local was changed, so the note still shows
                                                // the client and the user may retry.
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    Log.w("FS", "Transaction failure.", e);

                                                    if (handlerCircleLoading != null) {
                                                        handlerCircleLoading.removeCallbacksAndMessages(null);
                                                    }
                                                    if (alertDialogProgressCircle != null) {
                                                        alertDialogProgressCircle.dismiss();
                                                    }

                                                    Log.d("FS", "Transaction onFailure");
                                                    Toast.makeText(context, context.getString(R.string.toast_error_update_note),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });

                                        } else {
                                            Toast.makeText(context, context.getString(R.string.toast_error_update_note),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // The note was not saved online, so only SQLite is updated
                                        // and no Firestore record is touched.
                                        boolean updated = SQLiteHelper.getInstance(context).removeClientFromNote(sqLiteDatabase,
                                                noteId, personalEvent);
                                        if (updated) {
                                            // Here the master reminder is removed only after the
                                            // local update succeeded.
                                            removeMasterReminder();

                                            alertDialogConfirmRemoveClient.dismiss();

                                            mReloadModel.setMonthNotes(true);
                                            mReloadModel.setShowAds(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            deletePhoto();
                                            dismiss();

                                        } else {
                                            Toast.makeText(context, context.getString(R.string.toast_error_update_note),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }

                                } else {
                                    // Offline or not subscribed: SQLite goes first and the UI
                                    // finishes right away, without waiting for any remote result.
                                    boolean updated = SQLiteHelper.getInstance(context).removeClientFromNote(sqLiteDatabase,
                                            noteId, personalEvent);
                                    if (updated) {

                                        // Remote cleanup is attempted only for an authenticated
                                        // master with subscription type 2 and a non-empty id.
                                        if (mMasterModel.isAuth()) {
                                            if (mMasterModel.getSubsType() == 2
                                                    && mMasterModel.getId().length() > 0) {

                                                final DocumentReference documentReferenceMonthNotes =
                                                        firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                                                .collection("notes").document(monthYear);

                                                // The result of this transaction is not awaited. The
                                                // dialog is dismissed by the code after this block.
                                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                    @Override
                                                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                        DocumentSnapshot snapshot = transaction.get(documentReferenceMonthNotes);
                                                        FirestoreMonthNotes firestoreMonthNotes = snapshot.toObject(FirestoreMonthNotes.class);

                                                        // All remote writes sit inside this check. If the
                                                        // month document is missing, the appointment is not
                                                        // removed and no cancellation is written.
                                                        if (firestoreMonthNotes != null) {
                                                            List<FirestoreNote> firestoreNoteList = firestoreMonthNotes.getNotes();

                                                            for (int i = 0; i < firestoreNoteList.size(); i++) {
                                                                if (firestoreNoteList.get(i).getTimestamp() == timestamp &&
                                                                        firestoreNoteList.get(i).getNoteId() == noteId) {

                                                                    // In this path the note entry is removed entirely
                                                                    // instead of being replaced by a client-less copy.
                                                                    transaction.update(documentReferenceMonthNotes, "notes",
                                                                            FieldValue.arrayRemove(firestoreNoteList.get(i)));
                                                                }
                                                            }

                                                            DocumentReference docRef = firebaseFirestore.collection("clients")
                                                                    .document(clientFirestoreId);

                                                            FirestoreAppointment appointment = new FirestoreAppointment();
                                                            appointment.setMasterId(mMasterModel.getId());
                                                            appointment.setNoteId(noteId);
                                                            appointment.setTimestamp(timestamp);
                                                            appointment.setTime(savedTime);

                                                            // Written in the same transaction as the note
                                                            // removal, so the two commit or fail together.
                                                            transaction.update(docRef, "appointments",
                                                                    FieldValue.arrayRemove(appointment));

                                                            DocumentReference docRef2 = firebaseFirestore.collection("clients")
                                                                    .document(clientFirestoreId)
                                                                    .collection("cancellations").document();

                                                            FirestoreCancellationClientNotification notification1 =
                                                                    new FirestoreCancellationClientNotification();

                                                            notification1.setId(docRef2.getId());
                                                            notification1.setMasterName(mMasterModel.getName());
                                                            notification1.setTime(savedTime);
                                                            notification1.setTimestamp(String.valueOf(timestamp));

                                                            // Creates the cancellation with the pre-generated id
                                                            // as part of the same atomic commit.
                                                            transaction.set(docRef2, notification1);
                                                        }

                                                        return null;
                                                    }
                                                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void unused) {
                                                        Log.d("FS", "Transaction success!");

                                                        // Reminder cleanup follows only a committed
                                                        // transaction, and it runs after the local state has
                                                        // already been cleared.
                                                        firebaseFirestore.collection("clients-reminders-2")
                                                                .whereEqualTo("noteId", noteId)
                                                                .whereEqualTo("clientId", clientFirestoreId)
                                                                .limit(1)
                                                                .get()
                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task3) {
                                                                        if (task3.isSuccessful()) {
                                                                            if (!task3.getResult().isEmpty()) {
                                                                                for (QueryDocumentSnapshot document3 : task3.getResult()) {
                                                                                    FirestoreClientReminder reminder =
                                                                                            document3.toObject(FirestoreClientReminder.class);
                                                                                    if (reminder.getId() != null) {

                                                                                        DocumentReference doc =
                                                                                                firebaseFirestore.collection("clients-reminders-2")
                                                                                                        .document(reminder.getId());

                                                                                        doc.delete()
                                                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                    @Override
                                                                                                    public void onSuccess(Void unused) {
                                                                                                        Log.d("FS", "delete clientReminder2 onSuccess");
                                                                                                    }
                                                                                                })
                                                                                                .addOnFailureListener(new OnFailureListener() {
                                                                                                    @Override
                                                                                                    public void onFailure(@NonNull Exception e) {
                                                                                                        Log.d("FS", "delete clientReminder2 onFailure");
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                Log.d("FS", "queryClientReminder2 onComplete " +
                                                                                        "task result is empty");
                                                                            }
                                                                        } else {
                                                                            Log.d("FS", "queryClientReminder2 onComplete " +
                                                                                    "task not successful");
                                                                        }
                                                                    }
                                                                });

                                                        firebaseFirestore.collection("clients-reminders-26")
                                                                .whereEqualTo("noteId", noteId)
                                                                .whereEqualTo("clientId", clientFirestoreId)
                                                                .limit(1)
                                                                .get()
                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task4) {
                                                                        if (task4.isSuccessful()) {
                                                                            if (!task4.getResult().isEmpty()) {
                                                                                for (QueryDocumentSnapshot document4 : task4.getResult()) {
                                                                                    FirestoreClientReminder reminder =
                                                                                            document4.toObject(FirestoreClientReminder.class);
                                                                                    if (reminder.getId() != null) {

                                                                                        DocumentReference doc =
                                                                                                firebaseFirestore.collection("clients-reminders-26")
                                                                                                        .document(reminder.getId());

                                                                                        doc.delete()
                                                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                    @Override
                                                                                                    public void onSuccess(Void unused) {
                                                                                                        Log.d("FS", "delete clientReminder26 onSuccess");
                                                                                                    }
                                                                                                })
                                                                                                .addOnFailureListener(new OnFailureListener() {
                                                                                                    @Override
                                                                                                    public void onFailure(@NonNull Exception e) {
                                                                                                        Log.d("FS", "delete clientReminder26 onFailure");
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                Log.d("FS", "queryClientReminder26 onComplete " +
                                                                                        "task result is empty");
                                                                            }
                                                                        } else {
                                                                            Log.d("FS", "queryClientReminder26 onComplete " +
                                                                                    "task not successful");
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    // Only logged. SQLite has already dropped the
                                                    // client, so local and remote data can differ after
                                                    // this.
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        Log.d("FS", "Transaction onFailure");
                                                    }
                                                });
                                            }
                                        }

                                        // Runs right away, without waiting for the background
                                        // transaction to finish.
                                        removeMasterReminder();

                                        alertDialogConfirmRemoveClient.dismiss();

                                        mReloadModel.setMonthNotes(true);
                                        mReloadModel.setShowAds(true);
                                        sharedReload.setReloadModel(mReloadModel);
                                        setReloadModel = true;
                                        deletePhoto();
                                        dismiss();

                                    } else {
                                        Toast.makeText(context, context.getString(R.string.toast_error_update_note),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // While the profile is still loading the removal is refused, so it is
                            // not acting on a partly loaded model.
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

}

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
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import java.util.List;
import java.util.Objects;

public class NoteClientDialogFragment extends DialogFragment {

    private Context context;
    /**
     * This is the last accepted click time, in elapsedRealtime milliseconds. Both confirmation
     * buttons use it as a shared debounce.
     */
    private long timeButtonClick = 0;
    private long timestamp = 0;
    /**
     * Together with timestamp, this identifies the note in the remote month-notes array and in the
     * client appointment entries.
     */
    private int noteId = 0;

    // booleans
    private boolean savedOnlineState = false;
    private boolean setReloadModel = false;

    // DB
    private SQLiteDatabase sqLiteDatabase;

    // Strings
    private String savedTime = "";
    /**
     * A length of zero means the note has no linked client. All client documents, cancellations
     * and client appointment entries are then skipped.
     */
    private String clientFirestoreId = "";

    /**
     * This is the id of the month-notes document under the master that holds this note.
     */
    private String monthYear = "";

    // MODELS
    private MasterModel mMasterModel;
    private ReloadModel mReloadModel;

    // Alert Controller
    private AlertDialog alertDialogDeleteNote;

    // firestore
    private FirebaseFirestore firebaseFirestore;

    // shared
    private SharedReload sharedReload;

    // progress
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    /**
     * The handler is kept as a field so that the success and failure callbacks can cancel a
     * pending progress show.
     */
    private Handler handlerCircleLoading;

    private void startAlertDialogDeleteNote() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The view is inflated without a parent because the dialog attaches it through setView.
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        final AppCompatButton buttonNo = view.findViewById(R.id.appCompatButtonNo);
        final AppCompatButton buttonYes = view.findViewById(R.id.appCompatButtonYes);

        TextView textViewDialogQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewDialogQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_note));

        builder.setView(view);

        alertDialogDeleteNote = builder.create();
        // A transparent window background leaves only the inflated layout visible. The window is
        // present once create() has run.
        Objects.requireNonNull(alertDialogDeleteNote.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog is shown before the listeners are attached. Clicks are delivered on this same
        // thread, so none can arrive in between.
        alertDialogDeleteNote.show();

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // timeButtonClick is shared with the Yes button, so any click within 200 ms of the
                // previous click on either button is ignored.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogDeleteNote.dismiss();
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses a longer window of 250 ms on the same shared timestamp, so a Yes that
                // follows a No click too closely is dropped.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Every branch needs a connection, even those that only delete the local row.
                // Without one, nothing is deleted and only a toast is shown.
                if (Utils.isNetworkAvailable(context)) {
                    // With no master model loaded, the click does nothing and shows no message.
                    if (mMasterModel != null) {
                        if (!mMasterModel.isLoading()) {
                            if (mMasterModel.isDbMigrated()) {
                                // Only an active subscription of type 2 may delete here. Any other
                                // state shows the no-subscription alert, and the confirmation
                                // dialog stays open.
                                if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                    alertDialogDeleteNote.dismiss();
                                    removeAppointment(true);
                                } else {
                                    startAlertNoSubscription();
                                }
                            } else {
                                // Remote-first deletion needs all three conditions. Any other
                                // state falls through to the local-first branch at the bottom.
                                if (mMasterModel.isOnline() && mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {

                                    // When savedOnlineState is false, the note is removed only
                                    // from the local database and no Firestore document is
                                    // touched.
                                    if (savedOnlineState) {
                                        /// start progress circle
                                        handlerCircleLoading = new Handler();
                                        // The progress circle appears only if the transaction
                                        // takes longer than 300 ms, so fast completions do not
                                        // flash it. The completion callbacks cancel this pending
                                        // show through the same handler.
                                        handlerCircleLoading.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                alertDialogProgressCircle.show();
                                            }
                                        }, 300);

                                        // The month-notes document sits under the master and is
                                        // named by monthYear.
                                        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                                .collection("notes").document(monthYear);

                                        // Firestore may run this function more than once when the
                                        // document changes underneath it. It must therefore touch
                                        // remote data only through the transaction and keep no
                                        // side effects of its own. The local note is removed only
                                        // after this transaction succeeds, and a failure keeps the
                                        // local note and the open dialog.
                                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {

                                            @Override
                                            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                DocumentSnapshot snapshot = transaction.get(documentReferenceMonthNotes);

                                                FirestoreMonthNotes firestoreMonthNotes = snapshot.toObject(FirestoreMonthNotes.class);

                                                // A missing month document maps to null. The
                                                // transaction then writes nothing and still
                                                // succeeds, so the local deletion goes ahead.
                                                if (firestoreMonthNotes != null) {
                                                    List<FirestoreNote> firestoreNotes = firestoreMonthNotes.getNotes();

                                                    for (int i = 0; i < firestoreNotes.size(); i++) {
                                                        // An entry is removed only when both timestamp and
                                                        // noteId match. Matching on noteId alone is not
                                                        // enough.
                                                        if (firestoreNotes.get(i).getTimestamp() == timestamp && firestoreNotes.get(i).getNoteId() == noteId) {
                                                            // arrayRemove matches by value. Passing the element
                                                            // exactly as it was read makes it compare equal
                                                            // field by field, so every identical entry in the
                                                            // array is removed.
                                                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(firestoreNotes.get(i)));
                                                        }
                                                    }
                                                }

                                                return null;
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void unused) {
                                                // Firestore task listeners run on the main thread,
                                                // so dialogs and toasts can be used directly in
                                                // these callbacks.
                                                Log.d("FS", "Transaction success!");

                                                // This cancels the delayed show if it has not fired
                                                // yet. Without it the circle could pop up after the
                                                // work has already finished.
                                                if (handlerCircleLoading != null) {
                                                    handlerCircleLoading.removeCallbacksAndMessages(null);
                                                }

                                                if (alertDialogProgressCircle != null) {
                                                    alertDialogProgressCircle.dismiss();
                                                }

                                                if (clientFirestoreId.length() > 0) {
                                                    DocumentReference clientReference = firebaseFirestore.collection("clients").document(clientFirestoreId);

                                                    FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
                                                    firestoreAppointment.setMasterId(mMasterModel.getId());
                                                    firestoreAppointment.setNoteId(noteId);
                                                    firestoreAppointment.setTimestamp(timestamp);
                                                    firestoreAppointment.setTime(savedTime);

                                                    // This runs outside the transaction after it has
                                                    // committed, with an empty completion listener. A
                                                    // failed appointment removal or cancellation write
                                                    // goes unreported, and the month note is already
                                                    // gone remotely.
                                                    clientReference.update("appointments", FieldValue.arrayRemove(firestoreAppointment)).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {

                                                        }
                                                    });

                                                    DocumentReference clientCancelReference = firebaseFirestore.collection("clients").document(clientFirestoreId)
                                                            .collection("cancellations").document();

                                                    // The document id is generated before the write and
                                                    // stored inside the record, so the cancellation
                                                    // carries its own id. The timestamp is stored here
                                                    // as a string.
                                                    FirestoreCancellationClientNotification fetchCancellationClientNotification =
                                                            new FirestoreCancellationClientNotification();
                                                    fetchCancellationClientNotification.setId(clientCancelReference.getId());
                                                    fetchCancellationClientNotification.setMasterName(mMasterModel.getName());
                                                    fetchCancellationClientNotification.setTime(savedTime);
                                                    fetchCancellationClientNotification.setTimestamp(String.valueOf(timestamp));

                                                    clientCancelReference.set(fetchCancellationClientNotification).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {

                                                        }
                                                    });

                                                    // limit(1) means at most one reminder per collection
                                                    // is deleted for this note and client. The reminder
                                                    // is addressed by its stored id field, and a
                                                    // reminder with a null id is skipped.
                                                    firebaseFirestore.collection("clients-reminders-2")
                                                            .whereEqualTo("noteId", noteId)
                                                            .whereEqualTo("clientId", clientFirestoreId).limit(1).get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                FirestoreClientReminder collectFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);

                                                                                if (collectFirestoreClientReminder.getId() != null) {
                                                                                    firebaseFirestore.collection("clients-reminders-2").document(collectFirestoreClientReminder.getId()).delete()
                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                @Override
                                                                                                public void onSuccess(Void unused) {
                                                                                                    Log.d("FS", "delete clientReminder2 onSuccess");
                                                                                                }
                                                                                            }).addOnFailureListener(new OnFailureListener() {
                                                                                                @Override
                                                                                                public void onFailure(@NonNull Exception e) {
                                                                                                    Log.d("FS", "delete clientReminder2 onFailure");
                                                                                                }
                                                                                            });
                                                                                }
                                                                            }
                                                                        } else {
                                                                            Log.d("FS", "queryClientReminder2 onComplete task result is empty");
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "queryClientReminder2 onComplete task not successful");
                                                                    }
                                                                }
                                                            });

                                                    // The same lookup and delete run against a second
                                                    // reminder collection. Each collection is queried
                                                    // and cleaned independently.
                                                    firebaseFirestore.collection("clients-reminders-26")
                                                            .whereEqualTo("noteId", noteId)
                                                            .whereEqualTo("clientId", clientFirestoreId).limit(1).get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                FirestoreClientReminder collectFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);

                                                                                if (collectFirestoreClientReminder.getId() != null) {
                                                                                    firebaseFirestore.collection("clients-reminders-26").document(collectFirestoreClientReminder.getId()).delete()
                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                @Override
                                                                                                public void onSuccess(Void unused) {
                                                                                                    Log.d("FS", "delete clientReminder26 onSuccess");
                                                                                                }
                                                                                            }).addOnFailureListener(new OnFailureListener() {
                                                                                                @Override
                                                                                                public void onFailure(@NonNull Exception e) {
                                                                                                    Log.d("FS", "delete clientReminder26 onFailure");
                                                                                                }
                                                                                            });
                                                                                }
                                                                            }
                                                                        } else {
                                                                            Log.d("FS", "queryClientReminder26 onComplete task result is empty");
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "queryClientReminder26 onComplete task not successful");
                                                                    }
                                                                }
                                                            });



                                                }

                                                // delete notification master reminder
                                                removeMasterReminder();

                                                // The SQLite delete runs only after the remote
                                                // transaction succeeds. If it fails, the remote note
                                                // is already gone while the local row remains.
                                                if (SQLiteHelper.getInstance(context).deleteNote(sqLiteDatabase, noteId)) {
                                                    alertDialogDeleteNote.dismiss();
                                                    mReloadModel.setMonthNotes(true);
                                                    sharedReload.setReloadModel(mReloadModel);
                                                    // This is set only after the reload request has been
                                                    // published, which happens only on a successful
                                                    // local delete.
                                                    setReloadModel = true;
                                                    deletePhoto();

                                                    // The photo is deleted before the fragment is
                                                    // dismissed, while the context is still attached.
                                                    dismiss();
                                                } else {
                                                    // On failure the confirmation dialog stays open, so
                                                    // the user can try again.
                                                    Toast.makeText(context, context.getString(R.string.toast_error_delete_note), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                // A remote failure leaves both the local note and
                                                // the confirmation dialog untouched.
                                                Log.d("FS", "Transaction failure.", e);

                                                if (handlerCircleLoading != null) {
                                                    handlerCircleLoading.removeCallbacksAndMessages(null);
                                                }

                                                if (alertDialogProgressCircle != null) {
                                                    alertDialogProgressCircle.dismiss();
                                                }

                                                Toast.makeText(context, context.getString(R.string.toast_error_delete_online_note), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        // In this branch the master reminder is removed only after
                                        // the local row was actually deleted.
                                        if (SQLiteHelper.getInstance(context).deleteNote(sqLiteDatabase, noteId)) {
                                            // delete notification master reminder
                                            removeMasterReminder();

                                            alertDialogDeleteNote.dismiss();
                                            mReloadModel.setMonthNotes(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            deletePhoto();

                                            dismiss();
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.toast_error_delete_note), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    // In this branch the local row is deleted first. The remote
                                    // cleanup below starts afterwards and its outcome is only
                                    // logged, so the note disappears locally even when the remote
                                    // transaction fails.
                                    if (SQLiteHelper.getInstance(context).deleteNote(sqLiteDatabase, noteId)) {
                                        if (mMasterModel.isAuth() && mMasterModel.getSubsType() == 2) {
                                            DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                                    .collection("notes").document(monthYear);

                                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {

                                                @Override
                                                public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                    DocumentSnapshot snapshot = transaction.get(documentReferenceMonthNotes);

                                                    FirestoreMonthNotes firestoreMonthNotes = snapshot.toObject(FirestoreMonthNotes.class);

                                                    if (firestoreMonthNotes != null) {
                                                        List<FirestoreNote> firestoreNotes = firestoreMonthNotes.getNotes();

                                                        for (int i = 0; i < firestoreNotes.size(); i++) {
                                                            if (firestoreNotes.get(i).getTimestamp() == timestamp && firestoreNotes.get(i).getNoteId() == noteId) {
                                                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(firestoreNotes.get(i)));
                                                            }
                                                        }

                                                        // a note without a linked client has no client document to update
                                                        if (clientFirestoreId.length() > 0) {
                                                            DocumentReference clientReference = firebaseFirestore.collection("clients").document(clientFirestoreId);

                                                            // arrayRemove removes only stored entries equal in
                                                            // every field to this object, so masterId, noteId,
                                                            // timestamp and time must match what was written
                                                            // when the appointment was added. An entry with any
                                                            // differing or extra field stays.
                                                            FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
                                                            firestoreAppointment.setMasterId(mMasterModel.getId());
                                                            firestoreAppointment.setNoteId(noteId);
                                                            firestoreAppointment.setTimestamp(timestamp);
                                                            firestoreAppointment.setTime(savedTime);

                                                            // The client update runs inside the transaction, so
                                                            // the note removal, the appointment removal and the
                                                            // cancellation record commit together or not at all.
                                                            // A Firestore update on a client document that does
                                                            // not exist fails, and that failure aborts the
                                                            // month-note removal as well.
                                                            transaction.update(clientReference, "appointments", FieldValue.arrayRemove(firestoreAppointment));

                                                            DocumentReference clientCancelReference = firebaseFirestore.collection("clients").document(clientFirestoreId)
                                                                    .collection("cancellations").document();

                                                            FirestoreCancellationClientNotification fetchCancellationClientNotification =
                                                                    new FirestoreCancellationClientNotification();
                                                            fetchCancellationClientNotification.setId(clientCancelReference.getId());
                                                            fetchCancellationClientNotification.setMasterName(mMasterModel.getName());
                                                            fetchCancellationClientNotification.setTime(savedTime);
                                                            fetchCancellationClientNotification.setTimestamp(String.valueOf(timestamp));

                                                            // set() creates the cancellation document with the
                                                            // generated id, as part of the same commit.
                                                            transaction.set(clientCancelReference, fetchCancellationClientNotification);
                                                        }
                                                    }

                                                    return null;
                                                }
                                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void unused) {
                                                    Log.d("FS", "Transaction success!");

                                                    // Reminder lookups start only after the transaction
                                                    // commits. They are not part of it, so a failed
                                                    // delete here leaves the reminder in place and only
                                                    // logs.
                                                    firebaseFirestore.collection("clients-reminders-2")
                                                            .whereEqualTo("noteId", noteId)
                                                            .whereEqualTo("clientId", clientFirestoreId).limit(1).get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                FirestoreClientReminder collectFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);

                                                                                if (collectFirestoreClientReminder.getId() != null) {
                                                                                    firebaseFirestore.collection("clients-reminders-2").document(collectFirestoreClientReminder.getId()).delete()
                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                @Override
                                                                                                public void onSuccess(Void unused) {
                                                                                                    Log.d("FS", "delete clientReminder2 onSuccess");
                                                                                                }
                                                                                            }).addOnFailureListener(new OnFailureListener() {
                                                                                                @Override
                                                                                                public void onFailure(@NonNull Exception e) {
                                                                                                    Log.d("FS", "delete clientReminder2 onFailure");
                                                                                                }
                                                                                            });
                                                                                }
                                                                            }
                                                                        } else {
                                                                            Log.d("FS", "queryClientReminder2 onComplete task result is empty");
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "queryClientReminder2 onComplete task not successful");
                                                                    }
                                                                }
                                                            });

                                                    firebaseFirestore.collection("clients-reminders-26")
                                                            .whereEqualTo("noteId", noteId)
                                                            .whereEqualTo("clientId", clientFirestoreId).limit(1).get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                FirestoreClientReminder collectFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);

                                                                                if (collectFirestoreClientReminder.getId() != null) {
                                                                                    firebaseFirestore.collection("clients-reminders-26").document(collectFirestoreClientReminder.getId()).delete()
                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                @Override
                                                                                                public void onSuccess(Void unused) {
                                                                                                    Log.d("FS", "delete clientReminder26 onSuccess");
                                                                                                }
                                                                                            }).addOnFailureListener(new OnFailureListener() {
                                                                                                @Override
                                                                                                public void onFailure(@NonNull Exception e) {
                                                                                                    Log.d("FS", "delete clientReminder26 onFailure");
                                                                                                }
                                                                                            });
                                                                                }
                                                                            }
                                                                        } else {
                                                                            Log.d("FS", "queryClientReminder26 onComplete task result is empty");
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "queryClientReminder26 onComplete task not successful");
                                                                    }
                                                                }
                                                            });
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    // The failure is only logged here, because the local
                                                    // deletion has already been reported as done.
                                                    Log.d("FS", "Transaction onFailure");
                                                }
                                            });
                                        }

                                        // delete notification master reminder
                                        removeMasterReminder();

                                        alertDialogDeleteNote.dismiss();
                                        mReloadModel.setMonthNotes(true);
                                        // Only this branch asks for ads on reload. The other
                                        // deletion paths set just the month-notes flag.
                                        mReloadModel.setShowAds(true);
                                        sharedReload.setReloadModel(mReloadModel);
                                        setReloadModel = true;
                                        deletePhoto();

                                        dismiss();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.toast_error_delete_note), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // While the profile is still loading, no deletion path is taken.
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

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
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.firestore.FirestoreReminderNote;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for an empty seat in the schedule. It deletes the seat from SQLite, from the month's
 * Firestore notes document, or both, depending on the master's migration, subscription and online
 * state. It then asks the schedule to reload its month notes.
 */
public class NoteEmptyDialogFragment extends DialogFragment {
    private long timeButtonClick = 0;
    private Context context;
    private MasterModel mMasterModel;
    private ReloadModel mReloadModel;
    private SQLiteDatabase sqLiteDatabase;
    private Note note;
    private AddServicesAdapter addServicesAdapterEditText;
    private FirebaseFirestore firebaseFirestore;

    private boolean timeError = false;
    private boolean createNewService = false;
    private boolean setReloadModel = false;

    private android.os.Handler handlerCircleLoading;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private android.app.AlertDialog alertDialogConfirmDeleteEmptySeat;
    private android.app.AlertDialog alertDialogAuthRequired;
    private SharedReload sharedReload;
    private AppCompatButton appCompatButtonOk;

    private androidx.recyclerview.widget.RecyclerView recyclerViewServices;
    private androidx.constraintlayout.utils.widget.ImageFilterView imageFilterViewOnline;
    private android.widget.TextView textViewServiceDescription;
    private int noteId = 0;
    private long timestamp = 0;
    private boolean onlineState = false;
    private boolean savedOnlineState = false;
    private String monthYear ="";
    private List<Service> services = new ArrayList<>();

    private void startAlertDialogDeleteEmptySeat() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        android.widget.TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_empty_seat));
        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);

        builder.setView(view);
        alertDialogConfirmDeleteEmptySeat = builder.create();
        // A transparent window background lets the inflated layout's own background be the only
        // one visible. getWindow() is null-checked so a missing window fails here rather than
        // later.
        Objects.requireNonNull(alertDialogConfirmDeleteEmptySeat.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDeleteEmptySeat.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 250 ms debounce uses timeButtonClick, which every button in this fragment
                // shares, so a tap right after any other tap is ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogConfirmDeleteEmptySeat.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (Utils.isNetworkAvailable(context)) {
                    // With no master model the tap does nothing at all, not even a toast.
                    if (mMasterModel != null) {
                        if (!mMasterModel.isLoading()) {

                            // Once the database is migrated, deleteEmptySeat() handles the
                            // deletion and the subscription checks below are skipped.
                            if (mMasterModel.isDbMigrated()) {
                                deleteEmptySeat();
                            } else if (mMasterModel.isAuth() && mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2 && mMasterModel.isOnline()) {
                                if (savedOnlineState) {
                                    // The progress circle appears only if the transaction takes
                                    // longer than 300 ms. Both callbacks cancel the pending show,
                                    // so fast transactions never flash it.
                                    handlerCircleLoading = new android.os.Handler();
                                    handlerCircleLoading.postDelayed(new Runnable() {
                                        public void run() {
                                            alertDialogProgressCircle.show();
                                        }
                                    }, 300);

                                    // One document per month, keyed by monthYear, holds that
                                    // month's notes in a "notes" array.
                                    final DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("notes").document(monthYear);

                                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                        @Override
                                        public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                            // Firestore requires all transaction reads before any
                                            // write, and may rerun apply on contention. So the
                                            // month document is re-read here rather than reused
                                            // from outside.
                                            DocumentSnapshot documentSnapshot = transaction.get(documentReferenceMonthNotes);
                                            FirestoreMonthNotes firestoreMonthNotes = documentSnapshot.toObject(FirestoreMonthNotes.class);
                                            // A missing month document yields null. Nothing is
                                            // removed and the transaction still succeeds, so the
                                            // local delete goes ahead.
                                            if (firestoreMonthNotes != null) {

                                                List<FirestoreNote> firestoreNotesFromCloudDB = firestoreMonthNotes.getNotes();

                                                for (int i = 0; i < firestoreNotesFromCloudDB.size(); i++) {
                                                    // Both timestamp and noteId must match, so a note
                                                    // with the same id in another slot of the month is
                                                    // left alone. arrayRemove drops every array element
                                                    // equal to the value passed, and the element passed
                                                    // here is the one just read from the same document.
                                                    if (firestoreNotesFromCloudDB.get(i).getTimestamp() == timestamp && firestoreNotesFromCloudDB.get(i).getNoteId() == noteId) {
                                                        transaction.update(documentReferenceMonthNotes,
                                                                "notes", FieldValue.arrayRemove(firestoreNotesFromCloudDB.get(i)));
                                                    }
                                                }
                                            }

                                            return null;
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d("FS", "Transaction success!");

                                            // Passing null removes every pending callback,
                                            // including the delayed show.
                                            if (handlerCircleLoading != null) handlerCircleLoading.removeCallbacksAndMessages(null);
                                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                                            SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
                                            boolean resultDeleteEmptySeat = sqLiteHelper.deleteEmptySeat(sqLiteDatabase, noteId);

                                            if (resultDeleteEmptySeat) {
                                                alertDialogConfirmDeleteEmptySeat.dismiss();
                                                mReloadModel.setMonthNotes(true);
                                                sharedReload.setReloadModel(mReloadModel);
                                                // Records that a reload was already pushed to
                                                // sharedReload by this dialog.
                                                setReloadModel = true;

                                                dismiss();
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_error_delete_empty_seat), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        // On failure the local row is kept, yet the dialogs still
                                        // close and a month reload is still pushed, so the screen
                                        // shows the unchanged data along with the error toast.
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FS", "Transaction failure.", e);
                                            if (handlerCircleLoading != null) handlerCircleLoading.removeCallbacksAndMessages(null);
                                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                                            alertDialogConfirmDeleteEmptySeat.dismiss();
                                            mReloadModel.setMonthNotes(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;

                                            dismiss();
                                            Toast.makeText(context, context.getString(R.string.toast_error_delete_empty_seat), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                } else {
                                    SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
                                    boolean resultDeleteEmptySeat = sqLiteHelper.deleteEmptySeat(sqLiteDatabase, noteId);

                                    if (resultDeleteEmptySeat) {
                                        alertDialogConfirmDeleteEmptySeat.dismiss();
                                        mReloadModel.setMonthNotes(true);
                                        sharedReload.setReloadModel(mReloadModel);
                                        setReloadModel = true;

                                        dismiss();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.toast_error_delete_empty_seat), Toast.LENGTH_LONG).show();
                                    }
                                }

                            } else {
                                // Local-first path. The SQLite row goes first. The cloud copy is
                                // then removed without waiting, for any authorised type-2 user,
                                // whether or not the subscription is active. Only this path also
                                // requests ads on reload.
                                SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
                                boolean resultDeleteEmptySeat = sqLiteHelper.deleteEmptySeat(sqLiteDatabase, noteId);

                                if (resultDeleteEmptySeat) {
                                    if (mMasterModel.isAuth() && mMasterModel.getSubsType() == 2) {
                                        deleteOnlineEmptySeat();
                                    }

                                    alertDialogConfirmDeleteEmptySeat.dismiss();
                                    mReloadModel.setMonthNotes(true);
                                    mReloadModel.setShowAds(true);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;

                                    dismiss();
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_error_delete_empty_seat), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Keeps at most one reminder document per master and date. It is created with this note, or
     * this note is appended inside a transaction. Nothing happens while timeError is set or once
     * the reminder moment has passed.
     */
    private void addMasterReminder(String noteTime, String noteDate, long noteTimestamp, int noteNum) {
        if (!timeError) {
            if (mMasterModel.isAuth() && mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2 && mMasterModel.isReminders()) {
                if (System.currentTimeMillis() < Utils.getRemindersTimestampOld(noteTime, noteTimestamp, mMasterModel.getRemindersTime())) {
                    // limit(1) means only the first matching document is updated if several exist
                    // for the date.
                    Query queryMasterReminder = firebaseFirestore.collection("masters-reminders").whereEqualTo("masterId", mMasterModel.getId()).whereEqualTo("date", noteDate).limit(1);
                    queryMasterReminder.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult().isEmpty()) {
                                    Log.d("FS", "queryMasterReminder task.getResult() is empty, create new reminder");
                                    List<FirestoreReminderNote> firestoreReminderNoteList = new ArrayList<>();
                                    FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                    firestoreReminderNote.setNoteId(noteNum);
                                    firestoreReminderNote.setTime(noteTime);
                                    firestoreReminderNoteList.add(firestoreReminderNote);

                                    // document() makes the id on the client, so it can be written
                                    // into the document's own id field before set().
                                    DocumentReference documentReferenceCreateMasterReminder = firebaseFirestore.collection("masters-reminders").document();
                                    FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                    firestoreMasterReminder.setId(documentReferenceCreateMasterReminder.getId());
                                    firestoreMasterReminder.setMasterId(mMasterModel.getId());
                                    firestoreMasterReminder.setTime(noteTime);
                                    firestoreMasterReminder.setDate(noteDate);
                                    firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestampOld(noteTime, noteTimestamp, mMasterModel.getRemindersTime()));
                                    firestoreMasterReminder.setNotes(firestoreReminderNoteList);

                                    documentReferenceCreateMasterReminder.set(firestoreMasterReminder).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            Log.d("FS", "addMasterReminder onSuccess");
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FS", "addMasterReminder onFailure");
                                        }
                                    });
                                } else {
                                    Log.d("FS", "queryMasterReminder task.getResult() not empty, update reminder");
                                    for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                        FirestoreMasterReminder firestoreMasterReminder = queryDocumentSnapshot.toObject(FirestoreMasterReminder.class);
                                        if (firestoreMasterReminder.getId() != null) {
                                            final DocumentReference documentReferenceMasterReminder = firebaseFirestore.collection("masters-reminders").document(firestoreMasterReminder.getId());

                                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                @Override
                                                public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                    DocumentSnapshot documentSnapshot = transaction.get(documentReferenceMasterReminder);
                                                    FirestoreMasterReminder currentFirestoreMasterReminder = documentSnapshot.toObject(FirestoreMasterReminder.class);
                                                    if (currentFirestoreMasterReminder != null) {
                                                        List<FirestoreReminderNote> currentFirestoreReminderNoteList = currentFirestoreMasterReminder.getNotes();
                                                        // Appended without a duplicate check; calling this
                                                        // twice for the same noteNum stores it twice.
                                                        currentFirestoreReminderNoteList.add(new FirestoreReminderNote(noteNum, noteTime));

                                                        List<String> tempTimeList = new ArrayList<>();
                                                        for (int i = 0; i < currentFirestoreReminderNoteList.size(); i++) {
                                                            tempTimeList.add(currentFirestoreReminderNoteList.get(i).getTime());
                                                        }

                                                        // Picks the earliest time by plain string order.
                                                        // That matches clock order only for fixed-width
                                                        // times: "09:30" sorts before "14:00", but "9:30"
                                                        // would sort after "14:00".
                                                        tempTimeList.sort(new Comparator<String>() {
                                                            @Override
                                                            public int compare(String o1, String o2) {
                                                                return o1.compareToIgnoreCase(o2);
                                                            }
                                                        });

                                                        // Never empty, because the new note was appended
                                                        // just above.
                                                        String remindersTime = tempTimeList.get(0);
                                                        // The reminder time and timestamp follow the
                                                        // earliest note of the day, so adding a later note
                                                        // keeps the earlier reminder. The new note's
                                                        // timestamp is the date base, which holds because
                                                        // the query matched on this date.
                                                        transaction.update(documentReferenceMasterReminder, "notes", currentFirestoreReminderNoteList, "time", remindersTime,
                                                                "timestamp", Utils.getFirestoreRemindersTimestampOld(remindersTime, noteTimestamp, mMasterModel.getRemindersTime()));
                                                    }

                                                    return null;
                                                }
                                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Log.d("FS", "transaction update timestamp onSuccess");
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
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
    }

    /**
     * Same removal as the cloud-first path, but the outcome is only logged. By now the SQLite row
     * is already gone, so a failure leaves the cloud copy in place.
     */
    private void deleteOnlineEmptySeat() {
        final DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("notes").document(monthYear);

        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                DocumentSnapshot documentSnapshot = transaction.get(documentReferenceMonthNotes);

                FirestoreMonthNotes firestoreMonthNotes = documentSnapshot.toObject(FirestoreMonthNotes.class);
                if (firestoreMonthNotes != null) {

                    List<FirestoreNote> firestoreNotesFromCloudDB = firestoreMonthNotes.getNotes();

                    for (int i = 0; i < firestoreNotesFromCloudDB.size(); i++) {
                        if (firestoreNotesFromCloudDB.get(i).getTimestamp() == timestamp && firestoreNotesFromCloudDB.get(i).getNoteId() == noteId) {
                            transaction.update(documentReferenceMonthNotes,
                                    "notes", FieldValue.arrayRemove(firestoreNotesFromCloudDB.get(i)));
                        }
                    }
                }

                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FS", "Transaction success!");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w("FS", "Transaction failure.", e);
            }
        });
    }

    private void startAlertAuthRequired() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_auth_required, null);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogAuthRequired = builder.create();
        Objects.requireNonNull(alertDialogAuthRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAuthRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button uses a 200 ms window, but it shares the same timeButtonClick.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogAuthRequired.dismiss();
            }
        });
    }

    /**
     * Only the shown mode and icon change here. savedOnlineState stays as it was, and that value
     * decides whether deletion goes through the cloud.
     */
    private void changeOnlineState() {
        onlineState = !onlineState;

        if (onlineState) {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_on), Toast.LENGTH_SHORT).show();

        } else {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves new-service mode and hands the full services list back to the adapter, hiding the
     * picker and its description.
     */
    private void resetAddServices() {
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.INVISIBLE);
    }
}

package com.sollatix.checkinbeauty.screens.schedule.addNote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.models.Comment;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.screens.schedule.note.CommentAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonCommentAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for creating a note. It saves the note to SQLite first and, for signed-in online masters
 * with an active subscription, mirrors it to the Firestore month document.
 */
public class AddNoteDialogFragment extends DialogFragment {

    private Context context;
    private SQLiteDatabase sqLiteDatabase;
    private FirebaseFirestore firebaseFirestore;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private AlertDialog alertDialogCommentHistory;
    private Handler handlerCircleLoading;

    private SharedPreferences sharedPreferencesMaster;
    private MasterModel mMasterModel;
    private ReloadModel mReloadModel;
    private SharedReload sharedReload;
    private NotesModel mNotesModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private CommentAdapter commentAdapter;
    private SaloonCommentAdapter saloonCommentAdapter;
    private AppCompatButton appCompatButtonOk;

    /**
     * Time of the last accepted tap, from elapsedRealtime, used to drop quick repeats.
     */
    private long timeButtonClick = 0;

    private long timestamp = 0;
    private int selectedClientId = 0;
    private int personalEvent = 0;
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;
    private int reads = 0;
    private boolean timeError = false;
    private boolean monthYearCreated = false;
    /**
     * Set to true right before each dismiss that publishes mReloadModel.
     */
    private boolean setReloadModel = false;

    private String date = "";
    private String selectedTime = "";

    private String monthYear = "";
    private String clientFirestoreId = "";
    /**
     * Used as the service duration when none is chosen.
     */
    private String serviceTime = "00:00";

    private List<Comment> comments = new ArrayList<>();
    private List<SaloonComment> saloonComments = new ArrayList<>();
    private List<Integer> selectedServicesIds = new ArrayList<>();

    /**
     * Shows the selected client's past comments in a separate dialog.
     */
    private void startAlertCommentHistory() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);
        final RecyclerView dialogRecyclerViewCommentHistory = dialogView.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton dialogAppCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        // With no master model, the dialog still opens but shows no list.
        if (mMasterModel != null) {

            if (mMasterModel.isDbMigrated()) {

                // A migrated master with a non-empty saloon id reads salon-wide history. A
                // migrated master without one reads its own month notes. Others read SQLite.
                if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0) {

                    dialogRecyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    // Starts empty because the salon history may only arrive after the Firestore
                    // query completes. setComments fills it then.
                    saloonCommentAdapter = new SaloonCommentAdapter(new ArrayList<>());
                    dialogRecyclerViewCommentHistory.setAdapter(saloonCommentAdapter);

                    // Fetching happens only while fewer masters have cached month notes than the
                    // salon has. Otherwise the history is built from the cache alone.
                    if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()) {

                        // Collect the saloon masters whose notes are not cached yet
                        List<String> masterIdsToGetNotes = new ArrayList<>();

                        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {

                            boolean containsMaster = false;

                            for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {

                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                                    containsMaster = true;
                                }
                            }

                            if (!containsMaster) {
                                masterIdsToGetNotes.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                            }
                        }

                        // The query itself counts as one read. Each returned document adds one
                        // more when the result is merged, so 4 documents give reads = 5.
                        reads = 1;
                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", masterIdsToGetNotes)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(Task<QuerySnapshot> task) {

                                        if (task.isSuccessful()) {

                                            // A successful but empty result is handled like a
                                            // failure. Nothing is cached, so the next opening of
                                            // the history queries again.
                                            if (!task.getResult().isEmpty()) {

                                                List<SaloonMasterNotes> saloonMasterNotes = new ArrayList<>();

                                                List<MonthNotesMigrated> monthNotesMigrated = new ArrayList<>();

                                                int readDocuments = 0;
                                                for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {

                                                    MonthNotesMigrated monthNotes = documentSnapshot.toObject(MonthNotesMigrated.class);

                                                    // Documents without masterId or notes are dropped
                                                    // here, so the equals call on getMasterId() below
                                                    // never sees null. They still count towards
                                                    // readDocuments.
                                                    if (monthNotes.getMasterId() != null && monthNotes.getNotes() != null) {
                                                        monthNotesMigrated.add(monthNotes);
                                                    }
                                                    readDocuments++;
                                                }

                                                // Every requested master gets an entry, even with an
                                                // empty list of notes. The cache then grows to match
                                                // the master list, and the size check above stops
                                                // refetching.
                                                for (int i = 0; i < masterIdsToGetNotes.size(); i++) {

                                                    // Stays empty if the id is not in the master list.
                                                    // If ids repeat, the last match wins.
                                                    String masterName = "";
                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {

                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIdsToGetNotes.get(i))) {
                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                        }
                                                    }

                                                    List<MonthNotesMigrated> monthNotes = new ArrayList<>();

                                                    for (int j = 0; j < monthNotesMigrated.size(); j++) {
                                                        if (monthNotesMigrated.get(j).getMasterId().equals(masterIdsToGetNotes.get(i))) {
                                                            monthNotes.add(monthNotesMigrated.get(j));
                                                        }
                                                    }
                                                    saloonMasterNotes.add(new SaloonMasterNotes(masterIdsToGetNotes.get(i), masterName, monthNotes));
                                                }

                                                // The fetched masters are appended to the cached
                                                // ones and published through
                                                // sharedSaloonMastersEntity, so other screens and
                                                // later openings reuse them.
                                                List<SaloonMasterNotes> mergedMasterNotes = mSaloonMastersEntityModel.getMonthNotes();
                                                mergedMasterNotes.addAll(saloonMasterNotes);
                                                mSaloonMastersEntityModel.setMonthNotes(mergedMasterNotes);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                reads += readDocuments;
                                                // Reads are added to the running total in
                                                // preferences rather than replacing it. With a
                                                // stored 20 and reads = 5, the new value is 25.
                                                int localReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit()
                                                        .putInt("sp_master_last_stat_reads", reads + localReads)
                                                        .apply();

                                                // The history covers every cached master's notes,
                                                // filtered by the selected client and the current
                                                // master's id.
                                                saloonComments = MigratedHelper.getSaloonCommentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                                                saloonCommentAdapter.setComments(saloonComments);
                                            } else {
                                                if (task.getException() != null)
                                                    Log.d("FS", "load notes error: " + task.getException().getMessage());
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            if (task.getException() != null)
                                                Log.d("FS", "load notes error: " + task.getException().getMessage());
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    } else {

                        saloonComments = MigratedHelper.getSaloonCommentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                        saloonCommentAdapter.setComments(saloonComments);
                    }

                } else {

                    comments = MigratedHelper.getCommentsHistory(selectedClientId, mNotesModel.getMonthNotesMigrated());

                    dialogRecyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    commentAdapter = new CommentAdapter(comments);
                    dialogRecyclerViewCommentHistory.setAdapter(commentAdapter);
                }
            } else {

                comments = SQLiteHelper.getInstance(context).getCommentsHistory(selectedClientId);

                dialogRecyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                commentAdapter = new CommentAdapter(comments);
                dialogRecyclerViewCommentHistory.setAdapter(commentAdapter);
            }
        }

        builder.setView(dialogView);
        alertDialogCommentHistory = builder.create();

        // A transparent window lets the layout's own background and shape show. requireNonNull
        // makes a missing window fail here rather than later.
        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogCommentHistory.show();

        // The listener is attached after show(). It shares timeButtonClick with any other control
        // using the same field.
        dialogAppCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignore repeated taps within 200 ms
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogCommentHistory.dismiss();
            }
        });
    }

    /**
     * Checks run in a fixed order: time error, then sign-in, then online, then subscription. The
     * SQLite insert always comes before any Firestore write, so an online note always has a local
     * id.
     */
    private void createLocalAndOnlineNote(String noteText, String commentReminderText) {

        if (!timeError) {

            if (mMasterModel.isAuth()) {

                if (mMasterModel.isOnline()) {

                    if (mMasterModel.isSubsActive()) {

                        int noteId = SQLiteHelper.getInstance(context).addNoteAndServices(
                                sqLiteDatabase,
                                timestamp,
                                selectedTime,
                                date,
                                selectedClientId,
                                serviceTime,
                                noteText,
                                personalEvent,
                                income,
                                tips,
                                expenses,
                                selectedServicesIds,
                                commentReminderText);

                        // A positive id means the insert succeeded. The same id is written into
                        // the Firestore note to link both copies.
                        if (noteId > 0) {
                            createFirestoreNote(noteId);
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Without an active subscription nothing is saved. The screen behind is
                        // asked to open subscriptions instead.
                        mReloadModel.setNavigateToSubscriptions(true);
                        sharedReload.setReloadModel(mReloadModel);
                        setReloadModel = true;
                        dismiss();
                    }
                } else {

                    // Offline, the note is only stored locally, and no Firestore write is
                    // attempted.
                    int noteId = SQLiteHelper.getInstance(context).addNoteAndServices(
                            sqLiteDatabase,
                            timestamp,
                            selectedTime,
                            date,
                            selectedClientId,
                            serviceTime,
                            noteText,
                            personalEvent,
                            income,
                            tips,
                            expenses,
                            selectedServicesIds,
                            commentReminderText);

                    if (noteId > 0) {
                        mReloadModel.setMonthNotes(true);
                        mReloadModel.setShowAds(true);
                        sharedReload.setReloadModel(mReloadModel);
                        setReloadModel = true;
                        dismiss();
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                startAlertAuthRequired();
            }

        } else {
            // A time error blocks saving entirely, including the local insert.
            Toast.makeText(context, context.getString(R.string.toast_error_create_online_note_time), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the note into the Firestore document for monthYear under the current master.
     */
    private void createFirestoreNote(int noteId) {

        handlerCircleLoading = new Handler();
        // The progress circle appears only if the write is still running after 300 ms. Both
        // callbacks remove the pending runnable so it cannot show after completion.
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, 300);

        // When the month document already exists, arrayUnion appends the note. Firestore skips the
        // element if an identical one is already in the array.
        if (monthYearCreated) {

            FirestoreNote firestoreNote = new FirestoreNote();
            firestoreNote.setNoteId(noteId);
            firestoreNote.setClientId(clientFirestoreId);
            firestoreNote.setTimestamp(timestamp);
            firestoreNote.setTime(selectedTime);

            firebaseFirestore.collection("masters")
                    .document(mMasterModel.getId())
                    .collection("notes")
                    .document(monthYear)
                    .update("notes", FieldValue.arrayUnion(firestoreNote))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {

                            if (handlerCircleLoading != null)
                                handlerCircleLoading.removeCallbacksAndMessages(null);
                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                            // Reminders apply only to notes with a selected client. Client
                            // notifications also need the client's Firestore id.
                            if (selectedClientId > 0) {
                                addMasterReminder(selectedTime, date, timestamp, noteId);

                                if (clientFirestoreId.length() > 0)
                                    addClientAppointmentRemindersAndNotify(noteId);
                            }

                            mReloadModel.setMonthNotes(true);
                            mReloadModel.setShowAds(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                            Log.d("FS", "create FirestoreMonthNotes onSuccess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                            if (handlerCircleLoading != null)
                                handlerCircleLoading.removeCallbacksAndMessages(null);
                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                            // On failure the local note is kept. The schedule is still told to
                            // reload and the dialog closes, with a toast about the online part.
                            mReloadModel.setMonthNotes(true);
                            mReloadModel.setShowAds(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                            Toast.makeText(context, context.getString(R.string.toast_error_create_online_note), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {

            // Otherwise the month document is created with this single note. set() overwrites any
            // document already at that path.
            DocumentReference documentReference = firebaseFirestore
                    .collection("masters")
                    .document(mMasterModel.getId())
                    .collection("notes")
                    .document(monthYear);

            FirestoreMonthNotes firestoreMonthNotes = new FirestoreMonthNotes();

            List<FirestoreNote> firestoreNotesList = new ArrayList<>();

            FirestoreNote firestoreNote = new FirestoreNote();
            firestoreNote.setNoteId(noteId);
            firestoreNote.setClientId(clientFirestoreId);
            firestoreNote.setTimestamp(timestamp);
            firestoreNote.setTime(selectedTime);

            firestoreNotesList.add(firestoreNote);

            firestoreMonthNotes.setNotes(firestoreNotesList);
            // The stored id matches the document id, monthYear.
            firestoreMonthNotes.setId(monthYear);
            // Derived from the note's own timestamp, so the document's start of month follows the
            // note rather than the current date.
            firestoreMonthNotes.setStartOfMonth(Utils.getStartOfMonthFromTimestampForOnlineMonthNotes(timestamp));

            documentReference.set(firestoreMonthNotes)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {

                            if (handlerCircleLoading != null)
                                handlerCircleLoading.removeCallbacksAndMessages(null);
                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                            if (selectedClientId > 0) {
                                addMasterReminder(selectedTime, date, timestamp, noteId);

                                if (clientFirestoreId.length() > 0)
                                    addClientAppointmentRemindersAndNotify(noteId);
                            }

                            mReloadModel.setMonthNotes(true);
                            mReloadModel.setShowAds(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                            Log.d("FS", "create FirestoreMonthNotes onSuccess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                            if (handlerCircleLoading != null)
                                handlerCircleLoading.removeCallbacksAndMessages(null);
                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                            mReloadModel.setMonthNotes(true);
                            mReloadModel.setShowAds(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                            Toast.makeText(context, context.getString(R.string.toast_error_create_online_note), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }
}

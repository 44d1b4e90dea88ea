package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.StorageReference;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.models.Comment;
import com.sollatix.checkinbeauty.models.SaloonComment;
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
 * Dialog for one client note. It shows the client's comment history from SQLite, migrated notes or
 * saloon notes, and can hand the note over to transfer mode through the shared reload model.
 */
public class NoteClientDialogFragment extends DialogFragment {

    //Firebase
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;

    private MasterModel mMasterModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private ReloadModel mReloadModel;
    private NotesModel mNotesModel;

    // SharedPreferences
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedReload sharedReload;

    private Context context;
    private AlertDialog alertDialogCommentHistory, alertDialogTransferNote;
    private AppCompatButton appCompatButtonOk;

    private CommentAdapter commentAdapter;
    private SaloonCommentAdapter saloonCommentAdapter;
    /**
     * One click timestamp serves every button here, so a tap on any button blocks taps on the
     * others for the next 200 ms.
     */
    private long timeButtonClick = 0, timestamp = 0;
    private int noteId = 0, clientId = 0, reads = 0;
    private boolean setReloadModel = false;
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Comment> comments = new ArrayList<>();
    private List<SaloonComment> saloonComments = new ArrayList<>();
    private String date = "", clientName = "", savedTime = "", selectedTime = "", clientFirestoreId = "", monthYear = "";

    private SharedPreferences sharedPreferencesMaster;

    /**
     * Builds and shows the comment history dialog. With a saloon id it may fetch missing masters'
     * notes first and fill the list once they arrive. If mMasterModel is null the list gets no
     * adapter and stays empty.
     */
    private void startAlertCommentHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                //Migrated to new database
                if (mMasterModel.getSaloonId() != null) {
                    // A non-empty saloon id selects the saloon-wide history. An empty id falls
                    // through to the master's own migrated notes, the same as a null id.
                    if (mMasterModel.getSaloonId().length() > 0) {
                        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                        // The adapter starts empty so the dialog can show right away; the
                        // Firestore callback fills it later through this same field.
                        recyclerView.setAdapter(saloonCommentAdapter = new SaloonCommentAdapter(new ArrayList<>()));

                        // check notes
                        if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                            // load notes from Firebase

                            List<String> masterIdsToLoad = new ArrayList<>();
                            // Collects only the saloon masters that have no cached notes entry, so
                            // already cached masters are not read from Firestore again.
                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                boolean isContain = false;
                                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                                        isContain = true;
                                    }
                                }
                                if (!isContain) {
                                    masterIdsToLoad.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                }
                            }

                            // The stat starts at 1 and the callback adds the document count. With
                            // 3 documents returned, 4 is added to the stored total.
                            reads = 1;
                            firebaseFirestore.collectionGroup("notes").whereIn("masterId", masterIdsToLoad).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        if (!task.getResult().isEmpty()) {
                                            // have masterIds and monthNotes
                                            List<SaloonMasterNotes> saloonMasterNotesList = new ArrayList<>();

                                            // This local count shadows the field; it is added to
                                            // the field further down.
                                            int reads = 0;
                                            List<MonthNotesMigrated> monthNotesMigratedSource = new ArrayList<>();

                                            // Every returned document is counted, including ones
                                            // dropped by the null check below.
                                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                MonthNotesMigrated monthNotesMigrated = documentSnapshot.toObject(MonthNotesMigrated.class);
                                                // Documents without masterId or notes are dropped,
                                                // so the master-id match below never sees a null.
                                                if (monthNotesMigrated.getMasterId() != null && monthNotesMigrated.getNotes() != null) {
                                                    monthNotesMigratedSource.add(monthNotesMigrated);
                                                }
                                                reads++;
                                            }

                                            // create master notes list
                                            for (int i = 0; i < masterIdsToLoad.size(); i++) {
                                                // Stays empty if the id is not in the saloon masters
                                                // list. If ids repeat, the last match wins.
                                                String masterName = "";
                                                for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIdsToLoad.get(i))) {
                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                    }
                                                }

                                                List<MonthNotesMigrated> monthNotesMigratedList = new ArrayList<>();
                                                for (int j = 0; j < monthNotesMigratedSource.size(); j++) {
                                                    if (monthNotesMigratedSource.get(j).getMasterId().equals(masterIdsToLoad.get(i))) {
                                                        monthNotesMigratedList.add(monthNotesMigratedSource.get(j));
                                                    }
                                                }

                                                // Every requested master gets an entry, even with an
                                                // empty notes list. The cache size then catches up
                                                // with the masters count, and the next opening skips
                                                // the query.
                                                SaloonMasterNotes saloonMasterNotes = new SaloonMasterNotes(masterIdsToLoad.get(i), masterName, monthNotesMigratedList);

                                                saloonMasterNotesList.add(saloonMasterNotes);
                                            }

                                            // add to saloonMasterNotesEntity
                                            List<SaloonMasterNotes> newList = mSaloonMastersEntityModel.getMonthNotes();
                                            newList.addAll(saloonMasterNotesList);
                                            mSaloonMastersEntityModel.setMonthNotes(newList);
                                            // Stores the merged cache so later openings can build
                                            // the history without a query.
                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                            // update saloon comments history
                                            saloonComments = MigratedHelper.getSaloonCommentsHistory(clientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                                            // The history is rebuilt from the whole merged cache,
                                            // not only the newly loaded masters.
                                            saloonCommentAdapter.setComments(saloonComments);

                                            NoteClientDialogFragment.this.reads = NoteClientDialogFragment.this.reads + reads;
                                            int loadCount = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            // Adds this load to the running total kept under the
                                            // stat key.
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", NoteClientDialogFragment.this.reads + loadCount).apply();
                                        } else {
                                            // A successful query with no documents lands here. Its
                                            // exception is null, so only the toast appears and
                                            // nothing is merged into the cache.
                                            if (task.getException() != null) {
                                                Log.d("FS", "load notes error: " + task.getException().getMessage());
                                            }
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        if (task.getException() != null) {
                                            Log.d("FS", "load notes error: " + task.getException().getMessage());
                                        }
                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            // load history from mSaloonMastersEntityModel (saloonMasterNotes)
                            saloonComments = MigratedHelper.getSaloonCommentsHistory(clientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                            // The cache already has an entry count at least equal to the masters
                            // count, so the history comes from it without a query.
                            saloonCommentAdapter.setComments(saloonComments);
                        }
                    } else {
                        //Load history from migrated notes
                        comments = MigratedHelper.getCommentsHistory(clientId, mNotesModel.getMonthNotesMigrated());
                        // Personal history from migrated notes, used when the saloon id is empty.
                        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                        recyclerView.setAdapter(commentAdapter = new CommentAdapter(comments));
                    }
                } else {
                    //Load history from migrated notes
                    comments = MigratedHelper.getCommentsHistory(clientId, mNotesModel.getMonthNotesMigrated());
                    recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    recyclerView.setAdapter(commentAdapter = new CommentAdapter(comments));
                }
            } else {
                //Load old database SQLite
                comments = SQLiteHelper.getInstance(context).getCommentsHistory(clientId);
                // Masters not yet migrated read the history from the local SQLite database.
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                recyclerView.setAdapter(commentAdapter = new CommentAdapter(comments));
            }
        }
        builder.setView(view);
        alertDialogCommentHistory = builder.create();
        // The transparent window lets the layout's own background shape show. requireNonNull
        // throws if the dialog has no window.
        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCommentHistory.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a second tap within 200 ms of the last one.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogCommentHistory.dismiss();
            }
        });
    }

    /**
     * Shows the transfer prompt. On confirm it writes the note's current place and data into the
     * reload model and closes, leaving the move itself to whoever reads that model.
     */
    private void startAlertDialogTransferNote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_transfer_note, null);
        RelativeLayout layoutDeleteEmptySeatThisNote = view.findViewById(R.id.relativeLayoutDeleteEmptySeatThisNote);
        SwitchCompat switchCompatDeleteEmptySeatThisNote = view.findViewById(R.id.switchCompatDeleteEmptySeatThisNote);
        AppCompatButton appCompatButtonTransferNote = view.findViewById(R.id.appCompatButtonTransferNote);
        builder.setView(view);
        alertDialogTransferNote = builder.create();
        Objects.requireNonNull(alertDialogTransferNote.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogTransferNote.show();

        layoutDeleteEmptySeatThisNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row flips the switch, not only a tap on the switch itself.
                if (switchCompatDeleteEmptySeatThisNote.isChecked()){
                    switchCompatDeleteEmptySeatThisNote.setChecked(false);
                } else {
                    switchCompatDeleteEmptySeatThisNote.setChecked(true);
                }
            }
        });

        appCompatButtonTransferNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (Utils.isNetworkAvailable(context)) {
                    if (mMasterModel != null) {
                        // While the profile is loading, the subscription flags may not be final,
                        // so the transfer is refused with a toast. A null mMasterModel does
                        // nothing.
                        if (!mMasterModel.isLoading()) {
                            if (mMasterModel.isDbMigrated()) {
                                //Migrated DB
                                if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                    //Go to mode transfer Note

                                    alertDialogTransferNote.dismiss();

                                    if (switchCompatDeleteEmptySeatThisNote.isChecked()){
                                        mReloadModel.setTransferNoteDeleteEmptySeat(true);
                                    } else {
                                        mReloadModel.setTransferNoteDeleteEmptySeat(false);
                                    }

                                    // All transfer fields are set before the model is stored, so
                                    // one write carries the complete state.
                                    mReloadModel.setTransferNoteModeOn(true);
                                    mReloadModel.setTransferNoteId(noteId);
                                    mReloadModel.setTransferNoteTime(selectedTime);
                                    mReloadModel.setTransferMonthYearFrom(monthYear);
                                    mReloadModel.setTransferClientFirestoreId(clientFirestoreId);
                                    mReloadModel.setTransferTimeFrom(savedTime);
                                    mReloadModel.setTransferTimestampFrom(timestamp);

                                    mReloadModel.setTransferDateFrom(date);
                                    mReloadModel.setTransferPersonalClientId(clientId);
                                    mReloadModel.setTransferSelectedServicesIds(selectedServicesIds);
                                    mReloadModel.setTransferClientName(clientName);
                                    // The model is stored before the fragment is dismissed, and
                                    // the flag records that it was published.
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();
                                } else {
                                    // Here the user stays on this screen with a notice, unlike the
                                    // old-database branch, which moves to subscriptions.
                                    startAlertNoSubscription();
                                }
                            } else {
                                //Old DB
                                if (mMasterModel.isSubsActive()) {
                                    //Go to mode transfer Note

                                    alertDialogTransferNote.dismiss();

                                    if (switchCompatDeleteEmptySeatThisNote.isChecked()){
                                        mReloadModel.setTransferNoteDeleteEmptySeat(true);
                                    } else {
                                        mReloadModel.setTransferNoteDeleteEmptySeat(false);
                                    }

                                    mReloadModel.setTransferNoteModeOn(true);
                                    mReloadModel.setTransferNoteId(noteId);
                                    mReloadModel.setTransferNoteTime(selectedTime);
                                    mReloadModel.setTransferMonthYearFrom(monthYear);
                                    mReloadModel.setTransferClientFirestoreId(clientFirestoreId);
                                    mReloadModel.setTransferTimeFrom(savedTime);
                                    mReloadModel.setTransferTimestampFrom(timestamp);

                                    mReloadModel.setTransferDateFrom(date);
                                    mReloadModel.setTransferPersonalClientId(clientId);
                                    mReloadModel.setTransferSelectedServicesIds(selectedServicesIds);
                                    mReloadModel.setTransferClientName(clientName);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();

                                } else {
                                    //Inactive subscription, navigate to subscriptions
                                    alertDialogTransferNote.dismiss();
                                    // Reuses the reload model to ask for navigation to
                                    // subscriptions instead of a transfer.
                                    mReloadModel.setNavigateToSubscriptions(true);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();
                                }
                            }
                        } else {
                            //Profile is loading
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Deletes a note's photo and thumbnail from Storage. The two deletes run independently, and a
     * failure is only logged.
     */
    private void deletePhotoFromStorage(String photo, String thumbnail){
        // Delete the photo
        String notePhotoName = photo.substring(0, photo.lastIndexOf("?"));
        StorageReference photoRef = storageReference.child("note-photo/" + notePhotoName);
        photoRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FS", "delete Photo onSuccess");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "delete Photo onFailure: " + e.getMessage());
            }
        });

        // Delete the thumbnail
        String noteThumbnailName = thumbnail.substring(0, thumbnail.lastIndexOf("?"));
        StorageReference thumbnailRef = storageReference.child("note-thumbnail/" + noteThumbnailName);
        // This does not wait for the photo delete. Either one can succeed without the other.
        thumbnailRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FS", "delete Thumbnail onSuccess");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "delete Thumbnail onFailure: " + e.getMessage());
            }
        });
    }
}

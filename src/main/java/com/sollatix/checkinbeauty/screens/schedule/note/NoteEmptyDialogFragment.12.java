package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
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
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.shared.MasterModel;
import java.util.Objects;

/**
 * Dialog for removing an empty seat note from a month's notes document, with a transaction that
 * checks the note first.
 */
public class NoteEmptyDialogFragment extends DialogFragment {

    private Handler handlerCircleLoading;
    private SharedPreferences sharedPreferencesMaster;
    private Context context;
    private MasterModel mMasterModel;
    private FirebaseFirestore firebaseFirestore;
    private AlertDialog alertDialogConfirmDeleteEmptySeat;
    private AlertDialog alertDialogNoteNotExistsError;
    private AlertDialog alertDialogNoteChangeError;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private AppCompatButton appCompatButtonOk;
    private long timeButtonClick = 0;
    private int noteId = 0;
    private long timestamp = 0;
    private boolean noteChangeError = false;
    private boolean noteIsExists = false;
    private String date = "", savedTime = "", monthYear = "";

    private void deleteEmptySeat() {
        // Reset before each attempt so the outcome flags from an earlier run do not leak into this
        // one.
        noteChangeError = false;
        noteIsExists = false;
        showLoading();
        // One document per month holds every note for that month in its "notes" array.
        final DocumentReference documentReferenceMonthNotes = firebaseFirestore
                .collection("masters")
                .document(mMasterModel.getId())
                .collection("database")
                .document("notes")
                .collection("notes")
                .document(monthYear);
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                // Firestore transactions need all reads before any write, so the snapshot is taken
                // first.
                DocumentSnapshot snapshot = transaction.get(documentReferenceMonthNotes);
                // A missing month document yields null, which leaves noteIsExists false and leads
                // to the not-exists alert.
                MonthNotesMigrated monthNotesMigrated = snapshot.toObject(MonthNotesMigrated.class);

                if (monthNotesMigrated != null) {
                    // No break here, so every note carrying this noteId is checked.
                    for (int i = 0; i < monthNotesMigrated.getNotes().size(); i++) {
                        if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {
                            // Only an untouched empty seat may be removed
                            if (monthNotesMigrated.getNotes().get(i).getE() == 0
                                    && monthNotesMigrated.getNotes().get(i).getF().equals("")
                                    && monthNotesMigrated.getNotes().get(i).getG().equals("")
                                    && monthNotesMigrated.getNotes().get(i).getB() == timestamp
                                    && monthNotesMigrated.getNotes().get(i).getC().equals(savedTime)
                                    && monthNotesMigrated.getNotes().get(i).getD().equals(date)) {
                                // arrayRemove drops only elements equal to the given value, so the
                                // element read from the snapshot is passed in whole.
                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(monthNotesMigrated.getNotes().get(i)));
                                //Count reads
                                int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                // One read and one write are counted in preferences for each
                                // removal.
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads + 1).apply();
                                //Count writes
                                int lastStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastStatWrites + 1).apply();
                            } else {
                                Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                noteChangeError = true;
                            }
                            Log.d("FS", "NOTE IS EXISTS");
                            // Set whether the note was removed or found changed, so the success
                            // listener can tell three outcomes apart.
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
                // The confirmation dialog closes on both success and failure.
                if (alertDialogConfirmDeleteEmptySeat != null)
                    alertDialogConfirmDeleteEmptySeat.dismiss();
                // Removed closes this dialog, found but changed shows the change alert, and not
                // found shows the not-exists alert.
                if (noteIsExists) {
                    if (noteChangeError) {
                        noteChangeError = false;
                        showAlertNoteChangeError(true);
                    } else {
                        dismiss();
                    }
                } else {
                    showAlertNoteNotExistsError(true);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@androidx.annotation.NonNull Exception e) {
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                if (alertDialogConfirmDeleteEmptySeat != null)
                    alertDialogConfirmDeleteEmptySeat.dismiss();
                // On failure this dialog stays open, so the user can try again.
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showAlertNoteChangeError(boolean isDeletedEmpty) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Not cancelable, so only the OK button closes it, and that also closes this fragment.
        alertDialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_change_error, null);

        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        // When true, the layout's default description is replaced with the deletion-specific text.
        if (isDeletedEmpty) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_description));
        }

        alertDialog.setView(view);
        alertDialogNoteChangeError = alertDialog.create();
        // A transparent window lets the custom layout's own background shape show.
        Objects.requireNonNull(alertDialogNoteChangeError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteChangeError.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps less than 200 ms after the last one are ignored; the timestamp is shared by
                // every button in this fragment.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoteChangeError.dismiss();
                dismiss();
            }
        });
    }

    private void showAlertNoteNotExistsError(boolean isDeletedEmpty) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_not_exists_error, null);

        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        if (isDeletedEmpty) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_not_exists_description));
        }

        alertDialog.setView(view);
        alertDialogNoteNotExistsError = alertDialog.create();
        Objects.requireNonNull(alertDialogNoteNotExistsError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteNotExistsError.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoteNotExistsError.dismiss();
                dismiss();
            }
        });
    }

    private void showLoading() {
        // The spinner appears only if the work takes longer than 300 ms, so quick results never
        // flash it.
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, 300);
    }

    private void hideLoading() {
        // Removing the pending post matters when the result arrives before 300 ms; otherwise the
        // spinner would show after loading had ended.
        if (handlerCircleLoading != null) handlerCircleLoading.removeCallbacksAndMessages(null);
        if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();
    }
}

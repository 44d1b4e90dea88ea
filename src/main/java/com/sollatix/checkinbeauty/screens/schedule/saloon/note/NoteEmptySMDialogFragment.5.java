package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;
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
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Dialog that shows note photos in a pager and, after confirmation, removes an empty-seat note
 * from masters/{masterId}/database/notes/notes/{monthYear}.
 */
public class NoteEmptySMDialogFragment extends DialogFragment {

    private Context context;
    private FirebaseFirestore firebaseFirestore;

    private AlertDialog alertDialogPhoto;
    private AlertDialog alertDialogConfirmDeleteEmptySeat;

    private SharedPreferences sharedPreferencesMaster;

    private long timeButtonClick = 0;
    private String monthYear = "";
    private long timestamp = 0;
    private String masterId = "";
    private String date = "";
    private String savedTime = "";
    private boolean noteChangeError = false;
    private boolean noteIsExists = false;
    private int noteId = 0;

    private void startAlertPhoto(int position, List<Photo> photos) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_photo, null);
        ViewPager2 photoViewPager = dialogView.findViewById(R.id.viewPagerPhoto);

        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(photos);
        photoViewPager.setAdapter(photoViewPagerAdapter);

        // Two pages stay loaded on each side, and clipping is off, so neighbouring photos stay
        // visible at the edges.
        photoViewPager.setOffscreenPageLimit(2);
        photoViewPager.setClipToPadding(false);
        photoViewPager.setClipChildren(false);

        // ViewPager2's first child is its internal RecyclerView, and the overscroll glow is turned
        // off there.
        View child = photoViewPager.getChildAt(0);
        child.setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer((page, position1) -> {
            // r is 1 for the centered page and falls toward 0 one page away. The scale therefore
            // runs from 1.0 down to 0.8, so position 0.5 gives 0.9.
            float r = 1 - Math.abs(position1);
            page.setScaleY(0.8f + r * 0.2f);
        });

        photoViewPager.setPageTransformer(compositePageTransformer);
        // Passing false jumps straight to the tapped photo with no scroll animation.
        photoViewPager.setCurrentItem(position, false);

        alertDialogBuilder.setView(dialogView);

        alertDialogPhoto = alertDialogBuilder.create();
        // A transparent window background leaves only the custom layout visible. requireNonNull
        // throws if the dialog has no window.
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();

        photoViewPagerAdapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String photoName) {
                // Opens the tapped photo full screen from the note-photo folder in Firebase
                // Storage; %2F is the encoded slash in the object path.
                new StfalconImageViewer.Builder<>(NoteEmptySMDialogFragment.this.getContext(), Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/" +
                        "YOUR_FIREBASE_PROJECT_ID.appspot.com/o/note-photo%2F" + photoName), new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String image) {
                        Picasso.get().load(image).into(imageView);
                    }
                }).withHiddenStatusBar(false).show();
            }
        });
    }

    private void startAlertDialogDeleteEmptySeat() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = dialogView.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_empty_seat));

        AppCompatButton appCompatButtonNo = dialogView.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = dialogView.findViewById(R.id.appCompatButtonYes);

        alertDialogBuilder.setView(dialogView);

        alertDialogConfirmDeleteEmptySeat = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogConfirmDeleteEmptySeat.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDeleteEmptySeat.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 250 ms of the last accepted tap are ignored. Both buttons share
                // timeButtonClick, so a quick No followed by Yes also drops the second tap.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogConfirmDeleteEmptySeat.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Without a network the deletion is not attempted, and the confirm dialog stays
                // open.
                if (Utils.isNetworkAvailable(context)) {
                    deleteEmptySeat();
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void deleteEmptySeat() {
        // Both flags are reset before each attempt because the success listener chooses its
        // outcome from them alone.
        noteChangeError = false;
        noteIsExists = false;

        showLoading();

        DocumentReference documentReferenceNotes = firebaseFirestore.collection("masters").document(masterId)
                .collection("database").document("notes");
        DocumentReference documentReferenceMonthNotes = documentReferenceNotes
                .collection("notes").document(monthYear);

        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                    @Override
                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                        // Firestore requires transaction reads to come before any update. If the
                        // month document changes before commit, Firestore reruns this function.
                        DocumentSnapshot snapshotMonthNotes = transaction.get(documentReferenceMonthNotes);
                        MonthNotesMigrated monthNotesModel = snapshotMonthNotes.toObject(MonthNotesMigrated.class);

                        // A missing month document gives a null model. noteIsExists then stays
                        // false, which leads to the not-exists alert.
                        if (monthNotesModel != null) {
                            for (int i = 0; i < monthNotesModel.getNotes().size(); i++) {
                                if (monthNotesModel.getNotes().get(i).getA() == noteId) {
                                    // The note is removed only if it still matches exactly what
                                    // this dialog was opened with: same getB(), getC() and getD(),
                                    // getE() equal to 0, and empty getF() and getG(). Any
                                    // difference means the seat changed after it was shown, so
                                    // nothing is written and the change-error alert appears
                                    // instead.
                                    if (monthNotesModel.getNotes().get(i).getE() == 0 &&
                                            monthNotesModel.getNotes().get(i).getF().equals("") &&
                                            monthNotesModel.getNotes().get(i).getG().equals("") &&
                                            monthNotesModel.getNotes().get(i).getB() == timestamp &&
                                            monthNotesModel.getNotes().get(i).getC().equals(savedTime) &&
                                            monthNotesModel.getNotes().get(i).getD().equals(date)) {

                                        // arrayRemove deletes only array elements equal to the
                                        // whole given object, so it is passed the element just
                                        // read in this transaction.
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue
                                                .arrayRemove(monthNotesModel.getNotes().get(i)));

                                        // Local counters of Firestore reads and writes, each
                                        // raised by one for every removed note.
                                        int spStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", (spStatReads + 1)).apply();

                                        int spStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", (spStatWrites + 1)).apply();
                                    } else {
                                        Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                        noteChangeError = true;
                                    }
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

                        // The confirm dialog closes whether or not the note was removed.
                        if (alertDialogConfirmDeleteEmptySeat != null) {
                            alertDialogConfirmDeleteEmptySeat.dismiss();
                        }

                        // If no note has getA() equal to noteId, the not-exists alert appears. If
                        // a matching note changed, the change-error alert appears. If it matched
                        // and was unchanged, it was removed and this fragment closes.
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
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "Transaction failure.", e);

                        hideLoading();

                        if (alertDialogConfirmDeleteEmptySeat != null) {
                            alertDialogConfirmDeleteEmptySeat.dismiss();
                        }
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                    }
                });
    }

}

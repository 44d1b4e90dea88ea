package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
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
import com.google.firebase.storage.StorageReference;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import java.util.Objects;

public class NoteClientDialogFragment extends DialogFragment {

    /**
     * Shared by every click handler here, so a tap on any of them blocks the others for 200 ms.
     */
    private long timeButtonClick = 0;
    private int storagePhotoCount = 0;
    private boolean updatePhotos = false;

    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;

    private SQLiteDatabase sqLiteDatabase;
    private SharedPreferences sharedPreferencesMaster;
    private Context context;
    private Note note;
    private MasterModel mMasterModel;
    private AlertDialog alertDialogDeletePhoto;
    private NotePhotoAdapter notePhotoAdapter;


    /**
     * Asks for confirmation, then deletes the full-size image, then its thumbnail, then the
     * photo's record. Each step starts only after the previous one succeeded. A failure at any
     * step stops the chain and leaves the record in place.
     */
    private void startAlertDeletePhoto(final int photoId, final String photoPath, final String thumbnailPath, final int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_confirm, null);


        AppCompatButton buttonNo = dialogView.findViewById(R.id.appCompatButtonNo);
        AppCompatButton buttonYes = dialogView.findViewById(R.id.appCompatButtonYes);
        TextView appCompatTextViewQuest = dialogView.findViewById(R.id.textViewConfirmQuestion);
        appCompatTextViewQuest.setText(context.getString(R.string.dialog_confirm_question_delete_photo));


        alertDialogBuilder.setView(dialogView);
        alertDialogDeletePhoto = alertDialogBuilder.create();
        // getWindow() is non-null once create() has run. The transparent background lets the
        // layout's own background show.
        Objects.requireNonNull(alertDialogDeletePhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogDeletePhoto.show();

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Защита от множественных нажатий
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogDeletePhoto.dismiss();
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Защита от множественных нажатий
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                showLoading();

                // photoPath must contain "?" or substring throws, because lastIndexOf returns -1.
                // Everything from the last "?" is dropped, so "a.jpg?x=1" becomes "a.jpg".
                String tempName = photoPath.substring(0, photoPath.lastIndexOf("?"));

                StorageReference storageRefPhotoDelete = storageReference.child("note-photo/" + tempName);

                storageRefPhotoDelete.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {


                        // Same rule for thumbnailPath: it must contain "?", and the part from the
                        // last "?" is stripped.
                        String tempNameThumbnail = thumbnailPath.substring(0, thumbnailPath.lastIndexOf("?"));

                        StorageReference storageRefThumbnailDelete = storageReference.child("note-thumbnail/" + tempNameThumbnail);

                        storageRefThumbnailDelete.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                //Delete from database
                                if (mMasterModel.isDbMigrated()) {

                                    // Reset before every transaction so that a result left over
                                    // from an earlier deletion cannot be reported as success.
                                    photoIsExists = false;

                                    final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("photos");

                                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                        @Override
                                        public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                                            PhotosMigrated photosCloud;
                                            PhotoMigrated photoMigrated;

                                            // Firestore transactions require all reads before any
                                            // write, so the document is read first.
                                            DocumentSnapshot documentSnapshotCloud = transaction.get(documentReferencePhotos);

                                            photosCloud = documentSnapshotCloud.toObject(PhotosMigrated.class);

                                            if (photosCloud != null) {
                                                // There is no break. Every entry whose id matches is
                                                // removed, and the counters below grow once per
                                                // match.
                                                for (int i = 0; i < photosCloud.getPhotos().size(); i++) {
                                                    if (photosCloud.getPhotos().get(i).getA() == photoId) {

                                                        photoMigrated = photosCloud.getPhotos().get(i);

                                                        // arrayRemove matches by whole value, so the exact
                                                        // object read from the document is passed instead of
                                                        // one built from photoId.
                                                        transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(photoMigrated));
                                                        photoIsExists = true;

                                                        // One read and one write are added to the locally
                                                        // stored usage counters for each removed entry.
                                                        int dbStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", dbStatReads + 1).apply();

                                                        int dbStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", dbStatWrites + 1).apply();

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

                                            // A false flag means the document was missing or held
                                            // no matching id. The transaction still succeeds with
                                            // no write, so this is reported as an error here.
                                            if (photoIsExists) {
                                                // The migrated branch never touches note's photo
                                                // list or the adapter. The change is only recorded
                                                // in this flag.
                                                updatePhotos = true;
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FS", "Transaction failure.", e);

                                            hideLoading();

                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                } else {

                                    // The local delete is synchronous, so the loading view is
                                    // hidden before it runs.
                                    hideLoading();

                                    SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);

                                    if (sqLiteHelper.deletePhoto(sqLiteDatabase, photoId)) {

                                        // position must still point at this photo in note's list.
                                        // The list and the adapter are updated with the same index
                                        // to keep them in step.
                                        note.getPhotos().remove(position);
                                        notePhotoAdapter.notifyItemRemoved(position);

                                        SQLiteHelper dbHelper = SQLiteHelper.getInstance(context);
                                        // The cached count is reread from the database after the
                                        // row is gone.
                                        storagePhotoCount = dbHelper.getStoragePhotoCount();

                                    } else {
                                        Toast.makeText(context, getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                                    }

                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                hideLoading();

                                Log.d("FS", "delete Thumbnail onFailure: " + e.getMessage());
                                Toast.makeText(context, getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        hideLoading();

                        Log.d("FS", "delete Photo onFailure: " + e.getMessage());
                        Toast.makeText(context, getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                    }
                });

                // The dialog closes as soon as the deletion starts. Results arrive later through
                // hideLoading and toasts.
                alertDialogDeletePhoto.dismiss();
            }
        });
    }


    /**
     * This is a field rather than a local because the anonymous listeners assign it, and Java only
     * lets inner classes capture effectively final locals.
     */
    private boolean photoIsExists = false;
}

package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import java.util.Objects;
import java.util.UUID;

/**
 * Dialog fragment for a client note. updatePhotos turns true only after a photo record is
 * committed to the master's "photos" document.
 */
public class NoteClientSMDialogFragment extends DialogFragment {

    private Context context;
    private String masterId = "";
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    /**
     * One click timestamp is shared by every button in every alert here, so a tap on one dialog
     * also blocks taps on another for the next 200–250 ms.
     */
    private long timeButtonClick = 0;
    private int noteId = 0;
    private boolean updatePhotos = false;
    private AppCompatButton appCompatButtonOk;
    private AlertDialog alertDialogNoSubscription, alertDialogNoteChangeError, alertDialogNoteNotExistsError, alertDialogDeleteNote;
    private SharedPreferences sharedPreferencesMaster;

    private void startAlertNoSubscription() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_no_subscription_selected_master, null);
        // Integrate buttons
        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);
        builder.setView(dialogView);
        alertDialogNoSubscription = builder.create();
        Objects.requireNonNull(alertDialogNoSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoSubscription.show();

        // appCompatButtonOk listener
        appCompatButtonOk.setOnClickListener(view -> {
            // Taps closer than 200 ms to the previous accepted tap are ignored, so a double tap
            // runs the handler once.
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            // Only the alert closes; the note dialog stays open.
            alertDialogNoSubscription.dismiss();
        });
    }

    /**
     * Non-cancelable, so the user must press OK. OK closes the alert and the whole note dialog.
     * With deleteError false the layout's default description is kept.
     */
    private void showAlertNoteChangeError(boolean deleteError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_note_change_error, null);
        // Integrate buttons
        TextView textViewDescription = dialogView.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        // Check if delete error
        if (deleteError) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_description));
        }

        builder.setView(dialogView);
        alertDialogNoteChangeError = builder.create();
        Objects.requireNonNull(alertDialogNoteChangeError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteChangeError.show();

        // appCompatButtonOk listener
        appCompatButtonOk.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogNoteChangeError.dismiss();
            dismiss();
        });
    }

    /**
     * Same flow as the change error, but for a note that no longer exists; OK also closes the note
     * dialog.
     */
    private void showAlertNoteNotExistsError(boolean deleteError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_note_not_exists_error, null);
        // Integrate buttons
        TextView textViewDescription = dialogView.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        // Check if delete error
        if (deleteError) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_not_exists_description));
        }

        builder.setView(dialogView);
        alertDialogNoteNotExistsError = builder.create();
        Objects.requireNonNull(alertDialogNoteNotExistsError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteNotExistsError.show();

        // appCompatButtonOk listener
        appCompatButtonOk.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogNoteNotExistsError.dismiss();
            dismiss();
        });
    }

    private void startAlertDialogDeleteNote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        AppCompatButton appCompatButtonNo = dialogView.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = dialogView.findViewById(R.id.appCompatButtonYes);
        TextView textViewConfirmQuestion = dialogView.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_note));

        builder.setView(dialogView);
        alertDialogDeleteNote = builder.create();
        Objects.requireNonNull(alertDialogDeleteNote.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogDeleteNote.show();

        // appCompatButtonNo listener
        appCompatButtonNo.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogDeleteNote.dismiss();
        });

        // appCompatButtonYes listener
        appCompatButtonYes.setOnClickListener(view -> {
            // The confirming button uses a longer 250 ms guard than the other buttons.
            if (SystemClock.elapsedRealtime() - timeButtonClick < 250){
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();

            // Without network the confirm dialog stays open, so the user can retry after
            // reconnecting.
            if (Utils.isNetworkAvailable(context)) {
                alertDialogDeleteNote.dismiss();
                removeAppointment(true);
            } else {
                Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uploads the photo, then the thumbnail, then records both in Firestore. Each step starts only
     * from the previous step's completion listener.
     */
    private void uploadNotePhoto(Uri uri) {
        byte[] notePhoto = Utils.getByteArrayNotePhoto(context, uri, 70, 150000);
        byte[] noteThumbnail = Utils.getByteArrayNoteThumbnail(context, uri, 70, 360, 15000);

        // If either byte array is null, nothing is uploaded.
        if (notePhoto != null && noteThumbnail != null) { // Check if not bytes null
            // Photo and thumbnail share this random name under two folders. Extracting the paths
            // below and deleting them later both depend on that.
            final String photoFileName = UUID.randomUUID().toString();
            final StorageReference storageReferenceNotePhotoPath = storageReference.child("note-photo/" + photoFileName);

            // setup metadata
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("image/jpg")
                    .build();
            UploadTask uploadTask = storageReferenceNotePhotoPath.putBytes(notePhoto, metadata);
            showProgressBar();

            // Task<Uri> urlTask
            uploadTask.continueWithTask(task -> {
                if (!task.isSuccessful()) {
                    if (task.getException() != null) {
                        Log.d("FS", "e: " + task.getException().toString());
                    }
                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                }
                return storageReferenceNotePhotoPath.getDownloadUrl();
            }).addOnCompleteListener(task1 -> {
                hideProgressBar();
                if (task1.isSuccessful()) {
                    final Uri downloadUri = task1.getResult(); // photo
                    if (downloadUri != null) { // Check if not null
                        // Get full storage photo path
                        String photoPathE = downloadUri.toString();
                        // Cutting at the file name drops the host and the encoded folder. Example:
                        // ".../o/note-photo%2F<uuid>?alt=media&token=abc" gives
                        // "<uuid>?alt=media&token=abc".
                        int indexPhotoFileName = photoPathE.indexOf(photoFileName);
                        final String photoPath = photoPathE.substring(indexPhotoFileName);
                        Log.d("FS", "photoPath: " + photoPath);
                        // Get token
                        String prefix = "?alt=media&token=";
                        // The token is whatever follows the last prefix. In the example above that
                        // is "abc".
                        int prefixPosition = photoPath.lastIndexOf(prefix);
                        final String photoToken = photoPath.substring(prefixPosition + prefix.length());

                        // Upload thumbnail
                        final StorageReference storageReferenceThumbnailPath = storageReference.child("note-thumbnail/" + photoFileName);
                        StorageMetadata metadata1 = new StorageMetadata.Builder()
                                .setContentType("image/jpg")
                                .build();
                        UploadTask uploadTask1 = storageReferenceThumbnailPath.putBytes(noteThumbnail, metadata1);
                        showProgressBar();

                        // The thumbnail is uploaded only after the photo URL resolved. A failure
                        // from here on leaves the photo file already stored.
                        uploadTask1.continueWithTask(task11 -> {
                            if (!task11.isSuccessful()) {
                                Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                            }
                            return storageReferenceThumbnailPath.getDownloadUrl();
                        }).addOnCompleteListener(task12 -> {
                            hideProgressBar();
                            if (task12.isSuccessful()) {
                                final Uri downloadUri1 = task12.getResult(); // thumbnail
                                if (downloadUri1 != null) { // Check if not null
                                    // Get full storage thumbnail path
                                    String thumbnailPathE = downloadUri1.toString();
                                    int indexThumbnailFileName = thumbnailPathE.indexOf(photoFileName);
                                    final String thumbnailPath = thumbnailPathE.substring(indexThumbnailFileName);
                                    Log.d("FS", "thumbnailPath: " + thumbnailPath);
                                    // Get token
                                    String prefix1 = "?alt=media&token=";
                                    int prefixPosition1 = thumbnailPath.lastIndexOf(prefix1);
                                    final String thumbnailToken = thumbnailPath.substring(prefixPosition1 + prefix1.length());
                                    showLoading();

                                    DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(masterId).collection("database").document("photos");
                                    // Firestore may run this function more than once on
                                    // contention. Reading lastId inside it keeps ids unique, but
                                    // the counters below may be bumped once per attempt.
                                    firebaseFirestore.runTransaction((Transaction.Function<Void>) transaction -> {
                                        DocumentSnapshot documentSnapshotPhotos = transaction.get(documentReferencePhotos);
                                        // If the photos document is missing, nothing is written,
                                        // yet the transaction still succeeds and updatePhotos
                                        // becomes true.
                                        PhotosMigrated photosMigrated = documentSnapshotPhotos.toObject(PhotosMigrated.class);
                                        // Check if real doc not null
                                        if (photosMigrated != null) {
                                            // Increase id
                                            int newId = photosMigrated.getLastId() + 1;
                                            // logic added new note photo
                                            PhotoMigrated newNotePhoto = new PhotoMigrated();
                                            // The new record links to this note through noteId and
                                            // keeps the shared file name plus both tokens.
                                            newNotePhoto.setA(newId);
                                            newNotePhoto.setB(noteId);
                                            newNotePhoto.setC(photoFileName);
                                            newNotePhoto.setD(photoToken);
                                            newNotePhoto.setE(thumbnailToken);

                                            // lastId and the array entry are written together, so
                                            // an id is never used without its record.
                                            transaction.update(documentReferencePhotos, "lastId", newId, "photos", FieldValue.arrayUnion(newNotePhoto));
                                            // +1 READ
                                            int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + 1).apply();
                                            // +1 WRITE
                                            int writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writes + 1).apply();
                                        }
                                        // Success
                                        return null;
                                    }).addOnSuccessListener(aVoid -> {
                                        Log.d("FS", "Transaction success!");
                                        hideLoading();
                                        updatePhotos = true;
                                    }).addOnFailureListener(e -> {
                                        Log.d("FS", "Transaction failure.", e);
                                        hideLoading();
                                        // When the record cannot be saved, both uploaded files are
                                        // removed so storage does not keep unreferenced images.
                                        deletePhotoFromStorage(photoPath, thumbnailPath);
                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                    });
                                } else { // If downloadUri1 is null
                                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else { // If downloadUri is null
                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    }
                } else { // If download photo path not successful;
                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                }
            });
        } else { // If bytes null
            Toast.makeText(context, getString(R.string.toast_open_photo_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expects "name?query" strings as built in uploadNotePhoto. Example:
     * "<uuid>?alt=media&token=abc" becomes "<uuid>". A string without "?" makes substring throw.
     */
    private void deletePhotoFromStorage(String photoPath, String thumbnailPath) {
        // delete photo
        String photoName = photoPath.substring(0, photoPath.lastIndexOf("?"));
        // Delete results are only logged. A failed delete is not retried or reported to the user.
        storageReference.child("note-photo/" + photoName).delete().addOnSuccessListener(aVoid -> Log.d("FS", "delete Photo onSuccess")).addOnFailureListener(e -> Log.d("FS", "delete Photo onFailure: " + e.getMessage()));
        // delete thumbnail
        String thumbnailName = thumbnailPath.substring(0, thumbnailPath.lastIndexOf("?"));
        storageReference.child("note-thumbnail/" + thumbnailName).delete().addOnSuccessListener(aVoid -> Log.d("FS", "delete Thumbnail onSuccess")).addOnFailureListener(e -> Log.d("FS", "delete Thumbnail onFailure: " + e.getMessage()));
    }
}

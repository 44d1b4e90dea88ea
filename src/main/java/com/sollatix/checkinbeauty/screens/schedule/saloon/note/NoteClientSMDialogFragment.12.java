package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Dialog for a client's note. The methods here replace or delete note photos in Firebase Storage
 * and keep the "photos" array in masters/{masterId}/database/photos in step with those files. Each
 * Firestore change also adds to the read/write counters in sharedPreferencesMaster.
 */
public class NoteClientSMDialogFragment extends DialogFragment {

    private TextView textViewAddPhoto, textViewServiceDescription;

    private Context context;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private AlertDialog alertDialogDeletePhoto;
    private ProgressBar progressBar;
    private ProgressBar progressBarLoading;
    private RecyclerView recyclerViewServices;
    private AddServicesAdapter addServicesAdapterEditText;
    private List<Service> services = new ArrayList<>();
    private Handler handlerCircleLoading;
    private Handler handlerProgressBar;
    private Handler handlerProgressBarLoading;
    private boolean updatePhotos = false;
    private boolean photoIsExists = false;
    private boolean createNewService = false;
    /**
     * Storage paths of the files being replaced. They are deleted only after the document points
     * at the new files.
     */
    private String oldPhotoPath = "";
    private String oldThumbnailPath = "";
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesMaster;
    private String masterId = "";
    /**
     * Compared with getA() of each stored entry to find the one to replace.
     */
    private int photoIdToChange = 0;
    private StorageReference storageReference;
    /**
     * Time of the last accepted tap from SystemClock.elapsedRealtime(), used by the 200 ms guards.
     */
    private long timeButtonClick = 0;

    private void changeNotePhoto(Uri uri) {

        byte[] arrayNotePhoto = Utils.getByteArrayNotePhoto(context, uri, 70, 150000);
        byte[] arrayThumbnail = Utils.getByteArrayNoteThumbnail(context, uri, 70, 360, 15000);

        // Either array being null ends the change before anything is uploaded or the progress bar
        // is shown.
        if (arrayNotePhoto == null || arrayThumbnail == null) {
            Toast.makeText(context, getString(R.string.toast_open_photo_error), Toast.LENGTH_LONG).show();
            return;
        }

        // Photo and thumbnail share one random name under different folders. The later
        // indexOf(fileName) calls depend on that shared name.
        String fileName = UUID.randomUUID().toString();
        final StorageReference storageReferenceNotePhotoPath = storageReference.child("note-photo/" + fileName);
        UploadTask uploadTask = storageReferenceNotePhotoPath.putBytes(arrayNotePhoto, new StorageMetadata.Builder().setContentType("image/jpg").build());
        showProgressBar();
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    if (task.getException() != null) {
                        Log.d("FS", "e: " + task.getException().toString());
                    }
                    hideProgressBar();
                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                }
                return storageReferenceNotePhotoPath.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();
                    if (downloadUri != null) {

                        String uriString = downloadUri.toString();
                        // The download URL holds the object name, so cutting at fileName keeps the
                        // UUID plus its query. For example,
                        // ".../note-photo%2Fabc?alt=media&token=xyz" becomes
                        // "abc?alt=media&token=xyz". This works only because fileName is a UUID
                        // that appears once in the URL.
                        final String photoPath = uriString.substring(uriString.indexOf(fileName));
                        Log.d("FS", "photoPath: " + photoPath);
                        // 17 is the length of "?alt=media&token=", so the token is everything
                        // after that marker. In the example above that gives "xyz".
                        final String photoToken = photoPath.substring(photoPath.lastIndexOf("?alt=media&token=") + 17);

                        final StorageReference storageReferenceNoteThumbnailPath = storageReference.child("note-thumbnail/" + fileName);
                        StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpg").build();
                        storageReferenceNoteThumbnailPath.putBytes(arrayThumbnail, metadata).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (!task.isSuccessful()) {
                                    hideProgressBar();
                                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                }
                                return storageReferenceNoteThumbnailPath.getDownloadUrl();
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                // Hidden before any branch, so every outcome of the thumbnail step
                                // clears the bar.
                                hideProgressBar();
                                if (task.isSuccessful()) {
                                    Uri downloadUri = task.getResult();
                                    if (downloadUri != null) {

                                        String uriString = downloadUri.toString();
                                        final String thumbnailPath = uriString.substring(uriString.indexOf(fileName));
                                        Log.d("FS", "thumbnailPath: " + thumbnailPath);

                                        final String thumbnailToken = thumbnailPath.substring(thumbnailPath.lastIndexOf("?alt=media&token=") + 17);

                                        // Reset before the transaction because the flag is set
                                        // only inside apply. A transaction that finds no matching
                                        // entry still succeeds, and this flag is how onSuccess
                                        // tells that case apart.
                                        photoIsExists = false;
                                        showLoading();
                                        final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(masterId).collection("database").document("photos");
                                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                            @Nullable
                                            @Override
                                            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                PhotosMigrated photos = transaction.get(documentReferencePhotos).toObject(PhotosMigrated.class);

                                                if (photos != null) {
                                                    // The loop does not break, so every entry whose getA
                                                    // equals photoIdToChange is replaced. Each match
                                                    // adds one read and two writes to the counters.
                                                    for (int i = 0; i < photos.getPhotos().size(); i++) {
                                                        if (photos.getPhotos().get(i).getA() == photoIdToChange) {
                                                            PhotoMigrated arrayUnionPhoto = photos.getPhotos().get(i);
                                                            PhotoMigrated photo = new PhotoMigrated();
                                                            photo.setA(photos.getPhotos().get(i).getA());
                                                            photo.setB(photos.getPhotos().get(i).getB());
                                                            photo.setC(fileName);
                                                            photo.setD(photoToken);
                                                            photo.setE(thumbnailToken);
                                                            // arrayRemove matches whole elements, so the entry
                                                            // read inside this transaction is removed exactly as
                                                            // stored. A copy is then added back with getA and
                                                            // getB kept and C, D and E replaced. Remove must
                                                            // come before union, and the new element ends up at
                                                            // the end of the array.
                                                            transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(arrayUnionPhoto));
                                                            transaction.update(documentReferencePhotos, "photos", FieldValue.arrayUnion(photo));
                                                            photoIsExists = true;
                                                            // Firestore may run a transaction function more than
                                                            // once when the document changes meanwhile. These
                                                            // counters and photoIsExists are then updated on
                                                            // each attempt.
                                                            int update = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", update += 1).apply();
                                                            int update1 = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", update1 += 2).apply();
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
                                                if (photoIsExists) {
                                                    updatePhotos = true;
                                                    // The old files are handed to deletePhotoFromStorage
                                                    // only after the document already points at the new
                                                    // ones. Until then the old entry still refers to
                                                    // them.
                                                    deletePhotoFromStorage(oldPhotoPath, oldThumbnailPath);
                                                } else {
                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.d("FS", "Transaction failure.", e);
                                                hideLoading();
                                                // The document was not changed, so it still refers
                                                // to the old files. The paths of the files just
                                                // uploaded are passed on instead.
                                                deletePhotoFromStorage(photoPath, thumbnailPath);
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void startAlertDeletePhoto(final int photoId, final String photoPath, final String thumbnailPath, final int position) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View viewAlertConfirm = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        AppCompatButton appCompatButtonNo = viewAlertConfirm.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = viewAlertConfirm.findViewById(R.id.appCompatButtonYes);
        TextView textViewConfirmQuestion = viewAlertConfirm.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_photo));
        alertDialogBuilder.setView(viewAlertConfirm);
        alertDialogDeletePhoto = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogDeletePhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogDeletePhoto.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A 200 ms guard against double taps. timeButtonClick is shared by both buttons,
                // so a tap on either blocks the other for that time.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogDeletePhoto.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                showLoading();
                // photoPath carries its query string, so it is cut at the last "?" to get the
                // object name: "abc?alt=media&token=xyz" gives "abc". The path must contain "?",
                // or substring gets -1 and throws.
                String deletePath = photoPath.substring(0, photoPath.lastIndexOf("?"));
                StorageReference storageReferenceNotePhotoPath = storageReference.child("note-photo/" + deletePath);
                // The steps run in order: photo file, then thumbnail file, then the document
                // entry. A failure stops the later steps. So if the thumbnail delete fails, the
                // photo file is already gone while the entry remains.
                storageReferenceNotePhotoPath.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        String deleteThumbnailPath = thumbnailPath.substring(0, thumbnailPath.lastIndexOf("?"));
                        StorageReference storageReferenceNoteThumbnailPath = storageReference.child("note-thumbnail/" + deleteThumbnailPath);
                        storageReferenceNoteThumbnailPath.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                // Reset before the transaction and set only when an entry with
                                // getA equal to photoId is found. onSuccess reads it afterwards.
                                photoIsExists = false;

                                final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(masterId).collection("database").document("photos");
                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                    @Nullable
                                    @Override
                                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                        PhotosMigrated photos = transaction.get(documentReferencePhotos).toObject(PhotosMigrated.class);

                                        if (photos != null) {
                                            for (int i = 0; i < photos.getPhotos().size(); i++) {
                                                // Matching entries are removed by full equality with
                                                // the stored element. Each one adds one read and one
                                                // write to the counters.
                                                if (photos.getPhotos().get(i).getA() == photoId) {
                                                    PhotoMigrated arrayUnionPhoto = photos.getPhotos().get(i);
                                                    transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(arrayUnionPhoto));
                                                    photoIsExists = true;
                                                    int update = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", update += 1).apply();
                                                    int update1 = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", update1 += 1).apply();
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
                                        if (photoIsExists) {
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
                // Dismissed at once without waiting for the deletes. From here progress is shown
                // by the loading circle alone.
                alertDialogDeletePhoto.dismiss();
            }
        });
    }

    private void resetAddServices() {
        // The full services list goes back into the adapter and the picker is hidden, so the next
        // opening starts from an unfiltered list.
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.GONE);
    }

    private void showLoadingClients() {
        // Shown only after 300 ms, so quick loads do not flash the bar. Each call makes a new
        // Handler, and hideLoadingClients cancels only the latest one's pending show.
        handlerProgressBar = new Handler();
        handlerProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        }, 300);
    }

    private void hideLoadingClients() {
        if (handlerProgressBar != null) {
            handlerProgressBar.removeCallbacksAndMessages(null);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        // Same 300 ms delay as the progress bar. If hideLoading runs first, the dialog is never
        // shown.
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, 300);
    }

    private void hideLoading() {
        if (handlerCircleLoading != null) {
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        // Checked here because hideLoading can be reached before the dialog is created.
        if (alertDialogProgressCircle != null) {
            alertDialogProgressCircle.dismiss();
        }
    }

    private void showProgressBar() {
        handlerProgressBarLoading = new Handler();
        handlerProgressBarLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBarLoading.setVisibility(View.VISIBLE);
                textViewAddPhoto.setVisibility(View.INVISIBLE);
            }
        }, 0);
    }

    private void hideProgressBar() {
        progressBarLoading.setVisibility(View.INVISIBLE);
        textViewAddPhoto.setVisibility(View.VISIBLE);
        // Removing pending callbacks after setting visibility stops a still-queued show from
        // making the bar visible again.
        if (handlerProgressBarLoading != null) {
            handlerProgressBarLoading.removeCallbacksAndMessages(null);
        }
    }
}

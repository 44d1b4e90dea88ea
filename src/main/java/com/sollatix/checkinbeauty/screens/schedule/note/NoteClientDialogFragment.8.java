package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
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
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Dialog for a client note. The code shown replaces a note photo by uploading a new photo and
 * thumbnail, then pointing the stored record at them, in Firestore or SQLite depending on the
 * master.
 */
public class NoteClientDialogFragment extends DialogFragment {

    private Context context;
    private AppCompatButton appCompatButtonOk;
    private ProgressBar progressBarLoading;
    private Handler handlerProgressBarLoading;
    private long timeButtonClick = 0;
    private AlertDialog alertDialogAuthRequired;

    private MasterModel mMasterModel;

    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesMaster;
    private SQLiteDatabase sqLiteDatabase;

    private TextView textViewServiceDescription, textViewAddPhoto;

    private RecyclerView recyclerViewServices;
    private AddServicesAdapter addServicesAdapterEditText;

    private NotePhotoAdapter notePhotoAdapter;
    private StorageReference storageReference;

    /**
     * A position of -1 means no adapter row has been picked for replacement yet.
     */
    private int positionToChange = -1, photoIdToChange = 0;
    private boolean createNewService = false, updatePhotos = false, photoIsExists = false;

    private List<Service> services = new ArrayList<>();

    private String oldPhotoPath = "", oldThumbnailPath = "";

    private void changeNotePhoto(Uri uri) {
        // Both the full photo and the thumbnail must encode before anything is uploaded. If either
        // is null, no upload starts and only the open-photo error is shown.
        byte[] data = Utils.getByteArrayNotePhoto(context, uri, 70, 150000);
        byte[] dataThumbnail = Utils.getByteArrayNoteThumbnail(context, uri, 70, 360, 15000);

        if ((data != null) && (dataThumbnail != null)) {
            // One random name is shared by the photo and its thumbnail under different folders.
            // Later it is also used to find where the stored path begins inside each download URL.
            String photoFileName = UUID.randomUUID().toString();
            StorageReference storageReferenceNotePhotoPath = storageReference.child("note-photo/" + photoFileName);
            UploadTask uploadTask = storageReferenceNotePhotoPath.putBytes(data, new StorageMetadata.Builder().setContentType("image/jpg").build());
            
            showProgressBar();
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (!task.isSuccessful()) {
                        if (task.getException() != null)
                            Log.d("FS", "e: " + task.getException().toString());
                        hideProgressBar();
                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    }
                    return storageReferenceNotePhotoPath.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        Uri task1Result = task.getResult();
                        if (task1Result != null) {
                            String out = task1Result.toString();
                            // The stored path is the tail of the download URL from the file name
                            // on, query string included, for example
                            // "<name>?alt=media&token=<token>". This same string goes to SQLite
                            // and to deletePhotoFromStorage.
                            String photoPath = out.substring(out.indexOf(photoFileName));
                            Log.d("FS", "photoPath: " + photoPath);
                            // 17 is the length of "?alt=media&token="
                            String photoToken = photoPath.substring(photoPath.lastIndexOf("?alt=media&token=") + 17);
                            
                            // The thumbnail is uploaded only after the photo's download URL is
                            // known, so a failed photo upload never leaves a lone thumbnail.
                            StorageReference storageReferenceNoteThumbnailPath = storageReference.child("note-thumbnail/" + photoFileName);
                            StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpg").build();
                            UploadTask uploadTask = storageReferenceNoteThumbnailPath.putBytes(dataThumbnail, metadata);
                            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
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
                                    // Hidden on every outcome of the thumbnail stage.
                                    // hideProgressBar tolerates being called again after an
                                    // earlier failure.
                                    hideProgressBar();
                                    if (task.isSuccessful()) {
                                        Uri task1Result = task.getResult();
                                        if (task1Result != null) {
                                            String out = task1Result.toString();
                                            String thumbnailPath = out.substring(out.indexOf(photoFileName));
                                            Log.d("FS", "thumbnailPath: " + thumbnailPath);
                                            String thumbnailToken = thumbnailPath.substring(thumbnailPath.lastIndexOf("?alt=media&token=") + 17);

                                            // Migrated masters keep photos in the Firestore
                                            // document masters/{id}/database/photos. Others keep
                                            // them in local SQLite.
                                            if (mMasterModel.isDbMigrated()) {
                                                // Reset before each run. Firestore may run the
                                                // transaction function more than once, and only a
                                                // run that finds the photo sets the flag.
                                                photoIsExists = false;
                                                showLoading();
                                                final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters")
                                                        .document(mMasterModel.getId())
                                                        .collection("database")
                                                        .document("photos");
                                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                    @Override
                                                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                        // A missing document gives null. Nothing is written,
                                                        // the flag stays false, and success then shows the
                                                        // error toast.
                                                        PhotosMigrated photos = transaction.get(documentReferencePhotos).toObject(PhotosMigrated.class);
                                                        if (photos != null) {
                                                            for(int i = 0; i < photos.getPhotos().size(); i++) {
                                                                // The photo is matched on getA() against
                                                                // photoIdToChange. Fields A and B are carried over,
                                                                // and C, D and E receive the new file name and
                                                                // tokens.
                                                                if (photos.getPhotos().get(i).getA() == photoIdToChange) {

                                                                    PhotoMigrated updatePhoto = photos.getPhotos().get(i);
                                                                    PhotoMigrated newPhoto = new PhotoMigrated();
                                                                    newPhoto.setA(photos.getPhotos().get(i).getA());
                                                                    newPhoto.setB(photos.getPhotos().get(i).getB());
                                                                    newPhoto.setC(photoFileName);
                                                                    newPhoto.setD(photoToken);
                                                                    newPhoto.setE(thumbnailToken);

                                                                    // arrayRemove matches by whole-element equality, so
                                                                    // the exact stored object is removed before the new
                                                                    // one is added. Both updates commit together.
                                                                    transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(updatePhoto));
                                                                    transaction.update(documentReferencePhotos, "photos", FieldValue.arrayUnion(newPhoto));

                                                                    photoIsExists = true;

                                                                    // Counts one read and two writes per matched photo.
                                                                    // These run inside the transaction function, so a
                                                                    // retried transaction counts them again.
                                                                    int e = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", e + 1).apply();
                                                                    int f = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", f + 2).apply();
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
                                                        // Old files are deleted only after the new record
                                                        // has committed. updatePhotos records that the photo
                                                        // list changed.
                                                        if (photoIsExists) {
                                                            updatePhotos = true;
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
                                                        // The commit failed, so the old record still points
                                                        // at the old files. Only the fresh uploads are
                                                        // removed.
                                                        deletePhotoFromStorage(photoPath, thumbnailPath);
                                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            } else {
                                                // SQLite branch, in this order: update the row,
                                                // refresh the adapter row, then delete the old
                                                // files. If the update fails, the fresh uploads are
                                                // deleted and the old files stay.
                                                if (SQLiteHelper.getInstance(context).updateNotePhoto(sqLiteDatabase, photoIdToChange, photoPath, thumbnailPath)) {
                                                    notePhotoAdapter.changePhoto(photoPath, thumbnailPath, positionToChange);
                                                    deletePhotoFromStorage(oldPhotoPath, oldThumbnailPath);
                                                } else {
                                                    deletePhotoFromStorage(photoPath, thumbnailPath);
                                                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        } else Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                    } else Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    } else Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                }
            });
        } else Toast.makeText(context, getString(R.string.toast_open_photo_error), Toast.LENGTH_LONG).show();
    }
    
    /**
     * A zero-delay post shows the bar on the next pass of the current thread's looper. If
     * hideProgressBar runs first, it drops the pending post and the bar never appears.
     */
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
        // Null until showProgressBar has run once.
        if (handlerProgressBarLoading != null)
            handlerProgressBarLoading.removeCallbacksAndMessages(null);
    }

    /**
     * Leaves service-adding mode and restores the adapter to the saved service list.
     */
    private void resetAddServices() {
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.GONE);
    }

    private void startAlertAuthRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_auth_required, null);

        // This local button shadows the field of the same name, so the field is not set here.
        AppCompatButton appCompatButtonOk = (AppCompatButton) view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogAuthRequired = builder.create();
        // The window background is made transparent so only the inflated layout's own background
        // shows. requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(alertDialogAuthRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogAuthRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks within 200 ms of the previous accepted click are ignored. For example, a
                // click at 1000 ms is accepted and one at 1150 ms does nothing.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogAuthRequired.dismiss();
            }
        });
    }
}

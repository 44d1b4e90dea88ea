/*
 * Shows a dialog where a master can view, replace or remove their profile photo. The first
 * non-null user from the shared view model supplies the master record, and its current photo is
 * then loaded from Firebase Storage with Picasso. To replace the photo, the user picks an image
 * and crops it with uCrop; the result is compressed into a photo and a thumbnail, which are
 * uploaded one after the other. Their download tokens are then written to the master's Firestore
 * document, the shared view model and local preferences. Deleting clears those three places first,
 * then removes both Storage objects and closes the dialog.
 */
package com.sollatix.checkinbeauty.screens.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.util.Objects;

public class EditMasterPhotoDialogFragment extends DialogFragment {

    /**
     * Taken from the inflater in onCreateView; used by toasts, Utils helpers and the confirm
     * dialog builder.
     */
    private Context context;
    private View view;

    /**
     * Latest values pushed by the shared view model. The update, delete and upload paths all read
     * mMasterModel, so they depend on the observer having delivered a non-null user first.
     */
    private UserModel mUserModel;
    private MasterModel mMasterModel;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseStorage firebaseStorage;
    /**
     * Root of the default bucket; objects live under the children "master-photo/<master id>" and
     * "master-thumbnail/<master id>".
     */
    private StorageReference storageReference;

    private AlertDialog alertDialogConfirmDelete;
    /**
     * One progress dialog is reused by delete and by both uploads; each network step shows it and
     * each completion dismisses it.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    /**
     * Holds the tokens under "sp_master_photo_token" and "sp_master_thumbnail_token", updated
     * together with the Firestore document.
     */
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesAnimateDialogs;
    private SharedUser sharedUser;

    /**
     * Elapsed-realtime milliseconds of the last accepted confirm-dialog click; click handlers
     * compare against it to drop repeated taps.
     */
    private long timeButtonClick = 0;

    private ImageFilterView imageFilterViewPhoto;
    private ImageFilterView imageFilterViewEditMasterPhoto;
    private ImageFilterView imageFilterViewDeleteMasterPhoto;

    /**
     * Stays true until the first non-null user arrives, so the image loads once per view. Later
     * emissions, including the one this dialog triggers after an upload, only refresh the models.
     */
    private boolean updatePhoto = true;

    /**
     * Inflates the layout, sets up Firebase and preferences, and starts observing the user. It
     * also registers the pick-then-crop launchers and wires the edit and delete buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets the layout's own shape show; requireNonNull throws
        // if there is no dialog or window.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();
        view = inflater.inflate(R.layout.dialog_fragment_edit_master_photo, container, false);

        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference();

        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);

        // Animation is on by default when the preference has never been written.
        boolean animateDialogs = sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true);
        if (animateDialogs) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        alertDialogProgressCircle = Utils.createProgressCircle(context);

        imageFilterViewPhoto = view.findViewById(R.id.imageFilterViewPhoto);

        imageFilterViewEditMasterPhoto = view.findViewById(R.id.imageFilterViewEditMasterPhoto);
        imageFilterViewDeleteMasterPhoto = view.findViewById(R.id.imageFilterViewDeleteMasterPhoto);

        // Scoped to the activity, so this dialog shares the SharedUser instance with other
        // fragments of the same activity; the observer is tied to the view lifecycle.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mUserModel = userModel;
                    mMasterModel = mUserModel.getMasterModel();
                    if (updatePhoto) {
                        updatePhoto = false;
                        updatePhoto();
                    }
                }
            }
        });

        // Second step of the chain: receives the uCrop screen's result. A result without a data
        // intent, as when the crop is cancelled, uploads nothing.
        ActivityResultLauncher<Intent> uCropOutputMasterPhoto = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result != null) {
                            if (result.getData() != null) {
                                Uri resultUri = UCrop.getOutput(result.getData());
                                uploadMasterPhoto(resultUri);
                            }
                        }
                    }
                });

        // First step: GetContent returns the chosen image URI, or null when the user backs out,
        // which the null check below ignores.
        ActivityResultLauncher<String> pickPhoto = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri result) {
                        if (result != null) {
                            try {
                                // Any exception while building or launching the crop intent shows
                                // a toast instead of propagating.
                                uCropOutputMasterPhoto.launch(Utils.startUCrop(context, result, 100, 1, 1, 960, 960));
                            } catch (Exception ignored) {
                                Toast.makeText(context, context.getString(R.string.toast_ucrop_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

        imageFilterViewEditMasterPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto.launch("image/*");
            }
        });

        imageFilterViewDeleteMasterPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a delete tap within 200 ms of the last accepted confirm click, such as
                // one landing right after the confirm dialog closes.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                alertDeleteMasterPhoto();
            }
        });

        return view;
    }

    /**
     * On each resume, the window is stretched to the full screen width, with its height following
     * the content.
     */
    @Override
    public void onResume() {
        super.onResume();
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds a download URL from a fixed prefix, the master id and the photo token, and loads it
     * into the photo view with a placeholder. With an empty token, as after a delete, Picasso is
     * not called and the view keeps the layout's image.
     */
    private void updatePhoto() {
        String photoToken = mMasterModel.getPhotoToken();
        String token = mMasterModel.getThumbnailToken();

        if (photoToken.length() > 0) {
            String uid = mMasterModel.getId();
            final String ref = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_BUCKET/o/master-photo%2F";
            // For example, id "abc" and token "t1" give the prefix followed by
            // "abc?alt=media&token=t1".
            final String photoUrl = ref + uid + "?alt=media&token=" + photoToken;
            final String thumbnailUrl = ref + uid + "?alt=media&token=" + token;

            Picasso.get()
                    .load(photoUrl)
                    .placeholder(R.drawable.picasso_placeholder)
                    .into(imageFilterViewPhoto);
        }
    }

    /**
     * Builds a yes/no dialog from the shared confirm layout. The listeners are attached after
     * show(); No only closes, while Yes closes and then runs delete.
     */
    private void alertDeleteMasterPhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_photo));

        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);

        builder.setView(view);

        alertDialogConfirmDelete = builder.create();

        Objects.requireNonNull(alertDialogConfirmDelete.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogConfirmDelete.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap within 300 ms of the previous accepted one is dropped. For taps at 1000 ms
                // and 1150 ms, only the first counts and moves the timestamp to 1000.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogConfirmDelete.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogConfirmDelete.dismiss();
                delete();
            }
        });
    }

    /**
     * The Firestore update runs first. Only if it succeeds are the model, the view model and the
     * preferences cleared and the two Storage deletes fired. Their listeners do nothing, so the
     * dialog closes without waiting for them. If the update fails, a toast is shown, the tokens
     * stay as they were, and the dialog closes.
     */
    private void delete() {
        alertDialogProgressCircle.show();

        firebaseFirestore.collection("masters")
                .document(mMasterModel.getId())
                .update("photoToken", "", "thumbnailToken", "")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            mMasterModel.setPhotoToken("");
                            mMasterModel.setThumbnailToken("");

                            // Publishing through SharedUser passes the cleared tokens to every
                            // observer of the user.
                            mUserModel.setMasterModel(mMasterModel);
                            sharedUser.setUserModel(mUserModel);

                            // Two separate editor transactions, each applied asynchronously.
                            sharedPreferencesMaster.edit().putString("sp_master_photo_token", "").apply();
                            sharedPreferencesMaster.edit().putString("sp_master_thumbnail_token", "").apply();

                            storageReference.child("master-photo/" + mMasterModel.getId())
                                    .delete()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {

                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {

                                        }
                                    });

                            storageReference.child("master-thumbnail/" + mMasterModel.getId())
                                    .delete()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {

                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {

                                        }
                                    });

                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();
                            dismiss();
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();
                            dismiss();
                        }
                    }
                });
    }

    /**
     * Compresses the cropped image into two byte arrays via Utils. If either is null, an
     * open-photo toast is shown and nothing is uploaded. Otherwise the steps run in order: photo
     * upload, photo URL, thumbnail upload, thumbnail URL, Firestore update, then local state. Both
     * objects are named by the master id, so a new upload replaces the old objects at the same
     * paths.
     */
    private void uploadMasterPhoto(Uri uri) {
        final byte[] byteArrayMasterPhoto = Utils.getByteArrayMasterPhoto(context, uri, 70, 100000, 25000);
        final byte[] byteArrayMasterThumbnail = Utils.getByteArrayMasterThumbnail(context, uri, 70, 200, 10000);

        if (byteArrayMasterPhoto != null && byteArrayMasterThumbnail != null) {
            final String photoFileName = mMasterModel.getId();
            final StorageReference storageReferenceMasterPhotoPath = storageReference.child("master-photo/" + photoFileName);
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("image/jpg")
                    .build();

            // putBytes starts the upload at once; the progress dialog is shown right after.
            UploadTask uploadTaskPhoto = storageReferenceMasterPhotoPath.putBytes(byteArrayMasterPhoto, metadata);
            alertDialogProgressCircle.show();

            uploadTaskPhoto.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            // A failed upload fails the chain, so the download URL is not
                            // requested and the listener below shows the error.
                            if (!task.isSuccessful()) {
                                throw task.getException();
                            }
                            return storageReferenceMasterPhotoPath.getDownloadUrl();
                        }
                    })

                    .addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            // Dismissed on every outcome; the success branch shows it again before
                            // the thumbnail upload.
                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                            if (task.isSuccessful()) {

                                final Uri downloadUri = task.getResult();

                                if (downloadUri != null) {
                                    final String downloadUriString = downloadUri.toString();
                                    // Cuts the token out of the download URL. From
                                    // "...master-photo%2Fabc?alt=media&token=xyz", the substring
                                    // is "?alt=media&token=xyz", and removing the marker leaves
                                    // "xyz".
                                    String temporaryToken = downloadUriString.substring(downloadUriString.indexOf("?alt=media&token="));
                                    final String photoToken = temporaryToken.replace("?alt=media&token=", "");

                                    Log.d("FS", "photoToken: " + photoToken);

                                    // The thumbnail upload starts only after the photo URL is
                                    // known, so photoToken is in scope for the Firestore update
                                    // further in.
                                    final StorageReference storageReferenceMasterThumbnailPath = storageReference.child("master-thumbnail/" + photoFileName);
                                    StorageMetadata metadata2 = new StorageMetadata.Builder()
                                            .setContentType("image/jpg")
                                            .build();
                                    UploadTask uploadTaskThumbnail = storageReferenceMasterThumbnailPath.putBytes(byteArrayMasterThumbnail, metadata2);

                                    alertDialogProgressCircle.show();

                                    // Same chain as for the photo: a failed upload fails the task
                                    // and skips the URL request.
                                    uploadTaskThumbnail.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                                @Override
                                                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                                    if (!task.isSuccessful()) {
                                                        throw task.getException();
                                                    }
                                                    return storageReferenceMasterThumbnailPath.getDownloadUrl();
                                                }
                                            })
                                            .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Uri> task) {
                                                    if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                                                    if (task.isSuccessful()) {
                                                        final Uri downloadUri = task.getResult();
                                                        if (downloadUri != null) {
                                                            final String downloadUriString = downloadUri.toString();
                                                            String temporaryToken = downloadUriString.substring(downloadUriString.indexOf("?alt=media&token="));
                                                            final String thumbnailToken = temporaryToken.replace("?alt=media&token=", "");

                                                            Log.d("FS", "thumbnailToken: " + thumbnailToken);

                                                            // Both tokens are written in one update. Only on
                                                            // success do the model, the view model and the
                                                            // preferences take the new values. On failure, a
                                                            // toast is shown while the uploaded objects stay in
                                                            // Storage.
                                                            firebaseFirestore.collection("masters")
                                                                    .document(mMasterModel.getId())
                                                                    .update("photoToken", photoToken, "thumbnailToken", thumbnailToken)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if (task.isSuccessful()) {
                                                                                mMasterModel.setPhotoToken(photoToken);
                                                                                mMasterModel.setThumbnailToken(thumbnailToken);

                                                                                mUserModel.setMasterModel(mMasterModel);
                                                                                sharedUser.setUserModel(mUserModel);

                                                                                sharedPreferencesMaster.edit().putString("sp_master_photo_token", photoToken).apply();
                                                                                sharedPreferencesMaster.edit().putString("sp_master_thumbnail_token", thumbnailToken).apply();
                                                                            } else {
                                                                                Toast.makeText(context, context.getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                                                            }
                                                                        }
                                                                    });
                                                        } else {
                                                            Toast.makeText(context, context.getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(context, context.getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context, context.getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            // The error toast text comes from the fragment's getString, not the context's.
            Toast.makeText(context, getString(R.string.toast_open_photo_error), Toast.LENGTH_LONG).show();
        }
    }
}

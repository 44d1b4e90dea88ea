/*
 * Lets a signed-in user back up the app's local SQLite database to Firebase Cloud Storage at
 * db-android/<master id> and restore it from there. The fragment observes the activity-scoped
 * SharedUser model to set the checklist icons and the last-save date, and both buttons read
 * mMasterModel, which only that observer assigns. Saving first downloads the existing cloud copy
 * to compare sizes, then uploads at once or after a confirm dialog. A finished upload writes the
 * URL token and a server timestamp to the master's Firestore document and mirrors them into
 * SharedPreferences and the shared model. Restoring compares sizes the other way, overwrites the
 * local database file and restarts the process.
 */
package com.sollatix.checkinbeauty.screens.settings.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class TransferToAndroidViaStorageFragment extends Fragment {

    // Elements of UI
    private ImageFilterView imageFilterViewSignInOwnAccount, imageFilterViewSignInOwnAccountNewPhone,
    imageFilterViewBackupDatabaseOnCloud;
    private TextView textViewLastSave;
    private LinearLayoutCompat linearLayoutCompatLastSave;
    private AppCompatButton appCompatButtonSave, appCompatButtonDownload;
    private ProgressBar progressBarUpload, progressBarDownload;

    // System elements
    private AlertDialog alertDialogConfirmDownload, alertDialogConfirmSave,
            alertDialogConfirmSaveErrorCheckForUpload;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseStorage firebaseStorage;
    private StorageReference storageReference;
    private UserModel mUserModel;
    private MasterModel mMasterModel;
    /**
     * Taken from the inflater in onCreateView and used by every listener and dialog below for
     * resources, toasts and the process restart.
     */
    private Context context;
    private View view;
    /**
     * The master preferences receive the last dump time and the database token after each
     * successful upload; the animation preferences are opened here but not read anywhere in this
     * class.
     */
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesAnimateFragments;
    /**
     * Activity-scoped model shared with other screens; writing back to it after an upload lets
     * every observer, including the one in this fragment, see the new dump time and token.
     */
    private SharedUser sharedUser;
    /**
     * Elapsed-realtime stamp of the last accepted click, shared by the save and download buttons
     * and by the confirm buttons in all three dialogs. A click counts only if enough time has
     * passed since the previous accepted one, so a double tap cannot start two transfers.
     */
    private long timeButtonClick = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_transfer_to_android_via_storage, container, false);
        context = inflater.getContext();

        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master",
                Context.MODE_PRIVATE);

        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments",
                Context.MODE_PRIVATE);

        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference();

        imageFilterViewSignInOwnAccount = view.findViewById(R.id.imageFilterViewSignInOwnAccount);
        imageFilterViewSignInOwnAccountNewPhone = view.findViewById(R.id.imageFilterViewSignInOwnAccountNewPhone);
        imageFilterViewBackupDatabaseOnCloud = view.findViewById(R.id.imageFilterViewBackupDatabaseOnCloud);

        textViewLastSave = view.findViewById(R.id.textViewLastSave);
        linearLayoutCompatLastSave = view.findViewById(R.id.linearLayoutCompatLastSave);

        appCompatButtonSave = view.findViewById(R.id.appCompatButtonSave);
        appCompatButtonDownload = view.findViewById(R.id.appCompatButtonDownload);

        progressBarUpload = view.findViewById(R.id.progressBarUpload);
        progressBarDownload = view.findViewById(R.id.progressBarDownload);

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Tied to the view lifecycle so updates stop once the view is destroyed. A null model is
        // ignored, so the fields and icons keep their earlier state until a real user arrives.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mUserModel = userModel;
                    mMasterModel = userModel.getMasterModel();

                    // For a signed-out master only the two sign-in icons turn gray; the backup
                    // icon and the last-save row keep whatever the layout or an earlier update
                    // gave them.
                    if (mMasterModel.isAuth()) {
                        imageFilterViewSignInOwnAccount.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_green_icon_checkbox));
                        imageFilterViewSignInOwnAccountNewPhone.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_green_icon_checkbox));

                        // The dump time is treated as epoch milliseconds; zero or less means no
                        // backup has been recorded, so the row is hidden but still takes up space
                        // (INVISIBLE rather than GONE).
                        if (mMasterModel.getDumped() > 0L) {
                            // Last dump is set
                            imageFilterViewBackupDatabaseOnCloud.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_green_icon_checkbox));
                            linearLayoutCompatLastSave.setVisibility(View.VISIBLE);

                            Locale locale = Locale.getDefault();
                            Date date = new Date(mMasterModel.getDumped());
                            // Two spaces separate the date from the time, and month names follow
                            // the device locale. For example, a dump in March at 14:05 might show
                            // as "07 Mar 2024  14:05" in English.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy  HH:mm", locale);
                            String dateString = simpleDateFormat.format(date);
                            textViewLastSave.setText(dateString);
                        } else {
                            // No last dump
                            imageFilterViewBackupDatabaseOnCloud.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_gray_icon_unchecked));
                            linearLayoutCompatLastSave.setVisibility(View.INVISIBLE);

                            textViewLastSave.setText("");
                        }
                    } else {
                        // Unauthenticated user
                        imageFilterViewSignInOwnAccount.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_gray_icon_unchecked));
                        imageFilterViewSignInOwnAccountNewPhone.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_gray_icon_unchecked));
                    }
                }
            }
        });

        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the monotonic clock, so changing the device time cannot unblock or block
                // clicks. The delay comes from Utils.TIME_BUTTON_CLICK_PREVENT, while the dialog
                // buttons below use a fixed 300 ms.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Both buttons dereference mMasterModel here, so they depend on the observer above
                // having delivered a non-null user first.
                if (mMasterModel.isAuth()){
                    // Get database copy as byte array
                    byte[] byteArray = Utils.getDatabaseByteArray(context);
                    progressBarUpload.setVisibility(View.VISIBLE);

                    String masterId = mMasterModel.getId();
                    String databasePath = "db-android/" + masterId;
                    StorageReference storageReferenceDatabasePath = storageReference.child(databasePath);

                    try {
                        // The suffix has no dot, so the name simply ends in "db". The file only
                        // holds the cloud copy long enough to measure it and is deleted in both
                        // callbacks.
                        File fileFromCloud = File.createTempFile("check_in_beauty", "db");
                        storageReferenceDatabasePath.getFile(fileFromCloud).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                Log.d("FS", "fileFromCloud.length(): " + fileFromCloud.length());

                                progressBarUpload.setVisibility(View.INVISIBLE);
                                // Check byte array length and length file from cloud
                                if (byteArray != null && byteArray.length < fileFromCloud.length()) {
                                    alertDatabaseSize();
                                } else {
                                    uploadDatabase();
                                }
                                fileFromCloud.delete();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                fileFromCloud.delete();
                                progressBarUpload.setVisibility(View.INVISIBLE);
                                // A missing object means there is no backup yet, so the upload
                                // goes ahead silently. Any other storage error means the sizes
                                // could not be compared, so the user must confirm before
                                // overwriting.
                                int errorCode = ((StorageException) exception).getErrorCode();
                                Log.d("FS", "errorCode: " + errorCode);

                                if (errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                                    uploadDatabase();
                                } else  {
                                    alertErrorCheckDatabaseSizeFromCloud();
                                }
                            }
                        });
                    } catch (IOException e) {
                        progressBarUpload.setVisibility(View.INVISIBLE);
                        Toast.makeText(context, context.getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_LONG).show();
                    }

                } else {
                    try {
                        // Navigating only while this fragment is the current destination keeps a
                        // late or repeated click from firing the action from another screen, where
                        // it would not be defined. A null destination throws from requireNonNull
                        // and lands in the catch.
                        if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.transferToAndroidViaStorageFragment) {
                            Navigation.findNavController(v).navigate(R.id.action_transferToAndroidViaStorageFragment_to_authRequiredDialogFragment);
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        // When the navigation state cannot be read, the whole process is restarted
                        // instead of leaving the user on a screen that cannot reach the sign-in
                        // prompt.
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }

            }
        });

        appCompatButtonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Download needs no pre-check here; downloadDatabase does its own size comparison
                // once the cloud file has arrived.
                if (mMasterModel.isAuth()){
                    downloadDatabase();
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.transferToAndroidViaStorageFragment) {
                            Navigation.findNavController(v).navigate(R.id.action_transferToAndroidViaStorageFragment_to_authRequiredDialogFragment);
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }

            }
        });

        return view;
    }

    /**
     * Shown when the local database is smaller than the cloud backup. "No" only closes the dialog
     * and nothing is uploaded; "Yes" uploads anyway.
     */
    private void alertDatabaseSize() {
        // Call AlertDialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_save_database_size));

        AppCompatButton buttonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton buttonYes = view.findViewById(R.id.appCompatButtonYes);

        builder.setView(view);

        // Kept in a field so that the click listeners, which are attached after show(), can
        // dismiss this same dialog instance.
        alertDialogConfirmSave = builder.create();
        // A transparent window background lets the inflated dialog_confirm layout supply its own
        // shape instead of the default dialog frame.
        Objects.requireNonNull(alertDialogConfirmSave.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmSave.show();

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogConfirmSave.dismiss();
            }
        });
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compared against the stamp left by the last accepted click, so a tap within 300
                // ms of it is dropped. Because this dialog only appears after a network round
                // trip, the first tap on "Yes" normally passes.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The upload starts before the dismiss, and uploadDatabase shows the upload
                // progress bar itself.
                uploadDatabase();
                alertDialogConfirmSave.dismiss();
            }
        });
    }

    /**
     * Shown when the cloud copy could not be fetched for a reason other than "not found", so its
     * size is unknown; "Yes" uploads without the comparison.
     */
    private void alertErrorCheckDatabaseSizeFromCloud() {
        // Call AlertDialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_save_database_error_check_size));

        AppCompatButton buttonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton buttonYes = view.findViewById(R.id.appCompatButtonYes);

        builder.setView(view);

        alertDialogConfirmSaveErrorCheckForUpload = builder.create();
        Objects.requireNonNull(alertDialogConfirmSaveErrorCheckForUpload.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmSaveErrorCheckForUpload.show();

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogConfirmSaveErrorCheckForUpload.dismiss();
            }
        });
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                uploadDatabase();
                alertDialogConfirmSaveErrorCheckForUpload.dismiss();
            }
        });
    }

    /**
     * Shown when the downloaded backup is smaller than the local database. The dismiss listener
     * deletes the temp file whichever button closes the dialog, so "No" leaves the local database
     * untouched and removes the download.
     */
    private void alertDatabaseSizeForDownload(File file) {
        // Call AlertDialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_download_database_size));

        AppCompatButton buttonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton buttonYes = view.findViewById(R.id.appCompatButtonYes);

        builder.setView(view);

        alertDialogConfirmDownload = builder.create();
        // Set before show() so that dismissal by the back key or by tapping outside also cleans up
        // the temp file, not just the two buttons.
        alertDialogConfirmDownload.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                file.delete();
            }
        });
        Objects.requireNonNull(alertDialogConfirmDownload.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDownload.show();

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogConfirmDownload.dismiss();
            }
        });
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The copy is done before dismiss, because dismissal deletes the file;
                // applyDatabase reads the whole file and deletes it first, then the listener's
                // delete finds nothing left to remove.
                applyDatabase(file);
                alertDialogConfirmDownload.dismiss();
            }
        });
    }

    /**
     * Shared by the direct save path and both confirm dialogs. It reads a fresh copy of the local
     * database, so the bytes uploaded may differ from those used in the size check.
     */
    private void uploadDatabase() {
        progressBarUpload.setVisibility(View.VISIBLE);
        // Get database copy as byte array
        byte[] byteArray = Utils.getDatabaseByteArray(context);

        if (byteArray != null) {
            String masterId = mMasterModel.getId();
            String databasePath = "db-android/" + masterId;
            StorageReference storageReferenceDatabasePath = storageReference.child(databasePath);

            // Upload database copy to Firebase Cloud Storage
            storageReferenceDatabasePath.putBytes(byteArray,
                    new StorageMetadata.Builder().setContentType("application/vnd.sqlite3").build()).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // A failed upload is logged and passed on, so the download-URL lookup seen by
                    // the listeners below only follows a successful upload.
                    if (!task.isSuccessful()) {
                        Log.d("FS", "Error upload file to storage");
                        Exception exception = task.getException();
                        throw exception != null ? exception : new Exception("Upload failed");
                    }
                    // Fetching the download URL after the upload is what produces the access token
                    // that gets saved to Firestore.
                    return storageReferenceDatabasePath.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        Uri downloadUri = task.getResult();
                        if (downloadUri != null) {
                            String downloadUriToStringFormat = downloadUri.toString();
                            // Takes everything after the last "=", which for a URL ending in
                            // "&token=abc123" gives "abc123". If the URL had no "=", lastIndexOf
                            // returns -1 and the whole URL would be kept.
                            String dbToken = downloadUriToStringFormat.substring(downloadUriToStringFormat.lastIndexOf("=") + 1);

                            Log.d("FS", "databasePath: " + databasePath);
                            Log.d("FS", "token received");

                            // Both fields go into one update call, so the token and dump time
                            // change together. "dumped" uses the server clock, while the local
                            // copies below use the device clock, so the two can differ slightly.
                            firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId())
                                    .update("dbToken", dbToken,
                                            "dumped", FieldValue.serverTimestamp())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d("FS", "token saved");
                                            progressBarUpload.setVisibility(View.INVISIBLE);

                                            // Save Last Dump in master model
                                            mMasterModel.setDumped(System.currentTimeMillis());
                                            // Save Token in master model
                                            mMasterModel.setDbToken(dbToken);

                                            //Save last dump to SharedPreferences
                                            sharedPreferencesMaster.edit().putLong("sp_master_last_dump",
                                                    System.currentTimeMillis()).apply();

                                            // Save Token in SharedPreferences
                                            sharedPreferencesMaster.edit()
                                                    .putString("sp_master_db_token", dbToken).apply();

                                            // Change TextViewLastSave
                                            Date date = new Date(System.currentTimeMillis());
                                            // This Calendar is filled but never read; the text is
                                            // formatted from the Date directly.
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTime(date);

                                            Locale locale = Locale.getDefault();
                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy  HH:mm", locale);
                                            String dateString = simpleDateFormat.format(date);
                                            textViewLastSave.setText(dateString);

                                            mUserModel.setMasterModel(mMasterModel);
                                            // Publishing the changed model triggers the observer
                                            // in onCreateView again, which turns the backup icon
                                            // green and reveals the last-save row on the first
                                            // successful save.
                                            sharedUser.setUserModel(mUserModel);
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    progressBarUpload.setVisibility(View.INVISIBLE);
                                    // The file is already in storage at this point, but without
                                    // the saved token the backup is reported as failed. The
                                    // progress bar and toast are the only feedback.
                                    Toast.makeText(context, context.getString(R.string.toast_error_uplaod_database_dumped), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                // Reached when the upload or the download-URL lookup fails.
                @Override
                public void onFailure(@NonNull Exception e) {
                    progressBarUpload.setVisibility(View.INVISIBLE);
                    Toast.makeText(context, context.getString(R.string.toast_error_upload_database), Toast.LENGTH_LONG).show();
                    Log.d("FS", "Error: " + e.getMessage());
                }
            });
        } else {
            progressBarUpload.setVisibility(View.INVISIBLE);
            Toast.makeText(context, context.getString(R.string.toast_error_creating_database_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A local copy is read only to get its size for comparison; if the local database cannot be
     * read, no download is tried at all.
     */
    private void downloadDatabase() {
        progressBarDownload.setVisibility(View.VISIBLE);
        // Get database copy as byte array
        byte[] byteArray = Utils.getDatabaseByteArray(context);

        if (byteArray != null) {
            String masterId = mMasterModel.getId();
            String databasePath = "db-android/" + masterId;
            StorageReference storageReferenceDatabasePath = storageReference.child(databasePath);

            // Download database copy from Firebase Cloud Storage
            try {
                // In the success paths this temp file is deleted by applyDatabase or by the
                // confirm dialog's dismiss listener, and on failure it is deleted straight away in
                // the failure listener.
                File fileFromCloud = File.createTempFile("check_in_beauty", "db");
                storageReferenceDatabasePath.getFile(fileFromCloud).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        Log.d("FS", "fileFromCloud.length(): " + fileFromCloud.length());

                        progressBarDownload.setVisibility(View.INVISIBLE);
                        // Check byte array length and length file from cloud
                        if (byteArray.length > fileFromCloud.length()) {
                            alertDatabaseSizeForDownload(fileFromCloud);
                        } else {
                            applyDatabase(fileFromCloud);
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        fileFromCloud.delete();
                        progressBarDownload.setVisibility(View.INVISIBLE);

                        int errorCode = ((StorageException) exception).getErrorCode();

                        Log.d("FS", "errorCode: " + errorCode);
                        // "Not found" means this master has never saved a backup, so it gets its
                        // own message; every other storage error gets the generic lookup message.
                        if (errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                            Toast.makeText(context, context.getString(R.string.toast_error_no_database_file_on_storage), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_find_database_file_on_storage), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (IOException e) {
                progressBarDownload.setVisibility(View.INVISIBLE);
                Toast.makeText(context, context.getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_LONG).show();
            }
        } else {
            progressBarDownload.setVisibility(View.INVISIBLE);

            Toast.makeText(context, context.getString(R.string.toast_error_check_size_database), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Overwrites the app's live database file byte for byte and then restarts the process, so the
     * app reopens the database from the new file instead of from connections opened earlier.
     */
    private void applyDatabase(File file) {
        progressBarDownload.setVisibility(View.VISIBLE);
        try {
            // Apply database copy to the local app
            File sd = Environment.getDataDirectory();
            // Builds the absolute path from the system data directory plus the package's databases
            // folder; it must match the file name and package the app's database helper uses, or
            // the copy lands in an unused file.
            File data = new File(sd, "/data/com.sollatix.checkinbeauty/databases/check_in_beauty.db");

            FileOutputStream fileOutputStream = new FileOutputStream(data);
            FileInputStream fileInputStream = new FileInputStream(file);
            // Copies in 1 KB chunks until read returns -1 at end of file. Only the valid part of
            // each chunk is written, so a final partial read of, say, 300 bytes writes just those
            // 300.
            byte[] temp = new byte[1024];
            int read;
            while ((read = fileInputStream.read(temp)) > 0) {
                fileOutputStream.write(temp, 0, read);
            }
            fileOutputStream.close();
            fileInputStream.close();
            // Both streams are closed before the source is deleted and before the restart, so the
            // written data is flushed to the database file first.
            file.delete();

            progressBarDownload.setVisibility(View.INVISIBLE);
            // The restart relaunches the app, so nothing after this call in the current screen is
            // relied on.
            ProcessPhoenix.triggerRebirth(context);
        } catch (Exception e) {
            // Any error while opening or copying leaves the temp file in place and shows a toast;
            // the local database may already be partly overwritten if the failure came mid-copy.
            progressBarDownload.setVisibility(View.INVISIBLE);
            Log.e("FS", "error loading file in db", e);
            Toast.makeText(context, context.getString(R.string.toast_error_loading_database_from_file_to_app), Toast.LENGTH_LONG).show();
        }
    }

}

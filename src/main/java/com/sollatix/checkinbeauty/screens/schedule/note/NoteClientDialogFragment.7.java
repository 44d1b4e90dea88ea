package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import java.util.Objects;
import java.util.UUID;

/**
 * Note dialog for one client: sends appointment reminders through messengers and uploads note
 * photos to Firebase Storage, recording each in Firestore or SQLite.
 */
public class NoteClientDialogFragment extends DialogFragment {
    /**
     * Time of the last accepted reminder click. All four icons share it, so a tap on any icon
     * blocks taps on the others for 200 ms.
     */
    private long timeButtonClick = 0;

    private Context context;
    private FirebaseFirestore firebaseFirestore;
    private MasterModel mMasterModel;
    private ClientsModel mClientsModel;
    private NotesModel mNotesModel;
    private StorageReference storageReference;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesWhatsAppRemindersTemplate;
    private boolean updatePhotos = false;
    private RecyclerView recyclerViewPhoto;
    private NotePhotoAdapter notePhotoAdapter;
    private AlertDialog alertDialogAnyRemind;


    private int noteId = 0;
    private int clientId = 0;
    private int storagePhotoCount = 0;
    private Note note;
    private SQLiteDatabase sqLiteDatabase;
    private String selectedTime = "";
    private String noteDateRemindWhatsApp = "";
    private String phoneNumberRemind = "";

    /**
     * Opens a chooser with Viber, Telegram, Facebook and Instagram icons. An icon is dimmed to
     * alpha 0.2 when the client has no value for it, but its click listener is still set.
     */
    private void sendAnyRemind() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_any_remind, null);
        ImageFilterView imageFilterViewViber = dialogLayout.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = dialogLayout.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = dialogLayout.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = dialogLayout.findViewById(R.id.imageFilterViewInstagram);
        ClientProfile clientProfile;
        // Migrated accounts read the profile from the in-memory client and note models. Unmigrated
        // accounts, or a null master model, read it from SQLite.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                clientProfile = MigratedHelper.getClientProfile(clientId, mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups(), mNotesModel.getMonthNotesMigrated());
            } else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
            }
        } else {
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        }
        // Viber is keyed on the phone number; it has no field of its own.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewViber.setAlpha(0.2f);
        } else {
            imageFilterViewViber.setAlpha(1f);
        }
        if (clientProfile.getClient().getTelegram().length() == 0) {
            imageFilterViewTelegram.setAlpha(0.2f);
        } else {
            imageFilterViewTelegram.setAlpha(1f);
        }
        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1f);
        }
        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1f);
        }
        String template_1 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1));
        String template_2 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2));
        String template_3 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");
        // Fields are joined with single spaces: date D, time T and an empty template_3 give "t1 D
        // t2 T " with a trailing space. This matches sendWhatsAppRemind, so both channels send the
        // same text.
        String reminder = template_1 + " " + noteDateRemindWhatsApp + " " + template_2 + " " + selectedTime + " " + template_3;
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore a click within 200 ms of the previous accepted one, so one tap cannot
                // launch the app twice.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startViber(clientProfile.getClient().getPhoneNumber(), reminder, context);
            }
        });
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Telegram gets both the phone number and the username, so either may be used to
                // open the chat.
                Utils.startTelegram(clientProfile.getClient().getPhoneNumber(), clientProfile.getClient().getTelegram(), reminder, context);
            }
        });
        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startFacebook(clientProfile.getClient().getFacebook(), reminder, context);
            }
        });
        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startInstagram(clientProfile.getClient().getInstagram(), reminder, context);
            }
        });
        builder.setView(dialogLayout);
        alertDialogAnyRemind = builder.create();
        // A transparent window background leaves only the inflated layout visible instead of the
        // default dialog frame.
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    /**
     * Opens a WhatsApp chat with phoneNumberRemind, prefilled with the same reminder text as
     * sendAnyRemind.
     */
    private void sendWhatsAppRemind() {
        String template_1 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1));
        String template_2 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2));
        String template_3 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");
        String reminder = template_1 + " " + noteDateRemindWhatsApp + " " + template_2 + " " + selectedTime + " " + template_3;
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumberRemind + "&text=" + reminder;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // This flag picks WhatsApp Business over the regular app. The same flag later picks which
        // install check and error toast apply.
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            intent.setPackage("com.whatsapp.w4b");
        } else {
            intent.setPackage("com.whatsapp");
        }
        // With no phone number, no intent is started and only a toast is shown.
        if (phoneNumberRemind.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(intent);
                } else {
                    // Fallback order when the chosen app is not found: the pinned package, then an
                    // empty package, then no package at all, so any handler of the URL may open
                    // it. The toast appears only if all three attempts throw.
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        try {
                            intent.setPackage("");
                            context.startActivity(intent);
                        } catch (Exception e2) {
                            try {
                                intent.setPackage(null);
                                context.startActivity(intent);
                            } catch (Exception e3) {
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else {
                if (Utils.isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(intent);
                } else {
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        try {
                            intent.setPackage("");
                            context.startActivity(intent);
                        } catch (Exception e2) {
                            try {
                                intent.setPackage(null);
                                context.startActivity(intent);
                            } catch (Exception e3) {
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_messenger_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        } else {
            Toast.makeText(getContext(), context.getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Two-stage upload. The full photo goes to note-photo/<name> and the thumbnail to
     * note-thumbnail/<name> under the same random name. Only after both uploads finish is the
     * photo recorded, in Firestore if the account is migrated and in SQLite otherwise.
     */
    private void uploadNotePhoto(Uri contentUri) {
        byte[] dataPhoto = Utils.getByteArrayNotePhoto(context, contentUri, 70, 150000);
        byte[] dataImageView = Utils.getByteArrayNoteThumbnail(context, contentUri, 70, 360, 15000);
        // If either image cannot be produced, nothing is uploaded and only the open-photo error is
        // shown.
        if (dataPhoto != null && dataImageView != null) {
            // One UUID names both files. It is also the anchor used to cut the path out of each
            // download URL.
            String photoFileName = UUID.randomUUID().toString();
            StorageReference imageRef = storageReference.child("note-photo/" + photoFileName);
            UploadTask uploadTask = imageRef.putBytes(dataPhoto, new StorageMetadata.Builder()
                    .setContentType("image/jpg")
                    .build());
            // Each upload shows the progress bar and hides it in its own onComplete, so the bar is
            // shown twice in sequence.
            showProgressBar();
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // The continuation always returns the download-URL task, so onComplete runs
                    // whether or not the upload succeeded.
                    if (!task.isSuccessful()) {
                        if (task.getException() != null) {
                            Log.d("FS", "e: " + task.getException().toString());
                        }
                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    }
                    return imageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    hideProgressBar();
                    if (task.isSuccessful()) {
                        Uri downloadUri = task.getResult();
                        if (downloadUri != null) {
                            String photoUrl = downloadUri.toString();
                            // photoPath runs from the file name to the end of the URL and includes
                            // the query string, e.g. "<uuid>?alt=media&token=<token>".
                            String photoPath = photoUrl.substring(photoUrl.indexOf(photoFileName));
                            Log.d("FS", "photoPath: " + photoPath);
                            // the token is everything after "?alt=media&token=" (17 characters)
                            String photoToken = photoPath.substring(photoPath.lastIndexOf("?alt=media&token=") + 17);
                            // These locals shadow the outer imageRef and uploadTask; from here on
                            // they refer to the thumbnail.
                            StorageReference imageRef = storageReference.child("note-thumbnail/" + photoFileName);
                            StorageMetadata newMetadata = new StorageMetadata.Builder()
                                    .setContentType("image/jpg")
                                    .build();
                            UploadTask uploadTask = imageRef.putBytes(dataImageView, newMetadata);
                            showProgressBar();
                            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                @Override
                                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                    }
                                    return imageRef.getDownloadUrl();
                                }
                            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                    hideProgressBar();
                                    if (task.isSuccessful()) {
                                        Uri downloadUri = task.getResult();
                                        if (downloadUri != null) {
                                            String thumbnailUrl = downloadUri.toString();
                                            String thumbnailPath = thumbnailUrl.substring(thumbnailUrl.indexOf(photoFileName));
                                            Log.d("FS", "thumbnailPath: " + thumbnailPath);
                                            // Same extraction as photoToken, applied to the
                                            // thumbnail URL.
                                            String thumbnailToken = thumbnailPath.substring(thumbnailPath.lastIndexOf("?alt=media&token=") + 17);
                                            final String finalPhotoPath = photoPath;
                                            final String finalThumbnailPath = thumbnailPath;
                                            if (mMasterModel.isDbMigrated()) {
                                                showLoading();
                                                final DocumentReference documentReferencePhotos = firebaseFirestore
                                                        .collection("masters")
                                                        .document(mMasterModel.getId())
                                                        .collection("database")
                                                        .document("photos");
                                                // Reads the shared photos document and takes lastId
                                                // + 1 as the new photo id. It appends the entry with
                                                // arrayUnion and writes the new lastId in the same
                                                // update. For example, lastId 41 gives the photo id
                                                // 42, and lastId becomes 42. Only the name and the
                                                // two tokens are stored, not the full paths.
                                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                            @Nullable
                                                            @Override
                                                            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                                DocumentSnapshot documentSnapshot = transaction.get(documentReferencePhotos);
                                                                PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                                // If the photos document is missing or cannot be
                                                                // mapped, nothing is written and the transaction
                                                                // still completes successfully.
                                                                if (photosMigrated != null) {
                                                                    int lastId = photosMigrated.getLastId() + 1;
                                                                    PhotoMigrated photoMigrated = new PhotoMigrated();
                                                                    photoMigrated.setA(lastId);
                                                                    photoMigrated.setB(noteId);
                                                                    photoMigrated.setC(photoFileName);
                                                                    photoMigrated.setD(photoToken);
                                                                    photoMigrated.setE(thumbnailToken);
                                                                    transaction.update(documentReferencePhotos, "lastId", lastId, "photos", FieldValue.arrayUnion(photoMigrated));
                                                                    // Firestore may run apply more than once when a
                                                                    // transaction is retried, and each run bumps these
                                                                    // local read and write counters.
                                                                    int lastReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastReads + 1).apply();
                                                                    int lastWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastWrites + 1).apply();
                                                                }
                                                                return null;
                                                            }
                                                        })
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                Log.d("FS", "Transaction success!");
                                                                hideLoading();
                                                                // Only flags that photos changed. Unlike the SQLite
                                                                // branch, this branch does not insert into the
                                                                // adapter.
                                                                updatePhotos = true;
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                Log.d("FS", "Transaction failure.", e);
                                                                hideLoading();
                                                                // Removes both uploaded files so that Storage does
                                                                // not keep files that no record points to.
                                                                deletePhotoFromStorage(finalPhotoPath, finalThumbnailPath);
                                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                            } else {
                                                // addNotePhoto returns the new row id. Any value
                                                // above 0 counts as success.
                                                int photo_id = SQLiteHelper.getInstance(context).addNotePhoto(sqLiteDatabase, noteId, finalPhotoPath, finalThumbnailPath);
                                                if (photo_id > 0) {
                                                    Photo photo = new Photo(photo_id, noteId, finalPhotoPath, finalThumbnailPath);
                                                    // Insert at index 0 so the newest photo comes first,
                                                    // then notify that single position and scroll to it.
                                                    note.getPhotos().add(0, photo);
                                                    notePhotoAdapter.notifyItemInserted(0);
                                                    if (recyclerViewPhoto.getLayoutManager() != null) {
                                                        recyclerViewPhoto.getLayoutManager().scrollToPosition(0);
                                                    }
                                                    // Recount stored photos from SQLite after the insert
                                                    // rather than incrementing locally.
                                                    storagePhotoCount = SQLiteHelper.getInstance(context).getStoragePhotoCount();
                                                } else {
                                                    // The row insert failed, so both uploaded files are
                                                    // deleted to keep Storage and SQLite in step.
                                                    deletePhotoFromStorage(finalPhotoPath, finalThumbnailPath);
                                                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                                }
                                            }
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
        } else {
            Toast.makeText(context, getString(R.string.toast_open_photo_error), Toast.LENGTH_LONG).show();
        }
    }

}

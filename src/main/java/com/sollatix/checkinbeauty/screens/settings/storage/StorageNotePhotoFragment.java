/*
 * Shows stored note photos in a paged list and lets the user view, replace or delete each one,
 * while showing the stored count against the photo quota of the current plan.
 * MasterModel.isDbMigrated picks the record store: a SQLite table read page by page, or a
 * Firestore photos document whose content arrives through the shared user model. The image files
 * themselves live in Firebase Storage under note-photo/ and note-thumbnail/ in both cases.
 * onCreateView wires LiveData observers and adapter callbacks, and the user model observer fills
 * the list and the quota display once every sub-model has loaded. Replacing runs picker, crop, two
 * uploads, then a record update and removal of the old files; deleting removes both files first
 * and then the record.
 */
package com.sollatix.checkinbeauty.screens.settings.storage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.google.firebase.storage.FirebaseStorage;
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
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.models.StorageNotePhoto;
import com.sollatix.checkinbeauty.screens.settings.SettingsFragmentDirections;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;
import com.yalantis.ucrop.UCrop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class StorageNotePhotoFragment extends Fragment {

    /**
     * Taken from the inflater in onCreateView; toasts, SQLiteHelper lookups and dialog builders
     * below use it, so none of these methods can run before onCreateView.
     */
    private Context context;
    private SQLiteDatabase sqLiteDatabase;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseStorage firebaseStorage;
    /**
     * Root of the Storage bucket; photos are addressed as children under note-photo/ and
     * thumbnails under note-thumbnail/, and a photo and its thumbnail share one UUID name.
     */
    private StorageReference storageReference;

    // ALERT DIALOG
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    /**
     * Both dialogs are rebuilt on every call of their start method; the fields keep only the
     * latest instance so its button listeners can dismiss it.
     */
    private AlertDialog alertDialogAuthRequired, alertDialogDeletePhoto;

    // PROGRESS CIRCLE
    private Handler handlerCircleLoading;

    // SHARED PREFERENCES
    private SharedPreferences sharedPreferencesAnimateFragments;

    // VIEWS
    private View view;
    private TextView textViewPhotoCount;
    private ProgressBar progressBar;
    private RecyclerView recyclerViewNotePhotos;
    private StorageNotePhotoAdapter storageNotePhotoAdapter;
    /**
     * List handed to the adapter. Full reloads assign a new list and pass it with setPhotos, while
     * paging appends to it and deletion removes from it in place before notifying the adapter, so
     * those steps work on the list object last handed over.
     */
    private List<StorageNotePhoto> photos = new ArrayList<>();

    // MODELS
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private ReloadModel mReloadModel;
    private ClientsModel mClientsModel;
    private PhotosModel mPhotosModel;

    // SHARED
    private SharedUser sharedUser;
    private SharedReload sharedReload;

    // OTHER
    private int page = 1, storagePhotoCount = 0;
    /**
     * Elapsed-realtime stamp of the last accepted click, shared by every click listener here, so a
     * tap on any control soon after another accepted tap is dropped.
     */
    private long timeButtonClick = 0;
    /**
     * Captured when the user taps change and read by changeNotePhoto after the picker and crop
     * screens return; they stay at -1 and 0 until the first tap.
     */
    private int positionToChange = -1, photoIdToChange = 0;
    /**
     * nextPageAvailable gates onReachEnd paging; photoIsExists is set inside a Firestore
     * transaction body and read by that transaction's success listener to tell whether a matching
     * record was found.
     */
    private boolean nextPageAvailable = false, photoIsExists = false;
    /**
     * Path of the photo being replaced, deleted from Storage once the new files are recorded;
     * deletePhotoFromStorage expects it to contain a '?'.
     */
    private String oldPhotoPath;
    /**
     * Thumbnail path of the photo being replaced; starts empty and is set together with
     * oldPhotoPath.
     */
    private String oldThumbnailPath = "";

    /**
     * Reads services and views, then registers the observers and adapter callbacks; the inflated
     * view is also kept in the view field because navigateToSubscriptions finds the NavController
     * from it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_storage_note_photo, container, false);

        // CONTEXT
        context = inflater.getContext();

        // SHARED PREFERENCES
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);

        // SQLITE
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();

        // FIREBASE FIRESTORE
        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference();

        // ALERT DIALOG
        alertDialogProgressCircle = Utils.createProgressCircle(context);

        // VIEWS
        textViewPhotoCount = view.findViewById(R.id.textViewPhotoCount);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerViewNotePhotos = view.findViewById(R.id.recyclerViewNotePhotos);
        recyclerViewNotePhotos.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The adapter starts with the empty field list; the observers replace its content through
        // setPhotos once data is available.
        storageNotePhotoAdapter = new StorageNotePhotoAdapter(photos);
        recyclerViewNotePhotos.setAdapter(storageNotePhotoAdapter);

        // SHARED USER
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Runs on each user model change; the model fields are refreshed every time, so the click
        // handlers read the latest auth and subscription state.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mNotesModel = userModel.getNotesModel();
                    mClientsModel = userModel.getClientsModel();
                    mPhotosModel = userModel.getPhotosModel();

                    if (!userModel.getMasterModel().isLoading() && !userModel.getNotesModel().isLoading() && !userModel.getClientsModel().isLoading() &&
                            !userModel.getServicesModel().isLoading() && !userModel.getPhotosModel().isLoading() && !userModel.getFinanceModel().isLoading() &&
                            !userModel.getSaloonModel().isLoading() && !userModel.getSaloonMastersModel().isLoading()) {

                    }

                    // The list and quota are only rebuilt once all eight sub-models have finished
                    // loading and every one but the master model reports no error; while any is
                    // loading or failed, the previous list stays on screen.
                    if (!userModel.getMasterModel().isLoading() && !userModel.getNotesModel().isLoading() && !userModel.getClientsModel().isLoading() &&
                            !userModel.getServicesModel().isLoading() && !userModel.getPhotosModel().isLoading() && !userModel.getFinanceModel().isLoading() &&
                            !userModel.getSaloonModel().isLoading() && !userModel.getSaloonMastersModel().isLoading() &&
                            !userModel.getNotesModel().isError() && !userModel.getClientsModel().isError() &&
                            !userModel.getServicesModel().isError() && !userModel.getPhotosModel().isError() &&
                            !userModel.getFinanceModel().isError() && !userModel.getSaloonModel().isError() &&
                            !userModel.getSaloonMastersModel().isError()) {

                        // setPhotos picks the store by isDbMigrated; setStorageProgress then
                        // refreshes storagePhotoCount, which the change handler compares with the
                        // quota.
                        setPhotos();
                        setStorageProgress();
                    }
                }
            }
        });

        // SHARED RELOAD
        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        // Another screen requests a SQLite reload by setting the reload flag; this handler reloads
        // page 1 and clears the flag before posting the model back, so if that post calls this
        // observer again nothing is reloaded.
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), new Observer<ReloadModel>() {
            @Override
            public void onChanged(ReloadModel reloadModel) {
                if (reloadModel != null) {
                    mReloadModel = reloadModel;

                    if (mReloadModel.isReloadStorageNotePhoto()) {
                        page = 1;
                        photos = SQLiteHelper.getInstance(context).getStorageNotePhotos(page);

                        // A page of more than nine rows is treated as full, so another page may
                        // follow: 10 rows gives nextPageAvailable true and page 2, while 7 rows
                        // stops paging.
                        if (photos.size() > 0 && photos.size() > 9) {
                            nextPageAvailable = true;
                            page++;
                        } else {
                            nextPageAvailable = false;
                        }

                        storageNotePhotoAdapter.setPhotos(photos);

                        mReloadModel.setReloadStorageNotePhoto(false);
                        sharedReload.setReloadModel(mReloadModel);
                    }
                }
            }
        });

        // SET PHOTO CLICK LISTENER
        storageNotePhotoAdapter.setOnStorageNotePhotoClickListener(new StorageNotePhotoAdapter.OnStorageNotePhotoClickListener() {
            @Override
            public void onStorageNotePhotoClick(String photoPath) {
                // Drops a tap that comes less than Utils.TIME_BUTTON_CLICK_PREVENT milliseconds
                // after the last accepted click on any control.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The viewer takes a list of image sources; this one-item list holds the full
                // download address built from the stored photo path under note-photo/.
                List<String> url = Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/note-photo%2F" + photoPath);

                // Shows the photo full screen with Picasso loading each source into the viewer's
                // ImageView; the status bar stays visible.
                new StfalconImageViewer.Builder<>(getContext(), url, new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String image) {
                        Picasso.get().load(image).into(imageView);
                    }
                }).withHiddenStatusBar(false).show();
            }
        });

        // Second step of the change flow: takes the crop screen's result and passes UCrop's output
        // Uri to changeNotePhoto. A result without a data Intent ends the flow with no message. It
        // is declared first because the picker callback launches it.
        ActivityResultLauncher<Intent> uCropOutputNotePhotoChange = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result != null) {
                    if (result.getData() != null) {
                        Uri photoUri = UCrop.getOutput(result.getData());

                        changeNotePhoto(photoUri);
                    }
                }
            }
        });

        // First step of the change flow: GetContent returns the chosen image Uri, or null when the
        // user backs out, in which case nothing happens.
        ActivityResultLauncher<String> pickPhotoChange = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri resultUri) {
                if (resultUri != null) {
                    try {
                        // Any exception while building or launching the crop Intent shows the crop
                        // error toast instead of propagating.
                        uCropOutputNotePhotoChange.launch(Utils.startUCrop(context, resultUri, 100, 4.0f, 5.0f, 1080, 1350));
                    } catch (Exception e) {
                        Toast.makeText(context, context.getString(R.string.toast_ucrop_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Change handler: needs network, a loaded and authenticated master model, and a stored
        // count below the current plan's quota before it opens the picker; otherwise it shows a
        // toast, shows the auth dialog or navigates to subscriptions.
        storageNotePhotoAdapter.setOnChangeStorageNotePhotoClickListener(new StorageNotePhotoAdapter.OnChangeStorageNotePhotoClickListener() {
            @Override
            public void onChangeStorageNotePhotoClick(int photoId, String photoPath, String thumbnailPath, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (Utils.isNetworkAvailable(context)) {
                    if (mMasterModel != null) {
                        if (!mMasterModel.isLoading()) {
                            if (mMasterModel.isAuth()) {
                                if (mMasterModel.isSubsActive()) {
                                    // Quota by plan, compared with storagePhotoCount from the last
                                    // setStorageProgress: subscription type 2 allows 5000, type 1
                                    // allows 1000, no active subscription allows 10. An active
                                    // subscription of any other type matches neither branch and
                                    // the tap does nothing.
                                    if (mMasterModel.getSubsType() == 2) {
                                        if (storagePhotoCount >= 5000) {
                                            navigateToSubscriptions();
                                        } else {
                                            // The picker and crop results arrive later in
                                            // callbacks that carry no row data, so the row being
                                            // replaced is kept in fields for changeNotePhoto.
                                            oldPhotoPath = photoPath;
                                            oldThumbnailPath = thumbnailPath;
                                            positionToChange = position;
                                            photoIdToChange = photoId;

                                            pickPhotoChange.launch("image/*");
                                        }
                                    } else if (mMasterModel.getSubsType() == 1) {
                                        if (storagePhotoCount >= 1000) {
                                            navigateToSubscriptions();
                                        } else {
                                            oldPhotoPath = photoPath;
                                            oldThumbnailPath = thumbnailPath;
                                            positionToChange = position;
                                            photoIdToChange = photoId;

                                            pickPhotoChange.launch("image/*");
                                        }
                                    }
                                } else {
                                    // Replacing counts against the quota too: with 10 stored
                                    // photos and no subscription the user is sent to subscriptions
                                    // instead of the picker.
                                    if (storagePhotoCount >= 10) {
                                        navigateToSubscriptions();
                                    } else {
                                        oldPhotoPath = photoPath;
                                        oldThumbnailPath = thumbnailPath;
                                        positionToChange = position;
                                        photoIdToChange = photoId;

                                        pickPhotoChange.launch("image/*");
                                    }
                                }
                            } else {
                                startAlertAuthRequired();
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A null master model means the user model observer has not delivered a
                        // value yet, so it gets the same loading toast as a model still loading.
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Delete handler: needs network and an authenticated master model, then asks for
        // confirmation; the deletion itself runs from the dialog's Yes button.
        storageNotePhotoAdapter.setOnDeleteStorageNotePhotoClickListener(new StorageNotePhotoAdapter.OnDeleteStorageNotePhotoClickListener() {
            @Override
            public void onDeleteStorageNotePhotoClickListener(int photoId, String photoPath, String thumbnailPath, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (Utils.isNetworkAvailable(context)) {
                    if (mMasterModel.isAuth()) {
                        startAlertDeletePhoto(photoId, photoPath, thumbnailPath, position);
                    } else {
                        startAlertAuthRequired();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // SET NOTE CLICK LISTENER
        storageNotePhotoAdapter.setOnStorageNoteClickListener(new StorageNotePhotoAdapter.OnStorageNoteClickListener() {
            @Override
            public void onStoragePhotoClick(int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

            }
        });

        // ON REACH END
        storageNotePhotoAdapter.setOnReachEndListener(new StorageNotePhotoAdapter.OnReachEndListener() {
            // Called by the adapter when the end of the list is reached; it only acts while
            // nextPageAvailable is true and then loads the next SQLite page.
            @Override
            public void onReachEnd() {
                Log.d("FS", "onReachEnd");
                if (nextPageAvailable) {
                    // Cleared before loading so further end-of-list callbacks during the 200 ms
                    // delay below cannot load the same page again; it turns true again only after
                    // a full page arrives.
                    nextPageAvailable = false;

                    Log.d("FS", "nextPageAvailable");

                    // The query runs at once on the calling thread; only the insertion into the
                    // list is postponed.
                    List<StorageNotePhoto> storageNotePhotos = SQLiteHelper.getInstance(context).getStorageNotePhotos(page);
                    if (storageNotePhotos.size() > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("FS", "storageNotePhotos.size(): " + storageNotePhotos.size());

                                // The inserted range starts at the old size: with 10 rows shown
                                // and 10 loaded, positions 10 to 19 are announced to the adapter.
                                int count = photos.size();
                                photos.addAll(storageNotePhotos);
                                storageNotePhotoAdapter.notifyItemRangeInserted(count, storageNotePhotos.size());

                                // Same full-page rule as the first load: more than nine rows
                                // advances page for the next call, fewer ends paging.
                                if (storageNotePhotos.size() > 9) {
                                    nextPageAvailable = true;
                                    page++;
                                } else {
                                    nextPageAvailable = false;
                                }
                            }
                        }, 200);
                    } else {
                        // An empty page ends paging until setPhotos or the reload observer sets
                        // the flag again.
                        nextPageAvailable = false;
                    }
                }
            }
        });

        return view;
    }

    /**
     * Rebuilds the whole list from the store that isDbMigrated selects and hands it to the
     * adapter; it reads the model fields the user model observer sets just before calling it.
     */
    private void setPhotos() {
        if (mMasterModel.isDbMigrated()) {
            // Migrated rows are built from the in-memory models: MigratedHelper combines the
            // photos with the month notes, clients and client groups, and all photos load at once
            // with no paging.
            photos = MigratedHelper.getStorageNotePhotos(mPhotosModel.getPhotosMigrated().getPhotos(), mNotesModel.getMonthNotesMigrated(),
                    mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups());

            // Sorted by id, highest first: ids 3, 7 and 5 end up as 7, 5, 3.
            Collections.sort(photos, new Comparator<StorageNotePhoto>() {
                @Override
                public int compare(StorageNotePhoto o1, StorageNotePhoto o2) {
                    return Integer.compare(o2.getId(), o1.getId());
                }
            });
        } else {
            // The SQLite path restarts at page 1 and applies the full-page rule: more than nine
            // rows allows another page.
            page = 1;
            photos = SQLiteHelper.getInstance(context).getStorageNotePhotos(page);

            if (photos.size() > 0 && photos.size() > 9) {
                nextPageAvailable = true;
                page++;
            } else {
                nextPageAvailable = false;
            }
        }

        storageNotePhotoAdapter.setPhotos(photos);
    }

    /**
     * Recounts stored photos and sets the count label and bar for the current plan, hiding both
     * for unauthenticated users; while mMasterModel is null it does nothing.
     */
    private void setStorageProgress() {
        if (mMasterModel != null) {
            if (mMasterModel.isAuth()) {
                // The migrated count is the size of the in-memory photo list; otherwise SQLite
                // counts the rows.
                if (mMasterModel.isDbMigrated()) {
                    storagePhotoCount = mPhotosModel.getPhotosMigrated().getPhotos().size();
                } else {
                    storagePhotoCount = SQLiteHelper.getInstance(context).getStoragePhotoCount();
                }

                // PROGRESS BAR
                textViewPhotoCount.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.VISIBLE);

                // Bar maximum and label follow the same quotas the change handler checks; for
                // example 3 photos without a subscription shows 3 / 10. For an active subscription
                // of another type they keep their previous values.
                if (mMasterModel.isSubsActive()) {
                    if (mMasterModel.getSubsType() == 2) {
                        progressBar.setMax(5000);
                        textViewPhotoCount.setText(storagePhotoCount + " / 5000");
                    } else if (mMasterModel.getSubsType() == 1) {
                        progressBar.setMax(1000);
                        textViewPhotoCount.setText(storagePhotoCount + " / 1000");
                    }
                } else {
                    progressBar.setMax(10);
                    textViewPhotoCount.setText(storagePhotoCount + " / 10");
                }
                // Set after the maximum, so a count above the default 100 is not clamped.
                progressBar.setProgress(storagePhotoCount);
            } else {
                // storagePhotoCount keeps its last value while the bar and label are hidden.
                progressBar.setVisibility(View.GONE);
                textViewPhotoCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uploads the cropped image and a thumbnail under one new UUID, then points record
     * photoIdToChange at them and removes the old files. Each step runs in the previous step's
     * completion callback, so a failure stops the chain with a toast; when the record update
     * fails, the two new files are deleted again.
     */
    private void changeNotePhoto(Uri notePhotoUri) {
        // Both encoders read the same cropped Uri; if either returns null nothing is uploaded and
        // the open-photo toast is shown.
        byte[] notePhotoBytes = Utils.getByteArrayNotePhoto(context, notePhotoUri, 70, 150000);
        byte[] noteThumbnailBytes = Utils.getByteArrayNoteThumbnail(context, notePhotoUri, 70, 360, 15000);

        if (notePhotoBytes != null && noteThumbnailBytes != null) {
            // One random UUID names both Storage objects, so a single name identifies the pair.
            final String nameAndToken = UUID.randomUUID().toString();

            // 1. ЗАГРУЖАЕМ ФОТО В STORAGE
            StorageReference storageReferenceNotePhoto = storageReference.child("note-photo/" + nameAndToken);

            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("image/jpg")
                    .build();

            // The progress dialog is shown directly here, not through showLoading, and is
            // dismissed in the completion listener.
            UploadTask uploadTask = storageReferenceNotePhoto.putBytes(notePhotoBytes, metadata);
            alertDialogProgressCircle.show();
            // The continuation requests the download URL even after a failed upload; the upload
            // error toast is shown here and the completion listener then handles the outcome of
            // the URL request.
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (!task.isSuccessful()) {
                        if (task.getException() != null) {
                            Log.d("FS", "e: " + task.getException().toString());
                        }
                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    }
                    return storageReferenceNotePhoto.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (alertDialogProgressCircle != null) {
                        alertDialogProgressCircle.dismiss();
                    }

                    if (task.isSuccessful()) {
                        Uri uri = task.getResult();
                        if (uri != null) {
                            final String temp = uri.toString();
                            // The stored path is the download URL from the UUID onward: a URL
                            // ending in note-photo%2F<uuid>?alt=media&token=<t> gives
                            // <uuid>?alt=media&token=<t>.
                            final String photoPath = temp.substring(temp.indexOf(nameAndToken));

                            Log.d("FS", "photoPath: " + photoPath);

                            int index = photoPath.lastIndexOf("?alt=media&token=");
                            // The token is the text after the last ?alt=media&token= marker, so
                            // <uuid>?alt=media&token=<t> gives <t>.
                            final String photoToken = photoPath.substring(index + 17); // +17 - это длина "?alt=media&token="

                            // 2. ЗАГРУЖАЕМ ПРЕВЬЮ В STORAGE
                            StorageReference storageReferenceNoteThumbnail = storageReference.child("note-thumbnail/" + nameAndToken);

                            StorageMetadata metadata = new StorageMetadata.Builder()
                                    .setContentType("image/jpg")
                                    .build();

                            // In this flow the thumbnail upload starts only after the photo's
                            // download URL was obtained.
                            UploadTask thumbnailUploadTask = storageReferenceNoteThumbnail.putBytes(noteThumbnailBytes, metadata);
                            alertDialogProgressCircle.show();
                            thumbnailUploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                @Override
                                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                    }
                                    return storageReferenceNoteThumbnail.getDownloadUrl();
                                }
                            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                    if (alertDialogProgressCircle != null) {
                                        alertDialogProgressCircle.dismiss();
                                    }

                                    if (task.isSuccessful()) {
                                        Uri thumbnailUri = task.getResult();
                                        if (thumbnailUri != null) {
                                            final String thumbnailTemp = thumbnailUri.toString();
                                            // Same extraction as for the photo: the thumbnail path
                                            // and token come from the thumbnail's own download
                                            // URL, with the same UUID prefix.
                                            final String thumbnailPath = thumbnailTemp.substring(thumbnailTemp.indexOf(nameAndToken));

                                            Log.d("FS", "thumbnailPath: " + thumbnailPath);

                                            int index = thumbnailPath.lastIndexOf("?alt=media&token=");
                                            final String thumbnailToken = thumbnailPath.substring(index + 17); // +17 - это длина "?alt=media&token="

                                            // The record update goes to the store isDbMigrated
                                            // selects; the uploaded Storage files are the same in
                                            // both cases.
                                            if (mMasterModel.isDbMigrated()) {
                                                // Reset before the transaction because the function
                                                // body only sets it on a match, and the success
                                                // listener reads it afterwards.
                                                photoIsExists = false;
                                                showLoading();

                                                // A migrated user's photos sit in one document,
                                                // masters/<id>/database/photos, holding a photos
                                                // array.
                                                final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("photos");
                                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                    @Nullable
                                                    @Override
                                                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                        // Reading through the transaction ties the array
                                                        // edit to the version Firestore commits against, and
                                                        // Firestore may run this body again if the document
                                                        // changes meanwhile; a missing document yields null
                                                        // and nothing is written.
                                                        final PhotosMigrated photosMigrated = transaction.get(documentReferencePhotos).toObject(PhotosMigrated.class);

                                                        if (photosMigrated != null) {
                                                            for (int i = 0; i < photosMigrated.getPhotos().size(); i++) {
                                                                // Every element whose getA() equals photoIdToChange
                                                                // is replaced.
                                                                if (photosMigrated.getPhotos().get(i).getA() == photoIdToChange) {
                                                                    PhotoMigrated oldPhotoMigrated = photosMigrated.getPhotos().get(i);

                                                                    // The replacement copies A and B from the old
                                                                    // element and sets C to the new UUID, D to the photo
                                                                    // token and E to the thumbnail token.
                                                                    PhotoMigrated photoMigrated = new PhotoMigrated();
                                                                    photoMigrated.setA(photosMigrated.getPhotos().get(i).getA());
                                                                    photoMigrated.setB(photosMigrated.getPhotos().get(i).getB());
                                                                    photoMigrated.setC(nameAndToken);
                                                                    photoMigrated.setD(photoToken);
                                                                    photoMigrated.setE(thumbnailToken);

                                                                    // arrayRemove matches elements by value, so the old
                                                                    // element is passed exactly as read; arrayUnion then
                                                                    // adds the new one.
                                                                    transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(oldPhotoMigrated));
                                                                    transaction.update(documentReferencePhotos, "photos", FieldValue.arrayUnion(photoMigrated));
                                                                    photoIsExists = true;
                                                                }
                                                            }
                                                        }

                                                        // Success
                                                        return null;
                                                    }
                                                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                Log.d("FS", "Transaction success!");
                                                                hideLoading();

                                                                // The old files are removed only when the committed
                                                                // transaction found the record; with no match only
                                                                // the error toast is shown.
                                                                if (photoIsExists) {
                                                                    deletePhotoFromStorage(oldPhotoPath, oldThumbnailPath);
                                                                } else {
                                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                Log.d("FS", "Transaction failure.", e);
                                                                hideLoading();

                                                                // After a failed transaction the record still points
                                                                // to the old files, so the two new uploads are
                                                                // deleted instead.
                                                                deletePhotoFromStorage(photoPath, thumbnailPath);
                                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                            } else {
                                                // The boolean from updateNotePhoto decides which
                                                // pair is removed: on success the adapter row is
                                                // updated and the old files go, on failure the new
                                                // files go.
                                                if (SQLiteHelper.getInstance(context).updateNotePhoto(sqLiteDatabase, photoIdToChange, photoPath, thumbnailPath)) {
                                                    storageNotePhotoAdapter.changePhoto(photoPath, thumbnailPath, positionToChange);
                                                    deletePhotoFromStorage(oldPhotoPath, oldThumbnailPath);
                                                } else {
                                                    deletePhotoFromStorage(photoPath, thumbnailPath);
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

    /**
     * Builds a fresh dialog whose single OK button only dismisses it; the window background is
     * made transparent so only the inflated layout is drawn.
     */
    private void startAlertAuthRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewDialog = getLayoutInflater().inflate(R.layout.dialog_auth_required, null);

        AppCompatButton appCompatButtonOk = viewDialog.findViewById(R.id.appCompatButtonOk);

        builder.setView(viewDialog);
        alertDialogAuthRequired = builder.create();
        Objects.requireNonNull(alertDialogAuthRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAuthRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog buttons use a fixed 200 ms guard but share timeButtonClick with the list
                // listeners.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogAuthRequired.dismiss();
            }
        });
    }

    /**
     * Deletes the photo and thumbnail objects named by the two paths; the deletions run
     * independently and their results are only logged, so the caller learns nothing of failures.
     */
    private void deletePhotoFromStorage(String photoPath, String thumbnailPath) {
        // УДАЛЯЕМ ФОТО И ПРЕВЬЮ ИЗ STORAGE
        String photoName = photoPath.substring(0, photoPath.lastIndexOf("?"));

        // The object name is the path up to its last '?': <uuid>?alt=media&token=<t> gives <uuid>.
        // A path without '?' makes lastIndexOf return -1 and substring throw.
        StorageReference storageReferencePhotoDelete = storageReference.child("note-photo/" + photoName);
        storageReferencePhotoDelete.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.d("FS", "delete Photo onSuccess");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("FS", "delete Photo onFailure: " + e.getMessage());
            }
        });

        String thumName = thumbnailPath.substring(0, thumbnailPath.lastIndexOf("?"));

        StorageReference storageReferenceNotePhotoDelete = storageReference.child("note-thumbnail/" + thumName);
        storageReferenceNotePhotoDelete.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.d("FS", "delete Thumbnail onSuccess");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("FS", "delete Thumbnail onFailure: " + e.getMessage());
            }
        });
    }

    /**
     * Opens the subscriptions screen: after Utils.FRAGMENT_NAVIGATION_DELAY with custom animations
     * when the animation preference is on (default true), otherwise at once without animations.
     */
    private void navigateToSubscriptions() {
        boolean isAnimate = sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true);

        if (isAnimate) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay can outlast the fragment's view; with no view there is nothing to
                    // navigate from, so it returns.
                    if (getView() == null) {
                        return;
                    }
                    try {
                        // Navigates only while this fragment is the current destination, so a call
                        // that arrives after navigation already happened does nothing. A missing
                        // current destination makes requireNonNull throw, which is caught and
                        // logged.
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.storageNotePhotoFragment) {

                            Navigation.findNavController(view).navigate(SettingsFragmentDirections.actionSettingsFragmentToSubscriptionsFragment(),
                                    new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).
                                            setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);

        } else {
            try {
                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.storageNotePhotoFragment) {

                    Navigation.findNavController(view).navigate(SettingsFragmentDirections.actionSettingsFragmentToSubscriptionsFragment(),
                            new NavOptions.Builder().build());
                }
            } catch (NullPointerException e) {
                Log.d("FS", "Navigation error: " + e.getMessage());
            }
        }
    }

    /**
     * Asks for confirmation and, on Yes, deletes the photo object, then the thumbnail, then the
     * record in the store isDbMigrated selects. Each step waits for the previous one, so a failed
     * Storage deletion leaves the record in place and stops with a toast, while a failed record
     * removal happens after both files are gone.
     */
    private void startAlertDeletePhoto(int photoId, String photoPath, String thumbnailPath, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewDialog = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        AppCompatButton appCompatButtonNo = viewDialog.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = viewDialog.findViewById(R.id.appCompatButtonYes);

        TextView textViewConfirmQuestion = viewDialog.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_photo));

        builder.setView(viewDialog);
        alertDialogDeletePhoto = builder.create();
        Objects.requireNonNull(alertDialogDeletePhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogDeletePhoto.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogDeletePhoto.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // showLoading delays the progress dialog; each terminating branch below calls
                // hideLoading, which also cancels a dialog that has not appeared yet.
                showLoading();

                // Same name extraction as deletePhotoFromStorage: the part of the path before its
                // last '?'.
                String photoName = photoPath.substring(0, photoPath.lastIndexOf("?"));

                StorageReference storageReferencePhotoDelete = storageReference.child("note-photo/" + photoName);
                storageReferencePhotoDelete.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        String thumName = thumbnailPath.substring(0, thumbnailPath.lastIndexOf("?"));

                        StorageReference storageReferenceNotePhotoDelete = storageReference.child("note-thumbnail/" + thumName);
                        storageReferenceNotePhotoDelete.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {

                                // Record removal depends on isDbMigrated: a Firestore transaction
                                // on the photos array, or a SQLite row delete followed by removing
                                // the row from the list.
                                if (mMasterModel.isDbMigrated()) {
                                    // Reset before the transaction because the body only sets it
                                    // on a match.
                                    photoIsExists = false;
                                    final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("photos");
                                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                        @Nullable
                                        @Override
                                        public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                            final PhotosMigrated photosMigrated = transaction.get(documentReferencePhotos).toObject(PhotosMigrated.class);

                                            if (photosMigrated != null) {
                                                for (int i = 0; i < photosMigrated.getPhotos().size(); i++) {
                                                    // Every element whose getA() equals photoId is
                                                    // removed by value; photoIsExists records that at
                                                    // least one matched.
                                                    if (photosMigrated.getPhotos().get(i).getA() == photoId) {
                                                        PhotoMigrated oldPhotoMigrated = photosMigrated.getPhotos().get(i);

                                                        transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(oldPhotoMigrated));
                                                        photoIsExists = true;
                                                    }
                                                }
                                            }

                                            // Success
                                            return null;
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Log.d("FS", "Transaction success!");
                                                    hideLoading();

                                                    // A committed transaction that matched nothing means
                                                    // the files were deleted while no record existed;
                                                    // this is reported with the generic error toast.
                                                    if (!photoIsExists) {
                                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    Log.d("FS", "Transaction failure.", e);
                                                    hideLoading();

                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                } else {
                                    // The SQLite branch runs synchronously, so the loading dialog
                                    // is hidden before the row delete.
                                    hideLoading();

                                    if (SQLiteHelper.getInstance(context).deletePhoto(sqLiteDatabase, photoId)) {
                                        // Removes the row at the adapter position captured when
                                        // the delete was tapped, then recounts so the label and
                                        // bar drop by one.
                                        photos.remove(position);
                                        storageNotePhotoAdapter.notifyItemRemoved(position);
                                        setStorageProgress();
                                    } else {
                                        Toast.makeText(context, getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d("FS", "delete Thumbnail onFailure: " + e.getMessage());
                                hideLoading();
                                Toast.makeText(context, getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "delete Photo onFailure: " + e.getMessage());
                        hideLoading();
                        Toast.makeText(context, getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                    }
                });

                // Dismissed right after the deletion starts; the Storage and record work continues
                // in the callbacks above under the progress dialog from showLoading.
                alertDialogDeletePhoto.dismiss();
            }
        });
    }

    /**
     * Schedules the progress dialog after Utils.QUERY_LOADING_DELAY instead of showing it at once;
     * each call replaces handlerCircleLoading, so hideLoading can only cancel the show scheduled
     * by the latest call.
     */
    private void showLoading() {
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    /**
     * Cancels any show still pending on the current handler and dismisses the dialog whether or
     * not it appeared.
     */
    private void hideLoading() {
        if (handlerCircleLoading != null) {
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        if (alertDialogProgressCircle != null) {
            alertDialogProgressCircle.dismiss();
        }
    }
}

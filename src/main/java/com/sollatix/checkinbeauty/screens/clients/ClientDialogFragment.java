/*
 * Shows one client's profile as a dialog and lets the user edit, merge, delete and contact that
 * client. Activity-scoped view models feed it: the SharedUser observer copies the master, notes,
 * clients and saloon models into fields and calls setClient, which builds a ClientProfile and
 * fills the views. Each action opens a child AlertDialog and writes either through Firestore
 * transactions or batches under masters/<id>/database or through SQLiteHelper, chosen by
 * isDbMigrated. Photos go from picker to crop, then two Storage uploads, then a record update. One
 * timeButtonClick timestamp debounces the buttons, and Firestore reads and writes are tallied in
 * master preferences.
 */
package com.sollatix.checkinbeauty.screens.clients;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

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
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.QueueMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterPhotos;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterServices;
import com.sollatix.checkinbeauty.migrated.model.SelectedServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.models.ClientDataToDelete;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.ClientToNote;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonAppointment;
import com.sollatix.checkinbeauty.models.SpinnerClientGroup;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.screens.clients.groups.SpinnerClientGroupAdapter;
import com.sollatix.checkinbeauty.screens.schedule.ClientToNoteAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonAppointmentAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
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

/**
 * Expects an int argument "clientId"; setClient treats a missing or non-positive value as no
 * client and dismisses. Firestore paths all start at masters/<mMasterModel id>, and the handlers
 * read mMasterModel, mClientsModel and mNotesModel directly, so the SharedUser observer must have
 * filled those fields before the user acts.
 */
public class ClientDialogFragment extends DialogFragment {
    private View view;
    private Context context;
    /**
     * Created once in onCreateView; the upload chain shows it directly, other writes show it
     * through showLoading, and hideLoading or the upload callbacks dismiss it.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    /**
     * Child dialogs live in fields so that their own button listeners and the Firestore callbacks
     * created later can dismiss them. Each start method overwrites its field, so only the most
     * recent dialog of each kind can be reached from here.
     */
    private AlertDialog alertDialogAppointmentsMini, alertDialogPhoto, alertDialogConfirmDelete, alertDialogComment,
            alertDialogConfirmDeleteClient, alertDialogMergeClients, alertDialogConfirmMergeClients,
            alertDialogNoOwnSubscription, alertDialogClientNameCommentGroup, alertDialogClientContacts,
            alertDialogOnlineAppointments;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseStorage firebaseStorage;
    /**
     * Storage root; every file is addressed as a child path such as personal-client-photo/<name>,
     * personal-client-thumbnail/<name>, note-photo/<name> or note-thumbnail/<name>.
     */
    private StorageReference storageReference;
    /**
     * Activity-scoped channel: handlers set flags on the cached mReloadModel and post it back here
     * to ask other screens to reload the client list or open appointment history.
     */
    private SharedReload sharedReload;
    /**
     * sharedPreferencesMaster holds the running counters sp_master_last_stat_reads and
     * sp_master_last_stat_writes that Firestore success callbacks increase; the other files only
     * supply settings read in onCreateView and the click handlers.
     */
    private SharedPreferences sharedPreferencesAnimateDialogs, sharedPreferencesSchedule, sharedPreferencesMaster,
            sharedPreferencesWhatsAppRemindersTemplate, sharedPreferencesFinance;
    /**
     * Writable handle from the SQLiteHelper singleton, passed to its mutating methods on the
     * legacy path where isDbMigrated is false.
     */
    private SQLiteDatabase sqLiteDatabase;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedUser sharedUser;
    /**
     * Latest values copied from the view model observers. They stay null until the first emission,
     * and the click handlers read them without a null check, apart from mMasterModel in a few
     * places.
     */
    private MasterModel mMasterModel;
    private ReloadModel mReloadModel;
    private ClientsModel mClientsModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private NotesModel mNotesModel;
    private TextView textViewClientName, textViewClientGroup, textViewClientComment, textViewEditContacts,
            textViewPayed, textViewTips;
    private ConstraintLayout constraintLayoutClientPhotoBackground, constraintLayoutClientPhoto;
    private ImageFilterView imageFilterViewDeleteClient, imageFilterViewClientPhoto, imageFilterViewPhone,
            imageFilterViewSMS, imageFilterViewWhatsApp, imageFilterViewViber, imageFilterViewTelegram,
            imageFilterViewFacebook, imageFilterViewInstagram, imageFilterViewDeletePhoto, imageFilterViewChangePhoto,
            imageFilterViewClientOnline, imageFilterViewMergeClient;
    private LinearLayoutCompat linearLayoutCompatAppointmentsHistory,linearLayoutCompatOnlineAppointments;
    private AppCompatButton appCompatButtonOk;

    /**
     * Built by setClient and read by almost every handler. The photo upload and delete handlers
     * also change its photo and thumbnail paths in place, so later taps see the new file without a
     * full reload.
     */
    private ClientProfile clientProfile;
    /**
     * clientId is read from the arguments, with 0 meaning none. selectedClientGroupId starts at
     * the client's stored group and follows the spinner in the edit dialog. reads tallies
     * Firestore document reads in the saloon history queries before they are added to the stored
     * counter.
     */
    private int clientId = 0, selectedClientGroupId = 0, reads = 0, writes = 0;
    /**
     * Time of the last accepted tap in SystemClock.elapsedRealtime milliseconds. It is shared by
     * all guarded buttons here and in the child dialogs, so an accepted tap on one button also
     * blocks taps on any other for the guard interval.
     */
    private long timeButtonClick = 0;
    /**
     * Replaced on each showLoading call; hideLoading clears its pending callbacks.
     */
    private Handler handlerCircleLoading;
    /**
     * setClient starts true so the first non-null UserModel fills the views. reloadClient is set
     * after successful Firestore writes, so the redraw happens on the next UserModel emission
     * rather than from the cache as it stood before the write.
     */
    private boolean setClient = true, reloadClient = false;
    /**
     * clientFirestoreId is empty when the client has no linked account and decides which side
     * keeps the link in a merge. currency is replaced from preferences in onCreateView. inviteCode
     * stays empty unless the online dialog builds one, and an empty code makes the copy tap do
     * nothing.
     */
    private String clientFirestoreId = "", currency = "USD", inviteCode = "";

    /**
     * firestorePhotoPath is the full-size URL from the client's own account, set by
     * getFirestoreClient; while empty, the photo tap falls back to the personal photo.
     * oldPhotoPath and oldThumbnailPath keep the replaced pair during an upload so it can be
     * deleted after the new one is recorded. The ToDelete paths are filled during delete and merge
     * writes and used in their success listeners.
     */
    private String firestorePhotoPath = "", oldPhotoPath = "", oldThumbnailPath = "", clientPhotoPathToDelete = "",
            clientThumbnailPathToDelete = "";
    /**
     * Note photos gathered inside the delete-client transaction for Storage removal after commit.
     * It is a field because an anonymous class cannot reassign a captured local, and it is
     * replaced with a new list before each delete.
     */
    private List<Photo> notePhotoWithClientToDelete = new ArrayList<>();

    /**
     * Disables dismissal on touches outside the window so a tap beside the card does not close the
     * profile; setCanceledOnTouchOutside leaves the back key unaffected.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the window background transparent so only the layout's own card is drawn;
        // requireNonNull turns a missing dialog or window into an immediate exception rather than
        // a later null dereference.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        view = layoutInflater.inflate(R.layout.dialog_fragment_client, container, false);
        context = layoutInflater.getContext();
        // The writable database is opened even for migrated accounts; it is only used when
        // isDbMigrated is false.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        // Window animations default to on; when the user has switched them off the style is simply
        // not applied.
        boolean animateDialogs = sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true);
        if (animateDialogs) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }
        // Only used as a display label for totals and appointment prices; defaults to USD when
        // unset.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");
        alertDialogProgressCircle = Utils.createProgressCircle(context);

        imageFilterViewDeleteClient = view.findViewById(R.id.imageFilterViewDeleteClient);
        imageFilterViewClientPhoto = view.findViewById(R.id.imageFilterViewClientPhoto);
        imageFilterViewPhone = view.findViewById(R.id.imageFilterViewPhone);
        imageFilterViewSMS = view.findViewById(R.id.imageFilterViewSMS);
        imageFilterViewWhatsApp = view.findViewById(R.id.imageFilterViewWhatsApp);
        imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);
        imageFilterViewClientOnline = view.findViewById(R.id.imageFilterViewClientOnline);
        imageFilterViewChangePhoto = view.findViewById(R.id.imageFilterViewChangePhoto);
        imageFilterViewDeletePhoto = view.findViewById(R.id.imageFilterViewDeletePhoto);
        imageFilterViewMergeClient = view.findViewById(R.id.imageFilterViewMergeClient);
        constraintLayoutClientPhotoBackground = view.findViewById(R.id.constraintLayoutClientPhotoBackground);
        constraintLayoutClientPhoto = view.findViewById(R.id.constraintLayoutClientPhoto);
        textViewClientGroup = view.findViewById(R.id.textViewClientGroup);
        textViewClientName = view.findViewById(R.id.textViewClientName);
        textViewClientComment = view.findViewById(R.id.textViewClientComment);
        textViewEditContacts = view.findViewById(R.id.textViewEditContacts);
        textViewPayed = view.findViewById(R.id.textViewPayedForServices);
        textViewTips = view.findViewById(R.id.textViewTips);
        linearLayoutCompatAppointmentsHistory = view.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        linearLayoutCompatOnlineAppointments = view.findViewById(R.id.linearLayoutCompatOnlineAppointments);
        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // Keeps only non-null entity models. startAlertAppointmentsMiniSaloon appends fetched
        // notes, services and photos to this cached model and posts it back, so the loaded data is
        // reused the next time the history opens.
        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModel) {
                if (saloonMastersEntityModel != null) {
                    mSaloonMastersEntityModel = saloonMastersEntityModel;
                }
            }
        });

        // Each UserModel emission refreshes all five model fields. The two flags decide whether
        // the views are redrawn: once for the first emission, and once more for each emission that
        // follows a Firestore write which set reloadClient.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mNotesModel = userModel.getNotesModel();
                    mClientsModel = userModel.getClientsModel();
                    mSaloonModel = userModel.getSaloonModel();
                    mSaloonMastersModel = userModel.getSaloonMastersModel();
                    // Cleared before the call so later emissions do not redraw unless a write asks
                    // for it.
                    if (setClient) {
                        setClient = false;
                        setClient();
                    }
                    // Cleared first, so one write produces exactly one redraw even if several
                    // emissions follow it.
                    if (reloadClient) {
                        reloadClient = false;
                        setClient();
                    }
                }
            }
        });


        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        // Caches the latest ReloadModel so handlers can set a flag on it and post the same object
        // back through setReloadModel.
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), new Observer<ReloadModel>() {
            @Override
            public void onChanged(ReloadModel reloadModel) {
                if (reloadModel != null) {
                    mReloadModel = reloadModel;
                }
            }
        });

        // Receives the crop result and extracts the output Uri with UCrop.getOutput; the upload
        // runs only when both the result and its Intent data are present.
        ActivityResultLauncher<Intent> uCropOutputMasterPhoto = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result != null && result.getData() != null) {
                    Uri resultUri = UCrop.getOutput(result.getData());
                    uploadPersonalClientPhoto(resultUri);
                }
            }
        });

        // GetContent yields the picked content Uri, or null when nothing is picked, which is
        // ignored. The picked image goes to the crop screen through an Intent built by
        // Utils.startUCrop; an exception while building or launching it shows the crop error toast
        // instead of crashing.
        ActivityResultLauncher<String> pickPhoto = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri result) {
                if (result != null) {
                    try {
                        Intent uCropIntent = Utils.startUCrop(context, result, 100, 1f, 1f, 960, 960);
                        uCropOutputMasterPhoto.launch(uCropIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, context.getString(R.string.toast_ucrop_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        imageFilterViewDeletePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guard repeated in nearly every click handler: a tap less than
                // Utils.TIME_BUTTON_CLICK_PREVENT milliseconds after the last accepted tap is
                // dropped, otherwise the time is recorded and the action runs. This keeps a double
                // tap from opening two dialogs or starting two writes.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Opens a confirmation first; no data changes until Yes is pressed.
                startAlertDeletePhoto();
            }
        });

        imageFilterViewChangePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Needs a signed-in master with an active subscription; each missing condition
                // shows its own toast, and a null mMasterModel ignores the tap without feedback.
                if (mMasterModel != null) {
                    if (mMasterModel.isAuth()) {
                        if (mMasterModel.isSubsActive()) {
                            // Records the current pair before picking, so
                            // uploadPersonalClientPhoto can delete it only after the new photo is
                            // stored in the client record.
                            oldPhotoPath = clientProfile.getClient().getPhotoPath();
                            oldThumbnailPath = clientProfile.getClient().getThumbnailPath();
                            pickPhoto.launch("image/*");
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_subscription_required), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.auth_please), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        imageFilterViewDeleteClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Opens the delete confirmation; the network and subscription checks happen only
                // when Yes is pressed.
                startAlertDeleteClient();
            }
        });

        imageFilterViewMergeClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Opens the client picker for merging; nothing is written until a candidate is
                // confirmed.
                startAlertMergeClient();
            }
        });

        textViewClientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Name, comment and group are edited together in one dialog, also reachable from
                // the comment line and an empty photo.
                startAlertClientNameCommentGroup();
            }
        });

        constraintLayoutClientPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Photo tap has three outcomes: the full photo from the client's own account when
                // getFirestoreClient has set one, otherwise the personal photo if a path is
                // stored, otherwise the edit dialog for name, comment and group.
                if (firestorePhotoPath.length() > 0) {
                    List<String> photoPathList = Collections.singletonList(firestorePhotoPath);
                    // StfalconImageViewer shows the list full screen; a single-element list means
                    // just this image, loaded by Picasso into the viewer's ImageView.
                    new StfalconImageViewer.Builder<>(getContext(), photoPathList, new ImageLoader<String>() {
                        @Override
                        public void loadImage(ImageView imageView, String image) {
                            Picasso.get().load(image).into(imageView);
                        }
                    }).withHiddenStatusBar(false).show();
                } else {
                    if (clientProfile.getClient().getPhotoPath().length() > 0) {
                        // The stored path already ends in the ?alt=media&token= query saved at
                        // upload, so appending it to the encoded folder prefix yields a complete
                        // download URL.
                        List<String> photoPathList = Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-photo%2F" + clientProfile.getClient().getPhotoPath());
                        new StfalconImageViewer.Builder<>(getContext(), photoPathList, new ImageLoader<String>() {
                            @Override
                            public void loadImage(ImageView imageView, String image) {
                                Picasso.get().load(image).into(imageView);
                            }
                        }).withHiddenStatusBar(false).show();
                    } else {
                        startAlertClientNameCommentGroup();
                    }
                }
            }
        });

        textViewClientComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertClientNameCommentGroup();
            }
        });

        textViewEditContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertClientContacts();
            }
        });

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // setClient only dims the contact icons when a field is empty; taps still reach
                // the Utils helpers, which receive the stored values unchanged.
                Utils.phoneCall(clientProfile.getClient().getPhoneNumber(), context);
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startSMS(clientProfile.getClient().getPhoneNumber(), context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Reads the message template flag on every tap, defaulting to false, and passes it
                // through to Utils.startWhatsApp.
                boolean version = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version",
                        false);
                Utils.startWhatsApp(clientProfile.getClient().getPhoneNumber(), context, version);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startViber(clientProfile.getClient().getPhoneNumber(), "", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Gets both the phone number and the handle, which matches setClient keeping this
                // icon bright when either value is present.
                Utils.startTelegram(clientProfile.getClient().getPhoneNumber(),
                        clientProfile.getClient().getTelegram(), "", context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startFacebook(clientProfile.getClient().getFacebook(), "", context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startInstagram(clientProfile.getClient().getInstagram(), "", context);
            }
        });

        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // A master in a saloon (non-empty saloon id) sees the in-place history built from
                // all saloon masters' data. A null or empty saloon id instead sends a navigation
                // request to the appointments history screen for this client.
                if (mMasterModel.getSaloonId() != null) {
                    if (mMasterModel.getSaloonId().length() > 0) {
                        startAlertAppointmentsMiniSaloon();
                    } else {
                        // After Utils.FRAGMENT_NAVIGATION_DELAY the request flag and client id are
                        // set on the cached ReloadModel, posted to sharedReload and the dialog
                        // dismissed, all in one runnable so the request and the dismissal happen
                        // together.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mReloadModel.setNavigateToAppointmentsHistory(true);
                                mReloadModel.setAppointmentsHistoryClientId(clientId);
                                sharedReload.setReloadModel(mReloadModel);
                                dismiss();
                            }
                        }, Utils.FRAGMENT_NAVIGATION_DELAY);
                    }
                } else {
                    // Same navigation request when the master has no saloon id at all.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mReloadModel.setNavigateToAppointmentsHistory(true);
                            mReloadModel.setAppointmentsHistoryClientId(clientId);
                            sharedReload.setReloadModel(mReloadModel);
                            dismiss();
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                }
            }
        });

        linearLayoutCompatOnlineAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Opens the invite code and online-booking pause controls for this client.
                startAlertOnlineAppointments();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the full-width, content-height window layout is reapplied each
        // time the dialog returns to the foreground.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Loads the profile for clientId and fills the views. Migrated accounts build it from the
     * cached Firestore models through MigratedHelper, legacy ones from SQLite. It runs on the
     * first UserModel emission, again when reloadClient is set, and directly after legacy edits
     * and merges.
     */
    private void setClient() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing argument leaves clientId at 0, which the check below turns into an
            // immediate dismiss.
            clientId = arguments.getInt("clientId", 0);
        }

        if (clientId > 0) {
            // Migrated profiles need the client list, the group list and the month notes together.
            // If any is not loaded yet, MainActivity is asked to start its listeners and the
            // dialog closes rather than show a partial profile.
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel.getClientsMigrated().getClients() != null
                        && mClientsModel.getClientsMigrated().getGroups() != null
                        && mNotesModel.getMonthNotesMigrated() != null) {
                    clientProfile = MigratedHelper.getClientProfile(clientId, mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups(), mNotesModel.getMonthNotesMigrated());
                } else {
                    ((MainActivity) requireActivity()).startMigratedListeners();
                    dismiss();
                    return;
                }
            } else {
                // Legacy path: the whole profile, including the payment and tips totals used
                // below, comes from SQLiteHelper.
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
            }
            textViewClientName.setText(clientProfile.getClient().getName());
            // The group's colour picks both the chip background and the ring behind the photo
            // through Utils lookups; the group name goes through Utils.getClientGroupName before
            // display.
            textViewClientGroup.setText(Utils.getClientGroupName(clientProfile.getClient().getClientGroup().getName(), context));
            textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(clientProfile.getClient().getClientGroup().getColor())));
            constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(clientProfile.getClient().getClientGroup().getColor())));
            // Resets the spinner choice to the stored group, so the edit dialog opens on the
            // current group after each redraw.
            selectedClientGroupId = clientProfile.getClient().getGroupId();
            // The comment line is hidden entirely when empty rather than shown blank.
            if (clientProfile.getClient().getComment().length() > 0) {
                textViewClientComment.setText(clientProfile.getClient().getComment());
                textViewClientComment.setVisibility(View.VISIBLE);
            } else {
                textViewClientComment.setVisibility(View.GONE);
            }

            clientFirestoreId = clientProfile.getClient().getFirestoreId();
            // A client linked to an account gets the online badge and loses both photo buttons;
            // its picture comes from getFirestoreClient, which may still fall back to the personal
            // thumbnail.
            if (clientProfile.getClient().getFirestoreId().length() > 0) {
                imageFilterViewClientOnline.setVisibility(View.VISIBLE);
                imageFilterViewDeletePhoto.setVisibility(View.GONE);
                imageFilterViewChangePhoto.setVisibility(View.GONE);
                getFirestoreClient(clientProfile.getClient().getFirestoreId());
            } else {
                // Unlinked client: the personal thumbnail is loaded when stored; otherwise only
                // the delete button is hidden, and change stays available.
                if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                    Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
                } else {
                    imageFilterViewDeletePhoto.setVisibility(View.GONE);
                }
            }

            // Phone-based icons dim to 0.2 alpha when the number is empty; Telegram stays at full
            // alpha if either the number or the handle exists. Example: no number and handle "abc"
            // leaves Telegram at 1 and the other four at 0.2. Every branch sets alpha explicitly,
            // so a redraw after editing contacts restores full opacity.
            if (clientProfile.getClient().getPhoneNumber().length() == 0) {
                imageFilterViewPhone.setAlpha(0.2f);
                imageFilterViewSMS.setAlpha(0.2f);
                imageFilterViewWhatsApp.setAlpha(0.2f);
                imageFilterViewViber.setAlpha(0.2f);
                if (clientProfile.getClient().getTelegram().length() == 0) {
                    imageFilterViewTelegram.setAlpha(0.2f);
                } else {
                    imageFilterViewTelegram.setAlpha(1f);
                }
            } else {
                imageFilterViewPhone.setAlpha(1f);
                imageFilterViewSMS.setAlpha(1f);
                imageFilterViewWhatsApp.setAlpha(1f);
                imageFilterViewViber.setAlpha(1f);
                imageFilterViewTelegram.setAlpha(1f);
            }

            // Facebook and Instagram depend only on their own fields, not on the phone number.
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

            // Totals come from the profile built above and are shown as the currency label from
            // Utils.getCurrency, a space, then the amount through Utils.getThousandFormat.
            String payedText = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(clientProfile.getPayed());
            textViewPayed.setText(payedText);

            String tipsText = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(clientProfile.getTips());
            textViewTips.setText(tipsText);
        } else {
            // No usable client id: close at once.
            dismiss();
        }
    }

    /**
     * Shows this client's appointments with every master of the saloon. It completes the shared
     * entity cache step by step: month notes first, then services and photos together, each time
     * querying only masters not yet in the cached list, appending the results and posting the
     * model back. Once the needed lists are complete, MigratedHelper.getSaloonAppointmentsHistory
     * builds the list, which is sorted newest first. The dialog opens at once and the adapter is
     * filled whenever data arrives.
     */
    private void startAlertAppointmentsMiniSaloon() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View viewDialog = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);

        TextView textViewNoAppointments = viewDialog.findViewById(R.id.textViewNoAppointments);
        RecyclerView recyclerViewAppointments = viewDialog.findViewById(R.id.recyclerViewAppointments);
        AppCompatButton appCompatButtonOk = viewDialog.findViewById(R.id.appCompatButtonOk);

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter gets the currency label for price display; its click listeners are attached
        // after the dialog is shown.
        SaloonAppointmentAdapter appointmentAdapter = new SaloonAppointmentAdapter(currency);
        recyclerViewAppointments.setAdapter(appointmentAdapter);

        // Completeness is judged by counts alone: each list needs at least as many entries as
        // there are saloon masters. Example: 3 masters with 3 note sets but only 2 service sets
        // skips this branch.
        if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size()
                && mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()
                && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
            //has all appointments
            List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, mMasterModel.getId(),
                    mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
            // Sorts newest first: Long.compare with o2 before o1 reverses the natural order, so
            // timestamps 100 and 200 come out as 200, 100.
            saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                @Override
                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                }
            });
            // An empty history shows the placeholder text instead of the list.
            if (saloonAppointments.size() == 0) {
                textViewNoAppointments.setVisibility(View.VISIBLE);
                recyclerViewAppointments.setVisibility(View.GONE);
            } else {
                textViewNoAppointments.setVisibility(View.GONE);
                recyclerViewAppointments.setVisibility(View.VISIBLE);
            }
            appointmentAdapter.setAppointments(saloonAppointments);
        } else {
            // Collects saloon masters that have no SaloonMasterNotes entry yet. The inner loop
            // checks all cached entries, so with masters m1, m2, m3 and notes cached for m1 and m3
            // the result is [m2].
            List<String> masterIdsMonthNotes = new ArrayList<>();
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean master = false;
                for (int k = 0; k < mSaloonMastersEntityModel.getMonthNotes().size(); k++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(k).getMasterId())) {
                        master = true;
                    }
                }
                if (!master) {
                    masterIdsMonthNotes.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }
            // When every master already has notes, the else branch further down goes straight to
            // the services step.
            if (masterIdsMonthNotes.size() > 0) {
                //month notes of some masters are not loaded yet
                reads = 1;
                // reads starts at 1 here and each returned document adds one, so 4 documents add 5
                // to the stored counter. The collection-group query covers every collection named
                // notes, filtered to the masters still missing.
                firebaseFirestore.collectionGroup("notes").whereIn("masterId", masterIdsMonthNotes).get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    // An empty result is processed too: each requested master
                                    // gets an empty entry, so the next open skips the query.
                                    if (task.getResult() != null) {
                                        List<SaloonMasterNotes> saloonMastersMonthNotes = new ArrayList<>();
                                        List<MonthNotesMigrated> monthNotes = new ArrayList<>();
                                        int i = 0;
                                        // i counts every returned document, including ones dropped
                                        // below because masterId or notes did not map.
                                        for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                            MonthNotesMigrated notes = documentSnapshot.toObject(MonthNotesMigrated.class);
                                            if (notes.getMasterId() != null && notes.getNotes() != null) {
                                                monthNotes.add(notes);
                                            }
                                            i++;
                                        }
                                        // One SaloonMasterNotes is added per requested master,
                                        // holding only the month documents whose masterId matches;
                                        // the master's name is looked up in the saloon list and
                                        // stays empty if the id is not there.
                                        for (int k = 0; k < masterIdsMonthNotes.size(); k++) {
                                            String masterName = "";
                                            for (int m = 0; m < mSaloonMastersModel.getSaloonMasters().size(); m++) {
                                                if (mSaloonMastersModel.getSaloonMasters().get(m).getId().equals(masterIdsMonthNotes.get(k))) {
                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(m).getName();
                                                }
                                            }
                                            List<MonthNotesMigrated> masterNotes = new ArrayList<>();
                                            for (int m = 0; m < monthNotes.size(); m++) {
                                                if (monthNotes.get(m).getMasterId().equals(masterIdsMonthNotes.get(k))) {
                                                    masterNotes.add(monthNotes.get(m));
                                                }
                                            }
                                            saloonMastersMonthNotes.add(new SaloonMasterNotes(masterIdsMonthNotes.get(k), masterName, masterNotes));
                                        }
                                        // The fetched entries are appended to the cached list
                                        // itself and the same model is posted back, so other
                                        // observers of sharedSaloonMastersEntity see them and the
                                        // next history open skips these masters.
                                        List<SaloonMasterNotes> monthNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                        monthNotesList.addAll(saloonMastersMonthNotes);
                                        mSaloonMastersEntityModel.setMonthNotes(monthNotesList);
                                        sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                        reads = reads + i;
                                        // Adds this query's tally to the stored read counter.
                                        int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads + reads).apply();

                                        // With notes now complete, the history can be built here
                                        // only if services are complete too; otherwise a second
                                        // query fetches them.
                                        if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                                            //has services
                                            List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, mMasterModel.getId(),
                                                    mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                            saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                @Override
                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                }
                                            });
                                            if (saloonAppointments.size() == 0) {
                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                recyclerViewAppointments.setVisibility(View.GONE);
                                            } else {
                                                textViewNoAppointments.setVisibility(View.GONE);
                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                            }
                                            appointmentAdapter.setAppointments(saloonAppointments);
                                        } else {
                                            // Masters without a SaloonMasterServices entry are
                                            // queried; photos are fetched in the same query for
                                            // those masters, and the photo count is not checked on
                                            // its own.
                                            List<String> masterIdsServices = new ArrayList<>();
                                            for (int m = 0; m < mSaloonMastersModel.getSaloonMasters().size(); m++) {
                                                boolean masterServices = false;
                                                for (int p = 0; p < mSaloonMastersEntityModel.getServices().size(); p++) {
                                                    if (mSaloonMastersModel.getSaloonMasters().get(m).getId()
                                                            .equals(mSaloonMastersEntityModel.getServices().get(p).getMasterId())) {
                                                        masterServices = true;
                                                    }
                                                }
                                                if (!masterServices) {
                                                    masterIdsServices.add(mSaloonMastersModel.getSaloonMasters().get(m).getId());
                                                }
                                            }

                                            // The type filter keeps only the services and photos
                                            // documents from the collection group named database.
                                            List<String> typeList = new ArrayList<>();
                                            typeList.add("services");
                                            typeList.add("photos");
                                            // The tally restarts at 1, so this query's reads are
                                            // counted separately from the notes reads already
                                            // stored.
                                            reads = 1;
                                            firebaseFirestore.collectionGroup("database").whereIn("masterId", masterIdsServices).whereIn("type", typeList).get()
                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onComplete(Task<QuerySnapshot> task) {
                                                            if (task.isSuccessful()) {
                                                                // Unlike the notes query, an empty result here goes
                                                                // to the error branch and leaves the cache
                                                                // unchanged.
                                                                if (!task.getResult().isEmpty()) {
                                                                    List<SaloonMasterServices> saloonMasterServices = new ArrayList<>();
                                                                    List<SaloonMasterPhotos> saloonMasterPhotos = new ArrayList<>();
                                                                    int i = 0;
                                                                    // Each document is routed by its type field; one
                                                                    // with another or no type is still counted in i but
                                                                    // adds nothing.
                                                                    for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                                        String type = documentSnapshot.getString("type");
                                                                        if (type != null) {
                                                                            if (type.equals("services")) {
                                                                                ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                                                // A services document is kept only when masterId,
                                                                                // services and selectedServices all mapped to
                                                                                // non-null values.
                                                                                if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null
                                                                                        && servicesMigrated.getSelectedServices() != null) {
                                                                                    String masterName = "";
                                                                                    for (int m = 0; m < mSaloonMastersModel.getSaloonMasters().size(); m++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(m).getId().equals(servicesMigrated.getMasterId())) {
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(m).getName();
                                                                                        }
                                                                                    }
                                                                                    saloonMasterServices.add(new SaloonMasterServices(servicesMigrated.getMasterId(), masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                                                }
                                                                            } else if (type.equals("photos")) {
                                                                                PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                                                if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                    String masterName = "";
                                                                                    for (int m = 0; m < mSaloonMastersModel.getSaloonMasters().size(); m++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(m).getId().equals(photosMigrated.getMasterId())) {
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(m).getName();
                                                                                        }
                                                                                    }
                                                                                    saloonMasterPhotos.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), masterName, photosMigrated.getPhotos()));
                                                                                }
                                                                            }
                                                                        }
                                                                        i++;
                                                                    }
                                                                    // Services and photos are appended to the cached
                                                                    // lists and the model is posted back once, after
                                                                    // both lists are updated.
                                                                    List<SaloonMasterServices> servicesList = mSaloonMastersEntityModel.getServices();
                                                                    servicesList.addAll(saloonMasterServices);
                                                                    mSaloonMastersEntityModel.setServices(servicesList);

                                                                    List<SaloonMasterPhotos> photosList = mSaloonMastersEntityModel.getPhotos();
                                                                    photosList.addAll(saloonMasterPhotos);
                                                                    mSaloonMastersEntityModel.setPhotos(photosList);

                                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                                                    reads = reads + i;
                                                                    int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads + reads).apply();

                                                                    // The cache now holds notes, services and photos for
                                                                    // every queried master, so the history is built from
                                                                    // it.
                                                                    List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, mMasterModel.getId(),
                                                                            mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                                                    saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                                        @Override
                                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                                        }
                                                                    });
                                                                    if (saloonAppointments.size() == 0) {
                                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                                    } else {
                                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                    }
                                                                    appointmentAdapter.setAppointments(saloonAppointments);
                                                                } else {
                                                                    // A successful but empty result carries no
                                                                    // exception, so only the toast appears.
                                                                    if (task.getException() != null) {
                                                                        Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                                                    }
                                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                                }
                                                            } else {
                                                                if (task.getException() != null) {
                                                                    Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                                                }
                                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                        }
                                    } else {
                                        if (task.getException() != null) {
                                            Log.d("FS", "load notes error: " + task.getException().getMessage());
                                        }
                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    if (task.getException() != null) {
                                        Log.d("FS", "load notes error: " + task.getException().getMessage());
                                    }
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else {
                // Notes are already complete, so only the services step may be needed; the
                // branches below mirror the nested ones in the notes callback.
                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                    //has services
                    List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, mMasterModel.getId(),
                            mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                    saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                        }
                    });
                    if (saloonAppointments.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                    } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                    }
                    appointmentAdapter.setAppointments(saloonAppointments);
                } else {
                    // Same scan as in the notes callback: masters with no cached services entry.
                    List<String> masterIdsServices = new ArrayList<>();
                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        boolean masterServices = false;
                        for (int k = 0; k < mSaloonMastersEntityModel.getServices().size(); k++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId()
                                    .equals(mSaloonMastersEntityModel.getServices().get(k).getMasterId())) {
                                masterServices = true;
                            }
                        }
                        if (!masterServices) {
                            masterIdsServices.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                        }
                    }

                    List<String> typeList = new ArrayList<>();
                    typeList.add("services");
                    typeList.add("photos");
                    reads = 1;
                    // Same services and photos query as above, started directly because no notes
                    // were missing.
                    firebaseFirestore.collectionGroup("database").whereIn("masterId", masterIdsServices).whereIn("type", typeList).get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        if (!task.getResult().isEmpty()) {
                                            List<SaloonMasterServices> saloonMasterServices = new ArrayList<>();
                                            List<SaloonMasterPhotos> saloonMasterPhotos = new ArrayList<>();
                                            int i = 0;
                                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                String type = documentSnapshot.getString("type");
                                                if (type != null) {
                                                    if (type.equals("services")) {
                                                        ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                        if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null
                                                                && servicesMigrated.getSelectedServices() != null) {
                                                            String masterName = "";
                                                            for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {
                                                                if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(servicesMigrated.getMasterId())) {
                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();
                                                                }
                                                            }
                                                            saloonMasterServices.add(new SaloonMasterServices(servicesMigrated.getMasterId(), masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                        }
                                                    } else if (type.equals("photos")) {
                                                        PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                        if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                            String masterName = "";
                                                            for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {
                                                                if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(photosMigrated.getMasterId())) {
                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();
                                                                }
                                                            }
                                                            saloonMasterPhotos.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), masterName, photosMigrated.getPhotos()));
                                                        }
                                                    }
                                                }
                                                i++;
                                            }
                                            // Appended and posted back in the same way as in the
                                            // nested branch.
                                            List<SaloonMasterServices> servicesList = mSaloonMastersEntityModel.getServices();
                                            servicesList.addAll(saloonMasterServices);
                                            mSaloonMastersEntityModel.setServices(servicesList);

                                            List<SaloonMasterPhotos> photosList = mSaloonMastersEntityModel.getPhotos();
                                            photosList.addAll(saloonMasterPhotos);
                                            mSaloonMastersEntityModel.setPhotos(photosList);

                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                            reads = reads + i;
                                            int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads + reads).apply();

                                            List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, mMasterModel.getId(),
                                                    mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                            saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                @Override
                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                }
                                            });
                                            if (saloonAppointments.size() == 0) {
                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                recyclerViewAppointments.setVisibility(View.GONE);
                                            } else {
                                                textViewNoAppointments.setVisibility(View.GONE);
                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                            }
                                            appointmentAdapter.setAppointments(saloonAppointments);
                                        } else {
                                            if (task.getException() != null) {
                                                Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                            }
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        if (task.getException() != null) {
                                            Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                        }
                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        }

        // The dialog is created and shown right after any query starts; the callbacks capture
        // these local views and fill them when the data arrives.
        alertDialogBuilder.setView(viewDialog);
        alertDialogAppointmentsMini = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAppointmentsMini.show();

        appointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onCommentClick(String comment) {
                // The child dialog listeners use a fixed 200 ms guard instead of
                // Utils.TIME_BUTTON_CLICK_PREVENT, while sharing the same timestamp.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Shows the appointment comment read-only in its own small dialog.
                AlertDialog.Builder alertDialogCommentBuilder = new AlertDialog.Builder(context);
                View viewCommentDialog = getLayoutInflater().inflate(R.layout.dialog_comment, null);

                TextView textViewComment = viewCommentDialog.findViewById(R.id.textViewComment);
                textViewComment.setText(comment);

                alertDialogCommentBuilder.setView(viewCommentDialog);
                alertDialogComment = alertDialogCommentBuilder.create();
                Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogComment.show();
            }
        });

        appointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoClick(List<Photo> photos) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Always opens the pager at the first photo of the appointment.
                startAlertPhoto(0, photos);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogAppointmentsMini.dismiss();
            }
        });
    }

    /**
     * Shows a list of note photos in a horizontal pager that starts at photoPosition, with
     * neighbouring pages partly visible and scaled down; tapping a page opens that photo full
     * screen from the note-photo folder.
     */
    private void startAlertPhoto(int photoPosition, List<Photo> photos) {
        AlertDialog.Builder alertDialogPhotoBuilder = new AlertDialog.Builder(context);
        View viewPhotoDialog = getLayoutInflater().inflate(R.layout.dialog_photo, null);
        ViewPager2 viewPagerPhoto = viewPhotoDialog.findViewById(R.id.viewPagerPhoto);
        PhotoViewPagerAdapter viewPagerAdapter = new PhotoViewPagerAdapter(photos);
        viewPagerPhoto.setAdapter(viewPagerAdapter);
        // Two pages on each side stay laid out, and turning off clipping lets them draw into the
        // padding, so the neighbours peek in at the edges.
        viewPagerPhoto.setOffscreenPageLimit(2);
        viewPagerPhoto.setClipToPadding(false);
        viewPagerPhoto.setClipChildren(false);
        // ViewPager2's first child is its internal RecyclerView; turning off its overscroll stops
        // the edge glow.
        viewPagerPhoto.getChildAt(0).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // MarginPageTransformer adds 30 pixels between pages; both transformers run on every page
        // through the composite.
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // Height scales from 1.0 at the centre to 0.8 one page away: position 0 gives 0.8
                // + 1 × 0.2 = 1.0, position 0.5 gives 0.9, and position ±1 gives 0.8.
                float scaleFactor = 0.8f + (1 - Math.abs(position)) * 0.2f;
                page.setScaleY(scaleFactor);
            }
        });
        viewPagerPhoto.setPageTransformer(compositePageTransformer);
        // Jumps to the start page without animation.
        viewPagerPhoto.setCurrentItem(photoPosition, false);

        alertDialogPhotoBuilder.setView(viewPhotoDialog);
        alertDialogPhoto = alertDialogPhotoBuilder.create();
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();

        viewPagerAdapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String photoPath) {
                // photoPath must carry its ?alt=media&token= query for this to be a complete
                // download URL.
                List<String> photoPathList = Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/note-photo%2F" + photoPath);
                new StfalconImageViewer.Builder<>(getContext(), photoPathList, new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String image) {
                        Picasso.get().load(image).into(imageView);
                    }
                }).withHiddenStatusBar(false).show();
            }
        });
    }

    /**
     * Confirms, then removes the personal photo from the client record and deletes both Storage
     * files. Migrated accounts rewrite the client entry in a transaction and need the network;
     * legacy accounts call SQLiteHelper.deletePersonalClientPhoto. Either way, success resets the
     * avatar to the default icon, clears the paths in clientProfile and hides the delete button.
     */
    private void startAlertDeletePhoto() {
        AlertDialog.Builder alertDialogConfirmDeleteBuilder = new AlertDialog.Builder(context);
        View viewConfirmDeleteDialog = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        TextView textViewConfirmQuestion = viewConfirmDeleteDialog.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_photo));
        AppCompatButton appCompatButtonNo = viewConfirmDeleteDialog.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = viewConfirmDeleteDialog.findViewById(R.id.appCompatButtonYes);

        alertDialogConfirmDeleteBuilder.setView(viewConfirmDeleteDialog);
        alertDialogConfirmDelete = alertDialogConfirmDeleteBuilder.create();
        Objects.requireNonNull(alertDialogConfirmDelete.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDelete.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation buttons use a 300 ms guard on the shared timestamp.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogConfirmDelete.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // The confirmation closes before the write starts, so Yes cannot be pressed twice.
                alertDialogConfirmDelete.dismiss();

                if (mMasterModel.isDbMigrated()) {
                    // Only the Firestore path checks the network here; the SQLite path runs
                    // offline.
                    if (Utils.isNetworkAvailable(context)) {
                        showLoading();
                        DocumentReference documentReference = firebaseFirestore.collection("masters")
                                .document(mMasterModel.getId())
                                .collection("database")
                                .document("clients");
                        // The clients document is read inside the transaction, so Firestore reruns
                        // the function if the document changes before commit and the update is
                        // based on fresh data, not the cached model.
                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                    @Nullable
                                    @Override
                                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                        DocumentSnapshot snapshot = transaction.get(documentReference);
                                        ClientsMigrated clientsMigrated = snapshot.toObject(ClientsMigrated.class);
                                        if (clientsMigrated != null) {
                                            List<ClientMigrated> clientList = clientsMigrated.getClients();
                                            for (int i = 0; i < clientList.size(); i++) {
                                                // The matching entry is replaced by a copy with J, K
                                                // and L set to empty strings and every other value
                                                // kept. Array elements cannot be changed in place,
                                                // so the old element is removed with arrayRemove and
                                                // the copy added with arrayUnion.
                                                if (clientList.get(i).getA() == clientId) {
                                                    ClientMigrated oldClientMigrated = clientList.get(i);
                                                    ClientMigrated newClientMigrated = new ClientMigrated();
                                                    newClientMigrated.setA(clientList.get(i).getA());
                                                    newClientMigrated.setB(clientList.get(i).getB());
                                                    newClientMigrated.setC(clientList.get(i).getC());
                                                    newClientMigrated.setD(clientList.get(i).getD());
                                                    newClientMigrated.setE(clientList.get(i).getE());
                                                    newClientMigrated.setF(clientList.get(i).getF());
                                                    newClientMigrated.setG(clientList.get(i).getG());
                                                    newClientMigrated.setH(clientList.get(i).getH());
                                                    newClientMigrated.setI(clientList.get(i).getI());
                                                    newClientMigrated.setJ("");
                                                    newClientMigrated.setK("");
                                                    newClientMigrated.setL("");
                                                    newClientMigrated.setM(clientList.get(i).isM());
                                                    transaction.update(documentReference, "clients", FieldValue.arrayRemove(oldClientMigrated));
                                                    transaction.update(documentReference, "clients", FieldValue.arrayUnion(newClientMigrated));
                                                }
                                            }
                                        }
                                        // With a missing document or no matching entry nothing is
                                        // written, and the success listener still runs.
                                        return null;
                                    }
                                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        Log.d("FS", "Transaction success!");
                                        hideLoading();
                                        // Counts one read and one write for this edit in the
                                        // stored statistics.
                                        int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads + 1).apply();
                                        int lastStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastStatWrites + 1).apply();
                                        imageFilterViewClientPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_account_circle_24));
                                        // deletePhotoFromStorage is given the current paths before
                                        // they are cleared; both must contain "?" because it cuts
                                        // them there.
                                        deletePhotoFromStorage(clientProfile.getClient().getPhotoPath(), clientProfile.getClient().getThumbnailPath());
                                        clientProfile.getClient().setPhotoPath("");
                                        clientProfile.getClient().setThumbnailPath("");
                                        imageFilterViewDeletePhoto.setVisibility(View.GONE);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d("FS", "Transaction failure.", e);
                                        hideLoading();
                                        Toast.makeText(context, context.getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                                    }
                                });
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Legacy path: SQLite clears the paths first, and Storage files are deleted
                    // only when that succeeds.
                    boolean isDeleted = SQLiteHelper.getInstance(context).deletePersonalClientPhoto(sqLiteDatabase, clientId);
                    if (isDeleted) {
                        imageFilterViewClientPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_account_circle_24));
                        deletePhotoFromStorage(clientProfile.getClient().getPhotoPath(), clientProfile.getClient().getThumbnailPath());
                        clientProfile.getClient().setPhotoPath("");
                        clientProfile.getClient().setThumbnailPath("");
                        imageFilterViewDeletePhoto.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Confirms, then deletes the client. Migrated accounts need an active type 2 subscription and
     * run one transaction over the clients, photos and services documents: the client entry is
     * replaced by a copy with setM(true) and J, K, L cleared, and its queue entries, note photos
     * and selected services are removed, with Storage files deleted after commit. Legacy accounts
     * call SQLiteHelper.deleteClient. Both paths require a network connection.
     */
    private void startAlertDeleteClient() {
        AlertDialog.Builder alertDialogConfirmDeleteClientBuilder = new AlertDialog.Builder(context);
        View viewConfirmDeleteClientDialog = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        TextView textViewConfirmQuestion = viewConfirmDeleteClientDialog.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_client));
        AppCompatButton appCompatButtonNo = viewConfirmDeleteClientDialog.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = viewConfirmDeleteClientDialog.findViewById(R.id.appCompatButtonYes);

        alertDialogConfirmDeleteClientBuilder.setView(viewConfirmDeleteClientDialog);
        alertDialogConfirmDeleteClient = alertDialogConfirmDeleteClientBuilder.create();
        Objects.requireNonNull(alertDialogConfirmDeleteClient.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDeleteClient.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogConfirmDeleteClient.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // The network check comes before the migrated/legacy split, so deleting from
                // SQLite also needs a connection.
                if (Utils.isNetworkAvailable(context)) {
                    if (mMasterModel.isDbMigrated()) {
                        // Migrated deletes need an active subscription of type 2; otherwise the
                        // no-subscription dialog opens over the still-open confirmation.
                        if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                            alertDialogConfirmDeleteClient.dismiss();
                            // Cleared before each delete so leftovers from an earlier attempt are
                            // not removed again after this commit.
                            clientPhotoPathToDelete = "";
                            clientThumbnailPathToDelete = "";
                            notePhotoWithClientToDelete = new ArrayList<>();
                            // Note ids come from the cached month notes before the transaction
                            // starts, since the transaction does not read note documents; photos
                            // and selected services are matched against these ids.
                            List<Integer> monthNoteIds = MigratedHelper.getNoteIds(clientId, mNotesModel.getMonthNotesMigrated());
                            showLoading();
                            DocumentReference documentReferenceClients = firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId())
                                    .collection("database")
                                    .document("clients");
                            DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId())
                                    .collection("database")
                                    .document("photos");
                            DocumentReference documentReferenceServices = firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId())
                                    .collection("database")
                                    .document("services");
                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                        @Nullable
                                        @Override
                                        public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                            // All three documents are read before any update, as
                                            // Firestore transactions require reads to come before
                                            // writes.
                                            DocumentSnapshot snapshotClients = transaction.get(documentReferenceClients);
                                            DocumentSnapshot snapshotPhotos = transaction.get(documentReferencePhotos);
                                            DocumentSnapshot snapshotServices = transaction.get(documentReferenceServices);
                                            ClientsMigrated clientsMigrated = snapshotClients.toObject(ClientsMigrated.class);
                                            PhotosMigrated photosMigrated = snapshotPhotos.toObject(PhotosMigrated.class);
                                            ServicesMigrated servicesMigrated = snapshotServices.toObject(ServicesMigrated.class);
                                            // If any of the three documents does not exist,
                                            // toObject returns null and nothing is written, though
                                            // the success listener still runs.
                                            if (clientsMigrated != null && photosMigrated != null && servicesMigrated != null) {
                                                List<ClientMigrated> clientList = clientsMigrated.getClients();
                                                for (int i = 0; i < clientList.size(); i++) {
                                                    if (clientList.get(i).getA() == clientId) {
                                                        ClientMigrated oldClientMigrated = clientList.get(i);
                                                        ClientMigrated newClientMigrated = new ClientMigrated();
                                                        newClientMigrated.setA(clientList.get(i).getA());
                                                        newClientMigrated.setB(clientList.get(i).getB());
                                                        newClientMigrated.setC(clientList.get(i).getC());
                                                        newClientMigrated.setD(clientList.get(i).getD());
                                                        newClientMigrated.setE(clientList.get(i).getE());
                                                        newClientMigrated.setF(clientList.get(i).getF());
                                                        newClientMigrated.setG(clientList.get(i).getG());
                                                        newClientMigrated.setH(clientList.get(i).getH());
                                                        newClientMigrated.setI(clientList.get(i).getI());
                                                        newClientMigrated.setJ("");
                                                        newClientMigrated.setK("");
                                                        newClientMigrated.setL("");
                                                        // Unlike the photo delete, which keeps isM, this
                                                        // copy passes true to setM, so the entry stays in
                                                        // the array with J, K and L emptied.
                                                        newClientMigrated.setM(true);

                                                        // The personal photo is queued for deletion only
                                                        // when J is non-empty; both paths are built as J
                                                        // plus the token query so deletePhoto can cut them
                                                        // at "?". Example: J "f00d" and K "t1" give
                                                        // "f00d?alt=media&token=t1".
                                                        if (clientList.get(i).getJ().length() > 0) {
                                                            clientPhotoPathToDelete = clientList.get(i).getJ() + "?alt=media&token=" + clientList.get(i).getK();
                                                            clientThumbnailPathToDelete = clientList.get(i).getJ() + "?alt=media&token=" + clientList.get(i).getL();
                                                        }

                                                        // Queue entries are matched by getB() against this
                                                        // client's getA().
                                                        List<QueueMigrated> clientQueue = new ArrayList<>();
                                                        for (int k = 0; k < clientsMigrated.getQueue().size(); k++) {
                                                            if (clientsMigrated.getQueue().get(k).getB() == clientList.get(i).getA()) {
                                                                clientQueue.add(clientsMigrated.getQueue().get(k));
                                                            }
                                                        }

                                                        // Note photos are selected by getB() against the
                                                        // note ids; each is also turned into a Photo whose
                                                        // paths are getC() plus the token query from getD()
                                                        // and getE(), ready for deletePhoto.
                                                        List<PhotoMigrated> photosToDeleteFields = new ArrayList<>();
                                                        for (int k = 0; k < photosMigrated.getPhotos().size(); k++) {
                                                            if (monthNoteIds.contains(photosMigrated.getPhotos().get(k).getB())) {
                                                                photosToDeleteFields.add(photosMigrated.getPhotos().get(k));
                                                                Photo photo = new Photo();
                                                                photo.setId(photosMigrated.getPhotos().get(k).getA());
                                                                photo.setNoteId(photosMigrated.getPhotos().get(k).getB());
                                                                photo.setPhotoPath(photosMigrated.getPhotos().get(k).getC() + "?alt=media&token=" + photosMigrated.getPhotos().get(k).getD());
                                                                photo.setThumbnailPath(photosMigrated.getPhotos().get(k).getC() + "?alt=media&token=" + photosMigrated.getPhotos().get(k).getE());
                                                                notePhotoWithClientToDelete.add(photo);
                                                            }
                                                        }
                                                        // toArray passes every matched element as varargs,
                                                        // so one update removes all of them.
                                                        transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(photosToDeleteFields.toArray()));


                                                        // Selected services are matched by getC() against
                                                        // the same note ids.
                                                        List<SelectedServiceMigrated> servicesToDeleteFields = new ArrayList<>();
                                                        for (int k = 0; k < servicesMigrated.getSelectedServices().size(); k++) {
                                                            if (monthNoteIds.contains(servicesMigrated.getSelectedServices().get(k).getC())) {
                                                                servicesToDeleteFields.add(servicesMigrated.getSelectedServices().get(k));
                                                            }
                                                        }
                                                        transaction.update(documentReferenceServices, "selectedServices", FieldValue.arrayRemove(servicesToDeleteFields.toArray()));

                                                        // One update removes the old client entry and its
                                                        // queue entries together; the next adds the
                                                        // replacement entry.
                                                        transaction.update(documentReferenceClients, "clients", FieldValue.arrayRemove(oldClientMigrated),
                                                                "queue", FieldValue.arrayRemove(clientQueue.toArray()));
                                                        transaction.update(documentReferenceClients, "clients", FieldValue.arrayUnion(newClientMigrated));
                                                    }
                                                }
                                            }
                                            return null;
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            Log.d("FS", "Transaction success!");
                                            hideLoading();
                                            // Statistics: 3 reads for the three documents and 4
                                            // writes, one per transaction.update call above.
                                            int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads + 3).apply();
                                            int lastStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastStatWrites + 4).apply();
                                            // Storage deletes run only after the commit, so a
                                            // failed transaction leaves every file in place.
                                            // Unlike the legacy path, no reload flag is posted
                                            // before the dialog closes.
                                            deletePhoto(notePhotoWithClientToDelete, clientPhotoPathToDelete, clientThumbnailPathToDelete);
                                            dismiss();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FS", "Transaction failure.", e);
                                            hideLoading();
                                            Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                        }
                                    });
                        } else {
                            startAlertNoSubscription();
                        }
                    } else {
                        alertDialogConfirmDeleteClient.dismiss();
                        // SQLiteHelper.deleteClient returns the note photos and personal photo
                        // paths, which are then deleted from Storage.
                        ClientDataToDelete clientDataToDelete = SQLiteHelper.getInstance(context).deleteClient(sqLiteDatabase, clientId);
                        deletePhoto(clientDataToDelete.getPhotos(), clientDataToDelete.getPhotoPath(), clientDataToDelete.getThumbnailPath());
                        // Posts the reload flag so screens showing the client list refresh.
                        mReloadModel.setReloadClients(true);
                        sharedReload.setReloadModel(mReloadModel);
                        dismiss();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Lets the user pick another client and fold it into this one. On a migrated account one batch
     * moves that client's notes whose getG() is empty and its queue entries to clientId, removes
     * its entry, and copies its account id when this client has none; after commit its personal
     * photo is deleted. Legacy accounts hand everything to SQLiteHelper.mergeClients. A search
     * field filters the candidate list.
     */
    private void startAlertMergeClient() {
        AlertDialog.Builder alertDialogMergeClientsBuilder = new AlertDialog.Builder(context);
        View viewMergeClientsDialog = getLayoutInflater().inflate(R.layout.dialog_merge_clients, null);
        AppCompatEditText appCompatEditTextName = viewMergeClientsDialog.findViewById(R.id.appCompatEditTextName);
        RecyclerView recyclerViewClientsToMerge = viewMergeClientsDialog.findViewById(R.id.recyclerViewClientsToMerge);

        alertDialogMergeClientsBuilder.setView(viewMergeClientsDialog);
        alertDialogMergeClients = alertDialogMergeClientsBuilder.create();
        Objects.requireNonNull(alertDialogMergeClients.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogMergeClients.show();

        List<ClientToNote> clientToMergeList = new ArrayList<>();

        if (mMasterModel.isDbMigrated()) {
            clientToMergeList = MigratedHelper.getClientsToMerge(clientId, mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups());
        } else {
            clientToMergeList = SQLiteHelper.getInstance(context).getClientsToMerge(clientId);
        }
        recyclerViewClientsToMerge.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Whether phone numbers show in the list follows the schedule preference, defaulting to
        // true.
        ClientToNoteAdapter clientToNoteAdapter = new ClientToNoteAdapter(sharedPreferencesSchedule.getBoolean("sp_schedule_show_client_phone_number",
                true));
        clientToNoteAdapter.setClients(clientToMergeList);
        recyclerViewClientsToMerge.setAdapter(clientToNoteAdapter);

        // Effectively final copy of the candidate list, needed because the anonymous TextWatcher
        // captures it.
        List<ClientToNote> finalClientToMergeList = clientToMergeList;
        appCompatEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A non-blank query filters the full list; a blank one, including spaces only,
                // restores it.
                if (editable.toString().trim().length() > 0) {
                    clientToNoteAdapter.filter(editable.toString().trim(), finalClientToMergeList);
                } else {
                    clientToNoteAdapter.setClients(finalClientToMergeList);
                }
            }
        });

        clientToNoteAdapter.setOnClientToNoteClickListener(new ClientToNoteAdapter.OnClientToNoteClickListener() {
            @Override
            public void onClientToNoteClick(int clientIdToMerge, String clientFirestoreIdToMerge, String clientName, String clientPhone) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                AlertDialog.Builder alertDialogConfirmMergeClientsBuilder = new AlertDialog.Builder(context);
                View viewConfirmMergeClientsDialog = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
                TextView textViewConfirmQuestion = viewConfirmMergeClientsDialog.findViewById(R.id.textViewConfirmQuestion);
                // The confirmation shows the candidate's name and phone above the question,
                // separated by a blank line.
                textViewConfirmQuestion.setText(clientName + "\n" + clientPhone + "\n\n" + context.getString(R.string.dialog_confirm_question_merge_clients));
                AppCompatButton appCompatButtonNo = viewConfirmMergeClientsDialog.findViewById(R.id.appCompatButtonNo);
                AppCompatButton appCompatButtonYes = viewConfirmMergeClientsDialog.findViewById(R.id.appCompatButtonYes);

                alertDialogConfirmMergeClientsBuilder.setView(viewConfirmMergeClientsDialog);
                alertDialogConfirmMergeClients = alertDialogConfirmMergeClientsBuilder.create();
                Objects.requireNonNull(alertDialogConfirmMergeClients.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogConfirmMergeClients.show();

                // The No button has no click guard and only closes the confirmation.
                appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialogConfirmMergeClients.dismiss();
                    }
                });

                appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        alertDialogConfirmMergeClients.dismiss();
                        // Migrated merges check the subscription first and the network second, the
                        // reverse of the delete flow.
                        if (mMasterModel.isDbMigrated()) {
                            if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                if (Utils.isNetworkAvailable(context)) {
                                    showLoading();
                                    clientPhotoPathToDelete = "";
                                    clientThumbnailPathToDelete = "";
                                    // A batch built from the cached models rather than a
                                    // transaction: all updates commit together or not at all.
                                    // arrayRemove only removes elements equal to the object
                                    // passed, so the cached objects must still match the stored
                                    // ones.
                                    WriteBatch batch = firebaseFirestore.batch();
                                    // Scans every cached month document at
                                    // masters/<id>/database/notes/notes/<month id>. Each note
                                    // whose getE() is the merged client and whose getG() is empty
                                    // is swapped for a copy with setE(clientId); notes with a
                                    // non-empty getG() are left as they are.
                                    for (int i = 0; i < mNotesModel.getMonthNotesMigrated().size(); i++) {
                                        for (int k = 0; k < mNotesModel.getMonthNotesMigrated().get(i).getNotes().size(); k++) {
                                            if (mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getE() == clientIdToMerge
                                                    && mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getG().length() == 0) {
                                                DocumentReference documentReference = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                                        .collection("database").document("notes").collection("notes")
                                                        .document(mNotesModel.getMonthNotesMigrated().get(i).getId());
                                                NoteMigrated newNoteMigrated = new NoteMigrated();
                                                newNoteMigrated.setA(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getA());
                                                newNoteMigrated.setB(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getB());
                                                newNoteMigrated.setC(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getC());
                                                newNoteMigrated.setD(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getD());
                                                newNoteMigrated.setE(clientId);
                                                newNoteMigrated.setF(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getF());
                                                newNoteMigrated.setG(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getG());
                                                newNoteMigrated.setH(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).isH());
                                                newNoteMigrated.setI(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getI());
                                                newNoteMigrated.setJ(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getJ());
                                                newNoteMigrated.setK(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getK());
                                                newNoteMigrated.setL(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getL());
                                                newNoteMigrated.setM(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getM());
                                                newNoteMigrated.setN(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k).getN());
                                                batch.update(documentReference, "notes", FieldValue.arrayRemove(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(k)));
                                                batch.update(documentReference, "notes", FieldValue.arrayUnion(newNoteMigrated));
                                            }
                                        }
                                    }
                                    // The merged client's entry is removed outright, and when it
                                    // has a personal photo (non-empty J) its paths are recorded
                                    // for deletion after commit.
                                    for (int i = 0; i < mClientsModel.getClientsMigrated().getClients().size(); i++) {
                                        if (mClientsModel.getClientsMigrated().getClients().get(i).getA() == clientIdToMerge) {
                                            if (mClientsModel.getClientsMigrated().getClients().get(i).getJ().length() > 0) {
                                                clientPhotoPathToDelete = mClientsModel.getClientsMigrated().getClients().get(i).getJ() + "?alt=media&token=" + mClientsModel.getClientsMigrated().getClients().get(i).getK();
                                                clientThumbnailPathToDelete = mClientsModel.getClientsMigrated().getClients().get(i).getJ() + "?alt=media&token=" + mClientsModel.getClientsMigrated().getClients().get(i).getL();
                                            }
                                            DocumentReference documentReference = firebaseFirestore.collection("masters")
                                                    .document(mMasterModel.getId())
                                                    .collection("database")
                                                    .document("clients");
                                            ClientMigrated clientMigrated = mClientsModel.getClientsMigrated().getClients().get(i);
                                            batch.update(documentReference, "clients", FieldValue.arrayRemove(clientMigrated));

                                        }
                                        // This client takes over the merged client's account id
                                        // through setC only when this client has none and the
                                        // other has one, so an existing link is never replaced.
                                        // Example: clientFirestoreId "" and
                                        // clientFirestoreIdToMerge "xyz" give a copy with C "xyz".
                                        if (mClientsModel.getClientsMigrated().getClients().get(i).getA() == clientId
                                                && clientFirestoreIdToMerge.length() > 0 && clientFirestoreId.length() == 0) {
                                            DocumentReference documentReference = firebaseFirestore.collection("masters")
                                                    .document(mMasterModel.getId())
                                                    .collection("database")
                                                    .document("clients");
                                            ClientMigrated oldClientMigrated = mClientsModel.getClientsMigrated().getClients().get(i);
                                            ClientMigrated newClientMigrated = new ClientMigrated();
                                            newClientMigrated.setA(mClientsModel.getClientsMigrated().getClients().get(i).getA());
                                            newClientMigrated.setB(mClientsModel.getClientsMigrated().getClients().get(i).getB());
                                            newClientMigrated.setC(clientFirestoreIdToMerge);
                                            newClientMigrated.setD(mClientsModel.getClientsMigrated().getClients().get(i).getD());
                                            newClientMigrated.setE(mClientsModel.getClientsMigrated().getClients().get(i).getE());
                                            newClientMigrated.setF(mClientsModel.getClientsMigrated().getClients().get(i).getF());
                                            newClientMigrated.setG(mClientsModel.getClientsMigrated().getClients().get(i).getG());
                                            newClientMigrated.setH(mClientsModel.getClientsMigrated().getClients().get(i).getH());
                                            newClientMigrated.setI(mClientsModel.getClientsMigrated().getClients().get(i).getI());
                                            newClientMigrated.setJ(mClientsModel.getClientsMigrated().getClients().get(i).getJ());
                                            newClientMigrated.setK(mClientsModel.getClientsMigrated().getClients().get(i).getK());
                                            newClientMigrated.setL(mClientsModel.getClientsMigrated().getClients().get(i).getL());
                                            newClientMigrated.setM(mClientsModel.getClientsMigrated().getClients().get(i).isM());
                                            batch.update(documentReference, "clients", FieldValue.arrayRemove(oldClientMigrated));
                                            batch.update(documentReference, "clients", FieldValue.arrayUnion(newClientMigrated));
                                        }
                                    }
                                    // Queue entries of the merged client are rewritten with
                                    // setB(clientId), keeping A and C.
                                    for (int i = 0; i < mClientsModel.getClientsMigrated().getQueue().size(); i++) {
                                        if (mClientsModel.getClientsMigrated().getQueue().get(i).getB() == clientIdToMerge) {
                                            DocumentReference documentReference = firebaseFirestore.collection("masters")
                                                    .document(mMasterModel.getId())
                                                    .collection("database")
                                                    .document("clients");
                                            QueueMigrated oldQueueMigrated = mClientsModel.getClientsMigrated().getQueue().get(i);
                                            QueueMigrated newQueueMigrated = new QueueMigrated();
                                            newQueueMigrated.setA(mClientsModel.getClientsMigrated().getQueue().get(i).getA());
                                            newQueueMigrated.setB(clientId);
                                            newQueueMigrated.setC(mClientsModel.getClientsMigrated().getQueue().get(i).getC());
                                            batch.update(documentReference, "queue", FieldValue.arrayRemove(oldQueueMigrated));
                                            batch.update(documentReference, "queue", FieldValue.arrayUnion(newQueueMigrated));
                                        }
                                    }

                                    batch.commit()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void unused) {
                                                    Log.d("FS", "write batch success!");
                                                    hideLoading();
                                                    // Only the merged client's personal photo is
                                                    // deleted; its note photos stay because the notes
                                                    // now belong to this client.
                                                    deletePhoto(new ArrayList<>(), clientPhotoPathToDelete, clientThumbnailPathToDelete);
                                                    // The profile stays open and redraws on the next
                                                    // UserModel emission; only the merge picker closes.
                                                    reloadClient = true;
                                                    alertDialogMergeClients.dismiss();
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    Log.d("FS", "write batch failure.", e);
                                                    hideLoading();
                                                    Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                startAlertNoSubscription();
                            }
                        } else {
                            // Legacy merge in SQLite; it returns the merged client's personal
                            // photo paths, deleted next, and the profile is redrawn at once with
                            // setClient.
                            ClientDataToDelete clientDataToDelete = SQLiteHelper.getInstance(context).mergeClients(sqLiteDatabase, clientId,
                                    clientIdToMerge, clientFirestoreId, clientFirestoreIdToMerge);
                            deletePhoto(new ArrayList<>(), clientDataToDelete.getPhotoPath(), clientDataToDelete.getThumbnailPath());
                            setClient();
                            mReloadModel.setReloadClients(true);
                            sharedReload.setReloadModel(mReloadModel);
                            alertDialogMergeClients.dismiss();
                        }
                    }
                });
            }
        });
    }

    /**
     * Tells the user the action needs a subscription; opened by the delete, merge and contacts
     * flows when a migrated account lacks an active type 2 subscription.
     */
    private void startAlertNoSubscription() {
        AlertDialog.Builder alertDialogNoSubscriptionBuilder = new AlertDialog.Builder(context);
        View viewNoSubscriptionDialog = getLayoutInflater().inflate(R.layout.dialog_no_subscription, null);
        AppCompatButton appCompatButtonOk = viewNoSubscriptionDialog.findViewById(R.id.appCompatButtonOk);

        alertDialogNoSubscriptionBuilder.setView(viewNoSubscriptionDialog);
        alertDialogNoOwnSubscription = alertDialogNoSubscriptionBuilder.create();
        Objects.requireNonNull(alertDialogNoOwnSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoOwnSubscription.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoOwnSubscription.dismiss();
            }
        });
    }

    /**
     * Fires independent Storage deletes for each note photo and thumbnail under note-photo/ and
     * note-thumbnail/, then for the client's personal pair when its photo path is non-empty. Each
     * path is cut at its last "?", turning "abc?alt=media&token=t1" into "abc"; a path without "?"
     * makes substring(0, -1) throw. Results are only logged and nothing waits for them.
     */
    private void deletePhoto(List<Photo> notePhotoListToDelete, String clientPhotoPathToDelete, String clientThumbnailPathToDelete) {
        for (int i = 0; i < notePhotoListToDelete.size(); i++) {
            String photoPath = notePhotoListToDelete.get(i).getPhotoPath().substring(0, notePhotoListToDelete.get(i).getPhotoPath().lastIndexOf("?"));

            storageReference.child("note-photo/" + photoPath).delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Log.d("FS", "deletePhoto onSuccess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("FS", "deletePhoto onFailure: " + e.getMessage());
                        }
                    });

            String thumbnailPath = notePhotoListToDelete.get(i).getThumbnailPath().substring(0, notePhotoListToDelete.get(i).getThumbnailPath().lastIndexOf("?"));

            storageReference.child("note-thumbnail/" + thumbnailPath).delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Log.d("FS", "deleteThumbnail onSuccess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("FS", "deleteThumbnail onFailure: " + e.getMessage());
                        }
                    });
        }
        // The client pair is keyed on the photo path alone; when it is non-empty the thumbnail
        // path must also contain "?".
        if (clientPhotoPathToDelete.length() > 0) {
            String photoPath = clientPhotoPathToDelete.substring(0, clientPhotoPathToDelete.lastIndexOf("?"));

            storageReference.child("personal-client-photo/" + photoPath).delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Log.d("FS", "delete client Photo onSuccess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("FS", "delete client Photo onFailure: " + e.getMessage());
                        }
                    });

            String thumbnailPath = clientThumbnailPathToDelete.substring(0, clientThumbnailPathToDelete.lastIndexOf("?"));

            storageReference.child("personal-client-thumbnail/" + thumbnailPath).delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Log.d("FS", "delete client Thumbnail onSuccess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("FS", "delete client Thumbnail onFailure: " + e.getMessage());
                        }
                    });
        }
    }

    /**
     * Edits name, comment and group in one dialog. The name is required, the comment may be empty,
     * and the group spinner works only with an active subscription. Migrated accounts update the
     * client entry in a transaction and redraw on the next UserModel emission; legacy ones update
     * SQLite, redraw at once and post a client-list reload.
     */
    private void startAlertClientNameCommentGroup() {
        AlertDialog.Builder alertDialogClientNameCommentGroupBuilder = new AlertDialog.Builder(context);
        View viewClientNameCommentGroupDialog = getLayoutInflater().inflate(R.layout.dialog_edit_client_name_comment_group, null);
        AppCompatEditText appCompatEditTextName = viewClientNameCommentGroupDialog.findViewById(R.id.appCompatEditTextName);
        AppCompatEditText appCompatEditTextClientComment = viewClientNameCommentGroupDialog.findViewById(R.id.appCompatEditTextClientComment);
        AppCompatSpinner appCompatSpinnerClientGroup = viewClientNameCommentGroupDialog.findViewById(R.id.appCompatSpinnerClientGroup);
        AppCompatButton appCompatButtonOk = viewClientNameCommentGroupDialog.findViewById(R.id.appCompatButtonOk);
        appCompatEditTextName.setText(clientProfile.getClient().getName());
        appCompatEditTextClientComment.setText(clientProfile.getClient().getComment());

        alertDialogClientNameCommentGroupBuilder.setView(viewClientNameCommentGroupDialog);
        alertDialogClientNameCommentGroup = alertDialogClientNameCommentGroupBuilder.create();
        Objects.requireNonNull(alertDialogClientNameCommentGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientNameCommentGroup.show();

        List<ClientGroup> clientGroupList = new ArrayList<>();
        if (mMasterModel.isDbMigrated()) {
            clientGroupList = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
        } else {
            clientGroupList = SQLiteHelper.getInstance(context).getClientGroups();
        }

        // Position defaults to 0, so a stored group id not in the list preselects the first group.
        // Example: groups with ids 5, 7, 9 and selectedClientGroupId 7 give position 1.
        int spinnerPosition = 0;
        SpinnerClientGroup[] spinnerClientGroup = new SpinnerClientGroup[clientGroupList.size()];
        for (int i = 0; i < clientGroupList.size(); i++) {
            spinnerClientGroup[i] = new SpinnerClientGroup();
            spinnerClientGroup[i].setId(clientGroupList.get(i).getId());
            spinnerClientGroup[i].setName(clientGroupList.get(i).getName());
            spinnerClientGroup[i].setColor(clientGroupList.get(i).getColor());
            if (selectedClientGroupId == clientGroupList.get(i).getId()) {
                spinnerPosition = i;
            }
        }

        SpinnerClientGroupAdapter adapter = new SpinnerClientGroupAdapter(context,
                android.R.layout.simple_spinner_dropdown_item, spinnerClientGroup);
        appCompatSpinnerClientGroup.setAdapter(adapter);
        appCompatSpinnerClientGroup.setSelection(spinnerPosition);


        // Without a subscription the spinner is locked on the current group; name and comment stay
        // editable.
        if (mMasterModel.isSubsActive()) {
            appCompatSpinnerClientGroup.setFocusable(true);
            appCompatSpinnerClientGroup.setEnabled(true);
            appCompatSpinnerClientGroup.setClickable(true);
        } else {
            appCompatSpinnerClientGroup.setFocusable(false);
            appCompatSpinnerClientGroup.setClickable(false);
            appCompatSpinnerClientGroup.setEnabled(false);
        }

        appCompatSpinnerClientGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Writes straight to the field; if the dialog is closed without saving, the next
                // setClient resets it to the stored group.
                selectedClientGroupId = spinnerClientGroup[i].getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // A blank name makes the tap do nothing and leaves the dialog open.
                if (appCompatEditTextName.getText() != null) {
                    if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                        String clientName = appCompatEditTextName.getText().toString().trim();
                        String clientComment = "";
                        if (appCompatEditTextClientComment.getText() != null) {
                            if (appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                clientComment = appCompatEditTextClientComment.getText().toString().trim();
                            }
                        }

                        // No subscription or network check on this path, unlike the contacts and
                        // delete flows.
                        if (mMasterModel.isDbMigrated()) {
                            showLoading();
                            DocumentReference documentReference = firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId())
                                    .collection("database")
                                    .document("clients");
                            // Effectively final copy for the transaction function.
                            String finalClientComment = clientComment;
                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                        @Nullable
                                        @Override
                                        public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                            // Re-reads the clients document in the transaction and
                                            // replaces the entry for clientId with a copy where
                                            // setB gets the selected group, setD the name and setF
                                            // the comment, other values kept.
                                            DocumentSnapshot snapshot = transaction.get(documentReference);
                                            ClientsMigrated clientsMigrated = snapshot.toObject(ClientsMigrated.class);
                                            if (clientsMigrated != null) {
                                                List<ClientMigrated> clientList = clientsMigrated.getClients();
                                                for (int i = 0; i < clientList.size(); i++) {
                                                    if (clientList.get(i).getA() == clientId) {
                                                        ClientMigrated oldClientMigrated = clientList.get(i);
                                                        ClientMigrated newClientMigrated = new ClientMigrated();
                                                        newClientMigrated.setA(clientList.get(i).getA());
                                                        newClientMigrated.setB(selectedClientGroupId);
                                                        newClientMigrated.setC(clientList.get(i).getC());
                                                        newClientMigrated.setD(clientName);
                                                        newClientMigrated.setE(clientList.get(i).getE());
                                                        newClientMigrated.setF(finalClientComment);
                                                        newClientMigrated.setG(clientList.get(i).getG());
                                                        newClientMigrated.setH(clientList.get(i).getH());
                                                        newClientMigrated.setI(clientList.get(i).getI());
                                                        newClientMigrated.setJ(clientList.get(i).getJ());
                                                        newClientMigrated.setK(clientList.get(i).getK());
                                                        newClientMigrated.setL(clientList.get(i).getL());
                                                        newClientMigrated.setM(clientList.get(i).isM());
                                                        transaction.update(documentReference, "clients", FieldValue.arrayRemove(oldClientMigrated));
                                                        transaction.update(documentReference, "clients", FieldValue.arrayUnion(newClientMigrated));
                                                    }
                                                }
                                            }
                                            return null;
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            Log.d("FS", "Transaction success!");
                                            hideLoading();
                                            // One read and two writes, matching the get and the
                                            // two updates.
                                            int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads + 1).apply();
                                            int lastStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastStatWrites + 2).apply();
                                            reloadClient = true;
                                            alertDialogClientNameCommentGroup.dismiss();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FS", "Transaction failure.", e);
                                            hideLoading();
                                            Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                        }
                                    });
                        } else {
                            // Legacy path redraws at once and also asks other screens to reload
                            // the client list.
                            boolean isUpdated = SQLiteHelper.getInstance(context).editClientNameCommentGroup(sqLiteDatabase, clientId,
                                    clientName, clientComment, selectedClientGroupId);
                            if (isUpdated) {
                                setClient();
                                mReloadModel.setReloadClients(true);
                                sharedReload.setReloadModel(mReloadModel);
                                alertDialogClientNameCommentGroup.dismiss();
                            } else {
                                Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Compresses the cropped image into a full-size and a thumbnail byte array through Utils,
     * uploads the full one under personal-client-photo/<uuid>, reads its download URL, then
     * uploads the thumbnail under personal-client-thumbnail/<same uuid> and reads that URL. Both
     * URLs are cut to "<uuid>?alt=media&token=<token>" and stored on the client, in Firestore by
     * transaction or in SQLite. On success the old pair is deleted; on a failed record update the
     * new pair is.
     */
    private void uploadPersonalClientPhoto(Uri uri) {
        byte[] array = Utils.getByteArrayMasterPhoto(context, uri, 70, 100000, 25000);
        byte[] thumbnailArray = Utils.getByteArrayMasterThumbnail(context, uri, 70, 200, 10000);

        // A null array from either Utils call means the image could not be read or compressed,
        // reported with the open-photo toast.
        if (array != null && thumbnailArray != null) {
            // Full photo and thumbnail share one random UUID as their file name, each in its own
            // folder, so the record needs one name plus two tokens.
            String photoFileName = UUID.randomUUID().toString();
            StorageReference storageReferenceNotePhotoPath = storageReference.child("personal-client-photo/" + photoFileName);
            StorageMetadata metadataNotePhotoPath = new StorageMetadata.Builder().setContentType("image/jpg").build();
            UploadTask uploadTask = storageReferenceNotePhotoPath.putBytes(array, metadataNotePhotoPath);
            // The upload shows the progress circle at once instead of through showLoading's delay.
            alertDialogProgressCircle.show();

            // The continuation runs whether or not the upload succeeded; it shows a toast on
            // failure and still returns the getDownloadUrl task, whose outcome the next listener
            // checks.
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (!task.isSuccessful()) {
                        if (task.getException() != null) {
                            Log.d("FS", "e: " + task.getException().toString());
                        }
                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    }
                    return storageReferenceNotePhotoPath.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (alertDialogProgressCircle != null) {
                        alertDialogProgressCircle.dismiss();
                    }
                    if (task.isSuccessful()) {
                        Uri downloadUri = task.getResult();

                        if (downloadUri != null) {
                            String fullPath = downloadUri.toString();
                            // The URL is cut from the UUID onward. Example:
                            // .../o/personal-client-photo%2Ff00d?alt=media&token=t1 gives
                            // photoPath "f00d?alt=media&token=t1".
                            String photoPath = fullPath.substring(fullPath.indexOf(photoFileName));
                            Log.d("FS", "photoPath: " + photoFileName);
                            int indexToken = photoPath.lastIndexOf("?alt=media&token=");
                            // The marker "?alt=media&token=" is 17 characters long, so adding 17
                            // to its index gives the token; in the example above, "t1".
                            String photoToken = photoPath.substring(indexToken + 17);

                            StorageReference storageReferenceNoteThumbnailPath = storageReference.child("personal-client-thumbnail/" + photoFileName);
                            StorageMetadata metadataThumbnailPhotoPath = new StorageMetadata.Builder().setContentType("image/jpg").build();
                            UploadTask uploadThumbnailTask = storageReferenceNoteThumbnailPath.putBytes(thumbnailArray, metadataThumbnailPhotoPath);
                            // Shown again for the thumbnail upload, since the first listener
                            // dismissed it.
                            alertDialogProgressCircle.show();

                            uploadThumbnailTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                @Override
                                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                    }
                                    return storageReferenceNoteThumbnailPath.getDownloadUrl();
                                }
                            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                    if (alertDialogProgressCircle != null) {
                                        alertDialogProgressCircle.dismiss();
                                    }
                                    if (task.isSuccessful()) {
                                        Uri downloadThumbnailUri = task.getResult();

                                        if (downloadThumbnailUri != null) {
                                            String fullThumbnailPath = downloadThumbnailUri.toString();
                                            // Same cut for the thumbnail URL; the UUID is shared,
                                            // so it also starts there.
                                            String thumbnailPath = fullThumbnailPath.substring(fullThumbnailPath.indexOf(photoFileName));
                                            Log.d("FS", "thumbnailPath: " + photoFileName);
                                            int indexThumbnailToken = thumbnailPath.lastIndexOf("?alt=media&token=");
                                            String thumbnailToken = thumbnailPath.substring(indexThumbnailToken + 17);

                                            if (mMasterModel.isDbMigrated()) {
                                                showLoading();
                                                DocumentReference documentReference = firebaseFirestore.collection("masters")
                                                        .document(mMasterModel.getId())
                                                        .collection("database")
                                                        .document("clients");
                                                // The transaction stores the new file name with setJ
                                                // and the two tokens with setK and setL, other
                                                // values kept.
                                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                            @Nullable
                                                            @Override
                                                            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                                DocumentSnapshot snapshot = transaction.get(documentReference);
                                                                ClientsMigrated clientsMigrated = snapshot.toObject(ClientsMigrated.class);
                                                                if (clientsMigrated != null) {
                                                                    List<ClientMigrated> clientList = clientsMigrated.getClients();
                                                                    for (int i = 0; i < clientList.size(); i++) {
                                                                        if (clientList.get(i).getA() == clientId) {
                                                                            ClientMigrated oldClientMigrated = clientList.get(i);
                                                                            ClientMigrated newClientMigrated = new ClientMigrated();
                                                                            newClientMigrated.setA(clientList.get(i).getA());
                                                                            newClientMigrated.setB(clientList.get(i).getB());
                                                                            newClientMigrated.setC(clientList.get(i).getC());
                                                                            newClientMigrated.setD(clientList.get(i).getD());
                                                                            newClientMigrated.setE(clientList.get(i).getE());
                                                                            newClientMigrated.setF(clientList.get(i).getF());
                                                                            newClientMigrated.setG(clientList.get(i).getG());
                                                                            newClientMigrated.setH(clientList.get(i).getH());
                                                                            newClientMigrated.setI(clientList.get(i).getI());
                                                                            newClientMigrated.setJ(photoFileName);
                                                                            newClientMigrated.setK(photoToken);
                                                                            newClientMigrated.setL(thumbnailToken);
                                                                            newClientMigrated.setM(clientList.get(i).isM());
                                                                            transaction.update(documentReference, "clients", FieldValue.arrayRemove(oldClientMigrated));
                                                                            transaction.update(documentReference, "clients", FieldValue.arrayUnion(newClientMigrated));
                                                                        }
                                                                    }
                                                                }
                                                                return null;
                                                            }
                                                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void unused) {
                                                                Log.d("FS", "Transaction success!");
                                                                hideLoading();
                                                                int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads + 1).apply();
                                                                int lastStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastStatWrites + 2).apply();
                                                                // clientProfile takes the new paths, and the avatar
                                                                // loads the full-size photo rather than the
                                                                // thumbnail.
                                                                clientProfile.getClient().setPhotoPath(photoPath);
                                                                clientProfile.getClient().setThumbnailPath(thumbnailPath);
                                                                Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-photo%2F" + photoPath).into(imageFilterViewClientPhoto);
                                                                // The replaced pair is deleted only when one
                                                                // existed; oldThumbnailPath is taken as paired with
                                                                // oldPhotoPath.
                                                                if (oldPhotoPath.length() > 0) {
                                                                    deletePhotoFromStorage(oldPhotoPath, oldThumbnailPath);
                                                                }
                                                                imageFilterViewDeletePhoto.setVisibility(View.VISIBLE);
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                Log.d("FS", "Transaction failure.", e);
                                                                hideLoading();
                                                                // A failed record update deletes the just-uploaded
                                                                // pair so no files are left without a record.
                                                                deletePhotoFromStorage(photoPath, thumbnailPath);
                                                                Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                            } else {
                                                // Legacy path stores the same path-plus-query
                                                // strings in SQLite.
                                                boolean isUpdated = SQLiteHelper.getInstance(context).updateClientPhoto(sqLiteDatabase, clientId, photoPath, thumbnailPath);
                                                if (isUpdated) {
                                                    clientProfile.getClient().setPhotoPath(photoPath);
                                                    clientProfile.getClient().setThumbnailPath(thumbnailPath);
                                                    Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-photo%2F" + photoPath).into(imageFilterViewClientPhoto);
                                                    if (oldPhotoPath.length() > 0) {
                                                        deletePhotoFromStorage(oldPhotoPath, oldThumbnailPath);
                                                    }
                                                    imageFilterViewDeletePhoto.setVisibility(View.VISIBLE);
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
     * Deletes a personal photo and its thumbnail under personal-client-photo/ and
     * personal-client-thumbnail/. Both arguments must contain "?", since each is cut at its last
     * "?" and substring(0, -1) would throw. Example: "f00d?alt=media&token=t1" deletes
     * personal-client-photo/f00d. Failures are only logged.
     */
    private void deletePhotoFromStorage(String photoPath, String thumbnailPath) {
        String photoPath_ = photoPath.substring(0, photoPath.lastIndexOf("?"));

        storageReference.child("personal-client-photo/" + photoPath_).delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Log.d("FS", "delete Photo onSuccess");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "delete Photo onFailure: " + e.getMessage());
                    }
                });

        String thumbnailPath_ = thumbnailPath.substring(0, thumbnailPath.lastIndexOf("?"));

        storageReference.child("personal-client-thumbnail/" + thumbnailPath_).delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Log.d("FS", "delete Thumbnail onSuccess");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "delete Thumbnail onFailure: " + e.getMessage());
                    }
                });
    }

    /**
     * Shows the online booking controls. A linked client sees Pause or Resume depending on whether
     * its account id is in the master document's onlineDisabled list; an unlinked client sees an
     * invite code built from the master's promocode and clientId, provided the master is signed
     * in. Both cases get buttons that copy the client app's store links.
     */
    private void startAlertOnlineAppointments() {
        AlertDialog.Builder alertDialogOnlineAppointmentsBuilder = new AlertDialog.Builder(context);
        View viewOnlineAppointmentsDialog = getLayoutInflater().inflate(R.layout.dialog_online_appointments, null);
        TextView textViewInviteCodeTitle = viewOnlineAppointmentsDialog.findViewById(R.id.textViewInviteCodeTitle);
        TextView textViewClientInviteCode = viewOnlineAppointmentsDialog.findViewById(R.id.textViewClientInviteCode);
        ImageFilterView imageFilterViewGooglePlayAppLink = viewOnlineAppointmentsDialog.findViewById(R.id.imageFilterViewGooglePlayAppLink);
        ImageFilterView imageFilterViewAppStoreAppLink = viewOnlineAppointmentsDialog.findViewById(R.id.imageFilterViewAppStoreAppLink);
        ProgressBar progressBar = viewOnlineAppointmentsDialog.findViewById(R.id.progressBar);
        AppCompatButton appCompatButtonPause = viewOnlineAppointmentsDialog.findViewById(R.id.appCompatButtonPause);
        AppCompatButton appCompatButtonResume = viewOnlineAppointmentsDialog.findViewById(R.id.appCompatButtonResume);

        if (clientId > 0) {
            if (clientProfile.getClient().getFirestoreId().length() > 0) {
                // Linked client: the code is hidden and the title says the invite was accepted,
                // while the master document loads.
                textViewClientInviteCode.setVisibility(View.INVISIBLE);
                textViewInviteCodeTitle.setText(context.getString(R.string.client_accepted_invite));
                progressBar.setVisibility(View.VISIBLE);
                DocumentReference documentReferenceMaster = firebaseFirestore.collection("masters").document(mMasterModel.getId());
                documentReferenceMaster.get()
                        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot documentSnapshot) {
                                progressBar.setVisibility(View.INVISIBLE);
                                if (documentSnapshot.exists()) {
                                    FirestoreMaster firestoreMaster = documentSnapshot.toObject(FirestoreMaster.class);
                                    if (firestoreMaster != null) {
                                        // A missing onlineDisabled list means no client is paused,
                                        // so Pause is offered.
                                        if (firestoreMaster.getOnlineDisabled() != null){
                                            if (firestoreMaster.getOnlineDisabled().contains(clientProfile.getClient().getFirestoreId())) {
                                                appCompatButtonPause.setVisibility(View.INVISIBLE);
                                                appCompatButtonResume.setVisibility(View.VISIBLE);
                                            } else {
                                                appCompatButtonPause.setVisibility(View.VISIBLE);
                                                appCompatButtonResume.setVisibility(View.INVISIBLE);
                                            }
                                        } else {
                                            appCompatButtonPause.setVisibility(View.VISIBLE);
                                            appCompatButtonResume.setVisibility(View.INVISIBLE);
                                        }
                                    }else {
                                        Log.d("FS", "master doc is null");
                                    }
                                } else {
                                    Log.d("FS", "master doc not exists");
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // On a failed read only the spinner is hidden.
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });

            } else {
                // Unlinked client: neither Pause nor Resume applies.
                appCompatButtonPause.setVisibility(View.INVISIBLE);
                appCompatButtonResume.setVisibility(View.INVISIBLE);
                if (mMasterModel != null) {
                    if (mMasterModel.isAuth()) {
                        // The code is the master's promocode, a dash, then clientId converted by
                        // Utils.numberToString.
                        inviteCode = mMasterModel.getPromocode() + "-" + Utils.numberToString(clientId);
                        textViewClientInviteCode.setText(inviteCode);
                        textViewClientInviteCode.setVisibility(View.VISIBLE);
                    } else {
                        textViewClientInviteCode.setVisibility(View.INVISIBLE);
                        textViewInviteCodeTitle.setText(context.getString(R.string.auth_please));
                    }
                } else {
                    textViewClientInviteCode.setVisibility(View.INVISIBLE);
                    textViewInviteCodeTitle.setText(context.getString(R.string.auth_please));
                }
            }

            // Copies the fixed store link with an empty clip label and confirms with a toast.
            imageFilterViewGooglePlayAppLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                        return;
                    }
                    timeButtonClick = SystemClock.elapsedRealtime();
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", "https://play.google.com/store/apps/details?id=com.example.beautyclient");
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, getString(R.string.toast_android_app_link_copied), Toast.LENGTH_SHORT).show();
                }
            });

            imageFilterViewAppStoreAppLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                        return;
                    }
                    timeButtonClick = SystemClock.elapsedRealtime();
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", "https://apps.apple.com/us/app/check-in-beauty-client/idYOUR_APP_ID");
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, getString(R.string.toast_appstore_app_link_copied), Toast.LENGTH_SHORT).show();
                }
            });
        }

        alertDialogOnlineAppointmentsBuilder.setView(viewOnlineAppointmentsDialog);
        alertDialogOnlineAppointments = alertDialogOnlineAppointmentsBuilder.create();
        Objects.requireNonNull(alertDialogOnlineAppointments.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogOnlineAppointments.show();

        // Copies the invite code; with an empty code, as for linked clients or a signed-out
        // master, the tap does nothing.
        textViewClientInviteCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (inviteCode.length() > 0) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", inviteCode);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, getString(R.string.toast_invite_copied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        appCompatButtonPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Hides Pause and shows the spinner while writing, so the button cannot be pressed
                // again mid-request.
                appCompatButtonPause.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                DocumentReference documentReferenceMasters = firebaseFirestore
                        .collection("masters")
                        .document(mMasterModel.getId());
                // arrayUnion adds the account id to onlineDisabled only if it is not already
                // there; on failure the Pause button comes back.
                documentReferenceMasters.update("onlineDisabled", FieldValue.arrayUnion(clientProfile.getClient().getFirestoreId()))
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                progressBar.setVisibility(View.INVISIBLE);
                                appCompatButtonResume.setVisibility(View.VISIBLE);
                                Toast.makeText(context, getString(R.string.toast_online_paused), Toast.LENGTH_SHORT).show();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                progressBar.setVisibility(View.INVISIBLE);
                                appCompatButtonPause.setVisibility(View.VISIBLE);
                                Toast.makeText(context, getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

        appCompatButtonResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                appCompatButtonResume.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                DocumentReference documentReferenceMaster = firebaseFirestore
                        .collection("masters")
                        .document(mMasterModel.getId());
                // arrayRemove takes every copy of the id out of onlineDisabled; on failure the
                // Resume button comes back.
                documentReferenceMaster.update("onlineDisabled", FieldValue.arrayRemove(clientProfile.getClient().getFirestoreId()))
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                progressBar.setVisibility(View.INVISIBLE);
                                appCompatButtonPause.setVisibility(View.VISIBLE);
                                Toast.makeText(context, getString(R.string.toast_online_resumed), Toast.LENGTH_SHORT).show();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                progressBar.setVisibility(View.INVISIBLE);
                                appCompatButtonResume.setVisibility(View.VISIBLE);
                                Toast.makeText(context, getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

    }

    /**
     * Edits phone, Telegram, Facebook and Instagram. The phone field is always editable, the other
     * three only with an active subscription. Migrated accounts also need subscription type 2 and
     * update the client entry in a transaction; legacy accounts update SQLite and redraw at once.
     */
    private void startAlertClientContacts() {
        AlertDialog.Builder alertDialogClientContactsBuilder = new AlertDialog.Builder(context);
        View viewClientContactsDialog = getLayoutInflater().inflate(R.layout.dialog_edit_client_contacts, null);
        AppCompatEditText appCompatEditTextPhoneNumber = viewClientContactsDialog.findViewById(R.id.appCompatEditTextPhoneNumber);
        AppCompatEditText appCompatEditTextTelegram = viewClientContactsDialog.findViewById(R.id.appCompatEditTextTelegram);
        AppCompatEditText appCompatEditTextFacebook = viewClientContactsDialog.findViewById(R.id.appCompatEditTextFacebook);
        AppCompatEditText appCompatEditTextInstagram = viewClientContactsDialog.findViewById(R.id.appCompatEditTextInstagram);
        AppCompatButton appCompatButtonOk = viewClientContactsDialog.findViewById(R.id.appCompatButtonOk);
        appCompatEditTextPhoneNumber.setText(clientProfile.getClient().getPhoneNumber());
        appCompatEditTextTelegram.setText(clientProfile.getClient().getTelegram());
        appCompatEditTextFacebook.setText(clientProfile.getClient().getFacebook());
        appCompatEditTextInstagram.setText(clientProfile.getClient().getInstagram());

        alertDialogClientContactsBuilder.setView(viewClientContactsDialog);
        alertDialogClientContacts = alertDialogClientContactsBuilder.create();
        Objects.requireNonNull(alertDialogClientContacts.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientContacts.show();

        // Focus, enabled and clickable are toggled together so locked fields accept no input at
        // all.
        if (mMasterModel.isSubsActive()) {
            appCompatEditTextTelegram.setFocusable(true);
            appCompatEditTextTelegram.setEnabled(true);
            appCompatEditTextTelegram.setClickable(true);
            appCompatEditTextFacebook.setFocusable(true);
            appCompatEditTextFacebook.setEnabled(true);
            appCompatEditTextFacebook.setClickable(true);
            appCompatEditTextInstagram.setFocusable(true);
            appCompatEditTextInstagram.setEnabled(true);
            appCompatEditTextInstagram.setClickable(true);
        } else {
            appCompatEditTextTelegram.setFocusable(false);
            appCompatEditTextTelegram.setClickable(false);
            appCompatEditTextTelegram.setEnabled(false);
            appCompatEditTextFacebook.setFocusable(false);
            appCompatEditTextFacebook.setEnabled(false);
            appCompatEditTextFacebook.setClickable(false);
            appCompatEditTextInstagram.setFocusable(false);
            appCompatEditTextInstagram.setEnabled(false);
            appCompatEditTextInstagram.setClickable(false);
        }

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // All four Editables must exist before anything is read; the inner null check on
                // the phone repeats this.
                if (appCompatEditTextPhoneNumber.getText() != null && appCompatEditTextTelegram.getText() != null
                        && appCompatEditTextFacebook.getText() != null && appCompatEditTextInstagram.getText() != null) {
                    String phoneNumber = "";
                    if (appCompatEditTextPhoneNumber.getText() != null) {
                        if (appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                            // Apostrophes, dashes and spaces are removed from the number. Example:
                            // "12 34-5'6" becomes "123456".
                            phoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "")
                                    .replace("-", "").replace(" ", "");
                        }
                    }
                    String telegram = "";
                    if (appCompatEditTextTelegram.getText().toString().trim().length() > 0) {
                        // The other fields lose only apostrophes; blank input becomes an empty
                        // string.
                        telegram = appCompatEditTextTelegram.getText().toString().trim().replace("'", "");
                    }
                    String facebook = "";
                    if (appCompatEditTextFacebook.getText().toString().trim().length() > 0) {
                        facebook = appCompatEditTextFacebook.getText().toString().trim().replace("'", "");
                    }
                    String instagram = "";
                    if (appCompatEditTextInstagram.getText().toString().trim().length() > 0) {
                        instagram = appCompatEditTextInstagram.getText().toString().trim().replace("'", "");
                    }

                    if (mMasterModel.isDbMigrated()) {
                        if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                            showLoading();
                            DocumentReference documentReference = firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId())
                                    .collection("database")
                                    .document("clients");

                            // Effectively final copies for the transaction function.
                            String finalPhoneNumber = phoneNumber;
                            String finalTelegram = telegram;
                            String finalFacebook = facebook;
                            String finalInstagram = instagram;
                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                        @Nullable
                                        @Override
                                        public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                            DocumentSnapshot snapshot = transaction.get(documentReference);
                                            ClientsMigrated clientsMigrated = snapshot.toObject(ClientsMigrated.class);
                                            if (clientsMigrated != null) {
                                                List<ClientMigrated> clientList = clientsMigrated.getClients();
                                                for (int i = 0; i < clientList.size(); i++) {
                                                    if (clientList.get(i).getA() == clientId) {
                                                        ClientMigrated oldClientMigrated = clientList.get(i);
                                                        ClientMigrated newClientMigrated = new ClientMigrated();
                                                        newClientMigrated.setA(clientList.get(i).getA());
                                                        newClientMigrated.setB(clientList.get(i).getB());
                                                        newClientMigrated.setC(clientList.get(i).getC());
                                                        newClientMigrated.setD(clientList.get(i).getD());
                                                        // The copy gets the phone through setE, Instagram
                                                        // through setG, Facebook through setH and Telegram
                                                        // through setI, other values kept.
                                                        newClientMigrated.setE(finalPhoneNumber);
                                                        newClientMigrated.setF(clientList.get(i).getF());
                                                        newClientMigrated.setG(finalInstagram);
                                                        newClientMigrated.setH(finalFacebook);
                                                        newClientMigrated.setI(finalTelegram);
                                                        newClientMigrated.setJ(clientList.get(i).getJ());
                                                        newClientMigrated.setK(clientList.get(i).getK());
                                                        newClientMigrated.setL(clientList.get(i).getL());
                                                        newClientMigrated.setM(clientList.get(i).isM());
                                                        transaction.update(documentReference, "clients", FieldValue.arrayRemove(oldClientMigrated));
                                                        transaction.update(documentReference, "clients", FieldValue.arrayUnion(newClientMigrated));
                                                    }
                                                }
                                            }
                                            return null;
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            Log.d("FS", "Transaction success!");
                                            hideLoading();
                                            int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            // One read and two writes for the get and the two
                                            // updates.
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads + 1).apply();
                                            int lastStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastStatWrites + 2).apply();
                                            reloadClient = true;
                                            alertDialogClientContacts.dismiss();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FS", "Transaction failure.", e);
                                            hideLoading();
                                            Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                        }
                                    });
                        } else {
                            startAlertNoSubscription();
                        }
                    } else {
                        // Legacy path redraws at once; no client-list reload is posted here.
                        boolean isUpdated = SQLiteHelper.getInstance(context).editClientContacts(sqLiteDatabase, clientId,
                                phoneNumber, telegram, facebook, instagram);
                        if (isUpdated) {
                            setClient();
                            alertDialogClientContacts.dismiss();
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the linked account's document from the top-level clients collection. When it carries a
     * thumbnail token, full-size and thumbnail URLs are built from its id and tokens under
     * client-photo and client-thumbnail; the full one is kept in firestorePhotoPath for the photo
     * tap and the thumbnail is shown. Without a token the personal thumbnail is shown if stored. A
     * missing document or failed read shows a toast.
     */
    private void getFirestoreClient(String firestoreClientId) {
        firebaseFirestore.collection("clients").document(firestoreClientId).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                            if (firestoreClient != null) {
                                Log.d("FS", "firestoreClient loaded");
                                String thumbnailToken = firestoreClient.getThumbnailToken();
                                String photoToken = firestoreClient.getPhotoToken();
                                if (thumbnailToken.length() > 0) {
                                    String photoId = firestoreClient.getId();
                                    // Set only here; while it stays empty the photo tap shows the
                                    // personal photo.
                                    firestorePhotoPath = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-photo%2F" + photoId + "?alt=media&token=" + photoToken;
                                    String firestoreThumbnailPath = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-thumbnail%2F" + photoId + "?alt=media&token=" + thumbnailToken;
                                    Picasso.get().load(firestoreThumbnailPath).into(imageFilterViewClientPhoto);
                                } else {
                                    if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                                        Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath())
                                                .into(imageFilterViewClientPhoto);
                                    }
                                }

                            } else {
                                Log.d("FS", "getFirestoreClient is null");
                                Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.d("FS", "getFirestoreClient not exists");
                            Toast.makeText(context, context.getString(R.string.toast_error_firestore_client_not_exists), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                        Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Shows the progress circle only after Utils.QUERY_LOADING_DELAY. A write that finishes sooner
     * calls hideLoading, which removes the pending show, so the circle never appears for it.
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
     * Cancels any pending show, then dismisses in case the circle is already visible; dismissing a
     * dialog that is not showing has no effect.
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

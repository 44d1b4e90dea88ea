/*
 * Runs a settings screen that moves a master's data between the device SQLite database and
 * Firestore, in either direction, and opens the autosave, transfer and subscription screens. The
 * observed SharedUser model decides which controls show, and it supplies the master, notes,
 * clients, services, photos and finance models that the migration code reads. Moving to the cloud
 * is a chain of asynchronous steps: upload the SQLite file to Storage, save its download token,
 * read the old online notes and reminders into fields, convert each local table into migrated
 * documents, and write them all in one Firestore batch. Moving to the device clears the local
 * tables, refills them from the in-memory migrated models and deletes the cloud documents in one
 * batch. Both directions end in a dialog that restarts the app process. The steps share the fields
 * below, so they must run in the order in which they call each other.
 */
package com.sollatix.checkinbeauty.screens.settings.database;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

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
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointment;
import com.sollatix.checkinbeauty.firestore.FirestoreCancellationClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.firestore.FirestoreClientReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMigrationError;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteCategoryExpense;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteCategoryIncome;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteClient;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteClientGroup;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteExpense;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteIncome;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteNote;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLitePhoto;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteQueue;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteSelectedService;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteService;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteWeekend;
import com.sollatix.checkinbeauty.migrated.model.ClientGroupMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.ExpenseCategoryMigrated;
import com.sollatix.checkinbeauty.migrated.model.ExpenseMigrated;
import com.sollatix.checkinbeauty.migrated.model.FinanceMigrated;
import com.sollatix.checkinbeauty.migrated.model.IncomeCategoryMigrated;
import com.sollatix.checkinbeauty.migrated.model.IncomeMigrated;
import com.sollatix.checkinbeauty.migrated.model.MasterReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.NotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.QueueMigrated;
import com.sollatix.checkinbeauty.migrated.model.SelectedServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.AdditionalFinance;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.FinanceCategory;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The fragment holds the state for one migration run at a time. The accumulator fields are
 * refilled by getOnlineNotes, extended by the reminder queries and consumed by getSQLiteData and
 * saveMigratedData. Nothing in this class stops two runs from overlapping, apart from the shared
 * click debounce and the dialogs that cover the screen.
 */
public class DatabaseFragment extends Fragment {

    /**
     * Taken from the inflater in onCreateView and used afterwards for toasts, strings, dialogs,
     * SQLiteHelper lookups and ProcessPhoenix restarts. Until onCreateView has run, none of the
     * handlers can work.
     */
    private Context context;
    private View view;

    /**
     * Shared by both migration directions. The cloud path also writes error reports through this
     * instance, into the errors/android.checkinbeauty/migration collection.
     */
    private FirebaseFirestore firebaseFirestore;
    private FirebaseStorage firebaseStorage;
    /**
     * The root of the default Storage bucket. migrationProcess uploads the SQLite file under
     * db-android/<masterId>, so each master has one slot and a new upload overwrites the last one.
     */
    private StorageReference storageReference;

    /**
     * A single writable handle that is opened once per view. The migrate-to-device code passes it
     * to clearTables and to each add...MigrateToDevice call, so all of the inserts go through the
     * same connection.
     */
    private SQLiteDatabase sqLiteDatabase;

    /**
     * The four preference files are opened by name in onCreateView. The master file receives the
     * dump time, the db token and the migration flags. The finance and online files are only read,
     * to fill the master document during the cloud migration. The animate file chooses delayed,
     * animated navigation or direct navigation.
     */
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesOnline;
    private SharedPreferences sharedPreferencesFinance;
    private SharedPreferences sharedPreferencesAnimateFragments;

    private ImageFilterView imageFilterViewDatabaseWarning;
    private TextView textViewDatabaseWarningTitle;
    private TextView textViewDatabaseWarningDescription;
    private RelativeLayout relativeLayoutAutosave;
    private RelativeLayout relativeLayoutTransferToAndroid;
    private RelativeLayout relativeLayoutTransferToiOS;
    private RelativeLayout relativeLayoutTransferToCloud;
    private RelativeLayout relativeLayoutTransferToDevice;
    private LinearLayoutCompat linearLayoutCompatDescription;

    /**
     * The dialog fields below are replaced each time their builder method runs. The click
     * listeners dismiss the dialog that the field holds at that moment, which is the one that was
     * shown last.
     */
    private AlertDialog alertDialogReloadRequired;

    /**
     * An activity-scoped ViewModel, so every fragment of the activity sees the same user model.
     * Publishing a changed model through setUserModel is how this screen tells the rest of the app
     * about migrating, dumped and autosave changes.
     */
    private SharedUser sharedUser;
    /**
     * The m-prefixed models are null until the first non-null onChanged call. The click handlers
     * that check mMasterModel for null do nothing before that call.
     */
    private UserModel mUserModel;
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private FinanceModel mFinanceModel;

    private AlertDialog alertDialogMigrationOffer;
    private AlertDialog alertDialogMigrationProcess;
    private AlertDialog alertDialogAuthRequired;
    private AlertDialog alertDialogMigrateToDevice;

    /**
     * Month keys for which a MonthNotesMigrated document already exists in this run. getSQLiteData
     * checks it to decide whether to create a new month document or add the note to an existing
     * one.
     */
    private List<String> monthsYears = new ArrayList<>();
    /**
     * Document ids of the master's old notes subcollection. saveMigratedData deletes these in the
     * same batch that writes the new structure, so the old and the new layouts do not both remain
     * after a successful commit.
     */
    private List<String> firestoreMonthNotesIdsToDelete = new ArrayList<>();
    /**
     * All notes from the old online month documents, flattened into one list. getSQLiteData and
     * cancelClient search it linearly by note id to find which Firestore client an online booking
     * belongs to.
     */
    private List<FirestoreNote> firestoreNotes = new ArrayList<>();
    /**
     * The highest local note id seen in getSQLiteData, with 0 when there are no notes.
     * saveMigratedData stores it as lastId in the database/notes document.
     */
    private int noteLastId = 0;
    /**
     * The month documents under construction. Each one gets its notes, weekends and reminders in
     * getSQLiteData and is then written to database/notes/notes/<monthKey> in saveMigratedData.
     */
    private List<MonthNotesMigrated> monthNotesMigrateds = new ArrayList<>();
    /**
     * These four documents are created once and are not cleared between runs. getSQLiteData sets
     * their lists, their last ids, masterId and type again on each run before saveMigratedData
     * writes them.
     */
    private ClientsMigrated clientMigratedDocument = new ClientsMigrated();
    private ServicesMigrated servicesMigratedDocument = new ServicesMigrated();
    private PhotosMigrated photosMigratedDocument = new PhotosMigrated();
    private FinanceMigrated financeMigratedDocument = new FinanceMigrated();

    /**
     * Filled by the three reminder queries and read by getSQLiteData when it attaches reminders to
     * the month documents. getOnlineNotes clears them at the start of each run so that a second
     * attempt does not add duplicates.
     */
    private List<FirestoreMasterReminder> firestoreMasterReminders = new ArrayList<>();
    private List<FirestoreClientReminder> firestoreClientReminders2 = new ArrayList<>();
    private List<FirestoreClientReminder> firestoreClientReminders26 = new ArrayList<>();

    /**
     * A debounce timestamp shared by every button and every dialog button of this fragment. A
     * click anywhere blocks clicks on all the other controls until the window has passed, since
     * elapsedRealtime minus this value is compared with the threshold.
     */
    private long timeButtonClick = 0;

    /**
     * Binds the views, opens the database, Firebase and preference handles, starts observing the
     * user model, and attaches one click handler to each of the six rows. The handlers read the
     * fields that the observer fills, so they depend on a user model having been delivered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_database, container, false);

        context = inflater.getContext();
        // getInstance suggests one helper shared across the app, and the same call is repeated
        // later for each SQLite read and write. This handle is opened here, before any click can
        // start a migration.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();

        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference();

        // The names of these preference files are keys shared with the rest of the app. Renaming
        // one here would make this screen read and write a different, empty file.
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);

        imageFilterViewDatabaseWarning = view.findViewById(R.id.imageFilterViewDatabaseWarning);
        textViewDatabaseWarningTitle = view.findViewById(R.id.textViewDatabaseWarningTitle);
        textViewDatabaseWarningDescription = view.findViewById(R.id.textViewDatabaseWarningDescription);
        relativeLayoutAutosave = view.findViewById(R.id.relativeLayoutAutosave);
        relativeLayoutTransferToAndroid = view.findViewById(R.id.relativeLayoutTransferToAndroid);
        relativeLayoutTransferToiOS = view.findViewById(R.id.relativeLayoutTransferToiOS);
        relativeLayoutTransferToCloud = view.findViewById(R.id.relativeLayoutTransferToCloud);
        relativeLayoutTransferToDevice = view.findViewById(R.id.relativeLayoutTransferToDevice);
        linearLayoutCompatDescription = view.findViewById(R.id.linearLayoutCompatDescription);

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed.
        // Later updates, including those published by this fragment through setUserModel, run it
        // again and change the visibility of the rows.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // A null model is ignored, so the fields keep their last values and the layout
                // stays as it was.
                if (userModel != null) {
                    mUserModel = userModel;
                    mMasterModel = userModel.getMasterModel();
                    mNotesModel = userModel.getNotesModel();
                    mClientsModel = userModel.getClientsModel();
                    mServicesModel = userModel.getServicesModel();
                    mPhotosModel = userModel.getPhotosModel();
                    mFinanceModel = userModel.getFinanceModel();

                    // After a cloud migration, only the transfer-to-device row is left visible,
                    // because the description, autosave and the three transfer rows are hidden.
                    // This branch does not set any row back to VISIBLE.
                    if (userModel.getMasterModel().isDbMigrated()) {
                        linearLayoutCompatDescription.setVisibility(View.GONE);
                        relativeLayoutAutosave.setVisibility(View.GONE);
                        relativeLayoutTransferToAndroid.setVisibility(View.GONE);
                        relativeLayoutTransferToiOS.setVisibility(View.GONE);
                        relativeLayoutTransferToCloud.setVisibility(View.GONE);
                    } else {
                        // Before a cloud migration, the transfer-to-device row is hidden. The
                        // warning block then shows the green protected state when autosave is on,
                        // and the warning icon and text when it is off.
                        relativeLayoutTransferToDevice.setVisibility(View.GONE);

                        if (userModel.getMasterModel().isDbAutosave()) {
                            imageFilterViewDatabaseWarning.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_green_icon_checkbox));
                            textViewDatabaseWarningTitle.setText(context.getString(R.string.database_securely_protected_title));
                            textViewDatabaseWarningDescription.setText(context.getString(R.string.database_securely_protected_description));
                        } else {
                            imageFilterViewDatabaseWarning.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_warning_24));
                            textViewDatabaseWarningTitle.setText(context.getString(R.string.fragment_database_warning_title));
                            textViewDatabaseWarningDescription.setText(context.getString(R.string.fragment_database_warning_description));
                        }
                    }
                }
            }
        });

        // The four navigation rows share one pattern: debounce, then navigate at once or after a
        // delay, depending on the animation preference, which defaults to true when it is unset.
        relativeLayoutAutosave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, two taps 100 ms apart with a larger threshold leave the second tap
                // returning here, and timeButtonClick keeps the time of the first tap.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // When animations are on, navigation is posted on a main-thread Handler after
                // Utils.FRAGMENT_NAVIGATION_DELAY. It uses explicit enter, exit and pop
                // animations, while the direct branch builds empty NavOptions.
                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed runnable may run after the user has left the screen. A
                            // null getView means the fragment's view is gone, so navigating from
                            // it would fail.
                            if (getView() == null) {
                                return;
                            }
                            try {
                                // The onClick parameter named view shadows the fragment's field,
                                // so the nav controller is found from the clicked row. Navigation
                                // happens only while the current destination is still
                                // databaseFragment, which stops a second delayed post from
                                // navigating twice.
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.databaseFragment) {
                                    Navigation.findNavController(view).navigate(DatabaseFragmentDirections.actionDatabaseFragmentToAutosaveFragment(), new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                }
                            } catch (NullPointerException navException) {
                                // A null current destination makes requireNonNull throw. The
                                // handler logs the error and restarts the whole process with
                                // ProcessPhoenix instead of leaving the screen in that state.
                                Log.d("FS", "Navigation error: " + navException.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    // The branch used when animations are off has the same destination check and
                    // the same restart on NullPointerException as the delayed branch, but it
                    // navigates at once.
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.databaseFragment) {
                            Navigation.findNavController(view).navigate(DatabaseFragmentDirections.actionDatabaseFragmentToAutosaveFragment(), new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException navException) {
                        Log.d("FS", "Navigation error: " + navException.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });
        // Same flow as the autosave row, going to the transfer-to-Android screen.
        relativeLayoutTransferToAndroid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) {
                                return;
                            }
                            try {
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.databaseFragment) {
                                    Navigation.findNavController(view).navigate(DatabaseFragmentDirections.actionDatabaseFragmentToTransferToAndroidFragment(), new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                }
                            } catch (NullPointerException navException) {
                                Log.d("FS", "Navigation error: " + navException.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.databaseFragment) {
                            Navigation.findNavController(view).navigate(DatabaseFragmentDirections.actionDatabaseFragmentToTransferToAndroidFragment(), new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException navException) {
                        Log.d("FS", "Navigation error: " + navException.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });
        // Same flow as the autosave row, going to the transfer-to-iOS screen.
        relativeLayoutTransferToiOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) {
                                return;
                            }
                            try {
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.databaseFragment) {
                                    Navigation.findNavController(view).navigate(DatabaseFragmentDirections.actionDatabaseFragmentToTransferToiOSFragment(), new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                }
                            } catch (NullPointerException navException) {
                                Log.d("FS", "Navigation error: " + navException.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.databaseFragment) {
                            Navigation.findNavController(view).navigate(DatabaseFragmentDirections.actionDatabaseFragmentToTransferToiOSFragment(), new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException navException) {
                        Log.d("FS", "Navigation error: " + navException.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });
        // The cloud row branches on the master model. A signed-in master with an active
        // subscription of type 2 gets the migration offer, any other signed-in master is sent to
        // subscriptions, and a master who is not signed in gets the auth dialog.
        relativeLayoutTransferToCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // When no user model has arrived yet, the click is swallowed after it has already
                // reset the debounce time.
                if (mMasterModel != null) {
                    if (mMasterModel.isAuth()) {
                        // Both conditions must hold. An active subscription of any other type, or
                        // an inactive one of type 2, leads to the subscriptions screen in the else
                        // branch.
                        if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                            alertDBMigrationOffer();
                        } else {
                            if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getView() == null) {
                                            return;
                                        }
                                        try {
                                            if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.databaseFragment) {
                                                Navigation.findNavController(view).navigate(DatabaseFragmentDirections.actionDatabaseFragmentToSubscriptionsFragment(), new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                            }
                                        } catch (NullPointerException navException) {
                                            Log.d("FS", "Navigation error: " + navException.getMessage());
                                            ProcessPhoenix.triggerRebirth(context);
                                        }
                                    }
                                }, Utils.FRAGMENT_NAVIGATION_DELAY);
                            } else {
                                try {
                                    if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.databaseFragment) {
                                        Navigation.findNavController(view).navigate(DatabaseFragmentDirections.actionDatabaseFragmentToSubscriptionsFragment(), new NavOptions.Builder().build());
                                    }
                                } catch (NullPointerException navException) {
                                    Log.d("FS", "Navigation error: " + navException.getMessage());
                                    ProcessPhoenix.triggerRebirth(context);
                                }
                            }
                        }
                    } else {
                        // The auth dialog only informs and dismisses. It starts no sign-in flow
                        // from here.
                        startAlertAuthRequired();
                    }
                }
            }
        });
        // The device row requires a signed-in master whose data is already migrated. A migrated
        // master with a non-empty saloonId is refused with a toast, and the confirmation dialog is
        // shown otherwise.
        relativeLayoutTransferToDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (mMasterModel != null) {
                    if (mMasterModel.isAuth()) {
                        // With dbMigrated false nothing happens. The observer hides this row in
                        // that state, so the click is not reachable from the normal layout.
                        if (mMasterModel.isDbMigrated()) {
                            // getSaloonId() must be non-null here, or length() throws. An empty
                            // string counts as not joined to a saloon.
                            if (mMasterModel.getSaloonId().length() > 0) {
                                Toast.makeText(context, context.getString(R.string.toast_error_you_joined_saloon), Toast.LENGTH_SHORT).show();
                            } else {
                                alertDBMigrateToDevice();
                            }
                        }
                    } else {
                        startAlertAuthRequired();
                    }
                }
            }
        });

        // The inflated view is also kept in the view field, but the click handlers use their own
        // view parameter for navigation.
        return view;
    }

    /**
     * Builds a new offer dialog on each call and shows it at once. Later cancels it, and the
     * transfer button starts the cloud migration only after a network check.
     */
    private void alertDBMigrationOffer() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_db_migration_offer, null);

        AppCompatButton appCompatButtonTransferToCloud = dialogView.findViewById(R.id.appCompatButtonTransferToCloud);
        AppCompatButton appCompatButtonLater = dialogView.findViewById(R.id.appCompatButtonLater);

        alertDialogBuilder.setView(dialogView);
        // The window background is made transparent so that the layout's own rounded shape shows.
        // getWindow must be non-null after create, which requireNonNull checks.
        alertDialogMigrationOffer = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogMigrationOffer.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogMigrationOffer.show();

        appCompatButtonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogMigrationOffer.dismiss();
            }
        });

        appCompatButtonTransferToCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Without a network the offer dialog stays open, a toast is shown, and the user
                // can retry. With a network the offer is dismissed before the progress dialog
                // opens.
                if (Utils.isNetworkAvailable(context)) {
                    alertDialogMigrationOffer.dismiss();
                    migrationProcess();
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The first step of the cloud migration. It uploads the raw SQLite file, gets its download URL
     * and stores the token from it on the master document. Only after that save succeeds does
     * getOnlineNotes start the Firestore conversion chain.
     */
    private void migrationProcess() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // The progress dialog cannot be cancelled by the user. It is closed by the failure
        // branches of this method and of each later step, while a successful run ends in the
        // reload dialog.
        alertDialogBuilder.setCancelable(false);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_db_migration_process, null);
        alertDialogBuilder.setView(dialogView);
        alertDialogMigrationProcess = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogMigrationProcess.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogMigrationProcess.show();

        // A null byte array skips the upload entirely and goes to the else branch, which closes
        // the progress dialog and reports that the file could not be created.
        byte[] databaseBytes = Utils.getDatabaseByteArray(context);

        if (databaseBytes != null) {
            String masterId = mMasterModel.getId();
            // mMasterModel must be set here, since its id names both the Storage object and later
            // the Firestore documents.
            StorageReference databasePath = storageReference.child("db-android/" + masterId);
            // putBytes replaces any earlier upload at the same path. The content type is set
            // explicitly so that the stored object is labelled as an SQLite file.
            UploadTask uploadTask = databasePath.putBytes(databaseBytes, new StorageMetadata.Builder().setContentType("application/vnd.sqlite3").build());
            // An upload failure is logged and ends the chain, so the failure listener below
            // reports it. Only a successful upload asks for the download URL.
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (!task.isSuccessful()) {
                        Log.d("FS", "Error upload file to storage");
                        throw Objects.requireNonNull(task.getException());
                    }
                    return databasePath.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    // An unsuccessful task is handled by the failure listener attached after this
                    // one. A null URI on success leaves this block doing nothing.
                    if (task.isSuccessful()) {
                        Uri token = task.getResult();
                        if (token != null) {
                            String databasePath = token.toString();
                            // Takes everything after the last equals sign of the download URL. For
                            // a URL ending in ?alt=media&token=abc123 this gives abc123, the value
                            // saved as dbToken.
                            String dbToken = databasePath.substring(databasePath.lastIndexOf("=") + 1);

                            Log.d("FS", "databasePath received");
                            Log.d("FS", "token received");

                            // update() needs the master document to exist already. dumped is set
                            // from the server clock, while the local copies below use the device
                            // clock.
                            firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                    .update("dbToken", dbToken, "dumped", FieldValue.serverTimestamp())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d("FS", "token saved");
                                            // Only starts the asynchronous Firestore read. The
                                            // local model and preference updates that follow run
                                            // before its callback, so they are in place when the
                                            // chain continues.
                                            getOnlineNotes();

                                            // Publishing the model updates every SharedUser
                                            // observer, including this fragment's own, with the
                                            // new dump time and token.
                                            mMasterModel.setDumped(System.currentTimeMillis());
                                            mMasterModel.setDbToken(dbToken);

                                            mUserModel.setMasterModel(mMasterModel);
                                            sharedUser.setUserModel(mUserModel);

                                            // Two separate edit().apply() calls, one per key. They
                                            // persist the same time and token that were put into
                                            // the in-memory model.
                                            sharedPreferencesMaster.edit().putLong("sp_master_last_dump", System.currentTimeMillis()).apply();
                                            sharedPreferencesMaster.edit().putString("sp_master_db_token", dbToken).apply();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        // The token could not be saved, so the chain stops here.
                                        // The file stays uploaded in Storage, but no Firestore
                                        // migration step runs.
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            if (alertDialogMigrationProcess != null) {
                                                alertDialogMigrationProcess.dismiss();
                                            }
                                            Toast.makeText(context, context.getString(R.string.toast_error_uplaod_database_dumped), Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                // Fires for a failed upload, which is rethrown from the continuation, or a failed
                // download URL request. The progress dialog is closed and the error is shown to
                // the user and logged.
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (alertDialogMigrationProcess != null) {
                        alertDialogMigrationProcess.dismiss();
                    }
                    Toast.makeText(context, context.getString(R.string.toast_error_upload_database), Toast.LENGTH_LONG).show();
                    Log.d("FS", "Error: " + e.getMessage());
                }
            });
        } else {
            if (alertDialogMigrationProcess != null) {
                alertDialogMigrationProcess.dismiss();
            }
            Toast.makeText(context, context.getString(R.string.toast_error_creating_database_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets every per-run accumulator and reads all documents of the master's old notes
     * subcollection. Their ids are kept for deletion and their notes for client matching, and the
     * method always moves on to the master reminders unless the query fails.
     */
    private void getOnlineNotes() {
        Log.d("FS", "getOnlineNotes()");
        // Clearing here rather than in getSQLiteData makes a retried migration start empty,
        // because the reminder lists below are filled by the queries that run between the two
        // methods.
        monthsYears.clear();
        firestoreMonthNotesIdsToDelete.clear();
        firestoreNotes.clear();
        noteLastId = 0;
        monthNotesMigrateds.clear();
        firestoreMasterReminders.clear();
        firestoreClientReminders2.clear();
        firestoreClientReminders26.clear();
        // Reads the whole subcollection in one query with no paging, so every month document of
        // the master is loaded into memory.
        firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("notes")
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // An empty subcollection is not an error. The chain continues with
                            // nothing to delete and nothing to match against.
                            if (!task.getResult().isEmpty()) {
                                for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                    FirestoreMonthNotes firestoreMonthNotes = queryDocumentSnapshot.toObject(FirestoreMonthNotes.class);

                                    firestoreMonthNotesIdsToDelete.add(firestoreMonthNotes.getId());
                                    firestoreNotes.addAll(firestoreMonthNotes.getNotes());
                                }

                                getMasterReminders();
                            } else {
                                getMasterReminders();
                                Log.d("FS", "queryOnlineNotes onComplete task result is empty");
                            }
                        } else {
                            // A failed read stops the chain. The progress dialog is closed and no
                            // Firestore data has been changed by the migration at this point.
                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            if (alertDialogMigrationProcess != null) {
                                alertDialogMigrationProcess.dismiss();
                            }
                            Log.d("FS", "queryOnlineNotes onComplete task not successful");
                        }
                    }
                });
    }

    /**
     * Loads every document of masters-reminders whose masterId matches into
     * firestoreMasterReminders, then continues to the clients-reminders-2 query. Empty results
     * continue, and a failed query ends the migration with a toast.
     */
    private void getMasterReminders() {
        Log.d("FS", "getMasterReminders()");
        // A whereEqualTo filter on masterId. A document with a different or missing masterId is
        // not loaded and cannot be attached to a month.
        firebaseFirestore.collection("masters-reminders").whereEqualTo("masterId", mMasterModel.getId())
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (!task.getResult().isEmpty()) {
                                for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                    FirestoreMasterReminder masterReminder = queryDocumentSnapshot.toObject(FirestoreMasterReminder.class);
                                    firestoreMasterReminders.add(masterReminder);
                                }
                                getClientReminders2();
                            } else {
                                getClientReminders2();
                                Log.d("FS", "queryMastersReminders onComplete task result is empty");
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            if (alertDialogMigrationProcess != null) {
                                alertDialogMigrationProcess.dismiss();
                            }
                            Log.d("FS", "queryMastersReminders onComplete task not successful");
                        }
                    }
                });
    }

    /**
     * The same pattern as getMasterReminders, for the clients-reminders-2 collection and its own
     * list. The next step is getClientReminders26.
     */
    private void getClientReminders2() {
        Log.d("FS", "getClientReminders2()");
        // These reminders are only used later to fill in ids on entries that getSQLiteData has
        // already created from clients-reminders-26.
        firebaseFirestore.collection("clients-reminders-2").whereEqualTo("masterId", mMasterModel.getId())
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (!task.getResult().isEmpty()) {
                                for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                    FirestoreClientReminder clientReminder = queryDocumentSnapshot.toObject(FirestoreClientReminder.class);
                                    firestoreClientReminders2.add(clientReminder);
                                }
                                getClientReminders26();
                            } else {
                                getClientReminders26();
                                Log.d("FS", "queryClientReminders2 onComplete task result is empty");
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            if (alertDialogMigrationProcess != null) {
                                alertDialogMigrationProcess.dismiss();
                            }
                            Log.d("FS", "queryClientReminders2 onComplete task not successful");
                        }
                    }
                });
    }

    /**
     * The last query of the chain. It fills firestoreClientReminders26, and on success, empty or
     * not, it hands control to getSQLiteData for the synchronous conversion.
     */
    private void getClientReminders26() {
        Log.d("FS", "getClientReminders26()");
        // These reminders decide which client reminder entries exist in each month document, so
        // this query must finish before getSQLiteData attaches them.
        firebaseFirestore.collection("clients-reminders-26").whereEqualTo("masterId", mMasterModel.getId())
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (!task.getResult().isEmpty()) {
                                for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                    FirestoreClientReminder clientReminder = queryDocumentSnapshot.toObject(FirestoreClientReminder.class);
                                    firestoreClientReminders26.add(clientReminder);
                                }
                                // getSQLiteData runs inside this Firestore callback, so all of the
                                // SQLite reads and the conversion happen on the thread that
                                // delivers the callback.
                                getSQLiteData();
                            } else {
                                getSQLiteData();
                                Log.d("FS", "queryClientReminders26 onComplete task result is empty");
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            if (alertDialogMigrationProcess != null) {
                                alertDialogMigrationProcess.dismiss();
                            }
                            Log.d("FS", "queryClientReminders26 onComplete task not successful");
                        }
                    }
                });
    }

    /**
     * Reads each local table, turns every row into its migrated form, groups notes by month with
     * weekends and reminders, fills the clients, services, photos and finance documents, and then
     * calls saveMigratedData. Any exception during this work, including one thrown synchronously
     * while the batch is built, is caught and reported.
     */
    private void getSQLiteData() {
        Log.d("FS", "getSQLiteData()");
        // One try block covers the whole conversion. A failure on any row drops the entire
        // migration, not just that row.
        try {
            long startTime = System.currentTimeMillis();

            // Twelve separate reads through the helper. The timing log after them measures only
            // these reads.
            List<FirestoreSQLiteNote> firestoreSQLiteNotes = SQLiteHelper.getInstance(context).getFirestoreSQLiteNotes();
            List<FirestoreSQLiteClient> firestoreSQLiteClients = SQLiteHelper.getInstance(context).getFirestoreSQLiteClients();
            List<FirestoreSQLiteClientGroup> firestoreSQLiteClientGroups = SQLiteHelper.getInstance(context).getFirestoreSQLiteClientGroups();
            List<FirestoreSQLiteService> firestoreSQLiteServices = SQLiteHelper.getInstance(context).getFirestoreSQLiteServices();
            List<FirestoreSQLiteWeekend> firestoreSQLiteWeekends = SQLiteHelper.getInstance(context).getFirestoreSQLiteWeekends();
            List<FirestoreSQLiteQueue> firestoreSQLiteQueues = SQLiteHelper.getInstance(context).getFirestoreSQLiteQueues();
            List<FirestoreSQLiteCategoryIncome> firestoreSQLiteCategoryIncomes = SQLiteHelper.getInstance(context).getFirestoreSQLiteCategoryIncomes();
            List<FirestoreSQLiteIncome> firestoreSQLiteIncomes = SQLiteHelper.getInstance(context).getFirestoreSQLiteIncomes();
            List<FirestoreSQLiteCategoryExpense> firestoreSQLiteCategoryExpenses = SQLiteHelper.getInstance(context).getFirestoreSQLiteCategoryExpenses();
            List<FirestoreSQLiteExpense> firestoreSQLiteExpenses = SQLiteHelper.getInstance(context).getFirestoreSQLiteExpenses();
            List<FirestoreSQLiteSelectedService> firestoreSQLiteSelectedServices = SQLiteHelper.getInstance(context).getFirestoreSQLiteSelectedServices();
            List<FirestoreSQLitePhoto> firestoreSQLitePhotos = SQLiteHelper.getInstance(context).getFirestoreSQLitePhotos();

            Log.d("FS", "GetSQLite for: " + (System.currentTimeMillis() - startTime));

            // A single pass over the local notes does three things: it tracks the highest id,
            // builds one NoteMigrated per row with its client link decided, and files the row into
            // its month document.
            for (int i = 0; i < firestoreSQLiteNotes.size(); i++) {
                // A running maximum. For ids 4, 9 and 2 it ends at 9, and with no notes it stays
                // at the 0 set in getOnlineNotes.
                if (firestoreSQLiteNotes.get(i).getId() > noteLastId) {
                    noteLastId = firestoreSQLiteNotes.get(i).getId();
                }

                // setE first receives the local client id as stored. Only the branch for a note
                // without a local client may replace it with an id found through the online note.
                NoteMigrated noteMigrated = new NoteMigrated();

                noteMigrated.setA(firestoreSQLiteNotes.get(i).getId());
                noteMigrated.setB(firestoreSQLiteNotes.get(i).getTimestamp());
                noteMigrated.setC(firestoreSQLiteNotes.get(i).getTime());
                noteMigrated.setD(firestoreSQLiteNotes.get(i).getDate());

                noteMigrated.setE(firestoreSQLiteNotes.get(i).getClientId());

                // A positive local client id means the note is linked to a local client. The link
                // to the cloud then depends on whether that client has a Firestore id.
                if (firestoreSQLiteNotes.get(i).getClientId() > 0) {
                    // getClientFirestoreId must return a non-null string for the length check
                    // below. An empty result means the local client was never linked to a
                    // Firestore client.
                    String sqliteClientFirestoreId = SQLiteHelper.getInstance(context).getClientFirestoreId(firestoreSQLiteNotes.get(i).getClientId());
                    if (sqliteClientFirestoreId.length() > 0) {
                        // Finds the online note with the same note id. If several match, the last
                        // one wins, and with none the id stays empty.
                        String firestoreNoteClientFirestoreId = "";
                        for (int a = 0; a < firestoreNotes.size(); a++) {
                            if (firestoreNotes.get(a).getNoteId() == firestoreSQLiteNotes.get(i).getId()) {
                                firestoreNoteClientFirestoreId = firestoreNotes.get(a).getClientId();
                            }
                        }
                        // All three outcomes below write the local client's Firestore id to setF,
                        // an empty setG and true to setH. They differ only in whether another
                        // client is cancelled.
                        if (sqliteClientFirestoreId.equals(firestoreNoteClientFirestoreId)) {
                            noteMigrated.setF(sqliteClientFirestoreId);
                            noteMigrated.setG("");
                            noteMigrated.setH(true);
                        } else {
                            // An online note with the same id but a different, non-empty client
                            // means that booking belongs to another Firestore client. cancelClient
                            // removes it there while the note keeps the local client.
                            if (firestoreNoteClientFirestoreId.length() > 0) {
                                noteMigrated.setF(sqliteClientFirestoreId);
                                noteMigrated.setG("");
                                noteMigrated.setH(true);
                                // Starts an asynchronous transaction and returns at once. The loop
                                // goes on without waiting for the cancellation to finish or fail.
                                cancelClient(firestoreNoteClientFirestoreId, firestoreSQLiteNotes.get(i).getId());
                            } else {
                                noteMigrated.setF(sqliteClientFirestoreId);
                                noteMigrated.setG("");
                                noteMigrated.setH(true);
                            }
                        }
                    } else {
                        // A local client with no Firestore id is carried over with empty setF and
                        // setG values and false for setH, while setE keeps the local id.
                        noteMigrated.setF("");
                        noteMigrated.setG("");
                        noteMigrated.setH(false);
                    }
                } else {
                    // For a note with no local client, the online notes are searched by note id.
                    // isFirestoreNoteHaveClient becomes true whenever a matching online note
                    // exists, even one whose client id is empty.
                    String firestoreNoteClientFirestoreId = "";
                    boolean isFirestoreNoteHaveClient = false;
                    for (int a = 0; a < firestoreNotes.size(); a++) {
                        if (firestoreNotes.get(a).getNoteId() == firestoreSQLiteNotes.get(i).getId()) {
                            firestoreNoteClientFirestoreId = firestoreNotes.get(a).getClientId();
                            isFirestoreNoteHaveClient = true;
                        }
                    }
                    // An online client id is mapped back to a local client. If one exists, the
                    // note takes that local id in setE and the Firestore id in setF.
                    if (firestoreNoteClientFirestoreId.length() > 0) {
                        // getClientId returns a local id, and 0 or less is treated as not found.
                        // In that case setF is left empty while setH is still set to true.
                        int sqlieteClientId = SQLiteHelper.getInstance(context).getClientId(firestoreNoteClientFirestoreId);
                        if (sqlieteClientId > 0) {
                            noteMigrated.setE(sqlieteClientId);
                            noteMigrated.setF(firestoreNoteClientFirestoreId);
                            noteMigrated.setG("");
                            noteMigrated.setH(true);
                        } else {
                            noteMigrated.setF("");
                            noteMigrated.setG("");
                            noteMigrated.setH(true);
                        }
                    } else {
                        // No online client id: setH reflects only whether a matching online note
                        // was found. For example, a local note 12 with no online note 12 gets
                        // false.
                        noteMigrated.setF("");
                        noteMigrated.setG("");
                        noteMigrated.setH(isFirestoreNoteHaveClient);
                    }
                }
                noteMigrated.setI(firestoreSQLiteNotes.get(i).getServiceTime());
                noteMigrated.setJ(firestoreSQLiteNotes.get(i).getComment());

                noteMigrated.setK(firestoreSQLiteNotes.get(i).getPersonalEvent());
                noteMigrated.setL(firestoreSQLiteNotes.get(i).getIncome());
                noteMigrated.setM(firestoreSQLiteNotes.get(i).getTips());
                noteMigrated.setN(firestoreSQLiteNotes.get(i).getExpenses());

                // Utils supplies the month key for the timestamp. The same string becomes the
                // month document's id and is compared with the keys built from weekend and
                // reminder dates below.
                String monthYear = Utils.getFirestoreMonthYearFromTimestamp(firestoreSQLiteNotes.get(i).getTimestamp());
                // A linear contains check. The first note of a month creates the document with
                // this note and empty reminder and weekend lists, and later notes of that month go
                // to the else branch.
                if (!monthsYears.contains(monthYear)) {
                    monthsYears.add(monthYear);

                    MonthNotesMigrated monthNotesMigrated = new MonthNotesMigrated();

                    monthNotesMigrated.setId(monthYear);
                    monthNotesMigrated.setStartOfMonth(Utils.getStartOfMonthFromTimestampForOnlineMonthNotes(firestoreSQLiteNotes.get(i).getTimestamp()));

                    List<NoteMigrated> notes = new ArrayList<>();
                    notes.add(noteMigrated);
                    monthNotesMigrated.setNotes(notes);

                    monthNotesMigrated.setMasterReminders(new ArrayList<>());

                    monthNotesMigrated.setClientReminders(new ArrayList<>());

                    monthNotesMigrated.setWeekends(new ArrayList<>());

                    monthNotesMigrated.setMasterId(mMasterModel.getId());

                    monthNotesMigrateds.add(monthNotesMigrated);
                } else {
                    // Scans all month documents for the key and adds the note to the matching one.
                    // getNotes returns the list that the first note was put in, so the add goes
                    // straight into that document.
                    for (int a = 0; a < monthNotesMigrateds.size(); a++) {
                        if (monthNotesMigrateds.get(a).getId().equals(monthYear)) {
                            List<NoteMigrated> notes = monthNotesMigrateds.get(a).getNotes();
                            notes.add(noteMigrated);
                            monthNotesMigrateds.get(a).setNotes(notes);
                        }
                    }
                }
            }

            // The second pass runs once per month document and attaches weekends, master reminders
            // and client reminders by matching keys or note ids against the lists read earlier.
            for (int i = 0; i < monthNotesMigrateds.size(); i++) {
                // Add weekends for month
                for (int a = 0; a < firestoreSQLiteWeekends.size(); a++) {
                    // Weekend dates are cut by position, which needs a yyyy-MM-dd shape at least
                    // seven characters long. For 2023-11-02 the year is 2023, the month is 11 and
                    // the key is 11-2023. A weekend whose month has no notes matches no document
                    // and is not written.
                    String weekendDate = firestoreSQLiteWeekends.get(a).getDate();
                    String year = weekendDate.substring(0, 4);
                    String month = weekendDate.substring(5, 7);
                    String monthYear = month + "-" + year;
                    if (monthNotesMigrateds.get(i).getId().equals(monthYear)) {
                        List<String> weekends = monthNotesMigrateds.get(i).getWeekends();
                        weekends.add(weekendDate);
                        monthNotesMigrateds.get(i).setWeekends(weekends);
                    }
                }
                // Add master reminders for month
                for (int a = 0; a < firestoreMasterReminders.size(); a++) {
                    String masterReminderId = firestoreMasterReminders.get(a).getId();
                    // Same positional cut and key as for weekends. A date of 2024-03-15 gives the
                    // key 03-2024. A reminder whose key matches no month document is not carried over.
                    String masterReminderDate = firestoreMasterReminders.get(a).getDate();
                    String year = masterReminderDate.substring(0, 4);
                    String month = masterReminderDate.substring(5, 7);
                    String monthYear = month + "-" + year;
                    if (monthNotesMigrateds.get(i).getId().equals(monthYear)) {
                        List<MasterReminderMigrated> masterReminders = monthNotesMigrateds.get(i).getMasterReminders();
                        MasterReminderMigrated masterReminder = new MasterReminderMigrated();
                        masterReminder.setA(masterReminderDate);
                        masterReminder.setB(masterReminderId);
                        masterReminders.add(masterReminder);
                        monthNotesMigrateds.get(i).setMasterReminders(masterReminders);
                    }
                }
                // Add client reminders from clients-reminders-26 for month notes
                for (int a = 0; a < firestoreClientReminders26.size(); a++) {
                    // Compares each reminder's noteId with every note of the month. Every match
                    // adds one entry holding the note id, an empty placeholder in setB and the
                    // reminder's id in setC.
                    for (int b = 0; b < monthNotesMigrateds.get(i).getNotes().size(); b++) {
                        if (firestoreClientReminders26.get(a).getNoteId() == monthNotesMigrateds.get(i).getNotes().get(b).getA()) {
                            List<ClientReminderMigrated> clientReminders = monthNotesMigrateds.get(i).getClientReminders();
                            ClientReminderMigrated clientReminder = new ClientReminderMigrated();
                            clientReminder.setA(firestoreClientReminders26.get(a).getNoteId());
                            clientReminder.setB("");
                            clientReminder.setC(firestoreClientReminders26.get(a).getId());
                            clientReminders.add(clientReminder);
                            monthNotesMigrateds.get(i).setClientReminders(clientReminders);
                        }
                    }
                }
                // Attach clients-reminders-2 ids to the matching client reminders
                for (int a = 0; a < firestoreClientReminders2.size(); a++) {
                    // This loop must come after the clients-reminders-26 loop, since it only fills
                    // setB on entries that loop created. A reminder from clients-reminders-2 whose
                    // note has no matching 26 entry is not carried over.
                    for (int b = 0; b < monthNotesMigrateds.get(i).getNotes().size(); b++) {
                        if (firestoreClientReminders2.get(a).getNoteId() == monthNotesMigrateds.get(i).getNotes().get(b).getA()) {
                            List<ClientReminderMigrated> clientReminders = monthNotesMigrateds.get(i).getClientReminders();
                            for (int c = 0; c < clientReminders.size(); c++) {
                                if (clientReminders.get(c).getA() == firestoreClientReminders2.get(a).getNoteId()) {
                                    clientReminders.get(c).setB(firestoreClientReminders2.get(a).getId());
                                }
                            }
                            monthNotesMigrateds.get(i).setClientReminders(clientReminders);
                        }
                    }
                }
            }

            // Clients are copied field by field in table order, with clientLastId tracking the
            // highest id. For ids 1, 5 and 3 it ends at 5.
            List<ClientMigrated> clients = new ArrayList<>();
            int clientLastId = 0;
            for (int i = 0; i < firestoreSQLiteClients.size(); i++) {
                if (firestoreSQLiteClients.get(i).getId() > clientLastId) {
                    clientLastId = firestoreSQLiteClients.get(i).getId();
                }

                ClientMigrated clientMigrated = new ClientMigrated();

                clientMigrated.setA(firestoreSQLiteClients.get(i).getId());
                clientMigrated.setB(firestoreSQLiteClients.get(i).getGroup());
                clientMigrated.setC(firestoreSQLiteClients.get(i).getFirestoreId());
                clientMigrated.setD(firestoreSQLiteClients.get(i).getName());
                clientMigrated.setE(firestoreSQLiteClients.get(i).getPhoneNumber());
                clientMigrated.setF(firestoreSQLiteClients.get(i).getComment());
                clientMigrated.setG(firestoreSQLiteClients.get(i).getInstagram());
                clientMigrated.setH(firestoreSQLiteClients.get(i).getFacebook());
                clientMigrated.setI(firestoreSQLiteClients.get(i).getTelegram());

                // An empty photo path leaves all three photo values empty, and the thumbnail path
                // is not read. A non-empty photo path needs the ? marker in it, and the thumbnail
                // must also carry the token marker, for the cuts below.
                if (firestoreSQLiteClients.get(i).getPhotoPath().length() > 0) {
                    // setJ keeps the photo path up to its last question mark. For
                    // path/p.jpg?alt=media&token=t1 it keeps path/p.jpg.
                    clientMigrated.setJ(firestoreSQLiteClients.get(i).getPhotoPath().substring(0, firestoreSQLiteClients.get(i).getPhotoPath().lastIndexOf("?")));
                    // The offset 17 is the length of ?alt=media&token=, so this keeps what follows
                    // the marker. The same example path gives t1.
                    clientMigrated.setK(firestoreSQLiteClients.get(i).getPhotoPath().substring(firestoreSQLiteClients.get(i).getPhotoPath().lastIndexOf("?alt=media&token=") + 17));
                    // Only the token of the thumbnail is kept, not its base path. The device
                    // migration rebuilds the thumbnail path from setJ and this token.
                    clientMigrated.setL(firestoreSQLiteClients.get(i).getThumbnailPath().substring(firestoreSQLiteClients.get(i).getThumbnailPath().lastIndexOf("?alt=media&token=") + 17));
                } else {
                    clientMigrated.setJ("");
                    clientMigrated.setK("");
                    clientMigrated.setL("");
                }

                // Each client migrated from the device gets false for setM. The device migration
                // skips clients for which isM() is true.
                clientMigrated.setM(false);

                clients.add(clientMigrated);
            }
            clientMigratedDocument.setClientLastId(clientLastId);
            clientMigratedDocument.setClients(clients);

            // Groups, like the other tables, are copied with a running highest id that starts at
            // 0. That 0 is what is stored when the table is empty.
            List<ClientGroupMigrated> clientGroupMigrateds = new ArrayList<>();
            int groupLastId = 0;
            for (int i = 0; i < firestoreSQLiteClientGroups.size(); i++) {
                if (firestoreSQLiteClientGroups.get(i).getId() > groupLastId) {
                    groupLastId = firestoreSQLiteClientGroups.get(i).getId();
                }

                ClientGroupMigrated clientGroupMigrated = new ClientGroupMigrated();
                clientGroupMigrated.setA(firestoreSQLiteClientGroups.get(i).getId());
                clientGroupMigrated.setB(firestoreSQLiteClientGroups.get(i).getName());
                clientGroupMigrated.setC(firestoreSQLiteClientGroups.get(i).getColor());
                clientGroupMigrateds.add(clientGroupMigrated);
            }
            clientMigratedDocument.setGroupLastId(groupLastId);
            clientMigratedDocument.setGroups(clientGroupMigrateds);

            // Queue rows keep their own id, the client id and the comment. The queue goes into the
            // same clients document as the clients and groups.
            List<QueueMigrated> queueMigrateds = new ArrayList<>();
            int queueLastId = 0;
            for (int i = 0; i < firestoreSQLiteQueues.size(); i++) {
                if (firestoreSQLiteQueues.get(i).getId() > queueLastId) {
                    queueLastId = firestoreSQLiteQueues.get(i).getId();
                }

                QueueMigrated queueMigrated = new QueueMigrated();
                queueMigrated.setA(firestoreSQLiteQueues.get(i).getId());
                queueMigrated.setB(firestoreSQLiteQueues.get(i).getClientId());
                queueMigrated.setC(firestoreSQLiteQueues.get(i).getComment());

                queueMigrateds.add(queueMigrated);
            }
            clientMigratedDocument.setQueueLastId(queueLastId);
            clientMigratedDocument.setQueue(queueMigrateds);

            // masterId and type are set last. They mark which master the document belongs to and
            // which kind of document it is.
            clientMigratedDocument.setMasterId(mMasterModel.getId());
            clientMigratedDocument.setType("clients");

            // Services and selected services share one document. Each list has its own last id.
            List<ServiceMigrated> serviceMigrateds = new ArrayList<>();
            int serviceLastId = 0;
            for (int i = 0; i < firestoreSQLiteServices.size(); i++) {
                if (firestoreSQLiteServices.get(i).getId() > serviceLastId) {
                    serviceLastId = firestoreSQLiteServices.get(i).getId();
                }

                ServiceMigrated serviceMigrated = new ServiceMigrated();
                serviceMigrated.setA(firestoreSQLiteServices.get(i).getId());
                serviceMigrated.setB(firestoreSQLiteServices.get(i).getName());
                serviceMigrated.setC(firestoreSQLiteServices.get(i).getTime());
                serviceMigrated.setD(firestoreSQLiteServices.get(i).getPrice());

                serviceMigrateds.add(serviceMigrated);
            }
            servicesMigratedDocument.setServiceLastId(serviceLastId);
            servicesMigratedDocument.setServices(serviceMigrateds);

            // Each selected service links a service id to a note id. The device migration later
            // passes them back as id, note id and service id.
            List<SelectedServiceMigrated> selectedServiceMigrateds = new ArrayList<>();
            int selectedServiceLastId = 0;
            for (int i = 0; i < firestoreSQLiteSelectedServices.size(); i++) {
                if (firestoreSQLiteSelectedServices.get(i).getId() > selectedServiceLastId) {
                    selectedServiceLastId = firestoreSQLiteSelectedServices.get(i).getId();
                }

                SelectedServiceMigrated selectedServiceMigrated = new SelectedServiceMigrated();
                selectedServiceMigrated.setA(firestoreSQLiteSelectedServices.get(i).getId());
                selectedServiceMigrated.setB(firestoreSQLiteSelectedServices.get(i).getServiceId());
                selectedServiceMigrated.setC(firestoreSQLiteSelectedServices.get(i).getNoteId());

                selectedServiceMigrateds.add(selectedServiceMigrated);
            }
            servicesMigratedDocument.setSelectedServiceLastId(selectedServiceLastId);
            servicesMigratedDocument.setSelectedServices(selectedServiceMigrateds);

            servicesMigratedDocument.setMasterId(mMasterModel.getId());
            servicesMigratedDocument.setType("services");

            // Every photo row is expected to have a photo path with a ? and a token marker, since
            // no empty-path check is made here as it is for clients.
            List<PhotoMigrated> photoMigrateds = new ArrayList<>();
            int photoLastId = 0;
            for (int i = 0; i < firestoreSQLitePhotos.size(); i++) {
                if (firestoreSQLitePhotos.get(i).getId() > photoLastId) {
                    photoLastId = firestoreSQLitePhotos.get(i).getId();
                }

                PhotoMigrated photoMigrated = new PhotoMigrated();

                photoMigrated.setA(firestoreSQLitePhotos.get(i).getId());
                photoMigrated.setB(firestoreSQLitePhotos.get(i).getNoteId());
                // The same cuts as for client photos. setC gets the base path, setD the photo
                // token and setE only the thumbnail's token.
                photoMigrated.setC(firestoreSQLitePhotos.get(i).getPhotoPath().substring(0, firestoreSQLitePhotos.get(i).getPhotoPath().lastIndexOf("?")));
                photoMigrated.setD(firestoreSQLitePhotos.get(i).getPhotoPath().substring(firestoreSQLitePhotos.get(i).getPhotoPath().lastIndexOf("?alt=media&token=") + 17));
                photoMigrated.setE(firestoreSQLitePhotos.get(i).getThumbnailPath().substring(firestoreSQLitePhotos.get(i).getThumbnailPath().lastIndexOf("?alt=media&token=") + 17));

                photoMigrateds.add(photoMigrated);
            }
            photosMigratedDocument.setLastId(photoLastId);
            photosMigratedDocument.setPhotos(photoMigrateds);

            photosMigratedDocument.setMasterId(mMasterModel.getId());
            photosMigratedDocument.setType("photos");

            // Incomes and expenses are copied in the same shape, with id, category id, timestamp,
            // amount and comment, each list with its own highest id.
            List<IncomeMigrated> incomeMigrateds = new ArrayList<>();
            int incomeLastId = 0;
            for (int i = 0; i < firestoreSQLiteIncomes.size(); i++) {
                if (firestoreSQLiteIncomes.get(i).getId() > incomeLastId) {
                    incomeLastId = firestoreSQLiteIncomes.get(i).getId();
                }
                IncomeMigrated incomeMigrated = new IncomeMigrated();
                incomeMigrated.setA(firestoreSQLiteIncomes.get(i).getId());
                incomeMigrated.setB(firestoreSQLiteIncomes.get(i).getCategoryId());
                incomeMigrated.setC(firestoreSQLiteIncomes.get(i).getTimestamp());
                incomeMigrated.setD(firestoreSQLiteIncomes.get(i).getAmount());
                incomeMigrated.setE(firestoreSQLiteIncomes.get(i).getComment());
                incomeMigrateds.add(incomeMigrated);
            }
            financeMigratedDocument.setIncomeLastId(incomeLastId);
            financeMigratedDocument.setIncomes(incomeMigrateds);

            List<ExpenseMigrated> expenseMigrateds = new ArrayList<>();
            int expenseLastId = 0;
            for (int i = 0; i < firestoreSQLiteExpenses.size(); i++) {
                if (firestoreSQLiteExpenses.get(i).getId() > expenseLastId) {
                    expenseLastId = firestoreSQLiteExpenses.get(i).getId();
                }
                ExpenseMigrated expenseMigrated = new ExpenseMigrated();
                expenseMigrated.setA(firestoreSQLiteExpenses.get(i).getId());
                expenseMigrated.setB(firestoreSQLiteExpenses.get(i).getCategoryId());
                expenseMigrated.setC(firestoreSQLiteExpenses.get(i).getTimestamp());
                expenseMigrated.setD(firestoreSQLiteExpenses.get(i).getAmount());
                expenseMigrated.setE(firestoreSQLiteExpenses.get(i).getComment());
                expenseMigrateds.add(expenseMigrated);
            }
            financeMigratedDocument.setExpenseLastId(expenseLastId);
            financeMigratedDocument.setExpenses(expenseMigrateds);

            // Income and expense categories keep name, description, icon and color. Their last ids
            // are stored next to the finance entries in the one finance document.
            List<IncomeCategoryMigrated> incomeCategoryMigrateds = new ArrayList<>();
            int incomeCategoryLastId = 0;
            for (int i = 0; i < firestoreSQLiteCategoryIncomes.size(); i++) {
                if (firestoreSQLiteCategoryIncomes.get(i).getId() > incomeCategoryLastId) {
                    incomeCategoryLastId = firestoreSQLiteCategoryIncomes.get(i).getId();
                }
                IncomeCategoryMigrated incomeCategoryMigrated = new IncomeCategoryMigrated();
                incomeCategoryMigrated.setA(firestoreSQLiteCategoryIncomes.get(i).getId());
                incomeCategoryMigrated.setB(firestoreSQLiteCategoryIncomes.get(i).getName());
                incomeCategoryMigrated.setC(firestoreSQLiteCategoryIncomes.get(i).getDescription());
                incomeCategoryMigrated.setD(firestoreSQLiteCategoryIncomes.get(i).getIcon());
                incomeCategoryMigrated.setE(firestoreSQLiteCategoryIncomes.get(i).getColor());
                incomeCategoryMigrateds.add(incomeCategoryMigrated);
            }
            financeMigratedDocument.setIncomeCategoryLastId(incomeCategoryLastId);
            financeMigratedDocument.setIncomeCategories(incomeCategoryMigrateds);

            List<ExpenseCategoryMigrated> expenseCategoryMigrateds = new ArrayList<>();
            int expenseCategoryLastId = 0;
            for (int i = 0; i < firestoreSQLiteCategoryExpenses.size(); i++) {
                if (firestoreSQLiteCategoryExpenses.get(i).getId() > expenseCategoryLastId) {
                    expenseCategoryLastId = firestoreSQLiteCategoryExpenses.get(i).getId();
                }
                ExpenseCategoryMigrated expenseCategoryMigrated = new ExpenseCategoryMigrated();
                expenseCategoryMigrated.setA(firestoreSQLiteCategoryExpenses.get(i).getId());
                expenseCategoryMigrated.setB(firestoreSQLiteCategoryExpenses.get(i).getName());
                expenseCategoryMigrated.setC(firestoreSQLiteCategoryExpenses.get(i).getDescription());
                expenseCategoryMigrated.setD(firestoreSQLiteCategoryExpenses.get(i).getIcon());
                expenseCategoryMigrated.setE(firestoreSQLiteCategoryExpenses.get(i).getColor());
                expenseCategoryMigrateds.add(expenseCategoryMigrated);
            }
            financeMigratedDocument.setExpenseCategoryLastId(expenseCategoryLastId);
            financeMigratedDocument.setExpenseCategories(expenseCategoryMigrateds);

            // The finance document is the last one finished. All four migrated documents and the
            // month list are ready when saveMigratedData runs.
            financeMigratedDocument.setMasterId(mMasterModel.getId());
            financeMigratedDocument.setType("finance");

            // Called inside the try block, so a synchronous exception while the batch is built is
            // also reported as a migration error. Failures of the commit itself arrive later in
            // its own listener.
            saveMigratedData();
        } catch (Exception exception) {
            // The progress dialog is closed and an error document with the master id and the
            // exception message is added under a generated id. The result of that write is
            // ignored.
            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
            if (alertDialogMigrationProcess != null) {
                alertDialogMigrationProcess.dismiss();
            }
            Log.d("FS", "Migration error: " + exception.getMessage());

            // document() with no argument creates a new random id, so each failure adds a separate
            // report instead of overwriting an earlier one.
            DocumentReference documentReferenceError = firebaseFirestore.collection("errors").document("android.checkinbeauty")
                    .collection("migration").document();

            FirestoreMigrationError migrationError = new FirestoreMigrationError();
            migrationError.setMasterId(mMasterModel.getId());
            migrationError.setMessage(exception.getMessage());
            documentReferenceError.set(migrationError).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                }
            });
        }
    }

    /**
     * Builds one WriteBatch holding the new database documents, the master document update and the
     * deletion of the old month notes, and commits it. Firestore applies a batch entirely or not
     * at all, so the old and new layouts are not left half-written by this commit.
     */
    private void saveMigratedData() {
        WriteBatch writeBatch = firebaseFirestore.batch();

        // set() replaces the whole document at each path. Running the migration again overwrites
        // the earlier database documents instead of merging with them.
        DocumentReference documentReferenceNotesLastId = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("notes");
        NotesMigrated notesMigrated = new NotesMigrated();
        notesMigrated.setLastId(noteLastId);
        notesMigrated.setMasterId(mMasterModel.getId());
        notesMigrated.setType("notes");
        writeBatch.set(documentReferenceNotesLastId, notesMigrated);

        // One document per month key, under database/notes/notes. A month that had no local notes
        // gets no document.
        for (int i = 0; i < monthNotesMigrateds.size(); i++) {
            DocumentReference documentReference = firebaseFirestore.collection("masters")
                    .document(mMasterModel.getId()).collection("database").document("notes")
                    .collection("notes").document(monthNotesMigrateds.get(i).getId());

            writeBatch.set(documentReference, monthNotesMigrateds.get(i));
        }

        DocumentReference documentReferenceClientsLastId = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("clients");
        writeBatch.set(documentReferenceClientsLastId, clientMigratedDocument);

        DocumentReference documentReferenceServicesLastId = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("services");
        writeBatch.set(documentReferenceServicesLastId, servicesMigratedDocument);

        DocumentReference documentReferencePhotosLastId = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("photos");
        writeBatch.set(documentReferencePhotosLastId, photosMigratedDocument);

        DocumentReference documentReferenceFinanceLastId = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("finance");
        writeBatch.set(documentReferenceFinanceLastId, financeMigratedDocument);

        // The master document is updated in the same batch, so dbMigrated becomes true only if the
        // migrated data is written as well.
        DocumentReference documentReferenceMaster = firebaseFirestore.collection("masters").document(mMasterModel.getId());
        List<Service> services = new ArrayList<>();
        // The zone id comes from the device's current setting, for example Europe/Paris, and is
        // stored as timeZone on the master.
        ZoneId zoneId = ZoneId.systemDefault();
        String timeZone = zoneId.getId();
        // services is written as an empty list, and currency and servicesAllowed are copied from
        // local preferences, with USD and false when those keys are unset.
        writeBatch.update(documentReferenceMaster, "dbMigrated", true, "services", services,
                "currency", sharedPreferencesFinance.getString("sp_finance_currency", "USD"),
                "servicesAllowed", sharedPreferencesOnline.getBoolean("sp_online_services", false),
                "timeZone", timeZone);

        // Delete month notes
        for (int i = 0; i < firestoreMonthNotesIdsToDelete.size(); i++) {
            // These delete the documents of the old notes subcollection that getOnlineNotes found.
            // A month document created after that read is not in the list.
            DocumentReference documentReference = firebaseFirestore.collection("masters")
                    .document(mMasterModel.getId()).collection("notes").document(firestoreMonthNotesIdsToDelete.get(i));

            writeBatch.delete(documentReference);
        }

        // These preference writes run before the commit, so they take effect whether the batch
        // later succeeds or fails.
        sharedPreferencesMaster.edit().putBoolean("sp_master_google", false).apply();
        sharedPreferencesMaster.edit().putString("sp_master_document_id", "").apply();

        // A successful commit leads straight to the reload dialog. From there the app restarts and
        // reads the migrated layout.
        writeBatch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                // Written only when the key is absent or 0. It then holds the current time plus
                // 86400000 ms, which is one day, and an existing value is left as it is.
                if (sharedPreferencesMaster.getLong("sp_master_last_delete_empty_month_notes_migrated", 0) == 0) {
                    sharedPreferencesMaster.edit().putLong("sp_master_last_delete_empty_month_notes_migrated", System.currentTimeMillis() + (86400000)).apply();
                }
                Log.d("FS", "WriteBatch commit onSuccess()");
                startAlertReloadRequired();
            }
        }).addOnFailureListener(new OnFailureListener() {
            // A failed commit leaves the cloud unchanged, closes the progress dialog and records
            // an error document in the same way as the conversion failure path.
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("FS", "WriteBatch commit onFailure(): " + e.getMessage());
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                if (alertDialogMigrationProcess != null) {
                    alertDialogMigrationProcess.dismiss();
                }
                Log.d("FS", "Write batch error: " + e.getMessage());

                DocumentReference documentReferenceError = firebaseFirestore.collection("errors").document("android.checkinbeauty")
                        .collection("migration").document();

                FirestoreMigrationError migrationError = new FirestoreMigrationError();
                migrationError.setMasterId(mMasterModel.getId());
                migrationError.setMessage(e.getMessage());
                documentReferenceError.set(migrationError).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
            }
        });
    }

    /**
     * Shown at the end of both migrations. The dialog cannot be cancelled, and its OK button
     * restarts the app process so that every screen reloads from the new data location.
     */
    private void startAlertReloadRequired() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // With the dialog not cancellable, back presses and outside taps are ignored, so the
        // restart through OK is the only way out.
        alertDialogBuilder.setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_reload_required, null);
        TextView textViewResourceReload = view.findViewById(R.id.textViewReloadRequired);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        textViewResourceReload.setText(context.getString(R.string.database_migrated_to_cloud_successful));

        alertDialogBuilder.setView(view);
        alertDialogReloadRequired = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogReloadRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogReloadRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fixed 300 ms debounce against the shared timestamp, instead of the Utils
                // constant used by the other buttons.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogReloadRequired.dismiss();
                // triggerRebirth restarts the app process, so in-memory state, including this
                // fragment's fields, does not survive it.
                ProcessPhoenix.triggerRebirth(context);
            }
        });
    }

    /**
     * Takes a booking away from another Firestore client. In one transaction it removes the
     * matching appointment from the client's array and adds a cancellation notice, then deletes at
     * most one reminder from each reminder collection for that note and client.
     */
    private void cancelClient(String firestoreClientId, int noteId) {
        DocumentReference documentReferenceClient = firebaseFirestore.collection("clients").document(firestoreClientId);
        // The online note is found before the transaction so that its time and timestamp can go
        // into the notice. When several notes match, the last one is used.
        FirestoreNote firestoreNoteFound = null;
        for (int a = 0; a < firestoreNotes.size(); a++) {
            if (firestoreNotes.get(a).getNoteId() == noteId && firestoreClientId.equals(firestoreNotes.get(a).getClientId())) {
                firestoreNoteFound = firestoreNotes.get(a);
            }
        }
        FirestoreNote firestoreNoteCancelled = firestoreNoteFound;

        // Firestore may run this function more than once when the client document changes
        // meanwhile. Only the writes of the attempt that commits take effect.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                // The read must come before any write in a Firestore transaction, which is why the
                // client is loaded first. A missing document gives a null client and no writes.
                DocumentSnapshot snapshot = transaction.get(documentReferenceClient);

                FirestoreClient firestoreClient = snapshot.toObject(FirestoreClient.class);

                if (firestoreClient != null) {
                    List<FirestoreAppointment> firestoreAppointments = firestoreClient.getAppointments();
                    for (int i = 0; i < firestoreAppointments.size(); i++) {
                        // Each appointment with this note id is removed by arrayRemove, which
                        // matches whole equal elements, and each removal adds its own cancellation
                        // document.
                        if (firestoreAppointments.get(i).getNoteId() == noteId) {
                            transaction.update(documentReferenceClient, "appointments", FieldValue.arrayRemove(firestoreAppointments.get(i)));

                            // document() generates the new id locally, so the notice can store its
                            // own id before it is written.
                            DocumentReference documentReferenceCancellation = firebaseFirestore.collection("clients")
                                    .document(firestoreClientId).collection("cancellations").document();

                            FirestoreCancellationClientNotification firestoreCancellationClientNotification = new FirestoreCancellationClientNotification();
                            firestoreCancellationClientNotification.setId(documentReferenceCancellation.getId());
                            firestoreCancellationClientNotification.setMasterName(mMasterModel.getName());
                            firestoreCancellationClientNotification.setTime(firestoreNoteCancelled.getTime());
                            // The timestamp is stored as a string in the notice, while the note
                            // keeps it as a number.
                            firestoreCancellationClientNotification.setTimestamp(String.valueOf(firestoreNoteCancelled.getTimestamp()));

                            transaction.set(documentReferenceCancellation, firestoreCancellationClientNotification);
                        }
                    }
                }

                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FS", "Transaction cancelAnotherClient success!");

                // Runs only after the transaction succeeds. limit(1) means at most one reminder
                // per collection is removed for this note and client pair.
                firebaseFirestore.collection("clients-reminders-2").whereEqualTo("noteId", noteId)
                        .whereEqualTo("clientId", firestoreClientId).limit(1).get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (!task.getResult().isEmpty()) {
                                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                            FirestoreClientReminder clientReminder = queryDocumentSnapshot.toObject(FirestoreClientReminder.class);

                                            // Deletes by the id field read from the reminder, not
                                            // by the snapshot's document id, and skips the
                                            // reminder when that field is null. The results are
                                            // only logged.
                                            if (clientReminder.getId() != null) {
                                                firebaseFirestore.collection("clients-reminders-2").document(clientReminder.getId()).delete()
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void unused) {
                                                                Log.d("FS", "delete clientReminder2 onSuccess");
                                                            }
                                                        }).addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                Log.d("FS", "delete clientReminder2 onFailure");
                                                            }
                                                        });
                                            }
                                        }
                                    } else {
                                        Log.d("FS", "queryClientReminder2 onComplete task result is empty");
                                    }
                                } else {
                                    Log.d("FS", "queryClientReminder2 onComplete task not successful");
                                }
                            }
                        });

                // The same lookup and deletion for clients-reminders-26. It runs at the same time
                // as the clients-reminders-2 query, not after it.
                firebaseFirestore.collection("clients-reminders-26").whereEqualTo("noteId", noteId)
                        .whereEqualTo("clientId", firestoreClientId).limit(1).get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (!task.getResult().isEmpty()) {
                                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                            FirestoreClientReminder clientReminder = queryDocumentSnapshot.toObject(FirestoreClientReminder.class);

                                            if (clientReminder.getId() != null) {
                                                firebaseFirestore.collection("clients-reminders-26").document(clientReminder.getId()).delete()
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void unused) {
                                                                Log.d("FS", "delete clientReminder26 onSuccess");
                                                            }
                                                        }).addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                Log.d("FS", "delete clientReminder26 onFailure");
                                                            }
                                                        });
                                            }
                                        }
                                    } else {
                                        Log.d("FS", "queryClientReminder26 onComplete task result is empty");
                                    }
                                } else {
                                    Log.d("FS", "queryClientReminder26 onComplete task not successful");
                                }
                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            // A failed transaction is only logged. The migration goes on, and the note still keeps
            // the local client.
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w("FS", "Transaction cancelAnotherClient failure.", e);
            }
        });
    }

    /**
     * Confirms the move back to the device. On confirm it replaces every local table from the
     * in-memory migrated models, resets autosave and deletes the cloud database documents in one
     * batch.
     */
    private void alertDBMigrateToDevice() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_db_migrate_to_device, null);

        AppCompatButton appCompatButtonTransferToDevice = dialogView.findViewById(R.id.appCompatButtonTransferToDevice);
        AppCompatButton appCompatButtonLater = dialogView.findViewById(R.id.appCompatButtonLater);

        alertDialogBuilder.setView(dialogView);
        alertDialogMigrateToDevice = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogMigrateToDevice.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogMigrateToDevice.show();

        appCompatButtonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogMigrateToDevice.dismiss();
            }
        });
        // All of the work below runs synchronously on the main thread inside this click, apart
        // from the final batch commit.
        appCompatButtonTransferToDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The network check comes first, because the cloud documents are deleted at the
                // end. Without a network nothing local is touched.
                if (Utils.isNetworkAvailable(context)) {
                    // INVISIBLE rather than GONE keeps the dialog layout in place while stopping a
                    // second tap on this button.
                    appCompatButtonTransferToDevice.setVisibility(View.INVISIBLE);

                    MasterModel masterModel = mUserModel.getMasterModel();
                    // Publishes migrating = true to every SharedUser observer before the tables
                    // are cleared. The catch below and a failed clearTables set it back to false.
                    masterModel.setMigrating(true);
                    mUserModel.setMasterModel(masterModel);
                    sharedUser.setUserModel(mUserModel);

                    try {
                        // clearTables empties the local tables before any insert. A false result
                        // stops here with migrating reset and nothing written.
                        boolean isClearTables = SQLiteHelper.getInstance(context).clearTables(sqLiteDatabase);

                        // The inserts below rebuild each table from the SharedUser models. Those
                        // models must already hold the migrated cloud data, or the tables stay
                        // empty after the clear.
                        if (isClearTables) {
                            // Notes, weekends
                            List<Note> notes = new ArrayList<>();
                            // Notes from every month document are gathered into one list, while
                            // weekends are inserted right away, month by month.
                            for (int i = 0; i < mNotesModel.getMonthNotesMigrated().size(); i++) {
                                // Notes
                                for (int a = 0; a < mNotesModel.getMonthNotesMigrated().get(i).getNotes().size(); a++) {
                                    Note note = new Note();
                                    note.setId(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getA());
                                    note.setTimestamp(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getB());
                                    note.setTime(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getC());
                                    note.setDate(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getD());
                                    // A note whose getG() is empty keeps the local client id from
                                    // getE(), and any other value makes the client id 0.
                                    if (mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getG().length() == 0) {
                                        note.setClientId(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getE());
                                    } else {
                                        note.setClientId(0);
                                    }
                                    note.setServiceTime(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getI());
                                    note.setComment(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getJ());
                                    note.setPersonalEvent(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getK());
                                    note.setIncome(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getL());
                                    note.setTips(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getM());
                                    note.setExpenses(mNotesModel.getMonthNotesMigrated().get(i).getNotes().get(a).getN());

                                    notes.add(note);
                                }
                                // Weekends
                                for (int a = 0; a < mNotesModel.getMonthNotesMigrated().get(i).getWeekends().size(); a++) {
                                    SQLiteHelper.getInstance(context).addWeekend(sqLiteDatabase, mNotesModel.getMonthNotesMigrated().get(i).getWeekends().get(a));
                                }
                            }
                            // Sorting by id makes the rows go in as ascending ids. For ids 7, 2
                            // and 5 the insert order is 2, 5, 7.
                            notes.sort(new Comparator<Note>() {
                                @Override
                                public int compare(Note Note1, Note Note2) {
                                    return Integer.compare(Note1.getId(), Note2.getId());
                                }
                            });
                            for (int i = 0; i < notes.size(); i++) {
                                SQLiteHelper.getInstance(context).addNoteMigrateToDevice(sqLiteDatabase, notes.get(i).getId(), notes.get(i).getTimestamp(),
                                        notes.get(i).getTime(), notes.get(i).getDate(), notes.get(i).getClientId(), notes.get(i).getServiceTime(), notes.get(i).getComment(),
                                        notes.get(i).getPersonalEvent(), notes.get(i).getIncome(), notes.get(i).getTips(), notes.get(i).getExpenses());
                            }

                            // Only clients whose isM() is false are restored. Clients migrated
                            // from the device were written with false, so they come back.
                            List<Client> clients = new ArrayList<>();
                            for (int i = 0; i < mClientsModel.getClientsMigrated().getClients().size(); i++) {
                                if (!mClientsModel.getClientsMigrated().getClients().get(i).isM()) {
                                    Client client = new Client();
                                    client.setId(mClientsModel.getClientsMigrated().getClients().get(i).getA());
                                    client.setGroupId(mClientsModel.getClientsMigrated().getClients().get(i).getB());
                                    client.setFirestoreId(mClientsModel.getClientsMigrated().getClients().get(i).getC());
                                    client.setName(mClientsModel.getClientsMigrated().getClients().get(i).getD());
                                    client.setPhoneNumber(mClientsModel.getClientsMigrated().getClients().get(i).getE());
                                    client.setComment(mClientsModel.getClientsMigrated().getClients().get(i).getF());
                                    client.setInstagram(mClientsModel.getClientsMigrated().getClients().get(i).getG());
                                    client.setFacebook(mClientsModel.getClientsMigrated().getClients().get(i).getH());
                                    client.setTelegram(mClientsModel.getClientsMigrated().getClients().get(i).getI());
                                    // Both paths are rebuilt on the base from getJ() with the
                                    // marker put back. For base path/p.jpg and token t1 the photo
                                    // path is path/p.jpg?alt=media&token=t1, and the thumbnail
                                    // uses the same base with the token from getL().
                                    if (mClientsModel.getClientsMigrated().getClients().get(i).getJ().length() > 0) {
                                        String photoPath = mClientsModel.getClientsMigrated().getClients().get(i).getJ() + "?alt=media&token=" + mClientsModel.getClientsMigrated().getClients().get(i).getK();
                                        String thumbnailPath = mClientsModel.getClientsMigrated().getClients().get(i).getJ() + "?alt=media&token=" + mClientsModel.getClientsMigrated().getClients().get(i).getL();

                                        client.setPhotoPath(photoPath);
                                        client.setThumbnailPath(thumbnailPath);
                                    } else {
                                        client.setPhotoPath("");
                                        client.setThumbnailPath("");
                                    }

                                    clients.add(client);
                                }
                            }
                            clients.sort(new Comparator<Client>() {
                                @Override
                                public int compare(Client Client1, Client Client2) {
                                    return Integer.compare(Client1.getId(), Client2.getId());
                                }
                            });
                            for (int i = 0; i < clients.size(); i++) {
                                SQLiteHelper.getInstance(context).addClientMigrateToDevice(sqLiteDatabase, clients.get(i).getId(), clients.get(i).getGroupId(),
                                        clients.get(i).getFirestoreId(), clients.get(i).getName(), clients.get(i).getPhoneNumber(), clients.get(i).getComment(),
                                        clients.get(i).getInstagram(), clients.get(i).getFacebook(), clients.get(i).getTelegram(), clients.get(i).getPhotoPath(),
                                        clients.get(i).getThumbnailPath());
                            }

                            // Groups, services, photos and finance categories follow the same
                            // collect, sort by id, then insert pattern as notes and clients.
                            List<ClientGroup> clientGroups = new ArrayList<>();
                            for (int i = 0; i < mClientsModel.getClientsMigrated().getGroups().size(); i++) {
                                ClientGroup clientGroup = new ClientGroup();
                                clientGroup.setId(mClientsModel.getClientsMigrated().getGroups().get(i).getA());
                                clientGroup.setName(mClientsModel.getClientsMigrated().getGroups().get(i).getB());
                                clientGroup.setColor(mClientsModel.getClientsMigrated().getGroups().get(i).getC());

                                clientGroups.add(clientGroup);
                            }
                            clientGroups.sort(new Comparator<ClientGroup>() {
                                @Override
                                public int compare(ClientGroup clientGroup1, ClientGroup clientGroup2) {
                                    return Integer.compare(clientGroup1.getId(), clientGroup2.getId());
                                }
                            });
                            for (int i = 0; i < clientGroups.size(); i++) {
                                SQLiteHelper.getInstance(context).addClientGroupMigrateToDevice(sqLiteDatabase, clientGroups.get(i).getId(),
                                        clientGroups.get(i).getName(), clientGroups.get(i).getColor());
                            }

                            List<Service> services = new ArrayList<>();
                            for (int i = 0; i < mServicesModel.getServicesMigrated().getServices().size(); i++) {
                                Service service = new Service();
                                service.setId(mServicesModel.getServicesMigrated().getServices().get(i).getA());
                                service.setName(mServicesModel.getServicesMigrated().getServices().get(i).getB());
                                service.setTime(mServicesModel.getServicesMigrated().getServices().get(i).getC());
                                service.setPrice(mServicesModel.getServicesMigrated().getServices().get(i).getD());

                                services.add(service);
                            }
                            services.sort(new Comparator<Service>() {
                                @Override
                                public int compare(Service service1, Service service2) {
                                    return Integer.compare(service1.getId(), service2.getId());
                                }
                            });
                            for (int i = 0; i < services.size(); i++) {
                                // The helper takes the price before the time, the reverse of the
                                // order in which the service model was filled.
                                SQLiteHelper.getInstance(context).addServiceMigrateToDevice(sqLiteDatabase, services.get(i).getId(), services.get(i).getName(),
                                        services.get(i).getPrice(), services.get(i).getTime());
                            }

                            // Selected services go in unsorted. The arguments are the value from
                            // getA(), then getC(), then getB(), which matches the id, note id and
                            // service id order used when they went to the cloud.
                            for (int i = 0; i < mServicesModel.getServicesMigrated().getSelectedServices().size(); i++) {
                                SQLiteHelper.getInstance(context).addSelectedServiceMigrateToDevice(sqLiteDatabase, mServicesModel.getServicesMigrated().getSelectedServices().get(i).getA(),
                                        mServicesModel.getServicesMigrated().getSelectedServices().get(i).getC(), mServicesModel.getServicesMigrated().getSelectedServices().get(i).getB());
                            }

                            // Queue entries pass only the client id from getB() and the comment
                            // from getC(). The stored queue id in getA() is not passed to the
                            // helper.
                            for (int i = 0; i < mClientsModel.getClientsMigrated().getQueue().size(); i++) {
                                SQLiteHelper.getInstance(context).addClientToWaitingList(sqLiteDatabase, mClientsModel.getClientsMigrated().getQueue().get(i).getB(),
                                        mClientsModel.getClientsMigrated().getQueue().get(i).getC());
                            }

                            // A photo with an empty base path gets empty photo and thumbnail
                            // paths. Otherwise both are rebuilt from the base with the photo token
                            // and the thumbnail token.
                            List<Photo> photos = new ArrayList<>();
                            for (int i = 0; i < mPhotosModel.getPhotosMigrated().getPhotos().size(); i++) {
                                Photo photo = new Photo();
                                photo.setId(mPhotosModel.getPhotosMigrated().getPhotos().get(i).getA());
                                photo.setNoteId(mPhotosModel.getPhotosMigrated().getPhotos().get(i).getB());

                                if (mPhotosModel.getPhotosMigrated().getPhotos().get(i).getC().length() > 0) {
                                    String photoPath = mPhotosModel.getPhotosMigrated().getPhotos().get(i).getC() + "?alt=media&token=" + mPhotosModel.getPhotosMigrated().getPhotos().get(i).getD();
                                    String thumbnailPath = mPhotosModel.getPhotosMigrated().getPhotos().get(i).getC() + "?alt=media&token=" + mPhotosModel.getPhotosMigrated().getPhotos().get(i).getE();

                                    photo.setPhotoPath(photoPath);
                                    photo.setThumbnailPath(thumbnailPath);
                                } else {
                                    photo.setPhotoPath("");
                                    photo.setThumbnailPath("");
                                }
                                photos.add(photo);
                            }
                            photos.sort(new Comparator<Photo>() {
                                @Override
                                public int compare(Photo photo1, Photo photo2) {
                                    return Integer.compare(photo1.getId(), photo2.getId());
                                }
                            });
                            for (int i = 0; i < photos.size(); i++) {
                                SQLiteHelper.getInstance(context).addNotePhotoMigrateToDevice(sqLiteDatabase, photos.get(i).getId(), photos.get(i).getNoteId(),
                                        photos.get(i).getPhotoPath(), photos.get(i).getThumbnailPath());
                            }

                            // Category ids from the cloud are written back as given. The sort only
                            // fixes the order of the inserts.
                            List<FinanceCategory> incomeFinanceCategories = new ArrayList<>();
                            for (int i = 0; i < mFinanceModel.getFinanceMigrated().getIncomeCategories().size(); i++) {
                                FinanceCategory financeCategory = new FinanceCategory();
                                financeCategory.setId(mFinanceModel.getFinanceMigrated().getIncomeCategories().get(i).getA());
                                financeCategory.setName(mFinanceModel.getFinanceMigrated().getIncomeCategories().get(i).getB());
                                financeCategory.setDescription(mFinanceModel.getFinanceMigrated().getIncomeCategories().get(i).getC());
                                financeCategory.setIcon(mFinanceModel.getFinanceMigrated().getIncomeCategories().get(i).getD());
                                financeCategory.setColor(mFinanceModel.getFinanceMigrated().getIncomeCategories().get(i).getE());

                                incomeFinanceCategories.add(financeCategory);
                            }
                            incomeFinanceCategories.sort(new Comparator<FinanceCategory>() {
                                @Override
                                public int compare(FinanceCategory financeCategory1, FinanceCategory financeCategory2) {
                                    return Integer.compare(financeCategory1.getId(), financeCategory2.getId());
                                }
                            });
                            for (int i = 0; i < incomeFinanceCategories.size(); i++) {
                                SQLiteHelper.getInstance(context).addIncomeCategoryMigrateToDevice(sqLiteDatabase, incomeFinanceCategories.get(i).getId(),
                                        incomeFinanceCategories.get(i).getName(), incomeFinanceCategories.get(i).getDescription(),
                                        incomeFinanceCategories.get(i).getIcon(), incomeFinanceCategories.get(i).getColor());
                            }

                            List<FinanceCategory> expenseFinanceCategories = new ArrayList<>();
                            for (int i = 0; i < mFinanceModel.getFinanceMigrated().getExpenseCategories().size(); i++) {
                                FinanceCategory financeCategory = new FinanceCategory();
                                financeCategory.setId(mFinanceModel.getFinanceMigrated().getExpenseCategories().get(i).getA());
                                financeCategory.setName(mFinanceModel.getFinanceMigrated().getExpenseCategories().get(i).getB());
                                financeCategory.setDescription(mFinanceModel.getFinanceMigrated().getExpenseCategories().get(i).getC());
                                financeCategory.setIcon(mFinanceModel.getFinanceMigrated().getExpenseCategories().get(i).getD());
                                financeCategory.setColor(mFinanceModel.getFinanceMigrated().getExpenseCategories().get(i).getE());

                                expenseFinanceCategories.add(financeCategory);
                            }
                            expenseFinanceCategories.sort(new Comparator<FinanceCategory>() {
                                @Override
                                public int compare(FinanceCategory financeCategory1, FinanceCategory financeCategory2) {
                                    return Integer.compare(financeCategory1.getId(), financeCategory2.getId());
                                }
                            });
                            for (int i = 0; i < expenseFinanceCategories.size(); i++) {
                                SQLiteHelper.getInstance(context).addExpenseCategoryMigrateToDevice(sqLiteDatabase, expenseFinanceCategories.get(i).getId(),
                                        expenseFinanceCategories.get(i).getName(), expenseFinanceCategories.get(i).getDescription(),
                                        expenseFinanceCategories.get(i).getIcon(), expenseFinanceCategories.get(i).getColor());
                            }

                            // Incomes and expenses share one helper method. The boolean argument,
                            // true here and false for expenses, selects which kind of entry is
                            // written.
                            List<AdditionalFinance> incomes = new ArrayList<>();
                            for (int i = 0; i < mFinanceModel.getFinanceMigrated().getIncomes().size(); i++) {
                                AdditionalFinance additionalFinance = new AdditionalFinance();
                                additionalFinance.setId(mFinanceModel.getFinanceMigrated().getIncomes().get(i).getA());
                                additionalFinance.setCategoryId(mFinanceModel.getFinanceMigrated().getIncomes().get(i).getB());
                                additionalFinance.setTimestamp(mFinanceModel.getFinanceMigrated().getIncomes().get(i).getC());
                                additionalFinance.setAmount(mFinanceModel.getFinanceMigrated().getIncomes().get(i).getD());
                                additionalFinance.setComment(mFinanceModel.getFinanceMigrated().getIncomes().get(i).getE());

                                incomes.add(additionalFinance);
                            }
                            incomes.sort(new Comparator<AdditionalFinance>() {
                                @Override
                                public int compare(AdditionalFinance additionalFinance1, AdditionalFinance additionalFinance2) {
                                    return Integer.compare(additionalFinance1.getId(), additionalFinance2.getId());
                                }
                            });
                            for (int i = 0; i < incomes.size(); i++) {
                                SQLiteHelper.getInstance(context).addAdditionalFinanceMigrateToDevice(sqLiteDatabase, true, incomes.get(i).getId(),
                                        incomes.get(i).getCategoryId(), incomes.get(i).getTimestamp(), incomes.get(i).getAmount(), incomes.get(i).getComment());
                            }

                            List<AdditionalFinance> expenses = new ArrayList<>();
                            for (int i = 0; i < mFinanceModel.getFinanceMigrated().getExpenses().size(); i++) {
                                AdditionalFinance additionalFinance = new AdditionalFinance();
                                additionalFinance.setId(mFinanceModel.getFinanceMigrated().getExpenses().get(i).getA());
                                additionalFinance.setCategoryId(mFinanceModel.getFinanceMigrated().getExpenses().get(i).getB());
                                additionalFinance.setTimestamp(mFinanceModel.getFinanceMigrated().getExpenses().get(i).getC());
                                additionalFinance.setAmount(mFinanceModel.getFinanceMigrated().getExpenses().get(i).getD());
                                additionalFinance.setComment(mFinanceModel.getFinanceMigrated().getExpenses().get(i).getE());

                                expenses.add(additionalFinance);
                            }
                            expenses.sort(new Comparator<AdditionalFinance>() {
                                @Override
                                public int compare(AdditionalFinance additionalFinance1, AdditionalFinance additionalFinance2) {
                                    return Integer.compare(additionalFinance1.getId(), additionalFinance2.getId());
                                }
                            });
                            for (int i = 0; i < expenses.size(); i++) {
                                SQLiteHelper.getInstance(context).addAdditionalFinanceMigrateToDevice(sqLiteDatabase, false, expenses.get(i).getId(),
                                        expenses.get(i).getCategoryId(), expenses.get(i).getTimestamp(), expenses.get(i).getAmount(), expenses.get(i).getComment());
                            }

                            // With these resets, after the restart the app treats the master as a
                            // local, non-Google account without autosave. They are written before
                            // the cloud batch runs.
                            sharedPreferencesMaster.edit().putBoolean("sp_master_google", false).apply();
                            sharedPreferencesMaster.edit().putString("sp_master_document_id", "").apply();
                            sharedPreferencesMaster.edit().putBoolean("sp_master_db_autosave", false).apply();

                            // The autosave change is also published through SharedUser, so open
                            // observers see it before the restart.
                            mMasterModel.setDbAutosave(false);
                            mUserModel.setMasterModel(mMasterModel);
                            sharedUser.setUserModel(mUserModel);

                            // The batch deletes database/notes, every month document listed in the
                            // notes model, and the clients, services, photos and finance
                            // documents. A month document missing from the model is not deleted.
                            WriteBatch writeBatch = firebaseFirestore.batch();
                            DocumentReference documentReferenceNotes = firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId()).collection("database").document("notes");
                            writeBatch.delete(documentReferenceNotes);
                            for (int i = 0; i < mNotesModel.getMonthNotesMigrated().size(); i++) {
                                DocumentReference documentReference = firebaseFirestore.collection("masters")
                                        .document(mMasterModel.getId()).collection("database").document("notes")
                                        .collection("notes").document(mNotesModel.getMonthNotesMigrated().get(i).getId());

                                writeBatch.delete(documentReference);
                            }

                            DocumentReference documentReferenceClients = firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId()).collection("database").document("clients");
                            writeBatch.delete(documentReferenceClients);

                            DocumentReference documentReferenceServices = firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId()).collection("database").document("services");
                            writeBatch.delete(documentReferenceServices);

                            DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId()).collection("database").document("photos");
                            writeBatch.delete(documentReferencePhotos);

                            DocumentReference documentReferenceFinance = firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId()).collection("database").document("finance");
                            writeBatch.delete(documentReferenceFinance);

                            DocumentReference documentReferenceMaster = firebaseFirestore.collection("masters")
                                    .document(mMasterModel.getId());
                            // The master document is switched back in the same batch, so
                            // dbMigrated, online and reminders all become false only together with
                            // the deletion.
                            writeBatch.update(documentReferenceMaster, "dbMigrated", false, "online", false,
                                    "reminders", false);
                            // On failure only a toast appears. The local tables have already been
                            // rewritten, and the reload dialog is shown only after a successful
                            // commit.
                            writeBatch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    startAlertReloadRequired();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Resets the migrating flag and publishes it, so observers stop
                            // treating the master as migrating after a failed clear.
                            MasterModel masterModelError = mUserModel.getMasterModel();
                            masterModelError.setMigrating(false);
                            mUserModel.setMasterModel(masterModelError);
                            sharedUser.setUserModel(mUserModel);

                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception exception) {
                        // Any exception during the rebuild resets migrating, logs the error and
                        // reports it to the migration errors collection. Rows that were inserted
                        // before the exception stay in the tables.
                        MasterModel masterModelError = mUserModel.getMasterModel();
                        masterModelError.setMigrating(false);
                        mUserModel.setMasterModel(masterModelError);
                        sharedUser.setUserModel(mUserModel);

                        Log.d("FS", "Migrate to device error: " + exception.getMessage());

                        DocumentReference documentReferenceError = firebaseFirestore.collection("errors").document("android.checkinbeauty")
                                .collection("migration").document();

                        FirestoreMigrationError migrationError = new FirestoreMigrationError();
                        migrationError.setMasterId(mMasterModel.getId());
                        migrationError.setMessage(exception.getMessage());
                        documentReferenceError.set(migrationError).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                            }
                        });

                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                    }
                    // Runs right after the try block whether it succeeded or failed, and before
                    // the batch commit finishes, so the confirmation dialog closes at once.
                    alertDialogMigrateToDevice.dismiss();
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows a new informational dialog on each call. Its only button dismisses it after a fixed
     * 200 ms debounce on the shared click timestamp.
     */
    private void startAlertAuthRequired() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_auth_required, null);

        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        alertDialogBuilder.setView(dialogView);
        alertDialogAuthRequired = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogAuthRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAuthRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogAuthRequired.dismiss();
            }
        });
    }
}

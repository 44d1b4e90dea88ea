/*
 * Displays one saloon master's calendar for a month. For that master it listens to the notes
 * collection and to the clients, services, photos and finance documents, merges each result into
 * the activity-scoped selected-master model, and merges every part except finance into the
 * saloon-wide entity model. Control starts when the shared user model first arrives for a view.
 * setMaster reads the navigation arguments, resets the shared ReloadSM model and starts the
 * listeners. The first error-free report from all five parts builds the calendar, and later
 * reports only refresh the adapter. Copy and transfer modes are driven by one-shot On and Off
 * flags on the shared ReloadSM model, which this fragment handles and then clears. Writing copied
 * schedule notes, moving a note to a day or onto an empty note, and deleting a month's empty seats
 * each run as one Firestore transaction, and their counted reads and writes are added to counters
 * in shared preferences.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointment;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.firestore.FirestoreClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreReminderNote;
import com.sollatix.checkinbeauty.firestore.FirestoreSaloonNotification;
import com.sollatix.checkinbeauty.migrated.DayMigratedAdapter;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.FinanceMigrated;
import com.sollatix.checkinbeauty.migrated.model.MasterReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.NotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterClients;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterPhotos;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterServices;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadSMModel;
import com.sollatix.checkinbeauty.shared.SelectedMasterModel;
import com.sollatix.checkinbeauty.shared.SharedReloadSM;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedSelectedMaster;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.squareup.picasso.Picasso;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Shows one saloon master's month calendar. It reacts to activity-scoped shared ViewModels, so its
 * state survives the view and is shared with sibling screens.
 *
 * Shows one saloon master and keeps that master's notes, clients and services live from Firestore.
 * Each update goes both to the selected-master model and to the saloon-wide entity.
 *
 * Holds Firestore snapshot listeners for the selected master's documents and copies each result
 * into the shared selected-master and saloon-masters models.
 *
 * Month schedule screen for one master, identified by masterId. Day, note, add-note, copy and
 * transfer clicks come from DayMigratedAdapter; the arrows move the selected month.
 *
 * Shows the days of the selected month for one master and keeps that master's Firestore
 * month-notes documents in step with them.
 *
 * Fragment for a saloon master's schedule. transferNoteOnDay moves one note to a new date and time
 * in a single Firestore transaction. It keeps the master reminders, the client's appointments and
 * the client reminders in step, and writes notifications for the client, the master and, when
 * needed, the saloon owner.
 *
 * Schedule screen for one master in a saloon. It copies or deletes that master's empty seats for
 * the selected month and shows the related dialogs.
 */
public class MasterFragment extends Fragment {
    /**
     * Each dialog is kept in a field so that its OK, Yes or No button dismisses the instance it
     * belongs to. Every show method builds a new dialog and overwrites its field, so showing the
     * same kind twice leaves the field pointing at the newer one.
     */
    private AlertDialog alertDialogNoteChangeError;
    private AlertDialog alertDialogNoteNotExistsError;
    private AlertDialog alertDialogNoPermissions;
    /**
     * Built once per view in onCreateView. showLoading only posts its show after
     * Utils.QUERY_LOADING_DELAY, and hideLoading cancels that post and dismisses the dialog, so
     * work that finishes inside the delay never shows the circle.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private AlertDialog alertDialogNoSubscription;
    private AlertDialog alertDialogConfirmDeleteEmptySeatsMonth;
    /**
     * Non-null while the connection-problem dialog exists. startAlertListenerError uses it as a
     * guard, so when several listeners fail together only one dialog appears. The Try again button
     * sets it back to null, which lets a later failure show a fresh dialog.
     */
    private AlertDialog alertDialogConnectionProblem;
    /**
     * Holds the pending fade-out of the year label. Both month arrows clear its callbacks before
     * posting a new one, so quick taps restart the 700 ms wait instead of stacking several
     * fade-outs.
     */
    private Handler handlerTextView;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Set from the navigation arguments in setMaster and empty until then. Every Firestore path
     * under masters/ in this class is built from it, so listeners and transactions are only
     * started after setMaster has run.
     */
    private String masterId = "";
    private String masterName = "";
    /**
     * masterTimeZone, masterRemindersTime and masterIsReminders are filled from the saloon-masters
     * list at the start of each transfer. They are fields rather than locals so the anonymous
     * transaction functions can read them while building reminder timestamps and deciding whether
     * reminders apply.
     */
    private String masterTimeZone = "";
    private Handler handlerCircleLoading;
    private SelectedMasterModel mSelectedMasterModel;

    private MasterModel mMasterModel;
    /**
     * Comes from the navigation argument. The add-note click opens the add dialog only when it is
     * true; when it is false the no-permissions dialog appears instead.
     */
    private boolean edit = false;
    /**
     * Subscription state of the displayed master, read from the saloon-masters list in setMaster.
     * It gates the add-note and empty-seat note clicks and travels in the day and note bundles.
     * The menu's delete action checks the signed-in user's mMasterModel instead of this field.
     */
    private boolean subsActive = false;
    /**
     * Online flag of the displayed master from the saloon-masters list. It is handed to the
     * adapter with every setNotes call, both when the calendar is built and on later refreshes.
     */
    private boolean masterIsOnline = false;
    /**
     * True until the first non-null user model of a view arrives. It is reset in onCreateView, so
     * a recreated view calls setMaster again even though the fragment instance is the same.
     */
    private boolean firstCall = true;
    /**
     * Shared by every click guard in this class. A tap on any guarded control therefore also
     * blocks taps on other guarded controls for the same window. The guards compare it with
     * SystemClock.elapsedRealtime, which counts milliseconds.
     */
    private long timeButtonClick = 0;
    private int masterRemindersTime = 0;
    /**
     * reads and writes count the Firestore operations of the running transaction. Each transaction
     * function sets both to zero at its start, and the success listener adds them to the
     * shared-preference statistics.
     */
    private int reads = 0;
    private int writes = 0;
    /**
     * Zero means no notes snapshot has been counted since startNotesListener. The first snapshot
     * adds its document count, so twelve month documents add 12, and every later snapshot adds 1.
     * A first snapshot with no documents leaves it at zero, so the next snapshot is again counted
     * by its size.
     */
    private int readsNotesListenerAtLaunch = 0;
    private boolean firstStart = true;
    /**
     * True until the first fully loaded, error-free selected-master update of a view builds the
     * calendar. It is reset in onCreateView because the adapter, the day list and all click
     * listeners belong to the view being created.
     */
    private boolean createCalendar = true;
    /**
     * Result flags of the last transfer, read by its success listener. IsExists tells whether the
     * source note was found at all. ChangeError tells whether the note or its target no longer
     * matched the captured values, or whether nothing could be written for it.
     */
    private boolean noteTransferChangeError = false;
    private boolean noteTransferIsExists = false;
    private boolean masterIsReminders = false;
    /**
     * Written by createDaysMigrated from zonedDateTimeSelectedMonth. currentMonthYear uses the
     * pattern MM-yyyy, that is a two-digit month, a hyphen and a four-digit year. It is the id of
     * the Firestore month document that refreshes, copies, transfers and deletes use for the month
     * on screen.
     */
    private String currentMonthName = "";
    private String currentMonthNumber = "";
    private String currentMonthYear = "";
    private View view;
    private Context context;
    private ImageFilterView imageFilterViewPhoto;

    private TextView textViewName;
    private TextView textViewSpeciality;
    private ProgressBar progressBar;
    private TextView textViewMonth;
    private TextView textViewCurrentYear;
    private ImageFilterView imageFilterViewPrevious;
    private ImageFilterView imageFilterViewNext;
    private RecyclerView recyclerViewDays;
    private FloatingActionButton floatingActionButtonMasterMenu;
    private AppCompatButton appCompatButtonFinishCopy;
    private AppCompatButton appCompatButtonCancelTransfer;

    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesOnline;
    private SharedPreferences sharedPreferencesSchedule;

    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedSelectedMaster sharedSelectedMaster;
    private SharedReloadSM sharedReloadSM;
    private SharedUser sharedUser;

    private ReloadSMModel mReloadSMModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    /**
     * Both are set to now by createCalendar. The current one stays fixed and marks today for the
     * adapter and for the scroll. The selected one moves by whole months with the arrows and keeps
     * its day of month and time of day wherever the new month allows.
     */
    private ZonedDateTime zonedDateTimeCurrentMonth;
    private ZonedDateTime zonedDateTimeSelectedMonth;
    /**
     * Created in createCalendar, so it is null before the first full load of a view. The ReloadSM
     * observer calls into it when a copy or transfer flag arrives.
     */
    private DayMigratedAdapter dayMigratedAdapter;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private FinanceModel mFinanceModel;

    /**
     * Days of the selected month, one ZonedDateTime per day from day 1 to the last day. The list
     * is handed to the adapter once with setDays, and createDaysMigrated clears and refills this
     * same list rather than assigning a new one.
     */
    private List<ZonedDateTime> daysMigrated = new ArrayList<>();
    /**
     * Empty-seat notes collected from day clicks while copy mode is on. It gets a new empty list
     * when copy mode turns on, and copyScheduleMigrated writes its content to Firestore when copy
     * mode turns off.
     */
    private List<NoteMigrated> migratedNotesForCopySchedule = new ArrayList<>();

    /**
     * Each start method removes its previous registration before adding a new one, so restarting a
     * listener leaves one listener per document. stopListeners removes all five when the view is
     * destroyed.
     */
    private ListenerRegistration listenerRegistrationNotes;
    private ListenerRegistration listenerRegistrationClients;
    private ListenerRegistration listenerRegistrationServices;
    private ListenerRegistration listenerRegistrationPhotos;
    private ListenerRegistration listenerRegistrationFinance;

    @Override
    public View onCreateView(
        LayoutInflater layoutInflater,
        ViewGroup viewGroup,
        Bundle savedInstanceState) {

        // The view is kept in a field because the navigation calls inside the adapter click
        // listeners look up the NavController from it.
        view = layoutInflater.inflate(R.layout.fragment_master, viewGroup, false);
        // Fields outlive the view, so both one-time flags are reset here. Without this, a view
        // recreated after onDestroyView would never call setMaster or build its calendar.
        createCalendar = true;
        firstCall = true;

        // The inflater's context is used for dialogs, toasts, preferences, dp conversion and the
        // adapter everywhere in the fragment.
        context = layoutInflater.getContext();

        firebaseFirestore = FirebaseFirestore.getInstance();

        // Three preference files are used. The master file holds the sp_master_last_stat reads and
        // writes counters, the online file supplies sp_online_create for copied notes, and the
        // schedule file holds adapter display options and the formats used when copying empty
        // seats as text.
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);

        // Progress dialog created for this view; showLoading and hideLoading both work on this
        // instance.
        alertDialogProgressCircle = Utils.createProgressCircle(context);

        imageFilterViewPhoto = view.findViewById(R.id.imageFilterViewPhoto);
        textViewName = view.findViewById(R.id.textViewName);
        textViewSpeciality = view.findViewById(R.id.textViewSpeciality);
        progressBar = view.findViewById(R.id.progressBar);
        textViewMonth = view.findViewById(R.id.textViewMonth);
        textViewCurrentYear = view.findViewById(R.id.textViewCurrentYear);
        imageFilterViewPrevious = view.findViewById(R.id.imageFilterViewPrevious);
        imageFilterViewNext = view.findViewById(R.id.imageFilterViewNext);
        recyclerViewDays = view.findViewById(R.id.recyclerViewDays);
        floatingActionButtonMasterMenu = view.findViewById(R.id.floatingActionButtonMasterMenu);
        appCompatButtonFinishCopy = view.findViewById(R.id.appCompatButtonFinishCopy);
        appCompatButtonCancelTransfer = view.findViewById(R.id.appCompatButtonCancelTransfer);

        // All four shared models come from the activity's ViewModelProvider, so sibling fragments
        // see the same instances. They are observed with getViewLifecycleOwner, so delivery stops
        // when the view is destroyed, and a new view receives the latest value as soon as it
        // subscribes.
        sharedReloadSM = new ViewModelProvider(requireActivity()).get(SharedReloadSM.class);
        // Handles four one-shot flags. Each block acts on the adapter and the buttons, clears its
        // own flag and republishes the model, so the flag is not handled a second time when
        // LiveData redelivers the last value, for example to the observer of a recreated view.
        sharedReloadSM.getReloadSMModel().observe(getViewLifecycleOwner(), new Observer<ReloadSMModel>() {
            @Override
            public void onChanged(ReloadSMModel reloadSMModelTemp) {
                if (reloadSMModelTemp != null) {
                    mReloadSMModel = reloadSMModelTemp;
                    if (reloadSMModelTemp.isCopyScheduleModeOn()) {
                        Log.d("FS", "reloadSMModel.isCopyScheduleModeOn()");
                        // Copy mode on: the adapter switches to copy clicks for the given copy
                        // date, and the collected notes start from an empty list.
                        dayMigratedAdapter.setCopyScheduleState(true, reloadSMModelTemp.getCopyScheduleDate());
                        migratedNotesForCopySchedule = new ArrayList<>();
                        // The arrows are hidden while copying, so currentMonthYear, which names
                        // the document copyScheduleMigrated writes to, stays on the month in view
                        // for the whole copy.
                        imageFilterViewPrevious.setVisibility(View.INVISIBLE);
                        imageFilterViewNext.setVisibility(View.INVISIBLE);
                        // The finish-copy button's bottom margin grows from 0 to 22 dp over 300
                        // ms. applyTransformation receives interpolatedTime from 0 to 1, so
                        // halfway through the margin is 11 dp converted to pixels. The animation
                        // always starts from 0 rather than from the current margin.
                        final int newBottomMargin = Utils.dpToPx(22, context);
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) appCompatButtonFinishCopy.getLayoutParams();
                                layoutParams.bottomMargin = (int) (newBottomMargin * interpolatedTime);
                                appCompatButtonFinishCopy.setLayoutParams(layoutParams);
                            }
                        };
                        animation.setDuration(300);
                        appCompatButtonFinishCopy.startAnimation(animation);
                        // The flag is cleared on the shared model and the model is republished
                        // with the flag off.
                        mReloadSMModel.setCopyScheduleModeOn(false);
                        sharedReloadSM.setReloadSMModel(mReloadSMModel);
                    }
                    // Copy mode off, set by cancelCopyScheduleState. The collected notes are
                    // written before the arrows come back, and the finish button slides towards a
                    // margin of -122 dp, below its resting place.
                    if (reloadSMModelTemp.isCopyScheduleModeOff()) {
                        Log.d("FS", "reloadSMModel.isCopyScheduleModeOff()");
                        dayMigratedAdapter.setCopyScheduleState(false, "");
                        // Writes migratedNotesForCopySchedule to the current month document; when
                        // no day was clicked in copy mode it does nothing.
                        copyScheduleMigrated();
                        imageFilterViewPrevious.setVisibility(View.VISIBLE);
                        imageFilterViewNext.setVisibility(View.VISIBLE);
                        final int newBottomMargin = Utils.dpToPx(-122, context);
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) appCompatButtonFinishCopy.getLayoutParams();
                                layoutParams.bottomMargin = (int) (newBottomMargin * interpolatedTime);
                                appCompatButtonFinishCopy.setLayoutParams(layoutParams);
                            }
                        };
                        animation.setDuration(300);
                        appCompatButtonFinishCopy.startAnimation(animation);
                        mReloadSMModel.setCopyScheduleModeOff(false);
                        sharedReloadSM.setReloadSMModel(mReloadSMModel);
                    }
                    // Transfer mode on only changes the adapter state and slides in the cancel
                    // button. The month arrows stay visible, so the transfer target may lie in a
                    // different month from the source.
                    if (reloadSMModelTemp.isTransferNoteModeOn()) {
                        Log.d("FS", "reloadSMModel.isTransferNoteModeOn()");
                        dayMigratedAdapter.setTransferNoteState(true);
                        final int newBottomMargin = Utils.dpToPx(22, context);
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) appCompatButtonCancelTransfer.getLayoutParams();
                                layoutParams.bottomMargin = (int) (newBottomMargin * interpolatedTime);
                                appCompatButtonCancelTransfer.setLayoutParams(layoutParams);
                            }
                        };
                        animation.setDuration(300);
                        appCompatButtonCancelTransfer.startAnimation(animation);
                        mReloadSMModel.setTransferNoteModeOn(false);
                        sharedReloadSM.setReloadSMModel(mReloadSMModel);
                    }
                    // Transfer mode off, set by cancelTransferNoteState after every transfer
                    // transaction ends, whether it succeeded or failed. The adapter leaves
                    // transfer state and the cancel button slides out.
                    if (reloadSMModelTemp.isTransferNoteModeOff()) {
                        Log.d("FS", "reloadSMModel.isTransferNoteModeOff()");
                        dayMigratedAdapter.setTransferNoteState(false);
                        final int newBottomMargin = Utils.dpToPx(-122, context);
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) appCompatButtonCancelTransfer.getLayoutParams();
                                layoutParams.bottomMargin = (int) (newBottomMargin * interpolatedTime);
                                appCompatButtonCancelTransfer.setLayoutParams(layoutParams);
                            }
                        };
                        animation.setDuration(300);
                        appCompatButtonCancelTransfer.startAnimation(animation);
                        mReloadSMModel.setTransferNoteModeOff(false);
                        sharedReloadSM.setReloadSMModel(mReloadSMModel);
                    }
                }
            }
        });

        // Only caches the saloon-wide entity model. The listener callbacks and both empty-seat
        // menu actions read mSaloonMastersEntityModel without a null check, so they depend on this
        // model having been delivered first.
        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModelTemp) {
                if (saloonMastersEntityModelTemp != null) {
                    mSaloonMastersEntityModel = saloonMastersEntityModelTemp;
                }
            }
        });

        // The user model supplies the signed-in master, the saloon and the saloon-masters list.
        // Transfers read the owner id, push tokens and reminder settings from these cached values
        // at the moment they start.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mSaloonModel = userModel.getSaloonModel();
                    mSaloonMastersModel = userModel.getSaloonMastersModel();
                    // setMaster runs only for the first non-null user of each new view. Later user
                    // updates only refresh the cached master, saloon and saloon-masters models.
                    if (firstCall) {
                        firstCall = false;
                        setMaster();
                    }
                }
            }
        });

        // Turns the loading flags of the five parts into the progress bar and, once all five have
        // finished without error, builds or refreshes the calendar.
        sharedSelectedMaster = new ViewModelProvider(requireActivity()).get(SharedSelectedMaster.class);
        sharedSelectedMaster.getSelectedMasterModel().observe(getViewLifecycleOwner(), new Observer<SelectedMasterModel>() {
            @Override
            public void onChanged(SelectedMasterModel selectedMasterModel) {
                // The part models are cached so click handlers and transfers can check loading and
                // error state and read services without going back to the LiveData.
                if (selectedMasterModel != null) {
                    mSelectedMasterModel = selectedMasterModel;
                    mNotesModel = selectedMasterModel.getNotesModel();
                    mClientsModel = selectedMasterModel.getClientsModel();
                    mServicesModel = selectedMasterModel.getServicesModel();
                    mPhotosModel = selectedMasterModel.getPhotosModel();
                    mFinanceModel = selectedMasterModel.getFinanceModel();
                    // Any part still loading shows the bar. The next check is its exact
                    // complement, so the bar is hidden only when all five parts have finished.
                    if (selectedMasterModel.getNotesModel().isLoading() ||
                        selectedMasterModel.getClientsModel().isLoading() ||
                        selectedMasterModel.getServicesModel().isLoading() ||
                        selectedMasterModel.getPhotosModel().isLoading() ||
                        selectedMasterModel.getFinanceModel().isLoading()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (!selectedMasterModel.getNotesModel().isLoading() &&
                        !selectedMasterModel.getClientsModel().isLoading() &&
                        !selectedMasterModel.getServicesModel().isLoading() &&
                        !selectedMasterModel.getPhotosModel().isLoading() &&
                        !selectedMasterModel.getFinanceModel().isLoading()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // A single part in error skips both the first calendar build and the later
                        // refresh for this update.
                        if (!selectedMasterModel.getNotesModel().isError() &&
                            !selectedMasterModel.getClientsModel().isError() &&
                            !selectedMasterModel.getServicesModel().isError() &&
                            !selectedMasterModel.getPhotosModel().isError() &&
                            !selectedMasterModel.getFinanceModel().isError()) {
                            // The first fully successful load for each new view builds the calendar.
                            // Every later one only pushes notes and weekends into the existing adapter.
                            if (createCalendar) {
                                createCalendar = false;
                                createCalendar();
                            } else {
                                // Refresh path: only the month document whose id equals
                                // currentMonthYear is pushed to the adapter. If none matches,
                                // setNotes and setWeekends are not called for this update.
                                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();
                                for (int i = 0; i < monthNotesMigrated.size(); i++) {
                                    if (monthNotesMigrated.get(i).getId().equals(currentMonthYear)) {
                                        dayMigratedAdapter.setNotes(monthNotesMigrated.get(i).getNotes(), masterIsOnline);
                                        dayMigratedAdapter.setWeekends(monthNotesMigrated.get(i).getWeekends());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // Menu button. The popup is built on each tap with the PopupMenu style through a
        // ContextThemeWrapper and offers deleting or copying the selected month's empty seats.
        floatingActionButtonMasterMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
                PopupMenu popupMenu = new PopupMenu(contextWrapper, v);
                popupMenu.getMenuInflater().inflate(R.menu.popup_menu_master, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (R.id.deleteEmptySeatsMonthMaster == menuItem.getItemId()) {
                            // timeButtonClick was set when the menu opened, so an item picked
                            // within Utils.TIME_BUTTON_CLICK_PREVENT of opening is ignored and the
                            // handler returns false.
                            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                                return false;
                            }
                            timeButtonClick = SystemClock.elapsedRealtime();
                            // Deleting needs the signed-in user's subscription, from mMasterModel,
                            // to be active and of type 2; otherwise the no-subscription dialog
                            // appears. The copy item below has no subscription check.
                            if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                startAlertDeleteEmptySeatsMonth();
                            } else {
                                startAlertNoSubscription();
                            }
                        } else if (R.id.copyEmptySeatsMonthForClientMaster == menuItem.getItemId()) {
                            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                                return false;
                            }
                            timeButtonClick = SystemClock.elapsedRealtime();
                            // Builds the month's empty-seat text from the cached entity model and
                            // places it on the clipboard.
                            copyEmptySeats();
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // Ending copy mode only sets the Off flag on the shared model. The ReloadSM observer then
        // writes the collected notes and restores the arrows.
        appCompatButtonFinishCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                cancelCopyScheduleState();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after the fragment is created does not start the listeners. Every
        // later resume does, which pairs with stopListeners in onDestroyView. firstStart is never
        // reset, so only the very first resume of this instance is skipped.
        if (firstStart) {
            firstStart = false;
        } else {
            startNotesListener();
            startClientsListener();
            startServicesListener();
            startPhotosListener();
            startFinanceListener();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("FS", "onDestroyView()");
        // Removes all five Firestore listeners; onResume starts them again on later resumes of
        // this instance.
        stopListeners();
    }

    /**
     * Runs once per view when the first user model arrives. It reads the master from the
     * navigation arguments, fills the header, reads the master's subscription and online flags
     * from the saloon-masters list, resets the shared ReloadSM model and starts the listeners.
     * Without arguments nothing is shown and no listener starts.
     */
    private void setMaster() {
        if (getArguments() != null) {
            Log.d("FS", "setMaster() getArguments()");
            // Зчитуємо аргументи, що нам були передані
            masterId = MasterFragmentArgs.fromBundle(getArguments()).getMasterIdArg();
            edit = MasterFragmentArgs.fromBundle(getArguments()).getEditOtherScheduleArg();
            masterName = MasterFragmentArgs.fromBundle(getArguments()).getMasterNameArg();
            String masterThumbnail = MasterFragmentArgs.fromBundle(getArguments()).getMasterThumbnailPathArg();
            String masterSpeciality = MasterFragmentArgs.fromBundle(getArguments()).getMasterSpecialityArg();
            // An empty thumbnail path leaves the photo view as the layout sets it, and an empty
            // speciality hides its text view entirely.
            if (masterThumbnail.length() > 0) {
                Picasso.get().load(masterThumbnail).into(imageFilterViewPhoto);
            }
            textViewName.setText(masterName);
            if (masterSpeciality.length() > 0) {
                textViewSpeciality.setText(masterSpeciality);
            } else {
                textViewSpeciality.setVisibility(View.GONE);
            }

            // Looks the displayed master up by id in the saloon-masters list. If several entries
            // match, the last one wins; if none match, subsActive and masterIsOnline keep their
            // earlier values, which are false on a new instance.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                    subsActive = mSaloonMastersModel.getSaloonMasters().get(i).isSubsActive();
                    masterIsOnline = mSaloonMastersModel.getSaloonMasters().get(i).isOnline();
                }
            }

            // Встановлюємо початкові значення для ReloadSMModel
            ReloadSMModel setReloadSMModel = new ReloadSMModel(
                    false, false,
                    "", new ArrayList<>(),
                    false,   false,   false,
                     0,  0,  0L,
                    "",   "",   "",   "",   "",
                    new ArrayList<>(),
                    ""
            );
            // Publishing this model clears any copy or transfer flags and captured transfer values
            // held in the shared model, so the ReloadSM observer receives it with no flag set.
            sharedReloadSM.setReloadSMModel(setReloadSMModel);

            // startListeners needs masterId, which is set at the top of this method.
            startListeners();

        }
    }

    /**
     * Publishes a fresh selected-master model with empty content for all five parts and then
     * starts the five listeners. Setup and the Try again button both use it, so both drop the
     * previous content and reload every part, not only the one that failed.
     */
    private void startListeners() {
        Log.d("FS", "master startListeners");

        // Створюємо та передаємо початкові дані для моделі
        NotesModel setNotesModel = new NotesModel(
                true, false,
                new ArrayList<>()
        );
        ClientsModel setClientsModel = new ClientsModel(
                true, false,
                new ClientsMigrated()
        );
        ServicesModel setServicesModel = new ServicesModel(
                true, false,
                new ServicesMigrated()
        );
        PhotosModel setPhotoModel = new PhotosModel(
                true, false,
                new PhotosMigrated()
        );
        FinanceModel setFinanceModel = new FinanceModel(
                true, false,
                new FinanceMigrated()
        );
        SelectedMasterModel setSelectedMasterModel = new SelectedMasterModel(
                setNotesModel,
                setClientsModel,
                setServicesModel,
                setPhotoModel,
                setFinanceModel
        );
        // Published before the listeners start. The listener callbacks update the part models
        // reached through mSelectedMasterModel, which the selected-master observer sets from this
        // value.
        sharedSelectedMaster.setSelectedMasterModel(setSelectedMasterModel);

        startNotesListener();
        startClientsListener();
        startServicesListener();
        startPhotosListener();
        startFinanceListener();
    }

    /**
     * Listens to the whole notes subcollection of the master, one document per month, not only the
     * month on screen. Each snapshot replaces the month list in the selected-master model and in
     * this master's entry of the entity model, and then adds to the read counter.
     */
    private void startNotesListener() {
        // Zero marks the next snapshot as the first one of this listener for the read statistics.
        readsNotesListenerAtLaunch = 0;
        if (listenerRegistrationNotes != null) {
            listenerRegistrationNotes.remove();
        }
        listenerRegistrationNotes = firebaseFirestore.collection("masters").document(masterId).collection("database").document("notes").collection("notes")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {
                        // On a listener error the notes part is marked finished with an error and
                        // the connection dialog is shown.
                        if (e != null) {
                            // Повідомлення про це
                            Log.d("FS", "Listener Notes error: " + e.getMessage());
                            startAlertListenerError();
                            // Передаємо це в модель
                            NotesModel notesModel = mSelectedMasterModel.getNotesModel();
                            notesModel.setLoading(false);
                            notesModel.setError(true); // 'Помилка'
                            mSelectedMasterModel.setNotesModel(notesModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                        } else if (querySnapshot != null) {

                            Log.d("FS", "Listener Notes documentSnapshot is exists");

                            // Every month document is mapped with toObjects; the list keeps the
                            // snapshot's document order.
                            List<MonthNotesMigrated> monthNotesMigratedList = querySnapshot.toObjects(MonthNotesMigrated.class);

                            // Обновляємо дані списку
                            NotesModel notesModel = mSelectedMasterModel.getNotesModel();
                            // The cached NotesModel is changed in place and then the whole
                            // selected-master model is republished, which makes the observer
                            // refresh the adapter.
                            notesModel.setLoading(false);
                            notesModel.setError(false);
                            notesModel.setMonthNotesMigrated(monthNotesMigratedList);
                            mSelectedMasterModel.setNotesModel(notesModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);



                            // Записуємо також у SaloonMastersEntity, щоб він цілий час оновлюваався
                            boolean mResSet = false;
                            // Upsert by masterId: every entity entry with this master id gets the
                            // new month list. If none exists, including when the entity list is
                            // empty, a new entry with masterId and masterName is appended.
                            // Clients, services and photos use the same pattern below.
                            if (mSaloonMastersEntityModel.getMonthNotes().size() > 0) {
                                List<SaloonMasterNotes> modelMonthNotes = mSaloonMastersEntityModel.getMonthNotes();
                                for (int i = 0; i < modelMonthNotes.size(); i++) {
                                    if (modelMonthNotes.get(i).getMasterId().equals(masterId)) {
                                        modelMonthNotes.get(i).setMonthNotes(monthNotesMigratedList);
                                        mResSet = true;
                                    }
                                }
                                mSaloonMastersEntityModel.setMonthNotes(modelMonthNotes);
                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                            }
                            if (!mResSet) {
                                List<SaloonMasterNotes> modelMonthNotes = mSaloonMastersEntityModel.getMonthNotes();
                                SaloonMasterNotes saloonMasterNotes = new SaloonMasterNotes(masterId, masterName, monthNotesMigratedList);
                                modelMonthNotes.add(saloonMasterNotes);
                                mSaloonMastersEntityModel.setMonthNotes(modelMonthNotes);
                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                            }

                            // Read statistics: the first snapshot after startNotesListener counts
                            // one read per month document, and each later snapshot counts one
                            // read.
                            int lastStatAll = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                            if (readsNotesListenerAtLaunch == 0) {
                                readsNotesListenerAtLaunch = monthNotesMigratedList.size();
                                int temp = lastStatAll + readsNotesListenerAtLaunch;
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", temp).apply();
                            } else {
                                int temp = lastStatAll + 1;
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", temp).apply();
                            }

                        } else {
                            Log.d("FS", "Listener Notes querySnapshot is null");
                            startAlertListenerError();
                            // Передаємо це в модель
                            NotesModel notesModel = mSelectedMasterModel.getNotesModel();
                            notesModel.setLoading(false);
                            notesModel.setError(false);
                            mSelectedMasterModel.setNotesModel(notesModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                        }
                    }
                });
    }

    /**
     * Listens to the single clients document. A missing document, or one that maps to null, is
     * treated like a listener error: the error dialog appears and the clients part is flagged with
     * an error.
     */
    private void startClientsListener() {
        if (listenerRegistrationClients != null) {
            listenerRegistrationClients.remove();
        }
        listenerRegistrationClients = firebaseFirestore.collection("masters").document(masterId).collection("database").document("clients")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.d("FS", "Listener Clients error: " + e.getMessage());
                            startAlertListenerError();
                            // Передаємо це в модель
                            ClientsModel clientsModel = mSelectedMasterModel.getClientsModel();
                            clientsModel.setLoading(false);
                            clientsModel.setError(true); // 'ошибка'
                            mSelectedMasterModel.setClientsModel(clientsModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                        } else if (documentSnapshot != null && documentSnapshot.exists()) {

                            Log.d("FS", "Listener Clients documentSnapshot is exists");

                            ClientsMigrated clientsMigrated = documentSnapshot.toObject(ClientsMigrated.class);

                            if (clientsMigrated != null) {
                                // Обновляємо дані Clients
                                ClientsModel clientsModel = mSelectedMasterModel.getClientsModel();
                                clientsModel.setLoading(false);
                                clientsModel.setError(false);
                                clientsModel.setClientsMigrated(clientsMigrated);
                                mSelectedMasterModel.setClientsModel(clientsModel);
                                sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                                // Записуємо також у SaloonMastersEntity, щоб він цілий час оновлюваався
                                boolean mResSet = false;
                                // Same upsert as for notes, replacing the clients and groups of
                                // this master's entity entry.
                                if (mSaloonMastersEntityModel.getClients().size() > 0) {
                                    List<SaloonMasterClients> modelClients = mSaloonMastersEntityModel.getClients();
                                    for (int i = 0; i < modelClients.size(); i++) {
                                        if (modelClients.get(i).getMasterId().equals(masterId)) {
                                            modelClients.get(i).setClients(clientsMigrated.getClients());
                                            modelClients.get(i).setGroups(clientsMigrated.getGroups());
                                            mResSet = true;
                                        }
                                    }
                                    mSaloonMastersEntityModel.setClients(modelClients);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                }
                                if (!mResSet) {
                                    List<SaloonMasterClients> modelClients = mSaloonMastersEntityModel.getClients();
                                    SaloonMasterClients saloonMasterClients = new SaloonMasterClients(
                                            masterId, masterName, clientsMigrated.getClients(), clientsMigrated.getGroups());
                                    modelClients.add(saloonMasterClients);
                                    mSaloonMastersEntityModel.setClients(modelClients);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                }

                                // Each clients snapshot counts as one read.
                                int lastStatAll = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                                int temp = lastStatAll + 1;
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", temp).apply();

                            } else {

                                startAlertListenerError();
                                // Передаємо це в модель
                                ClientsModel clientsModel = mSelectedMasterModel.getClientsModel();
                                clientsModel.setLoading(false);
                                clientsModel.setError(true); // 'Помилка'
                                mSelectedMasterModel.setClientsModel(clientsModel);
                                sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                            }
                        } else {
                            Log.d("FS", "Listener Clients documentSnapshot not exists");
                            startAlertListenerError();
                            // Передаємо це в модель
                            ClientsModel clientsModel = mSelectedMasterModel.getClientsModel();
                            clientsModel.setLoading(false);
                            clientsModel.setError(true); // 'Помилка'
                            mSelectedMasterModel.setClientsModel(clientsModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                        }
                    }
                });

    }

    /**
     * Listens to the services document. The selected-master part later supplies service names to
     * transfer notifications, and the entity entry carries services and selected services for each
     * master.
     */
    private void startServicesListener() {
        if (listenerRegistrationServices != null) {
            listenerRegistrationServices.remove();
        }
        listenerRegistrationServices = firebaseFirestore.collection("masters").document(masterId).collection("database").document("services")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.d("FS", "Listener Services error: " + e.getMessage());
                            startAlertListenerError();
                            // Передаємо це в модель
                            ServicesModel servicesModel = mSelectedMasterModel.getServicesModel();
                            servicesModel.setLoading(false);
                            servicesModel.setError(true); // 'ошибка'
                            mSelectedMasterModel.setServicesModel(servicesModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                        } else if (documentSnapshot != null && documentSnapshot.exists()) {

                            Log.d("FS", "Listener Services documentSnapshot is exists");

                            ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);

                            if (servicesMigrated != null) {
                                // Обновляємо дані Services
                                ServicesModel servicesModel = mSelectedMasterModel.getServicesModel();
                                servicesModel.setLoading(false);
                                servicesModel.setError(false);
                                servicesModel.setServicesMigrated(servicesMigrated);
                                mSelectedMasterModel.setServicesModel(servicesModel);
                                sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                                boolean mResSet = false;
                                if (mSaloonMastersEntityModel.getServices().size() > 0) {
                                    List<SaloonMasterServices> modelServices = mSaloonMastersEntityModel.getServices();
                                    for (int i = 0; i < modelServices.size(); i++) {
                                        if (modelServices.get(i).getMasterId().equals(masterId)) {
                                            modelServices.get(i).setServices(servicesMigrated.getServices());
                                            modelServices.get(i).setSelectedServices(servicesMigrated.getSelectedServices());
                                            mResSet = true;
                                        }
                                    }
                                    mSaloonMastersEntityModel.setServices(modelServices);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                }
                                if (!mResSet) {
                                    List<SaloonMasterServices> modelServices = mSaloonMastersEntityModel.getServices();
                                    SaloonMasterServices saloonMasterServices = new SaloonMasterServices(
                                            masterId, masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices());
                                    modelServices.add(saloonMasterServices);
                                    mSaloonMastersEntityModel.setServices(modelServices);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                }

                                int lastStatAll = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                                int temp = lastStatAll + 1;
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", temp).apply();

                            } else {
                                startAlertListenerError();
                                // Передаємо це в модель
                                ServicesModel servicesModel = mSelectedMasterModel.getServicesModel();
                                servicesModel.setLoading(false);
                                servicesModel.setError(true); // 'Помилка'
                                mSelectedMasterModel.setServicesModel(servicesModel);
                                sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                            }
                        } else {
                            Log.d("FS", "Listener Services documentSnapshot not exists");
                            startAlertListenerError();
                            // Передаємо це в модель
                            ServicesModel servicesModel = mSelectedMasterModel.getServicesModel();
                            servicesModel.setLoading(false);
                            servicesModel.setError(true); // 'Помилка'
                            mSelectedMasterModel.setServicesModel(servicesModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                        }
                    }
                });

    }


    /**
     * Listens to the photos document. It follows the same success, missing-document and error
     * rules as clients and services, and also keeps the master's photos in the entity model.
     */
    private void startPhotosListener() {
        if (listenerRegistrationPhotos != null) {
            listenerRegistrationPhotos.remove();
        }

        DocumentReference documentReference = firebaseFirestore
                .collection("masters")
                .document(masterId)
                .collection("database")
                .document("photos");

        listenerRegistrationPhotos = documentReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.d("FS", "Listener Photos error: " + e.getMessage());
                    startAlertListenerError();

                    PhotosModel photosModel = mSelectedMasterModel.getPhotosModel();
                    photosModel.setLoading(false);
                    photosModel.setError(true);
                    mSelectedMasterModel.setPhotosModel(photosModel);
                    sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                } else if (documentSnapshot != null && documentSnapshot.exists()) {
                    Log.d("FS", "Listener Photos documentSnapshot is exists");
                    PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                    if (photosMigrated != null) {
                        PhotosModel photosModel = mSelectedMasterModel.getPhotosModel();
                        photosModel.setLoading(false);
                        photosModel.setError(false);
                        photosModel.setPhotosMigrated(photosMigrated);
                        mSelectedMasterModel.setPhotosModel(photosModel);
                        sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                        boolean isPhotosInSaloonEntity = false;
                        if (mSaloonMastersEntityModel.getPhotos().size() > 0) {
                            List<SaloonMasterPhotos> schedule = mSaloonMastersEntityModel.getPhotos();
                            for (int i = 0; i < schedule.size(); i++) {
                                if (schedule.get(i).getMasterId().equals(masterId)) {
                                    schedule.get(i).setPhotos(photosMigrated.getPhotos());
                                    isPhotosInSaloonEntity = true;
                                }
                            }
                            mSaloonMastersEntityModel.setPhotos(schedule);
                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                        }

                        if (!isPhotosInSaloonEntity) {
                            List<SaloonMasterPhotos> schedule = mSaloonMastersEntityModel.getPhotos();
                            schedule.add(new SaloonMasterPhotos(masterId, masterName, photosMigrated.getPhotos()));
                            mSaloonMastersEntityModel.setPhotos(schedule);
                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                        }

                        int counterReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", counterReads + 1).apply();

                    } else {
                        startAlertListenerError();
                        PhotosModel photosModel = mSelectedMasterModel.getPhotosModel();
                        photosModel.setLoading(false);
                        photosModel.setError(true);
                        mSelectedMasterModel.setPhotosModel(photosModel);
                        sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                    }

                } else {
                    Log.d("FS", "Listener Photos documentSnapshot not exists");
                    startAlertListenerError();
                    PhotosModel photosModel = mSelectedMasterModel.getPhotosModel();
                    photosModel.setLoading(false);
                    photosModel.setError(true);
                    mSelectedMasterModel.setPhotosModel(photosModel);
                    sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                }
            }
        });
    }


    /**
     * Listens to the finance document. Unlike the other four parts, the result only goes to the
     * selected-master model, not to the saloon-wide entity model.
     */
    private void startFinanceListener() {
        if (listenerRegistrationFinance != null) {
            listenerRegistrationFinance.remove();
        }

        DocumentReference documentReference = firebaseFirestore
                .collection("masters")
                .document(masterId)
                .collection("database")
                .document("finance");

        listenerRegistrationFinance = documentReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.d("FS", "Listener Finance error: " + e.getMessage());
                    startAlertListenerError();

                    FinanceModel financeModel = mSelectedMasterModel.getFinanceModel();
                    financeModel.setLoading(false);
                    financeModel.setError(true);
                    mSelectedMasterModel.setFinanceModel(financeModel);
                    sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                } else if (documentSnapshot != null && documentSnapshot.exists()) {
                    Log.d("FS", "Listener Finance documentSnapshot is exists");
                    FinanceMigrated financeMigrated = documentSnapshot.toObject(FinanceMigrated.class);
                    if (financeMigrated != null) {
                        FinanceModel financeModel = mSelectedMasterModel.getFinanceModel();
                        financeModel.setLoading(false);
                        financeModel.setError(false);
                        financeModel.setFinanceMigrated(financeMigrated);
                        mSelectedMasterModel.setFinanceModel(financeModel);
                        sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                        int counterReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", counterReads + 1).apply();

                    } else {
                        startAlertListenerError();
                        FinanceModel financeModel = mSelectedMasterModel.getFinanceModel();
                        financeModel.setLoading(false);
                        financeModel.setError(true);
                        mSelectedMasterModel.setFinanceModel(financeModel);
                        sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                    }

                } else {
                    Log.d("FS", "Listener Finance documentSnapshot not exists");
                    startAlertListenerError();
                    FinanceModel financeModel = mSelectedMasterModel.getFinanceModel();
                    financeModel.setLoading(false);
                    financeModel.setError(true);
                    mSelectedMasterModel.setFinanceModel(financeModel);
                    sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                }
            }
        });
    }

    /**
     * Removes each registration that exists. The fields keep their references, and each start
     * method calls remove again before it adds a new listener.
     */
    private void stopListeners() {
        if (listenerRegistrationNotes != null) {
            listenerRegistrationNotes.remove();
        }
        if (listenerRegistrationClients != null) {
            listenerRegistrationClients.remove();
        }
        if (listenerRegistrationServices != null) {
            listenerRegistrationServices.remove();
        }
        if (listenerRegistrationPhotos != null) {
            listenerRegistrationPhotos.remove();
        }
        if (listenerRegistrationFinance != null) {
            listenerRegistrationFinance.remove();
        }
    }


    /**
     * Shows the connection-problem dialog unless one already exists. The dialog cannot be
     * cancelled, so Try again is its only exit: it restarts all five listeners through
     * startListeners and clears the field so a later failure can show a new dialog.
     */
    private void startAlertListenerError() {
        if (alertDialogConnectionProblem == null) {
            AlertDialog.Builder builderListenerConnectionProblem = new AlertDialog.Builder(context);
            builderListenerConnectionProblem.setCancelable(false);
            View viewConnectionProblem = getLayoutInflater().inflate(R.layout.dialog_listener_connection_problem, null);
            AppCompatButton appCompatButtonTryAgain = viewConnectionProblem.findViewById(R.id.appCompatButtonTryAgain);
            builderListenerConnectionProblem.setView(viewConnectionProblem);
            alertDialogConnectionProblem = builderListenerConnectionProblem.create();
            Objects.requireNonNull(alertDialogConnectionProblem.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            alertDialogConnectionProblem.show();

            appCompatButtonTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore repeated taps within 200 ms
                    if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                        return;
                    }
                    timeButtonClick = SystemClock.elapsedRealtime();
                    startListeners();
                    alertDialogConnectionProblem.dismiss();
                    alertDialogConnectionProblem = null;
                }
            });
        } else {
            // A dialog already exists, so this failure is only logged.
            Log.d("FS", "alert not null");
        }
    }

    // START CALENDAR

    private void createCalendar() {
        // Builds the calendar once per view: it sets both month values to now, shows the month
        // name, creates the adapter and fills the days, then wires every adapter callback and the
        // two month arrows. The adapter callbacks open dialogs with bundles, collect copied notes
        // or start transfers.
        Log.d("FS", "createCalendar()");

        // Current Month
        Instant instant = Instant.ofEpochMilli(System.currentTimeMillis());
        // ZoneId.of on the system default id gives the same zone as ZoneId.systemDefault.
        ZoneId zoneId = ZoneId.of(ZoneId.systemDefault().getId());
        zonedDateTimeSelectedMonth = ZonedDateTime.ofInstant(instant, zoneId);
        zonedDateTimeCurrentMonth = ZonedDateTime.ofInstant(instant, zoneId);

        // Formatting date to text
        DateTimeFormatter dateTimeFormatterMonth = DateTimeFormatter.ofPattern("LLLL").withZone(ZoneId.systemDefault());
        // LLLL formats the stand-alone full month name in the default locale. The next line
        // upper-cases the first letter and lower-cases the rest, so march becomes March.
        String nameMonth = dateTimeFormatterMonth.format(zonedDateTimeSelectedMonth);
        String nameMonthText = nameMonth.substring(0, 1).toUpperCase() + nameMonth.substring(1).toLowerCase();

        // Setting the UI
        textViewMonth.setVisibility(View.VISIBLE);
        imageFilterViewPrevious.setVisibility(View.VISIBLE);
        imageFilterViewNext.setVisibility(View.VISIBLE);
        textViewMonth.setText(nameMonthText);

        // Both adapter options come from the schedule preferences and default to true when unset.
        dayMigratedAdapter = new DayMigratedAdapter(
                context,
                        sharedPreferencesSchedule.getBoolean("sp_schedule_show_service_time", true),
                sharedPreferencesSchedule.getBoolean("sp_schedule_service_time_instead_length", true)
        );
        dayMigratedAdapter.setDays(daysMigrated);

        // A grid with span count 1 lays out one day per row.
        recyclerViewDays.setLayoutManager(new GridLayoutManager(context, 1));
        recyclerViewDays.setAdapter(dayMigratedAdapter);

        // Must run after the adapter exists, because createDaysMigrated notifies it, sets the
        // current day on it and pushes notes into it.
        createDaysMigrated();

        // Click interface
        dayMigratedAdapter.setOnDayMigratedClickListener(new DayMigratedAdapter.OnDayMigratedClickListener() {
            @Override
            public void onDayClick(ZonedDateTime zonedDateTimeFormatted, boolean isWeekend) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Check database
                if (mNotesModel != null && mClientsModel != null) {

                    // Day and add-note clicks need both the notes part and the clients part loaded
                    // without error. A null model or an error shows the load-error toast, and a
                    // part still loading shows the please-wait toast.
                    if (!mNotesModel.isLoading() && !mClientsModel.isLoading()) {

                        if (!mNotesModel.isError() && !mClientsModel.isError()) {

                    // Getting and formatting the date
                    long timestamp = Utils.getTimestampFromZonedDateTime(zonedDateTimeFormatted);
                    // The date values for the day dialog come from Utils; monthYear names the
                    // month document the dialog works on.
                    String monthYear = Utils.getFirestoreMonthYearFromZonedDateTime(zonedDateTimeFormatted);
                    String date = Utils.getDateFromZonedDateTime(zonedDateTimeFormatted);

                    // Creating bundle
                    Bundle bundle = new Bundle();
                    bundle.putString("masterId", masterId);
                    bundle.putBoolean("edit", edit);
                    bundle.putBoolean("subsActive", subsActive);
                    bundle.putLong("timestamp", timestamp);
                    bundle.putString("date", date);
                    bundle.putBoolean("weekend", isWeekend);
                    // position is always 0 when the day dialog is opened from this screen.
                    bundle.putInt("position", 0);
                    bundle.putString("monthYear", monthYear);

                    // Sending data & navigation
                            try {
                                // Navigation happens only while this fragment is the current
                                // destination, so a second quick tap after a dialog has opened
                                // does nothing. A NullPointerException, including one from
                                // requireNonNull on a null destination, restarts the app process
                                // through ProcessPhoenix.
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.masterFragment) {
                                    Navigation.findNavController(view).navigate(R.id.action_masterFragment_to_dayDialogSMFragment, bundle);
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }

                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_load_database_migrated), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_loading_database_migrated_please_wait), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_load_database_migrated), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dayMigratedAdapter.setOnAddNoteMigratedClickListener(new DayMigratedAdapter.OnAddNoteMigratedClickListener() {
            @Override
            public void addNote(ZonedDateTime zonedDateTimeFormatted) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Check database
                if (mNotesModel != null && mClientsModel != null) {

                    if (!mNotesModel.isLoading() && !mClientsModel.isLoading()) {

                        if (!mNotesModel.isError() && !mClientsModel.isError()) {

                    // Adding a note needs edit rights from the navigation argument first and the
                    // displayed master's subscription second; each missing condition shows its own
                    // dialog.
                    if (edit) {

                        if (subsActive) {

                            // Formatting the date
                            long timestamp = Utils.getTimestampFromZonedDateTime(zonedDateTimeFormatted);
                            String date = Utils.getDateFromZonedDateTime(zonedDateTimeFormatted);
                            String monthYear = Utils.getFirestoreMonthYearFromZonedDateTime(zonedDateTimeFormatted);

                            // Sending arguments
                            Bundle bundle = new Bundle();
                            bundle.putString("masterId", masterId);
                            bundle.putLong("timestamp", timestamp);
                            bundle.putString("date", date);
                            bundle.putString("monthYear", monthYear);

                            // Navigation
                            try {
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.masterFragment) {
                                    Navigation.findNavController(view).navigate(R.id.action_masterFragment_to_addNoteDialogSMFragment, bundle);
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }

                        } else {

                            startAlertNoSubscription();
                        }
                    } else {

                        startAlertNoPermissions();
                    }
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_load_database_migrated), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_loading_database_migrated_please_wait), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_load_database_migrated), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Note clicks carry the note's own master Firestore id and online state from the adapter,
        // and the bundle marks the origin as ScheduleFragment.
        dayMigratedAdapter.setOnNoteDayMigratedClickListener(new DayMigratedAdapter.OnNoteDayMigratedClickListener() {
            @Override
            public void onNoteClick(int noteId, int clientId, String masterFirestoreId, boolean onlineState, ZonedDateTime zonedDateTimeFormatted) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Formatting the date
                String monthYear = Utils.getFirestoreMonthYearFromZonedDateTime(zonedDateTimeFormatted);

                // Sending arguments
                Bundle bundle = new Bundle();
                bundle.putInt("noteId", noteId);
                bundle.putString("masterId", masterId);
                bundle.putString("navigatedFrom", "ScheduleFragment");
                bundle.putBoolean("onlineState", onlineState);
                bundle.putString("monthYear", monthYear);
                bundle.putString("clientMasterId", masterFirestoreId);
                bundle.putBoolean("subsActive", subsActive);

                // Navigation
                if (clientId > 0) {
                    // A note with clientId above 0 opens the client note dialog with no
                    // subscription check. An empty seat (clientId 0 or less) opens the empty note
                    // dialog, but only with an active subscription. Unlike day and add-note clicks,
                    // the models' loading and error state is not checked here.
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.masterFragment) {
                            Navigation.findNavController(view).navigate(R.id.action_masterFragment_to_noteClientSMDialogFragment, bundle);
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
                else {

                    if (subsActive) {
                        try {
                            if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.masterFragment) {
                                Navigation.findNavController(view).navigate(R.id.action_masterFragment_to_noteEmptySMDialogFragment, bundle);
                            }
                        } catch (NullPointerException e) {
                            Log.d("FS", "Navigation error: " + e.getMessage());
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    } else {

                        startAlertNoSubscription();
                    }
                }
            }
        });

        // Copy mode: each click on a day creates one note per time in the shared copy time list,
        // dated to the clicked day. The notes get no A value here; copyScheduleMigrated assigns A
        // values from lastId inside its transaction. Clicking the same day again appends another
        // set.
        dayMigratedAdapter.setOnDayMigratedCopyScheduleClickListener(new DayMigratedAdapter.OnDayMigratedCopyScheduleClickListener() {
            @Override
            public void onDayCopyClick(String date, long timestamp, int position) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                List<NoteMigrated> list = new ArrayList<>();

                // Adding notes to migratedNotesForCopySchedule
                for (int i = 0; i < mReloadSMModel.getTimesForCopySchedule().size(); i++) {

                    // Creating a note with appropriate data
                    NoteMigrated note = new NoteMigrated();
                    // B, C and D take the day's timestamp, the copied time and the day string, the
                    // same fields that transfers compare later. H comes from sp_online_create with
                    // a default of false, and the remaining fields get 0 or empty strings.
                    note.setB(timestamp);
                    note.setC(mReloadSMModel.getTimesForCopySchedule().get(i));
                    note.setD(date);
                    note.setE(0);
                    note.setF("");
                    note.setG("");
                    note.setH(sharedPreferencesOnline.getBoolean("sp_online_create", false));
                    note.setI("");
                    note.setJ("");
                    note.setK(0);
                    note.setL(0);
                    note.setM(0);
                    note.setN(0);

                    // Adding a note to the list
                    migratedNotesForCopySchedule.add(note);
                    list.add(note);
                }
                // The adapter only receives this click's notes at the clicked position, while the
                // full set keeps growing in migratedNotesForCopySchedule.
                dayMigratedAdapter.setCopiedNotes(list, position);
            }
        });

        // Transfer onto an existing note. The clicked target note supplies noteId, timestamp, time
        // and date, and transferNoteOnNote checks inside its transaction that the target is still
        // an empty seat.
        dayMigratedAdapter.setOnNoteMigratedTransferClickListener(new DayMigratedAdapter.OnNoteMigratedTransferClickListener() {
            @Override
            public void onNoteTransferClick(int noteId, long timestamp, String time, String date) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Current time
                long systemTime = System.currentTimeMillis() / 1000;

                // Notes more than a day in the past can't be transferred to
                long startDay = systemTime - 24 * 60 * 60;
                // Both sides are Unix seconds. With now at 1,000,000, startDay is 913,600: a
                // target day starting at 900,000 is refused, while one starting at 950,000 is
                // accepted. A day whose start lies within the last 24 hours is therefore still
                // accepted.
                if (startDay > Utils.getStartOfDayFromTimestamp(timestamp)){
                    Toast.makeText(context, context.getString(R.string.toast_error_transfer_note_past_time), Toast.LENGTH_LONG).show();
                }
                else {

                    // Note variables
                    boolean deleteEmptySeat = mReloadSMModel.isTransferNoteDeleteEmptySeat();
                    // Everything about the source note is read from mReloadSMModel. Only the
                    // target timestamp, time, date and noteId come from this click.
                    int dayNotePositionFrom = mReloadSMModel.getTransferNoteId();
                    String monthYearFrom = mReloadSMModel.getTransferNoteMonthYearFrom();
                    String clientMasterId = mReloadSMModel.getTransferNoteClientFirestoreId();
                    String timeFrom = mReloadSMModel.getTransferNoteTimeFrom();
                    long timestampFrom = mReloadSMModel.getTransferNoteTimestampFrom();
                    String dateFrom = mReloadSMModel.getTransferNoteDateFrom();
                    int idFrom = mReloadSMModel.getTransferNoteClientPersonalId();
                    List<Integer> selectedServicesIds = mReloadSMModel.getTransferNoteSelectedServicesIds();
                    // The client name only feeds the saloon notifications written at the end of
                    // the transfer.
                    String clientName = mReloadSMModel.getTransferNoteClientName();

                    transferNoteOnNote(
                            dayNotePositionFrom,
                            timeFrom,
                            timestampFrom,
                            dateFrom,
                            monthYearFrom,
                            idFrom,
                            timestamp,
                            time,
                            date,
                            clientMasterId,
                            deleteEmptySeat,
                            noteId,
                            selectedServicesIds,
                            clientName);
                }
            }
        });

        // Transfer onto a day: the note keeps the stored transfer time and only its date changes.
        // The day is refused when the times returned by MigratedHelper.getDayNotesEmptySeatsTimes
        // for that date already contain that time.
        dayMigratedAdapter.setOnDayMigratedTransferClickListener(new DayMigratedAdapter.OnDayMigratedTransferClickListener() {
            @Override
            public void onDayTransferClick(ZonedDateTime zonedDate) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                String date = Utils.getDateFromZonedDateTime(zonedDate);
                long timestampNewDate = Utils.getTimestampFromZonedDateTime(zonedDate);
                // The times are taken from the cached notes of currentMonthYear, the month on
                // screen, which is also the month document transferNoteOnDay writes the moved note
                // into.
                List<String> times = MigratedHelper.getDayNotesEmptySeatsTimes(date, mNotesModel.getMonthNotesMigrated(), currentMonthYear);


                // Notes more than a day in the past can't be transferred to
                if (System.currentTimeMillis() / 1000 - 24 * 60 * 60 > Utils.getStartOfDayFromTimestamp(timestampNewDate)){
                    // Same past-day rule as the note transfer, computed inline in Unix seconds.
                    Toast.makeText(context, context.getString(R.string.toast_error_transfer_note_past_time), Toast.LENGTH_LONG).show();
                }
                else if(times.contains(mReloadSMModel.getTransferNoteTime())){
                    // A day that already lists the transfer time is refused before any transaction
                    // starts.
                    Toast.makeText(context, context.getString(R.string.toast_note_time_this_day_is_exists), Toast.LENGTH_LONG).show();
                }
                else {

                    // Note variables
                    boolean deleteEmptySeat = mReloadSMModel.isTransferNoteDeleteEmptySeat();
                    String time = mReloadSMModel.getTransferNoteTime();
                    int dayNotePositionFrom = mReloadSMModel.getTransferNoteId();
                    String monthYearFrom = mReloadSMModel.getTransferNoteMonthYearFrom();
                    String clientMasterId = mReloadSMModel.getTransferNoteClientFirestoreId();
                    String timeFrom = mReloadSMModel.getTransferNoteTimeFrom();
                    long timestampFrom = mReloadSMModel.getTransferNoteTimestampFrom();
                    String dateFrom = mReloadSMModel.getTransferNoteDateFrom();
                    int idFrom = mReloadSMModel.getTransferNoteClientPersonalId();
                    List<Integer> selectedServicesIds = mReloadSMModel.getTransferNoteSelectedServicesIds();
                    String clientName = mReloadSMModel.getTransferNoteClientName();

                    // timestampNewDate comes from the clicked day's ZonedDateTime through Utils;
                    // the time of day travels separately as time.
                    transferNoteOnDay(
                            dayNotePositionFrom,
                            timeFrom,
                            timestampFrom,
                            dateFrom,
                            monthYearFrom,
                            idFrom,
                            timestampNewDate,
                            time,
                            date,
                            clientMasterId,
                            deleteEmptySeat,
                            selectedServicesIds,
                            clientName);
                }
            }
        });

        // Month navigation button
        imageFilterViewPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                 // Text formation for the header of the calendar days
                zonedDateTimeSelectedMonth = zonedDateTimeSelectedMonth.minusMonths(1);
                // The minusMonths above keeps the day of month when it exists and otherwise clamps
                // to the last day, so moving back from day 31 into a 30-day month lands on day 30,
                // and that day is then kept for later moves.
                DateTimeFormatter year = DateTimeFormatter.ofPattern("yyyy").withZone(ZoneId.systemDefault());
                String currentYear = year.format(zonedDateTimeSelectedMonth);
                textViewCurrentYear.setText(currentYear);
                DateTimeFormatter dateTimeFormatterMonth = DateTimeFormatter.ofPattern("LLLL").withZone(ZoneId.systemDefault());
                String nameMonth = dateTimeFormatterMonth.format(zonedDateTimeSelectedMonth);
                String nameMonthText = nameMonth.substring(0, 1).toUpperCase() + nameMonth.substring(1).toLowerCase();
                textViewMonth.setText(nameMonthText);

                // Rebuilds the days, scrolls, and pushes the cached notes of the new month; a
                // month without a cached document gets one created in Firestore.
                createDaysMigrated();

                // Smooth text transformations
                if (handlerTextView != null){
                    handlerTextView.removeCallbacksAndMessages(null);  // if the handler is not null - reset the delay
                }

                // The year label fades in on every month change and fades out 700 ms after the
                // last one, because each tap removes the pending fade-out before posting a new
                // one.
                textViewCurrentYear.setVisibility(View.VISIBLE);

                Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.textview_year_fade_in);
                fadeInAnimation.setFillAfter(true);
                textViewCurrentYear.startAnimation(fadeInAnimation);

                // new Handler() binds to the looper of the calling thread, here the main thread on
                // which click listeners run.
                handlerTextView = new Handler();
                handlerTextView.postDelayed(new Runnable() {
                    public void run() {
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.textview_year_fade_out);
                        fadeInAnimation.setFillAfter(true); //Вроде как анимация сохраняется
                        textViewCurrentYear.startAnimation(fadeInAnimation);
                    }
                }, 700L);
            }
        });
        // Next month mirrors the previous-month listener with plusMonths, which clamps the day of
        // month the same way and uses the same 200 ms guard.
        imageFilterViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Generating text for the calendar days header
                zonedDateTimeSelectedMonth = zonedDateTimeSelectedMonth.plusMonths(1);
                DateTimeFormatter year = DateTimeFormatter.ofPattern("yyyy").withZone(ZoneId.systemDefault());
                String currentYear = year.format(zonedDateTimeSelectedMonth);
                textViewCurrentYear.setText(currentYear);
                DateTimeFormatter dateTimeFormatterMonth = DateTimeFormatter.ofPattern("LLLL").withZone(ZoneId.systemDefault());
                String nameMonth = dateTimeFormatterMonth.format(zonedDateTimeSelectedMonth);
                String nameMonthText = nameMonth.substring(0, 1).toUpperCase() + nameMonth.substring(1).toLowerCase();
                textViewMonth.setText(nameMonthText);

                createDaysMigrated();

                // Smooth text transformations
                if (handlerTextView != null){
                    handlerTextView.removeCallbacksAndMessages(null);  // if the handler is not null - reset the delay
                }
                textViewCurrentYear.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.textview_year_fade_in);
                fadeInAnimation.setFillAfter(true);
                textViewCurrentYear.startAnimation(fadeInAnimation);
                handlerTextView = new Handler();
                handlerTextView.postDelayed(new Runnable() {
                    public void run() {
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.textview_year_fade_out);
                        fadeInAnimation.setFillAfter(true);
                        textViewCurrentYear.startAnimation(fadeInAnimation);
                    }
                }, 700L);
            }
        });
    }

    // END CALENDAR

    private void createDaysMigrated() {
        // Recomputes the three month strings from the selected month. currentMonthYear changes
        // here before the notes lookup below and before any later transfer, copy or delete uses
        // it.
        currentMonthName = DateTimeFormatter.ofPattern("LLLL").withZone(ZoneId.systemDefault()).format(zonedDateTimeSelectedMonth);
        currentMonthNumber = DateTimeFormatter.ofPattern("MM").withZone(ZoneId.systemDefault()).format(zonedDateTimeSelectedMonth);
        currentMonthYear = DateTimeFormatter.ofPattern("MM-yyyy").withZone(ZoneId.systemDefault()).format(zonedDateTimeSelectedMonth);

        // The list is emptied and the adapter notified before the new days are added.
        daysMigrated.clear();
        dayMigratedAdapter.notifyDataSetChanged();

        // LocalDate.from keeps the selected month's day of month, and lengthOfMonth gives between
        // 28 and 31 days.
        LocalDate date = LocalDate.from(zonedDateTimeSelectedMonth);
        int lengthOfMonth = date.lengthOfMonth();
        boolean monthDocumentMissing = true;
        for (int i = 1; i <= lengthOfMonth; i++) {
            // withDayOfMonth keeps the time of day and zone of zonedDateTimeSelectedMonth for
            // every day in the list.
            ZonedDateTime zonedDateTime = zonedDateTimeSelectedMonth.withDayOfMonth(i);
            daysMigrated.add(zonedDateTime);
        }
        // The index comes from the selected month's carried day, not from today, and is zero
        // based, so day 10 gives 9. The adapter also receives the fixed current month.
        int currentDayIndex = date.getDayOfMonth() - 1;
        dayMigratedAdapter.setCurrentDate(currentDayIndex, zonedDateTimeCurrentMonth);

        // In the current month the list jumps to the top and, 200 ms later, smooth-scrolls to the
        // day plus 3, capped at the list size: day 10 scrolls to position 13, and day 29 of a
        // 30-day month to 30. Other months scroll smoothly to the top.
        if (zonedDateTimeCurrentMonth.getYear() == zonedDateTimeSelectedMonth.getYear() && zonedDateTimeCurrentMonth.getMonth().getValue() == zonedDateTimeSelectedMonth.getMonth().getValue()) {
            int scrollTarget = date.getDayOfMonth() + 3;
            int targetPosition = daysMigrated.size() < scrollTarget ? daysMigrated.size() : scrollTarget;
            recyclerViewDays.scrollToPosition(0);
            recyclerViewDays.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerViewDays.smoothScrollToPosition(targetPosition);
                }
            }, 200);
        } else {
            recyclerViewDays.smoothScrollToPosition(0);
        }

        // Notes are only pushed once the notes part has loaded without error; until then the
        // refresh path of the selected-master observer fills them in.
        if (mNotesModel != null && !mNotesModel.isLoading() && !mNotesModel.isError()) {
            List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();
            for (int i = 0; i < monthNotesMigrated.size(); i++) {
                if (monthNotesMigrated.get(i).getId().equals(currentMonthYear)) {
                    dayMigratedAdapter.setNotes(monthNotesMigrated.get(i).getNotes(), masterIsOnline);
                    dayMigratedAdapter.setWeekends(monthNotesMigrated.get(i).getWeekends());
                    monthDocumentMissing = false;
                }
            }
            // When the loaded month list has no document for this month, one is created, so later
            // transactions that read or update it can find it.
            if (monthDocumentMissing) {
                createMonthYearDocument();
            }
        }
    }

    /**
     * Creates the month document for currentMonthYear when a fresh read says it is missing. The
     * read and the write are separate calls, not one transaction. On success the notes listener
     * receives the new document and refreshes the models; failures are only logged.
     */
    private void createMonthYearDocument() {
        DocumentReference documentReferenceMonthYear = firebaseFirestore.collection("masters").document(masterId).
                collection("database").document("notes").collection("notes").document(currentMonthYear);

        documentReferenceMonthYear.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            Log.d("FS", "monthYearDocument is exists");
                        } else {
                            Log.d("FS", "monthYearDocument not exists, create new");
                            // The new document starts with empty notes, master reminders, client
                            // reminders and weekends, plus the master id and a start-of-month
                            // value that Utils derives from the selected month.
                            MonthNotesMigrated monthNotesMigrated = new MonthNotesMigrated();
                            monthNotesMigrated.setId(currentMonthYear);
                            monthNotesMigrated.setNotes(new ArrayList<>());
                            monthNotesMigrated.setMasterReminders(new ArrayList<>());
                            monthNotesMigrated.setClientReminders(new ArrayList<>());
                            monthNotesMigrated.setWeekends(new ArrayList<>());
                            monthNotesMigrated.setMasterId(masterId);
                            monthNotesMigrated.setStartOfMonth(Utils.getStartOfMonthFromTimestampForOnlineMonthNotes(Utils.getTimestampFromZonedDateTime(zonedDateTimeSelectedMonth)));
                            documentReferenceMonthYear.set(monthNotesMigrated)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d("FS", "monthYearDocument created");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FS", "monthYearDocument create error: " + e.getMessage());
                                        }
                                    });
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "read monthYearDocument error: " + e.getMessage());
                    }
                });
    }

    /**
     * Writes the notes collected in copy mode to the month document of currentMonthYear in one
     * transaction. The transaction reads lastId from the notes document, gives the notes
     * consecutive A values, adds them with arrayUnion and raises lastId. With lastId 40 and three
     * notes, the notes get 41, 42 and 43 and lastId becomes 43.
     */
    private void copyScheduleMigrated() {
        // Nothing happens, and no loading circle shows, when copy mode ended with no day clicked.
        if (migratedNotesForCopySchedule.size() > 0) {
            showLoading();
            DocumentReference documentReferenceNotes = firebaseFirestore.collection("masters").document(masterId).
                    collection("database").document("notes");
            DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(masterId).
                    collection("database").document("notes").collection("notes").document(currentMonthYear);

            firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {
                        @Nullable
                        @Override
                        public Boolean apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                            // A missing notes document maps to null; then nothing is written and
                            // the function returns false, so the statistics stay unchanged.
                            NotesMigrated notesMigrated = transaction.get(documentReferenceNotes).toObject(NotesMigrated.class);
                            if (notesMigrated != null) {
                                int newId = notesMigrated.getLastId() + 1;
                                for (int i = 0; i < migratedNotesForCopySchedule.size(); i++) {
                                    NoteMigrated noteMigrated = migratedNotesForCopySchedule.get(i);
                                    noteMigrated.setA(newId + i);
                                }
                                int newLastId = newId + migratedNotesForCopySchedule.size() - 1;

                                // transaction.update needs the month document to exist; if it does
                                // not, the commit fails and the failure listener shows the error
                                // toast. toArray passes each note as a separate arrayUnion
                                // element.
                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(migratedNotesForCopySchedule.toArray()));
                                transaction.update(documentReferenceNotes, "lastId", newLastId);
                            }
                            return notesMigrated != null;
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean written) {
                            Log.d("FS", "Transaction success!");
                            // The function's return value tells whether the writes were queued;
                            // one read and two writes are counted only in that case.
                            if (written) {
                                int lastReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastReads + 1).apply();
                                int lastWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastWrites + 2).apply();
                            }
                            hideLoading();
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
        }
    }

/**
 * Moves the note captured in transfer mode to another day at its stored time. Before the
 * transaction it resolves reminder settings, push tokens, the owner checks and the service names
 * from cached models. The transaction then rereads the notes document and both month documents,
 * checks that the note still matches, and writes the note, the client's appointment and
 * notification, master and client reminders, an optional empty seat and the saloon notifications.
 */
private void transferNoteOnDay(int clickedNoteId, String clickedNoteTimeFrom, long clickedNoteTimestampFrom,
                               String clickedNoteDateFrom, String clickedNoteMonthYear, int clickedNoteClientId,
                               long newNoteTimestamp, String transferredNoteTime, String transferredNoteDateString,
                               String clickedNoteFirestoreClientId, boolean isDeleteEmptySeat,
                               List<Integer> clickedNoteServices, String clickedNoteClientName) {
    // showLoading posts the circle after a delay; both the success and the failure listener call
    // hideLoading and cancelTransferNoteState.
    showLoading();
    // Reset before the transaction because the success listener reads these fields. The
    // transaction function can run again when a read document changes before commit. The flags are
    // not reset between attempts; the counts are, at the start of each attempt.
    noteTransferChangeError = false;
    noteTransferIsExists = false;
    // The displayed master's reminder switch, reminder time and time zone are copied into fields
    // for the transaction. If the master is not in the list, the values from the previous transfer
    // remain.
    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
            masterIsReminders = mSaloonMastersModel.getSaloonMasters().get(i).isReminders();
            masterRemindersTime = mSaloonMastersModel.getSaloonMasters().get(i).getRemindersTime();
            masterTimeZone = mSaloonMastersModel.getSaloonMasters().get(i).getTimeZone();
        }
    }
    // Editor means the signed-in master and holder means the displayed master. The saloon owner
    // gets an extra notification only when neither of them is the owner.
    final boolean isCurrentMasterEditor = mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId());
    final boolean isCurrentMasterMaster = masterId.equals(mSaloonModel.getSaloon().getOwnerId());

    String fcmToken = "";
    boolean isAndroid = false;
    String saloonFcmToken = "";
    boolean isSaloonAndroid = false;
    // One pass finds the push token and platform flag of both the displayed master and the saloon
    // owner; when the displayed master is the owner, both pairs come from the same entry.
    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
            fcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
            isAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
        }
        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
            saloonFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
            isSaloonAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
        }
    }
    // Each selected service id is matched against the cached services by A, and each matching
    // service's B is appended followed by a newline. Two ids with one match each give two lines
    // ending in a newline, and ids without a match add nothing.
    StringBuilder noteServicesBuilder = new StringBuilder();
    if (clickedNoteServices.size() > 0) {
        for (int i = 0; i < clickedNoteServices.size(); i++) {
            for (int s = 0; s < mServicesModel.getServicesMigrated().getServices().size(); s++) {
                if (clickedNoteServices.get(i) == mServicesModel.getServicesMigrated().getServices().get(s).getA()) {
                    noteServicesBuilder.append(mServicesModel.getServicesMigrated().getServices().get(s).getB()).append("\n");
                }
            }
        }
    }
    final String noteServices = noteServicesBuilder.toString();


    // Holds lastId, which supplies the id of the empty seat left behind at the source slot.
    DocumentReference notesSettingsRef = firebaseFirestore.collection("masters").document(masterId)
            .collection("database").document("notes");

    // Source month document, keyed by clickedNoteMonthYear, holding notes, masterReminders and
    // clientReminders.
    DocumentReference monthNotesRef = firebaseFirestore.collection("masters").document(masterId)
            .collection("database").document("notes")
            .collection("notes").document(clickedNoteMonthYear);

    // Target month document. The moved note, a new master-reminder index entry and moved
    // client-reminder entries always land in the document named by currentMonthYear: when
    // clickedNoteMonthYear equals it, monthNotesRef points to the same path. So currentMonthYear
    // must already name the month document of transferredNoteDateString when this method is
    // called.
    DocumentReference monthTransferredNoteRef = firebaseFirestore.collection("masters").document(masterId)
            .collection("database").document("notes")
            .collection("notes").document(currentMonthYear);

    // Effectively final copies so the anonymous transaction function can capture them.
    final String finalFcmToken = fcmToken;
    final boolean finalIsAndroid = isAndroid;
    final String finalSaloonFcmToken = saloonFcmToken;
    final boolean finalIsSaloonAndroid = isSaloonAndroid;

    // The function returns nothing; its outcome reaches the success listener through
    // noteTransferIsExists, noteTransferChangeError, reads and writes.
    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
        @Override
        public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
            reads = 0;
            writes = 0;

            // Firestore transactions need all reads before any write. These three come first, and
            // each conditional read below, of the client and the reminder documents, also comes
            // before the first write on its path.
            DocumentSnapshot notesSnapshot = transaction.get(notesSettingsRef);
            DocumentSnapshot monthNotesSnapshot = transaction.get(monthNotesRef);
            DocumentSnapshot transferredMonthNotesSnapshot = transaction.get(monthTransferredNoteRef);
            // When source and target month are the same, monthNotesRef and monthTransferredNoteRef
            // name one document that is read twice into two separate objects. The writes below
            // pick one of the two references by comparing the month strings.
            MonthNotesMigrated monthNotes = monthNotesSnapshot.toObject(MonthNotesMigrated.class);
            MonthNotesMigrated transferredMonthNotes = transferredMonthNotesSnapshot.toObject(MonthNotesMigrated.class);
            NotesMigrated mNotesMigrated = notesSnapshot.toObject(NotesMigrated.class);
            reads = reads + 3;

            // If any of the three documents is missing, nothing is written and both flags stay
            // false, which the success listener reports with the note-not-exists dialog.
            if (monthNotes != null && transferredMonthNotes != null && mNotesMigrated != null) {

                // lastId plus one, used only for the empty seat at the old slot when
                // isDeleteEmptySeat is false.
                int newId = mNotesMigrated.getLastId() + 1;

                // Every note whose A equals the clicked note id is handled.
                for (int i = 0; i < monthNotes.getNotes().size(); i++) {
                    if (monthNotes.getNotes().get(i).getA() == clickedNoteId) {

                        // The stored note must still have the E, F, B, C and D values captured
                        // when transfer mode started; any difference only sets the change-error
                        // flag and writes nothing for this note.
                        if (monthNotes.getNotes().get(i).getE() == clickedNoteClientId &&
                                monthNotes.getNotes().get(i).getF().equals(clickedNoteFirestoreClientId) &&
                                monthNotes.getNotes().get(i).getB() == clickedNoteTimestampFrom &&
                                monthNotes.getNotes().get(i).getC().equals(clickedNoteTimeFrom) &&
                                monthNotes.getNotes().get(i).getD().equals(clickedNoteDateFrom)) {

                            // The note exactly as read. arrayRemove deletes stored elements equal
                            // to the value it is given, so the old note must be passed unchanged.
                            NoteMigrated lastNoteValue = monthNotes.getNotes().get(i);
                            // The moved copy keeps A and every other field and only takes the new
                            // B, C and D, so the note keeps its id across the move.
                            NoteMigrated updatedNote = new NoteMigrated();
                            updatedNote.setA(monthNotes.getNotes().get(i).getA());
                            updatedNote.setB(newNoteTimestamp);
                            updatedNote.setC(transferredNoteTime);
                            updatedNote.setD(transferredNoteDateString);
                            updatedNote.setE(monthNotes.getNotes().get(i).getE());
                            updatedNote.setF(monthNotes.getNotes().get(i).getF());
                            updatedNote.setG(monthNotes.getNotes().get(i).getG());
                            updatedNote.setH(monthNotes.getNotes().get(i).isH());
                            updatedNote.setI(monthNotes.getNotes().get(i).getI());
                            updatedNote.setJ(monthNotes.getNotes().get(i).getJ());
                            updatedNote.setK(monthNotes.getNotes().get(i).getK());
                            updatedNote.setL(monthNotes.getNotes().get(i).getL());
                            updatedNote.setM(monthNotes.getNotes().get(i).getM());
                            updatedNote.setN(monthNotes.getNotes().get(i).getN());

                            // Starts true for a note without a client document id. With an id it
                            // becomes true only after the client's matching appointment is found
                            // and rewritten; otherwise the old note stays in place and the
                            // change-error flag is set.
                            boolean movedNoteWritten = clickedNoteFirestoreClientId.length() == 0;
                            if (clickedNoteFirestoreClientId.length() > 0) {
                                DocumentReference clientRef = firebaseFirestore.collection("clients").document(clickedNoteFirestoreClientId);
                                DocumentSnapshot clientSnapshot = transaction.get(clientRef);
                                reads = reads + 1;
                                // A missing client document maps to null and leaves
                                // movedNoteWritten false.
                                FirestoreClient mFirestoreClient = clientSnapshot.toObject(FirestoreClient.class);
                                if (mFirestoreClient != null) {

                                    // The appointment must match the note id, this master and the
                                    // source timestamp, time and date.
                                    for (int c = 0; c < mFirestoreClient.getAppointments().size(); c++) {
                                        if (mFirestoreClient.getAppointments().get(c).getNoteId() == clickedNoteId &&
                                        mFirestoreClient.getAppointments().get(c).getMasterId().equals(masterId)
                                        && mFirestoreClient.getAppointments().get(c).getTimestamp() == clickedNoteTimestampFrom
                                                && mFirestoreClient.getAppointments().get(c).getTime().equals(clickedNoteTimeFrom)
                                                && mFirestoreClient.getAppointments().get(c).getDate().equals(clickedNoteDateFrom)) {

                                            // The stored appointment as read, kept for
                                            // arrayRemove.
                                            FirestoreAppointment lastAppointment = mFirestoreClient.getAppointments().get(c);

                                            FirestoreAppointment newAppointment = new FirestoreAppointment();
                                            newAppointment.setMasterId(mFirestoreClient.getAppointments().get(c).getMasterId());
                                            newAppointment.setNoteId(mFirestoreClient.getAppointments().get(c).getNoteId());
                                            newAppointment.setTimestamp(newNoteTimestamp);
                                            newAppointment.setTime(transferredNoteTime);
                                            newAppointment.setDate(transferredNoteDateString);

                                            // Set only when a new masters-reminders document is
                                            // created for the target day; the month document then
                                            // also gets an index entry pairing the target date
                                            // with this id.
                                            String newMasterReminderId = "";
                                            if (masterIsReminders) {

                                                // The month's master-reminder index is searched by
                                                // the source date. A matching entry's B is used as
                                                // the id of a masters-reminders document, and the
                                                // last match wins.
                                                String currentMasterReminderId = "";
                                                for (int o = 0; o < monthNotes.getMasterReminders().size(); o++) {

                                                    //dayOfNote equals reminderDay
                                                    if (monthNotes.getMasterReminders().get(o).getA().equals(clickedNoteDateFrom)) {
                                                        currentMasterReminderId = monthNotes.getMasterReminders().get(o).getB();
                                                    }
                                                }
                                                if (currentMasterReminderId.length() > 0) {
                                                    DocumentReference masterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                            .document(currentMasterReminderId);
                                                    DocumentSnapshot masterReminderDocumentSnapshot = transaction.get(masterReminderRef);
                                                    reads = reads + 1;
                                                    FirestoreMasterReminder mFirestoreMasterReminder = masterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);


                                                    // Utils.createRemind decides whether the target date
                                                    // and time get a master reminder. If it returns
                                                    // false, nothing is added on the target side and
                                                    // only the source reminder is updated.
                                                    if (Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime)) {
                                                        //ADD BELL FOR NEW NOTE
                                                        String transferredNoteReminderId = "";
                                                        // The target month's index decides whether a
                                                        // reminder document for the target date already
                                                        // exists.
                                                        for (int d = 0; d < transferredMonthNotes.getMasterReminders().size(); d++) {

                                                            //dayOfNote equals reminderDay
                                                            if (transferredMonthNotes.getMasterReminders().get(d).getA().equals(transferredNoteDateString)) {
                                                                transferredNoteReminderId = transferredMonthNotes.getMasterReminders().get(d).getB();
                                                            }
                                                        }
                                                        if (transferredNoteReminderId.length() > 0) {
                                                            DocumentReference transferredMasterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                                    .document(transferredNoteReminderId);
                                                            DocumentSnapshot transferredMasterReminderDocumentSnapshot = transaction.get(transferredMasterReminderRef);
                                                            reads = reads + 1;
                                                            FirestoreMasterReminder transferredFirestoreMasterReminder = transferredMasterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);
                                                            if (transferredFirestoreMasterReminder != null) {

                                                                // The note is appended with its new time, and the
                                                                // reminder's time becomes the first entry after a
                                                                // case-insensitive ascending sort, so times 14:00
                                                                // and 09:30 give 09:30.
                                                                List<FirestoreReminderNote> transferredMasterReminderNotes = transferredFirestoreMasterReminder.getNotes();
                                                                transferredMasterReminderNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), transferredNoteTime));

                                                                List<String> transferredNoteReminderNoteTimes = new ArrayList<>();
                                                                for (int p = 0; p < transferredMasterReminderNotes.size(); p++) {
                                                                    transferredNoteReminderNoteTimes.add(transferredMasterReminderNotes.get(p).getTime());
                                                                }
                                                                transferredNoteReminderNoteTimes.sort(new Comparator<String>() {
                                                                    @Override
                                                                    public int compare(String lhs, String rhs) {
                                                                        return lhs.compareToIgnoreCase(rhs);
                                                                    }
                                                                });
                                                                String transferredNoteReminderLatestTime = transferredNoteReminderNoteTimes.get(0);
                                                                writes = writes + 1;
                                                                transaction.update(transferredMasterReminderRef,
                                                                        "notes", transferredMasterReminderNotes,
                                                                        "time", transferredNoteReminderLatestTime,
                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(transferredNoteReminderLatestTime, transferredNoteDateString,
                                                                                masterTimeZone, masterRemindersTime));
                                                            }
                                                        } else {
                                                            // No reminder exists yet for the target date. A new
                                                            // document id is generated on the client with
                                                            // document(), and the new reminder holds only this
                                                            // note.
                                                            DocumentReference newReminderRef = firebaseFirestore.collection("masters-reminders").document();
                                                            List<FirestoreReminderNote> firestoreReminderNotesTransferred = new ArrayList<>();
                                                            FirestoreReminderNote newReminderNoteTransferred = new FirestoreReminderNote();
                                                            newReminderNoteTransferred.setNoteId(monthNotes.getNotes().get(i).getA());
                                                            newReminderNoteTransferred.setTime(transferredNoteTime);
                                                            firestoreReminderNotesTransferred.add(newReminderNoteTransferred);
                                                            FirestoreMasterReminder firestoreMasterReminderTransferred = new FirestoreMasterReminder();
                                                            firestoreMasterReminderTransferred.setId(newReminderRef.getId());
                                                            firestoreMasterReminderTransferred.setMasterId(masterId);
                                                            firestoreMasterReminderTransferred.setTime(transferredNoteTime);
                                                            firestoreMasterReminderTransferred.setDate(transferredNoteDateString);
                                                            firestoreMasterReminderTransferred.setTimestamp(Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime));
                                                            firestoreMasterReminderTransferred.setNotes(firestoreReminderNotesTransferred);
                                                            newMasterReminderId = newReminderRef.getId();
                                                            transaction.set(newReminderRef, firestoreMasterReminderTransferred);
                                                            writes = writes + 1;
                                                        }
                                                    } else {
                                                        Log.d("FS", "to late for remind");
                                                    }


                                                    // Removes the note from the source day's reminder.
                                                    // If other notes remain, time and timestamp are
                                                    // recomputed from the earliest-sorting remaining
                                                    // time; if none remain, the reminder document is
                                                    // deleted and its index entry removed from the
                                                    // source month document.
                                                    if (mFirestoreMasterReminder != null) {

                                                        List<FirestoreReminderNote> firestoreReminderNotes = mFirestoreMasterReminder.getNotes();
                                                        FirestoreReminderNote reminderNote = null;
                                                        for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                            if (firestoreReminderNotes.get(j).getNoteId() == clickedNoteId) {
                                                                reminderNote = firestoreReminderNotes.get(j);
                                                            }
                                                        }
                                                        if (reminderNote != null) {
                                                            firestoreReminderNotes.remove(reminderNote);
                                                        }

                                                        if (firestoreReminderNotes.size() > 0) {

                                                            //reminder to database (notes remaining) 1 write
                                                            List<String> reminderNoteTimes = new ArrayList<>();
                                                            for (int n = 0; n < firestoreReminderNotes.size(); n++) {
                                                                reminderNoteTimes.add(firestoreReminderNotes.get(n).getTime());
                                                            }
                                                            reminderNoteTimes.sort(new Comparator<String>() {
                                                                @Override
                                                                public int compare(String lhs, String rhs) {
                                                                    return lhs.compareToIgnoreCase(rhs);
                                                                }
                                                            });
                                                            String latestTimeInReminder = reminderNoteTimes.get(0);
                                                            writes = writes + 1;
                                                            transaction.update(masterReminderRef, "notes", firestoreReminderNotes,
                                                                    "time", latestTimeInReminder,
                                                                    "timestamp", Utils.getFirestoreRemindersTimestamp(latestTimeInReminder, clickedNoteDateFrom,
                                                                            masterTimeZone, masterRemindersTime));

                                                        } else {
                                                            // arrayRemove needs the index entry as stored, so
                                                            // the entry taken from the month document read above
                                                            // is passed.
                                                            transaction.delete(masterReminderRef);
                                                            List<MasterReminderMigrated> masterReminders = monthNotes.getMasterReminders();
                                                            for (int l = 0; l < masterReminders.size(); l++) {
                                                                if (masterReminders.get(l).getA().equals(clickedNoteDateFrom)) {
                                                                    writes = writes + 1;
                                                                    transaction.update(monthNotesRef, "masterReminders", FieldValue.arrayRemove(masterReminders.get(l)));
                                                                }
                                                            }
                                                        }
                                                    }

                                                } else {
                                                    // No reminder document existed for the source date,
                                                    // so only the target side is handled, with the same
                                                    // create-or-append steps as above.
                                                    if (Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime)) {
                                                        //ADD BELL FOR NEW NOTE
                                                        String transferredNoteReminderId = "";
                                                        for (int d = 0; d < transferredMonthNotes.getMasterReminders().size(); d++) {

                                                            //dayOfNote equals reminderDay
                                                            if (transferredMonthNotes.getMasterReminders().get(d).getA().equals(transferredNoteDateString)) {
                                                                transferredNoteReminderId = transferredMonthNotes.getMasterReminders().get(d).getB();
                                                            }
                                                        }
                                                        if (transferredNoteReminderId.length() > 0) {
                                                            DocumentReference transferredMasterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                                    .document(transferredNoteReminderId);
                                                            DocumentSnapshot transferredMasterReminderDocumentSnapshot = transaction.get(transferredMasterReminderRef);
                                                            reads = reads + 1;
                                                            FirestoreMasterReminder transferredFirestoreMasterReminder = transferredMasterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);
                                                            if (transferredFirestoreMasterReminder != null) {

                                                                List<FirestoreReminderNote> transferredMasterReminderNotes = transferredFirestoreMasterReminder.getNotes();
                                                                transferredMasterReminderNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), transferredNoteTime));

                                                                List<String> transferredNoteReminderNoteTimes = new ArrayList<>();
                                                                for (int p = 0; p < transferredMasterReminderNotes.size(); p++) {
                                                                    transferredNoteReminderNoteTimes.add(transferredMasterReminderNotes.get(p).getTime());
                                                                }
                                                                transferredNoteReminderNoteTimes.sort(new Comparator<String>() {
                                                                    @Override
                                                                    public int compare(String lhs, String rhs) {
                                                                        return lhs.compareToIgnoreCase(rhs);
                                                                    }
                                                                });
                                                                String transferredNoteReminderLatestTime = transferredNoteReminderNoteTimes.get(0);
                                                                writes = writes + 1;
                                                                transaction.update(transferredMasterReminderRef,
                                                                        "notes", transferredMasterReminderNotes,
                                                                        "time", transferredNoteReminderLatestTime,
                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(transferredNoteReminderLatestTime, transferredNoteDateString,
                                                                                masterTimeZone, masterRemindersTime));
                                                            }
                                                        } else {
                                                            DocumentReference newReminderRef = firebaseFirestore.collection("masters-reminders").document();
                                                            List<FirestoreReminderNote> firestoreReminderNotesTransferred = new ArrayList<>();
                                                            FirestoreReminderNote newReminderNoteTransferred = new FirestoreReminderNote();
                                                            newReminderNoteTransferred.setNoteId(monthNotes.getNotes().get(i).getA());
                                                            newReminderNoteTransferred.setTime(transferredNoteTime);
                                                            firestoreReminderNotesTransferred.add(newReminderNoteTransferred);
                                                            FirestoreMasterReminder firestoreMasterReminderTransferred = new FirestoreMasterReminder();
                                                            firestoreMasterReminderTransferred.setId(newReminderRef.getId());
                                                            firestoreMasterReminderTransferred.setMasterId(masterId);
                                                            firestoreMasterReminderTransferred.setTime(transferredNoteTime);
                                                            firestoreMasterReminderTransferred.setDate(transferredNoteDateString);
                                                            firestoreMasterReminderTransferred.setTimestamp(Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime));
                                                            firestoreMasterReminderTransferred.setNotes(firestoreReminderNotesTransferred);
                                                            newMasterReminderId = newReminderRef.getId();
                                                            transaction.set(newReminderRef, firestoreMasterReminderTransferred);
                                                            writes = writes + 1;
                                                        }
                                                    } else {
                                                        Log.d("FS", "to late for remind");
                                                    }
                                                }
                                            }
                                            // The moved note and, when a reminder was just
                                            // created, its index entry are added in one update to
                                            // the target month document.
                                            if (newMasterReminderId.length() > 0) {

                                                //write work notes with new notes and reminders to database 1 write



                                                MasterReminderMigrated newMasterReminderMigrated = new MasterReminderMigrated();
                                                newMasterReminderMigrated.setA(transferredNoteDateString);
                                                newMasterReminderMigrated.setB(newMasterReminderId);

                                                // With equal month strings monthNotesRef already
                                                // points at the target month, so either reference
                                                // reaches the same document.
                                                if (clickedNoteMonthYear.equals(currentMonthYear)) {
                                                    writes = writes + 1;
                                                    transaction.update(monthNotesRef,
                                                                    "notes", FieldValue.arrayUnion(updatedNote),
                                                                    "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                                                } else {
                                                    writes = writes + 1;
                                                    transaction.update(monthTransferredNoteRef,
                                                                    "notes", FieldValue.arrayUnion(updatedNote),
                                                                    "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                                                }
                                            } else {
                                                //WITHOUT REMINDER
                                                if (clickedNoteMonthYear.equals(currentMonthYear)) {
                                                    writes = writes + 1;
                                                    transaction.update(monthNotesRef,"notes", FieldValue.arrayUnion(updatedNote));
                                                } else {
                                                    writes = writes + 1;
                                                    transaction.update(monthTransferredNoteRef,"notes", FieldValue.arrayUnion(updatedNote));
                                                }
                                            }

                                            // From here on the note counts as moved, and the old
                                            // note is removed further down.
                                            movedNoteWritten = true;
                                            //write
                                            transaction.update(clientRef, "appointments", FieldValue.arrayRemove(lastAppointment));
                                            //write
                                            transaction.update(clientRef, "appointments", FieldValue.arrayUnion(newAppointment));
                                            //new client notification 1 write
                                            DocumentReference newClientNotificationRef = firebaseFirestore.collection("clients")
                                                    .document(clickedNoteFirestoreClientId)
                                                    .collection("fcm").document();
                                            // The client gets a notification document of type
                                            // transfer with the old and new time and date, stored
                                            // under that client's fcm subcollection.
                                            FirestoreClientNotification mFirestoreClientNotification = new FirestoreClientNotification();
                                            mFirestoreClientNotification.setType("transfer");
                                            mFirestoreClientNotification.setId(newClientNotificationRef.getId());
                                            mFirestoreClientNotification.setMasterName(masterName);
                                            mFirestoreClientNotification.setTimeFrom(clickedNoteTimeFrom);
                                            mFirestoreClientNotification.setTimeTo(transferredNoteTime);
                                            mFirestoreClientNotification.setDateFrom(clickedNoteDateFrom);
                                            mFirestoreClientNotification.setDateTo(transferredNoteDateString);
                                            transaction.set(newClientNotificationRef, mFirestoreClientNotification);
                                            // Counts three writes: removing the old appointment,
                                            // adding the new one, and the client notification.
                                            writes = writes + 3;




                                            // Client reminders of the note are found by A equal to
                                            // the clicked note id. B and C each hold a document id
                                            // in one of two reminder collections, and an empty id
                                            // means that reminder does not exist. Each existing
                                            // one is deleted when Utils.createRemind returns false
                                            // for the new time; otherwise its timestamp and time
                                            // are moved.
                                            if (monthNotes.getClientReminders().size() > 0) {

                                                for (int u = 0; u < monthNotes.getClientReminders().size(); u++) {
                                                    if (monthNotes.getClientReminders().get(u).getA() == clickedNoteId) {
                                                        boolean deletedShortReminderDocument = false;
                                                        boolean deletedLongReminderDocument = false;
                                                        //short remind document -------------------------------------------------------------------------------------------------
                                                        if (monthNotes.getClientReminders().get(u).getB().length() > 0) {

                                                            DocumentReference clientRemindersRefShort = firebaseFirestore.collection("clients-reminders-2")
                                                                    .document(monthNotes.getClientReminders().get(u).getB());

                                                            if (!Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, 120)) {
                                                                transaction.delete(clientRemindersRefShort);
                                                                deletedShortReminderDocument = true;
                                                            } else {
                                                                //write
                                                                writes = writes + 1;
                                                                transaction.update(clientRemindersRefShort, "timestamp",
                                                                        Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, 120),
                                                                        "time", transferredNoteTime);
                                                            }
                                                        }
                                                        //long remind document -------------------------------------------------------------------------------------------------
                                                        if (monthNotes.getClientReminders().get(u).getC().length() > 0) {

                                                            DocumentReference clientRemindersRefLong = firebaseFirestore.collection("clients-reminders-26")
                                                                    .document(monthNotes.getClientReminders().get(u).getC());


                                                            if (!Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, 1560)) {
                                                                transaction.delete(clientRemindersRefLong);
                                                                deletedLongReminderDocument = true;
                                                            } else {
                                                                transaction.update(clientRemindersRefLong, "timestamp",
                                                                        Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, 1560),
                                                                        "time", transferredNoteTime);
                                                                //write
                                                                writes = writes + 1;
                                                            }
                                                        }
                                                        //only the short reminder document was deleted
                                                        if (deletedShortReminderDocument && !deletedLongReminderDocument) {
                                                            // The index entry is replaced rather than edited:
                                                            // the old entry is removed from the source month and
                                                            // a copy with B cleared and C kept is added to the
                                                            // target month.
                                                            ClientReminderMigrated lastClientReminderMigrated = monthNotes.getClientReminders().get(u);
                                                            ClientReminderMigrated newClientReminderMigrated = new ClientReminderMigrated();

                                                            newClientReminderMigrated.setA(monthNotes.getClientReminders().get(u).getA());
                                                            newClientReminderMigrated.setB("");
                                                            newClientReminderMigrated.setC(monthNotes.getClientReminders().get(u).getC());
                                                            writes = writes + 1;
                                                            transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayRemove(lastClientReminderMigrated));

                                                            if (clickedNoteMonthYear.equals(currentMonthYear)) {
                                                                writes = writes + 1;
                                                                transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                            } else {
                                                                writes = writes + 1;
                                                                transaction.update(monthTransferredNoteRef, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                            }



                                                            Log.d("FS", "reminder document id changed 2");
                                                        }
                                                        else if (!deletedShortReminderDocument && deletedLongReminderDocument) {
                                                            // Mirror case: the copy clears C and keeps B.
                                                            ClientReminderMigrated lastClientReminderMigrated = monthNotes.getClientReminders().get(u);
                                                            ClientReminderMigrated newClientReminderMigrated = new ClientReminderMigrated();
                                                            newClientReminderMigrated.setA(monthNotes.getClientReminders().get(u).getA());
                                                            newClientReminderMigrated.setB(monthNotes.getClientReminders().get(u).getB());
                                                            newClientReminderMigrated.setC("");
                                                            writes = writes + 1;
                                                            transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayRemove(lastClientReminderMigrated));

                                                            if (clickedNoteMonthYear.equals(currentMonthYear)) {
                                                                writes = writes + 1;
                                                                transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                            } else {
                                                                writes = writes + 1;
                                                                transaction.update(monthTransferredNoteRef, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                            }
                                                            Log.d("FS", "reminder document id changed 26");

                                                        } else if (deletedShortReminderDocument && deletedLongReminderDocument) {
                                                            //both reminder documents deleted
                                                            writes = writes + 1;
                                                            // Both reminder documents were deleted, so the index
                                                            // entry is only removed from the source month.
                                                            transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayRemove(monthNotes.getClientReminders().get(u)));
                                                            Log.d("FS", "reminder document id deleted");
                                                        } else {
                                                            //nothing was deleted, move the reminder to the target month if needed
                                                            if (!clickedNoteMonthYear.equals(currentMonthYear)) {
                                                                // Neither reminder document was deleted; the
                                                                // unchanged index entry only has to follow the note
                                                                // when it moves to another month.
                                                                writes = writes + 2;
                                                                transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayRemove(monthNotes.getClientReminders().get(u)));
                                                                transaction.update(monthTransferredNoteRef, "clientReminders", FieldValue.arrayUnion(monthNotes.getClientReminders().get(u)));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                //reminder -----------------------------------------------------------------------------------
                                String newMasterReminderId = "";
                                // Note without a client document id: the same master-reminder
                                // steps run, with no appointment, client notification or client
                                // reminder changes.
                                if (masterIsReminders) {

                                    String currentMasterReminderId = "";
                                    for (int o = 0; o < monthNotes.getMasterReminders().size(); o++) {

                                        //dayOfNote equals reminderDay
                                        if (monthNotes.getMasterReminders().get(o).getA().equals(clickedNoteDateFrom)) {
                                            currentMasterReminderId = monthNotes.getMasterReminders().get(o).getB();
                                        }
                                    }
                                    if (currentMasterReminderId.length() > 0) {
                                        DocumentReference masterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                .document(currentMasterReminderId);
                                        DocumentSnapshot masterReminderDocumentSnapshot = transaction.get(masterReminderRef);
                                        reads = reads + 1;
                                        FirestoreMasterReminder mFirestoreMasterReminder = masterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);


                                        if (Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime)) {

                                            //ADD BELL FOR NEW NOTE
                                            String transferredNoteReminderId = "";
                                            for (int d = 0; d < transferredMonthNotes.getMasterReminders().size(); d++) {

                                                //dayOfNote equals reminderDay
                                                if (transferredMonthNotes.getMasterReminders().get(d).getA().equals(transferredNoteDateString)) {
                                                    transferredNoteReminderId = transferredMonthNotes.getMasterReminders().get(d).getB();
                                                }
                                            }
                                            if (transferredNoteReminderId.length() > 0) {
                                                DocumentReference transferredMasterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                        .document(transferredNoteReminderId);
                                                DocumentSnapshot transferredMasterReminderDocumentSnapshot = transaction.get(transferredMasterReminderRef);
                                                reads = reads + 1;
                                                FirestoreMasterReminder transferredFirestoreMasterReminder = transferredMasterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);
                                                if (transferredFirestoreMasterReminder != null) {

                                                    List<FirestoreReminderNote> transferredMasterReminderNotes = transferredFirestoreMasterReminder.getNotes();
                                                    transferredMasterReminderNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), transferredNoteTime));

                                                    List<String> transferredNoteReminderNoteTimes = new ArrayList<>();
                                                    for (int p = 0; p < transferredMasterReminderNotes.size(); p++) {
                                                        transferredNoteReminderNoteTimes.add(transferredMasterReminderNotes.get(p).getTime());
                                                    }
                                                    transferredNoteReminderNoteTimes.sort(new Comparator<String>() {
                                                        @Override
                                                        public int compare(String lhs, String rhs) {
                                                            return lhs.compareToIgnoreCase(rhs);
                                                        }
                                                    });
                                                    String transferredNoteReminderLatestTime = transferredNoteReminderNoteTimes.get(0);
                                                    writes = writes + 1;
                                                    transaction.update(transferredMasterReminderRef,
                                                            "notes", transferredMasterReminderNotes,
                                                            "time", transferredNoteReminderLatestTime,
                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(transferredNoteReminderLatestTime, transferredNoteDateString,
                                                                    masterTimeZone, masterRemindersTime));
                                                }
                                            } else {
                                                DocumentReference newReminderRef = firebaseFirestore.collection("masters-reminders").document();
                                                List<FirestoreReminderNote> firestoreReminderNotesTransferred = new ArrayList<>();
                                                FirestoreReminderNote newReminderNoteTransferred = new FirestoreReminderNote();
                                                newReminderNoteTransferred.setNoteId(monthNotes.getNotes().get(i).getA());
                                                newReminderNoteTransferred.setTime(transferredNoteTime);
                                                firestoreReminderNotesTransferred.add(newReminderNoteTransferred);
                                                FirestoreMasterReminder firestoreMasterReminderTransferred = new FirestoreMasterReminder();
                                                firestoreMasterReminderTransferred.setId(newReminderRef.getId());
                                                firestoreMasterReminderTransferred.setMasterId(masterId);
                                                firestoreMasterReminderTransferred.setTime(transferredNoteTime);
                                                firestoreMasterReminderTransferred.setDate(transferredNoteDateString);
                                                firestoreMasterReminderTransferred.setTimestamp(Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime));
                                                firestoreMasterReminderTransferred.setNotes(firestoreReminderNotesTransferred);
                                                newMasterReminderId = newReminderRef.getId();
                                                transaction.set(newReminderRef, firestoreMasterReminderTransferred);
                                                writes = writes + 1;
                                            }
                                        } else {
                                            Log.d("FS", "to late for remind");
                                        }

                                        if (mFirestoreMasterReminder != null) {

                                            List<FirestoreReminderNote> firestoreReminderNotes = mFirestoreMasterReminder.getNotes();
                                            FirestoreReminderNote reminderNote = null;
                                            for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                if (firestoreReminderNotes.get(j).getNoteId() == clickedNoteId) {
                                                    reminderNote = firestoreReminderNotes.get(j);
                                                }
                                            }
                                            if (reminderNote != null) {
                                                firestoreReminderNotes.remove(reminderNote);
                                            }

                                            if (firestoreReminderNotes.size() > 0) {

                                                //reminder to database (notes remaining) 1 write
                                                List<String> reminderNoteTimes = new ArrayList<>();
                                                for (int n = 0; n < firestoreReminderNotes.size(); n++) {
                                                    reminderNoteTimes.add(firestoreReminderNotes.get(n).getTime());
                                                }
                                                reminderNoteTimes.sort(new Comparator<String>() {
                                                    @Override
                                                    public int compare(String lhs, String rhs) {
                                                        return lhs.compareToIgnoreCase(rhs);
                                                    }
                                                });
                                                String latestTimeInReminder = reminderNoteTimes.get(0);
                                                writes = writes + 1;
                                                transaction.update(masterReminderRef, "notes", firestoreReminderNotes,
                                                        "time", latestTimeInReminder,
                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(latestTimeInReminder, clickedNoteDateFrom,
                                                                masterTimeZone, masterRemindersTime));

                                            } else {
                                                transaction.delete(masterReminderRef);
                                                List<MasterReminderMigrated> masterReminders = monthNotes.getMasterReminders();
                                                for (int l = 0; l < masterReminders.size(); l++) {
                                                    if (masterReminders.get(l).getA().equals(clickedNoteDateFrom)) {
                                                        writes = writes + 1;
                                                        transaction.update(monthNotesRef, "masterReminders", FieldValue.arrayRemove(masterReminders.get(l)));
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (Utils.createRemind(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime)) {
                                            //ADD BELL FOR NEW NOTE
                                            String transferredNoteReminderId = "";
                                            for (int d = 0; d < transferredMonthNotes.getMasterReminders().size(); d++) {

                                                //dayOfNote equals reminderDay
                                                if (transferredMonthNotes.getMasterReminders().get(d).getA().equals(transferredNoteDateString)) {
                                                    transferredNoteReminderId = transferredMonthNotes.getMasterReminders().get(d).getB();
                                                }
                                            }
                                            if (transferredNoteReminderId.length() > 0) {
                                                DocumentReference transferredMasterReminderRef = firebaseFirestore.collection("masters-reminders")
                                                        .document(transferredNoteReminderId);
                                                DocumentSnapshot transferredMasterReminderDocumentSnapshot = transaction.get(transferredMasterReminderRef);
                                                reads = reads + 1;
                                                FirestoreMasterReminder transferredFirestoreMasterReminder = transferredMasterReminderDocumentSnapshot.toObject(FirestoreMasterReminder.class);
                                                if (transferredFirestoreMasterReminder != null) {

                                                    List<FirestoreReminderNote> transferredMasterReminderNotes = transferredFirestoreMasterReminder.getNotes();
                                                    transferredMasterReminderNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), transferredNoteTime));

                                                    List<String> transferredNoteReminderNoteTimes = new ArrayList<>();
                                                    for (int p = 0; p < transferredMasterReminderNotes.size(); p++) {
                                                        transferredNoteReminderNoteTimes.add(transferredMasterReminderNotes.get(p).getTime());
                                                    }
                                                    transferredNoteReminderNoteTimes.sort(new Comparator<String>() {
                                                        @Override
                                                        public int compare(String lhs, String rhs) {
                                                            return lhs.compareToIgnoreCase(rhs);
                                                        }
                                                    });
                                                    String transferredNoteReminderLatestTime = transferredNoteReminderNoteTimes.get(0);
                                                    writes = writes + 1;
                                                    transaction.update(transferredMasterReminderRef,
                                                            "notes", transferredMasterReminderNotes,
                                                            "time", transferredNoteReminderLatestTime,
                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(transferredNoteReminderLatestTime, transferredNoteDateString,
                                                                    masterTimeZone, masterRemindersTime));
                                                }
                                            } else {
                                                DocumentReference newReminderRef = firebaseFirestore.collection("masters-reminders").document();
                                                List<FirestoreReminderNote> firestoreReminderNotesTransferred = new ArrayList<>();
                                                FirestoreReminderNote newReminderNoteTransferred = new FirestoreReminderNote();
                                                newReminderNoteTransferred.setNoteId(monthNotes.getNotes().get(i).getA());
                                                newReminderNoteTransferred.setTime(transferredNoteTime);
                                                firestoreReminderNotesTransferred.add(newReminderNoteTransferred);
                                                FirestoreMasterReminder firestoreMasterReminderTransferred = new FirestoreMasterReminder();
                                                firestoreMasterReminderTransferred.setId(newReminderRef.getId());
                                                firestoreMasterReminderTransferred.setMasterId(masterId);
                                                firestoreMasterReminderTransferred.setTime(transferredNoteTime);
                                                firestoreMasterReminderTransferred.setDate(transferredNoteDateString);
                                                firestoreMasterReminderTransferred.setTimestamp(Utils.getFirestoreRemindersTimestamp(transferredNoteTime, transferredNoteDateString, masterTimeZone, masterRemindersTime));
                                                firestoreMasterReminderTransferred.setNotes(firestoreReminderNotesTransferred);
                                                newMasterReminderId = newReminderRef.getId();
                                                transaction.set(newReminderRef, firestoreMasterReminderTransferred);
                                                writes = writes + 1;
                                            }
                                        } else {
                                            Log.d("FS", "to late for remind");
                                        }
                                    }
                                }


                                // Writes the moved note to the target month, together with a new
                                // reminder index entry when one was created above.
                                if (newMasterReminderId.length() > 0) {

                                    //write work notes with new notes and reminders to database 1 write



                                    MasterReminderMigrated newMasterReminderMigrated = new MasterReminderMigrated();
                                    newMasterReminderMigrated.setA(transferredNoteDateString);
                                    newMasterReminderMigrated.setB(newMasterReminderId);

                                    if (clickedNoteMonthYear.equals(currentMonthYear)) {
                                        writes = writes + 1;
                                        transaction.update(monthNotesRef,
                                                "notes", FieldValue.arrayUnion(updatedNote),
                                                "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                                    } else {
                                        writes = writes + 1;
                                        transaction.update(monthTransferredNoteRef,
                                                "notes", FieldValue.arrayUnion(updatedNote),
                                                "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                                    }
                                } else {
                                    //WITHOUT REMINDER
                                    if (clickedNoteMonthYear.equals(currentMonthYear)) {
                                        writes = writes + 1;
                                        transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(updatedNote));
                                    } else {
                                        writes = writes + 1;
                                        transaction.update(monthTransferredNoteRef, "notes", FieldValue.arrayUnion(updatedNote));
                                    }
                                }
                            }
                            if (movedNoteWritten) {
                            //delete
                            transaction.update(monthNotesRef, "notes", FieldValue.arrayRemove(lastNoteValue));
                            // The old note has just been removed from the source month by value.
                            writes = writes + 1;
                            // Unless the empty seat is to be dropped, an empty note with lastId
                            // plus one takes the old slot, keeping its B, C, D and H, and lastId
                            // is raised to that id within the same transaction.
                            if (!isDeleteEmptySeat) {
                                NoteMigrated updatedEmptyNote = new NoteMigrated();
                                updatedEmptyNote.setA(newId);
                                updatedEmptyNote.setB(monthNotes.getNotes().get(i).getB());
                                updatedEmptyNote.setC(monthNotes.getNotes().get(i).getC());
                                updatedEmptyNote.setD(monthNotes.getNotes().get(i).getD());
                                updatedEmptyNote.setE(0);
                                updatedEmptyNote.setF("");
                                updatedEmptyNote.setG("");
                                updatedEmptyNote.setH(monthNotes.getNotes().get(i).isH());
                                updatedEmptyNote.setI("");
                                updatedEmptyNote.setJ("");
                                updatedEmptyNote.setK(0);
                                updatedEmptyNote.setL(0);
                                updatedEmptyNote.setM(0);
                                updatedEmptyNote.setN(0);
                                writes = writes + 2;
                                transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(updatedEmptyNote));
                                transaction.update(notesSettingsRef, "lastId", newId);
                            }
                            //fcm saloon notification for the selected master
                            DocumentReference newFcmRef = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                            // A saloon notification of type new_transfer_for_you goes to the
                            // displayed master's token with the editor, client, from and to values
                            // and the service names.
                            FirestoreSaloonNotification fn = new FirestoreSaloonNotification();
                            fn.setId(newFcmRef.getId());
                            fn.setSaloonId(mSaloonModel.getSaloon().getId());
                            fn.setType("new_transfer_for_you");
                            fn.setFcmToken(finalFcmToken);
                            fn.setAndroid(finalIsAndroid);
                            fn.setEditorName(mMasterModel.getName());
                            fn.setClientName(clickedNoteClientName);
                            fn.setTransferFromDate(clickedNoteDateFrom);
                            fn.setTransferFromTime(clickedNoteTimeFrom);
                            fn.setTransferToDate(transferredNoteDateString);
                            fn.setTransferToTime(transferredNoteTime);
                            fn.setNoteServices(noteServices);
                            transaction.set(newFcmRef, fn);
                            writes = writes + 1;
                            //notify the saloon owner when neither editor nor selected master is the owner
                            if (!isCurrentMasterEditor && !isCurrentMasterMaster) {

                                // The owner's notification of type new_transfer_in_master also
                                // carries the displayed master's name as holder.
                                DocumentReference newSaloonFcmRef = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                                FirestoreSaloonNotification saloonFn = new FirestoreSaloonNotification();
                                saloonFn.setId(newSaloonFcmRef.getId());
                                saloonFn.setSaloonId(mSaloonModel.getSaloon().getId());
                                saloonFn.setType("new_transfer_in_master");
                                saloonFn.setFcmToken(finalSaloonFcmToken);
                                saloonFn.setAndroid(finalIsSaloonAndroid);
                                saloonFn.setEditorName(mMasterModel.getName());
                                saloonFn.setHolderName(masterName);
                                saloonFn.setClientName(clickedNoteClientName);
                                saloonFn.setTransferFromDate(clickedNoteDateFrom);
                                saloonFn.setTransferFromTime(clickedNoteTimeFrom);
                                saloonFn.setTransferToDate(transferredNoteDateString);
                                saloonFn.setTransferToTime(transferredNoteTime);
                                saloonFn.setNoteServices(noteServices);
                                transaction.set(newSaloonFcmRef, saloonFn);
                                writes = writes + 1;
                            }
                            } else {
                                // No matching client document or appointment was found, so nothing
                                // was written for this note.
                                noteTransferChangeError = true;
                            }
                        }
                        else {
                            Log.d("FS", "ERROR: NOTE WAS CHANGED");
                            noteTransferChangeError = true;
                        }
                        Log.d("FS", "NOTE IS EXISTS");
                        // Set for every note found with the clicked id, even one that had changed,
                        // so the success listener shows the change dialog rather than the
                        // not-exists dialog.
                        noteTransferIsExists = true;
                    }
                }
            }
            return null;
        }
    }).addOnSuccessListener(new OnSuccessListener<Void>() {
        @Override
        public void onSuccess(Void aVoid) {
            // The success listener runs for every committed transaction, including runs that wrote
            // nothing; the two flags decide which dialog, if any, appears.
            Log.d("FS", "Transaction success!");
            hideLoading();
            // Transfer mode ends whether or not a note moved.
            cancelTransferNoteState();
            if (noteTransferIsExists) {
                if (noteTransferChangeError) {
                    noteTransferChangeError = false;
                    showAlertNoteChangeError();
                }
            } else {
                showAlertNoteNotExistsError();
            }
            // reads and writes hold the counts of the last run of the transaction function, and
            // those counts are added to the stored statistics.
            int editorReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", editorReads + reads).apply();
            int editorWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", editorWrites + writes).apply();
        }
    }).addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            Log.d("FS", "Transaction failure.", e);
            hideLoading();
            cancelTransferNoteState();
            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
        }
    });
}

    /**
     * Moves the captured note onto an existing empty note in the month on screen. It follows
     * transferNoteOnDay step by step, with two differences inside the transaction: the target note
     * noteIdSecond must still be an empty seat at the clicked timestamp, time and date, and it is
     * removed so that the moved note takes its place.
     */
    private void transferNoteOnNote(int noteIdFirst, String timeFrom, long timestampFrom,
                                    String dateFrom, String monthYearFrom, int clientIdFirst, long timestampTo, String timeTo, String dateTo,
                                    String clientFirestoreId, boolean deleteNoteTransfer, int noteIdSecond, List<Integer> selectedServicesIds,
                                    String clientName) {
        showLoading();

        // Both flags start false for this transfer and are only set inside the transaction
        // function.
        noteTransferChangeError = false;
        noteTransferIsExists = false;

        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                masterIsReminders = mSaloonMastersModel.getSaloonMasters().get(i).isReminders();
                masterRemindersTime = mSaloonMastersModel.getSaloonMasters().get(i).getRemindersTime();
                masterTimeZone = mSaloonMastersModel.getSaloonMasters().get(i).getTimeZone();
            }
        }

        // isEditor is true when the signed-in master owns the saloon, and isOwner when the
        // displayed master does; the owner notification is sent only when both are false.
        boolean isEditor = mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId());
        boolean isOwner = masterId.equals(mSaloonModel.getSaloon().getOwnerId());

        boolean masterFcmIsAndroid = false;
        boolean ownerFcmIsAndroid = false;

        String masterToken = "";
        String ownerToken = "";

        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                masterToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                masterFcmIsAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }

            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                ownerToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                ownerFcmIsAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
        }

        // Service names are joined with each one followed by a newline, for the saloon
        // notifications.
        StringBuilder serviceNames = new StringBuilder();

        if (selectedServicesIds.size() > 0) {
            for (int i = 0; i < selectedServicesIds.size(); i++) {
                for (int j = 0; j < mServicesModel.getServicesMigrated().getServices().size(); j++) {
                    if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(j).getA()) {
                        serviceNames.append(mServicesModel.getServicesMigrated().getServices().get(j).getB()).append("\n");
                    }
                }
            }
        }

        String selectedServices = serviceNames.toString();

        final DocumentReference documentReferenceNotes = firebaseFirestore.collection("masters")
                .document(masterId).collection("database").document("notes");
        // Source month document, named by the month captured when transfer mode started.
        final DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                .document(masterId).collection("database").document("notes")
                .collection("notes").document(monthYearFrom);
        // Target month document, named by the month on screen; the clicked empty note lives here.
        final DocumentReference documentReferenceMonthNotesTo = firebaseFirestore.collection("masters")
                .document(masterId).collection("database").document("notes")
                .collection("notes").document(currentMonthYear);

        final String finalMasterToken = masterToken;
        final boolean finalMasterFcmIsAndroid = masterFcmIsAndroid;

        final String finalOwnerToken = ownerToken;
        final boolean finalOwnerFcmIsAndroid = ownerFcmIsAndroid;

        final String finalSelectedServices = selectedServices;

        // Everything apply decides must come from the snapshots it reads itself. Firestore may run
        // apply again when a document it read changes before commit, and only the writes queued by
        // the last run are committed. The two flags are changed on every run. The counters restart
        // at zero on every run and reach the stored stats only in the success listener.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                reads = 0;
                writes = 0;
                // The notes document, the source month and the target month are read first; when
                // both months are equal, the same document is read twice.
                DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                DocumentSnapshot documentSnapshotFrom = transaction.get(documentReferenceMonthNotes);
                DocumentSnapshot documentSnapshotTo = transaction.get(documentReferenceMonthNotesTo);

                MonthNotesMigrated monthNotesFrom = documentSnapshotFrom.toObject(MonthNotesMigrated.class);
                MonthNotesMigrated monthNotesTo = documentSnapshotTo.toObject(MonthNotesMigrated.class);
                NotesMigrated notesMasterMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);

                reads += 3;

                // A missing document skips everything; both flags stay false and the not-exists
                // dialog follows.
                if (monthNotesFrom != null && monthNotesTo != null && notesMasterMigrated != null) {
                    // lastId plus one, given to the empty seat left at the source slot when
                    // deleteNoteTransfer is false.
                    int newNoteId = notesMasterMigrated.getLastId() + 1;

                    for (int i = 0; i < monthNotesFrom.getNotes().size(); i++) {
                        if (monthNotesFrom.getNotes().get(i).getA() == noteIdFirst) {

                            // The source note must still match the E, F, B, C and D values
                            // captured at the start of the transfer.
                            if (monthNotesFrom.getNotes().get(i).getE() == clientIdFirst
                                    && monthNotesFrom.getNotes().get(i).getF().equals(clientFirestoreId)
                                    && monthNotesFrom.getNotes().get(i).getB() == timestampFrom
                                    && monthNotesFrom.getNotes().get(i).getC().equals(timeFrom)
                                    && monthNotesFrom.getNotes().get(i).getD().equals(dateFrom)) {

                                // Only then is the target note looked up by noteIdSecond in the
                                // target month.
                                for (int j = 0; j < monthNotesTo.getNotes().size(); j++) {
                                    if (monthNotesTo.getNotes().get(j).getA() == noteIdSecond) {

                                        // The target must still be empty, with E 0 and empty F and
                                        // G, and must still match the clicked timestamp, time and
                                        // date; otherwise only the change-error flag is set.
                                        if (monthNotesTo.getNotes().get(j).getE() == 0
                                                && monthNotesTo.getNotes().get(j).getF().equals("")
                                                && monthNotesTo.getNotes().get(j).getG().equals("")
                                                && monthNotesTo.getNotes().get(j).getB() == timestampTo
                                                && monthNotesTo.getNotes().get(j).getC().equals(timeTo)
                                                && monthNotesTo.getNotes().get(j).getD().equals(dateTo)) {

                                            // Kept as read so arrayRemove can find the stored
                                            // source note.
                                            final NoteMigrated oldNoteData = monthNotesFrom.getNotes().get(i);

                                            // The moved note keeps its A and other fields and
                                            // takes the target's timestamp, time and date.
                                            NoteMigrated newNoteData = new NoteMigrated();
                                            newNoteData.setA(monthNotesFrom.getNotes().get(i).getA());
                                            newNoteData.setB(timestampTo);
                                            newNoteData.setC(timeTo);
                                            newNoteData.setD(dateTo);
                                            newNoteData.setE(monthNotesFrom.getNotes().get(i).getE());
                                            newNoteData.setF(monthNotesFrom.getNotes().get(i).getF());
                                            newNoteData.setG(monthNotesFrom.getNotes().get(i).getG());
                                            newNoteData.setH(monthNotesFrom.getNotes().get(i).isH());
                                            newNoteData.setI(monthNotesFrom.getNotes().get(i).getI());
                                            newNoteData.setJ(monthNotesFrom.getNotes().get(i).getJ());
                                            newNoteData.setK(monthNotesFrom.getNotes().get(i).getK());
                                            newNoteData.setL(monthNotesFrom.getNotes().get(i).getL());
                                            newNoteData.setM(monthNotesFrom.getNotes().get(i).getM());
                                            newNoteData.setN(monthNotesFrom.getNotes().get(i).getN());

                                            // True from the start when the note has no client
                                            // document; otherwise set only after the matching
                                            // appointment is rewritten.
                                            boolean movedNoteWritten = clientFirestoreId.length() == 0;
                                            if (clientFirestoreId.length() > 0) {
                                                final DocumentReference documentReferenceClient = firebaseFirestore.collection("clients")
                                                        .document(clientFirestoreId);
                                                DocumentSnapshot documentSnapshotClient = transaction.get(documentReferenceClient);

                                                reads += 1;

                                                FirestoreClient firestoreClient = documentSnapshotClient.toObject(FirestoreClient.class);

                                                if (firestoreClient != null) {
                                                    for (int k = 0; k < firestoreClient.getAppointments().size(); k++) {
                                                        if (firestoreClient.getAppointments().get(k).getNoteId() == noteIdFirst
                                                                && firestoreClient.getAppointments().get(k).getMasterId().equals(masterId)
                                                                && firestoreClient.getAppointments().get(k).getTimestamp() == timestampFrom
                                                                && firestoreClient.getAppointments().get(k).getTime().equals(timeFrom)
                                                                && firestoreClient.getAppointments().get(k).getDate().equals(dateFrom)) {

                                                            FirestoreAppointment oldAppointment = firestoreClient.getAppointments().get(k);

                                                            FirestoreAppointment newAppointment = new FirestoreAppointment();
                                                            newAppointment.setMasterId(firestoreClient.getAppointments().get(k).getMasterId());
                                                            newAppointment.setNoteId(firestoreClient.getAppointments().get(k).getNoteId());
                                                            newAppointment.setTimestamp(timestampTo);
                                                            newAppointment.setTime(timeTo);
                                                            newAppointment.setDate(dateTo);

                                                            // Id of a newly created target-day reminder, if any;
                                                            // it decides whether the month document also gets a
                                                            // reminder index entry.
                                                            String docId = "";

                                                            if (masterIsReminders) {
                                                                String oldReminderId = "";

                                                                for (int masterReminderCount = 0; masterReminderCount < monthNotesFrom.getMasterReminders().size(); masterReminderCount++) {
                                                                    if (monthNotesFrom.getMasterReminders().get(masterReminderCount).getA().equals(dateFrom)) {
                                                                        oldReminderId = monthNotesFrom.getMasterReminders().get(masterReminderCount).getB();
                                                                    }
                                                                }

                                                                if (oldReminderId.length() > 0) {
                                                                    DocumentReference documentReferenceReminder = firebaseFirestore.collection("masters-reminders")
                                                                            .document(oldReminderId);
                                                                    DocumentSnapshot documentSnapshotReminder = transaction.get(documentReferenceReminder);

                                                                    reads += 1;

                                                                    FirestoreMasterReminder firestoreMasterReminder = documentSnapshotReminder.toObject(FirestoreMasterReminder.class);

                                                                    // Target side first: the note is appended to the
                                                                    // target day's reminder, or a new reminder is
                                                                    // created, but only when Utils.createRemind allows
                                                                    // it. Then the source day's reminder loses the note,
                                                                    // or is deleted together with its index entry.
                                                                    if (Utils.createRemind(timeTo, dateTo, masterTimeZone, masterRemindersTime)) {
                                                                        String reminderId = "";

                                                                        for (int masterReminderCount = 0; masterReminderCount < monthNotesTo.getMasterReminders().size(); masterReminderCount++) {
                                                                            if (monthNotesTo.getMasterReminders().get(masterReminderCount).getA().equals(dateTo)) {
                                                                                reminderId = monthNotesTo.getMasterReminders().get(masterReminderCount).getB();
                                                                            }
                                                                        }

                                                                        if (reminderId.length() > 0) {
                                                                            DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                                    .document(reminderId);
                                                                            DocumentSnapshot documentSnapshotMasterReminder = transaction.get(docRefMasterReminder);

                                                                            reads += 1;

                                                                            FirestoreMasterReminder firestoreMasterReminderTo = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                                                            if (firestoreMasterReminderTo != null) {
                                                                                List<FirestoreReminderNote> notesList = firestoreMasterReminderTo.getNotes();
                                                                                notesList.add(new FirestoreReminderNote(monthNotesFrom.getNotes().get(i).getA(), timeTo));

                                                                                List<String> timeList = new ArrayList<>();

                                                                                for (int q = 0; q < notesList.size(); q++) {
                                                                                    final String timeForNewRemind = notesList.get(q).getTime();
                                                                                    timeList.add(timeForNewRemind);
                                                                                }

                                                                                timeList.sort(new Comparator<String>() {
                                                                                    @Override
                                                                                    public int compare(String s1, String s2) {
                                                                                        return s1.compareToIgnoreCase(s2);
                                                                                    }
                                                                                });

                                                                                // First time after an ascending case-insensitive
                                                                                // sort, so 10:15 and 08:45 give 08:45.
                                                                                final String finalTime = timeList.get(0);

                                                                                writes += 1;
                                                                                transaction.update(docRefMasterReminder,
                                                                                        "notes", notesList,
                                                                                        "time", finalTime,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateTo, masterTimeZone, masterRemindersTime));
                                                                            }
                                                                        } else {
                                                                            DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                                    .document();

                                                                            List<FirestoreReminderNote> notesList = new ArrayList<>();

                                                                            FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                                            firestoreReminderNote.setNoteId(monthNotesFrom.getNotes().get(i).getA());
                                                                            firestoreReminderNote.setTime(timeTo);

                                                                            notesList.add(firestoreReminderNote);

                                                                            FirestoreMasterReminder firestoreMasterReminderToCreate = new FirestoreMasterReminder();
                                                                            firestoreMasterReminderToCreate.setId(docRefMasterReminder.getId());
                                                                            firestoreMasterReminderToCreate.setMasterId(masterId);
                                                                            firestoreMasterReminderToCreate.setTime(timeTo);
                                                                            firestoreMasterReminderToCreate.setDate(dateTo);
                                                                            firestoreMasterReminderToCreate.setTimestamp(Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, masterRemindersTime));
                                                                            firestoreMasterReminderToCreate.setNotes(notesList);

                                                                            docId = docRefMasterReminder.getId();

                                                                            transaction.set(docRefMasterReminder, firestoreMasterReminderToCreate);

                                                                            writes += 1;
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "to late for remind");
                                                                    }

                                                                    if (firestoreMasterReminder != null) {
                                                                        List<FirestoreReminderNote> notesList = firestoreMasterReminder.getNotes();

                                                                        FirestoreReminderNote noteToDelete = null;

                                                                        for (int q = 0; q < notesList.size(); q++) {
                                                                            if (notesList.get(q).getNoteId() == noteIdFirst) {
                                                                                noteToDelete = notesList.get(q);
                                                                            }
                                                                        }

                                                                        if (noteToDelete != null) {
                                                                            notesList.remove(noteToDelete);
                                                                        }

                                                                        if (notesList.size() > 0) {
                                                                            List<String> timeList = new ArrayList<>();

                                                                            for (int q = 0; q < notesList.size(); q++) {
                                                                                final String timeForNewRemind = notesList.get(q).getTime();
                                                                                timeList.add(timeForNewRemind);
                                                                            }

                                                                            timeList.sort(new Comparator<String>() {
                                                                                @Override
                                                                                public int compare(String s1, String s2) {
                                                                                    return s1.compareToIgnoreCase(s2);
                                                                                }
                                                                            });

                                                                            final String finalTime = timeList.get(0);

                                                                            writes += 1;
                                                                            transaction.update(documentReferenceReminder,
                                                                                    "notes", notesList,
                                                                                    "time", finalTime,
                                                                                    "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateFrom, masterTimeZone, masterRemindersTime));
                                                                        } else {
                                                                            transaction.delete(documentReferenceReminder);

                                                                            List<MasterReminderMigrated> masterReminderList = monthNotesFrom.getMasterReminders();
                                                                            for (int n = 0; n < masterReminderList.size(); n++) {
                                                                                if (masterReminderList.get(n).getA().equals(dateFrom)) {
                                                                                    writes += 1;
                                                                                    transaction.update(documentReferenceMonthNotes, "masterReminders",
                                                                                            FieldValue.arrayRemove(masterReminderList.get(n)));
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    if (Utils.createRemind(timeTo, dateTo, masterTimeZone, masterRemindersTime)) {
                                                                        String reminderId = "";

                                                                        for (int masterReminderCount = 0; masterReminderCount < monthNotesTo.getMasterReminders().size(); masterReminderCount++) {
                                                                            if (monthNotesTo.getMasterReminders().get(masterReminderCount).getA().equals(dateTo)) {
                                                                                reminderId = monthNotesTo.getMasterReminders().get(masterReminderCount).getB();
                                                                            }
                                                                        }

                                                                        if (reminderId.length() > 0) {
                                                                            DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                                    .document(reminderId);
                                                                            DocumentSnapshot documentSnapshotMasterReminder = transaction.get(docRefMasterReminder);

                                                                            reads += 1;

                                                                            FirestoreMasterReminder firestoreMasterReminderTo = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                                                            if (firestoreMasterReminderTo != null) {
                                                                                List<FirestoreReminderNote> notesList = firestoreMasterReminderTo.getNotes();
                                                                                notesList.add(new FirestoreReminderNote(monthNotesFrom.getNotes().get(i).getA(), timeTo));

                                                                                List<String> timeList = new ArrayList<>();

                                                                                for (int q = 0; q < notesList.size(); q++) {
                                                                                    final String timeForNewRemind = notesList.get(q).getTime();
                                                                                    timeList.add(timeForNewRemind);
                                                                                }

                                                                                timeList.sort(new Comparator<String>() {
                                                                                    @Override
                                                                                    public int compare(String s1, String s2) {
                                                                                        return s1.compareToIgnoreCase(s2);
                                                                                    }
                                                                                });

                                                                                final String finalTime = timeList.get(0);

                                                                                writes += 1;
                                                                                transaction.update(docRefMasterReminder,
                                                                                        "notes", notesList,
                                                                                        "time", finalTime,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateTo, masterTimeZone, masterRemindersTime));
                                                                            }
                                                                        } else {
                                                                            DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                                    .document();

                                                                            List<FirestoreReminderNote> notesList = new ArrayList<>();

                                                                            FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                                            firestoreReminderNote.setNoteId(monthNotesFrom.getNotes().get(i).getA());
                                                                            firestoreReminderNote.setTime(timeTo);

                                                                            notesList.add(firestoreReminderNote);

                                                                            FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                                                            firestoreMasterReminder.setId(docRefMasterReminder.getId());
                                                                            firestoreMasterReminder.setMasterId(masterId);
                                                                            firestoreMasterReminder.setTime(timeTo);
                                                                            firestoreMasterReminder.setDate(dateTo);
                                                                            firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, masterRemindersTime));
                                                                            firestoreMasterReminder.setNotes(notesList);

                                                                            docId = docRefMasterReminder.getId();

                                                                            transaction.set(docRefMasterReminder, firestoreMasterReminder);

                                                                            writes += 1;
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "to late for remind");
                                                                    }
                                                                }
                                                            }

                                                            MasterReminderMigrated masterReminderMigrated;

                                                            // The moved note goes into the target month
                                                            // document; when both months are the same,
                                                            // documentReferenceMonthNotes already points at it.
                                                            if (docId.length() > 0) {
                                                                masterReminderMigrated = new MasterReminderMigrated();
                                                                masterReminderMigrated.setA(dateTo);
                                                                masterReminderMigrated.setB(docId);

                                                                if (monthYearFrom.equals(currentMonthYear)) {
                                                                    writes += 1;
                                                                    transaction.update(documentReferenceMonthNotes, "notes",
                                                                            FieldValue.arrayUnion(newNoteData),
                                                                            "masterReminders",
                                                                            FieldValue.arrayUnion(masterReminderMigrated));
                                                                } else {
                                                                    writes += 1;
                                                                    transaction.update(documentReferenceMonthNotesTo, "notes",
                                                                            FieldValue.arrayUnion(newNoteData),
                                                                            "masterReminders",
                                                                            FieldValue.arrayUnion(masterReminderMigrated));
                                                                }
                                                            } else {
                                                                if (monthYearFrom.equals(currentMonthYear)) {
                                                                    writes += 1;
                                                                    transaction.update(documentReferenceMonthNotes, "notes",
                                                                            FieldValue.arrayUnion(newNoteData));
                                                                } else {
                                                                    writes += 1;
                                                                    transaction.update(documentReferenceMonthNotesTo, "notes",
                                                                            FieldValue.arrayUnion(newNoteData));
                                                                }
                                                            }

                                                            movedNoteWritten = true;
                                                            // The appointment is replaced by a remove followed
                                                            // by an add on the same client document, and a
                                                            // transfer notification for the client follows.
                                                            transaction.update(documentReferenceClient, "appointments", FieldValue.arrayRemove(oldAppointment));
                                                            transaction.update(documentReferenceClient, "appointments", FieldValue.arrayUnion(newAppointment));

                                                            final DocumentReference firestoreClientFcm = firebaseFirestore.collection("clients")
                                                                    .document(clientFirestoreId).collection("fcm").document();

                                                            FirestoreClientNotification firestoreFcmMessage = new FirestoreClientNotification();
                                                            firestoreFcmMessage.setType("transfer");
                                                            firestoreFcmMessage.setId(firestoreClientFcm.getId());
                                                            firestoreFcmMessage.setMasterName(masterName);
                                                            firestoreFcmMessage.setTimeFrom(timeFrom);
                                                            firestoreFcmMessage.setTimeTo(timeTo);
                                                            firestoreFcmMessage.setDateFrom(dateFrom);
                                                            firestoreFcmMessage.setDateTo(dateTo);

                                                            transaction.set(firestoreClientFcm, firestoreFcmMessage);

                                                            // Counts the two appointment updates and the client
                                                            // notification.
                                                            writes += 3;

                                                            // Client reminder handling matches
                                                            // transferNoteOnDay; 26 * 60 equals the 1560 used
                                                            // there.
                                                            if (monthNotesFrom.getClientReminders().size() > 0) {
                                                                for (int j2 = 0; j2 < monthNotesFrom.getClientReminders().size(); j2++) {
                                                                    if (monthNotesFrom.getClientReminders().get(j2).getA() == noteIdFirst) {
                                                                        boolean needClearReminder_ReminderId = false;
                                                                        boolean needClearReminder_ReminderId2 = false;

                                                                        if (monthNotesFrom.getClientReminders().get(j2).getB().length() > 0) {
                                                                            final DocumentReference documentReferenceReminder = firebaseFirestore.collection("clients-reminders-2")
                                                                                    .document(monthNotesFrom.getClientReminders().get(j2).getB());

                                                                            if (!Utils.createRemind(timeTo, dateTo, masterTimeZone, 120)) {
                                                                                transaction.delete(documentReferenceReminder);
                                                                                needClearReminder_ReminderId = true;
                                                                            } else {
                                                                                writes += 1;
                                                                                transaction.update(documentReferenceReminder,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, 120),
                                                                                        "time", timeTo);
                                                                            }
                                                                        }

                                                                        if (monthNotesFrom.getClientReminders().get(j2).getC().length() > 0) {
                                                                            final DocumentReference documentReferenceReminder = firebaseFirestore.collection("clients-reminders-26")
                                                                                    .document(monthNotesFrom.getClientReminders().get(j2).getC());

                                                                            if (!Utils.createRemind(timeTo, dateTo, masterTimeZone, 26 * 60)) {
                                                                                transaction.delete(documentReferenceReminder);
                                                                                needClearReminder_ReminderId2 = true;
                                                                            } else {
                                                                                transaction.update(documentReferenceReminder,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, 26 * 60),
                                                                                        "time", timeTo);

                                                                                writes += 1;
                                                                            }
                                                                        }

                                                                        // Only B's reminder document was deleted, so the
                                                                        // index entry is swapped for one with B cleared,
                                                                        // placed in the target month.
                                                                        if (needClearReminder_ReminderId && !needClearReminder_ReminderId2) {
                                                                            final ClientReminderMigrated oldReminderMigrated = monthNotesFrom.getClientReminders().get(j2);
                                                                            final ClientReminderMigrated newReminderMigrated = new ClientReminderMigrated();
                                                                            newReminderMigrated.setA(monthNotesFrom.getClientReminders().get(j2).getA());
                                                                            newReminderMigrated.setB("");
                                                                            newReminderMigrated.setC(monthNotesFrom.getClientReminders().get(j2).getC());

                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                    FieldValue.arrayRemove(oldReminderMigrated));

                                                                            writes += 1;

                                                                            if (monthYearFrom.equals(currentMonthYear)) {
                                                                                writes += 1;
                                                                                transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                        FieldValue.arrayUnion(newReminderMigrated));
                                                                            } else {
                                                                                writes += 1;
                                                                                transaction.update(documentReferenceMonthNotesTo, "clientReminders",
                                                                                        FieldValue.arrayUnion(newReminderMigrated));
                                                                            }

                                                                            Log.d("FS", "reminder document id changed 2");
                                                                        } else if (!needClearReminder_ReminderId && needClearReminder_ReminderId2) {
                                                                            final ClientReminderMigrated oldReminderMigrated = monthNotesFrom.getClientReminders().get(j2);
                                                                            final ClientReminderMigrated newReminderMigrated = new ClientReminderMigrated();
                                                                            newReminderMigrated.setA(monthNotesFrom.getClientReminders().get(j2).getA());
                                                                            newReminderMigrated.setB(monthNotesFrom.getClientReminders().get(j2).getB());
                                                                            newReminderMigrated.setC("");

                                                                            writes += 1;

                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                    FieldValue.arrayRemove(oldReminderMigrated));

                                                                            if (monthYearFrom.equals(currentMonthYear)) {
                                                                                writes += 1;
                                                                                transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                        FieldValue.arrayUnion(newReminderMigrated));
                                                                            } else {
                                                                                writes += 1;
                                                                                transaction.update(documentReferenceMonthNotesTo, "clientReminders",
                                                                                        FieldValue.arrayUnion(newReminderMigrated));
                                                                            }

                                                                            Log.d("FS", "reminder document id changed 26");
                                                                        } else if (needClearReminder_ReminderId && needClearReminder_ReminderId2) {
                                                                            // Both reminder documents were deleted, so the index
                                                                            // entry is removed from the source month only.
                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                    FieldValue.arrayRemove(monthNotesFrom.getClientReminders().get(j2)));

                                                                            Log.d("FS", "reminder document id deleted");

                                                                            writes += 1;
                                                                        } else {
                                                                            // Nothing was deleted, so the unchanged entry moves
                                                                            // to the target month when the months differ.
                                                                            if (!monthYearFrom.equals(currentMonthYear)) {
                                                                                writes += 2;

                                                                                transaction.update(documentReferenceMonthNotes, "clientReminders",
                                                                                        FieldValue.arrayRemove(monthNotesFrom.getClientReminders().get(j2)));
                                                                                transaction.update(documentReferenceMonthNotesTo, "clientReminders",
                                                                                        FieldValue.arrayUnion(monthNotesFrom.getClientReminders().get(j2)));
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // No client document id: only master reminders and
                                                // the moved note are written.
                                                String docId = "";

                                                if (masterIsReminders) {
                                                    String oldReminderId = "";

                                                    for (int masterReminderCount = 0; masterReminderCount < monthNotesFrom.getMasterReminders().size(); masterReminderCount++) {
                                                        if (monthNotesFrom.getMasterReminders().get(masterReminderCount).getA().equals(dateFrom)) {
                                                            oldReminderId = monthNotesFrom.getMasterReminders().get(masterReminderCount).getB();
                                                        }
                                                    }

                                                    if (oldReminderId.length() > 0) {
                                                        DocumentReference documentReferenceReminder = firebaseFirestore.collection("masters-reminders")
                                                                .document(oldReminderId);
                                                        DocumentSnapshot documentSnapshotReminder = transaction.get(documentReferenceReminder);

                                                        reads += 1;

                                                        FirestoreMasterReminder firestoreMasterReminder = documentSnapshotReminder.toObject(FirestoreMasterReminder.class);

                                                        if (Utils.createRemind(timeTo, dateTo, masterTimeZone, masterRemindersTime)) {
                                                            String reminderId = "";

                                                            for (int masterReminderCount = 0; masterReminderCount < monthNotesTo.getMasterReminders().size(); masterReminderCount++) {
                                                                if (monthNotesTo.getMasterReminders().get(masterReminderCount).getA().equals(dateTo)) {
                                                                    reminderId = monthNotesTo.getMasterReminders().get(masterReminderCount).getB();
                                                                }
                                                            }

                                                            if (reminderId.length() > 0) {
                                                                DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                        .document(reminderId);
                                                                DocumentSnapshot documentSnapshotMasterReminder = transaction.get(docRefMasterReminder);

                                                                reads += 1;

                                                                FirestoreMasterReminder firestoreMasterReminderTo = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                                                if (firestoreMasterReminderTo != null) {
                                                                    List<FirestoreReminderNote> notesList = firestoreMasterReminderTo.getNotes();
                                                                    notesList.add(new FirestoreReminderNote(monthNotesFrom.getNotes().get(i).getA(), timeTo));

                                                                    List<String> timeList = new ArrayList<>();

                                                                    for (int q = 0; q < notesList.size(); q++) {
                                                                        final String timeForNewRemind = notesList.get(q).getTime();
                                                                        timeList.add(timeForNewRemind);
                                                                    }

                                                                    timeList.sort(new Comparator<String>() {
                                                                        @Override
                                                                        public int compare(String s1, String s2) {
                                                                            return s1.compareToIgnoreCase(s2);
                                                                        }
                                                                    });

                                                                    final String finalTime = timeList.get(0);

                                                                    writes += 1;
                                                                    transaction.update(docRefMasterReminder,
                                                                            "notes", notesList,
                                                                            "time", finalTime,
                                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateTo, masterTimeZone, masterRemindersTime));
                                                                }
                                                            } else {
                                                                DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                        .document();

                                                                List<FirestoreReminderNote> notesList = new ArrayList<>();

                                                                FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                                firestoreReminderNote.setNoteId(monthNotesFrom.getNotes().get(i).getA());
                                                                firestoreReminderNote.setTime(timeTo);

                                                                notesList.add(firestoreReminderNote);

                                                                FirestoreMasterReminder firestoreMasterReminderToCreate = new FirestoreMasterReminder();
                                                                firestoreMasterReminderToCreate.setId(docRefMasterReminder.getId());
                                                                firestoreMasterReminderToCreate.setMasterId(masterId);
                                                                firestoreMasterReminderToCreate.setTime(timeTo);
                                                                firestoreMasterReminderToCreate.setDate(dateTo);
                                                                firestoreMasterReminderToCreate.setTimestamp(Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, masterRemindersTime));
                                                                firestoreMasterReminderToCreate.setNotes(notesList);

                                                                docId = docRefMasterReminder.getId();

                                                                transaction.set(docRefMasterReminder, firestoreMasterReminderToCreate);

                                                                writes += 1;
                                                            }
                                                        } else {
                                                            Log.d("FS", "to late for remind");
                                                        }

                                                        if (firestoreMasterReminder != null) {
                                                            List<FirestoreReminderNote> notesList = firestoreMasterReminder.getNotes();

                                                            FirestoreReminderNote noteToDelete = null;

                                                            for (int q = 0; q < notesList.size(); q++) {
                                                                if (notesList.get(q).getNoteId() == noteIdFirst) {
                                                                    noteToDelete = notesList.get(q);
                                                                }
                                                            }

                                                            if (noteToDelete != null) {
                                                                notesList.remove(noteToDelete);
                                                            }

                                                            if (notesList.size() > 0) {
                                                                List<String> timeList = new ArrayList<>();

                                                                for (int q = 0; q < notesList.size(); q++) {
                                                                    final String timeForNewRemind = notesList.get(q).getTime();
                                                                    timeList.add(timeForNewRemind);
                                                                }

                                                                timeList.sort(new Comparator<String>() {
                                                                    @Override
                                                                    public int compare(String s1, String s2) {
                                                                        return s1.compareToIgnoreCase(s2);
                                                                    }
                                                                });

                                                                final String finalTime = timeList.get(0);

                                                                writes += 1;
                                                                transaction.update(documentReferenceReminder,
                                                                        "notes", notesList,
                                                                        "time", finalTime,
                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateFrom, masterTimeZone, masterRemindersTime));
                                                            } else {
                                                                transaction.delete(documentReferenceReminder);

                                                                List<MasterReminderMigrated> masterReminderList = monthNotesFrom.getMasterReminders();
                                                                for (int n = 0; n < masterReminderList.size(); n++) {
                                                                    if (masterReminderList.get(n).getA().equals(dateFrom)) {
                                                                        writes += 1;
                                                                        transaction.update(documentReferenceMonthNotes, "masterReminders",
                                                                                FieldValue.arrayRemove(masterReminderList.get(n)));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (Utils.createRemind(timeTo, dateTo, masterTimeZone, masterRemindersTime)) {
                                                            String reminderId = "";

                                                            for (int masterReminderCount = 0; masterReminderCount < monthNotesTo.getMasterReminders().size(); masterReminderCount++) {
                                                                if (monthNotesTo.getMasterReminders().get(masterReminderCount).getA().equals(dateTo)) {
                                                                    reminderId = monthNotesTo.getMasterReminders().get(masterReminderCount).getB();
                                                                }
                                                            }

                                                            if (reminderId.length() > 0) {
                                                                DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                        .document(reminderId);
                                                                DocumentSnapshot documentSnapshotMasterReminder = transaction.get(docRefMasterReminder);

                                                                reads += 1;

                                                                FirestoreMasterReminder firestoreMasterReminderTo = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                                                if (firestoreMasterReminderTo != null) {
                                                                    List<FirestoreReminderNote> notesList = firestoreMasterReminderTo.getNotes();
                                                                    notesList.add(new FirestoreReminderNote(monthNotesFrom.getNotes().get(i).getA(), timeTo));

                                                                    List<String> timeList = new ArrayList<>();

                                                                    for (int q = 0; q < notesList.size(); q++) {
                                                                        final String timeForNewRemind = notesList.get(q).getTime();
                                                                        timeList.add(timeForNewRemind);
                                                                    }

                                                                    timeList.sort(new Comparator<String>() {
                                                                        @Override
                                                                        public int compare(String s1, String s2) {
                                                                            return s1.compareToIgnoreCase(s2);
                                                                        }
                                                                    });

                                                                    final String finalTime = timeList.get(0);

                                                                    writes += 1;
                                                                    transaction.update(docRefMasterReminder,
                                                                            "notes", notesList,
                                                                            "time", finalTime,
                                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(finalTime, dateTo, masterTimeZone, masterRemindersTime));
                                                                }
                                                            } else {
                                                                DocumentReference docRefMasterReminder = firebaseFirestore.collection("masters-reminders")
                                                                        .document();

                                                                List<FirestoreReminderNote> notesList = new ArrayList<>();

                                                                FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                                firestoreReminderNote.setNoteId(monthNotesFrom.getNotes().get(i).getA());
                                                                firestoreReminderNote.setTime(timeTo);

                                                                notesList.add(firestoreReminderNote);

                                                                FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                                                firestoreMasterReminder.setId(docRefMasterReminder.getId());
                                                                firestoreMasterReminder.setMasterId(masterId);
                                                                firestoreMasterReminder.setTime(timeTo);
                                                                firestoreMasterReminder.setDate(dateTo);
                                                                firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(timeTo, dateTo, masterTimeZone, masterRemindersTime));
                                                                firestoreMasterReminder.setNotes(notesList);

                                                                docId = docRefMasterReminder.getId();

                                                                transaction.set(docRefMasterReminder, firestoreMasterReminder);

                                                                writes += 1;
                                                            }
                                                        } else {
                                                            Log.d("FS", "to late for remind");
                                                        }
                                                    }
                                                }

                                                MasterReminderMigrated masterReminderMigrated;

                                                if (docId.length() > 0) {
                                                    masterReminderMigrated = new MasterReminderMigrated();
                                                    masterReminderMigrated.setA(dateTo);
                                                    masterReminderMigrated.setB(docId);

                                                    if (monthYearFrom.equals(currentMonthYear)) {
                                                        writes += 1;
                                                        transaction.update(documentReferenceMonthNotes, "notes",
                                                                FieldValue.arrayUnion(newNoteData),
                                                                "masterReminders",
                                                                FieldValue.arrayUnion(masterReminderMigrated));
                                                    } else {
                                                        writes += 1;
                                                        transaction.update(documentReferenceMonthNotesTo, "notes",
                                                                FieldValue.arrayUnion(newNoteData),
                                                                "masterReminders",
                                                                FieldValue.arrayUnion(masterReminderMigrated));
                                                    }
                                                } else {
                                                    if (monthYearFrom.equals(currentMonthYear)) {
                                                        writes += 1;
                                                        transaction.update(documentReferenceMonthNotes, "notes",
                                                                FieldValue.arrayUnion(newNoteData));
                                                    } else {
                                                        writes += 1;
                                                        transaction.update(documentReferenceMonthNotesTo, "notes",
                                                                FieldValue.arrayUnion(newNoteData));
                                                    }
                                                }
                                            }

                                            // Only after the moved note has been queued are the
                                            // source note and the target empty note removed; both
                                            // arrayRemove calls use the values as read in this
                                            // run.
                                            if (movedNoteWritten) {
                                            writes += 2;

                                            transaction.update(documentReferenceMonthNotes, "notes",
                                                    FieldValue.arrayRemove(oldNoteData));
                                            transaction.update(documentReferenceMonthNotesTo, "notes",
                                                    FieldValue.arrayRemove(monthNotesTo.getNotes().get(j)));

                                            // Unless the flag says to drop it, an empty note with
                                            // lastId plus one takes the source slot and lastId is
                                            // raised to that id.
                                            if (!deleteNoteTransfer) {
                                                NoteMigrated newDragNote = new NoteMigrated();
                                                newDragNote.setA(newNoteId);
                                                newDragNote.setB(monthNotesFrom.getNotes().get(i).getB());
                                                newDragNote.setC(monthNotesFrom.getNotes().get(i).getC());
                                                newDragNote.setD(monthNotesFrom.getNotes().get(i).getD());
                                                newDragNote.setE(0);
                                                newDragNote.setF("");
                                                newDragNote.setG("");
                                                newDragNote.setH(monthNotesFrom.getNotes().get(i).isH());
                                                newDragNote.setI("");
                                                newDragNote.setJ("");
                                                newDragNote.setK(0);
                                                newDragNote.setL(0);
                                                newDragNote.setM(0);
                                                newDragNote.setN(0);

                                                transaction.update(documentReferenceMonthNotes, "notes",
                                                        FieldValue.arrayUnion(newDragNote));

                                                transaction.update(documentReferenceNotes, "lastId", newNoteId);

                                                writes += 2;
                                            }

                                            // Notification for the displayed master, of type
                                            // new_transfer_for_you, stored in the saloon's fcm
                                            // subcollection.
                                            final DocumentReference firestoreMasterFcm = firebaseFirestore.collection("saloons")
                                                    .document(mSaloonModel.getSaloon().getId()).collection("fcm").document();

                                            FirestoreSaloonNotification firestoreFcmMessageOwner = new FirestoreSaloonNotification();

                                            firestoreFcmMessageOwner.setId(firestoreMasterFcm.getId());
                                            firestoreFcmMessageOwner.setSaloonId(mSaloonModel.getSaloon().getId());
                                            firestoreFcmMessageOwner.setType("new_transfer_for_you");
                                            firestoreFcmMessageOwner.setFcmToken(finalMasterToken);
                                            firestoreFcmMessageOwner.setAndroid(finalMasterFcmIsAndroid);
                                            firestoreFcmMessageOwner.setEditorName(mMasterModel.getName());
                                            firestoreFcmMessageOwner.setClientName(clientName);
                                            firestoreFcmMessageOwner.setTransferFromDate(dateFrom);
                                            firestoreFcmMessageOwner.setTransferFromTime(timeFrom);
                                            firestoreFcmMessageOwner.setTransferToDate(dateTo);
                                            firestoreFcmMessageOwner.setTransferToTime(timeTo);
                                            firestoreFcmMessageOwner.setNoteServices(finalSelectedServices);

                                            transaction.set(firestoreMasterFcm, firestoreFcmMessageOwner);

                                            writes += 1;

                                            // Extra notification for the saloon owner when neither
                                            // the editor nor the displayed master is the owner.
                                            if (!isEditor && !isOwner) {
                                                //send data to owner
                                                final DocumentReference firestoreOwnerFcm = firebaseFirestore.collection("saloons")
                                                        .document(mSaloonModel.getSaloon().getId()).collection("fcm").document();

                                                FirestoreSaloonNotification firestoreFcmMessageMaster = new FirestoreSaloonNotification();

                                                firestoreFcmMessageMaster.setId(firestoreOwnerFcm.getId());
                                                firestoreFcmMessageMaster.setSaloonId(mSaloonModel.getSaloon().getId());
                                                firestoreFcmMessageMaster.setType("new_transfer_in_master");
                                                firestoreFcmMessageMaster.setFcmToken(finalOwnerToken);
                                                firestoreFcmMessageMaster.setAndroid(finalOwnerFcmIsAndroid);
                                                firestoreFcmMessageMaster.setEditorName(mMasterModel.getName());
                                                firestoreFcmMessageMaster.setHolderName(masterName);
                                                firestoreFcmMessageMaster.setClientName(clientName);
                                                firestoreFcmMessageMaster.setTransferFromDate(dateFrom);
                                                firestoreFcmMessageMaster.setTransferFromTime(timeFrom);
                                                firestoreFcmMessageMaster.setTransferToDate(dateTo);
                                                firestoreFcmMessageMaster.setTransferToTime(timeTo);
                                                firestoreFcmMessageMaster.setNoteServices(finalSelectedServices);

                                                transaction.set(firestoreOwnerFcm, firestoreFcmMessageMaster);

                                                writes += 1;
                                            }
                                            } else {
                                                // No matching client document or appointment, so
                                                // nothing was written for this note.
                                                noteTransferChangeError = true;
                                            }
                                        } else {
                                            // The target note is no longer an empty seat at the
                                            // clicked slot.
                                            Log.d("FS", "ERROR: NOTE TO WAS CHANGED");
                                            noteTransferChangeError = true;
                                        }

                                        Log.d("FS", "NOTE TO IS EXISTS");
                                        // Set whenever a target with noteIdSecond exists, even if
                                        // it no longer matched.
                                        noteTransferIsExists = true;
                                    }
                                }
                            } else {
                                // The source note no longer matches the captured values.
                                Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                noteTransferChangeError = true;
                            }

                            Log.d("FS", "NOTE IS EXISTS");
                            // Set once the source note with noteIdFirst has been found.
                            noteTransferIsExists = true;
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
                cancelTransferNoteState();

                // The not-exists dialog takes priority over the change dialog, and the change flag
                // is cleared once its dialog is shown.
                if (!noteTransferIsExists) {
                    showAlertNoteNotExistsError();
                } else {
                    if (noteTransferChangeError) {
                        noteTransferChangeError = false;
                        showAlertNoteChangeError();
                    }
                }

                int readsResult = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0) + reads;
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", readsResult).apply();

                int writesResult = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0) + writes;
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writesResult).apply();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "Transaction failure.", e);

                hideLoading();
                cancelTransferNoteState();

                Toast.makeText(
                        context,
                        context.getString(R.string.toast_error_occurred),
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Shown when a transfer found its note or its target changed. The dialog cannot be cancelled
     * by tapping outside or pressing back; OK dismisses it after a 200 ms click guard.
     */
    private void showAlertNoteChangeError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_change_error, null);

        TextView
                textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogNoteChangeError = builder.create();
        Objects.requireNonNull(alertDialogNoteChangeError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteChangeError.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogNoteChangeError.dismiss();
            }
        });
    }

    /**
     * Shown when a transfer found a document missing or no note with the captured id; like the
     * change dialog, it can only be closed with OK.
     */
    private void showAlertNoteNotExistsError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_not_exists_error, null);

        TextView
                textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogNoteNotExistsError = builder.create();
        Objects.requireNonNull(alertDialogNoteNotExistsError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteNotExistsError.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogNoteNotExistsError.dismiss();
            }
        });
    }

    /**
     * Shown when an add-note click arrives without edit rights; unlike the transfer dialogs, it
     * can be cancelled.
     */
    private void startAlertNoPermissions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_no_permissions, null);

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogNoPermissions = builder.create();
        Objects.requireNonNull(alertDialogNoPermissions.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoPermissions.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoPermissions.dismiss();
            }
        });
    }

    /**
     * Shown for a missing subscription. Add-note and empty-seat clicks check the displayed
     * master's flag, while the delete menu item checks the signed-in user's model.
     */
    private void startAlertNoSubscription() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_no_subscription_selected_master, null);

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogNoSubscription = builder.create();
        Objects.requireNonNull(alertDialogNoSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoSubscription.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoSubscription.dismiss();
            }
        });
    }

    /**
     * Confirms and then deletes every empty seat of the month on screen. A seat counts as empty
     * when E is 0, F and G are empty and K is 0. The cached entity model decides whether to ask at
     * all, and the transaction selects the empty seats again from a fresh read.
     */
    private void startAlertDeleteEmptySeatsMonth() {
        String selectedMonthZone = DateTimeFormatter.ofPattern("LLLL").withZone(ZoneId.systemDefault()).format(zonedDateTimeSelectedMonth);
        String monthDisplayName1 = selectedMonthZone.substring(0, 1).toUpperCase() + selectedMonthZone.substring(1).toLowerCase();

        // The question text is the resource string, a space, the capitalised month name and a
        // question mark.
        String textQuestion = context.getString(R.string.dialog_confirm_delete_empty_seats_month_for) + " " + monthDisplayName1 + "?";

        boolean haveAnyEmptySeats = false;

        // Looks up this master's entry and the month document of currentMonthYear in the cached
        // entity model; no entry or no document means no empty seats.
        for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
            if (mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId().equals(masterId)) {
                for (int k = 0; k < mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().size(); k++) {
                    if (mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getId().equals(currentMonthYear)) {
                        List<NoteMigrated> localNotes = mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes();

                        for (int p = 0; p < localNotes.size(); p++) {
                            if (localNotes.get(p).getE() == 0 &&
                                    localNotes.get(p).getF().equals("") &&
                                    localNotes.get(p).getG().equals("") &&
                                    localNotes.get(p).getK() == 0) {
                                haveAnyEmptySeats = true;
                            }
                        }

                    }
                }
            }
        }

        // Nothing to delete, so a toast is shown instead of the dialog.
        if (!haveAnyEmptySeats) {
            Toast.makeText(context, context.getString(R.string.toast_no_empty_seats_to_delete), Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);

        textViewConfirmQuestion.setText(textQuestion);

        builder.setView(view);
        alertDialogConfirmDeleteEmptySeatsMonth = builder.create();
        Objects.requireNonNull(alertDialogConfirmDeleteEmptySeatsMonth.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDeleteEmptySeatsMonth.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogConfirmDeleteEmptySeatsMonth.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogConfirmDeleteEmptySeatsMonth.dismiss();

                // Without a network the transaction is not started, and a toast asks the user to
                // turn on the internet.
                if (Utils.isNetworkAvailable(context)) {
                    showLoading();

                    final DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                            .document(masterId).collection("database").document("notes")
                            .collection("notes").document(currentMonthYear);

                    firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {
                        @Override
                        public Boolean apply(Transaction transaction) throws FirebaseFirestoreException {

                            // The month document is reread inside the transaction, so seats filled
                            // since the cached check are not removed.
                            MonthNotesMigrated monthNotesMigrated = transaction.get(documentReferenceMonthNotes).toObject(MonthNotesMigrated.class);

                            if (monthNotesMigrated != null) {
                                List<NoteMigrated> localNotes = monthNotesMigrated.getNotes();

                                List<NoteMigrated> deleteEmptySeats = new ArrayList<>();

                                for (int i = 0; i < localNotes.size(); i++) {
                                    if (localNotes.get(i).getE() == 0 &&
                                            localNotes.get(i).getF().equals("") &&
                                            localNotes.get(i).getG().equals("") &&
                                            localNotes.get(i).getK() == 0) {
                                        deleteEmptySeats.add(localNotes.get(i));
                                    }
                                }

                                // A single arrayRemove with every empty note removes each stored
                                // element that equals one of them.
                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(deleteEmptySeats.toArray()));
                            }

                            // The return value tells the success listener whether the document
                            // existed and the write was queued.
                            return monthNotesMigrated != null;
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean written) {
                            Log.d("FS", "Transaction success!");

                            // Firestore may run the function again if the document changes
                            // before commit, so the committed read and write are counted here.
                            if (written) {
                                int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statReads + 1).apply();

                                int statWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", statWrites + 1).apply();
                            }

                            hideLoading();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d("FS", "Transaction failure.", e);

                            hideLoading();

                            Toast.makeText(context, context.getString(R.string.toast_error_delete_empty_seat), Toast.LENGTH_LONG).show();
                        }
                    });

                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Builds a plain-text list of the remaining empty seats of the month on screen, with one line
     * per day that has at least one, and puts it on the clipboard. Notes come from the cached
     * entity model, and a day counts only notes whose B lies after the start of today.
     */
    private void copyEmptySeats() {
        String selectedMonthZone = DateTimeFormatter.ofPattern("LLLL").withZone(ZoneId.systemDefault()).format(zonedDateTimeSelectedMonth);
        String monthDisplayName1 = selectedMonthZone.substring(0, 1).toUpperCase() + selectedMonthZone.substring(1).toLowerCase();
        // The second month name comes from Utils.setLocalizedMonthName and is used only by the
        // label format that includes month names.
        String monthDisplayName2 = Utils.setLocalizedMonthName(monthDisplayName1);

        long currentTimestamp = System.currentTimeMillis() / 1000;
        // Start of today in Unix seconds, from Utils; notes whose B is not greater than it are
        // left out.
        long currentDateFromTimestamp = Utils.getStartOfDayFromTimestamp(currentTimestamp);

        StringBuilder stringBuilder = new StringBuilder();
        // The first line is the resource string, a space, the capitalised month name and a
        // newline.
        stringBuilder.append(context.getString(R.string.empty_seats_on)).append(" ").append(monthDisplayName1).append("\n");

        boolean anyEmptySeatsOnMonth = false;
        List<NoteMigrated> localNotes = new ArrayList<>();
        List<String> weekends = new ArrayList<>();

        // Finds this master's cached month document for currentMonthYear; when none exists, both
        // lists stay empty and nothing is copied.
        for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
            if (mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId().equals(masterId)) {
                for (int k = 0; k < mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().size(); k++) {
                    if (mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getId().equals(currentMonthYear)) {

                        localNotes = mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes();
                        weekends = mSaloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getWeekends();

                    }
                }
            }
        }

        for (int i = 0; i < daysMigrated.size(); i++) {
            // Weekday name in the default locale with its first letter upper-cased.
            String displayName = daysMigrated.get(i).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
            String dayWeekDisplayName = displayName.substring(0, 1).toUpperCase() + displayName.substring(1).toLowerCase();

            String formatDayMonth = DateTimeFormatter.ofPattern("dd").withZone(ZoneId.systemDefault()).format(daysMigrated.get(i));

            // Drops the leading zero of the day, so 07 becomes 7. replace would remove every zero,
            // but a day starting with 0 has only that one; 10, 20 and 30 do not start with 0 and
            // stay as they are.
            if (formatDayMonth.startsWith("0")) {
                formatDayMonth = formatDayMonth.replace("0", "");
            }

            String insertDayWithLabelText;

            // Label formats come from the schedule preferences. With the month-name option, which
            // defaults to off, the label is the day, the localized month name and optionally the
            // weekday; otherwise it is the day, a dot, the two-digit month number and optionally
            // the weekday. The weekday option defaults to on, and every label ends with a colon.
            if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_month_name", false)) {
                if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday", true)) {
                    insertDayWithLabelText = formatDayMonth + " " + monthDisplayName2 + " " + dayWeekDisplayName + ":";
                } else {
                    insertDayWithLabelText = formatDayMonth + " " + monthDisplayName2 + ":";
                }
            } else {
                if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday", true)) {
                    insertDayWithLabelText = formatDayMonth + "." + currentMonthNumber + " " + dayWeekDisplayName + ":";
                } else {
                    insertDayWithLabelText = formatDayMonth + "." + currentMonthNumber + ":";
                }
            }

            StringBuilder stringBuilderTimes = new StringBuilder();
            stringBuilderTimes.append(insertDayWithLabelText);

            List<Note> mLocalNotes = new ArrayList<>();

            for (int j = 0; j < localNotes.size(); j++) {
                // D is parsed as yyyy-MM-dd and compared with the day being built, so each note
                // lands on its own day's line; a D in any other form makes LocalDate.parse throw
                // DateTimeParseException.
                if (localNotes.get(j).getB() > currentDateFromTimestamp) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withLocale(Locale.getDefault());
                    LocalDate formattedLocalDateFromString = LocalDate.parse(localNotes.get(j).getD(), formatter);

                    if (LocalDate.from(daysMigrated.get(i)).equals(formattedLocalDateFromString)) {
                        Note note = new Note();

                        note.setTime(localNotes.get(j).getC());
                        note.setDate(localNotes.get(j).getD());
                        note.setClientId(localNotes.get(j).getE());
                        note.setPersonalEvent(localNotes.get(j).getK());
                        // The sort key is the time with its colons removed, read as a number:
                        // 09:30 gives 930 and 14:05 gives 1405, so ascending numeric order follows
                        // clock order for HH:mm times.
                        note.setSort(Integer.parseInt(localNotes.get(j).getC().replace(":", "")));

                        mLocalNotes.add(note);
                    }
                }
            }

            Log.d("FS", "localNotes size " + mLocalNotes.size());

            mLocalNotes.sort(new Comparator<Note>() {
                @Override
                public int compare(Note o1, Note o2) {
                    return Integer.compare(o1.getSort(), o2.getSort());
                }
            });

            boolean anyEmptySeatsOnDay = false;

            for (int k = 0; k < mLocalNotes.size(); k++) {
                // With sp_schedule_copy_empty_seats_on_weekday on, which is the default, every
                // empty note of the day is listed; with it off, notes whose date is in the month's
                // weekends list are skipped. A note counts here when its client id and personal
                // event are both 0.
                if (sharedPreferencesSchedule.getBoolean("sp_schedule_copy_empty_seats_on_weekday", true)) {
                    if (mLocalNotes.get(k).getClientId() == 0 && mLocalNotes.get(k).getPersonalEvent() == 0) {
                        // Each time is appended after two spaces, giving lines such as label:
                        // 09:30  11:00.
                        stringBuilderTimes.append("  ").append(mLocalNotes.get(k).getTime());
                        anyEmptySeatsOnDay = true;
                    }
                } else {
                    if (mLocalNotes.get(k).getClientId() == 0 && mLocalNotes.get(k).getPersonalEvent() == 0 && !weekends.contains(mLocalNotes.get(k).getDate())) {
                        stringBuilderTimes.append("  ").append(mLocalNotes.get(k).getTime());
                        anyEmptySeatsOnDay = true;
                    }
                }
            }

            stringBuilderTimes.append("\n");

            // The day's line, which already ends in a newline, is kept only if it listed at least
            // one time.
            if (anyEmptySeatsOnDay) {
                stringBuilder.append(stringBuilderTimes);
                anyEmptySeatsOnMonth = true;
            }
        }

        if (anyEmptySeatsOnMonth) {

            // The clip has an empty label; if the clipboard service is unavailable, only the toast
            // appears.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", stringBuilder.toString());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }

            Toast.makeText(context, context.getString(R.string.toast_empty_seats_was_copied), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.toast_no_empty_seats_to_copy), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Raises the Off flag and clears the copy date and times. The ReloadSM observer then writes
     * the collected notes and slides the finish button away.
     */
    private void cancelCopyScheduleState() {
        mReloadSMModel.setCopyScheduleModeOff(true);
        mReloadSMModel.setCopyScheduleDate("");
        mReloadSMModel.setTimesForCopySchedule(new ArrayList<>());
        sharedReloadSM.setReloadSMModel(mReloadSMModel);
    }

    /**
     * Raises the transfer Off flag and resets every captured transfer value to zero, empty or
     * false; the client name is left as it is.
     */
    private void cancelTransferNoteState() {
        mReloadSMModel.setTransferNoteDeleteEmptySeat(false);
        mReloadSMModel.setTransferNoteModeOff(true);
        mReloadSMModel.setTransferNoteId(0);
        mReloadSMModel.setTransferNoteClientPersonalId(0);
        mReloadSMModel.setTransferNoteTimestampFrom(0);
        mReloadSMModel.setTransferNoteClientFirestoreId("");
        mReloadSMModel.setTransferNoteTime("");
        mReloadSMModel.setTransferNoteTimeFrom("");
        mReloadSMModel.setTransferNoteDateFrom("");
        mReloadSMModel.setTransferNoteMonthYearFrom("");
        mReloadSMModel.setTransferNoteSelectedServicesIds(new ArrayList<>());
        sharedReloadSM.setReloadSMModel(mReloadSMModel);
    }

    /**
     * Posts the progress dialog after Utils.QUERY_LOADING_DELAY on a new Handler, so an operation
     * that finishes sooner never shows it.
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
     * Cancels a pending show on the most recent handler and dismisses the progress dialog.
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

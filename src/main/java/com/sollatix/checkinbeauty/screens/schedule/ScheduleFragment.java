/*
 * Shows one month of the signed-in master's schedule as a single-column list of days and turns
 * taps on days and notes into either navigation to a dialog or a write for the mode that is on.
 * Data arrives through two activity-scoped view models: SharedUser supplies the master, notes and
 * clients models, and SharedReload's ReloadModel carries requests back from the dialogs. Every
 * write takes one of two paths, chosen by isDbMigrated: a local SQLiteHelper call followed by
 * showMonthNotes, or a Firestore transaction on documents under masters/{id}/database that does
 * not reload the month itself. Each mode is a boolean field that is switched on from ReloadModel
 * and switched off by a matching end method, which also clears the mode's shared fields.
 */
package com.sollatix.checkinbeauty.screens.schedule;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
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
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.migrated.DayMigratedAdapter;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.NotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.QueueMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.SavedNotification;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The newer UI's home: the signed-in master's own month, in the shape of the salon's MasterFragment
 * (DayMigratedAdapter rows with NoteMigratedAdapter notes, month arrows, a popup menu). The notes
 * come from SQLiteHelper for a master whose database is not migrated and from the NotesModel that
 * MainActivity.startMigratedListeners publishes for a migrated one; local notes are shown as
 * NoteMigrated. Taps open the day, add-note, empty-seat and booked-note dialogs. Those dialogs
 * answer through SharedReload's ReloadModel: reload the month, a weekend, a mode (copy a day's
 * schedule, transfer a note, place a waiting-list client) that the next tap on a day or an empty
 * seat ends, the waiting-list badge, an interstitial or the subscriptions screen.
 */
public class ScheduleFragment extends Fragment {
    private AlertDialog alertDialogConfirmDeleteEmptySeatsMonth;
    private AlertDialog alertDialogNoSubscription;
    /**
     * Built once per view by Utils.createProgressCircle and shown only through the delayed post in
     * showLoading.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    /**
     * Holds the pending delayed show of the progress circle, so hideLoading can cancel it before
     * it fires.
     */
    private Handler handlerCircleLoading;
    /**
     * Runs the delayed fade-out of the year; its pending post is removed on each month change and
     * in onDestroyView.
     */
    private Handler handlerTextView;
    private FirebaseFirestore firebaseFirestore;
    /**
     * One writable database from the SQLiteHelper singleton, handed to every local write made
     * here.
     */
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Null until an ad has loaded, and set back to null after an ad is dismissed or fails to load.
     */
    private InterstitialAd mInterstitialAd;
    private NavController navController;
    /**
     * Kept so that onDestroyView can remove exactly this listener instance.
     */
    private NavController.OnDestinationChangedListener onDestinationChangedListener;

    /**
     * The three models come from the latest UserModel; they stay null until the first non-null
     * value, which showMonthNotes, showMenu and isDatabaseReady all check for.
     */
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    /**
     * The last ReloadModel observed; the mode, transfer and waiting-list fields are read from it
     * and cleared on it directly.
     */
    private ReloadModel mReloadModel;

    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime(). Every control shares it, so
     * a tap within 250 ms of any accepted tap is dropped.
     */
    private long timeButtonClick = 0;
    /**
     * Id of the shown month ("MM-yyyy"), the name of its month documents.
     */
    private String currentMonthYear = "";
    /**
     * Two-digit month, such as "05", used in the day labels that copyEmptySeats builds.
     */
    private String currentMonthNumber = "";
    /**
     * Whether the shown month has its document: the migrated month notes, or for a local master the
     * online notes that the add-note and empty-seat dialogs update instead of create.
     */
    private boolean monthYearCreated = false;
    /**
     * Note ids found in the local master's online month document; readOnlineMonth fills it and
     * toNoteMigrated reads it to set each note's online flag.
     */
    private final List<Integer> onlineNoteIds = new ArrayList<>();
    /**
     * Each mode flag is switched on here or in handleReloadModel and cleared only by its end
     * method, which returns early when the flag is already off.
     */
    private boolean copyScheduleMode = false;
    private boolean transferNoteMode = false;
    private boolean noteFromWaitingListMode = false;
    /**
     * Seat times taken from the source day; each tapped day gets one empty seat per time.
     */
    private List<String> timesForCopySchedule = new ArrayList<>();
    /**
     * Empty seats waiting to be written to the tapped days when copying ends.
     */
    private List<NoteMigrated> notesForCopySchedule = new ArrayList<>();
    /**
     * The shown month's notes as last handed to the adapter.
     */
    private List<NoteMigrated> notes = new ArrayList<>();
    /**
     * Dates of the shown month's days off as the adapter draws them.
     */
    private List<String> weekends = new ArrayList<>();
    /**
     * Final because the adapter holds this exact list; it has one entry per day of the selected
     * month, at index day of month - 1.
     */
    private final List<ZonedDateTime> days = new ArrayList<>();
    /**
     * The moment the view was created; it marks today's row and is the month a fresh view starts
     * on.
     */
    private ZonedDateTime zonedDateTimeCurrentMonth;
    /**
     * Kept as long as the fragment, so with sp_schedule_save_selected_month on (the default) a
     * return to the schedule shows the month left.
     */
    private ZonedDateTime zonedDateTimeSelectedMonth;

    private View view;
    private Context context;
    private TextView textViewMonth;
    private TextView textViewCurrentYear;
    private TextView textViewWaitingListCount;
    private TextView textViewNotificationsCount;
    private ImageFilterView imageFilterViewPrevious;
    private ImageFilterView imageFilterViewNext;
    private ImageFilterView imageFilterViewNotifications;
    private ProgressBar progressBar;
    private RecyclerView recyclerViewDays;
    /**
     * Both bottom buttons sit off-screen until slideButton brings them up to a 22dp margin.
     */
    private AppCompatButton appCompatButtonFinishCopy;
    private AppCompatButton appCompatButtonCancelTransfer;
    private DayMigratedAdapter dayMigratedAdapter;

    private SharedPreferences sharedPreferencesSchedule;
    private SharedPreferences sharedPreferencesOnline;
    private SharedPreferences sharedPreferencesAds;

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        view = layoutInflater.inflate(R.layout.fragment_schedule, viewGroup, false);
        context = layoutInflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Opened once per view; every local write in this class goes through this database.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesAds = context.getSharedPreferences("shared_preferences_ads", Context.MODE_PRIVATE);
        alertDialogProgressCircle = Utils.createProgressCircle(context);

        textViewMonth = view.findViewById(R.id.textViewMonth);
        textViewCurrentYear = view.findViewById(R.id.textViewCurrentYear);
        textViewWaitingListCount = view.findViewById(R.id.textViewWaitingListCount);
        textViewNotificationsCount = view.findViewById(R.id.textViewNotificationsCount);
        imageFilterViewPrevious = view.findViewById(R.id.imageFilterViewPrevious);
        imageFilterViewNext = view.findViewById(R.id.imageFilterViewNext);
        imageFilterViewNotifications = view.findViewById(R.id.imageFilterViewNotifications);
        ImageFilterView imageFilterViewWaitingList = view.findViewById(R.id.imageFilterViewWaitingList);
        TextView textViewSaloon = view.findViewById(R.id.textViewSaloon);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerViewDays = view.findViewById(R.id.recyclerViewDays);
        FloatingActionButton floatingActionButtonScheduleMenu = view.findViewById(R.id.floatingActionButtonScheduleMenu);
        appCompatButtonFinishCopy = view.findViewById(R.id.appCompatButtonFinishCopy);
        appCompatButtonCancelTransfer = view.findViewById(R.id.appCompatButtonCancelTransfer);

        zonedDateTimeCurrentMonth = ZonedDateTime.now(ZoneId.systemDefault());
        // With the setting off, every new view opens on the current month: leaving March for
        // another screen and returning in May shows May.
        if (zonedDateTimeSelectedMonth == null || !sharedPreferencesSchedule.getBoolean("sp_schedule_save_selected_month", true)) {
            zonedDateTimeSelectedMonth = zonedDateTimeCurrentMonth;
        }
        // A new view starts with no mode on.
        copyScheduleMode = false;
        transferNoteMode = false;
        noteFromWaitingListMode = false;
        // Needs the views found above and zonedDateTimeSelectedMonth already set, because it
        // builds the day list at once.
        createCalendar();

        SharedUser sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Fires on every new UserModel, so any change to notes or clients redraws the month and
        // the waiting-list badge.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), userModel -> {
            if (userModel != null) {
                mMasterModel = userModel.getMasterModel();
                mNotesModel = userModel.getNotesModel();
                mClientsModel = userModel.getClientsModel();
                // The salon link shows only when the master belongs to a salon and the display
                // setting is on.
                textViewSaloon.setVisibility(!mMasterModel.getSaloonId().isEmpty() && sharedPreferencesSchedule.getBoolean("sp_schedule_show_saloon", true) ? View.VISIBLE : View.GONE);
                showMonthNotes();
                updateQueueCount();
            }
        });

        SharedReload sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        // Each handled flag is cleared on the shared model itself, so a recreated view that gets
        // the model again does not act on it twice.
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), reloadModel -> {
            if (reloadModel != null) {
                // Stored so that later taps and the end methods read and clear the mode fields on
                // this same object.
                mReloadModel = reloadModel;
                handleReloadModel();
            }
        });

        // A dialog asks for the subscriptions screen before it closes. The navigation waits until
        // the schedule is on top again, where the action exists.
        navController = NavHostFragment.findNavController(this);
        // Fires on every destination change; navigateToSubscriptions checks the request flag
        // itself, so arriving back on the schedule with no request does nothing.
        onDestinationChangedListener = (controller, destination, arguments) -> {
            if (destination.getId() == R.id.scheduleFragment) {
                // Posted so the navigation runs after the current destination change has finished,
                // not inside its callback.
                view.post(this::navigateToSubscriptions);
            }
        };
        navController.addOnDestinationChangedListener(onDestinationChangedListener);

        // The tapped button is passed on as the popup menu's anchor.
        floatingActionButtonScheduleMenu.setOnClickListener(this::showMenu);
        appCompatButtonFinishCopy.setOnClickListener(v -> {
            if (!isClickSpam()) {
                finishCopySchedule();
            }
        });
        // One cancel button serves both the transfer and the waiting-list mode.
        appCompatButtonCancelTransfer.setOnClickListener(v -> {
            if (!isClickSpam()) {
                // Both end methods return at once when their mode is off, so calling both ends
                // whichever mode is on.
                endTransferNoteState();
                endNoteFromWaitingListState();
            }
        });
        textViewSaloon.setOnClickListener(v -> {
            if (!isClickSpam()) {
                navigate(ScheduleFragmentDirections.actionScheduleFragmentToSaloonMastersFragment(), null);
            }
        });
        imageFilterViewWaitingList.setOnClickListener(v -> {
            if (!isClickSpam()) {
                navigate(ScheduleFragmentDirections.actionScheduleFragmentToWaitingListDialogFragment(), null);
            }
        });
        imageFilterViewNotifications.setOnClickListener(v -> {
            if (!isClickSpam()) {
                showNotifications();
            }
        });
        // Loaded in advance so that showAds can display an ad without waiting for a load.
        loadAds();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon setting and the unread notifications may have changed on another screen.
        updateNotificationsCount();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed here because the NavController outlives this view, and the listener posts to the
        // view field.
        navController.removeOnDestinationChangedListener(onDestinationChangedListener);
        if (handlerTextView != null) {
            handlerTextView.removeCallbacksAndMessages(null);
        }
        // Cancels a pending show of the progress circle and dismisses it, so it does not stay up
        // over a destroyed view.
        hideLoading();
    }

    /**
     * Acts on the flags the schedule dialogs set and clears each one it handled.
     */
    private void handleReloadModel() {
        ReloadModel reloadModel = mReloadModel;
        // Flags are handled in a fixed order: data reloads first, then weekend edits, then modes,
        // then ads and navigation.
        if (reloadModel.isMonthNotes()) {
            reloadModel.setMonthNotes(false);
            showMonthNotes();
        }
        if (reloadModel.isUpdateQueue()) {
            reloadModel.setUpdateQueue(false);
            updateQueueCount();
        }
        // A local master's weekend, already written by the day dialog; position is the day's row.
        if (reloadModel.getDateToAddWeekend() != null && reloadModel.getDateToAddWeekend().length() > 0) {
            weekends.add(reloadModel.getDateToAddWeekend());
            // Only that one row is redrawn: position 14 is the row of the 15th, since the day
            // dialog was given day of month - 1.
            dayMigratedAdapter.notifyItemChanged(reloadModel.getPositionToAddWeekend());
            reloadModel.setDateToAddWeekend("");
        }
        if (reloadModel.getDateToCancelWeekend() != null && reloadModel.getDateToCancelWeekend().length() > 0) {
            // remove(Object) drops only the first entry equal to the date string.
            weekends.remove(reloadModel.getDateToCancelWeekend());
            dayMigratedAdapter.notifyItemChanged(reloadModel.getPositionToCancelWeekend());
            reloadModel.setDateToCancelWeekend("");
        }
        if (reloadModel.isCopyScheduleModeOn()) {
            reloadModel.setCopyScheduleModeOn(false);
            // Copy mode starts with the source date and its seat times; startCopySchedule keeps
            // its own copy of the times.
            startCopySchedule(reloadModel.getCopyScheduleDate(), reloadModel.getTimesForCopySchedule());
        }
        if (reloadModel.isTransferNoteModeOn()) {
            reloadModel.setTransferNoteModeOn(false);
            transferNoteMode = true;
            // Transfer mode needs no data of its own here; the note's fields stay on the
            // ReloadModel until endTransferNoteState clears them.
            dayMigratedAdapter.setTransferNoteState(true);
            appCompatButtonCancelTransfer.setText(R.string.salon_cancel_transfer);
            slideButton(appCompatButtonCancelTransfer, 22);
        }
        if (reloadModel.isNoteFromWaitingListModeOn()) {
            reloadModel.setNoteFromWaitingListModeOn(false);
            noteFromWaitingListMode = true;
            dayMigratedAdapter.setNoteFromWaitingListState(true);
            appCompatButtonCancelTransfer.setText(R.string.cancel_note_from_waiting_list);
            slideButton(appCompatButtonCancelTransfer, 22);
        }
        if (reloadModel.isShowAds()) {
            reloadModel.setShowAds(false);
            showAds();
        }
        // The flag is not cleared here, since the navigation can only happen while the schedule is
        // current.
        if (reloadModel.isNavigateToSubscriptions()) {
            navigateToSubscriptions();
        }
    }

    // START CALENDAR

    private void createCalendar() {
        // Both display settings default to true when never set.
        dayMigratedAdapter = new DayMigratedAdapter(context,
                sharedPreferencesSchedule.getBoolean("sp_schedule_show_service_time", true),
                sharedPreferencesSchedule.getBoolean("sp_schedule_service_time_instead_length", true));
        // The adapter keeps this list; createDays refills it in place.
        dayMigratedAdapter.setDays(days);
        // A one-column grid lists one day per row.
        recyclerViewDays.setLayoutManager(new GridLayoutManager(context, 1));
        recyclerViewDays.setAdapter(dayMigratedAdapter);
        // createDays fills the days list and needs dayMigratedAdapter to exist, so it runs after
        // the adapter is attached.
        createDays();

        dayMigratedAdapter.setOnDayMigratedClickListener((zonedDateTime, weekend) -> {
            // Taps that follow another tap too closely, or that come while a migrated database is
            // not ready, are dropped before any bundle is built.
            if (isClickSpam() || !isDatabaseReady()) {
                return;
            }
            Bundle bundle = new Bundle();
            // The day dialog gets the same day in several forms: epoch timestamp, date string, row
            // position and month document id.
            bundle.putLong("timestamp", Utils.getTimestampFromZonedDateTime(zonedDateTime));
            bundle.putString("date", Utils.getDateFromZonedDateTime(zonedDateTime));
            bundle.putBoolean("weekend", weekend);
            // The row position, such as 14 for the 15th, which comes back as the weekend position
            // in handleReloadModel.
            bundle.putInt("position", zonedDateTime.getDayOfMonth() - 1);
            bundle.putString("monthYear", Utils.getFirestoreMonthYearFromZonedDateTime(zonedDateTime));
            navigate(ScheduleFragmentDirections.actionScheduleFragmentToDayDialogFragment(), bundle);
        });

        dayMigratedAdapter.setOnAddNoteMigratedClickListener(zonedDateTime -> {
            if (isClickSpam() || !isDatabaseReady()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putLong("timestamp", Utils.getTimestampFromZonedDateTime(zonedDateTime));
            bundle.putString("date", Utils.getDateFromZonedDateTime(zonedDateTime));
            bundle.putString("monthYear", Utils.getFirestoreMonthYearFromZonedDateTime(zonedDateTime));
            bundle.putBoolean("monthYearCreated", monthYearCreated);
            navigate(ScheduleFragmentDirections.actionScheduleFragmentToAddNoteDialogFragment(), bundle);
        });

        // The adapter passes the note's client id, its master's Firestore id and its online flag.
        dayMigratedAdapter.setOnNoteDayMigratedClickListener((noteId, clientId, masterFirestoreId, onlineState, zonedDateTime) -> {
            if (isClickSpam() || !isDatabaseReady()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("noteId", noteId);
            bundle.putBoolean("onlineState", onlineState);
            bundle.putString("monthYear", Utils.getFirestoreMonthYearFromZonedDateTime(zonedDateTime));
            // A note with a client opens the booked note; an empty seat or a personal event the
            // empty-seat dialog.
            if (clientId > 0) {
                bundle.putString("navigatedFrom", "ScheduleFragment");
                // A null Firestore id is sent as "", so the dialog always gets a string.
                bundle.putString("masterFirestoreId", masterFirestoreId == null ? "" : masterFirestoreId);
                navigate(ScheduleFragmentDirections.actionScheduleFragmentToNoteClientDialogFragment(), bundle);
            } else {
                bundle.putBoolean("monthYearCreated", monthYearCreated);
                navigate(ScheduleFragmentDirections.actionScheduleFragmentToNoteEmptyDialogFragment(), bundle);
            }
        });

        // Copy mode: the adapter passes only days with no notes of their own.
        dayMigratedAdapter.setOnDayMigratedCopyScheduleClickListener((date, timestamp, position) -> {
            if (isClickSpam()) {
                return;
            }
            // A day already tapped in this copy session is ignored, so its seats are never queued
            // twice.
            for (NoteMigrated note : notesForCopySchedule) {
                if (note.getD().equals(date)) {
                    return;
                }
            }
            List<NoteMigrated> list = new ArrayList<>();
            for (String time : timesForCopySchedule) {
                // Id 0 until copyScheduleMigrated numbers the seats; the local path uses only
                // their time, date and timestamp.
                list.add(createEmptySeat(0, timestamp, time, date));
            }
            notesForCopySchedule.addAll(list);
            // Shows the queued seats on that row before anything is written.
            dayMigratedAdapter.setCopiedNotes(list, position);
        });

        dayMigratedAdapter.setOnDayMigratedTransferClickListener(zonedDateTime -> {
            if (isClickSpam()) {
                return;
            }
            String date = Utils.getDateFromZonedDateTime(zonedDateTime);
            long timestamp = Utils.getTimestampFromZonedDateTime(zonedDateTime);
            // On a day the note keeps its time, so a day that has a note at that time is refused.
            String time = mReloadModel.getTransferNoteTime();
            // A migrated master's times come from the loaded month notes; a local master's come
            // from SQLite.
            List<String> times = mMasterModel.isDbMigrated()
                    ? MigratedHelper.getDayNotesEmptySeatsTimes(date, mNotesModel.getMonthNotesMigrated(), currentMonthYear)
                    : SQLiteHelper.getInstance(context).getDayNotesEmptySeatsTimes(date);
            // A past day is refused before the time clash check runs.
            if (isPastDay(timestamp)) {
                Toast.makeText(context, context.getString(R.string.toast_error_transfer_note_past_time), Toast.LENGTH_LONG).show();
            } else if (times.contains(time)) {
                Toast.makeText(context, context.getString(R.string.toast_note_time_this_day_is_exists), Toast.LENGTH_LONG).show();
            } else {
                // Seat id 0 means onto the day, at the note's own time.
                transferNote(timestamp, time, date, 0);
            }
        });

        // Only empty seats reach this listener. The adapter passes the seat's time before its date.
        dayMigratedAdapter.setOnNoteMigratedTransferClickListener((seatId, timestamp, seatTime, seatDate) -> {
            if (isClickSpam()) {
                return;
            }
            if (isPastDay(timestamp)) {
                Toast.makeText(context, context.getString(R.string.toast_error_transfer_note_past_time), Toast.LENGTH_LONG).show();
            } else {
                // The seat's id, timestamp, time and date become the note's new place.
                transferNote(timestamp, seatTime, seatDate, seatId);
            }
        });

        dayMigratedAdapter.setOnDayNoteMigratedFromWaitingListClickListener(zonedDateTime -> {
            if (!isClickSpam()) {
                // Seat id 0 books the waiting client onto the day itself.
                noteFromWaitingList(0, Utils.getTimestampFromZonedDateTime(zonedDateTime), Utils.getDateFromZonedDateTime(zonedDateTime));
            }
        });

        // Only empty seats reach this listener; the adapter passes the seat's time, not its date,
        // so the date is taken from the row's day.
        dayMigratedAdapter.setOnNoteNoteMigratedFromWaitingListClickListener((seatId, timestamp, seatTime, zonedDateTime) -> {
            if (!isClickSpam()) {
                noteFromWaitingList(seatId, timestamp, Utils.getDateFromZonedDateTime(zonedDateTime));
            }
        });

        // The arrows move one month back or forward; changeMonth applies the tap filter.
        imageFilterViewPrevious.setOnClickListener(v -> changeMonth(-1));
        imageFilterViewNext.setOnClickListener(v -> changeMonth(1));
    }

    /**
     * Moves the shown month and shows its year briefly: it fades in, then out 700 ms later.
     */
    private void changeMonth(int months) {
        if (isClickSpam()) {
            return;
        }
        // plusMonths clamps the day: from 31 January one step gives 28 or 29 February. Only the
        // year and month are used afterwards.
        zonedDateTimeSelectedMonth = zonedDateTimeSelectedMonth.plusMonths(months);
        textViewCurrentYear.setText(DateTimeFormatter.ofPattern("yyyy").format(zonedDateTimeSelectedMonth));
        createDays();
        // Cancels a fade-out still pending from an earlier quick change, so the new year is not
        // hidden too soon.
        if (handlerTextView != null) {
            handlerTextView.removeCallbacksAndMessages(null);
        }
        textViewCurrentYear.setVisibility(View.VISIBLE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.textview_year_fade_in);
        // setFillAfter keeps the view in the animation's final state after it ends.
        fadeInAnimation.setFillAfter(true);
        textViewCurrentYear.startAnimation(fadeInAnimation);
        handlerTextView = new Handler(Looper.getMainLooper());
        handlerTextView.postDelayed(() -> {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.textview_year_fade_out);
            fadeOutAnimation.setFillAfter(true);
            textViewCurrentYear.startAnimation(fadeOutAnimation);
        }, 700L);
    }

    // END CALENDAR

    /**
     * Fills the day list with every day of the selected month and shows its notes.
     */
    private void createDays() {
        // "LLLL" is the stand-alone month name, shown with only its first letter upper-cased.
        String nameMonth = DateTimeFormatter.ofPattern("LLLL").format(zonedDateTimeSelectedMonth);
        textViewMonth.setText(nameMonth.substring(0, 1).toUpperCase() + nameMonth.substring(1).toLowerCase());
        currentMonthNumber = DateTimeFormatter.ofPattern("MM").format(zonedDateTimeSelectedMonth);
        currentMonthYear = Utils.getFirestoreMonthYearFromZonedDateTime(zonedDateTimeSelectedMonth);
        // Reset until showMonthNotes or readOnlineMonth learns the new month's state.
        monthYearCreated = false;
        days.clear();
        // February 2024 gives 29 days, in rows 0 to 28.
        int lengthOfMonth = zonedDateTimeSelectedMonth.toLocalDate().lengthOfMonth();
        for (int i = 1; i <= lengthOfMonth; i++) {
            days.add(zonedDateTimeSelectedMonth.withDayOfMonth(i));
        }
        // Rebinds every row with the new dates before the notes arrive.
        dayMigratedAdapter.notifyDataSetChanged();
        // Today's row is marked only in the current month.
        dayMigratedAdapter.setCurrentDate(zonedDateTimeCurrentMonth.getDayOfMonth() - 1, zonedDateTimeCurrentMonth);
        boolean currentMonth = zonedDateTimeCurrentMonth.getYear() == zonedDateTimeSelectedMonth.getYear()
                && zonedDateTimeCurrentMonth.getMonthValue() == zonedDateTimeSelectedMonth.getMonthValue();
        // The current month scrolls to today's row; any other month scrolls to the 1st.
        recyclerViewDays.scrollToPosition(currentMonth ? zonedDateTimeCurrentMonth.getDayOfMonth() - 1 : 0);
        showMonthNotes();
    }

    /**
     * Gives the adapter the shown month's notes and weekends: from the loaded NotesModel for a
     * migrated master (its month document is created when missing), else from SQLiteHelper.
     */
    private void showMonthNotes() {
        // Nothing can be drawn before the first UserModel arrives or before the calendar exists.
        if (mMasterModel == null || dayMigratedAdapter == null) {
            return;
        }
        if (mMasterModel.isDbMigrated()) {
            // The progress bar follows NotesModel loading only for a migrated master.
            progressBar.setVisibility(mNotesModel.isLoading() ? View.VISIBLE : View.INVISIBLE);
            // While loading, after an error, or with no months loaded, the adapter keeps what it
            // showed before.
            if (mNotesModel.isLoading() || mNotesModel.isError() || mNotesModel.getMonthNotesMigrated() == null) {
                return;
            }
            MonthNotesMigrated month = null;
            // The month is matched by its "MM-yyyy" id; the loop does not stop early, so the last
            // match wins.
            for (MonthNotesMigrated monthNotesMigrated : mNotesModel.getMonthNotesMigrated()) {
                if (currentMonthYear.equals(monthNotesMigrated.getId())) {
                    month = monthNotesMigrated;
                }
            }
            monthYearCreated = month != null;
            notes = month != null && month.getNotes() != null ? month.getNotes() : new ArrayList<>();
            weekends = month != null && month.getWeekends() != null ? month.getWeekends() : new ArrayList<>();
            if (month == null) {
                // A missing month gets its document created, and this pass draws it empty.
                createMonthYearDocument();
            }
        } else {
            SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
            notes = new ArrayList<>();
            // Local notes from the start of this month up to the start of the next, in epoch
            // seconds, converted to NoteMigrated.
            for (Note note : sqLiteHelper.getNotes(startOfMonth(0), startOfMonth(1))) {
                notes.add(toNoteMigrated(note));
            }
            weekends = sqLiteHelper.getWeekends();
            // Runs asynchronously: the online flags arrive later and redraw the rows.
            readOnlineMonth();
        }
        dayMigratedAdapter.setNotes(notes, mMasterModel.isOnline());
        // setNotes does not rebind the rows; setWeekends rebinds them all.
        dayMigratedAdapter.setWeekends(weekends);
    }

    /**
     * For a signed-in local master: whether the shown month has its online notes document, and which
     * of its notes are online.
     */
    private void readOnlineMonth() {
        // Only a signed-in master with a non-empty id has an online month to read.
        if (!mMasterModel.isAuth() || mMasterModel.getId().length() == 0) {
            return;
        }
        // Captured so that a late answer can be matched to the month it was asked for.
        final String monthYear = currentMonthYear;
        firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("notes").document(monthYear).get()
                .addOnSuccessListener(documentSnapshot -> {
                    // A month changed meanwhile keeps its own state.
                    if (!monthYear.equals(currentMonthYear) || getView() == null) {
                        return;
                    }
                    monthYearCreated = documentSnapshot.exists();
                    FirestoreMonthNotes firestoreMonthNotes = documentSnapshot.toObject(FirestoreMonthNotes.class);
                    // A missing document leaves the id list empty, so every note shows as offline.
                    onlineNoteIds.clear();
                    if (firestoreMonthNotes != null && firestoreMonthNotes.getNotes() != null) {
                        for (FirestoreNote firestoreNote : firestoreMonthNotes.getNotes()) {
                            onlineNoteIds.add(firestoreNote.getNoteId());
                        }
                    }
                    // The flags are set on the shown notes in place; setWeekends then rebinds all
                    // rows so they show.
                    for (NoteMigrated note : notes) {
                        note.setH(onlineNoteIds.contains(note.getA()));
                    }
                    dayMigratedAdapter.setWeekends(weekends);
                })
                .addOnFailureListener(e -> Log.d("FS", "read online month error: " + e.getMessage()));
    }

    /**
     * A local note as the adapters show it: a = id, b = timestamp, c = time, d = date, e = client,
     * h = online, i = service time, j = comment, k = personal event, l, m, n = income, tips,
     * expenses.
     */
    private NoteMigrated toNoteMigrated(Note note) {
        NoteMigrated noteMigrated = new NoteMigrated();
        noteMigrated.setA(note.getId());
        noteMigrated.setB(note.getTimestamp());
        noteMigrated.setC(note.getTime());
        noteMigrated.setD(note.getDate());
        noteMigrated.setE(note.getClientId());
        // Empty f and g, together with e and k of 0, make isEmptySeat count a note as an empty
        // seat.
        noteMigrated.setF("");
        noteMigrated.setG("");
        noteMigrated.setH(onlineNoteIds.contains(note.getId()));
        // A missing service time becomes "", so the adapter always gets a string.
        noteMigrated.setI(note.getServiceTime() == null ? "" : note.getServiceTime());
        noteMigrated.setJ(note.getComment());
        noteMigrated.setK(note.getPersonalEvent());
        noteMigrated.setL(note.getIncome());
        noteMigrated.setM(note.getTips());
        noteMigrated.setN(note.getExpenses());
        return noteMigrated;
    }

    /**
     * An empty seat: no client, no personal event, online as sp_online_create says.
     */
    private NoteMigrated createEmptySeat(int id, long timestamp, String time, String date) {
        NoteMigrated note = new NoteMigrated();
        note.setA(id);
        note.setB(timestamp);
        note.setC(time);
        note.setD(date);
        note.setF("");
        note.setG("");
        // sp_online_create defaults to false, so seats are created offline unless that setting is
        // on.
        note.setH(sharedPreferencesOnline.getBoolean("sp_online_create", false));
        note.setI("");
        note.setJ("");
        return note;
    }

    /**
     * This document holds the migrated master's lastId counter; each month is a document in its
     * notes subcollection.
     */
    private DocumentReference notesDocument() {
        return firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("notes");
    }

    private DocumentReference monthDocument(String monthYear) {
        return notesDocument().collection("notes").document(monthYear);
    }

    /**
     * Creates the migrated master's document of the shown month with empty lists. It reads first,
     * because set() would replace a month whose notes are only not loaded yet.
     */
    private void createMonthYearDocument() {
        // The month id and its start are captured now, because the read completes after the shown
        // month may have changed.
        final String monthYear = currentMonthYear;
        final DocumentReference documentReferenceMonthYear = monthDocument(monthYear);
        final long startOfMonth = Utils.getStartOfMonthFromTimestampForOnlineMonthNotes(Utils.getTimestampFromZonedDateTime(zonedDateTimeSelectedMonth));
        documentReferenceMonthYear.get().addOnSuccessListener(documentSnapshot -> {
            // An existing month document is left untouched.
            if (!documentSnapshot.exists()) {
                MonthNotesMigrated monthNotesMigrated = new MonthNotesMigrated();
                monthNotesMigrated.setId(monthYear);
                monthNotesMigrated.setMasterId(mMasterModel.getId());
                monthNotesMigrated.setStartOfMonth(startOfMonth);
                monthNotesMigrated.setNotes(new ArrayList<>());
                monthNotesMigrated.setMasterReminders(new ArrayList<>());
                monthNotesMigrated.setClientReminders(new ArrayList<>());
                monthNotesMigrated.setWeekends(new ArrayList<>());
                documentReferenceMonthYear.set(monthNotesMigrated)
                        .addOnFailureListener(e -> Log.d("FS", "monthYearDocument create error: " + e.getMessage()));
            }
        }).addOnFailureListener(e -> Log.d("FS", "read monthYearDocument error: " + e.getMessage()));
    }

    // COPY SCHEDULE

    private void startCopySchedule(String date, List<String> times) {
        copyScheduleMode = true;
        // Copies the times, so later changes to the ReloadModel's list do not affect this session.
        timesForCopySchedule = times == null ? new ArrayList<>() : new ArrayList<>(times);
        // Each session starts with no queued seats.
        notesForCopySchedule = new ArrayList<>();
        dayMigratedAdapter.setCopyScheduleState(true, date);
        // The month cannot change while copying.
        imageFilterViewPrevious.setVisibility(View.INVISIBLE);
        imageFilterViewNext.setVisibility(View.INVISIBLE);
        // A 22dp margin slides the finish button into view.
        slideButton(appCompatButtonFinishCopy, 22);
    }

    /**
     * Ends copy mode and writes the empty seats copied to the tapped days.
     */
    private void finishCopySchedule() {
        // Guards against a second tap on the finish button after copy mode has ended.
        if (!copyScheduleMode) {
            return;
        }
        copyScheduleMode = false;
        dayMigratedAdapter.setCopyScheduleState(false, "");
        imageFilterViewPrevious.setVisibility(View.VISIBLE);
        imageFilterViewNext.setVisibility(View.VISIBLE);
        slideButton(appCompatButtonFinishCopy, -122);
        // The shared copy fields are cleared before the write, so a dialog opened later starts
        // fresh.
        mReloadModel.setCopyScheduleDate("");
        mReloadModel.setTimesForCopySchedule(new ArrayList<>());
        // Ending with no day tapped writes nothing.
        if (notesForCopySchedule.isEmpty()) {
            return;
        }
        if (mMasterModel.isDbMigrated()) {
            copyScheduleMigrated(notesForCopySchedule);
        } else {
            for (NoteMigrated note : notesForCopySchedule) {
                // One local copy call per seat, each with a single time: three times copied onto
                // two days make six calls.
                SQLiteHelper.getInstance(context).copySchedule(sqLiteDatabase, Collections.singletonList(note.getC()), note.getD(), note.getB());
            }
            // Only the local path redraws here; the migrated transaction does not call
            // showMonthNotes.
            showMonthNotes();
        }
        notesForCopySchedule = new ArrayList<>();
    }

    /**
     * Adds the copied seats to the shown month in one transaction, their ids taken from the
     * lastId counter: with lastId 41 three seats get 42, 43 and 44.
     */
    private void copyScheduleMigrated(List<NoteMigrated> copiedNotes) {
        showLoading();
        final DocumentReference documentReferenceNotes = notesDocument();
        // All copied seats go into the shown month's document, since the month cannot change while
        // copying.
        final DocumentReference documentReferenceMonthNotes = monthDocument(currentMonthYear);
        firebaseFirestore.runTransaction(transaction -> {
            NotesMigrated notesMigrated = transaction.get(documentReferenceNotes).toObject(NotesMigrated.class);
            // Without the counter document nothing is written, yet the transaction still succeeds.
            if (notesMigrated != null) {
                int newId = notesMigrated.getLastId() + 1;
                for (int i = 0; i < copiedNotes.size(); i++) {
                    copiedNotes.get(i).setA(newId + i);
                }
                // arrayUnion adds each seat as a whole object; ids are assigned first, so the
                // written seats differ from one another.
                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(copiedNotes.toArray()));
                transaction.update(documentReferenceNotes, "lastId", newId + copiedNotes.size() - 1);
            }
            return null;
        }).addOnSuccessListener(result -> hideLoading()).addOnFailureListener(e -> {
            hideLoading();
            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
        });
    }

    // TRANSFER NOTE

    /**
     * Moves the note of the transfer fields to the date and time given, onto the empty seat seatId
     * (which it replaces) or, with seatId 0, onto the day. Unless the dialog asked to delete it, an
     * empty seat stays in the old place.
     */
    private void transferNote(long timestamp, String time, String date, int seatId) {
        // Both values were stored by the dialog that started the transfer and are read at tap
        // time.
        boolean deleteEmptySeat = mReloadModel.isTransferNoteDeleteEmptySeat();
        int noteId = mReloadModel.getTransferNoteId();
        if (mMasterModel.isDbMigrated()) {
            transferNoteMigrated(noteId, timestamp, time, date, seatId, deleteEmptySeat);
            return;
        }
        SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
        // Four local calls cover the two targets, day or seat, each either keeping or dropping an
        // empty seat at the old place. The day calls take the date before the time; the seat calls
        // take the time before the date.
        if (seatId == 0) {
            if (deleteEmptySeat) {
                sqLiteHelper.transferNoteOnDay(sqLiteDatabase, noteId, timestamp, date, time);
            } else {
                sqLiteHelper.transferNoteOnDayAndCreateEmptySeat(sqLiteDatabase, noteId, timestamp, date, time);
            }
        } else {
            if (deleteEmptySeat) {
                sqLiteHelper.transferNoteOnNote(sqLiteDatabase, noteId, timestamp, time, date, seatId);
            } else {
                sqLiteHelper.transferNoteOnNoteAndCreateEmptySeat(sqLiteDatabase, noteId, timestamp, time, date, seatId);
            }
        }
        endTransferNoteState();
        showMonthNotes();
    }

    /**
     * The migrated transfer, in one transaction over the source month, the shown month and the
     * lastId counter (for the empty seat left behind). A note no longer stored is reported.
     */
    private void transferNoteMigrated(int noteId, long timestamp, String time, String date, int seatId, boolean deleteEmptySeat) {
        showLoading();
        // The source month id was stored when the transfer began; the target is the month shown
        // now.
        final String monthYearFrom = mReloadModel.getTransferMonthYearFrom();
        final String monthYearTo = currentMonthYear;
        final DocumentReference documentReferenceNotes = notesDocument();
        final DocumentReference documentReferenceFrom = monthDocument(monthYearFrom);
        final DocumentReference documentReferenceTo = monthDocument(monthYearTo);
        firebaseFirestore.runTransaction(transaction -> {
            NotesMigrated notesMigrated = transaction.get(documentReferenceNotes).toObject(NotesMigrated.class);
            MonthNotesMigrated monthFrom = transaction.get(documentReferenceFrom).toObject(MonthNotesMigrated.class);
            // Within one month the source object is reused, so both edits land in one list and one
            // update.
            MonthNotesMigrated monthTo = monthYearFrom.equals(monthYearTo) ? monthFrom
                    : transaction.get(documentReferenceTo).toObject(MonthNotesMigrated.class);
            NoteMigrated movedNote = null;
            if (notesMigrated != null && monthFrom != null && monthTo != null) {
                // The note is looked up by id in the server's copy, so a note deleted elsewhere in
                // the meantime ends the transaction with false.
                for (NoteMigrated note : monthFrom.getNotes()) {
                    if (note.getA() == noteId) {
                        movedNote = note;
                    }
                }
            }
            if (movedNote == null) {
                // Returning false writes nothing; the success handler then shows a toast.
                return false;
            }
            monthFrom.getNotes().remove(movedNote);
            if (!deleteEmptySeat) {
                // The seat left behind takes the next id, so lastId 41 gives 42, and keeps the
                // note's old timestamp, time and date.
                int newId = notesMigrated.getLastId() + 1;
                monthFrom.getNotes().add(createEmptySeat(newId, movedNote.getB(), movedNote.getC(), movedNote.getD()));
                transaction.update(documentReferenceNotes, "lastId", newId);
            }
            // Walks backwards so that removing by index does not skip entries; with seatId 0
            // nothing is removed.
            for (int i = monthTo.getNotes().size() - 1; i >= 0; i--) {
                if (seatId > 0 && monthTo.getNotes().get(i).getA() == seatId) {
                    monthTo.getNotes().remove(i);
                }
            }
            movedNote.setB(timestamp);
            movedNote.setC(time);
            movedNote.setD(date);
            monthTo.getNotes().add(movedNote);
            transaction.update(documentReferenceFrom, "notes", monthFrom.getNotes());
            // A reference comparison: the target is written separately only when it is a different
            // month's object.
            if (monthTo != monthFrom) {
                transaction.update(documentReferenceTo, "notes", monthTo.getNotes());
            }
            return true;
        }).addOnSuccessListener(transferred -> {
            hideLoading();
            if (!transferred) {
                Toast.makeText(context, context.getString(R.string.salon_note_not_exists_title), Toast.LENGTH_LONG).show();
            }
            // Transfer mode ends whether or not the note was found; a failed transaction leaves
            // the mode on.
            endTransferNoteState();
        }).addOnFailureListener(e -> {
            hideLoading();
            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Leaves transfer mode and clears every transfer field, so no earlier transfer's data survives
     * into the next one.
     */
    private void endTransferNoteState() {
        if (!transferNoteMode) {
            return;
        }
        transferNoteMode = false;
        dayMigratedAdapter.setTransferNoteState(false);
        slideButton(appCompatButtonCancelTransfer, -122);
        mReloadModel.setTransferNoteDeleteEmptySeat(false);
        mReloadModel.setTransferNoteId(0);
        mReloadModel.setTransferPersonalClientId(0);
        mReloadModel.setTransferTimestampFrom(0);
        mReloadModel.setTransferClientFirestoreId("");
        mReloadModel.setTransferClientName("");
        mReloadModel.setTransferNoteTime("");
        mReloadModel.setTransferTimeFrom("");
        mReloadModel.setTransferDateFrom("");
        mReloadModel.setTransferMonthYearFrom("");
        mReloadModel.setTransferSelectedServicesIds(new ArrayList<>());
    }

    // NOTE FROM WAITING LIST

    /**
     * Books the waiting client onto the empty seat seatId or, with seatId 0, onto the day after its
     * last note (sp_schedule_additional_time later, or at sp_schedule_start_time on an empty day),
     * and takes the client off the waiting list.
     */
    private void noteFromWaitingList(int seatId, long timestamp, String date) {
        int clientId = mReloadModel.getNoteFromWaitingListClientId();
        String comment = mReloadModel.getNoteFromWaitingListComment() == null ? "" : mReloadModel.getNoteFromWaitingListComment();
        int queueId = mReloadModel.getNoteFromWaitingListId();
        // The defaults 600 and 120 apply when the settings were never saved.
        int startTime = sharedPreferencesSchedule.getInt("sp_schedule_start_time", 600);
        int additionalTime = sharedPreferencesSchedule.getInt("sp_schedule_additional_time", 120);
        if (mMasterModel.isDbMigrated()) {
            // The migrated path works out the day's next free time here, from the loaded notes,
            // before the transaction; that time is used only when seatId is 0.
            noteFromWaitingListMigrated(seatId, timestamp, date,
                    MigratedHelper.getNextNoteTimeThisDay(mNotesModel.getMonthNotesMigrated(), currentMonthYear, date, startTime, additionalTime),
                    clientId, comment, queueId);
            return;
        }
        if (seatId == 0) {
            // The local helper takes the start and gap settings and works out the time itself.
            SQLiteHelper.getInstance(context).noteToDayFromWaitingList(sqLiteDatabase, timestamp, startTime, additionalTime, date, clientId, comment, queueId);
        } else {
            SQLiteHelper.getInstance(context).noteToNoteFromWaitingList(sqLiteDatabase, seatId, clientId, comment, queueId);
        }
        endNoteFromWaitingListState();
        showMonthNotes();
        // The badge is refreshed because the client has left the queue.
        updateQueueCount();
    }

    /**
     * The migrated placement, in one transaction over the shown month, the lastId counter (for a
     * new note) and the clients document whose queue loses the entry.
     */
    private void noteFromWaitingListMigrated(int seatId, long timestamp, String date, String time, int clientId, String comment, int queueId) {
        showLoading();
        final String clientFirestoreId = mReloadModel.getNoteFromWaitingListClientFirestoreId() == null ? "" : mReloadModel.getNoteFromWaitingListClientFirestoreId();
        final DocumentReference documentReferenceNotes = notesDocument();
        final DocumentReference documentReferenceMonthNotes = monthDocument(currentMonthYear);
        final DocumentReference documentReferenceClients = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("clients");
        firebaseFirestore.runTransaction(transaction -> {
            NotesMigrated notesMigrated = transaction.get(documentReferenceNotes).toObject(NotesMigrated.class);
            MonthNotesMigrated monthNotes = transaction.get(documentReferenceMonthNotes).toObject(MonthNotesMigrated.class);
            ClientsMigrated clients = transaction.get(documentReferenceClients).toObject(ClientsMigrated.class);
            // A missing document aborts without writing anything; the caller reports it as a
            // missing note.
            if (notesMigrated == null || monthNotes == null || clients == null) {
                return false;
            }
            NoteMigrated note = null;
            if (seatId > 0) {
                for (NoteMigrated seat : monthNotes.getNotes()) {
                    if (seat.getA() == seatId) {
                        note = seat;
                    }
                }
                // A seat deleted since the tap is not found, and nothing is written.
                if (note == null) {
                    return false;
                }
            } else {
                // A new note on the day takes lastId + 1, so 41 gives 42, and the counter is moved
                // to match.
                note = createEmptySeat(notesMigrated.getLastId() + 1, timestamp, time, date);
                monthNotes.getNotes().add(note);
                transaction.update(documentReferenceNotes, "lastId", notesMigrated.getLastId() + 1);
            }
            // The client's id, Firestore id and comment turn the seat into a booked note; its time
            // and date stay as they were.
            note.setE(clientId);
            note.setF(clientFirestoreId);
            note.setJ(comment);
            // The queue is rebuilt without the entry whose a equals queueId; an unknown id leaves
            // it unchanged.
            List<QueueMigrated> queue = new ArrayList<>();
            if (clients.getQueue() != null) {
                for (QueueMigrated queueMigrated : clients.getQueue()) {
                    if (queueMigrated.getA() != queueId) {
                        queue.add(queueMigrated);
                    }
                }
            }
            transaction.update(documentReferenceMonthNotes, "notes", monthNotes.getNotes());
            transaction.update(documentReferenceClients, "queue", queue);
            return true;
        }).addOnSuccessListener(placed -> {
            hideLoading();
            if (!placed) {
                Toast.makeText(context, context.getString(R.string.salon_note_not_exists_title), Toast.LENGTH_LONG).show();
            }
            // As with a transfer, a failed transaction leaves the mode on.
            endNoteFromWaitingListState();
        }).addOnFailureListener(e -> {
            hideLoading();
            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
        });
    }

    private void endNoteFromWaitingListState() {
        if (!noteFromWaitingListMode) {
            return;
        }
        noteFromWaitingListMode = false;
        dayMigratedAdapter.setNoteFromWaitingListState(false);
        slideButton(appCompatButtonCancelTransfer, -122);
        mReloadModel.setNoteFromWaitingListId(0);
        mReloadModel.setNoteFromWaitingListClientId(0);
        mReloadModel.setNoteFromWaitingListClientFirestoreId("");
        mReloadModel.setNoteFromWaitingListClientName("");
        mReloadModel.setNoteFromWaitingListComment("");
    }

    /**
     * The waiting-list badge: the clients waiting in SQLite, or in the migrated clients' queue.
     */
    private void updateQueueCount() {
        int count = 0;
        // With no master model yet, the count comes from SQLite.
        if (mMasterModel != null && mMasterModel.isDbMigrated()) {
            if (mClientsModel != null && mClientsModel.getClientsMigrated() != null && mClientsModel.getClientsMigrated().getQueue() != null) {
                count = mClientsModel.getClientsMigrated().getQueue().size();
            }
        } else {
            count = SQLiteHelper.getInstance(context).getQueueCount();
        }
        textViewWaitingListCount.setText(String.valueOf(count));
        // A count of zero hides the badge.
        textViewWaitingListCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    // MENU

    private void showMenu(View anchor) {
        if (isClickSpam() || mMasterModel == null) {
            return;
        }
        // The themed wrapper gives the popup the PopupMenu style.
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(context, R.style.PopupMenu), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_schedule, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.deleteEmptySeatsMonth) {
                // Deleting needs an active subscription, of type 2 for a migrated database.
                if (mMasterModel.isSubsActive() && (!mMasterModel.isDbMigrated() || mMasterModel.getSubsType() == 2)) {
                    startAlertDeleteEmptySeatsMonth();
                } else {
                    startAlertNoSubscription();
                }
            } else if (menuItem.getItemId() == R.id.copyEmptySeatsMonthForClient) {
                copyEmptySeats();
            } else if (menuItem.getItemId() == R.id.messageTemplates) {
                navigate(ScheduleFragmentDirections.actionScheduleFragmentToMessageTemplatesDialogFragment(), null);
            }
            // Every item is reported as handled.
            return true;
        });
        popupMenu.show();
    }

    /**
     * No client in e, empty f and g, and no personal event in k.
     */
    private static boolean isEmptySeat(NoteMigrated note) {
        return note.getE() == 0 && "".equals(note.getF()) && "".equals(note.getG()) && note.getK() == 0;
    }

    private void startAlertDeleteEmptySeatsMonth() {
        // Captured once, so the confirm button acts on the storage type seen when the dialog
        // opened.
        final boolean migrated = mMasterModel.isDbMigrated();
        boolean haveAnyEmptySeats = false;
        if (migrated) {
            // A migrated master's notes in memory are checked; a local master's month range is
            // queried in SQLite.
            for (NoteMigrated note : notes) {
                if (isEmptySeat(note)) {
                    haveAnyEmptySeats = true;
                }
            }
        } else {
            haveAnyEmptySeats = !SQLiteHelper.getInstance(context).emptySeatsForDelete(startOfMonth(0), startOfMonth(1)).isEmpty();
        }
        if (!haveAnyEmptySeats) {
            Toast.makeText(context, context.getString(R.string.toast_no_empty_seats_to_delete), Toast.LENGTH_SHORT).show();
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        TextView textViewConfirmQuestion = dialogView.findViewById(R.id.textViewConfirmQuestion);
        // With "May" shown, the question is the string resource followed by " May?".
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_delete_empty_seats_month_for) + " " + textViewMonth.getText() + "?");
        alertDialogConfirmDeleteEmptySeatsMonth = new AlertDialog.Builder(context).setView(dialogView).create();
        Objects.requireNonNull(alertDialogConfirmDeleteEmptySeatsMonth.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDeleteEmptySeatsMonth.show();
        dialogView.findViewById(R.id.appCompatButtonNo).setOnClickListener(v -> {
            if (!isClickSpam()) {
                alertDialogConfirmDeleteEmptySeatsMonth.dismiss();
            }
        });
        dialogView.findViewById(R.id.appCompatButtonYes).setOnClickListener(v -> {
            if (isClickSpam()) {
                return;
            }
            alertDialogConfirmDeleteEmptySeatsMonth.dismiss();
            if (!migrated) {
                SQLiteHelper.getInstance(context).deleteEmptySeats(sqLiteDatabase, startOfMonth(0), startOfMonth(1));
                showMonthNotes();
            } else if (Utils.isNetworkAvailable(context)) {
                deleteEmptySeatsMigrated();
            } else {
                Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Removes the seats still empty on the server at commit time from the shown month.
     */
    private void deleteEmptySeatsMigrated() {
        showLoading();
        final DocumentReference documentReferenceMonthNotes = monthDocument(currentMonthYear);
        firebaseFirestore.runTransaction(transaction -> {
            MonthNotesMigrated monthNotesMigrated = transaction.get(documentReferenceMonthNotes).toObject(MonthNotesMigrated.class);
            if (monthNotesMigrated != null) {
                List<NoteMigrated> emptySeats = new ArrayList<>();
                for (NoteMigrated note : monthNotesMigrated.getNotes()) {
                    // Seats are picked from the server's copy inside the transaction, so a seat
                    // booked after the screen was drawn is kept.
                    if (isEmptySeat(note)) {
                        emptySeats.add(note);
                    }
                }
                // arrayRemove drops the elements equal to these objects as read; with no empty
                // seats it removes nothing.
                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(emptySeats.toArray()));
            }
            return null;
        }).addOnSuccessListener(result -> hideLoading()).addOnFailureListener(e -> {
            hideLoading();
            Toast.makeText(context, context.getString(R.string.toast_error_delete_empty_seat), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Puts the shown month's empty seats from today on onto the clipboard, one line per day with a
     * free time, e.g. "7.05 Wednesday:  10:00  12:00", after a header line. The day label follows
     * the copy-format settings; with sp_schedule_copy_empty_seats_on_weekday off, weekends are left
     * out.
     */
    private void copyEmptySeats() {
        String monthName = String.valueOf(textViewMonth.getText());
        // Start of today in epoch seconds; only seats later than it are copied.
        long startOfToday = Utils.getStartOfDayFromTimestamp(System.currentTimeMillis() / 1000);
        boolean insertMonthName = sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_month_name", false);
        boolean insertWeekday = sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday", true);
        // true, the default, includes days off; false leaves them out.
        boolean copyOnWeekends = sharedPreferencesSchedule.getBoolean("sp_schedule_copy_empty_seats_on_weekday", true);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(context.getString(R.string.empty_seats_on)).append(" ").append(monthName).append("\n");
        boolean anyEmptySeatsOnMonth = false;
        for (ZonedDateTime day : days) {
            String date = Utils.getDateFromZonedDateTime(day);
            List<NoteMigrated> dayNotes = new ArrayList<>();
            for (NoteMigrated note : notes) {
                // A seat qualifies when it is later than the start of today, is on this day, and
                // has no client (e 0) and no personal event (k 0).
                if (note.getB() > startOfToday && date.equals(note.getD()) && note.getE() == 0 && note.getK() == 0
                        && (copyOnWeekends || !weekends.contains(date))) {
                    dayNotes.add(note);
                }
            }
            if (dayNotes.isEmpty()) {
                continue;
            }
            // "HH:mm" without its colon sorts as a number: "09:30" is 930, "14:00" is 1400.
            dayNotes.sort(Comparator.comparingInt(note -> Integer.parseInt(note.getC().replace(":", ""))));
            String weekday = day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
            weekday = weekday.substring(0, 1).toUpperCase() + weekday.substring(1).toLowerCase();
            // With insertMonthName the day is followed by the localized month name, otherwise by
            // "." and the two-digit month: 7 and "05" give "7.05".
            String label = day.getDayOfMonth() + (insertMonthName ? " " + Utils.setLocalizedMonthName(monthName) : "." + currentMonthNumber)
                    + (insertWeekday ? " " + weekday : "") + ":";
            stringBuilder.append(label);
            for (NoteMigrated note : dayNotes) {
                stringBuilder.append("  ").append(note.getC());
            }
            stringBuilder.append("\n");
            anyEmptySeatsOnMonth = true;
        }
        // When no day qualified, only the header would remain, so nothing is copied.
        if (anyEmptySeatsOnMonth) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("", stringBuilder.toString()));
            }
            Toast.makeText(context, context.getString(R.string.toast_empty_seats_was_copied), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.toast_no_empty_seats_to_copy), Toast.LENGTH_SHORT).show();
        }
    }

    // NOTIFICATIONS

    /**
     * The icon, shown per sp_schedule_show_notification_icon, with the count of unread
     * notifications.
     */
    private void updateNotificationsCount() {
        boolean show = sharedPreferencesSchedule.getBoolean("sp_schedule_show_notification_icon", true);
        imageFilterViewNotifications.setVisibility(show ? View.VISIBLE : View.GONE);
        // With the icon hidden, the count is not read and the badge stays hidden.
        int count = show ? SQLiteHelper.getInstance(context).getUnreadNotificationsCount() : 0;
        textViewNotificationsCount.setText(String.valueOf(count));
        textViewNotificationsCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Lists the 50 newest notifications and marks the unread ones read.
     */
    private void showNotifications() {
        SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
        List<SavedNotification> savedNotifications = sqLiteHelper.getNotifications(1);
        String[] items = new String[savedNotifications.size()];
        for (int i = 0; i < savedNotifications.size(); i++) {
            SavedNotification savedNotification = savedNotifications.get(i);
            items[i] = savedNotification.getTitle() + "\n" + savedNotification.getMessage();
            if (savedNotification.getRead() == 0) {
                // Each unread entry is marked read as it is listed, before the dialog is shown.
                sqLiteHelper.setReadNotification(sqLiteDatabase, savedNotification.getId());
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.schedule_notifications)
                .setPositiveButton(R.string.settings_ok, null);
        if (items.length > 0) {
            // The items have no click action.
            builder.setItems(items, null);
        } else {
            builder.setMessage(R.string.schedule_no_notifications);
        }
        builder.show();
        // Refreshes the badge, which no longer counts the entries just marked read.
        updateNotificationsCount();
    }

    // ADS

    private void loadAds() {
        // An ad already loaded is kept, so creating the view again does not load another.
        if (mInterstitialAd != null) {
            return;
        }
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The show time is recorded when the ad is displayed, not when requested.
                        sharedPreferencesAds.edit().putLong("sp_ads_last_show", System.currentTimeMillis()).apply();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // An interstitial shows once; a fresh one is loaded.
                        mInterstitialAd = null;
                        loadAds();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d("FS", "Ad failed to load: " + loadAdError.getMessage());
                // After a failure no ad is held until the next loadAds call.
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Shows the interstitial to a master without an active subscription, at most once in 10 minutes.
     */
    private void showAds() {
        if (mMasterModel != null && !mMasterModel.isSubsActive()
                && System.currentTimeMillis() > sharedPreferencesAds.getLong("sp_ads_last_show", 0) + 600000) {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(requireActivity());
            } else {
                Log.d("FS", "Ad not shown, because mInterstitialAd is null");
            }
        }
    }

    // HELPERS

    private void navigateToSubscriptions() {
        // The flag is cleared only when the navigation happens, so a request made while a dialog
        // is on top waits until the schedule is current again.
        if (mReloadModel != null && mReloadModel.isNavigateToSubscriptions() && isCurrentDestination()) {
            mReloadModel.setNavigateToSubscriptions(false);
            navController.navigate(ScheduleFragmentDirections.actionScheduleFragmentToSubscriptionsFragment());
        }
    }

    private boolean isCurrentDestination() {
        NavDestination destination = navController.getCurrentDestination();
        return destination != null && destination.getId() == R.id.scheduleFragment;
    }

    /**
     * Navigates only while the schedule is on top, so a quick second tap does not fire the action
     * again from the dialog it opened, where the action does not exist.
     */
    private void navigate(NavDirections directions, @Nullable Bundle bundle) {
        if (isCurrentDestination()) {
            // Navigates by the action's id with a plain Bundle, so arguments are not passed
            // through the directions object.
            navController.navigate(directions.getActionId(), bundle);
        }
    }

    /**
     * The time is recorded only for accepted taps: with a 250 ms gap, taps at 0, 100, 200 and 300
     * ms let through the first and the last.
     */
    private boolean isClickSpam() {
        if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
            return true;
        }
        timeButtonClick = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * A migrated master's dialogs need the loaded notes and clients; meanwhile a toast says why the
     * tap does nothing. The local database is always ready.
     */
    private boolean isDatabaseReady() {
        if (mMasterModel == null || !mMasterModel.isDbMigrated()) {
            return true;
        }
        // A missing model or an error is reported before the loading check, so a failed load does
        // not show the wait message.
        if (mNotesModel == null || mClientsModel == null || mNotesModel.isError() || mClientsModel.isError()) {
            Toast.makeText(context, context.getString(R.string.toast_error_load_database_migrated), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mNotesModel.isLoading() || mClientsModel.isLoading()) {
            Toast.makeText(context, context.getString(R.string.toast_loading_database_migrated_please_wait), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Notes more than a day in the past cannot be transfer targets: at 10:00 today the cutoff is
     * 10:00 yesterday, so only today and later days pass.
     */
    private static boolean isPastDay(long timestamp) {
        // Both sides of the comparison are epoch seconds.
        return System.currentTimeMillis() / 1000 - 24 * 60 * 60 > Utils.getStartOfDayFromTimestamp(timestamp);
    }

    /**
     * Start of the selected month plus the given months, in epoch seconds.
     */
    private long startOfMonth(int plusMonths) {
        // startOfMonth(0) and startOfMonth(1) bound the selected month; December plus one rolls
        // over to January of the next year.
        return Utils.getStartOfMonthFromTimestamp(Utils.getTimestampFromZonedDateTime(zonedDateTimeSelectedMonth.plusMonths(plusMonths).withDayOfMonth(1)));
    }

    private void startAlertNoSubscription() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_no_subscription, null);
        alertDialogNoSubscription = new AlertDialog.Builder(context).setView(dialogView).create();
        Objects.requireNonNull(alertDialogNoSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoSubscription.show();
        dialogView.findViewById(R.id.appCompatButtonOk).setOnClickListener(v -> {
            if (!isClickSpam()) {
                alertDialogNoSubscription.dismiss();
            }
        });
    }

    /**
     * Slides a bottom button to the given bottom margin over 300 ms: 22dp shows it, -122dp puts it
     * below the edge.
     */
    private void slideButton(View button, int bottomMarginDp) {
        // Starts from the current margin, so a slide that reverses midway continues from where the
        // button is.
        final int startMargin = ((ConstraintLayout.LayoutParams) button.getLayoutParams()).bottomMargin;
        final int newBottomMargin = Utils.dpToPx(bottomMarginDp, context);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) button.getLayoutParams();
                // A linear blend in pixels after dpToPx; in dp, halfway from -122 to 22 is -50.
                layoutParams.bottomMargin = (int) (startMargin + (newBottomMargin - startMargin) * interpolatedTime);
                // Setting the params again requests a new layout on every frame.
                button.setLayoutParams(layoutParams);
            }
        };
        animation.setDuration(300);
        button.startAnimation(animation);
    }

    /**
     * The progress circle appears only if the work takes longer than 300 ms.
     */
    private void showLoading() {
        // hideLoading cancels this pending show if it is called before the delay ends.
        handlerCircleLoading = new Handler(Looper.getMainLooper());
        handlerCircleLoading.postDelayed(() -> alertDialogProgressCircle.show(), Utils.QUERY_LOADING_DELAY);
    }

    private void hideLoading() {
        if (handlerCircleLoading != null) {
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        // Dismissing also covers the case where the delayed show has already fired.
        if (alertDialogProgressCircle != null) {
            alertDialogProgressCircle.dismiss();
        }
    }
}

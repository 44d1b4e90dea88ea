package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.DayMigratedAdapter;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.shared.ReloadSMModel;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Month schedule screen for one master, identified by masterId. Day, note, add-note, copy and
 * transfer clicks come from DayMigratedAdapter; the arrows move the selected month.
 */
public class MasterFragment extends Fragment {

    // START VARIABLES
    private Context context;
    private View view;
    private ClientsModel mClientsModel;
    private NotesModel mNotesModel;
    private ReloadSMModel mReloadSMModel;
    private TextView textViewCurrentYear, textViewMonth;
    private ImageFilterView imageFilterViewPrevious, imageFilterViewNext;
    private ZonedDateTime zonedDateTimeCurrentMonth, zonedDateTimeSelectedMonth;
    private Handler handlerTextView;
    private RecyclerView recyclerViewDays;
    private DayMigratedAdapter dayMigratedAdapter;
    private String masterId = "";
    private boolean edit = false, subsActive = false;
    private SharedPreferences sharedPreferencesOnline, sharedPreferencesSchedule;
    private long timeButtonClick = 0;
    private boolean createCalendar = true;
    private String currentMonthYear = "";
    private List<ZonedDateTime> daysMigrated = new ArrayList<>();
    private List<NoteMigrated> migratedNotesForCopySchedule = new ArrayList<>();
    // END VARIABLES

    // START CALENDAR

    private void createCalendar() {
        // Builds the month header, the days adapter and all click listeners, starting on the month
        // that contains now.
        Log.d("FS", "createCalendar()");

        // Current Month
        Instant instant = Instant.ofEpochMilli(System.currentTimeMillis());
        // The selected and current month start from the same instant in the device's default zone.
        // Only the selected one is moved by the arrows.
        ZoneId zoneId = ZoneId.of(ZoneId.systemDefault().getId());
        zonedDateTimeSelectedMonth = ZonedDateTime.ofInstant(instant, zoneId);
        zonedDateTimeCurrentMonth = ZonedDateTime.ofInstant(instant, zoneId);

        // Formatting date to text
        DateTimeFormatter dateTimeFormatterMonth = DateTimeFormatter.ofPattern("LLLL").withZone(ZoneId.systemDefault());
        String nameMonth = dateTimeFormatterMonth.format(zonedDateTimeSelectedMonth);
        // "LLLL" gives the stand-alone month name. Only its first letter is upper-cased and the
        // rest lower-cased, so "march" becomes "March".
        String nameMonthText = nameMonth.substring(0, 1).toUpperCase() + nameMonth.substring(1).toLowerCase();

        // Setting the UI
        textViewMonth.setVisibility(View.VISIBLE);
        imageFilterViewPrevious.setVisibility(View.VISIBLE);
        imageFilterViewNext.setVisibility(View.VISIBLE);
        textViewMonth.setText(nameMonthText);

        // Both schedule display preferences default to true when never set.
        dayMigratedAdapter = new DayMigratedAdapter(
                context,
                        sharedPreferencesSchedule.getBoolean("sp_schedule_show_service_time", true),
                sharedPreferencesSchedule.getBoolean("sp_schedule_service_time_instead_length", true)
        );
        // The adapter gets the days list and is attached to a one-column grid before
        // createDaysMigrated() runs. The click listeners are set afterwards.
        dayMigratedAdapter.setDays(daysMigrated);

        recyclerViewDays.setLayoutManager(new GridLayoutManager(context, 1));
        recyclerViewDays.setAdapter(dayMigratedAdapter);

        createDaysMigrated();

        // Click interface
        dayMigratedAdapter.setOnDayMigratedClickListener(new DayMigratedAdapter.OnDayMigratedClickListener() {
            @Override
            public void onDayClick(ZonedDateTime zonedDateTimeFormatted, boolean isWeekend) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250){
                    return;
                }
                // timeButtonClick is shared by every listener in this fragment, including the
                // month arrows. A click within 250 ms of any accepted click is dropped, whichever
                // control it came from. elapsedRealtime counts from boot and ignores wall clock
                // changes; it starts at 0, so the first click passes.
                timeButtonClick = SystemClock.elapsedRealtime();

                // Check database
                if (mNotesModel != null && mClientsModel != null) {

                    // The checks run in this order: a model is missing, then still loading, then
                    // failed. A missing model and a load error show the same toast; loading shows
                    // the "please wait" one.
                    if (!mNotesModel.isLoading() && !mClientsModel.isLoading()) {

                        if (!mNotesModel.isError() && !mClientsModel.isError()) {

                    // Getting and formatting the date
                    long timestamp = Utils.getTimestampFromZonedDateTime(zonedDateTimeFormatted);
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
                    bundle.putInt("position", 0);
                    bundle.putString("monthYear", monthYear);

                    // Sending data & navigation
                            try {
                                // Navigating only while masterFragment is the current destination
                                // stops a quick second tap from firing the action again from an
                                // already open dialog, where the action does not exist. A missing
                                // current destination makes requireNonNull throw the
                                // NullPointerException caught below.
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.masterFragment) {
                                    Navigation.findNavController(view).navigate(R.id.action_masterFragment_to_dayDialogSMFragment, bundle);
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                // A NullPointerException during navigation restarts the whole app
                                // process instead of leaving this screen half navigated.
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
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Check database
                if (mNotesModel != null && mClientsModel != null) {

                    if (!mNotesModel.isLoading() && !mClientsModel.isLoading()) {

                        if (!mNotesModel.isError() && !mClientsModel.isError()) {

                    // Adding a note needs both edit rights and an active subscription. Without
                    // edit the permissions alert is shown even when there is also no subscription.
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

        dayMigratedAdapter.setOnNoteDayMigratedClickListener(new DayMigratedAdapter.OnNoteDayMigratedClickListener() {
            @Override
            public void onNoteClick(int positionNote, int size, String clientMasterId, boolean onlineState, ZonedDateTime zonedDateTimeFormatted) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Formatting the date
                String monthYear = Utils.getFirestoreMonthYearFromZonedDateTime(zonedDateTimeFormatted);

                // Sending arguments
                Bundle bundle = new Bundle();
                // noteId carries the note's position as given by the adapter.
                bundle.putInt("noteId", positionNote);
                bundle.putString("masterId", masterId);
                bundle.putString("navigatedFrom", "ScheduleFragment");
                bundle.putBoolean("onlineState", onlineState);
                bundle.putString("monthYear", monthYear);
                bundle.putString("clientMasterId", clientMasterId);
                bundle.putBoolean("subsActive", subsActive);

                // Navigation
                if (size > 0) {
                    // A note with size above 0 opens the client note dialog with no subscription
                    // check. An empty seat (size 0 or less) opens the empty note dialog, but only
                    // with an active subscription. Unlike day and add-note clicks, the models'
                    // loading and error state is not checked here.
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

        dayMigratedAdapter.setOnDayMigratedCopyScheduleClickListener(new DayMigratedAdapter.OnDayMigratedCopyScheduleClickListener() {
            @Override
            public void onDayCopyClick(String date, long timestamp, int notesSize) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // list holds only the notes made by this click and goes to the adapter.
                // migratedNotesForCopySchedule keeps growing across clicks and is not cleared
                // here. An empty times list passes an empty list to setCopiedNotes.
                List<NoteMigrated> list = new ArrayList<>();

                // Adding notes to migratedNotesForCopySchedule
                for (int i = 0; i < mReloadSMModel.getTimesForCopySchedule().size(); i++) {

                    // Creating a note with appropriate data
                    NoteMigrated note = new NoteMigrated();
                    note.setB(timestamp);
                    // Each time is cast to String, so getTimesForCopySchedule must hold only
                    // strings or this throws ClassCastException.
                    note.setC((String) mReloadSMModel.getTimesForCopySchedule().get(i));
                    note.setD(date);
                    note.setE(0);
                    note.setF("");
                    note.setG("");
                    // H is the only field taken from settings: the "sp_online_create" preference,
                    // false when never set. The other fields get zero or empty values; only B, C
                    // and D come from the clicked day.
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
                dayMigratedAdapter.setCopiedNotes(list, notesSize);
            }
        });

        dayMigratedAdapter.setOnNoteMigratedTransferClickListener(new DayMigratedAdapter.OnNoteMigratedTransferClickListener() {
            @Override
            public void onNoteTransferClick(int wrongPositionNote, long timestamp, String date, String time) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Current time
                long systemTime = System.currentTimeMillis() / 1000;

                // Notes more than a day in the past can't be transferred to
                long startDay = systemTime - 24 * 60 * 60;
                // Both sides must be in seconds. Example: at 10:00 today the cutoff is 10:00
                // yesterday. If the helper returns local midnight, yesterday's start is refused
                // and today's start passes, so only today and later days can be targets.
                if (startDay > Utils.getStartOfDayFromTimestamp(timestamp)){
                    Toast.makeText(context, context.getString(R.string.toast_error_transfer_note_past_time), Toast.LENGTH_LONG).show();
                }
                else {

                    // Note variables
                    boolean deleteEmptySeat = mReloadSMModel.isTransferNoteDeleteEmptySeat();
                    // Everything about the source note is read from mReloadSMModel. Only the
                    // target timestamp, date, time and wrongPositionNote come from this click.
                    int dayNotePositionFrom = mReloadSMModel.getTransferNoteId();
                    String monthYearFrom = mReloadSMModel.getTransferNoteMonthYearFrom();
                    String clientMasterId = mReloadSMModel.getTransferNoteClientFirestoreId();
                    String timeFrom = mReloadSMModel.getTransferNoteTimeFrom();
                    long timestampFrom = mReloadSMModel.getTransferNoteTimestampFrom();
                    String dateFrom = mReloadSMModel.getTransferNoteDateFrom();
                    int idFrom = mReloadSMModel.getTransferNoteClientPersonalId();
                    List<Integer> selectedServicesIds = mReloadSMModel.getTransferNoteSelectedServicesIds();
                    String clientName = mReloadSMModel.getTransferNoteClientName();

                    transferNoteOnNote(
                            dayNotePositionFrom,
                            timeFrom,
                            timestampFrom,
                            dateFrom,
                            monthYearFrom,
                            idFrom,
                            timestamp,
                            date,
                            time,
                            clientMasterId,
                            deleteEmptySeat,
                            wrongPositionNote,
                            selectedServicesIds,
                            clientName);
                }
            }
        });

        dayMigratedAdapter.setOnDayMigratedTransferClickListener(new DayMigratedAdapter.OnDayMigratedTransferClickListener() {
            @Override
            public void onDayTransferClick(ZonedDateTime zonedDate) {

                // Preventing click spamming
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                String date = Utils.getDateFromZonedDateTime(zonedDate);
                long timestampNewDate = Utils.getTimestampFromZonedDateTime(zonedDate);
                List<String> times = MigratedHelper.getDayNotesEmptySeatsTimes(date, mNotesModel.getMonthNotesMigrated(), currentMonthYear);


                // Notes more than a day in the past can't be transferred to
                if (System.currentTimeMillis() / 1000 - 24 * 60 * 60 > Utils.getStartOfDayFromTimestamp(timestampNewDate)){
                    Toast.makeText(context, context.getString(R.string.toast_error_transfer_note_past_time), Toast.LENGTH_LONG).show();
                }
                else if(times.contains(mReloadSMModel.getTransferNoteTime())){
                    // A transfer onto a whole day is refused when that day already has an empty
                    // seat at the transferred note's time. The match is plain string equality, so
                    // both times must use the same format.
                    Toast.makeText(context, context.getString(R.string.toast_note_time_this_day_is_exists), Toast.LENGTH_LONG).show();
                }
                else {

                    // Note variables
                    boolean deleteEmptySeat = mReloadSMModel.isTransferNoteDeleteEmptySeat();
                    // On a day transfer the note keeps its stored time; only the day changes.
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

                    // The argument order differs from transferNoteOnNote. Here the target time
                    // comes before the target date; there the date comes first. Check both call
                    // sites if either signature changes.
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
                // minusMonths clamps the day of month: a selected March 31 becomes February 28 (29
                // in a leap year), and later moves keep day 28. The month and year shown stay
                // correct.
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

                // The year is shown only briefly. It fades in, then fades out 700 ms later.
                // Visibility stays VISIBLE; fillAfter keeps the faded-out end state, so the label
                // looks hidden until the next month change.
                textViewCurrentYear.setVisibility(View.VISIBLE);

                Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.textview_year_fade_in);
                fadeInAnimation.setFillAfter(true);
                textViewCurrentYear.startAnimation(fadeInAnimation);

                // Pending fade-outs were cleared above, so rapid clicks restart the 700 ms delay
                // rather than fading the year out early. The no-argument Handler binds to the
                // calling thread's looper, which is the main thread in a click listener.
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
                // Same as the previous arrow, one month forward. The year label is filled only in
                // the two arrow handlers, never in createCalendar.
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
}

/*
 * Shows one day of a saloon master's schedule in a dialog: date, income, tips, expenses,
 * appointments, and actions to copy future empty seats or the day's times, delete empty seats and
 * toggle the weekend flag. Nothing is drawn until the activity-scoped shared view models deliver
 * the selected master; setDay then reads the fragment arguments and the cached month notes.
 * Clients are queried from Firestore only for saloon masters missing from the shared entity model,
 * then appended and republished. A client's history does the same for notes, services and photos.
 * Writes go to the month notes document, query reads feed counters in preferences, and all taps
 * share one debounce timestamp.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon.day;

import static com.sollatix.checkinbeauty.Utils.createProgressCircle;
import static com.sollatix.checkinbeauty.Utils.getClientGroupBackground;
import static com.sollatix.checkinbeauty.Utils.getClientGroupName;
import static com.sollatix.checkinbeauty.Utils.getClientGroupPhotoBackground;
import static com.sollatix.checkinbeauty.Utils.getCurrency;
import static com.sollatix.checkinbeauty.Utils.getDBDateFromTimestamp;
import static com.sollatix.checkinbeauty.Utils.getDateFromDBDate;
import static com.sollatix.checkinbeauty.Utils.getDayOfMonthFromTimestamp;
import static com.sollatix.checkinbeauty.Utils.getDayOfWeekFromTimestamp;
import static com.sollatix.checkinbeauty.Utils.getExampleDateLongFromTimestamp;
import static com.sollatix.checkinbeauty.Utils.getExampleDateShortFromTimestamp;
import static com.sollatix.checkinbeauty.Utils.getMonthNameFromTimestamp;
import static com.sollatix.checkinbeauty.Utils.getNumberFromTimestamp;
import static com.sollatix.checkinbeauty.Utils.getStartOfDayFromTimestamp;
import static com.sollatix.checkinbeauty.Utils.getThousandFormat;
import static com.sollatix.checkinbeauty.Utils.isAppInstalled;
import static com.sollatix.checkinbeauty.Utils.isEmptySeatInFuture;
import static com.sollatix.checkinbeauty.Utils.isNetworkAvailable;
import static com.sollatix.checkinbeauty.Utils.phoneCall;
import static com.sollatix.checkinbeauty.Utils.startFacebook;
import static com.sollatix.checkinbeauty.Utils.startInstagram;
import static com.sollatix.checkinbeauty.Utils.startSMS;
import static com.sollatix.checkinbeauty.Utils.startTelegram;
import static com.sollatix.checkinbeauty.Utils.startViber;
import static com.sollatix.checkinbeauty.Utils.startWhatsApp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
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
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterClients;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterPhotos;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterServices;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.DayFinance;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonAppointment;
import com.sollatix.checkinbeauty.models.SaloonClient;
import com.sollatix.checkinbeauty.models.SaloonDayAppointment;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonAppointmentAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonDayAppointmentsAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadSMModel;
import com.sollatix.checkinbeauty.shared.SelectedMasterModel;
import com.sollatix.checkinbeauty.shared.SharedReloadSM;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedSelectedMaster;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Reads its day from the arguments masterId, edit, subsActive, timestamp, date, weekend, position
 * and monthYear. With no arguments bundle at all, setDay shows a date error and hides the copy
 * schedule and weekend actions instead of drawing the day.
 */
public class DayDialogSMFragment extends DialogFragment {

    /**
     * Taken from the inflater in onCreateView. Toasts, dialogs, preferences and intents all go
     * through it, so no listener or helper here may run before onCreateView has assigned it.
     */
    private Context context;
    private View view;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Holds the pending delayed show of the list progress bar. hideLoadingClients drops it, so a
     * query that finishes within the delay never shows the bar at all.
     */
    private Handler handlerProgressBar;
    /**
     * Same role as handlerProgressBar, but for the modal progress circle used by the weekend
     * toggle and the empty seat delete transaction.
     */
    private Handler handlerCircleLoading;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    /**
     * Each field holds the latest popup of its kind so that the popup's own button listener can
     * dismiss it. Opening the same popup again replaces the reference with the new instance.
     */
    private AlertDialog
            alertDialogNoPermissions,
            alertDialogNoSubscription,
            alertDialogConfirmDeleteEmptySeatsDay,
            alertDialogClientNameCommentGroup,
            alertDialogComment,
            alertDialogClientMini,
            alertDialogAnyRemind,
            alertDialogPhoto,
            alertDialogAppointmentsMini,
            alertDialogClientContacts;
    /**
     * All are opened by fixed file names in onCreateView. The master file also carries the running
     * Firestore read and write counters that the queries and the transaction in this dialog add
     * to.
     */
    private SharedPreferences
            sharedPreferencesMaster,
            sharedPreferencesSchedule,
            sharedPreferencesFinance,
            sharedPreferencesSMSRemindersTemplate,
            sharedPreferencesWhatsAppRemindersTemplate,
            sharedPreferencesAnimateDialogs;
    private SharedReloadSM sharedReloadSM;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedUser sharedUser;
    private SharedSelectedMaster sharedSelectedMaster;
    private MasterModel mMasterModel;
    private SaloonModel mSaloonModel;
    /**
     * Delivered by the shared user observer and read by setDay, loadClients and the history
     * loader. It must be set before the selected master arrives, or the first loop in setDay fails
     * on null.
     */
    private SaloonMastersModel mSaloonMastersModel;
    private SelectedMasterModel mSelectedMasterModel;
    /**
     * Parts of the selected master's data, refreshed together on each delivery of the selected
     * master. setDay needs mNotesModel for the notes and totals, and loadClients needs
     * mServicesModel for the services of each row.
     */
    private NotesModel mNotesModel;
    private ServicesModel mServicesModel;
    private ClientsModel mClientsModel;
    private PhotosModel mPhotosModel;
    private ReloadSMModel mReloadSMModel;
    /**
     * Per-master cache of clients, month notes, services and photos for all saloon masters. The
     * loaders here append entries for missing masters to its lists and republish it through
     * sharedSaloonMastersEntity, so other screens reuse them.
     */
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private RecyclerView recyclerViewAppointments;
    private SaloonDayAppointmentsAdapter saloonDayAppointmentsAdapter;
    private AppCompatButton appCompatButtonOk;
    /**
     * timeButtonClick is the elapsedRealtime of the last accepted tap, shared by every button in
     * this dialog and its popups, so one tap blocks all others for the window. Example: with a 200
     * ms window, taps at 1000 and 1150 ms keep only the first. timestamp comes from the arguments
     * and is compared with seconds, not milliseconds.
     */
    private long timeButtonClick = 0, timestamp = 0;
    private TextView
            textViewDate,
            textViewCopyEmptySeatsOfThisDay,
            textViewDeleteEmptySeats,
            textViewCopyScheduleOfThisDay,
            textViewWeekend,
            textViewIncome,
            textViewTips,
            textViewExpenses;
    /**
     * masterId, date and monthYear come from the arguments. noteDateSMS and noteDateWhatsApp are
     * the reminder dates formatted by setDay. currency starts as USD, is replaced by the finance
     * preference, then by the matching saloon master's currency.
     */
    private String
            masterId = "",
            date = "",
            noteDateSMS = "",
            noteDateWhatsApp = "",
            monthYear = "",
            currency = "USD";
    private ProgressBar progressBar;
    /**
     * setDay starts true so the first delivery of the selected master draws the day. edit and
     * subsActive, read from the arguments, gate the copy schedule, delete and weekend actions,
     * checked in that order.
     */
    private boolean clientChanged = false,
            setDay = true,
            weekend = false,
            edit = false,
            subsActive = false;
    /**
     * reads is the tally of one Firestore query before it is added to the stored counter. It is
     * set to 1 when a query starts and then raised by one for each returned document.
     */
    private int
            position = -1,
            selectedClientGroupId = 1,
            reads = 0,
            writes = 0;
    /**
     * Notes of the month whose id equals monthYear. The list stays empty when no cached month
     * matches, and loadClients builds the appointment rows from it.
     */
    private List<NoteMigrated> notesMigrated = new ArrayList<>();
    private List<SaloonDayAppointment> saloonDayAppointments = new ArrayList<>();
    /**
     * timesForCopySchedule holds each distinct time of the day's notes. emptySeatsInFuture holds
     * the sorted empty seat times still ahead of now and feeds the copy empty seats text.
     */
    private List<String> timesForCopySchedule = new ArrayList<>(), emptySeatsInFuture = new ArrayList<>();

    /**
     * Uses the default dialog but turns off closing on an outside tap, so the day closes only
     * through its own buttons, the back key or the dismiss calls made after an action.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets the inflated layout supply the visible shape of the
        // dialog.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        // Not attached to the container, because the DialogFragment places the returned view into
        // its dialog itself.
        view = inflater.inflate(R.layout.dialog_fragment_day_sm, container, false);

        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesSMSRemindersTemplate = context.getSharedPreferences("shared_preferences_sms_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);

        // The dialog animation style is applied unless the preference has been set to false.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true))
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;

        // Built once here and reused by showLoading and hideLoading for the weekend toggle and the
        // delete transaction.
        alertDialogProgressCircle = createProgressCircle(context);

        textViewDate = view.findViewById(R.id.textViewDate);
        textViewCopyEmptySeatsOfThisDay = view.findViewById(R.id.textViewCopyEmptySeatsOfThisDay);
        textViewDeleteEmptySeats = view.findViewById(R.id.textViewDeleteEmptySeats);
        textViewCopyScheduleOfThisDay = view.findViewById(R.id.textViewCopyScheduleOfThisDay);
        textViewWeekend = view.findViewById(R.id.textViewWeekend);
        textViewIncome = view.findViewById(R.id.textViewIncome);
        textViewTips = view.findViewById(R.id.textViewTips);
        textViewExpenses = view.findViewById(R.id.textViewExpenses);
        recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        progressBar = view.findViewById(R.id.progressBar);

        // The preference currency is only a first value. setDay replaces it with the currency of
        // the saloon master whose id matches masterId.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

        RecyclerView.LayoutManager layoutManagerAppointments = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerViewAppointments.setLayoutManager(layoutManagerAppointments);
        // The adapter starts with no rows. They appear only once loadClients passes it the day's
        // appointments.
        saloonDayAppointmentsAdapter = new SaloonDayAppointmentsAdapter(context, currency);
        recyclerViewAppointments.setAdapter(saloonDayAppointmentsAdapter);

        // Scoped to the activity, so this dialog shares one instance with the screen that opened
        // it. It carries the copy schedule request back to that screen when the dialog closes.
        sharedReloadSM = new ViewModelProvider(requireActivity()).get(SharedReloadSM.class);
        sharedReloadSM.getReloadSMModel().observe(getViewLifecycleOwner(), new Observer<ReloadSMModel>() {
            @Override
            public void onChanged(ReloadSMModel reloadSMModel) {
                // Only the latest non-null model is kept. The copy schedule action mutates and
                // republishes it, so it must have arrived before that button is tapped.
                if (reloadSMModel != null) mReloadSMModel = reloadSMModel;
            }
        });

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // Keeps the master, saloon and saloon masters models from each non-null user
                // delivery. setDay reads the saloon masters list from it to pick the currency.
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mSaloonModel = userModel.getSaloonModel();
                    mSaloonMastersModel = userModel.getSaloonMastersModel();
                }
            }
        });

        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModel) {
                // Every republish of the entity model replaces this reference, including the
                // republishes made by this dialog's own loaders.
                if (saloonMastersEntityModel != null) mSaloonMastersEntityModel = saloonMastersEntityModel;
            }
        });

        sharedSelectedMaster = new ViewModelProvider(requireActivity()).get(SharedSelectedMaster.class);
        sharedSelectedMaster.getSelectedMasterModel().observe(getViewLifecycleOwner(), new Observer<SelectedMasterModel>() {
            @Override
            public void onChanged(SelectedMasterModel selectedMasterModel) {
                // Each non-null delivery refreshes all four parts of the selected master, and
                // setDay runs at most once per delivery.
                if (selectedMasterModel != null) {
                    mSelectedMasterModel = selectedMasterModel;
                    mNotesModel = mSelectedMasterModel.getNotesModel();
                    mClientsModel = mSelectedMasterModel.getClientsModel();
                    mServicesModel = mSelectedMasterModel.getServicesModel();
                    mPhotosModel = mSelectedMasterModel.getPhotosModel();

                    // The flag is cleared before the call so only the first delivery draws the
                    // day. setDay appends to emptySeatsInFuture without clearing it, so unguarded
                    // reruns would keep extending that list.
                    if (setDay) {
                        setDay = false;
                        setDay();
                    }

                    // A later delivery redraws the day only when clientChanged has been raised.
                    // The flag is lowered before the redraw starts.
                    if (clientChanged) {
                        clientChanged = false;
                        setDay();
                    }
                }
            }
        });

        textViewCopyEmptySeatsOfThisDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within Utils.TIME_BUTTON_CLICK_PREVENT of the last accepted tap are
                // ignored. An accepted tap stores its time, which then blocks every other button
                // too.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                // emptySeatsInFuture is filled only by setDay. An empty list here means no empty
                // seat of this day was found ahead of now.
                if (emptySeatsInFuture.size() > 0) {

                    String day = getDayOfMonthFromTimestamp(timestamp);
                    String month = getMonthNameFromTimestamp(timestamp, true);
                    // Capitalises the first letter and lowers the rest, so march becomes March.
                    // The weekday below gets the same treatment, so both strings must be
                    // non-empty.
                    month = month.substring(0, 1).toUpperCase() + month.substring(1).toLowerCase();
                    String monthNumber = getNumberFromTimestamp(timestamp);
                    String weekday = getDayOfWeekFromTimestamp(timestamp);
                    weekday = weekday.substring(0, 1).toUpperCase() + weekday.substring(1).toLowerCase();
                    String noteDate;

                    // Two preferences pick one of four headers. Example with day 5, month March,
                    // month number 03 and weekday Monday: month name with weekday gives 5 March
                    // Monday:, and month name alone gives 5 March:. Number with weekday gives 5.03
                    // Monday:, and number alone gives 5.03:.
                    if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_month_name", false)) {
                        if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday", true)) {
                            noteDate = day + " " + month + " " + weekday + ":";
                        } else {
                            noteDate = day + " " + month + ":";
                        }
                    } else {
                        if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday", true)) {
                            noteDate = day + "." + monthNumber + " " + weekday + ":";
                        } else {
                            noteDate = day + "." + monthNumber + ":";
                        }
                    }

                    // The text is the localized prefix, a space, the date header and a line break,
                    // then each seat time followed by two spaces. Example: seats 10:00 and 12:30
                    // give a second line of 10:00, two spaces, 12:30, two spaces.
                    StringBuilder result = new StringBuilder();
                    result.append(context.getString(R.string.empty_seats_on)).append(" ").append(noteDate).append("\n");

                    for (int i = 0; i < emptySeatsInFuture.size(); i++) {
                        String time = emptySeatsInFuture.get(i);
                        result.append(time).append(" ").append(" ");
                    }

                    // If the clipboard service is unavailable, nothing is copied, but the toast
                    // and dismiss still run.
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", result.toString());
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(context, context.getString(R.string.toast_empty_seats_was_copied), Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_no_empty_seats_to_copy), Toast.LENGTH_LONG).show();
                }
            }
        });

        textViewCopyScheduleOfThisDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                // Both flags come from the arguments. Without edit, the no permissions dialog
                // shows. With edit but no active subscription, the no subscription dialog shows.
                if (edit) {
                    if (subsActive) {
                        // The copy itself is not done here. The date, its distinct times and the
                        // copy mode flag are put on the shared reload model, which is republished
                        // before the dialog closes.
                        mReloadSMModel.setCopyScheduleDate(date);
                        mReloadSMModel.setTimesForCopySchedule(timesForCopySchedule);
                        mReloadSMModel.setCopyScheduleModeOn(true);
                        sharedReloadSM.setReloadSMModel(mReloadSMModel);
                        dismiss();
                    } else {
                        startAlertNoSubscription();
                    }
                } else {
                    startAlertNoPermissions();
                }
            }
        });

        textViewDeleteEmptySeats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                if (edit) {
                    if (subsActive) {
                        // A confirmation popup guards the delete. The transaction starts only from
                        // its yes button.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

                        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
                        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
                        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);

                        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_delete_empty_seats_day));

                        builder.setView(view);
                        alertDialogConfirmDeleteEmptySeatsDay = builder.create();
                        Objects.requireNonNull(alertDialogConfirmDeleteEmptySeatsDay.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogConfirmDeleteEmptySeatsDay.show();

                        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                                else timeButtonClick = SystemClock.elapsedRealtime();

                                alertDialogConfirmDeleteEmptySeatsDay.dismiss();
                            }
                        });

                        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                                else timeButtonClick = SystemClock.elapsedRealtime();

                                // The confirmation closes before the network check, so without a
                                // connection the user sees only the toast and must start again.
                                alertDialogConfirmDeleteEmptySeatsDay.dismiss();

                                if (isNetworkAvailable(context)) {
                                    deleteEmptySeatsMigrated();
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    } else {
                        startAlertNoSubscription();
                    }
                } else {
                    startAlertNoPermissions();
                }
            }
        });

        // Toggles this date in the month's weekends array. It is gated by edit and then
        // subsActive, like the other editing actions.
        textViewWeekend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                if (edit) {
                    if (subsActive) {
                        // The month document lives at
                        // masters/{masterId}/database/notes/notes/{monthYear}. Its weekends array
                        // holds the dates marked as weekend.
                        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(masterId).collection("database")
                                .document("notes").collection("notes").document(monthYear);

                        // The weekend flag from the arguments decides the direction. arrayRemove
                        // drops every copy of date and arrayUnion adds it only if absent, so
                        // repeating either write leaves the array unchanged. update fails when the
                        // month document does not exist, which ends in the error toast.
                        if (weekend) {
                            showLoading();
                            documentReferenceMonthNotes.update("weekends", FieldValue.arrayRemove(date))
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            // On success the dialog closes rather than updating
                                            // its own weekend label.
                                            hideLoading();
                                            dismiss();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            hideLoading();
                                            Toast.makeText(context, context.getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        } else {
                            showLoading();
                            documentReferenceMonthNotes.update("weekends", FieldValue.arrayUnion(date))
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            hideLoading();
                                            dismiss();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            hideLoading();
                                            Toast.makeText(context, context.getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    } else {
                        startAlertNoSubscription();
                    }
                } else {
                    startAlertNoPermissions();
                }
            }
        });

        // The row passes the client id, the time, the owning master's online id and the contacts
        // it knows.
        saloonDayAppointmentsAdapter.setOnSaloonDayAnyRemindClickListener(new SaloonDayAppointmentsAdapter.OnSaloonDayAnyRemindClickListener() {
            @Override
            public void onAnyRemindClick(int clientId, String time, String masterFirestoreId, String phoneNumber, String telegram, String facebook, String instagram) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                // A non-empty masterFirestoreId means the contacts come straight from the row.
                // Otherwise the profile is looked up by clientId in the selected master's migrated
                // clients and groups, which needs mClientsModel and mNotesModel to be set.
                if (masterFirestoreId.length() > 0) {
                    // Only the contact fields are set on the new client, because sendAnyRemind
                    // reads nothing else from the profile.
                    ClientProfile clientProfile = new ClientProfile();
                    Client client = new Client();

                    client.setPhoneNumber(phoneNumber);
                    client.setTelegram(telegram);
                    client.setFacebook(facebook);
                    client.setInstagram(instagram);
                    clientProfile.setClient(client);

                    sendAnyRemind(time, clientProfile);
                } else {
                    ClientProfile clientProfile = MigratedHelper.getClientProfile(clientId, mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups(), mNotesModel.getMonthNotesMigrated());

                    sendAnyRemind(time, clientProfile);
                }
            }
        });

        saloonDayAppointmentsAdapter.setOnSaloonDaySMSRemindClickListener(new SaloonDayAppointmentsAdapter.OnSaloonDaySMSRemindClickListener() {
            @Override
            public void onSMSRemindClick(String phoneNumber, String time) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                // The row supplies the phone number and time. The date in the text is the
                // noteDateSMS formatted by setDay.
                sendSMSRemind(phoneNumber, time);
            }
        });

        saloonDayAppointmentsAdapter.setOnSaloonDayWhatsAppRemindClickListener(new SaloonDayAppointmentsAdapter.OnSaloonDayWhatsAppRemindClickListener() {
            @Override
            public void onWhatsAppRemindClick(String phoneNumber, String time) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                // Works like the SMS reminder, but through WhatsApp and with noteDateWhatsApp.
                sendWhatsAppRemind(phoneNumber, time);
            }
        });

        // The row passes the client id, its online account id, the client's master and whether the
        // client is deleted. The master id is passed on to the card as its masterId.
        saloonDayAppointmentsAdapter.setOnSaloonDayClientClickListener(new SaloonDayAppointmentsAdapter.OnSaloonDayClientClickListener() {
            @Override
            public void onClientClick(int clientId, String firestoreClientId, String clientMasterId, boolean clientDeleted) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                // Tapping a deleted client's row does nothing.
                if (!clientDeleted) startAlertDialogClientMiniSaloon(clientId, clientMasterId, firestoreClientId);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The full-width layout is set on resume, after the dialog window exists and is shown. The
        // height follows the content.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reads the arguments, picks the currency, and fills in the date, finance totals, copy and
     * delete actions and weekend label. It then builds the appointment list through loadClients.
     * It runs from the selected master observer and needs mSaloonMastersModel. A null mNotesModel
     * only leaves the totals at zero and the notes lists empty.
     */
    private void setDay() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing string key gives null here, not an empty string.
            masterId = bundle.getString("masterId");
            edit = bundle.getBoolean("edit");
            subsActive = bundle.getBoolean("subsActive");
            timestamp = bundle.getLong("timestamp");
            date = bundle.getString("date");
            weekend = bundle.getBoolean("weekend");
            position = bundle.getInt("position");
            monthYear = bundle.getString("monthYear");

            saloonDayAppointmentsAdapter.setMasterId(masterId);

            // The loop does not stop at a match, so if ids repeat, the last match sets the
            // currency. With no match, the preference currency stays.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                    currency = mSaloonMastersModel.getSaloonMasters().get(i).getCurrency();
                    saloonDayAppointmentsAdapter.setCurrency(currency);
                }
            }

            // date is in the stored database form, and getDateFromDBDate turns it into the shown
            // text.
            String dateToDisplay = getDateFromDBDate(date);
            textViewDate.setText(dateToDisplay);

            List<String> timesTemp = new ArrayList<>();
            List<String> emptySeatsTemp = new ArrayList<>();
            boolean hasEmptySeats = false;

            DayFinance dayFinance = new DayFinance();

            if (mNotesModel != null) {
                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();

                for (int i = 0; i < monthNotesMigrated.size(); i++) {
                    // As with the currency loop, the last month with id monthYear wins. Without
                    // one, notesMigrated keeps its previous value, which is initially empty.
                    if (monthNotesMigrated.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesMigrated.get(i).getNotes();
                    }
                }

                // Sums over the day's notes only. Example: two notes of this date with getL 1500
                // and 2000, getM 100 and 0, and getN 0 and 300 give income 3500, tips 100 and
                // expenses 300.
                int income = 0, tips = 0, expenses = 0;

                for (int i = 0; i < notesMigrated.size(); i++) {
                    if (notesMigrated.get(i).getD().equals(date)) {
                        // Every note of the day adds its time, empty seats included, so the copy
                        // schedule list also holds empty seat times. Repeats are removed further
                        // down.
                        timesTemp.add(notesMigrated.get(i).getC());

                        income += notesMigrated.get(i).getL();
                        tips += notesMigrated.get(i).getM();
                        expenses += notesMigrated.get(i).getN();

                    }

                    // a note of this day without client, client name and service is an empty seat
                    if (notesMigrated.get(i).getD().equals(date) &&
                            notesMigrated.get(i).getE() == 0 &&
                            notesMigrated.get(i).getF().length() == 0 &&
                            notesMigrated.get(i).getK() == 0) {
                        // These times feed the copy empty seats action. deleteEmptySeatsMigrated
                        // applies its own test, which also requires an empty getG.
                        emptySeatsTemp.add(notesMigrated.get(i).getC());

                        hasEmptySeats = true;
                    }
                }

                dayFinance.setIncome(income);
                dayFinance.setTips(tips);
                dayFinance.setExpenses(expenses);
            }

            // Keeps first-seen order and drops repeats. Example: 10:00, 10:00, 12:00 becomes
            // 10:00, 12:00. The field is never cleared, so a redraw only adds times not already
            // there.
            for (int i = 0; i < timesTemp.size(); i++) {
                if (!timesForCopySchedule.contains(timesTemp.get(i))) {
                    timesForCopySchedule.add(timesTemp.get(i));
                }
            }

            if (timesForCopySchedule.size() > 0) textViewCopyScheduleOfThisDay.setVisibility(View.VISIBLE);
            else textViewCopyScheduleOfThisDay.setVisibility(View.GONE);

            // The delete action shows whenever the day has at least one empty seat, past days
            // included, unlike the copy action below.
            if (hasEmptySeats) textViewDeleteEmptySeats.setVisibility(View.VISIBLE);
            else textViewDeleteEmptySeats.setVisibility(View.GONE);

            // timestamp and the start of today are both in seconds. A timestamp not later than the
            // start of today hides the copy empty seats action.
            if (timestamp > getStartOfDayFromTimestamp(System.currentTimeMillis() / 1000)) {
                if (emptySeatsTemp.size() > 0) {
                    // for today only the seats that are still ahead count
                    if (getDBDateFromTimestamp(System.currentTimeMillis() / 1000).equals(date)) {
                        // The current time is read again for each seat, and isEmptySeatInFuture
                        // compares the seat time with it.
                        for (int i = 0; i < emptySeatsTemp.size(); i++) {
                            if (isEmptySeatInFuture(emptySeatsTemp.get(i), (System.currentTimeMillis() / 1000))) {
                                emptySeatsInFuture.add(emptySeatsTemp.get(i));
                            }
                        }
                    } else {
                        // For a later day every empty seat counts, and from here the field refers
                        // to the same list object as emptySeatsTemp.
                        emptySeatsInFuture = emptySeatsTemp;
                    }

                    if (emptySeatsInFuture.size() > 0) {
                        // Sorts in case-insensitive string order. For times written with two-digit
                        // hours, such as 09:30 and 14:00, this matches clock order.
                        emptySeatsInFuture.sort(new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                return o1.compareToIgnoreCase(o2);
                            }
                        });
                        textViewCopyEmptySeatsOfThisDay.setVisibility(View.VISIBLE);
                    } else {
                        textViewCopyEmptySeatsOfThisDay.setVisibility(View.GONE);
                    }

                } else {
                    textViewCopyEmptySeatsOfThisDay.setVisibility(View.GONE);
                }
            } else {
                textViewCopyEmptySeatsOfThisDay.setVisibility(View.GONE);
            }

            // The label names the action a tap will take: clear the weekend if the day is one, set
            // it otherwise.
            if (weekend) {
                textViewWeekend.setText(context.getString(R.string.day_cancel_weekend));
            } else {
                textViewWeekend.setText(context.getString(R.string.day_set_weekend));
            }

            // All four models must be present. Otherwise the appointment list stays empty until
            // setDay runs again.
            if (mNotesModel != null && mClientsModel != null && mServicesModel != null && mSaloonMastersEntityModel != null) loadClients();

            // A zero total hides its line. Example: income 12500 shows the text from getCurrency
            // for the currency, a space, then getThousandFormat(12500).
            if (dayFinance.getIncome() > 0) {
                String income = getCurrency(currency, context) + " " + getThousandFormat(dayFinance.getIncome());
                textViewIncome.setText(income);
            } else {
                textViewIncome.setVisibility(View.GONE);
            }

            if (dayFinance.getTips() > 0) {
                String tips = getCurrency(currency, context) + " " + getThousandFormat(dayFinance.getTips());
                textViewTips.setText(tips);
            } else {
                textViewTips.setVisibility(View.GONE);
            }

            if (dayFinance.getExpenses() > 0) {
                String expenses = getCurrency(currency, context) + " " + getThousandFormat(dayFinance.getExpenses());
                textViewExpenses.setText(expenses);
            } else {
                textViewExpenses.setVisibility(View.GONE);
            }

            // Both reminder dates default to the long example format. Each template preference can
            // switch its own channel to the short format independently.
            if (sharedPreferencesSMSRemindersTemplate.getBoolean("sp_sms_reminders_template_date_format", true)) {
                noteDateSMS = getExampleDateLongFromTimestamp(timestamp);
            } else {
                noteDateSMS = getExampleDateShortFromTimestamp(timestamp);
            }

            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_date_format", true)) {
                noteDateWhatsApp = getExampleDateLongFromTimestamp(timestamp);
            } else {
                noteDateWhatsApp = getExampleDateShortFromTimestamp(timestamp);
            }

        } else {
            // Without arguments, only the date error remains. The copy schedule and weekend
            // actions become invisible but keep their space, and the totals are removed.
            textViewDate.setText(context.getString(R.string.date_error));
            textViewCopyScheduleOfThisDay.setVisibility(View.INVISIBLE);
            textViewWeekend.setVisibility(View.INVISIBLE);
            textViewIncome.setVisibility(View.GONE);
            textViewTips.setVisibility(View.GONE);
            textViewExpenses.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a small client card for client i of the given master, with photo, group, comment,
     * master name, contact buttons and a link to the appointment history. masterId here is the
     * parameter, the client's own master, and it shadows the field for the whole method, including
     * the history queries. The client must already be in the cached entity clients, which
     * loadClients fills.
     */
    private void startAlertDialogClientMiniSaloon(int i, String masterId, String firestoreClientId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_client_mini_saloon, null);

        ConstraintLayout constraintLayoutClientPhotoBackground = view.findViewById(R.id.constraintLayoutClientPhotoBackground);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = view.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = view.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = view.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = view.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = view.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = view.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = view.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = view.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = view.findViewById(R.id.textViewClientComment);
        TextView textViewMasterName = view.findViewById(R.id.textViewMasterName);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // Looks the client up by id and master in the cached clients of every saloon master.
        SaloonClient saloonClient = MigratedHelper.getSaloonClient(i, masterId, mSaloonMastersEntityModel.getClients());

        textViewClientName.setText(saloonClient.getName());
        // The group name, badge background and photo background all derive from the client group.
        // getClientGroupName receives the stored name along with the context.
        textViewClientGroup.setText(getClientGroupName(saloonClient.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, getClientGroupBackground(saloonClient.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, getClientGroupPhotoBackground(saloonClient.getClientGroup().getColor())));

        if (saloonClient.getComment().length() > 0) {
            textViewClientComment.setText(saloonClient.getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        textViewMasterName.setText(saloonClient.getMasterName());

        // A non-empty firestoreClientId marks a client with an online account. The online badge
        // shows, and the client document is fetched to pick the photo.
        if (firestoreClientId.length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            firebaseFirestore.collection("clients").document(firestoreClientId).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()) {
                                FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");
                                    // The online thumbnail wins when its token is set. Otherwise
                                    // the personal thumbnail path is used, and with neither the
                                    // photo view keeps its layout default.
                                    if (firestoreClient.getThumbnailToken().length() > 0) {
                                        String clientThumbnailUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/client-thumbnail%2F" +
                                                firestoreClient.getId() +
                                                "?alt=media&token=" + firestoreClient.getThumbnailToken();
                                        Picasso.get().load(clientThumbnailUrl).into(imageFilterViewClientPhoto);
                                    } else if (saloonClient.getThumbnailPath().length() > 0) {
                                        Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath()).into(imageFilterViewClientPhoto);
                                    }
                                } else {
                                    // A missing or unreadable document shows a toast but leaves
                                    // the rest of the card usable.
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
        } else {
            // Without an online account, only the personal thumbnail can be shown.
            if (saloonClient.getThumbnailPath().length() > 0) {
                Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath()).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Icons at 0.2 alpha mark a missing contact. The dimming is visual only, because the click
        // listeners below are set either way. Example: an empty phone with a non-empty Telegram
        // handle dims phone, SMS, WhatsApp and Viber but keeps Telegram bright.
        if (saloonClient.getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewViber.setAlpha(0.2f);
            if (saloonClient.getTelegram().length() == 0) {
                imageFilterViewTelegram.setAlpha(0.2f);
            } else {
                imageFilterViewTelegram.setAlpha(1.0f);
            }
        } else {
            imageFilterViewPhone.setAlpha(1.0f);
            imageFilterViewSMS.setAlpha(1.0f);
            imageFilterViewWhatsApp.setAlpha(1.0f);
            imageFilterViewViber.setAlpha(1.0f);
            imageFilterViewTelegram.setAlpha(1.0f);
        }

        if (saloonClient.getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1.0f);
        }

        if (saloonClient.getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1.0f);
        }

        builder.setView(view);
        alertDialogClientMini = builder.create();
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();

        // Opens the history popup, which needs the cached notes, services and photos of every
        // saloon master. Missing ones load in two steps: notes first, then services and photos
        // together. Each step appends to the shared entity model before the list is built.
        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View view = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);

                TextView textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);
                RecyclerView recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

                RecyclerView.LayoutManager layoutManagerAppointments = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                recyclerViewAppointments.setLayoutManager(layoutManagerAppointments);

                // Uses the currency current at tap time, which setDay may have taken from the
                // saloon master.
                SaloonAppointmentAdapter saloonAppointmentAdapter = new SaloonAppointmentAdapter(currency);
                recyclerViewAppointments.setAdapter(saloonAppointmentAdapter);

                // notes, services and photos of every saloon master are needed for the history
                if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                    // Builds the history of client i of masterId from all masters' cached data,
                    // then sorts it newest first by timestamp.
                    List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(i, masterId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());

                    saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                        }
                    });

                    // An empty history swaps the list for the no appointments text.
                    if (saloonAppointments.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                    } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                    }

                    saloonAppointmentAdapter.setAppointments(saloonAppointments);
                } else {
                    // Collects the ids of saloon masters that have no cached notes entry. Example:
                    // masters A, B and C with notes cached for A only gives B and C.
                    List<String> idsToLoad = new ArrayList<>();
                    boolean loadNotes;
                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                        loadNotes = false;
                        for (int k = 0; k < mSaloonMastersEntityModel.getMonthNotes().size(); k++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(k).getMasterId())) {
                                loadNotes = true;
                            }
                        }
                        if (!loadNotes) {
                            idsToLoad.add(mSaloonMastersModel.getSaloonMasters().get(j).getId());
                        }
                    }

                    // reads starts at 1 for the query itself, so an empty result still counts one
                    // read.
                    if (idsToLoad.size() > 0) {
                        reads = 1;

                        // One collection group query runs over every notes collection, filtered by
                        // masterId against the missing ids.
                        firebaseFirestore.collectionGroup("notes").whereIn("masterId", idsToLoad).get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // An empty result is handled like any other: each
                                            // requested master then gets an entry with an empty
                                            // list of notes.
                                            if (task.getResult() != null) {
                                                List<SaloonMasterNotes> saloonMasterNotesList = new ArrayList<>();
                                                List<MonthNotesMigrated> monthNotesMigratedList = new ArrayList<>();
                                                int readsNotes = 0;

                                                // Documents missing masterId or notes are skipped
                                                // but still counted as reads.
                                                for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                    MonthNotesMigrated monthNotesMigrated = documentSnapshot.toObject(MonthNotesMigrated.class);
                                                    if (monthNotesMigrated.getMasterId() != null && monthNotesMigrated.getNotes() != null) {
                                                        monthNotesMigratedList.add(monthNotesMigrated);
                                                    }
                                                    readsNotes += 1;
                                                }

                                                // Every requested id gets an entry, with its
                                                // master's name if found. An id whose query returned
                                                // nothing is therefore cached as empty and not
                                                // queried again.
                                                for (int j = 0; j < idsToLoad.size(); j++) {
                                                    String name = "";

                                                    for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {
                                                        if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(idsToLoad.get(j))) {
                                                            name = mSaloonMastersModel.getSaloonMasters().get(k).getName();
                                                        }
                                                    }

                                                    List<MonthNotesMigrated> monthNotesMigratedNew = new ArrayList<>();

                                                    for (int k = 0; k < monthNotesMigratedList.size(); k++) {
                                                        if (monthNotesMigratedList.get(k).getMasterId().equals(idsToLoad.get(j))) {
                                                            monthNotesMigratedNew.add(monthNotesMigratedList.get(k));
                                                        }
                                                    }

                                                    saloonMasterNotesList.add(new SaloonMasterNotes(idsToLoad.get(j), name, monthNotesMigratedNew));
                                                }

                                                // The model's own list is extended in place, set
                                                // back and republished so other observers see the
                                                // new notes.
                                                List<SaloonMasterNotes> saloonMonthNotesNew = mSaloonMastersEntityModel.getMonthNotes();
                                                saloonMonthNotesNew.addAll(saloonMasterNotesList);
                                                mSaloonMastersEntityModel.setMonthNotes(saloonMonthNotesNew);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                // The stored counter grows by 1 plus the number of
                                                // returned documents. Example: 3 documents add 4.
                                                reads += readsNotes;
                                                int lastReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastReads + reads).apply();

                                                // If services and photos are also complete by count,
                                                // the history is built now. Otherwise the second
                                                // query runs.
                                                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                                                    List<SaloonAppointment> saloonAppointmentsLoadNotes = MigratedHelper.getSaloonAppointmentsHistory(i, masterId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());

                                                    saloonAppointmentsLoadNotes.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });

                                                    if (saloonAppointmentsLoadNotes.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }

                                                    saloonAppointmentAdapter.setAppointments(saloonAppointmentsLoadNotes);
                                                } else {

                                                    // Only services decide which ids are missing. Photos
                                                    // come from the same query, so both lists are filled
                                                    // for those ids together.
                                                    List<String> idsToLoad2 = new ArrayList<>();
                                                    boolean loadServices;
                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                        loadServices = false;
                                                        for (int k = 0; k < mSaloonMastersEntityModel.getServices().size(); k++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonMastersEntityModel.getServices().get(k).getMasterId())) {
                                                                loadServices = true;
                                                            }
                                                        }
                                                        if (!loadServices) {
                                                            idsToLoad2.add(mSaloonMastersModel.getSaloonMasters().get(j).getId());
                                                        }
                                                    }

                                                    // The type filter asks for both services and photos
                                                    // documents in one query.
                                                    List<String> types = new ArrayList<>();
                                                    types.add("services");
                                                    types.add("photos");

                                                    // reads restarts at 1 for the second query, since
                                                    // the notes reads were already stored above.
                                                    reads = 1;

                                                    // When no master lacks services, the adapter's
                                                    // showHistory renders from the entity model using
                                                    // the two views.
                                                    if (idsToLoad2.isEmpty()) {
                                                        saloonAppointmentAdapter.showHistory(i, masterId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                                                    } else
                                                    firebaseFirestore.collectionGroup("database").whereIn("masterId", idsToLoad2).whereIn("type", types).get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task2) {
                                                                    if (task2.isSuccessful()) {
                                                                        // An empty result is handled as an error: the toast
                                                                        // shows and nothing is cached, so the next open
                                                                        // queries again.
                                                                        if (!task2.getResult().isEmpty()) {
                                                                            List<SaloonMasterServices> saloonMasterServicesList = new ArrayList<>();
                                                                            List<SaloonMasterPhotos> saloonMasterPhotosList = new ArrayList<>();
                                                                            int readsServices = 0;

                                                                            for (QueryDocumentSnapshot documentSnapshot : task2.getResult()) {
                                                                                // The type field routes each document to the
                                                                                // services or photos parser. Documents with another
                                                                                // or missing type are only counted.
                                                                                String type = documentSnapshot.getString("type");

                                                                                if (type != null) {
                                                                                    if (type.equals("services")) {
                                                                                        ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                                                        // Services documents need masterId, services and
                                                                                        // selected services, or they are skipped.
                                                                                        if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {

                                                                                            String name = "";

                                                                                            // The display name comes from the saloon masters
                                                                                            // list. An unknown id leaves it empty.
                                                                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(servicesMigrated.getMasterId())) {
                                                                                                    name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                                                }
                                                                                            }

                                                                                            saloonMasterServicesList.add(
                                                                                                    new SaloonMasterServices(
                                                                                                            servicesMigrated.getMasterId(),
                                                                                                            name,
                                                                                                            servicesMigrated.getServices(),
                                                                                                            servicesMigrated.getSelectedServices()
                                                                                                    )
                                                                                            );
                                                                                        }
                                                                                    } else if (type.equals("photos")) {
                                                                                        PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                                                        if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                            String name = "";

                                                                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(photosMigrated.getMasterId())) {
                                                                                                    name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                                                }
                                                                                            }

                                                                                            saloonMasterPhotosList.add(
                                                                                                    new SaloonMasterPhotos(
                                                                                                            photosMigrated.getMasterId(),
                                                                                                            name,
                                                                                                            photosMigrated.getPhotos()
                                                                                                    )
                                                                                            );
                                                                                        }
                                                                                    }
                                                                                }

                                                                                readsServices += 1;
                                                                            }

                                                                            // Both lists are extended in place, and the model is
                                                                            // republished once for both.
                                                                            List<SaloonMasterServices> saloonMasterServicesNew = mSaloonMastersEntityModel.getServices();
                                                                            saloonMasterServicesNew.addAll(saloonMasterServicesList);
                                                                            mSaloonMastersEntityModel.setServices(saloonMasterServicesNew);

                                                                            List<SaloonMasterPhotos> saloonMasterPhotosNew = mSaloonMastersEntityModel.getPhotos();
                                                                            saloonMasterPhotosNew.addAll(saloonMasterPhotosList);
                                                                            mSaloonMastersEntityModel.setPhotos(saloonMasterPhotosNew);
                                                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                            reads += readsServices;
                                                                            int lastReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastReads + reads).apply();

                                                                            // The history is built only after the cache update,
                                                                            // so it draws on the newly added services and
                                                                            // photos.
                                                                            List<SaloonAppointment> saloonAppointmentsLoadServices = MigratedHelper.getSaloonAppointmentsHistory(i, masterId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());

                                                                            saloonAppointmentsLoadServices.sort(new Comparator<SaloonAppointment>() {
                                                                                @Override
                                                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                                                }
                                                                            });

                                                                            if (saloonAppointmentsLoadServices.size() == 0) {
                                                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                                recyclerViewAppointments.setVisibility(View.GONE);
                                                                            } else {
                                                                                textViewNoAppointments.setVisibility(View.GONE);
                                                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                            }

                                                                            saloonAppointmentAdapter.setAppointments(saloonAppointmentsLoadServices);
                                                                        } else {
                                                                            // A failed or empty query only logs and toasts, and
                                                                            // the popup stays with its empty list.
                                                                            if (task2.getException() != null) {
                                                                                Log.d("FS", "load services photos error: " + task2.getException().getMessage());
                                                                            }

                                                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    } else {
                                                                        if (task2.getException() != null) {
                                                                            Log.d("FS", "load services photos error: " + task2.getException().getMessage());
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
                        // Reached when every master already has notes cached, so only services and
                        // photos can be missing. The steps below match the ones in the notes
                        // callback.
                        if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                            List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(i, masterId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());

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

                            saloonAppointmentAdapter.setAppointments(saloonAppointments);
                        } else {

                            List<String> idsToLoad2 = new ArrayList<>();
                            boolean loadServices;
                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                loadServices = false;
                                for (int k = 0; k < mSaloonMastersEntityModel.getServices().size(); k++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonMastersEntityModel.getServices().get(k).getMasterId())) {
                                        loadServices = true;
                                    }
                                }
                                if (!loadServices) {
                                    idsToLoad2.add(mSaloonMastersModel.getSaloonMasters().get(j).getId());
                                }
                            }

                            List<String> types = new ArrayList<>();
                            types.add("services");
                            types.add("photos");

                            // reads starts at 1 for this query, before the returned documents are
                            // added.
                            reads = 1;

                            if (idsToLoad2.isEmpty()) {
                                saloonAppointmentAdapter.showHistory(i, masterId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                            } else
                            firebaseFirestore.collectionGroup("database").whereIn("masterId", idsToLoad2).whereIn("type", types).get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task2) {
                                            if (task2.isSuccessful()) {
                                                // Handled like the nested query: an empty result
                                                // toasts and caches nothing.
                                                if (!task2.getResult().isEmpty()) {
                                                    List<SaloonMasterServices> saloonMasterServicesList = new ArrayList<>();
                                                    List<SaloonMasterPhotos> saloonMasterPhotosList = new ArrayList<>();
                                                    int readsServices = 0;

                                                    for (QueryDocumentSnapshot documentSnapshot : task2.getResult()) {
                                                        String type = documentSnapshot.getString("type");

                                                        if (type != null) {
                                                            if (type.equals("services")) {
                                                                ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                                if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {

                                                                    String name = "";

                                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(servicesMigrated.getMasterId())) {
                                                                            name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                        }
                                                                    }

                                                                    saloonMasterServicesList.add(
                                                                            new SaloonMasterServices(
                                                                                    servicesMigrated.getMasterId(),
                                                                                    name,
                                                                                    servicesMigrated.getServices(),
                                                                                    servicesMigrated.getSelectedServices()
                                                                            )
                                                                    );
                                                                }
                                                            } else if (type.equals("photos")) {
                                                                PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                                if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                    String name = "";

                                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(photosMigrated.getMasterId())) {
                                                                            name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                        }
                                                                    }

                                                                    saloonMasterPhotosList.add(
                                                                            new SaloonMasterPhotos(
                                                                                    photosMigrated.getMasterId(),
                                                                                    name,
                                                                                    photosMigrated.getPhotos()
                                                                            )
                                                                    );
                                                                }
                                                            }
                                                        }

                                                        readsServices += 1;
                                                    }

                                                    List<SaloonMasterServices> saloonMasterServicesNew = mSaloonMastersEntityModel.getServices();
                                                    saloonMasterServicesNew.addAll(saloonMasterServicesList);
                                                    mSaloonMastersEntityModel.setServices(saloonMasterServicesNew);

                                                    List<SaloonMasterPhotos> saloonMasterPhotosNew = mSaloonMastersEntityModel.getPhotos();
                                                    saloonMasterPhotosNew.addAll(saloonMasterPhotosList);
                                                    mSaloonMastersEntityModel.setPhotos(saloonMasterPhotosNew);
                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                    reads += readsServices;
                                                    int lastReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastReads + reads).apply();

                                                    List<SaloonAppointment> saloonAppointmentsLoadServices = MigratedHelper.getSaloonAppointmentsHistory(i, masterId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());

                                                    saloonAppointmentsLoadServices.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });

                                                    if (saloonAppointmentsLoadServices.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }

                                                    saloonAppointmentAdapter.setAppointments(saloonAppointmentsLoadServices);
                                                } else {
                                                    if (task2.getException() != null) {
                                                        Log.d("FS", "load services photos error: " + task2.getException().getMessage());
                                                    }

                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                if (task2.getException() != null) {
                                                    Log.d("FS", "load services photos error: " + task2.getException().getMessage());
                                                }

                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }
                    }
                }

                // The popup opens at once, and the queries above fill its list when they complete.
                builder.setView(view);
                alertDialogAppointmentsMini = builder.create();
                Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMini.show();

                // A comment tap on a history row opens a plain text popup showing that comment.
                saloonAppointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentClick(String comment) {
                        // These popups use a fixed 200 ms window but share the same
                        // timeButtonClick as every other button.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                        else timeButtonClick = SystemClock.elapsedRealtime();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);

                        TextView textViewComment = view.findViewById(R.id.textViewComment);

                        textViewComment.setText(comment);

                        builder.setView(view);
                        alertDialogComment = builder.create();
                        Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogComment.show();
                    }
                });

                // A photo tap opens the pager at the first photo of the tapped appointment.
                saloonAppointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoClick(List<Photo> photos) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                        else timeButtonClick = SystemClock.elapsedRealtime();

                        startAlertPhoto(0, photos);
                    }
                });

                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                        else timeButtonClick = SystemClock.elapsedRealtime();

                        alertDialogAppointmentsMini.dismiss();
                    }
                });
            }
        });

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                // Each contact button acts on the client captured when the card was built, even if
                // the cache changes later.
                phoneCall(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                startSMS(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                // The WhatsApp version preference chooses the business app over the standard one.
                boolean whatsAppBusiness = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                startWhatsApp(saloonClient.getPhoneNumber(), context, whatsAppBusiness);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                // Viber, Telegram, Facebook and Instagram open here with no prepared text, unlike
                // the reminder popup.
                startViber(saloonClient.getPhoneNumber(), "", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                // startTelegram receives both the phone number and the Telegram handle.
                startTelegram(saloonClient.getPhoneNumber(), saloonClient.getTelegram(), "", context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                startFacebook(saloonClient.getFacebook(), "", context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                startInstagram(saloonClient.getInstagram(), "", context);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogClientMini.dismiss();
            }
        });
    }

    /**
     * Shows the photos of one appointment in a horizontal pager starting at index i. Tapping a
     * photo opens it full screen.
     */
    private void startAlertPhoto(int i, List<Photo> photosList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_photo, null);

        ViewPager2 viewPagerPhoto = view.findViewById(R.id.viewPagerPhoto);
        PhotoViewPagerAdapter adapter = new PhotoViewPagerAdapter(photosList);

        viewPagerPhoto.setAdapter(adapter);
        // Two pages are kept on each side and clipping is off, so neighbouring pages stay visible
        // at the edges.
        viewPagerPhoto.setOffscreenPageLimit(2);
        viewPagerPhoto.setClipToPadding(false);
        viewPagerPhoto.setClipChildren(false);
        // Child 0 of a ViewPager2 is its internal RecyclerView. Turning off its overscroll removes
        // the edge glow.
        viewPagerPhoto.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // Pages are separated by a 30 pixel margin before the scale below applies.
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        // Example: position 0 gives r 1 and scale 1.0, position 0.5 gives scale 0.9, and position
        // 1 or -1 gives 0.8.
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // side pages shrink vertically down to 80%
                float r = 1 - Math.abs(position);
                page.setScaleY(0.8f + r * 0.2f);
            }
        });

        viewPagerPhoto.setPageTransformer(compositePageTransformer);
        // Jumps to page i without the scroll animation.
        viewPagerPhoto.setCurrentItem(i, false);

        builder.setView(view);
        alertDialogPhoto = builder.create();
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();

        adapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String photoPath) {
                // The viewer gets a one-item list holding the note photo's storage URL, built from
                // photoPath, and Picasso loads it. The full-screen view keeps the status bar
                // visible.
                new StfalconImageViewer.Builder<>(
                        getContext(), Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/note-photo%2F" + photoPath),
                        new ImageLoader<String>() {
                            @Override
                            public void loadImage(ImageView imageView, String image) {
                                Picasso.get().load(image).into(imageView);
                            }
                        })
                        .withHiddenStatusBar(false)
                        .show();
            }
        });
    }

    /**
     * Deletes this day's empty seats from the month notes document. It is reached only from the
     * confirmation popup after a network check. Progress shows during the transaction; the dialog
     * closes on success or shows a toast on failure.
     */
    private void deleteEmptySeatsMigrated() {
        showLoading();

        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(masterId)
                .collection("database").document("notes").collection("notes").document(monthYear);

        // The transaction reads the month notes document and removes this day's empty seats in one
        // atomic step. Firestore may run apply more than once if the document changes during an
        // attempt. The list to remove is rebuilt from the fresh read each time, and the read and
        // write counters in shared preferences are raised once, in the success listener.
        firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {
            @Nullable
            @Override
            public Boolean apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {

                // Firestore transactions need all reads before any write, so the document is read
                // first.
                DocumentSnapshot documentSnapshot = transaction.get(documentReferenceMonthNotes);

                // A missing document gives null, which skips the write and makes apply return
                // false.
                MonthNotesMigrated monthNotesMigrated = documentSnapshot.toObject(MonthNotesMigrated.class);

                if (monthNotesMigrated != null) {
                    List<NoteMigrated> notes = monthNotesMigrated.getNotes();
                    List<NoteMigrated> notesToRemove = new ArrayList<>();

                    for (int i = 0; i < notes.size(); i++) {
                        // A note is removed when its getD equals date, getE and getK are 0, and
                        // getF and getG are empty.
                        if (notes.get(i).getD().equals(date) &&
                                notes.get(i).getE() == 0 &&
                                notes.get(i).getF().equals("") &&
                                notes.get(i).getG().equals("") &&
                                notes.get(i).getK() == 0) {
                            notesToRemove.add(notes.get(i));
                        }
                    }

                    // arrayRemove deletes every array element equal to one of the given notes, so
                    // notes are matched by their full stored value.
                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(notesToRemove.toArray()));
                }

                // The result tells the success listener whether a write was made.
                return monthNotesMigrated != null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean written) {
                Log.d("FS", "Transaction success!");
                // The counters grow by one read and one write only when the document existed and
                // the update ran.
                if (written) {
                    int lastReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastReads + 1).apply();
                    int lastWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastWrites + 1).apply();
                }
                hideLoading();
                dismiss();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                Toast.makeText(context, context.getString(R.string.toast_error_delete_note), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the SMS app for phoneNumber with a prefilled reminder. The text is template part 1,
     * noteDateSMS, part 2, the time and part 3, joined by single spaces. Example: parts A and B,
     * date D, time 10:00 and an empty part 3 give A D B 10:00 followed by a space. An empty number
     * shows a toast instead.
     */
    private void sendSMSRemind(String phoneNumber, String time) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
        sendIntent.putExtra("sms_body",
                sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_1", context.getString(R.string.sms_reminders_template_1)) + " " +
                        noteDateSMS + " " +
                        sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_2", context.getString(R.string.sms_reminders_template_2)) + " " +
                        time + " " +
                        sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_3", ""));
        if (phoneNumber.length() > 0) {
            context.startActivity(sendIntent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens WhatsApp or WhatsApp Business, chosen by preference, on a send link carrying the
     * reminder for phoneNumber. The text uses the WhatsApp templates and noteDateWhatsApp, joined
     * like the SMS reminder.
     */
    private void sendWhatsAppRemind(String phoneNumber, String time) {
        String text =
                sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1)) + " " +
                        noteDateWhatsApp + " " +
                        sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2)) + " " +
                        time + " " +
                        sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");

        // Only the text is URI-encoded. The phone number goes into the link as given.
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + Uri.encode(text);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));

        // The intent is first bound to the chosen app's package.
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            i.setPackage("com.whatsapp.w4b");
        } else {
            i.setPackage("com.whatsapp");
        }

        if (phoneNumber.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                // If the app is not found, the same intent is still tried, then retried with an
                // empty package and then with none, so any handler of the link may open it. A
                // toast shows only when all three attempts throw.
                if (isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(i);
                } else {
                    // fall back to any app that handles the link
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        try {
                            i.setPackage("");
                            context.startActivity(i);
                        } catch (Exception ex) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exx) {
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else {
                // Same fallback chain for the standard app, with its own not installed toast.
                if (isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(i);
                } else {
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        try {
                            i.setPackage("");
                            context.startActivity(i);
                        } catch (Exception ex) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exx) {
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
     * Shows a popup of Viber, Telegram, Facebook and Instagram buttons that all send the same
     * reminder. The text is built from the WhatsApp templates and noteDateWhatsApp, not the SMS
     * ones. Icons dim to 0.2 alpha when their contact is empty, but every button stays clickable.
     */
    private void sendAnyRemind(String time, ClientProfile clientProfile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_any_remind, null);

        ImageFilterView imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);

        // Only Viber depends on the phone number here. Telegram is dimmed by its handle alone.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewViber.setAlpha(0.2f);
        } else {
            imageFilterViewViber.setAlpha(1.0f);
        }

        if (clientProfile.getClient().getTelegram().length() == 0) {
            imageFilterViewTelegram.setAlpha(0.2f);
        } else {
            imageFilterViewTelegram.setAlpha(1.0f);
        }

        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1.0f);
        }

        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1.0f);
        }

        // Built once when the popup opens, so all four buttons send identical text.
        String reminder =
                sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1)) + " " +
                        noteDateWhatsApp + " " +
                        sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2)) + " " +
                        time + " " +
                        sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                startViber(clientProfile.getClient().getPhoneNumber(), reminder, context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                startTelegram(clientProfile.getClient().getPhoneNumber(), clientProfile.getClient().getTelegram(), reminder, context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                startFacebook(clientProfile.getClient().getFacebook(), reminder, context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                startInstagram(clientProfile.getClient().getInstagram(), reminder, context);
            }
        });

        builder.setView(view);
        alertDialogAnyRemind = builder.create();
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    /**
     * Opens the SMS app with the text exactly as given, with no templates or date. An empty number
     * shows a toast instead.
     */
    private void sendSMSRemindAppointments(String phoneNumber, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
        sendIntent.putExtra("sms_body", text);
        if (phoneNumber.length() > 0) {
            context.startActivity(sendIntent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same package choice and fallback chain as sendWhatsAppRemind, but the text is appended to
     * the link as given, so the caller must pass it already encoded.
     */
    private void sendWhatsAppRemindAppointments(String phoneNumber, String text) {
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + text;

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));

        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            i.setPackage("com.whatsapp.w4b");
        } else {
            i.setPackage("com.whatsapp");
        }

        if (phoneNumber.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                if (isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(i);
                } else {
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        try {
                            i.setPackage("");
                            context.startActivity(i);
                        } catch (Exception ex) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exx) {
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else {
                if (isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(i);
                } else {
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        try {
                            i.setPackage("");
                            context.startActivity(i);
                        } catch (Exception ex) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exx) {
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
     * Shown when edit is false. It only informs, and its ok button closes it.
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogNoPermissions.dismiss();
            }
        });
    }

    /**
     * Shown when edit is true but subsActive is false.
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogNoSubscription.dismiss();
            }
        });
    }

    /**
     * Fills the day's appointment list. When the entity cache holds fewer client entries than
     * there are saloon masters, it queries the clients documents of the missing masters, appends
     * and republishes them, and then builds the list. Otherwise it builds the list at once from
     * the cache.
     */
    private void loadClients() {
        // load clients only for the masters that are not cached yet
        if (mSaloonMastersEntityModel.getClients().size() < mSaloonMastersModel.getSaloonMasters().size()) {
            // Example: masters A, B and C with clients cached for B only gives ids A and C.
            List<String> clientsIds = new ArrayList<>();
            boolean loadClients;
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                loadClients = false;
                for (int j = 0; j < mSaloonMastersEntityModel.getClients().size(); j++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getClients().get(j).getMasterId())) {
                        loadClients = true;
                    }
                }
                if (!loadClients) {
                    clientsIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }

            // The progress bar appears only if the query outlasts Utils.QUERY_LOADING_DELAY.
            showLoadingClients();
            reads = 1;

            // One collection group query runs over every database collection, limited to the
            // missing masters and to documents of type clients.
            firebaseFirestore.collectionGroup("database").whereIn("masterId", clientsIds).whereEqualTo("type", "clients").get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // An empty result is handled as an error: the toast shows, the
                                // list stays empty and nothing is cached for those masters.
                                if (!task.getResult().isEmpty()) {
                                    List<SaloonMasterClients> saloonMastersClientsList = new ArrayList<>();
                                    int readsClients = 0;

                                    for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                        ClientsMigrated clientsMigrated = documentSnapshot.toObject(ClientsMigrated.class);
                                        // Documents lacking masterId, clients or groups are
                                        // skipped but still counted.
                                        if (clientsMigrated.getMasterId() != null && clientsMigrated.getClients() != null && clientsMigrated.getGroups() != null) {

                                            String name = "";

                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(clientsMigrated.getMasterId())) {
                                                    name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                }
                                            }

                                            saloonMastersClientsList.add(
                                                    new SaloonMasterClients(
                                                            clientsMigrated.getMasterId(),
                                                            name,
                                                            clientsMigrated.getClients(),
                                                            clientsMigrated.getGroups()
                                                    )
                                            );
                                        }

                                        readsClients += 1;
                                    }

                                    // Unlike the history loader, only returned documents are
                                    // cached. A master with no clients document stays missing and
                                    // is queried again next time.
                                    List<SaloonMasterClients> saloonMasterClientsNew = mSaloonMastersEntityModel.getClients();
                                    saloonMasterClientsNew.addAll(saloonMastersClientsList);
                                    mSaloonMastersEntityModel.setClients(saloonMasterClientsNew);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                    // Builds the rows from this month's notes of the day, all
                                    // cached clients, and the selected master's services and
                                    // selected services.
                                    saloonDayAppointments = MigratedHelper.getSaloonDayAppointments(date, masterId, notesMigrated, saloonMasterClientsNew, mServicesModel.getServicesMigrated().getServices(), mServicesModel.getServicesMigrated().getSelectedServices());
                                    saloonDayAppointmentsAdapter.setDayAppointments(saloonDayAppointments);

                                    hideLoadingClients();

                                    // Adds 1 for the query plus one per returned document to the
                                    // stored counter.
                                    reads += readsClients;
                                    int lastReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastReads + reads).apply();

                                } else {
                                    hideLoadingClients();
                                    if (task.getException() != null) {
                                        Log.d("FS", "load clients error: " + task.getException().getMessage());
                                    }
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                hideLoadingClients();
                                if (task.getException() != null) {
                                    Log.d("FS", "load clients error: " + task.getException().getMessage());
                                }
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            // On the cached path there is no query, no progress bar and no read counted.
            saloonDayAppointments = MigratedHelper.getSaloonDayAppointments(date, masterId, notesMigrated, mSaloonMastersEntityModel.getClients(), mServicesModel.getServicesMigrated().getServices(), mServicesModel.getServicesMigrated().getSelectedServices());
            saloonDayAppointmentsAdapter.setDayAppointments(saloonDayAppointments);
        }
    }

    /**
     * Creates a new Handler on the calling thread, which is the main thread here, and posts the
     * show after the delay.
     */
    private void showLoadingClients() {
        handlerProgressBar = new Handler();
        handlerProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    /**
     * Drops the pending show and hides the bar. INVISIBLE keeps the bar's space in the layout.
     */
    private void hideLoadingClients() {
        if (handlerProgressBar != null) handlerProgressBar.removeCallbacksAndMessages(null);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * A fresh handler replaces the previous one, so hideLoading cancels only the latest pending
     * show.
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
     * Cancels any pending show and dismisses the circle whether or not it was already shown.
     */
    private void hideLoading() {
        if (handlerCircleLoading != null) handlerCircleLoading.removeCallbacksAndMessages(null);
        if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();
    }
}

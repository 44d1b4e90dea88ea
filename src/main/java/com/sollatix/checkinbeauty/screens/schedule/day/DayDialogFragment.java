/*
 * Shows one schedule day in a dialog and runs the actions offered for it: copying the day's free
 * times or its whole schedule, deleting empty seats, toggling the weekend flag, opening a client
 * card with its history and edit dialogs, and sending reminders. The day comes from the fragment
 * arguments, and setDay renders it only after the activity-scoped SharedUser view model delivers a
 * UserModel, so the view first appears without data. Most lookups and writes split on
 * MasterModel.isDbMigrated(): migrated masters read the cached models and write Firestore
 * documents, while the others read and write SQLite through SQLiteHelper. Actions the host must
 * react to set flags on the shared ReloadModel and post it through SharedReload before dismissing,
 * and onDismiss posts the model itself when no action did. All click handlers share one debounce
 * timestamp, so a tap in any nested dialog also blocks quick taps everywhere else.
 */
package com.sollatix.checkinbeauty.screens.schedule.day;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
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
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.DayAppointment;
import com.sollatix.checkinbeauty.models.DayFinance;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonAppointment;
import com.sollatix.checkinbeauty.models.SaloonClient;
import com.sollatix.checkinbeauty.models.SpinnerClientGroup;
import com.sollatix.checkinbeauty.screens.clients.appointments.AppointmentAdapter;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.screens.clients.groups.SpinnerClientGroupAdapter;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for one schedule day. It holds that day's appointments, the text views for income,
 * expenses and tips, and the models it works with.
 *
 * Dialog for one schedule day. It lists the day's appointments and offers actions: copy the empty
 * seats, copy the schedule, delete the empty seats, and toggle the weekend flag. Most results
 * reach the host by mutating the shared ReloadModel and re-posting it through SharedReload, then
 * dismissing.
 *
 * Dialog for one schedule day. It shows the appointments, finances and copy or delete actions, and
 * builds SMS and WhatsApp reminder texts from saved templates.
 *
 * Dialog for one day's schedule. The method shown builds a client summary dialog and the edit,
 * history and contact dialogs nested in it. Client data comes from the shared migrated models when
 * the master's database is migrated and those models are set; in every other case it comes from
 * SQLite.
 *
 * Dialog for a schedule day. The client card and the appointment history opened from it read
 * masters, clients and cached notes, services and photos from the shared saloon masters models.
 *
 * Dialog fragment for a schedule day that opens three helper dialogs: a photo pager, a reminder
 * sender and a no-subscription notice.
 *
 * Dialog for one schedule day. It builds the day's appointments from the month notes and the salon
 * masters' clients, sends reminders through messengers and removes the day's empty seat notes.
 */
public class DayDialogFragment extends DialogFragment {

    /**
     * Each nested dialog is kept in a field so that listeners created after it can dismiss it.
     * Opening the same kind of dialog again overwrites the field with the new instance.
     */
    private AlertDialog alertDialogAnyRemind;
    private AlertDialog alertDialogAppointmentsMini;
    private AlertDialog alertDialogAppointmentsMiniSaloon;
    private AlertDialog alertDialogClientContacts;
    private AlertDialog alertDialogClientMini;
    private AlertDialog alertDialogClientMiniSaloon;
    private AlertDialog alertDialogClientNameCommentGroup;
    private AlertDialog alertDialogComment;
    private AlertDialog alertDialogCommentSaloon;
    private AlertDialog alertDialogConfirmDeleteEmptySeatsDay;
    private AlertDialog alertDialogNoOwnSubscription;
    private AlertDialog alertDialogPhoto;
    /**
     * Built once in onCreateView by Utils.createProgressCircle and reused by every Firestore write
     * below. It is shown only after a delay and is dismissed by hideLoading or by the transaction
     * callbacks.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private AppCompatButton appCompatButtonOk;
    /**
     * Adapter for the day rows. It gets the currency only when it is built, and it reports taps
     * back through the four row listeners set at the end of onCreateView.
     */
    private DayAppointmentsAdapter dayAppointmentsAdapter;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Holds the pending delayed show of alertDialogProgressCircle. Clearing its callbacks before
     * the delay ends means a quick reply never shows the circle.
     */
    private Handler handlerCircleLoading;
    /**
     * Same delayed-show pattern for the inline progressBar used while salon clients load in
     * loadClients.
     */
    private Handler handlerProgressBar;
    /**
     * sharedPreferencesMaster also stores the running Firestore read and write counters, which are
     * increased after salon queries and client transactions.
     */
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesSchedule, sharedPreferencesFinance;
    private SharedPreferences sharedPreferencesAnimateDialogs;
    /**
     * Template stores for reminders: the three text parts, the long or short date choice and, for
     * WhatsApp, whether the Business app is targeted.
     */
    private SharedPreferences sharedPreferencesSMSRemindersTemplate;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    /**
     * Writable handle taken once from the SQLiteHelper singleton and passed into its write
     * methods: empty seat deletion, weekend changes and client edits.
     */
    private SQLiteDatabase sqLiteDatabase;
    private SharedUser sharedUser;
    private SharedReload sharedReload;
    /**
     * Latest value observed on sharedReload. Actions change flags on this same object and post it
     * back, so a flag set by an earlier action stays on the object when it is posted again.
     */
    private ReloadModel mReloadModel;
    /**
     * Copied from each non-null UserModel emission. Any of them may still be null when a handler
     * runs, which is why most handlers test mMasterModel before using it.
     */
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    /**
     * Cache of other salon masters' clients, month notes, services and photos. Code here appends
     * to its lists in place and re-posts it through sharedSaloonMastersEntity, so the cache grows
     * across dialogs.
     */
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    /**
     * Taken from the inflater in onCreateView and used in every callback in place of
     * requireContext().
     */
    private Context context;
    private ProgressBar progressBar;
    private RecyclerView recyclerViewAppointments;
    private TextView textViewCopyEmptySeatsOfThisDay;
    private TextView textViewCopyScheduleOfThisDay;
    private TextView textViewDate;
    private TextView textViewDeleteEmptySeats;
    private TextView textViewExpenses;
    private TextView textViewIncome;
    private TextView textViewTips;
    private TextView textViewWeekend;
    private View view;
    /**
     * Both times start at 0, so the first click compared against timeButtonClick counts as well
     * past any earlier click.
     *
     * One timestamp is shared by every click handler here, including the confirm dialog's Yes/No
     * buttons, so a tap on any control within 250 ms of a tap on any other control is ignored.
     *
     * Time of the last accepted tap, from SystemClock.elapsedRealtime(). Every click handler below
     * reads and updates this one field, so the debounce works across all dialogs opened from this
     * fragment.
     *
     * Time of the last accepted tap, from SystemClock.elapsedRealtime so clock changes do not
     * affect it. Every listener in this class compares against and updates this one value.
     *
     * One debounce timestamp shared by every button in all these dialogs. A tap less than 200 ms
     * after the last accepted tap is ignored and does not move the mark. For example, taps at
     * 1000, 1150 and 1250 ms: the tap at 1150 is dropped, and the tap at 1250 is accepted because
     * 250 ms have passed since 1000.
     *
     * One timestamp shared by all four reminder buttons, so a tap on any of them blocks taps on
     * every button for the next 200 ms.
     */
    private long timeButtonClick = 0, timestamp = 0;
    /**
     * reads counts document reads for the current salon query: it is set to 1 for the query
     * itself, increased by the number of returned documents, then added to the stored read
     * counter.
     */
    private int reads = 0, writes = 0;
    /**
     * The currency stays "USD" and the date strings stay empty until they are assigned.
     *
     * Day whose appointments are reloaded from SQLite after a contact edit on the non-migrated
     * path.
     *
     * Currency code passed to Utils.getCurrency for the paid and tips totals and the history list.
     * It is "USD" until something sets it.
     *
     * Currency handed to the appointment adapter when the history is built.
     *
     * These start as empty strings, so the reminder text and the note filter never see null.
     */
    private String date = "", monthYear = "", currency = "USD";
    /**
     * Date phrase placed in SMS reminders. setDay picks the long or short form from the SMS
     * template setting.
     */
    private String noteDateSMS = "";
    /**
     * Date phrase for WhatsApp reminders. sendAnyRemind also uses this one for Viber, Telegram,
     * Facebook and Instagram.
     */
    private String noteDateWhatsApp = "";
    /**
     * Index of the day cell in the host's schedule, read from the arguments and sent back with
     * weekend changes on the SQLite path.
     */
    private int position = -1;
    /**
     * Group picked in the name, comment and group dialog. It is reset to the client's current
     * group each time that dialog opens, and only the spinner changes it afterwards.
     */
    private int selectedClientGroupId = 1;
    /**
     * Set to true every time this dialog posts a ReloadModel to sharedReload.
     *
     * Makes the first non-null UserModel render the day exactly once. Later emissions re-render
     * only when clientChanged is true.
     */
    private boolean setReloadModel = false, setDay = true;
    /**
     * Weekend state passed in by the host. It picks the toggle label and decides whether the
     * toggle adds the date or removes it.
     */
    private boolean weekend = false;
    /**
     * Set when a migrated client edit commits. The next UserModel emission then runs setDay again
     * so the rows pick up the new name, group or contacts.
     */
    private boolean clientChanged = false;
    /**
     * Rows currently handed to dayAppointmentsAdapter. Each rebuild replaces the whole list.
     */
    private List<DayAppointment> dayAppointments = new ArrayList<>();
    /**
     * Distinct times of the day, passed to the host when schedule copying starts. Because it is a
     * field, a second setDay run adds only times not already present.
     */
    private List<String> timesForCopySchedule = new ArrayList<>();
    /**
     * Open times offered for copying, sorted. setDay fills it only for days whose timestamp lies
     * after the start of today.
     */
    private List<String> emptySeatsInFuture = new ArrayList<>();
    /**
     * Notes of the month named by monthYear. If no month matches, it keeps its previous value,
     * which is an empty list on the first run.
     */
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    /**
     * Changes the base dialog only so that a touch outside its window does not close it. The Back
     * key can still cancel it, since cancelable is left as it is.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Inflates the layout, opens the preferences and the database, subscribes to the three
     * activity-scoped view models and wires every button and row listener. Nothing is rendered
     * here: setDay runs from the SharedUser observer, so the day appears only after a UserModel
     * has been delivered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window background is made transparent so only the layout's own background shows
        // around the content.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        view = inflater.inflate(R.layout.dialog_fragment_day, container, false);
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // The SQLiteHelper singleton is shared with the rest of the app, so this handle reaches
        // the same database the host reads.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesSMSRemindersTemplate = context.getSharedPreferences("shared_preferences_sms_reminders_template",
                Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template",
                Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        // Window animations default to on. A stored false leaves the system's default dialog
        // animation in place.
        boolean animateDialogs = sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs",
                true);
        if (animateDialogs) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow())
                    .getAttributes().windowAnimations = R.style.DialogAnim;
        }
        // The circle is created here but shown only through delayed handlers, so short operations
        // finish before it appears.
        alertDialogProgressCircle = Utils.createProgressCircle(context);
        textViewDate = view.findViewById(R.id.textViewDate);
        textViewCopyEmptySeatsOfThisDay = view.findViewById(R.id.textViewCopyEmptySeatsOfThisDay);
        textViewDeleteEmptySeats = view.findViewById(R.id.textViewDeleteEmptySeats);
        textViewCopyScheduleOfThisDay = view.findViewById(R.id.textViewCopyScheduleOfThisDay);
        textViewWeekend = view.findViewById(R.id.textViewWeekend);
        textViewIncome = view.findViewById(R.id.textViewIncome);
        textViewTips = view.findViewById(R.id.textViewTips);
        textViewExpenses = view.findViewById(R.id.textViewExpenses);
        recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
        progressBar = view.findViewById(R.id.progressBar);
        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        // Read before the adapter is built, because the adapter receives the currency only at
        // construction time.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");
        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context,
                RecyclerView.VERTICAL, false));
        // The adapter starts empty; setDay or loadClients hands it rows later.
        dayAppointmentsAdapter = new DayAppointmentsAdapter(context, currency);
        recyclerViewAppointments.setAdapter(dayAppointmentsAdapter);
        // Scoped to the activity, so the host and this dialog share one instance. Observers use
        // the view's lifecycle and stop when the view is destroyed.
        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModel) {
                // Null emissions are ignored, so the field keeps the last non-null salon cache.
                if (saloonMastersEntityModel != null) {
                    mSaloonMastersEntityModel = saloonMastersEntityModel;
                }
            }
        });
        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), new Observer<ReloadModel>() {
            @Override
            public void onChanged(ReloadModel reloadModel) {
                // A null post keeps the previous model, which onDismiss and the action handlers
                // then change and post.
                if (reloadModel != null) {
                    mReloadModel = reloadModel;
                }
            }
        });
        // This observer is the one that triggers rendering; the other two only keep their fields
        // current.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mNotesModel = userModel.getNotesModel();
                    mClientsModel = userModel.getClientsModel();
                    mServicesModel = userModel.getServicesModel();
                    mPhotosModel = userModel.getPhotosModel();
                    mSaloonModel = userModel.getSaloonModel();
                    mSaloonMastersModel = userModel.getSaloonMastersModel();
                    // The model fields are assigned before setDay is called so that setDay reads
                    // the values from this very emission.
                    if (setDay) {
                        setDay = false;
                        setDay();
                    }
                    // Reset before calling setDay, which then rebuilds rows, finances and button
                    // visibility from the fresh models.
                    if (clientChanged) {
                        clientChanged = false;
                        setDay();
                    }
                }
            }
        });
        // Copies this day's open times to the clipboard as one text and closes the dialog. setDay
        // shows this button only when such times exist, and the size check below guards taps that
        // still arrive.
        textViewCopyEmptySeatsOfThisDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (emptySeatsInFuture.size() > 0) {
                    // The date parts come from the day timestamp that setDay read from the
                    // arguments, and they are joined below in one of four layouts.
                    String dayOfMonth = Utils.getDayOfMonthFromTimestamp(timestamp);
                    String nameDayOfWeek = Utils.getDayOfWeekFromTimestamp(timestamp);
                    // Capitalises the first letter and lowercases the rest, so MONDAY and monday
                    // both become Monday. substring(0, 1) throws on an empty string, so the Utils
                    // helper must return a non-empty name.
                    nameDayOfWeek = nameDayOfWeek.substring(0, 1).toUpperCase()
                            + nameDayOfWeek.substring(1).toLowerCase();
                    String monthName = Utils.getMonthNameFromTimestamp(timestamp, true);
                    monthName = monthName.substring(0, 1).toUpperCase() +
                            monthName.substring(1).toLowerCase();
                    String number = Utils.getNumberFromTimestamp(timestamp);
                    String stringDate;
                    // With the month-name setting on, the day is followed by the month name;
                    // otherwise by a dot and the value from getNumberFromTimestamp. The weekday is
                    // appended unless switched off, and a colon always ends it. If Utils returned
                    // 05, March, 03 and Monday, the defaults would give 05.03 Monday: and the
                    // other three layouts 05.03:, 05 March Monday: and 05 March:.
                    if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_month_name",
                            false)) {
                        if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday",
                                true)) {
                            stringDate = dayOfMonth + " " + monthName + " " + nameDayOfWeek + ":";
                        } else {
                            stringDate = dayOfMonth + " " + monthName + ":";
                        }
                    } else {
                        if (sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday",
                                true)) {
                            stringDate = dayOfMonth + "." + number + " " + nameDayOfWeek + ":";
                        } else {
                            stringDate = dayOfMonth + "." + number + ":";
                        }
                    }
                    // The text is the localized heading, a space, the date and a newline, then
                    // each time followed by two spaces; times 10:00 and 14:30 give a second line
                    // of 10:00  14:30 with two trailing spaces.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(context.getString(R.string.empty_seats_on)).append(" ").append(stringDate).append("\n");
                    for (int i = 0; i < emptySeatsInFuture.size(); i++) {
                        stringBuilder.append(emptySeatsInFuture.get(i)).append("  ");
                    }
                    // getSystemService can return null; then nothing is copied, but the toast and
                    // the dismissal still follow.
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", stringBuilder.toString());
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(context, context.getString(R.string.toast_empty_seats_was_copied),
                            Toast.LENGTH_SHORT).show();
                    // Dismissing without setting setReloadModel lets onDismiss post the model with
                    // only the ads flag added.
                    dismiss();
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_no_empty_seats_to_copy),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // Turns on schedule-copy mode in the host rather than copying text. The date and the
        // distinct times travel on the ReloadModel together with the copy-mode flag.
        textViewCopyScheduleOfThisDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // A missing model and a model still loading give the same toast and both keep the
                // dialog open.
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isDbMigrated()) {
                            // Migrated masters need an active subscription whose type is 2.
                            // Otherwise only the no-subscription notice opens, and this dialog
                            // stays underneath it.
                            if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                mReloadModel.setCopyScheduleDate(date);
                                mReloadModel.setTimesForCopySchedule(timesForCopySchedule);
                                mReloadModel.setCopyScheduleModeOn(true);
                                sharedReload.setReloadModel(mReloadModel);
                                // Marks that a model was posted, so onDismiss does not post it a
                                // second time.
                                setReloadModel = true;
                                dismiss();
                            } else {
                                startAlertNoSubscription();
                            }
                        } else {
                            // Non-migrated masters need only an active subscription. Without one
                            // the host is asked to open the subscriptions screen and this dialog
                            // closes.
                            if (mMasterModel.isSubsActive()) {
                                mReloadModel.setCopyScheduleDate(date);
                                mReloadModel.setTimesForCopySchedule(timesForCopySchedule);
                                mReloadModel.setCopyScheduleModeOn(true);
                                sharedReload.setReloadModel(mReloadModel);
                                setReloadModel = true;
                                dismiss();
                            } else {
                                mReloadModel.setNavigateToSubscriptions(true);
                                sharedReload.setReloadModel(mReloadModel);
                                setReloadModel = true;
                                dismiss();
                            }
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // Asks for confirmation in a small dialog, then deletes the day's empty seats from
        // Firestore, from SQLite, or from both, depending on the account.
        textViewDeleteEmptySeats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // A new builder and layout are made on each tap, so the dialog never reuses views
                // from an earlier confirmation.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // This local view shadows the fragment's view field inside the listener.
                View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
                TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
                String question = context.getString(R.string.dialog_confirm_delete_empty_seats_day);
                textViewConfirmQuestion.setText(question);
                AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
                AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);
                alertDialogBuilder.setView(view);
                // Kept in a field because the Yes and No listeners, created after it, must dismiss
                // it.
                alertDialogConfirmDeleteEmptySeatsDay = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogConfirmDeleteEmptySeatsDay.getWindow())
                        .setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogConfirmDeleteEmptySeatsDay.show();
                // Closes only the confirmation; the day dialog stays open.
                appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mis-click prevention, using threshold of 250 ms
                        if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        alertDialogConfirmDeleteEmptySeatsDay.dismiss();
                    }
                });
                // The confirmation closes first, so every outcome below, toasts included, appears
                // over the day dialog alone.
                appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mis-click prevention, using threshold of 250 ms
                        if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        alertDialogConfirmDeleteEmptySeatsDay.dismiss();
                        // The network check applies to every branch, including the one that writes
                        // only to SQLite.
                        boolean isNetworkAvailable = Utils.isNetworkAvailable(context);
                        if (isNetworkAvailable) {
                            // With no master model nothing happens after the confirmation closes,
                            // and no toast is shown.
                            if (mMasterModel != null) {
                                if (!mMasterModel.isLoading()) {
                                    // Migrated masters go to deleteEmptySeatsMigrated when their
                                    // subscription type is 2; other migrated masters see the
                                    // notice.
                                    if (mMasterModel.isDbMigrated()) {
                                        if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                            deleteEmptySeatsMigrated();
                                        } else {
                                            startAlertNoSubscription();
                                        }
                                    } else {
                                        // Non-migrated masters who are signed in with subscription
                                        // type 2 update the Firestore month document first and
                                        // SQLite only after the commit. Every other non-migrated
                                        // master changes SQLite alone, at once.
                                        if (mMasterModel.isAuth() && mMasterModel.getSubsType() == 2) {
                                            // Delaying the circle by Utils.QUERY_LOADING_DELAY
                                            // means a transaction that finishes sooner never shows
                                            // it, because both success and failure cancel the
                                            // pending show.
                                            handlerCircleLoading = new Handler();
                                            handlerCircleLoading.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    alertDialogProgressCircle.show();
                                                }
                                            }, Utils.QUERY_LOADING_DELAY);
                                            // Month document at masters/{master
                                            // id}/notes/{monthYear}, which is a different path
                                            // from the database/notes one used by the migrated
                                            // branches.
                                            final DocumentReference sfDocRef = firebaseFirestore
                                                    .collection("masters")
                                                    .document(mMasterModel.getId())
                                                    .collection("notes")
                                                    .document(monthYear);
                                            // Firestore may run this function more than once under
                                            // contention, so everything inside it must be safe to
                                            // repeat. The SQLite delete runs only after success.
                                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                @Override
                                                public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                    FirestoreMonthNotes firestoreMonthNotes = transaction.get(sfDocRef)
                                                            .toObject(FirestoreMonthNotes.class);
                                                    // A missing document maps to null, so the
                                                    // transaction queues no writes and still commits as
                                                    // a success.
                                                    if (firestoreMonthNotes != null) {
                                                        List<FirestoreNote> list = firestoreMonthNotes.getNotes();
                                                        // A note is removed when its timestamp equals the
                                                        // day's timestamp and its client id is empty. Each
                                                        // match queues its own arrayRemove, which drops
                                                        // array elements equal to the whole serialized note.
                                                        for (int j = 0; j < list.size(); j++) {
                                                            if (list.get(j).getTimestamp() == timestamp) {
                                                                if (list.get(j).getClientId().equals("")) {
                                                                    transaction.update(sfDocRef, "notes",
                                                                            FieldValue.arrayRemove(list.get(j)));
                                                                }
                                                            }
                                                        }
                                                    }
                                                    return null;
                                                }
                                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Log.d("FS", "Transaction success!");
                                                    // SQLite changes only after the commit, so a failed
                                                    // transaction leaves both stores as they were.
                                                    SQLiteHelper.getInstance(context)
                                                            .deleteEmptySeatsDay(sqLiteDatabase, date);
                                                    if (handlerCircleLoading != null) {
                                                        handlerCircleLoading.removeCallbacksAndMessages(null);
                                                    }
                                                    if (alertDialogProgressCircle != null) {
                                                        alertDialogProgressCircle.dismiss();
                                                    }
                                                    // setMonthNotes(true) is the flag carried by the
                                                    // posted model; setting setReloadModel then stops
                                                    // onDismiss from posting again.
                                                    mReloadModel.setMonthNotes(true);
                                                    sharedReload.setReloadModel(mReloadModel);
                                                    setReloadModel = true;
                                                    dismiss();
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    // The failure path cancels the pending circle the
                                                    // same way as the success path, so a slow failure
                                                    // still removes it.
                                                    Log.w("FS", "Transaction failure.", e);
                                                    if (handlerCircleLoading != null) {
                                                        handlerCircleLoading.removeCallbacksAndMessages(null);
                                                    }
                                                    if (alertDialogProgressCircle != null) {
                                                        alertDialogProgressCircle.dismiss();
                                                    }
                                                    // On failure nothing is deleted locally; the dialog
                                                    // stays open and an error is shown.
                                                    Toast.makeText(context, context.getString(R.string.toast_error_delete_note),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        } else {
                                            // Without the Firestore conditions the local rows are
                                            // deleted at once, and the posted model also carries
                                            // the ads flag.
                                            SQLiteHelper.getInstance(context).deleteEmptySeatsDay(sqLiteDatabase, date);
                                            mReloadModel.setMonthNotes(true);
                                            mReloadModel.setShowAds(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            dismiss();
                                        }
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });
        // Adds this day to the weekend list or removes it. Migrated accounts change the weekends
        // array of the Firestore month document; the others change SQLite and tell the host which
        // cell changed.
        textViewWeekend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // With no master model the dialog just closes, and onDismiss posts the model as
                // usual.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                            // Month document of migrated accounts: masters/{master
                            // id}/database/notes/notes/{monthYear}, whose weekends field holds
                            // date strings in the same form as date.
                            DocumentReference sfMonthNotesDocRef = firebaseFirestore
                                    .collection("masters")
                                    .document(mMasterModel.getId())
                                    .collection("database")
                                    .document("notes")
                                    .collection("notes")
                                    .document(monthYear);
                            // arrayRemove drops every copy of the date and arrayUnion adds it only
                            // when absent, so repeated writes leave at most one entry. update
                            // fails when the document does not exist, which lands in the failure
                            // toast.
                            if (weekend) {
                                showLoading();
                                sfMonthNotesDocRef.update("weekends",
                                        FieldValue.arrayRemove(date))
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                // Success closes the dialog without posting here, so
                                                // onDismiss posts the model with only the ads flag
                                                // added.
                                                hideLoading();
                                                dismiss();
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // Failure keeps the dialog open so the toggle can be
                                        // tapped again; the weekend field and the label stay
                                        // unchanged.
                                        hideLoading();
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_ocurred_please_try_again),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                showLoading();
                                sfMonthNotesDocRef.update("weekends",
                                        FieldValue.arrayUnion(date))
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                hideLoading();
                                                dismiss();
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        hideLoading();
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_ocurred_please_try_again),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            startAlertNoSubscription();
                        }
                    } else {
                        // SQLite changes first, then the date and the cell position are set on the
                        // model. Which pair of setters is used tells the host whether the weekend
                        // was added or cancelled.
                        if (weekend) {
                            SQLiteHelper.getInstance(context)
                                    .removeWeekend(sqLiteDatabase, date);
                            mReloadModel.setDateToCancelWeekend(date);
                            mReloadModel.setPositionToCancelWeekend(position);
                        } else {
                            SQLiteHelper.getInstance(context)
                                    .addWeekend(sqLiteDatabase, date);
                            mReloadModel.setDateToAddWeekend(date);
                            mReloadModel.setPositionToAddWeekend(position);
                        }
                        // The ads flag is added on both branches before posting, as on most other
                        // posting paths.
                        mReloadModel.setShowAds(true);
                        sharedReload.setReloadModel(mReloadModel);
                        setReloadModel = true;
                        dismiss();
                    }
                } else {
                    dismiss();
                }
            }
        });
        // Opens the multi-messenger reminder for one row. The profile handed on depends on the
        // account type and on whether the row belongs to a salon master.
        dayAppointmentsAdapter.setOnDayAnyRemindClickListener(new DayAppointmentsAdapter.OnDayAnyRemindClickListener() {
            @Override
            public void onDayAnyRemindClick(int clientId, String noteTime,
                                            String clientMasterFirestoreId,
                                            String phoneNumber,
                                            String telegram,
                                            String facebook,
                                            String instagram) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        // The subscription check comes before the migration check here, so any
                        // master without an active subscription is sent to the subscriptions
                        // screen.
                        if (mMasterModel.isSubsActive()) {
                            if (mMasterModel.isDbMigrated()) {
                                // A non-empty master id marks a row owned by a salon master,
                                // possibly this one. Its contacts arrive with the click, so a
                                // profile holding only those four contacts is built instead of a
                                // lookup.
                                if (clientMasterFirestoreId.length() > 0) {
                                    ClientProfile clientProfile = new ClientProfile();
                                    Client client = new Client();
                                    client.setPhoneNumber(phoneNumber);
                                    client.setTelegram(telegram);
                                    client.setFacebook(facebook);
                                    client.setInstagram(instagram);
                                    clientProfile.setClient(client);
                                    sendAnyRemind(clientId, noteTime, true, clientProfile);
                                } else {
                                    // Rows without a master id are looked up by clientId in this
                                    // master's own migrated clients, with the month notes supplied
                                    // for the profile.
                                    ClientProfile clientProfile = MigratedHelper
                                            .getClientProfile(clientId,
                                                    mClientsModel.getClientsMigrated().getClients(),
                                                    mClientsModel.getClientsMigrated().getGroups(),
                                                    mNotesModel.getMonthNotesMigrated());
                                    sendAnyRemind(clientId, noteTime, true, clientProfile);
                                }
                            } else {
                                // Passing false makes sendAnyRemind read the profile from SQLite
                                // by clientId, so the empty profile passed here is not used.
                                sendAnyRemind(clientId, noteTime, false, new ClientProfile());
                            }
                        } else {
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // The SMS reminder has no subscription or loading check, only the shared debounce.
        dayAppointmentsAdapter.setOnDaySMSRemindClickListener(new DayAppointmentsAdapter.OnDaySMSRemindClickListener() {
            @Override
            public void onDaySMSRemindClick(String phoneNumber, String noteTime) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                sendSMSRemind(phoneNumber, noteTime);
            }
        });

        // WhatsApp reminders, unlike SMS ones, need a loaded model with an active subscription.
        dayAppointmentsAdapter.setOnDayWhatsAppRemindClickListener(new DayAppointmentsAdapter.OnDayWhatsAppRemindClickListener() {
            @Override
            public void onDayWhatsAppRemindClick(String phoneNumber, String noteTime) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            sendWhatsAppRemind(phoneNumber, noteTime);
                        } else {
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Opens a client card for the tapped row. Which card opens, if any, depends on the account
        // type, the row's owning master and whether the client was deleted.
        dayAppointmentsAdapter.setOnDayClientClickListener(new DayAppointmentsAdapter.OnDayClientClickListener() {
            @Override
            public void onDayClientClick(int clientId, String clientFirestoreId,
                                         String clientMasterFirestoreId,
                                         boolean clientDeleted) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        // Migrated data: the master's own clients, or clients with no owner id,
                        // open the mini card. Another master's client opens the salon card only
                        // when this master has a non-empty salon id. In the migrated branch a
                        // deleted client opens nothing.
                        if (clientMasterFirestoreId.length() > 0) {
                            // Equal ids mean the row is this master's own client, so the editable
                            // card opens.
                            if (clientMasterFirestoreId.equals(mMasterModel.getId())) {
                                if (!clientDeleted) {
                                    startAlertDialogClientMini(clientId, clientFirestoreId);
                                }
                            } else {
                                // Without a salon id, or with an empty one, tapping another
                                // master's client does nothing.
                                if (mMasterModel.getSaloonId() != null) {
                                    if (mMasterModel.getSaloonId().length() > 0) {
                                        if (!clientDeleted) {
                                            startAlertDialogClientMiniSaloon(clientId, clientMasterFirestoreId,
                                                    clientFirestoreId);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (!clientDeleted) {
                                startAlertDialogClientMini(clientId, clientFirestoreId);
                            }
                        }
                    } else {
                        // Non-migrated data always opens the mini card, whatever clientDeleted
                        // is.
                        startAlertDialogClientMini(clientId, clientFirestoreId);
                    }
                }
            }
        });
        // Closes the day dialog; onDismiss then posts the model unless an action already did.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mis-click prevention, using threshold of 250 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                dismiss();
            }
        });
        return view;
    }

    /**
     * Sets the window to full screen width and wrapping height. This runs in onResume, when the
     * dialog window is attached and shown, and again after each return to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Posts the model with the ads flag only when no action has posted it, so each close sends one
     * update from this dialog. mReloadModel is used without a null check, so sharedReload must
     * have delivered a model before the dialog closes.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if(!setReloadModel){
            mReloadModel.setShowAds(true);
            sharedReload.setReloadModel(mReloadModel);
        }
    }

    /**
     * Reads the day from the arguments and rebuilds everything shown: the date label, which
     * buttons are visible, the rows, the finance totals and the reminder date phrases. It runs on
     * the first model emission and again after a migrated client edit, so list fields are either
     * reset or deduplicated on each run.
     */
    private void setDay() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Keys read are timestamp, date, weekend, position and monthYear. date and monthYear
            // are compared with note fields below, so they must use the same string form as the
            // stored notes.
            timestamp = arguments.getLong("timestamp");
            date = arguments.getString("date");
            weekend = arguments.getBoolean("weekend");
            position = arguments.getInt("position");
            monthYear = arguments.getString("monthYear");

            // The stored date form is converted for display by Utils.getDateFromDBDate.
            String dateTemp = Utils.getDateFromDBDate(date);
            textViewDate.setText(dateTemp);

            // These local lists collect this run's times and empty seats from whichever source
            // applies.
            List<String> times = new ArrayList<>(), groups = new ArrayList<>(), emptySeats = new ArrayList<>();
            DayFinance dayFinance = new DayFinance();

            boolean emptySeatsBoolean = false;

            // Copy schedule is offered only when the day has at least one time; with no master
            // model it stays hidden.
            if(mMasterModel != null) {
                if (mMasterModel.isDbMigrated()) {
                    if (mNotesModel != null) {
                        // Picks the month whose id equals monthYear; with several matches the last
                        // one wins.
                        List<MonthNotesMigrated> monthNotesMigratedList = mNotesModel.getMonthNotesMigrated();
                        for (int i = 0; i < monthNotesMigratedList.size(); i++) {
                            if (monthNotesMigratedList.get(i).getId().equals(monthYear)) {
                                notesMigrated = monthNotesMigratedList.get(i).getNotes();
                            }
                        }

                        // Income, tips and expenses are summed over the notes dated this day; for
                        // example two notes with L of 50 and 30 give an income of 80.
                        int dayIncomeTemp = 0, dayTipsTemp = 0, dayExpensesTemp = 0;

                        for (int i = 0; i < notesMigrated.size(); i++) {
                            // getD holds a note's date string and getC its time; only notes of
                            // this day add their time.
                            if (notesMigrated.get(i).getD().equals(date)) {
                                times.add(notesMigrated.get(i).getC());
                                dayIncomeTemp += notesMigrated.get(i).getL();
                                dayTipsTemp += notesMigrated.get(i).getM();
                                dayExpensesTemp += notesMigrated.get(i).getN();
                            }

                            // A note of this day counts as an empty seat when E is 0, F is empty
                            // and K is 0. One such note is enough to show the delete button.
                            if (notesMigrated.get(i).getD().equals(date) && notesMigrated.get(i).getE() == 0
                                    && notesMigrated.get(i).getF().length() == 0 && notesMigrated.get(i).getK() == 0) {
                                emptySeats.add(notesMigrated.get(i).getC());
                                emptySeatsBoolean = true;
                            }

                            if(notesMigrated.get(i).getG().length() > 0) {
                                groups.add(notesMigrated.get(i).getG());
                            }
                        }

                        // The sums go into a fresh DayFinance that the display code below reads;
                        // with no notes model the totals stay at their defaults.
                        dayFinance.setIncome(dayIncomeTemp);
                        dayFinance.setTips(dayTipsTemp);
                        dayFinance.setExpenses(dayExpensesTemp);
                    }
                } else {
                    // For SQLite the helper returns the times directly, and the finances come from
                    // getDayFinance further down.
                    times = SQLiteHelper.getInstance(context).getTimesForCopySchedule(date);
                }

                // Each time is added once: 10:00, 10:00 and 12:00 give 10:00 and 12:00, and a
                // repeat run of setDay adds nothing already present.
                for (int i = 0; i < times.size(); i++) {
                    if (!timesForCopySchedule.contains(times.get(i))) {
                        timesForCopySchedule.add(times.get(i));
                    }
                }

                if (timesForCopySchedule.size() > 0) {
                    textViewCopyScheduleOfThisDay.setVisibility(View.VISIBLE);
                } else {
                    textViewCopyScheduleOfThisDay.setVisibility(View.GONE);
                }
            } else {
                textViewCopyScheduleOfThisDay.setVisibility(View.GONE);
            }

            // The delete button follows the note scan for migrated accounts and
            // SQLiteHelper.isEmptySeatsDay for the others.
            if(mMasterModel != null) {
                if (mMasterModel.isDbMigrated()) {
                    if(emptySeatsBoolean)
                        textViewDeleteEmptySeats.setVisibility(View.VISIBLE);
                    else
                        textViewDeleteEmptySeats.setVisibility(View.GONE);
                } else {
                    if (SQLiteHelper.getInstance(context).isEmptySeatsDay(date))
                        textViewDeleteEmptySeats.setVisibility(View.VISIBLE);
                    else
                        textViewDeleteEmptySeats.setVisibility(View.GONE);
                }
            } else {
                textViewDeleteEmptySeats.setVisibility(View.GONE);
            }

            // A fresh list on each run, so times kept by an earlier run are dropped.
            emptySeatsInFuture = new ArrayList<>();
            // Now is converted to seconds before Utils.getStartOfDayFromTimestamp, and the day
            // timestamp is compared on that same scale. Only days strictly later than the start of
            // today offer copying free times.
            if (timestamp > Utils.getStartOfDayFromTimestamp(System.currentTimeMillis() / 1000)) {
                if(mMasterModel != null) {
                    if (!mMasterModel.isDbMigrated()) {
                        // SQLite supplies its own list of empty-seat times; for migrated accounts
                        // the list from the note scan is kept.
                        emptySeats = SQLiteHelper.getInstance(context).getDayNotesEmptySeatsTimesForCopy(date);
                    }

                    if (emptySeats.size() > 0) {
                        // for today only the empty seats that are still ahead are offered
                        if (Utils.getDBDateFromTimestamp(System.currentTimeMillis() / 1000).equals(date)) {
                            for (int i = 0; i < emptySeats.size(); i++) {
                                if (Utils.isEmptySeatInFuture(emptySeats.get(i), System.currentTimeMillis() / 1000)) {
                                    emptySeatsInFuture.add(emptySeats.get(i));
                                }
                            }
                        } else {
                            // This assigns the same list object, so the sort below also reorders
                            // emptySeats.
                            emptySeatsInFuture = emptySeats;
                        }

                        if (emptySeatsInFuture.size() > 0) {
                            // Plain string order, ignoring case: 10:00 sorts before 9:00 because
                            // the character 1 comes before 9, so times without a leading zero
                            // interleave with two-digit hours.
                            emptySeatsInFuture.sort(new Comparator<String>() {
                                public int compare(String left, String right) {
                                    return left.compareToIgnoreCase(right);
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
            } else {
                textViewCopyEmptySeatsOfThisDay.setVisibility(View.GONE);
            }

            // Only the label changes here; the toggle's action reads the same weekend field.
            if (weekend) {
                textViewWeekend.setText(context.getString(R.string.day_cancel_weekend));
            } else {
                textViewWeekend.setText(context.getString(R.string.day_set_weekend));
            }

            // Picks how rows are built: a migrated master with a salon id needs other masters'
            // clients, so loadClients runs and may query Firestore; a migrated master without one
            // uses its own clients; the others read SQLite.
            if(mMasterModel != null) {
                if (mMasterModel.isDbMigrated()) {
                    if (mMasterModel.getSaloonId() != null) {
                        if (mMasterModel.getSaloonId().length() > 0) {
                            loadClients();
                        } else {
                            // If any of the three models is missing, the adapter keeps whatever
                            // rows it already had.
                            if (mNotesModel != null && mClientsModel != null && mServicesModel != null) {
                                dayAppointments = MigratedHelper.getDayAppointments(date, notesMigrated, mClientsModel.getClientsMigrated().getClients(),
                                        mClientsModel.getClientsMigrated().getGroups(), mServicesModel.getServicesMigrated().getServices(),
                                        mServicesModel.getServicesMigrated().getSelectedServices(), context);
                                dayAppointmentsAdapter.setDayAppointments(dayAppointments);
                            }
                        }
                    } else {
                        if (mNotesModel != null && mClientsModel != null && mServicesModel != null) {
                            dayAppointments = MigratedHelper.getDayAppointments(date, notesMigrated, mClientsModel.getClientsMigrated().getClients(),
                                    mClientsModel.getClientsMigrated().getGroups(), mServicesModel.getServicesMigrated().getServices(),
                                    mServicesModel.getServicesMigrated().getSelectedServices(), context);
                            dayAppointmentsAdapter.setDayAppointments(dayAppointments);
                        }
                    }
                } else {
                    // For SQLite the rows come straight from the helper, even when other models
                    // are missing.
                    dayAppointments = SQLiteHelper.getInstance(context).getDayAppointments(date);
                    dayAppointmentsAdapter.setDayAppointments(dayAppointments);
                }
            }

            // Non-migrated finances come from SQLite. Migrated ones are the sums above, or zeros
            // when no notes model was available.
            if(mMasterModel != null) {
                if (!mMasterModel.isDbMigrated()) {
                    dayFinance = SQLiteHelper.getInstance(context).getDayFinance(date);
                }
            }

            // A positive total is shown as the currency symbol, a space and the
            // thousands-formatted amount; zero or a negative total hides the view. The same rule
            // applies to tips and expenses below.
            if (dayFinance.getIncome() > 0) {
                String temp = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(dayFinance.getIncome());
                textViewIncome.setText(temp);
            } else {
                textViewIncome.setVisibility(View.GONE);
            }

            if (dayFinance.getTips() > 0) {
                String temp = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(dayFinance.getTips());
                textViewTips.setText(temp);
            } else {
                textViewTips.setVisibility(View.GONE);
            }

            if (dayFinance.getExpenses() > 0) {
                String temp = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(dayFinance.getExpenses());
                textViewExpenses.setText(temp);
            } else {
                textViewExpenses.setVisibility(View.GONE);
            }

            // The long form is the default for both messengers when the setting was never saved.
            if (sharedPreferencesSMSRemindersTemplate.getBoolean("sp_sms_reminders_template_date_format", true)) {
                noteDateSMS = Utils.getExampleDateLongFromTimestamp(timestamp);
            } else {
                noteDateSMS = Utils.getExampleDateShortFromTimestamp(timestamp);
            }
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_date_format", true)) {
                noteDateWhatsApp = Utils.getExampleDateLongFromTimestamp(timestamp);
            } else {
                noteDateWhatsApp = Utils.getExampleDateShortFromTimestamp(timestamp);
            }
        } else {
            // Missing arguments leave only the error label. The copy and weekend buttons go
            // invisible but keep their space, and the three totals are removed from the layout.
            textViewDate.setText(context.getString(R.string.date_error));
            textViewCopyScheduleOfThisDay.setVisibility(View.INVISIBLE);
            textViewWeekend.setVisibility(View.INVISIBLE);
            textViewIncome.setVisibility(View.GONE);
            textViewTips.setVisibility(View.GONE);
            textViewExpenses.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the SMS app addressed to phone with the reminder text as the body. The intent is built
     * before the phone check, and an empty phone gets a toast instead.
     */
    private void sendSMSRemind(String phone, String noteTime){
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null));
        // Message layout: template1, date, template2, time and template3, joined by single
        // spaces. Template 3 defaults to "", which leaves a trailing space.
        smsIntent.putExtra("sms_body", sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_1", context.getString(R.string.sms_reminders_template_1)) +
                " " + noteDateSMS + " " + sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_2", context.getString(R.string.sms_reminders_template_2)) +
                " " + noteTime + " " + sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_3", ""));
        // Only an empty string is rejected; any other value, spaces included, starts the activity.
        if(phone.length() > 0) {
            context.startActivity(smsIntent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a WhatsApp chat through WhatsApp's send link. The phone is inserted as given, and the
     * text is encoded with Uri.encode so spaces and line breaks survive in the link.
     */
    private void sendWhatsAppRemind(String phone, String noteTime){
        String message = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1)) +
                " " + noteDateWhatsApp + " " + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2)) +
                " " + noteTime + " " + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");
        String url = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + Uri.encode(message);
        Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
        whatsAppIntent.setData(Uri.parse(url));
        // The version setting targets WhatsApp Business when true and regular WhatsApp when false.
        // The same flag is read again below to choose the fallback branch and its toast.
        if(sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)){
            whatsAppIntent.setPackage("com.whatsapp.w4b");
        } else {
            whatsAppIntent.setPackage("com.whatsapp");
        }
        if(phone.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)){
                // When the app is reported installed, the intent starts directly without a catch,
                // so an exception there is not caught by the fallbacks.
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(whatsAppIntent);
                } else {
                    // Otherwise three attempts run in order: with the package set, with an empty
                    // package string, and with the package cleared by null, which lets any app
                    // that handles the link open it. The toast appears only if all three throw.
                    try {
                        context.startActivity(whatsAppIntent);
                    } catch (Exception e) {
                        try {
                            whatsAppIntent.setPackage("");
                            context.startActivity(whatsAppIntent);
                        } catch (Exception error) {
                            try {
                                whatsAppIntent.setPackage(null);
                                context.startActivity(whatsAppIntent);
                            } catch (Exception errorException) {
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else {
                // The same chain for regular WhatsApp, differing only in the package checked and
                // the toast text.
                if (Utils.isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(whatsAppIntent);
                } else {
                    try {
                        context.startActivity(whatsAppIntent);
                    } catch (Exception e) {
                        try {
                            whatsAppIntent.setPackage("");
                            context.startActivity(whatsAppIntent);
                        } catch (Exception error) {
                            try {
                                whatsAppIntent.setPackage(null);
                                context.startActivity(whatsAppIntent);
                            } catch (Exception errorException) {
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
     * Shows the card for one of this master's own clients: name, group, comment, totals paid and
     * tipped, photo and contact icons. The header, the history row and the edit-contacts link each
     * open a nested dialog, and both edit dialogs write back to Firestore or SQLite.
     */
    private void startAlertDialogClientMini(int clientId, String firestoreClientId) {
        AlertDialog.Builder alertDialogBuilderClientMini = new AlertDialog.Builder(context);
        View viewAlert = getLayoutInflater().inflate(R.layout.dialog_client_mini,null);
        ConstraintLayout constraintLayoutClientPhotoBackground = viewAlert.findViewById(R.id.constraintLayoutClientPhotoBackground);
        ConstraintLayout constraintLayoutClient = viewAlert.findViewById(R.id.constraintLayoutClientHeader);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = viewAlert.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = viewAlert.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = viewAlert.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSms = viewAlert.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = viewAlert.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = viewAlert.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = viewAlert.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = viewAlert.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = viewAlert.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = viewAlert.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = viewAlert.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = viewAlert.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = viewAlert.findViewById(R.id.textViewClientComment);
        TextView textViewEditContacts = viewAlert.findViewById(R.id.textViewEditContacts);
        TextView textViewPayedForServices = viewAlert.findViewById(R.id.textViewPayedForServices);
        TextView textViewTips = viewAlert.findViewById(R.id.textViewTips);
        AppCompatButton buttonOk = viewAlert.findViewById(R.id.appCompatButtonOk);

        // The profile comes from the migrated models only when the master is migrated and both the
        // clients and notes models are set. Every other case, a null master model included, reads
        // SQLite.
        ClientProfile clientProfile = null;
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null && mNotesModel != null) {
                    clientProfile = MigratedHelper.getClientProfile(
                            clientId,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups(),
                            mNotesModel.getMonthNotesMigrated()
                    );
                } else {
                    clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
                }
            } else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
            }
        } else {
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        }

        // From here on the profile, its client and the client's group must be non-null, since each
        // is dereferenced without a check.
        textViewClientName.setText(clientProfile.getClient().getName());
        textViewClientGroup.setText(Utils.getClientGroupName(clientProfile.getClient().getClientGroup().getName(),context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context,Utils.getClientGroupBackground(clientProfile.getClient().getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context,Utils.getClientGroupPhotoBackground(clientProfile.getClient().getClientGroup().getColor())));

        if (clientProfile.getClient().getComment().length() > 0) {
            textViewClientComment.setText(clientProfile.getClient().getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        // These totals are shown even when zero, unlike the day totals in setDay.
        textViewPayedForServices.setText(Utils.getCurrency(currency,context) + " " + Utils.getThousandFormat(clientProfile.getPayed()));
        textViewTips.setText(Utils.getCurrency(currency,context) + " " + Utils.getThousandFormat(clientProfile.getTips()));

        // A client with an online account gets the online badge and has its Firestore record
        // fetched. The photo is filled in after the dialog is already showing.
        if (firestoreClientId.length() > 0) { // has clientFirestore
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            ClientProfile finalClientProfile = clientProfile;
            firebaseFirestore.collection("clients")
                    .document(firestoreClientId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()) {
                                FirestoreClient getFirestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                if (getFirestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");
                                    // firestoreClient loaded success

                                    if (getFirestoreClient.getThumbnailToken().length() > 0) {
                                        // The account's own thumbnail, addressed by its id and
                                        // token, comes first. Without a token the master's stored
                                        // thumbnail path is used, and with neither the layout's
                                        // default image stays.
                                        Picasso.get()
                                                .load("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/client-thumbnail%2F" +
                                                        getFirestoreClient.getId() +
                                                        "?alt=media&token=" +
                                                        getFirestoreClient.getThumbnailToken())
                                                .into(imageFilterViewClientPhoto);
                                    } else { // firestoreClient has no thumbnail
                                        if (finalClientProfile.getClient().getThumbnailPath().length() > 0) {
                                            Picasso.get()
                                                    .load("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F" +
                                                            finalClientProfile.getClient().getThumbnailPath())
                                                    .into(imageFilterViewClientPhoto);
                                        }
                                    }
                                } else {
                                    // A record that cannot be mapped and a missing record give
                                    // different toasts; the card stays open in both cases.
                                    Log.d("FS", "getFirestoreClient is null");
                                    //firestoreClient failed
                                    Toast.makeText(context,context.getString(R.string.toast_error_laoding_firestore_client),Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Log.d("FS", "getFirestoreClient not exists");
                                //firestoreClient failed
                                Toast.makeText(context,context.getString(R.string.toast_error_firestore_client_not_exists),Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                            Toast.makeText(context,context.getString(R.string.toast_error_laoding_firestore_client),Toast.LENGTH_LONG).show();
                        }
                    });
        } else {  // no clientFirestore

            // Clients without an online account can still have a thumbnail stored under the
            // master's personal path.
            if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                Picasso.get()
                        .load("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath())
                        .into(imageFilterViewClientPhoto);
            }

            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Icons are dimmed to 0.2 alpha but stay clickable. With no phone, the four phone-based
        // icons dim, and Telegram dims only if the username is empty too, since the Telegram
        // action also gets the username; with a phone, Telegram is always fully shown.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2F);
            imageFilterViewSms.setAlpha(0.2F);
            imageFilterViewWhatsApp.setAlpha(0.2F);
            imageFilterViewViber.setAlpha(0.2F);

            if (clientProfile.getClient().getTelegram().length() == 0) {
                imageFilterViewTelegram.setAlpha(0.2F);
            } else {
                imageFilterViewTelegram.setAlpha(1.0F);
            }
        } else {
            imageFilterViewPhone.setAlpha(1.0F);
            imageFilterViewSms.setAlpha(1.0F);
            imageFilterViewWhatsApp.setAlpha(1.0F);
            imageFilterViewViber.setAlpha(1.0F);
            imageFilterViewTelegram.setAlpha(1.0F);
        }

        // Facebook and Instagram dim on their own fields, independent of the phone.
        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2F);
        } else {
            imageFilterViewFacebook.setAlpha(1.0F);
        }

        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2F);
        } else {
            imageFilterViewInstagram.setAlpha(1.0F);
        }

        // The dialog is shown before its listeners are set. Taps are handled on the main thread
        // after this method returns, so none arrive before the listeners exist.
        alertDialogBuilderClientMini.setView(viewAlert);
        alertDialogClientMini = alertDialogBuilderClientMini.create();
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();

        // Effectively final copy for the anonymous listeners. They keep this profile even after an
        // edit until the card is rebuilt.
        ClientProfile finalClientProfile1 = clientProfile;
        // Tapping the header edits name, comment and group in a nested dialog prefilled from the
        // profile.
        constraintLayoutClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogEditClientNameCommentGroup = new AlertDialog.Builder(context);
                View viewAlertEditClientNameCommentGroup = getLayoutInflater().inflate(R.layout.dialog_edit_client_name_comment_group,null);
                AppCompatEditText appCompatEditTextName = viewAlertEditClientNameCommentGroup.findViewById(R.id.appCompatEditTextName);
                AppCompatEditText appCompatEditTextClientComment = viewAlertEditClientNameCommentGroup.findViewById(R.id.appCompatEditTextClientComment);
                AppCompatSpinner appCompatSpinnerClientGroup = viewAlertEditClientNameCommentGroup.findViewById(R.id.appCompatSpinnerClientGroup);
                AppCompatButton buttonOk = viewAlertEditClientNameCommentGroup.findViewById(R.id.appCompatButtonOk);
                appCompatEditTextName.setText(finalClientProfile1.getClient().getName());
                appCompatEditTextClientComment.setText(finalClientProfile1.getClient().getComment());

                alertDialogEditClientNameCommentGroup.setView(viewAlertEditClientNameCommentGroup);
                alertDialogClientNameCommentGroup = alertDialogEditClientNameCommentGroup.create();
                Objects.requireNonNull(alertDialogClientNameCommentGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientNameCommentGroup.show();

                // Starting from the current group means that confirming without touching the
                // spinner keeps the group.
                selectedClientGroupId = finalClientProfile1.getClient().getGroupId();
                List<ClientGroup> clientGroups = new ArrayList<>();
                // Groups come from the migrated clients model when available, otherwise from
                // SQLite. With no master model the list stays empty and the spinner has no items.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mClientsModel != null) {
                            clientGroups = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
                        } else {
                            clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                        }
                    } else {
                        clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                    }
                }

                // Item 0 is selected when the client's group is not in the list, including when
                // the list is empty.
                SpinnerClientGroup[] spinnerClientGroups = new SpinnerClientGroup[clientGroups.size()];
                int selSpinnerItem = 0;
                for (int i = 0; i < clientGroups.size(); i++) {
                    spinnerClientGroups[i] = new SpinnerClientGroup();
                    spinnerClientGroups[i].setId(clientGroups.get(i).getId());
                    spinnerClientGroups[i].setName(clientGroups.get(i).getName());
                    spinnerClientGroups[i].setColor(clientGroups.get(i).getColor());

                    if (selectedClientGroupId == clientGroups.get(i).getId()) {
                        selSpinnerItem = i;
                    }
                }

                // The adapter gets the array built above, so spinner positions match array
                // indexes.
                SpinnerClientGroupAdapter spinnerAdapter = new SpinnerClientGroupAdapter(context, android.R.layout.simple_spinner_dropdown_item, spinnerClientGroups);
                appCompatSpinnerClientGroup.setAdapter(spinnerAdapter);
                appCompatSpinnerClientGroup.setSelection(selSpinnerItem);

                // mMasterModel is read here without a null check; both callers of this method
                // check it before opening the card. Without a subscription the spinner is
                // disabled, so the group stays the current one.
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
                        // Maps the spinner index back to the group id through the array built
                        // above.
                        selectedClientGroupId = spinnerClientGroups[i].getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}
                });
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This and several other nested buttons compare against a literal 200 ms
                        // rather than Utils.TIME_BUTTON_CLICK_PREVENT, while still sharing the
                        // same timestamp.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // A name that is blank after trimming does nothing and leaves the dialog
                        // open without a message. The comment may be blank and is then saved as an
                        // empty string.
                        if (appCompatEditTextName.getText() != null && appCompatEditTextName.getText().toString().trim().length() > 0) {
                            String name = appCompatEditTextName.getText().toString().trim();
                            String comment = "";
                            if (appCompatEditTextClientComment.getText() != null && appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                comment = appCompatEditTextClientComment.getText().toString().trim();
                            }

                            if (mMasterModel != null) {
                                if (mMasterModel.isDbMigrated()) {
                                    // Migrated edits need network because they go straight to the
                                    // Firestore clients document; they have no SQLite fallback.
                                    if (Utils.isNetworkAvailable(context)) {
                                        showLoading();

                                        DocumentReference documentReference = firebaseFirestore.collection("masters")
                                                .document(mMasterModel.getId())
                                                .collection("database")
                                                .document("clients");

                                        String finalComment = comment;
                                        firebaseFirestore.runTransaction(new Transaction.Function<Integer>() {
                                            @Override
                                            public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                                                // Reads the whole clients document and, for each
                                                // entry whose A equals clientId, queues removal of
                                                // that entry and union of a copy with B set to the
                                                // group, D to the name and F to the comment.
                                                // replaced is local to apply, so a retried attempt
                                                // counts from zero.
                                                ClientsMigrated clientsMigrated1 = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                                int replaced = 0;
                                                if (clientsMigrated1 != null) {
                                                    // clientsMigrated1 get success

                                                    List<ClientMigrated> clients = clientsMigrated1.getClients();

                                                    for (int i = 0; i < clients.size(); i++) {
                                                        if (clients.get(i).getA() == clientId) {
                                                            ClientMigrated clientMigrated1 = clients.get(i);

                                                            ClientMigrated clientMigrated2 = new ClientMigrated();
                                                            clientMigrated2.setA(clients.get(i).getA());
                                                            clientMigrated2.setB(selectedClientGroupId);
                                                            clientMigrated2.setC(clients.get(i).getC());
                                                            clientMigrated2.setD(name);
                                                            clientMigrated2.setE(clients.get(i).getE());
                                                            clientMigrated2.setF(finalComment);
                                                            clientMigrated2.setG(clients.get(i).getG());
                                                            clientMigrated2.setH(clients.get(i).getH());
                                                            clientMigrated2.setI(clients.get(i).getI());
                                                            clientMigrated2.setJ(clients.get(i).getJ());
                                                            clientMigrated2.setK(clients.get(i).getK());
                                                            clientMigrated2.setL(clients.get(i).getL());
                                                            clientMigrated2.setM(clients.get(i).isM());

                                                            // arrayRemove matches by whole value, so the exact
                                                            // entry read in this attempt is removed. The removal
                                                            // is queued before the union, so the edited copy is
                                                            // added after the old entry is gone.
                                                            transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigrated1));
                                                            transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigrated2));
                                                            replaced++;
                                                        }
                                                    }
                                                }
                                                // Zero means no matching client or no document; the
                                                // transaction still commits and the success path
                                                // runs.
                                                return replaced;
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                                            @Override
                                            public void onSuccess(Integer replaced) {
                                                Log.d("FS", "Transaction success!");
                                                hideLoading();

                                                // Usage counters in shared preferences: one read for
                                                // transaction.get and two writes for the two
                                                // updates per matching entry, counted once the
                                                // transaction commits; for example, 10 reads and 4
                                                // writes become 11 and 6. apply() saves asynchronously.
                                                int numberReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", numberReads + replaced).apply();
                                                int numberWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", numberWrites + 2 * replaced).apply();

                                                // Both dialogs close, and clientChanged makes the
                                                // next UserModel emission rebuild the day; the card
                                                // is not reopened on this path.
                                                alertDialogClientNameCommentGroup.dismiss();
                                                alertDialogClientMini.dismiss();
                                                clientChanged = true;
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.d("FS", "Transaction failure.", e);
                                                hideLoading();

                                                // Failure keeps both dialogs open with the typed
                                                // values, so the edit can be confirmed again.
                                                Toast.makeText(context,context.getString(R.string.toast_error_edit_client),Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        Toast.makeText(context,context.getString(R.string.toast_error_please_turn_on_internet),Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // SQLite edits report success as a boolean. On success the
                                    // card is rebuilt by calling this method again, which reads
                                    // the fresh profile.
                                    if (SQLiteHelper.getInstance(context).editClientNameCommentGroup(sqLiteDatabase,clientId,name,comment,selectedClientGroupId)) {
                                        alertDialogClientNameCommentGroup.dismiss();
                                        alertDialogClientMini.dismiss();
                                        startAlertDialogClientMini(clientId,firestoreClientId);
                                    } else {
                                        Toast.makeText(context,context.getString(R.string.toast_error_edit_client),Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });

        // Opens the client's appointment history, newest first, with photo and comment links and a
        // remind-all action.
        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogBuilderAppointmentsMini = new AlertDialog.Builder(context);
                View viewAlertAppointmentsMini = getLayoutInflater().inflate(R.layout.dialog_appointments_mini,null);
                TextView textViewNoAppointments = viewAlertAppointmentsMini.findViewById(R.id.textViewNoAppointments);
                TextView textViewRemindAboutAllAppointments = viewAlertAppointmentsMini.findViewById(R.id.textViewRemindAboutAllAppointments);
                RecyclerView recyclerViewAppointments = viewAlertAppointmentsMini.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton buttonOk = viewAlertAppointmentsMini.findViewById(R.id.appCompatButtonOk);

                // Migrated history needs the notes, photos and services models; if any is missing,
                // SQLite is read, as it is for non-migrated masters. A null master model leaves
                // the list empty.
                List<Appointment> appointments = new ArrayList<>();
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mNotesModel != null && mPhotosModel != null && mServicesModel != null) {
                            appointments = MigratedHelper.getAppointmentsHistory(
                                    clientId,
                                    mNotesModel.getMonthNotesMigrated(),
                                    mPhotosModel.getPhotosMigrated().getPhotos(),
                                    mServicesModel.getServicesMigrated().getSelectedServices(),
                                    mServicesModel.getServicesMigrated().getServices()
                            );
                        } else {
                            appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(clientId);
                        }
                    } else {
                        appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(clientId);
                    }
                }

                // The arguments are swapped in Long.compare, which gives descending timestamps.
                appointments.sort(new Comparator<Appointment>() {
                    @Override
                    public int compare(Appointment appointment1, Appointment appointment2) {
                        return Long.compare(appointment2.getTimestamp(), appointment1.getTimestamp());
                    }
                });

                // With no appointments the remind-all row becomes invisible but keeps its space.
                if (appointments.size() == 0) {
                    textViewNoAppointments.setVisibility(View.VISIBLE);
                    textViewRemindAboutAllAppointments.setVisibility(View.INVISIBLE);
                } else {
                    textViewNoAppointments.setVisibility(View.GONE);
                    textViewRemindAboutAllAppointments.setVisibility(View.VISIBLE);
                }

                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL,false));
                // The adapter receives the list at construction and is not given another list
                // later.
                AppointmentAdapter appointmentAdapter = new AppointmentAdapter(appointments,currency);
                recyclerViewAppointments.setAdapter(appointmentAdapter);

                alertDialogBuilderAppointmentsMini.setView(viewAlertAppointmentsMini);
                alertDialogAppointmentsMini = alertDialogBuilderAppointmentsMini.create();
                Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMini.show();

                // Photos open in the pager starting at the first photo.
                appointmentAdapter.setOnPhotoAppointmentsHistoryClickListener(new AppointmentAdapter.OnPhotoAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoAppointmentsHistoryClick(List<Photo> photos) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        startAlertPhoto(0,photos);
                    }
                });

                // Reading an appointment comment needs a loaded model with an active subscription.
                // Without one, both nested dialogs close and the host is asked to show the
                // subscriptions screen.
                appointmentAdapter.setOnCommentAppointmentsHistoryClickListener(new AppointmentAdapter.OnCommentAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentAppointmentsHistoryClickListener(String comment) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        if (mMasterModel != null) {
                            if (!mMasterModel.isLoading()) {
                                if (mMasterModel.isSubsActive()) {
                                    AlertDialog.Builder alertDialogBuilderComment = new AlertDialog.Builder(context);
                                    View viewAlertComment = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                                    TextView textViewComment = viewAlertComment.findViewById(R.id.textViewComment);
                                    textViewComment.setText(comment);

                                    alertDialogBuilderComment.setView(viewAlertComment);
                                    alertDialogComment = alertDialogBuilderComment.create();
                                    Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                                    alertDialogComment.show();
                                } else {
                                    alertDialogAppointmentsMini.dismiss();
                                    alertDialogClientMini.dismiss();
                                    mReloadModel.setNavigateToSubscriptions(true);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();
                                }
                            } else {
                                Toast.makeText(context,context.getString(R.string.toast_profile_is_loading),Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context,context.getString(R.string.toast_profile_is_loading),Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Final copy for the listener; sendRemind sorts this same list in place, in
                // ascending order.
                List<Appointment> finalAppointments = appointments;
                // Remind-all follows the same subscription rule as the comment link and hands the
                // list to sendRemind.
                textViewRemindAboutAllAppointments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        if (mMasterModel != null) {
                            if (!mMasterModel.isLoading()) {
                                if (mMasterModel.isSubsActive()) {
                                    sendRemind(finalAppointments, clientId);
                                } else {
                                    alertDialogAppointmentsMini.dismiss();
                                    alertDialogClientMini.dismiss();
                                    mReloadModel.setNavigateToSubscriptions(true);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();
                                }
                            } else {
                                Toast.makeText(context,context.getString(R.string.toast_profile_is_loading),Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context,context.getString(R.string.toast_profile_is_loading),Toast.LENGTH_LONG).show();
                        }
                    }
                });

                buttonOk.setOnClickListener(new View.OnClickListener() {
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
        });

        // The contact icons pass the stored values to the Utils helpers even when dimmed; empty
        // values reach the helper unchanged.
        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.phoneCall(finalClientProfile1.getClient().getPhoneNumber(),context);
            }
        });

        imageFilterViewSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startSMS(finalClientProfile1.getClient().getPhoneNumber(),context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Read on each tap, so a changed setting applies without reopening the card.
                boolean isWhatsAppRemindersTemplateVersion = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version",false);
                Utils.startWhatsApp(finalClientProfile1.getClient().getPhoneNumber(),context, isWhatsAppRemindersTemplateVersion);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // The empty string is the message argument; only the reminder dialogs pass text to
                // these helpers.
                Utils.startViber(finalClientProfile1.getClient().getPhoneNumber(),"", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Telegram receives both the phone and the username, matching the dimming rule
                // above.
                Utils.startTelegram(finalClientProfile1.getClient().getPhoneNumber(),finalClientProfile1.getClient().getTelegram(),"",context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startFacebook(finalClientProfile1.getClient().getFacebook(),"",context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startInstagram(finalClientProfile1.getClient().getInstagram(),"",context);
            }
        });
        // Opens a nested dialog to edit phone, Telegram, Facebook and Instagram, prefilled from
        // the profile.
        textViewEditContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogEditClientContacts = new AlertDialog.Builder(context);
                View viewAlertEditClientContacts = getLayoutInflater().inflate(R.layout.dialog_edit_client_contacts,null);
                AppCompatEditText appCompatEditTextClientPhoneNumber = viewAlertEditClientContacts.findViewById(R.id.appCompatEditTextPhoneNumber);
                AppCompatEditText appCompatEditTextTelegram = viewAlertEditClientContacts.findViewById(R.id.appCompatEditTextTelegram);
                AppCompatEditText appCompatEditTextFacebook = viewAlertEditClientContacts.findViewById(R.id.appCompatEditTextFacebook);
                AppCompatEditText appCompatEditTextInstagram = viewAlertEditClientContacts.findViewById(R.id.appCompatEditTextInstagram);
                AppCompatButton buttonOk = viewAlertEditClientContacts.findViewById(R.id.appCompatButtonOk);
                appCompatEditTextClientPhoneNumber.setText(finalClientProfile1.getClient().getPhoneNumber());
                appCompatEditTextTelegram.setText(finalClientProfile1.getClient().getTelegram());
                appCompatEditTextFacebook.setText(finalClientProfile1.getClient().getFacebook());
                appCompatEditTextInstagram.setText(finalClientProfile1.getClient().getInstagram());

                alertDialogEditClientContacts.setView(viewAlertEditClientContacts);
                alertDialogClientContacts = alertDialogEditClientContacts.create();
                Objects.requireNonNull(alertDialogClientContacts.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientContacts.show();

                // Without a subscription only the phone field stays editable; the other three keep
                // their prefilled values and are saved unchanged.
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

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // Each field is trimmed and saved as an empty string when blank, so
                        // clearing a field removes that contact.
                        if (appCompatEditTextClientPhoneNumber.getText() != null &&
                                appCompatEditTextTelegram.getText() != null &&
                                appCompatEditTextFacebook.getText() != null &&
                                appCompatEditTextInstagram.getText() != null) {
                            String phoneNumber = "";
                            if (appCompatEditTextClientPhoneNumber.getText() != null && appCompatEditTextClientPhoneNumber.getText().toString().trim().length() > 0) {
                                phoneNumber = appCompatEditTextClientPhoneNumber.getText().toString().trim();
                            }
                            String telegram = "";
                            if (appCompatEditTextTelegram.getText().toString().trim().length() > 0) {
                                telegram = appCompatEditTextTelegram.getText().toString().trim();
                            }
                            String facebook = "";
                            if (appCompatEditTextFacebook.getText().toString().trim().length() > 0) {
                                facebook = appCompatEditTextFacebook.getText().toString().trim();
                            }
                            String instagram = "";
                            if (appCompatEditTextInstagram.getText().toString().trim().length() > 0) {
                                instagram = appCompatEditTextInstagram.getText().toString().trim();
                            }

                            if (mMasterModel != null) {
                                if (mMasterModel.isDbMigrated()) {
                                    showLoading();

                                    // Same clients document as the name edit. The copy keeps every
                                    // field but E, G, H and I, which take the phone, Instagram,
                                    // Facebook and Telegram values.
                                    DocumentReference documentReference = firebaseFirestore.collection("masters")
                                            .document(mMasterModel.getId())
                                            .collection("database")
                                            .document("clients");

                                    String finalPhoneNumber = phoneNumber;
                                    String finalTelegram = telegram;
                                    String finalFacebook = facebook;
                                    String finalInstagram1 = instagram;
                                    firebaseFirestore.runTransaction(new Transaction.Function<Integer>() {
                                        @Override
                                        public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                                            ClientsMigrated clientsMigrated1 = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                            int replaced = 0;
                                            if (clientsMigrated1 != null) {
                                                // clientsMigrated1 get success

                                                List<ClientMigrated> clients = clientsMigrated1.getClients();

                                                for (int i = 0; i < clients.size(); i++) {
                                                    if (clients.get(i).getA() == clientId) {
                                                        ClientMigrated clientMigrated1 = clients.get(i);

                                                        ClientMigrated clientMigrated2 = new ClientMigrated();
                                                        clientMigrated2.setA(clients.get(i).getA());
                                                        clientMigrated2.setB(clients.get(i).getB());
                                                        clientMigrated2.setC(clients.get(i).getC());
                                                        clientMigrated2.setD(clients.get(i).getD());
                                                        clientMigrated2.setE(finalPhoneNumber);
                                                        clientMigrated2.setF(clients.get(i).getF());
                                                        clientMigrated2.setG(finalInstagram1);
                                                        clientMigrated2.setH(finalFacebook);
                                                        clientMigrated2.setI(finalTelegram);
                                                        clientMigrated2.setJ(clients.get(i).getJ());
                                                        clientMigrated2.setK(clients.get(i).getK());
                                                        clientMigrated2.setL(clients.get(i).getL());
                                                        clientMigrated2.setM(clients.get(i).isM());

                                                        // As in the name edit, the exact entry read is
                                                        // removed first and the edited copy is added in the
                                                        // same transaction.
                                                        transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigrated1));
                                                        transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigrated2));
                                                        replaced++;
                                                    }
                                                }
                                            }
                                            return replaced;
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                                        @Override
                                        public void onSuccess(Integer replaced) {
                                            Log.d("FS", "Transaction success!");
                                            hideLoading();

                                            int numberReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", numberReads + replaced).apply();
                                            int numberWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", numberWrites + 2 * replaced).apply();

                                            // As with the name edit, the card closes and the day
                                            // is rebuilt on the next UserModel emission.
                                            alertDialogClientContacts.dismiss();
                                            alertDialogClientMini.dismiss();
                                            clientChanged = true;
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Log.d("FS", "Transaction failure.", e);
                                            hideLoading();

                                            Toast.makeText(context,context.getString(R.string.toast_error_edit_client),Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    // On SQLite success the card closes and the day rows are
                                    // reloaded from SQLite, since the rows supply the contacts
                                    // passed to reminder clicks. The card is not reopened here.
                                    if (SQLiteHelper.getInstance(context).editClientContacts(sqLiteDatabase,clientId,phoneNumber,telegram,facebook,instagram)) {
                                        alertDialogClientContacts.dismiss();
                                        alertDialogClientMini.dismiss();

                                        dayAppointmentsAdapter.clearDayAppointments();
                                        dayAppointments = SQLiteHelper.getInstance(context).getDayAppointments(date);
                                        dayAppointmentsAdapter.setDayAppointments(dayAppointments);
                                    } else {
                                        Toast.makeText(context,context.getString(R.string.toast_error_edit_client),Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
        // Closes only the card; nested dialogs opened from it have their own buttons.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogClientMini.dismiss();
            }
        });
    }

    /**
     * Shows a read-only card for another salon master's client, built from the cached salon
     * clients. Unlike the own-client card it has no edit actions and shows the owning master's
     * name. Its history reads the salon caches and fills them from Firestore when they lack some
     * masters.
     */
    private void startAlertDialogClientMiniSaloon(int clientId, String clientMasterFirestoreId, String firestoreClientId) {
        AlertDialog.Builder builderClientMiniSaloon = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_client_mini_saloon, null);

        ConstraintLayout constraintLayoutClientPhotoBackground = dialogView.findViewById(R.id.constraintLayoutClientPhotoBackground);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = dialogView.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = dialogView.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = dialogView.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = dialogView.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = dialogView.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = dialogView.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = dialogView.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = dialogView.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = dialogView.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = dialogView.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = dialogView.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = dialogView.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = dialogView.findViewById(R.id.textViewClientComment);
        TextView textViewMasterName = dialogView.findViewById(R.id.textViewMasterName);
        AppCompatButton buttonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        // mSaloonMastersEntityModel must have been delivered by its observer before this call. The
        // client is matched by its local id together with the owning master's id.
        SaloonClient saloonClient = MigratedHelper.getSaloonClient(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getClients());

        textViewClientName.setText(saloonClient.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(saloonClient.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(saloonClient.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(saloonClient.getClientGroup().getColor())));

        if (saloonClient.getComment().length() > 0) {
            textViewClientComment.setText(saloonClient.getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }
        // The owning master's name is shown because the client belongs to another salon master.
        textViewMasterName.setText(saloonClient.getMasterName());

        // Photo handling mirrors the own-client card: the online account thumbnail first, then the
        // stored path.
        if (firestoreClientId.length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);

            firebaseFirestore.collection("clients").document(firestoreClientId).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    if (documentSnapshot.exists()) {
                        FirestoreClient firestoreClient =  documentSnapshot.toObject(FirestoreClient.class);
                        if (firestoreClient != null) {
                            Log.d("FS", "firestoreClient loaded");

                            String firestoreThumbnailToken = firestoreClient.getThumbnailToken();
                            if (firestoreThumbnailToken.length() > 0) {
                                String firestoreClientThumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + firestoreThumbnailToken;
                                Picasso.get().load(firestoreClientThumbnail).into(imageFilterViewClientPhoto);
                            } else {
                                if (saloonClient.getThumbnailPath().length() > 0) {
                                    String firestoreClientThumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath();
                                    Picasso.get().load(firestoreClientThumbnail).into(imageFilterViewClientPhoto);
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
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                    Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                }
            });
        } else  {
            if (saloonClient.getThumbnailPath().length() > 0) {
                String firestoreClientThumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath();
                Picasso.get().load(firestoreClientThumbnail).into(imageFilterViewClientPhoto);
            }

            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Same dimming rule as the own-client card: Telegram stays bright with a phone or a
        // username.
        if (saloonClient.getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewViber.setAlpha(0.2f);
            if (saloonClient.getTelegram().length() == 0)
                imageFilterViewTelegram.setAlpha(0.2f);
            else
                imageFilterViewTelegram.setAlpha(1f);
        } else {
            imageFilterViewPhone.setAlpha(1f);
            imageFilterViewSMS.setAlpha(1f);
            imageFilterViewWhatsApp.setAlpha(1f);
            imageFilterViewViber.setAlpha(1f);
            imageFilterViewTelegram.setAlpha(1f);
        }

        if (saloonClient.getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1f);
        }

        if (saloonClient.getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1f);
        }

        builderClientMiniSaloon.setView(dialogView);
        alertDialogClientMiniSaloon = builderClientMiniSaloon.create();
        Objects.requireNonNull(alertDialogClientMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMiniSaloon.show();

        // Builds the history from three per-master caches. Anything missing is queried first, and
        // the list is filled when the queries return, which can be after the dialog is shown.
        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder builderAppointmentsMiniSaloon = new AlertDialog.Builder(context);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);

                TextView textViewNoAppointments = dialogView.findViewById(R.id.textViewNoAppointments);
                RecyclerView recyclerViewAppointments = dialogView.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton buttonOk = dialogView.findViewById(R.id.appCompatButtonOk);

                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                // The adapter starts empty; every branch below fills it either now or from a query
                // callback.
                SaloonAppointmentAdapter adapter = new SaloonAppointmentAdapter(currency);
                recyclerViewAppointments.setAdapter(adapter);

                // The caches count as complete when each list has at least as many entries as the
                // salon has masters. With 3 masters and 3 notes, 3 services but 2 photos entries,
                // the test fails and the loading branch runs.
                if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                    List<SaloonAppointment> appointmentsList = MigratedHelper.getSaloonAppointmentsHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                    appointmentsList.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                        }
                    });
                    if (appointmentsList.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                    } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                    }
                    adapter.setAppointments(appointmentsList);
                } else {
                    // load saloon month notes if total of loads non equals masters size
                    boolean loadMonthNotes = false;
                    boolean found;
                    // Collects the masters with no notes entry in the cache; masters already
                    // cached are not queried again.
                    List<String> consideredMasterIds = new ArrayList<>();
                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        found = false;
                        for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                                found = true;
                            }
                        }
                        if (!found) {
                            consideredMasterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                            loadMonthNotes = true;
                        }
                    }
                    if (loadMonthNotes) {
                        // The query itself counts as one read before the returned documents are
                        // added.
                        reads = 1;

                        // One collection-group query over every notes subcollection, filtered to
                        // the missing master ids. It runs only when at least one id was collected,
                        // so whereIn never gets an empty list.
                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", consideredMasterIds)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // An empty result is handled like any other: each
                                            // considered master then gets an entry with an empty
                                            // list of notes.
                                            if (task.getResult() != null) {
                                                List<SaloonMasterNotes> monthNotesList = new ArrayList<>();
                                                List<MonthNotesMigrated> tempMonthNotesMigratedList = new ArrayList<>();
                                                int masterNotesCount = 0;

                                                MonthNotesMigrated monthNotes;
                                                for (QueryDocumentSnapshot document : task.getResult()) {
                                                    monthNotes = document.toObject(MonthNotesMigrated.class);
                                                    // Documents lacking masterId or notes are skipped
                                                    // but still counted as reads.
                                                    if (monthNotes.getMasterId() != null && monthNotes.getNotes() != null) {
                                                        tempMonthNotesMigratedList.add(monthNotes);
                                                    }
                                                    masterNotesCount++;
                                                }

                                                String masterName;
                                                List<MonthNotesMigrated> masterNotesList;
                                                // One entry is appended per queried master even when
                                                // it had no documents; the master name stays empty
                                                // if the id is not in the salon list.
                                                for (int i = 0; i < consideredMasterIds.size(); i++) {
                                                    masterName = "";
                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(consideredMasterIds.get(i))) {
                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                        }
                                                    }
                                                    masterNotesList = new ArrayList<>();
                                                    for (int j = 0; j < tempMonthNotesMigratedList.size(); j++) {
                                                        if (tempMonthNotesMigratedList.get(j).getMasterId().equals(consideredMasterIds.get(i))) {
                                                            masterNotesList.add(tempMonthNotesMigratedList.get(j));
                                                        }
                                                    }
                                                    monthNotesList.add(new SaloonMasterNotes(consideredMasterIds.get(i), masterName, masterNotesList));
                                                }

                                                // Appends in place to the cached list and re-posts
                                                // the model, so this fragment's observer and any
                                                // other observer of the shared model receive the
                                                // larger cache.
                                                List<SaloonMasterNotes> prevMonthNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                                prevMonthNotesList.addAll(monthNotesList);
                                                mSaloonMastersEntityModel.setMonthNotes(prevMonthNotesList);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                // For example 4 returned documents make reads 5,
                                                // which is added to the stored counter.
                                                reads += masterNotesCount;
                                                int prevReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", prevReads + reads).apply();

                                                // After the notes load, the history is built only if
                                                // services and photos are complete too; otherwise
                                                // they are loaded next.
                                                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                                                    List<SaloonAppointment> appointmentsList = MigratedHelper.getSaloonAppointmentsHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                                    appointmentsList.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });
                                                    if (appointmentsList.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }
                                                    adapter.setAppointments(appointmentsList);
                                                } else {
                                                    // load service and photos if total of loads non equals masters size
                                                    boolean foundSP;
                                                    // Missing masters are found through the services
                                                    // list alone; the photos list is not checked per
                                                    // master.
                                                    List<String> consideredSPMasterIds = new ArrayList<>();
                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                        foundSP = false;
                                                        for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                                                foundSP = true;
                                                            }
                                                        }
                                                        if (!foundSP) {
                                                            consideredSPMasterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                        }
                                                    }
                                                    List<String> collectionTypeList = new ArrayList<>();
                                                    collectionTypeList.add("services");
                                                    collectionTypeList.add("photos");
                                                    // Resets the count for the services and photos
                                                    // query.
                                                    reads = 1;

                                                    // When every master already has services, the
                                                    // adapter's showHistory builds the list from the
                                                    // cache and sets the two views itself.
                                                    if (consideredSPMasterIds.isEmpty()) adapter.showHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                                                    else firebaseFirestore.collectionGroup("database")
                                                            .whereIn("masterId", consideredSPMasterIds)
                                                            .whereIn("type", collectionTypeList)
                                                            .get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        // An empty result caches nothing and shows the
                                                                        // error toast, so the next open queries again.
                                                                        if (!task.getResult().isEmpty()) {
                                                                            List<SaloonMasterServices> servicesList = new ArrayList<>();
                                                                            List<SaloonMasterPhotos> photosList = new ArrayList<>();
                                                                            int servicesPhotosMasterCount = 0;
                                                                            String type;

                                                                            // Each document is sorted by its type field.
                                                                            // Services need masterId, services and selected
                                                                            // services; photos need masterId and photos; skipped
                                                                            // documents still count as reads.
                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                type = document.getString("type");
                                                                                if (type != null) {
                                                                                    if (type.equals("services")) {
                                                                                        ServicesMigrated servicesMigrated = document.toObject(ServicesMigrated.class);
                                                                                        if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                                            String masterName = "";
                                                                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                                }
                                                                                            }
                                                                                            servicesList.add(new SaloonMasterServices(servicesMigrated.getMasterId(), masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                                                        }
                                                                                    } else if (type.equals("photos")) {
                                                                                        PhotosMigrated photosMigrated = document.toObject(PhotosMigrated.class);
                                                                                        if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                            String masterName = "";
                                                                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                                }
                                                                                            }
                                                                                            photosList.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), masterName, photosMigrated.getPhotos()));
                                                                                        }
                                                                                    }
                                                                                }
                                                                                servicesPhotosMasterCount++;
                                                                            }

                                                                            // Both lists are appended in place and the model is
                                                                            // posted once, after the loop.
                                                                            List<SaloonMasterServices> mSaloonMasterServices = mSaloonMastersEntityModel.getServices();
                                                                            mSaloonMasterServices.addAll(servicesList);
                                                                            mSaloonMastersEntityModel.setServices(mSaloonMasterServices);

                                                                            List<SaloonMasterPhotos> mSaloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();
                                                                            mSaloonMasterPhotos.addAll(photosList);
                                                                            mSaloonMastersEntityModel.setPhotos(mSaloonMasterPhotos);
                                                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                            reads += servicesPhotosMasterCount;
                                                                            int prevReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", prevReads + reads).apply();

                                                                            // The history is rebuilt from all cached data, not
                                                                            // only from the documents just loaded.
                                                                            List<SaloonAppointment> appointmentsList = MigratedHelper.getSaloonAppointmentsHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                                                            appointmentsList.sort(new Comparator<SaloonAppointment>() {
                                                                                @Override
                                                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                                                }
                                                                            });
                                                                            if (appointmentsList.size() == 0) {
                                                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                                recyclerViewAppointments.setVisibility(View.GONE);
                                                                            } else {
                                                                                textViewNoAppointments.setVisibility(View.GONE);
                                                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                            }
                                                                            adapter.setAppointments(appointmentsList);
                                                                        } else {
                                                                            // A successful but empty result carries no
                                                                            // exception, so only the toast appears; nothing is
                                                                            // cached and the list stays empty.
                                                                            if (task.getException() != null)
                                                                                Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    } else {
                                                                        if (task.getException() != null)
                                                                            Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                }
                                            } else {
                                                // A null result logs any exception and shows a
                                                // toast; the notes cache is left unchanged.
                                                if (task.getException() != null)
                                                    Log.d("FS", "load notes error: " + task.getException().getMessage());
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            if (task.getException() != null)
                                                Log.d("FS", "load notes error: " + task.getException().getMessage());
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    } else {
                        // Notes were already complete here, so this branch starts at the services
                        // and photos check and repeats the steps used after the notes query.
                        if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                            List<SaloonAppointment> appointmentsList = MigratedHelper.getSaloonAppointmentsHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                            appointmentsList.sort(new Comparator<SaloonAppointment>() {
                                @Override
                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                }
                            });
                            if (appointmentsList.size() == 0) {
                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                recyclerViewAppointments.setVisibility(View.GONE);
                            } else {
                                textViewNoAppointments.setVisibility(View.GONE);
                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                            }
                            adapter.setAppointments(appointmentsList);
                        } else {
                            // load service and photos if total of loads non equals masters size
                            boolean foundSP;
                            List<String> consideredSPMasterIds = new ArrayList<>();
                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                foundSP = false;
                                for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                        foundSP = true;
                                    }
                                }
                                if (!foundSP) {
                                    consideredSPMasterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                }
                            }
                            List<String> collectionTypeList = new ArrayList<>();
                            collectionTypeList.add("services");
                            collectionTypeList.add("photos");
                            // The query counts as one read, as in the branch above.
                            reads = 1;

                            if (consideredSPMasterIds.isEmpty()) adapter.showHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                            else firebaseFirestore.collectionGroup("database")
                                    .whereIn("masterId", consideredSPMasterIds)
                                    .whereIn("type", collectionTypeList)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                            if (task.isSuccessful()) {
                                                if (!task.getResult().isEmpty()) {
                                                    List<SaloonMasterServices> servicesList = new ArrayList<>();
                                                    List<SaloonMasterPhotos> photosList = new ArrayList<>();
                                                    int servicesPhotosMasterCount = 0;
                                                    String type;

                                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                                        type = document.getString("type");
                                                        if (type != null) {
                                                            if (type.equals("services")) {
                                                                ServicesMigrated servicesMigrated = document.toObject(ServicesMigrated.class);
                                                                if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                    String masterName = "";
                                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId())) {
                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                        }
                                                                    }
                                                                    servicesList.add(new SaloonMasterServices(servicesMigrated.getMasterId(), masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                                }
                                                            } else if (type.equals("photos")) {
                                                                PhotosMigrated photosMigrated = document.toObject(PhotosMigrated.class);
                                                                if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                    String masterName = "";
                                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId())) {
                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                        }
                                                                    }
                                                                    photosList.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), masterName, photosMigrated.getPhotos()));
                                                                }
                                                            }
                                                        }
                                                        servicesPhotosMasterCount++;
                                                    }

                                                    List<SaloonMasterServices> mSaloonMasterServices = mSaloonMastersEntityModel.getServices();
                                                    mSaloonMasterServices.addAll(servicesList);
                                                    mSaloonMastersEntityModel.setServices(mSaloonMasterServices);

                                                    List<SaloonMasterPhotos> mSaloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();
                                                    mSaloonMasterPhotos.addAll(photosList);
                                                    mSaloonMastersEntityModel.setPhotos(mSaloonMasterPhotos);
                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                    reads += servicesPhotosMasterCount;
                                                    int prevReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", prevReads + reads).apply();

                                                    List<SaloonAppointment> appointmentsList = MigratedHelper.getSaloonAppointmentsHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                                    appointmentsList.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });
                                                    if (appointmentsList.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }
                                                    adapter.setAppointments(appointmentsList);
                                                } else {
                                                    if (task.getException() != null)
                                                        Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                if (task.getException() != null)
                                                    Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }
                    }
                }

                // The dialog opens right after the queries start; until they return, the list is
                // empty and the no-appointments text keeps its layout default.
                builderAppointmentsMiniSaloon.setView(dialogView);
                alertDialogAppointmentsMiniSaloon = builderAppointmentsMiniSaloon.create();
                Objects.requireNonNull(alertDialogAppointmentsMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMiniSaloon.show();

                // Salon comments open without the subscription check applied in the own-client
                // history.
                adapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentClick(String comment) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        AlertDialog.Builder builderComment = new AlertDialog.Builder(context);
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment, null);

                        TextView textViewComment = dialogView.findViewById(R.id.textViewComment);

                        textViewComment.setText(comment);

                        builderComment.setView(dialogView);
                        alertDialogCommentSaloon = builderComment.create();
                        Objects.requireNonNull(alertDialogCommentSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogCommentSaloon.show();
                    }
                });

                // Photos open at index 0, as in the own-client history.
                adapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoClick(List<Photo> photoList) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        startAlertPhoto(0, photoList);
                    }
                });

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        alertDialogAppointmentsMiniSaloon.dismiss();
                    }
                });
            }
        });

        // Contact icons mirror the own-client card and read the salon client's stored values.
        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.phoneCall(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                boolean templateVersion = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(saloonClient.getPhoneNumber(), context, templateVersion);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startViber(saloonClient.getPhoneNumber(), "", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startTelegram(saloonClient.getPhoneNumber(), saloonClient.getTelegram(), "", context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(saloonClient.getFacebook(), "", context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(saloonClient.getInstagram(), "", context);
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogClientMiniSaloon.dismiss();
            }
        });
    }

    /**
     * Shows a pager of an appointment's photos in which the side pages peek in, shrunk vertically,
     * and a tap opens the tapped photo full screen.
     */
    private void startAlertPhoto(int picPosition, List<Photo> photos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_photo, null);

        ViewPager2 viewPager2Photo = view.findViewById(R.id.viewPagerPhoto);
        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(photos);
        viewPager2Photo.setAdapter(photoViewPagerAdapter);
        // Two off-screen pages are kept and clipping is turned off on the pager and its padding,
        // so the neighbours drawn beside the current page stay visible.
        viewPager2Photo.setOffscreenPageLimit(2);
        viewPager2Photo.setClipToPadding(false);
        viewPager2Photo.setClipChildren(false);

        // Child 0 of ViewPager2 is its inner RecyclerView; turning off its overscroll removes the
        // edge glow.
        View viewPagerPhoto = viewPager2Photo.getChildAt(0);
        viewPagerPhoto.setOverScrollMode(View.OVER_SCROLL_NEVER);
        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // MarginPageTransformer adds 30 px between pages, applied before the scaling below.
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // Scale is 0.8 + 0.2 × (1 − |position|): the centre page at 0 is full height, a
                // page at ±0.5 is 0.9, a neighbour at ±1 is 0.8, and a page at ±2 would be 0.6.
                float r = 1 - Math.abs(position);
                page.setScaleY(0.8f + r * 0.2f);
            }
        });
        viewPager2Photo.setPageTransformer(compositePageTransformer);
        // Both callers pass 0, so the first photo shows; false skips the scroll animation.
        viewPager2Photo.setCurrentItem (picPosition,false);

        //Dialog window
        builder.setView(view);
        // Stored in a field; opening another photo dialog replaces it.
        alertDialogPhoto = builder.create();
        //Make background of drawable transparent
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        //Show dialog window
        alertDialogPhoto.show();

        //Actions:
        photoViewPagerAdapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String picPath) {
                // The full-screen viewer gets a one-item list holding the storage link built from
                // picPath, and Picasso loads that link into the viewer's image view.
                new StfalconImageViewer.Builder<>(getContext(), Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/note-photo%2F" + picPath), new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String url) {
                        Picasso.get().load(url).into(imageView);
                    }
                }).withHiddenStatusBar(false).show();
            }
        });
    }

    /**
     * Builds one message listing the client's upcoming appointments and offers it through six
     * messengers. Icons dim by contact availability, and every button shows a toast instead of
     * sending when nothing is upcoming.
     */
    private void sendRemind(List<Appointment> appointments, int id_client){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_remind_about_all_appointments, null);

        ImageFilterView imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewWhatsApp = view.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewSMS = view.findViewById(R.id.imageFilterViewSMS);

        // A null master model leaves this empty ClientProfile in place for the checks below.
        ClientProfile clientProfile  = new ClientProfile();
        if(mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null && mNotesModel != null) {
                    clientProfile = MigratedHelper.getClientProfile(
                            id_client,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups(),
                            mNotesModel.getMonthNotesMigrated()
                    );
                } else {
                    clientProfile = SQLiteHelper.getInstance(context).getClientProfile(id_client);
                }
            } else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(id_client);
            }
        }
        ClientProfile finalClientProfile = clientProfile;

        // A missing phone dims Viber, WhatsApp and SMS; Telegram here dims by its username only,
        // unlike the card.
        if(clientProfile.getClient().getPhoneNumber().length() == 0){
            imageFilterViewViber.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
        }else{
            imageFilterViewViber.setAlpha(1f);
            imageFilterViewWhatsApp.setAlpha(1f);
            imageFilterViewSMS.setAlpha(1f);
        }

        if(clientProfile.getClient().getTelegram().length() == 0){
            imageFilterViewTelegram.setAlpha(0.2f);
        }else{
            imageFilterViewTelegram.setAlpha(1f);
        }

        if(clientProfile.getClient().getFacebook().length() == 0){
            imageFilterViewFacebook.setAlpha(0.2f);
        }else{
            imageFilterViewFacebook.setAlpha(1f);
        }

        if(clientProfile.getClient().getInstagram().length() == 0){
            imageFilterViewInstagram.setAlpha(0.2f);
        }else{
            imageFilterViewInstagram.setAlpha(1f);
        }

        // Start of today in Unix seconds. Appointments strictly after it are listed, so today's
        // appointments appear even when already past, while one exactly at that start does not.
        long timestampStartToday = Utils.getStartOfDayFromTimestamp(System.currentTimeMillis() / 1000);
        // Sorts the caller's list in place, oldest first, so the message reads in date order.
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                return Long.compare(o1.getTimestamp(), o2.getTimestamp());
            }
        });

        StringBuilder appointmentsStringBuilder = new StringBuilder();
        for(int i = 0; i < appointments.size(); i++){
            if(appointments.get(i).getTimestamp() > timestampStartToday) {
                // Each line is the date, a space, the localized word from R.string.on, a space,
                // the time and a newline.
                appointmentsStringBuilder
                        .append(Utils.getDateFromTimestamp(appointments.get(i).getTimestamp()))
                        .append(" ")
                        .append(context.getString(R.string.on))
                        .append(" ")
                        .append(appointments.get(i).getTime())
                        .append("\n");
            }
        }

        // Empty when nothing is upcoming. Each button tests this rather than the full message,
        // which always contains the heading.
        String appointmentsInFuture = appointmentsStringBuilder.toString();

        // Heading, a newline, then the lines, ending with the last line's own newline.
        String stringMessage = context.getString(R.string.remind_you_about_all_your_appointments)
                + "\n" +
                appointmentsInFuture;

        //Actions:
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    Utils.startViber(finalClientProfile.getClient().getPhoneNumber(), stringMessage, context);
                } else{
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    Utils.startTelegram(finalClientProfile.getClient().getPhoneNumber(), finalClientProfile.getClient().getTelegram(), stringMessage, context);
                }else{
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    Utils.startFacebook(finalClientProfile.getClient().getFacebook(), stringMessage, context);
                }else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    Utils.startInstagram(finalClientProfile.getClient().getInstagram(), stringMessage, context);
                }else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    // WhatsApp and SMS go through this fragment's helpers; the other four call
                    // Utils directly.
                    sendWhatsAppRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), stringMessage);
                }else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    sendSMSRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), stringMessage);
                }else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        //Dialog window
        builder.setView(view);
        // Stored in the same field as the single-appointment reminder dialog, so the field holds
        // whichever opened last.
        alertDialogAnyRemind = builder.create();
        //Make background of drawable transparent
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    /**
     * Shows the notice used when a migrated master lacks the needed subscription. Its OK button
     * only closes the notice; the day dialog stays.
     */
    private void startAlertNoSubscription(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_no_subscription, null);

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        //Dialog window
        builder.setView(view);
        alertDialogNoOwnSubscription = builder.create();
        //Make background of drawable transparent
        Objects.requireNonNull(alertDialogNoOwnSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoOwnSubscription.show();

        //Actions:
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoOwnSubscription.dismiss();
            }
        });
    }

    private void sendWhatsAppRemindAppointments(String phoneNumber, String stringMessage){
        // The phone and the message are appended to WhatsApp's send link as passed; the package
        // choice and the three-step fallback match sendWhatsAppRemind.
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + stringMessage;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if(sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            intent.setPackage("com.whatsapp.w4b");
        }else{
            intent.setPackage("com.whatsapp");
        }

        // An empty phone gets a toast and no intent is started.
        if(phoneNumber.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(intent);
                } else {
                    try {
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        try {
                            intent.setPackage("");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                intent.setPackage(null);
                                context.startActivity(intent);
                            } catch (Exception exception) {
                                Toast.makeText(
                                        getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed),
                                        Toast.LENGTH_SHORT
                                ).show();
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
                    } catch (Exception ex) {
                        try {
                            intent.setPackage("");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                intent.setPackage(null);
                                context.startActivity(intent);
                            } catch (Exception exception) {
                                Toast.makeText(
                                        getContext(), context.getString(R.string.error_toast_whatsapp_messenger_not_installed),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }
                }
            }
        } else {
            Toast.makeText(
                    getContext(),
                    context.getString(R.string.error_toast_no_phone_number),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Opens the SMS app for phoneNumber with stringMessage as the body; an empty number gets a
     * toast instead.
     */
    private void sendSMSRemindAppointments(String phoneNumber, String stringMessage){
        Intent i = new Intent(
                Intent.ACTION_VIEW,
                Uri.fromParts("sms", phoneNumber,null)
        );
        i.putExtra("sms_body", stringMessage);

        if(phoneNumber.length() > 0) {
            context.startActivity(i);
        }else {
            Toast.makeText(
                    getContext(), getString(R.string.error_toast_no_phone_number),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Shows a reminder chooser for one appointment with Viber, Telegram, Facebook and Instagram.
     * isNoClient false loads the profile from SQLite by clientId; true uses the profile passed in.
     * The text uses the WhatsApp templates and date phrase for all four messengers.
     */
    private void sendAnyRemind(int clientId, String dateAndTime, boolean isNoClient, ClientProfile clientProfileLocal) {

        // Dynamic create any dialog!
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View any_dialog = getLayoutInflater().inflate(R.layout.dialog_any_remind, null);

        ImageFilterView buttonViber = any_dialog.findViewById(R.id.imageFilterViewViber);
        ImageFilterView buttonTelegram = any_dialog.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView buttonFacebook = any_dialog.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView buttonInstagram = any_dialog.findViewById(R.id.imageFilterViewInstagram);

        // Without a client the passed profile is used, otherwise it is loaded from the local database
        ClientProfile clientProfile;

        // The profile passed in is not checked, so callers with isNoClient true must supply one
        // with a client.
        if (!isNoClient)
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        else
            clientProfile = clientProfileLocal;

        // Viber dims by phone and Telegram by username alone; the icons stay clickable either way.
        if (clientProfile.getClient().getPhoneNumber().length() == 0)
            buttonViber.setAlpha(0.2f);
        else
            buttonViber.setAlpha(1.0f);

        if (clientProfile.getClient().getTelegram().length() == 0)
            buttonTelegram.setAlpha(0.2f);
        else
            buttonTelegram.setAlpha(1.0f);

        if (clientProfile.getClient().getFacebook().length() == 0)
            buttonFacebook.setAlpha(0.2f);
        else
            buttonFacebook.setAlpha(1.0f);

        if (clientProfile.getClient().getInstagram().length() == 0)
            buttonInstagram.setAlpha(0.2f);
        else
            buttonInstagram.setAlpha(1.0f);

        // If the templates were "Hi, your visit is on", "at" and "See you", the date phrase Monday
        // and the time 10:00, the text would be "Hi, your visit is on Monday at 10:00 See you".
        String textReminders = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1))
                + " " + noteDateWhatsApp + " "
                + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2))
                + " " + dateAndTime + " "
                + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");

        buttonViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                // Viber receives the phone and the text; Telegram below also receives the
                // username.
                Utils.startViber(clientProfile.getClient().getPhoneNumber(), textReminders, context);
            }
        });

        buttonTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startTelegram(clientProfile.getClient().getPhoneNumber(), clientProfile.getClient().getTelegram(), textReminders, context);
            }
        });

        buttonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(clientProfile.getClient().getFacebook(), textReminders, context);
            }
        });

        buttonInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(clientProfile.getClient().getInstagram(), textReminders, context);
            }
        });

        builder.setView(any_dialog);
        alertDialogAnyRemind = builder.create();
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    /**
     * Schedules the progress circle after Utils.QUERY_LOADING_DELAY on a new Handler bound to the
     * calling thread's looper; hideLoading cancels it, so only slow work shows the circle.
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
     * Cancels the pending show and dismisses the circle; dismissing a circle that is not showing
     * has no effect.
     */
    private void hideLoading() {
        if (handlerCircleLoading != null)
            handlerCircleLoading.removeCallbacksAndMessages(null);

        if (alertDialogProgressCircle != null)
            alertDialogProgressCircle.dismiss();
    }

    /**
     * Removes all empty-seat notes of this day from the migrated month document in one
     * transaction, counts one read and one write when the document existed, and closes the dialog.
     */
    private void deleteEmptySeatsMigrated() {

        // The circle is scheduled before the transaction starts, and both callbacks call
        // hideLoading.
        showLoading();

        // Create a reference to the month notes document
        final DocumentReference documentReferenceMonthNotes = firebaseFirestore
                .collection("masters")
                .document(mMasterModel.getId())
                .collection("database")
                .document("notes")
                .collection("notes")
                .document(monthYear);

        // Start transaction
        firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {

                    @Override
                    public Boolean apply(Transaction transaction) throws FirebaseFirestoreException {

                        // Read the month notes
                        MonthNotesMigrated monthNotesMigrated = transaction.get(documentReferenceMonthNotes).toObject(MonthNotesMigrated.class);

                        if (monthNotesMigrated != null) {

                            final List<NoteMigrated> notes = monthNotesMigrated.getNotes();

                            final List<NoteMigrated> notesMigration = new ArrayList<>();

                            for (int i = 0; i < notes.size(); i++) {
                                // Here an empty seat must be dated this day with E and K at 0 and
                                // both F and G empty; every match is gathered so one arrayRemove
                                // drops them all.
                                if (notes.get(i).getD().equals(date) && notes.get(i).getE() == 0 && notes.get(i).getF().equals("") && notes.get(i).getG().equals("") && notes.get(i).getK() == 0)
                                    notesMigration.add(notes.get(i));
                            }

                            // Remove empty seat notes of the day
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(notesMigration.toArray()));
                        }

                        // Success
                        return monthNotesMigrated != null;
                    }
                }).addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Log.d("FS", "Transaction success!");

                        // A missing document returns false: no counters change, but the dialog
                        // still closes.
                        if (result) {
                            // Save stats reads
                            int mLastStatTransactionReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                            // Stats count one read and one write for each committed removal.
                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", mLastStatTransactionReads + 1).apply();

                            // Save stats writes
                            int mLastStatTransactionWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", mLastStatTransactionWrites + 1).apply();
                        }

                        hideLoading();

                        // Dismissing without posting lets onDismiss post the model with the ads
                        // flag; the month-notes flag is not set on this path.
                        dismiss();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("FS", "Transaction failure.", e);

                        hideLoading();

                        Toast.makeText(context, context.getString(R.string.toast_error_delete_note), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Builds the day rows for a migrated master in a salon, which needs every salon master's
     * clients. If the cache holds fewer client entries than the salon has masters, the missing
     * masters' client documents are queried first and the rows are built when they arrive;
     * otherwise the rows are built at once.
     */
    private void loadClients() {
        // With 4 masters and 2 cached client entries, the two uncached master ids are collected
        // and queried.
        if (mSaloonMastersEntityModel.getClients().size() < mSaloonMastersModel.getSaloonMasters().size()) {
            List<String> masterIdsWithoutClients = new ArrayList<>();

            for (int i=0; i<mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean isMasterHasClients = false;
                for (int j=0; j<mSaloonMastersEntityModel.getClients().size(); j++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getClients().get(j).getMasterId())) {
                        isMasterHasClients = true;
                    }
                }

                if (!isMasterHasClients) {
                    masterIdsWithoutClients.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }

            // The inline bar appears only if the query outlasts Utils.QUERY_LOADING_DELAY.
            showLoadingClients();

            reads = 1;

            // One collection-group query across database subcollections, restricted to type
            // clients and the missing master ids.
            firebaseFirestore.collectionGroup("database")
                    .whereIn("masterId", masterIdsWithoutClients)
                    .whereEqualTo("type", "clients")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // An empty result caches nothing and shows a toast, so the next
                                // call queries again; the rows stay as they were.
                                if (!task.getResult().isEmpty()) {
                                    List<SaloonMasterClients> saloonMastersClients = new ArrayList<>();

                                    int masterCount = 0;
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        ClientsMigrated clients = document.toObject(ClientsMigrated.class);

                                        // Documents lacking masterId, clients or groups are
                                        // skipped but still counted.
                                        if (clients.getMasterId() != null && clients.getClients() != null && clients.getGroups() != null) {
                                            String masterName = "";

                                            for (int i=0; i<mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(clients.getMasterId())) {
                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                }
                                            }

                                            saloonMastersClients.add(new SaloonMasterClients(
                                                    clients.getMasterId(),
                                                    masterName,
                                                    clients.getClients(),
                                                    clients.getGroups()
                                            ));
                                        }

                                        masterCount = masterCount + 1;
                                    }

                                    // Update current data
                                    List<SaloonMasterClients> saloonMastersClientsNew = mSaloonMastersEntityModel.getClients();
                                    // Appends in place and re-posts, so later calls see the larger
                                    // cache and skip the query.
                                    saloonMastersClientsNew.addAll(saloonMastersClients);

                                    // Save
                                    mSaloonMastersEntityModel.setClients(saloonMastersClientsNew);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                    // Build appointments
                                    dayAppointments = MigratedHelper.getDayAppointmentsWhileInSaloon(date,
                                            mMasterModel.getId(),
                                            notesMigrated,
                                            mSaloonMastersEntityModel.getClients(),
                                            mServicesModel.getServicesMigrated().getServices(),
                                            mServicesModel.getServicesMigrated().getSelectedServices());

                                    // The rows are built with this master's id beside the combined
                                    // client list of all cached salon masters.
                                    dayAppointmentsAdapter.setDayAppointments(dayAppointments);

                                    // Hide progress bar
                                    hideLoadingClients();

                                    // Save stats reads
                                    reads = reads + masterCount;

                                    // For example 3 documents make reads 4 before it is added to
                                    // the stored total.
                                    int mLastStatTransactionReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", mLastStatTransactionReads + reads).apply();

                                } else {
                                    hideLoadingClients();

                                    if (task.getException() != null)
                                        Log.d("FS", "load clients error: " + task.getException().getMessage());

                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();

                                }
                            } else {
                                hideLoadingClients();

                                if (task.getException() != null)
                                    Log.d("FS", "load clients error: " + task.getException().getMessage());

                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {

            // With a complete cache the rows are built at once, with no query and no progress bar.
            dayAppointments = MigratedHelper.getDayAppointmentsWhileInSaloon(date,
                    mMasterModel.getId(),
                    notesMigrated,
                    mSaloonMastersEntityModel.getClients(),
                    mServicesModel.getServicesMigrated().getServices(),
                    mServicesModel.getServicesMigrated().getSelectedServices());

            dayAppointmentsAdapter.setDayAppointments(dayAppointments);

        }
    }

    /**
     * Shows the inline progress bar only if loading lasts longer than Utils.QUERY_LOADING_DELAY.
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
     * The pending show is cancelled first, and INVISIBLE keeps the bar's space in the layout.
     */
    private void hideLoadingClients() {
        if (handlerProgressBar != null)
            handlerProgressBar.removeCallbacksAndMessages(null);

        progressBar.setVisibility(View.INVISIBLE);
    }
}

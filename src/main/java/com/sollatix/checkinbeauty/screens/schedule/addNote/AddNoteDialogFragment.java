/*
 * Collects one schedule note in a dialog and saves it in one of two ways: as array entries inside
 * the master's Firestore database documents, or as SQLite rows with optional Firestore mirror
 * records. onCreateView wires every control, and the SharedUser observer supplies the models; on
 * its first non-null value it calls setNote to fill the date, default time and services from the
 * fragment arguments. The client, service, finance and colour sub-dialogs only change instance
 * fields such as selectedClientId, selectedServicesIds, serviceTime, income and personalEvent, and
 * the OK handler reads them. Successful saves end by dismissing, and onDismiss publishes showAds
 * through SharedReload unless a handler already published a ReloadModel.
 */
package com.sollatix.checkinbeauty.screens.schedule.addNote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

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
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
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
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointment;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointmentClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.firestore.FirestoreClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreClientReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.firestore.FirestoreReminderNote;
import com.sollatix.checkinbeauty.firestore.FirestoreSaloonNotification;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MasterReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.NotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterPhotos;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterServices;
import com.sollatix.checkinbeauty.migrated.model.SelectedServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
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
import com.sollatix.checkinbeauty.models.ClientToNote;
import com.sollatix.checkinbeauty.models.Comment;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonAppointment;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.models.SpinnerClientGroup;
import com.sollatix.checkinbeauty.screens.clients.appointments.AppointmentAdapter;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.screens.clients.groups.SpinnerClientGroupAdapter;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.ClientToNoteAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.note.CommentAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonAppointmentAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonCommentAdapter;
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
 * All form state lives in instance fields. When the system recreates the fragment, these fields
 * start again from the defaults below.
 *
 * Dialog for adding one schedule note on a date and time. The note can be for an existing client,
 * a new client typed by name, or an empty seat. It can also carry services, a duration, a comment
 * and finance fields. The master's isDbMigrated flag picks the save path: the migrated path goes
 * through createNote, and the other path goes through SQLiteHelper.
 *
 * Dialog for adding a schedule note on one date. Each data step reads either the migrated
 * in-memory models or SQLite, chosen by mMasterModel.isDbMigrated(). timeError records whether the
 * chosen time was rejected: the day is past or the time is taken.
 *
 * Dialog fragment for adding a note. The fields hold Firestore and SQLite handles, preferences,
 * the loaded models and one click timestamp shared by every listener.
 *
 * Dialog fragment. The method shown builds a dialog with the selected client's appointment history
 * across all masters of the saloon. It fills the cached notes, services and photos from Firestore
 * only for masters that are still missing.
 *
 * Dialog fragment holding the state of one note being added: the chosen client, services and the
 * day's finance figures. Each helper opens its own AlertDialog and keeps it in a field.
 *
 * Dialog for creating a note. It saves the note to SQLite first and, for signed-in online masters
 * with an active subscription, mirrors it to the Firestore month document.
 *
 * Dialog that books a note and writes the Firestore records for its master and client reminders
 * and the client's notification.
 *
 * Dialog that saves a new schedule note for the master. The fields hold the chosen date, time,
 * client and services that createNote writes.
 */
public class AddNoteDialogFragment extends DialogFragment {

    /**
     * View references found once in onCreateView. The name watcher, selectClient, removeClient,
     * hideEdit and resetLiveSearch each toggle the visibility of overlapping groups of these
     * views, so a new form section has to be handled in every one of those places or it will stay
     * visible in the wrong mode.
     */
    private TextView 
            textViewAddFinance, textViewTimeError, textViewDate,
            textViewTime, textViewClientName, textViewClientComment,
            textViewServiceTime, textViewPersonalEvent,
            textViewClientGroup, textViewPhoneNumberDescription, textViewNameDescription, textViewServiceDescription;
    /**
     * The name field drives the live client search. The phone and client-comment fields are read
     * only when the typed name is saved as a new client, while the note comment is read on every
     * save.
     */
    private AppCompatEditText
            appCompatEditTextName, appCompatEditTextPhoneNumber, appCompatEditTextNoteComment, appCompatEditTextClientComment;
    /**
     * Typing here filters addServicesAdapterEditText. Text that matches nothing sets
     * createNewService, and only then does the OK handler pass the trimmed text on as
     * newServiceName.
     */
    private AppCompatEditText appCompatEditTextService;
    private AppCompatButton appCompatButtonOk;
    /**
     * Icons used as buttons. Each listener in onCreateView checks the shared tap timestamp before
     * doing anything.
     */
    private ImageFilterView imageFilterViewOnline, imageFilterViewClientOnline, imageFilterViewCommentHistory,
            imageFilterViewAddFromClients, imageFilterViewRemoveName, imageFilterViewClientPhoto,
            imageFilterViewAddService, imageFilterViewRemoveClient;
    private ConstraintLayout constraintLayoutDialog, constraintLayoutClient, 
            constraintLayoutClientPhoto, constraintLayoutClientPhotoBackground;
    private RelativeLayout relativeLayoutNoteComment, relativeLayoutService;
    private RecyclerView recyclerViewClients, recyclerViewServices, recyclerViewSelectedServices;
    private LinearLayoutCompat linearLayoutCompatServiceTime;
    
    /**
     * Taken from the inflater in onCreateView and used afterwards for every toast, preference
     * file, string lookup and SQLiteHelper.getInstance call.
     */
    private Context context;
    /**
     * Writable handle passed into the SQLiteHelper write methods. Read methods go through
     * SQLiteHelper.getInstance(context) without it.
     */
    private SQLiteDatabase sqLiteDatabase;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Set by the SharedUser observer and null until the first UserModel arrives, which is why many
     * handlers test it before use. Its isDbMigrated flag picks the in-memory models or SQLite at
     * every data step, and its subscription, auth, online and reminder flags gate most actions.
     */
    private MasterModel mMasterModel;
    /**
     * These model references are replaced on every UserModel emission, so later reads see the most
     * recent emission. Any of them can still be null where the code tests for it.
     */
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private PhotosModel mPhotosModel;
    private ServicesModel mServicesModel;
    private SaloonMastersModel mSaloonMastersModel;
    /**
     * Last non-null ReloadModel from SharedReload. Handlers set flags such as setMonthNotes,
     * setShowAds and setNavigateToSubscriptions on this object and pass it back to sharedReload.
     */
    private ReloadModel mReloadModel;
    /**
     * Cache of per-master notes, services and photos for the saloon. The history and comment
     * dialogs compare its list sizes and master ids with the saloon master list to decide what to
     * fetch, then append what they fetched and republish it.
     */
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonModel mSaloonModel;
    
    /**
     * Preference files opened by name in onCreateView. The master file holds the running
     * sp_master_last_stat_reads and sp_master_last_stat_writes counters that every Firestore
     * callback adds to; the others hold toggles and defaults read by key.
     */
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesOnline;
    private SharedPreferences sharedPreferencesFinance;
    private SharedPreferences sharedPreferencesAnimateDialogs;
    private SharedPreferences sharedPreferencesSchedule;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    /**
     * Activity-scoped ViewModels obtained through requireActivity(), so their values are shared
     * with the screen that hosts this dialog and outlive it.
     */
    private SharedUser sharedUser;
    private SharedReload sharedReload;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    
    /**
     * Adapters for the sub-dialogs. Each is rebuilt whenever its dialog opens, except the inline
     * ones created in onCreateView.
     */
    private PersonalEventColorAdapter personalEventColorAdapter;
    private ClientToNoteAdapter clientToNoteAdapter;
    private CommentAdapter commentAdapter;
    private SaloonCommentAdapter saloonCommentAdapter;
    /**
     * Backs the pick-list dialog. It is rebuilt each time that dialog opens and stays null until
     * the first opening, hence the null checks before refreshing it from setNote or the observer.
     */
    private AddServicesAdapter addServicesAdapter;
    private SelectedServiceAdapter selectedServiceAdapter;
    /**
     * Backs the inline search results under the service field. It is created once in onCreateView,
     * and its filter always receives the current services field.
     */
    private AddServicesAdapter addServicesAdapterEditText;
    
    /**
     * Each sub-dialog keeps its latest instance here so that listeners built inside it can dismiss
     * it. Opening the same dialog again overwrites the field.
     */
    private AlertDialog 
            alertDialogAnyRemind, alertDialogCommentHistory, alertDialogCommentSaloon, alertDialogComment,
            alertDialogAppointmentsMini, alertDialogPersonalEvent,
            alertDialogClientNameCommentGroup, alertDialogClientMini, alertDialogAppointmentsMiniSaloon,
            alertDialogAddFinance, alertDialogClientContacts, alertDialogAddServices, alertDialogAuthRequired,
            alertDialogPhoto, alertDialogCreateService;
    /**
     * Created in onCreateView. showLoading posts its show after Utils.QUERY_LOADING_DELAY and
     * hideLoading cancels the post, so an operation that finishes before the delay does not show
     * it.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    
    /**
     * Root of the inflated layout. Utils.hideKeyboard also receives it as the view whose window
     * owns the keyboard.
     */
    private View view;
    /**
     * Shared by showLoading and createFirestoreNote. Each call replaces it, so hideLoading can
     * cancel only the most recently scheduled show.
     */
    private Handler handlerCircleLoading;

    /**
     * Overwritten from sp_finance_currency in onCreateView before any adapter is built, because
     * the adapters receive the currency text in their constructors.
     */
    private String currency = "USD";
    /**
     * Holds hours and minutes as two-digit "HH:mm" text, so zero duration is "00:00".
     *
     * Used as the service duration when none is chosen.
     */
    private String serviceTime = "00:00";

    /**
     * One tap timestamp shared by every clickable view in the dialog, so a tap on any control
     * within the window after another tap is ignored. It uses elapsedRealtime, which is monotonic
     * and is not affected by changes to the wall clock.
     *
     * Time of the last accepted tap, from SystemClock.elapsedRealtime. 0 means no tap has been
     * accepted yet.
     *
     * One timestamp shared by every button in every sub-dialog, so a tap anywhere within 200 ms of
     * the last accepted tap is ignored.
     *
     * Time of the last accepted tap, from elapsedRealtime, used to drop quick repeats.
     */
    private long timeButtonClick = 0;
    /**
     * Day timestamp from the "timestamp" argument, set in setNote and written unchanged into every
     * note, reminder, appointment and notification record. It stays 0 if no arguments were passed.
     */
    private long timestamp = 0;
    /**
     * Text fields start empty rather than null, so string calls on them are valid before any
     * selection.
     *
     * serviceTime uses the "HH:MM" form. "00:00" means no duration and is turned into "" just
     * before saving.
     */
    private String date = "";
    /**
     * HH:mm text of the chosen start time. String.format("%02d") zero-pads it, which the substring
     * parsing and the string sorting of reminder times rely on.
     */
    private String selectedTime = "";
    /**
     * Set by selectClient and cleared by removeClient. Only the saloon owner notification for an
     * existing client reads it.
     */
    private String selectedClientName = "";
    /**
     * With these two values the start-time picker first opens at 10:00.
     *
     * Initial values shown by the two time pickers. The start picker opens at 10:00 until a time
     * is chosen. The duration picker follows whatever serviceTime was last set to.
     * selectedClientId stays 0 while no client is selected, and the save logic tests it with > 0.
     */
    private int startPickerHours = 10;
    private int startPickerMinutes = 0;
    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;
    private int selectedClientId = 0;
    /**
     * 0 means no colour; any other value is the colour list index plus one, so index 0 is stored
     * as 1.
     */
    private int personalEvent = 0;
    /**
     * Whole-number finance figures edited in the finance sub-dialog and saved with the note.
     * removeClient resets all three to 0.
     */
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;
    /**
     * Read count for the query in progress. It is added to the persisted counter when each query
     * completes.
     *
     * Per-save counts of Firestore reads and writes. They are reset at the start of createNote and
     * added to the stored statistics on success.
     */
    private int reads = 0;
    private int writes = 0;
    /**
     * The group id starts at 1, while the client id and the other counters start at 0.
     *
     * Overwritten with the client's group before the group spinner is shown.
     */
    private int selectedClientGroupId = 1;
    /**
     * True only while the typed name matches no known client. The OK handler then creates a client
     * together with the note.
     */
    private boolean newClient = false;
    /**
     * Seeded from sp_online_create in setNote and flipped by changeOnlineState. In SQLite mode it
     * decides whether a note without a client is mirrored to Firestore, and in Firestore mode it
     * is written onto such a note.
     */
    private boolean onlineCreate = false;
    /**
     * createLocalAndOnlineNote refuses to save, and addMasterReminder does nothing, while this is
     * true.
     */
    private boolean timeError = false;
    /**
     * Read from the arguments. In createFirestoreNote it chooses between appending to the existing
     * month document and creating that document.
     */
    private boolean monthYearCreated = false;
    /**
     * Set when the service search text matches nothing. The text is saved as a new service only
     * while this is true.
     */
    private boolean createNewService = false;
    /**
     * Marks that a handler already published mReloadModel, so onDismiss does not publish it again
     * with only showAds set.
     */
    private boolean setReloadModel = false;
    /**
     * Starts true so that the first UserModel emission fills the form once. Later emissions then
     * leave the user's entries alone.
     */
    private boolean setNote = true;
    /**
     * Set after a client edit commits in Firestore. The next UserModel emission then reselects the
     * client and rebuilds the search list from the updated models.
     */
    private boolean clientChanged = false;
    /**
     * Same pattern for a service created in Firestore: the next UserModel emission rebuilds and
     * sorts the services list.
     */
    private boolean serviceAdded = false;
    
    /**
     * Id of the month document, read from the arguments. setNote matches it against cached
     * MonthNotesMigrated ids, and the Firestore writes use it as the document name.
     */
    private String monthYear = "";
    /**
     * Empty means the client has no linked Firestore document, and the card then hides the online
     * badge.
     *
     * Empty when the selected client has no Firestore id. A non-empty value turns on the
     * appointment, notification and client reminder writes.
     */
    private String clientFirestoreId = "";

    /**
     * Loaded lazily the first time the name field gains focus or the add-from-clients button is
     * pressed. clients.size() == 0 is the not-loaded test, so with no clients at all the load
     * repeats on each of those events.
     */
    private List<ClientToNote> clients = new ArrayList<>();
    private List<Comment> comments = new ArrayList<>();
    private List<SaloonComment> saloonComments = new ArrayList<>();
    /**
     * Ids in the order they were picked. No duplicates get in, because every add checks contains
     * first. selectedServices is rebuilt from these ids through the models or SQLite.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    /**
     * Full service list, sorted by name ignoring case. Adapters receive this list, and
     * startAlertDialogAddServices writes the selected flags onto its entries.
     */
    private List<Service> services = new ArrayList<>();
    /**
     * Notes of the cached month whose id equals monthYear, picked in setNote. It stays empty in
     * SQLite mode or when that month is not cached, and the clash and previous-time checks read
     * it.
     */
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Taps outside the dialog no longer close it, so the form is left through its own buttons
        // or the back key.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Inflates the form, opens the preference files and the database, observes the activity
     * ViewModels and installs every listener. No model data is read here: that waits for the
     * SharedUser observer, because mMasterModel is still null at this point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets the layout's own background show. requireNonNull
        // throws if the fragment has no dialog or window.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        view = inflater.inflate(R.layout.dialog_fragment_add_note, container, false);
        // The inflater's context is kept for all later lookups, including those in callbacks that
        // run after this method returns.
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Uses the writable database of the SQLiteHelper singleton; this handle is passed to the
        // write helpers.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        // Files opened with MODE_PRIVATE. Keys read later include the stat counters in the master
        // file, sp_online_create and sp_online_services in the online file, and the currency and
        // income-sum toggle in the finance file.
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        // Defaults to true, so dialog animations are on unless the setting was turned off.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }
        // The spinner dialog is built now but shown only through the delayed post in showLoading
        // or createFirestoreNote.
        alertDialogProgressCircle = Utils.createProgressCircle(context);
        textViewDate = view.findViewById(R.id.textViewDate);
        textViewTime = view.findViewById(R.id.textViewTime);
        textViewTimeError = view.findViewById(R.id.textViewTimeError);
        textViewPersonalEvent = view.findViewById(R.id.textViewPersonalEvent);
        imageFilterViewAddService = view.findViewById(R.id.imageFilterViewAddService);
        textViewNameDescription = view.findViewById(R.id.textViewNameDescription);
        textViewServiceTime = view.findViewById(R.id.textViewServiceTime);
        textViewPhoneNumberDescription = view.findViewById(R.id.textViewPhoneNumberDescription);
        textViewClientGroup = view.findViewById(R.id.textViewClientGroup);
        textViewClientName = view.findViewById(R.id.textViewClientName);
        textViewClientComment = view.findViewById(R.id.textViewClientComment);
        textViewServiceDescription = view.findViewById(R.id.textViewServiceDescription);
        textViewAddFinance = view.findViewById(R.id.textViewAddFinance);
        appCompatEditTextName = view.findViewById(R.id.appCompatEditTextName);
        appCompatEditTextPhoneNumber = view.findViewById(R.id.appCompatEditTextPhoneNumber);
        appCompatEditTextService = view.findViewById(R.id.appCompatEditTextService);
        imageFilterViewAddFromClients = view.findViewById(R.id.imageFilterViewAddFromClients);
        imageFilterViewRemoveName = view.findViewById(R.id.imageFilterViewRemoveName);
        imageFilterViewRemoveClient = view.findViewById(R.id.imageFilterViewRemoveClient);
        imageFilterViewClientPhoto = view.findViewById(R.id.imageFilterViewClientPhoto);
        imageFilterViewOnline = view.findViewById(R.id.imageFilterViewOnline);
        imageFilterViewClientOnline = view.findViewById(R.id.imageFilterViewClientOnline);
        imageFilterViewCommentHistory = view.findViewById(R.id.imageFilterViewCommentHistory);
        relativeLayoutService = view.findViewById(R.id.relativeLayoutService);
        relativeLayoutNoteComment = view.findViewById(R.id.relativeLayoutNoteComment);
        recyclerViewClients = view.findViewById(R.id.recyclerViewClients);
        recyclerViewServices = view.findViewById(R.id.recyclerViewServices);
        constraintLayoutClient = view.findViewById(R.id.constraintLayoutClient);
        constraintLayoutClientPhoto = view.findViewById(R.id.constraintLayoutClientPhoto);
        constraintLayoutDialog = view.findViewById(R.id.constraintLayoutDialog);
        linearLayoutCompatServiceTime = view.findViewById(R.id.linearLayoutCompatServiceTime);
        constraintLayoutClientPhotoBackground = view.findViewById(R.id.constraintLayoutClientPhotoBackground);
        recyclerViewSelectedServices = view.findViewById(R.id.recyclerViewSelectedServices);
        appCompatEditTextClientComment = view.findViewById(R.id.appCompatEditTextClientComment);
        appCompatEditTextNoteComment = view.findViewById(R.id.appCompatEditTextNoteComment);
        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        // Must run before the adapters below are created, because they receive the currency string
        // at construction.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");
        recyclerViewClients.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The constructor flag decides whether phone numbers appear in the search rows. It
        // defaults to true.
        clientToNoteAdapter = new ClientToNoteAdapter(
                sharedPreferencesSchedule.getBoolean("sp_schedule_show_client_phone_number", true));
        recyclerViewClients.setAdapter(clientToNoteAdapter);
        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Created with the current services list, which is still empty here. The filter and
        // resetAddServices pass the current services field, so the adapter follows later
        // reassignments.
        addServicesAdapterEditText = new AddServicesAdapter(services, currency, true);
        recyclerViewServices.setAdapter(addServicesAdapterEditText);
        recyclerViewSelectedServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Shares the selectedServices list object. Handlers that reassign the field call
        // setServices so the adapter sees the new list.
        selectedServiceAdapter = new SelectedServiceAdapter(selectedServices, currency);
        recyclerViewSelectedServices.setAdapter(selectedServiceAdapter);
        // A null emission is ignored, keeping the previous cache for the saloon history and
        // comment dialogs.
        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModel) {
                if (saloonMastersEntityModel != null) {
                    mSaloonMastersEntityModel = saloonMastersEntityModel;
                }
            }
        });
        // A null emission keeps the previous ReloadModel, so handlers always have an object to set
        // flags on once one has arrived.
        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), new Observer<ReloadModel>() {
            @Override
            public void onChanged(ReloadModel reloadModel) {
                if (reloadModel != null) {
                    mReloadModel = reloadModel;
                }
            }
        });
        // Every non-null emission refreshes all model references. The flags below decide whether
        // this emission also refills parts of the form.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new androidx.lifecycle.Observer<UserModel>() {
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
                    // setNote needs mMasterModel and the notes and services models, which is why
                    // it runs from the first emission instead of from onCreateView.
                    if (setNote) {
                        setNote = false;
                        setNote();
                    }
                    // After a Firestore client edit the dialog waits for this emission, so that
                    // the card and the search list show the committed values instead of the
                    // previous model.
                    if (clientChanged == true) {
                        clientChanged = false;
                        selectClient(selectedClientId);
                        // Reads the migrated clients model without checking isDbMigrated, because
                        // only the Firestore edit paths set clientChanged.
                        clients = MigratedHelper.getClientsToNote(
                                mClientsModel.getClientsMigrated().getClients(),
                                mClientsModel.getClientsMigrated().getGroups());
                        clients.sort(new Comparator<ClientToNote>() {
                            @Override
                            public int compare(ClientToNote lhs, ClientToNote rhs) {
                                return lhs.getClientName().compareToIgnoreCase(rhs.getClientName());
                            }
                        });
                        // The adapter also keeps this list, and resetLiveSearch later restores it
                        // after filtering.
                        clientToNoteAdapter.setClients(clients);
                    }
                    if (serviceAdded == true) {
                        serviceAdded = false;
                        // Only the Firestore create-service path sets serviceAdded, so the
                        // migrated services model is read directly.
                        services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                        services.sort(new Comparator<Service>() {
                            @Override
                            public int compare(Service lhs, Service rhs) {
                                return lhs.getName().compareToIgnoreCase(rhs.getName());
                            }
                        });
                        // addServicesAdapter exists only after the pick-list dialog has been
                        // opened once.
                        if (addServicesAdapter != null) {
                            addServicesAdapter.setServices(services);
                        }
                    }
                }
            }
        });
        // The online toggle needs a loaded profile, an active subscription with getSubsType() == 2
        // and a signed-in master. Without the subscription it requests the subscription screen and
        // closes the dialog.
        imageFilterViewOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These main controls use Utils.TIME_BUTTON_CLICK_PREVENT, while sub-dialog
                // buttons use a fixed 200 ms. Both compare against the same timestamp, so a tap in
                // one blocks the other.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Tapping while the profile is still loading only shows a toast.
                if (mMasterModel.isLoading()) {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                } else {
                    if (mMasterModel.isSubsActive() &&
                            mMasterModel.getSubsType() == 2) {
                        if (mMasterModel.isAuth()) {
                            changeOnlineState();
                        } else {
                            startAlertAuthRequired();
                        }
                    } else {
                        // setReloadModel stops onDismiss from publishing a second time with only
                        // showAds set.
                        mReloadModel.setNavigateToSubscriptions(true);
                        sharedReload.setReloadModel(mReloadModel);
                        setReloadModel = true;
                        dismiss();
                    }
                }
            }
        });
        // Opens a 24-hour picker at startPickerHours:startPickerMinutes, which setNote seeded.
        // Each accepted pick becomes the next starting point.
        textViewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Focus is cleared first so the keyboard and the inline service results close
                // before the picker appears.
                clearFocusEditText();
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                                // Zero-padding keeps the HH:mm shape: hour 9 and minute 5 become
                                // "09:05".
                                selectedTime = String.format("%02d", i) + ":" + String.format("%02d", i1);
                                textViewTime.setText(selectedTime);
                                startPickerHours = i;
                                startPickerMinutes = i1;
                                // Only the clash check runs here. It reads notesMigrated in
                                // Firestore mode and the database otherwise; a match sets
                                // timeError and shows the exists message, and no match clears
                                // both.
                                boolean timeThisDay;
                                if (mMasterModel.isDbMigrated()) {
                                    timeThisDay = MigratedHelper.checkTimeThisDay(date, selectedTime, notesMigrated);
                                } else {
                                    timeThisDay = SQLiteHelper.getInstance(context).checkTimeThisDay(date, selectedTime);
                                }
                                if (timeThisDay) {
                                    timeError = true;
                                    textViewTimeError.setVisibility(View.VISIBLE);
                                    textViewTimeError.setText(context.getString(R.string.time_error_is_exists));
                                } else {
                                    timeError = false;
                                    textViewTimeError.setVisibility(View.GONE);
                                    textViewTimeError.setText("");
                                }
                            }
                        }, startPickerHours, startPickerMinutes, true);
                timePickerDialog.show();
            }
        });
        // Gaining focus loads and sorts the client list if it is still empty, but keeps the result
        // list hidden until text is typed.
        appCompatEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (clients.size() == 0) {
                        if (mMasterModel != null) {
                            // Falls back to SQLite when the clients model has not arrived yet,
                            // even in Firestore mode.
                            if (mMasterModel.isDbMigrated() && mClientsModel != null) {
                                clients = MigratedHelper.getClientsToNote(
                                        mClientsModel.getClientsMigrated().getClients(),
                                        mClientsModel.getClientsMigrated().getGroups());
                            } else {
                                clients = SQLiteHelper.getInstance(context).getClientsToNote();
                            }
                        }
                        // Case-insensitive order, so "apple" sorts before "Banana" although
                        // lowercase letters come after uppercase in plain string order.
                        clients.sort(new Comparator<ClientToNote>() {
                            @Override
                            public int compare(ClientToNote lhs, ClientToNote rhs) {
                                return lhs.getClientName().compareToIgnoreCase(rhs.getClientName());
                            }
                        });
                        clientToNoteAdapter.setClients(clients);
                        // The list is loaded here but shown only once text is typed or the
                        // add-from-clients button is pressed.
                        recyclerViewClients.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Shows the whole client list, and hides OK, colour and duration, only while the name
        // field is empty. Typed text is handled by the watcher instead.
        imageFilterViewAddFromClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                // Same lazy load as the focus listener, for the case where the button is pressed
                // before the field ever had focus.
                if (clients.size() == 0) {
                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated() && mClientsModel != null) {
                            clients = MigratedHelper.getClientsToNote(
                                    mClientsModel.getClientsMigrated().getClients(),
                                    mClientsModel.getClientsMigrated().getGroups());
                        } else {
                            clients = SQLiteHelper.getInstance(context).getClientsToNote();
                        }
                    }
                    clients.sort(new Comparator<ClientToNote>() {
                        @Override
                        public int compare(ClientToNote lhs, ClientToNote rhs) {
                            return lhs.getClientName().compareToIgnoreCase(rhs.getClientName());
                        }
                    });
                    clientToNoteAdapter.setClients(clients);
                }
                if (appCompatEditTextName.getText() != null) {
                    if (appCompatEditTextName.getText().toString().length() == 0) {
                        recyclerViewClients.setVisibility(View.VISIBLE);
                        appCompatButtonOk.setVisibility(View.GONE);
                        imageFilterViewRemoveName.setVisibility(View.VISIBLE);
                        textViewPersonalEvent.setVisibility(View.GONE);
                        linearLayoutCompatServiceTime.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Drives three form states. Typed text with matches shows the result list and hides the
        // rest; typed text without matches switches to new-client mode; empty text switches back
        // to empty-seat mode.
        appCompatEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimming makes text of spaces only count as empty, which means an empty seat.
                if (editable.toString().trim().length() > 0) {
                    imageFilterViewRemoveName.setVisibility(View.VISIBLE);
                    imageFilterViewAddFromClients.setVisibility(View.GONE);
                    // filter works from the full clients list each time, so deleting characters
                    // widens the results again.
                    clientToNoteAdapter.filter(editable.toString().trim(), clients);
                    // A match means the text may be a known client, so newClient is cleared and
                    // the phone, comments, services and finance entries are hidden and wiped until
                    // the user picks a client or types past all matches.
                    if (clientToNoteAdapter.getClientsCount() > 0) {
                        newClient = false;
                        recyclerViewClients.setVisibility(View.VISIBLE);
                        appCompatButtonOk.setVisibility(View.GONE);
                        textViewPersonalEvent.setVisibility(View.GONE);
                        linearLayoutCompatServiceTime.setVisibility(View.GONE);
                        textViewNameDescription.setText("");
                        textViewNameDescription.setVisibility(View.GONE);
                        appCompatEditTextPhoneNumber.setText("");
                        appCompatEditTextPhoneNumber.setVisibility(View.GONE);
                        textViewPhoneNumberDescription.setVisibility(View.GONE);
                        appCompatEditTextClientComment.setText("");
                        appCompatEditTextClientComment.setVisibility(View.GONE);
                        appCompatEditTextNoteComment.setText("");
                        relativeLayoutNoteComment.setVisibility(View.GONE);
                        relativeLayoutService.setVisibility(View.GONE);
                        textViewAddFinance.setVisibility(View.GONE);
                    } else {
                        newClient = true;
                        textViewNameDescription.setText(context.getString(R.string.will_be_created_new_client));
                        textViewNameDescription.setVisibility(View.VISIBLE);
                        recyclerViewClients.setVisibility(View.GONE);
                        appCompatButtonOk.setVisibility(View.VISIBLE);
                        textViewPersonalEvent.setVisibility(View.VISIBLE);
                        linearLayoutCompatServiceTime.setVisibility(View.VISIBLE);
                        appCompatEditTextPhoneNumber.setVisibility(View.VISIBLE);
                        textViewPhoneNumberDescription.setVisibility(View.VISIBLE);
                        appCompatEditTextClientComment.setVisibility(View.VISIBLE);
                        relativeLayoutNoteComment.setVisibility(View.VISIBLE);
                        relativeLayoutService.setVisibility(View.VISIBLE);
                        textViewAddFinance.setVisibility(View.VISIBLE);
                    }
                } else {
                    newClient = false;
                    imageFilterViewAddFromClients.setVisibility(View.VISIBLE);
                    imageFilterViewRemoveName.setVisibility(View.INVISIBLE);
                    textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
                    textViewNameDescription.setVisibility(View.VISIBLE);
                    appCompatEditTextPhoneNumber.setText("");
                    appCompatEditTextPhoneNumber.setVisibility(View.GONE);
                    textViewPhoneNumberDescription.setVisibility(View.GONE);
                    appCompatEditTextClientComment.setText("");
                    appCompatEditTextClientComment.setVisibility(View.GONE);
                    appCompatEditTextNoteComment.setText("");
                    relativeLayoutNoteComment.setVisibility(View.GONE);
                    relativeLayoutService.setVisibility(View.GONE);
                    textViewAddFinance.setVisibility(View.GONE);
                    // Restores the full list in the adapter and brings back OK, colour and
                    // duration.
                    resetLiveSearch();
                }
            }
        });
        // hideEdit clears the typed name, which fires the watcher's empty branch and hides the
        // note, service and finance sections. selectClient has to run last to show them again for
        // the chosen client.
        clientToNoteAdapter.setOnClientToNoteClickListener(new ClientToNoteAdapter.OnClientToNoteClickListener() {
            @Override
            public void onClientToNoteClick(int clientId, String clientFirestoreId, String clientName, String clientPhoneNumber) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                Utils.hideKeyboard(context, view);
                resetLiveSearch();
                hideEdit();
                selectClient(clientId);
            }
        });
        // Has no tap guard. Clearing the text fires the watcher's empty branch; the remaining
        // lines only adjust what that branch leaves visible.
        imageFilterViewRemoveName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearFocusEditText();
                appCompatEditTextName.setText("");
                // The service text is cleared too, which resets the inline service results through
                // the service watcher.
                appCompatEditTextService.setText("");
                appCompatEditTextPhoneNumber.setVisibility(View.GONE);
                textViewPhoneNumberDescription.setVisibility(View.GONE);
                appCompatEditTextClientComment.setVisibility(View.GONE);
                relativeLayoutNoteComment.setVisibility(View.GONE);
                imageFilterViewRemoveName.setVisibility(View.INVISIBLE);
                resetLiveSearch();
                textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
                textViewNameDescription.setVisibility(View.VISIBLE);
            }
        });
        // Returns the form to empty-seat mode and drops the client's services and finance entries.
        imageFilterViewRemoveClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                removeClient();
            }
        });
        // The photo, the name and the comment on the card all open the same client card for
        // selectedClientId.
        constraintLayoutClientPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogClientMini(selectedClientId);
            }
        });
        textViewClientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogClientMini(selectedClientId);
            }
        });
        textViewClientComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogClientMini(selectedClientId);
            }
        });
        // Filters the full services list on every change. An empty result marks the text as a new
        // service, to be created when the note is saved.
        appCompatEditTextService.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() > 0) {
                    // Uses the current services field, so services loaded in setNote or added
                    // later are searched.
                    addServicesAdapterEditText.filter(editable.toString().trim(), services);
                    if (addServicesAdapterEditText.getServicesCount() > 0) {
                        createNewService = false;
                        textViewServiceDescription.setVisibility(View.GONE);
                        recyclerViewServices.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("FS", "VISIBLE");
                        createNewService = true;
                        textViewServiceDescription.setVisibility(View.VISIBLE);
                        recyclerViewServices.setVisibility(View.GONE);
                    }
                } else {
                    // Empty text restores the full inline list and hides the results and the
                    // new-service hint.
                    resetAddServices();
                }
            }
        });
        // Picking an inline result adds its id once, rebuilds selectedServices, and with an active
        // subscription recomputes the duration from the services' times.
        addServicesAdapterEditText.setOnAddServiceClickListener(new AddServicesAdapter.OnAddServiceClickListener() {
            @Override
            public void onAddServiceClick(int serviceId) {
                // Fixed 200 ms window instead of Utils.TIME_BUTTON_CLICK_PREVENT, on the same
                // shared timestamp.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Picking the same service twice does not add a second copy.
                if (!selectedServicesIds.contains(serviceId)) {
                    selectedServicesIds.add(serviceId);
                }
                if (selectedServicesIds.size() > 0) {
                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated()) {
                            // selectedServices is rebuilt from all ids, so its order follows
                            // selectedServicesIds.
                            selectedServices = MigratedHelper.getSelectedServices(
                                    selectedServicesIds,
                                    mServicesModel.getServicesMigrated().getServices());
                        } else {
                            selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                        }
                    }
                    // Shows the rebuilt list and makes the selected-services view visible.
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                }
                // The duration is recomputed only with an active subscription; otherwise
                // serviceTime stays as it was last set.
                if (mMasterModel != null) {
                    if (mMasterModel.isSubsActive()) {
                        // Sum the durations of the selected services, capped at 23:59
                        int serviceWorkingMinutes = 0;
                        // Each HH:mm is turned into minutes from characters 0-1 and 3-4: "01:30"
                        // and "00:45" give 90 + 45 = 135, shown as "02:15". Empty and "00:00"
                        // durations add nothing.
                        for (int i = 0; i < selectedServices.size(); i++) {
                            if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                                serviceWorkingMinutes += ((Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2))) * 60) +
                                        Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                            }
                        }
                        // A total of 0 leaves serviceTime unchanged. 1439 minutes is 23:59, the
                        // largest value the picker can show, so a sum of 1500 minutes is shown as
                        // "23:59".
                        if (serviceWorkingMinutes > 0) {
                            if (serviceWorkingMinutes > 1439) {
                                serviceWorkingMinutes = 1439;
                            }
                            int workingHours = serviceWorkingMinutes / 60;
                            int workingMinutes = serviceWorkingMinutes % 60;
                            serviceTime = String.format("%02d", workingHours) + ":" + String.format("%02d", workingMinutes);
                            // The duration picker opens on the computed value the next time it is
                            // shown.
                            startPickerServiceHours = workingHours;
                            startPickerServiceMinutes = workingMinutes;
                            textViewServiceTime.setText(serviceTime);
                        }
                    }
                }
                // Clearing the text fires the service watcher's empty branch, which restores the
                // inline list through resetAddServices.
                appCompatEditTextService.setText("");
                createNewService = false;
                clearFocusEditText();
            }
        });
        // The colour chooser needs a loaded profile and an active subscription. Without the
        // subscription the dialog closes and asks for the subscription screen.
        textViewPersonalEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            startAlertDialogPersonalEvent();
                        } else {
                            // Marked as published so that onDismiss does not publish again.
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The manual duration picker has the same loading and subscription gate as the colour
        // chooser.
        linearLayoutCompatServiceTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            // Opens on the duration last set by hand or by the service sum, in
                            // 24-hour mode.
                            TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog,
                                    new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker timePicker, int i, int i1) {
                                            // Overrides any computed sum until the next add or
                                            // remove recomputes it.
                                            serviceTime = String.format("%02d", i) + ":" + String.format("%02d", i1);
                                            textViewServiceTime.setText(serviceTime);
                                            startPickerServiceHours = i;
                                            startPickerServiceMinutes = i1;
                                        }
                                    }, startPickerServiceHours, startPickerServiceMinutes, true);
                            timePickerDialog.show();
                        } else {
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Clears the inline search and its new-service state before opening the pick-list dialog,
        // so typed text is not saved as a new service as well.
        imageFilterViewAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                appCompatEditTextService.setText("");
                createNewService = false;
                textViewServiceDescription.setVisibility(View.GONE);
                startAlertDialogAddServices();
            }
        });
        // Removes by id from the id list and by adapter position from selectedServices, which
        // relies on both lists being in the same order. It then recomputes the duration from what
        // remains.
        selectedServiceAdapter.setOnRemoveSelectedServiceClickListener(new SelectedServiceAdapter.OnRemoveSelectedServiceClickListener() {
            @Override
            public void onRemoveSelectedServiceClick(int serviceId, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                if (selectedServicesIds.contains(serviceId)) {
                    // The cast picks List.remove(Object), which removes the id value and not the
                    // element at that index: with ids [7, 3], removing 3 leaves [7].
                    selectedServicesIds.remove((Integer) serviceId);
                    selectedServices.remove(position);
                    // notifyItemRemoved lets the adapter animate just this row instead of
                    // redrawing the list.
                    selectedServiceAdapter.notifyItemRemoved(position);
                }
                if (mMasterModel != null) {
                    if (mMasterModel.isSubsActive()) {
                        // Sum the durations of the remaining services, capped at 23:59
                        int serviceWorkingMinutes = 0;
                        for (int i = 0; i < selectedServices.size(); i++) {
                            if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                                serviceWorkingMinutes += ((Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2))) * 60) +
                                        Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                            }
                        }
                        // Only a positive total updates serviceTime and the picker start values.
                        if (serviceWorkingMinutes > 0) {
                            if (serviceWorkingMinutes > 1439) {
                                serviceWorkingMinutes = 1439;
                            }
                            int workingHours = serviceWorkingMinutes / 60;
                            int workingMinutes = serviceWorkingMinutes % 60;
                            serviceTime = String.format("%02d", workingHours) + ":" + String.format("%02d", workingMinutes);
                            startPickerServiceHours = workingHours;
                            startPickerServiceMinutes = workingMinutes;
                            textViewServiceTime.setText(serviceTime);
                        }
                    }
                }
            }
        });
        // Shows earlier note comments for the selected client; the dialog chooses the saloon or
        // personal source itself.
        imageFilterViewCommentHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertCommentHistory();
            }
        });
        // Tapping the client card or the dialog background hides the keyboard and the inline
        // service results.
        constraintLayoutClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
            }
        });
        constraintLayoutDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
            }
        });
        // Opens the income, tips and expenses editor. Its values stay in fields until the note is
        // saved.
        textViewAddFinance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogAddFinance();
            }
        });
        // Requires a network connection even for the SQLite path. The shared text values are
        // collected first; the handler then branches to createNote in Firestore mode, or to
        // SQLiteHelper plus an optional Firestore mirror otherwise.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Without a network nothing is saved, and only a toast is shown.
                if (Utils.isNetworkAvailable(context)) {
                    if (mMasterModel != null) {
                        String noteComment = "", clientName, clientPhone, clientComment = "", newServiceName = "";
                        if (appCompatEditTextNoteComment.getText() != null) {
                            // Single quotes are removed from free text before saving. Phone
                            // numbers also lose dashes and spaces, so "+1 555-01" becomes
                            // "+155501".
                            noteComment = appCompatEditTextNoteComment.getText().toString().trim().replace("'", "");
                        }
                        if (serviceTime.equals("00:00")) {
                            serviceTime = "";
                        }
                        // The service text is saved only when the watcher marked it as new; text
                        // that matched an existing service is ignored.
                        if (createNewService && appCompatEditTextService.getText() != null && appCompatEditTextService.getText().toString().trim().length() > 0) {
                            newServiceName = appCompatEditTextService.getText().toString().trim();
                        }
                        Log.d("FS", "newServiceName: " + newServiceName);
                        if (mMasterModel.isDbMigrated()) {
                            if (!mMasterModel.isLoading()) {
                                // Saving in Firestore mode requires an active subscription with
                                // getSubsType() == 2. Otherwise the subscription screen is
                                // requested.
                                if (mMasterModel.isSubsActive() &&
                                        mMasterModel.getSubsType() == 2) {
                                    if (newClient) {
                                        // A typed name with no matches becomes a new client,
                                        // created in the same transaction as the note.
                                        if (appCompatEditTextName.getText() != null) {
                                            if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                                                clientName = appCompatEditTextName.getText().toString().trim().replace("'", "");
                                                clientPhone = "";
                                                if (appCompatEditTextPhoneNumber.getText() != null) {
                                                    if (appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                                                        clientPhone = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "").replace("-", "").replace(" ", "");
                                                    }
                                                }
                                                if (appCompatEditTextClientComment.getText() != null) {
                                                    if (appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                                        clientComment = appCompatEditTextClientComment.getText().toString().trim().replace("'", "");
                                                    }
                                                }
                                                // Duplicate check against the cached clients: a
                                                // case-sensitive match of the name with any client's
                                                // getD() value, or of a non-empty phone with getE(),
                                                // blocks the save with a toast.
                                                boolean clientExists = false;
                                                for (int i = 0; i < mClientsModel.getClientsMigrated().getClients().size(); i++) {
                                                    if (mClientsModel.getClientsMigrated().getClients().get(i).getD().equals(clientName)) {
                                                        clientExists = true;
                                                    }
                                                    if (clientPhone.length() > 0) {
                                                        if (mClientsModel.getClientsMigrated().getClients().get(i).getE().equals(clientPhone)) {
                                                            clientExists = true;
                                                        }
                                                    }
                                                }
                                                if (clientExists) {
                                                    Toast.makeText(context, context.getString(R.string.toast_error_client_is_exists), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // createClient true makes createNote read the
                                                    // clients document and add the client and the note
                                                    // together.
                                                    createNote(true, clientName, clientPhone, clientComment, noteComment, newServiceName);
                                                }
                                            } else {
                                                // An empty name in new-client mode closes the dialog
                                                // without saving.
                                                dismiss();
                                            }
                                        }
                                    } else {
                                        // Existing client or empty seat; createNote uses
                                        // selectedClientId to tell them apart.
                                        createNote(false, "", "", "", noteComment, newServiceName);
                                    }
                                } else {
                                    mReloadModel.setNavigateToSubscriptions(true);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();
                                }
                            } else {
                                // In Firestore mode nothing is saved while the profile is loading.
                                Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // SQLite mode, new client: the client and the note are saved locally
                            // only, not mirrored to the month document.
                            if (newClient) {
                                if (mMasterModel.isLoading()) {
                                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                } else {
                                    if (appCompatEditTextName.getText() != null) {
                                        if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                                            clientName = appCompatEditTextName.getText().toString().trim().replace("'", "");
                                            clientPhone = "";
                                            if (appCompatEditTextPhoneNumber.getText() != null) {
                                                if (appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                                                    clientPhone = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "").replace("-", "").replace(" ", "");
                                                }
                                            }
                                            if (appCompatEditTextClientComment.getText() != null) {
                                                if (appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                                    clientComment = appCompatEditTextClientComment.getText().toString().trim().replace("'", "");
                                                }
                                            }
                                            // One SQLite call creates the client, the note and its
                                            // service links and returns the new note id. A value
                                            // of 0 or less is reported as an existing client.
                                            int noteId = SQLiteHelper.getInstance(context).createClientAddNoteAddServices(sqLiteDatabase,
                                                    clientName, clientPhone, clientComment, timestamp, selectedTime, date, serviceTime, noteComment,
                                                    personalEvent, income, tips, expenses, selectedServicesIds, newServiceName);
                                            if (noteId > 0) {
                                                mReloadModel.setMonthNotes(true);
                                                mReloadModel.setShowAds(true);
                                                sharedReload.setReloadModel(mReloadModel);
                                                setReloadModel = true;
                                                // addMasterReminder checks timeError, auth,
                                                // subscription and reminder settings itself and
                                                // returns without writing when any of them is
                                                // missing.
                                                addMasterReminder(selectedTime, date, timestamp, noteId);
                                                dismiss();
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_error_client_is_exists), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            dismiss();
                                        }
                                    }
                                }
                            } else {
                                // SQLite mode, existing client. A client with a Firestore id goes
                                // through createLocalAndOnlineNote; one without is saved locally
                                // and gets only the master reminder.
                                if (selectedClientId > 0) {
                                    if (clientFirestoreId.length() > 0) {
                                        if (mMasterModel.isLoading()) {
                                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                        } else {
                                            // The mirror path also writes the client's
                                            // appointment, notification and reminders once the
                                            // month document update succeeds.
                                            createLocalAndOnlineNote(noteComment, newServiceName);
                                        }
                                    } else {
                                        if (mMasterModel.isLoading()) {
                                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                        } else {
                                            // The local save passes timestamp, time, date, client,
                                            // duration, comment, colour, finance, service ids and
                                            // any new service name in one call.
                                            int noteId = SQLiteHelper.getInstance(context).addNoteAndServices(sqLiteDatabase,
                                                    timestamp, selectedTime, date, selectedClientId, serviceTime, noteComment,
                                                    personalEvent, income, tips, expenses, selectedServicesIds, newServiceName);
                                            if (noteId > 0) {
                                                mReloadModel.setMonthNotes(true);
                                                mReloadModel.setShowAds(true);
                                                sharedReload.setReloadModel(mReloadModel);
                                                setReloadModel = true;
                                                addMasterReminder(selectedTime, date, timestamp, noteId);
                                                dismiss();
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                } else {
                                    // Empty seat: onlineCreate decides whether the note is
                                    // mirrored. The local-only save gets no master reminder,
                                    // because there is no client.
                                    if (onlineCreate) {
                                        if (mMasterModel.isLoading()) {
                                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                        } else {
                                            createLocalAndOnlineNote(noteComment, newServiceName);
                                        }
                                    } else {
                                        int noteId = SQLiteHelper.getInstance(context).addNoteAndServices(sqLiteDatabase,
                                                timestamp, selectedTime, date, selectedClientId, serviceTime, noteComment,
                                                personalEvent, income, tips, expenses, selectedServicesIds, newServiceName);
                                        if (noteId > 0) {
                                            mReloadModel.setMonthNotes(true);
                                            mReloadModel.setShowAds(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            dismiss();
                                        } else {
                                            Toast.makeText(context,
                                                    context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // With a network but no master model, an account error is shown instead of
                        // saving.
                        Toast.makeText(context, context.getString(R.string.toast_error_account), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Runs once, from the first UserModel emission. It reads the arguments, chooses the starting
     * time, marks a clash or a past day, hides the client button when there are no clients and
     * loads services. Without arguments it shows a date error and hides OK, so nothing can be
     * saved.
     */
    private void setNote() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle getters give 0, null or false for missing keys, so every argument is expected
            // to be set by the caller.
            timestamp = bundle.getLong("timestamp");
            date = bundle.getString("date");
            monthYear = bundle.getString("monthYear");
            monthYearCreated = bundle.getBoolean("monthYearCreated");

            if (mNotesModel != null) {
                // Picks the cached month whose id equals monthYear; if none matches, notesMigrated
                // stays empty and every time check on it finds nothing.
                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();
                for (int i = 0; i < monthNotesMigrated.size(); i++) {
                    if (monthNotesMigrated.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesMigrated.get(i).getNotes();
                    }
                }
            }

            // Only the starting value: changeOnlineState later flips the field without writing it
            // back.
            onlineCreate = sharedPreferencesOnline.getBoolean("sp_online_create", false);
            if (onlineCreate) {
                imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
            } else {
                imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
            }

            // Utils turns the stored date text into the text shown at the top.
            String dateToShow = Utils.getDateFromDBDate(date);
            textViewDate.setText(dateToShow);

            // sp_schedule_start_time is in minutes after midnight: the default 600 gives 600 / 60
            // = 10 and 600 % 60 = 0, so "10:00".
            int startTime = sharedPreferencesSchedule.getInt("sp_schedule_start_time", 600);
            startPickerHours = startTime / 60;
            startPickerMinutes = startTime % 60;
            selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);

            // Order of choice for the start time: the previous day's time when that option is on
            // and the date's last two characters are not "01"; otherwise repeatPreviousNoteTime,
            // which falls back to the start time when it finds nothing.
            boolean insertTimePreviousDay = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_previous_day", true);
            if (insertTimePreviousDay) {
                // The last two characters of the date are compared with "01" to skip the
                // previous-day lookup.
                String monthDay = date.substring(date.length() - 2);
                if (!monthDay.equals("01")) {
                    String checkTime;
                    // Both helpers return "" when nothing is found.
                    if (mMasterModel.isDbMigrated()) {
                        checkTime = MigratedHelper.getNoteTimePreviousDay(date, notesMigrated);
                    } else {
                        //sqlite
                        checkTime = SQLiteHelper.getInstance(context).getNoteTimePreviousDay(date);
                    }


                    // A found time is copied as is and also seeds the picker.
                    if (checkTime.length() > 0) {
                        selectedTime = checkTime;
                        // Example: "14:30" gives 14 * 60 + 30 = 870 minutes, so the picker opens
                        // at 14 and 30.
                        int timeInMinutes = Integer.parseInt(selectedTime.substring(0, 2)) * 60 + Integer.parseInt(selectedTime.substring(3, 5));

                        startPickerHours = timeInMinutes / 60;
                        startPickerMinutes = timeInMinutes % 60;
                    } else {
                        repeatPreviousNoteTime();
                    }
                } else {
                    repeatPreviousNoteTime();
                }
            } else {
                repeatPreviousNoteTime();
            }

            // Shows whichever time the steps above settled on.
            textViewTime.setText(selectedTime);

            // The end-of-day timestamp is compared with the current time in seconds, so any date
            // whose end has passed counts as past.
            long selectedDateEnd = Utils.getEndOfDayTimestampFromDate(date);
            boolean checkTime;
            // The clash check runs on the chosen default time too, so a default that collides with
            // an existing note is flagged at once.
            if (mMasterModel.isDbMigrated()) {
                checkTime = MigratedHelper.checkTimeThisDay(date, selectedTime, notesMigrated);
            } else {
                //sqlite
                checkTime = SQLiteHelper.getInstance(context).checkTimeThisDay(date, selectedTime);
            }


            // The past-day check wins over the clash check, so a past day shows only its own
            // message.
            if (System.currentTimeMillis() / 1000 > selectedDateEnd) {
                textViewTimeError.setVisibility(View.VISIBLE);
                textViewTimeError.setText(context.getString(R.string.time_error_it_is_past_day));
                timeError = true;
            } else {
                if (checkTime) {
                    timeError = true;
                    textViewTimeError.setVisibility(View.VISIBLE);
                    textViewTimeError.setText(context.getString(R.string.time_error_is_exists));
                } else {
                    timeError = false;
                    textViewTimeError.setVisibility(View.GONE);
                    textViewTimeError.setText("");
                }
            }

            // In Firestore mode, a missing clients model counts as zero clients.
            int clientsCount;
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null) {
                    clientsCount = mClientsModel.getClientsMigrated().getClients().size();
                } else {
                    clientsCount = 0;
                }
            } else {
                //sqlite
                clientsCount = SQLiteHelper.getInstance(context).getClientsCount();
            }

            // With no clients there is nothing to pick, so the add-from-clients button is hidden.
            if (clientsCount == 0) {
                imageFilterViewAddFromClients.setVisibility(View.GONE);
            }

            // The form starts in empty-seat mode until a name is typed or a client is picked.
            textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
            textViewNameDescription.setVisibility(View.VISIBLE);

            // Shows the initial duration, "00:00" unless changed before this runs.
            textViewServiceTime.setText(serviceTime);

            //Services
            if (mMasterModel.isDbMigrated()) {
                // Migrated services come from the model and are pushed into addServicesAdapter if
                // that dialog already exists.
                services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                services.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service service1, Service service2) {
                        return service1.getName().compareToIgnoreCase(service2.getName());
                    }
                });

                if (addServicesAdapter != null) {
                    addServicesAdapter.setServices(services);
                }
            } else {
                //sqlite
                services = SQLiteHelper.getInstance(context).getServiceList();
                // The SQLite list goes only into the field; the adapters pick it up the next time
                // they filter or open.
                services.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service service1, Service service2) {
                        return service1.getName().compareToIgnoreCase(service2.getName());
                    }
                });
            }
        } else {
            // Without arguments the form cannot be saved, because the OK button is hidden.
            textViewDate.setText(context.getString(R.string.date_error));
            appCompatButtonOk.setVisibility(View.GONE);
        }
    }

    /**
     * Sets selectedTime to the day's previous note time plus sp_schedule_additional_time minutes
     * (default 120), or to sp_schedule_start_time when there is none. With the current-day option
     * off it only formats the picker values that setNote already set.
     */
    private void repeatPreviousNoteTime() {
        boolean insertTimeCurrentDay = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_current_day", true);
        if (insertTimeCurrentDay) {
            String checkTime;
            if (mMasterModel.isDbMigrated()) {
                // Both lookups return "" when the day has no earlier note.
                checkTime = MigratedHelper.getPreviousNoteTime(date, notesMigrated);
            } else {
                //sqlite
                checkTime = SQLiteHelper.getInstance(context).getPreviousNoteTime(date);
            }

            if (checkTime.length() > 0) {
                // Example: "09:30" is 570 minutes, plus 120 gives 690, formatted "11:30"; "23:00"
                // gives 1500, which is capped below.
                int timeInMinutes = Integer.parseInt(checkTime.substring(0, 2)) * 60 + Integer.parseInt(checkTime.substring(3, 5));
                timeInMinutes = timeInMinutes + sharedPreferencesSchedule.getInt("sp_schedule_additional_time", 120);

                // clamp to 23:59
                if (timeInMinutes > 1439) {
                    // Caps at 23:59 so that a late previous note does not roll the start time past
                    // midnight.
                    timeInMinutes = 1439;
                }

                startPickerHours = timeInMinutes / 60;
                startPickerMinutes = timeInMinutes % 60;

                // The picker values and the text are kept in step, so the picker opens on the
                // shown time.
                selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
            } else {
                int startTime = sharedPreferencesSchedule.getInt("sp_schedule_start_time", 600);
                startPickerHours = startTime / 60;
                startPickerMinutes = startTime % 60;
                selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
            }
        } else {
            // startPickerHours and startPickerMinutes still hold the start time that setNote
            // computed just before calling this.
            selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
        }
    }

    private void resetLiveSearch() {
        // Gives the adapter the full list back after filtering and restores the controls the
        // search view hid.
        clientToNoteAdapter.setClients(clients);
        recyclerViewClients.setVisibility(View.GONE);
        appCompatButtonOk.setVisibility(View.VISIBLE);
        textViewPersonalEvent.setVisibility(View.VISIBLE);
        linearLayoutCompatServiceTime.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the free-text client entry once a client card is shown; removeClient shows it again.
     */
    private void hideEdit() {
        appCompatEditTextName.setText("");
        appCompatEditTextName.setVisibility(View.GONE);
        textViewNameDescription.setVisibility(View.GONE);
        appCompatEditTextPhoneNumber.setText("");
        appCompatEditTextPhoneNumber.setVisibility(View.GONE);
        textViewPhoneNumberDescription.setVisibility(View.GONE);
        appCompatEditTextClientComment.setVisibility(View.GONE);
        relativeLayoutNoteComment.setVisibility(View.GONE);
        imageFilterViewAddFromClients.setVisibility(View.GONE);
        imageFilterViewRemoveName.setVisibility(View.GONE);
    }

    /**
     * The client id is stored in selectedClientId. Choosing a client makes the note, service and
     * finance sections visible.
     */
    private void selectClient(int clientId) {
        // A picked client is never new, even if the typed text matched nothing earlier.
        newClient = false;
        selectedClientId = clientId;
        constraintLayoutClient.setVisibility(View.VISIBLE);

        relativeLayoutNoteComment.setVisibility(View.VISIBLE);
        relativeLayoutService.setVisibility(View.VISIBLE);

        textViewAddFinance.setVisibility(View.VISIBLE);

        // Reads the client from the migrated model when available, otherwise from SQLite,
        // including in Firestore mode before the clients model arrives.
        Client client;
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null) {
                    client = MigratedHelper.getClientToNote(clientId, mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups());
                } else {
                    client = SQLiteHelper.getInstance(context).getClientToNote(clientId);
                }
            } else {
                client = SQLiteHelper.getInstance(context).getClientToNote(clientId);
            }
        } else {
            client = SQLiteHelper.getInstance(context).getClientToNote(clientId);
        }

        // The name is kept for the saloon owner notification written by createNote.
        selectedClientName = client.getName();
        textViewClientName.setText(client.getName());
        // Utils maps the stored group name and colour to the shown text and backgrounds.
        textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));
        // The comment row appears only when the client has a comment.
        if (client.getComment().length() > 0) {
            textViewClientComment.setVisibility(View.VISIBLE);
            textViewClientComment.setText(client.getComment());
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        // Stored before the photo lookup because createNote, the OK handler and the client card
        // test it.
        clientFirestoreId = client.getFirestoreId();
        Log.d("FS", "clientFirestoreId: " + clientFirestoreId);

        // The default icon goes in first, so a previous client's photo does not stay while the new
        // one loads.
        imageFilterViewClientPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_account_circle_24));
        // A linked client loads its photo through getFirestoreClient; otherwise a stored thumbnail
        // path is loaded directly with Picasso.
        if (client.getFirestoreId().length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            getFirestoreClient(clientFirestoreId, client);
        } else {
            if (client.getThumbnailPath().length() > 0) {
                String clientThumbnailUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + client.getThumbnailPath();
                Picasso.get().load(clientThumbnailUrl).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the client's Firestore document once. A thumbnail token there takes priority over the
     * local thumbnail path. A missing document, a failed mapping and a failed read each only show
     * a toast, and the card stays as selectClient drew it.
     */
    private void getFirestoreClient(String clientId, final Client client) {
        firebaseFirestore.collection("clients").document(clientId).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                if (documentSnapshot.exists()) {
                    FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                    if (firestoreClient != null) {
                        Log.d("FS", "firestoreClient loaded");
                        String thumbnailToken = firestoreClient.getThumbnailToken();
                        // An empty token means no online thumbnail, so the local path is tried
                        // instead.
                        if (thumbnailToken.length() > 0) {
                            String clientThumbnailUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                            Picasso.get().load(clientThumbnailUrl).into(imageFilterViewClientPhoto);
                        } else {
                            if (client.getThumbnailPath().length() > 0) {
                                String clientThumbnailUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + client.getThumbnailPath();
                                Picasso.get().load(clientThumbnailUrl).into(imageFilterViewClientPhoto);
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
            public void onFailure(Exception e) {
                Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns the form to empty-seat mode and drops everything tied to the client: the selected
     * services and their list, the new-service text and the finance figures.
     */
    private void removeClient() {
        constraintLayoutClient.setVisibility(View.GONE);
        appCompatEditTextName.setVisibility(View.VISIBLE);
        imageFilterViewAddFromClients.setVisibility(View.VISIBLE);

        textViewAddFinance.setVisibility(View.GONE);

        appCompatEditTextNoteComment.setText("");
        relativeLayoutNoteComment.setVisibility(View.GONE);

        // 0 is the no-client value that the save logic tests with > 0.
        selectedClientId = 0;
        clientFirestoreId = "";

        recyclerViewSelectedServices.setVisibility(View.GONE);
        selectedServices.clear();
        selectedServicesIds.clear();
        // The adapter is cleared separately because it may hold a different list object than the
        // cleared field.
        selectedServiceAdapter.clear();

        textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
        textViewNameDescription.setVisibility(View.VISIBLE);

        relativeLayoutService.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.GONE);
        recyclerViewServices.setVisibility(View.GONE);
        appCompatEditTextService.setText("");
        createNewService = false;

        // The finance figures belong to this client's note, so they are reset together with the
        // note comment cleared above.
        income = 0;
        tips = 0;
        expenses = 0;

        selectedClientName = "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog window to the full width, with the height wrapping its content.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including after a save through createNote, which does not
        // publish itself.
        if (!setReloadModel) {
            mReloadModel.setShowAds(true);
            sharedReload.setReloadModel(mReloadModel);
        }
    }

    /**
     * Opens the colour grid. A tap changes personalEvent at once, so closing the grid without OK
     * keeps the choice; OK only recolours the label.
     */
    private void startAlertDialogPersonalEvent() {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        View personalEventView = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);

        RecyclerView recyclerViewPersonalEventColors = personalEventView.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancelChoose = personalEventView.findViewById(R.id.textViewCancelChoose);
        AppCompatButton appCompatButtonOk = personalEventView.findViewById(R.id.appCompatButtonOk);

        // The linear manager set here is replaced a few lines below by a flexbox manager that
        // centres the colours in wrapping rows.
        recyclerViewPersonalEventColors.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        final FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerViewPersonalEventColors.setLayoutManager(flexboxLayoutManager);
        recyclerViewPersonalEventColors.setNestedScrollingEnabled(false);

        List<Integer> personalEventColors = Utils.getAppColorList();
        personalEventColorAdapter = new PersonalEventColorAdapter(personalEventColors);
        personalEventColorAdapter.setColors(personalEventColors);
        // Reopening highlights the stored colour: personalEvent 3 selects index 2.
        if (personalEvent > 0) personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        recyclerViewPersonalEventColors.setAdapter(personalEventColorAdapter);

        alBuilder.setView(personalEventView);
        alertDialogPersonalEvent = alBuilder.create();
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent); //закругляет края
        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(position -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();
            // Stored as position + 1 so that 0 can mean no colour.
            personalEvent = position + 1;
            personalEventColorAdapter.setSelectedColor(position);
        });

        textViewCancelChoose.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();
            // Clearing sets 0 and removes the highlight with index -1.
            personalEvent = 0;
            personalEventColorAdapter.setSelectedColor(-1);
        });

        appCompatButtonOk.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogPersonalEvent.dismiss();

            if (personalEvent > 0) {
                Log.d("FS", "personalEvent: " + personalEvent);
                // Utils maps the stored colour back to its list index for the label's text colour.
                textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
            } else {
                // With no colour chosen, the label returns to the neutral colour.
                textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
            }
        });
    }

    /**
     * Shows every service with a tick on those already chosen. Ticks change the shared services
     * entries at once, and OK merges them into selectedServicesIds, rebuilds selectedServices and
     * recomputes the duration.
     */
    private void startAlertDialogAddServices() {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        View addServicesView = getLayoutInflater().inflate(R.layout.dialog_add_services, null);

        TextView textViewCreateService = addServicesView.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServices = addServicesView.findViewById(R.id.recyclerViewServices);
        AppCompatButton appCompatButtonOk = addServicesView.findViewById(R.id.appCompatButtonOk);

        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The flags are written onto the shared Service objects, so both adapters see the same
        // selected state.
        for (Service service : services) service.setSelected(selectedServicesIds.contains(service.getId()));
        // The last constructor argument is false here and true for the inline adapter. This
        // instance reports taps through setOnServiceClickListener.
        addServicesAdapter = new AddServicesAdapter(services, currency, false);
        recyclerViewServices.setAdapter(addServicesAdapter);

        alBuilder.setView(addServicesView);
        alertDialogAddServices = alBuilder.create();
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent); //закругляет края
        alertDialogAddServices.show();

        // Collects ids unticked in this session so OK can drop them from the selection. Ticking
        // the same service again removes the id from this list.
        List<Integer> untickedServicesIds = new ArrayList<>();
        addServicesAdapter.setOnServiceClickListener((position, selected) -> {
            Log.d("FS", "onServiceClick position: " + position);
            Log.d("FS", "onServiceClick selected: " + selected);

            // selected is the state before the tap, so it is inverted: tapping a ticked service
            // gives selected true and records its id as unticked.
            services.get(position).setSelected(!selected);
            if (selected) untickedServicesIds.add(services.get(position).getId());
            else untickedServicesIds.remove((Integer) services.get(position).getId());
            // Redraws only the tapped row.
            addServicesAdapter.updateService(position);
        });

        textViewCreateService.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();
            // Service creation opens on top of this list, which it refreshes in SQLite mode.
            startAlertDialogCreateService();
        });

        appCompatButtonOk.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();

            // Ticked ids are added here without duplicates, and ids of services unticked in this
            // dialog are removed from selectedServicesIds.
            selectedServicesIds.removeAll(untickedServicesIds);
            // Ticked services not yet in the selection are appended, so earlier picks keep their
            // order.
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).isSelected() && !selectedServicesIds.contains(services.get(i).getId())) {
                    selectedServicesIds.add(services.get(i).getId());
                }
            }

            // An empty selection clears both lists and hides the selected view; the duration is
            // then left as it was.
            if (selectedServicesIds.size() > 0) {
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        // If the services model is missing, selectedServices keeps its previous
                        // content.
                        if (mServicesModel != null)
                            selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                    } else {
                        selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                    }
                } else {
                    selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                }

                Log.d("FS", "selectedServices.size: " + selectedServices.size());
                selectedServiceAdapter.setServices(selectedServices);
                recyclerViewSelectedServices.setVisibility(View.VISIBLE);
            } else {
                selectedServices.clear();
                selectedServiceAdapter.clear();
                recyclerViewSelectedServices.setVisibility(View.GONE);
            }

            // Same duration sum as the inline pick, with minutes reused: after the cap, 135
            // becomes hours 2 and minutes 15, formatted "02:15".
            if (mMasterModel != null && mMasterModel.isSubsActive()) {
                int minutes = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0)
                        if (!selectedServices.get(i).getTime().equals("00:00")) {
                            minutes += Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60
                                    + Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                        }
                }

                if (minutes > 0) {
                    if (minutes > 1439) minutes = 1439;
                    int hours = minutes / 60;
                    minutes = minutes % 60;
                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(serviceTime);
                }
            }

            // Unticks made without pressing OK stay on the shared Service objects, because only
            // the id list is rebuilt here.
            alertDialogAddServices.dismiss();
        });
    }

    /**
     * Creates a service with a name and a price. In Firestore mode this is a transaction on the
     * services document, with the list refreshed by the next UserModel emission; in SQLite mode
     * the list is reloaded right away.
     */
    private void startAlertDialogCreateService() {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        View createServiceView = getLayoutInflater().inflate(R.layout.dialog_create_service, null);

        AppCompatEditText appCompatEditTextServiceName = createServiceView.findViewById(R.id.appCompatEditTextServiceName);
        AppCompatEditText appCompatEditTextPrice = createServiceView.findViewById(R.id.appCompatEditTextPrice);
        AppCompatButton appCompatButtonOk = createServiceView.findViewById(R.id.appCompatButtonOk);

        alBuilder.setView(createServiceView);
        alertDialogCreateService = alBuilder.create();
        Objects.requireNonNull(alertDialogCreateService.getWindow()).setBackgroundDrawableResource(android.R.color.transparent); //закругляет края
        alertDialogCreateService.show();

        appCompatButtonOk.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();

            // A null text just closes the dialog.
            if (appCompatEditTextServiceName.getText() == null
                    || appCompatEditTextPrice.getText() == null) {
                alertDialogCreateService.dismiss();
                return;
            }

            String serviceName = appCompatEditTextServiceName.getText().toString().trim().replace("'", "");
            int servicePrice = 0;
            // An empty price field means a price of 0.
            if (appCompatEditTextPrice.getText().toString().length() > 0)
                servicePrice = Integer.parseInt(appCompatEditTextPrice.getText().toString());

            // An empty name closes the dialog without creating anything.
            if (serviceName.length() > 0) {
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        // Firestore creation needs a network connection; without one only a toast
                        // is shown, and the dialog stays open.
                        if (Utils.isNetworkAvailable(context)) {
                            showLoading();
                            final DocumentReference documentReference = firebaseFirestore
                                    .collection("masters")
                                    .document(mMasterModel.getId())
                                    .collection("database").document("services");
                            // Copied to a final local so the transaction function can capture it.
                            int finalServicePrice = servicePrice;
                            firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {
                                        @Override
                                        public Boolean apply(Transaction transaction) throws FirebaseFirestoreException {
                                            // The services document is read inside the
                                            // transaction, so the next id comes from the stored
                                            // serviceLastId. A missing document returns false and
                                            // writes nothing.
                                            ServicesMigrated servicesMigrated = transaction.get(documentReference).toObject(ServicesMigrated.class);
                                            if (servicesMigrated == null) return false;

                                            // Example: serviceLastId 41 gives the new service id
                                            // 42.
                                            int serviceLastId = servicesMigrated.getServiceLastId() + 1;
                                            ServiceMigrated newService = new ServiceMigrated();
                                            newService.setA(serviceLastId);
                                            newService.setB(serviceName);
                                            newService.setC("");
                                            newService.setD(finalServicePrice);

                                            // serviceLastId and the new array element are written
                                            // in one update, so the counter and the list stay in
                                            // step.
                                            transaction.update(documentReference, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(newService));

                                            // Success
                                            return true;
                                        }
                                    }).addOnSuccessListener(created -> {
                                        Log.d("FS", "Transaction success!");
                                        hideLoading();
                                        // Firestore may run apply more than once when the
                                        // document changes under it, so these counters go up
                                        // here, once per committed write, not once per attempt.
                                        if (created) {
                                            int last_stat_reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", last_stat_reads + 1).apply();
                                            int last_stat_writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", last_stat_writes + 1).apply();
                                        }
                                        alertDialogCreateService.dismiss();
                                        // serviceAdded makes the next UserModel emission rebuild
                                        // the sorted list; the open adapters keep the old list
                                        // until then.
                                        serviceAdded = true;
                                    })
                                    .addOnFailureListener(e -> {
                                        Log.d("FS", "Transaction failure.", e);
                                        hideLoading();
                                        // On failure this dialog stays open so the user can retry.
                                        Toast.makeText(context, context.getString(R.string.toast_error_create_service), Toast.LENGTH_SHORT).show();
                                    });
                        } else
                            Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                    } else {
                        // The SQLite list is reloaded and re-sorted at once and pushed into
                        // addServicesAdapter, which exists because this dialog opens only from the
                        // pick-list dialog.
                        boolean success = SQLiteHelper.getInstance(context).createService(sqLiteDatabase, serviceName, servicePrice, "");
                        if (success) {
                            alertDialogCreateService.dismiss();
                            services = SQLiteHelper.getInstance(context).getServiceList();
                            services.sort(new Comparator<Service>() {
                                @Override
                                public int compare(Service a, Service b) {
                                    return a.getName().compareToIgnoreCase(b.getName());
                                }
                            });
                            addServicesAdapter.setServices(services);

                            // The whole list is copied online only for a signed-in, subscribed,
                            // online master with a non-empty id and sp_online_services on.
                            if (mMasterModel != null
                                    && mMasterModel.isAuth()
                                    && mMasterModel.getId().length() > 0
                                    && mMasterModel.isSubsActive()
                                    && mMasterModel.isOnline()
                                    && sharedPreferencesOnline.getBoolean("sp_online_services", false)) {
                                Utils.saveServicesOnline(firebaseFirestore, services, mMasterModel.getId(), currency);
                            }
                        }
                    }
                }
            } else alertDialogCreateService.dismiss();
        });
    }

    /**
     * Hides the keyboard, clears focus from all five text fields and hides the inline service
     * results. Many handlers call it first so a pending search does not stay on screen.
     */
    private void clearFocusEditText() {
        Utils.hideKeyboard(context, view);

        appCompatEditTextName.clearFocus();
        appCompatEditTextPhoneNumber.clearFocus();
        appCompatEditTextClientComment.clearFocus();
        appCompatEditTextNoteComment.clearFocus();
        appCompatEditTextService.clearFocus();

        recyclerViewServices.setVisibility(View.GONE);
    }

    /**
     * Flips onlineCreate for this dialog only; the preference it was read from is not written
     * back.
     */
    private void changeOnlineState() {
        onlineCreate = !onlineCreate;
        if (onlineCreate) {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_on), Toast.LENGTH_SHORT).show();
        } else {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restores the full inline list and hides the results. INVISIBLE keeps the hint's space in the
     * layout, unlike GONE.
     */
    private void resetAddServices() {
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a client card with payment totals, contact shortcuts and edit entries. The profile
     * comes from the migrated models when both clients and notes are loaded, else from SQLite.
     * Firestore-mode edits close the card and rely on clientChanged; SQLite-mode edits take effect
     * at once and reopen the card.
     */
    private void startAlertDialogClientMini(int clientToNoteId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_client_mini, null);

        ConstraintLayout constraintLayoutClientPhotoBackground = view.findViewById(R.id.constraintLayoutClientPhotoBackground);
        ConstraintLayout constraintLayoutClientHeader = view.findViewById(R.id.constraintLayoutClientHeader);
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
        TextView textViewEditContacts = view.findViewById(R.id.textViewEditContacts);
        TextView textViewPayedForServices = view.findViewById(R.id.textViewPayedForServices);
        TextView textViewTips = view.findViewById(R.id.textViewTips);

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        ClientProfile clientProfile;

        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null && mNotesModel != null) {
                    clientProfile = MigratedHelper.getClientProfile(
                            clientToNoteId,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups(),
                            mNotesModel.getMonthNotesMigrated());
                } else {
                    clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientToNoteId);
                }
            } else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientToNoteId);
            }
        } else {
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientToNoteId);
        }

        textViewClientName.setText(clientProfile.getClient().getName());
        textViewClientGroup.setText(Utils.getClientGroupName(clientProfile.getClient().getClientGroup().getName(), context));

        textViewClientGroup.setBackground(ContextCompat.getDrawable(context,
                Utils.getClientGroupBackground(clientProfile.getClient().getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context,
                Utils.getClientGroupPhotoBackground(clientProfile.getClient().getClientGroup().getColor())));

        if (clientProfile.getClient().getComment().length() > 0) {
            textViewClientComment.setText(clientProfile.getClient().getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        // Totals are prefixed with the currency symbol from Utils and grouped by
        // getThousandFormat.
        textViewPayedForServices.setText(Utils.getCurrency(currency, context) +
                " " +
                Utils.getThousandFormat(clientProfile.getPayed()));
        textViewTips.setText(Utils.getCurrency(currency, context) +
                " " +
                Utils.getThousandFormat(clientProfile.getTips()));

        // The online badge and photo lookup use the form's clientFirestoreId, which belongs to the
        // selected client the card is opened for.
        if (clientFirestoreId.length() > 0) {

            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            firebaseFirestore.collection("clients")
                    .document(clientFirestoreId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot ds) {
                            if (ds.exists()) {
                                final FirestoreClient firestoreClient = ds.toObject(FirestoreClient.class);

                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");

                                    // A thumbnail token on the Firestore client wins; otherwise
                                    // the local thumbnail path is used if there is one.
                                    String tokenThumbnail = firestoreClient.getThumbnailToken();
                                    if (tokenThumbnail.length() > 0) {
                                        String uriThumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/client-thumbnail%2F" +
                                                firestoreClient.getId() +
                                                "?alt=media&token=" +
                                                tokenThumbnail;
                                        Picasso.get().load(uriThumbnail).into(imageFilterViewClientPhoto);
                                    } else {
                                        if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                                            Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
                                        }
                                    }

                                } else {
                                    Log.d("FS", "getFirestoreClient is null");
                                    Toast.makeText(context,
                                            context.getString(R.string.toast_error_laoding_firestore_client),
                                            Toast.LENGTH_LONG)
                                            .show();
                                }

                            } else {
                                Log.d("FS", "getFirestoreClient not exists");
                                Toast.makeText(context,
                                        context.getString(R.string.toast_error_firestore_client_not_exists),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                            Toast.makeText(context,
                                            context.getString(R.string.toast_error_laoding_firestore_client),
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
        } else {
            // Unlinked clients load only the local thumbnail and hide the online badge.
            if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Phone-based icons are dimmed to alpha 0.2 when there is no phone. Telegram stays lit if
        // a Telegram name exists, since startTelegram receives both values.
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

        alertDialogBuilder.setView(view);
        alertDialogClientMini = alertDialogBuilder.create();

        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();

        // Opens the name, comment and group editor, pre-filled from the profile. Spinner changes
        // write selectedClientGroupId directly, and OK saves all three.
        constraintLayoutClientHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(context);
                View mView = getLayoutInflater().inflate(R.layout.dialog_edit_client_name_comment_group, null);

                AppCompatEditText appCompatEditTextName = mView.findViewById(R.id.appCompatEditTextName);
                AppCompatEditText appCompatEditTextClientComment = mView.findViewById(R.id.appCompatEditTextClientComment);
                AppCompatSpinner appCompatSpinner = mView.findViewById(R.id.appCompatSpinnerClientGroup);
                AppCompatButton appCompatButtonOk = mView.findViewById(R.id.appCompatButtonOk);

                appCompatEditTextName.setText(clientProfile.getClient().getName());
                appCompatEditTextClientComment.setText(clientProfile.getClient().getComment());

                mAlertDialogBuilder.setView(mView);
                alertDialogClientNameCommentGroup = mAlertDialogBuilder.create();

                Objects.requireNonNull(alertDialogClientNameCommentGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientNameCommentGroup.show();

                selectedClientGroupId = clientProfile.getClient().getGroupId();

                List<ClientGroup> clientGroups = new ArrayList<>();
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated() && mClientsModel != null) {
                        clientGroups = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
                    } else {
                        clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                    }
                }

                // The groups are copied into an array for the spinner adapter. selection stays 0
                // when the client's group is not in the list.
                final SpinnerClientGroup[] spinnerClientGroups = new SpinnerClientGroup[clientGroups.size()];
                int selection = 0;
                for (int i = 0; i < clientGroups.size(); i++) {
                    spinnerClientGroups[i] = new SpinnerClientGroup();
                    spinnerClientGroups[i].setId(clientGroups.get(i).getId());
                    spinnerClientGroups[i].setName(clientGroups.get(i).getName());
                    spinnerClientGroups[i].setColor(clientGroups.get(i).getColor());

                    if (selectedClientGroupId == clientGroups.get(i).getId()) {
                        selection = i;
                    }
                }
                SpinnerClientGroupAdapter spinnerClientGroupAdapter = new SpinnerClientGroupAdapter(
                        context,
                        android.R.layout.simple_spinner_dropdown_item,
                        spinnerClientGroups
                );
                appCompatSpinner.setAdapter(spinnerClientGroupAdapter);
                appCompatSpinner.setSelection(selection);

                // Without a subscription the group cannot be changed, but the name and comment
                // can.
                if (mMasterModel.isSubsActive()) {
                    appCompatSpinner.setFocusable(true);
                    appCompatSpinner.setEnabled(true);
                    appCompatSpinner.setClickable(true);
                } else {
                    appCompatSpinner.setFocusable(false);
                    appCompatSpinner.setClickable(false);
                    appCompatSpinner.setEnabled(false);
                }

                appCompatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The spinner also fires once for the initial selection, which sets the
                        // client's current group again.
                        selectedClientGroupId = spinnerClientGroups[position].getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // An empty name does nothing, and the editor stays open.
                        if (appCompatEditTextName.getText() != null && appCompatEditTextName.getText().toString().trim().length() > 0) {
                            String name = appCompatEditTextName.getText().toString().trim();
                            String comment;

                            if (appCompatEditTextClientComment.getText() != null && appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                comment = appCompatEditTextClientComment.getText().toString().trim();
                            } else {
                                comment = "";
                            }

                            if (mMasterModel != null) {
                                if (mMasterModel.isDbMigrated()) {
                                    // Firestore edits need a network connection; without one only
                                    // a toast is shown.
                                    if (Utils.isNetworkAvailable(context)) {
                                        showLoading();
                                        final DocumentReference documentReference = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("clients");
                                        // Replaces the matching entry in the clients array.
                                        // arrayRemove needs a value equal to the stored element,
                                        // so the element just read is removed and a rebuilt copy
                                        // carrying name, comment and selectedClientGroupId is
                                        // added.
                                        firebaseFirestore.runTransaction(new Transaction.Function<Integer>() {
                                            @Override
                                            public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                                                ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                                int replaced = 0;

                                                if (clientsMigrated != null) {
                                                    List<ClientMigrated> clientsMigratedList = clientsMigrated.getClients();

                                                    for (int i = 0; i < clientsMigratedList.size(); i++) {
                                                        // getA() is compared with the clientToNoteId the
                                                        // card was opened for. Every match is replaced and
                                                        // counted.
                                                        if (clientsMigratedList.get(i).getA() == clientToNoteId) {

                                                            ClientMigrated clientMigratedToRemove = clientsMigratedList.get(i);

                                                            ClientMigrated clientMigratedToAdd = new ClientMigrated();
                                                            clientMigratedToAdd.setA(clientsMigratedList.get(i).getA());
                                                            clientMigratedToAdd.setB(selectedClientGroupId);
                                                            clientMigratedToAdd.setC(clientsMigratedList.get(i).getC());
                                                            clientMigratedToAdd.setD(name);
                                                            clientMigratedToAdd.setE(clientsMigratedList.get(i).getE());
                                                            clientMigratedToAdd.setF(comment);
                                                            clientMigratedToAdd.setG(clientsMigratedList.get(i).getG());
                                                            clientMigratedToAdd.setH(clientsMigratedList.get(i).getH());
                                                            clientMigratedToAdd.setI(clientsMigratedList.get(i).getI());
                                                            clientMigratedToAdd.setJ(clientsMigratedList.get(i).getJ());
                                                            clientMigratedToAdd.setK(clientsMigratedList.get(i).getK());
                                                            clientMigratedToAdd.setL(clientsMigratedList.get(i).getL());
                                                            clientMigratedToAdd.setM(clientsMigratedList.get(i).isM());

                                                            transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigratedToRemove));
                                                            transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigratedToAdd));
                                                            replaced++;
                                                        }
                                                    }
                                                }
                                                // The count is returned so that the success listener
                                                // adds statistics only for entries actually
                                                // replaced; 0 means none matched.
                                                return replaced;
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                                            @Override
                                            public void onSuccess(Integer replaced) {
                                                Log.d("FS", "Transaction success!");
                                                hideLoading();
                                                // These counters add up this edit's Firestore cost:
                                                // one read for the transaction get and two writes
                                                // for the remove and the union. That is reads +1 and
                                                // writes +2 per matched entry, counted once the
                                                // transaction commits.
                                                int last_stat_reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", last_stat_reads + replaced).apply();
                                                int last_stat_writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", last_stat_writes + 2 * replaced).apply();
                                                // The editor and the card close without reopening,
                                                // because the models update only with the next
                                                // UserModel emission.
                                                alertDialogClientNameCommentGroup.dismiss();
                                                alertDialogClientMini.dismiss();
                                                // The observer then reselects the client and
                                                // rebuilds the search list.
                                                clientChanged = true;
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.d("FS", "Transaction failure.", e);
                                                hideLoading();
                                                Toast.makeText(context,
                                                        context.getString(R.string.toast_error_edit_client),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        });

                                    } else {
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_please_turn_on_internet),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }

                                } else {
                                    // The SQLite edit takes effect at once, so the form card is
                                    // refreshed by reselecting the client and the client card is
                                    // reopened with the new values.
                                    if (SQLiteHelper.getInstance(context).editClientNameCommentGroup(sqLiteDatabase, clientToNoteId, name, comment, selectedClientGroupId)) {

                                        alertDialogClientNameCommentGroup.dismiss();
                                        alertDialogClientMini.dismiss();
                                        selectClient(clientToNoteId);
                                        startAlertDialogClientMini(clientToNoteId);

                                    } else {
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_edit_client),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            }
                        }
                    }
                });

            }
        });

        // Saloon members with a non-empty saloonId get the history across all saloon masters;
        // everyone else gets their own. A null mMasterModel ignores the tap.
        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mMasterModel.getSaloonId() != null) {
                            if (mMasterModel.getSaloonId().length() > 0) {
                                startAlertDialogAppointmentsHistorySaloon();
                            } else {
                                startAlertDialogAppointmentsHistory();
                            }
                        } else {
                            startAlertDialogAppointmentsHistory();
                        }
                    } else {
                        startAlertDialogAppointmentsHistory();
                    }
                }
            }
        });

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Utils opens the phone, SMS, messenger and social apps from the profile's stored
                // values.
                Utils.phoneCall(clientProfile.getClient().getPhoneNumber(), context);
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(clientProfile.getClient().getPhoneNumber(), context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The same template preference chooses the package in
                // sendWhatsAppRemindAppointments.
                boolean isTemplateVersion = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(clientProfile.getClient().getPhoneNumber(), context, isTemplateVersion);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startViber(clientProfile.getClient().getPhoneNumber(), "", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startTelegram(clientProfile.getClient().getPhoneNumber(), clientProfile.getClient().getTelegram(), "", context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(clientProfile.getClient().getFacebook(), "", context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(clientProfile.getClient().getInstagram(), "", context);
            }
        });

        // Opens the contacts editor, pre-filled from the profile. Without a subscription only the
        // phone field stays editable.
        textViewEditContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(context);
                View mView = getLayoutInflater().inflate(R.layout.dialog_edit_client_contacts, null);

                AppCompatEditText appCompatEditTextPhoneNumber = mView.findViewById(R.id.appCompatEditTextPhoneNumber);
                AppCompatEditText appCompatEditTextTelegram = mView.findViewById(R.id.appCompatEditTextTelegram);
                AppCompatEditText appCompatEditTextFacebook = mView.findViewById(R.id.appCompatEditTextFacebook);
                AppCompatEditText appCompatEditTextInstagram = mView.findViewById(R.id.appCompatEditTextInstagram);
                AppCompatButton appCompatButtonOk = mView.findViewById(R.id.appCompatButtonOk);

                appCompatEditTextPhoneNumber.setText(clientProfile.getClient().getPhoneNumber());
                appCompatEditTextTelegram.setText(clientProfile.getClient().getTelegram());
                appCompatEditTextFacebook.setText(clientProfile.getClient().getFacebook());
                appCompatEditTextInstagram.setText(clientProfile.getClient().getInstagram());

                mAlertDialogBuilder.setView(mView);
                alertDialogClientContacts = mAlertDialogBuilder.create();

                Objects.requireNonNull(alertDialogClientContacts.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientContacts.show();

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
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // All four texts must be non-null for the save to run; otherwise OK does
                        // nothing.
                        if (appCompatEditTextPhoneNumber.getText() != null && appCompatEditTextTelegram.getText() != null && appCompatEditTextFacebook.getText() != null && appCompatEditTextInstagram.getText() != null) {
                            String phoneNumber = "";
                            String telegram = "";
                            String facebook = "";
                            String instagram = "";

                            // The phone loses quotes, dashes and spaces, the other three lose only
                            // single quotes, and blank fields are saved as empty strings.
                            if (appCompatEditTextPhoneNumber.getText() != null && appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                                phoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "").replace("-", "").replace(" ", "");
                            }

                            if (appCompatEditTextTelegram.getText().toString().trim().length() > 0) {
                                telegram = appCompatEditTextTelegram.getText().toString().trim().replace("'", "");
                            }

                            if (appCompatEditTextFacebook.getText().toString().trim().length() > 0) {
                                facebook = appCompatEditTextFacebook.getText().toString().trim().replace("'", "");
                            }

                            if (appCompatEditTextInstagram.getText().toString().trim().length() > 0) {
                                instagram = appCompatEditTextInstagram.getText().toString().trim().replace("'", "");
                            }

                            if (mMasterModel != null) {
                                if (mMasterModel.isDbMigrated()) {
                                    if (Utils.isNetworkAvailable(context)) {
                                        showLoading();
                                        final DocumentReference documentReference = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("clients");
                                        final String finalPhoneNumber = phoneNumber;
                                        final String finalTelegram = telegram;
                                        final String finalFacebook = facebook;
                                        final String finalInstagram = instagram;
                                        // Same remove-and-add replacement as the name editor. The
                                        // rebuilt entry carries the new phone, Telegram, Facebook
                                        // and Instagram values and copies every other stored
                                        // value.
                                        firebaseFirestore.runTransaction(new Transaction.Function<Integer>() {
                                            @Override
                                            public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                                                ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                                int replaced = 0;

                                                if (clientsMigrated != null) {
                                                    List<ClientMigrated> clientsMigratedList = clientsMigrated.getClients();

                                                    for (int i = 0; i < clientsMigratedList.size(); i++) {
                                                        if (clientsMigratedList.get(i).getA() == clientToNoteId) {

                                                            ClientMigrated clientMigratedToRemove = clientsMigratedList.get(i);

                                                            ClientMigrated clientMigratedToAdd = new ClientMigrated();
                                                            clientMigratedToAdd.setA(clientsMigratedList.get(i).getA());
                                                            clientMigratedToAdd.setB(clientsMigratedList.get(i).getB());
                                                            clientMigratedToAdd.setC(clientsMigratedList.get(i).getC());
                                                            clientMigratedToAdd.setD(clientsMigratedList.get(i).getD());
                                                            clientMigratedToAdd.setE(finalPhoneNumber);
                                                            clientMigratedToAdd.setF(clientsMigratedList.get(i).getF());
                                                            clientMigratedToAdd.setG(finalInstagram);
                                                            clientMigratedToAdd.setH(finalFacebook);
                                                            clientMigratedToAdd.setI(finalTelegram);
                                                            clientMigratedToAdd.setJ(clientsMigratedList.get(i).getJ());
                                                            clientMigratedToAdd.setK(clientsMigratedList.get(i).getK());
                                                            clientMigratedToAdd.setL(clientsMigratedList.get(i).getL());
                                                            clientMigratedToAdd.setM(clientsMigratedList.get(i).isM());

                                                            transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigratedToRemove));
                                                            transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigratedToAdd));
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
                                                int last_stat_reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", last_stat_reads + replaced).apply();
                                                int last_stat_writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", last_stat_writes + 2 * replaced).apply();
                                                // Closes both dialogs; clientChanged refreshes the
                                                // form after the next emission.
                                                alertDialogClientContacts.dismiss();
                                                alertDialogClientMini.dismiss();
                                                clientChanged = true;
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.d("FS", "Transaction failure.", e);
                                                hideLoading();
                                                Toast.makeText(context,
                                                        context.getString(R.string.toast_error_edit_client),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        });

                                    } else {
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_please_turn_on_internet),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }

                                } else {
                                    // The SQLite edit takes effect at once, so only the client
                                    // card is reopened. The form card shows no contacts and needs
                                    // no refresh.
                                    if (SQLiteHelper.getInstance(context).editClientContacts(sqLiteDatabase, clientToNoteId, phoneNumber, telegram, facebook, instagram)) {

                                        alertDialogClientContacts.dismiss();
                                        alertDialogClientMini.dismiss();
                                        startAlertDialogClientMini(clientToNoteId);

                                    } else {
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_edit_client),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });

        // Closes only the card; the form underneath stays as it was.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogClientMini.dismiss();
            }
        });

    }

    /**
     * Lists the selected client's appointments, newest first, with photo and comment shortcuts and
     * a remind-all action. Migrated mode needs the notes, photos and services models, and falls
     * back to SQLite when any of them is missing.
     */
    private void startAlertDialogAppointmentsHistory() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_appointments_mini, null);
        TextView textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);
        TextView textViewRemindAll = view.findViewById(R.id.textViewRemindAboutAllAppointments);
        RecyclerView recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        // Stays empty when mMasterModel is null, which shows the no-appointments text.
        List<Appointment> appointments = new ArrayList<>();

        if (mMasterModel != null) {

            if (mMasterModel.isDbMigrated()) {

                if (mNotesModel != null && mPhotosModel != null && mServicesModel != null) {
                    appointments = MigratedHelper.getAppointmentsHistory(
                            selectedClientId,
                            mNotesModel.getMonthNotesMigrated(),
                            mPhotosModel.getPhotosMigrated().getPhotos(),
                            mServicesModel.getServicesMigrated().getSelectedServices(),
                            mServicesModel.getServicesMigrated().getServices()
                    );
                } else {
                    appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(selectedClientId);
                }
            } else {
                appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(selectedClientId);
            }
        }

        // Long.compare(o2, o1) sorts in descending order: timestamps 300, 100, 200 come out as
        // 300, 200, 100.
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
            }
        });

        // With no appointments, remind-all becomes INVISIBLE instead of GONE, which keeps the
        // layout in place.
        if (appointments.size() == 0) {
            textViewNoAppointments.setVisibility(View.VISIBLE);
            textViewRemindAll.setVisibility(View.INVISIBLE);
        } else {
            textViewNoAppointments.setVisibility(View.GONE);
            textViewRemindAll.setVisibility(View.VISIBLE);
        }

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        AppointmentAdapter appointmentAdapter = new AppointmentAdapter(appointments, currency);
        recyclerViewAppointments.setAdapter(appointmentAdapter);

        builder.setView(view);

        alertDialogAppointmentsMini = builder.create();
        Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAppointmentsMini.show();

        appointmentAdapter.setOnPhotoAppointmentsHistoryClickListener(new AppointmentAdapter.OnPhotoAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoAppointmentsHistoryClick(List<Photo> photos) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Photos always open at the first one.
                startAlertPhoto(0, photos);
            }
        });

        appointmentAdapter.setOnCommentAppointmentsHistoryClickListener(new AppointmentAdapter.OnCommentAppointmentsHistoryClickListener() {
            @Override
            public void onCommentAppointmentsHistoryClickListener(String comment) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Viewing a past comment needs an active subscription. Without one, this list and
                // the client card close with the dialog, and the subscription screen is requested.
                if (mMasterModel != null) {

                    if (!mMasterModel.isLoading()) {

                        if (mMasterModel.isSubsActive()) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                            TextView textViewComment = view.findViewById(R.id.textViewComment);
                            textViewComment.setText(comment);

                            builder.setView(view);

                            alertDialogComment = builder.create();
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
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                }
            }
        });

        // A final copy is needed because the anonymous listener can capture only effectively final
        // locals, and appointments is reassigned above.
        final List<Appointment> finalAppointments = appointments;
        textViewRemindAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (mMasterModel != null) {

                    if (!mMasterModel.isLoading()) {

                        if (mMasterModel.isSubsActive()) {

                            // sendRemind sorts this list oldest first before building the message.
                            sendRemind(finalAppointments);

                        } else {
                            alertDialogAppointmentsMini.dismiss();
                            alertDialogClientMini.dismiss();
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogAppointmentsMini.dismiss();
            }
        });
    }

    /**
     * Shows the client's appointments with every master of the saloon. With notes, services and
     * photos cached for as many masters as the saloon has, it builds the list at once; otherwise
     * it fetches what is missing, appends it to mSaloonMastersEntityModel and republishes the
     * model. The list fills in when the fetches finish, after the dialog is shown.
     */
    private void startAlertDialogAppointmentsHistorySaloon() {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);

        TextView textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);
        RecyclerView recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        SaloonAppointmentAdapter saloonAppointmentAdapter = new SaloonAppointmentAdapter(currency);
        recyclerViewAppointments.setAdapter(saloonAppointmentAdapter);

        // Completeness is judged by entry counts: at least one entry per saloon master in all
        // three lists.
        if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size()
                && mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()
                && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

            List<SaloonAppointment> saloonAppointmentList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
            saloonAppointmentList.sort(new Comparator<SaloonAppointment>() {
                @Override
                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                }
            });
            if (saloonAppointmentList.size() == 0) {
                textViewNoAppointments.setVisibility(View.VISIBLE);
                recyclerViewAppointments.setVisibility(View.GONE);
            } else {
                textViewNoAppointments.setVisibility(View.GONE);
                recyclerViewAppointments.setVisibility(View.VISIBLE);
            }
            saloonAppointmentAdapter.setAppointments(saloonAppointmentList);
        } else {
            // Finds, by id, the masters with no cached notes entry.
            List<String> noAppointmentsMasterId = new ArrayList<>();
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean hasNotes = false;
                for (int i1 = 0; i1 < mSaloonMastersEntityModel.getMonthNotes().size(); i1++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(i1).getMasterId())) {
                        hasNotes = true;
                    }
                }
                if (!hasNotes) {
                    noAppointmentsMasterId.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }
            // One collection-group query over every notes subcollection, filtered by masterId. The
            // field reads is set to 1 to count the query itself.
            if (noAppointmentsMasterId.size() > 0) {
                reads = 1;
                firebaseFirestore.collectionGroup("notes")
                        .whereIn("masterId", noAppointmentsMasterId)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                // An empty result is handled like any other: each requested master
                                // still gets an entry, with an empty notes list.
                                if (task.isSuccessful()) {
                                    // An empty result is handled like any other: each requested
                                    // master then gets an entry with an empty list of notes.
                                    if (task.getResult() != null) {
                                        List<SaloonMasterNotes> saloonMastersNotesList = new ArrayList<>();
                                        List<MonthNotesMigrated> monthNotesList = new ArrayList<>();
                                        // This local reads hides the field, so the document count
                                        // reaches the field through AddNoteDialogFragment.this.
                                        // Example: 4 documents add 1 + 4 = 5 to the stored
                                        // counter.
                                        int reads = 0;
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            MonthNotesMigrated monthNotesMigrated = document.toObject(MonthNotesMigrated.class);
                                            // Documents without masterId or notes are counted as
                                            // reads but skipped.
                                            if(monthNotesMigrated.getMasterId() != null && monthNotesMigrated.getNotes() != null) {
                                                monthNotesList.add(monthNotesMigrated);
                                            }
                                            reads += 1;
                                        }
                                        // Builds one SaloonMasterNotes per requested master, with
                                        // the name from the saloon list and its months from the
                                        // result.
                                        for (int i = 0; i < noAppointmentsMasterId.size(); i++) {
                                            String masterName = "";
                                            for (int i1 = 0; i1 < mSaloonMastersModel.getSaloonMasters().size(); i1++) {
                                                if (mSaloonMastersModel.getSaloonMasters().get(i1).getId().equals(noAppointmentsMasterId.get(i))) {
                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i1).getName();
                                                }
                                            }
                                            List<MonthNotesMigrated> monthNotesList2 = new ArrayList<>();
                                            for (int i2 = 0; i2 < monthNotesList.size(); i2++) {
                                                if (monthNotesList.get(i2).getMasterId().equals(noAppointmentsMasterId.get(i))) {
                                                    monthNotesList2.add(monthNotesList.get(i2));
                                                }
                                            }
                                            saloonMastersNotesList.add(new SaloonMasterNotes(noAppointmentsMasterId.get(i), masterName, monthNotesList2));
                                        }
                                        // The fetched entries are appended to the cached list and
                                        // the model is republished through the activity ViewModel,
                                        // so the next opening skips this fetch.
                                        List<SaloonMasterNotes> saloonMasterNotesList1 = mSaloonMastersEntityModel.getMonthNotes();
                                        saloonMasterNotesList1.addAll(saloonMastersNotesList);
                                        mSaloonMastersEntityModel.setMonthNotes(saloonMasterNotesList1);
                                        sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                        AddNoteDialogFragment.this.reads += reads;
                                        int readsTemp = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        readsTemp += AddNoteDialogFragment.this.reads;
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", readsTemp).apply();

                                        // With the notes complete, the same count test is applied
                                        // to services and photos.
                                        if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                                            List<SaloonAppointment> saloonAppointmentList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                            saloonAppointmentList.sort(new Comparator<SaloonAppointment>() {
                                                @Override
                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                }
                                            });
                                            if (saloonAppointmentList.size() == 0) {
                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                recyclerViewAppointments.setVisibility(View.GONE);
                                            } else {
                                                textViewNoAppointments.setVisibility(View.GONE);
                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                            }
                                            saloonAppointmentAdapter.setAppointments(saloonAppointmentList);
                                        } else {
                                            List<String> masterIdServices = new ArrayList<>();
                                            // Only the services list is checked by id; the photos
                                            // come from the same query.
                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                boolean hasServices = false;
                                                for (int i1 = 0; i1 < mSaloonMastersEntityModel.getServices().size(); i1++) {
                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(i1).getMasterId())) {
                                                        hasServices = true;
                                                    }
                                                }
                                                if (!hasServices) {
                                                    masterIdServices.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                }
                                            }
                                            // Reset to 1 for the second query; the first query's
                                            // total is already stored.
                                            AddNoteDialogFragment.this.reads = 1;
                                            List<String> typesServicesAndPhotos = new ArrayList<>();
                                            typesServicesAndPhotos.add("services");
                                            typesServicesAndPhotos.add("photos");

                                            // When every master already has a services entry, the
                                            // adapter's showHistory builds the list from the cache
                                            // without a second query.
                                            if (masterIdServices.isEmpty()) saloonAppointmentAdapter.showHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                                            else firebaseFirestore.collectionGroup("database")
                                                    .whereIn("masterId", masterIdServices)
                                                    .whereIn("type", typesServicesAndPhotos)
                                                    .get()
                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                            if (task.isSuccessful()) {
                                                                // An empty result shows the error toast and appends
                                                                // nothing.
                                                                if (!task.getResult().isEmpty()) {
                                                                    List<SaloonMasterServices> saloonMastersServicesList = new ArrayList<>();
                                                                    List<SaloonMasterPhotos> saloonMastersPhotosList = new ArrayList<>();
                                                                    int masterIdServicesReads = 0;
                                                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                                                        // One query returns both document types. The type
                                                                        // field picks the model each document maps to, and
                                                                        // documents missing the required lists are skipped.
                                                                        String type = document.getString("type");
                                                                        if (type != null) {
                                                                            if (type.equals("services")) {
                                                                                ServicesMigrated services = document.toObject(ServicesMigrated.class);
                                                                                if (services.getMasterId() != null && services.getServices() != null && services.getSelectedServices() != null) {
                                                                                    String masterName = "";
                                                                                    for (int i2 = 0; i2 < mSaloonMastersModel.getSaloonMasters().size(); i2++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i2).getId().equals(services.getMasterId())) {
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i2).getName();
                                                                                        }
                                                                                    }
                                                                                    saloonMastersServicesList.add(new SaloonMasterServices(services.getMasterId(), masterName, services.getServices(), services.getSelectedServices()));
                                                                                }
                                                                            } else if (type.equals("photos")) {
                                                                                PhotosMigrated photos = document.toObject(PhotosMigrated.class);
                                                                                if (photos.getMasterId() != null && photos.getPhotos() != null) {
                                                                                    String masterName = "";
                                                                                    for (int i2 = 0; i2 < mSaloonMastersModel.getSaloonMasters().size(); i2++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i2).getId().equals(photos.getMasterId())) {
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i2).getName();
                                                                                        }
                                                                                    }
                                                                                    saloonMastersPhotosList.add(new SaloonMasterPhotos(photos.getMasterId(), masterName, photos.getPhotos()));
                                                                                }
                                                                            }
                                                                        }
                                                                        masterIdServicesReads += 1;
                                                                    }
                                                                    // Services and photos are appended to the cache and
                                                                    // republished together.
                                                                    List<SaloonMasterServices> saloonMasterServicesList1 = mSaloonMastersEntityModel.getServices();
                                                                    saloonMasterServicesList1.addAll(saloonMastersServicesList);
                                                                    mSaloonMastersEntityModel.setServices(saloonMasterServicesList1);

                                                                    List<SaloonMasterPhotos> saloonMasterPhotosList1 = mSaloonMastersEntityModel.getPhotos();
                                                                    saloonMasterPhotosList1.addAll(saloonMastersPhotosList);
                                                                    mSaloonMastersEntityModel.setPhotos(saloonMasterPhotosList1);
                                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                    // The stored counter gains 1 for the query plus one
                                                                    // per returned document.
                                                                    AddNoteDialogFragment.this.reads += masterIdServicesReads;
                                                                    int readsTemp = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                    readsTemp += AddNoteDialogFragment.this.reads;
                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", readsTemp).apply();
                                                                    // The list is built only now, after both caches are
                                                                    // filled.
                                                                    List<SaloonAppointment> saloonAppointmentList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                                                    saloonAppointmentList.sort(new Comparator<SaloonAppointment>() {
                                                                        @Override
                                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                                        }
                                                                    });
                                                                    if (saloonAppointmentList.size() == 0) {
                                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                                    } else {
                                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                    }
                                                                    saloonAppointmentAdapter.setAppointments(saloonAppointmentList);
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
            } else if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()
                    && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                // Every master has a notes entry by id although the count test failed; complete
                // services and photos let the list be built at once.
                List<SaloonAppointment> saloonAppointmentList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                saloonAppointmentList.sort(new Comparator<SaloonAppointment>() {
                    @Override
                    public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                        return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                    }
                });
                if (saloonAppointmentList.size() == 0) {
                    textViewNoAppointments.setVisibility(View.VISIBLE);
                    recyclerViewAppointments.setVisibility(View.GONE);
                } else {
                    textViewNoAppointments.setVisibility(View.GONE);
                    recyclerViewAppointments.setVisibility(View.VISIBLE);
                }
                saloonAppointmentAdapter.setAppointments(saloonAppointmentList);
            } else {
                // Notes are complete here, so only masters missing a services entry are fetched.
                List<String> masterIdServices = new ArrayList<>();
                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                    boolean hasServices = false;
                    for (int i1 = 0; i1 < mSaloonMastersEntityModel.getServices().size(); i1++) {
                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(i1).getMasterId())) {
                            hasServices = true;
                        }
                    }
                    if (!hasServices) {
                        masterIdServices.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                    }
                }
                // With no master missing services, the adapter builds the list from the cache.
                if (masterIdServices.isEmpty()) {
                    saloonAppointmentAdapter.showHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                } else {
                // Counts this query as one read before the documents are added.
                reads = 1;
                List<String> typesServicesAndPhotos = new ArrayList<>();
                typesServicesAndPhotos.add("services");
                typesServicesAndPhotos.add("photos");

                firebaseFirestore.collectionGroup("database")
                        .whereIn("masterId", masterIdServices)
                        .whereIn("type", typesServicesAndPhotos)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (!task.getResult().isEmpty()) {
                                        List<SaloonMasterServices> saloonMastersServicesList = new ArrayList<>();
                                        List<SaloonMasterPhotos> saloonMastersPhotosList = new ArrayList<>();
                                        int masterIdServicesReads = 0;
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            String type = document.getString("type");
                                            if (type != null) {
                                                if (type.equals("services")) {
                                                    ServicesMigrated services = document.toObject(ServicesMigrated.class);
                                                    if (services.getMasterId() != null && services.getServices() != null && services.getSelectedServices() != null) {
                                                        String masterName = "";
                                                        for (int i2 = 0; i2 < mSaloonMastersModel.getSaloonMasters().size(); i2++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(i2).getId().equals(services.getMasterId())) {
                                                                masterName = mSaloonMastersModel.getSaloonMasters().get(i2).getName();
                                                            }
                                                        }
                                                        saloonMastersServicesList.add(new SaloonMasterServices(services.getMasterId(), masterName, services.getServices(), services.getSelectedServices()));
                                                    }
                                                } else if (type.equals("photos")) {
                                                    PhotosMigrated photos = document.toObject(PhotosMigrated.class);
                                                    if (photos.getMasterId() != null && photos.getPhotos() != null) {
                                                        String masterName = "";
                                                        for (int i2 = 0; i2 < mSaloonMastersModel.getSaloonMasters().size(); i2++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(i2).getId().equals(photos.getMasterId())) {
                                                                masterName = mSaloonMastersModel.getSaloonMasters().get(i2).getName();
                                                            }
                                                        }
                                                        saloonMastersPhotosList.add(new SaloonMasterPhotos(photos.getMasterId(), masterName, photos.getPhotos()));
                                                    }
                                                }
                                            }
                                            masterIdServicesReads += 1;
                                        }
                                        List<SaloonMasterServices> saloonMasterServicesList1 = mSaloonMastersEntityModel.getServices();
                                        saloonMasterServicesList1.addAll(saloonMastersServicesList);
                                        mSaloonMastersEntityModel.setServices(saloonMasterServicesList1);

                                        List<SaloonMasterPhotos> saloonMasterPhotosList1 = mSaloonMastersEntityModel.getPhotos();
                                        saloonMasterPhotosList1.addAll(saloonMastersPhotosList);
                                        mSaloonMastersEntityModel.setPhotos(saloonMasterPhotosList1);
                                        sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                        AddNoteDialogFragment.this.reads += masterIdServicesReads;
                                        int readsTemp = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        readsTemp += AddNoteDialogFragment.this.reads;
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", readsTemp).apply();
                                        List<SaloonAppointment> saloonAppointmentList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                        saloonAppointmentList.sort(new Comparator<SaloonAppointment>() {
                                            @Override
                                            public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                            }
                                        });
                                        if (saloonAppointmentList.size() == 0) {
                                            textViewNoAppointments.setVisibility(View.VISIBLE);
                                            recyclerViewAppointments.setVisibility(View.GONE);
                                        } else {
                                            textViewNoAppointments.setVisibility(View.GONE);
                                            recyclerViewAppointments.setVisibility(View.VISIBLE);
                                        }
                                        saloonAppointmentAdapter.setAppointments(saloonAppointmentList);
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

        // The dialog is shown right after any query starts; the callbacks fill its views later.
        build.setView(view);
        alertDialogAppointmentsMiniSaloon = build.create();
        Objects.requireNonNull(alertDialogAppointmentsMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAppointmentsMiniSaloon.show();

        // Saloon comments open without the subscription check used in the personal history.
        saloonAppointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onCommentClick(String comment) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                AlertDialog.Builder build = new AlertDialog.Builder(context);
                View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);

                TextView textViewComment = view.findViewById(R.id.textViewComment);
                textViewComment.setText(comment);

                build.setView(view);
                alertDialogCommentSaloon = build.create();
                Objects.requireNonNull(alertDialogCommentSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogCommentSaloon.show();
            }
        });
        saloonAppointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoClick(List<Photo> photos) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertPhoto(0, photos);
            }
        });
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogAppointmentsMiniSaloon.dismiss();
            }
        });
    }

    /**
     * Builds one reminder text listing the client's future appointments and offers six channels to
     * send it. Icons for channels without contact data are dimmed, and every button sends the same
     * text or shows a toast when nothing lies in the future.
     */
    private void sendRemind(List<Appointment> appointments) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialogRemindAppointments = getLayoutInflater().inflate(R.layout.dialog_remind_about_all_appointments, null);

        ImageFilterView imageFilterViewViber = dialogRemindAppointments.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = dialogRemindAppointments.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = dialogRemindAppointments.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = dialogRemindAppointments.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewWhatsApp = dialogRemindAppointments.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewSMS = dialogRemindAppointments.findViewById(R.id.imageFilterViewSMS);

        ClientProfile clientProfile = new ClientProfile();

        if (mMasterModel != null) {
            if (!mMasterModel.isDbMigrated()) {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(selectedClientId);
            } else if (mClientsModel == null || mNotesModel == null) {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(selectedClientId);
            } else {
                // The profile comes from SQLite unless both the migrated clients and notes models
                // are loaded.
                clientProfile = MigratedHelper.getClientProfile(selectedClientId, mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups(), mNotesModel.getMonthNotesMigrated());
            }
        }

        // No phone, becomes inactive
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewViber.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
        } else {
            imageFilterViewViber.setAlpha(1f);
            imageFilterViewWhatsApp.setAlpha(1f);
            imageFilterViewSMS.setAlpha(1f);
        }

        // No Telegram, becomes inactive
        if (clientProfile.getClient().getTelegram().length() == 0) {
            imageFilterViewTelegram.setAlpha(0.2f);
        } else {
            imageFilterViewTelegram.setAlpha(1f);
        }

        // No Facebook, becomes inactive
        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1f);
        }

        // No Instagram, becomes inactive
        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1f);
        }

        // Start of the current day in seconds. Only appointments with a later timestamp are
        // listed.
        long currentTimestamp = Utils.getStartOfDayFromTimestamp(System.currentTimeMillis() / 1000);

        // Sorted oldest first so the message reads in date order. The sort works in place on the
        // caller's list.
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                return Long.compare(o1.getTimestamp(), o2.getTimestamp());
            }
        });

        StringBuilder appointmentsInFuture = new StringBuilder();

        for (int i = 0; i < appointments.size(); i++) {
            if (appointments.get(i).getTimestamp() > currentTimestamp) {
                // Each line is the date, the R.string.on word and the time, ending with a newline.
                appointmentsInFuture
                        .append(Utils.getDateFromTimestamp(appointments.get(i).getTimestamp()))
                        .append(" ")
                        .append(context.getString(R.string.on))
                        .append(" ")
                        .append(appointments.get(i).getTime())
                        .append("\n");
            }
        }

        // remindTemplate is empty exactly when no appointment qualified, and every channel button
        // tests this.
        String remindTemplate = appointmentsInFuture.toString();
        String textReminder = context.getString(R.string.remind_you_about_all_your_appointments)
                + "\n"
                + remindTemplate;

        // Final copy so the listeners can capture the profile, which is reassigned above.
        ClientProfile finalClientProfile = clientProfile;
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    // The number and the full text go to Utils.startViber.
                    Utils.startViber(finalClientProfile.getClient().getPhoneNumber(), textReminder, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    Utils.startTelegram(finalClientProfile.getClient().getPhoneNumber(), finalClientProfile.getClient().getTelegram(), textReminder, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    Utils.startFacebook(finalClientProfile.getClient().getFacebook(), textReminder, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    Utils.startInstagram(finalClientProfile.getClient().getInstagram(), textReminder, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    // WhatsApp and SMS go through the local helpers below instead of Utils.
                    sendWhatsAppRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), textReminder);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    sendSMSRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), textReminder);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setView(dialogRemindAppointments);

        final AlertDialog alertDialog = builder.create();
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        // Kept in a field like the other sub-dialogs.
        alertDialogAnyRemind = alertDialog;
    }

    /**
     * Opens a WhatsApp send link with the number and text, aimed at the business or standard app
     * by the template preference. If starting fails, it retries with the package set to "" and
     * then to null, and shows a toast if all three attempts fail.
     */
    private void sendWhatsAppRemindAppointments(String phoneNumber, String textSend) {
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + textSend;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // The same preference decides both the target package and which not-installed message is
        // shown.
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            i.setPackage("com.whatsapp.w4b");
        } else {
            i.setPackage("com.whatsapp");
        }

        // An empty phone number stops before any intent is started.
        if (phoneNumber.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(i);
                } else {
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        try {
                            // The second and third attempts change only the package, so the same
                            // link is retried with less restriction each time.
                            i.setPackage("");
                            context.startActivity(i);
                        } catch (Exception exception) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exception1) {
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else {
                if (Utils.isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(i);
                } else {
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        try {
                            i.setPackage("");
                            context.startActivity(i);
                        } catch (Exception exception) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exception1) {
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

    private void sendSMSRemindAppointments(String phoneNumber, String textSend) {
        // Builds an sms: URI for the number; the text goes in the sms_body extra.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
        i.putExtra("sms_body", textSend);

        // An empty number shows a toast instead of opening a messaging app.
        if (phoneNumber.length() > 0) {
            context.startActivity(i);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the photos in a ViewPager2 with the neighbouring pages visible at the sides. A tap
     * opens the tapped photo full screen with StfalconImageViewer.
     */
    private void startAlertPhoto(int position, List<Photo> photos) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialog = getLayoutInflater().inflate(R.layout.dialog_photo, null);

        ViewPager2 viewPager2Photo = dialog.findViewById(R.id.viewPagerPhoto);

        PhotoViewPagerAdapter adapter = new PhotoViewPagerAdapter(photos);
        viewPager2Photo.setAdapter(adapter);
        // Two offscreen pages plus disabled clipping let the neighbouring pages be drawn in the
        // padding.
        viewPager2Photo.setOffscreenPageLimit(2);
        viewPager2Photo.setClipToPadding(false);
        viewPager2Photo.setClipChildren(false);
        // The first child of ViewPager2 is its internal RecyclerView; its overscroll glow is
        // turned off.
        viewPager2Photo.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // MarginPageTransformer adds 30 pixels between pages.
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // The centred page (position 0) gets scale 0.8 + 1 * 0.2 = 1.0, a page one step
                // away gets 0.8, and a page halfway gets 0.9.
                page.setScaleY(0.8f + (1 - Math.abs(position)) * 0.2f);
            }
        });

        viewPager2Photo.setPageTransformer(compositePageTransformer);
        // false jumps to the start page without a scroll animation.
        viewPager2Photo.setCurrentItem(position, false);

        builder.setView(dialog);

        final AlertDialog alertDialog = builder.create();
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        alertDialogPhoto = alertDialog;

        adapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String name) {
                // Only the tapped photo is passed, as a one-item list, so the viewer cannot swipe
                // to the others.
                new StfalconImageViewer.Builder<>(getContext(), Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/note-photo%2F" + name), new ImageLoader<String>() {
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
     * Tells the user that signing in is required; its only button closes it.
     */
    private void startAlertAuthRequired() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialog = getLayoutInflater().inflate(R.layout.dialog_auth_required, null);

        AppCompatButton appCompatButtonOk = dialog.findViewById(R.id.appCompatButtonOk);

        builder.setView(dialog);

        final AlertDialog alertDialog = builder.create();
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        alertDialogAuthRequired = alertDialog;

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogAuthRequired.dismiss();
            }
        });
    }

    /**
     * Opens the finance editor. With an active subscription and
     * sp_finance_sum_income_from_services on, income is preset to the sum of the positive prices
     * of the selected services, replacing any earlier figure. OK parses the three fields, an empty
     * field meaning 0.
     */
    private void startAlertDialogAddFinance() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialog = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        AppCompatEditText appCompatEditTextIncome = dialog.findViewById(R.id.appCompatEditTextIncome);
        AppCompatEditText appCompatEditTextTips = dialog.findViewById(R.id.appCompatEditTextTips);
        AppCompatEditText appCompatEditTextExpenses = dialog.findViewById(R.id.appCompatEditTextExpenses);

        TextView textViewIncomeDescription = dialog.findViewById(R.id.textViewIncomeDescription);

        AppCompatButton appCompatButtonOk = dialog.findViewById(R.id.appCompatButtonOk);

        if (mMasterModel != null) {
            if (mMasterModel.isSubsActive() && sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true)) {
                int sum = 0;
                // Going through the services and add money if they exist
                for (int i = 0; i < selectedServices.size(); i++) {
                    // Example: prices 30, 0 and 25 give 55, and the income description shows
                    // because at least one price was positive.
                    if (selectedServices.get(i).getPrice() > 0) {
                        sum += selectedServices.get(i).getPrice();
                        textViewIncomeDescription.setVisibility(View.VISIBLE);
                    }
                }
                // There is a sum, we write it to the income
                if (sum > 0) {
                    // A sum of 0 keeps whatever income was entered before.
                    income = sum;
                }
            }
        }
        // Zero values are shown as empty fields.
        appCompatEditTextIncome.setText(income > 0 ? String.valueOf(income) : "");
        appCompatEditTextTips.setText(tips > 0 ? String.valueOf(tips) : "");
        appCompatEditTextExpenses.setText(expenses > 0 ? String.valueOf(expenses) : "");

        builder.setView(dialog);

        final AlertDialog alertDialog = builder.create();
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        alertDialogAddFinance = alertDialog;

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appCompatEditTextIncome.getText() != null) {
                    if (appCompatEditTextIncome.getText().toString().trim().length() > 0) {
                        // Integer.parseInt expects digits only; the input fields supply the text
                        // as typed.
                        income = Integer.parseInt(appCompatEditTextIncome.getText().toString().trim());
                    } else {
                        income = 0;
                    }
                }
                if (appCompatEditTextTips.getText() != null) {
                    if (appCompatEditTextTips.getText().toString().trim().length() > 0) {
                        tips = Integer.parseInt(appCompatEditTextTips.getText().toString().trim());
                    } else {
                        tips = 0;
                    }
                }
                if (appCompatEditTextExpenses.getText() != null) {
                    if (appCompatEditTextExpenses.getText().toString().trim().length() > 0) {
                        expenses = Integer.parseInt(appCompatEditTextExpenses.getText().toString().trim());
                    } else {
                        expenses = 0;
                    }
                }
                // The values stay in fields until the note is saved; closing without OK keeps the
                // previous figures.
                alertDialogAddFinance.dismiss();
            }
        });
    }

    /**
     * Shows past note comments for the selected client. Saloon members get comments across all
     * masters, after fetching notes for masters missing from the cache; others read their own
     * notes from the model or SQLite.
     */
    private void startAlertCommentHistory() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);
        final RecyclerView dialogRecyclerViewCommentHistory = dialogView.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton dialogAppCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        if (mMasterModel != null) {

            if (mMasterModel.isDbMigrated()) {

                if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0) {

                    dialogRecyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    // The adapter starts empty, so the comments appear when the fetch, or the
                    // cache read below, completes.
                    saloonCommentAdapter = new SaloonCommentAdapter(new ArrayList<>());
                    dialogRecyclerViewCommentHistory.setAdapter(saloonCommentAdapter);

                    // Only the count decides here: fewer cached entries than masters triggers a
                    // fetch for the masters whose ids are absent.
                    if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()) {

                        // Collect the saloon masters whose notes are not cached yet
                        List<String> masterIdsToGetNotes = new ArrayList<>();

                        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {

                            boolean containsMaster = false;

                            for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {

                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                                    containsMaster = true;
                                }
                            }

                            if (!containsMaster) {
                                masterIdsToGetNotes.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                            }
                        }

                        // Counts the query itself as one read. In this callback reads refers to
                        // the field, because no local of that name is declared.
                        reads = 1;
                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", masterIdsToGetNotes)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(Task<QuerySnapshot> task) {

                                        if (task.isSuccessful()) {

                                            // An empty result is handled like any other: each
                                            // requested master then gets an entry with an empty
                                            // list of notes.
                                            if (task.getResult() != null) {

                                                // Every requested master gets an entry, with an
                                                // empty notes list when the query found none.
                                                List<SaloonMasterNotes> saloonMasterNotes = new ArrayList<>();

                                                List<MonthNotesMigrated> monthNotesMigrated = new ArrayList<>();

                                                int readDocuments = 0;
                                                for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {

                                                    MonthNotesMigrated monthNotes = documentSnapshot.toObject(MonthNotesMigrated.class);

                                                    if (monthNotes.getMasterId() != null && monthNotes.getNotes() != null) {
                                                        monthNotesMigrated.add(monthNotes);
                                                    }
                                                    readDocuments++;
                                                }

                                                for (int i = 0; i < masterIdsToGetNotes.size(); i++) {

                                                    String masterName = "";
                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {

                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIdsToGetNotes.get(i))) {
                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                        }
                                                    }

                                                    List<MonthNotesMigrated> monthNotes = new ArrayList<>();

                                                    for (int j = 0; j < monthNotesMigrated.size(); j++) {
                                                        if (monthNotesMigrated.get(j).getMasterId().equals(masterIdsToGetNotes.get(i))) {
                                                            monthNotes.add(monthNotesMigrated.get(j));
                                                        }
                                                    }
                                                    saloonMasterNotes.add(new SaloonMasterNotes(masterIdsToGetNotes.get(i), masterName, monthNotes));
                                                }

                                                // The fetched entries are appended to the cache and
                                                // republished, so the next opening reads them
                                                // without a query.
                                                List<SaloonMasterNotes> mergedMasterNotes = mSaloonMastersEntityModel.getMonthNotes();
                                                mergedMasterNotes.addAll(saloonMasterNotes);
                                                mSaloonMastersEntityModel.setMonthNotes(mergedMasterNotes);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                // Example: 3 documents give reads 1 + 3 = 4, which
                                                // is added to the stored total.
                                                reads += readDocuments;
                                                int localReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit()
                                                        .putInt("sp_master_last_stat_reads", reads + localReads)
                                                        .apply();

                                                saloonComments = MigratedHelper.getSaloonCommentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                                                saloonCommentAdapter.setComments(saloonComments);
                                            } else {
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

                        // With the cache complete, the comments are built without any query.
                        saloonComments = MigratedHelper.getSaloonCommentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                        saloonCommentAdapter.setComments(saloonComments);
                    }

                } else {

                    // Own comments come from the cached month notes in Firestore mode and from
                    // SQLite otherwise.
                    comments = MigratedHelper.getCommentsHistory(selectedClientId, mNotesModel.getMonthNotesMigrated());

                    dialogRecyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    commentAdapter = new CommentAdapter(comments);
                    dialogRecyclerViewCommentHistory.setAdapter(commentAdapter);
                }
            } else {

                comments = SQLiteHelper.getInstance(context).getCommentsHistory(selectedClientId);

                dialogRecyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                commentAdapter = new CommentAdapter(comments);
                dialogRecyclerViewCommentHistory.setAdapter(commentAdapter);
            }
        }

        builder.setView(dialogView);
        alertDialogCommentHistory = builder.create();

        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogCommentHistory.show();

        dialogAppCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignore repeated taps within 200 ms
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                // Closes only the comment history; the form is untouched.
                alertDialogCommentHistory.dismiss();
            }
        });
    }

    /**
     * SQLite-mode save that also mirrors to Firestore. It refuses while timeError is set and needs
     * a signed-in master. An online master must have an active subscription and gets the mirror;
     * an offline master gets a local note only.
     */
    private void createLocalAndOnlineNote(String noteText, String newServiceName) {

        if (!timeError) {

            if (mMasterModel.isAuth()) {

                if (mMasterModel.isOnline()) {

                    if (mMasterModel.isSubsActive()) {

                        // The local row comes first, and its id is what the Firestore records
                        // point to.
                        int noteId = SQLiteHelper.getInstance(context).addNoteAndServices(
                                sqLiteDatabase,
                                timestamp,
                                selectedTime,
                                date,
                                selectedClientId,
                                serviceTime,
                                noteText,
                                personalEvent,
                                income,
                                tips,
                                expenses,
                                selectedServicesIds,
                                newServiceName);

                        if (noteId > 0) {
                            // createFirestoreNote dismisses the dialog on both success and
                            // failure, because the local note already exists.
                            createFirestoreNote(noteId);
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Online without a subscription: no note is saved, and the subscription
                        // screen is requested.
                        mReloadModel.setNavigateToSubscriptions(true);
                        sharedReload.setReloadModel(mReloadModel);
                        setReloadModel = true;
                        dismiss();
                    }
                } else {

                    int noteId = SQLiteHelper.getInstance(context).addNoteAndServices(
                            sqLiteDatabase,
                            timestamp,
                            selectedTime,
                            date,
                            selectedClientId,
                            serviceTime,
                            noteText,
                            personalEvent,
                            income,
                            tips,
                            expenses,
                            selectedServicesIds,
                            newServiceName);

                    if (noteId > 0) {
                        mReloadModel.setMonthNotes(true);
                        mReloadModel.setShowAds(true);
                        sharedReload.setReloadModel(mReloadModel);
                        setReloadModel = true;
                        dismiss();
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                // Not signed in: nothing is saved, and the sign-in notice is shown.
                startAlertAuthRequired();
            }

        } else {
            // A time error blocks the save entirely on this path.
            Toast.makeText(context, context.getString(R.string.toast_error_create_online_note_time), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a record of the new local note to the month document, by arrayUnion into an existing
     * document or by creating the document with a one-element list. For a client note it then adds
     * the reminders. A failure still reloads and dismisses, showing only a toast.
     */
    private void createFirestoreNote(int noteId) {

        // Same delayed-spinner pattern as showLoading, written inline.
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);

        if (monthYearCreated) {

            FirestoreNote firestoreNote = new FirestoreNote();
            firestoreNote.setNoteId(noteId);
            firestoreNote.setClientId(clientFirestoreId);
            firestoreNote.setTimestamp(timestamp);
            firestoreNote.setTime(selectedTime);

            // update fails on a document that does not exist, which is why monthYearCreated
            // decides between this and set().
            firebaseFirestore.collection("masters")
                    .document(mMasterModel.getId())
                    .collection("notes")
                    .document(monthYear)
                    .update("notes", FieldValue.arrayUnion(firestoreNote))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {

                            if (handlerCircleLoading != null)
                                handlerCircleLoading.removeCallbacksAndMessages(null);
                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                            // Reminders only for notes with a client; the client reminders and
                            // notification also need that client's Firestore id.
                            if (selectedClientId > 0) {
                                addMasterReminder(selectedTime, date, timestamp, noteId);

                                if (clientFirestoreId.length() > 0)
                                    addClientAppointmentRemindersAndNotify(noteId);
                            }

                            // Asks for the month notes to be reloaded, since a local note was
                            // added.
                            mReloadModel.setMonthNotes(true);
                            mReloadModel.setShowAds(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                            Log.d("FS", "create FirestoreMonthNotes onSuccess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                            if (handlerCircleLoading != null)
                                handlerCircleLoading.removeCallbacksAndMessages(null);
                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                            // The failure path also reloads and closes, because the local note
                            // exists even though the mirror failed.
                            mReloadModel.setMonthNotes(true);
                            mReloadModel.setShowAds(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                            Toast.makeText(context, context.getString(R.string.toast_error_create_online_note), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {

            DocumentReference documentReference = firebaseFirestore
                    .collection("masters")
                    .document(mMasterModel.getId())
                    .collection("notes")
                    .document(monthYear);

            FirestoreMonthNotes firestoreMonthNotes = new FirestoreMonthNotes();

            List<FirestoreNote> firestoreNotesList = new ArrayList<>();

            FirestoreNote firestoreNote = new FirestoreNote();
            firestoreNote.setNoteId(noteId);
            firestoreNote.setClientId(clientFirestoreId);
            firestoreNote.setTimestamp(timestamp);
            firestoreNote.setTime(selectedTime);

            firestoreNotesList.add(firestoreNote);

            firestoreMonthNotes.setNotes(firestoreNotesList);
            firestoreMonthNotes.setId(monthYear);
            // startOfMonth is derived from the note timestamp by a Utils helper.
            firestoreMonthNotes.setStartOfMonth(Utils.getStartOfMonthFromTimestampForOnlineMonthNotes(timestamp));

            // set() writes the whole document, so it is used only when monthYearCreated is false.
            documentReference.set(firestoreMonthNotes)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {

                            if (handlerCircleLoading != null)
                                handlerCircleLoading.removeCallbacksAndMessages(null);
                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                            if (selectedClientId > 0) {
                                addMasterReminder(selectedTime, date, timestamp, noteId);

                                if (clientFirestoreId.length() > 0)
                                    addClientAppointmentRemindersAndNotify(noteId);
                            }

                            mReloadModel.setMonthNotes(true);
                            mReloadModel.setShowAds(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                            Log.d("FS", "create FirestoreMonthNotes onSuccess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                            if (handlerCircleLoading != null)
                                handlerCircleLoading.removeCallbacksAndMessages(null);
                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                            mReloadModel.setMonthNotes(true);
                            mReloadModel.setShowAds(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                            Toast.makeText(context, context.getString(R.string.toast_error_create_online_note), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Adds this note to the master's reminder document for the day, creating the document when
     * none exists. It runs only without a time error, for a signed-in master with an active type-2
     * subscription and reminders on, and only while the reminder moment lies ahead. Results are
     * only logged.
     */
    private void addMasterReminder(String selectedTime, String selectedDate, long timestamp, int dbItemId) {
        if (!timeError && mMasterModel.isAuth() && mMasterModel.isSubsActive()
                && mMasterModel.getSubsType() == 2
                && mMasterModel.isReminders()) {

            // getRemindersTimestampOld is compared with the current time in milliseconds, and a
            // reminder moment that has passed is skipped.
            if (System.currentTimeMillis() <
                    Utils.getRemindersTimestampOld(selectedTime, timestamp, mMasterModel.getRemindersTime())) {

                // Looks for at most one existing reminder document for this master and date.
                firebaseFirestore.collection("masters-reminders")
                        .whereEqualTo("masterId", mMasterModel.getId())
                        .whereEqualTo("date", selectedDate)
                        .limit(1)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (task.getResult().isEmpty()) {
                                        Log.d("FS", "queryMasterReminder task.getResult() is empty, create new reminder");

                                        List<FirestoreReminderNote> reminderNotes = new ArrayList<>();

                                        FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                        firestoreReminderNote.setNoteId(dbItemId);
                                        firestoreReminderNote.setTime(selectedTime);

                                        reminderNotes.add(firestoreReminderNote);


                                        // document() with no id gives a reference with a generated
                                        // id, which is also stored inside the document.
                                        DocumentReference reminderDoc =
                                                firebaseFirestore.collection("masters-reminders").document();

                                        FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                        firestoreMasterReminder.setId(reminderDoc.getId());
                                        firestoreMasterReminder.setMasterId(mMasterModel.getId());
                                        firestoreMasterReminder.setTime(selectedTime);
                                        firestoreMasterReminder.setDate(selectedDate);
                                        // A new document carries this note's time as the day's
                                        // only, and so earliest, time.
                                        firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestampOld(
                                                selectedTime, timestamp, mMasterModel.getRemindersTime()));
                                        firestoreMasterReminder.setNotes(reminderNotes);

                                        reminderDoc.set(firestoreMasterReminder)
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        Log.d("FS", "addMasterReminder onSuccess");
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        Log.d("FS", "addMasterReminder onFailure");
                                                    }
                                                });
                                    } else {
                                        Log.d("FS", "queryMasterReminder task.getResult() not empty, update reminder");
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            FirestoreMasterReminder firestoreMasterReminder =
                                                    document.toObject(FirestoreMasterReminder.class);

                                            // Documents without a stored id are skipped, because
                                            // the update needs the id to build the reference.
                                            if (firestoreMasterReminder.getId() != null) {
                                                DocumentReference documentReferenceMasterReminder =
                                                        firebaseFirestore.collection("masters-reminders")
                                                                .document(firestoreMasterReminder.getId());

                                                // The append runs in a transaction, so a concurrent
                                                // add to the same day is retried against the latest
                                                // notes list.
                                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                    @Nullable
                                                    @Override
                                                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                        FirestoreMasterReminder fMR = transaction.get(documentReferenceMasterReminder)
                                                                .toObject(FirestoreMasterReminder.class);

                                                        if (fMR != null) {
                                                            List<FirestoreReminderNote> reminderNotes = fMR.getNotes();

                                                            // The note is appended, then all times are sorted.
                                                            // Zero-padded HH:mm strings sort like times, so
                                                            // "09:00" comes before "14:30" and becomes the
                                                            // reminder time.
                                                            reminderNotes.add(new FirestoreReminderNote(dbItemId, selectedTime));

                                                            List<String> sortedRemindersTime = new ArrayList<>();
                                                            for (int i = 0; i < reminderNotes.size(); i++) {
                                                                sortedRemindersTime.add(reminderNotes.get(i).getTime());
                                                            }

                                                            sortedRemindersTime.sort(new Comparator<String>() {
                                                                @Override
                                                                public int compare(String o1, String o2) {
                                                                    return o1.compareToIgnoreCase(o2);
                                                                }
                                                            });

                                                            // Earliest note time of the day drives the reminder
                                                            String minTime = sortedRemindersTime.get(0);

                                                            // timestamp is recomputed from the earliest time, so
                                                            // adding a later note keeps the existing reminder
                                                            // moment.
                                                            transaction.update(documentReferenceMasterReminder,
                                                                    "notes", reminderNotes,
                                                                    "time", minTime,
                                                                    "timestamp", Utils.getFirestoreRemindersTimestampOld(
                                                                            minTime, timestamp, mMasterModel.getRemindersTime()));
                                                        }
                                                        return null;
                                                    }
                                                })
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                Log.d("FS", "transaction update timestamp onSuccess");
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                Log.d("FS", "transaction update timestamp onFailure");
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                } else {
                                    Log.d("FS", "queryMasterReminder task not successful");
                                }
                            }
                        });
            } else {
                // The reminder moment has already passed, so nothing is written.
                Log.d("FS", "to late for remind");
            }
        }
    }

    /**
     * Writes, as one WriteBatch, the appointment on the client's document, a notification under it
     * and up to two reminder documents, each reminder only while its moment lies ahead. A batch
     * commits all of its writes or none, and the outcome is only logged.
     */
    private void addClientAppointmentRemindersAndNotify(int dbItemId) {
        WriteBatch batch = firebaseFirestore.batch();

        DocumentReference clientDoc = firebaseFirestore
                .collection("clients")
                .document(clientFirestoreId);

        FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
        firestoreAppointment.setMasterId(mMasterModel.getId());
        firestoreAppointment.setNoteId(dbItemId);
        firestoreAppointment.setTimestamp(timestamp);
        firestoreAppointment.setTime(selectedTime);

        // arrayUnion adds the appointment without rewriting the rest of the array; an identical
        // element is not added twice.
        batch.update(clientDoc, "appointments", FieldValue.arrayUnion(firestoreAppointment));

        //Add notify for client
        DocumentReference notifyDoc = firebaseFirestore
                .collection("clients")
                .document(clientFirestoreId)
                .collection("appointments")
                .document();

        // The notification gets a generated id, stored both as the document name and in the
        // record.
        FirestoreAppointmentClientNotification firestoreAppointmentClientNotification =
                new FirestoreAppointmentClientNotification();
        firestoreAppointmentClientNotification.setId(notifyDoc.getId());
        firestoreAppointmentClientNotification.setMasterName(mMasterModel.getName());
        firestoreAppointmentClientNotification.setTime(selectedTime);
        // The timestamp is stored as text in this record, unlike the other records.
        firestoreAppointmentClientNotification.setTimestamp(String.valueOf(timestamp));

        batch.set(notifyDoc, firestoreAppointmentClientNotification);

        //Add 2 hours reminder
        if (System.currentTimeMillis() <
                Utils.getRemindersTimestampOld(selectedTime, timestamp, 120)) {
            // 120 minutes is two hours; this reminder is skipped once that moment has passed.
            DocumentReference reminder2hDoc = firebaseFirestore
                    .collection("clients-reminders-2")
                    .document();

            FirestoreClientReminder firestoreClientReminder = new FirestoreClientReminder();
            firestoreClientReminder.setId(reminder2hDoc.getId());
            firestoreClientReminder.setClientId(clientFirestoreId);
            firestoreClientReminder.setMasterId(mMasterModel.getId());
            firestoreClientReminder.setNoteId(dbItemId);
            firestoreClientReminder.setTime(selectedTime);
            firestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestampOld(
                    selectedTime, timestamp, 120));

            batch.set(reminder2hDoc, firestoreClientReminder);

        }

        //Add 26 hours reminder
        if (System.currentTimeMillis() <
                Utils.getRemindersTimestampOld(selectedTime, timestamp, 1560)) {
            // 1560 minutes is 26 hours, checked against the current time in the same way.
            DocumentReference reminder26hDoc = firebaseFirestore
                    .collection("clients-reminders-26")
                    .document();

            FirestoreClientReminder firestoreClientReminder = new FirestoreClientReminder();
            firestoreClientReminder.setId(reminder26hDoc.getId());
            firestoreClientReminder.setClientId(clientFirestoreId);
            firestoreClientReminder.setMasterId(mMasterModel.getId());
            firestoreClientReminder.setNoteId(dbItemId);
            firestoreClientReminder.setTime(selectedTime);
            firestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestampOld(
                    selectedTime, timestamp, 1560));

            batch.set(reminder26hDoc, firestoreClientReminder);

        }

        // Success and failure are only logged; the dialog was already dismissed by the caller.
        batch.commit()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("FS", "addClientRemindersAndNotify onSuccess");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "addClientRemindersAndNotify onFailure");
                    }
                });
    }

    // Saves a new note in one Firestore transaction, together with its reminders, services and the owner notification
    private void createNote(boolean createClient, String clientName, String clientPhoneNumber, String clientComment, String noteComment, String newServiceName) {

        // The spinner is scheduled before the transaction starts. Both result listeners hide it.
        showLoading();

        // The owner notification is prepared before the transaction: it is sent only when this
        // master belongs to a saloon and is not the saloon's owner.
        boolean fcmSendToOwner = false;
        boolean fcmStatusAndroid = false;
        String ownerFcmToken = "";
        String notificationNoteServices = "";
        if (mMasterModel.getSaloonId() == null || mMasterModel.getSaloonId().length() <= 0 || mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId()))
            fcmSendToOwner = false;
        else {
            fcmSendToOwner = true;
            // The owner's token and platform come from the saloon master list; if the owner is not
            // in it, the token stays empty.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                    ownerFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                    fcmStatusAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
                }
            }

            // Service names for the notification: the new service first, then the getB() text of
            // each selected id's service, joined by newlines. A new "Trim" plus ids whose services
            // read "Cut" and "Dye" gives "Trim\nCut\nDye".
            StringBuilder notificationNoteServicesSb = new StringBuilder();
            if (newServiceName.length() > 0 || selectedServicesIds.size() > 0) {
                if (newServiceName.length() > 0) {
                    notificationNoteServicesSb.append(newServiceName);
                    notificationNoteServicesSb.append("\n");
                }
                if (selectedServicesIds.size() > 0) {
                    for (int i = 0; i < selectedServicesIds.size(); i++) {
                        for (int j = 0; j < mServicesModel.getServicesMigrated().getServices().size(); j++) {
                            if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(j).getA()) {
                                notificationNoteServicesSb.append(mServicesModel.getServicesMigrated().getServices().get(j).getB());
                                // A newline goes after every selected entry except the last index,
                                // so the text ends without one.
                                if (i < selectedServicesIds.size() - 1)
                                    notificationNoteServicesSb.append("\n");
                            }
                        }
                    }
                }
            }
            notificationNoteServices = notificationNoteServicesSb.toString();
        }

        // Reference to ClientsMigrated document
        DocumentReference documentReferenceClients = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("clients");

        // Reference to ServicesMigrated document
        DocumentReference documentReferenceServices = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("services");

        // Reference to NotesMigrated document
        DocumentReference documentReferenceNotes = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("notes");

        // The month document sits in the notes subcollection under database/notes and is named by
        // monthYear.
        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("notes")
                .collection("notes").document(monthYear);

        // Final copies so the transaction function can capture these values.
        final boolean finalFcmSendToOwner = fcmSendToOwner;
        final String finalOwnerFcmToken = ownerFcmToken;
        final boolean finalFcmStatusAndroid = fcmStatusAndroid;
        final String finalNotificationNoteServices = notificationNoteServices;

        // Create document in firebase
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                // The counters restart on each run, so only the committed run is counted.
                reads = 0;
                // Firestore may call apply several times. Every value used here is computed inside
                // it or captured as final, and every read happens before the first write, as
                // transactions require.
                writes = 0;

                // New client: the clients document is read too, so the client and the note get
                // fresh ids in the same commit.
                if (createClient) {

                    DocumentSnapshot documentSnapshotClient = transaction.get(documentReferenceClients);
                    DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                    DocumentSnapshot documentSnapshotServices = transaction.get(documentReferenceServices);
                    DocumentSnapshot documentSnapshotMonthNotes = transaction.get(documentReferenceMonthNotes);

                    ClientsMigrated clientsMigrated = documentSnapshotClient.toObject(ClientsMigrated.class);
                    NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);
                    ServicesMigrated servicesMigrated = documentSnapshotServices.toObject(ServicesMigrated.class);
                    MonthNotesMigrated monthNotesMigrated = documentSnapshotMonthNotes.toObject(MonthNotesMigrated.class);

                    // Four documents are read in this branch.
                    reads = reads + 4;

                    // If any of the three required documents is missing, no write is queued; the
                    // transaction still succeeds and the dialog closes.
                    if (clientsMigrated != null && notesMigrated != null && monthNotesMigrated != null) {
                        // Ids are the stored counter plus one, and the counters are written back
                        // in this transaction. A concurrent change makes Firestore rerun apply
                        // with the new counters.
                        int clientIdInt = clientsMigrated.getClientLastId() + 1;
                        ClientMigrated newClientMigrated = new ClientMigrated();
                        newClientMigrated.setA(clientIdInt);
                        newClientMigrated.setB(1);
                        newClientMigrated.setC("");
                        newClientMigrated.setD(clientName);
                        newClientMigrated.setE(clientPhoneNumber);
                        newClientMigrated.setF(clientComment);
                        newClientMigrated.setG("");
                        newClientMigrated.setH("");
                        newClientMigrated.setI("");
                        newClientMigrated.setJ("");
                        newClientMigrated.setK("");
                        newClientMigrated.setL("");
                        newClientMigrated.setM(false);

                        // The note id comes from the notes document's lastId in the same way.
                        int noteIdInt = notesMigrated.getLastId() + 1;
                        NoteMigrated newNoteMigrated = new NoteMigrated();
                        newNoteMigrated.setA(noteIdInt);
                        newNoteMigrated.setB(timestamp);
                        newNoteMigrated.setC(selectedTime);
                        newNoteMigrated.setD(date);
                        newNoteMigrated.setE(clientIdInt);
                        newNoteMigrated.setF("");
                        newNoteMigrated.setG("");
                        newNoteMigrated.setH(false);
                        newNoteMigrated.setI(serviceTime);
                        newNoteMigrated.setJ(noteComment);
                        newNoteMigrated.setK(personalEvent);
                        newNoteMigrated.setL(income);
                        newNoteMigrated.setM(tips);
                        newNoteMigrated.setN(expenses);

                        String masterReminderId = "";

                        // A master reminder only when reminders are on and Utils.createRemind
                        // reports that the reminder moment, in the master's time zone, lies ahead.
                        if (mMasterModel.isReminders() && mNotesModel != null) {
                            if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                // Find masterReminder with date
                                String masterReminderDocumentId = "";

                                // The month document's masterReminders entries whose getA() equals
                                // date give the reminder document id in getB(); the last match
                                // wins.
                                for (int i = 0; i < monthNotesMigrated.getMasterReminders().size(); i++) {
                                    if (monthNotesMigrated.getMasterReminders().get(i).getA().equals(date))
                                        masterReminderDocumentId = monthNotesMigrated.getMasterReminders().get(i).getB();
                                }

                                // If masterReminder don't exist
                                if (masterReminderDocumentId.length() <= 0) {

                                    // Reference to document masters-reminders
                                    DocumentReference documentReference = firebaseFirestore.collection("masters-reminders").document();

                                    // Create firebase notes array
                                    List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();
                                    // No reminder for this date yet: a new reminder document is
                                    // set with just this note.
                                    FirestoreReminderNote newFirestoreReminderNote = new FirestoreReminderNote();
                                    newFirestoreReminderNote.setNoteId(noteIdInt);
                                    newFirestoreReminderNote.setTime(selectedTime);
                                    firestoreReminderNotes.add(newFirestoreReminderNote);

                                    FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                    firestoreMasterReminder.setId(documentReference.getId());
                                    firestoreMasterReminder.setMasterId(mMasterModel.getId());
                                    firestoreMasterReminder.setTime(selectedTime);
                                    firestoreMasterReminder.setDate(date);
                                    firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                    firestoreMasterReminder.setNotes(firestoreReminderNotes);

                                    // Only a newly created reminder needs its id recorded in the
                                    // month document; an existing one is already listed there.
                                    masterReminderId = documentReference.getId();

                                    transaction.set(documentReference, firestoreMasterReminder);

                                    writes++;
                                } else { // If masterReminder exist
                                    // Reference to document masters-reminders
                                    DocumentReference documentReference = firebaseFirestore.collection("masters-reminders").document(masterReminderDocumentId);

                                    // This read is allowed because no write has been queued yet in
                                    // this run.
                                    DocumentSnapshot documentSnapshot = transaction.get(documentReference);

                                    reads++;

                                    FirestoreMasterReminder firestoreMasterReminder = documentSnapshot.toObject(FirestoreMasterReminder.class);

                                    if (firestoreMasterReminder != null) {
                                        List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();
                                        FirestoreReminderNote newFirestoreReminderNote = new FirestoreReminderNote(noteIdInt, selectedTime);
                                        firestoreReminderNotes.add(newFirestoreReminderNote);

                                        List<String> times = new ArrayList<>();

                                        for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                            times.add(firestoreReminderNotes.get(i).getTime());
                                        }

                                        // Sorting the zero-padded times puts the earliest first;
                                        // that time and its timestamp become the reminder's.
                                        times.sort(new Comparator<String>() {
                                            @Override
                                            public int compare(String o1, String o2) {
                                                return o1.compareToIgnoreCase(o2);
                                            }
                                        });

                                        transaction.update(documentReference,
                                                "notes", firestoreReminderNotes,
                                                "time", times.get(0),
                                                "timestamp", Utils.getFirestoreRemindersTimestamp(times.get(0), date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())
                                        );

                                        writes++;
                                    }
                                }
                            } else {
                                Log.d("FS", "to late for remind");
                            }
                        }

                        // The note and, for a new reminder, its date-to-id entry are added to the
                        // month document in one update.
                        if (masterReminderId.length() > 0) {
                            MasterReminderMigrated newMasterReminderMigrated = new MasterReminderMigrated();
                            newMasterReminderMigrated.setA(date);
                            newMasterReminderMigrated.setB(masterReminderId);

                            writes++;

                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNoteMigrated), "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                        } else {
                            writes++;
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNoteMigrated));
                        }

                        // Add or update service, add selectedServices to note
                        if ((newServiceName.length() > 0 || selectedServicesIds.size() > 0) && servicesMigrated != null) {
                            // If same services if enter
                            if (selectedServicesIds.size() > 0) {
                                // Create new SelectedServices
                                int selectServiceId = servicesMigrated.getSelectedServiceLastId() + 1;
                                // Link ids continue from selectedServiceLastId: with a last id of
                                // 10 and three picks, the links get 11, 12 and 13.
                                List<SelectedServiceMigrated> newSelectedServices = new ArrayList<>();
                                for (int ss = 0; ss < selectedServicesIds.size(); ss++) {
                                    SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                    newSelectedServiceMigrated.setA(selectServiceId + ss);
                                    newSelectedServiceMigrated.setB(selectedServicesIds.get(ss));
                                    newSelectedServiceMigrated.setC(noteIdInt);
                                    newSelectedServices.add(newSelectedServiceMigrated);
                                }
                                // selectServiceId becomes the last id used, 13 in the example,
                                // which is what the counter stores.
                                selectServiceId += newSelectedServices.size() - 1;
                                // If new Service is enter
                                if (newServiceName.length() > 0) {
                                    // A new service takes serviceLastId + 1, and its link takes
                                    // the next link id, 14 in the example.
                                    int idRandom = servicesMigrated.getServiceLastId() + 1;
                                    ServiceMigrated newServicesMigrated = new ServiceMigrated();
                                    newServicesMigrated.setA(idRandom);
                                    newServicesMigrated.setB(newServiceName);
                                    newServicesMigrated.setC("");
                                    newServicesMigrated.setD(0);
                                    selectServiceId++;
                                    SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                    newSelectedServiceMigrated.setA(selectServiceId);
                                    newSelectedServiceMigrated.setB(idRandom);
                                    newSelectedServiceMigrated.setC(noteIdInt);
                                    newSelectedServices.add(newSelectedServiceMigrated);

                                    writes++;

                                    // All four fields go in one update of the services document;
                                    // toArray spreads the list so each link becomes its own array
                                    // element.
                                    transaction.update(documentReferenceServices, "serviceLastId", idRandom
                                            , "services", FieldValue.arrayUnion(newServicesMigrated)
                                            , "selectedServiceLastId", selectServiceId
                                            , "selectedServices", FieldValue.arrayUnion(newSelectedServices.toArray())
                                    );
                                } else {
                                    writes++;
                                    transaction.update(documentReferenceServices, "selectedServiceLastId", selectServiceId
                                            , "selectedServices", FieldValue.arrayUnion(newSelectedServices.toArray())
                                    );
                                }
                            } else if (newServiceName.length() > 0) {
                                // Add new Service
                                int idRandom = servicesMigrated.getServiceLastId() + 1;
                                ServiceMigrated newServicesMigrated = new ServiceMigrated();
                                newServicesMigrated.setA(idRandom);
                                newServicesMigrated.setB(newServiceName);
                                newServicesMigrated.setC("");
                                newServicesMigrated.setD(0);
                                // Add selectedService
                                int selectServiceId = servicesMigrated.getSelectedServiceLastId() + 1;
                                SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                newSelectedServiceMigrated.setA(selectServiceId);
                                newSelectedServiceMigrated.setB(idRandom);
                                newSelectedServiceMigrated.setC(noteIdInt);

                                writes++;
                                transaction.update(documentReferenceServices, "serviceLastId", idRandom
                                        , "services", FieldValue.arrayUnion(newServicesMigrated)
                                        , "selectedServiceLastId", selectServiceId
                                        , "selectedServices", FieldValue.arrayUnion(newSelectedServiceMigrated)
                                );
                            }
                        }

                        // Update lastId and clientLastId
                        transaction.update(documentReferenceNotes, "lastId", noteIdInt);

                        // The new client and clientLastId are saved together; the note refers to
                        // clientIdInt, set above.
                        transaction.update(documentReferenceClients, "clientLastId", clientIdInt, "clients", FieldValue.arrayUnion(newClientMigrated));

                        // Counts the notes counter update and the clients update.
                        writes = writes + 2;

                        // The saloon owner gets a notification document naming this master, the
                        // new client, the date, the time and the services text.
                        if (finalFcmSendToOwner) {
                            DocumentReference documentReferenceOwnerFcm = firebaseFirestore.collection("saloons")
                                    .document(mSaloonModel.getSaloon().getId())
                                    .collection("fcm").document();

                            FirestoreSaloonNotification clientFcm = new FirestoreSaloonNotification();
                            clientFcm.setId(documentReferenceOwnerFcm.getId());
                            clientFcm.setSaloonId(mSaloonModel.getSaloon().getId());
                            clientFcm.setType("new_appointment_in_master_self");
                            clientFcm.setFcmToken(finalOwnerFcmToken);
                            clientFcm.setAndroid(finalFcmStatusAndroid);
                            clientFcm.setHolderName(mMasterModel.getName());
                            clientFcm.setClientName(clientName);
                            clientFcm.setNoteDate(date);
                            clientFcm.setNoteTime(selectedTime);
                            clientFcm.setNoteServices(finalNotificationNoteServices);

                            transaction.set(documentReferenceOwnerFcm, clientFcm);

                            writes++;
                        }

                    }

                } else {

                    // Existing client: three reads. No clients document is needed, because the
                    // client already exists.
                    if (selectedClientId > 0) {

                        DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                        DocumentSnapshot documentSnapshotServices = transaction.get(documentReferenceServices);
                        DocumentSnapshot documentSnapshotMonthNotes = transaction.get(documentReferenceMonthNotes);

                        NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);
                        ServicesMigrated servicesMigrated = documentSnapshotServices.toObject(ServicesMigrated.class);
                        MonthNotesMigrated monthNotesMigrated = documentSnapshotMonthNotes.toObject(MonthNotesMigrated.class);

                        reads = reads + 3;

                        // A missing notes or month document queues no write, and the transaction
                        // still succeeds.
                        if (notesMigrated != null && monthNotesMigrated != null) {
                            int noteIdInt = notesMigrated.getLastId() + 1;
                            NoteMigrated newNoteMigrated = new NoteMigrated();
                            newNoteMigrated.setA(noteIdInt);
                            newNoteMigrated.setB(timestamp);
                            newNoteMigrated.setC(selectedTime);
                            newNoteMigrated.setD(date);
                            newNoteMigrated.setE(selectedClientId);
                            newNoteMigrated.setF(clientFirestoreId);
                            newNoteMigrated.setG("");
                            if (clientFirestoreId.length() > 0)
                                newNoteMigrated.setH(true);
                            else
                                newNoteMigrated.setH(false);
                            newNoteMigrated.setI(serviceTime);
                            newNoteMigrated.setJ(noteComment);
                            newNoteMigrated.setK(personalEvent);
                            newNoteMigrated.setL(income);
                            newNoteMigrated.setM(tips);
                            newNoteMigrated.setN(expenses);

                            String masterReminderId = "";

                            if (mMasterModel.isReminders() && mNotesModel != null) {
                                // Same master reminder logic as the new-client branch.
                                if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                    // Find masterReminder with date
                                    String masterReminderDocumentId = "";

                                    for (int i = 0; i < monthNotesMigrated.getMasterReminders().size(); i++) {
                                        if (monthNotesMigrated.getMasterReminders().get(i).getA().equals(date))
                                            masterReminderDocumentId = monthNotesMigrated.getMasterReminders().get(i).getB();
                                    }

                                    // If masterReminder don't exist
                                    if (masterReminderDocumentId.length() <= 0) {

                                        // Reference to document masters-reminders
                                        DocumentReference documentReference = firebaseFirestore.collection("masters-reminders").document();

                                        // Create firebase notes array
                                        List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();
                                        FirestoreReminderNote newFirestoreReminderNote = new FirestoreReminderNote();
                                        newFirestoreReminderNote.setNoteId(noteIdInt);
                                        newFirestoreReminderNote.setTime(selectedTime);
                                        firestoreReminderNotes.add(newFirestoreReminderNote);

                                        FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                        firestoreMasterReminder.setId(documentReference.getId());
                                        firestoreMasterReminder.setMasterId(mMasterModel.getId());
                                        firestoreMasterReminder.setTime(selectedTime);
                                        firestoreMasterReminder.setDate(date);
                                        firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                        firestoreMasterReminder.setNotes(firestoreReminderNotes);

                                        masterReminderId = documentReference.getId();

                                        transaction.set(documentReference, firestoreMasterReminder);

                                        writes++;
                                    } else { // if  masterReminder exist
                                        // Reference to document masters-reminders
                                        DocumentReference documentReference = firebaseFirestore.collection("masters-reminders").document(masterReminderDocumentId);

                                        DocumentSnapshot documentSnapshot = transaction.get(documentReference);

                                        reads++;

                                        FirestoreMasterReminder firestoreMasterReminder = documentSnapshot.toObject(FirestoreMasterReminder.class);

                                        if (firestoreMasterReminder != null) {
                                            List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();
                                            FirestoreReminderNote newFirestoreReminderNote = new FirestoreReminderNote(noteIdInt, selectedTime);
                                            firestoreReminderNotes.add(newFirestoreReminderNote);

                                            List<String> times = new ArrayList<>();

                                            for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                                times.add(firestoreReminderNotes.get(i).getTime());
                                            }

                                            times.sort(new Comparator<String>() {
                                                @Override
                                                public int compare(String o1, String o2) {
                                                    return o1.compareToIgnoreCase(o2);
                                                }
                                            });

                                            writes++;

                                            transaction.update(documentReference,
                                                    "notes", firestoreReminderNotes,
                                                    "time", times.get(0),
                                                    "timestamp", Utils.getFirestoreRemindersTimestamp(times.get(0), date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())
                                            );
                                        }
                                    }
                                } else {
                                    Log.d("FS", "to late for remind");
                                }
                            }

                            // The note and any new reminder entry go into the month document in
                            // one update.
                            if (masterReminderId.length() > 0) {
                                MasterReminderMigrated newMasterReminderMigrated = new MasterReminderMigrated();
                                newMasterReminderMigrated.setA(date);
                                newMasterReminderMigrated.setB(masterReminderId);

                                writes++;

                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNoteMigrated), "masterReminders", FieldValue.arrayUnion(newMasterReminderMigrated));
                            } else {
                                writes++;
                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNoteMigrated));
                            }

                            // Add or update service, add selectedServices to note
                            if ((newServiceName.length() > 0 || selectedServicesIds.size() > 0) && servicesMigrated != null) {
                                // If same services if enter
                                if (selectedServicesIds.size() > 0) {
                                    // Create new SelectedServices
                                    int selectServiceId = servicesMigrated.getSelectedServiceLastId() + 1;
                                    List<SelectedServiceMigrated> newSelectedServices = new ArrayList<>();
                                    for (int ss = 0; ss < selectedServicesIds.size(); ss++) {
                                        SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                        newSelectedServiceMigrated.setA(selectServiceId + ss);
                                        newSelectedServiceMigrated.setB(selectedServicesIds.get(ss));
                                        newSelectedServiceMigrated.setC(noteIdInt);
                                        newSelectedServices.add(newSelectedServiceMigrated);
                                    }
                                    selectServiceId += newSelectedServices.size() - 1;
                                    // If new Service is enter
                                    if (newServiceName.length() > 0) {
                                        int idRandom = servicesMigrated.getServiceLastId() + 1;
                                        ServiceMigrated newServiceMigrated = new ServiceMigrated();
                                        newServiceMigrated.setA(idRandom);
                                        newServiceMigrated.setB(newServiceName);
                                        newServiceMigrated.setC("");
                                        newServiceMigrated.setD(0);
                                        selectServiceId++;
                                        SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                        newSelectedServiceMigrated.setA(selectServiceId);
                                        newSelectedServiceMigrated.setB(idRandom);
                                        newSelectedServiceMigrated.setC(noteIdInt);
                                        newSelectedServices.add(newSelectedServiceMigrated);

                                        writes++;

                                        transaction.update(documentReferenceServices, "serviceLastId", idRandom
                                                , "services", FieldValue.arrayUnion(newServiceMigrated)
                                                , "selectedServiceLastId", selectServiceId
                                                , "selectedServices", FieldValue.arrayUnion(newSelectedServices.toArray())
                                        );
                                    } else {
                                        writes++;

                                        transaction.update(documentReferenceServices, "selectedServiceLastId", selectServiceId
                                                , "selectedServices", FieldValue.arrayUnion(newSelectedServices.toArray())
                                        );
                                    }
                                } else { // Only if new Service is enter
                                    // Add new Service
                                    int idRandom = servicesMigrated.getServiceLastId() + 1;
                                    ServiceMigrated newServiceMigrated = new ServiceMigrated();
                                    newServiceMigrated.setA(idRandom);
                                    newServiceMigrated.setB(newServiceName);
                                    newServiceMigrated.setC("");
                                    newServiceMigrated.setD(0);
                                    // Add selectedService
                                    int selectServiceId = servicesMigrated.getSelectedServiceLastId() + 1;
                                    SelectedServiceMigrated newSelectedServiceMigrated = new SelectedServiceMigrated();
                                    newSelectedServiceMigrated.setA(selectServiceId);
                                    newSelectedServiceMigrated.setB(idRandom);
                                    newSelectedServiceMigrated.setC(noteIdInt);

                                    writes++;
                                    transaction.update(documentReferenceServices, "serviceLastId", idRandom
                                            , "services", FieldValue.arrayUnion(newServiceMigrated)
                                            , "selectedServiceLastId", selectServiceId
                                            , "selectedServices", FieldValue.arrayUnion(newSelectedServiceMigrated)
                                    );
                                }
                            }

                            // Client with a Firestore id: the appointment, a client notification
                            // and up to two reminders are written in the same transaction, so they
                            // commit together with the note.
                            if (clientFirestoreId.length() > 0) {
                                DocumentReference documentReferenceClient = firebaseFirestore.collection("clients")
                                        .document(clientFirestoreId)
                                        .collection("fcm").document();

                                DocumentReference documentReferenceClientReminder = firebaseFirestore.collection("clients-reminders-2").document();
                                DocumentReference documentReferenceClientReminder24 = firebaseFirestore.collection("clients-reminders-26").document();

                                DocumentReference documentReferenceClientFirestore = firebaseFirestore.collection("clients").document(clientFirestoreId);

                                FirestoreAppointment firestoreAppointment = new FirestoreAppointment();

                                firestoreAppointment.setMasterId(mMasterModel.getId());
                                firestoreAppointment.setNoteId(noteIdInt);
                                firestoreAppointment.setTimestamp(timestamp);
                                firestoreAppointment.setTime(selectedTime);
                                firestoreAppointment.setDate(date);

                                writes++;

                                transaction.update(documentReferenceClientFirestore, "appointments", FieldValue.arrayUnion(firestoreAppointment));

                                // Notification to client
                                FirestoreClientNotification firestoreClientNotification = new FirestoreClientNotification();
                                firestoreClientNotification.setType("appointment");
                                firestoreClientNotification.setId(documentReferenceClient.getId());
                                firestoreClientNotification.setMasterName(mMasterModel.getName());
                                firestoreClientNotification.setTime(selectedTime);
                                firestoreClientNotification.setDate(date);

                                writes++;

                                transaction.set(documentReferenceClient, firestoreClientNotification);

                                String firestoreHourReminderId = "";
                                String firestoreHourReminderId24 = "";

                                // 120 minutes (2 hours) and 1560 minutes (26 hours) are the two
                                // reminder offsets, each written only if createRemind reports that
                                // its moment lies ahead.
                                if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 120)) {
                                    FirestoreClientReminder firestoreClientReminder = new FirestoreClientReminder();
                                    firestoreClientReminder.setId(documentReferenceClientReminder.getId());
                                    firestoreClientReminder.setClientId(clientFirestoreId);
                                    firestoreClientReminder.setMasterId(mMasterModel.getId());
                                    firestoreClientReminder.setNoteId(noteIdInt);
                                    firestoreClientReminder.setTime(selectedTime);
                                    firestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 120));

                                    writes++;

                                    transaction.set(documentReferenceClientReminder, firestoreClientReminder);

                                    firestoreHourReminderId = documentReferenceClientReminder.getId();
                                }

                                if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 1560)) {
                                    FirestoreClientReminder firestoreClientReminder24 = new FirestoreClientReminder();
                                    firestoreClientReminder24.setId(documentReferenceClientReminder24.getId());
                                    firestoreClientReminder24.setClientId(clientFirestoreId);
                                    firestoreClientReminder24.setMasterId(mMasterModel.getId());
                                    firestoreClientReminder24.setNoteId(noteIdInt);
                                    firestoreClientReminder24.setTime(selectedTime);
                                    firestoreClientReminder24.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 1560));

                                    transaction.set(documentReferenceClientReminder24, firestoreClientReminder24);

                                    writes++;

                                    firestoreHourReminderId24 = documentReferenceClientReminder24.getId();
                                }

                                // The ids of any created reminders are recorded per note in
                                // clientReminders; an empty string marks a reminder that was
                                // skipped.
                                if (firestoreHourReminderId.length() > 0 || firestoreHourReminderId24.length() > 0) {
                                    ClientReminderMigrated clientReminderMigrated = new ClientReminderMigrated();
                                    clientReminderMigrated.setA(noteIdInt); // noteId
                                    clientReminderMigrated.setB(firestoreHourReminderId);
                                    clientReminderMigrated.setC(firestoreHourReminderId24);

                                    transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(clientReminderMigrated));

                                    writes++;
                                }
                            }

                            // Update lastId
                            transaction.update(documentReferenceNotes, "lastId", noteIdInt);

                            writes++;

                            // Same owner notification as the new-client branch, naming the
                            // selected client.
                            if (finalFcmSendToOwner) {
                                DocumentReference documentReferenceOwnerFcm = firebaseFirestore.collection("saloons")
                                        .document(mSaloonModel.getSaloon().getId())
                                        .collection("fcm").document();

                                FirestoreSaloonNotification clientFcm = new FirestoreSaloonNotification();
                                clientFcm.setId(documentReferenceOwnerFcm.getId());
                                clientFcm.setSaloonId(mSaloonModel.getSaloon().getId());
                                clientFcm.setType("new_appointment_in_master_self");
                                clientFcm.setFcmToken(finalOwnerFcmToken);
                                clientFcm.setAndroid(finalFcmStatusAndroid);
                                clientFcm.setHolderName(mMasterModel.getName());
                                clientFcm.setClientName(selectedClientName);
                                clientFcm.setNoteDate(date);
                                clientFcm.setNoteTime(selectedTime);
                                clientFcm.setNoteServices(finalNotificationNoteServices);

                                transaction.set(documentReferenceOwnerFcm, clientFcm);

                                writes++;
                            }
                        }

                    } else { // Note without a client
                        // Empty seat: only the notes counter document is read, and the note is
                        // stored with no reminders, services or notifications.
                        DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);

                        reads++;

                        NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);

                        if (notesMigrated != null) {
                            int noteIdInt = notesMigrated.getLastId() + 1;
                            NoteMigrated newNoteMigrated = new NoteMigrated();
                            newNoteMigrated.setA(noteIdInt);
                            newNoteMigrated.setB(timestamp);
                            newNoteMigrated.setC(selectedTime);
                            newNoteMigrated.setD(date);
                            newNoteMigrated.setE(selectedClientId);
                            newNoteMigrated.setF(clientFirestoreId);
                            newNoteMigrated.setG("");
                            newNoteMigrated.setH(onlineCreate);
                            newNoteMigrated.setI(serviceTime);
                            newNoteMigrated.setJ(noteComment);
                            newNoteMigrated.setK(personalEvent);
                            newNoteMigrated.setL(income);
                            newNoteMigrated.setM(tips);
                            newNoteMigrated.setN(expenses);

                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNoteMigrated));
                            transaction.update(documentReferenceNotes, "lastId", noteIdInt);

                            // Counts the month notes update and the counter update.
                            writes = writes + 2;
                        }
                    }

                }

                // Returning commits whatever updates were queued; a run that queued none commits
                // nothing.
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FS", "Transaction success!");
                // Adds this run's counts to the stored totals once the transaction has committed.
                int oldReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", oldReads + reads).apply();
                int oldWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", oldWrites + writes).apply();
                hideLoading();
                // setReloadModel is still false, so onDismiss publishes showAds.
                dismiss();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "Transaction failure.", e);
                // On failure the dialog stays open with its input, so the user can save again.
                hideLoading();
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Schedules the progress circle after Utils.QUERY_LOADING_DELAY on a new Handler. The
     * no-argument Handler uses the current thread's looper, which here is the main thread.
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
     * Cancels any pending show and dismisses the circle if it is up. It also works when nothing
     * was scheduled.
     */
    private void hideLoading() {
        if (handlerCircleLoading != null)
            handlerCircleLoading.removeCallbacksAndMessages(null);

        if (alertDialogProgressCircle != null)
            alertDialogProgressCircle.dismiss();
    }
}

/*
 * Builds a dialog in which a saloon user books a note in one master's schedule for one date, then
 * saves it to Firestore in a single transaction. Fragment arguments and three activity-scoped view
 * models feed setNote, which pre-fills the start time and flags past days or taken times. The form
 * keeps the chosen client, services, duration, colour and finance values in fields that the child
 * dialogs write into. Clients, notes, services and photos of other masters are fetched only when
 * needed and appended to the shared SaloonMastersEntityModel cache. The OK button passes
 * everything to createNote, which closes the dialog only after the transaction succeeds.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon.addNote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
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
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointment;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.firestore.FirestoreClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreClientReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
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
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterClients;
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
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonAppointment;
import com.sollatix.checkinbeauty.models.SaloonClient;
import com.sollatix.checkinbeauty.models.SaloonClientToNote;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonAppointmentAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonClientToNoteAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonCommentAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SelectedMasterModel;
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
 * Dialog for adding a note to a saloon schedule. All state is kept in instance fields with
 * non-null defaults, so each new fragment instance starts from the same initial values.
 *
 * Dialog for adding a note to the selected master's schedule. It draws its data from
 * activity-scoped view models, so it shares state with the screen that opened it.
 *
 * Dialog for adding a note to a saloon master's schedule on one date. It pre-fills a start time
 * and flags past days and times that are already taken.
 *
 * Dialog for adding a note in the saloon schedule. It lets the user pick a client, services (which
 * also set the service duration) and a personal-event colour. Every click handler shares the
 * timeButtonClick debounce.
 *
 * Holds the form state for a saloon note: the selected client, the selected services, the online
 * flag and the finance values. The dialogs opened from here write back into these fields.
 *
 * A dialog that creates an appointment note for a selected salon master in a single Firestore
 * transaction. It can also add a new client, a new service, a master reminder, client reminders
 * and staff notification documents.
 *
 * Loads the saloon clients for the note dialog, either from the cache or from Firestore,
 * and shows or hides the loading indicators.
 */
public class AddNoteSMDialogFragment extends DialogFragment {

    private FirebaseFirestore firebaseFirestore;

    /**
     * Shown by showLoadingClients while the client list loads. hideLoadingClients sets it
     * INVISIBLE rather than GONE, so the bar keeps its space in the layout and nothing around it
     * shifts.
     */
    private ProgressBar progressBar;
    /**
     * Holds the delayed show task for progressBar. Each showLoadingClients call creates a new
     * Handler here, and hideLoadingClients cancels whatever is still pending on the current one.
     */
    private Handler handlerProgressBar;
    /**
     * Same delayed-show pattern as handlerProgressBar, but for the modal progress circle that
     * covers the Firestore transactions in createNote and the create-service dialog.
     */
    private Handler handlerCircleLoading;

    /**
     * Adapter of the add-services dialog. It stays null until that dialog has been opened once,
     * which is why setNote and the selected-master observer check for null before giving it the
     * service list.
     */
    private AddServicesAdapter addServicesAdapter;
    /**
     * Adapter of the inline service search under appCompatEditTextService. Its constructor flag is
     * true, unlike the dialog adapter, and the text watcher hands it the current services list on
     * every filter call.
     */
    private AddServicesAdapter addServicesAdapterEditText;
    private PersonalEventColorAdapter personalEventColorAdapter;
    /**
     * Shows selectedServices. The search pick, the remove button and the add-services dialog all
     * call setServices or clear on it, so the visible list stays in step with selectedServicesIds.
     */
    private SelectedServiceAdapter selectedServiceAdapter;
    /**
     * Backs the client search list. loadClients gives it saloonClientsToNote, the name watcher
     * filters it, and resetLiveSearch gives it the full list again.
     */
    private SaloonClientToNoteAdapter saloonClientToNoteAdapter;
    /**
     * Created fresh each time the comment-history dialog opens; the Firestore callback there fills
     * it once the missing notes arrive.
     */
    private SaloonCommentAdapter commentAdapter;

    /**
     * Handles to child dialogs. A start method stores the dialog it creates here so that dialog's
     * own button can dismiss it; opening a second one replaces the handle.
     */
    private AlertDialog alertDialogAddFinance;
    private AlertDialog alertDialogAddServices;
    private AlertDialog alertDialogAnyRemind;
    private AlertDialog alertDialogAppointmentsMini;
    private AlertDialog alertDialogClientContacts;
    private AlertDialog alertDialogClientMini;
    private AlertDialog alertDialogClientNameCommentGroup;
    private AlertDialog alertDialogComment;
    private AlertDialog alertDialogCommentHistory;
    private AlertDialog alertDialogCreateService;
    private AlertDialog alertDialogPersonalEvent;
    private AlertDialog alertDialogPhoto;
    /**
     * Created once in onCreateView. showLoading only schedules show() on this same instance and
     * hideLoading dismisses it, for every transaction in the dialog.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;

    private LinearLayoutCompat linearLayoutCompatMasterClient;
    private TextView textViewMasterName;
    private RelativeLayout relativeLayoutService;
    private TextView textViewServiceDescription;
    private AppCompatEditText appCompatEditTextService;
    private ImageFilterView imageFilterViewAddService;
    private LinearLayoutCompat linearLayoutCompatServiceTime;
    private TextView textViewServiceTime;
    private ImageFilterView imageFilterViewRemoveClient;
    private RelativeLayout relativeLayoutNoteComment;
    private ImageFilterView imageFilterViewAddFromClients;
    private AppCompatEditText appCompatEditTextNoteComment;
    private ImageFilterView imageFilterViewRemoveName;

    private ImageFilterView imageFilterViewClientOnline;
    private TextView textViewClientName;
    private TextView textViewClientComment;
    private ImageFilterView imageFilterViewCommentHistory;
    private AppCompatEditText appCompatEditTextClientComment;
    private TextView textViewAddFinance;

    private ImageFilterView imageFilterViewOnline;
    private AppCompatButton appCompatButtonOk;
    private TextView textViewDate;

    private TextView textViewNameDescription;

    private AppCompatEditText appCompatEditTextName;

    private ImageFilterView imageFilterViewClientPhoto;

    private TextView textViewPhoneNumberDescription;
    private AppCompatEditText appCompatEditTextPhoneNumber;

    private ConstraintLayout constraintLayoutClient;
    private TextView textViewTime;
    private TextView textViewTimeError;
    private TextView textViewClientGroup;
    private ConstraintLayout constraintLayoutDialog;
    private ConstraintLayout constraintLayoutClientPhoto;
    private TextView textViewPersonalEvent;
    private RecyclerView recyclerViewServices;
    private RecyclerView recyclerViewSelectedServices;
    private RecyclerView recyclerViewClients;
    private ConstraintLayout constraintLayoutClientPhotoBackground;

    /**
     * Taken from the inflater in onCreateView, so it is the context of this dialog's view; it is
     * used for every toast, string, drawable and child dialog builder.
     */
    private Context context;
    /**
     * Root of the inflated layout. clearFocusEditText and the client-click handler pass it to
     * Utils.hideKeyboard.
     */
    private View view;

    /**
     * Filled by the observers in onCreateView. They stay null until their LiveData delivers a
     * value, so setNote, createNote and the loaders depend on those emissions having arrived
     * before they run.
     */
    private ClientsModel mClientsModel;
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private PhotosModel mPhotosModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonModel mSaloonModel;
    private SelectedMasterModel mSelectedMasterModel;
    private ServicesModel mServicesModel;

    /**
     * Each preferences file is opened by name in onCreateView. The schedule file supplies the
     * start time and the insert-time options, the finance file the currency and income-sum option,
     * and the master file the stored read and write statistics.
     */
    private SharedPreferences sharedPreferencesAnimateDialogs;
    private SharedPreferences sharedPreferencesFinance;
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesOnline;
    private SharedPreferences sharedPreferencesSchedule;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    /**
     * Activity-scoped view models shared with the screen that opened the dialog. Publishing the
     * entity model back through sharedSaloonMastersEntity lets clients, notes, services and photos
     * loaded here outlive this dialog.
     */
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedSelectedMaster sharedSelectedMaster;
    private SharedUser sharedUser;

    /**
     * setNote starts true while the other flags start false, so checks that read it before any
     * assignment see true.
     *
     * setNote makes setNote() run only on the first non-null selected-master emission.
     * serviceAdded asks the next emission to rebuild and re-sort the service list. newClient and
     * createNewService record what the name and service searches found.
     */
    private boolean setNote = true;
    private boolean serviceAdded = false;
    private boolean newClient = false;
    /**
     * Starts from the sp_online_create preference in setNote and is flipped by changeOnlineState.
     * Only the no-client branch of createNote stores it in the note.
     */
    private boolean onlineCreate = false;
    /**
     * Set true by setNote when the day is already over or the start time is taken, and by the time
     * picker when a picked time is taken.
     */
    private boolean timeError = false;
    private boolean createNewService = false;
    /**
     * Copied with masterRemindersTime from the chosen master in setNote; when true, createNote
     * tries to add the note to a master reminder for the date.
     */
    private boolean masterIsReminders = false;
    /**
     * One timestamp is shared by every click handler below. A tap on any guarded control therefore
     * blocks taps on all other guarded controls for the next 200–250 ms, not just repeat taps on
     * the same one.
     *
     * One timestamp is shared by every click handler in this dialog and its child dialogs. A tap
     * within 250 ms, or 200 ms for some buttons, of any earlier accepted tap is dropped, even if
     * it was on a different control.
     */
    private long timeButtonClick = 0L;
    /**
     * Read from the "timestamp" argument in setNote and copied unchanged into the new note and,
     * for an online client, into the client's appointment entry.
     */
    private long timestamp = 0L;
    /**
     * Offset passed, together with masterTimeZone, to Utils.createRemind and
     * Utils.getFirestoreRemindersTimestamp when the master reminder is created or updated.
     */
    private int masterRemindersTime = 0;
    /**
     * Finance values for the note, set in the add-finance dialog. removeClient puts all three back
     * to 0, and createNote writes them unchanged in every branch.
     */
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;
    /**
     * The start picker begins at 10:00 (hours 10, minutes 0).
     *
     * The time picker opens at 10:00 until a time is chosen. The service-duration picker opens at
     * 00:00 until a duration is chosen or summed from services.
     */
    private int startPickerHours = 10;
    private int startPickerMinutes = 0;
    /**
     * Hours and minutes of the duration picker. Both the manual picker and the service-sum code
     * update them, so the picker always reopens at the last duration shown.
     */
    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;
    /**
     * 0 means no client is selected. createNote takes the existing-client branch only when this is
     * above 0, and removeClient resets it to 0.
     */
    private int selectedClientId = 0;
    private int selectedClientGroupId = 1;
    /**
     * 0 means no colour. A colour picked at adapter position p is stored as p + 1, so position 0
     * becomes 1, and reopening the dialog highlights personalEvent - 1.
     */
    private int personalEvent = 0;
    /**
     * Counters start at zero for every new dialog instance.
     *
     * This counts Firestore document reads for the current query. Each query resets it before the
     * result is added to the stored statistic.
     */
    private int reads = 0;
    /**
     * Counts transaction writes; createNote resets it together with reads at the start of each
     * transaction run, and the success listener adds it to the stored statistic.
     */
    private int writes = 0;
    /**
     * Strings default to "" instead of null, so calls such as equals, isEmpty or length on them
     * cannot throw a NullPointerException before they are assigned.
     *
     * serviceTime "00:00" means no duration. The OK handler turns it into an empty string before
     * saving.
     */
    private String date = "";
    /**
     * Read from the fragment arguments in setNote together with date and monthYear. It picks the
     * master whose documents createNote writes and whose settings setNote copies.
     */
    private String masterId = "";
    /**
     * Set from the matching saloon master in setNote; it is shown in the client notification and
     * named as the holder in the owner notification.
     */
    private String masterName = "";
    /**
     * Start time as zero-padded HH:mm. Zero padding keeps text order equal to time order, which
     * the reminder sort in createNote depends on.
     */
    private String selectedTime = "";
    private String monthYear = "";
    /**
     * Default currency is the ISO 4217 code "USD".
     *
     * This is the currency passed to the appointment adapter when the history list is created.
     */
    private String currency = "USD";
    private String serviceTime = "00:00";
    /**
     * Non-empty only when the selected client has an online profile. In createNote it switches on
     * the appointment, notification and reminder writes on the client side.
     */
    private String clientFirestoreId = "";
    private String selectedClientName = "";
    /**
     * Master whose client list the selected client came from. createNote stores it in the note
     * only when it differs from masterId; otherwise an empty string is stored.
     */
    private String selectedClientMasterId = "";
    private String selectedClientMasterName = "";
    /**
     * Time zone of the chosen master, copied in setNote and passed with every reminder time to the
     * Utils reminder helpers.
     */
    private String masterTimeZone = "";
    /**
     * Full service list of the selected master, re-sorted by name ignoring case whenever it is
     * rebuilt. The search adapter and the add-services dialog both read it.
     */
    private List<Service> services = new ArrayList<>();
    /**
     * Service objects for selectedServicesIds, rebuilt through MigratedHelper.getSelectedServices
     * after each change. Their durations are summed into serviceTime and their prices into the
     * suggested income.
     */
    private List<Service> selectedServices = new ArrayList<>();
    /**
     * Searchable clients of all saloon masters. It is empty until loadClients has run, and the
     * focus and add-from-clients handlers use that emptiness to decide whether to load.
     */
    private List<SaloonClientToNote> saloonClientsToNote = new ArrayList<>();
    /**
     * Comment history of the selected client, rebuilt each time the history dialog opens.
     */
    private List<SaloonComment> comments = new ArrayList<>();
    /**
     * IDs in selection order with no duplicates. createNote hands out consecutive selected-service
     * IDs in this same order.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    /**
     * Notes of the monthYear month for the chosen master. It stays the empty default when no month
     * document matches, so the time helpers then see no existing notes.
     */
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    /**
     * Turns off closing by a touch outside the window, so a tap beside the form does not discard a
     * half-filled note.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Inflates the form, opens the preference files, wires the adapters, subscribes to the three
     * shared view models and attaches every click and text handler. Nothing is fetched from
     * Firestore here: setNote runs from the selected-master observer, and clients load only when
     * the name field gains focus or the add-from-clients button is tapped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow())
                .setBackgroundDrawableResource(android.R.color.transparent);
        // The window background was made transparent just before, so only the layout's own
        // background shows around the form.
        view = inflater.inflate(R.layout.dialog_fragment_add_note_sm, container, false);
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        // Dialog animation is on unless the preference is stored as false.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        // Built once here; showLoading only schedules show() on it.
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
        textViewMasterName = view.findViewById(R.id.textViewMasterName);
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
        linearLayoutCompatMasterClient = view.findViewById(R.id.linearLayoutCompatMasterClient);
        constraintLayoutClientPhotoBackground = view.findViewById(R.id.constraintLayoutClientPhotoBackground);
        recyclerViewSelectedServices = view.findViewById(R.id.recyclerViewSelectedServices);
        appCompatEditTextClientComment = view.findViewById(R.id.appCompatEditTextClientComment);
        appCompatEditTextNoteComment = view.findViewById(R.id.appCompatEditTextNoteComment);
        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        progressBar = view.findViewById(R.id.progressBar);

        // The preference currency is only a first value. setNote replaces it with the chosen
        // master's currency and passes that to both service adapters.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

        // RecyclerViewLoadClients
        recyclerViewClients.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The adapter's flag comes from the schedule preference for showing client phone numbers,
        // which defaults to true.
        saloonClientToNoteAdapter = new SaloonClientToNoteAdapter(sharedPreferencesSchedule.getBoolean("sp_schedule_show_client_phone_number", true));
        recyclerViewClients.setAdapter(saloonClientToNoteAdapter);

        //AddServicesAdapter
        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Receives the initial empty services list. setNote later assigns a new list to the field,
        // and the text watcher passes the current field to filter each time.
        addServicesAdapterEditText = new AddServicesAdapter(services, currency, true);
        recyclerViewServices.setAdapter(addServicesAdapterEditText);

        //SelectedServiceAdapter
        recyclerViewSelectedServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Shares the selectedServices list object until one of the selection paths replaces it
        // through setServices.
        selectedServiceAdapter = new SelectedServiceAdapter(selectedServices, currency);
        recyclerViewSelectedServices.setAdapter(selectedServiceAdapter);

        // Activity scope gives this dialog the same SharedUser as its host. The master, saloon and
        // saloon-masters models taken from it are needed by setNote, createNote and all loaders.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mSaloonModel = userModel.getSaloonModel();
                    mSaloonMastersModel = userModel.getSaloonMastersModel();
                }
            }
        });

        // The entity model is the cache of per-master clients, notes, services and photos; the
        // loaders below append to its lists and publish it back.
        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModel) {
                if (saloonMastersEntityModel != null) {
                    mSaloonMastersEntityModel = saloonMastersEntityModel;
                }
            }
        });

        // Each non-null emission refreshes the notes, clients, services and photos models.
        // setNote() reads mSaloonMastersModel, so it depends on a SharedUser value having arrived
        // before the first emission here.
        sharedSelectedMaster = new ViewModelProvider(requireActivity()).get(SharedSelectedMaster.class);
        sharedSelectedMaster.getSelectedMasterModel().observe(getViewLifecycleOwner(), new Observer<SelectedMasterModel>() {
            @Override
            public void onChanged(SelectedMasterModel selectedMasterModel) {
                if (selectedMasterModel != null) {
                    mSelectedMasterModel = selectedMasterModel;
                    mNotesModel = selectedMasterModel.getNotesModel();
                    mClientsModel = selectedMasterModel.getClientsModel();
                    mServicesModel = selectedMasterModel.getServicesModel();
                    mPhotosModel = selectedMasterModel.getPhotosModel();
                    if (setNote) {
                        setNote = false;
                        setNote();
                    }
                    if (serviceAdded) {
                        serviceAdded = false;
                        // After a service was created, the list is rebuilt from the fresh services
                        // model and sorted ignoring case, so "nails" and "Brows" end up as
                        // "Brows", "nails".
                        services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                        services.sort(new Comparator<Service>() {
                            @Override
                            public int compare(Service o1, Service o2) {
                                return o1.getName().compareToIgnoreCase(o2.getName());
                            }
                        });
                        if (addServicesAdapter != null) {
                            addServicesAdapter.setServices(services);
                        }
                    }
                }
            }
        });


        // Toggles the online flag used for notes created without a client; see changeOnlineState.
        imageFilterViewOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                changeOnlineState();
            }
        });

        // Opens a 24-hour picker seeded with the stored start hour and minute, which setNote and
        // earlier picks keep in step with the text shown.
        textViewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                TimePickerDialog startPickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Zero-padded formatting: hour 9 and minute 5 become "09:05".
                                selectedTime = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                                textViewTime.setText(selectedTime);
                                startPickerHours = hourOfDay;
                                startPickerMinutes = minute;

                                // A newly picked time replaces any past-day message from setNote
                                // with either the taken-time message or none, because only the
                                // helper's answer is checked here.
                                if (MigratedHelper.checkTimeThisDay(date, selectedTime, notesMigrated)) {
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
                startPickerDialog.show();
            }
        });

        // First focus loads the client list if it is still empty. The list stays hidden until the
        // user types, when the name watcher shows matches.
        appCompatEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (saloonClientsToNote.size() == 0) {
                        loadClients();
                        recyclerViewClients.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Shows the full client list only when the name is empty; with text in the field the
        // watcher already controls the list. OK, colour and duration controls are hidden while the
        // list is open.
        imageFilterViewAddFromClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                // loadClients may finish later through a Firestore callback, so the list can
                // become visible before its rows arrive.
                if (saloonClientsToNote.size() == 0) {
                    loadClients();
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

        appCompatEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // LiveSearch
                if (s.toString().trim().length() > 0) {
                    imageFilterViewRemoveName.setVisibility(View.VISIBLE);
                    imageFilterViewAddFromClients.setVisibility(View.GONE);
                    saloonClientToNoteAdapter.filter(s.toString().trim(), saloonClientsToNote);
                    // Whenever the filtered adapter still holds at least one client, newClient
                    // stays false and the save controls stay hidden until a client is picked or
                    // the text stops matching.
                    if (saloonClientToNoteAdapter.getClientsCount() > 0) {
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
                        // No match: pressing OK now creates a client from this name, the phone and
                        // the client comment.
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
                    // Blank text, including spaces only, restores empty-seat mode and clears
                    // phone, comments and the note comment; resetLiveSearch gives the adapter the
                    // full list again.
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
                    resetLiveSearch();
                }

            }
        });

        // Picking a client ends the search. hideEdit clears the name, which runs the watcher's
        // blank branch first; selectClient then sets newClient to false and fills the client card.
        saloonClientToNoteAdapter.setOnSaloonClientToNoteClickListener(new SaloonClientToNoteAdapter.OnSaloonClientToNoteClickListener() {
            @Override
            public void onClientClick(int clientId, String clientFirestoreId, String clientName, String clientPhoneNumber, String masterId, String masterName) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                Utils.hideKeyboard(context, view);
                resetLiveSearch();
                hideEdit();
                selectClient(clientId, masterId, masterName);
            }
        });

        // Clears the typed name and the service search; this handler has no debounce check.
        // Setting the name to "" also runs the watcher's blank branch.
        imageFilterViewRemoveName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocusEditText();
                appCompatEditTextName.setText("");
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

        // Removing the chosen client goes back to empty-seat mode; see removeClient.
        imageFilterViewRemoveClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                removeClient();
            }
        });

        // The photo, name and comment of the client card all open the same client summary with the
        // selected client's ids.
        constraintLayoutClientPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        textViewClientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        textViewClientComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        // Live service search: any match lists services, while no match marks the text as a new
        // service that OK will create with the note.
        appCompatEditTextService.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() > 0) {
                    addServicesAdapterEditText.filter(s.toString().trim(), services);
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
                    // Cleared text restores the full search list and hides it; see
                    // resetAddServices.
                    resetAddServices();
                }
            }
        });

        // Tapping a search result adds its id once, rebuilds selectedServices and re-sums the
        // duration. This handler uses a fixed 200 ms window instead of
        // Utils.TIME_BUTTON_CLICK_PREVENT.
        addServicesAdapterEditText.setOnAddServiceClickListener(new AddServicesAdapter.OnAddServiceClickListener() {
            @Override
            public void onAddServiceClick(int serviceId) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (!selectedServicesIds.contains(serviceId)) {
                    selectedServicesIds.add(serviceId);
                }
                if (selectedServicesIds.size() > 0) {
                    selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                }

                // Durations are HH:mm: hours from characters 0–1, minutes from 3–4. Empty and
                // "00:00" entries are skipped, so "00:45" and "01:30" add 45 + 90 = 135 minutes.
                int timeAllServices = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0
                            && !selectedServices.get(i).getTime().equals("00:00")) {

                        timeAllServices = timeAllServices +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60 +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }
                // The sum is capped at 1439 minutes, so 135 gives hour 2, minute 15, "02:15". A
                // total of 0 leaves the earlier serviceTime unchanged.
                if (timeAllServices > 0) {
                    if (timeAllServices > 1439) {
                        timeAllServices = 1439;
                    }
                    int hour = timeAllServices / 60;
                    int minutes = timeAllServices % 60;
                    serviceTime = String.format("%02d", hour) + ":" + String.format("%02d", minutes);
                    startPickerServiceHours = hour;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(serviceTime);
                }

                // Clearing the search text runs the service watcher's empty branch, which restores
                // and hides the search list.
                appCompatEditTextService.setText("");
                createNewService = false;
                clearFocusEditText();
            }
        });

        // Opens the colour picker for a personal event; see startAlertDialogPersonalEvent.
        textViewPersonalEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                startAlertDialogPersonalEvent();
            }
        });

        // Manual duration picker, seeded with the last summed or chosen duration. A pick here is
        // overwritten the next time the selected services change and their total is above zero.
        linearLayoutCompatServiceTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                TimePickerDialog startPickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                serviceTime = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                                textViewServiceTime.setText(serviceTime);
                                startPickerServiceHours = hourOfDay;
                                startPickerServiceMinutes = minute;
                            }
                        }, startPickerServiceHours, startPickerServiceMinutes, true);
                startPickerDialog.show();
            }
        });

        // Opens the add-services dialog. The search text is dropped first and createNewService
        // reset, so a typed new-service name is not saved as well.
        imageFilterViewAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // Removal uses the adapter position for selectedServices and the id for
        // selectedServicesIds. The cast to Integer makes remove match the value instead of
        // treating it as an index.
        selectedServiceAdapter.setOnRemoveSelectedServiceClickListener(new SelectedServiceAdapter.OnRemoveSelectedServiceClickListener() {
            @Override
            public void onRemoveSelectedServiceClick(int serviceId, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                if (selectedServicesIds.contains(serviceId)) {
                    selectedServicesIds.remove((Integer) serviceId);
                    selectedServices.remove(position);
                    selectedServiceAdapter.notifyItemRemoved(position);
                }
                // Re-sums the remaining durations like the add path; if nothing with a duration
                // remains, serviceTime keeps its previous value.
                int timeAllServices = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0
                            && !selectedServices.get(i).getTime().equals("00:00")) {

                        timeAllServices = timeAllServices +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60 +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }
                if (timeAllServices > 0) {
                    if (timeAllServices > 1439) {
                        timeAllServices = 1439;
                    }
                    int hour = timeAllServices / 60;
                    int minutes = timeAllServices % 60;
                    serviceTime = String.format("%02d", hour) + ":" + String.format("%02d", minutes);
                    startPickerServiceHours = hour;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(serviceTime);
                }
            }
        });

        // Shows the chosen client's earlier note comments; see startAlertCommentHistory.
        imageFilterViewCommentHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertCommentHistory();
            }
        });

        // Taps on empty parts of the client card and of the dialog only drop focus, close the
        // keyboard and hide the service search list.
        constraintLayoutClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
            }
        });

        constraintLayoutDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
            }
        });

        // Opens the finance dialog; its values stay in income, tips and expenses until createNote
        // writes them.
        textViewAddFinance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogAddFinance();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Nothing is saved without a network; a toast asks for one and the form stays
                // open.
                if (Utils.isNetworkAvailable(context)) {
                    String comment = "";
                    if (appCompatEditTextNoteComment.getText() != null) {
                        // Apostrophes are stripped from the note comment, as they are from the new
                        // client's name, phone and comment below.
                        comment = appCompatEditTextNoteComment.getText().toString().trim().replace("'", "");
                    }
                    if (serviceTime.equals("00:00")) {
                        serviceTime = "";
                    }
                    String newServiceName = "";
                    // A new service name is taken only when the last search found no match;
                    // picking a result or opening the services dialog resets createNewService.
                    if (createNewService) {
                        if (appCompatEditTextService.getText() != null
                                && appCompatEditTextService.getText().toString().trim().length() > 0) {
                            newServiceName = appCompatEditTextService.getText().toString().trim();
                        }
                    }
                    Log.d("FS", "newServiceName: " + newServiceName);

                    // newClient is true only after a name that matched nothing was typed. If the
                    // trimmed name is blank in that state, the dialog closes without saving.
                    if (newClient) {
                        if (appCompatEditTextName.getText() != null) {
                            if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                                String clientName = appCompatEditTextName.getText().toString().trim().replace("'", "");
                                String clientPhoneNumber = "";
                                if ((appCompatEditTextPhoneNumber.getText() != null)
                                        && (appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0)) {
                                    // The phone is normalised by dropping apostrophes, dashes and
                                    // spaces, so "12 34-56" is stored as "123456".
                                    clientPhoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "")
                                            .replace("-", "")
                                            .replace(" ", "");
                                }
                                String clientComment = "";
                                if ((appCompatEditTextClientComment.getText() != null) && (appCompatEditTextClientComment.getText().toString().trim().length() > 0)) {
                                    clientComment = appCompatEditTextClientComment.getText().toString().trim().replace("'", "");
                                }

                                // Duplicate check against the chosen master's cached clients: two
                                // fields of every entry are compared with the name and, when one
                                // was given, with the phone. Any hit stops the save with a toast
                                // and keeps the form open.
                                boolean OK = false;
                                for (int i = 0; i < mClientsModel.getClientsMigrated().getClients().size(); i++) {
                                    if (mClientsModel.getClientsMigrated().getClients().get(i).getD().equals(clientName)) {
                                        OK = true;
                                    }
                                    if (clientPhoneNumber.length() > 0) {
                                        if (mClientsModel.getClientsMigrated().getClients().get(i).getE().equals(clientPhoneNumber)) {
                                            OK = true;
                                        }
                                    }
                                }
                                if (OK) {
                                    Toast.makeText(context, context.getString(R.string.toast_error_client_is_exists), Toast.LENGTH_SHORT).show();
                                } else {
                                    createNote(true, clientName, clientPhoneNumber, clientComment, comment, newServiceName);
                                }
                            } else {
                                dismiss();
                            }
                        }

                    } else {
                        // Existing client or no client at all: createNote picks its branch from
                        // selectedClientId.
                        createNote(false, "", "", "", comment, newServiceName);
                    }

                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }

            }
        });

        return view;
    }

    /**
     * Stretches the dialog window to full width with content height; doing this in onResume
     * applies it once the window exists and again after every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reads the arguments and fills the form once per dialog. It needs mSaloonMastersModel and
     * mServicesModel to be set; a null mNotesModel only leaves the month's notes empty. Without
     * arguments the date shows an error and OK is hidden, so nothing can be saved.
     */
    private void setNote() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            masterId = bundle.getString("masterId");
            timestamp = bundle.getLong("timestamp");
            date = bundle.getString("date");
            monthYear = bundle.getString("monthYear");

            // Finds the chosen master among the saloon masters for reminder settings, time zone,
            // name and currency. If masterId is not in the list these keep their defaults and the
            // adapters keep the preference currency.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                    masterIsReminders = mSaloonMastersModel.getSaloonMasters().get(i).isReminders();
                    masterRemindersTime = mSaloonMastersModel.getSaloonMasters().get(i).getRemindersTime();
                    masterTimeZone = mSaloonMastersModel.getSaloonMasters().get(i).getTimeZone();
                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                    currency = mSaloonMastersModel.getSaloonMasters().get(i).getCurrency();
                    addServicesAdapterEditText.setCurrency(currency);
                    selectedServiceAdapter.setCurrency(currency);
                }
            }

            if (mNotesModel != null) {
                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();

                // The month document whose id equals monthYear supplies notesMigrated for the
                // start-time helpers and the taken-time checks.
                for (int i = 0; i < monthNotesMigrated.size(); i++) {
                    if (monthNotesMigrated.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesMigrated.get(i).getNotes();
                    }
                }
            }

            onlineCreate = sharedPreferencesOnline.getBoolean("sp_online_create", false);

            // The icon shows the stored default; changeOnlineState flips it afterwards.
            if (onlineCreate) {
                imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
            } else {
                imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
            }


            String dateTemp = Utils.getDateFromDBDate(date);

            textViewDate.setText(dateTemp);

            // Start time is stored in minutes since midnight
            int startTime = sharedPreferencesSchedule.getInt("sp_schedule_start_time", 600);
            // With the default of 600, this gives 600 / 60 = 10 hours and 600 % 60 = 0 minutes,
            // "10:00".
            startPickerHours = startTime / 60;
            startPickerMinutes = startTime % 60;

            selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);

            // Start-time choice in order: a time from the previous day's notes, if the option is
            // on and the helper returns one, otherwise repeatPreviousNoteTime.
            boolean insertTimePreviousDay = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_previous_day", true);

            if (insertTimePreviousDay) {
                // A date string ending in "01" skips the previous-day lookup and goes straight to
                // repeatPreviousNoteTime.
                if (!date.substring(date.length() - 2).equals("01")) {
                    String noteTimePreviousDay = MigratedHelper.getNoteTimePreviousDay(date, notesMigrated);

                    if (noteTimePreviousDay.length() > 0) {
                        selectedTime = noteTimePreviousDay;

                        // The helper's HH:mm is turned into minutes and back: "14:30" is 14 * 60 +
                        // 30 = 870, giving hour 14 and minute 30.
                        startTime = (Integer.parseInt(selectedTime.substring(0, 2)) * 60) + Integer.parseInt(selectedTime.substring(3, 5));

                        startPickerHours = startTime / 60;
                        startPickerMinutes = startTime % 60;
                    } else {
                        repeatPreviousNoteTime();
                    }
                } else {
                    repeatPreviousNoteTime();
                }
            } else {
                repeatPreviousNoteTime();
            }

            textViewTime.setText(selectedTime);

            // currentTimeMillis is divided by 1000 before it is compared with the end-of-day
            // value. A past day takes priority over a taken time, so only one message is shown.
            long maxDayTimestamp = Utils.getEndOfDayTimestampFromDate(date);
            boolean timeThisDay = MigratedHelper.checkTimeThisDay(date, selectedTime, notesMigrated);

            if (System.currentTimeMillis() / 1000 > maxDayTimestamp) {
                textViewTimeError.setVisibility(View.VISIBLE);
                textViewTimeError.setText(context.getString(R.string.time_error_it_is_past_day));
                timeError = true;
            } else {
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

            // With no client chosen the form starts in empty-seat mode.
            textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
            textViewNameDescription.setVisibility(View.VISIBLE);

            textViewServiceTime.setText(serviceTime);

            // The service list is rebuilt from the chosen master's services and sorted by name
            // ignoring case.
            services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
            services.sort(new Comparator<Service>() {
                @Override
                public int compare(Service s1, Service s2) {
                    return s1.getName().compareToIgnoreCase(s2.getName());
                }
            });

            // addServicesAdapter exists only after the add-services dialog has been opened; the
            // search adapter gets the list on each filter call instead.
            if (addServicesAdapter != null) {
                addServicesAdapter.setServices(services);
            }
        } else {
            textViewDate.setText(context.getString(R.string.date_error));
            appCompatButtonOk.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the start time from the same day. With the current-day option on, an earlier note time
     * plus sp_schedule_additional_time minutes is used, or the configured start time when the
     * helper returns an empty string. With it off, the hours and minutes already in the fields are
     * formatted again unchanged.
     */
    private void repeatPreviousNoteTime() {
        boolean insertTimeCurrentDay = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_current_day", true);

        if (insertTimeCurrentDay) {
            String noteTime = MigratedHelper.getPreviousNoteTime(date, notesMigrated);

            if (noteTime.length() > 0) {
                int additionalTime = sharedPreferencesSchedule.getInt("sp_schedule_additional_time", 120);
                // Default gap is 120 minutes: a note at "18:30" gives 1110 + 120 = 1230 minutes,
                // so the new start is 20:30.
                int startTime = (Integer.parseInt(noteTime.substring(0, 2)) * 60) + Integer.parseInt(noteTime.substring(3, 5)) + additionalTime;

                // Clamp to 23:59
                if (startTime > 1439) {
                    // For example "23:00" plus 120 gives 1500 minutes, which becomes 1439,
                    // "23:59".
                    startTime = 1439;
                }

                startPickerHours = startTime / 60;
                startPickerMinutes = startTime % 60;

                selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
            } else {
                // No earlier note that day: the configured start time is used, 600 by default,
                // "10:00".
                int startTime = sharedPreferencesSchedule.getInt("sp_schedule_start_time", 600);

                startPickerHours = startTime / 60;
                startPickerMinutes = startTime % 60;

                selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
            }
        } else {
            selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
        }
    }

    /**
     * Shows a summary of one saloon client: group, comment, master, photo and contact buttons,
     * plus an appointment history across all masters. The history is built from the cached notes,
     * services and photos, loading the missing parts from Firestore first. Contact buttons without
     * data are dimmed but keep their listeners.
     */
    private void startAlertDialogClientMiniSaloon(int clientId, String masterFirestoreId, String globalId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewClient = getLayoutInflater()
                .inflate(R.layout.dialog_client_mini_saloon, null);
        ConstraintLayout constraintLayoutClientPhotoBackground = (ConstraintLayout) viewClient.findViewById(R.id.constraintLayoutClientPhotoBackground);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = (LinearLayoutCompat) viewClient.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = (TextView) viewClient.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = (TextView) viewClient.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = (TextView) viewClient.findViewById(R.id.textViewClientComment);
        TextView textViewMasterName = (TextView) viewClient.findViewById(R.id.textViewMasterName);
        AppCompatButton appCompatButtonOk = (AppCompatButton) viewClient.findViewById(R.id.appCompatButtonOk);

        // The client is looked up in the cached saloon clients by its local id together with its
        // master's id.
        SaloonClient saloonClient = MigratedHelper.getSaloonClient(clientId, masterFirestoreId, mSaloonMastersEntityModel.getClients());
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
        textViewMasterName.setText(saloonClient.getMasterName());

        // An online client has a global profile whose thumbnail takes precedence
        if (globalId.length() > 0) {
            // A failed profile read only logs and shows a toast; the summary stays open without a
            // profile photo.
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            firebaseFirestore.collection("clients")
                    .document(globalId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()) {
                                FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");
                                    String thumbnailToken = firestoreClient.getThumbnailToken();
                                    // The online profile's token-based thumbnail is tried first;
                                    // without a token the personal thumbnail path is used if there
                                    // is one.
                                    if (thumbnailToken.length() > 0) {
                                        String imageUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                        Picasso.get()
                                                .load(imageUrl)
                                                .into(imageFilterViewClientPhoto);
                                    } else if (saloonClient.getThumbnailPath().length() > 0) {
                                        Picasso.get()
                                                .load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath())
                                                .into(imageFilterViewClientPhoto);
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
        } else {
            // Offline client: only the personal thumbnail path can supply a photo, and the online
            // badge is hidden.
            if (saloonClient.getThumbnailPath().length() > 0) {
                Picasso.get()
                        .load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath())
                        .into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Alpha 0.2 marks a missing contact. The phone, SMS, WhatsApp and Viber buttons depend on
        // the phone number; Telegram stays fully visible when either a phone or a Telegram handle
        // is present.
        if (saloonClient.getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewViber.setAlpha(0.2f);
            if (saloonClient.getTelegram().length() == 0) {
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

        builder.setView(viewClient);
        alertDialogClientMini = builder.create();
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();

        // History button: builds the client's appointments across all masters, newest first. When
        // notes, services and photos each hold at least one entry per saloon master the cache is
        // used at once; otherwise missing notes are loaded first, then missing services and
        // photos.
        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                View view1 = getLayoutInflater()
                        .inflate(R.layout.dialog_appointments_mini_saloon, null);
                TextView textViewNoAppointments = (TextView) view1.findViewById(R.id.textViewNoAppointments);
                RecyclerView recyclerViewAppointments = (RecyclerView) view1.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton appCompatButtonOk = (AppCompatButton) view1.findViewById(R.id.appCompatButtonOk);

                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                // The adapter formats prices in the dialog's current currency.
                SaloonAppointmentAdapter saloonAppointmentAdapter = new SaloonAppointmentAdapter(currency);
                recyclerViewAppointments.setAdapter(saloonAppointmentAdapter);

                // Notes, services and photos of every master must be cached before the history can be built
                if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                    List<SaloonAppointment> filteredSaloonAppointments =
                            MigratedHelper.getSaloonAppointmentsHistory(clientId, masterFirestoreId,
                                    mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(),
                                    mSaloonMastersEntityModel.getPhotos());
                    // Sorted by descending timestamp, so an appointment at 1700 is listed before
                    // one at 1600.
                    filteredSaloonAppointments.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                        }
                    });
                    if (filteredSaloonAppointments.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                    } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                    }
                    saloonAppointmentAdapter.setAppointments(filteredSaloonAppointments);
                } else {
                    // Collects only the masters with no notes entry in the cache; just those are
                    // queried.
                    List<String> notesMastersIds = new ArrayList<>();

                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        boolean hasNotesForMaster = false;
                        for (int e = 0; e < mSaloonMastersEntityModel.getMonthNotes().size(); e++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(e).getMasterId())) {
                                hasNotesForMaster = true;
                            }
                        }
                        if (!hasNotesForMaster) {
                            notesMastersIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                        }
                    }

                    if (notesMastersIds.size() > 0) {
                        // reads starts at 1 for the query itself, and one more is added per
                        // returned document. The total is added to the stored statistic. For
                        // example, 12 note documents store 1 + 12 = 13.
                        reads = 1;

                        // A collection-group query over every notes subcollection, limited with
                        // whereIn to the masters whose notes are missing.
                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", notesMastersIds)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // An empty result is handled like any other: each
                                            // requested master then gets an entry with an empty
                                            // list of notes.
                                            if (task.getResult() != null) {
                                                List<SaloonMasterNotes> saloonMasterNotes = new ArrayList<>();
                                                List<MonthNotesMigrated> allFilteredNotes = new ArrayList<>();
                                                int notesReads = 0;

                                                for (QueryDocumentSnapshot queryDocumentSnapshots : task.getResult()) {
                                                    MonthNotesMigrated monthNotesMigrated = queryDocumentSnapshots.toObject(MonthNotesMigrated.class);
                                                    // Documents without a master id or notes are skipped
                                                    // but still counted as reads.
                                                    if (monthNotesMigrated.getMasterId() != null && monthNotesMigrated.getNotes() != null) {
                                                        allFilteredNotes.add(monthNotesMigrated);
                                                    }
                                                    notesReads++;
                                                }

                                                // Every queried master gets an entry, named from the
                                                // saloon masters, so the completeness check passes
                                                // next time even for a master with no notes.
                                                for (int i = 0; i < notesMastersIds.size(); i++) {
                                                    String masterName = "";
                                                    for (int e = 0; e < mSaloonMastersModel.getSaloonMasters().size(); e++) {
                                                        if (mSaloonMastersModel.getSaloonMasters().get(e).getId().equals(notesMastersIds.get(i))) {
                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(e).getName();
                                                        }
                                                    }
                                                    List<MonthNotesMigrated> filteredNotes = new ArrayList<>();
                                                    for (int e = 0; e < allFilteredNotes.size(); e++) {
                                                        if (allFilteredNotes.get(e).getMasterId().equals(notesMastersIds.get(i))) {
                                                            filteredNotes.add(allFilteredNotes.get(e));
                                                        }
                                                    }
                                                    SaloonMasterNotes saloonMasterNote = new SaloonMasterNotes(notesMastersIds.get(i),
                                                            masterName, filteredNotes);
                                                    saloonMasterNotes.add(saloonMasterNote);
                                                }

                                                // The new entries are appended to the cached list
                                                // and the model is published, so other screens also
                                                // see the loaded notes.
                                                List<SaloonMasterNotes> masterNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                                masterNotesList.addAll(saloonMasterNotes);
                                                mSaloonMastersEntityModel.setMonthNotes(masterNotesList);

                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                reads = reads + notesReads;

                                                // Stored statistic plus this query's reads; apply
                                                // writes the preference in the background.
                                                int mSpReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", mSpReads + reads).apply();

                                                // If services and photos are complete too, the
                                                // history is built now; otherwise their missing
                                                // masters are queried next.
                                                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                                                    List<SaloonAppointment> filteredSaloonAppointments =
                                                            MigratedHelper.getSaloonAppointmentsHistory(clientId, masterFirestoreId,
                                                                    mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(),
                                                                    mSaloonMastersEntityModel.getPhotos());
                                                    filteredSaloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });
                                                    if (filteredSaloonAppointments.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }
                                                    saloonAppointmentAdapter.setAppointments(filteredSaloonAppointments);
                                                } else {
                                                    // Masters with no services entry yet; photos are
                                                    // fetched for the same masters in the one query
                                                    // below.
                                                    List<String> servicesMastersIds = new ArrayList<>();

                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                        boolean hasServicesForMaster = false;
                                                        for (int e = 0; e < mSaloonMastersEntityModel.getServices().size(); e++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(e).getMasterId())) {
                                                                hasServicesForMaster = true;
                                                            }
                                                        }
                                                        if (!hasServicesForMaster) {
                                                            servicesMastersIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                        }
                                                    }

                                                    // Services and photos documents of a master share
                                                    // the database collection group and are told apart
                                                    // by their type field.
                                                    List<String> listServicePhotoTypes = new ArrayList<>();
                                                    listServicePhotoTypes.add("services");
                                                    listServicePhotoTypes.add("photos");

                                                    // reads restarts at 1 for this second query; the
                                                    // notes total has already been stored.
                                                    reads = 1;

                                                    // With no master missing services, the adapter's
                                                    // showHistory receives the model and both views
                                                    // instead of a query being run.
                                                    if (servicesMastersIds.isEmpty()) saloonAppointmentAdapter.showHistory(clientId, masterFirestoreId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                                                    else firebaseFirestore.collectionGroup("database")
                                                            .whereIn("masterId", servicesMastersIds)
                                                            .whereIn("type", listServicePhotoTypes)
                                                            .get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        // An empty result is handled like a failure here: a
                                                                        // generic error toast and no history list.
                                                                        if (!task.getResult().isEmpty()) {
                                                                            List<SaloonMasterServices> saloonMasterServices = new ArrayList<>();
                                                                            List<SaloonMasterPhotos> saloonMasterPhotos = new ArrayList<>();
                                                                            int dataReads = 0;

                                                                            // Each document is parsed by type: services need
                                                                            // master id, services and selected services; photos
                                                                            // need master id and photos. Other documents are
                                                                            // only counted.
                                                                            for (QueryDocumentSnapshot documentSnapshots : task.getResult()) {
                                                                                String type = documentSnapshots.getString("type");
                                                                                if (type != null) {
                                                                                    if (type.equals("services")) {
                                                                                        ServicesMigrated servicesMigrated = documentSnapshots.toObject(ServicesMigrated.class);
                                                                                        if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null &&
                                                                                                servicesMigrated.getSelectedServices() != null) {
                                                                                            String masterName = "";
                                                                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                                }
                                                                                            }
                                                                                            SaloonMasterServices mSaloonMasterServices = new SaloonMasterServices(servicesMigrated.getMasterId(),
                                                                                                    masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices());
                                                                                            saloonMasterServices.add(mSaloonMasterServices);
                                                                                        }
                                                                                    } else if (type.equals("photos")) {
                                                                                        PhotosMigrated photosMigrated = documentSnapshots.toObject(PhotosMigrated.class);
                                                                                        if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                            String masterName = "";
                                                                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                                }
                                                                                            }
                                                                                            SaloonMasterPhotos mSaloonMasterPhotos = new SaloonMasterPhotos(photosMigrated.getMasterId(),
                                                                                                    masterName, photosMigrated.getPhotos());
                                                                                            saloonMasterPhotos.add(mSaloonMasterPhotos);
                                                                                        }
                                                                                    }
                                                                                }
                                                                                dataReads++;
                                                                            }

                                                                            // Loaded services and photos are appended and
                                                                            // published like the notes above, and the history is
                                                                            // then built from the full cache.
                                                                            List<SaloonMasterServices> mSaloonMasterServices = mSaloonMastersEntityModel.getServices();
                                                                            mSaloonMasterServices.addAll(saloonMasterServices);
                                                                            mSaloonMastersEntityModel.setServices(mSaloonMasterServices);

                                                                            List<SaloonMasterPhotos> mSaloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();
                                                                            mSaloonMasterPhotos.addAll(saloonMasterPhotos);
                                                                            mSaloonMastersEntityModel.setPhotos(mSaloonMasterPhotos);

                                                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                            reads = reads + dataReads;

                                                                            int mSpReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", mSpReads + reads).apply();

                                                                            List<SaloonAppointment> filteredSaloonAppointments =
                                                                                    MigratedHelper.getSaloonAppointmentsHistory(clientId, masterFirestoreId,
                                                                                            mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(),
                                                                                            mSaloonMastersEntityModel.getPhotos());
                                                                            filteredSaloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                                                @Override
                                                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                                                }
                                                                            });
                                                                            if (filteredSaloonAppointments.size() == 0) {
                                                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                                recyclerViewAppointments.setVisibility(View.GONE);
                                                                            } else {
                                                                                textViewNoAppointments.setVisibility(View.GONE);
                                                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                            }
                                                                            saloonAppointmentAdapter.setAppointments(filteredSaloonAppointments);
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
                    } else if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                            mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                        // Every master already has notes, and services and photos are complete
                        // too, so the history is built from the cache.
                        List<SaloonAppointment> filteredSaloonAppointments =
                                MigratedHelper.getSaloonAppointmentsHistory(clientId, masterFirestoreId,
                                        mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(),
                                        mSaloonMastersEntityModel.getPhotos());
                        filteredSaloonAppointments.sort(new Comparator<SaloonAppointment>() {
                            @Override
                            public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                            }
                        });
                        if (filteredSaloonAppointments.size() == 0) {
                            textViewNoAppointments.setVisibility(View.VISIBLE);
                            recyclerViewAppointments.setVisibility(View.GONE);
                        } else {
                            textViewNoAppointments.setVisibility(View.GONE);
                            recyclerViewAppointments.setVisibility(View.VISIBLE);
                        }
                        saloonAppointmentAdapter.setAppointments(filteredSaloonAppointments);
                    } else {
                        // Only services or photos are missing: the same database query as above
                        // runs without a notes query before it.
                        List<String> servicesMastersIds = new ArrayList<>();

                        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                            boolean hasServicesForMaster = false;
                            for (int e = 0; e < mSaloonMastersEntityModel.getServices().size(); e++) {
                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(e).getMasterId())) {
                                    hasServicesForMaster = true;
                                }
                            }
                            if (!hasServicesForMaster) {
                                servicesMastersIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                            }
                        }

                        List<String> listServicePhotoTypes = new ArrayList<>();
                        listServicePhotoTypes.add("services");
                        listServicePhotoTypes.add("photos");

                        reads = 1;

                        if (servicesMastersIds.isEmpty()) saloonAppointmentAdapter.showHistory(clientId, masterFirestoreId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                        else firebaseFirestore.collectionGroup("database")
                                .whereIn("masterId", servicesMastersIds)
                                .whereIn("type", listServicePhotoTypes)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            if (!task.getResult().isEmpty()) {
                                                List<SaloonMasterServices> saloonMasterServices = new ArrayList<>();
                                                List<SaloonMasterPhotos> saloonMasterPhotos = new ArrayList<>();
                                                // One read per returned document, added to the 1
                                                // counted for the query.
                                                int servicesPhotosReads = 0;

                                                for (QueryDocumentSnapshot documentSnapshots : task.getResult()) {
                                                    String type = documentSnapshots.getString("type");
                                                    if (type != null) {
                                                        if (type.equals("services")) {
                                                            ServicesMigrated servicesMigrated = documentSnapshots.toObject(ServicesMigrated.class);
                                                            if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null &&
                                                                    servicesMigrated.getSelectedServices() != null) {
                                                                String masterName = "";
                                                                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId())) {
                                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                    }
                                                                }
                                                                SaloonMasterServices mSaloonMasterServices = new SaloonMasterServices(servicesMigrated.getMasterId(),
                                                                        masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices());
                                                                saloonMasterServices.add(mSaloonMasterServices);
                                                            }
                                                        } else if (type.equals("photos")) {
                                                            PhotosMigrated photosMigrated = documentSnapshots.toObject(PhotosMigrated.class);
                                                            if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                String masterName = "";
                                                                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId())) {
                                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                    }
                                                                }
                                                                SaloonMasterPhotos mSaloonMasterPhotos = new SaloonMasterPhotos(photosMigrated.getMasterId(),
                                                                        masterName, photosMigrated.getPhotos());
                                                                saloonMasterPhotos.add(mSaloonMasterPhotos);
                                                            }
                                                        }
                                                    }
                                                    servicesPhotosReads++;
                                                }

                                                List<SaloonMasterServices> mSaloonMasterServices = mSaloonMastersEntityModel.getServices();
                                                mSaloonMasterServices.addAll(saloonMasterServices);
                                                mSaloonMastersEntityModel.setServices(mSaloonMasterServices);

                                                List<SaloonMasterPhotos> mSaloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();
                                                mSaloonMasterPhotos.addAll(saloonMasterPhotos);
                                                mSaloonMastersEntityModel.setPhotos(mSaloonMasterPhotos);

                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                reads = reads + servicesPhotosReads;

                                                int mSpReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", mSpReads + reads).apply();

                                                List<SaloonAppointment> filteredSaloonAppointments =
                                                        MigratedHelper.getSaloonAppointmentsHistory(clientId, masterFirestoreId,
                                                                mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(),
                                                                mSaloonMastersEntityModel.getPhotos());
                                                filteredSaloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                    @Override
                                                    public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                        return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                    }
                                                });
                                                if (filteredSaloonAppointments.size() == 0) {
                                                    textViewNoAppointments.setVisibility(View.VISIBLE);
                                                    recyclerViewAppointments.setVisibility(View.GONE);
                                                } else {
                                                    textViewNoAppointments.setVisibility(View.GONE);
                                                    recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                }
                                                saloonAppointmentAdapter.setAppointments(filteredSaloonAppointments);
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

                // The dialog is shown at once; when a query is running, its callback fills the
                // adapter later.
                builder1.setView(view1);
                alertDialogAppointmentsMini = builder1.create();
                Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMini.show();

                // A note comment in the history opens in its own small dialog.
                saloonAppointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentClick(String comment) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View viewComment = getLayoutInflater()
                                .inflate(R.layout.dialog_comment, null);
                        TextView textViewComment = (TextView) viewComment.findViewById(R.id.textViewComment);
                        textViewComment.setText(comment);
                        builder.setView(viewComment);
                        alertDialogComment = builder.create();
                        Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogComment.show();
                    }
                });
                saloonAppointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoClick(List<Photo> photos) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // The photo dialog always opens at the first photo of the tapped
                        // appointment.
                        startAlertPhoto(0, photos);
                    }
                });

                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // Closes only the history; the client summary underneath stays open.
                        alertDialogAppointmentsMini.dismiss();
                    }
                });
            }
        });

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Contact actions go to the Utils helpers with the client's stored phone or
                // handle; an empty value is passed on as it is.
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

                // The stored WhatsApp template option, false by default, is passed on to
                // Utils.startWhatsApp.
                boolean version = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);

                Utils.startWhatsApp(saloonClient.getPhoneNumber(), context, version);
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

        // Closes only the summary; the history and comment dialogs opened from it have their own
        // close buttons.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogClientMini.dismiss();
            }
        });
    }

    /**
     * Lets the user pick one of the app colours for the note, or none. A tap stores the choice in
     * personalEvent at once; OK closes the dialog and recolours the personal-event label.
     */
    private void startAlertDialogPersonalEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);

        RecyclerView recyclerViewPersonalEventColors = view.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancelChoose = view.findViewById(R.id.textViewCancelChoose);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // The flexbox manager set just below replaces this one, so colours are laid out in
        // centred, wrapping rows.
        recyclerViewPersonalEventColors.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerViewPersonalEventColors.setLayoutManager(flexboxLayoutManager);
        recyclerViewPersonalEventColors.setNestedScrollingEnabled(false);

        List<Integer> colors = Utils.getAppColorList();
        personalEventColorAdapter = new PersonalEventColorAdapter(colors);
        personalEventColorAdapter.setColors(colors);
        // personalEvent is one-based and the adapter zero-based: a stored 3 highlights position 2.
        if (personalEvent > 0) {
            personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        }
        recyclerViewPersonalEventColors.setAdapter(personalEventColorAdapter);

        builder.setView(view);
        alertDialogPersonalEvent = builder.create();
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(position -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();

            personalEvent = position + 1;
            personalEventColorAdapter.setSelectedColor(position);
        });

        textViewCancelChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Cancel clears the choice: 0 means no colour, and -1 removes the adapter's
                // highlight.
                personalEvent = 0;
                personalEventColorAdapter.setSelectedColor(-1);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogPersonalEvent.dismiss();

                // The label colour follows the choice; Utils.getPersonalEventTextColor takes the
                // zero-based index.
                if (personalEvent > 0) {
                    Log.d("FS", "personalEvent: " + personalEvent);
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
                }
            }
        });
    }

    /**
     * Shows all services with ticks for those already selected and applies changes on OK: unticked
     * ids are removed, newly ticked ones added and the duration summed again. Ticks live on the
     * Service objects in services.
     */
    private void startAlertDialogAddServices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_services, null);

        TextView textViewCreateService = view.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServices = view.findViewById(R.id.recyclerViewServices);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Ticks are set from selectedServicesIds every time the dialog opens, so a dialog closed
        // without OK leaves no stale ticks for the next opening.
        for (Service service : services) service.setSelected(selectedServicesIds.contains(service.getId()));
        addServicesAdapter = new AddServicesAdapter(services, currency, false);
        recyclerViewServices.setAdapter(addServicesAdapter);

        builder.setView(view);
        alertDialogAddServices = builder.create();
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogAddServices.show();

        List<Integer> untickedServicesIds = new ArrayList<>();
        // The listener receives the state before the tap: a ticked service becomes unticked and
        // its id is kept for removal; ticking it again before OK drops that id. This listener has
        // no debounce check.
        addServicesAdapter.setOnServiceClickListener((position, selected) -> {
            Log.d("FS", "onServiceClick position: " + position);
            Log.d("FS", "onServiceClick selected: " + selected);
            services.get(position).setSelected(!selected);
            if (selected) untickedServicesIds.add(services.get(position).getId());
            else untickedServicesIds.remove((Integer) services.get(position).getId());
            addServicesAdapter.updateService(position);
        });

        textViewCreateService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogCreateService();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Ticked ids are added here without duplicates, and ids of services unticked in
                // this dialog are removed from selectedServicesIds.
                selectedServicesIds.removeAll(untickedServicesIds);
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).isSelected() && !selectedServicesIds.contains(services.get(i).getId())) {
                        selectedServicesIds.add(services.get(i).getId());
                    }
                }

                // An empty selection clears the list, the adapter and the visible row.
                if (selectedServicesIds.size() > 0) {
                    selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                    Log.d("FS", "selectedServices.size: " + selectedServices.size());
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                } else {
                    selectedServices.clear();
                    selectedServiceAdapter.clear();
                    recyclerViewSelectedServices.setVisibility(View.GONE);
                }

                // Same duration sum as the search path: three services of "01:00" give 180
                // minutes, shown as "03:00".
                int value = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                        int hoursToMins = Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60;
                        int mins = Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                        value += hoursToMins + mins;
                    }
                }

                if (value > 0) {
                    if (value > 1439) value = 1439;
                    int hours = value / 60;
                    int minutes = value % 60;
                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(serviceTime);
                }

                alertDialogAddServices.dismiss();
            }
        });
    }

    /**
     * Adds a service to the chosen master's services document in a transaction that takes the next
     * id from serviceLastId. An empty name, or null fields, just closes the dialog; without a
     * network a toast is shown and the dialog stays open.
     */
    private void startAlertDialogCreateService() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_create_service, null);

        AppCompatEditText appCompatEditTextServiceName = view.findViewById(R.id.appCompatEditTextServiceName);
        AppCompatEditText appCompatEditTextPrice = view.findViewById(R.id.appCompatEditTextPrice);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogCreateService = builder.create();
        Objects.requireNonNull(alertDialogCreateService.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogCreateService.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appCompatEditTextServiceName.getText() != null && appCompatEditTextPrice.getText() != null) {
                    String name = appCompatEditTextServiceName.getText().toString().trim().replace("'", "");
                    // An empty price is stored as 0.
                    int price = appCompatEditTextPrice.getText().toString().length() > 0 ? Integer.parseInt(appCompatEditTextPrice.getText().toString()) : 0;

                    if (name.length() > 0) {
                        if (Utils.isNetworkAvailable(context)) {
                            showLoading();

                            DocumentReference documentReference = firebaseFirestore.collection("masters").document(masterId).collection("database").document("services");
                            firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {
                                @Nullable
                                @Override
                                public Boolean apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                    // If the services document does not exist, nothing is written
                                    // and false is returned; the success listener then skips the
                                    // counters but still closes the dialog.
                                    DocumentSnapshot snapshot = transaction.get(documentReference);
                                    ServicesMigrated servicesMigrated = snapshot.toObject(ServicesMigrated.class);

                                    if (servicesMigrated != null) {
                                        // Example: serviceLastId 12 gives the new service id 13,
                                        // and the counter and the services array are updated in
                                        // the same transaction.
                                        int lastId = servicesMigrated.getServiceLastId() + 1;
                                        ServiceMigrated serviceMigrated = new ServiceMigrated();
                                        serviceMigrated.setA(lastId);
                                        serviceMigrated.setB(name);
                                        serviceMigrated.setC("");
                                        serviceMigrated.setD(price);

                                        transaction.update(documentReference, "serviceLastId", lastId, "services", FieldValue.arrayUnion(serviceMigrated));
                                    }

                                    return servicesMigrated != null;
                                }
                            }).addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                @Override
                                public void onSuccess(Boolean created) {
                                    Log.d("FS", "Transaction success!");

                                    if (created) {
                                        // These counters record one read and one write per created
                                        // service in this master's preferences.
                                        int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + 1).apply();

                                        int writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writes + 1).apply();
                                    }

                                    hideLoading();
                                    alertDialogCreateService.dismiss();
                                    // The service lists refresh only when the selected-master
                                    // LiveData emits again after this flag is set.
                                    serviceAdded = true;
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.d("FS", "Transaction failure.", e);

                                    hideLoading();
                                    Toast.makeText(context, context.getString(R.string.toast_error_create_service), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        alertDialogCreateService.dismiss();
                    }
                } else {
                    alertDialogCreateService.dismiss();
                }
            }
        });
    }

    /**
     * Stores the chosen client's id and master, fills the client card from the cached saloon
     * clients and loads the photo. Choosing a client shows the comment, service and finance rows.
     */
    private void selectClient(int clientId, String masterId, String masterName) {
        newClient = false;

        selectedClientId = clientId;
        selectedClientMasterId = masterId;
        selectedClientMasterName = masterName;

        constraintLayoutClient.setVisibility(View.VISIBLE);
        relativeLayoutNoteComment.setVisibility(View.VISIBLE);
        relativeLayoutService.setVisibility(View.VISIBLE);
        textViewAddFinance.setVisibility(View.VISIBLE);

        Client saloonClientToNote = MigratedHelper.getSaloonClientToNote(clientId, masterId, mSaloonMastersEntityModel.getClients());

        selectedClientName = saloonClientToNote.getName();

        textViewClientName.setText(saloonClientToNote.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(saloonClientToNote.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(saloonClientToNote.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(saloonClientToNote.getClientGroup().getColor())));

        if (saloonClientToNote.getComment().length() > 0) {
            textViewClientComment.setVisibility(View.VISIBLE);
            textViewClientComment.setText(saloonClientToNote.getComment());
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        textViewMasterName.setText(masterName);
        linearLayoutCompatMasterClient.setVisibility(View.VISIBLE);

        // clientFirestoreId decides the photo source here and, later in createNote, whether the
        // client-side appointment, notification and reminders are written.
        clientFirestoreId = saloonClientToNote.getFirestoreId();
        Log.d("FS", "clientFirestoreId: " + clientFirestoreId);

        if (saloonClientToNote.getFirestoreId().length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);

            getFirestoreClient(clientFirestoreId, saloonClientToNote);
        } else {
            /** Loading thumbnailPath */

            if (saloonClientToNote.getThumbnailPath().length() > 0) {
                String thumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClientToNote.getThumbnailPath();
                Picasso.get().load(thumbnail).into(imageFilterViewClientPhoto);
            }

            imageFilterViewClientOnline.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the client's online profile to choose the thumbnail, falling back to the personal
     * thumbnail path when the profile has no token. A missing document or failed read shows a
     * toast but keeps the selection.
     */
    private void getFirestoreClient(String firestoreId, Client saloonClientToNote) {
        firebaseFirestore.collection("clients")
                .document(firestoreId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);

                            if (firestoreClient != null) {
                                Log.d("FS", "firestoreClient loaded");

                                String thumbnailToken = firestoreClient.getThumbnailToken();
                                if (thumbnailToken.length() > 0) {
                                    String thumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                    Picasso.get().load(thumbnail).into(imageFilterViewClientPhoto);
                                } else {
                                    if (saloonClientToNote.getThumbnailPath().length() > 0) {
                                        String thumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClientToNote.getThumbnailPath();
                                        Picasso.get().load(thumbnail).into(imageFilterViewClientPhoto);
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
     * Shows photos in a pager opened at index; tapping a photo opens it full screen in
     * StfalconImageViewer.
     */
    private void startAlertPhoto(int index, List<Photo> selectedPhotoList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_photo, null);

        ViewPager2 viewPagerPhoto = v.findViewById(R.id.viewPagerPhoto);
        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(selectedPhotoList);
        viewPagerPhoto.setAdapter(photoViewPagerAdapter);
        // Two pages are kept on each side and clipping is off, so neighbouring photos peek past
        // the padding.
        viewPagerPhoto.setOffscreenPageLimit(2);
        viewPagerPhoto.setClipToPadding(false);
        viewPagerPhoto.setClipChildren(false);
        // Child 0 of a ViewPager2 is its internal RecyclerView, where the overscroll glow is
        // turned off.
        viewPagerPhoto.getChildAt(0).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Pages shrink vertically with distance: position 0 gives 1.0, ±1 gives 0 * 0.2 +
                // 0.8 = 0.8, and 0.5 gives 0.9.
                float r = 1 - Math.abs(position);
                page.setScaleY(r * 0.2F + 0.8F);
            }
        });
        viewPagerPhoto.setPageTransformer(compositePageTransformer);
        viewPagerPhoto.setCurrentItem(index, false);

        builder.setView(v);
        alertDialogPhoto = builder.create();
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();

        // The viewer gets a one-item list built from the tapped photo path and loads it with
        // Picasso.
        photoViewPagerAdapter.setOnPhotoViewPagerClickListener((photoPath) -> new StfalconImageViewer.Builder<>(getContext(),
                Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/note-photo%2F" + photoPath),
                new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String url) {
                        Picasso.get().load(url).into(imageView);
                    }
                }).withHiddenStatusBar(false).show());
    }

    /**
     * Restores the unfiltered client list and the normal form: the list hidden, and the OK, colour
     * and duration controls shown.
     */
    private void resetLiveSearch() {
        saloonClientToNoteAdapter.setClients(saloonClientsToNote);
        recyclerViewClients.setVisibility(View.GONE);
        appCompatButtonOk.setVisibility(View.VISIBLE);
        textViewPersonalEvent.setVisibility(View.VISIBLE);
        linearLayoutCompatServiceTime.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the free-text client entry once a client is chosen. Setting the name to "" runs the
     * name watcher first; the visibility calls after it override what the watcher showed.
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
     * Drops focus from all five edit fields and closes the keyboard. It also hides the service
     * search list, so a tap elsewhere ends an unfinished service search without changing its text.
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
     * Undoes selectClient and returns to empty-seat mode. Selected services, the service search
     * and the finance values are cleared too, so none carry over to another client; serviceTime
     * and personalEvent are kept.
     */
    private void removeClient() {
        constraintLayoutClient.setVisibility(View.GONE);
        appCompatEditTextName.setVisibility(View.VISIBLE);
        imageFilterViewAddFromClients.setVisibility(View.VISIBLE);
        textViewAddFinance.setVisibility(View.GONE);
        appCompatEditTextNoteComment.setText("");
        relativeLayoutNoteComment.setVisibility(View.GONE);

        selectedClientId = 0;
        clientFirestoreId = "";
        selectedClientName = "";
        selectedClientMasterId = "";
        selectedClientMasterName = "";

        recyclerViewSelectedServices.setVisibility(View.GONE);
        selectedServices.clear();
        selectedServicesIds.clear();
        selectedServiceAdapter.clear();

        textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
        textViewNameDescription.setVisibility(View.VISIBLE);
        relativeLayoutService.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.GONE);

        recyclerViewServices.setVisibility(View.GONE);
        appCompatEditTextService.setText("");
        createNewService = false;

        income = 0;
        tips = 0;
        expenses = 0;
    }

    /**
     * Gives the search adapter the full list again and hides the results. INVISIBLE keeps the
     * description's space in the layout, unlike GONE.
     */
    private void resetAddServices() {
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.INVISIBLE);
    }

    /**
     * Flips onlineCreate and its icon for this dialog only; the stored sp_online_create value that
     * setNote reads is not changed.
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
     * Lists the selected client's past note comments from every master's notes. If fewer notes
     * entries are cached than there are masters, the missing masters are loaded first and the list
     * fills in when the query completes.
     */
    private void startAlertCommentHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);

        RecyclerView recyclerViewCommentHistory = v.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton appCompatButtonOk = v.findViewById(R.id.appCompatButtonOk);

        recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        commentAdapter = new SaloonCommentAdapter(new ArrayList<>());
        recyclerViewCommentHistory.setAdapter(commentAdapter);

        if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()) {
            // Masters whose notes are not cached yet are loaded from Firestore
            List<String> monthNotesFromFS = new ArrayList<>();

            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean isExist = false;
                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    monthNotesFromFS.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }

            // reads starts at 1 for the query and grows by one per returned document before it is
            // added to the stored total.
            reads = 1;
            firebaseFirestore
                    .collectionGroup("notes")
                    .whereIn("masterId", monthNotesFromFS)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // An empty result still gives each queried master an entry.
                                if (task.getResult() != null) {
                                    List<SaloonMasterNotes> notesToMigrate = new ArrayList<>();
                                    List<MonthNotesMigrated> monthNotesList = new ArrayList<>();
                                    int stat = 0;

                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        MonthNotesMigrated monthNotes = document.toObject(MonthNotesMigrated.class);
                                        // Documents without a master id or notes are skipped but
                                        // counted.
                                        if (monthNotes.getMasterId() != null && monthNotes.getNotes() != null) {
                                            monthNotesList.add(monthNotes);
                                        }
                                        stat++;
                                    }

                                    // Each queried master gets an entry, even with no notes, so
                                    // the count check passes the next time the dialog opens.
                                    for (int j = 0; j < monthNotesFromFS.size(); j++) {
                                        String masterName = "";
                                        for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {
                                            if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(monthNotesFromFS.get(j))) {
                                                masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();
                                            }
                                        }

                                        List<MonthNotesMigrated> saloonMasterNotesList = new ArrayList<>();
                                        for (int a = 0; a < monthNotesList.size(); a++) {
                                            if (monthNotesList.get(a).getMasterId().equals(monthNotesFromFS.get(j))) {
                                                saloonMasterNotesList.add(monthNotesList.get(a));
                                            }
                                        }

                                        notesToMigrate.add(new SaloonMasterNotes(monthNotesFromFS.get(j), masterName, saloonMasterNotesList));
                                    }

                                    List<SaloonMasterNotes> saloonMasterNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                    saloonMasterNotesList.addAll(notesToMigrate);
                                    mSaloonMastersEntityModel.setMonthNotes(saloonMasterNotesList);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                    reads = reads + stat;
                                    int lastMasterStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster
                                            .edit()
                                            .putInt("sp_master_last_stat_reads", lastMasterStatReads + reads)
                                            .apply();

                                    // Comments come from the refreshed cache for the selected
                                    // client's id and its master's id.
                                    comments = MigratedHelper.getSaloonCommentsHistory(selectedClientId,
                                            selectedClientMasterId,
                                            mSaloonMastersEntityModel.getMonthNotes());
                                    commentAdapter.setComments(comments);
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
            // Everything is cached: comments are built at once and no read is counted.
            comments = MigratedHelper.getSaloonCommentsHistory(selectedClientId,
                    selectedClientMasterId, mSaloonMastersEntityModel.getMonthNotes());
            commentAdapter.setComments(comments);
        }

        builder.setView(v);
        alertDialogCommentHistory = builder.create();
        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCommentHistory.show();

        appCompatButtonOk.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogCommentHistory.dismiss();
        });
    }

    /**
     * Edits income, tips and expenses for the note. With the income-sum option on, the default,
     * income is pre-filled with the total price of the selected services; empty fields are saved
     * as 0.
     */
    private void startAlertDialogAddFinance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        AppCompatEditText appCompatEditTextIncome = v.findViewById(R.id.appCompatEditTextIncome),
                appCompatEditTextTips = v.findViewById(R.id.appCompatEditTextTips),
                appCompatEditTextExpenses = v.findViewById(R.id.appCompatEditTextExpenses);
        TextView textViewIncomeDescription = v.findViewById(R.id.textViewIncomeDescription);
        AppCompatButton appCompatButtonOk = v.findViewById(R.id.appCompatButtonOk);

        boolean isSumIncomeFromServices = sharedPreferencesFinance
                .getBoolean("sp_finance_sum_income_from_services", true);
        if (isSumIncomeFromServices) {
            int sumIncome = 0;

            for (int i = 0; i < selectedServices.size(); i++) {
                if (selectedServices.get(i).getPrice() > 0) {
                    // Only positive prices count, and the hint appears once one does. Prices 1500
                    // and 800 give 2300.
                    sumIncome += selectedServices.get(i).getPrice();
                    textViewIncomeDescription.setVisibility(View.VISIBLE);
                }
            }

            // A zero sum keeps the income entered earlier.
            if (sumIncome > 0) this.income = sumIncome;
        }

        // Zero values are shown as empty fields rather than "0".
        appCompatEditTextIncome.setText(income > 0 ? String.valueOf(income) : "");
        appCompatEditTextTips.setText(tips > 0 ? String.valueOf(tips) : "");
        appCompatEditTextExpenses.setText(expenses > 0 ? String.valueOf(expenses) : "");

        builder.setView(v);
        alertDialogAddFinance = builder.create();
        Objects.requireNonNull(alertDialogAddFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddFinance.show();

        appCompatButtonOk.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();

            // Each field is trimmed and parsed as a whole number; an empty field sets its value to
            // 0.
            if (appCompatEditTextIncome.getText() != null) {
                if (appCompatEditTextIncome.getText().toString().trim().length() > 0) {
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

            alertDialogAddFinance.dismiss();
        });
    }


    /**
     * Builds and commits the note in one Firestore transaction, in one of three ways: a new client
     * with the note, a note for the selected client, or a note with no client. Note, counters,
     * services, reminders and notifications are written together, so all are saved or none. On
     * success the dialog closes and the counted reads and writes join the stored statistics; on
     * failure a toast appears and the form stays.
     */
    private void createNote(boolean createClient, String clientName, String clientPhoneNumber, String clientComment, String noteComment, String newServiceName){
        showLoading();
        // исполнитель (тот кто создает запись) является ВЛАДЕЛЬЦЕМ?
        boolean finalOwnerIsEditor = mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId());
        // исполнитель (тот кто создает запись) является МАСТЕРОМ КОТОРЫЙ ВЫБРАН при создании записи?
        boolean finalOwnerIsSelectedMaster = masterId.equals(mSaloonModel.getSaloon().getOwnerId());
        // получение fcm токена сотрудника которому создается запись для оповещения
        String masterFcmToken = "";
        boolean masterAndroid = false;
        // получение fcm токена мастера красоты (владельца)
        String ownerFcmToken = "";
        boolean ownerAndroid = false;
        // The FCM token and platform flag are taken for the chosen master and for the saloon
        // owner; if either is missing from the list, the empty token and false remain.
        for(int i=0; i<mSaloonMastersModel.getSaloonMasters().size(); i++){
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)){
                masterFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                masterAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())){
                ownerFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                ownerAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
        }
        // Notification text: the new service name first, then the stored text of each selected
        // service id, one per line. A new name and two selected ids give three lines, with no
        // newline after the last selected service.
        StringBuilder sb = new StringBuilder();
        if (newServiceName.length()>0 || selectedServicesIds.size()>0){
            if (newServiceName.length()>0) {
                sb.append(newServiceName).append("\n");
            }
            if (selectedServicesIds.size()>0){
                for (int i=0; i<selectedServicesIds.size(); i++){
                    for (int n=0; n< mServicesModel.getServicesMigrated().getServices().size(); n++){
                        // Compared as ints: the Integer from the list is unboxed before ==.
                        if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(n).getA()){
                            sb.append(mServicesModel.getServicesMigrated().getServices().get(n).getB());
                            if (i < selectedServicesIds.size()-1){
                                sb.append("\n");
                            }
                        }
                    }
                }
            }
        }
        String noteServices = sb.toString();
        // All four references live under the chosen master rather than the user creating the note;
        // the month document is keyed by monthYear.
        DocumentReference documentReferenceClients = firebaseFirestore.collection("masters").document(masterId).collection("database").document("clients");
        DocumentReference documentReferenceServices = firebaseFirestore.collection("masters").document(masterId).collection("database").document("services");
        DocumentReference documentReferenceNotes = firebaseFirestore.collection("masters").document(masterId).collection("database").document("notes");
        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(masterId).collection("database").document("notes").collection("notes").document(monthYear);
        // Final copies, because the anonymous transaction function can only capture effectively
        // final locals.
        String finalMasterFcmToken = masterFcmToken;
        boolean finalMasterAndroid = masterAndroid;
        String finalOwnerFcmToken = ownerFcmToken;
        boolean finalOwnerAndroid = ownerAndroid;
        // Firestore may run this function again if a document it read changes before commit. Each
        // new ID is read from a lastId counter and written back in the same transaction, so two
        // people creating notes at once cannot both get the same note, client or service ID.
        // The counters are reset at the start of each run. They reach the stored statistics only
        // in the success listener.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                reads = 0;
                writes = 0;
                // New-client path: four documents are read first. Firestore requires all
                // transaction reads before any write, and the optional reminder read below also
                // comes before the first write.
                if (createClient){
                    DocumentSnapshot documentSnapshotClients = transaction.get(documentReferenceClients);
                    DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                    DocumentSnapshot documentSnapshotServices = transaction.get(documentReferenceServices);
                    DocumentSnapshot documentSnapshotMonthNotes = transaction.get(documentReferenceMonthNotes);
                    ClientsMigrated clientsMigrated = documentSnapshotClients.toObject(ClientsMigrated.class);
                    NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);
                    ServicesMigrated servicesMigrated = documentSnapshotServices.toObject(ServicesMigrated.class);
                    MonthNotesMigrated monthNotesMigrated = documentSnapshotMonthNotes.toObject(MonthNotesMigrated.class);
                    reads = reads + 4;
                    // If the clients, notes or month document is missing, the function returns
                    // without writing and the success listener still closes the dialog.
                    if (clientsMigrated != null && notesMigrated != null && monthNotesMigrated != null){
                        // создается новый клиент
                        int newClientId = clientsMigrated.getClientLastId()+1;
                        // Next ids come from the counters just read: clientLastId 41 gives client
                        // 42, and the note id is notes lastId + 1 in the same way.
                        ClientMigrated newClient = new ClientMigrated();
                        newClient.setA(newClientId);
                        newClient.setB(1);
                        newClient.setC("");
                        newClient.setD(clientName);
                        newClient.setE(clientPhoneNumber);
                        newClient.setF(clientComment);
                        newClient.setG("");
                        newClient.setH("");
                        newClient.setI("");
                        newClient.setJ("");
                        newClient.setK("");
                        newClient.setL("");
                        newClient.setM(false);
                        // создается новая запись
                        int newNoteId = notesMigrated.getLastId()+1;
                        NoteMigrated newNote = new NoteMigrated();
                        newNote.setA(newNoteId);
                        newNote.setB(timestamp);
                        newNote.setC(selectedTime);
                        newNote.setD(date);
                        newNote.setE(newClientId);
                        newNote.setF("");
                        newNote.setG("");
                        newNote.setH(false);
                        newNote.setI(serviceTime);
                        newNote.setJ(noteComment);
                        newNote.setK(personalEvent);
                        newNote.setL(income);
                        newNote.setM(tips);
                        newNote.setN(expenses);
                        // Stays empty unless a new master reminder document is created; an
                        // existing reminder for the date is updated and needs no new link.
                        String masterReminderId = "";
                        if (masterIsReminders){
                            // Utils.createRemind decides whether a reminder can still be made;
                            // when it returns false only a log line is written.
                            if (Utils.createRemind(selectedTime, date, masterTimeZone, masterRemindersTime)){
                                DocumentReference reminderFSDocRef;
                                String masterReminderFSId = "";
                                // The month document links dates to reminder documents; the last
                                // match for the date wins.
                                for (int i2=0; i2<monthNotesMigrated.getMasterReminders().size(); i2++){
                                    if (monthNotesMigrated.getMasterReminders().get(i2).getA().equals(date)){
                                        masterReminderFSId = monthNotesMigrated.getMasterReminders().get(i2).getB();
                                    }
                                }
                                if (masterReminderFSId.length()>0){
                                    reminderFSDocRef = firebaseFirestore.collection("masters-reminders").document(masterReminderFSId);
                                    DocumentSnapshot reminderFSDoc = transaction.get(reminderFSDocRef);
                                    reads = reads + 1;
                                    FirestoreMasterReminder masterReminderMigrated = reminderFSDoc.toObject(FirestoreMasterReminder.class);
                                    if (masterReminderMigrated != null){
                                        List<FirestoreReminderNote> notes = masterReminderMigrated.getNotes();
                                        // The new note joins the existing reminder, whose time
                                        // becomes the earliest note time. HH:mm strings sort
                                        // correctly as text, so "09:00" comes before "14:30".
                                        notes.add(new FirestoreReminderNote(newNoteId, selectedTime));
                                        // найти время первого напоминания и заменить в основном reminder
                                        List<String> nullList = new ArrayList<>();
                                        for (FirestoreReminderNote remindNote : notes){
                                            nullList.add(remindNote.getTime());
                                        }
                                        nullList.sort(new Comparator<String>() {
                                            @Override
                                            public int compare(String lhs, String rhs) {
                                                return lhs.compareToIgnoreCase(rhs);
                                            }
                                        });
                                        String time = nullList.get(0);

                                        writes = writes + 1;
                                        transaction.update(reminderFSDocRef, "notes", notes, "time", time, "timestamp", Utils.getFirestoreRemindersTimestamp(time, date, masterTimeZone, masterRemindersTime));
                                    }
                                }else {
                                    // No reminder for this date yet: a new document with an auto
                                    // id is created, and its id is linked in the month document
                                    // below.
                                    reminderFSDocRef = firebaseFirestore.collection("masters-reminders").document();
                                    List<FirestoreReminderNote> notes = new ArrayList<>();
                                    notes.add(new FirestoreReminderNote(newNoteId, selectedTime));
                                    FirestoreMasterReminder masterReminderMigrated = new FirestoreMasterReminder();
                                    masterReminderMigrated.setId(reminderFSDocRef.getId());
                                    masterReminderMigrated.setMasterId(masterId);
                                    masterReminderMigrated.setTime(selectedTime);
                                    masterReminderMigrated.setDate(date);
                                    masterReminderMigrated.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, masterRemindersTime));
                                    masterReminderMigrated.setNotes(notes);
                                    masterReminderId = reminderFSDocRef.getId();
                                    transaction.set(reminderFSDocRef, masterReminderMigrated);
                                    writes = writes + 1;
                                }
                            }else {
                                Log.d("FS", "to late for remind");
                            }
                        }
                        // Note and reminder link go in one update of the month document;
                        // arrayUnion appends each value.
                        if (masterReminderId.length()>0){
                            MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                            masterReminderMigrated.setA(date);
                            masterReminderMigrated.setB(masterReminderId);
                            writes = writes + 1;
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote), "masterReminders", FieldValue.arrayUnion(masterReminderMigrated));
                        }else {
                            writes = writes + 1;
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                        }

                        // проверка есть ли услуги И если есть услуги есть записть в базе услуг
                        if ((newServiceName.length()>0 || selectedServicesIds.size()>0) && servicesMigrated != null){
                            if (selectedServicesIds.size()>0){ // добавление выбраных услуг
                                // Selected-service ids are consecutive from selectedServiceLastId
                                // + 1 in selection order: with last id 7 and three services they
                                // are 8, 9 and 10, and lastId becomes 10.
                                int firstId = servicesMigrated.getSelectedServiceLastId()+1;
                                List<SelectedServiceMigrated> selectedServicesList = new ArrayList<>();
                                for (int i = 0; i<selectedServicesIds.size(); i++){
                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                    selectedService.setA(firstId+i);
                                    selectedService.setB(selectedServicesIds.get(i));
                                    selectedService.setC(newNoteId);
                                    selectedServicesList.add(selectedService);
                                }
                                int lastId = firstId+selectedServicesList.size()-1;
                                if (newServiceName.length()>0){ // добавление новой услуги
                                    // A new service gets serviceLastId + 1 and price 0, and its
                                    // link takes the next selected-service id, 11 in the example
                                    // above.
                                    int newServiceId = servicesMigrated.getServiceLastId()+1;
                                    ServiceMigrated newService = new ServiceMigrated();
                                    newService.setA(newServiceId);
                                    newService.setB(newServiceName);
                                    newService.setC("");
                                    newService.setD(0);
                                    int newLastId = lastId+1;
                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                    selectedService.setA(newLastId);
                                    selectedService.setB(newServiceId);
                                    selectedService.setC(newNoteId);
                                    selectedServicesList.add(selectedService);
                                    writes = writes + 1;
                                    // toArray spreads the list into arrayUnion's varargs, so each
                                    // link is added as its own array element.
                                    transaction.update(documentReferenceServices, "serviceLastId", newServiceId,"services",FieldValue.arrayUnion(newService), "selectedServiceLastId", newLastId, "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                }else { // сохранение выбрцнных услуг, без новой услуги
                                    writes = writes + 1;
                                    transaction.update(documentReferenceServices, "selectedServiceLastId", lastId, "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                }
                            }else if (newServiceName.length()>0){ // если только новая услуга
                                // Only a new service: its link takes the first free
                                // selected-service id.
                                int newServiceId = servicesMigrated.getServiceLastId()+1;
                                ServiceMigrated newService = new ServiceMigrated();
                                newService.setA(newServiceId);
                                newService.setB(newServiceName);
                                newService.setC("");
                                newService.setD(0);
                                int firstId = servicesMigrated.getSelectedServiceLastId()+1;
                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                selectedService.setA(firstId);
                                selectedService.setB(newServiceId);
                                selectedService.setC(newNoteId);
                                writes = writes + 1;
                                transaction.update(documentReferenceServices, "serviceLastId", newServiceId,"services",FieldValue.arrayUnion(newService), "selectedServiceLastId", firstId, "selectedServices", FieldValue.arrayUnion(selectedService));
                            }
                        }

                        // Both counters are written back, so the next transaction starts after
                        // these ids.
                        transaction.update(documentReferenceNotes, "lastId", newNoteId);
                        transaction.update(documentReferenceClients, "clientLastId", newClientId, "clients", FieldValue.arrayUnion(newClient));
                        // оповещение сотруднику
                        DocumentReference notificationDocumentReferenceMaster = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                        // A new document in the saloon's fcm collection carries the chosen
                        // master's token, the editor's name, the client and the note details.
                        FirestoreSaloonNotification saloonNotificationMaster = new FirestoreSaloonNotification();
                        saloonNotificationMaster.setId(notificationDocumentReferenceMaster.getId());
                        saloonNotificationMaster.setSaloonId(mSaloonModel.getSaloon().getId());
                        saloonNotificationMaster.setType("new_appointment_for_you");
                        saloonNotificationMaster.setFcmToken(finalMasterFcmToken);
                        saloonNotificationMaster.setAndroid(finalMasterAndroid);
                        saloonNotificationMaster.setEditorName(mMasterModel.getName());
                        saloonNotificationMaster.setClientName(clientName);
                        saloonNotificationMaster.setNoteDate(date);
                        saloonNotificationMaster.setNoteTime(selectedTime);
                        saloonNotificationMaster.setNoteServices(noteServices);
                        transaction.set(notificationDocumentReferenceMaster, saloonNotificationMaster);
                        // Counts three writes at once: the notes counter, the clients update and
                        // this notification.
                        writes = writes + 3;
                        // если владелец не исполнитель и не выбранный мастер, то оповестить и его
                        if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster){
                            // The owner notification gets its own auto id and also names the
                            // master holding the note.
                            DocumentReference notificationDocumentReferenceOwner = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                            FirestoreSaloonNotification saloonNotificationOwner = new FirestoreSaloonNotification();
                            saloonNotificationOwner.setId(notificationDocumentReferenceOwner.getId());
                            saloonNotificationOwner.setSaloonId(mSaloonModel.getSaloon().getId());
                            saloonNotificationOwner.setType("new_appointment_in_master");
                            saloonNotificationOwner.setFcmToken(finalOwnerFcmToken);
                            saloonNotificationOwner.setAndroid(finalOwnerAndroid);
                            saloonNotificationOwner.setEditorName(mMasterModel.getName());
                            saloonNotificationOwner.setHolderName(masterName);
                            saloonNotificationOwner.setClientName(clientName);
                            saloonNotificationOwner.setNoteDate(date);
                            saloonNotificationOwner.setNoteTime(selectedTime);
                            saloonNotificationOwner.setNoteServices(noteServices);
                            transaction.set(notificationDocumentReferenceOwner, saloonNotificationOwner);
                            writes = writes + 1;
                        }
                    }
                }else if (selectedClientId>0){
                    // создается новая запись
                    DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                    // Existing-client path: three reads, plus one for an existing reminder, all
                    // before any write; the clients document is not touched.
                    DocumentSnapshot documentSnapshotServices = transaction.get(documentReferenceServices);
                    DocumentSnapshot documentSnapshotMonthNotes = transaction.get(documentReferenceMonthNotes);
                    NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);
                    ServicesMigrated servicesMigrated = documentSnapshotServices.toObject(ServicesMigrated.class);
                    MonthNotesMigrated monthNotesMigrated = documentSnapshotMonthNotes.toObject(MonthNotesMigrated.class);
                    reads = reads + 3;
                    if (notesMigrated != null && monthNotesMigrated != null){
                        int newNoteId = notesMigrated.getLastId()+1;
                        NoteMigrated newNote = new NoteMigrated();
                        newNote.setA(newNoteId);
                        newNote.setB(timestamp);
                        newNote.setC(selectedTime);
                        newNote.setD(date);
                        newNote.setE(selectedClientId);
                        newNote.setF(clientFirestoreId);
                        // The client's master is stored only when it differs from the schedule
                        // owner, such as a client from another master's list; otherwise an empty
                        // string.
                        if (selectedClientMasterId.length()>0){
                            if (selectedClientMasterId.equals(masterId)){
                                newNote.setG("");
                            }else {
                                newNote.setG(selectedClientMasterId);
                            }
                        }else {
                            newNote.setG("");
                        }
                        // The note records whether the client has an online profile.
                        if (clientFirestoreId.length()>0){
                            newNote.setH(true);
                        }else {
                            newNote.setH(false);
                        }
                        newNote.setI(serviceTime);
                        newNote.setJ(noteComment);
                        newNote.setK(personalEvent);
                        newNote.setL(income);
                        newNote.setM(tips);
                        newNote.setN(expenses);
                        String masterReminderId = "";
                        // Master reminder handling is the same as in the new-client path.
                        if (masterIsReminders){
                            if (Utils.createRemind(selectedTime, date, masterTimeZone, masterRemindersTime)){
                                DocumentReference reminderFSDocRef;
                                String masterReminderFSId = "";
                                for (int i2=0; i2<monthNotesMigrated.getMasterReminders().size(); i2++){
                                    if (monthNotesMigrated.getMasterReminders().get(i2).getA().equals(date)){
                                        masterReminderFSId = monthNotesMigrated.getMasterReminders().get(i2).getB();
                                    }
                                }
                                if (masterReminderFSId.length()>0){
                                    reminderFSDocRef = firebaseFirestore.collection("masters-reminders").document(masterReminderFSId);
                                    DocumentSnapshot reminderFSDoc = transaction.get(reminderFSDocRef);
                                    reads = reads + 1;
                                    FirestoreMasterReminder masterReminderMigrated = reminderFSDoc.toObject(FirestoreMasterReminder.class);
                                    if (masterReminderMigrated != null){
                                        List<FirestoreReminderNote> notes = masterReminderMigrated.getNotes();
                                        notes.add(new FirestoreReminderNote(newNoteId, selectedTime));
                                        List<String> nullList = new ArrayList<>();
                                        for (FirestoreReminderNote remindNote : notes){
                                            nullList.add(remindNote.getTime());
                                        }
                                        nullList.sort(new Comparator<String>() {
                                            @Override
                                            public int compare(String lhs, String rhs) {
                                                return lhs.compareToIgnoreCase(rhs);
                                            }
                                        });
                                        String time = nullList.get(0);
                                        writes = writes + 1;
                                        transaction.update(reminderFSDocRef, "notes", notes, "time", time, "timestamp", Utils.getFirestoreRemindersTimestamp(time, date, masterTimeZone, masterRemindersTime));
                                    }
                                }else {
                                    reminderFSDocRef = firebaseFirestore.collection("masters-reminders").document();
                                    List<FirestoreReminderNote> notes = new ArrayList<>();
                                    notes.add(new FirestoreReminderNote(newNoteId, selectedTime));
                                    FirestoreMasterReminder masterReminderMigrated = new FirestoreMasterReminder();
                                    masterReminderMigrated.setId(reminderFSDocRef.getId());
                                    masterReminderMigrated.setMasterId(masterId);
                                    masterReminderMigrated. setTime(selectedTime);
                                    masterReminderMigrated.setDate(date);
                                    masterReminderMigrated.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, masterRemindersTime));
                                    masterReminderMigrated.setNotes(notes);
                                    masterReminderId = reminderFSDocRef.getId();
                                    transaction.set(reminderFSDocRef, masterReminderMigrated);
                                    writes = writes + 1;
                                }
                            }else {
                                Log.d("FS", "to late for remind");
                            }
                        }
                        if (masterReminderId.length()>0){
                            MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                            masterReminderMigrated.setA(date);
                            masterReminderMigrated.setB(masterReminderId);
                            writes = writes + 1;
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote), "masterReminders", FieldValue.arrayUnion(masterReminderMigrated));
                        }else {
                            writes = writes + 1;
                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                        }
                        // проверка есть ли услуги И если есть услуги есть записть в базе услуг
                        if ((newServiceName.length()>0 || selectedServicesIds.size()>0) && servicesMigrated != null){
                            if (selectedServicesIds.size()>0){ // добавление выбраных услуг
                                int firstId = servicesMigrated.getSelectedServiceLastId()+1;
                                List<SelectedServiceMigrated> selectedServicesList = new ArrayList<>();
                                for (int i = 0; i<selectedServicesIds.size(); i++){
                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                    selectedService.setA(firstId+i);
                                    selectedService.setB(selectedServicesIds.get(i));
                                    selectedService.setC(newNoteId);
                                    selectedServicesList.add(selectedService);
                                }
                                int lastId = firstId+selectedServicesList.size()-1;
                                if (newServiceName.length()>0){ // добавление новой услуги
                                    int newServiceId = servicesMigrated.getServiceLastId()+1;
                                    ServiceMigrated newService = new ServiceMigrated();
                                    newService.setA(newServiceId);
                                    newService.setB(newServiceName);
                                    newService.setC("");
                                    newService.setD(0);
                                    int newLastId = lastId+1;
                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                    selectedService.setA(newLastId);
                                    selectedService.setB(newServiceId);
                                    selectedService.setC(newNoteId);
                                    selectedServicesList.add(selectedService);
                                    writes = writes + 1;
                                    transaction.update(documentReferenceServices, "serviceLastId", newServiceId,"services",FieldValue.arrayUnion(newService), "selectedServiceLastId", newLastId, "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                }else { // сохранение выбрцнных услуг, без новой услуги
                                    writes = writes + 1;
                                    transaction.update(documentReferenceServices, "selectedServiceLastId", lastId, "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                }
                            }else { // если только новая услуга
                                // Reached only with a non-empty new name, since the enclosing
                                // condition needs a name or selected ids.
                                int newServiceId = servicesMigrated.getServiceLastId()+1;
                                ServiceMigrated newService = new ServiceMigrated();
                                newService.setA(newServiceId);
                                newService.setB(newServiceName);
                                newService.setC("");
                                newService.setD(0);
                                int firstId = servicesMigrated.getSelectedServiceLastId()+1;
                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                selectedService.setA(firstId);
                                selectedService.setB(newServiceId);
                                selectedService.setC(newNoteId);
                                writes = writes + 1;
                                transaction.update(documentReferenceServices, "serviceLastId", newServiceId,"services",FieldValue.arrayUnion(newService), "selectedServiceLastId", firstId, "selectedServices", FieldValue.arrayUnion(selectedService));
                            }
                        }
                        if (clientFirestoreId.length()>0){ // если клиент есть в клиент бд
                            // оповещение клиенту
                            DocumentReference notificationDocumentReference = firebaseFirestore.collection("clients").document(clientFirestoreId).collection("fcm").document();
                            // Reminder documents get ids up front; each is written only when
                            // Utils.createRemind accepts its offset, and written ids are then
                            // linked in the month document.
                            DocumentReference remindersDocumentReference_2 = firebaseFirestore.collection("clients-reminders-2").document();
                            DocumentReference remindersDocumentReference_26 = firebaseFirestore.collection("clients-reminders-26").document();
                            FirestoreClientNotification clientNotification = new FirestoreClientNotification();
                            DocumentReference reference = firebaseFirestore.collection("clients").document(clientFirestoreId);
                            // The appointment entry is appended to the client's profile document.
                            FirestoreAppointment appointment = new FirestoreAppointment();
                            appointment.setMasterId(masterId);
                            appointment.setNoteId(newNoteId);
                            appointment.setTimestamp(timestamp);
                            appointment.setTime(selectedTime);
                            appointment.setDate(date);
                            writes = writes + 1;
                            transaction.update(reference, "appointments", FieldValue.arrayUnion(appointment));
                            clientNotification.setType("appointment");
                            clientNotification.setId(notificationDocumentReference.getId());
                            clientNotification.setMasterName(masterName);
                            clientNotification.setTime(selectedTime);
                            clientNotification.setDate(date);
                            writes = writes + 1;
                            transaction.set(notificationDocumentReference, clientNotification);
                            String remindersDocumentReferenceId_2 = "";
                            String remindersDocumentReferenceId_26 = "";
                            // The two offsets, 120 and 1560, go with the clients-reminders-2 and
                            // clients-reminders-26 collections; each is tested on its own, so one
                            // may be written without the other.
                            if (Utils.createRemind(selectedTime, date, masterTimeZone, 120)){
                                FirestoreClientReminder remindClient = new FirestoreClientReminder();
                                remindClient.setId(remindersDocumentReference_2.getId());
                                remindClient.setClientId(clientFirestoreId);
                                remindClient.setMasterId(masterId);
                                remindClient.setNoteId(newNoteId);
                                remindClient.setTime(selectedTime);
                                remindClient.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 120));
                                transaction.set(remindersDocumentReference_2, remindClient);
                                writes = writes + 1;
                                remindersDocumentReferenceId_2 = remindersDocumentReference_2.getId();
                            }
                            if (Utils.createRemind(selectedTime, date, masterTimeZone, 1560)){
                                FirestoreClientReminder remindClient = new FirestoreClientReminder();
                                remindClient.setId(remindersDocumentReference_26.getId());
                                remindClient.setClientId(clientFirestoreId);
                                remindClient.setMasterId(masterId);
                                remindClient.setNoteId(newNoteId);
                                remindClient.setTime(selectedTime);
                                remindClient.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 1560));
                                transaction.set(remindersDocumentReference_26, remindClient);
                                writes = writes + 1;
                                remindersDocumentReferenceId_26 = remindersDocumentReference_26.getId();
                            }
                            // One link entry holds the note id and both reminder ids, with "" for
                            // a reminder that was not created.
                            if (remindersDocumentReferenceId_2.length()>0 || remindersDocumentReferenceId_26.length()>0){
                                ClientReminderMigrated monthNoteClientRemind = new ClientReminderMigrated();
                                monthNoteClientRemind.setA(newNoteId);
                                monthNoteClientRemind.setB(remindersDocumentReferenceId_2);
                                monthNoteClientRemind.setC(remindersDocumentReferenceId_26);
                                writes = writes + 1;
                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(monthNoteClientRemind));
                            }
                        }
                        // Only the notes counter is written back on this path.
                        transaction.update(documentReferenceNotes, "lastId", newNoteId);
                        writes = writes + 1;
                        // оповещение сотруднику
                        DocumentReference notificationDocumentReferenceMaster = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                        FirestoreSaloonNotification saloonNotificationMaster = new FirestoreSaloonNotification();
                        saloonNotificationMaster.setId(notificationDocumentReferenceMaster.getId());
                        saloonNotificationMaster.setSaloonId(mSaloonModel.getSaloon().getId());
                        saloonNotificationMaster.setType("new_appointment_for_you");
                        saloonNotificationMaster.setFcmToken(finalMasterFcmToken);
                        saloonNotificationMaster.setAndroid(finalMasterAndroid);
                        saloonNotificationMaster.setEditorName(mMasterModel.getName());
                        saloonNotificationMaster.setClientName(selectedClientName);
                        saloonNotificationMaster.setNoteDate(date);
                        saloonNotificationMaster.setNoteTime(selectedTime);
                        saloonNotificationMaster.setNoteServices(noteServices);
                        transaction.set(notificationDocumentReferenceMaster, saloonNotificationMaster);
                        writes = writes + 1;
                        // если владелец не исполнитель и не выбранный мастер, то оповестить и его
                        if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster){
                            DocumentReference notificationDocumentReferenceOwner = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();
                            FirestoreSaloonNotification saloonNotificationOwner = new FirestoreSaloonNotification();
                            saloonNotificationOwner.setId(notificationDocumentReferenceOwner.getId());
                            saloonNotificationOwner.setSaloonId(mSaloonModel.getSaloon().getId());
                            saloonNotificationOwner.setType("new_appointment_in_master");
                            saloonNotificationOwner.setFcmToken(finalOwnerFcmToken);
                            saloonNotificationOwner.setAndroid(finalOwnerAndroid);
                            saloonNotificationOwner.setEditorName(mMasterModel.getName());
                            saloonNotificationOwner.setHolderName(masterName);
                            saloonNotificationOwner.setClientName(selectedClientName);
                            saloonNotificationOwner.setNoteDate(date);
                            saloonNotificationOwner.setNoteTime(selectedTime);
                            saloonNotificationOwner.setNoteServices(noteServices);
                            transaction.set(notificationDocumentReferenceOwner, saloonNotificationOwner);
                            writes = writes + 1;
                        }
                    }
                }else { // созданеи личного события или пока не выбран клиент (дата привязана)
                    // создается новая запись
                    DocumentSnapshot documentSnapshotNotes = transaction.get(documentReferenceNotes);
                    // No-client path, for an empty seat or a personal event: only the notes
                    // counter document is read.
                    NotesMigrated notesMigrated = documentSnapshotNotes.toObject(NotesMigrated.class);
                    reads = reads + 1;
                    if (notesMigrated!=null){
                        int newNoteId = notesMigrated.getLastId()+1;
                        NoteMigrated newNote = new NoteMigrated();
                        newNote.setA(newNoteId);
                        newNote.setB(timestamp);
                        newNote.setC(selectedTime);
                        newNote.setD(date);
                        // Here selectedClientId and clientFirestoreId are 0 and "", and the note
                        // takes onlineCreate where the client path stores whether the client is
                        // online.
                        newNote.setE(selectedClientId);
                        newNote.setF(clientFirestoreId);
                        newNote.setG("");
                        newNote.setH(onlineCreate);
                        newNote.setI(serviceTime);
                        newNote.setJ(noteComment);
                        newNote.setK(personalEvent);
                        newNote.setL(income);
                        newNote.setM(tips);
                        newNote.setN(expenses);
                        // No reminders, services or notifications are written for a note without a
                        // client.
                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                        transaction.update(documentReferenceNotes, "lastId", newNoteId);
                        writes = writes + 2;
                    }
                }
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                // Statistics are updated only after a committed transaction, using the counts from
                // its final run.
                Log.d("FS", "Transaction success!");
                hideLoading();
                dismiss();
                int spReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", spReads+reads).apply();
                int spWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", spWrites+writes).apply();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                // A failed transaction commits nothing; the counters are not stored and the form
                // stays open for another try.
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills saloonClientsToNote with clients of every saloon master, sorted by name ignoring case.
     * Masters whose clients are already cached are not queried again; when all are cached, no
     * query runs and the list is built at once.
     */
    private void loadClients(){
        if ((mSaloonMastersEntityModel.getClients().size() < mSaloonMastersModel.getSaloonMasters().size())){
            // collect the masters whose clients are not cached yet
            List<String> masterIds = new ArrayList<>();
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++){
                boolean isHave = false;
                for (int c = 0; c < mSaloonMastersEntityModel.getClients().size(); c++){
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getClients().get(c).getMasterId())){
                        isHave = true;
                    }
                }
                if (!isHave){
                    masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }

            // The progress bar appears only if the query takes longer than
            // Utils.QUERY_LOADING_DELAY.
            showLoadingClients();
            // The field starts at 1 for the query; the local counter below adds one per document,
            // so 3 documents store 1 + 3 = 4.
            reads=1;
            firebaseFirestore.collectionGroup("database")
                    .whereIn("masterId", masterIds)
                    .whereEqualTo("type", "clients")
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()){
                                // An empty result goes to the error branch: the bar is hidden, a
                                // generic toast is shown and saloonClientsToNote stays empty, so
                                // the next focus tries again.
                                if (!task.getResult().isEmpty()){
                                    List<SaloonMasterClients> saloonMasterClientsList = new ArrayList<>();
                                    int reads = 0;
                                    for (QueryDocumentSnapshot doc : task.getResult()) {
                                        ClientsMigrated clientsMigrated = doc.toObject(ClientsMigrated.class);
                                        // Only documents with master id, clients and groups are
                                        // cached, but every returned document is counted.
                                        if (clientsMigrated.getMasterId() != null && clientsMigrated.getClients() != null && clientsMigrated.getGroups() != null) {
                                            String masterName = "";
                                            for (int i =0; i < mSaloonMastersModel.getSaloonMasters().size(); i++){
                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(clientsMigrated.getMasterId())){
                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                }
                                            }
                                            saloonMasterClientsList.add(new SaloonMasterClients(clientsMigrated.getMasterId(), masterName, clientsMigrated.getClients(), clientsMigrated.getGroups()));
                                        }
                                        reads++;
                                    }

                                    List<SaloonMasterClients> clients = mSaloonMastersEntityModel.getClients();
                                    clients.addAll(saloonMasterClientsList);
                                    mSaloonMastersEntityModel.setClients(clients);

                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                    // The list is built from the whole merged cache, not only from
                                    // the masters just loaded.
                                    saloonClientsToNote = MigratedHelper.getSaloonClientsToNote(clients);
                                    saloonClientsToNote.sort(new Comparator<SaloonClientToNote>() {
                                        @Override
                                        public int compare(SaloonClientToNote o1, SaloonClientToNote o2) {
                                            return o1.getClientName().compareToIgnoreCase(o2.getClientName());
                                        }
                                    });
                                    saloonClientToNoteAdapter.setClients(saloonClientsToNote);

                                    hideLoadingClients();

                                    AddNoteSMDialogFragment.this.reads += reads;
                                    int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", (AddNoteSMDialogFragment.this.reads+lastStatReads)).apply();
                                }
                                else {
                                    hideLoadingClients();
                                    if (task.getException() != null) {
                                        Log.d("FS", "load clients error: " + task.getException().getMessage());
                                    }
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                hideLoadingClients();
                                if (task.getException() != null) {
                                    Log.d("FS", "load clients error: " + task.getException().getMessage());
                                }
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            // Cache path: the list is built at once and no read is counted.
            saloonClientsToNote = MigratedHelper.getSaloonClientsToNote(mSaloonMastersEntityModel.getClients());
            saloonClientsToNote.sort(new Comparator<SaloonClientToNote>() {
                @Override
                public int compare(SaloonClientToNote o1, SaloonClientToNote o2) {
                    return o1.getClientName().compareToIgnoreCase(o2.getClientName());
                }
            });
            saloonClientToNoteAdapter.setClients(saloonClientsToNote);
        }
    }

    /**
     * Schedules the progress bar instead of showing it, so fast loads never flash it. Handler()
     * with no arguments uses the calling thread's looper, the main thread here.
     */
    private void showLoadingClients(){
        handlerProgressBar = new Handler();
        handlerProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    /**
     * Cancels a pending show and hides the bar, whether or not the delayed show already ran.
     */
    private void hideLoadingClients(){
        if (handlerProgressBar != null){
            handlerProgressBar.removeCallbacksAndMessages(null);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Same delayed pattern for the modal progress circle used by the transactions.
     */
    private void showLoading(){
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    /**
     * Cancels a pending show and dismisses the circle if it is already visible.
     */
    private void hideLoading(){
        if (handlerCircleLoading != null){
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        if (alertDialogProgressCircle != null){
            alertDialogProgressCircle.dismiss();
        }
    }
}

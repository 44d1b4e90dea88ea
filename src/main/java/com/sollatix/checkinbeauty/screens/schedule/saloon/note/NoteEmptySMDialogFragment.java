/*
 * Lets a saloon user fill in one empty-seat note of a chosen master. The user can leave it empty,
 * attach an existing client of any saloon master, or type a new client, and can set the start
 * time, duration, services, note comment, colour mark and day finance. onCreateView wires the
 * views and the shared ViewModel observers, and the first selected-master emission triggers
 * setNote, which fills the form from the fragment arguments and the cached month notes. Clients,
 * notes, services and photos of masters not yet in the shared SaloonMastersEntityModel are fetched
 * with collection-group queries and appended to that cache. OK leads to updateNote and the delete
 * icon to deleteEmptySeat. Both run Firestore transactions that touch the note only while its
 * stored values still equal those loaded here, then add their read and write counts to
 * preferences.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.annotation.SuppressLint;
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
import com.sollatix.checkinbeauty.models.Note;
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
 * Dialog fragment whose only override is onCreateDialog; every field below starts at the value
 * given in its declaration.
 *
 * Dialog that fills an empty seat in the schedule. The user can keep it empty, pick an existing
 * client or type a new one, then set the time, services, duration and a note comment before saving
 * through updateNote.
 *
 * Dialog for an empty seat in a saloon schedule. It loads the note picked by the "noteId" and
 * "monthYear" arguments and lets the user pick a client from any saloon master's client list.
 *
 * Dialog fragment. The shown part opens a client card and the client's appointment history, built
 * from the cached per-master notes, services and photos. Masters not in the cache are loaded from
 * Firestore and then added to it.
 *
 * Dialog that shows note photos in a pager and, after confirmation, removes an empty-seat note
 * from masters/{masterId}/database/notes/notes/{monthYear}.
 *
 * Dialog for a schedule note with no client yet (E 0, F and G empty). All of its saving goes
 * through one Firestore transaction in updateNote.
 *
 * Dialog for filling an empty note. It keeps the selected services, their total time and the day's
 * income, tips and expenses in fields, and opens sub-dialogs that modify them.
 *
 * Dialog for filling a note. Fields hold the selected client, services and finance state. Zero and
 * empty strings mean "nothing selected", which is the state removeClient returns to.
 */
public class NoteEmptySMDialogFragment extends DialogFragment {
    /**
     * Set from the inflater in onCreateView and used afterwards for every resource lookup, toast,
     * preference file and sub-dialog builder, so nothing in this fragment may run before
     * onCreateView.
     */
    private Context context;
    /**
     * Root of the inflated dialog layout; clearFocusEditText and the client-pick listener pass it
     * to Utils.hideKeyboard, so it must stay the view that holds the edit fields.
     */
    private View view;
    /**
     * constraintLayoutClient is the card of a picked client: selectClient shows it and
     * removeClient hides it. Taps on it and on constraintLayoutDialog do nothing but clear focus,
     * which hides the keyboard and the inline service results.
     */
    private ConstraintLayout constraintLayoutDialog, constraintLayoutClientPhotoBackground,
            constraintLayoutClientPhoto, constraintLayoutClient;
    /**
     * recyclerViewServices holds the inline search results under the service field,
     * recyclerViewSelectedServices the chosen services, and recyclerViewClients the searchable
     * client list of every master.
     */
    private RecyclerView recyclerViewServices, recyclerViewSelectedServices, recyclerViewClients;
    /**
     * addServicesAdapter exists only after the add-services sub-dialog has been opened once, so
     * the observer and setNote test it for null before refreshing it. addServicesAdapterEditText
     * backs the inline search and is built once in onCreateView.
     */
    private AddServicesAdapter addServicesAdapter, addServicesAdapterEditText;
    /**
     * Shows selectedServices and reports removals through its listener; its currency is replaced
     * in setNote once the note's master is known.
     */
    private SelectedServiceAdapter selectedServiceAdapter;
    /**
     * Rebuilt every time the personal-event dialog opens, so it only ever reflects the current
     * value of personalEvent.
     */
    private PersonalEventColorAdapter personalEventColorAdapter;
    /**
     * Both layouts are visible only while a client is being set, either a typed new client or a
     * picked one; the empty-seat state hides them.
     */
    private RelativeLayout relativeLayoutService, relativeLayoutNoteComment;
    /**
     * linearLayoutCompatMasterClient shows which master a picked client belongs to;
     * linearLayoutCompatServiceTime opens the duration picker and is hidden while the client list
     * covers the form.
     */
    private LinearLayoutCompat linearLayoutCompatMasterClient, linearLayoutCompatServiceTime;
    /**
     * The name field drives the live client search; the phone and client-comment fields are shown
     * only when the typed name matches no client, and their text feeds the new client saved by
     * updateNote.
     */
    private AppCompatEditText appCompatEditTextName, appCompatEditTextService, appCompatEditTextPhoneNumber,
            appCompatEditTextClientComment, appCompatEditTextNoteComment;
    /**
     * textViewTimeError shows a clash or past-day warning but nothing reads it when saving, so OK
     * still saves with it visible. textViewServiceTime mirrors serviceTime.
     */
    private TextView textViewNameDescription, textViewPhoneNumberDescription, textViewServiceDescription,
            textViewTimeError, textViewDate, textViewClientName, textViewClientGroup, textViewTime,
            textViewMasterName, textViewServiceTime, textViewClientComment, textViewAddFinance,
            textViewPersonalEvent;
    /**
     * Shown by showLoadingClients only after a delay and hidden again by hideLoadingClients.
     */
    private ProgressBar progressBar;
    /**
     * Icons for deleting the empty seat, opening the add-services dialog, the picked client's
     * photo and online mark, removing that client, opening or clearing the client search, the
     * note's online toggle and the comment history.
     */
    private ImageFilterView imageFilterViewDeleteEmptySeat, imageFilterViewAddService, imageFilterViewClientPhoto,
            imageFilterViewClientOnline, imageFilterViewRemoveClient, imageFilterViewAddFromClients,
            imageFilterViewRemoveName, imageFilterViewOnline, imageFilterViewCommentHistory;
    /**
     * The main OK button. It is hidden while the client list is open, so saving needs either a
     * client pick or the list to be closed first.
     */
    private AppCompatButton appCompatButtonOk;
    /**
     * Created anew in startAlertCommentHistory with an empty list, then filled once the comments
     * are built from the cache or the query.
     */
    private SaloonCommentAdapter commentAdapter;
    /**
     * Receives the flattened, name-sorted client list; filter narrows it by the typed text and
     * getClientsCount tells the name watcher whether anything matched.
     */
    private SaloonClientToNoteAdapter saloonClientToNoteAdapter;

    /**
     * These collections, along with notesMigrated and comments, start as empty lists rather than
     * null, so they can be iterated or appended to straight away.
     *
     * Unique ids of the chosen services. selectedServices is rebuilt from these ids on each add.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    /**
     * The Service objects shown as selected. They are rebuilt through MigratedHelper from
     * selectedServicesIds on each change, so the id list is the value that updateNote actually
     * saves.
     */
    private List<Service> selectedServices = new ArrayList<>();
    /**
     * Every service of the note's master, sorted by name without regard to case. The inline search
     * filters it and the add-services dialog ticks its items.
     */
    private List<Service> services = new ArrayList<>();
    /**
     * Clients of every saloon master in one list sorted by client name. While it is empty,
     * focusing the name field or tapping the add-from-clients icon calls loadClients.
     */
    private List<SaloonClientToNote> saloonClientsToNote = new ArrayList<>();

    /**
     * mMasterModel, mSaloonModel and mSaloonMastersModel come from the SharedUser observer; the
     * notes, clients, services and photos models come from the selected-master observer.
     * updateNote and setNote dereference them, so they must be set before OK or the first
     * selected-master emission.
     */
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonMastersModel mSaloonMastersModel;
    private ServicesModel mServicesModel;
    private SaloonModel mSaloonModel;
    private ClientsModel mClientsModel;
    private PhotosModel mPhotosModel;
    private SelectedMasterModel mSelectedMasterModel;

    /**
     * Activity-scoped ViewModels shared with other screens; this fragment writes back to
     * sharedSaloonMastersEntity whenever it adds freshly loaded masters to the cache.
     */
    private SharedSelectedMaster sharedSelectedMaster;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedUser sharedUser;


    /**
     * Kept as fields so their own button listeners and the transaction callbacks can dismiss them;
     * each is replaced whenever its dialog is opened again.
     */
    private AlertDialog alertDialogNoteNotExistsError, alertDialogNoteChangeError,
            alertDialogConfirmDeleteEmptySeat, alertDialogAddServices, alertDialogCreateService, alertDialogPhoto,
            alertDialogClientMini, alertDialogPersonalEvent, alertDialogComment, alertDialogCommentHistory,
            alertDialogAddFinance, alertDialogAppointmentsMini;
    /**
     * Built by Utils.createProgressCircle in onCreateView and only shown through showLoading's
     * delayed runnable.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    /**
     * Each handler holds the delayed "show" runnable of one loading indicator, so the matching
     * hide call can cancel it before it fires.
     */
    private Handler handlerProgressBar, handlerCircleLoading;

    /**
     * Result of MigratedHelper.getNoteEmpty for noteId in monthYear. setNote takes the time, date,
     * timestamp, service time and colour mark from it, and a null time makes the dialog close.
     */
    private Note note;
    /**
     * Both values are longs starting at 0.
     *
     * Time of the last accepted tap, measured with elapsedRealtime. Every debounced handler reads
     * and writes it.
     *
     * One timestamp is shared by every button here. A tap within 200–250 ms of any other tracked
     * tap is ignored, even on a different button or dialog.
     *
     * One timestamp is shared by every button in this fragment, so a click within 200 ms of any
     * accepted click is ignored, even on another button.
     *
     * Shared by every button in this fragment and its dialogs, so a tap on any button within 200
     * ms of another tap on any of them is ignored.
     */
    private long timeButtonClick = 0, timestamp = 0;
    /**
     * Currency starts as the code "USD" and serviceTime as "00:00". The other strings start empty
     * rather than null.
     *
     * Placeholder only. It is replaced from preferences before any adapter is built.
     *
     * Service duration as "HH:mm". "00:00" means none and is turned into "" when OK is pressed.
     *
     * Passed to SaloonAppointmentAdapter for the history list.
     */
    private String currency = "USD", serviceTime = "00:00",
            monthYear = "", masterId = "", masterName = "", date = "",
            savedTime = "", selectedTime = "",
            clientFirestoreId = "", selectedClientName = "",
            selectedClientMasterId = "", selectedClientMasterName = "",
            masterTimeZone = "";
    /**
     * All flags start false except setNote, which starts true.
     *
     * Stays true until the first selected-master emission has filled the form.
     *
     * True only while the typed name matches no client. OK then tries to create that client.
     *
     * True while the service search text matches no service. OK then sends that text as a new
     * service name.
     */
    private boolean noteChangeError = false, noteIsExists = false, setNote = true, serviceAdded = false, newClient = false,
            onlineState = false, savedOnlineState = false, masterIsReminders = false, createNewService = false;
    /**
     * The start picker values give 10:00 (hours 10, minutes 0), while the service picker values
     * give 0:00. Every counter and id here starts at 0.
     *
     * Default start time offered by the time picker: 10:00.
     *
     * Firestore document reads for the current load. After each load it is added to
     * "sp_master_last_stat_reads" in sharedPreferencesMaster.
     *
     * 0 means no personal event colour. A positive value is the 1-based index into
     * Utils.getAppColorList(), so colour position 2 is stored as 3.
     */
    private int noteId = 0, masterRemindersTime = 0, startPickerHours = 10, startPickerMinutes = 0,
            startPickerServiceHours = 0, startPickerServiceMinutes = 0, personalEvent = 0,
            selectedClientId = 0, income = 0, tips = 0, expenses = 0, reads = 0, writes = 0;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesSchedule, sharedPreferencesOnline,
            sharedPreferencesWhatsAppRemindersTemplate, sharedPreferencesFinance,
            sharedPreferencesAnimateDialogs;
    private FirebaseFirestore  firebaseFirestore;
    private List<NoteMigrated> notesMigrated = new ArrayList<>();
    private List<SaloonComment> comments = new ArrayList<>();

    /**
     * Only changes the dialog so that a tap outside its window does not close it, which keeps
     * typed input from being lost by a stray touch.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window background is made transparent so only the inflated layout's own drawing is
        // visible around the content.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // attachToRoot is false because the DialogFragment places the returned view in its dialog
        // itself.
        view = inflater.inflate(R.layout.dialog_fragment_note_empty_sm, container, false);
        context = inflater.getContext();

        firebaseFirestore = FirebaseFirestore.getInstance();

        // Six private preference files. The master file holds the stat counters that every
        // Firestore load and transaction here adds to; the others give the client-phone,
        // WhatsApp-template, finance and animation settings.
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);

        // The dialog animation is applied only when the preference is on, and it defaults to on
        // when the key was never written.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        alertDialogProgressCircle = Utils.createProgressCircle(context);

        progressBar = view.findViewById(R.id.progressBar);

        textViewDate = view.findViewById(R.id.textViewDate);
        textViewTime = view.findViewById(R.id.textViewTime);
        textViewTimeError = view.findViewById(R.id.textViewTimeError);
        textViewNameDescription = view.findViewById(R.id.textViewNameDescription);
        textViewPhoneNumberDescription = view.findViewById(R.id.textViewPhoneNumberDescription);
        textViewClientGroup = view.findViewById(R.id.textViewClientGroup);
        textViewClientName = view.findViewById(R.id.textViewClientName);
        textViewClientComment = view.findViewById(R.id.textViewClientComment);
        textViewMasterName = view.findViewById(R.id.textViewMasterName);
        relativeLayoutService = view.findViewById(R.id.relativeLayoutService);
        relativeLayoutNoteComment = view.findViewById(R.id.relativeLayoutNoteComment);
        textViewPersonalEvent = view.findViewById(R.id.textViewPersonalEvent);
        textViewAddFinance = view.findViewById(R.id.textViewAddFinance);
        textViewServiceTime = view.findViewById(R.id.textViewServiceTime);
        textViewServiceDescription = view.findViewById(R.id.textViewServiceDescription);

        appCompatEditTextName = view.findViewById(R.id.appCompatEditTextName);
        appCompatEditTextPhoneNumber = view.findViewById(R.id.appCompatEditTextPhoneNumber);
        appCompatEditTextClientComment = view.findViewById(R.id.appCompatEditTextClientComment);
        appCompatEditTextNoteComment = view.findViewById(R.id.appCompatEditTextNoteComment);

        imageFilterViewRemoveName = view.findViewById(R.id.imageFilterViewRemoveName);
        imageFilterViewAddFromClients = view.findViewById(R.id.imageFilterViewAddFromClients);
        imageFilterViewRemoveClient = view.findViewById(R.id.imageFilterViewRemoveClient);
        imageFilterViewClientPhoto = view.findViewById(R.id.imageFilterViewClientPhoto);
        imageFilterViewDeleteEmptySeat = view.findViewById(R.id.imageFilterViewDeleteEmptySeat);
        imageFilterViewOnline = view.findViewById(R.id.imageFilterViewOnline);
        imageFilterViewClientOnline = view.findViewById(R.id.imageFilterViewClientOnline);
        imageFilterViewAddService = view.findViewById(R.id.imageFilterViewAddService);
        imageFilterViewCommentHistory = view.findViewById(R.id.imageFilterViewCommentHistory);

        constraintLayoutClient = view.findViewById(R.id.constraintLayoutClient);
        constraintLayoutDialog = view.findViewById(R.id.constraintLayoutDialog);
        constraintLayoutClientPhoto = view.findViewById(R.id.constraintLayoutClientPhoto);
        constraintLayoutClientPhotoBackground = view.findViewById(R.id.constraintLayoutClientPhotoBackground);

        appCompatEditTextService = view.findViewById(R.id.appCompatEditTextService);

        recyclerViewClients = view.findViewById(R.id.recyclerViewClients);
        recyclerViewSelectedServices = view.findViewById(R.id.recyclerViewSelectedServices);
        recyclerViewServices = view.findViewById(R.id.recyclerViewServices);
        linearLayoutCompatServiceTime = view.findViewById(R.id.linearLayoutCompatServiceTime);
        linearLayoutCompatMasterClient = view.findViewById(R.id.linearLayoutCompatMasterClient);

        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // Starting currency for the adapters below; setNote replaces it with the note master's
        // currency before any price is shown for that master.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

        recyclerViewClients.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The flag read from the schedule preferences, default true, tells the client adapter
        // whether to show phone numbers in the list.
        saloonClientToNoteAdapter = new SaloonClientToNoteAdapter(sharedPreferencesSchedule.getBoolean("sp_schedule_show_client_phone_number", true));
        recyclerViewClients.setAdapter(saloonClientToNoteAdapter);

        recyclerViewSelectedServices.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Built with the current selectedServices list; later changes are pushed with setServices,
        // because the field is replaced with new lists.
        selectedServiceAdapter = new SelectedServiceAdapter(selectedServices, currency);
        recyclerViewSelectedServices.setAdapter(selectedServiceAdapter);

        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The third argument true marks this instance as the inline search list; the sub-dialog
        // builds its own instance with false.
        addServicesAdapterEditText = new AddServicesAdapter(services, currency, true);
        recyclerViewServices.setAdapter(addServicesAdapterEditText);

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);

        // Copies the user's master, saloon and saloon-masters models on each non-null emission. A
        // null emission keeps the earlier values instead of clearing them.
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

        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);

        // Keeps the latest cache of per-master clients, notes, services and photos. The loaders in
        // this fragment append to this same object and push it back, so other observers see the
        // additions.
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModel) {
                if (saloonMastersEntityModel != null) {
                    mSaloonMastersEntityModel = saloonMastersEntityModel;
                }
            }
        });

        sharedSelectedMaster = new ViewModelProvider(requireActivity()).get(SharedSelectedMaster.class);

        // Every emission refreshes the four per-master models. The form is filled only on the
        // first emission, and the service list is rebuilt only when serviceAdded was set by a
        // successful create-service transaction.
        sharedSelectedMaster.getSelectedMasterModel().observe(getViewLifecycleOwner(), new Observer<SelectedMasterModel>() {
            @Override
            public void onChanged(SelectedMasterModel selectedMasterModel) {
                if (selectedMasterModel != null) {
                    mSelectedMasterModel = selectedMasterModel;
                    mNotesModel = selectedMasterModel.getNotesModel();
                    mClientsModel = selectedMasterModel.getClientsModel();
                    mServicesModel = selectedMasterModel.getServicesModel();
                    mPhotosModel = selectedMasterModel.getPhotosModel();

                    // The flag is cleared before setNote runs, so later emissions for the same
                    // master never reload the note over what the user has already changed.
                    if (setNote) {
                        setNote = false;
                        setNote();
                    }

                    // Rebuilds the services from the newest services model and sorts them ignoring
                    // case, so "brows" comes before "Nails". Only the sub-dialog adapter is
                    // refreshed here; the inline search adapter picks up the new list on its next
                    // reset.
                    if (serviceAdded) {
                        serviceAdded = false;
                        services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                        services.sort(new Comparator<Service>() {
                            @Override
                            public int compare(Service a, Service b) {
                                return a.getName().compareToIgnoreCase(b.getName());
                            }
                        });

                        if (addServicesAdapter != null) {
                            addServicesAdapter.setServices(services);
                        }

                    }
                }
            }
        });

        imageFilterViewOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared debounce: elapsedRealtime is monotonic, so clock changes cannot break it.
                // Only accepted taps update timeButtonClick; a tap at 10 000 ms is accepted, and a
                // tap at 10 050 ms is dropped whenever 50 is below the limit.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                changeOnlineState();
            }
        });

        // Opens a 24-hour picker starting at the last chosen or loaded start time; the result is
        // kept locally and written only when OK is pressed.
        textViewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();

                TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                        // Zero-padded "HH:mm", so 9 and 5 become "09:05"; setNote and the reminder
                        // code parse times by fixed character positions and rely on this layout.
                        selectedTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                        textViewTime.setText(selectedTime);

                        // Stored so that reopening the picker shows the time just chosen instead
                        // of the loaded one.
                        startPickerHours = hours;
                        startPickerMinutes = minutes;

                        // Checks the chosen time against the month's notes for the same date and
                        // only warns; OK does not read this warning.
                        if (MigratedHelper.checkTimeThisDay(date, selectedTime, notesMigrated)) {
                            textViewTimeError.setVisibility(View.VISIBLE);
                            textViewTimeError.setText(context.getString(R.string.time_error_is_exists));
                        } else {
                            textViewTimeError.setVisibility(View.GONE);
                            textViewTimeError.setText("");
                        }
                    }
                }, startPickerHours, startPickerMinutes, true);
                timePickerDialog.show();
            }
        });

        // On the first focus with no clients loaded, the list is fetched but kept hidden, so it
        // appears only once typing filters it.
        appCompatEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b && saloonClientsToNote.size() == 0){
                    loadClients();
                    recyclerViewClients.setVisibility(View.GONE);
                }
            }
        });

        // Opens the whole client list while the name is empty and hides OK, the colour mark and
        // the duration row, so the user must pick a client or clear the search before saving.
        imageFilterViewAddFromClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();
                
                if (saloonClientsToNote.size() == 0){
                    loadClients();
                }

                // getText can return null on an EditText, so the length test is guarded; with a
                // typed name the list is left to the text watcher.
                if (appCompatEditTextName.getText() != null && appCompatEditTextName.getText().toString().length() == 0) {
                    recyclerViewClients.setVisibility(View.VISIBLE);
                    appCompatButtonOk.setVisibility(View.GONE);
                    imageFilterViewRemoveName.setVisibility(View.VISIBLE);
                    textViewPersonalEvent.setVisibility(View.GONE);
                    linearLayoutCompatServiceTime.setVisibility(View.GONE);
                }
            }
        });

        // The name field switches the form between three states: matching clients listed, new
        // client to be created, or empty seat.
        appCompatEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed text is used, so a name of spaces counts as empty and leads to the
                // empty-seat state.
                if (editable.toString().trim().length() > 0) {
                    imageFilterViewRemoveName.setVisibility(View.VISIBLE);
                    imageFilterViewAddFromClients.setVisibility(View.GONE);
                    saloonClientToNoteAdapter.filter(editable.toString().trim(), saloonClientsToNote);

                    // Some client matched, so the new-client inputs are hidden and cleared; typing
                    // "An" with a stored "Anna" shows the list and wipes any typed phone or
                    // comments.
                    if (saloonClientToNoteAdapter.getClientsCount()>0) {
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
                    }else {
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
                    // An emptied name returns to the empty-seat state, and resetLiveSearch gives
                    // the adapter the full list again and brings back OK.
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

        // Handles a pick from the list. hideEdit clears the name, which fires the name watcher's
        // empty branch and hides the comment, service and finance views, so selectClient must run
        // last to show them again for the picked client.
        saloonClientToNoteAdapter.setOnSaloonClientToNoteClickListener(new SaloonClientToNoteAdapter.OnSaloonClientToNoteClickListener() {
            @Override
            public void onClientClick(int clientId, String clientFirestoreId, String clientName, String clientPhoneNumber, String masterId, String masterName) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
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

        // Not debounced. Clearing both fields fires their watchers: the name watcher returns to
        // the empty-seat state and the service watcher resets the inline search.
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

        // Drops the picked client together with its services and finance values and returns the
        // form to the empty-seat state.
        imageFilterViewRemoveClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();
                
                removeClient();
            }
        });

        // The photo, name and comment of the picked client all open the same client card with its
        // contacts and appointment history.
        constraintLayoutClientPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        textViewClientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        textViewClientComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        // Opens the colour-mark picker; the chosen value is held in personalEvent until saving.
        textViewPersonalEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                
                clearFocusEditText();

                startAlertDialogPersonalEvent();
            }
        });

        // Sets the duration by hand; adding or removing services recomputes it from their
        // durations and overwrites this value.
        linearLayoutCompatServiceTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();
                
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                        // Same zero-padded "HH:mm" layout as the start time, for example 1 and 30
                        // give "01:30".
                        serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                        textViewServiceTime.setText(serviceTime);

                        startPickerServiceHours = hours;
                        startPickerServiceMinutes = minutes;
                    }
                  }, startPickerServiceHours, startPickerServiceMinutes, true);
                timePickerDialog.show();
            }
        });

        // With trimmed text the list is filtered; when nothing matches, createNewService is set so
        // OK sends the text as a new service name. Empty text resets the search.
        appCompatEditTextService.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() > 0) {
                    addServicesAdapterEditText.filter(editable.toString().trim(), services);
                    
                    if (addServicesAdapterEditText.getServicesCount() > 0){
                        createNewService = false;
                        
                        textViewServiceDescription.setVisibility(View.GONE);
                        recyclerViewServices.setVisibility(View.VISIBLE);
                    }else{
                        Log.d("FS", "VISIBLE");
                        createNewService = true;
                        
                        textViewServiceDescription.setVisibility(View.VISIBLE);
                        recyclerViewServices.setVisibility(View.GONE);
                    }
                }else{
                    resetAddServices();
                }
            }
        });

        addServicesAdapterEditText.setOnAddServiceClickListener(new AddServicesAdapter.OnAddServiceClickListener() {
            @Override
            public void onAddServiceClick(int serviceId) {
                // Uses a literal 200 ms instead of the shared constant, but still the same shared
                // timestamp.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Ids stay unique, so tapping an already chosen service changes nothing except the
                // recomputed duration.
                if (!selectedServicesIds.contains(serviceId)) {
                    selectedServicesIds.add(serviceId);
                }

                if (selectedServicesIds.size() > 0) {
                    // Selected services are rebuilt from the ids and the master's stored services,
                    // so their order follows selectedServicesIds.
                    selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                }

                // Total duration of the selected services, capped at 23:59
                int minutes = 0;
                // Durations are "HH:mm" strings parsed by position: hours from characters 0–1 and
                // minutes from 3–4. Empty or "00:00" entries are skipped, so "01:30" plus "00:45"
                // gives 90 + 45 = 135 minutes.
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0 &&
                            !selectedServices.get(i).getTime().equals("00:00")) {
                        minutes += (Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60) +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }

                // When no service has a duration, serviceTime and the pickers keep their earlier
                // value.
                if (minutes > 0) {
                    if (minutes > 1439) {
                        minutes = 1439;
                    }

                    // 135 minutes gives 2 hours and 15 minutes, shown as "02:15"; 1500 minutes is
                    // first lowered to 1439 and shown as "23:59".
                    int hours = minutes / 60;
                    minutes = minutes % 60;

                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);

                    // The duration picker will open on the computed value.
                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(serviceTime);
                }

                // Clearing the search text fires its watcher, which calls resetAddServices;
                // createNewService is also cleared so the search text is not sent as a new
                // service.
                appCompatEditTextService.setText("");
                createNewService = false;

                clearFocusEditText();
            }
        });

        // The search text and the new-service flag are cleared before the dialog opens, so OK will
        // not also create a service from leftover search text.
        imageFilterViewAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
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

        // pos is the adapter position and id the service id; both lists shrink only when the id is
        // still selected.
        selectedServiceAdapter.setOnRemoveSelectedServiceClickListener(new SelectedServiceAdapter.OnRemoveSelectedServiceClickListener() {
            @Override
            public void onRemoveSelectedServiceClick(int id, int pos) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();

                if (selectedServicesIds.contains(id)) {
                    // The cast makes remove match the value, so the id itself is dropped; an int
                    // argument would be taken as an index.
                    selectedServicesIds.remove((Integer) id);
                    selectedServices.remove(pos);

                    selectedServiceAdapter.notifyItemRemoved(pos);
                }

                // Same total as when adding. If the remaining services have no duration, the shown
                // value is left as it was.
                int minutes = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0 &&
                            !selectedServices.get(i).getTime().equals("00:00")) {
                        minutes += (Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60) +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }

                if (minutes > 0) {
                    if (minutes > 1439) {
                        minutes = 1439;
                    }

                    int hours = minutes / 60;
                    minutes = minutes % 60;

                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);

                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(serviceTime);
                }
            }
        });

        // Taps on empty areas only clear focus, which hides the keyboard and the inline service
        // results.
        constraintLayoutClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();
            }
        });

        constraintLayoutDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();
            }
        });

        // Shows past note comments of the picked client, collected from all masters' notes.
        imageFilterViewCommentHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertCommentHistory();
            }
        });

        // Asks for confirmation; the removal itself runs in deleteEmptySeat.
        imageFilterViewDeleteEmptySeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogDeleteEmptySeat();
            }
        });

        // Opens the income, tips and expenses inputs, whose values go into the note when a client
        // is saved.
        textViewAddFinance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogAddFinance();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Nothing is saved without a network; the dialog stays open with a toast so the
                // user can retry.
                if (Utils.isNetworkAvailable(context)){
                    String newServiceName = "";

                    // The search text is sent as a new service only when it matched no existing
                    // service.
                    if (createNewService && appCompatEditTextService.getText() != null && appCompatEditTextService.getText().toString().trim().length() > 0){
                        newServiceName = appCompatEditTextService.getText().toString().trim();
                    }

                    String noteComment = "";

                    // getText can be null, so an empty comment is kept in that case.
                    if (appCompatEditTextNoteComment.getText() != null){
                        noteComment = appCompatEditTextNoteComment.getText().toString().trim();
                    }

                    if (serviceTime.equals("00:00")) {
                        serviceTime = "";
                    }

                    // New-client path: the name is trimmed and stripped of apostrophes; phone and
                    // comment are optional.
                    if ((newClient)) {
                        if (appCompatEditTextName.getText() != null) {
                            if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                                String clientName = appCompatEditTextName.getText().toString().trim().replace("'", "");
                                String clientPhoneNumber = "";
                                String clientComment = "";

                                if (appCompatEditTextPhoneNumber.getText() != null &&
                                        appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0){
                                    // Apostrophes, dashes and spaces are removed, so "12 34-56" is
                                    // saved as "123456".
                                    clientPhoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "").replace("-", "").replace(" ", "");
                                }
                                if (appCompatEditTextClientComment.getText() != null &&
                                        appCompatEditTextClientComment.getText().toString().trim().length() > 0){
                                    clientComment = appCompatEditTextClientComment.getText().toString().trim().replace("'", "");
                                }

                                // Duplicate test against the note master's clients only: an exact,
                                // case-sensitive match of the name with a client's D value, or of
                                // a non-empty phone with its E value, blocks saving with a toast.
                                boolean checkClient = false;

                                for (int i = 0; i < mClientsModel.getClientsMigrated().getClients().size(); i++) {
                                    if (mClientsModel.getClientsMigrated().getClients().get(i).getD().equals(clientName)) {
                                        checkClient = true;
                                    }

                                    if (clientPhoneNumber.length() > 0 && mClientsModel.getClientsMigrated().getClients().get(i).getE().equals(clientPhoneNumber)) {
                                        checkClient = true;
                                    }
                                }

                                if (checkClient) {
                                    Toast.makeText(context, context.getString(R.string.toast_error_client_is_exists), Toast.LENGTH_SHORT).show();
                                } else {
                                    updateNote(true, clientName, clientPhoneNumber, clientComment, noteComment, newServiceName);
                                }
                            } else {
                                // A name that is empty after trimming closes the dialog without
                                // saving anything.
                                dismiss();
                            }
                        }
                    } else {
                        // Not a new client: updateNote itself chooses between the picked-client
                        // path and the empty-seat update by checking selectedClientId.
                        updateNote(false, "", "", "", noteComment, newServiceName);
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // Done in onResume, once the dialog window exists, so the dialog fills the screen width
        // and wraps its content height.
        super.onResume();
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Fills the form once from the arguments and cached models. It depends on the SharedUser
     * observer having already set mSaloonMastersModel, because the master's settings are read from
     * it.
     */
    private void setNote() {
        Bundle bundleArguments = getArguments();
        if (bundleArguments != null) {
            noteId = bundleArguments.getInt("noteId");
            masterId = bundleArguments.getString("masterId");
            // onlineState is toggled by the user, while savedOnlineState keeps the value passed in
            // and only picks the first icon.
            onlineState = bundleArguments.getBoolean("onlineState");
            savedOnlineState = bundleArguments.getBoolean("onlineState");
            monthYear = bundleArguments.getString("monthYear");

            // Finds the note's master and copies its reminder settings, time zone, name and
            // currency; if more than one entry matches, the last one wins. The currency is pushed
            // into both adapters so prices use it.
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
            // notesMigrated becomes the notes of the month being edited and is what the time-clash
            // check reads; with no matching month it stays an empty list.
            if (mNotesModel != null) {
                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();
                for (int i = 0; i < monthNotesMigrated.size(); i++) {
                    if (monthNotesMigrated.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesMigrated.get(i).getNotes();
                    }
                }
                note = MigratedHelper.getNoteEmpty(noteId,
                        mNotesModel.getMonthNotesMigrated(),
                        monthYear);
            }


            // A note without a time is treated as missing and the dialog closes.
            if (note.getTime() != null) {
                if (savedOnlineState) {
                    imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
                } else {
                    imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
                }

                // The timestamp, time and date are kept as loaded; both transactions compare them
                // with the stored B, C and D values to see whether someone changed the note
                // meanwhile.
                timestamp = note.getTimestamp();

                date = note.getDate();
                String dMY = Utils.getDateFromDBDate(date);
                textViewDate.setText(dMY);

                savedTime = note.getTime();
                selectedTime = note.getTime();
                // "14:30" gives 14 × 60 + 30 = 870 minutes, which splits back into 14 and 30 for
                // the picker.
                int time = Integer.parseInt(selectedTime.substring(0, 2)) * 60 +
                        Integer.parseInt(selectedTime.substring(3, 5));
                startPickerHours = time / 60;
                startPickerMinutes = time % 60;
                textViewTime.setText(selectedTime);

                // For a note without a client, a day already over gets a warning: the end-of-day
                // value is compared with the current time in seconds, so anything after that day's
                // end shows it.
                if (note.getClientId() == 0) {
                    long todayDayEnd = Utils.getEndOfDayTimestampFromDate(date);
                    long timestampNow = System.currentTimeMillis() / 1000;
                    if (timestampNow > todayDayEnd) {
                        textViewTimeError.setVisibility(View.VISIBLE);
                        textViewTimeError.setText(context.getString(R.string.time_error_it_is_past_day));
                    }
                }
                textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
                textViewNameDescription.setVisibility(View.VISIBLE);
                // An empty stored duration is shown as "00:00" so the fixed-position parsing below
                // works; OK turns it back into an empty string.
                serviceTime = note.getServiceTime();
                if (serviceTime.length() == 0) serviceTime = "00:00";
                int serviceTimeInt = Integer.parseInt(serviceTime.substring(0, 2)) * 60 +
                        Integer.parseInt(serviceTime.substring(3, 5));
                startPickerServiceHours = serviceTimeInt / 60;
                startPickerServiceMinutes = serviceTimeInt % 60;
                textViewServiceTime.setText(serviceTime);

                // The master's services, sorted by name ignoring case, for the search and the
                // sub-dialog.
                services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                services.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service service1, Service service2) {
                        return service1.getName().compareToIgnoreCase(service2.getName());
                    }
                });
                if (addServicesAdapter != null) addServicesAdapter.setServices(services);

                // A positive mark is a 1-based colour index, so the text colour is looked up at
                // personalEvent - 1; zero shows the unchecked colour.
                personalEvent = note.getPersonalEvent();
                if (personalEvent > 0) {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context,
                            Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
                }
            } else {
                dismiss();
            }
        } else {
            // Without arguments there is no note to edit, so the date shows an error and OK is
            // hidden.
            textViewDate.setText(context.getString(R.string.date_error));
            appCompatButtonOk.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the online flag and its icon. Only the empty-seat branch of updateNote stores it; the
     * client branches set the note's H value from the client instead.
     */
    private void changeOnlineState() {
        onlineState = !onlineState;
        if (onlineState) {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_on), Toast.LENGTH_SHORT).show();
        } else {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the keyboard, clears focus from all five edit fields and hides the inline service
     * results, so any action that calls it leaves the search list closed.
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
     * Builds the client list for every saloon master. When the cache holds fewer client entries
     * than there are masters, the masters without one are queried in a single collection-group
     * query on the "database" documents of type "clients"; otherwise the list is built from the
     * cache alone.
     */
    private void loadClients() {
        if (mSaloonMastersEntityModel.getClients().size() < mSaloonMastersModel.getSaloonMasters().size()) {
            List<String> masterIds = new ArrayList<>();
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean hasClients = false;
                for (int i2 = 0; i2 < mSaloonMastersEntityModel.getClients().size(); i2++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getClients().get(i2).getMasterId())) {
                        hasClients = true;
                    }
                }
                if (!hasClients) {
                    masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }

            // The progress bar appears only if the query takes longer than the loading delay.
            showLoadingClients();
            // load from Firestore
            reads = 1;
            // whereIn uses the ids of only the missing masters, so masters already cached are not
            // read again.
            firebaseFirestore.collectionGroup("database")
                    .whereIn("masterId", masterIds)
                    .whereEqualTo("type", "clients")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // An empty result counts as an error with a toast; the cache is
                                // not extended, so the next focus queries again.
                                if (!task.getResult().isEmpty()) {
                                    List<SaloonMasterClients> clients = new ArrayList<>();
                                    for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                        ClientsMigrated clientsMigrated = queryDocumentSnapshot.toObject(ClientsMigrated.class);
                                        // Documents without masterId, clients or groups are
                                        // skipped but still counted as reads.
                                        if (clientsMigrated.getMasterId() != null
                                                && clientsMigrated.getClients() != null
                                                && clientsMigrated.getGroups() != null) {
                                            // The master name is looked up in the saloon masters
                                            // so each list entry can show whose client it is.
                                            String masterName = "";
                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(clientsMigrated.getMasterId())) {
                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                }
                                            }
                                            clients.add(new SaloonMasterClients(clientsMigrated.getMasterId(),
                                                    masterName,
                                                    clientsMigrated.getClients(),
                                                    clientsMigrated.getGroups()));
                                        }
                                        reads++;
                                    }
                                    // The new entries are appended to the cached list and the
                                    // model is pushed back, so other screens reuse them and this
                                    // dialog does not query again.
                                    List<SaloonMasterClients> currentClients = mSaloonMastersEntityModel.getClients();
                                    currentClients.addAll(clients);
                                    mSaloonMastersEntityModel.setClients(currentClients);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                    // The flattened list is sorted ignoring case, so "anna" and
                                    // "Anna" sit together.
                                    saloonClientsToNote = MigratedHelper.getSaloonClientsToNote(currentClients);
                                    saloonClientsToNote.sort(new Comparator<SaloonClientToNote>() {
                                        @Override
                                        public int compare(SaloonClientToNote client1, SaloonClientToNote client2) {
                                            return client1.getClientName().compareToIgnoreCase(client2.getClientName());
                                        }
                                    });
                                    saloonClientToNoteAdapter.setClients(saloonClientsToNote);

                                    hideLoadingClients();

                                    // WRITE STATISTIC
                                    int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    // Adds the reads of this load to the running total in the
                                    // master preferences.
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + statReads).apply();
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
            // Every master is cached, so the list is built without a query.
            saloonClientsToNote = MigratedHelper.getSaloonClientsToNote(mSaloonMastersEntityModel.getClients());
            saloonClientsToNote.sort(new Comparator<SaloonClientToNote>() {
                @Override
                public int compare(SaloonClientToNote client1, SaloonClientToNote client2) {
                    return client1.getClientName().compareToIgnoreCase(client2.getClientName());
                }
            });
            saloonClientToNoteAdapter.setClients(saloonClientsToNote);
        }
    }

    /**
     * Stores the picked client and shows its card. newClient is cleared so OK takes the
     * picked-client path, and selectedClientMasterId later decides whether the note refers to
     * another master's client.
     */
    private void selectClient(int id, String masterId, String masterName) {
        newClient = false;
        selectedClientId = id;
        selectedClientMasterId = masterId;
        selectedClientMasterName = masterName;

        constraintLayoutClient.setVisibility(View.VISIBLE);
        relativeLayoutNoteComment.setVisibility(View.VISIBLE);
        relativeLayoutService.setVisibility(View.VISIBLE);
        textViewAddFinance.setVisibility(View.VISIBLE);

        // The client is looked up by id and master id in the cached clients of all masters.
        Client client = MigratedHelper.getSaloonClientToNote(id, masterId, mSaloonMastersEntityModel.getClients());
        selectedClientName = client.getName();
        textViewClientName.setText(client.getName());

        // Group name, badge background and photo background all come from the client's group name
        // and colour.
        textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));

        // The client comment row is shown only when the comment is not empty.
        if (client.getComment().length() > 0) {
            textViewClientComment.setVisibility(View.VISIBLE);
            textViewClientComment.setText(client.getComment());
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        textViewMasterName.setText(masterName);
        linearLayoutCompatMasterClient.setVisibility(View.VISIBLE);

        // A non-empty id marks an online client: the online icon is shown and its thumbnail is
        // fetched from Firestore.
        clientFirestoreId = client.getFirestoreId();

        Log.d("FS", "clientFirestoreId: " + clientFirestoreId);

        // The default avatar is set first, so the previous client's photo does not stay while the
        // new one loads.
        imageFilterViewClientPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_account_circle_24));
        if (client.getFirestoreId().length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            // load thumbnail
            getFirestoreClient(clientFirestoreId, client);
        } else {
            // Offline clients show their personal thumbnail from Storage only when a thumbnail
            // path is stored.
            if (client.getThumbnailPath().length() > 0) {
                Picasso.get()
                        .load("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F" + client.getThumbnailPath())
                        .into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the client's document from the "clients" collection. A stored thumbnail token gives
     * the client's own thumbnail; without it, the personal thumbnail path is used. A missing or
     * unreadable document or a failed read shows a toast and keeps the default avatar.
     */
    private void getFirestoreClient(String clientFirestoreId, Client client) {
        firebaseFirestore.collection("clients")
                .document(clientFirestoreId)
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
                                    String thumbnail = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/client-thumbnail%2F" +
                                            firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                    Picasso.get()
                                            .load(thumbnail)
                                            .into(imageFilterViewClientPhoto);
                                } else {
                                    if (client.getThumbnailPath().length() > 0) {
                                        Picasso.get()
                                                .load("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F" + client.getThumbnailPath())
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
     * Shows a card for one client with group, comment, master, photo and contact buttons. The
     * history button builds the client's appointments from all masters' cached notes, services and
     * photos, loading whatever is missing first.
     */
    private void startAlertDialogClientMiniSaloon(int clientId, String firestoreMasterId, String firestoreClientId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        @SuppressLint("InflateParams")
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
        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        // The client is read from the cached clients of all masters by client id and master id.
        SaloonClient saloonClient = MigratedHelper.getSaloonClient(clientId, firestoreMasterId, mSaloonMastersEntityModel.getClients());

        textViewClientName.setText(saloonClient.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(saloonClient.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(saloonClient.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(saloonClient.getClientGroup().getColor())));

        if (saloonClient.getComment().length() > 0) {
            textViewClientComment.setText(saloonClient.getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else textViewClientComment.setVisibility(View.GONE);
        // The card names the master whose client list holds this client.
        textViewMasterName.setText(saloonClient.getMasterName());

        // Online client: prefer the client's own thumbnail, fall back to the personal one
        if (firestoreClientId.length() > 0) {
            // The online icon shows as soon as the client has a Firestore id, before the document
            // has loaded.
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            firebaseFirestore.collection("clients")
                    .document(firestoreClientId).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()) {
                                FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);

                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");

                                    String thumbnailToken = firestoreClient.getThumbnailToken();
                                    if (thumbnailToken.length() > 0) {
                                        String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/client-thumbnail%2F" +
                                                firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                        Picasso.get().load(url).into(imageFilterViewClientPhoto);
                                     } else if (saloonClient.getThumbnailPath().length() > 0) {
                                        String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/personal-client-thumbnail%2F" +
                                                saloonClient.getThumbnailPath();
                                        Picasso.get().load(url).into(imageFilterViewClientPhoto);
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
        } else {
            // Without a Firestore id, only the personal thumbnail can be shown.
            if (saloonClient.getThumbnailPath().length() > 0) {
                String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/personal-client-thumbnail%2F" +
                        saloonClient.getThumbnailPath();
                Picasso.get().load(url).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Dim contact buttons that have no data behind them
        if (saloonClient.getPhoneNumber().length() == 0) {
            // Without a phone number, the phone-based buttons are dimmed; Telegram stays fully
            // visible when a handle exists, because startTelegram also receives the handle.
            imageFilterViewPhone.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewViber.setAlpha(0.2f);
            if (saloonClient.getTelegram().length() == 0) imageFilterViewTelegram.setAlpha(0.2f);
            else imageFilterViewTelegram.setAlpha(1.0f);
         } else {
            imageFilterViewPhone.setAlpha(1.0f);
            imageFilterViewSMS.setAlpha(1.0f);
            imageFilterViewWhatsApp.setAlpha(1.0f);
            imageFilterViewViber.setAlpha(1.0f);
            imageFilterViewTelegram.setAlpha(1.0f);
        }
        // Facebook and Instagram are dimmed on their own values, whatever the phone number is.
        if (saloonClient.getFacebook().length() == 0) imageFilterViewFacebook.setAlpha(0.2f);
        else imageFilterViewFacebook.setAlpha(1.0f);
        if (saloonClient.getInstagram().length() == 0) imageFilterViewInstagram.setAlpha(0.2f);
        else imageFilterViewInstagram.setAlpha(1.0f);

        alertDialogBuilder.setView(dialogView);
        alertDialogClientMini = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        // Shown before the listeners are set; they are attached to views already inside the
        // dialog, so this order is harmless.
        alertDialogClientMini.show();

        // Builds the appointment history in up to three steps: load missing notes, then missing
        // services and photos, then build the list. Each query adds its results to the shared
        // cache.
        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                @SuppressLint("InflateParams")
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);
                TextView textViewNoAppointments = dialogView.findViewById(R.id.textViewNoAppointments);
                RecyclerView recyclerViewAppointments = dialogView.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton appCompatButtonOkAppointments = dialogView.findViewById(R.id.appCompatButtonOk);

                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context,
                        LinearLayoutManager.VERTICAL,
                        false));
                // The currency here is the one set for the note's master in setNote.
                final SaloonAppointmentAdapter saloonAppointmentAdapter = new SaloonAppointmentAdapter(currency);
                recyclerViewAppointments.setAdapter(saloonAppointmentAdapter);

                // Everything cached for all masters: build the history right away
                if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                    // Sorted newest first: Long.compare with the arguments swapped gives
                    // descending order, so a timestamp of 1700 comes before 1600.
                    List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, firestoreMasterId,
                            mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                    saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                        }
                    });

                    // With no appointments the list is hidden and the "no appointments" text is
                    // shown.
                    if (saloonAppointments.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                     } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                     }
                    saloonAppointmentAdapter.setAppointments(saloonAppointments);

                 } else {
                    // Masters whose notes are not cached yet
                    List<String> masterIds = new ArrayList<>();
                    // Collects the masters that have no notes entry in the cache.
                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        boolean exists = false;
                        for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) exists = true;
                        }
                        if (!exists) masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                    }

                    if (masterIds.size() > 0) {
                        reads = 1;
                        // Collection-group query on "notes" for the missing masters only.
                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", masterIds).get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // An empty result is handled like any other: each
                                            // requested master then gets an entry with an empty
                                            // list of notes.
                                            if (task.getResult() != null) {

                                                // Each document is checked for masterId and notes
                                                // before use, but every document counts as a read.
                                                List<SaloonMasterNotes> newMasterNotes = new ArrayList<>();

                                                List<MonthNotesMigrated> getMonthNotes = new ArrayList<>();
                                                int newReads = 0;
                                                for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                                    MonthNotesMigrated monthNotes = queryDocumentSnapshot.toObject(MonthNotesMigrated.class);
                                                    if (monthNotes.getMasterId() != null &&
                                                            monthNotes.getNotes() != null)
                                                        getMonthNotes.add(monthNotes);

                                                    newReads++;
                                                }

                                                // One entry is made per requested master, even with
                                                // no months found, so the cache counts that master
                                                // as loaded and it is not queried again.
                                                for (int i = 0; i < masterIds.size(); i++) {
                                                    String name = "";
                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIds.get(i)))
                                                            name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                     }
                                                    List<MonthNotesMigrated> monthNotes = new ArrayList<>();
                                                    for (int j = 0; j < getMonthNotes.size(); j++) {
                                                        if (getMonthNotes.get(j).getMasterId().equals(masterIds.get(i))) {
                                                            monthNotes.add(getMonthNotes.get(j));
                                                        }
                                                    }
                                                    newMasterNotes.add(new SaloonMasterNotes(masterIds.get(i), name, monthNotes));
                                                }
                                                List<SaloonMasterNotes> masterNotes = mSaloonMastersEntityModel.getMonthNotes();
                                                masterNotes.addAll(newMasterNotes);
                                                mSaloonMastersEntityModel.setMonthNotes(masterNotes);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                // The query's base read plus one per document is
                                                // added to the stored total.
                                                reads += newReads;
                                                int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().
                                                        putInt("sp_master_last_stat_reads", reads + lastStatReads).
                                                        apply();

                                                // With services and photos cached for every master,
                                                // the history is built at once.
                                                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                                                    List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, firestoreMasterId,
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
                                                    saloonAppointmentAdapter.setAppointments(saloonAppointments);

                                                 } else {
                                                    // Masters whose services are not cached yet
                                                    List<String> masterIds = new ArrayList<>();
                                                    // Collects the masters that have no services entry
                                                    // in the cache.
                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                        boolean exists = false;
                                                        for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId()))
                                                                exists = true;
                                                         }
                                                        if (!exists) masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                     }
                                                    // One query fetches both document types; the type
                                                    // field of each result decides which model it
                                                    // becomes.
                                                    List<String> types = new ArrayList<>();
                                                    types.add("services");
                                                    types.add("photos");

                                                    reads = 1;
                                                    // When every master already has services cached, the
                                                    // adapter builds the history from the cache itself.
                                                    if (masterIds.isEmpty()) saloonAppointmentAdapter.showHistory(clientId, firestoreMasterId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                                                    else firebaseFirestore.collectionGroup("database")
                                                            .whereIn("masterId", masterIds)
                                                            .whereIn("type", types).get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            List<SaloonMasterServices> newMasterServices = new ArrayList<>();
                                                                            List<SaloonMasterPhotos> newMasterPhotos = new ArrayList<>();

                                                                            int newReads = 0;
                                                                            for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                                                                // A document without a type is still counted as a
                                                                                // read but is not used.
                                                                                String type = queryDocumentSnapshot.getString("type");
                                                                                if (type != null) {
                                                                                    if (type.equals("services")) {
                                                                                        ServicesMigrated servicesMigrated = queryDocumentSnapshot.toObject(ServicesMigrated.class);

                                                                                        // Only service documents with master id, services
                                                                                        // and selected services are cached.
                                                                                        if (servicesMigrated.getMasterId() != null &&
                                                                                                servicesMigrated.getServices() != null &&
                                                                                                servicesMigrated.getSelectedServices() != null) {
                                                                                            String name = "";
                                                                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(servicesMigrated.getMasterId()))
                                                                                                    name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                                             }
                                                                                            newMasterServices.add(new SaloonMasterServices(servicesMigrated.getMasterId(), name, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                                                         }
                                                                                     } else if (type.equals("photos")) {
                                                                                        PhotosMigrated photosMigrated = queryDocumentSnapshot.toObject(PhotosMigrated.class);

                                                                                        // Only photo documents with master id and photos are
                                                                                        // cached.
                                                                                        if (photosMigrated.getMasterId() != null &&
                                                                                                photosMigrated.getPhotos() != null) {
                                                                                            String name = "";
                                                                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(photosMigrated.getMasterId()))
                                                                                                    name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                                             }
                                                                                            newMasterPhotos.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), name, photosMigrated.getPhotos()));
                                                                                         }
                                                                                     }
                                                                                 }
                                                                                newReads++;
                                                                             }

                                                                            // Both lists are appended and the model is pushed
                                                                            // back once, so observers get a single update.
                                                                            List<SaloonMasterServices> services = mSaloonMastersEntityModel.getServices();
                                                                            services.addAll(newMasterServices);
                                                                            mSaloonMastersEntityModel.setServices(services);
                                                                            List<SaloonMasterPhotos> photos = mSaloonMastersEntityModel.getPhotos();
                                                                            photos.addAll(newMasterPhotos);
                                                                            mSaloonMastersEntityModel.setPhotos(photos);
                                                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                            reads += newReads;
                                                                            // This local variable shadows the field, so the
                                                                            // field is reached as
                                                                            // NoteEmptySMDialogFragment.this.reads when the new
                                                                            // total is written.
                                                                            int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                            sharedPreferencesMaster.edit().
                                                                                    putInt("sp_master_last_stat_reads", NoteEmptySMDialogFragment.this.reads + reads).
                                                                                    apply();

                                                                            // The history is built after the cache was filled;
                                                                            // the sort is newest first.
                                                                            List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, firestoreMasterId,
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
                                                                            saloonAppointmentAdapter.setAppointments(saloonAppointments);

                                                                         } else {
                                                                            // An empty result is treated like a failure: it is
                                                                            // logged if an exception exists, and a toast is
                                                                            // shown.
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
                     } else if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                            mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                        // All notes are cached and so are services and photos, so the history is
                        // built with no query.
                        List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, firestoreMasterId,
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
                        saloonAppointmentAdapter.setAppointments(saloonAppointments);

                     } else {
                        // Masters whose services are not cached yet
                        masterIds.clear();
                        // The list is empty in this branch and is reused for the masters without
                        // cached services.
                        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                            boolean exists = false;
                            for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId()))
                                    exists = true;
                             }
                            if (!exists) masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                         }
                        List<String> types = new ArrayList<>();
                        types.add("services");
                        types.add("photos");

                        reads = 1;
                        // Same shortcut as above when no master is missing services.
                        if (masterIds.isEmpty()) saloonAppointmentAdapter.showHistory(clientId, firestoreMasterId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                        else firebaseFirestore.collectionGroup("database")
                                .whereIn("masterId", masterIds)
                                .whereIn("type", types).get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            if (!task.getResult().isEmpty()) {
                                                List<SaloonMasterServices> newMasterServices = new ArrayList<>();
                                                List<SaloonMasterPhotos> newMasterPhotos = new ArrayList<>();

                                                int newReads = 0;
                                                for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                                    String type = queryDocumentSnapshot.getString("type");
                                                    if (type != null) {
                                                        if (type.equals("services")) {
                                                            ServicesMigrated servicesMigrated = queryDocumentSnapshot.toObject(ServicesMigrated.class);

                                                            if (servicesMigrated.getMasterId() != null &&
                                                                    servicesMigrated.getServices() != null &&
                                                                    servicesMigrated.getSelectedServices() != null) {
                                                                String name = "";
                                                                for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(servicesMigrated.getMasterId()))
                                                                        name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                }
                                                                newMasterServices.add(new SaloonMasterServices(servicesMigrated.getMasterId(), name, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                             }
                                                         } else if (type.equals("photos")) {
                                                            PhotosMigrated photosMigrated = queryDocumentSnapshot.toObject(PhotosMigrated.class);

                                                            if (photosMigrated.getMasterId() != null &&
                                                                    photosMigrated.getPhotos() != null) {
                                                                String name = "";
                                                                for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(photosMigrated.getMasterId()))
                                                                        name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                }
                                                                newMasterPhotos.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), name, photosMigrated.getPhotos()));
                                                            }
                                                         }
                                                     }
                                                    newReads++;
                                                 }

                                                List<SaloonMasterServices> services = mSaloonMastersEntityModel.getServices();
                                                services.addAll(newMasterServices);
                                                mSaloonMastersEntityModel.setServices(services);
                                                List<SaloonMasterPhotos> photos = mSaloonMastersEntityModel.getPhotos();
                                                photos.addAll(newMasterPhotos);
                                                mSaloonMastersEntityModel.setPhotos(photos);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                reads += newReads;
                                                // The same shadowing as in the nested branch: the
                                                // stored total is read into a local variable and
                                                // added to the field.
                                                int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().
                                                        putInt("sp_master_last_stat_reads", NoteEmptySMDialogFragment.this.reads + reads).
                                                        apply();

                                                List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, firestoreMasterId,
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
                                                saloonAppointmentAdapter.setAppointments(saloonAppointments);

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

                alertDialogBuilder.setView(dialogView);
                alertDialogAppointmentsMini = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMini.show();

                // A tap on an appointment's comment opens it alone in a small dialog.
                saloonAppointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentClick(String comment) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        @SuppressLint("InflateParams")
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                        TextView textViewCommentAppointment = dialogView.findViewById(R.id.textViewComment);
                        textViewCommentAppointment.setText(comment);

                        alertDialogBuilder.setView(dialogView);
                        alertDialogComment = alertDialogBuilder.create();
                        Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogComment.show();
                    }
                });
                // Photo taps open the pager at the first photo of that appointment.
                saloonAppointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoClick(List<Photo> photos) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        startAlertPhoto(0, photos);
                    }
                });
                appCompatButtonOkAppointments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        alertDialogAppointmentsMini.dismiss();
                    }
                });
            }
        });

        // Dimmed buttons still keep their listeners; only their alpha differs.
        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.phoneCall(saloonClient.getPhoneNumber(), context);
             }
        });
        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(saloonClient.getPhoneNumber(), context);
             }
        });
        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The stored template flag, default false, is passed on to the WhatsApp launcher.
                boolean templateVersion = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(saloonClient.getPhoneNumber(), context, templateVersion);
             }
        });
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startViber(saloonClient.getPhoneNumber(), "", context);
             }
        });
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startTelegram(saloonClient.getPhoneNumber(), saloonClient.getTelegram(), "", context);
             }
        });
        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(saloonClient.getFacebook(), "", context);
             }
        });
        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(saloonClient.getInstagram(), "", context);
             }
        });
        // Closes only the client card; the main dialog stays open.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogClientMini.dismiss();
             }
        });
     }

    /**
     * Shows photos in a ViewPager2. Neighbouring pages stay visible and shrink the farther they
     * are from the centre; tapping a page opens that photo full screen.
     */
    private void startAlertPhoto(int position, List<Photo> photos) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_photo, null);
        ViewPager2 photoViewPager = dialogView.findViewById(R.id.viewPagerPhoto);

        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(photos);
        photoViewPager.setAdapter(photoViewPagerAdapter);

        // Two offscreen pages and no clipping let neighbouring pages be drawn beside the current
        // one.
        photoViewPager.setOffscreenPageLimit(2);
        photoViewPager.setClipToPadding(false);
        photoViewPager.setClipChildren(false);

        // The first child of a ViewPager2 is its inner RecyclerView, whose over-scroll glow is
        // switched off here.
        View child = photoViewPager.getChildAt(0);
        child.setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // Pages get a 30 px gap. With r = 1 − |position| the height scale is 0.8 + 0.2 r: 1.0 in
        // the centre, 0.9 half a page away and 0.8 one page away.
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer((page, position1) -> {
            float r = 1 - Math.abs(position1);
            page.setScaleY(0.8f + r * 0.2f);
        });

        photoViewPager.setPageTransformer(compositePageTransformer);
        // Jumps straight to the requested page without animating.
        photoViewPager.setCurrentItem(position, false);

        alertDialogBuilder.setView(dialogView);

        alertDialogPhoto = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();

        // Opens a full-screen viewer for the single tapped photo, loaded with Picasso, and keeps
        // the status bar visible.
        photoViewPagerAdapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String photoName) {
                new StfalconImageViewer.Builder<>(NoteEmptySMDialogFragment.this.getContext(), Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/" +
                        "YOUR_FIREBASE_PROJECT_ID.appspot.com/o/note-photo%2F" + photoName), new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String image) {
                        Picasso.get().load(image).into(imageView);
                    }
                }).withHiddenStatusBar(false).show();
            }
        });
    }

    /**
     * Confirmation dialog; Yes deletes only with a network, otherwise it shows a toast and keeps
     * the dialog open.
     */
    private void startAlertDialogDeleteEmptySeat() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = dialogView.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_empty_seat));

        AppCompatButton appCompatButtonNo = dialogView.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = dialogView.findViewById(R.id.appCompatButtonYes);

        alertDialogBuilder.setView(dialogView);

        alertDialogConfirmDeleteEmptySeat = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogConfirmDeleteEmptySeat.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDeleteEmptySeat.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogConfirmDeleteEmptySeat.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (Utils.isNetworkAvailable(context)) {
                    deleteEmptySeat();
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Removes the note in a transaction. The note with A equal to noteId is removed only while E
     * is 0, F and G are empty and B, C and D equal the loaded timestamp, time and date. Otherwise
     * the change flag is set, and a missing note leaves noteIsExists false.
     */
    private void deleteEmptySeat() {
        // Flags are reset so an earlier outcome cannot choose this run's alert.
        noteChangeError = false;
        noteIsExists = false;

        showLoading();

        // Path masters/{masterId}/database/notes/notes/{monthYear}.
        DocumentReference documentReferenceNotes = firebaseFirestore.collection("masters").document(masterId)
                .collection("database").document("notes");
        DocumentReference documentReferenceMonthNotes = documentReferenceNotes
                .collection("notes").document(monthYear);

        firebaseFirestore.runTransaction(new Transaction.Function<Integer>() {
                    @Override
                    public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                        DocumentSnapshot snapshotMonthNotes = transaction.get(documentReferenceMonthNotes);
                        MonthNotesMigrated monthNotesModel = snapshotMonthNotes.toObject(MonthNotesMigrated.class);
                        int removed = 0;

                        if (monthNotesModel != null) {
                            for (int i = 0; i < monthNotesModel.getNotes().size(); i++) {
                                if (monthNotesModel.getNotes().get(i).getA() == noteId) {
                                    if (monthNotesModel.getNotes().get(i).getE() == 0 &&
                                            monthNotesModel.getNotes().get(i).getF().equals("") &&
                                            monthNotesModel.getNotes().get(i).getG().equals("") &&
                                            monthNotesModel.getNotes().get(i).getB() == timestamp &&
                                            monthNotesModel.getNotes().get(i).getC().equals(savedTime) &&
                                            monthNotesModel.getNotes().get(i).getD().equals(date)) {

                                        // arrayRemove needs an element equal to the stored one;
                                        // passing the object read in this same transaction makes
                                        // every field match.
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue
                                                .arrayRemove(monthNotesModel.getNotes().get(i)));
                                        removed++;
                                    } else {
                                        Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                        noteChangeError = true;
                                    }
                                    Log.d("FS", "NOTE IS EXISTS");
                                    noteIsExists = true;
                                }
                            }
                        }

                        return removed;
                    }
                }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                    @Override
                    public void onSuccess(Integer removed) {
                        Log.d("FS", "Transaction success!");

                        // The loading indicator is hidden before any alert, so the alert is not
                        // covered.
                        hideLoading();

                        // Local counters of Firestore reads and writes, each raised by one for
                        // every committed removed note.
                        int spStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", (spStatReads + removed)).apply();

                        int spStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", (spStatWrites + removed)).apply();

                        if (alertDialogConfirmDeleteEmptySeat != null) {
                            alertDialogConfirmDeleteEmptySeat.dismiss();
                        }

                        // Found and removed closes the dialog; found but changed shows the change
                        // alert; not found shows the not-exists alert. Both alerts use their
                        // deletion wording.
                        if (noteIsExists) {
                            if (noteChangeError) {
                                noteChangeError = false;
                                showAlertNoteChangeError(true);
                            } else {
                                dismiss();
                            }
                        } else {
                            showAlertNoteNotExistsError(true);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "Transaction failure.", e);

                        // On failure only the confirm dialog closes; the main dialog stays open
                        // for a retry.
                        hideLoading();

                        if (alertDialogConfirmDeleteEmptySeat != null) {
                            alertDialogConfirmDeleteEmptySeat.dismiss();
                        }
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                    }
                });
    }

    // Saves the empty note in a transaction: with a new client, with a selected client, or with changed time/state only.
    private void updateNote(boolean saveClient, String name, String phone, String masterComment, String noteComment, String otherServices) {
        // The progress circle appears only if the transaction takes longer than the loading delay.
        showLoading();
        // Flags are reset before each save, so a previous attempt's outcome cannot decide which
        // alert this one shows. The counters are reset at the start of each run of apply.
        noteChangeError = false;
        // Neither flag can be raised outside the transaction, so their values after it come only
        // from this run.
        noteIsExists = false;
        // editorIsOwner is true when the current user owns the saloon, and masterChecIsOwner when
        // the note's master does. The owner gets a separate notification only when neither is
        // true.
        boolean editorIsOwner = false, masterChecIsOwner = false, masterAndroid = false, ownerAndroid = false;
        if (mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
            editorIsOwner = true;
        }
        if (masterId.equals(mSaloonModel.getSaloon().getOwnerId())) {
            masterChecIsOwner = true;
        }
        String masterFcmToken = "", ownerFcmToken = "";
        // Reads the FCM token and Android flag of both the note's master and the owner; with no
        // match they stay "" and false.
        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                masterFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                masterAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                ownerFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                ownerAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
        }
        // Copied to final locals because the anonymous transaction function can only capture
        // effectively final values.
        boolean finalEditorIsOwner = editorIsOwner;
        boolean finalOwnerChecIsOwner = masterChecIsOwner;
        String finalMasterFcmToken = masterFcmToken;
        boolean finalMasterAndroid = masterAndroid;
        String finalOwnerFcmToken = ownerFcmToken;
        boolean finalOwnerAndroid = ownerAndroid;
        // Builds the service text for notifications: the new service name first, then the names of
        // the selected ids, joined by new lines, so "Brow tint" with two ids gives three lines.
        StringBuilder serviceBuilder = new StringBuilder();
        String finalServices;
        if (otherServices.length() > 0 || selectedServicesIds.size() > 0) {
            if (otherServices.length() > 0) {
                serviceBuilder.append(otherServices).append("\n");
            }
            if (selectedServicesIds.size() > 0) {
                for (int i = 0; i < selectedServicesIds.size(); i++) {
                    for (int k = 0; k < mServicesModel.getServicesMigrated().getServices().size(); k++) {
                        // The Integer id is unboxed for the comparison with the stored id.
                        if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(k).getA()) {
                            serviceBuilder.append(mServicesModel.getServicesMigrated().getServices().get(k).getB());
                            if (i < selectedServicesIds.size() - 1) {
                                serviceBuilder.append("\n");
                            }
                        }
                    }
                }
            }
        }
        // Empty when there is no new service and no selected id.
        finalServices = serviceBuilder.toString();
        // All three documents sit under masters/{masterId}/database, and the month notes under
        // notes/notes/{monthYear}.
        final DocumentReference clientsRef = firebaseFirestore.collection("masters").document(masterId).
                collection("database").document("clients");
        final DocumentReference servicesRef = firebaseFirestore.collection("masters").document(masterId).
                collection("database").document("services");
        final DocumentReference monthNotesRef = firebaseFirestore.collection("masters").document(masterId).
                collection("database").document("notes").
                collection("notes").document(monthYear);
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                reads = 0;
                writes = 0;
                // New-client path. The clients, month notes and services documents are all read
                // before any write, as Firestore transactions require reads to come first.
                if (saveClient) {
                    DocumentSnapshot savedClientsSnapshot = transaction.get(clientsRef);
                    DocumentSnapshot savedMonthNotesSnapshot = transaction.get(monthNotesRef);
                    DocumentSnapshot savedServicesSnapshot = transaction.get(servicesRef);
                    ClientsMigrated savedClients = savedClientsSnapshot.toObject(ClientsMigrated.class);
                    MonthNotesMigrated savedMonthNotes = savedMonthNotesSnapshot.toObject(MonthNotesMigrated.class);
                    ServicesMigrated savedServices = savedServicesSnapshot.toObject(ServicesMigrated.class);
                    reads = reads + 3;
                    // Both the clients and month notes documents must exist; a missing services
                    // document only skips the service writes.
                    if (savedClients != null && savedMonthNotes != null) {
                        for (int i = 0; i < savedMonthNotes.getNotes().size(); i++) {
                            if (savedMonthNotes.getNotes().get(i).getA() == noteId) {
                                if (savedMonthNotes.getNotes().get(i).getE() == 0 && savedMonthNotes.getNotes().get(i).getF().equals("")
                                        && savedMonthNotes.getNotes().get(i).getG().equals("")
                                        && savedMonthNotes.getNotes().get(i).getB() == timestamp
                                        && savedMonthNotes.getNotes().get(i).getC().equals(savedTime)
                                        && savedMonthNotes.getNotes().get(i).getD().equals(date)) {
//                                    create new client, rewrite note with it and add services and references
                                    int clientLastId = savedClients.getClientLastId() + 1;
                                    // The new client's id is the stored last id plus one, so 41
                                    // becomes 42; the same value is written back as clientLastId.
                                    ClientMigrated client = new ClientMigrated();
                                    client.setA(clientLastId);
                                    client.setB(1);
                                    client.setC("");
                                    client.setD(name);
                                    client.setE(phone);
                                    client.setF(masterComment);
                                    client.setG("");
                                    client.setH("");
                                    client.setI("");
                                    client.setJ("");
                                    client.setK("");
                                    client.setL("");
                                    client.setM(false);
                                    NoteMigrated oldNote = savedMonthNotes.getNotes().get(i);
                                    // The new note keeps the stored A and B, takes the chosen
                                    // time, the date and the new client id, and carries duration,
                                    // comment, colour mark and finance from the dialog.
                                    NoteMigrated newNote = new NoteMigrated();
                                    newNote.setA(savedMonthNotes.getNotes().get(i).getA());
                                    newNote.setB(savedMonthNotes.getNotes().get(i).getB());
                                    newNote.setC(selectedTime);
                                    newNote.setD(date);
                                    newNote.setE(clientLastId);
                                    newNote.setF("");
                                    newNote.setG("");
                                    newNote.setH(false);
                                    newNote.setI(serviceTime);
                                    newNote.setJ(noteComment);
                                    newNote.setK(personalEvent);
                                    newNote.setL(income);
                                    newNote.setM(tips);
                                    newNote.setN(expenses);
                                    // Stays empty unless a new reminder document is made; adding
                                    // to an existing one keeps the link already stored in the
                                    // month.
                                    String remindId = "";
//                                    master reminders
                                    if (masterIsReminders && mNotesModel != null) { // add master reminder here
                                        // A reminder is written only when Utils.createRemind
                                        // accepts the time, date, zone and the master's lead
                                        // minutes; otherwise this is only logged.
                                        if (Utils.createRemind(selectedTime, date, masterTimeZone, masterRemindersTime)) {
                                            String masterRemindId = "";
                                            // Looks for a reminder already linked to this date in
                                            // the month document; if several are linked, the last
                                            // match wins.
                                            for (int k = 0; k < savedMonthNotes.getMasterReminders().size(); k++) {
                                                if (savedMonthNotes.getMasterReminders().get(k).getA().equals(date)) {
                                                    masterRemindId = savedMonthNotes.getMasterReminders().get(k).getB();
                                                }
                                            }
                                            if (masterRemindId.length() <= 0) {
//                                            create new master reminder
                                                String mastersFRId = firebaseFirestore.collection("masters-reminders").document().getId();
                                                // The id comes from document().getId(), which is
                                                // made locally without a read, so it can be used
                                                // inside the transaction.
                                                DocumentReference masterRemRef = firebaseFirestore.collection("masters-reminders").document(mastersFRId);
                                                List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();
                                                FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                firestoreReminderNote.setNoteId(savedMonthNotes.getNotes().get(i).getA());
                                                firestoreReminderNote.setTime(selectedTime);
                                                firestoreReminderNotes.add(firestoreReminderNote);

                                                FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                                firestoreMasterReminder.setId(mastersFRId);
                                                firestoreMasterReminder.setMasterId(masterId);
                                                firestoreMasterReminder.setTime(selectedTime);
                                                firestoreMasterReminder.setDate(date);
                                                // The send time is computed from the note's time,
                                                // date, zone and the master's lead minutes.
                                                firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, masterRemindersTime));
                                                firestoreMasterReminder.setNotes(firestoreReminderNotes);

                                                remindId = masterRemRef.getId();

                                                transaction.set(masterRemRef, firestoreMasterReminder);
                                                writes++;
                                            } else {
//                                            update exist master reminder
                                                DocumentReference masterRemRef = firebaseFirestore.collection("masters-reminders").document(masterRemindId);
                                                // This extra read still comes before any write of
                                                // this branch.
                                                DocumentSnapshot savedMasterRemindersSnapshot = transaction.get(masterRemRef);
                                                reads++;
                                                FirestoreMasterReminder firestoreMasterReminderUpdate = savedMasterRemindersSnapshot.toObject(FirestoreMasterReminder.class);
                                                if (firestoreMasterReminderUpdate != null) {
                                                    List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminderUpdate.getNotes();
                                                    // The note is appended, then all reminder times are
                                                    // sorted. "HH:mm" strings sort like times, so
                                                    // "09:30" comes before "14:00", and the earliest one
                                                    // becomes the reminder's time and timestamp.
                                                    firestoreReminderNotes.add(new FirestoreReminderNote(savedMonthNotes.getNotes().get(i).getA(), selectedTime));

                                                    List<String> list = new ArrayList<>();
                                                    for (int k = 0; k < firestoreReminderNotes.size(); k++) {
                                                        list.add(firestoreReminderNotes.get(k).getTime());
                                                    }
                                                    Comparator<String> compareReverseTime = new Comparator<String>() {
                                                        @Override
                                                        public int compare(String o1, String o2) {
                                                            return o1.compareToIgnoreCase(o2);
                                                        }
                                                    };
                                                    list.sort(compareReverseTime);
                                                    String firstTime = list.get(0);
                                                    writes++;
                                                    transaction.update(masterRemRef,
                                                            "notes", firestoreReminderNotes,
                                                            "time", firstTime,
                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(firstTime, date, masterTimeZone, masterRemindersTime));
                                                }
                                            }
                                        } else {
                                            Log.d("FS", "to late for remind");
                                        }
                                    }
//                                    references to note
                                    if (remindId.length() > 0) {
                                        // The month keeps a date-to-reminder link, added together
                                        // with the new note in a single update.
                                        MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                                        masterReminderMigrated.setA(date);
                                        masterReminderMigrated.setB(remindId);
                                        writes++;
                                        transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(newNote),
                                                "masterReminders", FieldValue.arrayUnion(masterReminderMigrated));
                                    } else {
                                        writes++;
                                        transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(newNote));
                                    }
                                    // Service records are written only when the services document
                                    // exists.
                                    if ((otherServices.length() > 0 || selectedServicesIds.size() > 0) && savedServices != null) {
//                                        create selected services
                                        if (selectedServicesIds.size() > 0) { // add selected services
                                            // Selected-service ids follow on from the stored last
                                            // id: last 10 with two picks gives 11 and 12, and a
                                            // new service then gets 13. serviceLastId grows by one
                                            // in the same update.
                                            int firstSelectedServiceId = savedServices.getSelectedServiceLastId() + 1;
                                            List<SelectedServiceMigrated> selectedServices = new ArrayList<>();
                                            for (int k = 0; k < selectedServicesIds.size(); k++) {
                                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                selectedService.setA(firstSelectedServiceId + k);
                                                selectedService.setB(selectedServicesIds.get(k));
                                                selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                selectedServices.add(selectedService);
                                            }
                                            int lastSelectedServiceId = firstSelectedServiceId + selectedServices.size() - 1;
                                            if (otherServices.length() > 0) { // add other service
                                                int serviceLastId = savedServices.getServiceLastId() + 1;
                                                ServiceMigrated service = new ServiceMigrated();
                                                service.setA(serviceLastId);
                                                service.setB(otherServices);
                                                service.setC("");
                                                service.setD(0);
                                                int selectedServiceOtherId = lastSelectedServiceId + 1;
                                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                selectedService.setA(selectedServiceOtherId);
                                                selectedService.setB(serviceLastId);
                                                selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                selectedServices.add(selectedService);
                                                writes++;
                                                // toArray spreads the list into arrayUnion's
                                                // arguments, so each record is added as its own
                                                // element.
                                                transaction.update(servicesRef,
                                                        "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                        "selectedServiceLastId", selectedServiceOtherId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                            } else {
                                                writes++;
                                                transaction.update(servicesRef,
                                                        "selectedServiceLastId", lastSelectedServiceId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                            }
                                        } else {
                                            // Only a new service: one service and one
                                            // selected-service record, each id one above its
                                            // stored last id.
                                            if (otherServices.length() > 0) { // add other service
                                                int serviceLastId = savedServices.getServiceLastId() + 1;
                                                ServiceMigrated service = new ServiceMigrated();
                                                service.setA(serviceLastId);
                                                service.setB(otherServices);
                                                service.setC("");
                                                service.setD(0);
                                                int selectedServiceOtherId = savedServices.getSelectedServiceLastId() + 1;
                                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                selectedService.setA(selectedServiceOtherId);
                                                selectedService.setB(serviceLastId);
                                                selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                writes++;
                                                transaction.update(servicesRef,
                                                        "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                        "selectedServiceLastId", selectedServiceOtherId, "selectedServices", FieldValue.arrayUnion(selectedService));
                                            }
                                        }
                                    }
                                    // The old note is removed by value, as read in this
                                    // transaction, and the new client is added together with its
                                    // raised last id.
                                    transaction.update(monthNotesRef, "notes", FieldValue.arrayRemove(oldNote));
                                    transaction.update(clientsRef, "clientLastId", clientLastId, "clients", FieldValue.arrayUnion(client));
//                                    add fcm
                                    DocumentReference notifyRef = firebaseFirestore.collection("saloons")
                                            .document(mSaloonModel.getSaloon().getId())
                                            .collection("fcm")
                                            .document();
//                                    add fcm notification for selected master
                                    FirestoreSaloonNotification firestoreSaloonNotification = new FirestoreSaloonNotification();
                                    // The notification for the note's master goes into
                                    // saloons/{saloonId}/fcm under a locally made id.
                                    firestoreSaloonNotification.setId(notifyRef.getId());
                                    firestoreSaloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                    firestoreSaloonNotification.setType("new_appointment_for_you");
                                    firestoreSaloonNotification.setFcmToken(finalMasterFcmToken);
                                    firestoreSaloonNotification.setAndroid(finalMasterAndroid);
                                    firestoreSaloonNotification.setEditorName(mMasterModel.getName());
                                    firestoreSaloonNotification.setClientName(name);
                                    firestoreSaloonNotification.setNoteDate(date);
                                    firestoreSaloonNotification.setNoteTime(selectedTime);
                                    firestoreSaloonNotification.setNoteServices(finalServices);
                                    transaction.set(notifyRef, firestoreSaloonNotification);
                                    // Counts the old-note removal, the clients update and this
                                    // notification.
                                    writes += 3;
                                    if (!finalEditorIsOwner && !finalOwnerChecIsOwner) {
                                        // The owner gets a second notification naming the master
                                        // who holds the note.
                                        DocumentReference notifyOwnerRef = firebaseFirestore.collection("saloons")
                                                .document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm")
                                                .document();
//                                        add fcm notification for owner
                                        FirestoreSaloonNotification firestoreSaloonNotification2 = new FirestoreSaloonNotification();
                                        firestoreSaloonNotification2.setId(notifyOwnerRef.getId());
                                        firestoreSaloonNotification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        firestoreSaloonNotification2.setType("new_appointment_in_master");
                                        firestoreSaloonNotification2.setFcmToken(finalOwnerFcmToken);
                                        firestoreSaloonNotification2.setAndroid(finalOwnerAndroid);
                                        firestoreSaloonNotification2.setEditorName(mMasterModel.getName());
                                        firestoreSaloonNotification2.setHolderName(masterName);
                                        firestoreSaloonNotification2.setClientName(name);
                                        firestoreSaloonNotification2.setNoteDate(date);
                                        firestoreSaloonNotification2.setNoteTime(selectedTime);
                                        firestoreSaloonNotification2.setNoteServices(finalServices);
                                        transaction.set(notifyOwnerRef, firestoreSaloonNotification2);
                                        writes++;
                                    }
                                } else {
                                    // The note exists but was changed since loading, so nothing is
                                    // written for it.
                                    Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                    noteChangeError = true;
                                }
                                Log.d("FS", "NOTE IS EXISTS");
                                noteIsExists = true;
                            }
                        }
                    }
                } else {
                    // Picked-client path, used when selectedClientId is positive; two documents
                    // are read before any write.
                    if (selectedClientId > 0) { // rewrite note with selected client
                        DocumentSnapshot savedMonthNotesSnapshot = transaction.get(monthNotesRef);
                        DocumentSnapshot savedServicesSnapshot = transaction.get(servicesRef);
                        MonthNotesMigrated savedMonthNotes = savedMonthNotesSnapshot.toObject(MonthNotesMigrated.class);
                        ServicesMigrated savedServices = savedServicesSnapshot.toObject(ServicesMigrated.class);
                        reads = reads + 2;
                        if (savedMonthNotes != null) {
                            for (int i = 0; i < savedMonthNotes.getNotes().size(); i++) {
                                if (savedMonthNotes.getNotes().get(i).getA() == noteId) {
                                    if (savedMonthNotes.getNotes().get(i).getE() == 0
                                            && savedMonthNotes.getNotes().get(i).getF().equals("")
                                            && savedMonthNotes.getNotes().get(i).getG().equals("")
                                            && savedMonthNotes.getNotes().get(i).getB() == timestamp
                                            && savedMonthNotes.getNotes().get(i).getC().equals(savedTime)
                                            && savedMonthNotes.getNotes().get(i).getD().equals(date)) {
//                                    rewrite note with selected client and add services and references
                                        NoteMigrated oldNote = savedMonthNotes.getNotes().get(i);
                                        // The new note keeps A, B and the stored date, takes the
                                        // chosen time, and refers to the picked client by id and
                                        // Firestore id.
                                        NoteMigrated newNote = new NoteMigrated();
                                        newNote.setA(savedMonthNotes.getNotes().get(i).getA());
                                        newNote.setB(savedMonthNotes.getNotes().get(i).getB());
                                        newNote.setC(selectedTime);
                                        newNote.setD(savedMonthNotes.getNotes().get(i).getD());
                                        newNote.setE(selectedClientId);
                                        newNote.setF(clientFirestoreId);
                                        // G stays empty when the client belongs to the note's own
                                        // master or has no master id; otherwise it holds the
                                        // client's master id.
                                        if (selectedClientMasterId.length() > 0) {
                                            if (selectedClientMasterId.equals(masterId)) {
                                                newNote.setG("");
                                            } else {
                                                newNote.setG(selectedClientMasterId);
                                            }
                                        } else {
                                            newNote.setG("");
                                        }
                                        // H is true exactly when the client has a Firestore id,
                                        // whatever the online toggle shows.
                                        if (clientFirestoreId.length() > 0) {
                                            newNote.setH(true);
                                        } else {
                                            newNote.setH(false);
                                        }
                                        newNote.setI(serviceTime);
                                        newNote.setJ(noteComment);
                                        newNote.setK(personalEvent);
                                        newNote.setL(income);
                                        newNote.setM(tips);
                                        newNote.setN(expenses);
                                        String remindId = "";
//                                        master reminders
                                        if (masterIsReminders && mNotesModel != null) { // add master reminder here
                                            // Same reminder rules as in the new-client path: an
                                            // existing date link is updated, otherwise a new
                                            // reminder document is made and linked.
                                            if (Utils.createRemind(selectedTime, date,
                                                    masterTimeZone, masterRemindersTime)) {
                                                String masterRemindId = "";
                                                for (int k = 0; k < savedMonthNotes.getMasterReminders().size(); k++) {
                                                    if (savedMonthNotes.getMasterReminders().get(k).getA().equals(date)) {
                                                        masterRemindId = savedMonthNotes.getMasterReminders().get(k).getB();
                                                    }
                                                }
                                                if (masterRemindId.length() > 0) {
//                                            master reminder exist
                                                    DocumentReference masterRemRef = firebaseFirestore
                                                            .collection("masters-reminders")
                                                            .document(masterRemindId);
                                                    // Read before the writes that follow in this branch.
                                                    DocumentSnapshot savedMasterRemindersSnapshot = transaction.get(masterRemRef);
                                                    reads++;
                                                    FirestoreMasterReminder firestoreMasterReminderUpdate = savedMasterRemindersSnapshot.toObject(FirestoreMasterReminder.class);
                                                    if (firestoreMasterReminderUpdate != null) {
                                                        List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminderUpdate.getNotes();
                                                        firestoreReminderNotes.add(new FirestoreReminderNote(savedMonthNotes.getNotes().get(i).getA(), selectedTime));

                                                        List<String> list = new ArrayList<>();
                                                        for (int k = 0; k < firestoreReminderNotes.size(); k++) {
                                                            list.add(firestoreReminderNotes.get(k).getTime());
                                                        }
                                                        Comparator<String> compareReverseTime = new Comparator<String>() {
                                                            @Override
                                                            public int compare(String o1, String o2) {
                                                                return o1.compareToIgnoreCase(o2);
                                                            }
                                                        };
                                                        list.sort(compareReverseTime);
                                                        String firstTime = list.get(0);
                                                        writes++;
                                                        transaction.update(masterRemRef,
                                                                "notes", firestoreReminderNotes,
                                                                "time", firstTime, "timestamp",
                                                                Utils.getFirestoreRemindersTimestamp(
                                                                        firstTime, date, masterTimeZone, masterRemindersTime));
                                                    }
                                                } else {
//                                            master reminder not exist, create
                                                    String mastersFRId = firebaseFirestore
                                                            .collection("masters-reminders")
                                                            .document()
                                                            .getId();
                                                    // The new reminder's id is made locally, as in the
                                                    // new-client path.
                                                    DocumentReference masterRemRef = firebaseFirestore
                                                            .collection("masters-reminders")
                                                            .document(mastersFRId);
                                                    List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();
                                                    FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                    firestoreReminderNote.setNoteId(savedMonthNotes.getNotes().get(i).getA());
                                                    firestoreReminderNote.setTime(selectedTime);
                                                    firestoreReminderNotes.add(firestoreReminderNote);

                                                    FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                                    firestoreMasterReminder.setId(mastersFRId);
                                                    firestoreMasterReminder.setMasterId(masterId);
                                                    firestoreMasterReminder.setTime(selectedTime);
                                                    firestoreMasterReminder.setDate(date);
                                                    firestoreMasterReminder.setTimestamp(
                                                            Utils.getFirestoreRemindersTimestamp(
                                                                    selectedTime, date, masterTimeZone, masterRemindersTime));
                                                    firestoreMasterReminder.setNotes(firestoreReminderNotes);

                                                    remindId = masterRemRef.getId();

                                                    transaction.set(masterRemRef, firestoreMasterReminder);
                                                    writes++;
                                                }
                                            } else {
                                                Log.d("FS", "to late for remind");
                                            }
                                        }
//                                        references to note
                                        if (remindId.length() > 0) {
                                            // The date link and the new note are added in one
                                            // update.
                                            MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                                            masterReminderMigrated.setA(date);
                                            masterReminderMigrated.setB(remindId);
                                            writes++;
                                            transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(newNote),
                                                    "masterReminders", FieldValue.arrayUnion(masterReminderMigrated));
                                        } else {
                                            writes++;
                                            transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(newNote));
                                        }
                                        if ((otherServices.length() > 0 || selectedServicesIds.size() > 0) && savedServices != null) {
//                                        create selected services
                                            if (selectedServicesIds.size() > 0) { // add selected services
                                                // Same consecutive id scheme as in the new-client
                                                // path.
                                                int firstSelectedServiceId = savedServices.getSelectedServiceLastId() + 1;
                                                List<SelectedServiceMigrated> selectedServices = new ArrayList<>();
                                                for (int k = 0; k < selectedServicesIds.size(); k++) {
                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(firstSelectedServiceId + k);
                                                    selectedService.setB(selectedServicesIds.get(k));
                                                    selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                    selectedServices.add(selectedService);
                                                }
                                                int lastSelectedServiceId = firstSelectedServiceId + selectedServices.size() - 1;
                                                if (otherServices.length() > 0) { // add other service
                                                    int serviceLastId = savedServices.getServiceLastId() + 1;
                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(otherServices);
                                                    service.setC("");
                                                    service.setD(0);
                                                    int selectedServiceOtherId = lastSelectedServiceId + 1;
                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(selectedServiceOtherId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                    selectedServices.add(selectedService);
                                                    writes++;
                                                    transaction.update(servicesRef,
                                                            "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", selectedServiceOtherId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                } else {
                                                    writes++;
                                                    transaction.update(servicesRef,
                                                            "selectedServiceLastId", lastSelectedServiceId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                }
                                            } else {
                                                if (otherServices.length() > 0) { // add other service
                                                    int serviceLastId = savedServices.getServiceLastId() + 1;
                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(otherServices);
                                                    service.setC("");
                                                    service.setD(0);
                                                    int selectedServiceOtherId = savedServices.getSelectedServiceLastId() + 1;
                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(selectedServiceOtherId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(savedMonthNotes.getNotes().get(i).getA());
                                                    writes++;
                                                    transaction.update(servicesRef,
                                                            "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", selectedServiceOtherId, "selectedServices", FieldValue.arrayUnion(selectedService));
                                                }
                                            }
                                        }
                                        // Online clients also get the appointment in their own
                                        // document, a notification in their fcm subcollection, and
                                        // up to two reminders.
                                        if (clientFirestoreId.length() > 0) {
//                                    add fcm to client
                                            DocumentReference fcmRef = firebaseFirestore.collection("clients")
                                                    .document(clientFirestoreId)
                                                    .collection("fcm")
                                                    .document();
//                                        add client reminders to firestore
                                            DocumentReference clientRemindRef2 = firebaseFirestore.collection("clients-reminders-2")
                                                    .document();
                                            // One reminder document each in the two reminder
                                            // collections; ids are made locally and used only if
                                            // that reminder is written.
                                            DocumentReference clientRemindRef26 = firebaseFirestore.collection("clients-reminders-26")
                                                    .document();
//                                        add note ref to client
                                            DocumentReference clientRef = firebaseFirestore.collection("clients")
                                                    .document(clientFirestoreId);
                                            // The appointment stores the note's master, note id,
                                            // loaded timestamp, chosen time and date.
                                            FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
                                            firestoreAppointment.setMasterId(masterId);
                                            firestoreAppointment.setNoteId(noteId);
                                            firestoreAppointment.setTimestamp(timestamp);
                                            firestoreAppointment.setTime(selectedTime);
                                            firestoreAppointment.setDate(date);
                                            writes++;
                                            transaction.update(clientRef, "appointments", FieldValue.arrayUnion(firestoreAppointment));
//                                            add fcm for client
                                            FirestoreClientNotification firestoreClientNotification = new FirestoreClientNotification();
                                            // The client's notification carries the master's name
                                            // and the new time and date.
                                            firestoreClientNotification.setType("appointment");
                                            firestoreClientNotification.setId(fcmRef.getId());
                                            firestoreClientNotification.setMasterName(masterName);
                                            firestoreClientNotification.setTime(selectedTime);
                                            firestoreClientNotification.setDate(date);
                                            writes++;
                                            transaction.set(fcmRef, firestoreClientNotification);
                                            String clientRemindRef2Id = "";
                                            // Leads of 120 minutes and 26 × 60 = 1560 minutes;
                                            // each reminder is written only when createRemind
                                            // accepts its lead.
                                            if (Utils.createRemind(selectedTime, date, masterTimeZone, 120)) {
                                                FirestoreClientReminder firestoreClientReminder = new FirestoreClientReminder();
                                                firestoreClientReminder.setId(clientRemindRef2.getId());
                                                firestoreClientReminder.setClientId(clientFirestoreId);
                                                firestoreClientReminder.setMasterId(masterId);
                                                firestoreClientReminder.setNoteId(savedMonthNotes.getNotes().get(i).getA());
                                                firestoreClientReminder.setTime(selectedTime);
                                                firestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 120));

                                                clientRemindRef2Id = clientRemindRef2.getId();

                                                transaction.set(clientRemindRef2, firestoreClientReminder);
                                                writes++;
                                            }

                                            String clientRemindRef26Id = "";
                                            if (Utils.createRemind(selectedTime, date, masterTimeZone, 26 * 60)) {
                                                FirestoreClientReminder firestoreClientReminder = new FirestoreClientReminder();
                                                firestoreClientReminder.setId(clientRemindRef26.getId());
                                                firestoreClientReminder.setClientId(clientFirestoreId);
                                                firestoreClientReminder.setMasterId(masterId);
                                                firestoreClientReminder.setNoteId(savedMonthNotes.getNotes().get(i).getA());
                                                firestoreClientReminder.setTime(selectedTime);
                                                firestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 26 * 60));

                                                clientRemindRef26Id = clientRemindRef26.getId();

                                                transaction.set(clientRemindRef26, firestoreClientReminder);
                                                writes++;
                                            }
                                            // The month keeps a link holding both reminder ids,
                                            // one of which may be empty, and only when at least
                                            // one reminder was written.
                                            if (clientRemindRef2Id.length() > 0 || clientRemindRef26Id.length() > 0) {
                                                ClientReminderMigrated clientReminderMigrated = new ClientReminderMigrated();
                                                clientReminderMigrated.setA(noteId);
                                                clientReminderMigrated.setB(clientRemindRef2Id);
                                                clientReminderMigrated.setC(clientRemindRef26Id);
                                                transaction.update(monthNotesRef, "clientReminders", FieldValue.arrayUnion(clientReminderMigrated));
                                                writes++;
                                            }
                                        }
                                        // The stored old note is removed after the new one was
                                        // added.
                                        transaction.update(monthNotesRef, "notes", FieldValue.arrayRemove(oldNote));
//                                    add fcm
                                        DocumentReference notifyRef = firebaseFirestore.collection("saloons")
                                                .document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm")
                                                .document();
//                                    add fcm notification for selected master
                                        FirestoreSaloonNotification firestoreSaloonNotification = new FirestoreSaloonNotification();
                                        // Same notifications as in the new-client path, naming the
                                        // picked client.
                                        firestoreSaloonNotification.setId(notifyRef.getId());
                                        firestoreSaloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                        firestoreSaloonNotification.setType("new_appointment_for_you");
                                        firestoreSaloonNotification.setFcmToken(finalMasterFcmToken);
                                        firestoreSaloonNotification.setAndroid(finalMasterAndroid);
                                        firestoreSaloonNotification.setEditorName(mMasterModel.getName());
                                        firestoreSaloonNotification.setClientName(selectedClientName);
                                        firestoreSaloonNotification.setNoteDate(date);
                                        firestoreSaloonNotification.setNoteTime(selectedTime);
                                        firestoreSaloonNotification.setNoteServices(finalServices);
                                        transaction.set(notifyRef, firestoreSaloonNotification);
                                        writes += 3;
                                        if (!finalEditorIsOwner && !finalOwnerChecIsOwner) {
                                            DocumentReference notifyOwnerRef = firebaseFirestore.collection("saloons")
                                                    .document(mSaloonModel.getSaloon().getId())
                                                    .collection("fcm")
                                                    .document();
//                                        add fcm notification for owner
                                            FirestoreSaloonNotification firestoreSaloonNotification2 = new FirestoreSaloonNotification();
                                            firestoreSaloonNotification2.setId(notifyOwnerRef.getId());
                                            firestoreSaloonNotification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                            firestoreSaloonNotification2.setType("new_appointment_in_master");
                                            firestoreSaloonNotification2.setFcmToken(finalOwnerFcmToken);
                                            firestoreSaloonNotification2.setAndroid(finalOwnerAndroid);
                                            firestoreSaloonNotification2.setEditorName(mMasterModel.getName());
                                            firestoreSaloonNotification2.setHolderName(masterName);
                                            firestoreSaloonNotification2.setClientName(selectedClientName);
                                            firestoreSaloonNotification2.setNoteDate(date);
                                            firestoreSaloonNotification2.setNoteTime(selectedTime);
                                            firestoreSaloonNotification2.setNoteServices(finalServices);
                                            transaction.set(notifyOwnerRef, firestoreSaloonNotification2);
                                            writes++;
                                        }
                                        writes++;
                                    } else {
                                        Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                        noteChangeError = true;
                                    }
                                    Log.d("FS", "NOTE IS EXISTS");
                                    noteIsExists = true;
                                }
                            }
                        }
                    } else { // update time, online state, service time and personal mark
                        DocumentSnapshot savedMonthNotesSnapshot = transaction.get(monthNotesRef);
                        MonthNotesMigrated savedMonthNotes = savedMonthNotesSnapshot.toObject(MonthNotesMigrated.class);
                        reads++;
                        if (savedMonthNotes != null) {
                            for (int i = 0; i < savedMonthNotes.getNotes().size(); i++) {
                                if (savedMonthNotes.getNotes().get(i).getA() == noteId) {
                                    if (savedMonthNotes.getNotes().get(i).getE() == 0
                                            && savedMonthNotes.getNotes().get(i).getF().equals("")
                                            && savedMonthNotes.getNotes().get(i).getG().equals("")
                                            && savedMonthNotes.getNotes().get(i).getB() == timestamp
                                            && savedMonthNotes.getNotes().get(i).getC().equals(savedTime)
                                            && savedMonthNotes.getNotes().get(i).getD().equals(date)) {
                                        // If all four equal the stored values, nothing is written.
                                        // An OK without changes then still closes the dialog,
                                        // because the note was found.
                                        if (selectedTime.equals(savedMonthNotes.getNotes().get(i).getC()) &&
                                                onlineState == savedMonthNotes.getNotes().get(i).isH() &&
                                                serviceTime.equals(savedMonthNotes.getNotes().get(i).getI()) &&
                                                personalEvent == savedMonthNotes.getNotes().get(i).getK()) {
//                                        nothing to change
                                        } else {
                                            // Comment and finance values are copied from the
                                            // stored note, so in this path the dialog's comment
                                            // and finance inputs are not saved.
                                            NoteMigrated oldNote = savedMonthNotes.getNotes().get(i);
                                            NoteMigrated newNote = new NoteMigrated();
                                            newNote.setA(savedMonthNotes.getNotes().get(i).getA());
                                            newNote.setB(savedMonthNotes.getNotes().get(i).getB());
                                            newNote.setC(selectedTime);
                                            newNote.setD(savedMonthNotes.getNotes().get(i).getD());
                                            newNote.setE(0);
                                            newNote.setF("");
                                            newNote.setG("");
                                            newNote.setH(onlineState);
                                            newNote.setI(serviceTime);
                                            newNote.setJ(savedMonthNotes.getNotes().get(i).getJ());
                                            newNote.setK(personalEvent);
                                            newNote.setL(savedMonthNotes.getNotes().get(i).getL());
                                            newNote.setM(savedMonthNotes.getNotes().get(i).getM());
                                            newNote.setN(savedMonthNotes.getNotes().get(i).getN());
                                            // Both changes target the notes array: the stored
                                            // entry is removed and the rebuilt one added, counted
                                            // as two writes.
                                            transaction.update(monthNotesRef, "notes", FieldValue.arrayRemove(oldNote));
                                            transaction.update(monthNotesRef, "notes", FieldValue.arrayUnion(newNote));
                                            writes = writes + 2;
                                        }
                                    } else {
                                        Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                        noteChangeError = true;
                                    }
                                    Log.d("FS", "NOTE IS EXISTS");
                                    noteIsExists = true;
                                }
                            }
                        }
                    }
                }
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            // The dialog closes only when the note was found unchanged; otherwise an alert
            // explains, and its OK also closes the dialog.
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FS", "Transaction success!");
                hideLoading();
                if (noteIsExists) {
                    if (noteChangeError) {
                        noteChangeError = false;
                        showAlertNoteChangeError(false);
                    } else {
                        dismiss();
                    }
                } else {
                    showAlertNoteNotExistsError(false);
                }
                // The counters come from the last run of apply and are added to the stored totals.
                int spReads = sharedPreferencesMaster.getInt(
                        "sp_master_last_stat_reads", 0);
                sharedPreferencesMaster.edit().putInt(
                        "sp_master_last_stat_reads", reads + spReads).apply();
                int spWrites = sharedPreferencesMaster.getInt(
                        "sp_master_last_stat_writes", 0);
                sharedPreferencesMaster.edit().putInt(
                        "sp_master_last_stat_writes", writes + spWrites).apply();
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "Transaction failure.", e);
                        // On failure the dialog stays open with a toast, so OK can be pressed
                        // again.
                        hideLoading();
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Non-cancelable alert for a note changed by someone else; the deletion variant replaces the
     * description. Its OK closes both the alert and this dialog.
     */
    private void showAlertNoteChangeError(boolean isDeletion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_change_error, null);

        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        if (isDeletion) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_description));
        }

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
                dismiss();
            }
        });
    }

    /**
     * Same as the change alert, for a note that no longer exists in the month.
     */
    private void showAlertNoteNotExistsError(boolean isDeletion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_not_exists_error, null);

        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        if (isDeletion) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_not_exists_description));
        }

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
                dismiss();
            }
        });
    }

    /**
     * Lets the user enter income, tips and expenses for the note. They are stored in fields until
     * saving, and removeClient resets them to zero.
     */
    private void startAlertDialogAddFinance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        AppCompatEditText appCompatEditTextIncome = view.findViewById(R.id.appCompatEditTextIncome);
        AppCompatEditText appCompatEditTextTips = view.findViewById(R.id.appCompatEditTextTips);
        AppCompatEditText appCompatEditTextExpenses = view.findViewById(R.id.appCompatEditTextExpenses);
        TextView textViewIncomeDescription = view.findViewById(R.id.textViewIncomeDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // With the preference on (the default), income is prefilled with the sum of the positive
        // prices of the selected services: 30 and 25 give 55. A sum of 0 keeps the earlier income.
        if (sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true)) {
            int sum = 0;
            for (int i = 0; i < selectedServices.size(); i++) {
                if (selectedServices.get(i).getPrice() > 0) {
                    sum = sum + selectedServices.get(i).getPrice();
                    textViewIncomeDescription.setVisibility(View.VISIBLE);
                }
            }

            if (sum > 0) income = sum;
        }

        // Zero is shown as an empty field, not "0".
        appCompatEditTextIncome.setText(income > 0 ? String.valueOf(income) : "");
        appCompatEditTextTips.setText(tips > 0 ? String.valueOf(tips) : "");
        appCompatEditTextExpenses.setText(expenses > 0 ? String.valueOf(expenses) : "");

        builder.setView(view);
        alertDialogAddFinance = builder.create();
        Objects.requireNonNull(alertDialogAddFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddFinance.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Empty inputs become 0; other text is parsed as an integer.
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
            }
        });
    }

    /**
     * Lets the user tick services in a list. Ticks start from selectedServicesIds; OK drops the
     * unticked ids, appends newly ticked ones and recomputes the duration.
     */
    private void startAlertDialogAddServices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_services, null);

        TextView textViewCreateService = view.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServicesDialog = view.findViewById(R.id.recyclerViewServices);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewServicesDialog.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Each service's selected mark is set from the current ids before the adapter is built.
        for (Service service : services) service.setSelected(selectedServicesIds.contains(service.getId()));
        // The new adapter is stored in the field, so the selected-master observer can refresh it
        // after a service is created.
        recyclerViewServicesDialog.setAdapter(addServicesAdapter = new AddServicesAdapter(services, currency, false));

        builder.setView(view);
        alertDialogAddServices = builder.create();
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddServices.show();

        // Ids unticked while this dialog is open. Ticking again removes the id, so only services
        // that end up unticked are dropped on OK.
        List<Integer> untickedServicesIds = new ArrayList<>();
        addServicesAdapter.setOnServiceClickListener(new AddServicesAdapter.OnServiceClickListener() {
            @Override
            public void onServiceClick(int position, boolean selected) {
                Log.d("FS", "onServiceClick position: " + position);
                Log.d("FS", "onServiceClick selected: " + selected);

                // selected is the state before the tap, so it is inverted; a ticked service tapped
                // once is added to the unticked list.
                services.get(position).setSelected(!selected);
                if (selected) untickedServicesIds.add(services.get(position).getId());
                else untickedServicesIds.remove((Integer) services.get(position).getId());
                addServicesAdapter.updateService(position);
            }
        });

        textViewCreateService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Opens a form that writes a new service to Firestore; the list refreshes once the
                // observer sees the new data.
                startAlertDialogCreateService();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Ids of services unticked in this dialog are dropped; ticked ones are appended.
                selectedServicesIds.removeAll(untickedServicesIds);
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).isSelected() && !selectedServicesIds.contains(services.get(i).getId())) {
                        selectedServicesIds.add(services.get(i).getId());
                    }
                }

                // With no ids at all, the selected list is emptied and hidden.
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

                // Same duration total as when adding from the search: "HH:mm" parsed by position,
                // capped at 1439 minutes.
                int totalMinutes = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                        totalMinutes = totalMinutes +
                                (Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60) +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }

                if (totalMinutes > 0) {
                    if (totalMinutes > 1439) totalMinutes = 1439;
                    int totalHours = totalMinutes / 60;
                    int remainderMinutes = totalMinutes % 60;
                    serviceTime = String.format("%02d", totalHours) + ":" + String.format("%02d", remainderMinutes);
                    startPickerServiceHours = totalHours;
                    startPickerServiceMinutes = remainderMinutes;
                    textViewServiceTime.setText(serviceTime);
                }

                alertDialogAddServices.dismiss();
            }
        });
    }

    /**
     * Creates a service in the master's services document. The transaction raises serviceLastId by
     * one and adds the service with an empty time and the typed price. The list is refreshed later
     * by the observer, through serviceAdded.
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
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // With no text objects there is nothing to save, so the form simply closes.
                if (appCompatEditTextServiceName.getText() == null || appCompatEditTextPrice.getText() == null) {
                    alertDialogCreateService.dismiss();
                    return;
                }

                String serviceName = appCompatEditTextServiceName.getText().toString().trim().replace("'", "");
                // An empty price becomes 0; otherwise the text is parsed as an integer.
                int price = appCompatEditTextPrice.getText().toString().length() > 0 ? Integer.parseInt(appCompatEditTextPrice.getText().toString()) : 0;

                // A blank name closes the form without writing.
                if (serviceName.length() > 0) {
                    if (Utils.isNetworkAvailable(context)) {
                        showLoading();

                        DocumentReference docRef = firebaseFirestore.collection("masters")
                                .document(masterId)
                                .collection("database")
                                .document("services");

                        firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {
                            @Override
                            public Boolean apply(Transaction transaction) throws FirebaseFirestoreException {
                                ServicesMigrated servicesMigrated = transaction.get(docRef).toObject(ServicesMigrated.class);

                                if (servicesMigrated != null) {
                                    int serviceId = servicesMigrated.getServiceLastId() + 1;
                                    // stored fields a..d: id, name, time, price
                                    ServiceMigrated serviceMigrated = new ServiceMigrated();
                                    // The new id is the stored last id plus one, so 7 becomes 8,
                                    // and it is written back as serviceLastId.
                                    serviceMigrated.setA(serviceId);
                                    serviceMigrated.setB(serviceName);
                                    serviceMigrated.setC("");
                                    serviceMigrated.setD(price);

                                    transaction.update(docRef, "serviceLastId", serviceId, "services", FieldValue.arrayUnion(serviceMigrated));
                                }

                                // Returns whether the services document existed; false means
                                // nothing was written.
                                return servicesMigrated != null;
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean created) {
                                Log.d("FS", "Transaction success!");
                                hideLoading();
                                // These counters are bumped here, once for the committed run, not
                                // inside apply, which Firestore may run again on retry.
                                if (created) {
                                    int stat = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", stat + 1).apply();
                                    stat = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", stat + 1).apply();
                                }
                                alertDialogCreateService.dismiss();
                                // Set even when nothing was created; the next selected-master
                                // emission then rebuilds and re-sorts the services.
                                serviceAdded = true;
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.d("FS", "Transaction failure.", e);
                                hideLoading();
                                Toast.makeText(context, context.getString(R.string.toast_error_create_service), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Toast.makeText(
                                context,
                                context.getString(R.string.toast_error_please_turn_on_internet),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    alertDialogCreateService.dismiss();
                }
            }
        });
    }

    /**
     * Colour-mark picker. A picked position p is stored as p + 1 and "cancel" stores 0; the main
     * label takes the matching text colour on OK.
     */
    private void startAlertDialogPersonalEvent() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View customLayout = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);
        RecyclerView recyclerViewPersonalEventColors = customLayout.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancelChoose = customLayout.findViewById(R.id.textViewCancelChoose);
        AppCompatButton appCompatButtonOk = customLayout.findViewById(R.id.appCompatButtonOk);

        // The linear manager is replaced right away by a flexbox manager that wraps rows of
        // colours and centres them.
        recyclerViewPersonalEventColors.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);

        recyclerViewPersonalEventColors.setLayoutManager(flexboxLayoutManager);
        recyclerViewPersonalEventColors.setNestedScrollingEnabled(false);

        List<Integer> colors = Utils.getAppColorList();
        personalEventColorAdapter = new PersonalEventColorAdapter(colors);
        personalEventColorAdapter.setColors(colors);

        // The current mark is preselected at index personalEvent - 1; with 0 nothing is
        // preselected.
        if (personalEvent > 0) {
            personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        }

        recyclerViewPersonalEventColors.setAdapter(personalEventColorAdapter);

        dialogBuilder.setView(customLayout);
        alertDialogPersonalEvent = dialogBuilder.create();
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(new PersonalEventColorAdapter.OnPersonalEventColorClickListener() {
            @Override
            public void onPersonalEventColorClick(int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Position 2 is stored as 3, so 0 can mean "no mark".
                personalEvent = position + 1;
                personalEventColorAdapter.setSelectedColor(position);
            }
        });

        textViewCancelChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                personalEvent = 0;
                // -1 clears the highlight in the adapter.
                personalEventColorAdapter.setSelectedColor(-1);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogPersonalEvent.dismiss();
                if (personalEvent > 0) {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
                }
            }
        });
    }

    /**
     * Lists the picked client's past note comments from all masters. Masters whose notes are not
     * cached are queried first, and the list fills once the query returns, after the dialog is
     * already open.
     */
    private void startAlertCommentHistory() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View customLayout = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);
        RecyclerView recyclerViewCommentHistory = customLayout.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton appCompatButtonOk = customLayout.findViewById(R.id.appCompatButtonOk);

        recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        commentAdapter = new SaloonCommentAdapter(new ArrayList<>());
        recyclerViewCommentHistory.setAdapter(commentAdapter);

        // Any master without a notes entry in the cache is added to the query.
        if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()) {
            List<String> idList = new ArrayList<>();
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean exist = false;
                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                        exist = true;
                    }
                }
                if (!exist) {
                    idList.add(mSaloonMastersModel.getSaloonMasters().get(i).getId()); //not full load masters
                }
            }

            reads = 1;
            // One collection-group query for all missing masters.
            firebaseFirestore.collectionGroup("notes").whereIn("masterId", idList)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // An empty result still gives each requested master an entry.
                                if (task.getResult() != null) {

                                    // size counts every returned document, also those skipped for
                                    // missing fields, and is added to the read counter.
                                    int size = 0;
                                    List<MonthNotesMigrated> listLoad = new ArrayList<>();
                                    for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                        MonthNotesMigrated mN = documentSnapshot.toObject(MonthNotesMigrated.class);
                                        if (mN.getMasterId() != null && mN.getNotes() != null) {
                                            listLoad.add(mN);
                                        }
                                        size += 1;
                                    }

                                    List<SaloonMasterNotes> newMasterNotesList = new ArrayList<>();
                                    for (int i = 0; i < idList.size(); i++) {
                                        // create model to add to main list
                                        String nameId = "";
                                        // Each requested master gets an entry, with an empty month
                                        // list when nothing came back, so it is not queried again.
                                        for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(idList.get(i))) {
                                                nameId = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                            }
                                        }

                                        List<MonthNotesMigrated> monthNotesMigratedList = new ArrayList<>();
                                        for (int k = 0; k < listLoad.size(); k++) {
                                            if (listLoad.get(k).getMasterId().equals(idList.get(i))) {
                                                monthNotesMigratedList.add(listLoad.get(k));
                                            }
                                        }

                                        SaloonMasterNotes saloonMasterNotes = new SaloonMasterNotes(idList.get(i), //master id
                                                nameId, //master name
                                                monthNotesMigratedList); //list of months with notes

                                        newMasterNotesList.add(saloonMasterNotes);
                                    }

                                    // Appended to the cached list and pushed back to the shared
                                    // ViewModel.
                                    List<SaloonMasterNotes> mN = mSaloonMastersEntityModel.getMonthNotes();
                                    mN.addAll(newMasterNotesList);
                                    mSaloonMastersEntityModel.setMonthNotes(mN);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                    reads += size;
                                    int readsTemp = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", readsTemp + reads).apply();

                                    // Comments are matched by the picked client's id and master
                                    // id; with no client picked these are 0 and "".
                                    comments = MigratedHelper.getSaloonCommentsHistory(
                                            selectedClientId,
                                            selectedClientMasterId,
                                            mSaloonMastersEntityModel.getMonthNotes()
                                    );
                                    commentAdapter.setComments(comments);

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
            // Everything is cached, so the comments are built right away.
            comments = MigratedHelper.getSaloonCommentsHistory(selectedClientId, selectedClientMasterId, mSaloonMastersEntityModel.getMonthNotes());
            commentAdapter.setComments(comments);
        }

        dialogBuilder.setView(customLayout);
        alertDialogCommentHistory = dialogBuilder.create();
        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCommentHistory.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogCommentHistory.dismiss();
            }
        });
    }

    /**
     * Returns the form to the empty-seat state: the name field and search icon come back, and the
     * picked client, its services, the note comment and finance values are cleared. Start time,
     * duration and colour mark are kept.
     */
    private void removeClient() {
        constraintLayoutClient.setVisibility(View.GONE);
        appCompatEditTextName.setVisibility(View.VISIBLE);
        imageFilterViewAddFromClients.setVisibility(View.VISIBLE);

        textViewAddFinance.setVisibility(View.GONE);
        appCompatEditTextNoteComment.setText("");
        relativeLayoutNoteComment.setVisibility(View.GONE);

        // Zero and empty strings make the next OK take the empty-seat branch of updateNote.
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
     * Gives the client adapter the full unfiltered list again and restores the views that the open
     * list had hidden.
     */
    private void resetLiveSearch() {
        saloonClientToNoteAdapter.setClients(saloonClientsToNote);
        recyclerViewClients.setVisibility(View.GONE);
        appCompatButtonOk.setVisibility(View.VISIBLE);
        textViewPersonalEvent.setVisibility(View.VISIBLE);
        linearLayoutCompatServiceTime.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE, unlike GONE, keeps the description's space in the layout; the inline results get
     * the whole service list back.
     */
    private void resetAddServices() {
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the new-client inputs once a client is picked. Clearing the name text fires its
     * watcher, so the hiding below must come after that call.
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
     * A Handler made on the calling thread shows the bar only after the loading delay, so short
     * loads never show it.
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
     * Removes the pending runnable before hiding, so a late runnable cannot show the bar after the
     * load has finished.
     */
    private void hideLoadingClients() {
        if (handlerProgressBar != null) {
            handlerProgressBar.removeCallbacksAndMessages(null);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the progress circle only after the loading delay, using its own handler.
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
     * Cancels the pending show and dismisses the circle, also when it never appeared.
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

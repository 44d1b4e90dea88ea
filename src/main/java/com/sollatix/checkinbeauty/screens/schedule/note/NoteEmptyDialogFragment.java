package com.sollatix.checkinbeauty.screens.schedule.note;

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
import android.view.WindowManager;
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
import com.google.firebase.firestore.Query;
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
import com.sollatix.checkinbeauty.models.Note;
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
 * Dialog for filling an existing note slot. It can link an existing client, create a new client,
 * or keep the slot as an empty seat, with time, duration, services, comment and finance. It saves
 * to SQLite and, depending on account state, mirrors the note to Firestore month documents, client
 * appointments and reminders.
 *
 * Dialog for editing an empty note: loads the note into the form and handles client selection.
 *
 * Dialog fragment from the schedule note screens. The code here builds the client card, where the
 * user can view a client, contact them, and edit the name, comment, group and contacts.
 *
 * Dialog fragment that offers six messaging channels for reminding the selected client about all
 * of their appointments that fall after the start of today.
 *
 * Hosts three auxiliary dialogs: client comment history, a photo pager, and a personal-event color
 * picker. State shared between them lives in the fields below.
 *
 * Dialog for a note without an appointment: picks services, sums their time and prices, and
 * collects income, tips and expenses. One timeButtonClick is shared by all three sub-dialogs, so a
 * click in one blocks clicks in the others for 200 ms.
 *
 * Dialog for an empty seat in the schedule. It deletes the seat from SQLite, from the month's
 * Firestore notes document, or both, depending on the master's migration, subscription and online
 * state. It then asks the schedule to reload its month notes.
 *
 * Dialog that saves a master's changes to one note of the month's notes document. Every Firestore
 * change is made in a single transaction, and each change happens only if the stored note still
 * matches what the dialog loaded.
 *
 * Dialog for removing an empty seat note from a month's notes document, with a transaction that
 * checks the note first.
 */
public class NoteEmptyDialogFragment extends DialogFragment {

    /**
     * Moment of the last accepted tap, shared by all handlers to drop taps that come too close
     * together.
     *
     * Shared click timestamp for every control in these dialogs. A tap on any of them within
     * 200–250 ms of the previous accepted tap is ignored, even when the two taps hit different
     * controls.
     *
     * Time of the last accepted tap, from SystemClock.elapsedRealtime. All click handlers in the
     * history dialog share it, so a tap on one delays the others.
     *
     * One timestamp is shared by all six channel icons, so a tap on any icon blocks taps on every
     * icon for the next 200 ms.
     */
    private long timeButtonClick;
    /**
     * noteId together with timestamp identifies this note inside the online month document.
     *
     * reads and writes count the Firestore operations of one save. They are added to the totals in
     * shared preferences when the transaction succeeds.
     */
    private int noteId;
    /**
     * timestamp, savedTime and date hold the note's B, C and D as the dialog loaded them. The
     * transaction compares them with the stored note to detect a concurrent change.
     */
    private long timestamp;
    private AlertDialog alertDialogAuthRequired, alertDialogNoteChangeError, alertDialogNoteNotExistsError,
            alertDialogAppointmentsMini, alertDialogAppointmentsMiniSaloon, alertDialogClientMini, alertDialogAddServices,
            alertDialogPersonalEvent, alertDialogConfirmDeleteEmptySeat, alertDialogCreateService, alertDialogComment,
            alertDialogCommentSaloon, alertDialogCommentHistory, alertDialogClientNameCommentGroup, alertDialogPhoto,
            alertDialogAddFinance, alertDialogAnyRemind, alertDialogClientContacts;
    /**
     * This field is typed as the AppCompat AlertDialog, while the dialogs above use the framework
     * android.app.AlertDialog; the two types are not interchangeable.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private Note note;
    private Handler handlerCircleLoading;
    private View view;
    private TextView textViewDate, textViewTime, textViewClientName, textViewClientGroup, textViewServiceTime,
            textViewNameDescription, textViewPhoneNumberDescription, textViewServiceDescription,
            textViewPersonalEvent, textViewTimeError, textViewAddFinance, textViewClientComment;
    private AppCompatEditText  appCompatEditTextName, appCompatEditTextPhoneNumber, appCompatEditTextService,
            appCompatEditTextNoteComment, appCompatEditTextClientComment;
    private AppCompatButton appCompatButtonOk;
    private ConstraintLayout constraintLayoutClient, constraintLayoutClientPhoto, constraintLayoutDialog, constraintLayoutClientPhotoBackground;
    private RelativeLayout relativeLayoutService, relativeLayoutNoteComment;
    private LinearLayoutCompat linearLayoutCompatServiceTime;
    private ImageFilterView imageFilterViewOnline, imageFilterViewClientOnline, imageFilterViewClientPhoto, imageFilterViewAddFromClients,
            imageFilterViewRemoveName, imageFilterViewRemoveClient, imageFilterViewAddService,
            imageFilterViewCommentHistory, imageFilterViewDeleteEmptySeat;
    /**
     * The start time picker opens at 10:00 until a note's time replaces it.
     *
     * Group id chosen in the edit dialog. It is reset from the client each time that dialog opens.
     *
     * Firestore reads counted for the current load. This value plus the stored one is written to
     * "sp_master_last_stat_reads" after each query.
     *
     * Firestore reads counted for the current history load. It is added onto the
     * "sp_master_last_stat_reads" preference.
     *
     * personalEvent is stored shifted by one. 0 means no event, and n selects color index n - 1.
     * For example, 3 marks colors.get(2).
     */
    private int startPickerHours, startPickerMinutes, personalEvent, income, tips, expenses,
            selectedClientGroupId, reads, writes, startPickerServiceHours, startPickerServiceMinutes, selectedClientId;
    private List<Service> selectedServices;
    private List<Service> services;
    private List<FirestoreNote> mFirestoreNotes;
    private List<Comment> comments;
    private List<SaloonComment> saloonComments;

    private SQLiteDatabase sqLiteDatabase;
    private SharedPreferences sharedPreferencesSchedule, sharedPreferencesFinance,
            sharedPreferencesWhatsAppRemindersTemplate, sharedPreferencesOnline, sharedPreferencesMaster,
            sharedPreferencesAnimateDialogs;
    private SaloonMastersModel mSaloonMastersModel;
    private ServicesModel mServicesModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private ClientsModel mClientsModel;
    private SaloonModel mSaloonModel;
    private NotesModel mNotesModel;
    private ReloadModel mReloadModel;
    private SaloonCommentAdapter saloonCommentAdapter;
    /**
     * savedOnlineState is the seat's published state on opening, and onlineState is the state the
     * user picked.
     *
     * Whether the Firestore month document for monthYear already exists. It decides between update
     * and create.
     *
     * True until the first user data arrives and fills the dialog from the note.
     *
     * Set after a successful Firestore edit of the client shown in the card.
     */
    private boolean newClient, onlineState, savedOnlineState, timeError, monthYearCreated, createNewService,
            setReloadModel, clientChanged, setNote, serviceAdded, noteChangeError, noteIsExists;
    /**
     * savedTime is the time the note had when opened and selectedTime the one chosen now. A
     * difference means the note is being moved.
     *
     * Duration in "HH:mm". "00:00" means none and is saved as "".
     *
     * Empty means the client has no online account. The card then skips the Firestore lookup and
     * hides the online badge.
     *
     * Passed to SaloonAppointmentAdapter. It stays "USD" unless set elsewhere.
     */
    private String date, savedTime, selectedTime, clientFirestoreId, monthYear, masterFirestoreId,
            selectedClientName, currency, serviceTime;
    private SelectedServiceAdapter selectedServiceAdapter;
    private AddServicesAdapter addServicesAdapter, addServicesAdapterEditText;
    private RecyclerView recyclerViewClients, recyclerViewSelectedServices, recyclerViewServices;
    private ClientToNoteAdapter clientToNoteAdapter;
    private List<ClientToNote> clients;
    private PersonalEventColorAdapter personalEventColorAdapter;
    /**
     * Ids of the chosen services, kept without duplicates. selectedServices is derived from it.
     *
     * The services picked in the dialog. Each id is linked to the note as a new selected-service
     * entry in the services document.
     */
    private List<Integer> selectedServicesIds;
    private CommentAdapter commentAdapter;
    private Context context;
    private SharedUser sharedUser;
    private FirebaseFirestore firebaseFirestore;
    private SharedReload sharedReload;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private MasterModel mMasterModel;
    private PhotosModel mPhotosModel;
    private List<NoteMigrated> notesMigrated;

    /**
     * The framework re-creates fragments through this public no-argument constructor, so these
     * values are all a restored instance starts with. Every string starts as "" and every list as
     * an empty list, so code that reads them before they are assigned gets an empty value rather
     * than null.
     */
    public NoteEmptyDialogFragment() {
        timeButtonClick = 0;
        noteId = 0;
        timestamp = 0;
        // The start picker opens at 10:00 (hours 10, minutes 0), while the service-length picker
        // below opens at zero.
        startPickerHours = 10;
        startPickerMinutes = 0;
        startPickerServiceHours = 0;
        startPickerServiceMinutes = 0;
        selectedClientId = 0;
        personalEvent = 0;
        income = 0;
        tips = 0;
        expenses = 0;
        // Unlike the other ids, which start at 0, the client group id starts at 1.
        selectedClientGroupId = 1;
        reads = 0;
        writes = 0;
        newClient = false;
        onlineState = false;
        savedOnlineState = false;
        timeError = false;
        monthYearCreated = false;
        createNewService = false;
        setReloadModel = false;
        clientChanged = false;
        // This is the only flag that starts true; every other boolean starts false.
        setNote = true;
        serviceAdded = false;
        noteChangeError = false;
        noteIsExists = false;
        date = "";
        savedTime = "";
        selectedTime = "";
        clientFirestoreId = "";
        monthYear = "";
        masterFirestoreId = "";
        selectedClientName = "";
        // This currency code is used until another one is assigned.
        currency = "USD";
        // Kept in "HH:mm" form so that it matches the zero service picker hours and minutes set
        // above.
        serviceTime = "00:00";
        clients = new ArrayList<>();
        selectedServicesIds = new ArrayList<>();
        selectedServices = new ArrayList<>();
        services = new ArrayList<>();

        // Lists are created once here and never left null, so callers can iterate or clear them
        // without a null check.
        mFirestoreNotes = new ArrayList<>();
        comments = new ArrayList<>();
        saloonComments = new ArrayList<>();
        notesMigrated = new ArrayList<>();
    }

    /**
     * Builds the default dialog and then changes only its outside-touch behaviour.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A tap outside the dialog no longer dismisses it, so entered note data is not lost by
        // accident. This call does not change back-key cancelling.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The window background is made transparent so the inflated layout alone draws the
        // dialog's visible shape.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow())
                .setBackgroundDrawableResource(android.R.color.transparent);

        view = inflater.inflate(R.layout.dialog_fragment_note_empty, container, false);

        context = inflater.getContext();

        // A writable handle from the shared helper instance, passed into every SQLite update
        // below.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();

        firebaseFirestore = FirebaseFirestore.getInstance();

        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);

        // Dialog animation is on unless the user turned it off. It is set on the window attributes
        // before the dialog appears.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        alertDialogProgressCircle = Utils.createProgressCircle(context);

        textViewDate = view.findViewById(R.id.textViewDate);
        textViewTime = view.findViewById(R.id.textViewTime);
        textViewTimeError = view.findViewById(R.id.textViewTimeError);
        textViewNameDescription = view.findViewById(R.id.textViewNameDescription);
        textViewPhoneNumberDescription = view.findViewById(R.id.textViewPhoneNumberDescription);
        textViewClientGroup = view.findViewById(R.id.textViewClientGroup);

        textViewClientName = view.findViewById(R.id.textViewClientName);
        textViewClientComment = view.findViewById(R.id.textViewClientComment);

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
        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // The currency is read once. Both adapters below receive it at creation and show it for
        // the dialog's whole life.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

        recyclerViewClients.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        clientToNoteAdapter = new ClientToNoteAdapter(sharedPreferencesSchedule.getBoolean("sp_schedule_show_client_phone_number", true));
        recyclerViewClients.setAdapter(clientToNoteAdapter);

        recyclerViewSelectedServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        selectedServiceAdapter = new SelectedServiceAdapter(selectedServices, currency);
        recyclerViewSelectedServices.setAdapter(selectedServiceAdapter);

        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        addServicesAdapterEditText = new AddServicesAdapter(services, currency, true);
        recyclerViewServices.setAdapter(addServicesAdapterEditText);

        // View models come from the activity, so the dialog and the schedule screen share them.
        // Observers use the view lifecycle and stop when the view is destroyed.
        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);

        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModel) {
                if (saloonMastersEntityModel != null) {
                    mSaloonMastersEntityModel = saloonMastersEntityModel;
                }
            }
        });

        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);

        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), new Observer<ReloadModel>() {
            @Override
            public void onChanged(ReloadModel reloadModel) {
                if (reloadModel != null) {
                    mReloadModel = reloadModel;
                }
            }
        });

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

                    // The user LiveData can emit many times. setNote starts true and lets the note
                    // fill the dialog only on the first emission, so later updates do not
                    // overwrite what the user typed.
                    if (setNote) {
                        setNote = false;
                        setNote();
                    }

                    // clientChanged asks for the client to be re-selected and the list rebuilt
                    // when newer user data arrives. It is cleared first so one change is handled
                    // once.
                    if (clientChanged) {
                        clientChanged = false;
                        selectClient(selectedClientId);
                        clients = MigratedHelper.getClientsToNote(mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups());
                        // Clients are sorted by name ignoring case, the same order as the lazy
                        // loads below.
                        clients.sort(new Comparator<ClientToNote>() {
                            @Override
                            public int compare(ClientToNote client1, ClientToNote client2) {

                                return client1.getClientName().compareToIgnoreCase(client2.getClientName());
                            }
                        });
                        clientToNoteAdapter.setClients(clients);
                    }

                    // serviceAdded refreshes the service list after a service is created. The
                    // add-services adapter exists only while its dialog has been built, so it is
                    // checked for null.
                    if (serviceAdded) {
                        serviceAdded = false;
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

                    }

                }
            }
        });

        imageFilterViewOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every handler shares timeButtonClick, so any tap blocks every other tap for the
                // next 250 ms (200 ms in some handlers). elapsedRealtime keeps counting across
                // wall-clock changes, so the gap cannot go negative.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (mMasterModel.isLoading()) {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                } else {
                    // Going online needs an active subscription of type 2 and sign-in. Without the
                    // subscription the user is sent to the subscriptions screen and the dialog
                    // closes.
                    if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                        if (mMasterModel.isAuth()) {
                            changeOnlineState();
                        } else {
                            startAlertAuthRequired();
                        }
                    } else {
                        mReloadModel.setNavigateToSubscriptions(true);
                        sharedReload.setReloadModel(mReloadModel);
                        setReloadModel = true;
                        dismiss();
                    }
                }

            }
        });

        textViewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();

                TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {

                        // Hours and minutes are zero-padded, so 9:05 becomes "09:05". The same
                        // "HH:mm" form is used by the clash check and compared against savedTime.
                        selectedTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                        textViewTime.setText(selectedTime);
                        // The next time picker opens at the last chosen time instead of the
                        // default 10:00.
                        startPickerHours = hours;
                        startPickerMinutes = minutes;

                        // The clash check uses the in-memory notes for migrated accounts and
                        // SQLite otherwise. Its result is kept in timeError, and the online save
                        // paths read it.
                        if (mMasterModel.isDbMigrated() ?
                                MigratedHelper.checkTimeThisDay(date, selectedTime, notesMigrated)
                                : SQLiteHelper.getInstance(context).checkTimeThisDay(date, selectedTime)) {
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

        appCompatEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Clients are loaded once, on first focus while the list is empty. Without a
                // master model the list stays empty. A migrated account without a clients model
                // falls back to SQLite.
                if (hasFocus && clients.size() == 0) {

                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated() && mClientsModel != null) {
                            clients = MigratedHelper.getClientsToNote(mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups());
                        } else {
                            clients = SQLiteHelper.getInstance(context).getClientsToNote();
                        }
                    }

                    clients.sort(new Comparator<ClientToNote>() {
                        @Override
                        public int compare(ClientToNote client1, ClientToNote client2) {
                            return client1.getClientName().compareToIgnoreCase(client2.getClientName());
                        }
                    });

                    clientToNoteAdapter.setClients(clients);
                    // The list is only filled here. It stays hidden until typing or the
                    // add-from-clients button shows it.
                    recyclerViewClients.setVisibility(View.GONE);

                }
            }
        });

        imageFilterViewAddFromClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();

                // Same lazy load as on focus, so the list is ready before it is shown.
                if (clients.size() == 0) {

                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated() && mClientsModel != null) {
                            clients = MigratedHelper.getClientsToNote(mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups());
                        } else {
                            clients = SQLiteHelper.getInstance(context).getClientsToNote();
                        }
                    }

                    clients.sort(new Comparator<ClientToNote>() {
                        @Override
                        public int compare(ClientToNote client1, ClientToNote client2) {
                            return client1.getClientName().compareToIgnoreCase(client2.getClientName());
                        }
                    });

                    clientToNoteAdapter.setClients(clients);

                }

                // The full client list opens only when no name is typed. Otherwise the list
                // already reflects the filter from the name watcher.
                if (appCompatEditTextName.getText() != null && appCompatEditTextName.getText().toString().length() == 0) {
                    recyclerViewClients.setVisibility(View.VISIBLE);
                    appCompatButtonOk.setVisibility(View.GONE);
                    imageFilterViewRemoveName.setVisibility(View.VISIBLE);
                    textViewPersonalEvent.setVisibility(View.GONE);
                    linearLayoutCompatServiceTime.setVisibility(View.GONE);
                }
            }
        });

        appCompatEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed text decides the mode. A name that matches listed clients shows the list
                // and clears the new-client fields. A name with no match switches to creating a
                // new client. Empty text returns to an empty seat.
                if (editable.toString().trim().length() > 0) {

                    imageFilterViewRemoveName.setVisibility(View.VISIBLE);
                    imageFilterViewAddFromClients.setVisibility(View.GONE);

                    // The filter runs against the full clients list, so it must be loaded first by
                    // the focus or add-from-clients handlers. With an empty list every name counts
                    // as new.
                    clientToNoteAdapter.filter(editable.toString().trim(), clients);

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

                        // Text that matches no client in the list makes newClient true, and Ok
                        // then takes the new-client branch.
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

                    // Clearing the name leaves the note as an empty seat, with the client-only
                    // fields emptied and hidden.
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

        clientToNoteAdapter.setOnClientToNoteClickListener(new ClientToNoteAdapter.OnClientToNoteClickListener() {

            @Override
            public void onClientToNoteClick(int clientId, String clientFirestoreId, String clientName, String clientPhoneNumber) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();
                // Picking a client closes the keyboard and search before selectClient fills the
                // client section.
                Utils.hideKeyboard(context, view);

                resetLiveSearch();
                hideEdit();

                selectClient(clientId);

            }
        });

        imageFilterViewRemoveName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clearFocusEditText();

                // Clearing the name fires the name watcher, which already switches to empty-seat
                // mode. The lines below repeat part of that.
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
                        // Personal events need an active subscription. A missing or still-loading
                        // profile only shows a toast.
                        if (mMasterModel.isSubsActive()) {
                            startAlertDialogPersonalEvent();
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
                        // Setting a duration needs an active subscription. Without one the dialog
                        // closes toward the subscriptions screen.
                        if (mMasterModel.isSubsActive()) {

                            TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                                    // The duration uses the same zero-padded "HH:mm" form the
                                    // service sum writes, so either source can override the other.
                                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                                    textViewServiceTime.setText(serviceTime);
                                    startPickerServiceHours = hours;
                                    startPickerServiceMinutes = minutes;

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

        appCompatEditTextService.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed text filters the services. No match turns on createNewService, so Ok
                // will create a service with this name. Whitespace alone counts as empty and
                // resets the search.
                if (editable.toString().trim().length() > 0) {

                    addServicesAdapterEditText.filter(editable.toString().trim(), services);

                    if (addServicesAdapterEditText.getServicesCount() > 0) {
                        createNewService = false;
                        textViewServiceDescription.setVisibility(View.GONE);
                        recyclerViewServices.setVisibility(View.VISIBLE);
                    } else {
                        createNewService = true;
                        textViewServiceDescription.setVisibility(View.VISIBLE);
                        recyclerViewServices.setVisibility(View.GONE);

                    }

                } else {
                    resetAddServices();
                }
            }
        });

        addServicesAdapterEditText.setOnAddServiceClickListener(new AddServicesAdapter.OnAddServiceClickListener() {
            @Override
            public void onAddServiceClick(int id) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The id list never holds duplicates. selectedServices is rebuilt from it each
                // time, so picking the same service twice adds one row.
                if (!selectedServicesIds.contains(id)) {
                    selectedServicesIds.add(id);
                }

                // The selected service list is rebuilt only once the master model is known. Before
                // that the previous list is shown again.
                if (selectedServicesIds.size() > 0) {

                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated()) {
                            selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                        } else {
                            selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                        }
                    }

                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);

                }

                // The duration is summed only with an active subscription. Each time must be
                // zero-padded "HH:mm" for the substrings to parse. For example, "01:30" and
                // "00:45" give 90 + 45 = 135 minutes, shown as "02:15".
                if (mMasterModel != null && mMasterModel.isSubsActive()) {
                    int time = 0;
                    for (int i = 0; i < selectedServices.size(); i++) {
                        if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                            int minutes = Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60 + Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                            time = time + minutes;
                        }
                    }
                    // When no selected service has a duration, serviceTime keeps its previous
                    // value, including one set by hand in the picker.
                    if (time > 0) {
                        // The sum is capped at 1439 minutes (23:59) because the result also seeds
                        // the 24-hour picker, which cannot go past 23:59. For example, 15 h + 10 h
                        // = 1500 minutes becomes "23:59".
                        if (time > 1439) {
                            time = 1439;
                        }
                        int hours = time / 60;
                        int minutes = time % 60;
                        serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                        startPickerServiceHours = hours;
                        startPickerServiceMinutes = minutes;
                        textViewServiceTime.setText(serviceTime);
                    }
                }

                // Clearing the text fires the service watcher with an empty string, which resets
                // the search list. createNewService is then forced off.
                appCompatEditTextService.setText("");

                createNewService = false;

                clearFocusEditText();

            }
        });

        imageFilterViewAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();

                // Clearing the text resets the search list through the service watcher before the
                // add-services dialog opens.
                appCompatEditTextService.setText("");
                createNewService = false;
                textViewServiceDescription.setVisibility(View.GONE);
                startAlertDialogAddServices();

            }
        });

        selectedServiceAdapter.setOnRemoveSelectedServiceClickListener(new SelectedServiceAdapter.OnRemoveSelectedServiceClickListener() {
            @Override
            public void onRemoveSelectedServiceClick(int id, int position) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();

                if (selectedServicesIds.contains(id)) {
                    // Integer.valueOf makes remove() drop the id by value. remove(int) would treat
                    // the id as a list position.
                    selectedServicesIds.remove(Integer.valueOf(id));
                    // position comes from the adapter row, so selectedServices must keep the
                    // adapter's order.
                    selectedServices.remove(position);
                    selectedServiceAdapter.notifyItemRemoved(position);
                }

                // The same sum as when adding a service. Removing the last timed service leaves
                // the old duration shown, because a zero sum changes nothing.
                if (mMasterModel != null && mMasterModel.isSubsActive()) {
                    int time = 0;
                    for (int i = 0; i < selectedServices.size(); i++) {
                        if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                            int minutes = Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60 + Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                            time = time + minutes;
                        }
                    }
                    if (time > 0) {
                        if (time > 1439) {
                            time = 1439;
                        }
                        int hours = time / 60;
                        int minutes = time % 60;
                        serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                        startPickerServiceHours = hours;
                        startPickerServiceMinutes = minutes;
                        textViewServiceTime.setText(serviceTime);
                    }
                }

            }
        });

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

        imageFilterViewDeleteEmptySeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogDeleteEmptySeat();

            }
        });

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

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Saving needs a network connection on every path, including those that only write
                // SQLite.
                if (Utils.isNetworkAvailable(context)) {
                    if (mMasterModel != null) {
                        // Saving waits until the profile has loaded, because every branch reads
                        // the subscription, auth and online flags.
                        if (mMasterModel.isLoading()) {
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                        } else {

                            // A new service name is sent only when the service search found
                            // nothing (createNewService) and the text is not blank. Otherwise ""
                            // is sent.
                            String newServiceName = createNewService && appCompatEditTextService.getText() != null && appCompatEditTextService.getText().toString().trim().length() > 0
                                    ? appCompatEditTextService.getText().toString().trim() : "";

                            String noteComment = appCompatEditTextNoteComment.getText() != null
                                    ? appCompatEditTextNoteComment.getText().toString().trim() : "";

                            // "00:00" means no duration and is saved as "". The field itself is
                            // changed, so a retry after a failed save also sees "".
                            if (serviceTime.equals("00:00")) {
                                serviceTime = "";
                            }

                            // Migrated accounts save only with an active subscription of type 2.
                            // Any other state sends the user to the subscriptions screen.
                            if (mMasterModel.isDbMigrated()) {
                                if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {

                                    // newClient is set by the name watcher when the typed name
                                    // matched no client in the list.
                                    if (newClient) {
                                        if (appCompatEditTextName.getText() != null) {
                                            if (appCompatEditTextName.getText().toString().trim().length() > 0) {

                                                // Apostrophes are stripped from the name, phone and
                                                // comment. The phone also loses dashes and spaces,
                                                // so "+1 555-01 23" is compared and stored as
                                                // "+1555010123".
                                                String name = appCompatEditTextName.getText().toString().trim().replace("'", "");
                                                String phoneNumber = "";
                                                if (appCompatEditTextPhoneNumber.getText() != null && appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                                                    phoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "").replace("-", "").replace(" ", "");
                                                }
                                                String clientComment = "";
                                                if (appCompatEditTextClientComment.getText() != null && appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                                    clientComment = appCompatEditTextClientComment.getText().toString().trim().replace("'", "");
                                                }

                                                // The name or phone counts as taken when getD()
                                                // equals the cleaned name, or when a phone was
                                                // entered and getE() equals the cleaned phone. The
                                                // loop checks every client. An empty phone never
                                                // matches.
                                                boolean clientIsExists = false;
                                                for (int i = 0; i < mClientsModel.getClientsMigrated().getClients().size(); i++) {
                                                    if (mClientsModel.getClientsMigrated().getClients().get(i).getD().equals(name)) {
                                                        clientIsExists = true;
                                                    }
                                                    if (phoneNumber.length() > 0 && mClientsModel.getClientsMigrated().getClients().get(i).getE().equals(phoneNumber)) {
                                                        clientIsExists = true;
                                                    }
                                                }

                                                if (clientIsExists) {
                                                    Toast.makeText(context, context.getString(R.string.toast_error_client_is_exists), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    updateNote(true, name, phoneNumber, clientComment, noteComment, newServiceName);
                                                }

                                            } else {
                                                // A new-client state with a blank name closes the
                                                // dialog without saving anything.
                                                dismiss();
                                            }
                                        }
                                    } else {
                                        // No new client is needed: an existing client was picked
                                        // or the seat stays empty. Only the note comment and the
                                        // service name are passed on.
                                        updateNote(false, "", "", "", noteComment, newServiceName);
                                    }

                                } else {
                                    mReloadModel.setNavigateToSubscriptions(true);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();
                                }
                            } else {
                                if (newClient) {
                                    if (appCompatEditTextName.getText() != null) {
                                        if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                                            String name = appCompatEditTextName.getText().toString().trim();
                                            String phoneNumber = "";
                                            if (appCompatEditTextPhoneNumber.getText() != null && appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                                                phoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "").replace("-", "").replace(" ", "");
                                            }
                                            String clientComment = "";
                                            if (appCompatEditTextClientComment.getText() != null && appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                                clientComment = appCompatEditTextClientComment.getText().toString().trim().replace("'", "");
                                            }

                                            // This one call creates the client, updates the note
                                            // and links the selected services. False is reported
                                            // to the user as an existing client.
                                            boolean addNote = SQLiteHelper.getInstance(context).createClientUpdateNoteAddServices(
                                                    sqLiteDatabase,
                                                    name,
                                                    phoneNumber,
                                                    clientComment,
                                                    noteId,
                                                    timestamp,
                                                    selectedTime,
                                                    date,
                                                    serviceTime,
                                                    noteComment,
                                                    personalEvent,
                                                    income,
                                                    tips,
                                                    expenses,
                                                    selectedServicesIds,
                                                    newServiceName);

                                            if (addNote) {

                                                // Online cleanup and the master reminder run only
                                                // for authenticated masters and only after SQLite
                                                // accepted the note.
                                                if (mMasterModel.isAuth()) {
                                                    deleteOnlineEmptySeat();
                                                    addMasterReminder(selectedTime, date, timestamp, noteId);
                                                }

                                                mReloadModel.setMonthNotes(true);
                                                mReloadModel.setShowAds(true);
                                                sharedReload.setReloadModel(mReloadModel);
                                                setReloadModel = true;
                                                dismiss();

                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_error_client_is_exists), Toast.LENGTH_LONG).show();
                                            }

                                        } else {
                                            dismiss();
                                        }
                                    }
                                } else {
                                    // A positive selectedClientId means an existing client was
                                    // picked from the list. A non-empty clientFirestoreId means
                                    // that client can also be written to online.
                                    if (selectedClientId > 0) {
                                        if (clientFirestoreId.length() > 0) {
                                            // Writing to the client online needs the master to be
                                            // online, no time clash, and an active subscription of
                                            // type 2. Otherwise the client is saved only locally.
                                            if (mMasterModel.isOnline()) {
                                                // timeError comes from the clash check in the time
                                                // picker. It blocks online writes only; the purely
                                                // local branches ignore it.
                                                if (!timeError) {
                                                    if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {

                                                        // monthYearCreated chooses between editing the
                                                        // existing month document in a transaction and
                                                        // creating it with a batch. A batch set on an
                                                        // existing month document would replace every note
                                                        // already in it.
                                                        if (monthYearCreated) {

                                                            // The progress circle shows only if the request
                                                            // takes more than 300 ms, so fast replies do not
                                                            // flash it. Every success and failure listener
                                                            // clears this pending post before closing the
                                                            // dialog.
                                                            handlerCircleLoading = new Handler();
                                                            handlerCircleLoading.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    alertDialogProgressCircle.show();
                                                                }
                                                            }, Utils.QUERY_LOADING_DELAY);

                                                            DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                                                                    .document(mMasterModel.getId())
                                                                    .collection("notes")
                                                                    .document(monthYear);

                                                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                                        @Override
                                                                        public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                                                                            // Firestore requires every transaction read to come
                                                                            // before any write, so the month document is fetched
                                                                            // first. The function may run again if the document
                                                                            // changes meanwhile, which is why it only queues
                                                                            // writes and touches no local state.
                                                                            FirestoreMonthNotes firestoreMonthNotes = transaction.get(documentReferenceMonthNotes).toObject(FirestoreMonthNotes.class);

                                                                            // When the month document does not exist, nothing is
                                                                            // queued. The transaction still completes, so the
                                                                            // success listener below updates SQLite with no
                                                                            // online entry, appointment or reminder written.
                                                                            if (firestoreMonthNotes != null) {
                                                                                List<FirestoreNote> firestoreNotes = firestoreMonthNotes.getNotes();
                                                                                boolean exists = false;

                                                                                for (int i = 0; i < firestoreNotes.size(); i++) {
                                                                                    // An entry matches only when both timestamp and
                                                                                    // noteId agree. The loop does not stop at the first
                                                                                    // match. arrayUnion never adds an identical element
                                                                                    // twice, so several matches still leave a single
                                                                                    // bound entry.
                                                                                    if (firestoreNotes.get(i).getTimestamp() == timestamp && firestoreNotes.get(i).getNoteId() == noteId) {

                                                                                        exists = true;

                                                                                        // replace the old note with one bound to the client
                                                                                        FirestoreNote firestoreNote = new FirestoreNote();
                                                                                        firestoreNote.setNoteId(noteId);
                                                                                        firestoreNote.setClientId(clientFirestoreId);
                                                                                        firestoreNote.setTime(selectedTime);
                                                                                        firestoreNote.setTimestamp(timestamp);
                                                                                        // FieldValue.arrayRemove only removes an element
                                                                                        // equal in every field, so the object read in this
                                                                                        // transaction is passed back unchanged. The
                                                                                        // replacement then goes in through arrayUnion. The
                                                                                        // old entry has an empty or different clientId and
                                                                                        // the new one carries clientFirestoreId, so remove
                                                                                        // and add together swap the entry in place.
                                                                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(firestoreNotes.get(i)));
                                                                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(firestoreNote));

                                                                                    }
                                                                                }

                                                                                // When no entry matches, the note was never
                                                                                // published for this month, so the bound entry is
                                                                                // appended rather than swapped.
                                                                                if (!exists) {
                                                                                    FirestoreNote firestoreNote = new FirestoreNote();
                                                                                    firestoreNote.setTimestamp(timestamp);
                                                                                    firestoreNote.setNoteId(noteId);
                                                                                    firestoreNote.setTime(selectedTime);
                                                                                    firestoreNote.setClientId(clientFirestoreId);
                                                                                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(firestoreNote));
                                                                                }

                                                                                DocumentReference documentReferenceClients = firebaseFirestore
                                                                                        .collection("clients")
                                                                                        .document(clientFirestoreId);

                                                                                FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
                                                                                firestoreAppointment.setMasterId(mMasterModel.getId());
                                                                                firestoreAppointment.setNoteId(noteId);
                                                                                firestoreAppointment.setTimestamp(timestamp);
                                                                                firestoreAppointment.setTime(selectedTime);
                                                                                // transaction.update fails when the client document
                                                                                // is missing, and then the whole transaction fails.
                                                                                // In that case no note, appointment or reminder is
                                                                                // written and the failure toast is shown.
                                                                                transaction.update(documentReferenceClients, "appointments", FieldValue.arrayUnion(firestoreAppointment));

                                                                                // document() with no argument makes a fresh auto id
                                                                                // on the device. That id is copied into the object
                                                                                // so the stored notification carries its own id.
                                                                                DocumentReference documentReferenceClientsNotifications = firebaseFirestore
                                                                                        .collection("clients")
                                                                                        .document(clientFirestoreId)
                                                                                        .collection("appointments")
                                                                                        .document();

                                                                                FirestoreAppointmentClientNotification firestoreAppointmentClientNotification = new FirestoreAppointmentClientNotification();
                                                                                firestoreAppointmentClientNotification.setId(documentReferenceClientsNotifications.getId());
                                                                                firestoreAppointmentClientNotification.setMasterName(mMasterModel.getName());
                                                                                firestoreAppointmentClientNotification.setTime(selectedTime);
                                                                                // The notification keeps the timestamp as a string,
                                                                                // while notes, appointments and reminders keep it as
                                                                                // a number.
                                                                                firestoreAppointmentClientNotification.setTimestamp(String.valueOf(timestamp));
                                                                                transaction.set(documentReferenceClientsNotifications, firestoreAppointmentClientNotification);

                                                                                // client reminders, only while they are still in the future
                                                                                if (System.currentTimeMillis() < Utils.getRemindersTimestampOld(selectedTime, timestamp, 120)) {

                                                                                    DocumentReference documentReferenceClientReminder2 = firebaseFirestore
                                                                                            .collection("clients-reminders-2")
                                                                                            .document();

                                                                                    FirestoreClientReminder firestoreClientReminder2 = new FirestoreClientReminder();
                                                                                    firestoreClientReminder2.setId(documentReferenceClientReminder2.getId());
                                                                                    firestoreClientReminder2.setClientId(clientFirestoreId);
                                                                                    firestoreClientReminder2.setMasterId(mMasterModel.getId());
                                                                                    firestoreClientReminder2.setNoteId(noteId);
                                                                                    firestoreClientReminder2.setTime(selectedTime);
                                                                                    firestoreClientReminder2.setTimestamp(Utils.getFirestoreRemindersTimestampOld(selectedTime, timestamp, 120));
                                                                                    transaction.set(documentReferenceClientReminder2, firestoreClientReminder2);

                                                                                }

                                                                                // The larger offset reaches further back from the
                                                                                // note time, so this check fails sooner than the one
                                                                                // above.
                                                                                if (System.currentTimeMillis() < Utils.getRemindersTimestampOld(selectedTime, timestamp, 1560)) {

                                                                                    DocumentReference documentReferenceClientReminder26 = firebaseFirestore
                                                                                            .collection("clients-reminders-26")
                                                                                            .document();

                                                                                    FirestoreClientReminder firestoreClientReminder2 = new FirestoreClientReminder();
                                                                                    firestoreClientReminder2.setId(documentReferenceClientReminder26.getId());
                                                                                    firestoreClientReminder2.setClientId(clientFirestoreId);
                                                                                    firestoreClientReminder2.setMasterId(mMasterModel.getId());
                                                                                    firestoreClientReminder2.setNoteId(noteId);
                                                                                    firestoreClientReminder2.setTime(selectedTime);
                                                                                    firestoreClientReminder2.setTimestamp(Utils.getFirestoreRemindersTimestampOld(selectedTime, timestamp, 1560));
                                                                                    transaction.set(documentReferenceClientReminder26, firestoreClientReminder2);

                                                                                }
                                                                            }

                                                                            return null;
                                                                        }
                                                                    })
                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void result) {

                                                                            Log.d("FS", "Transaction success!");

                                                                            if (handlerCircleLoading != null) {
                                                                                handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                            }
                                                                            if (alertDialogProgressCircle != null) {
                                                                                alertDialogProgressCircle.dismiss();
                                                                            }

                                                                            // The master reminder and the SQLite update run only
                                                                            // after Firestore accepted the writes. On failure
                                                                            // the local note stays as it was and the dialog
                                                                            // stays open for another try.
                                                                            addMasterReminder(selectedTime, date, timestamp, noteId);

                                                                            boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                                                    sqLiteDatabase,
                                                                                    noteId, timestamp,
                                                                                    selectedTime,
                                                                                    date,
                                                                                    selectedClientId,
                                                                                    serviceTime,
                                                                                    noteComment,
                                                                                    personalEvent,
                                                                                    income,
                                                                                    tips,
                                                                                    expenses,
                                                                                    selectedServicesIds,
                                                                                    newServiceName);

                                                                            // When SQLite rejects the update, the online writes
                                                                            // above are already committed and stay as they are;
                                                                            // only a toast reports it.
                                                                            if (addNote) {

                                                                                mReloadModel.setMonthNotes(true);
                                                                                sharedReload.setReloadModel(mReloadModel);
                                                                                setReloadModel = true;
                                                                                dismiss();

                                                                            } else {
                                                                                Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                                            }

                                                                        }
                                                                    })
                                                                    .addOnFailureListener(new OnFailureListener() {
                                                                        @Override
                                                                        public void onFailure(@NonNull Exception e) {

                                                                            Log.w("FS", "Transaction failure.", e);

                                                                            if (handlerCircleLoading != null) {
                                                                                handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                            }
                                                                            if (alertDialogProgressCircle != null) {
                                                                                alertDialogProgressCircle.dismiss();
                                                                            }

                                                                            Log.d("FS", "Transaction onFailure");
                                                                            Toast.makeText(context, context.getString(R.string.toast_error_online_note_client), Toast.LENGTH_LONG).show();

                                                                        }
                                                                    });

                                                        } else {

                                                            handlerCircleLoading = new Handler();
                                                            handlerCircleLoading.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    alertDialogProgressCircle.show();
                                                                }
                                                            }, Utils.QUERY_LOADING_DELAY);

                                                            WriteBatch batch = firebaseFirestore.batch();

                                                            DocumentReference documentReference1 = firebaseFirestore
                                                                    .collection("masters")
                                                                    .document(mMasterModel.getId())
                                                                    .collection("notes")
                                                                    .document(monthYear);

                                                            FirestoreMonthNotes firestoreMonthNotes = new FirestoreMonthNotes();

                                                            List<FirestoreNote> firestoreNotes = new ArrayList<>();
                                                            FirestoreNote firestoreNote = new FirestoreNote();
                                                            firestoreNote.setNoteId(noteId);
                                                            firestoreNote.setClientId(clientFirestoreId);
                                                            firestoreNote.setTimestamp(timestamp);
                                                            firestoreNote.setTime(selectedTime);
                                                            firestoreNotes.add(firestoreNote);

                                                            firestoreMonthNotes.setNotes(firestoreNotes);
                                                            firestoreMonthNotes.setId(monthYear);
                                                            firestoreMonthNotes.setStartOfMonth(Utils.getStartOfMonthFromTimestampForOnlineMonthNotes(timestamp));

                                                            // batch.set writes the month document with this
                                                            // single note, overwriting the document if it
                                                            // exists. This branch therefore depends on
                                                            // monthYearCreated being false only when the month
                                                            // has no document yet.
                                                            batch.set(documentReference1, firestoreMonthNotes);

                                                            DocumentReference documentReference2 = firebaseFirestore.collection("clients")
                                                                    .document(clientFirestoreId);

                                                            FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
                                                            firestoreAppointment.setMasterId(mMasterModel.getId());
                                                            firestoreAppointment.setNoteId(noteId);
                                                            firestoreAppointment.setTimestamp(timestamp);
                                                            firestoreAppointment.setTime(selectedTime);
                                                            // If the client document does not exist, this update
                                                            // fails and the batch commits none of its writes,
                                                            // including the month document.
                                                            batch.update(documentReference2, "appointments", FieldValue.arrayUnion(firestoreAppointment));

                                                            DocumentReference documentReferenceClientsNotifications = firebaseFirestore
                                                                    .collection("clients")
                                                                    .document(clientFirestoreId)
                                                                    .collection("appointments")
                                                                    .document();

                                                            FirestoreAppointmentClientNotification firestoreAppointmentClientNotification = new FirestoreAppointmentClientNotification();
                                                            firestoreAppointmentClientNotification.setId(documentReferenceClientsNotifications.getId());
                                                            firestoreAppointmentClientNotification.setMasterName(mMasterModel.getName());
                                                            firestoreAppointmentClientNotification.setTime(selectedTime);
                                                            firestoreAppointmentClientNotification.setTimestamp(String.valueOf(timestamp));
                                                            batch.set(documentReferenceClientsNotifications, firestoreAppointmentClientNotification);

                                                            // client reminders, only while they are still in the future
                                                            if (System.currentTimeMillis() < Utils.getRemindersTimestampOld(selectedTime, timestamp, 120)) {

                                                                DocumentReference documentReferenceClientReminder2 = firebaseFirestore
                                                                        .collection("clients-reminders-2")
                                                                        .document();

                                                                FirestoreClientReminder firestoreClientReminder2 = new FirestoreClientReminder();
                                                                firestoreClientReminder2.setId(documentReferenceClientReminder2.getId());
                                                                firestoreClientReminder2.setClientId(clientFirestoreId);
                                                                firestoreClientReminder2.setMasterId(mMasterModel.getId());
                                                                firestoreClientReminder2.setNoteId(noteId);
                                                                firestoreClientReminder2.setTime(selectedTime);
                                                                firestoreClientReminder2.setTimestamp(Utils.getFirestoreRemindersTimestampOld(selectedTime, timestamp, 120));
                                                                batch.set(documentReferenceClientReminder2, firestoreClientReminder2);

                                                            }

                                                            if (System.currentTimeMillis() < Utils.getRemindersTimestampOld(selectedTime, timestamp, 1560)) {

                                                                DocumentReference documentReferenceClientReminder26 = firebaseFirestore
                                                                        .collection("clients-reminders-26")
                                                                        .document();

                                                                FirestoreClientReminder firestoreClientReminder2 = new FirestoreClientReminder();
                                                                firestoreClientReminder2.setId(documentReferenceClientReminder26.getId());
                                                                firestoreClientReminder2.setClientId(clientFirestoreId);
                                                                firestoreClientReminder2.setMasterId(mMasterModel.getId());
                                                                firestoreClientReminder2.setNoteId(noteId);
                                                                firestoreClientReminder2.setTime(selectedTime);
                                                                firestoreClientReminder2.setTimestamp(Utils.getFirestoreRemindersTimestampOld(selectedTime, timestamp, 1560));
                                                                batch.set(documentReferenceClientReminder26, firestoreClientReminder2);

                                                            }

                                                            // The batch is atomic: the month notes, the
                                                            // appointment, the notification and the reminders
                                                            // are all stored or none are.
                                                            batch.commit()
                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void aVoid) {

                                                                            Log.d("FS", "create FirestoreNote and FirestoreAppointment  onSuccess");

                                                                            if (handlerCircleLoading != null) {
                                                                                handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                            }
                                                                            if (alertDialogProgressCircle != null) {
                                                                                alertDialogProgressCircle.dismiss();
                                                                            }

                                                                            addMasterReminder(selectedTime, date, timestamp, noteId);

                                                                            boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                                                    sqLiteDatabase,
                                                                                    noteId, timestamp,
                                                                                    selectedTime,
                                                                                    date,
                                                                                    selectedClientId,
                                                                                    serviceTime,
                                                                                    noteComment,
                                                                                    personalEvent,
                                                                                    income,
                                                                                    tips,
                                                                                    expenses,
                                                                                    selectedServicesIds,
                                                                                    newServiceName);

                                                                            if (addNote) {

                                                                                mReloadModel.setMonthNotes(true);
                                                                                sharedReload.setReloadModel(mReloadModel);
                                                                                setReloadModel = true;
                                                                                dismiss();

                                                                            } else {
                                                                                Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                                            }

                                                                        }
                                                                    })
                                                                    .addOnFailureListener(new OnFailureListener() {
                                                                        @Override
                                                                        public void onFailure(@NonNull Exception e) {
                                                                            Log.d("FS", "create FirestoreNote and FirestoreAppointment  onFailure: " + e.getMessage());

                                                                            if (handlerCircleLoading != null) {
                                                                                handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                            }
                                                                            if (alertDialogProgressCircle != null) {
                                                                                alertDialogProgressCircle.dismiss();
                                                                            }

                                                                            Toast.makeText(context, context.getString(R.string.toast_error_create_online_note), Toast.LENGTH_LONG).show();
                                                                        }
                                                                    });

                                                        }


                                                    } else {
                                                        mReloadModel.setNavigateToSubscriptions(true);
                                                        sharedReload.setReloadModel(mReloadModel);
                                                        setReloadModel = true;
                                                        dismiss();
                                                    }
                                                } else {
                                                    Toast.makeText(context, context.getString(R.string.toast_error_create_online_note_time), Toast.LENGTH_LONG).show();
                                                }
                                            } else {

                                                boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                        sqLiteDatabase,
                                                        noteId, timestamp,
                                                        selectedTime,
                                                        date,
                                                        selectedClientId,
                                                        serviceTime,
                                                        noteComment,
                                                        personalEvent,
                                                        income,
                                                        tips,
                                                        expenses,
                                                        selectedServicesIds,
                                                        newServiceName);

                                                if (addNote) {

                                                    if (mMasterModel.isAuth()) {
                                                        deleteOnlineEmptySeat();
                                                        addMasterReminder(selectedTime, date, timestamp, noteId);
                                                    }

                                                    mReloadModel.setMonthNotes(true);
                                                    mReloadModel.setShowAds(true);
                                                    sharedReload.setReloadModel(mReloadModel);
                                                    setReloadModel = true;
                                                    dismiss();

                                                } else {
                                                    Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        } else {

                                            boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                    sqLiteDatabase,
                                                    noteId,
                                                    timestamp,
                                                    selectedTime,
                                                    date,
                                                    selectedClientId,
                                                    serviceTime,
                                                    noteComment,
                                                    personalEvent,
                                                    income,
                                                    tips,
                                                    expenses,
                                                    selectedServicesIds,
                                                    newServiceName);

                                            if (addNote) {

                                                if (mMasterModel.isAuth()) {
                                                    deleteOnlineEmptySeat();
                                                    addMasterReminder(selectedTime, date, timestamp, noteId);
                                                }

                                                mReloadModel.setMonthNotes(true);
                                                mReloadModel.setShowAds(true);
                                                sharedReload.setReloadModel(mReloadModel);
                                                setReloadModel = true;
                                                dismiss();

                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    } else {
                                        // Empty-seat path. savedOnlineState is the published state
                                        // when the dialog opened and onlineState is the state the
                                        // user leaves. Their pair decides whether the seat is
                                        // published, moved, withdrawn or only saved locally.
                                        if (mMasterModel.isOnline() && mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {

                                            // The seat was not online before. Turning it on
                                            // publishes a new entry with an empty clientId.
                                            // Leaving it off only saves locally.
                                            if (!savedOnlineState) {
                                                if (onlineState) {
                                                    if (!timeError) {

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
                                                            firestoreNote.setClientId("");
                                                            firestoreNote.setTimestamp(timestamp);
                                                            firestoreNote.setTime(selectedTime);

                                                            // update() fails when the month document does not
                                                            // exist. That is why monthYearCreated picks between
                                                            // update here and set in the else branch.
                                                            firebaseFirestore.collection("masters")
                                                                    .document(mMasterModel.getId())
                                                                    .collection("notes")
                                                                    .document(monthYear)
                                                                    .update("notes", FieldValue.arrayUnion(firestoreNote))
                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void unused) {
                                                                            if (handlerCircleLoading != null) {
                                                                                handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                            }
                                                                            if (alertDialogProgressCircle != null) {
                                                                                alertDialogProgressCircle.dismiss();
                                                                            }
                                                                            Log.d("FS", "add empty seat onSuccess");

                                                                            boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                                                    sqLiteDatabase,
                                                                                    noteId,
                                                                                    timestamp,
                                                                                    selectedTime,
                                                                                    date,
                                                                                    selectedClientId,
                                                                                    serviceTime,
                                                                                    noteComment,
                                                                                    personalEvent,
                                                                                    income,
                                                                                    tips,
                                                                                    expenses,
                                                                                    selectedServicesIds,
                                                                                    newServiceName);

                                                                            if (addNote) {

                                                                                mReloadModel.setMonthNotes(true);
                                                                                sharedReload.setReloadModel(mReloadModel);
                                                                                setReloadModel = true;
                                                                                dismiss();

                                                                            } else {
                                                                                Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                                            }

                                                                        }
                                                                    })
                                                                    .addOnFailureListener(new OnFailureListener() {
                                                                        @Override
                                                                        public void onFailure(@NonNull Exception e) {
                                                                            if (handlerCircleLoading != null) {
                                                                                handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                            }
                                                                            if (alertDialogProgressCircle != null) {
                                                                                alertDialogProgressCircle.dismiss();
                                                                            }
                                                                            Log.d("FS", "add empty seat onFailure");
                                                                            Toast.makeText(context, context.getString(R.string.toast_error_create_online_empty_seat), Toast.LENGTH_LONG).show();
                                                                        }
                                                                    });
                                                        } else {

                                                            DocumentReference documentReference1 = firebaseFirestore
                                                                    .collection("masters")
                                                                    .document(mMasterModel.getId())
                                                                    .collection("notes")
                                                                    .document(monthYear);

                                                            FirestoreMonthNotes firestoreMonthNotes = new FirestoreMonthNotes();

                                                            List<FirestoreNote> firestoreNotes = new ArrayList<>();
                                                            FirestoreNote firestoreNote = new FirestoreNote();
                                                            firestoreNote.setNoteId(noteId);
                                                            firestoreNote.setClientId("");
                                                            firestoreNote.setTimestamp(timestamp);
                                                            firestoreNote.setTime(selectedTime);
                                                            firestoreNotes.add(firestoreNote);

                                                            firestoreMonthNotes.setNotes(firestoreNotes);
                                                            firestoreMonthNotes.setId(monthYear);
                                                            firestoreMonthNotes.setStartOfMonth(Utils.getStartOfMonthFromTimestampForOnlineMonthNotes(timestamp));

                                                            // set() replaces the whole month document. It is
                                                            // used only when monthYearCreated says no document
                                                            // exists for monthYear.
                                                            documentReference1.set(firestoreMonthNotes)
                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void unused) {
                                                                            if (handlerCircleLoading != null) {
                                                                                handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                            }
                                                                            if (alertDialogProgressCircle != null) {
                                                                                alertDialogProgressCircle.dismiss();
                                                                            }

                                                                            Log.d("FS", "add empty seat onSuccess");

                                                                            boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                                                    sqLiteDatabase,
                                                                                    noteId,
                                                                                    timestamp,
                                                                                    selectedTime,
                                                                                    date,
                                                                                    selectedClientId,
                                                                                    serviceTime,
                                                                                    noteComment,
                                                                                    personalEvent,
                                                                                    income,
                                                                                    tips,
                                                                                    expenses,
                                                                                    selectedServicesIds,
                                                                                    newServiceName);

                                                                            if (addNote) {

                                                                                mReloadModel.setMonthNotes(true);
                                                                                sharedReload.setReloadModel(mReloadModel);
                                                                                setReloadModel = true;
                                                                                dismiss();

                                                                            } else {
                                                                                Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                                            }

                                                                        }
                                                                    })
                                                                    .addOnFailureListener(new OnFailureListener() {
                                                                        @Override
                                                                        public void onFailure(@NonNull Exception e) {
                                                                            if (handlerCircleLoading != null) {
                                                                                handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                            }
                                                                            if (alertDialogProgressCircle != null) {
                                                                                alertDialogProgressCircle.dismiss();
                                                                            }
                                                                            Log.d("FS", "add empty seat onFailure");
                                                                            Toast.makeText(context, context.getString(R.string.toast_error_create_online_empty_seat), Toast.LENGTH_LONG).show();
                                                                        }
                                                                    });

                                                        }

                                                    } else {
                                                        Toast.makeText(context, context.getString(R.string.toast_error_transfer_online_note_time), Toast.LENGTH_LONG).show();
                                                    }
                                                } else {

                                                    boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                            sqLiteDatabase,
                                                            noteId,
                                                            timestamp,
                                                            selectedTime,
                                                            date,
                                                            selectedClientId,
                                                            serviceTime,
                                                            noteComment,
                                                            personalEvent,
                                                            income,
                                                            tips,
                                                            expenses,
                                                            selectedServicesIds,
                                                            newServiceName);

                                                    if (addNote) {

                                                        mReloadModel.setMonthNotes(true);
                                                        sharedReload.setReloadModel(mReloadModel);
                                                        setReloadModel = true;
                                                        dismiss();

                                                    } else {
                                                        Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                    }

                                                }

                                            } else {
                                                // The seat was already online. With the same time
                                                // only SQLite changes. A new time rewrites the
                                                // online entry, and switching it off removes the
                                                // entry.
                                                if (onlineState) {
                                                    if (savedTime.equals(selectedTime)) {

                                                        boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                                sqLiteDatabase,
                                                                noteId,
                                                                timestamp,
                                                                selectedTime,
                                                                date,
                                                                selectedClientId,
                                                                serviceTime,
                                                                noteComment,
                                                                personalEvent,
                                                                income,
                                                                tips,
                                                                expenses,
                                                                selectedServicesIds,
                                                                newServiceName);

                                                        if (addNote) {

                                                            mReloadModel.setMonthNotes(true);
                                                            sharedReload.setReloadModel(mReloadModel);
                                                            setReloadModel = true;
                                                            dismiss();

                                                        } else {
                                                            Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                        }

                                                    } else {

                                                        if (!timeError) {

                                                            handlerCircleLoading = new Handler();
                                                            handlerCircleLoading.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    alertDialogProgressCircle.show();
                                                                }
                                                            }, Utils.QUERY_LOADING_DELAY);

                                                            DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                                                                    .document(mMasterModel.getId())
                                                                    .collection("notes")
                                                                    .document(monthYear);

                                                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                                        @Override
                                                                        public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                                                                            FirestoreMonthNotes firestoreMonthNotes = transaction.get(documentReferenceMonthNotes).toObject(FirestoreMonthNotes.class);
                                                                            if (firestoreMonthNotes != null) {
                                                                                List<FirestoreNote> firestoreNotes = firestoreMonthNotes.getNotes();
                                                                                for (int i = 0; i < firestoreNotes.size(); i++) {
                                                                                    if (firestoreNotes.get(i).getNoteId() == noteId) {

                                                                                        // Only entries with an empty clientId are rewritten.
                                                                                        // A seat a client has already taken online keeps its
                                                                                        // old time there, while SQLite still gets the new
                                                                                        // time.
                                                                                        if (firestoreNotes.get(i).getClientId().equals("")) {

                                                                                            FirestoreNote firestoreNote = new FirestoreNote();
                                                                                            firestoreNote.setNoteId(noteId);
                                                                                            firestoreNote.setClientId("");
                                                                                            firestoreNote.setTime(selectedTime);
                                                                                            firestoreNote.setTimestamp(timestamp);
                                                                                            // As above, arrayRemove needs the exact stored
                                                                                            // element. arrayUnion then adds the copy with the
                                                                                            // new time and the same empty clientId.
                                                                                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(firestoreNotes.get(i)));
                                                                                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(firestoreNote));

                                                                                        }
                                                                                    }
                                                                                }
                                                                            }

                                                                            return null;
                                                                        }
                                                                    })
                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void result) {

                                                                            Log.d("FS", "Transaction success!");

                                                                            if (handlerCircleLoading != null) {
                                                                                handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                            }
                                                                            if (alertDialogProgressCircle != null) {
                                                                                alertDialogProgressCircle.dismiss();
                                                                            }

                                                                            boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                                                    sqLiteDatabase,
                                                                                    noteId,
                                                                                    timestamp,
                                                                                    selectedTime,
                                                                                    date,
                                                                                    selectedClientId,
                                                                                    serviceTime,
                                                                                    noteComment,
                                                                                    personalEvent,
                                                                                    income,
                                                                                    tips,
                                                                                    expenses,
                                                                                    selectedServicesIds,
                                                                                    newServiceName);

                                                                            if (addNote) {

                                                                                mReloadModel.setMonthNotes(true);
                                                                                sharedReload.setReloadModel(mReloadModel);
                                                                                setReloadModel = true;
                                                                                dismiss();

                                                                            } else {
                                                                                Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                                            }

                                                                        }
                                                                    })
                                                                    .addOnFailureListener(new OnFailureListener() {
                                                                        @Override
                                                                        public void onFailure(@NonNull Exception e) {

                                                                            Log.w("FS", "Transaction failure.", e);

                                                                            if (handlerCircleLoading != null) {
                                                                                handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                            }
                                                                            if (alertDialogProgressCircle != null) {
                                                                                alertDialogProgressCircle.dismiss();
                                                                            }

                                                                            Log.d("FS", "Transaction onFailure");

                                                                            Toast.makeText(context, context.getString(R.string.toast_error_change_online_note_time), Toast.LENGTH_LONG).show();

                                                                        }
                                                                    });

                                                        } else {
                                                            Toast.makeText(context, context.getString(R.string.toast_error_transfer_online_note_time), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                } else {

                                                    handlerCircleLoading = new Handler();
                                                    handlerCircleLoading.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            alertDialogProgressCircle.show();
                                                        }
                                                    }, Utils.QUERY_LOADING_DELAY);

                                                    DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                                                            .document(mMasterModel.getId())
                                                            .collection("notes")
                                                            .document(monthYear);

                                                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                                @Override
                                                                public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                                                                    FirestoreMonthNotes firestoreMonthNotes = transaction.get(documentReferenceMonthNotes).toObject(FirestoreMonthNotes.class);
                                                                    if (firestoreMonthNotes != null) {
                                                                        List<FirestoreNote> firestoreNotes = firestoreMonthNotes.getNotes();
                                                                        for (int i = 0; i < firestoreNotes.size(); i++) {
                                                                            if (firestoreNotes.get(i).getNoteId() == noteId) {

                                                                                // Withdrawing the seat removes only the unclaimed
                                                                                // entry. An entry already bound to a client stays
                                                                                // online, and SQLite is still updated on success.
                                                                                if (firestoreNotes.get(i).getClientId().equals("")) {

                                                                                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(firestoreNotes.get(i)));

                                                                                }
                                                                            }
                                                                        }
                                                                    }

                                                                    return null;
                                                                }
                                                            })
                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                @Override
                                                                public void onSuccess(Void result) {

                                                                    Log.d("FS", "Transaction success!");

                                                                    if (handlerCircleLoading != null) {
                                                                        handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                    }
                                                                    if (alertDialogProgressCircle != null) {
                                                                        alertDialogProgressCircle.dismiss();
                                                                    }

                                                                    boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                                            sqLiteDatabase,
                                                                            noteId,
                                                                            timestamp,
                                                                            selectedTime,
                                                                            date,
                                                                            selectedClientId,
                                                                            serviceTime,
                                                                            noteComment,
                                                                            personalEvent,
                                                                            income,
                                                                            tips,
                                                                            expenses,
                                                                            selectedServicesIds,
                                                                            newServiceName);

                                                                    if (addNote) {

                                                                        mReloadModel.setMonthNotes(true);
                                                                        sharedReload.setReloadModel(mReloadModel);
                                                                        setReloadModel = true;
                                                                        dismiss();

                                                                    } else {
                                                                        Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                                    }

                                                                }
                                                            })
                                                            .addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(@NonNull Exception e) {

                                                                    Log.w("FS", "Transaction failure.", e);

                                                                    if (handlerCircleLoading != null) {
                                                                        handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                    }
                                                                    if (alertDialogProgressCircle != null) {
                                                                        alertDialogProgressCircle.dismiss();
                                                                    }

                                                                    Log.d("FS", "Transaction onFailure");

                                                                    Toast.makeText(context, context.getString(R.string.toast_error_change_online_note_time), Toast.LENGTH_LONG).show();

                                                                }
                                                            });

                                                }
                                            }
                                        } else {
                                            // With the time unchanged nothing online needs to
                                            // move, so only SQLite is updated.
                                            if (savedTime.equals(selectedTime)) {

                                                boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                        sqLiteDatabase,
                                                        noteId,
                                                        timestamp,
                                                        selectedTime,
                                                        date,
                                                        selectedClientId,
                                                        serviceTime,
                                                        noteComment,
                                                        personalEvent,
                                                        income,
                                                        tips,
                                                        expenses,
                                                        selectedServicesIds,
                                                        newServiceName);

                                                if (addNote) {

                                                    mReloadModel.setMonthNotes(true);
                                                    mReloadModel.setShowAds(true);
                                                    sharedReload.setReloadModel(mReloadModel);
                                                    setReloadModel = true;
                                                    dismiss();

                                                } else {
                                                    Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                }

                                            } else {
                                                // Not-online path with a changed time. SQLite is
                                                // written first. Any online entry with this noteId
                                                // is then dropped by a transaction that runs on its
                                                // own after the dialog closes.
                                                if (mMasterModel.isAuth() && mMasterModel.getSubsType() == 2) {

                                                    boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                            sqLiteDatabase,
                                                            noteId,
                                                            timestamp,
                                                            selectedTime,
                                                            date,
                                                            selectedClientId,
                                                            serviceTime,
                                                            noteComment,
                                                            personalEvent,
                                                            income,
                                                            tips,
                                                            expenses,
                                                            selectedServicesIds,
                                                            newServiceName);

                                                    if (addNote) {

                                                        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                                                                .document(mMasterModel.getId())
                                                                .collection("notes")
                                                                .document(monthYear);

                                                        // Only the result is logged. The dialog is dismissed
                                                        // without waiting, so a failed removal leaves the
                                                        // online entry while the local note has already
                                                        // moved.
                                                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                                    @Override
                                                                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                                                                        FirestoreMonthNotes firestoreMonthNotes = transaction.get(documentReferenceMonthNotes).toObject(FirestoreMonthNotes.class);
                                                                        if (firestoreMonthNotes != null) {
                                                                            List<FirestoreNote> firestoreNotes = firestoreMonthNotes.getNotes();
                                                                            for (int i = 0; i < firestoreNotes.size(); i++) {
                                                                                if (firestoreNotes.get(i).getNoteId() == noteId) {
                                                                                    // Unlike the empty-seat branches, every entry with
                                                                                    // this noteId is removed whatever its clientId.
                                                                                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(firestoreNotes.get(i)));
                                                                                }
                                                                            }
                                                                        }

                                                                        return null;
                                                                    }
                                                                })
                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                    @Override
                                                                    public void onSuccess(Void result) {

                                                                        Log.d("FS", "Transaction success!");

                                                                    }
                                                                })
                                                                .addOnFailureListener(new OnFailureListener() {
                                                                    @Override
                                                                    public void onFailure(@NonNull Exception e) {

                                                                        Log.d("FS", "Transaction onFailure");

                                                                    }
                                                                });

                                                        mReloadModel.setMonthNotes(true);
                                                        sharedReload.setReloadModel(mReloadModel);
                                                        setReloadModel = true;
                                                        dismiss();

                                                    } else {
                                                        Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                    }
                                                } else {

                                                    boolean addNote = SQLiteHelper.getInstance(context).updateNoteAddServices(
                                                            sqLiteDatabase,
                                                            noteId,
                                                            timestamp,
                                                            selectedTime,
                                                            date,
                                                            selectedClientId,
                                                            serviceTime,
                                                            noteComment,
                                                            personalEvent,
                                                            income,
                                                            tips,
                                                            expenses,
                                                            selectedServicesIds,
                                                            newServiceName);

                                                    if (addNote) {

                                                        mReloadModel.setMonthNotes(true);
                                                        mReloadModel.setShowAds(true);
                                                        sharedReload.setReloadModel(mReloadModel);
                                                        setReloadModel = true;
                                                        dismiss();

                                                    } else {
                                                        Toast.makeText(context, context.getString(R.string.toast_error_update_note), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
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
        super.onResume();
        // The window exists only once the dialog is shown, so the size is applied here. The width
        // fills the screen and the height follows the content. requireNonNull throws if there is
        // no dialog or window.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // setNote sets this flag only when it has already published a month-notes reload and
        // dismissed itself. In that case the ads flag is neither set nor republished here.
        if (!setReloadModel) {
            mReloadModel.setShowAds(true);
            sharedReload.setReloadModel(mReloadModel);
        }
    }

    private void setNote(){
        Bundle args = this.getArguments();
        if (args != null) {
            // A missing key gives 0 for ints and false for booleans. monthYear becomes null and
            // then matches no month.
            noteId = args.getInt("noteId");
            onlineState = args.getBoolean("onlineState");
            // Both fields read the same key. savedOnlineState keeps the value the note was loaded
            // with, and the icon below reflects it.
            savedOnlineState = args.getBoolean("onlineState");
            monthYear = args.getString("monthYear");
            monthYearCreated = args.getBoolean("monthYearCreated");

            // If several months share the id, the last match wins. If none matches, notesMigrated
            // keeps its previous value.
            if (mNotesModel != null) {
                List<MonthNotesMigrated> monthNotesList = mNotesModel.getMonthNotesMigrated();
                for (int i = 0; i < monthNotesList.size(); i++) {
                    if (monthNotesList.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesList.get(i).getNotes();
                    }
                }
            }

            if (mMasterModel.isDbMigrated()) {
                note = MigratedHelper.getNoteEmpty(noteId, mNotesModel.getMonthNotesMigrated(), monthYear);
            } else {
                note = SQLiteHelper.getInstance(context).getNote(noteId);
            }

            // A note without a time is treated as gone. The dialog asks for the month notes to
            // reload and closes instead of filling the form.
            if (note.getTime() != null) {
                if (savedOnlineState) {
                    imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
                } else {
                    imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
                }
                timestamp = note.getTimestamp();
                date = note.getDate();
                textViewDate.setText(Utils.getDateFromDBDate(date));
                savedTime = note.getTime();
                selectedTime = note.getTime();
                // The time must be "HH:mm": characters 0–1 are hours and 3–4 are minutes. For
                // "09:45", hours is 9, minutes is 45, the total is 585, and the picker starts at 9
                // and 45. Shorter or non-numeric text throws.
                int hours = Integer.parseInt(selectedTime.substring(0, 2));
                int minutes = Integer.parseInt(selectedTime.substring(3, 5));
                int selectedTimeMinutes = hours * 60 + minutes;
                startPickerHours = selectedTimeMinutes / 60;
                startPickerMinutes = selectedTimeMinutes % 60;
                textViewTime.setText(selectedTime);
                // The past-day check applies only to notes without a client. It compares epoch
                // seconds, so the end-of-day value must also be in seconds.
                if (note.getClientId() == 0) {
                    long currentTimestamp = System.currentTimeMillis() / 1000L;
                    long currentNoteTimestamp = Utils.getEndOfDayTimestampFromDate(date);
                    if (currentTimestamp > currentNoteTimestamp) {
                        timeError = true;
                        textViewTimeError.setVisibility(View.VISIBLE);
                        textViewTimeError.setText(context.getString(R.string.time_error_it_is_past_day));
                    }
                }
                // The default description states that saving creates an empty seat.
                textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
                textViewNameDescription.setVisibility(View.VISIBLE);

                int clientsCount;
                if (mMasterModel.isDbMigrated()) {
                    if (mClientsModel != null) {
                        clientsCount = mClientsModel.getClientsMigrated().getClients().size();
                    } else {
                        clientsCount = 0;
                    }
                } else {
                    clientsCount = SQLiteHelper.getInstance(context).getClientsCount();
                }

                // With no clients to pick from, the add-from-clients button is hidden. A missing
                // migrated clients model counts as zero.
                if (clientsCount == 0) {
                    imageFilterViewAddFromClients.setVisibility(View.GONE);
                }

                serviceTime = note.getServiceTime();
                // An empty service time falls back to "00:00" so the fixed-position parse below
                // cannot fail. A null value would throw on length().
                if (serviceTime.length() == 0) {
                    serviceTime = "00:00";
                }
                int serviceHours = Integer.parseInt(serviceTime.substring(0, 2));
                int serviceMinutes = Integer.parseInt(serviceTime.substring(3, 5));
                int selectedServiceTimeTotalMinutes = serviceHours * 60 + serviceMinutes;
                startPickerServiceHours = selectedServiceTimeTotalMinutes / 60;
                startPickerServiceMinutes = selectedServiceTimeTotalMinutes % 60;

                textViewServiceTime.setText(serviceTime);

                // Only the migrated list is handed to addServicesAdapter, and it is sorted before
                // that. Names must be non-null for compareToIgnoreCase.
                if (mMasterModel.isDbMigrated()) {
                    services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                    services.sort(new Comparator<Service>() {
                        @Override
                        public int compare(Service s1, Service s2) {
                            return s1.getName().compareToIgnoreCase(s2.getName());
                        }
                    });
                    if (addServicesAdapter != null) {
                        addServicesAdapter.setServices(services);
                    }
                } else {
                    services = SQLiteHelper.getInstance(context).getServiceList();
                }

                // Both sources end up in case-insensitive name order.
                services.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service s1, Service s2) {
                        return s1.getName().compareToIgnoreCase(s2.getName());
                    }
                });

                personalEvent = note.getPersonalEvent();
                // personalEvent is 1-based, and 0 means none. Event 1 asks the color helper for
                // index 0.
                if (personalEvent > 0) {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
                }
            } else {
                mReloadModel.setMonthNotes(true);
                sharedReload.setReloadModel(mReloadModel);
                setReloadModel = true;
                this.dismiss();
            }
        } else {
            // Without arguments there is no note to edit, so the OK button is hidden and the form
            // cannot be confirmed.
            textViewDate.setText(context.getString(R.string.date_error));
            appCompatButtonOk.setVisibility(View.GONE);
        }
    }

    /**
     * This restores the full client list to the adapter and re-shows the controls that the search
     * results hide.
     */
    private void resetLiveSearch(){
        clientToNoteAdapter.setClients(clients);
        recyclerViewClients.setVisibility(View.GONE);
        appCompatButtonOk.setVisibility(View.VISIBLE);
        textViewPersonalEvent.setVisibility(View.VISIBLE);
        linearLayoutCompatServiceTime.setVisibility(View.VISIBLE);
    }

    /**
     * The name and phone text are cleared, but the client comment only loses visibility and keeps
     * its text.
     */
    private void hideEdit(){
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

    private void selectClient(int clientId){
        // An existing client is being chosen, so no new client will be created.
        newClient = false;
        selectedClientId = clientId;
        constraintLayoutClient.setVisibility(View.VISIBLE);
        relativeLayoutNoteComment.setVisibility(View.VISIBLE);
        relativeLayoutService.setVisibility(View.VISIBLE);
        textViewAddFinance.setVisibility(View.VISIBLE);

        Client client;

        // Any missing model falls back to the SQLite lookup. The result and its client group must
        // be non-null, because both are dereferenced below.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null) {
                    client = MigratedHelper.getClientToNote(
                            clientId,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups()
                    );
                } else {
                    client = SQLiteHelper.getInstance(context).getClientToNote(clientId);
                }
            } else {
                client = SQLiteHelper.getInstance(context).getClientToNote(clientId);
            }
        } else {
            client = SQLiteHelper.getInstance(context).getClientToNote(clientId);
        }

        selectedClientName = client.getName();
        textViewClientName.setText(client.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));

        if (client.getComment().length() > 0){
            textViewClientComment.setVisibility(View.VISIBLE);
            textViewClientComment.setText(client.getComment());
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        clientFirestoreId = client.getFirestoreId();

        // A client with a Firestore id gets its photo asynchronously. The local thumbnail path is
        // used only when the Firestore record has no token.
        if (client.getFirestoreId().length() > 0){
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            getFirestoreClient(
                    clientFirestoreId,
                    client
            );
        } else {
            if (client.getThumbnailPath().length() > 0) {
                Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F"
                        + client.getThumbnailPath()).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }
    }

    /**
     * The callbacks run after the request completes, possibly after the dialog has closed. They
     * use the context field captured at setup. A missing document and a failed request each show a
     * long toast.
     */
    private void getFirestoreClient(String firestoreId, Client client){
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
                                String token = firestoreClient.getThumbnailToken();
                                // A null token would throw here, so FirestoreClient must supply an
                                // empty string when there is none.
                                if (token.length() > 0) {
                                    String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-thumbnail%2F"
                                            + firestoreClient.getId()
                                            + "?alt=media&token="
                                            + token;
                                    Picasso.get().load(url).into(imageFilterViewClientPhoto);
                                } else if (client.getThumbnailPath().length() > 0) {
                                    Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F"
                                            + client.getThumbnailPath()).into(imageFilterViewClientPhoto);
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
     * This returns the form to the empty-seat state. Every piece of client-specific state set by
     * selectClient or later, including services and finance amounts, is cleared so that nothing
     * carries over to the next selection.
     */
    private void removeClient(){
        constraintLayoutClient.setVisibility(View.GONE);
        appCompatEditTextName.setVisibility(View.VISIBLE);
        imageFilterViewAddFromClients.setVisibility(View.VISIBLE);
        textViewAddFinance.setVisibility(View.GONE);
        appCompatEditTextNoteComment.setText("");
        relativeLayoutNoteComment.setVisibility(View.GONE);
        selectedClientId = 0;
        clientFirestoreId = "";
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
        selectedClientName = "";
    }

    /**
     * The keyboard is hidden before focus is dropped, and the services suggestion list is closed
     * along with it.
     */
    private void clearFocusEditText(){
        Utils.hideKeyboard(context, view);
        appCompatEditTextName.clearFocus();
        appCompatEditTextPhoneNumber.clearFocus();
        appCompatEditTextClientComment.clearFocus();
        appCompatEditTextNoteComment.clearFocus();
        appCompatEditTextService.clearFocus();
        recyclerViewServices.setVisibility(View.GONE);
    }


    /**
     * Builds and shows the client card for clientId. The edit dialogs opened from it write to
     * Firestore when the master is migrated and to SQLite otherwise.
     */
    private void startAlertDialogClientMini(int clientId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View mView = getLayoutInflater().inflate(R.layout.dialog_client_mini, null);
        ConstraintLayout constraintLayoutClientPhotoBackground = mView.findViewById(R.id.constraintLayoutClientPhotoBackground);
        ConstraintLayout constraintLayoutClientHeader = mView.findViewById(R.id.constraintLayoutClientHeader);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = mView.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = mView.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = mView.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSms = mView.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = mView.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = mView.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = mView.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = mView.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = mView.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = mView.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = mView.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = mView.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = mView.findViewById(R.id.textViewClientComment);
        TextView textViewEditContacts = mView.findViewById(R.id.textViewEditContacts);
        TextView textViewPayedForServices = mView.findViewById(R.id.textViewPayedForServices);
        TextView textViewTips = mView.findViewById(R.id.textViewTips);
        AppCompatButton appCompatButtonOk = mView.findViewById(R.id.appCompatButtonOk);



        ClientProfile clientProfile;

        // The profile comes from the cached migrated models only when the master is migrated and
        // both the clients and notes models are loaded. In every other case, including a null
        // master model, it is read from SQLite.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null && mNotesModel != null) {
                    clientProfile = MigratedHelper.getClientProfile(clientId,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups(),
                            mNotesModel.getMonthNotesMigrated());
                } else {
                    clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
                }
            } else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
            }
        } else {
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        }


        textViewClientName.setText(clientProfile.getClient().getName());
        textViewClientGroup.setText(Utils.getClientGroupName(clientProfile.getClient().getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(clientProfile.getClient().getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(clientProfile.getClient().getClientGroup().getColor())));
        // The comment is hidden rather than left blank when empty. This relies on getComment never
        // returning null.
        if (clientProfile.getClient().getComment().length() > 0) {
            textViewClientComment.setText(clientProfile.getClient().getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }
        // Paid total and tips are shown with the currency symbol and thousands formatting. The
        // currency defaults to USD.
        textViewPayedForServices.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(clientProfile.getPayed()));
        textViewTips.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(clientProfile.getTips()));

        // A non-empty Firestore id marks a client with an online account. The online badge is
        // shown and the photo is resolved from that account before falling back to the locally
        // stored thumbnail path.
        if (clientFirestoreId.length() > 0) {

            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            // This lookup is asynchronous. The card is already shown, and the photo appears when
            // the request returns.
            firebaseFirestore.collection("clients").document(clientFirestoreId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()) {
                                FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");
                                    // An online client's own thumbnail token takes precedence. The
                                    // personal thumbnail path is used only when the token is
                                    // empty.
                                    if (firestoreClient.getThumbnailToken().length() > 0) {
                                        String imgUri = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-thumbnail%2F"
                                                + firestoreClient.getId()
                                                + "?alt=media&token="
                                                + firestoreClient.getThumbnailToken();
                                        Picasso.get().load(imgUri).into(imageFilterViewClientPhoto);
                                    } else if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                                        Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
                                    }
                                } else {
                                    Log.d("FS", "getFirestoreClient is null");
                                    // A missing or unreadable online client only produces a toast.
                                    // The rest of the card stays usable.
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
                        public void onFailure(Exception e) {
                            Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                            Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                        }
                    });

        } else {

            // Without an online account only the personal thumbnail is tried. With an empty path
            // the layout's default image stays.
            if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);

        }
        // With no phone number the phone, SMS, WhatsApp and Viber icons are dimmed. Telegram stays
        // bright if a Telegram name exists, because it can be reached either way. Dimming only
        // changes alpha; the click listeners are still attached.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2f);
            imageFilterViewSms.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewViber.setAlpha(0.2f);
            if (clientProfile.getClient().getTelegram().length() == 0) {
                imageFilterViewTelegram.setAlpha(0.2f);
            } else {
                imageFilterViewTelegram.setAlpha(1.0f);
            }
        } else {
            imageFilterViewPhone.setAlpha(1.0f);
            imageFilterViewSms.setAlpha(1.0f);
            imageFilterViewWhatsApp.setAlpha(1.0f);
            imageFilterViewViber.setAlpha(1.0f);
            imageFilterViewTelegram.setAlpha(1.0f);
        }
        // Each social icon is dimmed independently when its own handle is empty.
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




        alertDialogBuilder.setView(mView);

        alertDialogClientMini = alertDialogBuilder.create();
        // The window background is made transparent so only the inflated layout's own background
        // is drawn.
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();



        // start AlertDialogClientNameCommentGroup
        constraintLayoutClientHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce: a second tap inside 250 ms of the last accepted tap on any control is
                // dropped, so a double tap cannot open two edit dialogs.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                View mView = getLayoutInflater().inflate(R.layout.dialog_edit_client_name_comment_group, null);
                AppCompatEditText appCompatEditTextName = mView.findViewById(R.id.appCompatEditTextName);
                AppCompatEditText appCompatEditTextClientComment = mView.findViewById(R.id.appCompatEditTextClientComment);
                AppCompatSpinner appCompatSpinnerClientGroup = mView.findViewById(R.id.appCompatSpinnerClientGroup);
                AppCompatButton appCompatButtonOk = mView.findViewById(R.id.appCompatButtonOk);

                appCompatEditTextName.setText(clientProfile.getClient().getName());
                appCompatEditTextClientComment.setText(clientProfile.getClient().getComment());
                // The group starts as the client's current group. The spinner listener overwrites
                // it when the selection is applied, so an unchanged spinner saves the same group.
                selectedClientGroupId = clientProfile.getClient().getGroupId();
                alertDialogBuilder.setView(mView);
                alertDialogClientNameCommentGroup = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogClientNameCommentGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientNameCommentGroup.show();


                // The group list stays empty when the master model is null. The spinner is then
                // built with no entries and position 0.
                List<ClientGroup> clientGroups = new ArrayList<>();
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated() && mClientsModel != null) {
                        clientGroups = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
                    } else {
                        clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                    }
                }

                // appCompatSpinnerClientGroup selection
                SpinnerClientGroup[] spinnerClientGroups = new SpinnerClientGroup[clientGroups.size()];
                int spinnerSelectedPosition = 0;
                for (int i = 0; i < clientGroups.size(); i++) {
                    spinnerClientGroups[i] = new SpinnerClientGroup();
                    spinnerClientGroups[i].setId(clientGroups.get(i).getId());
                    spinnerClientGroups[i].setName(clientGroups.get(i).getName());
                    spinnerClientGroups[i].setColor(clientGroups.get(i).getColor());
                    // The spinner opens on the client's current group. If that id is not in the
                    // list, position 0 is used.
                    if (selectedClientGroupId == clientGroups.get(i).getId()) {
                        spinnerSelectedPosition = i;
                    }
                }

                appCompatSpinnerClientGroup.setAdapter(new SpinnerClientGroupAdapter(context, android.R.layout.simple_spinner_dropdown_item, spinnerClientGroups));
                appCompatSpinnerClientGroup.setSelection(spinnerSelectedPosition);

                // Changing the group is allowed only with an active subscription. Otherwise the
                // spinner is disabled and the client keeps its current group on save.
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
                        // Position i indexes the same array the adapter was built from, so it maps
                        // directly to a group id.
                        selectedClientGroupId = spinnerClientGroups[i].getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // DO nothing
                    }
                });



                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The save button uses a 200 ms window, shorter than the 250 ms used to
                        // open dialogs. Because the timestamp is shared, a save tapped within 200
                        // ms of opening this dialog is ignored.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        // An empty or whitespace-only name leaves the dialog open and saves
                        // nothing. A blank comment is stored as an empty string.
                        if (appCompatEditTextName.getText() != null) {
                            if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                                String clientName = appCompatEditTextName.getText().toString().trim();
                                String clientComment = "";
                                if (appCompatEditTextClientComment.getText() != null) {
                                    if (appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                        clientComment = appCompatEditTextClientComment.getText().toString().trim();
                                    }
                                }
                                // Final copies are needed because the transaction and listeners
                                // are anonymous classes that capture them.
                                final String finalClientComment = clientComment;
                                if (mMasterModel != null) {
                                    if (mMasterModel.isDbMigrated()) {
                                        // The loading indicator is shown only for the Firestore
                                        // round trip. Both the success and failure listeners hide
                                        // it again.
                                        showLoading();

                                        // All clients of a master live in the array field
                                        // "clients" of the single document
                                        // masters/{id}/database/clients.
                                        final DocumentReference documentReference = firebaseFirestore
                                                .collection("masters")
                                                .document(mMasterModel.getId())
                                                .collection("database")
                                                .document("clients");
                                        // Reading inside the transaction means the array values
                                        // removed below are the ones stored at commit time. A
                                        // concurrent change forces Firestore to retry the
                                        // function.
                                        firebaseFirestore.runTransaction(new Transaction.Function<Integer>() {
                                            @Override
                                            public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                                                // If the clients document is missing or no entry has
                                                // this id, no update is queued. The transaction
                                                // still completes, so the success listener closes
                                                // both dialogs as if the edit had been saved.
                                                ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                                int replaced = 0;
                                                if (clientsMigrated != null) {

                                                    List<ClientMigrated> clientMigratedList = clientsMigrated.getClients();
                                                    for (int i = 0; i < clientMigratedList.size(); i++) {
                                                        if (clientMigratedList.get(i).getA() == clientId) {
                                                            ClientMigrated clientMigrated = clientMigratedList.get(i);
                                                            // The replacement is built field by field. Only B, D
                                                            // and F take the edited values (group id, trimmed
                                                            // name, comment). Every other field is copied from
                                                            // the stored entry, so the two entries differ only
                                                            // in what this dialog edits.
                                                            ClientMigrated clientEdited = new ClientMigrated();
                                                            clientEdited.setA(clientMigratedList.get(i).getA());
                                                            clientEdited.setB(selectedClientGroupId);
                                                            clientEdited.setC(clientMigratedList.get(i).getC());
                                                            clientEdited.setD(clientName);
                                                            clientEdited.setE(clientMigratedList.get(i).getE());
                                                            clientEdited.setF(finalClientComment);
                                                            clientEdited.setG(clientMigratedList.get(i).getG());
                                                            clientEdited.setH(clientMigratedList.get(i).getH());
                                                            clientEdited.setI(clientMigratedList.get(i).getI());
                                                            clientEdited.setJ(clientMigratedList.get(i).getJ());
                                                            clientEdited.setK(clientMigratedList.get(i).getK());
                                                            clientEdited.setL(clientMigratedList.get(i).getL());
                                                            clientEdited.setM(clientMigratedList.get(i).isM());

                                                            // Firestore's arrayRemove matches whole element
                                                            // values, so the entry read in this transaction is
                                                            // passed back unchanged to delete exactly the stored
                                                            // element. Removing before adding matters: if
                                                            // nothing was edited, the union puts back the
                                                            // element the remove just dropped. In the other
                                                            // order, the union of an identical element would do
                                                            // nothing and the remove would then delete the
                                                            // client.
                                                            transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigrated));
                                                            // arrayUnion appends the edited copy at the end of
                                                            // the array, so a client changes position in the
                                                            // stored list after every edit. Code that reads this
                                                            // list must not rely on its order.
                                                            transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientEdited));
                                                            replaced++;
                                                        }
                                                    }

                                                }
                                                // Success
                                                return replaced;
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                                            @Override
                                            public void onSuccess(Integer replaced) {
                                                Log.d("FS", "Transaction success!");
                                                // The local counters track Firestore usage per
                                                // matching entry: one read for the transaction's get
                                                // and two writes for the remove and union updates.
                                                // For example, reads 10 and writes 20 become 11 and
                                                // 22. They are counted here, once per commit.
                                                int statCount = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statCount + replaced).apply();
                                                statCount = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", statCount + 2 * replaced).apply();
                                                // Migrated path: both dialogs close and the change
                                                // is only flagged. The mini card is not reopened
                                                // here, unlike the SQLite path below.
                                                hideLoading();
                                                alertDialogClientNameCommentGroup.dismiss();
                                                alertDialogClientMini.dismiss();
                                                clientChanged = true;
                                            }
                                        })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        // On failure the edit dialog stays open with the
                                                        // typed values, so the user can retry.
                                                        Log.d("FS", "Transaction failure.", e);
                                                        hideLoading();
                                                        Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();

                                                    }
                                                });
                                    } else {
                                        // SQLite path: on success the mini card is reopened from
                                        // scratch, so it reloads the profile and shows the new
                                        // name, comment and group.
                                        if (SQLiteHelper.getInstance(context).editClientNameCommentGroup(sqLiteDatabase, clientId, clientName, finalClientComment, selectedClientGroupId)) {
                                            alertDialogClientNameCommentGroup.dismiss();
                                            alertDialogClientMini.dismiss();
                                            selectClient(clientId);
                                            startAlertDialogClientMini(clientId);
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }


                            }
                        }
                    }
                });

            }
        });
        // end AlertDialogClientNameCommentGroup

        // start AlertDialogAppointmentsHistory
        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // The salon history variant is used only for a migrated master with a non-empty
                // salon id. A null master model makes the tap do nothing.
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
        // end AlertDialogAppointmentsHistory
        // start phoneCall
        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.phoneCall(clientProfile.getClient().getPhoneNumber(), context);
            }
        });
        // end phoneCall

        // start imageFilterViewSms
        imageFilterViewSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startSMS(clientProfile.getClient().getPhoneNumber(), context);
            }
        });
        // end imageFilterViewSms

        // start imageFilterViewWhatsApp
        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // The stored preference picks which WhatsApp message template is used. It defaults
                // to false when unset.
                boolean whatsAppRemindersTemplate = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(clientProfile.getClient().getPhoneNumber(), context, whatsAppRemindersTemplate);
            }
        });
        // end imageFilterViewWhatsApp

        // start imageFilterViewViber
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Viber and the social launchers get an empty message text, so they only open the
                // chat or profile.
                Utils.startViber(clientProfile.getClient().getPhoneNumber(), "", context);
            }
        });
        // end imageFilterViewViber

        // start imageFilterViewTelegram
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Telegram receives both the phone number and the handle, matching the icon
                // staying active when either one is set.
                Utils.startTelegram(clientProfile.getClient().getPhoneNumber(), clientProfile.getClient().getTelegram(), "", context);
            }
        });
        // end imageFilterViewTelegram

        // start imageFilterViewFacebook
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
        // end imageFilterViewFacebook

        // start imageFilterViewInstagram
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
        // end imageFilterViewInstagram

        // start alertDialogEditClientContacts
        textViewEditContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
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

                alertDialogBuilder.setView(mView);
                alertDialogClientContacts = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogClientContacts.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientContacts.show();

                // Only the phone number is editable without an active subscription. The other
                // three fields are disabled but still prefilled, so their current values are saved
                // back unchanged.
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
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        // Every field must have a non-null Editable before anything is saved.
                        if (appCompatEditTextPhoneNumber.getText() != null &&
                                appCompatEditTextTelegram.getText() != null &&
                                appCompatEditTextFacebook.getText() != null &&
                                appCompatEditTextInstagram.getText() != null) {

                            // phone number without quotes, dashes and spaces
                            String phoneNumber = "";
                            if (appCompatEditTextPhoneNumber.getText() != null) {
                                if (appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                                    phoneNumber =
                                            appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "")
                                                    .replace("-", "").replace(" ", "");
                                }
                            }
                            // telegram nickname format
                            String telegram = "";
                            // Other handles are only trimmed and stripped of apostrophes. Blank
                            // input clears the stored value.
                            if (appCompatEditTextTelegram.getText().toString().trim().length() > 0) {
                                telegram = appCompatEditTextTelegram.getText().toString().trim().replace("'", "");
                            }
                            // facebook profile link
                            String facebook = "";
                            if (appCompatEditTextFacebook.getText().toString().trim().length() > 0) {
                                facebook = appCompatEditTextFacebook.getText().toString().trim().replace("'", "");
                            }
                            // instagram profile nickname
                            String instagram = "";
                            if (appCompatEditTextInstagram.getText().toString().trim().length() > 0) {
                                instagram = appCompatEditTextInstagram.getText().toString().trim().replace("'", "");
                            }

                            // Final copies let the transaction function and listeners capture the
                            // cleaned values.
                            final String finalInstagram = instagram;
                            final String finalFacebook = facebook;
                            final String finalTelegram = telegram;
                            final String finalPhoneNumber = phoneNumber;
                            if (mMasterModel != null) {
                                if (mMasterModel.isDbMigrated()) {
                                    showLoading();

                                    // Same single clients document as the name edit.
                                    final DocumentReference documentReference = firebaseFirestore
                                            .collection("masters")
                                            .document(mMasterModel.getId())
                                            .collection("database")
                                            .document("clients");

                                    firebaseFirestore.runTransaction(new Transaction.Function<Integer>() {
                                        @Override
                                        public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                                            ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                            int replaced = 0;
                                            if (clientsMigrated != null) {

                                                List<ClientMigrated> clientMigratedList = clientsMigrated.getClients();
                                                for (int i = 0; i < clientMigratedList.size(); i++) {
                                                    if (clientMigratedList.get(i).getA() == clientId) {
                                                        ClientMigrated clientMigrated = clientMigratedList.get(i);
                                                        ClientMigrated clientEdited = new ClientMigrated();
                                                        clientEdited.setA(clientMigratedList.get(i).getA());
                                                        clientEdited.setB(clientMigratedList.get(i).getB());
                                                        clientEdited.setC(clientMigratedList.get(i).getC());
                                                        clientEdited.setD(clientMigratedList.get(i).getD());
                                                        clientEdited.setE(finalPhoneNumber);
                                                        clientEdited.setF(clientMigratedList.get(i).getF());
                                                        clientEdited.setG(finalInstagram);
                                                        clientEdited.setH(finalFacebook);
                                                        clientEdited.setI(finalTelegram);
                                                        clientEdited.setJ(clientMigratedList.get(i).getJ());
                                                        clientEdited.setK(clientMigratedList.get(i).getK());
                                                        clientEdited.setL(clientMigratedList.get(i).getL());
                                                        clientEdited.setM(clientMigratedList.get(i).isM());

                                                        // Same remove-then-union replacement as the name
                                                        // edit. The stored element must be removed by its
                                                        // exact value before the edited copy is appended.
                                                        transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigrated));
                                                        transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientEdited));
                                                        replaced++;
                                                    }
                                                }

                                            }
                                            // Success
                                            return replaced;
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                                        @Override
                                        public void onSuccess(Integer replaced) {
                                            Log.d("FS", "Transaction success!");
                                            hideLoading();
                                            int statCount = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statCount + replaced).apply();
                                            statCount = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", statCount + 2 * replaced).apply();
                                            // Both dialogs close and the change is flagged. The
                                            // card is not rebuilt on this path.
                                            alertDialogClientContacts.dismiss();
                                            alertDialogClientMini.dismiss();
                                            clientChanged = true;
                                        }
                                    })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    Log.d("FS", "Transaction failure.", e);
                                                    hideLoading();
                                                    Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();

                                                }
                                            });

                                } else {
                                    if (SQLiteHelper.getInstance(context).editClientContacts(sqLiteDatabase, clientId, finalPhoneNumber, finalTelegram, finalFacebook, finalInstagram)) {
                                        alertDialogClientContacts.dismiss();
                                        alertDialogClientMini.dismiss();
                                        // The card is rebuilt after a local edit so the dimmed or
                                        // active contact icons match the new contacts.
                                        startAlertDialogClientMini(clientId);
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                    }
                                }

                            }
                        }
                    }
                });
            }
        });
        // end alertDialogEditClientContacts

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
     * Shows the appointment history of selectedClientId in its own dialog. Taps on photos,
     * comments, the remind link and OK all share the timeButtonClick debounce with the rest of
     * this fragment, so a tap on one control within 200 ms of another is ignored.
     */
    private void startAlertDialogAppointmentsHistory() {
        AlertDialog.Builder alertDialogBuilderAppointmentsMini = new AlertDialog.Builder(context);
        View viewAppointmentsMini = getLayoutInflater().inflate(R.layout.dialog_appointments_mini, null);

        TextView textViewNoAppointments = viewAppointmentsMini.findViewById(R.id.textViewNoAppointments);
        TextView textViewRemindAboutAllAppointments = viewAppointmentsMini.findViewById(R.id.textViewRemindAboutAllAppointments);
        RecyclerView recyclerViewAppointments = viewAppointmentsMini.findViewById(R.id.recyclerViewAppointments);
        // This local button shadows the appCompatButtonOk field; only the history dialog's button
        // is wired here.
        AppCompatButton appCompatButtonOk = viewAppointmentsMini.findViewById(R.id.appCompatButtonOk);

        List<Appointment> appointments = new ArrayList<>();
        // With no master model the list stays empty, so the dialog shows the "no appointments"
        // text.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                // A migrated database whose notes, photos or services model is not yet set falls
                // back to the SQLite history.
                if (mNotesModel != null && mPhotosModel != null && mServicesModel != null) {
                    appointments = MigratedHelper.getAppointmentsHistory(selectedClientId,
                            mNotesModel.getMonthNotesMigrated(),
                            mPhotosModel.getPhotosMigrated().getPhotos(),
                            mServicesModel.getServicesMigrated().getSelectedServices(),
                            mServicesModel.getServicesMigrated().getServices());
                } else {
                    appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(selectedClientId);
                }
            } else {
                appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(selectedClientId);
            }
        }

        // Newest appointments first
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                // Arguments are swapped to get descending order. Long.compare avoids the overflow
                // that subtracting timestamps could cause.
                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
            }
        });

        if (appointments.size() == 0) {
            textViewNoAppointments.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the remind link's space in the layout.
            textViewRemindAboutAllAppointments.setVisibility(View.INVISIBLE);
        } else {
            textViewNoAppointments.setVisibility(View.GONE);
            textViewRemindAboutAllAppointments.setVisibility(View.VISIBLE);
        }

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        AppointmentAdapter appointmentsAdapter = new AppointmentAdapter(appointments, currency);
        recyclerViewAppointments.setAdapter(appointmentsAdapter);

        alertDialogBuilderAppointmentsMini.setView(viewAppointmentsMini);
        alertDialogAppointmentsMini = alertDialogBuilderAppointmentsMini.create();
        // A transparent window lets the layout's own background show. requireNonNull throws if the
        // dialog has no window.
        Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAppointmentsMini.show();

        appointmentsAdapter.setOnPhotoAppointmentsHistoryClickListener(new AppointmentAdapter.OnPhotoAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoAppointmentsHistoryClick(List<Photo> appointmentPhotos) {
                // Ignore repeated taps within 200 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Always opens the photo viewer at the first photo.
                startAlertPhoto(0, appointmentPhotos);
            }
        });

        appointmentsAdapter.setOnCommentAppointmentsHistoryClickListener(new AppointmentAdapter.OnCommentAppointmentsHistoryClickListener() {
            @Override
            public void onCommentAppointmentsHistoryClickListener(String appointmentComment) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        // Comments are readable only with an active subscription.
                        if (mMasterModel.isSubsActive()) {
                            AlertDialog.Builder alertDialogBuilderComment = new AlertDialog.Builder(context);
                            View viewAlertDialogComment = getLayoutInflater().inflate(R.layout.dialog_comment, null);

                            TextView textViewComment = viewAlertDialogComment.findViewById(R.id.textViewComment);

                            textViewComment.setText(appointmentComment);

                            alertDialogBuilderComment.setView(viewAlertDialogComment);

                            alertDialogComment = alertDialogBuilderComment.create();
                            Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                            alertDialogComment.show();

                        } else {
                            // Without a subscription, both mini dialogs are closed and the
                            // navigation flag is set before the reload model is published.
                            // setReloadModel records that it was published, then the fragment
                            // itself is dismissed.
                            alertDialogAppointmentsMini.dismiss();
                            alertDialogClientMini.dismiss();
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                        }
                    } else {
                        // A loading or absent master model only shows a toast; nothing is opened.
                        Toast.makeText(context,
                                context.getString(R.string.toast_profile_is_loading),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // The anonymous listener needs an effectively final reference, and appointments is
        // reassigned above. This holds the same sorted list that the adapter shows.
        List<Appointment> finalAppointments = appointments;
        textViewRemindAboutAllAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            // Reminders go to every appointment in the list, not only the visible
                            // ones.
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
                        Toast.makeText(context,
                                context.getString(R.string.toast_profile_is_loading),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Closes only the history dialog; the client dialog beneath stays open.
                alertDialogAppointmentsMini.dismiss();
            }
        });
    }

    // Builds the saloon appointments history dialog, loading missing notes, services and photos from Firestore first.
    private void startAlertDialogAppointmentsHistorySaloon() {

        AlertDialog.Builder built = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);

        TextView textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);

        RecyclerView recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
        // This local button belongs to the inflated history layout and is the one wired at the end
        // of this method. It shadows the field of the same name.
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        SaloonAppointmentAdapter appointmentAdapter = new SaloonAppointmentAdapter(currency);
        recyclerViewAppointments.setAdapter(appointmentAdapter);

        // Completeness is judged by list sizes only, not by matching ids. Each cached list must
        // hold at least as many entries as there are saloon masters. Example: 3 masters with 3
        // notes, 3 services and 3 photos entries builds the history from cache with no Firestore
        // query.
        if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size() && mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
            // Builds the history for selectedClientId and this master's id from the cached notes,
            // services and photos.
            List<SaloonAppointment> sList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
            sList.sort(new Comparator<SaloonAppointment>() {
                @Override
                public int compare(SaloonAppointment saloonAppointment, SaloonAppointment t1) {
                    // Compares the second argument's timestamp with the first's, which sorts
                    // newest first. Example: timestamps 100, 300, 200 become 300, 200, 100.
                    return Long.compare(t1.getTimestamp(), saloonAppointment.getTimestamp());
                }
            });
            // With no appointments for the client, the placeholder text replaces the list.
            if (sList.size() == 0) {
                textViewNoAppointments.setVisibility(View.VISIBLE);
                recyclerViewAppointments.setVisibility(View.GONE);
            } else {
                textViewNoAppointments.setVisibility(View.GONE);
                recyclerViewAppointments.setVisibility(View.VISIBLE);
            }
            appointmentAdapter.setAppointments(sList);
        } else {

            // Masters that have no cached notes entry yet. Only these are queried, so entries
            // already in the cache are never fetched twice.
            List<String> mastersIds = new ArrayList<>();

            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {

                // The flag becomes true once a cached notes entry with this master's id is found.
                // Only masters left at false go into mastersIds for the query.
                boolean emptyNotes = false;

                for (int k = 0; k < mSaloonMastersEntityModel.getMonthNotes().size(); k++) {

                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(k).getMasterId())) {

                        emptyNotes = true;

                    }
                }

                // Only masters with no matching notes entry are added.
                if (!emptyNotes) {

                    mastersIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());

                }

            }

            if (mastersIds.size() > 0) {

                // The query itself counts as one read. Returned documents are added to this in the
                // query's completion listener.
                reads = 1;

                // Searches every collection named "notes" at any depth, limited to the masters
                // without cached notes. Firestore limits how many values a whereIn filter accepts,
                // so a large mastersIds list affects this query.
                firebaseFirestore.collectionGroup("notes").whereIn("masterId", mastersIds).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {

                        if (task.isSuccessful()) {

                            // An empty result still gives each requested master an entry.
                            if (task.getResult() != null) {

                                int reads = 0;
                                List<SaloonMasterNotes> listMasterMonthNotes = new ArrayList<>();
                                List<MonthNotesMigrated> monthNotesList = new ArrayList<>();
                                for (QueryDocumentSnapshot document : task.getResult()) {

                                    MonthNotesMigrated mMonthNotes = document.toObject(MonthNotesMigrated.class);

                                    // Documents without a master id or notes are skipped but still
                                    // counted as reads. The later getMasterId().equals call, which
                                    // groups the notes by master, relies on this check to avoid a
                                    // null master id.
                                    if (mMonthNotes.getMasterId() != null && mMonthNotes.getNotes() != null) {
                                        monthNotesList.add(mMonthNotes);
                                    }

                                    reads++;
                                }

                                // Adds one notes entry for every requested master, even when no
                                // document matched and tMonthNotes stays empty. That lets the
                                // notes size check at the top of this method pass next time without
                                // querying those masters again. masterName stays empty if the id is
                                // no longer in the saloon list.
                                for (int k = 0; k < mastersIds.size(); k++) {

                                    String masterName = "";

                                    for (int p = 0; p < mSaloonMastersModel.getSaloonMasters().size(); p++) {

                                        if (mSaloonMastersModel.getSaloonMasters().get(p).getId().equals(mastersIds.get(k))) {

                                            masterName = mSaloonMastersModel.getSaloonMasters().get(p).getName();

                                        }

                                    }

                                    List<MonthNotesMigrated> tMonthNotes = new ArrayList<>();

                                    for (int m = 0; m < monthNotesList.size(); m++) {

                                        // Groups the fetched notes by master so that each
                                        // SaloonMasterNotes entry holds only that master's months.
                                        if (monthNotesList.get(m).getMasterId().equals(mastersIds.get(k))) {

                                            tMonthNotes.add(monthNotesList.get(m));

                                        }

                                    }

                                    listMasterMonthNotes.add(new SaloonMasterNotes(mastersIds.get(k), masterName, tMonthNotes));

                                }

                                // Appends the new entries to the cached notes list and writes the
                                // model back through sharedSaloonMastersEntity, so later opens can
                                // take the cached path.
                                List<SaloonMasterNotes> mList = mSaloonMastersEntityModel.getMonthNotes();
                                mList.addAll(listMasterMonthNotes);

                                mSaloonMastersEntityModel.setMonthNotes(mList);

                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                // The field was set to 1 before the query, so the total is one for
                                // the query plus one per returned document. Example: 4 documents give
                                // 5, and a stored value of 10 becomes 15.
                                NoteEmptyDialogFragment.this.reads = NoteEmptyDialogFragment.this.reads + reads;
                                int readsFromSP = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", NoteEmptyDialogFragment.this.reads + readsFromSP).apply();

                                // Notes now have an entry for every queried master, so only
                                // services and photos still decide whether Firestore is asked
                                // again.
                                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                                    List<SaloonAppointment> sList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                    sList.sort(new Comparator<SaloonAppointment>() {
                                        @Override
                                        public int compare(SaloonAppointment saloonAppointment, SaloonAppointment t1) {
                                            return Long.compare(t1.getTimestamp(), saloonAppointment.getTimestamp());
                                        }
                                    });

                                    if (sList.size() == 0) {
                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                        recyclerViewAppointments.setVisibility(View.GONE);
                                    } else {
                                        textViewNoAppointments.setVisibility(View.GONE);
                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                    }
                                    appointmentAdapter.setAppointments(sList);

                                } else {

                                    // Collects the masters that have no cached services entry. The
                                    // photos cache is not checked here; the same query fetches
                                    // photos for those masters.
                                    List<String> mastersIdsS = new ArrayList<>();

                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {

                                        boolean emptyServices = false;

                                        for (int k = 0; k < mSaloonMastersEntityModel.getServices().size(); k++) {

                                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(k).getMasterId())) {

                                                emptyServices = true;

                                            }
                                        }

                                        if (!emptyServices) {

                                            mastersIdsS.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());

                                        }

                                    }

                                    // A single query fetches both kinds of document. They are told
                                    // apart by their "type" field.
                                    List<String> tFilters = new ArrayList<>();
                                    tFilters.add("services");
                                    tFilters.add("photos");
                                    // Resets the counter to 1 for the second query alone. The
                                    // notes total was already written to preferences above, so
                                    // carrying it forward would add those reads a second time.
                                    NoteEmptyDialogFragment.this.reads = 1;

                                    // The results are merged into the cache, and the list is
                                    // rebuilt inside the dialog already on screen.
                                    if (mastersIdsS.isEmpty()) appointmentAdapter.showHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                                    else firebaseFirestore.collectionGroup("database").whereIn("masterId", mastersIdsS).whereIn("type", tFilters).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(Task<QuerySnapshot> task) {

                                            if (task.isSuccessful()) {

                                                if (!task.getResult().isEmpty()) {

                                                    List<SaloonMasterServices> listMasterServices = new ArrayList<>();
                                                    List<SaloonMasterPhotos> listMasterPhotos = new ArrayList<>();
                                                    int reads = 0;
                                                    for (QueryDocumentSnapshot document : task.getResult()) {

                                                        // Documents with a missing or unrecognised type are
                                                        // ignored but still counted in reads.
                                                        String type = document.getString("type");

                                                        if (type != null) {

                                                            if (type.equals("services")) {

                                                                ServicesMigrated document1 = document.toObject(ServicesMigrated.class);

                                                                // A services document is used only when its master
                                                                // id, services and selected services are all
                                                                // present.
                                                                if (document1.getMasterId() != null && document1.getServices() != null && document1.getSelectedServices() != null) {

                                                                    String masterName = "";

                                                                    for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {

                                                                        if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(document1.getMasterId())) {

                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();

                                                                        }

                                                                    }

                                                                    // Services and photos entries are only added for
                                                                    // masters that returned a document. A master with
                                                                    // none stays missing, so the size check at the top of
                                                                    // this method fails again and the query repeats on the
                                                                    // next open.
                                                                    listMasterServices.add(new SaloonMasterServices(document1.getMasterId(), masterName, document1.getServices(), document1.getSelectedServices()));

                                                                }

                                                            } else if (type.equals("photos")) {

                                                                PhotosMigrated document1 = document.toObject(PhotosMigrated.class);

                                                                // A photos document is used only when its master id
                                                                // and photos are present.
                                                                if (document1.getMasterId() != null && document1.getPhotos() != null) {

                                                                    String masterName = "";

                                                                    for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {

                                                                        if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(document1.getMasterId())) {

                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();

                                                                        }

                                                                    }

                                                                    listMasterPhotos.add(new SaloonMasterPhotos(document1.getMasterId(), masterName, document1.getPhotos()));

                                                                }

                                                            }

                                                        }

                                                        reads++;

                                                    }

                                                    // Appends the fetched services and photos to the
                                                    // cached lists and stores the model, just as the
                                                    // notes step does above.
                                                    List<SaloonMasterServices> mListServices = mSaloonMastersEntityModel.getServices();
                                                    mListServices.addAll(listMasterServices);

                                                    mSaloonMastersEntityModel.setServices(mListServices);

                                                    List<SaloonMasterPhotos> mListPhotos = mSaloonMastersEntityModel.getPhotos();
                                                    mListPhotos.addAll(listMasterPhotos);

                                                    mSaloonMastersEntityModel.setPhotos(mListPhotos);

                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                    // The field was reset to 1 before this query, so the stored
                                                    // total grows by one plus the number of documents in
                                                    // this query.
                                                    NoteEmptyDialogFragment.this.reads = NoteEmptyDialogFragment.this.reads + reads;
                                                    int readsFromSP = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", NoteEmptyDialogFragment.this.reads + readsFromSP).apply();

                                                    // The history is rebuilt from the extended caches
                                                    // whether or not they now reach the master count.
                                                    List<SaloonAppointment> sList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                                    sList.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment saloonAppointment, SaloonAppointment t1) {
                                                            return Long.compare(t1.getTimestamp(), saloonAppointment.getTimestamp());
                                                        }
                                                    });

                                                    if (sList.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }
                                                    appointmentAdapter.setAppointments(sList);

                                                } else {

                                                    // A successful query that returns no documents also
                                                    // ends up here. Its exception is null, so only the
                                                    // toast is shown.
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

                // Every master already has a notes entry here, so only the services and photos
                // caches can be short.
                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                    List<SaloonAppointment> sList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                    sList.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment saloonAppointment, SaloonAppointment t1) {
                            return Long.compare(t1.getTimestamp(), saloonAppointment.getTimestamp());
                        }
                    });

                    if (sList.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                    } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                    }
                    appointmentAdapter.setAppointments(sList);

                } else {

                    // Same selection as after the notes query: only masters with no cached services
                    // entry are queried.
                    List<String> mastersIdsS = new ArrayList<>();

                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {

                        boolean emptyServices = false;

                        for (int k = 0; k < mSaloonMastersEntityModel.getServices().size(); k++) {

                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(k).getMasterId())) {

                                emptyServices = true;

                            }
                        }

                        if (!emptyServices) {

                            mastersIdsS.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());

                        }

                    }

                    List<String> tFilters = new ArrayList<>();
                    tFilters.add("services");
                    tFilters.add("photos");
                    // Counts the query itself as one read before the returned documents are added
                    // in its completion listener.
                    reads = 0;
                    reads++;

                    if (mastersIdsS.isEmpty()) appointmentAdapter.showHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                    else firebaseFirestore.collectionGroup("database").whereIn("masterId", mastersIdsS).whereIn("type", tFilters).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {

                            if (task.isSuccessful()) {

                                if (!task.getResult().isEmpty()) {

                                    List<SaloonMasterServices> listMasterServices = new ArrayList<>();
                                    List<SaloonMasterPhotos> listMasterPhotos = new ArrayList<>();
                                    int reads = 0;
                                    for (QueryDocumentSnapshot document : task.getResult()) {

                                        String type = document.getString("type");

                                        if (type != null) {

                                            if (type.equals("services")) {

                                                ServicesMigrated document1 = document.toObject(ServicesMigrated.class);

                                                if (document1.getMasterId() != null && document1.getServices() != null && document1.getSelectedServices() != null) {

                                                    String masterName = "";

                                                    for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {

                                                        if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(document1.getMasterId())) {

                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();

                                                        }

                                                    }

                                                    listMasterServices.add(new SaloonMasterServices(document1.getMasterId(), masterName, document1.getServices(), document1.getSelectedServices()));

                                                }

                                            } else if (type.equals("photos")) {

                                                PhotosMigrated document1 = document.toObject(PhotosMigrated.class);

                                                if (document1.getMasterId() != null && document1.getPhotos() != null) {

                                                    String masterName = "";

                                                    for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {

                                                        if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(document1.getMasterId())) {

                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();

                                                        }

                                                    }

                                                    listMasterPhotos.add(new SaloonMasterPhotos(document1.getMasterId(), masterName, document1.getPhotos()));

                                                }

                                            }

                                        }

                                        reads++;

                                    }

                                    // Stores the merged services and photos so the next open can
                                    // skip this query if the counts are reached.
                                    List<SaloonMasterServices> mListServices = mSaloonMastersEntityModel.getServices();
                                    mListServices.addAll(listMasterServices);

                                    mSaloonMastersEntityModel.setServices(mListServices);

                                    List<SaloonMasterPhotos> mListPhotos = mSaloonMastersEntityModel.getPhotos();
                                    mListPhotos.addAll(listMasterPhotos);

                                    mSaloonMastersEntityModel.setPhotos(mListPhotos);

                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                    NoteEmptyDialogFragment.this.reads = NoteEmptyDialogFragment.this.reads + reads;
                                    int readsFromSP = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", NoteEmptyDialogFragment.this.reads + readsFromSP).apply();

                                    List<SaloonAppointment> sList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                    sList.sort(new Comparator<SaloonAppointment>() {
                                        @Override
                                        public int compare(SaloonAppointment saloonAppointment, SaloonAppointment t1) {
                                            return Long.compare(t1.getTimestamp(), saloonAppointment.getTimestamp());
                                        }
                                    });

                                    if (sList.size() == 0) {
                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                        recyclerViewAppointments.setVisibility(View.GONE);
                                    } else {
                                        textViewNoAppointments.setVisibility(View.GONE);
                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                    }
                                    appointmentAdapter.setAppointments(sList);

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

        // The dialog is created and shown right away, before any query completes. The Firestore
        // callbacks later fill the adapter and toggle the views inside the dialog that is already
        // showing. The transparent window background leaves only the layout's own background
        // visible.
        built.setView(view);
        alertDialogAppointmentsMiniSaloon = built.create();
        Objects.requireNonNull(alertDialogAppointmentsMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAppointmentsMiniSaloon.show();

        // Each comment tap opens its own small dialog showing the comment text. The reference in
        // alertDialogCommentSaloon is replaced on every tap.
        appointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onCommentClick(String comment) {

                // The 200 ms window uses the shared timeButtonClick, so a tap on a comment, a
                // photo or the OK button blocks the other two for 200 ms. elapsedRealtime is
                // monotonic, so wall-clock changes do not affect the window.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder built = new AlertDialog.Builder(context);
                View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);

                TextView textViewComment = view.findViewById(R.id.textViewComment);

                textViewComment.setText(comment);

                built.setView(view);
                alertDialogCommentSaloon = built.create();
                Objects.requireNonNull(alertDialogCommentSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogCommentSaloon.show();

            }
        });

        // The photo handler receives the whole photo list of the tapped appointment.
        appointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoClick(List<Photo> photo) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertPhoto(0, photo);

            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Closes only the history dialog. Any comment dialog opened from it is kept in its
                // own field.
                alertDialogAppointmentsMiniSaloon.dismiss();

            }
        });

    }


    private void sendRemind(List<Appointment> appointments)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View remindDialog = getLayoutInflater().inflate(R.layout.dialog_remind_about_all_appointments, null);

        ImageFilterView imageFilterViewViber = remindDialog.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = remindDialog.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = remindDialog.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = remindDialog.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewWhatsApp = remindDialog.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewSMS = remindDialog.findViewById(R.id.imageFilterViewSMS);

        // If mMasterModel is null this freshly built profile is kept, and the contact checks below
        // rely on its client and contact strings being non-null.
        ClientProfile clientProfile = new ClientProfile();

        if (mMasterModel != null) {
            // Migrated data is read from the in-memory models only when both are present;
            // otherwise it falls back to SQLite, as for unmigrated data.
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null && mNotesModel != null) {
                    clientProfile = MigratedHelper.getClientProfile(selectedClientId, mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups(),
                            mNotesModel.getMonthNotesMigrated());
                }
                else {
                    clientProfile = SQLiteHelper.getInstance(context).getClientProfile(selectedClientId);
                }
            }
            else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(selectedClientId);
            }
        }

        // The click listeners can only capture effectively final locals, and clientProfile is
        // reassigned above.
        ClientProfile finalClientProfile = clientProfile;

        // Dim the channels the client has no contact for
        if (clientProfile.getClient().getPhoneNumber().length() == 0)
        {
            // Alpha is only a visual cue and the icons stay clickable, so each send path still has
            // to cope with an empty contact.
            imageFilterViewViber.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
        }
        else {
            imageFilterViewViber.setAlpha(1f);
            imageFilterViewWhatsApp.setAlpha(1f);
            imageFilterViewSMS.setAlpha(1f);
        }

        if (clientProfile.getClient().getTelegram().length() == 0) {
            imageFilterViewTelegram.setAlpha(0.2f);
        }
        else {
            imageFilterViewTelegram.setAlpha(1f);
        }

        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        }
        else {
            imageFilterViewFacebook.setAlpha(1f);
        }

        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        }
        else {
            imageFilterViewInstagram.setAlpha(1f);
        }

        // This value is in seconds, so appointment timestamps are compared in seconds too.
        long todayTimestamp = Utils.getStartOfDayFromTimestamp(System.currentTimeMillis() / 1000);

        // This sorts the caller's list in place, earliest first, so the caller must pass a mutable
        // list.
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                return Long.compare(o1.getTimestamp(), o2.getTimestamp());
            }
        });

        StringBuilder appointmentsStringBuilder = new StringBuilder();
        for (int i = 0; i < appointments.size(); i++)
        {
            // The comparison is strict and only the day start is subtracted. With day start T, an
            // appointment at T + 36000 (later today) is listed, while one at exactly T is not.
            if (appointments.get(i).getTimestamp() > todayTimestamp)
            {
                // Each line reads "<date> <on> <time>" and ends with a newline.
                appointmentsStringBuilder.append(Utils.getDateFromTimestamp(appointments.get(i).getTimestamp()));
                appointmentsStringBuilder.append(" ");
                appointmentsStringBuilder.append(context.getString(R.string.on));
                appointmentsStringBuilder.append(" ");
                appointmentsStringBuilder.append(appointments.get(i).getTime());
                appointmentsStringBuilder.append("\n");
            }
        }

        // This is empty when nothing is upcoming. Every channel checks it and shows a toast
        // instead of opening a chat.
        String appointmentsInFuture = appointmentsStringBuilder.toString();

        // The message is a header line followed by the upcoming appointments, including the
        // trailing newline of the last one.
        String reminderStringBuilder =
                context.getString(R.string.remind_you_about_all_your_appointments) + "\n" +
                        appointmentsInFuture;


        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore repeated taps within 200 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                    Utils.startViber(finalClientProfile.getClient().getPhoneNumber(), reminderStringBuilder, context);
                }
                else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (appointmentsInFuture.length() > 0) {
                    // Telegram receives both the phone number and the Telegram handle.
                    Utils.startTelegram(finalClientProfile.getClient().getPhoneNumber(), finalClientProfile.getClient().getTelegram(), reminderStringBuilder, context);
                }
                else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                }

            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (appointmentsInFuture.length() > 0) {
                    Utils.startFacebook(finalClientProfile.getClient().getFacebook(), reminderStringBuilder, context);
                }
                else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                        Utils.startInstagram(finalClientProfile.getClient().getInstagram(), reminderStringBuilder, context);
                    }
                    else {
                        Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                    }
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                        sendWhatsAppRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), reminderStringBuilder);
                    }
                    else {
                        Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                    }
            }
        });


        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                        sendSMSRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), reminderStringBuilder);
                    }
                    else {
                        Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                    }
            }
        });

        builder.setView(remindDialog);
        alertDialogAnyRemind = builder.create();

        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    /**
     * The intent targets a specific WhatsApp package, so it is prepared before the phone check,
     * even though it is only used when a number exists.
     */
    private void sendWhatsAppRemindAppointments(String phoneNumber, String message){
        String url = "https://api.whatsapp.com/send" + "?phone=" + phoneNumber +"&text=" + message;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // The template setting chooses between WhatsApp Business and WhatsApp Messenger
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            i.setPackage("com.whatsapp.w4b");
        }
        else {
            i.setPackage("com.whatsapp");
        }
        // With an empty number no intent is started and only the toast is shown.
        if (phoneNumber.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                // When the chosen package is reported installed, startActivity is called directly,
                // without the fallback chain below.
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(i);
                } else {
                    // Fall back to any app that can open the link
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        // Each retry loosens the package restriction: first the chosen package,
                        // then an empty package, then no package at all. The not-installed toast
                        // appears only after all three attempts throw.
                        try {
                            i.setPackage("");
                            context.startActivity(i);
                        } catch (Exception ex) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exc) {
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
            else {
                if (Utils.isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(i);
                }
                else {
                    try {
                        context.startActivity(i);
                    }
                    catch (Exception e) {
                        try {
                            i.setPackage("");
                            context.startActivity(i);
                        }
                        catch (Exception ex){
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            }
                            catch (Exception exc){
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_messenger_not_installed),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
        else {
            Toast.makeText(getContext(), context.getString(R.string.error_toast_no_phone_number),Toast.LENGTH_SHORT).show();
        }
    }

    private void sendSMSRemindAppointments(String phoneNumber, String message) {
        // Uri.fromParts puts the number in the sms: scheme-specific part, and the sms_body extra
        // prefills the message text.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
        intent.putExtra("sms_body", message);
        // An empty number shows a toast instead of opening a messaging app with no recipient.
        if (phoneNumber.length() > 0) {
            context.startActivity(intent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    private void startAlertCommentHistory(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);

        RecyclerView recyclerViewCommentHistory = view.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        // Source of the history depends on the master. Migrated with a non-empty saloon id uses
        // saloon notes from Firestore and cache. Migrated without a saloon uses mNotesModel. Not
        // migrated uses SQLite. With no master model the list gets no adapter at all.
        if (mMasterModel != null){
            if (mMasterModel.isDbMigrated()){
                if (mMasterModel.getSaloonId() != null){
                    if (mMasterModel.getSaloonId().length() > 0) {
                        recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                        saloonCommentAdapter = new SaloonCommentAdapter(new ArrayList<SaloonComment>());
                        recyclerViewCommentHistory.setAdapter(saloonCommentAdapter);

                        // Fewer cached month-note entries than saloon masters means some masters'
                        // notes were never loaded. Only those are fetched, and the dialog opens at
                        // once with an empty list that the callback fills later.
                        if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()){
                            //находим каких мастеров нет в списке mSaloonMastersEntityModel.getMonthNotes() и загружаем их из FS
                            List<String> masterIdList = new ArrayList<>();
                            // Collect the ids of saloon masters that have no entry yet in the
                            // cached month notes.
                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++){
                                boolean isAdded = false;
                                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++){
                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())){
                                        isAdded = true;
                                    }
                                }
                                if (!isAdded){
                                    masterIdList.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                }
                            }

                            // The field is reset on every opening, so reads counted from an
                            // earlier opening are not saved again.
                            reads = 1; //считаем первое чтение в запросе

                            firebaseFirestore.collectionGroup("notes")
                                    .whereIn("masterId", masterIdList)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(Task<QuerySnapshot> task) {
                                            if (task.isSuccessful()){
                                                // An empty result is handled like any other: each
                                                // requested master then gets an entry with an empty
                                                // list of notes.
                                                if (task.getResult() != null) {

                                                    List<SaloonMasterNotes> monthNotes = new ArrayList<>();
                                                    List<MonthNotesMigrated> notesList = new ArrayList<>();
                                                    // This local reads shadows the field, so only the
                                                    // per-master count is tallied here. The field is
                                                    // reached through NoteEmptyDialogFragment.this.reads
                                                    // further down.
                                                    int reads = 0;

                                                    for (QueryDocumentSnapshot document : task.getResult()){
                                                        MonthNotesMigrated monthNotesMigrated = document.toObject(MonthNotesMigrated.class);

                                                        // Documents lacking masterId or notes are dropped
                                                        // here. This guarantees the equals() call in the
                                                        // grouping loop below never runs on a null masterId.
                                                        if (monthNotesMigrated.getMasterId() != null){
                                                            if (monthNotesMigrated.getNotes() != null){
                                                                notesList.add(monthNotesMigrated);
                                                            }
                                                        }
                                                    }

                                                    for (int i = 0; i < masterIdList.size(); i++){
                                                        // If no saloon master matches the id, the name stays
                                                        // an empty string. If several match, the last one
                                                        // wins.
                                                        String masterName = "";

                                                        for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++){
                                                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIdList.get(i))){
                                                                masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                            }
                                                        }

                                                        List<MonthNotesMigrated> masterNotes = new ArrayList<>();

                                                        for (int j = 0; j < notesList.size(); j++){
                                                            if (notesList.get(j).getMasterId().equals(masterIdList.get(i))){
                                                                masterNotes.add(notesList.get(j));
                                                            }
                                                        }
                                                        // Every requested master gets an entry, even one
                                                        // with no notes and an empty name. That brings the
                                                        // cached list up to the saloon master count, so the
                                                        // next opening skips the query as long as the lists
                                                        // are not changed elsewhere.
                                                        monthNotes.add(new SaloonMasterNotes(masterIdList.get(i), masterName, masterNotes));

                                                        // One read is counted per requested master, not per
                                                        // returned document.
                                                        reads++;
                                                    }
                                                    // The fetched groups are appended to the list the
                                                    // model already holds and set back on it. After that
                                                    // the whole model is saved through
                                                    // sharedSaloonMastersEntity.
                                                    List<SaloonMasterNotes> monthNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                                    monthNotesList.addAll(monthNotes);
                                                    mSaloonMastersEntityModel.setMonthNotes(monthNotesList);

                                                    //сохраняем изменения в локад
                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                    //записываем в статистику
                                                    NoteEmptyDialogFragment.this.reads += reads;
                                                    int reads_ = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    // The stored stat is a running total: the value
                                                    // already saved plus this query's reads. For
                                                    // example, a saved 40 with 1 + 3 reads gives 44.
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", (NoteEmptyDialogFragment.this.reads + reads_)).apply();

                                                    //обновляем список
                                                    saloonComments = MigratedHelper.getSaloonCommentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                                                    saloonCommentAdapter.setComments(saloonComments);
                                                } else {
                                                    if (task.getException() != null){
                                                        Log.d("FS", "load notes error: " + task.getException().getMessage());
                                                    }
                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                if (task.getException() != null){
                                                    Log.d("FS", "load notes error: " + task.getException().getMessage());
                                                }
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        } else {
                            saloonComments = MigratedHelper.getSaloonCommentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                            saloonCommentAdapter.setComments(saloonComments);
                        }
                    } else {
                        // A migrated master without a saloon reads history from its own month
                        // notes, with no network call.
                        comments = MigratedHelper.getCommentsHistory(selectedClientId, mNotesModel.getMonthNotesMigrated());
                        recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                        commentAdapter = new CommentAdapter(comments);
                        recyclerViewCommentHistory.setAdapter(commentAdapter);
                    }

                } else {
                    comments = MigratedHelper.getCommentsHistory(selectedClientId, mNotesModel.getMonthNotesMigrated());
                    recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                    commentAdapter = new CommentAdapter(comments);
                    recyclerViewCommentHistory.setAdapter(commentAdapter);
                }
            } else {
                comments = SQLiteHelper.getInstance(context).getCommentsHistory(selectedClientId);
                recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                commentAdapter = new CommentAdapter(comments);
                recyclerViewCommentHistory.setAdapter(commentAdapter);
            }
        }

        // The dialog is built and shown before the Firestore callback runs. The callback only
        // refreshes saloonCommentAdapter, so the adapter must already be attached to the list at
        // this point.
        builder.setView(view);
        alertDialogCommentHistory = builder.create();
        //убираем стандартные стили диалога
        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCommentHistory.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 200 ms guard drops repeated taps. timeButtonClick is one field shared by
                // every button in this fragment, so a tap on any guarded control within 200 ms of
                // another is ignored too.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogCommentHistory.dismiss();
            }
        });
    }

    private void startAlertPhoto(int position, List<Photo> photos){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_photo, null);

        ViewPager2 viewPagerPhoto = view.findViewById(R.id.viewPagerPhoto);

        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(photos);
        viewPagerPhoto.setAdapter(photoViewPagerAdapter);
        // Keeping two pages off screen and turning off clipping lets the neighbouring photos stay
        // visible beside the current one while they are scaled down.
        viewPagerPhoto.setOffscreenPageLimit(2);
        viewPagerPhoto.setClipToPadding(false);
        viewPagerPhoto.setClipChildren(false);
        // The first child of ViewPager2 is its internal RecyclerView. That is where the overscroll
        // glow has to be turned off.
        viewPagerPhoto.getChildAt(0).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // r is 1 for the centred page and shrinks with distance, so height scales from 1.0
                // down. Position 0 gives 1.0, ±0.5 gives 0.9, ±1 gives 0.8, and ±2 gives 0.6.
                float r = 1 - Math.abs(position);
                page.setScaleY(0.8f + r * 0.2f);
            }
        });

        viewPagerPhoto.setPageTransformer(compositePageTransformer);
        // false jumps straight to the tapped photo instead of animating through the pages before
        // it.
        viewPagerPhoto.setCurrentItem(position, false);

        builder.setView(view);
        alertDialogPhoto = builder.create();
        //убираем стандартные стили диалога
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();

        photoViewPagerAdapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String photoName) {

                // Only the tapped photo opens in the full-screen viewer, as a single-item list,
                // not the whole pager.
                new StfalconImageViewer.Builder<>(getContext(), Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/note-photo%2F" + photoName), new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String image) {
                        Picasso.get().load(image).into(imageView);
                    }
                }).withHiddenStatusBar(false).show();
            }
        });
    }

    private void startAlertDialogPersonalEvent(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);

        RecyclerView recyclerViewPersonalEventColors = view.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancelChoose = view.findViewById(R.id.textViewCancelChoose);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewPersonalEventColors.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerViewPersonalEventColors.setLayoutManager(flexboxLayoutManager);
        recyclerViewPersonalEventColors.setNestedScrollingEnabled(false);

        List<Integer> colors = Utils.getAppColorList();

        personalEventColorAdapter = new PersonalEventColorAdapter(colors);
        personalEventColorAdapter.setColors(colors);
        // Convert the 1-based personalEvent back to the adapter's 0-based index. At 0, nothing is
        // preselected.
        if (personalEvent > 0){
            personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        }
        recyclerViewPersonalEventColors.setAdapter(personalEventColorAdapter);

        builder.setView(view);
        alertDialogPersonalEvent = builder.create();
        //убираем стандартные стили диалога
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(new PersonalEventColorAdapter.OnPersonalEventColorClickListener() {
            @Override
            public void onPersonalEventColorClick(int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Store position + 1 so that 0 keeps meaning "no event". The choice takes effect
                // in the field right away, even if the dialog is later closed without OK.
                personalEvent = position + 1;
                personalEventColorAdapter.setSelectedColor(position);
            }
        });

        textViewCancelChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                personalEvent = 0;
                // -1 clears the highlight in the adapter, matching personalEvent = 0.
                personalEventColorAdapter.setSelectedColor(-1);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogPersonalEvent.dismiss();

                // The label colour changes only when OK is pressed. It uses the same 1-based
                // shift: personalEvent 1 maps to text color index 0.
                if (personalEvent > 0){
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
                }
            }
        });
    }

    private void startAlertDialogAddFinance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        final AppCompatEditText appCompatEditTextIncome = view.findViewById(R.id.appCompatEditTextIncome);
        final AppCompatEditText appCompatEditTextTips = view.findViewById(R.id.appCompatEditTextTips);
        final AppCompatEditText appCompatEditTextExpenses = view.findViewById(R.id.appCompatEditTextExpenses);
        TextView textViewIncomeDescription = view.findViewById(R.id.textViewIncomeDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // Підсумовуємо ціни вибраних послуг у дохід і показуємо пояснення до поля income
        if (mMasterModel != null && mMasterModel.isSubsActive() && sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true)) {
            int incomeFromServices = 0;
            for (int i = 0; i < selectedServices.size(); i++) {
                if (selectedServices.get(i).getPrice() > 0) {
                    incomeFromServices += selectedServices.get(i).getPrice();
                    textViewIncomeDescription.setVisibility(View.VISIBLE);
                }
            }
            if (incomeFromServices > 0) {
                income = incomeFromServices;
            }
        }

        // A zero value leaves the field empty rather than showing "0".
        appCompatEditTextIncome.setText(income > 0 ? String.valueOf(income) : "");
        appCompatEditTextTips.setText(tips > 0 ? String.valueOf(tips) : "");
        appCompatEditTextExpenses.setText(expenses > 0 ? String.valueOf(expenses) : "");

        builder.setView(view);
        alertDialogAddFinance = builder.create();
        // A transparent window background lets the layout's own background shape show.
        Objects.requireNonNull(alertDialogAddFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddFinance.show();

        appCompatButtonOk.setOnClickListener(v -> {
            // Ignores a click less than 200 ms after the last accepted one, so a double tap
            // applies the values only once.
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();

            // A blank field stores 0. Any other text is trimmed and parsed as an int.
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

    private void startAlertDialogAddServices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_services, null);

        TextView textViewCreateService = view.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServices = view.findViewById(R.id.recyclerViewServices);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The adapter gets the same list, so toggling selection below changes the objects read
        // when OK is pressed.
        for (Service service : services) service.setSelected(selectedServicesIds.contains(service.getId()));
        addServicesAdapter = new AddServicesAdapter(services, currency, false);
        recyclerViewServices.setAdapter(addServicesAdapter);

        builder.setView(view);
        alertDialogAddServices = builder.create();
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddServices.show();

        List<Integer> untickedServicesIds = new ArrayList<>();
        addServicesAdapter.setOnServiceClickListener((position, isSelected) -> {
            // Міняємо для сервису поле isSelected
            services.get(position).setSelected(!isSelected);
            if (isSelected) untickedServicesIds.add(services.get(position).getId());
            else untickedServicesIds.remove((Integer) services.get(position).getId());
            addServicesAdapter.updateService(position);
        });

        textViewCreateService.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();
            startAlertDialogCreateService();
        });

        appCompatButtonOk.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();

            // Ticked ids are added without duplicates, and ids of services unticked in this
            // dialog are removed from selectedServicesIds.
            selectedServicesIds.removeAll(untickedServicesIds);
            for (int i = 0; i < services.size(); i++) {
                // Проводимо фільтрацію за ознакою isSelected
                if (services.get(i).isSelected() && !selectedServicesIds.contains(services.get(i).getId())) {
                    selectedServicesIds.add(services.get(i).getId());
                }
            }

            // With no ids, the selected list is emptied and hidden. On a migrated database with no
            // services model, selectedServices is left unchanged.
            if (selectedServicesIds.size() > 0) {
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mServicesModel != null) {
                            selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                        }
                    } else {
                        selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                    }
                } else {
                    selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                }
                selectedServiceAdapter.setServices(selectedServices);
                recyclerViewSelectedServices.setVisibility(View.VISIBLE);
            } else {
                selectedServices.clear();
                selectedServiceAdapter.clear();
                recyclerViewSelectedServices.setVisibility(View.GONE);
            }

            // Показуємо час контрольованого сервісу, якщо Pro
            if (mMasterModel != null && mMasterModel.isSubsActive()) {
                int timeServiceInMinutes = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                        // Time is read as "HH:MM", with hours at chars 0-1 and minutes at 3-4. For
                        // example, "01:30" plus "00:45" gives 90 + 45 = 135 minutes, shown as
                        // "02:15".
                        timeServiceInMinutes += (Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60) + Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }
                if (timeServiceInMinutes > 0) {
                    // Clamps the total to 1439 minutes ("23:59") so the value fits a single day on
                    // the hours/minutes picker.
                    if (timeServiceInMinutes > (24 * 60 - 1)) {
                        timeServiceInMinutes = (24 * 60 - 1);
                    }
                    int hours = timeServiceInMinutes / 60;
                    int minutes = timeServiceInMinutes % 60;
                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                    // Keeps the picker start values equal to the text shown, so the picker opens
                    // at the summed time.
                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(serviceTime);
                }
            }

            alertDialogAddServices.dismiss();
        });
    }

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

        appCompatButtonOk.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();

            // If either field has no text buffer, the dialog closes without creating a service.
            if (appCompatEditTextServiceName.getText() == null || appCompatEditTextPrice.getText() == null) {
                alertDialogCreateService.dismiss();
                return;
            }
            String serviceName = appCompatEditTextServiceName.getText().toString().trim();
            int servicePrice = 0;

            // The price is parsed untrimmed, unlike the name. An empty price becomes 0.
            if (appCompatEditTextPrice.getText().toString().length() > 0) {
                servicePrice = Integer.parseInt(appCompatEditTextPrice.getText().toString());
            }

            // A blank name closes the dialog without creating anything.
            if (serviceName.length() > 0) {
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        showLoading();

                        // Create a reference to the services doc
                        DocumentReference documentReference = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                .collection("database").document("services");
                        int finalServicePrice = servicePrice;
                        // Firestore may run this function more than once on contention, so the new
                        // id is always taken from the document read in the same attempt.
                        firebaseFirestore.runTransaction((Transaction.Function<Boolean>) transaction -> {
                            ServicesMigrated servicesMigrated = transaction.get(documentReference).toObject(ServicesMigrated.class);
                            // If the services document is missing, nothing is written, yet the
                            // success listener still runs.
                            if (servicesMigrated != null) {
                                // The next id is the stored last id plus one, for example 12
                                // becomes 13. serviceLastId and the services array change in one
                                // update, so they cannot drift apart.
                                int serviceLastId = servicesMigrated.getServiceLastId() + 1;
                                ServiceMigrated serviceMigrated = new ServiceMigrated();
                                serviceMigrated.setA(serviceLastId);
                                serviceMigrated.setB(serviceName);
                                serviceMigrated.setC("");
                                serviceMigrated.setD(finalServicePrice);

                                // Add service
                                transaction.update(documentReference, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(serviceMigrated));
                                return true;
                            }
                            return null;
                        }).addOnSuccessListener(updated -> {
                            Log.d("FS", "Transaction success!");
                            hideLoading();
                            if (Boolean.TRUE.equals(updated)) {
                                // Save the global firebase stats to shared prefs
                                int globalFirebaseStatsReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", globalFirebaseStatsReads + 1).apply();
                                int globalFirebaseStatsWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", globalFirebaseStatsWrites + 1).apply();
                            }
                            alertDialogCreateService.dismiss();
                            serviceAdded = true;
                        }).addOnFailureListener(e -> {
                            Log.d("FS", "Transaction failure.", e);
                            hideLoading();
                            Toast.makeText(context, context.getString(R.string.toast_error_create_service), Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        boolean isCreateService = SQLiteHelper.getInstance(context).createService(sqLiteDatabase, serviceName, servicePrice, "");
                        if (isCreateService) {
                            alertDialogCreateService.dismiss();

                            // Reloads from SQLite so the new service is included. It then replaces
                            // the list shared with the adapter.
                            services = SQLiteHelper.getInstance(context).getServiceList();
                            // Сортуємо сервіси за назвою
                            services.sort(new Comparator<Service>() {
                                @Override
                                public int compare(Service o1, Service o2) {
                                    return o1.getName().compareToIgnoreCase(o2.getName());
                                }
                            });
                            addServicesAdapter.setServices(services);

                            // Если онлайн-режим активирован, записываем список в БД онлайн
                            if (mMasterModel != null && mMasterModel.isAuth() && mMasterModel.getId().length() > 0 && mMasterModel.isSubsActive()) {
                                if (mMasterModel.isOnline() && sharedPreferencesOnline.getBoolean("sp_online_services", false)) {
                                    Utils.saveServicesOnline(firebaseFirestore, services, mMasterModel.getId(), currency);
                                }
                            }
                        }
                    }
                }
            } else {
                alertDialogCreateService.dismiss();
            }
        });
    }

    private void startAlertDialogDeleteEmptySeat() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        android.widget.TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_empty_seat));
        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);

        builder.setView(view);
        alertDialogConfirmDeleteEmptySeat = builder.create();
        // A transparent window background lets the inflated layout's own background be the only
        // one visible. getWindow() is null-checked so a missing window fails here rather than
        // later.
        Objects.requireNonNull(alertDialogConfirmDeleteEmptySeat.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDeleteEmptySeat.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 250 ms debounce uses timeButtonClick, which every button in this fragment
                // shares, so a tap right after any other tap is ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogConfirmDeleteEmptySeat.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (Utils.isNetworkAvailable(context)) {
                    // With no master model the tap does nothing at all, not even a toast.
                    if (mMasterModel != null) {
                        if (!mMasterModel.isLoading()) {

                            // Once the database is migrated, deleteEmptySeat() handles the
                            // deletion and the subscription checks below are skipped.
                            if (mMasterModel.isDbMigrated()) {
                                deleteEmptySeat();
                            } else if (mMasterModel.isAuth() && mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2 && mMasterModel.isOnline()) {
                                if (savedOnlineState) {
                                    // The progress circle appears only if the transaction takes
                                    // longer than 300 ms. Both callbacks cancel the pending show,
                                    // so fast transactions never flash it.
                                    handlerCircleLoading = new android.os.Handler();
                                    handlerCircleLoading.postDelayed(new Runnable() {
                                        public void run() {
                                            alertDialogProgressCircle.show();
                                        }
                                    }, Utils.QUERY_LOADING_DELAY);

                                    // One document per month, keyed by monthYear, holds that
                                    // month's notes in a "notes" array.
                                    final DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("notes").document(monthYear);

                                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                        @Override
                                        public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                            // Firestore requires all transaction reads before any
                                            // write, and may rerun apply on contention. So the
                                            // month document is re-read here rather than reused
                                            // from outside.
                                            DocumentSnapshot documentSnapshot = transaction.get(documentReferenceMonthNotes);
                                            FirestoreMonthNotes firestoreMonthNotes = documentSnapshot.toObject(FirestoreMonthNotes.class);
                                            // A missing month document yields null. Nothing is
                                            // removed and the transaction still succeeds, so the
                                            // local delete goes ahead.
                                            if (firestoreMonthNotes != null) {

                                                List<FirestoreNote> firestoreNotesFromCloudDB = firestoreMonthNotes.getNotes();

                                                for (int i = 0; i < firestoreNotesFromCloudDB.size(); i++) {
                                                    // Both timestamp and noteId must match, so a note
                                                    // with the same id in another slot of the month is
                                                    // left alone. arrayRemove drops every array element
                                                    // equal to the value passed, and the element passed
                                                    // here is the one just read from the same document.
                                                    if (firestoreNotesFromCloudDB.get(i).getTimestamp() == timestamp && firestoreNotesFromCloudDB.get(i).getNoteId() == noteId) {
                                                        transaction.update(documentReferenceMonthNotes,
                                                                "notes", FieldValue.arrayRemove(firestoreNotesFromCloudDB.get(i)));
                                                    }
                                                }
                                            }

                                            return null;
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d("FS", "Transaction success!");

                                            // Passing null removes every pending callback,
                                            // including the delayed show.
                                            if (handlerCircleLoading != null) handlerCircleLoading.removeCallbacksAndMessages(null);
                                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                                            SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
                                            boolean resultDeleteEmptySeat = sqLiteHelper.deleteEmptySeat(sqLiteDatabase, noteId);

                                            if (resultDeleteEmptySeat) {
                                                alertDialogConfirmDeleteEmptySeat.dismiss();
                                                mReloadModel.setMonthNotes(true);
                                                sharedReload.setReloadModel(mReloadModel);
                                                // Records that a reload was already pushed to
                                                // sharedReload by this dialog.
                                                setReloadModel = true;

                                                dismiss();
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_error_delete_empty_seat), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        // On failure the local row is kept, yet the dialogs still
                                        // close and a month reload is still pushed, so the screen
                                        // shows the unchanged data along with the error toast.
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FS", "Transaction failure.", e);
                                            if (handlerCircleLoading != null) handlerCircleLoading.removeCallbacksAndMessages(null);
                                            if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();

                                            alertDialogConfirmDeleteEmptySeat.dismiss();
                                            mReloadModel.setMonthNotes(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;

                                            dismiss();
                                            Toast.makeText(context, context.getString(R.string.toast_error_delete_empty_seat), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                } else {
                                    SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
                                    boolean resultDeleteEmptySeat = sqLiteHelper.deleteEmptySeat(sqLiteDatabase, noteId);

                                    if (resultDeleteEmptySeat) {
                                        alertDialogConfirmDeleteEmptySeat.dismiss();
                                        mReloadModel.setMonthNotes(true);
                                        sharedReload.setReloadModel(mReloadModel);
                                        setReloadModel = true;

                                        dismiss();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.toast_error_delete_empty_seat), Toast.LENGTH_LONG).show();
                                    }
                                }

                            } else {
                                // Local-first path. The SQLite row goes first. The cloud copy is
                                // then removed without waiting, for any authorised type-2 user,
                                // whether or not the subscription is active. Only this path also
                                // requests ads on reload.
                                SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
                                boolean resultDeleteEmptySeat = sqLiteHelper.deleteEmptySeat(sqLiteDatabase, noteId);

                                if (resultDeleteEmptySeat) {
                                    if (mMasterModel.isAuth() && mMasterModel.getSubsType() == 2) {
                                        deleteOnlineEmptySeat();
                                    }

                                    alertDialogConfirmDeleteEmptySeat.dismiss();
                                    mReloadModel.setMonthNotes(true);
                                    mReloadModel.setShowAds(true);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;

                                    dismiss();
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_error_delete_empty_seat), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Keeps at most one reminder document per master and date. It is created with this note, or
     * this note is appended inside a transaction. Nothing happens while timeError is set or once
     * the reminder moment has passed.
     */
    private void addMasterReminder(String noteTime, String noteDate, long noteTimestamp, int noteNum) {
        if (!timeError) {
            if (mMasterModel.isAuth() && mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2 && mMasterModel.isReminders()) {
                if (System.currentTimeMillis() < Utils.getRemindersTimestampOld(noteTime, noteTimestamp, mMasterModel.getRemindersTime())) {
                    // limit(1) means only the first matching document is updated if several exist
                    // for the date.
                    Query queryMasterReminder = firebaseFirestore.collection("masters-reminders").whereEqualTo("masterId", mMasterModel.getId()).whereEqualTo("date", noteDate).limit(1);
                    queryMasterReminder.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult().isEmpty()) {
                                    Log.d("FS", "queryMasterReminder task.getResult() is empty, create new reminder");
                                    List<FirestoreReminderNote> firestoreReminderNoteList = new ArrayList<>();
                                    FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                    firestoreReminderNote.setNoteId(noteNum);
                                    firestoreReminderNote.setTime(noteTime);
                                    firestoreReminderNoteList.add(firestoreReminderNote);

                                    // document() makes the id on the client, so it can be written
                                    // into the document's own id field before set().
                                    DocumentReference documentReferenceCreateMasterReminder = firebaseFirestore.collection("masters-reminders").document();
                                    FirestoreMasterReminder firestoreMasterReminder = new FirestoreMasterReminder();
                                    firestoreMasterReminder.setId(documentReferenceCreateMasterReminder.getId());
                                    firestoreMasterReminder.setMasterId(mMasterModel.getId());
                                    firestoreMasterReminder.setTime(noteTime);
                                    firestoreMasterReminder.setDate(noteDate);
                                    firestoreMasterReminder.setTimestamp(Utils.getFirestoreRemindersTimestampOld(noteTime, noteTimestamp, mMasterModel.getRemindersTime()));
                                    firestoreMasterReminder.setNotes(firestoreReminderNoteList);

                                    documentReferenceCreateMasterReminder.set(firestoreMasterReminder).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            Log.d("FS", "addMasterReminder onSuccess");
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FS", "addMasterReminder onFailure");
                                        }
                                    });
                                } else {
                                    Log.d("FS", "queryMasterReminder task.getResult() not empty, update reminder");
                                    for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                        FirestoreMasterReminder firestoreMasterReminder = queryDocumentSnapshot.toObject(FirestoreMasterReminder.class);
                                        if (firestoreMasterReminder.getId() != null) {
                                            final DocumentReference documentReferenceMasterReminder = firebaseFirestore.collection("masters-reminders").document(firestoreMasterReminder.getId());

                                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                @Override
                                                public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                    DocumentSnapshot documentSnapshot = transaction.get(documentReferenceMasterReminder);
                                                    FirestoreMasterReminder currentFirestoreMasterReminder = documentSnapshot.toObject(FirestoreMasterReminder.class);
                                                    if (currentFirestoreMasterReminder != null) {
                                                        List<FirestoreReminderNote> currentFirestoreReminderNoteList = currentFirestoreMasterReminder.getNotes();
                                                        // Appended without a duplicate check; calling this
                                                        // twice for the same noteNum stores it twice.
                                                        currentFirestoreReminderNoteList.add(new FirestoreReminderNote(noteNum, noteTime));

                                                        List<String> tempTimeList = new ArrayList<>();
                                                        for (int i = 0; i < currentFirestoreReminderNoteList.size(); i++) {
                                                            tempTimeList.add(currentFirestoreReminderNoteList.get(i).getTime());
                                                        }

                                                        // Picks the earliest time by plain string order.
                                                        // That matches clock order only for fixed-width
                                                        // times: "09:30" sorts before "14:00", but "9:30"
                                                        // would sort after "14:00".
                                                        tempTimeList.sort(new Comparator<String>() {
                                                            @Override
                                                            public int compare(String o1, String o2) {
                                                                return o1.compareToIgnoreCase(o2);
                                                            }
                                                        });

                                                        // Never empty, because the new note was appended
                                                        // just above.
                                                        String remindersTime = tempTimeList.get(0);
                                                        // The reminder time and timestamp follow the
                                                        // earliest note of the day, so adding a later note
                                                        // keeps the earlier reminder. The new note's
                                                        // timestamp is the date base, which holds because
                                                        // the query matched on this date.
                                                        transaction.update(documentReferenceMasterReminder, "notes", currentFirestoreReminderNoteList, "time", remindersTime,
                                                                "timestamp", Utils.getFirestoreRemindersTimestampOld(remindersTime, noteTimestamp, mMasterModel.getRemindersTime()));
                                                    }

                                                    return null;
                                                }
                                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Log.d("FS", "transaction update timestamp onSuccess");
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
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
                    Log.d("FS", "to late for remind");
                }
            }
        }
    }

    /**
     * Same removal as the cloud-first path, but the outcome is only logged. By now the SQLite row
     * is already gone, so a failure leaves the cloud copy in place.
     */
    private void deleteOnlineEmptySeat() {
        final DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("notes").document(monthYear);

        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                DocumentSnapshot documentSnapshot = transaction.get(documentReferenceMonthNotes);

                FirestoreMonthNotes firestoreMonthNotes = documentSnapshot.toObject(FirestoreMonthNotes.class);
                if (firestoreMonthNotes != null) {

                    List<FirestoreNote> firestoreNotesFromCloudDB = firestoreMonthNotes.getNotes();

                    for (int i = 0; i < firestoreNotesFromCloudDB.size(); i++) {
                        if (firestoreNotesFromCloudDB.get(i).getTimestamp() == timestamp && firestoreNotesFromCloudDB.get(i).getNoteId() == noteId) {
                            transaction.update(documentReferenceMonthNotes,
                                    "notes", FieldValue.arrayRemove(firestoreNotesFromCloudDB.get(i)));
                        }
                    }
                }

                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FS", "Transaction success!");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w("FS", "Transaction failure.", e);
            }
        });
    }

    private void startAlertAuthRequired() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_auth_required, null);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogAuthRequired = builder.create();
        Objects.requireNonNull(alertDialogAuthRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAuthRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button uses a 200 ms window, but it shares the same timeButtonClick.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogAuthRequired.dismiss();
            }
        });
    }

    /**
     * Only the shown mode and icon change here. savedOnlineState stays as it was, and that value
     * decides whether deletion goes through the cloud.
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
     * Leaves new-service mode and hands the full services list back to the adapter, hiding the
     * picker and its description.
     */
    private void resetAddServices() {
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.INVISIBLE);
    }

    /**
     * Saves the note in one of three ways. With isNewClient, a client is created and linked to the
     * note. With selectedClientId above 0, an existing client is linked. Otherwise no client is
     * involved and only time, online state, service time and personal event change. newService,
     * when not empty, is also added as a new service.
     */
    private void updateNote(boolean isNewClient, String clientName, String clientPhone,
                            String clientComment, String noteComment, String newService) {
        showLoading();
        // These counters and flags are fields because the transaction function writes them and the
        // success listener reads them afterwards. They are reset here so that a previous save's
        // result does not carry over.
        reads = 0;
        writes = 0;

        noteChangeError = false;
        noteIsExists = false;
        boolean updateFcmToOwner = false, ownerFcmTokenIsAndroid = false;
        String ownerFcmToken = "", noteServices = "";

        // A saloon master who is not the owner notifies the owner about the appointment
        if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0
                && !mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId())) {

            updateFcmToOwner = true;

            // If several masters match the owner id, the last one wins. If none matches, the token
            // stays empty and isAndroid stays false, and the notification below is still written
            // with those values.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                    ownerFcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                    ownerFcmTokenIsAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
                }
            }

            // This text is built only for the owner notification. Otherwise noteServices stays "".
            // For example, newService "Cut" with two selected ids whose B values are "Dye" and
            // "Wash" gives "Cut\nDye\nWash". newService is always followed by a newline.
            StringBuilder stringBuilder = new StringBuilder();
            if (newService.length() > 0 || selectedServicesIds.size() > 0) {
                if (newService.length() > 0) {
                    stringBuilder.append(newService).append("\n");
                }
                if (selectedServicesIds.size() > 0) {
                    for (int i = 0; i < selectedServicesIds.size(); i++) {
                        for (int j = 0; j < mServicesModel.getServicesMigrated().getServices().size(); j++) {
                            if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(j).getA()) {
                                stringBuilder.append(mServicesModel.getServicesMigrated().getServices().get(j).getB());
                                // The newline is added only between selected services, so no
                                // newline follows the last one.
                                if (i < selectedServicesIds.size() - 1) {
                                    stringBuilder.append("\n");
                                }
                            }
                        }
                    }
                }
            }
            noteServices = stringBuilder.toString();
        }

        // All three documents live under the current master. monthYear selects the per-month notes
        // document that holds the note.
        DocumentReference documentReferenceClients = firebaseFirestore
                .collection("masters").document(mMasterModel.getId())
                .collection("database").document("clients");

        DocumentReference documentReferenceServices = firebaseFirestore
                .collection("masters").document(mMasterModel.getId())
                .collection("database").document("services");

        DocumentReference documentReferenceMonthNotes = firebaseFirestore
                .collection("masters").document(mMasterModel.getId())
                .collection("database").document("notes")
                .collection("notes").document(monthYear);

        // An anonymous class can only capture effectively final locals, and these four are
        // reassigned above, so final copies are made.
        boolean finalUpdateFcmToOwner = updateFcmToOwner;
        String finalOwnerFcmToken = ownerFcmToken;
        boolean finalOwnerFcmTokenIsAndroid = ownerFcmTokenIsAndroid;
        String finalNoteServices = noteServices;
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                // Firestore requires every read in a transaction to come before its first write.
                // Each branch therefore does all its get calls, including the reminder read below,
                // before any update or set.
                if (isNewClient) {
                    DocumentSnapshot clientsSnapshot = transaction.get(documentReferenceClients);
                    DocumentSnapshot monthNotesSnapshot = transaction.get(documentReferenceMonthNotes);
                    DocumentSnapshot servicesSnapshot = transaction.get(documentReferenceServices);

                    ClientsMigrated clientMigrateds = clientsSnapshot.toObject(ClientsMigrated.class);
                    MonthNotesMigrated monthNotesMigrated = monthNotesSnapshot.toObject(MonthNotesMigrated.class);
                    ServicesMigrated servicesMigrateds = servicesSnapshot.toObject(ServicesMigrated.class);

                    reads = reads + 3;
                    if (clientMigrateds != null && monthNotesMigrated != null) {
                        // Only a note whose A equals noteId is handled. If none matches, or a
                        // needed document is missing, noteIsExists stays false and the not-found
                        // alert is shown.
                        for (int i = 0; i < monthNotesMigrated.getNotes().size(); i++) {
                            if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {
                                // The note is only updated if nobody changed it since it was loaded
                                if (monthNotesMigrated.getNotes().get(i).getE() == 0
                                        && monthNotesMigrated.getNotes().get(i).getF().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getG().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getB() == timestamp
                                        && monthNotesMigrated.getNotes().get(i).getC().equals(savedTime)
                                        && monthNotesMigrated.getNotes().get(i).getD().equals(date)) {

                                    // The new client takes clientLastId + 1. For example,
                                    // clientLastId 41 gives 42, and 42 is written back as
                                    // clientLastId. Because the clients document was read in this
                                    // transaction, Firestore retries the transaction if another
                                    // writer changes it before commit.
                                    int lastClientId = clientMigrateds.getClientLastId() + 1;
                                    ClientMigrated clientMigrated = new ClientMigrated();
                                    clientMigrated.setA(lastClientId);
                                    clientMigrated.setB(1);
                                    clientMigrated.setC("");
                                    clientMigrated.setD(clientName);
                                    clientMigrated.setE(clientPhone);
                                    clientMigrated.setF(clientComment);
                                    clientMigrated.setG("");
                                    clientMigrated.setH("");
                                    clientMigrated.setI("");
                                    clientMigrated.setJ("");
                                    clientMigrated.setK("");
                                    clientMigrated.setL("");
                                    clientMigrated.setM(false);

                                    NoteMigrated oldNote = monthNotesMigrated.getNotes().get(i);

                                    NoteMigrated newNote = new NoteMigrated();
                                    newNote.setA(monthNotesMigrated.getNotes().get(i).getA());
                                    newNote.setB(monthNotesMigrated.getNotes().get(i).getB());
                                    newNote.setC(selectedTime);
                                    newNote.setD(date);
                                    newNote.setE(lastClientId);
                                    newNote.setF("");
                                    newNote.setG("");
                                    newNote.setH(false);
                                    newNote.setI(serviceTime);
                                    newNote.setJ(noteComment);
                                    newNote.setK(personalEvent);
                                    newNote.setL(income);
                                    newNote.setM(tips);
                                    newNote.setN(expenses);

                                    String masterReminder = "";
                                    // A master reminder is created only when the master has
                                    // reminders enabled and mNotesModel is not null. When
                                    // Utils.createRemind returns false, only a log line is written
                                    // and the note is saved without a reminder.
                                    if (mMasterModel.isReminders() && mNotesModel != null) {
                                        if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                            String reminderId = "";
                                            // masterReminders maps a date (A) to a reminder
                                            // document id (B). If several entries have the same
                                            // date, the last one wins.
                                            for (int i1 = 0; i1 < monthNotesMigrated.getMasterReminders().size(); i1++) {
                                                if (monthNotesMigrated.getMasterReminders().get(i1).getA().equals(date)) {
                                                    reminderId = monthNotesMigrated.getMasterReminders().get(i1).getB();
                                                }
                                            }
                                            if (reminderId.length() > 0) {
                                                DocumentReference documentReference = firebaseFirestore
                                                        .collection("masters-reminders").document(reminderId);
                                                // This read still precedes every write in the
                                                // transaction, so it keeps the reads-before-writes
                                                // order.
                                                DocumentSnapshot snapshot = transaction.get(documentReference);
                                                reads = reads + 1;

                                                FirestoreMasterReminder firestoreMasterReminder = snapshot.toObject(FirestoreMasterReminder.class);
                                                // If the reminder document no longer exists, nothing
                                                // is written for it. masterReminder stays empty, so
                                                // only the note itself is updated below.
                                                if (firestoreMasterReminder != null) {
                                                    List<FirestoreReminderNote> reminderNoteList = firestoreMasterReminder.getNotes();
                                                    reminderNoteList.add(new FirestoreReminderNote(monthNotesMigrated.getNotes().get(i).getA(), selectedTime));

                                                    List<String> timeList = new ArrayList<>();
                                                    for (int i1 = 0; i1 < reminderNoteList.size(); i1++) {
                                                        timeList.add(reminderNoteList.get(i1).getTime());
                                                    }
                                                    // The reminder keeps the earliest time among its
                                                    // notes. For example, "14:00", "09:30" and "08:15"
                                                    // sort to "08:15" first. String order matches clock
                                                    // order only while times are zero-padded "HH:mm".
                                                    timeList.sort(new Comparator<String>() {
                                                        @Override
                                                        public int compare(String lhs, String rhs) {
                                                            return lhs.compareToIgnoreCase(rhs);
                                                        }
                                                    });

                                                    // The list is never empty here because this note's
                                                    // entry was just added.
                                                    String time = timeList.get(0);

                                                    writes = writes + 1;
                                                    // The whole notes list replaces the stored field.
                                                    // time and timestamp are recomputed from the
                                                    // earliest time, not from selectedTime.
                                                    transaction.update(documentReference, "notes", reminderNoteList,
                                                            "time", time, "timestamp", Utils.getFirestoreRemindersTimestamp(time, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                }
                                            } else {
                                                // document() with no path creates a new id on the
                                                // client. The id can therefore be stored inside the
                                                // reminder and in masterReminders before the commit.
                                                DocumentReference documentReference = firebaseFirestore
                                                        .collection("masters-reminders").document();

                                                List<FirestoreReminderNote> reminderNotes = new ArrayList<>();
                                                FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                firestoreReminderNote.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                                firestoreReminderNote.setTime(selectedTime);
                                                reminderNotes.add(firestoreReminderNote);

                                                FirestoreMasterReminder masterReminder1 = new FirestoreMasterReminder();
                                                masterReminder1.setId(documentReference.getId());
                                                masterReminder1.setMasterId(mMasterModel.getId());
                                                masterReminder1.setTime(selectedTime);
                                                masterReminder1.setDate(date);
                                                masterReminder1.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                masterReminder1.setNotes(reminderNotes);

                                                masterReminder = documentReference.getId();
                                                transaction.set(documentReference, masterReminder1);
                                                writes = writes + 1;
                                            }
                                        } else {
                                            Log.d("FS", "to late for remind");
                                        }
                                    }

                                    // masterReminder is non-empty only when a new reminder
                                    // document was created above. Only then is the date-to-id pair
                                    // added, and the lookup above uses it to reuse this reminder
                                    // for later notes on the same date.
                                    if (masterReminder.length() > 0) {
                                        MasterReminderMigrated reminderMigrated = new MasterReminderMigrated();
                                        reminderMigrated.setA(date);
                                        reminderMigrated.setB(masterReminder);
                                        writes = writes + 1;
                                        // The stored note is replaced by adding newNote here and
                                        // removing oldNote further down. arrayRemove drops only an
                                        // element equal to oldNote as it was read. newNote always
                                        // differs from it, because its E is lastClientId while the
                                        // guard required E == 0, so the later remove cannot take
                                        // the new entry with it.
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote),
                                                "masterReminders", FieldValue.arrayUnion(reminderMigrated));
                                    } else {
                                        writes = writes + 1;
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                                    }

                                    if (newService.length() > 0 || selectedServicesIds.size() > 0) {
                                        if (servicesMigrateds != null) {
                                            if (selectedServicesIds.size() > 0) {

                                                // Selected-service ids are handed out consecutively
                                                // after selectedServiceLastId. For example, with
                                                // selectedServiceLastId 10 and three selected ids,
                                                // the entries get 11, 12 and 13, and
                                                // lastSelectedServiceId becomes 11 + 3 - 1 = 13.
                                                int lastSelectedServiceId = servicesMigrateds.getSelectedServiceLastId() + 1;

                                                List<SelectedServiceMigrated> selectedServices = new ArrayList<>();

                                                for (int j = 0; j < selectedServicesIds.size(); j++) {
                                                    SelectedServiceMigrated selectedServices1 = new SelectedServiceMigrated();
                                                    selectedServices1.setA(lastSelectedServiceId + j);
                                                    selectedServices1.setB(selectedServicesIds.get(j));
                                                    selectedServices1.setC(monthNotesMigrated.getNotes().get(i).getA());
                                                    selectedServices.add(selectedServices1);
                                                }

                                                lastSelectedServiceId = lastSelectedServiceId + selectedServices.size() - 1;

                                                if (newService.length() > 0) {
                                                    // The new service takes serviceLastId + 1, and its
                                                    // selected-service entry takes the id after the last
                                                    // one above. In the example, that is 14, which is
                                                    // then written as selectedServiceLastId.
                                                    int serviceLastId = servicesMigrateds.getServiceLastId() + 1;

                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(newService);
                                                    service.setC("");
                                                    service.setD(0);

                                                    lastSelectedServiceId = lastSelectedServiceId + 1;

                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(lastSelectedServiceId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(monthNotesMigrated.getNotes().get(i).getA());
                                                    selectedServices.add(selectedService);

                                                    writes = writes + 1;
                                                    // toArray() is passed as varargs, so each
                                                    // SelectedServiceMigrated becomes its own array
                                                    // element rather than one nested list.
                                                    transaction.update(documentReferenceServices, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", lastSelectedServiceId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                } else {
                                                    writes = writes + 1;
                                                    transaction.update(documentReferenceServices, "selectedServiceLastId", lastSelectedServiceId,
                                                            "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                }
                                            } else {
                                                if (newService.length() > 0) {
                                                    int serviceLastId = servicesMigrateds.getServiceLastId() + 1;

                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(newService);
                                                    service.setC("");
                                                    service.setD(0);

                                                    // Without selected services, the new service's entry
                                                    // alone takes selectedServiceLastId + 1. For
                                                    // example, 10 gives 11, which is written back.
                                                    int selectedServiceLastId = servicesMigrateds.getSelectedServiceLastId() + 1;
                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(selectedServiceLastId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(monthNotesMigrated.getNotes().get(i).getA());

                                                    writes = writes + 1;
                                                    transaction.update(documentReferenceServices, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", selectedServiceLastId, "selectedServices", FieldValue.arrayUnion(selectedService));
                                                }
                                            }
                                        }
                                    }

                                    // oldNote is the exact object read in this transaction, so the
                                    // remove matches the stored element.
                                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(oldNote));
                                    transaction.update(documentReferenceClients, "clientLastId", lastClientId, "clients", FieldValue.arrayUnion(clientMigrated));
                                    writes = writes + 2;

                                    // The owner notification is written in the same transaction.
                                    // It therefore exists only if the note update commits.
                                    if (finalUpdateFcmToOwner) {
                                        DocumentReference reference = firebaseFirestore
                                                .collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification = new FirestoreSaloonNotification();
                                        notification.setId(reference.getId());
                                        notification.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification.setType("new_appointment_in_master_self");
                                        notification.setFcmToken(finalOwnerFcmToken);
                                        notification.setAndroid(finalOwnerFcmTokenIsAndroid);
                                        notification.setHolderName(mMasterModel.getName());
                                        // The new client's name comes from the dialog input. The
                                        // existing-client branch uses selectedClientName instead.
                                        notification.setClientName(clientName);
                                        notification.setNoteDate(date);
                                        notification.setNoteTime(selectedTime);
                                        notification.setNoteServices(finalNoteServices);
                                        transaction.set(reference, notification);
                                        writes = writes + 1;
                                    }
                                } else {
                                    Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                    noteChangeError = true;
                                }
                                // noteIsExists is set even when the guard failed. The success
                                // listener then shows the change alert rather than the not-found
                                // alert.
                                Log.d("FS", "NOTE IS EXISTS");
                                noteIsExists = true;
                            }
                        }
                    }
                } else if (selectedClientId > 0) {
                    DocumentSnapshot monthNotesSnapshot = transaction.get(documentReferenceMonthNotes);
                    DocumentSnapshot servicesSnapshot = transaction.get(documentReferenceServices);

                    MonthNotesMigrated monthNotesMigrated = monthNotesSnapshot.toObject(MonthNotesMigrated.class);
                    ServicesMigrated servicesMigrateds = servicesSnapshot.toObject(ServicesMigrated.class);

                    reads = reads + 2;
                    if (monthNotesMigrated != null) {
                        for (int i = 0; i < monthNotesMigrated.getNotes().size(); i++) {
                            if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {
                                // Same guard as for a new client: the note must still have E 0,
                                // empty F and G, and B, C and D equal to timestamp, savedTime and
                                // date.
                                if (monthNotesMigrated.getNotes().get(i).getE() == 0
                                        && monthNotesMigrated.getNotes().get(i).getF().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getG().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getB() == timestamp
                                        && monthNotesMigrated.getNotes().get(i).getC().equals(savedTime)
                                        && monthNotesMigrated.getNotes().get(i).getD().equals(date)) {

                                    NoteMigrated oldNote = monthNotesMigrated.getNotes().get(i);

                                    NoteMigrated newNote = new NoteMigrated();
                                    newNote.setA(monthNotesMigrated.getNotes().get(i).getA());
                                    newNote.setB(monthNotesMigrated.getNotes().get(i).getB());
                                    newNote.setC(selectedTime);
                                    newNote.setD(monthNotesMigrated.getNotes().get(i).getD());
                                    newNote.setE(selectedClientId);
                                    newNote.setF(clientFirestoreId);
                                    newNote.setG("");
                                    // H is true exactly when the linked client has a Firestore id.
                                    if  (clientFirestoreId.length() > 0) {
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

                                    String masterReminder = "";
                                    // This branch also skips the master reminder when timeError is
                                    // set.
                                    if (!timeError && mMasterModel.isReminders() && mNotesModel != null) {
                                        if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                            String reminderId = "";
                                            for (int i1 = 0; i1 < monthNotesMigrated.getMasterReminders().size(); i1++) {
                                                if (monthNotesMigrated.getMasterReminders().get(i1).getA().equals(date)) {
                                                    reminderId = monthNotesMigrated.getMasterReminders().get(i1).getB();
                                                }
                                            }
                                            if (reminderId.length() > 0) {
                                                DocumentReference documentReference = firebaseFirestore
                                                        .collection("masters-reminders").document(reminderId);
                                                DocumentSnapshot snapshot = transaction.get(documentReference);
                                                reads = reads + 1;

                                                FirestoreMasterReminder firestoreMasterReminder = snapshot.toObject(FirestoreMasterReminder.class);
                                                if (firestoreMasterReminder != null) {
                                                    List<FirestoreReminderNote> reminderNoteList = firestoreMasterReminder.getNotes();
                                                    reminderNoteList.add(new FirestoreReminderNote(monthNotesMigrated.getNotes().get(i).getA(), selectedTime));

                                                    List<String> timeList = new ArrayList<>();
                                                    for (int i1 = 0; i1 < reminderNoteList.size(); i1++) {
                                                        timeList.add(reminderNoteList.get(i1).getTime());
                                                    }
                                                    timeList.sort(new Comparator<String>() {
                                                        @Override
                                                        public int compare(String lhs, String rhs) {
                                                            return lhs.compareToIgnoreCase(rhs);
                                                        }
                                                    });

                                                    String time = timeList.get(0);

                                                    writes = writes + 1;
                                                    transaction.update(documentReference, "notes", reminderNoteList,
                                                            "time", time, "timestamp", Utils.getFirestoreRemindersTimestamp(time, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                }
                                            } else {
                                                DocumentReference documentReference = firebaseFirestore
                                                        .collection("masters-reminders").document();

                                                List<FirestoreReminderNote> reminderNotes = new ArrayList<>();
                                                FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                firestoreReminderNote.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                                firestoreReminderNote.setTime(selectedTime);
                                                reminderNotes.add(firestoreReminderNote);

                                                FirestoreMasterReminder masterReminder1 = new FirestoreMasterReminder();
                                                masterReminder1.setId(documentReference.getId());
                                                masterReminder1.setMasterId(mMasterModel.getId());
                                                masterReminder1.setTime(selectedTime);
                                                masterReminder1.setDate(date);
                                                masterReminder1.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                masterReminder1.setNotes(reminderNotes);

                                                masterReminder = documentReference.getId();
                                                transaction.set(documentReference, masterReminder1);
                                                writes = writes + 1;
                                            }
                                        } else {
                                            Log.d("FS", "to late for remind");
                                        }
                                    }

                                    if (masterReminder.length() > 0) {
                                        MasterReminderMigrated reminderMigrated = new MasterReminderMigrated();
                                        reminderMigrated.setA(date);
                                        reminderMigrated.setB(masterReminder);
                                        writes = writes + 1;
                                        // newNote has E = selectedClientId, which is above 0,
                                        // while the guard required oldNote's E to be 0. The union
                                        // and the later remove therefore never cancel each other.
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote),
                                                "masterReminders", FieldValue.arrayUnion(reminderMigrated));
                                    } else {
                                        writes = writes + 1;
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                                    }

                                    if (newService.length() > 0 || selectedServicesIds.size() > 0) {
                                        if (servicesMigrateds != null) {
                                            if (selectedServicesIds.size() > 0) {

                                                int lastSelectedServiceId = servicesMigrateds.getSelectedServiceLastId() + 1;

                                                List<SelectedServiceMigrated> selectedServices = new ArrayList<>();

                                                for (int j = 0; j < selectedServicesIds.size(); j++) {
                                                    SelectedServiceMigrated selectedServices1 = new SelectedServiceMigrated();
                                                    selectedServices1.setA(lastSelectedServiceId + j);
                                                    selectedServices1.setB(selectedServicesIds.get(j));
                                                    selectedServices1.setC(monthNotesMigrated.getNotes().get(i).getA());
                                                    selectedServices.add(selectedServices1);
                                                }

                                                lastSelectedServiceId = lastSelectedServiceId + selectedServices.size() - 1;

                                                if (newService.length() > 0) {
                                                    int serviceLastId = servicesMigrateds.getServiceLastId() + 1;

                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(newService);
                                                    service.setC("");
                                                    service.setD(0);

                                                    lastSelectedServiceId = lastSelectedServiceId + 1;

                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(lastSelectedServiceId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(monthNotesMigrated.getNotes().get(i).getA());
                                                    selectedServices.add(selectedService);

                                                    writes = writes + 1;
                                                    transaction.update(documentReferenceServices, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", lastSelectedServiceId, "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                } else {
                                                    writes = writes + 1;
                                                    transaction.update(documentReferenceServices, "selectedServiceLastId", lastSelectedServiceId,
                                                            "selectedServices", FieldValue.arrayUnion(selectedServices.toArray()));
                                                }
                                            } else {
                                                if (newService.length() > 0) {
                                                    int serviceLastId = servicesMigrateds.getServiceLastId() + 1;

                                                    ServiceMigrated service = new ServiceMigrated();
                                                    service.setA(serviceLastId);
                                                    service.setB(newService);
                                                    service.setC("");
                                                    service.setD(0);

                                                    int selectedServiceLastId = servicesMigrateds.getSelectedServiceLastId() + 1;
                                                    SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                    selectedService.setA(selectedServiceLastId);
                                                    selectedService.setB(serviceLastId);
                                                    selectedService.setC(monthNotesMigrated.getNotes().get(i).getA());

                                                    writes = writes + 1;
                                                    transaction.update(documentReferenceServices, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(service),
                                                            "selectedServiceLastId", selectedServiceLastId, "selectedServices", FieldValue.arrayUnion(selectedService));
                                                }
                                            }
                                        }
                                    }

                                    // Only a client with a Firestore id gets data written here.
                                    // The appointment is added to the client's appointments, a
                                    // notification goes into the client's fcm subcollection, and
                                    // reminders are created.
                                    if (clientFirestoreId.length() > 0) {
                                        DocumentReference reference = firebaseFirestore
                                                .collection("clients").document(clientFirestoreId)
                                                .collection("fcm").document();
                                        DocumentReference documentReferenceClientReminderTo = firebaseFirestore
                                                .collection("clients-reminders-26").document();
                                        DocumentReference documentReferenceClientReminderFrom = firebaseFirestore
                                                .collection("clients-reminders-2").document();
                                        DocumentReference documentReferenceClient = firebaseFirestore
                                                .collection("clients").document(clientFirestoreId);

                                        FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
                                        firestoreAppointment.setMasterId(mMasterModel.getId());
                                        firestoreAppointment.setNoteId(noteId);
                                        firestoreAppointment.setTimestamp(timestamp);
                                        firestoreAppointment.setTime(selectedTime);
                                        firestoreAppointment.setDate(date);
                                        writes = writes + 1;
                                        transaction.update(documentReferenceClient, "appointments",
                                                FieldValue.arrayUnion(firestoreAppointment));

                                        FirestoreClientNotification firestoreClientNotification = new FirestoreClientNotification();
                                        firestoreClientNotification.setType("appointment");
                                        firestoreClientNotification.setId(reference.getId());
                                        firestoreClientNotification.setMasterName(mMasterModel.getName());
                                        firestoreClientNotification.setTime(selectedTime);
                                        firestoreClientNotification.setDate(date);
                                        writes = writes + 1;
                                        transaction.set(reference, firestoreClientNotification);

                                        String reminderFromId = "";
                                        // Each client reminder is written only if
                                        // Utils.createRemind accepts the value passed for it.
                                        // Otherwise its id stays empty.
                                        if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 120)) {
                                            FirestoreClientReminder reminder = new FirestoreClientReminder();
                                            reminder.setId(documentReferenceClientReminderFrom.getId());
                                            reminder.setClientId(clientFirestoreId);
                                            reminder.setMasterId(mMasterModel.getId());
                                            reminder.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                            reminder.setTime(selectedTime);
                                            reminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 120));
                                            transaction.set(documentReferenceClientReminderFrom, reminder);
                                            reminderFromId = documentReferenceClientReminderFrom.getId();
                                            writes = writes + 1;
                                        }

                                        String reminderToId = "";
                                        if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 1560)) {
                                            FirestoreClientReminder reminder = new FirestoreClientReminder();
                                            reminder.setId(documentReferenceClientReminderTo.getId());
                                            reminder.setClientId(clientFirestoreId);
                                            reminder.setMasterId(mMasterModel.getId());
                                            reminder.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                            reminder.setTime(selectedTime);
                                            reminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 1560));
                                            transaction.set(documentReferenceClientReminderTo, reminder);
                                            reminderToId = documentReferenceClientReminderTo.getId();
                                            writes = writes + 1;
                                        }

                                        // The entry links noteId to both reminder ids, and an
                                        // empty id marks a reminder that was skipped. Nothing is
                                        // written when both were skipped.
                                        if (reminderFromId.length() > 0 || reminderToId.length() > 0) {
                                            ClientReminderMigrated reminderMigrated = new ClientReminderMigrated();
                                            reminderMigrated.setA(noteId);
                                            reminderMigrated.setB(reminderFromId);
                                            reminderMigrated.setC(reminderToId);
                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(reminderMigrated));
                                            writes = writes + 1;
                                        }
                                    }

                                    // The remove comes after the union above. Both run on the same
                                    // document in one transaction and are applied in order.
                                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(oldNote));
                                    writes = writes + 1;

                                    // Same owner notification as for a new client, but with the
                                    // existing client's name.
                                    if (finalUpdateFcmToOwner) {
                                        DocumentReference reference = firebaseFirestore
                                                .collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification = new FirestoreSaloonNotification();
                                        notification.setId(reference.getId());
                                        notification.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification.setType("new_appointment_in_master_self");
                                        notification.setFcmToken(finalOwnerFcmToken);
                                        notification.setAndroid(finalOwnerFcmTokenIsAndroid);
                                        notification.setHolderName(mMasterModel.getName());
                                        notification.setClientName(selectedClientName);
                                        notification.setNoteDate(date);
                                        notification.setNoteTime(selectedTime);
                                        notification.setNoteServices(finalNoteServices);
                                        transaction.set(reference, notification);
                                        writes = writes + 1;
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
                } else {
                    DocumentSnapshot monthNotesSnapshot = transaction.get(documentReferenceMonthNotes);
                    MonthNotesMigrated monthNotesMigrated = monthNotesSnapshot.toObject(MonthNotesMigrated.class);

                    reads = reads + 1;
                    if (monthNotesMigrated != null) {
                        for (int i = 0; i < monthNotesMigrated.getNotes().size(); i++) {
                            if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {
                                // The same guard applies: E 0, empty F and G, and B, C and D
                                // unchanged since loading.
                                if (monthNotesMigrated.getNotes().get(i).getE() == 0
                                        && monthNotesMigrated.getNotes().get(i).getF().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getG().equals("")
                                        && monthNotesMigrated.getNotes().get(i).getB() == timestamp
                                        && monthNotesMigrated.getNotes().get(i).getC().equals(savedTime)
                                        && monthNotesMigrated.getNotes().get(i).getD().equals(date)) {

                                    // The note is rewritten only when time, online state, service
                                    // time or personal event differ from the stored note.
                                    // Otherwise nothing is written, but noteIsExists is still set,
                                    // so the dialog closes as on success.
                                    if (!selectedTime.equals(monthNotesMigrated.getNotes().get(i).getC())
                                            || onlineState != (monthNotesMigrated.getNotes().get(i).isH())
                                            || !serviceTime.equals(monthNotesMigrated.getNotes().get(i).getI())
                                            || personalEvent != (monthNotesMigrated.getNotes().get(i).getK())) {
                                        NoteMigrated oldNote = monthNotesMigrated.getNotes().get(i);

                                        NoteMigrated newNote = new NoteMigrated();
                                        newNote.setA(monthNotesMigrated.getNotes().get(i).getA());
                                        newNote.setB(monthNotesMigrated.getNotes().get(i).getB());
                                        newNote.setC(selectedTime);
                                        newNote.setD(monthNotesMigrated.getNotes().get(i).getD());
                                        newNote.setE(0);
                                        newNote.setF("");
                                        newNote.setG("");
                                        newNote.setH(onlineState);
                                        newNote.setI(serviceTime);
                                        // J, L, M and N are kept from the stored note.
                                        // noteComment, income, tips and expenses are not used in
                                        // this branch.
                                        newNote.setJ(monthNotesMigrated.getNotes().get(i).getJ());
                                        newNote.setK(personalEvent);
                                        newNote.setL(monthNotesMigrated.getNotes().get(i).getL());
                                        newNote.setM(monthNotesMigrated.getNotes().get(i).getM());
                                        newNote.setN(monthNotesMigrated.getNotes().get(i).getN());

                                        // The remove runs before the union on the same document,
                                        // so the array ends with newNote in place of oldNote.
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(oldNote));
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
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

                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d("FS", "Transaction success!");
                hideLoading();
                // The flags were set by the transaction function. A missing note shows the
                // not-found alert, and a changed note shows the change alert and keeps the dialog
                // open.
                if (noteIsExists) {
                    if (noteChangeError) {
                        // The flag is cleared before the alert, so a later save starts without it.
                        noteChangeError = false;
                        showAlertNoteChangeError(false);
                    } else {
                        dismiss();
                    }
                } else {
                    showAlertNoteNotExistsError(false);
                }
                // The totals default to 0 when missing. This save's reads and writes are added to
                // them.
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0)
                        + reads).apply();
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0)
                        + writes).apply();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                // On failure, nothing from this save is committed and the flags are not checked.
                // Only a toast is shown.
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void deleteEmptySeat() {
        // Reset before each attempt so the outcome flags from an earlier run do not leak into this
        // one.
        noteChangeError = false;
        noteIsExists = false;
        showLoading();
        // One document per month holds every note for that month in its "notes" array.
        final DocumentReference documentReferenceMonthNotes = firebaseFirestore
                .collection("masters")
                .document(mMasterModel.getId())
                .collection("database")
                .document("notes")
                .collection("notes")
                .document(monthYear);
        firebaseFirestore.runTransaction(new Transaction.Function<Integer>() {
            @Override
            public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                // Firestore transactions need all reads before any write, so the snapshot is taken
                // first.
                DocumentSnapshot snapshot = transaction.get(documentReferenceMonthNotes);
                int removed = 0;
                // A missing month document yields null, which leaves noteIsExists false and leads
                // to the not-exists alert.
                MonthNotesMigrated monthNotesMigrated = snapshot.toObject(MonthNotesMigrated.class);

                if (monthNotesMigrated != null) {
                    // No break here, so every note carrying this noteId is checked.
                    for (int i = 0; i < monthNotesMigrated.getNotes().size(); i++) {
                        if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {
                            // Only an untouched empty seat may be removed
                            if (monthNotesMigrated.getNotes().get(i).getE() == 0
                                    && monthNotesMigrated.getNotes().get(i).getF().equals("")
                                    && monthNotesMigrated.getNotes().get(i).getG().equals("")
                                    && monthNotesMigrated.getNotes().get(i).getB() == timestamp
                                    && monthNotesMigrated.getNotes().get(i).getC().equals(savedTime)
                                    && monthNotesMigrated.getNotes().get(i).getD().equals(date)) {
                                // arrayRemove drops only elements equal to the given value, so the
                                // element read from the snapshot is passed in whole.
                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(monthNotesMigrated.getNotes().get(i)));
                                removed++;
                            } else {
                                Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                noteChangeError = true;
                            }
                            Log.d("FS", "NOTE IS EXISTS");
                            // Set whether the note was removed or found changed, so the success
                            // listener can tell three outcomes apart.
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
                hideLoading();
                //Count reads
                int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                // One read and one write are counted in preferences for each
                // committed removal.
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads + removed).apply();
                //Count writes
                int lastStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastStatWrites + removed).apply();
                // The confirmation dialog closes on both success and failure.
                if (alertDialogConfirmDeleteEmptySeat != null)
                    alertDialogConfirmDeleteEmptySeat.dismiss();
                // Removed closes this dialog, found but changed shows the change alert, and not
                // found shows the not-exists alert.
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
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@androidx.annotation.NonNull Exception e) {
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                if (alertDialogConfirmDeleteEmptySeat != null)
                    alertDialogConfirmDeleteEmptySeat.dismiss();
                // On failure this dialog stays open, so the user can try again.
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showAlertNoteChangeError(boolean isDeletedEmpty) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Not cancelable, so only the OK button closes it, and that also closes this fragment.
        alertDialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_change_error, null);

        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        // When true, the layout's default description is replaced with the deletion-specific text.
        if (isDeletedEmpty) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_description));
        }

        alertDialog.setView(view);
        alertDialogNoteChangeError = alertDialog.create();
        // A transparent window lets the custom layout's own background shape show.
        Objects.requireNonNull(alertDialogNoteChangeError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteChangeError.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps less than 200 ms after the last one are ignored; the timestamp is shared by
                // every button in this fragment.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoteChangeError.dismiss();
                dismiss();
            }
        });
    }

    private void showAlertNoteNotExistsError(boolean isDeletedEmpty) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_not_exists_error, null);

        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        if (isDeletedEmpty) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_not_exists_description));
        }

        alertDialog.setView(view);
        alertDialogNoteNotExistsError = alertDialog.create();
        Objects.requireNonNull(alertDialogNoteNotExistsError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteNotExistsError.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoteNotExistsError.dismiss();
                dismiss();
            }
        });
    }

    private void showLoading() {
        // The spinner appears only if the work takes longer than 300 ms, so quick results never
        // flash it.
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    private void hideLoading() {
        // Removing the pending post matters when the result arrives before 300 ms; otherwise the
        // spinner would show after loading had ended.
        if (handlerCircleLoading != null) handlerCircleLoading.removeCallbacksAndMessages(null);
        if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();
    }

}

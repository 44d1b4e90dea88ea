package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointment;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointmentClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreClientReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.ClientToNote;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.ClientToNoteAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for filling an existing note slot. It can link an existing client, create a new client,
 * or keep the slot as an empty seat, with time, duration, services, comment and finance. It saves
 * to SQLite and, depending on account state, mirrors the note to Firestore month documents, client
 * appointments and reminders.
 */
public class NoteEmptyDialogFragment extends DialogFragment {

    private Context context;

    private RecyclerView recyclerViewClients;
    private RecyclerView recyclerViewSelectedServices;
    private RecyclerView recyclerViewServices;

    private ImageFilterView imageFilterViewAddFromClients;
    private ImageFilterView imageFilterViewRemoveName;
    private ImageFilterView imageFilterViewRemoveClient;
    private ImageFilterView imageFilterViewClientPhoto;
    private ImageFilterView imageFilterViewAddService;
    private ImageFilterView imageFilterViewCommentHistory;
    private ImageFilterView imageFilterViewDeleteEmptySeat;
    private ImageFilterView imageFilterViewOnline;
    private ImageFilterView imageFilterViewClientOnline;

    private ConstraintLayout constraintLayoutClient;
    private ConstraintLayout constraintLayoutDialog;
    private ConstraintLayout constraintLayoutClientPhoto;
    private ConstraintLayout constraintLayoutClientPhotoBackground;

    private Handler handlerCircleLoading;

    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;

    private AppCompatEditText appCompatEditTextName;
    private AppCompatEditText appCompatEditTextPhoneNumber;
    private AppCompatEditText appCompatEditTextClientComment;
    private AppCompatEditText appCompatEditTextNoteComment;
    private AppCompatEditText appCompatEditTextService;

    private LinearLayoutCompat linearLayoutCompatServiceTime;
    private RelativeLayout relativeLayoutService;
    private RelativeLayout relativeLayoutNoteComment;
    private AppCompatButton appCompatButtonOk;

    private ClientToNoteAdapter clientToNoteAdapter;
    private SelectedServiceAdapter selectedServiceAdapter;
    private AddServicesAdapter addServicesAdapter;
    private AddServicesAdapter addServicesAdapterEditText;

    private View view;

    private TextView textViewDate;
    private TextView textViewTime;
    private TextView textViewTimeError;
    private TextView textViewClientGroup;
    private TextView textViewClientName;
    private TextView textViewClientComment;
    private TextView textViewPersonalEvent;
    private TextView textViewAddFinance;
    private TextView textViewNameDescription;
    private TextView textViewPhoneNumberDescription;
    private TextView textViewServiceDescription;
    private TextView textViewServiceTime;

    private SQLiteDatabase sqLiteDatabase;
    private FirebaseFirestore firebaseFirestore;

    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesFinance;
    private SharedPreferences sharedPreferencesAnimateDialogs;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SharedPreferences sharedPreferencesOnline;
    private SharedPreferences sharedPreferencesSchedule;

    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedReload sharedReload;
    private SharedUser sharedUser;

    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private ReloadModel mReloadModel;

    private Note note;

    /**
     * Moment of the last accepted tap, shared by all handlers to drop taps that come too close
     * together.
     */
    private long timeButtonClick = 0;
    private long timestamp = 0;

    /**
     * noteId together with timestamp identifies this note inside the online month document.
     */
    private int noteId = 0;
    private int startPickerHours = 10;
    private int startPickerMinutes = 0;
    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;
    private int selectedClientId = 0;
    private int personalEvent = 0;
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;

    private String date = "";
    private String savedTime = "";
    /**
     * savedTime is the time the note had when opened and selectedTime the one chosen now. A
     * difference means the note is being moved.
     */
    private String selectedTime = "";
    private String clientFirestoreId = "";
    private String monthYear = "";
    private String currency = "USD";
    /**
     * Duration in "HH:mm". "00:00" means none and is saved as "".
     */
    private String serviceTime = "00:00";

    private boolean newClient = false;
    private boolean onlineState = false;
    /**
     * savedOnlineState is the seat's published state on opening, and onlineState is the state the
     * user picked.
     */
    private boolean savedOnlineState = false;
    private boolean timeError = false;
    /**
     * Whether the Firestore month document for monthYear already exists. It decides between update
     * and create.
     */
    private boolean monthYearCreated = false;
    private boolean createNewService = false;
    private boolean setReloadModel = false;
    private boolean clientChanged = false;
    /**
     * True until the first user data arrives and fills the dialog from the note.
     */
    private boolean setNote = true;
    private boolean serviceAdded = false;

    private List<ClientToNote> clients = new ArrayList<>();
    /**
     * Ids of the chosen services, kept without duplicates. selectedServices is derived from it.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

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
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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
            public void onClientToNoteClick(int id, String name, String phoneNumber, String comment) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();
                // Picking a client closes the keyboard and search before selectClient fills the
                // client section.
                Utils.hideKeyboard(context, view);

                resetLiveSearch();
                hideEdit();

                selectClient(id);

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

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogClientMini(selectedClientId);

            }
        });

        constraintLayoutClientPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogClientMini(selectedClientId);

            }
        });

        textViewClientComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogClientMini(selectedClientId);

            }
        });

        textViewPersonalEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertCommentHistory();

            }
        });

        imageFilterViewDeleteEmptySeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogDeleteEmptySeat();

            }
        });

        textViewAddFinance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogAddFinance();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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
                                                            }, 300);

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
                                                            }, 300);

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
                                                        }, 300);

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
                                                            }, 300);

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
                                                    }, 300);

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
}

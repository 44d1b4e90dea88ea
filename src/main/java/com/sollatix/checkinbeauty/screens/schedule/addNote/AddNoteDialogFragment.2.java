package com.sollatix.checkinbeauty.screens.schedule.addNote;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.ClientToNote;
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
 * Dialog for adding one schedule note on a date and time. The note can be for an existing client,
 * a new client typed by name, or an empty seat. It can also carry services, a duration, a comment
 * and finance fields. The master's isDbMigrated flag picks the save path: the migrated path goes
 * through createNote, and the other path goes through SQLiteHelper.
 */
public class AddNoteDialogFragment extends DialogFragment {

    private View view;
    private Context context;
    private TextView textViewDate, textViewTime, textViewTimeError, textViewPersonalEvent, textViewNameDescription,
            textViewServiceDescription, textViewServiceTime, textViewPhoneNumberDescription, textViewClientGroup,
            textViewClientName, textViewClientComment, textViewAddFinance;
    private ImageFilterView imageFilterViewAddService, imageFilterViewAddFromClients, imageFilterViewRemoveName,
            imageFilterViewRemoveClient, imageFilterViewClientPhoto, imageFilterViewCommentHistory;
    private ImageFilterView imageFilterViewOnline, imageFilterViewClientOnline;
    private RelativeLayout relativeLayoutService, relativeLayoutNoteComment;
    private RecyclerView recyclerViewClients, recyclerViewServices, recyclerViewSelectedServices;
    private LinearLayoutCompat linearLayoutCompatServiceTime;
    private ConstraintLayout constraintLayoutClient, constraintLayoutClientPhoto, constraintLayoutDialog;
    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private AppCompatButton appCompatButtonOk;
    private AppCompatEditText appCompatEditTextName, appCompatEditTextPhoneNumber, appCompatEditTextService,
            appCompatEditTextClientComment, appCompatEditTextNoteComment;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private ClientToNoteAdapter clientToNoteAdapter;
    private AddServicesAdapter addServicesAdapter, addServicesAdapterEditText;
    private SelectedServiceAdapter selectedServiceAdapter;
    private FirebaseFirestore firebaseFirestore;
    private SQLiteDatabase sqLiteDatabase;
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private ReloadModel mReloadModel;

    /**
     * One tap timestamp shared by every clickable view in the dialog, so a tap on any control
     * within the window after another tap is ignored. It uses elapsedRealtime, which is monotonic
     * and is not affected by changes to the wall clock.
     */
    private long timeButtonClick = 0, timestamp = 0;
    /**
     * Initial values shown by the two time pickers. The start picker opens at 10:00 until a time
     * is chosen. The duration picker follows whatever serviceTime was last set to.
     * selectedClientId stays 0 while no client is selected, and the save logic tests it with > 0.
     */
    private int startPickerHours = 10, startPickerMinutes = 0, startPickerServiceHours = 0, startPickerServiceMinutes = 0,
            selectedClientId = 0, personalEvent = 0, income = 0, tips = 0, expenses = 0;
    private boolean newClient = false, onlineCreate = false, timeError = false, createNewService = false;
    private boolean setReloadModel = false, setNote = true, clientChanged = false, serviceAdded = false;
    /**
     * serviceTime uses the "HH:MM" form. "00:00" means no duration and is turned into "" just
     * before saving.
     */
    private String date = "", selectedTime = "", clientFirestoreId = "", currency = "USD", serviceTime = "00:00";
    private List<ClientToNote> clients = new ArrayList<>();
    /**
     * Ids of the chosen services, kept free of duplicates. selectedServices is rebuilt from these
     * ids each time a service is added.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>(), services = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();
    private SharedUser sharedUser;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesWhatsAppRemindersTemplate,
            sharedPreferencesOnline, sharedPreferencesFinance, sharedPreferencesSchedule,
            sharedPreferencesAnimateDialogs;
    private SharedReload sharedReload;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;

    /**
     * Inflates the dialog, binds its views and wires every listener. All real data arrives later
     * through the activity-scoped view models, so handlers must cope with the models still being
     * null or loading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background means only the layout's own drawing shows, not the
        // default dialog frame.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        view = inflater.inflate(R.layout.dialog_fragment_add_note, container, false);
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        // Dialog animation is on unless the user has turned it off, because the preference
        // defaults to true.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }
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
        // The currency has to be read before the service adapters are built, because they take it
        // in their constructors.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");
        recyclerViewClients.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The client list shows phone numbers unless the schedule preference turns them off.
        clientToNoteAdapter = new ClientToNoteAdapter(
                sharedPreferencesSchedule.getBoolean("sp_schedule_show_client_phone_number", true));
        recyclerViewClients.setAdapter(clientToNoteAdapter);
        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        addServicesAdapterEditText = new AddServicesAdapter(services, currency, true);
        recyclerViewServices.setAdapter(addServicesAdapterEditText);
        recyclerViewSelectedServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        selectedServiceAdapter = new SelectedServiceAdapter(selectedServices, currency);
        recyclerViewSelectedServices.setAdapter(selectedServiceAdapter);
        // These view models are scoped to the activity, so this dialog shares state with its host.
        // Observing with the view lifecycle owner stops the updates when the dialog's view is
        // destroyed.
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
        // Every non-null user model refreshes the cached sub-models. The flags below decide which
        // one-off UI work that emission also triggers.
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
                    // The setNote flag starts true and is cleared before the call, so setNote()
                    // runs only for the first user model that arrives.
                    if (setNote) {
                        setNote = false;
                        setNote();
                    }
                    // When clientChanged is set, the next emission re-selects the current client
                    // and rebuilds the client list from the fresh migrated data.
                    if (clientChanged == true) {
                        clientChanged = false;
                        selectClient(selectedClientId);
                        clients = MigratedHelper.getClientsToNote(
                                mClientsModel.getClientsMigrated().getClients(),
                                mClientsModel.getClientsMigrated().getGroups());
                        // Clients are sorted by name without regard to case, so "anna" and "Anna"
                        // sit together.
                        clients.sort(new Comparator<ClientToNote>() {
                            @Override
                            public int compare(ClientToNote lhs, ClientToNote rhs) {
                                return lhs.getClientName().compareToIgnoreCase(rhs.getClientName());
                            }
                        });
                        clientToNoteAdapter.setClients(clients);
                    }
                    // When serviceAdded is set, the next emission reloads and re-sorts the
                    // services by name, ignoring case.
                    if (serviceAdded == true) {
                        serviceAdded = false;
                        services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                        services.sort(new Comparator<Service>() {
                            @Override
                            public int compare(Service lhs, Service rhs) {
                                return lhs.getName().compareToIgnoreCase(rhs.getName());
                            }
                        });
                        // addServicesAdapter is not created in this method, so it can still be
                        // null at this point.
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
                // Debounce: the tap is dropped if it comes less than 250 ms after the last
                // accepted tap on any control.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isLoading()) {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                } else {
                    // Going online needs an active subscription of type 2 and a signed-in user.
                    // Any other subscription state sends the user to the subscriptions screen.
                    if (mMasterModel.isSubsActive() &&
                            mMasterModel.getSubsType() == 2) {
                        if (mMasterModel.isAuth()) {
                            changeOnlineState();
                        } else {
                            startAlertAuthRequired();
                        }
                    } else {
                        // The request to navigate is published through the shared reload model.
                        // setReloadModel records that this was done before the dialog closes.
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
                // The picker is 24-hour and opens at the last chosen start time.
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                                // The hour and minute are zero-padded into "HH:MM", so 9 and 5
                                // become "09:05". This is the same form that the day check and the
                                // save use.
                                selectedTime = String.format("%02d", i) + ":" + String.format("%02d", i1);
                                textViewTime.setText(selectedTime);
                                startPickerHours = i;
                                startPickerMinutes = i1;
                                boolean timeThisDay;
                                // The clash check reads the migrated notes or SQLite, following
                                // the same flag that picks the save path.
                                if (mMasterModel.isDbMigrated()) {
                                    timeThisDay = MigratedHelper.checkTimeThisDay(date, selectedTime, notesMigrated);
                                } else {
                                    timeThisDay = SQLiteHelper.getInstance(context).checkTimeThisDay(date, selectedTime);
                                }
                                // If a note already exists at this time on this date, timeError is
                                // set and the message is shown. Choosing a free time clears both.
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
        appCompatEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Clients are loaded only once, on first focus. If mMasterModel is still null,
                    // the list stays empty and the next focus tries again.
                    if (clients.size() == 0) {
                        if (mMasterModel != null) {
                            // A migrated account whose clients model has not arrived yet falls
                            // through to reading clients from SQLite.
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
                        // The list stays hidden on focus alone. It appears only when the user
                        // types or taps add-from-clients.
                        recyclerViewClients.setVisibility(View.GONE);
                    }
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
                // The same lazy load as on focus, so the list is ready whichever of the two
                // happens first.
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
                // The full client list opens only while the name field is empty. Otherwise the
                // text watcher's filtered view stays as it is.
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
            public void afterTextChanged(Editable editable) {
                // Whitespace-only input counts as empty and leads to an empty seat.
                if (editable.toString().trim().length() > 0) {
                    imageFilterViewRemoveName.setVisibility(View.VISIBLE);
                    imageFilterViewAddFromClients.setVisibility(View.GONE);
                    // The filter is given the current clients list, so it searches whatever was
                    // loaded most recently.
                    clientToNoteAdapter.filter(editable.toString().trim(), clients);
                    // At least one match means an existing client is expected. The new-client
                    // fields are hidden and cleared, so leftover phone or comment text is not
                    // saved.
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
                        // No match means saving will create a new client with this name. The
                        // phone, client comment, note comment, service and finance fields are
                        // shown.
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
                    // An empty name means the note becomes an empty seat with no client, so the
                    // client-specific fields are cleared and hidden.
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
            public void onClientToNoteClick(int clientId, String clientName, String clientPhone, String clientComment) {
                // Picking a client from the list ends the search and the editing state before the
                // client is shown as selected.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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
        imageFilterViewRemoveName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // The photo, name and comment of the selected client all open the same mini client dialog
        // for selectedClientId.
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
        appCompatEditTextService.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Services are filtered against the current services list. If nothing matches, the
                // typed text becomes the name of a new service when the note is saved.
                if (editable.toString().trim().length() > 0) {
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
                    resetAddServices();
                }
            }
        });
        addServicesAdapterEditText.setOnAddServiceClickListener(new AddServicesAdapter.OnAddServiceClickListener() {
            @Override
            public void onAddServiceClick(int serviceId) {
                // This handler uses a shorter 200 ms debounce window than the 250 ms used by most
                // other controls.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Adding a service that is already selected leaves the id list unchanged.
                if (!selectedServicesIds.contains(serviceId)) {
                    selectedServicesIds.add(serviceId);
                }
                if (selectedServicesIds.size() > 0) {
                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated()) {
                            // The selected services are rebuilt from the id list each time, from
                            // the migrated services or from SQLite. If mMasterModel is null the
                            // previous list is kept.
                            selectedServices = MigratedHelper.getSelectedServices(
                                    selectedServicesIds,
                                    mServicesModel.getServicesMigrated().getServices());
                        } else {
                            selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                        }
                    }
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                }
                // The duration is filled in automatically only while a subscription is active.
                // Otherwise serviceTime stays as it was.
                if (mMasterModel != null) {
                    if (mMasterModel.isSubsActive()) {
                        // Sum the durations of the selected services, capped at 23:59
                        int serviceWorkingMinutes = 0;
                        for (int i = 0; i < selectedServices.size(); i++) {
                            // Each time must be "HH:MM" with two-digit hours: substring(0, 2) is
                            // read as hours and substring(3, 5) as minutes. Empty values and
                            // "00:00" are skipped. For example, "01:30" and "00:45" add up to 135
                            // minutes.
                            if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                                serviceWorkingMinutes += ((Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2))) * 60) +
                                        Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                            }
                        }
                        // When the total is zero, the shown duration and serviceTime are left as
                        // they were.
                        if (serviceWorkingMinutes > 0) {
                            // 1439 minutes is 23:59, the largest value the 24-hour duration picker
                            // can show.
                            if (serviceWorkingMinutes > 1439) {
                                serviceWorkingMinutes = 1439;
                            }
                            // For example, 135 minutes gives 2 hours and 15 minutes, which is
                            // "02:15". The result also becomes the picker's starting value.
                            int workingHours = serviceWorkingMinutes / 60;
                            int workingMinutes = serviceWorkingMinutes % 60;
                            serviceTime = String.format("%02d", workingHours) + ":" + String.format("%02d", workingMinutes);
                            startPickerServiceHours = workingHours;
                            startPickerServiceMinutes = workingMinutes;
                            textViewServiceTime.setText(serviceTime);
                        }
                    }
                }
                // The search text is cleared and createNewService is reset, so a service that has
                // been picked is not also sent as a new service name.
                appCompatEditTextService.setText("");
                createNewService = false;
                clearFocusEditText();
            }
        });
        // Marking a personal event needs a loaded profile with an active subscription. Without a
        // subscription the user is sent to the subscriptions screen.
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
        // The duration picker has the same gate as the personal event: a loaded profile and an
        // active subscription.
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
                        if (mMasterModel.isSubsActive()) {
                            TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog,
                                    new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker timePicker, int i, int i1) {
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
        // Opening the add-services dialog drops any pending new-service text first.
        imageFilterViewAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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
        selectedServiceAdapter.setOnRemoveSelectedServiceClickListener(new SelectedServiceAdapter.OnRemoveSelectedServiceClickListener() {
            @Override
            public void onRemoveSelectedServiceClick(int serviceId, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                if (selectedServicesIds.contains(serviceId)) {
                    // The cast to Integer makes List.remove(Object) remove the id itself. Without
                    // it, remove(int) would treat the id as an index.
                    selectedServicesIds.remove((Integer) serviceId);
                    // The adapter's position must index selectedServices directly, so this list
                    // and the adapter's rows have to stay in the same order.
                    selectedServices.remove(position);
                    selectedServiceAdapter.notifyItemRemoved(position);
                }
                if (mMasterModel != null) {
                    // The duration is recomputed from the remaining services with the same parsing
                    // and the 23:59 cap as when adding.
                    if (mMasterModel.isSubsActive()) {
                        // Sum the durations of the remaining services, capped at 23:59
                        int serviceWorkingMinutes = 0;
                        for (int i = 0; i < selectedServices.size(); i++) {
                            if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                                serviceWorkingMinutes += ((Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2))) * 60) +
                                        Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                            }
                        }
                        // Removing the last service gives a zero total, which leaves the previous
                        // duration in place.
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
        // Tapping the client area or the dialog background only clears focus from the edit fields.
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
        // Saves the note. Which path it takes depends on the migration flag, whether a new client
        // is being created, whether an existing client is selected, and onlineCreate.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Nothing is saved without a network connection, including the local SQLite paths
                // below.
                if (Utils.isNetworkAvailable(context)) {
                    if (mMasterModel != null) {
                        String noteComment = "", clientName, clientPhone, clientComment = "", newServiceName = "";
                        if (appCompatEditTextNoteComment.getText() != null) {
                            // Apostrophes are removed from every free-text value before saving.
                            noteComment = appCompatEditTextNoteComment.getText().toString().trim().replace("'", "");
                        }
                        // This overwrites the field itself, so after the first tap on OK the
                        // duration stays "" for later attempts.
                        if (serviceTime.equals("00:00")) {
                            serviceTime = "";
                        }
                        // A new service name is sent only when the search found no match and the
                        // trimmed text is not empty.
                        if (createNewService && appCompatEditTextService.getText() != null && appCompatEditTextService.getText().toString().trim().length() > 0) {
                            newServiceName = appCompatEditTextService.getText().toString().trim();
                        }
                        Log.d("FS", "newServiceName: " + newServiceName);
                        if (mMasterModel.isDbMigrated()) {
                            if (!mMasterModel.isLoading()) {
                                // Saving on the migrated path needs an active subscription of type
                                // 2. Anything else sends the user to the subscriptions screen
                                // instead of saving.
                                if (mMasterModel.isSubsActive() &&
                                        mMasterModel.getSubsType() == 2) {
                                    if (newClient) {
                                        if (appCompatEditTextName.getText() != null) {
                                            if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                                                clientName = appCompatEditTextName.getText().toString().trim().replace("'", "");
                                                clientPhone = "";
                                                if (appCompatEditTextPhoneNumber.getText() != null) {
                                                    if (appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                                                        // Apostrophes, hyphens and spaces are stripped from
                                                        // the phone, so "12 34-56" is stored as "123456".
                                                        clientPhone = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "").replace("-", "").replace(" ", "");
                                                    }
                                                }
                                                if (appCompatEditTextClientComment.getText() != null) {
                                                    if (appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                                        clientComment = appCompatEditTextClientComment.getText().toString().trim().replace("'", "");
                                                    }
                                                }
                                                // The new client is rejected if any existing client
                                                // has exactly the same name (case-sensitive), or the
                                                // same phone when a phone was given. The loop checks
                                                // every client.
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
                                                    createNote(true, clientName, clientPhone, clientComment, noteComment, newServiceName);
                                                }
                                            } else {
                                                // A new client with an empty trimmed name closes the
                                                // dialog without saving.
                                                dismiss();
                                            }
                                        }
                                    } else {
                                        // Without a new client, the note goes to the selected
                                        // client or becomes an empty seat.
                                        createNote(false, "", "", "", noteComment, newServiceName);
                                    }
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
                                            // This creates the client, the note and its services
                                            // together. A result greater than 0 is taken as
                                            // success, and anything else is reported as an
                                            // existing client.
                                            int clientId = SQLiteHelper.getInstance(context).createClientAddNoteAddServices(sqLiteDatabase,
                                                    clientName, clientPhone, clientComment, timestamp, selectedTime, date, serviceTime, noteComment,
                                                    personalEvent, income, tips, expenses, selectedServicesIds, newServiceName);
                                            if (clientId > 0) {
                                                mReloadModel.setMonthNotes(true);
                                                mReloadModel.setShowAds(true);
                                                sharedReload.setReloadModel(mReloadModel);
                                                setReloadModel = true;
                                                addMasterReminder(selectedTime, date, timestamp, clientId);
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
                                // A selected client with a Firestore id is saved both locally and
                                // online. A client without one is saved only to SQLite.
                                if (selectedClientId > 0) {
                                    if (clientFirestoreId.length() > 0) {
                                        if (mMasterModel.isLoading()) {
                                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                        } else {
                                            createLocalAndOnlineNote(noteComment, newServiceName);
                                        }
                                    } else {
                                        if (mMasterModel.isLoading()) {
                                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                        } else {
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
                                    // With no client selected, the empty seat is created online
                                    // only when onlineCreate is set.
                                    if (onlineCreate) {
                                        if (mMasterModel.isLoading()) {
                                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                                        } else {
                                            createLocalAndOnlineNote(noteComment, newServiceName);
                                        }
                                    } else {
                                        // The local empty seat is saved without a master reminder,
                                        // unlike the client branches above.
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
                        // A null master model at save time is reported as an account error.
                        Toast.makeText(context, context.getString(R.string.toast_error_account), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

}

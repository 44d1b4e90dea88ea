package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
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
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.SaloonClientToNote;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonClientToNoteAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SelectedMasterModel;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedSelectedMaster;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog that fills an empty seat in the schedule. The user can keep it empty, pick an existing
 * client or type a new one, then set the time, services, duration and a note comment before saving
 * through updateNote.
 */
public class NoteEmptySMDialogFragment extends DialogFragment {

    private View view;
    private Context context;

    private ImageFilterView imageFilterViewRemoveName;
    private ImageFilterView imageFilterViewAddFromClients;
    private ImageFilterView imageFilterViewRemoveClient;
    private ImageFilterView imageFilterViewCommentHistory;
    private ImageFilterView imageFilterViewAddService;
    private ImageFilterView imageFilterViewClientPhoto;
    private ImageFilterView imageFilterViewDeleteEmptySeat;
    private ImageFilterView imageFilterViewOnline;
    private ImageFilterView imageFilterViewClientOnline;
    private ConstraintLayout constraintLayoutClientPhoto;
    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private ConstraintLayout constraintLayoutClient;
    private ConstraintLayout constraintLayoutDialog;
    private TextView textViewClientGroup;
    private TextView textViewMasterName;
    private TextView textViewDate;
    private TextView textViewTime;
    private TextView textViewTimeError;
    private TextView textViewClientName;
    private TextView textViewClientComment;
    private TextView textViewNameDescription;
    private TextView textViewPhoneNumberDescription;
    private TextView textViewServiceDescription;
    private TextView textViewPersonalEvent;
    private TextView textViewAddFinance;
    private TextView textViewServiceTime;
    private AppCompatEditText appCompatEditTextName;
    private AppCompatEditText appCompatEditTextService;
    private AppCompatEditText appCompatEditTextPhoneNumber;
    private AppCompatEditText appCompatEditTextClientComment;
    private AppCompatEditText appCompatEditTextNoteComment;
    private RelativeLayout relativeLayoutService;
    private RelativeLayout relativeLayoutNoteComment;
    private RecyclerView recyclerViewClients;
    private RecyclerView recyclerViewSelectedServices;
    private RecyclerView recyclerViewServices;
    private LinearLayoutCompat linearLayoutCompatServiceTime;
    private LinearLayoutCompat linearLayoutCompatMasterClient;
    private AppCompatButton appCompatButtonOk;
    private ProgressBar progressBar;

    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesSchedule;
    private SharedPreferences sharedPreferencesOnline;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SharedPreferences sharedPreferencesFinance;
    private SharedPreferences sharedPreferencesAnimateDialogs;

    /**
     * Unique ids of the chosen services. selectedServices is rebuilt from these ids on each add.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();

    private List<SaloonClientToNote> saloonClientsToNote = new ArrayList<SaloonClientToNote>();
    private SaloonClientToNoteAdapter saloonClientToNoteAdapter;
    private AddServicesAdapter addServicesAdapter;
    private AddServicesAdapter addServicesAdapterEditText;
    private SelectedServiceAdapter selectedServiceAdapter;

    /**
     * Time of the last accepted tap, measured with elapsedRealtime. Every debounced handler reads
     * and writes it.
     */
    private long timeButtonClick = 0;

    /**
     * Placeholder only. It is replaced from preferences before any adapter is built.
     */
    private String currency = "USD";
    /**
     * Service duration as "HH:mm". "00:00" means none and is turned into "" when OK is pressed.
     */
    private String serviceTime = "00:00";
    private String date = "";
    private String selectedTime = "";
    private String clientFirestoreId = "";
    private String selectedClientMasterId = "";

    /**
     * Stays true until the first selected-master emission has filled the form.
     */
    private boolean setNote = true;
    private boolean serviceAdded = false;
    /**
     * True only while the typed name matches no client. OK then tries to create that client.
     */
    private boolean newClient = false;
    /**
     * True while the service search text matches no service. OK then sends that text as a new
     * service name.
     */
    private boolean createNewService = false;

    /**
     * Default start time offered by the time picker: 10:00.
     */
    private int startPickerHours = 10;
    private int startPickerMinutes = 0;
    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;

    private int selectedClientId = 0;

    private MasterModel mMasterModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SelectedMasterModel mSelectedMasterModel;
    private SaloonModel mSaloonModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;

    private SharedUser sharedUser;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedSelectedMaster sharedSelectedMaster;

    private FirebaseFirestore firebaseFirestore;

    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;

    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window background is made transparent so only the layout's own background shows.
        // This throws if there is no dialog or window, so the fragment must be shown as a dialog.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        view = inflater.inflate(R.layout.dialog_fragment_note_empty_sm, container, false);
        context = inflater.getContext();

        firebaseFirestore = FirebaseFirestore.getInstance();

        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);

        // Dialog animation is on unless the preference is explicitly false.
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

        // The adapters take the currency when they are constructed, so it must be read before
        // them. A change in preferences shows only the next time the dialog opens.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

        recyclerViewClients.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Whether phone numbers are shown is fixed when the adapter is created, with true as the
        // default.
        saloonClientToNoteAdapter = new SaloonClientToNoteAdapter(sharedPreferencesSchedule.getBoolean("sp_schedule_show_client_phone_number", true));
        recyclerViewClients.setAdapter(saloonClientToNoteAdapter);

        recyclerViewSelectedServices.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        selectedServiceAdapter = new SelectedServiceAdapter(selectedServices, currency);
        recyclerViewSelectedServices.setAdapter(selectedServiceAdapter);

        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        addServicesAdapterEditText = new AddServicesAdapter(services, currency, true);
        recyclerViewServices.setAdapter(addServicesAdapterEditText);

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);

        // The view models are scoped to the activity, so these observers see data shared with the
        // rest of the schedule screens. The fragment only keeps the latest non-null value.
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

        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModel) {
                if (saloonMastersEntityModel != null) {
                    mSaloonMastersEntityModel = saloonMastersEntityModel;
                }
            }
        });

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

                    // setNote() must run only once, on the first selected-master emission. Later
                    // emissions, such as one caused by saving, would otherwise rebuild the form
                    // and discard the user's input.
                    if (setNote) {
                        setNote = false;
                        setNote();
                    }

                    // serviceAdded makes the next emission reload the services list from the fresh
                    // model, sorted by name ignoring case. Every service name must be non-null or
                    // the sort throws.
                    if (serviceAdded) {
                        serviceAdded = false;
                        // This replaces the list object. The search adapter still gets the new
                        // list, because its filter is handed `services` on every keystroke.
                        services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                        services.sort(new Comparator<Service>() {
                            @Override
                            public int compare(Service a, Service b) {
                                return a.getName().compareToIgnoreCase(b.getName());
                            }
                        });

                        // addServicesAdapter is null until the add-services dialog has created it,
                        // so only an existing one is refreshed.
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
                // All controls share one timeButtonClick. A tap on any of them ignores taps on
                // every other control for the next 250 ms, or 200 ms in a few handlers.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                changeOnlineState();
            }
        });

        textViewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();

                TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                        // Time is stored zero-padded as "HH:mm", so hour 9 and minute 5 become
                        // "09:05". The picker values are kept so it reopens at the last choice,
                        // starting at 10:00.
                        selectedTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                        textViewTime.setText(selectedTime);

                        startPickerHours = hours;
                        startPickerMinutes = minutes;

                        // A clash with an existing note on the same date and time only shows a
                        // warning. The OK handler never checks textViewTimeError, so the time can
                        // still be saved.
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

        appCompatEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Clients are loaded once, on the first focus. The list stays hidden until typing
                // produces matches.
                if (b && saloonClientsToNote.size() == 0){
                    loadClients();
                    recyclerViewClients.setVisibility(View.GONE);
                }
            }
        });

        imageFilterViewAddFromClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();
                
                // Clients are loaded on first use if focusing the name field has not already done
                // it.
                if (saloonClientsToNote.size() == 0){
                    loadClients();
                }

                // The full client list opens only for an empty name. With text present, the name
                // watcher already controls the list.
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
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The trimmed name drives three states. Empty means an empty seat. Text matching
                // at least one client shows the list and hides the new-client fields. Text
                // matching no client means a new client will be created.
                if (editable.toString().trim().length() > 0) {
                    imageFilterViewRemoveName.setVisibility(View.VISIBLE);
                    imageFilterViewAddFromClients.setVisibility(View.GONE);
                    saloonClientToNoteAdapter.filter(editable.toString().trim(), saloonClientsToNote);

                    // When matches reappear, the phone, client comment and note comment are
                    // cleared, so anything typed there for a new client is lost.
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
                        // newClient is set only for a non-empty trimmed name with no match. The OK
                        // handler depends on this to decide whether to create a client.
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
                    // newClient is false here, so OK saves an empty seat through updateNote(false,
                    // ...).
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

        // The search and edit state are reset before selectClient runs, so the new selection is
        // shown on a clean form.
        saloonClientToNoteAdapter.setOnSaloonClientToNoteClickListener(new SaloonClientToNoteAdapter.OnSaloonClientToNoteClickListener() {
            @Override
            public void onClientClick(int clientId, String clientName, String clientPhoneNumber, String clientComment, String clientMasterFirestoreId, String clientMasterName) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                
                clearFocusEditText();
                Utils.hideKeyboard(context, view);
                resetLiveSearch();
                hideEdit();

                selectClient(clientId, clientMasterFirestoreId, clientMasterName);
            }
        });

        imageFilterViewRemoveName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocusEditText();
                
                // Emptying the name fires its watcher, which also resets newClient and restores
                // the empty-seat state. The service text is cleared in the same way.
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
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();
                
                removeClient();
            }
        });

        constraintLayoutClientPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The photo, the name and the comment all open the same client dialog for the
                // current selection.
                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        textViewClientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        textViewClientComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        textViewPersonalEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                
                clearFocusEditText();

                startAlertDialogPersonalEvent();
            }
        });

        linearLayoutCompatServiceTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();
                
                // The duration picker starts from the last duration picked or computed, or 00:00
                // otherwise.
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                        serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                        textViewServiceTime.setText(serviceTime);

                        startPickerServiceHours = hours;
                        startPickerServiceMinutes = minutes;
                    }
                  }, startPickerServiceHours, startPickerServiceMinutes, true);
                timePickerDialog.show();
            }
        });

        appCompatEditTextService.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A search that matches no service switches to "will be created", and OK then
                // sends the text as a new service. An empty search resets the suggestions.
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
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Selecting a service twice is ignored, so selectedServicesIds never holds
                // duplicates.
                if (!selectedServicesIds.contains(serviceId)) {
                    selectedServicesIds.add(serviceId);
                }

                if (selectedServicesIds.size() > 0) {
                    // selectedServices is rebuilt from the ids on every add, so its order is
                    // whatever the helper returns, not the tap order.
                    selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                }

                // Total duration of the selected services, capped at 23:59
                int minutes = 0;
                // Each service time is read as "HH:mm": characters 0–2 are hours and 3–5 are
                // minutes. An empty or "00:00" entry adds nothing, a string shorter than five
                // characters throws StringIndexOutOfBoundsException, and a non-digit throws
                // NumberFormatException. For example, "01:30" plus "00:45" gives 90 + 45 = 135
                // minutes.
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0 &&
                            !selectedServices.get(i).getTime().equals("00:00")) {
                        minutes += (Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60) +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }

                // When the total is 0, serviceTime keeps whatever it held before, such as a
                // duration the user picked by hand.
                if (minutes > 0) {
                    // 1439 is 23 * 60 + 59, the largest value the 24-hour picker can show, so a
                    // sum of 1500 minutes is shown as "23:59" and not as "25:00".
                    if (minutes > 1439) {
                        minutes = 1439;
                    }

                    // 135 minutes becomes hours 2 and minutes 15, so serviceTime is "02:15". The
                    // picker is also seeded with 2 and 15, so reopening it starts at the computed
                    // duration.
                    int hours = minutes / 60;
                    minutes = minutes % 60;

                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);

                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(serviceTime);
                }

                // Clearing the search text fires its watcher, which resets the suggestions.
                // createNewService is forced false afterwards so the picked service is never also
                // sent as a new one.
                appCompatEditTextService.setText("");
                createNewService = false;

                clearFocusEditText();
            }
        });

        imageFilterViewAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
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
            public void onRemoveSelectedServiceClick(int id, int pos) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                clearFocusEditText();

                // The id is removed by value (the Integer cast keeps remove(int) from being
                // treated as an index), and the service is removed by position. pos must therefore
                // index selectedServices as the adapter shows it.
                if (selectedServicesIds.contains(id)) {
                    selectedServicesIds.remove((Integer) id);
                    selectedServices.remove(pos);

                    selectedServiceAdapter.notifyItemRemoved(pos);
                }

                // Same duration sum as the add handler, run again on what is left after the
                // removal.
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

        // Tapping the background clears the focus from the input fields.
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

        imageFilterViewCommentHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertCommentHistory();
            }
        });

        imageFilterViewDeleteEmptySeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogDeleteEmptySeat();
            }
        });

        textViewAddFinance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogAddFinance();
            }
        });

        // The OK button saves either a new client, an empty seat or the selected client, and only
        // when the network is available.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Nothing is saved offline. The user only sees a toast and the dialog stays open.
                if (Utils.isNetworkAvailable(context)){
                    String newServiceName = "";

                    // A service name is sent only when the search text matched no existing
                    // service.
                    if (createNewService && appCompatEditTextService.getText() != null && appCompatEditTextService.getText().toString().trim().length() > 0){
                        newServiceName = appCompatEditTextService.getText().toString().trim();
                    }

                    String noteComment = "";

                    if (appCompatEditTextNoteComment.getText() != null){
                        noteComment = appCompatEditTextNoteComment.getText().toString().trim();
                    }

                    // "00:00" means no duration and is sent as "". The field itself is
                    // overwritten, so a later OK also sends "".
                    if (serviceTime.equals("00:00")) {
                        serviceTime = "";
                    }

                    if ((newClient)) {
                        if (appCompatEditTextName.getText() != null) {
                            if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                                // Apostrophes are removed from the name before both the duplicate
                                // check and the save, so "O'Neil" is compared and stored as
                                // "ONeil".
                                String clientName = appCompatEditTextName.getText().toString().trim().replace("'", "");
                                String clientPhoneNumber = "";
                                String clientComment = "";

                                if (appCompatEditTextPhoneNumber.getText() != null &&
                                        appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0){
                                    // Apostrophes, dashes and spaces are removed, so "12 34-56" is
                                    // stored as "123456". An empty phone never takes part in the
                                    // duplicate check.
                                    clientPhoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "").replace("-", "").replace(" ", "");
                                }
                                if (appCompatEditTextClientComment.getText() != null &&
                                        appCompatEditTextClientComment.getText().toString().trim().length() > 0){
                                    clientComment = appCompatEditTextClientComment.getText().toString().trim().replace("'", "");
                                }

                                // A client counts as existing when its getD() equals the cleaned
                                // name exactly (case-sensitive), or, if a phone was entered, when
                                // its getE() equals the cleaned phone. The loop scans every client
                                // and does not stop at the first match.
                                boolean checkClient = false;

                                for (int i = 0; i < mClientsModel.getClientsMigrated().getClients().size(); i++) {
                                    if (mClientsModel.getClientsMigrated().getClients().get(i).getD().equals(clientName)) {
                                        checkClient = true;
                                    }

                                    if (clientPhoneNumber.length() > 0 && mClientsModel.getClientsMigrated().getClients().get(i).getE().equals(clientPhoneNumber)) {
                                        checkClient = true;
                                    }
                                }

                                // A duplicate only shows a toast. The dialog stays open so the
                                // user can change the name or phone.
                                if (checkClient) {
                                    Toast.makeText(context, context.getString(R.string.toast_error_client_is_exists), Toast.LENGTH_SHORT).show();
                                } else {
                                    updateNote(true, clientName, clientPhoneNumber, clientComment, noteComment, newServiceName);
                                }
                            } else {
                                // A new client with an empty trimmed name closes the dialog
                                // without saving. The text watcher normally prevents this state.
                                dismiss();
                            }
                        }
                    } else {
                        // The empty-seat case and the selected-existing-client case both come
                        // here, with blank new-client fields.
                        updateNote(false, "", "", "", noteComment, newServiceName);
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }
}

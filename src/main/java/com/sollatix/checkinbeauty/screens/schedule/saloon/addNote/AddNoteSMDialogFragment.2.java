package com.sollatix.checkinbeauty.screens.schedule.saloon.addNote;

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
 * Dialog for adding a note to the selected master's schedule. It draws its data from
 * activity-scoped view models, so it shares state with the screen that opened it.
 */
public class AddNoteSMDialogFragment extends DialogFragment {

    private View view;
    private Context context;
    private ConstraintLayout constraintLayoutClientPhotoBackground, constraintLayoutClientPhoto, constraintLayoutClient, constraintLayoutDialog;
    private LinearLayoutCompat linearLayoutCompatServiceTime, linearLayoutCompatMasterClient;
    private RelativeLayout relativeLayoutService, relativeLayoutNoteComment;
    private TextView textViewPersonalEvent, textViewAddFinance, textViewClientComment, textViewClientName,
            textViewClientGroup, textViewNameDescription, textViewPhoneNumberDescription, textViewServiceDescription, textViewMasterName;
    private ImageFilterView imageFilterViewAddFromClients, imageFilterViewRemoveName, imageFilterViewRemoveClient,
            imageFilterViewClientPhoto, imageFilterViewOnline, imageFilterViewClientOnline, imageFilterViewAddService,
            imageFilterViewCommentHistory;
    private RecyclerView recyclerViewClients, recyclerViewServices, recyclerViewSelectedServices;
    private AddServicesAdapter addServicesAdapter, addServicesAdapterEditText;
    private SelectedServiceAdapter selectedServiceAdapter;
    private SaloonClientToNoteAdapter saloonClientToNoteAdapter;
    private AppCompatEditText appCompatEditTextName, appCompatEditTextPhoneNumber, appCompatEditTextService,
            appCompatEditTextClientComment, appCompatEditTextNoteComment;
    private AppCompatButton appCompatButtonOk;
    private MasterModel mMasterModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SelectedMasterModel mSelectedMasterModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private TextView textViewTime, textViewDate, textViewServiceTime, textViewTimeError;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesWhatsAppRemindersTemplate,
            sharedPreferencesOnline, sharedPreferencesFinance, sharedPreferencesSchedule, sharedPreferencesAnimateDialogs;
    private ProgressBar progressBar;
    /**
     * setNote makes setNote() run only on the first non-null selected-master emission.
     * serviceAdded asks the next emission to rebuild and re-sort the service list. newClient and
     * createNewService record what the name and service searches found.
     */
    private boolean setNote = true,
            serviceAdded = false,
            newClient = false,
            timeError = false, createNewService = false;
    /**
     * One timestamp is shared by every click handler below. A tap on any guarded control therefore
     * blocks taps on all other guarded controls for the next 200–250 ms, not just repeat taps on
     * the same one.
     */
    private long timeButtonClick = 0;
    /**
     * The time picker opens at 10:00 until a time is chosen. The service-duration picker opens at
     * 00:00 until a duration is chosen or summed from services.
     */
    private int startPickerHours = 10,
            startPickerMinutes = 0,
            startPickerServiceHours = 0,
            startPickerServiceMinutes = 0,
            selectedClientId = 0;

    /**
     * serviceTime "00:00" means no duration. The OK handler turns it into an empty string before
     * saving.
     */
    private String date = "", selectedTime = "", currency = "USD", serviceTime = "00:00",
            clientFirestoreId = "",
            selectedClientMasterId = "";
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedUser sharedUser;
    private SharedSelectedMaster sharedSelectedMaster;
    private FirebaseFirestore firebaseFirestore;
    private List<Service> services = new ArrayList<>(),
            selectedServices = new ArrayList<>();
    /**
     * An empty list is read as "clients not loaded yet". Both the name field's focus handler and
     * the add-from-clients button load only in that case.
     */
    private List<SaloonClientToNote> saloonClientsToNote = new ArrayList<>();
    /**
     * Holds each service id at most once. The add handler skips ids already present.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow())
                .setBackgroundDrawableResource(android.R.color.transparent);
        view = inflater.inflate(R.layout.dialog_fragment_add_note_sm, container, false);
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            // The animation is applied to the window before it is shown. It is on by default when
            // the preference has never been set.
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

        // Read before the adapters are built, because both adapters take the currency in their
        // constructors.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

        // RecyclerViewLoadClients
        recyclerViewClients.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        saloonClientToNoteAdapter = new SaloonClientToNoteAdapter(sharedPreferencesSchedule.getBoolean("sp_schedule_show_client_phone_number", true));
        recyclerViewClients.setAdapter(saloonClientToNoteAdapter);

        //AddServicesAdapter
        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        addServicesAdapterEditText = new AddServicesAdapter(services, currency, true);
        recyclerViewServices.setAdapter(addServicesAdapterEditText);

        //SelectedServiceAdapter
        recyclerViewSelectedServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        selectedServiceAdapter = new SelectedServiceAdapter(selectedServices, currency);
        recyclerViewSelectedServices.setAdapter(selectedServiceAdapter);

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // The observers below are bound to the view lifecycle and ignore null emissions. After a
        // null, the fields keep their last non-null values.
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
                    // The flag is cleared before calling setNote(), so later emissions of the same
                    // model never re-run the initial setup.
                    if (setNote) {
                        setNote = false;
                        setNote();
                    }
                    // The service list is rebuilt only after a service was added. It is sorted by
                    // name, ignoring case, so "apple" and "Apple" sort together.
                    if (serviceAdded) {
                        serviceAdded = false;
                        // The list is reassigned, not changed in place. The live service search
                        // gets the new list because afterTextChanged passes `services` explicitly
                        // to filter().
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


        imageFilterViewOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                changeOnlineState();
            }
        });

        textViewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                TimePickerDialog startPickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Stored as zero-padded 24-hour HH:mm. For example, 9 and 5 give
                                // "09:05".
                                selectedTime = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                                textViewTime.setText(selectedTime);
                                startPickerHours = hourOfDay;
                                startPickerMinutes = minute;

                                // timeError always reflects the most recent pick. It is set when
                                // another note already uses this date and time, and cleared
                                // otherwise.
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

        appCompatEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focus alone loads the clients but keeps the list hidden. The list appears
                    // only through the add-from-clients button or through typing.
                    if (saloonClientsToNote.size() == 0) {
                        loadClients();
                        recyclerViewClients.setVisibility(View.GONE);
                    }
                }
            }
        });

        imageFilterViewAddFromClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                if (saloonClientsToNote.size() == 0) {
                    loadClients();
                }
                // The full client list is shown only while the name field is empty. Once text is
                // present, the live search below controls the list instead.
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
                    // The adapter filters the full client list each time, so deleting characters
                    // widens the result again.
                    saloonClientToNoteAdapter.filter(s.toString().trim(), saloonClientsToNote);
                    if (saloonClientToNoteAdapter.getClientsCount() > 0) {
                        newClient = false;
                        recyclerViewClients.setVisibility(View.VISIBLE);
                        appCompatButtonOk.setVisibility(View.GONE);
                        textViewPersonalEvent.setVisibility(View.GONE);
                        linearLayoutCompatServiceTime.setVisibility(View.GONE);
                        textViewNameDescription.setText("");
                        textViewNameDescription.setVisibility(View.GONE);
                        // While the name matches existing clients, any typed phone number and
                        // comments are cleared. They are not kept for when the match disappears.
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
                    // An empty name resets newClient, so OK creates a note without a client.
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

        saloonClientToNoteAdapter.setOnSaloonClientToNoteClickListener(new SaloonClientToNoteAdapter.OnSaloonClientToNoteClickListener() {
            @Override
            public void onClientClick(int clientId, String clientName, String clientPhoneNumber, String clientComment, String masterId, String masterName) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                // Focus, keyboard and search are reset before selectClient(), so the chosen
                // client's view is not overwritten by live-search visibility changes.
                Utils.hideKeyboard(context, view);
                resetLiveSearch();
                hideEdit();
                selectClient(clientId, masterId, masterName);
            }
        });

        imageFilterViewRemoveName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocusEditText();
                // setText("") runs the name TextWatcher synchronously. The empty-seat branch
                // therefore also runs, resetting newClient and the service and finance sections.
                appCompatEditTextName.setText("");
                // Clearing the service text runs its TextWatcher, which calls resetAddServices().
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        textViewClientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        textViewClientComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogClientMiniSaloon(selectedClientId, selectedClientMasterId, clientFirestoreId);
            }
        });

        appCompatEditTextService.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no matching service, createNewService is set. The typed text then becomes
                // newServiceName when OK is pressed.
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
                    resetAddServices();
                }
            }
        });

        addServicesAdapterEditText.setOnAddServiceClickListener(new AddServicesAdapter.OnAddServiceClickListener() {
            @Override
            public void onAddServiceClick(int serviceId) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // A repeated tap on the same service does not add a duplicate id.
                if (!selectedServicesIds.contains(serviceId)) {
                    selectedServicesIds.add(serviceId);
                }
                if (selectedServicesIds.size() > 0) {
                    // selectedServices is rebuilt from the ids on every add. It is a new list
                    // handed to the adapter, not the one the adapter was constructed with.
                    selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                }

                // Sums durations in minutes. Each time must be "HH:mm", with hours at characters
                // 0–1 and minutes at 3–4. Empty times and "00:00" are skipped. For example,
                // "01:30" + "00:45" = 90 + 45 = 135 minutes.
                int timeAllServices = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0
                            && !selectedServices.get(i).getTime().equals("00:00")) {

                        timeAllServices = timeAllServices +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60 +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }
                // When the sum is 0, serviceTime and the picker's start values keep their previous
                // values.
                if (timeAllServices > 0) {
                    // Clamped to 1439 minutes, i.e. 23:59, the largest value the 24-hour picker
                    // can show. For example, 135 becomes "02:15" and 1500 becomes "23:59".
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

                // Clearing the text runs the service TextWatcher, which resets the search.
                // createNewService is then cleared explicitly, so a picked service is not also
                // created as a new one.
                appCompatEditTextService.setText("");
                createNewService = false;
                clearFocusEditText();
            }
        });

        textViewPersonalEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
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

        imageFilterViewAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // This and the add handler use a 200 ms window, while most other handlers use 250
                // ms. All of them share the same timestamp.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                if (selectedServicesIds.contains(serviceId)) {
                    // The cast makes this remove by value. remove(int) would remove by index
                    // instead.
                    selectedServicesIds.remove((Integer) serviceId);
                    // position must index selectedServices in the same order the adapter displays
                    // it. Otherwise a different service is removed from the list than from the id
                    // set.
                    selectedServices.remove(position);
                    selectedServiceAdapter.notifyItemRemoved(position);
                }
                // The duration is recomputed even when the id was not selected. Removing every
                // service leaves the last non-zero duration in place, because of the zero check
                // below.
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

        imageFilterViewCommentHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertCommentHistory();
            }
        });

        // Taps on the client block and on the dialog background only drop focus from the edit
        // fields.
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

        textViewAddFinance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogAddFinance();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Without a network, nothing is saved and the dialog stays open.
                if (Utils.isNetworkAvailable(context)) {
                    String comment = "";
                    if (appCompatEditTextNoteComment.getText() != null) {
                        // Apostrophes are stripped from the note comment, and likewise from the
                        // client name, phone number and client comment below.
                        comment = appCompatEditTextNoteComment.getText().toString().trim().replace("'", "");
                    }
                    // This changes the field itself. A second OK press after a failure sends ""
                    // again rather than "00:00".
                    if (serviceTime.equals("00:00")) {
                        serviceTime = "";
                    }
                    String newServiceName = "";
                    // A new service name is sent only when the last service search found no match
                    // and the field still holds non-blank text.
                    if (createNewService) {
                        if (appCompatEditTextService.getText() != null
                                && appCompatEditTextService.getText().toString().trim().length() > 0) {
                            newServiceName = appCompatEditTextService.getText().toString().trim();
                        }
                    }
                    Log.d("FS", "newServiceName: " + newServiceName);

                    // newClient is true only after a non-blank name matched no existing client.
                    // The blank-name branch below just closes the dialog without creating
                    // anything.
                    if (newClient) {
                        if (appCompatEditTextName.getText() != null) {
                            if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                                String clientName = appCompatEditTextName.getText().toString().trim().replace("'", "");
                                String clientPhoneNumber = "";
                                if ((appCompatEditTextPhoneNumber.getText() != null)
                                        && (appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0)) {
                                    // Hyphens and spaces are also removed from the phone number.
                                    // For example, "050 123-45" becomes "05012345".
                                    clientPhoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "")
                                            .replace("-", "")
                                            .replace(" ", "");
                                }
                                String clientComment = "";
                                if ((appCompatEditTextClientComment.getText() != null) && (appCompatEditTextClientComment.getText().toString().trim().length() > 0)) {
                                    clientComment = appCompatEditTextClientComment.getText().toString().trim().replace("'", "");
                                }

                                // Creation is refused if clientName exactly equals getD() of any
                                // existing client, or if a non-empty phone number exactly equals
                                // getE(). Both comparisons are case-sensitive, and the loop checks
                                // every client without stopping early.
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
                        // Used for an existing selected client or an empty seat. No client fields
                        // are passed.
                        createNote(false, "", "", "", comment, newServiceName);
                    }

                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }

            }
        });

        return view;
    }

}

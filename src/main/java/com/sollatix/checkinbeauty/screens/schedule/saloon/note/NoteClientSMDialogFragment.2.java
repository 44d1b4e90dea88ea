package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonNote;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.note.NotePhotoAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadSMModel;
import com.sollatix.checkinbeauty.shared.SelectedMasterModel;
import com.sollatix.checkinbeauty.shared.SharedReloadSM;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedSelectedMaster;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.yalantis.ucrop.UCrop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A dialog for viewing and editing one client note in a saloon master's schedule. It covers the
 * start time, services and their total duration, photos, finance, reminders, and deleting or
 * transferring the note. Changes are saved only with an active subscription and a network
 * connection.
 */
public class NoteClientSMDialogFragment extends DialogFragment {
    private View view;
    private Context context;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private ReloadSMModel mReloadSMModel;
    private MasterModel mMasterModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SelectedMasterModel mSelectedMasterModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private SharedReloadSM sharedReloadSM;
    private SharedUser sharedUser;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedSelectedMaster sharedSelectedMaster;
    private SharedPreferences sharedPreferencesAnimateDialogs, sharedPreferencesFinance,
            sharedPreferencesMaster, sharedPreferencesOnline,
            sharedPreferencesSMSRemindersTemplate,
            sharedPreferencesWhatsAppRemindersTemplate;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseStorage firebaseStorage;
    private StorageReference storageReference;
    /**
     * selectedServicesIds and selectedServices describe the same selection. Ids are unique, and
     * both lists are kept in the same order.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private SelectedServiceAdapter selectedServiceAdapter;
    private AddServicesAdapter addServicesAdapter, addServicesAdapterEditText;
    private NotePhotoAdapter notePhotoAdapter;
    private List<NoteMigrated> notesMigrated = new ArrayList<>();
    private SaloonNote saloonNote;

    // Elements
    private TextView textViewDate, textViewTime, textViewTimeError, textViewClientGroup, textViewClientName, textViewClientComment,
            textViewMasterName, textViewServiceTime, textViewServiceDescription,
            textViewIncome, textViewTips, textViewExpenses, textViewAddPhoto, textViewPersonalEvent;
    private ImageFilterView imageFilterViewRemoveClient, imageFilterViewClientPhoto,
            imageFilterViewAddService, imageFilterViewDeleteNote, imageFilterViewTransferNote,
            imageFilterViewRemindWhatsApp, imageFilterViewRemindSMS, imageFilterViewRemindAny,
            imageFilterViewOnline, imageFilterViewClientOnline, imageFilterViewCommentHistory;
    private AppCompatEditText appCompatEditTextService, appCompatEditTextNoteComment;
    private LinearLayoutCompat linearLayoutCompatMasterClient, linearLayoutCompatFinance, linearLayoutCompatServiceTime;
    private ProgressBar progressBarLoading, progressBar;
    private AppCompatButton appCompatButtonOk;
    private ConstraintLayout constraintLayoutDialog, constraintLayoutClientPhoto,
            constraintLayoutClient, constraintLayoutClientPhotoBackground;
    private RecyclerView recyclerViewPhoto, recyclerViewSelectedServices, recyclerViewServices;

    /**
     * These flags are read and cleared by the selected-master observer. Setting one before the
     * next model emission decides what that emission refreshes.
     */
    private boolean setNote = true, clientChanged = false, serviceAdded = false, updatePhotos = false,
            clientDeleted = false, createNewService = false, subsActive = false, noteError = false;

    private String date = "", selectedTime = "", oldPhotoPath = "",
            oldThumbnailPath = "", navigatedFrom = "", clientFirestoreId = "", clientMasterId = "";

    /**
     * The currency default is replaced by the saved finance preference when the view is created.
     */
    private String currency = "USD", serviceTime = "00:00";

    /**
     * A positionToChange of -1 means no photo is being replaced. The picker start values begin at
     * 10:00 for the note time and 00:00 for the duration.
     */
    private int noteId = 0, clientId = 0, positionToChange = -1, photoIdToChange = 0, storagePhotoCount = 0,
            startPickerHours = 10, startPickerMinutes = 0,
            startPickerServiceHours = 0, startPickerServiceMinutes = 0;
    /**
     * This is the shared timestamp of the last accepted tap, used to ignore repeated taps on every
     * control.
     */
    private long timeButtonClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background leaves only the layout's own shape visible.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        view = inflater.inflate(R.layout.dialog_fragment_note_client_sm, container, false);
        context = inflater.getContext();

        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference();

        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesSMSRemindersTemplate = context.getSharedPreferences("shared_preferences_sms_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);

        // Check Animations
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        //Progress create
        alertDialogProgressCircle = Utils.createProgressCircle(context);

        // Init views
        textViewDate = view.findViewById(R.id.textViewDate);
        textViewTime = view.findViewById(R.id.textViewTime);
        textViewTimeError = view.findViewById(R.id.textViewTimeError);
        textViewClientGroup = view.findViewById(R.id.textViewClientGroup);
        textViewClientName = view.findViewById(R.id.textViewClientName);
        textViewClientComment = view.findViewById(R.id.textViewClientComment);
        imageFilterViewAddService = view.findViewById(R.id.imageFilterViewAddService);
        textViewAddPhoto = view.findViewById(R.id.textViewAddPhoto);
        textViewIncome = view.findViewById(R.id.textViewIncome);
        textViewTips = view.findViewById(R.id.textViewTips);
        textViewExpenses = view.findViewById(R.id.textViewExpenses);
        textViewPersonalEvent = view.findViewById(R.id.textViewPersonalEvent);
        textViewServiceTime = view.findViewById(R.id.textViewServiceTime);
        textViewServiceDescription = view.findViewById(R.id.textViewServiceDescription);
        textViewMasterName = view.findViewById(R.id.textViewMasterName);
        imageFilterViewDeleteNote = view.findViewById(R.id.imageFilterViewDeleteNote);
        imageFilterViewTransferNote = view.findViewById(R.id.imageFilterViewTransferNote);
        imageFilterViewRemoveClient = view.findViewById(R.id.imageFilterViewRemoveClient);
        imageFilterViewClientPhoto = view.findViewById(R.id.imageFilterViewClientPhoto);
        imageFilterViewRemindWhatsApp = view.findViewById(R.id.imageFilterViewRemindWhatsApp);
        imageFilterViewRemindSMS = view.findViewById(R.id.imageFilterViewRemindSMS);
        imageFilterViewRemindAny = view.findViewById(R.id.imageFilterViewRemindAny);
        imageFilterViewOnline = view.findViewById(R.id.imageFilterViewOnline);
        imageFilterViewClientOnline = view.findViewById(R.id.imageFilterViewClientOnline);
        imageFilterViewCommentHistory = view.findViewById(R.id.imageFilterViewCommentHistory);
        constraintLayoutClient = view.findViewById(R.id.constraintLayoutClient);
        constraintLayoutClientPhotoBackground = view.findViewById(R.id.constraintLayoutClientPhotoBackground);
        constraintLayoutDialog = view.findViewById(R.id.constraintLayoutDialog);
        constraintLayoutClientPhoto = view.findViewById(R.id.constraintLayoutClientPhoto);
        recyclerViewSelectedServices = view.findViewById(R.id.recyclerViewSelectedServices);
        recyclerViewPhoto = view.findViewById(R.id.recyclerViewPhoto);
        recyclerViewServices = view.findViewById(R.id.recyclerViewServices);
        appCompatEditTextService = view.findViewById(R.id.appCompatEditTextService);
        appCompatEditTextNoteComment = view.findViewById(R.id.appCompatEditTextNoteComment);
        linearLayoutCompatFinance = view.findViewById(R.id.linearLayoutCompatFinance);
        linearLayoutCompatServiceTime = view.findViewById(R.id.linearLayoutCompatServiceTime);
        linearLayoutCompatMasterClient = view.findViewById(R.id.linearLayoutCompatMasterClient);
        progressBarLoading = view.findViewById(R.id.progressBarLoading);
        progressBar = view.findViewById(R.id.progressBar);
        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // Recycler View - set views
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");
        recyclerViewSelectedServices.setLayoutManager(new GridLayoutManager(context, 1));
        selectedServiceAdapter = new SelectedServiceAdapter(selectedServices, currency);
        recyclerViewSelectedServices.setAdapter(selectedServiceAdapter);
        // Nested scrolling is off so this list scrolls together with the dialog content.
        recyclerViewSelectedServices.setNestedScrollingEnabled(false);
        // The size is not fixed, because rows are added and removed as services are picked.
        recyclerViewSelectedServices.setHasFixedSize(false);

        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        addServicesAdapterEditText = new AddServicesAdapter(services, currency, true);
        recyclerViewServices.setAdapter(addServicesAdapterEditText);

        recyclerViewPhoto.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        notePhotoAdapter = new NotePhotoAdapter();
        recyclerViewPhoto.setAdapter(notePhotoAdapter);

        // Get data from view-model
        sharedReloadSM = new ViewModelProvider(requireActivity()).get(SharedReloadSM.class);
        // All shared models come from activity-scoped ViewModels. They are observed with the
        // view's lifecycle, so updates stop once the view is destroyed.
        sharedReloadSM.getReloadSMModel().observe(getViewLifecycleOwner(), reloadSMModel -> {
            if (reloadSMModel != null) {
                mReloadSMModel = reloadSMModel;
            }
        });
        // Get data from model
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), userModel -> {
            if (userModel != null) {
                mMasterModel = userModel.getMasterModel();
                mSaloonModel = userModel.getSaloonModel();
                mSaloonMastersModel = userModel.getSaloonMastersModel();
            }
        });

        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), saloonMastersEntityModel -> {
            if (saloonMastersEntityModel != null) {
                mSaloonMastersEntityModel = saloonMastersEntityModel;
            }
        });

        sharedSelectedMaster = new ViewModelProvider(requireActivity()).get(SharedSelectedMaster.class);
        sharedSelectedMaster.getSelectedMasterModel().observe(getViewLifecycleOwner(), selectedMasterModel -> {
            if (selectedMasterModel != null) {

                mSelectedMasterModel = selectedMasterModel;
                mNotesModel = selectedMasterModel.getNotesModel();
                mClientsModel = selectedMasterModel.getClientsModel();
                mServicesModel = selectedMasterModel.getServicesModel();
                mPhotosModel = mSelectedMasterModel.getPhotosModel();

                // setNote starts true, so the first emission fills the dialog exactly once. Later
                // emissions do not overwrite what the user has edited unless clientChanged was
                // raised.
                if (setNote) {
                    setNote = false;
                    setNote();
                }

                // A client change is the only case that fills the dialog again after the first
                // time. The flag is cleared before the call, so one emission causes one refill.
                if (clientChanged) {
                    clientChanged = false;
                    setNote();
                }

                // serviceAdded asks for the service list to be reloaded on the next emission. The
                // list is sorted by name, ignoring case. addServicesAdapter can still be null
                // here, which is why it is checked.
                if (serviceAdded) {
                    serviceAdded = false;
                    services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                    services.sort(new Comparator<Service>() {
                        @Override
                        public int compare(Service service, Service nextService) {
                            return service.getName().compareToIgnoreCase(nextService.getName());
                        }
                    });
                    if (addServicesAdapter != null) {
                        addServicesAdapter.setServices(services);
                    }
                }

                if (updatePhotos) {
                    updatePhotos = false;
                    notePhotoAdapter.clearPhotos();
                    List<Photo> photos = new ArrayList<>();
                    for (int i = 0; i < mPhotosModel.getPhotosMigrated().getPhotos().size(); i++) {
                        // Only photos whose getB() equals this dialog's noteId are shown. The
                        // model holds photos for other notes too.
                        if (mPhotosModel.getPhotosMigrated().getPhotos().get(i).getB() == noteId) {
                            Photo photo = new Photo();
                            photo.setId(mPhotosModel.getPhotosMigrated().getPhotos().get(i).getA());
                            photo.setNoteId(mPhotosModel.getPhotosMigrated().getPhotos().get(i).getB());
                            if (mPhotosModel.getPhotosMigrated().getPhotos().get(i).getC().length() > 0) {
                                // When getC() is non-empty it is treated as a base address, and
                                // getD() and getE() as tokens appended to it in the Firebase
                                // Storage download form. For example, base "b" with token "t1"
                                // gives "b?alt=media&token=t1". When getC() is empty, getD() and
                                // getE() are used as complete paths.
                                String photoPath = mPhotosModel.getPhotosMigrated().getPhotos().get(i).getC() + "?alt=media&token=" + mPhotosModel.getPhotosMigrated().getPhotos().get(i).getD();
                                String thumbnailPath = mPhotosModel.getPhotosMigrated().getPhotos().get(i).getC() + "?alt=media&token=" + mPhotosModel.getPhotosMigrated().getPhotos().get(i).getE();
                                photo.setPhotoPath(photoPath);
                                photo.setThumbnailPath(thumbnailPath);
                            } else {
                                photo.setPhotoPath(mPhotosModel.getPhotosMigrated().getPhotos().get(i).getD());
                                photo.setThumbnailPath(mPhotosModel.getPhotosMigrated().getPhotos().get(i).getE());
                            }
                            photos.add(photo);
                        }
                    }

                    // saloonNote is dereferenced here without a check, so it must already be
                    // assigned when an updatePhotos emission arrives.
                    saloonNote.setPhotos(photos);
                    saloonNote.getPhotos().sort(new Comparator<Photo>() {
                        @Override
                        public int compare(Photo photo, Photo nextPhoto) {
                            // Sorts by id in descending order, so the highest id comes first. Ids
                            // 3, 7, 5 become 7, 5, 3.
                            return Integer.compare(nextPhoto.getId(), photo.getId());
                        }
                    });

                    notePhotoAdapter.setPhotos(saloonNote.getPhotos());
                    // This counts every photo in the model, not just this note's. The add-photo
                    // limit of 5000 is checked against this total.
                    storagePhotoCount = mPhotosModel.getPhotosMigrated().getPhotos().size();
                }

            }
        });

        // Time picker Listener
        textViewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every listener shares timeButtonClick. A tap within 250 ms of any earlier
                // accepted tap is ignored, even on a different control. Some listeners use 200 ms.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                // The start time can be changed only when the dialog was opened from
                // "ScheduleFragment". From anywhere else, the tap does nothing.
                if (navigatedFrom.equals("ScheduleFragment")) {
                    TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Hours and minutes are zero-padded to "HH:mm". For example, 9 and 5
                            // become "09:05". The picker opens in 24-hour mode at the last chosen
                            // time, which starts at 10:00.
                            selectedTime = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                            textViewTime.setText(selectedTime);

                            startPickerHours = hourOfDay;
                            startPickerMinutes = minute;

                            // A clash with another note at the same date and time only shows an
                            // error label. The chosen time is kept and saving is not blocked here.
                            boolean timeThisDayExists = MigratedHelper.checkTimeThisDay(date, selectedTime, notesMigrated);
                            if (timeThisDayExists) {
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
            }
        });

        // Remove Client listener
        imageFilterViewRemoveClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                // noteError blocks this action entirely. The delete and transfer buttons follow
                // the same rule. Without an active subscription, a notice is shown instead.
                if (!noteError) {
                    if (subsActive) {
                        startAlertRemoveClient();
                    } else {
                        startAlertNoSubscription();
                    }
                }
            }
        });

        // Add personal event listener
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

        // Services time picker listener
        linearLayoutCompatServiceTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        serviceTime = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                        textViewServiceTime.setText(serviceTime);
                        startPickerServiceHours = hourOfDay;
                        startPickerServiceMinutes = minute;
                    }
                }, startPickerServiceHours, startPickerServiceMinutes, true);
                timePickerDialog.show();
            }
        });

        // Show client mini saloon
        textViewClientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // The client card opens only from "ScheduleFragment" and only while the client has
                // not been removed from the note. The same rule applies to the photo and comment
                // taps.
                if (navigatedFrom.equals("ScheduleFragment") && !clientDeleted) {
                    startAlertDialogClientMiniSaloon(clientId, clientMasterId, clientFirestoreId);
                }
            }
        });

        // Show client mini saloon
        constraintLayoutClientPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (navigatedFrom.equals("ScheduleFragment") && !clientDeleted) {
                    startAlertDialogClientMiniSaloon(clientId, clientMasterId, clientFirestoreId);
                }
            }
        });

        // Show client mini saloon
        textViewClientComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (navigatedFrom.equals("ScheduleFragment") && !clientDeleted) {
                    startAlertDialogClientMiniSaloon(clientId, clientMasterId, clientFirestoreId);
                }
            }
        });

        // Add service listener
        imageFilterViewAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();

                // Reset editText - listener does the rest
                appCompatEditTextService.setText("");
                // Resetting the text runs the watcher. The new-service mode and its hint are then
                // cleared explicitly as well.
                createNewService = false;
                textViewServiceDescription.setVisibility(View.GONE);

                startAlertDialogAddServices();
            }
        });

        // Selected services listener
        selectedServiceAdapter.setOnRemoveSelectedServiceClickListener(new SelectedServiceAdapter.OnRemoveSelectedServiceClickListener() {
            @Override
            public void onRemoveSelectedServiceClick(int serviceId, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();

                // The adapter's position is removed from selectedServices only when the id is in
                // selectedServicesIds. The two lists must stay index-aligned, or the wrong row
                // will be dropped.
                if (selectedServicesIds.contains(serviceId)) {
                    selectedServicesIds.remove(Integer.valueOf(serviceId));
                    selectedServices.remove(position);
                    selectedServiceAdapter.notifyItemRemoved(position);
                }

                // Adds up each selected service's "HH:mm" duration in minutes. Entries that are
                // empty or "00:00" are skipped. Parsing expects two-digit hours at 0–2 and minutes
                // at 3–5. For example, "01:30" plus "00:45" is 135 minutes, shown as "02:15".
                int totalMinutes = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                        totalMinutes = totalMinutes +
                                (Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60) +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }
                // When the total is zero, for instance after the last timed service is removed,
                // serviceTime and its label keep their previous value.
                if (totalMinutes > 0) {
                    // The total is capped at 1439 minutes (23:59). The start hours passed to the
                    // 24-hour picker therefore stay between 0 and 23.
                    if (totalMinutes > 1439) {
                        totalMinutes = 1439;
                    }
                    int hours = (totalMinutes / 60);
                    int minutes = (totalMinutes % 60);

                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);

                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;

                    textViewServiceTime.setText(serviceTime);
                }
            }
        });

        // Service search listener
        appCompatEditTextService.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() > 0) {
                    addServicesAdapterEditText.filter(editable.toString().trim(), services);
                    if (addServicesAdapterEditText.getServicesCount() > 0) {
                        createNewService = false;
                        textViewServiceDescription.setVisibility(View.GONE);
                        recyclerViewServices.setVisibility(View.VISIBLE);
                    } else {
                        // When no service matches the trimmed text, createNewService becomes true.
                        // Pressing OK will then send the typed text as a new service name.
                        createNewService = true;
                        textViewServiceDescription.setVisibility(View.VISIBLE);
                        recyclerViewServices.setVisibility(View.GONE);
                    }
                } else {
                    resetAddServices();
                }
            }
        });

        // Add services listener
        addServicesAdapterEditText.setOnAddServiceClickListener(new AddServicesAdapter.OnAddServiceClickListener() {
            @Override
            public void onAddServiceClick(int serviceId) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Ids are never added twice. Tapping an already selected service only recomputes
                // the list and total.
                if (!selectedServicesIds.contains(serviceId)) {
                    selectedServicesIds.add(serviceId);
                }

                if (selectedServicesIds.size() > 0) {
                    // selectedServices is replaced with a new list built from the ids, and the
                    // adapter is handed this new list.
                    selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());

                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                }

                // This is the same summing and capping as in the remove listener. Both must stay
                // in step, or adding and removing services will show different totals.
                int totalMinutes = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                        totalMinutes = totalMinutes +
                                (Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60) +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }
                if (totalMinutes > 0) {
                    if (totalMinutes > 1439) {
                        totalMinutes = 1439;
                    }
                    int hours = (totalMinutes / 60);
                    int minutes = (totalMinutes % 60);

                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);

                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;

                    textViewServiceTime.setText(serviceTime);
                }

                // Clearing the text fires the search watcher, which takes the empty-text branch
                // and resets the search list. createNewService is then forced false afterwards.
                appCompatEditTextService.setText("");
                createNewService = false;
                clearFocusEditText();
            }
        });

        // Open a Comment History - Показать историю комментариев к заметке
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

        // Send to WhatsApp - Напомнить клиенту через WhatsApp
        imageFilterViewRemindWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                sendWhatsAppRemind();
            }
        });

        // Send SMS - Напомнить клиенту через SMS
        imageFilterViewRemindSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                sendSMSRemind();
            }
        });

        // Send reminder to client - Напомнить клиенту любым способом
        imageFilterViewRemindAny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                sendAnyRemind();
            }
        });

        // UCrop result for a new photo
        ActivityResultLauncher<Intent> uCropOutputNotePhoto = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult uCropReturn) {
                        // A result with no data, for example a cancelled crop, is ignored. No
                        // upload is started.
                        if (uCropReturn != null && uCropReturn.getData() != null) {
                            final Uri resultUri = UCrop.getOutput(uCropReturn.getData());
                            uploadNotePhoto(resultUri);
                        }
                    }
                });
        // Получить фотографию
        ActivityResultLauncher<String> pickPhoto = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri photoUri) {
                        if (photoUri != null) {
                            try {
                                // Both photo pickers crop to a 4:5 ratio. The 1080×1350 maximum
                                // has the same ratio (270 × 4 by 270 × 5).
                                float aspectX = 4.0F;
                                float aspectY = 5.0F;
                                int maxSizeX = 1080;
                                int maxSizeY = 1350;
                                uCropOutputNotePhoto.launch(Utils.startUCrop(context, photoUri,
                                        100, aspectX, aspectY, maxSizeX, maxSizeY));
                            } catch (Exception e) {
                                Toast.makeText(context, context.getString(R.string.toast_ucrop_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

        textViewAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (Utils.isNetworkAvailable(context)) {
                    // New photos need a network connection and a total stored count below 5000.
                    if (storagePhotoCount < 5000) {
                        pickPhoto.launch("image/*");
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_error_photo_limit), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        notePhotoAdapter.setOnNotePhotoClickListener(new NotePhotoAdapter.OnNotePhotoClickListener() {
            @Override
            public void onNotePhotoClick(String photoPath, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertPhoto(position, saloonNote.getPhotos());
            }
        });

        // UCrop result when changing an existing photo
        ActivityResultLauncher<Intent> uCropOutputNotePhotoChange = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult uCropReturn) {
                        if (uCropReturn != null && uCropReturn.getData() != null) {
                            final Uri resultUri = UCrop.getOutput(uCropReturn.getData());
                            changeNotePhoto(resultUri);
                        }
                    }
                });
        // Получить фотографию для замены существующей
        ActivityResultLauncher<String> pickPhotoChange = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri photoUri) {
                        if (photoUri != null) {
                            try {
                                float aspectX = 4.0F;
                                float aspectY = 5.0F;
                                int maxSizeX = 1080;
                                int maxSizeY = 1350;
                                uCropOutputNotePhotoChange.launch(Utils.startUCrop(context, photoUri,
                                        100, aspectX, aspectY, maxSizeX, maxSizeY));
                            } catch (Exception e) {
                                Toast.makeText(context, context.getString(R.string.toast_ucrop_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

        // Нажинаем на иконку для изменения фото
        notePhotoAdapter.setOnChangeNotePhotoClickListener(new NotePhotoAdapter.OnChangeNotePhotoClickListener() {
            @Override
            public void onChangeNotePhotoClickListener(int photoId, String photoPath, String thumbnailPath, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (Utils.isNetworkAvailable(context)) {
                    // changeNotePhoto receives only the cropped Uri. The photo being replaced is
                    // therefore kept in these fields until the crop result arrives.
                    oldPhotoPath = photoPath;
                    oldThumbnailPath = thumbnailPath;
                    positionToChange = position;
                    photoIdToChange = photoId;
                    pickPhotoChange.launch("image/*");
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Нажинаем на иконку для удаления фото
        notePhotoAdapter.setOnDeleteNotePhotoClickListener(new NotePhotoAdapter.OnDeleteNotePhotoClickListener() {
            @Override
            public void onDeleteNotePhotoClick(int photoId, String photoPath, String thumbnailPath, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Deleting a photo also needs a network connection and asks for confirmation
                // first.
                if (Utils.isNetworkAvailable(context)) {
                    startAlertDeletePhoto(photoId, photoPath, thumbnailPath, position);
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Clear focus when the client block or the dialog is clicked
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

        // Remove Note
        imageFilterViewDeleteNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (!noteError) {
                    if (subsActive) {
                        startAlertDialogDeleteNote();
                    } else {
                        startAlertNoSubscription();
                    }
                }
            }
        });

        // Transfer Note
        imageFilterViewTransferNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (!noteError) {
                    if (subsActive) {
                        startAlertDialogTransferNote();
                    } else {
                        startAlertNoSubscription();
                    }
                }
            }
        });

        // Add finance listener
        linearLayoutCompatFinance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogAddFinance();
            }
        });

        // Save note
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // When noteError is set, OK only closes the dialog and nothing is saved. The
                // network is checked before the subscription.
                if (!noteError) {
                    if (Utils.isNetworkAvailable(context)) {
                        if (subsActive) {
                            String comment = "", newServiceName = "";
                            if (appCompatEditTextNoteComment.getText() != null) {
                                // The comment is trimmed and every single quote is removed before
                                // saving.
                                comment = appCompatEditTextNoteComment.getText().toString().trim().replace("'", "");
                            }
                            // A zero duration is saved as an empty string. The field itself is
                            // changed, not only the value passed on.
                            if (serviceTime.equals("00:00")) {
                                serviceTime = "";
                            }
                            // A new service name is sent only when the search found no match and
                            // the trimmed text is non-empty. Otherwise the empty default is
                            // passed.
                            if (createNewService && appCompatEditTextService.getText() != null && appCompatEditTextService.getText().toString().trim().length() > 0) {
                                newServiceName = appCompatEditTextService.getText().toString().trim();
                            }

                            updateNote(comment, newServiceName);
                        } else {
                            startAlertNoSubscription();
                        }
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dismiss();
                }
            }
        });

        return view;
    }

}

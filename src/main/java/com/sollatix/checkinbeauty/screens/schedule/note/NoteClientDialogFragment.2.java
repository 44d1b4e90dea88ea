package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.TimePickerDialog;
import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointment;
import com.sollatix.checkinbeauty.firestore.FirestoreCancellationClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreClientReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.firestore.FirestoreTransferClientNotification;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.yalantis.ucrop.UCrop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for viewing and editing one client note: start time, selected services and their total
 * duration, comment, photos, finance figures and reminders. Migrated masters save through
 * updateNote; others save through SQLiteHelper. For non-migrated masters, a changed time is also
 * mirrored to the Firestore month document, the client's appointments and the client reminder
 * collections. The calling screen learns about changes through flags set on the shared ReloadModel
 * before dismiss().
 */
public class NoteClientDialogFragment extends DialogFragment {
    private Note note;
    private SharedReload sharedReload;
    private SharedUser sharedUser;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private MasterModel mMasterModel;
    private PhotosModel mPhotosModel;
    private SaloonModel mSaloonModel;
    private ReloadModel mReloadModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonMastersModel mSaloonMastersModel;
    private TextView textViewDate, textViewTime, textViewClientGroup, textViewClientComment,
            textViewAddPhoto, textViewIncome, textViewTips, textViewExpenses, textViewPersonalEvent,
            textViewClientName, textViewServiceTime, textViewServiceDescription,
            textViewTimeError, textViewMasterName;
    private ImageFilterView imageFilterViewOnline, imageFilterViewClientOnline, imageFilterViewAddService,
            imageFilterViewDeleteNote, imageFilterViewTransferNote, imageFilterViewCommentHistory,
            imageFilterViewClientPhoto, imageFilterViewRemoveClient;
    private ImageFilterView imageFilterViewRemindWhatsApp, imageFilterViewRemindSMS, imageFilterViewRemindAny;
    private ConstraintLayout constraintLayoutClient, constraintLayoutClientPhotoBackground, constraintLayoutDialog,
            constraintLayoutClientPhoto;
    private RecyclerView recyclerViewSelectedServices, recyclerViewServices,
            recyclerViewPhoto;
    private LinearLayoutCompat linearLayoutCompatFinance, linearLayoutCompatServiceTime,
            linearLayoutCompatMasterClient;
    private ProgressBar progressBarLoading, progressBar;
    private AppCompatEditText appCompatEditTextService, appCompatEditTextNoteComment;
    private AppCompatButton appCompatButtonOk;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private SelectedServiceAdapter selectedServiceAdapter;
    private AddServicesAdapter addServicesAdapterEditText, addServicesAdapter;
    private NotePhotoAdapter notePhotoAdapter;
    /**
     * One debounce timestamp is shared by every click handler. A tap on any control within 200–250
     * ms of the last accepted tap on any other control is ignored, not only repeat taps on the
     * same one.
     */
    private long timeButtonClick = 0;
    private long timestamp = 0;
    private int noteId = 0;
    private int clientId = 0;
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;
    private int personalEvent = 0;
    private String date = "";
    private String savedTime = "";
    /**
     * On save, selectedTime is compared with savedTime. Only a difference leads to the conflict
     * check, the online move or the cancellation path.
     */
    private String selectedTime = "";
    private String oldPhotoPath = "";
    private String oldThumbnailPath = "";
    private String navigatedFrom = "";
    private int startPickerHours = 10;
    private int startPickerMinutes = 0;
    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;
    /**
     * -1 means no photo replacement is pending. The change handler sets it together with
     * photoIdToChange and the old paths just before opening the picker.
     */
    private int positionToChange = -1;
    private int photoIdToChange = 0;
    private int storagePhotoCount = 0;
    private boolean savedOnlineState = false;
    private boolean timeError = false;
    private boolean createNewService = false;
    private boolean setReloadModel = false;
    private boolean clientChanged = false;
    private boolean serviceAdded = false;
    /**
     * True until the first non-null UserModel arrives, so setNote() runs once on load.
     */
    private boolean setNote = true;
    private boolean updatePhotos = false;
    private boolean clientDeleted = false;
    private boolean noteError = false;
    /**
     * selectedServicesIds holds each id at most once. selectedServices is the list shown by
     * selectedServiceAdapter, and removals use its positions.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private Context context;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesOnline, sharedPreferencesSMSRemindersTemplate,
            sharedPreferencesWhatsAppRemindersTemplate, sharedPreferencesFinance, sharedPreferencesAnimateDialogs;
    private SQLiteDatabase sqLiteDatabase;
    private Handler handlerCircleLoading;
    private View view;
    private String clientFirestoreId = "", monthYear = "", masterFirestoreId = "";
    /**
     * "00:00" means no duration and is turned into an empty string when saving.
     */
    private String currency = "USD", serviceTime = "00:00";
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    private FirebaseStorage firebaseStorage;
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireNonNull throws if this fragment is ever shown without a dialog. The transparent
        // window background leaves only the layout's own background visible.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        view = inflater.inflate(R.layout.dialog_fragment_note_client,
                container, false);
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference();
        // A writable handle from the SQLiteHelper singleton, passed to updateNoteClientAndServices
        // on save.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesSMSRemindersTemplate = context.getSharedPreferences("shared_preferences_sms_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        // Dialog animation is on when the preference has never been written.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true))
            Objects.requireNonNull(getDialog()).getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        alertDialogProgressCircle = Utils.createProgressCircle(context);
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
        // The currency is read once here, defaulting to "USD", and handed to both service
        // adapters.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");
        recyclerViewSelectedServices.setLayoutManager(new GridLayoutManager(context, 1));
        selectedServiceAdapter = new SelectedServiceAdapter(selectedServices, currency);
        recyclerViewSelectedServices.setAdapter(selectedServiceAdapter);
        // The list height follows its content as services are added and removed.
        recyclerViewSelectedServices.setNestedScrollingEnabled(false);
        recyclerViewSelectedServices.setHasFixedSize(false);
        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // This adapter keeps the list it was built with; afterTextChanged passes the current
        // services field to filter().
        addServicesAdapterEditText = new AddServicesAdapter(services, currency, true);
        recyclerViewServices.setAdapter(addServicesAdapterEditText);
        recyclerViewPhoto.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        notePhotoAdapter = new NotePhotoAdapter();
        recyclerViewPhoto.setAdapter(notePhotoAdapter);

        // The shared view models are scoped to the activity, so the calling screen sees the same
        // ReloadModel and user data. The observers use the view lifecycle owner, so they stop when
        // this dialog's view is destroyed.
        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), new Observer<ReloadModel>() {
            @Override
            public void onChanged(ReloadModel reloadModel) {
                // Null emissions are ignored and mReloadModel keeps its last value. The handlers
                // that set navigation flags dereference it.
                if (reloadModel != null)
                    mReloadModel = reloadModel;
            }
        });

        sharedSaloonMastersEntity = new ViewModelProvider(requireActivity()).get(SharedSaloonMastersEntity.class);
        sharedSaloonMastersEntity.getSaloonMastersEntityModel().observe(getViewLifecycleOwner(), new Observer<SaloonMastersEntityModel>() {
            @Override
            public void onChanged(SaloonMastersEntityModel saloonMastersEntityModel) {
                if (saloonMastersEntityModel != null)
                    mSaloonMastersEntityModel = saloonMastersEntityModel;
            }
        });

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // All models are refreshed on every emission; the flags below decide what extra
                // work this emission does.
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mNotesModel = userModel.getNotesModel();
                    mClientsModel = userModel.getClientsModel();
                    mServicesModel = userModel.getServicesModel();
                    mPhotosModel = userModel.getPhotosModel();
                    mSaloonModel = userModel.getSaloonModel();
                    mSaloonMastersModel = userModel.getSaloonMastersModel();
                    // The first non-null emission fills the dialog. The flag is cleared before the
                    // call so later emissions skip this step.
                    if (setNote) {
                        setNote = false;
                        setNote();
                    }
                    // A changed client is redrawn once from the fresh models, then the flag is
                    // cleared.
                    if (clientChanged) {
                        clientChanged = false;
                        setNote();
                    }
                    // After a service is created, the full list is reloaded and sorted by name
                    // ignoring case, e.g. "brows" before "Nails". Only addServicesAdapter receives
                    // it, and only if it exists. The inline search adapter picks up the new list
                    // because filter() is passed the services field.
                    if (serviceAdded) {
                        serviceAdded = false;
                        services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
                        services.sort(new Comparator<Service>() {
                            @Override
                            public int compare(Service service, Service t1) {
                                return service.getName().compareToIgnoreCase(t1.getName());
                            }
                        });
                        if (addServicesAdapter != null)
                            addServicesAdapter.setServices(services);
                    }
                    // Rebuilds this note's photos from the shared photo store. Entries whose
                    // getB() equals noteId are kept, then sorted by id, highest first.
                    if (updatePhotos) {
                        updatePhotos = false;
                        notePhotoAdapter.clearPhotos();
                        List<Photo> photos = new ArrayList<>();
                        for (int i = 0; i < mPhotosModel.getPhotosMigrated().getPhotos().size(); i++) {
                            if (mPhotosModel.getPhotosMigrated().getPhotos().get(i).getB() == noteId) {
                                Photo photo = new Photo();
                                photo.setId(mPhotosModel.getPhotosMigrated().getPhotos().get(i).getA());
                                photo.setNoteId(mPhotosModel.getPhotosMigrated().getPhotos().get(i).getB());
                                // With a non-empty getC(), both URLs share that base and differ
                                // only in the token appended from getD() or getE(). Otherwise
                                // getD() and getE() are used as complete paths.
                                if (mPhotosModel.getPhotosMigrated().getPhotos().get(i).getC().length() > 0) {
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
                        // note must already be set by setNote(), which runs on the first emission
                        // before any photo refresh.
                        note.setPhotos(photos);
                        note.getPhotos().sort(new Comparator<Photo>() {
                            @Override
                            public int compare(Photo photo, Photo t1) {
                                // The arguments are swapped for descending order, e.g. ids 3, 7, 5
                                // become 7, 5, 3.
                                return Integer.compare(t1.getId(), photo.getId());
                            }
                        });
                        notePhotoAdapter.setPhotos(note.getPhotos());
                        // Counts every photo in the store across all notes; the plan limits in the
                        // add and change handlers are compared against this total.
                        storagePhotoCount = mPhotosModel.getPhotosMigrated().getPhotos().size();
                    }
                }
            }
        });

        textViewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: this tap is dropped if any handler accepted a tap less than 250 ms
                // ago.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                // The start time is editable only when the dialog was opened from
                // ScheduleFragment; from other screens the tap does nothing.
                if (navigatedFrom.equals("ScheduleFragment")) {
                    new TimePickerDialog(
                            context, R.style.TimePickerDialog,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                                    // Zero-padded 24-hour text, e.g. 9 and 5 give "09:05"; the
                                    // picker is created with is24HourView true.
                                    selectedTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                                    textViewTime.setText(selectedTime);
                                    // The picker reopens at the last chosen time instead of the
                                    // default 10:00.
                                    startPickerHours = hours;
                                    startPickerMinutes = minutes;
                                    // The conflict check follows the storage mode. Migrated
                                    // masters check notesMigrated; others ask SQLite for a note at
                                    // the same date and time.
                                    boolean isExists = mMasterModel.isDbMigrated()
                                            ? MigratedHelper.checkTimeThisDay(date, selectedTime, notesMigrated)
                                            : SQLiteHelper.getInstance(context).checkTimeThisDay(date, selectedTime);
                                    // timeError blocks saving a changed time on both non-migrated
                                    // save paths. It is recomputed on every pick, so choosing a
                                    // free time clears it.
                                    if (isExists) {
                                        timeError = true;
                                        textViewTimeError.setVisibility(View.VISIBLE);
                                        textViewTimeError.setText(context.getString(R.string.time_error_is_exists));
                                    } else {
                                        timeError = false;
                                        textViewTimeError.setVisibility(View.GONE);
                                        textViewTimeError.setText("");
                                    }
                                }
                            },
                            startPickerHours, startPickerMinutes, true).show();
                }
            }
        });

        imageFilterViewRemoveClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                // noteError disables removing the client and deleting or transferring the note.
                if (!noteError)
                    startAlertRemoveClient();
            }
        });

        textViewPersonalEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                // mMasterModel stays null until the first UserModel arrives, and isLoading() is
                // true while the profile loads. Both cases show the same loading toast instead of
                // acting.
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            startAlertDialogPersonalEvent();
                        } else {
                            // Without an active subscription, the dialog flags navigation to
                            // subscriptions on the shared ReloadModel, sets setReloadModel and
                            // closes itself.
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
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            new TimePickerDialog(
                                    context, R.style.TimePickerDialog,
                                    new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                                            serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                                            textViewServiceTime.setText(serviceTime);
                                            // A manual pick also becomes the picker's next start
                                            // position, the same as a computed total.
                                            startPickerServiceHours = hours;
                                            startPickerServiceMinutes = minutes;
                                        }
                                    },
                                    startPickerServiceHours, startPickerServiceMinutes, true).show();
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

        textViewClientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Client details open only from ScheduleFragment and never for a deleted client.
                // For migrated data, a note whose masterFirestoreId differs from the current
                // master opens the salon view, but only when the current master has a non-empty
                // salon id; otherwise the tap does nothing. An empty masterFirestoreId is treated
                // as the master's own note.
                if (navigatedFrom.equals("ScheduleFragment")) {
                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated()) {
                            if (masterFirestoreId.length() > 0) {
                                if (masterFirestoreId.equals(mMasterModel.getId())) {
                                    if (!clientDeleted)
                                        startAlertDialogClientMini(clientId);
                                } else if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0) {
                                    if (!clientDeleted)
                                        startAlertDialogClientMiniSaloon(clientId, masterFirestoreId, clientFirestoreId);
                                }
                            } else {
                                if (!clientDeleted)
                                    startAlertDialogClientMini(clientId);
                            }
                        } else {
                            if (!clientDeleted)
                                startAlertDialogClientMini(clientId);
                        }
                    }
                }
            }
        });

        // Same routing as tapping the client name.
        constraintLayoutClientPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (navigatedFrom.equals("ScheduleFragment")) {
                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated()) {
                            if (masterFirestoreId.length() > 0) {
                                if (masterFirestoreId.equals(mMasterModel.getId())) {
                                    if (!clientDeleted)
                                        startAlertDialogClientMini(clientId);
                                } else if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0) {
                                    if (!clientDeleted)
                                        startAlertDialogClientMiniSaloon(clientId, masterFirestoreId, clientFirestoreId);
                                }
                            } else {
                                if (!clientDeleted)
                                    startAlertDialogClientMini(clientId);
                            }
                        } else {
                            if (!clientDeleted)
                                startAlertDialogClientMini(clientId);
                        }
                    }
                }
            }
        });


        // Same routing as tapping the client name.
        textViewClientComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (navigatedFrom.equals("ScheduleFragment")) {
                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated()) {
                            if (masterFirestoreId.length() > 0) {
                                if (masterFirestoreId.equals(mMasterModel.getId())) {
                                    if (!clientDeleted)
                                        startAlertDialogClientMini(clientId);
                                } else if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0) {
                                    if (!clientDeleted)
                                        startAlertDialogClientMiniSaloon(clientId, masterFirestoreId, clientFirestoreId);
                                }
                            } else {
                                if (!clientDeleted)
                                    startAlertDialogClientMini(clientId);
                            }
                        } else {
                            if (!clientDeleted)
                                startAlertDialogClientMini(clientId);
                        }
                    }
                }
            }
        });

        imageFilterViewAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                // The add-services dialog opens with an empty search field and no pending
                // new-service name.
                appCompatEditTextService.setText("");
                createNewService = false;
                textViewServiceDescription.setVisibility(View.GONE);
                startAlertDialogAddServices();
            }
        });

        selectedServiceAdapter.setOnRemoveSelectedServiceClickListener(new SelectedServiceAdapter.OnRemoveSelectedServiceClickListener() {
            @Override
            public void onRemoveSelectedServiceClick(int serviceId, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
                // The (Integer) cast makes remove() delete by value; without it, the int overload
                // would delete by index. The service is removed by adapter position, which must
                // equal its index in selectedServices.
                if (selectedServicesIds.contains(serviceId)) {
                    selectedServicesIds.remove((Integer) serviceId);
                    selectedServices.remove(position);
                    selectedServiceAdapter.notifyItemRemoved(position);
                }
                // The duration is recalculated only for active subscriptions. If the remaining
                // services sum to zero (none left, or all "00:00"), serviceTime keeps its previous
                // value instead of resetting.
                if (mMasterModel != null) {
                    if (mMasterModel.isSubsActive()) {
                        // Sum the durations of the selected services, capped at 23:59
                        int time = 0;
                        for (int i = 0; i < selectedServices.size(); i++) {
                            // Durations are read as fixed "HH:MM": characters 0–1 are hours and
                            // 3–4 are minutes. Empty and "00:00" entries are skipped. A non-empty
                            // value shorter than five characters throws
                            // StringIndexOutOfBoundsException.
                            if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                                int hours = Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2));
                                int minutes = Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                                time += (hours * 60);
                                time += minutes;
                            }
                        }
                        // Example: "01:30" and "00:45" give 90 + 45 = 135 minutes, shown as
                        // "02:15". A total above 1439 minutes is clamped to 1439, shown as
                        // "23:59", because the time picker's hours run only from 0 to 23.
                        if (time > 0) {
                            if (time > (24 * 60 - 1))
                                time = 24 * 60 - 1;
                            int hours = time / 60;
                            int minutes = time % 60;
                            serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                            startPickerServiceHours = hours;
                            startPickerServiceMinutes = minutes;
                            textViewServiceTime.setText(serviceTime);
                        }
                    }
                }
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
            public void afterTextChanged(Editable editable) {
                // Whitespace-only input counts as empty. When the filter finds no match, the typed
                // text becomes a candidate new service: createNewService is set, and OK will save
                // the text as newServiceName.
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
                    // Clearing the search restores the initial add-services state.
                    resetAddServices();
                }
            }
        });

        addServicesAdapterEditText.setOnAddServiceClickListener(new AddServicesAdapter.OnAddServiceClickListener() {
            @Override
            public void onAddServiceClick(int serviceId) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Ids are deduplicated, so tapping the same service twice adds it once.
                // selectedServices is then rebuilt from the ids, in whatever order the helper
                // returns.
                if (!selectedServicesIds.contains(serviceId))
                    selectedServicesIds.add(serviceId);
                if (selectedServicesIds.size() > 0) {
                    if (mMasterModel != null) {
                        // While mMasterModel is null, the list is not rebuilt and the adapter
                        // receives the previous selectedServices again.
                        if (mMasterModel.isDbMigrated())
                            selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                        else
                            selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                    }
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                }
                if (mMasterModel != null) {
                    if (mMasterModel.isSubsActive()) {
                        // Sum the durations of the selected services, capped at 23:59
                        int time = 0;
                        for (int i = 0; i < selectedServices.size(); i++) {
                            if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                                int hours = Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2));
                                int minutes = Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                                time += (hours * 60);
                                time += minutes;
                            }
                        }
                        if (time > 0) {
                            if (time > (24 * 60 - 1))
                                time = 24 * 60 - 1;
                            int hours = time / 60;
                            int minutes = time % 60;
                            serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                            startPickerServiceHours = hours;
                            startPickerServiceMinutes = minutes;
                            textViewServiceTime.setText(serviceTime);
                        }
                    }
                }
                // Clearing the text fires afterTextChanged with an empty string, which calls
                // resetAddServices(). createNewService is then cleared so the picked service is
                // not also saved as a new one.
                appCompatEditTextService.setText("");
                createNewService = false;
                clearFocusEditText();
            }
        });

        imageFilterViewCommentHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertCommentHistory();
            }
        });

        imageFilterViewRemindWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            sendWhatsAppRemind();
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

        imageFilterViewRemindSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // The SMS reminder has no loading or subscription check, unlike the WhatsApp and
                // generic reminders.
                sendSMSRemind();
            }
        });

        imageFilterViewRemindAny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            sendAnyRemind();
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

        // registerForActivityResult must be called before the fragment reaches STARTED, and
        // onCreateView runs earlier than that. Adding a photo runs textViewAddPhoto → pickPhoto →
        // uCrop → uploadNotePhoto. Replacing one runs the change listener → pickPhotoChange →
        // uCrop → changeNotePhoto.
        ActivityResultLauncher<Intent> uCropOutputNotePhoto = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Results without an Intent are ignored.
                        if (result != null && result.getData() != null) {
                            Uri uri = UCrop.getOutput(result.getData());
                            uploadNotePhoto(uri);
                        }
                    }
                }
        );

        ActivityResultLauncher<String> pickPhoto = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        // A null uri means the picker was left without a choice. Any exception
                        // while building the crop intent shows a toast instead of propagating.
                        if (uri != null) {
                            try {
                                uCropOutputNotePhoto.launch(Utils.startUCrop(context, uri, 100, 4, 5, 1080, 1350));
                            } catch (Exception e) {
                                Toast.makeText(context, context.getString(R.string.toast_ucrop_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );

        textViewAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Adding a photo needs network and an authenticated master, and both are checked
                // before the picker opens.
                if (Utils.isNetworkAvailable(context)) {
                    if (mMasterModel != null) {
                        if (!mMasterModel.isLoading()) {
                            if (mMasterModel.isAuth()) {
                                if (mMasterModel.isSubsActive()) {
                                    // Photo limits are checked against storagePhotoCount. Type 2
                                    // may add while under 5000, type 1 while under 1000, and no
                                    // active subscription while under 10; reaching the limit sends
                                    // the user to subscriptions. Example: with 10 stored photos
                                    // and no subscription, the picker never opens. An active
                                    // subscription of any other type opens nothing.
                                    if (mMasterModel.getSubsType() == 2) {
                                        if (storagePhotoCount >= 5000) {
                                            mReloadModel.setNavigateToSubscriptions(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            dismiss();
                                        } else {
                                            pickPhoto.launch("image/*");
                                        }
                                    } else if (mMasterModel.getSubsType() == 1) {
                                        if (storagePhotoCount >= 1000) {
                                            mReloadModel.setNavigateToSubscriptions(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            dismiss();
                                        } else {
                                            pickPhoto.launch("image/*");
                                        }
                                    }
                                } else {
                                    if (storagePhotoCount >= 10) {
                                        mReloadModel.setNavigateToSubscriptions(true);
                                        sharedReload.setReloadModel(mReloadModel);
                                        setReloadModel = true;
                                        dismiss();
                                    } else {
                                        pickPhoto.launch("image/*");
                                    }
                                }
                            } else {
                                startAlertAuthRequired();
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        notePhotoAdapter.setOnNotePhotoClickListener(new NotePhotoAdapter.OnNotePhotoClickListener() {
            @Override
            public void onNotePhotoClick(String photoPath, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertPhoto(position, note.getPhotos());
            }
        });

        ActivityResultLauncher<Intent> uCropOutputNotePhotoChange = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result != null && result.getData() != null) {
                            Uri uri = UCrop.getOutput(result.getData());
                            changeNotePhoto(uri);
                        }
                    }
                }
        );

        ActivityResultLauncher<String> pickPhotoChange = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        if (uri != null) {
                            try {
                                uCropOutputNotePhotoChange.launch(Utils.startUCrop(context, uri, 100, 4, 5, 1080, 1350));
                            } catch (Exception e) {
                                Toast.makeText(context, context.getString(R.string.toast_ucrop_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );

        notePhotoAdapter.setOnChangeNotePhotoClickListener(new NotePhotoAdapter.OnChangeNotePhotoClickListener() {
            @Override
            public void onChangeNotePhotoClickListener(int photoId, String photoPath, String thumbnailPath, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (Utils.isNetworkAvailable(context)) {
                    if (mMasterModel != null) {
                        if (!mMasterModel.isLoading()) {
                            if (mMasterModel.isAuth()) {
                                if (mMasterModel.isSubsActive()) {
                                    if (mMasterModel.getSubsType() == 2) {
                                        if (storagePhotoCount >= 5000) {
                                            mReloadModel.setNavigateToSubscriptions(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            dismiss();
                                        } else {
                                            // The photo being replaced is kept in fields across
                                            // the picker and crop callbacks, which receive only a
                                            // uri. The plan limits are the same as for adding.
                                            oldPhotoPath = photoPath;
                                            oldThumbnailPath = thumbnailPath;
                                            positionToChange = position;
                                            photoIdToChange = photoId;
                                            pickPhotoChange.launch("image/*");
                                        }
                                    } else if (mMasterModel.getSubsType() == 1) {
                                        if (storagePhotoCount >= 1000) {
                                            mReloadModel.setNavigateToSubscriptions(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            dismiss();
                                        } else {
                                            oldPhotoPath = photoPath;
                                            oldThumbnailPath = thumbnailPath;
                                            positionToChange = position;
                                            photoIdToChange = photoId;
                                            pickPhotoChange.launch("image/*");
                                        }
                                    }
                                } else {
                                    if (storagePhotoCount >= 10) {
                                        mReloadModel.setNavigateToSubscriptions(true);
                                        sharedReload.setReloadModel(mReloadModel);
                                        setReloadModel = true;
                                        dismiss();
                                    } else {
                                        oldPhotoPath = photoPath;
                                        oldThumbnailPath = thumbnailPath;
                                        positionToChange = position;
                                        photoIdToChange = photoId;
                                        pickPhotoChange.launch("image/*");
                                    }
                                }
                            } else {
                                startAlertAuthRequired();
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        notePhotoAdapter.setOnDeleteNotePhotoClickListener(new NotePhotoAdapter.OnDeleteNotePhotoClickListener() {
            @Override
            public void onDeleteNotePhotoClick(int photoId, String photoPath, String thumbnailPath, int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (Utils.isNetworkAvailable(context)) {
                    // Deleting a photo needs network and auth but has no subscription check.
                    if (mMasterModel.isAuth()) {
                        startAlertDeletePhoto(photoId, photoPath, thumbnailPath, position);
                    } else {
                        startAlertAuthRequired();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Taps on empty areas only clear edit-text focus, with the shorter 200 ms debounce.
        constraintLayoutClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
            }
        });

        constraintLayoutDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                clearFocusEditText();
            }
        });

        imageFilterViewDeleteNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (!noteError)
                    startAlertDialogDeleteNote();
            }
        });

        imageFilterViewTransferNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (!noteError)
                    startAlertDialogTransferNote();
            }
        });

        linearLayoutCompatFinance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogAddFinance();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (Utils.isNetworkAvailable(context)) {
                    String comment = "";
                    // Apostrophes are stripped from the comment, so the stored comment never
                    // contains one.
                    if (appCompatEditTextNoteComment.getText() != null)
                        comment = appCompatEditTextNoteComment.getText().toString().trim().replace("'", "");
                    // "00:00" is saved as an empty duration. The field itself is overwritten, so
                    // after a failed save a second OK tap already sees "".
                    if (serviceTime.equals("00:00"))
                        serviceTime = "";
                    String newServiceName = "";
                    // A new service name is sent only when the search found no match and non-blank
                    // text remains in the field; otherwise it stays empty.
                    if (createNewService) {
                        if (appCompatEditTextService.getText() != null) {
                            if (appCompatEditTextService.getText().toString().trim().length() > 0)
                                newServiceName = appCompatEditTextService.getText().toString().trim();
                        }
                    }
                    // Save routing. From ScheduleFragment, migrated masters save through
                    // updateNote (active type-2 subscription only). Everyone else saves to SQLite,
                    // with Firestore sync when the time changes. From StorageNotePhotoFragment and
                    // AppointmentsHistoryFragment, only non-migrated masters save, to SQLite;
                    // migrated ones just close. Any other origin does nothing.
                    if (navigatedFrom.equals("ScheduleFragment")) {
                        if (mMasterModel != null) {
                            if (!mMasterModel.isLoading()) {
                                if (mMasterModel.isDbMigrated()) {
                                    // With noteError set, OK only closes the dialog without
                                    // saving.
                                    if (!noteError) {
                                        if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                            updateNote(comment, newServiceName);
                                        } else {
                                            mReloadModel.setNavigateToSubscriptions(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            dismiss();
                                        }
                                    } else dismiss();
                                } else {
                                    // Online tier means the master is online with an active type-2
                                    // subscription. On this path a changed time goes to Firestore
                                    // first. SQLite and the master reminder are updated only after
                                    // the transaction succeeds, so a failed transaction leaves the
                                    // local note unchanged and the dialog open.
                                    if (mMasterModel.isOnline() && mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                        // When the time is unchanged, the conflict check and all
                                        // Firestore and reminder work are skipped.
                                        if (!savedTime.equals(selectedTime)) {
                                            if (!timeError) {
                                                // When savedOnlineState is true, the note has an
                                                // online booking that must move with it. Otherwise
                                                // only the local note and the master reminder
                                                // change.
                                                if (savedOnlineState) {
                                                    // The progress circle appears only if the
                                                    // transaction takes longer than 300 ms. Both the
                                                    // success and failure callbacks remove the pending
                                                    // callback, so a fast result never shows the circle.
                                                    // The Handler is created on the main thread, so the
                                                    // delayed show runs there too.
                                                    handlerCircleLoading = new Handler();
                                                    handlerCircleLoading.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            alertDialogProgressCircle.show();
                                                        }
                                                    }, 300);
                                                    // The month notes document lives at
                                                    // masters/{masterId}/notes/{monthYear}. The note is
                                                    // located in its notes array inside the transaction.
                                                    DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                                                            .document(mMasterModel.getId())
                                                            .collection("notes")
                                                            .document(monthYear);

                                                    // Anonymous classes can capture only effectively
                                                    // final locals. comment and newServiceName are
                                                    // reassigned above, so final copies are taken for
                                                    // the success callback.
                                                    String finalComment = comment;
                                                    String finalNewServiceName = newServiceName;
                                                    // Move the online appointment to the new time and notify the client of the transfer
                                                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                        @Override
                                                        public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                            // Every read comes before any write, as Firestore
                                                            // transactions require. Firestore can run this
                                                            // function more than once when the document is
                                                            // contended, so it writes only through the
                                                            // transaction object. If the month document is
                                                            // missing, nothing is written but the transaction
                                                            // still succeeds. The success path then goes on to
                                                            // update SQLite and the reminders as if the move had
                                                            // happened.
                                                            FirestoreMonthNotes firestoreMonthNotes = transaction.get(documentReferenceMonthNotes).toObject(FirestoreMonthNotes.class);
                                                            if (firestoreMonthNotes != null) {
                                                                List<FirestoreNote> firestoreNoteList = firestoreMonthNotes.getNotes();
                                                                for (int i = 0; i < firestoreNoteList.size(); i++) {
                                                                    // A match needs both timestamp and noteId to agree.
                                                                    // The replacement keeps noteId, the client id and
                                                                    // the timestamp and takes the new time. The exact
                                                                    // element that was read is removed with arrayRemove
                                                                    // and the replacement is added with arrayUnion.
                                                                    // Without the remove, the array would hold both the
                                                                    // old and the new entry.
                                                                    if (firestoreNoteList.get(i).getTimestamp() == timestamp && firestoreNoteList.get(i).getNoteId() == noteId) {
                                                                        FirestoreNote firestoreNote = new FirestoreNote();
                                                                        firestoreNote.setNoteId(noteId);
                                                                        firestoreNote.setClientId(clientFirestoreId);
                                                                        firestoreNote.setTime(selectedTime);
                                                                        firestoreNote.setTimestamp(timestamp);
                                                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(firestoreNoteList.get(i)));
                                                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(firestoreNote));
                                                                    }
                                                                }
                                                                DocumentReference documentReferenceClient = firebaseFirestore.collection("clients")
                                                                        .document(clientFirestoreId);
                                                                // arrayRemove deletes only array elements that are
                                                                // equal in every field. This object must therefore
                                                                // match the stored appointment exactly: masterId,
                                                                // noteId, timestamp and the old time savedTime. If
                                                                // the stored entry differs in any field, nothing is
                                                                // removed, and the arrayUnion below still adds the
                                                                // appointment at the new time.
                                                                FirestoreAppointment firestoreAppointmentRemove = new FirestoreAppointment();
                                                                firestoreAppointmentRemove.setMasterId(mMasterModel.getId());
                                                                firestoreAppointmentRemove.setNoteId(noteId);
                                                                firestoreAppointmentRemove.setTimestamp(timestamp);
                                                                firestoreAppointmentRemove.setTime(savedTime);
                                                                FirestoreAppointment firestoreAppointmentAdd = new FirestoreAppointment();
                                                                firestoreAppointmentAdd.setMasterId(mMasterModel.getId());
                                                                firestoreAppointmentAdd.setNoteId(noteId);
                                                                firestoreAppointmentAdd.setTimestamp(timestamp);
                                                                firestoreAppointmentAdd.setTime(selectedTime);
                                                                transaction.update(documentReferenceClient, "appointments", FieldValue.arrayRemove(firestoreAppointmentRemove));
                                                                transaction.update(documentReferenceClient, "appointments", FieldValue.arrayUnion(firestoreAppointmentAdd));
                                                                // document() with no path generates a new id on the
                                                                // client, and that id is stored inside the
                                                                // notification. A retried transaction generates a
                                                                // fresh id.
                                                                DocumentReference documentReferenceClientTransfer = firebaseFirestore.collection("clients")
                                                                        .document(clientFirestoreId)
                                                                        .collection("transfers")
                                                                        .document();
                                                                FirestoreTransferClientNotification firestoreTransferClientNotification = new FirestoreTransferClientNotification();
                                                                firestoreTransferClientNotification.setId(documentReferenceClientTransfer.getId());
                                                                firestoreTransferClientNotification.setMasterName(mMasterModel.getName());
                                                                firestoreTransferClientNotification.setTime(savedTime);
                                                                firestoreTransferClientNotification.setTimeNew(selectedTime);
                                                                // The date timestamp does not change on this path,
                                                                // so both timestamp fields carry the same value,
                                                                // stored as strings.
                                                                firestoreTransferClientNotification.setTimestamp(String.valueOf(timestamp));
                                                                firestoreTransferClientNotification.setTimestampNew(String.valueOf(timestamp));
                                                                transaction.set(documentReferenceClientTransfer, firestoreTransferClientNotification);
                                                            }
                                                            return null;
                                                        }
                                                    })
                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                @Override
                                                                public void onSuccess(Void unused) {
                                                                    Log.d("FS", "Transaction success!");
                                                                    if (handlerCircleLoading != null)
                                                                        handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                    if (alertDialogProgressCircle != null)
                                                                        alertDialogProgressCircle.dismiss();
                                                                    // Replace the client's reminder 2 hours before the appointment
                                                                    firebaseFirestore.collection("clients-reminders-2")
                                                                            .whereEqualTo("noteId", noteId)
                                                                            .whereEqualTo("clientId", clientFirestoreId)
                                                                            .limit(1)
                                                                            .get()
                                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                    // Reminder replacement runs after the transaction
                                                                                    // and is not part of it. Every failure is only
                                                                                    // logged: a failed delete keeps the old reminder,
                                                                                    // and a failed write leaves the note with no 2-hour
                                                                                    // reminder. The query returns at most one reminder
                                                                                    // per note and client (limit 1).
                                                                                    if (task.isSuccessful()) {
                                                                                        if (!task.getResult().isEmpty()) {
                                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                                FirestoreClientReminder oldFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);
                                                                                                // A reminder with no stored id cannot be addressed
                                                                                                // for deletion and is left in place.
                                                                                                if (oldFirestoreClientReminder.getId() != null) {
                                                                                                    firebaseFirestore.collection("clients-reminders-2").document(oldFirestoreClientReminder.getId()).delete()
                                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                @Override
                                                                                                                public void onSuccess(Void unused) {
                                                                                                                    Log.d("FS", "delete clientReminder2 onSuccess");
                                                                                                                    // The new reminder is written only after the old one
                                                                                                                    // is deleted, and only if its moment is still in the
                                                                                                                    // future. Its offset is 2 * 60 = 120 minutes before
                                                                                                                    // the new time. When no old reminder exists, no new
                                                                                                                    // one is created either.
                                                                                                                    if (System.currentTimeMillis() < Utils.getRemindersTimestampOld(selectedTime, timestamp, 2 * 60)) {
                                                                                                                        DocumentReference documentReferenceNewClientReminder = firebaseFirestore.collection("clients-reminders-2")
                                                                                                                                .document();
                                                                                                                        FirestoreClientReminder newFirestoreClientReminder = new FirestoreClientReminder();
                                                                                                                        newFirestoreClientReminder.setId(documentReferenceNewClientReminder.getId());
                                                                                                                        newFirestoreClientReminder.setClientId(clientFirestoreId);
                                                                                                                        newFirestoreClientReminder.setMasterId(mMasterModel.getId());
                                                                                                                        newFirestoreClientReminder.setNoteId(noteId);
                                                                                                                        newFirestoreClientReminder.setTime(selectedTime);
                                                                                                                        newFirestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestampOld(selectedTime, timestamp, 2 * 60));
                                                                                                                        documentReferenceNewClientReminder.set(newFirestoreClientReminder)
                                                                                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                                    @Override
                                                                                                                                    public void onSuccess(Void unused) {
                                                                                                                                        Log.d("FS", "new clientReminder2 add onSuccess");
                                                                                                                                    }
                                                                                                                                })
                                                                                                                                .addOnFailureListener(new OnFailureListener() {
                                                                                                                                    @Override
                                                                                                                                    public void onFailure(@NonNull Exception e) {
                                                                                                                                        Log.d("FS", "new clientReminder2 add onFailure");
                                                                                                                                    }
                                                                                                                                });
                                                                                                                    }
                                                                                                                }
                                                                                                            })
                                                                                                            .addOnFailureListener(new OnFailureListener() {
                                                                                                                @Override
                                                                                                                public void onFailure(@NonNull Exception e) {
                                                                                                                    Log.d("FS", "delete clientReminder2 onFailure");
                                                                                                                }
                                                                                                            });
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            Log.d("FS", "queryClientReminder2 onComplete task result is empty");
                                                                                        }
                                                                                    } else {
                                                                                        Log.d("FS", "queryClientReminder2 onComplete task not successful");
                                                                                    }
                                                                                }
                                                                            });

                                                                    // Replace the client's reminder 26 hours before the appointment
                                                                    firebaseFirestore.collection("clients-reminders-26")
                                                                            .whereEqualTo("noteId", noteId)
                                                                            .whereEqualTo("clientId", clientFirestoreId)
                                                                            .limit(1)
                                                                            .get()
                                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                    if (task.isSuccessful()) {
                                                                                        if (!task.getResult().isEmpty()) {
                                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                                FirestoreClientReminder oldFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);
                                                                                                if (oldFirestoreClientReminder.getId() != null) {
                                                                                                    firebaseFirestore.collection("clients-reminders-26").document(oldFirestoreClientReminder.getId()).delete()
                                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                @Override
                                                                                                                public void onSuccess(Void unused) {
                                                                                                                    Log.d("FS", "delete clientReminder26 onSuccess");
                                                                                                                    // Same delete-then-recreate rule as the 2-hour
                                                                                                                    // reminder. The offset is 24 * 60 + 2 * 60 = 1560
                                                                                                                    // minutes, which is 26 hours, before the new time.
                                                                                                                    if (System.currentTimeMillis() < Utils.getRemindersTimestampOld(selectedTime, timestamp, 24 * 60 + 2 * 60)) {
                                                                                                                        DocumentReference documentReferenceNewClientReminder = firebaseFirestore.collection("clients-reminders-26")
                                                                                                                                .document();
                                                                                                                        FirestoreClientReminder newFirestoreClientReminder = new FirestoreClientReminder();
                                                                                                                        newFirestoreClientReminder.setId(documentReferenceNewClientReminder.getId());
                                                                                                                        newFirestoreClientReminder.setClientId(clientFirestoreId);
                                                                                                                        newFirestoreClientReminder.setMasterId(mMasterModel.getId());
                                                                                                                        newFirestoreClientReminder.setNoteId(noteId);
                                                                                                                        newFirestoreClientReminder.setTime(selectedTime);
                                                                                                                        newFirestoreClientReminder.setTimestamp(Utils.getFirestoreRemindersTimestampOld(selectedTime, timestamp, 24 * 60 + 2 * 60));
                                                                                                                        documentReferenceNewClientReminder.set(newFirestoreClientReminder)
                                                                                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                                    @Override
                                                                                                                                    public void onSuccess(Void unused) {
                                                                                                                                        Log.d("FS", "new clientReminder26 add onSuccess");
                                                                                                                                    }
                                                                                                                                })
                                                                                                                                .addOnFailureListener(new OnFailureListener() {
                                                                                                                                    @Override
                                                                                                                                    public void onFailure(@NonNull Exception e) {
                                                                                                                                        Log.d("FS", "new clientReminder26 add onFailure");
                                                                                                                                    }
                                                                                                                                });
                                                                                                                    }
                                                                                                                }
                                                                                                            })
                                                                                                            .addOnFailureListener(new OnFailureListener() {
                                                                                                                @Override
                                                                                                                public void onFailure(@NonNull Exception e) {
                                                                                                                    Log.d("FS", "delete clientReminder26 onFailure");
                                                                                                                }
                                                                                                            });
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            Log.d("FS", "queryClientReminder26 onComplete task result is empty");
                                                                                        }
                                                                                    } else {
                                                                                        Log.d("FS", "queryClientReminder26 onComplete task not successful");
                                                                                    }
                                                                                }
                                                                            });

                                                                    // This local save runs only after Firestore has
                                                                    // accepted the move. If SQLite reports failure here,
                                                                    // the dialog stays open and shows the save-error
                                                                    // toast.
                                                                    changeMasterReminder(selectedTime, date, timestamp, noteId);
                                                                    if (SQLiteHelper.getInstance(context).updateNoteClientAndServices(sqLiteDatabase, noteId, selectedTime, serviceTime, finalComment, personalEvent, income, tips, expenses, selectedServicesIds, finalNewServiceName)) {
                                                                        mReloadModel.setMonthNotes(true);
                                                                        sharedReload.setReloadModel(mReloadModel);
                                                                        setReloadModel = true;
                                                                        dismiss();
                                                                    } else {
                                                                        Toast.makeText(context, context.getString(R.string.toast_error_save_note), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            })
                                                            .addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(@NonNull Exception e) {
                                                                    // On failure nothing is saved locally and the dialog
                                                                    // stays open, so tapping OK again retries the whole
                                                                    // move.
                                                                    Log.w("FS", "Transaction failure.", e);
                                                                    if (handlerCircleLoading != null)
                                                                        handlerCircleLoading.removeCallbacksAndMessages(null);
                                                                    if (alertDialogProgressCircle != null)
                                                                        alertDialogProgressCircle.dismiss();
                                                                    Log.d("FS", "Transaction onFailure");
                                                                    Toast.makeText(context, context.getString(R.string.toast_error_online_note_client), Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                } else {
                                                    // Local-only time change with no online booking:
                                                    // SQLite is updated first, and the master reminder
                                                    // changes only if that update succeeds.
                                                    if (SQLiteHelper.getInstance(context).updateNoteClientAndServices(sqLiteDatabase, noteId, selectedTime, serviceTime, comment, personalEvent, income, tips, expenses, selectedServicesIds, newServiceName)) {
                                                        changeMasterReminder(selectedTime, date, timestamp, noteId);
                                                        mReloadModel.setMonthNotes(true);
                                                        sharedReload.setReloadModel(mReloadModel);
                                                        setReloadModel = true;
                                                        dismiss();
                                                    } else {
                                                        Toast.makeText(context, context.getString(R.string.toast_error_save_note), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_error_transfer_note_time), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            // Time unchanged, so only SQLite is written; the
                                            // master reminder is left as it is.
                                            if (SQLiteHelper.getInstance(context).updateNoteClientAndServices(sqLiteDatabase, noteId, selectedTime, serviceTime, comment, personalEvent, income, tips, expenses, selectedServicesIds, newServiceName)) {
                                                mReloadModel.setMonthNotes(true);
                                                sharedReload.setReloadModel(mReloadModel);
                                                setReloadModel = true;
                                                dismiss();
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_error_save_note), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } else {
                                        // Outside the online tier (offline, no active
                                        // subscription, or a type other than 2), a changed time is
                                        // saved to SQLite first. Any online booking for it is then
                                        // cancelled rather than moved.
                                        if (!savedTime.equals(selectedTime)) {
                                            if (!timeError) {
                                                if (SQLiteHelper.getInstance(context).updateNoteClientAndServices(sqLiteDatabase, noteId, selectedTime, serviceTime, comment, personalEvent, income, tips, expenses, selectedServicesIds, newServiceName)) {

                                                    // Firestore cleanup runs only when the master has a
                                                    // non-empty cloud id. It is not awaited: the dialog
                                                    // closes right after starting it, and a failure is
                                                    // only logged.
                                                    if (mMasterModel.getId().length() > 0) {
                                                        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                                                                .document(mMasterModel.getId())
                                                                .collection("notes")
                                                                .document(monthYear);

                                                        // Drop the online appointment and notify the client of the cancellation
                                                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                            @Override
                                                            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                                // The month document is read before any write, as in
                                                                // the move transaction. The matching entry is
                                                                // removed, not replaced. The client gets a
                                                                // cancellation notice carrying the old time.
                                                                FirestoreMonthNotes firestoreMonthNotes = transaction.get(documentReferenceMonthNotes).toObject(FirestoreMonthNotes.class);
                                                                if (firestoreMonthNotes != null) {
                                                                    List<FirestoreNote> firestoreNoteList = firestoreMonthNotes.getNotes();
                                                                    for (int i = 0; i < firestoreNoteList.size(); i++) {
                                                                        if (firestoreNoteList.get(i).getTimestamp() == timestamp && firestoreNoteList.get(i).getNoteId() == noteId) {
                                                                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(firestoreNoteList.get(i)));
                                                                        }
                                                                    }
                                                                    DocumentReference documentReferenceClient = firebaseFirestore.collection("clients")
                                                                            .document(clientFirestoreId);
                                                                    // Must equal the stored appointment in every field
                                                                    // for arrayRemove to delete it; savedTime is the
                                                                    // time the appointment was booked at.
                                                                    FirestoreAppointment firestoreAppointmentRemove = new FirestoreAppointment();
                                                                    firestoreAppointmentRemove.setMasterId(mMasterModel.getId());
                                                                    firestoreAppointmentRemove.setNoteId(noteId);
                                                                    firestoreAppointmentRemove.setTimestamp(timestamp);
                                                                    firestoreAppointmentRemove.setTime(savedTime);
                                                                    transaction.update(documentReferenceClient, "appointments", FieldValue.arrayRemove(firestoreAppointmentRemove));
                                                                    DocumentReference documentReferenceClientCancellation = firebaseFirestore.collection("clients")
                                                                            .document(clientFirestoreId)
                                                                            .collection("cancellations")
                                                                            .document();
                                                                    FirestoreCancellationClientNotification firestoreCancellationClientNotification = new FirestoreCancellationClientNotification();
                                                                    firestoreCancellationClientNotification.setId(documentReferenceClientCancellation.getId());
                                                                    firestoreCancellationClientNotification.setMasterName(mMasterModel.getName());
                                                                    firestoreCancellationClientNotification.setTime(savedTime);
                                                                    firestoreCancellationClientNotification.setTimestamp(String.valueOf(timestamp));
                                                                    transaction.set(documentReferenceClientCancellation, firestoreCancellationClientNotification);
                                                                }
                                                                return null;
                                                            }
                                                        })
                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                    @Override
                                                                    public void onSuccess(Void unused) {
                                                                        Log.d("FS", "Transaction success!");
                                                                        // Reminders for a cancelled booking are deleted and
                                                                        // not recreated.
                                                                        firebaseFirestore.collection("clients-reminders-2")
                                                                                .whereEqualTo("noteId", noteId)
                                                                                .whereEqualTo("clientId", clientFirestoreId)
                                                                                .limit(1)
                                                                                .get()
                                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                    @Override
                                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                        if (task.isSuccessful()) {
                                                                                            if (!task.getResult().isEmpty()) {
                                                                                                for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                                    FirestoreClientReminder oldFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);
                                                                                                    if (oldFirestoreClientReminder.getId() != null) {
                                                                                                        firebaseFirestore.collection("clients-reminders-2").document(oldFirestoreClientReminder.getId()).delete()
                                                                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                    @Override
                                                                                                                    public void onSuccess(Void unused) {
                                                                                                                        Log.d("FS", "delete clientReminder2 onSuccess");
                                                                                                                    }
                                                                                                                })
                                                                                                                .addOnFailureListener(new OnFailureListener() {
                                                                                                                    @Override
                                                                                                                    public void onFailure(@NonNull Exception e) {
                                                                                                                        Log.d("FS", "delete clientReminder2 onFailure");
                                                                                                                    }
                                                                                                                });
                                                                                                    }
                                                                                                }
                                                                                            } else {
                                                                                                Log.d("FS", "queryClientReminder2 onComplete task result is empty");
                                                                                            }
                                                                                        } else {
                                                                                            Log.d("FS", "queryClientReminder2 onComplete task not successful");
                                                                                        }
                                                                                    }
                                                                                });

                                                                        firebaseFirestore.collection("clients-reminders-26")
                                                                                .whereEqualTo("noteId", noteId)
                                                                                .whereEqualTo("clientId", clientFirestoreId)
                                                                                .limit(1)
                                                                                .get()
                                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                                    @Override
                                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                                        if (task.isSuccessful()) {
                                                                                            if (!task.getResult().isEmpty()) {
                                                                                                for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                                    FirestoreClientReminder oldFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);
                                                                                                    if (oldFirestoreClientReminder.getId() != null) {
                                                                                                        firebaseFirestore.collection("clients-reminders-26").document(oldFirestoreClientReminder.getId()).delete()
                                                                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                                    @Override
                                                                                                                    public void onSuccess(Void unused) {
                                                                                                                        Log.d("FS", "delete clientReminder26 onSuccess");
                                                                                                                    }
                                                                                                                })
                                                                                                                .addOnFailureListener(new OnFailureListener() {
                                                                                                                    @Override
                                                                                                                    public void onFailure(@NonNull Exception e) {
                                                                                                                        Log.d("FS", "delete clientReminder26 onFailure");
                                                                                                                    }
                                                                                                                });
                                                                                                    }
                                                                                                }
                                                                                            } else {
                                                                                                Log.d("FS", "queryClientReminder26 onComplete task result is empty");
                                                                                            }
                                                                                        } else {
                                                                                            Log.d("FS", "queryClientReminder26 onComplete task not successful");
                                                                                        }
                                                                                    }
                                                                                });
                                                                    }
                                                                })
                                                                .addOnFailureListener(new OnFailureListener() {
                                                                    @Override
                                                                    public void onFailure(@NonNull Exception e) {
                                                                        Log.d("FS", "Transaction onFailure");
                                                                    }
                                                                });
                                                    }
                                                    changeMasterReminder(selectedTime, date, timestamp, noteId);
                                                    mReloadModel.setMonthNotes(true);
                                                    // Both saves outside the online tier also set
                                                    // showAds on the shared ReloadModel; the online-tier
                                                    // saves do not.
                                                    mReloadModel.setShowAds(true);
                                                    sharedReload.setReloadModel(mReloadModel);
                                                    setReloadModel = true;
                                                    dismiss();
                                                } else {
                                                    Toast.makeText(context, context.getString(R.string.toast_error_save_note), Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_error_transfer_note_time), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            if (SQLiteHelper.getInstance(context).updateNoteClientAndServices(sqLiteDatabase, noteId, selectedTime, serviceTime, comment, personalEvent, income, tips, expenses, selectedServicesIds, newServiceName)) {
                                                mReloadModel.setMonthNotes(true);
                                                mReloadModel.setShowAds(true);
                                                sharedReload.setReloadModel(mReloadModel);
                                                setReloadModel = true;
                                                dismiss();
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.toast_error_save_note), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (navigatedFrom.equals("StorageNotePhotoFragment")) {
                        // From the photo storage screen, migrated masters just close the dialog
                        // and any edits are not saved.
                        if (mMasterModel.isDbMigrated()) {
                            dismiss();
                        } else {
                            if (SQLiteHelper.getInstance(context).updateNoteClientAndServices(sqLiteDatabase, noteId, selectedTime, serviceTime, comment, personalEvent, income, tips, expenses, selectedServicesIds, newServiceName)) {
                                // Each origin sets its own reload flag on the shared ReloadModel.
                                mReloadModel.setReloadStorageNotePhoto(true);
                                sharedReload.setReloadModel(mReloadModel);
                                setReloadModel = true;
                                dismiss();
                            } else {
                                Toast.makeText(context, context.getString(R.string.toast_error_save_note), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (navigatedFrom.equals("AppointmentsHistoryFragment")) {
                        if (mMasterModel.isDbMigrated()) {
                            dismiss();
                        } else {
                            if (SQLiteHelper.getInstance(context).updateNoteClientAndServices(sqLiteDatabase, noteId, selectedTime, serviceTime, comment, personalEvent, income, tips, expenses, selectedServicesIds, newServiceName)) {
                                mReloadModel.setReloadAppointmentsHistory(true);
                                sharedReload.setReloadModel(mReloadModel);
                                setReloadModel = true;
                                dismiss();
                            } else {
                                Toast.makeText(context, context.getString(R.string.toast_error_save_note), Toast.LENGTH_LONG).show();
                            }
                        }
                    }


                } else {
                    // Without network nothing is saved, including edits that would go only to
                    // SQLite.
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

}

package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.tasks.Continuation;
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointment;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.firestore.FirestoreClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreReminderNote;
import com.sollatix.checkinbeauty.firestore.FirestoreSaloonNotification;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MasterReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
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
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonAppointment;
import com.sollatix.checkinbeauty.models.SaloonClient;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.SaloonNote;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.note.NotePhotoAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonAppointmentAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonCommentAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadSMModel;
import com.sollatix.checkinbeauty.shared.SelectedMasterModel;
import com.sollatix.checkinbeauty.shared.SharedReloadSM;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedSelectedMaster;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;
import com.yalantis.ucrop.UCrop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A dialog for viewing and editing one client note in a saloon master's schedule. It covers the
 * start time, services and their total duration, photos, finance, reminders, and deleting or
 * transferring the note. Changes are saved only with an active subscription and a network
 * connection.
 *
 * Dialog that shows one saloon note for a client. The client may belong to this saloon or to
 * another master. Values come from the migrated models, and the dialog is filled from the fragment
 * arguments.
 *
 * Dialog showing the client of a salon note. Each of clientDeleted and noteError hides the OK
 * button.
 *
 * Dialog for a saloon schedule note that holds a client appointment. removeAppointment clears or
 * deletes that appointment in one Firestore transaction. The transaction touches the master's
 * month notes, the client document, the reminders, the photos and the services.
 *
 * Dialog for a saloon note. It lets the user pick services, create a new service in Firestore, and
 * delete the note's photos from Storage.
 *
 * A dialog fragment that shows the mini card for a saloon client and the appointment history built
 * from per-master notes, services and photos, with data fetched from Firestore when the shared
 * cache is incomplete.
 *
 * Dialog showing a salon client's note details, with helpers for photo viewing, personal event
 * colour choice, comment history across all salon masters, and SMS or WhatsApp reminders. Every
 * button handler shares timeButtonClick, so a tap on any of them within 200 ms of another accepted
 * tap is ignored.
 *
 * Dialog for one saloon note. It holds the note and client state and opens the reminder, finance
 * and transfer sub-dialogs from it.
 *
 * Dialog that saves edits to a saloon master's client note. A save can move the note's time within
 * the same day and update its services, comment and money fields. In one Firestore transaction it
 * also keeps reminders, the client's appointment and notifications in step.
 *
 * Dialog fragment for a client note. updatePhotos turns true only after a photo record is
 * committed to the master's "photos" document.
 *
 * Dialog for a client's note. The methods here replace or delete note photos in Firebase Storage
 * and keep the "photos" array in masters/{masterId}/database/photos in step with those files. Each
 * Firestore change also adds to the read/write counters in sharedPreferencesMaster.
 */
public class NoteClientSMDialogFragment extends DialogFragment {
    private Context context;

    private View view;
    /**
     * This progress dialog uses the AppCompat AlertDialog class, while the dialogs below use the
     * platform android.app.AlertDialog. The two types are not interchangeable, so a dialog built
     * with one builder cannot be stored in a field of the other type.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private AlertDialog alertDialogAddServices,
            alertDialogCreateService, alertDialogPhoto, alertDialogDeletePhoto, alertDialogDeleteNote,
            alertDialogTransferNote, alertDialogAppointmentsMini, alertDialogNoSubscription,
            alertDialogPersonalEvent, alertDialogAnyRemind, alertDialogClientMini, alertDialogComment,
            alertDialogCommentHistory, alertDialogConfirmRemoveClient, alertDialogAddFinance,
            alertDialogNoteNotExistsError, alertDialogNoteChangeError;
    private ConstraintLayout constraintLayoutDialog, constraintLayoutClientPhotoBackground,
            constraintLayoutClient, constraintLayoutClientPhoto;
    private LinearLayoutCompat linearLayoutCompatMasterClient, linearLayoutCompatServiceTime, linearLayoutCompatFinance;
    private ImageFilterView imageFilterViewClientPhoto, imageFilterViewRemoveClient, imageFilterViewClientOnline, imageFilterViewDeleteNote,
            imageFilterViewTransferNote, imageFilterViewAddService, imageFilterViewOnline, imageFilterViewRemindSMS, imageFilterViewRemindAny, imageFilterViewCommentHistory,
            imageFilterViewRemindWhatsApp;
    private RecyclerView recyclerViewServices, recyclerViewSelectedServices, recyclerViewPhoto;
    private SelectedServiceAdapter selectedServiceAdapter;
    private AddServicesAdapter addServicesAdapter, addServicesAdapterEditText;
    private AppCompatEditText appCompatEditTextService, appCompatEditTextNoteComment;
    private AppCompatButton appCompatButtonOk;
    private TextView textViewClientName, textViewClientComment, textViewMasterName, textViewServiceTime,
            textViewServiceDescription, textViewDate, textViewTime, textViewAddPhoto,
            textViewPersonalEvent, textViewTimeError, textViewClientGroup, textViewExpenses,
            textViewIncome, textViewTips;
    private ProgressBar progressBar, progressBarLoading;
    private NotePhotoAdapter notePhotoAdapter;
    /**
     * These lists start empty rather than null, so they can be iterated or added to before any
     * data is loaded.
     *
     * selectedServicesIds and selectedServices describe the same selection. Ids are unique, and
     * both lists are kept in the same order.
     *
     * Catalog service ids chosen in the dialog, matched against each service's A.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();
    private List<SaloonComment> comments = new ArrayList<>();
    private FirebaseFirestore firebaseFirestore;
    private FirebaseStorage firebaseStorage;
    private StorageReference storageReference;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    /**
     * List of saloon masters. Its size is the target count that each cached list is checked
     * against.
     */
    private SaloonMastersModel mSaloonMastersModel;
    private PhotosModel mPhotosModel;
    private SaloonModel mSaloonModel;
    private SelectedMasterModel mSelectedMasterModel;
    private SharedUser sharedUser;
    private SharedReloadSM sharedReloadSM;
    private ReloadSMModel mReloadSMModel;
    private SharedSelectedMaster sharedSelectedMaster;
    /**
     * Shared holder of the entity model. Each fetch writes the updated model back here.
     */
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    /**
     * Cached per-master month notes, services, photos and clients. Fetched data is appended here
     * and written back to the shared entity.
     */
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonClient clientProfile;
    /**
     * Holds the WhatsApp template flag read when the WhatsApp icon is tapped.
     *
     * Holds the running read total under "sp_master_last_stat_reads".
     */
    private SharedPreferences sharedPreferencesAnimateDialogs, sharedPreferencesFinance,
            sharedPreferencesOnline, sharedPreferencesMaster, sharedPreferencesSMSRemindersTemplate,
            sharedPreferencesWhatsAppRemindersTemplate;
    private Handler handlerProgressBar, handlerCircleLoading, handlerProgressBarLoading;
    private SaloonCommentAdapter commentAdapter;
    private SaloonNote saloonNote;
    private PersonalEventColorAdapter personalEventColorAdapter;
    /**
     * Every flag starts false except setNote, which starts true.
     *
     * These flags are read and cleared by the selected-master observer. Setting one before the
     * next model emission decides what that emission refreshes.
     */
    private boolean noteChangeError = false, noteIsExists = false, setNote = true, clientChanged = false,
            serviceAdded = false, updatePhotos = false, photoIsExists = false, savedOnlineState = false,
            masterIsReminders = false, clientDeleted = false, createNewService = false, subsActive = false;
    private boolean noteError = false;
    /**
     * String fields start as empty strings rather than null, so they can be compared or
     * concatenated before they are first assigned. currency defaults to "USD" and serviceTime to
     * "00:00".
     *
     * The currency default is replaced by the saved finance preference when the view is created.
     *
     * Kept in "HH:mm" form, and parsed by position in showNote().
     *
     * Used as the owner id when a client has no explicit master id. It starts as "" until
     * assigned.
     *
     * Currency passed to the appointment adapter. It stays "USD" unless assigned elsewhere in the
     * class.
     *
     * Time of the note when loaded. It must still match the stored note for a save to go through,
     * and it differs from selectedTime when the note is moved.
     *
     * Storage paths of the files being replaced. They are deleted only after the document points
     * at the new files.
     */
    private String date = "", savedTime = "", selectedTime = "", noteDateRemindSMS = "",
            noteDateRemindWhatsApp = "", phoneNumberRemind = "", oldPhotoPath = "",
            oldThumbnailPath = "", navigatedFrom = "", clientFirestoreId = "", clientMasterId = "",
            clientName = "", masterName = "", masterId = "", monthYear = "",
            currency = "USD", serviceTime = "00:00", masterTimeZone = "";
    /**
     * positionToChange starts at -1, which is never a valid list index, so it can be compared
     * against before any position is chosen. With startPickerHours 10 and startPickerMinutes 0,
     * the start picker opens at 10:00. The service picker fields start at 0 and 0, which is 00:00,
     * the same as serviceTime.
     *
     * A positionToChange of -1 means no photo is being replaced. The picker start values begin at
     * 10:00 for the note time and 00:00 for the duration.
     *
     * The time picker starts at 10:00 until a note supplies a time.
     *
     * Read counter for the current Firestore query. It is reset to 1 before each query and then
     * added into the stored statistics total.
     *
     * One-based index into Utils.getAppColorList(); 0 means no personal event. Adapter position 2
     * is stored as 3, and 3 - 1 = 2 is passed back to the adapter and to
     * getPersonalEventTextColor.
     *
     * Firestore read counter for the comment history load: 1 for the query itself, plus one per
     * returned document.
     *
     * Income when loaded; compared with income to decide whether the owner is notified.
     *
     * Firestore reads and writes counted during one save and added to the stored statistics on
     * success.
     *
     * Compared with getA() of each stored entry to find the one to replace.
     */
    private int positionToChange = -1, photoIdToChange = 0, storagePhotoCount = 0, masterRemindersTime = 0,
            noteId = 0, clientId = 0, startPickerHours = 10, startPickerMinutes = 0,
            startPickerServiceHours = 0, startPickerServiceMinutes = 0, savedIncome = 0, income = 0,
            tips = 0, expenses = 0, personalEvent = 0, reads = 0, writes = 0;
    /**
     * Both timing values start at 0 until they are first assigned.
     *
     * This is the shared timestamp of the last accepted tap, used to ignore repeated taps on every
     * control.
     *
     * One timestamp is shared by every button and list callback in these dialogs. A tap on any of
     * them briefly blocks taps on all the others, not just repeats of the same button.
     *
     * One click timestamp is shared by every button in every sub-dialog. A tap within 200 ms of
     * the last accepted tap on any of them is ignored.
     *
     * One click timestamp is shared by every button in every alert here, so a tap on one dialog
     * also blocks taps on another for the next 200–250 ms.
     *
     * Time of the last accepted tap from SystemClock.elapsedRealtime(), used by the 200 ms guards.
     */
    private long timeButtonClick = 0, timestamp = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the dialog through DialogFragment so its default style and window setup are kept;
        // only the outside-touch behaviour is changed afterwards.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A tap outside the window no longer dismisses the dialog, so partly entered note data is
        // not lost by a stray touch. This leaves the back button's cancel behaviour unchanged,
        // which is set separately through setCancelable.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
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

    @Override
    public void onResume() {
        super.onResume();
        // The window is resized here because it exists by onResume. This throws if the fragment is
        // shown without a dialog.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reads the arguments, applies the master's settings and finds the note. If some masters'
     * clients are not loaded yet, they are fetched from Firestore first. Without arguments, an
     * error is shown and OK is hidden.
     */
    private void setNote() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            noteId = bundle.getInt("noteId");
            navigatedFrom = bundle.getString("navigatedFrom");
            savedOnlineState = bundle.getBoolean("onlineState");
            monthYear = bundle.getString("monthYear");
            masterId = bundle.getString("masterId");
            clientMasterId = bundle.getString("clientMasterId");
            subsActive = bundle.getBoolean("subsActive");
            Log.d("FS", "clientMasterId: " + clientMasterId);

            // The loop does not break, so the last master with a matching id wins. If none
            // matches, currency stays "USD", masterName stays empty and reminders stay off.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                    masterIsReminders = mSaloonMastersModel.getSaloonMasters().get(i).isReminders();
                    masterRemindersTime = mSaloonMastersModel.getSaloonMasters().get(i).getRemindersTime();
                    masterTimeZone = mSaloonMastersModel.getSaloonMasters().get(i).getTimeZone();
                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                    currency = mSaloonMastersModel.getSaloonMasters().get(i).getCurrency();
                    // Both adapters must already exist before setNote() runs, or this throws for a
                    // matching master.
                    addServicesAdapterEditText.setCurrency(currency);
                    selectedServiceAdapter.setCurrency(currency);
                }
            }

            // Without a notes model, nothing is loaded and no error is shown.
            if (mNotesModel != null) {
                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();

                // The last month entry whose id equals monthYear wins. If none matches,
                // notesMigrated keeps its previous value.
                for (int i = 0; i < monthNotesMigrated.size(); i++) {
                    if (monthNotesMigrated.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesMigrated.get(i).getNotes();
                    }
                }

                // A non-empty clientMasterId means the client belongs to another master, so the
                // note is resolved from the per-master client lists. An empty value uses this
                // saloon's own clients and groups.
                if (clientMasterId.length() > 0) {

                    // clients of some masters are not loaded yet
                    if (mSaloonMastersEntityModel.getClients().size() < mSaloonMastersModel.getSaloonMasters().size()) {

                        List<String> masterIds = new ArrayList<>();

                        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {

                            boolean clientExist = false;

                            for (int j = 0; j < mSaloonMastersEntityModel.getClients().size(); j++) {

                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getClients().get(j).getMasterId())) {
                                    clientExist = true;
                                }
                            }

                            if (!clientExist) masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                        }


                        // The loading state is shown here and hidden on every path of the
                        // callback.
                        showLoadingClients();
                        reads = 1;
                        firebaseFirestore.collectionGroup("database")
                                .whereIn("masterId", masterIds)
                                .whereEqualTo("type", "clients")
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // An empty result is handled like a failed query: the
                                            // loading state is cleared, a toast is shown and no
                                            // note is displayed.
                                            if (!task.getResult().isEmpty()) {

                                                List<SaloonMasterClients> saloonMasterClients = new ArrayList<>();
                                                int i = 0;
                                                for (QueryDocumentSnapshot document : task.getResult()) {
                                                    ClientsMigrated clientsMigrated = document.toObject(ClientsMigrated.class);

                                                    // Documents missing masterId, clients or groups are
                                                    // left out of the list but still counted in i.
                                                    if (clientsMigrated.getMasterId() != null && clientsMigrated.getClients() != null && clientsMigrated.getGroups() != null) {

                                                        String masterName = "";

                                                        for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(clientsMigrated.getMasterId())) {
                                                                masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                            }
                                                        }

                                                        saloonMasterClients.add(new SaloonMasterClients(clientsMigrated.getMasterId(), masterName, clientsMigrated.getClients(), clientsMigrated.getGroups()));
                                                    }

                                                    i += 1;
                                                }

                                                // New lists are appended to the model's existing
                                                // ones and then pushed to the shared entity, so
                                                // other screens see the loaded clients without
                                                // querying again.
                                                List<SaloonMasterClients> clients = mSaloonMastersEntityModel.getClients();
                                                clients.addAll(saloonMasterClients);
                                                mSaloonMastersEntityModel.setClients(clients);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);


                                                // The note is resolved only after the loaded clients
                                                // have been merged, so the client of another master
                                                // can be found.
                                                saloonNote = MigratedHelper.getSaloonNoteClientAnotherMaster(
                                                        noteId,
                                                        mNotesModel.getMonthNotesMigrated(),
                                                        monthYear,
                                                        mSaloonMastersEntityModel.getClients(),
                                                        mServicesModel.getServicesMigrated().getServices(),
                                                        mServicesModel.getServicesMigrated().getSelectedServices(),
                                                        mPhotosModel.getPhotosMigrated().getPhotos()
                                                );
                                                showNote(saloonNote);

                                                hideLoadingClients();

                                                reads += i;

                                                int currentReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", currentReads + reads).apply();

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
                        saloonNote = MigratedHelper.getSaloonNoteClientAnotherMaster(
                                noteId,
                                mNotesModel.getMonthNotesMigrated(),
                                monthYear,
                                mSaloonMastersEntityModel.getClients(),
                                mServicesModel.getServicesMigrated().getServices(),
                                mServicesModel.getServicesMigrated().getSelectedServices(),
                                mPhotosModel.getPhotosMigrated().getPhotos()
                        );
                        showNote(saloonNote);
                    }


                } else {
                    saloonNote = MigratedHelper.getSaloonNoteClient(
                            noteId,
                            mNotesModel.getMonthNotesMigrated(),
                            monthYear,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups(),
                            mServicesModel.getServicesMigrated().getServices(),
                            mServicesModel.getServicesMigrated().getSelectedServices(),
                            mPhotosModel.getPhotosMigrated().getPhotos(),
                            masterName,
                            ""
                    );
                    showNote(saloonNote);
                }

            }
        } else {
            // Without arguments nothing can be resolved. The flag marks the state and hiding OK
            // prevents saving.
            noteError = true;

            textViewDate.setText(context.getString(R.string.date_error));
            appCompatButtonOk.setVisibility(View.GONE);
        }

    }

    /**
     * Fills every view and editing field from the resolved note. A null time or null services
     * still shows the note, but OK is hidden.
     */
    private void showNote(SaloonNote saloonNote) {
        if (savedOnlineState) {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
        } else {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
        }

        timestamp = saloonNote.getTimestamp();

        date = saloonNote.getDate();
        textViewDate.setText(Utils.getDateFromDBDate(date));

        savedTime = saloonNote.getTime();
        selectedTime = saloonNote.getTime();

        // A null time still fills the pickers with 00:00, but OK is hidden and an error toast is
        // shown. The note can be viewed but not confirmed.
        if (saloonNote.getTime() != null) {
            if (saloonNote.getTime().length() > 0) {

            } else {
                savedTime = "00:00";
                selectedTime = "00:00";

            }
            // Times are "HH:mm". The total in minutes is split back into picker hours and minutes,
            // so "09:30" gives 570, which becomes 9 and 30. Any non-empty value shorter than five
            // characters or not numeric throws here.
            int time = Integer.parseInt(selectedTime.substring(0, 2)) * 60 + Integer.parseInt(selectedTime.substring(3, 5));

            startPickerHours = time / 60;
            startPickerMinutes = time % 60;

            textViewTime.setText(selectedTime);
        } else {
            savedTime = "00:00";
            selectedTime = "00:00";

            // savedTime was just set to "00:00", so this always gives 0.
            int time = Integer.parseInt(savedTime.substring(0, 2)) * 60 + Integer.parseInt(selectedTime.substring(3, 5));

            startPickerHours = time / 60;
            startPickerMinutes = time % 60;

            textViewTime.setText(selectedTime);
            appCompatButtonOk.setVisibility(View.INVISIBLE);
            Toast.makeText(context, context.getString(R.string.toast_error_note_time), Toast.LENGTH_LONG).show();
        }

        SaloonClient client = saloonNote.getSaloonClient();
        setClient(client);
        clientProfile = client;

        // A null service list hides OK. An empty list leaves the earlier selectedServices
        // untouched.
        if (saloonNote.getServices() != null) {
            if (saloonNote.getServices().size() > 0) {
                // After the reassignment, selectedServices is the note's own list, so the sort
                // below reorders the note's services in place.
                selectedServices.clear();
                selectedServices = saloonNote.getServices();
                selectedServices.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service o1, Service o2) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
                selectedServiceAdapter.setServices(selectedServices);
            }
        } else {
            appCompatButtonOk.setVisibility(View.INVISIBLE);
            Toast.makeText(context, context.getString(R.string.toast_error_services), Toast.LENGTH_LONG).show();
        }

        // The ids are rebuilt from whatever selectedServices now holds, so they always match the
        // adapter's list.
        selectedServicesIds.clear();
        for (int i = 0; i < selectedServices.size(); i++) {
            selectedServicesIds.add(selectedServices.get(i).getId());
        }

        serviceTime = saloonNote.getServiceTime();

        if (serviceTime != null) {
            if (serviceTime.length() > 0) {

            } else {
                serviceTime = "00:00";
            }
        } else {
            serviceTime = "00:00";
        }

        // For example, "01:45" gives 105 minutes, which becomes picker values 1 and 45. Null or
        // empty values were already replaced with "00:00".
        int serviceTime2 = Integer.parseInt(serviceTime.substring(0, 2)) * 60 + Integer.parseInt(serviceTime.substring(3, 5));

        startPickerServiceHours = serviceTime2 / 60;
        startPickerServiceMinutes = serviceTime2 % 60;

        textViewServiceTime.setText(serviceTime);

        // This is the full service catalogue, sorted case-insensitively by name, for adding
        // services. addServicesAdapter may not be created yet.
        services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
        services.sort(new Comparator<Service>() {
            @Override
            public int compare(Service o1, Service o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        if (addServicesAdapter != null) addServicesAdapter.setServices(services);

        appCompatEditTextNoteComment.setText(saloonNote.getComment());

        textViewAddPhoto.setVisibility(View.VISIBLE);
        progressBarLoading.setVisibility(View.INVISIBLE);
        // The photo list is cleared before filling so that a repeated load does not duplicate
        // photos. A null photo list leaves it empty.
        notePhotoAdapter.clearPhotos();

        if (saloonNote.getPhotos() != null) {
            if (saloonNote.getPhotos().size() > 0) {
                // newest photos first
                saloonNote.getPhotos().sort(new Comparator<Photo>() {
                    @Override
                    public int compare(Photo o1, Photo o2) {
                        // A higher id is treated as newer.
                        return Integer.compare(o2.getId(), o1.getId());
                    }
                });
            }

            notePhotoAdapter.setPhotos(saloonNote.getPhotos());
        }

        // This counts every photo in the photos model, not only this note's photos.
        storagePhotoCount = mPhotosModel.getPhotosMigrated().getPhotos().size();


        // savedIncome keeps the loaded value so it can be compared with income after editing.
        savedIncome = saloonNote.getIncome();
        income = saloonNote.getIncome();

        String income2 = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(income);
        textViewIncome.setText(income2);


        tips = saloonNote.getTips();
        String tips2 = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(tips);
        textViewTips.setText(tips2);

        expenses = saloonNote.getExpenses();
        String expensesString = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(expenses);
        textViewExpenses.setText(expensesString);

        personalEvent = saloonNote.getPersonalEvent();
        // 0 means no personal event. A value n uses colour index n - 1, so 1 maps to index 0.
        if (personalEvent > 0)
            textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
        else
            textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));


        // If the preference has never been set, the long date format is used. SMS and WhatsApp are
        // chosen separately.
        if (sharedPreferencesSMSRemindersTemplate.getBoolean("sp_sms_reminders_template_date_format", true)) {
            noteDateRemindSMS = Utils.getExampleDateLongFromTimestamp(timestamp);
        } else {
            noteDateRemindSMS = Utils.getExampleDateShortFromTimestamp(timestamp);
        }


        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_date_format", true)) {
            noteDateRemindWhatsApp = Utils.getExampleDateLongFromTimestamp(timestamp);
        } else {
            noteDateRemindWhatsApp = Utils.getExampleDateShortFromTimestamp(timestamp);
        }


    }

    /**
     * A null client sets noteError. A deleted client keeps its data but loses the OK and transfer
     * controls.
     */
    private void setClient(SaloonClient client) {
        if (client != null) {
            // The id is read from the note's own client, not from the argument.
            clientId = saloonNote.getSaloonClient().getId();
            clientDeleted = client.isDeleted();
            if (clientDeleted) {
                // A deleted client's name is shown after the deleted label, so the record stays
                // recognisable.
                clientName = context.getString(R.string.client_deleted) + " " + client.getName();
                appCompatButtonOk.setVisibility(View.INVISIBLE);
                imageFilterViewTransferNote.setVisibility(View.INVISIBLE);
            } else {
                clientName = client.getName();
            }
            textViewClientName.setText(clientName);
            textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
            textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
            constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));
            // An empty comment uses GONE rather than INVISIBLE, so the row takes no space.
            if (client.getComment().length() > 0) {
                textViewClientComment.setVisibility(View.VISIBLE);
                textViewClientComment.setText(client.getComment());
            } else {
                textViewClientComment.setVisibility(View.GONE);
            }
            clientFirestoreId = client.getFirestoreId();
            textViewMasterName.setText(client.getMasterName());
            // A non-empty Firestore id marks an online client. Its photo is then resolved
            // asynchronously, and the personal thumbnail is used only as a fallback.
            if (clientFirestoreId.length() > 0) {
                imageFilterViewClientOnline.setVisibility(View.VISIBLE);
                getFirestoreClient(clientFirestoreId, client);
            } else {
                if (client.getThumbnailPath().length() > 0)
                    Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + client.getThumbnailPath()).into(imageFilterViewClientPhoto);
                imageFilterViewClientOnline.setVisibility(View.GONE);
            }
            // Kept as an empty string rather than null, so later length or empty checks need no
            // null guard.
            if (client.getPhoneNumber() != null)
                phoneNumberRemind = client.getPhoneNumber();
            else
                phoneNumberRemind = "";
        } else {
            noteError = true;
            appCompatButtonOk.setVisibility(View.INVISIBLE);
            textViewClientName.setText(context.getString(R.string.client_error));
        }
    }

    /**
     * Runs asynchronously, so the callbacks may fire after the dialog fields were set up. A
     * missing document or a failed read only shows a toast and leaves the photo unchanged.
     */
    private void getFirestoreClient(String documentId, SaloonClient saloonClient) {
        firebaseFirestore
                .collection("clients")
                .document(documentId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                            if (firestoreClient != null) {
                                Log.d("FS", "firestoreClient loaded");
                                String thumbnailToken = firestoreClient.getThumbnailToken();
                                // A stored thumbnail token takes precedence. Without one, the
                                // personal thumbnail path is tried, and if that is empty too no
                                // photo is loaded.
                                if (thumbnailToken.length() > 0) {
                                    String thumbnailPath = "https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                    Log.d("FS", "thumbnailPath: " + thumbnailPath);
                                    Picasso.get().load(thumbnailPath).into(imageFilterViewClientPhoto);
                                } else {
                                    if (saloonClient.getThumbnailPath().length() > 0)
                                        Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath()).into(imageFilterViewClientPhoto);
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
     * Hides the keyboard before clearing focus. The services list is hidden as well, since it is
     * tied to editing the service field.
     */
    private void clearFocusEditText() {
        Utils.hideKeyboard(context, view);
        appCompatEditTextNoteComment.clearFocus();
        appCompatEditTextService.clearFocus();
        recyclerViewServices.setVisibility(View.GONE);
    }

    private void startAlertRemoveClient() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflating with a null root is needed here because the dialog supplies no parent view at
        // inflation time.
        @SuppressLint("InflateParams")
        View mView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        TextView textViewConfirmQuestion = mView.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_remove_client));
        AppCompatButton appCompatButtonNo = mView.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = mView.findViewById(R.id.appCompatButtonYes);

        builder.setView(mView);
        alertDialogConfirmRemoveClient = builder.create();
        // Uses a transparent window background so only the custom layout's own background shows.
        // This throws if the dialog has no window.
        Objects.requireNonNull(alertDialogConfirmRemoveClient.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmRemoveClient.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks less than 250 ms after the previous accepted one are ignored.
                // timeButtonClick is a field, so both buttons share the same window.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogConfirmRemoveClient.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Without a network the confirmation stays open and only a toast is shown. The
                // removal starts only after the dialog is dismissed.
                if (Utils.isNetworkAvailable(context)) {
                    alertDialogConfirmRemoveClient.dismiss();
                    removeAppointment(false);
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * delete == true removes the note from the month notes entirely. delete == false keeps the
     * note at selectedTime with its client fields blanked, so the slot stays on the schedule. In
     * both cases the client appointment, reminders, photos and selected services tied to noteId
     * are removed.
     */
    private void removeAppointment(boolean delete) {

        showLoading();
        // These fields outlive a single call and are read again in onSuccess, so they are reset
        // before each run.
        reads = 0;
        writes = 0;
        noteChangeError = false;
        noteIsExists = false;

        //OWNER-EDITOR
        boolean finalOwnerIsEditor = mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId());

        //OWNER-MASTER
        boolean finalOwnerIsSelectedMaster = masterId.equals(mSaloonModel.getSaloon().getOwnerId());

        //FCM
        boolean ownerAndroid = false;
        boolean masterAndroid = false;
        String fcmOwnerToken = "";
        String fcmMasterToken = "";
        // If no saloon master matches an id, its token stays "" and its android flag stays false.
        // The notifications are then built with those values.
        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                fcmMasterToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                masterAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                fcmOwnerToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                ownerAndroid = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
            }
        }

        final DocumentReference photosReference = firebaseFirestore.collection("masters")
                .document(masterId).collection("database").document("photos");
        final DocumentReference servicesReference = firebaseFirestore.collection("masters")
                .document(masterId).collection("database").document("services");
        final DocumentReference monthNotesReference = firebaseFirestore.collection("masters")
                .document(masterId)
                .collection("database")
                .document("notes")
                .collection("notes")
                .document(monthYear);

        // Copies into effectively final locals, because the anonymous Transaction.Function can
        // only capture those, and the loop above reassigns the originals.
        String finalFcmMasterToken = fcmMasterToken;
        boolean finalMasterAndroid = masterAndroid;
        String finalFcmOwnerToken = fcmOwnerToken;
        boolean finalOwnerAndroid = ownerAndroid;
        // Firestore may run apply more than once if a document it read changes before commit.
        // Every decision inside is therefore taken from snapshots read in this same attempt.
        // Firestore also requires every transaction.get to come before the first write of an
        // attempt. Each path below keeps its gets above its first update, set or delete, so any
        // new read has to be placed there too.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                    @Override
                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {

                        DocumentSnapshot monthNotesSnapshot = transaction.get(monthNotesReference);
                        DocumentSnapshot servicesSnapshot = transaction.get(servicesReference);

                        // A missing month notes document gives null. noteIsExists then stays
                        // false, and the user gets the "note does not exist" alert.
                        MonthNotesMigrated monthNotes = monthNotesSnapshot.toObject(MonthNotesMigrated.class);
                        ServicesMigrated services = servicesSnapshot.toObject(ServicesMigrated.class);

                        // Counts the month notes and services reads above. The totals are added to
                        // the statistics in onSuccess.
                        reads = reads + 2;

                        if (monthNotes != null) {
                            for (int i = 0; i < monthNotes.getNotes().size(); i++) {
                                // The note is located by id alone. The fuller comparison below
                                // then tells whether it still matches what the dialog loaded.
                                if (monthNotes.getNotes().get(i).getA() == noteId) {

                                    // All of these stored values must equal the ones the dialog
                                    // opened with. If any differs, the note was edited elsewhere
                                    // in the meantime, so nothing is written and noteChangeError
                                    // is raised instead.
                                    if (monthNotes.getNotes().get(i).getE() == clientId &&
                                            monthNotes.getNotes().get(i).getF().equals(clientFirestoreId) &&
                                            monthNotes.getNotes().get(i).getB() == timestamp &&
                                            monthNotes.getNotes().get(i).getC().equals(savedTime) &&
                                            monthNotes.getNotes().get(i).getD().equals(date)) {

                                        // oldNote is the exact element from the snapshot.
                                        // arrayRemove matches whole elements, so only this
                                        // unmodified object will find the stored entry.
                                        NoteMigrated oldNote;
                                        oldNote = monthNotes.getNotes().get(i);

                                        /*
                                        * NEW NOTE
                                        * */
                                        NoteMigrated newNote = new NoteMigrated();

                                        //ID
                                        newNote.setA(monthNotes.getNotes().get(i).getA());

                                        //timestamp
                                        newNote.setB(monthNotes.getNotes().get(i).getB());

                                        //selected time
                                        newNote.setC(selectedTime);

                                        //date
                                        newNote.setD(monthNotes.getNotes().get(i).getD());

                                        //client Id
                                        newNote.setE(0);

                                        //client firestore Id
                                        newNote.setF("");

                                        newNote.setG("");

                                        newNote.setH(monthNotes.getNotes().get(i).isH());

                                        newNote.setI("");

                                        newNote.setJ("");

                                        //personal event Yes/No
                                        newNote.setK(personalEvent);

                                        newNote.setL(0);

                                        newNote.setM(0);

                                        newNote.setN(0);

                                        /*
                                        * REMOVE CLIENT APPOINTMENT, MASTER REMINDER AND PHOTOS
                                        * */
                                        if (clientFirestoreId.length() > 0) {

                                            //GET CLIENT DOCUMENT
                                            final DocumentReference clientDocRef = firebaseFirestore.collection("clients").document(clientFirestoreId);
                                            // The client document is read only when the note names
                                            // a client. This read stays ahead of every write in
                                            // this path.
                                            DocumentSnapshot clientSnapshot = transaction.get(clientDocRef);
                                            reads = reads + 1;

                                            /*
                                             * GET CLIENT
                                             * */
                                            FirestoreClient client = clientSnapshot.toObject(FirestoreClient.class);

                                            if (client != null) {

                                                for (int j = 0; j < client.getAppointments().size(); j++) {

                                                    // An appointment counts only if all five values
                                                    // match the note as loaded. Master reminder, photo,
                                                    // client reminder and notification work all happen
                                                    // only inside this match. A client without a
                                                    // matching appointment leaves those untouched.
                                                    if (client.getAppointments().get(j).getNoteId() == noteId &&
                                                            client.getAppointments().get(j).getMasterId().equals(masterId) &&
                                                            client.getAppointments().get(j).getTimestamp() == timestamp &&
                                                            client.getAppointments().get(j).getTime().equals(savedTime) &&
                                                            client.getAppointments().get(j).getDate().equals(date)) {

                                                        FirestoreAppointment appointment = client.getAppointments().get(j);

                                                        String masterReminderId = "";

                                                        // The loop does not stop at the first hit. If
                                                        // several master reminders share this date, the last
                                                        // one's id is used.
                                                        for (int l = 0; l < monthNotes.getMasterReminders().size(); l++) {
                                                            if (monthNotes.getMasterReminders().get(l).getA().equals(date)) {
                                                                masterReminderId = monthNotes.getMasterReminders().get(l).getB();
                                                            }
                                                        }

                                                        if (masterReminderId.length() > 0) {

                                                            //DELETE NOTE FROM (MASTER REMINDER)
                                                            final DocumentReference masterReminderRef = firebaseFirestore.collection("masters-reminders").document(masterReminderId);
                                                            DocumentSnapshot masterReminderSnapshot = transaction.get(masterReminderRef);
                                                            reads = reads + 1;

                                                            FirestoreMasterReminder masterReminder = masterReminderSnapshot.toObject(FirestoreMasterReminder.class);

                                                            // A master reminder id that points to a missing
                                                            // document skips the reminder update. It also skips
                                                            // the photo removal nested under it.
                                                            if (masterReminder != null) {


                                                                /*
                                                                * DELETE PHOTOS
                                                                * */
                                                                if (saloonNote.getPhotos().size() > 0) {

                                                                    DocumentSnapshot photosSnapshot = transaction.get(photosReference);
                                                                    reads = reads + 1;

                                                                    PhotosMigrated photos = photosSnapshot.toObject(PhotosMigrated.class);

                                                                    if (photos != null) {

                                                                        List<PhotoMigrated> photosList = new ArrayList<PhotoMigrated>();

                                                                        for (int k = 0; k < photos.getPhotos().size(); k++) {

                                                                            // Collects every stored photo whose B is this
                                                                            // noteId. They are all removed in one arrayRemove.
                                                                            // The elements come straight from the snapshot, so
                                                                            // they match the stored ones exactly.
                                                                            if (photos.getPhotos().get(k).getB() == noteId) {
                                                                                photosList.add(photos.getPhotos().get(k));
                                                                            }

                                                                        }

                                                                        writes = writes + 1;
                                                                        transaction.update(photosReference, "photos", FieldValue.arrayRemove(photosList.toArray()));
                                                                    }

                                                                }


                                                                // Removing this note from the reminder's list. What
                                                                // remains decides whether the reminder is rewritten
                                                                // or deleted.
                                                                List<FirestoreReminderNote> notes = masterReminder.getNotes();
                                                                FirestoreReminderNote reminderNote = null;

                                                                for (int k = 0; k < notes.size(); k++) {
                                                                    if (notes.get(k).getNoteId() == noteId) {
                                                                        reminderNote = notes.get(k);
                                                                    }
                                                                }

                                                                if (reminderNote != null) {
                                                                    notes.remove(reminderNote);
                                                                }


                                                                // The earliest remaining time becomes the reminder
                                                                // time. Times are compared as text, which gives the
                                                                // earliest only for a shared zero-padded format. For
                                                                // example, "09:30" and "14:00" yield "09:30".
                                                                if (notes.size() > 0) {
                                                                    List<String> time = new ArrayList<>();

                                                                    for (int k = 0; k < notes.size(); k++) {
                                                                        time.add(notes.get(k).getTime());
                                                                    }

                                                                    time.sort(new Comparator<String>() {
                                                                        @Override
                                                                        public int compare(String lhs, String rhs) {
                                                                            return lhs.compareToIgnoreCase(rhs);
                                                                        }
                                                                    });

                                                                    writes = writes + 1;
                                                                    // notes, time and timestamp are written together so
                                                                    // the reminder never points at a time that is no
                                                                    // longer in its list. The timestamp is recomputed
                                                                    // from the new earliest time, the date,
                                                                    // masterTimeZone and masterRemindersTime.
                                                                    transaction.update(masterReminderRef,
                                                                            "notes", notes,
                                                                            "time", time.get(0),
                                                                            "timestamp", Utils.getFirestoreRemindersTimestamp(time.get(0), date, masterTimeZone, masterRemindersTime));

                                                                } else {

                                                                    // This note was the reminder's last one, so the
                                                                    // reminder document goes. Every masterReminders
                                                                    // entry for this date is also removed from the month
                                                                    // notes, so none still refers to the deleted id.
                                                                    transaction.delete(masterReminderRef);

                                                                    List<MasterReminderMigrated> monthNotesMasterReminder = monthNotes.getMasterReminders();
                                                                    for (int m = 0; m < monthNotesMasterReminder.size(); m++) {
                                                                        if (monthNotesMasterReminder.get(m).getA().equals(date)) {
                                                                            writes = writes + 1;
                                                                            transaction.update(monthNotesReference, "masterReminders", FieldValue.arrayRemove(monthNotesMasterReminder.get(m)));
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                        } else {
                                                            /*
                                                             * DELETE PHOTOS
                                                             * */
                                                            if (saloonNote.getPhotos().size() > 0) {

                                                                DocumentSnapshot photosSnapshot = transaction.get(photosReference);
                                                                reads = reads + 1;

                                                                PhotosMigrated photos = photosSnapshot.toObject(PhotosMigrated.class);

                                                                if (photos != null) {

                                                                    List<PhotoMigrated> photosList = new ArrayList<PhotoMigrated>();

                                                                    for (int k = 0; k < photos.getPhotos().size(); k++) {

                                                                        if (photos.getPhotos().get(k).getB() == noteId) {
                                                                            photosList.add(photos.getPhotos().get(k));
                                                                        }

                                                                    }

                                                                    writes = writes + 1;
                                                                    transaction.update(photosReference, "photos", FieldValue.arrayRemove(photosList.toArray()));
                                                                }

                                                            }
                                                        }

                                                        /*
                                                         * DELETE APPOINTMENT FROM CLIENT
                                                         * */
                                                        transaction.update(clientDocRef, "appointments", FieldValue.arrayRemove(appointment));
                                                        writes = writes + 1;

                                                        /*
                                                        * CREATE CLIENT NOTIFICATION
                                                        * */
                                                        final DocumentReference notificationsClientDocRef = firebaseFirestore
                                                                .collection("clients")
                                                                .document(clientFirestoreId)
                                                                .collection("fcm")
                                                                .document();
                                                        FirestoreClientNotification notification = new FirestoreClientNotification();
                                                        notification.setType("cancellation");
                                                        notification.setId(notificationsClientDocRef.getId());
                                                        notification.setMasterName(masterName);
                                                        notification.setTime(savedTime);
                                                        notification.setDate(date);
                                                        transaction.set(notificationsClientDocRef, notification);
                                                        writes = writes + 1;

                                                        // Client reminders are cleared only on this path,
                                                        // where a matching client appointment was found.
                                                        if (monthNotes.getClientReminders().size() > 0) {

                                                            for (int k = 0; k < monthNotes.getClientReminders().size(); k++) {

                                                                if (monthNotes.getClientReminders().get(k).getA() == noteId) {

                                                                    int one = 0;
                                                                    int four = 0;

                                                                    //CHECK AND DELETE REFERENCES
                                                                    if (monthNotes.getClientReminders().get(k).getB().length() > 0) {
                                                                        transaction.delete(firebaseFirestore.collection("clients-reminders-2").document(monthNotes.getClientReminders().get(k).getB()));
                                                                        one = one + 1;
                                                                    }

                                                                    if (monthNotes.getClientReminders().get(k).getC().length() > 0) {
                                                                        transaction.delete(firebaseFirestore.collection("clients-reminders-26").document(monthNotes.getClientReminders().get(k).getC()));
                                                                        four = four + 1;
                                                                    }


                                                                    //Clear the ids of deleted reminder documents, drop the entry when both are gone
                                                                    if (one != 0 && four == 0) {

                                                                        ClientReminderMigrated oldClientReminder = monthNotes.getClientReminders().get(k);
                                                                        ClientReminderMigrated newClientReminder = new ClientReminderMigrated();

                                                                        newClientReminder.setA(monthNotes.getClientReminders().get(k).getA());
                                                                        newClientReminder.setB("");
                                                                        newClientReminder.setC(monthNotes.getClientReminders().get(k).getC());


                                                                        // Replacing an array element means removing the old
                                                                        // one and adding the new one. The removal has to run
                                                                        // first: if the two entries were equal, the reverse
                                                                        // order would leave the array without the entry.
                                                                        transaction.update(monthNotesReference,
                                                                                "clientReminders",
                                                                                FieldValue.arrayRemove(oldClientReminder));

                                                                        transaction.update(monthNotesReference,
                                                                                "clientReminders",
                                                                                FieldValue.arrayUnion(newClientReminder));

                                                                        writes = writes + 2;
                                                                        Log.d("FS", "reminder document id changed 2");

                                                                    } else if (one == 0 && four != 0) {

                                                                        ClientReminderMigrated oldClientReminder = monthNotes.getClientReminders().get(k);
                                                                        ClientReminderMigrated newClientReminder = new ClientReminderMigrated();

                                                                        newClientReminder.setA(monthNotes.getClientReminders().get(k).getA());
                                                                        newClientReminder.setB(monthNotes.getClientReminders().get(k).getB());
                                                                        newClientReminder.setC("");


                                                                        transaction.update(monthNotesReference,
                                                                                "clientReminders",
                                                                                FieldValue.arrayRemove(oldClientReminder));

                                                                        transaction.update(monthNotesReference,
                                                                                "clientReminders",
                                                                                FieldValue.arrayUnion(newClientReminder));

                                                                        writes = writes + 2;
                                                                        Log.d("FS", "reminder document id changed 26");

                                                                    } else if (one != 0 && four != 0) {

                                                                        ClientReminderMigrated oldClientReminder = monthNotes.getClientReminders().get(k);

                                                                        transaction.update(monthNotesReference,
                                                                                "clientReminders",
                                                                                FieldValue.arrayRemove(oldClientReminder));

                                                                        writes = writes + 1;
                                                                    }

                                                                }

                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                        } else {

                                            String masterReminderId = "";

                                            // As in the client path, the last master reminder with
                                            // this date wins.
                                            for (int l = 0; l < monthNotes.getMasterReminders().size(); l++) {
                                                if (monthNotes.getMasterReminders().get(l).getA().equals(date)) {
                                                    masterReminderId = monthNotes.getMasterReminders().get(l).getB();
                                                }
                                            }

                                            if (masterReminderId.length() > 0) {

                                                //DELETE NOTE FROM (MASTER REMINDER)
                                                final DocumentReference masterReminderRef = firebaseFirestore.collection("masters-reminders").document(masterReminderId);
                                                DocumentSnapshot masterReminderSnapshot = transaction.get(masterReminderRef);
                                                reads = reads + 1;

                                                FirestoreMasterReminder masterReminder = masterReminderSnapshot.toObject(FirestoreMasterReminder.class);

                                                if (masterReminder != null) {


                                                    /*
                                                     * DELETE PHOTOS
                                                     * */
                                                    if (saloonNote.getPhotos().size() > 0) {

                                                        DocumentSnapshot photosSnapshot = transaction.get(photosReference);
                                                        reads = reads + 1;

                                                        PhotosMigrated photos = photosSnapshot.toObject(PhotosMigrated.class);

                                                        if (photos != null) {

                                                            List<PhotoMigrated> photosList = new ArrayList<PhotoMigrated>();

                                                            for (int k = 0; k < photos.getPhotos().size(); k++) {

                                                                if (photos.getPhotos().get(k).getB() == noteId) {
                                                                    photosList.add(photos.getPhotos().get(k));
                                                                }

                                                            }

                                                            writes = writes + 1;
                                                            transaction.update(photosReference, "photos", FieldValue.arrayRemove(photosList.toArray()));
                                                        }

                                                    }


                                                    List<FirestoreReminderNote> notes = masterReminder.getNotes();
                                                    FirestoreReminderNote reminderNote = null;

                                                    for (int k = 0; k < notes.size(); k++) {
                                                        if (notes.get(k).getNoteId() == noteId) {
                                                            reminderNote = notes.get(k);
                                                        }
                                                    }

                                                    if (reminderNote != null) {
                                                        notes.remove(reminderNote);
                                                    }


                                                    // Same earliest-time rule: zero-padded times compare
                                                    // correctly as text.
                                                    if (notes.size() > 0) {
                                                        List<String> time = new ArrayList<>();

                                                        for (int k = 0; k < notes.size(); k++) {
                                                            time.add(notes.get(k).getTime());
                                                        }

                                                        time.sort(new Comparator<String>() {
                                                            @Override
                                                            public int compare(String lhs, String rhs) {
                                                                return lhs.compareToIgnoreCase(rhs);
                                                            }
                                                        });

                                                        writes = writes + 1;
                                                        transaction.update(masterReminderRef,
                                                                "notes", notes,
                                                                "time", time.get(0),
                                                                "timestamp", Utils.getFirestoreRemindersTimestamp(time.get(0), date, masterTimeZone, masterRemindersTime));

                                                    } else {

                                                        // Last note on the reminder, so the reminder
                                                        // document and its date entry in masterReminders are
                                                        // removed together.
                                                        transaction.delete(masterReminderRef);

                                                        List<MasterReminderMigrated> monthNotesMasterReminder = monthNotes.getMasterReminders();
                                                        for (int m = 0; m < monthNotesMasterReminder.size(); m++) {
                                                            if (monthNotesMasterReminder.get(m).getA().equals(date)) {
                                                                writes = writes + 1;
                                                                transaction.update(monthNotesReference, "masterReminders", FieldValue.arrayRemove(monthNotesMasterReminder.get(m)));
                                                            }
                                                        }
                                                    }
                                                }

                                            } else {
                                                /*
                                                 * DELETE PHOTOS
                                                 * */
                                                if (saloonNote.getPhotos().size() > 0) {

                                                    DocumentSnapshot photosSnapshot = transaction.get(photosReference);
                                                    reads = reads + 1;

                                                    PhotosMigrated photos = photosSnapshot.toObject(PhotosMigrated.class);

                                                    if (photos != null) {

                                                        List<PhotoMigrated> photosList = new ArrayList<PhotoMigrated>();

                                                        for (int k = 0; k < photos.getPhotos().size(); k++) {

                                                            if (photos.getPhotos().get(k).getB() == noteId) {
                                                                photosList.add(photos.getPhotos().get(k));
                                                            }

                                                        }

                                                        writes = writes + 1;
                                                        transaction.update(photosReference, "photos", FieldValue.arrayRemove(photosList.toArray()));
                                                    }

                                                }
                                            }

                                        }



                                        /*
                                         * DELETE SERVICES
                                         * */

                                        if (services != null) {

                                            //REMOVE NOTE SELECTED SERVICE FROM EXISTED NOTE (DELETE-UPDATE)
                                            List<SelectedServiceMigrated> oldSelectedServicesList = new ArrayList<>();
                                            for (int k = 0; k < services.getSelectedServices().size(); k++) {
                                                if (services.getSelectedServices().get(k).getC() == noteId) {
                                                    oldSelectedServicesList.add(services.getSelectedServices().get(k));
                                                }
                                            }
                                            // arrayRemove is issued only when at least one
                                            // selected service carries this noteId. Notes without
                                            // services add no write.
                                            if (oldSelectedServicesList.size() > 0) {
                                                writes = writes + 1;
                                                transaction.update(servicesReference, "selectedServices", FieldValue.arrayRemove(oldSelectedServicesList.toArray()));
                                            }

                                        }


                                        /*
                                         * SAVE NEW NOTE (DELETE-UPDATE)
                                         * */
                                        transaction.update(monthNotesReference, "notes", FieldValue.arrayRemove(oldNote));
                                        writes = writes + 1;

                                        if (!delete) {

                                            transaction.update(monthNotesReference, "notes", FieldValue.arrayUnion(newNote));
                                            writes = writes + 1;
                                        }

                                        /*
                                         * CREATE FCM - SALOON (APPOINTMENT_CANCELLED_FOR_YOU)
                                         * */
                                        final DocumentReference notificationsSaloonDocRef = firebaseFirestore
                                                .collection("saloons")
                                                .document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm")
                                                .document();
                                        FirestoreSaloonNotification notification = new FirestoreSaloonNotification();
                                        notification.setId(notificationsSaloonDocRef.getId());
                                        notification.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification.setType("appointment_cancelled_for_you");
                                        notification.setFcmToken(finalFcmMasterToken);
                                        notification.setAndroid(finalMasterAndroid);
                                        notification.setEditorName(mMasterModel.getName());
                                        notification.setClientName(clientName);
                                        notification.setNoteDate(date);
                                        notification.setNoteTime(savedTime);
                                        transaction.set(notificationsSaloonDocRef, notification);
                                        writes = writes + 1;


                                        /*
                                        * CREATE FCM - MASTER (APPOINTMENT_CANCELLED_FOR_MASTER)
                                        * */
                                        if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster) {

                                            final DocumentReference notificationOwnerDocRef = firebaseFirestore
                                                    .collection("saloons")
                                                    .document(mSaloonModel.getSaloon().getId())
                                                    .collection("fcm")
                                                    .document();
                                            FirestoreSaloonNotification notificationOwner = new FirestoreSaloonNotification();
                                            notificationOwner.setId(notificationOwnerDocRef.getId());
                                            notificationOwner.setSaloonId(mSaloonModel.getSaloon().getId());
                                            notificationOwner.setType("appointment_cancelled_for_master");
                                            notificationOwner.setFcmToken(finalFcmOwnerToken);
                                            notificationOwner.setAndroid(finalOwnerAndroid);
                                            notificationOwner.setEditorName(mMasterModel.getName());
                                            notificationOwner.setHolderName(masterName);
                                            notificationOwner.setClientName(clientName);
                                            notificationOwner.setNoteDate(date);
                                            notificationOwner.setNoteTime(savedTime);
                                            transaction.set(notificationOwnerDocRef, notificationOwner);
                                            writes = writes + 1;

                                        }

                                    } else {
                                        // Nothing is written in this attempt. The user is shown
                                        // the change alert after the commit.
                                        Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                        noteChangeError = true;
                                    }

                                    Log.d("FS", "NOTE IS EXISTS");
                                    // Set whenever the id matched, even if the note had changed.
                                    // onSuccess checks noteChangeError inside this case.
                                    noteIsExists = true;
                                }
                            }
                        }

                        return null;
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("FS", "Transaction success!");

                        hideLoading();

                        // Three outcomes: the note is missing, the note was changed elsewhere, or
                        // it was removed. Only the last runs deletePhoto() and closes the dialog.
                        if (noteIsExists) {
                            if (noteChangeError) {
                                // Cleared before the alert so a later attempt from the same dialog
                                // starts clean.
                                noteChangeError = false;
                                showAlertNoteChangeError(false);
                            } else {
                                deletePhoto();
                                dismiss();
                            }
                        } else {
                            showAlertNoteNotExistsError(false);
                        }


                        /*
                        * SET STATISTICS
                        * */
                        int saloonReadsLastStat = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", (saloonReadsLastStat + reads)).apply();

                        int saloonWritesLastStat = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", (saloonWritesLastStat + writes)).apply();

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The failure path changes no flag or statistic. The dialog stays open
                        // with the loading state hidden.
                        Log.d("FS", "Transaction failure.", e);
                        hideLoading();
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                    }
                });
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // deletePhoto()
    // ----------------------------------------------------------------------------------------------------------------------
    private void deletePhoto() {
        // A null or empty photo list does nothing.
        if (saloonNote.getPhotos() != null && saloonNote.getPhotos().size() > 0) {
            List<Photo> photoList = saloonNote.getPhotos();
            for (int i = 0; i < photoList.size(); i++) {
                // The stored path must contain "?". Everything from the last "?" on is dropped to
                // get the Storage object name, and without a "?" the substring call throws.
                String deleteImage = photoList.get(i).getPhotoPath().substring(0, photoList.get(i).getPhotoPath().lastIndexOf("?"));
                // Deletes are fire-and-forget: the loop never waits, and a failure is only logged,
                // so other photos are still attempted.
                storageReference.child("note-photo/" + deleteImage).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("FS", "deletePhoto onSuccess");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.d("FS", "deletePhoto onFailure: " + exception.getMessage());
                    }
                });
                String deleteThumbnail = photoList.get(i).getThumbnailPath().substring(0, photoList.get(i).getThumbnailPath().lastIndexOf("?"));
                storageReference.child("note-thumbnail/" + deleteThumbnail).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("FS", "deleteThumbnail onSuccess");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.d("FS", "deleteThumbnail onFailure: " + exception.getMessage());
                    }
                });
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // startAlertDialogAddServices()
    // ----------------------------------------------------------------------------------------------------------------------
    private void startAlertDialogAddServices() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_services, null);
        TextView textViewCreateService = view.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServices = view.findViewById(R.id.recyclerViewServices);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        for (Service service : services) service.setSelected(selectedServicesIds.contains(service.getId()));
        addServicesAdapter = new AddServicesAdapter(services, currency, false);
        recyclerViewServices.setAdapter(addServicesAdapter);
        alertDialogBuilder.setView(view);
        alertDialogAddServices = alertDialogBuilder.create();
        // A transparent window lets the inflated layout supply its own background. create() has
        // already built the window, so requireNonNull does not throw here.
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddServices.show();

        List<Integer> untickedServicesIds = new ArrayList<>();
        addServicesAdapter.setOnServiceClickListener(new AddServicesAdapter.OnServiceClickListener() {
            @Override
            public void onServiceClick(int position, boolean selected) {
                // This flips the flag on the shared services list; each opening ticks the
                // services already chosen.
                services.get(position).setSelected(!selected);
                if (selected) untickedServicesIds.add(services.get(position).getId());
                else untickedServicesIds.remove((Integer) services.get(position).getId());
                addServicesAdapter.updateService(position);
            }
        });

        textViewCreateService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is a 200 ms debounce. timeButtonClick is shared by every button in this
                // fragment, so a click on any of them within 200 ms of another is ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogCreateService();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Ids of services unticked in this dialog are dropped; ticked ones are appended.
                selectedServicesIds.removeAll(untickedServicesIds);
                for (int i = 0; i < services.size(); i++) {
                    // Each selected id is added once.
                    if (services.get(i).isSelected() && !selectedServicesIds.contains(services.get(i).getId())) {
                        selectedServicesIds.add(services.get(i).getId());
                    }
                }

                // With no ids at all, the selected list is emptied and hidden.
                if (selectedServicesIds.size() > 0) {
                    selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                } else {
                    selectedServices.clear();
                    selectedServiceAdapter.clear();
                    recyclerViewSelectedServices.setVisibility(View.GONE);
                }

                int totalTime = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    // Times are read as fixed "HH:MM", with hours at 0-2 and minutes at 3-5. Empty
                    // or "00:00" times add nothing.
                    if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                        int hours = Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2));
                        int minutes = Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                        totalTime = totalTime + (60 * hours + minutes);
                    }
                }

                // A zero total leaves serviceTime and the picker start values unchanged.
                if (totalTime > 0) {
                    // cap at 23:59
                    if (totalTime > 23 * 60 + 59) {
                        totalTime = 23 * 60 + 59;
                    }

                    int hours = totalTime / 60;
                    int minutes = totalTime % 60;

                    String time = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                    serviceTime = time;
                    // These seed the time picker so it opens at the computed duration.
                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(time);
                }
                alertDialogAddServices.dismiss();
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // startAlertDialogCreateService()
    // ----------------------------------------------------------------------------------------------------------------------
    private void startAlertDialogCreateService() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_create_service, null);
        AppCompatEditText appCompatEditTextServiceName = view.findViewById(R.id.appCompatEditTextServiceName);
        AppCompatEditText appCompatEditTextPrice = view.findViewById(R.id.appCompatEditTextPrice);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        alertDialogBuilder.setView(view);
        alertDialogCreateService = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogCreateService.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCreateService.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appCompatEditTextServiceName.getText() != null && appCompatEditTextPrice.getText() != null) {
                    // Surrounding whitespace and all apostrophes are removed from the name.
                    String serviceName = appCompatEditTextServiceName.getText().toString().trim().replace("'", "");
                    // An empty price becomes 0. Any non-integer text makes parseInt throw
                    // NumberFormatException.
                    int servicePrice = appCompatEditTextPrice.getText().toString().length() > 0 ? Integer.parseInt(appCompatEditTextPrice.getText().toString()) : 0;
                    // An empty name closes the dialog without writing anything.
                    if (serviceName.length() > 0) {
                        // This runs only when a network is available; otherwise only a toast is
                        // shown.
                        if (Utils.isNetworkAvailable(context)) {
                            showLoading();

                            final DocumentReference services = firebaseFirestore
                                    .collection("masters")
                                    .document(masterId)
                                    .collection("database")
                                    .document("services");
                            // Firestore may run apply more than once if the document changes
                            // during the transaction. The SharedPreferences counters are bumped
                            // in onSuccess, once, when the update was written.
                            firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {
                                @Override
                                public Boolean apply(Transaction transaction) throws FirebaseFirestoreException {
                                    ServicesMigrated servicesMigrated = transaction.get(services).toObject(ServicesMigrated.class);
                                    // If the document is missing or does not map to
                                    // ServicesMigrated, nothing is written. The transaction still
                                    // succeeds, so the dialog closes as if the service was
                                    // created.
                                    if (servicesMigrated != null) {
                                        // The new id and the array entry are written in the same
                                        // transaction, so serviceLastId always matches the highest
                                        // id added this way. For example, last id 7 gives the new
                                        // service id 8.
                                        int serviceLastId = servicesMigrated.getServiceLastId() + 1;

                                        ServiceMigrated serviceMigrated = new ServiceMigrated();
                                        serviceMigrated.setA(serviceLastId);
                                        serviceMigrated.setB(serviceName);
                                        serviceMigrated.setC("");
                                        serviceMigrated.setD(servicePrice);

                                        transaction.update(services,
                                                "serviceLastId", serviceLastId,
                                                "services", FieldValue.arrayUnion(serviceMigrated));

                                        return true;
                                    }
                                    return null;
                                }
                            }).addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                @Override
                                public void onSuccess(Boolean updated) {
                                    Log.d("FS", "Transaction success!");
                                    if (Boolean.TRUE.equals(updated)) {
                                        // Each created service adds 1 read and 1 write to the
                                        // local statistics counters, matching the one get and
                                        // the one update.
                                        int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", (reads + 1)).apply();
                                        int writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", (writes + 1)).apply();
                                    }

                                    hideLoading();

                                    // The create dialog closes only on success. On failure it
                                    // stays open so the user can retry.
                                    alertDialogCreateService.dismiss();

                                    // The new service is not added to the local services list
                                    // here; only this flag records that one was created.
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
     * Builds and shows the compact client card: name, group, comment, master name, photo and
     * contact shortcuts. Tapping the history row opens a second dialog with the client's past
     * appointments, loading any missing per-master data first. The client is looked up by clientId
     * together with its owner id.
     */
    private void startAlertDialogClientMiniSaloon(int clientId, String clientMasterId, String clientMasterFirestoreId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_client_mini_saloon, null);
        ConstraintLayout constraintLayoutClientPhotoBackground = dialogLayout.findViewById(R.id.constraintLayoutClientPhotoBackground);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = dialogLayout.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = dialogLayout.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = dialogLayout.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = dialogLayout.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = dialogLayout.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = dialogLayout.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = dialogLayout.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = dialogLayout.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = dialogLayout.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = dialogLayout.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = dialogLayout.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = dialogLayout.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = dialogLayout.findViewById(R.id.textViewClientComment);
        TextView textViewMasterName = dialogLayout.findViewById(R.id.textViewMasterName);
        AppCompatButton appCompatButtonOk = dialogLayout.findViewById(R.id.appCompatButtonOk);

        String clientMasterFirestoreId2;
        // An empty clientMasterId means the client is looked up under this master's own id,
        // masterId; otherwise it is looked up under the id given.
        if (clientMasterId.length() == 0) {
            clientMasterFirestoreId2 = masterId;
        } else {
            clientMasterFirestoreId2 = clientMasterId;
        }

        // The client is looked up by both its id and the owner master id, since the same client id
        // may occur under several masters in a saloon.
        SaloonClient client = MigratedHelper.getSaloonClient(clientId, clientMasterFirestoreId2, mSaloonMastersEntityModel.getClients());

        textViewClientName.setText(client.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));

        // The comment view is removed from the layout when the comment is empty, rather than shown
        // blank.
        if (client.getComment().length() > 0) {
            textViewClientComment.setText(client.getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        textViewMasterName.setText(client.getMasterName());

        // A non-empty clientMasterFirestoreId marks an online client. The client's document in
        // "clients" is fetched to find a profile thumbnail. Offline clients only use the locally
        // stored thumbnail path.
        if (clientMasterFirestoreId.length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            firebaseFirestore.collection("clients")
                    .document(clientMasterFirestoreId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()) {
                                FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");
                                    String tokenThumbnail = firestoreClient.getThumbnailToken();
                                    // The online profile thumbnail, built from the Firestore
                                    // client id and its token, takes priority. The personal
                                    // thumbnail path is used only when the token is empty. "%2F"
                                    // is the URL-encoded "/" between the storage folder and the
                                    // file name.
                                    if (tokenThumbnail.length() > 0) {
                                        String path = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/" +
                                                "o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + tokenThumbnail;
                                        Picasso.get().load(path).into(imageFilterViewClientPhoto);
                                    } else if (client.getThumbnailPath().length() > 0) {
                                        Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/" +
                                                "o/personal-client-thumbnail%2F" + client.getThumbnailPath()).into(imageFilterViewClientPhoto);
                                    }
                                } else {
                                    Log.d("FS", "getFirestoreClient is null");
                                    // Loading errors only show a toast. The card stays open with
                                    // whatever photo it already had.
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
            if (client.getThumbnailPath().length() > 0) {
                Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/" +
                        "o/personal-client-thumbnail%2F" + client.getThumbnailPath()).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Phone, SMS, WhatsApp and Viber all need a phone number, so they are dimmed to 0.2 alpha
        // without one. Telegram also accepts a handle, so it stays fully opaque when either a
        // phone number or a Telegram handle is present.
        if (client.getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha((float) 0.2);
            imageFilterViewSMS.setAlpha((float) 0.2);
            imageFilterViewWhatsApp.setAlpha((float) 0.2);
            imageFilterViewViber.setAlpha((float) 0.2);
            if (client.getTelegram().length() == 0) {
                imageFilterViewTelegram.setAlpha((float) 0.2);
            } else {
                imageFilterViewTelegram.setAlpha((float) 1);
            }
        } else {
            imageFilterViewPhone.setAlpha((float) 1);
            imageFilterViewSMS.setAlpha((float) 1);
            imageFilterViewWhatsApp.setAlpha((float) 1);
            imageFilterViewViber.setAlpha((float) 1);
            imageFilterViewTelegram.setAlpha((float) 1);
        }
        if (client.getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha((float) 0.2);
        } else {
            imageFilterViewFacebook.setAlpha((float) 1);
        }
        if (client.getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha((float) 0.2);
        } else {
            imageFilterViewInstagram.setAlpha((float) 1);
        }

        builder.setView(dialogLayout);
        alertDialogClientMini = builder.create();
        // A transparent window background leaves only the layout's own drawable visible around the
        // dialog content.
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();

        // This is the resolved owner id, with masterId used when clientMasterId is empty. It is
        // the value passed to the history lookup, not clientMasterFirestoreId, which identifies
        // the client's online account.
        String finalClientMasterFirestoreId = clientMasterFirestoreId2;
        // Shows the client's appointment history, loading the notes, services and photos of masters not cached yet
        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps within 250 ms of the previous accepted tap are ignored.
                // SystemClock.elapsedRealtime is monotonic, so changes to the wall clock do not
                // affect the interval.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.dialog_appointments_mini_saloon, null);
                TextView textViewNoAppointments = dialogLayout.findViewById(R.id.textViewNoAppointments);
                RecyclerView recyclerViewAppointments = dialogLayout.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton appCompatButtonAppointmentsOk = dialogLayout.findViewById(R.id.appCompatButtonOk);

                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                SaloonAppointmentAdapter adapter = new SaloonAppointmentAdapter(currency);
                recyclerViewAppointments.setAdapter(adapter);

                // The cache counts as complete only when month notes, services and photos each
                // hold at least one entry per saloon master. Only counts are compared, not ids, so
                // any list shorter than the master list sends the code down a fetch path before
                // the history can be built.
                if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size() ||
                        mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size() ||
                        mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                    // Collects the ids of masters that have no entry in the notes cache. These are
                    // the only masters the notes query asks for.
                    List<String> masterIdSaloonMasters = new ArrayList<>();
                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                        boolean saloonMasterExists = false;
                        for (int k = 0; k < mSaloonMastersEntityModel.getMonthNotes().size(); k++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(k).getMasterId())) {
                                saloonMasterExists = true;
                            }
                        }

                        if (!saloonMasterExists) {
                            masterIdSaloonMasters.add(mSaloonMastersModel.getSaloonMasters().get(j).getId());
                        }
                    }

                    // Firestore rejects a whereIn filter with an empty list, so the notes query
                    // runs only when at least one master is missing from the notes cache.
                    if (masterIdSaloonMasters.size() > 0) {
                        // Counts one read for the query itself; each returned document adds one
                        // more. For example, a query that returns 4 documents adds 5 to
                        // "sp_master_last_stat_reads".
                        reads = 1;
                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", masterIdSaloonMasters)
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
                                                List<MonthNotesMigrated> monthNotesMigrated = new ArrayList<>();
                                                int reads2 = 0;
                                                for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                    MonthNotesMigrated note = documentSnapshot.toObject(MonthNotesMigrated.class);
                                                    // Documents without a masterId or without notes are
                                                    // dropped, but they still count toward reads2,
                                                    // because they were still read.
                                                    if (note.getMasterId() != null && note.getNotes() != null) {
                                                        monthNotesMigrated.add(note);
                                                    }

                                                    reads2 += 1;
                                                }

                                                // Adds one SaloonMasterNotes entry for every
                                                // requested master, even when no notes came back for
                                                // it. That brings the notes cache count up to the
                                                // master count, so the same masters are not queried
                                                // again on the next open. The master name stays ""
                                                // when the id is not in the master list.
                                                for (int k = 0; k < masterIdSaloonMasters.size(); k++) {
                                                    String masterName = "";
                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIdSaloonMasters.get(k))) {
                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                        }
                                                    }

                                                    List<MonthNotesMigrated> saloonMasterNotes2 = new ArrayList<>();
                                                    for (int i = 0; i < monthNotesMigrated.size(); i++) {
                                                        if (monthNotesMigrated.get(i).getMasterId().equals(masterIdSaloonMasters.get(k))) {
                                                            saloonMasterNotes2.add(monthNotesMigrated.get(i));
                                                        }
                                                    }
                                                    saloonMasterNotes.add(new SaloonMasterNotes(masterIdSaloonMasters.get(k), masterName, saloonMasterNotes2));
                                                }
                                                // The fetched entries are appended to the cached
                                                // list and the model is written back to the shared
                                                // entity. Later opens, and anything else reading
                                                // that entity, then reuse the data instead of
                                                // querying again.
                                                List<SaloonMasterNotes> monthNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                                monthNotesList.addAll(saloonMasterNotes);
                                                mSaloonMastersEntityModel.setMonthNotes(monthNotesList);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                reads += reads2;
                                                // The stored total only grows. Each successful query
                                                // adds its own reads to whatever value is already
                                                // saved, which is 0 when the key is absent.
                                                int masterReadsLast = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + masterReadsLast).apply();

                                                // Services and photos are checked only after notes
                                                // are merged. The queries run one after another, so
                                                // the history is built once, from caches that hold
                                                // all three data sets.
                                                if (mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size() ||
                                                        mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                                                    // Masters missing from the services cache are the
                                                    // only ids queried, and that single list is used for
                                                    // both the services and the photos documents.
                                                    List<String> masterIdsServices = new ArrayList<>();
                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                        boolean saloonMasterExists = false;
                                                        for (int k = 0; k < mSaloonMastersEntityModel.getServices().size(); k++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonMastersEntityModel.getServices().get(k).getMasterId())) {
                                                                saloonMasterExists = true;
                                                            }
                                                        }

                                                        if (!saloonMasterExists) {
                                                            masterIdsServices.add(mSaloonMastersModel.getSaloonMasters().get(j).getId());
                                                        }
                                                    }

                                                    // A single collection-group query fetches both
                                                    // document types. The "type" field then splits each
                                                    // result into services or photos.
                                                    List<String> typesServices = new ArrayList<>();
                                                    typesServices.add("services");
                                                    typesServices.add("photos");
                                                    // The counter restarts at 1, one read for this
                                                    // query. The notes reads were already added to the
                                                    // stored total, so carrying them over would count
                                                    // them twice.
                                                    reads = 1;
                                                    if (masterIdsServices.isEmpty()) adapter.showHistory(clientId, finalClientMasterFirestoreId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                                                    else firebaseFirestore.collectionGroup("database")
                                                            .whereIn("masterId", masterIdsServices)
                                                            .whereIn("type", typesServices)
                                                            .get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            List<SaloonMasterServices> saloonMasterServices = new ArrayList<>();
                                                                            List<SaloonMasterPhotos> saloonMasterPhotos = new ArrayList<>();
                                                                            int reads2 = 0;
                                                                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                                                String type = documentSnapshot.getString("type");
                                                                                if (type != null) {
                                                                                    // Documents whose type is missing or is neither
                                                                                    // "services" nor "photos" are skipped, though they
                                                                                    // still count as reads.
                                                                                    if (type.equals("services")) {
                                                                                        ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                                                        // A services document is kept only when its
                                                                                        // masterId, services and selectedServices are all
                                                                                        // present.
                                                                                        if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                                            String masterName = "";
                                                                                            for (int r = 0; r < mSaloonMastersModel.getSaloonMasters().size(); r++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(r).getId().equals(servicesMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(r).getName();
                                                                                                }
                                                                                            }
                                                                                            saloonMasterServices.add(new SaloonMasterServices(servicesMigrated.getMasterId(), masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                                                        }
                                                                                    } else if (type.equals("photos")) {
                                                                                        PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                                                        // A photos document is kept only when both its
                                                                                        // masterId and its photos are present.
                                                                                        if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                            String masterName = "";
                                                                                            for (int r = 0; r < mSaloonMastersModel.getSaloonMasters().size(); r++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(r).getId().equals(photosMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(r).getName();
                                                                                                }
                                                                                            }
                                                                                            saloonMasterPhotos.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), masterName, photosMigrated.getPhotos()));
                                                                                        }
                                                                                    }
                                                                                }
                                                                                reads2 += 1;
                                                                            }

                                                                            // The new services and photos are appended to the
                                                                            // cache and the model is published back to the
                                                                            // shared entity, just as the notes were.
                                                                            List<SaloonMasterServices> masterServicesList = mSaloonMastersEntityModel.getServices();
                                                                            masterServicesList.addAll(saloonMasterServices);
                                                                            mSaloonMastersEntityModel.setServices(masterServicesList);
                                                                            List<SaloonMasterPhotos> masterPhotosList = mSaloonMastersEntityModel.getPhotos();
                                                                            masterPhotosList.addAll(saloonMasterPhotos);
                                                                            mSaloonMastersEntityModel.setPhotos(masterPhotosList);
                                                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                            reads += reads2;
                                                                            int masterReadsLast = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + masterReadsLast).apply();

                                                                            // The history is built entirely from the cached
                                                                            // notes, services and photos, filtered to this
                                                                            // client and its owner id.
                                                                            List<SaloonAppointment> appointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                                                    clientId,
                                                                                    finalClientMasterFirestoreId,
                                                                                    mSaloonMastersEntityModel.getMonthNotes(),
                                                                                    mSaloonMastersEntityModel.getServices(),
                                                                                    mSaloonMastersEntityModel.getPhotos()
                                                                            );

                                                                            // Sorts by timestamp, newest first. For example, an
                                                                            // appointment at 1700 is listed before one at 1600.
                                                                            appointments.sort(new Comparator<SaloonAppointment>() {
                                                                                @Override
                                                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                                                }
                                                                            });
                                                                            // Shows the empty-state text instead of the list
                                                                            // when the client has no appointments.
                                                                            if (appointments.size() == 0) {
                                                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                                recyclerViewAppointments.setVisibility(View.GONE);
                                                                            } else {
                                                                                textViewNoAppointments.setVisibility(View.GONE);
                                                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                            }

                                                                            adapter.setAppointments(appointments);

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
                                                } else {
                                                    List<SaloonAppointment> appointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                            clientId,
                                                            finalClientMasterFirestoreId,
                                                            mSaloonMastersEntityModel.getMonthNotes(),
                                                            mSaloonMastersEntityModel.getServices(),
                                                            mSaloonMastersEntityModel.getPhotos()
                                                    );

                                                    appointments.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });
                                                    if (appointments.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }

                                                    adapter.setAppointments(appointments);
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
                        // The notes cache is already complete, so only services and photos might
                        // still be missing.
                        if (mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size() ||
                                mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                            List<String> masterIdsServices = new ArrayList<>();
                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                boolean saloonMasterExists = false;
                                for (int k = 0; k < mSaloonMastersEntityModel.getServices().size(); k++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonMastersEntityModel.getServices().get(k).getMasterId())) {
                                        saloonMasterExists = true;
                                    }
                                }

                                if (!saloonMasterExists) {
                                    masterIdsServices.add(mSaloonMastersModel.getSaloonMasters().get(j).getId());
                                }
                            }

                            List<String> typesServices = new ArrayList<>();
                            typesServices.add("services");
                            typesServices.add("photos");
                            reads = 1;
                            if (masterIdsServices.isEmpty()) adapter.showHistory(clientId, finalClientMasterFirestoreId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                            else firebaseFirestore.collectionGroup("database")
                                    .whereIn("masterId", masterIdsServices)
                                    .whereIn("type", typesServices)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                            if (task.isSuccessful()) {
                                                if (!task.getResult().isEmpty()) {
                                                    List<SaloonMasterServices> saloonMasterServices = new ArrayList<>();
                                                    List<SaloonMasterPhotos> saloonMasterPhotos = new ArrayList<>();
                                                    int reads2 = 0;
                                                    for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                        String type = documentSnapshot.getString("type");
                                                        if (type != null) {
                                                            if (type.equals("services")) {
                                                                ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                                if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                    String masterName = "";
                                                                    for (int r = 0; r < mSaloonMastersModel.getSaloonMasters().size(); r++) {
                                                                        if (mSaloonMastersModel.getSaloonMasters().get(r).getId().equals(servicesMigrated.getMasterId())) {
                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(r).getName();
                                                                        }
                                                                    }
                                                                    saloonMasterServices.add(new SaloonMasterServices(servicesMigrated.getMasterId(), masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                                }
                                                            } else if (type.equals("photos")) {
                                                                PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                                if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                    String masterName = "";
                                                                    for (int r = 0; r < mSaloonMastersModel.getSaloonMasters().size(); r++) {
                                                                        if (mSaloonMastersModel.getSaloonMasters().get(r).getId().equals(photosMigrated.getMasterId())) {
                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(r).getName();
                                                                        }
                                                                    }
                                                                    saloonMasterPhotos.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), masterName, photosMigrated.getPhotos()));
                                                                }
                                                            }
                                                        }
                                                        reads2 += 1;
                                                    }

                                                    List<SaloonMasterServices> masterServicesList = mSaloonMastersEntityModel.getServices();
                                                    masterServicesList.addAll(saloonMasterServices);
                                                    mSaloonMastersEntityModel.setServices(masterServicesList);
                                                    List<SaloonMasterPhotos> masterPhotosList = mSaloonMastersEntityModel.getPhotos();
                                                    masterPhotosList.addAll(saloonMasterPhotos);
                                                    mSaloonMastersEntityModel.setPhotos(masterPhotosList);
                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                    reads += reads2;
                                                    int masterReadsLast = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + masterReadsLast).apply();

                                                    List<SaloonAppointment> appointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                            clientId,
                                                            finalClientMasterFirestoreId,
                                                            mSaloonMastersEntityModel.getMonthNotes(),
                                                            mSaloonMastersEntityModel.getServices(),
                                                            mSaloonMastersEntityModel.getPhotos()
                                                    );

                                                    appointments.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });
                                                    if (appointments.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }

                                                    adapter.setAppointments(appointments);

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
                        } else {
                            List<SaloonAppointment> appointments = MigratedHelper.getSaloonAppointmentsHistory(
                                    clientId,
                                    finalClientMasterFirestoreId,
                                    mSaloonMastersEntityModel.getMonthNotes(),
                                    mSaloonMastersEntityModel.getServices(),
                                    mSaloonMastersEntityModel.getPhotos()
                            );

                            appointments.sort(new Comparator<SaloonAppointment>() {
                                @Override
                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                }
                            });
                            if (appointments.size() == 0) {
                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                recyclerViewAppointments.setVisibility(View.GONE);
                            } else {
                                textViewNoAppointments.setVisibility(View.GONE);
                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                            }

                            adapter.setAppointments(appointments);
                        }
                    }
                } else {
                    // Everything is cached, so the history is built synchronously, with no
                    // Firestore reads.
                    List<SaloonAppointment> appointments = MigratedHelper.getSaloonAppointmentsHistory(
                            clientId,
                            finalClientMasterFirestoreId,
                            mSaloonMastersEntityModel.getMonthNotes(),
                            mSaloonMastersEntityModel.getServices(),
                            mSaloonMastersEntityModel.getPhotos()
                    );

                    appointments.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                        }
                    });
                    if (appointments.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                    } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                    }

                    adapter.setAppointments(appointments);
                }

                // The dialog is created and shown straight away. On the fetch paths the adapter is
                // filled later, from the query callbacks, so the list can appear before its
                // contents arrive.
                builder.setView(dialogLayout);
                alertDialogAppointmentsMini = builder.create();
                Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMini.show();

                // Listeners are attached after the adapter has been set on the list; they apply to
                // rows drawn both now and after the data arrives.
                adapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentClick(String comment) {
                        // The inner dialogs use a 200 ms window against the same shared timestamp.
                        // A comment tap made right after opening the history can still fall inside
                        // that window and be ignored.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.dialog_comment, null);
                        TextView textViewComment = dialogLayout.findViewById(R.id.textViewComment);

                        textViewComment.setText(comment);

                        builder.setView(dialogLayout);
                        alertDialogComment = builder.create();
                        Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogComment.show();
                    }
                });

                adapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoClick(List<Photo> photos) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        startAlertPhoto(0, photos);
                    }
                });

                appCompatButtonAppointmentsOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // Closes only the history dialog; the client card underneath stays open.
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

                Utils.phoneCall(client.getPhoneNumber(), context);
            }
        });
        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(client.getPhoneNumber(), context);
            }
        });
        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Reads the template flag, which is false when unset, and passes it to the
                // WhatsApp launcher.
                boolean whatsAppTemplate = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(client.getPhoneNumber(), context, whatsAppTemplate);
            }
        });
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startViber(client.getPhoneNumber(), "", context);
            }
        });
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Both the phone number and the Telegram handle are passed, matching the alpha
                // rule above, where either one keeps the icon fully visible.
                Utils.startTelegram(client.getPhoneNumber(), client.getTelegram(), "", context);
            }
        });
        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(client.getFacebook(), "", context);
            }
        });
        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(client.getInstagram(), "", context);
            }
        });
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Closes only the client card. The history and comment dialogs are separate
                // AlertDialogs with their own OK handling.
                alertDialogClientMini.dismiss();
            }
        });
    }

    private void startAlertPhoto(int position, List<Photo> photos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_photo, null);
        ViewPager2 vpAdapter = view.findViewById(R.id.viewPagerPhoto);
        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(photos);
        vpAdapter.setAdapter(photoViewPagerAdapter);
        // Keeps neighbouring pages laid out, and clipping is turned off so their edges show beside
        // the current photo.
        vpAdapter.setOffscreenPageLimit(2);
        vpAdapter.setClipToPadding(false);
        vpAdapter.setClipChildren(false);
        // The first child of ViewPager2 is its internal RecyclerView; this removes its overscroll
        // glow.
        vpAdapter.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer((view1, position1) -> {
            // Scales page height with distance from the centre. Position 0 gives 1.0, ±0.5 gives
            // 0.9, and ±1 gives 0.8.
            float r = 1.0f - Math.abs(position1);
            view1.setScaleY(r * 0.2f + 0.8f);
        });

        vpAdapter.setPageTransformer(compositePageTransformer);
        // Jumps straight to the tapped photo without scrolling through the earlier ones.
        vpAdapter.setCurrentItem(position, false);
        builder.setView(view);
        alertDialogPhoto = builder.create();
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();
        // A tap on a page opens a full-screen viewer for that single photo, loaded by its key
        // through Picasso.
        photoViewPagerAdapter.setOnPhotoViewPagerClickListener(key -> new StfalconImageViewer.Builder<>(getContext(), Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/note-photo%2F" + key), new ImageLoader<String>() {
            @Override
            public void loadImage(ImageView imageView, String image) {
                Picasso.get().load(image).into(imageView);
            }
        }).withHiddenStatusBar(false).show());
    }

    private void startAlertDialogPersonalEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);
        RecyclerView recyclerViewEventColor = view.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancelChoose = view.findViewById(R.id.textViewCancelChoose);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        recyclerViewEventColor.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerViewEventColor.setLayoutManager(flexboxLayoutManager);
        recyclerViewEventColor.setNestedScrollingEnabled(false);
        List<Integer> personalEventColorList = Utils.getAppColorList();
        personalEventColorAdapter = new PersonalEventColorAdapter(personalEventColorList);
        personalEventColorAdapter.setColors(personalEventColorList);
        // Restores the previously chosen colour when the dialog is reopened.
        if (personalEvent > 0) {
            personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        }
        recyclerViewEventColor.setAdapter(personalEventColorAdapter);
        builder.setView(view);
        alertDialogPersonalEvent = builder.create();
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(position -> {
            if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            // Changes personalEvent right away. Closing the dialog without OK keeps the new value
            // but leaves the text colour unchanged.
            personalEvent = position + 1;
            personalEventColorAdapter.setSelectedColor(position);
        });

        textViewCancelChoose.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            personalEvent = 0;
            // -1 clears the highlight in the adapter. The dialog stays open until OK is pressed.
            personalEventColorAdapter.setSelectedColor(-1);
        });

        appCompatButtonOk.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogPersonalEvent.dismiss();
            if (personalEvent > 0) {
                textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
            } else {
                textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
            }
        });
    }

    private void startAlertCommentHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);
        RecyclerView recyclerViewCommentHistory = view.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        commentAdapter = new SaloonCommentAdapter(new ArrayList<>());
        // The adapter starts empty. On the uncached path it is filled only when the query
        // completes, which may be after the dialog is already showing.
        recyclerViewCommentHistory.setAdapter(commentAdapter);
        // Load notes of masters that are not cached yet, otherwise build history from the cache
        if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()) {
            List<String> notLoadedMastersId = new ArrayList<>();
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean itemExist = false;
                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                        itemExist = true;
                    }
                }
                if (!itemExist) {
                    notLoadedMastersId.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }
            // The query costs one read even when it returns nothing. With 5 returned documents, 1
            // + 5 = 6 is added to the stored total.
            reads = 1;
            firebaseFirestore.collectionGroup("notes").whereIn("masterId", notLoadedMastersId).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        // An empty result still gives each requested master an entry.
                        if (task.getResult() != null) {
                            List<SaloonMasterNotes> saloonMasterNotes = new ArrayList<>();
                            List<MonthNotesMigrated> getAllNotes = new ArrayList<>();
                            int taskSize = 0;
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                MonthNotesMigrated monthNotesMigrated = document.toObject(MonthNotesMigrated.class);
                                if (monthNotesMigrated.getMasterId() != null && monthNotesMigrated.getNotes() != null) {
                                    getAllNotes.add(monthNotesMigrated);
                                }
                                // Documents skipped for a null masterId or notes are still
                                // counted, because they were still read.
                                taskSize++;
                            }
                            for (int i = 0; i < notLoadedMastersId.size(); i++) {
                                String masterName = "";
                                for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(notLoadedMastersId.get(i))) {
                                        masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                    }
                                }
                                List<MonthNotesMigrated> notesList = new ArrayList<>();
                                for (int k = 0; k < getAllNotes.size(); k++) {
                                    if (getAllNotes.get(k).getMasterId().equals(notLoadedMastersId.get(i))) {
                                        notesList.add(getAllNotes.get(k));
                                    }
                                }
                                // Every queried master gets an entry, even with an empty
                                // notesList, so the size check above passes next time and the
                                // query is not repeated. masterName stays "" if the id is not
                                // found among the masters.
                                saloonMasterNotes.add(new SaloonMasterNotes(notLoadedMastersId.get(i), masterName, notesList));
                            }
                            List<SaloonMasterNotes> monthNotesList = mSaloonMastersEntityModel.getMonthNotes();
                            // Appends to the list returned by the model, then stores the model in
                            // the shared holder so later dialogs reuse the cached notes.
                            monthNotesList.addAll(saloonMasterNotes);
                            mSaloonMastersEntityModel.setMonthNotes(monthNotesList);
                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                            reads = reads + taskSize;
                            int currentStat = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", currentStat + reads).apply();
                            comments = MigratedHelper.getSaloonCommentsHistory(clientId, clientMasterId, mSaloonMastersEntityModel.getMonthNotes());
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
            // All masters are cached, so history is built without any Firestore reads.
            comments = MigratedHelper.getSaloonCommentsHistory(clientId, clientMasterId, mSaloonMastersEntityModel.getMonthNotes());
            commentAdapter.setComments(comments);
        }
        builder.setView(view);
        alertDialogCommentHistory = builder.create();
        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCommentHistory.show();
        appCompatButtonOk.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogCommentHistory.dismiss();
        });
    }

    private void sendWhatsAppRemind() {
        // Message is template part 1, date, part 2, time and part 3, joined by spaces. Parts 1 and
        // 2 fall back to string resources, and part 3 falls back to "", which leaves a trailing
        // space.
        String text = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1)) + " " + noteDateRemindWhatsApp + " " + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2)) + " " + selectedTime + " " + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");
        // The text is URI-encoded so spaces and punctuation survive inside the query parameter.
        // The phone number is inserted as is.
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumberRemind + "&text=" + Uri.encode(text);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // The preference chooses between WhatsApp Business (true) and regular WhatsApp (false, the
        // default).
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            i.setPackage("com.whatsapp.w4b");
        } else {
            i.setPackage("com.whatsapp");
        }
        // Without a phone number nothing is launched, only a toast is shown.
        if (phoneNumberRemind.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(i);
                } else {
                    // If the app check fails, the launch is still tried: first with the chosen
                    // package, then with the package set to "", then with no package so any
                    // handler of the https link can open it. The toast appears only after all
                    // three throw.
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
                            } catch (Exception e1) {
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
                            } catch (Exception e1) {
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

    private void sendSMSRemind() {
        // Uri.fromParts encodes the number as the scheme-specific part, so the SMS app receives it
        // as the recipient.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumberRemind, null));
        // Same template layout as WhatsApp, but with the SMS templates and the SMS-formatted date.
        smsIntent.putExtra("sms_body", sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_1", context.getString(R.string.sms_reminders_template_1)) + " " + noteDateRemindSMS + " " + sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_2", context.getString(R.string.sms_reminders_template_2)) + " " + selectedTime + " " + sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_3", ""));
        if (phoneNumberRemind.length() > 0) {
            context.startActivity(smsIntent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendAnyRemind() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_any_remind, null);

        ImageFilterView imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);

        // viber
        if (clientProfile.getPhoneNumber().length() == 0){
            imageFilterViewViber.setAlpha(0.2f);
        } else {
            imageFilterViewViber.setAlpha(1.0f);
        }

        // telegram
        if (clientProfile.getTelegram().length() == 0){
            imageFilterViewTelegram.setAlpha(0.2f);
        } else {
            imageFilterViewTelegram.setAlpha(1.0f);
        }

        // facebook
        if (clientProfile.getFacebook().length() == 0){
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1.0f);
        }

        // instagram
        if (clientProfile.getInstagram().length() == 0){
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1.0f);
        }

        // Saved templates override the string resources. The third template has no resource
        // default, so unless one is saved it adds nothing.
        String remindTemplate1 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1));
        String remindTemplate2 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2));
        String remindTemplate3 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");
        // The text is built once, when the dialog opens. With templates "A", "B" and no third,
        // date D and time T, it gives "A D B T " with a trailing space.
        String reminderText = remindTemplate1 + " " + noteDateRemindWhatsApp + " " + remindTemplate2 + " " + selectedTime + " " + remindTemplate3;

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This ignores repeated taps so the messenger is not launched twice.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startViber(clientProfile.getPhoneNumber(), reminderText, context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Telegram gets both the phone number and the handle, while the other messengers
                // get one value each.
                Utils.startTelegram(clientProfile.getPhoneNumber(), clientProfile.getTelegram(), reminderText, context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startFacebook(clientProfile.getFacebook(), reminderText, context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(clientProfile.getInstagram(), reminderText, context);
            }
        });

        builder.setView(view);
        alertDialogAnyRemind = builder.create();
        // The window background is made transparent so only the layout's own background shows.
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    private void startAlertDialogAddFinance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        AppCompatEditText appCompatEditTextIncome = view.findViewById(R.id.appCompatEditTextIncome);
        AppCompatEditText appCompatEditTextTips = view.findViewById(R.id.appCompatEditTextTips);
        AppCompatEditText appCompatEditTextExpenses = view.findViewById(R.id.appCompatEditTextExpenses);
        TextView textViewIncomeDescription = view.findViewById(R.id.textViewIncomeDescription);

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // Summing service prices into income is on unless the preference is saved as false.
        boolean isSumIncomeFromService = sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true);

        if (isSumIncomeFromService){
            int sumIncome = 0;

            // Only positive prices are added. For prices 500, 0 and 300 the sum is 800, and the
            // description shows because at least one price counted.
            for (int i = 0; i < selectedServices.size(); i++) {
                if (selectedServices.get(i).getPrice() > 0){
                    sumIncome = sumIncome + selectedServices.get(i).getPrice();
                    textViewIncomeDescription.setVisibility(View.VISIBLE);
                }
            }

            // A sum of 0 leaves the current income untouched. A positive sum replaces it,
            // including any value typed earlier, each time this dialog opens.
            if (sumIncome > 0){
                income = sumIncome;
            }
        }

        String i = "";
        String t = "";
        String e = "";

        // Zero values appear as empty fields rather than "0".
        if (income > 0) i = String.valueOf(income);
        if (tips > 0) t = String.valueOf(tips);
        if (expenses > 0) e = String.valueOf(expenses);

        appCompatEditTextIncome.setText(i);
        appCompatEditTextTips.setText(t);
        appCompatEditTextExpenses.setText(e);

        builder.setView(view);
        alertDialogAddFinance = builder.create();
        Objects.requireNonNull(alertDialogAddFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddFinance.show();

        // On OK, each field writes both the fragment's amount and its label. An empty or blank
        // field counts as 0.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appCompatEditTextIncome.getText() != null) {
                    if (appCompatEditTextIncome.getText().toString().trim().length() > 0) {
                        // Integer.parseInt throws on text that is not a whole number or is outside
                        // the int range.
                        income = Integer.parseInt(appCompatEditTextIncome.getText().toString().trim());
                    } else {
                        income = 0;
                    }
                    // The label shows the currency symbol followed by the thousands-formatted
                    // amount, for example 1500 in USD.
                    String incomeText = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(income);
                    textViewIncome.setText(incomeText);
                }

                if (appCompatEditTextTips.getText() != null) {
                    if (appCompatEditTextTips.getText().toString().trim().length() > 0) {
                        tips = Integer.parseInt(appCompatEditTextTips.getText().toString().trim());
                    } else {
                        tips = 0;
                    }
                    String tipsText = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(tips);
                    textViewTips.setText(tipsText);
                }

                if (appCompatEditTextExpenses.getText() != null) {
                    if (appCompatEditTextExpenses.getText().toString().trim().length() > 0) {
                        expenses = Integer.parseInt(appCompatEditTextExpenses.getText().toString().trim());
                    } else {
                        expenses = 0;
                    }
                    String expensesText = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(expenses);
                    textViewExpenses.setText(expensesText);
                }

                alertDialogAddFinance.dismiss();
            }
        });
    }

    private void startAlertDialogTransferNote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_transfer_note, null);

        RelativeLayout relativeLayoutDeleteEmptySeatThisNote = view.findViewById(R.id.relativeLayoutDeleteEmptySeatThisNote);
        SwitchCompat switchCompatDeleteEmptySeatThisNote = view.findViewById(R.id.switchCompatDeleteEmptySeatThisNote);
        AppCompatButton appCompatButtonTransferNote = view.findViewById(R.id.appCompatButtonTransferNote);

        builder.setView(view);
        alertDialogTransferNote = builder.create();
        Objects.requireNonNull(alertDialogTransferNote.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogTransferNote.show();

        // Tapping anywhere on the row flips the switch, so the whole row acts as its touch target.
        relativeLayoutDeleteEmptySeatThisNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (switchCompatDeleteEmptySeatThisNote.isChecked()){
                    switchCompatDeleteEmptySeatThisNote.setChecked(false);
                } else {
                    switchCompatDeleteEmptySeatThisNote.setChecked(true);
                }
            }
        });

        appCompatButtonTransferNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This debounce uses the shared timestamp, so a tap right after any other dialog
                // button is dropped.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                boolean isNetworkAvailable = Utils.isNetworkAvailable(context);

                // The transfer starts only with a network connection. Offline, the dialog stays
                // open and a toast is shown.
                if (isNetworkAvailable) {
                    alertDialogTransferNote.dismiss();

                    if (switchCompatDeleteEmptySeatThisNote.isChecked()) {
                        mReloadSMModel.setTransferNoteDeleteEmptySeat(true);
                    } else {
                        mReloadSMModel.setTransferNoteDeleteEmptySeat(false);
                    }

                    // Transfer mode carries the note's source date, time, month, timestamp and
                    // client so the target slot can be filled later. The new time starts as the
                    // selected time, and the old one is savedTime.
                    mReloadSMModel.setTransferNoteModeOn(true);
                    mReloadSMModel.setTransferNoteId(noteId);
                    mReloadSMModel.setTransferNoteTime(selectedTime);
                    mReloadSMModel.setTransferNoteTimeFrom(savedTime);
                    mReloadSMModel.setTransferNoteDateFrom(date);
                    mReloadSMModel.setTransferNoteMonthYearFrom(monthYear);
                    mReloadSMModel.setTransferNoteClientPersonalId(clientId);
                    mReloadSMModel.setTransferNoteClientFirestoreId(clientFirestoreId);
                    mReloadSMModel.setTransferNoteTimestampFrom(timestamp);
                    mReloadSMModel.setTransferNoteSelectedServicesIds(selectedServicesIds);
                    mReloadSMModel.setTransferNoteClientName(clientName);

                    // The model is published only after every transfer field is set, so a reader
                    // never sees half-filled transfer state.
                    sharedReloadSM.setReloadSMModel(mReloadSMModel);

                    // This fragment closes once the transfer state has been handed to the shared
                    // model.
                    dismiss();

                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    private void updateNote(String noteComment, String oneServiceText) {

        // Paired with hideLoading in both the success and failure listeners.
        showLoading();
        // These fields outlive one call, so they are cleared before each save; the listeners read
        // them afterwards.
        reads = 0;
        writes = 0;
        noteChangeError = false;
        noteIsExists = false;

        boolean ownerIsEditor = mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId());
        // Owner roles decide which saloon notifications go out. The owner gets a copy of a
        // transfer only when neither editing nor holding the note, and income notices go only to
        // the owner and only when someone else edits.
        boolean ownerIsSelectedMaster = masterId.equals(mSaloonModel.getSaloon().getOwnerId());
        String masterFcmToken = "";
        String ownerFcmToken = "";
        boolean masterIsAndroid = false;
        boolean ownerIsAndroid = false;
        // Looks up the push token and platform of the note's master and of the owner. Anyone
        // missing from the list keeps an empty token and false.
        for  (int i1 = 0; i1 < mSaloonMastersModel.getSaloonMasters().size(); i1++) {
            if (mSaloonMastersModel.getSaloonMasters().get(i1).getId().equals(masterId)) {
                masterFcmToken = mSaloonMastersModel.getSaloonMasters().get(i1).getFcmToken();
                masterIsAndroid = mSaloonMastersModel.getSaloonMasters().get(i1).isAndroid();
            }
            if (mSaloonMastersModel.getSaloonMasters().get(i1).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                ownerFcmToken = mSaloonMastersModel.getSaloonMasters().get(i1).getFcmToken();
                ownerIsAndroid = mSaloonMastersModel.getSaloonMasters().get(i1).isAndroid();
            }
        }

        StringBuilder builderForNoteServices = new StringBuilder();
        // Builds the services text shown in notifications: the free-text service first, then each
        // chosen catalog service by name, one per line. Example: free text "Trim" with chosen ids
        // 3 and 5 named "Cut" and "Color" gives "Trim\nCut\nColor". An id not in the catalog adds
        // no name.
        if (oneServiceText.length() > 0 || selectedServicesIds.size() > 0) {
            if (oneServiceText.length() > 0) {
                builderForNoteServices.append(oneServiceText).append("\n");
            }
            if (selectedServicesIds.size() > 0) {
                for (int i = 0; i < selectedServicesIds.size(); i++) {
                    for (int i1 = 0; i1 < mServicesModel.getServicesMigrated().getServices().size(); i1++) {
                        if (selectedServicesIds.get(i) == mServicesModel.getServicesMigrated().getServices().get(i1).getA()) {
                            builderForNoteServices.append(mServicesModel.getServicesMigrated().getServices().get(i1).getB());
                            if (i < selectedServicesIds.size() - 1) {
                                builderForNoteServices.append("\n");
                            }
                        }
                    }
                }
            }
        }
        String noteServices = builderForNoteServices.toString();

        DocumentReference draRefServices = firebaseFirestore.collection("masters").document(masterId)
                .collection("database").document("services");

        // The month document is keyed by monthYear, so the note is looked for only in that month's
        // document.
        DocumentReference draRefMonthNotes = firebaseFirestore.collection("masters").document(masterId)
                .collection("database").document("notes")
                .collection("notes").document(monthYear);

        // An anonymous class can capture only effectively final locals. The tokens and platform
        // flags are reassigned in the loop above, so copies are taken here.
        boolean finalOwnerIsEditor = ownerIsEditor;
        boolean finalOwnerIsSelectedMaster = ownerIsSelectedMaster;
        String finalMasterFcmToken = masterFcmToken;
        boolean finalMasterIsAndroid = masterIsAndroid;
        String finalOwnerFcmToken = ownerFcmToken;
        boolean finalOwnerIsAndroid = ownerIsAndroid;
        // Firestore may run this function again if a document it read changes before commit, and
        // only the final run's writes are applied. Within a run every read must come before the
        // first write, which is why the client and reminder documents are fetched ahead of any
        // update, set or delete below.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                DocumentSnapshot snapshotMonthNotes = transaction.get(draRefMonthNotes);
                DocumentSnapshot snapshotServices = transaction.get(draRefServices);

                // toObject yields null when the month document does not exist. Nothing is then
                // written, and the success listener shows the note-not-found alert.
                MonthNotesMigrated monthNotes = snapshotMonthNotes.toObject(MonthNotesMigrated.class);
                // Without a services document, the service bookkeeping further down is skipped
                // while the note itself is still updated.
                ServicesMigrated masterServices = snapshotServices.toObject(ServicesMigrated.class);

                reads+=2;
                if (monthNotes != null) {
                    for (int i = 0; i < monthNotes.getNotes().size(); i++) {
                        if (monthNotes.getNotes().get(i).getA() == noteId) {
                            // The note is found by id, but it is edited only if client, timestamp,
                            // time and date still equal what this dialog loaded. Otherwise the
                            // stored note was changed meanwhile, nothing is written, and the user
                            // gets the note-changed alert.
                            if (monthNotes.getNotes().get(i).getE() == clientId
                                    && monthNotes.getNotes().get(i).getF().equals(clientFirestoreId)
                                    && monthNotes.getNotes().get(i).getB() == timestamp
                                    && monthNotes.getNotes().get(i).getC().equals(savedTime)
                                    && monthNotes.getNotes().get(i).getD().equals(date)) {

                                NoteMigrated updatedNote = monthNotes.getNotes().get(i);
                                // Only C, I, J and K to N take the dialog's values. Everything
                                // else, including id, timestamp, date, client fields, G and H, is
                                // copied from the stored note, so the date never changes and a
                                // transfer stays within the same day.
                                NoteMigrated correctedNote = new NoteMigrated();
                                correctedNote.setA(monthNotes.getNotes().get(i).getA());
                                correctedNote.setB(monthNotes.getNotes().get(i).getB());
                                correctedNote.setC(selectedTime);
                                correctedNote.setD(monthNotes.getNotes().get(i).getD());
                                correctedNote.setE(monthNotes.getNotes().get(i).getE());
                                correctedNote.setF(monthNotes.getNotes().get(i).getF());
                                correctedNote.setG(monthNotes.getNotes().get(i).getG());
                                correctedNote.setH(monthNotes.getNotes().get(i).isH());
                                correctedNote.setI(serviceTime);
                                correctedNote.setJ(noteComment);
                                correctedNote.setK(personalEvent);
                                correctedNote.setL(income);
                                correctedNote.setM(tips);
                                correctedNote.setN(expenses);

                                // A non-empty clientFirestoreId links the note to a client
                                // document, whose appointment, notification and reminders must
                                // follow a time change. Without it, only the master reminder and
                                // the month notes are touched.
                                if (clientFirestoreId.length() > 0) {
                                    // Nothing outside the month notes changes for the client
                                    // unless the time moved.
                                    if (!savedTime.equals(selectedTime)) {

                                        DocumentReference draRefClient = firebaseFirestore.collection("clients").document(clientFirestoreId);
                                        DocumentSnapshot snapshotClient = transaction.get(draRefClient);
                                        reads++;
                                        FirestoreClient client = snapshotClient.toObject(FirestoreClient.class);
                                        if (client != null) {
                                            for (int i2 = 0; i2 < client.getAppointments().size(); i2++) {
                                                // The appointment is matched on the same values that
                                                // identified the note. If none matches, or the
                                                // client document is missing, the master reminder,
                                                // appointment and client reminders stay as they
                                                // were, while the note is still replaced further
                                                // down.
                                                if (client.getAppointments().get(i2).getNoteId() == noteId
                                                        && client.getAppointments().get(i2).getMasterId().equals(masterId)
                                                        && client.getAppointments().get(i2).getTimestamp() == timestamp
                                                        && client.getAppointments().get(i2).getTime().equals(savedTime)
                                                        && client.getAppointments().get(i2).getDate().equals(date)) {

                                                    FirestoreAppointment updatedAppointment = client.getAppointments().get(i2);
                                                    FirestoreAppointment correctedAppointment = new FirestoreAppointment();
                                                    correctedAppointment.setMasterId(client.getAppointments().get(i2).getMasterId());
                                                    correctedAppointment.setNoteId(client.getAppointments().get(i2).getNoteId());
                                                    correctedAppointment.setTimestamp(timestamp);
                                                    correctedAppointment.setTime(selectedTime);
                                                    correctedAppointment.setDate(date);

                                                    // Stays empty unless a new reminder document is
                                                    // created. An existing reminder is already listed in
                                                    // masterReminders for this date, so only a new id
                                                    // needs adding there.
                                                    String finalReminderId = "";
                                                    if (masterIsReminders) {
                                                        // When Utils.createRemind returns false, no master
                                                        // reminder is created or updated, and any reminder
                                                        // document for this date keeps the note at its old
                                                        // time.
                                                        boolean canRemind = Utils.createRemind(selectedTime, date, masterTimeZone, masterRemindersTime);
                                                        if (canRemind) {
                                                            String foundReminderId = "";
                                                            // One reminder document per date is expected; if
                                                            // several entries share the date, the last one found
                                                            // is used.
                                                            for (int i3 = 0; i3 < monthNotes.getMasterReminders().size(); i3++) {
                                                                if (monthNotes.getMasterReminders().get(i3).getA().equals(date)) {
                                                                    foundReminderId = monthNotes.getMasterReminders().get(i3).getB();
                                                                }
                                                            }

                                                            if (foundReminderId.length() > 0) {
                                                                DocumentReference draRefReminder = firebaseFirestore.collection("masters-reminders").document(foundReminderId);
                                                                DocumentSnapshot snapshotReminder = transaction.get(draRefReminder);
                                                                reads++;
                                                                FirestoreMasterReminder masterReminder = snapshotReminder.toObject(FirestoreMasterReminder.class);
                                                                if (masterReminder != null) {
                                                                    List<FirestoreReminderNote> listNotes = masterReminder.getNotes();
                                                                    boolean noteExists = false;
                                                                    // A note already listed gets its new time; otherwise
                                                                    // it is appended, so each note appears at most once
                                                                    // as long as that held before.
                                                                    for (int i4 = 0; i4 < listNotes.size(); i4++) {
                                                                        if (listNotes.get(i4).getNoteId() == noteId) {
                                                                            listNotes.get(i4).setTime(selectedTime);
                                                                            noteExists = true;
                                                                        }
                                                                    }
                                                                    if (!noteExists) {
                                                                        listNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), selectedTime));
                                                                    }
                                                                    List<String> timeList = new ArrayList<>();
                                                                    for (int i4 = 0; i4 < listNotes.size(); i4++) {
                                                                        timeList.add(listNotes.get(i4).getTime());
                                                                    }
                                                                    // Times are compared as text. This orders them
                                                                    // correctly only for same-width, zero-padded values:
                                                                    // "09:30" sorts before "14:00", but "9:30" would
                                                                    // sort after it. The list is never empty here, since
                                                                    // this note was just updated or added.
                                                                    timeList.sort(new Comparator<String>() {
                                                                        @Override
                                                                        public int compare(String s1, String s2) {
                                                                            return s1.compareToIgnoreCase(s2);
                                                                        }
                                                                    });
                                                                    // the earliest note time of the day drives the reminder
                                                                    String finalRemindTime = timeList.get(0);
                                                                    writes++;
                                                                    // The timestamp is recomputed from finalRemindTime
                                                                    // rather than selectedTime, so moving a later note
                                                                    // does not shift a reminder already set for an
                                                                    // earlier one.
                                                                    transaction.update(draRefReminder, "notes", listNotes,
                                                                            "time", finalRemindTime, "timestamp",
                                                                            Utils.getFirestoreRemindersTimestamp(finalRemindTime, date, masterTimeZone, masterRemindersTime));
                                                                }
                                                            } else {
                                                                // document() with no path makes a new id on the
                                                                // device, so the id can go into the reminder itself
                                                                // and into masterReminders within the same
                                                                // transaction.
                                                                DocumentReference createdDraRefReminders = firebaseFirestore.collection("masters-reminders").document();
                                                                List<FirestoreReminderNote> listNotes = new ArrayList<>();
                                                                FirestoreReminderNote newNote = new FirestoreReminderNote();
                                                                newNote.setNoteId(monthNotes.getNotes().get(i).getA());
                                                                newNote.setTime(selectedTime);
                                                                listNotes.add(newNote);
                                                                FirestoreMasterReminder createdReminder = new FirestoreMasterReminder();
                                                                createdReminder.setId(createdDraRefReminders.getId());
                                                                createdReminder.setMasterId(masterId);
                                                                createdReminder.setTime(selectedTime);
                                                                createdReminder.setDate(date);
                                                                createdReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, masterRemindersTime));
                                                                createdReminder.setNotes(listNotes);
                                                                finalReminderId = createdDraRefReminders.getId();
                                                                transaction.set(createdDraRefReminders, createdReminder);
                                                                writes++;
                                                            }
                                                        } else {
                                                            Log.d("FS", "to late for remind");
                                                        }
                                                    }
                                                    if (finalReminderId.length() > 0) {
                                                        MasterReminderMigrated newMasterReminder = new MasterReminderMigrated();
                                                        newMasterReminder.setA(date);
                                                        newMasterReminder.setB(finalReminderId);
                                                        writes++;
                                                        // One update call sets both arrays and is counted as
                                                        // one write.
                                                        transaction.update(draRefMonthNotes, "notes", FieldValue.arrayUnion(correctedNote),
                                                                "masterReminders", FieldValue.arrayUnion(newMasterReminder));
                                                    } else {
                                                        writes++;
                                                        transaction.update(draRefMonthNotes, "notes", FieldValue.arrayUnion(correctedNote));
                                                    }

                                                    // The appointment is swapped like the note. Removal
                                                    // needs the exact stored value, so
                                                    // updatedAppointment is the object from the
                                                    // snapshot.
                                                    transaction.update(draRefClient, "appointments", FieldValue.arrayRemove(updatedAppointment));
                                                    transaction.update(draRefClient, "appointments", FieldValue.arrayUnion(correctedAppointment));

                                                    // Each client notification is a new document under
                                                    // the client's fcm subcollection; its generated id
                                                    // is also stored inside it.
                                                    DocumentReference draRefNotification = firebaseFirestore.collection("clients").document(clientFirestoreId).collection("fcm").document();
                                                    FirestoreClientNotification notification = new FirestoreClientNotification();
                                                    notification.setType("transfer");
                                                    notification.setId(draRefNotification.getId());
                                                    notification.setMasterName(masterName);
                                                    notification.setTimeFrom(savedTime);
                                                    notification.setTimeTo(selectedTime);
                                                    notification.setDateFrom(date);
                                                    notification.setDateTo(date);
                                                    transaction.set(draRefNotification, notification);
                                                    // Counts the two appointment updates and the client
                                                    // notification.
                                                    writes += 3;


                                                    // Each client reminder entry ties a note id to two
                                                    // reminder document ids: B in clients-reminders-2
                                                    // and C in clients-reminders-26. An empty id means
                                                    // that reminder does not exist.
                                                    if (monthNotes.getClientReminders().size() > 0) {
                                                        for (int i3 = 0; i3 < monthNotes.getClientReminders().size(); i3++) {
                                                            if (monthNotes.getClientReminders().get(i3).getA() == noteId) {

                                                                boolean deletedHourReminder = false;
                                                                boolean deletedDayReminder = false;

                                                                if (monthNotes.getClientReminders().get(i3).getB().length() > 0) {
                                                                    DocumentReference draRefHourReminder = firebaseFirestore.collection("clients-reminders-2")
                                                                            .document(monthNotes.getClientReminders().get(i3).getB());
                                                                    // A reminder that can still be sent for the new time
                                                                    // is moved; one that can no longer be sent is
                                                                    // deleted.
                                                                    boolean canRemindClient = Utils.createRemind(selectedTime, date, masterTimeZone, 120);
                                                                    if (!canRemindClient) {
                                                                        deletedHourReminder = true;
                                                                        transaction.delete(draRefHourReminder);
                                                                    } else {
                                                                        deletedHourReminder = false;
                                                                        transaction.update(draRefHourReminder, "timestamp",
                                                                                Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 120), "time", selectedTime);
                                                                        writes++;
                                                                    }
                                                                }

                                                                if (monthNotes.getClientReminders().get(i3).getC().length() > 0) {
                                                                    DocumentReference draRefDayReminder26 = firebaseFirestore.collection("clients-reminders-26")
                                                                            .document(monthNotes.getClientReminders().get(i3).getC());
                                                                    boolean canRemindClient = Utils.createRemind(selectedTime, date, masterTimeZone, 1560);
                                                                    if (!canRemindClient) {
                                                                        deletedDayReminder = true;
                                                                        transaction.delete(draRefDayReminder26);
                                                                    } else {
                                                                        deletedDayReminder = false;
                                                                        transaction.update(draRefDayReminder26, "timestamp",
                                                                                Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, 1560), "time", selectedTime);
                                                                        writes++;
                                                                    }
                                                                }

                                                                // The month document keeps ids only of reminders
                                                                // that still exist. A single deleted one has its id
                                                                // cleared, two deleted drop the whole entry, and
                                                                // with none deleted the entry stays as is because
                                                                // the ids do not change.
                                                                if (deletedHourReminder && !deletedDayReminder) {
                                                                    ClientReminderMigrated currentClientReminder = monthNotes.getClientReminders().get(i3);
                                                                    ClientReminderMigrated newClientReminder = new ClientReminderMigrated();
                                                                    newClientReminder.setA(monthNotes.getClientReminders().get(i3).getA());
                                                                    newClientReminder.setB("");
                                                                    newClientReminder.setC(monthNotes.getClientReminders().get(i3).getC());
                                                                    // The entry is replaced by removing the exact stored
                                                                    // value and adding a copy with the cleared id.
                                                                    transaction.update(draRefMonthNotes, "clientReminders", FieldValue.arrayRemove(currentClientReminder));
                                                                    transaction.update(draRefMonthNotes, "clientReminders", FieldValue.arrayUnion(newClientReminder));
                                                                    writes += 2;
                                                                    Log.d("FS", "reminder document id changed 2");
                                                                } else if (!deletedHourReminder && deletedDayReminder) {
                                                                    ClientReminderMigrated currentClientReminder = monthNotes.getClientReminders().get(i3);
                                                                    ClientReminderMigrated newClientReminder = new ClientReminderMigrated();
                                                                    newClientReminder.setA(monthNotes.getClientReminders().get(i3).getA());
                                                                    newClientReminder.setB(monthNotes.getClientReminders().get(i3).getB());
                                                                    newClientReminder.setC("");
                                                                    transaction.update(draRefMonthNotes, "clientReminders", FieldValue.arrayRemove(currentClientReminder));
                                                                    transaction.update(draRefMonthNotes, "clientReminders", FieldValue.arrayUnion(newClientReminder));
                                                                    writes += 2;
                                                                    Log.d("FS", "reminder document id changed 26");
                                                                } else if (deletedHourReminder && deletedDayReminder) {
                                                                    ClientReminderMigrated currentClientReminder = monthNotes.getClientReminders().get(i3);
                                                                    transaction.update(draRefMonthNotes, "clientReminders", FieldValue.arrayRemove(currentClientReminder));
                                                                    writes++;
                                                                    Log.d("FS", "reminder document id deleted");
                                                                }

                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }


                                    }
                                } else {
                                    // No linked client: only the master reminder and the month
                                    // notes follow the time change.
                                    if (!savedTime.equals(selectedTime)) {
                                        String finalReminderId = "";
                                        if (masterIsReminders) {
                                            boolean canRemind = Utils.createRemind(selectedTime, date, masterTimeZone, masterRemindersTime);
                                            if (canRemind) {
                                                String foundReminderId = "";
                                                for (int i2 = 0; i2 < monthNotes.getMasterReminders().size(); i2++) {
                                                    if (monthNotes.getMasterReminders().get(i2).getA().equals(date)) {
                                                        foundReminderId = monthNotes.getMasterReminders().get(i2).getB();
                                                    }
                                                }

                                                if (foundReminderId.length() > 0) {
                                                    DocumentReference draRefReminder = firebaseFirestore.collection("masters-reminders").document(foundReminderId);
                                                    DocumentSnapshot snapshotReminder = transaction.get(draRefReminder);
                                                    reads++;
                                                    FirestoreMasterReminder masterReminder = snapshotReminder.toObject(FirestoreMasterReminder.class);
                                                    if (masterReminder != null) {
                                                        List<FirestoreReminderNote> listNotes = masterReminder.getNotes();
                                                        boolean noteExists = false;
                                                        for (int i3 = 0; i3 < listNotes.size(); i3++) {
                                                            if (listNotes.get(i3).getNoteId() == noteId) {
                                                                listNotes.get(i3).setTime(selectedTime);
                                                                noteExists = true;
                                                            }
                                                        }
                                                        if (!noteExists) {
                                                            listNotes.add(new FirestoreReminderNote(monthNotes.getNotes().get(i).getA(), selectedTime));
                                                        }
                                                        List<String> timeList = new ArrayList<>();
                                                        for (int i3 = 0; i3 < listNotes.size(); i3++) {
                                                            timeList.add(listNotes.get(i3).getTime());
                                                        }
                                                        timeList.sort(new Comparator<String>() {
                                                            @Override
                                                            public int compare(String s1, String s2) {
                                                                return s1.compareToIgnoreCase(s2);
                                                            }
                                                        });
                                                        // the earliest note time of the day drives the reminder
                                                        String finalRemindTime = timeList.get(0);
                                                        writes++;
                                                        // The timestamp is recomputed from finalRemindTime
                                                        // rather than selectedTime, so moving a later note
                                                        // does not shift a reminder already set for an
                                                        // earlier one.
                                                        transaction.update(draRefReminder, "notes", listNotes,
                                                                "time", finalRemindTime, "timestamp",
                                                                Utils.getFirestoreRemindersTimestamp(finalRemindTime, date, masterTimeZone, masterRemindersTime));
                                                    }
                                                } else {
                                                    DocumentReference createdDraRefReminders = firebaseFirestore.collection("masters-reminders").document();
                                                    List<FirestoreReminderNote> listNotes = new ArrayList<>();
                                                    FirestoreReminderNote newNote = new FirestoreReminderNote();
                                                    newNote.setNoteId(monthNotes.getNotes().get(i).getA());
                                                    newNote.setTime(selectedTime);
                                                    listNotes.add(newNote);
                                                    FirestoreMasterReminder createdReminder = new FirestoreMasterReminder();
                                                    createdReminder.setId(createdDraRefReminders.getId());
                                                    createdReminder.setMasterId(masterId);
                                                    createdReminder.setTime(selectedTime);
                                                    createdReminder.setDate(date);
                                                    createdReminder.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, masterTimeZone, masterRemindersTime));
                                                    createdReminder.setNotes(listNotes);
                                                    finalReminderId = createdDraRefReminders.getId();
                                                    transaction.set(createdDraRefReminders, createdReminder);
                                                    writes++;
                                                }
                                            } else {
                                                Log.d("FS", "to late for remind");
                                            }
                                        }

                                        if (finalReminderId.length() > 0) {
                                            MasterReminderMigrated newMasterReminder = new MasterReminderMigrated();
                                            newMasterReminder.setA(date);
                                            newMasterReminder.setB(finalReminderId);
                                            writes++;
                                            transaction.update(draRefMonthNotes, "notes", FieldValue.arrayUnion(correctedNote),
                                                    "masterReminders", FieldValue.arrayUnion(newMasterReminder));
                                        } else {
                                            writes++;
                                            transaction.update(draRefMonthNotes, "notes", FieldValue.arrayUnion(correctedNote));
                                        }
                                    }
                                }

                                // Chosen services are recorded as selected-service rows tied to
                                // the note. New rows take consecutive ids after
                                // selectedServiceLastId, and a free-text service first becomes a
                                // catalog service with id serviceLastId + 1. Example:
                                // selectedServiceLastId 40 and two chosen services give rows 41
                                // and 42; a free-text service then takes row 43, and
                                // selectedServiceLastId is written as the highest id used.
                                if (oneServiceText.length() > 0 || selectedServicesIds.size() > 0) {
                                    if (masterServices != null) {
                                        if (selectedServicesIds.size() > 0) {
                                            int firstSelectedServiceId = masterServices.getSelectedServiceLastId()+1;
                                            List<SelectedServiceMigrated> selectedServicesList = new ArrayList<>();
                                            for (int i2 = 0; i2 < selectedServicesIds.size(); i2++) {
                                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                selectedService.setA(firstSelectedServiceId + i2);
                                                selectedService.setB(selectedServicesIds.get(i2));
                                                // The note's A equals noteId here, so new rows point
                                                // at the same note that old rows are matched by
                                                // below.
                                                selectedService.setC(monthNotes.getNotes().get(i).getA());
                                                selectedServicesList.add(selectedService);
                                            }
                                            int finalSelectedId = firstSelectedServiceId + selectedServicesList.size()-1;
                                            if (oneServiceText.length() > 0) {
                                                int oneSelectedId = (finalSelectedId + 1);
                                                int oneServiceId = masterServices.getServiceLastId() + 1;
                                                ServiceMigrated oneService = new ServiceMigrated();
                                                oneService.setA(oneServiceId);
                                                oneService.setB(oneServiceText);
                                                oneService.setC("");
                                                oneService.setD(0);
                                                SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                                selectedService.setA(oneSelectedId);
                                                selectedService.setB(oneServiceId);
                                                selectedService.setC(monthNotes.getNotes().get(i).getA());
                                                selectedServicesList.add(selectedService);
                                                writes++;
                                                transaction.update(draRefServices, "serviceLastId", oneServiceId,
                                                        "services", FieldValue.arrayUnion(oneService),
                                                        "selectedServiceLastId", oneSelectedId, "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                            } else {
                                                writes++;
                                                transaction.update(draRefServices, "selectedServiceLastId", finalSelectedId,
                                                        "selectedServices", FieldValue.arrayUnion(selectedServicesList.toArray()));
                                            }
                                        } else {
                                            // Free text only: one new catalog service and one
                                            // selected row, each taking the next id of its own
                                            // counter.
                                            int firstServiceId = masterServices.getServiceLastId() + 1;
                                            ServiceMigrated oneService = new ServiceMigrated();
                                            oneService.setA(firstServiceId);
                                            oneService.setB(oneServiceText);
                                            oneService.setC("");
                                            oneService.setD(0);
                                            int firstSelectedServiceId = masterServices.getSelectedServiceLastId() + 1;
                                            SelectedServiceMigrated selectedService = new SelectedServiceMigrated();
                                            selectedService.setA(firstSelectedServiceId);
                                            selectedService.setB(firstServiceId);
                                            selectedService.setC(monthNotes.getNotes().get(i).getA());
                                            writes++;
                                            transaction.update(draRefServices, "serviceLastId", firstServiceId,
                                                    "services", FieldValue.arrayUnion(oneService),
                                                    "selectedServiceLastId", firstSelectedServiceId, "selectedServices", FieldValue.arrayUnion(selectedService));
                                        }
                                        // The note's previous rows are matched in masterServices,
                                        // the snapshot read before this transaction, so only rows
                                        // that existed before are removed. The new rows carry
                                        // fresh ids and never equal a stored value, so this
                                        // removal cannot take them out.
                                        List<SelectedServiceMigrated> currentSelectedServices = new ArrayList<>();
                                        for (int i2 = 0; i2 < masterServices.getSelectedServices().size(); i2++) {
                                            if (masterServices.getSelectedServices().get(i2).getC() == noteId) {
                                                currentSelectedServices.add(masterServices.getSelectedServices().get(i2));
                                            }
                                        }
                                        if (currentSelectedServices.size() > 0) {
                                            writes++;
                                            transaction.update(draRefServices, "selectedServices", FieldValue.arrayRemove(currentSelectedServices.toArray()));
                                        }
                                    }
                                } else {
                                    // No services chosen: the note's old rows are only removed.
                                    if (masterServices != null) {
                                        List<SelectedServiceMigrated> currentSelectedServices = new ArrayList<>();
                                        for (int i2 = 0; i2 < masterServices.getSelectedServices().size(); i2++) {
                                            if (masterServices.getSelectedServices().get(i2).getC() == noteId) {
                                                currentSelectedServices.add(masterServices.getSelectedServices().get(i2));
                                            }
                                        }
                                        if (currentSelectedServices.size() > 0) {
                                            writes++;
                                            transaction.update(draRefServices, "selectedServices", FieldValue.arrayRemove(currentSelectedServices.toArray()));
                                        }
                                    }
                                }

                                // The note is replaced by removing the stored value and then
                                // adding the edited one. arrayRemove matches only an element equal
                                // in every field, so updatedNote must stay the object taken from
                                // the snapshot. When the time changed, correctedNote was already
                                // added above; arrayUnion skips a value already present, so no
                                // duplicate appears.
                                transaction.update(draRefMonthNotes, "notes", FieldValue.arrayRemove(updatedNote));
                                transaction.update(draRefMonthNotes, "notes", FieldValue.arrayUnion(correctedNote));



                                writes+=2;

                                // The note's master is notified of every transfer. The owner is
                                // notified separately further down, only as a third party.
                                if (!savedTime.equals(selectedTime)) {
                                    DocumentReference draRefNotification = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                            .collection("fcm").document();
                                    FirestoreSaloonNotification notification = new FirestoreSaloonNotification();
                                    notification.setId(draRefNotification.getId());
                                    notification.setSaloonId(mSaloonModel.getSaloon().getId());
                                    notification.setType("new_transfer_for_you");
                                    notification.setFcmToken(finalMasterFcmToken);
                                    notification.setAndroid(finalMasterIsAndroid);
                                    notification.setEditorName(mMasterModel.getName());
                                    notification.setClientName(clientName);
                                    notification.setTransferFromDate(date);
                                    notification.setTransferFromTime(savedTime);
                                    notification.setTransferToDate(date);
                                    notification.setTransferToTime(selectedTime);
                                    notification.setNoteServices(noteServices);
                                    transaction.set(draRefNotification, notification);
                                    writes++;

                                    // Skipped when the owner is the editor or holds the note, so
                                    // the owner never gets two transfer notices for one edit.
                                    if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster) {
                                        DocumentReference draRefNotification2 = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification2 = new FirestoreSaloonNotification();
                                        notification2.setId(draRefNotification2.getId());
                                        notification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification2.setType("new_transfer_in_master");
                                        notification2.setFcmToken(finalOwnerFcmToken);
                                        notification2.setAndroid(finalOwnerIsAndroid);
                                        notification2.setEditorName(mMasterModel.getName());
                                        notification2.setHolderName(masterName);
                                        notification2.setClientName(clientName);
                                        notification2.setTransferFromDate(date);
                                        notification2.setTransferFromTime(savedTime);
                                        notification2.setTransferToDate(date);
                                        notification2.setTransferToTime(selectedTime);
                                        notification2.setNoteServices(noteServices);
                                        transaction.set(draRefNotification2, notification2);
                                        writes++;
                                    }
                                }

                                // Income notices go to the owner only, and only when the amount
                                // changed. A change from zero counts as new income; a change from
                                // a positive amount counts as changed income. A negative
                                // savedIncome sends nothing, and nothing is sent when the owner
                                // made the edit.
                                if (savedIncome == 0 && savedIncome != income) {
                                    if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster) {
                                        // The amount is shown as the text from Utils.getCurrency,
                                        // a space, and the whole number.
                                        String saveIncome = Utils.getCurrency(currency, context) + " " + income;

                                        DocumentReference draRefNotification2 = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification2 = new FirestoreSaloonNotification();
                                        notification2.setId(draRefNotification2.getId());
                                        notification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification2.setType("new_income_in_master");
                                        notification2.setFcmToken(finalOwnerFcmToken);
                                        notification2.setAndroid(finalOwnerIsAndroid);
                                        notification2.setEditorName(mMasterModel.getName());
                                        notification2.setHolderName(masterName);
                                        notification2.setClientName(clientName);
                                        notification2.setNoteServices(noteServices);
                                        notification2.setNoteDate(date);
                                        notification2.setNoteTime(savedTime);
                                        notification2.setIncome(saveIncome);
                                        transaction.set(draRefNotification2, notification2);
                                        writes++;
                                    } else if (!finalOwnerIsEditor && finalOwnerIsSelectedMaster) {
                                        String saveIncome = Utils.getCurrency(currency, context) + " " + income;

                                        DocumentReference draRefNotification2 = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification2 = new FirestoreSaloonNotification();
                                        notification2.setId(draRefNotification2.getId());
                                        notification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification2.setType("new_income_for_you");
                                        notification2.setFcmToken(finalOwnerFcmToken);
                                        notification2.setAndroid(finalOwnerIsAndroid);
                                        notification2.setEditorName(mMasterModel.getName());
                                        notification2.setClientName(clientName);
                                        notification2.setNoteServices(noteServices);
                                        notification2.setNoteDate(date);
                                        notification2.setNoteTime(savedTime);
                                        notification2.setIncome(saveIncome);
                                        transaction.set(draRefNotification2, notification2);
                                        writes++;
                                    }
                                } else if (savedIncome > 0 && savedIncome != income) {
                                    if (!finalOwnerIsEditor && !finalOwnerIsSelectedMaster) {
                                        String from = Utils.getCurrency(currency, context) + " " + savedIncome;
                                        String to = Utils.getCurrency(currency, context) + " " + income;

                                        DocumentReference draRefNotification2 = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification2 = new FirestoreSaloonNotification();
                                        notification2.setId(draRefNotification2.getId());
                                        notification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification2.setType("changed_income_in_master");
                                        notification2.setFcmToken(finalOwnerFcmToken);
                                        notification2.setAndroid(finalOwnerIsAndroid);
                                        notification2.setEditorName(mMasterModel.getName());
                                        notification2.setHolderName(masterName);
                                        notification2.setClientName(clientName);
                                        notification2.setNoteServices(noteServices);
                                        notification2.setNoteDate(date);
                                        notification2.setNoteTime(savedTime);
                                        notification2.setIncomeFrom(from);
                                        notification2.setIncomeTo(to);
                                        transaction.set(draRefNotification2, notification2);
                                        writes++;
                                    } else if (!finalOwnerIsEditor && finalOwnerIsSelectedMaster) {
                                        String from = Utils.getCurrency(currency, context) + " " + savedIncome;
                                        String to = Utils.getCurrency(currency, context) + " " + income;

                                        DocumentReference draRefNotification2 = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                .collection("fcm").document();
                                        FirestoreSaloonNotification notification2 = new FirestoreSaloonNotification();
                                        notification2.setId(draRefNotification2.getId());
                                        notification2.setSaloonId(mSaloonModel.getSaloon().getId());
                                        notification2.setType("changed_income_for_you");
                                        notification2.setFcmToken(finalOwnerFcmToken);
                                        notification2.setAndroid(finalOwnerIsAndroid);
                                        notification2.setEditorName(mMasterModel.getName());
                                        notification2.setClientName(clientName);
                                        notification2.setNoteServices(noteServices);
                                        notification2.setNoteDate(date);
                                        notification2.setNoteTime(savedTime);
                                        notification2.setIncomeFrom(from);
                                        notification2.setIncomeTo(to);
                                        transaction.set(draRefNotification2, notification2);
                                        writes++;
                                    }
                                }

                            } else {
                                Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                noteChangeError = true;
                            }
                            Log.d("FS", "NOTE IS EXISTS");
                            // Set for both outcomes above, so noteIsExists only separates a
                            // missing note from a changed one. The success listener checks it
                            // before noteChangeError.
                            noteIsExists = true;
                        }
                    }
                }
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Runs whenever the function returned, including when nothing was written. The
                // flags set inside decide between closing the dialog and showing an alert.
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
                // The read and write counts are added to running totals kept in preferences, only
                // after a successful commit. A failed attempt leaves the totals unchanged.
                int reads2 = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + reads2).apply();
                int writes2 = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writes + writes2).apply();
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Nothing was committed; the dialog stays open so the save can be tried again.
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void startAlertNoSubscription() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_no_subscription_selected_master, null);
        // Integrate buttons
        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);
        builder.setView(dialogView);
        alertDialogNoSubscription = builder.create();
        Objects.requireNonNull(alertDialogNoSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoSubscription.show();

        // appCompatButtonOk listener
        appCompatButtonOk.setOnClickListener(view -> {
            // Taps closer than 200 ms to the previous accepted tap are ignored, so a double tap
            // runs the handler once.
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            // Only the alert closes; the note dialog stays open.
            alertDialogNoSubscription.dismiss();
        });
    }

    /**
     * Non-cancelable, so the user must press OK. OK closes the alert and the whole note dialog.
     * With deleteError false the layout's default description is kept.
     */
    private void showAlertNoteChangeError(boolean deleteError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_note_change_error, null);
        // Integrate buttons
        TextView textViewDescription = dialogView.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        // Check if delete error
        if (deleteError) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_description));
        }

        builder.setView(dialogView);
        alertDialogNoteChangeError = builder.create();
        Objects.requireNonNull(alertDialogNoteChangeError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteChangeError.show();

        // appCompatButtonOk listener
        appCompatButtonOk.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogNoteChangeError.dismiss();
            dismiss();
        });
    }

    /**
     * Same flow as the change error, but for a note that no longer exists; OK also closes the note
     * dialog.
     */
    private void showAlertNoteNotExistsError(boolean deleteError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_note_not_exists_error, null);
        // Integrate buttons
        TextView textViewDescription = dialogView.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        // Check if delete error
        if (deleteError) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_not_exists_description));
        }

        builder.setView(dialogView);
        alertDialogNoteNotExistsError = builder.create();
        Objects.requireNonNull(alertDialogNoteNotExistsError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteNotExistsError.show();

        // appCompatButtonOk listener
        appCompatButtonOk.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogNoteNotExistsError.dismiss();
            dismiss();
        });
    }

    private void startAlertDialogDeleteNote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        AppCompatButton appCompatButtonNo = dialogView.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = dialogView.findViewById(R.id.appCompatButtonYes);
        TextView textViewConfirmQuestion = dialogView.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_note));

        builder.setView(dialogView);
        alertDialogDeleteNote = builder.create();
        Objects.requireNonNull(alertDialogDeleteNote.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogDeleteNote.show();

        // appCompatButtonNo listener
        appCompatButtonNo.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogDeleteNote.dismiss();
        });

        // appCompatButtonYes listener
        appCompatButtonYes.setOnClickListener(view -> {
            // The confirming button uses a longer 250 ms guard than the other buttons.
            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();

            // Without network the confirm dialog stays open, so the user can retry after
            // reconnecting.
            if (Utils.isNetworkAvailable(context)) {
                alertDialogDeleteNote.dismiss();
                removeAppointment(true);
            } else {
                Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uploads the photo, then the thumbnail, then records both in Firestore. Each step starts only
     * from the previous step's completion listener.
     */
    private void uploadNotePhoto(Uri uri) {
        byte[] notePhoto = Utils.getByteArrayNotePhoto(context, uri, 70, 150000);
        byte[] noteThumbnail = Utils.getByteArrayNoteThumbnail(context, uri, 70, 360, 15000);

        // If either byte array is null, nothing is uploaded.
        if (notePhoto != null && noteThumbnail != null) { // Check if not bytes null
            // Photo and thumbnail share this random name under two folders. Extracting the paths
            // below and deleting them later both depend on that.
            final String photoFileName = UUID.randomUUID().toString();
            final StorageReference storageReferenceNotePhotoPath = storageReference.child("note-photo/" + photoFileName);

            // setup metadata
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("image/jpg")
                    .build();
            UploadTask uploadTask = storageReferenceNotePhotoPath.putBytes(notePhoto, metadata);
            showProgressBar();

            // Task<Uri> urlTask
            uploadTask.continueWithTask(task -> {
                if (!task.isSuccessful()) {
                    if (task.getException() != null) {
                        Log.d("FS", "e: " + task.getException().toString());
                    }
                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                }
                return storageReferenceNotePhotoPath.getDownloadUrl();
            }).addOnCompleteListener(task1 -> {
                hideProgressBar();
                if (task1.isSuccessful()) {
                    final Uri downloadUri = task1.getResult(); // photo
                    if (downloadUri != null) { // Check if not null
                        // Get full storage photo path
                        String photoPathE = downloadUri.toString();
                        // Cutting at the file name drops the host and the encoded folder. Example:
                        // ".../o/note-photo%2F<uuid>?alt=media&token=abc" gives
                        // "<uuid>?alt=media&token=abc".
                        int indexPhotoFileName = photoPathE.indexOf(photoFileName);
                        final String photoPath = photoPathE.substring(indexPhotoFileName);
                        Log.d("FS", "photoPath: " + photoPath);
                        // Get token
                        String prefix = "?alt=media&token=";
                        // The token is whatever follows the last prefix. In the example above that
                        // is "abc".
                        int prefixPosition = photoPath.lastIndexOf(prefix);
                        final String photoToken = photoPath.substring(prefixPosition + prefix.length());

                        // Upload thumbnail
                        final StorageReference storageReferenceThumbnailPath = storageReference.child("note-thumbnail/" + photoFileName);
                        StorageMetadata metadata1 = new StorageMetadata.Builder()
                                .setContentType("image/jpg")
                                .build();
                        UploadTask uploadTask1 = storageReferenceThumbnailPath.putBytes(noteThumbnail, metadata1);
                        showProgressBar();

                        // The thumbnail is uploaded only after the photo URL resolved. A failure
                        // from here on leaves the photo file already stored.
                        uploadTask1.continueWithTask(task11 -> {
                            if (!task11.isSuccessful()) {
                                Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                            }
                            return storageReferenceThumbnailPath.getDownloadUrl();
                        }).addOnCompleteListener(task12 -> {
                            hideProgressBar();
                            if (task12.isSuccessful()) {
                                final Uri downloadUri1 = task12.getResult(); // thumbnail
                                if (downloadUri1 != null) { // Check if not null
                                    // Get full storage thumbnail path
                                    String thumbnailPathE = downloadUri1.toString();
                                    int indexThumbnailFileName = thumbnailPathE.indexOf(photoFileName);
                                    final String thumbnailPath = thumbnailPathE.substring(indexThumbnailFileName);
                                    Log.d("FS", "thumbnailPath: " + thumbnailPath);
                                    // Get token
                                    String prefix1 = "?alt=media&token=";
                                    int prefixPosition1 = thumbnailPath.lastIndexOf(prefix1);
                                    final String thumbnailToken = thumbnailPath.substring(prefixPosition1 + prefix1.length());
                                    showLoading();

                                    DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(masterId).collection("database").document("photos");
                                    // Firestore may run this function more than once on
                                    // contention. Reading lastId inside it keeps ids unique; the
                                    // counters are bumped once, on success, when it wrote.
                                    firebaseFirestore.runTransaction((Transaction.Function<Boolean>) transaction -> {
                                        DocumentSnapshot documentSnapshotPhotos = transaction.get(documentReferencePhotos);
                                        // If the photos document is missing, nothing is written,
                                        // yet the transaction still succeeds and updatePhotos
                                        // becomes true.
                                        PhotosMigrated photosMigrated = documentSnapshotPhotos.toObject(PhotosMigrated.class);
                                        // Check if real doc not null
                                        if (photosMigrated != null) {
                                            // Increase id
                                            int newId = photosMigrated.getLastId() + 1;
                                            // logic added new note photo
                                            PhotoMigrated newNotePhoto = new PhotoMigrated();
                                            // The new record links to this note through noteId and
                                            // keeps the shared file name plus both tokens.
                                            newNotePhoto.setA(newId);
                                            newNotePhoto.setB(noteId);
                                            newNotePhoto.setC(photoFileName);
                                            newNotePhoto.setD(photoToken);
                                            newNotePhoto.setE(thumbnailToken);

                                            // lastId and the array entry are written together, so
                                            // an id is never used without its record.
                                            transaction.update(documentReferencePhotos, "lastId", newId, "photos", FieldValue.arrayUnion(newNotePhoto));
                                            return true;
                                        }
                                        // Success
                                        return null;
                                    }).addOnSuccessListener(updated -> {
                                        Log.d("FS", "Transaction success!");
                                        if (Boolean.TRUE.equals(updated)) {
                                            // +1 READ
                                            int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + 1).apply();
                                            // +1 WRITE
                                            int writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writes + 1).apply();
                                        }
                                        hideLoading();
                                        updatePhotos = true;
                                    }).addOnFailureListener(e -> {
                                        Log.d("FS", "Transaction failure.", e);
                                        hideLoading();
                                        // When the record cannot be saved, both uploaded files are
                                        // removed so storage does not keep unreferenced images.
                                        deletePhotoFromStorage(photoPath, thumbnailPath);
                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                    });
                                } else { // If downloadUri1 is null
                                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else { // If downloadUri is null
                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    }
                } else { // If download photo path not successful;
                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                }
            });
        } else { // If bytes null
            Toast.makeText(context, getString(R.string.toast_open_photo_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expects "name?query" strings as built in uploadNotePhoto. Example:
     * "<uuid>?alt=media&token=abc" becomes "<uuid>". A string without "?" makes substring throw.
     */
    private void deletePhotoFromStorage(String photoPath, String thumbnailPath) {
        // delete photo
        String photoName = photoPath.substring(0, photoPath.lastIndexOf("?"));
        // Delete results are only logged. A failed delete is not retried or reported to the user.
        storageReference.child("note-photo/" + photoName).delete().addOnSuccessListener(aVoid -> Log.d("FS", "delete Photo onSuccess")).addOnFailureListener(e -> Log.d("FS", "delete Photo onFailure: " + e.getMessage()));
        // delete thumbnail
        String thumbnailName = thumbnailPath.substring(0, thumbnailPath.lastIndexOf("?"));
        storageReference.child("note-thumbnail/" + thumbnailName).delete().addOnSuccessListener(aVoid -> Log.d("FS", "delete Thumbnail onSuccess")).addOnFailureListener(e -> Log.d("FS", "delete Thumbnail onFailure: " + e.getMessage()));
    }

    private void changeNotePhoto(Uri uri) {

        byte[] arrayNotePhoto = Utils.getByteArrayNotePhoto(context, uri, 70, 150000);
        byte[] arrayThumbnail = Utils.getByteArrayNoteThumbnail(context, uri, 70, 360, 15000);

        // Either array being null ends the change before anything is uploaded or the progress bar
        // is shown.
        if (arrayNotePhoto == null || arrayThumbnail == null) {
            Toast.makeText(context, getString(R.string.toast_open_photo_error), Toast.LENGTH_LONG).show();
            return;
        }

        // Photo and thumbnail share one random name under different folders. The later
        // indexOf(fileName) calls depend on that shared name.
        String fileName = UUID.randomUUID().toString();
        final StorageReference storageReferenceNotePhotoPath = storageReference.child("note-photo/" + fileName);
        UploadTask uploadTask = storageReferenceNotePhotoPath.putBytes(arrayNotePhoto, new StorageMetadata.Builder().setContentType("image/jpg").build());
        showProgressBar();
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    if (task.getException() != null) {
                        Log.d("FS", "e: " + task.getException().toString());
                    }
                    hideProgressBar();
                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                }
                return storageReferenceNotePhotoPath.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();
                    if (downloadUri != null) {

                        String uriString = downloadUri.toString();
                        // The download URL holds the object name, so cutting at fileName keeps the
                        // UUID plus its query. For example,
                        // ".../note-photo%2Fabc?alt=media&token=xyz" becomes
                        // "abc?alt=media&token=xyz". This works only because fileName is a UUID
                        // that appears once in the URL.
                        final String photoPath = uriString.substring(uriString.indexOf(fileName));
                        Log.d("FS", "photoPath: " + photoPath);
                        // 17 is the length of "?alt=media&token=", so the token is everything
                        // after that marker. In the example above that gives "xyz".
                        final String photoToken = photoPath.substring(photoPath.lastIndexOf("?alt=media&token=") + 17);

                        final StorageReference storageReferenceNoteThumbnailPath = storageReference.child("note-thumbnail/" + fileName);
                        StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpg").build();
                        storageReferenceNoteThumbnailPath.putBytes(arrayThumbnail, metadata).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (!task.isSuccessful()) {
                                    hideProgressBar();
                                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                }
                                return storageReferenceNoteThumbnailPath.getDownloadUrl();
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                // Hidden before any branch, so every outcome of the thumbnail step
                                // clears the bar.
                                hideProgressBar();
                                if (task.isSuccessful()) {
                                    Uri downloadUri = task.getResult();
                                    if (downloadUri != null) {

                                        String uriString = downloadUri.toString();
                                        final String thumbnailPath = uriString.substring(uriString.indexOf(fileName));
                                        Log.d("FS", "thumbnailPath: " + thumbnailPath);

                                        final String thumbnailToken = thumbnailPath.substring(thumbnailPath.lastIndexOf("?alt=media&token=") + 17);

                                        // Reset before the transaction because the flag is set
                                        // only inside apply. A transaction that finds no matching
                                        // entry still succeeds, and this flag is how onSuccess
                                        // tells that case apart.
                                        photoIsExists = false;
                                        showLoading();
                                        final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(masterId).collection("database").document("photos");
                                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                            @Nullable
                                            @Override
                                            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                PhotosMigrated photos = transaction.get(documentReferencePhotos).toObject(PhotosMigrated.class);

                                                if (photos != null) {
                                                    // The loop does not break, so every entry whose getA
                                                    // equals photoIdToChange is replaced.
                                                    for (int i = 0; i < photos.getPhotos().size(); i++) {
                                                        if (photos.getPhotos().get(i).getA() == photoIdToChange) {
                                                            PhotoMigrated arrayUnionPhoto = photos.getPhotos().get(i);
                                                            PhotoMigrated photo = new PhotoMigrated();
                                                            photo.setA(photos.getPhotos().get(i).getA());
                                                            photo.setB(photos.getPhotos().get(i).getB());
                                                            photo.setC(fileName);
                                                            photo.setD(photoToken);
                                                            photo.setE(thumbnailToken);
                                                            // arrayRemove matches whole elements, so the entry
                                                            // read inside this transaction is removed exactly as
                                                            // stored. A copy is then added back with getA and
                                                            // getB kept and C, D and E replaced. Remove must
                                                            // come before union, and the new element ends up at
                                                            // the end of the array.
                                                            transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(arrayUnionPhoto));
                                                            transaction.update(documentReferencePhotos, "photos", FieldValue.arrayUnion(photo));
                                                            photoIsExists = true;
                                                        }
                                                    }
                                                }
                                                return null;
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Log.d("FS", "Transaction success!");
                                                hideLoading();
                                                if (photoIsExists) {
                                                    // Firestore may run the function more than once,
                                                    // so the one read and two writes are counted here.
                                                    int update = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", update += 1).apply();
                                                    int update1 = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", update1 += 2).apply();
                                                    updatePhotos = true;
                                                    // The old files are handed to deletePhotoFromStorage
                                                    // only after the document already points at the new
                                                    // ones. Until then the old entry still refers to
                                                    // them.
                                                    deletePhotoFromStorage(oldPhotoPath, oldThumbnailPath);
                                                } else {
                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.d("FS", "Transaction failure.", e);
                                                hideLoading();
                                                // The document was not changed, so it still refers
                                                // to the old files. The paths of the files just
                                                // uploaded are passed on instead.
                                                deletePhotoFromStorage(photoPath, thumbnailPath);
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void startAlertDeletePhoto(final int photoId, final String photoPath, final String thumbnailPath, final int position) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View viewAlertConfirm = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        AppCompatButton appCompatButtonNo = viewAlertConfirm.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = viewAlertConfirm.findViewById(R.id.appCompatButtonYes);
        TextView textViewConfirmQuestion = viewAlertConfirm.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_photo));
        alertDialogBuilder.setView(viewAlertConfirm);
        alertDialogDeletePhoto = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogDeletePhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogDeletePhoto.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A 200 ms guard against double taps. timeButtonClick is shared by both buttons,
                // so a tap on either blocks the other for that time.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogDeletePhoto.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                showLoading();
                // photoPath carries its query string, so it is cut at the last "?" to get the
                // object name: "abc?alt=media&token=xyz" gives "abc". The path must contain "?",
                // or substring gets -1 and throws.
                String deletePath = photoPath.substring(0, photoPath.lastIndexOf("?"));
                StorageReference storageReferenceNotePhotoPath = storageReference.child("note-photo/" + deletePath);
                // The steps run in order: photo file, then thumbnail file, then the document
                // entry. A failure stops the later steps. So if the thumbnail delete fails, the
                // photo file is already gone while the entry remains.
                storageReferenceNotePhotoPath.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        String deleteThumbnailPath = thumbnailPath.substring(0, thumbnailPath.lastIndexOf("?"));
                        StorageReference storageReferenceNoteThumbnailPath = storageReference.child("note-thumbnail/" + deleteThumbnailPath);
                        storageReferenceNoteThumbnailPath.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                // Reset before the transaction and set only when an entry with
                                // getA equal to photoId is found. onSuccess reads it afterwards.
                                photoIsExists = false;

                                final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(masterId).collection("database").document("photos");
                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                    @Nullable
                                    @Override
                                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                        PhotosMigrated photos = transaction.get(documentReferencePhotos).toObject(PhotosMigrated.class);

                                        if (photos != null) {
                                            for (int i = 0; i < photos.getPhotos().size(); i++) {
                                                // Matching entries are removed by full equality with
                                                // the stored element.
                                                if (photos.getPhotos().get(i).getA() == photoId) {
                                                    PhotoMigrated arrayUnionPhoto = photos.getPhotos().get(i);
                                                    transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(arrayUnionPhoto));
                                                    photoIsExists = true;
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d("FS", "Transaction success!");
                                        hideLoading();
                                        if (photoIsExists) {
                                            int update = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", update += 1).apply();
                                            int update1 = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", update1 += 1).apply();
                                            updatePhotos = true;
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d("FS", "Transaction failure.", e);
                                        hideLoading();
                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                hideLoading();
                                Log.d("FS", "delete Thumbnail onFailure: " + e.getMessage());
                                Toast.makeText(context, getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        hideLoading();
                        Log.d("FS", "delete Photo onFailure: " + e.getMessage());
                        Toast.makeText(context, getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                    }
                });
                // Dismissed at once without waiting for the deletes. From here progress is shown
                // by the loading circle alone.
                alertDialogDeletePhoto.dismiss();
            }
        });
    }

    private void resetAddServices() {
        // The full services list goes back into the adapter and the picker is hidden, so the next
        // opening starts from an unfiltered list.
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.GONE);
    }

    private void showLoadingClients() {
        // Shown only after 300 ms, so quick loads do not flash the bar. Each call makes a new
        // Handler, and hideLoadingClients cancels only the latest one's pending show.
        handlerProgressBar = new Handler();
        handlerProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    private void hideLoadingClients() {
        if (handlerProgressBar != null) {
            handlerProgressBar.removeCallbacksAndMessages(null);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        // Same 300 ms delay as the progress bar. If hideLoading runs first, the dialog is never
        // shown.
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    private void hideLoading() {
        if (handlerCircleLoading != null) {
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        // Checked here because hideLoading can be reached before the dialog is created.
        if (alertDialogProgressCircle != null) {
            alertDialogProgressCircle.dismiss();
        }
    }

    private void showProgressBar() {
        handlerProgressBarLoading = new Handler();
        handlerProgressBarLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBarLoading.setVisibility(View.VISIBLE);
                textViewAddPhoto.setVisibility(View.INVISIBLE);
            }
        }, 0);
    }

    private void hideProgressBar() {
        progressBarLoading.setVisibility(View.INVISIBLE);
        textViewAddPhoto.setVisibility(View.VISIBLE);
        // Removing pending callbacks after setting visibility stops a still-queued show from
        // making the bar visible again.
        if (handlerProgressBarLoading != null) {
            handlerProgressBarLoading.removeCallbacksAndMessages(null);
        }
    }

}

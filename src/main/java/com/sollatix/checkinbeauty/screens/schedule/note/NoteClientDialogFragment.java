package com.sollatix.checkinbeauty.screens.schedule.note;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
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
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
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
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreAppointment;
import com.sollatix.checkinbeauty.firestore.FirestoreCancellationClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.firestore.FirestoreClientNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreClientReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.firestore.FirestoreReminderNote;
import com.sollatix.checkinbeauty.firestore.FirestoreSaloonNotification;
import com.sollatix.checkinbeauty.firestore.FirestoreTransferClientNotification;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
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
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.Comment;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonAppointment;
import com.sollatix.checkinbeauty.models.SaloonClient;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.models.SpinnerClientGroup;
import com.sollatix.checkinbeauty.screens.clients.appointments.AppointmentAdapter;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.screens.clients.groups.SpinnerClientGroupAdapter;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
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
import com.yalantis.ucrop.UCrop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A dialog fragment whose state lives in the fields below. Most fields start at a fixed default,
 * so code that reads one before it is assigned sees that default instead of failing.
 *
 * Dialog for viewing and editing one client note: start time, selected services and their total
 * duration, comment, photos, finance figures and reminders. Migrated masters save through
 * updateNote; others save through SQLiteHelper. For non-migrated masters, a changed time is also
 * mirrored to the Firestore month document, the client's appointments and the client reminder
 * collections. The calling screen learns about changes through flags set on the shared ReloadModel
 * before dismiss().
 *
 * Dialog that shows one client note. Data comes from the migrated shared models when the database
 * has been migrated, otherwise from SQLite.
 *
 * Dialog for a schedule note that has a client attached. startAlertRemoveClient() asks for
 * confirmation and then detaches the client, locally and, depending on the master's state, in
 * Firestore.
 *
 * Dialog for a client note. It covers deleting the note's stored photos, choosing a personal event
 * colour, picking or creating services with a summed duration, and opening an SMS reminder.
 *
 * Note dialog for one client: sends appointment reminders through messengers and uploads note
 * photos to Firebase Storage, recording each in Firestore or SQLite.
 *
 * Dialog for a client note. The code shown replaces a note photo by uploading a new photo and
 * thumbnail, then pointing the stored record at them, in Firestore or SQLite depending on the
 * master.
 *
 * Dialog for one client note. It shows the client's comment history from SQLite, migrated notes or
 * saloon notes, and can hand the note over to transfer mode through the shared reload model.
 *
 * Holds the client mini card and its child dialogs: appointments history, comment and photo. The
 * debounce timestamp and read counter are shared across all of them.
 *
 * Dialog fragment that shows a client's appointment history across the saloon's masters. It reuses
 * cached notes, services and photos and loads only what is missing from Firestore.
 *
 * Dialog for a client's note. It builds a reminder listing the client's upcoming appointments and
 * opens it in the chosen messenger. It shows the note's photos in a pager. It keeps the master's
 * "masters-reminders" document for the note's date in step with the note's time.
 *
 * Dialog for editing a client note. savedTime is the time stored on the note, and selectedTime is
 * the time being saved in its place.
 */
public class NoteClientDialogFragment extends DialogFragment {

    private ConstraintLayout constraintLayoutClientPhotoBackground, constraintLayoutClientPhoto, constraintLayoutDialog, constraintLayoutClient;
    private View view;
    private Context context;
    private AlertDialog alertDialogAppointmentsMini, alertDialogAppointmentsMiniSaloon, alertDialogClientContacts, alertDialogClientMini, alertDialogClientMiniSaloon,
            alertDialogClientNameCommentGroup, alertDialogCreateService, alertDialogDeletePhoto, alertDialogPersonalEvent, alertDialogPhoto, alertDialogComment, alertDialogAddServices,
            alertDialogNoteChangeError, alertDialogTransferNote, alertDialogDeleteNote, alertDialogCommentHistory, alertDialogAddFinance, alertDialogAnyRemind,
            alertDialogCommentSaloon, alertDialogConfirmRemoveClient, alertDialogAuthRequired, alertDialogNoOwnSubscription, alertDialogNoteNotExistsError;
    /**
     * This one field uses the AppCompat AlertDialog while the fields above use the platform class.
     * The two types are not interchangeable, so a dialog built with one builder cannot be stored
     * in a field of the other type.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    /**
     * The handler is kept as a field so that the success and failure callbacks can cancel a
     * pending progress show.
     */
    private Handler handlerProgressBar, handlerProgressBarLoading, handlerCircleLoading;
    private ProgressBar progressBar, progressBarLoading;
    private RecyclerView recyclerViewPhoto, recyclerViewServices, recyclerViewSelectedServices;
    private TextView textViewClientName, textViewClientGroup, textViewClientComment, textViewTime, textViewTimeError, textViewDate, textViewMasterName, textViewAddPhoto,
            textViewPersonalEvent, textViewIncome, textViewTips, textViewExpenses, textViewServiceTime, textViewServiceDescription;
    private ImageFilterView imageFilterViewClientPhoto, imageFilterViewClientOnline, imageFilterViewOnline, imageFilterViewTransferNote, imageFilterViewDeleteNote, imageFilterViewCommentHistory,
            imageFilterViewRemindSMS, imageFilterViewRemindWhatsApp, imageFilterViewAddService, imageFilterViewRemindAny, imageFilterViewRemoveClient;
    private AppCompatButton appCompatButtonOk;
    private AppCompatEditText appCompatEditTextNoteComment, appCompatEditTextService;
    private LinearLayoutCompat linearLayoutCompatMasterClient, linearLayoutCompatFinance, linearLayoutCompatServiceTime;
    private SelectedServiceAdapter selectedServiceAdapter;
    private NotePhotoAdapter notePhotoAdapter;
    private AddServicesAdapter addServicesAdapter, addServicesAdapterEditText;
    private CommentAdapter commentAdapter;
    private SaloonCommentAdapter saloonCommentAdapter;
    private PersonalEventColorAdapter personalEventColorAdapter;
    private Note note;
    /**
     * positionToChange starts at -1 because that can never be a list index. Any value of 0 or more
     * would look like a real position.
     *
     * -1 means no photo replacement is pending. The change handler sets it together with
     * photoIdToChange and the old paths just before opening the picker.
     *
     * 0 means no personal event. Otherwise it holds the colour index plus one, so tapping colour 2
     * stores 3.
     *
     * A position of -1 means no adapter row has been picked for replacement yet.
     *
     * Together with timestamp, this identifies the note in the remote month-notes array and in the
     * client appointment entries.
     *
     * These values persist between openings of the dialog, so reopening it shows the last
     * confirmed figures.
     *
     * Firestore reads for the current query, which are added to the persisted total in
     * sp_master_last_stat_reads.
     *
     * Client whose history is shown; passed with the master id to
     * MigratedHelper.getSaloonAppointmentsHistory.
     *
     * Firestore document reads counted for the current load step before they are added to the
     * stored total.
     */
    private int noteId = 0, clientId = 0, income = 0, tips = 0, expenses = 0, personalEvent = 0, startPickerHours = 10, startPickerMinutes = 0, startPickerServiceHours = 0, startPickerServiceMinutes = 0, positionToChange = -1, photoIdToChange = 0,
            storagePhotoCount = 0, selectedClientGroupId = 1, reads = 0, writes = 0, savedIncome = 0;
    /**
     * True until the first non-null UserModel arrives, so setNote() runs once on load.
     *
     * noteError marks a note that could not be loaded. setReloadModel set to true skips the ad
     * flag on dismiss.
     *
     * Decides whether the legacy path must update Firestore before touching SQLite, or may update
     * SQLite alone.
     *
     * Set only after a successful removal has pushed a ReloadModel to sharedReload.
     *
     * This is a field rather than a local because the anonymous listeners assign it, and Java only
     * lets inner classes capture effectively final locals.
     *
     * While true, changeMasterReminder does nothing at all.
     */
    private boolean savedOnlineState = false, timeError = false, createNewService = false, setReloadModel = false, clientChanged = false, serviceAdded = false, setNote = true, updatePhotos = false, photoIsExists = false, noteChangeError = false, noteIsExists = false,
            clientDeleted = false, noteError = false;
    /**
     * The lists start empty rather than null. Sizing or iterating them before any data arrives
     * therefore gives an empty result instead of an exception.
     *
     * selectedServicesIds holds each id at most once. selectedServices is the list shown by
     * selectedServiceAdapter, and removals use its positions.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>(), services = new ArrayList<>();
    private List<Comment> comments = new ArrayList<>();
    private List<SaloonComment> saloonComments = new ArrayList<>();
    /**
     * The strings default to "" rather than null, so calling length, equals or isEmpty on them
     * before assignment does not throw. currency and serviceTime carry real defaults instead.
     *
     * On save, selectedTime is compared with savedTime. Only a difference leads to the conflict
     * check, the online move or the cancellation path.
     *
     * "00:00" means no duration and is turned into an empty string when saving.
     *
     * Copied into the replacement note, the appointment and the cancellation. It must equal the
     * stored value, or arrayRemove will not match.
     *
     * An empty value means there is no Firestore client id. The online legacy path refuses to run
     * in that case.
     *
     * Document id of the month document under masters/{id}/notes that holds this note.
     *
     * The currency code is passed to the services adapter. It stays "USD" unless reassigned.
     *
     * The duration is held as "HH:MM". "00:00" means no time set.
     *
     * A length of zero means the note has no linked client. All client documents, cancellations
     * and client appointment entries are then skipped.
     *
     * This is the id of the month-notes document under the master that holds this note.
     *
     * The currency passed to the appointments adapter when history rows are formatted.
     *
     * Passed to AppointmentAdapter to format prices.
     *
     * Currency passed to SaloonAppointmentAdapter; "USD" unless changed elsewhere.
     *
     * Paired with noteId to rebuild the exact FirestoreReminderNote that removeMasterReminder
     * searches for. Firestore array-contains matches a whole element, so this must equal the
     * stored time character for character.
     */
    private String date = "", clientName = "", savedTime = "", selectedTime = "", noteDateRemindSMS = "", noteDateRemindWhatsApp = "", phoneNumberRemind = "", oldPhotoPath = "", oldThumbnailPath = "",
            navigatedFrom = "", clientFirestoreId = "", monthYear = "", masterFirestoreId = "", currency = "USD", serviceTime = "00:00";
    private List<NoteMigrated> notesMigrated = new ArrayList<>();
    private ClientsModel mClientsModel;
    private NotesModel mNotesModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private MasterModel mMasterModel;
    private SaloonModel mSaloonModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private ReloadModel mReloadModel;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesAnimateDialogs, sharedPreferencesSMSRemindersTemplate, sharedPreferencesWhatsAppRemindersTemplate,
            sharedPreferencesOnline, sharedPreferencesFinance;
    private SharedReload sharedReload;
    private SharedUser sharedUser;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SQLiteDatabase sqLiteDatabase;
    private FirebaseStorage firebaseStorage;
    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;
    /**
     * These are long, not int, so they can hold millisecond values that overflow an int.
     *
     * One debounce timestamp is shared by every click handler. A tap on any control within 200–250
     * ms of the last accepted tap on any other control is ignored, not only repeat taps on the
     * same one.
     *
     * Shared by both confirm buttons, so a tap on Yes within 250 ms of a tap on No (or the
     * reverse) is ignored too.
     *
     * timestamp and noteId together identify the note. Firestore entries are matched on both
     * fields, never on noteId alone.
     *
     * This is shared by every button in this fragment. A tap within 200 ms of any earlier accepted
     * tap is ignored.
     *
     * Time of the last accepted reminder click. All four icons share it, so a tap on any icon
     * blocks taps on the others for 200 ms.
     *
     * One click timestamp serves every button here, so a tap on any button blocks taps on the
     * others for the next 200 ms.
     *
     * Shared by every click handler here, so a tap on any of them blocks the others for 200 ms.
     *
     * This is the last accepted click time, in elapsedRealtime milliseconds. Both confirmation
     * buttons use it as a shared debounce.
     *
     * This holds the elapsed-realtime of the last accepted tap. It is shared by every button in
     * this fragment's dialogs for debouncing.
     *
     * Time of the last accepted tap, from SystemClock.elapsedRealtime(). It starts at 0 so the
     * first tap is accepted.
     *
     * One value is shared by all six messenger buttons. A tap on any button within 200 ms of a
     * previous tap on any other button is ignored.
     *
     * One timestamp is shared by every OK button, so a tap on any of them blocks taps on all of
     * them for the next 200 ms.
     */
    private long timeButtonClick = 0, timestamp = 0;

    // Taps outside the dialog do not close it
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The Dialog comes from the superclass, which builds it with this fragment's theme and
        // wires its cancel and dismiss callbacks back to the fragment. Building a Dialog directly
        // here would skip that wiring.
        Dialog dialog = super.onCreateDialog(bundle);
        // This only blocks cancelling by touches outside the dialog. Cancelling with the back
        // button is controlled by setCancelable, which is left unchanged.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertCommentHistory();
            }
        });

        imageFilterViewRemindWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // The SMS reminder has no loading or subscription check, unlike the WhatsApp and
                // generic reminders.
                sendSMSRemind();
            }
        });

        imageFilterViewRemindAny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (!noteError)
                    startAlertDialogDeleteNote();
            }
        });

        imageFilterViewTransferNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (!noteError)
                    startAlertDialogTransferNote();
            }
        });

        linearLayoutCompatFinance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogAddFinance();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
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
                                                    }, Utils.QUERY_LOADING_DELAY);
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
                                                                // a note without a linked client has no client document to update
                                                                if (clientFirestoreId.length() > 0) {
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
                                                                // removed, not replaced. A client with a cloud id gets
                                                                // a cancellation notice carrying the old time.
                                                                FirestoreMonthNotes firestoreMonthNotes = transaction.get(documentReferenceMonthNotes).toObject(FirestoreMonthNotes.class);
                                                                if (firestoreMonthNotes != null) {
                                                                    List<FirestoreNote> firestoreNoteList = firestoreMonthNotes.getNotes();
                                                                    for (int i = 0; i < firestoreNoteList.size(); i++) {
                                                                        if (firestoreNoteList.get(i).getTimestamp() == timestamp && firestoreNoteList.get(i).getNoteId() == noteId) {
                                                                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(firestoreNoteList.get(i)));
                                                                        }
                                                                    }
                                                                    // a note without a linked client has no client document to update
                                                                    if (clientFirestoreId.length() > 0) {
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

    @Override
    public void onResume() {
        super.onResume();
        // A dialog window does not fill the screen width by default, so it is widened here. Both
        // the dialog and its window must exist at this point.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Ads are re-enabled on dismiss only when the dialog did not ask for a data reload;
        // mReloadModel must be set by then.
        if (!setReloadModel) { // Если обновление данных не требуется
            mReloadModel.setShowAds(true); // Отображение рекламы
            sharedReload.setReloadModel(mReloadModel);
        }
    }

    @SuppressWarnings("unchecked")
    private void setNote() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            noteId = bundle.getInt("noteId");
            navigatedFrom = bundle.getString("navigatedFrom");
            savedOnlineState = bundle.getBoolean("onlineState");
            monthYear = bundle.getString("monthYear");
            masterFirestoreId = bundle.getString("masterFirestoreId");
            // Opened from photo storage or appointment history, the dialog only shows the note.
            // Transfer, delete, client removal, service time, personal event and online controls
            // are hidden.
            if (navigatedFrom.equals("StorageNotePhotoFragment") || navigatedFrom.equals("AppointmentsHistoryFragment")) {
                imageFilterViewTransferNote.setVisibility(View.GONE);
                imageFilterViewDeleteNote.setVisibility(View.GONE);
                imageFilterViewRemoveClient.setVisibility(View.GONE);
                linearLayoutCompatServiceTime.setVisibility(View.GONE);
                textViewPersonalEvent.setVisibility(View.GONE);
                imageFilterViewOnline.setVisibility(View.GONE);
            }
            if (mMasterModel.isDbMigrated()) { // Если база данных перенесена
                // Every migrated model is needed to build the note. If any is still null, the
                // dialog shows an error, hides OK, restarts the listeners and stops here without
                // filling the views.
                if (mNotesModel.getMonthNotesMigrated() == null || mClientsModel.getClientsMigrated() == null
                        || mServicesModel.getServicesMigrated() == null || mPhotosModel.getPhotosMigrated() == null) {
                    noteError = true;
                    textViewDate.setText(context.getString(R.string.note_data_error));
                    appCompatButtonOk.setVisibility(View.GONE);
                    ((MainActivity) requireActivity()).startMigratedListeners();
                    return;
                }
                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();
                // If several months share the id, the last match wins. If none matches,
                // notesMigrated keeps its previous list.
                for (int i = 0; i < monthNotesMigrated.size(); i++) { // Перебираем месяцы с заметками
                    if (monthNotesMigrated.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesMigrated.get(i).getNotes();
                    }
                }
                // A saloon id plus a non-empty masterFirestoreId means the note belongs to a
                // client of another master in the saloon. It is built from the saloon entity model
                // instead of the master's own clients.
                if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0
                        && masterFirestoreId.length() > 0) { // Если у мастера есть помещение и он в нем работает
                    // Fewer client entries than saloon masters means some masters' clients have
                    // not been loaded yet. Only those masters are queried, then the note is built
                    // once they arrive.
                    if (mSaloonMastersEntityModel.getClients().size() < mSaloonMastersModel.getSaloonMasters().size()) { // Если требуется добавить новых мастеров
                        List<String> masterIds = new ArrayList<>();
                        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) { // Перебираем локальные данные мастеров
                            boolean master = false;
                            for (int j = 0; j < mSaloonMastersEntityModel.getClients().size(); j++) { // Перебираем локальные данные клиентов
                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getClients().get(j).getMasterId())) {
                                    master = true; // Если этот мастер уже заносился в локальную модель
                                }
                            }
                            if (!master) { // Если требуется добавить мастера
                                masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                            }
                        }
                        showLoadingClients();
                        // The read counter starts at 1 for the query itself. One more is added per
                        // returned document, including documents skipped below. For example, 3
                        // documents add 4 to the stored total.
                        reads = 1;
                        firebaseFirestore.collectionGroup("database").whereIn("masterId", masterIds)
                                .whereEqualTo("type", "clients").get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            if (!task.getResult().isEmpty()) {
                                                List<SaloonMasterClients> clients = new ArrayList<>();
                                                int i = 0;
                                                for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                    ClientsMigrated clientsMigrated = documentSnapshot.toObject(ClientsMigrated.class);
                                                    // Documents without a master id, clients or groups
                                                    // are left out of the entity model but still counted
                                                    // in i.
                                                    if (clientsMigrated.getMasterId() != null && clientsMigrated.getClients() != null
                                                            && clientsMigrated.getGroups() != null) {
                                                        String masterName = "";
                                                        for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(clientsMigrated.getMasterId())) {
                                                                // If several saloon masters share an id, the last
                                                                // match wins. If none matches, the name stays empty.
                                                                masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                            }
                                                        }
                                                        clients.add(new SaloonMasterClients(clientsMigrated.getMasterId(), masterName,
                                                                clientsMigrated.getClients(), clientsMigrated.getGroups()));
                                                    }
                                                    i += 1;
                                                }
                                                // New masters are appended to the existing entries
                                                // and published through the shared entity. The next
                                                // opening then takes the synchronous branch for
                                                // them.
                                                List<SaloonMasterClients> clientsModel = mSaloonMastersEntityModel.getClients(); // Получаем список мастеров из локальной модели
                                                clientsModel.addAll(clients); // Заносим в список мастеров всех мастеров
                                                mSaloonMastersEntityModel.setClients(clientsModel); // Заносим в сущность список мастеров
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                                note = MigratedHelper.getNoteClientAnotherMaster(noteId, mNotesModel.getMonthNotesMigrated(), monthYear,
                                                        mSaloonMastersEntityModel.getClients(), mServicesModel.getServicesMigrated().getServices(),
                                                        mServicesModel.getServicesMigrated().getSelectedServices(), mPhotosModel.getPhotosMigrated().getPhotos());
                                                showNote(note);
                                                hideLoadingClients();
                                                // i counts every document in the result, not only
                                                // those added to clients. The sum is added to the
                                                // running total in sp_master_last_stat_reads.
                                                reads += i;
                                                int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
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
                    } else { // Если мастера все есть в локальной модели
                        note = MigratedHelper.getNoteClientAnotherMaster(noteId, mNotesModel.getMonthNotesMigrated(), monthYear,
                                mSaloonMastersEntityModel.getClients(), mServicesModel.getServicesMigrated().getServices(),
                                mServicesModel.getServicesMigrated().getSelectedServices(), mPhotosModel.getPhotosMigrated().getPhotos());
                        showNote(note);
                    }
                } else { // Заметка с клиентом самого мастера
                    note = MigratedHelper.getNoteClient(noteId, mNotesModel.getMonthNotesMigrated(), monthYear,
                            mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups(),
                            mServicesModel.getServicesMigrated().getServices(), mServicesModel.getServicesMigrated().getSelectedServices(),
                            mPhotosModel.getPhotosMigrated().getPhotos(), context);
                    showNote(note);
                }
            } else {
                note = SQLiteHelper.getInstance(context).getNote(noteId);
                showNote(note);
            }
        } else {
            // Without arguments there is no note id, so the dialog shows a date error and hides
            // OK.
            noteError = true;
            textViewDate.setText(context.getString(R.string.date_error));
            appCompatButtonOk.setVisibility(View.GONE);
        }
    }

    private void showNote(Note note) {
        // Заносим данные заметки в представления
        if (savedOnlineState) {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
        } else {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
        }
        timestamp = note.getTimestamp();
        date = note.getDate();
        String textViewText = Utils.getDateFromTimestamp(timestamp);
        textViewDate.setText(textViewText);
        savedTime = note.getTime();
        selectedTime = note.getTime();
        if (note.getTime() != null) { // Если время не null
            if (note.getTime().length() == 0) { // Если строка с данными времени заметки пустая, присваиваем по умолчанию
                savedTime = "00:00";
                selectedTime = "00:00";
            }
            // Time is expected as "HH:mm": characters 0-2 are hours and 3-5 are minutes. For
            // example, "09:45" gives 9 * 60 + 45 = 585 minutes, so the picker starts at 9 hours
            // and 45 minutes.
            int timeStartPicker = (Integer.parseInt(selectedTime.substring(0, 2)) * 60 + Integer.parseInt(selectedTime.substring(3, 5)));
            startPickerHours = timeStartPicker / 60;
            startPickerMinutes = timeStartPicker % 60;
            textViewTime.setText(selectedTime);
        } else {
            savedTime = "00:00";
            selectedTime = "00:00";
            int timeStartPicker = (Integer.parseInt("00:00".substring(0, 2)) * 60 + Integer.parseInt(selectedTime.substring(3, 5)));
            startPickerHours = timeStartPicker / 60;
            startPickerMinutes = timeStartPicker % 60;
            textViewTime.setText(selectedTime);
            appCompatButtonOk.setVisibility(View.INVISIBLE);
            Toast.makeText(context, context.getString(R.string.toast_error_note_time), Toast.LENGTH_LONG).show();
        }
        // Заносим данные клиента
        setClient(note.getClient());
        // Заносим данные услуг
        if (note.getServices() != null) { // Если список услуг не null
            // An empty service list leaves selectedServices as it was. It is initially empty, so
            // the ids below come out empty too.
            if (note.getServices().size() > 0) { // Если в списке услуг что то есть
                selectedServices.clear();
                selectedServices = note.getServices();
                // Сортировка списка выбранных услуг
                selectedServices.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service helper1, Service helper2) {
                        return ((helper1.getName()).compareToIgnoreCase(helper2.getName()));
                    }
                });
                selectedServiceAdapter.setServices(selectedServices); // Список выбранных услуг для заметки
            }
        } else {
            // Without a service list the note cannot be saved, so OK is made invisible.
            appCompatButtonOk.setVisibility(View.INVISIBLE);
            Toast.makeText(context, context.getString(R.string.toast_error_services), Toast.LENGTH_LONG).show();
        }
        selectedServicesIds.clear();
        for (int i = 0; i < selectedServices.size(); i++) { // Перебираем список услуг заметки
            selectedServicesIds.add(selectedServices.get(i).getId());
        }
        // Время услуги
        serviceTime = note.getServiceTime();
        if (serviceTime != null) { // Если время не null
            if (serviceTime.length() == 0) { // Если строка с данными времени услуги пустая, присваиваем по умолчанию
                serviceTime = "00:00";
            }
        } else {
            serviceTime = "00:00";
        }
        // Service duration uses the same "HH:mm" layout. For example, "01:30" gives 90 minutes,
        // which is 1 hour and 30 minutes on the picker.
        int timeStartPicker = (Integer.parseInt(serviceTime.substring(0, 2)) * 60 + Integer.parseInt(serviceTime.substring(3, 5)));
        startPickerServiceHours = timeStartPicker / 60;
        startPickerServiceMinutes = timeStartPicker % 60;
        textViewServiceTime.setText(serviceTime);
        // Заносим данные списка всех услуг
        if (mMasterModel.isDbMigrated()) { // Если база данных перенесена
            services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
            // Сортировка списка услуг
            services.sort(new Comparator<Service>() {
                @Override
                public int compare(Service helper1, Service helper2) {
                    return ((helper1.getName()).compareToIgnoreCase(helper2.getName()));
                }
            });
            // addServicesAdapter is filled only in the migrated case and only if it already
            // exists.
            if (addServicesAdapter != null) {
                addServicesAdapter.setServices(services);
            }
        } else {
            services = SQLiteHelper.getInstance(context).getServiceList();
        }
        // Сортировка списка услуг
        services.sort(new Comparator<Service>() {
            @Override
            public int compare(Service helper1, Service helper2) {
                return ((helper1.getName()).compareToIgnoreCase(helper2.getName()));
            }
        });
        addServicesAdapterEditText.setServices(services);
        // Комментарий
        String editTextComment = note.getComment();
        appCompatEditTextNoteComment.setText(editTextComment);
        // Фотографии
        if (!mMasterModel.isLoading()) {
            textViewAddPhoto.setVisibility(View.VISIBLE);
            progressBarLoading.setVisibility(View.INVISIBLE);
            notePhotoAdapter.clearPhotos();
            if (note.getPhotos() != null) { // Если список фотографий не null
                if (note.getPhotos().size() > 0) {
                    // Сортировка списка фотографий
                    note.getPhotos().sort(new Comparator<Photo>() {
                        @Override
                        public int compare(Photo helper1, Photo helper2) {
                            // Photos are ordered by id, highest first.
                            return Integer.compare(helper2.getId(), helper1.getId());
                        }
                    });
                }
                notePhotoAdapter.setPhotos(note.getPhotos());
            }
        } else {
            progressBarLoading.setVisibility(View.VISIBLE);
            textViewAddPhoto.setVisibility(View.INVISIBLE);
        }
        if (mMasterModel.isDbMigrated()) { // Если база данных перенесена
            // If the migrated photo list is null, storagePhotoCount keeps its previous value,
            // which starts at 0.
            if (mPhotosModel.getPhotosMigrated().getPhotos() != null) {
                storagePhotoCount = mPhotosModel.getPhotosMigrated().getPhotos().size();
            }
        } else {
            storagePhotoCount = SQLiteHelper.getInstance(context).getStoragePhotoCount();
        }
        // Доход, чаевые, расходы, событие
        savedIncome = note.getIncome();
        income = note.getIncome();
        // Amounts are shown as the currency symbol for currency, then the amount in thousands
        // format.
        String incomeString = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(income);
        textViewIncome.setText(incomeString);
        tips = note.getTips();
        String tipsString = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(tips);
        textViewTips.setText(tipsString);
        expenses = note.getExpenses();
        String expensesString = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(expenses);
        textViewExpenses.setText(expensesString);
        personalEvent = note.getPersonalEvent();
        // A personalEvent of 0 means none and is drawn in the unchecked color. Values from 1
        // upward pick a color by index personalEvent - 1.
        if (personalEvent > 0) {
            textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
        } else {
            textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
        }
        // Формат даты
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
     * Fills the client header from the client argument. clientId comes from the note's client, and
     * every other field comes from the argument. When the note has no client, noteError is set
     * instead and the OK button is hidden.
     */
    private void setClient(Client client) {
        if (note.getClient() != null) {
            clientId = note.getClient().getId();
            clientDeleted = client.isDeleted();
            // A deleted client's name gets the localized deleted marker and a space in front.
            clientName = clientDeleted ? context.getString(R.string.client_deleted) + " " + client.getName() : client.getName();


            textViewClientName.setText(clientName);
            textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
            textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
            constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));

            // An empty comment uses GONE, so the comment row takes no layout space.
            if (client.getComment().length() > 0) {
                textViewClientComment.setVisibility(View.VISIBLE);
                textViewClientComment.setText(client.getComment());
            } else {
                textViewClientComment.setVisibility(View.GONE);
            }

            clientFirestoreId = client.getFirestoreId();

            // Show the owning master's name when the client belongs to another master
            if (mMasterModel.isDbMigrated() && client.getMasterId().length() > 0 && !client.getMasterId().equals(mMasterModel.getId())) {
                linearLayoutCompatMasterClient.setVisibility(View.VISIBLE);
                textViewMasterName.setText(client.getMasterName());
            }

            // A non-empty Firestore id means an online client. The badge is shown at once, and the
            // photo arrives later from the asynchronous lookup.
            if (client.getFirestoreId().length() > 0) {
                imageFilterViewClientOnline.setVisibility(View.VISIBLE);
                getFirestoreClient(clientFirestoreId, client);
            } else {
                // With an empty thumbnail path, the photo view is left as it is.
                if (client.getThumbnailPath().length() > 0) {
                    Picasso.get()
                            .load("https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_BUCKET/o/personal-client-thumbnail%2F" + client.getThumbnailPath())
                            .into(imageFilterViewClientPhoto);
                }
                imageFilterViewClientOnline.setVisibility(View.GONE);
            }

            // phoneNumberRemind is never null, because a missing number becomes an empty string.
            if (client.getPhoneNumber() != null) {
                phoneNumberRemind = client.getPhoneNumber();
            } else {
                phoneNumberRemind = "";
            }

        } else {
            noteError = true;
            // INVISIBLE keeps the button's space, so the layout does not shift when the note has
            // no client.
            appCompatButtonOk.setVisibility(View.INVISIBLE);
            textViewClientName.setText(context.getString(R.string.client_error));
        }
    }


    // Loads the online client's thumbnail, falling back to the personal thumbnail
    private void getFirestoreClient(String firestoreId, Client client) {
        // Play services Task listeners run on the main thread by default, so the Toasts and
        // Picasso calls below touch views on that thread.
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
                                // A non-empty token builds a Storage download URL. For example, id
                                // 42 with token abc gives
                                // "...client-thumbnail%2F42?alt=media&token=abc", where %2F is the
                                // encoded slash in the object name. With no token, the personal
                                // thumbnail is used. If both are empty, no image is loaded.
                                if (token.length() > 0) {
                                    String thumbnailPath = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_BUCKET/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + token;
                                    Log.d("FS", "thumbnailPath: " + thumbnailPath);
                                    Picasso.get()
                                            .load(thumbnailPath)
                                            .into(imageFilterViewClientPhoto);
                                } else if (client.getThumbnailPath().length() > 0) {
                                    Picasso.get()
                                            .load("https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_BUCKET/o/personal-client-thumbnail%2F" + client.getThumbnailPath())
                                            .into(imageFilterViewClientPhoto);
                                }
                            } else {
                                // toObject returning null shows the same toast as a failed
                                // request. A document that does not exist gets its own toast.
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
                    public void onFailure(Exception e) {
                        Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                        Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                    }
                });
    }


    /**
     * Hides the keyboard, drops focus from both edit fields and hides the services list.
     */
    private void clearFocusEditText() {
        Utils.hideKeyboard(context, view);
        appCompatEditTextNoteComment.clearFocus();
        appCompatEditTextService.clearFocus();
        recyclerViewServices.setVisibility(View.GONE);
    }

    /**
     * Shows the confirm dialog. On Yes, the path depends on the master model: migrated masters go
     * through removeAppointment(false). Legacy masters that are online with a saved online note
     * update Firestore first and then SQLite. All others update SQLite first and then, if
     * authenticated, Firestore in the background.
     */
    private void startAlertRemoveClient() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The root is null because the AlertDialog owns the view once setView is called.
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewQuestion.setText(context.getString(R.string.dialog_confirm_question_remove_client));

        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);

        builder.setView(view);
        alertDialogConfirmRemoveClient = builder.create();
        // Lets the layout's own background show. requireNonNull throws if the dialog has no
        // window.
        Objects.requireNonNull(alertDialogConfirmRemoveClient.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmRemoveClient.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ignore rapid repeated clicks
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogConfirmRemoveClient.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore rapid repeated clicks
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Checked before every branch, so a removal that would only touch SQLite is also
                // blocked while offline.
                boolean connected = Utils.isNetworkAvailable(context);
                if (!connected) {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet),
                            Toast.LENGTH_LONG).show();
                } else {
                    // With no master model the tap does nothing at all: no toast and the dialog
                    // stays open.
                    if (mMasterModel != null) {
                        if (!mMasterModel.isLoading()) {
                            if (mMasterModel.isDbMigrated()) {

                                // Migrated masters need an active subscription of type 2. Everyone
                                // else is sent to the subscription prompt.
                                if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                    alertDialogConfirmRemoveClient.dismiss();
                                    // The confirm dialog is dismissed before
                                    // removeAppointment(false) starts, so a failure there no
                                    // longer shows it.
                                    removeAppointment(false);

                                } else {
                                    startAlertNoSubscription();
                                }

                            } else {
                                // Legacy data path. It goes online only when every one of these
                                // holds, including a non-empty master id.
                                if (mMasterModel.isOnline() && mMasterModel.isSubsActive()
                                        && mMasterModel.getSubsType() == 2
                                        && mMasterModel.getId().length() > 0) {

                                    if (savedOnlineState) {
                                        // Without a Firestore client id the remote records cannot
                                        // be found. The user gets the update error and nothing
                                        // changes.
                                        if (clientFirestoreId.length() > 0) {

                                            // The spinner appears only if the transaction takes
                                            // longer than 300 ms. Both result callbacks cancel the
                                            // pending show.
                                            handlerCircleLoading = new Handler();
                                            handlerCircleLoading.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    alertDialogProgressCircle.show();
                                                }
                                            }, Utils.QUERY_LOADING_DELAY);

                                            final DocumentReference documentReferenceMonthNotes =
                                                    firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                                            .collection("notes").document(monthYear);

                                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                @Override
                                                public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                    // Firestore may rerun apply() on contention. The
                                                    // body therefore only reads and writes through the
                                                    // transaction and keeps no other side effects.
                                                    DocumentSnapshot snapshot = transaction.get(documentReferenceMonthNotes);
                                                    FirestoreMonthNotes firestoreMonthNotes = snapshot.toObject(FirestoreMonthNotes.class);

                                                    // A missing month document gives null. No writes
                                                    // happen, but the transaction still succeeds and the
                                                    // success path runs.
                                                    if (firestoreMonthNotes != null) {
                                                        List<FirestoreNote> firestoreNoteList = firestoreMonthNotes.getNotes();

                                                        // There is no break, so every entry with the same
                                                        // timestamp and noteId is replaced.
                                                        for (int i = 0; i < firestoreNoteList.size(); i++) {
                                                            if (firestoreNoteList.get(i).getTimestamp() == timestamp &&
                                                                    firestoreNoteList.get(i).getNoteId() == noteId) {

                                                                // The replacement keeps only noteId, time and
                                                                // timestamp and clears clientId. Any other field the
                                                                // stored note had is not carried over.
                                                                FirestoreNote firestoreNote = new FirestoreNote();
                                                                firestoreNote.setNoteId(noteId);
                                                                firestoreNote.setClientId("");
                                                                firestoreNote.setTime(savedTime);
                                                                firestoreNote.setTimestamp(timestamp);

                                                                // arrayRemove matches the whole element, so the
                                                                // element read from the snapshot is removed, not a
                                                                // rebuilt one. The union then adds the client-less
                                                                // copy.
                                                                transaction.update(documentReferenceMonthNotes, "notes",
                                                                        FieldValue.arrayRemove(firestoreNoteList.get(i)));
                                                                transaction.update(documentReferenceMonthNotes, "notes",
                                                                        FieldValue.arrayUnion(firestoreNote));
                                                            }
                                                        }
                                                    }

                                                    return null;
                                                }
                                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void unused) {
                                                    Log.d("FS", "Transaction success!");

                                                    // Stops a still-pending delayed show so the spinner
                                                    // cannot pop up after completion.
                                                    if (handlerCircleLoading != null) {
                                                        handlerCircleLoading.removeCallbacksAndMessages(null);
                                                    }
                                                    if (alertDialogProgressCircle != null) {
                                                        alertDialogProgressCircle.dismiss();
                                                    }

                                                    // These client-side writes run outside the
                                                    // transaction, after it has committed. Their results
                                                    // are ignored, so a failure here leaves the note
                                                    // already detached in the month document.
                                                    DocumentReference docRef = firebaseFirestore.collection("clients")
                                                            .document(clientFirestoreId);

                                                    FirestoreAppointment appointment = new FirestoreAppointment();
                                                    appointment.setMasterId(mMasterModel.getId());
                                                    appointment.setNoteId(noteId);
                                                    appointment.setTimestamp(timestamp);
                                                    appointment.setTime(savedTime);

                                                    // The entry is removed only if masterId, noteId,
                                                    // timestamp and time all equal the stored
                                                    // appointment exactly.
                                                    docRef.update("appointments", FieldValue.arrayRemove(appointment))
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                }
                                                            });

                                                    // document() with no argument creates a new random
                                                    // id locally, before anything is written.
                                                    DocumentReference docRef2 = firebaseFirestore.collection("clients")
                                                            .document(clientFirestoreId)
                                                            .collection("cancellations").document();

                                                    FirestoreCancellationClientNotification notification1 =
                                                            new FirestoreCancellationClientNotification();

                                                    // The generated id is also stored inside the
                                                    // notification, so the document carries its own id.
                                                    notification1.setId(docRef2.getId());
                                                    notification1.setMasterName(mMasterModel.getName());
                                                    notification1.setTime(savedTime);
                                                    // Stored as a string here, while the note and the
                                                    // appointment store the timestamp as a number.
                                                    notification1.setTimestamp(String.valueOf(timestamp));

                                                    docRef2.set(notification1)
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                }
                                                            });

                                                    // limit(1) means at most one matching reminder is
                                                    // deleted from this collection, even if several
                                                    // match.
                                                    firebaseFirestore.collection("clients-reminders-2")
                                                            .whereEqualTo("noteId", noteId)
                                                            .whereEqualTo("clientId", clientFirestoreId)
                                                            .limit(1)
                                                            .get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task5) {
                                                                    if (task5.isSuccessful()) {
                                                                        if (!task5.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document5 : task5.getResult()) {
                                                                                FirestoreClientReminder reminder =
                                                                                        document5.toObject(FirestoreClientReminder.class);
                                                                                // The document is addressed by the reminder's own id
                                                                                // field, not by the snapshot id. Reminders without
                                                                                // that field are skipped.
                                                                                if (reminder.getId() != null) {

                                                                                    DocumentReference doc =
                                                                                            firebaseFirestore.collection("clients-reminders-2")
                                                                                                    .document(reminder.getId());

                                                                                    doc.delete()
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
                                                                            Log.d("FS", "queryClientReminder2 onComplete " +
                                                                                    "task result is empty");
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "queryClientReminder2 onComplete " +
                                                                                "task not successful");
                                                                    }
                                                                }
                                                            });

                                                    // Same lookup and delete as above, for the second
                                                    // reminder collection.
                                                    firebaseFirestore.collection("clients-reminders-26")
                                                            .whereEqualTo("noteId", noteId)
                                                            .whereEqualTo("clientId", clientFirestoreId)
                                                            .limit(1)
                                                            .get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task6) {
                                                                    if (task6.isSuccessful()) {
                                                                        if (!task6.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document6 : task6.getResult()) {
                                                                                FirestoreClientReminder reminder =
                                                                                        document6.toObject(FirestoreClientReminder.class);
                                                                                if (reminder.getId() != null) {

                                                                                    DocumentReference doc =
                                                                                            firebaseFirestore.collection("clients-reminders-26")
                                                                                                    .document(reminder.getId());

                                                                                    doc.delete()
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
                                                                            Log.d("FS", "queryClientReminder26 onComplete " +
                                                                                    "task result is empty");
                                                                        }
                                                                    } else {
                                                                        Log.d("FS", "queryClientReminder26 onComplete " +
                                                                                "task not successful");
                                                                    }
                                                                }
                                                            });

                                                    // In this path it runs before the SQLite result is
                                                    // known, so it runs even if the local update then
                                                    // fails.
                                                    removeMasterReminder();

                                                    // SQLite changes only after the remote transaction
                                                    // has succeeded. Because of this order, the local
                                                    // note keeps its client if Firestore fails.
                                                    boolean updated = SQLiteHelper.getInstance(context).removeClientFromNote(sqLiteDatabase,
                                                            noteId, personalEvent);
                                                    // On failure the Firestore side has already been
                                                    // changed and the dialog stays open with an error.
                                                    if (updated) {
                                                        alertDialogConfirmRemoveClient.dismiss();

                                                        mReloadModel.setMonthNotes(true);
                                                        mReloadModel.setShowAds(true);
                                                        sharedReload.setReloadModel(mReloadModel);
                                                        setReloadModel = true;
                                                        // Done before dismiss(), while the fragment is still
                                                        // attached.
                                                        deletePhoto();
                                                        dismiss();

                                                    } else {
                                                        Toast.makeText(context, context.getString(R.string.toast_error_update_note),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                // Nothing local was changed, so the note still shows
                                                // the client and the user may retry.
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
                                                    Toast.makeText(context, context.getString(R.string.toast_error_update_note),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });

                                        } else {
                                            Toast.makeText(context, context.getString(R.string.toast_error_update_note),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // The note was not saved online, so only SQLite is updated
                                        // and no Firestore record is touched.
                                        boolean updated = SQLiteHelper.getInstance(context).removeClientFromNote(sqLiteDatabase,
                                                noteId, personalEvent);
                                        if (updated) {
                                            // Here the master reminder is removed only after the
                                            // local update succeeded.
                                            removeMasterReminder();

                                            alertDialogConfirmRemoveClient.dismiss();

                                            mReloadModel.setMonthNotes(true);
                                            mReloadModel.setShowAds(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            deletePhoto();
                                            dismiss();

                                        } else {
                                            Toast.makeText(context, context.getString(R.string.toast_error_update_note),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }

                                } else {
                                    // Offline or not subscribed: SQLite goes first and the UI
                                    // finishes right away, without waiting for any remote result.
                                    boolean updated = SQLiteHelper.getInstance(context).removeClientFromNote(sqLiteDatabase,
                                            noteId, personalEvent);
                                    if (updated) {

                                        // Remote cleanup is attempted only for an authenticated
                                        // master with subscription type 2 and a non-empty id.
                                        if (mMasterModel.isAuth()) {
                                            if (mMasterModel.getSubsType() == 2
                                                    && mMasterModel.getId().length() > 0) {

                                                final DocumentReference documentReferenceMonthNotes =
                                                        firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                                                .collection("notes").document(monthYear);

                                                // The result of this transaction is not awaited. The
                                                // dialog is dismissed by the code after this block.
                                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                    @Override
                                                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                        DocumentSnapshot snapshot = transaction.get(documentReferenceMonthNotes);
                                                        FirestoreMonthNotes firestoreMonthNotes = snapshot.toObject(FirestoreMonthNotes.class);

                                                        // All remote writes sit inside this check. If the
                                                        // month document is missing, the appointment is not
                                                        // removed and no cancellation is written.
                                                        if (firestoreMonthNotes != null) {
                                                            List<FirestoreNote> firestoreNoteList = firestoreMonthNotes.getNotes();

                                                            for (int i = 0; i < firestoreNoteList.size(); i++) {
                                                                if (firestoreNoteList.get(i).getTimestamp() == timestamp &&
                                                                        firestoreNoteList.get(i).getNoteId() == noteId) {

                                                                    // In this path the note entry is removed entirely
                                                                    // instead of being replaced by a client-less copy.
                                                                    transaction.update(documentReferenceMonthNotes, "notes",
                                                                            FieldValue.arrayRemove(firestoreNoteList.get(i)));
                                                                }
                                                            }

                                                            // a note without a linked client has no client document to update
                                                            if (clientFirestoreId.length() > 0) {
                                                                DocumentReference docRef = firebaseFirestore.collection("clients")
                                                                        .document(clientFirestoreId);

                                                                FirestoreAppointment appointment = new FirestoreAppointment();
                                                                appointment.setMasterId(mMasterModel.getId());
                                                                appointment.setNoteId(noteId);
                                                                appointment.setTimestamp(timestamp);
                                                                appointment.setTime(savedTime);

                                                                // Written in the same transaction as the note
                                                                // removal, so the two commit or fail together.
                                                                transaction.update(docRef, "appointments",
                                                                        FieldValue.arrayRemove(appointment));

                                                                DocumentReference docRef2 = firebaseFirestore.collection("clients")
                                                                        .document(clientFirestoreId)
                                                                        .collection("cancellations").document();

                                                                FirestoreCancellationClientNotification notification1 =
                                                                        new FirestoreCancellationClientNotification();

                                                                notification1.setId(docRef2.getId());
                                                                notification1.setMasterName(mMasterModel.getName());
                                                                notification1.setTime(savedTime);
                                                                notification1.setTimestamp(String.valueOf(timestamp));

                                                                // Creates the cancellation with the pre-generated id
                                                                // as part of the same atomic commit.
                                                                transaction.set(docRef2, notification1);
                                                            }
                                                        }

                                                        return null;
                                                    }
                                                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void unused) {
                                                        Log.d("FS", "Transaction success!");

                                                        // Reminder cleanup follows only a committed
                                                        // transaction, and it runs after the local state has
                                                        // already been cleared.
                                                        firebaseFirestore.collection("clients-reminders-2")
                                                                .whereEqualTo("noteId", noteId)
                                                                .whereEqualTo("clientId", clientFirestoreId)
                                                                .limit(1)
                                                                .get()
                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task3) {
                                                                        if (task3.isSuccessful()) {
                                                                            if (!task3.getResult().isEmpty()) {
                                                                                for (QueryDocumentSnapshot document3 : task3.getResult()) {
                                                                                    FirestoreClientReminder reminder =
                                                                                            document3.toObject(FirestoreClientReminder.class);
                                                                                    if (reminder.getId() != null) {

                                                                                        DocumentReference doc =
                                                                                                firebaseFirestore.collection("clients-reminders-2")
                                                                                                        .document(reminder.getId());

                                                                                        doc.delete()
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
                                                                                Log.d("FS", "queryClientReminder2 onComplete " +
                                                                                        "task result is empty");
                                                                            }
                                                                        } else {
                                                                            Log.d("FS", "queryClientReminder2 onComplete " +
                                                                                    "task not successful");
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
                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task4) {
                                                                        if (task4.isSuccessful()) {
                                                                            if (!task4.getResult().isEmpty()) {
                                                                                for (QueryDocumentSnapshot document4 : task4.getResult()) {
                                                                                    FirestoreClientReminder reminder =
                                                                                            document4.toObject(FirestoreClientReminder.class);
                                                                                    if (reminder.getId() != null) {

                                                                                        DocumentReference doc =
                                                                                                firebaseFirestore.collection("clients-reminders-26")
                                                                                                        .document(reminder.getId());

                                                                                        doc.delete()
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
                                                                                Log.d("FS", "queryClientReminder26 onComplete " +
                                                                                        "task result is empty");
                                                                            }
                                                                        } else {
                                                                            Log.d("FS", "queryClientReminder26 onComplete " +
                                                                                    "task not successful");
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    // Only logged. SQLite has already dropped the
                                                    // client, so local and remote data can differ after
                                                    // this.
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        Log.d("FS", "Transaction onFailure");
                                                    }
                                                });
                                            }
                                        }

                                        // Runs right away, without waiting for the background
                                        // transaction to finish.
                                        removeMasterReminder();

                                        alertDialogConfirmRemoveClient.dismiss();

                                        mReloadModel.setMonthNotes(true);
                                        mReloadModel.setShowAds(true);
                                        sharedReload.setReloadModel(mReloadModel);
                                        setReloadModel = true;
                                        deletePhoto();
                                        dismiss();

                                    } else {
                                        Toast.makeText(context, context.getString(R.string.toast_error_update_note),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // While the profile is still loading the removal is refused, so it is
                            // not acting on a partly loaded model.
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    // Photo
    private void deletePhoto() {
        // This runs only for a signed-in master whose note has at least one photo.
        if (mMasterModel.isAuth() && note.getPhotos() != null && note.getPhotos().size() > 0) {
            List<Photo> photoList = note.getPhotos();
            for (int i = 0; i < photoList.size(); i++) {
                // Each photo path must contain "?". Only the part before the last one is kept, so
                // "a/b.jpg?x=1" becomes "a/b.jpg". With no "?", lastIndexOf returns -1 and
                // substring throws.
                String photoPath = photoList
                        .get(i).getPhotoPath()
                        .substring(0, photoList
                                .get(i).getPhotoPath()
                                .lastIndexOf("?"));

                // Deletion runs in the background and failures are only logged. The photo and
                // thumbnail deletes do not depend on each other, and the note's photo list is left
                // unchanged.
                storageReference.child("note-photo/" + photoPath)
                        .delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                Log.d("FS", "deletePhoto onSuccess");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d("FS", "deletePhoto onFailure: " + e.getMessage());
                            }
                        });

                String thumbnailPath = photoList
                        .get(i).getThumbnailPath()
                        .substring(0, photoList
                                .get(i).getThumbnailPath()
                                .lastIndexOf("?"));

                storageReference.child("note-thumbnail/" + thumbnailPath)
                        .delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                Log.d("FS", "deleteThumbnail onSuccess");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d("FS", "deleteThumbnail onFailure: " + e.getMessage());
                            }
                        });
            }
        }
    }

    private void startAlertDialogPersonalEvent() {
        AlertDialog.Builder builderPersonalEvent = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);

        RecyclerView recyclerViewColors = view.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancel = view.findViewById(R.id.textViewCancelChoose);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewColors.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);

        // This flexbox manager replaces the linear one set above, wrapping the colours into
        // centred rows.
        recyclerViewColors.setLayoutManager(flexboxLayoutManager);
        recyclerViewColors.setNestedScrollingEnabled(false);
        List<Integer> appColorList = Utils.getAppColorList();
        personalEventColorAdapter = new PersonalEventColorAdapter(appColorList);
        personalEventColorAdapter.setColors(appColorList);
        // The stored value is 1-based, so one is subtracted to get the adapter position.
        if (personalEvent > 0) {
            personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        }
        recyclerViewColors.setAdapter(personalEventColorAdapter);

        builderPersonalEvent.setView(view);
        alertDialogPersonalEvent = builderPersonalEvent.create();
        // getWindow() is non-null once create() has returned. The transparent background lets the
        // layout's own drawable show.
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(new PersonalEventColorAdapter.OnPersonalEventColorClickListener() {
            @Override
            public void onPersonalEventColorClick(int pos) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                personalEvent = pos + 1;
                personalEventColorAdapter.setSelectedColor(pos);
            }
        });

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Cancel clears the choice but keeps the dialog open. The label colour changes
                // only on OK.
                personalEvent = 0;
                personalEventColorAdapter.setSelectedColor(-1);
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogPersonalEvent.dismiss();
                // The label colour is updated only when the dialog is confirmed, so closing it any
                // other way leaves the old colour.
                if (personalEvent > 0) {
                    textViewPersonalEvent.setTextColor(ContextCompat
                            .getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat
                            .getColor(context, R.color.switchThumbUnchecked));
                }
            }
        });
    }

    private void startAlertDialogAddServices() {
        AlertDialog.Builder builderAddServices = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_add_services, null);

        TextView textViewCreateService = view.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServicesList = view.findViewById(R.id.recyclerViewServices);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewServicesList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        for (Service service : services) service.setSelected(selectedServicesIds.contains(service.getId()));
        addServicesAdapter = new AddServicesAdapter(services, currency, false);
        recyclerViewServicesList.setAdapter(addServicesAdapter);

        builderAddServices.setView(view);
        alertDialogAddServices = builderAddServices.create();
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddServices.show();

        List<Integer> untickedServicesIds = new ArrayList<>();
        addServicesAdapter.setOnServiceClickListener(new AddServicesAdapter.OnServiceClickListener() {
            @Override
            public void onServiceClick(int position, boolean isSelected) {
                // The selected flag lives on the shared Service objects; each opening ticks the
                // services already chosen.
                services.get(position).setSelected(!isSelected);
                if (isSelected) untickedServicesIds.add(services.get(position).getId());
                else untickedServicesIds.remove((Integer) services.get(position).getId());
                addServicesAdapter.updateService(position);
            }
        });

        textViewCreateService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogCreateService();
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Ticked ids are added without duplicates, and ids of services unticked in this
                // dialog are removed from selectedServicesIds.
                selectedServicesIds.removeAll(untickedServicesIds);
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).isSelected()) {
                        if (!selectedServicesIds.contains(services.get(i).getId())) {
                            selectedServicesIds.add(services.get(i).getId());
                        }
                    }
                }
                // With no ids, the selected list is emptied and hidden. On the migrated path with
                // no services model, selectedServices keeps its previous contents.
                if (selectedServicesIds.size() > 0) {
                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated()) {
                            if (mServicesModel != null) {
                                selectedServices = MigratedHelper.getSelectedServices(
                                        selectedServicesIds,
                                        mServicesModel.getServicesMigrated().getServices()
                                );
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

                // вычисляем время для услуг
                if (mMasterModel != null && mMasterModel.isSubsActive()) {
                    int hourMinuteService;
                    int hours;
                    int minutes;
                    int sumTimeMinutes = 0;
                    for (int i = 0; i < selectedServices.size(); i++) {
                        if (selectedServices.get(i).getTime().length() > 0 &&
                                !selectedServices.get(i).getTime().equals("00:00")) {
                            // Each time is read as "HH:MM": characters 0-1 are hours and 3-4 are
                            // minutes. "01:30" and "00:45" give 90 + 45 = 135 minutes, which is
                            // shown as "02:15".
                            hourMinuteService = Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60
                                    + Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                            sumTimeMinutes += hourMinuteService;
                        }
                    }

                    // A zero sum leaves serviceTime and the picker start values as they were.
                    if (sumTimeMinutes > 0) {
                        // The sum is capped at 1439 minutes, which is "23:59", so the result fits
                        // a single day and the hour picker.
                        if (sumTimeMinutes > 1439) {
                            sumTimeMinutes = 1439;
                        }
                        hours = sumTimeMinutes / 60;
                        minutes = sumTimeMinutes % 60;
                        serviceTime = String.format("%02d", hours)
                                + ":" + String.format("%02d", minutes);
                        // The picker starts from the computed duration.
                        startPickerServiceHours = hours;
                        startPickerServiceMinutes = minutes;
                        textViewServiceTime.setText(serviceTime);
                    }
                }

                alertDialogAddServices.dismiss();
            }
        });
    }

    private void startAlertDialogCreateService() {
        AlertDialog.Builder builderCreateService = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_create_service, null);

        AppCompatEditText appCompatEditTextServiceName = view.findViewById(R.id.appCompatEditTextServiceName);
        AppCompatEditText appCompatEditTextPrice = view.findViewById(R.id.appCompatEditTextPrice);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        builderCreateService.setView(view);
        alertDialogCreateService = builderCreateService.create();
        Objects.requireNonNull(alertDialogCreateService.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCreateService.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appCompatEditTextServiceName.getText() != null && appCompatEditTextPrice.getText() != null) {
                    // The name is trimmed and single quotes are removed before it is stored on
                    // either path.
                    String serviceName = appCompatEditTextServiceName.getText()
                            .toString()
                            .trim()
                            .replace("'", "");
                    int servicePrice;
                    if (appCompatEditTextPrice.getText().toString().length() > 0) {
                        // Apostrophes are removed, and then the rest must parse as an int. Any
                        // other character makes parseInt throw NumberFormatException.
                        servicePrice = Integer.parseInt(appCompatEditTextPrice.getText()
                                .toString()
                                .replace("'", "")
                        );
                    } else {
                        servicePrice = 0;
                    }

                    // This local shadows the serviceTime field, so a service created here always
                    // has an empty time.
                    String serviceTime = "";

                    // An empty name just closes the dialog and creates nothing.
                    if (serviceName.length() > 0) {
                        // With no master model, nothing is created and the dialog stays open.
                        if (mMasterModel != null) {
                            if (mMasterModel.isDbMigrated()) {
                                // transaction
                                showLoading();
                                final DocumentReference documentReference = firebaseFirestore
                                        .collection("masters")
                                        .document(mMasterModel.getId())
                                        .collection("database")
                                        .document("services");
                                // The anonymous Transaction.Function needs an effectively final
                                // copy of the price.
                                int finalServicePrice = servicePrice;
                                firebaseFirestore
                                        .runTransaction(new Transaction.Function<Boolean>() {
                                            @Override
                                            public Boolean apply(Transaction transaction) throws FirebaseFirestoreException {
                                                // Firestore may run this function more than once if
                                                // the services document changes while the
                                                // transaction is in flight, so everything inside
                                                // repeats on each attempt. The SharedPreferences
                                                // counters are bumped in onSuccess instead.
                                                DocumentSnapshot documentSnapshot = transaction.get(documentReference);

                                                ServicesMigrated servicesMigrated = documentSnapshot
                                                        .toObject(ServicesMigrated.class);
                                                // If the document is missing or cannot be mapped,
                                                // nothing is written, yet the transaction still
                                                // succeeds: the dialog closes and serviceAdded
                                                // becomes true.
                                                if (servicesMigrated != null) {
                                                    // The new id is one past the stored last id, and
                                                    // that id is written back as serviceLastId. For
                                                    // example, a last id of 7 gives the new service 8,
                                                    // and the next one gets 9.
                                                    int serviceLastId = servicesMigrated.getServiceLastId() + 1;

                                                    ServiceMigrated serviceMigrated = new ServiceMigrated();
                                                    serviceMigrated.setA(serviceLastId);
                                                    serviceMigrated.setB(serviceName);
                                                    serviceMigrated.setC(serviceTime);
                                                    serviceMigrated.setD(finalServicePrice);

                                                    // arrayUnion appends the service only if no equal
                                                    // element is already in the array. The id and the
                                                    // counter change in a single update.
                                                    transaction.update(
                                                            documentReference,
                                                            "serviceLastId", serviceLastId,
                                                            "services", FieldValue.arrayUnion(serviceMigrated)
                                                    );
                                                    return true;
                                                }
                                                return null;
                                            }
                                        })
                                        .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                            @Override
                                            public void onSuccess(Boolean updated) {
                                                Log.d("FS", "Transaction success!");
                                                hideLoading();
                                                if (Boolean.TRUE.equals(updated)) {
                                                    // This counts one read and one write per created
                                                    // service.
                                                    int masterStatLastReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster
                                                            .edit()
                                                            .putInt("sp_master_last_stat_reads", ++masterStatLastReads)
                                                            .apply();

                                                    int masterStatLastWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                    sharedPreferencesMaster
                                                            .edit()
                                                            .putInt("sp_master_last_stat_writes", ++masterStatLastWrites)
                                                            .apply();
                                                }

                                                alertDialogCreateService.dismiss();
                                                // serviceAdded is set only after the transaction
                                                // commits.
                                                serviceAdded = true;
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.d("FS", "Transaction failure.", e);
                                                hideLoading();

                                                Toast.makeText(
                                                        context,
                                                        context.getString(R.string.toast_error_create_service),
                                                        Toast.LENGTH_SHORT
                                                ).show();
                                            }
                                        });
                            } else {
                                boolean createService = SQLiteHelper.getInstance(context)
                                        .createService(sqLiteDatabase, serviceName, servicePrice, serviceTime);
                                // If creation fails, the dialog stays open and no message is
                                // shown.
                                if (createService) {
                                    alertDialogCreateService.dismiss();
                                    // The field is replaced with a fresh list sorted by name,
                                    // ignoring case. The add-services click listener reads the
                                    // field, so it indexes the same list the adapter now shows.
                                    services = SQLiteHelper.getInstance(context).getServiceList();
                                    services.sort(new Comparator<Service>() {
                                        @Override
                                        public int compare(Service s1, Service s2) {
                                            return s1.getName().compareToIgnoreCase(s2.getName());
                                        }
                                    });
                                    addServicesAdapter.setServices(services);
                                    // The list is pushed online only when the master is signed in,
                                    // has an id, has an active subscription, is online, and has
                                    // online services turned on.
                                    if (mMasterModel != null && mMasterModel.isAuth() &&
                                            mMasterModel.getId().length() > 0 &&
                                            mMasterModel.isSubsActive() &&
                                            mMasterModel.isOnline() &&
                                            sharedPreferencesOnline.getBoolean("sp_online_services", false)) {
                                        Utils.saveServicesOnline(firebaseFirestore, services, mMasterModel.getId(), currency);
                                    }
                                }
                            }
                        }
                    } else {
                        // A blank name closes the dialog without creating anything.
                        alertDialogCreateService.dismiss();
                    }
                } else {
                    alertDialogCreateService.dismiss();
                }
            }
        });
    }

    private void sendSMSRemind() {
        // The intent is always built, but it is started only when a phone number is present.
        // ACTION_VIEW with an "sms" URI opens a messaging app with the body filled in, and nothing
        // is sent automatically.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumberRemind, null));
        // The body is template 1, the date, template 2, the time and template 3, joined by single
        // spaces. Template 3 defaults to empty, so the body then ends with a space.
        smsIntent.putExtra(
                "sms_body",
                sharedPreferencesSMSRemindersTemplate
                        .getString("sp_sms_reminders_template_1", context.getString(R.string.sms_reminders_template_1))
                        + " " + noteDateRemindSMS + " "
                        + sharedPreferencesSMSRemindersTemplate
                        .getString("sp_sms_reminders_template_2", context.getString(R.string.sms_reminders_template_2))
                        + " " + selectedTime + " "
                        + sharedPreferencesSMSRemindersTemplate
                        .getString("sp_sms_reminders_template_3", ""));
        if (phoneNumberRemind.length() > 0) {
            context.startActivity(smsIntent);
        } else {
            Toast.makeText(
                    getContext(),
                    getString(R.string.error_toast_no_phone_number),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Opens a chooser with Viber, Telegram, Facebook and Instagram icons. An icon is dimmed to
     * alpha 0.2 when the client has no value for it, but its click listener is still set.
     */
    private void sendAnyRemind() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_any_remind, null);
        ImageFilterView imageFilterViewViber = dialogLayout.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = dialogLayout.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = dialogLayout.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = dialogLayout.findViewById(R.id.imageFilterViewInstagram);
        ClientProfile clientProfile;
        // Migrated accounts read the profile from the in-memory client and note models. Unmigrated
        // accounts, or a null master model, read it from SQLite.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                clientProfile = MigratedHelper.getClientProfile(clientId, mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups(), mNotesModel.getMonthNotesMigrated());
            } else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
            }
        } else {
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        }
        // Viber is keyed on the phone number; it has no field of its own.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewViber.setAlpha(0.2f);
        } else {
            imageFilterViewViber.setAlpha(1f);
        }
        if (clientProfile.getClient().getTelegram().length() == 0) {
            imageFilterViewTelegram.setAlpha(0.2f);
        } else {
            imageFilterViewTelegram.setAlpha(1f);
        }
        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1f);
        }
        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1f);
        }
        String template_1 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1));
        String template_2 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2));
        String template_3 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");
        // Fields are joined with single spaces: date D, time T and an empty template_3 give "t1 D
        // t2 T " with a trailing space. This matches sendWhatsAppRemind, so both channels send the
        // same text.
        String reminder = template_1 + " " + noteDateRemindWhatsApp + " " + template_2 + " " + selectedTime + " " + template_3;
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore a click within 200 ms of the previous accepted one, so one tap cannot
                // launch the app twice.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startViber(clientProfile.getClient().getPhoneNumber(), reminder, context);
            }
        });
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Telegram gets both the phone number and the username, so either may be used to
                // open the chat.
                Utils.startTelegram(clientProfile.getClient().getPhoneNumber(), clientProfile.getClient().getTelegram(), reminder, context);
            }
        });
        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startFacebook(clientProfile.getClient().getFacebook(), reminder, context);
            }
        });
        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startInstagram(clientProfile.getClient().getInstagram(), reminder, context);
            }
        });
        builder.setView(dialogLayout);
        alertDialogAnyRemind = builder.create();
        // A transparent window background leaves only the inflated layout visible instead of the
        // default dialog frame.
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    /**
     * Opens a WhatsApp chat with phoneNumberRemind, prefilled with the same reminder text as
     * sendAnyRemind.
     */
    private void sendWhatsAppRemind() {
        String template_1 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1));
        String template_2 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2));
        String template_3 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");
        String reminder = template_1 + " " + noteDateRemindWhatsApp + " " + template_2 + " " + selectedTime + " " + template_3;
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumberRemind + "&text=" + Uri.encode(reminder);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // This flag picks WhatsApp Business over the regular app. The same flag later picks which
        // install check and error toast apply.
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            intent.setPackage("com.whatsapp.w4b");
        } else {
            intent.setPackage("com.whatsapp");
        }
        // With no phone number, no intent is started and only a toast is shown.
        if (phoneNumberRemind.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(intent);
                } else {
                    // Fallback order when the chosen app is not found: the pinned package, then an
                    // empty package, then no package at all, so any handler of the URL may open
                    // it. The toast appears only if all three attempts throw.
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        try {
                            intent.setPackage("");
                            context.startActivity(intent);
                        } catch (Exception e2) {
                            try {
                                intent.setPackage(null);
                                context.startActivity(intent);
                            } catch (Exception e3) {
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else {
                if (Utils.isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(intent);
                } else {
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        try {
                            intent.setPackage("");
                            context.startActivity(intent);
                        } catch (Exception e2) {
                            try {
                                intent.setPackage(null);
                                context.startActivity(intent);
                            } catch (Exception e3) {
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

    /**
     * Two-stage upload. The full photo goes to note-photo/<name> and the thumbnail to
     * note-thumbnail/<name> under the same random name. Only after both uploads finish is the
     * photo recorded, in Firestore if the account is migrated and in SQLite otherwise.
     */
    private void uploadNotePhoto(Uri contentUri) {
        byte[] dataPhoto = Utils.getByteArrayNotePhoto(context, contentUri, 70, 150000);
        byte[] dataImageView = Utils.getByteArrayNoteThumbnail(context, contentUri, 70, 360, 15000);
        // If either image cannot be produced, nothing is uploaded and only the open-photo error is
        // shown.
        if (dataPhoto != null && dataImageView != null) {
            // One UUID names both files. It is also the anchor used to cut the path out of each
            // download URL.
            String photoFileName = UUID.randomUUID().toString();
            StorageReference imageRef = storageReference.child("note-photo/" + photoFileName);
            UploadTask uploadTask = imageRef.putBytes(dataPhoto, new StorageMetadata.Builder()
                    .setContentType("image/jpg")
                    .build());
            // Each upload shows the progress bar and hides it in its own onComplete, so the bar is
            // shown twice in sequence.
            showProgressBar();
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // The continuation always returns the download-URL task, so onComplete runs
                    // whether or not the upload succeeded.
                    if (!task.isSuccessful()) {
                        if (task.getException() != null) {
                            Log.d("FS", "e: " + task.getException().toString());
                        }
                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    }
                    return imageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    hideProgressBar();
                    if (task.isSuccessful()) {
                        Uri downloadUri = task.getResult();
                        if (downloadUri != null) {
                            String photoUrl = downloadUri.toString();
                            // photoPath runs from the file name to the end of the URL and includes
                            // the query string, e.g. "<uuid>?alt=media&token=<token>".
                            String photoPath = photoUrl.substring(photoUrl.indexOf(photoFileName));
                            Log.d("FS", "photoPath: " + photoPath);
                            // the token is everything after "?alt=media&token=" (17 characters)
                            String photoToken = photoPath.substring(photoPath.lastIndexOf("?alt=media&token=") + 17);
                            // These locals shadow the outer imageRef and uploadTask; from here on
                            // they refer to the thumbnail.
                            StorageReference imageRef = storageReference.child("note-thumbnail/" + photoFileName);
                            StorageMetadata newMetadata = new StorageMetadata.Builder()
                                    .setContentType("image/jpg")
                                    .build();
                            UploadTask uploadTask = imageRef.putBytes(dataImageView, newMetadata);
                            showProgressBar();
                            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                @Override
                                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                    }
                                    return imageRef.getDownloadUrl();
                                }
                            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                    hideProgressBar();
                                    if (task.isSuccessful()) {
                                        Uri downloadUri = task.getResult();
                                        if (downloadUri != null) {
                                            String thumbnailUrl = downloadUri.toString();
                                            String thumbnailPath = thumbnailUrl.substring(thumbnailUrl.indexOf(photoFileName));
                                            Log.d("FS", "thumbnailPath: " + thumbnailPath);
                                            // Same extraction as photoToken, applied to the
                                            // thumbnail URL.
                                            String thumbnailToken = thumbnailPath.substring(thumbnailPath.lastIndexOf("?alt=media&token=") + 17);
                                            final String finalPhotoPath = photoPath;
                                            final String finalThumbnailPath = thumbnailPath;
                                            if (mMasterModel.isDbMigrated()) {
                                                showLoading();
                                                final DocumentReference documentReferencePhotos = firebaseFirestore
                                                        .collection("masters")
                                                        .document(mMasterModel.getId())
                                                        .collection("database")
                                                        .document("photos");
                                                // Reads the shared photos document and takes lastId
                                                // + 1 as the new photo id. It appends the entry with
                                                // arrayUnion and writes the new lastId in the same
                                                // update. For example, lastId 41 gives the photo id
                                                // 42, and lastId becomes 42. Only the name and the
                                                // two tokens are stored, not the full paths.
                                                firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {
                                                            @Nullable
                                                            @Override
                                                            public Boolean apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                                DocumentSnapshot documentSnapshot = transaction.get(documentReferencePhotos);
                                                                PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                                // If the photos document is missing or cannot be
                                                                // mapped, nothing is written and the transaction
                                                                // still completes successfully.
                                                                if (photosMigrated != null) {
                                                                    int lastId = photosMigrated.getLastId() + 1;
                                                                    PhotoMigrated photoMigrated = new PhotoMigrated();
                                                                    photoMigrated.setA(lastId);
                                                                    photoMigrated.setB(noteId);
                                                                    photoMigrated.setC(photoFileName);
                                                                    photoMigrated.setD(photoToken);
                                                                    photoMigrated.setE(thumbnailToken);
                                                                    transaction.update(documentReferencePhotos, "lastId", lastId, "photos", FieldValue.arrayUnion(photoMigrated));
                                                                    return true;
                                                                }
                                                                return null;
                                                            }
                                                        })
                                                        .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                                            @Override
                                                            public void onSuccess(Boolean updated) {
                                                                Log.d("FS", "Transaction success!");
                                                                hideLoading();
                                                                // Firestore may run apply more than once when a
                                                                // transaction is retried, so the local read and
                                                                // write counters are bumped here, once.
                                                                if (Boolean.TRUE.equals(updated)) {
                                                                    int lastReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastReads + 1).apply();
                                                                    int lastWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastWrites + 1).apply();
                                                                }
                                                                // Only flags that photos changed. Unlike the SQLite
                                                                // branch, this branch does not insert into the
                                                                // adapter.
                                                                updatePhotos = true;
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                Log.d("FS", "Transaction failure.", e);
                                                                hideLoading();
                                                                // Removes both uploaded files so that Storage does
                                                                // not keep files that no record points to.
                                                                deletePhotoFromStorage(finalPhotoPath, finalThumbnailPath);
                                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                            } else {
                                                // addNotePhoto returns the new row id. Any value
                                                // above 0 counts as success.
                                                int photo_id = SQLiteHelper.getInstance(context).addNotePhoto(sqLiteDatabase, noteId, finalPhotoPath, finalThumbnailPath);
                                                if (photo_id > 0) {
                                                    Photo photo = new Photo(photo_id, noteId, finalPhotoPath, finalThumbnailPath);
                                                    // Insert at index 0 so the newest photo comes first,
                                                    // then notify that single position and scroll to it.
                                                    note.getPhotos().add(0, photo);
                                                    notePhotoAdapter.notifyItemInserted(0);
                                                    if (recyclerViewPhoto.getLayoutManager() != null) {
                                                        recyclerViewPhoto.getLayoutManager().scrollToPosition(0);
                                                    }
                                                    // Recount stored photos from SQLite after the insert
                                                    // rather than incrementing locally.
                                                    storagePhotoCount = SQLiteHelper.getInstance(context).getStoragePhotoCount();
                                                } else {
                                                    // The row insert failed, so both uploaded files are
                                                    // deleted to keep Storage and SQLite in step.
                                                    deletePhotoFromStorage(finalPhotoPath, finalThumbnailPath);
                                                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                                }
                                            }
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
        } else {
            Toast.makeText(context, getString(R.string.toast_open_photo_error), Toast.LENGTH_LONG).show();
        }
    }

    private void changeNotePhoto(Uri uri) {
        // Both the full photo and the thumbnail must encode before anything is uploaded. If either
        // is null, no upload starts and only the open-photo error is shown.
        byte[] data = Utils.getByteArrayNotePhoto(context, uri, 70, 150000);
        byte[] dataThumbnail = Utils.getByteArrayNoteThumbnail(context, uri, 70, 360, 15000);

        if ((data != null) && (dataThumbnail != null)) {
            // One random name is shared by the photo and its thumbnail under different folders.
            // Later it is also used to find where the stored path begins inside each download URL.
            String photoFileName = UUID.randomUUID().toString();
            StorageReference storageReferenceNotePhotoPath = storageReference.child("note-photo/" + photoFileName);
            UploadTask uploadTask = storageReferenceNotePhotoPath.putBytes(data, new StorageMetadata.Builder().setContentType("image/jpg").build());
            
            showProgressBar();
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (!task.isSuccessful()) {
                        if (task.getException() != null)
                            Log.d("FS", "e: " + task.getException().toString());
                        hideProgressBar();
                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    }
                    return storageReferenceNotePhotoPath.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        Uri task1Result = task.getResult();
                        if (task1Result != null) {
                            String out = task1Result.toString();
                            // The stored path is the tail of the download URL from the file name
                            // on, query string included, for example
                            // "<name>?alt=media&token=<token>". This same string goes to SQLite
                            // and to deletePhotoFromStorage.
                            String photoPath = out.substring(out.indexOf(photoFileName));
                            Log.d("FS", "photoPath: " + photoPath);
                            // 17 is the length of "?alt=media&token="
                            String photoToken = photoPath.substring(photoPath.lastIndexOf("?alt=media&token=") + 17);
                            
                            // The thumbnail is uploaded only after the photo's download URL is
                            // known, so a failed photo upload never leaves a lone thumbnail.
                            StorageReference storageReferenceNoteThumbnailPath = storageReference.child("note-thumbnail/" + photoFileName);
                            StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpg").build();
                            UploadTask uploadTask = storageReferenceNoteThumbnailPath.putBytes(dataThumbnail, metadata);
                            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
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
                                    // Hidden on every outcome of the thumbnail stage.
                                    // hideProgressBar tolerates being called again after an
                                    // earlier failure.
                                    hideProgressBar();
                                    if (task.isSuccessful()) {
                                        Uri task1Result = task.getResult();
                                        if (task1Result != null) {
                                            String out = task1Result.toString();
                                            String thumbnailPath = out.substring(out.indexOf(photoFileName));
                                            Log.d("FS", "thumbnailPath: " + thumbnailPath);
                                            String thumbnailToken = thumbnailPath.substring(thumbnailPath.lastIndexOf("?alt=media&token=") + 17);

                                            // Migrated masters keep photos in the Firestore
                                            // document masters/{id}/database/photos. Others keep
                                            // them in local SQLite.
                                            if (mMasterModel.isDbMigrated()) {
                                                // Reset before each run. Firestore may run the
                                                // transaction function more than once, and only a
                                                // run that finds the photo sets the flag.
                                                photoIsExists = false;
                                                showLoading();
                                                final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters")
                                                        .document(mMasterModel.getId())
                                                        .collection("database")
                                                        .document("photos");
                                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                    @Override
                                                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                                        // A missing document gives null. Nothing is written,
                                                        // the flag stays false, and success then shows the
                                                        // error toast.
                                                        PhotosMigrated photos = transaction.get(documentReferencePhotos).toObject(PhotosMigrated.class);
                                                        if (photos != null) {
                                                            for(int i = 0; i < photos.getPhotos().size(); i++) {
                                                                // The photo is matched on getA() against
                                                                // photoIdToChange. Fields A and B are carried over,
                                                                // and C, D and E receive the new file name and
                                                                // tokens.
                                                                if (photos.getPhotos().get(i).getA() == photoIdToChange) {

                                                                    PhotoMigrated updatePhoto = photos.getPhotos().get(i);
                                                                    PhotoMigrated newPhoto = new PhotoMigrated();
                                                                    newPhoto.setA(photos.getPhotos().get(i).getA());
                                                                    newPhoto.setB(photos.getPhotos().get(i).getB());
                                                                    newPhoto.setC(photoFileName);
                                                                    newPhoto.setD(photoToken);
                                                                    newPhoto.setE(thumbnailToken);

                                                                    // arrayRemove matches by whole-element equality, so
                                                                    // the exact stored object is removed before the new
                                                                    // one is added. Both updates commit together.
                                                                    transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(updatePhoto));
                                                                    transaction.update(documentReferencePhotos, "photos", FieldValue.arrayUnion(newPhoto));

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
                                                        // Old files are deleted only after the new record
                                                        // has committed. updatePhotos records that the photo
                                                        // list changed.
                                                        if (photoIsExists) {
                                                            // Counts one read and two writes, here rather than
                                                            // in the function, which a retry runs again.
                                                            int e = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", e + 1).apply();
                                                            int f = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", f + 2).apply();
                                                            updatePhotos = true;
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
                                                        // The commit failed, so the old record still points
                                                        // at the old files. Only the fresh uploads are
                                                        // removed.
                                                        deletePhotoFromStorage(photoPath, thumbnailPath);
                                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            } else {
                                                // SQLite branch, in this order: update the row,
                                                // refresh the adapter row, then delete the old
                                                // files. If the update fails, the fresh uploads are
                                                // deleted and the old files stay.
                                                if (SQLiteHelper.getInstance(context).updateNotePhoto(sqLiteDatabase, photoIdToChange, photoPath, thumbnailPath)) {
                                                    notePhotoAdapter.changePhoto(photoPath, thumbnailPath, positionToChange);
                                                    deletePhotoFromStorage(oldPhotoPath, oldThumbnailPath);
                                                } else {
                                                    deletePhotoFromStorage(photoPath, thumbnailPath);
                                                    Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        } else Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                    } else Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    } else Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                }
            });
        } else Toast.makeText(context, getString(R.string.toast_open_photo_error), Toast.LENGTH_LONG).show();
    }

    
    /**
     * A zero-delay post shows the bar on the next pass of the current thread's looper. If
     * hideProgressBar runs first, it drops the pending post and the bar never appears.
     */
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
        // Null until showProgressBar has run once.
        if (handlerProgressBarLoading != null)
            handlerProgressBarLoading.removeCallbacksAndMessages(null);
    }

    /**
     * Leaves service-adding mode and restores the adapter to the saved service list.
     */
    private void resetAddServices() {
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.GONE);
    }

    private void startAlertAuthRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_auth_required, null);

        // This local button shadows the field of the same name, so the field is not set here.
        AppCompatButton appCompatButtonOk = (AppCompatButton) view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogAuthRequired = builder.create();
        // The window background is made transparent so only the inflated layout's own background
        // shows. requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(alertDialogAuthRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogAuthRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks within 200 ms of the previous accepted click are ignored. For example, a
                // click at 1000 ms is accepted and one at 1150 ms does nothing.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogAuthRequired.dismiss();
            }
        });
    }

    /**
     * Builds and shows the comment history dialog. With a saloon id it may fetch missing masters'
     * notes first and fill the list once they arrive. If mMasterModel is null the list gets no
     * adapter and stays empty.
     */
    private void startAlertCommentHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                //Migrated to new database
                if (mMasterModel.getSaloonId() != null) {
                    // A non-empty saloon id selects the saloon-wide history. An empty id falls
                    // through to the master's own migrated notes, the same as a null id.
                    if (mMasterModel.getSaloonId().length() > 0) {
                        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                        // The adapter starts empty so the dialog can show right away; the
                        // Firestore callback fills it later through this same field.
                        recyclerView.setAdapter(saloonCommentAdapter = new SaloonCommentAdapter(new ArrayList<>()));

                        // check notes
                        if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                            // load notes from Firebase

                            List<String> masterIdsToLoad = new ArrayList<>();
                            // Collects only the saloon masters that have no cached notes entry, so
                            // already cached masters are not read from Firestore again.
                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                boolean isContain = false;
                                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                                        isContain = true;
                                    }
                                }
                                if (!isContain) {
                                    masterIdsToLoad.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                }
                            }

                            // The stat starts at 1 and the callback adds the document count. With
                            // 3 documents returned, 4 is added to the stored total.
                            reads = 1;
                            firebaseFirestore.collectionGroup("notes").whereIn("masterId", masterIdsToLoad).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        // An empty result still gives each requested master an entry.
                                        if (task.getResult() != null) {
                                            // have masterIds and monthNotes
                                            List<SaloonMasterNotes> saloonMasterNotesList = new ArrayList<>();

                                            // This local count shadows the field; it is added to
                                            // the field further down.
                                            int reads = 0;
                                            List<MonthNotesMigrated> monthNotesMigratedSource = new ArrayList<>();

                                            // Every returned document is counted, including ones
                                            // dropped by the null check below.
                                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                MonthNotesMigrated monthNotesMigrated = documentSnapshot.toObject(MonthNotesMigrated.class);
                                                // Documents without masterId or notes are dropped,
                                                // so the master-id match below never sees a null.
                                                if (monthNotesMigrated.getMasterId() != null && monthNotesMigrated.getNotes() != null) {
                                                    monthNotesMigratedSource.add(monthNotesMigrated);
                                                }
                                                reads++;
                                            }

                                            // create master notes list
                                            for (int i = 0; i < masterIdsToLoad.size(); i++) {
                                                // Stays empty if the id is not in the saloon masters
                                                // list. If ids repeat, the last match wins.
                                                String masterName = "";
                                                for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIdsToLoad.get(i))) {
                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                    }
                                                }

                                                List<MonthNotesMigrated> monthNotesMigratedList = new ArrayList<>();
                                                for (int j = 0; j < monthNotesMigratedSource.size(); j++) {
                                                    if (monthNotesMigratedSource.get(j).getMasterId().equals(masterIdsToLoad.get(i))) {
                                                        monthNotesMigratedList.add(monthNotesMigratedSource.get(j));
                                                    }
                                                }

                                                // Every requested master gets an entry, even with an
                                                // empty notes list. The cache size then catches up
                                                // with the masters count, and the next opening skips
                                                // the query.
                                                SaloonMasterNotes saloonMasterNotes = new SaloonMasterNotes(masterIdsToLoad.get(i), masterName, monthNotesMigratedList);

                                                saloonMasterNotesList.add(saloonMasterNotes);
                                            }

                                            // add to saloonMasterNotesEntity
                                            List<SaloonMasterNotes> newList = mSaloonMastersEntityModel.getMonthNotes();
                                            newList.addAll(saloonMasterNotesList);
                                            mSaloonMastersEntityModel.setMonthNotes(newList);
                                            // Stores the merged cache so later openings can build
                                            // the history without a query.
                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                            // update saloon comments history
                                            saloonComments = MigratedHelper.getSaloonCommentsHistory(clientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                                            // The history is rebuilt from the whole merged cache,
                                            // not only the newly loaded masters.
                                            saloonCommentAdapter.setComments(saloonComments);

                                            NoteClientDialogFragment.this.reads = NoteClientDialogFragment.this.reads + reads;
                                            int loadCount = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            // Adds this load to the running total kept under the
                                            // stat key.
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", NoteClientDialogFragment.this.reads + loadCount).apply();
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
                            // load history from mSaloonMastersEntityModel (saloonMasterNotes)
                            saloonComments = MigratedHelper.getSaloonCommentsHistory(clientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                            // The cache already has an entry count at least equal to the masters
                            // count, so the history comes from it without a query.
                            saloonCommentAdapter.setComments(saloonComments);
                        }
                    } else {
                        //Load history from migrated notes
                        comments = MigratedHelper.getCommentsHistory(clientId, mNotesModel.getMonthNotesMigrated());
                        // Personal history from migrated notes, used when the saloon id is empty.
                        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                        recyclerView.setAdapter(commentAdapter = new CommentAdapter(comments));
                    }
                } else {
                    //Load history from migrated notes
                    comments = MigratedHelper.getCommentsHistory(clientId, mNotesModel.getMonthNotesMigrated());
                    recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    recyclerView.setAdapter(commentAdapter = new CommentAdapter(comments));
                }
            } else {
                //Load old database SQLite
                comments = SQLiteHelper.getInstance(context).getCommentsHistory(clientId);
                // Masters not yet migrated read the history from the local SQLite database.
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                recyclerView.setAdapter(commentAdapter = new CommentAdapter(comments));
            }
        }
        builder.setView(view);
        alertDialogCommentHistory = builder.create();
        // The transparent window lets the layout's own background shape show. requireNonNull
        // throws if the dialog has no window.
        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCommentHistory.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a second tap within 200 ms of the last one.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogCommentHistory.dismiss();
            }
        });
    }

    /**
     * Shows the transfer prompt. On confirm it writes the note's current place and data into the
     * reload model and closes, leaving the move itself to whoever reads that model.
     */
    private void startAlertDialogTransferNote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_transfer_note, null);
        RelativeLayout layoutDeleteEmptySeatThisNote = view.findViewById(R.id.relativeLayoutDeleteEmptySeatThisNote);
        SwitchCompat switchCompatDeleteEmptySeatThisNote = view.findViewById(R.id.switchCompatDeleteEmptySeatThisNote);
        AppCompatButton appCompatButtonTransferNote = view.findViewById(R.id.appCompatButtonTransferNote);
        builder.setView(view);
        alertDialogTransferNote = builder.create();
        Objects.requireNonNull(alertDialogTransferNote.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogTransferNote.show();

        layoutDeleteEmptySeatThisNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row flips the switch, not only a tap on the switch itself.
                if (switchCompatDeleteEmptySeatThisNote.isChecked()){
                    switchCompatDeleteEmptySeatThisNote.setChecked(false);
                } else {
                    switchCompatDeleteEmptySeatThisNote.setChecked(true);
                }
            }
        });

        appCompatButtonTransferNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (Utils.isNetworkAvailable(context)) {
                    if (mMasterModel != null) {
                        // While the profile is loading, the subscription flags may not be final,
                        // so the transfer is refused with a toast. A null mMasterModel does
                        // nothing.
                        if (!mMasterModel.isLoading()) {
                            if (mMasterModel.isDbMigrated()) {
                                //Migrated DB
                                if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                    //Go to mode transfer Note

                                    alertDialogTransferNote.dismiss();

                                    if (switchCompatDeleteEmptySeatThisNote.isChecked()){
                                        mReloadModel.setTransferNoteDeleteEmptySeat(true);
                                    } else {
                                        mReloadModel.setTransferNoteDeleteEmptySeat(false);
                                    }

                                    // All transfer fields are set before the model is stored, so
                                    // one write carries the complete state.
                                    mReloadModel.setTransferNoteModeOn(true);
                                    mReloadModel.setTransferNoteId(noteId);
                                    mReloadModel.setTransferNoteTime(selectedTime);
                                    mReloadModel.setTransferMonthYearFrom(monthYear);
                                    mReloadModel.setTransferClientFirestoreId(clientFirestoreId);
                                    mReloadModel.setTransferTimeFrom(savedTime);
                                    mReloadModel.setTransferTimestampFrom(timestamp);

                                    mReloadModel.setTransferDateFrom(date);
                                    mReloadModel.setTransferPersonalClientId(clientId);
                                    mReloadModel.setTransferSelectedServicesIds(selectedServicesIds);
                                    mReloadModel.setTransferClientName(clientName);
                                    // The model is stored before the fragment is dismissed, and
                                    // the flag records that it was published.
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();
                                } else {
                                    // Here the user stays on this screen with a notice, unlike the
                                    // old-database branch, which moves to subscriptions.
                                    startAlertNoSubscription();
                                }
                            } else {
                                //Old DB
                                if (mMasterModel.isSubsActive()) {
                                    //Go to mode transfer Note

                                    alertDialogTransferNote.dismiss();

                                    if (switchCompatDeleteEmptySeatThisNote.isChecked()){
                                        mReloadModel.setTransferNoteDeleteEmptySeat(true);
                                    } else {
                                        mReloadModel.setTransferNoteDeleteEmptySeat(false);
                                    }

                                    mReloadModel.setTransferNoteModeOn(true);
                                    mReloadModel.setTransferNoteId(noteId);
                                    mReloadModel.setTransferNoteTime(selectedTime);
                                    mReloadModel.setTransferMonthYearFrom(monthYear);
                                    mReloadModel.setTransferClientFirestoreId(clientFirestoreId);
                                    mReloadModel.setTransferTimeFrom(savedTime);
                                    mReloadModel.setTransferTimestampFrom(timestamp);

                                    mReloadModel.setTransferDateFrom(date);
                                    mReloadModel.setTransferPersonalClientId(clientId);
                                    mReloadModel.setTransferSelectedServicesIds(selectedServicesIds);
                                    mReloadModel.setTransferClientName(clientName);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();

                                } else {
                                    //Inactive subscription, navigate to subscriptions
                                    alertDialogTransferNote.dismiss();
                                    // Reuses the reload model to ask for navigation to
                                    // subscriptions instead of a transfer.
                                    mReloadModel.setNavigateToSubscriptions(true);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();
                                }
                            }
                        } else {
                            //Profile is loading
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Deletes a note's photo and thumbnail from Storage. The two deletes run independently, and a
     * failure is only logged.
     */
    private void deletePhotoFromStorage(String photo, String thumbnail){
        // Delete the photo
        String notePhotoName = photo.substring(0, photo.lastIndexOf("?"));
        StorageReference photoRef = storageReference.child("note-photo/" + notePhotoName);
        photoRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FS", "delete Photo onSuccess");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "delete Photo onFailure: " + e.getMessage());
            }
        });

        // Delete the thumbnail
        String noteThumbnailName = thumbnail.substring(0, thumbnail.lastIndexOf("?"));
        StorageReference thumbnailRef = storageReference.child("note-thumbnail/" + noteThumbnailName);
        // This does not wait for the photo delete. Either one can succeed without the other.
        thumbnailRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("FS", "delete Thumbnail onSuccess");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "delete Thumbnail onFailure: " + e.getMessage());
            }
        });
    }


    /**
     * Asks for confirmation, then deletes the full-size image, then its thumbnail, then the
     * photo's record. Each step starts only after the previous one succeeded. A failure at any
     * step stops the chain and leaves the record in place.
     */
    private void startAlertDeletePhoto(final int photoId, final String photoPath, final String thumbnailPath, final int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_confirm, null);


        AppCompatButton buttonNo = dialogView.findViewById(R.id.appCompatButtonNo);
        AppCompatButton buttonYes = dialogView.findViewById(R.id.appCompatButtonYes);
        TextView appCompatTextViewQuest = dialogView.findViewById(R.id.textViewConfirmQuestion);
        appCompatTextViewQuest.setText(context.getString(R.string.dialog_confirm_question_delete_photo));


        alertDialogBuilder.setView(dialogView);
        alertDialogDeletePhoto = alertDialogBuilder.create();
        // getWindow() is non-null once create() has run. The transparent background lets the
        // layout's own background show.
        Objects.requireNonNull(alertDialogDeletePhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogDeletePhoto.show();

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Защита от множественных нажатий
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogDeletePhoto.dismiss();
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Защита от множественных нажатий
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                showLoading();

                // photoPath must contain "?" or substring throws, because lastIndexOf returns -1.
                // Everything from the last "?" is dropped, so "a.jpg?x=1" becomes "a.jpg".
                String tempName = photoPath.substring(0, photoPath.lastIndexOf("?"));

                StorageReference storageRefPhotoDelete = storageReference.child("note-photo/" + tempName);

                storageRefPhotoDelete.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {


                        // Same rule for thumbnailPath: it must contain "?", and the part from the
                        // last "?" is stripped.
                        String tempNameThumbnail = thumbnailPath.substring(0, thumbnailPath.lastIndexOf("?"));

                        StorageReference storageRefThumbnailDelete = storageReference.child("note-thumbnail/" + tempNameThumbnail);

                        storageRefThumbnailDelete.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                //Delete from database
                                if (mMasterModel.isDbMigrated()) {

                                    // Reset before every transaction so that a result left over
                                    // from an earlier deletion cannot be reported as success.
                                    photoIsExists = false;

                                    final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("photos");

                                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                        @Override
                                        public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                                            PhotosMigrated photosCloud;
                                            PhotoMigrated photoMigrated;

                                            // Firestore transactions require all reads before any
                                            // write, so the document is read first.
                                            DocumentSnapshot documentSnapshotCloud = transaction.get(documentReferencePhotos);

                                            photosCloud = documentSnapshotCloud.toObject(PhotosMigrated.class);

                                            if (photosCloud != null) {
                                                // There is no break. Every entry whose id matches is
                                                // removed.
                                                for (int i = 0; i < photosCloud.getPhotos().size(); i++) {
                                                    if (photosCloud.getPhotos().get(i).getA() == photoId) {

                                                        photoMigrated = photosCloud.getPhotos().get(i);

                                                        // arrayRemove matches by whole value, so the exact
                                                        // object read from the document is passed instead of
                                                        // one built from photoId.
                                                        transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(photoMigrated));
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

                                            // A false flag means the document was missing or held
                                            // no matching id. The transaction still succeeds with
                                            // no write, so this is reported as an error here.
                                            if (photoIsExists) {
                                                // One read and one write are added to the locally
                                                // stored usage counters, once the removal committed.
                                                int dbStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", dbStatReads + 1).apply();

                                                int dbStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", dbStatWrites + 1).apply();
                                                // The migrated branch never touches note's photo
                                                // list or the adapter. The change is only recorded
                                                // in this flag.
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

                                } else {

                                    // The local delete is synchronous, so the loading view is
                                    // hidden before it runs.
                                    hideLoading();

                                    SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);

                                    if (sqLiteHelper.deletePhoto(sqLiteDatabase, photoId)) {

                                        // position must still point at this photo in note's list.
                                        // The list and the adapter are updated with the same index
                                        // to keep them in step.
                                        note.getPhotos().remove(position);
                                        notePhotoAdapter.notifyItemRemoved(position);

                                        SQLiteHelper dbHelper = SQLiteHelper.getInstance(context);
                                        // The cached count is reread from the database after the
                                        // row is gone.
                                        storagePhotoCount = dbHelper.getStoragePhotoCount();

                                    } else {
                                        Toast.makeText(context, getString(R.string.toast_delete_photo_error), Toast.LENGTH_LONG).show();
                                    }

                                }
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

                // The dialog closes as soon as the deletion starts. Results arrive later through
                // hideLoading and toasts.
                alertDialogDeletePhoto.dismiss();
            }
        });
    }

    private void startAlertDialogDeleteNote() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The view is inflated without a parent because the dialog attaches it through setView.
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        final AppCompatButton buttonNo = view.findViewById(R.id.appCompatButtonNo);
        final AppCompatButton buttonYes = view.findViewById(R.id.appCompatButtonYes);

        TextView textViewDialogQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewDialogQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_note));

        builder.setView(view);

        alertDialogDeleteNote = builder.create();
        // A transparent window background leaves only the inflated layout visible. The window is
        // present once create() has run.
        Objects.requireNonNull(alertDialogDeleteNote.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog is shown before the listeners are attached. Clicks are delivered on this same
        // thread, so none can arrive in between.
        alertDialogDeleteNote.show();

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // timeButtonClick is shared with the Yes button, so any click within 200 ms of the
                // previous click on either button is ignored.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogDeleteNote.dismiss();
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses a longer window of 250 ms on the same shared timestamp, so a Yes that
                // follows a No click too closely is dropped.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Every branch needs a connection, even those that only delete the local row.
                // Without one, nothing is deleted and only a toast is shown.
                if (Utils.isNetworkAvailable(context)) {
                    // With no master model loaded, the click does nothing and shows no message.
                    if (mMasterModel != null) {
                        if (!mMasterModel.isLoading()) {
                            if (mMasterModel.isDbMigrated()) {
                                // Only an active subscription of type 2 may delete here. Any other
                                // state shows the no-subscription alert, and the confirmation
                                // dialog stays open.
                                if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                    alertDialogDeleteNote.dismiss();
                                    removeAppointment(true);
                                } else {
                                    startAlertNoSubscription();
                                }
                            } else {
                                // Remote-first deletion needs all three conditions. Any other
                                // state falls through to the local-first branch at the bottom.
                                if (mMasterModel.isOnline() && mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {

                                    // When savedOnlineState is false, the note is removed only
                                    // from the local database and no Firestore document is
                                    // touched.
                                    if (savedOnlineState) {
                                        /// start progress circle
                                        handlerCircleLoading = new Handler();
                                        // The progress circle appears only if the transaction
                                        // takes longer than 300 ms, so fast completions do not
                                        // flash it. The completion callbacks cancel this pending
                                        // show through the same handler.
                                        handlerCircleLoading.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                alertDialogProgressCircle.show();
                                            }
                                        }, Utils.QUERY_LOADING_DELAY);

                                        // The month-notes document sits under the master and is
                                        // named by monthYear.
                                        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                                .collection("notes").document(monthYear);

                                        // Firestore may run this function more than once when the
                                        // document changes underneath it. It must therefore touch
                                        // remote data only through the transaction and keep no
                                        // side effects of its own. The local note is removed only
                                        // after this transaction succeeds, and a failure keeps the
                                        // local note and the open dialog.
                                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {

                                            @Override
                                            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                DocumentSnapshot snapshot = transaction.get(documentReferenceMonthNotes);

                                                FirestoreMonthNotes firestoreMonthNotes = snapshot.toObject(FirestoreMonthNotes.class);

                                                // A missing month document maps to null. The
                                                // transaction then writes nothing and still
                                                // succeeds, so the local deletion goes ahead.
                                                if (firestoreMonthNotes != null) {
                                                    List<FirestoreNote> firestoreNotes = firestoreMonthNotes.getNotes();

                                                    for (int i = 0; i < firestoreNotes.size(); i++) {
                                                        // An entry is removed only when both timestamp and
                                                        // noteId match. Matching on noteId alone is not
                                                        // enough.
                                                        if (firestoreNotes.get(i).getTimestamp() == timestamp && firestoreNotes.get(i).getNoteId() == noteId) {
                                                            // arrayRemove matches by value. Passing the element
                                                            // exactly as it was read makes it compare equal
                                                            // field by field, so every identical entry in the
                                                            // array is removed.
                                                            transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(firestoreNotes.get(i)));
                                                        }
                                                    }
                                                }

                                                return null;
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void unused) {
                                                // Firestore task listeners run on the main thread,
                                                // so dialogs and toasts can be used directly in
                                                // these callbacks.
                                                Log.d("FS", "Transaction success!");

                                                // This cancels the delayed show if it has not fired
                                                // yet. Without it the circle could pop up after the
                                                // work has already finished.
                                                if (handlerCircleLoading != null) {
                                                    handlerCircleLoading.removeCallbacksAndMessages(null);
                                                }

                                                if (alertDialogProgressCircle != null) {
                                                    alertDialogProgressCircle.dismiss();
                                                }

                                                if (clientFirestoreId.length() > 0) {
                                                    DocumentReference clientReference = firebaseFirestore.collection("clients").document(clientFirestoreId);

                                                    FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
                                                    firestoreAppointment.setMasterId(mMasterModel.getId());
                                                    firestoreAppointment.setNoteId(noteId);
                                                    firestoreAppointment.setTimestamp(timestamp);
                                                    firestoreAppointment.setTime(savedTime);

                                                    // This runs outside the transaction after it has
                                                    // committed, with an empty completion listener. A
                                                    // failed appointment removal or cancellation write
                                                    // goes unreported, and the month note is already
                                                    // gone remotely.
                                                    clientReference.update("appointments", FieldValue.arrayRemove(firestoreAppointment)).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {

                                                        }
                                                    });

                                                    DocumentReference clientCancelReference = firebaseFirestore.collection("clients").document(clientFirestoreId)
                                                            .collection("cancellations").document();

                                                    // The document id is generated before the write and
                                                    // stored inside the record, so the cancellation
                                                    // carries its own id. The timestamp is stored here
                                                    // as a string.
                                                    FirestoreCancellationClientNotification fetchCancellationClientNotification =
                                                            new FirestoreCancellationClientNotification();
                                                    fetchCancellationClientNotification.setId(clientCancelReference.getId());
                                                    fetchCancellationClientNotification.setMasterName(mMasterModel.getName());
                                                    fetchCancellationClientNotification.setTime(savedTime);
                                                    fetchCancellationClientNotification.setTimestamp(String.valueOf(timestamp));

                                                    clientCancelReference.set(fetchCancellationClientNotification).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {

                                                        }
                                                    });

                                                    // limit(1) means at most one reminder per collection
                                                    // is deleted for this note and client. The reminder
                                                    // is addressed by its stored id field, and a
                                                    // reminder with a null id is skipped.
                                                    firebaseFirestore.collection("clients-reminders-2")
                                                            .whereEqualTo("noteId", noteId)
                                                            .whereEqualTo("clientId", clientFirestoreId).limit(1).get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                FirestoreClientReminder collectFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);

                                                                                if (collectFirestoreClientReminder.getId() != null) {
                                                                                    firebaseFirestore.collection("clients-reminders-2").document(collectFirestoreClientReminder.getId()).delete()
                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                @Override
                                                                                                public void onSuccess(Void unused) {
                                                                                                    Log.d("FS", "delete clientReminder2 onSuccess");
                                                                                                }
                                                                                            }).addOnFailureListener(new OnFailureListener() {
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

                                                    // The same lookup and delete run against a second
                                                    // reminder collection. Each collection is queried
                                                    // and cleaned independently.
                                                    firebaseFirestore.collection("clients-reminders-26")
                                                            .whereEqualTo("noteId", noteId)
                                                            .whereEqualTo("clientId", clientFirestoreId).limit(1).get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                FirestoreClientReminder collectFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);

                                                                                if (collectFirestoreClientReminder.getId() != null) {
                                                                                    firebaseFirestore.collection("clients-reminders-26").document(collectFirestoreClientReminder.getId()).delete()
                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                @Override
                                                                                                public void onSuccess(Void unused) {
                                                                                                    Log.d("FS", "delete clientReminder26 onSuccess");
                                                                                                }
                                                                                            }).addOnFailureListener(new OnFailureListener() {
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

                                                // delete notification master reminder
                                                removeMasterReminder();

                                                // The SQLite delete runs only after the remote
                                                // transaction succeeds. If it fails, the remote note
                                                // is already gone while the local row remains.
                                                if (SQLiteHelper.getInstance(context).deleteNote(sqLiteDatabase, noteId)) {
                                                    alertDialogDeleteNote.dismiss();
                                                    mReloadModel.setMonthNotes(true);
                                                    sharedReload.setReloadModel(mReloadModel);
                                                    // This is set only after the reload request has been
                                                    // published, which happens only on a successful
                                                    // local delete.
                                                    setReloadModel = true;
                                                    deletePhoto();

                                                    // The photo is deleted before the fragment is
                                                    // dismissed, while the context is still attached.
                                                    dismiss();
                                                } else {
                                                    // On failure the confirmation dialog stays open, so
                                                    // the user can try again.
                                                    Toast.makeText(context, context.getString(R.string.toast_error_delete_note), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                // A remote failure leaves both the local note and
                                                // the confirmation dialog untouched.
                                                Log.d("FS", "Transaction failure.", e);

                                                if (handlerCircleLoading != null) {
                                                    handlerCircleLoading.removeCallbacksAndMessages(null);
                                                }

                                                if (alertDialogProgressCircle != null) {
                                                    alertDialogProgressCircle.dismiss();
                                                }

                                                Toast.makeText(context, context.getString(R.string.toast_error_delete_online_note), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        // In this branch the master reminder is removed only after
                                        // the local row was actually deleted.
                                        if (SQLiteHelper.getInstance(context).deleteNote(sqLiteDatabase, noteId)) {
                                            // delete notification master reminder
                                            removeMasterReminder();

                                            alertDialogDeleteNote.dismiss();
                                            mReloadModel.setMonthNotes(true);
                                            sharedReload.setReloadModel(mReloadModel);
                                            setReloadModel = true;
                                            deletePhoto();

                                            dismiss();
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.toast_error_delete_note), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    // In this branch the local row is deleted first. The remote
                                    // cleanup below starts afterwards and its outcome is only
                                    // logged, so the note disappears locally even when the remote
                                    // transaction fails.
                                    if (SQLiteHelper.getInstance(context).deleteNote(sqLiteDatabase, noteId)) {
                                        if (mMasterModel.isAuth() && mMasterModel.getSubsType() == 2) {
                                            DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                                    .collection("notes").document(monthYear);

                                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {

                                                @Override
                                                public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                    DocumentSnapshot snapshot = transaction.get(documentReferenceMonthNotes);

                                                    FirestoreMonthNotes firestoreMonthNotes = snapshot.toObject(FirestoreMonthNotes.class);

                                                    if (firestoreMonthNotes != null) {
                                                        List<FirestoreNote> firestoreNotes = firestoreMonthNotes.getNotes();

                                                        for (int i = 0; i < firestoreNotes.size(); i++) {
                                                            if (firestoreNotes.get(i).getTimestamp() == timestamp && firestoreNotes.get(i).getNoteId() == noteId) {
                                                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(firestoreNotes.get(i)));
                                                            }
                                                        }

                                                        // a note without a linked client has no client document to update
                                                        if (clientFirestoreId.length() > 0) {
                                                            DocumentReference clientReference = firebaseFirestore.collection("clients").document(clientFirestoreId);

                                                            // arrayRemove removes only stored entries equal in
                                                            // every field to this object, so masterId, noteId,
                                                            // timestamp and time must match what was written
                                                            // when the appointment was added. An entry with any
                                                            // differing or extra field stays.
                                                            FirestoreAppointment firestoreAppointment = new FirestoreAppointment();
                                                            firestoreAppointment.setMasterId(mMasterModel.getId());
                                                            firestoreAppointment.setNoteId(noteId);
                                                            firestoreAppointment.setTimestamp(timestamp);
                                                            firestoreAppointment.setTime(savedTime);

                                                            // The client update runs inside the transaction, so
                                                            // the note removal, the appointment removal and the
                                                            // cancellation record commit together or not at all.
                                                            // A Firestore update on a client document that does
                                                            // not exist fails, and that failure aborts the
                                                            // month-note removal as well.
                                                            transaction.update(clientReference, "appointments", FieldValue.arrayRemove(firestoreAppointment));

                                                            DocumentReference clientCancelReference = firebaseFirestore.collection("clients").document(clientFirestoreId)
                                                                    .collection("cancellations").document();

                                                            FirestoreCancellationClientNotification fetchCancellationClientNotification =
                                                                    new FirestoreCancellationClientNotification();
                                                            fetchCancellationClientNotification.setId(clientCancelReference.getId());
                                                            fetchCancellationClientNotification.setMasterName(mMasterModel.getName());
                                                            fetchCancellationClientNotification.setTime(savedTime);
                                                            fetchCancellationClientNotification.setTimestamp(String.valueOf(timestamp));

                                                            // set() creates the cancellation document with the
                                                            // generated id, as part of the same commit.
                                                            transaction.set(clientCancelReference, fetchCancellationClientNotification);
                                                        }
                                                    }

                                                    return null;
                                                }
                                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void unused) {
                                                    Log.d("FS", "Transaction success!");

                                                    // Reminder lookups start only after the transaction
                                                    // commits. They are not part of it, so a failed
                                                    // delete here leaves the reminder in place and only
                                                    // logs.
                                                    firebaseFirestore.collection("clients-reminders-2")
                                                            .whereEqualTo("noteId", noteId)
                                                            .whereEqualTo("clientId", clientFirestoreId).limit(1).get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                FirestoreClientReminder collectFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);

                                                                                if (collectFirestoreClientReminder.getId() != null) {
                                                                                    firebaseFirestore.collection("clients-reminders-2").document(collectFirestoreClientReminder.getId()).delete()
                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                @Override
                                                                                                public void onSuccess(Void unused) {
                                                                                                    Log.d("FS", "delete clientReminder2 onSuccess");
                                                                                                }
                                                                                            }).addOnFailureListener(new OnFailureListener() {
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
                                                            .whereEqualTo("clientId", clientFirestoreId).limit(1).get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                FirestoreClientReminder collectFirestoreClientReminder = document.toObject(FirestoreClientReminder.class);

                                                                                if (collectFirestoreClientReminder.getId() != null) {
                                                                                    firebaseFirestore.collection("clients-reminders-26").document(collectFirestoreClientReminder.getId()).delete()
                                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                @Override
                                                                                                public void onSuccess(Void unused) {
                                                                                                    Log.d("FS", "delete clientReminder26 onSuccess");
                                                                                                }
                                                                                            }).addOnFailureListener(new OnFailureListener() {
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
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    // The failure is only logged here, because the local
                                                    // deletion has already been reported as done.
                                                    Log.d("FS", "Transaction onFailure");
                                                }
                                            });
                                        }

                                        // delete notification master reminder
                                        removeMasterReminder();

                                        alertDialogDeleteNote.dismiss();
                                        mReloadModel.setMonthNotes(true);
                                        // Only this branch asks for ads on reload. The other
                                        // deletion paths set just the month-notes flag.
                                        mReloadModel.setShowAds(true);
                                        sharedReload.setReloadModel(mReloadModel);
                                        setReloadModel = true;
                                        deletePhoto();

                                        dismiss();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.toast_error_delete_note), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // While the profile is still loading, no deletion path is taken.
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Shows the dialog for entering the day's income, tips and expenses.
    private void startAlertDialogAddFinance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        AppCompatEditText appCompatEditTextIncome = view.findViewById(R.id.appCompatEditTextIncome);
        AppCompatEditText appCompatEditTextTips = view.findViewById(R.id.appCompatEditTextTips);
        AppCompatEditText appCompatEditTextExpenses = view.findViewById(R.id.appCompatEditTextExpenses);
        TextView textViewIncomeDescription = view.findViewById(R.id.textViewIncomeDescription);
        AppCompatButton button = view.findViewById(R.id.appCompatButtonOk);

        // With an active subscription the income can be prefilled from the selected services' prices
        if (mMasterModel != null && mMasterModel.isSubsActive()) {
            // If the preference was never saved, summing income from services is on.
            if (sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true)) {
                int servicesPrice = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getPrice() > 0) {
                        servicesPrice = servicesPrice + selectedServices.get(i).getPrice();
                        // The note about income coming from services appears only when at least
                        // one selected service has a positive price.
                        textViewIncomeDescription.setVisibility(View.VISIBLE);
                    }
                }
                // Income is overwritten only when the priced services sum above zero. With prices
                // 0, 500 and 300 it becomes 800; if all prices are 0, the previously entered
                // income stays.
                if (servicesPrice > 0) {
                    income = servicesPrice;
                }
            }
        }

        // A zero value leaves the field empty rather than showing "0".
        String strIncome = (income > 0) ? String.valueOf(income) : "";
        appCompatEditTextIncome.setText(strIncome);
        String strTips = (tips > 0) ? String.valueOf(tips) : "";
        appCompatEditTextTips.setText(strTips);
        String strExpenses = (expenses > 0) ? String.valueOf(expenses) : "";
        appCompatEditTextExpenses.setText(strExpenses);

        builder.setView(view);
        alertDialogAddFinance = builder.create();
        // The transparent window background lets the layout's own background show.
        Objects.requireNonNull(alertDialogAddFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddFinance.show();

        // The button belongs to the inflated layout, not to the builder, so the dialog does not
        // close by itself. It closes only through the dismiss call at the end.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore repeated taps within 200 ms
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                else timeButtonClick = SystemClock.elapsedRealtime();

                String strResult;
                if (appCompatEditTextIncome.getText() != null) {
                    // A blank or whitespace-only field counts as 0.
                    if (appCompatEditTextIncome.getText().toString().trim().length() > 0) {
                        income = Integer.parseInt(appCompatEditTextIncome.getText().toString().trim());
                    } else {
                        income = 0;
                    }
                    // Each confirmed value is written back to its field and shown with the
                    // currency prefix.
                    strResult = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(income);
                    textViewIncome.setText(strResult);
                }

                if (appCompatEditTextTips.getText() != null) {
                    if (appCompatEditTextTips.getText().toString().trim().length() > 0) {
                        tips = Integer.parseInt(appCompatEditTextTips.getText().toString().trim());
                    } else {
                        tips = 0;
                    }
                    strResult = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(tips);
                    textViewTips.setText(strResult);
                }

                if (appCompatEditTextExpenses.getText() != null) {
                    if (appCompatEditTextExpenses.getText().toString().trim().length() > 0) {
                        expenses = Integer.parseInt(appCompatEditTextExpenses.getText().toString().trim());
                    } else {
                        expenses = 0;
                    }
                    strResult = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(expenses);
                    textViewExpenses.setText(strResult);
                }

                alertDialogAddFinance.dismiss();
            }
        });
    }


    /**
     * Builds and shows the client card for clientId: header, contact icons, paid and tips totals,
     * and the editors behind them. Each call inflates a fresh view and replaces
     * alertDialogClientMini.
     */
    private void startAlertDialogClientMini(int clientId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_client_mini, null);

        ConstraintLayout constraintLayoutClientPhotoBackground = dialogView.findViewById(R.id.constraintLayoutClientPhotoBackground);
        ConstraintLayout constraintLayoutClientHeader = dialogView.findViewById(R.id.constraintLayoutClientHeader);

        LinearLayoutCompat linearLayoutAppointmentsHistory = dialogView.findViewById(R.id.linearLayoutCompatAppointmentsHistory);

        ImageFilterView imageFilterViewClientPhoto = dialogView.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = dialogView.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = dialogView.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = dialogView.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = dialogView.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = dialogView.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = dialogView.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = dialogView.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewOnline = dialogView.findViewById(R.id.imageFilterViewClientOnline);

        TextView textViewClientGroup = dialogView.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = dialogView.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = dialogView.findViewById(R.id.textViewClientComment);
        TextView textViewEditContacts = dialogView.findViewById(R.id.textViewEditContacts);
        TextView textViewPayed = dialogView.findViewById(R.id.textViewPayedForServices);

        TextView textViewTips = dialogView.findViewById(R.id.textViewTips);

        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        ClientProfile clientProfile;

        // The migrated store is used only when the master is migrated and both the clients and
        // notes models are present. Any missing model, or no master model at all, falls back to
        // SQLite.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated() && (mClientsModel != null && mNotesModel != null)) {
                clientProfile = MigratedHelper.getClientProfile(clientId,
                        mClientsModel.getClientsMigrated().getClients(),
                        mClientsModel.getClientsMigrated().getGroups(),
                        mNotesModel.getMonthNotesMigrated());
            } else
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        } else {
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        }

        // A null profile and a profile without a client are handled the same way. Every view is
        // made INVISIBLE, so the layout keeps its size, the loading-error toast appears, and the
        // empty dialog is still shown.
        if (clientProfile != null) {
            if (clientProfile.getClient() != null) {
                textViewClientName.setText(clientProfile.getClient().getName());
                textViewClientGroup.setText(Utils.getClientGroupName(clientProfile.getClient().getClientGroup().getName(), context));
                textViewClientGroup.setBackground(ContextCompat.getDrawable(context,
                        Utils.getClientGroupBackground(clientProfile.getClient().getClientGroup().getColor())));
                constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context,
                        Utils.getClientGroupPhotoBackground(clientProfile.getClient().getClientGroup().getColor())));

                // An empty comment uses GONE so the layout closes up instead of leaving a blank
                // line.
                if (clientProfile.getClient().getComment().length() > 0) {
                    textViewClientComment.setText(clientProfile.getClient().getComment());
                    textViewClientComment.setVisibility(View.VISIBLE);
                } else textViewClientComment.setVisibility(View.GONE);

                // Paid and tips show the result of Utils.getCurrency for the currency field, which
                // starts as "USD", then a space, then the amount grouped by getThousandFormat.
                textViewPayed.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(clientProfile.getPayed()));
                textViewTips.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(clientProfile.getTips()));

                // A non-empty clientFirestoreId shows the online badge and fetches the client
                // document. The callbacks run after the dialog is already on screen.
                if (clientFirestoreId.length() > 0) {
                    imageFilterViewOnline.setVisibility(View.VISIBLE);
                    firebaseFirestore.collection("clients").document(clientFirestoreId).get()
                            .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                @Override
                                public void onSuccess(DocumentSnapshot documentSnapshot) {
                                    if (documentSnapshot.exists()) {
                                        FirestoreClient getFirestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                        if (getFirestoreClient != null) {
                                            Log.d("FS", "firestoreClient loaded");
                                            String token = getFirestoreClient.getThumbnailToken();

                                            // A non-empty thumbnail token from the document wins.
                                            // Otherwise the profile's own thumbnail path is tried.
                                            // With neither, the photo view keeps its layout
                                            // default.
                                            if (token.length() > 0) {
                                                String finalPath = "https://firebasestorage.googleapis.com/v0/b/check-in-beauty-1615054794138.appspot.com/o/client-thumbnail%2F" +
                                                        getFirestoreClient.getId() + "?alt=media&token=" + token;
                                                Picasso.get().load(finalPath).into(imageFilterViewClientPhoto);
                                            } else {
                                                if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                                                    Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/check-in-beauty-1615054794138.appspot.com/o/personal-client-thumbnail%2F" +
                                                            clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
                                                }
                                            }
                                        } else {
                                            // A document that exists but cannot be mapped and a
                                            // failed fetch show the same toast. A missing document
                                            // has its own message.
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
                    // Without a Firestore id, only the profile's own thumbnail path is tried.
                    if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                        Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/check-in-beauty-1615054794138.appspot.com/o/personal-client-thumbnail%2F" +
                                clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
                    }
                    imageFilterViewOnline.setVisibility(View.GONE);
                }

                // Alpha 0.2 dims channels that have no data. Phone, SMS, WhatsApp and Viber all
                // need a phone number. Telegram stays fully opaque when there is a phone number or
                // a Telegram name, since startTelegram receives both. Dimmed icons keep their
                // click listeners.
                if (clientProfile.getClient().getPhoneNumber().length() == 0) {
                    imageFilterViewPhone.setAlpha(0.2f);
                    imageFilterViewSMS.setAlpha(0.2f);
                    imageFilterViewWhatsApp.setAlpha(0.2f);
                    imageFilterViewViber.setAlpha(0.2f);

                    if (clientProfile.getClient().getTelegram().length() == 0)
                        imageFilterViewTelegram.setAlpha(0.2f);
                    else imageFilterViewTelegram.setAlpha(1.0f);
                } else {
                    imageFilterViewPhone.setAlpha(1.0f);
                    imageFilterViewSMS.setAlpha(1.0f);
                    imageFilterViewWhatsApp.setAlpha(1.0f);
                    imageFilterViewViber.setAlpha(1.0f);
                    imageFilterViewTelegram.setAlpha(1.0f);
                }

                // Facebook and Instagram are dimmed on their own field only, independent of the
                // phone number.
                if (clientProfile.getClient().getFacebook().length() == 0)
                    imageFilterViewFacebook.setAlpha(0.2f);
                else imageFilterViewFacebook.setAlpha(1.0f);

                if (clientProfile.getClient().getInstagram().length() == 0)
                    imageFilterViewInstagram.setAlpha(0.2f);
                else imageFilterViewInstagram.setAlpha(1.0f);
            } else {
                constraintLayoutClientHeader.setVisibility(View.INVISIBLE);
                linearLayoutAppointmentsHistory.setVisibility(View.INVISIBLE);
                imageFilterViewClientPhoto.setVisibility(View.INVISIBLE);
                imageFilterViewPhone.setVisibility(View.INVISIBLE);
                imageFilterViewSMS.setVisibility(View.INVISIBLE);
                imageFilterViewWhatsApp.setVisibility(View.INVISIBLE);
                imageFilterViewViber.setVisibility(View.INVISIBLE);
                imageFilterViewTelegram.setVisibility(View.INVISIBLE);
                imageFilterViewFacebook.setVisibility(View.INVISIBLE);
                imageFilterViewInstagram.setVisibility(View.INVISIBLE);
                imageFilterViewOnline.setVisibility(View.INVISIBLE);
                textViewClientGroup.setVisibility(View.INVISIBLE);
                textViewClientName.setVisibility(View.INVISIBLE);
                textViewClientComment.setVisibility(View.INVISIBLE);
                textViewEditContacts.setVisibility(View.INVISIBLE);
                textViewPayed.setVisibility(View.INVISIBLE);
                textViewTips.setVisibility(View.INVISIBLE);
                Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
            }
        } else {
            constraintLayoutClientHeader.setVisibility(View.INVISIBLE);
            linearLayoutAppointmentsHistory.setVisibility(View.INVISIBLE);
            imageFilterViewClientPhoto.setVisibility(View.INVISIBLE);
            imageFilterViewPhone.setVisibility(View.INVISIBLE);
            imageFilterViewSMS.setVisibility(View.INVISIBLE);
            imageFilterViewWhatsApp.setVisibility(View.INVISIBLE);
            imageFilterViewViber.setVisibility(View.INVISIBLE);
            imageFilterViewTelegram.setVisibility(View.INVISIBLE);
            imageFilterViewFacebook.setVisibility(View.INVISIBLE);
            imageFilterViewInstagram.setVisibility(View.INVISIBLE);
            imageFilterViewOnline.setVisibility(View.INVISIBLE);
            textViewClientGroup.setVisibility(View.INVISIBLE);
            textViewClientName.setVisibility(View.INVISIBLE);
            textViewClientComment.setVisibility(View.INVISIBLE);
            textViewEditContacts.setVisibility(View.INVISIBLE);
            textViewPayed.setVisibility(View.INVISIBLE);
            textViewTips.setVisibility(View.INVISIBLE);
            Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
        }

        alertDialogBuilder.setView(dialogView);
        alertDialogClientMini = alertDialogBuilder.create();
        // The transparent window background lets only the layout's own drawable show. getWindow()
        // is non-null once create() has run.
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();

        // clientProfile is assigned in several branches, so it is not effectively final and cannot
        // be captured directly. The listeners capture this copy, which is the profile as loaded
        // when the card opened.
        ClientProfile finalClientProfile = clientProfile;
        constraintLayoutClientHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // timeButtonClick is one field shared by every listener in these dialogs. A tap
                // within 250 ms of any earlier accepted tap is ignored, e.g. taps at 1000 ms and
                // 1200 ms mean the second one is dropped, even on a different button.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_client_name_comment_group, null);

                AppCompatEditText appCompatEditTextName = dialogView.findViewById(R.id.appCompatEditTextName);
                AppCompatEditText appCompatEditTextClientComment = dialogView.findViewById(R.id.appCompatEditTextClientComment);
                AppCompatSpinner appCompatSpinnerClientGroup = dialogView.findViewById(R.id.appCompatSpinnerClientGroup);
                AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

                appCompatEditTextName.setText(finalClientProfile.getClient().getName());
                appCompatEditTextClientComment.setText(finalClientProfile.getClient().getComment());

                alertDialogBuilder.setView(dialogView);
                alertDialogClientNameCommentGroup = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogClientNameCommentGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientNameCommentGroup.show();

                // The group choice is reset from the client every time the editor opens, so an
                // unsaved pick from an earlier opening is dropped.
                selectedClientGroupId = finalClientProfile.getClient().getGroupId();
                int selected = 0;

                List<ClientGroup> clientGroups = new ArrayList<>();

                // With no master model the group list stays empty and the spinner has no items.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated() && mClientsModel != null)
                        clientGroups = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
                    else
                        clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                }

                SpinnerClientGroup[] spinnerClientGroups = new SpinnerClientGroup[clientGroups.size()];
                for (int i = 0; i < clientGroups.size(); i++) {
                    spinnerClientGroups[i] = new SpinnerClientGroup();
                    spinnerClientGroups[i].setId(clientGroups.get(i).getId());
                    spinnerClientGroups[i].setName(clientGroups.get(i).getName());
                    spinnerClientGroups[i].setColor(clientGroups.get(i).getColor());

                    // If no group id matches the client's group, selected stays 0 and the first
                    // group is preselected.
                    if (selectedClientGroupId == clientGroups.get(i).getId()) selected = i;
                }
                SpinnerClientGroupAdapter spinnerClientGroupAdapter = new SpinnerClientGroupAdapter(context,
                        android.R.layout.simple_spinner_dropdown_item, spinnerClientGroups);
                appCompatSpinnerClientGroup.setAdapter(spinnerClientGroupAdapter);
                appCompatSpinnerClientGroup.setSelection(selected);
                // Changing the group needs an active subscription. Without one the spinner is
                // locked, and the saved group is the client's current one.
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
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The save reads this field, not the spinner, so the listener keeps them
                        // in step.
                        selectedClientGroupId = spinnerClientGroups[position].getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Save buttons use a 200 ms window against the same shared timestamp.
                        // Opening the editor at 1000 ms and pressing OK at 1150 ms does nothing.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L)
                            return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // A name that is empty after trimming leaves the editor open with no
                        // message. The comment may be empty and is then saved as "".
                        if (appCompatEditTextName.getText() == null || appCompatEditTextName.getText().toString().trim().length() <= 0)
                            return;

                        String name = appCompatEditTextName.getText().toString().trim();
                        String clientComment = appCompatEditTextClientComment.getText() != null && appCompatEditTextClientComment.getText().toString().trim().length() > 0
                                ? appCompatEditTextClientComment.getText().toString().trim() : "";


                        if (mMasterModel != null) {
                            if (mMasterModel.isDbMigrated()) {
                                // Loading is hidden in both the success and failure listeners.
                                // Only success closes the dialogs.
                                showLoading();

                                // All clients of a migrated master sit in one document,
                                // masters/{id}/database/clients, under the array field "clients".
                                // An edit replaces one element of that array.
                                final DocumentReference documentReference = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("clients");

                                firebaseFirestore.runTransaction(new Transaction.Function<Integer>() {
                                    @Override
                                    public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                                        ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                        int replaced = 0;
                                        if (clientsMigrated != null) {
                                            List<ClientMigrated> clientMigratedList = clientsMigrated.getClients();
                                            // The loop has no break, so every entry whose id
                                            // equals clientId is replaced, and each one adds to
                                            // the counters. If nothing matches, or the document is
                                            // missing, nothing is written and the success listener
                                            // still runs.
                                            for (int i = 0; i < clientMigratedList.size(); i++) {
                                                if (clientMigratedList.get(i).getA() == clientId) {
                                                    ClientMigrated clientMigratedRemove = clientMigratedList.get(i);

                                                    // A new object is built rather than editing the
                                                    // stored one, so the value given to arrayRemove
                                                    // stays equal to what is in the document. Every
                                                    // field is copied from the stored entry except the
                                                    // three filled from the dialog: name, comment and
                                                    // selected group id.
                                                    ClientMigrated clientMigratedNew = new ClientMigrated();
                                                    clientMigratedNew.setA(clientMigratedList.get(i).getA());
                                                    clientMigratedNew.setB(selectedClientGroupId);
                                                    clientMigratedNew.setC(clientMigratedList.get(i).getC());
                                                    clientMigratedNew.setD(name);
                                                    clientMigratedNew.setE(clientMigratedList.get(i).getE());
                                                    clientMigratedNew.setF(clientComment);
                                                    clientMigratedNew.setG(clientMigratedList.get(i).getG());
                                                    clientMigratedNew.setH(clientMigratedList.get(i).getH());
                                                    clientMigratedNew.setI(clientMigratedList.get(i).getI());
                                                    clientMigratedNew.setJ(clientMigratedList.get(i).getJ());
                                                    clientMigratedNew.setK(clientMigratedList.get(i).getK());
                                                    clientMigratedNew.setL(clientMigratedList.get(i).getL());
                                                    clientMigratedNew.setM(clientMigratedList.get(i).isM());

                                                    // arrayRemove matches by whole-value equality, so
                                                    // the element removed must be exactly the object
                                                    // read in this transaction. The edited copy is then
                                                    // added with arrayUnion. Both updates commit
                                                    // together or not at all, so the array never holds
                                                    // both versions and never loses the client.
                                                    transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigratedRemove));
                                                    transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigratedNew));
                                                    replaced++;
                                                }
                                            }
                                        }
                                        return replaced;
                                    }
                                }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                                    @Override
                                    public void onSuccess(Integer replaced) {
                                        Log.d("FS", "Transaction success!");
                                        hideLoading();
                                        // Usage counters grow by one read and two writes
                                        // (remove plus union) per replaced entry, e.g. reads
                                        // 10→11 and writes 20→22, once the transaction committed.
                                        int stats_reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", stats_reads + replaced).apply();
                                        int stats_writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", stats_writes + 2 * replaced).apply();
                                        alertDialogClientNameCommentGroup.dismiss();
                                        alertDialogClientMini.dismiss();
                                        // The migrated path closes both dialogs and only flags
                                        // clientChanged. The mini dialog is not rebuilt here,
                                        // unlike the SQLite path.
                                        clientChanged = true;
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d("FS", "Transaction failure.", e);
                                        hideLoading();
                                        Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                boolean clientEdit = SQLiteHelper.getInstance(context).editClientNameCommentGroup(
                                        sqLiteDatabase, clientId, name, clientComment, selectedClientGroupId);

                                // On success the SQLite path rebuilds the note and reopens the
                                // mini dialog for the same client so it shows the saved values. On
                                // failure both dialogs stay open behind the toast.
                                if (clientEdit) {
                                    alertDialogClientNameCommentGroup.dismiss();
                                    alertDialogClientMini.dismiss();
                                    setNote();
                                    startAlertDialogClientMini(clientId);
                                } else
                                    Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });

        linearLayoutAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // With no master model the tap does nothing. The saloon history opens only for a
                // migrated database with a non-empty saloon id. A null or empty id opens the
                // regular history.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mMasterModel.getSaloonId() != null) {
                            if (mMasterModel.getSaloonId().length() > 0)
                                startAlertDialogAppointmentsHistorySaloon();
                            else startAlertDialogAppointmentsHistory();
                        } else startAlertDialogAppointmentsHistory();
                    } else startAlertDialogAppointmentsHistory();
                }
            }
        });

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.phoneCall(finalClientProfile.getClient().getPhoneNumber(), context);
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(finalClientProfile.getClient().getPhoneNumber(), context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The stored flag is passed to startWhatsApp. It is false until the preference has
                // been written.
                boolean version = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);

                Utils.startWhatsApp(finalClientProfile.getClient().getPhoneNumber(), context, version);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startViber(finalClientProfile.getClient().getPhoneNumber(), "", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startTelegram(finalClientProfile.getClient().getPhoneNumber(),
                        finalClientProfile.getClient().getTelegram(), "", context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(finalClientProfile.getClient().getFacebook(), "", context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(finalClientProfile.getClient().getInstagram(), "", context);
            }
        });

        textViewEditContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_client_contacts, null);

                AppCompatEditText appCompatEditTextPhoneNumber = dialogView.findViewById(R.id.appCompatEditTextPhoneNumber);
                AppCompatEditText appCompatEditTextTelegram = dialogView.findViewById(R.id.appCompatEditTextTelegram);
                AppCompatEditText appCompatEditTextFacebook = dialogView.findViewById(R.id.appCompatEditTextFacebook);
                AppCompatEditText appCompatEditTextInstagram = dialogView.findViewById(R.id.appCompatEditTextInstagram);
                AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

                appCompatEditTextPhoneNumber.setText(finalClientProfile.getClient().getPhoneNumber());
                appCompatEditTextTelegram.setText(finalClientProfile.getClient().getTelegram());
                appCompatEditTextFacebook.setText(finalClientProfile.getClient().getFacebook());
                appCompatEditTextInstagram.setText(finalClientProfile.getClient().getInstagram());

                alertDialogBuilder.setView(dialogView);
                alertDialogClientContacts = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogClientContacts.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientContacts.show();

                // Telegram, Facebook and Instagram need an active subscription to be edited. The
                // phone field is always editable.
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
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L)
                            return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // If any field's Editable is null the save stops silently and the dialog
                        // stays open.
                        if (appCompatEditTextPhoneNumber.getText() == null || appCompatEditTextTelegram.getText() == null ||
                                appCompatEditTextFacebook.getText() == null || appCompatEditTextInstagram.getText() == null)
                            return;

                        String phoneNumber = "";
                        // The phone is trimmed, then apostrophes, hyphens and spaces are removed,
                        // e.g. " +1 555-01'23 " becomes "+15550123". A blank field is saved as "".
                        if (appCompatEditTextPhoneNumber.getText() != null && appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                            phoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim()
                                    .replace("'", "").replace("-", "")
                                    .replace(" ", "");
                        }

                        String telegram = "";
                        // The other contacts only lose apostrophes, and inner spaces are kept,
                        // e.g. "ann o'k" becomes "ann ok".
                        if (appCompatEditTextTelegram.getText().toString().trim().length() > 0)
                            telegram = appCompatEditTextTelegram.getText().toString().trim().replace("'", "");


                        String facebook = "";
                        if (appCompatEditTextFacebook.getText().toString().trim().length() > 0)
                            facebook = appCompatEditTextFacebook.getText().toString().trim().replace("'", "");

                        String instagram = "";
                        if (appCompatEditTextInstagram.getText().toString().trim().length() > 0)
                            instagram = appCompatEditTextInstagram.getText().toString().trim().replace("'", "");

                        if (mMasterModel != null) {
                            if (mMasterModel.isDbMigrated()) {
                                showLoading();

                                // These effectively final copies exist so the transaction function
                                // can capture the local values.
                                String finalPhoneNumber = phoneNumber;
                                String finalFacebook = facebook;
                                String finalTelegram = telegram;
                                String finalInstagram = instagram;
                                final DocumentReference documentReference = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("clients");

                                firebaseFirestore.runTransaction(new Transaction.Function<Integer>() {
                                    @Override
                                    public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                                        ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                        int replaced = 0;
                                        if (clientsMigrated != null) {
                                            List<ClientMigrated> clientMigratedList = clientsMigrated.getClients();
                                            for (int i = 0; i < clientMigratedList.size(); i++) {
                                                if (clientMigratedList.get(i).getA() == clientId) {
                                                    ClientMigrated clientMigratedRemove = clientMigratedList.get(i);


                                                    // Only the four contact values come from the dialog.
                                                    // All other fields, including name, comment and
                                                    // group, are copied unchanged from the stored entry.
                                                    ClientMigrated clientMigratedNew = new ClientMigrated();
                                                    clientMigratedNew.setA(clientMigratedList.get(i).getA());
                                                    clientMigratedNew.setB(clientMigratedList.get(i).getB());
                                                    clientMigratedNew.setC(clientMigratedList.get(i).getC());
                                                    clientMigratedNew.setD(clientMigratedList.get(i).getD());
                                                    clientMigratedNew.setE(finalPhoneNumber);
                                                    clientMigratedNew.setF(clientMigratedList.get(i).getF());
                                                    clientMigratedNew.setG(finalInstagram);
                                                    clientMigratedNew.setH(finalFacebook);
                                                    clientMigratedNew.setI(finalTelegram);
                                                    clientMigratedNew.setJ(clientMigratedList.get(i).getJ());
                                                    clientMigratedNew.setK(clientMigratedList.get(i).getK());
                                                    clientMigratedNew.setL(clientMigratedList.get(i).getL());
                                                    clientMigratedNew.setM(clientMigratedList.get(i).isM());

                                                    // The same remove-then-union replacement as the name
                                                    // editor, with the same equality rule for the
                                                    // removed element.
                                                    transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigratedRemove));
                                                    transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigratedNew));
                                                    replaced++;
                                                }
                                            }
                                        }
                                        return replaced;
                                    }
                                }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                                    @Override
                                    public void onSuccess(Integer replaced) {
                                        Log.d("FS", "Transaction success!");
                                        hideLoading();
                                        int stats_reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", stats_reads + replaced).apply();
                                        int stats_writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", stats_writes + 2 * replaced).apply();
                                        alertDialogClientContacts.dismiss();
                                        alertDialogClientMini.dismiss();
                                        clientChanged = true;
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d("FS", "Transaction failure.", e);
                                        hideLoading();
                                        Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                boolean clientEdit = SQLiteHelper.getInstance(context).editClientContacts(
                                        sqLiteDatabase, clientId, phoneNumber,
                                        telegram, facebook, instagram);

                                if (clientEdit) {
                                    alertDialogClientContacts.dismiss();
                                    alertDialogClientMini.dismiss();
                                    setNote();
                                    startAlertDialogClientMini(clientId);
                                } else
                                    Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });

        // OK only closes the card. Edits are saved by their own dialogs.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogClientMini.dismiss();
            }
        });
    }

    // Dialog with a saloon client's card, contact actions and appointments history
    private void startAlertDialogClientMiniSaloon(int clientId, String miniSaloonMasterFirestoreId, String fullClientFirestoreId) {
        // The context, the Firestore instance, both masters models, sharedSaloonMastersEntity and
        // both preference objects must be set before this runs. All of them are dereferenced
        // without checks.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_client_mini_saloon, null);
        // These locals shadow the fields of the same names. This method only touches the views of
        // its own inflated layout.
        ConstraintLayout constraintLayoutClientPhotoBackground = view.findViewById(R.id.constraintLayoutClientPhotoBackground);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = view.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = view.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = view.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = view.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = view.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = view.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = view.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = view.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = view.findViewById(R.id.textViewClientComment);
        TextView textViewMasterName = view.findViewById(R.id.textViewMasterName);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // The client is found by its local id together with the master's Firestore id, among the
        // cached saloon clients.
        SaloonClient saloonClient = MigratedHelper.getSaloonClient(clientId, miniSaloonMasterFirestoreId,
                mSaloonMastersEntityModel.getClients());
        textViewClientName.setText(saloonClient.getName());
        // getClientGroup() is used without a null check, so every client passed here must have a
        // group.
        String groupName = Utils.getClientGroupName(saloonClient.getClientGroup().getName(), context);
        textViewClientGroup.setText(groupName);
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context,
                Utils.getClientGroupBackground(saloonClient.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context,
                Utils.getClientGroupPhotoBackground(saloonClient.getClientGroup().getColor())));
        // getComment() is dereferenced directly, so the client must carry a non-null comment. An
        // empty comment hides the view instead of leaving a blank line.
        if (saloonClient.getComment().length() > 0) {
            textViewClientComment.setText(saloonClient.getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }
        textViewMasterName.setText(saloonClient.getMasterName());

        // An empty Firestore id means the client has no linked online account. The online badge is
        // hidden and only the saloon-stored thumbnail is tried.
        if (fullClientFirestoreId.length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            firebaseFirestore.collection("clients")
                    .document(fullClientFirestoreId).get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (documentSnapshot.exists()) {
                            FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                            if (firestoreClient != null) {
                                Log.d("FS", "firestoreClient loaded");
                                String thumbnailToken = firestoreClient.getThumbnailToken();
                                // The client's own uploaded thumbnail takes priority. The
                                // thumbnail path stored on the saloon record is used only when the
                                // online client has no token.
                                if (thumbnailToken.length() > 0) {
                                    // The download URL is built from the client id and the token.
                                    // "%2F" is the encoded slash between the folder and the object
                                    // name, because Storage download URLs take the whole object
                                    // path as one segment.
                                    String imagePath = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/client-thumbnail%2F"
                                            + firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                    Picasso.get()
                                            .load(imagePath)
                                            .into(imageFilterViewClientPhoto);
                                } else if (saloonClient.getThumbnailPath().length() > 0) {
                                    String imagePath = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F"
                                            + saloonClient.getThumbnailPath();
                                    Picasso.get()
                                            .load(imagePath)
                                            .into(imageFilterViewClientPhoto);
                                }
                            } else {
                                Log.d("FS", "getFirestoreClient is null");
                                // The document existed but could not be mapped to FirestoreClient.
                                // The photo keeps whatever the layout shows.
                                Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.d("FS", "getFirestoreClient not exists");
                            Toast.makeText(context, context.getString(R.string.toast_error_firestore_client_not_exists), Toast.LENGTH_LONG).show();
                        }
                    })
                    .addOnFailureListener(e -> {
                        Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                        Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                    });
        } else {
            // With no linked account, the photo comes only from the saloon-stored thumbnail path.
            // An empty path leaves the placeholder from the layout.
            if (saloonClient.getThumbnailPath().length() > 0) {
                String imagePath = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F"
                        + saloonClient.getThumbnailPath();
                Picasso.get()
                        .load(imagePath)
                        .into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Without a phone number the phone, SMS, WhatsApp and Viber icons are dimmed. Telegram
        // stays fully visible when a username exists, because it can be opened by username alone.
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
        // Dimming only changes alpha. The click listeners below are attached regardless, so dimmed
        // icons still respond to taps.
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

        builder.setView(view);
        alertDialogClientMiniSaloon = builder.create();
        // The window background is made transparent so only the layout's own background is visible
        // around the dialog content. requireNonNull fails at once if create() returned no window.
        Objects.requireNonNull(alertDialogClientMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // Listeners are attached after show() within the same UI-thread call, so no tap can arrive
        // before they are set.
        alertDialogClientMiniSaloon.show();

        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One timestamp is shared by every control in these dialogs. A tap within 250 ms
                // of any other handled tap, on any control, is ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The builder and view here shadow the outer ones. The appointments dialog has its
                // own layout and is stored in alertDialogAppointmentsMini so the OK button can
                // dismiss it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View view = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);
                TextView textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);
                RecyclerView recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                // The adapter formats prices with the fragment's currency, which is "USD" unless
                // set elsewhere.
                SaloonAppointmentAdapter saloonAppointmentAdapter = new SaloonAppointmentAdapter(currency);
                recyclerViewAppointments.setAdapter(saloonAppointmentAdapter);

                // The cached notes, services and photos lists are only compared by size with the
                // master list. Any of them being shorter is taken to mean that at least one
                // master's data has not been fetched yet, and the history cannot be built from the
                // cache alone.
                if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()
                        || mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size()
                        || mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                    // The list collects the ids of masters that have no month-notes entry yet.
                    // Only these masters are queried.
                    List<String> masterIds = new ArrayList<>();
                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        boolean contains = false;
                        for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                                contains = true;
                            }
                        }
                        if (!contains) masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                    }
                    // The list is empty when the size check was triggered only by services or
                    // photos. In that case the notes query is skipped entirely.
                    if (masterIds.size() > 0) {
                        // The counter starts at 1 for the collection-group query itself, then
                        // gains one per returned document. For example, 5 note documents make this
                        // query add 6 to the stored total.
                        reads = 1; // collectionGroup
                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", masterIds)
                                .get()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        // An empty result is handled like any other: each
                                        // requested master then gets an entry with an empty list
                                        // of notes.
                                        if (task.getResult() != null) {
                                            List<SaloonMasterNotes> saloonMasterNotesList1 = new ArrayList<>();
                                            int readsEvent = 0;
                                            List<MonthNotesMigrated> monthNotesMigratedList = new ArrayList<>();
                                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                MonthNotesMigrated documentMonthNotesMigrated = documentSnapshot.toObject(MonthNotesMigrated.class);
                                                // Documents without a master id or notes are
                                                // dropped, but they are still counted as reads
                                                // below, because Firestore bills every returned
                                                // document.
                                                if (documentMonthNotesMigrated.getMasterId() != null && documentMonthNotesMigrated.getNotes() != null)
                                                    monthNotesMigratedList.add(documentMonthNotesMigrated);
                                                readsEvent += 1;
                                            }
                                            // One SaloonMasterNotes entry is added for every
                                            // requested master, even when no document matched and
                                            // its notes list is empty. This lets the notes list
                                            // reach the master count, so the size check does not
                                            // send the same query again next time.
                                            for (int i = 0; i < masterIds.size(); i++) {
                                                // The name stays empty if no master has this id. If
                                                // several masters share the id, the last one wins.
                                                String masterName = "";
                                                for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIds.get(i)))
                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                }
                                                List<MonthNotesMigrated> monthNotesMigratedListUpdated = new ArrayList<>();
                                                for (int j = 0; j < monthNotesMigratedList.size(); j++) {
                                                    if (monthNotesMigratedList.get(j).getMasterId().equals(masterIds.get(i)))
                                                        monthNotesMigratedListUpdated.add(monthNotesMigratedList.get(j));
                                                }
                                                saloonMasterNotesList1.add(new SaloonMasterNotes(
                                                        masterIds.get(i),
                                                        masterName,
                                                        monthNotesMigratedListUpdated
                                                ));
                                            }
                                            // New entries are appended to the list returned by the
                                            // getter and set back on the model. The model is then
                                            // handed to sharedSaloonMastersEntity so that the
                                            // cache reflects the fetched masters.
                                            List<SaloonMasterNotes> saloonMasterNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                            saloonMasterNotesList.addAll(saloonMasterNotesList1);
                                            mSaloonMastersEntityModel.setMonthNotes(saloonMasterNotesList);
                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                            reads += readsEvent;
                                            // The stored statistic is a running total across
                                            // calls. A saved 40 plus 6 reads from this query
                                            // leaves 46.
                                            int savedReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", savedReads + reads).apply();

                                            if (mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size()
                                                    || mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                                                // Only the services list decides which masters go
                                                // into this query. A master that already has a
                                                // services entry is left out even if its photos
                                                // entry is absent.
                                                List<String> masterIds1 = new ArrayList<>();
                                                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                    boolean masterContains = false;
                                                    for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                                            masterContains = true;
                                                        }
                                                    }
                                                    if (!masterContains) masterIds1.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                }
                                                List<String> typeList = new ArrayList<>();
                                                typeList.add("services");
                                                typeList.add("photos");
                                                // The counter is reset rather than added to, because
                                                // the notes reads were already written to
                                                // preferences above and must not be counted twice.
                                                reads = 1; // collectionGroup
                                                // A single collection-group query brings back both
                                                // services and photos documents. The "type" field of
                                                // each document decides which list it goes to.
                                                if (masterIds1.isEmpty()) saloonAppointmentAdapter.showHistory(clientId, miniSaloonMasterFirestoreId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                                                else firebaseFirestore.collectionGroup("database")
                                                        .whereIn("masterId", masterIds1)
                                                        .whereIn("type", typeList)
                                                        .get()
                                                        .addOnCompleteListener(task1 -> {
                                                            if (task1.isSuccessful()) {
                                                                if (!task1.getResult().isEmpty()) {
                                                                    List<SaloonMasterServices> saloonMasterServicesList1 = new ArrayList<>();
                                                                    List<SaloonMasterPhotos> saloonMasterPhotosList = new ArrayList<>();
                                                                    int readEvents1 = 0;
                                                                    // Documents with a missing or unknown type are
                                                                    // skipped, yet they still count toward the reads,
                                                                    // like every returned document.
                                                                    for (QueryDocumentSnapshot documentSnapshot : task1.getResult()) {
                                                                        String type = documentSnapshot.getString("type");
                                                                        if (type != null) {
                                                                            if (type.equals("services")) {
                                                                                ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                                                // A services entry is kept only when the master id,
                                                                                // the services and the selected services are all
                                                                                // present.
                                                                                if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                                    String masterName = "";
                                                                                    // The name is looked up by master id. It stays empty
                                                                                    // when no master matches, and the last match wins.
                                                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId()))
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                    }
                                                                                    saloonMasterServicesList1.add(new SaloonMasterServices(
                                                                                            servicesMigrated.getMasterId(),
                                                                                            masterName,
                                                                                            servicesMigrated.getServices(),
                                                                                            servicesMigrated.getSelectedServices()
                                                                                    ));
                                                                                }
                                                                            } else if (type.equals("photos")) {
                                                                                PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                                                // A photos entry is kept only when both the master
                                                                                // id and the photos are present.
                                                                                if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                    String masterName = "";
                                                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId()))
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                    }
                                                                                    saloonMasterPhotosList.add(new SaloonMasterPhotos(
                                                                                            photosMigrated.getMasterId(),
                                                                                            masterName,
                                                                                            photosMigrated.getPhotos()
                                                                                    ));
                                                                                }
                                                                            }
                                                                        }
                                                                        readEvents1 += 1;
                                                                    }
                                                                    List<SaloonMasterServices> servicesList = mSaloonMastersEntityModel.getServices();
                                                                    servicesList.addAll(saloonMasterServicesList1);
                                                                    mSaloonMastersEntityModel.setServices(servicesList);
                                                                    List<SaloonMasterPhotos> photosList = mSaloonMastersEntityModel.getPhotos();
                                                                    photosList.addAll(saloonMasterPhotosList);
                                                                    mSaloonMastersEntityModel.setPhotos(photosList);
                                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                                                    // Every document returned by the services and photos
                                                                    // query is added. The query itself was already
                                                                    // counted by the reset to 1.
                                                                    reads += readEvents1;
                                                                    int savedReads1 = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", savedReads1 + reads).apply();

                                                                    List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                                            clientId,
                                                                            miniSaloonMasterFirestoreId,
                                                                            mSaloonMastersEntityModel.getMonthNotes(),
                                                                            mSaloonMastersEntityModel.getServices(),
                                                                            mSaloonMastersEntityModel.getPhotos()
                                                                    );
                                                                    // The comparator arguments are swapped, so
                                                                    // appointments come out newest first. Long.compare
                                                                    // avoids the overflow that subtracting two long
                                                                    // timestamps could cause.
                                                                    saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                                        @Override
                                                                        public int compare(SaloonAppointment saloonAppointment1, SaloonAppointment saloonAppointment2) {
                                                                            return Long.compare(saloonAppointment2.getTimestamp(), saloonAppointment1.getTimestamp());
                                                                        }
                                                                    });
                                                                    // Only an empty history shows the placeholder text.
                                                                    // Otherwise the list is shown, even if it was hidden
                                                                    // earlier.
                                                                    if (saloonAppointments.size() == 0) {
                                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                                    } else {
                                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                    }
                                                                    saloonAppointmentAdapter.setAppointments(saloonAppointments);
                                                                } else {
                                                                    // A successful query with no documents leaves the
                                                                    // services and photos caches unchanged and shows a
                                                                    // generic error.
                                                                    if (task1.getException() != null)
                                                                        Log.d("FS", "load services photos error: " + task1.getException().getMessage());
                                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                                }
                                                            } else {
                                                                if (task1.getException() != null)
                                                                    Log.d("FS", "load services photos error: " + task1.getException().getMessage());
                                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                            } else {
                                                // Notes were just fetched and services and photos
                                                // were already complete, so the history is built
                                                // from the cache at once.
                                                List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                        clientId,
                                                        miniSaloonMasterFirestoreId,
                                                        mSaloonMastersEntityModel.getMonthNotes(),
                                                        mSaloonMastersEntityModel.getServices(),
                                                        mSaloonMastersEntityModel.getPhotos()
                                                );
                                                saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                    @Override
                                                    public int compare(SaloonAppointment saloonAppointment1, SaloonAppointment saloonAppointment2) {
                                                        return Long.compare(saloonAppointment2.getTimestamp(), saloonAppointment1.getTimestamp());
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
                                });
                    } else {
                        // Every master already has notes, so only services and photos are fetched
                        // when either of those lists is still short.
                        if (mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size()
                                || mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                            List<String> masterIds1 = new ArrayList<>();
                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                boolean masterContains = false;
                                for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                        masterContains = true;
                                    }
                                }
                                if (!masterContains) masterIds1.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                            }
                            List<String> typeList = new ArrayList<>();
                            typeList.add("services");
                            typeList.add("photos");
                            reads = 1; // collectionGroup
                            if (masterIds1.isEmpty()) saloonAppointmentAdapter.showHistory(clientId, miniSaloonMasterFirestoreId, mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                            else firebaseFirestore.collectionGroup("database")
                                    .whereIn("masterId", masterIds1)
                                    .whereIn("type", typeList)
                                    .get()
                                    .addOnCompleteListener(task1 -> {
                                        if (task1.isSuccessful()) {
                                            if (!task1.getResult().isEmpty()) {
                                                List<SaloonMasterServices> saloonMasterServicesList1 = new ArrayList<>();
                                                List<SaloonMasterPhotos> saloonMasterPhotosList = new ArrayList<>();
                                                int readEvents1 = 0;
                                                for (QueryDocumentSnapshot documentSnapshot : task1.getResult()) {
                                                    String type = documentSnapshot.getString("type");
                                                    if (type != null) {
                                                        if (type.equals("services")) {
                                                            ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                            if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                String masterName = "";
                                                                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId()))
                                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                }
                                                                saloonMasterServicesList1.add(new SaloonMasterServices(
                                                                        servicesMigrated.getMasterId(),
                                                                        masterName,
                                                                        servicesMigrated.getServices(),
                                                                        servicesMigrated.getSelectedServices()
                                                                ));
                                                            }
                                                        } else if (type.equals("photos")) {
                                                            PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                            if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                String masterName = "";
                                                                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId()))
                                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                }
                                                                saloonMasterPhotosList.add(new SaloonMasterPhotos(
                                                                        photosMigrated.getMasterId(),
                                                                        masterName,
                                                                        photosMigrated.getPhotos()
                                                                ));
                                                            }
                                                        }
                                                    }
                                                    readEvents1 += 1;
                                                }
                                                List<SaloonMasterServices> servicesList = mSaloonMastersEntityModel.getServices();
                                                servicesList.addAll(saloonMasterServicesList1);
                                                mSaloonMastersEntityModel.setServices(servicesList);
                                                List<SaloonMasterPhotos> photosList = mSaloonMastersEntityModel.getPhotos();
                                                photosList.addAll(saloonMasterPhotosList);
                                                mSaloonMastersEntityModel.setPhotos(photosList);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                                reads += readEvents1;
                                                int savedReads1 = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", savedReads1 + reads).apply();

                                                List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                        clientId,
                                                        miniSaloonMasterFirestoreId,
                                                        mSaloonMastersEntityModel.getMonthNotes(),
                                                        mSaloonMastersEntityModel.getServices(),
                                                        mSaloonMastersEntityModel.getPhotos()
                                                );
                                                saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                    @Override
                                                    public int compare(SaloonAppointment saloonAppointment1, SaloonAppointment saloonAppointment2) {
                                                        return Long.compare(saloonAppointment2.getTimestamp(), saloonAppointment1.getTimestamp());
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
                                                if (task1.getException() != null)
                                                    Log.d("FS", "load services photos error: " + task1.getException().getMessage());
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            if (task1.getException() != null)
                                                Log.d("FS", "load services photos error: " + task1.getException().getMessage());
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        } else {
                            // Nothing is missing from the cache, so the history is built without
                            // any query.
                            List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(
                                    clientId,
                                    miniSaloonMasterFirestoreId,
                                    mSaloonMastersEntityModel.getMonthNotes(),
                                    mSaloonMastersEntityModel.getServices(),
                                    mSaloonMastersEntityModel.getPhotos()
                            );
                            saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                @Override
                                public int compare(SaloonAppointment saloonAppointment1, SaloonAppointment saloonAppointment2) {
                                    return Long.compare(saloonAppointment2.getTimestamp(), saloonAppointment1.getTimestamp());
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
                        }
                    }
                } else {
                    // Every cache already has at least as many entries as there are masters. The
                    // history is built synchronously from memory and no Firestore reads are spent.
                    List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(
                            clientId,
                            miniSaloonMasterFirestoreId,
                            mSaloonMastersEntityModel.getMonthNotes(),
                            mSaloonMastersEntityModel.getServices(),
                            mSaloonMastersEntityModel.getPhotos()
                    );
                    saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment saloonAppointment1, SaloonAppointment saloonAppointment2) {
                            return Long.compare(saloonAppointment2.getTimestamp(), saloonAppointment1.getTimestamp());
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
                }

                // The dialog is shown straight away. The asynchronous branches above fill the
                // adapter later, because the adapter was attached to the RecyclerView before the
                // queries started, so their results appear in the already open dialog.
                builder.setView(view);
                alertDialogAppointmentsMini = builder.create();
                Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMini.show();

                saloonAppointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentClick(String comment) {
                        // Inner dialog controls use a 200 ms window but share the same timestamp
                        // as the outer buttons.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                        TextView textViewComment = view.findViewById(R.id.textViewComment);

                        textViewComment.setText(comment);

                        builder.setView(view);
                        alertDialogComment = builder.create();
                        Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogComment.show();
                    }
                });

                saloonAppointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoClick(List<Photo> photos) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // The photo viewer always opens at the first photo of the tapped
                        // appointment.
                        startAlertPhoto(0, photos);
                    }
                });

                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // Only the appointments dialog is closed, and the client card stays open
                        // underneath.
                        alertDialogAppointmentsMini.dismiss();
                    }
                });
            }
        });

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.phoneCall(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The template flag defaults to false when the preference has never been written.
                boolean templateVersion = sharedPreferencesWhatsAppRemindersTemplate
                        .getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(saloonClient.getPhoneNumber(), context, templateVersion);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Viber is opened with an empty message text.
                Utils.startViber(saloonClient.getPhoneNumber(), "", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Telegram receives both the phone number and the username, so either one can be
                // used to open the chat.
                Utils.startTelegram(saloonClient.getPhoneNumber(), saloonClient.getTelegram(), "", context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Facebook is opened with the stored profile value and an empty message.
                Utils.startFacebook(saloonClient.getFacebook(), "", context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Instagram is opened with the stored profile value and an empty message.
                Utils.startInstagram(saloonClient.getInstagram(), "", context);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Closing the card leaves any child dialog opened from it as a separate dialog.
                alertDialogClientMiniSaloon.dismiss();
            }
        });
    }

    /**
     * Builds and shows the client's appointment history, newest first, with photo, comment and
     * reminder actions. Comments and reminders require an active subscription.
     */
    private void startAlertDialogAppointmentsHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_appointments_mini, null);
        TextView textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);
        TextView textViewRemindAboutAllAppointments = view.findViewById(R.id.textViewRemindAboutAllAppointments);
        RecyclerView recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        List<Appointment> appointments = new ArrayList<>();

        // With no master model the list stays empty, and the dialog shows only the "no
        // appointments" text.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mNotesModel != null && mPhotosModel != null && mServicesModel != null) {
                    appointments = MigratedHelper.getAppointmentsHistory(
                            clientId,
                            mNotesModel.getMonthNotesMigrated(),
                            mPhotosModel.getPhotosMigrated().getPhotos(),
                            mServicesModel.getServicesMigrated().getSelectedServices(),
                            mServicesModel.getServicesMigrated().getServices()
                    );
                } else {
                    // Migrated, but one of the three shared models is not set yet, so history is
                    // read from SQLite instead.
                    appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(clientId);
                }
            } else {
                appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(clientId);
            }
        }

        // Newest first: o2 is compared before o1, so larger timestamps sort to the top.
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
            }
        });

        // Effectively final copy, so the listeners below can capture the sorted list.
        List<Appointment> finalAppointments = appointments;

        if (finalAppointments.size() == 0) {
            textViewNoAppointments.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE, so the hidden reminder text still takes up its space in
            // the layout.
            textViewRemindAboutAllAppointments.setVisibility(View.INVISIBLE);
        } else {
            textViewNoAppointments.setVisibility(View.GONE);
            textViewRemindAboutAllAppointments.setVisibility(View.VISIBLE);
        }

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        AppointmentAdapter appointmentAdapter = new AppointmentAdapter(finalAppointments, currency);
        recyclerViewAppointments.setAdapter(appointmentAdapter);

        builder.setView(view);
        alertDialogAppointmentsMini = builder.create();
        // Transparent window background, so only the inflated layout's own background is drawn.
        // getWindow() is non-null once create() has run.
        Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAppointmentsMini.show();

        // Listeners are attached after show(), which is still before any tap can reach them on the
        // main thread.
        appointmentAdapter.setOnPhotoAppointmentsHistoryClickListener(new AppointmentAdapter.OnPhotoAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoAppointmentsHistoryClick(List<Photo> photos) {
                // All four handlers share timeButtonClick, so a tap within 200 ms of the last
                // accepted tap on any of these controls is dropped. For example, a tap at 1000 ms
                // is accepted and one at 1150 ms is ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Opens the photo viewer at the first photo of the tapped appointment.
                startAlertPhoto(0, photos);
            }
        });

        appointmentAdapter.setOnCommentAppointmentsHistoryClickListener(new AppointmentAdapter.OnCommentAppointmentsHistoryClickListener() {
            @Override
            public void onCommentAppointmentsHistoryClickListener(String comment) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // A missing master model gets the same "profile is loading" toast as one still
                // loading.
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                            ((TextView) view.findViewById(R.id.textViewComment)).setText(comment);

                            builder.setView(view);
                            alertDialogComment = builder.create();
                            Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                            alertDialogComment.show();
                        } else {
                            // Without an active subscription, both dialogs and this fragment
                            // close. The reload model is published with the
                            // navigate-to-subscriptions flag set. This expects
                            // alertDialogClientMini to have been created already.
                            alertDialogAppointmentsMini.dismiss();
                            alertDialogClientMini.dismiss();
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            // Records that the reload model was already handed to sharedReload.
                            setReloadModel = true;
                            NoteClientDialogFragment.this.dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                }
            }
        });

        textViewRemindAboutAllAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            // Sends for the whole sorted list shown in the dialog, not for a
                            // single appointment.
                            sendRemind(finalAppointments);
                        } else {
                            alertDialogAppointmentsMini.dismiss();
                            alertDialogClientMini.dismiss();
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            NoteClientDialogFragment.this.dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                }
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogAppointmentsMini.dismiss();
            }
        });
    }

    /**
     * Builds and shows the history dialog. The history is computed at once when the cached notes,
     * services and photos each cover every master. Otherwise it first loads notes, then services
     * and photos, for the masters lacking them, and fills the list when the loads finish. Any
     * failure or empty services and photos result only shows an error toast.
     */
    private void startAlertDialogAppointmentsHistorySaloon() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = getLayoutInflater()
                .inflate(R.layout.dialog_appointments_mini_saloon, null);

        TextView textViewNoAppointments = view
                .findViewById(R.id.textViewNoAppointments);

        RecyclerView recyclerViewAppointments = view
                .findViewById(R.id.recyclerViewAppointments);

        // This local button from the dialog layout shadows the field of the same name. The OK
        // listener below is attached to this local one.
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false));

        SaloonAppointmentAdapter saloonAppointmentAdapter = new SaloonAppointmentAdapter(currency);

        recyclerViewAppointments.setAdapter(saloonAppointmentAdapter);

        // The cache counts as complete when each list has at least as many entries as there are
        // masters. For example, with 3 masters and 3 notes, 3 services and 2 photos entries, the
        // condition fails and the else branch loads what is missing.
        if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size()
                && mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()
                && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

            List<SaloonAppointment> saloonAppointments = MigratedHelper
                    .getSaloonAppointmentsHistory(
                            clientId,
                            mMasterModel.getId(),
                            mSaloonMastersEntityModel.getMonthNotes(),
                            mSaloonMastersEntityModel.getServices(),
                            mSaloonMastersEntityModel.getPhotos()
                    );

            // Sorts newest first: o2 is compared before o1, so larger timestamps come earlier.
            saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                @Override
                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                }
            });

            // An empty history shows the placeholder text and hides the list; otherwise the
            // reverse.
            if (saloonAppointments.size() == 0) {
                textViewNoAppointments.setVisibility(View.VISIBLE);
                recyclerViewAppointments.setVisibility(View.GONE);
            } else {
                textViewNoAppointments.setVisibility(View.GONE);
                recyclerViewAppointments.setVisibility(View.VISIBLE);
            }

            saloonAppointmentAdapter.setAppointments(saloonAppointments);

        } else {

            // Collects the ids of masters that have no notes entry at all. The inner loop does not
            // stop at a match, which only costs extra comparisons.
            List<String> loadNotesMasterIdsList = new ArrayList<>();

            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean monthNotesIsEmpty = true;

                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId()
                            .equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                        monthNotesIsEmpty = false;
                    }
                }

                if (monthNotesIsEmpty) {
                    loadNotesMasterIdsList.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }

            if (loadNotesMasterIdsList.size() > 0) {

                // The read counter starts at 1 for the query itself, and one is added per returned
                // document. The callback's local reads shadows this field, so the field is reached
                // through NoteClientDialogFragment.this.
                reads = 1;

                // collectionGroup matches every subcollection named "notes", filtered to the
                // missing masters. The size check above ensures whereIn never gets an empty list
                // on this path.
                firebaseFirestore.collectionGroup("notes")
                        .whereIn("masterId", loadNotesMasterIdsList)
                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    // An empty result is handled like any other: each requested
                                    // master then gets an entry with an empty list of notes.
                                    if (task.getResult() != null) {

                                        List<SaloonMasterNotes> saloonMasterNotesList = new ArrayList<>();

                                        List<MonthNotesMigrated> loadNotesMigrated = new ArrayList<>();

                                        // Counts only the documents of this query; the field holds
                                        // the starting 1.
                                        int reads = 0;

                                        for (QueryDocumentSnapshot q : task.getResult()) {

                                            MonthNotesMigrated mNotes = q.toObject(MonthNotesMigrated.class);

                                            // Documents missing masterId or notes are left out but
                                            // still counted as reads.
                                            if (mNotes.getMasterId() != null && mNotes.getNotes() != null) {
                                                loadNotesMigrated.add(mNotes);
                                            }

                                            reads++;
                                        }

                                        // Every requested master gets a SaloonMasterNotes entry,
                                        // even with no matching documents (an empty notes list).
                                        // This raises the notes count to the master count, so the
                                        // same masters are not queried again. masterName stays ""
                                        // when the id is not among the masters.
                                        for (int i = 0; i < loadNotesMasterIdsList.size(); i++) {

                                            String masterName = "";

                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(loadNotesMasterIdsList.get(i))) {
                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                }
                                            }

                                            List<MonthNotesMigrated> masterNotes = new ArrayList<>();

                                            for (int j = 0; j < loadNotesMigrated.size(); j++) {
                                                if (loadNotesMigrated.get(j).getMasterId().equals(loadNotesMasterIdsList.get(i))) {
                                                    masterNotes.add(loadNotesMigrated.get(j));
                                                }
                                            }

                                            saloonMasterNotesList.add(new SaloonMasterNotes(loadNotesMasterIdsList.get(i), masterName, masterNotes));
                                        }

                                        // Appends the new entries to the list from the model and
                                        // sets it back. The model is then published through
                                        // sharedSaloonMastersEntity, so later openings reuse it
                                        // instead of querying.
                                        List<SaloonMasterNotes> saloonMastersNotes = mSaloonMastersEntityModel.getMonthNotes();

                                        saloonMastersNotes.addAll(saloonMasterNotesList);

                                        mSaloonMastersEntityModel.setMonthNotes(saloonMastersNotes);

                                        sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                        // Total for this load is 1 plus one per document,
                                        // including documents skipped for missing fields. For
                                        // example, 3 documents gives lastReads = 4.
                                        int lastReads = NoteClientDialogFragment.this.reads + reads;

                                        NoteClientDialogFragment.this.reads = lastReads;

                                        int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                                        // The stored value is a running total: every completed
                                        // load adds its lastReads to the value already under this
                                        // key, starting from 0 when the key is absent.
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statReads + lastReads).apply();

                                        // With notes now cached, the history is built at once only
                                        // if services and photos also meet the master count.
                                        // Otherwise a second query fetches them before anything is
                                        // shown.
                                        if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()
                                                && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                                            List<SaloonAppointment> saloonAppointments = MigratedHelper
                                                    .getSaloonAppointmentsHistory(
                                                            clientId,
                                                            mMasterModel.getId(),
                                                            mSaloonMastersEntityModel.getMonthNotes(),
                                                            mSaloonMastersEntityModel.getServices(),
                                                            mSaloonMastersEntityModel.getPhotos()
                                                    );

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

                                            // The id list is built only from masters with no
                                            // services entry; photos are requested for the same
                                            // ids. A master that has services cached but no photos
                                            // is not included.
                                            List<String> loadServicesPhotosMasterIdsList = new ArrayList<>();

                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                boolean servicesIsEmpty = true;

                                                for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId()
                                                            .equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                                        servicesIsEmpty = false;
                                                    }
                                                }

                                                if (servicesIsEmpty) {
                                                    loadServicesPhotosMasterIdsList.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                }
                                            }

                                            List<String> typesList = new ArrayList<>();

                                            typesList.add("services");
                                            typesList.add("photos");

                                            // Resets the field to 1 rather than adding to it,
                                            // because the notes reads were already written to the
                                            // stored total above. For example, notes returned 3
                                            // documents and 4 was stored; this query returns 5
                                            // documents, so 1 + 5 = 6 is added next, not 4 + 6.
                                            NoteClientDialogFragment.this.reads = 1;

                                            if (loadServicesPhotosMasterIdsList.isEmpty()) saloonAppointmentAdapter.showHistory(clientId, mMasterModel.getId(), mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                                            else firebaseFirestore.collectionGroup("database")
                                                    .whereIn("masterId", loadServicesPhotosMasterIdsList)
                                                    .whereIn("type", typesList).get()
                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onComplete(Task<QuerySnapshot> task) {
                                                            if (task.isSuccessful()) {

                                                                if (!task.getResult().isEmpty()) {

                                                                    List<SaloonMasterServices> saloonMasterServicesList = new ArrayList<>();

                                                                    List<SaloonMasterPhotos> saloonMasterPhotosList = new ArrayList<>();

                                                                    int reads = 0;

                                                                    for (QueryDocumentSnapshot q : task.getResult()) {

                                                                        // The type field is read before mapping so each
                                                                        // document goes to the matching model. Documents
                                                                        // with no type or another type are skipped but still
                                                                        // counted.
                                                                        String type = q.getString("type");

                                                                        if (type != null) {
                                                                            if (type.equals("services")) {
                                                                                ServicesMigrated servicesMigrated = q.toObject(ServicesMigrated.class);

                                                                                if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null
                                                                                        && servicesMigrated.getSelectedServices() != null) {

                                                                                    String masterName = "";

                                                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId()
                                                                                                .equals(servicesMigrated.getMasterId())) {
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                                        }
                                                                                    }

                                                                                    // Unlike notes, only masters whose documents came
                                                                                    // back get services or photos entries. A master with
                                                                                    // no documents gets none, so the size checks stay
                                                                                    // unmet and the next opening queries again.
                                                                                    saloonMasterServicesList.add(
                                                                                            new SaloonMasterServices(
                                                                                                    servicesMigrated.getMasterId(),
                                                                                                    masterName,
                                                                                                    servicesMigrated.getServices(),
                                                                                                    servicesMigrated.getSelectedServices()
                                                                                            )
                                                                                    );
                                                                                }
                                                                            } else if (type.equals("photos")) {
                                                                                PhotosMigrated photosMigrated = q.toObject(PhotosMigrated.class);

                                                                                if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                    String masterName = "";

                                                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId()
                                                                                                .equals(photosMigrated.getMasterId())) {
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                                        }
                                                                                    }

                                                                                    saloonMasterPhotosList.add(
                                                                                            new SaloonMasterPhotos(
                                                                                                    photosMigrated.getMasterId(),
                                                                                                    masterName,
                                                                                                    photosMigrated.getPhotos()
                                                                                            )
                                                                                    );
                                                                                }
                                                                            }
                                                                        }

                                                                        reads++;
                                                                    }

                                                                    // Services and photos are appended and published the
                                                                    // same way as notes, so both lists grow only by the
                                                                    // masters just loaded.
                                                                    List<SaloonMasterServices> saloonMasterServices = mSaloonMastersEntityModel.getServices();

                                                                    saloonMasterServices.addAll(saloonMasterServicesList);

                                                                    mSaloonMastersEntityModel.setServices(saloonMasterServices);

                                                                    List<SaloonMasterPhotos> saloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();

                                                                    saloonMasterPhotos.addAll(saloonMasterPhotosList);

                                                                    mSaloonMastersEntityModel.setPhotos(saloonMasterPhotos);

                                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                    int lastReads = NoteClientDialogFragment.this.reads + reads;

                                                                    NoteClientDialogFragment.this.reads = lastReads;

                                                                    int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statReads + lastReads).apply();

                                                                    // After this second load the history is built
                                                                    // unconditionally, whether or not the size checks
                                                                    // would now pass.
                                                                    List<SaloonAppointment> saloonAppointments = MigratedHelper
                                                                            .getSaloonAppointmentsHistory(
                                                                                    clientId,
                                                                                    mMasterModel.getId(),
                                                                                    mSaloonMastersEntityModel.getMonthNotes(),
                                                                                    mSaloonMastersEntityModel.getServices(),
                                                                                    mSaloonMastersEntityModel.getPhotos()
                                                                            );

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
                                                                    // On a successful but empty result the exception is
                                                                    // null, so only the toast is shown.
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
                // Every master already has notes here, so only services and photos can be short.
                // If they meet the master count, the history is built straight from the cache
                // without any query.
                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()
                        && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                    List<SaloonAppointment> saloonAppointments = MigratedHelper
                            .getSaloonAppointmentsHistory(
                                    clientId,
                                    mMasterModel.getId(),
                                    mSaloonMastersEntityModel.getMonthNotes(),
                                    mSaloonMastersEntityModel.getServices(),
                                    mSaloonMastersEntityModel.getPhotos()
                            );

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
                    List<String> loadServicesPhotosMasterIdsList = new ArrayList<>();

                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        boolean servicesIsEmpty = true;

                        for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId()
                                    .equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                servicesIsEmpty = false;
                            }
                        }

                        if (servicesIsEmpty) {
                            loadServicesPhotosMasterIdsList.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                        }
                    }

                    List<String> typesList = new ArrayList<>();

                    typesList.add("services");
                    typesList.add("photos");

                    // Starts this query's count at 1. This path makes no notes query, so only this
                    // query is added to the stored total.
                    NoteClientDialogFragment.this.reads = 1;

                    if (loadServicesPhotosMasterIdsList.isEmpty()) saloonAppointmentAdapter.showHistory(clientId, mMasterModel.getId(), mSaloonMastersEntityModel, textViewNoAppointments, recyclerViewAppointments);
                    else firebaseFirestore.collectionGroup("database")
                            .whereIn("masterId", loadServicesPhotosMasterIdsList)
                            .whereIn("type", typesList).get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {

                                        if (!task.getResult().isEmpty()) {

                                            List<SaloonMasterServices> saloonMasterServicesList = new ArrayList<>();

                                            List<SaloonMasterPhotos> saloonMasterPhotosList = new ArrayList<>();

                                            // Counts only this query's documents; the field was
                                            // set to 1 just before the query.
                                            int reads = 0;

                                            for (QueryDocumentSnapshot q : task.getResult()) {

                                                String type = q.getString("type");

                                                if (type != null) {
                                                    if (type.equals("services")) {
                                                        ServicesMigrated servicesMigrated = q.toObject(ServicesMigrated.class);

                                                        if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null
                                                                && servicesMigrated.getSelectedServices() != null) {

                                                            String masterName = "";

                                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId()
                                                                        .equals(servicesMigrated.getMasterId())) {
                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                }
                                                            }

                                                            saloonMasterServicesList.add(
                                                                    new SaloonMasterServices(
                                                                            servicesMigrated.getMasterId(),
                                                                            masterName,
                                                                            servicesMigrated.getServices(),
                                                                            servicesMigrated.getSelectedServices()
                                                                    )
                                                            );
                                                        }
                                                    } else if (type.equals("photos")) {
                                                        PhotosMigrated photosMigrated = q.toObject(PhotosMigrated.class);

                                                        if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                            String masterName = "";

                                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId()
                                                                        .equals(photosMigrated.getMasterId())) {
                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                }
                                                            }

                                                            saloonMasterPhotosList.add(
                                                                    new SaloonMasterPhotos(
                                                                            photosMigrated.getMasterId(),
                                                                            masterName,
                                                                            photosMigrated.getPhotos()
                                                                    )
                                                            );
                                                        }
                                                    }
                                                }

                                                reads++;
                                            }

                                            List<SaloonMasterServices> saloonMasterServices = mSaloonMastersEntityModel.getServices();

                                            saloonMasterServices.addAll(saloonMasterServicesList);

                                            mSaloonMastersEntityModel.setServices(saloonMasterServices);

                                            List<SaloonMasterPhotos> saloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();

                                            saloonMasterPhotos.addAll(saloonMasterPhotosList);

                                            mSaloonMastersEntityModel.setPhotos(saloonMasterPhotos);

                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                            int lastReads = NoteClientDialogFragment.this.reads + reads;

                                            NoteClientDialogFragment.this.reads = lastReads;

                                            int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statReads + lastReads).apply();

                                            List<SaloonAppointment> saloonAppointments = MigratedHelper
                                                    .getSaloonAppointmentsHistory(
                                                            clientId,
                                                            mMasterModel.getId(),
                                                            mSaloonMastersEntityModel.getMonthNotes(),
                                                            mSaloonMastersEntityModel.getServices(),
                                                            mSaloonMastersEntityModel.getPhotos()
                                                    );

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

        // The dialog is built and shown right away, even while a Firestore load is still pending.
        // The callbacks later fill in the placeholder and list views of this already shown dialog.
        builder.setView(view);

        alertDialogAppointmentsMiniSaloon = builder.create();

        // Transparent window background so only the inflated layout's own background shows.
        // requireNonNull throws if the created dialog has no window.
        Objects.requireNonNull(alertDialogAppointmentsMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogAppointmentsMiniSaloon.show();

        saloonAppointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onCommentClick(String comment) {
                // A single timeButtonClick is shared by the comment, photo and OK handlers. Any
                // tap within 200 ms of an accepted tap on any of them is ignored. elapsedRealtime
                // is monotonic, so wall-clock changes do not affect this.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                // A new comment dialog is created on every accepted tap and replaces the reference
                // in alertDialogCommentSaloon.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                View view = getLayoutInflater()
                        .inflate(R.layout.dialog_comment, null);

                TextView textViewComment = view.findViewById(R.id.textViewComment);

                textViewComment.setText(comment);

                builder.setView(view);

                alertDialogCommentSaloon = builder.create();

                Objects.requireNonNull(alertDialogCommentSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

                alertDialogCommentSaloon.show();
            }
        });

        saloonAppointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoClick(List<Photo> photos) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                // Passes 0 and the whole photo list of the tapped appointment.
                startAlertPhoto(0, photos);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                // Only the history dialog is dismissed; any comment dialog opened from it is a
                // separate AlertDialog.
                alertDialogAppointmentsMiniSaloon.dismiss();
            }
        });
    }

    /**
     * Sorts the caller's list in place by timestamp. Channels the client has no contact data for
     * are only dimmed to 0.2 alpha; their buttons still react to taps.
     */
    private void sendRemind(List<Appointment> mAppointments) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_remind_about_all_appointments, null);

        ImageFilterView imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewWhatsApp = view.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewSMS = view.findViewById(R.id.imageFilterViewSMS);
        final ClientProfile finalClientProfile;
        ClientProfile clientProfile = new ClientProfile();
        // With a null master model, the empty ClientProfile created above is used as it is.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                // Migrated data is only read when both models are loaded; otherwise the profile
                // comes from SQLite, as for unmigrated data.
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
        }

        // A final copy is needed because clientProfile is reassigned above, and the anonymous
        // listeners can only capture effectively final locals.
        finalClientProfile = clientProfile;

        // Viber, WhatsApp and SMS all address the phone number, so one empty number dims all
        // three.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewViber.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
        } else {
            imageFilterViewViber.setAlpha(1f);
            imageFilterViewWhatsApp.setAlpha(1f);
            imageFilterViewSMS.setAlpha(1f);
        }
        if (clientProfile.getClient().getTelegram().length() == 0) {
            imageFilterViewTelegram.setAlpha(0.2f);
        } else {
            imageFilterViewTelegram.setAlpha(1f);
        }
        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1f);
        }
        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1f);
        }

        // Converted to seconds before taking the start of the day. The filter below compares
        // appointment timestamps against that start value.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        long startOfDayTimestamp = Utils.getStartOfDayFromTimestamp(currentTimestamp);

        mAppointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment lhs, Appointment rhs) {
                return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
            }
        });

        StringBuilder mAppointmentsAnyNotTodayBuilder = new StringBuilder();
        for (int i = 0; i < mAppointments.size(); i++) {
            // The test is strictly greater than the start of today, so earlier hours of today stay
            // in the list. Only entries at or before midnight are dropped. With a start of
            // 1700000000, a timestamp of 1700000000 is left out and 1700003600 is kept.
            if (mAppointments.get(i).getTimestamp() > startOfDayTimestamp) {
                mAppointmentsAnyNotTodayBuilder.append(Utils.getDateFromTimestamp(mAppointments.get(i).getTimestamp()));
                mAppointmentsAnyNotTodayBuilder.append(" ");
                mAppointmentsAnyNotTodayBuilder.append(context.getString(R.string.on));
                mAppointmentsAnyNotTodayBuilder.append(" ");
                mAppointmentsAnyNotTodayBuilder.append(mAppointments.get(i).getTime());
                // Each line reads "<date> <on-string> <time>" and ends in a newline, so the text
                // ends with a trailing newline.
                mAppointmentsAnyNotTodayBuilder.append("\n");
            }
        }
        // Empty when no appointment passes the filter. Every button then shows the "no
        // appointments in future" toast instead of opening an app.
        final String mAppointmentsAnyNotToday = mAppointmentsAnyNotTodayBuilder.toString();

        // A header line followed by the appointment lines, reused unchanged by every channel.
        final String remind = context.getString(R.string.remind_you_about_all_your_appointments) + "\n" +
                mAppointmentsAnyNotToday;

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: the timestamp is only updated when the tap is accepted.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    Utils.startViber(finalClientProfile.getClient().getPhoneNumber(), remind, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    // Telegram receives both the phone number and the Telegram handle; every other
                    // channel receives only one of them.
                    Utils.startTelegram(finalClientProfile.getClient().getPhoneNumber(),finalClientProfile.getClient().getTelegram(), remind, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    Utils.startFacebook(finalClientProfile.getClient().getFacebook(), remind, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    Utils.startInstagram(finalClientProfile.getClient().getInstagram(), remind, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    sendWhatsAppRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), remind);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    sendSMSRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), remind);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setView(view);
        alertDialogAnyRemind = builder.create();
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    /**
     * The phone number is appended to the URL as it is, the message encoded. A stored preference picks
     * WhatsApp Business or regular WhatsApp. When the chosen app is reported as installed, the
     * intent is started directly without the fallback chain.
     */
    private void sendWhatsAppRemindAppointments(String phoneNumber, String message) {
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + Uri.encode(message);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));

        // Preference true means WhatsApp Business. A missing key defaults to false, which means
        // regular WhatsApp.
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            i.setPackage("com.whatsapp.w4b");
        } else {
            i.setPackage("com.whatsapp");
        }

        // An empty number only shows a toast; no activity is started.
        if (phoneNumber.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(i);
                } else {
                    // The package check reported the app missing, so the pinned package is still
                    // tried first. Only if that throws does the chain move on.
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        try {
                            // Retries with an empty package string, then with null (no package
                            // restriction), so any app that handles the URL can open it. The toast
                            // appears only when all three attempts throw.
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
                        } catch (Exception ex) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exc) {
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

    /**
     * The number goes into an sms: URI and the text into the "sms_body" extra. The intent is built
     * before the check but only started when a number exists.
     */
    private void sendSMSRemindAppointments(String phoneNumber, String message) {
        Intent sms = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
        sms.putExtra("sms_body", message);
        if (phoneNumber.length() > 0) {
            context.startActivity(sms);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a pager of photos at currentItem. Tapping a page opens that single photo full screen,
     * loaded from Firebase Storage under "note-photo/" (%2F is the encoded slash).
     */
    private void startAlertPhoto(int currentItem, List<Photo> finalPhotoList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_photo, null);

        final ViewPager2 viewPagerPhoto = view.findViewById(R.id.viewPagerPhoto);

        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(finalPhotoList);
        viewPagerPhoto.setAdapter(photoViewPagerAdapter);

        // Two offscreen pages plus disabled clipping let neighbouring photos show at the sides of
        // the current one.
        viewPagerPhoto.setOffscreenPageLimit(2);
        viewPagerPhoto.setClipToPadding(false);
        viewPagerPhoto.setClipChildren(false);
        // ViewPager2 holds its pages in an inner RecyclerView at child index 0. Overscroll is
        // turned off on that view, because the pager itself does not expose it.
        RecyclerView recyclerView = (RecyclerView) viewPagerPhoto.getChildAt(0);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer transformerImages = new CompositePageTransformer();
        // The margin is given in pixels, so the visible gap between pages varies with screen
        // density.
        transformerImages.addTransformer(new MarginPageTransformer(30));
        transformerImages.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // Vertical scale is 1.0 at position 0, 0.9 at ±0.5 and 0.8 at ±1. It keeps
                // shrinking further out, for example 0.6 at ±2.
                float s = 0.8f + (1 - Math.abs(position)) * 0.2f;
                page.setScaleY(s);
            }
        });
        viewPagerPhoto.setPageTransformer(transformerImages);

        // Set after the adapter so the index refers to loaded pages. false jumps straight there
        // without scrolling through the pages in between.
        viewPagerPhoto.setCurrentItem(currentItem, false);

        builder.setView(view);
        alertDialogPhoto = builder.create();
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();

        photoViewPagerAdapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String photoName) {
                new StfalconImageViewer.Builder<>(getContext(),
                        Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_STORAGE_BUCKET/o/note-photo%2F" + photoName),
                        new ImageLoader<String>() {
                            @Override
                            public void loadImage(ImageView imageView, String image) {
                                Picasso.get().load(image).into(imageView);
                            }
                        })
                        .withHiddenStatusBar(false)
                        .show();
            }
        });
    }


    /**
     * Runs only when timeError is false and the master is authenticated, has an active
     * subscription of type 2 and has reminders on. No call is made when the reminder moment is not
     * after System.currentTimeMillis(). When no document exists for the date, the only effect is a
     * log line; nothing is created here.
     */
    private void changeMasterReminder(String time, final String date, long timestamp, final int noteId) {
        if (!timeError) {
            if (mMasterModel.isAuth() && mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2 && mMasterModel.isReminders()) {
                long addToTimestampSeconds = Utils.getRemindersTimestampOld(time, timestamp, mMasterModel.getRemindersTime());
                long currentTimestamp = System.currentTimeMillis();
                if (currentTimestamp < addToTimestampSeconds) {
                    CollectionReference collectionReferenceMastersReminders = firebaseFirestore.collection("masters-reminders");
                    Query queryMastersReminders;
                    queryMastersReminders = collectionReferenceMastersReminders.whereEqualTo("masterId", mMasterModel.getId())
                            .whereEqualTo("date", date)
                            .limit(1);
                    queryMastersReminders.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (!task.getResult().isEmpty()) {
                                    Log.d("FS", "queryMasterReminder task.getResult() not empty, update reminder");
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        final FirestoreMasterReminder firestoreMasterReminderResult = document.toObject(FirestoreMasterReminder.class);
                                        // Documents whose mapped id is null are skipped.
                                        if (firestoreMasterReminderResult.getId() != null) {
                                            boolean needUpdate = false;
                                            // This check uses the query snapshot. The transaction
                                            // below re-reads the document, so the edit is applied
                                            // to its current contents.
                                            for (int j = 0; j < firestoreMasterReminderResult.getNotes().size(); j++) {
                                                if (firestoreMasterReminderResult.getNotes().get(j).getNoteId() == noteId) {
                                                    needUpdate = true;
                                                }
                                            }
                                            if (needUpdate) {
                                                final DocumentReference documentReferenceMasterReminder = firebaseFirestore.collection("masters-reminders").document(firestoreMasterReminderResult.getId());
                                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                    @Override
                                                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                        DocumentSnapshot documentSnapshotMasterReminder = transaction.get(documentReferenceMasterReminder);
                                                        FirestoreMasterReminder firestoreMasterReminder = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                                        if (firestoreMasterReminder != null) {
                                                            List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();
                                                            for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                                                if (firestoreReminderNotes.get(i).getNoteId() == noteId) {
                                                                    // Every entry carrying this noteId gets the new
                                                                    // time, duplicates included.
                                                                    firestoreReminderNotes.get(i).setTime(time);
                                                                }
                                                            }
                                                            List<String> appointmentsSortListForUpload = new ArrayList<>();
                                                            for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                                                appointmentsSortListForUpload.add(firestoreReminderNotes.get(i).getTime());
                                                            }
                                                            // Times are sorted as strings, ignoring case. The
                                                            // first entry is only the earliest when all times
                                                            // share a zero-padded format: "09:30" sorts before
                                                            // "10:00", but "9:30" sorts after it.
                                                            appointmentsSortListForUpload.sort(new Comparator<String>() {
                                                                @Override
                                                                public int compare(String lhs, String rhs) {
                                                                    return lhs.compareToIgnoreCase(rhs);
                                                                }
                                                            });
                                                            // The earliest note time becomes the document's
                                                            // time, and the reminder timestamp is derived from
                                                            // it.
                                                            String firestoreReminderTime = appointmentsSortListForUpload.get(0);
                                                            // Uses the timestamp parameter, not the field of the
                                                            // same name.
                                                            Date firestoreReminderTimestamp = Utils.getFirestoreRemindersTimestampOld(firestoreReminderTime, timestamp, mMasterModel.getRemindersTime());
                                                            // notes, time and timestamp are written in one
                                                            // update so they never disagree. A failed
                                                            // transaction is only logged.
                                                            transaction.update(documentReferenceMasterReminder,
                                                                    "notes",
                                                                    firestoreReminderNotes,
                                                                    "time",
                                                                    firestoreReminderTime,
                                                                    "timestamp",
                                                                    firestoreReminderTimestamp);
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
                                    Log.d("FS", "queryMasterReminder task.getResult() is empty, create new reminder");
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
     * Unlike changeMasterReminder, this needs only authentication and subscription type 2, so it
     * still runs with reminders off or the subscription inactive. It works on the date, noteId,
     * savedTime and timestamp fields.
     */
    private void removeMasterReminder() {
        if (mMasterModel.isAuth() && mMasterModel.getSubsType() == 2) {
            FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote(noteId, savedTime);
            CollectionReference collectionReferenceMastersReminders = firebaseFirestore.collection("masters-reminders");
            Query queryMastersReminders;
            queryMastersReminders = collectionReferenceMastersReminders
                    .whereEqualTo("masterId", mMasterModel.getId())
                    .whereEqualTo("date", date)
                    .whereArrayContains("notes", firestoreReminderNote)
                    .limit(1);
            queryMastersReminders.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful() && !task.getResult().isEmpty()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            final FirestoreMasterReminder firestoreMasterReminderResult = document.toObject(FirestoreMasterReminder.class);
                            if (firestoreMasterReminderResult.getId() != null) {
                                final DocumentReference documentReferenceMasterReminder = firebaseFirestore.collection("masters-reminders").document(firestoreMasterReminderResult.getId());
                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                    @Override
                                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                        DocumentSnapshot documentSnapshotMasterReminder = transaction.get(documentReferenceMasterReminder);
                                        FirestoreMasterReminder firestoreMasterReminder = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                        if (firestoreMasterReminder != null) {
                                            List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();

                                            for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                                if (firestoreReminderNotes.get(i).getNoteId() == noteId)
                                                    firestoreReminderNotes.remove(firestoreReminderNotes.get(i));
                                            }

                                            // When no note is left, the whole document is deleted
                                            // rather than kept with an empty list. This branch
                                            // also ensures get(0) below has an entry.
                                            if (firestoreReminderNotes.size() > 0) {
                                                List<String> appointmentsSortListForUpload = new ArrayList<>();
                                                for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                                    appointmentsSortListForUpload.add(firestoreReminderNotes.get(i).getTime());
                                                }
                                                appointmentsSortListForUpload.sort(new Comparator<String>() {
                                                    @Override
                                                    public int compare(String lhs, String rhs) {
                                                        return lhs.compareToIgnoreCase(rhs);
                                                    }
                                                });
                                                String firestoreReminderTime = appointmentsSortListForUpload.get(0);
                                                // Unlike changeMasterReminder, this uses the
                                                // timestamp field of the fragment.
                                                Date firestoreReminderTimestamp = Utils.getFirestoreRemindersTimestampOld(firestoreReminderTime, timestamp, mMasterModel.getRemindersTime());
                                                transaction.update(documentReferenceMasterReminder,
                                                        "notes",
                                                        firestoreReminderNotes,
                                                        "time",
                                                        firestoreReminderTime,
                                                        "timestamp",
                                                        firestoreReminderTimestamp);
                                            } else {
                                                transaction.delete(documentReferenceMasterReminder);
                                            }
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
                }
            });
        }
    }

    /**
     * Updates a stored note inside one Firestore transaction. It rewrites the note in the month
     * document and updates selected services, and, when the time changed, moves the client's
     * appointment and reminders and the master reminder. A master who is not the owner of their
     * saloon also triggers saloon notifications. The outcome is reported through noteIsExists and
     * noteChangeError.
     */
    private void updateNote(String noteComment, String newService){
        showLoading();
        // The counters and flags are reset on every call because the transaction callbacks read
        // them after it finishes.
        reads = 0;
        writes = 0;
        noteChangeError = false;
        noteIsExists = false;

        boolean isOwnerMasterAndroid = false;
        boolean isSaloonOwnerMasterExists = false;
        String saloonOwnerFcmToken = "";
        String noteServices = "";

        // Saloon notifications apply only to a master who belongs to a saloon and is not its
        // owner. The owner's token and platform come from the last matching entry in the masters
        // list, and stay "" and false if the owner is not listed.
        if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0 && !mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
            isSaloonOwnerMasterExists = true;

            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                    saloonOwnerFcmToken = mSaloonMastersModel.getSaloonMasters().get(j).getFcmToken();
                    isOwnerMasterAndroid = mSaloonMastersModel.getSaloonMasters().get(j).isAndroid();
                }
            }

            StringBuilder sb = new StringBuilder();

            // The services text lists the typed-in service first, then the names of the selected
            // services, one per line. For example, "Nails" plus selected "Cut" and "Dye" gives
            // "Nails\nCut\nDye".
            if (newService.length() > 0 || selectedServicesIds.size() > 0) {
                if (newService.length() > 0) {
                    sb.append(newService).append("\n");
                }
                if (selectedServicesIds.size() > 0) {
                    for (int j = 0; j < selectedServicesIds.size(); j++) {
                        for (int g = 0; g < mServicesModel.getServicesMigrated().getServices().size(); g++) {
                            if (selectedServicesIds.get(j) == mServicesModel.getServicesMigrated().getServices().get(g).getA()) {
                                sb.append(mServicesModel.getServicesMigrated().getServices().get(g).getB());
                                // No separator follows the last selected id, so the text has no
                                // trailing newline when that service is found.
                                if (j < selectedServicesIds.size() - 1) {
                                    sb.append("\n");
                                }
                            }
                        }
                    }
                }
            }
            noteServices = sb.toString();
        }

        DocumentReference documentReferenceServices = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("services");

        DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("notes")
                .collection("notes").document(monthYear);

        // Effectively final copies are needed so the anonymous transaction function can capture
        // these locals.
        boolean finalIsSaloonOwnerMasterExists = isSaloonOwnerMasterExists;
        String finalSaloonOwnerFcmToken = saloonOwnerFcmToken;
        boolean finalIsOwnerMasterAndroid = isOwnerMasterAndroid;
        String finalNoteServices = noteServices;

        // Firestore may run this function more than once when a document it read changes before
        // commit, so every field it sets or increments (reads, writes, noteIsExists,
        // noteChangeError) is touched once per attempt, and only the last attempt's writes are
        // committed.
        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                    @Override
                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                        // Both documents are read up front, before any write. toObject gives null
                        // for a missing document. A missing month document means nothing is
                        // written and noteIsExists stays false.
                        DocumentSnapshot monthaNotesDocumentSnapshot = transaction.get(documentReferenceMonthNotes);
                        DocumentSnapshot serviceDocumentSnapshot = transaction.get(documentReferenceServices);
                        MonthNotesMigrated monthNotesMigrated = monthaNotesDocumentSnapshot.toObject(MonthNotesMigrated.class);
                        ServicesMigrated servicesMigrated = serviceDocumentSnapshot.toObject(ServicesMigrated.class);

                        // Counts the two documents read above, for the statistics saved on
                        // success.
                        reads += 2;

                        if (monthNotesMigrated != null) {
                            for (int i = 0; i < monthNotesMigrated.getNotes().size(); i++) {
                                if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {
                                    // The stored note must still match every value this dialog
                                    // loaded (id, client, timestamp, saved time, date). Any
                                    // difference means the note was changed since it was opened,
                                    // and nothing is written for it.
                                    if (monthNotesMigrated.getNotes().get(i).getE() == clientId && monthNotesMigrated.getNotes().get(i).getF().equals( clientFirestoreId) && monthNotesMigrated.getNotes().get(i).getB() == timestamp && monthNotesMigrated.getNotes().get(i).getC().equals( savedTime) && monthNotesMigrated.getNotes().get(i).getD().equals( date)) {

                                        NoteMigrated noteMigratedOld = monthNotesMigrated.getNotes().get(i);

                                        NoteMigrated noteMigratedNew = new NoteMigrated();
                                        noteMigratedNew.setA(monthNotesMigrated.getNotes().get(i).getA());
                                        noteMigratedNew.setB(monthNotesMigrated.getNotes().get(i).getB());
                                        noteMigratedNew.setC(selectedTime);
                                        noteMigratedNew.setD(monthNotesMigrated.getNotes().get(i).getD());
                                        noteMigratedNew.setE(monthNotesMigrated.getNotes().get(i).getE());
                                        noteMigratedNew.setF(monthNotesMigrated.getNotes().get(i).getF());
                                        noteMigratedNew.setG(monthNotesMigrated.getNotes().get(i).getG());
                                        noteMigratedNew.setH(monthNotesMigrated.getNotes().get(i).isH());
                                        noteMigratedNew.setI(serviceTime);
                                        noteMigratedNew.setJ(noteComment);
                                        noteMigratedNew.setK(personalEvent);
                                        noteMigratedNew.setL(income);
                                        noteMigratedNew.setM(tips);
                                        noteMigratedNew.setN(expenses);

                                        // An empty clientFirestoreId means the note has no client
                                        // document to update.
                                        if (clientFirestoreId.length() > 0) {
                                            // The client's side (appointment, notification,
                                            // reminders) changes only when the time itself
                                            // changed. Edits to income, comment and other fields
                                            // stay within this master's documents.
                                            if (!savedTime.equals(selectedTime)) {
                                                DocumentReference documentReferenceClient = firebaseFirestore.collection("clients").document(clientFirestoreId);
                                                // This read must come before any transaction write
                                                // on this path, because Firestore rejects reads
                                                // issued after a write in the same transaction. The
                                                // reminder branch below only reads before it writes.
                                                DocumentSnapshot clientDocumentSnapshot = transaction.get(documentReferenceClient);
                                                reads += 1;
                                                FirestoreClient firestoreClient = clientDocumentSnapshot.toObject(FirestoreClient.class);

                                                if (firestoreClient != null) {
                                                    for (int g = 0; g < firestoreClient.getAppointments().size(); g++) {
                                                        // The appointment is matched on note id, master,
                                                        // timestamp, saved time and date. If none matches,
                                                        // the client document is left unchanged and no
                                                        // client notification is sent.
                                                        if (firestoreClient.getAppointments().get(g).getNoteId() == noteId && firestoreClient.getAppointments().get(g).getMasterId().equals(mMasterModel.getId()) && (firestoreClient.getAppointments().get(g).getTimestamp() == timestamp && firestoreClient.getAppointments().get(g).getTime().equals(savedTime) && firestoreClient.getAppointments().get(g).getDate().equals(date))) {
                                                            FirestoreAppointment appointmentOld = firestoreClient.getAppointments().get(g);

                                                            FirestoreAppointment appointmentNew = new FirestoreAppointment();
                                                            appointmentNew.setMasterId(firestoreClient.getAppointments().get(g).getMasterId());
                                                            appointmentNew.setNoteId(firestoreClient.getAppointments().get(g).getNoteId());
                                                            appointmentNew.setTimestamp(timestamp);
                                                            appointmentNew.setTime(selectedTime);
                                                            appointmentNew.setDate(date);

                                                            String documentReminderId = "";

                                                            // Master reminders are touched only when there is no
                                                            // time error, reminders are enabled, and the notes
                                                            // model is present. Otherwise the note itself is
                                                            // still updated below.
                                                            if (!timeError && mMasterModel.isReminders() && mNotesModel != null) {
                                                                if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                                                    String masterReminderId = "";

                                                                    // If several entries exist for this date, the last
                                                                    // one wins. An empty result means no reminder
                                                                    // document exists yet for the day.
                                                                    for (int j = 0; j < monthNotesMigrated.getMasterReminders().size(); j++) {
                                                                        if (monthNotesMigrated.getMasterReminders().get(j).getA().equals(date)) {
                                                                            masterReminderId = monthNotesMigrated.getMasterReminders().get(j).getB();
                                                                        }
                                                                    }
                                                                    // There is no reminder for this date yet, so a new
                                                                    // document is created with an auto id that lists
                                                                    // only this note.
                                                                    if (masterReminderId.length() <= 0) {
                                                                        //NEED ADD REMINDERS
                                                                        DocumentReference docRef = firebaseFirestore.collection("masters-reminders").document();

                                                                        List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();

                                                                        FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                                        // A new reminder lists just this note, at its new
                                                                        // time.
                                                                        firestoreReminderNote.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                                                        firestoreReminderNote.setTime(selectedTime);
                                                                        firestoreReminderNotes.add(firestoreReminderNote);

                                                                        FirestoreMasterReminder masterReminderNew = new FirestoreMasterReminder();
                                                                        masterReminderNew.setId(docRef.getId());
                                                                        masterReminderNew.setMasterId(mMasterModel.getId());
                                                                        masterReminderNew.setTime(selectedTime);
                                                                        masterReminderNew.setDate(date);
                                                                        masterReminderNew.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                                        masterReminderNew.setNotes(firestoreReminderNotes);

                                                                        documentReminderId = docRef.getId();
                                                                        transaction.set(docRef, masterReminderNew);
                                                                        writes += 1;
                                                                    } else {
                                                                        //NEED UPDATE REMINDERS, EDIT TIME

                                                                        DocumentReference docRef = firebaseFirestore.collection("masters-reminders").document(masterReminderId);
                                                                        // This read also has to precede this path's writes.
                                                                        // The set at the new-reminder branch is in the other
                                                                        // arm, so it never runs before this get.
                                                                        DocumentSnapshot documentSnapshot = transaction.get(docRef);
                                                                        reads += 1;

                                                                        FirestoreMasterReminder firestoreMasterReminder = documentSnapshot.toObject(FirestoreMasterReminder.class);

                                                                        if (firestoreMasterReminder != null) {
                                                                            List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();

                                                                            boolean noteTimeExists = false;

                                                                            for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                                                if (firestoreReminderNotes.get(j).getNoteId() == noteId) {
                                                                                    firestoreReminderNotes.get(j).setTime(selectedTime);
                                                                                    noteTimeExists = true;
                                                                                }
                                                                            }

                                                                            // A note missing from an existing reminder is
                                                                            // appended so that its time is taken into account
                                                                            // when choosing the earliest time.
                                                                            if (!noteTimeExists) {
                                                                                firestoreReminderNotes.add(new FirestoreReminderNote(monthNotesMigrated.getNotes().get(i).getA(), selectedTime));
                                                                            }

                                                                            List<String> timeStrings = new ArrayList<>();
                                                                            for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                                                timeStrings.add(firestoreReminderNotes.get(j).getTime());
                                                                            }

                                                                            // Times sort as plain strings. This gives
                                                                            // chronological order only for zero-padded "HH:mm"
                                                                            // values; for example "14:00" and "09:30" sort to
                                                                            // "09:30" first. The earliest time then drives the
                                                                            // reminder's time and timestamp.
                                                                            timeStrings.sort(new Comparator<String>() {
                                                                                @Override
                                                                                public int compare(String s1, String s2) {
                                                                                    return s1.compareToIgnoreCase(s2);
                                                                                }
                                                                            });

                                                                            // The list is never empty here, because this note is
                                                                            // either already in it or was added just above.
                                                                            String firstTime = timeStrings.get(0);

                                                                            writes += 1;
                                                                            // The whole notes list is written back, replacing
                                                                            // the stored array with the copy that was edited in
                                                                            // memory.
                                                                            transaction.update(docRef,
                                                                                    "notes", firestoreReminderNotes,
                                                                                    "time", firstTime,
                                                                                    "timestamp", Utils.getFirestoreRemindersTimestamp(firstTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())
                                                                            );
                                                                        }
                                                                    }
                                                                } else {
                                                                    Log.d("FS", "to late for remind");
                                                                }
                                                            }


                                                            // Only a newly created master reminder is recorded
                                                            // in masterReminders. An existing one found for this
                                                            // date is already listed there.
                                                            if (documentReminderId.length() > 0) {
                                                                MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                                                                masterReminderMigrated.setA(date);
                                                                masterReminderMigrated.setB(documentReminderId);

                                                                writes += 1;
                                                                transaction.update(documentReferenceMonthNotes,
                                                                        "notes", FieldValue.arrayUnion(noteMigratedNew),
                                                                        "masterReminders", FieldValue.arrayUnion(masterReminderMigrated)
                                                                );
                                                            } else {
                                                                writes += 1;
                                                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(noteMigratedNew));
                                                            }

                                                            // The appointment moves to the new time through the
                                                            // same remove-then-union replacement, so
                                                            // appointmentOld must equal the stored element
                                                            // exactly.
                                                            transaction.update(documentReferenceClient, "appointments", FieldValue.arrayRemove(appointmentOld));
                                                            transaction.update(documentReferenceClient, "appointments", FieldValue.arrayUnion(appointmentNew));

                                                            // An auto-id document under the client's fcm
                                                            // collection carries a "transfer" notification from
                                                            // the saved time to the new one on the same date.
                                                            DocumentReference clientFcmDocRef = firebaseFirestore.collection("clients").document(clientFirestoreId).collection("fcm").document();
                                                            FirestoreClientNotification firestoreClientNotification = new FirestoreClientNotification();
                                                            firestoreClientNotification.setType("transfer");
                                                            firestoreClientNotification.setId(clientFcmDocRef.getId());
                                                            firestoreClientNotification.setMasterName(mMasterModel.getName());
                                                            firestoreClientNotification.setTimeFrom(savedTime);
                                                            firestoreClientNotification.setTimeTo(selectedTime);
                                                            firestoreClientNotification.setDateFrom(date);
                                                            firestoreClientNotification.setDateTo(date);

                                                            transaction.set(clientFcmDocRef, firestoreClientNotification);

                                                            // This counts the two appointment updates and the
                                                            // notification document.
                                                            writes += 3;

                                                            //checking reminders
                                                            if (monthNotesMigrated.getClientReminders().size() > 0) {
                                                                for (int j = 0; j < monthNotesMigrated.getClientReminders().size(); j++) {
                                                                    if (monthNotesMigrated.getClientReminders().get(j).getA() == noteId) {
                                                                        boolean deleteFirstReminder = false;
                                                                        boolean deleteSecondReminder = false;

                                                                        if (monthNotesMigrated.getClientReminders().get(j).getB().length() > 0) {
                                                                            DocumentReference clientReminderDocRef = firebaseFirestore.collection("clients-reminders-2").document(monthNotesMigrated.getClientReminders().get(j).getB());

                                                                            // When createRemind says it is too late for this
                                                                            // value, the reminder document is deleted. Otherwise
                                                                            // it is moved to the new time and its timestamp is
                                                                            // recomputed with the same value.
                                                                            if (!Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 120)) {
                                                                                //DELETE REMINDER
                                                                                transaction.delete(clientReminderDocRef);
                                                                                deleteFirstReminder = true;
                                                                            } else {
                                                                                //UPDATE REMINDER
                                                                                transaction.update(clientReminderDocRef,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 120),
                                                                                        "time", selectedTime
                                                                                );
                                                                                writes += 1;
                                                                            }
                                                                        }

                                                                        if (monthNotesMigrated.getClientReminders().get(j).getC().length() > 0) {
                                                                            DocumentReference clientReminderDocRef = firebaseFirestore.collection("clients-reminders-26").document(monthNotesMigrated.getClientReminders().get(j).getC());

                                                                            // The second reminder document follows the same rule
                                                                            // as the first, using 1560 in place of 120.
                                                                            if (!Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), 1560)) {
                                                                                //DELETE REMINDER
                                                                                transaction.delete(clientReminderDocRef);
                                                                                deleteSecondReminder = true;
                                                                            } else {
                                                                                //UPDATE REMINDER
                                                                                transaction.update(clientReminderDocRef,
                                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), 1560),
                                                                                        "time", selectedTime
                                                                                );
                                                                                writes += 1;
                                                                            }
                                                                        }

                                                                        // Each client reminder entry is rewritten to match
                                                                        // what happened to its two documents. A deleted
                                                                        // document's id is blanked, both deleted removes the
                                                                        // entry, and neither deleted leaves the entry as it
                                                                        // is.
                                                                        if (deleteFirstReminder && !deleteSecondReminder) {
                                                                            ClientReminderMigrated clientReminderMigratedOld = monthNotesMigrated.getClientReminders().get(j);

                                                                            ClientReminderMigrated clientReminderMigratedNew = new ClientReminderMigrated();
                                                                            clientReminderMigratedNew.setA(monthNotesMigrated.getClientReminders().get(j).getA());
                                                                            clientReminderMigratedNew.setB("");
                                                                            clientReminderMigratedNew.setC(monthNotesMigrated.getClientReminders().get(j).getC());

                                                                            // This is the same remove-then-union replacement
                                                                            // used for notes. clientReminderMigratedOld must be
                                                                            // the exact snapshot element for arrayRemove to
                                                                            // match it.
                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigratedOld));
                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(clientReminderMigratedNew));
                                                                            Log.d("FS", "reminder document id changed 2");
                                                                            writes += 2;
                                                                        } else if (!deleteFirstReminder && deleteSecondReminder) {
                                                                            ClientReminderMigrated clientReminderMigratedOld = monthNotesMigrated.getClientReminders().get(j);

                                                                            ClientReminderMigrated clientReminderMigratedNew = new ClientReminderMigrated();
                                                                            clientReminderMigratedNew.setA(monthNotesMigrated.getClientReminders().get(j).getA());
                                                                            clientReminderMigratedNew.setB(monthNotesMigrated.getClientReminders().get(j).getB());
                                                                            clientReminderMigratedNew.setC("");

                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigratedOld));
                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(clientReminderMigratedNew));
                                                                            writes += 2;
                                                                            Log.d("FS", "reminder document id changed 26");
                                                                        } else if (deleteFirstReminder && deleteSecondReminder) {
                                                                            ClientReminderMigrated clientReminderMigratedOld = monthNotesMigrated.getClientReminders().get(j);
                                                                            transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigratedOld));
                                                                            Log.d("FS", "reminder document id deleted");
                                                                            writes += 2;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Without a linked client document, only the master
                                            // reminder and month notes are updated for a time
                                            // change.
                                            if (!savedTime.equals(selectedTime)) {
                                                String documentReminderId = "";

                                                if (!timeError && mMasterModel.isReminders() && mNotesModel != null) {
                                                    if (Utils.createRemind(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())) {
                                                        String masterReminderId = "";

                                                        for (int j = 0; j < monthNotesMigrated.getMasterReminders().size(); j++) {
                                                            if (monthNotesMigrated.getMasterReminders().get(j).getA().equals(date)) {
                                                                masterReminderId = monthNotesMigrated.getMasterReminders().get(j).getB();
                                                            }
                                                        }
                                                        if (masterReminderId.length() <= 0) {
                                                            //NEED ADD REMINDERS
                                                            DocumentReference docRef = firebaseFirestore.collection("masters-reminders").document();

                                                            List<FirestoreReminderNote> firestoreReminderNotes = new ArrayList<>();

                                                            FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote();
                                                            firestoreReminderNote.setNoteId(monthNotesMigrated.getNotes().get(i).getA());
                                                            firestoreReminderNote.setTime(selectedTime);
                                                            firestoreReminderNotes.add(firestoreReminderNote);

                                                            FirestoreMasterReminder masterReminderNew = new FirestoreMasterReminder();
                                                            masterReminderNew.setId(docRef.getId());
                                                            masterReminderNew.setMasterId(mMasterModel.getId());
                                                            masterReminderNew.setTime(selectedTime);
                                                            masterReminderNew.setDate(date);
                                                            masterReminderNew.setTimestamp(Utils.getFirestoreRemindersTimestamp(selectedTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                            masterReminderNew.setNotes(firestoreReminderNotes);

                                                            documentReminderId = docRef.getId();
                                                            transaction.set(docRef, masterReminderNew);
                                                            writes += 1;
                                                        } else {
                                                            //NEED UPDATE REMINDERS, EDIT TIME

                                                            DocumentReference docRef = firebaseFirestore.collection("masters-reminders").document(masterReminderId);
                                                            DocumentSnapshot documentSnapshot = transaction.get(docRef);
                                                            reads += 1;

                                                            FirestoreMasterReminder firestoreMasterReminder = documentSnapshot.toObject(FirestoreMasterReminder.class);

                                                            if (firestoreMasterReminder != null) {
                                                                List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();

                                                                boolean noteTimeExists = false;

                                                                for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                                    if (firestoreReminderNotes.get(j).getNoteId() == noteId) {
                                                                        firestoreReminderNotes.get(j).setTime(selectedTime);
                                                                        noteTimeExists = true;
                                                                    }
                                                                }

                                                                if (!noteTimeExists) {
                                                                    firestoreReminderNotes.add(new FirestoreReminderNote(monthNotesMigrated.getNotes().get(i).getA(), selectedTime));
                                                                }

                                                                List<String> timeStrings = new ArrayList<>();
                                                                for (int j = 0; j < firestoreReminderNotes.size(); j++) {
                                                                    timeStrings.add(firestoreReminderNotes.get(j).getTime());
                                                                }

                                                                timeStrings.sort(new Comparator<String>() {
                                                                    @Override
                                                                    public int compare(String s1, String s2) {
                                                                        return s1.compareToIgnoreCase(s2);
                                                                    }
                                                                });

                                                                String firstTime = timeStrings.get(0);

                                                                writes += 1;
                                                                transaction.update(docRef,
                                                                        "notes", firestoreReminderNotes,
                                                                        "time", firstTime,
                                                                        "timestamp", Utils.getFirestoreRemindersTimestamp(firstTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime())
                                                                );
                                                            }
                                                        }
                                                    } else {
                                                        Log.d("FS", "to late for remind");
                                                    }
                                                }

                                                if (documentReminderId.length() > 0) {
                                                    MasterReminderMigrated masterReminderMigrated = new MasterReminderMigrated();
                                                    masterReminderMigrated.setA(date);
                                                    masterReminderMigrated.setB(documentReminderId);

                                                    writes += 1;
                                                    transaction.update(documentReferenceMonthNotes,
                                                            "notes", FieldValue.arrayUnion(noteMigratedNew),
                                                            "masterReminders", FieldValue.arrayUnion(masterReminderMigrated)
                                                    );
                                                } else {
                                                    writes += 1;
                                                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(noteMigratedNew));
                                                }
                                            }
                                        }

                                        // With neither a typed-in service nor any selection, the
                                        // note ends up with no selected services: every entry
                                        // linked to noteId is removed.
                                        if (newService.length() <= 0 && selectedServicesIds.size() <= 0) {
                                            if (servicesMigrated != null) {
                                                List<SelectedServiceMigrated> selectedServiceMigrateds = new ArrayList<>();

                                                for (int j = 0; j < servicesMigrated.getSelectedServices().size(); j++) {
                                                    if (servicesMigrated.getSelectedServices().get(j).getC() == noteId) {
                                                        selectedServiceMigrateds.add(servicesMigrated.getSelectedServices().get(j));
                                                    }
                                                }

                                                // arrayRemove is called only when something matches,
                                                // so no empty update is written.
                                                if (selectedServiceMigrateds.size() > 0) {
                                                    writes += 1;
                                                    transaction.update(documentReferenceServices, "selectedServices", FieldValue.arrayRemove(selectedServiceMigrateds.toArray()));
                                                }
                                            }
                                        } else {
                                            if (servicesMigrated != null) {
                                                if (selectedServicesIds.size() > 0) {
                                                    //new selected services exists
                                                    int selectedServiceLastIdNew = servicesMigrated.getSelectedServiceLastId() + 1;

                                                    List<SelectedServiceMigrated> selectedServiceMigratedListNew = new ArrayList<>();

                                                    for (int j = 0; j < selectedServicesIds.size(); j++) {
                                                        SelectedServiceMigrated selectedServiceMigrated = new SelectedServiceMigrated();
                                                        selectedServiceMigrated.setA(selectedServiceLastIdNew + j);
                                                        selectedServiceMigrated.setB(selectedServicesIds.get(j));
                                                        selectedServiceMigrated.setC(monthNotesMigrated.getNotes().get(i).getA());
                                                        selectedServiceMigratedListNew.add(selectedServiceMigrated);
                                                    }

                                                    // This makes the counter the last id actually used.
                                                    // In the example, 11 + (3 - 1) = 13, which is what
                                                    // gets stored as selectedServiceLastId.
                                                    selectedServiceLastIdNew += selectedServiceMigratedListNew.size() - 1;

                                                    if (newService.length() > 0) {
                                                        int newServiceId = servicesMigrated.getServiceLastId() + 1;
                                                        ServiceMigrated serviceMigratedNew = new ServiceMigrated();
                                                        serviceMigratedNew.setA(newServiceId);
                                                        serviceMigratedNew.setB(newService);
                                                        serviceMigratedNew.setC("");
                                                        serviceMigratedNew.setD(0);

                                                        // The entry for the typed-in service takes the next
                                                        // id after the selected ones; in the example that is
                                                        // 14, and 14 becomes the stored last id.
                                                        selectedServiceLastIdNew += 1;
                                                        SelectedServiceMigrated selectedServiceMigrated = new SelectedServiceMigrated();
                                                        selectedServiceMigrated.setA(selectedServiceLastIdNew);
                                                        selectedServiceMigrated.setB(newServiceId);
                                                        selectedServiceMigrated.setC(monthNotesMigrated.getNotes().get(i).getA());

                                                        selectedServiceMigratedListNew.add(selectedServiceMigrated);

                                                        writes += 1;
                                                        transaction.update(documentReferenceServices,
                                                                "serviceLastId", newServiceId,
                                                                "services", FieldValue.arrayUnion(serviceMigratedNew),
                                                                "selectedServiceLastId", selectedServiceLastIdNew,
                                                                "selectedServices", FieldValue.arrayUnion(selectedServiceMigratedListNew.toArray())
                                                        );
                                                    } else {
                                                        writes += 1;
                                                        transaction.update(documentReferenceServices,
                                                                "selectedServiceLastId", selectedServiceLastIdNew,
                                                                "selectedServices", FieldValue.arrayUnion(selectedServiceMigratedListNew.toArray())
                                                        );
                                                    }
                                                } else {
                                                    //new selected services not exist
                                                    int serviceLastIdNew = servicesMigrated.getServiceLastId() + 1;
                                                    int selectedServiceLastIdNew = servicesMigrated.getSelectedServiceLastId() + 1;

                                                    ServiceMigrated serviceMigrated = new ServiceMigrated();
                                                    serviceMigrated.setA(serviceLastIdNew);
                                                    serviceMigrated.setB(newService);
                                                    serviceMigrated.setC("");
                                                    serviceMigrated.setD(0);

                                                    SelectedServiceMigrated selectedServiceMigrated =  new SelectedServiceMigrated();
                                                    selectedServiceMigrated.setA(selectedServiceLastIdNew);
                                                    selectedServiceMigrated.setB(serviceLastIdNew);
                                                    selectedServiceMigrated.setC(monthNotesMigrated.getNotes().get(i).getA());

                                                    writes += 1;
                                                    transaction.update(documentReferenceServices,
                                                            "serviceLastId", serviceLastIdNew,
                                                            "services", FieldValue.arrayUnion(serviceMigrated),
                                                            "selectedServiceLastId", selectedServiceLastIdNew,
                                                            "selectedServices", FieldValue.arrayUnion(selectedServiceMigrated)
                                                    );
                                                }

                                                // Old selections for this note are removed after the
                                                // new ones are added. They come from the snapshot
                                                // taken before this update, so the freshly numbered
                                                // entries never match and stay in place.
                                                List<SelectedServiceMigrated> selectedServiceMigrateds = new ArrayList<>();

                                                for (int j = 0; j < servicesMigrated.getSelectedServices().size(); j++) {
                                                    if (servicesMigrated.getSelectedServices().get(j).getC() == noteId) {
                                                        selectedServiceMigrateds.add(servicesMigrated.getSelectedServices().get(j));
                                                    }
                                                }

                                                if (selectedServiceMigrateds.size() > 0) {
                                                    writes += 1;
                                                    transaction.update(documentReferenceServices, "selectedServices", FieldValue.arrayRemove(selectedServiceMigrateds.toArray()));
                                                }
                                            }
                                        }

                                        // Replacing an array element takes two steps: arrayRemove
                                        // drops only an element equal in every field to
                                        // noteMigratedOld, which comes straight from the snapshot,
                                        // and arrayUnion then adds the new one. Keep remove before
                                        // union; the reverse order would drop the new element
                                        // whenever it equals the old one.
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(noteMigratedOld));
                                        transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(noteMigratedNew));
                                        writes += 2;

                                        // The saloon owner is notified of a time change and of an
                                        // income change separately, each in its own fcm document
                                        // with an auto id.
                                        if (finalIsSaloonOwnerMasterExists) {
                                            if (!savedTime.equals(selectedTime)) {
                                                DocumentReference fcmDocRef = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                        .collection("fcm").document();
                                                FirestoreSaloonNotification saloonNotification = new FirestoreSaloonNotification();
                                                saloonNotification.setId(fcmDocRef.getId());
                                                saloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                                saloonNotification.setType("new_transfer_in_master_self");
                                                saloonNotification.setFcmToken(finalSaloonOwnerFcmToken);
                                                saloonNotification.setAndroid(finalIsOwnerMasterAndroid);
                                                saloonNotification.setHolderName(mMasterModel.getName());
                                                saloonNotification.setClientName(clientName);
                                                saloonNotification.setTransferFromDate(date);
                                                saloonNotification.setTransferFromTime(savedTime);
                                                saloonNotification.setTransferToDate(date);
                                                saloonNotification.setTransferToTime(selectedTime);
                                                saloonNotification.setNoteServices(finalNoteServices);

                                                transaction.set(fcmDocRef, saloonNotification);
                                                writes += 1;
                                            }

                                            // Income going from 0 to any other value counts as new
                                            // income. Going from a positive value to a different
                                            // one counts as changed income. A negative saved
                                            // income sends neither.
                                            if (savedIncome == 0 && savedIncome != income) {
                                                String selectedIncome = Utils.getCurrency(currency, context) + " " + income;

                                                DocumentReference fcmDocRef = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                        .collection("fcm").document();
                                                FirestoreSaloonNotification saloonNotification = new FirestoreSaloonNotification();
                                                saloonNotification.setId(fcmDocRef.getId());
                                                saloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                                saloonNotification.setType("new_income_in_master_self");
                                                saloonNotification.setFcmToken(finalSaloonOwnerFcmToken);
                                                saloonNotification.setAndroid(finalIsOwnerMasterAndroid);
                                                saloonNotification.setHolderName(mMasterModel.getName());
                                                saloonNotification.setClientName(clientName);
                                                saloonNotification.setNoteServices(finalNoteServices);
                                                saloonNotification.setNoteDate(date);
                                                saloonNotification.setNoteTime(savedTime);
                                                saloonNotification.setIncome(selectedIncome);

                                                transaction.set(fcmDocRef, saloonNotification);
                                                writes += 1;
                                            } else if (savedIncome > 0 && savedIncome != income) {
                                                String selectedSavedIncome = Utils.getCurrency(currency, context) + " " + savedIncome;
                                                String selectedIncome = Utils.getCurrency(currency, context) + " " + income;

                                                DocumentReference fcmDocRef = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId())
                                                        .collection("fcm").document();
                                                FirestoreSaloonNotification saloonNotification = new FirestoreSaloonNotification();
                                                saloonNotification.setId(fcmDocRef.getId());
                                                saloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                                saloonNotification.setType("changed_income_in_master_self");
                                                saloonNotification.setFcmToken(finalSaloonOwnerFcmToken);
                                                saloonNotification.setAndroid(finalIsOwnerMasterAndroid);
                                                saloonNotification.setHolderName(mMasterModel.getName());
                                                saloonNotification.setClientName(clientName);
                                                saloonNotification.setNoteServices(finalNoteServices);
                                                saloonNotification.setNoteDate(date);
                                                saloonNotification.setNoteTime(savedTime);
                                                saloonNotification.setIncomeFrom(selectedSavedIncome);
                                                saloonNotification.setIncomeTo(selectedIncome);

                                                transaction.set(fcmDocRef, saloonNotification);
                                                writes += 1;
                                            }
                                        }
                                    } else {
                                        // noteIsExists is still set below, so the success callback
                                        // shows the change-error alert rather than the not-exists
                                        // alert.
                                        Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                        noteChangeError = true;
                                    }
                                    Log.d("FS", "NOTE IS EXISTS");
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

                        // The success callback runs even when the transaction wrote nothing, so
                        // the two flags decide which outcome the user sees.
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

                        //statistics
                        int statisticReadsLast = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + statisticReadsLast).apply();

                        int statisticWritesLast = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writes + statisticWritesLast).apply();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("FS", "Transaction failure.", e);
                        hideLoading();
                        // Failure leaves the dialog open and records no statistics.
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Removes the client appointment behind the current note in one Firestore transaction. When
     * deleteNote is true the note itself is deleted. Otherwise it is replaced by a copy with the
     * client data cleared and selectedTime applied. The counters and flags are reset here and
     * filled in by the transaction body for the success handler.
     */
    private void removeAppointment(boolean deleteNote) {
        showLoading();
        reads = 0;
        writes = 0;
        noteChangeError = false;
        noteIsExists = false;

        // A saloon master who is not the owner notifies the owner about the cancellation
        boolean fcm = false;
        boolean android = false;
        String fcmToken = "";
        // Owner notification applies only when the master belongs to a saloon and is not its
        // owner. If several saloon masters match the owner id, the last match supplies the token;
        // if none match, the token stays empty and android false while fcm is still true.
        if (mMasterModel.getSaloonId() != null && mMasterModel.getSaloonId().length() > 0 && !mMasterModel.getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
            fcm = true;
            for (int j=0; j<mSaloonMastersModel.getSaloonMasters().size(); j++) {
                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonModel.getSaloon().getOwnerId())) {
                    fcmToken = mSaloonMastersModel.getSaloonMasters().get(j).getFcmToken();
                    android = mSaloonMastersModel.getSaloonMasters().get(j).isAndroid();
                }
            }
        }

        // Final copies so the anonymous transaction function can capture them.
        final boolean finalFcm = fcm;
        final String finalFcmToken = fcmToken;
        final boolean finalAndroid = android;

        final DocumentReference documentReferencePhotos = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("photos");

        final DocumentReference documentReferenceServices = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("services");
        // The month notes document is named by monthYear and holds notes, masterReminders and
        // clientReminders for that month.
        final DocumentReference documentReferenceMonthNotes = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("notes").collection("notes").document(monthYear);

        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                // Firestore requires every read in a transaction to come before its first write,
                // so the month notes and services are both read up front. The client, reminder and
                // photos reads below also happen before any write on their branch; moving a get
                // after an update or set makes the transaction fail.
                DocumentSnapshot snapshotMonthNotes = transaction.get(documentReferenceMonthNotes);
                DocumentSnapshot snapshotServices = transaction.get(documentReferenceServices);
                MonthNotesMigrated monthNotesMigrated = snapshotMonthNotes.toObject(MonthNotesMigrated.class);
                ServicesMigrated servicesMigrated = snapshotServices.toObject(ServicesMigrated.class);
                // Counts the two reads above. These counters feed the usage totals saved after a
                // successful commit.
                reads = reads + 2;

                // A missing month document, or one without this note id, leaves noteIsExists
                // false. The success handler then reports that the note no longer exists.
                if (monthNotesMigrated != null) {
                    for (int i=0; i<monthNotesMigrated.getNotes().size(); i++) {
                        if (monthNotesMigrated.getNotes().get(i).getA() == noteId) {

                            // The stored note must still match every value this dialog loaded:
                            // client id, client document id, timestamp, saved time and date. Any
                            // difference means the note was edited elsewhere, so nothing is
                            // written and only noteChangeError is set.
                            if (monthNotesMigrated.getNotes().get(i).getE() == clientId && monthNotesMigrated.getNotes().get(i).getF().equals(clientFirestoreId) && monthNotesMigrated.getNotes().get(i).getB() == timestamp && monthNotesMigrated.getNotes().get(i).getC().equals(savedTime) && monthNotesMigrated.getNotes().get(i).getD().equals(date)) {

                                // New note
                                NoteMigrated noteMigrated = monthNotesMigrated.getNotes().get(i);
                                // Replacement note used when the note is kept: id, timestamp, date
                                // and H are carried over, the time becomes selectedTime, K becomes
                                // personalEvent, and the client fields E, F, G, I, J, L, M and N
                                // are cleared.
                                NoteMigrated newNote = new NoteMigrated();
                                newNote.setA(monthNotesMigrated.getNotes().get(i).getA());
                                newNote.setB(monthNotesMigrated.getNotes().get(i).getB());
                                newNote.setC(selectedTime);
                                newNote.setD(monthNotesMigrated.getNotes().get(i).getD());
                                newNote.setE(0);
                                newNote.setF("");
                                newNote.setG("");
                                newNote.setH(monthNotesMigrated.getNotes().get(i).isH());
                                newNote.setI("");
                                newNote.setJ("");
                                newNote.setK(personalEvent);
                                newNote.setL(0);
                                newNote.setM(0);
                                newNote.setN(0);

                                // An empty clientFirestoreId means the note has no client
                                // document. The else branch then handles only the master reminder
                                // and photos, with no appointment removal and no client
                                // notification.
                                if (clientFirestoreId.length() > 0) {

                                    DocumentReference documentReferenceClient = firebaseFirestore.collection("clients").document(clientFirestoreId);
                                    DocumentSnapshot snapshot = transaction.get(documentReferenceClient);
                                    reads++;

                                    FirestoreClient client = snapshot.toObject(FirestoreClient.class);

                                    if (client != null) {

                                        for (int j=0; j<client.getAppointments().size(); j++) {

                                            // An appointment belongs to this note only if note id,
                                            // master id, timestamp, time and date all match.
                                            if (client.getAppointments().get(j).getNoteId() == noteId && client.getAppointments().get(j).getMasterId().equals(mMasterModel.getId()) && client.getAppointments().get(j).getTimestamp() == timestamp && client.getAppointments().get(j).getTime().equals(savedTime) && client.getAppointments().get(j).getDate().equals(date)) {

                                                FirestoreAppointment appointment =  client.getAppointments().get(j);

                                                String masterReminderFirestoreId = "";
                                                // The master reminder is looked up by date; if
                                                // several entries share the date, the last one wins.
                                                // An empty id means no reminder document exists for
                                                // that day, and only photos are cleaned up.
                                                for (int k=0; k<monthNotesMigrated.getMasterReminders().size(); k++) {
                                                    if (monthNotesMigrated.getMasterReminders().get(k).getA().equals(date)) {
                                                        masterReminderFirestoreId = monthNotesMigrated.getMasterReminders().get(k).getB();
                                                    }
                                                }
                                                if (masterReminderFirestoreId.length() > 0) {

                                                    DocumentReference documentReferenceMasterReminders = firebaseFirestore.collection("masters-reminders").document(masterReminderFirestoreId);
                                                    DocumentSnapshot snapshotMasterReminders = transaction.get(documentReferenceMasterReminders);
                                                    reads++;

                                                    FirestoreMasterReminder firestoreMasterReminder = snapshotMasterReminders.toObject(FirestoreMasterReminder.class);

                                                    if (firestoreMasterReminder != null) {

                                                        // The photos document is read only when the note has
                                                        // photos. This read still comes before the first
                                                        // write on this branch.
                                                        if (note.getPhotos().size() > 0) {

                                                            DocumentSnapshot snapshot1 = transaction.get(documentReferencePhotos);
                                                            reads++;
                                                            PhotosMigrated photosMigrated = snapshot1.toObject(PhotosMigrated.class);

                                                            if (photosMigrated != null) {
                                                                List<PhotoMigrated> photosMigratedToRemove = new ArrayList<>();
                                                                for (int z=0; z<photosMigrated.getPhotos().size(); z++) {
                                                                    if (photosMigrated.getPhotos().get(z).getB() == noteId) {
                                                                        photosMigratedToRemove.add(photosMigrated.getPhotos().get(z));
                                                                    }
                                                                }
                                                                writes++;
                                                                // Every photo tagged with this note id is removed in
                                                                // one arrayRemove. If none matched, the update
                                                                // carries an empty list.
                                                                transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(photosMigratedToRemove.toArray()));
                                                            }
                                                        }

                                                        List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();

                                                        FirestoreReminderNote firestoreReminderNoteToRemove = null;
                                                        for (int k=0; k<firestoreReminderNotes.size(); k++) {
                                                            if (firestoreReminderNotes.get(k).getNoteId() == noteId) {
                                                                firestoreReminderNoteToRemove = firestoreReminderNotes.get(k);
                                                            }
                                                        }
                                                        if (firestoreReminderNoteToRemove != null) {
                                                            firestoreReminderNotes.remove(firestoreReminderNoteToRemove);
                                                        }

                                                        // The reminder document stays while other notes
                                                        // remain. Its time becomes the earliest remaining
                                                        // time and its timestamp is recomputed from it.
                                                        if (firestoreReminderNotes.size() > 0) {

                                                            List<String> remaindersTimes = new ArrayList<>();

                                                            for (int d=0; d<firestoreReminderNotes.size(); d++) {
                                                                remaindersTimes.add(firestoreReminderNotes.get(d).getTime());
                                                            }

                                                            // This is a plain string sort, so it is
                                                            // chronological only when all times share one
                                                            // zero-padded format. For example, "09:30" sorts
                                                            // before "14:00", but "9:30" would sort after
                                                            // "14:00".
                                                            remaindersTimes.sort(new Comparator<String>() {
                                                                @Override
                                                                public int compare(String o1, String o2) {
                                                                    return o1.compareToIgnoreCase(o2);
                                                                }
                                                            });
                                                            String firstTime = remaindersTimes.get(0);

                                                            writes++;
                                                            transaction.update(documentReferenceMasterReminders, "notes", firestoreReminderNotes, "time", firstTime, "timestamp", Utils.getFirestoreRemindersTimestamp(firstTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                                        } else {

                                                            // No notes remain for this date, so the reminder
                                                            // document is deleted. Its date entry is also
                                                            // dropped from masterReminders so later lookups by
                                                            // date no longer point at a removed document.
                                                            transaction.delete(documentReferenceMasterReminders);

                                                            List<MasterReminderMigrated> masterReminderMigratedList = monthNotesMigrated.getMasterReminders();

                                                            for (int d=0; d<masterReminderMigratedList.size(); d++) {
                                                                if (masterReminderMigratedList.get(d).getA().equals(date)) {
                                                                    writes++;
                                                                    transaction.update(documentReferenceMonthNotes, "masterReminders", FieldValue.arrayRemove(masterReminderMigratedList.get(d)));
                                                                }
                                                            }
                                                        }
                                                    }

                                                } else {
                                                    if (note.getPhotos().size() > 0) {

                                                        DocumentSnapshot snapshot1 = transaction.get(documentReferencePhotos);
                                                        reads++;
                                                        PhotosMigrated photosMigrated = snapshot1.toObject(PhotosMigrated.class);

                                                        if (photosMigrated != null) {
                                                            List<PhotoMigrated> photosMigratedToRemove = new ArrayList<>();
                                                            for (int z=0; z<photosMigrated.getPhotos().size(); z++) {
                                                                if (photosMigrated.getPhotos().get(z).getB() == noteId) {
                                                                    photosMigratedToRemove.add(photosMigrated.getPhotos().get(z));
                                                                }
                                                            }
                                                            writes++;
                                                            transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(photosMigratedToRemove.toArray()));
                                                        }
                                                    }
                                                }

                                                // The appointment object is the one read from the
                                                // client document, so arrayRemove matches it by full
                                                // value.
                                                transaction.update(documentReferenceClient, "appointments", FieldValue.arrayRemove(appointment));


                                                // document() with no id creates a new random id on
                                                // the device. That lets the notification store its
                                                // own id before the transaction writes it.
                                                DocumentReference documentReferenceClientFcm = firebaseFirestore.collection("clients").document(clientFirestoreId).collection("fcm").document();
                                                FirestoreClientNotification clientNotification = new FirestoreClientNotification();
                                                clientNotification.setType("cancellation");
                                                clientNotification.setId(documentReferenceClientFcm.getId());
                                                clientNotification.setMasterName(mMasterModel.getName());
                                                clientNotification.setTime(savedTime);
                                                clientNotification.setDate(date);
                                                transaction.set(documentReferenceClientFcm, clientNotification);

                                                // Counts the appointment removal and the
                                                // notification set above.
                                                writes = writes + 2;

                                                // Each client reminder entry holds two document ids:
                                                // B in clients-reminders-2 and C in
                                                // clients-reminders-26, where an empty string means
                                                // none. Only entries for this note are touched.
                                                if (monthNotesMigrated.getClientReminders().size() > 0) {
                                                    for (int k=0; k<monthNotesMigrated.getClientReminders().size(); k++) {
                                                        if (monthNotesMigrated.getClientReminders().get(k).getA() == noteId) {
                                                            boolean client_2_isDeleted = false;
                                                            boolean client_26_isDeleted = false;
                                                            if (monthNotesMigrated.getClientReminders().get(k).getB().length() > 0) {
                                                                transaction.delete(firebaseFirestore.collection("clients-reminders-2").document(monthNotesMigrated.getClientReminders().get(k).getB()));
                                                                client_2_isDeleted = true;
                                                            }
                                                            if (monthNotesMigrated.getClientReminders().get(k).getC().length() > 0) {
                                                                transaction.delete(firebaseFirestore.collection("clients-reminders-26").document(monthNotesMigrated.getClientReminders().get(k).getC()));
                                                                client_26_isDeleted = true;
                                                            }
                                                            // Only the B document was deleted, so the entry is
                                                            // replaced by a copy with B cleared and C kept. The
                                                            // arrayRemove and arrayUnion on the same field are
                                                            // applied in order within the commit.
                                                            if (client_2_isDeleted && !client_26_isDeleted) {
                                                                ClientReminderMigrated clientReminderMigrated = monthNotesMigrated.getClientReminders().get(k);
                                                                ClientReminderMigrated newClientReminderMigrated = new ClientReminderMigrated();
                                                                newClientReminderMigrated.setA(monthNotesMigrated.getClientReminders().get(k).getA());
                                                                newClientReminderMigrated.setB("");
                                                                newClientReminderMigrated.setC(monthNotesMigrated.getClientReminders().get(k).getC());
                                                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigrated));
                                                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                                Log.d("FS", "reminder document id changed 2");
                                                                writes = writes + 2;
                                                            } else if (!client_2_isDeleted && client_26_isDeleted) {
                                                                ClientReminderMigrated clientReminderMigrated = monthNotesMigrated.getClientReminders().get(k);
                                                                ClientReminderMigrated newClientReminderMigrated = new ClientReminderMigrated();
                                                                newClientReminderMigrated.setA(monthNotesMigrated.getClientReminders().get(k).getA());
                                                                newClientReminderMigrated.setB(monthNotesMigrated.getClientReminders().get(k).getB());
                                                                newClientReminderMigrated.setC("");
                                                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigrated));
                                                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayUnion(newClientReminderMigrated));
                                                                Log.d("FS", "reminder document id changed 26");
                                                                writes = writes + 2;
                                                            } else if (client_2_isDeleted && client_26_isDeleted) {
                                                                ClientReminderMigrated clientReminderMigrated = monthNotesMigrated.getClientReminders().get(k);
                                                                transaction.update(documentReferenceMonthNotes, "clientReminders", FieldValue.arrayRemove(clientReminderMigrated));
                                                                writes++;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                } else {

                                    String masterReminderFirestoreId = "";
                                    for (int j=0; j<monthNotesMigrated.getMasterReminders().size(); j++) {
                                        if (monthNotesMigrated.getMasterReminders().get(j).getA().equals(date)) {
                                            masterReminderFirestoreId = monthNotesMigrated.getMasterReminders().get(j).getB();
                                        }
                                    }
                                    if (masterReminderFirestoreId.length() > 0) {

                                        DocumentReference documentReferenceMasterReminders = firebaseFirestore.collection("masters-reminders").document(masterReminderFirestoreId);
                                        DocumentSnapshot snapshotMasterReminders = transaction.get(documentReferenceMasterReminders);
                                        reads++;

                                        FirestoreMasterReminder firestoreMasterReminder = snapshotMasterReminders.toObject(FirestoreMasterReminder.class);

                                        if (firestoreMasterReminder != null) {

                                            if (note.getPhotos().size() > 0) {

                                                DocumentSnapshot snapshot1 = transaction.get(documentReferencePhotos);
                                                reads++;
                                                PhotosMigrated photosMigrated = snapshot1.toObject(PhotosMigrated.class);

                                                if (photosMigrated != null) {
                                                    List<PhotoMigrated> photosMigratedToRemove = new ArrayList<>();
                                                    for (int z=0; z<photosMigrated.getPhotos().size(); z++) {
                                                        if (photosMigrated.getPhotos().get(z).getB() == noteId) {
                                                            photosMigratedToRemove.add(photosMigrated.getPhotos().get(z));
                                                        }
                                                    }
                                                    writes++;
                                                    transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(photosMigratedToRemove.toArray()));
                                                }
                                            }

                                            List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();

                                            FirestoreReminderNote firestoreReminderNoteToRemove = null;
                                            for (int j=0; j<firestoreReminderNotes.size(); j++) {
                                                if (firestoreReminderNotes.get(j).getNoteId() == noteId) {
                                                    firestoreReminderNoteToRemove = firestoreReminderNotes.get(j);
                                                }
                                            }
                                            if (firestoreReminderNoteToRemove != null) {
                                                firestoreReminderNotes.remove(firestoreReminderNoteToRemove);
                                            }

                                            if (firestoreReminderNotes.size() > 0) {

                                                List<String> remaindersTimes = new ArrayList<>();

                                                for (int d=0; d<firestoreReminderNotes.size(); d++) {
                                                    remaindersTimes.add(firestoreReminderNotes.get(d).getTime());
                                                }

                                                remaindersTimes.sort(new Comparator<String>() {
                                                    @Override
                                                    public int compare(String o1, String o2) {
                                                        return o1.compareToIgnoreCase(o2);
                                                    }
                                                });
                                                String firstTime = remaindersTimes.get(0);

                                                writes++;
                                                transaction.update(documentReferenceMasterReminders, "notes", firestoreReminderNotes, "time", firstTime, "timestamp", Utils.getFirestoreRemindersTimestamp(firstTime, date, mMasterModel.getTimeZone(), mMasterModel.getRemindersTime()));
                                            } else {

                                                transaction.delete(documentReferenceMasterReminders);

                                                List<MasterReminderMigrated> masterReminderMigratedList = monthNotesMigrated.getMasterReminders();

                                                for (int d=0; d<masterReminderMigratedList.size(); d++) {
                                                    if (masterReminderMigratedList.get(d).getA().equals(date)) {
                                                        writes++;
                                                        transaction.update(documentReferenceMonthNotes, "masterReminders", FieldValue.arrayRemove(masterReminderMigratedList.get(d)));
                                                    }
                                                }
                                            }
                                        }

                                    } else {
                                        if (note.getPhotos().size() > 0) {

                                            DocumentSnapshot snapshot1 = transaction.get(documentReferencePhotos);
                                            reads++;
                                            PhotosMigrated photosMigrated = snapshot1.toObject(PhotosMigrated.class);

                                            if (photosMigrated != null) {
                                                List<PhotoMigrated> photosMigratedToRemove = new ArrayList<>();
                                                for (int z=0; z<photosMigrated.getPhotos().size(); z++) {
                                                    if (photosMigrated.getPhotos().get(z).getB() == noteId) {
                                                        photosMigratedToRemove.add(photosMigrated.getPhotos().get(z));
                                                    }
                                                }
                                                writes++;
                                                transaction.update(documentReferencePhotos, "photos", FieldValue.arrayRemove(photosMigratedToRemove.toArray()));
                                            }
                                        }
                                    }
                                }


                                // Selected services tagged with this note id are removed. The
                                // update is skipped when none match, so no empty write is issued.
                                if (servicesMigrated != null) {
                                    List<SelectedServiceMigrated> selectedServicesToRemove = new ArrayList<>();
                                    for (int j=0; j<servicesMigrated.getSelectedServices().size(); j++) {
                                        if (servicesMigrated.getSelectedServices().get(j).getC() == noteId) {
                                            selectedServicesToRemove.add(servicesMigrated.getSelectedServices().get(j));
                                        }
                                    }
                                    if (selectedServicesToRemove.size() > 0) {
                                        writes++;
                                        transaction.update(documentReferenceServices, "selectedServices", FieldValue.arrayRemove(selectedServicesToRemove.toArray()));
                                    }
                                }

                                // The old note is always removed. When the note is kept, the
                                // replacement is added as a separate array element rather than
                                // edited in place.
                                transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayRemove(noteMigrated));
                                writes++;

                                if (!deleteNote) {
                                    transaction.update(documentReferenceMonthNotes, "notes", FieldValue.arrayUnion(newNote));
                                    writes++;
                                }


                                // Only a saloon master who is not the owner reaches this. The
                                // notification carries the owner's token and platform found before
                                // the transaction started.
                                if (finalFcm) {
                                    DocumentReference documentReferenceSaloonFcm = firebaseFirestore.collection("saloons").document(mSaloonModel.getSaloon().getId()).collection("fcm").document();

                                    FirestoreSaloonNotification saloonNotification = new FirestoreSaloonNotification();

                                    saloonNotification.setId(documentReferenceSaloonFcm.getId());
                                    saloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                    saloonNotification.setType("appointment_cancelled_for_master_self");
                                    saloonNotification.setFcmToken(finalFcmToken);
                                    saloonNotification.setAndroid(finalAndroid);
                                    saloonNotification.setHolderName(mMasterModel.getName());
                                    saloonNotification.setClientName(clientName);
                                    saloonNotification.setNoteDate(date);
                                    saloonNotification.setNoteTime(savedTime);

                                    transaction.set(documentReferenceSaloonFcm, saloonNotification);

                                    writes++;
                                }

                            } else {
                                // This path issues no writes, so the transaction commits an empty
                                // change. The success handler then shows the change alert because
                                // noteIsExists is still set below.
                                Log.d("FS", "ERROR: NOTE WAS CHANGED");
                                noteChangeError = true;
                            }
                            // Set for any note whose id matched, whether or not its fields
                            // matched. The success handler therefore checks noteChangeError before
                            // treating the removal as done.
                            Log.d("FS", "NOTE IS EXISTS");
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
                // The follow-up steps run only after the commit succeeded. deletePhoto and dismiss
                // are reached only when the note existed and still matched.
                if (noteIsExists) {
                    if (noteChangeError) {
                        noteChangeError = false;
                        showAlertNoteChangeError(false);
                    } else {

                        deletePhoto();

                        dismiss();
                    }
                } else {
                    showAlertNoteNotExistsError(false);
                }
                // The read and write counts are added to running totals in preferences. This
                // happens on success only, so a failed transaction records nothing.
                int statsReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statsReads + reads).apply();
                int statsWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", statsWrites + writes).apply();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                // On failure the dialog stays open and only a generic error toast is shown.
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a modal error that only its OK button can close. OK closes both the error and this
     * fragment.
     */
    private void showAlertNoteChangeError(boolean isDeletion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_change_error, null);
        TextView textView_description = view.findViewById(R.id.textViewDescription);
        AppCompatButton button_ok = view.findViewById(R.id.appCompatButtonOk);

        // The layout's default text covers the non-deletion case. A deletion swaps in its own
        // description.
        if (isDeletion) {
            textView_description.setText(context.getString(R.string.note_not_deleted_description));
        }

        builder.setView(view);
        alertDialogNoteChangeError = builder.create();
        // A transparent window background lets the inflated layout draw its own shape.
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(alertDialogNoteChangeError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteChangeError.show();
        button_ok.setOnClickListener(new View.OnClickListener() {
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
     * Unlike the error dialogs, this one can be cancelled, and OK leaves this fragment open.
     */
    private void startAlertNoSubscription() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_no_subscription, null);
        AppCompatButton button_ok = view.findViewById(R.id.appCompatButtonOk);
        builder.setView(view);
        alertDialogNoOwnSubscription = builder.create();
        Objects.requireNonNull(alertDialogNoOwnSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoOwnSubscription.show();
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoOwnSubscription.dismiss();
            }
        });
    }

    private void showAlertNoteNotExistsError(boolean isDeletion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_not_exists_error, null);
        TextView textView_description = view.findViewById(R.id.textViewDescription);
        AppCompatButton button_ok = view.findViewById(R.id.appCompatButtonOk);
        if (isDeletion) textView_description.setText(context.getString(R.string.note_not_deleted_not_exists_description));

        builder.setView(view);
        alertDialogNoteNotExistsError = builder.create();
        Objects.requireNonNull(alertDialogNoteNotExistsError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteNotExistsError.show();
        button_ok.setOnClickListener(new View.OnClickListener() {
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
     * The 300 ms delay keeps the spinner hidden for loads that finish sooner.
     * alertDialogProgressCircle must be set before the delay ends.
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
     * Removing the pending post stops the spinner from appearing after loading has already ended.
     */
    private void hideLoading() {
        if (handlerCircleLoading != null) {
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();
    }

    private void showLoadingClients() {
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
        // INVISIBLE keeps the bar's layout space, so the views around it do not shift.
        progressBar.setVisibility(View.INVISIBLE);
    }

}

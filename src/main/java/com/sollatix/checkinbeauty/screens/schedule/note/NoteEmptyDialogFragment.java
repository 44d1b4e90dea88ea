package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.ClientToNote;
import com.sollatix.checkinbeauty.models.Comment;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.ClientToNoteAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonCommentAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedUser;

import java.util.ArrayList;
import java.util.List;

public class NoteEmptyDialogFragment extends DialogFragment {

    private long timeButtonClick;
    private int noteId;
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
    private boolean newClient, onlineState, savedOnlineState, timeError, monthYearCreated, createNewService,
            setReloadModel, clientChanged, setNote, serviceAdded, noteChangeError, noteIsExists;
    private String date, savedTime, selectedTime, clientFirestoreId, monthYear, masterFirestoreId,
            selectedClientName, currency, serviceTime;
    private SelectedServiceAdapter selectedServiceAdapter;
    private AddServicesAdapter addServicesAdapter, addServicesAdapterEditText;
    private RecyclerView recyclerViewClients, recyclerViewSelectedServices, recyclerViewServices;
    private ClientToNoteAdapter clientToNoteAdapter;
    private List<ClientToNote> clients;
    private PersonalEventColorAdapter personalEventColorAdapter;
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

}

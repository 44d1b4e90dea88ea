package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Comment;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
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

/**
 * A dialog fragment whose state lives in the fields below. Most fields start at a fixed default,
 * so code that reads one before it is assigned sees that default instead of failing.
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
     */
    private int noteId = 0, clientId = 0, income = 0, tips = 0, expenses = 0, personalEvent = 0, startPickerHours = 10, startPickerMinutes = 0, startPickerServiceHours = 0, startPickerServiceMinutes = 0, positionToChange = -1, photoIdToChange = 0,
            storagePhotoCount = 0, selectedClientGroupId = 1, reads = 0, writes = 0, savedIncome = 0;
    private boolean savedOnlineState = false, timeError = false, createNewService = false, setReloadModel = false, clientChanged = false, serviceAdded = false, setNote = true, updatePhotos = false, photoIsExists = false, noteChangeError = false, noteIsExists = false,
            clientDeleted = false, noteError = false;
    /**
     * The lists start empty rather than null. Sizing or iterating them before any data arrives
     * therefore gives an empty result instead of an exception.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>(), services = new ArrayList<>();
    private List<Comment> comments = new ArrayList<>();
    private List<SaloonComment> saloonComments = new ArrayList<>();
    /**
     * The strings default to "" rather than null, so calling length, equals or isEmpty on them
     * before assignment does not throw. currency and serviceTime carry real defaults instead.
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

}

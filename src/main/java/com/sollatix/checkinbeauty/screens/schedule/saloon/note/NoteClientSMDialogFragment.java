package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.sollatix.checkinbeauty.models.SaloonClient;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.SaloonNote;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.note.NotePhotoAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonCommentAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadSMModel;
import com.sollatix.checkinbeauty.shared.SelectedMasterModel;
import com.sollatix.checkinbeauty.shared.SharedReloadSM;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedSelectedMaster;
import com.sollatix.checkinbeauty.shared.SharedUser;

import java.util.ArrayList;
import java.util.List;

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
    private SaloonMastersModel mSaloonMastersModel;
    private PhotosModel mPhotosModel;
    private SaloonModel mSaloonModel;
    private SelectedMasterModel mSelectedMasterModel;
    private SharedUser sharedUser;
    private SharedReloadSM sharedReloadSM;
    private ReloadSMModel mReloadSMModel;
    private SharedSelectedMaster sharedSelectedMaster;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonClient clientProfile;
    private SharedPreferences sharedPreferencesAnimateDialogs, sharedPreferencesFinance,
            sharedPreferencesOnline, sharedPreferencesMaster, sharedPreferencesSMSRemindersTemplate,
            sharedPreferencesWhatsAppRemindersTemplate;
    private Handler handlerProgressBar, handlerCircleLoading, handlerProgressBarLoading;
    private SaloonCommentAdapter commentAdapter;
    private SaloonNote saloonNote;
    private PersonalEventColorAdapter personalEventColorAdapter;
    /**
     * Every flag starts false except setNote, which starts true.
     */
    private boolean noteChangeError = false, noteIsExists = false, setNote = true, clientChanged = false,
            serviceAdded = false, updatePhotos = false, photoIsExists = false, savedOnlineState = false,
            masterIsReminders = false, clientDeleted = false, createNewService = false, subsActive = false;
    private boolean noteError = false;
    /**
     * String fields start as empty strings rather than null, so they can be compared or
     * concatenated before they are first assigned. currency defaults to "USD" and serviceTime to
     * "00:00".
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
     */
    private int positionToChange = -1, photoIdToChange = 0, storagePhotoCount = 0, masterRemindersTime = 0,
            noteId = 0, clientId = 0, startPickerHours = 10, startPickerMinutes = 0,
            startPickerServiceHours = 0, startPickerServiceMinutes = 0, savedIncome = 0, income = 0,
            tips = 0, expenses = 0, personalEvent = 0, reads = 0, writes = 0;
    /**
     * Both timing values start at 0 until they are first assigned.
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

}

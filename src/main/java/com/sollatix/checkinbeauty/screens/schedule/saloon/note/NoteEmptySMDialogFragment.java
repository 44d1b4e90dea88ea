package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.SaloonClientToNote;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonClientToNoteAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonCommentAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SelectedMasterModel;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedSelectedMaster;
import com.sollatix.checkinbeauty.shared.SharedUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment whose only override is onCreateDialog; every field below starts at the value
 * given in its declaration.
 */
public class NoteEmptySMDialogFragment extends DialogFragment {
    private Context context;
    private View view;
    private ConstraintLayout constraintLayoutDialog, constraintLayoutClientPhotoBackground,
            constraintLayoutClientPhoto, constraintLayoutClient;
    private RecyclerView recyclerViewServices, recyclerViewSelectedServices, recyclerViewClients;
    private AddServicesAdapter addServicesAdapter, addServicesAdapterEditText;
    private SelectedServiceAdapter selectedServiceAdapter;
    private PersonalEventColorAdapter personalEventColorAdapter;
    private RelativeLayout relativeLayoutService, relativeLayoutNoteComment;
    private LinearLayoutCompat linearLayoutCompatMasterClient, linearLayoutCompatServiceTime;
    private AppCompatEditText appCompatEditTextName, appCompatEditTextService, appCompatEditTextPhoneNumber,
            appCompatEditTextClientComment, appCompatEditTextNoteComment;
    private TextView textViewNameDescription, textViewPhoneNumberDescription, textViewServiceDescription,
            textViewTimeError, textViewDate, textViewClientName, textViewClientGroup, textViewTime,
            textViewMasterName, textViewServiceTime, textViewClientComment, textViewAddFinance,
            textViewPersonalEvent;
    private ProgressBar progressBar;
    private ImageFilterView imageFilterViewDeleteEmptySeat, imageFilterViewAddService, imageFilterViewClientPhoto,
            imageFilterViewClientOnline, imageFilterViewRemoveClient, imageFilterViewAddFromClients,
            imageFilterViewRemoveName, imageFilterViewOnline, imageFilterViewCommentHistory;
    private AppCompatButton appCompatButtonOk;
    private SaloonCommentAdapter commentAdapter;
    private SaloonClientToNoteAdapter saloonClientToNoteAdapter;

    /**
     * These collections, along with notesMigrated and comments, start as empty lists rather than
     * null, so they can be iterated or appended to straight away.
     */
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private List<SaloonClientToNote> saloonClientsToNote = new ArrayList<>();

    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonMastersModel mSaloonMastersModel;
    private ServicesModel mServicesModel;
    private SaloonModel mSaloonModel;
    private ClientsModel mClientsModel;
    private PhotosModel mPhotosModel;
    private SelectedMasterModel mSelectedMasterModel;

    private SharedSelectedMaster sharedSelectedMaster;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedUser sharedUser;


    private AlertDialog alertDialogNoteNotExistsError, alertDialogNoteChangeError,
            alertDialogConfirmDeleteEmptySeat, alertDialogAddServices, alertDialogCreateService, alertDialogPhoto,
            alertDialogClientMini, alertDialogPersonalEvent, alertDialogComment, alertDialogCommentHistory,
            alertDialogAddFinance, alertDialogAppointmentsMini;
    /**
     * Written with its full package name because android.app.AlertDialog is already imported under
     * the same simple name. This field is the AppCompat dialog type, while the fields above use
     * the platform type.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private Handler handlerProgressBar, handlerCircleLoading;

    private Note note;
    /**
     * Both values are longs starting at 0.
     */
    private long timeButtonClick = 0, timestamp = 0;
    /**
     * Currency starts as the code "USD" and serviceTime as "00:00". The other strings start empty
     * rather than null.
     */
    private String currency = "USD", serviceTime = "00:00",
            monthYear = "", masterId = "", masterName = "", date = "",
            savedTime = "", selectedTime = "",
            clientFirestoreId = "", selectedClientName = "",
            selectedClientMasterId = "", selectedClientMasterName = "",
            masterTimeZone = "";
    /**
     * All flags start false except setNote, which starts true.
     */
    private boolean noteChangeError = false, noteIsExists = false, setNote = true, serviceAdded = false, newClient = false,
            onlineState = false, savedOnlineState = false, masterIsReminders = false, createNewService = false;
    /**
     * The start picker values give 10:00 (hours 10, minutes 0), while the service picker values
     * give 0:00. Every counter and id here starts at 0.
     */
    private int noteId = 0, masterRemindersTime = 0, startPickerHours = 10, startPickerMinutes = 0,
            startPickerServiceHours = 0, startPickerServiceMinutes = 0, personalEvent = 0,
            selectedClientId = 0, income = 0, tips = 0, expenses = 0, reads = 0, writes = 0;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesSchedule, sharedPreferencesOnline,
            sharedPreferencesWhatsAppRemindersTemplate, sharedPreferencesFinance,
            sharedPreferencesAnimateDialogs;
    private FirebaseFirestore  firebaseFirestore;
    private List<NoteMigrated> notesMigrated = new ArrayList<>();
    private List<SaloonComment> comments = new ArrayList<>();

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The base DialogFragment builds the Dialog; only its outside-touch behaviour is changed
        // before returning it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Taps outside the window no longer dismiss the dialog. The back key can still cancel it,
        // since setCancelable is left at its default.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

}

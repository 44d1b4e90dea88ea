package com.sollatix.checkinbeauty.screens.schedule.addNote;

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
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.ClientToNoteAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.note.CommentAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonCommentAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedUser;

import java.util.ArrayList;
import java.util.List;

/**
 * All form state lives in instance fields. When the system recreates the fragment, these fields
 * start again from the defaults below.
 */
public class AddNoteDialogFragment extends DialogFragment {

    private TextView 
            textViewAddFinance, textViewTimeError, textViewDate,
            textViewTime, textViewClientName, textViewClientComment,
            textViewServiceTime, textViewPersonalEvent,
            textViewClientGroup, textViewPhoneNumberDescription, textViewNameDescription, textViewServiceDescription;
    private AppCompatEditText
            appCompatEditTextName, appCompatEditTextPhoneNumber, appCompatEditTextNoteComment, appCompatEditTextClientComment;
    private AppCompatEditText appCompatEditTextService;
    private AppCompatButton appCompatButtonOk;
    private ImageFilterView imageFilterViewOnline, imageFilterViewClientOnline, imageFilterViewCommentHistory,
            imageFilterViewAddFromClients, imageFilterViewRemoveName, imageFilterViewClientPhoto,
            imageFilterViewAddService, imageFilterViewRemoveClient;
    private ConstraintLayout constraintLayoutDialog, constraintLayoutClient, 
            constraintLayoutClientPhoto, constraintLayoutClientPhotoBackground;
    private RelativeLayout relativeLayoutNoteComment, relativeLayoutService;
    private RecyclerView recyclerViewClients, recyclerViewServices, recyclerViewSelectedServices;
    private LinearLayoutCompat linearLayoutCompatServiceTime;
    
    private Context context;
    private SQLiteDatabase sqLiteDatabase;
    private FirebaseFirestore firebaseFirestore;
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private PhotosModel mPhotosModel;
    private ServicesModel mServicesModel;
    private SaloonMastersModel mSaloonMastersModel;
    private ReloadModel mReloadModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonModel mSaloonModel;
    
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesOnline;
    private SharedPreferences sharedPreferencesFinance;
    private SharedPreferences sharedPreferencesAnimateDialogs;
    private SharedPreferences sharedPreferencesSchedule;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SharedUser sharedUser;
    private SharedReload sharedReload;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    
    private PersonalEventColorAdapter personalEventColorAdapter;
    private ClientToNoteAdapter clientToNoteAdapter;
    private CommentAdapter commentAdapter;
    private SaloonCommentAdapter saloonCommentAdapter;
    private AddServicesAdapter addServicesAdapter;
    private SelectedServiceAdapter selectedServiceAdapter;
    private AddServicesAdapter addServicesAdapterEditText;
    
    private AlertDialog 
            alertDialogAnyRemind, alertDialogCommentHistory, alertDialogCommentSaloon, alertDialogComment,
            alertDialogAppointmentsMini, alertDialogPersonalEvent,
            alertDialogClientNameCommentGroup, alertDialogClientMini, alertDialogAppointmentsMiniSaloon,
            alertDialogAddFinance, alertDialogClientContacts, alertDialogAddServices, alertDialogAuthRequired,
            alertDialogPhoto, alertDialogCreateService;
    /**
     * This type is written with its full package because android.app.AlertDialog is already
     * imported under the same simple name.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    
    private View view;
    private Handler handlerCircleLoading;

    private String currency = "USD";
    /**
     * Holds hours and minutes as two-digit "HH:mm" text, so zero duration is "00:00".
     */
    private String serviceTime = "00:00";

    private long timeButtonClick = 0;
    private long timestamp = 0;
    /**
     * Text fields start empty rather than null, so string calls on them are valid before any
     * selection.
     */
    private String date = "";
    private String selectedTime = "";
    private String selectedClientName = "";
    /**
     * With these two values the start-time picker first opens at 10:00.
     */
    private int startPickerHours = 10;
    private int startPickerMinutes = 0;
    /**
     * The duration picker starts at 0 h 0 min, which matches the "00:00" default of serviceTime.
     */
    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;
    private int selectedClientId = 0;
    private int personalEvent = 0;
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;
    private int reads = 0;
    private int writes = 0;
    /**
     * The group id starts at 1, while the client id and the other counters start at 0.
     */
    private int selectedClientGroupId = 1;
    private boolean newClient = false;
    private boolean onlineCreate = false;
    private boolean timeError = false;
    private boolean monthYearCreated = false;
    private boolean createNewService = false;
    private boolean setReloadModel = false;
    /**
     * This is the only flag that starts true; every other flag starts false.
     */
    private boolean setNote = true;
    private boolean clientChanged = false;
    private boolean serviceAdded = false;
    
    private String monthYear = "";
    private String clientFirestoreId = "";

    /**
     * Each list starts empty rather than null, so it can be iterated or passed to an adapter
     * before any data arrives.
     */
    private List<ClientToNote> clients = new ArrayList<>();
    private List<Comment> comments = new ArrayList<>();
    private List<SaloonComment> saloonComments = new ArrayList<>();
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base class builds the dialog from the fragment's theme. The outside-touch flag can
        // only be set once that dialog object exists.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside the window no longer dismisses the dialog, so a stray tap cannot throw
        // away a half-filled form. The back button can still cancel it, because the fragment's own
        // cancelable flag is left unchanged.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}

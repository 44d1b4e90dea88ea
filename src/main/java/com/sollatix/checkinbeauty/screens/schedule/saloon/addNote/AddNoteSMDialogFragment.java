package com.sollatix.checkinbeauty.screens.schedule.saloon.addNote;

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
 * Dialog for adding a note to a saloon schedule. All state is kept in instance fields with
 * non-null defaults, so each new fragment instance starts from the same initial values.
 */
public class AddNoteSMDialogFragment extends DialogFragment {

    private FirebaseFirestore firebaseFirestore;

    private ProgressBar progressBar;
    private Handler handlerProgressBar;
    private Handler handlerCircleLoading;

    private AddServicesAdapter addServicesAdapter;
    private AddServicesAdapter addServicesAdapterEditText;
    private PersonalEventColorAdapter personalEventColorAdapter;
    private SelectedServiceAdapter selectedServiceAdapter;
    private SaloonClientToNoteAdapter saloonClientToNoteAdapter;
    private SaloonCommentAdapter commentAdapter;

    private AlertDialog alertDialogAddFinance;
    private AlertDialog alertDialogAddServices;
    private AlertDialog alertDialogAnyRemind;
    private AlertDialog alertDialogAppointmentsMini;
    private AlertDialog alertDialogClientContacts;
    private AlertDialog alertDialogClientMini;
    private AlertDialog alertDialogClientNameCommentGroup;
    private AlertDialog alertDialogComment;
    private AlertDialog alertDialogCommentHistory;
    private AlertDialog alertDialogCreateService;
    private AlertDialog alertDialogPersonalEvent;
    private AlertDialog alertDialogPhoto;
    /**
     * This one is the AppCompat AlertDialog, unlike the android.app.AlertDialog fields above. The
     * two types are not interchangeable, so builders and casts must match the field's type.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;

    private LinearLayoutCompat linearLayoutCompatMasterClient;
    private TextView textViewMasterName;
    private RelativeLayout relativeLayoutService;
    private TextView textViewServiceDescription;
    private AppCompatEditText appCompatEditTextService;
    private ImageFilterView imageFilterViewAddService;
    private LinearLayoutCompat linearLayoutCompatServiceTime;
    private TextView textViewServiceTime;
    private ImageFilterView imageFilterViewRemoveClient;
    private RelativeLayout relativeLayoutNoteComment;
    private ImageFilterView imageFilterViewAddFromClients;
    private AppCompatEditText appCompatEditTextNoteComment;
    private ImageFilterView imageFilterViewRemoveName;

    private ImageFilterView imageFilterViewClientOnline;
    private TextView textViewClientName;
    private TextView textViewClientComment;
    private ImageFilterView imageFilterViewCommentHistory;
    private AppCompatEditText appCompatEditTextClientComment;
    private TextView textViewAddFinance;

    private ImageFilterView imageFilterViewOnline;
    private AppCompatButton appCompatButtonOk;
    private TextView textViewDate;

    private TextView textViewNameDescription;

    private AppCompatEditText appCompatEditTextName;

    private ImageFilterView imageFilterViewClientPhoto;

    private TextView textViewPhoneNumberDescription;
    private AppCompatEditText appCompatEditTextPhoneNumber;

    private ConstraintLayout constraintLayoutClient;
    private TextView textViewTime;
    private TextView textViewTimeError;
    private TextView textViewClientGroup;
    private ConstraintLayout constraintLayoutDialog;
    private ConstraintLayout constraintLayoutClientPhoto;
    private TextView textViewPersonalEvent;
    private RecyclerView recyclerViewServices;
    private RecyclerView recyclerViewSelectedServices;
    private RecyclerView recyclerViewClients;
    private ConstraintLayout constraintLayoutClientPhotoBackground;

    private Context context;
    private View view;

    private ClientsModel mClientsModel;
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private PhotosModel mPhotosModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonModel mSaloonModel;
    private SelectedMasterModel mSelectedMasterModel;
    private ServicesModel mServicesModel;

    private SharedPreferences sharedPreferencesAnimateDialogs;
    private SharedPreferences sharedPreferencesFinance;
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesOnline;
    private SharedPreferences sharedPreferencesSchedule;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SharedSelectedMaster sharedSelectedMaster;
    private SharedUser sharedUser;

    /**
     * setNote starts true while the other flags start false, so checks that read it before any
     * assignment see true.
     */
    private boolean setNote = true;
    private boolean serviceAdded = false;
    private boolean newClient = false;
    private boolean onlineCreate = false;
    private boolean timeError = false;
    private boolean createNewService = false;
    private boolean masterIsReminders = false;
    private long timeButtonClick = 0L;
    private long timestamp = 0L;
    private int masterRemindersTime = 0;
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;
    /**
     * The start picker begins at 10:00 (hours 10, minutes 0).
     */
    private int startPickerHours = 10;
    private int startPickerMinutes = 0;
    /**
     * The service-time picker begins at 0 hours 0 minutes, matching serviceTime "00:00". Changing
     * one default without the other leaves the picker and the text out of step.
     */
    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;
    private int selectedClientId = 0;
    /**
     * The group id starts at 1 while selectedClientId starts at 0, so the two have different
     * initial values.
     */
    private int selectedClientGroupId = 1;
    private int personalEvent = 0;
    /**
     * Counters start at zero for every new dialog instance.
     */
    private int reads = 0;
    private int writes = 0;
    /**
     * Strings default to "" instead of null, so calls such as equals, isEmpty or length on them
     * cannot throw a NullPointerException before they are assigned.
     */
    private String date = "";
    private String masterId = "";
    private String masterName = "";
    private String selectedTime = "";
    private String monthYear = "";
    /**
     * Default currency is the ISO 4217 code "USD".
     */
    private String currency = "USD";
    private String serviceTime = "00:00";
    private String clientFirestoreId = "";
    private String selectedClientName = "";
    private String selectedClientMasterId = "";
    private String selectedClientMasterName = "";
    private String masterTimeZone = "";
    /**
     * Lists are created eagerly, so adapters and loops can use them before any data is loaded. An
     * empty list simply yields no items.
     */
    private List<Service> services = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<SaloonClientToNote> saloonClientsToNote = new ArrayList<>();
    private List<SaloonComment> comments = new ArrayList<>();
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base Dialog comes from DialogFragment. Only its outside-touch behaviour is changed
        // here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Taps outside the window no longer dismiss the dialog, so a stray tap cannot discard what
        // has been entered. The back button still cancels, because setCancelable is left
        // unchanged.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}

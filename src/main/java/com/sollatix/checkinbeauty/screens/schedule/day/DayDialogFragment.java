package com.sollatix.checkinbeauty.screens.schedule.day;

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
import com.sollatix.checkinbeauty.models.DayAppointment;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for one schedule day. It holds that day's appointments, the text views for income,
 * expenses and tips, and the models it works with.
 */
public class DayDialogFragment extends DialogFragment {

    private AlertDialog alertDialogAnyRemind;
    private AlertDialog alertDialogAppointmentsMini;
    private AlertDialog alertDialogAppointmentsMiniSaloon;
    private AlertDialog alertDialogClientContacts;
    private AlertDialog alertDialogClientMini;
    private AlertDialog alertDialogClientMiniSaloon;
    private AlertDialog alertDialogClientNameCommentGroup;
    private AlertDialog alertDialogComment;
    private AlertDialog alertDialogCommentSaloon;
    private AlertDialog alertDialogConfirmDeleteEmptySeatsDay;
    private AlertDialog alertDialogNoOwnSubscription;
    private AlertDialog alertDialogPhoto;
    /**
     * This dialog uses the androidx AlertDialog class, unlike the android.app dialogs above, so it
     * needs the matching androidx builder.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private AppCompatButton appCompatButtonOk;
    private DayAppointmentsAdapter dayAppointmentsAdapter;
    private FirebaseFirestore firebaseFirestore;
    private Handler handlerCircleLoading;
    private Handler handlerProgressBar;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesSchedule, sharedPreferencesFinance;
    private SharedPreferences sharedPreferencesAnimateDialogs;
    private SharedPreferences sharedPreferencesSMSRemindersTemplate;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SQLiteDatabase sqLiteDatabase;
    private SharedUser sharedUser;
    private SharedReload sharedReload;
    private ReloadModel mReloadModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private MasterModel mMasterModel;
    private NotesModel mNotesModel;
    private Context context;
    private ProgressBar progressBar;
    private RecyclerView recyclerViewAppointments;
    private TextView textViewCopyEmptySeatsOfThisDay;
    private TextView textViewCopyScheduleOfThisDay;
    private TextView textViewDate;
    private TextView textViewDeleteEmptySeats;
    private TextView textViewExpenses;
    private TextView textViewIncome;
    private TextView textViewTips;
    private TextView textViewWeekend;
    private View view;
    /**
     * Both times start at 0, so the first click compared against timeButtonClick counts as well
     * past any earlier click.
     */
    private long timeButtonClick = 0, timestamp = 0;
    private int reads = 0, writes = 0;
    /**
     * The currency stays "USD" and the date strings stay empty until they are assigned.
     */
    private String date = "", monthYear = "", currency = "USD";
    private String noteDateSMS = "";
    private String noteDateWhatsApp = "";
    /**
     * -1 can never be a list index, so it marks that no item has been picked yet.
     */
    private int position = -1;
    private int selectedClientGroupId = 1;
    private boolean setReloadModel = false, setDay = true;
    private boolean weekend = false;
    private boolean clientChanged = false;
    /**
     * All lists start empty rather than null, so code that reads them before they are filled sees
     * zero items.
     */
    private List<DayAppointment> dayAppointments = new ArrayList<>();
    private List<String> timesForCopySchedule = new ArrayList<>();
    private List<String> emptySeatsInFuture = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog comes from the default DialogFragment setup. Only its outside-touch behaviour
        // is changed here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside the dialog does not dismiss it. The back key can still cancel it,
        // because cancelable is left at its default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}

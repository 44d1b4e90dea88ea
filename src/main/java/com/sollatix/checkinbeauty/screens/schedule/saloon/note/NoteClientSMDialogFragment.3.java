package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterClients;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonClient;
import com.sollatix.checkinbeauty.models.SaloonNote;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.note.NotePhotoAdapter;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog that shows one saloon note for a client. The client may belong to this saloon or to
 * another master. Values come from the migrated models, and the dialog is filled from the fragment
 * arguments.
 */
public class NoteClientSMDialogFragment extends DialogFragment {
    private SaloonNote saloonNote;

    private Context context;

    private TextView textViewDate;
    private TextView textViewTime;
    private TextView textViewServiceTime;
    private TextView textViewIncome;
    private TextView textViewTips;
    private TextView textViewExpenses;
    private TextView textViewPersonalEvent;

    private AddServicesAdapter addServicesAdapterEditText;
    private SelectedServiceAdapter selectedServiceAdapter;

    private AppCompatEditText appCompatEditTextNoteComment;
    private TextView textViewAddPhoto;
    private ImageFilterView imageFilterViewOnline;
    private AppCompatButton appCompatButtonOk;
    private ProgressBar progressBarLoading;

    private List<Integer> selectedServicesIds = new ArrayList<>();

    private boolean setNote = true;
    private boolean savedOnlineState = false;

    private boolean masterIsReminders = false;
    private boolean subsActive = false;

    private String date = "";
    private String savedTime = "";
    private String selectedTime = "";
    /**
     * Kept in "HH:mm" form, and parsed by position in setNote2().
     */
    private String serviceTime = "00:00";

    /**
     * The time picker starts at 10:00 until a note supplies a time.
     */
    private int startPickerHours = 10;
    private int startPickerMinutes = 0;

    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;

    private int savedIncome = 0;
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;
    private int personalEvent = 0;
    private int reads = 0;

    private int storagePhotoCount = 0;

    private String currency = "USD";

    private FirebaseFirestore firebaseFirestore;

    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesSMSRemindersTemplate;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;

    // migrated models
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private PhotosModel mPhotosModel;
    private ServicesModel mServicesModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonMastersModel mSaloonMastersModel;

    private SharedSaloonMastersEntity sharedSaloonMastersEntity;

    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private NotePhotoAdapter notePhotoAdapter;
    private AddServicesAdapter addServicesAdapter;
    private int noteId = 0;
    private String navigatedFrom = "";
    private String monthYear = "";
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    private SaloonClient clientProfile;
    private String clientMasterId = "";
    private String masterName = "";
    private String masterId = "";
    private int masterRemindersTime = 0;
    private String masterTimeZone = "";
    private String noteDateRemindSMS = "";
    private String noteDateRemindWhatsApp = "";
    private long timestamp = 0;

    private boolean noteError = false;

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
                                                setNote2(saloonNote);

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
                        setNote2(saloonNote);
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
                    setNote2(saloonNote);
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
    private void setNote2(SaloonNote saloonNote) {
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

}

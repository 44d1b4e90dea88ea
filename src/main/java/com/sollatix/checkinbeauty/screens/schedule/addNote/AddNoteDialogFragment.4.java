package com.sollatix.checkinbeauty.screens.schedule.addNote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AddNoteDialogFragment extends DialogFragment {

    private Context context;
    private View view;
    private long timeButtonClick = 0;
    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;
    private int personalEvent = 0;
    private boolean onlineCreate = false;
    private boolean createNewService = false;
    private boolean serviceAdded = false;

    private String currency = "USD";
    private String serviceTime = "00:00";
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();

    private SQLiteDatabase sqLiteDatabase;
    private MasterModel mMasterModel;
    private ServicesModel mServicesModel;

    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesOnline;
    private FirebaseFirestore firebaseFirestore;

    private TextView textViewPersonalEvent;
    private AppCompatEditText appCompatEditTextName;
    private AppCompatEditText appCompatEditTextPhoneNumber;
    private AppCompatEditText appCompatEditTextClientComment;
    private AppCompatEditText appCompatEditTextNoteComment;
    private AppCompatEditText appCompatEditTextService;
    private RecyclerView recyclerViewSelectedServices;
    private SelectedServiceAdapter selectedServiceAdapter;
    private TextView textViewServiceDescription;
    private TextView textViewServiceTime;
    private ImageFilterView imageFilterViewOnline;

    private AlertDialog alertDialogPersonalEvent;
    private PersonalEventColorAdapter personalEventColorAdapter;

    private AddServicesAdapter addServicesAdapter;
    private AddServicesAdapter addServicesAdapterEditText;
    private RecyclerView recyclerViewServices;

    private AlertDialog alertDialogCreateService;
    private AppCompatButton appCompatButtonOk;

    private void startAlertDialogPersonalEvent() {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        View personalEventView = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);

        RecyclerView recyclerViewPersonalEventColors = personalEventView.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancelChoose = personalEventView.findViewById(R.id.textViewCancelChoose);
        AppCompatButton appCompatButtonOk = personalEventView.findViewById(R.id.appCompatButtonOk);

        recyclerViewPersonalEventColors.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        final FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        // This replaces the linear manager set just above; the flexbox layout is the one in
        // effect.
        recyclerViewPersonalEventColors.setLayoutManager(flexboxLayoutManager);
        recyclerViewPersonalEventColors.setNestedScrollingEnabled(false);

        List<Integer> personalEventColors = Utils.getAppColorList();
        personalEventColorAdapter = new PersonalEventColorAdapter(personalEventColors);
        personalEventColorAdapter.setColors(personalEventColors);
        // personalEvent is 1-based with 0 meaning none, while the adapter uses 0-based positions.
        // So colour position 2 is stored as 3.
        if (personalEvent > 0) personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        recyclerViewPersonalEventColors.setAdapter(personalEventColorAdapter);

        alBuilder.setView(personalEventView);
        alertDialogPersonalEvent = alBuilder.create();
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent); //закругляет края
        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(position -> {
            // All buttons share timeButtonClick, so any tap within 200 ms of the previous handled
            // tap is ignored, even a tap on a different button.
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();
            personalEvent = position + 1;
            personalEventColorAdapter.setSelectedColor(position);
        });

        textViewCancelChoose.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();
            personalEvent = 0;
            // -1 selects no colour, matching personalEvent = 0.
            personalEventColorAdapter.setSelectedColor(-1);
        });

        appCompatButtonOk.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogPersonalEvent.dismiss();

            if (personalEvent > 0) {
                Log.d("FS", "personalEvent: " + personalEvent);
                // Subtracting 1 turns the stored 1-based value back into the colour index.
                textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
            } else {
                textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
            }
        });
    }

    private List<Service> services = new ArrayList<>();
    private AlertDialog alertDialogAddServices;

    private void startAlertDialogAddServices() {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        View addServicesView = getLayoutInflater().inflate(R.layout.dialog_add_services, null);

        TextView textViewCreateService = addServicesView.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServices = addServicesView.findViewById(R.id.recyclerViewServices);
        AppCompatButton appCompatButtonOk = addServicesView.findViewById(R.id.appCompatButtonOk);

        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        addServicesAdapter = new AddServicesAdapter(services, currency, false);
        recyclerViewServices.setAdapter(addServicesAdapter);

        alBuilder.setView(addServicesView);
        alertDialogAddServices = alBuilder.create();
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent); //закругляет края
        alertDialogAddServices.show();

        addServicesAdapter.setOnServiceClickListener((position, selected) -> {
            Log.d("FS", "onServiceClick position: " + position);
            Log.d("FS", "onServiceClick selected: " + selected);

            // selected is the state before the tap, so the item is stored flipped and then
            // redrawn. It writes to the same list the adapter was built from.
            services.get(position).setSelected(!selected);
            addServicesAdapter.updateService(position);
        });

        textViewCreateService.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();
            startAlertDialogCreateService();
        });

        appCompatButtonOk.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();

            // Ids are only added here, without duplicates. A service unticked after an earlier OK
            // stays in selectedServicesIds.
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).isSelected() && !selectedServicesIds.contains(services.get(i).getId())) {
                    selectedServicesIds.add(services.get(i).getId());
                }
            }

            if (selectedServicesIds.size() > 0) {
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        // If mServicesModel is null on a migrated account, selectedServices keeps
                        // its previous contents.
                        if (mServicesModel != null)
                            selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                    } else {
                        selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                    }
                } else {
                    selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                }

                Log.d("FS", "selectedServices.size: " + selectedServices.size());
                selectedServiceAdapter.setServices(selectedServices);
                recyclerViewSelectedServices.setVisibility(View.VISIBLE);
            }

            // The total duration is filled in only while the subscription is active. Otherwise
            // serviceTime and the picker start keep their earlier values.
            if (mMasterModel != null && mMasterModel.isSubsActive()) {
                int minutes = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    // Each service time must be "HH:MM" with two-digit fields, since hours come
                    // from chars 0–1 and minutes from 3–4. For example, "01:30" plus "00:45" is
                    // 135 minutes, shown as "02:15".
                    if (selectedServices.get(i).getTime().length() > 0)
                        if (!selectedServices.get(i).getTime().equals("00:00")) {
                            minutes += Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60
                                    + Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                        }
                }

                if (minutes > 0) {
                    // The sum is capped at 1439 minutes (23:59) so the result still fits one day
                    // on the picker.
                    if (minutes > 1439) minutes = 1439;
                    int hours = minutes / 60;
                    minutes = minutes % 60;
                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(serviceTime);
                }
            }

            alertDialogAddServices.dismiss();
        });
    }

    private void startAlertDialogCreateService() {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        View createServiceView = getLayoutInflater().inflate(R.layout.dialog_create_service, null);

        AppCompatEditText appCompatEditTextServiceName = createServiceView.findViewById(R.id.appCompatEditTextServiceName);
        AppCompatEditText appCompatEditTextPrice = createServiceView.findViewById(R.id.appCompatEditTextPrice);
        AppCompatButton appCompatButtonOk = createServiceView.findViewById(R.id.appCompatButtonOk);

        alBuilder.setView(createServiceView);
        alertDialogCreateService = alBuilder.create();
        Objects.requireNonNull(alertDialogCreateService.getWindow()).setBackgroundDrawableResource(android.R.color.transparent); //закругляет края
        alertDialogCreateService.show();

        appCompatButtonOk.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();

            if (appCompatEditTextServiceName.getText() == null
                    || appCompatEditTextPrice.getText() == null) {
                alertDialogCreateService.dismiss();
                return;
            }

            // The name is stored without apostrophes on both the Firestore and SQLite paths.
            String serviceName = appCompatEditTextServiceName.getText().toString().trim().replace("'", "");
            int servicePrice = 0;
            // An empty price means 0. Any other text must parse as an int, or parseInt throws.
            if (appCompatEditTextPrice.getText().toString().length() > 0)
                servicePrice = Integer.parseInt(appCompatEditTextPrice.getText().toString());

            if (serviceName.length() > 0) {
                // With no master model nothing is created and the dialog stays open.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (Utils.isNetworkAvailable(context)) {
                            showLoading();
                            final DocumentReference documentReference = firebaseFirestore
                                    .collection("masters")
                                    .document(mMasterModel.getId())
                                    .collection("database").document("services");
                            // servicePrice is reassigned above, so Java won't let the anonymous
                            // Function capture it; this effectively final copy is what the
                            // transaction reads.
                            int finalServicePrice = servicePrice;
                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                        @Override
                                        public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                            ServicesMigrated servicesMigrated = transaction.get(documentReference).toObject(ServicesMigrated.class);
                                            // A missing services document ends the transaction
                                            // with no write, yet the success listener still runs:
                                            // the dialog closes and serviceAdded becomes true.
                                            if (servicesMigrated == null) return null;

                                            // The next id is read and written inside the same
                                            // Firestore transaction, so two devices adding a
                                            // service at once cannot both claim the same
                                            // serviceLastId + 1.
                                            int serviceLastId = servicesMigrated.getServiceLastId() + 1;
                                            ServiceMigrated newService = new ServiceMigrated();
                                            newService.setA(serviceLastId);
                                            newService.setB(serviceName);
                                            newService.setC("");
                                            newService.setD(finalServicePrice);

                                            // arrayUnion appends newService only if an equal
                                            // element is not already in the array.
                                            transaction.update(documentReference, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(newService));

                                            // Firestore may run apply more than once when the
                                            // document changes under it, so these counters go up
                                            // once per attempt, not once per committed write.
                                            int last_stat_reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", last_stat_reads + 1).apply();
                                            int last_stat_writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", last_stat_writes + 1).apply();

                                            // Success
                                            return null;
                                        }
                                    }).addOnSuccessListener(aVoid -> {
                                        Log.d("FS", "Transaction success!");
                                        hideLoading();
                                        alertDialogCreateService.dismiss();
                                        // On this path the local services list and
                                        // addServicesAdapter are not reloaded.
                                        serviceAdded = true;
                                    })
                                    .addOnFailureListener(e -> {
                                        Log.d("FS", "Transaction failure.", e);
                                        hideLoading();
                                        Toast.makeText(context, context.getString(R.string.toast_error_create_service), Toast.LENGTH_SHORT).show();
                                    });
                        } else
                            Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                    } else {
                        boolean success = SQLiteHelper.getInstance(context).createService(sqLiteDatabase, serviceName, servicePrice, "");
                        if (success) {
                            alertDialogCreateService.dismiss();
                            // The list is reloaded from SQLite and sorted by name, ignoring case,
                            // before the adapter and the online copy get it.
                            services = SQLiteHelper.getInstance(context).getServiceList();
                            services.sort(new Comparator<Service>() {
                                @Override
                                public int compare(Service a, Service b) {
                                    return a.getName().compareToIgnoreCase(b.getName());
                                }
                            });
                            addServicesAdapter.setServices(services);

                            // The services are pushed online only for a signed-in master with a
                            // non-empty id, an active subscription, online mode on and service
                            // sync enabled.
                            if (mMasterModel != null
                                    && mMasterModel.isAuth()
                                    && mMasterModel.getId().length() > 0
                                    && mMasterModel.isSubsActive()
                                    && mMasterModel.isOnline()
                                    && sharedPreferencesOnline.getBoolean("sp_online_services", false)) {
                                Utils.saveServicesOnline(firebaseFirestore, services, mMasterModel.getId(), currency);
                            }
                        }
                    }
                }
            } else alertDialogCreateService.dismiss();
        });
    }

    /**
     * Also hides the service suggestion list, which shows only while the service field is in use.
     */
    private void clearFocusEditText() {
        Utils.hideKeyboard(context, view);

        appCompatEditTextName.clearFocus();
        appCompatEditTextPhoneNumber.clearFocus();
        appCompatEditTextClientComment.clearFocus();
        appCompatEditTextNoteComment.clearFocus();
        appCompatEditTextService.clearFocus();

        recyclerViewServices.setVisibility(View.GONE);
    }

    /**
     * Each call flips the mode, so two calls return to the starting state.
     */
    private void changeOnlineState() {
        onlineCreate = !onlineCreate;
        if (onlineCreate) {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_on), Toast.LENGTH_SHORT).show();
        } else {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves the "create new service" mode and gives the suggestion adapter the full services list
     * again.
     */
    private void resetAddServices() {
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.INVISIBLE);
    }
}

/*
 * Collects a service name, price and optional duration, then saves it as a new service. On OK the
 * path splits on the master's migration flag. Migrated accounts add the service inside a Firestore
 * transaction on the master's services document and bump a stored last-id counter. Other accounts
 * insert a row through the SQLite helper, post a reload flag through the shared ReloadModel, and,
 * when the account qualifies, upload the whole sorted local list. The master and reload models
 * arrive from activity-scoped ViewModels through observers, and both click listeners share one
 * timestamp to throttle repeated taps.
 */
package com.sollatix.checkinbeauty.screens.settings.services;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Full-width dialog fragment whose state lives in fields filled during onCreateView and read later
 * by the click listeners.
 */
public class CreateServiceDialogFragment extends DialogFragment {

    // TODO: initialize variables----------------------------------------------------------------------------------------
    // Global------------------------------------------------------------------------------------------------------------
    private View view;
    private Context context;
    private SharedPreferences sharedPreferencesOnline, sharedPreferencesFinance, sharedPreferencesAnimateDialogs;
    private SQLiteDatabase sqLiteDatabase;
    private FirebaseFirestore firebaseFirestore;
    private Handler handlerCircleLoading;
    private AlertDialog alertDialogProgressCircle;
    private LinearLayoutCompat linearLayoutCompatServiceTime;
    private AppCompatEditText appCompatEditTextServiceName, appCompatEditTextPrice;
    private AppCompatButton appCompatButtonOk;
    private TextView textViewServiceTime;
    private MasterModel mMasterModel;
    private ReloadModel mReloadModel;
    private SharedReload sharedReload;
    private SharedUser sharedUser;
    /**
     * Holds the elapsedRealtime millis of the last accepted tap; the time row and the OK button
     * both read and write it, so a tap on one also blocks a quick tap on the other.
     */
    private long timeButtonClick = 0; // for avoid onClick happen twice

    // Prices------------------------------------------------------------------------------------------------------------
    private List<Service> services = new ArrayList<>();
    /**
     * Fallback when the finance preferences hold no currency; it is used only when local services
     * are uploaded online.
     */
    private String currency = "USD";
    /**
     * Holds the chosen duration as "HH:mm"; "00:00" means no duration was picked and becomes an
     * empty string before saving.
     */
    private String serviceTime = "00:00";
    /**
     * Remembers the last picked time, so reopening the picker starts there instead of at midnight.
     */
    private int startPickerServiceHours = 0, startPickerServiceMinutes = 0;

    // TODO: Override Method(s)------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog do not dismiss it, so input is not lost by a stray tap.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets the layout's own shape show; this throws if the
        // fragment has no dialog or window.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        // TODO: Global------------------------------------------------------------------------------------------------------------
        context = inflater.getContext();
        view = inflater.inflate(R.layout.dialog_fragment_create_service_full, container, false);

        // The helper is a shared instance, and this writable database handle is the one passed to
        // the insert later.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        firebaseFirestore = FirebaseFirestore.getInstance();
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);

        // TODO: shared preferences-----------------------------------------------------------------------------------------------------------
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
        // Read once when the view is created, so a currency change takes effect only after the
        // dialog is recreated.
        currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        // Animations are on when the preference was never set.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        // TODO: alertDialogProgressCircle----------------------------------------------------------------------------------------------------
        alertDialogProgressCircle = Utils.createProgressCircle(context);

        // TODO: Materials---------------------------------------------------------------------------------------------------------------------
        appCompatEditTextServiceName = view.findViewById(R.id.appCompatEditTextServiceName);
        appCompatEditTextPrice = view.findViewById(R.id.appCompatEditTextPrice);

        linearLayoutCompatServiceTime = view.findViewById(R.id.linearLayoutCompatServiceTime);
        textViewServiceTime = view.findViewById(R.id.textViewServiceTime);

        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // TODO: Shared User model-------------------------------------------------------------------------------------------------------------
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // The observer follows the view lifecycle; mMasterModel stays null until the first
        // non-null UserModel arrives, and null emissions keep the previous value.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                }
            }
        });

        // TODO: get reload model--------------------------------------------------------------------------------------------------------------
        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        // The local save path changes this same instance and publishes it back, so it must have
        // arrived before OK is pressed.
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), new Observer<ReloadModel>() {
            @Override
            public void onChanged(ReloadModel reloadModel) {
                if (reloadModel != null) {
                    mReloadModel = reloadModel;
                }
            }
        });

        // TODO: Date time pickers-------------------------------------------------------------------------------------------------------------
        textViewServiceTime.setText(serviceTime);
        linearLayoutCompatServiceTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TODO: mis-clicking prevention, using threshold of 250 ms
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerDialog,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                // Zero-padding keeps a fixed width, e.g. hour 9 and minute 5 give
                                // "09:05".
                                String hour = String.format("%02d", hourOfDay);
                                String min = String.format("%02d", minute);
                                serviceTime = hour + ":" + min;
                                textViewServiceTime.setText(serviceTime);

                                startPickerServiceHours = hourOfDay;
                                startPickerServiceMinutes = minute;
                            }
                        }, startPickerServiceHours, startPickerServiceMinutes, true);
                timePickerDialog.show();
            }
        });

        // TODO: appCompatButtonOk clicked-----------------------------------------------------------------------------------------------------
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TODO: mis-clicking prevention, using threshold of 200 ms
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appCompatEditTextServiceName.getText() != null && appCompatEditTextPrice.getText() != null) {
                    // Single quotes are stripped, e.g. "Nail's art" is saved as "Nails art".
                    String serviceName = appCompatEditTextServiceName.getText().toString().trim().replace("'", "");
                    int servicePrice = 0;

                    // An empty price field gives price 0; otherwise the whole text is parsed as an
                    // int.
                    if (appCompatEditTextPrice.getText().toString().length() > 0) {
                        servicePrice = Integer.parseInt(appCompatEditTextPrice.getText().toString().replace("'", ""));
                    }

                    // The field itself is overwritten, so the empty value is what both save paths
                    // store.
                    if (serviceTime.equals("00:00")) {
                        serviceTime = "";
                    }

                    // A blank name (after trimming) closes the dialog without saving anything.
                    if (serviceName.length() > 0) {
                        // The migrated flag selects Firestore as the store instead of the local
                        // database.
                        if (mMasterModel.isDbMigrated()) {
                            if (Utils.isNetworkAvailable(context)) {
                                // The progress circle appears only after a delay, so a fast
                                // transaction finishes without it flashing.
                                showLoading();

                                // Copied to an effectively final local so the transaction function
                                // can capture it.
                                final int finalServicePrice = servicePrice;

                                // Document path is masters/{masterId}/database/services; one
                                // document holds every service and the id counter.
                                final DocumentReference documentReferenceServices = firebaseFirestore.collection("masters")
                                        .document(mMasterModel.getId()).collection("database")
                                        .document("services");

                                // Firestore may rerun this function when the document changes
                                // concurrently. Reading and writing the counter in one transaction
                                // keeps ids unique. For example, serviceLastId 7 gives the new
                                // service id 8 and stores 8 as the counter.
                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                    @Nullable
                                    @Override
                                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                        ServicesMigrated servicesMigrated = transaction.get(documentReferenceServices).toObject(ServicesMigrated.class);
                                        // If the document is missing, toObject returns null,
                                        // nothing is written, and the transaction still reports
                                        // success.
                                        if (servicesMigrated != null) {
                                            int newServiceId = servicesMigrated.getServiceLastId() + 1;

                                            // a = id, b = name, c = time, d = price
                                            ServiceMigrated serviceMigrated = new ServiceMigrated();
                                            serviceMigrated.setA(newServiceId);
                                            serviceMigrated.setB(serviceName);
                                            serviceMigrated.setC(serviceTime);
                                            serviceMigrated.setD(finalServicePrice);

                                            // Both fields change in one update; arrayUnion appends
                                            // the new entry unless an equal element already
                                            // exists.
                                            transaction.update(documentReferenceServices,
                                                    "serviceLastId", newServiceId,
                                                    "services", FieldValue.arrayUnion(serviceMigrated));
                                        }
                                        return null;
                                    }
                                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d("FS", "Transaction success!");

                                        // Cancels the delayed show if it has not fired yet and
                                        // closes the circle if it is visible.
                                        hideLoading();

                                        dismiss();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d("FS", "Transaction failure.", e);

                                        hideLoading();

                                        // The dialog stays open after a failure, so the user can
                                        // press OK again.
                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                // Migrated accounts need a connection; nothing is stored locally
                                // in this case.
                                Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);

                            // createService reports success as a boolean; on false the dialog
                            // stays open and no message is shown.
                            if (sqLiteHelper.createService(sqLiteDatabase, serviceName, servicePrice, serviceTime)) {
                                // Setting the flag and republishing the model tells observers of
                                // SharedReload to reload the service list.
                                mReloadModel.setReloadServices(true);
                                sharedReload.setReloadModel(mReloadModel);

                                dismiss();

                                // Every listed condition must hold; the "sp_online_services"
                                // preference counts as false when unset.
                                if (mMasterModel != null && mMasterModel.isAuth() &&
                                        mMasterModel.getId().length() > 0 && mMasterModel.isSubsActive() && mMasterModel.isOnline() &&
                                        sharedPreferencesOnline.getBoolean("sp_online_services", false)) {

                                    List<Service> serviceList = sqLiteHelper.getServiceList();

                                    // Sorts by name ignoring case, e.g. "brow", "Acne" becomes
                                    // "Acne", "brow".
                                    serviceList.sort(new Comparator<Service>() {
                                        @Override
                                        public int compare(Service o1, Service o2) {
                                            return o1.getName().compareToIgnoreCase(o2.getName());
                                        }
                                    });

                                    // Uploads the full local list with the currency, not just the
                                    // new service.
                                    Utils.saveServicesOnline(firebaseFirestore, serviceList, mMasterModel.getId(), currency);
                                }
                            }
                        }
                    } else {
                        // Reached when the trimmed name is empty.
                        dismiss();
                    }
                } else {
                    // Reached when either field has no editable text.
                    dismiss();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, once the dialog window exists: width fills the screen and height
        // wraps the content.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    // TODO: my methods--------------------------------------------------------------------------------------------------------------------
    private void showLoading() {
        // Each call creates a new Handler on the calling thread's looper and replaces the previous
        // reference, which hideLoading uses to cancel.
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    private void hideLoading() {
        // Passing null removes every pending callback on this handler, including the delayed show;
        // the null checks let this run even if showLoading never ran.
        if (handlerCircleLoading != null) {
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        if (alertDialogProgressCircle != null) {
            alertDialogProgressCircle.dismiss();
        }
    }
}

/*
 * Loads one service into a form once the first user model arrives, either from the migrated
 * services list or from SQLite, and shows its name, price and HH:mm length. A time picker changes
 * the length. The OK button parses the form and routes it to updateMigrated, which runs a
 * Firestore transaction, or to updateLocal, which writes SQLite. updateLocal then flags a reload
 * through SharedReload and may copy the list online. The master model and the reload model come
 * from activity-scoped observers, and the OK path uses them. A delayed progress circle covers the
 * transaction and is removed on success or failure.
 */
package com.sollatix.checkinbeauty.screens.settings.services;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for editing one service (argument serviceId), prefilled with its name, price and length.
 * A migrated master's service is replaced in the Firestore services document in one transaction;
 * otherwise the local SQLite row is updated, the services list reloaded and the list copied online
 * when online services are on. Shaped like CreateServiceDialogFragment.
 */
public class EditServiceDialogFragment extends DialogFragment {

    /**
     * Captured from the inflater in onCreateView and used by the listeners and the update methods
     * after that.
     */
    private Context context;
    private SharedPreferences sharedPreferencesOnline;
    private FirebaseFirestore firebaseFirestore;
    private Handler handlerCircleLoading;
    private AlertDialog alertDialogProgressCircle;
    private AppCompatEditText appCompatEditTextServiceName, appCompatEditTextPrice;
    private TextView textViewServiceTime;
    private MasterModel mMasterModel;
    private ReloadModel mReloadModel;
    private SharedReload sharedReload;
    /**
     * Shared by the time row and the OK button, so an accepted tap on one also briefly blocks the
     * other.
     */
    private long timeButtonClick = 0;

    private int serviceId;
    /**
     * Read from the finance preferences in onCreateView (default "USD") and passed only to the
     * online copy of the list.
     */
    private String currency = "USD";
    /**
     * The length shown on the form, as "HH:mm"; "00:00" means no length and is saved as an empty
     * string.
     */
    private String serviceTime = "00:00";
    /**
     * Start position of the time picker, set from the stored length and from each pick, so the
     * picker reopens at the current value.
     */
    private int startPickerServiceHours = 0, startPickerServiceMinutes = 0;
    /** The form is filled once, from the first user model, so later emissions keep the user's edits. */
    private boolean filled = false;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A tap outside the dialog does not close it, so only OK or back ends the edit.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window lets the layout's own rounded background show instead of the
        // default dialog frame.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();
        View view = inflater.inflate(R.layout.dialog_fragment_edit_service, container, false);

        // requireArguments() throws if the dialog was shown with no arguments; a missing key reads
        // as 0.
        serviceId = requireArguments().getInt("serviceId");
        firebaseFirestore = FirebaseFirestore.getInstance();
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        currency = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE).getString("sp_finance_currency", "USD");

        // Dialog animations are on unless the user turned them off.
        if (context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE).getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        // Built now but shown only by showLoading after a delay.
        alertDialogProgressCircle = Utils.createProgressCircle(context);

        appCompatEditTextServiceName = view.findViewById(R.id.appCompatEditTextServiceName);
        appCompatEditTextPrice = view.findViewById(R.id.appCompatEditTextPrice);
        LinearLayoutCompat linearLayoutCompatServiceTime = view.findViewById(R.id.linearLayoutCompatServiceTime);
        textViewServiceTime = view.findViewById(R.id.textViewServiceTime);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        SharedUser sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // A null model is skipped, and mMasterModel stays unset until a real one arrives.
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    if (!filled) {
                        filled = true;
                        Service service = mMasterModel.isDbMigrated()
                                ? MigratedHelper.getService(serviceId, userModel.getServicesModel().getServicesMigrated().getServices())
                                : SQLiteHelper.getInstance(context).getService(serviceId);
                        fill(service);
                    }
                }
            }
        });

        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), new Observer<ReloadModel>() {
            @Override
            public void onChanged(ReloadModel reloadModel) {
                if (reloadModel != null) {
                    // Kept so updateLocal can set the services flag on the latest model and post
                    // it back.
                    mReloadModel = reloadModel;
                }
            }
        });

        linearLayoutCompatServiceTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounces the time row so two quick taps do not open two pickers.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                new TimePickerDialog(context, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        // For example, a pick of 9 h 5 min gives "09:05"; the 24-hour picker keeps
                        // hours within 0–23.
                        serviceTime = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                        textViewServiceTime.setText(serviceTime);
                        startPickerServiceHours = hourOfDay;
                        startPickerServiceMinutes = minute;
                    }
                }, startPickerServiceHours, startPickerServiceMinutes, true).show();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button uses a fixed 200 ms window rather than
                // Utils.TIME_BUTTON_CLICK_PREVENT.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // getText() may return null; in that case the dialog closes without saving.
                if (appCompatEditTextServiceName.getText() == null || appCompatEditTextPrice.getText() == null) {
                    dismiss();
                    return;
                }
                // As on creation: apostrophes are stripped, an empty price is 0, "00:00" is no length.
                String serviceName = appCompatEditTextServiceName.getText().toString().trim().replace("'", "");
                int servicePrice = 0;
                if (appCompatEditTextPrice.getText().toString().length() > 0) {
                    // Apostrophes are removed before parsing, so "12'500" becomes 12500.
                    servicePrice = Integer.parseInt(appCompatEditTextPrice.getText().toString().replace("'", ""));
                }
                String time = serviceTime.equals("00:00") ? "" : serviceTime;

                // A blank name closes the dialog without saving.
                if (serviceName.length() == 0) {
                    dismiss();
                } else if (mMasterModel.isDbMigrated()) {
                    updateMigrated(serviceName, servicePrice, time);
                } else {
                    updateLocal(serviceName, servicePrice, time);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume so the dialog fills the screen width and wraps its content
        // height.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void fill(Service service) {
        appCompatEditTextServiceName.setText(service.getName());
        appCompatEditTextPrice.setText(String.valueOf(service.getPrice()));
        // A stored length is "HH:mm"; none shows as "00:00".
        if (service.getTime() != null && service.getTime().length() == 5) {
            serviceTime = service.getTime();
            // For example, "01:30" gives hours 1 and minutes 30 for the picker.
            startPickerServiceHours = Integer.parseInt(serviceTime.substring(0, 2));
            startPickerServiceMinutes = Integer.parseInt(serviceTime.substring(3, 5));
        }
        // Shown even when nothing was stored, in which case the initial "00:00" appears.
        textViewServiceTime.setText(serviceTime);
    }

    /** Removes the stored entry with this id and adds the edited one, in one transaction. */
    private void updateMigrated(String serviceName, int servicePrice, String time) {
        // The transaction needs the network; without it a toast explains why, and the dialog stays
        // open with the edits.
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading();

        // The services document lives at masters/{master id}/database/services, holding a
        // "services" array of compact entries.
        final DocumentReference documentReferenceServices = firebaseFirestore.collection("masters")
                .document(mMasterModel.getId()).collection("database").document("services");

        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
            @Nullable
            @Override
            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                // A missing document maps to null, so nothing is written, the transaction still
                // succeeds and the dialog closes.
                ServicesMigrated servicesMigrated = transaction.get(documentReferenceServices).toObject(ServicesMigrated.class);
                if (servicesMigrated != null) {
                    // Only the first entry with this id is replaced; if no entry matches, the
                    // document is left unchanged.
                    for (ServiceMigrated old : servicesMigrated.getServices()) {
                        if (old.getA() == serviceId) {
                            // a = id, b = name, c = time, d = price
                            ServiceMigrated serviceMigrated = new ServiceMigrated();
                            serviceMigrated.setA(serviceId);
                            serviceMigrated.setB(serviceName);
                            serviceMigrated.setC(time);
                            serviceMigrated.setD(servicePrice);

                            // arrayRemove runs before arrayUnion, so if the edited entry equals
                            // the old one it is removed and then added again; in the reverse order
                            // the union would be a no-op and the removal would drop the entry.
                            transaction.update(documentReferenceServices, "services", FieldValue.arrayRemove(old));
                            transaction.update(documentReferenceServices, "services", FieldValue.arrayUnion(serviceMigrated));
                            break;
                        }
                    }
                }
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // On success the circle is cleared and the dialog closes; the list's refresh is
                // left to other code, since no reload flag is set here.
                hideLoading();
                dismiss();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the dialog stays open, so the user can retry with the same input.
                Log.d("FS", "Transaction failure.", e);
                hideLoading();
                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void updateLocal(String serviceName, int servicePrice, String time) {
        SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
        // When updateService returns false, nothing else happens and the dialog stays open.
        if (sqLiteHelper.updateService(sqLiteHelper.getWritableDatabase(), serviceId, serviceName, servicePrice, time)) {
            // Tells ServicesFragment to reload its list.
            mReloadModel.setReloadServices(true);
            // Posting the changed model makes every SharedReload observer see reloadServices set
            // to true.
            sharedReload.setReloadModel(mReloadModel);

            // The dialog closes before the online copy starts; saveServicesOnline needs only
            // firebaseFirestore and the values passed to it.
            dismiss();

            // The list is copied online only for a signed-in master with a non-empty id, an active
            // subscription and online mode, and only when online services are switched on in the
            // online preferences.
            if (mMasterModel != null && mMasterModel.isAuth() &&
                    mMasterModel.getId().length() > 0 && mMasterModel.isSubsActive() && mMasterModel.isOnline() &&
                    sharedPreferencesOnline.getBoolean("sp_online_services", false)) {
                // The whole list is re-read after the update and sorted by name ignoring case, so
                // "nails" comes before "Pedicure".
                List<Service> serviceList = sqLiteHelper.getServiceList();
                serviceList.sort(new Comparator<Service>() {
                    @Override
                    public int compare(Service o1, Service o2) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
                Utils.saveServicesOnline(firebaseFirestore, serviceList, mMasterModel.getId(), currency);
            }
        }
    }

    private void showLoading() {
        // Posts the show after Utils.QUERY_LOADING_DELAY, so a transaction that finishes sooner
        // never flashes the circle.
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    private void hideLoading() {
        if (handlerCircleLoading != null) {
            // Drops a show that is still pending, so the circle cannot appear after the work is
            // done.
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        if (alertDialogProgressCircle != null) {
            alertDialogProgressCircle.dismiss();
        }
    }
}

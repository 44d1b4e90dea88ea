package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for filling an empty note. It keeps the selected services, their total time and the day's
 * income, tips and expenses in fields, and opens sub-dialogs that modify them.
 */
public class NoteEmptySMDialogFragment extends DialogFragment {
    private Context context;

    private FirebaseFirestore firebaseFirestore;

    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesFinance;

    private RecyclerView recyclerViewSelectedServices;
    private TextView textViewServiceTime;
    private AlertDialog alertDialogNoteChangeError;
    private AlertDialog alertDialogNoteNotExistsError;
    private AlertDialog alertDialogAddFinance;
    private AlertDialog alertDialogAddServices;
    private AlertDialog alertDialogCreateService;

    private RecyclerView recyclerViewServices;
    private AddServicesAdapter addServicesAdapter;
    private SelectedServiceAdapter selectedServiceAdapter;

    private AppCompatButton appCompatButtonOk;
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private ServicesModel mServicesModel;

    /**
     * One timestamp is shared by every button in this fragment, so a click within 200 ms of any
     * accepted click is ignored, even on another button.
     */
    private long timeButtonClick = 0;

    private String currency = "USD";
    private String serviceTime = "00:00";
    private String masterId = "";
    private boolean serviceAdded = false;
    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;

    private int income = 0;
    private int tips = 0;
    private int expenses = 0;

    private void showAlertNoteChangeError(boolean description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The alert cannot be cancelled, so OK is the only way out, and it also closes the
        // fragment.
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_change_error, null);

        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        if (description) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_description));
        }

        builder.setView(view);
        alertDialogNoteChangeError = builder.create();
        // The window background is made transparent so only the inflated layout's own shape is
        // visible.
        Objects.requireNonNull(alertDialogNoteChangeError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteChangeError.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the 200 ms debounce on the shared click timestamp.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogNoteChangeError.dismiss();
                // Dismissing the error also closes this fragment, so the note screen does not stay
                // open after the error.
                dismiss();
            }
        });
    }

    private void showAlertNoteNotExistsError(boolean description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_not_exists_error, null);

        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        if (description) {
            textViewDescription.setText(context.getString(R.string.note_not_deleted_not_exists_description));
        }

        builder.setView(view);
        alertDialogNoteNotExistsError = builder.create();
        Objects.requireNonNull(alertDialogNoteNotExistsError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteNotExistsError.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogNoteNotExistsError.dismiss();
                dismiss();
            }
        });
    }

    private void startAlertDialogAddFinance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        AppCompatEditText appCompatEditTextIncome = view.findViewById(R.id.appCompatEditTextIncome);
        AppCompatEditText appCompatEditTextTips = view.findViewById(R.id.appCompatEditTextTips);
        AppCompatEditText appCompatEditTextExpenses = view.findViewById(R.id.appCompatEditTextExpenses);
        TextView textViewIncomeDescription = view.findViewById(R.id.textViewIncomeDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // When the setting is on (true by default), income becomes the sum of positive service
        // prices. Prices 500, 0 and 300 give 800. A sum of 0 leaves the earlier income untouched.
        // The description shows once any price is positive.
        if (sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true)) {
            int sum = 0;
            for (int i = 0; i < selectedServices.size(); i++) {
                if (selectedServices.get(i).getPrice() > 0) {
                    sum = sum + selectedServices.get(i).getPrice();
                    textViewIncomeDescription.setVisibility(View.VISIBLE);
                }
            }

            if (sum > 0) income = sum;
        }

        // Zero values are shown as an empty field rather than "0".
        appCompatEditTextIncome.setText(income > 0 ? String.valueOf(income) : "");
        appCompatEditTextTips.setText(tips > 0 ? String.valueOf(tips) : "");
        appCompatEditTextExpenses.setText(expenses > 0 ? String.valueOf(expenses) : "");

        builder.setView(view);
        alertDialogAddFinance = builder.create();
        Objects.requireNonNull(alertDialogAddFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddFinance.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // A blank field stores 0. Otherwise the trimmed text goes to Integer.parseInt, so
                // it has to be a plain int.
                if (appCompatEditTextIncome.getText() != null) {
                    if (appCompatEditTextIncome.getText().toString().trim().length() > 0) {
                        income = Integer.parseInt(appCompatEditTextIncome.getText().toString().trim());
                    } else {
                        income = 0;
                    }
                }

                if (appCompatEditTextTips.getText() != null) {
                    if (appCompatEditTextTips.getText().toString().trim().length() > 0) {
                        tips = Integer.parseInt(appCompatEditTextTips.getText().toString().trim());
                    } else {
                        tips = 0;
                    }
                }

                if (appCompatEditTextExpenses.getText() != null) {
                    if (appCompatEditTextExpenses.getText().toString().trim().length() > 0) {
                        expenses = Integer.parseInt(appCompatEditTextExpenses.getText().toString().trim());
                    } else {
                        expenses = 0;
                    }
                }

                // The values live only in fields of this fragment. Closing the dialog without OK
                // keeps the previous values.
                alertDialogAddFinance.dismiss();
            }
        });
    }

    private void startAlertDialogAddServices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_services, null);

        TextView textViewCreateService = view.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServicesDialog = view.findViewById(R.id.recyclerViewServices);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewServicesDialog.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The adapter works on the same services list, so selection flags set in the listener end
        // up on the shared Service objects that OK reads.
        recyclerViewServicesDialog.setAdapter(addServicesAdapter = new AddServicesAdapter(services, currency, false));

        builder.setView(view);
        alertDialogAddServices = builder.create();
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddServices.show();

        addServicesAdapter.setOnServiceClickListener(new AddServicesAdapter.OnServiceClickListener() {
            @Override
            public void onServiceClick(int position, boolean selected) {
                Log.d("FS", "onServiceClick position: " + position);
                Log.d("FS", "onServiceClick selected: " + selected);

                // The adapter reports the state before the click, so the stored flag is its
                // inverse.
                services.get(position).setSelected(!selected);
                addServicesAdapter.updateService(position);
            }
        });

        textViewCreateService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogCreateService();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                for (int i = 0; i < services.size(); i++) {
                    // Ids are only ever appended here. Deselecting a service in this dialog does
                    // not drop an id that an earlier OK already added.
                    if (services.get(i).isSelected() && !selectedServicesIds.contains(services.get(i).getId())) {
                        selectedServicesIds.add(services.get(i).getId());
                    }
                }

                // With no ids at all, selectedServices and the selected list view stay as they
                // were.
                if (selectedServicesIds.size() > 0) {
                    // Selected services are resolved from the migrated list in mServicesModel, not
                    // from the services list this dialog shows.
                    selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                    Log.d("FS", "selectedServices.size: " + selectedServices.size());
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                }

                // Each time must be exactly "HH:MM": hours come from characters 0-1 and minutes
                // from 3-4. Empty and "00:00" times are skipped. For example, "01:30" and "00:45"
                // give 90 + 45 = 135 minutes.
                int totalMinutes = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                        totalMinutes = totalMinutes +
                                (Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60) +
                                Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }

                // When no service has a time, serviceTime and the picker start values keep
                // whatever they held before.
                if (totalMinutes > 0) {
                    // The total is capped at 1439 minutes, which is 23:59. So 25 hours of services
                    // shows as "23:59", and 135 minutes becomes hours 2 and minutes 15, "02:15".
                    if (totalMinutes > 1439) totalMinutes = 1439;
                    int totalHours = totalMinutes / 60;
                    int remainderMinutes = totalMinutes % 60;
                    serviceTime = String.format("%02d", totalHours) + ":" + String.format("%02d", remainderMinutes);
                    startPickerServiceHours = totalHours;
                    startPickerServiceMinutes = remainderMinutes;
                    textViewServiceTime.setText(serviceTime);
                }

                alertDialogAddServices.dismiss();
            }
        });
    }

    private void startAlertDialogCreateService() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_create_service, null);

        AppCompatEditText appCompatEditTextServiceName = view.findViewById(R.id.appCompatEditTextServiceName);
        AppCompatEditText appCompatEditTextPrice = view.findViewById(R.id.appCompatEditTextPrice);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);
        alertDialogCreateService = builder.create();
        Objects.requireNonNull(alertDialogCreateService.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCreateService.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // If either field has no text, the dialog closes without creating anything.
                if (appCompatEditTextServiceName.getText() == null || appCompatEditTextPrice.getText() == null) {
                    alertDialogCreateService.dismiss();
                    return;
                }

                // Apostrophes are removed from the name before it is stored.
                String serviceName = appCompatEditTextServiceName.getText().toString().trim().replace("'", "");
                // The price text is parsed untrimmed, and an empty field means 0.
                int price = appCompatEditTextPrice.getText().toString().length() > 0 ? Integer.parseInt(appCompatEditTextPrice.getText().toString()) : 0;

                if (serviceName.length() > 0) {
                    if (Utils.isNetworkAvailable(context)) {
                        showLoading();

                        DocumentReference docRef = firebaseFirestore.collection("masters")
                                .document(masterId)
                                .collection("database")
                                .document("services");

                        // The transaction reads the document and writes the next id, serviceLastId
                        // + 1, in one step. Two concurrent creates cannot both take the same id;
                        // Firestore retries one of them instead. apply can run more than once on
                        // retry.
                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                            @Override
                            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                ServicesMigrated servicesMigrated = transaction.get(docRef).toObject(ServicesMigrated.class);

                                // If the services document is missing or maps to null, nothing is
                                // written, yet the transaction still succeeds and onSuccess sets
                                // serviceAdded.
                                if (servicesMigrated != null) {
                                    int serviceId = servicesMigrated.getServiceLastId() + 1;
                                    // stored fields a..d: id, name, time, price
                                    ServiceMigrated serviceMigrated = new ServiceMigrated();
                                    serviceMigrated.setA(serviceId);
                                    serviceMigrated.setB(serviceName);
                                    // A new service starts with an empty time, which the duration
                                    // total skips.
                                    serviceMigrated.setC("");
                                    serviceMigrated.setD(price);

                                    // serviceLastId and the new array element are written
                                    // together. arrayUnion skips only elements equal to an
                                    // existing one, and the fresh id keeps this one distinct.
                                    transaction.update(docRef, "serviceLastId", serviceId, "services", FieldValue.arrayUnion(serviceMigrated));

                                    // These counters sit inside apply, so every retry of the
                                    // transaction bumps them again, not just the committed run.
                                    int stat = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", stat + 1).apply();
                                    stat = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", stat + 1).apply();
                                }

                                return null;
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                Log.d("FS", "Transaction success!");
                                hideLoading();
                                alertDialogCreateService.dismiss();
                                // Only the flag is set here. The local services and selected lists
                                // are not updated by this callback.
                                serviceAdded = true;
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.d("FS", "Transaction failure.", e);
                                hideLoading();
                                // On failure the create dialog stays open, so the same input can
                                // be sent again.
                                Toast.makeText(context, context.getString(R.string.toast_error_create_service), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // Offline, nothing is sent and the create dialog stays open.
                        Toast.makeText(
                                context,
                                context.getString(R.string.toast_error_please_turn_on_internet),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    // A name that is empty after trimming closes the dialog without any write.
                    alertDialogCreateService.dismiss();
                }
            }
        });
    }
}

package com.sollatix.checkinbeauty.screens.schedule.note;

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
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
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
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for a note without an appointment: picks services, sums their time and prices, and
 * collects income, tips and expenses. One timeButtonClick is shared by all three sub-dialogs, so a
 * click in one blocks clicks in the others for 200 ms.
 */
public class NoteEmptyDialogFragment extends DialogFragment {

    private AlertDialog alertDialogAddFinance, alertDialogAddServices, alertDialogCreateService;
    private TextView textViewServiceTime;
    private RecyclerView recyclerViewSelectedServices;
    private RecyclerView recyclerViewServices;
    private AppCompatButton appCompatButtonOk;
    private MasterModel mMasterModel;
    private ServicesModel mServicesModel;
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>(), services = new ArrayList<>();
    private SelectedServiceAdapter selectedServiceAdapter;
    private AddServicesAdapter addServicesAdapter;
    private SQLiteDatabase sqLiteDatabase;
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesFinance, sharedPreferencesOnline;
    private Context context;
    private long timeButtonClick = 0L;
    private int startPickerServiceHours = 0, startPickerServiceMinutes = 0, income = 0, tips = 0, expenses = 0;
    private boolean serviceAdded = false;
    private String currency = "USD", serviceTime = "00:00";

    private void startAlertDialogAddFinance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        final AppCompatEditText appCompatEditTextIncome = view.findViewById(R.id.appCompatEditTextIncome);
        final AppCompatEditText appCompatEditTextTips = view.findViewById(R.id.appCompatEditTextTips);
        final AppCompatEditText appCompatEditTextExpenses = view.findViewById(R.id.appCompatEditTextExpenses);
        TextView textViewIncomeDescription = view.findViewById(R.id.textViewIncomeDescription);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // Підсумовуємо ціни вибраних послуг у дохід і показуємо пояснення до поля income
        if (mMasterModel != null && mMasterModel.isSubsActive() && sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true)) {
            int incomeFromServices = 0;
            for (int i = 0; i < selectedServices.size(); i++) {
                if (selectedServices.get(i).getPrice() > 0) {
                    incomeFromServices += selectedServices.get(i).getPrice();
                    textViewIncomeDescription.setVisibility(View.VISIBLE);
                }
            }
            if (incomeFromServices > 0) {
                income = incomeFromServices;
            }
        }

        // A zero value leaves the field empty rather than showing "0".
        appCompatEditTextIncome.setText(income > 0 ? String.valueOf(income) : "");
        appCompatEditTextTips.setText(tips > 0 ? String.valueOf(tips) : "");
        appCompatEditTextExpenses.setText(expenses > 0 ? String.valueOf(expenses) : "");

        builder.setView(view);
        alertDialogAddFinance = builder.create();
        // A transparent window background lets the layout's own background shape show.
        Objects.requireNonNull(alertDialogAddFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddFinance.show();

        appCompatButtonOk.setOnClickListener(v -> {
            // Ignores a click less than 200 ms after the last accepted one, so a double tap
            // applies the values only once.
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();

            // A blank field stores 0. Any other text is trimmed and parsed as an int.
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

            alertDialogAddFinance.dismiss();
        });
    }

    private void startAlertDialogAddServices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_services, null);

        TextView textViewCreateService = view.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServices = view.findViewById(R.id.recyclerViewServices);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The adapter gets the same list, so toggling selection below changes the objects read
        // when OK is pressed.
        addServicesAdapter = new AddServicesAdapter(services, currency, false);
        recyclerViewServices.setAdapter(addServicesAdapter);

        builder.setView(view);
        alertDialogAddServices = builder.create();
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddServices.show();

        addServicesAdapter.setOnServiceClickListener((position, isSelected) -> {
            // Міняємо для сервису поле isSelected
            services.get(position).setSelected(!isSelected);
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

            // Only adds ids. A service deselected later stays in selectedServicesIds, and the
            // contains check prevents duplicates.
            for (int i = 0; i < services.size(); i++) {
                // Проводимо фільтрацію за ознакою isSelected
                if (services.get(i).isSelected() && !selectedServicesIds.contains(services.get(i).getId())) {
                    selectedServicesIds.add(services.get(i).getId());
                }
            }

            // With no ids, selectedServices keeps its last value. On a migrated database with no
            // services model, it is also left unchanged.
            if (selectedServicesIds.size() > 0) {
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mServicesModel != null) {
                            selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                        }
                    } else {
                        selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                    }
                } else {
                    selectedServices = SQLiteHelper.getInstance(context).getSelectedServices(selectedServicesIds);
                }
                selectedServiceAdapter.setServices(selectedServices);
                recyclerViewSelectedServices.setVisibility(View.VISIBLE);
            }

            // Показуємо час контрольованого сервісу, якщо Pro
            if (mMasterModel != null && mMasterModel.isSubsActive()) {
                int timeServiceInMinutes = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                        // Time is read as "HH:MM", with hours at chars 0-1 and minutes at 3-4. For
                        // example, "01:30" plus "00:45" gives 90 + 45 = 135 minutes, shown as
                        // "02:15".
                        timeServiceInMinutes += (Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60) + Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                    }
                }
                if (timeServiceInMinutes > 0) {
                    // Clamps the total to 1439 minutes ("23:59") so the value fits a single day on
                    // the hours/minutes picker.
                    if (timeServiceInMinutes > (24 * 60 - 1)) {
                        timeServiceInMinutes = (24 * 60 - 1);
                    }
                    int hours = timeServiceInMinutes / 60;
                    int minutes = timeServiceInMinutes % 60;
                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                    // Keeps the picker start values equal to the text shown, so the picker opens
                    // at the summed time.
                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(serviceTime);
                }
            }

            alertDialogAddServices.dismiss();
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

        appCompatButtonOk.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();

            // If either field has no text buffer, the dialog closes without creating a service.
            if (appCompatEditTextServiceName.getText() == null || appCompatEditTextPrice.getText() == null) {
                alertDialogCreateService.dismiss();
                return;
            }
            String serviceName = appCompatEditTextServiceName.getText().toString().trim();
            int servicePrice = 0;

            // The price is parsed untrimmed, unlike the name. An empty price becomes 0.
            if (appCompatEditTextPrice.getText().toString().length() > 0) {
                servicePrice = Integer.parseInt(appCompatEditTextPrice.getText().toString());
            }

            // A blank name closes the dialog without creating anything.
            if (serviceName.length() > 0) {
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        showLoading();

                        // Create a reference to the services doc
                        DocumentReference documentReference = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                .collection("database").document("services");
                        int finalServicePrice = servicePrice;
                        // Firestore may run this function more than once on contention, so the new
                        // id is always taken from the document read in the same attempt.
                        firebaseFirestore.runTransaction((Transaction.Function<Void>) transaction -> {
                            ServicesMigrated servicesMigrated = transaction.get(documentReference).toObject(ServicesMigrated.class);
                            // If the services document is missing, nothing is written, yet the
                            // success listener still runs.
                            if (servicesMigrated != null) {
                                // The next id is the stored last id plus one, for example 12
                                // becomes 13. serviceLastId and the services array change in one
                                // update, so they cannot drift apart.
                                int serviceLastId = servicesMigrated.getServiceLastId() + 1;
                                ServiceMigrated serviceMigrated = new ServiceMigrated();
                                serviceMigrated.setA(serviceLastId);
                                serviceMigrated.setB(serviceName);
                                serviceMigrated.setC("");
                                serviceMigrated.setD(finalServicePrice);

                                // Add service
                                transaction.update(documentReference, "serviceLastId", serviceLastId, "services", FieldValue.arrayUnion(serviceMigrated));

                                // Save the global firebase stats to shared prefs
                                int globalFirebaseStatsReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", globalFirebaseStatsReads + 1).apply();
                                int globalFirebaseStatsWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", globalFirebaseStatsWrites + 1).apply();
                            }
                            return null;
                        }).addOnSuccessListener(aVoid -> {
                            Log.d("FS", "Transaction success!");
                            hideLoading();
                            alertDialogCreateService.dismiss();
                            serviceAdded = true;
                        }).addOnFailureListener(e -> {
                            Log.d("FS", "Transaction failure.", e);
                            hideLoading();
                            Toast.makeText(context, context.getString(R.string.toast_error_create_service), Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        boolean isCreateService = SQLiteHelper.getInstance(context).createService(sqLiteDatabase, serviceName, servicePrice, "");
                        if (isCreateService) {
                            alertDialogCreateService.dismiss();

                            // Reloads from SQLite so the new service is included. It then replaces
                            // the list shared with the adapter.
                            services = SQLiteHelper.getInstance(context).getServiceList();
                            // Сортуємо сервіси за назвою
                            services.sort(new Comparator<Service>() {
                                @Override
                                public int compare(Service o1, Service o2) {
                                    return o1.getName().compareToIgnoreCase(o2.getName());
                                }
                            });
                            addServicesAdapter.setServices(services);

                            // Если онлайн-режим активирован, записываем список в БД онлайн
                            if (mMasterModel != null && mMasterModel.isAuth() && mMasterModel.getId().length() > 0 && mMasterModel.isSubsActive()) {
                                if (mMasterModel.isOnline() && sharedPreferencesOnline.getBoolean("sp_online_services", false)) {
                                    Utils.saveServicesOnline(firebaseFirestore, services, mMasterModel.getId(), currency);
                                }
                            }
                        }
                    }
                }
            } else {
                alertDialogCreateService.dismiss();
            }
        });
    }

}

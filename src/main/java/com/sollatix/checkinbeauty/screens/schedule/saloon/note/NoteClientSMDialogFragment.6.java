package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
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
import com.google.firebase.storage.StorageReference;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonNote;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for a saloon note. It lets the user pick services, create a new service in Firestore, and
 * delete the note's photos from Storage.
 */
public class NoteClientSMDialogFragment extends DialogFragment {

    private Context context;
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesMaster;
    private SaloonNote saloonNote;
    private ServicesModel mServicesModel;
    private RecyclerView recyclerViewServices;
    private RecyclerView recyclerViewSelectedServices;
    private AddServicesAdapter addServicesAdapter;
    private SelectedServiceAdapter selectedServiceAdapter;
    private AlertDialog alertDialogAddServices;
    private AlertDialog alertDialogCreateService;
    private StorageReference storageReference;
    private TextView textViewServiceTime;
    private AppCompatButton appCompatButtonOk;
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private boolean serviceAdded = false;
    private String masterId = "";
    private String currency = "USD";
    private String serviceTime = "00:00";
    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;
    private long timeButtonClick = 0;

    // ----------------------------------------------------------------------------------------------------------------------
    // deletePhoto()
    // ----------------------------------------------------------------------------------------------------------------------
    private void deletePhoto() {
        // A null or empty photo list does nothing.
        if (saloonNote.getPhotos() != null && saloonNote.getPhotos().size() > 0) {
            List<Photo> photoList = saloonNote.getPhotos();
            for (int i = 0; i < photoList.size(); i++) {
                // The stored path must contain "?". Everything from the last "?" on is dropped to
                // get the Storage object name, and without a "?" the substring call throws.
                String deleteImage = photoList.get(i).getPhotoPath().substring(0, photoList.get(i).getPhotoPath().lastIndexOf("?"));
                // Deletes are fire-and-forget: the loop never waits, and a failure is only logged,
                // so other photos are still attempted.
                storageReference.child("note-photo/" + deleteImage).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("FS", "deletePhoto onSuccess");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.d("FS", "deletePhoto onFailure: " + exception.getMessage());
                    }
                });
                String deleteThumbnail = photoList.get(i).getThumbnailPath().substring(0, photoList.get(i).getThumbnailPath().lastIndexOf("?"));
                storageReference.child("note-thumbnail/" + deleteThumbnail).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("FS", "deleteThumbnail onSuccess");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.d("FS", "deleteThumbnail onFailure: " + exception.getMessage());
                    }
                });
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // startAlertDialogAddServices()
    // ----------------------------------------------------------------------------------------------------------------------
    private void startAlertDialogAddServices() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_services, null);
        TextView textViewCreateService = view.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServices = view.findViewById(R.id.recyclerViewServices);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        addServicesAdapter = new AddServicesAdapter(services, currency, false);
        recyclerViewServices.setAdapter(addServicesAdapter);
        alertDialogBuilder.setView(view);
        alertDialogAddServices = alertDialogBuilder.create();
        // A transparent window lets the inflated layout supply its own background. create() has
        // already built the window, so requireNonNull does not throw here.
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddServices.show();

        addServicesAdapter.setOnServiceClickListener(new AddServicesAdapter.OnServiceClickListener() {
            @Override
            public void onServiceClick(int position, boolean selected) {
                // This flips the flag on the shared services list, so selections persist if the
                // dialog is opened again with the same list.
                services.get(position).setSelected(!selected);
                addServicesAdapter.updateService(position);
            }
        });

        textViewCreateService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is a 200 ms debounce. timeButtonClick is shared by every button in this
                // fragment, so a click on any of them within 200 ms of another is ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogCreateService();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                for (int i = 0; i < services.size(); i++) {
                    // Each selected id is added once. This loop only appends, so ids already in
                    // selectedServicesIds stay there.
                    if (services.get(i).isSelected() && !selectedServicesIds.contains(services.get(i).getId())) {
                        selectedServicesIds.add(services.get(i).getId());
                    }
                }

                // With no ids, selectedServices and the adapter keep their previous contents.
                if (selectedServicesIds.size() > 0) {
                    selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                }

                int totalTime = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    // Times are read as fixed "HH:MM", with hours at 0-2 and minutes at 3-5. Empty
                    // or "00:00" times add nothing.
                    if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                        int hours = Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2));
                        int minutes = Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                        totalTime = totalTime + (60 * hours + minutes);
                    }
                }

                // A zero total leaves serviceTime and the picker start values unchanged.
                if (totalTime > 0) {
                    // cap at 23:59
                    if (totalTime > 23 * 60 + 59) {
                        totalTime = 23 * 60 + 59;
                    }

                    int hours = totalTime / 60;
                    int minutes = totalTime % 60;

                    String time = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                    serviceTime = time;
                    // These seed the time picker so it opens at the computed duration.
                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;
                    textViewServiceTime.setText(time);
                }
                alertDialogAddServices.dismiss();
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // startAlertDialogCreateService()
    // ----------------------------------------------------------------------------------------------------------------------
    private void startAlertDialogCreateService() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_create_service, null);
        AppCompatEditText appCompatEditTextServiceName = view.findViewById(R.id.appCompatEditTextServiceName);
        AppCompatEditText appCompatEditTextPrice = view.findViewById(R.id.appCompatEditTextPrice);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        alertDialogBuilder.setView(view);
        alertDialogCreateService = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogCreateService.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCreateService.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appCompatEditTextServiceName.getText() != null && appCompatEditTextPrice.getText() != null) {
                    // Surrounding whitespace and all apostrophes are removed from the name.
                    String serviceName = appCompatEditTextServiceName.getText().toString().trim().replace("'", "");
                    // An empty price becomes 0. Any non-integer text makes parseInt throw
                    // NumberFormatException.
                    int servicePrice = appCompatEditTextPrice.getText().toString().length() > 0 ? Integer.parseInt(appCompatEditTextPrice.getText().toString()) : 0;
                    // An empty name closes the dialog without writing anything.
                    if (serviceName.length() > 0) {
                        // This runs only when a network is available; otherwise only a toast is
                        // shown.
                        if (Utils.isNetworkAvailable(context)) {
                            showLoading();

                            final DocumentReference services = firebaseFirestore
                                    .collection("masters")
                                    .document(masterId)
                                    .collection("database")
                                    .document("services");
                            // Firestore may run apply more than once if the document changes
                            // during the transaction. Everything inside it is repeated per
                            // attempt, including the SharedPreferences counters below.
                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                @Override
                                public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                    ServicesMigrated servicesMigrated = transaction.get(services).toObject(ServicesMigrated.class);
                                    // If the document is missing or does not map to
                                    // ServicesMigrated, nothing is written. The transaction still
                                    // succeeds, so the dialog closes as if the service was
                                    // created.
                                    if (servicesMigrated != null) {
                                        // The new id and the array entry are written in the same
                                        // transaction, so serviceLastId always matches the highest
                                        // id added this way. For example, last id 7 gives the new
                                        // service id 8.
                                        int serviceLastId = servicesMigrated.getServiceLastId() + 1;

                                        ServiceMigrated serviceMigrated = new ServiceMigrated();
                                        serviceMigrated.setA(serviceLastId);
                                        serviceMigrated.setB(serviceName);
                                        serviceMigrated.setC("");
                                        serviceMigrated.setD(servicePrice);

                                        transaction.update(services,
                                                "serviceLastId", serviceLastId,
                                                "services", FieldValue.arrayUnion(serviceMigrated));

                                        // Each call adds 1 read and 1 write to the local
                                        // statistics counters, matching the one get and the one
                                        // update above.
                                        int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", (reads + 1)).apply();
                                        int writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", (writes + 1)).apply();
                                    }
                                    return null;
                                }
                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.d("FS", "Transaction success!");

                                    hideLoading();

                                    // The create dialog closes only on success. On failure it
                                    // stays open so the user can retry.
                                    alertDialogCreateService.dismiss();

                                    // The new service is not added to the local services list
                                    // here; only this flag records that one was created.
                                    serviceAdded = true;
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.d("FS", "Transaction failure.", e);

                                    hideLoading();

                                    Toast.makeText(context, context.getString(R.string.toast_error_create_service), Toast.LENGTH_SHORT).show();

                                }
                            });
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        alertDialogCreateService.dismiss();
                    }
                } else {
                    alertDialogCreateService.dismiss();
                }
            }
        });
    }
}

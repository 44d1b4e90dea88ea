package com.sollatix.checkinbeauty.screens.schedule.saloon.addNote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for adding a note in the saloon schedule. It lets the user pick a client, services (which
 * also set the service duration) and a personal-event colour. Every click handler shares the
 * timeButtonClick debounce.
 */
public class AddNoteSMDialogFragment extends DialogFragment {
    private Context context;
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesMaster;

    /** Models */
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private ServicesModel mServicesModel;

    private RelativeLayout relativeLayoutService, relativeLayoutNoteComment;
    private RecyclerView recyclerViewServices, recyclerViewSelectedServices;
    private TextView textViewServiceTime, textViewPersonalEvent, textViewClientName, textViewClientGroup, textViewMasterName, textViewClientComment, textViewAddFinance;
    private LinearLayoutCompat linearLayoutCompatMasterClient;
    private ConstraintLayout constraintLayoutClient, constraintLayoutClientPhotoBackground;
    private ImageFilterView imageFilterViewClientOnline, imageFilterViewClientPhoto;
    private AppCompatButton appCompatButtonOk;

    /** Add Services Dialog */
    private AlertDialog alertDialogAddServices, alertDialogCreateService;
    private AddServicesAdapter addServicesAdapter;
    private SelectedServiceAdapter selectedServiceAdapter;

    /** Personal Event Dialog */
    private AlertDialog alertDialogPersonalEvent;
    private PersonalEventColorAdapter personalEventColorAdapter;

    /** Variables */
    private boolean serviceAdded = false;
    private boolean newClient = false;

    private long timeButtonClick = 0;
    private int startPickerServiceHours = 0, startPickerServiceMinutes = 0;
    private int selectedClientId = 0, personalEvent = 0;
    private String masterId = "", currency = "USD", serviceTime = "00:00", clientFirestoreId = "";
    private String selectedClientName = "", selectedClientMasterId = "", selectedClientMasterName = "";

    /** Arrays */
    private List<Service> services = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Integer> selectedServicesIds = new ArrayList<>();

    private void startAlertDialogPersonalEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);

        RecyclerView recyclerViewPersonalEventColors = view.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancelChoose = view.findViewById(R.id.textViewCancelChoose);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewPersonalEventColors.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerViewPersonalEventColors.setLayoutManager(flexboxLayoutManager);
        recyclerViewPersonalEventColors.setNestedScrollingEnabled(false);

        List<Integer> colors = Utils.getAppColorList();
        personalEventColorAdapter = new PersonalEventColorAdapter(colors);
        personalEventColorAdapter.setColors(colors);
        // The dialog reopens with the previous choice highlighted. When personalEvent is 0,
        // nothing is preselected.
        if (personalEvent > 0) {
            personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        }
        recyclerViewPersonalEventColors.setAdapter(personalEventColorAdapter);

        builder.setView(view);
        alertDialogPersonalEvent = builder.create();
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(position -> {
            // This is the shared debounce. A click less than 200 ms after any other handled click
            // in this fragment is ignored, even if it lands on a different button or dialog.
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
            timeButtonClick = SystemClock.elapsedRealtime();

            // personalEvent stores the colour position plus one, so 0 can mean "no colour".
            // Position 0 is saved as 1 and is turned back into an index by subtracting one.
            personalEvent = position + 1;
            personalEventColorAdapter.setSelectedColor(position);
        });

        textViewCancelChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                personalEvent = 0;
                // Cancel clears the choice but leaves the dialog open. Only OK applies the choice
                // to textViewPersonalEvent.
                personalEventColorAdapter.setSelectedColor(-1);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogPersonalEvent.dismiss();

                if (personalEvent > 0) {
                    Log.d("FS", "personalEvent: " + personalEvent);
                    // The text colour is looked up by zero-based index, hence the minus one. With
                    // no colour, the unchecked-switch colour shows that no event is set.
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
                }
            }
        });
    }

    private void startAlertDialogAddServices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_services, null);

        TextView textViewCreateService = view.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServices = view.findViewById(R.id.recyclerViewServices);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewServices.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        addServicesAdapter = new AddServicesAdapter(services, currency, false);
        recyclerViewServices.setAdapter(addServicesAdapter);

        builder.setView(view);
        alertDialogAddServices = builder.create();
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogAddServices.show();

        addServicesAdapter.setOnServiceClickListener((position, selected) -> {
            Log.d("FS", "onServiceClick position: " + position);
            Log.d("FS", "onServiceClick selected: " + selected);
            // The adapter reports the state before the click, so the stored flag is set to its
            // inverse.
            services.get(position).setSelected(!selected);
            addServicesAdapter.updateService(position);
        });

        textViewCreateService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogCreateService();
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Ids are only ever added here, and contains() keeps them unique. Unticking a
                // service that was confirmed earlier does not remove it from selectedServicesIds.
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).isSelected() && !selectedServicesIds.contains(services.get(i).getId())) {
                        selectedServicesIds.add(services.get(i).getId());
                    }
                }

                if (selectedServicesIds.size() > 0) {
                    // The selected list is rebuilt from every id chosen so far against
                    // mServicesModel's services, not from the local services list.
                    selectedServices = MigratedHelper.getSelectedServices(selectedServicesIds, mServicesModel.getServicesMigrated().getServices());
                    Log.d("FS", "selectedServices.size: " + selectedServices.size());
                    selectedServiceAdapter.setServices(selectedServices);
                    recyclerViewSelectedServices.setVisibility(View.VISIBLE);
                }

                // The durations of the selected services are summed in minutes. Each duration must
                // be "HH:MM" with two-digit hours. Empty and "00:00" durations are skipped. For
                // example, "01:30" plus "00:45" gives 90 + 45 = 135 minutes, shown as "02:15".
                int value = 0;
                for (int i = 0; i < selectedServices.size(); i++) {
                    if (selectedServices.get(i).getTime().length() > 0 && !selectedServices.get(i).getTime().equals("00:00")) {
                        int hoursToMins = Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60;
                        int mins = Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                        value += hoursToMins + mins;
                    }
                }

                // If no service has a duration, serviceTime and the picker start values keep their
                // previous values.
                if (value > 0) {
                    // The total is capped at 1439 minutes (23:59) so the time stays within one
                    // day. For example, 1500 minutes becomes 23 h 59 min.
                    if (value > 1439) value = 1439;
                    int hours = value / 60;
                    int minutes = value % 60;
                    serviceTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                    startPickerServiceHours = hours;
                    startPickerServiceMinutes = minutes;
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
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appCompatEditTextServiceName.getText() != null && appCompatEditTextPrice.getText() != null) {
                    // Apostrophes are removed from the service name before it is stored.
                    String name = appCompatEditTextServiceName.getText().toString().trim().replace("'", "");
                    // An empty price field is saved as 0.
                    int price = appCompatEditTextPrice.getText().toString().length() > 0 ? Integer.parseInt(appCompatEditTextPrice.getText().toString()) : 0;

                    // An empty name, or a missing field text, closes the dialog without creating
                    // anything.
                    if (name.length() > 0) {
                        if (Utils.isNetworkAvailable(context)) {
                            showLoading();

                            // Services are stored in one document per master,
                            // masters/{masterId}/database/services. That document holds the
                            // services array and the serviceLastId counter.
                            DocumentReference documentReference = firebaseFirestore.collection("masters").document(masterId).collection("database").document("services");
                            firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                @Nullable
                                @Override
                                public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                                    // The read and the write happen inside one transaction, so two
                                    // concurrent creations cannot get the same id. Firestore may
                                    // run this function again if the document changes meanwhile,
                                    // and everything in it then runs once per attempt.
                                    DocumentSnapshot snapshot = transaction.get(documentReference);
                                    ServicesMigrated servicesMigrated = snapshot.toObject(ServicesMigrated.class);

                                    // If the services document is missing or cannot be mapped,
                                    // nothing is written. The transaction still succeeds and the
                                    // dialog still closes.
                                    if (servicesMigrated != null) {
                                        // The new id is one above the last issued id. For example,
                                        // serviceLastId 7 gives the new service id 8, and the
                                        // stored counter becomes 8.
                                        int lastId = servicesMigrated.getServiceLastId() + 1;
                                        ServiceMigrated serviceMigrated = new ServiceMigrated();
                                        serviceMigrated.setA(lastId);
                                        serviceMigrated.setB(name);
                                        serviceMigrated.setC("");
                                        serviceMigrated.setD(price);

                                        // The counter and the array are updated in one call.
                                        // arrayUnion appends the new service without rewriting the
                                        // existing entries.
                                        transaction.update(documentReference, "serviceLastId", lastId, "services", FieldValue.arrayUnion(serviceMigrated));

                                        // These counters record one read and one write per run of
                                        // the function in this master's preferences.
                                        int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + 1).apply();

                                        int writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", writes + 1).apply();
                                    }

                                    return null;
                                }
                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    Log.d("FS", "Transaction success!");

                                    hideLoading();
                                    alertDialogCreateService.dismiss();
                                    // The dialog only sets serviceAdded. The services list shown
                                    // in the add-services dialog is not refreshed here.
                                    serviceAdded = true;
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.d("FS", "Transaction failure.", e);

                                    hideLoading();
                                    // On failure, the create dialog stays open with its input so
                                    // the user can retry.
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

    /**
     * The selected client is shown. A client is identified by its id together with the owning
     * master's id, because ids are looked up per master in the saloon clients list.
     */
    private void selectClient(int clientId, String masterId, String masterName) {
        // Choosing an existing client clears the new-client mode.
        newClient = false;

        selectedClientId = clientId;
        selectedClientMasterId = masterId;
        selectedClientMasterName = masterName;

        // The client, comment, service and finance sections stay hidden until a client is chosen.
        constraintLayoutClient.setVisibility(View.VISIBLE);
        relativeLayoutNoteComment.setVisibility(View.VISIBLE);
        relativeLayoutService.setVisibility(View.VISIBLE);
        textViewAddFinance.setVisibility(View.VISIBLE);

        Client saloonClientToNote = MigratedHelper.getSaloonClientToNote(clientId, masterId, mSaloonMastersEntityModel.getClients());

        selectedClientName = saloonClientToNote.getName();

        textViewClientName.setText(saloonClientToNote.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(saloonClientToNote.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(saloonClientToNote.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(saloonClientToNote.getClientGroup().getColor())));

        if (saloonClientToNote.getComment().length() > 0) {
            textViewClientComment.setVisibility(View.VISIBLE);
            textViewClientComment.setText(saloonClientToNote.getComment());
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        textViewMasterName.setText(masterName);
        linearLayoutCompatMasterClient.setVisibility(View.VISIBLE);

        clientFirestoreId = saloonClientToNote.getFirestoreId();
        Log.d("FS", "clientFirestoreId: " + clientFirestoreId);

        // A non-empty Firestore id marks an online client. Its photo comes from the shared clients
        // collection, and the online badge is shown. Otherwise only the locally stored thumbnail
        // path is used.
        if (saloonClientToNote.getFirestoreId().length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);

            getFirestoreClient(clientFirestoreId, saloonClientToNote);
        } else {
            /** Loading thumbnailPath */

            if (saloonClientToNote.getThumbnailPath().length() > 0) {
                String thumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClientToNote.getThumbnailPath();
                Picasso.get().load(thumbnail).into(imageFilterViewClientPhoto);
            }

            imageFilterViewClientOnline.setVisibility(View.GONE);
        }
    }

    /**
     * The online client record is loaded once to build the thumbnail address. Failures only show a
     * toast, and the rest of the selected client's data stays on screen.
     */
    private void getFirestoreClient(String firestoreId, Client saloonClientToNote) {
        firebaseFirestore.collection("clients")
                .document(firestoreId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);

                            if (firestoreClient != null) {
                                Log.d("FS", "firestoreClient loaded");

                                String thumbnailToken = firestoreClient.getThumbnailToken();
                                // The thumbnail from the client's own Firestore record takes
                                // priority. If it has no token, the personal thumbnail path is
                                // used instead, when one is present.
                                if (thumbnailToken.length() > 0) {
                                    String thumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                    Picasso.get().load(thumbnail).into(imageFilterViewClientPhoto);
                                } else {
                                    if (saloonClientToNote.getThumbnailPath().length() > 0) {
                                        String thumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClientToNote.getThumbnailPath();
                                        Picasso.get().load(thumbnail).into(imageFilterViewClientPhoto);
                                    }
                                }
                            } else {
                                Log.d("FS", "getFirestoreClient is null");
                                Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.d("FS", "getFirestoreClient not exists");
                            Toast.makeText(context, context.getString(R.string.toast_error_firestore_client_not_exists), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                        Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                    }
                });
    }
}

package com.sollatix.checkinbeauty.screens.schedule.note;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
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
import com.google.firebase.storage.StorageReference;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Photo;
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

/**
 * Dialog for a client note. It covers deleting the note's stored photos, choosing a personal event
 * colour, picking or creating services with a summed duration, and opening an SMS reminder.
 */
public class NoteClientDialogFragment extends DialogFragment {

    /**
     * This is shared by every button in this fragment. A tap within 200 ms of any earlier accepted
     * tap is ignored.
     */
    private long timeButtonClick = 0;
    private Context context;
    private ServicesModel mServicesModel;
    private MasterModel mMasterModel;
    private SQLiteDatabase sqLiteDatabase;
    private Note note;

    // Widgets
    private TextView textViewPersonalEvent, textViewServiceTime;
    private RecyclerView recyclerViewSelectedServices, recyclerViewServices;
    private AppCompatButton appCompatButtonOk;

    // firebase
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;

    // Photo
    private void deletePhoto() {
        // This runs only for a signed-in master whose note has at least one photo.
        if (mMasterModel.isAuth() && note.getPhotos() != null && note.getPhotos().size() > 0) {
            List<Photo> photoList = note.getPhotos();
            for (int i = 0; i < photoList.size(); i++) {
                // Each photo path must contain "?". Only the part before the last one is kept, so
                // "a/b.jpg?x=1" becomes "a/b.jpg". With no "?", lastIndexOf returns -1 and
                // substring throws.
                String photoPath = photoList
                        .get(i).getPhotoPath()
                        .substring(0, photoList
                                .get(i).getPhotoPath()
                                .lastIndexOf("?"));

                // Deletion runs in the background and failures are only logged. The photo and
                // thumbnail deletes do not depend on each other, and the note's photo list is left
                // unchanged.
                storageReference.child("note-photo/" + photoPath)
                        .delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                Log.d("FS", "deletePhoto onSuccess");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d("FS", "deletePhoto onFailure: " + e.getMessage());
                            }
                        });

                String thumbnailPath = photoList
                        .get(i).getThumbnailPath()
                        .substring(0, photoList
                                .get(i).getThumbnailPath()
                                .lastIndexOf("?"));

                storageReference.child("note-thumbnail/" + thumbnailPath)
                        .delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                Log.d("FS", "deleteThumbnail onSuccess");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d("FS", "deleteThumbnail onFailure: " + e.getMessage());
                            }
                        });
            }
        }
    }

    // Personal Event
    private AlertDialog alertDialogPersonalEvent;
    private PersonalEventColorAdapter personalEventColorAdapter;
    /**
     * 0 means no personal event. Otherwise it holds the colour index plus one, so tapping colour 2
     * stores 3.
     */
    private int personalEvent = 0;

    private void startAlertDialogPersonalEvent() {
        AlertDialog.Builder builderPersonalEvent = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);

        RecyclerView recyclerViewColors = view.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancel = view.findViewById(R.id.textViewCancelChoose);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewColors.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);

        // This flexbox manager replaces the linear one set above, wrapping the colours into
        // centred rows.
        recyclerViewColors.setLayoutManager(flexboxLayoutManager);
        recyclerViewColors.setNestedScrollingEnabled(false);
        List<Integer> appColorList = Utils.getAppColorList();
        personalEventColorAdapter = new PersonalEventColorAdapter(appColorList);
        personalEventColorAdapter.setColors(appColorList);
        // The stored value is 1-based, so one is subtracted to get the adapter position.
        if (personalEvent > 0) {
            personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        }
        recyclerViewColors.setAdapter(personalEventColorAdapter);

        builderPersonalEvent.setView(view);
        alertDialogPersonalEvent = builderPersonalEvent.create();
        // getWindow() is non-null once create() has returned. The transparent background lets the
        // layout's own drawable show.
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(new PersonalEventColorAdapter.OnPersonalEventColorClickListener() {
            @Override
            public void onPersonalEventColorClick(int pos) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                personalEvent = pos + 1;
                personalEventColorAdapter.setSelectedColor(pos);
            }
        });

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Cancel clears the choice but keeps the dialog open. The label colour changes
                // only on OK.
                personalEvent = 0;
                personalEventColorAdapter.setSelectedColor(-1);
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogPersonalEvent.dismiss();
                // The label colour is updated only when the dialog is confirmed, so closing it any
                // other way leaves the old colour.
                if (personalEvent > 0) {
                    textViewPersonalEvent.setTextColor(ContextCompat
                            .getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat
                            .getColor(context, R.color.switchThumbUnchecked));
                }
            }
        });
    }

    // Dialog add service
    private AlertDialog alertDialogAddServices;
    private AddServicesAdapter addServicesAdapter;
    private SelectedServiceAdapter selectedServiceAdapter;
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesOnline;
    private int startPickerServiceHours = 0;
    private int startPickerServiceMinutes = 0;
    private boolean serviceAdded = false;
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    /**
     * The currency code is passed to the services adapter. It stays "USD" unless reassigned.
     */
    private String currency = "USD";
    /**
     * The duration is held as "HH:MM". "00:00" means no time set.
     */
    private String serviceTime = "00:00";

    private void startAlertDialogAddServices() {
        AlertDialog.Builder builderAddServices = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_add_services, null);

        TextView textViewCreateService = view.findViewById(R.id.textViewCreateService);
        RecyclerView recyclerViewServicesList = view.findViewById(R.id.recyclerViewServices);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewServicesList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        addServicesAdapter = new AddServicesAdapter(services, currency, false);
        recyclerViewServicesList.setAdapter(addServicesAdapter);

        builderAddServices.setView(view);
        alertDialogAddServices = builderAddServices.create();
        Objects.requireNonNull(alertDialogAddServices.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddServices.show();

        addServicesAdapter.setOnServiceClickListener(new AddServicesAdapter.OnServiceClickListener() {
            @Override
            public void onServiceClick(int position, boolean isSelected) {
                // The selected flag lives on the shared Service objects, so choices persist
                // between openings of this dialog.
                services.get(position).setSelected(!isSelected);
                addServicesAdapter.updateService(position);
            }
        });

        textViewCreateService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertDialogCreateService();
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Ids are only ever added here, never removed. A service deselected after an
                // earlier OK keeps its id. contains() stops an id from being added twice.
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).isSelected()) {
                        if (!selectedServicesIds.contains(services.get(i).getId())) {
                            selectedServicesIds.add(services.get(i).getId());
                        }
                    }
                }
                // With no ids, or on the migrated path with no services model, selectedServices
                // keeps its previous contents.
                if (selectedServicesIds.size() > 0) {
                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated()) {
                            if (mServicesModel != null) {
                                selectedServices = MigratedHelper.getSelectedServices(
                                        selectedServicesIds,
                                        mServicesModel.getServicesMigrated().getServices()
                                );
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

                // вычисляем время для услуг
                if (mMasterModel != null && mMasterModel.isSubsActive()) {
                    int hourMinuteService;
                    int hours;
                    int minutes;
                    int sumTimeMinutes = 0;
                    for (int i = 0; i < selectedServices.size(); i++) {
                        if (selectedServices.get(i).getTime().length() > 0 &&
                                !selectedServices.get(i).getTime().equals("00:00")) {
                            // Each time is read as "HH:MM": characters 0-1 are hours and 3-4 are
                            // minutes. "01:30" and "00:45" give 90 + 45 = 135 minutes, which is
                            // shown as "02:15".
                            hourMinuteService = Integer.parseInt(selectedServices.get(i).getTime().substring(0, 2)) * 60
                                    + Integer.parseInt(selectedServices.get(i).getTime().substring(3, 5));
                            sumTimeMinutes += hourMinuteService;
                        }
                    }

                    // A zero sum leaves serviceTime and the picker start values as they were.
                    if (sumTimeMinutes > 0) {
                        // The sum is capped at 1439 minutes, which is "23:59", so the result fits
                        // a single day and the hour picker.
                        if (sumTimeMinutes > 1439) {
                            sumTimeMinutes = 1439;
                        }
                        hours = sumTimeMinutes / 60;
                        minutes = sumTimeMinutes % 60;
                        serviceTime = String.format("%02d", hours)
                                + ":" + String.format("%02d", minutes);
                        // The picker starts from the computed duration.
                        startPickerServiceHours = hours;
                        startPickerServiceMinutes = minutes;
                        textViewServiceTime.setText(serviceTime);
                    }
                }

                alertDialogAddServices.dismiss();
            }
        });
    }

    // Dialog create a service
    private AlertDialog alertDialogCreateService;

    private void startAlertDialogCreateService() {
        AlertDialog.Builder builderCreateService = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_create_service, null);

        AppCompatEditText appCompatEditTextServiceName = view.findViewById(R.id.appCompatEditTextServiceName);
        AppCompatEditText appCompatEditTextPrice = view.findViewById(R.id.appCompatEditTextPrice);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        builderCreateService.setView(view);
        alertDialogCreateService = builderCreateService.create();
        Objects.requireNonNull(alertDialogCreateService.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCreateService.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appCompatEditTextServiceName.getText() != null && appCompatEditTextPrice.getText() != null) {
                    // The name is trimmed and single quotes are removed before it is stored on
                    // either path.
                    String serviceName = appCompatEditTextServiceName.getText()
                            .toString()
                            .trim()
                            .replace("'", "");
                    int servicePrice;
                    if (appCompatEditTextPrice.getText().toString().length() > 0) {
                        // Apostrophes are removed, and then the rest must parse as an int. Any
                        // other character makes parseInt throw NumberFormatException.
                        servicePrice = Integer.parseInt(appCompatEditTextPrice.getText()
                                .toString()
                                .replace("'", "")
                        );
                    } else {
                        servicePrice = 0;
                    }

                    // This local shadows the serviceTime field, so a service created here always
                    // has an empty time.
                    String serviceTime = "";

                    // An empty name just closes the dialog and creates nothing.
                    if (serviceName.length() > 0) {
                        // With no master model, nothing is created and the dialog stays open.
                        if (mMasterModel != null) {
                            if (mMasterModel.isDbMigrated()) {
                                // transaction
                                showLoading();
                                final DocumentReference documentReference = firebaseFirestore
                                        .collection("masters")
                                        .document(mMasterModel.getId())
                                        .collection("database")
                                        .document("services");
                                // The anonymous Transaction.Function needs an effectively final
                                // copy of the price.
                                int finalServicePrice = servicePrice;
                                firebaseFirestore
                                        .runTransaction(new Transaction.Function<Void>() {
                                            @Override
                                            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                // Firestore may run this function more than once if
                                                // the services document changes while the
                                                // transaction is in flight, so everything inside,
                                                // including the SharedPreferences counters below,
                                                // repeats on each attempt.
                                                DocumentSnapshot documentSnapshot = transaction.get(documentReference);

                                                ServicesMigrated servicesMigrated = documentSnapshot
                                                        .toObject(ServicesMigrated.class);
                                                // If the document is missing or cannot be mapped,
                                                // nothing is written, yet the transaction still
                                                // succeeds: the dialog closes and serviceAdded
                                                // becomes true.
                                                if (servicesMigrated != null) {
                                                    // The new id is one past the stored last id, and
                                                    // that id is written back as serviceLastId. For
                                                    // example, a last id of 7 gives the new service 8,
                                                    // and the next one gets 9.
                                                    int serviceLastId = servicesMigrated.getServiceLastId() + 1;

                                                    ServiceMigrated serviceMigrated = new ServiceMigrated();
                                                    serviceMigrated.setA(serviceLastId);
                                                    serviceMigrated.setB(serviceName);
                                                    serviceMigrated.setC(serviceTime);
                                                    serviceMigrated.setD(finalServicePrice);

                                                    // arrayUnion appends the service only if no equal
                                                    // element is already in the array. The id and the
                                                    // counter change in a single update.
                                                    transaction.update(
                                                            documentReference,
                                                            "serviceLastId", serviceLastId,
                                                            "services", FieldValue.arrayUnion(serviceMigrated)
                                                    );

                                                    // This counts one read and one write per run of the
                                                    // transaction function.
                                                    int masterStatLastReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster
                                                            .edit()
                                                            .putInt("sp_master_last_stat_reads", ++masterStatLastReads)
                                                            .apply();

                                                    int masterStatLastWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                    sharedPreferencesMaster
                                                            .edit()
                                                            .putInt("sp_master_last_stat_writes", ++masterStatLastWrites)
                                                            .apply();
                                                }
                                                return null;
                                            }
                                        })
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void unused) {
                                                Log.d("FS", "Transaction success!");
                                                hideLoading();

                                                alertDialogCreateService.dismiss();
                                                // serviceAdded is set only after the transaction
                                                // commits.
                                                serviceAdded = true;
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.d("FS", "Transaction failure.", e);
                                                hideLoading();

                                                Toast.makeText(
                                                        context,
                                                        context.getString(R.string.toast_error_create_service),
                                                        Toast.LENGTH_SHORT
                                                ).show();
                                            }
                                        });
                            } else {
                                boolean createService = SQLiteHelper.getInstance(context)
                                        .createService(sqLiteDatabase, serviceName, servicePrice, serviceTime);
                                // If creation fails, the dialog stays open and no message is
                                // shown.
                                if (createService) {
                                    alertDialogCreateService.dismiss();
                                    // The field is replaced with a fresh list sorted by name,
                                    // ignoring case. The add-services click listener reads the
                                    // field, so it indexes the same list the adapter now shows.
                                    services = SQLiteHelper.getInstance(context).getServiceList();
                                    services.sort(new Comparator<Service>() {
                                        @Override
                                        public int compare(Service s1, Service s2) {
                                            return s1.getName().compareToIgnoreCase(s2.getName());
                                        }
                                    });
                                    addServicesAdapter.setServices(services);
                                    // The list is pushed online only when the master is signed in,
                                    // has an id, has an active subscription, is online, and has
                                    // online services turned on.
                                    if (mMasterModel != null && mMasterModel.isAuth() &&
                                            mMasterModel.getId().length() > 0 &&
                                            mMasterModel.isSubsActive() &&
                                            mMasterModel.isOnline() &&
                                            sharedPreferencesOnline.getBoolean("sp_online_services", false)) {
                                        Utils.saveServicesOnline(firebaseFirestore, services, mMasterModel.getId(), currency);
                                    }
                                }
                            }
                        }
                    } else {
                        // A blank name closes the dialog without creating anything.
                        alertDialogCreateService.dismiss();
                    }
                } else {
                    alertDialogCreateService.dismiss();
                }
            }
        });
    }

    // sms reminders
    private SharedPreferences sharedPreferencesSMSRemindersTemplate;
    private String selectedTime = "";
    private String noteDateRemindSMS = "";
    private String phoneNumberRemind = "";

    private void sendSMSRemind() {
        // The intent is always built, but it is started only when a phone number is present.
        // ACTION_VIEW with an "sms" URI opens a messaging app with the body filled in, and nothing
        // is sent automatically.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumberRemind, null));
        // The body is template 1, the date, template 2, the time and template 3, joined by single
        // spaces. Template 3 defaults to empty, so the body then ends with a space.
        smsIntent.putExtra(
                "sms_body",
                sharedPreferencesSMSRemindersTemplate
                        .getString("sp_sms_reminders_template_1", context.getString(R.string.sms_reminders_template_1))
                        + " " + noteDateRemindSMS + " "
                        + sharedPreferencesSMSRemindersTemplate
                        .getString("sp_sms_reminders_template_2", context.getString(R.string.sms_reminders_template_2))
                        + " " + selectedTime + " "
                        + sharedPreferencesSMSRemindersTemplate
                        .getString("sp_sms_reminders_template_3", ""));
        if (phoneNumberRemind.length() > 0) {
            context.startActivity(smsIntent);
        } else {
            Toast.makeText(
                    getContext(),
                    getString(R.string.error_toast_no_phone_number),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}

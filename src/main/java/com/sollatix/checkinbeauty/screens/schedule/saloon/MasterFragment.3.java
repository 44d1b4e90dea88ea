package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.migrated.model.FinanceMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterPhotos;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.shared.SelectedMasterModel;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedSelectedMaster;
import java.util.List;
import java.util.Objects;

/**
 * Holds Firestore snapshot listeners for the selected master's documents and copies each result
 * into the shared selected-master and saloon-masters models.
 */
public class MasterFragment extends Fragment {

    private View view;
    private Context context;
    private FirebaseFirestore firebaseFirestore;
    private SelectedMasterModel mSelectedMasterModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;

    private SharedPreferences sharedPreferencesMaster;
    private SharedSelectedMaster sharedSelectedMaster;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;

    private String masterId = "";
    private String masterName = "";
    private boolean edit = false;

    private ListenerRegistration listenerRegistrationNotes;
    private ListenerRegistration listenerRegistrationClients;
    private ListenerRegistration listenerRegistrationServices;
    private ListenerRegistration listenerRegistrationPhotos;
    private ListenerRegistration listenerRegistrationFinance;
    /**
     * Time of the last accepted "Try again" tap, from SystemClock.elapsedRealtime(). Taps at 10000
     * and 10150 ms are 150 ms apart, so the second tap is ignored.
     */
    private long timeButtonClick = 0;
    private AlertDialog alertDialogConnectionProblem;


    /**
     * Removes any earlier photos registration first, so a restart keeps a single listener on this
     * document and avoids duplicate callbacks.
     */
    private void startPhotosListener() {
        if (listenerRegistrationPhotos != null) {
            listenerRegistrationPhotos.remove();
        }

        // The path is masters/{masterId}/database/photos, so masterId must be set before this
        // runs.
        DocumentReference documentReference = firebaseFirestore
                .collection("masters")
                .document(masterId)
                .collection("database")
                .document("photos");

        listenerRegistrationPhotos = documentReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.d("FS", "Listener Photos error: " + e.getMessage());
                    startAlertListenerError();

                    // Each branch reads the model, changes it, sets it back and then publishes it,
                    // so observers of the shared holder see the new state.
                    PhotosModel photosModel = mSelectedMasterModel.getPhotosModel();
                    photosModel.setLoading(false);
                    photosModel.setError(true);
                    mSelectedMasterModel.setPhotosModel(photosModel);
                    sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                } else if (documentSnapshot != null && documentSnapshot.exists()) {
                    Log.d("FS", "Listener Photos documentSnapshot is exists");
                    PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                    if (photosMigrated != null) {
                        PhotosModel photosModel = mSelectedMasterModel.getPhotosModel();
                        photosModel.setLoading(false);
                        photosModel.setError(false);
                        photosModel.setPhotosMigrated(photosMigrated);
                        mSelectedMasterModel.setPhotosModel(photosModel);
                        sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                        // Set when an entry for this master already exists. If no entry exists,
                        // one is appended below.
                        boolean isPhotosInSaloonEntity = false;
                        // An empty list skips the update loop and falls through to the append.
                        if (mSaloonMastersEntityModel.getPhotos().size() > 0) {
                            List<SaloonMasterPhotos> schedule = mSaloonMastersEntityModel.getPhotos();
                            for (int i = 0; i < schedule.size(); i++) {
                                // The loop has no break, so every entry with this masterId gets
                                // the new photos, not only the first.
                                if (schedule.get(i).getMasterId().equals(masterId)) {
                                    schedule.get(i).setPhotos(photosMigrated.getPhotos());
                                    isPhotosInSaloonEntity = true;
                                }
                            }
                            mSaloonMastersEntityModel.setPhotos(schedule);
                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                        }

                        if (!isPhotosInSaloonEntity) {
                            List<SaloonMasterPhotos> schedule = mSaloonMastersEntityModel.getPhotos();
                            // A new entry takes the current masterName along with the photos.
                            schedule.add(new SaloonMasterPhotos(masterId, masterName, photosMigrated.getPhotos()));
                            mSaloonMastersEntityModel.setPhotos(schedule);
                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                        }

                        // Counts one read for each document that parses. Errors and missing
                        // documents do not increment it.
                        int counterReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", counterReads + 1).apply();

                    } else {
                        startAlertListenerError();
                        PhotosModel photosModel = mSelectedMasterModel.getPhotosModel();
                        photosModel.setLoading(false);
                        photosModel.setError(true);
                        mSelectedMasterModel.setPhotosModel(photosModel);
                        sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                    }

                } else {
                    Log.d("FS", "Listener Photos documentSnapshot not exists");
                    startAlertListenerError();
                    PhotosModel photosModel = mSelectedMasterModel.getPhotosModel();
                    photosModel.setLoading(false);
                    photosModel.setError(true);
                    mSelectedMasterModel.setPhotosModel(photosModel);
                    sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                }
            }
        });
    }


    /**
     * Same pattern as the photos listener, but finance data only goes to the selected-master model
     * and not to the saloon entity.
     */
    private void startFinanceListener() {
        if (listenerRegistrationFinance != null) {
            listenerRegistrationFinance.remove();
        }

        DocumentReference documentReference = firebaseFirestore
                .collection("masters")
                .document(masterId)
                .collection("database")
                .document("finance");

        listenerRegistrationFinance = documentReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.d("FS", "Listener Finance error: " + e.getMessage());
                    startAlertListenerError();

                    FinanceModel financeModel = mSelectedMasterModel.getFinanceModel();
                    financeModel.setLoading(false);
                    financeModel.setError(true);
                    mSelectedMasterModel.setFinanceModel(financeModel);
                    sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                } else if (documentSnapshot != null && documentSnapshot.exists()) {
                    Log.d("FS", "Listener Finance documentSnapshot is exists");
                    FinanceMigrated financeMigrated = documentSnapshot.toObject(FinanceMigrated.class);
                    if (financeMigrated != null) {
                        FinanceModel financeModel = mSelectedMasterModel.getFinanceModel();
                        financeModel.setLoading(false);
                        financeModel.setError(false);
                        financeModel.setFinanceMigrated(financeMigrated);
                        mSelectedMasterModel.setFinanceModel(financeModel);
                        sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                        int counterReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", counterReads + 1).apply();

                    } else {
                        startAlertListenerError();
                        FinanceModel financeModel = mSelectedMasterModel.getFinanceModel();
                        financeModel.setLoading(false);
                        financeModel.setError(true);
                        mSelectedMasterModel.setFinanceModel(financeModel);
                        sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                    }

                } else {
                    Log.d("FS", "Listener Finance documentSnapshot not exists");
                    startAlertListenerError();
                    FinanceModel financeModel = mSelectedMasterModel.getFinanceModel();
                    financeModel.setLoading(false);
                    financeModel.setError(true);
                    mSelectedMasterModel.setFinanceModel(financeModel);
                    sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                }
            }
        });
    }

    /**
     * Registrations are removed but the fields keep their references. The start methods also call
     * remove on an old registration before adding a new one.
     */
    private void stopListeners() {
        if (listenerRegistrationNotes != null) {
            listenerRegistrationNotes.remove();
        }
        if (listenerRegistrationClients != null) {
            listenerRegistrationClients.remove();
        }
        if (listenerRegistrationServices != null) {
            listenerRegistrationServices.remove();
        }
        if (listenerRegistrationPhotos != null) {
            listenerRegistrationPhotos.remove();
        }
        if (listenerRegistrationFinance != null) {
            listenerRegistrationFinance.remove();
        }
    }


    /**
     * Shows at most one connection dialog. While alertDialogConnectionProblem is non-null, later
     * errors from any listener only log.
     */
    private void startAlertListenerError() {
        if (alertDialogConnectionProblem == null) {
            AlertDialog.Builder builderListenerConnectionProblem = new AlertDialog.Builder(context);
            // The dialog cannot be cancelled, so the user can only leave it through "Try again".
            builderListenerConnectionProblem.setCancelable(false);
            View viewConnectionProblem = getLayoutInflater().inflate(R.layout.dialog_listener_connection_problem, null);
            AppCompatButton appCompatButtonTryAgain = viewConnectionProblem.findViewById(R.id.appCompatButtonTryAgain);
            builderListenerConnectionProblem.setView(viewConnectionProblem);
            alertDialogConnectionProblem = builderListenerConnectionProblem.create();
            // The transparent window lets the inflated layout draw its own background.
            // requireNonNull throws if the dialog has no window.
            Objects.requireNonNull(alertDialogConnectionProblem.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            alertDialogConnectionProblem.show();

            appCompatButtonTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore repeated taps within 200 ms
                    if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                        return;
                    }
                    timeButtonClick = SystemClock.elapsedRealtime();
                    // Listeners restart before the dialog closes.
                    startListeners();
                    alertDialogConnectionProblem.dismiss();
                    // Clearing the reference lets the next listener error build and show a new
                    // dialog.
                    alertDialogConnectionProblem = null;
                }
            });
        } else {
            Log.d("FS", "alert not null");
        }
    }

}

package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.Fragment;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.FinanceMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterClients;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterServices;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.shared.ReloadSMModel;
import com.sollatix.checkinbeauty.shared.SelectedMasterModel;
import com.sollatix.checkinbeauty.shared.SharedReloadSM;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedSelectedMaster;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one saloon master and keeps that master's notes, clients and services live from Firestore.
 * Each update goes both to the selected-master model and to the saloon-wide entity.
 */
public class MasterFragment extends Fragment {


    private FirebaseFirestore firebaseFirestore;
    private ListenerRegistration listenerRegistrationNotes;
    private ListenerRegistration listenerRegistrationClients;
    private ListenerRegistration listenerRegistrationServices;

    private SharedPreferences sharedPreferencesMaster;

    private TextView textViewName, textViewSpeciality;
    private ImageFilterView imageFilterViewPhoto;

    private String masterId = "", masterName = "";
    private boolean edit = false, subsActive = false, masterIsOnline = false;


    private SelectedMasterModel mSelectedMasterModel;
    private SharedSelectedMaster sharedSelectedMaster;

    private SharedReloadSM sharedReloadSM;

    private SaloonMastersModel mSaloonMastersModel;

    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;

    private int readsNotesListenerAtLaunch = 0;

    /**
     * Reads the navigation arguments, fills the header, looks up subscription and online state,
     * resets the reload state and starts the listeners. Without arguments nothing happens and no
     * listener is registered. The views and mSaloonMastersModel must already be set.
     */
    private void setMaster() {
        if (getArguments() != null) {
            Log.d("FS", "setMaster() getArguments()");
            // Зчитуємо аргументи, що нам були передані
            masterId = MasterFragmentArgs.fromBundle(getArguments()).getMasterIdArg();
            edit = MasterFragmentArgs.fromBundle(getArguments()).getEditOtherScheduleArg();
            masterName = MasterFragmentArgs.fromBundle(getArguments()).getMasterNameArg();
            String masterThumbnail = MasterFragmentArgs.fromBundle(getArguments()).getMasterThumbnailPathArg();
            String masterSpeciality = MasterFragmentArgs.fromBundle(getArguments()).getMasterSpecialityArg();
            // An empty path skips Picasso, so the view keeps whatever image the layout gave it.
            // The argument must not be null, because length() is called on it.
            if (masterThumbnail.length() > 0) {
                Picasso.get().load(masterThumbnail).into(imageFilterViewPhoto);
            }
            textViewName.setText(masterName);
            // With no speciality, the line is removed from the layout rather than shown empty.
            if (masterSpeciality.length() > 0) {
                textViewSpeciality.setText(masterSpeciality);
            } else {
                textViewSpeciality.setVisibility(View.GONE);
            }

            // Scans every saloon master without stopping, so the last entry with this id wins. If
            // no id matches, subsActive and masterIsOnline keep their previous values, false on
            // first use.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                    subsActive = mSaloonMastersModel.getSaloonMasters().get(i).isSubsActive();
                    masterIsOnline = mSaloonMastersModel.getSaloonMasters().get(i).isOnline();
                }
            }

            // Встановлюємо початкові значення для ReloadSMModel
            ReloadSMModel setReloadSMModel = new ReloadSMModel(
                    false, false,
                    "", new ArrayList<>(),
                    false,   false,   false,
                     0,  0,  0L,
                    "",   "",   "",   "",   "",
                    new ArrayList<>(),
                    ""
            );
            // The reload state is reset to its empty defaults before the listeners start.
            sharedReloadSM.setReloadSMModel(setReloadSMModel);

            startListeners();

        }
    }

    /**
     * Republishes fresh section models, then starts all five listeners. Each callback reads
     * mSelectedMasterModel, not the object built here, so that field must be non-null before the
     * first snapshot arrives.
     */
    private void startListeners() {
        Log.d("FS", "master startListeners");

        // Створюємо та передаємо початкові дані для моделі
        NotesModel setNotesModel = new NotesModel(
                true, false,
                new ArrayList<>()
        );
        ClientsModel setClientsModel = new ClientsModel(
                true, false,
                new ClientsMigrated()
        );
        ServicesModel setServicesModel = new ServicesModel(
                true, false,
                new ServicesMigrated()
        );
        PhotosModel setPhotoModel = new PhotosModel(
                true, false,
                new PhotosMigrated()
        );
        FinanceModel setFinanceModel = new FinanceModel(
                true, false,
                new FinanceMigrated()
        );
        SelectedMasterModel setSelectedMasterModel = new SelectedMasterModel(
                setNotesModel,
                setClientsModel,
                setServicesModel,
                setPhotoModel,
                setFinanceModel
        );
        // All five sections are published as loading with no error and empty data before any
        // listener starts. A section therefore shows loading until its own first callback arrives.
        sharedSelectedMaster.setSelectedMasterModel(setSelectedMasterModel);

        startNotesListener();
        startClientsListener();
        startServicesListener();
        startPhotosListener();
        startFinanceListener();
    }

    /**
     * Listens to masters/{masterId}/database/notes/notes, where each document maps to one
     * MonthNotesMigrated. Each snapshot replaces the whole notes list in both shared models.
     */
    private void startNotesListener() {
        // Reset before re-registering so the new listener's first snapshot is counted per document
        // again, not as a single read.
        readsNotesListenerAtLaunch = 0;
        // Removing the previous registration keeps a repeated call from leaving two listeners that
        // both write into the same models and double the read count.
        if (listenerRegistrationNotes != null) {
            listenerRegistrationNotes.remove();
        }
        listenerRegistrationNotes = firebaseFirestore.collection("masters").document(masterId).collection("database").document("notes").collection("notes")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {
                        // On a listener error the previously published notes stay in the model.
                        // Only the loading and error flags change.
                        if (e != null) {
                            // Повідомлення про це
                            Log.d("FS", "Listener Notes error: " + e.getMessage());
                            startAlertListenerError();
                            // Передаємо це в модель
                            NotesModel notesModel = mSelectedMasterModel.getNotesModel();
                            notesModel.setLoading(false);
                            notesModel.setError(true); // 'Помилка'
                            mSelectedMasterModel.setNotesModel(notesModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                        } else if (querySnapshot != null) {

                            Log.d("FS", "Listener Notes documentSnapshot is exists");

                            // The whole collection is mapped on every snapshot, so the list always
                            // reflects the current state, not just the changed documents.
                            List<MonthNotesMigrated> monthNotesMigratedList = querySnapshot.toObjects(MonthNotesMigrated.class);

                            // Обновляємо дані списку
                            NotesModel notesModel = mSelectedMasterModel.getNotesModel();
                            notesModel.setLoading(false);
                            notesModel.setError(false);
                            notesModel.setMonthNotesMigrated(monthNotesMigratedList);
                            mSelectedMasterModel.setNotesModel(notesModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);



                            // Записуємо також у SaloonMastersEntity, щоб він цілий час оновлюваався
                            boolean mResSet = false;
                            // Every SaloonMastersEntity entry whose masterId matches gets the new
                            // notes. The loop does not stop at the first match, so any duplicates
                            // are all updated. When the list is empty or nothing matches, mResSet
                            // stays false and the block below appends an entry instead.
                            if (mSaloonMastersEntityModel.getMonthNotes().size() > 0) {
                                List<SaloonMasterNotes> modelMonthNotes = mSaloonMastersEntityModel.getMonthNotes();
                                for (int i = 0; i < modelMonthNotes.size(); i++) {
                                    if (modelMonthNotes.get(i).getMasterId().equals(masterId)) {
                                        modelMonthNotes.get(i).setMonthNotes(monthNotesMigratedList);
                                        mResSet = true;
                                    }
                                }
                                // The list is written back and republished even though it was
                                // changed in place, so observers of sharedSaloonMastersEntity get
                                // a new value on every snapshot.
                                mSaloonMastersEntityModel.setMonthNotes(modelMonthNotes);
                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                            }
                            // Adds one entry for this master, using masterName from the arguments,
                            // so the saloon-wide entity always holds this master's latest notes
                            // after the first snapshot.
                            if (!mResSet) {
                                List<SaloonMasterNotes> modelMonthNotes = mSaloonMastersEntityModel.getMonthNotes();
                                SaloonMasterNotes saloonMasterNotes = new SaloonMasterNotes(masterId, masterName, monthNotesMigratedList);
                                modelMonthNotes.add(saloonMasterNotes);
                                mSaloonMastersEntityModel.setMonthNotes(modelMonthNotes);
                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                            }

                            // A running total kept across launches in SharedPreferences. It is
                            // never reset here, and as an int it wraps to negative past
                            // Integer.MAX_VALUE.
                            int lastStatAll = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                            // The first snapshot counts one read per returned month document, and
                            // every later snapshot counts one. For example, with 10 stored and 12
                            // documents at launch, the total becomes 22, and the next change makes
                            // it 23. If the first snapshot is empty, the counter stays 0, so the
                            // next snapshot is again counted per document.
                            if (readsNotesListenerAtLaunch == 0) {
                                readsNotesListenerAtLaunch = monthNotesMigratedList.size();
                                int temp = lastStatAll + readsNotesListenerAtLaunch;
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", temp).apply();
                            } else {
                                int temp = lastStatAll + 1;
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", temp).apply();
                            }

                        } else {
                            // A null snapshot without an exception ends loading but leaves the
                            // error flag false. The previously published notes list is kept.
                            Log.d("FS", "Listener Notes querySnapshot is null");
                            startAlertListenerError();
                            // Передаємо це в модель
                            NotesModel notesModel = mSelectedMasterModel.getNotesModel();
                            notesModel.setLoading(false);
                            notesModel.setError(false);
                            mSelectedMasterModel.setNotesModel(notesModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                        }
                    }
                });
    }

    /**
     * Listens to the single document masters/{masterId}/database/clients. A missing document, a
     * mapping failure or an exception all set the error flag.
     */
    private void startClientsListener() {
        if (listenerRegistrationClients != null) {
            listenerRegistrationClients.remove();
        }
        listenerRegistrationClients = firebaseFirestore.collection("masters").document(masterId).collection("database").document("clients")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.d("FS", "Listener Clients error: " + e.getMessage());
                            startAlertListenerError();
                            // Передаємо це в модель
                            ClientsModel clientsModel = mSelectedMasterModel.getClientsModel();
                            clientsModel.setLoading(false);
                            clientsModel.setError(true); // 'ошибка'
                            mSelectedMasterModel.setClientsModel(clientsModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                        } else if (documentSnapshot != null && documentSnapshot.exists()) {

                            Log.d("FS", "Listener Clients documentSnapshot is exists");

                            ClientsMigrated clientsMigrated = documentSnapshot.toObject(ClientsMigrated.class);

                            // If mapping to ClientsMigrated yields null, the section is marked as
                            // an error and the shared entity is left untouched.
                            if (clientsMigrated != null) {
                                // Обновляємо дані Clients
                                ClientsModel clientsModel = mSelectedMasterModel.getClientsModel();
                                clientsModel.setLoading(false);
                                clientsModel.setError(false);
                                clientsModel.setClientsMigrated(clientsMigrated);
                                mSelectedMasterModel.setClientsModel(clientsModel);
                                sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                                // Записуємо також у SaloonMastersEntity, щоб він цілий час оновлюваався
                                boolean mResSet = false;
                                if (mSaloonMastersEntityModel.getClients().size() > 0) {
                                    List<SaloonMasterClients> modelClients = mSaloonMastersEntityModel.getClients();
                                    for (int i = 0; i < modelClients.size(); i++) {
                                        if (modelClients.get(i).getMasterId().equals(masterId)) {
                                            // Clients and groups are replaced together, so the
                                            // entity never mixes lists from different snapshots.
                                            modelClients.get(i).setClients(clientsMigrated.getClients());
                                            modelClients.get(i).setGroups(clientsMigrated.getGroups());
                                            mResSet = true;
                                        }
                                    }
                                    mSaloonMastersEntityModel.setClients(modelClients);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                }
                                if (!mResSet) {
                                    List<SaloonMasterClients> modelClients = mSaloonMastersEntityModel.getClients();
                                    SaloonMasterClients saloonMasterClients = new SaloonMasterClients(
                                            masterId, masterName, clientsMigrated.getClients(), clientsMigrated.getGroups());
                                    modelClients.add(saloonMasterClients);
                                    mSaloonMastersEntityModel.setClients(modelClients);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                }

                                // Clients is a single document, so each snapshot adds exactly one
                                // read, including the first.
                                int lastStatAll = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                                int temp = lastStatAll + 1;
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", temp).apply();

                            } else {

                                startAlertListenerError();
                                // Передаємо це в модель
                                ClientsModel clientsModel = mSelectedMasterModel.getClientsModel();
                                clientsModel.setLoading(false);
                                clientsModel.setError(true); // 'Помилка'
                                mSelectedMasterModel.setClientsModel(clientsModel);
                                sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                            }
                        } else {
                            Log.d("FS", "Listener Clients documentSnapshot not exists");
                            startAlertListenerError();
                            // Передаємо це в модель
                            ClientsModel clientsModel = mSelectedMasterModel.getClientsModel();
                            clientsModel.setLoading(false);
                            clientsModel.setError(true); // 'Помилка'
                            mSelectedMasterModel.setClientsModel(clientsModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                        }
                    }
                });

    }

    /**
     * Listens to masters/{masterId}/database/services. It follows the same rules as the clients
     * listener: one read per snapshot, error on a missing or unmappable document.
     */
    private void startServicesListener() {
        if (listenerRegistrationServices != null) {
            listenerRegistrationServices.remove();
        }
        listenerRegistrationServices = firebaseFirestore.collection("masters").document(masterId).collection("database").document("services")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.d("FS", "Listener Services error: " + e.getMessage());
                            startAlertListenerError();
                            // Передаємо це в модель
                            ServicesModel servicesModel = mSelectedMasterModel.getServicesModel();
                            servicesModel.setLoading(false);
                            servicesModel.setError(true); // 'ошибка'
                            mSelectedMasterModel.setServicesModel(servicesModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                        } else if (documentSnapshot != null && documentSnapshot.exists()) {

                            Log.d("FS", "Listener Services documentSnapshot is exists");

                            ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);

                            if (servicesMigrated != null) {
                                // Обновляємо дані Services
                                ServicesModel servicesModel = mSelectedMasterModel.getServicesModel();
                                servicesModel.setLoading(false);
                                servicesModel.setError(false);
                                servicesModel.setServicesMigrated(servicesMigrated);
                                mSelectedMasterModel.setServicesModel(servicesModel);
                                sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);

                                boolean mResSet = false;
                                // Same merge as for clients: update the matching entries, or
                                // append one for this master when none matches or the list is
                                // empty.
                                if (mSaloonMastersEntityModel.getServices().size() > 0) {
                                    List<SaloonMasterServices> modelServices = mSaloonMastersEntityModel.getServices();
                                    for (int i = 0; i < modelServices.size(); i++) {
                                        if (modelServices.get(i).getMasterId().equals(masterId)) {
                                            // Services and selected services are replaced together
                                            // from the same snapshot.
                                            modelServices.get(i).setServices(servicesMigrated.getServices());
                                            modelServices.get(i).setSelectedServices(servicesMigrated.getSelectedServices());
                                            mResSet = true;
                                        }
                                    }
                                    mSaloonMastersEntityModel.setServices(modelServices);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                }
                                if (!mResSet) {
                                    List<SaloonMasterServices> modelServices = mSaloonMastersEntityModel.getServices();
                                    SaloonMasterServices saloonMasterServices = new SaloonMasterServices(
                                            masterId, masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices());
                                    modelServices.add(saloonMasterServices);
                                    mSaloonMastersEntityModel.setServices(modelServices);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                }

                                // Services is a single document, so each snapshot adds exactly one
                                // read.
                                int lastStatAll = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                                int temp = lastStatAll + 1;
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", temp).apply();

                            } else {
                                startAlertListenerError();
                                // Передаємо це в модель
                                ServicesModel servicesModel = mSelectedMasterModel.getServicesModel();
                                servicesModel.setLoading(false);
                                servicesModel.setError(true); // 'Помилка'
                                mSelectedMasterModel.setServicesModel(servicesModel);
                                sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                            }
                        } else {
                            Log.d("FS", "Listener Services documentSnapshot not exists");
                            startAlertListenerError();
                            // Передаємо це в модель
                            ServicesModel servicesModel = mSelectedMasterModel.getServicesModel();
                            servicesModel.setLoading(false);
                            servicesModel.setError(true); // 'Помилка'
                            mSelectedMasterModel.setServicesModel(servicesModel);
                            sharedSelectedMaster.setSelectedMasterModel(mSelectedMasterModel);
                        }
                    }
                });

    }

}

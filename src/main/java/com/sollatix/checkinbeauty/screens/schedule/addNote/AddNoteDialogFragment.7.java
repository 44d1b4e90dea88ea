package com.sollatix.checkinbeauty.screens.schedule.addNote;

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
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterPhotos;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterServices;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonAppointment;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonAppointmentAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog fragment. The method shown builds a dialog with the selected client's appointment history
 * across all masters of the saloon. It fills the cached notes, services and photos from Firestore
 * only for masters that are still missing.
 */
public class AddNoteDialogFragment extends DialogFragment {

    private Context context;
    private AlertDialog alertDialogAppointmentsMiniSaloon;
    private AlertDialog alertDialogCommentSaloon;
    private AppCompatButton appCompatButtonOk;
    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime. 0 means no tap has been
     * accepted yet.
     */
    private long timeButtonClick = 0;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private MasterModel mMasterModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SharedPreferences sharedPreferencesMaster;
    private FirebaseFirestore firebaseFirestore;
    private int selectedClientId = 0;
    /**
     * Read count for the query in progress. It is added to the persisted counter when each query
     * completes.
     */
    private int reads = 0;
    private String currency = "USD";
    private List<Service> services = new ArrayList<>();

    /**
     * Builds and shows the history dialog for selectedClientId. If the cached model already covers
     * every master, the list is filled at once. Otherwise one or two chained Firestore queries
     * fill the cache first, then the list.
     */
    private void startAlertDialogAppointmentsHistorySaloon() {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);

        TextView textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);
        RecyclerView recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
        // This local button shadows the field of the same name. The OK listener below is attached
        // to this dialog's button, not to the field.
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter is given the fragment's currency, which is "USD" unless it is set elsewhere.
        SaloonAppointmentAdapter saloonAppointmentAdapter = new SaloonAppointmentAdapter(currency);
        recyclerViewAppointments.setAdapter(saloonAppointmentAdapter);

        // The cache counts as complete when each of the three lists has at least one entry per
        // master. Only counts are compared, not master ids, so this branch makes no Firestore call
        // at all.
        if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size()
                && mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()
                && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

            // The history is built for the selected client and the current master from the three
            // cached lists, so it covers only what is in the cache at this point.
            List<SaloonAppointment> saloonAppointmentList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
            saloonAppointmentList.sort(new Comparator<SaloonAppointment>() {
                @Override
                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                    // Arguments are swapped so the newest timestamp comes first; for example 200
                    // sorts before 100. Long.compare avoids the overflow that subtracting two
                    // timestamps could cause.
                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                }
            });
            // An empty history shows the "no appointments" text instead of the list. Exactly one
            // of the two views is visible at a time.
            if (saloonAppointmentList.size() == 0) {
                textViewNoAppointments.setVisibility(View.VISIBLE);
                recyclerViewAppointments.setVisibility(View.GONE);
            } else {
                textViewNoAppointments.setVisibility(View.GONE);
                recyclerViewAppointments.setVisibility(View.VISIBLE);
            }
            saloonAppointmentAdapter.setAppointments(saloonAppointmentList);
        } else {
            // Unlike the count check above, this compares ids. A master is missing when no cached
            // notes entry carries its id, and only those masters are queried.
            List<String> noAppointmentsMasterId = new ArrayList<>();
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean hasNotes = false;
                for (int i1 = 0; i1 < mSaloonMastersEntityModel.getMonthNotes().size(); i1++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(i1).getMasterId())) {
                        hasNotes = true;
                    }
                }
                if (!hasNotes) {
                    noAppointmentsMasterId.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }
            if (noAppointmentsMasterId.size() > 0) {
                // Starts at 1 so the query itself counts as a read. The returned documents are
                // added to it once the query completes.
                reads = 1;
                // Firestore limits how many values a whereIn list may hold, so the number of
                // missing master ids must stay within that limit.
                firebaseFirestore.collectionGroup("notes")
                        .whereIn("masterId", noAppointmentsMasterId)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    // An empty result goes the same way as a failure. There is
                                    // usually no exception to log, so only the toast appears, and
                                    // neither the cache nor the list is updated.
                                    if (!task.getResult().isEmpty()) {
                                        List<SaloonMasterNotes> saloonMastersNotesList = new ArrayList<>();
                                        List<MonthNotesMigrated> monthNotesList = new ArrayList<>();
                                        // This local counter shadows the field of the same name.
                                        // The field is reached through
                                        // AddNoteDialogFragment.this.reads below.
                                        int reads = 0;
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            MonthNotesMigrated monthNotesMigrated = document.toObject(MonthNotesMigrated.class);
                                            if(monthNotesMigrated.getMasterId() != null && monthNotesMigrated.getNotes() != null) {
                                                monthNotesList.add(monthNotesMigrated);
                                            }
                                            // Counted for every returned document, including ones
                                            // skipped above for a null masterId or notes.
                                            reads += 1;
                                        }
                                        // Every requested master gets a SaloonMasterNotes entry,
                                        // even one with no returned documents (its list is then
                                        // empty). That entry is what lets the size check at the
                                        // top pass next time, so the master is not queried again.
                                        // masterName stays "" when the id is not in the master
                                        // list.
                                        for (int i = 0; i < noAppointmentsMasterId.size(); i++) {
                                            String masterName = "";
                                            for (int i1 = 0; i1 < mSaloonMastersModel.getSaloonMasters().size(); i1++) {
                                                if (mSaloonMastersModel.getSaloonMasters().get(i1).getId().equals(noAppointmentsMasterId.get(i))) {
                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i1).getName();
                                                }
                                            }
                                            List<MonthNotesMigrated> monthNotesList2 = new ArrayList<>();
                                            for (int i2 = 0; i2 < monthNotesList.size(); i2++) {
                                                if (monthNotesList.get(i2).getMasterId().equals(noAppointmentsMasterId.get(i))) {
                                                    monthNotesList2.add(monthNotesList.get(i2));
                                                }
                                            }
                                            saloonMastersNotesList.add(new SaloonMasterNotes(noAppointmentsMasterId.get(i), masterName, monthNotesList2));
                                        }
                                        // The new entries are appended to the list the model
                                        // already holds and set back. The shared entity is then
                                        // updated, so other screens reuse these notes instead of
                                        // querying again.
                                        List<SaloonMasterNotes> saloonMasterNotesList1 = mSaloonMastersEntityModel.getMonthNotes();
                                        saloonMasterNotesList1.addAll(saloonMastersNotesList);
                                        mSaloonMastersEntityModel.setMonthNotes(saloonMasterNotesList1);
                                        sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                        // The field holds 1 for the query plus the document count.
                                        // That total is added to the persisted
                                        // "sp_master_last_stat_reads" counter. For example, with 5
                                        // documents the field is 6, and a stored 10 becomes 16.
                                        AddNoteDialogFragment.this.reads += reads;
                                        int readsTemp = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        readsTemp += AddNoteDialogFragment.this.reads;
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", readsTemp).apply();

                                        // With the notes now complete, the services and photos
                                        // counts decide whether a second query is needed before
                                        // the history can be built.
                                        if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                                            List<SaloonAppointment> saloonAppointmentList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                            saloonAppointmentList.sort(new Comparator<SaloonAppointment>() {
                                                @Override
                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                }
                                            });
                                            if (saloonAppointmentList.size() == 0) {
                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                recyclerViewAppointments.setVisibility(View.GONE);
                                            } else {
                                                textViewNoAppointments.setVisibility(View.GONE);
                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                            }
                                            saloonAppointmentAdapter.setAppointments(saloonAppointmentList);
                                        } else {
                                            // Missing masters are picked by the services list
                                            // alone. The photos documents are fetched for the same
                                            // masters in the same query. A master with no services
                                            // document gets no entry here, so it is picked again
                                            // on the next opening.
                                            List<String> masterIdServices = new ArrayList<>();
                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                boolean hasServices = false;
                                                for (int i1 = 0; i1 < mSaloonMastersEntityModel.getServices().size(); i1++) {
                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(i1).getMasterId())) {
                                                        hasServices = true;
                                                    }
                                                }
                                                if (!hasServices) {
                                                    masterIdServices.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                }
                                            }
                                            // Reset to 1 rather than added to, because the notes
                                            // total was already added to the stored counter above;
                                            // carrying it over would count those reads twice. The
                                            // 1 stands for this second query, and the documents it
                                            // returns are added at the end.
                                            AddNoteDialogFragment.this.reads = 1;
                                            List<String> typesServicesAndPhotos = new ArrayList<>();
                                            typesServicesAndPhotos.add("services");
                                            typesServicesAndPhotos.add("photos");

                                            // A single query over every "database" subcollection
                                            // brings back both services and photos documents. They
                                            // are told apart by their "type" field.
                                            firebaseFirestore.collectionGroup("database")
                                                    .whereIn("masterId", masterIdServices)
                                                    .whereIn("type", typesServicesAndPhotos)
                                                    .get()
                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                            if (task.isSuccessful()) {
                                                                if (!task.getResult().isEmpty()) {
                                                                    List<SaloonMasterServices> saloonMastersServicesList = new ArrayList<>();
                                                                    List<SaloonMasterPhotos> saloonMastersPhotosList = new ArrayList<>();
                                                                    int masterIdServicesReads = 0;
                                                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                                                        // Documents with a null or unknown type are ignored,
                                                                        // but they still count as reads.
                                                                        String type = document.getString("type");
                                                                        if (type != null) {
                                                                            if (type.equals("services")) {
                                                                                ServicesMigrated services = document.toObject(ServicesMigrated.class);
                                                                                // A services document is kept only if masterId,
                                                                                // services and selectedServices are all non-null.
                                                                                // Otherwise it is dropped, and the master stays
                                                                                // missing from the cache.
                                                                                if (services.getMasterId() != null && services.getServices() != null && services.getSelectedServices() != null) {
                                                                                    String masterName = "";
                                                                                    for (int i2 = 0; i2 < mSaloonMastersModel.getSaloonMasters().size(); i2++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i2).getId().equals(services.getMasterId())) {
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i2).getName();
                                                                                        }
                                                                                    }
                                                                                    saloonMastersServicesList.add(new SaloonMasterServices(services.getMasterId(), masterName, services.getServices(), services.getSelectedServices()));
                                                                                }
                                                                            } else if (type.equals("photos")) {
                                                                                PhotosMigrated photos = document.toObject(PhotosMigrated.class);
                                                                                if (photos.getMasterId() != null && photos.getPhotos() != null) {
                                                                                    String masterName = "";
                                                                                    for (int i2 = 0; i2 < mSaloonMastersModel.getSaloonMasters().size(); i2++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i2).getId().equals(photos.getMasterId())) {
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i2).getName();
                                                                                        }
                                                                                    }
                                                                                    saloonMastersPhotosList.add(new SaloonMasterPhotos(photos.getMasterId(), masterName, photos.getPhotos()));
                                                                                }
                                                                            }
                                                                        }
                                                                        masterIdServicesReads += 1;
                                                                    }
                                                                    // Services and photos are appended in the same way,
                                                                    // and the shared entity is refreshed once after both
                                                                    // lists are updated.
                                                                    List<SaloonMasterServices> saloonMasterServicesList1 = mSaloonMastersEntityModel.getServices();
                                                                    saloonMasterServicesList1.addAll(saloonMastersServicesList);
                                                                    mSaloonMastersEntityModel.setServices(saloonMasterServicesList1);

                                                                    List<SaloonMasterPhotos> saloonMasterPhotosList1 = mSaloonMastersEntityModel.getPhotos();
                                                                    saloonMasterPhotosList1.addAll(saloonMastersPhotosList);
                                                                    mSaloonMastersEntityModel.setPhotos(saloonMasterPhotosList1);
                                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                    AddNoteDialogFragment.this.reads += masterIdServicesReads;
                                                                    int readsTemp = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                    readsTemp += AddNoteDialogFragment.this.reads;
                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", readsTemp).apply();
                                                                    List<SaloonAppointment> saloonAppointmentList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                                                    saloonAppointmentList.sort(new Comparator<SaloonAppointment>() {
                                                                        @Override
                                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                                        }
                                                                    });
                                                                    if (saloonAppointmentList.size() == 0) {
                                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                                    } else {
                                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                    }
                                                                    saloonAppointmentAdapter.setAppointments(saloonAppointmentList);
                                                                } else {
                                                                    if (task.getException() != null) {
                                                                        Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                                                    }
                                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                                }
                                                            } else {
                                                                if (task.getException() != null) {
                                                                    Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                                                }
                                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                        }
                                    } else {
                                        if (task.getException() != null) {
                                            Log.d("FS", "load notes error: " + task.getException().getMessage());
                                        }
                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    if (task.getException() != null) {
                                        Log.d("FS", "load notes error: " + task.getException().getMessage());
                                    }
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()
                    && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                List<SaloonAppointment> saloonAppointmentList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                saloonAppointmentList.sort(new Comparator<SaloonAppointment>() {
                    @Override
                    public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                        return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                    }
                });
                if (saloonAppointmentList.size() == 0) {
                    textViewNoAppointments.setVisibility(View.VISIBLE);
                    recyclerViewAppointments.setVisibility(View.GONE);
                } else {
                    textViewNoAppointments.setVisibility(View.GONE);
                    recyclerViewAppointments.setVisibility(View.VISIBLE);
                }
                saloonAppointmentAdapter.setAppointments(saloonAppointmentList);
            } else {
                // Reached when every master already has notes but the services or photos lists are
                // short. Only the services and photos query runs here.
                List<String> masterIdServices = new ArrayList<>();
                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                    boolean hasServices = false;
                    for (int i1 = 0; i1 < mSaloonMastersEntityModel.getServices().size(); i1++) {
                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(i1).getMasterId())) {
                            hasServices = true;
                        }
                    }
                    if (!hasServices) {
                        masterIdServices.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                    }
                }
                // Same read counting as the notes query: 1 for the query, plus the documents
                // returned.
                reads = 1;
                List<String> typesServicesAndPhotos = new ArrayList<>();
                typesServicesAndPhotos.add("services");
                typesServicesAndPhotos.add("photos");

                firebaseFirestore.collectionGroup("database")
                        .whereIn("masterId", masterIdServices)
                        .whereIn("type", typesServicesAndPhotos)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (!task.getResult().isEmpty()) {
                                        List<SaloonMasterServices> saloonMastersServicesList = new ArrayList<>();
                                        List<SaloonMasterPhotos> saloonMastersPhotosList = new ArrayList<>();
                                        int masterIdServicesReads = 0;
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            String type = document.getString("type");
                                            if (type != null) {
                                                if (type.equals("services")) {
                                                    ServicesMigrated services = document.toObject(ServicesMigrated.class);
                                                    if (services.getMasterId() != null && services.getServices() != null && services.getSelectedServices() != null) {
                                                        String masterName = "";
                                                        for (int i2 = 0; i2 < mSaloonMastersModel.getSaloonMasters().size(); i2++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(i2).getId().equals(services.getMasterId())) {
                                                                masterName = mSaloonMastersModel.getSaloonMasters().get(i2).getName();
                                                            }
                                                        }
                                                        saloonMastersServicesList.add(new SaloonMasterServices(services.getMasterId(), masterName, services.getServices(), services.getSelectedServices()));
                                                    }
                                                } else if (type.equals("photos")) {
                                                    PhotosMigrated photos = document.toObject(PhotosMigrated.class);
                                                    if (photos.getMasterId() != null && photos.getPhotos() != null) {
                                                        String masterName = "";
                                                        for (int i2 = 0; i2 < mSaloonMastersModel.getSaloonMasters().size(); i2++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(i2).getId().equals(photos.getMasterId())) {
                                                                masterName = mSaloonMastersModel.getSaloonMasters().get(i2).getName();
                                                            }
                                                        }
                                                        saloonMastersPhotosList.add(new SaloonMasterPhotos(photos.getMasterId(), masterName, photos.getPhotos()));
                                                    }
                                                }
                                            }
                                            masterIdServicesReads += 1;
                                        }
                                        List<SaloonMasterServices> saloonMasterServicesList1 = mSaloonMastersEntityModel.getServices();
                                        saloonMasterServicesList1.addAll(saloonMastersServicesList);
                                        mSaloonMastersEntityModel.setServices(saloonMasterServicesList1);

                                        List<SaloonMasterPhotos> saloonMasterPhotosList1 = mSaloonMastersEntityModel.getPhotos();
                                        saloonMasterPhotosList1.addAll(saloonMastersPhotosList);
                                        mSaloonMastersEntityModel.setPhotos(saloonMasterPhotosList1);
                                        sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                        AddNoteDialogFragment.this.reads += masterIdServicesReads;
                                        int readsTemp = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                        readsTemp += AddNoteDialogFragment.this.reads;
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", readsTemp).apply();
                                        List<SaloonAppointment> saloonAppointmentList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                        saloonAppointmentList.sort(new Comparator<SaloonAppointment>() {
                                            @Override
                                            public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                            }
                                        });
                                        if (saloonAppointmentList.size() == 0) {
                                            textViewNoAppointments.setVisibility(View.VISIBLE);
                                            recyclerViewAppointments.setVisibility(View.GONE);
                                        } else {
                                            textViewNoAppointments.setVisibility(View.GONE);
                                            recyclerViewAppointments.setVisibility(View.VISIBLE);
                                        }
                                        saloonAppointmentAdapter.setAppointments(saloonAppointmentList);
                                    } else {
                                        if (task.getException() != null) {
                                            Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                        }
                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    if (task.getException() != null) {
                                        Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                    }
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        }

        // The dialog is shown straight away, before any query completes. The callbacks fill the
        // adapter and toggle the views captured above whenever their results arrive.
        build.setView(view);
        alertDialogAppointmentsMiniSaloon = build.create();
        // requireNonNull throws if the dialog has no window. The transparent window background
        // lets the inflated layout supply its own background.
        Objects.requireNonNull(alertDialogAppointmentsMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAppointmentsMiniSaloon.show();

        saloonAppointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onCommentClick(String comment) {
                // A 200 ms guard against double taps. timeButtonClick is shared by every button
                // and item in these dialogs, so a tap at 1000 ms blocks any other tap until 1200
                // ms. elapsedRealtime keeps counting independently of wall-clock changes.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                AlertDialog.Builder build = new AlertDialog.Builder(context);
                View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);

                TextView textViewComment = view.findViewById(R.id.textViewComment);
                textViewComment.setText(comment);

                build.setView(view);
                alertDialogCommentSaloon = build.create();
                Objects.requireNonNull(alertDialogCommentSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogCommentSaloon.show();
            }
        });
        saloonAppointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoClick(List<Photo> photos) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertPhoto(0, photos);
            }
        });
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Closes only the history dialog. A comment dialog opened from it has its own
                // window.
                alertDialogAppointmentsMiniSaloon.dismiss();
            }
        });
    }

}

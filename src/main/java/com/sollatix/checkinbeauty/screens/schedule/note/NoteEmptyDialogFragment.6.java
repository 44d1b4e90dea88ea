package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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

public class NoteEmptyDialogFragment extends DialogFragment {

    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime. All click handlers in the
     * history dialog share it, so a tap on one delays the others.
     */
    private long timeButtonClick = 0;

    private int selectedClientId = 0;

    /**
     * Passed to SaloonAppointmentAdapter. It stays "USD" unless set elsewhere.
     */
    private String currency = "USD";
    /**
     * Firestore reads counted for the current load. This value plus the stored one is written to
     * "sp_master_last_stat_reads" after each query.
     */
    private int reads = 0;

    private List<Service> services = new ArrayList<>();


    private AppCompatButton appCompatButtonOk;

    private SharedPreferences sharedPreferencesMaster;

    private MasterModel mMasterModel;

    private AlertDialog alertDialogCommentSaloon;
    private AlertDialog alertDialogAppointmentsMiniSaloon;

    private Context context;

    private SaloonMastersModel mSaloonMastersModel;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;

    private FirebaseFirestore firebaseFirestore;

    // Builds the saloon appointments history dialog, loading missing notes, services and photos from Firestore first.
    private void startAlertDialogAppointmentsHistorySaloon() {

        AlertDialog.Builder built = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);

        TextView textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);

        RecyclerView recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
        // This local button belongs to the inflated history layout and is the one wired at 611. It
        // shadows the field of the same name.
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        SaloonAppointmentAdapter appointmentAdapter = new SaloonAppointmentAdapter(currency);
        recyclerViewAppointments.setAdapter(appointmentAdapter);

        // Completeness is judged by list sizes only, not by matching ids. Each cached list must
        // hold at least as many entries as there are saloon masters. Example: 3 masters with 3
        // notes, 3 services and 3 photos entries builds the history from cache with no Firestore
        // query.
        if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size() && mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
            // Builds the history for selectedClientId and this master's id from the cached notes,
            // services and photos.
            List<SaloonAppointment> sList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
            sList.sort(new Comparator<SaloonAppointment>() {
                @Override
                public int compare(SaloonAppointment saloonAppointment, SaloonAppointment t1) {
                    // Compares the second argument's timestamp with the first's, which sorts
                    // newest first. Example: timestamps 100, 300, 200 become 300, 200, 100.
                    return Long.compare(t1.getTimestamp(), saloonAppointment.getTimestamp());
                }
            });
            // With no appointments for the client, the placeholder text replaces the list.
            if (sList.size() == 0) {
                textViewNoAppointments.setVisibility(View.VISIBLE);
                recyclerViewAppointments.setVisibility(View.GONE);
            } else {
                textViewNoAppointments.setVisibility(View.GONE);
                recyclerViewAppointments.setVisibility(View.VISIBLE);
            }
            appointmentAdapter.setAppointments(sList);
        } else {

            // Masters that have no cached notes entry yet. Only these are queried, so entries
            // already in the cache are never fetched twice.
            List<String> mastersIds = new ArrayList<>();

            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {

                // The flag becomes true once a cached notes entry with this master's id is found.
                // Only masters left at false go into mastersIds for the query.
                boolean emptyNotes = false;

                for (int k = 0; k < mSaloonMastersEntityModel.getMonthNotes().size(); k++) {

                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(k).getMasterId())) {

                        emptyNotes = true;

                    }
                }

                // Only masters with no matching notes entry are added.
                if (!emptyNotes) {

                    mastersIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());

                }

            }

            if (mastersIds.size() > 0) {

                // The query itself counts as one read. Returned documents are added to this at
                // 193.
                reads = 1;

                // Searches every collection named "notes" at any depth, limited to the masters
                // without cached notes. Firestore limits how many values a whereIn filter accepts,
                // so a large mastersIds list affects this query.
                firebaseFirestore.collectionGroup("notes").whereIn("masterId", mastersIds).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {

                        if (task.isSuccessful()) {

                            if (!task.getResult().isEmpty()) {

                                int reads = 0;
                                List<SaloonMasterNotes> listMasterMonthNotes = new ArrayList<>();
                                List<MonthNotesMigrated> monthNotesList = new ArrayList<>();
                                for (QueryDocumentSnapshot document : task.getResult()) {

                                    MonthNotesMigrated mMonthNotes = document.toObject(MonthNotesMigrated.class);

                                    // Documents without a master id or notes are skipped but still
                                    // counted as reads at 153. The later equals call at 174 relies
                                    // on this check to avoid a null master id.
                                    if (mMonthNotes.getMasterId() != null && mMonthNotes.getNotes() != null) {
                                        monthNotesList.add(mMonthNotes);
                                    }

                                    reads++;
                                }

                                // Adds one notes entry for every requested master, even when no
                                // document matched and tMonthNotes stays empty. That lets the
                                // notes size check at 89 pass next time without querying those
                                // masters again. masterName stays empty if the id is no longer in
                                // the saloon list.
                                for (int k = 0; k < mastersIds.size(); k++) {

                                    String masterName = "";

                                    for (int p = 0; p < mSaloonMastersModel.getSaloonMasters().size(); p++) {

                                        if (mSaloonMastersModel.getSaloonMasters().get(p).getId().equals(mastersIds.get(k))) {

                                            masterName = mSaloonMastersModel.getSaloonMasters().get(p).getName();

                                        }

                                    }

                                    List<MonthNotesMigrated> tMonthNotes = new ArrayList<>();

                                    for (int m = 0; m < monthNotesList.size(); m++) {

                                        // Groups the fetched notes by master so that each
                                        // SaloonMasterNotes entry holds only that master's months.
                                        if (monthNotesList.get(m).getMasterId().equals(mastersIds.get(k))) {

                                            tMonthNotes.add(monthNotesList.get(m));

                                        }

                                    }

                                    listMasterMonthNotes.add(new SaloonMasterNotes(mastersIds.get(k), masterName, tMonthNotes));

                                }

                                // Appends the new entries to the cached notes list and writes the
                                // model back through sharedSaloonMastersEntity, so later opens can
                                // take the cached path.
                                List<SaloonMasterNotes> mList = mSaloonMastersEntityModel.getMonthNotes();
                                mList.addAll(listMasterMonthNotes);

                                mSaloonMastersEntityModel.setMonthNotes(mList);

                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                // The field was set to 1 at 132, so the total is one for the query
                                // plus one per returned document. Example: 4 documents give 5, and
                                // a stored value of 10 becomes 15.
                                NoteEmptyDialogFragment.this.reads = NoteEmptyDialogFragment.this.reads + reads;
                                int readsFromSP = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", NoteEmptyDialogFragment.this.reads + readsFromSP).apply();

                                // Notes now have an entry for every queried master, so only
                                // services and photos still decide whether Firestore is asked
                                // again.
                                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                                    List<SaloonAppointment> sList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                    sList.sort(new Comparator<SaloonAppointment>() {
                                        @Override
                                        public int compare(SaloonAppointment saloonAppointment, SaloonAppointment t1) {
                                            return Long.compare(t1.getTimestamp(), saloonAppointment.getTimestamp());
                                        }
                                    });

                                    if (sList.size() == 0) {
                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                        recyclerViewAppointments.setVisibility(View.GONE);
                                    } else {
                                        textViewNoAppointments.setVisibility(View.GONE);
                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                    }
                                    appointmentAdapter.setAppointments(sList);

                                } else {

                                    // Collects the masters that have no cached services entry. The
                                    // photos cache is not checked here; the same query fetches
                                    // photos for those masters.
                                    List<String> mastersIdsS = new ArrayList<>();

                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {

                                        boolean emptyServices = false;

                                        for (int k = 0; k < mSaloonMastersEntityModel.getServices().size(); k++) {

                                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(k).getMasterId())) {

                                                emptyServices = true;

                                            }
                                        }

                                        if (!emptyServices) {

                                            mastersIdsS.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());

                                        }

                                    }

                                    // A single query fetches both kinds of document. They are told
                                    // apart by their "type" field at 259.
                                    List<String> tFilters = new ArrayList<>();
                                    tFilters.add("services");
                                    tFilters.add("photos");
                                    // Resets the counter to 1 for the second query alone. The
                                    // notes total was already written to preferences at 195, so
                                    // carrying it forward would add those reads a second time.
                                    NoteEmptyDialogFragment.this.reads = 1;

                                    // The results are merged into the cache, and the list is
                                    // rebuilt inside the dialog already on screen.
                                    firebaseFirestore.collectionGroup("database").whereIn("masterId", mastersIdsS).whereIn("type", tFilters).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(Task<QuerySnapshot> task) {

                                            if (task.isSuccessful()) {

                                                if (!task.getResult().isEmpty()) {

                                                    List<SaloonMasterServices> listMasterServices = new ArrayList<>();
                                                    List<SaloonMasterPhotos> listMasterPhotos = new ArrayList<>();
                                                    int reads = 0;
                                                    for (QueryDocumentSnapshot document : task.getResult()) {

                                                        // Documents with a missing or unrecognised type are
                                                        // ignored but still counted at 311.
                                                        String type = document.getString("type");

                                                        if (type != null) {

                                                            if (type.equals("services")) {

                                                                ServicesMigrated document1 = document.toObject(ServicesMigrated.class);

                                                                // A services document is used only when its master
                                                                // id, services and selected services are all
                                                                // present.
                                                                if (document1.getMasterId() != null && document1.getServices() != null && document1.getSelectedServices() != null) {

                                                                    String masterName = "";

                                                                    for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {

                                                                        if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(document1.getMasterId())) {

                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();

                                                                        }

                                                                    }

                                                                    // Services and photos entries are only added for
                                                                    // masters that returned a document. A master with
                                                                    // none stays missing, so the size check at 89 fails
                                                                    // again and the query repeats on the next open.
                                                                    listMasterServices.add(new SaloonMasterServices(document1.getMasterId(), masterName, document1.getServices(), document1.getSelectedServices()));

                                                                }

                                                            } else if (type.equals("photos")) {

                                                                PhotosMigrated document1 = document.toObject(PhotosMigrated.class);

                                                                // A photos document is used only when its master id
                                                                // and photos are present.
                                                                if (document1.getMasterId() != null && document1.getPhotos() != null) {

                                                                    String masterName = "";

                                                                    for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {

                                                                        if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(document1.getMasterId())) {

                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();

                                                                        }

                                                                    }

                                                                    listMasterPhotos.add(new SaloonMasterPhotos(document1.getMasterId(), masterName, document1.getPhotos()));

                                                                }

                                                            }

                                                        }

                                                        reads++;

                                                    }

                                                    // Appends the fetched services and photos to the
                                                    // cached lists and stores the model, just as the
                                                    // notes step does at 186.
                                                    List<SaloonMasterServices> mListServices = mSaloonMastersEntityModel.getServices();
                                                    mListServices.addAll(listMasterServices);

                                                    mSaloonMastersEntityModel.setServices(mListServices);

                                                    List<SaloonMasterPhotos> mListPhotos = mSaloonMastersEntityModel.getPhotos();
                                                    mListPhotos.addAll(listMasterPhotos);

                                                    mSaloonMastersEntityModel.setPhotos(mListPhotos);

                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                    // The field is 1 here from 244, so the stored total
                                                    // grows by one plus the number of documents in this
                                                    // query.
                                                    NoteEmptyDialogFragment.this.reads = NoteEmptyDialogFragment.this.reads + reads;
                                                    int readsFromSP = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", NoteEmptyDialogFragment.this.reads + readsFromSP).apply();

                                                    // The history is rebuilt from the extended caches
                                                    // whether or not they now reach the master count.
                                                    List<SaloonAppointment> sList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                                    sList.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment saloonAppointment, SaloonAppointment t1) {
                                                            return Long.compare(t1.getTimestamp(), saloonAppointment.getTimestamp());
                                                        }
                                                    });

                                                    if (sList.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }
                                                    appointmentAdapter.setAppointments(sList);

                                                } else {

                                                    // A successful query that returns no documents also
                                                    // ends up here. Its exception is null, so only the
                                                    // toast is shown.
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

            } else {

                // Every master already has a notes entry here, so only the services and photos
                // caches can be short.
                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                    List<SaloonAppointment> sList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                    sList.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment saloonAppointment, SaloonAppointment t1) {
                            return Long.compare(t1.getTimestamp(), saloonAppointment.getTimestamp());
                        }
                    });

                    if (sList.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                    } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                    }
                    appointmentAdapter.setAppointments(sList);

                } else {

                    // Same selection as at 218: only masters with no cached services entry are
                    // queried.
                    List<String> mastersIdsS = new ArrayList<>();

                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {

                        boolean emptyServices = false;

                        for (int k = 0; k < mSaloonMastersEntityModel.getServices().size(); k++) {

                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(k).getMasterId())) {

                                emptyServices = true;

                            }
                        }

                        if (!emptyServices) {

                            mastersIdsS.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());

                        }

                    }

                    List<String> tFilters = new ArrayList<>();
                    tFilters.add("services");
                    tFilters.add("photos");
                    // Counts the query itself as one read before the returned documents are added
                    // at 521.
                    reads = 0;
                    reads++;

                    firebaseFirestore.collectionGroup("database").whereIn("masterId", mastersIdsS).whereIn("type", tFilters).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {

                            if (task.isSuccessful()) {

                                if (!task.getResult().isEmpty()) {

                                    List<SaloonMasterServices> listMasterServices = new ArrayList<>();
                                    List<SaloonMasterPhotos> listMasterPhotos = new ArrayList<>();
                                    int reads = 0;
                                    for (QueryDocumentSnapshot document : task.getResult()) {

                                        String type = document.getString("type");

                                        if (type != null) {

                                            if (type.equals("services")) {

                                                ServicesMigrated document1 = document.toObject(ServicesMigrated.class);

                                                if (document1.getMasterId() != null && document1.getServices() != null && document1.getSelectedServices() != null) {

                                                    String masterName = "";

                                                    for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {

                                                        if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(document1.getMasterId())) {

                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();

                                                        }

                                                    }

                                                    listMasterServices.add(new SaloonMasterServices(document1.getMasterId(), masterName, document1.getServices(), document1.getSelectedServices()));

                                                }

                                            } else if (type.equals("photos")) {

                                                PhotosMigrated document1 = document.toObject(PhotosMigrated.class);

                                                if (document1.getMasterId() != null && document1.getPhotos() != null) {

                                                    String masterName = "";

                                                    for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {

                                                        if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(document1.getMasterId())) {

                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();

                                                        }

                                                    }

                                                    listMasterPhotos.add(new SaloonMasterPhotos(document1.getMasterId(), masterName, document1.getPhotos()));

                                                }

                                            }

                                        }

                                        reads++;

                                    }

                                    // Stores the merged services and photos so the next open can
                                    // skip this query if the counts are reached.
                                    List<SaloonMasterServices> mListServices = mSaloonMastersEntityModel.getServices();
                                    mListServices.addAll(listMasterServices);

                                    mSaloonMastersEntityModel.setServices(mListServices);

                                    List<SaloonMasterPhotos> mListPhotos = mSaloonMastersEntityModel.getPhotos();
                                    mListPhotos.addAll(listMasterPhotos);

                                    mSaloonMastersEntityModel.setPhotos(mListPhotos);

                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                    NoteEmptyDialogFragment.this.reads = NoteEmptyDialogFragment.this.reads + reads;
                                    int readsFromSP = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", NoteEmptyDialogFragment.this.reads + readsFromSP).apply();

                                    List<SaloonAppointment> sList = MigratedHelper.getSaloonAppointmentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                    sList.sort(new Comparator<SaloonAppointment>() {
                                        @Override
                                        public int compare(SaloonAppointment saloonAppointment, SaloonAppointment t1) {
                                            return Long.compare(t1.getTimestamp(), saloonAppointment.getTimestamp());
                                        }
                                    });

                                    if (sList.size() == 0) {
                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                        recyclerViewAppointments.setVisibility(View.GONE);
                                    } else {
                                        textViewNoAppointments.setVisibility(View.GONE);
                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                    }
                                    appointmentAdapter.setAppointments(sList);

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

        }

        // The dialog is created and shown right away, before any query completes. The Firestore
        // callbacks later fill the adapter and toggle the views inside the dialog that is already
        // showing. The transparent window background leaves only the layout's own background
        // visible.
        built.setView(view);
        alertDialogAppointmentsMiniSaloon = built.create();
        Objects.requireNonNull(alertDialogAppointmentsMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAppointmentsMiniSaloon.show();

        // Each comment tap opens its own small dialog showing the comment text. The reference in
        // alertDialogCommentSaloon is replaced on every tap.
        appointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onCommentClick(String comment) {

                // The 200 ms window uses the shared timeButtonClick, so a tap on a comment, a
                // photo or the OK button blocks the other two for 200 ms. elapsedRealtime is
                // monotonic, so wall-clock changes do not affect the window.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder built = new AlertDialog.Builder(context);
                View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);

                TextView textViewComment = view.findViewById(R.id.textViewComment);

                textViewComment.setText(comment);

                built.setView(view);
                alertDialogCommentSaloon = built.create();
                Objects.requireNonNull(alertDialogCommentSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogCommentSaloon.show();

            }
        });

        // The photo handler receives the whole photo list of the tapped appointment.
        appointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoClick(List<Photo> photo) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                startAlertPhoto(0, photo);

            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Closes only the history dialog. Any comment dialog opened from it is kept in its
                // own field.
                alertDialogAppointmentsMiniSaloon.dismiss();

            }
        });

    }

}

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
 * Dialog fragment that shows a client's appointment history across the saloon's masters. It reuses
 * cached notes, services and photos and loads only what is missing from Firestore.
 */
public class NoteClientDialogFragment extends DialogFragment {

    private Context context;

    private MasterModel mMasterModel;

    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;

    private SharedPreferences sharedPreferencesMaster;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;

    private AlertDialog alertDialogCommentSaloon;
    private AlertDialog alertDialogAppointmentsMiniSaloon;

    private AppCompatButton appCompatButtonOk;

    private FirebaseFirestore firebaseFirestore;

    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime(). It starts at 0 so the
     * first tap is accepted.
     */
    private long timeButtonClick = 0;

    /**
     * Client whose history is shown; passed with the master id to
     * MigratedHelper.getSaloonAppointmentsHistory.
     */
    private int clientId = 0;

    /**
     * Firestore document reads counted for the current load step before they are added to the
     * stored total.
     */
    private int reads = 0;

    private List<Service> services = new ArrayList<>();

    /**
     * Currency passed to SaloonAppointmentAdapter; "USD" unless changed elsewhere.
     */
    private String currency = "USD";

    /**
     * Builds and shows the history dialog. The history is computed at once when the cached notes,
     * services and photos each cover every master. Otherwise it first loads notes, then services
     * and photos, for the masters lacking them, and fills the list when the loads finish. Any
     * failure or empty result only shows an error toast.
     */
    private void startAlertDialogAppointmentsHistorySaloon() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = getLayoutInflater()
                .inflate(R.layout.dialog_appointments_mini_saloon, null);

        TextView textViewNoAppointments = view
                .findViewById(R.id.textViewNoAppointments);

        RecyclerView recyclerViewAppointments = view
                .findViewById(R.id.recyclerViewAppointments);

        // This local button from the dialog layout shadows the field of the same name. The OK
        // listener below is attached to this local one.
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false));

        SaloonAppointmentAdapter saloonAppointmentAdapter = new SaloonAppointmentAdapter(currency);

        recyclerViewAppointments.setAdapter(saloonAppointmentAdapter);

        // The cache counts as complete when each list has at least as many entries as there are
        // masters. For example, with 3 masters and 3 notes, 3 services and 2 photos entries, the
        // condition fails and the else branch loads what is missing.
        if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size()
                && mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()
                && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

            List<SaloonAppointment> saloonAppointments = MigratedHelper
                    .getSaloonAppointmentsHistory(
                            clientId,
                            mMasterModel.getId(),
                            mSaloonMastersEntityModel.getMonthNotes(),
                            mSaloonMastersEntityModel.getServices(),
                            mSaloonMastersEntityModel.getPhotos()
                    );

            // Sorts newest first: o2 is compared before o1, so larger timestamps come earlier.
            saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                @Override
                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                }
            });

            // An empty history shows the placeholder text and hides the list; otherwise the
            // reverse.
            if (saloonAppointments.size() == 0) {
                textViewNoAppointments.setVisibility(View.VISIBLE);
                recyclerViewAppointments.setVisibility(View.GONE);
            } else {
                textViewNoAppointments.setVisibility(View.GONE);
                recyclerViewAppointments.setVisibility(View.VISIBLE);
            }

            saloonAppointmentAdapter.setAppointments(saloonAppointments);

        } else {

            // Collects the ids of masters that have no notes entry at all. The inner loop does not
            // stop at a match, which only costs extra comparisons.
            List<String> loadNotesMasterIdsList = new ArrayList<>();

            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean monthNotesIsEmpty = true;

                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId()
                            .equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                        monthNotesIsEmpty = false;
                    }
                }

                if (monthNotesIsEmpty) {
                    loadNotesMasterIdsList.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }

            if (loadNotesMasterIdsList.size() > 0) {

                // The read counter starts at 1 for the query itself, and one is added per returned
                // document. The callback's local reads shadows this field, so the field is reached
                // through NoteClientDialogFragment.this.
                reads = 1;

                // collectionGroup matches every subcollection named "notes", filtered to the
                // missing masters. The size check above ensures whereIn never gets an empty list
                // on this path.
                firebaseFirestore.collectionGroup("notes")
                        .whereIn("masterId", loadNotesMasterIdsList)
                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    // An empty result is handled like a failure. Nothing is cached
                                    // and the error toast is shown; the exception is null on a
                                    // successful empty query, so nothing is logged. Because no
                                    // entries were added, the next opening of the dialog queries
                                    // these masters again.
                                    if (!task.getResult().isEmpty()) {

                                        List<SaloonMasterNotes> saloonMasterNotesList = new ArrayList<>();

                                        List<MonthNotesMigrated> loadNotesMigrated = new ArrayList<>();

                                        // Counts only the documents of this query; the field holds
                                        // the starting 1.
                                        int reads = 0;

                                        for (QueryDocumentSnapshot q : task.getResult()) {

                                            MonthNotesMigrated mNotes = q.toObject(MonthNotesMigrated.class);

                                            // Documents missing masterId or notes are left out but
                                            // still counted as reads.
                                            if (mNotes.getMasterId() != null && mNotes.getNotes() != null) {
                                                loadNotesMigrated.add(mNotes);
                                            }

                                            reads++;
                                        }

                                        // Every requested master gets a SaloonMasterNotes entry,
                                        // even with no matching documents (an empty notes list).
                                        // This raises the notes count to the master count, so the
                                        // same masters are not queried again. masterName stays ""
                                        // when the id is not among the masters.
                                        for (int i = 0; i < loadNotesMasterIdsList.size(); i++) {

                                            String masterName = "";

                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(loadNotesMasterIdsList.get(i))) {
                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                }
                                            }

                                            List<MonthNotesMigrated> masterNotes = new ArrayList<>();

                                            for (int j = 0; j < loadNotesMigrated.size(); j++) {
                                                if (loadNotesMigrated.get(j).getMasterId().equals(loadNotesMasterIdsList.get(i))) {
                                                    masterNotes.add(loadNotesMigrated.get(j));
                                                }
                                            }

                                            saloonMasterNotesList.add(new SaloonMasterNotes(loadNotesMasterIdsList.get(i), masterName, masterNotes));
                                        }

                                        // Appends the new entries to the list from the model and
                                        // sets it back. The model is then published through
                                        // sharedSaloonMastersEntity, so later openings reuse it
                                        // instead of querying.
                                        List<SaloonMasterNotes> saloonMastersNotes = mSaloonMastersEntityModel.getMonthNotes();

                                        saloonMastersNotes.addAll(saloonMasterNotesList);

                                        mSaloonMastersEntityModel.setMonthNotes(saloonMastersNotes);

                                        sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                        // Total for this load is 1 plus one per document,
                                        // including documents skipped for missing fields. For
                                        // example, 3 documents gives lastReads = 4.
                                        int lastReads = NoteClientDialogFragment.this.reads + reads;

                                        NoteClientDialogFragment.this.reads = lastReads;

                                        int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                                        // The stored value is a running total: every completed
                                        // load adds its lastReads to the value already under this
                                        // key, starting from 0 when the key is absent.
                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statReads + lastReads).apply();

                                        // With notes now cached, the history is built at once only
                                        // if services and photos also meet the master count.
                                        // Otherwise a second query fetches them before anything is
                                        // shown.
                                        if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()
                                                && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                                            List<SaloonAppointment> saloonAppointments = MigratedHelper
                                                    .getSaloonAppointmentsHistory(
                                                            clientId,
                                                            mMasterModel.getId(),
                                                            mSaloonMastersEntityModel.getMonthNotes(),
                                                            mSaloonMastersEntityModel.getServices(),
                                                            mSaloonMastersEntityModel.getPhotos()
                                                    );

                                            saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                @Override
                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                }
                                            });

                                            if (saloonAppointments.size() == 0) {
                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                recyclerViewAppointments.setVisibility(View.GONE);
                                            } else {
                                                textViewNoAppointments.setVisibility(View.GONE);
                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                            }

                                            saloonAppointmentAdapter.setAppointments(saloonAppointments);

                                        } else {

                                            // The id list is built only from masters with no
                                            // services entry; photos are requested for the same
                                            // ids. A master that has services cached but no photos
                                            // is not included.
                                            List<String> loadServicesPhotosMasterIdsList = new ArrayList<>();

                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                boolean servicesIsEmpty = true;

                                                for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId()
                                                            .equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                                        servicesIsEmpty = false;
                                                    }
                                                }

                                                if (servicesIsEmpty) {
                                                    loadServicesPhotosMasterIdsList.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                }
                                            }

                                            List<String> typesList = new ArrayList<>();

                                            typesList.add("services");
                                            typesList.add("photos");

                                            // Resets the field to 1 rather than adding to it,
                                            // because the notes reads were already written to the
                                            // stored total above. For example, notes returned 3
                                            // documents and 4 was stored; this query returns 5
                                            // documents, so 1 + 5 = 6 is added next, not 4 + 6.
                                            NoteClientDialogFragment.this.reads = 1;

                                            firebaseFirestore.collectionGroup("database")
                                                    .whereIn("masterId", loadServicesPhotosMasterIdsList)
                                                    .whereIn("type", typesList).get()
                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onComplete(Task<QuerySnapshot> task) {
                                                            if (task.isSuccessful()) {

                                                                if (!task.getResult().isEmpty()) {

                                                                    List<SaloonMasterServices> saloonMasterServicesList = new ArrayList<>();

                                                                    List<SaloonMasterPhotos> saloonMasterPhotosList = new ArrayList<>();

                                                                    int reads = 0;

                                                                    for (QueryDocumentSnapshot q : task.getResult()) {

                                                                        // The type field is read before mapping so each
                                                                        // document goes to the matching model. Documents
                                                                        // with no type or another type are skipped but still
                                                                        // counted.
                                                                        String type = q.getString("type");

                                                                        if (type != null) {
                                                                            if (type.equals("services")) {
                                                                                ServicesMigrated servicesMigrated = q.toObject(ServicesMigrated.class);

                                                                                if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null
                                                                                        && servicesMigrated.getSelectedServices() != null) {

                                                                                    String masterName = "";

                                                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId()
                                                                                                .equals(servicesMigrated.getMasterId())) {
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                                        }
                                                                                    }

                                                                                    // Unlike notes, only masters whose documents came
                                                                                    // back get services or photos entries. A master with
                                                                                    // no documents gets none, so the size checks stay
                                                                                    // unmet and the next opening queries again.
                                                                                    saloonMasterServicesList.add(
                                                                                            new SaloonMasterServices(
                                                                                                    servicesMigrated.getMasterId(),
                                                                                                    masterName,
                                                                                                    servicesMigrated.getServices(),
                                                                                                    servicesMigrated.getSelectedServices()
                                                                                            )
                                                                                    );
                                                                                }
                                                                            } else if (type.equals("photos")) {
                                                                                PhotosMigrated photosMigrated = q.toObject(PhotosMigrated.class);

                                                                                if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                    String masterName = "";

                                                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId()
                                                                                                .equals(photosMigrated.getMasterId())) {
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                                        }
                                                                                    }

                                                                                    saloonMasterPhotosList.add(
                                                                                            new SaloonMasterPhotos(
                                                                                                    photosMigrated.getMasterId(),
                                                                                                    masterName,
                                                                                                    photosMigrated.getPhotos()
                                                                                            )
                                                                                    );
                                                                                }
                                                                            }
                                                                        }

                                                                        reads++;
                                                                    }

                                                                    // Services and photos are appended and published the
                                                                    // same way as notes, so both lists grow only by the
                                                                    // masters just loaded.
                                                                    List<SaloonMasterServices> saloonMasterServices = mSaloonMastersEntityModel.getServices();

                                                                    saloonMasterServices.addAll(saloonMasterServicesList);

                                                                    mSaloonMastersEntityModel.setServices(saloonMasterServices);

                                                                    List<SaloonMasterPhotos> saloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();

                                                                    saloonMasterPhotos.addAll(saloonMasterPhotosList);

                                                                    mSaloonMastersEntityModel.setPhotos(saloonMasterPhotos);

                                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                    int lastReads = NoteClientDialogFragment.this.reads + reads;

                                                                    NoteClientDialogFragment.this.reads = lastReads;

                                                                    int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statReads + lastReads).apply();

                                                                    // After this second load the history is built
                                                                    // unconditionally, whether or not the size checks
                                                                    // would now pass.
                                                                    List<SaloonAppointment> saloonAppointments = MigratedHelper
                                                                            .getSaloonAppointmentsHistory(
                                                                                    clientId,
                                                                                    mMasterModel.getId(),
                                                                                    mSaloonMastersEntityModel.getMonthNotes(),
                                                                                    mSaloonMastersEntityModel.getServices(),
                                                                                    mSaloonMastersEntityModel.getPhotos()
                                                                            );

                                                                    saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                                        @Override
                                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                                        }
                                                                    });

                                                                    if (saloonAppointments.size() == 0) {
                                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                                    } else {
                                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                    }

                                                                    saloonAppointmentAdapter.setAppointments(saloonAppointments);
                                                                } else {
                                                                    // On a successful but empty result the exception is
                                                                    // null, so only the toast is shown.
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
                // Every master already has notes here, so only services and photos can be short.
                // If they meet the master count, the history is built straight from the cache
                // without any query.
                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size()
                        && mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                    List<SaloonAppointment> saloonAppointments = MigratedHelper
                            .getSaloonAppointmentsHistory(
                                    clientId,
                                    mMasterModel.getId(),
                                    mSaloonMastersEntityModel.getMonthNotes(),
                                    mSaloonMastersEntityModel.getServices(),
                                    mSaloonMastersEntityModel.getPhotos()
                            );

                    saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                        }
                    });

                    if (saloonAppointments.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                    } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                    }

                    saloonAppointmentAdapter.setAppointments(saloonAppointments);

                } else {
                    List<String> loadServicesPhotosMasterIdsList = new ArrayList<>();

                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        boolean servicesIsEmpty = true;

                        for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId()
                                    .equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                servicesIsEmpty = false;
                            }
                        }

                        if (servicesIsEmpty) {
                            loadServicesPhotosMasterIdsList.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                        }
                    }

                    List<String> typesList = new ArrayList<>();

                    typesList.add("services");
                    typesList.add("photos");

                    // Starts this query's count at 1. This path makes no notes query, so only this
                    // query is added to the stored total.
                    NoteClientDialogFragment.this.reads = 1;

                    firebaseFirestore.collectionGroup("database")
                            .whereIn("masterId", loadServicesPhotosMasterIdsList)
                            .whereIn("type", typesList).get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {

                                        if (!task.getResult().isEmpty()) {

                                            List<SaloonMasterServices> saloonMasterServicesList = new ArrayList<>();

                                            List<SaloonMasterPhotos> saloonMasterPhotosList = new ArrayList<>();

                                            // Counts only this query's documents; the field was
                                            // set to 1 just before the query.
                                            int reads = 0;

                                            for (QueryDocumentSnapshot q : task.getResult()) {

                                                String type = q.getString("type");

                                                if (type != null) {
                                                    if (type.equals("services")) {
                                                        ServicesMigrated servicesMigrated = q.toObject(ServicesMigrated.class);

                                                        if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null
                                                                && servicesMigrated.getSelectedServices() != null) {

                                                            String masterName = "";

                                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId()
                                                                        .equals(servicesMigrated.getMasterId())) {
                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                }
                                                            }

                                                            saloonMasterServicesList.add(
                                                                    new SaloonMasterServices(
                                                                            servicesMigrated.getMasterId(),
                                                                            masterName,
                                                                            servicesMigrated.getServices(),
                                                                            servicesMigrated.getSelectedServices()
                                                                    )
                                                            );
                                                        }
                                                    } else if (type.equals("photos")) {
                                                        PhotosMigrated photosMigrated = q.toObject(PhotosMigrated.class);

                                                        if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                            String masterName = "";

                                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId()
                                                                        .equals(photosMigrated.getMasterId())) {
                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                }
                                                            }

                                                            saloonMasterPhotosList.add(
                                                                    new SaloonMasterPhotos(
                                                                            photosMigrated.getMasterId(),
                                                                            masterName,
                                                                            photosMigrated.getPhotos()
                                                                    )
                                                            );
                                                        }
                                                    }
                                                }

                                                reads++;
                                            }

                                            List<SaloonMasterServices> saloonMasterServices = mSaloonMastersEntityModel.getServices();

                                            saloonMasterServices.addAll(saloonMasterServicesList);

                                            mSaloonMastersEntityModel.setServices(saloonMasterServices);

                                            List<SaloonMasterPhotos> saloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();

                                            saloonMasterPhotos.addAll(saloonMasterPhotosList);

                                            mSaloonMastersEntityModel.setPhotos(saloonMasterPhotos);

                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                            int lastReads = NoteClientDialogFragment.this.reads + reads;

                                            NoteClientDialogFragment.this.reads = lastReads;

                                            int statReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);

                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statReads + lastReads).apply();

                                            List<SaloonAppointment> saloonAppointments = MigratedHelper
                                                    .getSaloonAppointmentsHistory(
                                                            clientId,
                                                            mMasterModel.getId(),
                                                            mSaloonMastersEntityModel.getMonthNotes(),
                                                            mSaloonMastersEntityModel.getServices(),
                                                            mSaloonMastersEntityModel.getPhotos()
                                                    );

                                            saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                @Override
                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                }
                                            });

                                            if (saloonAppointments.size() == 0) {
                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                recyclerViewAppointments.setVisibility(View.GONE);
                                            } else {
                                                textViewNoAppointments.setVisibility(View.GONE);
                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                            }

                                            saloonAppointmentAdapter.setAppointments(saloonAppointments);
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

        // The dialog is built and shown right away, even while a Firestore load is still pending.
        // The callbacks later fill in the placeholder and list views of this already shown dialog.
        builder.setView(view);

        alertDialogAppointmentsMiniSaloon = builder.create();

        // Transparent window background so only the inflated layout's own background shows.
        // requireNonNull throws if the created dialog has no window.
        Objects.requireNonNull(alertDialogAppointmentsMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogAppointmentsMiniSaloon.show();

        saloonAppointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onCommentClick(String comment) {
                // A single timeButtonClick is shared by the comment, photo and OK handlers. Any
                // tap within 200 ms of an accepted tap on any of them is ignored. elapsedRealtime
                // is monotonic, so wall-clock changes do not affect this.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                // A new comment dialog is created on every accepted tap and replaces the reference
                // in alertDialogCommentSaloon.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                View view = getLayoutInflater()
                        .inflate(R.layout.dialog_comment, null);

                TextView textViewComment = view.findViewById(R.id.textViewComment);

                textViewComment.setText(comment);

                builder.setView(view);

                alertDialogCommentSaloon = builder.create();

                Objects.requireNonNull(alertDialogCommentSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

                alertDialogCommentSaloon.show();
            }
        });

        saloonAppointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoClick(List<Photo> photos) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                // Passes 0 and the whole photo list of the tapped appointment.
                startAlertPhoto(0, photos);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                    return;
                }

                timeButtonClick = SystemClock.elapsedRealtime();

                // Only the history dialog is dismissed; any comment dialog opened from it is a
                // separate AlertDialog.
                alertDialogAppointmentsMiniSaloon.dismiss();
            }
        });
    }

}

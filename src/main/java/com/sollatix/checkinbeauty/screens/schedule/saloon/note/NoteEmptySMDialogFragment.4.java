package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.annotation.SuppressLint;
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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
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
import com.sollatix.checkinbeauty.models.SaloonClient;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonAppointmentAdapter;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog fragment. The shown part opens a client card and the client's appointment history, built
 * from the cached per-master notes, services and photos. Masters not in the cache are loaded from
 * Firestore and then added to it.
 */
public class NoteEmptySMDialogFragment extends DialogFragment {
    private SharedPreferences sharedPreferencesMaster;
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;

    /**
     * Passed to SaloonAppointmentAdapter for the history list.
     */
    private String currency = "USD";
    private Context context;
    /**
     * One timestamp is shared by every button here. A tap within 200–250 ms of any other tracked
     * tap is ignored, even on a different button or dialog.
     */
    private long timeButtonClick = 0;

    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private ImageFilterView imageFilterViewClientPhoto, imageFilterViewClientOnline;
    private TextView textViewClientGroup, textViewClientName, textViewClientComment, textViewMasterName;
    private AppCompatButton appCompatButtonOk;

    private List<Service> services = new ArrayList<>();

    private AlertDialog alertDialogClientMini, alertDialogComment, alertDialogAppointmentsMini;

    /**
     * Firestore document reads for the current load. After each load it is added to
     * "sp_master_last_stat_reads" in sharedPreferencesMaster.
     */
    private int reads = 0;

    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    /**
     * mSaloonMastersModel lists the masters. mSaloonMastersEntityModel caches notes, services and
     * photos per master, and sharedSaloonMastersEntity stores it.
     */
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;

    /**
     * Shows the client card for clientId under firestoreMasterId. An empty firestoreClientId means
     * the client has no online account, so only the personal thumbnail is used.
     */
    private void startAlertDialogClientMiniSaloon(int clientId, String firestoreMasterId, String firestoreClientId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        @SuppressLint("InflateParams")
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_client_mini_saloon, null);
        ConstraintLayout constraintLayoutClientPhotoBackground = dialogView.findViewById(R.id.constraintLayoutClientPhotoBackground);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = dialogView.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = dialogView.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = dialogView.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = dialogView.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = dialogView.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = dialogView.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = dialogView.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = dialogView.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = dialogView.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = dialogView.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = dialogView.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = dialogView.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = dialogView.findViewById(R.id.textViewClientComment);
        TextView textViewMasterName = dialogView.findViewById(R.id.textViewMasterName);
        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        // The client must be in the cached clients, because the result is used without a null
        // check. Name, comment and the contact fields must be non-null.
        SaloonClient saloonClient = MigratedHelper.getSaloonClient(clientId, firestoreMasterId, mSaloonMastersEntityModel.getClients());

        textViewClientName.setText(saloonClient.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(saloonClient.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(saloonClient.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(saloonClient.getClientGroup().getColor())));

        // An empty comment hides the comment row entirely.
        if (saloonClient.getComment().length() > 0) {
            textViewClientComment.setText(saloonClient.getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else textViewClientComment.setVisibility(View.GONE);
        textViewMasterName.setText(saloonClient.getMasterName());

        // Online client: prefer the client's own thumbnail, fall back to the personal one
        if (firestoreClientId.length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            firebaseFirestore.collection("clients")
                    .document(firestoreClientId).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            // A missing document and a null mapping each show their own toast. No
                            // thumbnail is loaded in either case.
                            if (documentSnapshot.exists()) {
                                FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);

                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");

                                    String thumbnailToken = firestoreClient.getThumbnailToken();
                                    if (thumbnailToken.length() > 0) {
                                        // Firebase Storage download URL. The object path
                                        // "client-thumbnail/<id>" has its slash encoded as %2F,
                                        // and alt=media returns the file itself.
                                        String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/client-thumbnail%2F" +
                                                firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                        Picasso.get().load(url).into(imageFilterViewClientPhoto);
                                     } else if (saloonClient.getThumbnailPath().length() > 0) {
                                        String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/personal-client-thumbnail%2F" +
                                                saloonClient.getThumbnailPath();
                                        Picasso.get().load(url).into(imageFilterViewClientPhoto);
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
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                            Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            if (saloonClient.getThumbnailPath().length() > 0) {
                String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/personal-client-thumbnail%2F" +
                        saloonClient.getThumbnailPath();
                Picasso.get().load(url).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Dim contact buttons that have no data behind them
        if (saloonClient.getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewViber.setAlpha(0.2f);
            // Without a phone number, Telegram stays active only if a Telegram handle exists,
            // because startTelegram receives both.
            if (saloonClient.getTelegram().length() == 0) imageFilterViewTelegram.setAlpha(0.2f);
            else imageFilterViewTelegram.setAlpha(1.0f);
         } else {
            imageFilterViewPhone.setAlpha(1.0f);
            imageFilterViewSMS.setAlpha(1.0f);
            imageFilterViewWhatsApp.setAlpha(1.0f);
            imageFilterViewViber.setAlpha(1.0f);
            imageFilterViewTelegram.setAlpha(1.0f);
        }
        if (saloonClient.getFacebook().length() == 0) imageFilterViewFacebook.setAlpha(0.2f);
        else imageFilterViewFacebook.setAlpha(1.0f);
        if (saloonClient.getInstagram().length() == 0) imageFilterViewInstagram.setAlpha(0.2f);
        else imageFilterViewInstagram.setAlpha(1.0f);

        alertDialogBuilder.setView(dialogView);
        alertDialogClientMini = alertDialogBuilder.create();
        // Transparent window background, so only the layout's own background is drawn.
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogClientMini.show();

        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a second tap within 250 ms, so one tap opens a single history dialog.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                @SuppressLint("InflateParams")
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);
                TextView textViewNoAppointments = dialogView.findViewById(R.id.textViewNoAppointments);
                RecyclerView recyclerViewAppointments = dialogView.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton appCompatButtonOkAppointments = dialogView.findViewById(R.id.appCompatButtonOk);

                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context,
                        LinearLayoutManager.VERTICAL,
                        false));
                final SaloonAppointmentAdapter saloonAppointmentAdapter = new SaloonAppointmentAdapter(currency);
                recyclerViewAppointments.setAdapter(saloonAppointmentAdapter);

                // Everything cached for all masters: build the history right away
                if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                    List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, firestoreMasterId,
                            mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                    saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                            // o2 comes before o1, so the list is newest first. Long.compare avoids
                            // the overflow a subtraction of timestamps could hit.
                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                        }
                    });

                    // An empty history shows the placeholder text in place of the list.
                    if (saloonAppointments.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                     } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                     }
                    saloonAppointmentAdapter.setAppointments(saloonAppointments);

                 } else {
                    // Masters whose notes are not cached yet
                    List<String> masterIds = new ArrayList<>();
                    // Collects masters that have no entry in the cached notes, matched by master
                    // id.
                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        boolean exists = false;
                        for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) exists = true;
                        }
                        if (!exists) masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                    }

                    if (masterIds.size() > 0) {
                        // The field is reset for this load and counts 1 for the query itself.
                        // Earlier loads were already added to the stored total.
                        reads = 1;
                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", masterIds).get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // An empty result takes the error path and caches
                                            // nothing, so the same masters are queried again on
                                            // the next tap.
                                            if (!task.getResult().isEmpty()) {

                                                List<SaloonMasterNotes> newMasterNotes = new ArrayList<>();

                                                List<MonthNotesMigrated> getMonthNotes = new ArrayList<>();
                                                int newReads = 0;
                                                for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                                    MonthNotesMigrated monthNotes = queryDocumentSnapshot.toObject(MonthNotesMigrated.class);
                                                    // Documents missing masterId or notes are dropped
                                                    // but still counted in newReads.
                                                    if (monthNotes.getMasterId() != null &&
                                                            monthNotes.getNotes() != null)
                                                        getMonthNotes.add(monthNotes);

                                                    newReads++;
                                                }

                                                // Every requested master gets an entry, even one
                                                // with no notes documents, so the size check counts
                                                // it as cached next time. A master with no match
                                                // keeps the name "".
                                                for (int i = 0; i < masterIds.size(); i++) {
                                                    String name = "";
                                                    // Looks up the display name. The last match wins,
                                                    // and "" is kept if the id is not among the masters.
                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIds.get(i)))
                                                            name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                     }
                                                    List<MonthNotesMigrated> monthNotes = new ArrayList<>();
                                                    for (int j = 0; j < getMonthNotes.size(); j++) {
                                                        if (getMonthNotes.get(j).getMasterId().equals(masterIds.get(i))) {
                                                            monthNotes.add(getMonthNotes.get(j));
                                                        }
                                                    }
                                                    newMasterNotes.add(new SaloonMasterNotes(masterIds.get(i), name, monthNotes));
                                                }
                                                // New entries are appended to the cached notes and
                                                // the model is saved back through
                                                // sharedSaloonMastersEntity.
                                                List<SaloonMasterNotes> masterNotes = mSaloonMastersEntityModel.getMonthNotes();
                                                masterNotes.addAll(newMasterNotes);
                                                mSaloonMastersEntityModel.setMonthNotes(masterNotes);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                // Adds this load's reads to the stored running
                                                // total. For example, 1 + 5 documents = 6 added to a
                                                // stored 120 gives 126.
                                                reads += newReads;
                                                int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().
                                                        putInt("sp_master_last_stat_reads", reads + lastStatReads).
                                                        apply();

                                                // Notes are cached now. Services and photos decide
                                                // whether the history can be built at once or needs
                                                // a second query.
                                                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                                                    List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, firestoreMasterId,
                                                            mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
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
                                                    // Masters whose services are not cached yet
                                                    List<String> masterIds = new ArrayList<>();
                                                    // Collects masters that have no entry in the cached
                                                    // services, matched by master id.
                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                        boolean exists = false;
                                                        for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId()))
                                                                exists = true;
                                                         }
                                                        if (!exists) masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                     }
                                                    // One query fetches both services and photos
                                                    // documents for the masters. They are told apart by
                                                    // their type field.
                                                    List<String> types = new ArrayList<>();
                                                    types.add("services");
                                                    types.add("photos");

                                                    // The counter is restarted at 1 for this query. The
                                                    // notes reads were already added to the stored
                                                    // total.
                                                    reads = 1;
                                                    firebaseFirestore.collectionGroup("database")
                                                            .whereIn("masterId", masterIds)
                                                            .whereIn("type", types).get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            List<SaloonMasterServices> newMasterServices = new ArrayList<>();
                                                                            List<SaloonMasterPhotos> newMasterPhotos = new ArrayList<>();

                                                                            int newReads = 0;
                                                                            for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                                                                String type = queryDocumentSnapshot.getString("type");
                                                                                // Documents without a type field are skipped but
                                                                                // still counted in newReads.
                                                                                if (type != null) {
                                                                                    if (type.equals("services")) {
                                                                                        ServicesMigrated servicesMigrated = queryDocumentSnapshot.toObject(ServicesMigrated.class);

                                                                                        // Services documents need masterId, services and
                                                                                        // selectedServices. Otherwise they are skipped.
                                                                                        if (servicesMigrated.getMasterId() != null &&
                                                                                                servicesMigrated.getServices() != null &&
                                                                                                servicesMigrated.getSelectedServices() != null) {
                                                                                            // Looks up the display name. The last match wins,
                                                                                            // and "" is kept if the id is not among the masters.
                                                                                            String name = "";
                                                                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(servicesMigrated.getMasterId()))
                                                                                                    name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                                             }
                                                                                            newMasterServices.add(new SaloonMasterServices(servicesMigrated.getMasterId(), name, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                                                         }
                                                                                     } else if (type.equals("photos")) {
                                                                                        PhotosMigrated photosMigrated = queryDocumentSnapshot.toObject(PhotosMigrated.class);

                                                                                        // Photos documents need masterId and photos.
                                                                                        // Otherwise they are skipped.
                                                                                        if (photosMigrated.getMasterId() != null &&
                                                                                                photosMigrated.getPhotos() != null) {
                                                                                            String name = "";
                                                                                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(photosMigrated.getMasterId()))
                                                                                                    name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                                             }
                                                                                            newMasterPhotos.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), name, photosMigrated.getPhotos()));
                                                                                         }
                                                                                     }
                                                                                 }
                                                                                newReads++;
                                                                             }

                                                                            // Only masters that returned a valid services or
                                                                            // photos document are appended. A master with
                                                                            // neither stays uncached and is requested again on
                                                                            // the next tap.
                                                                            List<SaloonMasterServices> services = mSaloonMastersEntityModel.getServices();
                                                                            services.addAll(newMasterServices);
                                                                            mSaloonMastersEntityModel.setServices(services);
                                                                            // Photos are appended the same way and the whole
                                                                            // model is saved once, after both lists are updated.
                                                                            List<SaloonMasterPhotos> photos = mSaloonMastersEntityModel.getPhotos();
                                                                            photos.addAll(newMasterPhotos);
                                                                            mSaloonMastersEntityModel.setPhotos(photos);
                                                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                            reads += newReads;
                                                                            // This local reads shadows the field and holds the
                                                                            // stored total, so the field is reached through
                                                                            // NoteEmptySMDialogFragment.this.reads. For example,
                                                                            // a field value of 1 + 6 documents = 7 and a stored
                                                                            // total of 120 write 127.
                                                                            int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                            sharedPreferencesMaster.edit().
                                                                                    putInt("sp_master_last_stat_reads", NoteEmptySMDialogFragment.this.reads + reads).
                                                                                    apply();

                                                                            // The history is rebuilt from the whole cache, not
                                                                            // only from the documents just loaded.
                                                                            List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, firestoreMasterId,
                                                                                    mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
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
                                                                            // A successful query with no documents caches
                                                                            // nothing and is reported with the same toast as a
                                                                            // failure.
                                                                            if (task.getException() != null)
                                                                                Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                                         }
                                                                     } else {
                                                                        if (task.getException() != null)
                                                                            Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                                     }
                                                                 }
                                                             });
                                                 }
                                             } else {
                                                // A successful query with no documents caches
                                                // nothing and is reported with the same toast as a
                                                // failure.
                                                if (task.getException() != null)
                                                    Log.d("FS", "load notes error: " + task.getException().getMessage());
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                             }
                                         } else {
                                            if (task.getException() != null)
                                                Log.d("FS", "load notes error: " + task.getException().getMessage());
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                         }
                                     }
                                 });
                     } else if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                            mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {

                        List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, firestoreMasterId,
                                mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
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
                        // Masters whose services are not cached yet
                        masterIds.clear();
                        // Collects masters that have no entry in the cached services, matched by
                        // master id.
                        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                            boolean exists = false;
                            for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId()))
                                    exists = true;
                             }
                            if (!exists) masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                         }
                        List<String> types = new ArrayList<>();
                        types.add("services");
                        types.add("photos");

                        reads += 1;
                        firebaseFirestore.collectionGroup("database")
                                .whereIn("masterId", masterIds)
                                .whereIn("type", types).get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            if (!task.getResult().isEmpty()) {
                                                List<SaloonMasterServices> newMasterServices = new ArrayList<>();
                                                List<SaloonMasterPhotos> newMasterPhotos = new ArrayList<>();

                                                int newReads = 0;
                                                for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                                    String type = queryDocumentSnapshot.getString("type");
                                                    if (type != null) {
                                                        if (type.equals("services")) {
                                                            ServicesMigrated servicesMigrated = queryDocumentSnapshot.toObject(ServicesMigrated.class);

                                                            // Services documents need masterId, services and
                                                            // selectedServices. Otherwise they are skipped.
                                                            if (servicesMigrated.getMasterId() != null &&
                                                                    servicesMigrated.getServices() != null &&
                                                                    servicesMigrated.getSelectedServices() != null) {
                                                                // Looks up the display name. The last match wins,
                                                                // and "" is kept if the id is not among the masters.
                                                                String name = "";
                                                                for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(servicesMigrated.getMasterId()))
                                                                        name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                }
                                                                newMasterServices.add(new SaloonMasterServices(servicesMigrated.getMasterId(), name, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                             }
                                                         } else if (type.equals("photos")) {
                                                            PhotosMigrated photosMigrated = queryDocumentSnapshot.toObject(PhotosMigrated.class);

                                                            // Photos documents need masterId and photos.
                                                            // Otherwise they are skipped.
                                                            if (photosMigrated.getMasterId() != null &&
                                                                    photosMigrated.getPhotos() != null) {
                                                                String name = "";
                                                                for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(photosMigrated.getMasterId()))
                                                                        name = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                                }
                                                                newMasterPhotos.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), name, photosMigrated.getPhotos()));
                                                            }
                                                         }
                                                     }
                                                    newReads++;
                                                 }

                                                // Only masters that returned a valid services or
                                                // photos document are appended. A master with
                                                // neither stays uncached and is requested again on
                                                // the next tap.
                                                List<SaloonMasterServices> services = mSaloonMastersEntityModel.getServices();
                                                services.addAll(newMasterServices);
                                                mSaloonMastersEntityModel.setServices(services);
                                                List<SaloonMasterPhotos> photos = mSaloonMastersEntityModel.getPhotos();
                                                photos.addAll(newMasterPhotos);
                                                mSaloonMastersEntityModel.setPhotos(photos);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                reads += newReads;
                                                // This local reads shadows the field and holds the
                                                // stored total, so the field is reached through
                                                // NoteEmptySMDialogFragment.this.reads. For example,
                                                // a field value of 3 and a stored total of 40 write
                                                // 43.
                                                int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().
                                                        putInt("sp_master_last_stat_reads", NoteEmptySMDialogFragment.this.reads + reads).
                                                        apply();

                                                // The history is rebuilt from the whole cache, not
                                                // only from the documents just loaded.
                                                List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(clientId, firestoreMasterId,
                                                        mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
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
                                                if (task.getException() != null)
                                                    Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                             }
                                         } else {
                                            if (task.getException() != null)
                                                Log.d("FS", "load services photos error: " + task.getException().getMessage());
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                         }
                                     }
                                 });
                     }
                }

                // The dialog is shown at once. When data has to be loaded, the adapter is filled
                // later from the query callbacks.
                alertDialogBuilder.setView(dialogView);
                alertDialogAppointmentsMini = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMini.show();

                // Listeners are attached after show. They share the debounce timestamp with the
                // client card buttons.
                saloonAppointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentClick(String comment) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        @SuppressLint("InflateParams")
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                        TextView textViewCommentAppointment = dialogView.findViewById(R.id.textViewComment);
                        textViewCommentAppointment.setText(comment);

                        alertDialogBuilder.setView(dialogView);
                        alertDialogComment = alertDialogBuilder.create();
                        Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogComment.show();
                    }
                });
                saloonAppointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoClick(List<Photo> photos) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        startAlertPhoto(0, photos);
                    }
                });
                appCompatButtonOkAppointments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        alertDialogAppointmentsMini.dismiss();
                    }
                });
            }
        });

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.phoneCall(saloonClient.getPhoneNumber(), context);
             }
        });
        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(saloonClient.getPhoneNumber(), context);
             }
        });
        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Reads the WhatsApp template flag on every tap, so a change applies without
                // reopening the card. It defaults to false.
                boolean templateVersion = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(saloonClient.getPhoneNumber(), context, templateVersion);
             }
        });
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startViber(saloonClient.getPhoneNumber(), "", context);
             }
        });
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startTelegram(saloonClient.getPhoneNumber(), saloonClient.getTelegram(), "", context);
             }
        });
        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(saloonClient.getFacebook(), "", context);
             }
        });
        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(saloonClient.getInstagram(), "", context);
             }
        });
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Dismissing the card does not close a history or comment dialog opened from it.
                alertDialogClientMini.dismiss();
             }
        });
     }
}

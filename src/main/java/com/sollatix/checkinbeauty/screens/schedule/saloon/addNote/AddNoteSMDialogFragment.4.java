package com.sollatix.checkinbeauty.screens.schedule.saloon.addNote;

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

public class AddNoteSMDialogFragment extends DialogFragment {
    private AlertDialog alertDialogAppointmentsMini;
    private AlertDialog alertDialogClientMini;
    private AlertDialog alertDialogComment;
    private AppCompatButton appCompatButtonOk;
    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private Context context;
    private FirebaseFirestore firebaseFirestore;
    private ImageFilterView imageFilterViewClientOnline;
    private ImageFilterView imageFilterViewClientPhoto;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SaloonMastersModel mSaloonMastersModel;
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private TextView textViewClientComment;
    private TextView textViewClientGroup;
    private TextView textViewClientName;
    private TextView textViewMasterName;
    /**
     * One timestamp is shared by every click handler in this dialog and its child dialogs. A tap
     * within 250 ms, or 200 ms for some buttons, of any earlier accepted tap is dropped, even if
     * it was on a different control.
     */
    private long timeButtonClick = 0;
    /**
     * This counts Firestore document reads for the current query. Each query resets it before the
     * result is added to the stored statistic.
     */
    private int reads = 0;
    /**
     * This is the currency passed to the appointment adapter when the history list is created.
     */
    private String currency = "USD";
    private List<Service> services = new ArrayList<>();

    /**
     * Shows the compact client card for the client identified by clientId within
     * masterFirestoreId's clients, taken from the cached model. An empty globalId means the client
     * has no online profile. A non-empty globalId loads the thumbnail from that profile.
     */
    private void startAlertDialogClientMiniSaloon(int clientId, String masterFirestoreId, String globalId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewClient = getLayoutInflater()
                .inflate(R.layout.dialog_client_mini_saloon, null);
        // These locals shadow the fields of the same names. Only the views of this inflated layout
        // are used, and the fields are left unchanged.
        ConstraintLayout constraintLayoutClientPhotoBackground = (ConstraintLayout) viewClient.findViewById(R.id.constraintLayoutClientPhotoBackground);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = (LinearLayoutCompat) viewClient.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = (ImageFilterView) viewClient.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = (TextView) viewClient.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = (TextView) viewClient.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = (TextView) viewClient.findViewById(R.id.textViewClientComment);
        TextView textViewMasterName = (TextView) viewClient.findViewById(R.id.textViewMasterName);
        AppCompatButton appCompatButtonOk = (AppCompatButton) viewClient.findViewById(R.id.appCompatButtonOk);

        SaloonClient saloonClient = MigratedHelper.getSaloonClient(clientId, masterFirestoreId, mSaloonMastersEntityModel.getClients());
        textViewClientName.setText(saloonClient.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(saloonClient.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(saloonClient.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(saloonClient.getClientGroup().getColor())));
        // getComment() must not return null here, because its length is read directly. An empty
        // comment hides the comment line entirely.
        if (saloonClient.getComment().length() > 0) {
            textViewClientComment.setText(saloonClient.getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }
        textViewMasterName.setText(saloonClient.getMasterName());

        // An online client has a global profile whose thumbnail takes precedence
        if (globalId.length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            // A failure or a missing profile only shows a toast. The photo view then keeps its
            // layout default, and there is no fallback to the personal thumbnail in that case.
            firebaseFirestore.collection("clients")
                    .document(globalId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()) {
                                FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");
                                    String thumbnailToken = firestoreClient.getThumbnailToken();
                                    // The thumbnail token from the online profile takes
                                    // precedence. If it is empty, the salon's personal thumbnail
                                    // path is used. If both are empty, no image is loaded.
                                    if (thumbnailToken.length() > 0) {
                                        // The "%2F" is an encoded slash, so the storage object
                                        // path is the folder plus "/" plus the profile id. The
                                        // token query parameter grants access to that object.
                                        String imageUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                        Picasso.get()
                                                .load(imageUrl)
                                                .into(imageFilterViewClientPhoto);
                                    } else if (saloonClient.getThumbnailPath().length() > 0) {
                                        Picasso.get()
                                                .load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath())
                                                .into(imageFilterViewClientPhoto);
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
        } else {
            // A client without an online profile can only have the personal thumbnail, and the
            // online badge stays hidden.
            if (saloonClient.getThumbnailPath().length() > 0) {
                Picasso.get()
                        .load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath())
                        .into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Alpha 0.2 only dims an icon. The click listeners below are still attached, so a dimmed
        // icon still launches its action. Telegram stays fully visible without a phone number when
        // a Telegram username is present, because it can be reached by username.
        if (saloonClient.getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewViber.setAlpha(0.2f);
            if (saloonClient.getTelegram().length() == 0) {
                imageFilterViewTelegram.setAlpha(0.2f);
            } else {
                imageFilterViewTelegram.setAlpha(1f);
            }
        } else {
            imageFilterViewPhone.setAlpha(1f);
            imageFilterViewSMS.setAlpha(1f);
            imageFilterViewWhatsApp.setAlpha(1f);
            imageFilterViewViber.setAlpha(1f);
            // With a phone number, every phone-based channel is shown at full opacity, Telegram
            // included, whatever the username.
            imageFilterViewTelegram.setAlpha(1f);
        }

        if (saloonClient.getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1f);
        }

        if (saloonClient.getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1f);
        }

        builder.setView(viewClient);
        alertDialogClientMini = builder.create();
        // The window background is made transparent so only the inflated layout's own background
        // shows. requireNonNull throws if the dialog has no window, which would happen before
        // show().
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();

        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This debounce uses a 250 ms window, longer than the 200 ms used by the OK
                // buttons and the history list items.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                View view1 = getLayoutInflater()
                        .inflate(R.layout.dialog_appointments_mini_saloon, null);
                TextView textViewNoAppointments = (TextView) view1.findViewById(R.id.textViewNoAppointments);
                RecyclerView recyclerViewAppointments = (RecyclerView) view1.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton appCompatButtonOk = (AppCompatButton) view1.findViewById(R.id.appCompatButtonOk);

                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                // The adapter is attached before any data exists, so the asynchronous callbacks
                // below can fill it after the dialog is already on screen.
                SaloonAppointmentAdapter saloonAppointmentAdapter = new SaloonAppointmentAdapter(currency);
                recyclerViewAppointments.setAdapter(saloonAppointmentAdapter);

                // Notes, services and photos of every master must be cached before the history can be built
                if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                    List<SaloonAppointment> filteredSaloonAppointments =
                            MigratedHelper.getSaloonAppointmentsHistory(clientId, masterFirestoreId,
                                    mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(),
                                    mSaloonMastersEntityModel.getPhotos());
                    // The history is sorted newest first. Long.compare avoids the overflow that
                    // subtracting two long timestamps and casting to int could cause. For example,
                    // timestamps 200 and 100 sort as 200, then 100.
                    filteredSaloonAppointments.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                        }
                    });
                    // An empty history shows the placeholder text instead of an empty list.
                    if (filteredSaloonAppointments.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                    } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                    }
                    saloonAppointmentAdapter.setAppointments(filteredSaloonAppointments);
                } else {
                    // This collects the masters with no cached notes entry. The nested scan costs
                    // masters × cached entries, which is fine for a salon-sized staff list.
                    List<String> notesMastersIds = new ArrayList<>();

                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        boolean hasNotesForMaster = false;
                        for (int e = 0; e < mSaloonMastersEntityModel.getMonthNotes().size(); e++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(e).getMasterId())) {
                                hasNotesForMaster = true;
                            }
                        }
                        if (!hasNotesForMaster) {
                            notesMastersIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                        }
                    }

                    if (notesMastersIds.size() > 0) {
                        // reads starts at 1 for the query itself, and one more is added per
                        // returned document. The total is added to the stored statistic only when
                        // the result is non-empty. For example, 12 note documents store 1 + 12 =
                        // 13.
                        reads = 1;

                        // The notes of all uncached masters are read in one collection-group
                        // query. Firestore limits how many values a whereIn list may hold, and it
                        // rejects an empty list. The size check above keeps this list non-empty.
                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", notesMastersIds)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // An empty successful result is handled like a
                                            // failure: a toast is shown, nothing is cached, and
                                            // the adapter keeps its empty list. getException() is
                                            // null in that case, so only the toast appears.
                                            if (!task.getResult().isEmpty()) {
                                                List<SaloonMasterNotes> saloonMasterNotes = new ArrayList<>();
                                                List<MonthNotesMigrated> allFilteredNotes = new ArrayList<>();
                                                int notesReads = 0;

                                                for (QueryDocumentSnapshot queryDocumentSnapshots : task.getResult()) {
                                                    MonthNotesMigrated monthNotesMigrated = queryDocumentSnapshots.toObject(MonthNotesMigrated.class);
                                                    // Documents without masterId or notes are skipped
                                                    // but still counted as reads, because Firestore
                                                    // bills them either way.
                                                    if (monthNotesMigrated.getMasterId() != null && monthNotesMigrated.getNotes() != null) {
                                                        allFilteredNotes.add(monthNotesMigrated);
                                                    }
                                                    notesReads++;
                                                }

                                                // One SaloonMasterNotes entry is added for every
                                                // requested master, even when no note documents came
                                                // back for it. That entry lets the master count
                                                // toward the size check above on the next tap, so
                                                // the same master is not queried again. The master
                                                // name stays empty if the id is not in the master
                                                // list. If the id appears more than once, the last
                                                // match wins.
                                                for (int i = 0; i < notesMastersIds.size(); i++) {
                                                    String masterName = "";
                                                    for (int e = 0; e < mSaloonMastersModel.getSaloonMasters().size(); e++) {
                                                        if (mSaloonMastersModel.getSaloonMasters().get(e).getId().equals(notesMastersIds.get(i))) {
                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(e).getName();
                                                        }
                                                    }
                                                    List<MonthNotesMigrated> filteredNotes = new ArrayList<>();
                                                    for (int e = 0; e < allFilteredNotes.size(); e++) {
                                                        if (allFilteredNotes.get(e).getMasterId().equals(notesMastersIds.get(i))) {
                                                            filteredNotes.add(allFilteredNotes.get(e));
                                                        }
                                                    }
                                                    SaloonMasterNotes saloonMasterNote = new SaloonMasterNotes(notesMastersIds.get(i),
                                                            masterName, filteredNotes);
                                                    saloonMasterNotes.add(saloonMasterNote);
                                                }

                                                // The new entries are appended to the list the model
                                                // already returned, then set back. The cached list
                                                // grows in place, so it must stay mutable.
                                                List<SaloonMasterNotes> masterNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                                masterNotesList.addAll(saloonMasterNotes);
                                                mSaloonMastersEntityModel.setMonthNotes(masterNotesList);

                                                // The updated model is published to the shared
                                                // holder, so the cached notes outlive this dialog
                                                // for other users of that holder.
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                reads = reads + notesReads;

                                                // This is a running total across sessions, kept in
                                                // the master's preferences. A missing key starts
                                                // from 0. apply() writes it in the background, so
                                                // the value is not on disk yet when the next line
                                                // runs.
                                                int mSpReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", mSpReads + reads).apply();

                                                // With the notes now cached, the history can be
                                                // built right away only if services and photos
                                                // already cover every master. Otherwise they are
                                                // fetched first, and the history is built in that
                                                // callback.
                                                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                                                    List<SaloonAppointment> filteredSaloonAppointments =
                                                            MigratedHelper.getSaloonAppointmentsHistory(clientId, masterFirestoreId,
                                                                    mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(),
                                                                    mSaloonMastersEntityModel.getPhotos());
                                                    filteredSaloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });
                                                    if (filteredSaloonAppointments.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }
                                                    saloonAppointmentAdapter.setAppointments(filteredSaloonAppointments);
                                                } else {
                                                    List<String> servicesMastersIds = new ArrayList<>();

                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                        boolean hasServicesForMaster = false;
                                                        for (int e = 0; e < mSaloonMastersEntityModel.getServices().size(); e++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(e).getMasterId())) {
                                                                hasServicesForMaster = true;
                                                            }
                                                        }
                                                        if (!hasServicesForMaster) {
                                                            servicesMastersIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                        }
                                                    }

                                                    List<String> listServicePhotoTypes = new ArrayList<>();
                                                    listServicePhotoTypes.add("services");
                                                    listServicePhotoTypes.add("photos");

                                                    // The counter is reset to 1 for this second query.
                                                    // The notes reads were already added to the stored
                                                    // statistic above, so they are not counted twice.
                                                    reads = 1;

                                                    // Services and photos live in the same "database"
                                                    // collection group and differ only by their type
                                                    // field. One query with two whereIn filters fetches
                                                    // both.
                                                    firebaseFirestore.collectionGroup("database")
                                                            .whereIn("masterId", servicesMastersIds)
                                                            .whereIn("type", listServicePhotoTypes)
                                                            .get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            List<SaloonMasterServices> saloonMasterServices = new ArrayList<>();
                                                                            List<SaloonMasterPhotos> saloonMasterPhotos = new ArrayList<>();
                                                                            int dataReads = 0;

                                                                            // A document whose type is null, or is neither
                                                                            // "services" nor "photos", is ignored but still
                                                                            // counted in dataReads.
                                                                            for (QueryDocumentSnapshot documentSnapshots : task.getResult()) {
                                                                                String type = documentSnapshots.getString("type");
                                                                                if (type != null) {
                                                                                    if (type.equals("services")) {
                                                                                        ServicesMigrated servicesMigrated = documentSnapshots.toObject(ServicesMigrated.class);
                                                                                        // A services document is kept only when masterId,
                                                                                        // services and selectedServices are all present. If
                                                                                        // any of them is missing, that master gets no
                                                                                        // services entry.
                                                                                        if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null &&
                                                                                                servicesMigrated.getSelectedServices() != null) {
                                                                                            String masterName = "";
                                                                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                                }
                                                                                            }
                                                                                            SaloonMasterServices mSaloonMasterServices = new SaloonMasterServices(servicesMigrated.getMasterId(),
                                                                                                    masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices());
                                                                                            saloonMasterServices.add(mSaloonMasterServices);
                                                                                        }
                                                                                    } else if (type.equals("photos")) {
                                                                                        PhotosMigrated photosMigrated = documentSnapshots.toObject(PhotosMigrated.class);
                                                                                        if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                            String masterName = "";
                                                                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                                }
                                                                                            }
                                                                                            SaloonMasterPhotos mSaloonMasterPhotos = new SaloonMasterPhotos(photosMigrated.getMasterId(),
                                                                                                    masterName, photosMigrated.getPhotos());
                                                                                            saloonMasterPhotos.add(mSaloonMasterPhotos);
                                                                                        }
                                                                                    }
                                                                                }
                                                                                dataReads++;
                                                                            }

                                                                            // Unlike notes, a master with no services or photos
                                                                            // document gets no entry here. Its list stays
                                                                            // shorter than the master count, so the next tap
                                                                            // runs the database query again.
                                                                            List<SaloonMasterServices> mSaloonMasterServices = mSaloonMastersEntityModel.getServices();
                                                                            mSaloonMasterServices.addAll(saloonMasterServices);
                                                                            mSaloonMastersEntityModel.setServices(mSaloonMasterServices);

                                                                            List<SaloonMasterPhotos> mSaloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();
                                                                            mSaloonMasterPhotos.addAll(saloonMasterPhotos);
                                                                            mSaloonMastersEntityModel.setPhotos(mSaloonMasterPhotos);

                                                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                            reads = reads + dataReads;

                                                                            int mSpReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", mSpReads + reads).apply();

                                                                            // The history is built here without rechecking the
                                                                            // counts. It uses whatever notes, services and
                                                                            // photos are cached at this point.
                                                                            List<SaloonAppointment> filteredSaloonAppointments =
                                                                                    MigratedHelper.getSaloonAppointmentsHistory(clientId, masterFirestoreId,
                                                                                            mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(),
                                                                                            mSaloonMastersEntityModel.getPhotos());
                                                                            filteredSaloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                                                @Override
                                                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                                                }
                                                                            });
                                                                            if (filteredSaloonAppointments.size() == 0) {
                                                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                                recyclerViewAppointments.setVisibility(View.GONE);
                                                                            } else {
                                                                                textViewNoAppointments.setVisibility(View.GONE);
                                                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                            }
                                                                            saloonAppointmentAdapter.setAppointments(filteredSaloonAppointments);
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
                    } else if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                            mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                        List<SaloonAppointment> filteredSaloonAppointments =
                                MigratedHelper.getSaloonAppointmentsHistory(clientId, masterFirestoreId,
                                        mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(),
                                        mSaloonMastersEntityModel.getPhotos());
                        filteredSaloonAppointments.sort(new Comparator<SaloonAppointment>() {
                            @Override
                            public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                            }
                        });
                        if (filteredSaloonAppointments.size() == 0) {
                            textViewNoAppointments.setVisibility(View.VISIBLE);
                            recyclerViewAppointments.setVisibility(View.GONE);
                        } else {
                            textViewNoAppointments.setVisibility(View.GONE);
                            recyclerViewAppointments.setVisibility(View.VISIBLE);
                        }
                        saloonAppointmentAdapter.setAppointments(filteredSaloonAppointments);
                    } else {
                        // Here the notes are complete, so only the missing services and photos are
                        // requested. The steps match the nested fetch in the notes callback.
                        List<String> servicesMastersIds = new ArrayList<>();

                        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                            boolean hasServicesForMaster = false;
                            for (int e = 0; e < mSaloonMastersEntityModel.getServices().size(); e++) {
                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(e).getMasterId())) {
                                    hasServicesForMaster = true;
                                }
                            }
                            if (!hasServicesForMaster) {
                                servicesMastersIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                            }
                        }

                        List<String> listServicePhotoTypes = new ArrayList<>();
                        listServicePhotoTypes.add("services");
                        listServicePhotoTypes.add("photos");

                        reads = 1;

                        firebaseFirestore.collectionGroup("database")
                                .whereIn("masterId", servicesMastersIds)
                                .whereIn("type", listServicePhotoTypes)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            if (!task.getResult().isEmpty()) {
                                                List<SaloonMasterServices> saloonMasterServices = new ArrayList<>();
                                                List<SaloonMasterPhotos> saloonMasterPhotos = new ArrayList<>();
                                                int servicesPhotosReads = 0;

                                                for (QueryDocumentSnapshot documentSnapshots : task.getResult()) {
                                                    String type = documentSnapshots.getString("type");
                                                    if (type != null) {
                                                        if (type.equals("services")) {
                                                            ServicesMigrated servicesMigrated = documentSnapshots.toObject(ServicesMigrated.class);
                                                            if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null &&
                                                                    servicesMigrated.getSelectedServices() != null) {
                                                                String masterName = "";
                                                                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId())) {
                                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                    }
                                                                }
                                                                SaloonMasterServices mSaloonMasterServices = new SaloonMasterServices(servicesMigrated.getMasterId(),
                                                                        masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices());
                                                                saloonMasterServices.add(mSaloonMasterServices);
                                                            }
                                                        } else if (type.equals("photos")) {
                                                            PhotosMigrated photosMigrated = documentSnapshots.toObject(PhotosMigrated.class);
                                                            if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                String masterName = "";
                                                                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId())) {
                                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                    }
                                                                }
                                                                SaloonMasterPhotos mSaloonMasterPhotos = new SaloonMasterPhotos(photosMigrated.getMasterId(),
                                                                        masterName, photosMigrated.getPhotos());
                                                                saloonMasterPhotos.add(mSaloonMasterPhotos);
                                                            }
                                                        }
                                                    }
                                                    servicesPhotosReads++;
                                                }

                                                List<SaloonMasterServices> mSaloonMasterServices = mSaloonMastersEntityModel.getServices();
                                                mSaloonMasterServices.addAll(saloonMasterServices);
                                                mSaloonMastersEntityModel.setServices(mSaloonMasterServices);

                                                List<SaloonMasterPhotos> mSaloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();
                                                mSaloonMasterPhotos.addAll(saloonMasterPhotos);
                                                mSaloonMastersEntityModel.setPhotos(mSaloonMasterPhotos);

                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                reads = reads + servicesPhotosReads;

                                                int mSpReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", mSpReads + reads).apply();

                                                List<SaloonAppointment> filteredSaloonAppointments =
                                                        MigratedHelper.getSaloonAppointmentsHistory(clientId, masterFirestoreId,
                                                                mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(),
                                                                mSaloonMastersEntityModel.getPhotos());
                                                filteredSaloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                    @Override
                                                    public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                        return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                    }
                                                });
                                                if (filteredSaloonAppointments.size() == 0) {
                                                    textViewNoAppointments.setVisibility(View.VISIBLE);
                                                    recyclerViewAppointments.setVisibility(View.GONE);
                                                } else {
                                                    textViewNoAppointments.setVisibility(View.GONE);
                                                    recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                }
                                                saloonAppointmentAdapter.setAppointments(filteredSaloonAppointments);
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

                // The dialog is shown right away, whether the history was built synchronously or
                // is still being fetched. The fetch callbacks update the adapter and the
                // visibility of both views later.
                builder1.setView(view1);
                alertDialogAppointmentsMini = builder1.create();
                Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMini.show();

                saloonAppointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentClick(String comment) {
                        // This shares timeButtonClick with the history tap that opened this
                        // dialog, so a comment tap within 200 ms of it is ignored.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View viewComment = getLayoutInflater()
                                .inflate(R.layout.dialog_comment, null);
                        // The comment text is shown as passed by the adapter. There is no empty
                        // check, so an empty comment opens an empty dialog.
                        TextView textViewComment = (TextView) viewComment.findViewById(R.id.textViewComment);
                        textViewComment.setText(comment);
                        builder.setView(viewComment);
                        alertDialogComment = builder.create();
                        Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogComment.show();
                    }
                });
                saloonAppointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoClick(List<Photo> photos) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // The whole photo list of the tapped appointment is handed over, with 0 as
                        // the first argument.
                        startAlertPhoto(0, photos);
                    }
                });

                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // Only the history dialog closes here. The client card under it stays
                        // open.
                        alertDialogAppointmentsMini.dismiss();
                    }
                });
            }
        });

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The number is passed even when it is empty, because the icon is only dimmed and
                // not disabled.
                Utils.phoneCall(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // A missing preference reads as false. The flag is passed unchanged to
                // startWhatsApp.
                boolean version = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);

                Utils.startWhatsApp(saloonClient.getPhoneNumber(), context, version);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startViber(saloonClient.getPhoneNumber(), "", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Both the phone number and the Telegram username are passed, because either may
                // be empty. The dimming above shows Telegram as usable when either one is set.
                Utils.startTelegram(saloonClient.getPhoneNumber(), saloonClient.getTelegram(), "", context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(saloonClient.getFacebook(), "", context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(saloonClient.getInstagram(), "", context);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // This closes only the client card. Dialogs already opened from it, such as the
                // history list, are dismissed on their own.
                alertDialogClientMini.dismiss();
            }
        });
    }
}

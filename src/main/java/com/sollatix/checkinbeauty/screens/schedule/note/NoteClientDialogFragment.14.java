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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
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
 * Holds the client mini card and its child dialogs: appointments history, comment and photo. The
 * debounce timestamp and read counter are shared across all of them.
 */
public class NoteClientDialogFragment extends DialogFragment {
    private Context context;
    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private ImageFilterView imageFilterViewClientPhoto, imageFilterViewClientOnline;
    private TextView textViewClientGroup;
    private TextView textViewClientName;
    private TextView textViewClientComment;
    private TextView textViewMasterName;
    private AppCompatButton appCompatButtonOk;
    private AlertDialog alertDialogClientMiniSaloon, alertDialogAppointmentsMini, alertDialogComment;
    /**
     * This holds the elapsed-realtime of the last accepted tap. It is shared by every button in
     * this fragment's dialogs for debouncing.
     */
    private long timeButtonClick = 0;
    /**
     * Firestore reads for the current query, which are added to the persisted total in
     * sp_master_last_stat_reads.
     */
    private int reads = 0;
    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private List<Service> services = new ArrayList<>();
    /**
     * The currency passed to the appointments adapter when history rows are formatted.
     */
    private String currency = "USD";

    // Dialog with a saloon client's card, contact actions and appointments history
    private void startAlertDialogClientMiniSaloon(int clientId, String miniSaloonMasterFirestoreId, String fullClientFirestoreId) {
        // The context, the Firestore instance, both masters models, sharedSaloonMastersEntity and
        // both preference objects must be set before this runs. All of them are dereferenced
        // without checks.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_client_mini_saloon, null);
        // These locals shadow the fields of the same names. This method only touches the views of
        // its own inflated layout.
        ConstraintLayout constraintLayoutClientPhotoBackground = view.findViewById(R.id.constraintLayoutClientPhotoBackground);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = view.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = view.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = view.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = view.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = view.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = view.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = view.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = view.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = view.findViewById(R.id.textViewClientComment);
        TextView textViewMasterName = view.findViewById(R.id.textViewMasterName);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // The client is found by its local id together with the master's Firestore id, among the
        // cached saloon clients.
        SaloonClient saloonClient = MigratedHelper.getSaloonClient(clientId, miniSaloonMasterFirestoreId,
                mSaloonMastersEntityModel.getClients());
        textViewClientName.setText(saloonClient.getName());
        // getClientGroup() is used without a null check, so every client passed here must have a
        // group.
        String groupName = Utils.getClientGroupName(saloonClient.getClientGroup().getName(), context);
        textViewClientGroup.setText(groupName);
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context,
                Utils.getClientGroupBackground(saloonClient.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context,
                Utils.getClientGroupPhotoBackground(saloonClient.getClientGroup().getColor())));
        // getComment() is dereferenced directly, so the client must carry a non-null comment. An
        // empty comment hides the view instead of leaving a blank line.
        if (saloonClient.getComment().length() > 0) {
            textViewClientComment.setText(saloonClient.getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }
        textViewMasterName.setText(saloonClient.getMasterName());

        // An empty Firestore id means the client has no linked online account. The online badge is
        // hidden and only the saloon-stored thumbnail is tried.
        if (fullClientFirestoreId.length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            firebaseFirestore.collection("clients")
                    .document(fullClientFirestoreId).get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (documentSnapshot.exists()) {
                            FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                            if (firestoreClient != null) {
                                Log.d("FS", "firestoreClient loaded");
                                String thumbnailToken = firestoreClient.getThumbnailToken();
                                // The client's own uploaded thumbnail takes priority. The
                                // thumbnail path stored on the saloon record is used only when the
                                // online client has no token.
                                if (thumbnailToken.length() > 0) {
                                    // The download URL is built from the client id and the token.
                                    // "%2F" is the encoded slash between the folder and the object
                                    // name, because Storage download URLs take the whole object
                                    // path as one segment.
                                    String imagePath = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/client-thumbnail%2F"
                                            + firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                    Picasso.get()
                                            .load(imagePath)
                                            .into(imageFilterViewClientPhoto);
                                } else if (saloonClient.getThumbnailPath().length() > 0) {
                                    String imagePath = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F"
                                            + saloonClient.getThumbnailPath();
                                    Picasso.get()
                                            .load(imagePath)
                                            .into(imageFilterViewClientPhoto);
                                }
                            } else {
                                Log.d("FS", "getFirestoreClient is null");
                                // The document existed but could not be mapped to FirestoreClient.
                                // The photo keeps whatever the layout shows.
                                Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.d("FS", "getFirestoreClient not exists");
                            Toast.makeText(context, context.getString(R.string.toast_error_firestore_client_not_exists), Toast.LENGTH_LONG).show();
                        }
                    })
                    .addOnFailureListener(e -> {
                        Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                        Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                    });
        } else {
            // With no linked account, the photo comes only from the saloon-stored thumbnail path.
            // An empty path leaves the placeholder from the layout.
            if (saloonClient.getThumbnailPath().length() > 0) {
                String imagePath = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F"
                        + saloonClient.getThumbnailPath();
                Picasso.get()
                        .load(imagePath)
                        .into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Without a phone number the phone, SMS, WhatsApp and Viber icons are dimmed. Telegram
        // stays fully visible when a username exists, because it can be opened by username alone.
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
            imageFilterViewTelegram.setAlpha(1f);
        }
        // Dimming only changes alpha. The click listeners below are attached regardless, so dimmed
        // icons still respond to taps.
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

        builder.setView(view);
        alertDialogClientMiniSaloon = builder.create();
        // The window background is made transparent so only the layout's own background is visible
        // around the dialog content. requireNonNull fails at once if create() returned no window.
        Objects.requireNonNull(alertDialogClientMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // Listeners are attached after show() within the same UI-thread call, so no tap can arrive
        // before they are set.
        alertDialogClientMiniSaloon.show();

        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One timestamp is shared by every control in these dialogs. A tap within 250 ms
                // of any other handled tap, on any control, is ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The builder and view here shadow the outer ones. The appointments dialog has its
                // own layout and is stored in alertDialogAppointmentsMini so the OK button can
                // dismiss it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View view = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);
                TextView textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);
                RecyclerView recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                // The adapter formats prices with the fragment's currency, which is "USD" unless
                // set elsewhere.
                SaloonAppointmentAdapter saloonAppointmentAdapter = new SaloonAppointmentAdapter(currency);
                recyclerViewAppointments.setAdapter(saloonAppointmentAdapter);

                // The cached notes, services and photos lists are only compared by size with the
                // master list. Any of them being shorter is taken to mean that at least one
                // master's data has not been fetched yet, and the history cannot be built from the
                // cache alone.
                if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()
                        || mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size()
                        || mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                    // The list collects the ids of masters that have no month-notes entry yet.
                    // Only these masters are queried.
                    List<String> masterIds = new ArrayList<>();
                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        boolean contains = false;
                        for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                                contains = true;
                            }
                        }
                        if (!contains) masterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                    }
                    // The list is empty when the size check was triggered only by services or
                    // photos. In that case the notes query is skipped entirely.
                    if (masterIds.size() > 0) {
                        // The counter starts at 1 for the collection-group query itself, then
                        // gains one per returned document. For example, 5 note documents make this
                        // query add 6 to the stored total.
                        reads = 1; // collectionGroup
                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", masterIds)
                                .get()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        // An empty successful result is treated like a failure: an
                                        // error toast is shown, nothing is cached, and the history
                                        // list is never filled.
                                        if (!task.getResult().isEmpty()) {
                                            List<SaloonMasterNotes> saloonMasterNotesList1 = new ArrayList<>();
                                            int readsEvent = 0;
                                            List<MonthNotesMigrated> monthNotesMigratedList = new ArrayList<>();
                                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                MonthNotesMigrated documentMonthNotesMigrated = documentSnapshot.toObject(MonthNotesMigrated.class);
                                                // Documents without a master id or notes are
                                                // dropped, but they are still counted as reads
                                                // below, because Firestore bills every returned
                                                // document.
                                                if (documentMonthNotesMigrated.getMasterId() != null && documentMonthNotesMigrated.getNotes() != null)
                                                    monthNotesMigratedList.add(documentMonthNotesMigrated);
                                                readsEvent += 1;
                                            }
                                            // One SaloonMasterNotes entry is added for every
                                            // requested master, even when no document matched and
                                            // its notes list is empty. This lets the notes list
                                            // reach the master count, so the size check does not
                                            // send the same query again next time.
                                            for (int i = 0; i < masterIds.size(); i++) {
                                                // The name stays empty if no master has this id. If
                                                // several masters share the id, the last one wins.
                                                String masterName = "";
                                                for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIds.get(i)))
                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                }
                                                List<MonthNotesMigrated> monthNotesMigratedListUpdated = new ArrayList<>();
                                                for (int j = 0; j < monthNotesMigratedList.size(); j++) {
                                                    if (monthNotesMigratedList.get(j).getMasterId().equals(masterIds.get(i)))
                                                        monthNotesMigratedListUpdated.add(monthNotesMigratedList.get(j));
                                                }
                                                saloonMasterNotesList1.add(new SaloonMasterNotes(
                                                        masterIds.get(i),
                                                        masterName,
                                                        monthNotesMigratedListUpdated
                                                ));
                                            }
                                            // New entries are appended to the list returned by the
                                            // getter and set back on the model. The model is then
                                            // handed to sharedSaloonMastersEntity so that the
                                            // cache reflects the fetched masters.
                                            List<SaloonMasterNotes> saloonMasterNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                            saloonMasterNotesList.addAll(saloonMasterNotesList1);
                                            mSaloonMastersEntityModel.setMonthNotes(saloonMasterNotesList);
                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                            reads += readsEvent;
                                            // The stored statistic is a running total across
                                            // calls. A saved 40 plus 6 reads from this query
                                            // leaves 46.
                                            int savedReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", savedReads + reads).apply();

                                            if (mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size()
                                                    || mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                                                // Only the services list decides which masters go
                                                // into this query. A master that already has a
                                                // services entry is left out even if its photos
                                                // entry is absent.
                                                List<String> masterIds1 = new ArrayList<>();
                                                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                    boolean masterContains = false;
                                                    for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                                            masterContains = true;
                                                        }
                                                    }
                                                    if (!masterContains) masterIds1.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                }
                                                List<String> typeList = new ArrayList<>();
                                                typeList.add("services");
                                                typeList.add("photos");
                                                // The counter is reset rather than added to, because
                                                // the notes reads were already written to
                                                // preferences above and must not be counted twice.
                                                reads = 1; // collectionGroup
                                                // A single collection-group query brings back both
                                                // services and photos documents. The "type" field of
                                                // each document decides which list it goes to.
                                                firebaseFirestore.collectionGroup("database")
                                                        .whereIn("masterId", masterIds1)
                                                        .whereIn("type", typeList)
                                                        .get()
                                                        .addOnCompleteListener(task1 -> {
                                                            if (task1.isSuccessful()) {
                                                                if (!task1.getResult().isEmpty()) {
                                                                    List<SaloonMasterServices> saloonMasterServicesList1 = new ArrayList<>();
                                                                    List<SaloonMasterPhotos> saloonMasterPhotosList = new ArrayList<>();
                                                                    int readEvents1 = 0;
                                                                    // Documents with a missing or unknown type are
                                                                    // skipped, yet they still count toward the reads,
                                                                    // like every returned document.
                                                                    for (QueryDocumentSnapshot documentSnapshot : task1.getResult()) {
                                                                        String type = documentSnapshot.getString("type");
                                                                        if (type != null) {
                                                                            if (type.equals("services")) {
                                                                                ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                                                // A services entry is kept only when the master id,
                                                                                // the services and the selected services are all
                                                                                // present.
                                                                                if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                                    String masterName = "";
                                                                                    // The name is looked up by master id. It stays empty
                                                                                    // when no master matches, and the last match wins.
                                                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId()))
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                    }
                                                                                    saloonMasterServicesList1.add(new SaloonMasterServices(
                                                                                            servicesMigrated.getMasterId(),
                                                                                            masterName,
                                                                                            servicesMigrated.getServices(),
                                                                                            servicesMigrated.getSelectedServices()
                                                                                    ));
                                                                                }
                                                                            } else if (type.equals("photos")) {
                                                                                PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                                                // A photos entry is kept only when both the master
                                                                                // id and the photos are present.
                                                                                if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                    String masterName = "";
                                                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId()))
                                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                    }
                                                                                    saloonMasterPhotosList.add(new SaloonMasterPhotos(
                                                                                            photosMigrated.getMasterId(),
                                                                                            masterName,
                                                                                            photosMigrated.getPhotos()
                                                                                    ));
                                                                                }
                                                                            }
                                                                        }
                                                                        readEvents1 += 1;
                                                                    }
                                                                    List<SaloonMasterServices> servicesList = mSaloonMastersEntityModel.getServices();
                                                                    servicesList.addAll(saloonMasterServicesList1);
                                                                    mSaloonMastersEntityModel.setServices(servicesList);
                                                                    List<SaloonMasterPhotos> photosList = mSaloonMastersEntityModel.getPhotos();
                                                                    photosList.addAll(saloonMasterPhotosList);
                                                                    mSaloonMastersEntityModel.setPhotos(photosList);
                                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                                                    // Every document returned by the services and photos
                                                                    // query is added. The query itself was already
                                                                    // counted by the reset to 1.
                                                                    reads += readEvents1;
                                                                    int savedReads1 = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", savedReads1 + reads).apply();

                                                                    List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                                            clientId,
                                                                            miniSaloonMasterFirestoreId,
                                                                            mSaloonMastersEntityModel.getMonthNotes(),
                                                                            mSaloonMastersEntityModel.getServices(),
                                                                            mSaloonMastersEntityModel.getPhotos()
                                                                    );
                                                                    // The comparator arguments are swapped, so
                                                                    // appointments come out newest first. Long.compare
                                                                    // avoids the overflow that subtracting two long
                                                                    // timestamps could cause.
                                                                    saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                                        @Override
                                                                        public int compare(SaloonAppointment saloonAppointment1, SaloonAppointment saloonAppointment2) {
                                                                            return Long.compare(saloonAppointment2.getTimestamp(), saloonAppointment1.getTimestamp());
                                                                        }
                                                                    });
                                                                    // Only an empty history shows the placeholder text.
                                                                    // Otherwise the list is shown, even if it was hidden
                                                                    // earlier.
                                                                    if (saloonAppointments.size() == 0) {
                                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                                    } else {
                                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                    }
                                                                    saloonAppointmentAdapter.setAppointments(saloonAppointments);
                                                                } else {
                                                                    // A successful query with no documents leaves the
                                                                    // services and photos caches unchanged and shows a
                                                                    // generic error.
                                                                    if (task1.getException() != null)
                                                                        Log.d("FS", "load services photos error: " + task1.getException().getMessage());
                                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                                }
                                                            } else {
                                                                if (task1.getException() != null)
                                                                    Log.d("FS", "load services photos error: " + task1.getException().getMessage());
                                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                            } else {
                                                // Notes were just fetched and services and photos
                                                // were already complete, so the history is built
                                                // from the cache at once.
                                                List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                        clientId,
                                                        miniSaloonMasterFirestoreId,
                                                        mSaloonMastersEntityModel.getMonthNotes(),
                                                        mSaloonMastersEntityModel.getServices(),
                                                        mSaloonMastersEntityModel.getPhotos()
                                                );
                                                saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                    @Override
                                                    public int compare(SaloonAppointment saloonAppointment1, SaloonAppointment saloonAppointment2) {
                                                        return Long.compare(saloonAppointment2.getTimestamp(), saloonAppointment1.getTimestamp());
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
                                            }
                                        } else {
                                            // An empty notes result logs nothing useful, because
                                            // the exception is null on success. The generic toast
                                            // is still shown.
                                            if (task.getException() != null)
                                                Log.d("FS", "load notes error: " + task.getException().getMessage());
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        if (task.getException() != null)
                                            Log.d("FS", "load notes error: " + task.getException().getMessage());
                                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {
                        // Every master already has notes, so only services and photos are fetched
                        // when either of those lists is still short.
                        if (mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size()
                                || mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                            List<String> masterIds1 = new ArrayList<>();
                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                boolean masterContains = false;
                                for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                        masterContains = true;
                                    }
                                }
                                if (!masterContains) masterIds1.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                            }
                            List<String> typeList = new ArrayList<>();
                            typeList.add("services");
                            typeList.add("photos");
                            reads = 1; // collectionGroup
                            firebaseFirestore.collectionGroup("database")
                                    .whereIn("masterId", masterIds1)
                                    .whereIn("type", typeList)
                                    .get()
                                    .addOnCompleteListener(task1 -> {
                                        if (task1.isSuccessful()) {
                                            if (!task1.getResult().isEmpty()) {
                                                List<SaloonMasterServices> saloonMasterServicesList1 = new ArrayList<>();
                                                List<SaloonMasterPhotos> saloonMasterPhotosList = new ArrayList<>();
                                                int readEvents1 = 0;
                                                for (QueryDocumentSnapshot documentSnapshot : task1.getResult()) {
                                                    String type = documentSnapshot.getString("type");
                                                    if (type != null) {
                                                        if (type.equals("services")) {
                                                            ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                            if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                String masterName = "";
                                                                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId()))
                                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                }
                                                                saloonMasterServicesList1.add(new SaloonMasterServices(
                                                                        servicesMigrated.getMasterId(),
                                                                        masterName,
                                                                        servicesMigrated.getServices(),
                                                                        servicesMigrated.getSelectedServices()
                                                                ));
                                                            }
                                                        } else if (type.equals("photos")) {
                                                            PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                            if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                String masterName = "";
                                                                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId()))
                                                                        masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                }
                                                                saloonMasterPhotosList.add(new SaloonMasterPhotos(
                                                                        photosMigrated.getMasterId(),
                                                                        masterName,
                                                                        photosMigrated.getPhotos()
                                                                ));
                                                            }
                                                        }
                                                    }
                                                    readEvents1 += 1;
                                                }
                                                List<SaloonMasterServices> servicesList = mSaloonMastersEntityModel.getServices();
                                                servicesList.addAll(saloonMasterServicesList1);
                                                mSaloonMastersEntityModel.setServices(servicesList);
                                                List<SaloonMasterPhotos> photosList = mSaloonMastersEntityModel.getPhotos();
                                                photosList.addAll(saloonMasterPhotosList);
                                                mSaloonMastersEntityModel.setPhotos(photosList);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                                                reads += readEvents1;
                                                int savedReads1 = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", savedReads1 + reads).apply();

                                                List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                        clientId,
                                                        miniSaloonMasterFirestoreId,
                                                        mSaloonMastersEntityModel.getMonthNotes(),
                                                        mSaloonMastersEntityModel.getServices(),
                                                        mSaloonMastersEntityModel.getPhotos()
                                                );
                                                saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                                    @Override
                                                    public int compare(SaloonAppointment saloonAppointment1, SaloonAppointment saloonAppointment2) {
                                                        return Long.compare(saloonAppointment2.getTimestamp(), saloonAppointment1.getTimestamp());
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
                                                if (task1.getException() != null)
                                                    Log.d("FS", "load services photos error: " + task1.getException().getMessage());
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            if (task1.getException() != null)
                                                Log.d("FS", "load services photos error: " + task1.getException().getMessage());
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        } else {
                            // Nothing is missing from the cache, so the history is built without
                            // any query.
                            List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(
                                    clientId,
                                    miniSaloonMasterFirestoreId,
                                    mSaloonMastersEntityModel.getMonthNotes(),
                                    mSaloonMastersEntityModel.getServices(),
                                    mSaloonMastersEntityModel.getPhotos()
                            );
                            saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                                @Override
                                public int compare(SaloonAppointment saloonAppointment1, SaloonAppointment saloonAppointment2) {
                                    return Long.compare(saloonAppointment2.getTimestamp(), saloonAppointment1.getTimestamp());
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
                        }
                    }
                } else {
                    // Every cache already has at least as many entries as there are masters. The
                    // history is built synchronously from memory and no Firestore reads are spent.
                    List<SaloonAppointment> saloonAppointments = MigratedHelper.getSaloonAppointmentsHistory(
                            clientId,
                            miniSaloonMasterFirestoreId,
                            mSaloonMastersEntityModel.getMonthNotes(),
                            mSaloonMastersEntityModel.getServices(),
                            mSaloonMastersEntityModel.getPhotos()
                    );
                    saloonAppointments.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment saloonAppointment1, SaloonAppointment saloonAppointment2) {
                            return Long.compare(saloonAppointment2.getTimestamp(), saloonAppointment1.getTimestamp());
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
                }

                // The dialog is shown straight away. The asynchronous branches above fill the
                // adapter later, because the adapter was attached to the RecyclerView before the
                // queries started, so their results appear in the already open dialog.
                builder.setView(view);
                alertDialogAppointmentsMini = builder.create();
                Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMini.show();

                saloonAppointmentAdapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentClick(String comment) {
                        // Inner dialog controls use a 200 ms window but share the same timestamp
                        // as the outer buttons.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                        TextView textViewComment = view.findViewById(R.id.textViewComment);

                        textViewComment.setText(comment);

                        builder.setView(view);
                        alertDialogComment = builder.create();
                        Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogComment.show();
                    }
                });

                saloonAppointmentAdapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoClick(List<Photo> photos) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // The photo viewer always opens at the first photo of the tapped
                        // appointment.
                        startAlertPhoto(0, photos);
                    }
                });

                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // Only the appointments dialog is closed, and the client card stays open
                        // underneath.
                        alertDialogAppointmentsMini.dismiss();
                    }
                });
            }
        });

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.phoneCall(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The template flag defaults to false when the preference has never been written.
                boolean templateVersion = sharedPreferencesWhatsAppRemindersTemplate
                        .getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(saloonClient.getPhoneNumber(), context, templateVersion);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Viber is opened with an empty message text.
                Utils.startViber(saloonClient.getPhoneNumber(), "", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Telegram receives both the phone number and the username, so either one can be
                // used to open the chat.
                Utils.startTelegram(saloonClient.getPhoneNumber(), saloonClient.getTelegram(), "", context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Facebook is opened with the stored profile value and an empty message.
                Utils.startFacebook(saloonClient.getFacebook(), "", context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Instagram is opened with the stored profile value and an empty message.
                Utils.startInstagram(saloonClient.getInstagram(), "", context);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Closing the card leaves any child dialog opened from it as a separate dialog.
                alertDialogClientMiniSaloon.dismiss();
            }
        });
    }
}

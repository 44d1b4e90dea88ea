package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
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
 * A dialog fragment that shows the mini card for a saloon client and the appointment history built
 * from per-master notes, services and photos, with data fetched from Firestore when the shared
 * cache is incomplete.
 */
public class NoteClientSMDialogFragment extends DialogFragment {

    private Context context;

    /**
     * Holds the WhatsApp template flag read when the WhatsApp icon is tapped.
     */
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    /**
     * Holds the running read total under "sp_master_last_stat_reads".
     */
    private SharedPreferences sharedPreferencesMaster;

    /**
     * Shared holder of the entity model. Each fetch writes the updated model back here.
     */
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;

    /**
     * Cached per-master month notes, services, photos and clients. Fetched data is appended here
     * and written back to the shared entity.
     */
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    /**
     * List of saloon masters. Its size is the target count that each cached list is checked
     * against.
     */
    private SaloonMastersModel mSaloonMastersModel;

    private AlertDialog alertDialogClientMini;
    private AlertDialog alertDialogAppointmentsMini;
    private AlertDialog alertDialogComment;

    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private ImageFilterView imageFilterViewClientOnline;
    private ImageFilterView imageFilterViewClientPhoto;
    private TextView textViewClientGroup, textViewClientName, textViewClientComment, textViewMasterName;
    private AppCompatButton appCompatButtonOk;

    private FirebaseFirestore firebaseFirestore;

    private List<Service> services = new ArrayList<>();
    /**
     * Used as the owner id when a client has no explicit master id. It starts as "" until
     * assigned.
     */
    private String masterId = "";
    /**
     * Currency passed to the appointment adapter. It stays "USD" unless assigned elsewhere in the
     * class.
     */
    private String currency = "USD";
    /**
     * Read counter for the current Firestore query. It is reset to 1 before each query and then
     * added into the stored statistics total.
     */
    private int reads = 0;

    /**
     * One timestamp is shared by every button and list callback in these dialogs. A tap on any of
     * them briefly blocks taps on all the others, not just repeats of the same button.
     */
    private long timeButtonClick = 0;

    /**
     * Builds and shows the compact client card: name, group, comment, master name, photo and
     * contact shortcuts. Tapping the history row opens a second dialog with the client's past
     * appointments, loading any missing per-master data first. The client is looked up by clientId
     * together with its owner id.
     */
    private void startAlertDialogClientMiniSaloon(int clientId, String clientMasterId, String clientMasterFirestoreId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_client_mini_saloon, null);
        ConstraintLayout constraintLayoutClientPhotoBackground = dialogLayout.findViewById(R.id.constraintLayoutClientPhotoBackground);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = dialogLayout.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = dialogLayout.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = dialogLayout.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = dialogLayout.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = dialogLayout.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = dialogLayout.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = dialogLayout.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = dialogLayout.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = dialogLayout.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = dialogLayout.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = dialogLayout.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = dialogLayout.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = dialogLayout.findViewById(R.id.textViewClientComment);
        TextView textViewMasterName = dialogLayout.findViewById(R.id.textViewMasterName);
        AppCompatButton appCompatButtonOk = dialogLayout.findViewById(R.id.appCompatButtonOk);

        String clientMasterFirestoreId2;
        // An empty clientMasterId means the client is looked up under this master's own id,
        // masterId; otherwise it is looked up under the id given.
        if (clientMasterId.length() == 0) {
            clientMasterFirestoreId2 = masterId;
        } else {
            clientMasterFirestoreId2 = clientMasterId;
        }

        // The client is looked up by both its id and the owner master id, since the same client id
        // may occur under several masters in a saloon.
        SaloonClient client = MigratedHelper.getSaloonClient(clientId, clientMasterFirestoreId2, mSaloonMastersEntityModel.getClients());

        textViewClientName.setText(client.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));

        // The comment view is removed from the layout when the comment is empty, rather than shown
        // blank.
        if (client.getComment().length() > 0) {
            textViewClientComment.setText(client.getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        textViewMasterName.setText(client.getMasterName());

        // A non-empty clientMasterFirestoreId marks an online client. The client's document in
        // "clients" is fetched to find a profile thumbnail. Offline clients only use the locally
        // stored thumbnail path.
        if (clientMasterFirestoreId.length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            firebaseFirestore.collection("clients")
                    .document(clientMasterFirestoreId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()) {
                                FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");
                                    String tokenThumbnail = firestoreClient.getThumbnailToken();
                                    // The online profile thumbnail, built from the Firestore
                                    // client id and its token, takes priority. The personal
                                    // thumbnail path is used only when the token is empty. "%2F"
                                    // is the URL-encoded "/" between the storage folder and the
                                    // file name.
                                    if (tokenThumbnail.length() > 0) {
                                        String path = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/" +
                                                "o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + tokenThumbnail;
                                        Picasso.get().load(path).into(imageFilterViewClientPhoto);
                                    } else if (client.getThumbnailPath().length() > 0) {
                                        Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/" +
                                                "o/personal-client-thumbnail%2F" + client.getThumbnailPath()).into(imageFilterViewClientPhoto);
                                    }
                                } else {
                                    Log.d("FS", "getFirestoreClient is null");
                                    // Loading errors only show a toast. The card stays open with
                                    // whatever photo it already had.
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
            if (client.getThumbnailPath().length() > 0) {
                Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/" +
                        "o/personal-client-thumbnail%2F" + client.getThumbnailPath()).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Phone, SMS, WhatsApp and Viber all need a phone number, so they are dimmed to 0.2 alpha
        // without one. Telegram also accepts a handle, so it stays fully opaque when either a
        // phone number or a Telegram handle is present.
        if (client.getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha((float) 0.2);
            imageFilterViewSMS.setAlpha((float) 0.2);
            imageFilterViewWhatsApp.setAlpha((float) 0.2);
            imageFilterViewViber.setAlpha((float) 0.2);
            if (client.getTelegram().length() == 0) {
                imageFilterViewTelegram.setAlpha((float) 0.2);
            } else {
                imageFilterViewTelegram.setAlpha((float) 1);
            }
        } else {
            imageFilterViewPhone.setAlpha((float) 1);
            imageFilterViewSMS.setAlpha((float) 1);
            imageFilterViewWhatsApp.setAlpha((float) 1);
            imageFilterViewViber.setAlpha((float) 1);
            imageFilterViewTelegram.setAlpha((float) 1);
        }
        if (client.getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha((float) 0.2);
        } else {
            imageFilterViewFacebook.setAlpha((float) 1);
        }
        if (client.getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha((float) 0.2);
        } else {
            imageFilterViewInstagram.setAlpha((float) 1);
        }

        builder.setView(dialogLayout);
        alertDialogClientMini = builder.create();
        // A transparent window background leaves only the layout's own drawable visible around the
        // dialog content.
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();

        // This is the resolved owner id, with masterId used when clientMasterId is empty. It is
        // the value passed to the history lookup, not clientMasterFirestoreId, which identifies
        // the client's online account.
        String finalClientMasterFirestoreId = clientMasterFirestoreId2;
        // Shows the client's appointment history, loading the notes, services and photos of masters not cached yet
        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps within 250 ms of the previous accepted tap are ignored.
                // SystemClock.elapsedRealtime is monotonic, so changes to the wall clock do not
                // affect the interval.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.dialog_appointments_mini_saloon, null);
                TextView textViewNoAppointments = dialogLayout.findViewById(R.id.textViewNoAppointments);
                RecyclerView recyclerViewAppointments = dialogLayout.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton appCompatButtonAppointmentsOk = dialogLayout.findViewById(R.id.appCompatButtonOk);

                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                SaloonAppointmentAdapter adapter = new SaloonAppointmentAdapter(currency);
                recyclerViewAppointments.setAdapter(adapter);

                // The cache counts as complete only when month notes, services and photos each
                // hold at least one entry per saloon master. Only counts are compared, not ids, so
                // any list shorter than the master list sends the code down a fetch path before
                // the history can be built.
                if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size() ||
                        mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size() ||
                        mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                    // Collects the ids of masters that have no entry in the notes cache. These are
                    // the only masters the notes query asks for.
                    List<String> masterIdSaloonMasters = new ArrayList<>();
                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                        boolean saloonMasterExists = false;
                        for (int k = 0; k < mSaloonMastersEntityModel.getMonthNotes().size(); k++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(k).getMasterId())) {
                                saloonMasterExists = true;
                            }
                        }

                        if (!saloonMasterExists) {
                            masterIdSaloonMasters.add(mSaloonMastersModel.getSaloonMasters().get(j).getId());
                        }
                    }

                    // Firestore rejects a whereIn filter with an empty list, so the notes query
                    // runs only when at least one master is missing from the notes cache.
                    if (masterIdSaloonMasters.size() > 0) {
                        // Counts one read for the query itself; each returned document adds one
                        // more. For example, a query that returns 4 documents adds 5 to
                        // "sp_master_last_stat_reads".
                        reads = 1;
                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", masterIdSaloonMasters)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // An empty result falls through to the generic error
                                            // toast. The notes cache is left as it was, and the
                                            // adapter gets no appointments from this tap.
                                            if (!task.getResult().isEmpty()) {
                                                List<SaloonMasterNotes> saloonMasterNotes = new ArrayList<>();
                                                List<MonthNotesMigrated> monthNotesMigrated = new ArrayList<>();
                                                int reads2 = 0;
                                                for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                    MonthNotesMigrated note = documentSnapshot.toObject(MonthNotesMigrated.class);
                                                    // Documents without a masterId or without notes are
                                                    // dropped, but they still count toward reads2,
                                                    // because they were still read.
                                                    if (note.getMasterId() != null && note.getNotes() != null) {
                                                        monthNotesMigrated.add(note);
                                                    }

                                                    reads2 += 1;
                                                }

                                                // Adds one SaloonMasterNotes entry for every
                                                // requested master, even when no notes came back for
                                                // it. That brings the notes cache count up to the
                                                // master count, so the same masters are not queried
                                                // again on the next open. The master name stays ""
                                                // when the id is not in the master list.
                                                for (int k = 0; k < masterIdSaloonMasters.size(); k++) {
                                                    String masterName = "";
                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIdSaloonMasters.get(k))) {
                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                        }
                                                    }

                                                    List<MonthNotesMigrated> saloonMasterNotes2 = new ArrayList<>();
                                                    for (int i = 0; i < monthNotesMigrated.size(); i++) {
                                                        if (monthNotesMigrated.get(i).getMasterId().equals(masterIdSaloonMasters.get(k))) {
                                                            saloonMasterNotes2.add(monthNotesMigrated.get(i));
                                                        }
                                                    }
                                                    saloonMasterNotes.add(new SaloonMasterNotes(masterIdSaloonMasters.get(k), masterName, saloonMasterNotes2));
                                                }
                                                // The fetched entries are appended to the cached
                                                // list and the model is written back to the shared
                                                // entity. Later opens, and anything else reading
                                                // that entity, then reuse the data instead of
                                                // querying again.
                                                List<SaloonMasterNotes> monthNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                                monthNotesList.addAll(saloonMasterNotes);
                                                mSaloonMastersEntityModel.setMonthNotes(monthNotesList);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                reads += reads2;
                                                // The stored total only grows. Each successful query
                                                // adds its own reads to whatever value is already
                                                // saved, which is 0 when the key is absent.
                                                int masterReadsLast = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + masterReadsLast).apply();

                                                // Services and photos are checked only after notes
                                                // are merged. The queries run one after another, so
                                                // the history is built once, from caches that hold
                                                // all three data sets.
                                                if (mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size() ||
                                                        mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                                                    // Masters missing from the services cache are the
                                                    // only ids queried, and that single list is used for
                                                    // both the services and the photos documents.
                                                    List<String> masterIdsServices = new ArrayList<>();
                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                        boolean saloonMasterExists = false;
                                                        for (int k = 0; k < mSaloonMastersEntityModel.getServices().size(); k++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonMastersEntityModel.getServices().get(k).getMasterId())) {
                                                                saloonMasterExists = true;
                                                            }
                                                        }

                                                        if (!saloonMasterExists) {
                                                            masterIdsServices.add(mSaloonMastersModel.getSaloonMasters().get(j).getId());
                                                        }
                                                    }

                                                    // A single collection-group query fetches both
                                                    // document types. The "type" field then splits each
                                                    // result into services or photos.
                                                    List<String> typesServices = new ArrayList<>();
                                                    typesServices.add("services");
                                                    typesServices.add("photos");
                                                    // The counter restarts at 1, one read for this
                                                    // query. The notes reads were already added to the
                                                    // stored total, so carrying them over would count
                                                    // them twice.
                                                    reads = 1;
                                                    firebaseFirestore.collectionGroup("database")
                                                            .whereIn("masterId", masterIdsServices)
                                                            .whereIn("type", typesServices)
                                                            .get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        if (!task.getResult().isEmpty()) {
                                                                            List<SaloonMasterServices> saloonMasterServices = new ArrayList<>();
                                                                            List<SaloonMasterPhotos> saloonMasterPhotos = new ArrayList<>();
                                                                            int reads2 = 0;
                                                                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                                                String type = documentSnapshot.getString("type");
                                                                                if (type != null) {
                                                                                    // Documents whose type is missing or is neither
                                                                                    // "services" nor "photos" are skipped, though they
                                                                                    // still count as reads.
                                                                                    if (type.equals("services")) {
                                                                                        ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                                                        // A services document is kept only when its
                                                                                        // masterId, services and selectedServices are all
                                                                                        // present.
                                                                                        if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                                            String masterName = "";
                                                                                            for (int r = 0; r < mSaloonMastersModel.getSaloonMasters().size(); r++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(r).getId().equals(servicesMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(r).getName();
                                                                                                }
                                                                                            }
                                                                                            saloonMasterServices.add(new SaloonMasterServices(servicesMigrated.getMasterId(), masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                                                        }
                                                                                    } else if (type.equals("photos")) {
                                                                                        PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                                                        // A photos document is kept only when both its
                                                                                        // masterId and its photos are present.
                                                                                        if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                            String masterName = "";
                                                                                            for (int r = 0; r < mSaloonMastersModel.getSaloonMasters().size(); r++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(r).getId().equals(photosMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(r).getName();
                                                                                                }
                                                                                            }
                                                                                            saloonMasterPhotos.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), masterName, photosMigrated.getPhotos()));
                                                                                        }
                                                                                    }
                                                                                }
                                                                                reads2 += 1;
                                                                            }

                                                                            // The new services and photos are appended to the
                                                                            // cache and the model is published back to the
                                                                            // shared entity, just as the notes were.
                                                                            List<SaloonMasterServices> masterServicesList = mSaloonMastersEntityModel.getServices();
                                                                            masterServicesList.addAll(saloonMasterServices);
                                                                            mSaloonMastersEntityModel.setServices(masterServicesList);
                                                                            List<SaloonMasterPhotos> masterPhotosList = mSaloonMastersEntityModel.getPhotos();
                                                                            masterPhotosList.addAll(saloonMasterPhotos);
                                                                            mSaloonMastersEntityModel.setPhotos(masterPhotosList);
                                                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                            reads += reads2;
                                                                            int masterReadsLast = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + masterReadsLast).apply();

                                                                            // The history is built entirely from the cached
                                                                            // notes, services and photos, filtered to this
                                                                            // client and its owner id.
                                                                            List<SaloonAppointment> appointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                                                    clientId,
                                                                                    finalClientMasterFirestoreId,
                                                                                    mSaloonMastersEntityModel.getMonthNotes(),
                                                                                    mSaloonMastersEntityModel.getServices(),
                                                                                    mSaloonMastersEntityModel.getPhotos()
                                                                            );

                                                                            // Sorts by timestamp, newest first. For example, an
                                                                            // appointment at 1700 is listed before one at 1600.
                                                                            appointments.sort(new Comparator<SaloonAppointment>() {
                                                                                @Override
                                                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                                                }
                                                                            });
                                                                            // Shows the empty-state text instead of the list
                                                                            // when the client has no appointments.
                                                                            if (appointments.size() == 0) {
                                                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                                recyclerViewAppointments.setVisibility(View.GONE);
                                                                            } else {
                                                                                textViewNoAppointments.setVisibility(View.GONE);
                                                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                            }

                                                                            adapter.setAppointments(appointments);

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
                                                } else {
                                                    List<SaloonAppointment> appointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                            clientId,
                                                            finalClientMasterFirestoreId,
                                                            mSaloonMastersEntityModel.getMonthNotes(),
                                                            mSaloonMastersEntityModel.getServices(),
                                                            mSaloonMastersEntityModel.getPhotos()
                                                    );

                                                    appointments.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });
                                                    if (appointments.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }

                                                    adapter.setAppointments(appointments);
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
                        // The notes cache is already complete, so only services and photos might
                        // still be missing.
                        if (mSaloonMastersEntityModel.getServices().size() < mSaloonMastersModel.getSaloonMasters().size() ||
                                mSaloonMastersEntityModel.getPhotos().size() < mSaloonMastersModel.getSaloonMasters().size()) {
                            List<String> masterIdsServices = new ArrayList<>();
                            for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                boolean saloonMasterExists = false;
                                for (int k = 0; k < mSaloonMastersEntityModel.getServices().size(); k++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(mSaloonMastersEntityModel.getServices().get(k).getMasterId())) {
                                        saloonMasterExists = true;
                                    }
                                }

                                if (!saloonMasterExists) {
                                    masterIdsServices.add(mSaloonMastersModel.getSaloonMasters().get(j).getId());
                                }
                            }

                            List<String> typesServices = new ArrayList<>();
                            typesServices.add("services");
                            typesServices.add("photos");
                            reads = 1;
                            firebaseFirestore.collectionGroup("database")
                                    .whereIn("masterId", masterIdsServices)
                                    .whereIn("type", typesServices)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                            if (task.isSuccessful()) {
                                                if (!task.getResult().isEmpty()) {
                                                    List<SaloonMasterServices> saloonMasterServices = new ArrayList<>();
                                                    List<SaloonMasterPhotos> saloonMasterPhotos = new ArrayList<>();
                                                    int reads2 = 0;
                                                    for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                                        String type = documentSnapshot.getString("type");
                                                        if (type != null) {
                                                            if (type.equals("services")) {
                                                                ServicesMigrated servicesMigrated = documentSnapshot.toObject(ServicesMigrated.class);
                                                                if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                    String masterName = "";
                                                                    for (int r = 0; r < mSaloonMastersModel.getSaloonMasters().size(); r++) {
                                                                        if (mSaloonMastersModel.getSaloonMasters().get(r).getId().equals(servicesMigrated.getMasterId())) {
                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(r).getName();
                                                                        }
                                                                    }
                                                                    saloonMasterServices.add(new SaloonMasterServices(servicesMigrated.getMasterId(), masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                                }
                                                            } else if (type.equals("photos")) {
                                                                PhotosMigrated photosMigrated = documentSnapshot.toObject(PhotosMigrated.class);
                                                                if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                    String masterName = "";
                                                                    for (int r = 0; r < mSaloonMastersModel.getSaloonMasters().size(); r++) {
                                                                        if (mSaloonMastersModel.getSaloonMasters().get(r).getId().equals(photosMigrated.getMasterId())) {
                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(r).getName();
                                                                        }
                                                                    }
                                                                    saloonMasterPhotos.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), masterName, photosMigrated.getPhotos()));
                                                                }
                                                            }
                                                        }
                                                        reads2 += 1;
                                                    }

                                                    List<SaloonMasterServices> masterServicesList = mSaloonMastersEntityModel.getServices();
                                                    masterServicesList.addAll(saloonMasterServices);
                                                    mSaloonMastersEntityModel.setServices(masterServicesList);
                                                    List<SaloonMasterPhotos> masterPhotosList = mSaloonMastersEntityModel.getPhotos();
                                                    masterPhotosList.addAll(saloonMasterPhotos);
                                                    mSaloonMastersEntityModel.setPhotos(masterPhotosList);
                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                    reads += reads2;
                                                    int masterReadsLast = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + masterReadsLast).apply();

                                                    List<SaloonAppointment> appointments = MigratedHelper.getSaloonAppointmentsHistory(
                                                            clientId,
                                                            finalClientMasterFirestoreId,
                                                            mSaloonMastersEntityModel.getMonthNotes(),
                                                            mSaloonMastersEntityModel.getServices(),
                                                            mSaloonMastersEntityModel.getPhotos()
                                                    );

                                                    appointments.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });
                                                    if (appointments.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }

                                                    adapter.setAppointments(appointments);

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
                        } else {
                            List<SaloonAppointment> appointments = MigratedHelper.getSaloonAppointmentsHistory(
                                    clientId,
                                    finalClientMasterFirestoreId,
                                    mSaloonMastersEntityModel.getMonthNotes(),
                                    mSaloonMastersEntityModel.getServices(),
                                    mSaloonMastersEntityModel.getPhotos()
                            );

                            appointments.sort(new Comparator<SaloonAppointment>() {
                                @Override
                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                }
                            });
                            if (appointments.size() == 0) {
                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                recyclerViewAppointments.setVisibility(View.GONE);
                            } else {
                                textViewNoAppointments.setVisibility(View.GONE);
                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                            }

                            adapter.setAppointments(appointments);
                        }
                    }
                } else {
                    // Everything is cached, so the history is built synchronously, with no
                    // Firestore reads.
                    List<SaloonAppointment> appointments = MigratedHelper.getSaloonAppointmentsHistory(
                            clientId,
                            finalClientMasterFirestoreId,
                            mSaloonMastersEntityModel.getMonthNotes(),
                            mSaloonMastersEntityModel.getServices(),
                            mSaloonMastersEntityModel.getPhotos()
                    );

                    appointments.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                        }
                    });
                    if (appointments.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                    } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                    }

                    adapter.setAppointments(appointments);
                }

                // The dialog is created and shown straight away. On the fetch paths the adapter is
                // filled later, from the query callbacks, so the list can appear before its
                // contents arrive.
                builder.setView(dialogLayout);
                alertDialogAppointmentsMini = builder.create();
                Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMini.show();

                // Listeners are attached after the adapter has been set on the list; they apply to
                // rows drawn both now and after the data arrives.
                adapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentClick(String comment) {
                        // The inner dialogs use a 200 ms window against the same shared timestamp.
                        // A comment tap made right after opening the history can still fall inside
                        // that window and be ignored.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.dialog_comment, null);
                        TextView textViewComment = dialogLayout.findViewById(R.id.textViewComment);

                        textViewComment.setText(comment);

                        builder.setView(dialogLayout);
                        alertDialogComment = builder.create();
                        Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogComment.show();
                    }
                });

                adapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoClick(List<Photo> photos) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        startAlertPhoto(0, photos);
                    }
                });

                appCompatButtonAppointmentsOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // Closes only the history dialog; the client card underneath stays open.
                        alertDialogAppointmentsMini.dismiss();
                    }
                });
            }
        });

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.phoneCall(client.getPhoneNumber(), context);
            }
        });
        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(client.getPhoneNumber(), context);
            }
        });
        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Reads the template flag, which is false when unset, and passes it to the
                // WhatsApp launcher.
                boolean whatsAppTemplate = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(client.getPhoneNumber(), context, whatsAppTemplate);
            }
        });
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startViber(client.getPhoneNumber(), "", context);
            }
        });
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Both the phone number and the Telegram handle are passed, matching the alpha
                // rule above, where either one keeps the icon fully visible.
                Utils.startTelegram(client.getPhoneNumber(), client.getTelegram(), "", context);
            }
        });
        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(client.getFacebook(), "", context);
            }
        });
        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(client.getInstagram(), "", context);
            }
        });
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Closes only the client card. The history and comment dialogs are separate
                // AlertDialogs with their own OK handling.
                alertDialogClientMini.dismiss();
            }
        });
    }

}

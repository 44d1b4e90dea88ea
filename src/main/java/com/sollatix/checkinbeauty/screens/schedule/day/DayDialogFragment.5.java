package com.sollatix.checkinbeauty.screens.schedule.day;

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
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonAppointmentAdapter;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for a schedule day. The client card and the appointment history opened from it read
 * masters, clients and cached notes, services and photos from the shared saloon masters models.
 */
public class DayDialogFragment extends DialogFragment {

    private SharedPreferences sharedPreferencesMaster, sharedPreferencesWhatsAppRemindersTemplate;

    private AppCompatButton appCompatButtonOk;

    private AlertDialog alertDialogClientMiniSaloon;

    private AlertDialog alertDialogAppointmentsMiniSaloon;

    private AlertDialog alertDialogCommentSaloon;

    private RecyclerView recyclerViewAppointments;

    private Context context;

    private FirebaseFirestore firebaseFirestore;

    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;

    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime so clock changes do not
     * affect it. Every listener in this class compares against and updates this one value.
     */
    private long timeButtonClick = 0;
    /**
     * Reads made by the current Firestore query: 1 for the query plus one per returned document.
     * It is added to the stored total under "sp_master_last_stat_reads".
     */
    private int reads = 0;

    /**
     * Currency handed to the appointment adapter when the history is built.
     */
    private String currency = "USD";

    /**
     * Builds and shows the client card for a saloon client found by clientId and
     * clientMasterFirestoreId. An empty firestoreClientId means the client has no online profile.
     * The card links to the appointment history and to the contact apps.
     */
    private void startAlertDialogClientMiniSaloon(int clientId, String clientMasterFirestoreId, String firestoreClientId) {
        AlertDialog.Builder builderClientMiniSaloon = new AlertDialog.Builder(context);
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
        AppCompatButton buttonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        // The client is taken from the cached client list; no query is made for the card itself.
        SaloonClient saloonClient = MigratedHelper.getSaloonClient(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getClients());

        textViewClientName.setText(saloonClient.getName());
        textViewClientGroup.setText(Utils.getClientGroupName(saloonClient.getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(saloonClient.getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(saloonClient.getClientGroup().getColor())));

        // The comment line is shown only when the comment is non-empty; an empty comment removes
        // it from the layout.
        if (saloonClient.getComment().length() > 0) {
            textViewClientComment.setText(saloonClient.getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }
        textViewMasterName.setText(saloonClient.getMasterName());

        // A non-empty id marks a client with an online profile: the online badge is shown and the
        // photo comes from that profile's document.
        if (firestoreClientId.length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);

            // The card is shown before this lookup finishes; the photo is loaded into the already
            // visible view when the document arrives.
            firebaseFirestore.collection("clients").document(firestoreClientId).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    if (documentSnapshot.exists()) {
                        FirestoreClient firestoreClient =  documentSnapshot.toObject(FirestoreClient.class);
                        if (firestoreClient != null) {
                            Log.d("FS", "firestoreClient loaded");

                            String firestoreThumbnailToken = firestoreClient.getThumbnailToken();
                            // The profile's own thumbnail, addressed by the profile id and its
                            // token, is preferred. Without a token the personal thumbnail path is
                            // used. Without either, the photo view keeps what the layout gives it.
                            if (firestoreThumbnailToken.length() > 0) {
                                String firestoreClientThumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + firestoreThumbnailToken;
                                Picasso.get().load(firestoreClientThumbnail).into(imageFilterViewClientPhoto);
                            } else {
                                if (saloonClient.getThumbnailPath().length() > 0) {
                                    String firestoreClientThumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath();
                                    Picasso.get().load(firestoreClientThumbnail).into(imageFilterViewClientPhoto);
                                }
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
        } else  {
            // Clients without an online profile use only the personal thumbnail.
            if (saloonClient.getThumbnailPath().length() > 0) {
                String firestoreClientThumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath();
                Picasso.get().load(firestoreClientThumbnail).into(imageFilterViewClientPhoto);
            }

            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Without a phone number, the phone, SMS, WhatsApp and Viber icons are dimmed to 0.2.
        // Telegram stays fully visible when a Telegram handle exists, since it is started with
        // both the phone and the handle. Alpha only changes the look, because the click listeners
        // below are set either way.
        if (saloonClient.getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewViber.setAlpha(0.2f);
            if (saloonClient.getTelegram().length() == 0)
                imageFilterViewTelegram.setAlpha(0.2f);
            else
                imageFilterViewTelegram.setAlpha(1f);
        } else {
            imageFilterViewPhone.setAlpha(1f);
            imageFilterViewSMS.setAlpha(1f);
            imageFilterViewWhatsApp.setAlpha(1f);
            imageFilterViewViber.setAlpha(1f);
            imageFilterViewTelegram.setAlpha(1f);
        }

        // Facebook and Instagram are dimmed independently of the phone number, each by its own
        // field.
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

        builderClientMiniSaloon.setView(dialogView);
        alertDialogClientMiniSaloon = builderClientMiniSaloon.create();
        // A transparent window background lets the layout's own background show. requireNonNull
        // turns a missing window into an immediate exception instead of a later null dereference.
        Objects.requireNonNull(alertDialogClientMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMiniSaloon.show();

        // Opens the appointment history for this client, using cached data when every master is
        // covered and querying only the missing masters otherwise.
        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One timestamp is shared by every button in these dialogs, so a tap on any of
                // them blocks taps on all the others for the next 250 ms. The OK buttons and the
                // history item taps use 200 ms.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder builderAppointmentsMiniSaloon = new AlertDialog.Builder(context);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_appointments_mini_saloon, null);

                TextView textViewNoAppointments = dialogView.findViewById(R.id.textViewNoAppointments);
                RecyclerView recyclerViewAppointments = dialogView.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton buttonOk = dialogView.findViewById(R.id.appCompatButtonOk);

                // One adapter serves every branch below, including the ones that fill it from a
                // query callback after the dialog is already shown.
                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                SaloonAppointmentAdapter adapter = new SaloonAppointmentAdapter(currency);
                recyclerViewAppointments.setAdapter(adapter);

                // The cache counts as complete only when notes, services and photos each hold at
                // least as many entries as there are masters. Sizes are compared, not ids, so this
                // relies on each list holding one entry per master. Otherwise only the missing
                // data is fetched below.
                if (mSaloonMastersEntityModel.getMonthNotes().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                    List<SaloonAppointment> appointmentsList = MigratedHelper.getSaloonAppointmentsHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                    // Sorted newest first. Long.compare avoids the overflow that subtracting two
                    // timestamps could cause.
                    appointmentsList.sort(new Comparator<SaloonAppointment>() {
                        @Override
                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                        }
                    });
                    // An empty history shows the placeholder text in place of the list.
                    if (appointmentsList.size() == 0) {
                        textViewNoAppointments.setVisibility(View.VISIBLE);
                        recyclerViewAppointments.setVisibility(View.GONE);
                    } else {
                        textViewNoAppointments.setVisibility(View.GONE);
                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                    }
                    adapter.setAppointments(appointmentsList);
                } else {
                    // load saloon month notes if total of loads non equals masters size
                    boolean loadMonthNotes = false;
                    boolean found;
                    List<String> consideredMasterIds = new ArrayList<>();
                    // A master counts as missing when no cached month-notes entry carries its id.
                    // Only those ids go into the query, so masters already cached are not read
                    // again.
                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        found = false;
                        for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                                found = true;
                            }
                        }
                        if (!found) {
                            consideredMasterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                            loadMonthNotes = true;
                        }
                    }
                    if (loadMonthNotes) {
                        // The read tally starts at 1 for the query itself, grows by the number of
                        // returned documents, and is then added to the stored total. Example: 5
                        // notes documents make reads 6, and a stored value of 20 becomes 26.
                        reads = 1;

                        firebaseFirestore.collectionGroup("notes")
                                .whereIn("masterId", consideredMasterIds)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // An empty result takes the error branch: nothing is
                                            // cached and the history stays empty, so the next open
                                            // runs the query again.
                                            if (!task.getResult().isEmpty()) {
                                                List<SaloonMasterNotes> monthNotesList = new ArrayList<>();
                                                List<MonthNotesMigrated> tempMonthNotesMigratedList = new ArrayList<>();
                                                int masterNotesCount = 0;

                                                MonthNotesMigrated monthNotes;
                                                for (QueryDocumentSnapshot document : task.getResult()) {
                                                    // Documents lacking a master id or notes are left
                                                    // out of the grouping below.
                                                    monthNotes = document.toObject(MonthNotesMigrated.class);
                                                    if (monthNotes.getMasterId() != null && monthNotes.getNotes() != null) {
                                                        tempMonthNotesMigratedList.add(monthNotes);
                                                    }
                                                    // Counted outside the null check, so documents that
                                                    // fail to map still add to the read statistic. The
                                                    // count is of fetched documents, not of kept ones.
                                                    masterNotesCount++;
                                                }

                                                String masterName;
                                                List<MonthNotesMigrated> masterNotesList;
                                                // Groups the kept notes by master, one entry per
                                                // considered id, with the master's name taken from
                                                // the masters list.
                                                for (int i = 0; i < consideredMasterIds.size(); i++) {
                                                    masterName = "";
                                                    // The last matching master supplies the name; the
                                                    // name stays empty when no master matches the id.
                                                    for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                                        if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(consideredMasterIds.get(i))) {
                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                        }
                                                    }
                                                    masterNotesList = new ArrayList<>();
                                                    for (int j = 0; j < tempMonthNotesMigratedList.size(); j++) {
                                                        if (tempMonthNotesMigratedList.get(j).getMasterId().equals(consideredMasterIds.get(i))) {
                                                            masterNotesList.add(tempMonthNotesMigratedList.get(j));
                                                        }
                                                    }
                                                    // Every considered master gets an entry, even when
                                                    // the query returned no notes for it. This lets the
                                                    // month notes list reach one entry per master, so
                                                    // the next history open takes the cached path
                                                    // instead of querying again. Example: with 4
                                                    // masters, 1 cached and 3 considered, and notes
                                                    // found for only 2 of those 3, the list still grows
                                                    // from 1 to 4 entries.
                                                    monthNotesList.add(new SaloonMasterNotes(consideredMasterIds.get(i), masterName, masterNotesList));
                                                }

                                                List<SaloonMasterNotes> prevMonthNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                                // The cached list is extended in place and set back,
                                                // then published to the shared entity so later opens
                                                // see the added masters.
                                                prevMonthNotesList.addAll(monthNotesList);
                                                mSaloonMastersEntityModel.setMonthNotes(prevMonthNotesList);
                                                sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                reads += masterNotesCount;
                                                int prevReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", prevReads + reads).apply();

                                                // Notes are now complete. The history is shown right
                                                // away only when services and photos were already
                                                // cached; otherwise it waits for the second query
                                                // below.
                                                if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                                        mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                                                    List<SaloonAppointment> appointmentsList = MigratedHelper.getSaloonAppointmentsHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                                    appointmentsList.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });
                                                    if (appointmentsList.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }
                                                    adapter.setAppointments(appointmentsList);
                                                } else {
                                                    // load service and photos if total of loads non equals masters size
                                                    boolean foundSP;
                                                    List<String> consideredSPMasterIds = new ArrayList<>();
                                                    // Missing masters are chosen by services alone.
                                                    // Photos for the same ids come from the same query,
                                                    // so this assumes services and photos are always
                                                    // cached together.
                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                        foundSP = false;
                                                        for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                                                foundSP = true;
                                                            }
                                                        }
                                                        if (!foundSP) {
                                                            consideredSPMasterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                                        }
                                                    }
                                                    List<String> collectionTypeList = new ArrayList<>();
                                                    collectionTypeList.add("services");
                                                    collectionTypeList.add("photos");
                                                    // Reset rather than accumulated, because the notes
                                                    // query's reads were already added to the stored
                                                    // total above. This query is tallied on its own the
                                                    // same way: 1 plus its document count.
                                                    reads = 1;

                                                    firebaseFirestore.collectionGroup("database")
                                                            .whereIn("masterId", consideredSPMasterIds)
                                                            .whereIn("type", collectionTypeList)
                                                            .get()
                                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                    if (task.isSuccessful()) {
                                                                        // As with the notes query, an empty result caches
                                                                        // nothing and shows the error toast, so the next
                                                                        // open queries again.
                                                                        if (!task.getResult().isEmpty()) {
                                                                            List<SaloonMasterServices> servicesList = new ArrayList<>();
                                                                            List<SaloonMasterPhotos> photosList = new ArrayList<>();
                                                                            int servicesPhotosMasterCount = 0;
                                                                            String type;

                                                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                                                // Documents are split by their type field; documents
                                                                                // with no type or any other type are skipped.
                                                                                type = document.getString("type");
                                                                                if (type != null) {
                                                                                    if (type.equals("services")) {
                                                                                        ServicesMigrated servicesMigrated = document.toObject(ServicesMigrated.class);
                                                                                        // A services document is kept only when its master
                                                                                        // id, services and selected services are all
                                                                                        // present.
                                                                                        if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                                            String masterName = "";
                                                                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                                }
                                                                                            }
                                                                                            servicesList.add(new SaloonMasterServices(servicesMigrated.getMasterId(), masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                                                        }
                                                                                    } else if (type.equals("photos")) {
                                                                                        PhotosMigrated photosMigrated = document.toObject(PhotosMigrated.class);
                                                                                        // A photos document is kept only when its master id
                                                                                        // and photos are present.
                                                                                        if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                                            String masterName = "";
                                                                                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                                                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId())) {
                                                                                                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                                                }
                                                                                            }
                                                                                            photosList.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), masterName, photosMigrated.getPhotos()));
                                                                                        }
                                                                                    }
                                                                                }
                                                                                // Counts every fetched document, including ones with
                                                                                // a missing type or a type other than services or
                                                                                // photos, because each was still read.
                                                                                servicesPhotosMasterCount++;
                                                                            }

                                                                            // Services and photos are appended to the cached
                                                                            // lists, not replacing them; entries already held
                                                                            // for other masters stay.
                                                                            List<SaloonMasterServices> mSaloonMasterServices = mSaloonMastersEntityModel.getServices();
                                                                            mSaloonMasterServices.addAll(servicesList);
                                                                            mSaloonMastersEntityModel.setServices(mSaloonMasterServices);

                                                                            List<SaloonMasterPhotos> mSaloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();
                                                                            mSaloonMasterPhotos.addAll(photosList);
                                                                            mSaloonMastersEntityModel.setPhotos(mSaloonMasterPhotos);
                                                                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                                            reads += servicesPhotosMasterCount;
                                                                            int prevReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", prevReads + reads).apply();

                                                                            // Notes, services and photos have all been loaded by
                                                                            // now, so the history is built without a further
                                                                            // completeness check.
                                                                            List<SaloonAppointment> appointmentsList = MigratedHelper.getSaloonAppointmentsHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                                                            appointmentsList.sort(new Comparator<SaloonAppointment>() {
                                                                                @Override
                                                                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                                                }
                                                                            });
                                                                            if (appointmentsList.size() == 0) {
                                                                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                                                                recyclerViewAppointments.setVisibility(View.GONE);
                                                                            } else {
                                                                                textViewNoAppointments.setVisibility(View.GONE);
                                                                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                                            }
                                                                            adapter.setAppointments(appointmentsList);
                                                                        } else {
                                                                            // Reached on a successful but empty result, where
                                                                            // there is no exception to log; only the toast
                                                                            // appears.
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
                                                // Reached when the query succeeded but returned no
                                                // documents; a successful task carries no exception,
                                                // so only the toast appears.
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
                    } else {
                        // Every master already has month notes here, so the failed check above
                        // means services or photos are incomplete. Only that query runs, and its
                        // result alone fills the history.
                        if (mSaloonMastersEntityModel.getServices().size() >= mSaloonMastersModel.getSaloonMasters().size() &&
                                mSaloonMastersEntityModel.getPhotos().size() >= mSaloonMastersModel.getSaloonMasters().size()) {
                            List<SaloonAppointment> appointmentsList = MigratedHelper.getSaloonAppointmentsHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                            appointmentsList.sort(new Comparator<SaloonAppointment>() {
                                @Override
                                public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                    return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                }
                            });
                            if (appointmentsList.size() == 0) {
                                textViewNoAppointments.setVisibility(View.VISIBLE);
                                recyclerViewAppointments.setVisibility(View.GONE);
                            } else {
                                textViewNoAppointments.setVisibility(View.GONE);
                                recyclerViewAppointments.setVisibility(View.VISIBLE);
                            }
                            adapter.setAppointments(appointmentsList);
                        } else {
                            // load service and photos if total of loads non equals masters size
                            boolean foundSP;
                            List<String> consideredSPMasterIds = new ArrayList<>();
                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                foundSP = false;
                                for (int j = 0; j < mSaloonMastersEntityModel.getServices().size(); j++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getServices().get(j).getMasterId())) {
                                        foundSP = true;
                                    }
                                }
                                if (!foundSP) {
                                    consideredSPMasterIds.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                }
                            }
                            List<String> collectionTypeList = new ArrayList<>();
                            collectionTypeList.add("services");
                            collectionTypeList.add("photos");
                            reads = 1;

                            firebaseFirestore.collectionGroup("database")
                                    .whereIn("masterId", consideredSPMasterIds)
                                    .whereIn("type", collectionTypeList)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                            if (task.isSuccessful()) {
                                                if (!task.getResult().isEmpty()) {
                                                    List<SaloonMasterServices> servicesList = new ArrayList<>();
                                                    List<SaloonMasterPhotos> photosList = new ArrayList<>();
                                                    int servicesPhotosMasterCount = 0;
                                                    String type;

                                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                                        type = document.getString("type");
                                                        if (type != null) {
                                                            if (type.equals("services")) {
                                                                ServicesMigrated servicesMigrated = document.toObject(ServicesMigrated.class);
                                                                if (servicesMigrated.getMasterId() != null && servicesMigrated.getServices() != null && servicesMigrated.getSelectedServices() != null) {
                                                                    String masterName = "";
                                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(servicesMigrated.getMasterId())) {
                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                        }
                                                                    }
                                                                    servicesList.add(new SaloonMasterServices(servicesMigrated.getMasterId(), masterName, servicesMigrated.getServices(), servicesMigrated.getSelectedServices()));
                                                                }
                                                            } else if (type.equals("photos")) {
                                                                PhotosMigrated photosMigrated = document.toObject(PhotosMigrated.class);
                                                                if (photosMigrated.getMasterId() != null && photosMigrated.getPhotos() != null) {
                                                                    String masterName = "";
                                                                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                                                                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(photosMigrated.getMasterId())) {
                                                                            masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                                                                        }
                                                                    }
                                                                    photosList.add(new SaloonMasterPhotos(photosMigrated.getMasterId(), masterName, photosMigrated.getPhotos()));
                                                                }
                                                            }
                                                        }
                                                        servicesPhotosMasterCount++;
                                                    }

                                                    List<SaloonMasterServices> mSaloonMasterServices = mSaloonMastersEntityModel.getServices();
                                                    mSaloonMasterServices.addAll(servicesList);
                                                    mSaloonMastersEntityModel.setServices(mSaloonMasterServices);

                                                    List<SaloonMasterPhotos> mSaloonMasterPhotos = mSaloonMastersEntityModel.getPhotos();
                                                    mSaloonMasterPhotos.addAll(photosList);
                                                    mSaloonMastersEntityModel.setPhotos(mSaloonMasterPhotos);
                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                    reads += servicesPhotosMasterCount;
                                                    int prevReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", prevReads + reads).apply();

                                                    List<SaloonAppointment> appointmentsList = MigratedHelper.getSaloonAppointmentsHistory(clientId, clientMasterFirestoreId, mSaloonMastersEntityModel.getMonthNotes(), mSaloonMastersEntityModel.getServices(), mSaloonMastersEntityModel.getPhotos());
                                                    appointmentsList.sort(new Comparator<SaloonAppointment>() {
                                                        @Override
                                                        public int compare(SaloonAppointment o1, SaloonAppointment o2) {
                                                            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                                        }
                                                    });
                                                    if (appointmentsList.size() == 0) {
                                                        textViewNoAppointments.setVisibility(View.VISIBLE);
                                                        recyclerViewAppointments.setVisibility(View.GONE);
                                                    } else {
                                                        textViewNoAppointments.setVisibility(View.GONE);
                                                        recyclerViewAppointments.setVisibility(View.VISIBLE);
                                                    }
                                                    adapter.setAppointments(appointmentsList);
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
                }

                // The dialog is shown immediately, before any query completes. The query callbacks
                // fill the adapter and switch the placeholder and list visibility once their data
                // arrives.
                builderAppointmentsMiniSaloon.setView(dialogView);
                alertDialogAppointmentsMiniSaloon = builderAppointmentsMiniSaloon.create();
                Objects.requireNonNull(alertDialogAppointmentsMiniSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMiniSaloon.show();

                adapter.setOnCommentSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnCommentSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentClick(String comment) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        AlertDialog.Builder builderComment = new AlertDialog.Builder(context);
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment, null);

                        TextView textViewComment = dialogView.findViewById(R.id.textViewComment);

                        textViewComment.setText(comment);

                        builderComment.setView(dialogView);
                        alertDialogCommentSaloon = builderComment.create();
                        Objects.requireNonNull(alertDialogCommentSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                        alertDialogCommentSaloon.show();
                    }
                });

                // Opens the photo viewer for the appointment's photos, passing 0 as the first
                // argument.
                adapter.setOnPhotoSaloonAppointmentsHistoryClickListener(new SaloonAppointmentAdapter.OnPhotoSaloonAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoClick(List<Photo> photoList) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        startAlertPhoto(0, photoList);
                    }
                });

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        alertDialogAppointmentsMiniSaloon.dismiss();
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

                Utils.phoneCall(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(saloonClient.getPhoneNumber(), context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The template flag is false when it was never stored.
                boolean templateVersion = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(saloonClient.getPhoneNumber(), context, templateVersion);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startViber(saloonClient.getPhoneNumber(), "", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Telegram gets both the phone number and the handle, which is why its icon stays
                // active when only the handle exists.
                Utils.startTelegram(saloonClient.getPhoneNumber(), saloonClient.getTelegram(), "", context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(saloonClient.getFacebook(), "", context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(saloonClient.getInstagram(), "", context);
            }
        });

        // Closes only the client card; the history dialog has its own OK button, which dismisses
        // that dialog alone.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogClientMiniSaloon.dismiss();
            }
        });
    }

}

package com.sollatix.checkinbeauty.screens.schedule.day;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.DayAppointment;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SpinnerClientGroup;
import com.sollatix.checkinbeauty.screens.clients.appointments.AppointmentAdapter;
import com.sollatix.checkinbeauty.screens.clients.groups.SpinnerClientGroupAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for one day's schedule. The method shown builds a client summary dialog and the edit,
 * history and contact dialogs nested in it. Client data comes from the shared migrated models when
 * the master's database is migrated and those models are set; in every other case it comes from
 * SQLite.
 */
public class DayDialogFragment extends DialogFragment {

    private Context context;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SharedReload sharedReload;
    private ReloadModel mReloadModel;
    private boolean setReloadModel = false;
    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime(). Every click handler below
     * reads and updates this one field, so the debounce works across all dialogs opened from this
     * fragment.
     */
    private long timeButtonClick = 0;

    private AlertDialog alertDialogComment, alertDialogClientMini;
    private AlertDialog alertDialogAppointmentsMini, alertDialogClientNameCommentGroup, alertDialogClientContacts;
    private AppCompatButton appCompatButtonOk;
    private RecyclerView recyclerViewAppointments;
    private TextView textViewTips;
    private SQLiteDatabase sqLiteDatabase;
    private DayAppointmentsAdapter dayAppointmentsAdapter;
    /**
     * Group chosen in the name/comment/group editor. It is reset to the client's current group
     * each time that editor opens, and the spinner updates it. The value 1 applies only before the
     * editor is first opened.
     */
    private int selectedClientGroupId = 1;
    /**
     * Day whose appointments are reloaded from SQLite after a contact edit on the non-migrated
     * path.
     */
    private String date = "";
    /**
     * Currency code passed to Utils.getCurrency for the paid and tips totals and the history list.
     * It is "USD" until something sets it.
     */
    private String currency = "USD";
    private FirebaseFirestore firebaseFirestore;
    /**
     * Set to true when a migrated client edit commits. On that path the mini dialog is closed but
     * not rebuilt, so this flag is the only record that the client changed.
     */
    private boolean clientChanged = false;

    private MasterModel mMasterModel;
    private SharedPreferences sharedPreferencesMaster;
    private ClientsModel mClientsModel;
    private NotesModel mNotesModel;
    private PhotosModel mPhotosModel;
    private ServicesModel mServicesModel;

    private List<DayAppointment> dayAppointments = new ArrayList<>();

    /**
     * Builds and shows the client summary for clientId. firestoreClientId must not be null. It is
     * empty when the client has no online profile; otherwise it is that profile's document id in
     * the "clients" collection.
     */
    private void startAlertDialogClientMini(int clientId, String firestoreClientId) {
        AlertDialog.Builder alertDialogBuilderClientMini = new AlertDialog.Builder(context);
        View viewAlert = getLayoutInflater().inflate(R.layout.dialog_client_mini,null);
        ConstraintLayout constraintLayoutClientPhotoBackground = viewAlert.findViewById(R.id.constraintLayoutClientPhotoBackground);
        ConstraintLayout constraintLayoutClient = viewAlert.findViewById(R.id.constraintLayoutClientHeader);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = viewAlert.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = viewAlert.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = viewAlert.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSms = viewAlert.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = viewAlert.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = viewAlert.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = viewAlert.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = viewAlert.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = viewAlert.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = viewAlert.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = viewAlert.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = viewAlert.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = viewAlert.findViewById(R.id.textViewClientComment);
        TextView textViewEditContacts = viewAlert.findViewById(R.id.textViewEditContacts);
        TextView textViewPayedForServices = viewAlert.findViewById(R.id.textViewPayedForServices);
        TextView textViewTips = viewAlert.findViewById(R.id.textViewTips);
        AppCompatButton buttonOk = viewAlert.findViewById(R.id.appCompatButtonOk);

        // Chooses the data source. SQLite is used when the master model is not set, the database
        // is not migrated, or either the clients model or the notes model is missing. Only when
        // both are set is the profile assembled from the migrated data.
        ClientProfile clientProfile = null;
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null && mNotesModel != null) {
                    clientProfile = MigratedHelper.getClientProfile(
                            clientId,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups(),
                            mNotesModel.getMonthNotesMigrated()
                    );
                } else {
                    clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
                }
            } else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
            }
        } else {
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        }

        // The code below assumes the profile, its client and its group are present, and that name,
        // comment, thumbnail path and contact strings are non-null, because length() is called on
        // them.
        textViewClientName.setText(clientProfile.getClient().getName());
        textViewClientGroup.setText(Utils.getClientGroupName(clientProfile.getClient().getClientGroup().getName(),context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context,Utils.getClientGroupBackground(clientProfile.getClient().getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context,Utils.getClientGroupPhotoBackground(clientProfile.getClient().getClientGroup().getColor())));

        // An empty comment hides the view entirely with GONE, so it takes no space in the layout.
        if (clientProfile.getClient().getComment().length() > 0) {
            textViewClientComment.setText(clientProfile.getClient().getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        textViewPayedForServices.setText(Utils.getCurrency(currency,context) + " " + Utils.getThousandFormat(clientProfile.getPayed()));
        textViewTips.setText(Utils.getCurrency(currency,context) + " " + Utils.getThousandFormat(clientProfile.getTips()));

        // The online badge appears before the fetch finishes. It stays visible even if the fetch
        // fails or the document is missing.
        if (firestoreClientId.length() > 0) { // has clientFirestore
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            ClientProfile finalClientProfile = clientProfile;
            firebaseFirestore.collection("clients")
                    .document(firestoreClientId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()) {
                                // toObject can return null even when the document exists. That
                                // case gets the same loading-error toast as a failed request.
                                FirestoreClient getFirestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                if (getFirestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");
                                    // firestoreClient loaded success

                                    if (getFirestoreClient.getThumbnailToken().length() > 0) {
                                        Picasso.get()
                                                .load("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/client-thumbnail%2F" +
                                                        getFirestoreClient.getId() +
                                                        "?alt=media&token=" +
                                                        getFirestoreClient.getThumbnailToken())
                                                .into(imageFilterViewClientPhoto);
                                    } else { // firestoreClient has no thumbnail
                                        // The locally stored thumbnail is used only when the
                                        // online profile has no token. If neither exists, the
                                        // layout's default image stays.
                                        if (finalClientProfile.getClient().getThumbnailPath().length() > 0) {
                                            Picasso.get()
                                                    .load("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F" +
                                                            finalClientProfile.getClient().getThumbnailPath())
                                                    .into(imageFilterViewClientPhoto);
                                        }
                                    }
                                } else {
                                    Log.d("FS", "getFirestoreClient is null");
                                    //firestoreClient failed
                                    Toast.makeText(context,context.getString(R.string.toast_error_laoding_firestore_client),Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Log.d("FS", "getFirestoreClient not exists");
                                //firestoreClient failed
                                Toast.makeText(context,context.getString(R.string.toast_error_firestore_client_not_exists),Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // On failure the dialog stays open with the default photo; only a log
                            // line and a toast are produced.
                            Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                            Toast.makeText(context,context.getString(R.string.toast_error_laoding_firestore_client),Toast.LENGTH_LONG).show();
                        }
                    });
        } else {  // no clientFirestore

            // Without an online profile, only the locally stored thumbnail path is tried.
            if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                Picasso.get()
                        .load("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath())
                        .into(imageFilterViewClientPhoto);
            }

            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Icons are dimmed to 0.2 alpha when their contact is empty, but their click listeners are
        // still attached. Telegram stays at full alpha whenever a phone number exists, because it
        // can be reached by phone as well as by handle.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2F);
            imageFilterViewSms.setAlpha(0.2F);
            imageFilterViewWhatsApp.setAlpha(0.2F);
            imageFilterViewViber.setAlpha(0.2F);

            if (clientProfile.getClient().getTelegram().length() == 0) {
                imageFilterViewTelegram.setAlpha(0.2F);
            } else {
                imageFilterViewTelegram.setAlpha(1.0F);
            }
        } else {
            imageFilterViewPhone.setAlpha(1.0F);
            imageFilterViewSms.setAlpha(1.0F);
            imageFilterViewWhatsApp.setAlpha(1.0F);
            imageFilterViewViber.setAlpha(1.0F);
            imageFilterViewTelegram.setAlpha(1.0F);
        }

        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2F);
        } else {
            imageFilterViewFacebook.setAlpha(1.0F);
        }

        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2F);
        } else {
            imageFilterViewInstagram.setAlpha(1.0F);
        }

        alertDialogBuilderClientMini.setView(viewAlert);
        alertDialogClientMini = alertDialogBuilderClientMini.create();
        // create() has produced a window by now; requireNonNull fails fast if it has not. The
        // transparent background leaves only the inflated layout's own background visible.
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();

        // This is an effectively final copy for the anonymous listeners. It holds the profile as
        // loaded when this dialog was built, so later edits are not seen until the dialog is built
        // again.
        ClientProfile finalClientProfile1 = clientProfile;
        constraintLayoutClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap within 250 ms of any accepted tap is ignored, in this dialog or any nested
                // one. The nested dialogs use 200 ms.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogEditClientNameCommentGroup = new AlertDialog.Builder(context);
                View viewAlertEditClientNameCommentGroup = getLayoutInflater().inflate(R.layout.dialog_edit_client_name_comment_group,null);
                AppCompatEditText appCompatEditTextName = viewAlertEditClientNameCommentGroup.findViewById(R.id.appCompatEditTextName);
                AppCompatEditText appCompatEditTextClientComment = viewAlertEditClientNameCommentGroup.findViewById(R.id.appCompatEditTextClientComment);
                AppCompatSpinner appCompatSpinnerClientGroup = viewAlertEditClientNameCommentGroup.findViewById(R.id.appCompatSpinnerClientGroup);
                AppCompatButton buttonOk = viewAlertEditClientNameCommentGroup.findViewById(R.id.appCompatButtonOk);
                appCompatEditTextName.setText(finalClientProfile1.getClient().getName());
                appCompatEditTextClientComment.setText(finalClientProfile1.getClient().getComment());

                alertDialogEditClientNameCommentGroup.setView(viewAlertEditClientNameCommentGroup);
                alertDialogClientNameCommentGroup = alertDialogEditClientNameCommentGroup.create();
                Objects.requireNonNull(alertDialogClientNameCommentGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientNameCommentGroup.show();

                // The editor starts from the client's stored group, not from a group picked in an
                // earlier, cancelled editor.
                selectedClientGroupId = finalClientProfile1.getClient().getGroupId();
                List<ClientGroup> clientGroups = new ArrayList<>();
                // When mMasterModel is null, the list stays empty, the spinner has no items and
                // selSpinnerItem stays 0.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mClientsModel != null) {
                            clientGroups = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
                        } else {
                            clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                        }
                    } else {
                        clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                    }
                }

                // The array keeps the same order as clientGroups, so a spinner position is also an
                // index into both. If the current group id is not found, the first item is
                // selected.
                SpinnerClientGroup[] spinnerClientGroups = new SpinnerClientGroup[clientGroups.size()];
                int selSpinnerItem = 0;
                for (int i = 0; i < clientGroups.size(); i++) {
                    spinnerClientGroups[i] = new SpinnerClientGroup();
                    spinnerClientGroups[i].setId(clientGroups.get(i).getId());
                    spinnerClientGroups[i].setName(clientGroups.get(i).getName());
                    spinnerClientGroups[i].setColor(clientGroups.get(i).getColor());

                    if (selectedClientGroupId == clientGroups.get(i).getId()) {
                        selSpinnerItem = i;
                    }
                }

                SpinnerClientGroupAdapter spinnerAdapter = new SpinnerClientGroupAdapter(context, android.R.layout.simple_spinner_dropdown_item, spinnerClientGroups);
                appCompatSpinnerClientGroup.setAdapter(spinnerAdapter);
                // The spinner's initial selection can fire onItemSelected, which only writes back
                // the same group id.
                appCompatSpinnerClientGroup.setSelection(selSpinnerItem);

                // Only an active subscription allows changing the group. Without one, the spinner
                // still shows the current group, and that id is saved unchanged.
                if (mMasterModel.isSubsActive()) {
                    appCompatSpinnerClientGroup.setFocusable(true);
                    appCompatSpinnerClientGroup.setEnabled(true);
                    appCompatSpinnerClientGroup.setClickable(true);
                } else {
                    appCompatSpinnerClientGroup.setFocusable(false);
                    appCompatSpinnerClientGroup.setClickable(false);
                    appCompatSpinnerClientGroup.setEnabled(false);
                }

                appCompatSpinnerClientGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // i is the spinner position, and it indexes spinnerClientGroups in the
                        // same order the adapter shows.
                        selectedClientGroupId = spinnerClientGroups[i].getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}
                });
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps inside the editors are debounced at 200 ms against the same shared
                        // timestamp.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // A blank name, after trimming, does nothing: no save, no message, and the
                        // dialog stays open. A blank comment is saved as "".
                        if (appCompatEditTextName.getText() != null && appCompatEditTextName.getText().toString().trim().length() > 0) {
                            String name = appCompatEditTextName.getText().toString().trim();
                            String comment = "";
                            if (appCompatEditTextClientComment.getText() != null && appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                comment = appCompatEditTextClientComment.getText().toString().trim();
                            }

                            // When mMasterModel is null, the OK tap has no effect.
                            if (mMasterModel != null) {
                                if (mMasterModel.isDbMigrated()) {
                                    // The migrated edit needs a network connection. Offline, only
                                    // a toast is shown and nothing is written.
                                    if (Utils.isNetworkAvailable(context)) {
                                        showLoading();

                                        // All migrated clients live in one document,
                                        // masters/{id}/database/clients, inside its "clients"
                                        // array.
                                        DocumentReference documentReference = firebaseFirestore.collection("masters")
                                                .document(mMasterModel.getId())
                                                .collection("database")
                                                .document("clients");

                                        String finalComment = comment;
                                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                            @Override
                                            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                // If the document is missing or no entry's A equals
                                                // clientId, nothing is updated. The transaction
                                                // still completes, so the success listener closes
                                                // both dialogs and sets clientChanged.
                                                ClientsMigrated clientsMigrated1 = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                                if (clientsMigrated1 != null) {
                                                    // clientsMigrated1 get success

                                                    List<ClientMigrated> clients = clientsMigrated1.getClients();

                                                    for (int i = 0; i < clients.size(); i++) {
                                                        if (clients.get(i).getA() == clientId) {
                                                            ClientMigrated clientMigrated1 = clients.get(i);

                                                            // A new object is built instead of modifying
                                                            // clientMigrated1, because clientMigrated1 must
                                                            // still equal the stored element for arrayRemove to
                                                            // match it. Every field is copied from the stored
                                                            // entry except B, D and F. B takes
                                                            // selectedClientGroupId, D the trimmed name, and F
                                                            // the comment.
                                                            ClientMigrated clientMigrated2 = new ClientMigrated();
                                                            clientMigrated2.setA(clients.get(i).getA());
                                                            clientMigrated2.setB(selectedClientGroupId);
                                                            clientMigrated2.setC(clients.get(i).getC());
                                                            clientMigrated2.setD(name);
                                                            clientMigrated2.setE(clients.get(i).getE());
                                                            clientMigrated2.setF(finalComment);
                                                            clientMigrated2.setG(clients.get(i).getG());
                                                            clientMigrated2.setH(clients.get(i).getH());
                                                            clientMigrated2.setI(clients.get(i).getI());
                                                            clientMigrated2.setJ(clients.get(i).getJ());
                                                            clientMigrated2.setK(clients.get(i).getK());
                                                            clientMigrated2.setL(clients.get(i).getL());
                                                            clientMigrated2.setM(clients.get(i).isM());

                                                            // arrayRemove deletes only array elements equal in
                                                            // every field to the object given, so the entry read
                                                            // in this same transaction is passed back as it was.
                                                            // arrayUnion then appends the edited copy at the
                                                            // end, which moves the client to the end of the
                                                            // array after every edit. Both updates are committed
                                                            // together or not at all.
                                                            transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigrated1));
                                                            transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigrated2));

                                                            // Usage counters in shared preferences: one read for
                                                            // transaction.get and two writes for the two
                                                            // updates. They are added only when a matching entry
                                                            // is found; for example, 10 reads and 4 writes
                                                            // become 11 and 6. apply() saves asynchronously.
                                                            int numberReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", numberReads + 1).apply();
                                                            int numberWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", numberWrites + 2).apply();
                                                        }
                                                    }
                                                }
                                                return null;
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Log.d("FS", "Transaction success!");
                                                hideLoading();

                                                // The mini dialog is closed, not rebuilt, on this
                                                // path. The field alertDialogClientNameCommentGroup
                                                // still refers to this editor, because another
                                                // editor cannot be opened while this one is in
                                                // front.
                                                alertDialogClientNameCommentGroup.dismiss();
                                                alertDialogClientMini.dismiss();
                                                clientChanged = true;
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.d("FS", "Transaction failure.", e);
                                                hideLoading();

                                                Toast.makeText(context,context.getString(R.string.toast_error_edit_client),Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        Toast.makeText(context,context.getString(R.string.toast_error_please_turn_on_internet),Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // On the SQLite path the summary is rebuilt at once. The new
                                    // call reads the edited client back from SQLite and replaces
                                    // alertDialogClientMini with the new dialog.
                                    if (SQLiteHelper.getInstance(context).editClientNameCommentGroup(sqLiteDatabase,clientId,name,comment,selectedClientGroupId)) {
                                        alertDialogClientNameCommentGroup.dismiss();
                                        alertDialogClientMini.dismiss();
                                        startAlertDialogClientMini(clientId,firestoreClientId);
                                    } else {
                                        Toast.makeText(context,context.getString(R.string.toast_error_edit_client),Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });

        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogBuilderAppointmentsMini = new AlertDialog.Builder(context);
                View viewAlertAppointmentsMini = getLayoutInflater().inflate(R.layout.dialog_appointments_mini,null);
                TextView textViewNoAppointments = viewAlertAppointmentsMini.findViewById(R.id.textViewNoAppointments);
                TextView textViewRemindAboutAllAppointments = viewAlertAppointmentsMini.findViewById(R.id.textViewRemindAboutAllAppointments);
                RecyclerView recyclerViewAppointments = viewAlertAppointmentsMini.findViewById(R.id.recyclerViewAppointments);
                AppCompatButton buttonOk = viewAlertAppointmentsMini.findViewById(R.id.appCompatButtonOk);

                // Same source rule as the profile. Migrated history needs the notes, photos and
                // services models to be set. When mMasterModel is null, the list stays empty.
                List<Appointment> appointments = new ArrayList<>();
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mNotesModel != null && mPhotosModel != null && mServicesModel != null) {
                            appointments = MigratedHelper.getAppointmentsHistory(
                                    clientId,
                                    mNotesModel.getMonthNotesMigrated(),
                                    mPhotosModel.getPhotosMigrated().getPhotos(),
                                    mServicesModel.getServicesMigrated().getSelectedServices(),
                                    mServicesModel.getServicesMigrated().getServices()
                            );
                        } else {
                            appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(clientId);
                        }
                    } else {
                        appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(clientId);
                    }
                }

                // Newest first, by timestamp in descending order. The same order is passed on to
                // sendRemind below.
                appointments.sort(new Comparator<Appointment>() {
                    @Override
                    public int compare(Appointment appointment1, Appointment appointment2) {
                        return Long.compare(appointment2.getTimestamp(), appointment1.getTimestamp());
                    }
                });

                // INVISIBLE keeps the reminder link's space in the layout, so the header does not
                // shift when there are no appointments.
                if (appointments.size() == 0) {
                    textViewNoAppointments.setVisibility(View.VISIBLE);
                    textViewRemindAboutAllAppointments.setVisibility(View.INVISIBLE);
                } else {
                    textViewNoAppointments.setVisibility(View.GONE);
                    textViewRemindAboutAllAppointments.setVisibility(View.VISIBLE);
                }

                recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL,false));
                AppointmentAdapter appointmentAdapter = new AppointmentAdapter(appointments,currency);
                recyclerViewAppointments.setAdapter(appointmentAdapter);

                alertDialogBuilderAppointmentsMini.setView(viewAlertAppointmentsMini);
                alertDialogAppointmentsMini = alertDialogBuilderAppointmentsMini.create();
                Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogAppointmentsMini.show();

                appointmentAdapter.setOnPhotoAppointmentsHistoryClickListener(new AppointmentAdapter.OnPhotoAppointmentsHistoryClickListener() {
                    @Override
                    public void onPhotoAppointmentsHistoryClick(List<Photo> photos) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // The photo viewer always opens at the first photo of the tapped
                        // appointment.
                        startAlertPhoto(0,photos);
                    }
                });

                appointmentAdapter.setOnCommentAppointmentsHistoryClickListener(new AppointmentAdapter.OnCommentAppointmentsHistoryClickListener() {
                    @Override
                    public void onCommentAppointmentsHistoryClickListener(String comment) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        // Viewing a comment needs the master profile to be loaded and the
                        // subscription to be active. A null or still-loading profile gets the same
                        // toast.
                        if (mMasterModel != null) {
                            if (!mMasterModel.isLoading()) {
                                if (mMasterModel.isSubsActive()) {
                                    AlertDialog.Builder alertDialogBuilderComment = new AlertDialog.Builder(context);
                                    View viewAlertComment = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                                    TextView textViewComment = viewAlertComment.findViewById(R.id.textViewComment);
                                    textViewComment.setText(comment);

                                    alertDialogBuilderComment.setView(viewAlertComment);
                                    alertDialogComment = alertDialogBuilderComment.create();
                                    Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                                    alertDialogComment.show();
                                } else {
                                    // Without a subscription, both dialogs close, the
                                    // navigate-to-subscriptions request is stored in mReloadModel
                                    // and published through sharedReload, setReloadModel is
                                    // raised, and then the fragment itself is dismissed. The flags
                                    // are set before dismiss().
                                    alertDialogAppointmentsMini.dismiss();
                                    alertDialogClientMini.dismiss();
                                    mReloadModel.setNavigateToSubscriptions(true);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();
                                }
                            } else {
                                Toast.makeText(context,context.getString(R.string.toast_profile_is_loading),Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context,context.getString(R.string.toast_profile_is_loading),Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // This is an effectively final copy of the sorted list, so reminders follow the
                // newest-first order.
                List<Appointment> finalAppointments = appointments;
                textViewRemindAboutAllAppointments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        if (mMasterModel != null) {
                            if (!mMasterModel.isLoading()) {
                                if (mMasterModel.isSubsActive()) {
                                    // Sending reminders follows the same loaded-and-subscribed
                                    // rule as viewing comments.
                                    sendRemind(finalAppointments, clientId);
                                } else {
                                    alertDialogAppointmentsMini.dismiss();
                                    alertDialogClientMini.dismiss();
                                    mReloadModel.setNavigateToSubscriptions(true);
                                    sharedReload.setReloadModel(mReloadModel);
                                    setReloadModel = true;
                                    dismiss();
                                }
                            } else {
                                Toast.makeText(context,context.getString(R.string.toast_profile_is_loading),Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context,context.getString(R.string.toast_profile_is_loading),Toast.LENGTH_LONG).show();
                        }
                    }
                });

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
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
                // The contact actions run even when the icon is dimmed, and they receive the empty
                // value as it is.
                Utils.phoneCall(finalClientProfile1.getClient().getPhoneNumber(),context);
            }
        });

        imageFilterViewSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startSMS(finalClientProfile1.getClient().getPhoneNumber(),context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // The flag is read on each tap and defaults to false when it was never saved.
                boolean isWhatsAppRemindersTemplateVersion = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version",false);
                Utils.startWhatsApp(finalClientProfile1.getClient().getPhoneNumber(),context, isWhatsAppRemindersTemplateVersion);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startViber(finalClientProfile1.getClient().getPhoneNumber(),"", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Telegram receives both the phone number and the handle, matching the alpha rule
                // above.
                Utils.startTelegram(finalClientProfile1.getClient().getPhoneNumber(),finalClientProfile1.getClient().getTelegram(),"",context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startFacebook(finalClientProfile1.getClient().getFacebook(),"",context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startInstagram(finalClientProfile1.getClient().getInstagram(),"",context);
            }
        });
        // The contact editor is debounced at 200 ms, unlike the 250 ms used by the other summary
        // actions.
        textViewEditContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogEditClientContacts = new AlertDialog.Builder(context);
                View viewAlertEditClientContacts = getLayoutInflater().inflate(R.layout.dialog_edit_client_contacts,null);
                AppCompatEditText appCompatEditTextClientPhoneNumber = viewAlertEditClientContacts.findViewById(R.id.appCompatEditTextPhoneNumber);
                AppCompatEditText appCompatEditTextTelegram = viewAlertEditClientContacts.findViewById(R.id.appCompatEditTextTelegram);
                AppCompatEditText appCompatEditTextFacebook = viewAlertEditClientContacts.findViewById(R.id.appCompatEditTextFacebook);
                AppCompatEditText appCompatEditTextInstagram = viewAlertEditClientContacts.findViewById(R.id.appCompatEditTextInstagram);
                AppCompatButton buttonOk = viewAlertEditClientContacts.findViewById(R.id.appCompatButtonOk);
                // The fields start from the profile captured when the summary was built.
                appCompatEditTextClientPhoneNumber.setText(finalClientProfile1.getClient().getPhoneNumber());
                appCompatEditTextTelegram.setText(finalClientProfile1.getClient().getTelegram());
                appCompatEditTextFacebook.setText(finalClientProfile1.getClient().getFacebook());
                appCompatEditTextInstagram.setText(finalClientProfile1.getClient().getInstagram());

                alertDialogEditClientContacts.setView(viewAlertEditClientContacts);
                alertDialogClientContacts = alertDialogEditClientContacts.create();
                Objects.requireNonNull(alertDialogClientContacts.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientContacts.show();

                // The phone number can always be edited. Telegram, Facebook and Instagram can be
                // edited only with an active subscription; otherwise their current values are
                // shown and saved back unchanged.
                if (mMasterModel.isSubsActive()) {
                    appCompatEditTextTelegram.setFocusable(true);
                    appCompatEditTextTelegram.setEnabled(true);
                    appCompatEditTextTelegram.setClickable(true);

                    appCompatEditTextFacebook.setFocusable(true);
                    appCompatEditTextFacebook.setEnabled(true);
                    appCompatEditTextFacebook.setClickable(true);

                    appCompatEditTextInstagram.setFocusable(true);
                    appCompatEditTextInstagram.setEnabled(true);
                    appCompatEditTextInstagram.setClickable(true);
                } else {
                    appCompatEditTextTelegram.setFocusable(false);
                    appCompatEditTextTelegram.setClickable(false);
                    appCompatEditTextTelegram.setEnabled(false);

                    appCompatEditTextFacebook.setFocusable(false);
                    appCompatEditTextFacebook.setEnabled(false);
                    appCompatEditTextFacebook.setClickable(false);

                    appCompatEditTextInstagram.setFocusable(false);
                    appCompatEditTextInstagram.setEnabled(false);
                    appCompatEditTextInstagram.setClickable(false);
                }

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // All four Editables must be non-null or the tap does nothing. Each value
                        // is trimmed, and a blank field is saved as "", which clears that contact
                        // and dims its icon the next time the summary is built.
                        if (appCompatEditTextClientPhoneNumber.getText() != null &&
                                appCompatEditTextTelegram.getText() != null &&
                                appCompatEditTextFacebook.getText() != null &&
                                appCompatEditTextInstagram.getText() != null) {
                            String phoneNumber = "";
                            if (appCompatEditTextClientPhoneNumber.getText() != null && appCompatEditTextClientPhoneNumber.getText().toString().trim().length() > 0) {
                                phoneNumber = appCompatEditTextClientPhoneNumber.getText().toString().trim();
                            }
                            String telegram = "";
                            if (appCompatEditTextTelegram.getText().toString().trim().length() > 0) {
                                telegram = appCompatEditTextTelegram.getText().toString().trim();
                            }
                            String facebook = "";
                            if (appCompatEditTextFacebook.getText().toString().trim().length() > 0) {
                                facebook = appCompatEditTextFacebook.getText().toString().trim();
                            }
                            String instagram = "";
                            if (appCompatEditTextInstagram.getText().toString().trim().length() > 0) {
                                instagram = appCompatEditTextInstagram.getText().toString().trim();
                            }

                            // When mMasterModel is null, the save has no effect.
                            if (mMasterModel != null) {
                                if (mMasterModel.isDbMigrated()) {
                                    showLoading();

                                    // This targets the same single clients document as the name
                                    // editor.
                                    DocumentReference documentReference = firebaseFirestore.collection("masters")
                                            .document(mMasterModel.getId())
                                            .collection("database")
                                            .document("clients");

                                    String finalPhoneNumber = phoneNumber;
                                    String finalTelegram = telegram;
                                    String finalFacebook = facebook;
                                    String finalInstagram1 = instagram;
                                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                        @Override
                                        public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                            ClientsMigrated clientsMigrated1 = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                            if (clientsMigrated1 != null) {
                                                // clientsMigrated1 get success

                                                List<ClientMigrated> clients = clientsMigrated1.getClients();

                                                for (int i = 0; i < clients.size(); i++) {
                                                    if (clients.get(i).getA() == clientId) {
                                                        ClientMigrated clientMigrated1 = clients.get(i);

                                                        // The same copy-and-replace pattern as the name
                                                        // editor. E takes the phone number, G Instagram, H
                                                        // Facebook and I Telegram; every other field is
                                                        // copied from the stored entry so that arrayRemove
                                                        // below still matches the original element.
                                                        ClientMigrated clientMigrated2 = new ClientMigrated();
                                                        clientMigrated2.setA(clients.get(i).getA());
                                                        clientMigrated2.setB(clients.get(i).getB());
                                                        clientMigrated2.setC(clients.get(i).getC());
                                                        clientMigrated2.setD(clients.get(i).getD());
                                                        clientMigrated2.setE(finalPhoneNumber);
                                                        clientMigrated2.setF(clients.get(i).getF());
                                                        clientMigrated2.setG(finalInstagram1);
                                                        clientMigrated2.setH(finalFacebook);
                                                        clientMigrated2.setI(finalTelegram);
                                                        clientMigrated2.setJ(clients.get(i).getJ());
                                                        clientMigrated2.setK(clients.get(i).getK());
                                                        clientMigrated2.setL(clients.get(i).getL());
                                                        clientMigrated2.setM(clients.get(i).isM());

                                                        // arrayRemove matches by value, then arrayUnion
                                                        // appends the copy at the end. Both updates commit
                                                        // together or not at all.
                                                        transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigrated1));
                                                        transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigrated2));

                                                        // One read and two writes are counted per matching
                                                        // entry, as in the name editor.
                                                        int numberReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", numberReads + 1).apply();
                                                        int numberWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", numberWrites + 2).apply();
                                                    }
                                                }
                                            }
                                            return null;
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d("FS", "Transaction success!");
                                            hideLoading();

                                            // As in the name editor, the summary is closed, not
                                            // rebuilt, and clientChanged records the edit.
                                            alertDialogClientContacts.dismiss();
                                            alertDialogClientMini.dismiss();
                                            clientChanged = true;
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Log.d("FS", "Transaction failure.", e);
                                            hideLoading();

                                            Toast.makeText(context,context.getString(R.string.toast_error_edit_client),Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    // On the SQLite path the summary is not rebuilt. Instead the
                                    // adapter is cleared and refilled with the appointments for
                                    // date, read back from SQLite, so the day list shows the new
                                    // contacts.
                                    if (SQLiteHelper.getInstance(context).editClientContacts(sqLiteDatabase,clientId,phoneNumber,telegram,facebook,instagram)) {
                                        alertDialogClientContacts.dismiss();
                                        alertDialogClientMini.dismiss();

                                        dayAppointmentsAdapter.clearDayAppointments();
                                        dayAppointments = SQLiteHelper.getInstance(context).getDayAppointments(date);
                                        dayAppointmentsAdapter.setDayAppointments(dayAppointments);
                                    } else {
                                        Toast.makeText(context,context.getString(R.string.toast_error_edit_client),Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
        // This OK button only closes the summary. Any edits were already saved by the nested
        // editors.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogClientMini.dismiss();
            }
        });
    }

}

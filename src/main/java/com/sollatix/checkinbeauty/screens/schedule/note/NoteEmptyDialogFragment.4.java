package com.sollatix.checkinbeauty.screens.schedule.note;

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
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.ClientToNote;
import com.sollatix.checkinbeauty.models.SpinnerClientGroup;
import com.sollatix.checkinbeauty.screens.clients.groups.SpinnerClientGroupAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialog fragment from the schedule note screens. The code here builds the client card, where the
 * user can view a client, contact them, and edit the name, comment, group and contacts.
 */
public class NoteEmptyDialogFragment extends DialogFragment {

    private AlertDialog alertDialogClientContacts;
    private AlertDialog alertDialogClientMini;
    private AlertDialog alertDialogClientNameCommentGroup;
    private AppCompatButton appCompatButtonOk;
    private AppCompatEditText appCompatEditTextClientComment;
    private AppCompatEditText appCompatEditTextName;
    private AppCompatEditText appCompatEditTextPhoneNumber;
    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private ImageFilterView imageFilterViewClientPhoto;
    private ImageFilterView imageFilterViewClientOnline;
    private TextView textViewClientGroup;
    private TextView textViewClientName;
    private TextView textViewClientComment;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SharedPreferences sharedPreferencesMaster;
    private SQLiteDatabase sqLiteDatabase;
    private FirebaseFirestore firebaseFirestore;
    private Context context;
    private MasterModel mMasterModel;
    private ClientsModel mClientsModel;
    private NotesModel mNotesModel;
    private String currency = "USD";
    /**
     * Set after a successful Firestore edit of the client shown in the card.
     */
    private boolean clientChanged = false;
    /**
     * Empty means the client has no online account. The card then skips the Firestore lookup and
     * hides the online badge.
     */
    private String clientFirestoreId = "";
    /**
     * Group id chosen in the edit dialog. It is reset from the client each time that dialog opens.
     */
    private int selectedClientGroupId = 1;
    private List<ClientToNote> clients = new ArrayList<>();

    /**
     * Shared click timestamp for every control in these dialogs. A tap on any of them within
     * 200–250 ms of the previous accepted tap is ignored, even when the two taps hit different
     * controls.
     */
    private long timeButtonClick = 0;


    /**
     * Builds and shows the client card for clientId. The edit dialogs opened from it write to
     * Firestore when the master is migrated and to SQLite otherwise.
     */
    private void startAlertDialogClientMini(int clientId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View mView = getLayoutInflater().inflate(R.layout.dialog_client_mini, null);
        ConstraintLayout constraintLayoutClientPhotoBackground = mView.findViewById(R.id.constraintLayoutClientPhotoBackground);
        ConstraintLayout constraintLayoutClientHeader = mView.findViewById(R.id.constraintLayoutClientHeader);
        LinearLayoutCompat linearLayoutCompatAppointmentsHistory = mView.findViewById(R.id.linearLayoutCompatAppointmentsHistory);
        ImageFilterView imageFilterViewClientPhoto = mView.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = mView.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSms = mView.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = mView.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = mView.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = mView.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = mView.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = mView.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = mView.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = mView.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = mView.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = mView.findViewById(R.id.textViewClientComment);
        TextView textViewEditContacts = mView.findViewById(R.id.textViewEditContacts);
        TextView textViewPayedForServices = mView.findViewById(R.id.textViewPayedForServices);
        TextView textViewTips = mView.findViewById(R.id.textViewTips);
        AppCompatButton appCompatButtonOk = mView.findViewById(R.id.appCompatButtonOk);



        ClientProfile clientProfile;

        // The profile comes from the cached migrated models only when the master is migrated and
        // both the clients and notes models are loaded. In every other case, including a null
        // master model, it is read from SQLite.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null && mNotesModel != null) {
                    clientProfile = MigratedHelper.getClientProfile(clientId,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups(),
                            mNotesModel.getMonthNotesMigrated());
                } else {
                    clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
                }
            } else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
            }
        } else {
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        }


        textViewClientName.setText(clientProfile.getClient().getName());
        textViewClientGroup.setText(Utils.getClientGroupName(clientProfile.getClient().getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(clientProfile.getClient().getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(clientProfile.getClient().getClientGroup().getColor())));
        // The comment is hidden rather than left blank when empty. This relies on getComment never
        // returning null.
        if (clientProfile.getClient().getComment().length() > 0) {
            textViewClientComment.setText(clientProfile.getClient().getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }
        // Paid total and tips are shown with the currency symbol and thousands formatting. The
        // currency defaults to USD.
        textViewPayedForServices.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(clientProfile.getPayed()));
        textViewTips.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(clientProfile.getTips()));

        // A non-empty Firestore id marks a client with an online account. The online badge is
        // shown and the photo is resolved from that account before falling back to the locally
        // stored thumbnail path.
        if (clientFirestoreId.length() > 0) {

            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            // This lookup is asynchronous. The card is already shown, and the photo appears when
            // the request returns.
            firebaseFirestore.collection("clients").document(clientFirestoreId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()) {
                                FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");
                                    // An online client's own thumbnail token takes precedence. The
                                    // personal thumbnail path is used only when the token is
                                    // empty.
                                    if (firestoreClient.getThumbnailToken().length() > 0) {
                                        String imgUri = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/client-thumbnail%2F"
                                                + firestoreClient.getId()
                                                + "?alt=media&token="
                                                + firestoreClient.getThumbnailToken();
                                        Picasso.get().load(imgUri).into(imageFilterViewClientPhoto);
                                    } else if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                                        Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
                                    }
                                } else {
                                    Log.d("FS", "getFirestoreClient is null");
                                    // A missing or unreadable online client only produces a toast.
                                    // The rest of the card stays usable.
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
                        public void onFailure(Exception e) {
                            Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                            Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                        }
                    });

        } else {

            // Without an online account only the personal thumbnail is tried. With an empty path
            // the layout's default image stays.
            if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);

        }
        // With no phone number the phone, SMS, WhatsApp and Viber icons are dimmed. Telegram stays
        // bright if a Telegram name exists, because it can be reached either way. Dimming only
        // changes alpha; the click listeners are still attached.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2f);
            imageFilterViewSms.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewViber.setAlpha(0.2f);
            if (clientProfile.getClient().getTelegram().length() == 0) {
                imageFilterViewTelegram.setAlpha(0.2f);
            } else {
                imageFilterViewTelegram.setAlpha(1.0f);
            }
        } else {
            imageFilterViewPhone.setAlpha(1.0f);
            imageFilterViewSms.setAlpha(1.0f);
            imageFilterViewWhatsApp.setAlpha(1.0f);
            imageFilterViewViber.setAlpha(1.0f);
            imageFilterViewTelegram.setAlpha(1.0f);
        }
        // Each social icon is dimmed independently when its own handle is empty.
        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1.0f);
        }
        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1.0f);
        }




        alertDialogBuilder.setView(mView);

        alertDialogClientMini = alertDialogBuilder.create();
        // The window background is made transparent so only the inflated layout's own background
        // is drawn.
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();



        // start AlertDialogClientNameCommentGroup
        constraintLayoutClientHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce: a second tap inside 250 ms of the last accepted tap on any control is
                // dropped, so a double tap cannot open two edit dialogs.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                View mView = getLayoutInflater().inflate(R.layout.dialog_edit_client_name_comment_group, null);
                AppCompatEditText appCompatEditTextName = mView.findViewById(R.id.appCompatEditTextName);
                AppCompatEditText appCompatEditTextClientComment = mView.findViewById(R.id.appCompatEditTextClientComment);
                AppCompatSpinner appCompatSpinnerClientGroup = mView.findViewById(R.id.appCompatSpinnerClientGroup);
                AppCompatButton appCompatButtonOk = mView.findViewById(R.id.appCompatButtonOk);

                appCompatEditTextName.setText(clientProfile.getClient().getName());
                appCompatEditTextClientComment.setText(clientProfile.getClient().getComment());
                // The group starts as the client's current group. The spinner listener overwrites
                // it when the selection is applied, so an unchanged spinner saves the same group.
                selectedClientGroupId = clientProfile.getClient().getGroupId();
                alertDialogBuilder.setView(mView);
                alertDialogClientNameCommentGroup = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogClientNameCommentGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientNameCommentGroup.show();


                // The group list stays empty when the master model is null. The spinner is then
                // built with no entries and position 0.
                List<ClientGroup> clientGroups = new ArrayList<>();
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated() && mClientsModel != null) {
                        clientGroups = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
                    } else {
                        clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                    }
                }

                // appCompatSpinnerClientGroup selection
                SpinnerClientGroup[] spinnerClientGroups = new SpinnerClientGroup[clientGroups.size()];
                int spinnerSelectedPosition = 0;
                for (int i = 0; i < clientGroups.size(); i++) {
                    spinnerClientGroups[i] = new SpinnerClientGroup();
                    spinnerClientGroups[i].setId(clientGroups.get(i).getId());
                    spinnerClientGroups[i].setName(clientGroups.get(i).getName());
                    spinnerClientGroups[i].setColor(clientGroups.get(i).getColor());
                    // The spinner opens on the client's current group. If that id is not in the
                    // list, position 0 is used.
                    if (selectedClientGroupId == clientGroups.get(i).getId()) {
                        spinnerSelectedPosition = i;
                    }
                }

                appCompatSpinnerClientGroup.setAdapter(new SpinnerClientGroupAdapter(context, android.R.layout.simple_spinner_dropdown_item, spinnerClientGroups));
                appCompatSpinnerClientGroup.setSelection(spinnerSelectedPosition);

                // Changing the group is allowed only with an active subscription. Otherwise the
                // spinner is disabled and the client keeps its current group on save.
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
                        // Position i indexes the same array the adapter was built from, so it maps
                        // directly to a group id.
                        selectedClientGroupId = spinnerClientGroups[i].getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // DO nothing
                    }
                });



                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The save button uses a 200 ms window, shorter than the 250 ms used to
                        // open dialogs. Because the timestamp is shared, a save tapped within 200
                        // ms of opening this dialog is ignored.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        // An empty or whitespace-only name leaves the dialog open and saves
                        // nothing. A blank comment is stored as an empty string.
                        if (appCompatEditTextName.getText() != null) {
                            if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                                String clientName = appCompatEditTextName.getText().toString().trim();
                                String clientComment = "";
                                if (appCompatEditTextClientComment.getText() != null) {
                                    if (appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                        clientComment = appCompatEditTextClientComment.getText().toString().trim();
                                    }
                                }
                                // Final copies are needed because the transaction and listeners
                                // are anonymous classes that capture them.
                                final String finalClientComment = clientComment;
                                if (mMasterModel != null) {
                                    if (mMasterModel.isDbMigrated()) {
                                        // The loading indicator is shown only for the Firestore
                                        // round trip. Both the success and failure listeners hide
                                        // it again.
                                        showLoading();

                                        // All clients of a master live in the array field
                                        // "clients" of the single document
                                        // masters/{id}/database/clients.
                                        final DocumentReference documentReference = firebaseFirestore
                                                .collection("masters")
                                                .document(mMasterModel.getId())
                                                .collection("database")
                                                .document("clients");
                                        // Reading inside the transaction means the array values
                                        // removed below are the ones stored at commit time. A
                                        // concurrent change forces Firestore to retry the
                                        // function.
                                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                            @Override
                                            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                // If the clients document is missing or no entry has
                                                // this id, no update is queued. The transaction
                                                // still completes, so the success listener closes
                                                // both dialogs as if the edit had been saved.
                                                ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                                if (clientsMigrated != null) {

                                                    List<ClientMigrated> clientMigratedList = clientsMigrated.getClients();
                                                    for (int i = 0; i < clientMigratedList.size(); i++) {
                                                        if (clientMigratedList.get(i).getA() == clientId) {
                                                            ClientMigrated clientMigrated = clientMigratedList.get(i);
                                                            // The replacement is built field by field. Only B, D
                                                            // and F take the edited values (group id, trimmed
                                                            // name, comment). Every other field is copied from
                                                            // the stored entry, so the two entries differ only
                                                            // in what this dialog edits.
                                                            ClientMigrated clientEdited = new ClientMigrated();
                                                            clientEdited.setA(clientMigratedList.get(i).getA());
                                                            clientEdited.setB(selectedClientGroupId);
                                                            clientEdited.setC(clientMigratedList.get(i).getC());
                                                            clientEdited.setD(clientName);
                                                            clientEdited.setE(clientMigratedList.get(i).getE());
                                                            clientEdited.setF(finalClientComment);
                                                            clientEdited.setG(clientMigratedList.get(i).getG());
                                                            clientEdited.setH(clientMigratedList.get(i).getH());
                                                            clientEdited.setI(clientMigratedList.get(i).getI());
                                                            clientEdited.setJ(clientMigratedList.get(i).getJ());
                                                            clientEdited.setK(clientMigratedList.get(i).getK());
                                                            clientEdited.setL(clientMigratedList.get(i).getL());
                                                            clientEdited.setM(clientMigratedList.get(i).isM());

                                                            // Firestore's arrayRemove matches whole element
                                                            // values, so the entry read in this transaction is
                                                            // passed back unchanged to delete exactly the stored
                                                            // element. Removing before adding matters: if
                                                            // nothing was edited, the union puts back the
                                                            // element the remove just dropped. In the other
                                                            // order, the union of an identical element would do
                                                            // nothing and the remove would then delete the
                                                            // client.
                                                            transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigrated));
                                                            // arrayUnion appends the edited copy at the end of
                                                            // the array, so a client changes position in the
                                                            // stored list after every edit. Code that reads this
                                                            // list must not rely on its order.
                                                            transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientEdited));
                                                            // The local counters track Firestore usage per
                                                            // matching entry: one read for the transaction's get
                                                            // and two writes for the remove and union updates.
                                                            // For example, reads 10 and writes 20 become 11 and
                                                            // 22.
                                                            int statCount = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statCount + 1).apply();
                                                            statCount = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", statCount + 2).apply();
                                                        }
                                                    }

                                                }
                                                // Success
                                                return null;
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void unused) {
                                                Log.d("FS", "Transaction success!");
                                                // Migrated path: both dialogs close and the change
                                                // is only flagged. The mini card is not reopened
                                                // here, unlike the SQLite path below.
                                                hideLoading();
                                                alertDialogClientNameCommentGroup.dismiss();
                                                alertDialogClientMini.dismiss();
                                                clientChanged = true;
                                            }
                                        })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        // On failure the edit dialog stays open with the
                                                        // typed values, so the user can retry.
                                                        Log.d("FS", "Transaction failure.", e);
                                                        hideLoading();
                                                        Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();

                                                    }
                                                });
                                    } else {
                                        // SQLite path: on success the mini card is reopened from
                                        // scratch, so it reloads the profile and shows the new
                                        // name, comment and group.
                                        if (SQLiteHelper.getInstance(context).editClientNameCommentGroup(sqLiteDatabase, clientId, clientName, finalClientComment, selectedClientGroupId)) {
                                            alertDialogClientNameCommentGroup.dismiss();
                                            alertDialogClientMini.dismiss();
                                            selectClient(clientId);
                                            startAlertDialogClientMini(clientId);
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }


                            }
                        }
                    }
                });

            }
        });
        // end AlertDialogClientNameCommentGroup

        // start AlertDialogAppointmentsHistory
        linearLayoutCompatAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // The salon history variant is used only for a migrated master with a non-empty
                // salon id. A null master model makes the tap do nothing.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mMasterModel.getSaloonId() != null) {
                            if (mMasterModel.getSaloonId().length() > 0) {
                                startAlertDialogAppointmentsHistorySaloon();
                            } else {
                                startAlertDialogAppointmentsHistory();
                            }
                        } else {
                            startAlertDialogAppointmentsHistory();
                        }
                    } else {
                        startAlertDialogAppointmentsHistory();
                    }
                }
            }
        });
        // end AlertDialogAppointmentsHistory
        // start phoneCall
        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.phoneCall(clientProfile.getClient().getPhoneNumber(), context);
            }
        });
        // end phoneCall

        // start imageFilterViewSms
        imageFilterViewSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startSMS(clientProfile.getClient().getPhoneNumber(), context);
            }
        });
        // end imageFilterViewSms

        // start imageFilterViewWhatsApp
        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // The stored preference picks which WhatsApp message template is used. It defaults
                // to false when unset.
                boolean whatsAppRemindersTemplate = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(clientProfile.getClient().getPhoneNumber(), context, whatsAppRemindersTemplate);
            }
        });
        // end imageFilterViewWhatsApp

        // start imageFilterViewViber
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Viber and the social launchers get an empty message text, so they only open the
                // chat or profile.
                Utils.startViber(clientProfile.getClient().getPhoneNumber(), "", context);
            }
        });
        // end imageFilterViewViber

        // start imageFilterViewTelegram
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // Telegram receives both the phone number and the handle, matching the icon
                // staying active when either one is set.
                Utils.startTelegram(clientProfile.getClient().getPhoneNumber(), clientProfile.getClient().getTelegram(), "", context);
            }
        });
        // end imageFilterViewTelegram

        // start imageFilterViewFacebook
        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startFacebook(clientProfile.getClient().getFacebook(), "", context);
            }
        });
        // end imageFilterViewFacebook

        // start imageFilterViewInstagram
        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startInstagram(clientProfile.getClient().getInstagram(), "", context);
            }
        });
        // end imageFilterViewInstagram

        // start alertDialogEditClientContacts
        textViewEditContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                View mView = getLayoutInflater().inflate(R.layout.dialog_edit_client_contacts, null);
                AppCompatEditText appCompatEditTextPhoneNumber = mView.findViewById(R.id.appCompatEditTextPhoneNumber);
                AppCompatEditText appCompatEditTextTelegram = mView.findViewById(R.id.appCompatEditTextTelegram);
                AppCompatEditText appCompatEditTextFacebook = mView.findViewById(R.id.appCompatEditTextFacebook);
                AppCompatEditText appCompatEditTextInstagram = mView.findViewById(R.id.appCompatEditTextInstagram);
                AppCompatButton appCompatButtonOk = mView.findViewById(R.id.appCompatButtonOk);

                appCompatEditTextPhoneNumber.setText(clientProfile.getClient().getPhoneNumber());
                appCompatEditTextTelegram.setText(clientProfile.getClient().getTelegram());
                appCompatEditTextFacebook.setText(clientProfile.getClient().getFacebook());
                appCompatEditTextInstagram.setText(clientProfile.getClient().getInstagram());

                alertDialogBuilder.setView(mView);
                alertDialogClientContacts = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogClientContacts.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientContacts.show();

                // Only the phone number is editable without an active subscription. The other
                // three fields are disabled but still prefilled, so their current values are saved
                // back unchanged.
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



                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                            return;
                        }
                        timeButtonClick = SystemClock.elapsedRealtime();
                        // Every field must have a non-null Editable before anything is saved.
                        if (appCompatEditTextPhoneNumber.getText() != null &&
                                appCompatEditTextTelegram.getText() != null &&
                                appCompatEditTextFacebook.getText() != null &&
                                appCompatEditTextInstagram.getText() != null) {

                            // phone number without quotes, dashes and spaces
                            String phoneNumber = "";
                            if (appCompatEditTextPhoneNumber.getText() != null) {
                                if (appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                                    phoneNumber =
                                            appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "")
                                                    .replace("-", "").replace(" ", "");
                                }
                            }
                            // telegram nickname format
                            String telegram = "";
                            // Other handles are only trimmed and stripped of apostrophes. Blank
                            // input clears the stored value.
                            if (appCompatEditTextTelegram.getText().toString().trim().length() > 0) {
                                telegram = appCompatEditTextTelegram.getText().toString().trim().replace("'", "");
                            }
                            // facebook profile link
                            String facebook = "";
                            if (appCompatEditTextFacebook.getText().toString().trim().length() > 0) {
                                facebook = appCompatEditTextFacebook.getText().toString().trim().replace("'", "");
                            }
                            // instagram profile nickname
                            String instagram = "";
                            if (appCompatEditTextInstagram.getText().toString().trim().length() > 0) {
                                instagram = appCompatEditTextInstagram.getText().toString().trim().replace("'", "");
                            }

                            // Final copies let the transaction function and listeners capture the
                            // cleaned values.
                            final String finalInstagram = instagram;
                            final String finalFacebook = facebook;
                            final String finalTelegram = telegram;
                            final String finalPhoneNumber = phoneNumber;
                            if (mMasterModel != null) {
                                if (mMasterModel.isDbMigrated()) {
                                    showLoading();

                                    // Same single clients document as the name edit.
                                    final DocumentReference documentReference = firebaseFirestore
                                            .collection("masters")
                                            .document(mMasterModel.getId())
                                            .collection("database")
                                            .document("clients");

                                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                        @Override
                                        public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                            ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                            if (clientsMigrated != null) {

                                                List<ClientMigrated> clientMigratedList = clientsMigrated.getClients();
                                                for (int i = 0; i < clientMigratedList.size(); i++) {
                                                    if (clientMigratedList.get(i).getA() == clientId) {
                                                        ClientMigrated clientMigrated = clientMigratedList.get(i);
                                                        ClientMigrated clientEdited = new ClientMigrated();
                                                        clientEdited.setA(clientMigratedList.get(i).getA());
                                                        clientEdited.setB(clientMigratedList.get(i).getB());
                                                        clientEdited.setC(clientMigratedList.get(i).getC());
                                                        clientEdited.setD(clientMigratedList.get(i).getD());
                                                        clientEdited.setE(finalPhoneNumber);
                                                        clientEdited.setF(clientMigratedList.get(i).getF());
                                                        clientEdited.setG(finalInstagram);
                                                        clientEdited.setH(finalFacebook);
                                                        clientEdited.setI(finalTelegram);
                                                        clientEdited.setJ(clientMigratedList.get(i).getJ());
                                                        clientEdited.setK(clientMigratedList.get(i).getK());
                                                        clientEdited.setL(clientMigratedList.get(i).getL());
                                                        clientEdited.setM(clientMigratedList.get(i).isM());

                                                        // Same remove-then-union replacement as the name
                                                        // edit. The stored element must be removed by its
                                                        // exact value before the edited copy is appended.
                                                        transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigrated));
                                                        transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientEdited));
                                                        int statCount = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", statCount + 1).apply();
                                                        statCount = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                        sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", statCount + 2).apply();
                                                    }
                                                }

                                            }
                                            // Success
                                            return null;
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            Log.d("FS", "Transaction success!");
                                            hideLoading();
                                            // Both dialogs close and the change is flagged. The
                                            // card is not rebuilt on this path.
                                            alertDialogClientContacts.dismiss();
                                            alertDialogClientMini.dismiss();
                                            clientChanged = true;
                                        }
                                    })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    Log.d("FS", "Transaction failure.", e);
                                                    hideLoading();
                                                    Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();

                                                }
                                            });

                                } else {
                                    if (SQLiteHelper.getInstance(context).editClientContacts(sqLiteDatabase, clientId, finalPhoneNumber, finalTelegram, finalFacebook, finalInstagram)) {
                                        alertDialogClientContacts.dismiss();
                                        alertDialogClientMini.dismiss();
                                        // The card is rebuilt after a local edit so the dimmed or
                                        // active contact icons match the new contacts.
                                        startAlertDialogClientMini(clientId);
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                    }
                                }

                            }
                        }
                    }
                });
            }
        });
        // end alertDialogEditClientContacts

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogClientMini.dismiss();
            }
        });
    }

}

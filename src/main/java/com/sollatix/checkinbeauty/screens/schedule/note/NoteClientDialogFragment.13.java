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
import androidx.annotation.NonNull;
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
import com.sollatix.checkinbeauty.models.SpinnerClientGroup;
import com.sollatix.checkinbeauty.screens.clients.groups.SpinnerClientGroupAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NoteClientDialogFragment extends DialogFragment {
    private SQLiteDatabase sqLiteDatabase;
    private FirebaseFirestore firebaseFirestore;
    private Context context;
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private AlertDialog alertDialogClientContacts;
    private AlertDialog alertDialogClientMini;
    private AlertDialog alertDialogClientNameCommentGroup;
    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private ImageFilterView imageFilterViewClientPhoto;
    private TextView textViewClientGroup, textViewClientName, textViewClientComment;

    private ImageFilterView imageFilterViewClientOnline;

    private TextView textViewTips;

    private AppCompatButton appCompatButtonOk;

    private long timeButtonClick = 0L;
    private int selectedClientGroupId = 1;

    private MasterModel mMasterModel;

    private ClientsModel mClientsModel;

    private NotesModel mNotesModel;
    private boolean clientChanged = false;
    private boolean setNote = true;

    private String clientName = "";
    private String clientFirestoreId = "";

    private String currency = "USD";


    /**
     * Builds and shows the client card for clientId: header, contact icons, paid and tips totals,
     * and the editors behind them. Each call inflates a fresh view and replaces
     * alertDialogClientMini.
     */
    private void startAlertDialogClientMini(int clientId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_client_mini, null);

        ConstraintLayout constraintLayoutClientPhotoBackground = dialogView.findViewById(R.id.constraintLayoutClientPhotoBackground);
        ConstraintLayout constraintLayoutClientHeader = dialogView.findViewById(R.id.constraintLayoutClientHeader);

        LinearLayoutCompat linearLayoutAppointmentsHistory = dialogView.findViewById(R.id.linearLayoutCompatAppointmentsHistory);

        ImageFilterView imageFilterViewClientPhoto = dialogView.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = dialogView.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = dialogView.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = dialogView.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = dialogView.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = dialogView.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = dialogView.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = dialogView.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewOnline = dialogView.findViewById(R.id.imageFilterViewClientOnline);

        TextView textViewClientGroup = dialogView.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = dialogView.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = dialogView.findViewById(R.id.textViewClientComment);
        TextView textViewEditContacts = dialogView.findViewById(R.id.textViewEditContacts);
        TextView textViewPayed = dialogView.findViewById(R.id.textViewPayedForServices);

        TextView textViewTips = dialogView.findViewById(R.id.textViewTips);

        AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

        ClientProfile clientProfile;

        // The migrated store is used only when the master is migrated and both the clients and
        // notes models are present. Any missing model, or no master model at all, falls back to
        // SQLite.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated() && (mClientsModel != null && mNotesModel != null)) {
                clientProfile = MigratedHelper.getClientProfile(clientId,
                        mClientsModel.getClientsMigrated().getClients(),
                        mClientsModel.getClientsMigrated().getGroups(),
                        mNotesModel.getMonthNotesMigrated());
            } else
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        } else {
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
        }

        // A null profile and a profile without a client are handled the same way. Every view is
        // made INVISIBLE, so the layout keeps its size, the loading-error toast appears, and the
        // empty dialog is still shown.
        if (clientProfile != null) {
            if (clientProfile.getClient() != null) {
                textViewClientName.setText(clientProfile.getClient().getName());
                textViewClientGroup.setText(Utils.getClientGroupName(clientProfile.getClient().getClientGroup().getName(), context));
                textViewClientGroup.setBackground(ContextCompat.getDrawable(context,
                        Utils.getClientGroupBackground(clientProfile.getClient().getClientGroup().getColor())));
                constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context,
                        Utils.getClientGroupPhotoBackground(clientProfile.getClient().getClientGroup().getColor())));

                // An empty comment uses GONE so the layout closes up instead of leaving a blank
                // line.
                if (clientProfile.getClient().getComment().length() > 0) {
                    textViewClientComment.setText(clientProfile.getClient().getComment());
                    textViewClientComment.setVisibility(View.VISIBLE);
                } else textViewClientComment.setVisibility(View.GONE);

                // Paid and tips show the result of Utils.getCurrency for the currency field, which
                // starts as "USD", then a space, then the amount grouped by getThousandFormat.
                textViewPayed.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(clientProfile.getPayed()));
                textViewTips.setText(Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(clientProfile.getTips()));

                // A non-empty clientFirestoreId shows the online badge and fetches the client
                // document. The callbacks run after the dialog is already on screen.
                if (clientFirestoreId.length() > 0) {
                    imageFilterViewOnline.setVisibility(View.VISIBLE);
                    firebaseFirestore.collection("clients").document(clientFirestoreId).get()
                            .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                @Override
                                public void onSuccess(DocumentSnapshot documentSnapshot) {
                                    if (documentSnapshot.exists()) {
                                        FirestoreClient getFirestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                        if (getFirestoreClient != null) {
                                            Log.d("FS", "firestoreClient loaded");
                                            String token = getFirestoreClient.getThumbnailToken();

                                            // A non-empty thumbnail token from the document wins.
                                            // Otherwise the profile's own thumbnail path is tried.
                                            // With neither, the photo view keeps its layout
                                            // default.
                                            if (token.length() > 0) {
                                                String finalPath = "https://firebasestorage.googleapis.com/v0/b/check-in-beauty-1615054794138.appspot.com/o/client-thumbnail%2F" +
                                                        getFirestoreClient.getId() + "?alt=media&token=" + token;
                                                Picasso.get().load(finalPath).into(imageFilterViewClientPhoto);
                                            } else {
                                                if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                                                    Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/check-in-beauty-1615054794138.appspot.com/o/personal-client-thumbnail%2F" +
                                                            clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
                                                }
                                            }
                                        } else {
                                            // A document that exists but cannot be mapped and a
                                            // failed fetch show the same toast. A missing document
                                            // has its own message.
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
                    // Without a Firestore id, only the profile's own thumbnail path is tried.
                    if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                        Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/check-in-beauty-1615054794138.appspot.com/o/personal-client-thumbnail%2F" +
                                clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
                    }
                    imageFilterViewOnline.setVisibility(View.GONE);
                }

                // Alpha 0.2 dims channels that have no data. Phone, SMS, WhatsApp and Viber all
                // need a phone number. Telegram stays fully opaque when there is a phone number or
                // a Telegram name, since startTelegram receives both. Dimmed icons keep their
                // click listeners.
                if (clientProfile.getClient().getPhoneNumber().length() == 0) {
                    imageFilterViewPhone.setAlpha(0.2f);
                    imageFilterViewSMS.setAlpha(0.2f);
                    imageFilterViewWhatsApp.setAlpha(0.2f);
                    imageFilterViewViber.setAlpha(0.2f);

                    if (clientProfile.getClient().getTelegram().length() == 0)
                        imageFilterViewTelegram.setAlpha(0.2f);
                    else imageFilterViewTelegram.setAlpha(1.0f);
                } else {
                    imageFilterViewPhone.setAlpha(1.0f);
                    imageFilterViewSMS.setAlpha(1.0f);
                    imageFilterViewWhatsApp.setAlpha(1.0f);
                    imageFilterViewViber.setAlpha(1.0f);
                    imageFilterViewTelegram.setAlpha(1.0f);
                }

                // Facebook and Instagram are dimmed on their own field only, independent of the
                // phone number.
                if (clientProfile.getClient().getFacebook().length() == 0)
                    imageFilterViewFacebook.setAlpha(0.2f);
                else imageFilterViewFacebook.setAlpha(1.0f);

                if (clientProfile.getClient().getInstagram().length() == 0)
                    imageFilterViewInstagram.setAlpha(0.2f);
                else imageFilterViewInstagram.setAlpha(1.0f);
            } else {
                constraintLayoutClientHeader.setVisibility(View.INVISIBLE);
                linearLayoutAppointmentsHistory.setVisibility(View.INVISIBLE);
                imageFilterViewClientPhoto.setVisibility(View.INVISIBLE);
                imageFilterViewPhone.setVisibility(View.INVISIBLE);
                imageFilterViewSMS.setVisibility(View.INVISIBLE);
                imageFilterViewWhatsApp.setVisibility(View.INVISIBLE);
                imageFilterViewViber.setVisibility(View.INVISIBLE);
                imageFilterViewTelegram.setVisibility(View.INVISIBLE);
                imageFilterViewFacebook.setVisibility(View.INVISIBLE);
                imageFilterViewInstagram.setVisibility(View.INVISIBLE);
                imageFilterViewOnline.setVisibility(View.INVISIBLE);
                textViewClientGroup.setVisibility(View.INVISIBLE);
                textViewClientName.setVisibility(View.INVISIBLE);
                textViewClientComment.setVisibility(View.INVISIBLE);
                textViewEditContacts.setVisibility(View.INVISIBLE);
                textViewPayed.setVisibility(View.INVISIBLE);
                textViewTips.setVisibility(View.INVISIBLE);
                Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
            }
        } else {
            constraintLayoutClientHeader.setVisibility(View.INVISIBLE);
            linearLayoutAppointmentsHistory.setVisibility(View.INVISIBLE);
            imageFilterViewClientPhoto.setVisibility(View.INVISIBLE);
            imageFilterViewPhone.setVisibility(View.INVISIBLE);
            imageFilterViewSMS.setVisibility(View.INVISIBLE);
            imageFilterViewWhatsApp.setVisibility(View.INVISIBLE);
            imageFilterViewViber.setVisibility(View.INVISIBLE);
            imageFilterViewTelegram.setVisibility(View.INVISIBLE);
            imageFilterViewFacebook.setVisibility(View.INVISIBLE);
            imageFilterViewInstagram.setVisibility(View.INVISIBLE);
            imageFilterViewOnline.setVisibility(View.INVISIBLE);
            textViewClientGroup.setVisibility(View.INVISIBLE);
            textViewClientName.setVisibility(View.INVISIBLE);
            textViewClientComment.setVisibility(View.INVISIBLE);
            textViewEditContacts.setVisibility(View.INVISIBLE);
            textViewPayed.setVisibility(View.INVISIBLE);
            textViewTips.setVisibility(View.INVISIBLE);
            Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
        }

        alertDialogBuilder.setView(dialogView);
        alertDialogClientMini = alertDialogBuilder.create();
        // The transparent window background lets only the layout's own drawable show. getWindow()
        // is non-null once create() has run.
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();

        // clientProfile is assigned in several branches, so it is not effectively final and cannot
        // be captured directly. The listeners capture this copy, which is the profile as loaded
        // when the card opened.
        ClientProfile finalClientProfile = clientProfile;
        constraintLayoutClientHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // timeButtonClick is one field shared by every listener in these dialogs. A tap
                // within 250 ms of any earlier accepted tap is ignored, e.g. taps at 1000 ms and
                // 1200 ms mean the second one is dropped, even on a different button.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_client_name_comment_group, null);

                AppCompatEditText appCompatEditTextName = dialogView.findViewById(R.id.appCompatEditTextName);
                AppCompatEditText appCompatEditTextClientComment = dialogView.findViewById(R.id.appCompatEditTextClientComment);
                AppCompatSpinner appCompatSpinnerClientGroup = dialogView.findViewById(R.id.appCompatSpinnerClientGroup);
                AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

                appCompatEditTextName.setText(finalClientProfile.getClient().getName());
                appCompatEditTextClientComment.setText(finalClientProfile.getClient().getComment());

                alertDialogBuilder.setView(dialogView);
                alertDialogClientNameCommentGroup = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogClientNameCommentGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientNameCommentGroup.show();

                // The group choice is reset from the client every time the editor opens, so an
                // unsaved pick from an earlier opening is dropped.
                selectedClientGroupId = finalClientProfile.getClient().getGroupId();
                int selected = 0;

                List<ClientGroup> clientGroups = new ArrayList<>();

                // With no master model the group list stays empty and the spinner has no items.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated() && mClientsModel != null)
                        clientGroups = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
                    else
                        clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                }

                SpinnerClientGroup[] spinnerClientGroups = new SpinnerClientGroup[clientGroups.size()];
                for (int i = 0; i < clientGroups.size(); i++) {
                    spinnerClientGroups[i] = new SpinnerClientGroup();
                    spinnerClientGroups[i].setId(clientGroups.get(i).getId());
                    spinnerClientGroups[i].setName(clientGroups.get(i).getName());
                    spinnerClientGroups[i].setColor(clientGroups.get(i).getColor());

                    // If no group id matches the client's group, selected stays 0 and the first
                    // group is preselected.
                    if (selectedClientGroupId == clientGroups.get(i).getId()) selected = i;
                }
                SpinnerClientGroupAdapter spinnerClientGroupAdapter = new SpinnerClientGroupAdapter(context,
                        android.R.layout.simple_spinner_dropdown_item, spinnerClientGroups);
                appCompatSpinnerClientGroup.setAdapter(spinnerClientGroupAdapter);
                appCompatSpinnerClientGroup.setSelection(selected);
                // Changing the group needs an active subscription. Without one the spinner is
                // locked, and the saved group is the client's current one.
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
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The save reads this field, not the spinner, so the listener keeps them
                        // in step.
                        selectedClientGroupId = spinnerClientGroups[position].getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Save buttons use a 200 ms window against the same shared timestamp.
                        // Opening the editor at 1000 ms and pressing OK at 1150 ms does nothing.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L)
                            return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // A name that is empty after trimming leaves the editor open with no
                        // message. The comment may be empty and is then saved as "".
                        if (appCompatEditTextName.getText() == null || appCompatEditTextName.getText().toString().trim().length() <= 0)
                            return;

                        String name = appCompatEditTextName.getText().toString().trim();
                        String clientComment = appCompatEditTextClientComment.getText() != null && appCompatEditTextClientComment.getText().toString().trim().length() > 0
                                ? appCompatEditTextClientComment.getText().toString().trim() : "";


                        if (mMasterModel != null) {
                            if (mMasterModel.isDbMigrated()) {
                                // Loading is hidden in both the success and failure listeners.
                                // Only success closes the dialogs.
                                showLoading();

                                // All clients of a migrated master sit in one document,
                                // masters/{id}/database/clients, under the array field "clients".
                                // An edit replaces one element of that array.
                                final DocumentReference documentReference = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("clients");

                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                    @Override
                                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                        ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                        if (clientsMigrated != null) {
                                            List<ClientMigrated> clientMigratedList = clientsMigrated.getClients();
                                            // The loop has no break, so every entry whose id
                                            // equals clientId is replaced, and each one adds to
                                            // the counters. If nothing matches, or the document is
                                            // missing, nothing is written and the success listener
                                            // still runs.
                                            for (int i = 0; i < clientMigratedList.size(); i++) {
                                                if (clientMigratedList.get(i).getA() == clientId) {
                                                    ClientMigrated clientMigratedRemove = clientMigratedList.get(i);

                                                    // A new object is built rather than editing the
                                                    // stored one, so the value given to arrayRemove
                                                    // stays equal to what is in the document. Every
                                                    // field is copied from the stored entry except the
                                                    // three filled from the dialog: name, comment and
                                                    // selected group id.
                                                    ClientMigrated clientMigratedNew = new ClientMigrated();
                                                    clientMigratedNew.setA(clientMigratedList.get(i).getA());
                                                    clientMigratedNew.setB(selectedClientGroupId);
                                                    clientMigratedNew.setC(clientMigratedList.get(i).getC());
                                                    clientMigratedNew.setD(name);
                                                    clientMigratedNew.setE(clientMigratedList.get(i).getE());
                                                    clientMigratedNew.setF(clientComment);
                                                    clientMigratedNew.setG(clientMigratedList.get(i).getG());
                                                    clientMigratedNew.setH(clientMigratedList.get(i).getH());
                                                    clientMigratedNew.setI(clientMigratedList.get(i).getI());
                                                    clientMigratedNew.setJ(clientMigratedList.get(i).getJ());
                                                    clientMigratedNew.setK(clientMigratedList.get(i).getK());
                                                    clientMigratedNew.setL(clientMigratedList.get(i).getL());
                                                    clientMigratedNew.setM(clientMigratedList.get(i).isM());

                                                    // arrayRemove matches by whole-value equality, so
                                                    // the element removed must be exactly the object
                                                    // read in this transaction. The edited copy is then
                                                    // added with arrayUnion. Both updates commit
                                                    // together or not at all, so the array never holds
                                                    // both versions and never loses the client.
                                                    transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigratedRemove));
                                                    transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigratedNew));

                                                    // Usage counters grow by one read and two writes
                                                    // (remove plus union) per replaced entry, e.g. reads
                                                    // 10→11 and writes 20→22. apply() saves
                                                    // asynchronously and is not undone if the
                                                    // transaction later fails.
                                                    int stats_reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", stats_reads + 1).apply();
                                                    int stats_writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", stats_writes + 2).apply();
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        Log.d("FS", "Transaction success!");
                                        hideLoading();
                                        alertDialogClientNameCommentGroup.dismiss();
                                        alertDialogClientMini.dismiss();
                                        // The migrated path closes both dialogs and only flags
                                        // clientChanged. The mini dialog is not rebuilt here,
                                        // unlike the SQLite path.
                                        clientChanged = true;
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d("FS", "Transaction failure.", e);
                                        hideLoading();
                                        Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                boolean clientEdit = SQLiteHelper.getInstance(context).editClientNameCommentGroup(
                                        sqLiteDatabase, clientId, name, clientComment, selectedClientGroupId);

                                // On success the SQLite path rebuilds the note and reopens the
                                // mini dialog for the same client so it shows the saved values. On
                                // failure both dialogs stay open behind the toast.
                                if (clientEdit) {
                                    alertDialogClientNameCommentGroup.dismiss();
                                    alertDialogClientMini.dismiss();
                                    setNote();
                                    startAlertDialogClientMini(clientId);
                                } else
                                    Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });

        linearLayoutAppointmentsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // With no master model the tap does nothing. The saloon history opens only for a
                // migrated database with a non-empty saloon id. A null or empty id opens the
                // regular history.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mMasterModel.getSaloonId() != null) {
                            if (mMasterModel.getSaloonId().length() > 0)
                                startAlertDialogAppointmentsHistorySaloon();
                            else startAlertDialogAppointmentsHistory();
                        } else startAlertDialogAppointmentsHistory();
                    } else startAlertDialogAppointmentsHistory();
                }
            }
        });

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.phoneCall(finalClientProfile.getClient().getPhoneNumber(), context);
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(finalClientProfile.getClient().getPhoneNumber(), context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The stored flag is passed to startWhatsApp. It is false until the preference has
                // been written.
                boolean version = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);

                Utils.startWhatsApp(finalClientProfile.getClient().getPhoneNumber(), context, version);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startViber(finalClientProfile.getClient().getPhoneNumber(), "", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startTelegram(finalClientProfile.getClient().getPhoneNumber(),
                        finalClientProfile.getClient().getTelegram(), "", context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(finalClientProfile.getClient().getFacebook(), "", context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(finalClientProfile.getClient().getInstagram(), "", context);
            }
        });

        textViewEditContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_client_contacts, null);

                AppCompatEditText appCompatEditTextPhoneNumber = dialogView.findViewById(R.id.appCompatEditTextPhoneNumber);
                AppCompatEditText appCompatEditTextTelegram = dialogView.findViewById(R.id.appCompatEditTextTelegram);
                AppCompatEditText appCompatEditTextFacebook = dialogView.findViewById(R.id.appCompatEditTextFacebook);
                AppCompatEditText appCompatEditTextInstagram = dialogView.findViewById(R.id.appCompatEditTextInstagram);
                AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

                appCompatEditTextPhoneNumber.setText(finalClientProfile.getClient().getPhoneNumber());
                appCompatEditTextTelegram.setText(finalClientProfile.getClient().getTelegram());
                appCompatEditTextFacebook.setText(finalClientProfile.getClient().getFacebook());
                appCompatEditTextInstagram.setText(finalClientProfile.getClient().getInstagram());

                alertDialogBuilder.setView(dialogView);
                alertDialogClientContacts = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialogClientContacts.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientContacts.show();

                // Telegram, Facebook and Instagram need an active subscription to be edited. The
                // phone field is always editable.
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
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200L)
                            return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // If any field's Editable is null the save stops silently and the dialog
                        // stays open.
                        if (appCompatEditTextPhoneNumber.getText() == null || appCompatEditTextTelegram.getText() == null ||
                                appCompatEditTextFacebook.getText() == null || appCompatEditTextInstagram.getText() == null)
                            return;

                        String phoneNumber = "";
                        // The phone is trimmed, then apostrophes, hyphens and spaces are removed,
                        // e.g. " +1 555-01'23 " becomes "+15550123". A blank field is saved as "".
                        if (appCompatEditTextPhoneNumber.getText() != null && appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                            phoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim()
                                    .replace("'", "").replace("-", "")
                                    .replace(" ", "");
                        }

                        String telegram = "";
                        // The other contacts only lose apostrophes, and inner spaces are kept,
                        // e.g. "ann o'k" becomes "ann ok".
                        if (appCompatEditTextTelegram.getText().toString().trim().length() > 0)
                            telegram = appCompatEditTextTelegram.getText().toString().trim().replace("'", "");


                        String facebook = "";
                        if (appCompatEditTextFacebook.getText().toString().trim().length() > 0)
                            facebook = appCompatEditTextFacebook.getText().toString().trim().replace("'", "");

                        String instagram = "";
                        if (appCompatEditTextInstagram.getText().toString().trim().length() > 0)
                            instagram = appCompatEditTextInstagram.getText().toString().trim().replace("'", "");

                        if (mMasterModel != null) {
                            if (mMasterModel.isDbMigrated()) {
                                showLoading();

                                // These effectively final copies exist so the transaction function
                                // can capture the local values.
                                String finalPhoneNumber = phoneNumber;
                                String finalFacebook = facebook;
                                String finalTelegram = telegram;
                                String finalInstagram = instagram;
                                final DocumentReference documentReference = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("clients");

                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                    @Override
                                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                        ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);
                                        if (clientsMigrated != null) {
                                            List<ClientMigrated> clientMigratedList = clientsMigrated.getClients();
                                            for (int i = 0; i < clientMigratedList.size(); i++) {
                                                if (clientMigratedList.get(i).getA() == clientId) {
                                                    ClientMigrated clientMigratedRemove = clientMigratedList.get(i);


                                                    // Only the four contact values come from the dialog.
                                                    // All other fields, including name, comment and
                                                    // group, are copied unchanged from the stored entry.
                                                    ClientMigrated clientMigratedNew = new ClientMigrated();
                                                    clientMigratedNew.setA(clientMigratedList.get(i).getA());
                                                    clientMigratedNew.setB(clientMigratedList.get(i).getB());
                                                    clientMigratedNew.setC(clientMigratedList.get(i).getC());
                                                    clientMigratedNew.setD(clientMigratedList.get(i).getD());
                                                    clientMigratedNew.setE(finalPhoneNumber);
                                                    clientMigratedNew.setF(clientMigratedList.get(i).getF());
                                                    clientMigratedNew.setG(finalInstagram);
                                                    clientMigratedNew.setH(finalFacebook);
                                                    clientMigratedNew.setI(finalTelegram);
                                                    clientMigratedNew.setJ(clientMigratedList.get(i).getJ());
                                                    clientMigratedNew.setK(clientMigratedList.get(i).getK());
                                                    clientMigratedNew.setL(clientMigratedList.get(i).getL());
                                                    clientMigratedNew.setM(clientMigratedList.get(i).isM());

                                                    // The same remove-then-union replacement as the name
                                                    // editor, with the same equality rule for the
                                                    // removed element.
                                                    transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigratedRemove));
                                                    transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigratedNew));

                                                    int stats_reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", stats_reads + 1).apply();
                                                    int stats_writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", stats_writes + 2).apply();
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        Log.d("FS", "Transaction success!");
                                        hideLoading();
                                        alertDialogClientContacts.dismiss();
                                        alertDialogClientMini.dismiss();
                                        clientChanged = true;
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d("FS", "Transaction failure.", e);
                                        hideLoading();
                                        Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                boolean clientEdit = SQLiteHelper.getInstance(context).editClientContacts(
                                        sqLiteDatabase, clientId, phoneNumber,
                                        telegram, facebook, instagram);

                                if (clientEdit) {
                                    alertDialogClientContacts.dismiss();
                                    alertDialogClientMini.dismiss();
                                    setNote();
                                    startAlertDialogClientMini(clientId);
                                } else
                                    Toast.makeText(context, context.getString(R.string.toast_error_edit_client), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });

        // OK only closes the card. Edits are saved by their own dialogs.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200L)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogClientMini.dismiss();
            }
        });
    }

}

package com.sollatix.checkinbeauty.screens.schedule.addNote;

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
 * Dialog fragment for adding a note. The fields hold Firestore and SQLite handles, preferences,
 * the loaded models and one click timestamp shared by every listener.
 */
public class AddNoteDialogFragment extends DialogFragment {

    // Firebase
    private FirebaseFirestore firebaseFirestore;

    // SQLite
    private SQLiteDatabase sqLiteDatabase;

    // Context
    private Context context;

    // SharedPreferences
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;

    // Models
    private NotesModel mNotesModel;
    private MasterModel mMasterModel;
    private ClientsModel mClientsModel;

    // Views
    private AppCompatButton appCompatButtonOk;
    private AppCompatEditText appCompatEditTextClientComment;
    private AppCompatEditText appCompatEditTextName;
    private AppCompatEditText appCompatEditTextPhoneNumber;
    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private ImageFilterView imageFilterViewClientOnline;
    private ImageFilterView imageFilterViewClientPhoto;
    private TextView textViewClientComment;
    private TextView textViewClientGroup;
    private TextView textViewClientName;

    // Other
    private long timeButtonClick = 0;
    /**
     * Overwritten with the client's group before the group spinner is shown.
     */
    private int selectedClientGroupId = 1;
    /**
     * Set to true only after a successful Firestore edit of the client.
     */
    private boolean clientChanged = false;
    /**
     * Empty means the client has no linked Firestore document, and the card then hides the online
     * badge.
     */
    private String clientFirestoreId = "";
    private String currency = "USD";
    private List<ClientToNote> clients = new ArrayList<>();

    /**
     * Kept as fields so the edit dialogs' callbacks can close the card and themselves after
     * saving.
     */
    private AlertDialog alertDialogClientMini;
    private AlertDialog alertDialogClientNameCommentGroup;
    private AlertDialog alertDialogClientContacts;

    /**
     * Builds and shows the client card for clientToNoteId: profile, totals, photo and contact
     * shortcuts. It also wires the dialogs that edit name, comment and group, and contacts. Those
     * dialogs prefill from the clientProfile captured here, so they start from the values loaded
     * when the card opened.
     */
    private void startAlertDialogClientMini(int clientToNoteId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_client_mini, null);

        ConstraintLayout constraintLayoutClientPhotoBackground = view.findViewById(R.id.constraintLayoutClientPhotoBackground);
        ConstraintLayout constraintLayoutClientHeader = view.findViewById(R.id.constraintLayoutClientHeader);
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
        TextView textViewEditContacts = view.findViewById(R.id.textViewEditContacts);
        TextView textViewPayedForServices = view.findViewById(R.id.textViewPayedForServices);
        TextView textViewTips = view.findViewById(R.id.textViewTips);

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        ClientProfile clientProfile;

        // Migrated data is used only when the master is migrated and both the clients and notes
        // models are loaded. Every other case, including a null master model, reads the profile
        // from SQLite.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null && mNotesModel != null) {
                    clientProfile = MigratedHelper.getClientProfile(
                            clientToNoteId,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups(),
                            mNotesModel.getMonthNotesMigrated());
                } else {
                    clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientToNoteId);
                }
            } else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientToNoteId);
            }
        } else {
            clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientToNoteId);
        }

        textViewClientName.setText(clientProfile.getClient().getName());
        textViewClientGroup.setText(Utils.getClientGroupName(clientProfile.getClient().getClientGroup().getName(), context));

        textViewClientGroup.setBackground(ContextCompat.getDrawable(context,
                Utils.getClientGroupBackground(clientProfile.getClient().getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context,
                Utils.getClientGroupPhotoBackground(clientProfile.getClient().getClientGroup().getColor())));

        // An empty comment hides the line instead of leaving a blank gap.
        if (clientProfile.getClient().getComment().length() > 0) {
            textViewClientComment.setText(clientProfile.getClient().getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        // Amounts are shown as the currency from Utils.getCurrency, a space, then the
        // thousand-formatted value. The currency field is "USD" unless it has been set elsewhere.
        textViewPayedForServices.setText(Utils.getCurrency(currency, context) +
                " " +
                Utils.getThousandFormat(clientProfile.getPayed()));
        textViewTips.setText(Utils.getCurrency(currency, context) +
                " " +
                Utils.getThousandFormat(clientProfile.getTips()));

        // A non-empty clientFirestoreId links this client to a document in the clients collection.
        // The online badge is shown, and the photo is looked up from that document.
        if (clientFirestoreId.length() > 0) {

            imageFilterViewClientOnline.setVisibility(View.VISIBLE);
            firebaseFirestore.collection("clients")
                    .document(clientFirestoreId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot ds) {
                            if (ds.exists()) {
                                final FirestoreClient firestoreClient = ds.toObject(FirestoreClient.class);

                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");

                                    // The document's thumbnail token takes priority. The client's
                                    // own thumbnailPath is used only when the token is empty, and
                                    // an empty path leaves the image unchanged.
                                    String tokenThumbnail = firestoreClient.getThumbnailToken();
                                    if (tokenThumbnail.length() > 0) {
                                        String uriThumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/client-thumbnail%2F" +
                                                firestoreClient.getId() +
                                                "?alt=media&token=" +
                                                tokenThumbnail;
                                        Picasso.get().load(uriThumbnail).into(imageFilterViewClientPhoto);
                                    } else {
                                        if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                                            Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
                                        }
                                    }

                                } else {
                                    Log.d("FS", "getFirestoreClient is null");
                                    Toast.makeText(context,
                                            context.getString(R.string.toast_error_laoding_firestore_client),
                                            Toast.LENGTH_LONG)
                                            .show();
                                }

                            } else {
                                Log.d("FS", "getFirestoreClient not exists");
                                Toast.makeText(context,
                                        context.getString(R.string.toast_error_firestore_client_not_exists),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                            Toast.makeText(context,
                                            context.getString(R.string.toast_error_laoding_firestore_client),
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
        } else {
            // Without a linked document, only the client's own thumbnail path is tried and the
            // badge is hidden.
            if (clientProfile.getClient().getThumbnailPath().length() > 0) {
                Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/personal-client-thumbnail%2F" + clientProfile.getClient().getThumbnailPath()).into(imageFilterViewClientPhoto);
            }
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // Dimmed icons stay clickable; alpha only signals missing data. Without a phone number,
        // Telegram stays at full alpha if a Telegram handle exists, since startTelegram receives
        // both the number and the handle. With a number, Telegram is always at full alpha.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewViber.setAlpha(0.2f);
            if (clientProfile.getClient().getTelegram().length() == 0) {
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

        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1f);
        }

        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1f);
        }

        alertDialogBuilder.setView(view);
        alertDialogClientMini = alertDialogBuilder.create();

        // The window background is made transparent so that only the inflated layout's own
        // background shows. requireNonNull throws immediately if the dialog has no window.
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogClientMini.show();

        constraintLayoutClientHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One timestamp is shared by every control in these dialogs. A tap within 250 ms
                // of the last accepted tap on any of them is ignored, not only repeats on the same
                // control. The edit dialogs' OK buttons use 200 ms.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(context);
                View mView = getLayoutInflater().inflate(R.layout.dialog_edit_client_name_comment_group, null);

                AppCompatEditText appCompatEditTextName = mView.findViewById(R.id.appCompatEditTextName);
                AppCompatEditText appCompatEditTextClientComment = mView.findViewById(R.id.appCompatEditTextClientComment);
                AppCompatSpinner appCompatSpinner = mView.findViewById(R.id.appCompatSpinnerClientGroup);
                AppCompatButton appCompatButtonOk = mView.findViewById(R.id.appCompatButtonOk);

                appCompatEditTextName.setText(clientProfile.getClient().getName());
                appCompatEditTextClientComment.setText(clientProfile.getClient().getComment());

                mAlertDialogBuilder.setView(mView);
                alertDialogClientNameCommentGroup = mAlertDialogBuilder.create();

                Objects.requireNonNull(alertDialogClientNameCommentGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientNameCommentGroup.show();

                // Start from the client's current group, so pressing OK without touching the
                // spinner keeps it. The spinner reports its initial item to the listener below,
                // which overwrites this value. If the current group is not in the list, selection
                // stays 0 and the first group's id is taken.
                selectedClientGroupId = clientProfile.getClient().getGroupId();

                List<ClientGroup> clientGroups = new ArrayList<>();
                // Groups come from the migrated model only when the master is migrated and the
                // clients model is loaded; otherwise they come from SQLite. With no master model
                // the list stays empty and the spinner has no items.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated() && mClientsModel != null) {
                        clientGroups = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
                    } else {
                        clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                    }
                }

                final SpinnerClientGroup[] spinnerClientGroups = new SpinnerClientGroup[clientGroups.size()];
                int selection = 0;
                for (int i = 0; i < clientGroups.size(); i++) {
                    spinnerClientGroups[i] = new SpinnerClientGroup();
                    spinnerClientGroups[i].setId(clientGroups.get(i).getId());
                    spinnerClientGroups[i].setName(clientGroups.get(i).getName());
                    spinnerClientGroups[i].setColor(clientGroups.get(i).getColor());

                    if (selectedClientGroupId == clientGroups.get(i).getId()) {
                        selection = i;
                    }
                }
                SpinnerClientGroupAdapter spinnerClientGroupAdapter = new SpinnerClientGroupAdapter(
                        context,
                        android.R.layout.simple_spinner_dropdown_item,
                        spinnerClientGroups
                );
                appCompatSpinner.setAdapter(spinnerClientGroupAdapter);
                appCompatSpinner.setSelection(selection);

                // Without an active subscription the spinner is locked, so the group can only stay
                // at the initially selected item.
                if (mMasterModel.isSubsActive()) {
                    appCompatSpinner.setFocusable(true);
                    appCompatSpinner.setEnabled(true);
                    appCompatSpinner.setClickable(true);
                } else {
                    appCompatSpinner.setFocusable(false);
                    appCompatSpinner.setClickable(false);
                    appCompatSpinner.setEnabled(false);
                }

                appCompatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        selectedClientGroupId = spinnerClientGroups[position].getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // A blank or whitespace-only name is ignored silently, and the dialog
                        // stays open. The comment is optional and saves as "" when blank.
                        if (appCompatEditTextName.getText() != null && appCompatEditTextName.getText().toString().trim().length() > 0) {
                            String name = appCompatEditTextName.getText().toString().trim();
                            String comment;

                            if (appCompatEditTextClientComment.getText() != null && appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                comment = appCompatEditTextClientComment.getText().toString().trim();
                            } else {
                                comment = "";
                            }

                            if (mMasterModel != null) {
                                if (mMasterModel.isDbMigrated()) {
                                    // Migrated edits go straight to Firestore. Offline, they are
                                    // refused with a toast, and the edit dialog stays open with
                                    // its input.
                                    if (Utils.isNetworkAvailable(context)) {
                                        showLoading();
                                        final DocumentReference documentReference = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("clients");
                                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                            @Override
                                            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                // Firestore transactions must do their reads before
                                                // any writes. This get also ties the commit to the
                                                // version of the clients document that was read.
                                                ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);

                                                // If the document is missing, or no entry has A
                                                // equal to clientToNoteId, nothing is written. The
                                                // transaction still succeeds and the success
                                                // listener still runs.
                                                if (clientsMigrated != null) {
                                                    List<ClientMigrated> clientsMigratedList = clientsMigrated.getClients();

                                                    for (int i = 0; i < clientsMigratedList.size(); i++) {
                                                        if (clientsMigratedList.get(i).getA() == clientToNoteId) {

                                                            ClientMigrated clientMigratedToRemove = clientsMigratedList.get(i);

                                                            // Every value is copied from the stored entry except
                                                            // B, D and F. Those take the chosen group id, the
                                                            // trimmed name and the comment.
                                                            ClientMigrated clientMigratedToAdd = new ClientMigrated();
                                                            clientMigratedToAdd.setA(clientsMigratedList.get(i).getA());
                                                            clientMigratedToAdd.setB(selectedClientGroupId);
                                                            clientMigratedToAdd.setC(clientsMigratedList.get(i).getC());
                                                            clientMigratedToAdd.setD(name);
                                                            clientMigratedToAdd.setE(clientsMigratedList.get(i).getE());
                                                            clientMigratedToAdd.setF(comment);
                                                            clientMigratedToAdd.setG(clientsMigratedList.get(i).getG());
                                                            clientMigratedToAdd.setH(clientsMigratedList.get(i).getH());
                                                            clientMigratedToAdd.setI(clientsMigratedList.get(i).getI());
                                                            clientMigratedToAdd.setJ(clientsMigratedList.get(i).getJ());
                                                            clientMigratedToAdd.setK(clientsMigratedList.get(i).getK());
                                                            clientMigratedToAdd.setL(clientsMigratedList.get(i).getL());
                                                            clientMigratedToAdd.setM(clientsMigratedList.get(i).isM());

                                                            // Firestore cannot change one element of an array in
                                                            // place, so the entry is swapped. arrayRemove
                                                            // deletes elements equal to the given value, which
                                                            // is why the object read in this transaction is
                                                            // passed here rather than a rebuilt copy. Remove
                                                            // must come before union. If nothing was edited, the
                                                            // new entry equals the old one: remove-then-union
                                                            // leaves it in place, while union-then-remove would
                                                            // drop it.
                                                            transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigratedToRemove));
                                                            transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigratedToAdd));

                                                            // These counters add up this edit's Firestore cost:
                                                            // one read for the transaction get and two writes
                                                            // for the remove and the union. That is reads +1 and
                                                            // writes +2 per matched entry. They run inside
                                                            // apply, so they count every time Firestore runs the
                                                            // function.
                                                            int last_stat_reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", last_stat_reads + 1).apply();
                                                            int last_stat_writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", last_stat_writes + 2).apply();
                                                        }
                                                    }
                                                }
                                                return null;
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                // In migrated mode the card is closed, not rebuilt.
                                                // clientChanged records that the client was edited.
                                                Log.d("FS", "Transaction success!");
                                                hideLoading();
                                                // Both dialogs close. Closing only the edit dialog
                                                // would leave the card showing the values loaded
                                                // before the edit.
                                                alertDialogClientNameCommentGroup.dismiss();
                                                alertDialogClientMini.dismiss();
                                                clientChanged = true;
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.d("FS", "Transaction failure.", e);
                                                hideLoading();
                                                Toast.makeText(context,
                                                        context.getString(R.string.toast_error_edit_client),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        });

                                    } else {
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_please_turn_on_internet),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }

                                } else {
                                    // On the local database path, success closes the card and
                                    // rebuilds it by calling this method again. clientProfile is
                                    // read once per call, so the open card would otherwise keep
                                    // the old values. selectClient runs before the rebuild.
                                    if (SQLiteHelper.getInstance(context).editClientNameCommentGroup(sqLiteDatabase, clientToNoteId, name, comment, selectedClientGroupId)) {

                                        alertDialogClientNameCommentGroup.dismiss();
                                        alertDialogClientMini.dismiss();
                                        selectClient(clientToNoteId);
                                        startAlertDialogClientMini(clientToNoteId);

                                    } else {
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_edit_client),
                                                Toast.LENGTH_LONG)
                                                .show();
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
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The salon history dialog opens only for a migrated master with a non-empty
                // saloon id; every other master gets the plain history. A null master model
                // ignores the tap.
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

        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.phoneCall(clientProfile.getClient().getPhoneNumber(), context);
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startSMS(clientProfile.getClient().getPhoneNumber(), context);
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The flag defaults to false when it was never stored and is passed to
                // startWhatsApp unchanged.
                boolean isTemplateVersion = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                Utils.startWhatsApp(clientProfile.getClient().getPhoneNumber(), context, isTemplateVersion);
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startViber(clientProfile.getClient().getPhoneNumber(), "", context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startTelegram(clientProfile.getClient().getPhoneNumber(), clientProfile.getClient().getTelegram(), "", context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startFacebook(clientProfile.getClient().getFacebook(), "", context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(clientProfile.getClient().getInstagram(), "", context);
            }
        });

        textViewEditContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(context);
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

                mAlertDialogBuilder.setView(mView);
                alertDialogClientContacts = mAlertDialogBuilder.create();

                Objects.requireNonNull(alertDialogClientContacts.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                alertDialogClientContacts.show();

                // Without an active subscription only the phone field stays editable. Telegram,
                // Facebook and Instagram show their current values but cannot be changed, and OK
                // writes them back with apostrophes removed.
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
                        if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                        timeButtonClick = SystemClock.elapsedRealtime();

                        // If any field's text is null, the tap does nothing and the dialog stays
                        // open.
                        if (appCompatEditTextPhoneNumber.getText() != null && appCompatEditTextTelegram.getText() != null && appCompatEditTextFacebook.getText() != null && appCompatEditTextInstagram.getText() != null) {
                            String phoneNumber = "";
                            String telegram = "";
                            String facebook = "";
                            String instagram = "";

                            if (appCompatEditTextPhoneNumber.getText() != null && appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                                // The phone is trimmed and stripped of apostrophes, hyphens and
                                // spaces. For example, " 050-123 45 67 " becomes "0501234567". A
                                // blank field saves as "", clearing the number.
                                phoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim().replace("'", "").replace("-", "").replace(" ", "");
                            }

                            if (appCompatEditTextTelegram.getText().toString().trim().length() > 0) {
                                // Handles are trimmed and lose only apostrophes. Hyphens and inner
                                // spaces are kept.
                                telegram = appCompatEditTextTelegram.getText().toString().trim().replace("'", "");
                            }

                            if (appCompatEditTextFacebook.getText().toString().trim().length() > 0) {
                                facebook = appCompatEditTextFacebook.getText().toString().trim().replace("'", "");
                            }

                            if (appCompatEditTextInstagram.getText().toString().trim().length() > 0) {
                                instagram = appCompatEditTextInstagram.getText().toString().trim().replace("'", "");
                            }

                            if (mMasterModel != null) {
                                if (mMasterModel.isDbMigrated()) {
                                    if (Utils.isNetworkAvailable(context)) {
                                        showLoading();
                                        final DocumentReference documentReference = firebaseFirestore.collection("masters").document(mMasterModel.getId()).collection("database").document("clients");
                                        // The anonymous transaction function can only capture
                                        // effectively final locals. phoneNumber and the other
                                        // three are reassigned above, so final copies are taken.
                                        final String finalPhoneNumber = phoneNumber;
                                        final String finalTelegram = telegram;
                                        final String finalFacebook = facebook;
                                        final String finalInstagram = instagram;
                                        firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                            @Override
                                            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                ClientsMigrated clientsMigrated = transaction.get(documentReference).toObject(ClientsMigrated.class);

                                                if (clientsMigrated != null) {
                                                    List<ClientMigrated> clientsMigratedList = clientsMigrated.getClients();

                                                    for (int i = 0; i < clientsMigratedList.size(); i++) {
                                                        if (clientsMigratedList.get(i).getA() == clientToNoteId) {

                                                            ClientMigrated clientMigratedToRemove = clientsMigratedList.get(i);

                                                            // Every value is copied from the stored entry except
                                                            // E, G, H and I. Those take the cleaned phone,
                                                            // Instagram, Facebook and Telegram values, in that
                                                            // setter order.
                                                            ClientMigrated clientMigratedToAdd = new ClientMigrated();
                                                            clientMigratedToAdd.setA(clientsMigratedList.get(i).getA());
                                                            clientMigratedToAdd.setB(clientsMigratedList.get(i).getB());
                                                            clientMigratedToAdd.setC(clientsMigratedList.get(i).getC());
                                                            clientMigratedToAdd.setD(clientsMigratedList.get(i).getD());
                                                            clientMigratedToAdd.setE(finalPhoneNumber);
                                                            clientMigratedToAdd.setF(clientsMigratedList.get(i).getF());
                                                            clientMigratedToAdd.setG(finalInstagram);
                                                            clientMigratedToAdd.setH(finalFacebook);
                                                            clientMigratedToAdd.setI(finalTelegram);
                                                            clientMigratedToAdd.setJ(clientsMigratedList.get(i).getJ());
                                                            clientMigratedToAdd.setK(clientsMigratedList.get(i).getK());
                                                            clientMigratedToAdd.setL(clientsMigratedList.get(i).getL());
                                                            clientMigratedToAdd.setM(clientsMigratedList.get(i).isM());

                                                            // This is the same swap as the name and comment
                                                            // edit. The exact stored entry is removed, then the
                                                            // rebuilt one is added. Both updates commit together
                                                            // with the transaction, so the list never ends up
                                                            // without this client.
                                                            transaction.update(documentReference, "clients", FieldValue.arrayRemove(clientMigratedToRemove));
                                                            transaction.update(documentReference, "clients", FieldValue.arrayUnion(clientMigratedToAdd));

                                                            int last_stat_reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", last_stat_reads + 1).apply();
                                                            int last_stat_writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", last_stat_writes + 2).apply();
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
                                                alertDialogClientContacts.dismiss();
                                                alertDialogClientMini.dismiss();
                                                clientChanged = true;
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.d("FS", "Transaction failure.", e);
                                                hideLoading();
                                                Toast.makeText(context,
                                                        context.getString(R.string.toast_error_edit_client),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        });

                                    } else {
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_please_turn_on_internet),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }

                                } else {
                                    // Unlike the name edit, this path rebuilds the card without
                                    // calling selectClient.
                                    if (SQLiteHelper.getInstance(context).editClientContacts(sqLiteDatabase, clientToNoteId, phoneNumber, telegram, facebook, instagram)) {

                                        alertDialogClientContacts.dismiss();
                                        alertDialogClientMini.dismiss();
                                        startAlertDialogClientMini(clientToNoteId);

                                    } else {
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_error_edit_client),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // OK only closes the card; edits are saved by their own dialogs.
                alertDialogClientMini.dismiss();
            }
        });

    }

}

/*
 * Shows the client waiting list in a dialog. From it the user can queue an existing client, create
 * a new client and queue them, remove an entry, or pass an entry to the schedule for booking.
 * Every read and write takes one of two routes, chosen by MasterModel.isDbMigrated(). Migrated
 * accounts read the queue from the shared ClientsModel and write through Firestore transactions on
 * the single masters/{id}/database/clients document. Other accounts call SQLiteHelper directly and
 * refresh the list at once. All state arrives through the activity-scoped SharedUser and
 * SharedReload view models, and one timeButtonClick timestamp debounces every button in this
 * dialog and in each sub-dialog it opens.
 */
package com.sollatix.checkinbeauty.screens.schedule.waitingList;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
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
import com.sollatix.checkinbeauty.migrated.model.QueueMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.WaitingClient;
import com.sollatix.checkinbeauty.screens.schedule.ClientToNoteAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The models are never passed in as arguments. They arrive only through the view-model observers
 * set up in onCreateView, so mMasterModel, mClientsModel, mNotesModel and mReloadModel stay null
 * until the first emission.
 */
public class WaitingListDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog comes from the superclass and only its outside-touch behaviour is changed, so
        // the usual DialogFragment lifecycle still applies.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A tap outside the window no longer dismisses the dialog. It closes through the OK
        // button, through the schedule hand-off that calls dismiss(), or through the default
        // cancel path.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Root of the inflated layout. onCreateView fills it and returns it.
     */
    private View view;
    /**
     * Taken from the inflater in onCreateView. It is reused by every AlertDialog builder, toast,
     * SharedPreferences lookup and SQLiteHelper.getInstance call in this class.
     */
    private Context context;
    /**
     * Latest master model from SharedUser. isDbMigrated() on it picks the Firestore or SQLite
     * route, and its id names the Firestore document path.
     */
    private MasterModel mMasterModel;
    /**
     * Last non-null ReloadModel from SharedReload. The SQLite paths and the schedule hand-off
     * change fields on this same object and post it back.
     */
    private ReloadModel mReloadModel;
    /**
     * Supplies the migrated queue, clients and groups that MigratedHelper turns into list rows.
     */
    private ClientsModel mClientsModel;
    /**
     * Only read when building a migrated client profile, as the source of the month notes.
     */
    private NotesModel mNotesModel;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Writable handle opened once in onCreateView and passed into each SQLiteHelper waiting-list
     * call.
     */
    private SQLiteDatabase sqLiteDatabase;
    private SharedUser sharedUser;
    private SharedReload sharedReload;

    private TextView textViewCreateNewClient, textViewAddClient;
    private RecyclerView recyclerViewWaitingList;
    private AppCompatButton appCompatButtonOk;

    /**
     * The list is replaced wholesale each time, never edited in place. Every refresh assigns a new
     * list and hands it to the adapter.
     */
    private List<WaitingClient> waitingList = new ArrayList<>();
    private WaitingListAdapter waitingListAdapter;
    /**
     * Shared debounce timestamp in elapsed-realtime milliseconds. For example, with a 200 ms
     * window, a first click at 5000 sets it to 5000. A second click at 5150 gives 150, which is
     * under 200, so it is ignored. A click at 5250 gives 250 and goes through.
     */
    private long timeButtonClick = 0;
    /**
     * Set by a Firestore success handler. The next SharedUser emission clears it and rebuilds the
     * list from the updated ClientsModel, so the refresh waits for the new data instead of reading
     * stale models straight away.
     */
    private boolean updateWaitingList = false;

    /**
     * Holds the sp_master_last_stat_reads and sp_master_last_stat_writes counters, which the
     * Firestore success handlers increase.
     */
    private SharedPreferences sharedPreferencesMaster;
    /**
     * Read only when the client card's WhatsApp icon is tapped, for its template-version flag.
     */
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SharedPreferences sharedPreferencesAnimateDialogs;
    /**
     * Supplies the flag that controls whether the client picker shows phone numbers.
     */
    private SharedPreferences sharedPreferencesSchedule;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets the layout's own background shape show without the
        // default dialog frame behind it.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        view = inflater.inflate(R.layout.dialog_fragment_waiting_list, container, false);

        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // SQLiteHelper is obtained as a shared instance, and the writable database is taken once
        // here rather than reopened for each call.
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();

        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesWhatsAppRemindersTemplate = context.getSharedPreferences("shared_preferences_whatsapp_reminders_template", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);

        // The preference defaults to true, so animations are on unless the user has stored false.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            // The animation style has to be set on the window attributes before the dialog
            // appears, which is why this runs during view creation.
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        // The progress dialog is built once here. showLoading and hideLoading then only show and
        // dismiss this same instance.
        alertDialogProgressCircle = Utils.createProgressCircle(context);

        textViewCreateNewClient = view.findViewById(R.id.textViewCreateNewClient);
        textViewAddClient = view.findViewById(R.id.textViewAddClient);
        recyclerViewWaitingList = view.findViewById(R.id.recyclerViewWaitingList);
        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // Vertical, non-reversed list, the same layout the client picker sub-dialog uses.
        recyclerViewWaitingList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        waitingListAdapter = new WaitingListAdapter();
        recyclerViewWaitingList.setAdapter(waitingListAdapter);

        // The view model is scoped to the activity, so a ReloadModel posted here is seen by other
        // screens of the same activity, such as the schedule.
        sharedReload = new ViewModelProvider(requireActivity()).get(SharedReload.class);
        sharedReload.getReloadModel().observe(getViewLifecycleOwner(), reloadModel -> {
            // Null emissions are skipped, so mReloadModel keeps the last real value.
            if (reloadModel != null) {
                mReloadModel = reloadModel;
            }
        });

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), userModel -> {
            // A null user model is ignored. All three models are copied before the flags below are
            // checked, because both refresh paths read mClientsModel.
            if (userModel != null) {
                mMasterModel = userModel.getMasterModel();
                mNotesModel = userModel.getNotesModel();
                mClientsModel = userModel.getClientsModel();

                // The flag starts true, so only the first non-null emission fills the list. Later
                // emissions do not reload it unless updateWaitingList asks for it.
                if (setWaitingList) {
                    setWaitingList = false;
                    setWaitingList();
                }

                // Only the Firestore success handlers set this flag. That is why this path reads
                // the migrated queue without checking isDbMigrated().
                if (updateWaitingList) {
                    updateWaitingList = false;
                    waitingList = MigratedHelper.getWaitingList(mClientsModel.getClientsMigrated().getQueue(),
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups());
                    waitingListAdapter.setWaitingList(waitingList);
                }
            }
        });

        textViewAddClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both "add client" and "create client" use a fixed 200 ms window. Most other
                // buttons use Utils.TIME_BUTTON_CLICK_PREVENT.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    startAlertDialogAddClient();
                }
            }
        });

        textViewCreateNewClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    // Opens the form that creates a new client and queues them in one step.
                    startAlertDialogCreateClient();
                }
            }
        });

        waitingListAdapter.setOnWaitingClientClickListener(new WaitingListAdapter.OnWaitingClientClickListener() {
            @Override
            public void onWaitingClientClick(int clientId, String firestoreId) {
                // This handler only updates the shared timestamp. A row tap therefore still blocks
                // other buttons for the debounce window.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }
            }
        });

        // The adapter passes the entry id, the client's local and Firestore ids, the queue comment
        // and the client name. startAlertDialogNoteToSchedule copies all of them into the
        // ReloadModel.
        waitingListAdapter.setOnWaitingClientNoteToScheduleClickListener(new WaitingListAdapter.OnWaitingClientNoteToScheduleClickListener() {
            @Override
            public void onWaitingClientNoteToScheduleClick(int id, int clientId, String firestoreId, String comment, String clientName) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    startAlertDialogNoteToSchedule(id, clientId, firestoreId, comment, clientName);
                }
            }
        });

        waitingListAdapter.setOnWaitingClientRemoveClickListener(new WaitingListAdapter.OnWaitingClientRemoveClickListener() {
            @Override
            public void onWaitingClientRemoveClick(int id) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    startAlertDialogConfirmRemove(id);
                }
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    // Closing this dialog needs no save step, because each action has already
                    // written its result.
                    dismiss();
                }
            }
        });

        return view;
    }

    /**
     * Expects mMasterModel and, on the migrated route, mClientsModel to be set. The observer calls
     * this only after it has copied them from a non-null user model.
     */
    private void setWaitingList() {
        if (mMasterModel.isDbMigrated()) {
            waitingList = MigratedHelper.getWaitingList(mClientsModel.getClientsMigrated().getQueue(),
                    mClientsModel.getClientsMigrated().getClients(),
                    mClientsModel.getClientsMigrated().getGroups());
            waitingListAdapter.setWaitingList(waitingList);
        } else {
            // The SQLite route ignores mClientsModel and reads the queue straight from the local
            // database.
            waitingList = SQLiteHelper.getInstance(context).getWaitingList(sqLiteDatabase);
            waitingListAdapter.setWaitingList(waitingList);
        }
    }

    private AlertDialog alertDialogAddClient;

    /**
     * Opens a picker of existing clients with a name filter and a comment field. Tapping a client
     * adds it to the queue through Firestore or SQLite, then closes the picker on success.
     */
    private void startAlertDialogAddClient() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_add_client_to_waiting_list, null);

        RecyclerView recyclerViewClients = v.findViewById(R.id.recyclerViewClients);
        AppCompatEditText appCompatEditTextComment = v.findViewById(R.id.appCompatEditTextComment);
        AppCompatEditText appCompatEditTextName = v.findViewById(R.id.appCompatEditTextName);
        ImageFilterView imageFilterViewRemoveName = v.findViewById(R.id.imageFilterViewRemoveName);

        recyclerViewClients.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Phone numbers are shown in the picker unless the schedule preference has been set to
        // false.
        ClientToNoteAdapter clientToNoteAdapter = new ClientToNoteAdapter(sharedPreferencesSchedule.getBoolean("sp_schedule_show_client_phone_number", true));

        // If mMasterModel has not arrived yet, this stays empty and the picker shows no clients.
        List clients = new ArrayList<>();

        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                clients = MigratedHelper.getClientsToNote(
                        mClientsModel.getClientsMigrated().getClients(),
                        mClientsModel.getClientsMigrated().getGroups());
            } else {
                clients = SQLiteHelper.getInstance(context).getClientsToNote();
            }
        }

        // An effectively final alias is needed so the anonymous listeners below can use the full,
        // unfiltered list. They use it to restore the list when the filter is cleared.
        List finalClients = clients;
        clientToNoteAdapter.setClients(clients);
        recyclerViewClients.setAdapter(clientToNoteAdapter);

        builder.setView(v);
        alertDialogAddClient = builder.create();
        Objects.requireNonNull(alertDialogAddClient.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog is shown before the listeners are attached. This is harmless because all of
        // them are attached before control returns to the event loop.
        alertDialogAddClient.show();

        appCompatEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed first, so typing only spaces counts as empty. That restores
                // the full list and hides the clear icon.
                if (s.toString().trim().length() > 0) {
                    imageFilterViewRemoveName.setVisibility(View.VISIBLE);
                    clientToNoteAdapter.filter(s.toString().trim(), finalClients);
                } else {
                    imageFilterViewRemoveName.setVisibility(View.INVISIBLE);
                    clientToNoteAdapter.setClients(finalClients);
                }
            }
        });

        imageFilterViewRemoveName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also fires afterTextChanged with an empty value. The
                // visibility and list calls below repeat what that callback does.
                appCompatEditTextName.setText("");
                imageFilterViewRemoveName.setVisibility(View.INVISIBLE);
                clientToNoteAdapter.setClients(finalClients);
            }
        });

        clientToNoteAdapter.setOnClientToNoteClickListener(new ClientToNoteAdapter.OnClientToNoteClickListener() {
            @Override
            public void onClientToNoteClick(int id, String firestoreId, String clientName, String phoneNumber) {
                // The picker's row tap shares the same timestamp and 200 ms window as the buttons
                // that opened it.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }

                String comment = "";
                // The comment is optional and defaults to "". Non-empty text is trimmed and every
                // single quote is removed, so it's late becomes its late.
                if (appCompatEditTextComment.getText() != null) {
                    if (appCompatEditTextComment.getText().toString().trim().length() > 0) {
                        comment = appCompatEditTextComment.getText().toString().trim().replace("'", "");
                    }
                }

                // If the master model has not arrived, the tap does nothing and the picker stays
                // open.
                if (mMasterModel != null) {
                    if (mMasterModel.isDbMigrated()) {
                        // Create a reference to the clients doc
                        final DocumentReference documentReferenceClients = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                .collection("database").document("clients");

                        // The spinner appears only after Utils.QUERY_LOADING_DELAY. A transaction
                        // that finishes sooner calls hideLoading first, and the spinner never
                        // shows.
                        showLoading();

                        String finalComment = comment;
                        firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {
                            @Override
                            public Boolean apply(Transaction transaction) throws FirebaseFirestoreException {
                                // Firestore may run this function more than once when the clients
                                // document changes between the read and the commit, so everything
                                // inside it can repeat before a single success is reported. The
                                // counters are therefore bumped in onSuccess.
                                ClientsMigrated clients = transaction.get(documentReferenceClients).toObject(ClientsMigrated.class);
                                // toObject gives null when the clients document does not exist.
                                // The function then returns null, and the success handler skips
                                // the counters but still refreshes and closes the picker.
                                if (clients != null) {
                                    // The new entry's id is one above the stored last id. For
                                    // example, queueLastId 7 gives 8, and 8 is written back in the
                                    // same update so the next add starts from 8.
                                    int lastId = clients.getQueueLastId();
                                    lastId++;

                                    QueueMigrated queue = new QueueMigrated();
                                    queue.setA(lastId);
                                    // The picked client's id from the adapter goes into B, and the
                                    // cleaned comment goes into C.
                                    queue.setB(id);
                                    queue.setC(finalComment);
                                    // One update call sets the counter and appends the entry, so
                                    // both change together or not at all. arrayUnion skips an
                                    // element equal to one already in the array, but the fresh id
                                    // in A makes this entry differ from the others.
                                    transaction.update(documentReferenceClients, "queueLastId", lastId, "queue", FieldValue.arrayUnion(queue));
                                    return true;
                                }
                                return null;
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean updated) {
                                Log.d("FS", "Transaction success!");
                                hideLoading();
                                // Boolean.TRUE.equals tolerates a null result, so a missing
                                // document leaves the counters unchanged.
                                if (Boolean.TRUE.equals(updated)) {
                                    // Each counter defaults to 0 when absent and goes up by
                                    // exactly one per successful add. For example, reads 41
                                    // becomes 42, whatever number of attempts the transaction
                                    // took.
                                    int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    lastStatReads = lastStatReads + 1;
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads).apply();

                                    int lastStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                    lastStatWrites = lastStatWrites + 1;
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastStatWrites).apply();
                                }

                                // The list is not rebuilt here. The observer rebuilds it when
                                // SharedUser next emits a ClientsModel that includes the new
                                // entry.
                                updateWaitingList = true;
                                alertDialogAddClient.dismiss();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // On failure the picker stays open with its comment still filled
                                // in, so the user can tap a client again.
                                Log.d("FS", "Transaction failure.", e);
                                hideLoading();
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // The SQLite route runs synchronously on the calling thread, with no
                        // spinner, and reports success as a boolean.
                        boolean clientAdded = SQLiteHelper.getInstance(context).addClientToWaitingList(sqLiteDatabase, id, comment);

                        if (clientAdded) {
                            // On success the whole list is reloaded from the database instead of
                            // one row being inserted, so ids and order come from storage.
                            waitingList = SQLiteHelper.getInstance(context).getWaitingList(sqLiteDatabase);
                            waitingListAdapter.setWaitingList(waitingList);

                            // Expects SharedReload to have delivered a model already. The
                            // queue-update flag is set on that object, and it is posted back so
                            // observers elsewhere reload their queue view.
                            mReloadModel.setUpdateQueue(true);
                            sharedReload.setReloadModel(mReloadModel);
                            alertDialogAddClient.dismiss();
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_error_add_client), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    private AlertDialog alertDialogCreateClient;

    /**
     * Opens a form for a new client. The name is required; phone, client comment and queue comment
     * are optional. The client is created and queued at once, after a duplicate check on the
     * migrated route.
     */
    private void startAlertDialogCreateClient() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_create_client_in_waiting_list, null);

        AppCompatEditText appCompatEditTextName = v.findViewById(R.id.appCompatEditTextName);
        AppCompatEditText appCompatEditTextPhoneNumber = v.findViewById(R.id.appCompatEditTextPhoneNumber);
        AppCompatEditText appCompatEditTextClientComment = v.findViewById(R.id.appCompatEditTextClientComment);
        AppCompatEditText appCompatEditTextComment = v.findViewById(R.id.appCompatEditTextComment);
        AppCompatButton appCompatButtonOk = v.findViewById(R.id.appCompatButtonOk);

        builder.setView(v);
        alertDialogCreateClient = builder.create();
        Objects.requireNonNull(alertDialogCreateClient.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCreateClient.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same 200 ms window and shared timestamp as the button that opened this
                // form.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }

                // A null or blank name ends the handler without a message, and the form stays
                // open.
                if (appCompatEditTextName.getText() != null) {
                    if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                        String clientName = appCompatEditTextName.getText().toString().trim();
                        String phoneNumber;
                        String clientComment;
                        String comment;

                        // Each optional field becomes its trimmed text, or "" when the text is
                        // null or blank. Unlike the add path, single quotes are kept here.
                        if (appCompatEditTextPhoneNumber.getText() != null) {
                            if (appCompatEditTextPhoneNumber.getText().toString().trim().length() > 0) {
                                phoneNumber = appCompatEditTextPhoneNumber.getText().toString().trim();
                            } else {
                                phoneNumber = "";
                            }
                        } else {
                            phoneNumber = "";
                        }

                        if (appCompatEditTextClientComment.getText() != null) {
                            if (appCompatEditTextClientComment.getText().toString().trim().length() > 0) {
                                clientComment = appCompatEditTextClientComment.getText().toString().trim();
                            } else {
                                clientComment = "";
                            }
                        } else {
                            clientComment = "";
                        }

                        if (appCompatEditTextComment.getText() != null) {
                            if (appCompatEditTextComment.getText().toString().trim().length() > 0) {
                                comment = appCompatEditTextComment.getText().toString().trim();
                            } else {
                                comment = "";
                            }
                        } else {
                            comment = "";
                        }


                        if (mMasterModel != null) {
                            if (mMasterModel.isDbMigrated()) {
                                // Every stored client is checked, with no early exit. Both
                                // comparisons are exact and case-sensitive against the trimmed
                                // input.
                                boolean isDuplicate = false;
                                for (int i = 0; i < mClientsModel.getClientsMigrated().getClients().size(); i++) {
                                    if (mClientsModel.getClientsMigrated().getClients().get(i).getD().equals(clientName)) {
                                        isDuplicate = true;
                                    }

                                    // The phone comparison runs only when a phone was entered. For
                                    // example, a new client with no phone is not flagged just
                                    // because another client also has an empty getE value.
                                    if (phoneNumber.length() > 0) {
                                        if (mClientsModel.getClientsMigrated().getClients().get(i).getE().equals(phoneNumber)) {
                                            isDuplicate = true;
                                        }
                                    }
                                }

                                // A duplicate shows a short toast and leaves the form open for
                                // editing. Nothing is written.
                                if (isDuplicate) {
                                    Toast.makeText(context, context.getString(R.string.toast_error_client_is_exists), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Create a reference to the clients doc
                                    final DocumentReference documentReferenceClients = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                            .collection("database").document("clients");

                                    // Every Firestore branch follows the same pattern: show the
                                    // delayed spinner, then run the transaction. Both the success
                                    // and failure handlers call hideLoading.
                                    showLoading();

                                    String finalPhoneNumber = phoneNumber;
                                    String finalClientComment = clientComment;
                                    String finalComment = comment;
                                    firebaseFirestore.runTransaction(new Transaction.Function<Boolean>() {
                                        @Override
                                        public Boolean apply(Transaction transaction) throws FirebaseFirestoreException {
                                            ClientsMigrated clients = transaction.get(documentReferenceClients).toObject(ClientsMigrated.class);
                                            if (clients != null) {
                                                // The client id is one above the stored
                                                // clientLastId. For example, 120 gives a new client
                                                // with A set to 121, and 121 is written back as the
                                                // new last id.
                                                int lastClientId = clients.getClientLastId();
                                                lastClientId++;
                                                ClientMigrated client = new ClientMigrated();
                                                client.setA(lastClientId);
                                                // Every field of the new record is set explicitly.
                                                // Only D, E and F come from the form; the rest get
                                                // fixed values.
                                                client.setB(1);
                                                client.setC("");
                                                client.setD(clientName);
                                                client.setE(finalPhoneNumber);
                                                client.setF(finalClientComment);
                                                client.setG("");
                                                client.setH("");
                                                client.setI("");
                                                client.setJ("");
                                                client.setK("");
                                                client.setL("");
                                                client.setM(false);

                                                // The queue id is worked out the same way, one above
                                                // queueLastId. B holds lastClientId, so the new
                                                // queue entry refers to the client created in this
                                                // same transaction.
                                                int lastQueueId = clients.getQueueLastId();
                                                lastQueueId++;
                                                QueueMigrated queue = new QueueMigrated();
                                                queue.setA(lastQueueId);
                                                queue.setB(lastClientId);
                                                queue.setC(finalComment);

                                                // The client, its queue entry and both last-id
                                                // counters go out in one update. A conflict or
                                                // failure therefore never leaves a client without
                                                // its entry, or an entry without its client.
                                                transaction.update(documentReferenceClients, "clientLastId", lastClientId, "clients", FieldValue.arrayUnion(client),
                                                        "queueLastId", lastQueueId, "queue", FieldValue.arrayUnion(queue));
                                                return true;
                                            }
                                            // A missing clients document gives null, and nothing
                                            // is written.
                                            return null;
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean updated) {
                                            Log.d("FS", "Transaction success!");
                                            hideLoading();
                                            // As in the add path, each counter goes up by one only
                                            // when the transaction reported that it wrote.
                                            if (Boolean.TRUE.equals(updated)) {
                                                // аналитика операции чтения / записи
                                                int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                lastStatReads = lastStatReads + 1;
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads).apply();

                                                int lastStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                                lastStatWrites = lastStatWrites + 1;
                                                sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastStatWrites).apply();
                                            }

                                            // The refresh waits for the next SharedUser emission.
                                            // It closes this form but leaves the waiting-list
                                            // dialog open.
                                            updateWaitingList = true;
                                            alertDialogCreateClient.dismiss();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Log.d("FS", "Transaction failure.", e);
                                            hideLoading();
                                            // The form stays open with its fields intact after a
                                            // failed transaction.
                                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                // The SQLite route does the insert in one helper call. A false
                                // result is reported as an existing client, the same message the
                                // migrated duplicate check uses.
                                boolean result = SQLiteHelper.getInstance(context).createClientAndAddToWaitingList(
                                        sqLiteDatabase, clientName, phoneNumber, clientComment, comment);

                                if (result) {
                                    waitingList = SQLiteHelper.getInstance(context).getWaitingList(sqLiteDatabase);
                                    waitingListAdapter.setWaitingList(waitingList);

                                    // As in the add path, the reload model is marked and re-posted
                                    // so other screens refresh their queue.
                                    mReloadModel.setUpdateQueue(true);
                                    sharedReload.setReloadModel(mReloadModel);

                                    alertDialogCreateClient.dismiss();
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_error_client_is_exists), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private AlertDialog alertDialogConfirmRemoveClient;

    /**
     * Asks for confirmation, then removes the queue entry whose id matches waitingClientId through
     * Firestore or SQLite. The confirm dialog closes on success and on "No".
     */
    private void startAlertDialogConfirmRemove(int waitingClientId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = v.findViewById(R.id.textViewConfirmQuestion);
        AppCompatButton buttonNo = v.findViewById(R.id.appCompatButtonNo);
        AppCompatButton buttonYes = v.findViewById(R.id.appCompatButtonYes);

        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_remove_client_from_waiting_list));

        builder.setView(v);
        alertDialogConfirmRemoveClient = builder.create();
        Objects.requireNonNull(alertDialogConfirmRemoveClient.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmRemoveClient.show();

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "No" is debounced like every other button, so a quick second tap after opening
                // the dialog is ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    alertDialogConfirmRemoveClient.dismiss();
                }
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();

                    // With no master model yet, "Yes" does nothing and the dialog stays open.
                    if (mMasterModel != null) {
                        if (mMasterModel.isDbMigrated()) {
                            // Create a reference to the clients doc
                            final DocumentReference documentReferenceClients = firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                    .collection("database").document("clients");

                            showLoading();

                            // This transaction returns a count instead of a Boolean. The success
                            // handler uses that count directly to increase the read and write
                            // counters.
                            firebaseFirestore.runTransaction(new Transaction.Function<Integer>() {
                                @Override
                                public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                                    ClientsMigrated clients = transaction.get(documentReferenceClients).toObject(ClientsMigrated.class);
                                    // Starts at 0, so a missing document or an id with no match
                                    // reports zero removals.
                                    int removed = 0;
                                    if (clients != null) {
                                        // Each queue element whose A equals the entry id is
                                        // removed by passing the whole element to arrayRemove.
                                        // With one match, removed is 1 and exactly that element
                                        // leaves the array.
                                        for (int i = 0; i < clients.getQueue().size(); i++) {
                                            if (clients.getQueue().get(i).getA() == waitingClientId) {
                                                transaction.update(documentReferenceClients, "queue", FieldValue.arrayRemove(clients.getQueue().get(i)));
                                                removed++;
                                            }
                                        }
                                    }
                                    return removed;
                                }
                            }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                                @Override
                                public void onSuccess(Integer removed) {
                                    Log.d("FS", "Transaction success!");
                                    hideLoading();
                                    // аналитика операции чтения / записи: one read and one write per removed entry
                                    int lastStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    // removed is the boxed int from apply, so it is never null
                                    // here. A result of 0 leaves both counters as they were.
                                    lastStatReads = lastStatReads + removed;
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", lastStatReads).apply();

                                    int lastStatWrites = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
                                    lastStatWrites = lastStatWrites + removed;
                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", lastStatWrites).apply();

                                    // As with adding, the refresh waits for the next SharedUser
                                    // emission. Only the confirm dialog closes.
                                    updateWaitingList = true;
                                    alertDialogConfirmRemoveClient.dismiss();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.d("FS", "Transaction failure.", e);
                                    hideLoading();
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            // The SQLite helper removes by entry id and reports success. Failure
                            // shows a toast and keeps the confirm dialog open.
                            boolean clientRemoved = SQLiteHelper.getInstance(context).removeClientFromWaitingList(sqLiteDatabase, waitingClientId);

                            if (clientRemoved) {
                                waitingList = SQLiteHelper.getInstance(context).getWaitingList(sqLiteDatabase);
                                waitingListAdapter.setWaitingList(waitingList);
                                mReloadModel.setUpdateQueue(true);
                                sharedReload.setReloadModel(mReloadModel);
                                alertDialogConfirmRemoveClient.dismiss();
                            } else {
                                Toast.makeText(context, context.getString(R.string.toast_error_remove_client), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        });
    }

    private AlertDialog alertDialogNoteToSchedule;

    /**
     * Asks whether to carry the queue comment over, then puts the entry's ids, name and comment
     * into the shared ReloadModel. Posting it and closing this whole dialog hands the booking to
     * the screen that observes SharedReload.
     */
    private void startAlertDialogNoteToSchedule(int waitingClientId,
                                                int waitingClientClientId,
                                                String waitingClientClientFirestoreId,
                                                String waitingClientComment,
                                                String waitingClientClientName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_note_to_schedule_from_waiting_list, null);

        AppCompatButton appCompatButtonNoteToSchedule = v.findViewById(R.id.appCompatButtonNoteToSchedule);
        RelativeLayout relativeLayoutTransferComment = v.findViewById(R.id.relativeLayoutTransferComment);
        SwitchCompat switchCompatTransferComment = v.findViewById(R.id.switchCompatTransferComment);

        builder.setView(v);
        alertDialogNoteToSchedule = builder.create();
        Objects.requireNonNull(alertDialogNoteToSchedule.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteToSchedule.show();

        // The whole row acts as a toggle. Tapping it flips the switch to the opposite state, just
        // as tapping the switch itself does.
        relativeLayoutTransferComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchCompatTransferComment.isChecked()) {
                    switchCompatTransferComment.setChecked(false);
                } else {
                    switchCompatTransferComment.setChecked(true);
                }
            }
        });

        appCompatButtonNoteToSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 200 ms window on the shared timestamp, like the other sub-dialog confirm
                // buttons.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }

                // A network connection is required before anything else is checked, on both the
                // migrated and the SQLite route.
                if (Utils.isNetworkAvailable(context)) {
                    if (mMasterModel != null) {
                        // While the master model reports that it is loading, the hand-off is
                        // refused with a toast, and both dialogs stay open.
                        if (!mMasterModel.isLoading()) {
                            alertDialogNoteToSchedule.dismiss();

                            // An unchecked switch stores "" rather than leaving the field alone.
                            // This clears any comment left over from an earlier hand-off.
                            if (switchCompatTransferComment.isChecked()) {
                                mReloadModel.setNoteFromWaitingListComment(waitingClientComment);
                            } else {
                                mReloadModel.setNoteFromWaitingListComment("");
                            }
                            // All the hand-off fields are set first and posted once, so an
                            // observer never sees the mode turned on with stale client data.
                            mReloadModel.setNoteFromWaitingListModeOn(true);
                            mReloadModel.setNoteFromWaitingListClientId(waitingClientClientId);
                            mReloadModel.setNoteFromWaitingListClientFirestoreId(waitingClientClientFirestoreId);
                            mReloadModel.setNoteFromWaitingListId(waitingClientId);
                            mReloadModel.setNoteFromWaitingListClientName(waitingClientClientName);
                            sharedReload.setReloadModel(mReloadModel);
                            // Closing the waiting-list dialog itself, not just the sub-dialog,
                            // reveals the screen that handles the hand-off.
                            dismiss();
                        } else {
                            Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private AlertDialog alertDialogClientMini;

    /**
     * Builds a client card with name, group, comment, an online marker and contact icons. Locally
     * stored fields fill it at once, and for an online-linked client the photo loads later from
     * Firestore and storage.
     */
    private void startAlertDialogClientMini(int clientId, String clientFirestoreId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_client_mini, null);

        // Views
        ConstraintLayout constraintLayoutClientPhotoBackground = v.findViewById(R.id.constraintLayoutClientPhotoBackground);
        ImageFilterView imageFilterViewClientPhoto = v.findViewById(R.id.imageFilterViewClientPhoto);
        ImageFilterView imageFilterViewPhone = v.findViewById(R.id.imageFilterViewPhone);
        ImageFilterView imageFilterViewSMS = v.findViewById(R.id.imageFilterViewSMS);
        ImageFilterView imageFilterViewWhatsApp = v.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewViber = v.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = v.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = v.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = v.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewClientOnline = v.findViewById(R.id.imageFilterViewClientOnline);
        TextView textViewClientGroup = v.findViewById(R.id.textViewClientGroup);
        TextView textViewClientName = v.findViewById(R.id.textViewClientName);
        TextView textViewClientComment = v.findViewById(R.id.textViewClientComment);
        AppCompatButton appCompatButtonOk = v.findViewById(R.id.appCompatButtonOk);

        // The migrated helper is used only when the account is migrated and both the clients and
        // notes models are present. Every other case, including a null master model, reads the
        // profile from SQLite.
        ClientProfile clientProfile;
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

        // Set views
        textViewClientName.setText(clientProfile.getClient().getName());
        // The group name and both backgrounds come from Utils lookups keyed on the group's stored
        // name and colour, so the badge and the photo frame share the group's colour.
        textViewClientGroup.setText(Utils.getClientGroupName(clientProfile.getClient().getClientGroup().getName(), context));
        textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(clientProfile.getClient().getClientGroup().getColor())));
        constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(clientProfile.getClient().getClientGroup().getColor())));

        // An empty comment uses GONE rather than INVISIBLE, so the text view takes no space on the
        // card.
        if (clientProfile.getClient().getComment().length() > 0) {
            textViewClientComment.setText(clientProfile.getClient().getComment());
            textViewClientComment.setVisibility(View.VISIBLE);
        } else {
            textViewClientComment.setVisibility(View.GONE);
        }

        // A non-empty Firestore id marks an online-linked client. It shows the online icon and
        // starts an asynchronous fetch of that client's document. An empty id hides the icon and
        // makes no network request.
        if (clientFirestoreId.length() > 0) {
            imageFilterViewClientOnline.setVisibility(View.VISIBLE);

            firebaseFirestore.collection("clients").document(clientFirestoreId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            // Each way the fetch can fail shows a toast: a missing document, a
                            // document that maps to null, and a request failure.
                            if (documentSnapshot.exists()) {
                                FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                                if (firestoreClient != null) {
                                    Log.d("FS", "firestoreClient loaded");

                                    String thumbnailToken = firestoreClient.getThumbnailToken();
                                    // The photo is loaded only when a thumbnail token exists. The
                                    // download URL combines the client's id with that token, and
                                    // Picasso fills the image view asynchronously. With no token,
                                    // the layout's default image stays.
                                    if (thumbnailToken.length() > 0) {
                                        // Formation of the link for photo of client's thumbnail
                                        String clientPhoto = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/client-thumbnail%2F" +
                                                firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                        Picasso.get().load(clientPhoto).into(imageFilterViewClientPhoto);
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
                        public void onFailure(Exception e) {
                            Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                            Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            imageFilterViewClientOnline.setVisibility(View.GONE);
        }

        // With no phone number, the phone, SMS and two messaging icons drop to 20% opacity. The
        // icon backed by getTelegram stays fully opaque when that value is non-empty.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewPhone.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewViber.setAlpha(0.2f);

            if (clientProfile.getClient().getTelegram().length() == 0) {
                imageFilterViewTelegram.setAlpha(0.2f);
            } else {
                imageFilterViewTelegram.setAlpha(1.0f);
            }
        } else {
            imageFilterViewPhone.setAlpha(1.0f);
            imageFilterViewSMS.setAlpha(1.0f);
            imageFilterViewWhatsApp.setAlpha(1.0f);
            imageFilterViewViber.setAlpha(1.0f);
            imageFilterViewTelegram.setAlpha(1.0f);
        }

        // The two social icons are dimmed on their own, each by whether its own handle is empty,
        // regardless of the phone number.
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

        builder.setView(v);
        alertDialogClientMini = builder.create();
        Objects.requireNonNull(alertDialogClientMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // The card is shown after every view is filled. Only the photo may update later, when the
        // Firestore fetch returns.
        alertDialogClientMini.show();

        // Social Buttons
        imageFilterViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    // Each contact icon passes the profile's stored values to a Utils helper,
                    // which starts the matching action.
                    Utils.phoneCall(clientProfile.getClient().getPhoneNumber(), context);
                }
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    Utils.startSMS(clientProfile.getClient().getPhoneNumber(), context);
                }
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    // The template-version preference defaults to false. It is read at tap time,
                    // so a change made while the card is open still applies.
                    boolean isFirstVersionWhatsAppReminder = sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false);
                    Utils.startWhatsApp(clientProfile.getClient().getPhoneNumber(), context, isFirstVersionWhatsAppReminder);
                }
            }
        });

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    Utils.startViber(clientProfile.getClient().getPhoneNumber(), "", context);
                }
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    // This helper gets both the phone number and the getTelegram value, so it has
                    // something to work with even when the phone is empty.
                    Utils.startTelegram(clientProfile.getClient().getPhoneNumber(), clientProfile.getClient().getTelegram(), "", context);
                }
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    Utils.startFacebook(clientProfile.getClient().getFacebook(), "", context);
                }
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    Utils.startInstagram(clientProfile.getClient().getInstagram(), "", context);
                }
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                    // Closing the card leaves the waiting-list dialog open underneath.
                    alertDialogClientMini.dismiss();
                }
            }
        });
    }

    /**
     * Holds the Handler from the most recent showLoading call, so that hideLoading can cancel its
     * pending show.
     */
    private Handler handlerCircleLoading;

    /**
     * Built once in onCreateView through Utils.createProgressCircle and shared by every Firestore
     * operation in this class.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;

    /**
     * Shows the spinner only after Utils.QUERY_LOADING_DELAY. If the operation finishes first,
     * hideLoading cancels the post, and the spinner never appears. The Handler uses the calling
     * thread's looper, which here is the main thread.
     */
    private void showLoading() {
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    /**
     * Passing null removes every pending callback and message on the handler. After that, dismiss
     * covers the case where the delay had already passed and the spinner is showing.
     */
    private void hideLoading() {
        if (handlerCircleLoading != null) {
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }

        if (alertDialogProgressCircle != null) {
            alertDialogProgressCircle.dismiss();
        }
    }

    /**
     * Starts true so the first non-null SharedUser emission fills the list. The observer then sets
     * it to false. The field and the method share a name, which Java allows.
     */
    private boolean setWaitingList = true;

    @Override
    public void onResume() {
        super.onResume();
        // Done on each resume. It widens the dialog window to the full screen width and lets its
        // height follow the content.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}

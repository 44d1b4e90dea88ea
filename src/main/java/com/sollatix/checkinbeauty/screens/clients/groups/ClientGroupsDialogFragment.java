/*
 * Shows a dialog listing a master's client groups and lets the user create, rename or recolor, and
 * delete them. Each operation picks its storage from mMasterModel.isDbMigrated(). When it is true,
 * changes go through a Firestore transaction on the masters/{id}/database/clients document, and
 * the list is rebuilt later in the SharedUser UserModel observer, driven by the reloadGroups flag.
 * Otherwise SQLiteHelper writes synchronously and the list is reread at once. Every button handler
 * reads mMasterModel, so the observer must have delivered a non-null UserModel first. All handlers
 * share one timestamp to drop rapid repeat taps, and a delayed progress dialog covers Firestore
 * calls.
 */
package com.sollatix.checkinbeauty.screens.clients.groups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ClientGroupMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The fragment's own view holds the group list, the create link and Ok; create, edit and delete
 * each open a separate AlertDialog on top of it, built fresh on every tap.
 */
public class ClientGroupsDialogFragment extends DialogFragment {

    /**
     * Taken from the inflater in onCreateView and used for every sub-dialog, toast and
     * SQLiteHelper lookup, so none of the handlers can work before onCreateView has run.
     */
    private Context context;
    /**
     * Holds the elapsedRealtime of the last accepted tap, shared by every button here and in the
     * sub-dialogs. A later tap inside the threshold is ignored: with a 200 ms threshold, a last
     * tap at 5000 ms blocks a new one at 5150 ms, and a tap at 5210 ms is accepted. Because the
     * timestamp is shared, a tap on one button also blocks a different button for that window.
     */
    private long timeButtonClick = 0L;
    private View view;
    /**
     * Writable handle passed into SQLiteHelper's create, edit and delete calls on the non-migrated
     * path.
     */
    private SQLiteDatabase sqLiteDatabase;
    private SharedPreferences sharedPreferencesAnimateDialogs;
    /**
     * Kept as fields because the Firestore success callbacks run after the click handler has
     * returned, and they must still reach the dialog that started the write in order to dismiss
     * it.
     */
    private AlertDialog alertDialogCreateClientGroup, alertDialogEditClientGroup,
            alertDialogConfirmDeleteClientGroup;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private FirebaseFirestore firebaseFirestore;
    private TextView textViewCreateClientGroup;
    private RecyclerView recyclerViewClientGroups;
    private AppCompatButton appCompatButtonOk;
    private ClientGroupAdapter clientGroupAdapter;
    /**
     * Replaced rather than mutated on each refresh; every new list is sorted first and then handed
     * to the adapter through setClientGroups.
     */
    private List<ClientGroup> clientGroups = new ArrayList<>();
    /**
     * Holds the pending delayed show of the spinner so hideLoading can cancel it before it
     * appears.
     */
    private Handler handlerCircleLoading;
    /**
     * Position in Utils.getAppColorList() chosen in the create or edit dialog, stored as the
     * group's color value. It is reset to 0 only after a successful save, so a dialog closed any
     * other way leaves its choice preselected for the next one.
     */
    private int selectedGroupColor = 0;
    private GroupColorAdapter groupColorAdapter;
    private SharedUser sharedUser;
    private MasterModel mMasterModel;
    private ClientsModel mClientsModel;
    /**
     * setGroups makes the first non-null UserModel fill the list exactly once. reloadGroups is
     * raised by the Firestore success callbacks so that the next UserModel delivery rebuilds the
     * list from the migrated groups.
     */
    private boolean setGroups = true, reloadGroups = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Taps outside the window do not close the dialog; it is closed through the Ok button.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background lets the inflated layout supply the visible shape and
        // corners.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();
        view = inflater.inflate(R.layout.dialog_fragment_client_groups, container, false);

        firebaseFirestore = FirebaseFirestore.getInstance();
        sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        // The window animation is applied unless the user turned it off; a missing preference
        // counts as on.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }
        // Created once per view and only shown through showLoading, so quick Firestore calls may
        // never display it.
        alertDialogProgressCircle = Utils.createProgressCircle(context);
        textViewCreateClientGroup = view.findViewById(R.id.textViewCreateClientGroup);
        recyclerViewClientGroups = view.findViewById(R.id.recyclerViewClientGroups);
        appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewClientGroups.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        clientGroupAdapter = new ClientGroupAdapter(clientGroups);
        recyclerViewClientGroups.setAdapter(clientGroupAdapter);

        // Scoped to the activity, so this dialog observes the same user data the hosting screen
        // holds. Observation is tied to the view lifecycle, so callbacks stop once the view is
        // destroyed.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // Both models are refreshed on every delivery before the flags are checked, so
                // setGroups and the reload branch always read the latest values.
                if(userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    mClientsModel = userModel.getClientsModel();

                    // Cleared before calling setGroups so the initial load runs only on the first
                    // non-null delivery, not on every later update.
                    if(setGroups) {
                        setGroups = false;
                        setGroups();
                    }
                    // Set by a successful Firestore transaction. The refresh reads the groups from
                    // this delivery's ClientsModel, so it reflects the write only if a new
                    // UserModel carrying it is delivered after the flag was raised.
                    if(reloadGroups) {
                        reloadGroups = false;
                        clientGroups = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
                        // Ascending id order, e.g. ids 3, 1, 2 are shown as 1, 2, 3, regardless of
                        // the order they are stored in.
                        clientGroups.sort(new Comparator<ClientGroup>() {
                            @Override
                            public int compare(ClientGroup one, ClientGroup two) {
                                return Integer.compare(one.getId(), two.getId());
                            }
                        });
                        clientGroupAdapter.setClientGroups(clientGroups);
                    }
                }
            }
        });

        // Edit and delete arrive from the adapter rows with the group's id, so the sub-dialogs
        // work by id and never by list position.
        clientGroupAdapter.setOnEditClientGroupClickListener(new ClientGroupAdapter.OnEditClientGroupClickListener() {
            @Override
            public void onEditClientGroupClick(int idGroup, String name, int color) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogEditClientGroup(idGroup, name, color);
            }
        });

        clientGroupAdapter.setOnDeleteClientGroupClickListener(new ClientGroupAdapter.OnDeleteClientGroupClickListener() {
            @Override
            public void onDeleteClientGroupClickListener(int idGroup) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogDeleteClientGroup(idGroup);
            }
        });

        // Opens the create dialog after the shared debounce check.
        textViewCreateClientGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                startAlertDialogCreateClientGroup();
            }
        });

        // Closes the whole fragment; any transaction still in flight keeps running, and its
        // callbacks only touch fields of this instance.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume so the window spans the full screen width while its height
        // follows the content.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * With migration on and a ClientsModel present, the groups come from the migrated data.
     * Otherwise they come from SQLite, including the case where migration is on but mClientsModel
     * is still null. mMasterModel must already be set, which the observer guarantees by assigning
     * it just before the call.
     */
    private void setGroups() {
        if(mMasterModel.isDbMigrated() && mClientsModel != null) {
            clientGroups = MigratedHelper.getClientGroups(mClientsModel.getClientsMigrated().getGroups());
        } else {
            clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
        }
        clientGroups.sort(new Comparator<ClientGroup>() {
            @Override
            public int compare(ClientGroup one, ClientGroup two) {
                return Integer.compare(one.getId(), two.getId());
            }
        });
        clientGroupAdapter.setClientGroups(clientGroups);
    }

    /**
     * Builds the name-and-color dialog for a new group and saves it to Firestore or SQLite,
     * depending on the migration flag read at the moment Ok is pressed.
     */
    private void startAlertDialogCreateClientGroup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View alertDialogView = getLayoutInflater().inflate(R.layout.dialog_create_client_group, null);
        AppCompatEditText appCompatEditTextName = alertDialogView.findViewById(R.id.appCompatEditTextName);
        RecyclerView recyclerViewColors = alertDialogView.findViewById(R.id.recyclerViewColors);
        AppCompatButton appCompatButtonOk = alertDialogView.findViewById(R.id.appCompatButtonOk);

        recyclerViewColors.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The flexbox manager replaces the layout manager set just before it and wraps the color
        // swatches into centered rows instead of one scrolling line.
        FlexboxLayoutManager flexboxManager = new FlexboxLayoutManager(context);
        flexboxManager.setFlexDirection(FlexDirection.ROW);
        flexboxManager.setJustifyContent(JustifyContent.CENTER);
        recyclerViewColors.setLayoutManager(flexboxManager);
        recyclerViewColors.setNestedScrollingEnabled(false);
        List<Integer> items = Utils.getAppColorList();
        // Seeded with selectedGroupColor, so the swatch at that position is highlighted, which is
        // 0 unless an earlier dialog left another choice.
        groupColorAdapter = new GroupColorAdapter(items, selectedGroupColor);
        recyclerViewColors.setAdapter(groupColorAdapter);

        alertDialogBuilder.setView(alertDialogView);
        // The dialog is shown before its listeners are attached; both are set in the same
        // main-thread pass, so no tap can arrive in between.
        alertDialogCreateClientGroup = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogCreateClientGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCreateClientGroup.show();

        groupColorAdapter.setOnGroupColorClickListener(new GroupColorAdapter.OnGroupColorClickListener() {
            @Override
            public void onGroupColorClick(int position) {
                // The sub-dialogs use a fixed 200 ms window instead of
                // Utils.TIME_BUTTON_CLICK_PREVENT, but still share the same timestamp field.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // The field and the adapter's highlight are both updated, so the value saved on Ok
                // matches the swatch the user sees selected.
                selectedGroupColor = position;
                groupColorAdapter.setSelectedColor(position);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // A blank name makes Ok do nothing and leaves the dialog open; for example "   "
                // trims to an empty string and is rejected.
                if (appCompatEditTextName.getText() == null || appCompatEditTextName.getText().toString().trim().length() <= 0)
                    return;
                String groupName = appCompatEditTextName.getText().toString().trim();
                if(mMasterModel.isDbMigrated()) {
                    showLoading();
                    final DocumentReference documentReferenceClients = firebaseFirestore.collection("masters")
                            .document(mMasterModel.getId()).collection("database").document("clients");
                    // Firestore transactions must read before they write and may run apply again
                    // if the document changes concurrently. The new id is therefore computed from
                    // the document read in each attempt rather than from local state.
                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                        @Override
                        public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                            ClientsMigrated clientsMigrated = transaction.get(documentReferenceClients).toObject(ClientsMigrated.class);

                            if(clientsMigrated != null) {
                                // The counter is read and bumped in the same transaction, e.g. a
                                // stored groupLastId of 4 gives the new group 5 and writes 5 back.
                                int groupLastId = clientsMigrated.getGroupLastId() + 1;
                                ClientGroupMigrated clientGroupMigrated = new ClientGroupMigrated();
                                clientGroupMigrated.setA(groupLastId);
                                clientGroupMigrated.setB(groupName);
                                clientGroupMigrated.setC(selectedGroupColor);
                                // The counter and the appended group are set in one update call,
                                // so they commit together or not at all.
                                transaction.update(documentReferenceClients, "groupLastId", groupLastId,
                                        "groups", FieldValue.arrayUnion(clientGroupMigrated));
                            }
                            // When the document deserializes to null, nothing is written, and the
                            // transaction still completes through the success listener.
                            return null;
                        }
                    })
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.d("FS", "Transaction success!");
                                    hideLoading();
                                    // The visible list is not changed here; the flag defers the
                                    // refresh to the UserModel observer.
                                    reloadGroups = true;
                                    selectedGroupColor = 0;
                                    alertDialogCreateClientGroup.dismiss();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.d("FS", "Transaction failure.", e);
                                    hideLoading();
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                }
                            });
                } else {
                    // The SQLite path blocks on the main thread and refreshes the list
                    // immediately, so it needs neither the spinner nor the reload flag.
                    boolean createSuccess = SQLiteHelper.getInstance(context).createClientGroup(sqLiteDatabase, groupName, selectedGroupColor);
                    if (createSuccess) {
                        clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                        clientGroups.sort(new Comparator<ClientGroup>() {
                            @Override
                            public int compare(ClientGroup one, ClientGroup two) {
                                return Integer.compare(one.getId(), two.getId());
                            }
                        });
                        clientGroupAdapter.setClientGroups(clientGroups);
                        selectedGroupColor = 0;
                        alertDialogCreateClientGroup.dismiss();
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_error_create_client_group), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Reuses the create layout, prefilled with the group's current name and color, and replaces
     * the stored entry that matches idGroup.
     */
    private void startAlertDialogEditClientGroup(final int idGroup, String name, int color) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View alertDialogView = getLayoutInflater().inflate(R.layout.dialog_create_client_group, null);
        AppCompatEditText appCompatEditTextName = alertDialogView.findViewById(R.id.appCompatEditTextName);
        RecyclerView recyclerViewColors = alertDialogView.findViewById(R.id.recyclerViewColors);
        AppCompatButton appCompatButtonOk = alertDialogView.findViewById(R.id.appCompatButtonOk);

        appCompatEditTextName.setText(name);
        // Seeds the shared color field with the group's current color, so pressing Ok without
        // touching a swatch keeps that color.
        selectedGroupColor = color;

        recyclerViewColors.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        FlexboxLayoutManager flexboxManager = new FlexboxLayoutManager(context);
        flexboxManager.setFlexDirection(FlexDirection.ROW);
        flexboxManager.setJustifyContent(JustifyContent.CENTER);
        recyclerViewColors.setLayoutManager(flexboxManager);
        recyclerViewColors.setNestedScrollingEnabled(false);
        List<Integer> items = Utils.getAppColorList();
        groupColorAdapter = new GroupColorAdapter(items, selectedGroupColor);
        recyclerViewColors.setAdapter(groupColorAdapter);

        alertDialogBuilder.setView(alertDialogView);
        alertDialogEditClientGroup = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogEditClientGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogEditClientGroup.show();

        groupColorAdapter.setOnGroupColorClickListener(new GroupColorAdapter.OnGroupColorClickListener() {
            @Override
            public void onGroupColorClick(int position) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                selectedGroupColor = position;
                groupColorAdapter.setSelectedColor(selectedGroupColor);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appCompatEditTextName.getText() == null || appCompatEditTextName.getText().toString().trim().length() <= 0)
                    return;
                String groupName = appCompatEditTextName.getText().toString().trim();

                if(mMasterModel.isDbMigrated()) {
                    showLoading();
                    final DocumentReference documentReferenceClients = firebaseFirestore.collection("masters")
                            .document(mMasterModel.getId()).collection("database").document("clients");
                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                        @Override
                        public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                            ClientsMigrated clientsMigrated = transaction.get(documentReferenceClients).toObject(ClientsMigrated.class);

                            if(clientsMigrated != null) {
                                // Every stored group whose getA() equals idGroup is matched, and
                                // each match gets its own remove-and-add pair.
                                for(int i = 0; i < clientsMigrated.getGroups().size(); i++) {
                                    if(clientsMigrated.getGroups().get(i).getA() == idGroup) {
                                        ClientGroupMigrated clientGroupMigrated = new ClientGroupMigrated();
                                        clientGroupMigrated.setA(clientsMigrated.getGroups().get(i).getA());
                                        clientGroupMigrated.setB(groupName);
                                        clientGroupMigrated.setC(selectedGroupColor);
                                        // arrayRemove drops elements equal to the entry as read,
                                        // and arrayUnion then appends the rebuilt entry. The
                                        // edited group therefore ends up at the end of the stored
                                        // array, which the id sort hides on display.
                                        transaction.update(documentReferenceClients, "groups", FieldValue.arrayRemove(clientsMigrated.getGroups().get(i)));
                                        transaction.update(documentReferenceClients, "groups", FieldValue.arrayUnion(clientGroupMigrated));
                                    }
                                }
                            }

                            return null;
                        }
                    })
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.d("FS", "Transaction success!");
                                    hideLoading();
                                    // As with create, the list refresh waits for the next
                                    // UserModel delivery.
                                    reloadGroups = true;
                                    selectedGroupColor = 0;
                                    alertDialogEditClientGroup.dismiss();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.d("FS", "Transaction failure.", e);
                                    hideLoading();
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                }
                            });
                } else {
                    // On failure this path shows the same error toast as a failed create.
                    boolean editSuccess = SQLiteHelper.getInstance(context).editClientGroup(sqLiteDatabase, idGroup, groupName, selectedGroupColor);
                    if (editSuccess) {
                        clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                        clientGroups.sort(new Comparator<ClientGroup>() {
                            @Override
                            public int compare(ClientGroup one, ClientGroup two) {
                                return Integer.compare(one.getId(), two.getId());
                            }
                        });
                        clientGroupAdapter.setClientGroups(clientGroups);
                        selectedGroupColor = 0;
                        alertDialogEditClientGroup.dismiss();
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_error_create_client_group), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Asks for confirmation first; only Yes performs the delete, and No just closes the confirm
     * dialog.
     */
    private void startAlertDialogDeleteClientGroup(final int idGroup) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View alertDialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        TextView textViewConfirmQuestion = alertDialogView.findViewById(R.id.textViewConfirmQuestion);
        AppCompatButton appCompatButtonNo = alertDialogView.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = alertDialogView.findViewById(R.id.appCompatButtonYes);

        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_client_group));

        alertDialogBuilder.setView(alertDialogView);
        alertDialogConfirmDeleteClientGroup = alertDialogBuilder.create();
        Objects.requireNonNull(alertDialogConfirmDeleteClientGroup.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmDeleteClientGroup.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogConfirmDeleteClientGroup.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The Firestore branch deletes the group and reassigns its clients inside one
                // transaction, so the group never disappears while its clients still point at it.
                if(mMasterModel.isDbMigrated()) {
                    showLoading();
                    final DocumentReference documentReferenceClients = firebaseFirestore.collection("masters")
                            .document(mMasterModel.getId()).collection("database").document("clients");
                    firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                        @Override
                        public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                            ClientsMigrated clientsMigrated = transaction.get(documentReferenceClients).toObject(ClientsMigrated.class);

                            if(clientsMigrated != null) {
                                // The outer loop finds the group entry by comparing getA() with
                                // idGroup.
                                for(int i = 0; i < clientsMigrated.getGroups().size(); i++) {
                                    if(clientsMigrated.getGroups().get(i).getA() == idGroup) {
                                        transaction.update(documentReferenceClients, "groups", FieldValue.arrayRemove(clientsMigrated.getGroups().get(i)));
                                        // Clients of the deleted group are moved to group 1
                                        List<ClientMigrated> oldClients = new ArrayList<>();
                                        List<ClientMigrated> newClients = new ArrayList<>();
                                        for(int j = 0; j < clientsMigrated.getClients().size(); j++) {
                                            // A client belongs to the group when its getB() equals
                                            // that group's getA() value.
                                            if(clientsMigrated.getClients().get(j).getB() == clientsMigrated.getGroups().get(i).getA()) {
                                                oldClients.add(clientsMigrated.getClients().get(j));
                                                // A new object is built because arrayRemove and
                                                // arrayUnion work on whole elements: the old entry
                                                // must be removed exactly as read, and the altered
                                                // copy is added in its place. Every field from A to
                                                // M is copied except B.
                                                ClientMigrated newClient = new ClientMigrated();
                                                newClient.setA(clientsMigrated.getClients().get(j).getA());
                                                newClient.setB(1);
                                                newClient.setC(clientsMigrated.getClients().get(j).getC());
                                                newClient.setD(clientsMigrated.getClients().get(j).getD());
                                                newClient.setE(clientsMigrated.getClients().get(j).getE());
                                                newClient.setF(clientsMigrated.getClients().get(j).getF());
                                                newClient.setG(clientsMigrated.getClients().get(j).getG());
                                                newClient.setH(clientsMigrated.getClients().get(j).getH());
                                                newClient.setI(clientsMigrated.getClients().get(j).getI());
                                                newClient.setJ(clientsMigrated.getClients().get(j).getJ());
                                                newClient.setK(clientsMigrated.getClients().get(j).getK());
                                                newClient.setL(clientsMigrated.getClients().get(j).getL());
                                                newClient.setM(clientsMigrated.getClients().get(j).isM());
                                                newClients.add(newClient);
                                            }
                                        }
                                        // Both client updates follow all reads in this attempt, so
                                        // removing the originals and adding the copies commit
                                        // together with the group removal.
                                        transaction.update(documentReferenceClients, "clients", FieldValue.arrayRemove(oldClients.toArray()));
                                        transaction.update(documentReferenceClients, "clients", FieldValue.arrayUnion(newClients.toArray()));
                                    }
                                }
                            }

                            return null;
                        }
                    })
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.d("FS", "Transaction success!");
                                    hideLoading();
                                    // Deletion also defers the list refresh to the observer; the
                                    // reset of selectedGroupColor keeps the next create dialog
                                    // starting at position 0.
                                    reloadGroups = true;
                                    selectedGroupColor = 0;
                                    alertDialogConfirmDeleteClientGroup.dismiss();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.d("FS", "Transaction failure.", e);
                                    hideLoading();
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_LONG).show();
                                }
                            });
                } else {
                    // SQLiteHelper performs the whole delete here; the list is reread straight
                    // afterwards, so no reload flag is needed.
                    boolean deleteSuccess = SQLiteHelper.getInstance(context).deleteClientGroup(sqLiteDatabase, idGroup);
                    if (deleteSuccess) {
                        clientGroups = SQLiteHelper.getInstance(context).getClientGroups();
                        clientGroups.sort(new Comparator<ClientGroup>() {
                            @Override
                            public int compare(ClientGroup one, ClientGroup two) {
                                return Integer.compare(one.getId(), two.getId());
                            }
                        });
                        clientGroupAdapter.setClientGroups(clientGroups);
                        selectedGroupColor = 0;
                        alertDialogConfirmDeleteClientGroup.dismiss();
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_error_delete_client_group), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Posts the spinner after Utils.QUERY_LOADING_DELAY instead of showing it at once, so a
     * transaction that finishes sooner never flashes it. Each call creates a new Handler on the
     * calling thread's looper.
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

    private void hideLoading() {
        // Cancelling the pending post first matters: without it, a spinner scheduled by a fast
        // transaction would still appear after the work has finished and stay open.
        if (handlerCircleLoading != null) handlerCircleLoading.removeCallbacksAndMessages(null);
        if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();
    }
}

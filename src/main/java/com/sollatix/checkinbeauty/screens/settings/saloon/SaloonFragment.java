/*
 * Settings screen where a master creates, joins, renames, leaves or deletes a saloon and, as
 * owner, views and edits other members' schedule permissions, all stored in Firestore. The
 * fragment observes the activity-scoped user view model, and once the sub-models finish loading,
 * setSaloon switches between the create and join panels and the saloon panel and fills the member
 * list. Each action opens a dialog whose confirm button runs a Firestore write batch or
 * transaction, wrapped in showLoading and hideLoading. Joining, creating, leaving and deleting end
 * in a non-cancelable dialog that restarts the process, and every click handler debounces against
 * one shared timestamp.
 */
package com.sollatix.checkinbeauty.screens.settings.saloon;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.firestore.FirestoreSaloonNotification;
import com.sollatix.checkinbeauty.migrated.model.Saloon;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonPermissions;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Views, dialogs and the Firestore handle are fields assigned in onCreateView. The m* models are
 * replaced on each non-null user-model emission, so every click handler reads the snapshot last
 * delivered to the observer.
 */
public class SaloonFragment extends Fragment {

    /**
     * Root of the inflated layout; navigateToSubscriptions later passes it to
     * Navigation.findNavController to reach the nav controller.
     */
    private View view;
    private Context context;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Read only for the sp_animate_fragments flag, which chooses between delayed animated
     * navigation and immediate plain navigation. When the flag is unset it defaults to true.
     */
    private SharedPreferences sharedPreferencesAnimateFragments;
    /**
     * Holds sp_schedule_show_saloon. The show-saloon row toggles it, and setSavedShowSaloon reads
     * it back into the switch. When unset it defaults to true in both places.
     */
    private SharedPreferences sharedPreferencesSchedule;

    /**
     * Progress dialog built once in onCreateView and reused by every write: showLoading shows it
     * after a delay and hideLoading dismisses it.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    /**
     * Handler that carries the pending delayed show. showLoading replaces it each time, so
     * hideLoading cancels the show queued by the most recent call.
     */
    private Handler handlerCircleLoading;

    /**
     * Each dialog field keeps the instance created most recently, so its own button listeners can
     * dismiss it. The remove-from-saloon success handler also dismisses the permissions dialog
     * through its field.
     */
    private AlertDialog alertDialogDeleteSaloon;
    private AlertDialog alertDialogLeaveSaloon;
    private AlertDialog alertDialogCreateSaloon;
    private AlertDialog alertDialogChangeSaloonName;
    private AlertDialog alertDialogJoinSaloon;
    private AlertDialog alertDialogMigrationRequired;
    private AlertDialog alertDialogSaloonMasterSelfOwner;
    private AlertDialog alertDialogSaloonMasterPermissions;
    private AlertDialog alertDialogRemoveFromSaloon;
    private AlertDialog alertDialogAuthRequired;
    private AlertDialog alertDialogReloadRequired;

    private LinearLayoutCompat linearLayoutCompatCreateSaloon;
    private LinearLayoutCompat linearLayoutCompatJoinToSaloon;
    private LinearLayoutCompat linearLayoutCompatSaloon;
    private LinearLayoutCompat linearLayoutCompatShowSaloonOnSchedule;
    private AppCompatButton appCompatButtonCreate;
    private AppCompatButton appCompatButtonJoin;
    private ProgressBar progressBarCreateSaloon;
    private ProgressBar progressBarJoinSaloon;
    private TextView textViewSaloonName;
    private TextView textViewInvitation;
    private TextView textViewInvitationDescription;
    private TextView textViewDeleteSaloon;
    private TextView textViewLeaveSaloon;
    private RecyclerView recyclerViewMasters;
    private RelativeLayout relativeLayoutShowSaloonOnSchedule;
    private SwitchCompat switchCompatShowSaloonOnSchedule;

    /**
     * Elapsed-realtime stamp of the last accepted tap. Every listener in this fragment and its
     * dialogs shares it, so a tap on any control within the debounce window of a tap on another
     * control is ignored. The starting value of 0 makes the difference large, so the first tap
     * always passes.
     */
    private long timeButtonClick = 0;

    /**
     * Member list adapter. It starts empty, setSaloon fills it with the sorted members, and its
     * click callback opens the per-master dialogs.
     */
    private SaloonMasterSettingsAdapter saloonMasterSettingsAdapter;

    /**
     * Result flags written inside Firestore transaction functions and read by their success
     * listeners, because those transactions return null. Each action that uses them resets them to
     * false before it starts.
     */
    private boolean saloonIsExists = false;
    private boolean saloonMastersCountOk = false;

    /**
     * The view model is obtained from the activity, so other fragments of the same activity share
     * this instance. This fragment both observes it and pushes an updated model back when a
     * membership write starts.
     */
    private SharedUser sharedUser;
    /**
     * Cached from the latest emission. Click handlers dereference these without null checks, so
     * they rely on at least one non-null emission having arrived.
     */
    private UserModel mUserModel;
    private MasterModel mMasterModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_saloon, container, false);
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        // Both preference files use MODE_PRIVATE. Every read in this class passes a default of
        // true, so before anything is stored, navigation is animated and the saloon is shown on
        // the schedule.
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);

        // The progress dialog is created here once. showLoading and hideLoading only show and
        // dismiss this same instance.
        alertDialogProgressCircle = Utils.createProgressCircle(context); //create progress circle

        linearLayoutCompatCreateSaloon = view.findViewById(R.id.linearLayoutCompatCreateSaloon);
        linearLayoutCompatJoinToSaloon = view.findViewById(R.id.linearLayoutCompatJoinToSaloon);
        linearLayoutCompatSaloon = view.findViewById(R.id.linearLayoutCompatSaloon);
        linearLayoutCompatShowSaloonOnSchedule = view.findViewById(R.id.linearLayoutCompatShowSaloonOnSchedule);
        appCompatButtonCreate = view.findViewById(R.id.appCompatButtonCreate);
        appCompatButtonJoin = view.findViewById(R.id.appCompatButtonJoin);
        progressBarCreateSaloon = view.findViewById(R.id.progressBarCreateSaloon);
        progressBarJoinSaloon = view.findViewById(R.id.progressBarJoinSaloon);
        textViewSaloonName = view.findViewById(R.id.textViewSaloonName);
        textViewInvitation = view.findViewById(R.id.textViewInvitation);
        textViewInvitationDescription = view.findViewById(R.id.textViewInvitationDescription);
        textViewDeleteSaloon = view.findViewById(R.id.textViewDeleteSaloon);
        textViewLeaveSaloon = view.findViewById(R.id.textViewLeaveSaloon);
        recyclerViewMasters = view.findViewById(R.id.recyclerViewMasters);
        relativeLayoutShowSaloonOnSchedule = view.findViewById(R.id.relativeLayoutShowSaloonOnSchedule);
        switchCompatShowSaloonOnSchedule = view.findViewById(R.id.switchCompatShowSaloonOnSchedule);

        // A vertical, non-reversed list. The adapter attached next holds nothing until setSaloon
        // supplies the members.
        recyclerViewMasters.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        saloonMasterSettingsAdapter = new SaloonMasterSettingsAdapter(); //create adapter
        recyclerViewMasters.setAdapter(saloonMasterSettingsAdapter); //set adapter to recycler view

        // Observing with getViewLifecycleOwner stops delivery once this fragment's view is
        // destroyed, so onChanged never touches views that were released.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // A null emission is ignored, and the previously cached models stay in place.
                if (userModel != null) {
                    mUserModel = userModel;
                    mMasterModel = userModel.getMasterModel();
                    mSaloonModel = userModel.getSaloonModel();
                    mSaloonMastersModel = userModel.getSaloonMastersModel();

                    // Rebuilds the panel only when all eight sub-models report not loading and
                    // seven of them report no error. The master model's error flag is not part of
                    // this check. While anything is still loading, the views keep whatever state
                    // they had.
                    if (!userModel.getMasterModel().isLoading() && !userModel.getNotesModel().isLoading()
                            && !userModel.getClientsModel().isLoading() && !userModel.getServicesModel().isLoading()
                            && !userModel.getPhotosModel().isLoading() && !userModel.getFinanceModel().isLoading()
                            && !userModel.getSaloonModel().isLoading() && !userModel.getSaloonMastersModel().isLoading()
                            && !userModel.getNotesModel().isError() && !userModel.getClientsModel().isError()
                            && !userModel.getServicesModel().isError() && !userModel.getPhotosModel().isError()
                            && !userModel.getFinanceModel().isError() && !userModel.getSaloonModel().isError()
                            && !userModel.getSaloonMastersModel().isError()) {
                        // The observer is the only caller of setSaloon, so the panel refreshes
                        // only in response to user-model emissions that pass the gate above.
                        setSaloon();
                    }
                }
            }
        });

        // Creating passes three gates in order: signed in, database migrated, then an active
        // subscription of type 2. A signed-in, migrated master without that subscription is sent
        // to the subscriptions screen. An unmigrated master sees the migration notice, and a
        // signed-out user sees the auth dialog.
        appCompatButtonCreate.setOnClickListener(new View.OnClickListener() { //Create saloon
            @Override
            public void onClick(View v) {
                // A tap within Utils.TIME_BUTTON_CLICK_PREVENT ms of the last accepted tap on any
                // control is dropped. The stamp moves forward only for accepted taps, so dropped
                // taps do not extend the window.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isAuth()) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                            startAlertCreateSaloon();
                        } else {
                            navigateToSubscriptions();
                        }
                    } else {
                        dbMigrationRequired();
                    }
                } else {
                    startAlertAuthRequired();
                }
            }
        });

        // Joining uses the same three gates as creating, in the same order, and differs only in
        // the dialog it finally opens.
        appCompatButtonJoin.setOnClickListener(new View.OnClickListener() { //Join to saloon
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isAuth()) {
                    if (mMasterModel.isDbMigrated()) {
                        if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                            startAlertJoinSaloon();
                        } else {
                            navigateToSubscriptions();
                        }
                    } else {
                        dbMigrationRequired();
                    }
                } else {
                    startAlertAuthRequired();
                }
            }
        });


        // Only the owner can rename. For anyone else the tap is still recorded by the debounce but
        // opens nothing.
        textViewSaloonName.setOnClickListener(new View.OnClickListener() { //Change saloon name (only owner)
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mSaloonModel.getSaloon().getOwnerId().equals(mMasterModel.getId())) { //if you are owner
                    startAlertChangeSaloonName();
                }
            }
        });

        // The adapter reports the tapped master's id together with display fields. This handler
        // uses only the id for the lookups below and takes the display values from the models.
        saloonMasterSettingsAdapter.setOnSaloonMasterSettingsClickListener(new SaloonMasterSettingsAdapter.OnSaloonMasterSettingsClickListener() {
            @Override
            public void onMasterClick(String masterId, String thumbnailToken, String name, String speciality) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Non-owners get no dialog from a member tap.
                if (mSaloonModel.getSaloon().getOwnerId().equals(mMasterModel.getId())) { //if you are owner
                    // The owner's own row opens a read-only card filled from the owner's master
                    // model rather than from the tapped list entry.
                    if (mMasterModel.getId().equals(masterId)) { //self
                        startAlertSelfPermissions(mMasterModel.getId(), mMasterModel.getThumbnailToken(),
                                mMasterModel.getName(), mMasterModel.getSpeciality());
                    } else { //some masters
                        // Matches the tapped id against the saloon's permission entries and then
                        // against the members list. A dialog opens for each matching pair, so a
                        // master missing from either list gets no dialog, and duplicates would
                        // open one dialog per match.
                        for (int i = 0; i < mSaloonModel.getSaloon().getPermissions().size(); i++) {
                            if (mSaloonModel.getSaloon().getPermissions().get(i).getMasterId().equals(masterId)) {
                                for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterId)) {
                                        // The dialog receives the profile fields from the members
                                        // list and the two current permission flags from the
                                        // saloon entry. It compares those two flags against the
                                        // switches to decide whether anything must be written.
                                        startAlertMasterPermissions(masterId, mSaloonMastersModel.getSaloonMasters().get(j).getName(),
                                                mSaloonMastersModel.getSaloonMasters().get(j).getSpeciality(),
                                                mSaloonMastersModel.getSaloonMasters().get(j).getThumbnailToken(),
                                                mSaloonModel.getSaloon().getPermissions().get(i).isViewOtherSchedule(),
                                                mSaloonModel.getSaloon().getPermissions().get(i).isEditOtherSchedule());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });


        // setSaloon fills this text with the saloon document id, and only for owners, so the
        // copied text is exactly the code the join dialog expects.
        textViewInvitation.setOnClickListener(new View.OnClickListener() { //Copy saloon invitation on touch (only owners)
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mSaloonModel.getSaloon().getOwnerId().equals(mMasterModel.getId())) {
                    if (textViewInvitation.getText() != null) {
                        String id = textViewInvitation.getText().toString().trim();
                        // Empty or whitespace-only text copies nothing and shows no toast.
                        // Otherwise the trimmed id goes to the clipboard.
                        if (id.length() > 0) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The clip is plain text with an empty label, so only the id reaches
                            // the paste target.
                            ClipData clip = ClipData.newPlainText("", id);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, getString(R.string.toast_invite_copied), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });


        textViewDeleteSaloon.setOnClickListener(new View.OnClickListener() { //Delete saloon (only owners)
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // The ownership check runs again at tap time, so the delete dialog opens only for
                // the owner even though setSaloon already hides the link from others.
                if (mSaloonModel.getSaloon().getOwnerId().equals(mMasterModel.getId())) startAlertDeleteSaloon();
            }
        });


        textViewLeaveSaloon.setOnClickListener(new View.OnClickListener() { //Leave saloon (only non-owners)
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // The condition is inverted from delete: only a master whose id differs from the
                // saloon's ownerId can open the leave dialog.
                if (!mSaloonModel.getSaloon().getOwnerId().equals(mMasterModel.getId())) startAlertLeaveSaloon();
            }
        });


        relativeLayoutShowSaloonOnSchedule.setOnClickListener(new View.OnClickListener() { //On/off show saloon on schedule
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // The stored preference is the source of truth, not the switch. The switch is set
                // to the inverse of the stored value, and the new value is written with apply(),
                // which saves asynchronously.
                if (sharedPreferencesSchedule.getBoolean("sp_schedule_show_saloon", true)) {
                    switchCompatShowSaloonOnSchedule.setChecked(false);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_show_saloon", false).apply();
                } else {
                    switchCompatShowSaloonOnSchedule.setChecked(true);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_show_saloon", true).apply();
                }
            }
        });


        return view;
    }

    /**
     * Three layouts come out of this method. A signed-out user and a signed-in master whose
     * saloonId is null or empty both get the create and join panels. A non-empty saloonId gets the
     * saloon panel, with ownership decided by comparing the saloon's ownerId with the master's id.
     */
    private void setSaloon() { //check and set elements visibility
        if (mMasterModel.isAuth()) {
            if (mMasterModel.getSaloonId() != null) {
                if (mMasterModel.getSaloonId().length() > 0) {
                    linearLayoutCompatCreateSaloon.setVisibility(View.GONE);
                    linearLayoutCompatJoinToSaloon.setVisibility(View.GONE);
                    linearLayoutCompatSaloon.setVisibility(View.VISIBLE);
                    linearLayoutCompatShowSaloonOnSchedule.setVisibility(View.VISIBLE);
                    // The name comes from the saloon model, so this assumes that model holds the
                    // saloon the master's saloonId refers to.
                    textViewSaloonName.setText(mSaloonModel.getSaloon().getName());

                    // Sorts the members list in place by name with String.compareTo, which
                    // compares UTF-16 code units. The sort is case-sensitive: for example, "Zoe"
                    // sorts before "anna" because uppercase letters have lower code points.
                    List<SaloonMaster> sortedMasters = mSaloonMastersModel.getSaloonMasters();
                    sortedMasters.sort(new Comparator<SaloonMaster>() {
                        @Override
                        public int compare(SaloonMaster master1, SaloonMaster master2) {
                            return master1.getName().compareTo(master2.getName());
                        }
                    });
                    saloonMasterSettingsAdapter.setMasters(sortedMasters);

                    // The owner sees the invitation code, which is the saloon id, and the delete
                    // link. Everyone else sees only the leave link, so each master has exactly one
                    // of the two exits.
                    if (mSaloonModel.getSaloon().getOwnerId().equals(mMasterModel.getId())) { //if you are owner
                        textViewInvitationDescription.setVisibility(View.VISIBLE);
                        textViewInvitation.setVisibility(View.VISIBLE);
                        textViewInvitation.setText(mSaloonModel.getSaloon().getId());
                        textViewDeleteSaloon.setVisibility(View.VISIBLE);
                        textViewLeaveSaloon.setVisibility(View.GONE);
                    } else {
                        textViewInvitationDescription.setVisibility(View.GONE);
                        textViewInvitation.setVisibility(View.GONE);
                        textViewDeleteSaloon.setVisibility(View.GONE);
                        textViewLeaveSaloon.setVisibility(View.VISIBLE);
                    }
                    // The switch has no binding to the preference, so it is synced from storage
                    // each time the saloon panel is shown.
                    setSavedShowSaloon();
                } else {
                    linearLayoutCompatCreateSaloon.setVisibility(View.VISIBLE);
                    linearLayoutCompatJoinToSaloon.setVisibility(View.VISIBLE);
                    linearLayoutCompatSaloon.setVisibility(View.GONE);
                    linearLayoutCompatShowSaloonOnSchedule.setVisibility(View.GONE);
                }
            } else {
                linearLayoutCompatCreateSaloon.setVisibility(View.VISIBLE);
                linearLayoutCompatJoinToSaloon.setVisibility(View.VISIBLE);
                linearLayoutCompatSaloon.setVisibility(View.GONE);
                linearLayoutCompatShowSaloonOnSchedule.setVisibility(View.GONE);
            }
        } else {
            linearLayoutCompatCreateSaloon.setVisibility(View.VISIBLE);
            linearLayoutCompatJoinToSaloon.setVisibility(View.VISIBLE);
            linearLayoutCompatSaloon.setVisibility(View.GONE);
            linearLayoutCompatShowSaloonOnSchedule.setVisibility(View.GONE);
        }
    }

    private void setSavedShowSaloon() { //check saved show saloon on/off and set switch
        // The default of true matches the toggle handler, so an unset preference shows the switch
        // as on.
        if (sharedPreferencesSchedule.getBoolean("sp_schedule_show_saloon", true)) {
            switchCompatShowSaloonOnSchedule.setChecked(true);
        } else {
            switchCompatShowSaloonOnSchedule.setChecked(false);
        }
    }

    /**
     * On confirm, the owner's dialog clears saloonId for each listed member and deletes the saloon
     * document in a single batch, then asks for a restart.
     */
    private void startAlertDeleteSaloon() { //only owners, delete saloon alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        AppCompatButton appCompatButtonNo = viewInflated.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = viewInflated.findViewById(R.id.appCompatButtonYes);
        TextView textViewConfirmQuestion = viewInflated.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_saloon));

        builder.setView(viewInflated);

        alertDialogDeleteSaloon = builder.create();
        // The transparent window background lets the layout's own shape show. requireNonNull
        // throws at once if the created dialog has no window.
        Objects.requireNonNull(alertDialogDeleteSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogDeleteSaloon.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel uses a fixed 200 ms window, which is separate from the Utils constant
                // used by the confirm button.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogDeleteSaloon.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Connectivity is checked before the dialog is dismissed, so with no network the
                // toast appears and the dialog stays open for another try.
                if (Utils.isNetworkAvailable(context)) {
                    alertDialogDeleteSaloon.dismiss();
                    showLoading();

                    // Before any write is sent, marks the master model as migrating and publishes
                    // it back through the shared view model. That delivers a new emission to
                    // observers, including this fragment's.
                    MasterModel masterModel = mUserModel.getMasterModel();
                    masterModel.setMigrating(true);
                    mUserModel.setMasterModel(masterModel);
                    sharedUser.setUserModel(mUserModel);

                    // A write batch commits all of its writes or none. Either every listed member
                    // is cleared and the saloon is deleted, or nothing changes.
                    WriteBatch batch = firebaseFirestore.batch();

                    // One update per master in the members list sets saloonId to an empty string,
                    // which setSaloon treats as having no saloon. A master absent from that list
                    // keeps the old id.
                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        DocumentReference documentReference = firebaseFirestore.collection("masters")
                                .document(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                        // update requires the target master document to exist. If one is missing,
                        // the whole commit fails and the saloon document is not deleted either.
                        batch.update(documentReference, "saloonId", "");
                    }

                    DocumentReference saloonReference = firebaseFirestore.collection("saloons")
                            .document(mSaloonModel.getSaloon().getId());
                    // The delete joins the same batch as the member updates, so it cannot commit
                    // separately from them.
                    batch.delete(saloonReference);

                    // Success shows the restart prompt instead of refreshing views here. Failure
                    // hides the progress and toasts, leaving the dialog closed.
                    batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            hideLoading();
                            startAlertReloadRequired();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            hideLoading();
                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Confirm dialog for members who are not the owner. On yes, a transaction turns the member's
     * permission entry to both-off, clears their saloonId and queues a leave notification for the
     * owner.
     */
    private void startAlertLeaveSaloon() { //non-owners leave saloon alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        AppCompatButton appCompatButtonNo = viewInflated.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = viewInflated.findViewById(R.id.appCompatButtonYes);
        TextView textViewConfirmQuestion = viewInflated.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_leave_saloon));

        builder.setView(viewInflated);

        alertDialogLeaveSaloon = builder.create();
        Objects.requireNonNull(alertDialogLeaveSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogLeaveSaloon.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogLeaveSaloon.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (Utils.isNetworkAvailable(context)) {
                    alertDialogLeaveSaloon.dismiss();
                    showLoading();

                    MasterModel masterModel = mUserModel.getMasterModel();
                    masterModel.setMigrating(true);
                    mUserModel.setMasterModel(masterModel);
                    sharedUser.setUserModel(mUserModel);

                    // Looks for the owner in the members list to address the notification. If the
                    // owner is not listed, the token stays empty and the platform flag false. If
                    // the owner is listed more than once, the last match wins.
                    String ownerId = mSaloonModel.getSaloon().getOwnerId();
                    String fcmToken = "";
                    boolean android = false;
                    for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                        if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(ownerId)) {
                            android = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
                            fcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                        }
                    }

                    // Copied into new locals because a lambda may capture only effectively final
                    // variables, and the loop above reassigns the originals.
                    String finalFcmToken = fcmToken;
                    boolean finalAndroid = android;

                    DocumentReference documentReferenceSaloon = firebaseFirestore.collection("saloons")
                            .document(mSaloonModel.getSaloon().getId());
                    DocumentReference documentReferenceMaster = firebaseFirestore.collection("masters")
                            .document(mMasterModel.getId());
                    // Calling document() with no argument generates a new id on the client, so the
                    // notification's id is known before the transaction runs and is stored inside
                    // the notification as well.
                    DocumentReference documentReferenceSaloonFCM = firebaseFirestore.collection("saloons")
                            .document(mSaloonModel.getSaloon().getId()).collection("fcm").document();

                    // The saloon is read inside the transaction, so Firestore retries the function
                    // if that document changes before commit, and the entry removed below matches
                    // the stored one.
                    firebaseFirestore.runTransaction((Transaction.Function<Void>) transaction -> {
                        DocumentSnapshot snapshot = transaction.get(documentReferenceSaloon);
                        Saloon saloon = snapshot.toObject(Saloon.class);

                        // A missing saloon document means nothing is written, yet the transaction
                        // still succeeds, so the restart prompt appears with no change made.
                        if (saloon != null) {
                            List<SaloonPermissions> permissions = saloon.getPermissions();
                            for (int i = 0; i < permissions.size(); i++) {
                                // The member's entry is replaced rather than dropped, so it stays
                                // in the array with both rights off. If the member has no entry,
                                // no write happens at all, including the saloonId reset.
                                if (permissions.get(i).getMasterId().equals(mMasterModel.getId())) {
                                    SaloonPermissions newSaloonPermissions = new SaloonPermissions();
                                    newSaloonPermissions.setMasterId(mMasterModel.getId());
                                    newSaloonPermissions.setViewOtherSchedule(false);
                                    newSaloonPermissions.setEditOtherSchedule(false);

                                    // arrayRemove deletes only elements equal to the given value,
                                    // so the entry read from the snapshot is passed back
                                    // unchanged. The union of the new entry is queued after the
                                    // remove, so the array ends with one entry for this master.
                                    transaction.update(documentReferenceSaloon, "permissions", FieldValue.arrayRemove(permissions.get(i)));
                                    transaction.update(documentReferenceSaloon, "permissions", FieldValue.arrayUnion(newSaloonPermissions));
                                    transaction.update(documentReferenceMaster, "saloonId", "");

                                    // The notification is written to the saloon's fcm
                                    // subcollection with type "leave", the owner's token and
                                    // platform flag, and the leaving master's name as editor.
                                    FirestoreSaloonNotification saloonNotification = new FirestoreSaloonNotification();
                                    saloonNotification.setId(documentReferenceSaloonFCM.getId());
                                    saloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                    saloonNotification.setType("leave");
                                    saloonNotification.setFcmToken(finalFcmToken);
                                    saloonNotification.setAndroid(finalAndroid);
                                    saloonNotification.setEditorName(mMasterModel.getName());
                                    transaction.set(documentReferenceSaloonFCM, saloonNotification);
                                }
                            }
                        }
                        return null;
                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("FS", "Transaction success!");
                            hideLoading();
                            startAlertReloadRequired();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w("FS", "Transaction failure.", e);
                            hideLoading();
                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Name prompt for a new saloon. A valid name leads to a batch that creates the saloon and
     * points the creator's saloonId at it.
     */
    private void startAlertCreateSaloon() { //create saloon alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_create_saloon, null);

        AppCompatEditText appCompatEditTextName = viewInflated.findViewById(R.id.appCompatEditTextName);
        AppCompatButton appCompatButtonOk = viewInflated.findViewById(R.id.appCompatButtonOk);

        builder.setView(viewInflated);

        alertDialogCreateSaloon = builder.create();
        Objects.requireNonNull(alertDialogCreateSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCreateSaloon.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Whitespace is trimmed before the length check. For example, "  Bella  " becomes
                // "Bella", while "   " stays empty and brings the input-name toast with no network
                // call.
                String name = "";

                if (appCompatEditTextName.getText() != null) {
                    if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                        name = appCompatEditTextName.getText().toString().trim();
                    }
                }

                if (name.length() > 0) {
                    if (Utils.isNetworkAvailable(context)) {
                        alertDialogCreateSaloon.dismiss();
                        showLoading();

                        WriteBatch batch = firebaseFirestore.batch();

                        // The saloon id is generated on the client, so the same value goes into
                        // the saloon document, into the owner's saloonId and later into the
                        // invitation text.
                        DocumentReference saloonReference = firebaseFirestore.collection("saloons").document();
                        Saloon saloon = new Saloon();
                        saloon.setId(saloonReference.getId());
                        saloon.setName(name);
                        saloon.setOwnerId(mMasterModel.getId());
                        // The permission list starts empty and the owner gets no entry. Owner
                        // status in this screen comes from ownerId, not from the permissions.
                        saloon.setPermissions(new ArrayList<>());
                        batch.set(saloonReference, saloon);

                        DocumentReference masterReference = firebaseFirestore.collection("masters")
                                .document(mMasterModel.getId());
                        // Creating the saloon and updating the master share one batch, so a
                        // missing master document fails the commit and no saloon is created.
                        batch.update(masterReference, "saloonId", saloonReference.getId());

                        // Success shows the restart prompt. Failure hides the progress and toasts,
                        // with the name dialog already dismissed.
                        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                hideLoading();
                                startAlertReloadRequired();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                hideLoading();
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.toast_input_name), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Rename prompt, opened only from the owner-gated tap on the saloon name. Its validation and
     * network checks mirror the create dialog.
     */
    private void startAlertChangeSaloonName() { //owners change saloon name alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_change_saloon_name, null);

        AppCompatEditText appCompatEditTextName = viewInflated.findViewById(R.id.appCompatEditTextName);
        AppCompatButton appCompatButtonOk = viewInflated.findViewById(R.id.appCompatButtonOk);

        builder.setView(viewInflated);

        alertDialogChangeSaloonName = builder.create();
        Objects.requireNonNull(alertDialogChangeSaloonName.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogChangeSaloonName.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                String name = "";

                if (appCompatEditTextName.getText() != null) {
                    if (appCompatEditTextName.getText().toString().trim().length() > 0) {
                        name = appCompatEditTextName.getText().toString().trim();
                    }
                }

                // Trimmed-empty input gets the input-name toast and the dialog stays open.
                // Otherwise a missing network gets the connection toast, also with the dialog left
                // open.
                if (name.length() > 0) {
                    if (Utils.isNetworkAvailable(context)) {
                        alertDialogChangeSaloonName.dismiss();
                        showLoading();

                        WriteBatch batch = firebaseFirestore.batch();

                        DocumentReference saloonReference = firebaseFirestore.collection("saloons")
                                .document(mSaloonModel.getSaloon().getId());
                        // Only the name field is updated, so the owner and the permissions are
                        // untouched.
                        batch.update(saloonReference, "name", name);

                        // Rename ends without a restart prompt; success only hides the progress.
                        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                hideLoading();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                hideLoading();
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.toast_input_name), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Invitation prompt. A transaction adds the master to the saloon's permissions if they are
     * missing, sets their saloonId and notifies the owner.
     */
    private void startAlertJoinSaloon() { //non-owners join to saloon alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_join_saloon, null);

        AppCompatEditText appCompatEditTextInvitation = viewInflated.findViewById(R.id.appCompatEditTextInvitation);
        AppCompatButton appCompatButtonOk = viewInflated.findViewById(R.id.appCompatButtonOk);

        builder.setView(viewInflated);

        alertDialogJoinSaloon = builder.create();
        Objects.requireNonNull(alertDialogJoinSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogJoinSaloon.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                String saloonId = "";

                if (appCompatEditTextInvitation.getText() != null) {
                    if (appCompatEditTextInvitation.getText().toString().trim().length() > 0) {
                        saloonId = appCompatEditTextInvitation.getText().toString().trim();
                    }
                }

                if (saloonId.length() == 20) {
                    if (Utils.isNetworkAvailable(context)) {
                        // Both flags are cleared before the transaction, so a stale true from an
                        // earlier attempt cannot be reported as the result of this one.
                        saloonIsExists = false;
                        saloonMastersCountOk = false;
                        alertDialogJoinSaloon.dismiss();
                        showLoading();

                        String finalSaloonId = saloonId;
                        DocumentReference documentReferenceSaloon = firebaseFirestore.collection("saloons")
                                .document(saloonId);
                        DocumentReference documentReferenceMaster = firebaseFirestore.collection("masters")
                                .document(mMasterModel.getId());
                        // The notification id is generated on the client under the target saloon,
                        // before the transaction runs.
                        DocumentReference documentReferenceSaloonFCM = firebaseFirestore.collection("saloons")
                                .document(saloonId).collection("fcm").document();

                        firebaseFirestore.runTransaction((Transaction.Function<Void>) transaction -> {
                            DocumentSnapshot snapshot = transaction.get(documentReferenceSaloon);
                            Saloon saloon = snapshot.toObject(Saloon.class);

                            // A wrong but 20-character code reads a missing document, so toObject
                            // returns null, nothing is written and saloonIsExists stays false.
                            if (saloon != null) {
                                saloonIsExists = true;

                                List<SaloonPermissions> permissions = saloon.getPermissions();

                                // Caps a saloon at 7 permission entries. With 6 entries a new
                                // master is added, making 7; with 7 nothing is written and the
                                // count toast appears. Entries left at both-off after leaving or
                                // removal still count toward the cap.
                                if (permissions.size() < 7) {
                                    saloonMastersCountOk = true;

                                    // Both reads, the saloon and the owner's master document, come
                                    // before any write, as Firestore transactions require.
                                    DocumentSnapshot masterSnapshot = transaction
                                            .get(firebaseFirestore.collection("masters").document(saloon.getOwnerId()));
                                    FirestoreMaster firestoreMaster = masterSnapshot.toObject(FirestoreMaster.class);
                                    String fcmToken = "";
                                    // If the owner's master document is missing, the token stays
                                    // empty and the platform flag true. The leave flow defaults
                                    // the same flag to false.
                                    boolean android = true;

                                    if (firestoreMaster != null) {
                                        fcmToken = firestoreMaster.getFcmToken();
                                        android = firestoreMaster.isAndroid();
                                    }

                                    // A master who already has an entry, for example one set to
                                    // both-off after leaving, keeps it unchanged. Only a master
                                    // with no entry is added, with view and edit both on.
                                    boolean add = true;
                                    for (int i = 0; i < permissions.size(); i++) {
                                        if (permissions.get(i).getMasterId().equals(mMasterModel.getId())) add = false;
                                    }

                                    if (add) {
                                        SaloonPermissions newSaloonPermissions = new SaloonPermissions();
                                        newSaloonPermissions.setMasterId(mMasterModel.getId());
                                        newSaloonPermissions.setViewOtherSchedule(true);
                                        newSaloonPermissions.setEditOtherSchedule(true);
                                        transaction.update(documentReferenceSaloon, "permissions", FieldValue.arrayUnion(newSaloonPermissions));
                                    }

                                    // saloonId is set whether or not an entry was added, so
                                    // rejoining restores membership with the rights the old entry
                                    // holds.
                                    transaction.update(documentReferenceMaster, "saloonId", finalSaloonId);

                                    FirestoreSaloonNotification saloonNotification = new FirestoreSaloonNotification();
                                    saloonNotification.setId(documentReferenceSaloonFCM.getId());
                                    saloonNotification.setSaloonId(saloon.getId());
                                    saloonNotification.setType("join");
                                    saloonNotification.setFcmToken(fcmToken);
                                    saloonNotification.setAndroid(android);
                                    saloonNotification.setEditorName(mMasterModel.getName());
                                    // The "join" notification goes to the owner's token, named
                                    // after the joining master.
                                    transaction.set(documentReferenceSaloonFCM, saloonNotification);
                                }
                            }
                            return null;
                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d("FS", "Transaction success!");
                                hideLoading();
                                // The flags decide the outcome. A missing saloon gives the
                                // wrong-invitation toast, a full saloon gives the long count-error
                                // toast, and only a successful join reaches the restart prompt.
                                if (saloonIsExists) {
                                    if (saloonMastersCountOk) {
                                        startAlertReloadRequired();
                                    } else {
                                        Toast.makeText(context, context.getResources().getString(R.string.toast_saloon_masters_count_error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(context, context.getResources().getString(R.string.toast_input_wrong_invitation), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.w("FS", "Transaction failure.", e);
                                hideLoading();
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.toast_input_wrong_invitation), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Informational dialog shown when the master's database is not yet migrated. Its only button
     * dismisses it.
     */
    private void dbMigrationRequired() { //if db migration required alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = getLayoutInflater();

        View viewInflated = inflater.inflate(R.layout.dialog_db_migration_required, null);
        AppCompatButton appCompatButtonOk = viewInflated.findViewById(R.id.appCompatButtonOk);

        builder.setView(viewInflated);

        alertDialogMigrationRequired = builder.create();
        Objects.requireNonNull(alertDialogMigrationRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogMigrationRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogMigrationRequired.dismiss();
            }
        });
    }

    /**
     * Read-only card for the owner's own row. It shows photo, name and speciality and offers no
     * permission controls.
     */
    private void startAlertSelfPermissions(String masterId, String thumbnailToken, String name, String speciality) { //self permissions alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_saloon_master_self_owner, null);

        ImageFilterView imageFilterViewPhoto = viewInflated.findViewById(R.id.imageFilterViewPhoto);
        TextView textViewMasterName = viewInflated.findViewById(R.id.textViewMasterName);
        TextView textViewSpeciality = viewInflated.findViewById(R.id.textViewSpeciality);
        AppCompatButton buttonOk = viewInflated.findViewById(R.id.appCompatButtonOk);

        // The photo loads only with a non-empty token. The download URL is built from the master
        // id under the master-thumbnail storage path with the token as a query parameter, and
        // Picasso loads it asynchronously.
        if (thumbnailToken.length() > 0) {
            String url = "https://firebasestorage.googleapis.com/v0/b/project-id.appspot.com/o/master-thumbnail%2F"
                    + masterId + "?alt=media&token=" + thumbnailToken;
            Picasso.get().load(url).into(imageFilterViewPhoto);
        }
        textViewMasterName.setText(name);
        textViewSpeciality.setText(speciality);

        builder.setView(viewInflated);

        alertDialogSaloonMasterSelfOwner = builder.create();
        Objects.requireNonNull(alertDialogSaloonMasterSelfOwner.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogSaloonMasterSelfOwner.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogSaloonMasterSelfOwner.dismiss();
            }
        });
    }

    /**
     * Owner's editor for one member's two schedule rights. The switches start from the passed
     * values, and removal from the saloon is reachable from here.
     */
    private void startAlertMasterPermissions(String masterId, String name, String speciality, String thumbnailToken, boolean
            viewOtherSchedule, boolean editOtherSchedule) { //some master permissions alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_saloon_master_permissions, null);

        AppCompatButton buttonOk = viewInflated.findViewById(R.id.appCompatButtonOk);
        ImageFilterView imageFilterViewPhoto = viewInflated.findViewById(R.id.imageFilterViewPhoto);
        TextView textViewMasterName = viewInflated.findViewById(R.id.textViewMasterName);
        TextView textViewSpeciality = viewInflated.findViewById(R.id.textViewSpeciality);
        RelativeLayout relativeLayoutViewOtherSchedule = viewInflated.findViewById(R.id.relativeLayoutViewOtherSchedule);
        RelativeLayout relativeLayoutEditOtherSchedule = viewInflated.findViewById(R.id.relativeLayoutEditOtherSchedule);
        SwitchCompat switchCompatViewOtherSchedule = viewInflated.findViewById(R.id.switchCompatViewOtherSchedule);
        SwitchCompat switchCompatEditOtherSchedule = viewInflated.findViewById(R.id.switchCompatEditOtherSchedule);
        TextView textViewRemoveFromSaloon = viewInflated.findViewById(R.id.textViewRemoveFromSaloon);

        if (thumbnailToken.length() > 0) {
            String url = "https://firebasestorage.googleapis.com/v0/b/project-id.appspot.com/o/master-thumbnail%2F"
                    + masterId + "?alt=media&token=" + thumbnailToken;
            Picasso.get().load(url).into(imageFilterViewPhoto);
        }
        textViewMasterName.setText(name);
        textViewSpeciality.setText(speciality);
        // The passed flags are kept as the baseline the OK button compares against.
        switchCompatViewOtherSchedule.setChecked(viewOtherSchedule);
        switchCompatEditOtherSchedule.setChecked(editOtherSchedule);

        builder.setView(viewInflated);

        alertDialogSaloonMasterPermissions = builder.create();
        Objects.requireNonNull(alertDialogSaloonMasterPermissions.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogSaloonMasterPermissions.show();

        relativeLayoutViewOtherSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Keeps the rule that edit implies view: turning view off also clears edit. For
                // example, view on and edit on, then a tap on view, gives both off. Turning view
                // back on leaves edit off.
                if (switchCompatViewOtherSchedule.isChecked()) {
                    switchCompatViewOtherSchedule.setChecked(false);
                    switchCompatEditOtherSchedule.setChecked(false);
                } else {
                    switchCompatViewOtherSchedule.setChecked(true);
                }
            }
        });

        relativeLayoutEditOtherSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Edit toggles only while view is on. With view off the tap is debounced but
                // changes nothing.
                if (switchCompatViewOtherSchedule.isChecked()) {
                    switchCompatEditOtherSchedule.setChecked(!switchCompatEditOtherSchedule.isChecked());
                }
            }
        });

        textViewRemoveFromSaloon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // The confirmation opens over this dialog. This dialog stays open until a
                // successful removal dismisses it.
                startAlertRemoveFromSaloon(masterId);
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                boolean viewSchedule = switchCompatViewOtherSchedule.isChecked();
                boolean editSchedule = switchCompatEditOtherSchedule.isChecked();

                // Writes only when a switch differs from the opening values. For example, view on
                // and edit off, then view toggled off and back on, ends equal to the start, so the
                // dialog just closes.
                if (viewSchedule != viewOtherSchedule || editSchedule != editOtherSchedule) {
                    if (Utils.isNetworkAvailable(context)) {

                        saloonIsExists = false;
                        showLoading();

                        String fcmToken = "";
                        boolean android = false;
                        // The token and platform flag come from the target master's entry in the
                        // members list. They stay empty and false if the master is not listed.
                        for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                            if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                                android = mSaloonMastersModel.getSaloonMasters().get(i).isAndroid();
                                fcmToken = mSaloonMastersModel.getSaloonMasters().get(i).getFcmToken();
                            }
                        }

                        String masterFcmToken = fcmToken;
                        boolean masterAndroid = android;

                        DocumentReference documentReferenceSaloon = firebaseFirestore.collection("saloons")
                                .document(mSaloonModel.getSaloon().getId());
                        DocumentReference documentReferenceSaloonFCM = firebaseFirestore.collection("saloons")
                                .document(mSaloonModel.getSaloon().getId()).collection("fcm").document();

                        // The replacement runs in a transaction reading the saloon, so Firestore
                        // retries if the permissions array changes before commit and the removed
                        // entry is the stored one.
                        firebaseFirestore.runTransaction((Transaction.Function<Void>) transaction -> {
                            DocumentSnapshot snapshot = transaction.get(documentReferenceSaloon);
                            Saloon saloon = snapshot.toObject(Saloon.class);

                            if (saloon != null) {
                                for (int i = 0; i < saloon.getPermissions().size(); i++) {
                                    if (saloon.getPermissions().get(i).getMasterId().equals(masterId)) {
                                        // Here saloonIsExists means the master still has an entry.
                                        // If the entry is gone, nothing is written and the success
                                        // handler toasts while keeping the dialog open.
                                        saloonIsExists = true;

                                        SaloonPermissions newSaloonPermissions = new SaloonPermissions();
                                        newSaloonPermissions.setMasterId(masterId);
                                        newSaloonPermissions.setViewOtherSchedule(viewSchedule);
                                        newSaloonPermissions.setEditOtherSchedule(editSchedule);

                                        // Same remove-then-union pair as in leaving: the stored
                                        // entry is removed by exact value, then the entry with the
                                        // new flags is added.
                                        transaction.update(documentReferenceSaloon, "permissions", FieldValue.arrayRemove(saloon.getPermissions().get(i)));
                                        transaction.update(documentReferenceSaloon, "permissions", FieldValue.arrayUnion(newSaloonPermissions));

                                        FirestoreSaloonNotification saloonNotification = new FirestoreSaloonNotification();
                                        saloonNotification.setId(documentReferenceSaloonFCM.getId());
                                        saloonNotification.setSaloonId(mSaloonModel.getSaloon().getId());
                                        saloonNotification.setType("permissions");
                                        saloonNotification.setEditorName(mMasterModel.getName());
                                        saloonNotification.setFcmToken(masterFcmToken);
                                        saloonNotification.setAndroid(masterAndroid);
                                        // The notification carries a permission type that Utils
                                        // derives from the two new flags, plus the editing owner's
                                        // name.
                                        saloonNotification.setPermissions(Utils.getSaloonPermissionsType(viewSchedule, editSchedule));
                                        transaction.set(documentReferenceSaloonFCM, saloonNotification);
                                    }
                                }
                            }
                            return null;
                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d("FS", "Transaction success!");
                                hideLoading();
                                // Only a confirmed write closes the dialog; no restart prompt
                                // follows a permission change.
                                if (saloonIsExists) {
                                    alertDialogSaloonMasterPermissions.dismiss();
                                } else {
                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.w("FS", "Transaction failure.", e);
                                hideLoading();
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // No change was made, so the dialog closes without any network access.
                    alertDialogSaloonMasterPermissions.dismiss();
                }
            }
        });
    }

    /**
     * Confirmation for removing another master. A transaction sets that master's entry to both-off
     * and clears their saloonId.
     */
    private void startAlertRemoveFromSaloon(String masterId) { //some masters remove from saloon
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        AppCompatButton appCompatButtonNo = viewInflated.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = viewInflated.findViewById(R.id.appCompatButtonYes);
        TextView textViewConfirmQuestion = viewInflated.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_remove_from_saloon));

        builder.setView(viewInflated);

        alertDialogRemoveFromSaloon = builder.create();
        Objects.requireNonNull(alertDialogRemoveFromSaloon.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogRemoveFromSaloon.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogRemoveFromSaloon.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (Utils.isNetworkAvailable(context)) {
                    alertDialogRemoveFromSaloon.dismiss();
                    // The flag is cleared so that only a matching entry found inside the
                    // transaction can report success.
                    saloonIsExists = false;
                    showLoading();

                    DocumentReference documentReferenceSaloon = firebaseFirestore.collection("saloons")
                            .document(mSaloonModel.getSaloon().getId());
                    DocumentReference documentReferenceMaster = firebaseFirestore.collection("masters")
                            .document(masterId);

                    // The saloon read inside the transaction makes the remove-and-union act on the
                    // stored entry, with retries if it changes before commit.
                    firebaseFirestore.runTransaction((Transaction.Function<Void>) transaction -> {
                        DocumentSnapshot snapshot = transaction.get(documentReferenceSaloon);
                        Saloon saloon = snapshot.toObject(Saloon.class);

                        if (saloon != null) {
                            for (int i = 0; i < saloon.getPermissions().size(); i++) {
                                // The removed master keeps an entry with both rights off, so they
                                // still count toward the 7-entry join cap. If no entry matches, no
                                // write happens, including the saloonId reset.
                                if (saloon.getPermissions().get(i).getMasterId().equals(masterId)) {
                                    saloonIsExists = true;

                                    SaloonPermissions newSaloonPermissions = new SaloonPermissions();
                                    newSaloonPermissions.setMasterId(masterId);
                                    newSaloonPermissions.setViewOtherSchedule(false);
                                    newSaloonPermissions.setEditOtherSchedule(false);

                                    transaction.update(documentReferenceSaloon, "permissions", FieldValue.arrayRemove(saloon.getPermissions().get(i)));
                                    transaction.update(documentReferenceSaloon, "permissions", FieldValue.arrayUnion(newSaloonPermissions));
                                    transaction.update(documentReferenceMaster, "saloonId", "");
                                }
                            }
                        }
                        return null;
                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("FS", "Transaction success!");
                            hideLoading();
                            if (saloonIsExists) {
                                // On success the permissions dialog underneath is closed too. No
                                // restart prompt appears here.
                                if (alertDialogSaloonMasterPermissions != null) {
                                    alertDialogSaloonMasterPermissions.dismiss();
                                }
                            } else {
                                // No matching entry means nothing changed, and the user sees the
                                // generic error toast.
                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w("FS", "Transaction failure.", e);
                            hideLoading();
                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shown when a signed-out user taps create or join. Its only button dismisses it.
     */
    private void startAlertAuthRequired() { //If user not auth, alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_auth_required, null);
        AppCompatButton appCompatButtonOk = viewInflated.findViewById(R.id.appCompatButtonOk);

        builder.setView(viewInflated);

        alertDialogAuthRequired = builder.create();
        Objects.requireNonNull(alertDialogAuthRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAuthRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogAuthRequired.dismiss();
            }
        });
    }

    /**
     * Non-cancelable, so back presses and outside taps cannot close it. The only exit is OK, which
     * restarts the app's process through ProcessPhoenix.
     */
    private void startAlertReloadRequired() { //If data changed, alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        View viewInflated = LayoutInflater.from(context).inflate(R.layout.dialog_reload_required, null);
        AppCompatButton appCompatButtonOk = viewInflated.findViewById(R.id.appCompatButtonOk);

        builder.setView(viewInflated);

        alertDialogReloadRequired = builder.create();
        Objects.requireNonNull(alertDialogReloadRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogReloadRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A 300 ms window, longer than the other dialog buttons, guards the restart
                // against a double tap.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogReloadRequired.dismiss();
                ProcessPhoenix.triggerRebirth(context);
            }
        });
    }

    /**
     * Opens the subscriptions screen, either after a delay with custom animations or immediately
     * with default options, depending on the stored flag.
     */
    private void navigateToSubscriptions() { //navigate to subscriptions screen
        if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
            // Waits Utils.FRAGMENT_NAVIGATION_DELAY before navigating. If the fragment's view is
            // gone by then, getView returns null and nothing happens.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }
                    try {
                        // Navigates only while the current destination is still this fragment, so
                        // a second queued call after the first navigation does nothing. A null
                        // current destination makes requireNonNull throw, which is caught and
                        // logged.
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.saloonFragment) {
                            Navigation.findNavController(view).navigate(SaloonFragmentDirections.actionSaloonFragmentToSubscriptionsFragment(),
                                    new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim)
                                            .setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);
        } else {
            // Without animation, the same destination check runs at once and the action uses
            // default NavOptions.
            try {
                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.saloonFragment) {
                    Navigation.findNavController(view).navigate(SaloonFragmentDirections.actionSaloonFragmentToSubscriptionsFragment(),
                            new NavOptions.Builder().build());
                }
            } catch (NullPointerException e) {
                Log.d("FS", "Navigation error: " + e.getMessage());
            }
        }
    }

    /**
     * The circle appears only after Utils.QUERY_LOADING_DELAY. If hideLoading runs sooner, the
     * pending show is cancelled, so fast writes never flash it.
     */
    private void showLoading() { //show progress circle
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, Utils.QUERY_LOADING_DELAY);
    }

    private void hideLoading() { //hide progress circle
        // removeCallbacksAndMessages(null) clears every pending message on the latest handler.
        // Dismissing works whether or not the circle has appeared.
        if (handlerCircleLoading != null) handlerCircleLoading.removeCallbacksAndMessages(null);
        if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();
    }
}

/*
 * Shows the signed-in master's saloon: its name and the other members sorted by name, with an
 * invite dialog and a finance entry for the owner only. Data flows from the activity-scoped
 * SharedUser LiveData into the observer in onCreateView, which caches the sub-models and calls
 * setSaloon once every part has loaded without error. setSaloon fills the adapter and installs the
 * row click handler, which checks subscription and saloon permissions before calling
 * navigateToMaster or opening a dialog. All click handlers share one timestamp for double-tap
 * suppression. Navigation is posted with a delay and first re-checks that the view and destination
 * are still current.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.screens.settings.saloon.SaloonMasterSettingsAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * View references are bound in onCreateView, and model snapshots are replaced on each non-null
 * user emission. Click handlers read those snapshots when they fire, so they always act on the
 * latest data rather than the data present when the listener was set.
 */
public class SaloonMastersFragment extends Fragment {

    /**
     * Kept so the delayed navigation runnables can reach the NavController after onCreateView has
     * returned.
     */
    private View view;
    private RecyclerView recyclerViewMasters;
    private SaloonMasterSettingsAdapter saloonMasterSettingsAdapter;
    private TextView textViewAddMaster;
    private TextView textViewSaloonName;
    private LinearLayoutCompat linearLayoutCompatSaloonFinance;

    private SharedUser sharedUser;
    /**
     * Snapshot fields stay null until the first non-null emission. setSaloon and the dialogs
     * dereference them without checks, so they must only run after the observer has filled them.
     */
    private UserModel mUserModel;
    private MasterModel mMasterModel;
    private SaloonModel mSaloonModel;
    private SaloonMastersModel mSaloonMastersModel;

    /**
     * One timestamp shared by every click listener, dialog buttons included, so a tap on any
     * control blocks taps on all others inside the window. Example: a finance tap at 10000 ms
     * followed by an add-master tap at 10100 ms is ignored when the window is longer than 100 ms.
     */
    private long timeButtonClick = 0;
    /**
     * Read under the key sp_animate_fragments, defaulting to true. It decides whether navigation
     * uses the enter, exit and pop animations or plain NavOptions.
     */
    private SharedPreferences sharedPreferencesAnimateFragments;
    private AlertDialog alertDialogNoOwnSubscription;
    private AlertDialog alertDialogAddMaster;
    private AlertDialog alertDialogNoPermissions;
    /**
     * Taken from the inflater and reused for the dialogs, the clipboard, toasts and the process
     * restart in the navigation error path.
     */
    private Context context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_saloon_masters, container, false);
        context = inflater.getContext();

        sharedPreferencesAnimateFragments = context.getSharedPreferences(
                "shared_preferences_animate_fragments", Context.MODE_PRIVATE);

        recyclerViewMasters = view.findViewById(R.id.recyclerViewMasters);
        textViewAddMaster = view.findViewById(R.id.textViewAddMaster);
        linearLayoutCompatSaloonFinance = view.findViewById(R.id.linearLayoutCompatSaloonFinance);
        textViewSaloonName = view.findViewById(R.id.textViewSaloonName);

        recyclerViewMasters.setLayoutManager(new LinearLayoutManager(context,
                RecyclerView.VERTICAL, false));

        saloonMasterSettingsAdapter = new SaloonMasterSettingsAdapter();
        recyclerViewMasters.setAdapter(saloonMasterSettingsAdapter);

        // Scoping the provider to the activity means this fragment receives the same SharedUser
        // instance as other fragments of that activity. Observing with the view lifecycle owner
        // stops callbacks once this view is destroyed, so they never touch stale views.
        sharedUser = new ViewModelProvider((requireActivity())).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), userModel -> {
            // Null emissions are ignored, which leaves the previous snapshots and list contents in
            // place.
            if (userModel != null) {
                mUserModel = userModel;
                mMasterModel = userModel.getMasterModel();
                mSaloonModel = userModel.getSaloonModel();
                mSaloonMastersModel = userModel.getSaloonMastersModel();

                if (!userModel.getMasterModel().isLoading()
                        && !userModel.getNotesModel().isLoading()
                        && !userModel.getClientsModel().isLoading()
                        && !userModel.getServicesModel().isLoading()
                        && !userModel.getPhotosModel().isLoading()
                        && !userModel.getFinanceModel().isLoading()
                        && !userModel.getSaloonModel().isLoading()) {
                    userModel.getSaloonMastersModel().isLoading();
                }

                // setSaloon runs only when every listed sub-model has finished loading and none of
                // the checked ones reports an error. Until then the list keeps whatever it showed
                // last, which is empty on a fresh view.
                if (!userModel.getMasterModel().isLoading()
                        && !userModel.getNotesModel().isLoading()
                        && !userModel.getClientsModel().isLoading()
                        && !userModel.getServicesModel().isLoading()
                        && !userModel.getPhotosModel().isLoading()
                        && !userModel.getFinanceModel().isLoading()
                        && !userModel.getSaloonModel().isLoading()
                        && !userModel.getSaloonMastersModel().isLoading()
                        && !userModel.getNotesModel().isError()
                        && !userModel.getClientsModel().isError()
                        && !userModel.getServicesModel().isError()
                        && !userModel.getPhotosModel().isError()
                        && !userModel.getFinanceModel().isError()
                        && !userModel.getSaloonModel().isError()
                        && !userModel.getSaloonMastersModel().isError()) {

                    setSaloon();
                }
            }
        });

        // Taps arriving inside Utils.TIME_BUTTON_CLICK_PREVENT of the previous accepted tap are
        // dropped. An accepted tap refreshes the shared timestamp before the delayed navigation is
        // scheduled.
        linearLayoutCompatSaloonFinance.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            navigateToFinance();
        });

        textViewAddMaster.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            startAlertAddMaster();
        });

        return view;
    }

    /**
     * Precondition: mMasterModel, mSaloonModel and mSaloonMastersModel are set. A non-empty saloon
     * id on the master fills the list and wires the controls. An empty id replaces the list with
     * an empty one and leaves the owner controls and row listener as they were.
     */
    private void setSaloon() {
        if (mMasterModel.getSaloonId().length() > 0) {

            // Set saloon name
            textViewSaloonName.setText(mSaloonModel.getSaloon().getName());

            // A fresh list is built on every call and handed to the adapter, so repeated emissions
            // never accumulate entries. Example: members [zoe, Adam, me], where "me" has the
            // current master's id, become [Adam, zoe]. The current master is dropped by id, and
            // compareToIgnoreCase puts "Adam" before "zoe" regardless of case.
            List<SaloonMaster> saloonMastersPrepared = new ArrayList<>();
            // Clear list of masters from current master and sort it alphabetically
            if (mSaloonMastersModel.getSaloonMasters().size() > 0) {
                for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                    if (!mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mMasterModel.getId())) {
                        saloonMastersPrepared.add(mSaloonMastersModel.getSaloonMasters().get(i));
                    }
                }
                if (saloonMastersPrepared.size() > 0) {
                    saloonMastersPrepared.sort(new Comparator<SaloonMaster>() {
                        @Override
                        public int compare(SaloonMaster o1, SaloonMaster o2) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    });
                }
            }
            saloonMasterSettingsAdapter.setMasters(saloonMastersPrepared);

            // Only a master whose id equals the saloon's owner id sees the add-master and finance
            // controls. Everyone else gets GONE, which also removes the space those controls take
            // up.
            if (mSaloonModel.getSaloon().getOwnerId().equals(mMasterModel.getId())) {
                textViewAddMaster.setVisibility(View.VISIBLE);
                linearLayoutCompatSaloonFinance.setVisibility(View.VISIBLE);
            } else {
                textViewAddMaster.setVisibility(View.GONE);
                linearLayoutCompatSaloonFinance.setVisibility(View.GONE);
            }

            // The listener is replaced each time setSaloon runs, but because it reads the fields
            // at click time, it always sees the latest snapshots.
            saloonMasterSettingsAdapter.setOnSaloonMasterSettingsClickListener(
                    new SaloonMasterSettingsAdapter.OnSaloonMasterSettingsClickListener() {
                        @Override
                        public void onMasterClick(String masterId, String masterThumbnailPath,
                                                  String masterName,
                                                  String masterSpeciality) {
                            if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                                return;
                            }
                            timeButtonClick = SystemClock.elapsedRealtime();
                            // Opening another master requires an active subscription whose type
                            // equals 2. Any other state shows the no-subscription dialog instead.
                            if (mMasterModel.isSubsActive()
                                    && mMasterModel.getSubsType() == 2) {

                                if (mSaloonModel.getSaloon().getOwnerId().equals(mMasterModel.getId())) {

                                    // The owner always opens the master with editing enabled,
                                    // without consulting the permission list.
                                    navigateToMaster(masterId, true, masterThumbnailPath,
                                            masterName, masterSpeciality);
                                } else {
                                    // Non-owners are looked up in the saloon's permission list by
                                    // master id, and the first matching entry decides. The view
                                    // flag gates navigation, and the edit flag is passed through
                                    // as the edit argument. If no entry matches, the click does
                                    // nothing.
                                    for (int i = 0; i < mSaloonModel.getSaloon().getPermissions().size(); i++) {
                                        if (mSaloonModel.getSaloon().getPermissions().get(i).getMasterId()
                                                .equals(mMasterModel.getId())) {

                                            boolean canViewSchedule = mSaloonModel.getSaloon()
                                                    .getPermissions().get(i).isViewOtherSchedule();
                                            boolean canEditSchedule = mSaloonModel.getSaloon()
                                                    .getPermissions().get(i).isEditOtherSchedule();

                                            if (canViewSchedule) {
                                                navigateToMaster(masterId, canEditSchedule,
                                                        masterThumbnailPath, masterName,
                                                        masterSpeciality);
                                            } else {
                                                startAlertNoPermissions();
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                startAlertNoSubscription();
                            }
                        }
                    });
        } else {
            ArrayList<SaloonMaster> saloonMastersPrepared = new ArrayList<>();
            saloonMasterSettingsAdapter.setMasters(saloonMastersPrepared);
        }
    }

    //============================= Alert invalid subscription =============================
    private void startAlertNoSubscription() {
        // Each call builds a new dialog from a custom layout and overwrites the field, which the
        // OK button then dismisses. The transparent window background lets the layout's own shape
        // show through. requireNonNull throws if the dialog has no window.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_no_subscription, null);
        AppCompatButton appCompatButtonOk = v.findViewById(R.id.appCompatButtonOk);

        b.setView(v);
        alertDialogNoOwnSubscription = b.create();
        Objects.requireNonNull(alertDialogNoOwnSubscription.getWindow())
                .setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogNoOwnSubscription.show();

        appCompatButtonOk.setOnClickListener(v1 -> {
            // Dialog buttons use a fixed 200 ms window but still share the fragment-wide
            // timestamp, so the tap that opened the dialog can swallow an OK pressed within 200
            // ms.
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogNoOwnSubscription.dismiss();
        });
    }

    //============================= Alert add master =============================
    private void startAlertAddMaster() {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_add_master, null);
        TextView textViewInvitation = v.findViewById(R.id.textViewInvitation);
        AppCompatButton appCompatButtonOk = v.findViewById(R.id.appCompatButtonOk);

        // The invitation text shown to the owner is the saloon's id, and tapping it copies that
        // id.
        textViewInvitation.setText(mSaloonModel.getSaloon().getId());

        b.setView(v);
        alertDialogAddMaster = b.create();
        Objects.requireNonNull(alertDialogAddMaster.getWindow())
                .setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogAddMaster.show();

        textViewInvitation.setOnClickListener(v12 -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();

            // The displayed text is trimmed and copied to the clipboard as plain text only when
            // non-empty, followed by a confirmation toast. An empty id copies nothing and shows no
            // toast.
            if (textViewInvitation.getText() != null) {
                String inviteFromTextView = textViewInvitation.getText().toString().trim();
                if (inviteFromTextView.length() > 0) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", inviteFromTextView);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(context, getString(R.string.toast_invite_copied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        appCompatButtonOk.setOnClickListener(v1 -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogAddMaster.dismiss();
        });
    }

    /**
     * Both branches are identical except that the animated branch adds enter, exit and pop
     * animations. The runnable is posted through a Handler on the calling thread's looper, here
     * the main thread from a click, after Utils.FRAGMENT_NAVIGATION_DELAY.
     */
    private void navigateToMaster(String masterId, boolean canEditSchedule,
                                  String masterThumbnailPath, String masterName,
                                  String masterSpeciality) {
        if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view may have been destroyed during the delay. Returning here skips
                    // navigation instead of looking up a controller for a detached view.
                    if (getView() == null) {
                        return;
                    }
                    try {
                        // Navigating only while the current destination is still this fragment
                        // prevents a second queued runnable from firing the action from another
                        // screen. A null destination throws, which lands in the catch below.
                        if (Objects.requireNonNull(Navigation.findNavController(view)
                                .getCurrentDestination()).getId() == R.id.saloonMastersFragment) {

                            SaloonMastersFragmentDirections.ActionSaloonMastersFragmentToMasterFragment action =
                                    SaloonMastersFragmentDirections.actionSaloonMastersFragmentToMasterFragment();

                            action.setMasterIdArg(masterId);
                            action.setEditOtherScheduleArg(canEditSchedule);

                            String thumbnailPath = "";
                            // An empty thumbnail value passes an empty path on. Otherwise a
                            // storage download URL is built with the master id in the object path
                            // and the thumbnail value as the token query parameter.
                            if (masterThumbnailPath.length() > 0) {
                                thumbnailPath = "https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/master-thumbnail%2F"
                                        + masterId + "?alt=media&token=" + masterThumbnailPath;
                            }
                            action.setMasterThumbnailPathArg(thumbnailPath);

                            action.setMasterNameArg(masterName);
                            action.setMasterSpecialityArg(masterSpeciality);

                            Navigation.findNavController(view).navigate(
                                    action,
                                    new NavOptions.Builder()
                                            .setEnterAnim(R.anim.enter_anim)
                                            .setExitAnim(R.anim.exit_anim)
                                            .setPopEnterAnim(R.anim.popup_enter_anim)
                                            .setPopExitAnim(R.anim.popup_exit_anim)
                                            .build());
                        }
                    } catch (NullPointerException e) {
                        // A NullPointerException during the lookup or navigation is logged and
                        // then the whole app process is restarted, so any unsaved in-memory state
                        // is lost.
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view)
                                .getCurrentDestination()).getId() == R.id.saloonMastersFragment) {

                            SaloonMastersFragmentDirections.ActionSaloonMastersFragmentToMasterFragment action =
                                    SaloonMastersFragmentDirections.actionSaloonMastersFragmentToMasterFragment();

                            action.setMasterIdArg(masterId);
                            action.setEditOtherScheduleArg(canEditSchedule);

                            String thumbnailPath = "";
                            // Same URL rule as the animated branch: empty value stays empty,
                            // otherwise master id in the path and the value as the token.
                            if (masterThumbnailPath.length() > 0) {
                                thumbnailPath = "https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/master-thumbnail%2F"
                                        + masterId + "?alt=media&token=" + masterThumbnailPath;
                            }
                            action.setMasterThumbnailPathArg(thumbnailPath);

                            action.setMasterNameArg(masterName);
                            action.setMasterSpecialityArg(masterSpeciality);

                            Navigation.findNavController(view).navigate(
                                    action, new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);
        }
    }

    /**
     * Same delayed, guarded pattern as navigateToMaster, but the action carries no arguments. Only
     * owners reach it, because the finance control is hidden for everyone else.
     */
    private void navigateToFinance() {
        if (sharedPreferencesAnimateFragments.getBoolean(
                "sp_animate_fragments", true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view)
                                .getCurrentDestination()).getId() == R.id.saloonMastersFragment) {

                            Navigation.findNavController(view).navigate(
                                    SaloonMastersFragmentDirections.
                                            actionSaloonMastersFragmentToSaloonFinanceFragment(),
                                    new NavOptions.Builder()
                                            .setEnterAnim(R.anim.enter_anim)
                                            .setExitAnim(R.anim.exit_anim)
                                            .setPopEnterAnim(R.anim.popup_enter_anim)
                                            .setPopExitAnim(R.anim.popup_exit_anim)
                                            .build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }
                    try {
                        // The same destination check prevents a second finance tap from navigating
                        // twice once the first has already left this screen.
                        if (Objects.requireNonNull(Navigation.findNavController(view)
                                .getCurrentDestination()).getId() == R.id.saloonMastersFragment) {
                            Navigation.findNavController(view).navigate(
                                    SaloonMastersFragmentDirections
                                            .actionSaloonMastersFragmentToSaloonFinanceFragment(),
                                    new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);
        }
    }

    //============================= Alert no permissions =============================
    private void startAlertNoPermissions() {
        // Shown when a non-owner's permission entry lacks the view flag. As with the other
        // dialogs, each call creates a new instance stored in the field, and OK dismisses it.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_no_permissions, null);
        AppCompatButton appCompatButtonOk = v.findViewById(R.id.appCompatButtonOk);

        b.setView(v);
        alertDialogNoPermissions = b.create();
        Objects.requireNonNull(alertDialogNoPermissions.getWindow())
                .setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogNoPermissions.show();

        appCompatButtonOk.setOnClickListener(v1 -> {
            // Shares the 200 ms window and timestamp with the row tap that opened this dialog, so
            // a very quick OK press is ignored.
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogNoPermissions.dismiss();
        });
    }
}

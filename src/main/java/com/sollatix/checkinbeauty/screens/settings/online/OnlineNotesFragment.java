/*
 * Settings screen that switches a master's online features on and off, mostly by writing fields of
 * the master's document in the Firestore "masters" collection. Each clickable row runs the same
 * chain of checks before acting: a shared click-debounce timestamp, a loaded master profile,
 * sign-in, network, and an active subscription of type 2. When a check fails, the user gets a
 * toast, an explanatory dialog, or navigation to subscriptions. While a Firestore write is
 * pending, its row is disabled and dimmed to half alpha. On success the switch is refreshed from
 * SharedPreferences or from the master model; on failure the row is only re-enabled. The master
 * model comes from an activity-scoped SharedUser view model, and the "online" change is pushed
 * back into it so other observers see the new state.
 */
package com.sollatix.checkinbeauty.screens.settings.online;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.firestore.FirestoreService;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Fragment holding view references, the current profile models and one click timestamp shared by
 * every listener, including the dialog buttons it creates.
 */
public class OnlineNotesFragment extends Fragment {

    /**
     * Clickable rows; each Firestore-backed row is disabled and set to alpha 0.5 for the duration
     * of its write, which blocks a second write from the same row until the task completes.
     */
    private RelativeLayout relativeLayoutOnlineServices, relativeLayoutShowOnlineNotes, relativeLayoutOnlineServicesRequired, relativeLayoutCreateOnlineNotes;
    private ImageFilterView imageFilterViewGooglePlayAppLink, imageFilterViewAppStoreAppLink;

    /**
     * Switches that only display state; this class sets them from code after reading a preference
     * or the master model, never from the click itself.
     */
    private SwitchCompat switchCompatOnlineServices, switchCompatShowOnlineNotes, switchCompatOnlineServicesRequired, switchCompatCreateOnlineNotes;

    /**
     * Four private preference files opened in onCreateView; the "online" file holds the keys
     * sp_online_create, sp_online_services and sp_online_services_required, all read with default
     * false.
     */
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesOnline, sharedPreferencesFinance, sharedPreferencesAnimateFragments;

    private FirebaseFirestore firebaseFirestore;

    private View view;
    private Context context;

    /**
     * Last accepted click time in SystemClock.elapsedRealtime milliseconds, shared by all
     * listeners, so a tap on one row also blocks taps on every other row and dialog button inside
     * the window; the initial 0 normally lets the first click through because elapsed time since
     * boot exceeds the window.
     */
    private long timeButtonClick = 0;

    /**
     * Dialogs are kept in fields so their button listeners can dismiss them; each start method
     * replaces its field with a freshly built dialog every time it is called.
     */
    private AlertDialog
            alertDialogAuthRequired,
            alertDialogConfirmDeleteOnlineEmptySeats,
            alertDialogMigrationRequired,
            alertDialogNotificationPermission,
            alertDialogReloadRequired;

    /**
     * Activity-scoped view model, so the same profile instance is shared with other fragments of
     * the hosting activity.
     */
    private SharedUser sharedUser;
    /**
     * Both models stay null until the first non-null emission from SharedUser; every click handler
     * checks mMasterModel for null and silently ignores clicks before then.
     */
    private UserModel mUserModel;
    private MasterModel mMasterModel;

    /**
     * Ensures the profile-based switches are restored only from the first emission; later
     * emissions, including the one switchOnlineNotes triggers itself, update the models without
     * resetting the switches.
     */
    private boolean firstCall = true;
    private List<FirestoreNote> mFirestoreNotes = new ArrayList<>();

    /**
     * Inflates the layout, binds views and preferences, subscribes to the profile and installs
     * every click listener; the row listeners can do nothing useful until the observer has stored
     * a master model.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_online_notes, container, false);
        // The context is kept in a field because the Firestore callbacks, dialogs and toasts below
        // run later and use it.
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();

        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);
        sharedPreferencesOnline = context.getSharedPreferences("shared_preferences_online", Context.MODE_PRIVATE);
        sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);

        relativeLayoutOnlineServices = view.findViewById(R.id.relativeLayoutOnlineServices);

        relativeLayoutShowOnlineNotes = view.findViewById(R.id.relativeLayoutShowOnlineNotes);

        relativeLayoutOnlineServicesRequired = view.findViewById(R.id.relativeLayoutOnlineServicesRequired);
        switchCompatOnlineServicesRequired = view.findViewById(R.id.switchCompatOnlineServicesRequired);
        switchCompatOnlineServices = view.findViewById(R.id.switchCompatOnlineServices);

        relativeLayoutCreateOnlineNotes = view.findViewById(R.id.relativeLayoutCreateOnlineNotes);

        switchCompatShowOnlineNotes = view.findViewById(R.id.switchCompatShowOnlineNotes);

        switchCompatCreateOnlineNotes = view.findViewById(R.id.switchCompatCreateOnlineNotes);

        imageFilterViewGooglePlayAppLink = view.findViewById(R.id.imageFilterViewGooglePlayAppLink);
        imageFilterViewAppStoreAppLink = view.findViewById(R.id.imageFilterViewAppStoreAppLink);

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);

        // Observing with the view lifecycle owner stops updates when the view is destroyed, so
        // callbacks never touch views of a destroyed layout.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mUserModel = userModel;
                    mMasterModel = mUserModel.getMasterModel();

                    if (firstCall) {
                        firstCall = false;

                        // setSavedShowOnline reads mMasterModel, which is why it runs only here,
                        // after the field has just been assigned a non-null value.
                        setSavedShowOnline();
                        setSavedOnlineServices();
                        setSavedOnlineServicesRequired();
                    }
                }
            }
        });

        // The create-online switch depends only on a local preference, so it is restored
        // immediately instead of waiting for the profile.
        setSavedCreateOnline();

        relativeLayoutShowOnlineNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: if the previous accepted click was less than
                // Utils.TIME_BUTTON_CLICK_PREVENT ms ago, return without updating the timestamp,
                // so a quick double tap triggers exactly one action.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Checks run in this order: profile present, not loading, signed in, network
                // available; only then is the current online state examined.
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isAuth()) {
                            if (Utils.isNetworkAvailable(context)) {
                                // The current state comes from the master model, not from the
                                // switch; turning off goes through a confirmation dialog, while
                                // turning on needs a type 2 subscription and a migrated database.
                                if (mMasterModel.isOnline()) {
                                    // Passing false means confirming the dialog writes online =
                                    // false.
                                    startAlertHideOnlineNotesFirestore(false);
                                } else {
                                    // Only an active subscription whose type equals 2 unlocks this
                                    // feature; any other type, or an inactive subscription, sends
                                    // the user to the subscriptions screen.
                                    if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                        if (mMasterModel.isDbMigrated()) {
                                            switchOnlineNotes(true);

                                        } else {
                                            dbMigrationRequired();
                                        }

                                    } else {
                                        navigateToSubscriptions();
                                    }
                                }

                            } else {
                                Toast.makeText(
                                        context,
                                        context.getResources().getString(R.string.please_on_internet),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }

                        } else {
                            startAlertAuthRequired();
                        }

                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        relativeLayoutCreateOnlineNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        // Create-online is a purely local setting, so unlike the other rows there
                        // is no network check; turning it off is always allowed, and turning it on
                        // checks the subscription before sign-in.
                        if (sharedPreferencesOnline.getBoolean("sp_online_create", false)) {
                            switchCompatCreateOnlineNotes.setChecked(false);
                            sharedPreferencesOnline.edit().putBoolean("sp_online_create", false).apply();

                        } else {
                            if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                if (mMasterModel.isAuth()) {
                                    switchCompatCreateOnlineNotes.setChecked(true);
                                    sharedPreferencesOnline.edit().putBoolean("sp_online_create", true).apply();

                                } else {
                                    startAlertAuthRequired();
                                }

                            } else {
                                navigateToSubscriptions();
                            }
                        }

                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        relativeLayoutOnlineServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isAuth()) {
                            if (Utils.isNetworkAvailable(context)) {
                                // The current state is read from the preference, which is written
                                // only after a successful Firestore update, so a failed write
                                // leaves the row in its old state.
                                if (sharedPreferencesOnline.getBoolean("sp_online_services", false)) {
                                    // Turning services off needs no subscription check, so a
                                    // lapsed subscription can still disable the feature.
                                    switchOnlineServices(false);

                                } else {
                                    if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                        switchOnlineServices(true);

                                    } else {
                                        navigateToSubscriptions();
                                    }
                                }

                            } else {
                                Toast.makeText(
                                        context,
                                        context.getResources().getString(R.string.please_on_internet),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }

                        } else {
                            startAlertAuthRequired();
                        }

                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        relativeLayoutOnlineServicesRequired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isAuth()) {
                            if (Utils.isNetworkAvailable(context)) {
                                // Same pattern as the services row: the preference holds the
                                // confirmed state, turning off is unconditional, and turning on
                                // needs a type 2 subscription.
                                if (sharedPreferencesOnline.getBoolean("sp_online_services_required", false)) {
                                    switchOnlineServicesRequired(false);

                                } else {
                                    if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
                                        switchOnlineServicesRequired(true);

                                    } else {
                                        navigateToSubscriptions();
                                    }
                                }

                            } else {
                                Toast.makeText(
                                        context,
                                        context.getResources().getString(R.string.please_on_internet),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }

                        } else {
                            startAlertAuthRequired();
                        }

                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        imageFilterViewGooglePlayAppLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Copies a store link to the clipboard with an empty label and confirms it with a
                // toast; nothing is opened.
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("", "https://play.google.com/store/apps/details?id=YOUR_PLAY_STORE_APP_ID");

                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(context, getString(R.string.toast_android_app_link_copied), Toast.LENGTH_SHORT).show();
            }
        });

        imageFilterViewAppStoreAppLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("", "https://apps.apple.com/us/app/check-in-beauty-client/idYOUR_APP_STORE_APP_ID");

                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(context, getString(R.string.toast_appstore_app_link_copied), Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Reads the master model rather than a preference, because the "online" flag lives on the
     * remote profile; calling it before mMasterModel is set would throw.
     */
    private void setSavedShowOnline() {
        if (mMasterModel.isOnline()) {
            switchCompatShowOnlineNotes.setChecked(true);

        } else {
            switchCompatShowOnlineNotes.setChecked(false);
        }
    }

    /**
     * Missing key counts as false, so a fresh install shows the switch off.
     */
    private void setSavedCreateOnline() {
        if (sharedPreferencesOnline.getBoolean("sp_online_create", false)) {
            switchCompatCreateOnlineNotes.setChecked(true);

        } else {
            switchCompatCreateOnlineNotes.setChecked(false);
        }
    }

    /**
     * Also called from the Firestore success callbacks, so the switch always mirrors the
     * preference just written.
     */
    private void setSavedOnlineServices() {
        if (sharedPreferencesOnline.getBoolean("sp_online_services", false)) {
            switchCompatOnlineServices.setChecked(true);

        } else {
            switchCompatOnlineServices.setChecked(false);
        }
    }

    /**
     * Same as setSavedOnlineServices, for the required-services key.
     */
    private void setSavedOnlineServicesRequired() {
        if (sharedPreferencesOnline.getBoolean("sp_online_services_required", false)) {
            switchCompatOnlineServicesRequired.setChecked(true);

        } else {
            switchCompatOnlineServicesRequired.setChecked(false);
        }
    }

    /**
     * With animations enabled (the default when the key is absent), navigation waits
     * Utils.FRAGMENT_NAVIGATION_DELAY ms and uses enter, exit and pop animations; otherwise it
     * navigates at once with default options.
     */
    private void navigateToSubscriptions() {
        if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
            // The Handler is created on the calling thread, the main thread here, so the delayed
            // navigation runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Navigating only while the current destination is still this fragment
                        // avoids a second navigation from repeated taps or after the user has
                        // already left; requireNonNull turns a missing destination into the
                        // NullPointerException caught below.
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.onlineNotesFragment) {
                            Navigation.findNavController(view).navigate(
                                    OnlineNotesFragmentDirections.actionOnlineNotesFragmentToSubscriptionsFragment(),
                                    new NavOptions
                                            .Builder()
                                            .setEnterAnim(R.anim.enter_anim)
                                            .setExitAnim(R.anim.exit_anim)
                                            .setPopEnterAnim(R.anim.popup_enter_anim)
                                            .setPopExitAnim(R.anim.popup_exit_anim)
                                            .build());
                        }

                    } catch (NullPointerException | IllegalStateException e) {
                        // Navigation failures are logged and otherwise ignored, so the user simply
                        // stays on this screen.
                        Log.d("FS", "Navigation error: " + e.getMessage());
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);

        } else {
            // Same destination check as the delayed path, run synchronously; this branch catches
            // only NullPointerException.
            try {
                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.onlineNotesFragment) {
                    Navigation.findNavController(view).navigate(
                            OnlineNotesFragmentDirections.actionOnlineNotesFragmentToSubscriptionsFragment(),
                            new NavOptions
                                    .Builder()
                                    .build());
                }

            } catch (NullPointerException e) {
                Log.d("FS", "Navigation error: " + e.getMessage());
            }
        }
    }

    /**
     * Builds and shows an informational dialog whose single button only dismisses it; the window
     * background is made transparent so the custom layout's own background is what appears.
     */
    private void startAlertAuthRequired() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // This local view shadows the fragment's view field inside this method.
        final View view = getLayoutInflater().inflate(R.layout.dialog_auth_required, null);

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);

        alertDialogAuthRequired = builder.create();

        Objects.requireNonNull(alertDialogAuthRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogAuthRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button uses a fixed 200 ms window rather than
                // Utils.TIME_BUTTON_CLICK_PREVENT, but it still shares and updates the same
                // timestamp.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogAuthRequired.dismiss();
            }
        });
    }

    /**
     * Confirmation dialog: No only dismisses, while Yes dismisses and then calls switchOnlineNotes
     * with the given flag, so nothing changes remotely unless the user confirms.
     */
    private void startAlertHideOnlineNotesFirestore(boolean isOnline) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);

        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_online_empty_seats));

        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);

        builder.setView(view);

        alertDialogConfirmDeleteOnlineEmptySeats = builder.create();

        Objects.requireNonNull(alertDialogConfirmDeleteOnlineEmptySeats.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogConfirmDeleteOnlineEmptySeats.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogConfirmDeleteOnlineEmptySeats.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Dismissing first keeps the dialog from lingering while the Firestore write is
                // pending.
                alertDialogConfirmDeleteOnlineEmptySeats.dismiss();

                switchOnlineNotes(isOnline);
            }
        });
    }

    /**
     * Asks for notification permission without waiting for the answer, dims the row, then writes
     * the "online" field; the switch changes only after Firestore confirms the write.
     */
    private void switchOnlineNotes(boolean isOnline) {
        // The permission request runs in parallel with the update; a denial shows a toast but does
        // not stop or undo the online change.
        askNotificationPermission();

        relativeLayoutShowOnlineNotes.setEnabled(false);
        relativeLayoutShowOnlineNotes.setAlpha(0.5f);

        // update fails if the master document does not exist, which ends in the failure branch
        // below.
        firebaseFirestore.collection("masters")
                .document(mMasterModel.getId())
                .update("online", isOnline)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // The switch is set from the requested value only here, after the write
                        // succeeded.
                        switchCompatShowOnlineNotes.setChecked(isOnline);

                        relativeLayoutShowOnlineNotes.setEnabled(true);
                        relativeLayoutShowOnlineNotes.setAlpha(1f);

                        // The model is updated before being pushed back, so every SharedUser
                        // observer receives the new online state; this fragment's own observer
                        // takes it without resetting switches because firstCall is already false.
                        mMasterModel.setOnline(isOnline);
                        mUserModel.setMasterModel(mMasterModel);

                        sharedUser.setUserModel(mUserModel);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the row is re-enabled and a toast is shown; the switch and
                        // model keep their previous state.
                        relativeLayoutShowOnlineNotes.setEnabled(true);
                        relativeLayoutShowOnlineNotes.setAlpha(1f);

                        Toast.makeText(context, context.getString(R.string.toast_error_change_online_state), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Only on API 33 and above, and only when the permission is not yet granted: if the system
     * says a rationale should be shown, the app's own explanation dialog appears first, otherwise
     * the system request is launched directly.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    startAlertNotificationPermission();

                } else {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    /**
     * Rationale dialog: Don't allow only dismisses; Allow dismisses and then launches the system
     * permission request.
     */
    private void startAlertNotificationPermission() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_ask_notification_permission, null);

        AppCompatButton appCompatButtonDontAllow = view.findViewById(R.id.appCompatButtonDontAllow);
        AppCompatButton appCompatButtonAllow = view.findViewById(R.id.appCompatButtonAllow);

        builder.setView(view);

        alertDialogNotificationPermission = builder.create();

        Objects.requireNonNull(alertDialogNotificationPermission.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogNotificationPermission.show();

        appCompatButtonDontAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogNotificationPermission.dismiss();
            }
        });

        appCompatButtonAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Dismiss before launching, so the system permission prompt is not shown on top of
                // this dialog.
                alertDialogNotificationPermission.dismiss();

                // Directly ask for the permission (for API >= 33)
                if (Build.VERSION.SDK_INT >= 33) {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        });
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created; a grant is only logged, and a denial shows a toast.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    Log.d("FS", "Notification permission is granted");

                } else {
                    Toast.makeText(context, context.getString(R.string.toast_you_abort_notifications), Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Four paths, chosen by direction and by whether the profile's database is migrated. Migrated
     * profiles only flip the servicesAllowed flag. Unmigrated profiles upload the whole local
     * service list when enabling and an empty list when disabling. In every path the preference
     * and switch change only on success, and a failure re-enables the row without a message.
     */
    private void switchOnlineServices(boolean isOnline) {
        if (isOnline) {
            // The currency defaults to "USD" when no finance preference is stored, and it is sent
            // along with both enable writes.
            String currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

            if (mMasterModel.isDbMigrated()) {
                relativeLayoutOnlineServices.setEnabled(false);
                relativeLayoutOnlineServices.setAlpha(0.5f);

                // The varargs form of update writes servicesAllowed and currency in a single
                // update.
                firebaseFirestore.collection("masters")
                        .document(mMasterModel.getId())
                        .update("servicesAllowed", true, "currency", currency)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                relativeLayoutOnlineServices.setEnabled(true);
                                relativeLayoutOnlineServices.setAlpha(1f);

                                // Written only after success, then setSavedOnlineServices reads it
                                // back to refresh the switch.
                                sharedPreferencesOnline.edit().putBoolean("sp_online_services", true).apply();

                                setSavedOnlineServices();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                relativeLayoutOnlineServices.setEnabled(true);
                                relativeLayoutOnlineServices.setAlpha(1f);
                            }
                        });

            } else {
                // For unmigrated profiles the service catalogue is copied from the local SQLite
                // database into the document.
                List<FirestoreService> mFirestoreServices = new ArrayList<>();
                List<Service> mServices = SQLiteHelper.getInstance(context).getServiceList();

                // With no local services the list stays empty, and an empty services array is
                // still uploaded, with the preference then set to true.
                if (mServices.size() > 0) {
                    // Case-insensitive order by name; for example "nails", "Brows", "cut" become
                    // "Brows", "cut", "nails", so the uploaded order does not depend on
                    // capitalisation.
                    mServices.sort(new Comparator<Service>() {
                        @Override
                        public int compare(Service o1, Service o2) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    });

                    // Each local service maps to a FirestoreService with id, name, time and price,
                    // in that constructor order.
                    for (int i = 0; i < mServices.size(); i++) {
                        mFirestoreServices.add(new FirestoreService(
                                mServices.get(i).getId(),
                                mServices.get(i).getName(),
                                mServices.get(i).getTime(),
                                mServices.get(i).getPrice()
                        ));
                    }
                }

                // The row is disabled only after the list is built, just before the write starts.
                relativeLayoutOnlineServices.setEnabled(false);
                relativeLayoutOnlineServices.setAlpha(0.5f);

                firebaseFirestore.collection("masters")
                        .document(mMasterModel.getId())
                        .update("services", mFirestoreServices, "currency", currency)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                relativeLayoutOnlineServices.setEnabled(true);
                                relativeLayoutOnlineServices.setAlpha(1f);

                                sharedPreferencesOnline.edit().putBoolean("sp_online_services", true).apply();

                                setSavedOnlineServices();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                relativeLayoutOnlineServices.setEnabled(true);
                                relativeLayoutOnlineServices.setAlpha(1f);
                            }
                        });
            }

        } else {
            // Disabling a migrated profile clears only the flag; the services stored remotely are
            // not touched.
            if (mMasterModel.isDbMigrated()) {
                relativeLayoutOnlineServices.setEnabled(false);
                relativeLayoutOnlineServices.setAlpha(0.5f);

                firebaseFirestore.collection("masters")
                        .document(mMasterModel.getId())
                        .update("servicesAllowed", false)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                relativeLayoutOnlineServices.setEnabled(true);
                                relativeLayoutOnlineServices.setAlpha(1f);

                                sharedPreferencesOnline.edit().putBoolean("sp_online_services", false).apply();

                                setSavedOnlineServices();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                relativeLayoutOnlineServices.setEnabled(true);
                                relativeLayoutOnlineServices.setAlpha(1f);
                            }
                        });

            } else {
                relativeLayoutOnlineServices.setEnabled(false);
                relativeLayoutOnlineServices.setAlpha(0.5f);

                // Disabling an unmigrated profile overwrites services with an empty list, removing
                // them from the document.
                firebaseFirestore.collection("masters")
                        .document(mMasterModel.getId())
                        .update("services", new ArrayList<FirestoreService>())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                relativeLayoutOnlineServices.setEnabled(true);
                                relativeLayoutOnlineServices.setAlpha(1f);

                                sharedPreferencesOnline.edit().putBoolean("sp_online_services", false).apply();

                                setSavedOnlineServices();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                relativeLayoutOnlineServices.setEnabled(true);
                                relativeLayoutOnlineServices.setAlpha(1f);
                            }
                        });
            }
        }
    }

    /**
     * Writes servicesRequired with the given value; despite its name, the parameter is the new
     * required state, and it is stored in the preference only after success.
     */
    private void switchOnlineServicesRequired(boolean isOnline) {
        relativeLayoutOnlineServicesRequired.setEnabled(false);
        relativeLayoutOnlineServicesRequired.setAlpha(0.5f);

        firebaseFirestore.collection("masters")
                .document(mMasterModel.getId())
                .update("servicesRequired", isOnline)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        relativeLayoutOnlineServicesRequired.setEnabled(true);
                        relativeLayoutOnlineServicesRequired.setAlpha(1f);

                        // Storing and then re-reading the same key keeps the switch equal to the
                        // confirmed remote value.
                        sharedPreferencesOnline.edit().putBoolean("sp_online_services_required", isOnline).apply();

                        setSavedOnlineServicesRequired();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        relativeLayoutOnlineServicesRequired.setEnabled(true);
                        relativeLayoutOnlineServicesRequired.setAlpha(1f);
                    }
                });
    }

    /**
     * Informational dialog, shown when turning online on before the database is migrated; its OK
     * button only dismisses it and no migration happens here.
     */
    private void dbMigrationRequired() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_db_migration_required, null);

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        builder.setView(view);

        alertDialogMigrationRequired = builder.create();

        Objects.requireNonNull(alertDialogMigrationRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        alertDialogMigrationRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the fragment-wide debounce timestamp, so dismissing this dialog also
                // briefly blocks the rows behind it.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogMigrationRequired.dismiss();
            }
        });
    }
}

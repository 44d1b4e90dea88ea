/*
 * Settings screen fragment that shows the master's name, photo and subscription, sends taps on its
 * rows to navigation destinations or external apps, and runs the sign-in, photo upload and
 * app-rating dialogs. Account data arrives through the activity-scoped SharedUser LiveData and is
 * drawn by setUserData, while fastRestoreAccountData first paints the values cached in shared
 * preferences so the header is not blank during loading. The sign-in dialogs do not sign in
 * themselves: they write flags, email, password and promo code into the AuthModel and publish it
 * through SharedAuth, and this fragment's own observer only toggles the progress bar and clears
 * the finished flags. A picked photo is cropped with UCrop, uploaded to Firebase Storage as a full
 * photo and a thumbnail, and the resulting tokens are written to Firestore and pushed back through
 * SharedUser. Most click handlers share one debounce timestamp, and every navigation first checks
 * that the current destination is still this fragment.
 */
package com.sollatix.checkinbeauty.screens.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.shared.AuthModel;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedAuth;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Plain fields outlive the view when the fragment instance is kept and only its view is rebuilt,
 * for example when coming back from a destination on the back stack. By then firstCallSetUserData
 * is false, so onCreateView does not hide the account row and setUserData fills it at once instead
 * of sliding it in again.
 */
public class SettingsFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; the anonymous listeners reach it as
     * SettingsFragment.this.view because their onClick parameter, also named view, shadows this
     * field.
     */
    private View view;
    /**
     * Taken from the inflater in onCreateView and used for toasts, drawables, string resources and
     * dialog builders; it is set again on every view creation.
     */
    private Context context;
    /**
     * Firestore instance read only by uploadMasterPhoto, which writes the two photo tokens into
     * the master document.
     */
    private FirebaseFirestore firebaseFirestore;
    /**
     * sharedPreferencesMaster holds the rate-app due time, the document id cleared before sign-in
     * and the uploaded photo tokens; the animate-fragments file holds the flag that picks
     * animated, delayed navigation; the last-user-model file caches what the header showed so
     * fastRestoreAccountData can repaint it on the next start.
     */
    private SharedPreferences sharedPreferencesMaster,
            sharedPreferencesAnimateFragments,
            sharedPreferencesLastUserModel;
    private FirebaseStorage firebaseStorage;
    /**
     * Root reference of the default storage bucket; uploadMasterPhoto derives the master-photo and
     * master-thumbnail children from it.
     */
    private StorageReference storageReference;
    /**
     * Activity-scoped view models shared with other screens; posting a changed model to either one
     * notifies every observer, including the two registered in onCreateView.
     */
    private SharedAuth sharedAuth;
    private SharedUser sharedUser;
    /**
     * Latest auth model received from SharedAuth; the sign-in dialogs mutate and republish this
     * same object, so they rely on the observer having delivered at least one model first.
     */
    private AuthModel mAuthModel;
    /**
     * Master part of the latest user model. The row click handlers and uploadMasterPhoto read it,
     * so they expect the SharedUser observer to have run at least once.
     */
    private MasterModel mMasterModel;
    /**
     * Whole user model kept so uploadMasterPhoto can republish it through SharedUser after
     * replacing its master part.
     */
    private UserModel mUserModel;

    /**
     * Container behind the photo whose background switches between the logged-in and not-logged
     * drawables; the choice is cached as 2 or 1 under sp_last_user_model_photo_background.
     */
    private ConstraintLayout constraintLayoutSettingsMasterPhoto;

    /**
     * The two state icons show either a forward arrow at 15dp or a warning icon at 22dp, chosen in
     * setUserData from the contact fields and the database flags.
     */
    private ImageFilterView imageFilterViewPhoto,
            imageFilterViewDatabaseState,
            imageFilterViewAccountState;
    private RelativeLayout relativeLayoutAccount,
            relativeLayoutSubscriptions, relativeLayoutDatabase, relativeLayoutStorage,
            relativeLayoutScheduleSettings, relativeLayoutSaloon, relativeLayoutOnlineAppointments,
            relativeLayoutReminders, relativeLayoutServices, relativeLayoutFinance,
            relativeLayoutAppPreferences, relativeLayoutReferral, relativeLayoutChatSupport,
            relativeLayoutMailSupport, relativeLayoutPrivacyPolicy;
    /**
     * Header texts: the account name or a please-authorise prompt, the subscription label whose
     * background also encodes its state, and the formatted expiry line.
     */
    private TextView textViewAccountName, textViewSubscriptionType,
            textViewSubscriptionExpired;
    /**
     * A single progress bar serves data loading, the auth flows and the photo uploads, so its
     * visibility reflects the latest show or hide call from any of them.
     */
    private ProgressBar progressBar;
    /**
     * Parent list whose width sets how far off-screen the account row starts for its slide-in
     * animation.
     */
    private LinearLayoutCompat linearLayoutCompatSetting;

    /**
     * Dialogs are kept in fields so a button inside a nested dialog can dismiss both its own
     * dialog and the auth-type chooser that opened it.
     */
    private AlertDialog alertDialogAuthType, alertDialogPromocode, alertDialogPromocodeEmail,
            alertDialogEmailSignIn, alertDialogRateApp;

    /**
     * Elapsed-realtime stamp of the last accepted tap, read and written by the debounced handlers
     * in this fragment and in its dialogs. A tap on any of them within
     * Utils.TIME_BUTTON_CLICK_PREVENT of the previous accepted tap on any of them returns early.
     * The rate-app buttons compare against a fixed 200 ms window instead.
     */
    private long timeButtonClick = 0;
    /**
     * auth mirrors masterModel.isAuth() as last drawn; loading starts true and turns false once
     * setUserData gets a loaded master model. The photo and account-name taps do nothing while
     * loading is true and open the sign-in chooser while auth is false.
     */
    private boolean auth = false, loading = true;
    /**
     * firstCallSetUserData picks the animated first render in setUserData and is cleared by it;
     * onCreateView also reads it to hide the account row until that render happens.
     */
    private boolean firstCallSetUserData = true, setUserData = true;

    /**
     * thumbnailPath is the thumbnail download URL, empty when none is known; a non-empty value
     * makes a photo tap open the edit dialog instead of the picker. promocode keeps the last
     * non-blank code entered in either promo-code field, so a later blank entry reuses it.
     */
    private String thumbnailPath = "", promocode = "";
    /**
     * Handler created by the latest showProgressBar call; hideProgressBar cancels messages that
     * were posted through this instance.
     */
    private Handler handlerProgressBar;

    /**
     * Inflates the view, wires the two LiveData observers, repaints the cached header, may open
     * the rate-app prompt, registers the photo pick and crop launchers and attaches every click
     * handler, then returns the root. Observers are tied to getViewLifecycleOwner, so they stop
     * when this view is destroyed and receive the current value again when a new view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        context = inflater.getContext();
        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments",
                Context.MODE_PRIVATE);
        sharedPreferencesLastUserModel = context.getSharedPreferences("shared_preferences_last_user_model",
                Context.MODE_PRIVATE);

        constraintLayoutSettingsMasterPhoto = view.findViewById(R.id.constraintLayoutSettingsMasterPhoto);

        imageFilterViewPhoto = view.findViewById(R.id.imageFilterViewPhoto);
        imageFilterViewDatabaseState = view.findViewById(R.id.imageFilterViewDatabaseState);
        imageFilterViewAccountState = view.findViewById(R.id.imageFilterViewAccountState);

        relativeLayoutAccount = view.findViewById(R.id.relativeLayoutAccount);
        relativeLayoutSubscriptions = view.findViewById(R.id.relativeLayoutSubscriptions);
        relativeLayoutDatabase = view.findViewById(R.id.relativeLayoutDatabase);
        relativeLayoutStorage = view.findViewById(R.id.relativeLayoutStorage);
        relativeLayoutScheduleSettings = view.findViewById(R.id.relativeLayoutScheduleSettings);
        relativeLayoutSaloon = view.findViewById(R.id.relativeLayoutSaloon);
        relativeLayoutOnlineAppointments = view.findViewById(R.id.relativeLayoutOnlineAppointments);
        relativeLayoutReminders = view.findViewById(R.id.relativeLayoutReminders);
        relativeLayoutServices = view.findViewById(R.id.relativeLayoutServices);
        relativeLayoutFinance = view.findViewById(R.id.relativeLayoutFinance);
        relativeLayoutAppPreferences = view.findViewById(R.id.relativeLayoutAppPreferences);
        relativeLayoutReferral = view.findViewById(R.id.relativeLayoutReferral);
        relativeLayoutChatSupport = view.findViewById(R.id.relativeLayoutChatSupport);
        relativeLayoutMailSupport = view.findViewById(R.id.relativeLayoutMailSupport);
        relativeLayoutPrivacyPolicy = view.findViewById(R.id.relativeLayoutPrivacyPolicy);

        textViewAccountName = view.findViewById(R.id.textViewAccountName);
        textViewSubscriptionType = view.findViewById(R.id.textViewSubscriptionType);
        textViewSubscriptionExpired = view.findViewById(R.id.textViewSubscriptionExpired);
        progressBar = view.findViewById(R.id.progressBar);
        linearLayoutCompatSetting = view.findViewById(R.id.linearLayoutCompatSetting);

        // On the first render the account row stays invisible until setUserData slides it in; on
        // later view creations it is left visible, because no slide-in animation follows that
        // would reveal it again.
        if (firstCallSetUserData) relativeLayoutAccount.setVisibility(View.INVISIBLE);
        //Get User Model from SharedUser
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Runs on each SharedUser update. The progress bar is shown while any of the eight
        // part-models reports loading and hidden only when none does; only in that case, and only
        // if none of the seven non-master parts reports an error, is the master model drawn. While
        // any part is still loading neither setUserData nor the hide runs, so the header keeps its
        // previous content.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // A null model is ignored and leaves the previously stored models in place.
                if (userModel != null) {
                    mUserModel = userModel;
                    mMasterModel = userModel.getMasterModel();
                    // Checks master, notes, clients, services, photos, finance, saloon and saloon
                    // masters. Example: if only finance is still loading, this branch shows the
                    // bar and the next branch is skipped entirely.
                    if (userModel.getMasterModel().isLoading() ||
                            userModel.getNotesModel().isLoading() ||
                            userModel.getClientsModel().isLoading() ||
                            userModel.getServicesModel().isLoading() ||
                            userModel.getPhotosModel().isLoading() ||
                            userModel.getFinanceModel().isLoading() ||
                            userModel.getSaloonModel().isLoading() ||
                            userModel.getSaloonMastersModel().isLoading()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (!userModel.getMasterModel().isLoading() &&
                            !userModel.getNotesModel().isLoading() &&
                            !userModel.getClientsModel().isLoading() &&
                            !userModel.getServicesModel().isLoading() &&
                            !userModel.getPhotosModel().isLoading() &&
                            !userModel.getFinanceModel().isLoading() &&
                            !userModel.getSaloonModel().isLoading() &&
                            !userModel.getSaloonMastersModel().isLoading()) {
                        // Reached only when every one of the eight parts has finished, so a
                        // partial update never hides the bar.
                        progressBar.setVisibility(View.INVISIBLE);
                        // The master model's own error state is not part of this check;
                        // setUserData branches only on its loading flag.
                        if (!userModel.getNotesModel().isError() &&
                                !userModel.getClientsModel().isError() &&
                                !userModel.getServicesModel().isError() &&
                                !userModel.getPhotosModel().isError() &&
                                !userModel.getFinanceModel().isError() &&
                                !userModel.getSaloonModel().isError() &&
                                !userModel.getSaloonMastersModel().isError()) {
                            setUserData(mMasterModel);
                        }
                    }
                }
            }
        });
        //Get Auth Model from SharedAuth
        sharedAuth = new ViewModelProvider(requireActivity()).get(SharedAuth.class);
        // Reacts to the auth state published by the sign-in dialogs below and by whichever code
        // carries out the sign-in. Each in-progress flag shows the progress bar; each finished
        // flag is reset, the inputs tied to that flow are cleared, the model is republished and
        // the bar is hidden.
        sharedAuth.getAuthModel().observe(getViewLifecycleOwner(), new Observer<AuthModel>() {
            @Override
            public void onChanged(AuthModel authModel) {
                if (authModel != null) {
                    mAuthModel = authModel;
                    if (authModel.isGoogleAuthInProgress()) showProgressBar();
                    if (authModel.isGoogleAuthFinished()) {
                        // The finished flag is cleared before setAuthModel because republishing
                        // delivers the model to this observer again; with the flag still set, each
                        // delivery would repeat the same reset and republish.
                        mAuthModel.setGoogleAuthFinished(false);
                        // The Google flow resets the promo code and the phone-number change flag,
                        // while the email flows clear email and password instead.
                        mAuthModel.setPromocode("");
                        mAuthModel.setChangeFromPhoneNumber(false);
                        sharedAuth.setAuthModel(mAuthModel);
                        hideProgressBar();
                    }
                    if (authModel.isEmailSignUpProgress()) showProgressBar();
                    if (authModel.isEmailSignUpFinished()) {
                        // After email sign-up the promo code, email and password are wiped from
                        // the shared model, so later observers of SharedAuth no longer receive the
                        // credentials.
                        mAuthModel.setEmailSignUpFinished(false);
                        mAuthModel.setPromocode("");
                        mAuthModel.setEmail("");
                        mAuthModel.setPassword("");
                        sharedAuth.setAuthModel(mAuthModel);
                        hideProgressBar();
                    }
                    if (authModel.isEmailSignInProgress()) showProgressBar();
                    if (authModel.isEmailSignInFinished()) {
                        // Email sign-in clears email and password but keeps the promo code, which
                        // the sign-in dialog never sets.
                        mAuthModel.setEmailSignInFinished(false);
                        mAuthModel.setEmail("");
                        mAuthModel.setPassword("");
                        sharedAuth.setAuthModel(mAuthModel);
                        hideProgressBar();
                    }
                }
            }
        });
        //First set data from share preferences
        fastRestoreAccountData();
        //Check Ratings
        if (System.currentTimeMillis() > sharedPreferencesMaster.getLong(
                "sp_master_show_rate_app", 0)) {
            // The due time in sp_master_show_rate_app is in epoch milliseconds; with nothing
            // stored the default 0 is always in the past, so the prompt opens on the first visit,
            // and each dialog button moves the due time forward.
            startAlertRateApp();
        }

        //UCrop result
        ActivityResultLauncher<Intent> uCropOutputMasterPhoto = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    // Crop result handler. Registration happens in onCreateView, which precedes
                    // onStart as the Activity Result API requires. Only a missing result or a
                    // missing data intent is filtered here; the result code is not checked before
                    // UCrop.getOutput reads the cropped URI from the intent and hands it to
                    // uploadMasterPhoto.
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result != null && result.getData() != null) {
                            Uri uri = UCrop.getOutput(result.getData());
                            uploadMasterPhoto(uri);
                        }
                    }
                }
        );
        //IntentGetContent
        ActivityResultLauncher<String> pickPhoto = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    // Content picker result: a null URI means nothing was picked. Otherwise
                    // Utils.startUCrop wraps the image into a crop intent that is launched through
                    // the launcher above, whose result reaches uploadMasterPhoto.
                    @Override
                    public void onActivityResult(Uri result) {
                        if (result != null) {
                            // The try covers both building the crop intent and launching it; any
                            // exception from either shows the crop-error toast and nothing is
                            // uploaded.
                            try {
                                uCropOutputMasterPhoto.launch(Utils.startUCrop(context,
                                        result, 100, 1, 1, 960, 960));
                            } catch (Exception e) {
                                Toast.makeText(context, context.getString(R.string.toast_ucrop_error),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );
        //Change master photo
        imageFilterViewPhoto.setOnClickListener(new View.OnClickListener() {
            // Photo tap: ignored while loading; when signed out it opens the auth chooser; with a
            // known thumbnail it opens the edit-photo dialog destination, otherwise it starts the
            // content picker, which leads through cropping to uploadMasterPhoto.
            @Override
            public void onClick(View view) {
                // Debounce with the monotonic elapsedRealtime clock, so wall-clock changes do not
                // affect it. Example with a window of W ms: an accepted tap at 10,000 ms stores
                // 10,000; a tap at 10,000 + W − 1 returns here, and a tap at 10,000 + W passes and
                // stores its own time.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (!loading) {
                    if (auth) {
                        if (thumbnailPath.length() > 0) {
                            try {
                                // Navigating only while the current destination is still this
                                // fragment keeps a second tap or a late runnable from firing the
                                // action from another destination, where the action id would not
                                // resolve. requireNonNull turns a missing current destination into
                                // the NullPointerException caught below.
                                if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                        .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                    Navigation.findNavController(SettingsFragment.this.view)
                                            .navigate(R.id.action_settingsFragment_to_editMasterPhotoDialogFragment);
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                // A NullPointerException during navigation is logged under the tag
                                // FS and ProcessPhoenix restarts the app process, which discards
                                // the current navigation state.
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        } else {
                            // Opens the system content picker limited to the image MIME types.
                            pickPhoto.launch("image/*");
                        }
                    } else {
                        // Signed-out users get the sign-in method chooser instead of the photo
                        // actions.
                        startAlertAuthType();
                    }
                }
            }
        });
        //Go to Account
        textViewAccountName.setOnClickListener(new View.OnClickListener() {
            // Account-name tap, gated on loading and auth like the photo tap, opens the account
            // destination; the whole account row repeats the same logic below.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (!loading) {
                    if (auth) {
                        // The animation preference defaults to true when it was never written.
                        // When on, navigation runs with enter, exit and pop animations after
                        // Utils.FRAGMENT_NAVIGATION_DELAY; when off, it runs at once with empty
                        // NavOptions.
                        if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                            // new Handler() binds to the calling thread's looper, which for click
                            // callbacks is the main thread, so the delayed runnable also runs on
                            // the main thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The delayed runnable can fire after the view is destroyed;
                                    // getView() then returns null and navigation is skipped,
                                    // whereas the view field would still point at the old root.
                                    if (getView() == null) return;
                                    try {
                                        if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                                .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                            // Enter and exit animations play on this navigation;
                                            // the pop animations play when coming back here with
                                            // back.
                                            Navigation.findNavController(SettingsFragment.this.view).navigate(
                                                    SettingsFragmentDirections.actionSettingsFragmentToAccountFragment(),
                                                    new NavOptions.Builder()
                                                            .setEnterAnim(R.anim.enter_anim)
                                                            .setExitAnim(R.anim.exit_anim)
                                                            .setPopEnterAnim(R.anim.popup_enter_anim)
                                                            .setPopExitAnim(R.anim.popup_exit_anim)
                                                            .build()
                                            );
                                        }
                                    } catch (NullPointerException e) {
                                        Log.d("FS", "Navigation error: " + e.getMessage());
                                        ProcessPhoenix.triggerRebirth(context);
                                    }
                                }
                            }, Utils.FRAGMENT_NAVIGATION_DELAY);
                        } else {
                            try {
                                if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                        .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                    // Empty NavOptions navigate without custom animations.
                                    Navigation.findNavController(SettingsFragment.this.view).navigate(
                                            SettingsFragmentDirections.actionSettingsFragmentToAccountFragment(),
                                            new NavOptions.Builder().build()
                                    );
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    } else {
                        startAlertAuthType();
                    }
                }
            }
        });
        // The whole account row repeats the account-name handler, so taps outside the name behave
        // the same way.
        relativeLayoutAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (!loading) {
                    if (auth) {
                        if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getView() == null) return;
                                    try {
                                        if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                                .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                            Navigation.findNavController(SettingsFragment.this.view).navigate(
                                                    SettingsFragmentDirections.actionSettingsFragmentToAccountFragment(),
                                                    new NavOptions.Builder()
                                                            .setEnterAnim(R.anim.enter_anim)
                                                            .setExitAnim(R.anim.exit_anim)
                                                            .setPopEnterAnim(R.anim.popup_enter_anim)
                                                            .setPopExitAnim(R.anim.popup_exit_anim)
                                                            .build()
                                            );
                                        }
                                    } catch (NullPointerException e) {
                                        Log.d("FS", "Navigation error: " + e.getMessage());
                                        ProcessPhoenix.triggerRebirth(context);
                                    }
                                }
                            }, Utils.FRAGMENT_NAVIGATION_DELAY);
                        } else {
                            try {
                                if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                        .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                    Navigation.findNavController(SettingsFragment.this.view).navigate(
                                            SettingsFragmentDirections.actionSettingsFragmentToAccountFragment(),
                                            new NavOptions.Builder().build()
                                    );
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    } else {
                        startAlertAuthType();
                    }
                }
            }
        });
        //Go to Subscriptions
        relativeLayoutSubscriptions.setOnClickListener(new View.OnClickListener() {
            // Subscriptions tap: gated on the master model's loading flag rather than on auth,
            // showing a profile-loading toast while it loads; otherwise it navigates with the same
            // animated or immediate pattern as the other rows.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isLoading()) {
                    // The tap is not queued; once loading ends the user has to tap again.
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) return;
                                try {
                                    if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                            .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                        Navigation.findNavController(SettingsFragment.this.view).navigate(
                                                SettingsFragmentDirections.actionSettingsFragmentToSubscriptionsFragment(),
                                                new NavOptions.Builder()
                                                        .setEnterAnim(R.anim.enter_anim)
                                                        .setExitAnim(R.anim.exit_anim)
                                                        .setPopEnterAnim(R.anim.popup_enter_anim)
                                                        .setPopExitAnim(R.anim.popup_exit_anim)
                                                        .build()
                                        );
                                    }
                                } catch (NullPointerException e) {
                                    Log.d("FS", "Navigation error: " + e.getMessage());
                                    ProcessPhoenix.triggerRebirth(context);
                                }
                            }
                        }, Utils.FRAGMENT_NAVIGATION_DELAY);
                    } else {
                        try {
                            if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                    .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                Navigation.findNavController(SettingsFragment.this.view).navigate(
                                        SettingsFragmentDirections.actionSettingsFragmentToSubscriptionsFragment(),
                                        new NavOptions.Builder().build()
                                );
                            }
                        } catch (NullPointerException e) {
                            Log.d("FS", "Navigation error: " + e.getMessage());
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    }
                }
            }
        });
        //Go to Database
        relativeLayoutDatabase.setOnClickListener(new View.OnClickListener() {
            // Database tap, with the same master-loading gate and navigation pattern as
            // subscriptions, going to the database destination.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isLoading()) {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) return;
                                try {
                                    if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                            .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                        Navigation.findNavController(SettingsFragment.this.view).navigate(
                                                SettingsFragmentDirections.actionSettingsFragmentToDatabaseFragment(),
                                                new NavOptions.Builder()
                                                        .setEnterAnim(R.anim.enter_anim)
                                                        .setExitAnim(R.anim.exit_anim)
                                                        .setPopEnterAnim(R.anim.popup_enter_anim)
                                                        .setPopExitAnim(R.anim.popup_exit_anim)
                                                        .build()
                                        );
                                    }
                                } catch (NullPointerException e) {
                                    Log.d("FS", "Navigation error: " + e.getMessage());
                                    ProcessPhoenix.triggerRebirth(context);
                                }
                            }
                        }, Utils.FRAGMENT_NAVIGATION_DELAY);
                    } else {
                        try {
                            if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                    .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                Navigation.findNavController(SettingsFragment.this.view).navigate(
                                        SettingsFragmentDirections.actionSettingsFragmentToDatabaseFragment(),
                                        new NavOptions.Builder().build()
                                );
                            }
                        } catch (NullPointerException e) {
                            Log.d("FS", "Navigation error: " + e.getMessage());
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    }
                }
            }
        });
        //Go to Storage
        relativeLayoutStorage.setOnClickListener(new View.OnClickListener() {
            // Storage tap, with the same master-loading gate, going to the StorageNotePhoto
            // destination.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isLoading()) {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) return;
                                try {
                                    if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                            .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                        Navigation.findNavController(SettingsFragment.this.view).navigate(
                                                SettingsFragmentDirections.actionSettingsFragmentToStorageNotePhotoFragment(),
                                                new NavOptions.Builder()
                                                        .setEnterAnim(R.anim.enter_anim)
                                                        .setExitAnim(R.anim.exit_anim)
                                                        .setPopEnterAnim(R.anim.popup_enter_anim)
                                                        .setPopExitAnim(R.anim.popup_exit_anim)
                                                        .build()
                                        );
                                    }
                                } catch (NullPointerException e) {
                                    Log.d("FS", "Navigation error: " + e.getMessage());
                                    ProcessPhoenix.triggerRebirth(context);
                                }
                            }
                        }, Utils.FRAGMENT_NAVIGATION_DELAY);
                    } else {
                        try {
                            if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                    .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                Navigation.findNavController(SettingsFragment.this.view).navigate(
                                        SettingsFragmentDirections.actionSettingsFragmentToStorageNotePhotoFragment(),
                                        new NavOptions.Builder().build()
                                );
                            }
                        } catch (NullPointerException e) {
                            Log.d("FS", "Navigation error: " + e.getMessage());
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    }
                }
            }
        });
        //Go to Schedule Preferences
        relativeLayoutScheduleSettings.setOnClickListener(new View.OnClickListener() {
            // Schedule-preferences tap has neither a loading nor an auth gate and does not read
            // mMasterModel, so it works before the first SharedUser update.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) return;
                            try {
                                if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                        .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                    Navigation.findNavController(SettingsFragment.this.view).navigate(
                                            SettingsFragmentDirections.actionSettingsFragmentToSchedulePreferencesFragment(),
                                            new NavOptions.Builder()
                                                    .setEnterAnim(R.anim.enter_anim)
                                                    .setExitAnim(R.anim.exit_anim)
                                                    .setPopEnterAnim(R.anim.popup_enter_anim)
                                                    .setPopExitAnim(R.anim.popup_exit_anim)
                                                    .build()
                                    );
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                .getCurrentDestination()).getId() == R.id.settingsFragment) {
                            Navigation.findNavController(SettingsFragment.this.view).navigate(
                                    SettingsFragmentDirections.actionSettingsFragmentToSchedulePreferencesFragment(),
                                    new NavOptions.Builder().build()
                            );
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });
        //Go to Saloon
        relativeLayoutSaloon.setOnClickListener(new View.OnClickListener() {
            // Saloon tap, with the same master-loading gate as the other account-dependent rows.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isLoading()) {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) return;
                                try {
                                    // Here the NavController is looked up from the clicked row
                                    // view instead of the root field; Navigation.findNavController
                                    // walks up the view's parents, so both lookups reach the same
                                    // controller while the row is attached.
                                    if (Objects.requireNonNull(Navigation.findNavController(view)
                                            .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                        Navigation.findNavController(view).navigate(
                                                SettingsFragmentDirections.actionSettingsFragmentToSaloonFragment(),
                                                new NavOptions.Builder()
                                                        .setEnterAnim(R.anim.enter_anim)
                                                        .setExitAnim(R.anim.exit_anim)
                                                        .setPopEnterAnim(R.anim.popup_enter_anim)
                                                        .setPopExitAnim(R.anim.popup_exit_anim)
                                                        .build()
                                        );
                                    }
                                } catch (NullPointerException e) {
                                    Log.d("FS", "Navigation error: " + e.getMessage());
                                    ProcessPhoenix.triggerRebirth(context);
                                }
                            }
                        }, Utils.FRAGMENT_NAVIGATION_DELAY);
                    } else {
                        try {
                            if (Objects.requireNonNull(Navigation.findNavController(view)
                                    .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                Navigation.findNavController(view).navigate(
                                        SettingsFragmentDirections.actionSettingsFragmentToSaloonFragment(),
                                        new NavOptions.Builder().build()
                                );
                            }
                        } catch (NullPointerException e) {
                            Log.d("FS", "Navigation error: " + e.getMessage());
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    }
                }
            }
        });
        //Go to Online Notes
        relativeLayoutOnlineAppointments.setOnClickListener(new View.OnClickListener() {
            // Online-appointments tap, gated on the master model's loading flag, going to the
            // OnlineNotes destination.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isLoading()) {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) return;
                                try {
                                    if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                            .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                        Navigation.findNavController(SettingsFragment.this.view).navigate(
                                                SettingsFragmentDirections.actionSettingsFragmentToOnlineNotesFragment(),
                                                new NavOptions.Builder()
                                                        .setEnterAnim(R.anim.enter_anim)
                                                        .setExitAnim(R.anim.exit_anim)
                                                        .setPopEnterAnim(R.anim.popup_enter_anim)
                                                        .setPopExitAnim(R.anim.popup_exit_anim)
                                                        .build()
                                        );
                                    }
                                } catch (NullPointerException e) {
                                    Log.d("FS", "Navigation error: " + e.getMessage());
                                    ProcessPhoenix.triggerRebirth(context);
                                }
                            }
                        }, Utils.FRAGMENT_NAVIGATION_DELAY);
                    } else {
                        try {
                            if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                    .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                Navigation.findNavController(SettingsFragment.this.view).navigate(
                                        SettingsFragmentDirections.actionSettingsFragmentToOnlineNotesFragment(),
                                        new NavOptions.Builder().build()
                                );
                            }
                        } catch (NullPointerException e) {
                            Log.d("FS", "Navigation error: " + e.getMessage());
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    }
                }
            }
        });
        //Go to Reminders
        relativeLayoutReminders.setOnClickListener(new View.OnClickListener() {
            // Reminders tap, gated on the master model's loading flag, going to the reminders
            // destination.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isLoading()) {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) return;
                                try {
                                    if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                            .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                        Navigation.findNavController(SettingsFragment.this.view).navigate(
                                                SettingsFragmentDirections.actionSettingsFragmentToRemindersFragment(),
                                                new NavOptions.Builder()
                                                        .setEnterAnim(R.anim.enter_anim)
                                                        .setExitAnim(R.anim.exit_anim)
                                                        .setPopEnterAnim(R.anim.popup_enter_anim)
                                                        .setPopExitAnim(R.anim.popup_exit_anim)
                                                        .build()
                                        );
                                    }
                                } catch (NullPointerException e) {
                                    Log.d("FS", "Navigation error: " + e.getMessage());
                                    ProcessPhoenix.triggerRebirth(context);
                                }
                            }
                        }, Utils.FRAGMENT_NAVIGATION_DELAY);
                    } else {
                        try {
                            if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                    .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                Navigation.findNavController(SettingsFragment.this.view).navigate(
                                        SettingsFragmentDirections.actionSettingsFragmentToRemindersFragment(),
                                        new NavOptions.Builder().build()
                                );
                            }
                        } catch (NullPointerException e) {
                            Log.d("FS", "Navigation error: " + e.getMessage());
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    }
                }
            }
        });
        //Go to Services
        relativeLayoutServices.setOnClickListener(new View.OnClickListener() {
            // Services tap, gated on the master model's loading flag, going to the services
            // destination.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isLoading()) {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) return;
                                try {
                                    if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                            .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                        Navigation.findNavController(SettingsFragment.this.view).navigate(
                                                SettingsFragmentDirections.actionSettingsFragmentToServicesFragment(),
                                                new NavOptions.Builder()
                                                        .setEnterAnim(R.anim.enter_anim)
                                                        .setExitAnim(R.anim.exit_anim)
                                                        .setPopEnterAnim(R.anim.popup_enter_anim)
                                                        .setPopExitAnim(R.anim.popup_exit_anim)
                                                        .build()
                                        );
                                    }
                                } catch (NullPointerException e) {
                                    Log.d("FS", "Navigation error: " + e.getMessage());
                                    ProcessPhoenix.triggerRebirth(context);
                                }
                            }
                        }, Utils.FRAGMENT_NAVIGATION_DELAY);
                    } else {
                        try {
                            if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                    .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                Navigation.findNavController(SettingsFragment.this.view).navigate(
                                        SettingsFragmentDirections.actionSettingsFragmentToServicesFragment(),
                                        new NavOptions.Builder().build()
                                );
                            }
                        } catch (NullPointerException e) {
                            Log.d("FS", "Navigation error: " + e.getMessage());
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    }
                }
            }
        });
        //Go to Finance
        relativeLayoutFinance.setOnClickListener(new View.OnClickListener() {
            // Finance tap, gated on the master model's loading flag, going to the finance
            // preferences destination.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isLoading()) {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) return;
                                try {
                                    if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                            .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                        Navigation.findNavController(SettingsFragment.this.view).navigate(
                                                SettingsFragmentDirections.actionSettingsFragmentToFinancePreferencesFragment(),
                                                new NavOptions.Builder()
                                                        .setEnterAnim(R.anim.enter_anim)
                                                        .setExitAnim(R.anim.exit_anim)
                                                        .setPopEnterAnim(R.anim.popup_enter_anim)
                                                        .setPopExitAnim(R.anim.popup_exit_anim)
                                                        .build()
                                        );
                                    }
                                } catch (NullPointerException e) {
                                    Log.d("FS", "Navigation error: " + e.getMessage());
                                    ProcessPhoenix.triggerRebirth(context);
                                }
                            }
                        }, Utils.FRAGMENT_NAVIGATION_DELAY);
                    } else {
                        try {
                            if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                    .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                Navigation.findNavController(SettingsFragment.this.view).navigate(
                                        SettingsFragmentDirections.actionSettingsFragmentToFinancePreferencesFragment(),
                                        new NavOptions.Builder().build()
                                );
                            }
                        } catch (NullPointerException e) {
                            Log.d("FS", "Navigation error: " + e.getMessage());
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    }
                }
            }
        });
        //Go to App Preferences
        relativeLayoutAppPreferences.setOnClickListener(new View.OnClickListener() {
            // App-preferences tap has no loading or auth gate, like schedule preferences.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) return;
                            try {
                                if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                        .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                    Navigation.findNavController(SettingsFragment.this.view).navigate(
                                            SettingsFragmentDirections.actionSettingsFragmentToAppPreferencesFragment(),
                                            new NavOptions.Builder()
                                                    .setEnterAnim(R.anim.enter_anim)
                                                    .setExitAnim(R.anim.exit_anim)
                                                    .setPopEnterAnim(R.anim.popup_enter_anim)
                                                    .setPopExitAnim(R.anim.popup_exit_anim)
                                                    .build()
                                    );
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                .getCurrentDestination()).getId() == R.id.settingsFragment) {
                            Navigation.findNavController(SettingsFragment.this.view).navigate(
                                    SettingsFragmentDirections.actionSettingsFragmentToAppPreferencesFragment(),
                                    new NavOptions.Builder().build()
                            );
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });
        //Go to Referral
        relativeLayoutReferral.setOnClickListener(new View.OnClickListener() {
            // Referral tap, gated on the master model's loading flag, going to the referral
            // destination.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel.isLoading()) {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) return;
                                try {
                                    if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                            .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                        Navigation.findNavController(SettingsFragment.this.view).navigate(
                                                SettingsFragmentDirections.actionSettingsFragmentToReferralFragment(),
                                                new NavOptions.Builder()
                                                        .setEnterAnim(R.anim.enter_anim)
                                                        .setExitAnim(R.anim.exit_anim)
                                                        .setPopEnterAnim(R.anim.popup_enter_anim)
                                                        .setPopExitAnim(R.anim.popup_exit_anim)
                                                        .build()
                                        );
                                    }
                                } catch (NullPointerException e) {
                                    Log.d("FS", "Navigation error: " + e.getMessage());
                                    ProcessPhoenix.triggerRebirth(context);
                                }
                            }
                        }, Utils.FRAGMENT_NAVIGATION_DELAY);
                    } else {
                        try {
                            if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                    .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                Navigation.findNavController(SettingsFragment.this.view).navigate(
                                        SettingsFragmentDirections.actionSettingsFragmentToReferralFragment(),
                                        new NavOptions.Builder().build()
                                );
                            }
                        } catch (NullPointerException e) {
                            Log.d("FS", "Navigation error: " + e.getMessage());
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    }
                }
            }
        });
        //Go to Chat Support
        relativeLayoutChatSupport.setOnClickListener(new View.OnClickListener() {
            // Chat support opens an external page with an ACTION_VIEW intent; any exception, such
            // as no app able to handle the link, is swallowed and nothing is shown.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://support-chat.example/join"));
                    context.startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
        //Go to Mail Support
        relativeLayoutMailSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                try {
                    // The ACTION_SENDTO mailto: selector makes the system resolve only
                    // email-capable apps, while the ACTION_SEND intent carries the recipient, read
                    // from the mail_support_description string, in EXTRA_EMAIL.
                    Intent intentTo = new Intent(Intent.ACTION_SENDTO);
                    intentTo.setData(Uri.parse("mailto:"));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                            context.getString(R.string.mail_support_description)});
                    intent.setSelector(intentTo);
                    // Shown through a chooser titled with the send_email string; exceptions are
                    // ignored as for chat support.
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)));
                } catch (Exception ignored) {
                }
            }
        });
        //Go to Privacy Policy
        relativeLayoutPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            // Privacy policy opens an external page the same way as chat support, swallowing any
            // exception.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://privacy.example/policy"));
                    context.startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
        // The returned view is the same root kept in the view field.
        return view;
    }

    /**
     * Paints the header from the last-user-model cache before live data arrives. Photo background
     * code 1 means not logged and 2 logged in; any other value leaves the inflated background.
     * Subscription code 0 shows the loading style with empty text, 1 the free style with the
     * not-active label, 2 the subscribed style with the cached type's label and expiry line.
     */
    private void fastRestoreAccountData() {

        // Set Last Account Data from Share's Preferences
        textViewAccountName.setText(sharedPreferencesLastUserModel.getString(
                "sp_last_user_model_name", ""));
        if (sharedPreferencesLastUserModel.getInt(
                "sp_last_user_model_photo_background", 0) == 1) {
            constraintLayoutSettingsMasterPhoto.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.background_settings_master_photo_not_logged));
        } else if (sharedPreferencesLastUserModel.getInt(
                "sp_last_user_model_photo_background", 0) == 2) {
            constraintLayoutSettingsMasterPhoto.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.background_settings_master_photo_logged_in));
        }
        // An empty cache reads as 0 and therefore shows the loading subscription style with no
        // text.
        if (sharedPreferencesLastUserModel.getInt(
                "sp_last_user_model_subscription_background", 0) == 0) {
            textViewSubscriptionType.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.background_text_view_account_type_loading));
            textViewSubscriptionType.setText("");
        } else if (sharedPreferencesLastUserModel.getInt(
                "sp_last_user_model_subscription_background", 0) == 1) {
            textViewSubscriptionType.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.background_text_view_account_type_free));
            textViewSubscriptionType.setText(context.getString(R.string.subscription_not_active));
        } else if (sharedPreferencesLastUserModel.getInt(
                "sp_last_user_model_subscription_background", 0) == 2) {
            textViewSubscriptionType.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.background_text_view_account_type_subscribed));
            // Utils.getSubscriptionType maps the cached integer to its label; setUserData stores
            // this integer only together with background code 2.
            textViewSubscriptionType.setText(Utils.getSubscriptionType(sharedPreferencesLastUserModel.
                    getInt("sp_last_user_model_subscription_type", 0), context));
            // The expiry line is restored only for code 2, matching setUserData, which writes it
            // only for active subscriptions.
            textViewSubscriptionExpired.setText(sharedPreferencesLastUserModel.getString(
                    "sp_last_user_model_subscription_expired", ""));
        }
    }

    /**
     * Draws a master model into the header and updates the cache read by fastRestoreAccountData. A
     * loading model resets cache and UI to the empty, not-logged, loading state and sets loading
     * back to true. A loaded model sets both state icons, caches the name, clears loading, then
     * fills name, photo and subscription either after a slide-in on the first call or at once on
     * later calls.
     */
    private void setUserData(MasterModel masterModel) {
        if (masterModel.isLoading()) {
            // Resetting the cache here means a restart during loading repaints the loading state.
            // Each value is a separate edit().apply(), which writes asynchronously and reports no
            // failure.
            sharedPreferencesLastUserModel.edit().putString("sp_last_user_model_name", "").apply();
            sharedPreferencesLastUserModel.edit().putInt("sp_last_user_model_photo_background", 1).apply();
            sharedPreferencesLastUserModel.edit().putInt("sp_last_user_model_subscription_background", 0).apply();
            sharedPreferencesLastUserModel.edit().putInt("sp_last_user_model_subscription_type", 0).apply();
            sharedPreferencesLastUserModel.edit().putString("sp_last_user_model_subscription_expired", "").apply();

            // loading set to true again blocks the photo and account-name taps until a loaded
            // model arrives.
            loading = true;
            relativeLayoutAccount.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            textViewAccountName.setText("");
            textViewSubscriptionType.setText("");
            textViewSubscriptionType.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.background_text_view_account_type_loading));
            textViewSubscriptionExpired.setText("");
            constraintLayoutSettingsMasterPhoto.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.background_settings_master_photo_not_logged));
        } else {
            // Account state: the warning icon only when both fields are non-null, the phone number
            // is non-empty and the email is empty. Every other case shows the arrow, including a
            // null number or email. Example: a number with digits and an empty email gives the
            // warning; both empty gives the arrow.
            if (masterModel.getNumber() != null && masterModel.getEmail() != null) {
                if (masterModel.getNumber().length() > 0 && masterModel.getEmail().length() == 0) {
                    imageFilterViewAccountState.setImageDrawable(ContextCompat.getDrawable(
                            context, R.drawable.baseline_warning_24));
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)
                            imageFilterViewAccountState.getLayoutParams();
                    // Warning icons are 22dp and arrows 15dp; Utils.dpToPx converts for the screen
                    // density, and setLayoutParams is needed so the new size is laid out.
                    relativeLayoutParams.width = Utils.dpToPx(22, context);
                    relativeLayoutParams.height = Utils.dpToPx(22, context);
                    imageFilterViewAccountState.setLayoutParams(relativeLayoutParams);
                } else {
                    imageFilterViewAccountState.setImageDrawable(ContextCompat.getDrawable(
                            context, R.drawable.baseline_arrow_forward_ios_24));
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)
                            imageFilterViewAccountState.getLayoutParams();
                    relativeLayoutParams.width = Utils.dpToPx(15, context);
                    relativeLayoutParams.height = Utils.dpToPx(15, context);
                    imageFilterViewAccountState.setLayoutParams(relativeLayoutParams);
                }
            } else {
                imageFilterViewAccountState.setImageDrawable(ContextCompat.getDrawable(
                        context, R.drawable.baseline_arrow_forward_ios_24));
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)
                        imageFilterViewAccountState.getLayoutParams();
                relativeLayoutParams.width = Utils.dpToPx(15, context);
                relativeLayoutParams.height = Utils.dpToPx(15, context);
                imageFilterViewAccountState.setLayoutParams(relativeLayoutParams);
            }
            // Database state: the arrow when the database is migrated or, failing that, when
            // autosave is on; the warning only when both flags are false.
            if (masterModel.isDbMigrated()) {
                imageFilterViewDatabaseState.setImageDrawable(ContextCompat.getDrawable(
                        context, R.drawable.baseline_arrow_forward_ios_24));
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)
                        imageFilterViewDatabaseState.getLayoutParams();
                relativeLayoutParams.width = Utils.dpToPx(15, context);
                relativeLayoutParams.height = Utils.dpToPx(15, context);
                imageFilterViewDatabaseState.setLayoutParams(relativeLayoutParams);
            } else if (masterModel.isDbAutosave()) {
                imageFilterViewDatabaseState.setImageDrawable(ContextCompat.getDrawable(
                        context, R.drawable.baseline_arrow_forward_ios_24));
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)
                        imageFilterViewDatabaseState.getLayoutParams();
                relativeLayoutParams.width = Utils.dpToPx(15, context);
                relativeLayoutParams.height = Utils.dpToPx(15, context);
                imageFilterViewDatabaseState.setLayoutParams(relativeLayoutParams);
            } else {
                imageFilterViewDatabaseState.setImageDrawable(ContextCompat.getDrawable(
                        context, R.drawable.baseline_warning_24));
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)
                        imageFilterViewDatabaseState.getLayoutParams();
                relativeLayoutParams.width = Utils.dpToPx(22, context);
                relativeLayoutParams.height = Utils.dpToPx(22, context);
                imageFilterViewDatabaseState.setLayoutParams(relativeLayoutParams);
            }
            // Cached now so the next fastRestoreAccountData shows the name before live data
            // arrives.
            sharedPreferencesLastUserModel.edit().putString("sp_last_user_model_name",
                    masterModel.getName()).apply();
            // From here on the photo and account-name taps are enabled.
            loading = false;
            progressBar.setVisibility(View.INVISIBLE);
            // First render: auth and the thumbnail are applied at once, while texts, backgrounds
            // and the remaining cache values are set only when the slide-in animation ends.
            if (firstCallSetUserData) {
                if (masterModel.isAuth()) {
                    auth = true;
                    String thumbnailToken = masterModel.getThumbnailToken();
                    // getThumbnailToken must return non-null here; an empty token leaves the photo
                    // view and thumbnailPath as they were.
                    if (thumbnailToken.length() > 0) {
                        // Load Master Photo if thumbnailToken is notEmpty
                        thumbnailPath = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/master-thumbnail%2F"
                                + masterModel.getId() + "?alt=media&token=" + thumbnailToken;
                        // The URL is the storage download link for master-thumbnail/<master id>,
                        // with the slash encoded as %2F, followed by the stored token; Picasso
                        // loads it asynchronously into the photo view.
                        Picasso.get().load(thumbnailPath).into(imageFilterViewPhoto);
                    }
                }
                //Set visible relativeLayout
                relativeLayoutAccount.setVisibility(View.VISIBLE);
                //Slide Animation relativeLayout
                relativeLayoutAccount.setTranslationX(linearLayoutCompatSetting.getWidth());
                // The row starts shifted right by the list's width and moves back by the same
                // amount over 400 ms with an accelerate-decelerate curve, ending at translation 0.
                // Example: a list 1080 pixels wide starts the row at x + 1080 and ends it at x. If
                // the list is not laid out yet its width is 0 and the row appears without sliding.
                relativeLayoutAccount.animate().translationXBy(-linearLayoutCompatSetting.getWidth()).
                        setDuration(400).setInterpolator(new AccelerateDecelerateInterpolator()).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Runs after the animation, using the masterModel argument
                                // captured at the call rather than the latest mMasterModel.
                                if (masterModel.isAuth()) {
                                    textViewAccountName.setText(masterModel.getName());
                                    constraintLayoutSettingsMasterPhoto.setBackground(ContextCompat.getDrawable(context,
                                            R.drawable.background_settings_master_photo_logged_in));
                                    sharedPreferencesLastUserModel.edit().putInt(
                                            "sp_last_user_model_photo_background", 2).apply();
                                } else {
                                    // auth is set to false here for a signed-out master; the
                                    // signed-in case already set it to true before the animation
                                    // started.
                                    auth = false;
                                    textViewAccountName.setText(context.getString(R.string.auth_please));
                                    constraintLayoutSettingsMasterPhoto.setBackground(ContextCompat.getDrawable(context,
                                            R.drawable.background_settings_master_photo_not_logged));
                                    sharedPreferencesLastUserModel.edit().putInt(
                                            "sp_last_user_model_photo_background", 1).apply();
                                }
                                // Active subscription: the label for getSubsType, the subscribed
                                // background, and cache code 2 together with the type. The expiry
                                // line is filled only for a non-Google subscription with a
                                // positive expiry.
                                if (masterModel.isSubsActive()) {
                                    textViewSubscriptionType.setText(
                                            Utils.getSubscriptionType(masterModel.getSubsType(), context));
                                    textViewSubscriptionType.setBackground(ContextCompat.getDrawable(context,
                                            R.drawable.background_text_view_account_type_subscribed));
                                    sharedPreferencesLastUserModel.edit().putInt(
                                            "sp_last_user_model_subscription_background", 2).apply();
                                    sharedPreferencesLastUserModel.edit().putInt(
                                            "sp_last_user_model_subscription_type",
                                            masterModel.getSubsType()).apply();
                                    // This check reads mMasterModel, which is the same object as
                                    // the argument when the observer calls setUserData but may
                                    // have been replaced by a newer model by the time the
                                    // animation ends.
                                    if (!mMasterModel.isGoogle()) {
                                        if (masterModel.getExpired() > 0) {
                                            // getExpired is treated as epoch milliseconds and
                                            // formatted as day, abbreviated month and four-digit
                                            // year in the default locale, after the until string
                                            // and a space; the same text is cached for
                                            // fastRestoreAccountData.
                                            Date date = new Date(masterModel.getExpired());
                                            Calendar.getInstance().setTime(date);
                                            Locale locale = Locale.getDefault();
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", locale);
                                            String expired = context.getString(R.string.until)
                                                    + " " + dateFormat.format(date);
                                            textViewSubscriptionExpired.setText(expired);
                                            sharedPreferencesLastUserModel.edit().putString(
                                                    "sp_last_user_model_subscription_expired",
                                                    expired).apply();
                                        } else {
                                            // A zero or negative expiry shows and caches an empty
                                            // line.
                                            textViewSubscriptionExpired.setText("");
                                            sharedPreferencesLastUserModel.edit().putString(
                                                    "sp_last_user_model_subscription_expired",
                                                    "").apply();
                                        }
                                    } else {
                                        textViewSubscriptionExpired.setText("");
                                        sharedPreferencesLastUserModel.edit().putString(
                                                "sp_last_user_model_subscription_expired",
                                                "").apply();
                                    }
                                } else {
                                    // Inactive subscription: the not-active label, the free
                                    // background and cache code 1. fastRestoreAccountData does not
                                    // read the cached expiry for code 1, so only the on-screen
                                    // line is cleared.
                                    textViewSubscriptionType.setText(R.string.subscription_not_active);
                                    textViewSubscriptionType.setBackground(ContextCompat.getDrawable(
                                            context, R.drawable.background_text_view_account_type_free));
                                    sharedPreferencesLastUserModel.edit().putInt(
                                            "sp_last_user_model_subscription_background", 1).apply();
                                    textViewSubscriptionExpired.setText("");
                                }
                            }
                        });
                // Cleared at once, before the animation ends, so any model arriving during the
                // animation takes the immediate path below.
                firstCallSetUserData = false;
            } else {
                // Later renders apply everything at once. Unlike the first render, when the token
                // is empty they reset the photo to the default account icon and empty
                // thumbnailPath, so the next photo tap opens the picker.
                if (masterModel.isAuth()) {
                    auth = true;
                    textViewAccountName.setText(masterModel.getName());
                    constraintLayoutSettingsMasterPhoto.setBackground(ContextCompat.getDrawable(context,
                            R.drawable.background_settings_master_photo_logged_in));
                    sharedPreferencesLastUserModel.edit().putInt("sp_last_user_model_photo_background", 2).apply();
                    String thumbnailToken = masterModel.getThumbnailToken();
                    if (thumbnailToken.length() > 0) {
                        // Load Master Photo if thumbnailToken is notEmpty
                        thumbnailPath = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/master-thumbnail%2F"
                                + masterModel.getId() + "?alt=media&token=" + thumbnailToken;
                        // Runs on every later render, including the one triggered when
                        // uploadMasterPhoto republishes the model with new tokens, which loads the
                        // newly uploaded thumbnail.
                        Picasso.get().load(thumbnailPath).into(imageFilterViewPhoto);
                    } else {
                        thumbnailPath = "";
                        imageFilterViewPhoto.setImageDrawable(ContextCompat.getDrawable(context,
                                R.drawable.baseline_account_circle_24));
                    }

                } else {
                    // Signed out: prompt text, not-logged background and cache code 1; the photo
                    // view and thumbnailPath are left as they were.
                    auth = false;
                    textViewAccountName.setText(context.getString(R.string.auth_please));
                    constraintLayoutSettingsMasterPhoto.setBackground(ContextCompat.getDrawable(context,
                            R.drawable.background_settings_master_photo_not_logged));
                    sharedPreferencesLastUserModel.edit().putInt(
                            "sp_last_user_model_photo_background", 1).apply();
                }
                // Same subscription drawing and caching as the first-render branch, applied
                // without waiting for an animation.
                if (masterModel.isSubsActive()) {
                    textViewSubscriptionType.setText(
                            Utils.getSubscriptionType(masterModel.getSubsType(), context));
                    textViewSubscriptionType.setBackground(ContextCompat.getDrawable(context,
                            R.drawable.background_text_view_account_type_subscribed));
                    sharedPreferencesLastUserModel.edit().putInt(
                            "sp_last_user_model_subscription_background", 2).apply();
                    sharedPreferencesLastUserModel.edit().putInt(
                            "sp_last_user_model_subscription_type", masterModel.getSubsType()).apply();
                    if (!mMasterModel.isGoogle()) {
                        if (masterModel.getExpired() > 0) {
                            Date date = new Date(masterModel.getExpired());
                            Calendar.getInstance().setTime(date);
                            Locale locale = Locale.getDefault();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", locale);
                            String expired = context.getString(R.string.until) + " " + dateFormat.format(date);
                            textViewSubscriptionExpired.setText(expired);
                            sharedPreferencesLastUserModel.edit().putString(
                                    "sp_last_user_model_subscription_expired", expired).apply();
                        } else {
                            textViewSubscriptionExpired.setText("");
                            sharedPreferencesLastUserModel.edit().putString(
                                    "sp_last_user_model_subscription_expired", "").apply();
                        }
                    } else {
                        textViewSubscriptionExpired.setText("");
                        sharedPreferencesLastUserModel.edit().putString(
                                "sp_last_user_model_subscription_expired", "").apply();
                    }
                } else {
                    textViewSubscriptionType.setText(R.string.subscription_not_active);
                    textViewSubscriptionType.setBackground(ContextCompat.getDrawable(context,
                            R.drawable.background_text_view_account_type_free));
                    sharedPreferencesLastUserModel.edit().putInt(
                            "sp_last_user_model_subscription_background", 1).apply();
                    textViewSubscriptionExpired.setText("");
                }
            }
        }
    }

    /**
     * Uploads a cropped image as a full photo and a thumbnail, then stores both download tokens.
     * The steps run in order: photo upload, its download URL, thumbnail upload, its download URL,
     * then one Firestore update; a failure at any step ends the chain with an upload-error toast.
     * Both byte arrays come from Utils up front; if either is null nothing is uploaded.
     */
    private void uploadMasterPhoto(Uri uri) {
        byte[] photoArray = Utils.getByteArrayMasterPhoto(context, uri, 70, 100000, 25000);
        byte[] thumbnailArray = Utils.getByteArrayMasterThumbnail(context, uri, 70, 200, 10000);
        if (photoArray != null && thumbnailArray != null) {
            // Both objects are named by the master document id, so a new upload writes over the
            // previous photo and thumbnail at the same paths.
            String photoFileName = mMasterModel.getId();
            StorageReference storageReferencePhotoPath = storageReference.child(
                    "master-photo/" + photoFileName);
            UploadTask photoUploadTask = storageReferencePhotoPath.putBytes(photoArray,
                    new StorageMetadata.Builder().setContentType("image/jpg").build());
            // The bar is shown for each upload step and hidden in each completion listener; the
            // Firestore write below runs without it.
            showProgressBar();
            photoUploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // A failed upload fails the chain, so the completion listener shows the
                    // error and does not continue with the thumbnail.
                    if (!task.isSuccessful()) {
                        if (task.getException() != null) {
                            Log.d("FS", "e: " + task.getException().toString());
                        }
                        throw Objects.requireNonNull(task.getException());
                    }
                    // On success the continuation swaps the upload task for a download-URL
                    // request, so the listener receives the URL rather than the upload snapshot.
                    return storageReferencePhotoPath.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    // Hidden before the success check so the bar is cleared on every outcome of
                    // the photo step.
                    hideProgressBar();
                    if (task.isSuccessful()) {
                        Uri firebaseUri = task.getResult();
                        // A null URL is treated like a failed step and shows the upload-error
                        // toast.
                        if (firebaseUri != null) {
                            String uriPhotoAll = firebaseUri.toString();
                            // The token is everything after the ?alt=media&token= marker, which
                            // the download URL is expected to contain. Example: a URL ending in
                            // ?alt=media&token=abc123 gives the substring ?alt=media&token=abc123,
                            // and removing the marker leaves abc123.
                            String photoTokenStr = uriPhotoAll.substring(uriPhotoAll.indexOf("?alt=media&token="));
                            String photoToken = photoTokenStr.replace("?alt=media&token=", "");
                            // The thumbnail goes under master-thumbnail with the same file name,
                            // which is the path setUserData turns into its download URL.
                            StorageReference storageReferenceThumbnailPath = storageReference.child(
                                    "master-thumbnail/" + photoFileName);
                            StorageMetadata metaData = new StorageMetadata.Builder().setContentType("image/jpg").build();
                            UploadTask thumbnailUploadTask = storageReferenceThumbnailPath.putBytes(thumbnailArray, metaData);
                            showProgressBar();
                            thumbnailUploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                @Override
                                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                    if (!task.isSuccessful()) {
                                        throw Objects.requireNonNull(task.getException());
                                    }
                                    return storageReferenceThumbnailPath.getDownloadUrl();
                                }
                            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                    hideProgressBar();
                                    if (task.isSuccessful()) {
                                        Uri firebaseUri = task.getResult();
                                        if (firebaseUri != null) {
                                            String uriThumbnailAll = firebaseUri.toString();
                                            String thumbnailTokenStr = uriThumbnailAll.substring(uriThumbnailAll.indexOf("?alt=media&token="));
                                            String thumbnailToken = thumbnailTokenStr.replace("?alt=media&token=", "");
                                            // Both tokens are written in one update of
                                            // masters/<master id>; update fails when that document
                                            // does not exist, which also ends in the upload-error
                                            // toast.
                                            firebaseFirestore.collection("masters").document(
                                                    mMasterModel.getId()).update("photoToken", photoToken,
                                                    "thumbnailToken", thumbnailToken).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful()) {
                                                        // Only after the write succeeds are the in-memory
                                                        // model, the shared view model and the master
                                                        // preferences updated. setUserModel notifies the
                                                        // SharedUser observer in onCreateView, which calls
                                                        // setUserData and reloads the thumbnail with the new
                                                        // token.
                                                        mMasterModel.setPhotoToken(photoToken);
                                                        mMasterModel.setThumbnailToken(thumbnailToken);

                                                        mUserModel.setMasterModel(mMasterModel);
                                                        sharedUser.setUserModel(mUserModel);

                                                        sharedPreferencesMaster.edit().putString("sp_master_photo_token", photoToken).apply();
                                                        sharedPreferencesMaster.edit().putString("sp_master_thumbnail_token", thumbnailToken).apply();
                                                    } else {
                                                        // Fragment.getString needs the fragment to be
                                                        // attached when this callback runs; the other
                                                        // branches use the same call.
                                                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.toast_upload_photo_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // Reached when either Utils conversion returned null; no storage request is made.
            Toast.makeText(context, getString(R.string.toast_open_photo_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the show with zero delay, so the bar becomes visible on a later pass of the main
     * looper rather than inside the current call, and a hideProgressBar that runs before that pass
     * can cancel it. Each call creates a new Handler and replaces the field.
     */
    private void showProgressBar() {
        handlerProgressBar = new Handler();
        handlerProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        }, 0);
    }

    /**
     * Hides the bar immediately and removes any show still pending on the most recent handler, so
     * that show cannot make the bar visible again after this hide.
     */
    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
        if (handlerProgressBar != null) {
            handlerProgressBar.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows the sign-in method chooser with four options: Google, email sign-up, email sign-in and
     * phone. The first three open a second dialog that collects input and then publish the request
     * through SharedAuth; the phone option navigates to a dialog destination instead. The observer
     * in onCreateView only reacts to the resulting flags.
     */
    private void startAlertAuthType() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // Inflated with a null parent because the dialog supplies the container, so layout
        // parameters on the layout's root element are not applied.
        View alertLayout = getLayoutInflater().inflate(R.layout.dialog_auth_type, null);

        LinearLayoutCompat linearLayoutCompatGoogleAuth = alertLayout.findViewById(R.id.
                linearLayoutCompatGoogleAuth);
        LinearLayoutCompat linearLayoutCompatEmailSignUp = alertLayout.findViewById(R.id.
                linearLayoutCompatEmailSignUp);
        LinearLayoutCompat linearLayoutCompatEmailSignIn = alertLayout.findViewById(R.id.
                linearLayoutCompatEmailSignIn);
        LinearLayoutCompat linearLayoutCompatPhoneAuth = alertLayout.findViewById(R.id.
                linearLayoutCompatPhoneAuth);

        dialog.setView(alertLayout);
        alertDialogAuthType = dialog.create();
        // A transparent window background leaves only the inflated layout's own background visible
        // around the content.
        Objects.requireNonNull(alertDialogAuthType.getWindow()).setBackgroundDrawableResource(
                android.R.color.transparent);
        alertDialogAuthType.show();

        linearLayoutCompatGoogleAuth.setOnClickListener(new View.OnClickListener() {
            // Google option: asks for an optional promo code, then requests Google sign-in through
            // SharedAuth.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Each tap builds a new promo-code dialog and overwrites alertDialogPromocode.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                View alertLayout = getLayoutInflater().inflate(R.layout.dialog_promocode, null);

                AppCompatEditText appCompatEditTextPromocode = alertLayout.findViewById(R.
                        id.appCompatEditTextPromocode);
                AppCompatButton appCompatButtonContinue = alertLayout.findViewById(R.
                        id.appCompatButtonContinue);

                dialog.setView(alertLayout);
                alertDialogPromocode = dialog.create();
                Objects.requireNonNull(alertDialogPromocode.getWindow()).setBackgroundDrawableResource(
                        android.R.color.transparent);
                alertDialogPromocode.show();

                appCompatButtonContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                        timeButtonClick = SystemClock.elapsedRealtime();
                        // A blank or whitespace-only entry keeps the previous promocode instead of
                        // clearing it. Example: entering " SPRING " stores "SPRING", and a later
                        // empty entry still sends "SPRING".
                        if (appCompatEditTextPromocode.getText() != null &&
                                appCompatEditTextPromocode.getText().toString().trim().length() > 0) {
                            promocode = appCompatEditTextPromocode.getText().toString().trim();
                        }
                        alertDialogPromocode.dismiss();
                        if (alertDialogAuthType != null) alertDialogAuthType.dismiss();
                        sharedPreferencesMaster.edit().putString(
                                "sp_master_document_id", "").apply();
                        // Publishing the flagged model reaches the observer in onCreateView, which
                        // shows the progress bar until the Google flow reports finished.
                        mAuthModel.setGoogleAuthInProgress(true);
                        mAuthModel.setPromocode(promocode);
                        sharedAuth.setAuthModel(mAuthModel);
                    }
                });
            }
        });
        linearLayoutCompatEmailSignUp.setOnClickListener(new View.OnClickListener() {
            // Email sign-up option: collects promo code, email, password and confirmation, checks
            // them in that order and shows a toast for the first failed check while the dialog
            // stays open.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                View alertLayout = getLayoutInflater().inflate(R.layout.dialog_email_sign_up, null);

                AppCompatEditText appCompatEditTextPromocode = alertLayout.findViewById(R.id.
                        appCompatEditTextPromocode);
                AppCompatEditText appCompatEditTextPassword = alertLayout.findViewById(R.id.
                        appCompatEditTextPassword);
                AppCompatEditText appCompatEditTextPasswordConfirm = alertLayout.findViewById(R.id.
                        appCompatEditTextPasswordConfirm);
                AppCompatEditText appCompatEditTextEmail = alertLayout.findViewById(R.id.
                        appCompatEditTextEmail);
                AppCompatButton appCompatButtonContinue = alertLayout.findViewById(R.id.
                        appCompatButtonContinue);

                dialog.setView(alertLayout);
                alertDialogPromocodeEmail = dialog.create();
                Objects.requireNonNull(alertDialogPromocodeEmail.getWindow()).setBackgroundDrawableResource(
                        android.R.color.transparent);
                alertDialogPromocodeEmail.show();

                appCompatButtonContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                        timeButtonClick = SystemClock.elapsedRealtime();
                        if (appCompatEditTextPromocode.getText() != null &&
                                appCompatEditTextPromocode.getText().toString().trim().length() > 0) {
                            promocode = appCompatEditTextPromocode.getText().toString().trim();
                        }
                        if (appCompatEditTextEmail.getText() != null) {
                            if (appCompatEditTextEmail.getText().toString().trim().length() > 5 &&
                                    appCompatEditTextEmail.getText().toString().trim().contains("@") &&
                                    appCompatEditTextEmail.getText().toString().trim().contains(".")) {
                                String email = appCompatEditTextEmail.getText().toString().trim();

                                if (appCompatEditTextPassword.getText() != null) {
                                    // The trimmed password must have at least 6 characters, and
                                    // the trimmed form is what gets sent, so leading or trailing
                                    // spaces are dropped.
                                    if (appCompatEditTextPassword.getText().toString().trim().length() > 5) {
                                        String password = appCompatEditTextPassword.getText().toString().trim();

                                        if (appCompatEditTextPasswordConfirm.getText() != null) {
                                            // The confirmation is compared after trimming, so a
                                            // trailing space in either field does not cause a
                                            // mismatch.
                                            if (password.equals(appCompatEditTextPasswordConfirm.getText().
                                                    toString().trim())) {

                                                // All checks passed: both dialogs close, the stored
                                                // document id is cleared and the email, password,
                                                // promo code and sign-up flag are published
                                                // together.
                                                alertDialogPromocodeEmail.dismiss();
                                                if (alertDialogAuthType != null) alertDialogAuthType.dismiss();
                                                sharedPreferencesMaster.edit().putString(
                                                        "sp_master_document_id", "").apply();
                                                mAuthModel.setPassword(password);
                                                mAuthModel.setEmail(email);
                                                mAuthModel.setEmailSignUpProgress(true);
                                                mAuthModel.setPromocode(promocode);
                                                sharedAuth.setAuthModel(mAuthModel);
                                            } else {
                                                Toast.makeText(context, context.getString(
                                                                R.string.toast_error_input_password_confirm),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        Toast.makeText(context, context.getString(
                                                        R.string.toast_error_input_password),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                Toast.makeText(context, context.getString(R.string.toast_error_input_email),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
        linearLayoutCompatEmailSignIn.setOnClickListener(new View.OnClickListener() {
            // Email sign-in option: opens an email and password dialog with a password-reset link
            // and its own progress indicator.
            @Override
            public void onClick(View view) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                View alertLayout = getLayoutInflater().inflate(R.layout.dialog_email_sign_in, null);

                AppCompatEditText appCompatEditTextPassword = alertLayout.findViewById(
                        R.id.appCompatEditTextPassword);
                AppCompatEditText appCompatEditTextEmail = alertLayout.findViewById(
                        R.id.appCompatEditTextEmail);
                TextView textViewRemindPassword = alertLayout.findViewById(
                        R.id.textViewRemindPassword);
                // This local progress bar belongs to the dialog and shadows the fragment's
                // progressBar field inside this listener and its nested callbacks.
                ProgressBar progressBar = alertLayout.findViewById(
                        R.id.progressBarDialog);
                AppCompatButton appCompatButtonContinue = alertLayout.findViewById(
                        R.id.appCompatButtonContinue);

                dialog.setView(alertLayout);
                alertDialogEmailSignIn = dialog.create();
                Objects.requireNonNull(alertDialogEmailSignIn.getWindow()).setBackgroundDrawableResource(
                        android.R.color.transparent);
                alertDialogEmailSignIn.show();

                textViewRemindPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View remindView) {
                        // Reset link: checks the email with the same rule as sign-up, then asks
                        // FirebaseAuth to send a password-reset email to it.
                        if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                        timeButtonClick = SystemClock.elapsedRealtime();
                        if (appCompatEditTextEmail.getText() != null) {
                            if (appCompatEditTextEmail.getText().toString().trim().length() > 5 &&
                                    appCompatEditTextEmail.getText().toString().trim().contains("@") &&
                                    appCompatEditTextEmail.getText().toString().trim().contains(".")) {
                                String email = appCompatEditTextEmail.getText().toString().trim();
                                // Utils.hideKeyboard receives the chooser row view captured from
                                // the outer listener's parameter, since this handler's own
                                // parameter is named remindView.
                                Utils.hideKeyboard(context, view);
                                // While the request runs the link is hidden and the email field
                                // cleared; on success the link stays hidden, on failure it is
                                // shown again so the reset can be retried.
                                textViewRemindPassword.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                appCompatEditTextEmail.setText("");
                                FirebaseAuth auth = FirebaseAuth.getInstance();
                                // The completion listener runs on the main thread, the default for
                                // Task listeners, so it can update the dialog views directly.
                                auth.sendPasswordResetEmail(email).addOnCompleteListener(
                                        new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    Toast.makeText(context, context.getString(R.string.toast_email_sent),
                                                            Toast.LENGTH_SHORT).show();
                                                } else {
                                                    textViewRemindPassword.setVisibility(View.VISIBLE);
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    Toast.makeText(context, context.getString(R.string.toast_error_send_email),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            } else {
                                Toast.makeText(context, context.getString(R.string.toast_error_input_email),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                appCompatButtonContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                        timeButtonClick = SystemClock.elapsedRealtime();
                        // Continue: same email and password rules as sign-up but without a
                        // confirmation field; on success both dialogs close and the sign-in flag
                        // is published with the credentials.
                        if (appCompatEditTextEmail.getText() != null) {
                            if (appCompatEditTextEmail.getText().toString().trim().length() > 5 &&
                                    appCompatEditTextEmail.getText().toString().trim().contains("@") &&
                                    appCompatEditTextEmail.getText().toString().trim().contains(".")) {
                                String email = appCompatEditTextEmail.getText().toString().trim();

                                if (appCompatEditTextPassword.getText() != null) {
                                    if (appCompatEditTextPassword.getText().toString().trim().length() > 5) {
                                        String password = appCompatEditTextPassword.getText().toString().trim();

                                        // Unlike sign-up, the promo code and the stored document
                                        // id are left untouched here.
                                        alertDialogEmailSignIn.dismiss();
                                        if (alertDialogAuthType != null) alertDialogAuthType.dismiss();
                                        mAuthModel.setPassword(password);
                                        mAuthModel.setEmail(email);
                                        mAuthModel.setEmailSignInProgress(true);
                                        sharedAuth.setAuthModel(mAuthModel);
                                    } else {
                                        Toast.makeText(context, context.getString(
                                                        R.string.toast_error_input_password),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                Toast.makeText(context, context.getString(R.string.toast_error_input_email),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
        linearLayoutCompatPhoneAuth.setOnClickListener(new View.OnClickListener() {
            // Phone option closes the chooser and navigates to the auth dialog destination,
            // subject to the same current-destination and view checks as the row taps.
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogAuthType.dismiss();
                // Navigation is posted 200 ms after the chooser is dismissed, on the main-thread
                // looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) return;
                        try {
                            if (Objects.requireNonNull(Navigation.findNavController(SettingsFragment.this.view)
                                    .getCurrentDestination()).getId() == R.id.settingsFragment) {
                                Navigation.findNavController(SettingsFragment.this.view).navigate(
                                        R.id.action_settingsFragment_to_authDialogFragment);
                            }
                        } catch (NullPointerException e) {
                            Log.d("FS", "Navigation error: " + e.getMessage());
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    }
                }, 200);
            }
        });
    }

    /**
     * Asks for a star rating and stores when to ask again in sp_master_show_rate_app, which
     * onCreateView compares with the current time. Pressing rate with zero stars only shows a
     * toast and keeps the dialog open.
     */
    private void startAlertRateApp() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        View alertLayout = getLayoutInflater().inflate(R.layout.dialog_rate_app, null);

        RatingBar ratingBar = alertLayout.findViewById(R.id.ratingBar);
        AppCompatButton appCompatButtonRate = alertLayout.findViewById(R.id.appCompatButtonRate);
        AppCompatButton appCompatButtonLater = alertLayout.findViewById(R.id.appCompatButtonLater);

        dialog.setView(alertLayout);
        alertDialogRateApp = dialog.create();
        Objects.requireNonNull(alertDialogRateApp.getWindow()).setBackgroundDrawableResource(
                android.R.color.transparent);
        alertDialogRateApp.show();

        appCompatButtonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses a fixed 200 ms window on the shared timestamp instead of
                // Utils.TIME_BUTTON_CLICK_PREVENT.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // The float rating is truncated toward zero, so 4.5 stars counts as 4 and only a
                // full 5 opens the store listing.
                int rating = (int) ratingBar.getRating();
                if (rating > 0) {
                    // Five stars: opens the store app through a market URI, falling back to the
                    // web listing when no activity handles it, and postpones the prompt by
                    // 31,536,000,000 ms, which is 365 days of 86,400,000 ms.
                    if (rating == 5) {
                        String appName = context.getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appName)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "https://play.google.com/store/apps/details?id=" + appName)));
                        }
                        sharedPreferencesMaster.edit().putLong(
                                "sp_master_show_rate_app",
                                System.currentTimeMillis() + 31536000000L).apply();
                    } else {
                        // One to four stars: the prompt is postponed by 8,640,000,000 ms, which is
                        // 100 days, and no store page is opened.
                        sharedPreferencesMaster.edit().putLong(
                                "sp_master_show_rate_app",
                                System.currentTimeMillis() + 8640000000L).apply();
                    }
                    alertDialogRateApp.dismiss();
                    Toast.makeText(context, getString(R.string.toast_thanks), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(R.string.toast_please_rate), Toast.LENGTH_SHORT).show();
                }
            }
        });
        appCompatButtonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Later: the prompt is postponed by 864,000,000 ms, which is 10 days, with no
                // rating recorded.
                sharedPreferencesMaster.edit().putLong("sp_master_show_rate_app",
                        System.currentTimeMillis() + 864000000L).apply();
                alertDialogRateApp.dismiss();
            }
        });
    }
}

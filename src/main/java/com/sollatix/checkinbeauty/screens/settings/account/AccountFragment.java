/*
 * Shows the signed-in account's name, speciality and email on a settings screen and wires its rows
 * to the account actions. Account data arrives through two activity-scoped view models. SharedUser
 * supplies the user model that setUserData draws, and SharedAuth carries the Google sign-in flags,
 * which this fragment both raises and clears. The name, speciality and delete rows open dialog
 * destinations through the navigation controller. Sign-out asks for confirmation in alertSignOut,
 * wipes the model and the master preferences, and restarts the process. The tap handlers that
 * debounce share one timestamp, so an accepted tap on one control briefly blocks taps on the
 * others.
 */
package com.sollatix.checkinbeauty.screens.settings.account;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.firebase.auth.FirebaseAuth;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.shared.AuthModel;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedAuth;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.util.Objects;

public class AccountFragment extends Fragment {
    private FirebaseAuth firebaseAuth;

    /**
     * Latest values from SharedUser. mMasterModel is the master part of mUserModel, kept
     * separately so the sign-out handler can edit it in place and then republish the whole user.
     */
    private UserModel mUserModel;
    private MasterModel mMasterModel;
    /**
     * Latest SharedAuth value. It stays null until that LiveData emits a non-null model, and the
     * Google button edits and republishes this same object.
     */
    private AuthModel mAuthModel;

    private View view;
    private Context context;
    private SharedPreferences sharedPreferencesMaster;
    /**
     * Kept as a field so the button handlers created inside alertSignOut can dismiss the dialog
     * built there.
     */
    private AlertDialog alertDialogConfirmSignOut;

    private ProgressBar progressBar;
    private TextView textViewAccountName, textViewAccountEmail, textViewSpeciality;
    private RelativeLayout relativeLayoutChangeName, relativeLayoutChangeSpeciality,
            relativeLayoutActivateSubscription, relativeLayoutSignOut, relativeLayoutDeleteAccount;
    private AppCompatButton appCompatButtonSignInGoogle;
    private LinearLayoutCompat linearLayoutCompatGoogleAccount;

    private SharedUser sharedUser;
    private SharedAuth sharedAuth;

    /**
     * The elapsedRealtime of the last accepted tap, in milliseconds. Every debounced handler here
     * shares it, including the sign-out dialog buttons, so a tap on one control also blocks the
     * others until the window passes. Starting at 0 lets the first tap through.
     */
    private long timeButtonClick = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_account, container, false);

        context = inflater.getContext();
        firebaseAuth = FirebaseAuth.getInstance();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);

        progressBar = view.findViewById(R.id.progressBar);
        textViewAccountName = view.findViewById(R.id.textViewAccountName);
        textViewSpeciality = view.findViewById(R.id.textViewSpeciality);
        textViewAccountEmail = view.findViewById(R.id.textViewAccountEmail);
        linearLayoutCompatGoogleAccount = view.findViewById(R.id.linearLayoutCompatGoogleAccount);
        relativeLayoutChangeName = view.findViewById(R.id.relativeLayoutChangeName);
        relativeLayoutChangeSpeciality = view.findViewById(R.id.relativeLayoutChangeSpeciality);
        appCompatButtonSignInGoogle = view.findViewById(R.id.appCompatButtonSignInGoogle);
        relativeLayoutActivateSubscription = view.findViewById(R.id.relativeLayoutActivateSubscription);
        relativeLayoutSignOut = view.findViewById(R.id.relativeLayoutSignOut);
        relativeLayoutDeleteAccount = view.findViewById(R.id.relativeLayoutDeleteAccount);

        // Scoped to the activity, not to this fragment, so the dialogs opened from here get the
        // same SharedUser instance and their updates reach this observer.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Observing with the view lifecycle owner stops updates once this view is destroyed.
        // LiveData hands its current value to the new observer when the view is recreated.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mUserModel = userModel;
                    mMasterModel = userModel.getMasterModel();

                    // Every emission redraws the views, so a name or speciality changed in its
                    // dialog shows here at once.
                    setUserData(mMasterModel);
                }
            }
        });

        sharedAuth = new ViewModelProvider(requireActivity()).get(SharedAuth.class);
        sharedAuth.getAuthModel().observe(getViewLifecycleOwner(), new Observer<AuthModel>() {
            @Override
            public void onChanged(AuthModel authModel) {
                if (authModel != null) {
                    mAuthModel = authModel;

                    // The progress bar is only shown here; it is hidden again only by the finished
                    // branch below.
                    if (authModel.isGoogleAuthInProgress()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    // The finished flag is cleared before republishing, so the value set here does
                    // not run this branch again. A later redelivery to a recreated view will not
                    // repeat it either.
                    if (authModel.isGoogleAuthFinished()) {
                        mAuthModel.setGoogleAuthFinished(false);
                        mAuthModel.setPromocode("");
                        sharedAuth.setAuthModel(mAuthModel);

                        progressBar.setVisibility(View.INVISIBLE);

                        // mMasterModel is null until SharedUser has emitted, so the redraw is
                        // skipped until then. When that value arrives, the SharedUser observer
                        // draws the views itself.
                        if (mMasterModel != null) {
                            setUserData(mMasterModel);
                        }
                    }
                }
            }
        });

        textViewAccountEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps within Utils.TIME_BUTTON_CLICK_PREVENT milliseconds of the last accepted
                // tap are dropped. The timestamp is only updated for accepted taps.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = null;
                // setUserData sets the text to an empty string when there is no email, so the
                // length check is what stops an empty clip. The toast only shows if the clipboard
                // service was returned.
                if (textViewAccountEmail.getText() != null) {
                    String email = textViewAccountEmail.getText().toString();

                    if (email.length() > 0) {
                        clip = ClipData.newPlainText("", email);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, context.getString(R.string.toast_email_copied), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        relativeLayoutChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                try {
                    // Navigation only happens while accountFragment is the current destination.
                    // This stops a second quick tap, arriving after the dialog is already current,
                    // from firing an action that destination does not own; NavController rejects
                    // that with an exception. A null current destination makes requireNonNull
                    // throw, and the catch logs it and restarts the app.
                    if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.accountFragment) {
                        Navigation.findNavController(view).navigate(R.id.action_accountFragment_to_changeNameDialogFragment);
                    }
                } catch (NullPointerException e) {
                    Log.d("FS", "Navigation error: " + e.getMessage());
                    ProcessPhoenix.triggerRebirth(context);
                }
            }
        });

        relativeLayoutChangeSpeciality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                try {
                    // Same destination guard and restart-on-null recovery as the name row, here
                    // for the speciality dialog.
                    if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.accountFragment) {
                        Navigation.findNavController(view).navigate(R.id.action_accountFragment_to_changeSpecialityDialogFragment);
                    }
                } catch (NullPointerException e) {
                    Log.d("FS", "Navigation error: " + e.getMessage());
                    ProcessPhoenix.triggerRebirth(context);
                }
            }
        });

        appCompatButtonSignInGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The button is hidden while sign-in runs, so it cannot be pressed again. Once an
                // email is set, setUserData hides its whole container.
                appCompatButtonSignInGoogle.setVisibility(View.INVISIBLE);

                // Raising the in-progress flag and republishing through SharedAuth is how the
                // request leaves this fragment. The same emission also shows the progress bar in
                // the observer above.
                mAuthModel.setGoogleAuthInProgress(true);
                mAuthModel.setPromocode("");
                mAuthModel.setChangeFromPhoneNumber(true);
                sharedAuth.setAuthModel(mAuthModel);
            }
        });

        relativeLayoutActivateSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the Google flag and the stored document id, then restarts the process so
                // the app starts again from these reset values.
                sharedPreferencesMaster.edit().putBoolean("sp_master_google", false).apply();
                sharedPreferencesMaster.edit().putString("sp_master_document_id", "").apply();

                ProcessPhoenix.triggerRebirth(context);
            }
        });

        relativeLayoutSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertSignOut();
            }
        });

        relativeLayoutDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                try {
                    // Same destination guard and restart-on-null recovery as the name row, here
                    // for the delete dialog.
                    if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.accountFragment) {
                        Navigation.findNavController(view).navigate(R.id.action_accountFragment_to_deleteAccountDialogFragment);
                    }
                } catch (NullPointerException e) {
                    Log.d("FS", "Navigation error: " + e.getMessage());
                    ProcessPhoenix.triggerRebirth(context);
                }
            }
        });

        return view;
    }

    /**
     * Redraws the account views from one master model. The Google row appears only for a
     * phone-number account without an email: a non-empty number with an empty email shows it, and
     * any email hides it and shows the email instead. length() is called on each getter result, so
     * these strings must be non-null.
     */
    private void setUserData(MasterModel masterModel) {
        textViewAccountName.setText(masterModel.getName());
        textViewSpeciality.setText(masterModel.getSpeciality());

        if (masterModel.getNumber().length() > 0 && masterModel.getEmail().length() == 0) {
            linearLayoutCompatGoogleAccount.setVisibility(View.VISIBLE);
        } else {
            linearLayoutCompatGoogleAccount.setVisibility(View.GONE);
        }

        if (masterModel.getEmail().length() > 0) {
            textViewAccountEmail.setText(masterModel.getEmail());
            textViewAccountEmail.setVisibility(View.VISIBLE);
        } else {
            // The text is reset as well as hidden, so the email copy handler sees an empty string.
            textViewAccountEmail.setText("");
            textViewAccountEmail.setVisibility(View.GONE);
        }
    }

    /**
     * Builds and shows a new confirmation dialog from dialog_confirm on each call. The dialog is
     * stored in alertDialogConfirmSignOut so the button handlers can reach it.
     */
    private void alertSignOut() {
        AlertDialog.Builder builderConfirm = new AlertDialog.Builder(context);
        View viewConfirm = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        final TextView textViewConfirmQuestion = viewConfirm.findViewById(R.id.textViewConfirmQuestion);
        final AppCompatButton appCompatButtonNo = viewConfirm.findViewById(R.id.appCompatButtonNo);
        final AppCompatButton appCompatButtonYes = viewConfirm.findViewById(R.id.appCompatButtonYes);

        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_sign_out));

        builderConfirm.setView(viewConfirm);
        alertDialogConfirmSignOut = builderConfirm.create();
        // A transparent window background lets the custom layout draw its own shape.
        Objects.requireNonNull(alertDialogConfirmSignOut.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmSignOut.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These buttons use a fixed 300 ms window but the same timestamp as the rows. A
                // tap within 300 ms of the tap that opened the dialog is therefore dropped.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogConfirmSignOut.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Nothing is reset unless Firebase reports a signed-in user. Otherwise the tap
                // only updates the timestamp and the dialog stays open.
                if (firebaseAuth.getCurrentUser() != null) {
                    firebaseAuth.signOut();

                    // Every master field is blanked or zeroed and the model republished, so
                    // observers of SharedUser see the signed-out state before the restart.
                    mMasterModel.setAuth(false);
                    mMasterModel.setDbToken("");
                    mMasterModel.setDumped(0L);
                    mMasterModel.setExpired(0L);
                    mMasterModel.setId("");
                    mMasterModel.setAuthId("");
                    mMasterModel.setName("");
                    mMasterModel.setEmail("");
                    mMasterModel.setSpeciality("");
                    mMasterModel.setNumber("");
                    mMasterModel.setPhotoToken("");
                    mMasterModel.setPromocode("");
                    mMasterModel.setThumbnailToken("");
                    mUserModel.setMasterModel(mMasterModel);

                    sharedUser.setUserModel(mUserModel);

                    // Each preference key is reset with its own edit. Each apply() updates the
                    // in-memory values at once and queues the disk write.
                    sharedPreferencesMaster.edit().putString("sp_master_auth_id", "").apply();
                    sharedPreferencesMaster.edit().putString("sp_master_document_id", "").apply();
                    sharedPreferencesMaster.edit().putString("sp_master_name", "").apply();
                    sharedPreferencesMaster.edit().putString("sp_master_number", "").apply();
                    sharedPreferencesMaster.edit().putString("sp_master_email", "").apply();
                    sharedPreferencesMaster.edit().putString("sp_master_speciality", "").apply();
                    sharedPreferencesMaster.edit().putString("sp_master_promocode", "").apply();
                    sharedPreferencesMaster.edit().putString("sp_master_photo_token", "").apply();
                    sharedPreferencesMaster.edit().putString("sp_master_thumbnail_token", "").apply();
                    sharedPreferencesMaster.edit().putBoolean("sp_master_crypto", false).apply();
                    sharedPreferencesMaster.edit().putBoolean("sp_master_online", false).apply();
                    sharedPreferencesMaster.edit().putBoolean("sp_master_trial_basic", false).apply();
                    sharedPreferencesMaster.edit().putBoolean("sp_master_trial_premium", false).apply();
                    sharedPreferencesMaster.edit().putLong("sp_master_last_dump", 0L).apply();
                    sharedPreferencesMaster.edit().putString("sp_master_db_token", "").apply();
                    sharedPreferencesMaster.edit().putInt("sp_master_reminders_time", 600).apply();
                    sharedPreferencesMaster.edit().putBoolean("sp_master_reminders", false).apply();
                    sharedPreferencesMaster.edit().putInt("sp_master_subs_type", 0).apply();
                    sharedPreferencesMaster.edit().putBoolean("sp_master_google", false).apply();
                    sharedPreferencesMaster.edit().putBoolean("sp_master_subs_active", false).apply();
                    sharedPreferencesMaster.edit().putBoolean("sp_master_db_migrated", false).apply();
                    sharedPreferencesMaster.edit().putLong("sp_master_last_log_in", 0L).apply();
                    // The last write uses commit(), which blocks until the preferences are
                    // written. Only after that does triggerRebirth restart the process.
                    sharedPreferencesMaster.edit().putString("sp_master_saved_fcm_token", "").commit();

                    alertDialogConfirmSignOut.dismiss();

                    ProcessPhoenix.triggerRebirth(context);
                }
            }
        });
    }
}

/*
 * The master and user models come from the activity's SharedUser LiveData, and the Yes handler
 * works from them. Yes chains asynchronous Firebase tasks: it reads the master document, then
 * deletes it, then deletes the Firebase user, and each step starts only when the one before it
 * succeeds. Every failure goes to the single failure listener, which logs the error and shows a
 * toast. If deleting the user fails after the document is gone, the document is written back from
 * the snapshot read first.
 */
package com.sollatix.checkinbeauty.screens.settings.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.util.Objects;

/**
 * Confirms deleting the master's account. Yes deletes the master's Firestore document, then the
 * signed-in Firebase user, then signs out as AccountFragment's sign-out does: the master model
 * and its saved copy are blanked and the app restarts.
 */
public class DeleteAccountDialogFragment extends DialogFragment {

    /**
     * Set in onCreateView and used later by the failure toast and the restart, which therefore run
     * only after the view has been created.
     */
    private Context context;
    private FirebaseAuth firebaseAuth;
    /**
     * The master's saved copy that signOut blanks.
     */
    private SharedPreferences sharedPreferencesMaster;
    private SharedUser sharedUser;
    /**
     * The latest models from SharedUser; null until the observer delivers a non-null user, and Yes
     * does nothing until then.
     */
    private UserModel mUserModel;
    private MasterModel mMasterModel;
    /**
     * Time of the last accepted Yes tap, from elapsedRealtime.
     */
    private long timeButtonClick = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background leaves only the dialog_confirm layout's own shape
        // visible.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();
        View view = inflater.inflate(R.layout.dialog_confirm, container, false);
        firebaseAuth = FirebaseAuth.getInstance();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);

        // The dialog animates only while sp_animate_dialogs is on, which is the default when the
        // key is missing.
        if (context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE).getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_account));

        // Scoped to the activity, so this dialog shares the SharedUser instance of the activity's
        // other screens, and the update in signOut reaches them.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Observed with the view lifecycle, so updates stop once the dialog's view is destroyed.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mUserModel = userModel;
                    mMasterModel = userModel.getMasterModel();
                }
            }
        });

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 1000 ms of the last accepted one are ignored, so a quick double tap
                // starts only one delete chain; for example, taps 300 ms apart start one.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 1000) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // With no Firebase user or master document, Yes does nothing, as sign-out does.
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user == null || mMasterModel == null || mMasterModel.getId().length() == 0) {
                    return;
                }
                // The document is looked up under the master model's id in the masters collection.
                final DocumentReference masterDocument = FirebaseFirestore.getInstance().collection("masters").document(mMasterModel.getId());
                // The document is read before anything is deleted, so its data is at hand if a
                // later step fails.
                masterDocument.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        // Only when the document is deleted is the user deleted, and only when
                        // that succeeds does signOut run.
                        masterDocument.delete()
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        user.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void unused) {
                                                signOut();
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                // The account stays, so its master document is put back.
                                                if (snapshot.exists()) {
                                                    // set writes the snapshot's fields back under the
                                                    // same id; a snapshot of a document that did not
                                                    // exist has nothing to restore.
                                                    masterDocument.set(Objects.requireNonNull(snapshot.getData()));
                                                }
                                                // After the restore, the shared log and toast run as
                                                // for any other failed step.
                                                failure.onFailure(e);
                                            }
                                        });
                                    }
                                }).addOnFailureListener(failure);
                    }
                }).addOnFailureListener(failure);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume, when the dialog window is showing, so the dialog spans the screen width
        // and is as tall as its content.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** On a failed delete the dialog stays open, so the user can try again. */
    private final OnFailureListener failure = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            Log.d("FS", "Delete account error: " + e.getMessage());
            // Uses the context saved in onCreateView.
            Toast.makeText(context, context.getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_LONG).show();
        }
    };

    /** AccountFragment's sign-out: blanks the master model and its saved copy, then restarts the app. */
    private void signOut() {
        // The Firebase sign-out comes first; then each master field is reset, numbers to 0,
        // strings to empty and auth to false.
        firebaseAuth.signOut();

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
        // The blanked model is put back into the user model and published through SharedUser, so
        // the activity's observers see the signed-out master before the restart.
        mUserModel.setMasterModel(mMasterModel);
        sharedUser.setUserModel(mUserModel);

        // commit writes synchronously, unlike apply, so the blanked values are stored before
        // triggerRebirth restarts the process. The reminders time is reset to 600 rather than 0,
        // and every flag is set to false.
        sharedPreferencesMaster.edit()
                .putString("sp_master_auth_id", "")
                .putString("sp_master_document_id", "")
                .putString("sp_master_name", "")
                .putString("sp_master_number", "")
                .putString("sp_master_email", "")
                .putString("sp_master_speciality", "")
                .putString("sp_master_promocode", "")
                .putString("sp_master_photo_token", "")
                .putString("sp_master_thumbnail_token", "")
                .putBoolean("sp_master_crypto", false)
                .putBoolean("sp_master_online", false)
                .putBoolean("sp_master_trial_basic", false)
                .putBoolean("sp_master_trial_premium", false)
                .putLong("sp_master_last_dump", 0L)
                .putString("sp_master_db_token", "")
                .putInt("sp_master_reminders_time", 600)
                .putBoolean("sp_master_reminders", false)
                .putInt("sp_master_subs_type", 0)
                .putBoolean("sp_master_google", false)
                .putBoolean("sp_master_subs_active", false)
                .putBoolean("sp_master_db_migrated", false)
                .putLong("sp_master_last_log_in", 0L)
                .putString("sp_master_saved_fcm_token", "")
                .commit();

        // The dialog is dismissed before the process restart is triggered.
        dismiss();
        ProcessPhoenix.triggerRebirth(context);
    }
}

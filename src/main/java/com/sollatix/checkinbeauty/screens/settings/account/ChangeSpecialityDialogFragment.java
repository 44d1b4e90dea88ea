/*
 * A dialog that lets the signed-in master edit their speciality text and saves it to Firestore. It
 * reads the current user and master models from the activity-scoped SharedUser view model. Tapping
 * the button writes the cleaned text to the master's document in the "masters" collection. On
 * success the new value is pushed back into the view model and cached in the master preferences
 * before the dialog closes. The click handler relies on the observer having already delivered a
 * user model, because it reads mMasterModel and mUserModel.
 */
package com.sollatix.checkinbeauty.screens.settings.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.util.Objects;

public class ChangeSpecialityDialogFragment extends DialogFragment {

    private View view;
    private Context context;

    private FirebaseFirestore firebaseFirestore;
    private SharedPreferences sharedPreferencesAnimateDialogs, sharedPreferencesMaster;

    private AppCompatButton appCompatButtonChange;
    private AppCompatEditText appCompatEditTextSpeciality;
    private ProgressBar progressBar;

    private SharedUser sharedUser;
    private MasterModel mMasterModel;
    private UserModel mUserModel;

    /**
     * Elapsed-realtime stamp of the last accepted tap, used to ignore repeated taps on the change
     * button.
     */
    private long timeButtonClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background means only the inflated layout's own background is
        // drawn.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).
                setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();
        view = inflater.inflate(R.layout.dialog_fragment_change_speciality, container, false);
        firebaseFirestore = FirebaseFirestore.getInstance();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);
        // The dialog animation is on by default and is skipped only when the preference has been
        // explicitly set to false.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        appCompatButtonChange = view.findViewById(R.id.appCompatButtonChange);
        appCompatEditTextSpeciality = view.findViewById(R.id.appCompatEditTextSpeciality);
        progressBar = view.findViewById(R.id.progressBar);

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Keeps both models current for the click handler, and ignores null emissions so the last
        // non-null models are kept.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if (userModel != null) {
                    mUserModel = userModel;
                    mMasterModel = userModel.getMasterModel();
                }
            }
        });

        appCompatButtonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps less than 1000 ms after the last accepted one are dropped. For example, a
                // tap at 5000 ms is accepted, a tap at 5600 ms is ignored (600 < 1000), and a tap
                // at 6200 ms is accepted. Only accepted taps refresh the stamp.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 1000) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }

                Utils.hideKeyboard(context, v);

                String speciality = "";

                if (appCompatEditTextSpeciality.getText() != null) {
                    // Trims the text and strips every single quote, so "  Nail's artist " becomes
                    // "Nails artist". Empty input still proceeds and writes an empty speciality.
                    speciality = appCompatEditTextSpeciality.getText().toString().trim().replace("\'", "");
                }

                progressBar.setVisibility(View.VISIBLE);

                // The write goes ahead only when the master has a non-empty document id. Otherwise
                // the same error toast as a failed write is shown.
                if (mMasterModel.getId().length() > 0) {
                    // A separate copy is needed because speciality is reassigned, and the
                    // anonymous listener can capture only an effectively final variable.
                    String finalSpeciality = speciality;
                    firebaseFirestore
                            .collection("masters")
                            .document(mMasterModel.getId())
                            .update("speciality", speciality)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // The local model is updated only after Firestore confirms the
                                    // write. It is then republished through SharedUser, so
                                    // observers of the user model see the new speciality.
                                    mMasterModel.setSpeciality(finalSpeciality);
                                    mUserModel.setMasterModel(mMasterModel);
                                    sharedUser.setUserModel(mUserModel);

                                    sharedPreferencesMaster.edit()
                                            .putString("sp_master_speciality", finalSpeciality)
                                            .apply();
                                    // The dialog closes only on success. On failure it stays open
                                    // so the user can retry.
                                    dismiss();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    Toast.makeText(context, getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_LONG).show();
                                }
                            });
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(context, getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and stretches the dialog to full width, with its height fitted to
        // the content.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}

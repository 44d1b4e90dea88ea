/*
 * Renames the signed-in master by writing the trimmed name to the master's Firestore document.
 * Only after the write succeeds does it update the shared user model and the stored name, and then
 * close. It reads the current model from the activity-scoped SharedUser, so the account screen
 * observing the same view model redraws with the new name. A missing document id or a failed write
 * hides the progress bar, shows an error toast and leaves the dialog open.
 */
package com.sollatix.checkinbeauty.screens.settings.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ChangeNameDialogFragment extends DialogFragment {
    private FirebaseFirestore firebaseFirestore;

    private UserModel mUserModel;
    private MasterModel mMasterModel;

    private View view;
    private Context context;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesAnimateDialogs;

    private ProgressBar progressBar;
    private AppCompatEditText appCompatEditTextName;
    private AppCompatButton appCompatButtonChange;

    private SharedUser sharedUser;

    private long timeButtonClick = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background lets the dialog layout supply its own shape.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();
        view = inflater.inflate(R.layout.dialog_fragment_change_name, container, false);
        firebaseFirestore = FirebaseFirestore.getInstance();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);

        // The window animation is on unless the preference is set to false; a missing preference
        // counts as true.
        if (sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        appCompatButtonChange = view.findViewById(R.id.appCompatButtonChange);
        appCompatEditTextName = view.findViewById(R.id.appCompatEditTextName);
        progressBar = view.findViewById(R.id.progressBar);

        // Activity scope gives the same SharedUser the account screen uses. This observer only
        // caches the latest model for the click handler.
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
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
            public void onClick(View view) {
                // A fixed 1000 ms debounce on this dialog's own timestamp, separate from the
                // account screen's.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 1000) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.hideKeyboard(context, view);

                String name = "";
                if (appCompatEditTextName.getText() != null) {
                    // Surrounding spaces are trimmed and every apostrophe is removed; for example
                    // "  A'b c " becomes "Ab c".
                    name = appCompatEditTextName.getText().toString().trim().replace("'", "");
                }

                progressBar.setVisibility(View.VISIBLE);

                // An empty id means there is no document to update, so the else branch reports an
                // error without writing anything.
                if (mMasterModel.getId().length() > 0) {
                    // name is reassigned above, so the anonymous listeners need a final copy to
                    // capture.
                    final String finalName = name;
                    firebaseFirestore.collection("masters").document(mMasterModel.getId())
                            .update("name", name).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            progressBar.setVisibility(View.INVISIBLE);

                            // The local model and the preference change only after Firestore
                            // confirms the write, so a failed write leaves both as they were.
                            mMasterModel.setName(finalName);
                            mUserModel.setMasterModel(mMasterModel);

                            // Publishing the updated model makes the account screen's observer
                            // redraw the name.
                            sharedUser.setUserModel(mUserModel);

                            sharedPreferencesMaster.edit().putString("sp_master_name", finalName).apply();

                            dismiss();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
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
        // Run on each resume, so every time the dialog comes back its window spans the full width
        // and wraps its content height.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}

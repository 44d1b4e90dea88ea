/*
 * Lets the user switch database autosave on or off, and shows whether it is on and when the last
 * autosave ran. State comes from the activity-scoped SharedUser view model. The observer caches
 * the user and master models and redraws the screen. Each toggle writes the flag to the master
 * preferences, updates the cached models and posts them back, which drives the redraw. Turning
 * autosave on requires an authenticated master: it downloads the stored cloud copy to a temporary
 * file, compares its size with the local database bytes and in some cases asks for confirmation
 * through one of two dialogs before enabling.
 */
package com.sollatix.checkinbeauty.screens.settings.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class AutosaveFragment extends Fragment {

    /**
     * Kept as fields so each dialog's button listeners, which are set up after the dialog is
     * created, can dismiss it.
     */
    private AlertDialog alertDialogConfirmAutosaveTurnOn, alertDialogConfirmAutosaveTurnOnSize;
    private AppCompatButton appCompatButtonTurnOn, appCompatButtonTurnOff;
    private Context context;
    private FirebaseStorage firebaseStorage;
    private LinearLayoutCompat linearLayoutCompatLastAutosave;
    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime. The turn-on button, the
     * turn-off button and both dialog Yes buttons share it, so an accepted tap on any of them
     * restarts the guard for all of them.
     */
    private long timeButtonClick = 0;
    /**
     * Copies of the last non-null models delivered by the observer. The click handlers read and
     * change these, so they must have been set before a button is tapped.
     */
    private MasterModel mMasterModel;
    private ProgressBar progressBar;
    private SharedPreferences sharedPreferencesAnimateFragments, sharedPreferencesMaster;
    private SharedUser sharedUser;
    /**
     * Root of the default Firebase Storage bucket; each master's database copy is read from
     * db-android/ followed by the master id.
     */
    private StorageReference storageReference;
    private TextView textViewAutosaveState, textViewLastAutosave;
    private UserModel mUserModel;
    private View view;

    public AutosaveFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout and binds the views, then wires the observer and both buttons. All
     * listeners capture the fields assigned here, so the views and preferences must be bound
     * before the listeners run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_autosave, container, false);

        // The inflater's context is kept for preferences, drawables, strings, toasts and dialogs.
        context = inflater.getContext();
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);
        firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference();
        // connecting to layout views
        textViewAutosaveState = view.findViewById(R.id.textViewAutosaveState);
        appCompatButtonTurnOn = view.findViewById(R.id.appCompatButtonTurnOn);
        appCompatButtonTurnOff = view.findViewById(R.id.appCompatButtonTurnOff);
        progressBar = view.findViewById(R.id.progressBar);
        linearLayoutCompatLastAutosave = view.findViewById(R.id.linearLayoutCompatLastAutosave);
        textViewLastAutosave = view.findViewById(R.id.textViewLastAutosave);
        // end connecting to layout views

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Tied to the view lifecycle, so callbacks stop once the view is destroyed. A null model
        // is ignored and the previous fields stay as they were. Every other one, including those
        // this screen posts, redraws the state label, buttons and last-autosave row.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(final UserModel pUserModel) {
                if (pUserModel != null) {

                    mUserModel = pUserModel;
                    mMasterModel = pUserModel.getMasterModel();

                    // autosave db state
                    if (mMasterModel.isDbAutosave()) {
                        textViewAutosaveState.setBackground(ContextCompat.getDrawable(context, R.drawable.background_text_view_autosave_on));
                        textViewAutosaveState.setText(context.getString(R.string.autosave_state_on));
                        appCompatButtonTurnOn.setVisibility(View.GONE);
                        appCompatButtonTurnOff.setVisibility(View.VISIBLE);
                    } else {
                        textViewAutosaveState.setBackground(ContextCompat.getDrawable(context, R.drawable.background_text_view_autosave_off));
                        textViewAutosaveState.setText(context.getString(R.string.autosave_state_off));
                        appCompatButtonTurnOn.setVisibility(View.VISIBLE);
                        appCompatButtonTurnOff.setVisibility(View.GONE);
                    }
                    // A positive value is treated as epoch milliseconds and formatted in the
                    // default locale as day, short month name, four-digit year, two spaces, then
                    // 24-hour time. Zero or a negative value hides the row.
                    if (mMasterModel.getDumped() > 0) {
                        linearLayoutCompatLastAutosave.setVisibility(View.VISIBLE);
                        Locale locale = Locale.getDefault();
                        Date selectedDate = new Date(mMasterModel.getDumped());
                        String formattedDate = new SimpleDateFormat("dd MMM yyyy  HH:mm", locale).format(selectedDate);
                        textViewLastAutosave.setText(formattedDate);
                    } else {
                        // INVISIBLE rather than GONE keeps the row's space, so the layout does not
                        // shift when a date appears.
                        linearLayoutCompatLastAutosave.setVisibility(View.INVISIBLE);
                        textViewLastAutosave.setText("");
                    }
                    // end autosave db state
                }
            }
        });
        // turn on autosave
        appCompatButtonTurnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //prevent double-click
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Only an authenticated master checks the cloud copy; otherwise the user is sent
                // to the auth-required dialog.
                if (mMasterModel.isAuth()) {
                    // The local database bytes are read once here and captured by both task
                    // listeners. A null result skips every size comparison and enables autosave
                    // directly.
                    byte[] byteArray = Utils.getDatabaseByteArray(context);
                    // Shown while the download runs; each callback and the IOException path hide
                    // it again.
                    progressBar.setVisibility(View.VISIBLE);
                    String id = mMasterModel.getId();
                    StorageReference databaseReference = storageReference.child("db-android/" + id);
                    try {
                        // Temporary download target. The success and failure listeners both delete
                        // it, the success listener only after reading its length.
                        final File fileFromCloud = File.createTempFile("check_in_beauty", "db");
                        databaseReference.getFile(fileFromCloud).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                Log.d("FS", "fileFromCloud.length(): " + fileFromCloud.length());
                                progressBar.setVisibility(View.INVISIBLE);
                                // Confirmation is asked only when the cloud copy is larger than
                                // the local bytes. With a local size of 40960 and a cloud size of
                                // 81920 the size dialog appears; with a local size of 81920 and a
                                // cloud size of 40960 autosave is enabled at once.
                                if (byteArray != null && byteArray.length < fileFromCloud.length()) {
                                    alertDatabaseSize();
                                } else {
                                    // Enabling takes three steps in this order: persist the flag,
                                    // update the cached master model, then post the user model,
                                    // which makes the observer redraw the screen.
                                    sharedPreferencesMaster.edit().putBoolean("sp_master_db_autosave", true).apply();
                                    mMasterModel.setDbAutosave(true);
                                    mUserModel.setMasterModel(mMasterModel);
                                    sharedUser.setUserModel(mUserModel);
                                }
                                fileFromCloud.delete();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                progressBar.setVisibility(View.INVISIBLE);
                                fileFromCloud.delete();
                                StorageException exception = (StorageException) e;
                                int errorCode = exception.getErrorCode();
                                Log.d("FS", "errorCode: " + errorCode);
                                // A missing object means no cloud copy exists yet, so there is
                                // nothing to compare against and autosave is enabled.
                                if (errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                                    // file doesn't exist
                                    sharedPreferencesMaster.edit().putBoolean("sp_master_db_autosave", true).apply();
                                    mMasterModel.setDbAutosave(true);
                                    mUserModel.setMasterModel(mMasterModel);
                                    sharedUser.setUserModel(mUserModel);
                                } else {
                                    // For any other failure, a local database of exactly 57344
                                    // bytes leads to the alertEmptyDatabase confirmation. Any
                                    // other size, or null bytes, enables autosave.
                                    if (byteArray != null && byteArray.length == 57344) {
                                        alertEmptyDatabase();
                                    } else {
                                        sharedPreferencesMaster.edit().putBoolean("sp_master_db_autosave", true).apply();
                                        mMasterModel.setDbAutosave(true);
                                        mUserModel.setMasterModel(mMasterModel);
                                        sharedUser.setUserModel(mUserModel);
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(context, context.getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        // Navigates only while autosaveFragment is still the current destination,
                        // so a repeated tap or a tap during a transition cannot push the dialog
                        // twice or from another screen. requireNonNull throws when there is no
                        // current destination.
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.autosaveFragment) {
                            Navigation.findNavController(view).navigate(R.id.action_autosaveFragment_to_authRequiredDialogFragment);
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });
        // turn off autosave
        appCompatButtonTurnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //prevent double-click
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Turning autosave off needs no auth or cloud check; it follows the same persist,
                // update, post order as enabling.
                sharedPreferencesMaster.edit().putBoolean("sp_master_db_autosave", false).apply();
                mMasterModel.setDbAutosave(false);
                mUserModel.setMasterModel(mMasterModel);
                sharedUser.setUserModel(mUserModel);
            }
        });
        return view;
    }

    /**
     * Shows the shared confirm layout with the autosave-on question. Yes enables autosave the same
     * way as the direct path; No only dismisses and leaves autosave off.
     */
    private void alertEmptyDatabase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null root, since the dialog provides its own window as parent.
        View dialogLayout = inflater.inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = dialogLayout.findViewById(R.id.textViewConfirmQuestion);
        // set question text
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_autosave_turn_on));

        AppCompatButton appCompatButtonNo = dialogLayout.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = dialogLayout.findViewById(R.id.appCompatButtonYes);

        builder.setView(dialogLayout);
        // create alert
        alertDialogConfirmAutosaveTurnOn = builder.create();
        // remove background corners
        Objects.requireNonNull(alertDialogConfirmAutosaveTurnOn.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // show alert
        alertDialogConfirmAutosaveTurnOn.show();
        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogConfirmAutosaveTurnOn.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //prevent double-click
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                sharedPreferencesMaster.edit().putBoolean("sp_master_db_autosave", true).apply();
                mMasterModel.setDbAutosave(true);
                mUserModel.setMasterModel(mMasterModel);
                sharedUser.setUserModel(mUserModel);
                alertDialogConfirmAutosaveTurnOn.dismiss();
            }
        });

    }

    /**
     * Same dialog flow as alertEmptyDatabase, but it asks the database-size question and uses its
     * own dialog field. Yes enables autosave; No dismisses.
     */
    private void alertDatabaseSize() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = dialogLayout.findViewById(R.id.textViewConfirmQuestion);
        // set question text
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_autosave_turn_on_database_size));

        AppCompatButton appCompatButtonNo = dialogLayout.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = dialogLayout.findViewById(R.id.appCompatButtonYes);

        builder.setView(dialogLayout);
        // create alert
        alertDialogConfirmAutosaveTurnOnSize = builder.create();
        // remove background corners
        Objects.requireNonNull(alertDialogConfirmAutosaveTurnOnSize.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // show alert
        alertDialogConfirmAutosaveTurnOnSize.show();
        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogConfirmAutosaveTurnOnSize.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //prevent double-click
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                sharedPreferencesMaster.edit().putBoolean("sp_master_db_autosave", true).apply();
                mMasterModel.setDbAutosave(true);
                mUserModel.setMasterModel(mMasterModel);
                sharedUser.setUserModel(mUserModel);
                alertDialogConfirmAutosaveTurnOnSize.dismiss();
            }
        });

    }

}

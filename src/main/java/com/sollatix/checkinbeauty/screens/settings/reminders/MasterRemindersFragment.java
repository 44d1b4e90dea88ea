/*
 * Settings screen where a master turns appointment reminders on or off and chooses how long before
 * an appointment they fire. It takes the user from the activity-scoped SharedUser view model and
 * fills the switch and seek bar once, from the first non-null model. Row and button clicks pass a
 * chain of checks (loading, auth, network, subscription type 2, migrated database) before any
 * Firestore write. After each successful write the fragment changes its MasterModel in place,
 * republishes it through SharedUser and copies the state into the "shared_preferences_master"
 * preferences. showLoading and hideLoading wrap every remote call, and one shared click timestamp
 * debounces every button, including those inside the dialogs.
 */
package com.sollatix.checkinbeauty.screens.settings.reminders;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.migrated.model.MasterReminderMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MasterRemindersFragment extends Fragment {

    private Context context;
    private View view;
    private SharedPreferences sharedPreferencesMaster;
    private SharedPreferences sharedPreferencesAnimateFragments;
    private FirebaseFirestore firebaseFirestore;

    /**
     * Dialogs are kept in fields so the button listeners inside them can dismiss them. Each one is
     * built again every time its method runs.
     */
    private AlertDialog alertDialogAuthRequired;
    /**
     * Built once in onCreateView and only shown or dismissed through showLoading and hideLoading.
     */
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private AlertDialog alertDialogConfirmTurnOffReminders;
    private AlertDialog alertDialogRemindersTurnedOn;
    /**
     * Holds the handler from the latest showLoading call, so hideLoading can cancel a show that is
     * still pending.
     */
    private Handler handlerCircleLoading;

    private SharedUser sharedUser;
    /**
     * Both model references stay null until the observer receives a non-null UserModel, and the
     * click handlers check for null before using them. mMasterModel is the object returned by
     * mUserModel.getMasterModel(), so changes to it are seen through both references.
     */
    private UserModel mUserModel;
    private MasterModel mMasterModel;
    private AlertDialog alertDialogMigrationRequired;

    private RelativeLayout relativeLayoutRemindersForMe;
    private SwitchCompat switchCompatRemindersForMe;
    private AppCompatSeekBar appCompatSeekBarTimeBeforeAppointment;
    private TextView textViewTimeBeforeAppointment;
    private AppCompatButton appCompatButtonChangeTime;
    /**
     * One timestamp is shared by every click handler, so a tap on any button also blocks taps on
     * every other button for the debounce window.
     */
    private long timeButtonClick = 0;
    /**
     * Counts successful time changes made by this fragment instance only. It starts again at zero
     * whenever the fragment is recreated.
     */
    private int attemptChangeTime = 0;
    /**
     * Makes sure the switch and seek bar are filled from the model only once. Later model pushes,
     * including the ones this fragment sends through setUserModel, then cannot overwrite a seek
     * bar position the user is still adjusting.
     */
    private boolean firstCall = true;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_master_reminders, container, false);
        context = inflater.getContext();
        // This file reads and writes the keys "sp_master_last_change_reminders_time",
        // "sp_master_reminders_time" and "sp_master_reminders" here.
        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);

        firebaseFirestore = FirebaseFirestore.getInstance();

        alertDialogProgressCircle = Utils.createProgressCircle(context);

        textViewTimeBeforeAppointment = view.findViewById(R.id.textViewTimeBeforeAppointment);
        relativeLayoutRemindersForMe = view.findViewById(R.id.relativeLayoutRemindersForMe);
        switchCompatRemindersForMe = view.findViewById(R.id.switchCompatRemindersForMe);
        appCompatSeekBarTimeBeforeAppointment = view.findViewById(R.id.appCompatSeekBarTimeBeforeAppointment);
        appCompatButtonChangeTime = view.findViewById(R.id.appCompatButtonChangeTime);

        // Three hours is 10,800,000 ms. If the last lockout was stored at time T, the change
        // button stays hidden and the seek bar stays disabled until T + 3 h. The default of 0
        // means no lockout was ever stored, so both are enabled. The check runs only when the view
        // is created.
        if(System.currentTimeMillis() > sharedPreferencesMaster.getLong("sp_master_last_change_reminders_time", 0 ) + (60 * 60 * 1000 * 3)){
            appCompatButtonChangeTime.setVisibility(View.VISIBLE);
            appCompatSeekBarTimeBeforeAppointment.setEnabled(true);
        } else {
            appCompatButtonChangeTime.setVisibility(View.INVISIBLE);
            appCompatSeekBarTimeBeforeAppointment.setEnabled(false);
        }

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Runs on every change to the shared model. The two model fields are refreshed each time,
        // but the widgets are filled only on the first call.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                if(userModel != null){
                    mUserModel = userModel;

                    mMasterModel = userModel.getMasterModel();

                    if(firstCall){
                        firstCall = false;

                        setStartReminders();
                        setStartRemindersTime();
                    }
                }
            }
        });

        // Each step of the seek bar is 10 minutes. Progress 15 gives 150 minutes, which shows as
        // "02:30". Only the label changes here. Nothing is saved until the change button succeeds.
        appCompatSeekBarTimeBeforeAppointment.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Преобразование позиции SeekBar в минуты
                int totalMinutes = progress * 10; // 10 минут на деление

                // Расчет часов и минут для отображения
                int hours = totalMinutes / 60;
                int minutes = totalMinutes % 60;

                // Форматирование строки для отображения времени
                String time = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                textViewTimeBeforeAppointment.setText(time);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Действий при начале изменения прогресса не требуется
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Действий при завершении изменения прогресса не требуется
            }
        });

        // The row, not the switch, toggles reminders. Nothing happens while mMasterModel is null.
        // If the profile is loading, a toast appears. Without auth, the auth dialog opens. Without
        // network, a toast appears. If reminders are on, a confirmation to turn them off is shown.
        // If they are off, they are turned on only when the subscription is active with type 2 and
        // the database is migrated. Otherwise the migration dialog opens, or the app goes to
        // subscriptions.
        relativeLayoutRemindersForMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DoubleClicking protection
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(mMasterModel != null)
                    if(mMasterModel.isLoading())
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    else if(mMasterModel.isAuth()){
                        if(Utils.isNetworkAvailable(context)){
                            if(mMasterModel.isReminders()){
                                startAlertTurnOffReminders();
                            } else {
                                if(mMasterModel.isSubsActive()
                                        && mMasterModel.getSubsType() == 2){
                                    if(mMasterModel.isDbMigrated()){
                                        turnOnReminders();
                                    }
                                    else dbMigrationRequired();
                                } else navigateToSubscriptions();
                            }
                        } else
                            Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                    } else startAlertAuthRequired();
            }
        });

        appCompatButtonChangeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DoubleClicking protection
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Repeats the row's checks without any feedback. If any one fails, the tap is
                // silently dropped.
                if(mMasterModel != null
                        && !mMasterModel.isLoading()
                        && mMasterModel.isAuth()
                        && Utils.isNetworkAvailable(context)
                        && mMasterModel.isReminders()
                        && mMasterModel.isSubsActive()
                        && mMasterModel.getSubsType() == 2
                        && mMasterModel.isDbMigrated()){

                    showLoading();

                    // Converts the chosen step back to minutes. Progress 12 gives 120.
                    final int newTotalMinutes = appCompatSeekBarTimeBeforeAppointment.getProgress() * 10;
                    firebaseFirestore.collection("masters")
                            .document(mMasterModel.getId())
                            .update("remindersTime", newTotalMinutes)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    // The local preference is written only after Firestore accepts
                                    // the new master value.
                                    sharedPreferencesMaster.edit()
                                            .putInt("sp_master_reminders_time", newTotalMinutes)
                                            .apply();

                                    // getRemindersTime() still holds the old value here, because
                                    // the model is only updated further down, so this order
                                    // matters. For example, old 60 and new 120 give diff -60,
                                    // which moves each stored reminder 60 minutes earlier.
                                    int diff = mMasterModel.getRemindersTime() - newTotalMinutes;

                                    // Every reminder document for this master is read and updated
                                    // one by one rather than in a batch. An individual update
                                    // failure is only logged, so it does not stop the other
                                    // updates.
                                    firebaseFirestore.collection("masters-reminders")
                                            .whereEqualTo("masterId", mMasterModel.getId())
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    if(task.isSuccessful()){
                                                        if(!task.getResult().isEmpty()){
                                                            for(QueryDocumentSnapshot document: task.getResult()){
                                                                FirestoreMasterReminder firestoreMasterReminder = document.toObject(FirestoreMasterReminder.class);
                                                                // Documents that map to a null id are skipped and
                                                                // keep their old timestamp.
                                                                if(firestoreMasterReminder.getId() != null){

                                                                    // The shift below uses 60L so the product is
                                                                    // computed in long. A diff of -60 gives -3,600,000
                                                                    // ms added to the reminder's time.
                                                                    long timestampMillis = firestoreMasterReminder.getTimestamp().getTime();

                                                                    // Сдвигаем Reminder на diff минут
                                                                    long newTimestampMillis = timestampMillis + (diff * 60L * 1000);

                                                                    // Создание нового объекта Date
                                                                    Calendar calendar = Calendar.getInstance();
                                                                    calendar.setTimeInMillis(newTimestampMillis);
                                                                    Date newTimestamp = calendar.getTime();

                                                                    // Обновление объекта FirestoreMasterReminder в Firestore
                                                                    firebaseFirestore.collection("masters-reminders").document(firestoreMasterReminder.getId())
                                                                            .update("timestamp", newTimestamp)
                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                @Override
                                                                                public void onSuccess(Void aVoid) {
                                                                                    Log.d("FS", "reminder update onSuccess");
                                                                                }
                                                                            })
                                                                            .addOnFailureListener(new OnFailureListener() {
                                                                                @Override
                                                                                public void onFailure(@NonNull Exception e) {
                                                                                    Log.d("FS", "reminder update onFailure");
                                                                                }
                                                                            });
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // Only the query failure shows a toast. The master
                                                        // document and the local model still take the new
                                                        // time.
                                                        Toast.makeText(context, context.getString(R.string.toast_error_change_reminders_time), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });

                                    // Runs right after the query starts, not when it finishes, so
                                    // the progress circle covers only the master update.
                                    hideLoading();

                                    // Обновляем MasterModel в UI и SharedModel
                                    mMasterModel.setRemindersTime(newTotalMinutes);
                                    // Pushing the changed model through SharedUser lets other
                                    // observers see the new time. The firstCall guard keeps this
                                    // fragment from filling its widgets again.
                                    mUserModel.setMasterModel(mMasterModel);
                                    sharedUser.setUserModel(mUserModel);

                                    attemptChangeTime = attemptChangeTime + 1;
                                    // The counter reaches 3 on the third successful change. That
                                    // hides the button and stores the time that starts the
                                    // three-hour lockout, which is checked on the next
                                    // onCreateView. The seek bar stays enabled in the current
                                    // view.
                                    if(attemptChangeTime > 2) {// Третья попытка прошла успешно...
                                        appCompatButtonChangeTime.setVisibility(View.INVISIBLE);
                                        sharedPreferencesMaster.edit()
                                                .putLong("sp_master_last_change_reminders_time", System.currentTimeMillis())
                                                .apply();
                                    }
                                    Toast.makeText(context, context.getString(R.string.toast_reminders_time_changed), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // A failed master update leaves preferences, the local model
                                    // and reminder documents unchanged.
                                    hideLoading();
                                    Toast.makeText(context, context.getString(R.string.toast_error_change_reminders_time), Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
        });

        return view;
    }

    /**
     * The switch only shows the stored state. Toggling goes through the row's click handler.
     */
    private void setStartReminders(){
        if(mMasterModel.isReminders()) switchCompatRemindersForMe.setChecked(true);
        else switchCompatRemindersForMe.setChecked(false);
    }

    private void setStartRemindersTime(){
        int totalMinutes = mMasterModel.getRemindersTime();

        // setup MIN and MAX
        appCompatSeekBarTimeBeforeAppointment.setMin(3);
        // The seek bar is limited to 3–24 steps, which is 30 to 240 minutes ("00:30" to "04:00").
        appCompatSeekBarTimeBeforeAppointment.setMax(24);

        // progress calculate
        int currentProgressValue = totalMinutes / 10;

        Log.d ("FS", "progress: " + totalMinutes);

        // Integer division and the min/max limits can shift the position. For example, 95 minutes
        // gives progress 9 (90 minutes), and 0 is set to progress 3.
        appCompatSeekBarTimeBeforeAppointment.setProgress(currentProgressValue, true);

        // Расчет часов и минут для отображения
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;

        // Форматирование строки для отображения времени
        String time = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
        // The label is written after setProgress, so it shows the stored minute value. 95 shows
        // "01:35" even though the seek bar sits at 90.
        textViewTimeBeforeAppointment.setText(time);
    }

    /**
     * Tells the user that authentication is required. Its only button closes it.
     */
    @SuppressLint("SetTextI18n")
    private void startAlertAuthRequired(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater authRequiredLayout = getLayoutInflater();
        @SuppressLint("InflateParams")
        View authRequiredView = authRequiredLayout.inflate(R.layout.dialog_auth_required, null);

        AppCompatButton appCompatButtonOk = authRequiredView.findViewById(R.id.appCompatButtonOk);

        builder.setView(authRequiredView);

        alertDialogAuthRequired = builder.create();
        // A transparent window background lets the custom layout's own shape show. requireNonNull
        // throws if the dialog has no window.
        Objects.requireNonNull(alertDialogAuthRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAuthRequired.show();

        // This handler uses a fixed 200 ms window instead of Utils.TIME_BUTTON_CLICK_PREVENT, but
        // it shares the same timestamp.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DoubleClicking protection
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogAuthRequired.dismiss();
            }
        });
    }

    /**
     * When the animation preference is on (it defaults to true), navigation is delayed by
     * Utils.FRAGMENT_NAVIGATION_DELAY and uses the enter/exit animations. Otherwise it navigates
     * at once with plain options.
     */
    private void navigateToSubscriptions(){
        if(sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the delay the fragment's view may already be gone. Skipping then
                    // avoids looking up a controller for a detached view.
                    if (getView() == null) {
                        return;
                    }
                    try {
                        // Navigates only while this fragment is still the current destination, so
                        // a repeated tap during the delay cannot navigate twice.
                        if(Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.masterRemindersFragment)
                            Navigation.findNavController(view).navigate(MasterRemindersFragmentDirections.actionMasterRemindersFragmentToSubscriptionsFragment(), new NavOptions.Builder()
                                    .setEnterAnim(R.anim.enter_anim)
                                    .setExitAnim(R.anim.exit_anim)
                                    .setPopEnterAnim(R.anim.popup_enter_anim)
                                    .setPopExitAnim(R.anim.popup_exit_anim)
                                    .build());
                    } catch (NullPointerException e){
                        // if navigation failed... reboot app to main activity...
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        // A NullPointerException here, for example from a null current
                        // destination, restarts the app process through ProcessPhoenix.
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }, Utils.FRAGMENT_NAVIGATION_DELAY);
        } else{
            // Same destination check as the delayed branch, without animations.
            try {
                if(Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.masterRemindersFragment)
                    Navigation.findNavController(view).navigate(MasterRemindersFragmentDirections.actionMasterRemindersFragmentToSubscriptionsFragment(), new NavOptions.Builder()
                            .build());
            } catch (NullPointerException e){
                // if navigation failed... reboot app to main activity...
                Log.d("FS", "Navigation error: " + e.getMessage());
                ProcessPhoenix.triggerRebirth(context);
            }
        }
    }

    /**
     * Asks the user to confirm turning reminders off. Only Yes leads to turnOffReminders.
     */
    @SuppressLint("SetTextI18n")
    private void startAlertTurnOffReminders(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater deleteAccountLayout = getLayoutInflater();
        @SuppressLint("InflateParams")
        View deleteAccountView = deleteAccountLayout.inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = deleteAccountView.findViewById(R.id.textViewConfirmQuestion);
        AppCompatButton appCompatButtonNo = deleteAccountView.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = deleteAccountView.findViewById(R.id.appCompatButtonYes);

        // Установим текст для вопроса о подтверждении
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_turn_off_reminders));

        builder.setView(deleteAccountView);
        alertDialogConfirmTurnOffReminders = builder.create();
        Objects.requireNonNull(alertDialogConfirmTurnOffReminders.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmTurnOffReminders.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DoubleClicking protection
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogConfirmTurnOffReminders.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DoubleClicking protection
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The dialog is dismissed before the batch starts so the progress circle is not
                // shown under it.
                alertDialogConfirmTurnOffReminders.dismiss();

                turnOffReminders();
            }
        });
    }

    // remove scheduled reminders and turn reminders off.
    private void turnOffReminders(){
        // All deletions and the flag change go into one WriteBatch. Either every note is cleared
        // and every reminder removed together with reminders=false, or nothing changes. With no
        // reminders stored, the batch holds only the flag update.
        showLoading();

        WriteBatch batch = firebaseFirestore.batch();
        // Remove created reminders
        for(int i = 0; i < mUserModel.getNotesModel().getMonthNotesMigrated().size(); i++) {
            // Month notes with an empty masterReminders list are skipped, so they get no write.
            if(mUserModel.getNotesModel().getMonthNotesMigrated().get(i).getMasterReminders().size() > 0){
                // 1. First, remove masterReminders from MasterDB/notes/<<diff_monthId_note>>
                String idNote = mUserModel.getNotesModel().getMonthNotesMigrated().get(i).getId();

                // remove masterReminders [] from masters/note document
                List<MasterReminderMigrated> newMasterReminders = new ArrayList<>();
                // The note lives at masters/{masterId}/database/notes/notes/{noteId}. Its
                // masterReminders array is replaced with an empty list.
                DocumentReference documentRefNotes = firebaseFirestore.collection("masters").document(mUserModel.getMasterModel().getId()).collection("database")
                        .document("notes").collection("notes").document(idNote);
                batch.update(documentRefNotes, "masterReminders", newMasterReminders);

                // Each entry's getB() value is used as a document id in "masters-reminders", and
                // that document is deleted.
                for(int i2 = 0; i2 < mUserModel.getNotesModel().getMonthNotesMigrated().get(i).getMasterReminders().size(); i2++){
                    // Удаляем Reminders
                    DocumentReference documentRefReminders = firebaseFirestore.collection("masters-reminders")
                            .document(mUserModel.getNotesModel().getMonthNotesMigrated().get(i).getMasterReminders().get(i2).getB());
                    batch.delete(documentRefReminders);
                }
            }
        }

        DocumentReference documentRefReminder = firebaseFirestore.collection("masters").document(mUserModel.getMasterModel().getId());
        // The flag update goes in last, but because of the batch it takes effect together with the
        // deletions.
        batch.update(documentRefReminder, "reminders", false);

        batch.commit()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // The local model, the switch and the preference change only after the
                        // commit succeeds. The month notes kept in mUserModel are not changed
                        // here.
                        hideLoading();

                        // update masterModel LOCALLY and SharedModel
                        mMasterModel.setReminders(false);
                        mUserModel.setMasterModel(mMasterModel);
                        sharedUser.setUserModel(mUserModel);

                        switchCompatRemindersForMe.setChecked(false);

                        sharedPreferencesMaster.edit()
                                .putBoolean("sp_master_reminders", false)
                                .apply();

                        Log.d("FS", "removeCreatedReminders() success");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure no part of the batch has been applied, so the local state
                        // stays as it was.
                        hideLoading();

                        Toast.makeText(context, context.getString(R.string.toast_error_change_reminders_state), Toast.LENGTH_LONG).show();
                        Log.d("FS", "removeCreatedReminders() failed: " + e.getMessage());
                    }
                });
    }

    // turn reminders on with the device time zone.
    private void turnOnReminders(){
        // The row is disabled and faded while the write is in progress to block repeated taps.
        // Both success and failure restore it.
        relativeLayoutRemindersForMe.setEnabled(false);
        relativeLayoutRemindersForMe.setAlpha(0.5f);

        // The region id is the device's zone id, such as "Europe/Paris". The offset id is like
        // "+03:00", or "Z" at UTC. Only the region id is stored; the offset is only shown to the
        // user.
        String timeZone = ZoneId.systemDefault().getId();
        String timeZoneOffset = ZoneId.systemDefault().getRules().getOffset(Instant.now()).getId();

        showLoading();

        // reminders and timeZone are written in one update, so the flag is never stored without
        // the zone.
        firebaseFirestore.collection("masters")
                .document(mMasterModel.getId())
                .update("reminders", true, "timeZone", timeZone)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        hideLoading();
                        relativeLayoutRemindersForMe.setEnabled(true);
                        relativeLayoutRemindersForMe.setAlpha(1f);

                        // update masterModel LOCALLY and SharedModel
                        mMasterModel.setReminders(true);
                        mMasterModel.setTimeZone(timeZone);
                        mUserModel.setMasterModel(mMasterModel);
                        sharedUser.setUserModel(mUserModel);

                        switchCompatRemindersForMe.setChecked(true);

                        sharedPreferencesMaster.edit()
                                .putBoolean("sp_master_reminders", true)
                                .apply();

                        // Opens the dialog that asks the user to confirm the detected time zone.
                        remindersTurnedOn(timeZone, timeZoneOffset);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // After a failure the model, switch and preference stay as they were, and
                        // only the row is re-enabled.
                        hideLoading();
                        relativeLayoutRemindersForMe.setEnabled(true);
                        relativeLayoutRemindersForMe.setAlpha(1f);
                        Toast.makeText(context, context.getString(R.string.toast_error_change_reminders_state), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Shown when reminders are requested but isDbMigrated() is false. Its single button closes it.
     */
    private void dbMigrationRequired(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater authRequiredLayout = getLayoutInflater();
        @SuppressLint("InflateParams")
        View authRequiredView = authRequiredLayout.inflate(R.layout.dialog_db_migration_required, null);

        AppCompatButton appCompatButtonOk = authRequiredView.findViewById(R.id.appCompatButtonOk);

        builder.setView(authRequiredView);

        alertDialogMigrationRequired = builder.create();
        Objects.requireNonNull(alertDialogMigrationRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogMigrationRequired.show();

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DoubleClicking protection
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogMigrationRequired.dismiss();
            }
        });
    }

    /**
     * Shows the zone id and offset that were just saved. Yes only re-checks the switch and closes
     * the dialog. No starts the empty-zone write described below.
     */
    @SuppressLint("SetTextI18n")
    private void remindersTurnedOn(String timeZone, String timeZoneOffset){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater confirmLayout = getLayoutInflater();
        @SuppressLint("InflateParams")
        View confirmView = confirmLayout.inflate(R.layout.dialog_reminders_turned_on, null);

        TextView textViewTimeZone = confirmView.findViewById(R.id.textViewTimeZone);
        TextView textViewTimeZoneOffset = confirmView.findViewById(R.id.textViewTimeZoneOffset);
        TextView textViewConfirmTimeZoneWrongDesc = confirmView.findViewById(R.id.textViewConfirmTimeZoneWrongDesc);
        LinearLayoutCompat linearLayoutCompatButtons = confirmView.findViewById(R.id.linearLayoutCompatButtons);
        AppCompatButton appCompatButtonNo = confirmView.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = confirmView.findViewById(R.id.appCompatButtonYes);

        // These are the same two strings computed in turnOnReminders. The offset comes from the
        // moment reminders were turned on.
        textViewTimeZone.setText(timeZone);
        textViewTimeZoneOffset.setText(timeZoneOffset);

        builder.setView(confirmView);
        alertDialogRemindersTurnedOn = builder.create();
        Objects.requireNonNull(alertDialogRemindersTurnedOn.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogRemindersTurnedOn.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DoubleClicking protection
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // show another text
                textViewConfirmTimeZoneWrongDesc.setVisibility(View.VISIBLE);
                linearLayoutCompatButtons.setVisibility(View.GONE);

                // Choosing No keeps reminders on but stores an empty timeZone. The dialog stays
                // open, showing the explanation text with its buttons hidden. A failed write shows
                // an error, and the local model then keeps the zone.
                firebaseFirestore.collection("masters").document(mMasterModel.getId())
                        .update("reminders", true, "timeZone", "")
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                mMasterModel.setTimeZone("");
                                mUserModel.setMasterModel(mMasterModel);
                                sharedUser.setUserModel(mUserModel);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(context, context.getString(R.string.toast_error_change_reminders_state), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DoubleClicking protection
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The switch is already checked by turnOnReminders. Checking it again keeps it
                // showing the saved state.
                switchCompatRemindersForMe.setChecked(true);
                alertDialogRemindersTurnedOn.dismiss();
            }
        });
    }

    /**
     * The dialog is shown through a 1 ms post on a new handler instead of directly. A hideLoading
     * call that arrives before the post runs removes it, so the circle never flashes. Each call
     * replaces the stored handler, so only the latest pending show can be cancelled.
     */
    private void showLoading() {
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Do something after 1ms
                alertDialogProgressCircle.show();
            }
        }, 1);
    }

    /**
     * Removes any pending show from the latest handler, then dismisses the dialog in case it is
     * already visible. Both steps are null-checked, so it is harmless when nothing is showing.
     */
    private void hideLoading() {
        if(handlerCircleLoading != null)
            handlerCircleLoading.removeCallbacksAndMessages(null);

        if(alertDialogProgressCircle != null)
            alertDialogProgressCircle.dismiss();
    }

}

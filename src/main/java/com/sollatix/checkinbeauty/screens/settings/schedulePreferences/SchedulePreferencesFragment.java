/*
 * Shows the schedule settings screen and keeps it in step with one private SharedPreferences file.
 * onCreateView looks up the widgets and calls the set* methods to load the stored values into the
 * switches, seek bars and labels. Only after that does it attach listeners, so the first
 * setProgress calls do not write anything back. From then on, each row tap flips one boolean key,
 * and each seek bar move stores minutes in 5-minute steps and shows them as HH:MM. The save button
 * writes nothing itself: it opens a confirmation destination, and if navigation fails the app
 * process is restarted.
 */
package com.sollatix.checkinbeauty.screens.settings.schedulePreferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;

import java.util.Objects;

/**
 * All widget and preference fields are assigned in onCreateView, so no helper method below may run
 * before that method has done its lookups.
 */
public class SchedulePreferencesFragment extends Fragment {

    private View view;
    private Context context;
    /**
     * Every switch and seek bar here reads and writes keys in this one file; each read supplies a
     * default, so a fresh install shows the defaults until a control is first changed.
     */
    private SharedPreferences sharedPreferencesSchedule;
    /**
     * Kept in a field so the OK button's listener, attached after show(), can dismiss this same
     * dialog instance.
     */
    private AlertDialog alertDialogReloadRequired;
    private TextView textViewStartTimeAmount, textViewAdditionalTimeAmount;
    private AppCompatSeekBar appCompatSeekBarStartTime, appCompatSeekBarAdditionalTime;
    private RelativeLayout relativeLayoutInsertTimeCurrentDay, relativeLayoutShowServiceTimeOrLength,
            relativeLayoutInsertTimePreviousDay, relativeLayoutSaveMonthMode,
            relativeLayoutShowServiceTimeInsteadLength, relativeLayoutShowNotificationIcon,
            relativeLayoutInsertMonthName, relativeLayoutInsertWeekday, relativeLayoutShowClientPhoneNumber,
            relativeLayoutCopyEmptySeatsOnWeekday;
    private SwitchCompat switchCompatInsertTimeCurrentDay, switchCompatInsertTimePreviousDay,
            switchCompatSaveMonthMode, switchCompatShowNotificationIcon, switchCompatShowServiceTimeInsteadLength,
            switchCompatInsertMonthName, switchCompatInsertWeekday, switchCompatShowClientPhoneNumber,
            switchCompatCopyEmptySeatsOnWeekday, switchCompatShowServiceTimeOrLength;
    private AppCompatButton appCompatButtonSaveSchedulePreferences;
    /**
     * Elapsed-realtime time of the last accepted button tap, shared by the save button and the
     * reload dialog's OK button; starting at 0 lets the first tap pass once time since boot
     * exceeds the threshold in use.
     */
    private long timeButtonClick = 0;

    /**
     * The framework recreates fragments through this no-argument constructor, so nothing can be
     * passed in here; all setup happens in onCreateView.
     */
    public SchedulePreferencesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_schedule_preferences, container, false);

        // The inflater's context is kept for preference access, dialog building and the process
        // restart, all of which happen later inside listeners.
        context = inflater.getContext();
        // Opened once per view creation; every listener below closes over this same instance.
        sharedPreferencesSchedule = context.getSharedPreferences("shared_preferences_schedule", Context.MODE_PRIVATE);

        // These lookups must finish before the set* calls below, which write straight into these
        // fields.
        textViewStartTimeAmount = view.findViewById(R.id.textViewStartTimeAmount);
        textViewAdditionalTimeAmount = view.findViewById(R.id.textViewAdditionalTimeAmount);
        appCompatSeekBarStartTime = view.findViewById(R.id.appCompatSeekBarStartTime);
        appCompatSeekBarAdditionalTime = view.findViewById(R.id.appCompatSeekBarAdditionalTime);

        relativeLayoutInsertTimeCurrentDay = view.findViewById(R.id.relativeLayoutInsertTimeCurrentDay);
        relativeLayoutInsertTimePreviousDay = view.findViewById(R.id.relativeLayoutInsertTimePreviousDay);
        switchCompatInsertTimeCurrentDay = view.findViewById(R.id.switchCompatInsertTimeCurrentDay);
        switchCompatInsertTimePreviousDay = view.findViewById(R.id.switchCompatInsertTimePreviousDay);

        relativeLayoutSaveMonthMode = view.findViewById(R.id.relativeLayoutSaveMonthMode);
        switchCompatSaveMonthMode = view.findViewById(R.id.switchCompatSaveMonthMode);

        relativeLayoutShowServiceTimeOrLength = view.findViewById(R.id.relativeLayoutShowServiceTimeOrLength);
        switchCompatShowServiceTimeOrLength = view.findViewById(R.id.switchCompatShowServiceTimeOrLength);

        relativeLayoutShowServiceTimeInsteadLength = view.findViewById(R.id.relativeLayoutShowServiceTimeInsteadLength);
        switchCompatShowServiceTimeInsteadLength = view.findViewById(R.id.switchCompatShowServiceTimeInsteadLength);

        relativeLayoutInsertMonthName = view.findViewById(R.id.relativeLayoutInsertMonthName);
        relativeLayoutInsertWeekday = view.findViewById(R.id.relativeLayoutInsertWeekday);
        switchCompatInsertMonthName = view.findViewById(R.id.switchCompatInsertMonthName);
        switchCompatInsertWeekday = view.findViewById(R.id.switchCompatInsertWeekday);

        relativeLayoutCopyEmptySeatsOnWeekday = view.findViewById(R.id.relativeLayoutCopyEmptySeatsOnWeekday);
        switchCompatCopyEmptySeatsOnWeekday = view.findViewById(R.id.switchCompatCopyEmptySeatsOnWeekday);

        relativeLayoutShowClientPhoneNumber = view.findViewById(R.id.relativeLayoutShowClientPhoneNumber);
        switchCompatShowClientPhoneNumber = view.findViewById(R.id.switchCompatShowClientPhoneNumber);

        relativeLayoutShowNotificationIcon = view.findViewById(R.id.relativeLayoutShowNotificationIcon);
        switchCompatShowNotificationIcon = view.findViewById(R.id.switchCompatShowNotificationIcon);

        appCompatButtonSaveSchedulePreferences = view.findViewById(R.id.appCompatButtonSaveSchedulePreferences);

        // Stored values are pushed into the widgets before any listener exists, so setProgress
        // here cannot trigger onProgressChanged and rewrite the preference.
        setStartTime();
        // This call also initialises the additional-time seek bar, so it too must run before that
        // bar's listener is attached.
        setInsertTimeCurrentDay();
        setInsertTimePreviousDay();
        setShowServiceTimeOrLength();
        setShowServiceTimeInsteadLength();
        setSaveMonthMode();
        setSaveInsertMonthName();
        setSaveInsertWeekday();
        setSaveCopyEmptySeatsOnWeekday();
        setSavedShowPhoneNumber();
        setSavedShowNotificationIcon();

        // fromUser is ignored, so after this point any progress change, whether a drag or a
        // programmatic call, is saved at once.
        appCompatSeekBarStartTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress counts 5-minute steps: progress 117 gives 585 minutes, which is 9 hours
                // and 45 minutes, shown as 09:45 and stored as 585.
                int startTimeMinutes = progress * 5;
                int hours = startTimeMinutes / 60;
                int minutes = startTimeMinutes % 60;
                // Both parts are padded to two digits so the label always reads HH:MM, e.g. 8
                // hours 5 minutes becomes 08:05.
                String startTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                textViewStartTimeAmount.setText(startTime);
                // apply() updates the in-memory values immediately and writes to disk in the
                // background, so each step of a drag issues its own write.
                sharedPreferencesSchedule.edit().putInt("sp_schedule_start_time", startTimeMinutes).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The whole row is the tap target. The current value is read from preferences, not from
        // the switch, using the same default true as setInsertTimeCurrentDay, so on a fresh
        // install the first tap turns the setting off.
        relativeLayoutInsertTimeCurrentDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isInsert = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_current_day", true);
                if (isInsert) {
                    switchCompatInsertTimeCurrentDay.setChecked(false);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_insert_time_current_day", false).apply();
                } else {
                    switchCompatInsertTimeCurrentDay.setChecked(true);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_insert_time_current_day", true).apply();
                }
            }
        });

        appCompatSeekBarAdditionalTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same 5-minute scale as the start time: progress 30 gives 150 minutes, shown as
                // 02:30 and stored as 150.
                int additionalTimeMinutes = progress * 5;
                int hours = additionalTimeMinutes / 60;
                int minutes = additionalTimeMinutes % 60;
                String additionalTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
                textViewAdditionalTimeAmount.setText(additionalTime);
                sharedPreferencesSchedule.edit().putInt("sp_schedule_additional_time", additionalTimeMinutes).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Same flip pattern as the current-day row, for the previous-day key with default true.
        relativeLayoutInsertTimePreviousDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isInsert = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_previous_day", true);
                if (isInsert) {
                    switchCompatInsertTimePreviousDay.setChecked(false);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_insert_time_previous_day", false).apply();
                } else {
                    switchCompatInsertTimePreviousDay.setChecked(true);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_insert_time_previous_day", true).apply();
                }
            }
        });

        // This row and the next one use separate keys, both defaulting to true, and each is
        // flipped on its own; nothing here ties one to the other.
        relativeLayoutShowServiceTimeOrLength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isInsert = sharedPreferencesSchedule.getBoolean("sp_schedule_show_service_time", true);
                if (isInsert) {
                    switchCompatShowServiceTimeOrLength.setChecked(false);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_show_service_time", false).apply();
                } else {
                    switchCompatShowServiceTimeOrLength.setChecked(true);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_show_service_time", true).apply();
                }
            }
        });

        relativeLayoutShowServiceTimeInsteadLength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isInsert = sharedPreferencesSchedule.getBoolean("sp_schedule_service_time_instead_length", true);
                if (isInsert) {
                    switchCompatShowServiceTimeInsteadLength.setChecked(false);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_service_time_instead_length", false).apply();
                } else {
                    switchCompatShowServiceTimeInsteadLength.setChecked(true);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_service_time_instead_length", true).apply();
                }
            }
        });

        // Flips the saved-month key; its default true must match the one in setSaveMonthMode, or
        // the first tap would appear not to change the switch.
        relativeLayoutSaveMonthMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSaved = sharedPreferencesSchedule.getBoolean("sp_schedule_save_selected_month", true);
                if (isSaved) {
                    switchCompatSaveMonthMode.setChecked(false);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_save_selected_month", false).apply();
                } else {
                    switchCompatSaveMonthMode.setChecked(true);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_save_selected_month", true).apply();
                }
            }
        });

        // The only toggle whose default is false; this read and the one in setSaveInsertMonthName
        // must keep the same default so the switch and the stored value agree.
        relativeLayoutInsertMonthName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isInsert = sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_month_name", false);
                if (isInsert) {
                    switchCompatInsertMonthName.setChecked(false);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_date_format_for_copy_insert_month_name", false).apply();
                } else {
                    switchCompatInsertMonthName.setChecked(true);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_date_format_for_copy_insert_month_name", true).apply();
                }
            }
        });

        relativeLayoutInsertWeekday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isInsert = sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday", true);
                if (isInsert) {
                    switchCompatInsertWeekday.setChecked(false);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_date_format_for_copy_insert_weekday", false).apply();
                } else {
                    switchCompatInsertWeekday.setChecked(true);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_date_format_for_copy_insert_weekday", true).apply();
                }
            }
        });

        // Flips the copy-empty-seats key, default true, using the same read-invert-write steps as
        // the rows above.
        relativeLayoutCopyEmptySeatsOnWeekday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCopy = sharedPreferencesSchedule.getBoolean("sp_schedule_copy_empty_seats_on_weekday", true);
                if (isCopy) {
                    switchCompatCopyEmptySeatsOnWeekday.setChecked(false);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_copy_empty_seats_on_weekday", false).apply();
                } else {
                    switchCompatCopyEmptySeatsOnWeekday.setChecked(true);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_copy_empty_seats_on_weekday", true).apply();
                }
            }
        });

        relativeLayoutShowClientPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isShow = sharedPreferencesSchedule.getBoolean("sp_schedule_show_client_phone_number", true);
                if (isShow) {
                    switchCompatShowClientPhoneNumber.setChecked(false);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_show_client_phone_number", false).apply();
                } else {
                    switchCompatShowClientPhoneNumber.setChecked(true);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_show_client_phone_number", true).apply();
                }
            }
        });

        relativeLayoutShowNotificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isShow = sharedPreferencesSchedule.getBoolean("sp_schedule_show_notification_icon", true);
                if (isShow) {
                    switchCompatShowNotificationIcon.setChecked(false);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_show_notification_icon", false).apply();
                } else {
                    switchCompatShowNotificationIcon.setChecked(true);
                    sharedPreferencesSchedule.edit().putBoolean("sp_schedule_show_notification_icon", true).apply();
                }
            }
        });

        // Preferences are already stored as each control changes; this button only opens the
        // confirmation destination.
        appCompatButtonSaveSchedulePreferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps within Utils.TIME_BUTTON_CLICK_PREVENT ms of the last accepted tap are
                // dropped. The timestamp moves only on an accepted tap, so rapid tapping gets
                // through once per interval.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }

                try {
                    // requireNonNull turns a missing current destination into a
                    // NullPointerException, which the catch below handles.
                    int currentMenu = Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId();

                    // The action id belongs to this destination, so navigating only while it is
                    // current keeps a second quick tap from calling navigate from the confirmation
                    // destination.
                    if (currentMenu == R.id.schedulePreferencesFragment) {
                        Navigation.findNavController(v)
                                .navigate(R.id.action_schedulePreferencesFragment_to_confirmSaveAppPreferencesDialogFragment);

                    }
                } catch (NullPointerException e) {
                    // Navigation failures are logged under the tag FS, and the app is relaunched
                    // in a fresh process, so every screen starts again from the stored
                    // preferences.
                    Log.d("FS", "Navigation error: " + e.getMessage());
                    ProcessPhoenix.triggerRebirth(context);
                }
            }
        });

        // The same view is also held in the view field for the fragment's lifetime.
        return view;
    }

    /**
     * Loads the stored start minutes, defaulting to 600 (10:00). The bar spans 96 to 144 steps,
     * which is 08:00 to 12:00, so 600 / 5 gives progress 120. The label is formatted from the
     * stored minutes, not from the bar position.
     */
    private void setStartTime() {
        int savedStartTime = sharedPreferencesSchedule.getInt("sp_schedule_start_time", 10 * 60);
        // The range must be set before setProgress, which clamps the given progress to the current
        // min and max.
        appCompatSeekBarStartTime.setMin(8 * 12);
        appCompatSeekBarStartTime.setMax(12 * 12);
        Log.d("FS", "progress: " + savedStartTime);
        // Integer division drops any remainder, so 602 stored minutes also give progress 120; the
        // true flag animates the bar's move.
        appCompatSeekBarStartTime.setProgress(savedStartTime / 5, true);
        int hours = savedStartTime / 60;
        int minutes = savedStartTime % 60;
        String startTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
        textViewStartTimeAmount.setText(startTime);
    }

    /**
     * Sets the current-day switch and also initialises the additional-time bar. That bar defaults
     * to 120 minutes and spans 1 to 48 steps (00:05 to 04:00), so the default shows progress 24
     * and the label 02:00.
     */
    private void setInsertTimeCurrentDay() {
        boolean isInsertTime = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_current_day", true);
        if (isInsertTime) {
            switchCompatInsertTimeCurrentDay.setChecked(true);
        } else {
            switchCompatInsertTimeCurrentDay.setChecked(false);
        }
        int savedAdditionalTime = sharedPreferencesSchedule.getInt("sp_schedule_additional_time", 2 * 60);
        // A minimum of one step means dragging can never store less than 5 minutes of additional
        // time.
        appCompatSeekBarAdditionalTime.setMin(1);
        appCompatSeekBarAdditionalTime.setMax(4 * 12);
        Log.d("FS", "progress: " + savedAdditionalTime);
        appCompatSeekBarAdditionalTime.setProgress(savedAdditionalTime / 5, true);
        int hours = savedAdditionalTime / 60;
        int minutes = savedAdditionalTime % 60;
        String additionalTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
        textViewAdditionalTimeAmount.setText(additionalTime);
    }

    /**
     * Mirrors the previous-day key with default true, the same default its row listener uses.
     */
    private void setInsertTimePreviousDay() {
        boolean isInsertTime = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_previous_day", true);
        if (isInsertTime) {
            switchCompatInsertTimePreviousDay.setChecked(true);
        } else {
            switchCompatInsertTimePreviousDay.setChecked(false);
        }
    }

    /**
     * Mirrors the show-service-time key with default true; the row listener must read it with the
     * same default.
     */
    private void setShowServiceTimeOrLength() {
        boolean isShowServiceTime = sharedPreferencesSchedule.getBoolean("sp_schedule_show_service_time", true);
        if (isShowServiceTime) {
            switchCompatShowServiceTimeOrLength.setChecked(true);
        } else {
            switchCompatShowServiceTimeOrLength.setChecked(false);
        }
    }

    /**
     * Mirrors the time-instead-of-length key with default true, matching its row listener.
     */
    private void setShowServiceTimeInsteadLength() {
        boolean isShowServiceTime = sharedPreferencesSchedule.getBoolean("sp_schedule_service_time_instead_length", true);
        if (isShowServiceTime) {
            switchCompatShowServiceTimeInsteadLength.setChecked(true);
        } else {
            switchCompatShowServiceTimeInsteadLength.setChecked(false);
        }
    }

    /**
     * Mirrors the saved-month key with default true.
     */
    private void setSaveMonthMode() {
        boolean isSaveSelected = sharedPreferencesSchedule.getBoolean("sp_schedule_save_selected_month", true);
        if (isSaveSelected) {
            switchCompatSaveMonthMode.setChecked(true);
        } else {
            switchCompatSaveMonthMode.setChecked(false);
        }
    }

    /**
     * Default false here matches the month-name row listener, so on a fresh install the first tap
     * turns the switch on.
     */
    private void setSaveInsertMonthName() {
        boolean isInsert = sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_month_name", false);
        if (isInsert) {
            switchCompatInsertMonthName.setChecked(true);
        } else {
            switchCompatInsertMonthName.setChecked(false);
        }
    }

    /**
     * Mirrors the weekday key with default true.
     */
    private void setSaveInsertWeekday() {
        boolean isInsert = sharedPreferencesSchedule.getBoolean("sp_schedule_date_format_for_copy_insert_weekday", true);
        if (isInsert) {
            switchCompatInsertWeekday.setChecked(true);
        } else {
            switchCompatInsertWeekday.setChecked(false);
        }
    }

    /**
     * Mirrors the copy-empty-seats key with default true.
     */
    private void setSaveCopyEmptySeatsOnWeekday() {
        boolean isCopy = sharedPreferencesSchedule.getBoolean("sp_schedule_copy_empty_seats_on_weekday", true);
        if (isCopy) {
            switchCompatCopyEmptySeatsOnWeekday.setChecked(true);
        } else {
            switchCompatCopyEmptySeatsOnWeekday.setChecked(false);
        }
    }

    /**
     * Mirrors the client phone number key with default true, matching its row listener.
     */
    private void setSavedShowPhoneNumber() {
        boolean isShow = sharedPreferencesSchedule.getBoolean("sp_schedule_show_client_phone_number", true);
        if (isShow) {
            switchCompatShowClientPhoneNumber.setChecked(true);
        } else {
            switchCompatShowClientPhoneNumber.setChecked(false);
        }
    }

    /**
     * Mirrors the notification icon key with default true, matching its row listener.
     */
    private void setSavedShowNotificationIcon() {
        boolean isShow = sharedPreferencesSchedule.getBoolean("sp_schedule_show_notification_icon", true);
        if (isShow) {
            switchCompatShowNotificationIcon.setChecked(true);
        } else {
            switchCompatShowNotificationIcon.setChecked(false);
        }
    }

    /**
     * Shows a non-cancelable dialog with a custom layout; its OK button is the only way to close
     * it, and OK also restarts the app process.
     */
    private void startAlertReloadRequired() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With cancelable false, neither the back button nor a tap outside closes the dialog.
        builder.setCancelable(false);
        // Inflated with a null parent because the builder attaches the view to the dialog window
        // itself.
        final View alertLayout = LayoutInflater.from(context).inflate(R.layout.dialog_reload_required, null);
        AppCompatButton appCompatButtonOk = alertLayout.findViewById(R.id.appCompatButtonOk);
        builder.setView(alertLayout);
        alertDialogReloadRequired = builder.create();
        // A transparent window background lets the layout's own background and shape show through;
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(alertDialogReloadRequired.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogReloadRequired.show();
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses a fixed 300 ms threshold but shares timeButtonClick with the save button,
                // so an accepted save tap less than 300 ms earlier also blocks this OK tap.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                    return;
                } else {
                    timeButtonClick = SystemClock.elapsedRealtime();
                }

                // The dialog is dismissed before the restart call, so it is closed while the
                // current process is still running.
                alertDialogReloadRequired.dismiss();
                // Relaunches the app in a new process; after this, every screen reads its values
                // fresh from the stored preferences.
                ProcessPhoenix.triggerRebirth(context);
            }
        });
    }

}

/*
 * Lets the user pick system, night or day mode in a themed dialog and stores the choice as a
 * string in its own preferences file. onCreateView picks the layout from the shared color
 * preference and finds the radio buttons and labels. onResume restores the saved choice and
 * attaches the listeners: radio changes set selectedMode and the label, and OK saves selectedMode,
 * asks about a restart in a separate alert, and dismisses this dialog. A confirmed restart
 * schedules MainActivity through AlarmManager and exits the process.
 */
package com.sollatix.checkinbeauty.settings;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;

import java.util.Objects;

/**
 * Keeps the pending choice in selectedMode between the radio listener and the OK button; the
 * context comes from the inflater.
 */
public class DayNightModeDialog extends DialogFragment {
    private SharedPreferences sharedPreferencesDayNightMode, sharedPreferencesColor;
    // Shared preferences
    public static final String SHARED_PREFERENCES_DAY_NIGHT_MODE = "shared_preferences_day_night_mode";
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    /**
     * Key whose value is one of "system", "night" or "day"; "system" is assumed when nothing is
     * stored.
     */
    public static final String SP_SELECTED_DAY_NIGHT_MODE = "sp_selected_day_night_mode";
    private Context context;

    private RadioGroup radioGroupDayNightMode;
    private RadioButton radioButtonSystem, radioButtonNight, radioButtonDay;
    private TextView textViewButtonOK, textViewDayNightModeSelected;
    private View view;
    /**
     * Stays null until the user changes the radio selection. Once set, it stops onResume from
     * overwriting the selection with the stored mode.
     */
    private String selectedMode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Makes the window background transparent so the layout's own shape shows; this throws if
        // getDialog() returns null.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Shared preferences to check the selected color
        context = inflater.getContext();
        // Opens the same color preferences file that DatabaseDialog reads, because both use one
        // file name.
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Set layout according to selected color
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            // Any value other than "tiffany" falls back to the purple layout.
            view = inflater.inflate(R.layout.dialog_day_night, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_day_night_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_day_night, container, false);
        }

        // The mode is kept in a separate preferences file from the color.
        sharedPreferencesDayNightMode = context.getSharedPreferences(SHARED_PREFERENCES_DAY_NIGHT_MODE, Context.MODE_PRIVATE);

        radioGroupDayNightMode = view.findViewById(R.id.radioGroupDayNightMode);
        radioButtonSystem = view.findViewById(R.id.radioButtonSystem);
        radioButtonNight = view.findViewById(R.id.radioButtonNight);
        radioButtonDay = view.findViewById(R.id.radioButtonDay);
        textViewDayNightModeSelected = view.findViewById(R.id.textViewDayNightModeSelected);
        textViewButtonOK = view.findViewById(R.id.textViewButtonOK);
        Typeface customFont = Typeface.createFromAsset(context.getAssets(),"fonts/BrusDi.ttf");
        // Only the OK button gets the asset font.
        textViewButtonOK.setTypeface(customFont);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restore the saved mode unless a choice is still pending
        if (selectedMode == null) {
            // On the first resume, this runs before the listener is attached, so checking the
            // saved button does not set selectedMode. As a result, pressing OK without touching
            // the radios saves nothing.
            loadDayNightModeState();
        }
        // Action after chooser
        radioGroupDayNightMode.setOnCheckedChangeListener((group, checkedId) -> {
            // Each of the three ids maps to the string that OK stores; any other id leaves
            // selectedMode unchanged.
            if (checkedId == R.id.radioButtonSystem) {
                selectedMode = "system";
                textViewDayNightModeSelected.setText(R.string.day_night_system_mode_selected);
            } else if (checkedId == R.id.radioButtonNight) {
                selectedMode = "night";
                textViewDayNightModeSelected.setText(R.string.day_night_night_mode_selected);
            } else if (checkedId == R.id.radioButtonDay) {
                selectedMode = "day";
                textViewDayNightModeSelected.setText(R.string.day_night_day_mode_selected);
            }
        });
        // Action after click on OK button
        textViewButtonOK.setOnClickListener(v -> {
            // Null means the radios were never changed, so nothing is saved and no restart is
            // offered.
            if (selectedMode != null) {
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                sharedPreferencesDayNightMode.edit().putString(SP_SELECTED_DAY_NIGHT_MODE, selectedMode).apply();

                // Restart app dialog
                DialogInterface.OnClickListener answerOnRestartListener = (dialog, which) -> {
                    // Actions for yes answer
                    if (which == Dialog.BUTTON_POSITIVE) {
                        restartApp();
                    } // Nothing actions for 'no'
                };
                // Alert dialog for restart app
                AlertDialog.Builder dialog;
                // The alert style follows the same purple/tiffany rule as the layout.
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    dialog = new AlertDialog.Builder(context, R.style.AlertDialog);
                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    dialog = new AlertDialog.Builder(context, R.style.AlertDialog_Tiffany);
                } else {
                    dialog = new AlertDialog.Builder(context, R.style.AlertDialog);
                }
                // Only the positive button restarts; the negative button keeps the saved mode
                // without restarting.
                dialog.setMessage(context.getResources().getString(R.string.question_restart_app_change_color))
                        .setPositiveButton(context.getResources().getString(R.string.delete_answer_yes), answerOnRestartListener)
                        .setNegativeButton(context.getResources().getString(R.string.delete_answer_no), answerOnRestartListener)
                        .show();
            }
            // Runs in both branches, so the restart question, when shown, remains as a separate
            // dialog after this one closes.
            dismiss();
        });
    }

    /**
     * Selects the radio button and label for the stored mode. A stored string that matches no case
     * leaves the buttons and the label as the layout defines them.
     */
    private void loadDayNightModeState() {
        String defaultMode = sharedPreferencesDayNightMode.getString(SP_SELECTED_DAY_NIGHT_MODE, "system");

        switch (defaultMode) {
            case "system":
                radioButtonSystem.setChecked(true);
                textViewDayNightModeSelected.setText(R.string.day_night_system_mode_selected);
                break;
            case "night":
                radioButtonNight.setChecked(true);
                textViewDayNightModeSelected.setText(R.string.day_night_night_mode_selected);
                break;
            case "day":
                radioButtonDay.setChecked(true);
                textViewDayNightModeSelected.setText(R.string.day_night_day_mode_selected);
                break;
        }
    }
    // Schedules a relaunch of MainActivity and exits the process
    private void restartApp() {
        // Same relaunch as in DatabaseDialog: request code 2, an RTC alarm 100 ms ahead, then
        // System.exit.
        Intent intent = new Intent(context, MainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require.
            int flags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2,
                    intent, flags);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + 100,
                    pendingIntent);
            System.exit(0);

        } else {
            // Below Android 12, FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent
            // before the alarm is set.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2,
                    intent, flags);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + 100,
                    pendingIntent);
            System.exit(0);
        }
    }
}

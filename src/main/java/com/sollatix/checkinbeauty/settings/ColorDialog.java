/*
 * Lets the user pick the app's color theme, purple or tiffany, and stores it as a string under
 * SP_SELECTED_COLOR in the shared color preferences, which the other settings dialogs also read.
 * onCreateView inflates the layout variant for the saved theme and looks up the views. onResume
 * checks the radio button for the saved theme, then wires the radio group to preview a choice and
 * the OK text to save it. After saving, a themed yes/no prompt offers restartApp, which schedules
 * MainActivity and ends the process so the app starts again with the saved theme.
 */
package com.sollatix.checkinbeauty.settings;

import android.app.AlarmManager;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;

import java.util.Objects;

public class ColorDialog extends DialogFragment {

    /**
     * ColumnsDialog, CopyDialog and CurrencyDialog declare the same file name and key, so all of
     * them must stay identical or those dialogs fall back to purple.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    private View view;

    private Context context;

    private SharedPreferences sharedPreferencesColor;

    private RadioGroup radioGroupColor;
    private RadioButton radioButtonPurple;
    private RadioButton radioButtonTiffany;
    private ConstraintLayout constraintLayoutColorDialog;
    private TextView textViewButtonOK;

    /**
     * Stays null until the user changes the radio selection, and it is the value the OK handler
     * saves, so leaving the choice unchanged saves nothing.
     */
    private String selectedColor;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requireNonNull throws if the fragment has no dialog, so this fragment must be shown as a
        // dialog; the transparent window background leaves only the inflated layout's own
        // background visible.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Purple is the default when nothing is stored, and any unknown stored value also gets the
        // purple layout through the default branch.
        String savedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");
        switch (savedColor) {
            case "purple":
                view = inflater.inflate(R.layout.dialog_color, container, false);
                break;
            case "tiffany":
                view = inflater.inflate(R.layout.dialog_color_tiffany, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.dialog_color, container, false);
                break;
        }

        // Both layout variants must define these ids, because the same lookups serve either theme.
        radioGroupColor = view.findViewById(R.id.radioGroupColor);
        radioButtonPurple = view.findViewById(R.id.radioButtonPurple);
        radioButtonTiffany = view.findViewById(R.id.radioButtonTiffany);
        constraintLayoutColorDialog = view.findViewById(R.id.constraintLayoutColorDialog);
        textViewButtonOK = view.findViewById(R.id.textViewButtonOK);

        Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(myFont);

        return view;
    }

    public void onResume() {
        super.onResume();

        // loadColorState runs before the listener below is attached, so checking the saved button
        // neither sets selectedColor nor swaps backgrounds. Once the user has picked a color, a
        // later resume keeps that pick instead of reloading the saved one.
        if (selectedColor == null) {
            loadColorState();
        }

        // Set again on each resume, replacing the previous listener. Picking a button only
        // previews the theme by swapping the dialog and OK backgrounds; nothing is stored until
        // OK.
        radioGroupColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId)
                {
                    case R.id.radioButtonPurple:
                        selectedColor = "purple";
                        constraintLayoutColorDialog.setBackgroundResource(R.drawable.background_dialog);
                        textViewButtonOK.setBackgroundResource(R.drawable.button_ok);
                        break;
                    case R.id.radioButtonTiffany:
                        selectedColor = "tiffany";
                        constraintLayoutColorDialog.setBackgroundResource(R.drawable.background_dialog_tiffany);
                        textViewButtonOK.setBackgroundResource(R.drawable.button_ok_tiffany);
                        break;
                }

            }
        });

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the user made no change, OK only dismisses, without saving or asking to
                // restart.
                if (selectedColor != null) {
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the read below already sees the new value.
                    sharedPreferencesColor.edit().putString(SP_SELECTED_COLOR, selectedColor).apply();

                    DialogInterface.OnClickListener dictionaryDialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:

                                    restartApp();

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                    break;
                            }
                        }
                    };

                    // The prompt is styled with the theme that was just saved; for example,
                    // picking tiffany builds it with AlertDialog_Tiffany.
                    String savedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");
                    AlertDialog.Builder builder;
                    if (savedColor.equals("purple")) {
                        builder = new AlertDialog.Builder(context, R.style.AlertDialog);
                    } else if (savedColor.equals("tiffany")) {
                        builder = new AlertDialog.Builder(context, R.style.AlertDialog_Tiffany);
                    } else {
                        builder = new AlertDialog.Builder(context, R.style.AlertDialog);
                    }
                    builder.setMessage(context.getResources().getString(R.string.question_restart_app_change_color)).setPositiveButton(context.getResources().getString(R.string.delete_answer_yes), dictionaryDialogClickListener)
                            .setNegativeButton(context.getResources().getString(R.string.delete_answer_no), dictionaryDialogClickListener).show();

                }
                // The confirmation dialog is built on the stored context and is not owned by this
                // fragment, so dismissing the fragment here does not close it.
                dismiss();
            }
        });
    }

    /**
     * Checks the radio button that matches the saved theme; with an unknown stored value, neither
     * button is checked.
     */
    private void loadColorState() {
        String savedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");
        switch (savedColor) {
            case "purple":
                radioButtonPurple.setChecked(true);
                break;
            case "tiffany":
                radioButtonTiffany.setChecked(true);
                break;
        }
    }

    /**
     * Relaunches the app: an alarm starts MainActivity shortly after System.exit(0) has ended the
     * current process, so a fresh process starts from MainActivity.
     */
    private void restartApp() {

        Intent intent = new Intent(context, MainActivity.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Для Android 12 (API 31) и выше
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The trigger time is 100 ms ahead, so the alarm fires after the process has exited;
            // RTC does not wake a sleeping device.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
            System.exit(0);
        } else {
            // Для версий до Android 12
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
            System.exit(0);
        }

    }
}

/*
 * Lets the user choose how many columns to use, 8, 12, 16 or 20, with a seek bar whose positions 0
 * to 3 map to those counts. The count is stored as an int in the settings preferences.
 * onCreateView inflates the layout for the saved color theme, shows the stored count on both the
 * label and the seek bar, and wires the seek bar to rewrite the label. On OK the label text is
 * parsed back to a number and saved, then a themed restart prompt is offered and the dialog is
 * dismissed, so the label text carries the choice from the seek bar to the stored setting.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;

import java.util.Objects;

public class ColumnsDialog extends DialogFragment {

    /**
     * CurrencyDialog stores its currency in the same settings file.
     */
    public static final String APP_PREFERENCES = "settings";
    /**
     * Used twice: its text "8" is the preference key, and its value 8 is the default count.
     */
    public static final int COLUMNS = 8;
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    /**
     * These must match ColorDialog's names so this dialog reads the same saved theme.
     */
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    View view;

    private Context context;

    SharedPreferences sharedPreferences;
    SharedPreferences sharedPreferencesColor;

    private TextView textViewColumnsButtonOK;
    private TextView textViewColumns;
    private SeekBar seekBarColumns;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Throws if the fragment has no dialog. The transparent window background lets the themed
        // layout's own background show.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        String savedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");
        switch (savedColor) {
            case "purple":
                view = inflater.inflate(R.layout.dialog_columns, container, false);
                break;
            case "tiffany":
                view = inflater.inflate(R.layout.dialog_columns_tiffany, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.dialog_columns, container, false);
                break;
        }
        // The column count lives in a separate file from the color theme.
        sharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        textViewColumnsButtonOK = view.findViewById(R.id.textViewColumnsButtonOK);
        Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewColumnsButtonOK.setTypeface(myFont);

        textViewColumns = view.findViewById(R.id.textViewColumns);
        seekBarColumns = view.findViewById(R.id.seekBarColumns);

        // Maps the stored count to a seek bar position; for example, 16 gives progress 2. A stored
        // value other than 8, 12, 16 or 20 matches no case and leaves the label and seek bar
        // untouched.
        switch (sharedPreferences.getInt(String.valueOf(COLUMNS), COLUMNS)) {
            case 8: {
                textViewColumns.setText(String.valueOf(8));
                // This runs before the listener is attached below, so only the explicit setText
                // here updates the label.
                seekBarColumns.setProgress(0);
                break;
            }
            case 12: {
                textViewColumns.setText(String.valueOf(12));
                seekBarColumns.setProgress(1);
                break;
            }
            case 16: {
                textViewColumns.setText(String.valueOf(16));
                seekBarColumns.setProgress(2);
                break;
            }
            case 20: {
                textViewColumns.setText(String.valueOf(20));
                seekBarColumns.setProgress(3);
                break;
            }
        }

        seekBarColumns.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is the inverse of the mapping above: each step adds four columns, so
                // progress p shows 8 + 4p, and 3 shows 20.
                switch (progress) {
                    case 0: {
                        textViewColumns.setText(String.valueOf(8));
                        break;
                    }
                    case 1: {
                        textViewColumns.setText(String.valueOf(12));
                        break;
                    }
                    case 2: {
                        textViewColumns.setText(String.valueOf(16));
                        break;
                    }
                    case 3: {
                        textViewColumns.setText(String.valueOf(20));
                        break;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        textViewColumnsButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label is the only record of the selection, so its text must stay a plain
                // integer for parseInt. OK always saves and prompts for a restart, even when the
                // count is unchanged.
                sharedPreferences.edit().putInt(String.valueOf(COLUMNS), Integer.parseInt(textViewColumns.getText().toString())).apply();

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

                // The restart prompt takes its style from the color preferences so it matches the
                // current theme.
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

                // The confirmation dialog is built on the stored context rather than owned by this
                // fragment, so it is not closed by this dismiss.
                dismiss();
            }
        });

        return view;
    }

    /**
     * Relaunches the app: an alarm starts MainActivity 100 ms later, by which time System.exit(0)
     * has ended the current process, so the app comes back in a fresh process.
     */
    private void restartApp() {

        Intent intent = new Intent(context, MainActivity.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Для Android 12 (API 31) и выше
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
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

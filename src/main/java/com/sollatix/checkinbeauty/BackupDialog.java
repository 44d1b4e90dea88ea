/*
 * Shows a backup notice in the user's chosen color theme with two actions: one opens the device's
 * system settings screen and the other closes the dialog. onCreateView picks the layout from a
 * stored color name and keeps both text views in fields. onResume then attaches their click
 * listeners, so it relies on onCreateView having run first.
 */
package com.sollatix.checkinbeauty;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

public class BackupDialog extends DialogFragment {

    private SharedPreferences sharedPreferencesColor;
    Context context;
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    View view;
    TextView textViewBackupGoToSettings, textViewBackupButtonOK;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Makes the window background transparent so only the inflated layout's own shape is
        // visible; requireNonNull throws if the dialog or its window is missing.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(
                android.R.color.transparent
        );

        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // A missing key defaults to "purple"; "tiffany" picks the alternate layout, and any other
        // value falls back to the purple layout.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR , "purple").equals("purple")){
            view = inflater.inflate(R.layout.dialog_backup, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR , "purple").equals("tiffany")){
            view = inflater.inflate(R.layout.dialog_backup_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_backup, container, false);
        }

        // Held in fields because onResume attaches the listeners to them.
        textViewBackupGoToSettings = (TextView) view.findViewById(R.id.textViewBackupGoToSettings);
        textViewBackupButtonOK = (TextView) view.findViewById(R.id.textViewBackupButtonOK);

        // The font is applied only to the OK button text.
        final Typeface fontStIt = Typeface.createFromAsset(getContext().getAssets(),  "fonts/BrusDi.ttf");
        textViewBackupButtonOK.setTypeface(fontStIt);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are set again on every resume, each time replacing the previous one.
        textViewBackupGoToSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the device's main settings screen, not a backup-specific page.
                Intent backupSettingsIntent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(backupSettingsIntent);
            }
        });

        textViewBackupButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; no preference is written here.
                dismiss();
            }
        });
    }
}

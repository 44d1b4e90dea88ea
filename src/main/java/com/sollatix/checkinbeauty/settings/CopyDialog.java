/*
 * Shows a single switch for a boolean copy setting, stored under COPY_STATE in the "copy"
 * preferences, inside the layout variant for the saved color theme. The switch starts from the
 * stored value, which defaults to on. Each toggle is written immediately, so the OK text only
 * closes the dialog and no restart is offered.
 */
package com.sollatix.checkinbeauty.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.R;

import java.util.Objects;

public class CopyDialog extends DialogFragment {

    public static final String COPY_PREFERENCES = "copy";
    public static final String COPY_STATE = "copy_state";
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    View view;

    SharedPreferences sharedPreferencesCopy;
    SharedPreferences sharedPreferencesColor;

    SwitchCompat switchCompatCopy;
    TextView textViewButtonOK;

    Context context;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Throws if there is no dialog; the transparent background leaves only the layout's own
        // background visible.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        String savedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");
        switch (savedColor) {
            case "purple":
                view = inflater.inflate(R.layout.dialog_copy, container, false);
                break;
            case "tiffany":
                view = inflater.inflate(R.layout.dialog_copy_tiffany, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.dialog_copy, container, false);
                break;
        }
        sharedPreferencesCopy = context.getSharedPreferences(COPY_PREFERENCES, Context.MODE_PRIVATE);

        switchCompatCopy = view.findViewById(R.id.switchCompatCopy);
        textViewButtonOK = view.findViewById(R.id.textViewButtonOK);

        Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(myFont);

        // A missing setting counts as true, so the switch starts on when nothing has been stored.
        if (sharedPreferencesCopy.getBoolean(COPY_STATE, true)) {
            switchCompatCopy.setChecked(true);
        } else {
            switchCompatCopy.setChecked(false);
        }

        // Attached after the initial setChecked, so loading the stored state does not write it
        // back. Every later toggle is saved at once with apply, even if the dialog is then closed
        // without pressing OK.
        switchCompatCopy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sharedPreferencesCopy.edit().putBoolean(COPY_STATE, true).apply();
                } else {
                    sharedPreferencesCopy.edit().putBoolean(COPY_STATE, false).apply();
                }
            }
        });

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // There is nothing left to save here, because the switch listener has already
                // stored the value.
                dismiss();
            }
        });

        return view;
    }
}

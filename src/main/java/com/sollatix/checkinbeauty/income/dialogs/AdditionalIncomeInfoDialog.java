/*
 * Shows a themed information dialog about additional income with no inputs or actions. It makes
 * the window background transparent, inflates the default or "tiffany" layout from the saved color
 * preference, and positions the window near the bottom center.
 */
package com.sollatix.checkinbeauty.income.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.R;

import java.util.Objects;

public class AdditionalIncomeInfoDialog extends DialogFragment {

    private SharedPreferences sharedPreferencesColor;

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    Context context;
    View view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // "tiffany" picks the alternate layout; every other stored value, or none, falls back to
        // the default.
        if(sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_info_additional_income, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_info_additional_income_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_info_additional_income, container, false);
        }

        // BOTTOM gravity makes wlp.y count upward from the bottom edge, so the dialog sits 400
        // pixels above it, horizontally centered. This relies on the window that requireNonNull
        // already checked above.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER);

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.y = 400;
        window.setAttributes(wlp);

        return view;
    }
}

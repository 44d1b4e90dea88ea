/*
 * Shows a dialog for editing an SMS body and an appended text, with an RU/EN chip choice that
 * switches the date example shown beside them. onCreateView picks the layout from the stored
 * colour theme, looks up the views and sets the OK button's font. onResume then fills the fields
 * from SharedPreferences, wires the listeners and restores the language chip, so it relies on
 * onCreateView having run first. The two texts live in separate preference files and are written
 * back only when OK is tapped, while the language choice is saved as soon as a chip is checked.
 */
package com.sollatix.checkinbeauty.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.sollatix.checkinbeauty.R;

import java.util.Locale;
import java.util.Objects;

public class TextSMSDialog extends DialogFragment {

    private Context context;
    View view;
    SharedPreferences sharedPreferencesColor;
    SharedPreferences sharedPreferences;
    SharedPreferences sharedPreferencesAppend;
    SharedPreferences sharedPreferencesSMSLang;


    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    public static final String SMS_LANG = "sms_lang";
    /**
     * Used as the key, not a value, under which the SMS language choice "RU" or "EN" is stored in
     * the SMS_LANG file.
     */
    public static final String SMS_LANG_TOGGLE = "RU";
    public static final String APP_PREFERENCES = "settings";
    /**
     * Key for the main SMS text, read and written only through sharedPreferences (the
     * APP_PREFERENCES file).
     */
    public static final String SMS_TEXT = "";
    public static final String PREFERENCES_APPEND = "preferences_append";
    /**
     * Key for the appended text, used only with sharedPreferencesAppend (the PREFERENCES_APPEND
     * file).
     */
    public static final String SMS_TEXT_APPEND = "";

    private ChipGroup chipGroupSMSLang;
    private Chip chipRU;
    private Chip chipEN;
    private EditText editTextSMS;
    private EditText editTextSMSAppend;
    private TextView textViewSymbolCounter;
    private TextView textViewTextSMS;
    private TextView textViewSMSButtonOK;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireNonNull fails fast if the fragment is not shown as a dialog; the transparent
        // window background leaves only the inflated layout visible.
        Dialog dialog = Objects.requireNonNull(getDialog());
        Window window = Objects.requireNonNull(dialog.getWindow());
        window.setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Only "tiffany" selects the alternate layout; a missing key defaults to "purple", and any
        // other value also falls back to the standard layout.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_text_sms, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_text_sms_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_text_sms, container, false);
        }

        sharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferencesAppend = context.getSharedPreferences(PREFERENCES_APPEND, Context.MODE_PRIVATE);
        sharedPreferencesSMSLang = context.getSharedPreferences(SMS_LANG, Context.MODE_PRIVATE);
        chipGroupSMSLang = view.findViewById(R.id.chipGroupSMSLang);
        chipRU = view.findViewById(R.id.chipRU);
        chipEN = view.findViewById(R.id.chipEN);
        editTextSMS = view.findViewById(R.id.editTextSMS);
        editTextSMSAppend = view.findViewById(R.id.editTextSMSAppend);
        textViewSymbolCounter = view.findViewById(R.id.textViewSymbolCounter);
        textViewTextSMS = view.findViewById(R.id.textViewTextSMS);
        textViewSMSButtonOK = view.findViewById(R.id.textViewSMSButtonOK);

        // The font is loaded from app assets each time the view is created, and only the OK label
        // uses it.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewSMSButtonOK.setTypeface(typeface);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        editTextSMS.requestFocus();
        // Stored texts take priority; until something is saved, the string resources supply the
        // default body and appended text.
        editTextSMS.setText(sharedPreferences.getString(SMS_TEXT
                , getResources().getString(R.string.sms_text)));

        editTextSMSAppend.setText(sharedPreferencesAppend.getString(SMS_TEXT_APPEND
                , getResources().getString(R.string.sms_text_append)));
        // One watcher serves both fields because it ignores its arguments and recomputes the
        // combined length; for example, a 40-character body plus a 12-character append shows 52.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textViewSymbolCounter.setText(String.valueOf((editTextSMS.length() + editTextSMSAppend.length())));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        editTextSMS.addTextChangedListener(textWatcher);
        editTextSMSAppend.addTextChangedListener(textWatcher);
        // The texts were set before the watcher was attached, so the starting count is written
        // here directly.
        textViewSymbolCounter.setText(String.valueOf((editTextSMS.length() + editTextSMSAppend.length())));

        // Keeps one chip always checked, so tapping the checked chip cannot clear the language.
        chipGroupSMSLang.setSelectionRequired(true);

        // Only a Russian device locale reads the stored choice (default "RU"); an English locale
        // always starts on EN and any other locale on RU, without reading preferences.
        if ("ru".equals(Locale.getDefault().getLanguage())) {
            if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE, "RU").equals("RU")) {
                chipRU.setChecked(true);
                textViewTextSMS.setText(getResources().getString(R.string.date_example_sms));
            } else if (sharedPreferencesSMSLang.getString(SMS_LANG_TOGGLE, "EN").equals("EN")) {
                chipEN.setChecked(true);
                textViewTextSMS.setText(getResources().getString(R.string.date_example_sms_en));
            }
        } else if ("en".equals(Locale.getDefault().getLanguage())) {
            chipEN.setChecked(true);
            textViewTextSMS.setText(getResources().getString(R.string.date_example_sms_en));
        } else {
            chipRU.setChecked(true);
            textViewTextSMS.setText(getResources().getString(R.string.date_example_sms));
        }

        // Listeners are attached after the initial chip is checked, so restoring the state above
        // does not write to preferences; from here on, each check saves the language immediately
        // and swaps the date example.
        chipRU.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sharedPreferencesSMSLang.edit().putString(SMS_LANG_TOGGLE, "RU").apply();
                    textViewTextSMS.setText(getResources().getString(R.string.date_example_sms));
                }
            }
        });

        chipEN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sharedPreferencesSMSLang.edit().putString(SMS_LANG_TOGGLE, "EN").apply();
                    textViewTextSMS.setText(getResources().getString(R.string.date_example_sms_en));
                }
            }
        });

        textViewSMSButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both texts are trimmed before saving, so surrounding spaces counted by the
                // watcher are dropped; apply() writes asynchronously and the dialog closes right
                // after.
                sharedPreferences.edit().putString(SMS_TEXT
                        , editTextSMS.getText().toString().trim()).apply();
                sharedPreferencesAppend.edit().putString(SMS_TEXT_APPEND
                        , editTextSMSAppend.getText().toString().trim()).apply();
                dismiss();
            }
        });
    }

}

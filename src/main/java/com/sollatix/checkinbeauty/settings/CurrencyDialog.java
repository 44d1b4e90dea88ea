/*
 * Lets the user pick a currency code, RUB, UAH, EUR or USD, saved as a string in the settings
 * preferences, inside the layout variant for the saved color theme. A single
 * SharedPreferences.Editor collects the radio choices and is applied only when OK is pressed, so
 * closing the dialog any other way drops the change. On OK it also posts a fragment result under
 * "requestKeyCurrency" to the parent fragment manager, so a listener registered there can react;
 * no restart is offered.
 */
package com.sollatix.checkinbeauty.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.R;

import java.util.Objects;

public class CurrencyDialog extends DialogFragment {

    public static final String APP_PREFERENCES = "settings";
    /**
     * This is used as the preference key, not as a value: the chosen code is stored under, and
     * read back from, the key "RUB".
     */
    public static final String CURRENCY = "RUB";
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    View view;

    private Context context;

    SharedPreferences sharedPreferences;
    SharedPreferences sharedPreferencesColor;

    private RadioGroup radioGroupCurrency;
    private RadioButton radioButtonRub;
    private RadioButton radioButtonUah;
    private RadioButton radioButtonEur;
    private RadioButton radioButtonUsd;

    private TextView textViewChooseCurrencyTitle;
    private TextView textViewCurrencyButtonOK;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Throws if there is no dialog; the transparent window background lets the themed layout's
        // own background show.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        String savedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");
        switch (savedColor) {
            case "purple":
                view = inflater.inflate(R.layout.dialog_currency, container, false);
                break;
            case "tiffany":
                view = inflater.inflate(R.layout.dialog_currency_tiffany, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.dialog_currency, container, false);
                break;
        }
        sharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        radioGroupCurrency = view.findViewById(R.id.radioGroupCurrency);
        radioButtonRub = view.findViewById(R.id.radioButtonRub);
        radioButtonUah = view.findViewById(R.id.radioButtonUah);
        radioButtonEur = view.findViewById(R.id.radioButtonEur);
        radioButtonUsd = view.findViewById(R.id.radioButtonUsd);

        // This runs before the listener is attached, so checking the saved button puts nothing
        // into the editor.
        loadCurrencyState();

        textViewChooseCurrencyTitle = view.findViewById(R.id.textViewChooseCurrencyTitle);
        textViewCurrencyButtonOK = view.findViewById(R.id.textViewCurrencyButtonOK);

        Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewCurrencyButtonOK.setTypeface(myFont);

        // One editor serves the whole dialog. Each putString replaces the pending choice, so only
        // the last selection before OK is written.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        radioGroupCurrency.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                switch (checkedId)
                {
                    case R.id.radioButtonRub:
                        editor.putString(CURRENCY, "RUB");
                        break;
                    case R.id.radioButtonUah:
                        editor.putString(CURRENCY, "UAH");
                        break;
                    case R.id.radioButtonEur:
                        editor.putString(CURRENCY, "EUR");
                        break;
                    case R.id.radioButtonUsd:
                        editor.putString(CURRENCY, "USD");
                        break;
                }
            }
        });

        textViewCurrencyButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the buffered choice. If the selection never changed, the editor holds no
                // changes and nothing new is written.
                editor.apply();
                String key = "requestKeyCurrency";
                Bundle bundle = new Bundle();
                bundle.putString("bundleKeyChangeCurrency", "resultCurrency");
                // The bundle holds only a fixed marker, not the currency code, so the new code is
                // available only from the preferences, which apply has already updated in memory.
                getParentFragmentManager().setFragmentResult(key, bundle);
                dismiss();
            }
        });

        return view;
    }

    private void loadCurrencyState() {
        // The empty default matches no case, so when nothing is stored no button is checked, and
        // OK saves nothing unless the user picks one.
        switch (sharedPreferences.getString(CURRENCY, "")) {
            case "RUB" :
                radioButtonRub.setChecked(true);
                break;
            case "UAH" :
                radioButtonUah.setChecked(true);
                break;
            case "EUR" :
                radioButtonEur.setChecked(true);
                break;
            case "USD" :
                radioButtonUsd.setChecked(true);
                break;
        }
    }
}
